/*
 * Checks the game's tables and resource files against each other without running the game. Each
 * test reads animation files through AnimationLoader and sprite sheets through ImageIO. It then
 * asserts that every clip region lies inside its sheet, that every animation id a table names
 * exists with enough frames, and that every stage map has the shape and length its stage expects.
 * The four helpers are shared by all tests; animations checks a whole animation set and returns
 * its act table so later checks can look up ids in it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * The rules that GameData, the animation files, the images and the maps must keep between them,
 * as Character, Actor, Boss, Weather, TileMap and ShooterCanvas rely on them.
 */
public class DataTest {
    /**
     * ImageIO returns null when no reader understands the data, so the assertion turns that case
     * into a failure named by the resource path.
     */
    private static BufferedImage image(String path) throws Exception {
        BufferedImage image = ImageIO.read(DataTest.class.getResourceAsStream(path));
        assertTrue(path, image != null);
        return image;
    }

    /**
     * A region is x, y, width, height: it passes only with a positive size, a non-negative origin
     * and far edges inside the sheet. For example, {10, 0, 6, 8} fits a 16x8 sheet, but {10, 0, 7,
     * 8} does not, since 10 + 7 > 16.
     */
    private static void assertInside(String what, short[] region, BufferedImage image) {
        assertTrue(what, region[2] > 0 && region[3] > 0 && region[0] >= 0 && region[1] >= 0
                && region[0] + region[2] <= image.getWidth() && region[1] + region[3] <= image.getHeight());
    }

    /** Loads base.act/.frm/.cmu and checks every frame's parts and regions against base.png. */
    private static byte[][] animations(String base, String sheet) throws Exception {
        // Each act animation is a flat list of 4-byte entries whose first byte indexes an frm
        // frame; each frame is a list of parts whose first value indexes a cmu region, so this
        // chain reaches every region any animation draws.
        byte[][] act = AnimationLoader.loadAct(base + ".act");
        short[][][] frm = AnimationLoader.loadFrm(base + ".frm");
        short[][] cmu = AnimationLoader.loadCmu(base + ".cmu");
        BufferedImage image = image(sheet);
        for (int anim = 0; anim < act.length; anim++) {
            // Stepping by 4 visits only each entry's frame byte, so an animation of 12 bytes has
            // three frames.
            for (int i = 0; i < act[anim].length; i += 4) {
                for (short[] part : frm[act[anim][i]]) {
                    assertInside(base + " anim " + anim, cmu[part[0]], image);
                }
            }
        }
        return act;
    }

    private static void assertAnimation(String what, byte[][] act, int id, int minFrames) {
        // At least one frame is required even when minFrames is 0; minFrames 3, for example, needs
        // 12 bytes.
        assertTrue(what + " animation " + id, id < act.length && act[id].length >= 4 * Math.max(1, minFrames));
    }

    @Test
    public void heroTablesFitTheirFilesAndTheLevelRules() throws Exception {
        // Five hero types, each with two sides, so the per-side tables below are indexed type * 2
        // + side, from 0 to 9.
        for (int type = 0; type < 5; type++) {
            short lives = GameData.heroStats[0][type];
            // Row 0, read as lives, must stay a single digit from 1 to 9, and row 9 must be at
            // most 3.
            assertTrue(lives >= 1 && lives <= 9 && GameData.heroStats[9][type] <= 3);
            // levelUp takes 2 from both periods three times, and both stay modulo divisors.
            assertTrue(GameData.heroStats[5][type] > 6 && GameData.heroStats[6][type] > 6);
            for (int side = 0; side < 2; side++) {
                String base = "/game/hero/" + type + "/" + side;
                byte[][] act = animations(base, base + ".png");
                // The first four columns of this hero's frameSetIds row must each name an existing
                // animation of the side's act file.
                byte[] ids = GameData.frameSetIds[type * 2 + side];
                for (int column = 0; column < 4; column++) {
                    assertAnimation(base, act, ids[column], 1);
                }
                if (type == 3) {
                    // The saber's hit boxes are hitboxTable[side * 4 + frame]; its overlay per level
                    // is animation [4] + level with as many frames.
                    int frames = act[ids[4]].length / 4;
                    // frames counts the 4-byte entries of animation ids[4]; 12 bytes give 3, so
                    // each level overlay ids[4] + 1 to ids[4] + 3 needs at least 3 frames, and at
                    // most 4 keeps side * 4 + frame within the side's own four entries.
                    assertTrue(frames >= 1 && frames <= 4);
                    for (int level = 1; level <= 3; level++) {
                        assertAnimation(base, act, ids[4] + level, frames);
                    }
                }
                BufferedImage sheet = image(base + ".png");
                short[][] effects = GameData.effectFrames[type * 2 + side];
                for (int row = 0; row < effects.length; row++) {
                    // For the saber hero, effect rows 5 and above are clipped from a separate
                    // per-side sheet; all other rows come from the side's own sheet.
                    boolean burst = type == 3 && row >= 5;
                    assertInside(base + " effect " + row, effects[row], burst ? image("/game/hero/3/xuli" + side + ".png") : sheet);
                }
                // Bomb and part regions exist only for types 0 to 3, so type 4 is not checked
                // here.
                if (type < 4) {
                    for (short[] region : GameData.castSpriteSets[type * 2 + side]) {
                        assertInside(base + " bomb", region, sheet);
                    }
                    for (short[] region : GameData.partRectSets[type * 2 + side]) {
                        assertInside(base + " part", region, sheet);
                    }
                }
            }
        }
        // effectDamage needs at least 23 entries, and damageByLevel exactly four.
        assertTrue(GameData.effectDamage.length >= 23 && GameData.damageByLevel.length == 4);
    }

