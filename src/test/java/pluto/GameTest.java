package pluto;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator's headless host, stops the canvas's own
 * frame thread and then drives frames by hand: a key goes through keyPressed, paint and
 * keyReleased, as the host delivers it.
 */
public abstract class GameTest {
    static MainCanvas canvas;
    static Image screen;
    static Graphics g;
    /** Every message the canvas has taken off its queue to show, in order. */
    static final Vector shown = new Vector();

    @BeforeClass
    public static void start() throws Exception {
        if (canvas != null) {
            return;
        }
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "pluto.AppMIDlet"});
        screen = Image.createImage(240, 320);
        g = screen.getGraphics();
        canvas = (MainCanvas) field(AppMIDlet.class, "screen").get(AppMIDlet.instance);
        field(MainCanvas.class, "exitRequested").setBoolean(canvas, true);
        Thread.sleep(400);
    }

    static Field field(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static void paintOnce() throws Exception {
        canvas.paint(g);
        if (field(MainCanvas.class, "messageShowing").getBoolean(canvas)
                && field(MainCanvas.class, "messageTimer").getInt(canvas) == 0) {
            shown.addElement(field(MainCanvas.class, "messageText").get(canvas));
        }
    }

    /** One frame; a message box that opens is run until it closes, so no key is dropped. */
    static void frame() throws Exception {
        paintOnce();
        while (field(MainCanvas.class, "messageShowing").getBoolean(canvas)
                || ((Vector) field(MainCanvas.class, "pendingMessages").get(null)).size() > 0) {
            paintOnce();
        }
    }

    static void press(int key) throws Exception {
        canvas.keyPressed(key);
        paintOnce();
        canvas.keyReleased(key);
        frame();
    }

    static void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** Runs frames while the game stays in a screen that closes by itself (victory, defeat, map entry). */
    static void runWhile(GameView game, int state) throws Exception {
        for (int n = 0; n < 20 && game.state == state; n++) {
            frame();
        }
    }

    static GameView game() throws Exception {
        return (GameView) field(MainCanvas.class, "gameScreen").get(canvas);
    }

    /** From the menu, "开始游戏" and the frames of the loading and map-entry screens. */
    static GameView newGame() throws Exception {
        canvas.menuIndex = 0;
        press(-5);
        frames(16);
        return game();
    }

    /** Loads a stage through the map-entry screen, as an exit or the story does. */
    static void enter(GameView game, int stage) throws Exception {
        game.stage = stage;
        game.loaded = false;
        game.loadStep = 0;
        game.state = 15;
        frames(5);
    }

    /** Puts the leader at (x, y) and presses select there. */
    static void talkAt(GameView game, int x, int y) throws Exception {
        game.party[0].x = x;
        game.party[0].y = y;
        press(-5);
    }

    /** Pages a talk with the select key until it closes; returns the lines shown. */
    static int page(GameView game) throws Exception {
        int n = 0;
        while (game.state == 1 && n < 20) {
            press(-5);
            n++;
        }
        return n;
    }

    /** Starts a battle as checkEncounter does: one monster takes slot 1, two take slots 0 and 1. */
    static void fight(GameView game, int... types) {
        game.monsterIndices.removeAllElements();
        game.activePartyIndices.removeAllElements();
        for (int i = 0; i < types.length; i++) {
            int slot = 2 - types.length + i;
            game.monster[slot].setType(types[i]);
            game.monsterIndices.addElement(new Integer(slot));
        }
        Monster.normalAttackImage = game.loadEffect(5);
        game.monsterNum = types.length;
        game.startBattle();
    }
}
