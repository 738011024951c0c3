import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

/**
 * A saved game continues at its stage; every stage reaches its goal, its boss
 * enters and dies, the clear is saved, the finished stage's enemy sprites are freed and the next
 * stage follows; after stage 4 the ending plays, the high score is saved and the main menu
 * returns (each stage plays its own track, the ending the title track). The hero is kept
 * from running out of lives.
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
        // Frames run far faster than the checks below: a hero respawned with 100 HP amid the
        // boss's fire could spend every life between two of them.
        GameData.heroStats[4][2] = 30000;
        int[] cleared = new int[1];
        for (int stage = 0; stage <= 4; stage++) {
            Game.waitState(11);
            Game.set(Game.canvas, "gameSpeed", (byte) 25);
            assertEquals("/sound/stage" + stage + ".mid", Game.get(sound, "trackPath"));
            assertEquals(Player.STARTED, ((Player) Game.get(sound, "player")).getState());
            GameField field = (GameField) Game.get(Game.canvas, "field");
            Character hero = (Character) Game.get(field, "player");
            Boss boss = (Boss) Game.get(field, "boss");
            boolean vertical = stage % 2 == 0;
            if (stage < 2) {
                // A kill scores the boss once: in stage 0 by a missile whose two segments both lie
                // on the boss, in stage 1 by a slashing hero whose body touches the boss too.
                Game.waitUntil("the boss of stage " + stage, boss::isActive);
                Game.press(Game.SOFT_LEFT);
                Game.waitState(2); // paused: the field is not updated
                field.clearProjectiles();
                for (Actor monster : (Actor[]) Game.get(field, "monsters")) {
                    monster.deactivate();
                }
                Game.set(boss, "health", (short) 1);
                byte[] box = boss.getActiveFrame();
                short x = (short) (boss.getX() + box[0] + box[2] / 2), y = (short) (boss.getY() + box[1] + box[3] / 2);
                if (stage == 0) {
                    Rope missile = ((Rope[]) Game.get(field, "missiles"))[0];
                    missile.setup(x, y, (byte) 0, (byte) 0, (short) 0, x, y, (short) 0, (short) 0, (byte) 20, 0);
                    missile.setTarget(x, y);
                } else {
                    Game.set(hero, "posX", x);
                    Game.set(hero, "posY", y);
                    Game.set(hero, "invulnerable", false);
                    Game.set(hero, "slashing", true);
                    Game.set(hero, "frameStep", (byte) 0);
                }
                int score = field.getScore();
                Method collide = GameField.class.getDeclaredMethod(stage == 0 ? "resolveCollisions" : "checkCollisions");
                collide.setAccessible(true);
                collide.invoke(field);
                assertEquals("the boss's points, once", score + boss.getScoreValue(), field.getScore());
                cleared[0] = field.getScore(); // the stage may be cleared before the wait below looks
                Game.selectRow(0);
            }
            Game.waitUntil("stage " + stage + " to be cleared", () -> {
                Game.set(hero, "health", (short) 30000);
                Game.set(hero, "reserve", (short) 3);
                // Line up with the boss across the scrolling direction, as a player would.
                int off = boss.isActive() ? (vertical ? boss.getCenterX() - field.getPlayerX() : boss.getCenterY() - field.getPlayerY()) : 0;
                Game.set(Game.canvas, "keyBits", (byte) (off > 4 ? (vertical ? 8 : 2) : off < -4 ? (vertical ? 4 : 1) : 0));
                int score = field.getScore();
                if (Game.state() != 11) {
                    return true;
                }
                cleared[0] = score;
                return false;
            });
            if (stage < 4) {
                Game.waitState(10);
                byte[] save = Game.canvas.readRecord("save", 1);
                assertEquals(stage + 1, save[0]);
                // The clear saves the points scored so far, and the next stage begins with them.
                assertEquals(cleared[0], ByteBuffer.wrap(save, 1, 4).getInt());
                assertTrue(cleared[0] > 0);
                assertEquals(cleared[0], ((GameField) Game.get(Game.canvas, "field")).getScore());
                // The finished stage's enemy sprites are freed: its first slot is 0, 5, 9 or 14.
                assertNull(((Image[]) Game.get(Game.canvas, "enemyImages"))[new int[] {0, 5, 9, 14}[stage]]);
            }
        }
        Game.waitState(9);
        assertNull(((Image[]) Game.get(Game.canvas, "enemyImages"))[10]);
        assertEquals("/sound/title.mid", Game.get(sound, "trackPath"));
        assertEquals(Player.STARTED, ((Player) Game.get(sound, "player")).getState());
        Game.waitState(1);
        assertTrue(((int[]) Game.get(Game.canvas, "highScores"))[0] > 0);
    }
}
