import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One player character. side picks the stage axis: with side 0, x is bounded by stageW and shifted
 * by cameraX; with side 1 the same applies to y and cameraY. The effect and missile pools are
 * shared and passed in, and this class only starts inactive slots. update() both simulates and
 * draws, so it runs once per frame with that frame's Graphics.
 */
public final class Character {

    // --- Pool hiệu ứng và đạn ---
    public AnimatedSprite[] effectPool;  // pool hiệu ứng (AnimatedSprite)
    public byte effectCount;             // số phần tử trong effectPool
    public Rope[] missilePool;           // pool đạn
    public byte missileCount;            // số phần tử trong missilePool

    // --- Thông tin toạ độ & kích thước màn hình ---
    private short screenW, screenH;       // chiều rộng & chiều cao màn hình
    private short cameraX, cameraY;       // độ lệch camera khi vẽ sprite
    private byte keyMask;                 // trạng thái phím của frame hiện tại
    private short stageW;                 // kích thước màn chơi theo chiều cuộn

    // --- Thông số nhân vật cơ bản (đọc từ GameData) ---
    private byte  type;                  // id nhân vật (index vào bảng)
    private byte  side;                  // hướng màn chơi (0 hoặc 1)
    private short reserve;               // số mạng dự trữ
    private short speedX;                // tốc độ ngang (|velX|)
    private short speedY;                // tốc độ dọc (|velY|)
    private short contactDamage;         // sát thương khi va chạm

    // --- Tài nguyên ảnh & data sprite riêng theo nhân vật + hướng ---
    private int[][] pixelGrid;           // dữ liệu RGB vẽ trực tiếp khi type >= 4
    private Image  sheet;                // atlas chính (spritesheet)
    private Image  chargeSheet;          // atlas phụ truyền cho hiệu ứng
    /**
     * The frame layout is also followed by drawMuzzle and getFrameHitbox. The dx, dy values move
     * the character permanently.
     */
    private byte[][] frameData;          // dữ liệu frameset — mỗi khung dùng 4 phần tử: [partId, duration, dx, dy]
    private short[][][] frameParts;      // danh sách part của từng khung
    private short[][]   partRects;       // danh sách rect atlas (x,y,w,h)

    // --- Trạng thái runtime chính ---
    private short health;                 // HP hiện tại
    private short posX, posY;             // vị trí (pixel)
    private byte  velX, velY;             // vận tốc hiện tại (pixel/frame)
    private boolean alive;                // còn sống hay không
    private boolean entering;             // đang trong giai đoạn xuất hiện (chưa điều khiển được)
    private boolean invulnerable;         // không nhận sát thương, tắt sau một số tick
    private byte  entranceTimer;          // đếm ngược giai đoạn xuất hiện
    private byte  level;                  // cấp độ nâng cấp (0..3)
    private byte  shotPeriod;             // chu kỳ spawn hiệu ứng tấn công
    private byte state;                   // trạng thái animation (0: đứng, 1/2: di chuyển, 4: động tác đặc biệt)
    private byte frameIndex;              // id frameset hiện tại
    private byte frameCount;              // số khung trong frameset hiện tại
    private byte frameStep;               // khung hiện tại
    private byte frameTick;               // bộ đếm thời lượng của khung hiện tại
    private byte offsetX, offsetY;        // offset điểm bắn so với tâm nhân vật

    // --- Frameset phụ ---
    private byte muzzleIndex;         // id frameset phụ
    private byte muzzleCount;         // tổng số khung
    private byte muzzleStep;          // khung hiện tại
    private byte muzzleTick;          // bộ đếm thời lượng mỗi khung

    // --- Các part animation riêng ---
    private byte     partCount;       // số part
    private byte[] partX, partY;      // toạ độ tương đối của từng part so tâm nhân vật
    private byte[] partFrame;         // khung hiện tại của part
    private byte[] partDX, partDY;    // hệ số rung theo trục
    private short[][] partSheet;      // rect riêng cho part

    // --- Hướng bắn ---
    private byte dirX, dirY;          // vector hướng đạn hiện hành

    // --- Thông số đạn khi charged ---
    private byte missileLength;       // độ dài của đạn
    private int missileColor;         // màu đạn (RGB)
    private boolean charged;          // đã bật chế độ bắn từ part

    private byte cooldown;            // chu kỳ bắn đạn
    private byte[] hitbox;            // hitbox cơ bản (x,y,w,h)
    private byte[][] hitboxFrames;    // hitbox theo khung animation
    private boolean hasSaber;         // true nếu type == 3 (dùng được động tác đặc biệt)
    private boolean slashing;         // đang chạy animation của state 4
    private boolean beamEnabled;      // cho phép vẽ dải bắn liên tục
    private short targetX, targetY;   // điểm dừng của dải bắn
    private short chaseX, chaseY;     // điểm cuối dải bắn đang tiến dần tới target
    private short[][] sprites;        // rect hiệu ứng theo nhân vật/hướng
    private short scrollOffset;       // offset cuộn của dải bắn
    private byte ammo;                // số lần dùng chiêu đặc biệt (0..3)
    private boolean casting;          // đang chạy hiệu ứng chiêu đặc biệt
    private int castFrame;            // khung hiện tại của chiêu đặc biệt
    private int castSize;             // số phần tử của chiêu đặc biệt
    private short[][] castSprites;    // rect sprite cho chiêu đặc biệt
    private short[] castPosX, castPosY;  // toạ độ các phần tử
    private byte[] castDirs;          // hướng của từng phần tử
    private short[] castSpeeds;       // tốc độ của từng phần tử
    private int castBaseX, castBaseY;
    private byte attackTimer;         // thời gian nạp kỹ năng (tối đa 57)
    private boolean attacking;        // đang chạy animation tấn công mục tiêu
    private int attackFrame;          // khung animation tấn công
    private byte targetCount;         // số mục tiêu đã chọn
    private byte[] targetIdx = new byte[8];     // chỉ số mục tiêu (-1 là boss)
    private short[] targetXs = new short[8];    // toạ độ các mục tiêu
    private short[] targetYs = new short[8];
    private int tick;
    private GameField game;
    private boolean active;           // false: chỉ vẽ nhân vật, không cập nhật
    private int counter;              // bộ đếm vòng
    private Random random = new Random();

    public Character(AnimatedSprite[] effectPool, byte effectCount, Rope[] missilePool, byte missileCount, GameField game) {
        this.effectPool   = effectPool;
        this.effectCount  = effectCount;
        this.missilePool  = missilePool;
        this.missileCount = missileCount;
        this.game         = game;
        alive   = false;
        entering = false;
        invulnerable = false;
        active  = true;
    }

    public final int getType() { return type; }
    /** Khởi tạo nhân vật sau khi nạp dữ liệu & thiết lập trạng thái cơ bản. */
    public final void load(short screenW, short screenH, byte type, byte side, short stageW,
                           int[][] pixelGrid, Image sheet, Image chargeSheet,
                           byte[][] frameData, short[][][] frameParts, short[][] partRects,
                           boolean keepLives) {
        // When keepLives is true the current reserve count is kept. Only false reloads it from
        // the table.
        if (!keepLives) {
            reserve = GameData.heroStats[0][type];
        }
        this.screenW = screenW;
        this.screenH = screenH;

        this.type    = type;
        this.side    = side;

        this.stageW  = stageW;

        // Tốc độ ngang, tốc độ dọc và sát thương va chạm lấy từ bảng cấu hình theo loại nhân vật
        this.speedX        = GameData.heroStats[1][type];
        this.speedY        = GameData.heroStats[2][type];
        this.contactDamage = GameData.heroStats[3][type];

        this.pixelGrid    = pixelGrid;
        this.sheet        = sheet;
        this.chargeSheet  = chargeSheet;
        this.frameData    = frameData;
        this.frameParts   = frameParts;
        this.partRects    = partRects;

        // Trạng thái ban đầu: đứng yên
        state = 0;
        // frameSetIds rows are indexed type*2 + side. Columns are 0 idle, 1 and 2 moving, 3 the
        // secondary frameset, 4 the special move.
        frameIndex = GameData.frameSetIds[type * 2 + side][0];
        
        // Số gói 4 phần tử => số khung của frameset hiện tại
        frameCount = (byte)(frameData[frameIndex].length / 4);

        frameStep = 0;
        frameTick = 0;

        offsetX = (byte)GameData.heroStats[7][type * 2 + side];
        offsetY = (byte)GameData.heroStats[8][type * 2 + side];

        // Frameset phụ
        muzzleIndex = GameData.frameSetIds[type * 2 + side][3];
        muzzleCount = (byte)(frameData[muzzleIndex].length / 4);
        muzzleStep = 0;
        muzzleTick = 0;

        // initType must follow the assignment of type and side, because both pick the part layout.
        initType();

        // Hitbox cơ bản và bảng hitbox theo khung
        hitbox = new byte[4];
        // Default 10x10 box centred on the position, used for types below 4.
        hitbox[0] = -5;
        hitbox[1] = -5;
        hitbox[2] = 10;
        hitbox[3] = 10;
        this.hitboxFrames = GameData.hitboxTable;
    }

    /** Đặt lại trạng thái runtime & bắt đầu giai đoạn xuất hiện. */
    public final void spawn(short spawnX, short spawnY, byte entranceDuration, boolean keepStats) {
        // When keepStats is true, health, level, shotPeriod, charged and ammo carry over, and only
        // the position and entrance are reset.
        if (!keepStats) {
            health = GameData.heroStats[4][type];
            level  = 0;
            shotPeriod   = (byte)GameData.heroStats[5][type];
            charged = false;
            ammo = (byte)GameData.heroStats[9][type];
        }
        posX = spawnX;
        posY = spawnY;
        velX = 0;
        velY = 0;

        alive   = true;
        entering = true;
        invulnerable = true;
        entranceTimer    = entranceDuration;

        // cooldown is reset on every spawn, undoing any levelUp reductions, while level itself may
        // carry over.
        cooldown = (byte)GameData.heroStats[6][type];

        // Hướng bắn mặc định (10 px/step dọc theo trục cuộn)
        dirX = (byte)(10 * side);
        // The default firing direction is (0, -10), up, for side 0 and (10, 0), right, for side 1.
        dirY = (byte)(-(side ^ 1) * 10);
        
        hasSaber = (type == 3);
        slashing  = false;
        chaseX  = spawnX;
        chaseY  = spawnY;
        // The beam starts at the full screen edge on the firing axis.
        if (side == 0) {
            targetY = 0;
        } else {
            targetX = screenW;
        }
        sprites = GameData.effectFrames[2 * type + side];
        // Type 0, 1 luôn có dải bắn; type 2 cần level > 1
        if (type == 0 || type == 1 || (type == 2 && level > 1)) {
            // Depends on level, which is only reset to 0 above when keepStats is false.
            beamEnabled = true;
        } else {
            beamEnabled = false;
        }
        scrollOffset = 0;
        casting  = false;
        attackTimer = 0;
        attacking  = false;

        tick = 0;
        active = true;
    }

    /** Giải phóng tài nguyên đồ hoạ và dữ liệu. */
    public final void unload() {
        alive = false;
        sheet = null;
        frameData = null;
        frameParts = null;
        partRects = null;
        hitbox = null;
        hitboxFrames = null;
        clearParts();
        clearCast();
    }

