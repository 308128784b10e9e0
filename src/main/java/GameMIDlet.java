/*
 * On the first startApp, creates the game menu, makes it the current display and starts it; later
 * calls reuse that menu, and destroyApp stops it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game menu and runs its loop.
 */
public class GameMIDlet extends MIDlet {
    private GameMenu menu;

    protected void startApp() {
        if (menu == null) {
            menu = new GameMenu(this);
            Display.getDisplay(this).setCurrent(menu);
            menu.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (menu != null) {
            menu.stop();
        }
    }
}
