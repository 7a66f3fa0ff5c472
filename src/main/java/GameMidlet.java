/*
 * MIDlet entry point: creates the MainCanvas once when constructed, shows it whenever startApp
 * runs, and on destroy asks it to exit, ignoring any exception.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    private static MainCanvas canvas;
    Display display = Display.getDisplay(this);

    public GameMidlet() {
        canvas = new MainCanvas(this);
    }

    protected void startApp() {
        display.setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        try {
            canvas.exitGame();
        } catch (Exception ex) {
        }
    }
}
