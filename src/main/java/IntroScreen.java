import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The sound question shown before the main menu, as a screen of its own, and the question panels
 * that ShooterCanvas draws for its two exit pages and the quit prompt of the pause menu.
 * ShooterCanvas polls finished and soundOn while it waits in state 0.
 */
public final class IntroScreen extends FullCanvas {
    public static boolean finished = false;
    /**
     * Set only by the answer to the sound question, just before finished.
     */
    public static boolean soundOn;
    /**
     * Screen size read in the constructor. The exit pages take no size, so they use this.
     */
    private static short width;
    private static short height;
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private MainMid midlet;
    private ShooterCanvas canvas;

    public IntroScreen(MainMid midlet, ShooterCanvas canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
        width = (short)(this.getWidth());
        height = (short)(this.getHeight());
        Display.getDisplay(midlet).setCurrent(this);
    }

    public final void paint(Graphics graphics) {
        drawPanel(graphics, new String[] {"是否开启声音？"}, width, height, "是", "否");
    }

    /**
     * Left soft key turns sound on, right turns it off. Either answer ends the intro and gives the
     * display back to the canvas.
     */
    protected final void keyPressed(int key) {
        switch(key) {
        case -6:
            soundOn = true;
            break;
        case -7:
            soundOn = false;
            break;
        default:
            return;
        }

        finished = true;
        Display.getDisplay(this.midlet).setCurrent(this.canvas);
    }

    /**
     * Exit page 0: left goes back to the menu, right goes on to page 1.
     */
    public static void drawFirstPage(Graphics graphics) {
        drawPanel(graphics, new String[] {"确定要退出游戏吗？"}, width, height, "返回", "确定");
    }

    /**
     * Exit page 1: left opens the more games link and quits, right quits.
     */
    public static void drawSecondPage(Graphics graphics) {
        drawPanel(graphics, new String[] {"想玩更多精彩游戏吗？", "访问后游戏将退出。"}, width, height, "更多", "退出");
    }

    /**
     * Quit prompt of the pause menu, drawn in the play area: left cancels, right returns to the
     * main menu.
     */
    public static void drawConfirm(Graphics graphics, short w, short h) {
        drawPanel(graphics, new String[] {"确定要退出吗？", "成绩和进度将被保存。"}, w, h, "取消", "退出");
    }

    /**
     * Clears a w x h area to black, frames the lines in a box at its centre, and puts the soft-key
     * labels in its bottom corners in the game's yellow outlined style.
     */
    private static void drawPanel(Graphics g, String[] lines, int w, int h, String left, String right) {
        g.setFont(font);
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        int lineHeight = font.getHeight() + 4;
        int boxW = w - 20;
        int boxH = lines.length * lineHeight + 20;
        int boxY = (h - boxH) / 2;
        g.setColor(6644371);
        g.fillRoundRect(10, boxY, boxW, boxH, 6, 6);
        g.setColor(8024568);
        g.drawRoundRect(10, boxY, boxW, boxH, 6, 6);
        g.setColor(16777215);

        for(int row = 0; row < lines.length; ++row) {
            g.drawString(lines[row], w / 2, boxY + 12 + row * lineHeight, Graphics.HCENTER | Graphics.TOP);
        }

        ShooterCanvas.drawOutlinedText(g, left, 0, h - font.getHeight() - 1, 0, 16776960);
        ShooterCanvas.drawOutlinedText(g, right, w - font.stringWidth(right) - 3, h - font.getHeight() - 1, 0, 16776960);
    }
}
