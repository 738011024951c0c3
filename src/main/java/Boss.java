/*
 * Runs one boss enemy of a vertical or horizontal shooter stage: spawn loads its stats and shared
 * sprite tables, and the host then calls render once per frame to move, draw, animate and fire.
 * During entry, render nudges the boss along a fixed direction and loops each slot's first
 * animation; startAttackPhase switches drawParts to stepping through each slot's animation
 * sequence and turns on updateBehavior, whose type-specific patterns read the animation state to
 * time their shots. The position x,y is shared: drawParts adds frame offsets to it and
 * updateBehavior adds velocity. Shots go into a pool shared with other code, aimed shots use the
 * last point given to setTarget, and takeDamage starts a countdown that ends in release.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the state of a single boss; an instance is reused by calling spawn again after release,
 * and only the bullet pool and its size are fixed at construction.
 */
public final class Boss {

	/**
	 * Bounds for the behaviour's bounce tests, the height limit of a drawn downward beam, the clip
	 * reset in drawRegion, and the values handed to every spawned bullet.
	 */
	private short stageWidth;
	private short stageHeight;
	/**
	 * Camera position of the current call; drawRegion uses only the axis chosen by mode.
	 */
	private short cameraX;
	private short cameraY;

	/** Boss type; index into the shared boss data tables. */
	private byte type;

	/** Scroll axis: 0 applies the camera X offset, otherwise the camera Y offset. */
	private byte mode;

	/**
	 * Not read here apart from being passed unchanged to every bullet this boss spawns.
	 */
	private short extent;
	/**
	 * Loaded from bossStats row 0 at spawn and only lowered by takeDamage; reaching zero or below
	 * ends the active state.
	 */
	private short health;
	/**
	 * Loaded at spawn and only read through getContactDamage; the boss itself never applies it.
	 */
	private short contactDamage;
	/**
	 * Loaded at spawn and only read through getScoreValue.
	 */
	private short scoreValue;

	/** X position in stage-local pixels. */
	private short x;

	/** Y position in stage-local pixels. */
	private short y;

	/**
	 * Per-frame velocity added to x at the end of updateBehavior, so it acts only in the attack
	 * phase; types 0, 1 and 3 zero it each frame, while types 2, 4 and 5 set it on tick 0 and flip
	 * its sign at their movement bounds.
	 */
	private byte velX;
	/**
	 * Vertical counterpart of velX, added to y at the end of updateBehavior with the same per-type
	 * rules.
	 */
	private byte velY;

	/**
	 * Per-tick change added to aimX by the type 1 sweeping stream; its sign is flipped at
	 * sub-ticks 3 and 6 of each 15-tick window.
	 */
	private byte stepX;
	/**
	 * Per-tick change added to aimY by the type 1 sweeping stream; set to 1 at the window start
	 * and to -1 at sub-ticks 3 and 6.
	 */
	private byte stepY;

	/**
	 * True from spawn until health drops to zero or below, or release runs; while it is false and
	 * removed is still false, render runs the fade countdown instead of the behaviour.
	 */
	private boolean active;
	/**
	 * Starts true and is set true again at the end of the fade, so it marks a boss that is neither
	 * alive nor fading; spawn clears it.
	 */
	private boolean removed;

	/** Frames elapsed since defeat, used to delay {@link #release()}. */
	private byte fadeTimer;

	/**
	 * Set by startAttackPhase(). It stops entry movement, turns on the behaviour, tick counting and
	 * sequence advance.
	 */
	private boolean attackPhase;

	/** Frame counter of the attack phase, used for attack-timing sequences. */
	private int tick;

	/**
	 * Sheet that every body part region is cut from.
	 */
	private Image sprite;
	/**
	 * Sheet used for the beam segments and also handed to each spawned bullet.
	 */
	private Image effectImage;

	/** Animation frame data: [animId][frameIndex * 4 + {partSetId, duration, dx, dy}]. */
	private byte[][] frameTable;

	/** Sprite parts per part set: [partSetId][part][{regionId, dx, dy}]. */
	private short[][][] partTable;

	/** Source regions of sprite parts: [regionId][{sx, sy, w, h}]. */
	private short[][] regionTable;

	/** Number of animation slots (body parts) composing this boss. */
	private byte partCount;

	/** Read-cursor into each slot's animation sequence (entry 0 is the initial animation). */
	private byte[] sequenceIndex;

	/** Animation ID sequences per slot. */
	private byte[][] animations;

	/** Current animation ID per slot. */
	private byte[] currentAnim;

	/** Number of frames in the current animation per slot. */
	private byte[] animLength;

	/** Current frame index within the current animation per slot. */
	private byte[] animFrame;

	/** Tick counter within the current frame per slot. */
	private byte[] frameTick;

	/** Firing point X offset from the boss position. */
	private short offsetX;

	/** Firing point Y offset from the boss position. */
	private short offsetY;

	/** Last computed aim X direction toward target. */
	private byte aimX;

	/** Last computed aim Y direction toward target. */
	private byte aimY;

	/** World-local X target to aim toward. */
	private short targetX;

	/** Stage-local Y target to aim toward. */
	private short targetY;

	/** Per-phase firing cycle counter. */
	private int attackCount;

	/** Last used animation ID, for trigger-on-change logic. */
	private byte lastPattern = -1;

	/** Gun barrel positions: index 0-3. */
	private byte[] gunOffsetX = new byte[4];

	/**
	 * Paired with gunOffsetX by index; both arrays are filled by the type 4 random layout pick,
	 * which runs earlier in the same frame as the first shot that reads them.
	 */
	private byte[] gunOffsetY = new byte[4];

	/** Beam effect in progress. */
	private boolean attacking;

	/** Beam length in segments; grows each frame. */
	private short beamLength;

	/** Beam origin X offset from the boss position. */
	private short attackX;

	/** Beam origin Y offset from the boss position. */
	private short attackY;

	/** Beam direction: 0 = downward, 1 = leftward. */
	private byte beamDirection;

	/** Animation frame data reference: [frameId][frameIndex][{dx,dy,w,h}]. */
	private byte[][][] frameData;

	/** Number of bullets in the pool. */
	public byte poolSize;

	/** Reference to global bullet pool. */
	public Bullet[] bullets;

	/**
	 * Source for randomRange, used by types 0, 2, 4 and 5 to vary shots and barrel layouts.
	 */
	private Random rng;

	/**
	 * Keeps a reference to the caller's bullet array; fireBullet reuses its inactive entries
	 * rather than creating bullets.
	 */
	public Boss(Bullet[] pool, byte poolSize) {
		rng = new Random();
		this.bullets = pool;
		this.poolSize = poolSize;
		// The boss starts inactive and removed, the same state release leaves, so isRemoved
		// reports true until the first spawn.
		active = false;
		attackPhase = false;
		removed = true;
	}

	/** Random byte in [min..max]. */
	private byte randomRange(int min, int max) {
		// The span max - min + 1 sets the modulus, and min shifts the result; for min -4 and max 4
		// the span is 9, the remainder lies in 0..8 and the result in -4..4. Every range used in
		// this class stays within -4..125, so the byte cast keeps the value.
		return (byte) (Math.abs(rng.nextInt()) % (max - min + 1) + min);
	}

	/**
	 * Order matters: type and frameTable must be set before initAnimations, which reads the type's
	 * sequences and frame counts. Health, contact damage and score value come from rows 0, 1 and 2
	 * of bossStats. attackPhase is cleared by release, not here.
	 */
	public final void spawn(short stageW, short stageH, byte bossType, byte spawnMode,
			short spawnExtent, short spawnX, short spawnY, Image bossImg, Image fxImg,
			byte[][] frameTable, short[][][] partTable, short[][] regionTable, byte[][][] frameDataArr) {
		// Stage size is taken first because later frames use it for bounds, clipping and bullet
		// spawns.
		stageWidth = stageW;
		stageHeight = stageH;
		type = bossType;
		mode = spawnMode;
		extent = spawnExtent;
		health = GameData.bossStats[0][bossType];
		contactDamage = GameData.bossStats[1][bossType];
		scoreValue = GameData.bossStats[2][bossType];
		x = spawnX;
		y = spawnY;
		// Brings the boss back to life; these flags let render draw it and keep the fade branch
		// and the beam from running.
		active = true;
		removed = false;
		// Resetting tick to 0 is what lets types 2, 4 and 5 assign their starting velocity on the
		// first attack-phase frame, and what aligns every tick-modulo schedule to the start of the
		// attack.
		tick = 0;
		attacking = false;
		sprite = bossImg;
		effectImage = fxImg;
		this.frameTable = frameTable;
		this.partTable = partTable;
		this.regionTable = regionTable;
		// Allocates the per-slot animation arrays, sized by the number of sequence rows for this
		// type, and starts every slot on its first animation.
		initAnimations();
		// Type 3 steps this counter at tick 0 of the attack, so its first pattern is pattern 1;
		// types 0 and 1 use it as a volley counter.
		attackCount = 0;
		// Stored after initAnimations, which never reads it; the frame queries and centre getters
		// index into it.
		frameData = frameDataArr;
	}

	/** Ends the entry movement and starts the attack behaviour. */
	public final void startAttackPhase() {
		// From the next render on, entry movement stops, slots follow their full animation
		// sequences, and updateBehavior plus the tick counter run each frame.
		attackPhase = true;
	}

	/** Release all resources. */
	public final void release() {
		// Every table reference is dropped, so spawn must run again before render or any of the
		// frame and centre queries are used.
		removed = true;
		active = false;
		attackPhase = false;

		sprite = null;
		effectImage = null;
		frameTable = null;
		partTable = null;
		regionTable = null;
		sequenceIndex = null;
		animations = null;
		currentAnim = null;
		animLength = null;
		animFrame = null;
		frameTick = null;
		frameData = null;
	}

	/** Main update and render, called once per frame. */
	public final void render(Graphics g, short camX, short camY) {
		// Entry movement runs only until startAttackPhase(). Types 0 and 2 move down 1 px per call,
		// type 1 moves left 1 px, type 3 moves left 4 px, and type 4 and any other type rely only
		// on animation frame offsets.
		if (!attackPhase) {
			// Entry movement happens before drawing, so this frame's parts are drawn at the moved
			// position.
			switch (type) {
				case 0:
					y++;
					break;
				case 1:
					x--;
					break;
				case 2:
					y++;
					break;
				case 3:
					x -= 4;
					break;
				case 4:
					break;
			}
		}

		// Stored for the drawRegion calls made during this render only; the next render replaces
		// them.
		cameraX = camX;
		cameraY = camY;

		// Draws and animates even while fading, so a defeated boss stays visible for the fade
		// frames; it also shifts x and y by the current frame offsets of each slot.
		drawParts(g);

		// non-active state: fade out countdown
		if (!active && !removed) {
			// takeDamage sets fadeTimer to 0, and each render adds 1 here, so release runs on the
			// 11th render after defeat, when the count first exceeds 10.
			fadeTimer++;
			if (fadeTimer > 10) {
				removed = true;
				release();
			}
			// Skipping the rest means a defeated boss draws no beam, fires nothing, stops moving
			// by velocity and stops counting ticks.
			return;
		}
		// Drawn after the body parts, so the beam appears on top of them.
		drawAttackEffect(g);

		if (attackPhase) {
			// The behaviour sees tick 0 on the first attack-phase frame because the increment
			// follows the call.
			updateBehavior();
			tick++;
		}
	}


	/** Set the point to aim at. */
	public final void setTarget(short targetWorldX, short targetY) {
		// Only stored; computeAim reads it later, so aimed shots use whatever target was set last
		// before their firing frame.
		targetX = targetWorldX;
		this.targetY = targetY;
	}

