import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

/**
 * Jobs 9-11 and 14: a saved game continues at its stage; every stage reaches its goal, its boss
 * enters and dies, the clear is saved and the next stage follows; after stage 4 the ending plays,
 * the high score is saved and the main menu returns (job 23: each stage plays its own track, the
 * ending the title track). The hero is kept from running out of lives.
 */
public class StageClearTest {
    @After
    public void noErrors() {
        Game.assertNoErrors();
    }

    @Test
    public void everyStageIsClearedAndTheEndingFollows() throws Exception {
        // frame 0, score 0, hero 2, name "A"
        Game.toMenu(true, new byte[] {0, 0, 0, 0, 0, 2, 0, -1, -1, -1, -1});
        Game.selectRow(1);
        Object sound = Game.get(Game.canvas, "sound");
        for (int stage = 0; stage <= 4; stage++) {
            Game.waitState(11);
            Game.set(Game.canvas, "volume", (byte) 25);
            assertEquals("/sound/stage" + stage + ".mid", Game.get(sound, "trackPath"));
            assertEquals(Player.STARTED, ((Player) Game.get(sound, "player")).getState());
            GameField field = (GameField) Game.get(Game.canvas, "player");
            Character hero = (Character) Game.get(field, "player");
            Boss boss = (Boss) Game.get(field, "boss");
            boolean vertical = stage % 2 == 0;
            Game.waitUntil("stage " + stage + " to be cleared", () -> {
                Game.set(hero, "health", (short) 30000);
                Game.set(hero, "reserve", (short) 3);
                // Line up with the boss across the scrolling direction, as a player would.
                int off = boss.isActive() ? (vertical ? boss.getCenterX() - field.getPlayerX() : boss.getCenterY() - field.getPlayerY()) : 0;
                Game.set(Game.canvas, "keyBits", (byte) (off > 4 ? (vertical ? 8 : 2) : off < -4 ? (vertical ? 4 : 1) : 0));
                return Game.state() != 11;
            });
            if (stage < 4) {
                Game.waitState(10);
                assertEquals(stage + 1, Game.canvas.readRecord("save", 1)[0]);
            }
        }
        Game.waitState(9);
        assertEquals("/sound/title.mid", Game.get(sound, "trackPath"));
        assertEquals(Player.STARTED, ((Player) Game.get(sound, "player")).getState());
        Game.waitState(1);
        assertTrue(((int[]) Game.get(Game.canvas, "highScores"))[0] > 0);
    }
}
