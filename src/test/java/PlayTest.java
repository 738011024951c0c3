import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 4-7 and 14 without a save: continue with no save starts a new game; the hero select, the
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
        Game.selectRow(1);
        Game.waitState(6);
        assertEquals(0, ((Byte) Game.get(Game.canvas, "frame")).intValue());
    }

    @Test
    public void b_heroSelectPreviewsEachHeroAndStopsAtTheLastPortrait() throws Exception {
        Object[] heroes = (Object[]) Game.get(Game.canvas, "heroes");
        for (int hero = 1; hero <= 3; hero++) {
            Game.press(Game.RIGHT);
            assertEquals(hero, cursor());
            AnimatedSprite[] shots = (AnimatedSprite[]) Game.get(Game.canvas, "bullets");
            Rope[] missiles = (Rope[]) Game.get(Game.canvas, "effects");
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
        assertEquals(0, cursor());
        Game.press(Game.SELECT);
        assertEquals(1, cursor());
        Game.press(Game.SOFT_RIGHT);
        Game.waitState(10);
        Game.waitState(11);
    }

    @Test
    public void e_heroMovesShootsEnemiesDownAndIsShotAt() throws Exception {
        GameField field = (GameField) Game.get(Game.canvas, "player");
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
        Game.waitUntil("the hero to be hit", () -> hero.getHealth() < hero.getMaxHealth());
        assertEquals(11, Game.state());
    }

    @Test
    public void f_sevenFiresTheFullChargeAndNineDropsABomb() throws Exception {
        GameField field = (GameField) Game.get(Game.canvas, "player");
        Character hero = (Character) Game.get(field, "player");
        assertEquals(null, Game.get(Game.get(Game.canvas, "sound"), "player"));
        Game.waitUntil("a full charge", () -> hero.getAttackTimer() == 57);
        Game.press('7');
        assertTrue(hero.getAttackTimer() < 57);
        int bombs = hero.getAmmo();
        Game.press('9');
        assertEquals(bombs - 1, hero.getAmmo());
        assertTrue(hero.isCasting());
    }
}
