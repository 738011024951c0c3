/**
 * The game's data tables. They are filled in static initialisers: the game thread starts before
 * MainMid constructs this class.
 */
public final class GameData {
    // ---- heroes (Character, AnimatedSprite, GameField) ----
    public static short[][] heroStats;
    public static byte[][] frameSetIds;
    public static short[][][] effectFrames;
    public static short[] effectDamage;
    public static short[] damageByLevel;
    public static short[][][] castSpriteSets;
    public static short[][][] partRectSets;
    public static byte[][] hitboxTable;

    static {
        // Rows 0-6 and 9 by hero 0..4; rows 7-8 (muzzle offset) by hero * 2 + side.
        heroStats = new short[][] {
            {3, 3, 3, 3, 3},            // lives
            {4, 4, 3, 4, 4},            // x speed
            {4, 4, 3, 4, 4},            // y speed
            {5, 5, 5, 5, 5},            // contact damage
            {100, 100, 100, 100, 100},  // max HP
            {12, 12, 12, 12, 12},       // shot period (minus 2 per level, 3 levels)
            {14, 14, 14, 14, 14},       // part fire period while charged (minus 2 per level)
            {0, 14, 0, 14, 0, 14, 0, 14, 0, 14},    // muzzle x
            {-14, 0, -14, 0, -14, 0, -14, 0, -14, 0}, // muzzle y
            {3, 3, 3, 3, 3}             // starting bombs
        };
        // Animation ids in /game/hero/N/<side>.act: idle, moving, moving, muzzle, special (hero 3:
        // saber 4, level overlays 5-7).
        frameSetIds = new byte[][] {
            {0, 1, 2, 3, 0}, {0, 1, 2, 3, 0},
            {0, 1, 2, 3, 0}, {0, 1, 2, 3, 0},
            {0, 1, 2, 3, 0}, {0, 1, 2, 3, 0},
            {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4},
            {0, 1, 2, 3, 0}, {0, 1, 2, 3, 0}
        };
        // Regions {srcX, srcY, w, h, anchorX, anchorY} on /game/hero/N/<side>.png, by type*2+side.
        effectFrames = new short[][][] {
            // hero 0, side 0: beam tiles 0-7, charge attack 8-9
            {
                {40, 0, 6, 16, 3, 8}, {46, 0, 6, 16, 3, 8}, {52, 0, 8, 16, 4, 8},
                {60, 0, 8, 16, 4, 8}, {68, 0, 10, 16, 5, 8}, {78, 0, 10, 16, 5, 8},
                {88, 0, 12, 16, 6, 8}, {100, 0, 12, 16, 6, 8}, {0, 24, 24, 32, 12, 16},
                {24, 24, 24, 32, 12, 16}
            },
            // hero 0, side 1: beam tiles 0-7, charge attack 8-9
            {
                {38, 0, 16, 6, 8, 3}, {54, 0, 16, 6, 8, 3}, {70, 0, 16, 8, 8, 4},
                {86, 0, 16, 8, 8, 4}, {102, 0, 16, 10, 8, 5}, {0, 24, 16, 10, 8, 5},
                {16, 24, 16, 12, 8, 6}, {32, 24, 16, 12, 8, 6}, {48, 24, 32, 24, 16, 12},
                {80, 24, 32, 24, 16, 12}
            },
            // hero 1, side 0: beam tiles 0-4, charge attack 5
            {
                {40, 0, 6, 16, 3, 8}, {46, 0, 8, 16, 4, 8}, {54, 0, 10, 16, 5, 8},
                {64, 0, 12, 16, 6, 8}, {76, 0, 12, 16, 6, 8}, {88, 0, 12, 12, 6, 6}
            },
            // hero 1, side 1: beam tiles 0-4, charge attack 5
            {
                {38, 0, 16, 6, 8, 3}, {54, 0, 16, 8, 8, 4}, {70, 0, 16, 10, 8, 5},
                {86, 0, 16, 12, 8, 6}, {102, 0, 16, 12, 8, 6}, {0, 24, 12, 12, 6, 6}
            },
            // hero 2, side 0: shots 0-1, beam 2-5 (4 also the strike column), aimed 6, marker 7
            {
                {40, 0, 6, 10, 3, 5}, {46, 0, 8, 12, 4, 6}, {54, 0, 10, 16, 5, 8},
                {64, 0, 10, 16, 5, 8}, {74, 0, 12, 16, 6, 8}, {86, 0, 12, 16, 6, 8},
                {98, 0, 8, 8, 4, 4}, {106, 0, 16, 16, 8, 8}
            },
            // hero 2, side 1: shots 0-1, beam 2-5 (4 also the strike column), aimed 6, marker 7
            {
                {38, 0, 10, 6, 5, 3}, {48, 0, 12, 8, 6, 4}, {60, 0, 16, 10, 8, 5},
                {76, 0, 16, 10, 8, 5}, {92, 0, 16, 12, 8, 6}, {108, 0, 16, 12, 8, 6},
                {0, 24, 8, 8, 4, 4}, {8, 24, 16, 16, 8, 8}
            },
            // hero 3, side 0: shots 0-4, charge burst 5-11 (on xuli<side>.png)
            {
                {100, 24, 6, 10, 3, 5}, {106, 24, 8, 12, 4, 6}, {114, 24, 10, 14, 5, 7},
                {0, 52, 12, 16, 6, 8}, {12, 52, 12, 16, 6, 8}, {0, 0, 64, 64, 32, 32},
                {64, 0, 64, 64, 32, 32}, {128, 0, 24, 24, 12, 12}, {0, 64, 32, 32, 16, 16},
                {32, 64, 40, 40, 20, 20}, {72, 64, 48, 48, 24, 24}, {0, 112, 56, 56, 28, 28}
            },
            // hero 3, side 1: shots 0-4, charge burst 5-11 (on xuli<side>.png)
            {
                {0, 52, 10, 6, 5, 3}, {10, 52, 12, 8, 6, 4}, {22, 52, 14, 10, 7, 5},
                {36, 52, 16, 12, 8, 6}, {52, 52, 16, 12, 8, 6}, {0, 0, 64, 64, 32, 32},
                {64, 0, 64, 64, 32, 32}, {128, 0, 24, 24, 12, 12}, {0, 64, 32, 32, 16, 16},
                {32, 64, 40, 40, 20, 20}, {72, 64, 48, 48, 24, 24}, {0, 112, 56, 56, 28, 28}
            },
            // hero 4, side 0: shots and volley spokes 0-25, charge attack 26-27
            {
                {40, 0, 8, 8, 4, 4}, {48, 0, 8, 8, 4, 4}, {56, 0, 8, 8, 4, 4},
                {64, 0, 8, 8, 4, 4}, {72, 0, 8, 8, 4, 4}, {80, 0, 8, 8, 4, 4},
                {88, 0, 8, 8, 4, 4}, {96, 0, 8, 8, 4, 4}, {104, 0, 8, 8, 4, 4},
                {112, 0, 8, 8, 4, 4}, {120, 0, 8, 8, 4, 4}, {0, 24, 8, 8, 4, 4},
                {8, 24, 8, 8, 4, 4}, {16, 24, 8, 8, 4, 4}, {24, 24, 8, 8, 4, 4},
                {32, 24, 8, 8, 4, 4}, {40, 24, 8, 8, 4, 4}, {48, 24, 8, 8, 4, 4},
                {56, 24, 8, 8, 4, 4}, {64, 24, 8, 8, 4, 4}, {72, 24, 8, 8, 4, 4},
                {80, 24, 8, 8, 4, 4}, {88, 24, 8, 8, 4, 4}, {96, 24, 8, 8, 4, 4},
                {104, 24, 8, 8, 4, 4}, {112, 24, 8, 8, 4, 4}, {0, 32, 24, 32, 12, 16},
                {24, 32, 24, 32, 12, 16}
            },
            // hero 4, side 1: shots and volley spokes 0-25, charge attack 26-27
            {
                {38, 0, 8, 8, 4, 4}, {46, 0, 8, 8, 4, 4}, {54, 0, 8, 8, 4, 4},
                {62, 0, 8, 8, 4, 4}, {70, 0, 8, 8, 4, 4}, {78, 0, 8, 8, 4, 4},
                {86, 0, 8, 8, 4, 4}, {94, 0, 8, 8, 4, 4}, {102, 0, 8, 8, 4, 4},
                {110, 0, 8, 8, 4, 4}, {118, 0, 8, 8, 4, 4}, {0, 24, 8, 8, 4, 4},
                {8, 24, 8, 8, 4, 4}, {16, 24, 8, 8, 4, 4}, {24, 24, 8, 8, 4, 4},
                {32, 24, 8, 8, 4, 4}, {40, 24, 8, 8, 4, 4}, {48, 24, 8, 8, 4, 4},
                {56, 24, 8, 8, 4, 4}, {64, 24, 8, 8, 4, 4}, {72, 24, 8, 8, 4, 4},
                {80, 24, 8, 8, 4, 4}, {88, 24, 8, 8, 4, 4}, {96, 24, 8, 8, 4, 4},
                {104, 24, 8, 8, 4, 4}, {112, 24, 8, 8, 4, 4}, {0, 32, 32, 24, 16, 12},
                {32, 32, 32, 24, 16, 12}
            }
        };
        // Damage per effect kind (AnimatedSprite.getDamage); kinds 1, 10, 21 hit every frame.
        effectDamage = new short[] {
            4,                          // 0 hero 3 shots, hero 2 aimed shot
            2,                          // 1 hero 0 charge attack
            8, 8, 8, 8, 8, 8, 8, 8,     // 2-9 hero 1 charge attack
            2,                          // 10 hero 3 charge burst
            4, 5, 6, 6, 6, 6,           // 11-16 hero 2 shots by level
            3, 3, 4, 4,                 // 17-20 hero 4 shots by level
            2,                          // 21 hero 4 charge attack
            5                           // 22 hero 4 volley
        };
        // Beam damage per frame by level.
        damageByLevel = new short[] {1, 2, 2, 3};
        // Bomb regions, heroes 0-3, by hero * 2 + side.
        castSpriteSets = new short[][][] {
            // hero 0, side 0: trail 0-3
            {
                {48, 24, 16, 16, 8, 8}, {64, 24, 20, 20, 10, 10}, {84, 24, 24, 24, 12, 12},
                {0, 56, 28, 28, 14, 14}
            },
            // hero 0, side 1: trail 0-3
            {
                {112, 24, 16, 16, 8, 8}, {0, 48, 20, 20, 10, 10}, {20, 48, 24, 24, 12, 12},
                {44, 48, 28, 28, 14, 14}
            },
            // hero 1, side 0: runners by direction 0-3
            {
                {100, 0, 12, 12, 6, 6}, {112, 0, 12, 12, 6, 6}, {0, 24, 12, 12, 6, 6},
                {12, 24, 12, 12, 6, 6}
            },
            // hero 1, side 1: runners by direction 0-3
            {
                {12, 24, 12, 12, 6, 6}, {24, 24, 12, 12, 6, 6}, {36, 24, 12, 12, 6, 6},
                {48, 24, 12, 12, 6, 6}
            },
            // hero 2, side 0: columns 0-1, burst above/right/below/left 2-5
            {
                {0, 24, 8, 24, 4, 12}, {8, 24, 8, 24, 4, 12}, {16, 24, 8, 12, 4, 6},
                {24, 24, 12, 8, 6, 4}, {36, 24, 8, 12, 4, 6}, {44, 24, 12, 8, 6, 4}
            },
            // hero 2, side 1: columns 0-1, burst above/right/below/left 2-5
            {
                {24, 24, 8, 24, 4, 12}, {32, 24, 8, 24, 4, 12}, {40, 24, 8, 12, 4, 6},
                {48, 24, 12, 8, 6, 4}, {60, 24, 8, 12, 4, 6}, {68, 24, 12, 8, 6, 4}
            },
            // hero 3, side 0: explosion steps 0-5
            {
                {24, 52, 8, 8, 4, 4}, {32, 52, 12, 12, 6, 6}, {44, 52, 16, 16, 8, 8},
                {60, 52, 20, 20, 10, 10}, {80, 52, 24, 24, 12, 12}, {0, 76, 28, 28, 14, 14}
            },
            // hero 3, side 1: explosion steps 0-5
            {
                {68, 52, 8, 8, 4, 4}, {76, 52, 12, 12, 6, 6}, {88, 52, 16, 16, 8, 8},
                {104, 52, 20, 20, 10, 10}, {0, 72, 24, 24, 12, 12}, {24, 72, 28, 28, 14, 14}
            }
        };
        // Charged part regions, heroes 0-3, by hero * 2 + side.
        partRectSets = new short[][][] {
            // hero 0, side 0: part 0 frames 0-4, part 1 frames 5-9
            {
                {28, 56, 10, 10, 5, 5}, {38, 56, 10, 10, 5, 5}, {48, 56, 10, 10, 5, 5},
                {58, 56, 10, 10, 5, 5}, {68, 56, 10, 10, 5, 5}, {78, 56, 10, 10, 5, 5},
                {88, 56, 10, 10, 5, 5}, {98, 56, 10, 10, 5, 5}, {108, 56, 10, 10, 5, 5},
                {118, 56, 10, 10, 5, 5}
            },
            // hero 0, side 1: part 0 frames 0-4, part 1 frames 5-9
            {
                {72, 48, 10, 10, 5, 5}, {82, 48, 10, 10, 5, 5}, {92, 48, 10, 10, 5, 5},
                {102, 48, 10, 10, 5, 5}, {112, 48, 10, 10, 5, 5}, {0, 76, 10, 10, 5, 5},
                {10, 76, 10, 10, 5, 5}, {20, 76, 10, 10, 5, 5}, {30, 76, 10, 10, 5, 5},
                {40, 76, 10, 10, 5, 5}
            },
            // hero 1, side 0
            {
                {24, 24, 10, 10, 5, 5}, {34, 24, 10, 10, 5, 5}
            },
            // hero 1, side 1
            {
                {60, 24, 10, 10, 5, 5}, {70, 24, 10, 10, 5, 5}
            },
            // hero 2, side 0
            {
                {56, 24, 8, 8, 4, 4}
            },
            // hero 2, side 1
            {
                {80, 24, 8, 8, 4, 4}
            },
            // hero 3, side 0
            {
                {28, 76, 8, 8, 4, 4}
            },
            // hero 3, side 1
            {
                {52, 72, 8, 8, 4, 4}
            }
        };
        // Hero 3's saber box {dx, dy, w, h} per frame step, rows side * 4 + step; matches the
        // slash drawn by animation 4.
        hitboxTable = new byte[][] {
            {-20, -28, 40, 16}, {-20, -32, 40, 16}, {-20, -36, 40, 16}, {-20, -40, 40, 16},
            {12, -20, 16, 40}, {16, -20, 16, 40}, {20, -20, 16, 40}, {24, -20, 16, 40}
        };
    }