	/** Compute normalized aim direction toward (targetX, targetY). */
	private void computeAim() {
		// The aim origin is the boss position plus offsetX and offsetY, so every caller sets the
		// offset first. On a shared axis the result is exactly 8 along the other axis; otherwise
		// each difference is scaled by 8 over the integer distance. For example dx 30 and dy 40
		// give distance 50, aimX 240 / 50 = 4 and aimY 320 / 50 = 6. Since the floored distance is
		// at least each absolute difference, each component stays in -8..8, and the distance is at
		// least 1 in the last branch.
		if (targetX == x + offsetX) {
			aimX = 0;
			aimY = (byte) ((targetY < y + offsetY) ? -8 : 8);
		} else if (targetY == y + offsetY) {
			aimX = (byte) ((targetX < x + offsetX) ? -8 : 8);
			aimY = 0;
		} else {
			int dist = integerSqrt(
					(targetX - (x + offsetX)) * (targetX - (x + offsetX))
							+ (targetY - (y + offsetY)) * (targetY - (y + offsetY)));
			aimX = (byte) ((targetX - (x + offsetX)) * 8 / dist);
			aimY = (byte) ((targetY - (y + offsetY)) * 8 / dist);
		}
	}

	/**
	 * Index used by render and updateBehavior to choose movement and attack patterns.
	 */
	public final byte getType() {
		return type;
	}

	/**
	 * Boss origin in stage-local pixels, including the frame offsets drawParts has added and any
	 * velocity applied.
	 */
	public final short getX() {
		return x;
	}

	public final short getY() {
		return y;
	}

	/**
	 * Centre from a box row {dx, dy, w, h} relative to the origin: x + dx + w / 2. Types 0 and 1
	 * follow the current frame of slot 1, types 2 to 4 use box [0][0], other types box [0][1]. For
	 * dx -20 and w 40 the centre is x itself. frameData must be set, so this holds only between
	 * spawn and release.
	 */
	public final short getCenterX() {
		switch (type) {
			case 0:
			case 1:
				return (short) (x + frameData[currentAnim[1]][animFrame[1]][0]
						+ (frameData[currentAnim[1]][animFrame[1]][2]) / 2);
			case 2:
			case 3:
				return (short) (x + frameData[0][0][0] + (frameData[0][0][2]) / 2);
			case 4:
				return (short) (x + frameData[0][0][0] + (frameData[0][0][2]) / 2);
			default:
				return (short) (x + frameData[0][1][0] + (frameData[0][1][2]) / 2);
		}
	}

	/**
	 * Same box choice as getCenterX on the vertical axis: y + dy + h / 2, so dy -10 and h 30 give
	 * y + 5.
	 */
	public final short getCenterY() {
		switch (type) {
			case 0:
			case 1:
				return (short) (y + frameData[currentAnim[1]][animFrame[1]][1]
						+ (frameData[currentAnim[1]][animFrame[1]][3]) / 2);
			case 2:
			case 3:
				return (short) (y + frameData[0][0][1] + (frameData[0][0][3]) / 2);
			case 4:
				return (short) (y + frameData[0][0][1] + (frameData[0][0][3]) / 2);
			default:
				return (short) (y + frameData[0][1][1] + (frameData[0][1][3]) / 2);
		}
	}

	/**
	 * Damage value for a collision with the boss body; this class never applies it.
	 */
	public final short getContactDamage() {
		return contactDamage;
	}

	public final boolean isActive() {
		return active;
	}

	/**
	 * True before the first spawn and once the fade has finished, so a caller can tell an idle
	 * boss from one still fading.
	 */
	public final boolean isRemoved() {
		return removed;
	}

	/**
	 * Points value taken from bossStats row 2 at spawn.
	 */
	public final short getScoreValue() {
		return scoreValue;
	}

	/**
	 * Returns the same {dx, dy, w, h} box the centre getters use; the array is the table row
	 * itself, so writing to it changes the boss's data.
	 */
	public final byte[] getCurrentFrame() {
		switch (type) {
			case 0:
			case 1:
				return frameData[currentAnim[1]][animFrame[1]];
			case 2:
			case 3:
				return frameData[0][0];
			case 4:
				return frameData[0][0];
			default:
				return frameData[0][1];
		}
	}

	/**
	 * Selects the box exactly as getCurrentFrame does, for every type.
	 */
	public final byte[] getActiveFrame() {
		switch (type) {
			case 0:
			case 1:
				return frameData[currentAnim[1]][animFrame[1]];
			case 2:
			case 3:
				return frameData[0][0];
			case 4:
				return frameData[0][0];
			default:
				return frameData[0][1];
		}
	}

	/**
	 * True from the frame a beam starts until a behaviour step clears it; drawAttackEffect and
	 * getBounds both depend on this flag and on the beam fields.
	 */
	public final boolean isAttacking() {
		return attacking;
	}

	/**
	 * Returns a 4-element array {x1, y1, x2, y2} for the current beam hitbox.
	 */
	public final short[] getBounds() {
		// Bounds are in the same stage-local coordinates as x and y, with no camera offset. The
		// downward box is beamLength segments tall, whatever the stage height.
		short[] bounds = new short[4];
		// Downward: the box starts at the beam origin shifted left by column 4 of row 6, is column
		// 2 wide, and grows by one column-3 segment per unit of beamLength, so a length of 10
		// gives ten segment heights. Leftward: the right edge is the origin, the left edge is
		// beamLength column-2 widths away, and the top is raised by column 5 of row 7.
		if (beamDirection == 0) {
			// Downward beam
			bounds[0] = (short) (x + attackX - GameData.effectRegions[6][4]);
			bounds[2] = (short) (bounds[0] + GameData.effectRegions[6][2]);
			bounds[1] = (short) (y + attackY);
			bounds[3] = (short) (bounds[1] + beamLength * GameData.effectRegions[6][3]);
		} else {
			// Leftward beam
			bounds[0] = (short) (x + attackX - beamLength * GameData.effectRegions[7][2]);
			bounds[2] = (short) (x + attackX);
			bounds[1] = (short) (y + attackY - GameData.effectRegions[7][5]);
			bounds[3] = (short) (bounds[1] + GameData.effectRegions[7][3]);
		}
		return bounds;
	}

	/**
	 * Reduce boss health; sets inactive and arms fade-out timer at zero.
	 */
	public final void takeDamage(short amount) {
		// Each hit lowers health by the given amount with no lower limit. Each further hit while
		// health stays at or below zero sets fadeTimer back to 0, which delays release again.
		health -= amount;
		if (health <= 0) {
			active = false;
			fadeTimer = 0;
		}
	}

	/** Render the beam effect each frame. */
	private void drawAttackEffect(Graphics g) {
		// Beams are started by updateBehavior, which runs after this call in the same render, so a
		// new beam draws nothing on the following frame (length 0), then 5 segments, then 10,
		// growing 5 each frame.
		if (attacking) {
			if (beamDirection == 0) {
				// Downward beam
				int atkIdx = (type == 2) ? 6 : 9;
				// Draws no more segments than reach the stage bottom plus two; for stage height
				// 320, beam top 100 and segment height 10 the cap is (320 - 100) / 10 + 2 = 24
				// segments, however long beamLength gets.
				for (int i = 0; i < Math.min(beamLength,
						(stageHeight - y - attackY) / GameData.effectRegions[atkIdx][3] + 2); i++) {
					drawRegion(g,
							effectImage,
							GameData.effectRegions[atkIdx][0],
							GameData.effectRegions[atkIdx][1],
							GameData.effectRegions[atkIdx][2],
							GameData.effectRegions[atkIdx][3],
							x + attackX - GameData.effectRegions[atkIdx][4],
							y + attackY + i * GameData.effectRegions[atkIdx][3]);
				}
			} else {
				// Leftward beam
				for (int i = 0; i < Math.min(beamLength,
						(x + attackX) / GameData.effectRegions[7][3] + 2); i++) {
					// Segments are laid right to left: segment i ends where segment i - 1 starts,
					// so segment 0 sits directly left of the origin.
					drawRegion(g,
							effectImage,
							GameData.effectRegions[7][0],
							GameData.effectRegions[7][1],
							GameData.effectRegions[7][2],
							GameData.effectRegions[7][3],
							x + attackX - (i + 1) * GameData.effectRegions[7][2],
							y + attackY - GameData.effectRegions[7][5]);
				}
			}
			// The length keeps growing while attacking, past the drawn cap; getBounds uses this
			// uncapped length.
			beamLength += 5;
		}
	}