    /** Cập nhật & vẽ một frame. */
    public final void update(Graphics g, short cameraX, short cameraY, byte keyMask) {
        // Khi không hoạt động: chỉ vẽ nhân vật
        if (!active) {
            // Even when inactive, drawFrame still advances the animation and applies frame offsets
            // to the position.
            drawFrame(g);
            return;
        }
        this.cameraX = cameraX;
        this.cameraY = cameraY;

        // Lưu trữ phím điều khiển hiện hành (updateInput sẽ dùng)
        this.keyMask = keyMask;

        // Giai đoạn xuất hiện: nhân vật tự trôi vào màn hình
        if (entering && entranceTimer > 0) {
            // This does not cut into state 4, because setFrameSet without isImmediate leaves it
            // running.
            setFrameSet((byte)0, false);
            // Entrance drift. Each frame moves by the remaining timer, so the total is
            // entranceDuration*(entranceDuration+1)/2 px, e.g. 10 -> 55 px. Side 1 moves right and
            // side 0 moves up.
            posX += (side == 0) ? 0 : entranceTimer;
            posY += (side == 0) ? -entranceTimer : 0;
            drawFrame(g);
            drawParts(g);
            entranceTimer--;
            return;
        } else if (entering) {
            // After the drift the timer keeps counting below zero while normal control already
            // runs. The sixth such frame reaches -6 and ends the entering phase.
            entranceTimer--;
            if (entranceTimer < -5) {
                entering = false;
                invulnerable = false;
            }
        }

        if (!alive) {
            return;
        }

        // Type 0 khi đang dùng chiêu đặc biệt: chỉ vẽ hiệu ứng
        if (type == 0 && casting) {
            // While type 0's special runs, input, movement, the character sprite and every other
            // effect are skipped. This lasts 11 updates, castFrame 0..10.
            drawCastEffect(g);
            return;
        }

        // Đọc input & áp vào vận tốc
        updateInput();

        // Cập nhật vị trí với vận tốc hiện hành + hitbox hiện hành
        posX += velX;
        posY += velY;
        // Only one edge is corrected per frame. The else-if chain tries left, right, top, then
        // bottom, so a corner overlap is resolved over two frames.
        byte[] runtimeHitbox = new byte[4];
        // For type >= 4 the box matches the drawRGB block from drawFrame. For side 0 that is x
        // from -12, width 25 and y from -17, height 35; side 1 swaps the axes.
        runtimeHitbox[0] = (byte)((type < 4) ? hitbox[0] : ((side == 0) ? -12 : -17));
        runtimeHitbox[1] = (byte)((type < 4) ? hitbox[1] : ((side == 0) ? -17 : -12));
        runtimeHitbox[2] = (byte)((type < 4) ? hitbox[2] : ((side == 0) ? 25 : 35));
        runtimeHitbox[3] = (byte)((type < 4) ? hitbox[3] : ((side == 0) ? 35 : 25));

        // Đụng biên: triệt tiêu vận tốc về phía biên và giữ nhân vật trong màn
        if (posX + runtimeHitbox[0] < 0) {
            // The overlap is added back to the velocity, so velX reflects the movement actually
            // made this frame. Example: hitbox[0] = -5, posX = 2 gives an overlap of 3, so velX +=
            // 3 and posX = 5.
            velX += (0 - (posX + runtimeHitbox[0]));
            posX = (short)(0 - runtimeHitbox[0]);
        } else if (posX + runtimeHitbox[0] + runtimeHitbox[2]
                   > ((side == 0) ? this.stageW : this.screenW)) {
            velX -= (posX + runtimeHitbox[0] + runtimeHitbox[2] -
                     ((side == 0) ? this.stageW : this.screenW));
            posX = (short)(((side == 0) ? this.stageW : this.screenW)
                           - (runtimeHitbox[0] + runtimeHitbox[2]));
        } else if (posY + runtimeHitbox[1] < 0) {
            velY += (0 - (posY + runtimeHitbox[1]));
            posY = (short)(0 - runtimeHitbox[1]);
        } else if (posY + runtimeHitbox[1] + runtimeHitbox[3]
                   > ((side == 0) ? this.screenH : this.stageW)) {
            velY -= (posY + runtimeHitbox[1] + runtimeHitbox[3] -
                     ((side == 0) ? this.screenH : this.stageW));
            posY = (short)(((side == 0) ? this.screenH : this.stageW)
                           - (runtimeHitbox[1] + runtimeHitbox[3]));
        }

        // Drawing order sets the layering: beam under the body, then parts, secondary frameset,
        // effects, and the targeting animation last.
        drawBeam(g);            // dải bắn liên tục
        drawFrame(g);           // nhân vật chính
        drawParts(g);           // các part riêng
        drawMuzzle(g);          // frameset phụ
        spawnTrail();           // bắn đạn từ part (khi charged)
        updateShots();          // spawn hiệu ứng tấn công theo chu kỳ
        drawCastEffect(g);      // hiệu ứng chiêu đặc biệt

        // Nạp kỹ năng, tối đa 57
        attackTimer += 2;
        // attackTimer fills from 0 to 57 in 29 updates (2 per update, capped). castSpecial fires
        // only at exactly 57.
        if (attackTimer > 57) {
            attackTimer = 57;
        }
        drawAttack(g);
        // Tắt cờ invulnerable sau 36 tick
        if (tick > 36 && (!entering) && invulnerable) {
            // invulnerable is only set again by spawn (stays on during the entering phase) and by
            // castSpecial for type 3 (resets tick). After that reset it is cleared on the update
            // that finds tick at 37.
            invulnerable = false;
        }
        tick++;
    }

    /** Xác định hướng dirX,dirY từ part đầu tiên tới điểm ngắm. */
    public final void aimAt(short aimX, short aimY) {
        int cx = this.posX + this.partX[0];
        int cy = this.posY + this.partY[0];

        // Cùng trục X -> bắn thẳng dọc
        if (cx == aimX) {
            // Exact alignment on one axis gives a pure ±10 step without dividing.
            dirX = 0;
            dirY = (cy < aimY) ? (byte)10 : (byte)-10;
            return;
        }

        // Cùng trục Y -> bắn thẳng ngang
        if (cy == aimY) {
            dirY = 0;
            dirX = (cx < aimX) ? (byte)10 : (byte)-10;
            return;
        }

        // Còn lại: chuẩn hoá theo khoảng cách
        int dist = isqrt((cx - aimX) * (cx - aimX) + (cy - aimY) * (cy - aimY));
        // The direction is scaled to length about 10 with truncating division. Example: with the
        // aim point (30, 40) away from the first part, dist = 50, giving (6, 8).
        dirX = (byte)((aimX - cx) * 10 / dist);
        dirY = (byte)((aimY - cy) * 10 / dist);
    }

    /** Đặt điểm dừng của dải bắn. */
    public final void setBeamTarget(short targetX, short targetY) {
        this.targetX = targetX;
        this.targetY = targetY;
    }

    /** Bật trạng thái charged (chỉ với type < 4). */
    public final void charge() {
        if (type < 4) {
            this.charged = true;
        }
    }

    /** Tăng 1 cấp (0..3), đồng thời giảm chu kỳ bắn và cập nhật beamEnabled cho type=2. */
    public final void levelUp() {
        if (this.level < 3) {
            this.level = (byte)(this.level + 1);
            // shotPeriod and cooldown shrink by 2 per level, at most 6 in total. They are used as
            // modulo divisors, so the table values must stay above 6 or the next update divides by
            // zero.
            this.shotPeriod -= 2;
            this.cooldown -= 2;
            if (this.type == 2 && this.level > 1) {
                this.beamEnabled = true;
            }
        }    
    }

    /** Nhận sát thương; HP âm thì nhân vật chết. */
    public final void takeDamage(short dmg) {
        this.health -= dmg;
        // Health 0 still counts as alive; only a negative value kills.
        if (this.health < 0) {
            alive = false;
        }
        ShooterCanvas.resetIconFrame();
    }

    /**
     * Tiêu thụ 1 mạng dự trữ.
     * @return false nếu hết mạng, true nếu còn mạng.
     */
    public final boolean consumeLife() {
        this.reserve -= 1;
        // Spending the last life returns false: reserve 1 -> 0 reports no lives left.
        if (this.reserve <= 0) {
            this.reserve = 0;
            return false;
        }
        return true;
    }

    /** Tăng 1 lượt chiêu đặc biệt, tối đa 3. */
    public final void gainAmmo() {
        this.ammo += 1;
        if (this.ammo > 3) {
            this.ammo = 3;
        }
    }