    // ---- enemies and bosses (Actor, Boss, Bullet) ----
    public static short[][] enemyStats;
    public static byte[][] frameData;
    public static short[][] spriteRegions;
    public static short[][] effectRegions;
    public static short[] bulletDamage;
    public static short[][] bossStats;
    public static byte[][][] bossAnimations;

    static {
        // Columns are Actor types 0..15. Row 0 health (above 0, also for the damage-immune laser
        // 15), row 1 contact damage to the player ("contactDamage"), row 2 score for a kill
        // ("scoreValue").
        enemyStats = new short[][] {
            {10, 10, 20, 40, 20, 20, 25, 20, 15, 30, 25, 20, 60, 10, 30, 10},
            {10, 10, 12, 10, 12, 12, 12, 12, 10, 10, 12, 12, 20, 10, 15, 15},
            {100, 100, 200, 300, 200, 200, 250, 200, 150, 300, 250, 200, 500, 100, 300, 100}
        };
        // Hit box {dx, dy, w, h} from the actor's position, by type; the sprites in
        // /game/enemy/N.* are centred on it. Row 9: bytes 0-3 the upright body (subtypes 0, 3),
        // bytes 4-7 the lying body (subtypes 1, 2, 4, 5). Rows 3 (turret) and 15 (laser, whose box
        // Actor builds itself) are not read.
        frameData = new byte[][] {
            {-8, -8, 16, 16},
            {-8, -8, 16, 16},
            {-10, -10, 20, 20},
            {-12, -12, 24, 24},
            {-8, -8, 16, 16},
            {-12, -8, 24, 16},
            {-10, -10, 20, 20},
            {-8, -8, 16, 16},
            {-4, -4, 9, 9},
            {-8, -20, 16, 40, -20, -8, 40, 16},
            {-10, -10, 20, 20},
            {-8, -8, 16, 16},
            {-16, -60, 32, 120},
            {-8, -8, 16, 16},
            {-12, -8, 24, 16},
            {-4, -8, 8, 16}
        };
        // Regions {srcX, srcY, w, h, anchorX, anchorY} on /game/enemy/bullet.png, by bullet kind.
        // Rows 6 and 7 are the downward and leftward beam segments; they equal effectRegions[6]
        // and [7], the same beams drawn by Boss.
        spriteRegions = new short[][] {
            {0, 0, 6, 6, 3, 3},
            {8, 0, 6, 6, 3, 3},
            {16, 0, 8, 8, 4, 4},
            {26, 0, 6, 6, 3, 3},
            {34, 0, 6, 6, 3, 3},
            {42, 0, 8, 8, 4, 4},
            {0, 10, 8, 16, 4, 0},
            {10, 10, 16, 8, 0, 4}
        };
        // The same sheet for Bullet (kinds 0-5 and 8) and Boss's beams: 6 downward (boss 2 and
        // the hit box of boss 3's beams), 7 leftward, 9 boss 3's downward beams as drawn, kept
        // equal to 6.
        effectRegions = new short[][] {
            {0, 0, 6, 6, 3, 3},
            {8, 0, 6, 6, 3, 3},
            {16, 0, 8, 8, 4, 4},
            {26, 0, 6, 6, 3, 3},
            {34, 0, 6, 6, 3, 3},
            {42, 0, 8, 8, 4, 4},
            {0, 10, 8, 16, 4, 0},
            {10, 10, 16, 8, 0, 4},
            {52, 0, 8, 8, 4, 4},
            {0, 10, 8, 16, 4, 0}
        };
        // Damage a bullet of each kind does to the player (beam rows 6, 7, 9 are not fired).
        bulletDamage = new short[] {5, 6, 8, 6, 6, 10, 10, 10, 8, 10};
        // Columns are boss types 0..5 (4 and 5 both from boss4.*). Row 0 health, row 1 contact
        // damage to the player ("contactDamage"), row 2 score for the kill ("scoreValue").
        bossStats = new short[][] {
            {500, 600, 700, 800, 500, 800},
            {15, 15, 20, 20, 15, 20},
            {2000, 2500, 3000, 3500, 2000, 5000}
        };
        // [type][slot][animation ids in /game/enemy/boss<stage>.act]. Entry 0 plays from spawn;
        // after startAttackPhase() the slot plays entries 1.. and wraps to 1, so every slot has two
        // or more.
        bossAnimations = new byte[][][] {
            // 0: body; gun: 1 idle, 6 downward fan, 5 aimed crosses then fan, 7 sweeping gun
            {{0, 0}, {1, 6, 6, 5, 1, 6, 6, 7, 1}},
            // 1: body; main gun (1 idle, Boss starts 3-7 itself); second gun (8 idle, 2 lob)
            {{0, 0}, {1, 1}, {8, 8}},
            // 2: 0 spread shots, 1 left gun, 2 right gun, 3 both, 4 sweeping beam
            {{0, 1, 0, 2, 0, 4, 3, 0}},
            // 3: body
            {{0, 0}},
            // 4: body and the two barrel columns
            {{0, 0}, {1, 1}, {2, 2}},
            // 5: body (10); top gun 14/15 sweep; side gun 16/17; turret 18/19; four guns 21/22
            {{10, 10}, {14, 15, 14, 14}, {16, 16, 17}, {18, 19, 18, 18}, {21, 22, 21, 21}}
        };
    }