	/**
	 * Render every animation slot in order and advance its frame.
	 */
	private void drawParts(Graphics g) {
		// Slots are handled in order, and each adds its frame offset to the shared origin before
		// drawing, so a later slot is drawn at a position already moved by the earlier slots in
		// this same call.
		for (byte slot = 0; slot < partCount; slot++) {
			// Frame data accumulates each slot's offset into the boss origin (write-back)
			x += frameTable[currentAnim[slot]][animFrame[slot] * 4 + 2];
			y += frameTable[currentAnim[slot]][animFrame[slot] * 4 + 3];

			// Column 0 of the current frame record picks the part set; each part row gives a
			// region id and a draw offset from the origin.
			short[][] parts = partTable[frameTable[currentAnim[slot]][animFrame[slot] * 4]];
			int count = parts.length;
			// Type 4 draws slots 1 and 2 five times at fixed offsets.
			if (type == 4 && (slot == 1 || slot == 2)) {
				// Slot 1 repeats every part at five fixed offsets, and slot 2 at five others;
				// these ten positions are the same offsets type 4 uses as gun barrel positions in
				// updateBehavior.
				if (slot == 1) {
					for (int i = 0; i < count; i++) {
						drawRegion(g,
								sprite,
								regionTable[parts[i][0]][0],
								regionTable[parts[i][0]][1],
								regionTable[parts[i][0]][2],
								regionTable[parts[i][0]][3],
								x + 9 + parts[i][1],
								y - 28 + parts[i][2]);
						drawRegion(g,
								sprite,
								regionTable[parts[i][0]][0],
								regionTable[parts[i][0]][1],
								regionTable[parts[i][0]][2],
								regionTable[parts[i][0]][3],
								x + 9 + parts[i][1],
								y - 14 + parts[i][2]);
						drawRegion(g,
								sprite,
								regionTable[parts[i][0]][0],
								regionTable[parts[i][0]][1],
								regionTable[parts[i][0]][2],
								regionTable[parts[i][0]][3],
								x + 16 + parts[i][1],
								y + 8 + parts[i][2]);
						drawRegion(g,
								sprite,
								regionTable[parts[i][0]][0],
								regionTable[parts[i][0]][1],
								regionTable[parts[i][0]][2],
								regionTable[parts[i][0]][3],
								x + 16 + parts[i][1],
								y + 22 + parts[i][2]);
						drawRegion(g,
								sprite,
								regionTable[parts[i][0]][0],
								regionTable[parts[i][0]][1],
								regionTable[parts[i][0]][2],
								regionTable[parts[i][0]][3],
								x + 16 + parts[i][1],
								y + 36 + parts[i][2]);
					}
				} else {
					// Slot 2 copies, at the five left-side offsets.
					for (int i = 0; i < count; i++) {
						drawRegion(g,
								sprite,
								regionTable[parts[i][0]][0],
								regionTable[parts[i][0]][1],
								regionTable[parts[i][0]][2],
								regionTable[parts[i][0]][3],
								x - 15 + parts[i][1],
								y - 26 + parts[i][2]);
						drawRegion(g,
								sprite,
								regionTable[parts[i][0]][0],
								regionTable[parts[i][0]][1],
								regionTable[parts[i][0]][2],
								regionTable[parts[i][0]][3],
								x - 15 + parts[i][1],
								y - 13 + parts[i][2]);
						drawRegion(g,
								sprite,
								regionTable[parts[i][0]][0],
								regionTable[parts[i][0]][1],
								regionTable[parts[i][0]][2],
								regionTable[parts[i][0]][3],
								x - 15 + parts[i][1],
								y + 1 + parts[i][2]);
						drawRegion(g,
								sprite,
								regionTable[parts[i][0]][0],
								regionTable[parts[i][0]][1],
								regionTable[parts[i][0]][2],
								regionTable[parts[i][0]][3],
								x - 7 + parts[i][1],
								y + 20 + parts[i][2]);
						drawRegion(g,
								sprite,
								regionTable[parts[i][0]][0],
								regionTable[parts[i][0]][1],
								regionTable[parts[i][0]][2],
								regionTable[parts[i][0]][3],
								x - 7 + parts[i][1],
								y + 39 + parts[i][2]);
					}
				}
			} else {
				// Every other type and slot draws each part once at the origin plus the part
				// offset.
				for (int i = 0; i < count; i++) {
					drawRegion(g,
							sprite,
							regionTable[parts[i][0]][0],
							regionTable[parts[i][0]][1],
							regionTable[parts[i][0]][2],
							regionTable[parts[i][0]][3],
							x + parts[i][1],
							y + parts[i][2]);
				}
			}

			// The tick advances after the frame is drawn; column 1 of the frame record is its
			// duration, so a duration of 3 keeps a frame on screen for 3 renders, and 0 or 1 for a
			// single render.
			frameTick[slot]++;
			if (frameTick[slot] >= frameTable[currentAnim[slot]][animFrame[slot] * 4 + 1]) {
				frameTick[slot] = 0;
				animFrame[slot]++;
				if (animFrame[slot] == animLength[slot]) {
					// Before startAttackPhase() the animation just loops. In the attack phase the
					// slot plays the next ID from its sequence. The cursor wraps to 1, so entry 0
					// plays only once, from spawn.
					if (!attackPhase) {
						animFrame[slot] = 0;
					} else {
						// The new animation starts at frame 0 with a zero tick, and only then is
						// the cursor moved on; a cursor of 4 in a 6-entry sequence plays entry 4
						// and leaves the cursor at 5.
						startAnimation(slot, animations[slot][sequenceIndex[slot]]);
						sequenceIndex[slot]++;
						if (sequenceIndex[slot] >= animations[slot].length) {
							sequenceIndex[slot] = 1;
						}
					}
				} else {
					// In the attack phase only, since the cursor moves only there, type 0 slot 1
					// with a cursor in 32..41 jumps to its next sequence entry as soon as frame 13
					// begins, so those animations never play past frame 13.
					if (type == 0 && slot == 1 && sequenceIndex[slot] > 31 && sequenceIndex[slot] <= 41
							&& animFrame[slot] == 13) {
						startAnimation(slot, animations[slot][sequenceIndex[slot]]);
						sequenceIndex[slot]++;
						if (sequenceIndex[slot] >= animations[slot].length) {
							sequenceIndex[slot] = 1;
						}
					} else if (type == 0 && slot == 1 && animFrame[slot] == 1 && !attackPhase) {
						animFrame[slot] = 0;
					}
				}
			}
		}
		// Type 3 draws a row of six tiles 16 px apart above and left of the origin, then marks one
		// tile for 15 ticks just before that tile's downward beam starts in updateBehavior. For
		// tick % 360 = 80, the second test holds and tile 1 is marked; its beam starts at 90.
		// Window edges overlap (75 is in both the first and second tests), and the earlier test
		// wins, so at 75 tile 0 is marked.
		if (type == 3) {
			for (int i = 0; i < 6; i++) {
				drawRegion(g, sprite, 66, 138, 16, 25, x - 136 + i * 16, y - 89);
			}
			if ((tick % 360 >= 60 && tick % 360 <= 75) || (tick % 360 >= 285 && tick % 360 <= 300)) {
				drawRegion(g, sprite, 66, 171, 16, 25, x - 136 + 0, y - 89);
			} else if ((tick % 360 >= 75 && tick % 360 <= 90) || (tick % 360 >= 270 && tick % 360 <= 285)) {
				drawRegion(g, sprite, 66, 171, 16, 25, x - 136 + 1 * 16, y - 89);
			} else if ((tick % 360 >= 90 && tick % 360 <= 105) || (tick % 360 >= 255 && tick % 360 <= 270)) {
				drawRegion(g, sprite, 66, 171, 16, 25, x - 136 + 2 * 16, y - 89);
			} else if ((tick % 360 >= 105 && tick % 360 <= 120) || (tick % 360 >= 240 && tick % 360 <= 255)) {
				drawRegion(g, sprite, 66, 171, 16, 25, x - 136 + 3 * 16, y - 89);
			} else if ((tick % 360 >= 120 && tick % 360 <= 135) || (tick % 360 >= 225 && tick % 360 <= 240)) {
				drawRegion(g, sprite, 66, 171, 16, 25, x - 136 + 4 * 16, y - 89);
			} else if ((tick % 360 >= 135 && tick % 360 <= 150) || (tick % 360 >= 210 && tick % 360 <= 225)) {
				drawRegion(g, sprite, 66, 171, 16, 25, x - 136 + 5 * 16, y - 89);
			}
		}
	}

	/** Begin a new animation sequence on the given slot. */
	private void startAnimation(byte slot, byte animId) {
		// Also called directly by the type 1 and type 2 behaviours; that restarts the slot's
		// animation without moving its sequence cursor.
		currentAnim[slot] = animId;
		// Each frame record is 4 bytes, so a 24-byte row gives an animation of 6 frames.
		animLength[slot] = (byte) (frameTable[currentAnim[slot]].length / 4);
		animFrame[slot] = 0;
		frameTick[slot] = 0;
	}

	/** Initialize animation sequence arrays from boss type data. */
	private void initAnimations() {
		// The boss type's table row holds one animation sequence per slot, so the number of rows
		// sets how many slots are drawn.
		animations = GameData.bossAnimations[type];
		partCount = (byte) animations.length;

		currentAnim = new byte[partCount];
		animLength = new byte[partCount];
		animFrame = new byte[partCount];
		frameTick = new byte[partCount];
		sequenceIndex = new byte[partCount];
		for (byte slot = 0; slot < partCount; slot++) {
			// Entry 0 is the start animation; the cursor begins at 1 so the first sequence step
			// plays entry 1.
			startAnimation(slot, animations[slot][0]);
			sequenceIndex[slot] = 1;
		}
	}

	/** Activate the first inactive bullet in the pool. */
	private void fireBullet(byte frameId, short bulletX, short bulletY, byte velX, byte velY) {
		// Takes the first free bullet. If every pooled bullet is active, the shot is silently
		// dropped. Each bullet gets this boss's mode and extent values.
		for (byte slot = 0; slot < poolSize; slot++) {
			if (!bullets[slot].isActive()) {
				// Velocity bytes go through unchanged; the bullet also gets the stage size and
				// this boss's effect sheet.
				bullets[slot].spawn(stageWidth,
						stageHeight,
						frameId,
						mode,
						extent,
						bulletX,
						bulletY,
						velX,
						velY,
						effectImage);
				return;
			}
		}
	}

