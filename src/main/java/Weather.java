import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The weather of the final stage: rain falling over the play area, and the
// script of that stage. Stage 4 has no wave schedule, spawn table or goal,
// so this class spawns its enemy groups and both bosses through
// GameField.spawnWave, on a timeline counted by its own frame counter.
public final class Weather {

    // Animation ids in the boss4 sheet's act table that belong to the weather. Each is a
    // four-frame animation of single-part frames.
    private static final byte RAIN_ANIM = 23;
    private static final byte BOLT_ANIM = 24;

    private static final byte DROP_COUNT = 12;
    // Pixels a drop falls per frame, on top of the frame's own dx/dy.
    private static final byte DROP_SPEED = 6;

    // The boss 4 fight starts at this frame, after the last group of the script.
    private static final short BOSS_FRAME = 1240;
    // Frames the finale lasts before boss 5 comes. A dead boss is removed on its 11th render
    // after the death, so the wait must be longer than that.
    private static final byte FINALE_FRAMES = 40;

    // Script phases.
    private static final byte PHASE_GROUPS = 0;
    private static final byte PHASE_BOSS = 1;
    private static final byte PHASE_FINALE = 2;
    private static final byte PHASE_LAST_BOSS = 3;

    /**
     * The enemy groups: {frame, wave type 0-3, x, y}, in frame order. Each group lives about 76
     * frames, so with 100 or more frames between rows the 15 monster slots never run out. The
     * positions keep each group inside the 176 px wide play area once it has moved into place.
     */
    private short[][] script = {
            { 60, 0, 63, 120 }, { 180, 1, 60, 40 }, { 290, 2, 50, 120 }, { 400, 3, 50, 60 },
            { 520, 1, 110, 40 }, { 630, 0, 63, 100 }, { 750, 2, 50, 140 }, { 860, 3, 50, 60 },
            { 980, 1, 60, 40 }, { 1090, 0, 63, 120 }
    };

    private GameField game;
    private boolean active;

    private short width;
    private short height;
    // Scroll axis: 0 applies the camera X offset, otherwise the camera Y offset.
    private byte mode;
    private short cameraX;
    private short cameraY;

    // boss4 sheet and its tables, as Boss.spawn gets them.
    private Image sheet;
    /** [animId][frame * 4 + {partSetId, duration, dx, dy}] */
    private byte[][] act;
    /** [partSetId][part][{regionId, dx, dy}] */
    private short[][][] frm;
    /** [regionId][{sx, sy, w, h}] */
    private short[][] cmu;

    // Script state.
    private int tick;
    private byte step;
    private byte phase;
    private byte finaleTick;

    // Rain drops, in stage-local pixels.
    private short[] dropX;
    private short[] dropY;
    private byte[] dropFrame;
    private byte[] dropTick;

    // The lightning bolt of the finale.
    private short boltX;
    private short boltY;
    private byte boltFrame;
    private byte boltTick;

    private Random rng = new Random();

    /**
     * Runs inside the ShooterCanvas constructor, before GameData exists, so it only keeps the
     * field and makes the drop pools.
     */
    public Weather(GameField game) {
        this.game = game;
        active = false;
        dropX = new short[DROP_COUNT];
        dropY = new short[DROP_COUNT];
        dropFrame = new byte[DROP_COUNT];
        dropTick = new byte[DROP_COUNT];
    }

    /** Starts the weather and its script from the beginning; called on every entry to stage 4. */
    public final void setup(short width, short height, byte mode, short extent, Image bossImage, byte[][] act,
            short[][][] frm, short[][] cmu) {
        this.width = width;
        this.height = height;
        this.mode = mode;
        this.sheet = bossImage;
        this.act = act;
        this.frm = frm;
        this.cmu = cmu;
        tick = 0;
        step = 0;
        phase = PHASE_GROUPS;
        finaleTick = 0;
        // The drops start spread over the whole area, each at its own point of the animation.
        for (byte i = 0; i < DROP_COUNT; i++) {
            dropX[i] = (short) randomRange(0, width - 1);
            dropY[i] = (short) randomRange(0, height - 1);
            dropFrame[i] = (byte) (i % (act[RAIN_ANIM].length / 4));
            dropTick[i] = 0;
        }
        active = true;
    }

    public final boolean isActive() {
        return active;
    }

