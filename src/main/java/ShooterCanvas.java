/*
 * Runs the whole game as a frame-driven state machine on one canvas. The constructor loads stored
 * settings and high scores and starts run, which waits until the canvas is shown and then, once
 * per frame, calls changeState, repaints synchronously through the repaintPending handshake and
 * sleeps to pace play. Key and command handlers only set nextState, prevState, cursors and the
 * held-key mask keyBits; changeState performs each transition on the frame thread, swapping asset
 * groups with loadState and releaseState and persisting records. paint dispatches on screenState
 * to draw methods, several of which also advance animations and request the next state. Settings,
 * high scores, saved progress and the custom hero drawing go through writeRecord, readRecord and
 * hasRecord, always as record 1.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * State numbers used throughout, as matched to their draw methods in paint: 0 intro, 1 main menu,
 * 2 pause menu, 3 help, 4 options, 5 high scores, 6 hero select, 7 hero drawing editor, 8 name
 * entry, 9 story, 10 stage intro, 11 play, 12 game over, 13 loading. State -1 exists only before
 * the first changeState call.
 */
public final class ShooterCanvas extends FullCanvas implements Runnable {
    /**
     * These six commands serve only as tokens: commandAction compares the command it receives by
     * identity, and handleSoftKey passes them in for soft key codes -6 and -7, so both input paths
     * share one set of transitions.
     */
    private Command confirmCommand = new Command("确认", Command.SCREEN, 1);
    private Command backCommand = new Command("返回", Command.SCREEN, 1);
    private Command menuCommand = new Command("菜单", Command.SCREEN, 1);
    private Command skipCommand = new Command("跳过", Command.SCREEN, 1);
    private Command yesCommand = new Command("是", Command.SCREEN, 1);
    private Command noCommand = new Command("否", Command.SCREEN, 1);
    /**
     * Used for openLink from main menu item 4 and the exit overlay, and for quit from the exit
     * overlay.
     */
    private MainMid midlet;
    /**
     * Logical drawing area chosen by setScreenSize for the target state: 176x208 for menu screens,
     * 176x320 or canvas width x 208 in play depending on stage parity, and canvas width x 320 for
     * intro and story. Draw methods lay out inside it and paint translates it into the real
     * canvas.
     */
    private short screenWidth;
    private short screenHeight;
    private MusicPlayer sound;
    private Font font;
    /**
     * Scratch width measured from the font; drawHelp, drawStory and drawSoftKeys each overwrite it
     * before use.
     */
    private short textWidth;
    private short fontHeight;
    private RecordStore recordStore;
    /**
     * Lets hideNotify and showNotify act once per visibility change; while false, paint skips
     * drawGame in state 11.
     */
    private boolean visible;
    /**
     * Current state; loadState sets it to 13 while loading so the synchronous repaints draw the
     * loading bar, and changeState then overwrites it with nextState.
     */
    private byte screenState;
    /**
     * Usually the state being left: transitions set it just before nextState. Back, options
     * confirm and editor save or cancel reuse it as the destination, and drawStory, switchMusic,
     * loadState(9) and releaseState read it to tell the opening story from the ending.
     */
    private byte prevState;
    /**
     * Requested state; changeState acts only when it differs from screenState. Starting at 0
     * against screenState -1 makes the first frame enter the intro.
     */
    private byte nextState;
    /**
     * Per-state frame counter or scroll offset; changeState resets it to 0 on every transition, so
     * each screen's timing starts fresh.
     */
    private int animTick;
    private GameField field;
    private TileMap tilemap;
    /**
     * Read from the config record, default 5. The play frame budget in run is 100 - gameSpeed * 4
     * ms, so larger values give shorter frames.
     */
    private byte gameSpeed;
    private boolean vibrate;
    /**
     * Held-key mask: 1 up, 2 down, 4 left, 8 right, 16 fire. Pressing a direction clears its
     * opposite, keyReleased clears bits in play and the editor, and entering play or the editor
     * resets it to 0 so no key stays stuck across screens.
     */
    private byte keyBits;
    /**
     * Stage index 0 to 4, advanced by drawGame after a cleared stage. Its parity picks the layout
     * in setScreenSize, drawStatusBar and paint, and it selects tile, enemy, boss and music
     * resources.
     */
    private byte stage;
    private int score;
    /**
     * Hero chosen in hero select; 4 is the custom hero built from pixelGrid and the mine record,
     * the only one without heroSmall and the only one that loads pixels for play.
     */
    private byte heroType;
    /**
     * Player name as letter indexes 0 to 25, with -1 for an empty slot. Saved with progress and
     * copied into the high score table.
     */
    private byte[] nameLetters = new byte[5];
    /**
     * Layout scratch shared by the draw methods and pickCell; every user assigns the values it
     * needs before reading them, so nothing carries over between methods.
     */
    private int tmpW;
    private int tmpH;
    private int tmpX;
    private int tmpY;
    /**
     * Refreshed from the save record each time the main menu is entered; menu item 1 loads the
     * save only while it is set.
     */
    private boolean hasSave;
    private byte menuIndex;
    /**
     * Reused per screen: options row, highlighted hero, current name slot and current story page.
     */
    private byte cursorIndex;
    /**
     * First of the four heroes visible in the hero select list.
     */
    private byte scrollIndex;
    /**
     * Letter under the cursor in the name entry grid, 0 to 25.
     */
    private byte letterIndex;
    /**
     * Help scroll step per frame; keys set it to 2 or -2 and drawHelp zeroes it when the text
     * reaches either end.
     */
    private byte scrollSpeed;
    /**
     * Editable copy used by the options screen: [0] sound flag, [1] gameSpeed, [2] vibrate flag.
     */
    private byte[] settings = new byte[3];
    /**
     * Lines drawn by drawHelp, one string per row; drawHelp sizes its text column from the width
     * of entry 10.
     */
    private static final String[] helpLines = {
        "      游戏介绍  ", "      这是一款飞行",
        "射击游戏。      ", "                ",
        "      操作方法  ", "      使用方向键和",
        "数字键2、4、6、8", "控制战机的移动，",
        "9键使用炸弹。", "      当屏幕左上的",
        "蓄力槽充满后，可",
        "按数字键7使用蓄", "力攻击。        ",
        "      驾驶泰坦战机", "时，可用5键或确",
        "认键使用激光军刀", "攻击。          ",
        "      在战机改造菜", "单中，您可以自己",
        "绘制战机的外形并", "在游戏中使用。操",
        "作方向键移动光标","，移动到颜色表，",
        "按中间键选择颜色", "，再移动到绘制位",
        "置就可以用选择的", "颜色绘制。按下0",
        "键后移动中直接画", "线，再次按下0键",
        "则恢复画点。战机", "改造的屏幕上一共",
        "有四个按钮，分别", "是绘制、擦除、保",
        "存和取消，移动光", "标到这些按钮的位",
        "置，按中间键执行", "相应的操作。",
        "                ", "游戏开发商      ",
        "示例软件工作室  ", "                ",
        "                ", "客服电话        ",
        "000-00000000    " , "                ",
        "客服邮箱        ", "svc@studio.example  ",
        "                ", "示例软件工作室  ",
        "为《            ", "变形战机DIY》的 ",
        "软件著作权人    "};
    /**
     * Eight ranks kept in descending order by saveHighScores; highScoreStages and highScoreNames
     * are parallel arrays indexed by the same rank.
     */
    private int[] highScores = new int[8];
    private byte[] highScoreStages = new byte[8];
    private byte[][] highScoreNames = new byte[8][5];
    /**
     * Custom hero drawing: grid 0 holds 25 columns by 35 rows and grid 1 holds 35 columns by 25
     * rows, 875 colours each. A cell whose low 24 bits are 0 counts as empty and is not drawn.
     */
    private int[][] pixelGrid;
    /**
     * Editor cursor in logical screen coordinates, moved by updateCursor in steps of cursorStepX
     * and cursorStepY.
     */
    private short cursorX;
    private short cursorY;
    private byte cursorStepX;
    private byte cursorStepY;
    /**
     * Selected index into GameData.colors, set by firing on a palette cell.
     */
    private byte paletteIndex;
    /**
     * True paints the palette colour into grid cells, false erases them to 0.
     */
    private boolean painting;
    /**
     * Last pickCell result for the cursor position, also read by drawRebuild to choose the step
     * size and the extra cursor icon.
     */
    private int hoverIndex;
    private boolean lineMode;
    /**
     * Story pages, each an array of text lines; taken from GameData.storyTexts when the opening
     * story loads.
     */
    private String[][] messages;
    private Image bgImage;
    private Image[] menuWords;
    private Image[] arrows;
    private Image[] selectFrames;
    private Image[] rebuildImages;
    private Image[] statusIcons;
    private Image[] gameWords;
    private Image optionImage;
    private Image tileImage;
    private Image heroImage;
    private Image heroChargeImage;
    private Image[] blastImages;
    private Image itemImage;
    /**
     * Sixteen enemy type slots; each stage fills only its own range in loadEnemySprites and
     * unloadEnemySprites clears the same range.
     */
    private Image[] enemyImages = new Image[16];
    private Image bulletImage;
    private Image bossImage;
    private Image heroSmall;
    /**
     * Play-time animation data for the selected hero, loaded per scroll mode by loadPlayerSprites
     * and handed to field.enterStage.
     */
    private byte[][] heroAct;
    private short[][][] heroFrm;
    private short[][] heroCmu;
    private byte[][][] enemyAct = new byte[16][][];
    private short[][][][] enemyFrm = new short[16][][][];
    private short[][][] enemyCmu = new short[16][][];
    private byte[][] bossAct;
    private short[][][] bossFrm;
    private short[][] bossCmu;
    /**
     * Boss box data: read from the act file for stages 0 and 1 and given as literal arrays for
     * stages 2 to 4.
     */
    private byte[][][] bossAnim;
    private Image[] stageImages;
    private Image endImage;
    private Image loadingImage;
    private Image[] numImages;
    private Image[] letterImages;
    /**
     * Set by pause menu item 3. While set, drawPauseMenu shows the confirmation, handleKey ignores
     * keys, and handleSoftKey treats -7 as quit to the main menu and -6 as cancel.
     */
    protected boolean confirmQuit = false;
    /**
     * Set by main menu item 7; keyPressed and paint check it before anything else, so the overlay
     * takes over all drawing and input.
     */
    protected boolean showingExit = false;
    protected int exitPage = 0;
    protected Image logo;
    /**
     * Holds the frame start time, then is reused in run for the elapsed time of the frame.
     */
    private long frameStart;
    private boolean repaintPending;
    IntroScreen intro = null;
    /**
     * Progress for drawLoading, drawn as loadStep / loadTotal of a 160 px bar. loadTotal starts at
     * 1 so the division has a non-zero divisor before the first load.
     */
    private int loadStep = 1;
    private int loadTotal = 1;
    /**
     * Pool sizes for the effect and missile arrays that every Character created here shares.
     */
    private byte effectCount = 35;
    private AnimatedSprite[] effects;
    private byte missileCount = 8;
    private Rope[] missiles;
    /**
     * Five preview heroes during hero select, or a single hero during the ending story.
     */
    private Character[] heroes;
    private Image[] heroImages;
    private byte[][][] heroActs;
    private short[][][][] heroFrms;
    private short[][][] heroCmus;
    /**
     * Shared counter behind cycleFrame, advanced by every call regardless of caller.
     */
    private byte frameCounter = 0;
    /**
     * Track last chosen by switchMusic; -1 until the first choice.
     */
    private int musicId = -1;
    /**
     * Static slide-in counter for drawIcon; starting at 6 means no slide runs until resetIconFrame
     * sets it to 0.
     */
    private static int iconFrame = 6;

    /**
     * Loads config and high scores before starting the frame thread, so both are in place for the
     * first frames. screenState -1 with nextState 0 makes the first changeState call load state 0
     * and enter the intro.
     */
    public ShooterCanvas(MainMid midlet) {
        this.midlet = midlet;
        this.sound = new MusicPlayer();
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.fontHeight = (short)this.font.getHeight();
        this.visible = true;
        this.tilemap = new TileMap();
        this.field = new GameField(this.tilemap);
        this.screenState = -1;
        this.prevState = this.screenState;
        this.nextState = 0;
        this.loadSettings("config");
        this.loadHighScores("highScore");
        new Thread(this).start();
    }

