/*
 * Runs its tests in name order against one game started with sound on and a saved game, each test
 * continuing from the screen the previous one left. The music player is read from the sound
 * object's private player field; it is expected to be null while paused and after quitting. Any
 * exception the game printed fails the test after which it appears.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * With sound on: a saved game continues at its stage with its track; the
 * platform's pause stops the music and opens the pause menu, and after resume play goes on;
 * the pause menu resumes, opens options and help, and quits through its prompt, saving the
 * game and the high score.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    @BeforeClass
    public static void start() throws Exception {
        // stage 1, score 300, hero 3, name "CAB"
        Game.toMenu(true, new byte[] {1, 0, 0, 1, 44, 3, 2, 0, 1, -1, -1});
    }

    @After
    public void noErrors() {
        Game.assertNoErrors();
    }

    private static Player track() throws Exception {
        return (Player) Game.get(Game.get(Game.canvas, "sound"), "player");
    }

    @Test
    public void a_continueResumesTheSavedStageWithItsTrack() throws Exception {
        // Continuing the save restores stage 1, hero 3 and score 300 from the record and starts
        // stage 1's track.
        Game.selectRow(1);
        Game.waitState(11);
        assertEquals(1, ((Byte) Game.get(Game.canvas, "stage")).intValue());
        assertEquals(3, ((Byte) Game.get(Game.canvas, "heroType")).intValue());
        assertEquals(300, ((GameField) Game.get(Game.canvas, "field")).getScore());
        assertEquals("/sound/stage1.mid", Game.get(Game.get(Game.canvas, "sound"), "trackPath"));
        assertEquals(Player.STARTED, track().getState());
    }

    @Test
    public void b_platformPauseStopsTheMusicAndResumeRestartsIt() throws Exception {
        // pauseApp moves to the pause menu, state 2, and leaves no player; startApp alone neither
        // leaves the pause menu nor restarts the music, which happens only when pause row 0
        // resumes.
        MIDletBridge.getMIDletAccess(Game.midlet).pauseApp();
        Game.waitState(2);
        assertEquals(null, track());
        MIDletBridge.getMIDletAccess(Game.midlet).startApp();
        Thread.sleep(200);
        assertEquals(2, Game.state());
        assertEquals(null, track());
        Game.selectRow(0);
        Game.waitState(11);
        assertEquals(Player.STARTED, track().getState());
        GameField field = (GameField) Game.get(Game.canvas, "field");
        // The camera position is saved as text before the wait, so the wait ends once either
        // coordinate changes, showing that play goes on after the resume.
        String camera = Game.get(field, "cameraX") + "," + Game.get(field, "cameraY");
        Game.waitUntil("the camera to move after resume",
                () -> !camera.equals(Game.get(field, "cameraX") + "," + Game.get(field, "cameraY")));
    }

    @Test
    public void c_pauseMenuOpensOptionsAndHelp() throws Exception {
        // Pause rows 1 and 2 open options, state 4, and help, state 3, and the right soft key
        // returns each to the pause menu.
        Game.press(Game.SOFT_LEFT);
        Game.waitState(2);
        Game.selectRow(1);
        Game.waitState(4);
        Game.press(Game.SOFT_RIGHT);
        Game.waitState(2);
        Game.selectRow(2);
        Game.waitState(3);
        Game.press(Game.SOFT_RIGHT);
        Game.waitState(2);
    }

    @Test
    public void d_quitAsksThenSavesAndReturnsToTheMenu() throws Exception {
        // Row 3 only raises the prompt; the left soft key cancels it and stays paused, and the
        // right soft key quits to the menu, saving stage 1, a high score of at least 300, and
        // leaving no player.
        Game.selectRow(3);
        assertTrue((Boolean) Game.get(Game.canvas, "confirmQuit"));
        Game.press(Game.SELECT);
        Game.press(Game.SOFT_LEFT);
        assertEquals(false, Game.get(Game.canvas, "confirmQuit"));
        assertEquals(2, Game.state());
        Game.selectRow(3);
        Game.press(Game.SOFT_RIGHT);
        Game.waitState(1);
        assertEquals(1, Game.canvas.readRecord("save", 1)[0]);
        assertTrue(((int[]) Game.get(Game.canvas, "highScores"))[0] >= 300);
        assertEquals(null, track());
    }
}