    /** Draws the weather and advances the script by one frame. */
    public final void render(Graphics g, short camX, short camY) {
        cameraX = camX;
        cameraY = camY;

        drawRain(g);

        switch (phase) {
            case PHASE_GROUPS:
                if (step < script.length && script[step][0] == tick) {
                    game.spawnWave((byte) script[step][1], script[step][2], script[step][3]);
                    step++;
                }
                // Stage 4 has no other boss, so none is alive when boss 4 comes.
                if (tick == BOSS_FRAME) {
                    game.spawnWave((byte) 4, (short) (width / 2), (short) 60);
                    phase = PHASE_BOSS;
                }
                break;

            case PHASE_FINALE:
                // Boss 4 is dead; lightning strikes while it fades, then boss 5 comes.
                drawBolt(g);
                finaleTick++;
                if (finaleTick >= FINALE_FRAMES) {
                    game.spawnWave((byte) 5, (short) (width / 2), (short) 50);
                    phase = PHASE_LAST_BOSS;
                }
                break;
        }
        tick++;
    }

    /**
     * Called when boss 4 dies. Several hits can kill it in one frame, so only the first call
     * starts the finale.
     */
    public final void startFinale() {
        if (phase == PHASE_BOSS) {
            phase = PHASE_FINALE;
            finaleTick = 0;
            boltX = (short) randomRange(0, width - 1);
            boltY = (short) randomRange(height / 8, height / 2);
            boltFrame = 0;
            boltTick = 0;
        }
    }

    /** Drops what setup gave; also runs for stages where setup never ran. */
    public final void unload() {
        active = false;
        sheet = null;
        act = null;
        frm = null;
        cmu = null;
    }

    private void drawRain(Graphics g) {
        byte length = (byte) (act[RAIN_ANIM].length / 4);
        for (byte i = 0; i < DROP_COUNT; i++) {
            // The frame's dx/dy move the drop, as they move Boss and Actor.
            dropX[i] += act[RAIN_ANIM][dropFrame[i] * 4 + 2];
            dropY[i] += act[RAIN_ANIM][dropFrame[i] * 4 + 3];
            drawFrame(g, act[RAIN_ANIM][dropFrame[i] * 4], dropX[i], dropY[i]);
            dropTick[i]++;
            if (dropTick[i] >= act[RAIN_ANIM][dropFrame[i] * 4 + 1]) {
                dropTick[i] = 0;
                dropFrame[i]++;
                if (dropFrame[i] == length)
                    dropFrame[i] = 0;
            }
            dropY[i] += DROP_SPEED;
            // A drop past the bottom starts again just above the top, at a new column.
            if (dropY[i] > height) {
                dropY[i] = (short) randomRange(-16, -1);
                dropX[i] = (short) randomRange(0, width - 1);
            }
        }
    }

    private void drawBolt(Graphics g) {
        drawFrame(g, act[BOLT_ANIM][boltFrame * 4], boltX, boltY);
        boltTick++;
        if (boltTick >= act[BOLT_ANIM][boltFrame * 4 + 1]) {
            boltTick = 0;
            boltFrame++;
            // Each strike plays the animation once; the next one strikes elsewhere in the upper
            // half, below the status bar.
            if (boltFrame == act[BOLT_ANIM].length / 4) {
                boltFrame = 0;
                boltX = (short) randomRange(0, width - 1);
                boltY = (short) randomRange(height / 8, height / 2);
            }
        }
    }

    private void drawFrame(Graphics g, byte partSetId, short x, short y) {
        short[][] parts = frm[partSetId];
        for (int i = 0; i < parts.length; i++)
            drawRegion(g, cmu[parts[i][0]][0], cmu[parts[i][0]][1], cmu[parts[i][0]][2], cmu[parts[i][0]][3],
                    x + parts[i][1], y + parts[i][2]);
    }

    // Clips to the destination and draws the sheet shifted by the region's origin, as Boss does.
    // The camera offset applies on one axis only, chosen by mode.
    private void drawRegion(Graphics g, int sx, int sy, int sw, int sh, int dx, int dy) {
        g.setClip(dx - (mode == 0 ? cameraX : 0), dy - (mode == 0 ? 0 : cameraY), sw, sh);
        g.drawImage(sheet, dx - (mode == 0 ? cameraX : 0) - sx, dy - (mode == 0 ? 0 : cameraY) - sy, 0);
        g.setClip(0, 0, width, height);
    }

    /** Random int in [min..max]. */
    private int randomRange(int min, int max) {
        return Math.abs(rng.nextInt()) % (max - min + 1) + min;
    }
}