    /** Type 4: bắn 16 hướng; các type khác: kích hoạt chiêu đặc biệt nếu còn lượt. */
    public final void fireVolley() {
        // Type 4 with ammo 0 falls to the else branch, where the ammo test fails too, so nothing
        // happens. This is also why initCast never sees type 4.
        if (this.ammo > 0 && this.type == 4) {
            this.game.clearProjectiles();
            ammo--;
            if (this.side == 0) {
                // Sixteen spokes from the muzzle. Both sides use the same velocity vectors in the
                // same order; only the effectFrames index paired with each vector differs between
                // the two blocks.
                spawnEffect((byte)22, (short)(posX + offsetX), (short)(posY + offsetY), (byte)0, (byte)-8, new short[][]{GameData.effectFrames[2 * type + side][12]});
                spawnEffect((byte)22, (short)(posX + offsetX), (short)(posY + offsetY), (byte)-3, (byte)-5, new short[][]{GameData.effectFrames[2 * type + side][11]});
                spawnEffect((byte)22, (short)(posX + offsetX), (short)(posY + offsetY), (byte)-4, (byte)-4, new short[][]{GameData.effectFrames[2 * type + side][10]});
                spawnEffect((byte)22, (short)(posX + offsetX), (short)(posY + offsetY), (byte)-5, (byte)-3, new short[][]{GameData.effectFrames[2 * type + side][15]});
                spawnEffect((byte)22, (short)(posX + offsetX), (short)(posY + offsetY), (byte)-8, (byte)0, new short[][]{GameData.effectFrames[2 * type + side][16]});
                spawnEffect((byte)22, (short)(posX + offsetX), (short)(posY + offsetY), (byte)-5, (byte)3, new short[][]{GameData.effectFrames[2 * type + side][17]});
                spawnEffect((byte)22, (short)(posX + offsetX), (short)(posY + offsetY), (byte)-4, (byte)4, new short[][]{GameData.effectFrames[2 * type + side][18]});
                spawnEffect((byte)22, (short)(posX + offsetX), (short)(posY + offsetY), (byte)-3, (byte)5, new short[][]{GameData.effectFrames[2 * type + side][19]});
                spawnEffect((byte)22, (short)(posX + offsetX), (short)(posY + offsetY), (byte)0, (byte)8, new short[][]{GameData.effectFrames[2 * type + side][20]});
                spawnEffect((byte)22, (short)(posX + offsetX), (short)(posY + offsetY), (byte)3, (byte)5, new short[][]{GameData.effectFrames[2 * type + side][21]});
                spawnEffect((byte)22, (short)(posX + offsetX), (short)(posY + offsetY), (byte)4, (byte)4, new short[][]{GameData.effectFrames[2 * type + side][22]});
                spawnEffect((byte)22, (short)(posX + offsetX), (short)(posY + offsetY), (byte)5, (byte)3, new short[][]{GameData.effectFrames[2 * type + side][23]});
                spawnEffect((byte)22, (short)(posX + offsetX), (short)(posY + offsetY), (byte)8, (byte)0, new short[][]{GameData.effectFrames[2 * type + side][24]});
                spawnEffect((byte)22, (short)(posX + offsetX), (short)(posY + offsetY), (byte)5, (byte)-3, new short[][]{GameData.effectFrames[2 * type + side][25]});
                spawnEffect((byte)22, (short)(posX + offsetX), (short)(posY + offsetY), (byte)4, (byte)-4, new short[][]{GameData.effectFrames[2 * type + side][14]});
                spawnEffect((byte)22, (short)(posX + offsetX), (short)(posY + offsetY), (byte)3, (byte)-5, new short[][]{GameData.effectFrames[2 * type + side][13]});
            } else {
                spawnEffect((byte)22, (short)(posX + offsetX), (short)(posY + offsetY), (byte)0, (byte)-8, new short[][]{GameData.effectFrames[2 * type + side][15]});
                spawnEffect((byte)22, (short)(posX + offsetX), (short)(posY + offsetY), (byte)-3, (byte)-5, new short[][]{GameData.effectFrames[2 * type + side][16]});
                spawnEffect((byte)22, (short)(posX + offsetX), (short)(posY + offsetY), (byte)-4, (byte)-4, new short[][]{GameData.effectFrames[2 * type + side][17]});
                spawnEffect((byte)22, (short)(posX + offsetX), (short)(posY + offsetY), (byte)-5, (byte)-3, new short[][]{GameData.effectFrames[2 * type + side][18]});
                spawnEffect((byte)22, (short)(posX + offsetX), (short)(posY + offsetY), (byte)-8, (byte)0, new short[][]{GameData.effectFrames[2 * type + side][19]});
                spawnEffect((byte)22, (short)(posX + offsetX), (short)(posY + offsetY), (byte)-5, (byte)3, new short[][]{GameData.effectFrames[2 * type + side][20]});
                spawnEffect((byte)22, (short)(posX + offsetX), (short)(posY + offsetY), (byte)-4, (byte)4, new short[][]{GameData.effectFrames[2 * type + side][21]});
                spawnEffect((byte)22, (short)(posX + offsetX), (short)(posY + offsetY), (byte)-3, (byte)5, new short[][]{GameData.effectFrames[2 * type + side][22]});
                spawnEffect((byte)22, (short)(posX + offsetX), (short)(posY + offsetY), (byte)0, (byte)8, new short[][]{GameData.effectFrames[2 * type + side][23]});
                spawnEffect((byte)22, (short)(posX + offsetX), (short)(posY + offsetY), (byte)3, (byte)5, new short[][]{GameData.effectFrames[2 * type + side][24]});
                spawnEffect((byte)22, (short)(posX + offsetX), (short)(posY + offsetY), (byte)4, (byte)4, new short[][]{GameData.effectFrames[2 * type + side][14]});
                spawnEffect((byte)22, (short)(posX + offsetX), (short)(posY + offsetY), (byte)5, (byte)3, new short[][]{GameData.effectFrames[2 * type + side][13]});
                spawnEffect((byte)22, (short)(posX + offsetX), (short)(posY + offsetY), (byte)8, (byte)0, new short[][]{GameData.effectFrames[2 * type + side][12]});
                spawnEffect((byte)22, (short)(posX + offsetX), (short)(posY + offsetY), (byte)5, (byte)-3, new short[][]{GameData.effectFrames[2 * type + side][11]});
                spawnEffect((byte)22, (short)(posX + offsetX), (short)(posY + offsetY), (byte)4, (byte)-4, new short[][]{GameData.effectFrames[2 * type + side][10]});
                spawnEffect((byte)22, (short)(posX + offsetX), (short)(posY + offsetY), (byte)3, (byte)-5, new short[][]{GameData.effectFrames[2 * type + side][25]});
            }
        } else {
            // A special already running is not restarted, and ammo is only spent when a new one
            // starts.
            if (ammo > 0 && !casting) {
                clearCast();
                initCast();
                casting  = true;
                ammo--;
            }
        }
    }

    /** Hồi máu, không vượt quá HP tối đa của loại nhân vật. */
    public final void heal(int restore) {
        this.health += restore;
        // The cap is the type's base value from heroStats[4], the same value spawn sets, and does
        // not depend on level.
        if (this.health > GameData.heroStats[4][this.type]) {
            this.health = GameData.heroStats[4][this.type];
        }
    }

    /** Thêm mạng dự trữ, tối đa 9. */
    public final void addLife() {
        reserve += 1;
        if (reserve > 9) {
            reserve = 9;
        }
    }

    /** Kích hoạt kỹ năng theo nhân vật khi đã nạp đầy. */
    public final void castSpecial() {
        // Only a full charge triggers. Any skill use resets the charge to 0, even for a type with
        // no case here.
        if (attackTimer == 57) {
            switch (this.type) {
                case 0:
                    spawnEffect((byte)1, (short)(this.posX + this.offsetX),
                        (short)(this.posY + this.offsetY), (side == 0) ? (byte)0 : (byte)10, (byte)((side == 0) ? -10 : 0),
                        new short[][]{GameData.effectFrames[2 * this.type + side][8], GameData.effectFrames[2 * this.type + side][9]});
                    break;
                case 1:
                    // Spawns 2*(level+1) effects: skins 2+i on one side and 6+i on the other, e.g.
                    // level 3 uses 2..5 and 6..9.
                    for (int i = 0; i <= this.level; i++) {
                        spawnEffect((byte)(2 + i), (short)(this.posX + ((side == 0) ? 10 : -20)),
                            (short)(this.posY + ((side == 0) ? 20 : 10)), (side == 0) ? (byte)0 : (byte)10, (byte)((side == 0) ? -10 : 0),
                            new short[][]{GameData.effectFrames[2 * this.type + side][5]});
                        spawnEffect((byte)(6 + i), (short)(this.posX + ((side == 0) ? -10 : -20)),
                            (short)(this.posY + ((side == 0) ? 20 : -10)), (side == 0) ? (byte)0 : (byte)10, (byte)((side == 0) ? -10 : 0),
                            new short[][]{GameData.effectFrames[2 * this.type + side][5]});
                    }
                    break;
                // Bắt đầu animation tấn công các mục tiêu đã chọn bằng scanTargets
                case 2:
                    // targetCount is zeroed here. scanTargets has to run after this call for
                    // drawAttack to mark anything.
                    this.targetCount = 0;
                    this.attackFrame = 0;
                    this.attacking = true;
                    break;
                case 3:
                    spawnEffect((byte)10, this.posX,
                        this.posY, (side == 0) ? (byte)0 : (byte)10, (byte)((side == 0) ? -10 : 0),
                        new short[][]{GameData.effectFrames[2 * this.type + side][5], GameData.effectFrames[2 * this.type + side][6], GameData.effectFrames[2 * this.type + side][7], GameData.effectFrames[2 * this.type + side][8], GameData.effectFrames[2 * this.type + side][9], GameData.effectFrames[2 * this.type + side][10], GameData.effectFrames[2 * this.type + side][11]});
                    // Together with tick = 0 this keeps invulnerable on for the next 37 updates.
                    this.invulnerable  = true;
                    tick = 0;
                    break;
                case 4:
                    spawnEffect((byte)21, (short)(this.posX + this.offsetX),
                        (short)(this.posY + this.offsetY), (side == 0) ? (byte)0 : (byte)10, (byte)((side == 0) ? -10 : 0),
                        new short[][]{GameData.effectFrames[2 * this.type + side][26], GameData.effectFrames[2 * this.type + side][27]});
                    break;
            }
            attackTimer = 0;
        }
    }


    /** Chọn tối đa (level + 1) * 2 mục tiêu đang hoạt động, kể cả boss. */
    public final void scanTargets(Actor[] actors, byte count, Boss boss) {
        this.targetCount = 0;
        for (byte i = 0; i < count; i++) {
            // At most (level+1)*2 targets, i.e. 2 to 8, which fits the 8-slot arrays because level
            // never exceeds 3. Actors are taken in array order, and the boss only fills a slot
            // left over.
            if (this.targetCount < (this.level + 1) * 2) {
                if (actors[i].isActive()) {
                    this.targetXs[this.targetCount] = actors[i].getPosX();
                    this.targetYs[this.targetCount] = actors[i].getPosY();
                    this.targetIdx[this.targetCount] = i;
                    this.targetCount++;
                }
            } else {
                break;
            }
        }
        // The boss is stored with index -1 and its centre point instead of its position.
        if (this.targetCount < (this.level + 1) * 2 && boss.isActive()) {
            this.targetXs[this.targetCount] = boss.getCenterX();
            this.targetYs[this.targetCount] = boss.getCenterY();
            this.targetIdx[this.targetCount] = -1;
            this.targetCount++;
        }
    }

    public final short getX() {
        return this.posX;
    }
    public final short getY() {
        return this.posY;
    }
    public final byte getVelX() {
        return this.velX;
    }
    public final byte getVelY() {
        return this.velY;
    }
    public final byte[] getHitbox() {
        return this.hitbox;
    }
    public final byte[] getFrameHitbox() {
        // Row = side * 4 + frameStep, so each side owns 4 consecutive rows and frame steps 0..3
        // map into them. Example: side 1, step 2 reads row 6.
        return this.hitboxFrames[this.frameStep + this.side * 4];
    }
    public final short getContactDamage() {
        return contactDamage;
    }
    public final short getSaberDamage() {
        // Grows 25 per level: 50, 75, 100, 125.
        return (short)(50 + 25 * this.level);
    }
    public final short getLives() {
        return this.reserve;
    }
    public final short getHealth() {
        return this.health;
    }
    public final byte getAmmo() {
        return this.ammo;
    }
    public final byte getLevel() {
        return this.level;
    }
    public final byte getAttackTimer() {
        return this.attackTimer;
    }
    public final byte getTargetCount() {
        return this.targetCount;
    }
    public final byte[] getTargetIndices() {
        // Returns the internal array. Only the first getTargetCount() entries belong to the
        // current scan, and the rest may hold older values.
        return this.targetIdx;
    }
    public final boolean isAlive() {
        return this.alive;
    }
    public final boolean isBeamEnabled() {
        return this.beamEnabled;
    }
    public final void deactivate() {
        active = false;
    }
    public final boolean isSlashing() {
        return this.slashing;
    }
    public final boolean isCasting() {
        return this.casting;
    }
    public final boolean isAttacking() {
        return this.attacking;
    }
    public final boolean isInvulnerable() {
        return this.invulnerable;
    }

