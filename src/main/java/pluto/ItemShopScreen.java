/*
 * Runs the game's item menus for crafting, buying, selling, and viewing or using items, plus a
 * status screen with stat, skill and quest tabs, all drawn with MIDP Graphics on a 240 by 320
 * layout. Each menu pairs a draw method with a key handler. Every pair reads and writes the same
 * static category, scroll, cursor, quantity and active fields, so handlers reset them when they
 * leave a menu or change tab. The active flag splits each handler in two: while false, keys move
 * through the list or switch category; while true, keys act on the highlighted entry through a
 * quantity box, a confirm bar or a hero picker. Inventory changes go to Player2, where equipment
 * holds one entry per piece, while consumables and materials hold each id once with its amount in
 * Player2.itemCounts, indexed by the same category number as itemNames and itemStats.
 */
package pluto;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Every field and method here is static, so all screens share one set of menu state; whatever one
 * screen leaves in category, cursor, scroll or active is what the next screen starts from unless a
 * handler resets it.
 */
public class ItemShopScreen {

    /**
     * Names are looked up as itemNames[category][id]: row 0 holds 34 equipment ids (0..33), row 1
     * holds 11 consumable ids (0..10) and row 2 holds 12 material ids (0..11). The same category
     * and id pair indexes itemStats and Player2.itemCounts, so the three tables must keep matching
     * lengths and order.
     */
    static final String[][] itemNames = {
        {   // equipment
            "木扇", "木伞", "铁扇", "青铜扇", "铁齿扇", "龙泉宝扇", "金刚伞", "游龙扇",
            "铁伞", "精铁伞", "逐日扇", "风月扇", "钢制巨伞", "寒冰扇", "烈焰扇", "七彩宝伞",
            "合金重伞", "布衣", "皮衣", "紧身衣", "藤甲", "鳞甲", "夜行衣", "天狼衣",
            "碧鳞衣", "赤铜胄", "寒铁甲", "金丝甲", "火嶙甲", "金刚甲", "轩辕战甲", "天蚕宝衣",
            "七彩宝衣", "神喻战衣"
        },
        {   // consumables
            "叉烧包", "大碗茶", "金创药", "玉金香", "大还丹", "忘忧草", "续命草",
            "天山雪莲", "天神丹", "回魂丹", "仙丹"
        },
        {   // materials
            "亚麻", "樟木", "铜锭", "丝绸", "楠木", "铁锭", "金线", "红木", "银锭",
            "天蚕丝", "紫檀木", "金锭"
        }
    };

    // each recipe: {crafted item, 0 weapon / 1 clothe}, then {material, amount} pairs
    static final int[][][] recipes = {
        {   // handicraft weapon 0
            {5, 0}, {1, 3}, {0, 2}
        },
        {   // handicraft weapon 1
            {6, 0}, {2, 2}, {1, 4}, {0, 4}
        },
        {   // handicraft weapon 2
            {7, 0}, {5, 2}, {4, 2}, {3, 4}
        },
        {   // handicraft weapon 3
            {9, 0}, {5, 3}, {8, 3}, {3, 4}
        },
        {   // handicraft weapon 4
            {10, 0}, {8, 2}, {7, 4}, {6, 2}
        },
        {   // handicraft weapon 5
            {11, 0}, {8, 3}, {7, 4}, {6, 3}
        },
        {   // handicraft weapon 6
            {13, 0}, {8, 5}, {3, 10}
        },
        {   // handicraft weapon 7
            {14, 0}, {10, 8}, {6, 8}
        },
        {   // handicraft weapon 8
            {15, 0}, {10, 5}, {11, 5}, {9, 5}
        },
        {   // handicraft clothe 0
            {22, 1}, {0, 5}
        },
        {   // handicraft clothe 1
            {23, 1}, {2, 2}, {0, 5}
        },
        {   // handicraft clothe 2
            {24, 1}, {2, 2}, {5, 2}, {3, 4}
        },
        {   // handicraft clothe 3
            {26, 1}, {5, 4}, {4, 2}, {3, 4}
        },
        {   // handicraft clothe 4
            {27, 1}, {5, 4}, {11, 1}, {6, 4}
        },
        {   // handicraft clothe 5
            {28, 1}, {11, 4}, {8, 2}, {6, 5}
        },
        {   // handicraft clothe 6
            {30, 1}, {8, 8}, {7, 10}
        },
        {   // handicraft clothe 7
            {31, 1}, {9, 5}, {8, 5}, {10, 2}
        },
        {   // handicraft clothe 8
            {32, 1}, {9, 5}, {11, 5}, {10, 4}
        },};

    /**
     * Stats use the same [category][id] indexing as itemNames. Equipment rows hold type, price,
     * bonus, level requirement and hp cap gain; ids 0..16 have type 0 (weapon) and ids 17..33 have
     * type 1 (clothes). Consumable rows hold effect type, price and effect value. Material rows
     * hold only a placeholder 0 and a price. Price sits at column 1 in all three, which lets the
     * sell code read itemStats[category][id][1] for any tab.
     */
    static final int[][][] itemStats = {
        {   // equipment
            // category (0 weapon, 1 clothe), price, attack/defense gain, level requirement, hp cap gain
            {0, 50, 3, 1, 0},
            {0, 100, 6, 2, 1},
            {0, 200, 9, 4, 3},
            {0, 300, 12, 7, 5},
            {0, 100, 10, 10, 0},
            {0, 350, 16, 12, 10},
            {0, 400, 18, 14, 15},
            {0, 450, 22, 17, 20},
            {0, 200, 20, 20, 0},
            {0, 600, 26, 23, 25},
            {0, 700, 29, 25, 30},
            {0, 800, 33, 28, 35},
            {0, 400, 30, 30, 0},
            {0, 900, 38, 33, 40},
            {0, 1100, 40, 37, 45},
            {0, 1200, 45, 39, 50},
            {0, 800, 40, 40, 0},
            {1, 50, 1, 1, 0},
            {1, 100, 3, 2, 1},
            {1, 200, 6, 4, 3},
            {1, 300, 9, 7, 5},
            {1, 100, 7, 10, 0},
            {1, 350, 5, 12, 10},
            {1, 400, 10, 14, 15},
            {1, 450, 13, 17, 20},
            {1, 200, 10, 20, 0},
            {1, 600, 15, 23, 25},
            {1, 700, 18, 25, 30},
            {1, 800, 20, 28, 35},
            {1, 400, 15, 30, 0},
            {1, 900, 21, 33, 40},
            {1, 1100, 23, 37, 45},
            {1, 1200, 25, 39, 50},
            {1, 800, 20, 40, 0},}, {
                // consumables
                // effect type, price, effect value
                {0, 30, 50},
                {1, 50, 30},
                {0, 70, 120},
                {1, 90, 70},
                {0, 100, 200},
                {1, 120, 90},
                {0, 180, 400},
                {1, 200, 110},
                {0, 240, 600},
                {2, 100, 100},
                {2, 200, 400}
            }, {
                // materials
                {0, 10}, {0, 10}, {0, 10}, {0, 30}, {0, 30}, {0, 30},
                {0, 40}, {0, 40}, {0, 40}, {0, 70}, {0, 70}, {0, 70}
            }};
    /**
     * Only two buy categories exist, so the buy screen's left and right keys wrap between
     * equipment and consumables, and the category value also picks the row of itemIds and
     * itemNames.
     */
    private static final String[] categoryNames = {
        "装备",
        "道具"
    };
    /**
     * The buy lists map a list position (the cursor) to an item id. Equipment offers ids 0, 4, 8,
     * 12 and 16, which are weapons, and ids 17, 21, 25, 29 and 33, which are clothes. Consumables
     * offer every id from 0 to 10.
     */
    private static final int[][] itemIds = {
        {0, 4, 8, 12, 16, 17, 21, 25, 29, 33},
        {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10}
    };
    /**
     * The meaning depends on the screen: craft page 0 or 1, buy category 0 or 1, sell or view tab
     * 0..2, or status tab 0..2.
     */
    private static int category;
    /**
     * Index of the first list entry shown in the window; rows are drawn at y 34 + (i - scroll) *
     * lineHeight.
     */
    private static int scroll;
    /**
     * Absolute index into the current list, not relative to the window, so the highlighted row
     * sits at cursor - scroll.
     */
    private static int cursor;
    /**
     * Amount for a buy or sell confirm; set to 1 each time the buy or sell screen enters its
     * active mode.
     */
    private static int quantity;
    private static final int visibleRows = 4;
    /**
     * Shared x position for the right-hand value column (amounts, prices, stat numbers).
     */
    private static final int valueX = 140;
    /**
     * The list frame starts here, and list text starts 4 pixels lower at y 34.
     */
    private static final int headerHeight = 30;
    /**
     * The detail panel frame starts here, and detail text starts at y 224.
     */
    private static final int footerTop = 220;
    /**
     * False while the player browses a list; true while a confirm bar, quantity box or hero picker
     * is open. Each key handler branches on it first.
     */
    private static boolean active = false;
    /**
     * Maps craft page and list position to a recipe index: page 0 lists recipes 0..8 and page 1
     * lists recipes 9..17.
     */
    private static final int[][] pageRecipes = {
        {0, 1, 2, 3, 4, 5, 6, 7, 8},
        {9, 10, 11, 12, 13, 14, 15, 16, 17}
    };
    /**
     * Its length sets how many craft pages the left and right keys cycle through.
     */
    private static final String[] craftLabels = {
        "煅造武器",
        "煅造防具"
    };
    /**
     * Tab titles for the sell and view screens, indexed by category 0..2 to match the equipment,
     * consumables and materials vectors.
     */
    static final String[] sellCategories = {"装备", "道具", "材料"};
    /**
     * Indexed by view.currentParty, so it needs one entry per hero that the picker can select.
     */
    static final String[] characterNames = {"黄飞鸿", "十三姨"};
    static final String[] tabNames = {"状态", "技能", "任务"};
    /**
     * Ten labels paired by index with statValues; the status tab shows six of them at a time.
     */
    static final String[] statLabels = {
        "姓名:", "等级:", "生命值:", "气力值:", "攻击力:", "防御力:",
        "当前经验值:", "升级经验值:", "当前武器:", "当前装备:"
    };
    /**
     * Filled by handleStatusKey when the status screen enters active mode and read by drawTabs at
     * the same index. The values are strings taken at that moment, so later changes to the hero do
     * not show until the player selects again.
     */
    static String[] statValues = new String[10];

