import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MainMid in MicroEmulator in-process, as the host does, on a 240x320 test phone, and
 * drives it by key codes. Each test class runs in a JVM of its own (see pom.xml), so each starts
 * a new phone with empty record stores.
 */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static MainMid midlet;
    static ShooterCanvas canvas;

    /** What the game and the emulator printed: the game's caught exceptions end up here. */
    static final StringBuffer log = new StringBuffer();

    private static PrintStream tee(final PrintStream out) {
        return new PrintStream(new OutputStream() {
            public void write(int b) {
                log.append((char) b);
                out.write(b);
            }
        }, true);
    }

    static void start() throws Exception {
        System.setErr(tee(System.err));
        System.setOut(tee(System.out));
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--device", "device240/device.xml", "MainMid"});
        midlet = (MainMid) MIDletBridge.getCurrentMIDlet();
        canvas = (ShooterCanvas) get(midlet, "canvas");
    }

    /** Starts the game and answers the sound question; returns once the main menu is up. */
    static void toMenu(boolean sound) throws Exception {
        toMenu(sound, null);
    }

    /**
     * The same, with a "save" record ({stage, score as 4 bytes, hero, 5 name letters}) written
     * while the sound question is up, so the menu finds it as a saved game.
     */
    static void toMenu(boolean sound, byte[] save) throws Exception {
        start();
        waitUntil("the sound question", () -> display().getCurrent() instanceof IntroScreen);
        if (save != null) {
            canvas.writeRecord("save", save, 1);
        }
        press(sound ? SOFT_LEFT : SOFT_RIGHT);
        waitState(1);
    }

    /** Fails with the first exception the game printed since the start. */
    static void assertNoErrors() {
        int at = log.indexOf("Exception");
        if (at >= 0) {
            throw new AssertionError(log.substring(Math.max(0, log.lastIndexOf("\n", at)), Math.min(log.length(), at + 400)));
        }
    }

    /** Moves the menu cursor down to the row and selects it. */
    static void selectRow(int row) throws Exception {
        while (((Byte) get(canvas, "menuIndex")).intValue() != row) {
            press(DOWN);
        }
        press(SELECT);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Presses and releases a key on the current screen, then lets the game run a few frames. */
    static void press(int key) throws Exception {
        display().keyPressed(key);
        display().keyReleased(key);
        Thread.sleep(150);
    }

    static int state() throws Exception {
        return ((Byte) get(canvas, "screenState")).intValue();
    }

    static void waitState(int state) throws Exception {
        waitUntil("screen state " + state, () -> state() == state);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitUntil(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 120000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + state() + ")");
            }
            Thread.sleep(20);
        }
    }

    static Object get(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }
}