    /** Vẽ animation tấn công các mục tiêu (type 2). */
    private void drawAttack(Graphics g) {
        if (!this.attacking) {
            return;
        } else {
            switch (this.type) {
                case 2:
                    // Type 2 attack timeline: frames 0..7 flash a marker on each target on even
                    // frames, 8..13 grow a column toward each target, and 14 draws the final
                    // strike.
                    if (this.attackFrame < 8) {
                        if (this.attackFrame % 2 == 0)
                        for (int i = 0; i < this.targetCount; i++) {
                            drawClipped(g, sheet, GameData.effectFrames[this.type * 2 + this.side][7][0], GameData.effectFrames[this.type * 2 + this.side][7][1], GameData.effectFrames[this.type * 2 + this.side][7][2], GameData.effectFrames[this.type * 2 + this.side][7][3], this.targetXs[i] - GameData.effectFrames[this.type * 2 + this.side][7][4], this.targetYs[i] - GameData.effectFrames[this.type * 2 + this.side][7][5]);
                        }
                    } else
                    if (this.attackFrame < 14) {
                        for (int i = 0; i < this.targetCount; i++) {
                            // Column length in tiles. Example: tile height 25 at attackFrame 10
                            // gives (3*50)/25 = 6 tiles. Side 0 stacks them up from the screen
                            // bottom and side 1 lays them right from x = 0.
                            int h = (this.attackFrame - 7) * 50;
                            h /= this.sprites[4][3];
                            if (this.side == 0) {
                                for (int xx = 0; xx < h; xx++) {
                                    drawClipped(g, sheet, this.sprites[4][0], this.sprites[4][1], this.sprites[4][2], this.sprites[4][3], this.targetXs[i] - this.sprites[4][4], this.screenH - (h - xx) * this.sprites[4][3]);
                                }
                            } else {
                                for (int xx = 0; xx < h; xx++) {
                                    drawClipped(g, sheet, this.sprites[4][0], this.sprites[4][1], this.sprites[4][2], this.sprites[4][3], xx * this.sprites[4][2], this.targetYs[i] - this.sprites[4][5]);
                                }
                            }
                        }
                    } else
                    if (this.attackFrame <= 16) {
                        for (int i = 0; i < this.targetCount; i++) {
                            if (this.side == 0) {
                                for (int xx = 0; xx < 8; xx++) {
                                    drawClipped(g, sheet, 88 + xx % 2 * 2, 0, 4, 40, this.targetXs[i] - 1, (xx + 1) * 40);
                                }
                            } else {
                                for (int yy = 0; yy < 15; yy++) {
                                    drawClipped(g, sheet, 69, 3 + yy % 3 * 4, 17, 4, yy * 17, this.targetYs[i] - 1);
                                }
                            }
                        }
                        // This runs on the first frame that reaches this branch, so the final
                        // strike is drawn only at attackFrame 14.
                        this.attacking = false;
                    }
                    break;
            }
            this.attackFrame++;
        }
    }

    /**
     * Đổi frameset. State 4 không bị ngắt trừ khi isImmediate=true.
     */
    private void setFrameSet(byte newState, boolean isImmediate) {
        // A request for the current state is ignored so its animation does not restart every
        // frame. State 4 cannot be interrupted except with isImmediate, so it always plays to its
        // last frame.
        if ((state != 4 && state != newState) || isImmediate) {
            this.state = newState;
            if (state == 4) {
                slashing = true;
            }
            frameIndex = GameData.frameSetIds[this.type * 2 + this.side][state];
            this.frameCount   = (byte)(this.frameData[frameIndex].length / 4);
            this.frameStep  = 0;
            this.frameTick  = 0;
        }
    }

    /** Đọc keyMask, cập nhật velX/velY và frameset. */
    private void updateInput() {
        // Phím 0x10 với type 3: đứng yên và chạy động tác đặc biệt
        if (((keyMask & 0x10) != 0) && hasSaber) {
            // The special-move key only stops the character for type 3. State 4 then plays to its
            // end even if the key is released.
            velX = 0;
            velY = 0;
            setFrameSet((byte)4, false);
            return;
        }
        // Lên/xuống
        if ((keyMask & 1) != 0) {
            // Up wins over down, and the vertical keys only pick the frameset for side 1.
            velY = (byte)-speedY;
            if (side == 1) {
                setFrameSet((byte)1, false);
            }
        } else if ((keyMask & 2) != 0) {
            velY = (byte)speedY;
            if (side == 1) {
                setFrameSet((byte)2, false);
            }
        } else {
            velY = 0;
        }
        // Trái/phải
        if ((keyMask & 4) != 0) {
            // Left wins over right, and the horizontal keys only pick the frameset for side 0.
            velX = (byte)-speedX;
            if (side == 0) {
                setFrameSet((byte)1, false);
            }
        } else if ((keyMask & 8) != 0) {
            velX = (byte)speedX;
            if (side == 0) {
                setFrameSet((byte)2, false);
            }
        } else {
            velX = 0;
        }
        // Không di chuyển -> đứng
        if (velX == 0 && velY == 0) {
            // Idle is only requested with no movement at all. State 4 keeps playing because
            // setFrameSet protects it.
            setFrameSet((byte)0, false);
        }     
    }

    /** Vẽ khung animation chính (type >= 4 vẽ bằng drawRGB). */
    private void drawFrame(Graphics g) {
        if (this.type < 4) {
            // The frame's dx, dy are added to the stored position, not just to the draw point. An
            // animation therefore moves the character permanently, and this also happens on the
            // inactive path of update().
            posX += frameData[frameIndex][frameStep * 4 + 2];
            posY += frameData[frameIndex][frameStep * 4 + 3];        
            short[][] parts = frameParts[frameData[frameIndex][frameStep * 4 + 0]];
            for (int i = 0, l = parts.length; i < l; i++) {
                drawClipped(g, sheet, partRects[parts[i][0]][0], partRects[parts[i][0]][1],
                        partRects[parts[i][0]][2],
                        partRects[parts[i][0]][3],
                        posX + parts[i][1], posY + parts[i][2]);
            }
            // State 4 với level > 0: vẽ thêm lớp của frameset theo level
            if (state == 4 && level > 0) {
                // The level layer is read from frameset frameIndex + level at the same step. The
                // per-level framesets must follow the state 4 frameset directly in frameData, with
                // at least as many frames.
                parts = frameParts[frameData[frameIndex + level][frameStep * 4 + 0]];
                for (int i = 0, l = parts.length; i < l; i++) {
                    drawClipped(g, sheet, partRects[parts[i][0]][0], partRects[parts[i][0]][1],
                            partRects[parts[i][0]][2],
                            partRects[parts[i][0]][3],
                            posX + parts[i][1], posY + parts[i][2]);
                }
            }
            frameTick++;
            // A frame lasts as many drawFrame calls as its duration byte. A duration of 0 or 1
            // advances on every call.
            if (frameTick >= frameData[frameIndex][frameStep * 4 + 1]) {
                frameTick  = 0;
                frameStep++;
                // Hết frameset: quay về đứng
                if (frameStep >= frameCount) {
                    slashing = false;
                    // The end of any frameset forces state 0 even if it is already 0; isImmediate
                    // restarts it. This is how idle loops and how state 4 is released.
                    setFrameSet((byte) 0, true);
                }
            }
        } else {
            // pixelGrid[side] is used as an ARGB pixel block with scanline equal to its width:
            // 25x35 for side 0, 35x25 for side 1. It is drawn with per-pixel alpha and centred at
            // (12,17) or (17,12) from the position. The camera offset is not applied here.
            g.drawRGB(pixelGrid[side], 0, (side == 0) ? 25 : 35, posX - ((side == 0) ? 12 : 17),
                      posY - ((side == 0) ? 17 : 12),
                              (side == 0) ? 25 : 35, (side == 0) ? 35 : 25, true);
        }
    }

    /** Spawn hiệu ứng tấn công theo chu kỳ shotPeriod. */
    private void updateShots() {
        // resetMuzzle runs after drawMuzzle in the same update, so the finished state of the
        // secondary frameset never lasts a whole frame.
        resetMuzzle();
        // tick % shotPeriod needs shotPeriod > 0. Since levelUp subtracts 2 three times,
        // heroStats[5] must exceed 6 for these types. Type 2 switches from these periodic shots to
        // the beam once level reaches 2.
        if (tick % shotPeriod == 0 && ((type == 2 && level < 2) || type == 3 || type == 4)) {
            spawnAttackEffects();
        }
    }

    // ---------- Spawn effect / missile ---------- //

    /** Spawn hiệu ứng vào phần tử rảnh đầu tiên của effectPool. */
    private void spawnEffect(byte skin, short x, short y, byte dx, byte dy, short[][] frames) {
        // The effect takes the first inactive slot. When every slot is busy the effect is silently
        // dropped.
        for (byte i = 0; i < effectCount; i++) {
            if (!effectPool[i].isActive()) {
                effectPool[i].start(screenW, screenH, skin, side,
                        stageW, x, y, dx, dy, sheet, chargeSheet, frames);
                return;
            }
        }
    }

    /** Spawn hiệu ứng tấn công theo type & level. */
    private void spawnAttackEffects() {
        switch (this.type) {
            case 2:
                spawnEffect((byte)(11 + level), (short)(this.posX + this.offsetX),
                    (short)(this.posY + this.offsetY), (side == 0) ? (byte)0 : (byte)10, (side == 1) ? (byte)0 : (byte)-10,
                    new short[][]{GameData.effectFrames[2 * type + side][level]});
                return;
            case 3:
                switch (level) {
                    case 0:
                    case 1:
                    case 2:
                        spawnEffect((byte)0, (short)(this.posX + this.offsetX),
                            (short)(this.posY + this.offsetY), (side == 0) ? (byte)0 : (byte)10, (side == 1) ? (byte)0 : (byte)-10,
                            new short[][]{GameData.effectFrames[2 * type + side][level]});
                        break;
                    case 3:
                        // Level 3 passes rows 3 and 4 as a two-frame effect.
                        spawnEffect((byte)0, (short)(this.posX + this.offsetX),
                            (short)(this.posY + this.offsetY), (side == 0) ? (byte)0 : (byte)10, (side == 1) ? (byte)0 : (byte)-10,
                            new short[][]{GameData.effectFrames[2 * type + side][level], GameData.effectFrames[2 * type + side][level + 1]});
                        break;
                }
                return;
            case 4:
                // Level 0: 3 tia
                if (level == 0) {
                    // Level 0 uses effectFrames rows 1..3 for its three shots.
                    spawnEffect((byte)(17 + level), (short)(this.posX + this.offsetX),
                        (short)(this.posY + this.offsetY), (byte)((side == 0) ? -3 : 8), (byte)((side == 0) ? -8 : -3),
                        new short[][]{GameData.effectFrames[2 * type + side][1]});
                    spawnEffect((byte)(17 + level), (short)(this.posX + this.offsetX),
                        (short)(this.posY + this.offsetY), (byte)((side == 0) ? 0 : 9), (byte)((side == 0) ? -9 : 0),
                        new short[][]{GameData.effectFrames[2 * type + side][2]});
                    spawnEffect((byte)(17 + level), (short)(this.posX + this.offsetX),
                        (short)(this.posY + this.offsetY), (byte)((side == 0) ? 3 : 8), (byte)((side == 0) ? -8 : 3),
                        new short[][]{GameData.effectFrames[2 * type + side][3]});
                    return;
                }
                // Level 3: 5 tia
                if (level != 1 && level != 2) {
                    // Level 3 uses rows 10..14 for five shots. Levels 1 and 2 fall through to the
                    // three-shot block below, using rows 6..8 and 11..13.
                    spawnEffect((byte)(17 + level), (short)(this.posX + this.offsetX),
                        (short)(this.posY + this.offsetY), (byte)((side == 0) ? -5 : 7), (byte)((side == 0) ? -7 : -5),
                        new short[][]{GameData.effectFrames[2 * type + side][(level - 1) * 5]});
                    spawnEffect((byte)(17 + level), (short)(this.posX + this.offsetX),
                        (short)(this.posY + this.offsetY), (byte)((side == 0) ? -3 : 8), (byte)((side == 0) ? -8 : -3),
                        new short[][]{GameData.effectFrames[2 * type + side][(level - 1) * 5 + 1]});
                    spawnEffect((byte)(17 + level), (short)(this.posX + this.offsetX),
                        (short)(this.posY + this.offsetY), (byte)((side == 0) ? 0 : 9), (byte)((side == 0) ? -9 : 0),
                        new short[][]{GameData.effectFrames[2 * type + side][(level - 1) * 5 + 2]});
                    spawnEffect((byte)(17 + level), (short)(this.posX + this.offsetX),
                        (short)(this.posY + this.offsetY), (byte)((side == 0) ? 3 : 8), (byte)((side == 0) ? -8 : 3),
                        new short[][]{GameData.effectFrames[2 * type + side][(level - 1) * 5 + 3]});
                    spawnEffect((byte)(17 + level), (short)(this.posX + this.offsetX),
                        (short)(this.posY + this.offsetY), (byte)((side == 0) ? 5 : 7), (byte)((side == 0) ? -7 : 5),
                        new short[][]{GameData.effectFrames[2 * type + side][(level - 1) * 5 + 4]});
                    break;
                }
                // Level 1, 2: 3 tia
                spawnEffect((byte)(17 + level), (short)(this.posX + this.offsetX),
                    (short)(this.posY + this.offsetY), (byte)((side == 0) ? -3 : 8), (byte)((side == 0) ? -8 : -3),
                    new short[][]{GameData.effectFrames[2 * type + side][level * 5 + 1]});
                spawnEffect((byte)(17 + level), (short)(this.posX + this.offsetX),
                    (short)(this.posY + this.offsetY), (byte)((side == 0) ? 0 : 9), (byte)((side == 0) ? -9 : 0),
                    new short[][]{GameData.effectFrames[2 * type + side][level * 5 + 2]});
                spawnEffect((byte)(17 + level), (short)(this.posX + this.offsetX),
                    (short)(this.posY + this.offsetY), (byte)((side == 0) ? 3 : 8), (byte)((side == 0) ? -8 : 3),
                    new short[][]{GameData.effectFrames[2 * type + side][level * 5 + 3]});
                return;
        }
    }

