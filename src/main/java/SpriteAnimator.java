/*
 * Plays a one-shot sprite animation by cutting each frame out of a sprite sheet with a clip
 * rectangle. start sets the animation, position, delay and images. Each render call first counts
 * down the delay, then draws one frame and advances, clearing the running flag after the last
 * frame. drawFrame shifts by the view origin on one axis and then restores the full clip.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimator {
    // Per animation, per frame: source x, source y, width, height, anchor x, anchor y
    private static final short[][][] frameData = {
            {{0, 0, 21, 25, 10, 15}, {21, 0, 27, 29, 12, 16}, {49, 0, 28, 28, 11, 16}, {77, 0, 27, 28, 11, 16}, {104, 0, 29, 29, 13, 14}, {134, 0, 32, 35, 12, 14}, {166, 0, 32, 32, 11, 14}},
            {{0, 0, 34, 40, 16, 24}, {34, 0, 44, 46, 18, 25}, {79, 0, 43, 48, 17, 26}, {123, 0, 48, 49, 19, 26}, {171, 0, 46, 52, 21, 22}, {221, 0, 51, 52, 22, 19}, {273, 0, 47, 54, 19, 22}},
            {{0, 0, 51, 51, 25, 26}, {52, 0, 67, 69, 29, 37}, {119, 0, 67, 70, 30, 36}, {186, 0, 68, 69, 27, 30}, {255, 0, 76, 71, 28, 31}, {333, 0, 77, 76, 30, 34}, {413, 0, 71, 76, 25, 31}},
            {{0, 0, 5, 5, 2, 2}, {0, 5, 7, 7, 3, 3}}
    };

    private boolean running = false;
    private byte animIndex;
    private byte mode;
    private int posX;
    private int posY;
    private int delay;
    private Image[] frames;
    private byte frameCount;
    private byte frameIndex;
    private short originX;
    private short originY;
    private short clipWidth;
    private short clipHeight;

    public final void start(short width, short height, byte animType, byte scrollMode, short unused, short x, short y, int frameDelay, Image[] frameImages) {
        clipWidth = width;
        clipHeight = height;
        animIndex = animType;
        mode = scrollMode;
        posX = x;
        posY = y;
        delay = frameDelay;
        frames = frameImages;
        running = true;
        // animType indexes frameData, so it must be 0 to 3, and frameImages needs an entry at that
        // index.
        frameCount = (byte) frameData[animType].length;
        frameIndex = 0;
    }

    public final void stop() {
        running = false;
        frames = null;
    }

    public final void render(Graphics g, short viewX, short viewY) {
        originX = viewX;
        originY = viewY;

        // A delay of d skips d+1 calls: with 2, calls see 2, 1 and 0 and return, leaving -1, so
        // the fourth call draws.
        if (delay >= 0) {
            delay--;
            return;
        }

        // Subtracting the anchor puts the frame's anchor point at posX, posY: frame 0 of animation
        // 0 at posX 100 gets destX 90.
        drawFrame(g, frames[animIndex], frameData[animIndex][frameIndex][0], frameData[animIndex][frameIndex][1],
                frameData[animIndex][frameIndex][2], frameData[animIndex][frameIndex][3],
                posX - frameData[animIndex][frameIndex][4], posY - frameData[animIndex][frameIndex][5]);

        frameIndex++;
        // Wrapping to 0 with running cleared lets callers poll isRunning to know the single pass
        // is done.
        if (frameIndex >= frameCount) {
            frameIndex = 0;
            running = false;
        }
    }

    public final boolean isRunning() {
        return running;
    }

    // Mode 0 scrolls by the view's x origin, any other mode by its y origin
    private void drawFrame(Graphics g, Image image, int srcX, int srcY, int srcW, int srcH, int destX, int destY) {
        g.setClip(destX - (mode == 0 ? originX : 0), destY - (mode == 0 ? 0 : originY), srcW, srcH);
        // Offsetting the whole sheet by -srcX lands the wanted region inside the clip: with clip x
        // 90 and srcX 21 the image is drawn at 69.
        g.drawImage(image, (destX - (mode == 0 ? originX : 0)) - srcX, (destY - (mode == 0 ? 0 : originY)) - srcY, 0);
        // Resets the clip to the full area given to start, so later drawing on g is not cut to
        // this frame.
        g.setClip(0, 0, clipWidth, clipHeight);
    }
}
