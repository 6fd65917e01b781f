/*
 * Runs the game's MIDlet lifecycle around one Engine canvas, created in the constructor. The first
 * startApp shows the canvas and starts the engine; later startApp and pauseApp calls forward to
 * showNotify and hideNotify. The volatile flags drop re-entrant lifecycle calls. Shutdown happens
 * either in destroyApp, once and only if Engine.initialized is set, or in quit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    private static volatile Engine canvas = null;
    private static volatile boolean starting = false;
    private static volatile boolean pausing = false;
    private static volatile boolean destroyed = false;

    public GameMidlet() {
        canvas = new Engine(this);
    }

    public void startApp() {
        if (!starting) {
            // No current displayable means this is the first start; after that, startApp only
            // resumes the canvas.
            if (Display.getDisplay(this).getCurrent() == null) {
                Display.getDisplay(this).setCurrent(canvas);
                canvas.start();
            } else {
                starting = true;
                canvas.showNotify();
                starting = false;
            }
        }
    }

    public void pauseApp() {
        if (!pausing) {
            pausing = true;
            canvas.hideNotify();
            pausing = false;
        }
    }

    public void destroyApp(boolean norestart) {
        if (!destroyed) {
            destroyed = true;
            if (Engine.initialized) {
                canvas.shutdown();
                canvas = null;
            }
        }
    }

    public final void quit() {
        canvas.shutdown();
        canvas = null;
        notifyDestroyed();
    }
}
