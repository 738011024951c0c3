/*
 * Runs one pooled enemy from setup to deactivate, driven by render being called once per frame.
 * setup copies per-type stats, animation tables and images into the fields and picks the starting
 * animation row. render then draws the beam, body and attached parts, runs updateAi to change
 * velocity, fire and check lifetime, aims the attached parts, and advances tick. Shots go into the
 * Bullet array handed to the constructor, and type 3 asks the GameField spawner for new actors.
 * The target stored by aimAt feeds both the actor's own aim vector and the per-part aim in
 * updateAttachments.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Instances are reused: setup overwrites the fields for a new enemy and deactivate releases the
 * images and per-enemy arrays, with isActive reporting whether the slot is in use.
 */
public final class Actor {
    /**
     * Screen size; drawing restores the clip to this full rectangle after each sprite, and several
     * behaviours test posX and posY against it or against its halves and thirds.
     */
    private short screenWidth;
    private short screenHeight;
    /**
     * Camera offset stored by render before any drawing; drawSprite and drawDirectional subtract
     * cameraX when orientation is 0 and cameraY otherwise, never both.
     */
    private short cameraX;
    private short cameraY;
    /**
     * type picks the GameData.enemyStats and frameData columns, the default animation row, the
     * drawing path, the updateAi branch and the attachment layout; subType selects a variant
     * within most of those switches, and type 4 rewrites it while running.
     */
    private byte type;
    private byte subType;
    /**
     * orientation 0 versus any other value selects the camera axis and whether the beam runs down
     * or left, and it is handed to every bullet this actor spawns.
     */
    private byte orientation;
    /**
     * extent is not read here except to pass it on to each spawned bullet.
     */
    private short extent;
    /**
     * health falls through takeDamage, and the actor deactivates at 0 or below.
     */
    private short health;
    /**
     * Read through getContactDamage and getScoreValue; nothing in this class changes these two
     * after setup.
     */
    private short contactDamage;
    private short scoreValue;
    /**
     * World position, moved by velX and velY at the end of every updateAi and by the per-frame
     * steps in the animation data while drawing.
     */
    private short posX;
    private short posY;
    /**
     * Velocity is added to position once per update; acceleration is added to it on schedules that
     * differ by type, and some behaviours set accelX only to mark a direction.
     */
    private byte velX;
    private byte velY;
    private byte accelX;
    private byte accelY;
    /**
     * Set true by setup and false by deactivate; render itself does not check it.
     */
    private boolean active;
    /**
     * Number of render calls since setup, incremented after updateAi, so the first update sees
     * tick 0; timed behaviours and lifetimes compare against it.
     */
    private int tick;
    private Image sheet;
    private Image bulletSheet;
    /**
     * Animation rows with four bytes per frame: index into frameTable, hold count in renders, x
     * step and y step applied to the position when the frame is drawn.
     */
    private byte[][] animData;
    /**
     * frameTable[n] lists the pieces of one drawn frame, each as {region index, x offset, y
     * offset}.
     */
    private short[][][] frameTable;
    /**
     * Source rectangles in the sprite sheet, {x, y, width, height} in columns 0 to 3; frame pieces
     * and attachment groups index into it.
     */
    private short[][] regions;
    /**
     * Current animation row, its frame count, the frame within it and renders spent on that frame;
     * setAnimation resets the last two.
     */
    private byte animIndex;
    private byte animLength;
    private byte frameIndex;
    private byte frameTick;
    /**
     * Tick or mode value whose use depends on type: fire start for type 1 subTypes 0 and 1, stop
     * tick for type 9, burst start for type 11, and a zero-or-not pattern switch for type 10
     * subType 3.
     */
    private short triggerTick;
    /**
     * shotCount counts volleys against the maxShots cap in the capped behaviours; type 1 subTypes
     * 4 and 6 read maxShots instead as a pattern selector.
     */
    private byte shotCount;
    private short maxShots;
    /**
     * Last target passed to aimAt; the alignment tests in updateAi and all of updateAttachments
     * read it.
     */
    private short targetX;
    private short targetY;
    /**
     * Aim vector of length about 8 toward the target, computed by aimAt and used directly as
     * bullet velocity.
     */
    private byte dirX;
    private byte dirY;
    /**
     * beaming turns on the beam drawing; beamLength counts beam pieces and grows in drawBeam.
     */
    private boolean beaming;
    private short beamLength;
    /**
     * Row of GameData.frameData for this type, returned whole or in part by getFrameData.
     */
    private byte[] frameData;
    /**
     * Used by type 3 to request new actors through spawnSprite.
     */
    private GameField spawner;

    private byte poolSize; // Max bullets we can spawn
    /**
     * Shared bullet slots; spawnBullet searches the first poolSize of them.
     */
    private Bullet[] pool;
    /**
     * Movement box set around the spawn point in setup for some type 5, 6 and 7 actors and shifted
     * by velocity each update; only the jitter clamps for those types compare position against it.
     */
    private short minX;
    private short minY;
    private short maxX;
    private short maxY;

    // Child parts for composite enemies
    private byte partCount;
    /**
     * Part centres relative to posX and posY; drawParts centres each part's region there and
     * updateAttachments aims and fires from there.
     */
    private byte[] partOffsetX;
    private byte[] partOffsetY;
    /**
     * Per-part direction 0 to 7 from getDirection, used as the index into partRegions.
     */
    private byte[] partFrame;
    /**
     * Eight regions, one per direction, shared by all parts of the group.
     */
    private short[][] partRegions;
    /**
     * Per-part aim vector of length about 8, built the same way aimAt builds dirX and dirY.
     */
    private byte[] partDirX;
    private byte[] partDirY;

    /**
     * Second attachment group, given a nonzero count only for type 12; laid out like the part
     * arrays, but updateAttachments forces its frame to 0 or 4 when the target is to its right.
     */
    private byte auxCount;
    private byte[] auxOffsetX;
    private byte[] auxOffsetY;
    private byte[] auxFrame;
    private short[][] auxRegions;
    private byte[] auxDirX;
    private byte[] auxDirY;

    /**
     * Third group, placed as the aux points reflected across the vertical axis; its frame is
     * forced to 0 or 4 when the target is to its left.
     */
    private byte extraCount;
    private byte[] extraOffsetX;
    private byte[] extraOffsetY;
    private byte[] extraFrame;
    private short[][] extraRegions;
    private byte[] extraDirX;
    private byte[] extraDirY;

    // Special effects
    private short[] trailX;
    /**
     * Five trail points for type 8: index 0 is the moving head, and each update passes every older
     * position one slot back.
     */
    private short[] trailY;
    /**
     * Type 8 effect sprites: columns 0 to 3 go to drawSprite as source x, y, width and height,
     * columns 4 and 5 are subtracted from the point to anchor it; rows 0 to 3 are head sprites and
     * row 4 is the trail.
     */
    private short[][] effectRegions;

    /**
     * Per-actor generator used by randomRange for jitter, fire timing and branch choices.
     */
    private Random random = new Random();

    /**
     * Starts inactive; the pool array is kept by reference, so bullets this actor spawns occupy
     * slots in that same array.
     */
    public Actor(Bullet[] pool, byte poolSize, GameField spawner) {
        this.pool = pool;
        this.poolSize = poolSize;
        active = false;
        this.spawner = spawner;
    }

    /**
     * Reinitialises a pooled actor. type and subType must be assigned before resetAnimation, which
     * switches on both, and so must animData, whose row length it reads. Health, contact damage and
     * score value come from GameData.enemyStats rows 0, 1 and 2 at column type.
     */
    public final void setup(short screenWidth, short screenHeight, byte type, byte subType, byte orientation, short extent, short posX, short posY, Image sheet, Image bulletSheet, byte[][] animData, short[][][] frameTable, short[][] regions, byte velX, byte velY, byte accelX, byte accelY, short triggerTick, short maxShots) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.type = type;
        this.orientation = orientation;
        this.extent = extent;
        this.subType = subType;
        this.health = GameData.enemyStats[0][type];
        this.contactDamage = GameData.enemyStats[1][type];
        this.scoreValue = GameData.enemyStats[2][type];
        this.posX = posX;
        this.posY = posY;
        active = true;
        tick = 0;
        this.sheet = sheet;
        this.bulletSheet = bulletSheet;
        this.animData = animData;
        this.frameTable = frameTable;
        this.regions = regions;
        this.velX = velX;
        this.velY = velY;
        this.accelX = accelX;
        this.accelY = accelY;
        this.resetAnimation();

        // Stored after resetAnimation, which reads neither value; shotCount restarts at 0 for the
        // new enemy.
        this.triggerTick = triggerTick;
        this.maxShots = maxShots;
        this.shotCount = 0;
        // Clearing beaming keeps a beam left over from a previous use of this actor from drawing
        // on the first render.
        this.beaming = false;
        // frameData refers to the GameData row itself, not a copy.
        this.frameData = GameData.frameData[type];