    /** Khởi tạo các part animation riêng cho từng nhân vật theo type. */
    private void initType() {
        // Types 4 and above allocate no parts. charge() refuses them and drawParts returns for
        // them, so the part arrays are never read for them there.
        switch (this.type) {
            case 0:
                this.partCount  = 2;
                partX    = new byte[this.partCount];
                partX[0] = (byte)((side == 0) ? -18 : 0);
                partX[1] = (byte)((side == 0) ? 18 : 0);
                partY    = new byte[this.partCount];
                partY[0] = (byte)((side == 0) ? 8 : -12);
                partY[1] = (byte)((side == 0) ? 8 : 8);
                partFrame   = new byte[this.partCount];
                partFrame[0] = 0;
                // Part 1 starts at frame 5, the first of its own 5..9 range.
                partFrame[1] = 5;
                partDX   = new byte[this.partCount];
                partDX[0]  = 0;
                partDX[1]  = 0;
                partDY   = new byte[this.partCount];
                partDY[0]  = 0;
                partDY[1]  = 0;
                partSheet = GameData.partRectSets[this.type * 2 + side];
                this.missileLength = 30;
                this.missileColor = 0xFF0000;
                break;
            case 1:
                this.partCount  = 2;
                partX    = new byte[this.partCount];
                partX[0] = (byte)((side == 0) ? -16 : -10);
                partX[1] = (byte)((side == 0) ? 16 : -10);
                partY    = new byte[this.partCount];
                partY[0] = (byte)((side == 0) ? 10 : -14);
                partY[1] = (byte)((side == 0) ? 10 : 11);
                partFrame   = new byte[this.partCount];
                partFrame[0] = 0;
                partFrame[1] = 1;
                partDX   = new byte[this.partCount];
                partDX[0]  = 0;
                partDX[1]  = 0;
                partDY   = new byte[this.partCount];
                partDY[0]  = 0;
                partDY[1]  = 0;
                partSheet = GameData.partRectSets[this.type * 2 + side];
                this.missileLength = 30;
                this.missileColor = 0xBE75FF;
                break;
            case 2:
                this.partCount  = 1;
                partX    = new byte[this.partCount];
                partX[0] = (byte)((side == 0) ? -10 : 18);
                partY    = new byte[this.partCount];
                partY[0] = (byte)((side == 0) ? -15 : 9);
                partFrame   = new byte[this.partCount];
                partFrame[0] = 0;
                partDX   = new byte[this.partCount];
                partDX[0]  = (byte)((side == 0) ? 1 : 0);
                partDY = new byte[this.partCount];
                partDY[0]  = (byte)((side == 0) ? 0 : 1);
                partSheet = GameData.partRectSets[this.type * 2 + side];
                break;
            case 3:
                this.partCount  = 1;
                partX    = new byte[this.partCount];
                partX[0] = (byte)((side == 0) ? -20 : 8);
                partY    = new byte[this.partCount];
                partY[0] = (byte)((side == 0) ? 0 : 12);
                partFrame   = new byte[this.partCount];
                partFrame[0] = 0;
                partDX   = new byte[this.partCount];
                partDX[0]  = 0;
                partDY = new byte[this.partCount];
                partDY[0]  = 0;
                partSheet = GameData.partRectSets[this.type * 2 + side];
                this.missileLength = 30;
                this.missileColor = 0x00FFFF;
                break;
        }
    }

    /** Xoá reference part animation. */
    private void clearParts() {
        partX = null;
        partY = null;
        partFrame = null;
        partDX = null;
        partDY = null;
        partSheet = null;
    }

    /**
     * Xoay dần khung của 2 part theo hướng di chuyển (dx,dy):
     * part 0 dùng khung 0..4, part 1 dùng khung 5..9.
     */
    private void steerParts(int dx, int dy) {
        // Each call moves each part by at most one frame toward the frame for the current
        // direction, so turning sweeps over several frames. Part 0 stays within 0..4 and part 1
        // within 5..9. With no movement the frames stay as they are.
        if (this.side == 0) {
            if (dx < 0) {
                if (dy < 0) {
                    partFrame[0]++; if (partFrame[0] > 4) partFrame[0] = 4;
                    if (partFrame[1] < 8) {
                        partFrame[1]++;
                    } else if (partFrame[1] > 8) {
                        partFrame[1]--;
                    }
                } else if (dy > 0) {
                    partFrame[0]--; if (partFrame[0] < 0) partFrame[0] = 0;
                    if (partFrame[1] < 6) {
                        partFrame[1]++;
                    } else if (partFrame[1] > 6) {
                        partFrame[1]--;
                    }
                } else {
                    // Moving along one axis only pushes part 0 away from the middle frame 2 toward
                    // whichever end it is nearer (0 or 4), while part 1 settles on 7.
                    if (partFrame[0] <= 2) {
                        partFrame[0]--;
                    } else partFrame[0]++;
                    if (partFrame[0] > 4) partFrame[0] = 4;
                    else if (partFrame[0] < 0) partFrame[0] = 0;
                    if (partFrame[1] < 7) {
                        partFrame[1]++;
                    } else if (partFrame[1] > 7) {
                        partFrame[1]--;
                    }
                }
            } else if (dx > 0) {
                if (dy < 0) {
                    partFrame[1]++; if (partFrame[1] > 9) partFrame[1] = 9;
                    if (partFrame[0] < 3) {
                        partFrame[0]++;
                    } else if (partFrame[0] > 3) {
                        partFrame[0]--;
                    }
                } else if (dy > 0) {
                    partFrame[1]--; if (partFrame[1] < 5) partFrame[1] = 5;
                    if (partFrame[0] < 1) {
                        partFrame[0]++;
                    } else if (partFrame[0] > 1) {
                        partFrame[0]--;
                    }
                } else {
                    if (partFrame[1] <= 7) {
                        partFrame[1]--;
                    } else partFrame[1]++;
                    if (partFrame[1] > 9) partFrame[1] = 9;
                    else if (partFrame[1] < 5) partFrame[1] = 5;
                    if (partFrame[0] < 2) {
                        partFrame[0]++;
                    } else if (partFrame[0] > 2) {
                        partFrame[0]--;
                    }
                }
            } else {
                if (dy < 0) {
                    partFrame[0]++; if (partFrame[0] > 4) partFrame[0] = 4;
                    partFrame[1]++; if (partFrame[1] > 9) partFrame[1] = 9;
                } else if (dy > 0) {
                    partFrame[0]--; if (partFrame[0] < 0) partFrame[0] = 0;
                    partFrame[1]--; if (partFrame[1] < 5) partFrame[1] = 5;
                }
            }
        } else {
            // Side 1 mirrors side 0 with the axes swapped: dy < 0 plays the role of dx < 0, and dx
            // > 0 plays the role of dy < 0.
            if (dy < 0) {
                if (dx > 0) {
                    partFrame[0]++; if (partFrame[0] > 4) partFrame[0] = 4;
                    if (partFrame[1] < 8) {
                        partFrame[1]++;
                    } else if (partFrame[1] > 8) {
                        partFrame[1]--;
                    }
                } else if (dx < 0) {
                    partFrame[0]--; if (partFrame[0] < 0) partFrame[0] = 0;
                    if (partFrame[1] < 6) {
                        partFrame[1]++;
                    } else if (partFrame[1] > 6) {
                        partFrame[1]--;
                    }
                } else {
                    if (partFrame[0] <= 2) {
                        partFrame[0]--;
                    } else partFrame[0]++;
                    if (partFrame[0] > 4) partFrame[0] = 4;
                    else if (partFrame[0] < 0) partFrame[0] = 0;
                    if (partFrame[1] < 7) {
                        partFrame[1]++;
                    } else if (partFrame[1] > 7) {
                        partFrame[1]--;
                    }
                }
            } else if (dy > 0) {
                if (dx > 0) {
                    partFrame[1]++; if (partFrame[1] > 9) partFrame[1] = 9;
                    if (partFrame[0] < 3) {
                        partFrame[0]++;
                    } else if (partFrame[0] > 3) {
                        partFrame[0]--;
                    }
                } else if (dx < 0) {
                    partFrame[1]--; if (partFrame[1] < 5) partFrame[1] = 5;
                    if (partFrame[0] < 1) {
                        partFrame[0]++;
                    } else if (partFrame[0] > 1) {
                        partFrame[0]--;
                    }
                } else {
                    if (partFrame[1] <= 7) {
                        partFrame[1]--;
                    } else partFrame[1]++;
                    if (partFrame[1] > 9) partFrame[1] = 9;
                    else if (partFrame[1] < 5) partFrame[1] = 5;
                    if (partFrame[0] < 2) {
                        partFrame[0]++;
                    } else if (partFrame[0] > 2) {
                        partFrame[0]--;
                    }
                }
            } else if (dx > 0) {
                partFrame[0]++; if (partFrame[0] > 4) partFrame[0] = 4;
                partFrame[1]++; if (partFrame[1] > 9) partFrame[1] = 9;
            } else if (dx < 0) {
                partFrame[0]--; if (partFrame[0] < 0) partFrame[0] = 0;
                partFrame[1]--; if (partFrame[1] < 5) partFrame[1] = 5;
            }
        }
    }

