/*
 * Runs one stage of a scrolling shooter. Fixed pools of effects, missiles, bullets, monsters,
 * items and particles are built once in the constructor and reused by switching objects on and
 * off. enterStage takes the level's images and animation data, loads and places the player, and
 * calls loadLevel to rebuild the wave schedule, the spawn table and five spawn slots. unload stops
 * every pooled object and drops that data. Each render call is one frame: respawn, then
 * updatePlayer (beam, aiming, contact damage), then the spawn scheduler, the draw passes,
 * collision resolution, culling and the special and area attacks. Collisions change score and
 * pendingState, and the caller reads both through getScore and getPendingState.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// One live stage: owns the player, monsters, bullets, items, weapon
// sprites and effect sprites of the current level and advances the whole
// simulation for it.
public final class GameField {

    // -- pools of live game objects ---------------------------------------
    private AnimatedSprite[] effects;
    /**
     * Pool sizes are fixed here. The constructor sizes each array with these counts, and every
     * loop in the class uses the count, not the array length, as its bound.
     */
    private byte effectCount = 30;

    /**
     * The missiles are handed to the player in the constructor. Their line segments are tested
     * against tiles, monsters and boss parts in resolveCollisions, and a hit of any kind resets
     * the missile.
     */
    private Rope[] missiles;
    private byte missileCount = 8;

    /**
     * Enemy shots. They can hurt only the player, in checkCollisions. Tiles, piercing effects, the
     * cull pass and clearProjectiles remove them.
     */
    private Bullet[] bullets;
    private byte bulletCount = 30;

    /**
     * spawnSprite fills this pool by taking the first inactive monster. When all 15 are active, a
     * further spawn request has no effect.
     */
    private Actor[] monsters;
    private byte monsterCount = 15;

    /**
     * spawnItem launches these on kills, and checkCollisions collects them when the player touches
     * one.
     */
    private BouncingBall[] items;
    private byte itemCount = 5;

    /**
     * There is one player for the whole lifetime of this object. The getPlayer... methods below
     * read its state straight through.
     */
    private Character player;
    /**
     * A single boss object is reused. spawnBoss and spawnWave call spawn on it, and kills are
     * detected by isActive turning false after takeDamage.
     */
    private Boss boss;
    /**
     * Set up only in stage 4. startFinale runs instead of setting pendingState when a boss of type
     * 4 dies.
     */
    private Weather weather;

    /**
     * Purely visual: spawnParticle starts the first idle one, and particles take no part in
     * collisions.
     */
    private SpriteAnimator[] particles;
    private byte particleCount = 20;

    /**
     * Screen size as given to enterStage. It places spawns at the edges and sets the cull margins.
     */
    private short width;
    private short height;
    /**
     * Copied from render's arguments each frame, so updateSpawns can compare the camera with
     * spawn-table tiles.
     */
    private short cameraX;
    private short cameraY;
    /**
     * Side outputs of collideRect. Callers read them right after a true result to put a hit
     * particle at the overlap, so they always hold the most recent overlapping test.
     */
    private int hitX;
    private int hitY;

    // -- level setup -------------------------------------------------------
    private TileMap tilemap;
    /**
     * Level images are kept only to hand to objects as they spawn. unload sets them to null.
     */
    private Image[] blastImages;
    private Image itemImage;
    private Image[] spriteImages;
    private Image bulletImage;
    private Image bossImage;
    /**
     * Indexed by monster kind in spawnSprite, so every kind passed there must be a valid index
     * into these arrays. The constructor's 20-entry arrays are replaced by the ones enterStage
     * passes.
     */
    private byte[][][] frameData;
    private short[][][][] spriteFrames;
    private short[][][] spriteOffsets;
    /**
     * Boss animation data, passed unchanged to boss.spawn and, in stage 4, to weather.setup.
     */
    private byte[][] bossAct;
    private short[][][] bossFrm;
    private short[][] bossCmu;
    private byte[][][] bossData;

    /**
     * Selects the boss spawn point in spawnBoss, and the wave schedule and spawn table in
     * loadLevel.
     */
    private byte stage;
    /**
     * Starts at the value enterStage receives. Every kill path adds the victim's getScoreValue.
     */
    private int score;
    /**
     * Mode 0 runs the beam upward and drives spawns by cameraY. Any other value runs the beam
     * rightward and drives spawns by cameraX, as updatePlayer and updateSpawns show.
     */
    private byte mode;
    /**
     * Passed through to the player, boss, monsters, particles and items. spawnPattern 4 also uses
     * it as the x of its right-hand spawn.
     */
    private short extent;
    /**
     * 0 while play goes on. A boss kill other than type 4 sets 1, and running out of lives sets
     * -1. enterStage reads a 1 left from the last stage and then clears it.
     */
    private byte pendingState;
    /**
     * Set on every casting frame and cleared on the first frame after. While it is true, the beam
     * does no damage, contact with beaming monsters or an attacking boss does no damage, and
     * resolveCollisions does nothing.
     */
    private boolean wasCasting;
    /**
     * Latches an attack so that its damage lands once, after isAttacking turns false.
     */
    private boolean wasAttacking;
    /**
     * Reset by enterStage and increased at the end of render. updateSpawns tests it modulo 80, so
     * scheduled waves can only start on frames 10, 90, 170 and so on.
     */
    private int frameCounter;

    // countdown before the player respawns
    private byte spawnTimer;

    // -- scratch values reused by the wave scheduler ------------------------
    private byte spriteKind;
    /**
     * These scratch values and spriteKind above are written by setupKind once when a scheduled
     * wave starts, and read by spawnPattern on each of its steps. Each pattern assigns only some
     * of them. The rest keep whatever the last wave that set them left, for example pattern 3
     * reuses the earlier velX and velY.
     */
    private byte variant;
    private short spawnX;
    private short spawnY;
    private byte velX;
    private byte velY;
    private byte facing;
    private byte turn;
    /**
     * Only pattern 5 sets it, to stepCounts[5] * stepDelays[5] = 4 * 5 = 20. spawnPattern 5 then
     * lowers it by 5 after each spawn, so its four monsters get trigger ticks 20, 15, 10 and 5.
     */
    private short phase;
    /**
     * Passed as spawnSprite's last argument. Patterns 5, 8 and 0 set it to 1, pattern 1 to 3,
     * pattern 7 to a random 0 to 60, and pattern 9 to a coin flip of 0 or 1.
     */
    private short duration;


    // spawn table filled by loadLevel()
    private short[][] spawnTable;

    // one entry per busy spawn slot
    private byte[] slotSource;
    /**
     * Despite its name, this counts frames since the slot's last step and is reset to 0 after each
     * step. slotElapsed counts the steps already taken, and slotSource keeps the table row that
     * started the slot.
     */
    private byte[] slotDuration;
    /**
     * When this reaches stepCounts for the slot's type, the slot is freed and its table row marked
     * used.
     */
    private byte[] slotElapsed;

    // spawn parameters of each busy spawn slot
    private byte[] spriteTypes;
    /**
     * Parallel arrays indexed by slot. initSprite writes them when a slot starts and animateSprite
     * reads them on each step. loadLevel is the only place they are reallocated, so a field that a
     * type's case leaves unset keeps the value from the slot's previous occupant.
     */
    private byte[] spriteSubtypes;
    private short[] spriteXs;
    private short[] spriteYs;
    private byte[] spriteVelXs;
    private byte[] spriteVelYs;
    /**
     * Only type 42 sets this (to 1). Every other type spawns with whatever the slot held before.
     */
    private byte[] spriteModes;
    private byte[] spriteStates;
    /**
     * Types 37 to 39 start it at 8, and animateSprite adds 3 after each spawn. Type 37, with three
     * steps, passes 8, 11 and 14.
     */
    private short[] spriteParams;
    /**
     * Types 13 to 16 and 19 increase this once per step and pass it divided by 3 as spawnSprite's
     * last argument.
     */
    private short[] spriteAges;

    /**
     * Number of steps a scheduled pattern (index 0 to 23) or a spawn-table type (index 13 to 56)
     * runs. The two index ranges share this array, so index 19 is both the type-19 count of 6 and
     * an unused pattern.
     */
    private byte[] stepCounts = { 3, 2, 3, 1, 3, 4, 1, 1, 1, 1, 1, 2, 1, 1, 1, 5, 5, 1, 1, 6, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 3, 4, 4, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };

    /**
     * Frames between steps, indexed like stepCounts. A step fires once the counter exceeds this
     * value, so a delay d gives one step every d + 1 frames. For example, a delay of 10 spaces
     * steps 11 frames apart, and a delay of 0 steps every frame.
     */
    private byte[] stepDelays = { 10, 10, 10, 0, 10, 5, 0, 0, 0, 0, 0, 15, 0, 0, 0, 5, 5, 0, 0, 5, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10, 5, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * True while a scheduled wave still has steps left. updateSpawns clears it after the last
     * step.
     */
    private boolean spawning;
    /**
     * Next entry of spawnSchedule. It advances only when a wave finishes all its steps, and waves
     * stop once it reaches the schedule length.
     */
    private byte spawnIndex;
    /**
     * Frame counter for the running wave. It starts at that pattern's delay, so the first step
     * fires on the frame after the wave starts.
     */
    private byte spawnDelay;
    /**
     * Steps the current wave has taken, compared with stepCounts for its pattern.
     */
    private byte spawnStep;
    /**
     * One flag per spawn slot. loadLevel creates five, which caps the number of spawn-table
     * entries that run at once.
     */
    private boolean[] slotBusy;

    /**
     * Shared source for randomRange. It is used for spawn sides, positions, item drops and
     * hit-effect points.
     */
    private Random random = new Random();

    /**
     * All pools are filled once here and reused across stages, so no game objects are created per
     * frame. Monsters and the boss share the bullets pool, and the player is given the effects and
     * missiles.
     */
    public GameField(TileMap tilemap) {
        // Nothing is pending at creation, so the first enterStage passes false to player.load and
        // player.spawn.
        this.pendingState = 0;
        // Respawn countdown. render decreases it on every dead frame and respawns once it has gone
        // below zero, which first happens on the twelfth dead frame from 10.
        this.spawnTimer = 10;
        // Placeholders only. enterStage overwrites all three with the level's own arrays before
        // any monster is set up.
        this.frameData = new byte[20][][];
        this.spriteFrames = new short[20][][][];
        this.spriteOffsets = new short[20][][];
        effects = new AnimatedSprite[effectCount];
        missiles = new Rope[missileCount];
        bullets = new Bullet[bulletCount];
        monsters = new Actor[monsterCount];
        items = new BouncingBall[itemCount];
        this.tilemap = tilemap;
        int k;
        for (k = 0; k < effectCount; k++)
            effects[k] = new AnimatedSprite();

        for (k = 0; k < missileCount; k++)
            missiles[k] = new Rope();

        for (k = 0; k < bulletCount; k++)
            bullets[k] = new Bullet();

        for (k = 0; k < monsterCount; k++)
            monsters[k] = new Actor(bullets, bulletCount, this);

        for (k = 0; k < itemCount; k++)
            items[k] = new BouncingBall();

        boss = new Boss(bullets, bulletCount);
        weather = new Weather(this);
        player = new Character(effects, effectCount, missiles, missileCount, this);
        // Particles are not passed to any other object, so only spawnParticle ever starts one.
        particles = new SpriteAnimator[particleCount];
        for (k = 0; k < particleCount; k++)
            particles[k] = new SpriteAnimator();

    }

    /**
     * Must run before render for each stage. It stores the level data by reference, loads and
     * places the player, sets up weather in stage 4, resets the frame counter and attack latches,
     * and rebuilds the spawn state. The two branches of each player call differ only in the last
     * flag, which is true when the previous stage ended with pendingState 1 (a boss kill).
     */
    public final void enterStage(short width, short height, byte stage, int score, byte mode, byte characterPick,
            short extent, int[][] pixelGrid, Image playerImage, Image chargeImage, Image[] blastImages,
            Image itemImage, Image[] spriteImages, Image bulletImage, Image bossImage, byte[][] heroAct,
            short[][][] heroFrm, short[][] heroCmu, byte[][][] frameData,
            short[][][][] spriteFrames, short[][][] spriteOffsets, byte[][] bossAct, short[][][] bossFrm,
            short[][] bossCmu, byte[][][] bossData) {
        this.width = width;
        this.height = height;
        this.stage = stage;
        this.score = score;
        this.mode = mode;
        this.extent = extent;
        this.blastImages = blastImages;
        this.itemImage = itemImage;
        this.spriteImages = spriteImages;
        this.bulletImage = bulletImage;
        this.bossImage = bossImage;
        this.frameData = frameData;
        this.spriteFrames = spriteFrames;
        this.spriteOffsets = spriteOffsets;
        this.bossAct = bossAct;
        this.bossFrm = bossFrm;
        this.bossCmu = bossCmu;
        this.bossData = bossData;
        if (this.pendingState == 1)
            player.load(width, height, characterPick, mode, extent, pixelGrid, playerImage, chargeImage,
                    heroAct, heroFrm, heroCmu, true);
        else
            player.load(width, height, characterPick, mode, extent, pixelGrid, playerImage, chargeImage,
                    heroAct, heroFrm, heroCmu, false);

        // First placement uses extent: mode 0 puts the player at (extent / 2, height), and other
        // modes at (0, extent / 2). The respawn in render uses width and height instead.
        if (this.pendingState == 1)
            player.spawn((short) (mode == 0 ? extent / 2 : 0), (short) (mode == 0 ? height : extent / 2),
                    (byte) 10, true);
        else
            player.spawn((short) (mode == 0 ? extent / 2 : 0), (short) (mode == 0 ? height : extent / 2),
                    (byte) 10, false);
        // Only stage 4 has weather. In other stages weather stays inactive unless it was active
        // before.
        if (stage == 4)
            weather.setup(width, height, mode, extent, bossImage, bossAct, bossFrm, bossCmu);
        // With frameCounter at 0, the first scheduled wave starts on frame 10. Clearing the
        // latches keeps a special or attack from the last stage from triggering damageEveryone or
        // damageSprites on this stage's first frame.
        frameCounter = 0;
        this.pendingState = 0;
        wasCasting = false;
        wasAttacking = false;
        // Must run after stage is stored above, because it picks the schedule and the spawn table
        // by stage.
        loadLevel();
    }

    /**
     * Stops every pooled object and drops the level data, while keeping the pool arrays for the
     * next enterStage. Afterwards spawnSchedule, slotBusy and the sprite arrays are null, so
     * render must not run until enterStage has been called again.
     */
    public final void unload() {
        byte i;
        for (i = 0; i < effectCount; i++)
            effects[i].stop();

        for (i = 0; i < missileCount; i++)
            missiles[i].reset();

        for (i = 0; i < bulletCount; i++)
            bullets[i].deactivate();

        for (i = 0; i < monsterCount; i++)
            monsters[i].deactivate();

        for (i = 0; i < itemCount; i++)
            items[i].stop();

        // The boss, player and weather release their own resources. The pools above only need to
        // be stopped or reset.
        boss.release();
        player.unload();
        weather.unload();
        for (i = 0; i < particleCount; i++)
            particles[i].stop();

        // Dropping these references lets the level's images and animation tables be collected
        // between stages.
        blastImages = null;
        itemImage = null;
        spriteImages = null;
        bulletImage = null;
        bossImage = null;
        frameData = null;
        spriteFrames = null;
        spriteOffsets = null;
        bossAct = null;
        bossFrm = null;
        bossCmu = null;
        spawnSchedule = null;
        spawnTable = null;

        slotSource = null;
        slotDuration = null;
        slotElapsed = null;
        slotBusy = null;
        spriteTypes = null;
        spriteSubtypes = null;
        spriteXs = null;
        spriteYs = null;
        spriteVelXs = null;
        spriteVelYs = null;
        spriteModes = null;
        spriteStates = null;
        spriteParams = null;
        spriteAges = null;
    }

    // Renders one frame of the stage: advances and draws every layer in
    // painter order, and runs collision and cull passes before advancing
    // the frame counter.
    public final void render(Graphics g, byte keyMask, short camX, short camY) {
        // Saved for updateSpawns, which runs later in this frame and compares the camera with
        // spawn-table tiles.
        cameraX = camX;
        cameraY = camY;

        // -- respawn the player after a death countdown ----------------------
        if (!player.isAlive()) {
            // From spawnTimer 10, the test first succeeds on the twelfth consecutive dead frame.
            // After a respawn the decrement below leaves 9, so later deaths respawn on the
            // eleventh frame.
            if (spawnTimer < 0) {
                spawnTimer = 10;
                // When consumeLife reports no life left, the player stays down and the caller
                // learns of game over through getPendingState returning -1.
                if (player.consumeLife())
                    player.spawn((short) (mode == 0 ? width / 2 : 0),
                            (short) (mode == 0 ? height : height / 2),
                            (byte) 10, false);
                else
                    pendingState = -1;
            }
            // Runs on every dead frame, including the frame of the respawn.
            spawnTimer--;
        }

        // updatePlayer runs before any drawing, so the beam end and aim targets come from this
        // frame's positions. updateSpawns follows, so monsters it creates are drawn this same
        // frame.
        updatePlayer();
        updateSpawns();
        int i;
        // Painter order from back to front: missiles, bullet-type monsters, other monsters,
        // weather, boss, non-burst effects, player, bullets, items, burst effects. Particles are
        // drawn last, after the collision passes.
        for (i = 0; i < missileCount; i++)
            if (missiles[i].isActive())
                missiles[i].draw(g, camX, camY);

        // Two passes over the same pool, so bullet-type monsters always appear beneath the other
        // monsters.
        for (i = 0; i < monsterCount; i++)
            if (monsters[i].isActive() && monsters[i].isBulletType())
                monsters[i].render(g, camX, camY);

        // Second pass: every active monster that is not bullet-type.
        for (i = 0; i < monsterCount; i++)
            if (monsters[i].isActive() && !monsters[i].isBulletType())
                monsters[i].render(g, camX, camY);

        // -- weather ---------------------------------------------------------
        if (weather.isActive())
            weather.render(g, camX, camY);

        // -- boss ------------------------------------------------------------
        if (!boss.isRemoved())
            boss.render(g, camX, camY);

        // Non-burst effects are drawn under the player. Burst effects are drawn after the items so
        // they sit above them.
        for (i = 0; i < effectCount; i++)
            if (effects[i].isActive() && !effects[i].isBurst())
                effects[i].draw(g, camX, camY);

        // The player is updated and drawn here with the key mask. Shots it fires this frame are
        // already in the effects and missiles pools when the collision passes below run.
        player.update(g, camX, camY, keyMask);
        for (i = 0; i < bulletCount; i++)
            if (bullets[i].isActive())
                bullets[i].draw(g, camX, camY);

        byte k;
        for (k = 0; k < itemCount; k++)
            if (items[k].isActive())
                items[k].draw(g, camX, camY);

        for (i = 0; i < effectCount; i++)
            if (effects[i].isActive() && effects[i].isBurst())
                effects[i].draw(g, camX, camY);

        // checkCollisions applies damage to the player, and resolveCollisions applies the player's
        // shots to enemies. Culling comes after both, so an object that is both hitting and
        // leaving still counts its hit this frame.
        checkCollisions();
        resolveCollisions();
        cullOffscreen();
        // -- player special attacks ------------------------------------------
        if (player.isCasting()) {
            // While casting, every effect, missile and bullet is cleared on each frame, the
            // player's own shots included. Monsters, items and the boss are left alone.
            clearProjectiles();
            // Puts one hit particle at a random point on every target on each casting frame.
            spawnHitEffects();
            // wasCasting stays true while the special lasts. It is cleared on the first frame
            // after, when damageEveryone runs exactly once.
            wasCasting = true;
        }
        if (wasCasting)
            if (!player.isCasting()) {
                wasCasting = false;
                damageEveryone();
            }
        if (player.isAttacking()) {
            wasAttacking = true;
            // Targets are rescanned every frame while the attack lasts. wasAttacking makes the
            // 50-damage pass run once, on the first frame after it ends.
            player.scanTargets(monsters, monsterCount, boss);
        }
        if (wasAttacking) {
            if (!player.isAttacking()) {
                wasAttacking = false;
                // Uses the target list from the last scanTargets call, made on the final attacking
                // frame.
                damageSprites(player.getTargetIndices(), player.getTargetCount());
            }
        }
        // Particles are drawn after the collision passes, so hits spawned this frame show up at
        // once and above everything else.
        for (k = 0; k < particleCount; k++)
            if (particles[k].isRunning())
                particles[k].render(g, camX, camY);

        // Increased last, so updateSpawns saw 0 on the first frame after enterStage.
        frameCounter++;
    }

    /**
     * A boss kill sets 1 while the boss may still be drawn, because render keeps drawing it until
     * isRemoved. The 1 is reported as 0 until isRemoved is true, while -1 and 0 pass through
     * unchanged.
     */
    public final byte getPendingState() {
        if (pendingState == 1) {
            if (boss.isRemoved())
                return pendingState;
            else
                return 0;
        }
        return pendingState;
    }

    public final int getScore() {
        return score;
    }

    /**
     * These getters only forward the player's current values and change nothing.
     */
    public final short getPlayerX() {
        return player.getX();
    }

    public final short getPlayerY() {
        return player.getY();
    }

    public final byte getPlayerVelX() {
        return player.getVelX();
    }

    public final byte getPlayerVelY() {
        return player.getVelY();
    }

    public final short getPlayerLives() {
        return player.getLives();
    }

    public final short getPlayerHealth() {
        return player.getHealth();
    }

    public final short getPlayerAmmo() {
        return player.getAmmo();
    }

    public final byte getPlayerAttackTimer() {
        return player.getAttackTimer();
    }

    /**
     * Both calls go straight to the player. What they trigger shows up here through the player's
     * casting and attacking state in render.
     */
    public final void fireVolley() {
        player.fireVolley();
    }

    public final void castSpecial() {
        player.castSpecial();
    }

    /**
     * Stops effects, resets missiles and deactivates bullets. Monsters, items, particles and the
     * boss are kept. render calls it on every casting frame.
     */
    public final void clearProjectiles() {
        byte i;
        for (i = 0; i < effectCount; i++)
            effects[i].stop();

        for (i = 0; i < missileCount; i++)
            missiles[i].reset();

        for (i = 0; i < bulletCount; i++)
            bullets[i].deactivate();

    }

    /**
     * Non-drawing player logic for one frame: trace the beam to its nearest obstacle and apply its
     * damage, point monsters and the boss at the player and apply their contact damage, aim a
     * type-2 player and the targeting missiles, and pin burst effects to the player. px and py are
     * read once and used throughout.
     */
    private void updatePlayer() {
        short px = player.getX();
        short py = player.getY();
        // The hitbox holds offsets from the player position as {x, y, w, h}, as the later px +
        // hitbox[0] + hitbox[2] sums show.
        byte[] hitbox = player.getHitbox();
        // No beam is traced while the player is invulnerable, so setBeamTarget keeps its last
        // value on those frames.
        if (player.isBeamEnabled() && !player.isInvulnerable()) {
            int endX = -1;
            int endY = -1;
            // nearestIndex holds a monster index, -1 for the boss, or -2 when the shot ends on a
            // tile or hits nothing.
            int nearestIndex = -2;
            // Mode 0 fires up toward y = 0, and other modes fire right toward x = width. The other
            // axis stays -1 and is passed to setBeamTarget as is.
            if (mode == 0)
                endY = 0;
            else
                endX = width;
            // Each candidate must lie across the beam's line and be nearer than the current end.
            // For example, with the player at py 200 and monster bottoms at 50 and 120 over px,
            // endY ends at 120 in either order, because 50 > 120 fails once 120 is taken.
            int j;
            for (j = 0; j < monsterCount; j++)
                if (monsters[j].isActive() && !monsters[j].isTurret()) {
                    // Monster frame data holds offsets from the position as {x, y, w, h}. l1..j3
                    // turn it into the box edges.
                    byte frame[] = monsters[j].getFrameData();
                    int l1 = monsters[j].getPosX() + frame[0];
                    int i2 = monsters[j].getPosY() + frame[1];
                    int j2 = l1 + frame[2];
                    int j3 = i2 + frame[3];
                    if (mode == 0) {
                        // Mode 0 compares the box's bottom edge j3, which must lie strictly
                        // between the current end and the player.
                        if (px >= l1 && px <= j2 && j3 > endY && j3 < py) {
                            endY = j3;
                            nearestIndex = j;
                        }
                    } else if (py >= i2 && py <= j3 && l1 < endX && l1 > px) {
                        endX = l1;
                        nearestIndex = j;
                    }
                }

            // The boss can have several boxes of four bytes each. If any of them is nearer, it
            // takes the beam and nearestIndex becomes -1.
            if (boss.isActive()) {
                byte frames[] = boss.getActiveFrame();
                // frames.length / 4 drops any leftover bytes, so only whole boxes are tested.
                for (j = 0; j < frames.length / 4; j++) {
                    int l = boss.getX() + frames[j * 4];
                    int j1 = boss.getY() + frames[j * 4 + 1];
                    int k1 = l + frames[j * 4 + 2];
                    int k2 = j1 + frames[j * 4 + 3];
                    if (mode == 0) {
                        if (px >= l && px <= k1 && k2 > endY && k2 < py) {
                            endY = k2;
                            nearestIndex = -1;
                        }
                    } else if (py >= j1 && py <= k2 && l < endX && l > px) {
                        endX = l;
                        nearestIndex = -1;
                    }
                }

            }
            // A tile surface nearer than any target ends the beam there with no damage. The strict
            // comparisons mean a surface exactly at the current end does not replace a target.
            if (mode == 0) {
                short surfaceY;
                // findSurface takes the player position. Its result is read as a y in mode 0 and
                // as an x otherwise.
                if ((surfaceY = tilemap.findSurface(px, py)) > endY && surfaceY < py) {
                    endY = surfaceY;
                    nearestIndex = -2;
                }
            } else {
                short surfaceX;
                if ((surfaceX = tilemap.findSurface(px, py)) < endX && surfaceX > px) {
                    endX = surfaceX;
                    nearestIndex = -2;
                }
            }
            // The end point is sent even when nothing was hit, so the beam is drawn to the screen
            // edge or the tile.
            player.setBeamTarget((short) endX, (short) endY);
            // Damage is skipped for the whole special attack and its first following frame, but
            // the beam's end is still traced and shown.
            if (!wasCasting) {
                if (nearestIndex >= 0) {
                    // Damage comes from GameData.damageByLevel at the player's level and is
                    // applied on every frame the beam rests on the target.
                    monsters[nearestIndex].takeDamage(GameData.damageByLevel[player.getLevel()]);
                    if (!monsters[nearestIndex].isActive()) {
                        // A kill gives a type-1 particle, the score and an item roll at the
                        // monster's position. A surviving monster gets a type-3 particle where the
                        // beam ends.
                        spawnParticle((byte) 1, monsters[nearestIndex].getPosX(),
                                monsters[nearestIndex].getPosY(), 0);
                        score += monsters[nearestIndex].getScoreValue();
                        spawnItem(monsters[nearestIndex].getPosX(), monsters[nearestIndex].getPosY());
                    } else {
                        // In mode 0 the hit point is (px, endY), and otherwise (endX, py).
                        spawnParticle((byte) 3, (short) (mode == 0 ? px : endX),
                                (short) (mode == 0 ? endY : py), 0);
                    }
                } else if (nearestIndex == -1) {
                    // The boss takes the same per-frame damage.
                    boss.takeDamage(GameData.damageByLevel[player.getLevel()]);
                    if (!boss.isActive()) {
                        // The boss death burst is five type-2 particles: one at the centre and
                        // four at ±20 diagonals, with delays 0, 3, 6, 9 and 12 so they go off in
                        // turn.
                        spawnParticle((byte) 2, boss.getX(), boss.getY(), 0);
                        spawnParticle((byte) 2, (short) (boss.getX() - 20), (short) (boss.getY() + 20), 3);
                        spawnParticle((byte) 2, (short) (boss.getX() - 20), (short) (boss.getY() - 20), 6);
                        spawnParticle((byte) 2, (short) (boss.getX() + 20), (short) (boss.getY() + 20), 9);
                        spawnParticle((byte) 2, (short) (boss.getX() + 20), (short) (boss.getY() - 20), 12);
                        score += boss.getScoreValue();
                        // A type-4 boss starts the weather finale instead of ending the stage. Any
                        // other type sets pendingState to 1.
                        if (boss.getType() != 4)
                            pendingState = 1;
                        else
                            weather.startFinale();
                    } else {
                        spawnParticle((byte) 3, (short) (mode == 0 ? px : endX),
                                (short) (mode == 0 ? endY : py), 0);
                    }
                }
            }
        }
        // Every active non-turret monster is pointed at the player each frame, before its contact
        // test.
        for (int i = 0; i < monsterCount; i++)
            if (monsters[i].isActive() && !monsters[i].isTurret()) {
                // Aiming happens even during a special attack. Only the damage below depends on
                // wasCasting.
                monsters[i].aimAt(px, py);

                // Contact costs the player 10 only while the monster is beaming and the player
                // can be hit.
                if (!wasCasting && monsters[i].isBeaming() && !player.isInvulnerable()) {
                    // getHitBox gives edges as {x1, y1, x2, y2}, unlike the {x, y, w, h} of
                    // getFrameData, which is why the arguments are taken in the order 0, 2, 1, 3.
                    short bounds[] = monsters[i].getHitBox();
                    if (collideRect(bounds[0], bounds[2], bounds[1], bounds[3], px + hitbox[0], px + hitbox[0] + hitbox[2],
                            py + hitbox[1], py + hitbox[1] + hitbox[3])) {
                        // 10 damage per frame of overlap, so staying inside a beaming monster adds
                        // up every frame.
                        player.takeDamage((short) 10);
                        if (!player.isAlive()) {
                            spawnParticle((byte) 1, px, py, 0);
                        } else {
                            spawnParticle((byte) 3, px, py, 0);
                        }
                    }
                }
            }

        // The boss is given the player's position on each active frame, whether or not it is
        // attacking.
        if (boss.isActive()) {
            boss.setTarget(px, py);
            // Boss contact damage applies only while it is attacking, with the same 10 per frame
            // as a beaming monster.
            if (!wasCasting && boss.isAttacking() && !player.isInvulnerable()) {
                short bounds[] = boss.getBounds();
                if (collideRect(bounds[0], bounds[2], bounds[1], bounds[3], px + hitbox[0], px + hitbox[0] + hitbox[2],
                        py + hitbox[1], py + hitbox[1] + hitbox[3])) {
                    player.takeDamage((short) 10);
                    if (!player.isAlive()) {
                        spawnParticle((byte) 1, px, py, 0);
                    } else {
                        spawnParticle((byte) 3, px, py, 0);
                    }
                }
            }
        }

        // A type-2 player aims at the first active non-turret monster in pool order. An active
        // boss then replaces that target.
        if (player.getType() == 2) {
            int i = 0;
            while (i < monsterCount) {
                if (monsters[i].isActive() && !monsters[i].isTurret()) {
                    player.aimAt(monsters[i].getPosX(), monsters[i].getPosY());
                    break;
                }
                i++;
            }
            // Aiming at the boss uses its centre, not its position.
            if (boss.isActive())
                player.aimAt(boss.getCenterX(), boss.getCenterY());
        }
        // nextMonster moves past each monster taken, so several targeting missiles pick different
        // monsters. Once monsters run out, later missiles get no new monster target, and an active
        // boss overrides every missile's target.
        int nextMonster = 0;
        // Only missiles of type 3 with getFrames() equal to 5 are steered here. Other missiles
        // keep their own paths.
        for (int k = 0; k < missileCount; k++)
            if (missiles[k].isActive() && missiles[k].getType() == 3 && missiles[k].getFrames() == 5) {
                for (int j = nextMonster; j < monsterCount; j++)
                    if (monsters[j].isActive() && !monsters[j].isTurret()) {
                        missiles[k].setTarget(monsters[j].getPosX(), monsters[j].getPosY());
                        nextMonster = j + 1;
                        break;
                    }

                // This runs after the monster search, so with a live boss every steered missile
                // ends up aimed at the boss centre.
                if (boss.isActive())
                    missiles[k].setTarget(boss.getCenterX(), boss.getCenterY());
            }

        // Burst effects stay on the player's position every frame.
        for (int k = 0; k < effectCount; k++)
            if (effects[k].isActive() && effects[k].isBurst())
                effects[k].setPosition(player.getX(), player.getY());

    }

    /**
     * Spawns the stage boss when atGoal is true and no boss is active. Only stages 0 to 3 have a
     * case, so other stages do nothing. Each stage has a fixed start point that lies off screen:
     * above the top edge (negative y) or past the right edge (width plus a margin).
     */
    public final void spawnBoss(boolean atGoal) {
        if (!boss.isActive() && atGoal)
            switch (stage) {
                case 0: // '\0'
                    // Stages 0 and 2 start the boss centred above the top, and stages 1 and 3
                    // start it past the right edge.
                    boss.spawn(width, height, stage, mode, extent, (short) (width / 2), (short) -24, bossImage,
                            bulletImage, bossAct, bossFrm, bossCmu, bossData);
                    return;

                case 1: // '\001'
                    boss.spawn(width, height, stage, mode, extent, (short) (width + 110), (short) (height / 2 + 32),
                            bossImage, bulletImage, bossAct, bossFrm, bossCmu, bossData);
                    return;

                case 2: // '\002'
                    boss.spawn(width, height, stage, mode, extent, (short) (width / 2), (short) -28, bossImage,
                            bulletImage, bossAct, bossFrm, bossCmu, bossData);
                    return;

                case 3: // '\003'
                    boss.spawn(width, height, stage, mode, extent, (short) (width + 135), (short) 89, bossImage,
                            bulletImage, bossAct, bossFrm, bossCmu, bossData);
                    break;
            }
    }

    /**
     * Starts the boss's attack phase only when atFinish is true and a boss is active. Otherwise
     * the call does nothing.
     */
    public final void startBossAttack(boolean atFinish) {
        if (atFinish && boss.isActive())
            boss.startAttackPhase();
    }

    /**
     * Types 0 to 3 spawn monster kind 10 in a formation around (px, py), with the type as subtype.
     * Types 4 and 5 spawn a boss of that type at (px, py) and start its attack at once. Any other
     * type spawns nothing.
     */
    public final void spawnWave(byte type, short px, short py) {
        switch (type) {
            case 0: // '\0'
                // Four monsters at the corners of a 40-by-40 square around the point. Their
                // velocities (0,0), (5,0), (0,5) and (5,5) make the square spread apart.
                spawnSprite((byte) 10, (byte) 0, (short) (px - 20), (short) (py - 20), (byte) 0, (byte) 0, (byte) 0,
                        (byte) 0, (short) 0, (short) 0);
                spawnSprite((byte) 10, (byte) 0, (short) (px + 20), (short) (py - 20), (byte) 5, (byte) 0, (byte) 0,
                        (byte) 0, (short) 0, (short) 0);
                spawnSprite((byte) 10, (byte) 0, (short) (px - 20), (short) (py + 20), (byte) 0, (byte) 5, (byte) 0,
                        (byte) 0, (short) 0, (short) 0);
                spawnSprite((byte) 10, (byte) 0, (short) (px + 20), (short) (py + 20), (byte) 5, (byte) 5, (byte) 0,
                        (byte) 0, (short) 0, (short) 0);
                return;

            case 1: // '\001'
                // Seven monsters scattered within 20 pixels of the point, each given a unit
                // velocity in a different direction.
                spawnSprite((byte) 10, (byte) 1, (short) (px - 20), py, (byte) -1, (byte) 0, (byte) 0, (byte) 0,
                        (short) 0, (short) 0);
                spawnSprite((byte) 10, (byte) 1, (short) (px - 15), (short) (py + 15), (byte) -1, (byte) 1, (byte) 0,
                        (byte) 0, (short) 0, (short) 0);
                spawnSprite((byte) 10, (byte) 1, (short) (px - 10), (short) (py - 20), (byte) 0, (byte) -1, (byte) 0,
                        (byte) 0, (short) 0, (short) 0);
                spawnSprite((byte) 10, (byte) 1, (short) (px - 8), (short) (py - 7), (byte) -1, (byte) -1, (byte) 0,
                        (byte) 0, (short) 0, (short) 0);
                spawnSprite((byte) 10, (byte) 1, px, (short) (py + 20), (byte) 0, (byte) 1, (byte) 0, (byte) 0,
                        (short) 0, (short) 0);
                spawnSprite((byte) 10, (byte) 1, (short) (px + 8), (short) (py - 13), (byte) 1, (byte) 0, (byte) 0,
                        (byte) 0, (short) 0, (short) 0);
                spawnSprite((byte) 10, (byte) 1, (short) (px + 15), (short) (py + 7), (byte) 1, (byte) 1, (byte) 0,
                        (byte) 0, (short) 0, (short) 0);
                return;

            case 2: // '\002'
                // A pair 40 apart moving up (velY -3) and to the right (velX 2 and 3).
                spawnSprite((byte) 10, (byte) 2, (short) (px - 20), (short) (py - 20), (byte) 2, (byte) -3, (byte) 0,
                        (byte) 0, (short) 0, (short) 0);
                spawnSprite((byte) 10, (byte) 2, (short) (px + 20), (short) (py - 20), (byte) 3, (byte) -3, (byte) 0,
                        (byte) 0, (short) 0, (short) 0);
                return;

            case 3: // '\003'
                // A side pair near the point plus a third at (width / 2, -80) above the screen
                // with trigger tick 1. animateSprite type 36 spawns the same trio shape.
                spawnSprite((byte) 10, (byte) 3, (short) (px - 20), (short) (py - 20), (byte) 1, (byte) 0, (byte) 0,
                        (byte) 0, (short) 0, (short) 0);
                spawnSprite((byte) 10, (byte) 3, (short) (px + 20), (short) (py - 20), (byte) 4, (byte) 0, (byte) 0,
                        (byte) 0, (short) 0, (short) 0);
                // width * 1 / 2 is plain integer halving, so width 240 gives 120.
                spawnSprite((byte) 10, (byte) 3, (short) (width * 1 / 2), (short) -80, (byte) 0, (byte) 0, (byte) 0,
                        (byte) 0, (short) 1, (short) 0);
                return;

            case 4: // '\004'
                // Unlike spawnBoss, this spawns whether or not a boss is active and at any stage.
                boss.spawn(width, height, (byte) 4, mode, extent, px, py, bossImage, bulletImage, bossAct, bossFrm,
                        bossCmu, bossData);
                boss.startAttackPhase();
                return;

            case 5: // '\005'
                boss.spawn(width, height, (byte) 5, mode, extent, px, py, bossImage, bulletImage, bossAct, bossFrm,
                        bossCmu, bossData);
                boss.startAttackPhase();
                break;
        }
    }

    /**
     * Sets up the first inactive monster. When all are active the request does nothing. The
     * callers' facing and turn values arrive as accelX and accelY, and their phase and duration
     * values as triggerTick and maxShots.
     */
    public final void spawnSprite(byte kind, byte subType, short x, short y, byte velX, byte velY, byte accelX,
            byte accelY, short triggerTick, short maxShots) {
        boolean found = false;
        // Stops at the first free slot, so a monster spawned earlier in the pool is never
        // overwritten.
        for (byte i = 0; i < monsterCount && !found; i++) {
            if (!monsters[i].isActive()) {
                // kind indexes the level's images and frame tables, so it has to be below the
                // length of the arrays from enterStage.
                monsters[i].setup(width, height, kind, subType, mode, extent, x, y, spriteImages[kind],
                        bulletImage, frameData[kind], spriteFrames[kind], spriteOffsets[kind], velX, velY, accelX,
                        accelY, triggerTick, maxShots);
                found = true;
            }
        }
    }

    // -- sprite spawn scheduler ---------------------------------------------

    private byte[] spawnSchedule;

    /**
     * Prepares the scratch fields once at the start of a scheduled wave, and spawnPattern reads
     * them on every step. Each case sets only what its pattern uses. The coin flip randomRange(0,
     * 49) / 25 gives 0 for rolls 0 to 24 and 1 for 25 to 49, so each side is equally likely.
     */
    private void setupKind(short pattern) {
        switch (pattern) {
            case 12: // '\f'
                spriteKind = 2;
                variant = 2;
                // spawnX is left alone because spawnPattern 12 places its pair at 0 and width
                // directly.
                spawnY = randomRange(height / 8, height / 4);
                velY = 2;
                turn = 0;
                break;

            case 11: // '\013'
                spriteKind = 2;
                variant = 1;
                // Coin flip between the left edge (0) and the right edge (width). velX and facing
                // then point toward the other side: +2 and 1 from the left, -2 and -1 from the
                // right.
                spawnX = (short) (randomRange(0, 49) / 25 != 0 ? width : 0);
                spawnY = randomRange(0, height / 8);
                velX = (byte) (spawnX == 0 ? 2 : -2);
                velY = 2;
                facing = (byte) (spawnX == 0 ? 1 : -1);
                turn = 0;
                break;

            case 10: // '\n'
                spriteKind = 2;
                variant = 0;
                spawnX = (short) (randomRange(0, 49) / 25 != 0 ? width : 0);
                spawnY = randomRange(0, height / 8);
                velX = (byte) (spawnX == 0 ? 2 : -2);
                velY = 2;
                facing = (byte) (spawnX == 0 ? 1 : -1);
                turn = 0;
                break;

            case 9: // '\t'
                spriteKind = 1;
                variant = 6;
                spawnX = 59;
                spawnY = 0;
                velX = 0;
                velY = 5;
                // A 0 or 1 coin. spawnPattern 9 gives the mirrored twin duration ^ 1, so the two
                // monsters always get different values.
                duration = (short) (randomRange(0, 49) / 25);
                break;

            case 8: // '\b'
                spriteKind = 1;
                variant = 5;
                spawnX = 0;
                // Starts at the left edge three quarters of the way down and moves right at 6,
                // with turn -1.
                spawnY = (short) (height * 3 / 4);
                velX = 6;
                velY = 0;
                facing = 0;
                turn = -1;
                duration = 1;
                break;

            case 7: // '\007'
                spriteKind = 1;
                variant = 4;
                // Centres a row 150 pixels wide, which spawnPattern 7 fills at +0, +50, +100 and
                // +150. With width 240, spawnX is 45 and the row runs from 45 to 195.
                spawnX = (short) ((width - 150) / 2);
                spawnY = 0;
                velX = 0;
                velY = 5;
                // A random value from 0 to 60 inclusive, shared by all four monsters of the row.
                duration = randomRange(0, 60);
                break;

            case 6: // '\006'
                spriteKind = 1;
                // Variant 2 comes from the left at velX 5, and variant 3 from the right at -5.
                // Both fall at velY 5.
                variant = (byte) (2 + randomRange(0, 49) / 25);
                spawnX = (short) (variant == 2 ? 0 : width);
                spawnY = 0;
                velX = (byte) (variant == 2 ? 5 : -5);
                velY = 5;
                break;

            case 5: // '\005'
                spriteKind = 1;
                // Variant 0 starts at the left edge and 1 at the right, with facing 1 or -1 to
                // match.
                variant = (byte) (randomRange(0, 49) / 25);
                spawnX = (short) (variant == 0 ? 0 : width);
                spawnY = 0;
                velX = 0;
                velY = 5;
                facing = (byte) (variant == 0 ? 1 : -1);
                turn = 0;
                duration = 1;
                // With stepCounts[5] = 4 and stepDelays[5] = 5 this gives 20, which spawnPattern 5
                // counts down by 5 per step.
                phase = (short) (stepCounts[pattern] * stepDelays[pattern]);
                break;

            case 23: // '\027'
                spriteKind = 8;
                // randomRange(0, 99) / 25 gives 0 to 3 with 25 rolls each. The four cases enter at
                // a fifth or four fifths of the width, from just above the top or just below the
                // bottom, heading diagonally inward.
                variant = (byte) (randomRange(0, 99) / 25);
                switch (variant) {
                    case 0: // '\0'
                        spawnX = (short) (width / 5);
                        spawnY = -1;
                        velX = 6;
                        velY = 8;
                        facing = 0;
                        turn = -1;
                        break;

                    case 1: // '\001'
                        spawnX = (short) (width * 4 / 5);
                        spawnY = -1;
                        velX = -6;
                        velY = 8;
                        facing = 0;
                        turn = -1;
                        break;

                    case 2: // '\002'
                        spawnX = (short) (width / 5);
                        spawnY = (short) (height + 1);
                        velX = 6;
                        velY = -8;
                        facing = 0;
                        turn = 1;
                        break;

                    default:
                        spawnX = (short) (width * 4 / 5);
                        spawnY = (short) (height + 1);
                        velX = -6;
                        velY = -8;
                        facing = 0;
                        turn = 1;
                        break;
                }
                break;

            case 4: // '\004'
                spriteKind = 0;
                variant = 5;
                // Enters low on the screen (between half and three quarters of the height) at a
                // random speed. velX is 2 to 4 and velY -3 to -1, so it climbs. spawnPattern 4
                // spawns a mirrored copy from extent.
                spawnY = randomRange(height / 2, height * 3 / 4);
                velX = (byte) randomRange(2, 4);
                velY = (byte) randomRange(-3, -1);
                facing = 1;
                turn = -1;
                duration = 1;
                break;

            case 3: // '\003'
                spriteKind = 0;
                variant = 4;
                // Centres a row 160 pixels wide, which spawnPattern 3 fills at offsets 0 to 160 in
                // steps of 32. With width 240 the row spans 40 to 200.
                spawnX = (short) ((width - 160) / 2);
                spawnY = 0;
                duration = 1;
                break;

            case 2: // '\002'
                spriteKind = 0;
                variant = 3;
                // A sum of two rolls from 0 to 50 is below 50 a little under half the time, so
                // about half of these monsters enter along the top edge at least 30 pixels from
                // each side.
                if (randomRange(0, 50) + randomRange(0, 50) < 50) {
                    spawnX = randomRange(30, width - 30);
                    spawnY = 0;
                } else if (randomRange(50, 100) + randomRange(50, 100) < 150) {
                    spawnX = 0;
                    spawnY = randomRange(30, height / 2);
                } else {
                    spawnX = width;
                    spawnY = randomRange(30, height / 2);
                }
                break;

            case 1: // '\001'
                spriteKind = 0;
                variant = 2;
                // spawnPattern 1 shifts this by 40 and mirrors it, so with width 240 the pair
                // lands at 99 and 221.
                spawnX = 59;
                spawnY = 0;
                duration = 3;
                break;

            case 0: // '\0'
                spriteKind = 0;
                // Variant 0 enters at the left edge and 1 at the right edge.
                variant = (byte) (randomRange(0, 49) / 25);
                spawnX = (short) (variant == 0 ? 0 : width);
                spawnY = 0;
                duration = 1;
                break;
        }
    }

    /**
     * Spawns one step of the current wave from the scratch fields and is called
     * stepCounts[pattern] times per wave. The schedules only use patterns 0 to 12 and 23, and any
     * other value spawns nothing.
     */
    private void spawnPattern(short pattern) {
        switch (pattern) {
            case 0: // '\0'
                // Single monster at the prepared point.
                spawnSprite(spriteKind, variant, spawnX, spawnY, velX, velY, facing, turn, phase, duration);
                return;

            case 1: // '\001'
                // A pair: one at spawnX + 40 and one at width - spawnX + 40, which mirrors the
                // first about the centre and then moves it 40 to the right.
                spawnSprite(spriteKind, variant, (short) (spawnX + 40), spawnY, velX, velY, facing, turn,
                        phase, duration);
                spawnSprite(spriteKind, variant, (short) (width - spawnX + 40), spawnY, velX, velY, facing,
                        turn, phase, duration);
                return;

            case 2: // '\002'
                spawnSprite(spriteKind, variant, spawnX, spawnY, velX, velY, facing, turn, phase, duration);
                return;

            case 3: // '\003'
                // Six monsters 32 apart along x, with small y offsets of -5 to +7 so the row is
                // uneven.
                spawnSprite(spriteKind, variant, spawnX, spawnY, velX, velY, facing, turn, phase, duration);
                spawnSprite(spriteKind, variant, (short) (spawnX + 32), (short) (spawnY - 5), velX, velY, facing,
                        turn, phase, duration);
                spawnSprite(spriteKind, variant, (short) (spawnX + 64), (short) (spawnY + 7), velX, velY, facing, turn,
                        phase, duration);
                spawnSprite(spriteKind, variant, (short) (spawnX + 96), (short) (spawnY - 3), velX, velY, facing,
                        turn, phase, duration);
                spawnSprite(spriteKind, variant, (short) (spawnX + 128), (short) (spawnY + 4), velX, velY, facing,
                        turn, phase, duration);
                spawnSprite(spriteKind, variant, (short) (spawnX + 160), spawnY, velX, velY, facing, turn, phase,
                        duration);
                return;

            case 4: // '\004'
                // A mirrored pair. The second starts at extent with velX and facing negated, so
                // the two move toward each other.
                spawnSprite(spriteKind, variant, (short) 0, spawnY, velX, velY, facing, turn, phase, duration);
                spawnSprite(spriteKind, variant, extent, spawnY, (byte) -velX, velY, (byte) -facing, turn,
                        phase, duration);
                return;

            case 5: // '\005'
                spawnSprite(spriteKind, variant, spawnX, spawnY, velX, velY, facing, turn, phase, duration);
                // Each step uses the current phase, then lowers it by the pattern's delay.
                phase -= stepDelays[pattern];
                return;

            case 6: // '\006'
                // Nine monsters around the spawn point. Each x offset is flipped depending on
                // whether the wave came from x 0 or another edge, so the cluster mirrors between
                // the two sides.
                spawnSprite(spriteKind, variant, (short) (spawnX + (spawnX == 0 ? -10 : 10)),
                        (short) (spawnY + 10), velX, velY, facing, turn, phase, duration);
                spawnSprite(spriteKind, variant, (short) (spawnX + (spawnX == 0 ? -40 : 40)),
                        (short) (spawnY + 20), velX, velY, facing, turn, phase, duration);
                spawnSprite(spriteKind, variant, (short) (spawnX + (spawnX == 0 ? -20 : 20)),
                        (short) (spawnY + 30), velX, velY, facing, turn, phase, duration);
                spawnSprite(spriteKind, variant, (short) (spawnX + (spawnX == 0 ? 10 : -10)),
                        (short) (spawnY - 20), velX, velY, facing, turn, phase, duration);
                spawnSprite(spriteKind, variant, (short) (spawnX + (spawnX == 0 ? 30 : -30)),
                        (short) (spawnY - 10), velX, velY, facing, turn, phase, duration);
                spawnSprite(spriteKind, variant, (short) (spawnX + (spawnX == 0 ? 40 : -40)),
                        (short) (spawnY - 40), velX, velY, facing, turn, phase, duration);
                spawnSprite(spriteKind, variant, (short) (spawnX + (spawnX == 0 ? -10 : 10)),
                        (short) (spawnY - 30), velX, velY, facing, turn, phase, duration);
                spawnSprite(spriteKind, variant, (short) (spawnX + (spawnX == 0 ? -30 : 30)),
                        (short) (spawnY - 10), velX, velY, facing, turn, phase, duration);
                spawnSprite(spriteKind, variant, (short) (spawnX + (spawnX == 0 ? -40 : 40)),
                        (short) (spawnY - 40), velX, velY, facing, turn, phase, duration);
                return;

            case 7: // '\007'
                // Four monsters 50 apart along x, all with the same motion.
                spawnSprite(spriteKind, variant, spawnX, spawnY, velX, velY, facing, turn, phase, duration);
                spawnSprite(spriteKind, variant, (short) (spawnX + 50), spawnY, velX, velY, facing, turn, phase,
                        duration);
                spawnSprite(spriteKind, variant, (short) (spawnX + 100), spawnY, velX, velY, facing, turn, phase,
                        duration);
                spawnSprite(spriteKind, variant, (short) (spawnX + 150), spawnY, velX, velY, facing, turn, phase,
                        duration);
                return;

            case 8: // '\b'
                spawnSprite(spriteKind, variant, spawnX, spawnY, velX, velY, facing, turn, phase, duration);
                // Three abreast 20 apart. The outer two get velX 1 lower and 1 higher, and turn 1
                // and 2 lower, so they spread as they move.
                spawnSprite(spriteKind, variant, (short) (spawnX - 20), spawnY, (byte) (velX - 1), velY, facing,
                        (byte) (turn - 1), phase, duration);
                spawnSprite(spriteKind, variant, (short) (spawnX + 20), spawnY, (byte) (velX + 1), velY, facing,
                        (byte) (turn - 2), phase, duration);
                return;

            case 9: // '\t'
                spawnSprite(spriteKind, variant, spawnX, spawnY, velX, velY, facing, turn, phase, duration);
                // A twin mirrored at width - spawnX. Its duration is flipped between 0 and 1 by
                // XOR.
                spawnSprite(spriteKind, variant, (short) (width - spawnX), spawnY, velX, velY, facing, turn, phase,
                        (short) (duration ^ 1));
                return;

            case 10: // '\n'
            case 11: // '\013'
                spawnSprite(spriteKind, variant, spawnX, spawnY, velX, velY, facing, turn, phase, duration);
                return;

            case 12: // '\f'
                // A pair from both edges at the prepared height. velX ±2 and facing ±1 are fixed
                // here, and the scratch velX and facing are ignored.
                spawnSprite(spriteKind, variant, (short) 0, spawnY, (byte) 2, velY, (byte) 1, turn, phase,
                        duration);
                spawnSprite(spriteKind, variant, width, spawnY, (byte) -2, velY, (byte) -1, turn, phase,
                        duration);
                return;

            case 23: // '\027'
                spawnSprite(spriteKind, variant, spawnX, spawnY, velX, velY, facing, turn, phase, duration);
                break;
        }
    }

    // Fills a spawn slot's parameters for the given spawn-table entry type.
    private void initSprite(short spriteType, short lane, byte slot) {
        // lane is the table column updateSpawns passes: entry[1] for stages 0, 2 and 4, and
        // entry[0] for stages 1 and 3. lane * 16 turns a tile index into pixels. Every type that
        // appears in the spawn tables has a case here.
        switch (spriteType) {
            case 41: // ')'
                spriteTypes[slot] = 13;
                spriteSubtypes[slot] = 0;
                // For example, lane 8 gives x 128, and the monster starts above the screen and
                // drops at 1.
                spriteXs[slot] = (short) (lane * 16);
                spriteYs[slot] = -15;
                spriteVelXs[slot] = 0;
                spriteVelYs[slot] = 1;
                return;

            case 40: // '('
                spriteTypes[slot] = 12;
                spriteSubtypes[slot] = 0;
                // randomRange(0, 400) / 10 gives 0 to 40. Rolls 0 to 9, 10 to 19, 20 to 29 and 30
                // to 40 pick four entry points around the screen, each roughly a quarter of the
                // time.
                int roll = randomRange(0, 400) / 10;
                if (roll < 10) {
                    spriteXs[slot] = -18;
                    spriteYs[slot] = height;
                    spriteVelXs[slot] = 3;
                    spriteVelYs[slot] = -1;
                } else if (roll < 20) {
                    spriteXs[slot] = 30;
                    spriteYs[slot] = (short) (height + 74);
                    spriteVelXs[slot] = 1;
                    spriteVelYs[slot] = -3;
                } else if (roll < 30) {
                    spriteXs[slot] = (short) (width - 30);
                    spriteYs[slot] = -103;
                    spriteVelXs[slot] = -1;
                    spriteVelYs[slot] = 3;
                } else {
                    spriteXs[slot] = (short) (width + 18);
                    spriteYs[slot] = (short) (height / 3);
                    spriteVelXs[slot] = -3;
                    spriteVelYs[slot] = 1;
                }
                return;

            case 43: // '+'
            case 44: // ','
            case 45: // '-'
            case 46: // '.'
            case 47: // '/'
            case 48: // '0'
            case 49: // '1'
            case 50: // '2'
            case 51: // '3'
            case 52: // '4'
            case 53: // '5'
            case 54: // '6'
            case 55: // '7'
            case 56: // '8'
                spriteTypes[slot] = 15;
                // The subtype is the type minus 43, so 0 to 13. Subtypes 0 to 6 enter at y 187 and
                // 7 to 13 at y 22, for example type 50 gives subtype 7 at y 22. All enter from the
                // right at -4.
                spriteSubtypes[slot] = (byte) (spriteType - 43);
                spriteXs[slot] = (short) (width + 8);
                // These rows use a fixed y and leave lane unused, which is why stage 3's table
                // rows for these types hold -1 there.
                spriteYs[slot] = (short) (spriteSubtypes[slot] < 7 ? 187 : 22);
                spriteVelXs[slot] = -4;
                spriteVelYs[slot] = 0;
                return;

            case 42: // '*'
                spriteTypes[slot] = 14;
                spriteSubtypes[slot] = 0;
                spriteXs[slot] = -20;
                // Here lane picks the row (y = lane * 16) and the monster enters from the left at
                // 4.
                spriteYs[slot] = (short) (lane * 16);
                spriteVelXs[slot] = 4;
                spriteVelYs[slot] = 0;
                // The only type that sets spriteModes. animateSprite passes it through as accelX.
                spriteModes[slot] = 1;
                return;

            case 39: // '\''
                spriteTypes[slot] = 11;
                spriteSubtypes[slot] = 2;
                // Types 37 to 39 only set the parameter base. animateSprite supplies the positions
                // and motion.
                spriteParams[slot] = 8;
                return;

            case 38: // '&'
                spriteTypes[slot] = 11;
                spriteSubtypes[slot] = 1;
                spriteParams[slot] = 8;
                return;

            case 37: // '%'
                spriteTypes[slot] = 11;
                spriteSubtypes[slot] = 0;
                spriteParams[slot] = 8;
                return;

            case 36: // '$'
                // Types 33 to 36 set only type and subtype. animateSprite gives each of their
                // spawns a fixed position and velocity.
                spriteTypes[slot] = 10;
                spriteSubtypes[slot] = 3;
                return;

            case 35: // '#'
                spriteTypes[slot] = 10;
                spriteSubtypes[slot] = 2;
                return;

            case 34: // '"'
                spriteTypes[slot] = 10;
                spriteSubtypes[slot] = 1;
                return;

            case 33: // '!'
                spriteTypes[slot] = 10;
                spriteSubtypes[slot] = 0;
                return;

            case 32: // ' '
                spriteTypes[slot] = 9;
                spriteSubtypes[slot] = 2;
                // Types 29 to 32 sweep across the top at speed 8: 29 and 30 from the left, 31 and
                // 32 from the right. animateSprite trails two more behind the lead in the
                // direction it came from.
                spriteXs[slot] = (short) (width + 22);
                spriteYs[slot] = 8;
                spriteVelXs[slot] = -8;
                spriteVelYs[slot] = 1;
                spriteParams[slot] = 22;
                return;

            case 30: // '\036'
                spriteTypes[slot] = 9;
                spriteSubtypes[slot] = 1;
                spriteXs[slot] = -22;
                spriteYs[slot] = 24;
                spriteVelXs[slot] = 8;
                spriteVelYs[slot] = 1;
                spriteParams[slot] = 20;
                return;

            case 31: // '\037'
                spriteTypes[slot] = 9;
                spriteSubtypes[slot] = 2;
                spriteXs[slot] = (short) (width + 22);
                spriteYs[slot] = 8;
                spriteVelXs[slot] = -8;
                spriteVelYs[slot] = 1;
                spriteParams[slot] = 20;
                return;

            case 29: // '\035'
                spriteTypes[slot] = 9;
                spriteSubtypes[slot] = 1;
                spriteXs[slot] = -22;
                spriteYs[slot] = 8;
                spriteVelXs[slot] = 8;
                spriteVelYs[slot] = 1;
                spriteParams[slot] = 20;
                return;

            case 27: // '\033'
                spriteTypes[slot] = 9;
                spriteSubtypes[slot] = 0;
                // Types 24 to 28 rise from 25 pixels below the bottom at velY -7 in the given
                // lane. Only the parameter differs, for example height 200 gives type 27 the value
                // (200 + 128) / 8 = 41.
                spriteXs[slot] = (short) (lane * 16 + 8);
                spriteYs[slot] = (short) (height + 25);
                spriteVelXs[slot] = 0;
                spriteVelYs[slot] = -7;
                spriteParams[slot] = (short) ((height + 128) / 8);
                return;

            case 28: // '\034'
                spriteTypes[slot] = 9;
                spriteSubtypes[slot] = 0;
                spriteXs[slot] = (short) (lane * 16 + 8);
                spriteYs[slot] = (short) (height + 25);
                spriteVelXs[slot] = 0;
                spriteVelYs[slot] = -7;
                spriteParams[slot] = (short) ((height + 160) / 8);
                return;

            case 25: // '\031'
                spriteTypes[slot] = 9;
                spriteSubtypes[slot] = 0;
                spriteXs[slot] = (short) (lane * 16 + 8);
                spriteYs[slot] = (short) (height + 25);
                spriteVelXs[slot] = 0;
                spriteVelYs[slot] = -7;
                spriteParams[slot] = (short) ((height + 96) / 8);
                return;

            case 26: // '\032'
                spriteTypes[slot] = 9;
                spriteSubtypes[slot] = 0;
                spriteXs[slot] = (short) (lane * 16 + 8);
                spriteYs[slot] = (short) (height + 25);
                spriteVelXs[slot] = 0;
                spriteVelYs[slot] = -7;
                spriteParams[slot] = (short) ((height + 176) / 8);
                return;

            case 24: // '\030'
                spriteTypes[slot] = 9;
                spriteSubtypes[slot] = 0;
                spriteXs[slot] = (short) (lane * 16 + 8);
                spriteYs[slot] = (short) (height + 25);
                spriteVelXs[slot] = 0;
                spriteVelYs[slot] = -7;
                spriteParams[slot] = (short) ((height - 16) / 8);
                return;

            case 22: // '\026'
                spriteTypes[slot] = 7;
                spriteSubtypes[slot] = 1;
                spriteXs[slot] = (short) (width + 6);
                // Lanes 8 and 11 sit 8 pixels higher than the rest, so lane 8 gives y 133 while
                // lane 7 gives 125.
                if (lane == 8 || lane == 11)
                    spriteYs[slot] = (short) (lane * 16 + 5);
                else
                    spriteYs[slot] = (short) (lane * 16 + 13);
                spriteVelXs[slot] = -1;
                spriteVelYs[slot] = 0;
                return;

            case 21: // '\025'
                spriteTypes[slot] = 7;
                spriteSubtypes[slot] = 0;
                spriteXs[slot] = (short) (width + 6);
                if (lane == 8 || lane == 11)
                    spriteYs[slot] = (short) (lane * 16 + 5);
                else
                    spriteYs[slot] = (short) (lane * 16 + 13);
                spriteVelXs[slot] = -1;
                spriteVelYs[slot] = 0;
                return;

            case 20: // '\024'
                spriteTypes[slot] = 6;
                spriteSubtypes[slot] = 1;
                spriteXs[slot] = (short) (width + 5);
                spriteYs[slot] = (short) (lane * 16 + 5);
                spriteVelXs[slot] = -1;
                spriteVelYs[slot] = 0;
                return;

            case 19: // '\023'
                spriteTypes[slot] = 6;
                spriteSubtypes[slot] = 0;
                spriteXs[slot] = (short) (width + 5);
                spriteYs[slot] = (short) (lane * 16 + 5);
                spriteVelXs[slot] = -5;
                spriteVelYs[slot] = 0;
                // Set to -1 because animateSprite increases it before spawning. Over type 19's six
                // steps the ages 0 to 5 give 0, 0, 0, 1, 1, 1 after division by 3.
                spriteAges[slot] = -1;
                return;

            case 18: // '\022'
                spriteTypes[slot] = 5;
                spriteSubtypes[slot] = 3;
                spriteXs[slot] = (short) (width + 10);
                spriteYs[slot] = (short) (lane * 16 + 10);
                spriteVelXs[slot] = -1;
                spriteVelYs[slot] = 0;
                return;

            case 17: // '\021'
                spriteTypes[slot] = 5;
                spriteSubtypes[slot] = 2;
                spriteXs[slot] = (short) (width + 10);
                spriteYs[slot] = (short) (lane * 16 + 10);
                spriteVelXs[slot] = -1;
                spriteVelYs[slot] = 0;
                return;

            case 16: // '\020'
                spriteTypes[slot] = 5;
                spriteSubtypes[slot] = 1;
                spriteXs[slot] = -10;
                spriteYs[slot] = (short) (lane * 16 + 10);
                spriteVelXs[slot] = 5;
                spriteVelYs[slot] = 0;
                // animateSprite increases this before the tail spawn, so type 15's five steps pass
                // ages 1 to 5, which give 0, 0, 1, 1, 1 after division by 3.
                spriteAges[slot] = 0;
                return;

            case 15: // '\017'
                spriteTypes[slot] = 5;
                spriteSubtypes[slot] = 0;
                spriteXs[slot] = (short) (width + 10);
                spriteYs[slot] = (short) (lane * 16 + 10);
                spriteVelXs[slot] = -5;
                spriteVelYs[slot] = 0;
                spriteAges[slot] = 0;
                return;

            case 14: // '\016'
                spriteTypes[slot] = 4;
                spriteSubtypes[slot] = 0;
                // Types 14 and 13 drop from above the screen at lane * 16, starting at -8 and -40.
                spriteXs[slot] = (short) (lane * 16);
                spriteYs[slot] = -8;
                spriteVelXs[slot] = 0;
                spriteVelYs[slot] = 1;
                return;

            case 13: // '\r'
                spriteTypes[slot] = 3;
                spriteSubtypes[slot] = 0;
                spriteXs[slot] = (short) (lane * 16);
                spriteYs[slot] = -40;
                spriteVelXs[slot] = 0;
                spriteVelYs[slot] = 1;
                break;
        }
    }

    // Runs one step of a busy spawn slot, spawning its monsters.
    private void animateSprite(short spriteType, byte slot) {
        // Called once per step by updateSpawns. Types 13 to 16 increase their age and reach the
        // spawn after the switch. Types 17 and 18 reach it without the increase. Every other
        // listed type spawns inside its case and returns, and an unlisted type spawns nothing.
        switch (spriteType) {
            case 13: // '\r'
            case 14: // '\016'
            case 15: // '\017'
            case 16: // '\020'
                // After this break, the spawn at the end of the method uses the new age divided by
                // 3.
                spriteAges[slot]++;
                break;

            case 17: // '\021'
            case 18: // '\022'
                // No age change, but the same trailing spawn as types 13 to 16.
                break;

            case 19: // '\023'
                spriteAges[slot]++;
                // The increase comes first, so the -1 set by initSprite becomes 0 for the first
                // monster.
                spawnSprite(spriteTypes[slot], spriteSubtypes[slot], spriteXs[slot], spriteYs[slot],
                        spriteVelXs[slot], spriteVelYs[slot], spriteModes[slot], spriteStates[slot],
                        spriteParams[slot], (short) (spriteAges[slot] / 3));
                return;

            case 20: // '\024'
                // A nine-monster cluster made of fixed offsets from the slot's position, all
                // sharing its motion.
                spawnSprite(spriteTypes[slot], spriteSubtypes[slot], spriteXs[slot],
                        spriteYs[slot], spriteVelXs[slot], spriteVelYs[slot],
                        spriteModes[slot], spriteStates[slot], spriteParams[slot], spriteAges[slot]);
                spawnSprite(spriteTypes[slot], spriteSubtypes[slot], (short) (spriteXs[slot] + 20),
                        (short) (spriteYs[slot] - 12), spriteVelXs[slot], spriteVelYs[slot],
                        spriteModes[slot], spriteStates[slot], spriteParams[slot], spriteAges[slot]);
                spawnSprite(spriteTypes[slot], spriteSubtypes[slot], (short) (spriteXs[slot] + 30),
                        (short) (spriteYs[slot] - 5), spriteVelXs[slot], spriteVelYs[slot],
                        spriteModes[slot], spriteStates[slot], spriteParams[slot], spriteAges[slot]);
                spawnSprite(spriteTypes[slot], spriteSubtypes[slot], (short) (spriteXs[slot] + 35),
                        (short) (spriteYs[slot] - 16), spriteVelXs[slot], spriteVelYs[slot],
                        spriteModes[slot], spriteStates[slot], spriteParams[slot], spriteAges[slot]);
                spawnSprite(spriteTypes[slot], spriteSubtypes[slot], (short) (spriteXs[slot] + 50),
                        (short) (spriteYs[slot] - 9), spriteVelXs[slot], spriteVelYs[slot],
                        spriteModes[slot], spriteStates[slot], spriteParams[slot], spriteAges[slot]);
                spawnSprite(spriteTypes[slot], spriteSubtypes[slot], (short) (spriteXs[slot] + 45),
                        (short) (spriteYs[slot] + 14), spriteVelXs[slot], spriteVelYs[slot],
                        spriteModes[slot], spriteStates[slot], spriteParams[slot], spriteAges[slot]);
                spawnSprite(spriteTypes[slot], spriteSubtypes[slot], (short) (spriteXs[slot] + 38),
                        (short) (spriteYs[slot] + 3), spriteVelXs[slot], spriteVelYs[slot],
                        spriteModes[slot], spriteStates[slot], spriteParams[slot], spriteAges[slot]);
                spawnSprite(spriteTypes[slot], spriteSubtypes[slot], (short) (spriteXs[slot] + 32),
                        (short) (spriteYs[slot] + 8), spriteVelXs[slot], spriteVelYs[slot],
                        spriteModes[slot], spriteStates[slot], spriteParams[slot], spriteAges[slot]);
                spawnSprite(spriteTypes[slot], spriteSubtypes[slot], (short) (spriteXs[slot] + 15),
                        (short) (spriteYs[slot] + 5), spriteVelXs[slot], spriteVelYs[slot],
                        spriteModes[slot], spriteStates[slot], spriteParams[slot], spriteAges[slot]);
                return;

            case 21: // '\025'
            case 22: // '\026'
                spawnSprite(spriteTypes[slot], spriteSubtypes[slot], spriteXs[slot], spriteYs[slot],
                        spriteVelXs[slot], spriteVelYs[slot], spriteModes[slot], spriteStates[slot],
                        spriteParams[slot], spriteAges[slot]);
                return;

            case 24: // '\030'
            case 25: // '\031'
            case 26: // '\032'
            case 27: // '\033'
            case 28: // '\034'
                // A column of four, 48 apart, below the slot's position. The lower three use
                // subtype + 3, so subtype 0 gives 0, 3, 3, 3.
                spawnSprite(spriteTypes[slot], spriteSubtypes[slot], spriteXs[slot], spriteYs[slot],
                        spriteVelXs[slot], spriteVelYs[slot], spriteModes[slot], spriteStates[slot],
                        spriteParams[slot], spriteAges[slot]);
                // Rising at -7, the extra monsters start further below and follow the first one
                // up.
                spawnSprite(spriteTypes[slot], (byte) (spriteSubtypes[slot] + 3), spriteXs[slot],
                        (short) (spriteYs[slot] + 48), spriteVelXs[slot], spriteVelYs[slot],
                        spriteModes[slot], spriteStates[slot], spriteParams[slot], spriteAges[slot]);
                spawnSprite(spriteTypes[slot], (byte) (spriteSubtypes[slot] + 3), spriteXs[slot],
                        (short) (spriteYs[slot] + 96), spriteVelXs[slot], spriteVelYs[slot],
                        spriteModes[slot], spriteStates[slot], spriteParams[slot], spriteAges[slot]);
                spawnSprite(spriteTypes[slot], (byte) (spriteSubtypes[slot] + 3), spriteXs[slot],
                        (short) (spriteYs[slot] + 144), spriteVelXs[slot], spriteVelYs[slot],
                        spriteModes[slot], spriteStates[slot], spriteParams[slot], spriteAges[slot]);
                return;

            case 29: // '\035'
            case 30: // '\036'
                // Types 29 and 30 start at the left, so the two followers go 48 and 96 further
                // left and trail behind as the row moves right.
                spawnSprite(spriteTypes[slot], spriteSubtypes[slot], spriteXs[slot], spriteYs[slot],
                        spriteVelXs[slot], spriteVelYs[slot], spriteModes[slot], spriteStates[slot],
                        spriteParams[slot], spriteAges[slot]);
                spawnSprite(spriteTypes[slot], (byte) (spriteSubtypes[slot] + 3),
                        (short) (spriteXs[slot] - 48), spriteYs[slot], spriteVelXs[slot], spriteVelYs[slot],
                        spriteModes[slot], spriteStates[slot], spriteParams[slot], spriteAges[slot]);
                spawnSprite(spriteTypes[slot], (byte) (spriteSubtypes[slot] + 3),
                        (short) (spriteXs[slot] - 96), spriteYs[slot], spriteVelXs[slot],
                        spriteVelYs[slot], spriteModes[slot], spriteStates[slot], spriteParams[slot],
                        spriteAges[slot]);
                return;

            case 31: // '\037'
            case 32: // ' '
                // Types 31 and 32 start at the right, so the followers go 48 and 96 further right
                // and trail behind the leftward lead.
                spawnSprite(spriteTypes[slot], spriteSubtypes[slot], spriteXs[slot], spriteYs[slot],
                        spriteVelXs[slot], spriteVelYs[slot], spriteModes[slot], spriteStates[slot],
                        spriteParams[slot], spriteAges[slot]);
                spawnSprite(spriteTypes[slot], (byte) (spriteSubtypes[slot] + 3),
                        (short) (spriteXs[slot] + 48), spriteYs[slot], spriteVelXs[slot], spriteVelYs[slot],
                        spriteModes[slot], spriteStates[slot], spriteParams[slot], spriteAges[slot]);
                spawnSprite(spriteTypes[slot], (byte) (spriteSubtypes[slot] + 3),
                        (short) (spriteXs[slot] + 96), spriteYs[slot], spriteVelXs[slot], spriteVelYs[slot],
                        spriteModes[slot], spriteStates[slot], spriteParams[slot], spriteAges[slot]);
                return;

            case 33: // '!'
                // One monster from each corner, each heading diagonally toward the centre at (±4,
                // ±5).
                spawnSprite(spriteTypes[slot], spriteSubtypes[slot], (short) 0, (short) 0, (byte) 4, (byte) 5,
                        spriteModes[slot], spriteStates[slot], spriteParams[slot], spriteAges[slot]);
                spawnSprite(spriteTypes[slot], spriteSubtypes[slot], width, (short) 0, (byte) -4, (byte) 5,
                        spriteModes[slot], spriteStates[slot], spriteParams[slot], spriteAges[slot]);
                spawnSprite(spriteTypes[slot], spriteSubtypes[slot], (short) 0, height, (byte) 4, (byte) -5,
                        spriteModes[slot], spriteStates[slot], spriteParams[slot], spriteAges[slot]);
                spawnSprite(spriteTypes[slot], spriteSubtypes[slot], width, height, (byte) -4, (byte) -5,
                        spriteModes[slot], spriteStates[slot], spriteParams[slot], spriteAges[slot]);
                return;

            case 34: // '"'
                // Seven monsters entering from above at fixed fractions of the width. Their start
                // heights are staggered from -10 to -40, so they arrive one after another.
                spawnSprite(spriteTypes[slot], spriteSubtypes[slot], (short) (width * 1 / 4), (short) -22,
                        (byte) -1, (byte) 7, spriteModes[slot], spriteStates[slot], spriteParams[slot],
                        spriteAges[slot]);
                spawnSprite(spriteTypes[slot], spriteSubtypes[slot], (short) (width * 2 / 5), (short) -10,
                        (byte) -2, (byte) 5, spriteModes[slot], spriteStates[slot], spriteParams[slot],
                        spriteAges[slot]);
                spawnSprite(spriteTypes[slot], spriteSubtypes[slot], (short) (width * 3 / 5), (short) -20,
                        (byte) -2, (byte) 5, spriteModes[slot], spriteStates[slot], spriteParams[slot],
                        spriteAges[slot]);
                spawnSprite(spriteTypes[slot], spriteSubtypes[slot], (short) (width * 4 / 5), (short) -15,
                        (byte) -3, (byte) 4, spriteModes[slot], spriteStates[slot], spriteParams[slot],
                        spriteAges[slot]);
                spawnSprite(spriteTypes[slot], spriteSubtypes[slot], (short) (width * 1 / 3), (short) -35,
                        (byte) -2, (byte) 5, spriteModes[slot], spriteStates[slot], spriteParams[slot],
                        spriteAges[slot]);
                spawnSprite(spriteTypes[slot], spriteSubtypes[slot], (short) (width * 1 / 2), (short) -40,
                        (byte) -2, (byte) 5, spriteModes[slot], spriteStates[slot], spriteParams[slot],
                        spriteAges[slot]);
                spawnSprite(spriteTypes[slot], spriteSubtypes[slot], (short) (width * 2 / 3), (short) -33,
                        (byte) -3, (byte) 4, spriteModes[slot], spriteStates[slot], spriteParams[slot],
                        spriteAges[slot]);
                return;

            case 35: // '#'
                // A pair from the two top corners, moving inward at 4 and falling at 2.
                spawnSprite(spriteTypes[slot], spriteSubtypes[slot], (short) 0, (short) -10, (byte) 4, (byte) 2,
                        spriteModes[slot], spriteStates[slot], spriteParams[slot], spriteAges[slot]);
                spawnSprite(spriteTypes[slot], spriteSubtypes[slot], width, (short) -10, (byte) -4,
                        (byte) 2, spriteModes[slot], spriteStates[slot], spriteParams[slot], spriteAges[slot]);
                return;

            case 36: // '$'
                // Same trio shape as spawnWave type 3: a side pair with parameter 0 and a monster
                // above the centre with parameter 1.
                spawnSprite(spriteTypes[slot], spriteSubtypes[slot], (short) 0, (short) 30, (byte) 4, (byte) 2,
                        spriteModes[slot], spriteStates[slot], (short) 0, spriteAges[slot]);
                spawnSprite(spriteTypes[slot], spriteSubtypes[slot], width, (short) 30, (byte) -4, (byte) 2,
                        spriteModes[slot], spriteStates[slot], (short) 0, spriteAges[slot]);
                spawnSprite(spriteTypes[slot], spriteSubtypes[slot], (short) (width * 1 / 2), (short) -80,
                        (byte) 0, (byte) 0, spriteModes[slot], spriteStates[slot], (short) 1,
                        spriteAges[slot]);
                return;

            case 37: // '%'
                // A pair at 40 and width - 40 falling at 5, with accelX 1 and -1 pulling them
                // apart. Types 38 and 39 spawn only the right or only the left one.
                spawnSprite(spriteTypes[slot], spriteSubtypes[slot], (short) 40, (short) 0, (byte) 0, (byte) 5,
                        (byte) 1, spriteStates[slot], spriteParams[slot], spriteAges[slot]);
                spawnSprite(spriteTypes[slot], spriteSubtypes[slot], (short) (width - 40), (short) 0, (byte) 0,
                        (byte) 5, (byte) -1, spriteStates[slot], spriteParams[slot], spriteAges[slot]);
                // Raised after each step, so the next pair spawns with a parameter 3 higher.
                spriteParams[slot] += 3;
                return;

            case 38: // '&'
                spawnSprite(spriteTypes[slot], spriteSubtypes[slot], (short) (width - 40), (short) 0, (byte) 0,
                        (byte) 5, (byte) -1, spriteStates[slot], spriteParams[slot], spriteAges[slot]);
                spriteParams[slot] += 3;
                return;

            case 39: // '\''
                spawnSprite(spriteTypes[slot], spriteSubtypes[slot], (short) 40, (short) 0, (byte) 0, (byte) 5,
                        (byte) 1, spriteStates[slot], spriteParams[slot], spriteAges[slot]);
                spriteParams[slot] += 3;
                return;

            case 40: // '('
                spawnSprite(spriteTypes[slot], spriteSubtypes[slot], spriteXs[slot], spriteYs[slot],
                        spriteVelXs[slot], spriteVelYs[slot], spriteModes[slot], spriteStates[slot],
                        spriteParams[slot], spriteAges[slot]);
                return;

            case 41: // ')'
                spawnSprite(spriteTypes[slot], spriteSubtypes[slot], spriteXs[slot], spriteYs[slot],
                        spriteVelXs[slot], spriteVelYs[slot], spriteModes[slot], spriteStates[slot],
                        spriteParams[slot], spriteAges[slot]);
                return;

            case 42: // '*'
                spawnSprite(spriteTypes[slot], spriteSubtypes[slot],
                        (short) (spriteXs[slot] + randomRange(-74, 74) / 25 * 10),
                        (short) (spriteYs[slot] - 20), spriteVelXs[slot], spriteVelYs[slot],
                        spriteModes[slot], spriteStates[slot], spriteParams[slot], spriteAges[slot]);
                spawnSprite(spriteTypes[slot], spriteSubtypes[slot], spriteXs[slot], spriteYs[slot],
                        spriteVelXs[slot], spriteVelYs[slot], spriteModes[slot], spriteStates[slot],
                        spriteParams[slot], spriteAges[slot]);
                spawnSprite(spriteTypes[slot], spriteSubtypes[slot],
                        (short) (spriteXs[slot] + randomRange(-74, 74) / 25 * 10),
                        (short) (spriteYs[slot] + 20), spriteVelXs[slot], spriteVelYs[slot],
                        spriteModes[slot], spriteStates[slot], spriteParams[slot], spriteAges[slot]);
                return;

            case 43: // '+'
            case 44: // ','
            case 45: // '-'
            case 46: // '.'
            case 47: // '/'
            case 48: // '0'
            case 49: // '1'
            case 50: // '2'
            case 51: // '3'
            case 52: // '4'
            case 53: // '5'
            case 54: // '6'
            case 55: // '7'
            case 56: // '8'
                // Types 43 to 56 each spawn one monster from the values initSprite set.
                spawnSprite(spriteTypes[slot], spriteSubtypes[slot], spriteXs[slot], spriteYs[slot],
                        spriteVelXs[slot], spriteVelYs[slot], spriteModes[slot], spriteStates[slot],
                        spriteParams[slot], spriteAges[slot]);
                return;

            default:
                // An unlisted type spawns nothing and skips the trailing spawn.
                return;
        }
        // types 13 to 18 spawn with a third of their age as last parameter
        spawnSprite(spriteTypes[slot], spriteSubtypes[slot], spriteXs[slot], spriteYs[slot],
                spriteVelXs[slot], spriteVelYs[slot], spriteModes[slot], spriteStates[slot],
                spriteParams[slot], (short) (spriteAges[slot] / 3));
    }

    // Resets the wave scheduler and loads the stage's wave schedule, spawn
    // table and spawn slots.
    public final void loadLevel() {
        // Clearing these means a new stage never continues a wave left over from the last one.
        spawning = false;
        spawnIndex = 0;
        switch (stage) {
            case 0: // '\0'
                // Entries are setupKind and spawnPattern pattern numbers, played in order at most
                // one per 80 frames while the camera allows.
                spawnSchedule = (new byte[] { 0, 0, 1, 10, 10, 5, 6, 3, 10, 6, 6, 5, 4, 11, 2, 7,
                        2, 6, 12, 6, 8, 11, 9, 12, 8, 3, 4, 9 });
                break;

            case 1: // '\001'
                // Stage 1 repeats pattern 23, a single corner monster, 25 times.
                spawnSchedule = (new byte[] { 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23,
                        23, 23, 23, 23, 23, 23, 23, 23, 23 });
                break;

            default:
                // With an empty schedule the spawnIndex < length test always fails, so no
                // scheduled waves start in other stages.
                spawnSchedule = new byte[0];
                break;
        }
        // Five slots; updateSpawns loops over slotBusy.length of them.
        slotSource = new byte[5];
        slotDuration = new byte[5];
        slotElapsed = new byte[5];
        // Five slots, so no more than five spawn-table entries step at once. An entry whose
        // trigger frame comes while all five are busy is not placed on that frame.
        slotBusy = (new boolean[] { false, false, false, false, false });
        spriteTypes = new byte[5];
        spriteSubtypes = new byte[5];
        spriteXs = new short[5];
        spriteYs = new short[5];
        spriteVelXs = new byte[5];
        spriteVelYs = new byte[5];
        spriteModes = new byte[5];
        spriteStates = new byte[5];
        spriteParams = new short[5];
        spriteAges = new short[5];

        switch (stage) {
            case 0: // '\0'
                // Each row is {tile row, lane, type, used}. For this stage the first value is
                // matched against the camera's tile row and the second is the lane passed to
                // initSprite. The used flag becomes 1 when the entry's slot finishes.
                spawnTable = (new short[][] {
                        { 104, 8, 14, 0 }, { 95, 8, 14, 0 }, { 94, 9, 14, 0 }, { 95, 2, 14, 0 }, { 91, 1, 14, 0 }, { 85, 1, 14, 0 }, { 84, 2, 14, 0 },
                        { 67, 3, 14, 0 }, { 67, 5, 14, 0 }, { 67, 7, 14, 0 }, { 39, 4, 14, 0 }, { 39, 6, 14, 0 }, { 34, 4, 14, 0 }, { 35, 5, 14, 0 },
                        { 26, 2, 14, 0 }, { 27, 2, 14, 0 }, { 15, 8, 14, 0 }, { 15, 10, 14, 0 }, { 16, 9, 14, 0 }, { 57, 2, 13, 0 }, { 38, 5, 13, 0 }
                });
                break;

            case 1: // '\001'
                // For horizontal stages the roles swap: the first value is the lane and the second
                // the column the right screen edge must reach.
                spawnTable = (new short[][] {
                        { 3, 11, 15, 0 }, { 7, 14, 15, 0 }, { 4, 20, 15, 0 }, { 9, 26, 15, 0 }, { 9, 53, 15, 0 }, { 5, 71, 15, 0 }, { 3, 111, 15, 0 },
                        { 8, 113, 15, 0 }, { 7, 22, 16, 0 }, { 4, 36, 16, 0 }, { 9, 70, 16, 0 }, { 6, 112, 16, 0 }, { 4, 37, 19, 0 }, { 9, 37, 19, 0 },
                        { 5, 87, 19, 0 }, { 3, 39, 18, 0 }, { 3, 41, 18, 0 }, { 4, 42, 18, 0 }, { 5, 43, 18, 0 }, { 3, 59, 18, 0 }, { 5, 62, 18, 0 },
                        { 6, 96, 18, 0 }, { 7, 99, 18, 0 }, { 8, 47, 17, 0 }, { 10, 47, 17, 0 }, { 5, 67, 17, 0 }, { 8, 67, 17, 0 }, { 6, 117, 17, 0 },
                        { 5, 116, 17, 0 }, { 8, 116, 17, 0 }, { 6, 30, 20, 0 }, { 10, 50, 20, 0 }, { 5, 84, 20, 0 }, { 6, 107, 20, 0 }, { 7, 22, 21, 0 },
                        { 6, 63, 21, 0 }, { 9, 99, 21, 0 }, { 11, 37, 21, 0 }, { 8, 84, 21, 0 }, { 8, 86, 21, 0 }, { 8, 88, 21, 0 }, { 4, 37, 22, 0 },
                        { 7, 74, 22, 0 }, { 6, 103, 22, 0 }, { 11, 30, 22, 0 }, { 11, 61, 22, 0 }, { 11, 63, 22, 0 }, { 11, 104, 22, 0 }, { 11, 111, 22, 0 }
                });
                break;

            case 2: // '\002'
                // A lane of -1 goes with types 29 to 40, whose initSprite cases never read the
                // lane.
                spawnTable = (new short[][] {
                        { 108, 7, 24, 0 }, { 80, 6, 25, 0 }, { 54, 4, 26, 0 }, { 49, 8, 27, 0 }, { 9, 9, 28, 0 }, { 34, -1, 29, 0 }, { 101, -1, 30, 0 },
                        { 32, -1, 31, 0 }, { 30, -1, 31, 0 }, { 98, -1, 32, 0 }, { 103, -1, 33, 0 }, { 60, -1, 33, 0 }, { 16, -1, 33, 0 }, { 97, -1, 34, 0 },
                        { 49, -1, 34, 0 }, { 14, -1, 34, 0 }, { 86, -1, 35, 0 }, { 34, -1, 35, 0 }, { 10, -1, 35, 0 }, { 74, -1, 36, 0 }, { 26, -1, 36, 0 },
                        { 4, -1, 36, 0 }, { 113, -1, 37, 0 }, { 80, -1, 37, 0 }, { 30, -1, 37, 0 }, { 2, -1, 37, 0 }, { 108, -1, 38, 0 }, { 54, -1, 38, 0 },
                        { 8, -1, 38, 0 }, { 70, -1, 39, 0 }, { 37, -1, 39, 0 }, { 18, -1, 39, 0 }, { 89, -1, 40, 0 }, { 66, -1, 40, 0 }, { 42, -1, 40, 0 },
                        { 22, -1, 40, 0 }, { 71, 2, 41, 0 }, { 71, 8, 41, 0 }, { 72, 4, 41, 0 }, { 72, 6, 41, 0 }, { 21, 2, 41, 0 }, { 23, 4, 41, 0 },
                        { 22, 7, 41, 0 }
                });
                break;

            case 3: // '\003'
                // Rows with -1 as lane use types 42 to 56 with fixed y values. The second value is
                // the trigger column, which runs from 35 to 183.
                spawnTable = (new short[][] {
                        { 4, 35, 42, 0 }, { 9, 50, 42, 0 }, { 8, 59, 42, 0 }, { 5, 82, 42, 0 }, { 6, 97, 42, 0 }, { -1, 116, 56, 0 }, { -1, 119, 43, 0 },
                        { -1, 121, 44, 0 }, { -1, 123, 45, 0 }, { -1, 125, 46, 0 }, { -1, 127, 47, 0 }, { -1, 129, 48, 0 }, { -1, 135, 52, 0 }, { -1, 137, 53, 0 },
                        { -1, 139, 54, 0 }, { -1, 141, 55, 0 }, { -1, 143, 56, 0 }, { -1, 147, 45, 0 }, { -1, 149, 46, 0 }, { -1, 151, 47, 0 }, { -1, 153, 48, 0 },
                        { -1, 147, 53, 0 }, { -1, 149, 52, 0 }, { -1, 151, 51, 0 }, { -1, 153, 50, 0 }, { -1, 155, 49, 0 }, { -1, 157, 48, 0 }, { -1, 159, 47, 0 },
                        { -1, 161, 46, 0 }, { -1, 163, 45, 0 }, { -1, 165, 44, 0 }, { -1, 167, 43, 0 }, { -1, 157, 50, 0 }, { -1, 159, 51, 0 }, { -1, 161, 52, 0 },
                        { -1, 163, 53, 0 }, { -1, 165, 54, 0 }, { -1, 167, 55, 0 }, { -1, 169, 56, 0 }, { -1, 171, 43, 0 }, { -1, 173, 44, 0 }, { -1, 175, 45, 0 },
                        { -1, 177, 46, 0 }, { -1, 179, 47, 0 }, { -1, 181, 48, 0 }, { -1, 183, 49, 0 }, { -1, 171, 55, 0 }, { -1, 173, 54, 0 }, { -1, 175, 53, 0 },
                        { -1, 177, 52, 0 }, { -1, 179, 51, 0 }, { -1, 181, 50, 0 }
                });
                break;

            default:
                // Other stages get an empty table, so the stage-4 trigger loop runs zero times.
                spawnTable = new short[0][];
                break;
        }
    }

    // Per-frame spawn driver: starts scripted waves on a fixed period and
    // places the stage's spawn-table entries when the camera reaches their
    // tile; at most five table entries run at once.
    private void updateSpawns() {
        // -- fixed-period scripted waves ---------------------------------
        if (frameCounter % 80 == 10 && spawnIndex < spawnSchedule.length
                && (mode == 0 ? cameraY > 0 : cameraX + width < TileMap.mapTotalWidth)) {
            // Waves start only on frames 10, 90, 170 and so on. In mode 0 they also need cameraY
            // above 0, and in other modes the right screen edge short of TileMap.mapTotalWidth, so
            // scheduled waves stop at the end of the scroll.
            spawning = true;
            spawnStep = 0;
            // Starting the counter at the delay makes the first step fire on the next frame. For
            // example, pattern 0 started on frame 10 steps on frames 11, 22 and 33.
            spawnDelay = stepDelays[spawnSchedule[spawnIndex]];
            setupKind(spawnSchedule[spawnIndex]);
        }
        if (spawning) {
            // The step fires once the counter is greater than the delay, so steps come delay + 1
            // frames apart.
            if (spawnDelay > stepDelays[spawnSchedule[spawnIndex]]) {
                spawnPattern(spawnSchedule[spawnIndex]);
                spawnStep++;
                // After the last step the wave ends and the index moves on. The next wave still
                // waits for the next 80-frame tick.
                if (spawnStep >= stepCounts[spawnSchedule[spawnIndex]]) {
                    spawning = false;
                    spawnIndex++;
                }
                // Reset before the increment below, so the counter reads 1 on the next frame.
                spawnDelay = 0;
            }
            spawnDelay++;
        }
        switch (stage) {
            case 0: // '\0'
            case 2: // '\002'
            case 4: // '\004'
                // Vertical stages (0, 2 and 4) trigger entries from the camera's y position.
                for (byte spot = 0; spot < spawnTable.length; spot++) {
                    // The row matches only when cameraY is exactly 16 * (row + 1), for example row
                    // 104 needs cameraY 1680. The camera has to land on that exact value on some
                    // frame, and rows already marked used are skipped.
                    if ((cameraY - 16) / 16 == spawnTable[spot][0] && cameraY % 16 == 0 && spawnTable[spot][3] == 0) {
                        // Takes the first free slot. If none is free, the entry is not placed on
                        // this frame.
                        for (byte slot = 0; slot < slotBusy.length; slot++) {
                            if (!slotBusy[slot]) {
                                slotBusy[slot] = true;
                                slotElapsed[slot] = 0;
                                // As with scheduled waves, starting at the delay makes the slot's
                                // first step fire on the next frame.
                                slotDuration[slot] = stepDelays[spawnTable[spot][2]];
                                initSprite(spawnTable[spot][2], spawnTable[spot][1], slot);
                                // The slot keeps its table row so the advance loop can look up the
                                // type and mark the row used at the end.
                                slotSource[slot] = spot;
                                break;
                            }
                        }
                    }
                }
                break;

            case 1: // '\001'
            case 3: // '\003'
                for (byte spot = 0; spot < spawnTable.length; spot++) {
                    // Horizontal stages trigger when the right screen edge is exactly 16 * column,
                    // for example column 11 needs cameraX + width equal to 176.
                    if ((cameraX + width) / 16 == spawnTable[spot][1] && (cameraX + width) % 16 == 0 && spawnTable[spot][3] == 0) {
                        for (byte slot = 0; slot < slotBusy.length; slot++) {
                            if (!slotBusy[slot]) {
                                slotBusy[slot] = true;
                                slotElapsed[slot] = 0;
                                slotDuration[slot] = stepDelays[spawnTable[spot][2]];
                                // In horizontal stages the first table value is the lane.
                                initSprite(spawnTable[spot][2], spawnTable[spot][0], slot);
                                slotSource[slot] = spot;
                                break;
                            }
                        }
                    }
                }
                break;
        }
        // advance every busy slot, retiring a slot and marking its table
        // entry as used when its fixed step count is reached
        for (byte slot = 0; slot < slotBusy.length; slot++) {
            if (!slotBusy[slot])
                continue;
            // Same timing rule as scheduled waves: one step every stepDelays[type] + 1 frames,
            // looked up through the slot's source row.
            if (slotDuration[slot] > stepDelays[spawnTable[slotSource[slot]][2]]) {
                animateSprite(spawnTable[slotSource[slot]][2], slot);
                slotElapsed[slot]++;
                // slotElapsed counts completed steps, so type 19 (6 steps, delay 5) frees its slot
                // after six steps 6 frames apart.
                if (slotElapsed[slot] >= stepCounts[spawnTable[slotSource[slot]][2]]) {
                    slotBusy[slot] = false;
                    // Marking the row used only here keeps the trigger test from starting it again
                    // once it has run.
                    spawnTable[slotSource[slot]][3] = 1;
                }
                slotDuration[slot] = 0;
            }
            // Increased on every frame, including the frame of a step, so the next step comes
            // delay + 1 frames later.
            slotDuration[slot]++;
        }
    }

    /**
     * Starts the first idle particle. When all 20 are running, the particle is not shown. delay is
     * passed through, which lets the boss death burst go off in sequence.
     */
    private void spawnParticle(byte type, short x, short y, int delay) {
        boolean spawned = false;
        for (byte i = 0; i < particleCount && !spawned; i++) {
            if (!particles[i].isRunning()) {
                particles[i].start(width, height, type, mode, extent, x, y, delay, blastImages);
                spawned = true;
            }
        }
    }

    /**
     * Rolls for an item drop at a kill position. Below stage 4 the drop chance is about 20
     * percent, and from stage 4 on about half. Within a drop, lower probe values give rarer kinds.
     */
    private void spawnItem(short x, short y) {
        short probe;
        // randomRange(0, 10000) / 10 spans 0 to 1000, and / 25 spans 0 to 400. The same fixed cut
        // at 200 therefore passes about a fifth or about half of the rolls.
        if (stage < 4)
            probe = (short) (randomRange(0, 10000) / 10);
        else
            probe = (short) (randomRange(0, 10000) / 25);
        // Nothing drops when every item slot is busy.
        if (probe < 200) {
            boolean spawned = false;
            byte i = 0;
            while (i < itemCount && !spawned) {
                if (!items[i].isActive()) {
                    // Probe bands: below 50 gives kind 0 or 1 (randomRange(0, 9) / 5), 50 to 149
                    // kind 2, 150 to 169 kind 3, 170 to 189 kind 4, and 190 to 199 kind 5. Below
                    // stage 4 that is about 5, 10, 2, 2 and 1 percent.
                    if (probe < 50) {
                        items[i].launch(width, height, (byte) (randomRange(0, 9) / 5), mode, extent, x, y,
                                itemImage);
                        spawned = true;
                    } else if (probe < 150) {
                        items[i].launch(width, height, (byte) 2, mode, extent, x, y, itemImage);
                        spawned = true;
                    } else if (probe < 170) {
                        items[i].launch(width, height, (byte) 3, mode, extent, x, y, itemImage);
                        spawned = true;
                    } else if (probe < 190) {
                        items[i].launch(width, height, (byte) 4, mode, extent, x, y, itemImage);
                        spawned = true;
                    } else {
                        items[i].launch(width, height, (byte) 5, mode, extent, x, y, itemImage);
                        spawned = true;
                    }
                }
                i++;
            }
        }
    }

    // Resolves hits between the player and tiles, monsters, the boss,
    // bullets and items.
    private void checkCollisions() {
        // The player's hurt and hit tests are skipped while dead, while isInvulnerable() is true
        // and while casting. Item pickup below still runs whenever the player is alive.
        if (player.isAlive() && !player.isInvulnerable() && !player.isCasting()) {
            // x1..y2 are the player's body box. They are computed once and reused by the tile,
            // monster, boss and bullet tests that follow.
            byte hb[] = player.getHitbox();
            int x1 = player.getX() + hb[0];
            int y1 = player.getY() + hb[1];
            int x2 = x1 + hb[2];
            int y2 = y1 + hb[3];
            // Touching a tile costs 1000 damage on each frame of contact.
            if (tilemap.hitsTile(x1, x2, y1, y2)) {
                player.takeDamage((short) 1000);
                if (!player.isAlive())
                    spawnParticle((byte) 1, player.getX(), player.getY(), 0);
            }
            byte i;
            // Monsters marked as turrets are left out of every player collision.
            for (i = 0; i < monsterCount; i++)
                if (monsters[i].isActive() && !monsters[i].isTurret()) {

                    byte frame[] = monsters[i].getFrameData();
                    int k1 = monsters[i].getPosX() + frame[0];
                    int j1 = monsters[i].getPosY() + frame[1];
                    int k2 = k1 + frame[2];
                    int j2 = j1 + frame[3];

                    // A hit by either the saber test or the body test below ends the monster
                    // loop. So at most one monster interacts with the player per frame, and a
                    // saber hit skips the body test.
                    if (player.isSlashing()) {

                        // hb now points at the attack frame's box, but the body box x1..y2 was
                        // already computed, so the body tests below are not affected.
                        hb = player.getFrameHitbox();
                        int l2 = player.getX() + hb[0];
                        int l3 = player.getY() + hb[1];

                        // A saber hit uses getSaberDamage, and the hit particle goes to the
                        // overlap midpoint collideRect just stored.
                        if (collideRect(l2, l2 + hb[2], l3, l3 + hb[3], k1, k2, j1, j2)) {

                            monsters[i].takeDamage(player.getSaberDamage());
                            if (!monsters[i].isActive()) {

                                spawnParticle((byte) 1, monsters[i].getPosX(), monsters[i].getPosY(), 0);

                                score += monsters[i].getScoreValue();

                                spawnItem(monsters[i].getPosX(), monsters[i].getPosY());
                                break;
                            }

                            // hitX and hitY come from the saber test just above.
                            spawnParticle((byte) 3, (short) hitX, (short) hitY, 0);
                            break;
                        }
                    }

                    // Body contact hurts both sides: the player by the monster's
                    // getContactDamage(), and the monster by the player's getContactDamage().
                    if (monsters[i].isActive() && monsters[i].isSolid()
                            && !monsters[i].isTurret() && collideRect(x1, x2, y1, y2, k1, k2, j1, j2)) {
                        // Both sides are damaged in the same frame. The player's death check comes
                        // first, so a trade that kills both shows both death particles.
                        player.takeDamage(monsters[i].getContactDamage());
                        monsters[i].takeDamage(player.getContactDamage());
                        if (!player.isAlive())
                            spawnParticle((byte) 1, player.getX(), player.getY(), 0);
                        else
                            spawnParticle((byte) 3, (short) hitX, (short) hitY, 0);
                        if (!monsters[i].isActive()) {
                            spawnParticle((byte) 1, monsters[i].getPosX(), monsters[i].getPosY(), 0);
                            score += monsters[i].getScoreValue();
                            spawnItem(monsters[i].getPosX(), monsters[i].getPosY());
                            break;
                        }
                        spawnParticle((byte) 3, (short) hitX, (short) hitY, 0);
                        break;
                    }
                }

            // The boss body uses getCurrentFrame and only its first box, while the beam and the
            // player's shots test every box from getActiveFrame.
            if (boss.isActive()) {
                byte frame[] = boss.getCurrentFrame();
                int k1 = boss.getX() + frame[0];
                int j1 = boss.getY() + frame[1];
                int k2 = k1 + frame[2];
                int j2 = j1 + frame[3];
                // A saber hit on the boss doesn't stop the body test below, which still runs if
                // the boss survived.
                if (player.isSlashing()) {
                    hb = player.getFrameHitbox();
                    int l2 = player.getX() + hb[0];
                    int l3 = player.getY() + hb[1];
                    if (collideRect(l2, l2 + hb[2], l3, l3 + hb[3], k1, k2, j1, j2)) {
                        boss.takeDamage(player.getSaberDamage());
                        if (!boss.isActive()) {
                            spawnParticle((byte) 2, boss.getX(), boss.getY(), 0);
                            spawnParticle((byte) 2, (short) (boss.getX() - 20), (short) (boss.getY() + 20), 3);
                            spawnParticle((byte) 2, (short) (boss.getX() - 20), (short) (boss.getY() - 20), 6);
                            spawnParticle((byte) 2, (short) (boss.getX() + 20), (short) (boss.getY() + 20), 9);
                            spawnParticle((byte) 2, (short) (boss.getX() + 20), (short) (boss.getY() - 20), 12);
                            score += boss.getScoreValue();
                            if (boss.getType() != 4)
                                pendingState = 1;
                            else
                                weather.startFinale();
                        } else {
                            spawnParticle((byte) 3, (short) hitX, (short) hitY, 0);
                        }
                    }
                }
                // Body contact with the boss damages both sides, like monster contact, but the
                // boss has no turret or solid check.
                if (boss.isActive() && collideRect(x1, x2, y1, y2, k1, k2, j1, j2)) {
                    player.takeDamage(boss.getContactDamage());
                    boss.takeDamage(player.getContactDamage());
                    if (!player.isAlive())
                        spawnParticle((byte) 1, player.getX(), player.getY(), 0);
                    else
                        spawnParticle((byte) 3, (short) hitX, (short) hitY, 0);
                    if (!boss.isActive()) {
                        spawnParticle((byte) 2, boss.getX(), boss.getY(), 0);
                        spawnParticle((byte) 2, (short) (boss.getX() - 20), (short) (boss.getY() + 20), 3);
                        spawnParticle((byte) 2, (short) (boss.getX() - 20), (short) (boss.getY() - 20), 6);
                        spawnParticle((byte) 2, (short) (boss.getX() + 20), (short) (boss.getY() + 20), 9);
                        spawnParticle((byte) 2, (short) (boss.getX() + 20), (short) (boss.getY() - 20), 12);
                        score += boss.getScoreValue();
                        if (boss.getType() != 4)
                            pendingState = 1;
                        else
                            weather.startFinale();
                    } else {
                        spawnParticle((byte) 3, (short) hitX, (short) hitY, 0);
                    }
                }
            }
            // Every overlapping bullet hits and is removed, so several bullets can land in one
            // frame. There is no early exit here.
            for (i = 0; i < bulletCount; i++)
                if (bullets[i].isActive()) {
                    short bounds[] = bullets[i].getBounds();
                    // Bullet bounds are {x, y, w, h}, so the edges are built by adding the width
                    // and height.
                    if (collideRect(bounds[0], bounds[0] + bounds[2], bounds[1], bounds[1] + bounds[3], x1, x2, y1, y2)) {
                        player.takeDamage(bullets[i].getDamage());
                        bullets[i].deactivate();
                        if (!player.isAlive())
                            spawnParticle((byte) 1, player.getX(), player.getY(), 0);
                        else
                            spawnParticle((byte) 3, (short) hitX, (short) hitY, 0);
                    }
                }

        }
        // Pickup needs only a live player, so items are collected while invulnerable or casting as
        // well.
        if (player.isAlive()) {
            byte hb[] = player.getHitbox();
            int x1 = player.getX() + hb[0];
            int y1 = player.getY() + hb[1];
            int x2 = x1 + hb[2];
            int y2 = y1 + hb[3];
            for (byte i = 0; i < itemCount; i++)
                if (items[i].isActive()) {
                    // Item bounds are already edges, in the order {x1, x2, y1, y2}, which is why
                    // they are passed straight through.
                    short bounds[] = items[i].getBounds();
                    if (collideRect(x1, x2, y1, y2, bounds[0], bounds[1], bounds[2], bounds[3])) {
                        // Kinds match spawnItem's bands. An item of any other kind is removed with
                        // no effect.
                        switch (items[i].getKind()) {
                            case 0: // '\0'
                            case 1: // '\001'
                                player.charge();
                                break;

                            case 2: // '\002'
                                player.levelUp();
                                break;

                            case 3: // '\003'
                                player.gainAmmo();
                                break;

                            case 4: // '\004'
                                player.heal(100);
                                break;

                            case 5: // '\005'
                                player.addLife();
                                break;
                        }
                        // Each item is used once and stopped as soon as it is collected.
                        items[i].stop();
                    }
                }

        }
    }

    // Resolves hits of the player's shots and missiles against tiles,
    // monsters, the boss and enemy bullets.
    private void resolveCollisions() {
        // Nothing here runs for the whole special attack, during which the effects, missiles and
        // bullets are cleared every frame.
        if (wasCasting)
            return;
        int i;
        // Each effect is tested against tiles, then monsters, then boss parts. isActive is checked
        // before each stage because an earlier stage may have stopped it.
        for (i = 0; i < effectCount; i++) {
            if (effects[i].isActive()) {
                // Effect bounds are {x, y, w, h}, like bullet bounds.
                short frame[] = effects[i].getBounds();
                // A tile stops any effect, piercing or not.
                if (tilemap.hitsTile(frame[0], frame[0] + frame[2], frame[1], frame[1] + frame[3]))
                    effects[i].stop();
            }
            // Only effects that survived the tile test reach the monsters.
            if (effects[i].isActive()) {
                short frame[] = effects[i].getBounds();
                for (byte j = 0; j < monsterCount; j++) {
                    if (!monsters[j].isActive() || monsters[j].isTurret())
                        continue;
                    byte frame2[] = monsters[j].getFrameData();
                    int k1 = monsters[j].getPosX() + frame2[0];
                    int j1 = monsters[j].getPosY() + frame2[1];
                    int k2 = k1 + frame2[2];
                    int j2 = j1 + frame2[3];
                    if (collideRect(frame[0], frame[0] + frame[2], frame[1], frame[1] + frame[3], k1, k2, j1, j2)) {
                        // Damage comes from the effect. The break below ends this effect's monster
                        // tests whether or not it pierces.
                        monsters[j].takeDamage(effects[i].getDamage());
                        // Piercing effects keep flying after a hit. Other effects stop on their
                        // first hit. Either way, the effect stops testing monsters after one.
                        if (!effects[i].isPiercing())
                            effects[i].stop();
                        if (!monsters[j].isActive()) {
                            spawnParticle((byte) 1, monsters[j].getPosX(), monsters[j].getPosY(), 0);
                            score += monsters[j].getScoreValue();
                            spawnItem(monsters[j].getPosX(), monsters[j].getPosY());
                            break;
                        }
                        spawnParticle((byte) 3, (short) hitX, (short) hitY, 0);
                        break;
                    }
                }

            }
            // A non-piercing effect that hit a monster has already stopped and skips the boss.
            if (effects[i].isActive()) {
                short frame[] = effects[i].getBounds();
                if (boss.isActive()) {
                    byte frame3[] = boss.getActiveFrame();
                    // getActiveFrame holds one box per four bytes: x, y, w and h offsets from the
                    // boss position. An effect stops testing after the first part it hits.
                    for (int k = 0; k < frame3.length / 4; k++) {
                        int l1 = boss.getX() + frame3[k * 4];
                        int k1 = boss.getY() + frame3[k * 4 + 1];
                        int l2 = l1 + frame3[k * 4 + 2];
                        int k2 = k1 + frame3[k * 4 + 3];
                        if (collideRect(frame[0], frame[0] + frame[2], frame[1], frame[1] + frame[3], l1, l2, k1, k2)) {
                            boss.takeDamage(effects[i].getDamage());
                            if (!effects[i].isPiercing())
                                effects[i].stop();
                            if (!boss.isActive()) {
                                spawnParticle((byte) 2, boss.getX(), boss.getY(), 0);
                                spawnParticle((byte) 2, (short) (boss.getX() - 20), (short) (boss.getY() + 20), 3);
                                spawnParticle((byte) 2, (short) (boss.getX() - 20), (short) (boss.getY() - 20), 6);
                                spawnParticle((byte) 2, (short) (boss.getX() + 20), (short) (boss.getY() + 20), 9);
                                spawnParticle((byte) 2, (short) (boss.getX() + 20), (short) (boss.getY() - 20), 12);
                                score += boss.getScoreValue();
                                // Same kill handling as the other boss paths. A type-4 boss starts
                                // the finale instead of setting pendingState.
                                if (boss.getType() != 4) {
                                    pendingState = 1;
                                    break;
                                }
                                weather.startFinale();
                                break;
                            }
                            spawnParticle((byte) 3, (short) hitX, (short) hitY, 0);
                            break;
                        }
                    }
                }
            }
        }
        // Enemy bullets stop on tiles here. During a special this pass is skipped, since the
        // special clears bullets every frame.
        for (i = 0; i < bulletCount; i++)
            if (bullets[i].isActive()) {
                short bounds[] = bullets[i].getBounds();
                if (tilemap.hitsTile(bounds[0], bounds[0] + bounds[2], bounds[1], bounds[1] + bounds[3]))
                    bullets[i].deactivate();
            }

        // Only piercing effects remove enemy bullets. They can clear any number of them and keep
        // going.
        for (i = 0; i < effectCount; i++)
            if (effects[i].isActive() && effects[i].isPiercing()) {
                short frame[] = effects[i].getBounds();
                for (byte l = 0; l < bulletCount; l++)
                    if (bullets[l].isActive()) {
                        short bounds[] = bullets[l].getBounds();
                        if (collideRect(frame[0], frame[0] + frame[2], frame[1], frame[1] + frame[3], bounds[0], bounds[0] + bounds[2], bounds[1], bounds[1] + bounds[3]))
                            bullets[l].deactivate();
                    }

            }
        // Each missile is a chain of segments, each with endpoints (coords[k][0], coords[k][1])
        // and (coords[k][2], coords[k][3]). min and max turn a segment into its bounding box for
        // the box tests.
        for (i = 0; i < missileCount; i++) {
            if (missiles[i].isActive()) {
                byte nSegs = missiles[i].getSegmentCount();
                short coords[][] = missiles[i].getPoints();
                // The first segment that touches a tile resets the whole missile.
                for (byte k = 0; k < nSegs; k++)
                    if (tilemap.hitsTile(Math.min(coords[k][0], coords[k][2]), Math.max(coords[k][0], coords[k][2]),
                            Math.min(coords[k][1], coords[k][3]), Math.max(coords[k][1], coords[k][3]))) {
                        missiles[i].reset();
                        break;
                    }

            }
            // Only missiles that are still active after the tile test are tried against monsters.
            if (missiles[i].isActive()) {
                byte nSegs = missiles[i].getSegmentCount();
                short coords[][] = missiles[i].getPoints();
                // The label lets a hit on any segment end the search over all monsters at once.
                monsterLoop: for (byte l = 0; l < monsterCount; l++) {
                    if (!monsters[l].isActive() || monsters[l].isTurret())
                        continue;
                    byte frame[] = monsters[l].getFrameData();
                    int l1 = monsters[l].getPosX() + frame[0];
                    int k1 = monsters[l].getPosY() + frame[1];
                    int l2 = l1 + frame[2];
                    int k2 = k1 + frame[3];
                    // Any one segment overlapping the monster box counts as a hit.
                    for (byte i1 = 0; i1 < nSegs; i1++)
                        if (collidesRect(Math.min(coords[i1][0], coords[i1][2]),
                                Math.max(coords[i1][0], coords[i1][2]), Math.min(coords[i1][1], coords[i1][3]), Math.max(coords[i1][1], coords[i1][3]),
                                l1, l2, k1, k2)) {
                            // A missile is reset by its first monster hit, so it damages at most
                            // one monster.
                            monsters[l].takeDamage(missiles[i].getDamage());
                            missiles[i].reset();
                            if (!monsters[l].isActive()) {
                                spawnParticle((byte) 1, monsters[l].getPosX(), monsters[l].getPosY(), 0);
                                score += monsters[l].getScoreValue();
                                spawnItem(monsters[l].getPosX(), monsters[l].getPosY());
                                break monsterLoop;
                            }
                            spawnParticle((byte) 3, (short) hitX, (short) hitY, 0);
                            break monsterLoop;
                        }

                }

            }
            // A missile that hit a monster has been reset by now and skips the boss.
            if (missiles[i].isActive()) {
                byte nSegs = missiles[i].getSegmentCount();
                short coords[][] = missiles[i].getPoints();
                if (boss.isActive()) {
                    byte frame[] = boss.getActiveFrame();
                    // Each boss part is four bytes of offsets from the boss position. The first
                    // part touched by any segment takes the hit.
                    bossLoop: for (int l = 0; l < frame.length / 4; l++) {
                        int i2 = boss.getX() + frame[l * 4];
                        int l1 = boss.getY() + frame[l * 4 + 1];
                        int i3 = i2 + frame[l * 4 + 2];
                        int l2 = l1 + frame[l * 4 + 3];
                        for (byte j2 = 0; j2 < nSegs; j2++)
                            if (collidesRect(Math.min(coords[j2][0], coords[j2][2]),
                                    Math.max(coords[j2][0], coords[j2][2]), Math.min(coords[j2][1], coords[j2][3]), Math.max(coords[j2][1], coords[j2][3]),
                                    i2, i3, l1, l2)) {
                                // Like a monster hit, the reset missile damages the boss once.
                                boss.takeDamage(missiles[i].getDamage());
                                missiles[i].reset();
                                if (!boss.isActive()) {
                                    spawnParticle((byte) 2, boss.getX(), boss.getY(), 0);
                                    spawnParticle((byte) 2, (short) (boss.getX() - 20), (short) (boss.getY() + 20), 3);
                                    spawnParticle((byte) 2, (short) (boss.getX() - 20), (short) (boss.getY() - 20), 6);
                                    spawnParticle((byte) 2, (short) (boss.getX() + 20), (short) (boss.getY() + 20), 9);
                                    spawnParticle((byte) 2, (short) (boss.getX() + 20), (short) (boss.getY() - 20), 12);
                                    score += boss.getScoreValue();
                                    if (boss.getType() != 4)
                                        pendingState = 1;
                                    else
                                        weather.startFinale();
                                } else {
                                    spawnParticle((byte) 3, (short) hitX, (short) hitY, 0);
                                }
                                break bossLoop;
                            }

                    }

                }
            }
        }

    }

    // Deactivates everything that left the screen so their pool slots free
    // up: effects, missiles, bullets and items past the screen edges.
    private void cullOffscreen() {
        // Margins are 30 pixels left, right and below, but 0 above. Anything whose bottom edge
        // goes above y = 0 is culled at once.
        int left = 0 - 30;
        int right = width + 30;
        int top = 0;
        // For example, with height 200 an object is culled once its top passes 230.
        int bottom = height + 30;
        int i;
        for (i = 0; i < effectCount; i++) {
            if (effects[i].isActive()) {
                short bounds[] = effects[i].getBounds();
                // Culled once wholly outside. A bullet at x -40 with width 8 ends at -32, which is
                // below -30, so it is removed.
                if (bounds[0] + bounds[2] < left || bounds[1] + bounds[3] < top ||
                        bounds[0] > right || bounds[1] > bottom)
                    effects[i].stop();
            }
        }

        // Missiles are reset, not stopped, which returns them to the player's pool.
        for (i = 0; i < missileCount; i++) {
            if (missiles[i].isActive()) {
                short coords[][] = missiles[i].getPoints();
                // Only the missile's first segment decides whether it is off screen.
                if (Math.max(coords[0][0], coords[0][2]) < left || Math.min(coords[0][0], coords[0][2]) > right ||
                        Math.max(coords[0][1], coords[0][3]) < top || Math.min(coords[0][1], coords[0][3]) > bottom)
                    missiles[i].reset();
            }
        }

        for (i = 0; i < bulletCount; i++) {
            if (bullets[i].isActive()) {
                short bounds[] = bullets[i].getBounds();
                if (bounds[0] + bounds[2] < left || bounds[1] + bounds[3] < top ||
                        bounds[0] > right || bounds[1] > bottom)
                    bullets[i].deactivate();
            }
        }

        for (i = 0; i < itemCount; i++) {
            if (items[i].isActive()) {
                short bounds[] = items[i].getBounds();
                // With item bounds {x1, x2, y1, y2}, this compares the right edge with left, the
                // bottom edge with top, and the left and top edges with right and bottom.
                if (bounds[1] < left || bounds[3] < top || bounds[0] > right || bounds[2] > bottom)
                    items[i].stop();
            }
        }

    }

    // Spawns a hit effect at a random point on every live target.
    private void spawnHitEffects() {
        // Each casting frame puts one type-3 particle at a random point inside every active
        // non-turret monster, while the particle pool lasts.
        for (byte i = 0; i < monsterCount; i++)
            if (monsters[i].isActive() && !monsters[i].isTurret()) {
                byte frame[] = monsters[i].getFrameData();
                int j = monsters[i].getPosX() + frame[0];
                int k = monsters[i].getPosY() + frame[1];
                int l = j + frame[2];
                int i1 = k + frame[3];
                // randomRange includes both ends, so the point can fall on the box's edges.
                spawnParticle((byte) 3, randomRange(j, l), randomRange(k, i1), 0);
            }

        // For the boss only the first box of getActiveFrame is used.
        if (boss.isActive()) {
            byte frame[] = boss.getActiveFrame();
            int j = boss.getX() + frame[0];
            int k = boss.getY() + frame[1];
            int l = j + frame[2];
            int i1 = k + frame[3];
            spawnParticle((byte) 3, randomRange(j, l), randomRange(k, i1), 0);
        }
    }

    // Deals 200 damage to every live monster and the boss.
    private void damageEveryone() {
        // Runs once per special, on the first frame after casting ends. Turrets are skipped, and
        // every other active monster takes 200 damage.
        for (byte i = 0; i < monsterCount; i++)
            if (monsters[i].isActive() && !monsters[i].isTurret()) {
                monsters[i].takeDamage((short) 200);
                if (!monsters[i].isActive()) {
                    spawnParticle((byte) 1, monsters[i].getPosX(), monsters[i].getPosY(), 0);
                    score += monsters[i].getScoreValue();
                    spawnItem(monsters[i].getPosX(), monsters[i].getPosY());
                } else {
                    // Survivors get a type-0 particle, which the single-target kill paths don't
                    // use.
                    spawnParticle((byte) 0, monsters[i].getPosX(), monsters[i].getPosY(), 0);
                }
            }

        // The boss takes the same 200 and, if it survives, gets the type-0 particle at its centre.
        if (boss.isActive()) {
            boss.takeDamage((short) 200);
            if (!boss.isActive()) {
                spawnParticle((byte) 2, boss.getX(), boss.getY(), 0);
                spawnParticle((byte) 2, (short) (boss.getX() - 20), (short) (boss.getY() + 20), 3);
                spawnParticle((byte) 2, (short) (boss.getX() - 20), (short) (boss.getY() - 20), 6);
                spawnParticle((byte) 2, (short) (boss.getX() + 20), (short) (boss.getY() + 20), 9);
                spawnParticle((byte) 2, (short) (boss.getX() + 20), (short) (boss.getY() - 20), 12);
                score += boss.getScoreValue();
                if (boss.getType() != 4) {
                    pendingState = 1;
                    return;
                }
                weather.startFinale();
            } else {
                // The centre, not the position, so the effect sits on the middle of the boss.
                spawnParticle((byte) 0, boss.getCenterX(), boss.getCenterY(), 0);
            }
        }
    }

    // Deals 50 damage to each listed target; -1 stands for the boss, other
    // entries index the monster pool.
    private void damageSprites(byte[] hits, byte hitCount) {
        // hitCount bounds the loop, so entries past it in the array are ignored. A monster index
        // must lie within the monster pool.
        for (byte h = 0; h < hitCount; h++) {
            // -1 marks the boss. It is only damaged if still active, so an entry for a boss that
            // is already dead does nothing.
            if (hits[h] == -1) {
                if (boss.isActive()) {
                    boss.takeDamage((short) 50);
                    if (!boss.isActive()) {
                        spawnParticle((byte) 2, boss.getX(), boss.getY(), 0);
                        spawnParticle((byte) 2, (short) (boss.getX() - 20), (short) (boss.getY() + 20), 3);
                        spawnParticle((byte) 2, (short) (boss.getX() - 20), (short) (boss.getY() - 20), 6);
                        spawnParticle((byte) 2, (short) (boss.getX() + 20), (short) (boss.getY() + 20), 9);
                        spawnParticle((byte) 2, (short) (boss.getX() + 20), (short) (boss.getY() - 20), 12);
                        score += boss.getScoreValue();
                        if (boss.getType() != 4)
                            pendingState = 1;
                        else
                            weather.startFinale();
                    } else {
                        spawnParticle((byte) 0, boss.getCenterX(), boss.getCenterY(), 0);
                    }
                }
            } else if (monsters[hits[h]].isActive() && !monsters[hits[h]].isTurret()) {
                // Turrets and inactive monsters in the list are skipped, so a target killed since
                // the scan takes no further damage.
                monsters[hits[h]].takeDamage((short) 50);
                if (!monsters[hits[h]].isActive()) {
                    spawnParticle((byte) 1, monsters[hits[h]].getPosX(), monsters[hits[h]].getPosY(), 0);
                    score += monsters[hits[h]].getScoreValue();
                    spawnItem(monsters[hits[h]].getPosX(), monsters[hits[h]].getPosY());
                } else {
                    // A survivor gets the same type-0 particle as in damageEveryone.
                    spawnParticle((byte) 0, monsters[hits[h]].getPosX(), monsters[hits[h]].getPosY(), 0);
                }
            }
        }
    }

    // Axis-aligned overlap test; the overlap midpoint is stored in
    // hitX/hitY for effect placement.
    private boolean collideRect(int ax1, int ax2, int ay1, int ay2, int bx1, int bx2, int by1, int by2) {
        // Edges are inclusive, so boxes that only touch still count. Arguments are edges, not
        // sizes: x1, x2 and y1, y2 for a, then the same for b.
        if (ax1 <= bx2 && ax2 >= bx1 && ay1 <= by2 && ay2 >= by1) {
            // If a's start lies in b, the midpoint runs to a's end or to b's end. Otherwise it is
            // (ax2 + bx1) / 2. For example, a [0,10] against b [5,20] gives 7, and a [15,30]
            // against the same b gives 17. When b lies inside a, as with a [0,30] and b [10,20],
            // the result is 20.
            if (ax1 <= bx2 && ax1 >= bx1) {
                if (ax2 <= bx2 && ax2 >= bx1)
                    hitX = (ax1 + ax2) / 2;
                else
                    hitX = (ax1 + bx2) / 2;
            } else {
                hitX = (ax2 + bx1) / 2;
            }
            // The y axis follows the same three cases as x.
            if (ay1 <= by2 && ay1 >= by1) {
                if (ay2 <= by2 && ay2 >= by1)
                    hitY = (ay1 + ay2) / 2;
                else
                    hitY = (ay1 + by2) / 2;
            } else {
                hitY = (ay2 + by1) / 2;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Calls collideRect unchanged, so missile hits also update hitX and hitY.
     */
    private boolean collidesRect(int ax1, int ax2, int ay1, int ay2, int bx1, int bx2, int by1, int by2) {
        return collideRect(ax1, ax2, ay1, ay2, bx1, bx2, by1, by2);
    }

    /**
     * Takes the absolute value of a random int, reduces it modulo the span max - min + 1 and adds
     * min. randomRange(0, 49) therefore has 50 possible results, which / 25 splits into 0 and 1.
     */
    private short randomRange(int min, int max) {
        return (short) (Math.abs(random.nextInt()) % ((max - min) + 1) + min);
    }
}
