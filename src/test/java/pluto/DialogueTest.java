/*
 * Exercises talks from /map/new.txt: talkAt places the leader by a person and presses select,
 * opens checks the line and portrait that appear, and page pages the talk to its end. The tests
 * then read EventState flags, the active event list and the inventory. They run in name order on
 * the shared game: a starts a new game, and later ones call EventState.reset, addEvent or
 * Player2.resetStatics to set up the story state a talk needs. d plays the main story through its
 * battles with winBattle, and e plays the two kill-count quests.
 */
package pluto;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Talks of /map/new.txt: story steps, yes/no choices, the shop line and the whole story. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DialogueTest extends GameTest {

    /**
     * Checks that a talk is open (state 1) at the given starting line with the given portrait.
     */
    static void opens(GameView game, int line, int portrait) {
        assertEquals(1, game.state);
        assertEquals(line, game.mapEvent.currentLine);
        assertEquals(portrait, game.mapEvent.portrait);
    }

    @Test
    public void a_stageZeroTalksOpenTheirLinesAndMoveTheStory() throws Exception {
        press(-5);
        press(-5);
        GameView game = newGame();
        talkAt(game, 104, 60);
        opens(game, 0, 3);
        assertEquals(3, page(game));
        assertEquals(0, game.state);
        assertEquals(1, EventState.stateFlags[0][0]);
        assertEquals(new Integer(0), EventState.activeEvents.firstElement());
        // A second talk at the same place opens nothing and stays in state 0.
        talkAt(game, 104, 60);
        assertEquals(0, game.state);

        // reset plus addEvent sets up event 2 without replaying earlier talks. enter then reloads
        // stage 0 so its people follow the new events.
        EventState.reset();
        EventState.addEvent(2);
        enter(game, 0);
        talkAt(game, 40, 60);
        opens(game, 9, 2);
        assertEquals(3, page(game));
        // Event 2's talk sets its own flag to 3 and event 3's flag to 1, and still leaves one
        // active event.
        assertEquals(3, EventState.stateFlags[2][0]);
        assertEquals(1, EventState.stateFlags[3][0]);
        assertEquals(1, EventState.activeEvents.size());
        enter(game, 0);
        talkAt(game, 168, 60);
        opens(game, 56, 3);
        assertEquals(1, page(game));

        EventState.reset();
        EventState.addEvent(4);
        enter(game, 0);
        talkAt(game, 40, 60);
        opens(game, 27, 2);
        assertEquals(3, page(game));
        assertEquals(1, EventState.stateFlags[5][0]);
        enter(game, 0);
        // After event 4's talk sets flag [5][0], reloading stage 0 hides its first map person.
        assertFalse(game.mapNpc[0].visible);
    }

    @Test
    public void b_theBeggarAndTheIronBuyerTradeOnYes() throws Exception {
        GameView game = game();
        EventState.reset();
        enter(game, 1);
        // With no consumables the beggar's trade fails: yes shows the shortage message, and -7
        // closes the talk.
        Player2.consumables.removeAllElements();
        shown.removeAllElements();
        talkAt(game, 40, 60);
        opens(game, 0, 4);
        press(-5);
        // Mode 1 is the yes/no choice that follows the first line.
        assertEquals(1, game.mapEvent.mode);
        press(-5);
        assertEquals("你暂无叉烧包给他", shown.lastElement());
        press(-7);
        assertEquals(0, game.state);

        // resetStatics refills the starting items, so the same yes now gives one away (item 0 down
        // to 4) and adds ten of material 0.
        Player2.resetStatics();
        talkAt(game, 40, 60);
        press(-5);
        press(-5);
        assertEquals(0, game.state);
        assertEquals(4, Player2.itemCounts[1][0]);
        assertTrue(Player2.materials.contains(new Integer(0)));
        assertEquals(10, Player2.itemCounts[2][0]);
        assertEquals("得到十个亚麻！", shown.lastElement());
        talkAt(game, 40, 60);
        opens(game, 4, 4);
        page(game);

        enter(game, 9);
        // Ten of material 5 let the buyer on stage 9 take five of them for 500 silver, and flag
        // [11][0] becomes 3.
        Player2.materials.addElement(new Integer(5));
        Player2.itemCounts[2][5] = 10;
        int silver = Player2.gold;
        talkAt(game, 40, 60);
        opens(game, 0, 6);
        press(-5);
        assertEquals(1, game.mapEvent.mode);
        press(-5);
        assertEquals("得到五百两银子", shown.lastElement());
        assertEquals(0, game.state);
        press(-5);
        assertEquals(5, Player2.itemCounts[2][5]);
        assertEquals(silver + 500, Player2.gold);
        assertEquals(3, EventState.stateFlags[11][0]);
    }

    @Test
    public void c_theMerchantsLastLineOpensBuyingAndSelling() throws Exception {
        GameView game = game();
        enter(game, 1);
        talkAt(game, 230, 60);
        opens(game, 5, 13);
        press(-5);
        assertEquals(2, game.mapEvent.mode);
        press(-5);
        assertEquals(4, game.state);
        press(-7);
        assertEquals(0, game.state);
        talkAt(game, 230, 60);
        press(-5);
        press(-2);
        press(-5);
        assertEquals(5, game.state);
        press(-7);
        talkAt(game, 104, 60);
        opens(game, 7, 6);
        press(-5);
        assertEquals(7, game.state);
    }

    /**
     * Zeroes every monster's hp, then presses select on the heroes' turn and frames otherwise
     * until victory state 10. It then runs the victory screen out; 200 frames bound the loop.
     */
    static void winBattle(GameView game) throws Exception {
        assertEquals(8, game.state);
        for (int i = 0; i < game.monster.length; i++) {
            game.monster[i].hp = 0;
        }
        for (int n = 0; n < 200 && game.state != 10; n++) {
            if (game.state == 8 && game.playerTurn) {
                press(-5);
            } else {
                frame();
            }
        }
        assertEquals(10, game.state);
        runWhile(game, 10);
    }

    @Test
    public void d_theStoryPlaysFromEventZeroToTheEnding() throws Exception {
        GameView game = game();
        press(-7);
        EventState.reset();
        enter(game, 0);
        talkAt(game, 104, 60);
        page(game);
        enter(game, 3);
        talkAt(game, 40, 60);
        opens(game, 0, 3);
        page(game);
        winBattle(game);
        opens(game, 32, 3);
        page(game);
        // The talk after the first story battle leads to map entry state 15, which reloads stage 0
        // with flag [2][0] set.
        assertEquals(15, game.state);
        frames(5);
        assertEquals(0, game.stage);
        assertEquals(1, EventState.stateFlags[2][0]);
        talkAt(game, 40, 60);
        page(game);
        enter(game, 5);
        talkAt(game, 40, 60);
        opens(game, 0, 8);
        page(game);
        // Event 4's talk on stage 5 makes the second hero visible.
        assertTrue(game.party[1].visible);
        assertEquals(1, EventState.stateFlags[4][0]);
        enter(game, 0);
        talkAt(game, 40, 60);
        page(game);
        enter(game, 7);
        talkAt(game, 104, 60);
        opens(game, 0, 10);
        page(game);
        winBattle(game);
        assertEquals(1, EventState.stateFlags[7][0]);
        enter(game, 8);
        talkAt(game, 104, 60);
        opens(game, 4, 11);
        page(game);
        assertEquals(1, EventState.stateFlags[8][0]);
        enter(game, 10);
        talkAt(game, 40, 60);
        opens(game, 3, 10);
        page(game);
        winBattle(game);
        assertEquals(3, EventState.stateFlags[13][0]);
        enter(game, 12);
        talkAt(game, 40, 60);
        opens(game, 0, 11);
        page(game);
        winBattle(game);
        runWhile(game, 15);
        assertEquals(0, game.stage);
        opens(game, 61, 2);
        page(game);
        assertEquals(16, game.state);
        press(-5);
        assertEquals(3, canvas.screenState);
    }

    @Test
    public void e_killCountQuestsCountPairsAndEndAtTheirGivers() throws Exception {
        // A fresh newGame keeps this test independent of the story state test d left behind.
        GameView game = newGame();
        enter(game, 6);
        talkAt(game, 40, 60);
        opens(game, 0, 6);
        page(game);
        assertEquals(1, EventState.stateFlags[10][0]);
        for (int i = 0; i < 5; i++) {
            // Each fight has two monsters, of types 2 and 3; five fights move flag [10][0] from 1
            // to 2.
            fight(game, 2, 3);
            winBattle(game);
        }
        assertEquals(2, EventState.stateFlags[10][0]);
        int silver = Player2.gold;
        enter(game, 6);
        talkAt(game, 40, 60);
        opens(game, 6, 6);
        page(game);
        // The giver pays 300 silver, sets the flag to 3 and drops event 10 from the active list.
        assertEquals(silver + 300, Player2.gold);
        assertEquals(3, EventState.stateFlags[10][0]);
        assertFalse(EventState.activeEvents.contains(new Integer(10)));

        enter(game, 4);
        talkAt(game, 168, 60);
        opens(game, 6, 14);
        page(game);
        for (int i = 0; i < 4; i++) {
            fight(game, 8, 5);
            winBattle(game);
        }
        enter(game, 4);
        talkAt(game, 168, 60);
        opens(game, 0, 14);
        page(game);
        fight(game, 8, 5);
        winBattle(game);
        assertEquals(2, EventState.stateFlags[12][0]);
        enter(game, 4);
        talkAt(game, 168, 60);
        opens(game, 13, 14);
        page(game);
        assertEquals(3, EventState.stateFlags[12][0]);
    }
}
