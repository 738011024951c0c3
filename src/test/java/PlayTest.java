/*
 * Plays one new game in test-name order, with sound off and no save, each test picking up on the
 * screen the previous one left. The game goes from the hero select through name entry and the
 * story into stage 0. The later tests also check exact numbers from an Actor, the hero, a Rope and
 * two TileMaps driven directly. Any exception the game printed fails the test after which it
 * appears.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Without a save: continue with no save starts a new game; the hero select, the
 * name entry and the opening story lead into stage 0, where the hero moves and fires and its
 * specials go off on keys 7 and 9; with sound off no track plays.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.toMenu(false);
    }

    @After
    public void noErrors() {
        Game.assertNoErrors();
    }

    private static int cursor() throws Exception {
        return ((Byte) Game.get(Game.canvas, "cursorIndex")).intValue();
    }

    @Test
    public void a_continueWithoutSaveOpensTheHeroSelect() throws Exception {
        // Continue with no save record starts a new game at stage 0 on the hero select, state 6.
        Game.selectRow(1);
        Game.waitState(6);
        assertEquals(0, ((Byte) Game.get(Game.canvas, "stage")).intValue());
    }

    @Test
    public void b_heroSelectPreviewsEachHeroAndStopsAtTheLastPortrait() throws Exception {
        // heroes holds one preview Character per portrait; after each RIGHT the wait passes once
        // any preview effect sprite or missile is active.
        Object[] heroes = (Object[]) Game.get(Game.canvas, "heroes");
        for (int hero = 1; hero <= 3; hero++) {
            Game.press(Game.RIGHT);
            assertEquals(hero, cursor());
            AnimatedSprite[] shots = (AnimatedSprite[]) Game.get(Game.canvas, "effects");
            Rope[] missiles = (Rope[]) Game.get(Game.canvas, "missiles");
            Game.waitUntil("the preview hero to fire", () -> {
                for (AnimatedSprite shot : shots) {
                    if (shot.isActive()) {
                        return true;
                    }
                }
                for (Rope missile : missiles) {
                    if (missile.isActive()) {
                        return true;
                    }
                }
                return false;
            });
            assertEquals(hero, ((Character) heroes[hero]).getType());
        }
        // A further RIGHT keeps the cursor at 3 and scrollIndex at 0; leaving and re-entering puts
        // the cursor back at 0, so one RIGHT then picks hero 1.
        Game.press(Game.RIGHT);
        assertEquals(3, cursor());
        assertEquals(0, ((Byte) Game.get(Game.canvas, "scrollIndex")).intValue());
        Game.press(Game.SOFT_RIGHT);
        Game.waitState(1);
        Game.selectRow(0);
        Game.waitState(6);
        Game.press(Game.RIGHT);
        Game.press(Game.SELECT);
        Game.waitState(8);
        assertEquals(1, ((Byte) Game.get(Game.canvas, "heroType")).intValue());
    }

    @Test
    public void c_nameEntryRefusesAnEmptyName() throws Exception {
        // The left soft key does not leave the name screen while no letter is set; DOWN, RIGHT and
        // SELECT set the first letter to 8, after which the same key goes on to the story, state
        // 9.
        Game.press(Game.SOFT_LEFT);
        Thread.sleep(200);
        assertEquals(8, Game.state());
        Game.press(Game.DOWN);
        Game.press(Game.RIGHT);
        Game.press(Game.SELECT);
        assertEquals(8, ((byte[]) Game.get(Game.canvas, "nameLetters"))[0]);
        Game.press(Game.SOFT_LEFT);
        Game.waitState(9);
    }

    @Test
    public void d_storyPagesForwardAndSkips() throws Exception {
        // The story opens on page 0; SELECT turns one page, and the right soft key skips the rest,
        // passing through state 10 into play, state 11.
        assertEquals(0, cursor());
        Game.press(Game.SELECT);
        assertEquals(1, cursor());
        Game.press(Game.SOFT_RIGHT);
        Game.waitState(10);
        Game.waitState(11);
    }

    @Test
    public void e_heroMovesShootsEnemiesDownAndIsShotAt() throws Exception {
        GameField field = (GameField) Game.get(Game.canvas, "field");
        // Holding LEFT must move the hero more than 8 pixels; the game then runs on until the
        // score rises, an enemy bullet in the field's pool is active, and the hero's health drops
        // below its heroStats row 4 value.
        short x = field.getPlayerX();
        Game.display().keyPressed(Game.LEFT);
        Game.waitUntil("the hero to move left", () -> field.getPlayerX() < x - 8);
        Game.display().keyReleased(Game.LEFT);
        Game.waitUntil("an enemy to be shot down", () -> field.getScore() > 0);
        Bullet[] bullets = (Bullet[]) Game.get(field, "bullets");
        Game.waitUntil("an enemy shot", () -> {
            for (Bullet bullet : bullets) {
                if (bullet.isActive()) {
                    return true;
                }
            }
            return false;
        });
        Character hero = (Character) Game.get(field, "player");
        Game.waitUntil("the hero to be hit", () -> hero.getHealth() < GameData.heroStats[4][hero.getType()]);
        assertEquals(11, Game.state());
    }

    @Test
    public void f_sevenFiresTheFullChargeAndNineDropsABomb() throws Exception {
        GameField field = (GameField) Game.get(Game.canvas, "field");
        Character hero = (Character) Game.get(field, "player");
        // With sound off there is no player. An attack timer of 57 is taken as a full charge: key
        // 7 must spend part of it, and key 9 must use one ammo and start casting.
        assertEquals(null, Game.get(Game.get(Game.canvas, "sound"), "player"));
        Game.waitUntil("a full charge", () -> hero.getAttackTimer() == 57);
        Game.press('7');
        assertTrue(hero.getAttackTimer() < 57);
        int bombs = hero.getAmmo();
        Game.press('9');
        assertEquals(bombs - 1, hero.getAmmo());
        assertTrue(hero.isCasting());
    }

    @Test
    public void g_hoveringFanInTheLowerRightTurnsItsShotEveryTenTicks() throws Exception {
        // The one-bullet pool lets each shot be read and freed before the next; the type 10 fan
        // sits at 150, 180 on a 176x208 field, and each render advances it one tick.
        Bullet[] pool = {new Bullet()};
        Actor fan = new Actor(pool, (byte) 1, null);
        fan.setup((short) 176, (short) 208, (byte) 10, (byte) 0, (byte) 0, (short) 0, (short) 150, (short) 180,
                Image.createImage("/game/enemy/10.png"), null, AnimationLoader.loadAct("/game/enemy/10.act"),
                AnimationLoader.loadFrm("/game/enemy/10.frm"), AnimationLoader.loadCmu("/game/enemy/10.cmu"),
                (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) 0, (short) 0);
        Graphics g = Image.createImage(176, 208).getGraphics();
        String shots = "";
        // Sixty renders yield four shots whose x step goes from -2 to -5 while y goes from -6 to
        // -3, each pair summing to -8.
        for (int tick = 0; tick < 60; tick++) {
            fan.render(g, (short) 0, (short) 0);
            if (pool[0].isActive()) {
                shots += " " + Game.get(pool[0], "velX") + "," + Game.get(pool[0], "velY");
                pool[0].deactivate();
            }
        }
        assertEquals(" -2,-6 -3,-5 -4,-4 -5,-3", shots);
    }

    @Test
    public void h_heroAimsFromItsFirstPart() throws Exception {
        // Hero 1's first part is 16 left of and 10 below its body, so aiming at the body aims
        // right and up.
        Character hero = (Character) Game.get(Game.get(Game.canvas, "field"), "player");
        // Aiming at the hero's own position leaves only the part offset, and the 16 right, 10 up
        // direction comes out as 8, -5 with the same ratio.
        hero.aimAt(hero.getX(), hero.getY());
        assertEquals("8,-5", Game.get(hero, "dirX") + "," + Game.get(hero, "dirY"));
    }

    @Test
    public void i_missileTurnsTowardATargetStraightAboveOrLeft() throws Exception {
        Rope missile = new Rope();
        // Entries 0 and 1 of point row 1 are checked as a position and 4 and 5 as a step; the
        // target straight above keeps the vertical step at -5, and the second target, left of 50,
        // 45, turns it to -5, 0.
        missile.setup((short) 0, (short) 0, (byte) 3, (byte) 0, (short) 0, (short) 50, (short) 50, (short) 0, (short) -5, (byte) 20, 0);
        missile.setTarget((short) 50, (short) 10);
        assertEquals(-5, missile.getPoints()[1][5]);
        // A second target in the same frame turns the same bend, at the first segment's end.
        missile.setTarget((short) 20, (short) 45);
        assertEquals("50,45,-5,0", missile.getPoints()[1][0] + "," + missile.getPoints()[1][1] + ","
                + missile.getPoints()[1][4] + "," + missile.getPoints()[1][5]);
    }

    @Test
    public void j_mapsLittleTallerThanTheViewLoadAndScroll() throws Exception {
        // Pause the game: the maps loaded here set TileMap's shared map size.
        Game.press(Game.SOFT_LEFT);
        Game.waitState(2);
        Graphics g = Image.createImage(176, 208).getGraphics();
        // Stage 0 scrolls up from its bottom row; stage 1, 208 high, scrolls right.
        TileMap map = new TileMap();
        // Each map gets a 176-wide view, a height of 200 or 192, and one update at 88, 100; the
        // test passes when neither load nor update throws and nothing is logged.
        map.load((short) 176, (short) 200, (byte) 0, Image.createImage("/game/tile0.png"));
        map.update(g, (short) 88, (short) 100, (byte) 0, (byte) 0);
        map = new TileMap();
        map.load((short) 176, (short) 192, (byte) 1, Image.createImage("/game/tile1.png"));
        map.update(g, (short) 88, (short) 100, (byte) 0, (byte) 0);
    }
}
