import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Enemy and boss shot. It flies straight by its velocity and draws its kind's region of the
 * bullet sheet (GameData.effectRegions, {sx, sy, w, h, anchorX, anchorY}); GameField culls it.
 */
public final class Bullet {
    private short stageWidth;
    private short stageHeight;
    private byte kind;
    private byte mode;
    private short x;
    private short y;
    private byte velX;
    private byte velY;
    private Image sheet;
    private boolean active = false;

    /** The extent is taken for the callers' common argument list; a straight shot needs none. */
    public final void spawn(short stageWidth, short stageHeight, byte kind, byte mode, short extent,
            short x, short y, byte velX, byte velY, Image sheet) {
        this.stageWidth = stageWidth;
        this.stageHeight = stageHeight;
        this.kind = kind;
        this.mode = mode;
        this.x = x;
        this.y = y;
        this.velX = velX;
        this.velY = velY;
        this.sheet = sheet;
        this.active = true;
    }

    public final boolean isActive() {
        return this.active;
    }

    public final void deactivate() {
        this.active = false;
        this.sheet = null;
    }

    /** Moves by the velocity, then draws; only the scrolling axis is camera-relative. */
    public final void draw(Graphics g, short camX, short camY) {
        this.x += this.velX;
        this.y += this.velY;
        short[] region = GameData.effectRegions[this.kind];
        int left = this.x - region[4] - (this.mode == 0 ? camX : 0);
        int top = this.y - region[5] - (this.mode == 0 ? 0 : camY);
        g.setClip(left, top, region[2], region[3]);
        g.drawImage(this.sheet, left - region[0], top - region[1], Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, this.stageWidth, this.stageHeight);
    }

    /** {x, y, w, h} of the drawn region in stage coordinates. */
    public final short[] getBounds() {
        short[] region = GameData.effectRegions[this.kind];
        return new short[] {(short) (this.x - region[4]), (short) (this.y - region[5]), region[2], region[3]};
    }

    public final short getDamage() {
        return GameData.bulletDamage[this.kind];
    }
}