    /**
     * Only records the requested transition and a few fields; the loading, saving and cursor
     * resets happen later in changeState on the frame thread. In this class it is called from
     * handleSoftKey with this canvas as the displayable.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if(command == this.confirmCommand) {
            switch(this.screenState) {
            // Main menu items follow menuIndex 0 to 7. Item 0 starts a new game at stage 0 with
            // score 0 through hero select.
            case 1:
                switch(this.menuIndex) {
                case 0:
                    this.stage = 0;
                    this.score = 0;
                    this.prevState = this.screenState;
                    this.nextState = 6;
                    break;
                // Item 1 continues from the save record straight to the stage intro, using the
                // stage, score, hero and name that loadGame restores; without a save it behaves
                // like item 0.
                case 1:
                    if(this.hasSave) {
                        this.loadGame("save");
                        this.prevState = this.screenState;
                        this.nextState = 10;
                        break;
                    }

                    this.stage = 0;
                    this.score = 0;
                    this.prevState = this.screenState;
                    this.nextState = 6;
                    break;
                case 2:
                    this.prevState = this.screenState;
                    this.nextState = 7;
                    break;
                case 3:
                    this.prevState = this.screenState;
                    this.nextState = 5;
                    break;
                // Item 4 opens the link and leaves the state unchanged.
                case 4:
                    this.midlet.openLink();
                    break;
                case 5:
                    this.prevState = this.screenState;
                    this.nextState = 4;
                    break;
                case 6:
                    this.prevState = this.screenState;
                    this.nextState = 3;
                    break;
                case 7:
                    this.showingExit = true;
                    this.exitPage = 0;
                }
                break;
            // Pause menu: 0 resumes play, 1 opens options, 2 opens help, 3 shows the quit
            // confirmation.
            case 2:
                switch(this.menuIndex) {
                case 0:
                    this.prevState = this.screenState;
                    this.nextState = 11;
                    break;
                case 1:
                    this.prevState = this.screenState;
                    this.nextState = 4;
                    break;
                case 2:
                    this.prevState = this.screenState;
                    this.nextState = 3;
                    break;
                case 3:
                    this.confirmQuit = true;
                }
                break;
            // Edited settings become live only on confirm. The swap sends the player back to the
            // screen that opened options, and changeState saves config when that target is 1 or 2.
            case 4:
                this.sound.setSoundEnabled(this.settings[0] == 1);
                this.gameSpeed = this.settings[1];
                this.vibrate = this.settings[2] == 1;
                this.nextState = this.prevState;
                this.prevState = this.screenState;
                break;
            // Hero 4 needs a stored drawing; with no mine record the player is sent to the editor
            // first.
            case 6:
                this.heroType = this.cursorIndex;
                if(this.heroType == 4 && !this.hasRecord("mine")) {
                    this.prevState = this.screenState;
                    this.nextState = 7;
                } else {
                    this.prevState = this.screenState;
                    this.nextState = 8;
                }
                break;
            // Name entry advances only when at least one slot holds a letter 0 to 25, so an
            // all-empty name is refused.
            case 8:
                boolean found = false;

                int index;
                for(index = 0; index < this.nameLetters.length; ++index) {
                    if(this.nameLetters[index] >= 0 && this.nameLetters[index] < 26) {
                        found = true;
                        break;
                    }
                }

                if(found) {
                    this.prevState = this.screenState;
                    this.nextState = 9;
                }
                break;
            // In the opening story, confirm jumps to the next page. Past the last page cursorIndex
            // is clamped back to the last valid page, keeping drawStory's index in range for the
            // frame before the transition runs.
            case 9:
                switch(this.prevState) {
                case 8:
                    this.animTick = 0;
                    ++this.cursorIndex;
                    if(this.cursorIndex >= this.messages.length) {
                        this.cursorIndex = (byte)(this.messages.length - 1);
                        this.prevState = this.screenState;
                        this.nextState = 10;
                    }
                }
            }
        } else if(command == this.menuCommand) {
            this.prevState = this.screenState;
            this.nextState = 2;
        } else if(command == this.backCommand) {
            if(this.screenState == 6) {
                this.prevState = 1;
            }

            if(this.screenState == 2) {
                this.prevState = 11;
            }

            this.nextState = this.prevState;
            this.prevState = this.screenState;
        } else if(command == this.skipCommand) {
            if(this.prevState == 8 && this.screenState == 9) {
                this.prevState = this.screenState;
                this.nextState = 10;
            } else if(this.prevState == 11 && this.screenState == 9) {
                this.prevState = this.screenState;
                this.nextState = 1;
            }
        } else if(command == this.yesCommand) {
            this.prevState = this.screenState;
            this.nextState = 10;
        } else if(command == this.noCommand) {
            this.prevState = this.screenState;
            this.nextState = 1;
        }

    }

    /**
     * Draws in passes: full-screen states untranslated, menu states centred in the canvas, and
     * play states anchored to the bottom-right corner, then the side strip and soft key labels in
     * canvas coordinates. Vertical offsets are taken against a fixed height of 320 rather than
     * getHeight().
     */
    public final void paint(Graphics graphics) {
        // The exit overlay replaces all other drawing while it is shown.
        if(this.showingExit) {
            if(this.exitPage == 0) {
                IntroScreen.drawFirstPage(graphics);
            } else {
                IntroScreen.drawSecondPage(graphics);
            }

            this.repaintPending = false;
        } else {
            // Clears the whole canvas each frame, so areas outside the logical screen stay black.
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            graphics.setFont(this.font);

            // Drawing errors are printed and swallowed, so repaintPending is still cleared below
            // and run does not wait forever.
            try {
                switch(this.screenState) {
                case 0:
                    this.updateIntro(graphics);
                    break;
                case 9:
                    this.drawStory(graphics);
                    break;
                case 13:
                    this.drawLoading(graphics);
                }

                // Menu states draw the background at the canvas origin before the centring
                // translation.
                switch(this.screenState) {
                case 1:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    graphics.drawImage(this.bgImage, 0, 0, 0);
                }

                // Centres the logical screen: with a 240 wide canvas and the 176x208 menu area the
                // offset is (32, 56).
                graphics.translate((this.getWidth() - this.screenWidth) / 2, (320 - this.screenHeight) / 2);
                switch(this.screenState) {
                case 1:
                    this.drawMainMenu(graphics);
                    break;
                case 3:
                    this.drawHelp(graphics);
                    break;
                case 4:
                    this.drawOptions(graphics);
                    break;
                case 5:
                    this.drawHighScores(graphics);
                    break;
                case 6:
                    this.drawHeroSelect(graphics);
                    break;
                case 7:
                    this.drawRebuild(graphics);
                    break;
                case 8:
                    this.drawNameEntry(graphics);
                }

                // Undoes the translation and resets the clip, because drawImagePart and drawNumber
                // leave clips in logical coordinates.
                graphics.translate(-(this.getWidth() - this.screenWidth) / 2, -(320 - this.screenHeight) / 2);
                graphics.setClip(0, 0, this.getWidth(), this.getHeight());
                // Anchors play to the bottom-right: with a 240 wide canvas, an even stage
                // (176x320) gets offset (64, 0) and an odd stage (240x208) gets (0, 112).
                graphics.translate(this.getWidth() - this.screenWidth, 320 - this.screenHeight);
                switch(this.screenState) {
                case 2:
                    this.drawPauseMenu(graphics);
                    break;
                case 10:
                    this.drawStageIntro(graphics);
                    break;
                case 11:
                    if(this.visible) {
                        this.drawGame(graphics);
                    }
                    break;
                case 12:
                    this.drawGameOver(graphics);
                }

                graphics.translate(-(this.getWidth() - this.screenWidth), -(320 - this.screenHeight));
                graphics.setClip(0, 0, this.getWidth(), this.getHeight());
                // Fills the strip the play area leaves uncovered: the small hero image for heroes
                // 0 to 3, otherwise a slice of bgImage in the 64 px left strip for even stages or
                // the 112 px top strip for odd stages.
                if(this.screenState == 10 || this.screenState == 11 || this.screenState == 12 || this.screenState == 2) {
                    if(this.heroType < 4) {
                        graphics.drawImage(this.heroSmall, 0, 0, 0);
                    } else if(this.stage % 2 == 0) {
                        graphics.setClip(0, 0, 64, 320);
                        graphics.setColor(0, 0, 0);
                        graphics.fillRect(0, 0, 64, 320);
                        graphics.drawImage(this.bgImage, -71, 0, 0);
                        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
                    } else {
                        graphics.setClip(0, 0, 240, 112);
                        graphics.setColor(0, 0, 0);
                        graphics.fillRect(0, 0, 240, 112);
                        graphics.drawImage(this.bgImage, 0, -55, 0);
                        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
                    }
                }

                // Labels are drawn last, in canvas coordinates, so they sit on top of every pass.
                this.drawSoftKeys(graphics);
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.repaintPending = false;
        }
    }

    /**
     * Key handler for every non-play state that takes keys. The first switch sets maxIndex, the
     * last selectable index for the state; the second moves menuIndex, cursorIndex, letterIndex or
     * scroll. Codes -1 to -4 pair with keys 2, 8, 4 and 6, and -5 pairs with 5.
     */
    private void handleKey(int key) {
        // Keys are ignored while the quit confirmation shows; soft keys still reach handleSoftKey
        // through keyPressed.
        if(this.screenState == 2 && this.confirmQuit) {
            return;
        }

        byte maxIndex = 0;
        switch(this.screenState) {
        case 1:
            maxIndex = 7;
            break;
        case 2:
            maxIndex = 3;
            break;
        case 3:
        case 5:
        case 7:
        case 12:
            maxIndex = 0;
            break;
        case 4:
            maxIndex = 1;
            break;
        case 6:
            maxIndex = this.vibrate ? (byte)(4) : (byte)(3);
            break;
        case 8:
            maxIndex = 4;
            break;
        case 9:
            maxIndex = 2;
        }

        switch(this.screenState) {
        case 1:
        case 2:
            switch(key) {
            // Fire acts like the -6 soft key, which confirms on both menus.
            case -5:
            case KEY_NUM5:
                this.handleSoftKey(-6);
                break;
            // Right, down, 6 and 8 step forward with wrap: from 7 back to 0 on the main menu, from
            // 3 to 0 on the pause menu.
            case -4:
            case -2:
            case KEY_NUM6:
            case KEY_NUM8:
                ++this.menuIndex;
                if(this.menuIndex > maxIndex) {
                    this.menuIndex = 0;
                }
                break;
            case -3:
            case -1:
            case KEY_NUM2:
            case KEY_NUM4:
                --this.menuIndex;
                if(this.menuIndex < 0) {
                    this.menuIndex = maxIndex;
                }
            }
            break;
        // Help has no selection; fire is back. Up keys give a positive scrollSpeed that moves the
        // text down toward its start, down keys scroll toward the end, and drawHelp stops at
        // either limit.
        case 3:
            switch(key) {
            case -5:
            case KEY_NUM5:
                this.handleSoftKey(-7);
                break;
            case -4:
            case -2:
            case KEY_NUM6:
            case KEY_NUM8:
                this.scrollSpeed = -2;
                break;
            case -3:
            case -1:
            case KEY_NUM2:
            case KEY_NUM4:
                this.scrollSpeed = 2;
            }
            break;
        // Options: left or 4 sets the row's flag to 1, right or 6 sets it to 0; row 0 edits
        // settings[0] (sound) and row 1 edits settings[2] (vibrate). Nothing applies until
        // confirm.
        case 4:
            switch(key) {
            case -5:
            case KEY_NUM5:
                this.handleSoftKey(-6);
                break;
            case -4:
            case KEY_NUM6:
                switch(this.cursorIndex) {
                case 0:
                    this.settings[0] = 0;
                    break;
                case 1:
                    this.settings[2] = 0;
                }
                break;
            case -3:
            case KEY_NUM4:
                switch(this.cursorIndex) {
                case 0:
                    this.settings[0] = 1;
                    break;
                case 1:
                    this.settings[2] = 1;
                }
                break;
            case -2:
            case KEY_NUM8:
                ++this.cursorIndex;
                if(this.cursorIndex > maxIndex) {
                    this.cursorIndex = 0;
                }
                break;
            case -1:
            case KEY_NUM2:
                --this.cursorIndex;
                if(this.cursorIndex < 0) {
                    this.cursorIndex = maxIndex;
                }
            }
            break;
        case 5:
            switch(key) {
            case -5:
            case KEY_NUM5:
                this.handleSoftKey(-7);
            default:
            }
            break;
        // The list shows four entries starting at scrollIndex. Moving down from the last visible
        // entry scrolls by one, clamped at maxIndex - 3; the cursor clamps rather than wraps, and
        // resetHero restarts the preview only when the cursor actually moved. Example: maxIndex 4,
        // scrollIndex 0, cursor 3 gives scrollIndex 1, cursor 4.
        case 6:
            switch(key) {
            case -5:
            case KEY_NUM5:
                this.handleSoftKey(-6);
                break;
            case -4:
            case -2:
            case KEY_NUM6:
            case KEY_NUM8:
                if(this.cursorIndex == this.scrollIndex + 3) {
                    ++this.scrollIndex;
                    if(this.scrollIndex > maxIndex - 3) {
                        this.scrollIndex = (byte)(maxIndex - 3);
                    }
                }

                ++this.cursorIndex;
                if(this.cursorIndex > maxIndex) {
                    this.cursorIndex = maxIndex;
                    break;
                }

                this.resetHero(this.cursorIndex);
                break;
            case -3:
            case -1:
            case KEY_NUM2:
            case KEY_NUM4:
                if(this.cursorIndex == this.scrollIndex) {
                    --this.scrollIndex;
                    if(this.scrollIndex < 0) {
                        this.scrollIndex = 0;
                    }
                }

                --this.cursorIndex;
                if(this.cursorIndex < 0) {
                    this.cursorIndex = 0;
                    break;
                }

                this.resetHero(this.cursorIndex);
            }
            break;
        // The editor uses the same held-key bits as play, so holding a key moves the cursor every
        // frame in updateCursor; fire sets bit 16 and updateCursor clears it after one use.
        case 7:
            switch(key) {
            case -5:
            case KEY_NUM5:
                this.keyBits |= 16;
                break;
            case -4:
            case KEY_NUM6:
                this.keyBits |= 8;
                this.keyBits &= -5;
                break;
            case -3:
            case KEY_NUM4:
                this.keyBits |= 4;
                this.keyBits &= -9;
                break;
            case -2:
            case KEY_NUM8:
                this.keyBits |= 2;
                this.keyBits &= -2;
                break;
            case -1:
            case KEY_NUM2:
                this.keyBits |= 1;
                this.keyBits &= -3;
                break;
            case KEY_NUM0:
                this.lineMode = !this.lineMode;
            }
            break;
        // Fire stores the highlighted letter in the current slot and moves to the next slot,
        // wrapping from 4 to 0.
        case 8:
            switch(key) {
            case -5:
            case KEY_NUM5:
                this.nameLetters[this.cursorIndex] = this.letterIndex;
                ++this.cursorIndex;
                if(this.cursorIndex > maxIndex) {
                    this.cursorIndex = 0;
                }
                break;
            case -4:
            case KEY_NUM6:
                ++this.letterIndex;
                if(this.letterIndex > 25) {
                    this.letterIndex = 0;
                }
                break;
            case -3:
            case KEY_NUM4:
                --this.letterIndex;
                if(this.letterIndex < 0) {
                    this.letterIndex = 25;
                }
                break;
            // The letter grid is 7 wide, so down adds 7 and up subtracts 7; a move past either end
            // is undone, e.g. down from 20 would give 27 and stays at 20.
            case -2:
            case KEY_NUM8:
                this.letterIndex = (byte)(this.letterIndex + 7);
                if(this.letterIndex > 25) {
                    this.letterIndex -= 7;
                }
                break;
            case -1:
            case KEY_NUM2:
                this.letterIndex -= 7;
                if(this.letterIndex < 0) {
                    this.letterIndex += 7;
                }
            }
            break;
        // In the story and on game over, fire acts like the -6 soft key.
        case 9:
        case 12:
            switch(key) {
            case -5:
            case KEY_NUM5:
                this.handleSoftKey(-6);
            }
        }

    }

    /**
     * Play input. 7 calls castSpecial and 9 calls fireVolley. The direction bits are read each
     * frame by field.render.
     */
    private void handleGameKey(int key) {
        switch(key) {
        case -5:
        case KEY_NUM5:
            this.keyBits |= 16;
            return;
        case -4:
        case KEY_NUM6:
            this.keyBits |= 8;
            // Pressing a direction clears its opposite: right sets 8 and ANDs with -5, which is
            // ~4, clearing left.
            this.keyBits &= -5;
            return;
        case -3:
        case KEY_NUM4:
            this.keyBits |= 4;
            this.keyBits &= -9;
            return;
        case -2:
        case KEY_NUM8:
            this.keyBits |= 2;
            this.keyBits &= -2;
            return;
        case -1:
        case KEY_NUM2:
            this.keyBits |= 1;
            this.keyBits &= -3;
            return;
        case KEY_NUM7:
            this.field.castSpecial();
            return;
        case KEY_NUM9:
            this.field.fireVolley();
            return;
        default:
            return;
        }
    }

    /**
     * Exit overlay soft keys. On page 0, right goes to page 1 and left closes. On page 1, right
     * quits, and left opens the extra games link and then quits.
     */
    protected final void keyPressed(int key) {
        if(this.showingExit) {
            if(this.exitPage == 0) {
                switch(key) {
                case -7:
                    this.exitPage = 1;
                    break;
                case -6:
                    this.showingExit = false;
                default:
                }
            } else {
                switch(key) {
                case -7:
                    this.midlet.quit();
                    break;
                case -6:
                    this.midlet.openLink();
                    this.midlet.quit();
                default:
                }
            }

        } else {
            // Soft keys go to handleSoftKey in every state; other keys reach handleKey on
            // menu-like screens or handleGameKey in play, and are ignored in states 0, 10 and 13.
            switch(key) {
            case -7:
                this.handleSoftKey(-7);
                return;
            case -6:
                this.handleSoftKey(-6);
                return;
            default:
                switch(this.screenState) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 12:
                    this.handleKey(key);
                    break;
                case 11:
                    this.handleGameKey(key);
                    break;
                }

            }
        }
    }

    /**
     * Clears held bits only in play and the editor. A release for a bit already cleared, for
     * example by pressing the opposite direction, changes nothing; -17 is ~16 and clears fire.
     */
    protected final void keyReleased(int key) {
        if(this.screenState == 11 || this.screenState == 7) {
            switch(key) {
            case -5:
            case KEY_NUM5:
                if((this.keyBits & 16) != 0) {
                    this.keyBits &= -17;
                    return;
                }
                break;
            case -4:
            case KEY_NUM6:
                if((this.keyBits & 8) != 0) {
                    this.keyBits &= -9;
                    return;
                }
                break;
            case -3:
            case KEY_NUM4:
                if((this.keyBits & 4) != 0) {
                    this.keyBits &= -5;
                    return;
                }
                break;
            case -2:
            case KEY_NUM8:
                if((this.keyBits & 2) != 0) {
                    this.keyBits &= -3;
                    return;
                }
                break;
            case -1:
            case KEY_NUM2:
                if((this.keyBits & 1) != 0) {
                    this.keyBits &= -2;
                    return;
                }
            }

        }
    }