    @Test
    public void enemyAndBossTablesFitTheirFiles() throws Exception {
        // used lists, per enemy type, the animation ids that must exist; type 8 is skipped below,
        // so it needs no files here, and type 15 needs ids 2 through 15.
        int[][] used = {{0}, {0}, {0, 1}, {0}, {0, 1, 2, 4}, {0}, {0}, {0}, {}, {0, 1, 2, 3}, {0}, {0}, {0}, {0}, {0},
            {2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15}};
        for (int type = 0; type < 16; type++) {
            assertTrue("enemy health " + type, GameData.enemyStats[0][type] > 0);
            if (type != 8) {
                byte[][] act = animations("/game/enemy/" + type, "/game/enemy/" + type + ".png");
                for (int id : used[type]) {
                    assertAnimation("enemy " + type, act, id, 1);
                }
            }
        }
        // Enemies 9 and 12 need at least 12 and 18 clip regions, and frameData row 9 exactly eight
        // entries.
        assertTrue(AnimationLoader.loadCmu("/game/enemy/9.cmu").length >= 12);
        assertTrue(AnimationLoader.loadCmu("/game/enemy/12.cmu").length >= 18);
        assertEquals(8, GameData.frameData[9].length);

        // The first ten effectRegions rows are bullet clips on the shared bullet sheet, each with
        // positive damage; spriteRegions rows 6 and 7 come from the same sheet.
        BufferedImage bullets = image("/game/enemy/bullet.png");
        for (int kind = 0; kind < 10; kind++) {
            assertInside("bullet " + kind, GameData.effectRegions[kind], bullets);
            assertTrue(GameData.bulletDamage[kind] > 0);
        }
        for (int row = 6; row <= 7; row++) {
            assertInside("beam " + row, GameData.spriteRegions[row], bullets);
        }

        for (int type = 0; type < 6; type++) {
            // The index is capped at 4, so boss types 4 and 5 both use the boss4 files.
            String base = "/game/enemy/boss" + Math.min(type, 4);
            byte[][] act = animations(base, base + ".png");
            assertTrue(GameData.bossStats[0][type] > 0);
            // Every id in a slot, not only the first, must be an animation of that boss's act
            // file.
            for (byte[] slot : GameData.bossAnimations[type]) {
                // startAttackPhase() restarts every slot's sequence at entry 1.
                assertTrue("boss " + type + " slot length", slot.length >= 2);
                for (byte id : slot) {
                    assertAnimation("boss " + type, act, id, 1);
                }
            }
        }
        // Only boss0 and boss1 are checked for boxes: loadBoxes on the same act file must give one
        // box list per frame, each a whole, non-zero number of 4-value boxes.
        for (int boss = 0; boss < 2; boss++) {
            byte[][] act = AnimationLoader.loadAct("/game/enemy/boss" + boss + ".act");
            byte[][][] boxes = AnimationLoader.loadBoxes("/game/enemy/boss" + boss + ".act");
            for (int anim = 0; anim < act.length; anim++) {
                assertEquals(act[anim].length / 4, boxes[anim].length);
                for (byte[] frameBoxes : boxes[anim]) {
                    assertTrue(frameBoxes.length >= 4 && frameBoxes.length % 4 == 0);
                }
            }
        }
        // boss4.act serves two boss types, so it needs at least 25 animations, and type 5 needs at
        // least five slots.
        byte[][] last = AnimationLoader.loadAct("/game/enemy/boss4.act");
        assertTrue(last.length >= 25 && GameData.bossAnimations[5].length >= 5);
    }

