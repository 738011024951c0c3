/*
 * Starts the game, declines sound at the intro prompt with the right soft key, then checks that
 * the main menu canvas is shown, that sound is off and that the answer was written to the config
 * record.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The host starts MainMid, the sound question is answered and saved, the menu follows. */
public class StartTest {
    @Test
    public void soundAnswerIsSavedAndTheMainMenuFollows() throws Exception {
        Game.start();
        Game.waitUntil("the sound question", () -> Game.display().getCurrent() instanceof IntroScreen);
        assertTrue(Game.get(Game.canvas, "loadingImage") != null);
        Game.press(Game.SOFT_RIGHT);
        // State 1 is the main menu, so the answer has been handled before the checks below read
        // it.
        Game.waitState(1);
        assertTrue(Game.display().getCurrent() == Game.canvas);
        assertEquals(false, ((MusicPlayer) Game.get(Game.canvas, "sound")).isSoundEnabled());
        assertArrayEquals(new byte[] {0, 5, 0}, Game.canvas.readRecord("config", 1));
    }
}