    /**
     * Draws four frames: header (0..30), recipe list (30..80), material list (80..220) and crafted
     * item stats (220..320). It then highlights the chosen recipe, lists its materials and draws
     * the confirm bar while active. Colour 16777215 is 0xFFFFFF (white) and 16776960 is 0xFFFF00
     * (yellow). Anchor 20 is TOP|LEFT and 17 is TOP|HCENTER.
     */
    public static void drawCraft(Graphics g, int rows) {
        MainCanvas.drawFrame(g, 0, 240, 0, headerHeight);
        MainCanvas.drawFrame(g, 0, 240, headerHeight, 80);
        MainCanvas.drawFrame(g, 0, 240, 80, footerTop);
        MainCanvas.drawFrame(g, 0, 240, footerTop, 320);
        g.setColor(16777215);
        g.drawString("<  " + craftLabels[category] + "  >", 120, 2, 17);

        // When the page has more recipes than fit, only the window scroll..scroll+rows-1 is drawn.
        // Otherwise every recipe is drawn; in that case handleCraftKey never advances scroll, so
        // the offset stays 0.
        if (pageRecipes[category].length > rows) {
            for (int i = scroll; i < (scroll + rows); i++) {
                g.drawString(itemNames[0][recipes[pageRecipes[category][i]][0][0]], 4, 34 + ((i - scroll) * MainCanvas.lineHeight), 20);
                // Both branches clip to the same 12x12 box at x 100. Drawing icons[8] at x 100
                // shows its pixels 0..11, which marks a weapon. Drawing it at x 88 shifts the
                // image left by 12, so the box shows pixels 12..23, which marks clothes.
                if (recipes[pageRecipes[category][i]][0][1] == 0) {
                    g.setClip(100, 34 + ((i - scroll) * MainCanvas.lineHeight), 12, 12);
                    g.drawImage(GameView.icons[8], 100, 34 + ((i - scroll) * MainCanvas.lineHeight), 20);
                } else {
                    g.setClip(100, 34 + ((i - scroll) * MainCanvas.lineHeight), 12, 12);
                    g.drawImage(GameView.icons[8], 88, 34 + ((i - scroll) * MainCanvas.lineHeight), 20);
                }
                // Restores the full-screen clip so later text is not cut down to the icon box.
                g.setClip(0, 0, 240, 320);
            }
        } else {
            for (int i = 0; i < pageRecipes[category].length; i++) {
                g.drawString(itemNames[0][recipes[pageRecipes[category][i]][0][0]], 4, 34 + ((i - scroll) * MainCanvas.lineHeight), 20);
                if (recipes[pageRecipes[category][i]][0][1] == 0) {
                    g.setClip(100, 34 + ((i - scroll) * MainCanvas.lineHeight), 12, 12);
                    g.drawImage(GameView.icons[8], 100, 34 + ((i - scroll) * MainCanvas.lineHeight), 20);
                } else {
                    g.setClip(100, 34 + ((i - scroll) * MainCanvas.lineHeight), 12, 12);
                    g.drawImage(GameView.icons[8], 88, 34 + ((i - scroll) * MainCanvas.lineHeight), 20);
                }
                g.setClip(0, 0, 240, 320);
            }
        }
        // Redraws the selected recipe's name in yellow over the white copy, at row cursor - scroll
        // inside the window.
        g.setColor(16776960);
        g.drawString(itemNames[0][recipes[pageRecipes[category][cursor]][0][0]], 4, 34 + ((cursor - scroll) * MainCanvas.lineHeight), 20);
        g.setColor(16777215);
        // Pairs 1 onward of the recipe are materials: the name comes from itemNames[2] and the
        // amount is drawn at valueX, one line each from y 84. For example, recipe 0 lists material
        // 1 with amount 3 and material 0 with amount 2.
        for (int i = 1; i < recipes[pageRecipes[category][cursor]].length; i++) {
            g.drawString(itemNames[2][recipes[pageRecipes[category][cursor]][i][0]], 4, 84 + ((i - 1) * MainCanvas.lineHeight), 20);
            g.drawString(String.valueOf(recipes[pageRecipes[category][cursor]][i][1]), valueX, 84 + ((i - 1) * MainCanvas.lineHeight), 20);
        }

        // Passes the crafted item's id. drawItemStats picks its attack or defense label from
        // category, which works because page 0 recipes only make ids below 17 (weapons) and page 1
        // recipes only make ids 17 and above (clothes).
        drawItemStats(g, recipes[pageRecipes[category][cursor]][0][0]);
        // Confirm bar across the bottom 26 pixels; anchor 36 is BOTTOM|LEFT and 40 is
        // BOTTOM|RIGHT, placing the two labels in the bottom corners.
        if (active) {
            MainCanvas.drawFrame(g, 0, 240, 294, 320);
            g.setColor(16777215);
            g.drawString("煅造", 4, 318, 36);
            g.drawString("返回", 236, 318, 40);
        }
    }