    /** Vẽ các part khi charged (type 0 xoay part theo vận tốc). */
    private void drawParts(Graphics g) {
        if (charged) {
            switch (this.type) {
                case 0:
                    // Only type 0 steers its parts. Types 1-3 draw them fixed, and type 4 and
                    // above have no parts and return here.
                    steerParts(velX, velY);
                    break;
                case 1:
                    break;
                case 2:
                    break;
                case 3:
                    break;
                default:
                    return;
            }
            for (int i = 0; i < this.partCount; i++) {
                // h alternates -1 and 0 (shared counter), shaking a part by its partDX/partDY.
                // Only type 2 has a non-zero factor, so the other types stay still.
                int h = cycleCounter(-1, 1);
                drawClipped(g, sheet, partSheet[partFrame[i]][0],
                              partSheet[partFrame[i]][1],
                              partSheet[partFrame[i]][2],
                              partSheet[partFrame[i]][3],
                              this.posX + partX[i] - partSheet[partFrame[i]][4] + h * partDX[i],
                              this.posY + partY[i] - partSheet[partFrame[i]][5] + h * partDY[i]);
            }
        }
    }

    /** Bắn đạn từ các part theo chu kỳ cooldown (khi charged). */
    private void spawnTrail() {
        if (!charged) {
            return;
        }
        // cooldown must stay positive (see levelUp). Missile lifetime grows 5 per level, e.g. 30 +
        // 3*5 = 45 at level 3.
        if (tick % cooldown == 0) {
            if (this.type == 0) {
                // Hướng đạn phụ thuộc khung hiện tại của part
                for (int i = 0; i < this.partCount; i++) {
                    // Part frame -> missile direction for side 0: 0/5 up, 1 up-left, 2 left, 3
                    // down-left, 4/9 down, 6 up-right, 7 right, 8 down-right. Side 1 uses the same
                    // set turned a quarter turn, so up becomes right and left becomes up.
                    switch (partFrame[i]) {
                        case 0:
                        case 5:
                            if (this.side == 0) {
                                spawnMissile((short)(posX + partX[i]),
                                        (short)(posY + partY[i]),
                                        (short)(0), (short)(-10),
                                        (byte)(this.missileLength + this.level * 5), this.missileColor);
                            } else {
                                spawnMissile((short)(posX + partX[i]),
                                        (short)(posY + partY[i]),
                                        (short)(10), (short)(0),
                                        (byte)(this.missileLength + this.level * 5), this.missileColor);
                            }
                            break;
                        case 1:
                            if (this.side == 0) {
                                spawnMissile((short)(posX + partX[i]),
                                        (short)(posY + partY[i]),
                                        (short)(-7), (short)(-7),
                                        (byte)(this.missileLength + this.level * 5), this.missileColor);
                            } else {
                                spawnMissile((short)(posX + partX[i]),
                                        (short)(posY + partY[i]),
                                        (short)(7), (short)(-7),
                                        (byte)(this.missileLength + this.level * 5), this.missileColor);
                            }
                            break;
                        case 2:
                            if (this.side == 0) {
                                spawnMissile((short)(posX + partX[i]),
                                        (short)(posY + partY[i]),
                                        (short)(-10), (short)(0),
                                        (byte)(this.missileLength + this.level * 5), this.missileColor);
                            } else {
                                spawnMissile((short)(posX + partX[i]),
                                        (short)(posY + partY[i]),
                                        (short)(0), (short)(-10),
                                        (byte)(this.missileLength + this.level * 5), this.missileColor);
                            }
                            break;
                        case 3:
                            if (this.side == 0) {
                                spawnMissile((short)(posX + partX[i]),
                                        (short)(posY + partY[i]),
                                        (short)(-7), (short)(7),
                                        (byte)(this.missileLength + this.level * 5), this.missileColor);
                            } else {
                                spawnMissile((short)(posX + partX[i]),
                                        (short)(posY + partY[i]),
                                        (short)(-7), (short)(-7),
                                        (byte)(this.missileLength + this.level * 5), this.missileColor);
                            }
                            break;
                        case 4:
                        case 9:
                            if (this.side == 0) {
                                spawnMissile((short)(posX + partX[i]),
                                        (short)(posY + partY[i]),
                                        (short)(0), (short)(10),
                                        (byte)(this.missileLength + this.level * 5), this.missileColor);
                            } else {
                                spawnMissile((short)(posX + partX[i]),
                                        (short)(posY + partY[i]),
                                        (short)(-10), (short)(0),
                                        (byte)(this.missileLength + this.level * 5), this.missileColor);
                            }
                            break;
                        case 6:
                            if (this.side == 0) {
                                spawnMissile((short)(posX + partX[i]),
                                        (short)(posY + partY[i]),
                                        (short)(7), (short)(-7),
                                        (byte)(this.missileLength + this.level * 5), this.missileColor);
                            } else {
                                spawnMissile((short)(posX + partX[i]),
                                        (short)(posY + partY[i]),
                                        (short)(7), (short)(7),
                                        (byte)(this.missileLength + this.level * 5), this.missileColor);
                            }
                            break;
                        case 7:
                            if (this.side == 0) {
                                spawnMissile((short)(posX + partX[i]),
                                        (short)(posY + partY[i]),
                                        (short)(10), (short)(0),
                                        (byte)(this.missileLength + this.level * 5), this.missileColor);
                            } else {
                                spawnMissile((short)(posX + partX[i]),
                                        (short)(posY + partY[i]),
                                        (short)(0), (short)(10),
                                        (byte)(this.missileLength + this.level * 5), this.missileColor);
                            }
                            break;
                        case 8:
                            if (this.side == 0) {
                                spawnMissile((short)(posX + partX[i]),
                                        (short)(posY + partY[i]),
                                        (short)(7), (short)(7),
                                        (byte)(this.missileLength + this.level * 5), this.missileColor);
                            } else {
                                spawnMissile((short)(posX + partX[i]),
                                        (short)(posY + partY[i]),
                                        (short)(-7), (short)(7),
                                        (byte)(this.missileLength + this.level * 5), this.missileColor);
                            }
                            break;
                    }
                }
            } else if (this.type == 2) {
                // Type 2 fires an effect along the current aimAt direction instead of a missile,
                // which is why initType sets no missileLength for it.
                spawnEffect((byte)0, (short)(posX + partX[0]), (short)(posY + partY[0]), this.dirX, this.dirY, new short[][]{GameData.effectFrames[2 * this.type + side][6]});
            } else if (this.type == 3) {
                // Two parallel missiles 2 px apart across the firing axis, which is up for side 0
                // and right for side 1.
                spawnMissile((short)(this.posX + this.partX[0] + ((side == 0) ? -1 : 0)),
                             (short)(this.posY + this.partY[0] + ((side == 0) ? 0 : -1)), (short)(10 * side), (short)(-(side ^ 1) * 10), (byte)(this.missileLength + this.level * 5), this.missileColor);
                spawnMissile((short)(this.posX + this.partX[0] + ((side == 0) ? 1 : 0)),
                             (short)(this.posY + this.partY[0] + ((side == 0) ? 0 : 1)), (short)(10 * side), (short)(-(side ^ 1) * 10), (byte)(this.missileLength + this.level * 5), this.missileColor);
            } else {
                // Type 1: one missile per part, straight along the firing axis.
                for (int i = 0; i < this.partCount; i++) {
                    spawnMissile((short)(posX + partX[i]),
                            (short)(posY + partY[i]),
                            (short)(10 * side), (short)(-(side ^ 1) * 10),
                            (byte)(this.missileLength + this.level * 5), this.missileColor);
                }
            }
        }
    }

    /** Spawn đạn vào phần tử rảnh đầu tiên của missilePool. */
    private void spawnMissile(short x, short y, short dx, short dy, byte length, int color) {
        // Same first-free rule as spawnEffect; a full pool drops the missile.
        for (byte i = 0; i < missileCount; i++) {
            if (!missilePool[i].isActive()) {
                missilePool[i].setup(screenW, screenH, type, side, stageW,
                        x, y, dx, dy, length, color);
                return;
            }
        }
    }


    /** Chạy lại frameset phụ khi đã hết. */
    private void resetMuzzle() {
        // Called every frame from updateShots, so the secondary frameset loops as soon as it has
        // finished.
        if (muzzleStep >= muzzleCount) {
            muzzleStep = 0;
            muzzleTick = 0;
        }
    }

    /** Vẽ frameset phụ tại điểm bắn. */
    private void drawMuzzle(Graphics g) {
        if (muzzleStep < muzzleCount) {
            // The secondary frameset also adds its dx, dy to posX/posY. Its movement stacks with
            // the main frameset's on the same frame.
            posX += frameData[muzzleIndex][muzzleStep * 4 + 2];
            posY += frameData[muzzleIndex][muzzleStep * 4 + 3];

            short[][] parts = frameParts[frameData[muzzleIndex][muzzleStep * 4 + 0]];
            for (int i = 0, l = parts.length; i < l; i++) {
                drawClipped(g, sheet, partRects[parts[i][0]][0],
                        partRects[parts[i][0]][1],
                        partRects[parts[i][0]][2],
                        partRects[parts[i][0]][3],
                        posX + parts[i][1] + offsetX,
                        posY + parts[i][2] + offsetY);
            }

            muzzleTick++;
            if (muzzleTick >= frameData[muzzleIndex][muzzleStep * 4 + 1]) {
                muzzleTick = 0;
                muzzleStep++;
            }
        }
    }

