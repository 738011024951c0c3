/*
 * Drives the exit prompt from the main menu. Row 7 sets showingExit, and the left soft key clears
 * it. Two right soft key presses first move to exitPage 1 and then end the MIDlet, which shows as
 * the emulator having no context for it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Main menu row 7 asks, page 0 goes back or on, page 1 ends the MIDlet. */
public class ExitTest {
    @Test
    public void exitPagesGoBackOrEndTheMidlet() throws Exception {
        Game.toMenu(false);
        Game.selectRow(7);
        assertTrue((Boolean) Game.get(Game.canvas, "showingExit"));
        Game.press(Game.SOFT_LEFT);
        assertEquals(false, Game.get(Game.canvas, "showingExit"));
        Game.selectRow(7);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(1, Game.get(Game.canvas, "exitPage"));
        Game.press(Game.SOFT_RIGHT);
        assertEquals(null, MIDletBridge.getMIDletContext(Game.midlet));
        Game.assertNoErrors();
    }
}