    /**
     * Moves through recipes while inactive. While active, checks that Player2 holds every material
     * of the highlighted recipe in the needed amount, and if so adds the crafted piece to
     * equipment and subtracts the materials. Unlike handleBuyKey, it takes rows before view.
     */
    public static void handleCraftKey(int keyCode, int rows, GameView view) {
        int count = 0;
        if (!active) {
            switch (keyCode) {
                // Leaving to the walk state resets the shared position and page, so the next
                // screen using these fields starts at the top.
                case MainCanvas.keyBack:
                    view.state = GameView.STATE_WALK;
                    scroll = 0;
                    cursor = scroll;
                    category = 0;
                    break;
                // Entering active mode only opens the confirm bar; materials are checked when the
                // player confirms.
                case MainCanvas.keySoftLeft:
                case MainCanvas.keySelect:
                case Canvas.KEY_NUM5:
                    active = true;
                    break;
                // Left and right wrap around the pages. Cursor and scroll reset because the other
                // page may be shorter than the old position.
                case MainCanvas.keyRight:
                case Canvas.KEY_NUM6:
                    category = category < craftLabels.length - 1 ? category + 1 : 0;
                    cursor = 0;
                    scroll = 0;
                    break;
                case MainCanvas.keyLeft:
                case Canvas.KEY_NUM4:
                    category = category > 0 ? category - 1 : craftLabels.length - 1;
                    cursor = 0;
                    scroll = 0;
                    break;
                // With a long list, every down press advances both cursor and scroll until scroll
                // reaches length - rows; after that only the cursor moves. For example, with 9
                // recipes and 4 rows, cursor and scroll go 1/1, 2/2 and so on up to 5/5, then the
                // cursor alone goes 6, 7, 8.
                case MainCanvas.keyDown:
                case Canvas.KEY_NUM8:
                    if (pageRecipes[category].length > rows) {
                        cursor = cursor < pageRecipes[category].length - 1 ? cursor + 1 : pageRecipes[category].length - 1;
                        scroll = scroll < pageRecipes[category].length - rows ? ++scroll : pageRecipes[category].length - rows;
                    } else {
                        cursor = cursor < pageRecipes[category].length - 1 ? cursor + 1 : pageRecipes[category].length - 1;
                    }
                    break;
                case MainCanvas.keyUp:
                case Canvas.KEY_NUM2:
                    // Up moves cursor and scroll back together and clamps both at 0, which keeps
                    // the highlighted row inside the window.
                    cursor = cursor > 0 ? cursor - 1 : 0;
                    scroll = scroll > 0 ? --scroll : 0;
                    break;
            }
        } else {
            switch (keyCode) {
                // Back in active mode only closes the confirm bar and keeps the list position.
                case MainCanvas.keyBack:
                    active = false;
                    break;
                case MainCanvas.keySoftLeft:
                case MainCanvas.keySelect:
                case Canvas.KEY_NUM5:
                    // needed has three rows, the most material pairs any recipe holds; a recipe with
                    // four materials would overrun it.
                    int[][] needed = new int[3][2];
                    // Number of material pairs in the recipe, for example 3 for recipe 1, which
                    // has four rows. The subtraction loop uses it to walk the filled rows of
                    // needed.
                    count = recipes[pageRecipes[category][cursor]].length - 1;
                    boolean enough = false;
                    // Every recipe material must be in Player2.materials and have at least the needed
                    // count; the first shortfall stops the check and leaves enough false.
                    for (int i = 1; i < recipes[pageRecipes[category][cursor]].length; i++) {
                        // The material id is stored before its presence check and the amount only
                        // after it, so when enough ends true, every used row of needed holds both.
                        needed[i - 1][0] = recipes[pageRecipes[category][cursor]][i][0];
                        // Vector.contains compares with equals, so a fresh Integer matches a
                        // stored one with the same value.
                        if (!Player2.materials.contains(new Integer(needed[i - 1][0]))) {
                            MainCanvas.queueMessage("材料不足！");
                            enough = false;
                            break;
                        } else {
                            needed[i - 1][1] = recipes[pageRecipes[category][cursor]][i][1];
                            // itemCounts[2] is indexed by material id, the same id held in the
                            // materials vector.
                            if (Player2.itemCounts[2][needed[i - 1][0]] < needed[i - 1][1]) {
                                MainCanvas.queueMessage("材料不足！");
                                enough = false;
                                break;
                            } else {
                                enough = true;
                            }
                        }
                    }
                    if (enough) {
                        // The crafted piece is added to equipment with no check against the
                        // 100-item limit that buying enforces.
                        Player2.equipment.addElement(new Integer(recipes[pageRecipes[category][cursor]][0][0]));
                        // Subtracts each needed amount. A material whose count reaches exactly 0
                        // is removed from the materials vector by value, so the sell and view
                        // lists no longer show it.
                        for (int i = 0; i < count; i++) {
                            Player2.itemCounts[2][needed[i][0]] -= needed[i][1];
                            if (Player2.itemCounts[2][needed[i][0]] == 0) {
                                Player2.materials.removeElement(new Integer(needed[i][0]));
                            }
                        }
                        // Active is left true after a craft, so the player can confirm again at
                        // once, and the materials check runs again against the reduced counts.
                        MainCanvas.queueMessage("成功煅造了" + itemNames[0][recipes[pageRecipes[category][cursor]][0][0]]);
                    } else {
                        // On a shortfall the loop has already queued the message; the confirm bar
                        // stays open.
                        break;
                    }
                    break;
            }
        }

    }

    /**
     * Draws the buy list for the current category with a type icon per row, highlights the cursor
     * row, shows the item's details in the bottom panel and, while active, overlays the quantity
     * box.
     */
    public static final void drawBuy(Graphics g, int rows) {
        MainCanvas.drawFrame(g, 0, 240, 0, headerHeight);
        MainCanvas.drawFrame(g, 0, 240, headerHeight, footerTop);
        MainCanvas.drawFrame(g, 0, 240, footerTop, 320);
        g.setColor(16777215);
        g.drawString("<   " + "购买" + categoryNames[category] + "   >", 120, 2, 17);
        if (itemIds[category].length > rows) {
            for (int i = scroll; i < (scroll + rows); i++) {
                g.drawString(itemNames[category][itemIds[category][i]], 4, 34 + ((i - scroll) * MainCanvas.lineHeight), 20);
                // Equipment picks the weapon or clothes icon frame from the item's type column, as
                // drawCraft does. Consumables draw the image 12 pixels higher, so the 12x12 clip
                // shows its pixels 0..11 across and 12..23 down.
                switch (category) {
                    case 0:
                        if (itemStats[0][itemIds[category][i]][0] == 0) {
                            g.setClip(100, 34 + ((i - scroll) * MainCanvas.lineHeight), 12, 12);
                            g.drawImage(GameView.icons[8], 100, 34 + ((i - scroll) * MainCanvas.lineHeight), 20);
                        } else {
                            g.setClip(100, 34 + ((i - scroll) * MainCanvas.lineHeight), 12, 12);
                            g.drawImage(GameView.icons[8], 88, 34 + ((i - scroll) * MainCanvas.lineHeight), 20);
                        }
                        break;
                    case 1:
                        g.setClip(100, 34 + ((i - scroll) * MainCanvas.lineHeight), 12, 12);
                        g.drawImage(GameView.icons[8], 100, 34 + ((i - scroll) * MainCanvas.lineHeight) - 12, 20);
                        break;
                }
                g.setClip(0, 0, 240, 320);
            }
        } else {
            for (int i = 0; i < itemIds[category].length; i++) {
                g.drawString(itemNames[category][itemIds[category][i]], 4, 34 + ((i - scroll) * MainCanvas.lineHeight), 20);
                switch (category) {
                    case 0:
                        if (itemStats[0][itemIds[category][i]][0] == 0) {
                            g.setClip(100, 34 + ((i - scroll) * MainCanvas.lineHeight), 12, 12);
                            g.drawImage(GameView.icons[8], 100, 34 + ((i - scroll) * MainCanvas.lineHeight), 20);
                        } else {
                            g.setClip(100, 34 + ((i - scroll) * MainCanvas.lineHeight), 12, 12);
                            g.drawImage(GameView.icons[8], 88, 34 + ((i - scroll) * MainCanvas.lineHeight), 20);
                        }
                        break;
                    case 1:
                        g.setClip(100, 34 + ((i - scroll) * MainCanvas.lineHeight), 12, 12);
                        g.drawImage(GameView.icons[8], 100, 34 + ((i - scroll) * MainCanvas.lineHeight) - 12, 20);
                        break;
                }
                g.setClip(0, 0, 240, 320);
            }
        }
        g.setColor(16776960);
        g.drawString(itemNames[category][itemIds[category][cursor]], 4, 34 + ((cursor - scroll) * MainCanvas.lineHeight), 20);
        // Passes the item id, not the list position, because drawItemDetail indexes itemStats
        // directly.
        drawItemDetail(g, itemIds[category][cursor]);
        if (active) {
            drawBuyQuantity(g);
        }
    }