    /**
     * Frame thread started by the constructor; it never returns. Any exception escaping a frame is
     * printed and the inner loop restarts with the next frame.
     */
    public final void run() {
        // Resources can be read once the host has shown the MIDlet, not while MainMid is still
        // being constructed; the emulator finds none before then.
        while(!this.isShown()) {
            this.sleep(1);
        }

        // Loaded before any loadState call, because drawLoading draws it during every load.
        this.loadingImage = this.loadImage("/other/load.png");

        while(true) {
            try {
                while(true) {
                    this.frameStart = System.currentTimeMillis();
                    this.changeState();
                    this.repaintPending = true;
                    // refresh ends with serviceRepaints, and the loop below also waits on
                    // repaintPending, so a frame is painted before timing and the next
                    // changeState.
                    this.refresh();

                    // Blocks until paint has run for this frame. Paint clears the flag even when
                    // it draws nothing, for example while the exit overlay is shown.
                    while(this.repaintPending) {
                        this.sleep(1);
                    }

                    this.frameStart = System.currentTimeMillis() - this.frameStart;
                    if(this.screenState == 11) {
                        // In play the frame budget is 100 - gameSpeed * 4 ms. With the default
                        // gameSpeed 5, frames last at least 80 ms. With gameSpeed 0 they last
                        // 100 ms.
                        if(this.frameStart < 100 - this.gameSpeed * 4) {
                            this.sleep((int)(100 - this.gameSpeed * 4 - this.frameStart));
                        }
                    } else {
                        // Outside play, a fixed 20 ms pause follows each frame regardless of how
                        // long it took.
                        this.sleep(20);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * IntroScreen runs the intro itself and exposes static finished and soundOn flags. This
     * creates it once and, when finished, adopts its sound choice, saves config and requests the
     * main menu; it draws nothing here.
     */
    private void updateIntro(Graphics graphics) {
        if(this.intro == null) {
            this.intro = new IntroScreen(this.midlet, this);
        }

        if(IntroScreen.finished) {
            this.sound.setSoundEnabled(IntroScreen.soundOn);
            this.saveSettings("config");
            this.prevState = this.screenState;
            this.nextState = 1;
        }
    }

    /**
     * Eight rounded boxes 19 px high on a 24 px pitch, centred: in the 176x208 menu area tmpX is
     * (176 - 149) / 2 = 13 and tmpY is (208 - 152 - 30) / 2 = 13.
     */
    private void drawMainMenu(Graphics graphics) {
        tmpW = 149;
        tmpH = 19;
        tmpX = (this.screenWidth - tmpW) / 2;
        tmpY = (this.screenHeight - 8 * tmpH - 30) / 2;
        graphics.setColor(6644371);

        for (int row = 0; row < 8; ++row) {
            graphics.drawRoundRect(tmpX, tmpY + (5 + tmpH) * row, tmpW, tmpH, 6, 6);
        }

        // Redraws the selected box outline in the highlight colour over the plain one.
        graphics.setColor(8024568);
        graphics.drawRoundRect(tmpX, tmpY + (5 + tmpH) * this.menuIndex, tmpW, tmpH, 6, 6);

        // Labels are 12 px rows of menuWords[0]; box 4 shows the logo instead, so boxes 5 to 7
        // take image rows 4 to 6.
        for (int row = 0; row < 4; ++row) {
            this.drawImagePart(graphics, this.menuWords[0], 0, row * 12, 48, 12, tmpX + (tmpW - 48) / 2, tmpY + (5 + tmpH) * row + (tmpH - 12) / 2);
        }

        // row 4 shows the logo image instead of a menu word
        for (int row = 5; row < 8; ++row) {
            this.drawImagePart(graphics, this.menuWords[0], 0, (row - 1) * 12, 48, 12, tmpX + (tmpW - 48) / 2, tmpY + (5 + tmpH) * row + (tmpH - 12) / 2);
        }

        graphics.drawImage(this.logo, tmpX + (tmpW - 48) / 2, tmpY + (5 + tmpH) * 4 + (tmpH - 12) / 2, 0);
        graphics.drawImage(this.arrows[0], tmpX + tmpW + 2, tmpY + (5 + tmpH) * this.menuIndex + (tmpH - 9) / 2, 0);
    }

    /**
     * Shows the map and status bar frozen under a 78x69 panel with four 17 px rows; the rectangle
     * at menuIndex * 17 marks the selection. The quit confirmation replaces the whole view.
     */
    private void drawPauseMenu(Graphics graphics) {
        if (this.confirmQuit) {
            IntroScreen.drawConfirm(graphics, this.screenWidth, this.screenHeight);
        } else {
            this.tilemap.render(graphics);
            this.drawStatusBar(graphics);
            tmpW = 78;
            tmpH = 69;
            tmpX = (this.screenWidth - tmpW) / 2;
            tmpY = (this.screenHeight - tmpH) / 2;
            graphics.drawImage(this.optionImage, tmpX, tmpY, 0);

            for (int row = 0; row < 4; ++row) {
                this.drawImagePart(graphics, this.gameWords[1], 0, row * 12, 48, 12, tmpX + 15, tmpY + 3 + row * 17);
            }

            graphics.setColor(8686321);
            graphics.drawRect(tmpX, tmpY + this.menuIndex * 17, 77, 17);
        }
    }

    /**
     * Clips the text to a window whose height is the largest multiple of the line height within
     * 165 px. animTick shifts all lines and is clamped between 0 and height minus total text
     * height: with fontHeight 12, lines are 16 px, the window is 160 px and 52 lines give a lower
     * limit of 160 - 832 = -672.
     */
    private void drawHelp(Graphics graphics) {
        this.textWidth = (short) (this.font.stringWidth(helpLines[10]) + 10);
        short width = this.textWidth;
        int height = 165 / (this.fontHeight + 4) * (this.fontHeight + 4);
        int lineCount = helpLines.length;
        graphics.setColor(16777215);
        graphics.setClip((this.screenWidth - width) / 2, (this.screenHeight - height) / 2 + 2, width, height);

        for (int line = 0; line < lineCount; ++line) {
            graphics.drawString(helpLines[line], (this.screenWidth - width) / 2, (this.screenHeight - height) / 2 + 2 + line * (this.fontHeight + 4) + this.animTick, 0);
        }

        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.drawImage(this.arrows[1], this.screenWidth / 2, (this.screenHeight - height) / 2 - 5, Graphics.HCENTER | Graphics.VCENTER);
        graphics.drawImage(this.arrows[2], this.screenWidth / 2, (this.screenHeight + height) / 2 + 5, Graphics.HCENTER | Graphics.VCENTER);
        this.animTick += this.scrollSpeed;
        if (this.animTick > 0) {
            this.scrollSpeed = 0;
            this.animTick = 0;
        } else if (this.animTick < height - lineCount * (this.fontHeight + 4)) {
            this.scrollSpeed = 0;
            this.animTick = height - lineCount * (this.fontHeight + 4);
        }

    }

    /**
     * Sound row at y 44 and vibrate row 88 px below. The left box marks value 1 and the right box
     * value 0. Only the row under the cursor calls cycleFrame(4), so its marker blinks, showing
     * while the counter is 2 or 3. settings[1] has no row, so confirm writes gameSpeed back
     * unchanged.
     */
    private void drawOptions(Graphics graphics) {
        tmpX = 18;
        tmpY = 44;
        this.drawImagePart(graphics, this.menuWords[0], 0, 84, 48, 12, tmpX, tmpY);
        graphics.setColor(0);
        graphics.fillRect(tmpX + 71, tmpY - 1, 53, 14);
        this.drawImagePart(graphics, this.menuWords[1], 0, 36, 10, 9, tmpX + 71 + 4, tmpY - 1 + 3);
        this.drawImagePart(graphics, this.menuWords[1], 10, 35, 11, 10, tmpX + 71 + 39, tmpY - 1 + 2);
        if (this.cursorIndex == 0) {
            if (this.cycleFrame((byte) (4)) > 1) {
                if (this.settings[0] == 1) {
                    this.drawRectFrame(graphics, tmpX + 71 + 4 - 5, tmpY - 2, 19, 16, 3, 12058368);
                } else {
                    this.drawRectFrame(graphics, tmpX + 71 + 39 - 4, tmpY - 2, 19, 16, 3, 12058368);
                }
            }
        } else if (this.settings[0] == 1) {
            this.drawRectFrame(graphics, tmpX + 71 + 4 - 5, tmpY - 2, 19, 16, 3, 12058368);
        } else {
            this.drawRectFrame(graphics, tmpX + 71 + 39 - 4, tmpY - 2, 19, 16, 3, 12058368);
        }

        this.drawImagePart(graphics, this.menuWords[0], 0, 108, 48, 12, tmpX, tmpY + 88);
        graphics.setColor(0);
        graphics.fillRect(tmpX + 71, tmpY + 88 - 1, 53, 14);
        this.drawImagePart(graphics, this.menuWords[1], 22, 35, 11, 10, tmpX + 71 + 3, tmpY + 88 - 1 + 2);
        this.drawImagePart(graphics, this.menuWords[1], 34, 36, 11, 9, tmpX + 71 + 39, tmpY + 88 - 1 + 3);
        if (this.cursorIndex == 1) {
            if (this.cycleFrame((byte) (4)) > 1) {
                if (this.settings[2] == 1) {
                    this.drawRectFrame(graphics, tmpX + 71 + 4 - 5, tmpY + 88 - 2, 19, 16, 3, 12058368);
                } else {
                    this.drawRectFrame(graphics, tmpX + 71 + 39 - 4, tmpY + 88 - 2, 19, 16, 3, 12058368);
                }
            }
        } else if (this.settings[2] == 1) {
            this.drawRectFrame(graphics, tmpX + 71 + 4 - 5, tmpY + 88 - 2, 19, 16, 3, 12058368);
        } else {
            this.drawRectFrame(graphics, tmpX + 71 + 39 - 4, tmpY + 88 - 2, 19, 16, 3, 12058368);
        }

    }

    /**
     * A header row and eight 18 px rows. Ranks 0 to 2 use glyph and digit set 0, ranks 3 to 7 set
     * 1. Stages are kept but not shown; empty names draw nothing and a score of 0 draws no digits.
     */
    private void drawHighScores(Graphics graphics) {
        tmpW = 149;
        tmpH = 165;
        tmpX = (this.screenWidth - tmpW) / 2;
        tmpY = (this.screenHeight - tmpH) / 2;
        graphics.setColor(8553704);

        for (int row = 0; row < 9; ++row) {
            if (row == 0) {
                graphics.drawRect(tmpX, tmpY, 67, 19);
                graphics.drawRect(tmpX + 67, tmpY, 83, 19);
            } else {
                graphics.drawRect(tmpX, tmpY + 19 + (row - 1) * 18, 67, 18);
                graphics.drawRect(tmpX + 67, tmpY + 19 + (row - 1) * 18, 83, 18);
            }
        }

        tmpX = 34;
        tmpY = 24;
        this.drawImagePart(graphics, this.menuWords[1], 0, 0, 26, 12, tmpX, tmpY);
        this.drawImagePart(graphics, this.menuWords[1], 26, 0, 25, 12, tmpX + 74, tmpY);
        tmpX = 18;
        tmpY = 46;
        tmpH = 18;

        int rank;
        for (rank = 0; rank < 3; ++rank) {
            this.drawWord(graphics, this.highScoreNames[rank], tmpX, tmpY + rank * tmpH, 0);
            this.drawNumber(graphics, this.highScores[rank], tmpX + 68, tmpY + rank * tmpH, 0);
        }

        for (rank = 3; rank < 8; ++rank) {
            this.drawWord(graphics, this.highScoreNames[rank], tmpX, tmpY + rank * tmpH, 1);
            this.drawNumber(graphics, this.highScores[rank], tmpX + 68, tmpY + rank * tmpH, 1);
        }

    }

    /**
     * Left, a list of hero tiles; right, a live preview of heroes[cursorIndex] clipped to its box;
     * below, three rating bars per hero.
     */
    private void drawHeroSelect(Graphics graphics) {
        tmpX = 58;
        tmpY = 6;
        graphics.setColor(8024568);
        graphics.drawRoundRect(tmpX, tmpY, 110, 149, 6, 6);
        graphics.drawRoundRect(tmpX, tmpY + 152, 110, 42, 6, 6);
        graphics.setClip(60, 8, 107, 146);

        int index;
        // Effects and missiles that leave the preview box (x 60 to 167, y 8 to 154) are stopped,
        // which frees their slots in the shared pools for the preview to reuse.
        for (index = 0; index < this.effectCount; ++index) {
            if (this.effects[index].isActive()) {
                short[] bounds;
                if ((bounds = this.effects[index].getBounds())[0] < 60 || bounds[1] < 8 || bounds[0] + bounds[2] > 167 || bounds[1] + bounds[3] > 154) {
                    this.effects[index].stop();
                }

                if (this.effects[index].isActive()) {
                    this.effects[index].draw(graphics, (short) (0), (short) (0));
                }
            }
        }

        for (index = 0; index < this.missileCount; ++index) {
            if (this.missiles[index].isActive()) {
                short[][] segments;
                if (Math.max((segments = this.missiles[index].getPoints())[0][0], segments[0][2]) < 60 || Math.min(segments[0][0], segments[0][2]) > 167 || Math.max(segments[0][1], segments[0][3]) < 8 || Math.min(segments[0][1], segments[0][3]) > 154) {
                    this.missiles[index].reset();
                }

                if (this.missiles[index].isActive()) {
                    this.missiles[index].draw(graphics, (short) (0), (short) (0));
                }
            }
        }

        this.heroes[this.cursorIndex].setBeamTarget((short) 60, (short) 8);
        this.heroes[this.cursorIndex].update(graphics, (short) 0, (short) 0, (byte) (0));
        // Restores the full logical clip after the preview's narrower clip.
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(8024568);
        graphics.fillRect(132, 109, 3, 3);
        graphics.drawLine(133, 110, 157, 88);
        graphics.drawLine(157, 88, 157, 22);
        graphics.fillRect(156, 21, 3, 3);
        tmpX = 163;
        tmpY = 8;
        switch (this.cursorIndex) {
            case 0:
                this.drawImagePart(graphics, this.menuWords[3], 0, 0, 33, 10, tmpX - 33, tmpY);
                break;
            case 1:
                this.drawImagePart(graphics, this.menuWords[3], 4, 11, 26, 10, tmpX - 26, tmpY);
                break;
            case 2:
                this.drawImagePart(graphics, this.menuWords[3], 5, 21, 25, 11, tmpX - 25, tmpY);
                break;
            case 3:
                this.drawImagePart(graphics, this.menuWords[3], 4, 33, 26, 10, tmpX - 26, tmpY);
                break;
            case 4:
                this.drawImagePart(graphics, this.menuWords[3], 4, 77, 26, 8, tmpX - 26, tmpY);
        }

        tmpX = 63;
        tmpY = 162;
        this.drawImagePart(graphics, this.menuWords[3], 4, 44, 29, 10, tmpX, tmpY);
        this.drawImagePart(graphics, this.menuWords[3], 5, 55, 28, 10, tmpX, tmpY + 13);
        this.drawImagePart(graphics, this.menuWords[3], 4, 66, 29, 10, tmpX, tmpY + 26);
        tmpX = 98;
        tmpY = 167;
        // bar lengths of the three ratings shown for each hero
        int firstBar;
        int secondBar;
        int thirdBar;
        // Each bar unit is a 7 px segment on an 8 px pitch; hero 0 gets 5, 3 and 8 units, so its
        // first bar spans 5 * 8 - 1 = 39 px.
        switch (this.cursorIndex) {
            case 0:
                firstBar = 5;
                secondBar = 3;
                thirdBar = 8;
                break;
            case 1:
                firstBar = 6;
                secondBar = 6;
                thirdBar = 4;
                break;
            case 2:
                firstBar = 4;
                secondBar = 7;
                thirdBar = 4;
                break;
            case 3:
                firstBar = 8;
                secondBar = 6;
                thirdBar = 3;
                break;
            default:
                firstBar = 6;
                secondBar = 6;
                thirdBar = 6;
        }

        int step;
        for (step = 0; step < firstBar; ++step) {
            graphics.setColor(5428480);
            graphics.fillRect(tmpX + step * 8, tmpY, 7, 2);
            graphics.setColor(3708929);
            graphics.fillRect(tmpX + step * 8, tmpY + 2, 7, 1);
        }

        for (step = 0; step < secondBar; ++step) {
            graphics.setColor(5428480);
            graphics.fillRect(tmpX + step * 8, tmpY + 13, 7, 2);
            graphics.setColor(3708929);
            graphics.fillRect(tmpX + step * 8, tmpY + 13 + 2, 7, 1);
        }

        for (step = 0; step < thirdBar; ++step) {
            graphics.setColor(5428480);
            graphics.fillRect(tmpX + step * 8, tmpY + 26, 7, 2);
            graphics.setColor(3708929);
            graphics.fillRect(tmpX + step * 8, tmpY + 26 + 2, 7, 1);
        }

        tmpX = 6;
        tmpY = 20;

        // Tile i comes from column i % 2 and row i / 2 of 35 px cells; on screen the tiles step 41
        // px down and shift 11 px right on every other row. With scrollIndex 1, entries 1 to 4 sit
        // at y 20, 61, 102 and 143.
        for (step = this.scrollIndex; step <= this.scrollIndex + 3; ++step) {
            this.drawImagePart(graphics, this.selectFrames[0], step % 2 * 35, step / 2 * 35, 35, 35, tmpX + (step - this.scrollIndex) % 2 * 11, tmpY + (step - this.scrollIndex) * 41);
        }

        this.drawImagePart(graphics, this.selectFrames[1], this.cursorIndex % 2 * 35, this.cursorIndex / 2 * 35, 35, 35, tmpX + (this.cursorIndex - this.scrollIndex) % 2 * 11, tmpY + (this.cursorIndex - this.scrollIndex) * 41);
        tmpX = 23;
        tmpY = 11;
        graphics.drawImage(this.arrows[1], tmpX, tmpY, 0);
        graphics.drawImage(this.arrows[2], tmpX, tmpY + 172, 0);
    }

    /**
     * updateCursor runs first, so movement, painting and button actions of this frame show at
     * once. GameData.areas rows are read as palette, grid 0, grid 1, then four buttons in pickCell
     * order: paint, erase, save and cancel.
     */
    private void drawRebuild(Graphics graphics) {
        updateCursor();
        tmpX = GameData.areas[0][0] - 3;
        tmpY = GameData.areas[0][1] - 3;
        tmpW = 93;
        tmpH = 49;
        this.drawRectFrame(graphics, tmpX, tmpY, tmpW, tmpH, 8, 7828640);
        graphics.setColor(0);
        graphics.fillRect(tmpX + 2, tmpY + 2, tmpW - 4, tmpH - 4);

        // Palette swatches are 10 px on an 11 px pitch, 8 per row.
        for (int color = 0; color < GameData.colors.length; ++color) {
            graphics.setColor(GameData.colors[color]);
            graphics.fillRect(tmpX + 3 + color % 8 * 11, tmpY + 3 + color / 8 * 11, 10, 10);
        }

        // Corner frame around the chosen swatch: paletteIndex 10 gives column 2, row 1.
        this.drawRectFrame(graphics, tmpX + 2 + this.paletteIndex % 8 * 11, tmpY + 2 + this.paletteIndex / 8 * 11, 11, 11, 3, 12058368);
        tmpX = 6;
        tmpY = 8;
        graphics.drawImage(this.rebuildImages[4], tmpX, tmpY, 0);

        // Both grids have 875 cells, so one loop draws both; grid 0 wraps every 25 cells and grid
        // 1 every 35, each cell drawn as 2x2 pixels.
        for (int cell = 0; cell < this.pixelGrid[0].length; ++cell) {
            if ((this.pixelGrid[0][cell] & 16777215) > 0) {
                graphics.setColor(this.pixelGrid[0][cell]);
                graphics.fillRect(GameData.areas[1][0] + cell % 25 * 2, GameData.areas[1][1] + cell / 25 * 2, 2, 2);
            }

            if ((this.pixelGrid[1][cell] & 16777215) > 0) {
                graphics.setColor(this.pixelGrid[1][cell]);
                graphics.fillRect(GameData.areas[2][0] + cell % 35 * 2, GameData.areas[2][1] + cell / 35 * 2, 2, 2);
            }
        }

        // The paint and erase buttons come from two halves of one image 25 px apart; the button
        // matching the current mode shows the other half.
        if (this.painting) {
            this.drawImagePart(graphics, this.rebuildImages[3], 25, 0, 25, 19, GameData.areas[3][0], GameData.areas[3][1]);
        } else {
            this.drawImagePart(graphics, this.rebuildImages[3], 0, 0, 25, 19, GameData.areas[3][0], GameData.areas[3][1]);
        }

        if (!this.painting) {
            this.drawImagePart(graphics, this.rebuildImages[3], 25, 19, 25, 19, GameData.areas[4][0], GameData.areas[4][1]);
        } else {
            this.drawImagePart(graphics, this.rebuildImages[3], 0, 19, 25, 19, GameData.areas[4][0], GameData.areas[4][1]);
        }

        graphics.setColor(8024568);
        graphics.drawRoundRect(GameData.areas[5][0], GameData.areas[5][1], GameData.areas[5][2], GameData.areas[5][3], 6, 6);
        this.drawImagePart(graphics, this.menuWords[1], 0, 23, 32, 12, GameData.areas[5][0] + (GameData.areas[5][2] - 32) / 2, GameData.areas[5][1] + (GameData.areas[5][3] - 12) / 2);
        graphics.drawRoundRect(GameData.areas[6][0], GameData.areas[6][1], GameData.areas[6][2], GameData.areas[6][3], 6, 6);
        this.drawImagePart(graphics, this.menuWords[1], 1, 12, 31, 11, GameData.areas[6][0] + (GameData.areas[6][2] - 31) / 2, GameData.areas[6][1] + (GameData.areas[6][3] - 11) / 2);
        if (this.painting) {
            graphics.drawImage(this.rebuildImages[0], this.cursorX, this.cursorY - 15, 0);
        } else {
            graphics.drawImage(this.rebuildImages[1], this.cursorX, this.cursorY - 11, 0);
        }

        // Over either grid the cursor moves 2 px per frame, one cell; elsewhere it moves 5 px.
        if (this.hoverIndex >= 32 && this.hoverIndex < 1782) {
            this.cursorStepX = 2;
            this.cursorStepY = 2;
        } else {
            this.cursorStepX = 5;
            this.cursorStepY = 5;
        }

        // Off every area pickCell gives -1, and an extra icon is drawn above the cursor.
        if (this.hoverIndex < 0) {
            graphics.drawImage(this.rebuildImages[2], this.cursorX, this.cursorY - 3 - 18, 0);
        }

    }

    /**
     * Five name slots 10 px apart; the current slot's underline blinks through cycleFrame and
     * filled slots show their letter in glyph set 0. Below, every letter of GameData.letterClips
     * is laid out 7 per row in glyph set 1, and the highlighted one is redrawn in set 0.
     */
    private void drawNameEntry(Graphics graphics) {
        tmpX = this.screenWidth / 2;
        tmpY = 30;
        graphics.drawImage(this.menuWords[2], tmpX, tmpY, Graphics.HCENTER | Graphics.VCENTER);
        tmpX = (this.screenWidth - 76) / 2;
        tmpY = 60;
        graphics.setColor(4010079);
        graphics.fillRect(tmpX, tmpY, 76, 15);
        graphics.setColor(0);
        graphics.fillRect(tmpX + 1, tmpY + 1, 74, 13);
        graphics.setColor(16777215);

        for (int slot = 0; slot < this.nameLetters.length; ++slot) {
            if (slot == this.cursorIndex) {
                if (this.cycleFrame((byte) (4)) > 1) {
                    graphics.drawLine(tmpX + 15 + slot * 10, tmpY + 11, tmpX + 15 + slot * 10 + 7, tmpY + 11);
                }
            } else {
                graphics.drawLine(tmpX + 15 + slot * 10, tmpY + 11, tmpX + 15 + slot * 10 + 7, tmpY + 11);
            }

            if (this.nameLetters[slot] >= 0 && this.nameLetters[slot] < 26) {
                this.drawLetter(graphics, this.nameLetters[slot], tmpX + 15 + slot * 10, tmpY + 3, 0);
            }
        }

        tmpX = (this.screenWidth - 100) / 2;
        tmpY = 80;
        graphics.setColor(8024568);
        graphics.drawRect(tmpX, tmpY, 100, 70);

        for (int letter = 0; letter < GameData.letterClips.length; ++letter) {
            this.drawLetter(graphics, letter, tmpX + 8 + letter % 7 * 13, tmpY + 9 + letter / 7 * 15, 1);
        }

        this.drawLetter(graphics, this.letterIndex, tmpX + 8 + this.letterIndex % 7 * 13, tmpY + 9 + this.letterIndex / 7 * 15, 0);
    }

    /**
     * Two modes chosen by prevState. After name entry, cursorIndex is the page: its image is drawn
     * and its lines scroll up one pixel per frame through a window below y 208, moving to the next
     * page once the last line has passed. After play, endImage slides down with hero 0 over it,
     * then the main menu is requested.
     */
    private void drawStory(Graphics graphics) {
        switch(this.prevState) {
        case 8:
            graphics.drawImage(this.stageImages[this.cursorIndex], (this.screenWidth - this.stageImages[this.cursorIndex].getWidth()) / 2, (208 - this.stageImages[this.cursorIndex].getHeight()) / 2, 0);
            this.textWidth = (short)(this.font.stringWidth(this.messages[this.cursorIndex][1]));
            this.tmpW = this.textWidth;
            // Window height is the largest multiple of the line height that fits below y 208,
            // minus one line: with a 320 high screen and 16 px lines, 112 - 16 = 96.
            this.tmpH = (this.screenHeight - 208) / (this.fontHeight + 4) * (this.fontHeight + 4) - (this.fontHeight + 4);
            int lineCount = this.messages[this.cursorIndex].length;
            this.tmpX = (this.screenWidth - this.tmpW) / 2;
            this.tmpY = 208;
            graphics.setColor(6996479);
            graphics.setClip(this.tmpX, this.tmpY, this.tmpW, this.tmpH);

            for(int line = 0; line < lineCount; ++line) {
                graphics.drawString(this.messages[this.cursorIndex][line], this.tmpX, this.tmpY + this.tmpH + line * (this.fontHeight + 4) + this.animTick, 0);
            }

            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            --this.animTick;
            if(this.animTick < -this.tmpH - lineCount * (this.fontHeight + 4)) {
                this.animTick = 0;
                ++this.cursorIndex;
                if(this.cursorIndex >= this.messages.length) {
                    this.prevState = this.screenState;
                    this.nextState = 10;
                }
            }
            break;
        case 11:
            // The image starts fully above the screen and ends when its top reaches y 1, after
            // height + 1 frames.
            graphics.drawImage(this.endImage, 0, this.animTick - this.endImage.getHeight(), 0);
            this.heroes[0].update(graphics, (short)(0), (short)(0), (byte)(0));
            ++this.animTick;
            if(this.animTick > this.endImage.getHeight()) {
                this.prevState = this.screenState;
                this.nextState = 1;
            }
        }

    }

    /**
     * For 60 frames shows the stage banner and the stage digit, visible while animTick % 20 is 7
     * to 19, then requests play. Each stage's digit is clipped from its own spot in gameWords[0].
     */
    private void drawStageIntro(Graphics graphics) {
        this.tilemap.render(graphics);
        this.drawStatusBar(graphics);
        if(this.animTick < 60) {
            if(this.animTick % 20 > 6) {
                this.drawImagePart(graphics, this.gameWords[0], 0, 55, 53, 16, (this.screenWidth - 53) / 2, this.screenHeight / 2);
                switch(this.stage) {
                case 0:
                    this.drawImagePart(graphics, this.gameWords[0], 53, 56, 14, 13, (this.screenWidth - 14) / 2, this.screenHeight / 2 + 2);
                    break;
                case 1:
                    this.drawImagePart(graphics, this.gameWords[0], 68, 56, 15, 13, (this.screenWidth - 15) / 2, this.screenHeight / 2 + 2);
                    break;
                case 2:
                    this.drawImagePart(graphics, this.gameWords[0], 82, 56, 14, 13, (this.screenWidth - 14) / 2, this.screenHeight / 2 + 2);
                    break;
                case 3:
                    this.drawImagePart(graphics, this.gameWords[0], 97, 56, 14, 13, (this.screenWidth - 14) / 2, this.screenHeight / 2 + 2);
                    break;
                case 4:
                    this.drawImagePart(graphics, this.gameWords[0], 111, 56, 15, 13, (this.screenWidth - 14) / 2 - 1, this.screenHeight / 2 + 2);
                }
            }
        } else {
            this.prevState = this.screenState;
            this.nextState = 11;
        }

        ++this.animTick;
    }

    /**
     * One play frame: the map follows the player, field.render applies keyBits and draws, and boss
     * spawn and attack are triggered by map position. A pending state of -1 or 1 starts a 15-frame
     * banner, visible while animTick % 5 is 3 or 4; afterwards -1 leads to game over and 1 to the
     * next stage.
     */
    private void drawGame(Graphics graphics) {
        this.tilemap.update(graphics, this.field.getPlayerX(), this.field.getPlayerY(), this.field.getPlayerVelX(), this.field.getPlayerVelY());
        this.field.render(graphics, this.keyBits, this.tilemap.getCameraX(), this.tilemap.getCameraY());
        this.drawStatusBar(graphics);
        this.drawIcon(graphics);
        this.field.spawnBoss(this.tilemap.isAtGoal());
        this.field.startBossAttack(this.tilemap.isAtFinish());
        if(this.field.getPendingState() == -1) {
            if(this.animTick < 15) {
                if(this.animTick % 5 > 2) {
                    this.drawImagePart(graphics, this.gameWords[0], 0, 40, 62, 15, (this.screenWidth - 62) / 2, this.screenHeight / 2);
                }
            } else {
                this.prevState = this.screenState;
                this.nextState = 12;
            }

            ++this.animTick;
        } else if(this.field.getPendingState() == 1) {
            if(this.animTick < 15) {
                if(this.animTick % 5 > 2) {
                    if(this.stage == 4) {
                        this.drawImagePart(graphics, this.gameWords[0], 0, 0, 125, 25, (this.screenWidth - 125) / 2, this.screenHeight / 2);
                    } else {
                        this.drawImagePart(graphics, this.gameWords[0], 0, 25, 62, 15, (this.screenWidth - 62) / 2, this.screenHeight / 2);
                    }
                }
            } else {
                // The stage advances before the transition, so changeState sees the next index;
                // clearing stage 4 makes it 5 and leads to the ending story instead of a stage
                // intro.
                ++this.stage;
                if(this.stage > 4) {
                    this.prevState = this.screenState;
                    this.nextState = 9;
                } else {
                    this.prevState = this.screenState;
                    this.nextState = 10;
                }
            }

            ++this.animTick;
        }

    }

    /**
     * Static frame: the map, a centred banner, and two images at the bottom corners beside the
     * soft keys that answer yes and no.
     */
    private void drawGameOver(Graphics graphics) {
        this.tilemap.render(graphics);
        this.drawImagePart(graphics, this.gameWords[0], 63, 25, 67, 15, (this.screenWidth - 63) / 2, this.screenHeight / 2);
        this.drawImagePart(graphics, this.gameWords[0], 68, 40, 15, 15, 0, this.screenHeight - 15);
        this.drawImagePart(graphics, this.gameWords[0], 96, 40, 16, 15, this.screenWidth - 16, this.screenHeight - 15);
    }

    /**
     * Sets the logical screen size for the target first, because loadState and the loaders read
     * screenWidth and screenHeight. The outer switch is the state being left and the inner switch
     * the target; together they load or release asset groups, persist data and reset cursors.
     * screenState becomes nextState last, replacing the 13 that loadState sets while loading.
     */
    private void changeState() {
        if(this.nextState != this.screenState) {
            this.setScreenSize(this.nextState);
            this.animTick = 0;
            switch(this.screenState) {
            case -1:
                // Runs only on the first frame; group 0 has no assets, so this just releases
                // sound.
                this.loadState((byte)(0));
                break;
            case 0:
                // The intro has no asset group, so the release only collects garbage before the
                // menu group loads.
                this.releaseState((byte)(0));
                this.loadState((byte)(1));
                this.menuIndex = 0;
                this.hasSave = this.hasRecord("save");
                break;
            case 1:
                switch(this.nextState) {
                // Help, options and high scores share setup: config is reread and copied into
                // settings, the copy the options screen edits.
                case 3:
                case 4:
                case 5:
                    this.loadSettings("config");
                    this.scrollSpeed = 0;
                    this.settings[0] = this.sound.isSoundEnabled() ? (byte)1 : (byte)0;
                    this.settings[1] = this.gameSpeed;
                    this.settings[2] = this.vibrate ? (byte)1 : (byte)0;
                    this.cursorIndex = 0;
                    break;
                // Hero select restarts at the first hero and reloads the custom drawing into
                // pixelGrid, the array passed to the preview heroes in loadHeroes.
                case 6:
                    this.cursorIndex = 0;
                    this.resetHero(this.cursorIndex);
                    this.loadPixels("mine");
                    this.scrollIndex = 0;
                    break;
                // The editor starts with the cursor centred on the palette, in paint mode with
                // line mode off.
                case 7:
                    this.loadPixels("mine");
                    this.cursorIndex = 0;
                    this.keyBits = 0;
                    this.cursorX = (short)(GameData.areas[0][0] + GameData.areas[0][2] / 2);
                    this.cursorY = (short)(GameData.areas[0][1] + GameData.areas[0][3] / 2);
                    this.cursorStepX = 5;
                    this.cursorStepY = 5;
                    this.paletteIndex = 0;
                    this.painting = true;
                    this.lineMode = false;
                    break;
                // Continue: the menu group is replaced by the stage group for the stage restored
                // by loadGame.
                case 10:
                    this.releaseState((byte)(1));
                    this.loadState((byte)(11));
                }
                break;
            case 2:
                switch(this.nextState) {
                // Quitting from the pause menu enters the score in the table and saves progress
                // before the play assets are released.
                case 1:
                    this.confirmQuit = false;
                    this.score = this.field.getScore();
                    this.saveHighScores("highScore");
                    this.saveGame("save");
                    this.releaseState((byte)(11));
                    this.loadState((byte)(1));
                    this.menuIndex = 0;
                    this.hasSave = this.hasRecord("save");
                    break;
                case 3:
                case 4:
                    this.loadSettings("config");
                    this.scrollSpeed = 0;
                    this.settings[0] = this.sound.isSoundEnabled() ? (byte)1 : (byte)0;
                    this.settings[1] = this.gameSpeed;
                    this.settings[2] = this.vibrate ? (byte)1 : (byte)0;
                    this.cursorIndex = 0;
                    break;
                // Resume: music was released on entering the pause menu, so the stage track
                // restarts here.
                case 11:
                    this.switchMusic((byte)(11));
                    this.keyBits = 0;
                }
                break;
            // Leaving help or options for either menu writes the live settings to config.
            case 3:
            case 4:
                switch(this.nextState) {
                case 1:
                case 2:
                    this.saveSettings("config");
                }
                break;
            case 6:
                switch(this.nextState) {
                case 7:
                    this.loadPixels("mine");
                    this.cursorIndex = 0;
                    this.keyBits = 0;
                    this.cursorX = (short)(GameData.areas[0][0] + GameData.areas[0][2] / 2);
                    this.cursorY = (short)(GameData.areas[0][1] + GameData.areas[0][3] / 2);
                    this.cursorStepX = 5;
                    this.cursorStepY = 5;
                    this.paletteIndex = 0;
                    this.painting = true;
                    this.lineMode = false;
                    break;
                // Name entry starts at slot 0 and letter 0 with every slot emptied to -1.
                case 8:
                    this.cursorIndex = 0;
                    this.letterIndex = 0;

                    for(int slot = 0; slot < this.nameLetters.length; ++slot) {
                        this.nameLetters[slot] = -1;
                    }
                }
                break;
            case 7:
                switch(this.nextState) {
                case 6:
                    this.cursorIndex = 0;
                    this.resetHero(this.cursorIndex);
                    this.loadPixels("mine");
                    this.scrollIndex = 0;
                }
                break;
            case 8:
                switch(this.nextState) {
                case 6:
                    this.cursorIndex = 0;
                    this.resetHero(this.cursorIndex);
                    this.loadPixels("mine");
                    this.scrollIndex = 0;
                    break;
                // prevState is 8 here, which tells loadState(9) to load the opening story.
                case 9:
                    this.releaseState((byte)(1));
                    this.loadState((byte)(9));
                    this.cursorIndex = 0;
                }
                break;
            case 9:
                switch(this.nextState) {
                // prevState is 9 at this point, so releaseState and loadState do not see the
                // story's own prevState; releaseState branches on nextState instead.
                case 1:
                    this.releaseState((byte)(9));
                    this.loadState((byte)(1));
                    this.menuIndex = 0;
                    this.hasSave = this.hasRecord("save");
                    break;
                case 10:
                    this.releaseState((byte)(9));
                    this.loadState((byte)(11));
                }
                break;
            case 10:
                // Clears keys pressed during the stage intro so play starts with no held
                // direction.
                this.keyBits = 0;
                break;
            case 11:
                switch(this.nextState) {
                case 2:
                    // Pausing only stops music; play assets stay loaded, so resuming needs no
                    // reload.
                    this.sound.release();
                    this.menuIndex = 0;
                    break;
                // Stage is 5 here after clearing stage 4. It is stepped back so releaseState frees
                // stage 4's enemy range, then restored.
                case 9:
                    this.score = this.field.getScore();
                    this.saveHighScores("highScore");
                    --this.stage;
                    this.releaseState((byte)(11));
                    ++this.stage;
                    this.loadState((byte)(9));
                    this.cursorIndex = 0;
                    break;
                case 10:
                    // Progress is saved with the already-advanced stage index before the stage
                    // assets are reloaded; the finished stage's enemy sprites are freed by its own
                    // index.
                    this.score = this.field.getScore();
                    this.saveGame("save");
                    --this.stage;
                    this.releaseState((byte)(11));
                    ++this.stage;
                    this.loadState((byte)(11));
                    break;
                // Game over saves score and progress at once, before the player chooses to retry
                // or leave.
                case 12:
                    this.cursorIndex = 0;
                    this.score = this.field.getScore();
                    this.saveHighScores("highScore");
                    this.saveGame("save");
                }
                break;
            case 12:
                switch(this.nextState) {
                case 1:
                    this.releaseState((byte)(11));
                    this.loadState((byte)(1));
                    this.menuIndex = 0;
                    this.hasSave = this.hasRecord("save");
                    break;
                // Retry reloads the whole stage; enterStage receives this.score, which game over
                // set to the score reached.
                case 10:
                    this.releaseState((byte)(11));
                    this.loadState((byte)(11));
                }
            }

            this.screenState = this.nextState;
        }

    }

    /**
     * Maps soft keys to commands by state: -6 confirms, opens the pause menu in play, or answers
     * yes on game over; -7 goes back, skips the story, or answers no. handleKey also calls it for
     * the fire key. During the quit confirmation, -7 quits to the main menu and -6 cancels.
     */
    private void handleSoftKey(int key) {
        if(this.screenState == 2 && this.confirmQuit) {
            switch(key) {
            case -7:
                this.prevState = this.screenState;
                this.nextState = 1;
                break;
            case -6:
                this.confirmQuit = false;
            default:
            }
        } else {
            if(key == -6) {
                switch(this.screenState) {
                case 1:
                case 2:
                case 4:
                case 6:
                case 8:
                case 9:
                    this.commandAction(this.confirmCommand, this);
                    break;
                case 11:
                    this.commandAction(this.menuCommand, this);
                    break;
                case 12:
                    this.commandAction(this.yesCommand, this);
                }
            } else {
                if(key == -7) {
                    switch(this.screenState) {
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 8:
                        this.commandAction(this.backCommand, this);
                        break;
                    case 9:
                        this.commandAction(this.skipCommand, this);
                        break;
                    case 12:
                        this.commandAction(this.noCommand, this);
                    }

                }

            }
        }
    }

    /**
     * Right labels are right-aligned with textWidth measured from a fixed two-character string,
     * not from the label drawn. In the story, confirm is offered only for the opening story.
     */
    private void drawSoftKeys(Graphics graphics) {
        this.textWidth = (short)(this.font.stringWidth("选择") + 2);
        switch(this.screenState) {
        case 1:
            this.drawOutlinedText(graphics, "确认", 0, this.getHeight() - this.fontHeight - 1, 0, 16776960);
            break;
        case 3:
        case 5:
            this.drawOutlinedText(graphics, "返回", this.getWidth() - this.textWidth - 1, this.getHeight() - this.fontHeight - 1, 0, 16776960);
            break;
        case 4:
        case 6:
        case 8:
            this.drawOutlinedText(graphics, "确认", 0, this.getHeight() - this.fontHeight - 1, 0, 16776960);
            this.drawOutlinedText(graphics, "返回", this.getWidth() - this.textWidth - 1, this.getHeight() - this.fontHeight - 1, 0, 16776960);
            break;
        case 9:
            if(this.prevState == 8) {
                this.drawOutlinedText(graphics, "确认", 0, this.getHeight() - this.fontHeight - 1, 0, 16776960);
            }

            this.drawOutlinedText(graphics, "跳过", this.getWidth() - this.textWidth - 1, this.getHeight() - this.fontHeight - 1, 0, 16776960);
        }

    }

    /**
     * Two layouts by stage parity, using status icons 0 and 2 for even stages and 10 and 9 for odd
     * ones. The charge line is the attack timer in pixels for even stages and scaled by 82 / 57
     * for odd ones, so a value of 57 draws 82 px.
     */
    private void drawStatusBar(Graphics graphics) {
        if(this.stage % 2 == 0) {
            graphics.drawImage(this.statusIcons[0], 0, 5, 0);
            byte power = this.field.getPlayerAttackTimer();
            graphics.setColor(16710272);
            graphics.drawLine(29, 7, 28 + power, 7);
            graphics.setColor(16758119);
            graphics.drawLine(29, 8, 28 + power, 8);
            graphics.setColor(15172378);
            graphics.drawLine(29, 9, 28 + power, 9);
            graphics.drawImage(this.statusIcons[1], this.screenWidth, 5, Graphics.TOP | Graphics.RIGHT);
            this.drawNumber(graphics, this.field.getScore(), this.screenWidth - 63, 8, 2);
            graphics.drawImage(this.statusIcons[2], 0, this.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        } else {
            graphics.drawImage(this.statusIcons[10], 0, 0, 0);
            byte power = this.field.getPlayerAttackTimer();
            graphics.setColor(16710272);
            graphics.drawLine(29, 2, 28 + power * 82 / 57, 2);
            graphics.setColor(16758119);
            graphics.drawLine(29, 3, 28 + power * 82 / 57, 3);
            graphics.setColor(15172378);
            graphics.drawLine(29, 4, 28 + power * 82 / 57, 4);
            graphics.drawImage(this.statusIcons[1], this.screenWidth, 0, Graphics.TOP | Graphics.RIGHT);
            this.drawNumber(graphics, this.field.getScore(), this.screenWidth - 63, 3, 2);
            graphics.drawImage(this.statusIcons[9], 0, this.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        }

        graphics.drawImage(this.statusIcons[3], 7, this.screenHeight - 13, 0);
        this.drawNumber(graphics, this.field.getPlayerLives(), 28, this.screenHeight - 12, 3);

        // One pip per 10 health, at most 10, with the pip image changing after 2 and after 5:
        // health 73 gives 7 pips, two of icon 4, three of icon 5 and two of icon 6.
        int count = Math.min(10, this.field.getPlayerHealth() / 10);

        for(int i = 0; i < count; ++i) {
            if(i < 2) {
                graphics.drawImage(this.statusIcons[4], 49 + 5 * i, this.screenHeight - 7, 0);
            } else if(i < 5) {
                graphics.drawImage(this.statusIcons[5], 49 + 5 * i, this.screenHeight - 7, 0);
            } else {
                graphics.drawImage(this.statusIcons[6], 49 + 5 * i, this.screenHeight - 7, 0);
            }
        }

        for(int i = 0; i < this.field.getPlayerAmmo(); ++i) {
            graphics.drawImage(this.statusIcons[7], this.screenWidth - 41 + i * 6, this.screenHeight - 10, 0);
        }

        graphics.drawImage(this.statusIcons[8], this.screenWidth - 18, this.screenHeight - 18, 0);
    }

    /**
     * Draws digits by clipping one glyph cell from a strip image per digit. Sizes 0 and 1 draw as
     * many digits as the value has, 6 px glyphs on a 7 px pitch, and draw nothing for 0 or
     * negative values: 305 puts 5 at x + 14, 0 at x + 7 and 3 at x. Size 2 always draws 10 digits
     * with leading zeros on a 6 px pitch; size 3 draws a single glyph.
     */
    private void drawNumber(Graphics g, int number, int x, int y, int size) {
        if(size < 2) {
            int digits = 0;

            for(int rest = number; rest > 0; rest /= 10) {
                ++digits;
            }

            for(byte digit = 0; digit < digits; ++digit) {
                g.setClip(x + (digits - 1 - digit) * 7, y, 6, 6);
                g.drawImage(this.numImages[size], x + (digits - 1 - digit) * 7 - number % 10 * 6, y, 0);
                number /= 10;
            }

            g.setClip(0, 0, this.screenWidth, this.screenHeight);
        } else if(size == 2) {
            for(byte digit = 0; digit < 10; ++digit) {
                g.setClip(x + (9 - digit) * 6, y, 5, 5);
                g.drawImage(this.numImages[size], x + (9 - digit) * 6 - number % 10 * 5, y, 0);
                number /= 10;
            }

            g.setClip(0, 0, this.screenWidth, this.screenHeight);
        } else if(size == 3) {
            g.setClip(x, y, 10, 10 + (number == 4 ? 1 : 0));
            g.drawImage(this.numImages[size], x - number * 10 - (number > 4 ? 0 : 1), y, 0);
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
        }
    }

    /**
     * Skips empty slots and advances by each glyph's width plus 1, so letters are packed without
     * gaps.
     */
    private void drawWord(Graphics graphics, byte[] letters, int x, int y, int glyphSet) {
        int length = letters.length;
        int offset = 0;

        for(int i = 0; i < length; ++i) {
            if(letters[i] >= 0 && letters[i] < 26) {
                this.drawLetter(graphics, letters[i], x + offset, y, glyphSet);
                offset += GameData.letterClips[letters[i]][2] + 1;
            }
        }

    }

    /**
     * Each GameData.letterClips row gives source x, y, width and height in the glyph image;
     * indexes outside 0 to 25, such as -1 for an empty slot, draw nothing.
     */
    private void drawLetter(Graphics graphics, int index, int x, int y, int glyphSet) {
        if (index >= 0 && index < 26) {
            this.drawImagePart(graphics, this.letterImages[glyphSet], GameData.letterClips[index][0], GameData.letterClips[index][1], GameData.letterClips[index][2], GameData.letterClips[index][3], x, y);
        }

    }

    /**
     * Drawn by paint while screenState is 13. The fill is 160 * loadStep / loadTotal px, e.g. step
     * 3 of 9 gives 53 px.
     */
    private void drawLoading(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        graphics.drawImage(this.loadingImage, this.getWidth() / 2, this.getHeight() * 2 / 3 - 20, Graphics.HCENTER | Graphics.VCENTER);
        graphics.setColor(11206400);
        graphics.fillRect((this.getWidth() - 162) / 2 + 1, this.getHeight() * 2 / 3 + 1, 160 * this.loadStep / this.loadTotal, 2);
        graphics.setColor(4010079);
        graphics.drawRect((this.getWidth() - 162) / 2, this.getHeight() * 2 / 3, 162, 3);
    }

    /**
     * Moves the cursor by the held bits, clamped to x 0 to width - 2 and y 2 to height, then looks
     * up the cell under it. Fire acts once per press: it picks a colour, paints or erases a cell,
     * switches mode, or saves or cancels, and bit 16 is cleared afterwards so a held fire key does
     * not repeat.
     */
    private void updateCursor() {
        if ((this.keyBits & 1) != 0) {
            this.cursorY -= this.cursorStepY;
            if (this.cursorY < 2) {
                this.cursorY = 2;
            }
        }

        if ((this.keyBits & 2) != 0) {
            this.cursorY += this.cursorStepY;
            if (this.cursorY > this.screenHeight) {
                this.cursorY = this.screenHeight;
            }
        }

        if ((this.keyBits & 4) != 0) {
            this.cursorX -= this.cursorStepX;
            if (this.cursorX < 0) {
                this.cursorX = 0;
            }
        }

        if ((this.keyBits & 8) != 0) {
            this.cursorX += this.cursorStepX;
            if (this.cursorX > this.screenWidth - 2) {
                this.cursorX = (short)(this.screenWidth - 2);
            }
        }

        this.hoverIndex = this.pickCell(this.cursorX, this.cursorY);
        // With lineMode set, the cell under the cursor is written on every frame without pressing
        // fire, so moving the cursor draws a line. The cursor snaps to the cell centre, one pixel
        // into the 2x2 cell.
        if (this.lineMode) {
            if (this.hoverIndex >= 32 && this.hoverIndex < 907) {
                this.cursorX = (short)(GameData.areas[1][0] + (this.hoverIndex - 32) % 25 * 2 + 1);
                this.cursorY = (short)(GameData.areas[1][1] + (this.hoverIndex - 32) / 25 * 2 + 1);
                if (this.painting) {
                    this.pixelGrid[0][this.hoverIndex - 32] = GameData.colors[this.paletteIndex];
                } else {
                    this.pixelGrid[0][this.hoverIndex - 32] = 0;
                }
            } else if (this.hoverIndex >= 907 && this.hoverIndex < 1782) {
                // Grid 1 results start at 907 = 32 + 875, so subtracting 907 gives the cell: 943
                // gives cell 36, column 1, row 1.
                this.cursorX = (short)(GameData.areas[2][0] + (this.hoverIndex - 875 - 32) % 35 * 2 + 1);
                this.cursorY = (short)(GameData.areas[2][1] + (this.hoverIndex - 875 - 32) / 35 * 2 + 1);
                if (this.painting) {
                    this.pixelGrid[1][this.hoverIndex - 875 - 32] = GameData.colors[this.paletteIndex];
                } else {
                    this.pixelGrid[1][this.hoverIndex - 875 - 32] = 0;
                }
            }
        }

        if ((this.keyBits & 16) != 0) {
            if (this.hoverIndex >= 0 && this.hoverIndex < 32) {
                this.paletteIndex = (byte)(this.hoverIndex);
            } else if (this.hoverIndex >= 32 && this.hoverIndex < 907) {
                this.cursorX = (short)(GameData.areas[1][0] + (this.hoverIndex - 32) % 25 * 2 + 1);
                this.cursorY = (short)(GameData.areas[1][1] + (this.hoverIndex - 32) / 25 * 2 + 1);
                if (this.painting) {
                    this.pixelGrid[0][this.hoverIndex - 32] = GameData.colors[this.paletteIndex];
                } else {
                    this.pixelGrid[0][this.hoverIndex - 32] = 0;
                }
            } else if (this.hoverIndex >= 907 && this.hoverIndex < 1782) {
                this.cursorX = (short)(GameData.areas[2][0] + (this.hoverIndex - 875 - 32) % 35 * 2 + 1);
                this.cursorY = (short)(GameData.areas[2][1] + (this.hoverIndex - 875 - 32) / 35 * 2 + 1);
                if (this.painting) {
                    this.pixelGrid[1][this.hoverIndex - 875 - 32] = GameData.colors[this.paletteIndex];
                } else {
                    this.pixelGrid[1][this.hoverIndex - 875 - 32] = 0;
                }
            } else if (this.hoverIndex == 1782) {
                this.painting = true;
            } else if (this.hoverIndex == 1783) {
                this.painting = false;
            } else if (this.hoverIndex == 1784) {
                // Save writes both grids to the mine record and returns to the screen that opened
                // the editor. Cancel returns without writing; the edits stay only in memory, and
                // entering hero select reloads pixelGrid from the record.
                this.savePixels("mine");
                this.nextState = this.prevState;
                this.prevState = this.screenState;
            } else if (this.hoverIndex == 1785) {
                this.nextState = this.prevState;
                this.prevState = this.screenState;
            }

            // -17 is ~16, clearing fire only.
            this.keyBits = (byte)(this.keyBits & -17);
        }

    }

    // 0-31: palette, 32-906 and 907-1781: the two drawing grids, 1782-1785: buttons, -1: nothing
    private int pickCell(int x, int y) {
        // Checks the areas in order and returns on the first hit. Palette cells are 10 px on an 11
        // px pitch, so the 1 px gaps give -1; an offset of (25, 13) gives column 2, row 1, result
        // 10.
        int result = -1;

        for(int area = 0; area < GameData.areas.length; ++area) {
            this.tmpW = x - GameData.areas[area][0];
            this.tmpH = y - GameData.areas[area][1];
            switch(area) {
            case 0:
                int column = -1;
                int row = -1;
                int i;
                for(i = 0; i < 8; ++i) {
                    if(this.tmpW >= i * 11 && this.tmpW < 10 + i * 11) {
                        column = (byte)(i);
                        break;
                    }
                }

                for(i = 0; i < 4; ++i) {
                    if(this.tmpH >= i * 11 && this.tmpH < 10 + i * 11) {
                        row = (byte)(i);
                        break;
                    }
                }

                if(column >= 0 && row >= 0) {
                    result = row * 8 + column;
                    return result;
                }
                break;
            // Grid 0 spans 50x70 px of 2 px cells: an offset of (7, 10) gives 32 + 5 * 25 + 3 =
            // 160.
            case 1:
                if(this.tmpW >= 0 && this.tmpW < 50 && this.tmpH >= 0 && this.tmpH < 70) {
                    result = 32 + this.tmpH / 2 * 25 + this.tmpW / 2;
                    return result;
                }
                break;
            case 2:
                if(this.tmpW >= 0 && this.tmpW < 70 && this.tmpH >= 0 && this.tmpH < 50) {
                    result = 907 + this.tmpH / 2 * 35 + this.tmpW / 2;
                    return result;
                }
                break;
            // Areas from index 3 on are plain rectangles of x, y, width and height, mapped to 1782
            // onward in order.
            default:
                if(x >= GameData.areas[area][0] && x < GameData.areas[area][0] + GameData.areas[area][2] && y >= GameData.areas[area][1] && y < GameData.areas[area][1] + GameData.areas[area][3]) {
                    result = 1782 + area - 3;
                    return result;
                }
            }
        }

        return result;
    }

    /**
     * Loads one asset group in steps, each followed by a repaint of the loading bar, a garbage
     * collection and a 100 ms pause. screenState is set to 13 so each synchronous refresh draws
     * drawLoading; changeState replaces it afterwards. Sound is released first and switchMusic
     * restarts it near the end of the groups that have music.
     */
    private void loadState(byte state) {
        this.sound.release();
        switch(state) {
        case 0:
        default:
            break;
        case 1:
            this.screenState = 13;
            // The menu group starts with blank grids, which loadHeroes hands to the preview
            // heroes.
            this.pixelGrid = new int[2][875];
            this.loadStep = 1;
            this.loadTotal = 9;
            this.refresh();
            System.gc();
            this.sleep(100);
            this.bgImage = this.loadImage("/bg/3.png");
            this.loadStep = 2;
            this.loadTotal = 9;
            this.refresh();
            System.gc();
            this.sleep(100);
            this.menuWords = new Image[4];

            for(int i = 0; i < this.menuWords.length; ++i) {
                this.menuWords[i] = this.loadImage(new StringBuffer().append("/menu/word/").append(i).append(".png").toString());
            }

            this.loadStep = 3;
            this.loadTotal = 9;

            this.refresh();
            System.gc();
            this.sleep(100);
            this.arrows = new Image[3];

            for(int i = 0; i < this.arrows.length; ++i) {
                this.arrows[i] = this.loadImage(new StringBuffer().append("/menu/arrow/").append(i).append(".png").toString());
            }

            this.loadStep = 4;
            this.loadTotal = 9;
            this.refresh();
            System.gc();
            this.sleep(100);
            this.selectFrames = new Image[2];

            for(int i = 0; i < this.selectFrames.length; ++i) {
                this.selectFrames[i] = this.loadImage(new StringBuffer().append("/menu/select/").append(i).append(".png").toString());
            }

            this.loadStep = 5;
            this.loadTotal = 9;
            this.refresh();
            System.gc();
            this.sleep(100);
            this.rebuildImages = new Image[5];

            for(int i = 0; i < this.rebuildImages.length; ++i) {
                this.rebuildImages[i] = this.loadImage(new StringBuffer().append("/menu/rebuild/").append(i).append(".png").toString());
            }

            this.loadStep = 6;
            this.loadTotal = 9;
            this.refresh();
            System.gc();
            this.sleep(100);
            this.numImages = new Image[2];

            for(int i = 0; i < this.numImages.length; ++i) {
                this.numImages[i] = this.loadImage(new StringBuffer().append("/other/num/").append(i).append(".png").toString());
            }

            this.loadStep = 7;
            this.loadTotal = 9;
            this.refresh();
            System.gc();
            this.sleep(100);
            this.letterImages = new Image[2];

            for(int i = 0; i < this.letterImages.length; ++i) {
                this.letterImages[i] = this.loadImage(new StringBuffer().append("/other/letter/").append(i).append(".png").toString());
            }

            this.loadStep = 8;
            this.loadTotal = 9;
            this.refresh();
            System.gc();
            this.sleep(100);
            this.loadHeroes();
            this.logo = this.loadImage("/logo/more.png");
            this.loadStep = 9;
            this.loadTotal = 9;
            this.refresh();
            System.gc();
            this.sleep(100);
            break;
        // The story group depends on prevState: 8 loads five stage images for the opening story,
        // 11 loads the ending with one hero of the played type, and any other value loads nothing.
        case 9:
            switch(this.prevState) {
            case 8:
                this.screenState = 13;
                this.loadStep = 1;
                this.loadTotal = 6;
                this.refresh();
                System.gc();
                this.sleep(100);
                this.messages = GameData.storyTexts;
                this.stageImages = new Image[5];
                this.stageImages[0] = this.loadImage("/bg/0.png");
                this.loadStep = 2;
                this.loadTotal = 6;
                this.refresh();
                System.gc();
                this.sleep(100);
                this.stageImages[1] = this.loadImage("/bg/1.png");
                this.loadStep = 3;
                this.loadTotal = 6;
                this.refresh();
                System.gc();
                this.sleep(100);
                this.stageImages[2] = this.loadImage("/bg/2.png");
                this.loadStep = 4;
                this.loadTotal = 6;
                this.refresh();
                System.gc();
                this.sleep(100);
                this.switchMusic(state);
                this.stageImages[3] = this.loadImage("/bg/3.png");
                this.loadStep = 5;
                this.loadTotal = 6;
                this.refresh();
                System.gc();
                this.sleep(100);
                this.stageImages[4] = this.loadImage("/bg/4.png");
                this.loadStep = 6;
                this.loadTotal = 6;
                this.refresh();
                System.gc();
                this.sleep(100);
                break;
            case 11:
                this.screenState = 13;
                this.loadStep = 1;
                this.loadTotal = 13;
                this.refresh();
                System.gc();
                this.sleep(100);
                this.endImage = this.loadImage("/bg/end.png");
                this.loadStep = 2;
                this.loadTotal = 13;
                this.refresh();
                System.gc();
                this.sleep(100);
                this.effects = new AnimatedSprite[this.effectCount];
                this.missiles = new Rope[this.missileCount];
                this.loadStep = 3;
                this.loadTotal = 13;
                this.refresh();
                System.gc();
                this.sleep(100);

                for(int i = 0; i < this.effectCount; ++i) {
                    this.effects[i] = new AnimatedSprite();
                }

                for(int i = 0; i < this.missileCount; ++i) {
                    this.missiles[i] = new Rope();
                }

                this.heroes = new Character[1];
                this.loadStep = 4;
                this.loadTotal = 13;
                this.refresh();
                System.gc();
                this.sleep(100);
                this.heroImages = new Image[1];
                this.heroActs = new byte[1][][];
                this.heroFrms = new short[1][][][];
                this.heroCmus = new short[1][][];
                this.loadStep = 5;
                this.loadTotal = 13;
                this.refresh();
                System.gc();
                this.sleep(100);
                this.heroImages[0] = this.loadImage(new StringBuffer().append("/game/hero/").append(this.heroType).append("/0.png").toString());
                this.loadStep = 6;
                this.loadTotal = 13;
                this.refresh();
                System.gc();
                this.sleep(100);
                this.heroActs[0] = AnimationLoader.loadAct(new StringBuffer().append("/game/hero/").append(this.heroType).append("/0.act").toString());
                this.loadStep = 7;
                this.loadTotal = 13;
                this.refresh();
                System.gc();
                this.sleep(100);
                this.heroFrms[0] = AnimationLoader.loadFrm(new StringBuffer().append("/game/hero/").append(this.heroType).append("/0.frm").toString());
                this.loadStep = 8;
                this.loadTotal = 13;
                this.refresh();
                System.gc();
                this.sleep(100);
                this.heroCmus[0] = AnimationLoader.loadCmu(new StringBuffer().append("/game/hero/").append(this.heroType).append("/0.cmu").toString());
                this.loadStep = 9;
                this.loadTotal = 13;
                this.refresh();
                System.gc();
                this.sleep(100);
                this.heroes[0] = new Character(this.effects, this.effectCount, this.missiles, this.missileCount, null);
                this.loadStep = 10;
                this.loadTotal = 13;
                this.refresh();
                System.gc();
                this.sleep(100);
                // The custom hero needs its grids filled before heroes[0].load receives them.
                if(this.heroType == 4) {
                    this.pixelGrid = new int[2][875];
                    this.loadPixels("mine");
                }

                this.loadStep = 11;
                this.loadTotal = 13;
                this.refresh();
                System.gc();
                this.sleep(100);
                this.heroes[0].load(this.screenWidth, this.screenHeight, this.heroType, (byte)(0), this.screenWidth, this.pixelGrid, this.heroImages[0], this.heroChargeImage, this.heroActs[0], this.heroFrms[0], this.heroCmus[0], false);
                this.loadStep = 12;
                this.loadTotal = 13;
                this.refresh();
                System.gc();
                this.sleep(100);
                this.heroes[0].spawn((short)(this.screenWidth / 2), (short)(this.screenHeight - 50), (byte)(0), false);
                this.heroes[0].deactivate();
                this.switchMusic(state);
                this.loadStep = 13;
                this.loadTotal = 13;
                this.refresh();
                System.gc();
                this.sleep(100);
            }
            break;
        case 11:
            this.screenState = 13;
            this.loadStep = 1;
            this.loadTotal = 15;
            this.refresh();
            System.gc();
            this.sleep(100);
            // Play needs only two menuWords images and number strips 2 and 3; slots 0 and 1 of
            // numImages stay null during play.
            this.menuWords = new Image[2];

            for(int i = 0; i < this.menuWords.length; ++i) {
                this.menuWords[i] = this.loadImage(new StringBuffer().append("/menu/word/").append(i).append(".png").toString());
            }

            this.numImages = new Image[4];

            for(int i = 2; i < this.numImages.length; ++i) {
                this.numImages[i] = this.loadImage(new StringBuffer().append("/other/num/").append(i).append(".png").toString());
            }

            this.loadStep = 2;
            this.loadTotal = 15;
            this.refresh();
            System.gc();
            this.sleep(100);
            this.statusIcons = new Image[12];

            for(int i = 0; i < this.statusIcons.length; ++i) {
                this.statusIcons[i] = this.loadImage(new StringBuffer().append("/game/status/").append(i).append(".png").toString());
            }

            this.loadStep = 3;
            this.loadTotal = 15;
            this.refresh();
            System.gc();
            this.sleep(100);
            this.gameWords = new Image[2];

            for(int i = 0; i < this.gameWords.length; ++i) {
                this.gameWords[i] = this.loadImage(new StringBuffer().append("/game/word/").append(i).append(".png").toString());
            }

            this.loadStep = 4;
            this.loadTotal = 15;
            this.refresh();
            System.gc();
            this.sleep(100);
            this.optionImage = this.loadImage("/game/option.png");
            this.loadStep = 5;
            this.loadTotal = 15;
            this.refresh();
            System.gc();
            this.sleep(100);
            this.bgImage = this.loadImage("/bg/3.png");
            this.loadStep = 6;
            this.loadTotal = 15;
            this.refresh();
            System.gc();
            this.sleep(100);
            this.arrows = new Image[3];

            for(int i = 0; i < this.arrows.length; ++i) {
                this.arrows[i] = this.loadImage(new StringBuffer().append("/menu/arrow/").append(i).append(".png").toString());
            }

            this.loadStep = 7;
            this.loadTotal = 15;
            this.refresh();
            System.gc();
            this.sleep(100);
            if(this.stage == 4) {
                this.tileImage = this.loadImage("/game/tile0.png");
            } else {
                this.tileImage = this.loadImage(new StringBuffer().append("/game/tile").append(this.stage).append(".png").toString());
            }

            this.loadStep = 8;
            this.loadTotal = 15;
            this.refresh();
            System.gc();
            this.sleep(100);
            // The stage must be loaded before loadPlayerSprites and heroSmall, whose paths include
            // tilemap.getScrollMode().
            this.tilemap.load(this.screenWidth, this.screenHeight, this.stage, this.tileImage);
            this.loadStep = 9;
            this.loadTotal = 15;
            this.refresh();
            System.gc();
            this.sleep(100);
            // Loads the hero sprites for the scroll mode set by tilemap.load above.
            this.loadPlayerSprites();
            this.loadStep = 10;
            this.loadTotal = 15;
            this.refresh();
            System.gc();
            this.sleep(100);
            this.blastImages = new Image[4];

            for(int i = 0; i < this.blastImages.length; ++i) {
                this.blastImages[i] = this.loadImage(new StringBuffer().append("/game/blast/").append(i).append(".png").toString());
            }

            this.loadStep = 11;
            this.loadTotal = 15;
            this.refresh();
            System.gc();
            this.sleep(100);
            this.itemImage = this.loadImage("/game/item/0.png");
            this.loadStep = 12;
            this.loadTotal = 15;

            this.refresh();
            System.gc();
            this.sleep(100);
            this.loadEnemySprites();
            this.loadStep = 13;
            this.loadTotal = 15;
            this.refresh();
            System.gc();
            this.sleep(100);
            // field.enterStage receives every asset loaded above, so it must come after them all.
            this.field.enterStage(this.screenWidth, this.screenHeight, this.stage, this.score, this.tilemap.getScrollMode(), this.heroType, this.tilemap.getMapExtent(), this.pixelGrid, this.heroImage, this.heroChargeImage, this.blastImages, this.itemImage, this.enemyImages, this.bulletImage, this.bossImage, this.heroAct, this.heroFrm, this.heroCmu, this.enemyAct, this.enemyFrm, this.enemyCmu, this.bossAct, this.bossFrm, this.bossCmu, this.bossAnim);
            this.loadStep = 14;
            this.loadTotal = 15;
            this.refresh();
            System.gc();
            this.sleep(100);
            // Only heroes 0 to 3 have a small image; for hero 4 paint draws a bgImage slice in
            // that strip.
            if(this.heroType < 4) {
                this.heroSmall = this.loadImage(new StringBuffer().append("/game/hero/").append(this.heroType).append("/s").append(this.tilemap.getScrollMode()).append(".png").toString());
            }

            this.switchMusic(state);
            this.loadStep = 15;
            this.loadTotal = 15;
            this.refresh();
            System.gc();
            this.sleep(100);
        }

    }

    /**
     * Drops references for one group so the collection at the end can reclaim it; groups match
     * loadState. For the story group the choice follows nextState: to the main menu the ending
     * assets go, to the stage intro the opening story assets go.
     */
    private void releaseState(byte state) {
        switch(state) {
        case 1:
            this.pixelGrid = null;
            this.bgImage = null;
            this.menuWords = null;
            this.arrows = null;
            this.selectFrames = null;
            this.rebuildImages = null;
            this.numImages = null;
            this.letterImages = null;
            // unloadHeroes stops pooled effects and missiles before the pools are dropped.
            this.unloadHeroes();
            this.logo = null;
            break;
        case 9:
            switch(this.nextState) {
            case 1:
                this.endImage = null;

                byte i;
                for(i = 0; i < this.effectCount; ++i) {
                    this.effects[i].stop();
                }

                for(i = 0; i < this.missileCount; ++i) {
                    this.missiles[i].reset();
                }

                this.effects = null;
                this.missiles = null;
                this.heroes[0].unload();
                this.heroes = null;
                this.heroImages = null;
                this.heroActs = null;
                this.heroFrms = null;
                this.heroCmus = null;
                if(this.heroType == 4) {
                    this.pixelGrid = null;
                }

                System.gc();
                java.lang.Thread.yield();
                return;
            case 10:
                this.messages = null;
                this.stageImages = null;
                System.gc();
                java.lang.Thread.yield();
                return;
            default:
                System.gc();
                java.lang.Thread.yield();
                return;
            }
        // Enemy sprites are freed by this.stage, so the caller must leave stage at the stage whose
        // range was loaded; changeState steps it back around this call after a clear.
        case 11:
            this.menuWords = null;
            this.numImages = null;
            this.statusIcons = null;
            this.gameWords = null;
            this.optionImage = null;
            this.bgImage = null;
            this.tileImage = null;
            this.tilemap.unload();
            this.arrows = null;
            this.unloadPlayerSprites();
            this.blastImages = null;
            this.itemImage = null;
            this.field.unload();
            this.unloadEnemySprites();
            this.heroSmall = null;
        }

        System.gc();
        java.lang.Thread.yield();
    }

    /**
     * Builds the five preview heroes for hero select; all share one pool of 35 effects and 8
     * missiles, which resetHero clears when the selection changes.
     */
    private void loadHeroes() {
        this.effects = new AnimatedSprite[this.effectCount];
        this.missiles = new Rope[this.missileCount];

        for(int i = 0; i < this.effectCount; ++i) {
            this.effects[i] = new AnimatedSprite();
        }

        for(int i = 0; i < this.missileCount; ++i) {
            this.missiles[i] = new Rope();
        }

        this.heroes = new Character[5];
        this.heroImages = new Image[5];
        this.heroActs = new byte[5][][];
        this.heroFrms = new short[5][][][];
        this.heroCmus = new short[5][][];

        byte hero;
        for(hero = 0; hero < this.heroImages.length; ++hero) {
            this.heroImages[hero] = this.loadImage(new StringBuffer().append("/game/hero/").append(hero).append("/0.png").toString());
            this.heroActs[hero] = AnimationLoader.loadAct(new StringBuffer().append("/game/hero/").append(hero).append("/0.act").toString());
            this.heroFrms[hero] = AnimationLoader.loadFrm(new StringBuffer().append("/game/hero/").append(hero).append("/0.frm").toString());
            this.heroCmus[hero] = AnimationLoader.loadCmu(new StringBuffer().append("/game/hero/").append(hero).append("/0.cmu").toString());
            this.heroes[hero] = new Character(this.effects, this.effectCount, this.missiles, this.missileCount, null);
            this.heroes[hero].load(this.screenWidth, this.screenHeight, hero, (byte)(0), this.screenWidth, this.pixelGrid, this.heroImages[hero], this.heroChargeImage, this.heroActs[hero], this.heroFrms[hero], this.heroCmus[hero], false);
        }

    }

    /**
     * Because the heroes share the pools, leftovers of the previous hero are stopped first. The
     * hero is then placed at (113, 121) inside the preview box and charge and three levelUp calls
     * are made on it.
     */
    private void resetHero(byte index) {
        for(int i = 0; i < this.effectCount; ++i) {
            this.effects[i].stop();
        }

        for(int i = 0; i < this.missileCount; ++i) {
            this.missiles[i].reset();
        }

        this.heroes[index].spawn((short)113, (short)121, (byte)(0), false);
        this.heroes[index].charge();
        this.heroes[index].levelUp();
        this.heroes[index].levelUp();
        this.heroes[index].levelUp();
    }

    /**
     * Stops every pooled effect and missile before dropping the pools, then unloads each hero.
     */
    private void unloadHeroes() {
        byte i;
        for(i = 0; i < this.effectCount; ++i) {
            this.effects[i].stop();
        }

        for(i = 0; i < this.missileCount; ++i) {
            this.missiles[i].reset();
        }

        this.effects = null;
        this.missiles = null;

        for(i = 0; i < this.heroes.length; ++i) {
            this.heroes[i].unload();
        }

        this.heroes = null;
        this.heroImages = null;
        this.heroActs = null;
        this.heroFrms = null;
        this.heroCmus = null;
    }

    /**
     * The custom hero 4 is built from the pixel grids, so they are allocated and reloaded here for
     * play. heroChargeImage exists only for hero 3 and stays null for the others.
     */
    private void loadPlayerSprites() {
        if(this.heroType == 4) {
            this.pixelGrid = new int[2][875];
            this.loadPixels("mine");
        }

        // Paths include the scroll mode from the loaded tilemap, so each layout has its own
        // sprites: hero 1 in mode 0 reads /game/hero/1/0.png.
        this.heroImage = this.loadImage(new StringBuffer().append("/game/hero/").append(this.heroType).append("/").append(this.tilemap.getScrollMode()).append(".png").toString());
        if(this.heroType == 3) {
            this.heroChargeImage = this.loadImage(new StringBuffer().append("/game/hero/").append(this.heroType).append("/xuli").append(this.tilemap.getScrollMode()).append(".png").toString());
        }

        this.heroAct = AnimationLoader.loadAct(new StringBuffer().append("/game/hero/").append(this.heroType).append("/").append(this.tilemap.getScrollMode()).append(".act").toString());
        this.heroFrm = AnimationLoader.loadFrm(new StringBuffer().append("/game/hero/").append(this.heroType).append("/").append(this.tilemap.getScrollMode()).append(".frm").toString());
        this.heroCmu = AnimationLoader.loadCmu(new StringBuffer().append("/game/hero/").append(this.heroType).append("/").append(this.tilemap.getScrollMode()).append(".cmu").toString());
    }

    /**
     * Clears what loadPlayerSprites set; the grids are dropped only for hero 4, the only case
     * where loadPlayerSprites allocated them.
     */
    private void unloadPlayerSprites() {
        if(this.heroType == 4) {
            this.pixelGrid = null;
        }

        this.heroImage = null;
        this.heroChargeImage = null;
        this.heroAct = null;
        this.heroFrm = null;
        this.heroCmu = null;
    }

    /**
     * Each stage fills its own enemy slots: 0 to 4, 5 to 7 plus the image for 8, 9 to 13, 14 to
     * 15, and slot 10 for stage 4. The bullet and this stage's boss follow.
     */
    private void loadEnemySprites() {
        int enemy;
        switch(this.stage) {
        case 0:
            for(enemy = 0; enemy < 5; ++enemy) {
                this.enemyImages[enemy] = this.loadImage(new StringBuffer().append("/game/enemy/").append(enemy).append(".png").toString());
                this.enemyAct[enemy] = AnimationLoader.loadAct(new StringBuffer().append("/game/enemy/").append(enemy).append(".act").toString());
                this.enemyFrm[enemy] = AnimationLoader.loadFrm(new StringBuffer().append("/game/enemy/").append(enemy).append(".frm").toString());
                this.enemyCmu[enemy] = AnimationLoader.loadCmu(new StringBuffer().append("/game/enemy/").append(enemy).append(".cmu").toString());
            }
            break;
        case 1:
            for(enemy = 5; enemy < 8; ++enemy) {
                this.enemyImages[enemy] = this.loadImage(new StringBuffer().append("/game/enemy/").append(enemy).append(".png").toString());
                this.enemyAct[enemy] = AnimationLoader.loadAct(new StringBuffer().append("/game/enemy/").append(enemy).append(".act").toString());
                this.enemyFrm[enemy] = AnimationLoader.loadFrm(new StringBuffer().append("/game/enemy/").append(enemy).append(".frm").toString());
                this.enemyCmu[enemy] = AnimationLoader.loadCmu(new StringBuffer().append("/game/enemy/").append(enemy).append(".cmu").toString());
            }

            this.enemyImages[8] = this.loadImage("/game/enemy/8.png");
            break;
        case 2:
            for(enemy = 9; enemy < 14; ++enemy) {
                this.enemyImages[enemy] = this.loadImage(new StringBuffer().append("/game/enemy/").append(enemy).append(".png").toString());
                this.enemyAct[enemy] = AnimationLoader.loadAct(new StringBuffer().append("/game/enemy/").append(enemy).append(".act").toString());
                this.enemyFrm[enemy] = AnimationLoader.loadFrm(new StringBuffer().append("/game/enemy/").append(enemy).append(".frm").toString());
                this.enemyCmu[enemy] = AnimationLoader.loadCmu(new StringBuffer().append("/game/enemy/").append(enemy).append(".cmu").toString());
            }
            break;
        case 3:
            for(enemy = 14; enemy < 16; ++enemy) {
                this.enemyImages[enemy] = this.loadImage(new StringBuffer().append("/game/enemy/").append(enemy).append(".png").toString());
                this.enemyAct[enemy] = AnimationLoader.loadAct(new StringBuffer().append("/game/enemy/").append(enemy).append(".act").toString());
                this.enemyFrm[enemy] = AnimationLoader.loadFrm(new StringBuffer().append("/game/enemy/").append(enemy).append(".frm").toString());
                this.enemyCmu[enemy] = AnimationLoader.loadCmu(new StringBuffer().append("/game/enemy/").append(enemy).append(".cmu").toString());
            }
            break;
        case 4:
            for(enemy = 10; enemy < 11; ++enemy) {
                this.enemyImages[enemy] = this.loadImage(new StringBuffer().append("/game/enemy/").append(enemy).append(".png").toString());
                this.enemyAct[enemy] = AnimationLoader.loadAct(new StringBuffer().append("/game/enemy/").append(enemy).append(".act").toString());
                this.enemyFrm[enemy] = AnimationLoader.loadFrm(new StringBuffer().append("/game/enemy/").append(enemy).append(".frm").toString());
                this.enemyCmu[enemy] = AnimationLoader.loadCmu(new StringBuffer().append("/game/enemy/").append(enemy).append(".cmu").toString());
            }
        }

        this.bulletImage = this.loadImage("/game/enemy/bullet.png");
        this.bossImage = this.loadImage(new StringBuffer().append("/game/enemy/boss").append(this.stage).append(".png").toString());
        this.bossAct = AnimationLoader.loadAct(new StringBuffer().append("/game/enemy/boss").append(this.stage).append(".act").toString());
        this.bossFrm = AnimationLoader.loadFrm(new StringBuffer().append("/game/enemy/boss").append(this.stage).append(".frm").toString());
        this.bossCmu = AnimationLoader.loadCmu(new StringBuffer().append("/game/enemy/boss").append(this.stage).append(".cmu").toString());
        switch(this.stage) {
        case 0:
        case 1:
            this.bossAnim = AnimationLoader.loadBoxes(new StringBuffer().append("/game/enemy/boss").append(this.stage).append(".act").toString());
            break;
        case 2:
            this.bossAnim = new byte[][][]{{{-56, -33, 113, 41, -44, 7, 13, 17, 31, 7, 13, 17, -12, 7, 27, 12}}};
            break;
        case 3:
            this.bossAnim = new byte[][][]{{{-32, -10, 64, 20}}};
            break;
        case 4:
            this.bossAnim = new byte[][][]{{{-32, -44, 67, 103}, {-17, -4, 35, 29}}};
        }

    }

    /**
     * Clears the same ranges loadEnemySprites filled; for stage 1 the range runs to 8 to include
     * the image-only slot.
     */
    private void unloadEnemySprites() {
        int enemy;
        switch(this.stage) {
        case 0:
            for(enemy = 0; enemy < 5; ++enemy) {
                this.enemyImages[enemy] = null;
                this.enemyAct[enemy] = null;
                this.enemyFrm[enemy] = null;
                this.enemyCmu[enemy] = null;
            }
            break;
        case 1:
            for(enemy = 5; enemy < 9; ++enemy) {
                this.enemyImages[enemy] = null;
                this.enemyAct[enemy] = null;
                this.enemyFrm[enemy] = null;
                this.enemyCmu[enemy] = null;
            }
            break;
        case 2:
            for(enemy = 9; enemy < 14; ++enemy) {
                this.enemyImages[enemy] = null;
                this.enemyAct[enemy] = null;
                this.enemyFrm[enemy] = null;
                this.enemyCmu[enemy] = null;
            }
            break;
        case 3:
            for(enemy = 14; enemy < 16; ++enemy) {
                this.enemyImages[enemy] = null;
                this.enemyAct[enemy] = null;
                this.enemyFrm[enemy] = null;
                this.enemyCmu[enemy] = null;
            }
            break;
        case 4:
            for(enemy = 10; enemy < 11; ++enemy) {
                this.enemyImages[enemy] = null;
                this.enemyAct[enemy] = null;
                this.enemyFrm[enemy] = null;
                this.enemyCmu[enemy] = null;
            }
        }

        this.bulletImage = null;
        this.bossImage = null;
        this.bossAct = null;
        this.bossFrm = null;
        this.bossCmu = null;
        this.bossAnim = null;
    }

    /**
     * Record layout: stage byte, score int, hero byte, five name bytes, 11 bytes in all; loadGame
     * reads the same order. At a stage clear it runs after stage has advanced, so a continue
     * starts at the next stage.
     */
    private void saveGame(String recordName) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(buffer)).writeByte(this.stage);
            out.writeInt(this.score);
            out.writeByte(this.heroType);

            for(int i = 0; i < this.nameLetters.length; ++i) {
                out.writeByte(this.nameLetters[i]);
            }

            byte[] data = buffer.toByteArray();
            out.close();
            this.writeRecord(recordName, data, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Called from main menu item 1 only while hasSave is set. Errors are printed, and fields read
     * before the failure keep their new values.
     */
    private void loadGame(String recordName) {
        try {
            byte[] data = this.readRecord(recordName, 1);
            ByteArrayInputStream buffer = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(buffer);
            this.stage = in.readByte();
            this.score = in.readInt();
            this.heroType = in.readByte();

            for(int i = 0; i < this.nameLetters.length; ++i) {
                this.nameLetters[i] = in.readByte();
            }

            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes grid 0 then grid 1 as 2 * 875 ints, 7000 bytes, the layout loadPixels reads back.
     */
    private void savePixels(String recordName) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);

            for(int grid = 0; grid < this.pixelGrid.length; ++grid) {
                for(int cell = 0; cell < this.pixelGrid[grid].length; ++cell) {
                    out.writeInt(this.pixelGrid[grid][cell]);
                }
            }

            byte[] data = buffer.toByteArray();
            out.close();
            this.writeRecord(recordName, data, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Fills the existing arrays in place, so pixelGrid must be allocated first. Without a record
     * every cell is set to 0, which drawRebuild treats as empty.
     */
    private void loadPixels(String recordName) {
        try {
            if(this.hasRecord(recordName)) {
                byte[] data = this.readRecord(recordName, 1);
                ByteArrayInputStream buffer = new ByteArrayInputStream(data);
                DataInputStream in = new DataInputStream(buffer);

                for(int grid = 0; grid < this.pixelGrid.length; ++grid) {
                    for(int cell = 0; cell < this.pixelGrid[grid].length; ++cell) {
                        this.pixelGrid[grid][cell] = in.readInt();
                    }
                }

                in.close();
            } else {
                for(int grid = 0; grid < this.pixelGrid.length; ++grid) {
                    for(int cell = 0; cell < this.pixelGrid[grid].length; ++cell) {
                        this.pixelGrid[grid][cell] = 0;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Three bytes in order: sound flag, gameSpeed, vibrate flag. These are written from the live
     * fields, not from the settings array.
     */
    private void saveSettings(String recordName) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(buffer)).writeByte(this.sound.isSoundEnabled() ? 1 : 0);
            out.writeByte(this.gameSpeed);
            out.writeByte(this.vibrate ? 1 : 0);
            byte[] data = buffer.toByteArray();
            out.close();
            this.writeRecord(recordName, data, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads the three bytes saveSettings writes; without a record the defaults here stay live
     * until the next save creates one.
     */
    private void loadSettings(String recordName) {
        try {
            if(this.hasRecord(recordName)) {
                byte[] data = this.readRecord(recordName, 1);
                ByteArrayInputStream buffer = new ByteArrayInputStream(data);
                DataInputStream in = new DataInputStream(buffer);
                this.sound.setSoundEnabled(in.readByte() == 1);
                this.gameSpeed = in.readByte();
                this.vibrate = in.readByte() == 1;
                in.close();
            } else {
                this.sound.setSoundEnabled(true);
                this.gameSpeed = 5;
                this.vibrate = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Inserts the current score at the first rank it strictly beats. Ties go below existing
     * entries, lower rows shift down, and the old rank 7 entry drops off. The byte column stored
     * per entry is stage. The whole table is written back even when nothing was inserted.
     */
    private void saveHighScores(String recordName) {
        int letter = 0;

        int rank;
        search:
        for(rank = 0; rank < this.highScores.length; ++rank) {
            if(this.score > this.highScores[rank]) {
                int row;
                // Rows from 7 down to rank + 1 take the row above: inserting 500 into 900, 600,
                // 400 finds rank 2, shifts rows 2 to 6 down one, and row 2 gets 500.
                for(row = 7; row > rank; --row) {
                    for(letter = 0; letter < this.highScoreNames[row].length; ++letter) {
                        this.highScoreNames[row][letter] = this.highScoreNames[row - 1][letter];
                    }

                    this.highScores[row] = this.highScores[row - 1];
                    this.highScoreStages[row] = this.highScoreStages[row - 1];
                }

                this.highScores[rank] = this.score;
                this.highScoreStages[rank] = this.stage;
                row = 0;

                while(true) {
                    if(row >= 5) {
                        break search;
                    }

                    this.highScoreNames[rank][row] = this.nameLetters[row];
                    ++row;
                }
            }
        }

        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);

            for(rank = 0; rank < this.highScores.length; ++rank) {
                for(letter = 0; letter < this.highScoreNames[rank].length; ++letter) {
                    out.writeByte(this.highScoreNames[rank][letter]);
                }

                out.writeInt(this.highScores[rank]);
                out.writeByte(this.highScoreStages[rank]);
            }

            byte[] data = buffer.toByteArray();
            out.close();
            this.writeRecord(recordName, data, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Each rank is five name bytes, a score int and a stage byte, 10 bytes per rank and 80 in all.
     * Without a record the table starts with empty names (-1), scores 0 and stage -1.
     */
    private void loadHighScores(String recordName) {
        try {
            if(this.hasRecord(recordName)) {
                byte[] data;
                if((data = this.readRecord(recordName, 1)) != null) {
                    ByteArrayInputStream buffer = new ByteArrayInputStream(data);
                    DataInputStream in = new DataInputStream(buffer);

                    for(int rank = 0; rank < this.highScores.length; ++rank) {
                        for(int letter = 0; letter < this.highScoreNames[rank].length; ++letter) {
                            this.highScoreNames[rank][letter] = in.readByte();
                        }

                        this.highScores[rank] = in.readInt();
                        this.highScoreStages[rank] = in.readByte();
                    }

                    in.close();
                }
            } else {
                for(int rank = 0; rank < this.highScores.length; ++rank) {
                    for(int letter = 0; letter < this.highScoreNames[rank].length; ++letter) {
                        this.highScoreNames[rank][letter] = -1;
                    }

                    this.highScores[rank] = 0;
                    this.highScoreStages[rank] = -1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Opens, writes and closes the named store on each call. If the store has fewer records than
     * recordId the data is added, otherwise record recordId is overwritten; an empty store gets
     * its first record, which the store numbers 1.
     */
    protected final void writeRecord(String recordName, byte[] data, int recordId) {
        try {
            this.recordStore = RecordStore.openRecordStore(recordName, true);
            if(this.recordStore.getNumRecords() < recordId) {
                this.recordStore.addRecord(data, 0, data.length);
            } else {
                this.recordStore.setRecord(recordId, data, 0, data.length);
            }

            this.recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                this.recordStore.closeRecordStore();
            } catch (Exception closeError) {
            }
        }

    }

    /**
     * Returns null when the record is absent or an error occurs. Opening with create set makes an
     * empty store when none exists.
     */
    protected final byte[] readRecord(String recordName, int recordId) {
        byte[] data = null;

        try {
            this.recordStore = RecordStore.openRecordStore(recordName, true);
            if(this.recordStore.getNumRecords() >= recordId) {
                data = this.recordStore.getRecord(recordId);
            }

            this.recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * True when the store holds any record; calling it creates an empty store if none exists.
     */
    protected final boolean hasRecord(String recordName) {
        boolean found = false;

        try {
            this.recordStore = RecordStore.openRecordStore(recordName, true);
            if(this.recordStore.getNumRecords() > 0) {
                found = true;
            }

            this.recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return found;
    }

    /**
     * serviceRepaints blocks until the pending paint has run, which is how loadState shows each
     * step while it keeps the frame thread busy.
     */
    private void refresh() {
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Interruption is ignored; the sleep simply ends early.
     */
    private void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
            ;
        }

    }

    /**
     * Failures are printed and give null instead of an exception.
     */
    private Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The text is drawn in the outline colour at five 1-pixel offsets, then once in the fill colour
     * on top.
     */
    static void drawOutlinedText(Graphics g, String text, int x, int y, int outlineColor, int color) {
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y - 1, 0);
        g.drawString(text, x - 1, y, 0);
        g.drawString(text, x + 1, y, 0);
        g.drawString(text, x, y - 1, 0);
        g.drawString(text, x, y + 1, 0);
        g.setColor(color);
        g.drawString(text, x, y, 0);
    }

    /**
     * Draws a width x height window of the image at (x, y) by clipping and shifting the whole
     * image. The clip is reset to the logical screen, not the canvas, which is why paint resets it
     * after each pass.
     */
    private void drawImagePart(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int x, int y) {
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - srcX, y - srcY, 0);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    }

    /**
     * Draws corners only: two lines at each corner, each length + 1 pixels, so length 3 gives
     * 4-pixel ticks.
     */
    private void drawRectFrame(Graphics graphics, int x, int y, int width, int height, int length, int color) {
        graphics.setColor(color);
        graphics.drawLine(x, y, x + length, y);
        graphics.drawLine(x, y, x, y + length);
        graphics.drawLine(x + width - 1 - length, y, x + width - 1, y);
        graphics.drawLine(x + width - 1, y, x + width - 1, y + length);
        graphics.drawLine(x, y + height - 1, x + length, y + height - 1);
        graphics.drawLine(x, y + height - 1 - length, x, y + height - 1);
        graphics.drawLine(x + width - 1 - length, y + height - 1, x + width - 1, y + height - 1);
        graphics.drawLine(x + width - 1, y + height - 1 - length, x + width - 1, y + height - 1);
    }

    /**
     * Counts 0 to period - 1, advancing once per call; the counter is shared, so with period 4 a
     * caller testing > 1 is shown on two of every four calls.
     */
    private byte cycleFrame(byte period) {
        ++this.frameCounter;
        if(this.frameCounter >= period) {
            this.frameCounter = 0;
        }

        return this.frameCounter;
    }

    /**
     * State 11 plays the track numbered by stage; state 9 plays track 5 for either story; any
     * other state only releases sound. showNotify passes screenState, so returning to a story or
     * play restarts music and other screens stay silent.
     */
    private void switchMusic(byte state) {
        switch(state) {
            case 9:
                switch(this.prevState) {
                    case 8:
                        this.musicId = 5;
                        this.sound.playTrack(this.musicId);
                        return;
                    case 11:
                        this.musicId = 5;
                        this.sound.playTrack(this.musicId);
                        return;
                    default:
                        this.sound.playTrack(this.musicId);
                        return;
                }
            case 11:
                this.musicId = this.stage;
                break;
            default:
                this.sound.release();
                return;
            }

        this.sound.playTrack(this.musicId);
    }

    /**
     * Sets the logical screen used by every draw method and by paint's translation; states not
     * listed, such as 13, keep the previous size.
     */
    private void setScreenSize(byte state) {
        switch(state) {
            case 0:
            case 9:
                this.screenWidth = (short)(this.getWidth());
                this.screenHeight = 320;
                return;
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                this.screenWidth = 176;
                this.screenHeight = 208;
                return;
            case 2:
            case 10:
            case 11:
            case 12:
                // even stages scroll vertically, odd ones horizontally
                if(this.stage % 2 == 0) {
                    this.screenWidth = 176;
                    this.screenHeight = 320;
                    return;
                }

                this.screenWidth = (short)(this.getWidth());
                this.screenHeight = 208;
            default:
                return;
        }
    }

    /**
     * Restarts the six-frame slide of status icon 11 drawn by drawIcon.
     */
    public static final void resetIconFrame() {
        iconFrame = 0;
    }

    /**
     * Called once per play frame after the status bar; iconFrame counts up to 6 and then the icon
     * is no longer drawn.
     */
    private void drawIcon(Graphics g) {
        if (iconFrame < 6) {
            // The icon slides in 5-pixel steps from 10 above to 15 below its spot over six frames.
            g.setClip(screenWidth - 18, screenHeight - 18, 16, 16);
            g.drawImage(this.statusIcons[11], screenWidth - 18, screenHeight - 18 - 10 + iconFrame * 5, 0);
            g.setClip(0, 0, screenWidth, screenHeight);
            ++iconFrame;
        }
    }

    /**
     * When the canvas is hidden during play, the pause menu is requested so play does not run
     * unseen, and sound is released. Other states keep their state.
     */
    protected final void hideNotify() {
        if(this.visible) {
            if(this.screenState == 11) {
                this.prevState = this.screenState;
                this.nextState = 2;
            }

            this.visible = false;
            this.sound.release();
        }

    }

    /**
     * Restarts music for the current state once the canvas is shown again.
     */
    protected final void showNotify() {
        if(!this.visible) {
            this.visible = true;
            this.switchMusic(this.screenState);
        }

    }

}
