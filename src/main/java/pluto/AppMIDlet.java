/*
 * Boots the app: the constructor stores itself in a static and builds one MainCanvas, which
 * startApp puts on the display.
 */
package pluto;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class AppMIDlet extends MIDlet {

    static AppMIDlet instance;
    private MainCanvas screen;

    public AppMIDlet() {
        instance = this;
        screen = new MainCanvas();
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(screen);
    }

    public void pauseApp() { }

    public void destroyApp(boolean unconditional) { }

    /**
     * Needs a live instance; once instance is cleared, a second call throws NullPointerException.
     */
    public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
