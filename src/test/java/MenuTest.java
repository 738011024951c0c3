/*
 * Runs every test against one game started once at the main menu, each test leaving the menu up
 * for the next. Private canvas fields such as menuIndex, screenState and scrollSpeed are read
 * through Game, and any exception the game printed fails the test after which it appears.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu and the screens it opens, each back to the menu. */
public class MenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.toMenu(false);
    }

    @After
    public void noErrors() {
        Game.assertNoErrors();
    }

    private static int row() throws Exception {
        return ((Byte) Game.get(Game.canvas, "menuIndex")).intValue();
    }

    @Test
    public void menuRowsWrapBothWays() throws Exception {
        while (row() != 0) {
            Game.press(Game.DOWN);
        }
        // From row 0, UP wraps to the last row, 7; key 8 then wraps down to 0 and key 2 back up to
        // 7, like DOWN and UP.
        Game.press(Game.UP);
        assertEquals(7, row());
        Game.press('8');
        assertEquals(0, row());
        Game.press('2');
        assertEquals(7, row());
        Game.press(Game.DOWN);
        assertEquals(0, row());
    }

    @Test
    public void highScoresOpenAndGoBack() throws Exception {
        Game.selectRow(3);
        Game.waitState(5);
        Thread.sleep(200);
        Game.press(Game.SOFT_RIGHT);
        Game.waitState(1);
    }

    @Test
    public void optionsApplyOnConfirmAndBackDiscards() throws Exception {
        Game.selectRow(5);
        Game.waitState(4);
        // LEFT on the first option row and the right soft key write config as {0, 5, 0}; the
        // second round moves to the next row and confirms with SELECT, turning vibrate on and its
        // byte to 1.
        Game.press(Game.LEFT);
        Game.press(Game.SOFT_RIGHT);
        Game.waitState(1);
        assertArrayEquals(new byte[] {0, 5, 0}, Game.canvas.readRecord("config", 1));

        Game.selectRow(5);
        Game.waitState(4);
        Game.press(Game.DOWN);
        Game.press(Game.LEFT);
        Game.press(Game.SELECT);
        Game.waitState(1);
        assertTrue((Boolean) Game.get(Game.canvas, "vibrate"));
        assertArrayEquals(new byte[] {0, 5, 1}, Game.canvas.readRecord("config", 1));
    }

    @Test
    public void helpScrollsAndGoesBack() throws Exception {
        Game.selectRow(6);
        Game.waitState(3);
        Game.press(Game.DOWN);
        // A single DOWN press on the help screen sets scrollSpeed to -2.
        assertEquals(-2, ((Byte) Game.get(Game.canvas, "scrollSpeed")).intValue());
        Game.press(Game.SOFT_RIGHT);
        Game.waitState(1);
    }

    @Test
    public void moreGamesHandsTheLinkToThePlatform() throws Exception {
        Game.selectRow(4);
        // Row 4 shows only as a link request in the captured log, and the game stays in menu state
        // 1.
        Game.waitUntil("the link request", () -> Game.log.indexOf("http://portal.example/gamecms/go/game") >= 0);
        assertEquals(1, Game.state());
    }
}