    /**
     * Used by the craft screen. It always reads itemStats[0] but chooses the attack or defense
     * label from category (the craft page), then draws bonus, level requirement, price and hp cap
     * gain on four lines from y 224. Shifting lineHeight left by 1 doubles it for the third line.
     */
    public static final void drawItemStats(Graphics g, int itemIndex) {
        g.setColor(16777215);
        switch (category) {
            case 0:
                g.drawString("加攻击", 4, 224, 20);
                g.drawString(String.valueOf(itemStats[0][itemIndex][2]), valueX, 224, 20);
                g.drawString("所需等级", 4, 224 + MainCanvas.lineHeight, 20);
                g.drawString(String.valueOf(itemStats[0][itemIndex][3]), valueX, 224 + MainCanvas.lineHeight, 20);
                g.drawString("买入价格", 4, 224 + (MainCanvas.lineHeight << 1), 20);
                g.drawString(String.valueOf(itemStats[0][itemIndex][1]), valueX, 224 + (MainCanvas.lineHeight << 1), 20);
                g.drawString("加血上限增", 4, 224 + (MainCanvas.lineHeight * 3), 20);
                g.drawString(String.valueOf(itemStats[0][itemIndex][4]), valueX, 224 + (MainCanvas.lineHeight * 3), 20);
                break;
            case 1:
                g.drawString("加防御", 4, 224, 20);
                g.drawString(String.valueOf(itemStats[0][itemIndex][2]), valueX, 224, 20);
                g.drawString("所需等级", 4, 224 + MainCanvas.lineHeight, 20);
                g.drawString(String.valueOf(itemStats[0][itemIndex][3]), valueX, 224 + MainCanvas.lineHeight, 20);
                g.drawString("买入价格", 4, 224 + (MainCanvas.lineHeight << 1), 20);
                g.drawString(String.valueOf(itemStats[0][itemIndex][1]), valueX, 224 + (MainCanvas.lineHeight << 1), 20);
                g.drawString("加血上限增", 4, 224 + (MainCanvas.lineHeight * 3), 20);
                g.drawString(String.valueOf(itemStats[0][itemIndex][4]), valueX, 224 + (MainCanvas.lineHeight * 3), 20);
                break;
        }
    }

