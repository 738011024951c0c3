import javax.microedition.lcdui.Graphics;

// TEMPORARY compile placeholder; the IntroScreen helper replaces this file.
public final class IntroScreen {
    public static boolean finished = true;
    public static boolean soundOn = true;
    public IntroScreen(MainMid midlet, ShooterCanvas canvas) {}
    public static void drawFirstPage(Graphics g) {}
    public static void drawSecondPage(Graphics g) {}
    public static void drawConfirm(Graphics g, short w, short h) {}
}
