/*
 * Walks the party over the stages of /map/new.map. Test a starts a new game and checks how one
 * step moves the leader and the follower, and b checks steps that are blocked. c follows ROUTE
 * through the exits by placing the leader beside each exit box and stepping into it. d checks a
 * stage person whose visibility follows an active event. Tests run in name order, and each carries
 * on from where the previous one left the party.
 */
package pluto;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Walking the maps of /map/new.map and taking their exits. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest extends GameTest {

    @Test
    public void a_newGameStartsOnStageZeroAndWalks() throws Exception {
        press(-5);
        press(-5);
        GameView game = newGame();
        assertEquals(0, game.stage);
        assertEquals(0, game.state);
        assertEquals(96, game.party[0].x);
        assertEquals(96, game.party[0].y);
        int fx = game.party[1].x, fy = game.party[1].y;
        // A -4 press moves the leader by (+8, +4), sets direction 1 and moves the follower too; -1
        // then moves the leader by (+8, -4).
        press(-4);
        assertEquals(104, game.party[0].x);
        assertEquals(100, game.party[0].y);
        assertEquals(1, game.party[0].direction);
        assertTrue(game.party[1].x != fx || game.party[1].y != fy);
        press(-1);
        assertEquals(112, game.party[0].x);
        assertEquals(96, game.party[0].y);
        assertEquals(0, game.state);
    }

    @Test
    public void b_wallsAndTheCanvasMarginStopAStep() throws Exception {
        GameView game = game();
        // At (104, 68) a -3 step is refused, and neither the leader nor the follower moves.
        game.party[0].x = 104;
        game.party[0].y = 68;
        int fx = game.party[1].x, fy = game.party[1].y;
        press(-3);
        assertEquals(104, game.party[0].x);
        assertEquals(68, game.party[0].y);
        assertEquals(fx, game.party[1].x);
        assertEquals(fy, game.party[1].y);
        // At x 16 a -3 step is also refused, at the left margin.
        game.party[0].x = 16;
        game.party[0].y = 60;
        press(-3);
        assertEquals(16, game.party[0].x);
        assertEquals(60, game.party[0].y);
    }

    /** exit id taken, stage reached, arrival point; every case of checkDoor once. */
    static final int[][] ROUTE = {
        {1, 1, 224, 72}, {1, 6, 64, 104}, {1, 7, 112, 96}, {1, 8, 112, 96}, {2, 7, 224, 56}, {3, 6, 256, 56},
        {2, 1, 176, 16}, {3, 2, 352, 56}, {1, 3, 96, 104}, {2, 2, 160, 88}, {2, 1, 96, 40}, {5, 4, 80, 48},
        {3, 5, 112, 112}, {2, 4, 176, 64}, {1, 1, 240, 96}, {8, 9, 256, 8}, {3, 10, 272, 16}, {3, 11, 272, 48},
        {4, 12, 256, 96}, {1, 11, 128, 56}, {1, 10, 64, 96}, {2, 9, 48, 112}, {1, 1, 96, 96}, {4, 0, 112, 112}
    };

    @Test
    public void c_everyExitLeadsWhereCheckDoorSays() throws Exception {
        GameView game = game();
        for (int r = 0; r < ROUTE.length; r++) {
            NpcSprite box = null;
            for (int i = 0; i < game.exitNum; i++) {
                if (game.exits[i].id == ROUTE[r][0]) {
                    box = game.exits[i];
                }
            }
            assertNotNull("stage " + game.stage + " exit " + ROUTE[r][0], box);
            // Zeroing stepCount keeps an encounter from starting on the step into the exit.
            game.stepCount = 0;
            // Standing 32 and 50 short of the box's corner, one -4 step enters it and switches to
            // map entry state 15.
            game.party[0].x = box.x - 32;
            game.party[0].y = box.y - 50;
            press(-4);
            assertEquals(15, game.state);
            // Five frames finish the map entry; the stage and arrival point must then match the
            // route row, and the next row searches the new stage's exits.
            frames(5);
            assertEquals(0, game.state);
            assertEquals(ROUTE[r][1], game.stage);
            assertEquals(ROUTE[r][2], game.party[0].x);
            assertEquals(ROUTE[r][3], game.party[0].y);
        }
    }

    @Test
    public void d_stageFiveShowsItsPersonOnlyWhileEventThreeIsActive() throws Exception {
        GameView game = game();
        enter(game, 5);
        // Stage 5's first person is kind 8 and shown only while event 3 is active; each change
        // takes effect after enter reloads the stage.
        assertEquals(8, game.mapNpc[0].kind);
        assertFalse(game.mapNpc[0].visible);
        EventState.addEvent(3);
        enter(game, 5);
        assertTrue(game.mapNpc[0].visible);
        EventState.removeEvent(3);
        enter(game, 5);
        assertFalse(game.mapNpc[0].visible);
    }
}