    /**
     * Used by the buy screen. For equipment it chooses the attack or defense label from the item's
     * own type column, since buy category 0 mixes weapons and clothes. For consumables it shows
     * the effect by type (0 hp, 1 energy, 2 revive plus an hp line) and always puts the price on
     * the third line. For example, consumable 9 (type 2, price 100, value 100) shows revive, hp
     * 100 and price 100.
     */
    public static final void drawItemDetail(Graphics g, int itemIndex) {
        g.setColor(16777215);
        switch (category) {
            case 0:
                switch (itemStats[0][itemIndex][0]) {
                    case 0:
                        g.drawString("加攻击", 4, 224, 20);
                        g.drawString(String.valueOf(itemStats[0][itemIndex][2]), valueX, 224, 20);
                        g.drawString("所需等级", 4, 224 + MainCanvas.lineHeight, 20);
                        g.drawString(String.valueOf(itemStats[0][itemIndex][3]), valueX, 224 + MainCanvas.lineHeight, 20);
                        g.drawString("买入价格", 4, 224 + (MainCanvas.lineHeight << 1), 20);
                        g.drawString(String.valueOf(itemStats[0][itemIndex][1]), valueX, 224 + (MainCanvas.lineHeight << 1), 20);
                        g.drawString("加血上限增", 4, 224 + (MainCanvas.lineHeight * 3), 20);
                        g.drawString(String.valueOf(itemStats[0][itemIndex][4]), valueX, 224 + (MainCanvas.lineHeight * 3), 20);
                        break;
                    case 1:
                        g.drawString("加防御", 4, 224, 20);
                        g.drawString(String.valueOf(itemStats[0][itemIndex][2]), valueX, 224, 20);
                        g.drawString("所需等级", 4, 224 + MainCanvas.lineHeight, 20);
                        g.drawString(String.valueOf(itemStats[0][itemIndex][3]), valueX, 224 + MainCanvas.lineHeight, 20);
                        g.drawString("买入价格", 4, 224 + (MainCanvas.lineHeight << 1), 20);
                        g.drawString(String.valueOf(itemStats[0][itemIndex][1]), valueX, 224 + (MainCanvas.lineHeight << 1), 20);
                        g.drawString("加血上限增", 4, 224 + (MainCanvas.lineHeight * 3), 20);
                        g.drawString(String.valueOf(itemStats[0][itemIndex][4]), valueX, 224 + (MainCanvas.lineHeight * 3), 20);
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (itemStats[1][itemIndex][0]) {
                    case 0:
                        g.drawString("加血", 4, 224, 20);
                        g.drawString(String.valueOf(itemStats[1][itemIndex][2]), valueX, 224, 20);
                        break;
                    case 1:
                        g.drawString("加内力", 4, 224, 20);
                        g.drawString(String.valueOf(itemStats[1][itemIndex][2]), valueX, 224, 20);
                        break;
                    case 2:
                        g.drawString("起死回生", 4, 224, 20);
                        g.drawString("加血", 4, 224 + MainCanvas.lineHeight, 20);
                        g.drawString(String.valueOf(itemStats[1][itemIndex][2]), valueX, 224 + MainCanvas.lineHeight, 20);
                        break;
                }
                g.drawString("买入价格", 4, 224 + (MainCanvas.lineHeight << 1), 20);
                g.drawString(String.valueOf(itemStats[1][itemIndex][1]), valueX, 224 + (MainCanvas.lineHeight << 1), 20);
                break;
        }
    }

    /**
     * Quantity box from y 260; the number is drawn with anchor 24 (TOP|RIGHT), so it ends at x
     * 236.
     */
    private static final void drawBuyQuantity(Graphics g) {
        MainCanvas.drawFrame(g, 0, 240, 260, 320);
        g.setColor(16777215);

        g.drawString("购入数量", 4, 264, 20);
        g.drawString(String.valueOf(quantity), 236, 264, 24);
        g.drawString("确认", 4, 316, 36);
        g.drawString("返回", 236, 316, 40);
    }

    /**
     * Moves through the buy lists while inactive. While active, it changes quantity or buys
     * quantity units of the highlighted item if gold and, for equipment, carrying space allow.
     * Unlike the craft and sell handlers, it takes view before rows.
     */
    public static void handleBuyKey(int keyCode, GameView view, int rows) {
        if (!active) {
            switch (keyCode) {
                case MainCanvas.keyBack:
                    view.state = GameView.STATE_WALK;
                    scroll = 0;
                    cursor = scroll;
                    category = 0;
                    break;
                case MainCanvas.keySoftLeft:
                case MainCanvas.keySelect:
                case Canvas.KEY_NUM5:
                    active = true;
                    // Each new buy starts at quantity 1, whatever the last purchase used.
                    quantity = 1;
                    break;
                case MainCanvas.keyRight:
                case Canvas.KEY_NUM6:
                    category = category < categoryNames.length - 1 ? category + 1 : 0;
                    cursor = 0;
                    scroll = 0;
                    break;
                case MainCanvas.keyLeft:
                case Canvas.KEY_NUM4:
                    category = category > 0 ? category - 1 : categoryNames.length - 1;
                    cursor = 0;
                    scroll = 0;
                    break;
                case MainCanvas.keyDown:
                case Canvas.KEY_NUM8:
                    if (itemIds[category].length > rows) {
                        cursor = cursor < itemIds[category].length - 1 ? cursor + 1 : itemIds[category].length - 1;
                        scroll = scroll < itemIds[category].length - rows ? ++scroll : itemIds[category].length - rows;
                    } else {
                        cursor = cursor < itemIds[category].length - 1 ? cursor + 1 : itemIds[category].length - 1;
                    }
                    break;
                case MainCanvas.keyUp:
                case Canvas.KEY_NUM2:
                    cursor = cursor > 0 ? cursor - 1 : 0;
                    scroll = scroll > 0 ? --scroll : 0;
                    break;
                default:
                    break;
            }
        } else {
            switch (keyCode) {
                case MainCanvas.keyBack:
                    active = false;
                    break;
                case MainCanvas.keySoftLeft:
                case MainCanvas.keySelect:
                case Canvas.KEY_NUM5:
                    // The cost is quantity times the unit price at column 1; for example, 3 of
                    // item 4 at price 100 costs 300.
                    int totalCost;
                    switch (category) {
                        case 0:
                            // Equipment holds one vector entry per piece, so buying n adds n
                            // entries and the total may not pass 100. For example, 98 held plus 3
                            // more makes 101, which is rejected.
                            if (Player2.equipment.size() + quantity <= 100) {
                                totalCost = quantity * itemStats[category][itemIds[0][cursor]][1];
                                if (Player2.gold >= totalCost) {
                                    // Gold is taken before the pieces are added; both happen only
                                    // after the affordability check passes.
                                    Player2.gold -= totalCost;
                                    for (int i = 0; i < quantity; i++) {
                                        Player2.equipment.addElement(new Integer(itemIds[0][cursor]));
                                    }
                                    MainCanvas.queueMessage("你购买了" + quantity + itemNames[0][itemIds[0][cursor]]);
                                } else {
                                    MainCanvas.queueMessage("你的金钱不够！");
                                }
                            } else {
                                MainCanvas.queueMessage("你带不了这么多东西！");
                            }
                            break;
                        case 1:
                            totalCost = quantity * itemStats[1][itemIds[1][cursor]][1];
                            if (Player2.gold >= totalCost) {
                                Player2.gold -= totalCost;
                                // Consumables keep each id once, with the amount in itemCounts[1].
                                // An empty vector contains nothing, so the outer else branch gives
                                // the same result as the inner not-contained branch: the id is
                                // added and its count set to quantity.
                                if (Player2.consumables.size() > 0) {
                                    if (Player2.consumables.contains(new Integer(itemIds[1][cursor]))) {
                                        Player2.itemCounts[1][itemIds[1][cursor]] += quantity;
                                    } else {
                                        Player2.consumables.addElement(new Integer(itemIds[1][cursor]));
                                        Player2.itemCounts[1][itemIds[1][cursor]] = quantity;
                                    }
                                } else {
                                    Player2.consumables.addElement(new Integer(itemIds[1][cursor]));
                                    Player2.itemCounts[1][itemIds[1][cursor]] = quantity;
                                }
                                MainCanvas.queueMessage("购买了" + quantity + "个" + itemNames[1][itemIds[1][cursor]]);
                            } else {
                                MainCanvas.queueMessage("你的金钱不够！");
                            }
                            break;
                    }
                    break;
                case MainCanvas.keyRight:
                case Canvas.KEY_NUM6:
                    // Right adds 3, and left subtracts 3 only if the result stays above 0. For
                    // example, with quantity 2, left leaves it at 2 because 2 - 3 is not positive.
                    quantity += 3;
                    break;
                case MainCanvas.keyLeft:
                case Canvas.KEY_NUM4:
                    quantity = quantity - 3 > 0 ? quantity - 3 : quantity;
                    break;
                case MainCanvas.keyDown:
                case Canvas.KEY_NUM8:
                    // On the buy box, down raises the amount and up lowers it with a floor of 1;
                    // the sell box uses the opposite directions.
                    ++quantity;
                    break;
                case MainCanvas.keyUp:
                case Canvas.KEY_NUM2:
                    quantity = quantity > 1 ? --quantity : 1;
                    break;
                default:
                    break;
            }
        }
    }

    //    出售-分三类 显示要出售的物品的出售价格
    public static void drawSell(Graphics g, int rows) {
        MainCanvas.drawFrame(g, 0, 240, 0, headerHeight);
        MainCanvas.drawFrame(g, 0, 240, headerHeight, footerTop);
        MainCanvas.drawFrame(g, 0, 240, footerTop, 320);
        g.setColor(16777215);
        g.drawString("<   " + "出售" + sellCategories[category] + "   >", 120, 4, 17);
        // The sell and view screens share this list, so both show the same rows, counts and
        // half-price line.
        drawItemList(g, rows);

        if (active) {
            drawSellQuantity(g);
        }
    }

    /**
     * Picks the vector for the current tab and draws its entries. Equipment rows show 1 because
     * each piece is its own entry; consumable and material rows show the id's count from
     * itemCounts. The highlighted item's sell price is drawn below.
     */
    public static final void drawItemList(Graphics g, int rows) {
        int count = 0;
        Vector list = null;
        g.setColor(16777215);
        switch (category) {
            case 0:
                list = Player2.equipment;
                break;
            case 1:
                list = Player2.consumables;
                break;
            case 2:
                list = Player2.materials;
                break;
        }
        // list stays null for a category above 2, so size() needs category to stay within 0..2.
        count = list.size();
        // A list longer than rows is drawn through the scroll window; a shorter one is drawn from
        // position 0 without any offset.
        if (count > rows) {
            int id = 0;
            for (int i = scroll; i < (scroll + rows); i++) {
                id = ((Integer) list.elementAt(i)).intValue();
                g.drawString(itemNames[category][id], 4, 34 + ((i - scroll) * MainCanvas.lineHeight), 20);
                if (category == 0) {
                    g.drawString("1", valueX, 34 + ((i - scroll) * MainCanvas.lineHeight), 20);
                } else {
                    g.drawString(String.valueOf(Player2.itemCounts[category][id]), valueX, 34 + ((i - scroll) * MainCanvas.lineHeight), 20);
                }
            }
            id = ((Integer) list.elementAt(cursor)).intValue();
            g.setColor(16776960);
            g.drawString(itemNames[category][id], 4, 34 + ((cursor - scroll) * MainCanvas.lineHeight), 20);

            g.setColor(16777215);
            g.drawString("出售价格", 4, 224, 20);
            // The sell price is half the buy price, rounded down by the shift; for example, price
            // 350 shows 175 and a material at 70 shows 35.
            g.drawString(String.valueOf(itemStats[category][id][1] >> 1), valueX, 224, 20);
        } else if (count > 0) {
            int id = 0;
            for (int i = 0; i < count; i++) {
                id = ((Integer) list.elementAt(i)).intValue();
                g.drawString(itemNames[category][id], 4, 34 + (i * MainCanvas.lineHeight), 20);
                if (category == 0) {
                    g.drawString("1", valueX, 34 + (i * MainCanvas.lineHeight), 20);
                } else {
                    g.drawString(String.valueOf(Player2.itemCounts[category][id]), valueX, 34 + (i * MainCanvas.lineHeight), 20);
                }
            }
            g.setColor(16776960);
            id = ((Integer) list.elementAt(cursor)).intValue();
            g.drawString(itemNames[category][id], 4, 34 + (cursor * MainCanvas.lineHeight), 20);

            g.setColor(16777215);
            g.drawString("出售价格", 4, 224, 20);
            g.drawString(String.valueOf(itemStats[category][id][1] >> 1), valueX, 224, 20);
        } else {
            g.setColor(16777215);
            g.drawString("暂无物品!", 120, 34, 17);
        }
    }

    /**
     * Same layout as the buy quantity box, with the sell label.
     */
    public static final void drawSellQuantity(Graphics g) {
        MainCanvas.drawFrame(g, 0, 240, 260, 320);
        g.setColor(16777215);
        g.drawString("出售数量", 4, 264, 20);
        g.drawString(String.valueOf(quantity), 236, 264, 24);
        g.drawString("确认", 4, 316, 36);
        g.drawString("返回", 236, 316, 40);
    }

    /**
     * Moves through the player's equipment, consumables or materials while inactive. While active,
     * it sells the highlighted entry for half price and then closes the box and returns to the top
     * of the list.
     */
    public static void handleSellKey(int keyCode, int rows, GameView view) {
        int count = 0;
        if (!active) {
            // The list size is taken before the key is handled, so the select and down cases see
            // the current tab's count.
            switch (category) {
                case 0:
                    count = Player2.equipment.size();
                    break;
                case 1:
                    count = Player2.consumables.size();
                    break;
                case 2:
                    count = Player2.materials.size();
                    break;
            }
            switch (keyCode) {
                case MainCanvas.keyBack:
                    view.state = GameView.STATE_WALK;
                    scroll = 0;
                    cursor = scroll;
                    category = 0;
                    break;
                case MainCanvas.keySoftLeft:
                case MainCanvas.keySelect:
                case Canvas.KEY_NUM5:
                    // Selecting on an empty tab does nothing, so the confirm box never opens with
                    // no entry under the cursor.
                    if (count > 0) {
                        active = true;
                        quantity = 1;
                    }
                    break;
                case MainCanvas.keyRight:
                case Canvas.KEY_NUM6:
                    // Wraps among the three tabs; the literal 2 matches the last index of
                    // sellCategories.
                    category = category < 2 ? category + 1 : 0;
                    scroll = 0;
                    cursor = scroll;
                    break;
                case MainCanvas.keyLeft:
                case Canvas.KEY_NUM4:
                    category = category > 0 ? category - 1 : 2;
                    scroll = 0;
                    cursor = scroll;
                    break;
                case MainCanvas.keyDown:
                case Canvas.KEY_NUM8:
                    // Same window movement as the other lists. The count > 0 guard keeps the
                    // cursor at 0 on an empty tab instead of moving it to -1.
                    if (count > rows) {
                        cursor = cursor < count - 1 ? cursor + 1 : count - 1;
                        scroll = scroll < count - rows ? ++scroll : count - rows;
                    } else if (count > 0) {
                        cursor = cursor < count - 1 ? cursor + 1 : count - 1;
                    }
                    break;
                case MainCanvas.keyUp:
                case Canvas.KEY_NUM2:
                    cursor = cursor > 0 ? cursor - 1 : 0;
                    scroll = scroll > 0 ? --scroll : 0;
                    break;
                default:
                    break;
            }
        } else {
            switch (keyCode) {
                case MainCanvas.keyBack:
                    active = false;
                    break;
                case MainCanvas.keySoftLeft:
                case MainCanvas.keySelect:
                case Canvas.KEY_NUM5:
                    Vector list = null;
                    switch (category) {
                        case 0:
                            // Equipment is sold one entry at a time, so any quantity above 1 is
                            // refused with a message. Both outcomes close the box and return
                            // early, skipping the count-based code below, which only fits
                            // consumables and materials.
                            if (quantity > 1) {
                                MainCanvas.queueMessage("数量不对！");
                            } else {
                                int itemIndex = ((Integer) Player2.equipment.elementAt(cursor)).intValue();
                                Player2.gold += itemStats[0][itemIndex][1] >> 1;
                                // Removing by position takes out exactly the highlighted piece
                                // rather than the first entry with the same id.
                                Player2.equipment.removeElementAt(cursor);
                            }
                            active = false;
                            cursor = 0;
                            scroll = 0;
                            return;
                        case 1:
                            list = Player2.consumables;
                            break;
                        case 2:
                            list = Player2.materials;
                            break;
                    }
                    // counts and prices are indexed by item id, not by list position
                    int soldItem = ((Integer) list.elementAt(cursor)).intValue();
                    // The requested amount must not exceed the held count. The price is halved per
                    // unit before multiplying; for example, selling 3 of a material priced 30
                    // gives 3 * 15 = 45 gold.
                    if (quantity <= Player2.itemCounts[category][soldItem]) {
                        Player2.itemCounts[category][soldItem] -= quantity;
                        Player2.gold += quantity * (itemStats[category][soldItem][1] >> 1);
                        // When the count reaches 0, the id is removed at the cursor position,
                        // because that position is where it was read from.
                        if (Player2.itemCounts[category][soldItem] == 0) {
                            list.removeElementAt(cursor);
                        }
                        MainCanvas.queueMessage("卖掉了" + quantity + "个" + itemNames[category][soldItem]);
                    } else {
                        MainCanvas.queueMessage("输入数量不正确!");
                    }
                    // Whether or not the sale went through, the box closes and the list returns to
                    // the top, which also keeps the cursor within a list that may have shrunk.
                    active = false;
                    cursor = 0;
                    scroll = 0;

                    list = null;
                    break;
                case MainCanvas.keyDown:
                case Canvas.KEY_NUM8:
                    // On the sell box, down lowers the amount with a floor of 1 and up raises it
                    // without a limit; the held count is checked only on confirm.
                    quantity = quantity > 1 ? --quantity : 1;
                    break;
                case MainCanvas.keyUp:
                case Canvas.KEY_NUM2:
                    ++quantity;
                    break;
                default:
                    break;
            }
        }
    }

    //状态 技能 任务
    // 状态下显示角色信息 姓名 等级 生命 气力 攻击力 防御力 经验值 升级经验值 当前武器 当前装备
    public static final void drawTabs(Graphics g, GameView view, int rows) {
        // While inactive, only the hero picker box is drawn. The second name appears only when
        // party[1] is visible; otherwise the first hero is shown highlighted alone.
        if (!active) {
            MainCanvas.drawFrame(g, 120, 200, 34, 64);
            if (view.party[1].visible) {
                g.setColor(16777215);
                for (int i = 0; i < characterNames.length; i++) {
                    g.drawString(characterNames[i], 160, 36 + (i * MainCanvas.lineHeight), 17);
                }
                g.setColor(16776960);
                g.drawString(characterNames[view.currentParty], 160, 36 + (view.currentParty * MainCanvas.lineHeight), 17);
            } else {
                g.setColor(16776960);
                g.drawString(characterNames[0], 160, 36, 17);
            }
        } else {
            // While active, it draws a tab bar with tabs 80 pixels apart from x 20, so tab 2 sits
            // at x 180, and highlights the current tab in yellow before drawing that tab's page.
            MainCanvas.drawFrame(g, 0, 240, 0, headerHeight);
            g.setColor(16777215);
            for (int i = 0; i < tabNames.length; i++) {
                g.drawString(tabNames[i], 20 + (i * 80), 4, 20);
            }
            g.setColor(16776960);
            g.drawString(tabNames[category], 20 + (category * 80), 4, 20);
            int count = 0, id = 0;
            switch (category) {
                case 0:
                    MainCanvas.drawFrame(g, 0, 240, headerHeight, 320);
                    g.setColor(16777215);
                    for (int i = cursor; i < cursor + 6; i++) {
                        g.drawString(statLabels[i], 4, 34 + ((i - cursor) * MainCanvas.lineHeight), 20);
                        g.drawString(statValues[i], 100, 34 + ((i - cursor) * MainCanvas.lineHeight), 20);
                    }
                    break;
                case 1:
                    MainCanvas.drawFrame(g, 0, 240, headerHeight, footerTop);
                    MainCanvas.drawFrame(g, 0, 240, footerTop, 320);
                    g.setColor(16777215);
                    // Skills come from the chosen hero's vector of skill ids. Each row shows entry
                    // 0 of that skill's texts and its cost, and the highlighted skill's remaining
                    // texts are drawn as description lines from y 224.
                    Vector list = view.party[view.currentParty].skills;
                    count = list.size();
                    if (count > rows) {
                        id = 0;
                        for (int i = scroll; i < scroll + rows; i++) {
                            id = ((Integer) list.elementAt(i)).intValue();
                            g.drawString(Player2.SKILL_TEXTS[view.currentParty][id][0], 4, 34 + ((i - scroll) * MainCanvas.lineHeight), 20);
                            g.drawString(String.valueOf(Player2.SKILL_COSTS[view.currentParty][id]), valueX, 34 + ((i - scroll) * MainCanvas.lineHeight), 20);
                        }
                        id = ((Integer) list.elementAt(cursor)).intValue();
                        g.setColor(16776960);
                        g.drawString(Player2.SKILL_TEXTS[view.currentParty][id][0], 4, 34 + ((cursor - scroll) * MainCanvas.lineHeight), 20);

                        g.setColor(16777215);
                        for (int i = 1; i < Player2.SKILL_TEXTS[view.currentParty][id].length; i++) {
                            g.drawString(Player2.SKILL_TEXTS[view.currentParty][id][i], 4, 224 + ((i - 1) * MainCanvas.lineHeight), 20);
                        }
                    } else if (count > 0) {
                        id = 0;
                        for (int i = 0; i < count; i++) {
                            id = ((Integer) list.elementAt(i)).intValue();
                            g.drawString(Player2.SKILL_TEXTS[view.currentParty][id][0], 4, 34 + (i * MainCanvas.lineHeight), 20);
                            g.drawString(String.valueOf(Player2.SKILL_COSTS[view.currentParty][id]), valueX, 34 + (i * MainCanvas.lineHeight), 20);
                        }
                        g.setColor(16776960);
                        id = ((Integer) list.elementAt(cursor)).intValue();
                        g.drawString(Player2.SKILL_TEXTS[view.currentParty][id][0], 4, 34 + (cursor * MainCanvas.lineHeight), 20);

                        g.setColor(16777215);
                        for (int i = 1; i < Player2.SKILL_TEXTS[view.currentParty][id].length; i++) {
                            g.drawString(Player2.SKILL_TEXTS[view.currentParty][id][i], 4, 224 + ((i - 1) * MainCanvas.lineHeight), 20);
                        }
                    } else {
                        g.drawString("暂无技能", 120, 34, 17);
                    }
                    list = null;
                    break;
                case 2:
                    MainCanvas.drawFrame(g, 0, 240, headerHeight, footerTop);
                    MainCanvas.drawFrame(g, 0, 240, footerTop, 320);
                    g.setColor(16777215);
                    // Quests come from EventState.activeEvents ids. Each row shows the quest's
                    // first text, and the highlighted quest's other texts fill the panel from y
                    // 224.
                    count = EventState.activeEvents.size();
                    if (count > rows) {
                        id = 0;
                        for (int i = scroll; i < scroll + rows; i++) {
                            id = ((Integer) EventState.activeEvents.elementAt(i)).intValue();
                            g.drawString(EventState.questTexts[id][0], 4, 34 + ((i - scroll) * MainCanvas.lineHeight), 20);
                        }
                        id = ((Integer) EventState.activeEvents.elementAt(cursor)).intValue();
                        g.setColor(16776960);
                        g.drawString(EventState.questTexts[id][0], 4, 34 + ((cursor - scroll) * MainCanvas.lineHeight), 20);
                        g.setColor(16777215);
                        for (int i = 1; i < EventState.questTexts[id].length; i++) {
                            g.drawString(EventState.questTexts[id][i], 4, 224 + ((i - 1) * MainCanvas.lineHeight), 20);
                        }
                    } else if (count > 0) {
                        id = 0;
                        for (int i = 0; i < count; i++) {
                            id = ((Integer) EventState.activeEvents.elementAt(i)).intValue();
                            g.drawString(EventState.questTexts[id][0], 4, 34 + (i * MainCanvas.lineHeight), 20);
                        }
                        id = ((Integer) EventState.activeEvents.elementAt(cursor)).intValue();
                        g.setColor(16776960);
                        g.drawString(EventState.questTexts[id][0], 4, 34 + (cursor * MainCanvas.lineHeight), 20);

                        g.setColor(16777215);
                        for (int i = 1; i < EventState.questTexts[id].length; i++) {
                            g.drawString(EventState.questTexts[id][i], 4, 224 + ((i - 1) * MainCanvas.lineHeight), 20);
                        }
                    } else {
                        g.drawString("暂无任务", 120, 34, 17);
                    }
                    break;
            }
        }
    }

    /**
     * While inactive, it picks a hero and on select copies that hero's values into statValues
     * before opening the tabs. While active, it switches tabs and moves the cursor in the current
     * tab.
     */
    public static final void handleStatusKey(int keyCode, GameView view, int rows) {
        if (!active) {
            switch (keyCode) {
                case MainCanvas.keyBack:
                    // Back leaves to the pause state and puts the picker back on the first hero.
                    view.state = GameView.STATE_PAUSE;
                    view.currentParty = 0;
                    break;
                case MainCanvas.keySoftLeft:
                case MainCanvas.keySelect:
                case Canvas.KEY_NUM5:
                    statValues[0] = characterNames[view.currentParty];
                    statValues[1] = String.valueOf(view.party[view.currentParty].level);
                    // The hp line shows current hp over the full cap. For example, hp 80 with
                    // maxHp 100, weaponHp 10 and armorHp 5 gives 80/115.
                    statValues[2] =
                            view.party[view.currentParty].hp + "/" + (view.party[view.currentParty].maxHp + view.party[view.currentParty].weaponHp + view.party[view.currentParty].armorHp);
                    statValues[3] = view.party[view.currentParty].energy + "/" + view.party[view.currentParty].maxEnergy;
                    statValues[4] = view.party[view.currentParty].attack + "/" + view.party[view.currentParty].baseAttack;
                    statValues[5] = String.valueOf(view.party[view.currentParty].defense);
                    statValues[6] = String.valueOf(view.party[view.currentParty].exp);
                    // EXP_TABLE is read at level - 1, so level 1 reads entry 0, and the hero's
                    // level must be at least 1.
                    statValues[7] = String.valueOf(Player2.EXP_TABLE[view.party[view.currentParty].level - 1]);
                    // Weapon and armor hold equipment ids, so their names come from itemNames[0].
                    statValues[8] = itemNames[0][view.party[view.currentParty].weapon];
                    statValues[9] = itemNames[0][view.party[view.currentParty].armor];
                    category = 0;
                    scroll = 0;
                    cursor = 0;
                    active = true;
                    break;
                case MainCanvas.keyDown:
                case Canvas.KEY_NUM8:
                    // With the second hero visible, down and up each toggle between heroes 0 and
                    // 1; otherwise the selection stays on hero 0.
                    view.currentParty = view.party[1].visible ? (view.currentParty < 1 ? 1 : 0) : 0;
                    break;
                case MainCanvas.keyUp:
                case Canvas.KEY_NUM2:
                    view.currentParty = view.party[1].visible ? (view.currentParty > 0 ? 0 : 1) : 0;
                    break;
            }
        } else {
            int count = 0;
            switch (keyCode) {
                case MainCanvas.keyBack:
                    // Leaving the tabs resets tab and position, so the next entry starts on the
                    // stat tab at the top.
                    active = false;
                    category = 0;
                    cursor = 0;
                    scroll = 0;
                    break;
                case MainCanvas.keyRight:
                case Canvas.KEY_NUM6:
                    category = category < 2 ? category + 1 : 0;
                    scroll = 0;
                    cursor = scroll;
                    break;
                case MainCanvas.keyLeft:
                case Canvas.KEY_NUM4:
                    category = category > 0 ? category - 1 : 2;
                    scroll = 0;
                    cursor = scroll;
                    break;
                case MainCanvas.keyDown:
                case Canvas.KEY_NUM8:
                    switch (category) {
                        case 0:
                            // The stat tab scrolls by moving cursor up to 4 and keeps scroll at 0,
                            // returning early so the list logic below is skipped.
                            cursor = cursor < statLabels.length - 6 ? cursor + 1 : statLabels.length - 6;
                            scroll = 0;
                            return;
                        case 1:
                            count = view.party[view.currentParty].skills.size();
                            break;
                        case 2:
                            count = EventState.activeEvents.size();
                            break;
                    }

                    // The skill and quest tabs use the same window movement as the other lists,
                    // based on the count of the current tab.
                    if (count > rows) {
                        cursor = cursor < count - 1 ? ++cursor : count - 1;
                        scroll = scroll < count - rows ? ++scroll : count - rows;
                    } else if (count > 0) {
                        cursor = cursor < count - 1 ? ++cursor : count - 1;
                    }
                    break;
                case MainCanvas.keyUp:
                case Canvas.KEY_NUM2:
                    switch (category) {
                        case 0:
                            // On the stat tab, count stays 0, so only this cursor step runs and
                            // the shared step below is skipped. The up case then falls through
                            // into default, which only breaks.
                            cursor = cursor > 0 ? cursor - 1 : 0;
                            break;
                        case 1:
                            count = view.party[view.currentParty].skills.size();
                            break;
                        case 2:
                            count = EventState.activeEvents.size();
                            break;
                    }

                    if (count > 0) {
                        scroll = scroll > 0 ? --scroll : 0;
                        cursor = cursor > 0 ? --cursor : 0;
                    }
                default:
                    break;
            }
        }
    }

    //查看 装备页面
    public static void drawView(Graphics g, int rows, GameView view) {
        MainCanvas.drawFrame(g, 0, 240, 0, headerHeight);
        MainCanvas.drawFrame(g, 0, 240, headerHeight, footerTop);
        MainCanvas.drawFrame(g, 0, 240, footerTop, 320);
        g.setColor(16777215);
        // Same frames and shared list as the sell screen, with the view title for the current tab.
        g.drawString("<   " + "查看" + sellCategories[category] + "   >", 120, 4, 17);
        drawItemList(g, rows);
        if (active) {
            drawUseHint(g, view);
        }
    }

    /**
     * The hero picker appears only when the second hero is visible, with names centred at x 25.
     * The bottom bar always shows the use and back labels.
     */
    public static void drawUseHint(Graphics g, GameView view) {
        if (view.party[1].visible) {
            MainCanvas.drawFrame(g, 0, 50, 246, 296);
            g.setColor(16777215);
            for (int i = 0; i < characterNames.length; i++) {
                g.drawString(characterNames[i], 25, 250 + (i * MainCanvas.lineHeight), 17);
            }
            g.setColor(16776960);
            g.drawString(characterNames[view.currentParty], 25, 250 + (view.currentParty * MainCanvas.lineHeight), 17);
        }

        MainCanvas.drawFrame(g, 0, 240, 296, 320);
        g.setColor(16777215);
        g.drawString("使用", 4, 316, 36);
        g.drawString("返回", 236, 316, 40);
    }

    /**
     * While inactive, it moves through the three item tabs. While active, it equips the
     * highlighted piece or uses the highlighted consumable on the chosen hero, then closes the bar
     * and returns to the top of the list. The list is chosen from category before any key is
     * handled.
     */
    public static void handleUseKey(int keyCode, GameView view, int rows) {
        int count = 0;
        Vector list = null;
        switch (category) {
            case 0:
                list = Player2.equipment;
                break;
            case 1:
                list = Player2.consumables;
                break;
            case 2:
                list = Player2.materials;
                break;
        }
        if (!active) {
            switch (keyCode) {
                case MainCanvas.keyBack:
                    // Back leaves to the pause state and resets tab, position and chosen hero.
                    view.state = GameView.STATE_PAUSE;
                    cursor = 0;
                    scroll = 0;
                    category = 0;
                    view.currentParty = 0;
                    break;
                case MainCanvas.keySoftLeft:
                case MainCanvas.keySelect:
                case Canvas.KEY_NUM5:
                    count = list.size();
                    // Materials cannot be used and an empty tab cannot be selected, so active mode
                    // only opens on equipment or consumables with at least one entry.
                    if (category != 2 && count > 0) {
                        active = true;
                    }
                    break;
                case MainCanvas.keyRight:
                case Canvas.KEY_NUM6:
                    category = category < 2 ? category + 1 : 0;
                    cursor = 0;
                    scroll = 0;
                    break;
                case MainCanvas.keyLeft:
                case Canvas.KEY_NUM4:
                    category = category > 0 ? category - 1 : 2;
                    cursor = 0;
                    scroll = 0;
                    break;
                case MainCanvas.keyDown:
                case Canvas.KEY_NUM8:
                    count = list.size();
                    if (count > rows) {
                        cursor = cursor < count - 1 ? cursor + 1 : count - 1;
                        scroll = scroll < count - rows ? ++scroll : count - rows;
                    } else if (count > 0) {
                        cursor = cursor < count - 1 ? cursor + 1 : count - 1;
                    }
                    break;
                case MainCanvas.keyUp:
                case Canvas.KEY_NUM2:
                    cursor = cursor > 0 ? cursor - 1 : 0;
                    scroll = scroll > 0 ? --scroll : 0;
                    break;
            }
        } else {
            switch (keyCode) {
                case MainCanvas.keyBack:
                    active = false;
                    break;
                case MainCanvas.keySoftLeft:
                case MainCanvas.keySelect:
                case Canvas.KEY_NUM5:
                    int itemIndex = 0;
                    switch (category) {

                        case 0:
                            //装备
                            itemIndex = ((Integer) Player2.equipment.elementAt(cursor)).intValue();
                            // Column 3 is the level requirement. A hero below it gets a message,
                            // and the break leaves the category switch, so the bar still closes
                            // and the list returns to the top.
                            if (view.party[view.currentParty].level < itemStats[category][itemIndex][3]) {
                                MainCanvas.queueMessage("等级不够！");
                                break;
                            }
                            // The chosen piece leaves the list and the piece being replaced is
                            // appended at the end, so the equipment count stays the same after a
                            // swap.
                            Player2.equipment.removeElementAt(cursor);
                            if (itemStats[category][itemIndex][0] == 0) {
                                // 武器
                                Player2.equipment.addElement(new Integer(view.party[view.currentParty].weapon));
                                view.party[view.currentParty].weapon = itemIndex;
                                // A weapon sets weaponHp and clothes set armorHp; the hp cap is
                                // maxHp plus both, and hp above the new cap is cut down to it.
                                view.party[view.currentParty].weaponHp = itemStats[category][itemIndex][4];
                                if (view.party[view.currentParty].hp > view.party[view.currentParty].maxHp
                                        + view.party[view.currentParty].weaponHp
                                        + view.party[view.currentParty].armorHp) {
                                    view.party[view.currentParty].hp = view.party[view.currentParty].maxHp
                                            + view.party[view.currentParty].weaponHp
                                            + view.party[view.currentParty].armorHp;
                                }
                            } else {
                                //衣
                                Player2.equipment.addElement(new Integer(view.party[view.currentParty].armor));
                                // Clothes go through the same swap and clamp as weapons, using
                                // armor and armorHp. For example, hp 140 with maxHp 100, weaponHp
                                // 10 and a new armorHp of 15 gives a cap of 125, so hp becomes
                                // 125.
                                view.party[view.currentParty].armor = itemIndex;
                                view.party[view.currentParty].armorHp = itemStats[category][itemIndex][4];
                                if (view.party[view.currentParty].hp > view.party[view.currentParty].maxHp
                                        + view.party[view.currentParty].weaponHp
                                        + view.party[view.currentParty].armorHp) {
                                    view.party[view.currentParty].hp = view.party[view.currentParty].maxHp
                                            + view.party[view.currentParty].weaponHp
                                            + view.party[view.currentParty].armorHp;
                                }
                            }
                            break;
                        case 1:
                            // 道具
                            itemIndex = ((Integer) list.elementAt(cursor)).intValue();
                            // The id must be a valid consumable row before its count is spent.
                            if (itemIndex >= 0 && itemIndex < itemStats[category].length) {
                                // One unit is spent before the effect is applied. At 0 the id is
                                // removed by value, which also removes it from the position the
                                // cursor read it from.
                                Player2.itemCounts[category][itemIndex]--;
                                if (Player2.itemCounts[category][itemIndex] == 0) {
                                    Player2.consumables.removeElement(new Integer(itemIndex));
                                }
                                switch (itemStats[category][itemIndex][0]) {
                                    case 0:
                                    case 2:
                                        // Types 0 and 2 both add hp up to the cap of maxHp +
                                        // weaponHp + armorHp. For example, hp 90 with a cap of 115
                                        // and item 2 (+120) gives 210, which is over the cap, so
                                        // hp is set to 115.
                                        if (view.party[view.currentParty].hp + itemStats[category][itemIndex][2]
                                                <= view.party[view.currentParty].maxHp + view.party[view.currentParty].weaponHp
                                                + view.party[view.currentParty].armorHp) {
                                            view.party[view.currentParty].hp += itemStats[category][itemIndex][2];
                                        } else {
                                            view.party[view.currentParty].hp = view.party[view.currentParty].maxHp
                                                    + view.party[view.currentParty].weaponHp
                                                    + view.party[view.currentParty].armorHp;
                                        }
                                        break;
                                    case 1:
                                        // Type 1 restores energy up to maxEnergy and never past
                                        // it.
                                        if (view.party[view.currentParty].energy + itemStats[category][itemIndex][2]
                                                <= view.party[view.currentParty].maxEnergy) {
                                            view.party[view.currentParty].energy += itemStats[category][itemIndex][2];
                                        } else {
                                            view.party[view.currentParty].energy = view.party[view.currentParty].maxEnergy;
                                        }
                                        break;

                                }
                            }
                            break;
                    }
                    // Every confirm, whether it equips, uses or is refused, closes the bar and
                    // resets the list position, which keeps the cursor within a list that may have
                    // shrunk.
                    active = false;
                    cursor = 0;
                    scroll = 0;
                    break;
                case MainCanvas.keyDown:
                case Canvas.KEY_NUM8:
                    // Down and up move the chosen hero within the party array bounds; down stays
                    // on hero 0 while the second hero is locked.
                    view.currentParty = view.party[1].visible ? (view.currentParty < view.party.length - 1 ? ++view.currentParty : view.party.length - 1) : 0;
                    break;
                case MainCanvas.keyUp:
                case Canvas.KEY_NUM2:
                    // Up moves the chosen hero toward hero 0 and stops there.
                    view.currentParty = view.currentParty > 0 ? --view.currentParty : 0;
                    break;
            }
        }
        list = null;
    }
}
