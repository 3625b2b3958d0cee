/*
 * Opens the pause menu with key 42 and reaches its entries through pauseItem, which steps the
 * private pauseMenuIndex with -2 until it matches and then selects. Private fields such as the
 * music player and ItemShopScreen's category and active flag are read by reflection. Tests run in
 * name order on one game, ending with f, which goes back to the main menu and releases the game. d
 * saves to the record store named pluto and reloads it through the menu's second entry.
 */
package pluto;

import static org.junit.Assert.*;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The pause menu and what it opens: status, items and equipment, save, help, sound, main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseMenuTest extends GameTest {

    /**
     * Reads MusicPlayer's private player; null means no tune is playing.
     */
    static Player player(GameView game) throws Exception {
        return (Player) field(MusicPlayer.class, "player").get(game.music);
    }

    static void pauseItem(int index) throws Exception {
        press(42);
        // Loops until the private index matches, so it works from any starting entry as long as -2
        // reaches the wanted one.
        while (field(GameView.class, "pauseMenuIndex").getInt(game()) != index) {
            press(-2);
        }
        press(-5);
    }

    @Test
    public void a_pausingStopsTheMusicAndOnlyWalkingAndBattlesHaveATune() throws Exception {
        press(-5);
        press(-5);
        GameView game = newGame();
        // Walking plays a tune. Pausing (state 6) stops it, and a request for scene music while
        // paused still plays nothing.
        assertNotNull(player(game));
        press(42);
        assertEquals(6, game.state);
        assertNull(player(game));
        game.music.playSceneMusic(true);
        assertNull(player(game));
        press(-5);
        assertEquals(0, game.state);
        assertNotNull(player(game));
        // A fight on stage 1 has its own tune. Setting state 0 and restarting the scene music
        // leaves the game walking for the next test.
        enter(game, 1);
        fight(game, 1);
        assertNotNull(player(game));
        game.state = 0;
        game.music.playSceneMusic(true);
    }

    @Test
    public void b_statusPicksAHeroAndShowsItsTabs() throws Exception {
        GameView game = game();
        // With the second hero shown, -2 moves the status choice to hero 1 and back round to 0.
        game.party[1].visible = true;
        pauseItem(1);
        assertEquals(3, game.state);
        press(-2);
        assertEquals(1, game.currentParty);
        press(-2);
        assertEquals(0, game.currentParty);
        press(-5);
        // statValues holds the texts shown: index 0 the name, 7 the EXP_TABLE entry for level - 1,
        // and 8 the weapon name.
        assertEquals("黄飞鸿", ItemShopScreen.statValues[0]);
        assertEquals(String.valueOf(Player2.EXP_TABLE[game.party[0].level - 1]), ItemShopScreen.statValues[7]);
        assertEquals("木扇", ItemShopScreen.statValues[8]);
        // Each -4 press moves one category tab on, to 1 and then 2.
        press(-4);
        assertEquals(1, field(ItemShopScreen.class, "category").getInt(null));
        press(-4);
        assertEquals(2, field(ItemShopScreen.class, "category").getInt(null));
        frame();
        // Two -7 presses back out to pause state 6, and a third returns to walking.
        press(-7);
        press(-7);
        assertEquals(6, game.state);
        press(-7);
        game.party[1].visible = false;
    }

    @Test
    public void c_equippingSwapsTheWornPieceAndUsingSpendsOne() throws Exception {
        GameView game = game();
        Player2 hero = game.party[0];
        // Equipment holds only weapon 2 and armour 19. At the hero's level the first try gives the
        // level message and weapon 0 stays worn.
        Player2.equipment.removeAllElements();
        Player2.equipment.addElement(new Integer(2));
        Player2.equipment.addElement(new Integer(19));
        pauseItem(2);
        assertEquals(2, game.state);
        shown.removeAllElements();
        press(-5);
        press(-5);
        assertEquals("等级不够！", shown.lastElement());
        assertEquals(0, hero.weapon);
        // At level 4 the weapon can be worn. Wearing it puts its column-4 bonus into weaponHp and
        // returns the old piece to equipment, so after both swaps the list holds 0 and 17.
        hero.level = 4;
        press(-5);
        press(-2);
        press(-5);
        assertEquals(2, hero.weapon);
        assertEquals(ItemShopScreen.itemStats[0][2][4], hero.weaponHp);
        press(-5);
        press(-5);
        assertEquals(19, hero.armor);
        assertEquals(ItemShopScreen.itemStats[0][19][4], hero.armorHp);
        assertTrue(Player2.equipment.contains(new Integer(0)));
        assertTrue(Player2.equipment.contains(new Integer(17)));
        assertEquals(2, Player2.equipment.size());

        // On the next tab, item 0 heals to the cap that includes gear bonuses and spends one of
        // the items.
        press(-4);
        int cap = hero.maxHp + hero.weaponHp + hero.armorHp;
        hero.hp = cap - 30;
        int buns = Player2.itemCounts[1][0];
        press(-5);
        press(-5);
        assertEquals(cap, hero.hp);
        assertEquals(buns - 1, Player2.itemCounts[1][0]);
        // A single item 1 refills energy to maxEnergy and, once used up, leaves the consumables
        // empty.
        Player2.consumables.removeAllElements();
        Player2.consumables.addElement(new Integer(1));
        Player2.itemCounts[1][1] = 1;
        hero.energy = hero.maxEnergy - 10;
        press(-5);
        press(-5);
        assertEquals(hero.maxEnergy, hero.energy);
        assertTrue(Player2.consumables.isEmpty());

        press(-4);
        // On the materials tab select opens nothing, and ItemShopScreen's active flag stays false.
        Player2.materials.addElement(new Integer(0));
        Player2.itemCounts[2][0] = 3;
        press(-5);
        assertFalse(field(ItemShopScreen.class, "active").getBoolean(null));
        press(-7);
        assertEquals(6, game.state);
        press(-7);
    }

    @Test
    public void d_saveThenContinueRestoresTheGame() throws Exception {
        GameView game = game();
        enter(game, 4);
        game.party[1].visible = true;
        game.party[1].skills.addElement(new Integer(1));
        EventState.reset();
        EventState.addEvent(12);
        EventState.stateFlags[12][1] = 4;
        Player2.gold = 777;
        // Gold is set again after resetStatics, so 777 is the amount that gets saved.
        Player2.resetStatics();
        Player2.gold = 777;
        Player2.itemCounts[1][0] = 7;
        shown.removeAllElements();
        // An existing store named pluto makes the save fail; once it is deleted, the save succeeds
        // and hasSave reports it.
        RecordStore.openRecordStore("pluto", true).closeRecordStore();
        pauseItem(3);
        assertEquals("保存失败！", shown.lastElement());
        RecordStore.deleteRecordStore("pluto");
        pauseItem(3);
        assertEquals("保存成功！", shown.lastElement());
        assertTrue(GameView.hasSave());

        pauseItem(6);
        assertEquals(3, canvas.screenState);
        // Gold, equipment and item counts are changed after saving, so the values seen after the
        // reload must come from the save.
        Player2.gold = 1;
        Player2.equipment.removeAllElements();
        Player2.itemCounts[1][0] = 0;
        // The second menu entry reloads through state 17, which takes 14 frames to reach walking.
        canvas.menuIndex = 1;
        press(-5);
        game = game();
        assertEquals(17, game.state);
        frames(14);
        assertEquals(0, game.state);
        assertEquals(4, game.stage);
        assertEquals(777, Player2.gold);
        assertEquals(4, EventState.stateFlags[12][1]);
        assertEquals(new Integer(12), EventState.activeEvents.firstElement());
        assertTrue(game.party[1].visible);
        // The added skill survives the reload: the second hero comes back with two skills.
        assertEquals(2, game.party[1].skills.size());
        // Weapon 2 and armour 19 from test c return along with the two-entry equipment list.
        assertEquals(2, game.party[0].weapon);
        assertEquals(19, game.party[0].armor);
        assertEquals(2, Player2.equipment.size());
        assertEquals(7, Player2.itemCounts[1][0]);
        assertTrue(Player2.materials.contains(new Integer(0)));
    }

    @Test
    public void e_helpReturnsToThePauseMenuAndSoundToggles() throws Exception {
        GameView game = game();
        pauseItem(4);
        // Help is screenState 10, and -7 leads to screenState 12 with the game still paused.
        assertEquals(10, canvas.screenState);
        press(-7);
        assertEquals(12, canvas.screenState);
        assertEquals(6, game.state);
        boolean sound = canvas.soundOn;
        pauseItem(5);
        // The sound entry flips soundOn at once, and a select there flips it back.
        assertEquals(!sound, canvas.soundOn);
        press(-5);
        assertEquals(sound, canvas.soundOn);
        press(-7);
        assertEquals(0, game.state);
    }

    @Test
    public void f_backToTheMainMenuReleasesTheGame() throws Exception {
        GameView game = game();
        pauseItem(6);
        assertEquals(3, canvas.screenState);
        assertEquals(0, canvas.menuIndex);
        // Going back to the main menu nulls the game and the party and clears the active events,
        // so later classes start from a new game.
        assertNull(game.game);
        assertNull(game.party[0]);
        assertEquals(0, EventState.activeEvents.size());
        frame();
    }
}
