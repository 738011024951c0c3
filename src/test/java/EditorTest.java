import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import org.junit.Test;

/**
 * With the second option on, the custom fighter without a drawing opens the
 * editor; a colour is picked, a cell painted, a line drawn and the drawing saved to "mine"; the
 * custom fighter then goes on to play with it.
 */
public class EditorTest {
    private static short cursor(String axis) throws Exception {
        return (Short) Game.get(Game.canvas, "cursor" + axis);
    }

    private static void hold(int key, Game.Condition until) throws Exception {
        Game.display().keyPressed(key);
        Game.waitUntil("the editor cursor", until);
        Game.display().keyReleased(key);
    }

    /** Select acts once per press, on the next frame, so it is held for a few frames. */
    private static void select() throws Exception {
        Game.display().keyPressed(Game.SELECT);
        Thread.sleep(200);
        Game.display().keyReleased(Game.SELECT);
    }

    @Test
    public void drawingIsSavedAndFlownByTheCustomFighter() throws Exception {
        Game.toMenu(false);
        Game.selectRow(5);
        Game.waitState(4);
        Game.press(Game.DOWN);
        Game.press(Game.LEFT);
        Game.press(Game.SELECT);
        Game.waitState(1);
        Game.selectRow(0);
        Game.waitState(6);
        for (int i = 0; i < 4; i++) {
            Game.press(Game.RIGHT);
        }
        assertEquals(1, ((Byte) Game.get(Game.canvas, "scrollIndex")).intValue());
        Game.press(Game.SELECT);
        Game.waitState(7);

        select();
        int colour = GameData.colors[(Byte) Game.get(Game.canvas, "paletteIndex")];
        hold(Game.UP, () -> cursor("Y") < GameData.areas[1][1] + 40);
        select();
        Game.press('0');
        hold(Game.LEFT, () -> cursor("X") < GameData.areas[1][0] + 10);
        Game.press('0');
        hold(Game.DOWN, () -> cursor("Y") > GameData.areas[5][1] + 4);
        hold(Game.LEFT, () -> cursor("X") < GameData.areas[5][0] + 30);
        select();
        Game.waitState(6);

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Game.canvas.readRecord("mine", 1)));
        int painted = 0;
        for (int cell = 0; cell < 2 * 875; cell++) {
            if (in.readInt() == colour) {
                painted++;
            }
        }
        assertTrue("painted cells: " + painted, painted > 3);

        for (int i = 0; i < 4; i++) {
            Game.press(Game.RIGHT);
        }
        Game.press(Game.SELECT);
        Game.waitState(8);
        Game.press(Game.SELECT);
        Game.press(Game.SOFT_LEFT);
        Game.waitState(9);
        Game.press(Game.SOFT_RIGHT);
        Game.waitState(11);
        assertEquals(4, ((Byte) Game.get(Game.canvas, "heroType")).intValue());
        Thread.sleep(1000);
        assertEquals(11, Game.state());
    }
}