    /** Khởi tạo dữ liệu cho chiêu đặc biệt theo type. */
    private void initCast() {
        switch (this.type) {
            case 0:
                castFrame = 0;
                castSize  = 1;
                castSprites = GameData.castSpriteSets[this.type * 2 + this.side];
                castPosX = new short[2];
                // For type 0 both coordinates live in castPosX: [0] holds x and [1] holds y. The
                // head moves 15 px per frame along the firing axis.
                castPosX[0] = this.posX;
                castPosX[1] = this.posY;
                castSpeeds = new short[2];
                castSpeeds[0] = (side == 0) ? (short)0 : (short)15;
                castSpeeds[1] = (side == 0) ? (short)-15 : (short)0;
                break;
            case 1:
                castFrame = 0;
                // Count of diagonal lines at 32 px spacing, half for each slope. Example: 240x320
                // gives 560/32 = 17, so 34.
                castSize  = (this.screenW + this.screenH) / 32 * 2;
                castSprites = GameData.castSpriteSets[this.type * 2 + this.side];
                castPosX = new short[this.castSize * 2];
                castDirs = new byte[this.castSize];
                castSpeeds = new short[this.castSize * 2];
                // The + 256 keeps the dividend positive for position sums down to -255, since
                // Java's % keeps the dividend's sign. The result is 0..31; e.g. 100 + 150 + 256 =
                // 506 -> 26.
                castBaseX = (posX + posY + 256) % 32;
                // Same phase trick for the other slope, raised by the screen height rounded down
                // to 32. Example: (150 - 100 + 256) % 32 = 18, plus 320, gives 338.
                castBaseY = (posY - posX + 256) % 32 + this.screenH / 32 * 32;
                for (int i = 0; i < this.castSize; i++) {
                    if (i < this.castSize / 2) {
                        if (castBaseX + 32 * i < this.screenH) {
                            // The first half lies on lines x + y = base + 32*i. The shared counter
                            // picks which end a runner starts from, and castDirs selects its
                            // sprite and the sign of its speed.
                            if (cycleCounter(0, 2) == 0) {
                                castPosX[i * 2] = 0;
                                castPosX[i * 2 + 1] = (short)(castBaseX + 32 * i);
                                castDirs[i] = 0;
                                castSpeeds[i * 2] = 4;
                                castSpeeds[i * 2 + 1] = -4;
                            } else {
                                castPosX[i * 2] = (short)(castBaseX + 32 * i);
                                castPosX[i * 2 + 1] = 0;
                                castDirs[i] = 2;
                                castSpeeds[i * 2] = -4;
                                castSpeeds[i * 2 + 1] = 4;
                            }
                        } else {
                            if (cycleCounter(0, 2) == 0) {
                                castPosX[i * 2] = (short)(castBaseX + 32 * i - this.screenH);
                                castPosX[i * 2 + 1] = this.screenH;
                                castDirs[i] = 0;
                                castSpeeds[i * 2] = 4;
                                castSpeeds[i * 2 + 1] = -4;
                            } else {
                                castPosX[i * 2] = this.screenW;
                                castPosX[i * 2 + 1] = (short)(this.screenH - this.screenW + (castBaseX + 32 * i - this.screenH));
                                castDirs[i] = 2;
                                castSpeeds[i * 2] = -4;
                                castSpeeds[i * 2 + 1] = 4;
                            }
                        }
                    } else {
                        // The second half lies on lines y - x = baseY - 32*k, running with both
                        // speeds of the same sign.
                        if (castBaseY - 32 * (i - castSize / 2) > 0) {
                            if (cycleCounter(0, 2) == 0) {
                                castPosX[i * 2] = 0;
                                castPosX[i * 2 + 1] = (short)(castBaseY - 32 * (i - castSize / 2));
                                castDirs[i] = 1;
                                castSpeeds[i * 2] = 4;
                                castSpeeds[i * 2 + 1] = 4;
                            } else {
                                castPosX[i * 2] = (short)(this.screenW - (castBaseY - 32 * (i - this.castSize / 2)));
                                castPosX[i * 2 + 1] = this.screenH;
                                castDirs[i] = 3;
                                castSpeeds[i * 2] = -4;
                                castSpeeds[i * 2 + 1] = -4;
                            }
                        } else {
                            if (cycleCounter(0, 2) == 0) {
                                castPosX[i * 2] = (short)(32 * (i - castSize / 2) - castBaseY);
                                castPosX[i * 2 + 1] = 0;
                                castDirs[i] = 1;
                                castSpeeds[i * 2] = 4;
                                castSpeeds[i * 2 + 1] = 4;
                            } else {
                                castPosX[i * 2] = this.screenW;
                                castPosX[i * 2 + 1] = (short) (this.screenW - 32 * (i - castSize / 2) - castBaseY);
                                castDirs[i] = 3;
                                castSpeeds[i * 2] = -4;
                                castSpeeds[i * 2 + 1] = -4;
                            }
                        }
                    }
                }
                break;
            case 2:
                castFrame = 0;
                castSize  = 9;
                castSprites = GameData.castSpriteSets[this.type * 2 + this.side];
                castPosX = new short[this.castSize * 2];
                castPosY = new short[this.castSize * 2];
                castSpeeds = new short[this.castSize];
                // 9 điểm ngẫu nhiên trên lưới 3x3
                for (int i = 0; i < this.castSize; i++) {
                    // One random point per cell of a 3x3 grid. For a 240 px width the columns are
                    // [34,68), [102,136) and [171,205). castSpeeds starts at 6 and later spreads
                    // the burst sprites.
                    castPosX[2 * i] = randomRange(this.screenW / 7 + i % 3 * this.screenW * 2 / 7, this.screenW * 2 / 7 + i % 3 * this.screenW * 2 / 7);
                    castPosX[2 * i + 1] = randomRange(this.screenH / 7 + i / 3 * this.screenH * 2 / 7, this.screenH * 2 / 7 + i / 3 * this.screenH * 2 / 7);
                    castSpeeds[i] = 6;
                    // castPosY starts each point at the bottom edge in its own column; it rises
                    // toward the castPosX target.
                    castPosY[2 * i] = castPosX[2 * i];
                    castPosY[2 * i + 1] = this.screenH;
                }
                break;
            case 3:
                castFrame = 0;
                castSize  = 6;
                castSprites = GameData.castSpriteSets[this.type * 2 + this.side];
                castPosX = new short[this.castSize * 2];
                // 6 điểm ngẫu nhiên trên lưới 2x3
                for (int i = 0; i < this.castSize; i++) {
                    // One random point per cell of a 2-column by 3-row grid. For a 240 px width
                    // the columns are [48,96) and [144,192).
                    castPosX[2 * i] = randomRange(this.screenW / 5 + i % 2 * this.screenW * 2 / 5, this.screenW * 2 / 5 + i % 2 * this.screenW * 2 / 5);
                    castPosX[2 * i + 1] = randomRange(this.screenH / 7 + i / 2 * this.screenH * 2 / 7, this.screenH * 2 / 7 + i / 2 * this.screenH * 2 / 7);
                }
                break;
        }
    }

    /** Giải phóng dữ liệu chiêu đặc biệt. */
    private void clearCast() {
        castSprites = null;
        castPosX  = null;
        castPosY  = null;
        castDirs   = null;
        castSpeeds = null;
    }

    /** Vẽ hiệu ứng chiêu đặc biệt theo type. */
    private void drawCastEffect(Graphics g) {
        if (!casting) {
            return;
        } else {
            switch (this.type) {
                case 0:
                    // Type 0 trail: frames 0..4 grow one sprite per frame behind the head, frames
                    // 5..8 drop them from the tail, frame 9 shows sprite 3 alone, and frame 10
                    // ends. castSprites needs at least 4 rows.
                    if (castFrame < 5) {
                        castPosX[0] += castSpeeds[0];
                        castPosX[1] += castSpeeds[1];
                        for (int i = 0; i < castFrame; i++) {
                            drawWrapped(g, sheet, castSprites[i][0], castSprites[i][1], castSprites[i][2], castSprites[i][3], castPosX[0] - castSprites[i][4] - castSpeeds[0] * (castFrame - i), castPosX[1] - castSprites[i][5] - castSpeeds[1] * (castFrame - i));
                        }
                    } else if (castFrame < 9) {
                        castPosX[0] += castSpeeds[0];
                        castPosX[1] += castSpeeds[1];
                        for (int i = castFrame - 5; i < 4; i++) {
                            drawWrapped(g, sheet, castSprites[i][0], castSprites[i][1], castSprites[i][2], castSprites[i][3], castPosX[0] - castSprites[i][4] - castSpeeds[0] * (4 - i), castPosX[1] - castSprites[i][5] - castSpeeds[1] * (4 - i));
                        }
                    } else if (castFrame < 10) {
                        castPosX[0] += castSpeeds[0];
                        castPosX[1] += castSpeeds[1];
                        drawWrapped(g, sheet, castSprites[3][0], castSprites[3][1], castSprites[3][2], castSprites[3][3], castPosX[0] - castSprites[3][4], castPosX[1] - castSprites[3][5]);
                    } else {
                        casting = false;
                    }
                    break;
                case 1:
                    // Phase 1 lasts (screenH/32 - 1)*3/2 frames, e.g. 13 for 320 px. A new diamond
                    // ring starts every 3 frames; the newest ring steps through symbol stages 0..2
                    // and older rings stay at stage 2.
                    if (castFrame < (this.screenH / 32 - 1) * 3 / 2) {
                        for (int i = 0; i < castFrame / 3 + 1; i++) {
                            if (i == castFrame / 3) {
                                for (int p = 0; p < i * 2 + 1; p++) {
                                    drawSymbol(g, this.posX - i * 64 + 32 * p, this.posY - 32 * p, castFrame % 3);
                                    drawSymbol(g, this.posX - i * 64 + 32 * p, this.posY + 32 * p, castFrame % 3);
                                    drawSymbol(g, this.posX + i * 64 - 32 * p, this.posY - 32 * p, castFrame % 3);
                                    drawSymbol(g, this.posX + i * 64 - 32 * p, this.posY + 32 * p, castFrame % 3);
                                }
                            } else {
                                for (int p = 0; p < i * 2 + 1; p++) {
                                    drawSymbol(g, this.posX - i * 64 + 32 * p, this.posY - 32 * p, 2);
                                    drawSymbol(g, this.posX - i * 64 + 32 * p, this.posY + 32 * p, 2);
                                    drawSymbol(g, this.posX + i * 64 - 32 * p, this.posY - 32 * p, 2);
                                    drawSymbol(g, this.posX + i * 64 - 32 * p, this.posY + 32 * p, 2);
                                }
                            }
                        }
                    } else if (castFrame < (this.screenH / 32 - 1) * 3 / 2 + this.screenW / 8) {
                        // Phase 2 lasts screenW/8 more frames, e.g. 30 for 240 px.
                        g.setColor(0x1FC2FF);
                        for (int i = 0; i < this.castSize; i++) {
                            g.drawLine(0, this.castBaseX + 32 * i, this.castBaseX + 32 * i, 0);
                            g.drawLine(0, this.castBaseY - 32 * i, this.screenH - this.castBaseY + 32 * i, this.screenH);
                            drawClipped(g, sheet, castSprites[castDirs[i]][0], castSprites[castDirs[i]][1], castSprites[castDirs[i]][2], castSprites[castDirs[i]][3], castPosX[i * 2] - castSprites[castDirs[i]][4], castPosX[i * 2 + 1] - castSprites[castDirs[i]][5]);
                            castPosX[i * 2]  += castSpeeds[i * 2];
                            castPosX[i * 2 + 1] += castSpeeds[i * 2 + 1];
                            // Each speed gains 1 px per frame in its own direction. Speeds start
                            // at ±4 and only grow in size, so the abs divisor is never 0.
                            castSpeeds[i * 2]  += castSpeeds[i * 2] / java.lang.Math.abs(castSpeeds[i * 2]);
                            castSpeeds[i * 2 + 1] += castSpeeds[i * 2 + 1] / java.lang.Math.abs(castSpeeds[i * 2 + 1]);
                        }
                    } else {
                        casting = false;
                    }
                    break;
                case 2:
                    // Phase 1 runs 3*castSize + 1 frames (0..27 for 9 points). Another column
                    // starts rising every 3 frames.
                    if (castFrame <= 3 * castSize) {
                        for (int i = 0; i < castFrame / 3; i++) {
                            drawClipped(g, sheet, castSprites[castFrame % 2][0], castSprites[castFrame % 2][1], castSprites[castFrame % 2][2], castSprites[castFrame % 2][3], castPosY[i * 2] - castSprites[castFrame % 2][4], castPosY[i * 2 + 1] - castSprites[castFrame % 2][5]);
                            // Columns rise 20 px per frame and stop at their castPosX target y.
                            castPosY[i * 2 + 1] -= 20;
                            if (castPosY[i * 2 + 1] < castPosX[i * 2 + 1]) {
                                castPosY[i * 2 + 1] = castPosX[i * 2 + 1];
                            }
                        }
                    } else if (castFrame < 3 * castSize + 20) {
                        for (int i = 0; i < castSize; i++) {
                            drawClipped(g, sheet, castSprites[castFrame % 2][0], castSprites[castFrame % 2][1], castSprites[castFrame % 2][2], castSprites[castFrame % 2][3], castPosX[i * 2] - castSprites[castFrame % 2][4], castPosX[i * 2 + 1] - castSprites[castFrame % 2][5]);
                            for (int p = 0; p < 4; p++) {
                                // The four burst sprites sit castSpeeds px from the point: p = 0
                                // above, p = 1 right, p = 2 below, p = 3 left. The distance grows
                                // 6, 21, 36... over the 20 frames of phase 2.
                                drawClipped(g, sheet, castSprites[2 + p][0], castSprites[2 + p][1], castSprites[2 + p][2], castSprites[2 + p][3], castPosX[i * 2] - castSprites[2 + p][4] + ((p % 2 == 1) ? (2 - p) * castSpeeds[i] : 0), castPosX[i * 2 + 1] - castSprites[2 + p][5] + ((p % 2 == 0) ? (p - 1) * castSpeeds[i] : 0));
                            }
                            castSpeeds[i] += 15;
                        }
                    } else {
                        casting = false;
                    }
                    break;
                case 3:
                    if (castFrame < castSize + 6) {
                        for (int i = 0; i < castSize; i++) {
                            // Point i plays over frames i..i+5 using sprites 0..5, over an
                            // underlay of sprite 0 then 1. The whole effect ends at castSize + 6 =
                            // 12 frames, and castSprites needs 6 rows.
                            if ((castFrame < i + 6) && (castFrame >= i)) {
                                drawClipped(g, sheet, castSprites[java.lang.Math.min(castFrame - i, 1)][0], castSprites[java.lang.Math.min(castFrame - i, 1)][1], castSprites[java.lang.Math.min(castFrame - i, 1)][2], castSprites[java.lang.Math.min(castFrame - i, 1)][3], castPosX[i * 2] - castSprites[java.lang.Math.min(castFrame - i, 1)][4], castPosX[i * 2 + 1] - castSprites[java.lang.Math.min(castFrame - i, 1)][5]);
                                drawClipped(g, sheet, castSprites[castFrame - i][0], castSprites[castFrame - i][1], castSprites[castFrame - i][2], castSprites[castFrame - i][3], castPosX[i * 2] - castSprites[castFrame - i][4], castPosX[i * 2 + 1] - castSprites[castFrame - i][5]);
                            }
                        }
                    } else {
                        casting = false;
                    }
                    break;
            }
            castFrame++;
        }
    }

