import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// TEMPORARY compile placeholder; the Weather helper replaces this file.
public final class Weather {
    public Weather(GameField game) {}
    public final void setup(short w, short h, byte mode, short extent, Image img, byte[][] act, short[][][] frm, short[][] cmu) {}
    public final boolean isActive() { return false; }
    public final void render(Graphics g, short camX, short camY) {}
    public final void startFinale() {}
    public final void unload() {}
}