    @Test
    public void screenTablesFitTheEditorAndTheLetterSheets() throws Exception {
        for (int colour : GameData.colors) {
            // Each palette colour must be fully opaque and not pure black, and the palette must
            // have exactly 32 entries.
            assertTrue((colour >>> 24) == 0xFF && (colour & 0xFFFFFF) != 0);
        }
        assertEquals(32, GameData.colors.length);
        // The first seven areas must fit the 176x208 screen and must not overlap when checked
        // pairwise; two rectangles are apart when one starts at or past the other's far edge on
        // either axis.
        for (int i = 0; i < 7; i++) {
            short[] a = GameData.areas[i];
            assertTrue(a[0] >= 0 && a[1] >= 0 && a[0] + a[2] <= 176 && a[1] + a[3] <= 208);
            for (int j = 0; j < i; j++) {
                short[] b = GameData.areas[j];
                assertTrue("areas " + j + " and " + i + " overlap",
                        a[0] >= b[0] + b[2] || b[0] >= a[0] + a[2] || a[1] >= b[1] + b[3] || b[1] >= a[1] + a[3]);
            }
        }
        // Areas 3 and 4 must both be exactly 25 wide and 19 high.
        assertTrue(GameData.areas[3][2] == 25 && GameData.areas[3][3] == 19 && GameData.areas[4][2] == 25 && GameData.areas[4][3] == 19);
        // The same letter clips must fit both letter sheets, each clip at most 9 wide.
        for (int sheet = 0; sheet < 2; sheet++) {
            BufferedImage letters = image("/other/letter/" + sheet + ".png");
            for (short[] clip : GameData.letterClips) {
                assertTrue(clip[2] <= 9);
                assertInside("letter", clip, letters);
            }
        }
        assertTrue(GameData.storyTexts.length >= 1 && GameData.storyTexts.length <= 5);
        for (String[] page : GameData.storyTexts) {
            assertTrue(page.length >= 2);
            for (String line : page) {
                assertTrue("line [1] is the widest", line.length() <= page[1].length());
            }
        }
    }

    @Test
    public void stageMapsHaveTheShapeAndLengthTheirStageNeeds() throws Exception {
        // minLength holds each stage's least map length in tiles along the axis it scrolls on.
        int[] minLength = {126, 117, 135, 183, 20};
        for (int stage = 0; stage < 5; stage++) {
            DataInputStream in = new DataInputStream(DataTest.class.getResourceAsStream("/game/stage" + stage + ".map"));
            // The header is 43 skipped bytes, a layer-count byte, then rows and columns as
            // little-endian 16-bit values, then 2 more skipped bytes; bytes 0x80, 0x00 give 128
            // rows.
            in.skipBytes(43);
            int layers = in.readByte();
            int rows = in.readUnsignedByte() | in.readUnsignedByte() << 8;
            int columns = in.readUnsignedByte() | in.readUnsignedByte() << 8;
            in.skipBytes(2);
            // Stages 0 and 1 have three layers and the rest one; even stages must be 11 columns
            // wide and odd stages 13 rows high, with the other dimension at least minLength.
            assertEquals(stage < 2 ? 3 : 1, layers);
            if (stage % 2 == 0) {
                assertTrue(columns == 11 && rows >= minLength[stage]);
            } else {
                assertTrue(rows == 13 && columns >= minLength[stage]);
            }
            // Stage 4 reuses tile0; the tile count is whole 16-pixel cells, so a 128x64 sheet
            // gives 8 * 4 = 32, and every layer byte must be at most that count.
            BufferedImage sheet = image("/game/tile" + (stage == 4 ? 0 : stage) + ".png");
            int tiles = sheet.getWidth() / 16 * (sheet.getHeight() / 16);
            for (int cell = 0; cell < layers * rows * columns; cell++) {
                assertTrue(in.readUnsignedByte() <= tiles);
            }
            // After the tile layers comes one more block of rows * columns bytes; it must be
            // complete and followed directly by the end of the stream.
            assertEquals(rows * columns, in.skipBytes(rows * columns));
            assertEquals(-1, in.read());
        }
    }
}