    // ---- screens (ShooterCanvas) ----
    public static short[][] areas;
    public static int[] colors;
    public static short[][] letterClips;
    public static String[][] storyTexts;

    static {
        // Editor rectangles {x, y, w, h} in the 176x208 editor screen: palette (w, h only centre
        // the first cursor position), grid 0 (50x70), grid 1 (70x50), paint and erase buttons
        // (25x19), save, exit. None overlap, and none overlaps the panel image drawn at (6, 8).
        areas = new short[][] {
            {12, 112, 88, 44},
            {20, 19, 50, 70},
            {88, 29, 70, 50},
            {124, 111, 25, 19},
            {124, 136, 25, 19},
            {24, 172, 56, 20},
            {96, 172, 56, 20}
        };

        // Editor palette, 8 colours a row. Opaque ARGB and never pure black, which the editor
        // shows as an empty cell.
        colors = new int[] {
            0xFFFFFFFF, 0xFFD0D0D0, 0xFFA0A0A0, 0xFF707070, 0xFF404040, 0xFF202020, 0xFFFFE0C0, 0xFFC08050,
            0xFFFF0000, 0xFFC00000, 0xFF800000, 0xFFFF8080, 0xFFFF8000, 0xFFC06000, 0xFFFFC080, 0xFF804000,
            0xFFFFFF00, 0xFFC0C000, 0xFF00FF00, 0xFF00C000, 0xFF008000, 0xFF80FF80, 0xFF00FFFF, 0xFF008080,
            0xFF0000FF, 0xFF0000C0, 0xFF000080, 0xFF8080FF, 0xFFFF00FF, 0xFF800080, 0xFFFF80FF, 0xFF80C0FF
        };

        // Letters A-Z {srcX, srcY, w, h} on both letter sheets: two rows of 13 cells on a 10 px
        // pitch, glyphs 8 px tall. w + 1 is the advance, so w stays at most 9.
        letterClips = new short[26][];
        for (int i = 0; i < 26; i++) {
            int w = 7;
            if (i == 8) {
                w = 3; // I
            } else if (i == 12 || i == 22) {
                w = 9; // M, W
            }
            letterClips[i] = new short[] {(short) (i % 13 * 10), (short) (i / 13 * 10), (short) w, 8};
        }

        // Opening story, one page per /bg/N.png. Line [1] is the widest line of its page because
        // it sets the width of the text window.
        storyTexts = new String[][] {
            {"公元二一五〇年，", "深空中的机械舰队突然降临，", "地球防线一夜之间崩溃。"},
            {"残存的人类退守地下，", "把最后的希望寄托在五架试验", "型变形战机之上。"},
            {"你被选为战机驾驶员，", "穿过海岸、要塞与沙漠峡谷，", "击溃敌军的每一道防线。"},
            {"敌人的母舰就在云层之上，", "只有突破重重包围，才能接近", "它的核心。"},
            {"准备出击吧，", "人类的命运就掌握在你的手中！", "祝你好运。"}
        };
    }
}
