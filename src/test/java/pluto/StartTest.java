/*
 * Walks the start-up screens by feeding key codes to the shared canvas and checking its screen
 * state, menu index, scroll offset, shown messages and sampled pixels. The methods run in name
 * order and share canvas and game state, so each one begins where the previous left off: a_ ends
 * on the menu that b_ to d_ use, e_ starts the game that f_ releases before quitting.
 */
package pluto;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Splash, main menu, help, about and quitting, in the order a user meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends GameTest {

    /**
     * Reads a single pixel of the shared screen through getRGB, passing 240 as the scan length.
     */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 240, x, y, 1, 1);
        // The mask drops the alpha byte, so 0xff145a3c compares equal to 0x145a3c.
        return rgb[0] & 0xffffff;
    }

    @Test
    public void a_splashScreensPassOnAKeyAndTheMenuShowsItsBackground() throws Exception {
        assertEquals(1, canvas.screenState);
        // The key stays down across three paints and is released only afterwards; the next frame
        // must then show state 2.
        canvas.keyPressed(-5);
        paintOnce();
        paintOnce();
        paintOnce();
        canvas.keyReleased(-5);
        frame();
        assertEquals(2, canvas.screenState);
        frame();
        // The colour at (5, 5) tells the screens apart: 0x145a3c in state 2, 0x6e1e1e once the
        // menu (state 3) is drawn.
        assertEquals(0x145a3c, pixel(5, 5));
        press(-5);
        assertEquals(3, canvas.screenState);
        frame();
        assertEquals(0x6e1e1e, pixel(5, 5));
    }

    @Test
    public void b_menuCursorWrapsAndSoundToggles() throws Exception {
        canvas.menuIndex = 0;
        // -1 from index 0 lands on 5 and -2 from 5 returns to 0, so the six entries wrap both
        // ways.
        press(-1);
        assertEquals(5, canvas.menuIndex);
        press(-2);
        assertEquals(0, canvas.menuIndex);
        canvas.menuIndex = 2;
        // The starting flag is recorded rather than assumed, since two presses must flip it and
        // then restore it.
        boolean sound = canvas.soundOn;
        press(-5);
        assertEquals(!sound, canvas.soundOn);
        press(-5);
        assertEquals(sound, canvas.soundOn);
    }

    @Test
    public void c_helpAndAboutOpenScrollAndReturn() throws Exception {
        canvas.menuIndex = 3;
        press(-5);
        assertEquals(10, canvas.screenState);
        // Forty presses overshoot the text, so the offset must stop at lines minus visibleLines;
        // one -1 then lowers it by exactly one.
        for (int i = 0; i < 40; i++) {
            press(-2);
        }
        assertEquals(MainCanvas.helpLines.length - MainCanvas.visibleLines, canvas.scrollOffset);
        press(-1);
        assertEquals(MainCanvas.helpLines.length - MainCanvas.visibleLines - 1, canvas.scrollOffset);
        press(-7);
        assertEquals(3, canvas.screenState);
        // Leaving help must reset the offset, so about opens at its top.
        assertEquals(0, canvas.scrollOffset);

        canvas.menuIndex = 4;
        press(-5);
        assertEquals(11, canvas.screenState);
        for (int i = 0; i < 40; i++) {
            press(-2);
        }
        assertEquals(MainCanvas.aboutLines.length - MainCanvas.visibleLines, canvas.scrollOffset);
        press(-7);
        assertEquals(3, canvas.screenState);
    }

    @Test
    public void d_continueWithoutASavedGameSaysSo() throws Exception {
        canvas.menuIndex = 1;
        // Clearing the vector makes lastElement the message from this press alone.
        shown.removeAllElements();
        press(-5);
        assertEquals(3, canvas.screenState);
        assertEquals("暂无游戏记录！", shown.lastElement());
    }

    @Test
    public void e_newGameLoadsEveryPackedImageAndEntersTheMap() throws Exception {
        canvas.menuIndex = 0;
        press(-5);
        GameView game = game();
        // State 14 lasts nine frames before reaching 15, and all packed images must be loaded by
        // then; five more frames reach state 0 with a map image.
        assertEquals(14, game.state);
        frames(9);
        assertEquals(15, game.state);
        for (int i = 0; i < GameView.icons.length; i++) {
            assertNotNull("icon " + i, GameView.icons[i]);
        }
        for (int i = 0; i < NpcSprite.npcImages.length; i++) {
            assertNotNull("npc " + i, NpcSprite.npcImages[i]);
        }
        for (int i = 0; i < 2; i++) {
            assertNotNull(game.party[i].images[0]);
            assertNotNull(game.party[i].images[1]);
        }
        for (int i = 0; i < GameView.EFFECT_SIZES.length; i++) {
            assertNotNull("effect " + i, game.loadEffect(i));
        }
        frames(5);
        assertEquals(0, game.state);
        assertNotNull(game.mapLayer.mapImage);
    }

    @Test
    public void f_quitEndsTheMidlet() throws Exception {
        // The game is released before Quit is chosen, and exitRequested is cleared by reflection
        // before run() is called directly; the MIDlet instance must be null afterwards.
        game().release();
        canvas.menuIndex = 5;
        press(-5);
        assertEquals(13, canvas.screenState);
        field(MainCanvas.class, "exitRequested").setBoolean(canvas, false);
        canvas.run();
        assertNull(AppMIDlet.instance);
    }
}
