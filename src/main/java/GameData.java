/**
 * The game's data tables. They are filled in static initialisers: the game thread starts before
 * MainMid constructs this class.
 */
public final class GameData {
    // ---- heroes (Character, AnimatedSprite, GameField) ----
    public static short[][] heroStats;
    public static byte[][] frameSetIds;
    public static short[][][] effectFrames;
    public static short[] frameDelays;
    public static short[] damageByLevel;
    public static short[][][] castSpriteSets;
    public static short[][][] partRectSets;
    public static byte[][] hitboxTable;

    // ---- enemies and bosses (Actor, Boss, Bullet) ----
    public static short[][] enemyStats;
    public static byte[][] frameData;
    public static short[][] spriteRegions;
    public static short[][] effectRegions;
    public static short[] bulletDamage;
    public static short[][] bossStats;
    public static byte[][][] bossAnimations;

    // ---- screens (ShooterCanvas) ----
    public static short[][] areas;
    public static int[] colors;
    public static short[][] letterClips;
    public static String[][] storyTexts;
}