	/** Per-frame movement, attack firing, and state transitions per boss type. */
	private void updateBehavior() {
		// Behaviour runs after drawParts in the same render, so animation checks here see the
		// frame and tick that drawParts just set; frameTick 0 means the frame began this render.
		// Types outside 0..5 run no branch but still move by their current velocity.
		switch (type) {
			case 0: // type 0: stationary
				// Zero velocity keeps the closing position update from moving this type; only
				// animation frame offsets move it.
				velX = 0;
				velY = 0;

				// attackCount counts shots within one run of a slot 1 animation and restarts
				// whenever that animation changes.
				if (lastPattern != currentAnim[1]) {
					attackCount = 0;
				}
				// Animation 6 fires one shot at the start of each of frames 0..7: straight down on
				// 0 and 4, left-down on 1, 2 and 3, right-down on 5, 6 and 7. The bullet frame id
				// alternates with attackCount, 1 on even counts and 4 on odd, so the first shot
				// uses 1 and the second 4.
				if (currentAnim[1] == 6) {
					if (frameTick[1] == 0) {
						switch (animFrame[1]) {
							case 0:
							case 4:
								fireBullet((byte) (attackCount % 2 == 0 ? 1 : 4), (short) (x - 1), (short) (y + 34),
										(byte) 0, (byte) 8);
								break;
							case 1:
							case 3:
								fireBullet((byte) (attackCount % 2 == 0 ? 1 : 4), (short) (x - 1), (short) (y + 34),
										(byte) (-4), (byte) 6);
								break;
							case 2:
								fireBullet((byte) (attackCount % 2 == 0 ? 1 : 4), (short) (x - 1), (short) (y + 34),
										(byte) (-5), (byte) 5);
								break;
							case 5:
							case 7:
								fireBullet((byte) (attackCount % 2 == 0 ? 1 : 4), (short) (x - 1), (short) (y + 34),
										(byte) 4, (byte) 6);
								break;
							case 6:
								fireBullet((byte) (attackCount % 2 == 0 ? 1 : 4), (short) (x - 1), (short) (y + 34),
										(byte) 5, (byte) 5);
								break;
						}

						// Counted once per started frame, also for frames past 7 that fire
						// nothing, which can shift the id alternation.
						attackCount++;
					}
				}
				else if (currentAnim[1] == 5) {
					// Animation 5 shoots from a fixed muzzle offset of (33, 19).
					offsetX = 33;
					offsetY = 19;
					// aim at the target
					computeAim();
					// The first 10 volleys, one every 15 ticks, are five aimed bullets in a cross
					// of points 5 px apart, so they take at least 135 ticks; after that a fixed
					// seven-bullet fan from (-6, 4) to (6, 4) goes out every 3 ticks.
					if (attackCount < 10 && tick % 15 == 0) {
						fireBullet((byte) 4,
								(short) (x + offsetX),
								(short) (y + offsetY),
								aimX,
								aimY);
						fireBullet((byte) 4,
								(short) (x + offsetX - 5),
								(short) (y + offsetY - 5),
								aimX,
								aimY);
						fireBullet((byte) 4,
								(short) (x + offsetX - 5),
								(short) (y + offsetY + 5),
								aimX,
								aimY);
						fireBullet((byte) 4,
								(short) (x + offsetX + 5),
								(short) (y + offsetY - 5),
								aimX,
								aimY);
						fireBullet((byte) 4,
								(short) (x + offsetX + 5),
								(short) (y + offsetY + 5),
								aimX,
								aimY);
						attackCount++;
					} else if (attackCount >= 10 && tick % 3 == 0) {
						fireBullet((byte) 1,
								(short) (x + offsetX),
								(short) (y + offsetY),
								(byte) (-6),
								(byte) 4);
						fireBullet((byte) 1,
								(short) (x + offsetX),
								(short) (y + offsetY),
								(byte) (-5),
								(byte) 5);
						fireBullet((byte) 1,
								(short) (x + offsetX),
								(short) (y + offsetY),
								(byte) (-4),
								(byte) 6);
						fireBullet((byte) 1,
								(short) (x + offsetX),
								(short) (y + offsetY),
								(byte) 0,
								(byte) 8);
						fireBullet((byte) 1,
								(short) (x + offsetX),
								(short) (y + offsetY),
								(byte) 4,
								(byte) 6);
						fireBullet((byte) 1,
								(short) (x + offsetX),
								(short) (y + offsetY),
								(byte) 5,
								(byte) 5);
						fireBullet((byte) 1,
								(short) (x + offsetX),
								(short) (y + offsetY),
								(byte) 6,
								(byte) 4);
						attackCount++;
					}
				}
				else if (currentAnim[1] == 7) {
					// Animation 7 moves the muzzle with the frame index: frames 0..6 sweep offsetX
					// from 35 down to -35, frames 7..12 go back, and frames 13..18 sweep again.
					// Frames past 18 keep the last offset.
					switch (animFrame[1]) {
						case 0:
						case 12:
							offsetX = 35;
							offsetY = 18;
							break;
						case 1:
						case 11:
						case 13:
							offsetX = 22;
							offsetY = 20;
							break;
						case 2:
						case 10:
						case 14:
							offsetX = 10;
							offsetY = 20;
							break;
						case 3:
						case 9:
						case 15:
							offsetX = 0;
							offsetY = 22;
							break;
						case 4:
						case 8:
						case 16:
							offsetX = -12;
							offsetY = 22;
							break;
						case 5:
						case 7:
						case 17:
							offsetX = -24;
							offsetY = 22;
							break;
						case 6:
						case 18:
							offsetX = -35;
							offsetY = 22;
							break;
					}
					// aim at the target
					computeAim();
					// Same opening of 10 aimed volleys as animation 5, measured from the moving
					// muzzle.
					if (attackCount < 10 && tick % 15 == 0) {
						fireBullet((byte) 4,
								(short) (x + offsetX),
								(short) (y + offsetY),
								aimX,
								aimY);
						fireBullet((byte) 4,
								(short) (x + offsetX - 5),
								(short) (y + offsetY - 5),
								aimX,
								aimY);
						fireBullet((byte) 4,
								(short) (x + offsetX - 5),
								(short) (y + offsetY + 5),
								aimX,
								aimY);
						fireBullet((byte) 4,
								(short) (x + offsetX + 5),
								(short) (y + offsetY - 5),
								aimX,
								aimY);
						fireBullet((byte) 4,
								(short) (x + offsetX + 5),
								(short) (y + offsetY + 5),
								aimX,
								aimY);
						attackCount++;
					} else if (attackCount >= 10 && tick % 3 == 0) {
						// After 10 volleys, one bullet in one of five fixed directions is picked
						// by comparing sums of two random values with a threshold; each test draws
						// fresh values. The first sum spans 25..125 and must be below 50 for (-5,
						// 5), and the last fallback is (5, 5).
						if (randomRange(0, 50) + randomRange(25, 75) < 50) {
							fireBullet((byte) 1,
									(short) (x + offsetX),
									(short) (y + offsetY),
									(byte) (-5),
									(byte) 5);
						} else if (randomRange(25, 75) + randomRange(50, 100) < 100) {
							fireBullet((byte) 1,
									(short) (x + offsetX),
									(short) (y + offsetY),
									(byte) (-4),
									(byte) 6);
						} else if (randomRange(50, 100) + randomRange(75, 125) < 150) {
							fireBullet((byte) 1,
									(short) (x + offsetX),
									(short) (y + offsetY),
									(byte) 0,
									(byte) 8);
						} else if (randomRange(25, 75) + randomRange(50, 100) < 100) {
							fireBullet((byte) 1,
									(short) (x + offsetX),
									(short) (y + offsetY),
									(byte) 4,
									(byte) 6);
						} else {
							fireBullet((byte) 1,
									(short) (x + offsetX),
									(short) (y + offsetY),
									(byte) 5,
									(byte) 5);
						}
						attackCount++;
					}
				}
				// Remembered so the next frame can tell whether slot 1 changed animation and reset
				// the counter.
				lastPattern = currentAnim[1];
				break;

			// The phase is (tick / 120) % 3, so tick 250 is in phase 2 and tick 370 back in phase
			// 0. Phase 0 fires aimed three-way shots, phase 1 a sweeping stream, phase 2 fixed
			// leftward fans; lobbed shots from the second gun run in phase 0 too.
			case 1: // type 1: stationary, three attack phases of 120 ticks each
				velX = 0;
				velY = 0;
				// The first gun's muzzle; the second gun overwrites these offsets later in the
				// same frame.
				offsetX = 43;
				offsetY = -56;
				// Fires on three consecutive ticks out of every 30 while in phase 0, re-aiming
				// each tick.
				if (tick % 30 < 3 && (tick / 120) % 3 == 0) {
					// aimed three-way shot
					computeAim();
					// The slot 1 pose is chosen only when slot 1 is at frame 0, so a running pose
					// finishes first: aimY below -1 picks 5, above 1 picks 6, anything in -1..1
					// picks 7.
					if (animFrame[1] == 0) {
						// start animation
						if (aimY < -1) {
							startAnimation((byte) 1, (byte) (5));
						} else if (aimY > 1) {
							startAnimation((byte) 1, (byte) (6));
						} else {
							startAnimation((byte) 1, (byte) (7));
						}
					}
					// Three bullets: (aimX + 1, aimY - 1), the aim itself, and (aimX + 1, aimY +
					// 1).
					fireBullet((byte) 2,
							(short) (x + offsetX),
							(short) (y + offsetY),
							(byte) (aimX + 1),
							(byte) (aimY - 1));
					fireBullet((byte) 2,
							(short) (x + offsetX),
							(short) (y + offsetY),
							aimX,
							aimY);
					fireBullet((byte) 2,
							(short) (x + offsetX),
							(short) (y + offsetY),
							(byte) (aimX + 1),
							(byte) (aimY + 1));
				} else if ((tick / 120) % 3 == 1 && (tick % 15 < 8)) {
					// The aim is computed only at the start of each window; later sub-ticks only
					// add the step.
					if (tick % 15 == 0) {
						// start animation
						computeAim();
						stepX = 1;
						stepY = 1;
						startAnimation((byte) 1, (byte) (3));
					} else if (tick % 15 == 3) {
						stepX *= -1;
						stepY = -1;
					} else if (tick % 15 == 6) {
						stepX *= -1;
						stepY = -1;
					}
					if (tick % 15 >= 3) {
						fireBullet((byte) 1,
								(short) (x + offsetX),
								(short) (y + offsetY),
								aimX,
								aimY);
					}
					aimX += stepX;
					aimY += stepY;
				} else if ((tick / 120) % 3 == 2) {
					// begin shooting
					aimX = -8;
					// Phase 2 ignores the target and bases every shot on a fixed leftward aim of
					// (-8, 0).
					aimY = 0;
					// The firing pose restarts at the start of each of the three 15-tick volleys
					// within every 45 ticks.
					if (tick % 45 == 0 || tick % 45 == 15 || tick % 45 == 30) {
						startAnimation((byte) 1, (byte) (4));
					}
					// Each volley spans two consecutive ticks. With the fixed aim, the first gives
					// (-4, 4), (-5, 3), (-6, 2), (-7, 1); the second (-7, -1), (-8, 0), (-7, 1),
					// (-6, 2); the third (-4, -4), (-5, -3), (-6, -2), (-7, -1).
					if (tick % 45 < 2) {
						fireBullet((byte) 2,
								(short) (x + offsetX),
								(short) (y + offsetY),
								(byte) (aimX + 4),
								(byte) (aimY + 4));
						fireBullet((byte) 2,
								(short) (x + offsetX),
								(short) (y + offsetY),
								(byte) (aimX + 3),
								(byte) (aimY + 3));
						fireBullet((byte) 2,
								(short) (x + offsetX),
								(short) (y + offsetY),
								(byte) (aimX + 2),
								(byte) (aimY + 2));
						fireBullet((byte) 2,
								(short) (x + offsetX),
								(short) (y + offsetY),
								(byte) (aimX + 1),
								(byte) (aimY + 1));
					} else if (tick % 45 >= 15 && tick % 45 < 17) {
						fireBullet((byte) 2,
								(short) (x + offsetX),
								(short) (y + offsetY),
								(byte) (aimX + 1),
								(byte) (aimY - 1));
						fireBullet((byte) 2,
								(short) (x + offsetX),
								(short) (y + offsetY),
								aimX,
								aimY);
						fireBullet((byte) 2,
								(short) (x + offsetX),
								(short) (y + offsetY),
								(byte) (aimX + 1),
								(byte) (aimY + 1));
						fireBullet((byte) 2,
								(short) (x + offsetX),
								(short) (y + offsetY),
								(byte) (aimX + 2),
								(byte) (aimY + 2));
					} else if (tick % 45 >= 30 && tick % 45 < 32) {
						fireBullet((byte) 2,
								(short) (x + offsetX),
								(short) (y + offsetY),
								(byte) (aimX + 4),
								(byte) (aimY - 4));
						fireBullet((byte) 2,
								(short) (x + offsetX),
								(short) (y + offsetY),
								(byte) (aimX + 3),
								(byte) (aimY - 3));
						fireBullet((byte) 2,
								(short) (x + offsetX),
								(short) (y + offsetY),
								(byte) (aimX + 2),
								(byte) (aimY - 2));
						fireBullet((byte) 2,
								(short) (x + offsetX),
								(short) (y + offsetY),
								(byte) (aimX + 1),
								(byte) (aimY - 1));
					}
				}

				// lobbed shots from the second gun
				offsetX = -75;
				// After this line the offsets always hold the second gun's muzzle, so phase 0 must
				// set the first gun's offsets again before aiming.
				offsetY = 20;
				// In phase 0 only, 11 lobbed shots go out at ticks 30, 37, 45, 52 and so on up to
				// 105 of the 120-tick phase, each restarting the slot 2 animation; they all start
				// upward and alternate right and left.
				if ((tick / 120) % 3 == 0) {
					if (tick % 120 == 30) {
						startAnimation((byte) 2, (byte) (2));
						fireBullet((byte) 5,
								(short) (x + offsetX),
								(short) (y + offsetY),
								(byte) 6,
								(byte) -10);
					} else if (tick % 120 == 37) {
						startAnimation((byte) 2, (byte) (2));
						fireBullet((byte) 5,
								(short) (x + offsetX),
								(short) (y + offsetY),
								(byte) -5,
								(byte) -11);
					} else if (tick % 120 == 45) {
						startAnimation((byte) 2, (byte) (2));
						fireBullet((byte) 5,
								(short) (x + offsetX),
								(short) (y + offsetY),
								(byte) 5,
								(byte) -11);
					} else if (tick % 120 == 52) {
						startAnimation((byte) 2, (byte) (2));
						fireBullet((byte) 5,
								(short) (x + offsetX),
								(short) (y + offsetY),
								(byte) -6,
								(byte) -10);
					} else if (tick % 120 == 60) {
						startAnimation((byte) 2, (byte) (2));
						fireBullet((byte) 5,
								(short) (x + offsetX),
								(short) (y + offsetY),
								(byte) 4,
								(byte) -12);
					} else if (tick % 120 == 67) {
						startAnimation((byte) 2, (byte) (2));
						fireBullet((byte) 5,
								(short) (x + offsetX),
								(short) (y + offsetY),
								(byte) -4,
								(byte) -12);
					} else if (tick % 120 == 75) {
						startAnimation((byte) 2, (byte) (2));
						fireBullet((byte) 5,
								(short) (x + offsetX),
								(short) (y + offsetY),
								(byte) 3,
								(byte) -13);
					} else if (tick % 120 == 82) {
						startAnimation((byte) 2, (byte) (2));
						fireBullet((byte) 5,
								(short) (x + offsetX),
								(short) (y + offsetY),
								(byte) -6,
								(byte) -11);
					} else if (tick % 120 == 90) {
						startAnimation((byte) 2, (byte) (2));
						fireBullet((byte) 5,
								(short) (x + offsetX),
								(short) (y + offsetY),
								(byte) 5,
								(byte) -12);
					} else if (tick % 120 == 97) {
						startAnimation((byte) 2, (byte) (2));
						fireBullet((byte) 5,
								(short) (x + offsetX),
								(short) (y + offsetY),
								(byte) -3,
								(byte) -13);
					} else if (tick % 120 == 105) {
						startAnimation((byte) 2, (byte) (2));
						fireBullet((byte) 5,
								(short) (x + offsetX),
								(short) (y + offsetY),
								(byte) 6,
								(byte) -11);
					}
				}
				break;

			// Starts moving right and down at (3, 2) on the first attack-phase frame.
			case 2: // type 2: bouncing movement, beam and side guns
				// set the initial velocity on the first frame
				if (tick == 0) {
					velX = 3;
					velY = 2;
				}
				// reverse velocity at the movement bounds
				if (x < 60 && velX < 0) {
					velX *= -1;
				} else if (x > stageWidth - 60 && velX > 0) {
					velX *= -1;
				}
				if (y < 42 && velY < 0) {
					velY *= -1;
				} else if (y > stageHeight / 3 && velY > 0) {
					velY *= -1;
				}
				// Slot 0's current animation chooses the attack, and lastPattern holds slot 0's
				// animation from the previous frame.
				switch (currentAnim[0]) {
					case 0:
						// Only on the first frame after slot 0 changes from animation 1 to 0 does
						// a downward beam start; the break ends the switch at once, but
						// lastPattern is still updated below.
						if (lastPattern == 1) {
							attacking = true;
							beamDirection = 0;
							beamLength = 0;
							attackX = 11;
							attackY = -21;
							break;
						}
						// While a beam is running, these random shots pause. Otherwise, every 5
						// ticks one bullet goes out with velX in -4..4 and velY = 8 - velX, so
						// velX -4 gives velY 12 and velX 4 gives 4.
						if (!attacking) {
							offsetX = 11;
							offsetY = -21;
							if (tick % 5 == 0) {
								byte velocityX = randomRange(-4, 4);
								fireBullet((byte) 1,
										(short) (x + offsetX),
										(short) (y + offsetY),
										velocityX,
										(byte) (8 - velocityX));
							}
						}
						break;

					// The left gun fires only during slot 0 frame 3: a five-bullet cluster at its
					// first tick, then one shot every 5 ticks sweeping from (-3, 5) to (5, 3). The
					// later shots are reached only if frame 3 lasts long enough, up to 46 ticks
					// for the last.
					case 1: // left gun
						offsetX = -53;
						offsetY = -3;
						if (animFrame[0] == 3) {
							if (frameTick[0] == 0) {
								fireBullet((byte) 1,
										(short) (x + offsetX),
										(short) (y + offsetY),
										(byte) 0,
										(byte) 8);
								fireBullet((byte) 1,
										(short) (x + offsetX - 5),
										(short) (y + offsetY - 5),
										(byte) -1,
										(byte) 7);
								fireBullet((byte) 1,
										(short) (x + offsetX - 5),
										(short) (y + offsetY + 5),
										(byte) (-2),
										(byte) 6);
								fireBullet((byte) 1,
										(short) (x + offsetX + 5),
										(short) (y + offsetY - 5),
										(byte) 1,
										(byte) 7);
								fireBullet((byte) 1,
										(short) (x + offsetX + 5),
										(short) (y + offsetY + 5),
										(byte) 2,
										(byte) 6);
							} else if (frameTick[0] == 5) {
								fireBullet((byte) 1,
										(short) (x + offsetX),
										(short) (y + offsetY),
										(byte) (-3),
										(byte) 5);
							} else if (frameTick[0] == 10) {
								fireBullet((byte) 1,
										(short) (x + offsetX),
										(short) (y + offsetY),
										(byte) (-2),
										(byte) 6);
							} else if (frameTick[0] == 15) {
								fireBullet((byte) 1,
										(short) (x + offsetX),
										(short) (y + offsetY),
										(byte) (-1),
										(byte) 7);
							} else if (frameTick[0] == 20) {
								fireBullet((byte) 1,
										(short) (x + offsetX),
										(short) (y + offsetY),
										(byte) 0,
										(byte) 8);
							} else if (frameTick[0] == 25) {
								fireBullet((byte) 1,
										(short) (x + offsetX),
										(short) (y + offsetY),
										(byte) 1,
										(byte) 7);
							} else if (frameTick[0] == 30) {
								fireBullet((byte) 1,
										(short) (x + offsetX),
										(short) (y + offsetY),
										(byte) 2,
										(byte) 6);
							} else if (frameTick[0] == 35) {
								fireBullet((byte) 1,
										(short) (x + offsetX),
										(short) (y + offsetY),
										(byte) 3,
										(byte) 5);
							} else if (frameTick[0] == 40) {
								fireBullet((byte) 1,
										(short) (x + offsetX),
										(short) (y + offsetY),
										(byte) 4,
										(byte) 4);
							} else if (frameTick[0] == 45) {
								fireBullet((byte) 1,
										(short) (x + offsetX),
										(short) (y + offsetY),
										(byte) 5,
										(byte) 3);
							}
						}
						break;

					case 2: // right gun
						// Entering this animation ends any beam, since the beam fields are shared
						// by every pattern.
						attacking = false;
						offsetX = 53;
						offsetY = -3;
						// Mirror of the left gun: the same opening cluster, then single shots
						// sweeping from (3, 5) to (-5, 3).
						if (animFrame[0] == 3) {
							if (frameTick[0] == 0) {
								fireBullet((byte) 1,
										(short) (x + offsetX),
										(short) (y + offsetY),
										(byte) 0,
										(byte) 8);
								fireBullet((byte) 1,
										(short) (x + offsetX - 5),
										(short) (y + offsetY - 5),
										(byte) -1,
										(byte) 7);
								fireBullet((byte) 1,
										(short) (x + offsetX - 5),
										(short) (y + offsetY + 5),
										(byte) (-2),
										(byte) 6);
								fireBullet((byte) 1,
										(short) (x + offsetX + 5),
										(short) (y + offsetY - 5),
										(byte) 1,
										(byte) 7);
								fireBullet((byte) 1,
										(short) (x + offsetX + 5),
										(short) (y + offsetY + 5),
										(byte) 2,
										(byte) 6);
							} else if (frameTick[0] == 5) {
								fireBullet((byte) 1,
										(short) (x + offsetX),
										(short) (y + offsetY),
										(byte) 3,
										(byte) 5);
							} else if (frameTick[0] == 10) {
								fireBullet((byte) 1,
										(short) (x + offsetX),
										(short) (y + offsetY),
										(byte) 2,
										(byte) 6);
							} else if (frameTick[0] == 15) {
								fireBullet((byte) 1,
										(short) (x + offsetX),
										(short) (y + offsetY),
										(byte) 1,
										(byte) 7);
							} else if (frameTick[0] == 20) {
								fireBullet((byte) 1,
										(short) (x + offsetX),
										(short) (y + offsetY),
										(byte) 0,
										(byte) 8);
							} else if (frameTick[0] == 25) {
								fireBullet((byte) 1,
										(short) (x + offsetX),
										(short) (y + offsetY),
										(byte) (-1),
										(byte) 7);
							} else if (frameTick[0] == 30) {
								fireBullet((byte) 1,
										(short) (x + offsetX),
										(short) (y + offsetY),
										(byte) (-2),
										(byte) 6);
							} else if (frameTick[0] == 35) {
								fireBullet((byte) 1,
										(short) (x + offsetX),
										(short) (y + offsetY),
										(byte) (-3),
										(byte) 5);
							} else if (frameTick[0] == 40) {
								fireBullet((byte) 1,
										(short) (x + offsetX),
										(short) (y + offsetY),
										(byte) (-4),
										(byte) 4);
							} else if (frameTick[0] == 45) {
								fireBullet((byte) 1,
										(short) (x + offsetX),
										(short) (y + offsetY),
										(byte) (-5),
										(byte) 3);
							}
						}
						break;

					case 3: // right left - shoot bullets simultaneously
						attacking = false;
						// Both guns fire on the same ticks: the left sweep first, then the offsets
						// move to the right gun for the mirrored sweep, so the offsets end at (53,
						// -3).
						offsetX = -53;
						offsetY = -3;
						if (animFrame[0] == 3) {
							if (frameTick[0] == 0) {
								fireBullet((byte) 1,
										(short) (x + offsetX),
										(short) (y + offsetY),
										(byte) 0,
										(byte) 8);
								fireBullet((byte) 1,
										(short) (x + offsetX - 5),
										(short) (y + offsetY - 5),
										(byte) -1,
										(byte) 7);
								fireBullet((byte) 1,
										(short) (x + offsetX - 5),
										(short) (y + offsetY + 5),
										(byte) (-2),
										(byte) 6);
								fireBullet((byte) 1,
										(short) (x + offsetX + 5),
										(short) (y + offsetY - 5),
										(byte) 1,
										(byte) 7);
								fireBullet((byte) 1,
										(short) (x + offsetX + 5),
										(short) (y + offsetY + 5),
										(byte) 2,
										(byte) 6);
							} else if (frameTick[0] == 5) {
								fireBullet((byte) 1,
										(short) (x + offsetX),
										(short) (y + offsetY),
										(byte) (-3),
										(byte) 5);
							} else if (frameTick[0] == 10) {
								fireBullet((byte) 1,
										(short) (x + offsetX),
										(short) (y + offsetY),
										(byte) (-2),
										(byte) 6);
							} else if (frameTick[0] == 15) {
								fireBullet((byte) 1,
										(short) (x + offsetX),
										(short) (y + offsetY),
										(byte) (-1),
										(byte) 7);
							} else if (frameTick[0] == 20) {
								fireBullet((byte) 1,
										(short) (x + offsetX),
										(short) (y + offsetY),
										(byte) 0,
										(byte) 8);
							} else if (frameTick[0] == 25) {
								fireBullet((byte) 1,
										(short) (x + offsetX),
										(short) (y + offsetY),
										(byte) 1,
										(byte) 7);
							} else if (frameTick[0] == 30) {
								fireBullet((byte) 1,
										(short) (x + offsetX),
										(short) (y + offsetY),
										(byte) 2,
										(byte) 6);
							} else if (frameTick[0] == 35) {
								fireBullet((byte) 1,
										(short) (x + offsetX),
										(short) (y + offsetY),
										(byte) 3,
										(byte) 5);
							} else if (frameTick[0] == 40) {
								fireBullet((byte) 1,
										(short) (x + offsetX),
										(short) (y + offsetY),
										(byte) 4,
										(byte) 4);
							} else if (frameTick[0] == 45) {
								fireBullet((byte) 1,
										(short) (x + offsetX),
										(short) (y + offsetY),
										(byte) 5,
										(byte) 3);
							}
						}
						offsetX = 53;
						offsetY = -3;
						if (animFrame[0] == 3) {
							if (frameTick[0] == 0) {
								fireBullet((byte) 1,
										(short) (x + offsetX),
										(short) (y + offsetY),
										(byte) 0,
										(byte) 8);
								fireBullet((byte) 1,
										(short) (x + offsetX - 5),
										(short) (y + offsetY - 5),
										(byte) -1,
										(byte) 7);
								fireBullet((byte) 1,
										(short) (x + offsetX - 5),
										(short) (y + offsetY + 5),
										(byte) (-2),
										(byte) 6);
								fireBullet((byte) 1,
										(short) (x + offsetX + 5),
										(short) (y + offsetY - 5),
										(byte) 1,
										(byte) 7);
								fireBullet((byte) 1,
										(short) (x + offsetX + 5),
										(short) (y + offsetY + 5),
										(byte) 2,
										(byte) 6);
							} else if (frameTick[0] == 5) {
								fireBullet((byte) 1,
										(short) (x + offsetX),
										(short) (y + offsetY),
										(byte) 3,
										(byte) 5);
							} else if (frameTick[0] == 10) {
								fireBullet((byte) 1,
										(short) (x + offsetX),
										(short) (y + offsetY),
										(byte) 2,
										(byte) 6);
							} else if (frameTick[0] == 15) {
								fireBullet((byte) 1,
										(short) (x + offsetX),
										(short) (y + offsetY),
										(byte) 1,
										(byte) 7);
							} else if (frameTick[0] == 20) {
								fireBullet((byte) 1,
										(short) (x + offsetX),
										(short) (y + offsetY),
										(byte) 0,
										(byte) 8);
							} else if (frameTick[0] == 25) {
								fireBullet((byte) 1,
										(short) (x + offsetX),
										(short) (y + offsetY),
										(byte) (-1),
										(byte) 7);
							} else if (frameTick[0] == 30) {
								fireBullet((byte) 1,
										(short) (x + offsetX),
										(short) (y + offsetY),
										(byte) (-2),
										(byte) 6);
							} else if (frameTick[0] == 35) {
								fireBullet((byte) 1,
										(short) (x + offsetX),
										(short) (y + offsetY),
										(byte) (-3),
										(byte) 5);
							} else if (frameTick[0] == 40) {
								fireBullet((byte) 1,
										(short) (x + offsetX),
										(short) (y + offsetY),
										(byte) (-4),
										(byte) 4);
							} else if (frameTick[0] == 45) {
								fireBullet((byte) 1,
										(short) (x + offsetX),
										(short) (y + offsetY),
										(byte) (-5),
										(byte) 3);
							}
						}
						break;

					case 4: // sweeping beam
						// A downward beam starts at (-16, -4) on the first frame of this
						// animation.
						if (lastPattern != currentAnim[0]) {
							attacking = true;
							beamDirection = 0;
							beamLength = 0;
							attackX = -16;
							attackY = -4;
						}
						// At the start of each frame the beam origin moves 3 px right for frames
						// 1..11 and 3 px left from frame 12, so when frame 11 starts attackX is
						// -16 + 33 = 17. getBounds follows the moved origin.
						if (frameTick[0] == 0) {
							if (animFrame[0] > 0 && animFrame[0] <= 11) {
								attackX += 3;
							} else if (animFrame[0] > 11) {
								attackX -= 3;
							}
						}
						break;
				}
				// Remembered for the transition tests at cases 0 and 4 on the next frame.
				lastPattern = currentAnim[0];
				break;

			// attackCount chooses one of six patterns for 60 ticks at a time. It steps at tick 0,
			// so patterns run 1, 2, 3, 4, 5, then 0 for tick % 360 in 300..359, then 1 again at
			// 360.
			case 3: // type 3: stationary, attack pattern changes every 60 ticks
				velX = 0;
				velY = 0;

				if (tick % 60 == 0) {
					attackCount++;
					if (attackCount > 5) {
						attackCount = 0;
					}
				}

				// Every pattern here shoots from 33 px left of the origin unless it moves the
				// muzzle.
				offsetX = -33;
				offsetY = 0;
				switch (attackCount) {
					case 0: // aimed spread
						// The aim is refreshed every tick, and the shots go out on sub-ticks 1, 2
						// and 3 of every 15: two, three and three bullets bent around the aim.
						computeAim();
						if (tick % 15 == 1) {
							fireBullet((byte) 2,
									(short) (x + offsetX + 5),
									(short) (y + offsetY - 5),
									(byte) (aimX + 2),
									(byte) (aimY - 2));
							fireBullet((byte) 2,
									(short) (x + offsetX + 5),
									(short) (y + offsetY + 5),
									(byte) (aimX + 2),
									(byte) (aimY + 2));
						} else if (tick % 15 == 2) {
							fireBullet((byte) 2,
									(short) (x + offsetX + 5),
									(short) (y + offsetY - 5),
									(byte) (aimX + 1),
									(byte) (aimY - 1));
							fireBullet((byte) 2,
									(short) (x + offsetX),
									(short) (y + offsetY),
									aimX,
									aimY);
							fireBullet((byte) 2,
									(short) (x + offsetX + 5),
									(short) (y + offsetY + 5),
									(byte) (aimX + 1),
									(byte) (aimY + 1));
						} else if (tick % 15 == 3) {
							fireBullet((byte) 2,
									(short) (x + offsetX + 5),
									(short) (y + offsetY - 5),
									(byte) (aimX + 2),
									(byte) (aimY - 1));
							fireBullet((byte) 2,
									(short) (x + offsetX),
									(short) (y + offsetY),
									(byte) (aimX + 1),
									aimY);
							fireBullet((byte) 2,
									(short) (x + offsetX + 5),
									(short) (y + offsetY + 5),
									(byte) (aimX + 2),
									(byte) (aimY + 1));
						}
						break;
					case 1: // attack beam
						// A leftward beam runs from sub-tick 15 to 45 of its 60 ticks. This
						// pattern always falls at tick % 360 0..59, which the top-row beam
						// schedule below never reaches, so the shared beam fields are not in use
						// by both at once.
						if (tick % 60 < 15) {
							// wait before the beam
						} else if (tick % 60 == 15) {
							attacking = true;
							beamDirection = 1;
							beamLength = 0;
							attackX = -38;
							attackY = 0;
						} else if (tick % 60 == 45) {
							attacking = false;
						}
						break;
					case 2:
						// Thirteen single shots, one every 3 ticks from 15 to 51, swinging up from
						// (-6, 0) to (-3, -4), back through (-6, 0) and down to (-3, 4).
						if (tick % 60 == 15) {
							fireBullet((byte) 2,
									(short) (x + offsetX),
									(short) (y + offsetY),
									(byte) (-6),
									(byte) 0);
						} else if (tick % 60 == 18) {
							fireBullet((byte) 2,
									(short) (x + offsetX),
									(short) (y + offsetY),
									(byte) (-6),
									(byte) (-1));
						} else if (tick % 60 == 21) {
							fireBullet((byte) 2,
									(short) (x + offsetX),
									(short) (y + offsetY),
									(byte) (-5),
									(byte) (-2));
						} else if (tick % 60 == 24) {
							fireBullet((byte) 2,
									(short) (x + offsetX),
									(short) (y + offsetY),
									(byte) (-4),
									(byte) (-3));
						} else if (tick % 60 == 27) {
							fireBullet((byte) 2,
									(short) (x + offsetX),
									(short) (y + offsetY),
									(byte) (-3),
									(byte) (-4));
						} else if (tick % 60 == 30) {
							fireBullet((byte) 2,
									(short) (x + offsetX),
									(short) (y + offsetY),
									(byte) (-4),
									(byte) (-3));
						} else if (tick % 60 == 33) {
							fireBullet((byte) 2,
									(short) (x + offsetX),
									(short) (y + offsetY),
									(byte) (-5),
									(byte) (-2));
						} else if (tick % 60 == 36) {
							fireBullet((byte) 2,
									(short) (x + offsetX),
									(short) (y + offsetY),
									(byte) (-6),
									(byte) (-1));
						} else if (tick % 60 == 39) {
							fireBullet((byte) 2,
									(short) (x + offsetX),
									(short) (y + offsetY),
									(byte) (-6),
									(byte) 0);
						} else if (tick % 60 == 42) {
							fireBullet((byte) 2,
									(short) (x + offsetX),
									(short) (y + offsetY),
									(byte) (-6),
									(byte) 1);
						} else if (tick % 60 == 45) {
							fireBullet((byte) 2,
									(short) (x + offsetX),
									(short) (y + offsetY),
									(byte) (-5),
									(byte) 2);
						} else if (tick % 60 == 48) {
							fireBullet((byte) 2,
									(short) (x + offsetX),
									(short) (y + offsetY),
									(byte) (-4),
									(byte) 3);
						} else if (tick % 60 == 51) {
							fireBullet((byte) 2,
									(short) (x + offsetX),
									(short) (y + offsetY),
									(byte) (-3),
									(byte) 4);
						}
						break;
					case 3:
						// Seven-bullet fans at ticks 15 and 27, and a wider seven-bullet fan at
						// 21.
						if (tick % 60 == 15 || tick % 60 == 27) {
							fireBullet((byte) 2,
									(short) (x + offsetX),
									(short) (y + offsetY),
									(byte) (-4),
									(byte) (-3));
							fireBullet((byte) 2,
									(short) (x + offsetX),
									(short) (y + offsetY),
									(byte) (-5),
									(byte) (-2));
							fireBullet((byte) 2,
									(short) (x + offsetX),
									(short) (y + offsetY),
									(byte) (-6),
									(byte) (-1));
							fireBullet((byte) 2,
									(short) (x + offsetX),
									(short) (y + offsetY),
									(byte) (-6),
									(byte) 0);
							fireBullet((byte) 2,
									(short) (x + offsetX),
									(short) (y + offsetY),
									(byte) (-6),
									(byte) 1);
							fireBullet((byte) 2,
									(short) (x + offsetX),
									(short) (y + offsetY),
									(byte) (-5),
									(byte) 2);
							fireBullet((byte) 2,
									(short) (x + offsetX),
									(short) (y + offsetY),
									(byte) (-4),
									(byte) 3);
						} else if (tick % 60 == 21) {
							fireBullet((byte) 2,
									(short) (x + offsetX),
									(short) (y + offsetY),
									(byte) (-4),
									(byte) (-4));
							fireBullet((byte) 2,
									(short) (x + offsetX),
									(short) (y + offsetY),
									(byte) (-5),
									(byte) (-3));
							fireBullet((byte) 2,
									(short) (x + offsetX),
									(short) (y + offsetY),
									(byte) (-6),
									(byte) (-2));
							fireBullet((byte) 2,
									(short) (x + offsetX),
									(short) (y + offsetY),
									(byte) (-6),
									(byte) 0);
							fireBullet((byte) 2,
									(short) (x + offsetX),
									(short) (y + offsetY),
									(byte) (-6),
									(byte) 2);
							fireBullet((byte) 2,
									(short) (x + offsetX),
									(short) (y + offsetY),
									(byte) (-5),
									(byte) 3);
							fireBullet((byte) 2,
									(short) (x + offsetX),
									(short) (y + offsetY),
									(byte) (-4),
									(byte) 4);
						}
						break;
					case 4:
						// fire spiral
						if (tick % 60 == 15) {
							fireBullet((byte) 2,
									(short) (x + offsetX),
									(short) (y + offsetY - 5),
									(byte) (-6),
									(byte) (-1));
							fireBullet((byte) 2,
									(short) (x + offsetX),
									(short) (y + offsetY + 5),
									(byte) (-6),
									(byte) 1);
						} else if (tick % 60 == 18) {
							fireBullet((byte) 2,
									(short) (x + offsetX),
									(short) (y + offsetY - 5),
									(byte) (-5),
									(byte) (-2));
							fireBullet((byte) 2,
									(short) (x + offsetX),
									(short) (y + offsetY + 5),
									(byte) (-5),
									(byte) 2);
						} else if (tick % 60 == 21) {
							fireBullet((byte) 2,
									(short) (x + offsetX),
									(short) (y + offsetY - 5),
									(byte) (-4),
									(byte) (-3));
							fireBullet((byte) 2,
									(short) (x + offsetX),
									(short) (y + offsetY + 5),
									(byte) (-4),
									(byte) 3);
						} else if (tick % 60 == 24) {
							fireBullet((byte) 2,
									(short) (x + offsetX),
									(short) (y + offsetY - 5),
									(byte) (-3),
									(byte) (-4));
							fireBullet((byte) 2,
									(short) (x + offsetX),
									(short) (y + offsetY + 5),
									(byte) (-3),
									(byte) 4);
						}

						break;
					case 5:
						// Four-bullet bursts at ticks 15 and 33 of the pattern and a shifted set
						// at 24 and 42.
						if (tick % 60 == 15 || tick % 60 == 33) {
							fireBullet((byte) 1,
									(short) (x + offsetX),
									(short) (y + offsetY - 5),
									(byte) (-3),
									(byte) (-2));
							fireBullet((byte) 1,
									(short) (x + offsetX),
									(short) (y + offsetY - 5),
									(byte) (-3),
									(byte) (-1));
							fireBullet((byte) 1,
									(short) (x + offsetX),
									(short) (y + offsetY + 5),
									(byte) (-4),
									(byte) 0);
							fireBullet((byte) 1,
									(short) (x + offsetX),
									(short) (y + offsetY + 5),
									(byte) (-3),
									(byte) 1);
						} else if (tick % 60 == 24 || tick % 60 == 42) {
							fireBullet((byte) 1,
									(short) (x + offsetX),
									(short) (y + offsetY - 5),
									(byte) (-3),
									(byte) (-1));
							fireBullet((byte) 1,
									(short) (x + offsetX),
									(short) (y + offsetY - 5),
									(byte) (-4),
									(byte) 1);
							fireBullet((byte) 1,
									(short) (x + offsetX),
									(short) (y + offsetY + 5),
									(byte) (-3),
									(byte) 1);
							fireBullet((byte) 1,
									(short) (x + offsetX),
									(short) (y + offsetY + 5),
									(byte) (-3),
									(byte) 2);
						}
						break;
				}

				// downward beams from the top row, switched on and off in turn
				if (tick % 360 == 75 || tick % 360 == 300) {
					// Six column beams, each on for 7 ticks: the outward pass starts them at 75,
					// 90, 105, 120, 135 and 150 with attackX stepping 16 px from -132 to -52, and
					// the return pass starts them from 225 to 300 in the reverse column order.
					// Each beam is turned off before the next one starts, since only one set of
					// beam fields exists.
					attacking = true;
					beamDirection = 0;
					beamLength = 0;
					attackX = -132;
					attackY = -64;
				} else if (tick % 360 == 82 || tick % 360 == 307) {
					attacking = false;
				} else if (tick % 360 == 90 || tick % 360 == 285) {
					attacking = true;
					beamDirection = 0;
					beamLength = 0;
					attackX = -116;
					attackY = -64;
				} else if (tick % 360 == 97 || tick % 360 == 292) {
					attacking = false;
				} else if (tick % 360 == 105 || tick % 360 == 270) {
					attacking = true;
					beamDirection = 0;
					beamLength = 0;
					attackX = -100;
					attackY = -64;
				} else if (tick % 360 == 112 || tick % 360 == 277) {
					attacking = false;
				} else if (tick % 360 == 120 || tick % 360 == 255) {
					attacking = true;
					beamDirection = 0;
					beamLength = 0;
					attackX = -84;
					attackY = -64;
				} else if (tick % 360 == 127 || tick % 360 == 262) {
					attacking = false;
				} else if (tick % 360 == 135 || tick % 360 == 240) {
					attacking = true;
					beamDirection = 0;
					beamLength = 0;
					attackX = -68;
					attackY = -64;
				} else if (tick % 360 == 142 || tick % 360 == 247) {
					attacking = false;
				} else if (tick % 360 == 150 || tick % 360 == 225) {
					attacking = true;
					beamDirection = 0;
					beamLength = 0;
					attackX = -52;
					attackY = -64;
				} else if (tick % 360 == 157 || tick % 360 == 232) {
					attacking = false;
				}
				break;

			case 4: // type 4: bouncing movement, 4-gun turret firing
				// set the initial velocity on the first frame
				if (tick == 0) {
					velX = -3;
					velY = 2;
				}

				// reverse velocity at the movement bounds
				if (x < 32 && velX < 0) {
					velX *= -1;
				} else if (x > stageWidth - 35 && velX > 0) {
					velX *= -1;
				}
				if (y < 44 && velY < 0) {
					velY *= -1;
				} else if (y > stageHeight / 3 && velY > 0) {
					velY *= -1;
				}

				if (tick % 60 == 15 || tick % 60 == 30 || tick % 60 == 45) {
					// select random gun barrel position table
					switch (randomRange(0, 124) / 25) {
						case 0:
							gunOffsetX[0] = -15;
							gunOffsetY[0] = -26;
							gunOffsetX[1] = -7;
							gunOffsetY[1] = 20;
							gunOffsetX[2] = 9;
							gunOffsetY[2] = -14;
							gunOffsetX[3] = 16;
							gunOffsetY[3] = 36;
							break;
						case 2:
							gunOffsetX[0] = -15;
							gunOffsetY[0] = -13;
							gunOffsetX[1] = -7;
							gunOffsetY[1] = 39;
							gunOffsetX[2] = 9;
							gunOffsetY[2] = -28;
							gunOffsetX[3] = 16;
							gunOffsetY[3] = 8;
							break;
						case 3:
							gunOffsetX[0] = -15;
							gunOffsetY[0] = -26;
							gunOffsetX[1] = -15;
							gunOffsetY[1] = 1;
							gunOffsetX[2] = 16;
							gunOffsetY[2] = 8;
							gunOffsetX[3] = 16;
							gunOffsetY[3] = 22;
							break;
						case 1:
							gunOffsetX[0] = -15;
							gunOffsetY[0] = -13;
							gunOffsetX[1] = -15;
							gunOffsetY[1] = 1;
							gunOffsetX[2] = 9;
							gunOffsetY[2] = -28;
							gunOffsetX[3] = 16;
							gunOffsetY[3] = 22;
							break;
						case 4:
							gunOffsetX[0] = -7;
							gunOffsetY[0] = 20;
							gunOffsetX[1] = -7;
							gunOffsetY[1] = 39;
							gunOffsetX[2] = 9;
							gunOffsetY[2] = -14;
							gunOffsetX[3] = 16;
							gunOffsetY[3] = 36;
							break;
					}
				}
				// Fixed spreads from each barrel: barrel 0 to the right, barrel 1 downward, barrel
				// 2 to the left and barrel 3 down and to the right.
				if (tick % 60 == 15) {
					// fixed spreads from each barrel
					fireBullet((byte) 1,
							(short) (x + gunOffsetX[0]),
							(short) (y + gunOffsetY[0]),
							(byte) 5,
							(byte) 0);
					fireBullet((byte) 1,
							(short) (x + gunOffsetX[0]),
							(short) (y + gunOffsetY[0]),
							(byte) 6,
							(byte) 0);

					fireBullet((byte) 1,
							(short) (x + gunOffsetX[0]),
							(short) (y + gunOffsetY[0]),
							(byte) 5,
							(byte) 1);
					fireBullet((byte) 1,
							(short) (x + gunOffsetX[0]),
							(short) (y + gunOffsetY[0]),
							(byte) 6,
							(byte) 2);
					fireBullet((byte) 1,
							(short) (x + gunOffsetX[0]),
							(short) (y + gunOffsetY[0]),
							(byte) 5,
							(byte) 2);

					fireBullet((byte) 1,
							(short) (x + gunOffsetX[1]),
							(short) (y + gunOffsetY[1]),
							(byte) (-1),
							(byte) 5);
					fireBullet((byte) 1,
							(short) (x + gunOffsetX[1]),
							(short) (y + gunOffsetY[1]),
							(byte) (-1),
							(byte) 5);

					fireBullet((byte) 1,
							(short) (x + gunOffsetX[1]),
							(short) (y + gunOffsetY[1]),
							(byte) 0,
							(byte) 6);
					fireBullet((byte) 1,
							(short) (x + gunOffsetX[1]),
							(short) (y + gunOffsetY[1]),
							(byte) 1,
							(byte) 5);
					fireBullet((byte) 1,
							(short) (x + gunOffsetX[1]),
							(short) (y + gunOffsetY[1]),
							(byte) 1,
							(byte) 5);

					fireBullet((byte) 1,
							(short) (x + gunOffsetX[2]),
							(short) (y + gunOffsetY[2]),
							(byte) (-5),
							(byte) (-1));
					fireBullet((byte) 1,
							(short) (x + gunOffsetX[2]),
							(short) (y + gunOffsetY[2]),
							(byte) (-6),
							(byte) (-1));
					fireBullet((byte) 1,
							(short) (x + gunOffsetX[2]),
							(short) (y + gunOffsetY[2]),
							(byte) (-5),
							(byte) 0);
					fireBullet((byte) 1,
							(short) (x + gunOffsetX[2]),
							(short) (y + gunOffsetY[2]),
							(byte) (-6),
							(byte) 1);
					fireBullet((byte) 1,
							(short) (x + gunOffsetX[2]),
							(short) (y + gunOffsetY[2]),
							(byte) (-5),
							(byte) 1);

					fireBullet((byte) 1,
							(short) (x + gunOffsetX[3]),
							(short) (y + gunOffsetY[3]),
							(byte) 2,
							(byte) 4);
					fireBullet((byte) 1,
							(short) (x + gunOffsetX[3]),
							(short) (y + gunOffsetY[3]),
							(byte) 2,
							(byte) 4);
					fireBullet((byte) 1,
							(short) (x + gunOffsetX[3]),
							(short) (y + gunOffsetY[3]),
							(byte) 1,
							(byte) 5);
					fireBullet((byte) 1,
							(short) (x + gunOffsetX[3]),
							(short) (y + gunOffsetY[3]),
							(byte) 0,
							(byte) 4);
					fireBullet((byte) 1,
							(short) (x + gunOffsetX[3]),
							(short) (y + gunOffsetY[3]),
							(byte) 0,
							(byte) 4);
				} else if (tick % 60 == 30) {
					// aimed shots from each barrel
					offsetX = gunOffsetX[0];
					offsetY = gunOffsetY[0];
					computeAim();
					fireBullet((byte) 1,
							(short) (x + gunOffsetX[0]),
							(short) (y + gunOffsetY[0]),
							aimX,
							aimY);
					fireBullet((byte) 2,
							(short) (x + gunOffsetX[0] - aimX),
							(short) (y + gunOffsetY[0] - aimY),
							aimX,
							aimY);
					fireBullet((byte) 0,
							(short) (x + gunOffsetX[0] - 2 * aimX),
							(short) (y + gunOffsetY[0] - 2 * aimY),
							aimX,
							aimY);

					offsetX = gunOffsetX[1];
					offsetY = gunOffsetY[1];
					computeAim();
					fireBullet((byte) 1,
							(short) (x + gunOffsetX[1]),
							(short) (y + gunOffsetY[1]),
							aimX,
							aimY);
					fireBullet((byte) 2,
							(short) (x + gunOffsetX[1] - aimX),
							(short) (y + gunOffsetY[1] - aimY),
							aimX,
							aimY);
					fireBullet((byte) 0,
							(short) (x + gunOffsetX[1] - 2 * aimX),
							(short) (y + gunOffsetY[1] - 2 * aimY),
							aimX,
							aimY);

					offsetX = gunOffsetX[2];
					offsetY = gunOffsetY[2];
					computeAim();
					fireBullet((byte) 1,
							(short) (x + gunOffsetX[2]),
							(short) (y + gunOffsetY[2]),
							aimX,
							aimY);
					fireBullet((byte) 2,
							(short) (x + gunOffsetX[2] - aimX),
							(short) (y + gunOffsetY[2] - aimY),
							aimX,
							aimY);
					fireBullet((byte) 0,
							(short) (x + gunOffsetX[2] - 2 * aimX),
							(short) (y + gunOffsetY[2] - 2 * aimY),
							aimX,
							aimY);

					offsetX = gunOffsetX[3];
					offsetY = gunOffsetY[3];
					computeAim();
					fireBullet((byte) 1,
							(short) (x + gunOffsetX[3]),
							(short) (y + gunOffsetY[3]),
							aimX,
							aimY);
					fireBullet((byte) 2,
							(short) (x + gunOffsetX[3] - aimX),
							(short) (y + gunOffsetY[3] - aimY),
							aimX,
							aimY);
					fireBullet((byte) 0,
							(short) (x + gunOffsetX[3] - 2 * aimX),
							(short) (y + gunOffsetY[3] - 2 * aimY),
							aimX,
							aimY);
				} else if (tick % 60 == 45) {
					// The same four-bullet downward fan, from (-2, 4) to (2, 4), leaves every
					// barrel.
					fireBullet((byte) 1,
							(short) (x + gunOffsetX[0]),
							(short) (y + gunOffsetY[0]),
							(byte) (-2),
							(byte) 4);
					fireBullet((byte) 1,
							(short) (x + gunOffsetX[0]),
							(short) (y + gunOffsetY[0]),
							(byte) (-1),
							(byte) 5);
					fireBullet((byte) 1,
							(short) (x + gunOffsetX[0]),
							(short) (y + gunOffsetY[0]),
							(byte) 1,
							(byte) 5);
					fireBullet((byte) 1,
							(short) (x + gunOffsetX[0]),
							(short) (y + gunOffsetY[0]),
							(byte) 2,
							(byte) 4);

					fireBullet((byte) 1,
							(short) (x + gunOffsetX[1]),
							(short) (y + gunOffsetY[1]),
							(byte) (-2),
							(byte) 4);
					fireBullet((byte) 1,
							(short) (x + gunOffsetX[1]),
							(short) (y + gunOffsetY[1]),
							(byte) (-1),
							(byte) 5);
					fireBullet((byte) 1,
							(short) (x + gunOffsetX[1]),
							(short) (y + gunOffsetY[1]),
							(byte) 1,
							(byte) 5);
					fireBullet((byte) 1,
							(short) (x + gunOffsetX[1]),
							(short) (y + gunOffsetY[1]),
							(byte) 2,
							(byte) 4);

					fireBullet((byte) 1,
							(short) (x + gunOffsetX[2]),
							(short) (y + gunOffsetY[2]),
							(byte) (-2),
							(byte) 4);
					fireBullet((byte) 1,
							(short) (x + gunOffsetX[2]),
							(short) (y + gunOffsetY[2]),
							(byte) (-1),
							(byte) 5);
					fireBullet((byte) 1,
							(short) (x + gunOffsetX[2]),
							(short) (y + gunOffsetY[2]),
							(byte) 1,
							(byte) 5);
					fireBullet((byte) 1,
							(short) (x + gunOffsetX[2]),
							(short) (y + gunOffsetY[2]),
							(byte) 2,
							(byte) 4);

					fireBullet((byte) 1,
							(short) (x + gunOffsetX[3]),
							(short) (y + gunOffsetY[3]),
							(byte) (-2),
							(byte) 4);
					fireBullet((byte) 1,
							(short) (x + gunOffsetX[3]),
							(short) (y + gunOffsetY[3]),
							(byte) (-1),
							(byte) 5);
					fireBullet((byte) 1,
							(short) (x + gunOffsetX[3]),
							(short) (y + gunOffsetY[3]),
							(byte) 1,
							(byte) 5);
					fireBullet((byte) 1,
							(short) (x + gunOffsetX[3]),
							(short) (y + gunOffsetY[3]),
							(byte) 2,
							(byte) 4);
				}
				break;
			case 5: // type 5: bouncing movement, several guns tied to animations
				// set the initial velocity on the first frame
				if (tick == 0) {
					// Starts moving left at (-5, 1), with x bouncing between 47 and stageWidth -
					// 53 and y between 25 and stageHeight / 3.
					velX = -5;
					velY = 1;
				}

				// reverse velocity at the movement bounds
				if (x < 47 && velX < 0) {
					velX *= -1;
				} else if (x > stageWidth - 53 && velX > 0) {
					velX *= -1;
				}
				if (y < 25 && velY < 0) {
					velY *= -1;
				} else if (y > stageHeight / 3 && velY > 0) {
					velY *= -1;
				}

				// sweeping shot
				if (currentAnim[1] == 15) {
					offsetX = 0;
					offsetY = 0 - 13;
					if (animFrame[1] == 0 && frameTick[1] == 0) {
						fireBullet((byte) 1,
								(short) (x + offsetX),
								(short) (y + offsetY),
								(byte) (-6),
								(byte) 0);
					} else if (animFrame[1] == 0 && frameTick[1] == 1) {
						fireBullet((byte) 1,
								(short) (x + offsetX),
								(short) (y + offsetY),
								(byte) (-5),
								(byte) 3);
					} else if (animFrame[1] == 1 && frameTick[1] == 0) {
						fireBullet((byte) 1,
								(short) (x + offsetX),
								(short) (y + offsetY),
								(byte) (-4),
								(byte) 4);
					} else if (animFrame[1] == 1 && frameTick[1] == 1) {
						fireBullet((byte) 1,
								(short) (x + offsetX),
								(short) (y + offsetY),
								(byte) (-3),
								(byte) 5);
					} else if (animFrame[1] == 2 && frameTick[1] == 0) {
						fireBullet((byte) 1,
								(short) (x + offsetX),
								(short) (y + offsetY),
								(byte) (-1),
								(byte) 6);
					} else if (animFrame[1] == 2 && frameTick[1] == 1) {
						fireBullet((byte) 1,
								(short) (x + offsetX),
								(short) (y + offsetY),
								(byte) 1,
								(byte) 6);
					} else if (animFrame[1] == 3 && frameTick[1] == 0) {
						fireBullet((byte) 1,
								(short) (x + offsetX),
								(short) (y + offsetY),
								(byte) 3,
								(byte) 5);
					} else if (animFrame[1] == 3 && frameTick[1] == 1) {
						fireBullet((byte) 1,
								(short) (x + offsetX),
								(short) (y + offsetY),
								(byte) 4,
								(byte) 4);
					} else if (animFrame[1] == 4 && frameTick[1] == 0) {
						fireBullet((byte) 1,
								(short) (x + offsetX),
								(short) (y + offsetY),
								(byte) 5,
								(byte) 3);
					} else if (animFrame[1] == 4 && frameTick[1] == 1) {
						fireBullet((byte) 1,
								(short) (x + offsetX),
								(short) (y + offsetY),
								(byte) 6,
								(byte) 0);
					}
				}

				// single downward shot
				if (currentAnim[2] == 17) {
					// Animation 17 on slot 2 fires one shot, frame id 8, straight down from (34,
					// 34) when frame 3 begins.
					offsetX = 34;
					offsetY = 34;
					if (animFrame[2] == 3) {
						if (frameTick[2] == 0) {
							fireBullet((byte) 8,
									(short) (x + offsetX),
									(short) (y + offsetY),
									(byte) 0,
									(byte) 7);
						}
					}
				}

				// turret firing
				if (currentAnim[3] == 19) {
					// Drawn every frame this animation runs, whether or not a shot follows; 0..99
					// divided by 50 gives 0 or 1, so the id is 1 or 2.
					int bulletFrame = 1 + (randomRange(0, 99) / 50);
					// Frames 0, 1 and 2 fire from left, centre and right muzzles, each a
					// three-bullet fan aimed down-left, down and down-right.
					if (animFrame[3] == 0) {
						if (frameTick[3] == 0) {
							offsetX = -57;
							offsetY = 30;

							fireBullet((byte) bulletFrame,
									(short) (x + offsetX),
									(short) (y + offsetY),
									(byte) (-4),
									(byte) 4);
							fireBullet((byte) bulletFrame,
									(short) (x + offsetX + 2),
									(short) (y + offsetY + 2),
									(byte) (-3),
									(byte) 5);
							fireBullet((byte) bulletFrame,
									(short) (x + offsetX - 2),
									(short) (y + offsetY - 2),
									(byte) (-5),
									(byte) 3);
						}
					} else if (animFrame[3] == 1) {
						if (frameTick[3] == 0) {
							offsetX = -39;
							offsetY = 41;

							fireBullet((byte) bulletFrame,
									(short) (x + offsetX),
									(short) (y + offsetY),
									(byte) 0,
									(byte) 6);
							fireBullet((byte) bulletFrame,
									(short) (x + offsetX + 2),
									(short) (y + offsetY - 2),
									(byte) (-3),
									(byte) 5);
							fireBullet((byte) bulletFrame,
									(short) (x + offsetX - 2),
									(short) (y + offsetY - 2),
									(byte) 3,
									(byte) 5);
						}
					} else if (animFrame[3] == 2) {
						if (frameTick[3] == 0) {
							offsetX = -19;
							offsetY = 32;

							fireBullet((byte) bulletFrame,
									(short) (x + offsetX),
									(short) (y + offsetY),
									(byte) 4,
									(byte) 4);
							fireBullet((byte) bulletFrame,
									(short) (x + offsetX - 2),
									(short) (y + offsetY + 2),
									(byte) 3,
									(byte) 5);
							fireBullet((byte) bulletFrame,
									(short) (x + offsetX + 2),
									(short) (y + offsetY - 2),
									(byte) 5,
									(byte) 3);
						}
					}
				}

				// aimed shots from four guns
				if (currentAnim[4] == 22) {
					// At the start of each frame of animation 22, four muzzles each aim at the
					// target and fire two bullets with the aim pulled toward zero. For aim (-6, 5)
					// the shots are (-3, 3) and (-4, 2). A zero component counts as positive, so
					// it becomes -3 or -2.
					if (frameTick[4] == 0) {
						// left up
						offsetX = -34;
						offsetY = 53;
						computeAim();
						fireBullet((byte) 1,
								(short) (x + offsetX),
								(short) (y + offsetY),
								(byte) (aimX - (aimX < 0 ? -3 : 3)),
								(byte) (aimY - (aimY < 0 ? -2 : 2)));
						fireBullet((byte) 1,
								(short) (x + offsetX),
								(short) (y + offsetY),
								(byte) (aimX - (aimX < 0 ? -2 : 2)),
								(byte) (aimY - (aimY < 0 ? -3 : 3)));

						// left down
						offsetX = -26;
						offsetY = 59;
						computeAim();
						fireBullet((byte) 1,
								(short) (x + offsetX),
								(short) (y + offsetY),
								(byte) (aimX - (aimX < 0 ? -3 : 3)),
								(byte) (aimY - (aimY < 0 ? -2 : 2)));
						fireBullet((byte) 1,
								(short) (x + offsetX),
								(short) (y + offsetY),
								(byte) (aimX - (aimX < 0 ? -2 : 2)),
								(byte) (aimY - (aimY < 0 ? -3 : 3)));

						// right down
						offsetX = 26;
						offsetY = 59;
						computeAim();
						fireBullet((byte) 1,
								(short) (x + offsetX),
								(short) (y + offsetY),
								(byte) (aimX - (aimX < 0 ? -3 : 3)),
								(byte) (aimY - (aimY < 0 ? -2 : 2)));
						fireBullet((byte) 1,
								(short) (x + offsetX),
								(short) (y + offsetY),
								(byte) (aimX - (aimX < 0 ? -2 : 2)),
								(byte) (aimY - (aimY < 0 ? -3 : 3)));

						// right up
						offsetX = 34;
						offsetY = 53;
						computeAim();
						fireBullet((byte) 1,
								(short) (x + offsetX),
								(short) (y + offsetY),
								(byte) (aimX - (aimX < 0 ? -3 : 3)),
								(byte) (aimY - (aimY < 0 ? -2 : 2)));
						fireBullet((byte) 1,
								(short) (x + offsetX),
								(short) (y + offsetY),
								(byte) (aimX - (aimX < 0 ? -2 : 2)),
								(byte) (aimY - (aimY < 0 ? -3 : 3)));
					}
				}
				break;
		}

		// boss movement
		x += velX;
		y += velY;
	}

