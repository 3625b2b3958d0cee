/*
 * Drives the stage 1 merchant and smith: openShop talks to the merchant at (230, 60), moves down
 * option times in its choice and selects, giving state 4 for buying or state 5 for selling. The
 * tests check silver, item counts and the messages the canvas took off its queue. They run in name
 * order, each starting where the previous one left the shop.
 */
package pluto;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Buying and selling from the merchant's line, crafting from the smith's yes, on stage 1. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest extends GameTest {

    static void openShop(GameView game, int option) throws Exception {
        talkAt(game, 230, 60);
        press(-5);
        for (int i = 0; i < option; i++) {
            press(-2);
        }
        press(-5);
    }

    @Test
    public void a_buyingChargesPriceTimesQuantityWithinTheSilverAndTheLimit() throws Exception {
        press(-5);
        press(-5);
        GameView game = newGame();
        enter(game, 1);
        openShop(game, 0);
        assertEquals(4, game.state);
        press(-4);
        press(-5);
        press(-4);
        // One -4 press raises the quantity to 4, two -3 presses lower it to 1, and two -2 presses
        // raise it to 3. The buy then costs 3 times 30 and takes the count from 5 to 8.
        assertEquals(4, field(ItemShopScreen.class, "quantity").getInt(null));
        press(-3);
        press(-3);
        assertEquals(1, field(ItemShopScreen.class, "quantity").getInt(null));
        press(-2);
        press(-2);
        shown.removeAllElements();
        press(-5);
        assertEquals(300 - 3 * 30, Player2.gold);
        assertEquals(8, Player2.itemCounts[1][0]);
        assertEquals("购买了3个叉烧包", shown.lastElement());
        // At 50 silver the same three-item buy, costing 90, is refused and nothing changes.
        Player2.gold = 50;
        press(-5);
        assertEquals("你的金钱不够！", shown.lastElement());
        assertEquals(50, Player2.gold);
        assertEquals(8, Player2.itemCounts[1][0]);

        press(-7);
        press(-4);
        Player2.gold = 1000;
        // With 99 extra pieces, a buy of two is refused and a buy of one (after -1) goes through,
        // ending at exactly 100.
        for (int i = 0; i < 99; i++) {
            Player2.equipment.addElement(new Integer(0));
        }
        press(-5);
        press(-2);
        press(-5);
        assertEquals("你带不了这么多东西！", shown.lastElement());
        press(-1);
        press(-5);
        assertEquals(1000 - ItemShopScreen.itemStats[0][0][1], Player2.gold);
        assertEquals(100, Player2.equipment.size());
        press(-7);
        press(-7);
        assertEquals(0, game.state);
    }

    @Test
    public void b_sellingPaysHalfAndRefusesAWrongAmount() throws Exception {
        GameView game = game();
        Player2.equipment.removeAllElements();
        Player2.equipment.addElement(new Integer(2));
        Player2.equipment.addElement(new Integer(4));
        Player2.gold = 0;
        openShop(game, 1);
        assertEquals(5, game.state);
        // A -1 press raises the quantity to 2 while only one weapon 2 is held, so the sale is
        // refused. The sale at one pays 100.
        press(-5);
        press(-1);
        shown.removeAllElements();
        press(-5);
        assertEquals("数量不对！", shown.lastElement());
        assertEquals(2, Player2.equipment.size());
        press(-5);
        press(-5);
        assertEquals(100, Player2.gold);
        assertEquals(1, Player2.equipment.size());

        // Two -1 presses sell 3 of item 0 for 3 times 15, leaving 5. Five more -1 presses ask for
        // more than that and are refused.
        press(-4);
        press(-5);
        press(-1);
        press(-1);
        press(-5);
        assertEquals(100 + 3 * 15, Player2.gold);
        assertEquals(5, Player2.itemCounts[1][0]);
        press(-5);
        for (int i = 0; i < 5; i++) {
            press(-1);
        }
        press(-5);
        assertEquals("输入数量不正确!", shown.lastElement());
        assertEquals(5, Player2.itemCounts[1][0]);
        press(-7);
        assertEquals(0, game.state);
    }

    @Test
    public void c_craftingTakesTheMaterialsOnlyWhenAllAreThere() throws Exception {
        GameView game = game();
        // With five of material 0 and none of material 1 the craft fails, and nothing is taken.
        Player2.materials.removeAllElements();
        Player2.materials.addElement(new Integer(0));
        Player2.itemCounts[2][0] = 5;
        talkAt(game, 104, 60);
        press(-5);
        assertEquals(7, game.state);
        press(-5);
        shown.removeAllElements();
        press(-5);
        assertEquals("材料不足！", shown.lastElement());
        assertEquals(5, Player2.itemCounts[2][0]);
        assertFalse(Player2.equipment.contains(new Integer(5)));

        Player2.materials.addElement(new Integer(1));
        Player2.itemCounts[2][1] = 3;
        press(-5);
        // With three of material 1 added the craft succeeds: material 0 goes from 5 to 3 and
        // material 1 to 0.
        assertEquals("成功煅造了龙泉宝扇", shown.lastElement());
        assertTrue(Player2.equipment.contains(new Integer(5)));
        assertEquals(3, Player2.itemCounts[2][0]);
        assertEquals(0, Player2.itemCounts[2][1]);
        press(-7);
        press(-7);
        assertEquals(0, game.state);
    }
}
