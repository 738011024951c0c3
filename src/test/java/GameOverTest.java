import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The last life lost asks to continue; yes replays the stage, no saves and goes to the menu. */
public class GameOverTest {
    private static void loseAllLives() throws Exception {
        Game.waitState(11);
        Character hero = (Character) Game.get(Game.get(Game.canvas, "field"), "player");
        Game.waitUntil("game over", () -> {
            hero.takeDamage((short) 1000);
            return Game.state() == 12;
        });
    }

    @Test
    public void continueReplaysTheStageAndNoGoesToTheMenu() throws Exception {
        // stage 2, score 500, hero 0, name "A"
        Game.toMenu(false, new byte[] {2, 0, 0, 1, -12, 0, 0, -1, -1, -1, -1});
        Game.selectRow(1);
        loseAllLives();
        Game.press(Game.SOFT_LEFT);
        Game.waitState(10);
        assertEquals(2, ((Byte) Game.get(Game.canvas, "stage")).intValue());
        loseAllLives();
        Game.press(Game.SOFT_RIGHT);
        Game.waitState(1);
        assertEquals(2, Game.canvas.readRecord("save", 1)[0]);
        assertTrue(((int[]) Game.get(Game.canvas, "highScores"))[0] >= 500);
        Game.assertNoErrors();
    }
}