        // Only types 9 and 12 build attachment groups; the default branch zeroes all three counts
        // so drawParts and updateAttachments skip their loops.
        switch (type) {
            case 9:
                // Type 9 allocates three parts for every subType, then subTypes 0 to 2 zero
                // partCount so no parts are drawn or aimed; a subType above 5 keeps three parts
                // whose offsets stay 0, all at the centre.
                this.partCount = 3;
                this.partOffsetX = new byte[this.partCount];
                this.partOffsetY = new byte[this.partCount];
                this.partFrame = new byte[this.partCount];
                this.partRegions = new short[8][];
                // Directions 0 to 7 use regions 4 to 11 in order, so regions needs at least 12
                // rows for type 9.
                for (int i = 0; i < partRegions.length; i++) this.partRegions[i] = regions[i + 4];
                this.partDirX = new byte[this.partCount];
                this.partDirY = new byte[this.partCount];
                switch (subType) {
                    case 0:
                    case 1:
                    case 2:
                        this.partCount = 0;
                        break;
                    case 3:
                        // Vertical column of three: centre, 12 px above and 12 px below.
                        this.partOffsetX[0] = 0;
                        this.partOffsetY[0] = 0;
                        this.partOffsetX[1] = 0;
                        this.partOffsetY[1] = -12;
                        this.partOffsetX[2] = 0;
                        this.partOffsetY[2] = 12;
                        break;
                    case 4:
                    case 5:
                        // Horizontal row of three: centre, 12 px left and 12 px right.
                        this.partOffsetX[0] = 0;
                        this.partOffsetY[0] = 0;
                        this.partOffsetX[1] = -12;
                        this.partOffsetY[1] = 0;
                        this.partOffsetX[2] = 12;
                        this.partOffsetY[2] = 0;
                        break;
                }

                // Type 9 has no aux or extra groups.
                this.auxCount = 0;
                this.extraCount = 0;

                break;
            case 12:
                this.partCount = 3;
                // Three parts along the vertical axis: 57 px below, 18 px above and 59 px above
                // the centre.
                this.partOffsetX = new byte[]{0, 0, 0};
                this.partOffsetY = new byte[]{57, -18, -59};
                this.partFrame = new byte[this.partCount];
                this.partRegions = new short[8][];
                // Direction maps to region out of order: direction 0 (up in getDirection) draws
                // regions[3] and direction 2 (right) draws regions[5]; the aux and extra groups
                // below need regions up to index 17.
                this.partRegions[0] = regions[3];
                this.partRegions[1] = regions[8];
                this.partRegions[2] = regions[5];
                this.partRegions[3] = regions[9];
                this.partRegions[4] = regions[4];
                this.partRegions[5] = regions[7];
                this.partRegions[6] = regions[2];
                this.partRegions[7] = regions[6];
                this.partDirX = new byte[this.partCount];
                this.partDirY = new byte[this.partCount];

                this.auxCount = 2;
                // Two aux points left of centre, one 70 px below and one 37 px above.
                this.auxOffsetX = new byte[]{-17, -22};
                this.auxOffsetY = new byte[]{70, -37};
                this.auxFrame = new byte[this.auxCount];
                this.auxRegions = new short[8][];
                // The aux and extra groups share this direction mapping over regions 10 to 17.
                this.auxRegions[0] = regions[11];
                this.auxRegions[1] = regions[15];
                this.auxRegions[2] = regions[13];
                this.auxRegions[3] = regions[16];
                this.auxRegions[4] = regions[12];
                this.auxRegions[5] = regions[17];
                this.auxRegions[6] = regions[10];
                this.auxRegions[7] = regions[14];
                this.auxDirX = new byte[this.partCount];
                this.auxDirY = new byte[this.partCount];

                this.extraCount = 2;
                // Extra points are the aux points reflected to the right of centre.
                this.extraOffsetX = new byte[]{17, 22};
                this.extraOffsetY = new byte[]{70, -37};
                this.extraFrame = new byte[this.auxCount];
                this.extraRegions = new short[8][];
                this.extraRegions[0] = regions[11];
                this.extraRegions[1] = regions[15];
                this.extraRegions[2] = regions[13];
                this.extraRegions[3] = regions[16];
                this.extraRegions[4] = regions[12];
                this.extraRegions[5] = regions[17];
                this.extraRegions[6] = regions[10];
                this.extraRegions[7] = regions[14];
                this.extraDirX = new byte[this.partCount];
                this.extraDirY = new byte[this.partCount];

                break;
            default:
                this.partCount = 0;
                this.auxCount = 0;
                this.extraCount = 0;
        }
        // Movement bounds around the spawn point
        switch (type) {
            case 5:
                switch (subType) {
                    case 2:
                    case 3:
                        // Box of plus or minus 3 px; updateAi jitters by up to 5 px and wraps
                        // position to the opposite edge of it.
                        this.minX = (short) (posX - 3);
                        this.minY = (short) (posY - 3);
                        this.maxX = (short) (posX + 3);
                        this.maxY = (short) (posY + 3);
                        break;
                }
                break;
            case 6:
                switch (subType) {
                    case 1:
                        // Box of plus or minus 20 px; updateAi jitters by up to 7 px and clamps to
                        // it.
                        this.minX = (short) (posX - 20);
                        this.minY = (short) (posY - 20);
                        this.maxX = (short) (posX + 20);
                        this.maxY = (short) (posY + 20);
                        break;
                }
                break;
            case 7:
                // Every type 7 subType gets a box of plus or minus 16 px, used for horizontal
                // jitter only.
                this.minX = (short) (posX - 16);
                this.minY = (short) (posY - 16);
                this.maxX = (short) (posX + 16);
                this.maxY = (short) (posY + 16);
                break;
        }
        // Type 8 draws a head and trail instead of animation frames, so its sprite rows and trail
        // points are set up here.
        if (type == 8) {
            this.effectRegions = new short[][]{
                    {0, 8, 9, 8, 4, 3},
                    {0, 0, 9, 8, 4, 4},
                    {1, 25, 8, 9, 3, 4},
                    {1, 16, 8, 9, 4, 4},
                    {2, 34, 7, 7, 3, 3}
            };
            // New short arrays start at 0, so any trail point not filled below sits at (0, 0).
            this.trailX = new short[5];
            this.trailY = new short[5];
            trailX[0] = posX;
            trailY[0] = posY;
            switch (subType) {
                case 0:
                case 1:
                    // Trail stacked upward from the head: with posY 100 the points are at y 100,
                    // 94, 88, 82 and 76.
                    for (int i = 1; i < trailX.length; i++) {
                        trailX[i] = trailX[i - 1];
                        trailY[i] = (short) (trailY[i - 1] - 6);
                    }
                    break;
                case 2:
                case 3:
                    // Trail stacked downward, 6 px apart.
                    for (int i = 1; i < trailX.length; i++) {
                        trailX[i] = trailX[i - 1];
                        trailY[i] = (short) (trailY[i - 1] + 6);
                    }
                    break;
                // Other subTypes leave points 1 to 4 at (0, 0) until updateAi shifts the head's
                // positions into them over the next four updates.
                default:
            }
        }
    }

    /**
     * Zeroing the counts matters because render still runs updateAttachments after updateAi
     * deactivates the actor within the same call, and those loops stop at the counts. Drawing
     * reads the tables nulled here, so render needs a fresh setup first.
     */
    public final void deactivate() {
        active = false;
        sheet = null;
        bulletSheet = null;
        animData = null;
        frameTable = null;
        regions = null;
        frameData = null;
        partCount = 0;
        auxCount = 0;
        extraCount = 0;
        partOffsetX = null;
        partOffsetY = null;
        partFrame = null;
        partRegions = null;
        partDirX = null;
        partDirY = null;
        auxOffsetX = null;
        auxOffsetY = null;
        auxFrame = null;
        auxRegions = null;
        auxDirX = null;
        auxDirY = null;
        extraOffsetX = null;
        extraOffsetY = null;
        extraFrame = null;
        extraRegions = null;
        extraDirX = null;
        extraDirY = null;
        effectRegions = null;
        trailX = null;
        trailY = null;
    }

    /**
     * Order per call: store the camera (drawSprite reads it), draw beam, body and parts, then
     * update behaviour and attachment aim, then advance tick. The image shows the state from the
     * previous update plus the animation step applied while drawing.
     */
    public final void render(Graphics graphics, short cameraX, short cameraY) {
        this.cameraX = cameraX;
        this.cameraY = cameraY;

        this.drawBeam(graphics);
        // Type 8 draws its head and trail from the trail arrays instead of frameTable pieces.
        if (type == 8) this.drawEffect(graphics);
        else if (type == 4) {
            // subType picks the transform: 0 plain, 1 mirrored, 2 mirrored and rotated 90, 3
            // mirrored and rotated 270; updateAi rerolls the type 4 subType at each animation
            // switch, so the facing changes while running.
            switch (subType) {
                case 0:
                    drawFrame(graphics);
                    break;
                case 1:
                    drawDirectional(graphics, 0);
                    break;
                case 2:
                    drawDirectional(graphics, 1);
                    break;
                case 3:
                    drawDirectional(graphics, 2);
                    break;
            }
        } else if (type == 5) {
            // For types 5 and 9 the listed subTypes draw mirrored through drawDirectional, which
            // also negates the animation's x step.
            if (subType == 1) drawDirectional(graphics, 0);
            else drawFrame(graphics);
        } else if (type == 9) {
            if (subType == 1 || subType == 4) drawDirectional(graphics, 0);
            else drawFrame(graphics);
        } else drawFrame(graphics);
        // Parts are drawn after the body so they overlap it, using the frames aimed during the
        // previous update.
        this.drawParts(graphics);

        // Behaviour runs after drawing; it sets velocity and moves the actor, so the next render
        // shows the result.
        updateAi();
        updateAttachments();
        tick++;
    }

    /**
     * Axis-aligned targets skip isqrt; a target at the actor's own position falls into the first
     * branch and gives (0, 8).
     */
    public final void aimAt(short targetX, short targetY) {
        this.targetX = targetX;
        this.targetY = targetY;
        if (targetX == posX) {
            this.dirX = 0;
            this.dirY = targetY < posY ? (byte) -8 : (byte) 8;
        } else if (targetY == posY) {
            this.dirX = targetX < posX ? (byte) -8 : (byte) 8;
            this.dirY = 0;
        } else {
            // Integer division truncates toward zero: for a target 30 px right and 40 px below,
            // dist is 50 and the vector is (240 / 50, 320 / 50) = (4, 6).
            int dist = isqrt((targetX - posX) * (targetX - posX) + (targetY - posY) * (targetY - posY));
            this.dirX = (byte) ((targetX - posX) * 8 / dist);
            this.dirY = (byte) ((targetY - posY) * 8 / dist);
        }
    }

    public final short getPosX() {
        return posX;
    }

    public final short getPosY() {
        return posY;
    }

    public final byte[] getFrameData() {
        // Type 9 returns a new four-byte array from the first or second half of the row by
        // subType, and type 15 builds a new one from frameIndex; other types get the GameData row
        // itself, so writing into the result changes it for all actors of that type.
        if (type == 9) {
            switch (subType) {
                case 0:
                case 3:
                    return new byte[]{frameData[0], frameData[1], frameData[2], frameData[3]};
                case 1:
                case 2:
                case 4:
                case 5:
                default:
                    return new byte[]{frameData[4], frameData[5], frameData[6], frameData[7]};
            }
        }
        if (type == 15) {
            switch (subType) {
                case 0:
                    // The fourth value grows by 16 per frame and the second falls by 16: at
                    // frameIndex 3 the result is {-4, -47, 8, 48}; drawFrame holds the last frame,
                    // so the values stop changing there.
                    return new byte[]{-4, (byte) (1 - 16 * frameIndex), 8, (byte) (16 * frameIndex)};
                case 1:
                    // SubTypes 1 to 6 keep the same second value but let the fourth rise to a peak
                    // and fall back: for subType 1, frameIndex 0 to 4 gives fourth values 0, 16,
                    // 32, 16 and 0.
                    return new byte[]{-4, (byte) (1 - 16 * frameIndex), 8, (byte) (16 * (frameIndex <= 2 ? frameIndex : (4 - frameIndex)))};
                case 2:
                    return new byte[]{-4, (byte) (1 - 16 * frameIndex), 8, (byte) (16 * (frameIndex <= 3 ? frameIndex : (6 - frameIndex)))};
                case 3:
                    return new byte[]{-4, (byte) (1 - 16 * frameIndex), 8, (byte) (16 * (frameIndex <= 4 ? frameIndex : (8 - frameIndex)))};
                case 4:
                    return new byte[]{-4, (byte) (1 - 16 * frameIndex), 8, (byte) (16 * (frameIndex <= 5 ? frameIndex : (10 - frameIndex)))};
                case 5:
                    return new byte[]{-4, (byte) (1 - 16 * frameIndex), 8, (byte) (16 * (frameIndex <= 6 ? frameIndex : (12 - frameIndex)))};
                case 6:
                    return new byte[]{-4, (byte) (1 - 16 * frameIndex), 8, (byte) (16 * (frameIndex <= 7 ? frameIndex : (14 - frameIndex)))};
                case 7:
                    // SubTypes 7 to 13 repeat the patterns of 0 to 6 with the second value fixed
                    // at -1; a type 15 subType above 13 falls through to the raw row.
                    return new byte[]{-4, -1, 8, (byte) (16 * frameIndex)};
                case 8:
                    return new byte[]{-4, -1, 8, (byte) (16 * (frameIndex <= 2 ? frameIndex : (4 - frameIndex)))};
                case 9:
                    return new byte[]{-4, -1, 8, (byte) (16 * (frameIndex <= 3 ? frameIndex : (6 - frameIndex)))};
                case 10:
                    return new byte[]{-4, -1, 8, (byte) (16 * (frameIndex <= 4 ? frameIndex : (8 - frameIndex)))};
                case 11:
                    return new byte[]{-4, -1, 8, (byte) (16 * (frameIndex <= 5 ? frameIndex : (10 - frameIndex)))};
                case 12:
                    return new byte[]{-4, -1, 8, (byte) (16 * (frameIndex <= 6 ? frameIndex : (12 - frameIndex)))};
                case 13:
                    return new byte[]{-4, -1, 8, (byte) (16 * (frameIndex <= 7 ? frameIndex : (14 - frameIndex)))};
            }
        }
        return (frameData);
    }

    public final short getContactDamage() {
        return contactDamage;
    }

    public final boolean isBulletType() {
        return (type == 3 || type == 4 || type == 9 || type == 13);
    }

    public final boolean isActive() {
        return active;
    }

    public final short getScoreValue() {
        return scoreValue;
    }

    public final boolean isBeaming() {
        return beaming;
    }

    public final boolean isSolid() {
        if (type == 9) return false;
        return true;
    }

    /**
     * takeDamage consults this to leave type 15 health unchanged.
     */
    public final boolean isLaser() {
        if (type == 15) return true;
        return false;
    }

    public final boolean isTurret() {
        if (type == 3) return true;
        return false;
    }

    /**
     * Returns {left, top, right, bottom} covering the current beam. Orientation 0 spans
     * beamLength pieces downward from posY; any other orientation spans beamLength pieces leftward
     * from posX. beamLength is reset only when beaming starts, so the box keeps its last length
     * after beaming stops.
     */
    public final short[] getHitBox() {
        short[] hitBox = new short[4];
        if (orientation == 0) {
            // Vertical beam: the left edge sits column 4 of spriteRegions row 6 to the left of
            // posX and the box is one piece wide; with beamLength 6 and a 16 px piece height the
            // bottom would be posY + 96.
            hitBox[0] = (short) (posX - GameData.spriteRegions[6][4]);
            hitBox[2] = (short) (hitBox[0] + GameData.spriteRegions[6][2]);
            hitBox[1] = posY;
            hitBox[3] = (short) (hitBox[1] + beamLength * GameData.spriteRegions[6][3]);
        } else {
            // Horizontal beam runs left from posX for beamLength pieces of row 7's width, and its
            // top sits column 5 of row 7 above posY.
            hitBox[0] = (short) (posX - beamLength * GameData.spriteRegions[7][2]);
            hitBox[2] = posX;
            hitBox[1] = (short) (posY - GameData.spriteRegions[7][5]);
            hitBox[3] = (short) (hitBox[1] + GameData.spriteRegions[7][3]);
        }
        return hitBox;
    }

    public final void takeDamage(short damage) {
        // A type 15 actor keeps its health here, though it still deactivates if the health it got
        // in setup is already 0 or below.
        if (!this.isLaser()) health -= damage;
        if (health <= 0) this.deactivate();
    }

    /**
     * The beam grows by 3 pieces per rendered tick. For orientation 0 the loop
     * also stops two pieces past the screen bottom: with screenHeight 320, posY 100 and 16 px
     * pieces it draws at most 220/16 + 2 = 15.
     */
    private void drawBeam(Graphics graphics) {
        // The beam is drawn before the body, so the body covers where the beam starts.
        if (beaming) {
            if (orientation == 0) {
                for (int i = 0; i < Math.min(beamLength, (screenHeight - posY) / GameData.spriteRegions[6][3] + 2); i++) {
                    // Pieces stack down from posY, each shifted left by the anchor in column 4 so
                    // the beam lines up on posX.
                    this.drawSprite(graphics, bulletSheet, GameData.spriteRegions[6][0], GameData.spriteRegions[6][1], GameData.spriteRegions[6][2], GameData.spriteRegions[6][3], posX - GameData.spriteRegions[6][4], posY + i * GameData.spriteRegions[6][3]);
                }
            } else {
                for (int i = 0; i < Math.min(beamLength, posX / GameData.spriteRegions[7][3] + 2); i++) {
                    // Piece i spans from posX minus (i + 1) widths to posX minus i widths, so the
                    // beam grows leftward from the actor.
                    this.drawSprite(graphics, bulletSheet, GameData.spriteRegions[7][0], GameData.spriteRegions[7][1], GameData.spriteRegions[7][2], GameData.spriteRegions[7][3], posX - (i + 1) * GameData.spriteRegions[7][2], posY - GameData.spriteRegions[7][5]);
                }
            }
            // Growth follows drawing, and updateAi starts the beam at length 0 after drawBeam has
            // run, so the next render draws no pieces and the one after draws three.
            beamLength += 3;
        }
    }

    /**
     * Each part draws the region for its current direction centred on its offset point; halving
     * uses integer division, so a 9 px wide region starts 4 px left of the point.
     */
    private void drawParts(Graphics graphics) {
        for (int i = 0; i < partCount; i++) {
            this.drawSprite(graphics, sheet, partRegions[partFrame[i]][0], partRegions[partFrame[i]][1], partRegions[partFrame[i]][2], partRegions[partFrame[i]][3], posX + partOffsetX[i] - partRegions[partFrame[i]][2] / 2, posY + partOffsetY[i] - partRegions[partFrame[i]][3] / 2);
        }
        // The aux and extra groups use the same centring with their own offsets and frames.
        for (int i = 0; i < auxCount; i++) {
            this.drawSprite(graphics, sheet, auxRegions[auxFrame[i]][0], auxRegions[auxFrame[i]][1], auxRegions[auxFrame[i]][2], auxRegions[auxFrame[i]][3], posX + auxOffsetX[i] - auxRegions[auxFrame[i]][2] / 2, posY + auxOffsetY[i] - auxRegions[auxFrame[i]][3] / 2);
        }
        for (int i = 0; i < extraCount; i++) {
            this.drawSprite(graphics, sheet, extraRegions[extraFrame[i]][0], extraRegions[extraFrame[i]][1], extraRegions[extraFrame[i]][2], extraRegions[extraFrame[i]][3], posX + extraOffsetX[i] - extraRegions[extraFrame[i]][2] / 2, posY + extraOffsetY[i] - extraRegions[extraFrame[i]][3] / 2);
        }
    }

    private void drawFrame(Graphics graphics) {
        // The frame's position step is applied before its pieces are drawn, so the first frame
        // already moves the actor, on top of the velocity movement updateAi applies later.
        posX += animData[animIndex][frameIndex * 4 + 2];
        posY += animData[animIndex][frameIndex * 4 + 3];
        // Each piece is drawn at the actor's position plus its frameTable offset.
        for (short[] frame : frameTable[animData[animIndex][frameIndex * 4]]) {
            this.drawSprite(graphics, sheet, regions[frame[0]][0], regions[frame[0]][1], regions[frame[0]][2], regions[frame[0]][3], posX + frame[1], posY + frame[2]);
        }
        frameTick++;
        // A frame stays for its hold count in renders: with hold 3 it is drawn three times, and
        // hold 0 or 1 advances after one render.
        if (frameTick >= animData[animIndex][frameIndex * 4 + 1]) {
            frameTick = 0;
            frameIndex++;
            if (frameIndex == animLength) {
                // Type 15 stops on its last frame, which also freezes what getFrameData builds
                // from frameIndex; other types return to their default row through resetAnimation,
                // so type 2 goes back to row 1 after the row 0 that updateAi starts.
                if (type == 15) frameIndex = (byte) (animLength - 1);
                else this.resetAnimation();
            }
        }
    }

    /**
     * Draws the current frame through a MIDP sprite transform and steps the animation the way
     * drawFrame does, but with no hold on the last frame.
     */
    private void drawDirectional(Graphics graphics, int dir) {
        int offsetX;
        int offsetY;
        short srcX;
        short srcY;
        short srcW;
        short srcH;
        short[][] currentFrame = (frameTable[animData[animIndex][frameIndex * 4]]);
        switch (dir) {
            case 0: // Mirrored
                // Mirroring negates the x step and reflects each piece: a piece at x offset 2 that
                // is 10 px wide is drawn from 12 to 2 px left of posX.
                posX -= animData[animIndex][frameIndex * 4 + 2];
                posY += animData[animIndex][frameIndex * 4 + 3];
                for (short[] frame : currentFrame) {
                    offsetX = -frame[1] - regions[frame[0]][2];
                    offsetY = frame[2];
                    srcX = regions[frame[0]][0];
                    srcY = regions[frame[0]][1];
                    srcW = regions[frame[0]][2];
                    srcH = regions[frame[0]][3];
                    // The clip limits drawRegion to the piece's destination before the clip goes
                    // back to the whole screen; MIDP treats anchor 0 as top-left.
                    graphics.setClip(posX - (orientation == 0 ? cameraX : 0) + offsetX, posY - (orientation == 0 ? 0 : cameraY) + offsetY, srcW, srcH);
                    graphics.drawRegion(sheet, srcX, srcY, srcW, srcH, Sprite.TRANS_MIRROR, posX - (orientation == 0 ? cameraX : 0) + offsetX, posY - (orientation == 0 ? 0 : cameraY) + offsetY, 0);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }
                break;
            case 1: // Mirrored and rotated 90 degrees
                // Rotation swaps the axes: the frame's x step moves posY, and its y step moves
                // posX with the sign reversed; piece offsets swap the same way.
                posY += animData[animIndex][frameIndex * 4 + 2];
                posX -= animData[animIndex][frameIndex * 4 + 3];
                for (short[] frame : currentFrame) {
                    offsetX = -frame[2] - regions[frame[0]][3];
                    offsetY = frame[1];
                    srcX = regions[frame[0]][0];
                    srcY = regions[frame[0]][1];
                    srcW = regions[frame[0]][2];
                    srcH = regions[frame[0]][3];
                    // After a 90 or 270 degree turn the drawn area is srcH wide and srcW high, so
                    // the clip takes those two swapped.
                    graphics.setClip(posX - (orientation == 0 ? cameraX : 0) + offsetX, posY - (orientation == 0 ? 0 : cameraY) + offsetY, srcH, srcW);
                    graphics.drawRegion(sheet, srcX, srcY, srcW, srcH, Sprite.TRANS_MIRROR_ROT90, posX - (orientation == 0 ? cameraX : 0) + offsetX, posY - (orientation == 0 ? 0 : cameraY) + offsetY, 0);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }
                break;
            case 2: // Mirrored and rotated 270 degrees
                posY += animData[animIndex][frameIndex * 4 + 2];
                // For the 270 degree case the y step is added to posX unchanged, and each piece's
                // y offset is reflected by the region width instead of its x offset.
                posX += animData[animIndex][frameIndex * 4 + 3];
                for (short[] frame : currentFrame) {
                    offsetX = frame[2];
                    offsetY = -frame[1] - regions[frame[0]][2];
                    srcX = regions[frame[0]][0];
                    srcY = regions[frame[0]][1];
                    srcW = regions[frame[0]][2];
                    srcH = regions[frame[0]][3];
                    graphics.setClip(posX - (orientation == 0 ? cameraX : 0) + offsetX, posY - (orientation == 0 ? 0 : cameraY) + offsetY, srcH, srcW);
                    graphics.drawRegion(sheet, srcX, srcY, srcW, srcH, Sprite.TRANS_MIRROR_ROT270, posX - (orientation == 0 ? cameraX : 0) + offsetX, posY - (orientation == 0 ? 0 : cameraY) + offsetY, 0);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }
                break;
        }
        frameTick++;
        if (frameTick >= animData[animIndex][frameIndex * 4 + 1]) {
            frameTick = 0;
            frameIndex++;
            if (frameIndex == animLength) this.resetAnimation();
        }
    }

    private void drawEffect(Graphics graphics) {
        // The head sprite follows the dominant direction: horizontal rows are used when |velX| is
        // more than twice |velY|, so velocity (5, 2) picks row 3 while (4, 2) picks a vertical
        // row.
        if (Math.abs(velX) > 2 * Math.abs(velY)) {
            if (velX > 0) {
                this.drawSprite(graphics, sheet, effectRegions[3][0], effectRegions[3][1], effectRegions[3][2], effectRegions[3][3], trailX[0] - effectRegions[3][4], trailY[0] - effectRegions[3][5]);
            } else {
                this.drawSprite(graphics, sheet, effectRegions[2][0], effectRegions[2][1], effectRegions[2][2], effectRegions[2][3], trailX[0] - effectRegions[2][4], trailY[0] - effectRegions[2][5]);
            }
        } else {
            if (velY > 0) {
                this.drawSprite(graphics, sheet, effectRegions[1][0], effectRegions[1][1], effectRegions[1][2], effectRegions[1][3], trailX[0] - effectRegions[1][4], trailY[0] - effectRegions[1][5]);
            } else {
                // Upward or zero vertical velocity uses row 0.
                this.drawSprite(graphics, sheet, effectRegions[0][0], effectRegions[0][1], effectRegions[0][2], effectRegions[0][3], trailX[0] - effectRegions[0][4], trailY[0] - effectRegions[0][5]);
            }
        }
        // Trail points 1 to 4 all use row 4.
        for (int i = 1; i < trailX.length; i++) {
            this.drawSprite(graphics, sheet, effectRegions[4][0], effectRegions[4][1], effectRegions[4][2], effectRegions[4][3], trailX[i] - effectRegions[4][4], trailY[i] - effectRegions[4][5]);
        }
    }

    private void setAnimation(byte index) {
        animIndex = index;
        // Frame count is the row length divided by 4; restarting frameIndex and frameTick shows
        // the new row from its first frame.
        animLength = (byte) (animData[animIndex].length / 4);
        frameIndex = 0;
        frameTick = 0;
    }

    private void resetAnimation() {
        // Default row per type; type 8 returns without touching the animation fields, and a type 9
        // subType above 5 sets no row either.
        switch (type) {
            case 2:
                setAnimation((byte) 1);
                return;
            case 4:
                setAnimation((byte) 4);
                return;
            case 8:
                return;
            case 9:
                switch (subType) {
                    case 0:
                        setAnimation((byte) 0);
                        break;
                    case 1:
                    case 2:
                        setAnimation((byte) 1);
                        break;
                    case 3:
                        setAnimation((byte) 2);
                        break;
                    case 4:
                    case 5:
                        setAnimation((byte) 3);
                        break;
                }
                return;
            case 15:
                // Type 15 rows start at index 2, one per subType.
                setAnimation((byte) (subType + 2));
                return;
            default:
                setAnimation((byte) 0);
        }
    }

    /**
     * Takes the first inactive bullet among the first poolSize slots. When none is free the shot
     * is silently dropped.
     */
    private void spawnBullet(byte kind, short posX, short posY, byte velX, byte velY) {
        for (byte i = 0; i < poolSize; i++) {
            if (!pool[i].isActive()) {
                // The bullet takes this actor's screen size, orientation, extent and bullet sheet
                // along with the given kind, start point and velocity.
                pool[i].spawn(screenWidth, screenHeight, kind, orientation, extent, posX, posY, velX, velY, bulletSheet);
                // The break keeps it to one bullet per call; volleys call this repeatedly.
                break;
            }
        }
    }

    /**
     * Changes velocity, fires and ends the actor by type and subType, then applies velocity to
     * position and, for some type 5 to 7 actors, jitter within the movement box. Every branch
     * reaches the movement step, even after calling deactivate.
     */
    private void updateAi() {
        switch (type) {
            case 0:
                switch (subType) {
                    case 0:
                        // Weave: velX is 8 for ticks 0 to 15 of every 32 and -2 for ticks 16 to
                        // 31, so the actor drifts right while zigzagging.
                        velX = (byte) (3 + (tick % 32 < 16 ? 5 : -5));
                        velY = 3;
                        // Fires straight down once per update while within 10 px of the target
                        // horizontally, up to maxShots shots.
                        if (shotCount < maxShots && Math.abs(targetX - posX) < 10) {
                            this.spawnBullet((byte) 2, posX, posY, (byte) 0, (byte) 8);
                            shotCount++;
                        }
                        if (tick > 90) this.deactivate();
                        break;
                    case 1:
                        // Mirror of subType 0: -8 then 2, drifting left.
                        velX = (byte) (-3 + (tick % 32 < 16 ? -5 : 5));
                        velY = 3;
                        if (shotCount < maxShots && Math.abs(targetX - posX) < 10) {
                            this.spawnBullet((byte) 2, posX, posY, (byte) 0, (byte) 8);
                            shotCount++;
                        }
                        if (tick > 90) this.deactivate();
                        break;
                    case 2:
                        // Zigzag of plus or minus 5 with no drift.
                        velX = (byte) (tick % 32 < 16 ? -5 : 5);
                        velY = 3;
                        // A new divisor from 4 to 15 is drawn every update, so the firing is
                        // irregular; tick 0 divides by any of them and fires whenever shots
                        // remain.
                        if (shotCount < maxShots && tick % this.randomRange(4, 15) == 0) {
                            this.spawnBullet((byte) 2, posX, posY, (byte) 0, (byte) 8);
                            shotCount++;
                        }
                        if (tick > 90) this.deactivate();
                        break;
                    case 3:
                        // Velocity is re-picked at ticks 0, 15, 30 and 45: 2 to 4 px toward the
                        // other half on each axis, with acceleration of the same sign.
                        if (tick % 15 == 0 && tick < 60) {
                            if (posX < screenWidth / 2) {
                                velX = this.randomRange(2, 4);
                                accelX = 1;
                            } else {
                                velX = this.randomRange(-4, -2);
                                accelX = -1;
                            }
                            if (posY < screenHeight / 2) {
                                velY = this.randomRange(2, 4);
                                accelY = 1;
                            } else {
                                velY = this.randomRange(-4, -2);
                                accelY = -1;
                            }
                        }
                        // Before tick 60 acceleration applies for seven ticks of every 15 and is
                        // reversed for eight, so the speed swells and eases; after that it
                        // accelerates steadily until tick 105.
                        if (tick < 60) {
                            velX += (tick % 15 < 7 ? accelX : -accelX);
                            velY += (tick % 15 < 7 ? accelY : -accelY);
                        } else {
                            velX += accelX;
                            velY += accelY;
                            if (tick > 105) this.deactivate();
                        }
                        break;
                    case 4:
                        // Straight down at 3 px per update.
                        velX = 0;
                        velY = 3;
                        if (shotCount < maxShots && Math.abs(targetX - posX) < 10) {
                            this.spawnBullet((byte) 2, posX, posY, (byte) 0, (byte) 8);
                            shotCount++;
                        }
                        if (tick > 90) this.deactivate();
                        break;
                    case 5:
                        // Stops at tick 15 and fires once along the aim vector from aimAt.
                        if (tick == 15) {
                            velX = 0;
                            velY = 0;
                            accelX = 0;
                            accelY = 0;
                            if (shotCount < maxShots) {
                                this.spawnBullet((byte) 2, posX, posY, dirX, dirY);
                                shotCount++;
                            }
                        } else if (tick == 20) {
                            // The sum of two draws from 0 to 50 averages 50, so the threshold 60
                            // sends the actor left more often than right.
                            if (this.randomRange(0, 50) + this.randomRange(0, 50) < 60) {
                                velX = this.randomRange(-7, -4);
                                accelX = -1;
                            } else {
                                velX = this.randomRange(4, 7);
                                accelX = 1;
                            }
                            velY = this.randomRange(-4, -2);
                        } else if (tick > 75) this.deactivate();
                        // These lines run on every update, so before tick 15 the acceleration from
                        // setup still shapes the path, and from tick 20 the new acceleration
                        // applies for seven ticks of every 15 and is reversed for eight.
                        velX += (tick % 15 < 7 ? accelX : -accelX);
                        velY += (tick % 15 < 7 ? accelY : -accelY);
                        break;
                }
                break;
            case 1:
                switch (subType) {
                    case 0:
                    case 1:
                        // Acceleration applies on every third tick.
                        velX += (tick % 3 == 0 ? accelX : 0);
                        velY += (tick % 3 == 0 ? accelY : 0);
                        // From triggerTick on, one shot per update until maxShots is reached, so
                        // the volley is maxShots shots on consecutive updates.
                        if (shotCount < maxShots && tick >= triggerTick) {
                            this.spawnBullet((byte) 1, posX, posY, dirX, dirY);
                            shotCount++;
                        }
                        if (tick > 75) this.deactivate();
                        break;
                    case 2:
                    case 3:
                        // These subTypes move with the velocity given at setup; only the lifetime
                        // is checked.
                        if (tick > 75) this.deactivate();
                        break;
                    case 4:
                        // Hovers from tick 15 to 41.
                        if (tick >= 15 && tick < 42) {
                            velX = 0;
                            velY = 0;
                            // Straight-down shots at ticks 15, 19, 23, 27 and 31, not counted in
                            // shotCount.
                            if (tick < 35 && (tick - 15) % 4 == 0) {
                                this.spawnBullet((byte) 0, posX, posY, (byte) 0, (byte) 8);
                            }
                            // maxShots sets the sweep order of the three-shot fan at ticks 37 to
                            // 39: below 30 it goes left to right, otherwise right to left.
                            if (maxShots < 30) {
                                switch (tick) {
                                    case 37:
                                        this.spawnBullet((byte) 0, posX, posY, (byte) -4, (byte) 6);
                                        break;
                                    case 38:
                                        this.spawnBullet((byte) 0, posX, posY, (byte) 0, (byte) 8);
                                        break;
                                    case 39:
                                        this.spawnBullet((byte) 0, posX, posY, (byte) 4, (byte) 6);
                                        break;
                                }
                            } else {
                                switch (tick) {
                                    case 37:
                                        this.spawnBullet((byte) 0, posX, posY, (byte) 4, (byte) 6);
                                        break;
                                    case 38:
                                        this.spawnBullet((byte) 0, posX, posY, (byte) 0, (byte) 8);
                                        break;
                                    case 39:
                                        this.spawnBullet((byte) 0, posX, posY, (byte) -4, (byte) 6);
                                        break;
                                }
                            }
                        }
                        // Exit at tick 42: right and rising just under half the time, straight up
                        // in just under half of the rest, otherwise left and rising.
                        if (tick == 42) {
                            if (this.randomRange(0, 50) + this.randomRange(0, 50) < 50) {
                                velX = this.randomRange(5, 7);
                                velY = this.randomRange(-4, -2);
                            } else if (this.randomRange(50, 100) + this.randomRange(50, 100) < 150) {
                                velX = 0;
                                velY = this.randomRange(-7, -5);
                            } else {
                                velX = this.randomRange(-7, -5);
                                velY = this.randomRange(-4, -2);
                            }
                        }
                        if (tick > 90) this.deactivate();
                        break;
                    case 5:
                        // Acceleration changes at ticks 15 and 30 and applies on every fourth
                        // tick.
                        switch (tick) {
                            case 15:
                                accelX = -2;
                                accelY = 1;
                                break;
                            case 30:
                                accelX = 0;
                                accelY = 1;
                                break;
                        }
                        velX += (tick % 4 == 0 ? accelX : 0);
                        velY += (tick % 4 == 0 ? accelY : 0);
                        // A stacked volley of three kinds, at 18, 9 and 0 px below posY, counts as
                        // one shot.
                        if (shotCount < maxShots && Math.abs(targetX - posX) < 10) {
                            this.spawnBullet((byte) 1, posX, (short) (posY + 18), (byte) 0, (byte) 8);
                            this.spawnBullet((byte) 2, posX, (short) (posY + 9), (byte) 0, (byte) 8);
                            this.spawnBullet((byte) 0, posX, posY, (byte) 0, (byte) 8);
                            shotCount++;
                        }
                        if (tick > 90) this.deactivate();
                        break;
                    case 6:
                        // Hovers from tick 15 to 24.
                        if (tick >= 15 && tick < 25) {
                            velX = 0;
                            velY = 0;
                            // maxShots 0 fires the three-way fan at once at tick 15; any other
                            // value fires it one shot at a time at ticks 15, 19 and 23.
                            if (maxShots == 0) {
                                if (tick == 15) {
                                    this.spawnBullet((byte) 0, posX, posY, (byte) -4, (byte) 6);
                                    this.spawnBullet((byte) 0, posX, posY, (byte) 0, (byte) 8);
                                    this.spawnBullet((byte) 0, posX, posY, (byte) 4, (byte) 6);
                                }
                            } else {
                                switch (tick) {
                                    case 15:
                                        this.spawnBullet((byte) 0, posX, posY, (byte) 4, (byte) 6);
                                        break;
                                    case 19:
                                        this.spawnBullet((byte) 0, posX, posY, (byte) 0, (byte) 8);
                                        break;
                                    case 23:
                                        this.spawnBullet((byte) 0, posX, posY, (byte) -4, (byte) 6);
                                        break;
                                }
                            }
                        }
                        // Exit at tick 25, right just under half the time and otherwise left,
                        // rising in both cases.
                        if (tick == 25) {
                            if (this.randomRange(0, 50) + this.randomRange(0, 50) < 50) {
                                velX = this.randomRange(5, 7);
                                velY = this.randomRange(-4, -2);
                            } else {
                                velX = this.randomRange(-7, -5);
                                velY = this.randomRange(-4, -2);
                            }
                        }
                        if (tick > 75) this.deactivate();
                        break;
                }
                break;
            case 2:
                switch (subType) {
                    case 0:
                        // Row 0 is the lunge animation and row 1, the default from resetAnimation,
                        // is the patrol; outside row 0 the actor patrols and turns within 30 px of
                        // either screen edge.
                        if (animIndex != 0) {
                            if (posX > screenWidth - 30) {
                                velX = -2;
                                accelX = -1;
                            } else if (posX < 30) {
                                velX = 2;
                                accelX = 1;
                            }
                            // velX keeps growing by accelX on every update between turns, so the
                            // -2 set at the right edge already becomes -3 in the same update.
                            velX += accelX;
                            // Within 10 px horizontally and 100 px vertically of the target it
                            // switches to row 0; when that row ends, drawFrame returns it to row
                            // 1.
                            if (Math.abs(targetX - posX) < 10 && Math.abs(targetY - posY) < 100) {
                                this.setAnimation((byte) 0);
                            }
                        } else if (frameIndex == 3) {
                            velX = 0;
                            velY = 30;
                        } else if (frameIndex == 4) {
                            velX = 0;
                            velY = 5;
                        } else {
                            velX = 0;
                            velY = 0;
                        }
                        if (tick > 105) this.deactivate();
                        break;
                    case 1:
                        // As subType 0 but without the edge turn or the vertical range test.
                        if (animIndex != 0) {
                            velX += accelX;
                            if (Math.abs(targetX - posX) < 10) {
                                this.setAnimation((byte) 0);
                            }
                        } else if (frameIndex == 3) {
                            velX = 0;
                            velY = 30;
                        } else if (frameIndex == 4) {
                            velX = 0;
                            velY = 5;
                        } else {
                            velX = 0;
                            velY = 0;
                        }
                        if (tick > 105) this.deactivate();
                        break;
                    case 2:
                        // Triggers once the actor crosses a third of the screen in its direction
                        // of travel. Zeroing accelX makes the condition false afterwards, so
                        // beamLength is reset only once.
                        if ((accelX < 0 && posX < screenWidth / 3) || (accelX > 0 && posX > screenWidth * 2 / 3)) {
                            velX = 0;
                            velY = 0;
                            accelX = 0;
                            beaming = true;
                            beamLength = 0;
                        }
                        // After tick 45 the beam stops and the actor leaves at 5 px per update,
                        // left if it is in the left third and right otherwise; once the beam has
                        // started accelX is 0, so that speed holds.
                        if (tick > 45) {
                            beaming = false;
                            if (posX < screenWidth / 3) velX = -5;
                            else velX = 5;
                        }
                        velX += accelX;
                        if (tick > 75) this.deactivate();
                        break;
                }
                break;
            case 3:
                // While on the second-to-last frame and vertically on screen it asks the spawner
                // for a new actor on every update of that frame, so a hold count above 1 spawns
                // several.
                if (frameIndex == animLength - 2 && posY > 0 && posY < screenHeight) {
                    // randomRange(0, 49) / 25 is 0 or 1 with about equal chance; side 0 also
                    // passes 1 and side 1 passes -1 in a later byte argument.
                    byte side = (byte) (this.randomRange(0, 49) / 25);
                    spawner.spawnSprite((byte) 1, side, posX, posY, (byte) 0, (byte) 5, (byte) (side == 0 ? 1 : -1), (byte) 0, (short) 10, (short) 1);
                }
                // Lifetime scales with screen height: on a 320 px screen the actor ends at tick
                // 401.
                if (tick > screenHeight + 80) this.deactivate();
                break;
            case 4:
                // Fires along the aim vector every 15 ticks while on row 2.
                if (tick % 15 == 0 && animIndex == 2) {
                    this.spawnBullet((byte) 0, posX, posY, dirX, dirY);
                }
                // As soon as frameIndex reaches the last index a new row is chosen, before
                // drawFrame draws that last frame, and setAnimation's reset makes this run once
                // per row: row 0 just under half the time, row 1 in just under half of the rest,
                // otherwise row 2.
                if (frameIndex == animLength - 1) {
                    if (this.randomRange(0, 50) + this.randomRange(0, 50) < 50) {
                        this.setAnimation((byte) 0);
                    } else if (this.randomRange(50, 100) + this.randomRange(50, 100) < 150) {
                        this.setAnimation((byte) 1);
                    } else if (this.randomRange(75, 125) + this.randomRange(75, 125) < 200) {
                        this.setAnimation((byte) 2);
                    } else {
                        this.setAnimation((byte) 2);
                    }
                    // A new subType from 0 to 3 changes the transform render uses for this actor.
                    subType = (byte) (this.randomRange(0, 99) / 25);
                }
                if (tick > screenHeight + 20) this.deactivate();
                break;
            case 5:
                switch (subType) {
                    case 0:
                    case 1:
                        // velY rises by 1 on ticks 0 and 1 of every 8, falls by 1 on ticks 2 to 5
                        // and rises on 6 and 7, a bob that nets zero over each cycle.
                        if (tick % 8 < 2) {
                            velY += 1;
                        } else if (tick % 8 < 6 && tick % 8 >= 2) {
                            velY -= 1;
                        } else {
                            velY += 1;
                        }
                        // Three bullets along the aim vector, starting one and two vector steps
                        // behind each other, count as one shot; the first volley is at tick 15 and
                        // then every 45 ticks.
                        if (tick % 45 == 15 && shotCount < maxShots) {
                            this.spawnBullet((byte) 1, posX, posY, this.dirX, this.dirY);
                            this.spawnBullet((byte) 2, (short) (posX - this.dirX), (short) (posY - this.dirY), this.dirX, this.dirY);
                            this.spawnBullet((byte) 0, (short) (posX - 2 * this.dirX), (short) (posY - 2 * this.dirY), this.dirX, this.dirY);
                            shotCount++;
                        }
                        if (tick > 75) this.deactivate();
                        break;
                    case 2:
                        if (tick % 45 == 15) {
                            // Three-way fan to the left with a jitter of 0 or 1 on the outer shots
                            // and no shot cap; the actor ends once posX passes -10 rather than on
                            // a tick count.
                            this.spawnBullet((byte) 2, posX, posY, (byte) (-6 - this.randomRange(0, 49) / 25), (byte) (-4 + this.randomRange(0, 49) / 25));
                            this.spawnBullet((byte) 2, posX, posY, (byte) -8, (byte) 0);
                            this.spawnBullet((byte) 2, posX, posY, (byte) (-6 + this.randomRange(0, 49) / 25), (byte) (4 - this.randomRange(0, 49) / 25));
                        }
                        if (posX < -10) this.deactivate();
                        break;
                    case 3:
                        // As subTypes 0 and 1 but with no shot cap or tick lifetime.
                        if (tick % 45 == 15) {
                            this.spawnBullet((byte) 1, posX, posY, this.dirX, this.dirY);
                            this.spawnBullet((byte) 2, (short) (posX - this.dirX), (short) (posY - this.dirY), this.dirX, this.dirY);
                            this.spawnBullet((byte) 0, (short) (posX - 2 * this.dirX), (short) (posY - 2 * this.dirY), this.dirX, this.dirY);
                        }
                        if (posX < -10) this.deactivate();
                        break;
                }
                break;
            case 6:
                switch (subType) {
                    case 0:
                        // Fires vertically toward the target's side when within 10 px
                        // horizontally, up to maxShots shots.
                        if (shotCount < maxShots && Math.abs(targetX - posX) < 10) {
                            if (targetY < posY) {
                                this.spawnBullet((byte) 0, posX, posY, (byte) 0, (byte) -8);
                            } else {
                                this.spawnBullet((byte) 0, posX, posY, (byte) 0, (byte) 8);
                            }
                            shotCount++;
                        }
                        if (tick > 75) this.deactivate();
                        break;
                    case 1:
                        // Aimed shot at tick 15 and every 45 ticks after; ends once posX passes
                        // -5.
                        if (tick % 45 == 15) {
                            this.spawnBullet((byte) 0, posX, posY, this.dirX, this.dirY);
                        }
                        if (posX < -5) this.deactivate();
                        break;
                }
                break;
            case 7:
                switch (subType) {
                    case 0:
                        // Shoots straight up at tick 15 and every 45 ticks after.
                        if (tick % 45 == 15) {
                            this.spawnBullet((byte) 2, posX, posY, (byte) 0, (byte) -8);
                        }
                        if (posX < -5) this.deactivate();
                        break;
                    case 1:
                        // Same timing as subType 0 but aimed along the vector from aimAt.
                        if (tick % 45 == 15) {
                            this.spawnBullet((byte) 2, posX, posY, this.dirX, this.dirY);
                        }
                        if (posX < -5) this.deactivate();
                        break;
                }
                break;
            case 8:
                // Copying from the back lets each point take the old position of the one ahead
                // before the head moves.
                for (int i = trailX.length - 1; i >= 1; i--) {
                    trailX[i] = trailX[i - 1];
                    trailY[i] = trailY[i - 1];
                }
                // The head moves with the same velocity that the movement step applies to posX and
                // posY separately.
                trailX[0] += velX;
                trailY[0] += velY;
                // Acceleration applies on every fourth tick.
                if (tick % 4 == 0) {
                    velX += accelX;
                    velY += accelY;
                }
                if (tick > 60) this.deactivate();
                break;
            case 9:
                // From triggerTick on it drifts down 1 px per update; the lifetime is screenHeight
                // updates.
                if (tick >= triggerTick) {
                    velX = 0;
                    velY = 1;
                }
                if (tick > screenHeight) this.deactivate();
                break;
            case 10:
                switch (subType) {
                    case 0:
                        // Hovers from tick 11 to 59, firing at ticks 20, 30, 40 and 50, and keeps
                        // velocity 0 at tick 60 itself.
                        if (tick > 10 && tick < 60) {
                            velX = 0;
                            velY = 0;
                            if (tick % 60 == 10) {
                                if (posX < screenWidth / 2 && posY < screenHeight / 2) {
                                    this.spawnBullet((byte) 3, posX, posY, (byte) 1, (byte) 7);
                                } else if (posX > screenWidth / 2 && posY < screenHeight / 2) {
                                    this.spawnBullet((byte) 3, posX, posY, (byte) -1, (byte) 7);
                                } else if (posX < screenWidth / 2 && posY > screenHeight / 2) {
                                    this.spawnBullet((byte) 3, posX, posY, (byte) 1, (byte) -7);
                                } else {
                                    this.spawnBullet((byte) 3, posX, posY, (byte) -1, (byte) -7);
                                }
                            } else if (tick % 60 == 20) {
                                // The quadrant relative to the screen centre sets the signs so
                                // shots head inward, and the fan turns from steep to shallow: from
                                // the top-left quadrant the shots have velocities (2, 6), (3, 5),
                                // (4, 4) and (5, 3). A coordinate exactly at half the screen fails
                                // both strict tests and falls to the last branch.
                                if (posX < screenWidth / 2 && posY < screenHeight / 2) {
                                    this.spawnBullet((byte) 3, posX, posY, (byte) 2, (byte) 6);
                                } else if (posX > screenWidth / 2 && posY < screenHeight / 2) {
                                    this.spawnBullet((byte) 3, posX, posY, (byte) -2, (byte) 6);
                                } else if (posX < screenWidth / 2 && posY > screenHeight / 2) {
                                    this.spawnBullet((byte) 3, posX, posY, (byte) 2, (byte) -6);
                                } else {
                                    this.spawnBullet((byte) 3, posX, posY, (byte) -2, (byte) -6);
                                }
                            } else if (tick % 60 == 30) {
                                if (posX < screenWidth / 2 && posY < screenHeight / 2) {
                                    this.spawnBullet((byte) 3, posX, posY, (byte) 3, (byte) 5);
                                } else if (posX > screenWidth / 2 && posY < screenHeight / 2) {
                                    this.spawnBullet((byte) 3, posX, posY, (byte) -3, (byte) 5);
                                } else if (posX < screenWidth / 2 && posY > screenHeight / 2) {
                                    this.spawnBullet((byte) 3, posX, posY, (byte) 3, (byte) -5);
                                } else {
                                    this.spawnBullet((byte) 3, posX, posY, (byte) -3, (byte) -5);
                                }
                            } else if (tick % 60 == 40) {
                                if (posX < screenWidth / 2 && posY < screenHeight / 2) {
                                    this.spawnBullet((byte) 3, posX, posY, (byte) 4, (byte) 4);
                                } else if (posX > screenWidth / 2 && posY < screenHeight / 2) {
                                    this.spawnBullet((byte) 3, posX, posY, (byte) -4, (byte) 4);
                                } else if (posX < screenWidth / 2 && posY > screenHeight / 2) {
                                    this.spawnBullet((byte) 3, posX, posY, (byte) 4, (byte) -4);
                                } else {
                                    this.spawnBullet((byte) 3, posX, posY, (byte) -4, (byte) -4);
                                }
                            } else if (tick % 60 == 50) {
                                if (posX < screenWidth / 2 && posY < screenHeight / 2) {
                                    this.spawnBullet((byte) 3, posX, posY, (byte) 5, (byte) 3);
                                } else if (posX > screenWidth / 2 && posY < screenHeight / 2) {
                                    this.spawnBullet((byte) 3, posX, posY, (byte) -5, (byte) 3);
                                } else if (posX < screenWidth / 2 && posY > screenHeight / 2) {
                                    this.spawnBullet((byte) 3, posX, posY, (byte) 5, (byte) -3);
                                } else {
                                    this.spawnBullet((byte) 3, posX, posY, (byte) -5, (byte) -3);
                                }
                            }
                        } else if (tick > 60) {
                            // After tick 60 it leaves diagonally away from the centre at 5 px per
                            // axis.
                            if (posX < screenWidth / 2 && posY < screenHeight / 2) {
                                velX = -5;
                                velY = -5;
                            } else if (posX > screenWidth / 2 && posY < screenHeight / 2) {
                                velX = 5;
                                velY = -5;
                            } else if (posX < screenWidth / 2 && posY > screenHeight / 2) {
                                velX = -5;
                                velY = 5;
                            } else {
                                velX = 5;
                                velY = 5;
                            }
                        }
                        if (tick > 75) this.deactivate();
                        break;
                    case 1:
                        // One aimed shot at tick 15 with jitter: randomRange(-29, 29) / 15
                        // truncates to -1, 0 or 1, and randomRange(0, 29) / 15 to 0 or 1.
                        if (tick == 15) {
                            velX = 0;
                            velY = 0;
                            this.spawnBullet((byte) 3, posX, posY, (byte) (dirX + this.randomRange(-29, 29) / 15), (byte) (dirY + this.randomRange(0, 29) / 15));
                        } else if (tick == 30) {
                            velX = 0;
                            velY = 5;
                        } else if (tick > 30) {
                            // After tick 30 it falls at 5 px per update and gains 1 px of
                            // rightward speed each update.
                            velX += 1;
                        }
                        if (tick > 75) this.deactivate();
                        break;
                    case 2:
                        // Falls with speed rising on every fourth tick, then fires eight-way
                        // bursts at ticks 15 and 45.
                        if (tick < 15) {
                            if (tick % 4 == 0) velY += 1;
                        } else if (tick == 15) {
                            velX = 0;
                            velY = 0;
                            this.spawnBullet((byte) 3, posX, posY, (byte) 0, (byte) -8);
                            this.spawnBullet((byte) 3, posX, posY, (byte) 0, (byte) 8);
                            this.spawnBullet((byte) 3, posX, posY, (byte) -8, (byte) 0);
                            this.spawnBullet((byte) 3, posX, posY, (byte) 8, (byte) 0);
                            this.spawnBullet((byte) 3, posX, posY, (byte) -5, (byte) -5);
                            this.spawnBullet((byte) 3, posX, posY, (byte) 5, (byte) -5);
                            this.spawnBullet((byte) 3, posX, posY, (byte) -5, (byte) 5);
                            this.spawnBullet((byte) 3, posX, posY, (byte) 5, (byte) 5);
                        } else if (tick == 30) {
                            // At tick 30 it heads toward the horizontal centre; vertical speed
                            // then climbs by 1 per update through tick 37, reaching 8.
                            velX = (byte) (posX < screenWidth / 2 ? 4 : -4);
                            velY = 1;
                        } else if (tick > 30 && tick < 38) {
                            velY += 1;
                        } else if (tick == 45) {
                            velX = 0;
                            velY = 0;
                            this.spawnBullet((byte) 3, posX, posY, (byte) 0, (byte) -8);
                            this.spawnBullet((byte) 3, posX, posY, (byte) 0, (byte) 8);
                            this.spawnBullet((byte) 3, posX, posY, (byte) -8, (byte) 0);
                            this.spawnBullet((byte) 3, posX, posY, (byte) 8, (byte) 0);
                            this.spawnBullet((byte) 3, posX, posY, (byte) -5, (byte) -5);
                            this.spawnBullet((byte) 3, posX, posY, (byte) 5, (byte) -5);
                            this.spawnBullet((byte) 3, posX, posY, (byte) -5, (byte) 5);
                            this.spawnBullet((byte) 3, posX, posY, (byte) 5, (byte) 5);
                        } else if (tick == 60) {
                            velX = 0;
                            velY = 5;
                        }
                        if (tick > 75) this.deactivate();
                        break;
                    case 3:
                        // triggerTick 0 selects a stop, a three-shot fan toward the centre and a
                        // sideways exit; any other value selects a dive, two fans and a climb
                        // away.
                        if (triggerTick == 0) {
                            if (tick == 15) {
                                velX = 0;
                                velY = 0;
                                if (posX < screenWidth / 2) {
                                    this.spawnBullet((byte) 3, posX, posY, (byte) 0, (byte) 8);
                                    this.spawnBullet((byte) 3, posX, posY, (byte) 1, (byte) 7);
                                    this.spawnBullet((byte) 3, posX, posY, (byte) 2, (byte) 6);
                                } else {
                                    this.spawnBullet((byte) 3, posX, posY, (byte) 0, (byte) 8);
                                    this.spawnBullet((byte) 3, posX, posY, (byte) -1, (byte) 7);
                                    this.spawnBullet((byte) 3, posX, posY, (byte) -2, (byte) 6);
                                }
                            } else if (tick == 30) {
                                // randomRange(-119, -60) / 20 truncates to -5, -4 or -3, and the 1
                                // added per update then turns the drift to the right.
                                velX = (byte) ((this.randomRange(-119, -60)) / 20);
                                velY = 5;
                            } else if (tick > 30) {
                                velX += 1;
                            }
                            if (tick > 75) this.deactivate();
                        } else {
                            if (tick == 30) {
                                velX = 0;
                                velY = 8;
                            } else if (tick == 45) {
                                velX = 0;
                                velY = 0;
                                this.spawnBullet((byte) 3, posX, posY, (byte) 0, (byte) 8);
                                this.spawnBullet((byte) 3, posX, posY, (byte) -2, (byte) 6);
                                this.spawnBullet((byte) 3, posX, posY, (byte) 2, (byte) 6);
                                this.spawnBullet((byte) 3, posX, posY, (byte) -4, (byte) 4);
                                this.spawnBullet((byte) 3, posX, posY, (byte) 4, (byte) 4);
                            } else if (tick == 60) {
                                velX = 0;
                                velY = -5;
                                this.spawnBullet((byte) 3, posX, posY, (byte) -1, (byte) 7);
                                this.spawnBullet((byte) 3, posX, posY, (byte) 1, (byte) 7);
                                this.spawnBullet((byte) 3, posX, posY, (byte) -3, (byte) 5);
                                this.spawnBullet((byte) 3, posX, posY, (byte) 3, (byte) 5);
                                this.spawnBullet((byte) 3, posX, posY, (byte) -5, (byte) 3);
                                this.spawnBullet((byte) 3, posX, posY, (byte) 5, (byte) 3);
                            }
                            if (tick > 75) this.deactivate();
                        }
                        break;
                }
                break;
            case 11:
                switch (subType) {
                    case 0:
                        // velX swings between -5 and 5: acceleration flips once speed passes 4
                        // either way, so 5 sets acceleration to -1 and the speed falls back
                        // through 4.
                        if (velX < -4) {
                            accelX = 1;
                        } else if (velX > 4) {
                            accelX = -1;
                        }
                        velX += accelX;
                        // A three-shot burst 3 ticks apart starting at triggerTick.
                        if (tick == triggerTick
                                || tick == triggerTick + 3
                                || tick == triggerTick + 6) {
                            this.spawnBullet((byte) 2, posX, posY, (byte) 0, (byte) 8);
                        }
                        if (tick > 75) this.deactivate();
                        break;

                    case 1:
                        // Once velX drops below -10 acceleration turns to +1 and stays there, so
                        // the actor turns and speeds to the right.
                        if (velX < -10) {
                            accelX = 1;
                        }
                        velX += accelX;
                        if (tick == triggerTick
                                || tick == triggerTick + 3
                                || tick == triggerTick + 6) {
                            this.spawnBullet((byte) 2, posX, posY, (byte) 0, (byte) 8);
                        }
                        if (tick > 75) this.deactivate();
                        break;
                    case 2:
                        // Mirror of subType 1: past 10 to the right, acceleration turns to -1 and
                        // stays.
                        if (velX > 10) {
                            accelX = -1;
                        }
                        velX += accelX;
                        if (tick == triggerTick
                                || tick == triggerTick + 3
                                || tick == triggerTick + 6) {
                            this.spawnBullet((byte) 2, posX, posY, (byte) 0, (byte) 8);
                        }
                        if (tick > 75) this.deactivate();
                        break;
                }
                break;
            // Margins are 18 px at the sides, 74 px at the top and 103 px at the bottom; testing
            // the velocity sign keeps an actor that is still outside after a flip from flipping
            // back.
            case 12:
                // Bounce inside the screen edges
                if (posX < 18 && velX < 0) velX *= -1;
                else if (posX > screenWidth - 18 && velX > 0) velX *= -1;
                if (posY < 74 && velY < 0) velY *= -1;
                else if (posY > screenHeight - 103 && velY > 0) velY *= -1;
                break;
            case 13:
                // Ends 15 px below the screen.
                if (posY > screenHeight + 15) this.deactivate();
                break;
            case 14:
                // When velX passes 8, acceleration turns to -1 and one shot fires right; the speed
                // falls back to 8 in the same update, so one shot fires per crossing.
                if (velX > 8) {
                    accelX = -1;
                    this.spawnBullet((byte) 3, posX, posY, (byte) 8, (byte) 0);
                }
                velX += accelX;
                if (tick > 60) this.deactivate();
                break;
            case 15:
                // Ends 20 px past the left edge; drawFrame holds its last frame until then.
                if (posX < -20) this.deactivate();
                break;
        }

        // MOVEMENT
        posX += velX;
        posY += velY;
        // The movement box shifts with the velocity, so the jitter stays around the moving path.
        minX += velX;
        maxX += velX;
        minY += velY;
        maxY += velY;
        switch (type) {
            case 5:
                switch (subType) {
                    case 2:
                    case 3:
                        // Jitter of up to 5 px on each axis, then wrap to the opposite edge: in a
                        // box from 97 to 103, x 105 becomes 97.
                        posX += this.randomRange(-5, 5);
                        posY += this.randomRange(-5, 5);
                        if (posX < minX) posX = maxX;
                        else if (posX > maxX) posX = minX;
                        if (posY < minY) posY = maxY;
                        else if (posY > maxY) posY = minY;
                        break;
                }
                break;
            case 6:
                switch (subType) {
                    case 1:
                        // Jitter of up to 7 px on each axis, then clamp to the box.
                        posX += this.randomRange(-7, 7);
                        posY += this.randomRange(-7, 7);
                        if (posX < minX) posX = minX;
                        else if (posX > maxX) posX = maxX;
                        if (posY < minY) posY = minY;
                        else if (posY > maxY) posY = maxY;
                        break;
                }
                break;
            case 7:
                // Horizontal jitter of up to 5 px, clamped to the box.
                posX += this.randomRange(-5, 5);
                if (posX < minX) posX = minX;
                else if (posX > maxX) posX = maxX;
                break;
        }
    }

    // Aims each attached part at the target and lets it fire
    private void updateAttachments() {
        // Runs after updateAi has moved the actor; each part gets a direction frame from
        // getDirection and an aim vector built as in aimAt, both relative to the part's centre.
        for (int i = 0; i < partCount; i++) {
            int dx = targetX - (posX + partOffsetX[i]);
            int dy = targetY - (posY + partOffsetY[i]);
            partFrame[i] = this.getDirection(dx, dy);
            if (targetX == posX + partOffsetX[i]) {
                partDirX[i] = 0;
                partDirY[i] = targetY < posY + partOffsetY[i] ? (byte) -8 : (byte) 8;
            } else if (targetY == posY + partOffsetY[i]) {
                partDirX[i] = targetX < posX + partOffsetX[i] ? (byte) -8 : (byte) 8;
                partDirY[i] = 0;
            } else {
                int dist = isqrt((targetX - (posX + partOffsetX[i])) * (targetX - (posX + partOffsetX[i])) + (targetY - (posY + partOffsetY[i])) * (targetY - (posY + partOffsetY[i])));
                partDirX[i] = (byte) ((targetX - (posX + partOffsetX[i])) * 8 / dist);
                partDirY[i] = (byte) ((targetY - (posY + partOffsetY[i])) * 8 / dist);
            }
            if (type == 9) {
                // Type 9 parts fire at tick 15 of every 30, and only while the part centre lies
                // strictly inside the screen.
                if (posX + partOffsetX[i] < screenWidth && posX + partOffsetX[i] > 0 && posY + partOffsetY[i] < screenHeight && posY + partOffsetY[i] > 0) {
                    if (tick % 30 == 15) {
                        this.spawnBullet((byte) 2, (short) (posX + partOffsetX[i]), (short) (posY + partOffsetY[i]), partDirX[i], partDirY[i]);
                    }
                }
            } else if (type == 12) {
                if (posX + partOffsetX[i] < screenWidth && posX + partOffsetX[i] > 0 && posY + partOffsetY[i] < screenHeight && posY + partOffsetY[i] > 0) {
                    if (tick % 30 == 1) {
                        // Type 12 parts fire a burst at ticks 1 to 3 of every 30; x speed is
                        // shifted by 3, 2 and 3 against its sign and y speed is halved away from
                        // zero: aim (6, 7) gives (3, 4), aim (-6, -7) gives (-3, -4), and an x aim
                        // of 0 gives -3.
                        this.spawnBullet((byte) 1, (short) (posX + partOffsetX[i]), (short) (posY + partOffsetY[i]), (byte) (partDirX[i] - (partDirX[i] < 0 ? (-3) : 3)), (byte) (partDirY[i] / 2 + partDirY[i] % 2));
                    } else if (tick % 30 == 2) {
                        this.spawnBullet((byte) 1, (short) (posX + partOffsetX[i]), (short) (posY + partOffsetY[i]), (byte) (partDirX[i] - (partDirX[i] < 0 ? (-2) : 2)), (byte) (partDirY[i] / 2 + partDirY[i] % 2));
                    } else if (tick % 30 == 3) {
                        this.spawnBullet((byte) 1, (short) (posX + partOffsetX[i]), (short) (posY + partOffsetY[i]), (byte) (partDirX[i] - (partDirX[i] < 0 ? (-3) : 3)), (byte) (partDirY[i] / 2 + partDirY[i] % 2));
                    }
                }
            }
        }
        for (int i = 0; i < auxCount; i++) {
            int dx = targetX - (posX + auxOffsetX[i]);
            int dy = targetY - (posY + auxOffsetY[i]);
            auxFrame[i] = this.getDirection(dx, dy);
            // When the target is right of the point, the frame is overridden to 0 for a target
            // above and 4 otherwise.
            if (dx > 0) {
                if (dy < 0) {
                    auxFrame[i] = 0;
                } else {
                    auxFrame[i] = 4;
                }
            }
            if (targetX == posX + auxOffsetX[i]) {
                auxDirX[i] = 0;
                auxDirY[i] = targetY < posY + auxOffsetY[i] ? (byte) -8 : (byte) 8;
            } else if (targetY == posY + auxOffsetY[i]) {
                auxDirX[i] = targetX < posX + auxOffsetX[i] ? (byte) -8 : (byte) 8;
                auxDirY[i] = 0;
            } else {
                int dist = isqrt((targetX - (posX + auxOffsetX[i])) * (targetX - (posX + auxOffsetX[i])) + (targetY - (posY + auxOffsetY[i])) * (targetY - (posY + auxOffsetY[i])));
                auxDirX[i] = (byte) ((targetX - (posX + auxOffsetX[i])) * 8 / dist);
                auxDirY[i] = (byte) ((targetY - (posY + auxOffsetY[i])) * 8 / dist);
            }
            // Fires only when the target is left of the point and the point is on screen: two
            // shots per tick at ticks 6, 9 and 12 of every 30, offset half a vector to either
            // side, so aim (-8, 0) starts them 4 px below and 4 px above the point.
            if (type == 12 && posX + auxOffsetX[i] < screenWidth && posX + auxOffsetX[i] > 0 && posY + auxOffsetY[i] < screenHeight && posY + auxOffsetY[i] > 0 && targetX < posX + auxOffsetX[i]) {
                if (tick % 30 == 6 || tick % 30 == 9 || tick % 30 == 12) {
                    this.spawnBullet((byte) 2, (short) (posX + auxOffsetX[i] + auxDirY[i] / 2), (short) (posY + auxOffsetY[i] - auxDirX[i] / 2), auxDirX[i], auxDirY[i]);
                    this.spawnBullet((byte) 2, (short) (posX + auxOffsetX[i] - auxDirY[i] / 2), (short) (posY + auxOffsetY[i] + auxDirX[i] / 2), auxDirX[i], auxDirY[i]);
                }
            }
        }
        for (int i = 0; i < extraCount; i++) {
            int dx = targetX - (posX + extraOffsetX[i]);
            int dy = targetY - (posY + extraOffsetY[i]);
            extraFrame[i] = this.getDirection(dx, dy);
            // Mirror of the aux override: a target left of the point forces frame 0 or 4.
            if (dx < 0) {
                if (dy < 0) {
                    extraFrame[i] = 0;
                } else {
                    extraFrame[i] = 4;
                }
            }
            if (targetX == posX + extraOffsetX[i]) {
                extraDirX[i] = 0;
                extraDirY[i] = targetY < posY + extraOffsetY[i] ? (byte) -8 : (byte) 8;
            } else if (targetY == posY + auxOffsetY[i]) {
                extraDirX[i] = targetX < posX + extraOffsetX[i] ? (byte) -8 : (byte) 8;
                extraDirY[i] = 0;
            } else {
                int dist = isqrt((targetX - (posX + extraOffsetX[i])) * (targetX - (posX + extraOffsetX[i])) + (targetY - (posY + extraOffsetY[i])) * (targetY - (posY + extraOffsetY[i])));
                extraDirX[i] = (byte) ((targetX - (posX + extraOffsetX[i])) * 8 / dist);
                extraDirY[i] = (byte) ((targetY - (posY + extraOffsetY[i])) * 8 / dist);
            }
            // Fires only when the target is right of the point, at ticks 15, 18 and 21 of every
            // 30, with the same side-by-side pair.
            if (type == 12 && posX + extraOffsetX[i] < screenWidth && posX + extraOffsetX[i] > 0 && posY + extraOffsetY[i] < screenHeight && posY + extraOffsetY[i] > 0 && targetX > posX + extraOffsetX[i]) {
                if (tick % 30 == 15 || tick % 30 == 18 || tick % 30 == 21) {
                    this.spawnBullet((byte) 2, (short) (posX + extraOffsetX[i] + extraDirY[i] / 2), (short) (posY + extraOffsetY[i] - extraDirX[i] / 2), extraDirX[i], extraDirY[i]);
                    this.spawnBullet((byte) 2, (short) (posX + extraOffsetX[i] - extraDirY[i] / 2), (short) (posY + extraOffsetY[i] + extraDirX[i] / 2), extraDirX[i], extraDirY[i]);
                }
            }
        }
    }

    /**
     * Returns a direction 0 to 7 clockwise from up, with screen y growing downward; a zero vector
     * returns 0.
     */
    private byte getDirection(int dx, int dy) {
        int dir;
        if (dx == 0) {
            if (dy > 0) {
                dir = 4; // Down
            } else {
                dir = 0; // Up
            }
        } else if (dy == 0) {
            if (dx > 0) {
                dir = 2; // Right
            } else {
                dir = 6; // Left
            }
        } else if (dx > 0 && dy < 0) {
            if (-dx * 1000 / dy > 2414) { // over 67.5 degrees
                dir = 2; // Right
            } else if (-dy * 1000 / dx > 2414) { // under 22.5 degrees
                dir = 0; // Up
            } else {
                dir = 1; // Up-right
            }
        } else if (dx > 0 && dy > 0) {
            if (dx * 1000 / dy > 2414) { // over 67.5 degrees
                dir = 2; // Right
            } else if (dy * 1000 / dx > 2414) { // under 22.5 degrees
                dir = 4; // Down
            } else {
                dir = 3; // Down-right
            }
        } else if (dx < 0 && dy < 0) {
            if (dx * 1000 / dy > 2414) { // over 67.5 degrees
                dir = 6; // Left
            } else if (dy * 1000 / dx > 2414) { // under 22.5 degrees
                dir = 0; // Up
            } else {
                dir = 7; // Up-left
            }
        } else {
            if (-dx * 1000 / dy > 2414) { // over 67.5 degrees
                dir = 6; // Left
            } else if (-dy * 1000 / dx > 2414) { // under 22.5 degrees
                dir = 4; // Down
            } else {
                dir = 5; // Down-left
            }
        }
        return (byte) dir;
    }

    private void drawSprite(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int x, int y) {
        // Clips to the destination rectangle and draws the whole sheet shifted so the source point
        // lands there, which shows just the region: with orientation 0, x 100, cameraX 30 and srcX
        // 40, the clip starts at 70 and the sheet is placed at 30.
        graphics.setClip(x - (orientation == 0 ? cameraX : 0), y - (orientation == 0 ? 0 : cameraY), width, height);
        graphics.drawImage(image, x - (orientation == 0 ? cameraX : 0) - srcX, y - (orientation == 0 ? 0 : cameraY) - srcY, 0);
        // Restoring the full-screen clip keeps the next draw from being cut to this rectangle.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private byte randomRange(int min, int max) {
        // Inclusive at both ends: randomRange(4, 15) takes a value modulo 12 and adds 4, giving 4
        // to 15; the result is cast to byte, and the ranges used in this class lie within -128 to
        // 127.
        return (byte) ((Math.abs(random.nextInt())) % (max - min + 1) + min);
    }

    // Integer square root
    private static int isqrt(int x) {
        // Floor square root by the bit-pair method: b steps down the powers of 4 from 2 to the
        // 30th while y collects the result, so isqrt(50) and isqrt(49) are both 7.
        int y = 0;
        for (int b = (1 << 30); b > 0; b = b >> 2) {
            if (x >= y + b) {
                x -= y + b;
                y = (y >> 1) + b;
            } else {
                y = (y >> 1);
            }
        }
        return y;
    }

}