	/**
	 * Draws a sub-region of an image to screen, applying the camera offset on the scroll axis.
	 *
	 * @param g
	 *            graphics context
	 * @param src
	 *            image to draw from
	 * @param sx
	 *            source X within image
	 * @param sy
	 *            source Y within image
	 * @param sw
	 *            source width
	 * @param sh
	 *            source height
	 * @param dx
	 *            destination X (world space)
	 * @param dy
	 *            destination Y (world space)
	 */
	private void drawRegion(Graphics g, Image src, int sx, int sy, int sw, int sh, int dx, int dy) {
		// Clips to the destination rectangle, then draws the whole image shifted by (-sx, -sy), so
		// only the sw by sh source region appears. The camera offset is subtracted on one axis
		// only, chosen by mode.
		g.setClip(
				dx - (mode == 0 ? cameraX : 0),
				dy - (mode == 0 ? 0 : cameraY),
				sw,
				sh);
		// With mode 0 and cameraX 100, a part at stage x 250 lands at screen x 150 before the -sx
		// shift. An anchor of 0 is treated as top-left in MIDP.
		g.drawImage(src,
				dx - (mode == 0 ? cameraX : 0) - sx,
				dy - (mode == 0 ? 0 : cameraY) - sy,
				0);
		// The clip is reset to the whole stage so that the next draw is not limited to this part's
		// rectangle.
		g.setClip(0, 0, stageWidth, stageHeight);
	}

	/** Integer square root via bit-by-bit decomposition. */
	private static int integerSqrt(int n) {
		// Starts at 0x40000000, the largest power of four an int can hold, and moves down two bits
		// each pass, so the result is floor(sqrt(n)) for any non-negative n. For example, n = 50
		// gives 7 and n = 100 gives 10. For n = 0 or a negative n, the test n >= trial never passes
		// and the result stays 0.
		int result = 0, bit = 0x40000000, trial;

		while (bit > 0) {
			// trial tests whether the current bit can be added to the root built so far; result is
			// shifted right each pass so that when bit reaches zero it holds the root itself.
			trial = result + bit;
			if (n >= trial) {
				n -= trial;
				result = (result >> 1) + bit;
			} else {
				result = result >> 1;
			}
			bit = bit >> 2;
		}
		return result;
	}

}