    /** Vẽ một ô hoa văn dạng đường chéo, stage 0..2. */
    private void drawSymbol(Graphics g, int x, int y, int phase) {
        // phase is the stage 0..2; any other value draws the full stage 2 pattern.
        switch (phase) {
            case 0:
                g.setColor(0xA3EAFF);
                g.drawLine(x + 16, y - 16, x, y - 32);
                g.drawLine(x + 16, y - 16, x - 16, y + 16);
                g.drawLine(x, y, x + 16, y + 16);
                break;
            case 1:
                g.setColor(0x1FC2FF);
                g.drawLine(x + 16, y - 16, x, y - 32);
                g.drawLine(x + 16, y - 16, x - 16, y + 16);
                g.drawLine(x, y, x + 16, y + 16);
                g.setColor(0xA3EAFF);
                g.drawLine(x - 32, y, x, y - 32);
                g.drawLine(x - 16, y - 16, x, y);
                g.drawLine(x - 16, y + 16, x, y + 32);
                g.drawLine(x + 16, y - 16, x + 32, y);
                g.drawLine(x + 16, y + 16, x + 32, y);
                break;
            default:
                g.setColor(0x1FC2FF);
                g.drawLine(x - 32, y, x, y - 32);
                g.drawLine(x - 16, y + 16, x + 16, y - 16);

                g.drawLine(x, y + 32, x + 32, y);
                g.drawLine(x, y - 32, x + 32, y);
                g.drawLine(x - 16, y - 16, x + 16, y + 16);

                g.drawLine(x - 32, y, x, y + 32);
                break;
        }
    }

    /** Vẽ dải bắn liên tục từ điểm bắn tới chaseX/chaseY, cuộn theo scrollOffset. */
    private void drawBeam(Graphics g) {
        if (!beamEnabled || casting) {
            return;
        } else {

            // Beam sprite row by type and level. Type 0 alternates rows level*2 and level*2+1 each
            // tick, e.g. level 3 gives 6/7. Type 1 alternates 3/4 only at level 3. Type 2 is only
            // drawn from level 2 up and alternates 2/3 at level 2, or 4/5 at level 3.
            int frame = 0;
            switch (type) {
                case 0:
                    frame = ((tick % 2) == 0) ? (level * 2) : (level * 2 + 1);
                    break;
                case 1:
                    frame = (level == 3) ? (level + (((tick % 2) == 0) ? 0 : 1)) : level;
                    break;
                case 2:
                    if (level == 2) {
                        frame = ((tick % 2) == 0) ? 2 : 3;
                    } else {
                        frame = ((tick % 2) == 0) ? 4 : 5;
                    }
                    break;
            }
            int y = 0;
            int h0 = 0;
            if (side == 0) {
                // Điểm cuối dải tiến dần 45 px/frame tới targetY
                if (chaseY > targetY) {
                    chaseY -= 45;
                }
                if (chaseY < targetY) {
                    chaseY = targetY;
                }
                // The texture scrolls 6 px per frame plus the character's own vertical motion.
                // With velY = -6 the offset stays the same from frame to frame.
                scrollOffset -= 6 + velY;
                if (scrollOffset < 0) {
                    // Adding two tile lengths keeps the dividend non-negative, because Java's %
                    // keeps the dividend's sign, so the offset always lands in [0, tile height).
                    // Example: tile height 20, offset 3, velY 0: 3 - 6 = -3, then (-3 + 40) % 20 =
                    // 17.
                    scrollOffset = (short)((scrollOffset + sprites[frame][3] * 2)
                        % sprites[frame][3]);
                }
                y = (this.posY + this.offsetY);
                h0 = scrollOffset;
                // Tiles are laid from the muzzle toward chaseY. Only the first tile is shortened
                // by the scroll offset, because h0 is zeroed after each pass. The loop stops once
                // the gap to chaseY is at most one tile, and the next draw cuts that remainder to
                // fit.
                for (; y > this.chaseY + sprites[frame][3]; h0 = 0) {
                    y -= sprites[frame][3] - h0;
                    drawClipped(g, sheet,
                            sprites[frame][0],
                            sprites[frame][1],
                            sprites[frame][2],
                            sprites[frame][3] - h0,
                            (this.posX - sprites[frame][4] + offsetX),
                            y);
                }
                // Đoạn cuối bị cắt vừa tới chaseY
                drawClipped(g, sheet,
                        sprites[frame][0],
                        sprites[frame][1] + sprites[frame][3] - (y - chaseY),
                        sprites[frame][2],
                        y - chaseY,
                        (this.posX - sprites[frame][4] + offsetX),
                        chaseY);

                // targetY is reset after every draw, so the beam shortens only on frames where
                // setBeamTarget was called beforehand. Otherwise chaseY keeps moving 45 px per
                // frame back toward the screen edge.
                targetY = 0;
            } else {
                // Điểm cuối dải tiến dần 45 px/frame tới targetX
                if (chaseX < targetX) {
                    chaseX += 45;
                }
                if (chaseX > targetX) {
                    chaseX = targetX;
                }
                // Mirror of the side 0 scroll. With velX = 6 the offset does not change.
                scrollOffset -= 6 - velX;
                if (scrollOffset < 0) {
                    scrollOffset = (short)((scrollOffset + sprites[frame][2] * 2)
                        % sprites[frame][2]);
                }
                int x = (this.posX + this.offsetX);
                h0 = scrollOffset;
                // Tiles are laid from the muzzle toward chaseX. The first tile starts h0 columns
                // into the source rect. The loop stops with at most one tile width left for the
                // final cut piece.
                for (; x < chaseX - sprites[frame][2]; h0 = 0) {
                    drawClipped(g, sheet,
                            sprites[frame][0] + h0,
                            sprites[frame][1],
                            sprites[frame][2] - h0,
                            sprites[frame][3],
                            x,
                            (this.posY - sprites[frame][5] + offsetY));
                    x += sprites[frame][2] - h0;
                }
                // Đoạn cuối bị cắt vừa tới chaseX
                drawClipped(g, sheet,
                        sprites[frame][0],
                        sprites[frame][1],
                        chaseX - x,
                        sprites[frame][3],
                        x,
                        (this.posY - sprites[frame][5] + offsetY));
                // Same rule as side 0: without a setBeamTarget call before the next update, the
                // beam end returns toward screenW at 45 px per frame.
                targetX = screenW;
            }
        }
    }

    /** Vẽ một vùng của atlas đã trừ độ lệch camera theo chiều cuộn. */
    private void drawClipped(Graphics g, Image img,
                             int sx, int sy, int sw, int sh,
                             int tx, int ty) {
        // The camera offset is only subtracted along the stage axis: x for side 0, y for side 1.
        // The clip limits the draw to the sw x sh source rect placed at the target.
        g.setClip(tx - ((this.side == 0) ? this.cameraX : 0),
                  ty - ((this.side == 0) ? 0 : this.cameraY),
                  sw, sh);
        g.drawImage(img, tx - ((this.side == 0) ? this.cameraX : 0) - sx,
                         ty - ((this.side == 0) ? 0 : this.cameraY) - sy, 0);
        // The full-screen clip is restored so later draws are not cut to this rect.
        g.setClip(0, 0, this.screenW, this.screenH);
    }

    /** Vẽ một vùng của atlas và thêm một bản sao lệch một màn hình để vẽ vòng qua mép. */
    private void drawWrapped(Graphics g, Image img,
                             int sx, int sy, int sw, int sh,
                             int tx, int ty) {
        // The camera offset is not applied here. The second copy is drawn one screen down for side
        // 0, or one screen left for side 1.
        g.setClip(tx, ty, sw, sh);
        g.drawImage(img, tx - sx, ty - sy, 0);
        g.setClip(0, 0, this.screenW, this.screenH);
        if (this.side == 0) {
            // bản sao lệch xuống một chiều cao màn hình
            g.setClip(tx, ty + this.screenH, sw, sh);
            g.drawImage(img, tx - sx, ty + this.screenH - sy, 0);
            g.setClip(0, 0, screenW, screenH);
        } else {
            // bản sao lệch sang trái một chiều rộng màn hình
            g.setClip(tx - this.screenW, ty, sw, sh);
            g.drawImage(img, tx - this.screenW - sx, ty - sy, 0);
            g.setClip(0, 0, this.screenW, this.screenH);
        }
    }

    /** Bộ đếm vòng: tăng 1, về begin khi đạt end. */
    private int cycleCounter(int begin, int end) {
        // A single counter is shared by every caller, so each result depends on earlier calls,
        // including calls with other ranges. The result is always in [begin, end), never end. With
        // (-1, 1) it alternates -1, 0, and with (0, 2) it alternates 1, 0.
        counter++;
        if (counter >= end) {
            counter = begin;
        }
        
        return counter;
    }

    /** Sinh số ngẫu nhiên trong [begin, end). */
    private short randomRange(int begin, int end) {
        // end must be greater than begin. If end == begin, the % throws ArithmeticException
        // (division by zero).
        return (short)(java.lang.Math.abs(random.nextInt()) % (end - begin) + begin);
    }

    /** Căn bậc hai nguyên (integer sqrt) – dùng để chuẩn hóa vector. */
    private static int isqrt(int m) {
        int  trial;
        int k, ret = 0;

        // duyệt từng cặp bit từ cao xuống thấp
        for (k = 0x40000000; k > 0; k >>= 2) {
            // ret is halved on every step and k is added back only when the trial fits. After the
            // k = 4 and k = 1 steps of m = 10, ret goes 0 -> 4 -> 2 + 1 = 3.
            trial = ret + k;
            ret >>= 1;
            if (m >= trial) {
                m -= trial;
                ret += k;
            }
        }
        return ret;
    }
}
