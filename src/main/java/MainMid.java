import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** 
 * Entry point MIDlet of the game.
 */
public class MainMid extends MIDlet {
    private boolean firstStart;
    private ShooterCanvas canvas = new ShooterCanvas(this);

    public MainMid() {
	new GameData();
	firstStart = true;
    }

    public final void destroyApp(boolean unconditional) {
	Display.getDisplay(this).setCurrent(null);
    }

    public final void pauseApp() {
	canvas.hideNotify();
    }

    /**
     * The first start only shows the canvas; after a pause the canvas is still current, so only
     * showNotify is called to undo the hideNotify from pauseApp.
     */
    public final void startApp() {
	if (firstStart) {
            Display.getDisplay(this).setCurrent(canvas);
	    firstStart = false;
	    return;
	}
        canvas.showNotify();
    }

    public final void quit() {
       // The display is cleared before the platform is told the MIDlet has ended.
       destroyApp(true);
       notifyDestroyed();
    }

    public final void openLink() {
	try {
	    platformRequest("http://portal.example/gamecms/go/game");
	} catch (Exception ex) { ex.printStackTrace(); }
    }
}
