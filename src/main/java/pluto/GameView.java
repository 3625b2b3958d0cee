/*
 * Runs one playing session of a two-hero role-playing game as a state machine: paint and keyPress
 * switch on state and pass each frame or key to the matching screen. Long tasks are spread over
 * frames through loadStep, which the new-game and saved-game loaders, map entry, victory and
 * defeat screens share as a step counter and each leaves at 0. Walking moves the leader, counts
 * steps toward random battles, and checks exits and nearby NPCs, whose scripts open dialogs and
 * change EventState flags. Battles pass through input phases in keyPressBattle, then resolveTurn
 * applies damage and hands control between heroes and monsters. Progress is written to and read
 * from record 1 of a record store in one fixed field order.
 */
package pluto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * One instance serves one session, from the first loading frame until release(). Most fields below
 * belong to that session, but icons and rng are static and outlive it, which is why release sets
 * each icon to null by hand.
 */
public class GameView {

    // ---- Screen constants ----
    static final int STATE_WALK = 0;
    static final int STATE_DIALOG = 1;
    static final int STATE_ITEMS = 2;
    static final int STATE_STATUS = 3;
    static final int STATE_BUY = 4;
    static final int STATE_SELL = 5;
    static final int STATE_PAUSE = 6;
    static final int STATE_CRAFT = 7;
    static final int STATE_BATTLE = 8;
    static final int STATE_VICTORY = 10;
    static final int STATE_DEFEAT = 11;
    /**
     * While state holds this value paint only calls resolveTurn, which picks the next state, and
     * keyPress ignores every key.
     */
    static final int STATE_RESOLVE = 12;
    /**
     * Each frame painted in this state first takes one step with the leader, then redraws, then
     * checks exits and, if no exit fired, counts the step toward an encounter.
     */
    static final int STATE_MOVING = 13;
    /**
     * The constructor starts here, so the first paint runs drawNewGameLoading.
     * drawSavedGameLoading is reached only while state equals STATE_LOAD_GAME, and no method in
     * this class assigns that value.
     */
    static final int STATE_NEW_GAME = 14;
    static final int STATE_ENTER_MAP = 15;
    static final int STATE_ENDING = 16;
    static final int STATE_LOAD_GAME = 17;

    /**
     * Built in loading step 1 and used by map entry, walking, menus and release(); every caller
     * dereferences it without a null check, so it must exist before any of those states is
     * reached.
     */
    MapRenderer mapLayer;
    MainCanvas game;
    MusicPlayer music;
    MapScene mapEvent;

    /**
     * Slot 0 is the leader: the view centres on it, direction keys turn it, and exits and NPC
     * checks test its box. Slot 1 is built with party[0] passed in and is put behind the leader
     * with followLeader after each teleport, defeat or load.
     */
    Player2[] party = new Player2[2];

    /**
     * In battle this is a position inside activePartyIndices, not a party slot; the hero it names
     * is the one receiving commands. The pause menu sets it to 0 before opening the status and
     * item screens.
     */
    int currentParty;
    /**
     * Holds Integer party slots of heroes that are visible and have hp above zero. startBattle
     * appends to it, a revive item rebuilds it from scratch in slot order, and resolveTurn removes
     * a hero whose hp drops to zero.
     */
    Vector activePartyIndices = new Vector();
    /**
     * Its meaning depends on the action being chosen: a position in monsterIndices for attacks and
     * most skills, a position in activePartyIndices for hero-targeted skills of slot 1, and a raw
     * party slot when an item is being given.
     */
    int targetIndex;

    /**
     * Twelve reusable NPC objects are created in loading step 4; only the first mapNpcNum of them
     * are considered by checkEvent and drawSprites.
     */
    NpcSprite[] mapNpc = new NpcSprite[12];
    int mapNpcNum;
    /**
     * Ten reusable exit objects are created in loading step 5; checkDoor tests only the first
     * exitNum of them, in array order, and acts on the first hit.
     */
    NpcSprite[] exits = new NpcSprite[10];
    int exitNum;

    /**
     * Two reusable monster slots. In a lone encounter checkEncounter fills only slot 1, which is
     * why drawVictory reads slot 1 for single-fight rewards, the drop table, kinds 16 to 19 and
     * the story step that follows.
     */
    Monster[] monster = new Monster[2];
    /**
     * Set to 2 when both slots fight and to 1 for a lone slot-1 monster; drawVictory uses it to
     * decide whether rewards come from both slots or from slot 1 alone.
     */
    int monsterNum;

    /**
     * Position in monsterIndices of the monster whose attack is in progress during the enemy side
     * of a round.
     */
    int currentMonster;

    /**
     * Integer slots of the monsters still alive in this battle. resolveTurn removes a slot once
     * its hp reaches zero, drawBattleFrame and paintMonsters draw only the slots listed, and an
     * empty list after the player side means victory.
     */
    Vector monsterIndices = new Vector();
    /**
     * Position in activePartyIndices of the hero the acting monster attacks. resolveTurn picks 0
     * or 1 at random when two heroes fight and resets it to 0 when a hero falls or a round ends.
     */
    int monsterTarget;
    /**
     * Current map number. It indexes MapRenderer.placeNames and chooses encounters, exits, NPC
     * scripts, the dialog page and the battle backdrop, so it must stay a valid map index.
     */
    int stage;

    /**
     * Set by startDialog; paint draws the dialog box through mapEvent only while it is true.
     */
    boolean dialogActive;
    /**
     * Cleared by startDialog; while true in STATE_DIALOG paint also calls drawPlayDone, which
     * draws nothing.
     */
    boolean done;

    /**
     * True while heroes are choosing or carrying out actions; keyPressBattle returns at once while
     * it is false, so no key can interrupt the enemy side of a round.
     */
    boolean playerTurn;

    // ---- Layout constants ----
    static final int OFFSET_X = 32;
    /**
     * Battle sprites are drawn with the Graphics origin shifted by OFFSET_X and OFFSET_Y, and
     * every method that shifts it shifts it back by the same amounts before drawing anything else.
     */
    static final int OFFSET_Y = 64;

    static final int FLOOR_Y = 224;

    static final int MAP_CENTER = 112;

    /**
     * Assigned once in the constructor, which Java requires for a final instance field without an
     * initializer.
     */
    private final int FRAME_DELAY;

    /**
     * Step counter shared by both loaders, drawMapEntry, drawVictory and drawDefeat. Each of them
     * expects it at 0 on entry: the loaders reset it when they finish, startgame resets it when
     * map entry ends, and victory and defeat reset it when they leave.
     */
    int loadStep;
    /**
     * Holds one of the STATE_ constants; paint and keyPress dispatch on it, and many methods
     * change it to move between screens.
     */
    int state;
    /**
     * Set true when a loader finishes and false by every exit, by defeat and by beating kind 19.
     * drawMapEntry runs its image release and image load steps only while it is true.
     */
    boolean loaded;

    /**
     * One shared generator for encounters, escapes, drop rolls and monster targeting; each use
     * reduces a fresh nextInt with Math.abs and a modulus.
     */
    static Random rng = new Random();

    /**
     * Loaded per battle by loadBattleBackground and drawn below the top bar; victory, defeat and a
     * successful escape each set it to null.
     */
    Image battleBackground;

    // Ending text
    static String[] endingLines = {"**\u606d\u559c\u60a8\u7206\u673a\u4e86**",
            "\u611f\u8c22\u4f60\u4f7f\u7528\u8fdc\u5c71\u4e91\u5de5\u4f5c",
            "\u5ba4\u7684\u4ea7\u54c1\uff0c\u672c\u5de5\u4f5c\u81ea\u6210",
            "\u7acb\u4ee5\u6765\uff0c\u4e00\u76f4\u4ee5\u79ef\u6781\u7684",
            "\u5de5\u4f5c\u6001\u5ea6\uff0c\u52e4\u6073\u7684\u5de5\u4f5c",
            "\u4f5c\u98ce\uff0c\u672c\u7740\u4e00\u9897\u670d\u52a1\u7684",
            "\u5fc3\u4e3a\u5e7f\u5927\u7528\u6237\u63d0\u4f9b\u5404\u7c7b", "\u5a31\u4e50\u4ea7\u54c1\u3002"};

    int timer;
    int frameCount;

    /**
     * The order of these entries is fixed by keyPressPause and drawMenu: index 5 is the sound
     * toggle whose label gets a suffix, and index 6 ends the session through release().
     */
    static final String[] pauseMenuItems = {"\u7ee7\u7eed\u6e38\u620f", "\u73a9\u5bb6\u72b6\u6001", "\u9053\u5177\u88c5\u5907",
            "\u4fdd\u5b58\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9", "\u97f3\u6548", "\u56de\u4e3b\u83dc\u5355"};

    /**
     * Highlighted pause entry. It wraps in both directions and goes back to 0 when the menu is
     * closed with the back key or entry 0, but not when another screen is opened from it.
     */
    private int pauseMenuIndex;

    /**
     * Battle command cursor used in phase 1: 0 plain attack, 1 skill list, 2 item list, 3 escape.
     * It wraps from 3 to 0 and back, and drawBattle places the cursor icon 60 pixels apart per
     * step.
     */
    int menuIndex;
    /**
     * Selected row of the open skill or item list, counted from the first entry of the whole list
     * rather than from the visible window.
     */
    int listIndex;
    /**
     * First list entry shown in the two-row window drawn under the battle field; it moves together
     * with listIndex.
     */
    int listTop;
    /**
     * Battle input phase: 0 choose which hero acts, 1 choose a command, 2 work in a list or pick a
     * target, 3 action confirmed with the hero's animating flag set. keyPressBattle ignores keys
     * in phase 3.
     */
    int phase;
    /**
     * Only meaningful in phase 2: false while a skill or item list is open, true once a target is
     * being picked, and the same keys do different things in each case.
     */
    boolean choosingTarget;
    /**
     * Steps taken since the last check; checkEncounter acts when it reaches 30 and then puts it
     * back to 0.
     */
    int stepCount;
    /**
     * Scratch list that drawSprites fills and empties on every call, kept as a field so no new
     * Vector is made each frame.
     */
    Vector drawOrder;

    // Byte sizes of the images packed in icon.png
    static final int[] ICON_SIZES = {220, 180, 181, 1990, 837, 465, 813, 1586, 500};
    /**
     * Filled in order by loadIcons, one image per ICON_SIZES entry, and indexed by fixed positions
     * in the drawing code; entries stay null if loading stopped before them.
     */
    static final Image[] icons = new Image[GameView.ICON_SIZES.length];
    // Byte sizes of the images packed in effect.png
    static final int[] EFFECT_SIZES = {1588, 1645, 653, 1707, 336, 519, 817, 247};

    /**
     * Saves use record 1 of this one record store; hasSave, load and save all open it by this
     * name.
     */
    private static String recordStoreName = "pluto";

    /**
     * Leaves state at STATE_NEW_GAME with loadStep 0, so the first paint begins the new-game
     * loader; every other object is built later by that loader.
     */
    public GameView(MainCanvas mid) {
        FRAME_DELAY = 40;
        choosingTarget = false;
        stepCount = 0;
        drawOrder = new Vector();
        game = mid;
        state = STATE_NEW_GAME;
        loadStep = 0;
    }

    // Loading screen for a new game
    public void drawNewGameLoading(Graphics g) {

        // Each call performs one loading step and shows its percentage, so the nine steps are
        // spread over nine painted frames instead of blocking a single one.
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        g.drawString("\u521d\u59cb\u5316\u6e38\u620f", 120, 150, Graphics.TOP | Graphics.HCENTER);

        // Step order carries dependencies: step 3 builds party[1] from party[0], step 7 creates
        // the MusicPlayer that the finishing block below calls, and step 8 creates mapEvent, which
        // drawMapEntry needs in its step 3.
        switch (loadStep) {
        case 0:
            loadIcons();
            g.drawString("10%", 120, 190, Graphics.TOP | Graphics.HCENTER);
            break;
        case 1:
            mapLayer = new MapRenderer();
            g.drawString("20%", 120, 190, Graphics.TOP | Graphics.HCENTER);
            break;
        case 2:
            for (int i = 0; i < monster.length; i++) {
                monster[i] = new Monster();
            }
            g.drawString("30%", 120, 190, Graphics.TOP | Graphics.HCENTER);
            break;
        case 3:
            party[0] = new Player2(0, null);
            party[1] = new Player2(1, party[0]);
            Player2.resetStatics();
            g.drawString("40%", 120, 190, Graphics.TOP | Graphics.HCENTER);
            break;
        case 4:
            for (int i = 0; i < mapNpc.length; i++) {
                mapNpc[i] = new NpcSprite();
            }
            g.drawString("60%", 120, 190, Graphics.TOP | Graphics.HCENTER);
            break;
        case 5:
            for (int i = 0; i < exits.length; i++) {
                exits[i] = new NpcSprite();
            }
            g.drawString("70%", 120, 190, Graphics.TOP | Graphics.HCENTER);
            break;
        case 6:
            NpcSprite.loadNpcImages();
            g.drawString("80%", 120, 190, Graphics.TOP | Graphics.HCENTER);
            break;
        case 7:
            music = new MusicPlayer(this);
            g.drawString("90%", 120, 190, Graphics.TOP | Graphics.HCENTER);
            break;
        case 8:
            mapEvent = new MapScene();
            g.drawString("100%", 120, 190, Graphics.TOP | Graphics.HCENTER);
            break;
        default:
            break;
        }

        // After step 8 the pre-increment makes loadStep 9, so loading ends here: loadStep goes
        // back to 0 for drawMapEntry, loaded becomes true so map images are loaded on entry, and
        // the game starts on map 0.
        if (++loadStep == 9) {
            loadStep = 0;
            loaded = true;
            state = STATE_ENTER_MAP;
            stage = 0;
            music.playSceneMusic(game.soundOn);
        }
    }

    // Loading screen for a saved game
    public void drawSavedGameLoading(Graphics g) {

        // Runs the same nine steps as drawNewGameLoading. The differences are that step 3 also
        // calls load(), and stage is not forced to 0 at the end, so the map number read from the
        // save is the one entered.
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        g.drawString("\u52a0\u8f7d\u6e38\u620f", 120, 150, Graphics.TOP | Graphics.HCENTER);

        switch (loadStep) {
        case 0:
            loadIcons();
            g.drawString("10%", 120, 190, Graphics.TOP | Graphics.HCENTER);
            break;
        case 1:
            mapLayer = new MapRenderer();
            g.drawString("20%", 120, 190, Graphics.TOP | Graphics.HCENTER);
            break;
        case 2:
            for (int i = 0; i < monster.length; i++) {
                monster[i] = new Monster();
            }
            g.drawString("30%", 120, 190, Graphics.TOP | Graphics.HCENTER);
            break;
        case 3:
            party[0] = new Player2(0, null);
            party[1] = new Player2(1, party[0]);
            Player2.resetStatics();
            // load() must run after both heroes exist and after resetStatics, because it
            // overwrites hero fields and Player2's shared lists. If no record store exists, load
            // changes nothing and the freshly built party is kept.
            load();
            g.drawString("40%", 120, 190, Graphics.TOP | Graphics.HCENTER);
            break;
        case 4:
            for (int i = 0; i < mapNpc.length; i++) {
                mapNpc[i] = new NpcSprite();
            }
            g.drawString("60%", 120, 190, Graphics.TOP | Graphics.HCENTER);
            break;
        case 5:
            for (int i = 0; i < exits.length; i++) {
                exits[i] = new NpcSprite();
            }
            g.drawString("70%", 120, 190, Graphics.TOP | Graphics.HCENTER);
            break;
        case 6:
            NpcSprite.loadNpcImages();
            g.drawString("80%", 120, 190, Graphics.TOP | Graphics.HCENTER);
            break;
        case 7:
            music = new MusicPlayer(this);
            g.drawString("90%", 120, 190, Graphics.TOP | Graphics.HCENTER);
            break;
        case 8:
            mapEvent = new MapScene();
            g.drawString("100%", 120, 190, Graphics.TOP | Graphics.HCENTER);
            break;
        default:
            break;
        }

        // Same finishing rule as the new-game loader: reaching 9 ends loading, and loadStep
        // restarts at 0 for the map-entry screen.
        if (++loadStep == 9) {
            loadStep = 0;
            loaded = true;
            state = STATE_ENTER_MAP;
            music.playSceneMusic(game.soundOn);
        }
    }

    /*== destroy the objects ==*/
    public void release() {

        // Expects a completed load: music, mapLayer and both party slots are used here without
        // null checks, and game must still be set.
        drawOrder.removeAllElements();
        music.stop();
        music = null;
        mapEvent = null;
        for (int i = 0; i < party.length; i++) {
            // Each hero's image array is cleared slot by slot before the hero itself is dropped,
            // so the images lose this reference too.
            for (int j = 0; j < party[i].images.length; j++) {
                party[i].images[j] = null;
            }
            party[i] = null;
        }
        for (int i = 0; i < mapNpc.length; i++) {
            mapNpc[i] = null;
        }
        for (int i = 0; i < exits.length; i++) {
            exits[i] = null;
        }
        for (int i = 0; i < monster.length; i++) {
            monster[i] = null;
        }
        for (int i = 0; i < icons.length; i++) {
            icons[i] = null;
        }
        // EventState is reset so the next session starts with fresh story state instead of this
        // session's flags.
        EventState.reset();
        mapLayer.releaseImages();
        mapLayer.mapImage = null;
        System.gc();
        try {
            // If the logo cannot be loaded, backgroundImage keeps its old value.
            game.backgroundImage = Image.createImage("/image/logo.png");
        } catch (IOException localIOException) {
        }

        // Control goes back to the canvas menu with its cursor at 0, and the back reference is
        // dropped; after this, paint and keyPress would fail on game, so this instance must not be
        // used again.
        game.screenState = MainCanvas.stateMenu;
        game.menuIndex = 0;
        game = null;
    }

    // Progress bar shown while entering a map
    public final void drawMapEntry(Graphics g) {

        // Five frames: release old images, load the images for stage, load the map, load the
        // dialog page, then startgame. The bar is drawn before the step runs, so it shows 0, 40,
        // 80, 120 and 160 pixels inside the 200-pixel frame.
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);

        g.setColor(0xFFFFFF);
        // stage must be a valid index into MapRenderer.placeNames.
        g.drawString("\u767b\u9646" +
                     MapRenderer.placeNames[stage], 120, 140, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0x777777);
        g.drawRect(20, 170, 200, 3);
        g.setColor(0xffff00);
        g.fillRect(21, 171, loadStep * 40, 2);

        // The increment happens before the matching case runs, so at step 4 loadStep is already 5
        // when startgame sets it back to 0; that 0 is what the battle and victory screens later
        // rely on.
        switch (loadStep++) {
        case 0:
            // Release and load of map images are skipped while loaded is false; only loadMap and
            // loadPage run in every entry.
            if (loaded) {
                mapLayer.releaseImages();
            }
            break;
        case 1:
            if (loaded) {
                mapLayer.loadImages(stage);
            }
            break;
        case 2:
            mapLayer.loadMap(this);
            break;
        case 3:
            mapEvent.loadPage(stage);
            break;
        case 4:
            startgame();
            break;
        default:
            break;
        }
    }

    public void startgame() {
        // Builds the map image from what drawMapEntry loaded, then hands the screen to walking
        // with loadStep cleared.
        mapLayer.buildMapImage();
        state = STATE_WALK;
        loadStep = 0;
        // Only map 0 has an entry script: while event flag [8][0] equals 3, every entry to map 0
        // puts the leader at (144, 96) facing direction 2, places the follower, and opens dialog
        // 61, which switches state to STATE_DIALOG.
        switch (stage) {
        case 0:
            if (EventState.stateFlags[8][0] == 3) {
                party[0].x = 144;
                party[0].y = 96;
                party[0].direction = 2;
                party[1].followLeader(party[0]);
                startDialog(61, 2, 1);
            }
            break;
        default:
            break;
        }
    }

    // Ending text screen
    public final void drawEnding(Graphics g) {

        g.setColor(0);
        g.fillRect(0, 0, 240, 320);

        g.setColor(0xFFFFFF);
        // When the ending text is longer than the screen, game.menuIndex is the first visible line
        // and keyPressEnding keeps it between 0 and endingLines.length - visibleLines.
        if (endingLines.length > MainCanvas.visibleLines) {
            for (int i = game.menuIndex; i < game.menuIndex + MainCanvas.visibleLines; i++) {
                g.drawString(endingLines[i], OFFSET_X, 10 + (i - game.menuIndex) * MainCanvas.lineHeight, Graphics.TOP |
                             Graphics.LEFT);
            }
        } else {
            for (int i = 0; i < endingLines.length; i++) {
                g.drawString(endingLines[i], OFFSET_X, 10 + i * MainCanvas.lineHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public final void keyPressEnding(int keyCode) {

        // Any confirm or back key ends the session through release(), which returns to the canvas
        // menu.
        switch (keyCode) {
        case MainCanvas.keyBack:
        case MainCanvas.keySoftLeft:
        case MainCanvas.keySelect:
        case Canvas.KEY_NUM5:
            release();
            break;
        case MainCanvas.keyDown:
        case Canvas.KEY_NUM8:
            if (endingLines.length > MainCanvas.visibleLines) {
                game.menuIndex = game.menuIndex < endingLines.length - MainCanvas.visibleLines ? game.menuIndex + 1 :
                                 endingLines.length - MainCanvas.visibleLines;
            } else {
                game.menuIndex = 0;
            }
            break;
        case MainCanvas.keyUp:
        case Canvas.KEY_NUM2:
            // Up stops at 0, the first line.
            game.menuIndex = game.menuIndex > 0 ? game.menuIndex - 1 : 0;
            break;
        default:
            break;
        }
    }

    public void paint(Graphics g) {
        // Several states do work as well as drawing: STATE_RESOLVE runs resolveTurn, STATE_MOVING
        // moves the leader, and the loader and entry states advance loadStep, so these changes
        // happen only as fast as frames are painted.
        switch (state) {
        case STATE_WALK:
            // centerView runs only for walking, dialog and moving; the menu states repaint the
            // view where it was last centred.
            mapLayer.centerView(party[0]);
            mapLayer.paintView(g, this);
            drawHead(g);
            break;
        case STATE_DIALOG:
            mapLayer.centerView(party[0]);
            mapLayer.paintView(g, this);
            drawHead(g);
            if (dialogActive) {
                mapEvent.render(g);
            }
            if (done) {
                drawPlayDone(g);
            }
            break;
        case STATE_ITEMS:
            mapLayer.paintView(g, this);
            drawHead(g);
            drawMenu(g);
            ItemShopScreen.drawView(g, 4, this);
            break;
        case STATE_STATUS:
            mapLayer.paintView(g, this);
            drawHead(g);
            drawMenu(g);
            ItemShopScreen.drawTabs(g, this, 4);
            break;
        case STATE_BUY:
            ItemShopScreen.drawBuy(g, 4);
            break;
        case STATE_SELL:
            ItemShopScreen.drawSell(g, 4);
            break;
        case STATE_PAUSE:
            mapLayer.paintView(g, this);
            drawHead(g);
            drawMenu(g);
            break;
        case STATE_CRAFT:
            ItemShopScreen.drawCraft(g, 2);
            break;
        case STATE_BATTLE:
            drawBattle(g);
            break;
        case STATE_VICTORY:
            drawVictory(g);
            break;
        case STATE_DEFEAT:
            drawDefeat(g);
            break;
        case STATE_RESOLVE:
            // Nothing is drawn in this state; resolveTurn applies the pending results and chooses
            // the next state for the following frame.
            resolveTurn();
            break;
        case STATE_MOVING:
            // The step is taken before drawing so the frame shows the new position. checkDoor may
            // switch to STATE_ENTER_MAP, and in that case the step is not counted toward an
            // encounter.
            party[0].moveStep(this);
            mapLayer.centerView(party[0]);
            mapLayer.paintView(g, this);
            drawHead(g);
            checkDoor();
            if (state != STATE_ENTER_MAP) {
                checkEncounter();
            }
            break;
        case STATE_NEW_GAME:
            drawNewGameLoading(g);
            break;
        case STATE_ENTER_MAP:
            drawMapEntry(g);
            break;
        case STATE_ENDING:
            drawEnding(g);
            break;
        case STATE_LOAD_GAME:
            drawSavedGameLoading(g);
            break;
        default:
            break;
        }
    }

    public void keyPress(int keyCode) {

        // States not listed here, namely both loaders, map entry, victory, defeat and resolve,
        // ignore every key.
        switch (state) {
        case STATE_WALK:
            keyPressWalk(keyCode);
            break;
        case STATE_DIALOG:
            mapEvent.handleKey(keyCode, this);
            break;
        case STATE_ITEMS:
            ItemShopScreen.handleUseKey(keyCode, this, 4);
            break;
        case STATE_STATUS:
            ItemShopScreen.handleStatusKey(keyCode, this, 4);
            break;
        case STATE_BUY:
            ItemShopScreen.handleBuyKey(keyCode, this, 4);
            break;
        case STATE_SELL:
            ItemShopScreen.handleSellKey(keyCode, 4, this);
            break;
        case STATE_PAUSE:
            keyPressPause(keyCode);
            break;
        case STATE_CRAFT:
            ItemShopScreen.handleCraftKey(keyCode, 2, this);
            break;
        case STATE_BATTLE:
            keyPressBattle(keyCode);
            break;
        case STATE_MOVING:
            keyPressMoving(keyCode);
            break;
        case STATE_ENDING:
            keyPressEnding(keyCode);
            break;
        default:
            break;
        }
    }

    public void drawHead(Graphics g) {
        // The clip is reset first because drawLifeBar can leave a narrow gauge clip set from the
        // previous frame, which would cut the top bar.
        g.setClip(0, 0, 240, 320);
        g.drawImage(icons[4], 0, 0, Graphics.TOP | Graphics.LEFT);
        game.drawOutlinedText(g, MapRenderer.placeNames[stage], 30, 6, Graphics.TOP | Graphics.LEFT);
        // Gold is a static Player2 field, shared by both heroes.
        MainCanvas.drawNumber(g, Player2.gold, 176, 10, true);
        drawLifeBar(g);
    }

    public final void drawLifeBar(Graphics g) {
        // The panel starts at y 256. Hero 0's numbers and gauges are always drawn; hero 1's
        // numbers, icon and gauges appear only while party[1].visible is true.
        int top = 256;
        g.drawImage(icons[3], 0, top, Graphics.TOP | Graphics.LEFT);
        MainCanvas.drawNumber(g, party[0].hp, 14 + 55, 11 + top, true);
        MainCanvas.drawNumber(g, party[0].energy, 14 + 55, 33 + top, true);

        if (party[1].visible) {
            MainCanvas.drawNumber(g, party[1].hp, 134 + 55, 11 + top,
                                true);
            MainCanvas.drawNumber(g, party[1].energy, 134 + 55, 33 + top,
                                true);
        }

        g.setColor(0);

        // Black bars cover the lost part of each gauge
        int max = party[0].maxHp + party[0].weaponHp + party[0].armorHp;
        // The hp maximum includes weapon and armour bonuses, the same cap that healing items use.
        // With max 100 and hp 60, filled is 60 * 37 / 100 = 22 and lost is 40 * 37 / 100 = 14, so
        // black covers x 89 to 102 of the gauge.
        int filled = party[0].hp * 37 / max;
        int lost = (max - party[0].hp) * 37 / max;

        // The clip limits the black fill to the 37-by-5 gauge, so a lost value larger than the
        // gauge cannot paint outside it.
        g.setClip(67, 281, 37, 5);
        g.fillRect(67 + filled, 281, lost, 5);

        // The second gauge uses maxEnergy as its maximum, so maxEnergy must be above zero. With
        // maxEnergy 50 and energy 50, lost is 0 and nothing is covered.
        max = party[0].maxEnergy;
        filled = party[0].energy * 37 / max;
        lost = (max - party[0].energy) * 37 / max;

        g.setClip(67, 301, 37, 4);
        g.fillRect(67 + filled, 301, lost, 4);

        // The clip is widened again so the second hero's icon is not cut by the energy-gauge clip.
        g.setClip(0, 0, 240, 320);

        if (party[1].visible) {
            g.drawImage(icons[5], 134, 269, Graphics.TOP | Graphics.LEFT);

            // Hero 1 uses the same formulas as hero 0, shifted 120 pixels right to x 187.
            max = party[1].maxHp + party[1].weaponHp + party[1].armorHp;
            filled = party[1].hp * 37 / max;
            lost = (max - party[1].hp) * 37 / max;

            g.setClip(187, 281, 37, 5);
            g.fillRect(187 + filled, 281, lost, 5);

            max = party[1].maxEnergy;
            filled = party[1].energy * 37 / max;
            lost = (max - party[1].energy) * 37 / max;

            g.setClip(187, 301, 37, 4);
            g.fillRect(187 + filled, 301, lost, 4);
        }
    }

    public void drawPlayDone(Graphics g) {}

    // Victory screen: rewards are handed out on the first frame
    public void drawVictory(Graphics g) {
        // Each frame repaints the battle frame and the heroes; monsters are not drawn on this
        // screen.
        drawBattleFrame(g);
        g.translate(OFFSET_X, OFFSET_Y);
        paintHeroes(g);
        g.translate(-OFFSET_X, -OFFSET_Y);
        // loadStep counts victory frames from 0: the first call grants rewards, later calls only
        // redraw, and because the test below sees the value after the increment, the twelfth call,
        // which raises it to 12, leaves the screen.
        if (loadStep++ == 0) {
            // Effect and attack images are dropped first and collected, freeing memory before the
            // rewards are worked out.
            Monster.attackImage = null;
            Monster.normalAttackImage = null;
            for (int i = 0; i < party.length; i++) {
                party[i].frame = 0;
            }
            Player2.effectImage = null;
            Player2.effectImageC = null;
            Player2.effectImageB = null;
            Player2.effectImageA = null;
            System.gc();
            // Both totals start at 0 and are built from UNIT_TABLE by the branches below.
            int goldGained = 0;
            int expGained = 0;
            // In a two-monster fight, both kinds count toward quests and both add their UNIT_TABLE
            // columns 2 (gold) and 3 (experience). In a single fight only slot 1 counts, matching the
            // slot checkEncounter uses for lone monsters.
            if (monsterNum == 2) {
                for (int i = 0; i < monsterNum; i++) {
                    monster[i].image = null;
                    // Quest counting: while [10][0] is 1, kind 2 adds to [10][1] and kind 3 to
                    // [10][2]; while [12][0] is 1, kind 8 adds to [12][1] and kind 5 to [12][2].
                    // Other kinds count for nothing.
                    if (EventState.stateFlags[10][0] == 1) {
                        switch (monster[i].unitType) {
                        case 2:
                            EventState.stateFlags[10][1]++;
                            break;
                        case 3:
                            EventState.stateFlags[10][2]++;
                            break;
                        default:
                            break;
                        }
                    }
                    if (EventState.stateFlags[12][0] == 1) {
                        switch (monster[i].unitType) {
                        case 5:
                            EventState.stateFlags[12][2]++;
                            break;
                        case 8:
                            EventState.stateFlags[12][1]++;
                            break;
                        default:
                            break;
                        }
                    }
                    // Each defeated slot adds its own gold and experience, so a pair pays the sum
                    // of both kinds.
                    goldGained += Monster.UNIT_TABLE[monster[i].unitType][2];
                    expGained += Monster.UNIT_TABLE[monster[i].unitType][3];
                }
            } else {

                // A lone fight checks only kinds 3 and 5 because checkEncounter's lone branches
                // put kinds 1, 3, 5, 9, 11, 13 or 15 in slot 1, never 2 or 8.
                if (EventState.stateFlags[10][0] == 1 && monster[1].unitType == 3) {
                    EventState.stateFlags[10][2]++;
                }
                if (EventState.stateFlags[12][0] == 1 && monster[1].unitType == 5) {
                    EventState.stateFlags[12][2]++;
                }
                monster[1].image = null;
                goldGained += Monster.UNIT_TABLE[monster[1].unitType][2];
                expGained += Monster.UNIT_TABLE[monster[1].unitType][3];
            }
            // A quest moves from state 1 to 2 once both of its counters reach 5; checkEvent looks
            // for state 2 when the quest's NPC is spoken to.
            if (EventState.stateFlags[10][0] == 1 && EventState.stateFlags[10][1] >= 5
                    && EventState.stateFlags[10][2] >= 5) {
                EventState.stateFlags[10][0] = 2;
            }
            if (EventState.stateFlags[12][0] == 1 && EventState.stateFlags[12][1] >= 5
                    && EventState.stateFlags[12][2] >= 5) {
                EventState.stateFlags[12][0] = 2;
            }
            System.gc();
            // Gold is added before any drop is rolled, and the message queued next reports only
            // this fight's amount.
            Player2.gold += goldGained;

            MainCanvas.queueMessage("\u5f97\u5230" + goldGained + "\u4e24\u94f6\u5b50");

            // Kinds below 16 are regular monsters and get one random drop roll. The drop category
            // is picked with odds of one in three. Categories 0 and 1 then succeed 5% of the time
            // and category 2 succeeds 70% of the time. Overall that makes about 1.7%, 1.7% and
            // 23.3% per fight. The table is chosen by UNIT_TABLE column 5 of the slot-1 monster.
            if (monster[1].unitType < 16) {
                // Only one category is rolled per fight, so a fight can give at most one random
                // drop.
                switch (Math.abs(rng.nextInt()) % 3) {
                case 0:
                    if (Math.abs(rng.nextInt()) % 100 < 5) {
                        int i = 0;

                        // Equipment index by table: table 1 gives index j when j is below 5 and 12
                        // otherwise; tables 2, 3 and 4 each pick one of two fixed indices; any
                        // other table value leaves index 0.
                        switch (Monster.UNIT_TABLE[monster[1].unitType][5]) {
                        case 1:
                            int j = Math.abs(rng.nextInt()) % 10;
                            if (j < 5) {
                                i = j;
                            } else {
                                i += 12;
                            }
                            break;
                        case 2:
                            switch (Math.abs(rng.nextInt()) % 2) {
                            case 0:
                                i = 8;
                                break;
                            case 1:
                                i = 25;
                                break;
                            default:
                                break;
                            }
                            break;
                        case 3:
                            switch (Math.abs(rng.nextInt()) % 2) {
                            case 0:
                                i = 12;
                                break;
                            case 1:
                                i = 29;
                                break;
                            default:
                                break;
                            }
                            break;
                        case 4:
                            switch (Math.abs(rng.nextInt()) % 2) {
                            case 0:
                                i = 16;
                                break;
                            case 1:
                                i = 33;
                                break;
                            default:
                                break;
                            }
                            break;
                        default:
                            break;
                        }
                        // Equipment is not stacked: every drop adds a new entry to
                        // Player2.equipment, so the same index can appear several times.
                        Player2.equipment.addElement(new Integer(i));
                        MainCanvas.queueMessage("\u5f97\u5230" + ItemShopScreen.itemNames[0][i]);
                    }
                    break;
                case 1:
                    if (Math.abs(rng.nextInt()) % 100 < 5) {
                        int i = 0;
                        switch (Monster.UNIT_TABLE[monster[1].unitType][5]) {
                        case 1:
                            switch (Math.abs(rng.nextInt()) % 4) {
                            case 0:
                                i = 0;
                                break;
                            case 1:
                                i = 1;
                                break;
                            case 2:
                                i = 9;
                                break;
                            case 3:
                                i = 10;
                                break;
                            default:
                                break;
                            }
                            break;
                        case 2:
                            switch (Math.abs(rng.nextInt()) % 4) {
                            case 0:
                                i = 2;
                                break;
                            case 1:
                                i = 3;
                                break;
                            case 2:
                                i = 9;
                                break;
                            case 3:
                                i = 10;
                                break;
                            default:
                                break;
                            }
                            break;
                        case 3:
                            switch (Math.abs(rng.nextInt()) % 4) {
                            case 0:
                                i = 4;
                                break;
                            case 1:
                                i = 5;
                                break;
                            case 2:
                                i = 9;
                                break;
                            case 3:
                                i = 10;
                                break;
                            default:
                                break;
                            }
                            break;
                        case 4:
                            // Table 4 gives one of the five indices 6 to 10.
                            i = 6 + Math.abs(rng.nextInt()) % 5;
                            break;
                        default:
                            break;
                        }
                        // Items and materials are stacked: an index is stored once in the Vector,
                        // and its count is kept in itemCounts[1] or itemCounts[2]. The first copy sets the
                        // count to 1 instead of increasing it.
                        if (Player2.consumables.contains(new Integer(i))) {
                            Player2.itemCounts[1][i]++;
                        } else {
                            Player2.consumables.addElement(new Integer(i));
                            Player2.itemCounts[1][i] = 1;
                        }
                        MainCanvas.queueMessage("\u5f97\u5230" + ItemShopScreen.itemNames[1][i]);
                    }
                    break;
                case 2:
                    if (Math.abs(rng.nextInt()) % 100 < 70) {
                        // Starts at 1, which is the result when the table value is outside 1 to 4.
                        // Each table owns a block of three material indices, for example table 3
                        // gives 6, 7 or 8.
                        int i = 1;
                        switch (Monster.UNIT_TABLE[monster[1].unitType][5]) {
                        case 1:
                            i = Math.abs(rng.nextInt()) % 3;
                            break;
                        case 2:
                            i = Math.abs(rng.nextInt()) % 3 + 3;
                            break;
                        case 3:
                            i = Math.abs(rng.nextInt()) % 3 + 6;
                            break;
                        case 4:
                            i = Math.abs(rng.nextInt()) % 3 + 9;
                            break;
                        default:
                            break;
                        }
                        // Materials stack the same way as consumables: the index appears once in
                        // the list and itemCounts[2] holds the count.
                        if (Player2.materials.contains(new Integer(i))) {
                            Player2.itemCounts[2][i]++;
                        } else {
                            Player2.materials.addElement(new Integer(i));
                            Player2.itemCounts[2][i] = 1;
                        }
                        MainCanvas.queueMessage("\u5f97\u5230" + ItemShopScreen.itemNames[2][i]);
                    }
                    break;
                default:
                    break;
                }
            } else {
                // Kinds 16 to 18 skip the random roll and each give five of a fixed set of three
                // materials, added to any stack already held; other kinds of 16 and above give
                // nothing here.
                switch (monster[1].unitType) {
                case 16:
                    if (Player2.materials.contains(new Integer(3))) {
                        Player2.itemCounts[2][3] += 5;
                    } else {
                        Player2.materials.addElement(new Integer(3));
                        Player2.itemCounts[2][3] = 5;
                    }
                    if (Player2.materials.contains(new Integer(4))) {
                        Player2.itemCounts[2][4] += 5;
                    } else {
                        Player2.materials.addElement(new Integer(4));
                        Player2.itemCounts[2][4] = 5;
                    }
                    if (Player2.materials.contains(new Integer(5))) {
                        Player2.itemCounts[2][5] += 5;
                    } else {
                        Player2.materials.addElement(new Integer(5));
                        Player2.itemCounts[2][5] = 5;
                    }
                    MainCanvas.queueMessage("\u5f97\u5230\u4e1d\u7ef8\uff0c\u6960\u6728\uff0c\u94c1\u952d");
                    break;
                case 17:
                    if (Player2.materials.contains(new Integer(6))) {
                        Player2.itemCounts[2][6] += 5;
                    } else {
                        Player2.materials.addElement(new Integer(6));
                        Player2.itemCounts[2][6] = 5;
                    }
                    if (Player2.materials.contains(new Integer(7))) {
                        Player2.itemCounts[2][7] += 5;
                    } else {
                        Player2.materials.addElement(new Integer(7));
                        Player2.itemCounts[2][7] = 5;
                    }
                    if (Player2.materials.contains(new Integer(8))) {
                        Player2.itemCounts[2][8] += 5;
                    } else {
                        Player2.materials.addElement(new Integer(8));
                        Player2.itemCounts[2][8] = 5;
                    }
                    MainCanvas.queueMessage("\u5f97\u5230\u91d1\u7ebf\uff0c\u7ea2\u6728\uff0c\u94f6\u952d");
                    break;
                case 18:
                    if (Player2.materials.contains(new Integer(9))) {
                        Player2.itemCounts[2][9] += 5;
                    } else {
                        Player2.materials.addElement(new Integer(9));
                        Player2.itemCounts[2][9] = 5;
                    }
                    if (Player2.materials.contains(new Integer(10))) {
                        Player2.itemCounts[2][10] += 5;
                    } else {
                        Player2.materials.addElement(new Integer(10));
                        Player2.itemCounts[2][10] = 5;
                    }
                    if (Player2.materials.contains(new Integer(11))) {
                        Player2.itemCounts[2][11] += 5;
                    } else {
                        Player2.materials.addElement(new Integer(11));
                        Player2.itemCounts[2][11] = 5;
                    }
                    MainCanvas.queueMessage("\u5f97\u5230\u5929\u8695\u4e1d,\u7d2b\u6a80\u6728, \u91d1\u952d");
                    break;
                default:
                    break;
                }
            }

            // Experience is shared when both heroes fight
            if (party[1].visible) {
                // Shifting halves the total and drops any odd point, so 15 experience gives each
                // hero 7.
                party[0].gainExp(expGained >> 1);
                party[1].gainExp(expGained >> 1);
            } else {
                party[0].gainExp(expGained);
            }

        } else if (loadStep > 11) {
            // Leaving the screen: the backdrop is dropped, walking resumes, and the slot-1 kind
            // decides which story step follows.
            battleBackground = null;
            loadStep = 0;
            state = STATE_WALK;
            // Kind 16 opens dialog 32 at once, kinds 17 and 18 change the active event list, and
            // kind 19 sends the party back to map 0 through the map-entry screen.
            switch (monster[1].unitType) {
            case 16:
                startDialog(32, 10, 1);
                break;
            case 17:
                EventState.removeEvent(6);
                EventState.addEvent(7);
                break;
            case 18:
                EventState.removeEvent(13);
                break;
            case 19:
                EventState.removeEvent(8);
                stage = 0;
                loadStep = 0;
                loaded = false;
                state = STATE_ENTER_MAP;
                break;
            default:
                break;
            }
            // Scene music restarts after every case, including the jump to map 0.
            music.playSceneMusic(game.soundOn);
        }
    }

    // Defeat screen: after a short pause the party is restored and sent back to the first map
    public void drawDefeat(Graphics g) {
        // Same timing as the victory screen: eleven frames of the last battle picture, with
        // monsters still drawn, and then the twelfth call restores the party.
        if (loadStep++ < 11) {
            drawBattleFrame(g);
            g.translate(OFFSET_X, OFFSET_Y);
            paintMonsters(g);
            paintHeroes(g);
            g.translate(-OFFSET_X, -OFFSET_Y);
        } else {
            // Monster and effect images are dropped here rather than in the first frame because
            // the first eleven frames still draw them.
            for (int i = 0; i < monster.length; i++) {
                monster[i].image = null;
            }
            Monster.attackImage = null;
            Monster.normalAttackImage = null;
            // Half the gold is lost, rounded in the player's favour: 7 gold becomes 7 - 3 = 4.
            Player2.gold -= Player2.gold >> 1;
            for (int i = 0; i < party.length; i++) {
                // Heroes are restored to base hp and maxEnergy, not to the full bonus-inclusive
                // maximum that drawLifeBar uses.
                party[i].hp = party[i].maxHp;
                party[i].energy = party[i].maxEnergy;
                party[i].defense = party[i].baseDefense;
                party[i].attack = party[i].baseAttack;
                party[i].frame = 0;
            }
            Player2.effectImageC = null;
            Player2.effectImageB = null;
            Player2.effectImageA = null;
            Player2.effectImage = null;
            battleBackground = null;
            System.gc();
            // The leader returns to (144, 96) facing direction 2, the same spot startgame uses for
            // the map 0 entry script.
            party[0].direction = 2;
            party[0].x = 144;
            party[0].y = 96;
            party[1].followLeader(party[0]);
            // loaded false means the map-entry screen skips the image release and load steps on
            // this trip to map 0.
            loaded = false;
            stage = 0;
            loadStep = 0;
            state = STATE_ENTER_MAP;
            music.playSceneMusic(game.soundOn);
        }
    }

    public void drawMenu(Graphics g) {
        // The menu frame is drawn over the map and top bar each frame; the status and item screens
        // also draw it behind their own content.
        MainCanvas.drawFrame(g, 0, 120, 32, 256);
        g.setColor(0xFFffFF);
        // Entries sit lineHeight apart starting at y 40, and entry 5 gets one of two suffixes
        // chosen by game.soundOn.
        for (int i = 0; i < pauseMenuItems.length; i++) {
            if (i != 5) {
                g.drawString(pauseMenuItems[i], 60, 40 + i * MainCanvas.lineHeight, Graphics.TOP | Graphics.HCENTER);
            } else if (game.soundOn) {
                g.drawString(pauseMenuItems[i] + " \u5f00", 60, 40 + i * MainCanvas.lineHeight,
                             Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawString(pauseMenuItems[i] + " \u5173", 60, 40 + i * MainCanvas.lineHeight,
                             Graphics.TOP | Graphics.HCENTER);
            }
        }
        // The highlighted entry is drawn a second time in yellow over its white copy, which is why
        // its label must be built the same way as in the loop.
        g.setColor(0xFFff00);
        // pauseMenuIndex is the highlighted entry. Entry 5 shows the sound flag, so its label is
        // built the same way as in the list above.
        if (pauseMenuIndex != 5) {
            g.drawString(pauseMenuItems[pauseMenuIndex], 60, 40 + pauseMenuIndex * MainCanvas.lineHeight,
                         Graphics.TOP | Graphics.HCENTER);
        } else if (game.soundOn) {
            g.drawString(pauseMenuItems[pauseMenuIndex] + " \u5f00", 60, 40 + pauseMenuIndex * MainCanvas.lineHeight,
                         Graphics.TOP | Graphics.HCENTER);
        } else {
            g.drawString(pauseMenuItems[pauseMenuIndex] + " \u5173", 60, 40 + pauseMenuIndex * MainCanvas.lineHeight,
                         Graphics.TOP | Graphics.HCENTER);
        }
    }

    // Pause menu keys
    public void keyPressPause(int keyCode) {
        // Closing the menu restarts scene music, since keyPressWalk stopped it when the menu
        // opened.
        switch (keyCode) {
        case MainCanvas.keyBack:
            pauseMenuIndex = 0;
            state = STATE_WALK;
            music.playSceneMusic(game.soundOn);
            break;
        case MainCanvas.keySoftLeft:
        case MainCanvas.keySelect:
        case Canvas.KEY_NUM5:
            switch (pauseMenuIndex) {
            case 0:
                pauseMenuIndex = 0;
                state = STATE_WALK;
                music.playSceneMusic(game.soundOn);
                break;
            case 1:
                // The status and item screens start on hero 0; paint keeps drawing this menu
                // behind them.
                state = STATE_STATUS;
                currentParty = 0;
                break;
            case 2:
                state = STATE_ITEMS;
                currentParty = 0;
                break;
            case 3:
                // The menu stays open whatever save() returns; only the queued message differs.
                MainCanvas.queueMessage(save() ? "\u4fdd\u5b58\u6210\u529f\uff01" : "\u4fdd\u5b58\u5931\u8d25\uff01");
                break;
            case 4:
                // The current state is stored on the canvas before its screen switches to help.
                game.previousState = state;
                game.screenState = MainCanvas.stateHelp;
                game.scrollOffset = 0;
                break;
            case 5:
                // Only the flag flips here; music is not touched until the menu closes and
                // playSceneMusic reads the flag.
                game.soundOn = !game.soundOn;
                break;
            case 6:
                // Ends the session and returns to the canvas menu; this instance is not used after
                // it.
                release();
                break;
            default:
                break;
            }
            break;
        case MainCanvas.keyDown:
        case Canvas.KEY_NUM8:
            // Down wraps from the last entry to the first, and up below wraps the other way.
            pauseMenuIndex = pauseMenuIndex < pauseMenuItems.length - 1 ? pauseMenuIndex + 1 : 0;
            break;
        case MainCanvas.keyUp:
        case Canvas.KEY_NUM2:
            pauseMenuIndex = pauseMenuIndex > 0 ? pauseMenuIndex - 1 : pauseMenuItems.length - 1;
            break;
        default:
            break;
        }
    }

    // Every 30 steps on a hostile map a battle starts
    public void checkEncounter() {
        // Only steps taken in STATE_MOVING that did not cross an exit are counted. On the
        // thirtieth, stepCount returns to 0 whether or not the map has monsters.
        if (++stepCount == 30) {
            // Both lists may still hold entries from an earlier battle, for example after an
            // escape, so they are cleared before being refilled.
            monsterIndices.removeAllElements();
            activePartyIndices.removeAllElements();
            switch (stage) {
            case 1:
                // Each hostile map flips a coin: heads puts a pair of kinds in slots 0 and 1,
                // tails a single kind in slot 1. Maps 0, 3 and 5 have no case and never start a
                // battle here.
                if (Math.abs(rng.nextInt()) % 2 == 0) {
                    monster[0].setType(0);
                    monster[1].setType(1);
                    // The hit effect is loaded before the battle starts. startBattle copies it
                    // into Monster.attackImage, so this order matters.
                    Monster.normalAttackImage = loadEffect(5);
                    monsterIndices.addElement(new Integer(0));
                    monsterIndices.addElement(new Integer(1));
                    monsterNum = 2;
                } else {
                    monster[1].setType(1);
                    Monster.normalAttackImage = loadEffect(5);
                    monsterIndices.addElement(new Integer(1));
                    monsterNum = 1;
                }
                break;
            case 2:
                if (Math.abs(rng.nextInt()) % 2 == 0) {
                    monster[0].setType(2);
                    monster[1].setType(3);
                    Monster.normalAttackImage = loadEffect(5);
                    monsterIndices.addElement(new Integer(0));
                    monsterIndices.addElement(new Integer(1));
                    monsterNum = 2;
                } else {
                    monster[1].setType(3);
                    Monster.normalAttackImage = loadEffect(5);
                    monsterIndices.addElement(new Integer(1));
                    monsterNum = 1;
                }
                break;
            case 4:
                if (Math.abs(rng.nextInt()) % 2 == 0) {
                    monster[0].setType(4);
                    monster[1].setType(5);
                    Monster.normalAttackImage = loadEffect(5);
                    monsterIndices.addElement(new Integer(0));
                    monsterIndices.addElement(new Integer(1));
                    monsterNum = 2;
                } else {
                    monster[1].setType(5);
                    Monster.normalAttackImage = loadEffect(5);
                    monsterIndices.addElement(new Integer(1));
                    monsterNum = 1;
                }
                break;
            case 6:
                if (Math.abs(rng.nextInt()) % 2 == 0) {
                    monster[0].setType(2);
                    monster[1].setType(3);
                    Monster.normalAttackImage = loadEffect(5);
                    monsterIndices.addElement(new Integer(0));
                    monsterIndices.addElement(new Integer(1));
                    monsterNum = 2;
                } else {
                    monster[1].setType(3);
                    Monster.normalAttackImage = loadEffect(5);
                    monsterIndices.addElement(new Integer(1));
                    monsterNum = 1;
                }
                break;
            case 7:
            case 8:
                if (Math.abs(rng.nextInt()) % 2 == 0) {
                    monster[0].setType(8);
                    monster[1].setType(9);
                    Monster.normalAttackImage = loadEffect(5);
                    monsterIndices.addElement(new Integer(0));
                    monsterIndices.addElement(new Integer(1));
                    monsterNum = 2;
                } else {
                    monster[1].setType(9);
                    Monster.normalAttackImage = loadEffect(5);
                    monsterIndices.addElement(new Integer(1));
                    monsterNum = 1;
                }
                break;
            case 9:
                if (Math.abs(rng.nextInt()) % 2 == 0) {
                    monster[0].setType(10);
                    monster[1].setType(11);
                    Monster.normalAttackImage = loadEffect(5);
                    monsterIndices.addElement(new Integer(0));
                    monsterIndices.addElement(new Integer(1));
                    monsterNum = 2;
                } else {
                    monster[1].setType(11);
                    Monster.normalAttackImage = loadEffect(5);
                    monsterIndices.addElement(new Integer(1));
                    monsterNum = 1;
                }
                break;
            case 10:
                if (Math.abs(rng.nextInt()) % 2 == 0) {
                    monster[0].setType(12);
                    monster[1].setType(13);
                    Monster.normalAttackImage = loadEffect(5);
                    monsterIndices.addElement(new Integer(0));
                    monsterIndices.addElement(new Integer(1));
                    monsterNum = 2;
                } else {
                    monster[1].setType(13);
                    Monster.normalAttackImage = loadEffect(5);
                    monsterIndices.addElement(new Integer(1));
                    monsterNum = 1;
                }
                break;
            case 11:
            case 12:
                if (Math.abs(rng.nextInt()) % 2 == 0) {
                    monster[0].setType(14);
                    monster[1].setType(15);
                    Monster.normalAttackImage = loadEffect(5);
                    monsterIndices.addElement(new Integer(0));
                    monsterIndices.addElement(new Integer(1));
                    monsterNum = 2;
                } else {
                    monster[1].setType(15);
                    Monster.normalAttackImage = loadEffect(5);
                    monsterIndices.addElement(new Integer(1));
                    monsterNum = 1;
                }
                break;
            default:
                stepCount = 0;
                return;
            }
            // startBattle runs only after a case has filled monsterIndices and set the monster
            // kinds.
            startBattle();
            stepCount = 0;
        }
    }

    /**
     * Resets every per-round flag and buff on both heroes. Only heroes who are visible and
     * who still have hp go into activePartyIndices. With a single fighter, phase 1 skips the hero
     * selection step and opens the command menu directly.
     */
    public void startBattle() {
        currentMonster = 0;
        monsterTarget = 0;
        Monster.attackImage = Monster.normalAttackImage;
        currentParty = 0;
        targetIndex = 0;
        // Heroes are appended to activePartyIndices without clearing it first, so the caller must
        // have emptied the list, as checkEncounter does.
        for (int i = 0; i < 2; i++) {
            party[i].itemUsed = false;
            party[i].animating = false;
            party[i].escapeTried = false;
            party[i].effectActive = false;
            party[i].effectPlaying = false;
            party[i].showMarker = false;
            party[i].done = false;
            party[i].attackBoost = false;
            party[i].attackBoostTurns = 0;
            party[i].defenseBoost = false;
            party[i].defenseBoostTurns = 0;
            party[i].phase = 0;
            if (party[i].visible && party[i].hp > 0) {
                activePartyIndices.addElement(new Integer(i));
            }
        }
        // currentParty is 0 here and indexes activePartyIndices, so the pointer starts on the
        // first hero who can fight.
        party[((Integer) activePartyIndices.elementAt(currentParty)).intValue()].showMarker = true;
        if (activePartyIndices.size() > 1) {
            phase = 0;
        } else {
            phase = 1;
        }
        playerTurn = true;
        menuIndex = 0;
        // The backdrop is loaded before the state changes, so the first battle frame draws it.
        loadBattleBackground();
        state = STATE_BATTLE;
        music.playSceneMusic(game.soundOn);
    }

    /**
     * The backdrop is chosen by map. On maps not listed, battleBackground keeps its previous value. A
     * failed load also leaves it unchanged.
     */
    public final void loadBattleBackground() {
        try {
            // Three backdrop files are shared among the maps; each case picks one by map number.
            switch (stage) {
            case 1:
            case 2:
            case 4:
            case 9:
                battleBackground = Image.createImage("/image/2.png");
                break;
            case 3:
            case 7:
            case 8:
            case 12:
                battleBackground = Image.createImage("/image/1.png");
                break;
            case 6:
            case 10:
            case 11:
                battleBackground = Image.createImage("/image/3.png");
                break;
            default:
                break;
            }
        } catch (IOException e) {
        }
    }

    public void drawBattleFrame(Graphics g) {
        // Each living monster shows its head and hp at a fixed place by slot, slot 0 at x 10 and
        // slot 1 at x 130, so a readout disappears once resolveTurn removes that slot from
        // monsterIndices.
        g.drawImage(icons[6], 0, 0, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < monsterIndices.size(); i++) {
            if (((Integer) monsterIndices.elementAt(i)).intValue() == 0) {
                Monster.drawHead(g, monster[0].unitType, 10, 7);
                MainCanvas.drawNumber(g, monster[0].hp, 60, 10, false);
            } else {
                Monster.drawHead(g, monster[1].unitType, 130, 7);
                MainCanvas.drawNumber(g, monster[1].hp, 180, 10, false);
            }
        }
        // The backdrop goes under the top bar at y 32, and the command bar image is drawn at y 224
        // on top of it.
        g.drawImage(battleBackground, 0, 32, Graphics.TOP | Graphics.LEFT);
        g.drawImage(icons[7], 0, 224, Graphics.TOP | Graphics.LEFT);
        drawLifeBar(g);
    }

    public void drawBattle(Graphics g) {
        drawBattleFrame(g);

        g.translate(OFFSET_X, OFFSET_Y);

        // The side whose turn it is is painted last, so its sprites overlap the other side's.
        if (playerTurn) {
            paintMonsters(g);
            paintHeroes(g);
        } else {
            paintHeroes(g);
            paintMonsters(g);
        }
        g.translate(-OFFSET_X, -OFFSET_Y);

        g.setClip(0, 0, 240, 320);
        // Phase 1 draws the cursor under one of four commands, 60 pixels apart from x 44; phase 2
        // draws the open skill or item list unless a target is being chosen. Phases 0 and 3 add
        // nothing here.
        switch (phase) {
        case 1:
            g.setClip(0, 0, 240, 320);
            g.drawImage(icons[0], 44 + 60 * menuIndex, 239, Graphics.TOP | Graphics.LEFT);
            break;
        case 2:
            if (!choosingTarget) {
                switch (menuIndex) {
                case 1: {
                    MainCanvas.drawFrame(g, 0, 240, 256, 320);
                    // Skills belong to the acting hero, so the hero's slot is looked up through
                    // activePartyIndices before reading the list.
                    int member = ((Integer) activePartyIndices.elementAt(currentParty)).intValue();
                    Vector skills = party[member].skills;
                    int skillsSize = skills.size();
                    g.setColor(0xFFFFFF);
                    // With more than two entries only the two rows from listTop are drawn, and the
                    // cursor row is listIndex - listTop; the list keys in keyPressBattle keep that
                    // difference at 0 or 1.
                    if (skillsSize > 2) {
                        for (int i = listTop; i < listTop + 2; i++) {
                            int skillType = ((Integer) skills.elementAt(i)).intValue();
                            int row = i - listTop;
                            g.drawString(Player2.SKILL_TEXTS[member][skillType][0], 4,
                                         260 + row * MainCanvas.lineHeight, Graphics.TOP | Graphics.LEFT);
                            g.drawString(String.valueOf(Player2.SKILL_COSTS[member][skillType]), 120,
                                         260 + row * MainCanvas.lineHeight, Graphics.TOP | Graphics.LEFT);
                        }
                        g.drawImage(icons[0], 90, 262 + (listIndex - listTop) * MainCanvas.lineHeight,
                                    Graphics.TOP | Graphics.LEFT);
                    } else {
                        for (int i = 0; i < skillsSize; i++) {
                            int skillType = ((Integer) skills.elementAt(i)).intValue();
                            g.drawString(Player2.SKILL_TEXTS[member][skillType][0], 4,
                                         260 + i * MainCanvas.lineHeight, Graphics.TOP | Graphics.LEFT);
                            g.drawString(String.valueOf(Player2.SKILL_COSTS[member][skillType]), 120,
                                         260 + i * MainCanvas.lineHeight, Graphics.TOP | Graphics.LEFT);
                        }
                        g.drawImage(icons[0], 90, 262 + listIndex * MainCanvas.lineHeight,
                                    Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                }
                case 2: {
                    MainCanvas.drawFrame(g, 0, 240, 256, 320);
                    int itemsSize = Player2.consumables.size();
                    g.setColor(0xFFFFFF);
                    // Items share one list for both heroes; the number beside each name is its
                    // stack count from itemCounts[1].
                    if (itemsSize > 2) {
                        for (int i = listTop; i < listTop + 2; i++) {
                            int item = ((Integer) Player2.consumables.elementAt(i)).intValue();
                            int row = i - listTop;
                            g.drawString(ItemShopScreen.itemNames[1][item], 4, 260 + row * MainCanvas.lineHeight,
                                         Graphics.TOP | Graphics.LEFT);
                            g.drawString(String.valueOf(Player2.itemCounts[1][item]), 120,
                                         260 + row * MainCanvas.lineHeight, Graphics.TOP | Graphics.LEFT);
                        }
                        g.drawImage(icons[0], 90, 262 + (listIndex - listTop) * MainCanvas.lineHeight,
                                    Graphics.TOP | Graphics.LEFT);
                        // The break skips the short-list loop below, which would otherwise draw
                        // the list a second time.
                        break;
                    }
                    for (int i = 0; i < itemsSize; i++) {
                        int item = ((Integer) Player2.consumables.elementAt(i)).intValue();
                        g.drawString(ItemShopScreen.itemNames[1][item], 4, 260 + i * MainCanvas.lineHeight,
                                     Graphics.TOP | Graphics.LEFT);
                        g.drawString(String.valueOf(Player2.itemCounts[1][item]), 120,
                                     260 + i * MainCanvas.lineHeight, Graphics.TOP | Graphics.LEFT);
                    }
                    g.drawImage(icons[0], 90, 262 + listIndex * MainCanvas.lineHeight, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                default:
                    break;
                }
            }
            break;
        default:
            break;
        }
    }

    private void paintHeroes(Graphics g) {
        // A visible hero is drawn even at zero hp, because this loop checks only visible.
        for (int i = 0; i < party.length; i++) {
            if (party[i].visible) {
                party[i].draw(g, this);
            }
        }
    }

    private void paintMonsters(Graphics g) {
        // Only slots still listed in monsterIndices are drawn, so a defeated monster vanishes once
        // resolveTurn removes it.
        for (int i = 0; i < monsterIndices.size(); i++) {
            monster[((Integer) monsterIndices.elementAt(i)).intValue()].paint(g, this);
        }
    }

    // Battle keys
    public void keyPressBattle(int keyCode) {
        // Keys are ignored for the whole enemy side of a round.
        if (!playerTurn) {
            return;
        }
        // Phase 0 picks which hero acts, phase 1 picks a command, and phase 2 handles lists and
        // targets; phase 3 and any other value ignore keys.
        switch (phase) {
        case 0:
            switch (keyCode) {
            case MainCanvas.keySoftLeft:
            case MainCanvas.keySelect:
            case Canvas.KEY_NUM5: {
                int member = ((Integer) activePartyIndices.elementAt(currentParty)).intValue();
                // A hero who already acted this round cannot be picked again; resolveTurn clears
                // done when a new round begins.
                if (!party[member].done) {
                    party[member].showMarker = false;
                    phase = 1;
                } else {
                    MainCanvas.queueMessage("\u672c\u56de\u5408\u4ed6\u653b\u51fb\u8fc7\u4e86\uff01");
                }
                break;
            }
            case MainCanvas.keyDown:
            case Canvas.KEY_NUM8:
                party[((Integer) activePartyIndices.elementAt(currentParty)).intValue()].showMarker = false;
                // The hero cursor stops at both ends instead of wrapping, and the marker moves
                // with it.
                currentParty = currentParty < activePartyIndices.size() - 1 ? currentParty + 1 :
                               activePartyIndices.size() - 1;
                party[((Integer) activePartyIndices.elementAt(currentParty)).intValue()].showMarker = true;
                break;
            case MainCanvas.keyUp:
            case Canvas.KEY_NUM2:
                party[((Integer) activePartyIndices.elementAt(currentParty)).intValue()].showMarker = false;
                currentParty = currentParty > 0 ? currentParty - 1 : 0;
                party[((Integer) activePartyIndices.elementAt(currentParty)).intValue()].showMarker = true;
                break;
            default:
                break;
            }
            break;
        case 1:
            switch (keyCode) {
            case MainCanvas.keySoftLeft:
            case MainCanvas.keySelect:
            case Canvas.KEY_NUM5:
                switch (menuIndex) {
                case 0: {
                    int member = ((Integer) activePartyIndices.elementAt(currentParty)).intValue();
                    // Plain attack sets skillType 0. Hero slot 0 loads two effect images and slot
                    // 1 loads one, then the first living monster is marked and target choice
                    // starts.
                    party[member].skillType = 0;
                    if (member == 0) {
                        Player2.effectImage = loadEffect(4);
                        Player2.effectImageC = loadEffect(5);
                    } else {
                        Player2.effectImage = loadEffect(5);
                    }
                    targetIndex = 0;
                    monster[((Integer) monsterIndices.elementAt(targetIndex)).intValue()].showMarker = true;
                    party[member].showMarker = false;
                    phase = 2;
                    choosingTarget = true;
                    break;
                }
                case 1:
                    // The skill list opens only if the acting hero has skills, and always starts
                    // at its first entry.
                    if (party[((Integer) activePartyIndices.elementAt(currentParty)).intValue()].skills.size() > 0) {
                        phase = 2;
                        listIndex = 0;
                        listTop = 0;
                        choosingTarget = false;
                    } else {
                        MainCanvas.queueMessage("\u6682\u65e0\u6280\u80fd");
                    }
                    break;
                case 2:
                    // The item list opens only if any consumable is held, and starts at its first
                    // entry.
                    if (Player2.consumables.size() > 0) {
                        phase = 2;
                        listIndex = 0;
                        listTop = 0;
                        choosingTarget = false;
                    } else {
                        MainCanvas.queueMessage("\u6682\u65e0\u7269\u54c1");
                    }
                    break;
                case 3:
                    // Escape is allowed once per hero per round, tracked by escapeTried, which resets
                    // at the end of each round. A success frees every battle image and returns
                    // straight to walking, with no rewards.
                    if (!party[((Integer) activePartyIndices.elementAt(currentParty)).intValue()].escapeTried) {
                        // Half of all escape attempts succeed
                        if (Math.abs(rng.nextInt()) % 2 == 0) {
                            // A successful escape goes straight back to walking, drops every
                            // battle image and the backdrop, and gives no rewards; monsterIndices
                            // and activePartyIndices are left as they are until the next encounter
                            // clears them.
                            state = STATE_WALK;
                            music.playSceneMusic(game.soundOn);
                            for (int i = 0; i < monster.length; i++) {
                                monster[i].image = null;
                            }
                            Monster.normalAttackImage = null;
                            Monster.attackImage = null;
                            Player2.effectImageC = null;
                            Player2.effectImageB = null;
                            Player2.effectImageA = null;
                            Player2.effectImage = null;
                            battleBackground = null;
                            System.gc();
                        } else {
                            // A failed try is remembered for this hero, so another try waits for
                            // the next round.
                            party[((Integer) activePartyIndices.elementAt(currentParty)).intValue()].escapeTried = true;
                            MainCanvas.queueMessage("\u9003\u8dd1\u4e0d\u6210\u529f!");
                        }
                    } else {
                        MainCanvas.queueMessage("\u4e00\u56de\u4f1a\u5141\u8bb8\u4f7f\u7528\u4e00\u6b21!");
                    }
                    break;
                default:
                    break;
                }
                break;
            case MainCanvas.keyRight:
            case Canvas.KEY_NUM6:
                // The command cursor wraps from escape back to attack, and left wraps the other
                // way.
                menuIndex = menuIndex < 3 ? menuIndex + 1 : 0;
                break;
            case MainCanvas.keyLeft:
            case Canvas.KEY_NUM4:
                menuIndex = menuIndex > 0 ? menuIndex - 1 : 3;
                break;
            default:
                break;
            }
            break;
        case 2: {
            // Slot of the hero now acting; both the list and the target branches below use it.
            int member = ((Integer) activePartyIndices.elementAt(currentParty)).intValue();
            switch (menuIndex) {
            case 0:
            case 1:
                // List open: back returns to the command menu and drops loaded effect images and
                // every marker; select pays the cost and starts target choice.
                if (!choosingTarget) {
                    switch (keyCode) {
                    case MainCanvas.keyBack:
                        phase = 1;
                        listIndex = 0;
                        listTop = 0;
                        Player2.effectImage = null;
                        Player2.effectImageC = null;
                        Player2.effectImageB = null;
                        Player2.effectImageA = null;
                        for (int i = 0; i < monsterIndices.size(); i++) {
                            monster[((Integer) monsterIndices.elementAt(i)).intValue()].showMarker = false;
                        }
                        for (int i = 0; i < activePartyIndices.size(); i++) {
                            party[((Integer) activePartyIndices.elementAt(i)).intValue()].showMarker = false;
                        }
                        break;
                    case MainCanvas.keySoftLeft:
                    case MainCanvas.keySelect:
                    case Canvas.KEY_NUM5:
                        switch (member) {
                        case 0:
                            // The cost is checked before anything else is changed. If energy would
                            // go below zero, the skill is refused and the list stays open.
                            if (party[0].energy - Player2.SKILL_COSTS[0][listIndex] >= 0) {
                                // The cost is looked up by list position, while skillType stores
                                // the skill number from the hero's list plus 1, so 0 stays free
                                // for the plain attack.
                                party[0].energy -= Player2.SKILL_COSTS[0][listIndex];
                                choosingTarget = true;
                                targetIndex = 0;
                                party[0].skillType = ((Integer) party[0].skills.elementAt(listIndex)).intValue() + 1;
                                monster[((Integer) monsterIndices.elementAt(targetIndex)).intValue()].showMarker = true;
                                // Effect images are chosen by list position. Positions 2 and 4
                                // mark every living monster at once; the others start with only
                                // the first monster marked.
                                switch (listIndex) {
                                case 0:
                                    Player2.effectImage = loadEffect(0);
                                    break;
                                case 1:
                                    Player2.effectImage = loadEffect(3);
                                    Player2.effectImageC = loadEffect(1);
                                    break;
                                case 2:
                                    Player2.effectImage = loadEffect(3);
                                    Player2.effectImageC = loadEffect(0);
                                    for (int i = 0; i < monsterIndices.size(); i++) {
                                        monster[((Integer) monsterIndices.elementAt(i)).intValue()].showMarker = true;
                                    }
                                    break;
                                case 3:
                                    Player2.effectImage = loadEffect(4);
                                    Player2.effectImageC = loadEffect(5);
                                    break;
                                case 4:
                                    Player2.effectImageC = loadEffect(3);
                                    Player2.effectImageB = loadEffect(4);
                                    Player2.effectImageA = loadEffect(6);
                                    // effectImage shares the image loaded into effectImageC.
                                    Player2.effectImage = Player2.effectImageC;
                                    for (int i = 0; i < monsterIndices.size(); i++) {
                                        monster[((Integer) monsterIndices.elementAt(i)).intValue()].showMarker = true;
                                    }
                                    break;
                                default:
                                    break;
                                }
                            } else {
                                MainCanvas.queueMessage("\u5185\u529b\u4e0d\u8db3\u4e86\uff01");
                            }
                            break;
                        case 1:
                            // For hero slot 1, positions 0 to 2 mark heroes and positions 3 and 4
                            // mark the first monster.
                            if (party[1].energy - Player2.SKILL_COSTS[1][listIndex] >= 0) {
                                party[1].energy -= Player2.SKILL_COSTS[1][listIndex];
                                choosingTarget = true;
                                targetIndex = 0;
                                party[1].skillType = ((Integer) party[1].skills.elementAt(listIndex)).intValue() + 1;
                                switch (listIndex) {
                                case 0:
                                    Player2.effectImage = loadEffect(7);
                                    party[((Integer) activePartyIndices.elementAt(currentParty)).intValue()].showMarker = true;
                                    // Here targetIndex becomes a position in activePartyIndices,
                                    // the same list the marker was set through.
                                    targetIndex = currentParty;
                                    break;
                                case 1:
                                    Player2.effectImage = loadEffect(1);
                                    for (int i = 0; i < activePartyIndices.size(); i++) {
                                        party[((Integer) activePartyIndices.elementAt(i)).intValue()].showMarker = true;
                                    }
                                    break;
                                case 2:
                                    Player2.effectImage = loadEffect(3);
                                    for (int i = 0; i < activePartyIndices.size(); i++) {
                                        party[((Integer) activePartyIndices.elementAt(i)).intValue()].showMarker = true;
                                    }
                                    break;
                                case 3:
                                    Player2.effectImage = loadEffect(2);
                                    monster[((Integer) monsterIndices.elementAt(targetIndex)).intValue()].showMarker = true;
                                    break;
                                case 4:
                                    Player2.effectImage = loadEffect(0);
                                    monster[((Integer) monsterIndices.elementAt(targetIndex)).intValue()].showMarker = true;
                                    break;
                                default:
                                    break;
                                }
                            } else {
                                MainCanvas.queueMessage("\u5185\u529b\u4e0d\u8db3\u4e86\uff01");
                            }
                            break;
                        default:
                            break;
                        }
                        break;
                    case MainCanvas.keyDown:
                    case Canvas.KEY_NUM8: {
                        // Down moves the selection and the window together. With four skills the
                        // pair goes 0/0, 1/1, 2/2 and then 3/2, so the cursor ends on the lower
                        // row.
                        int size = party[member].skills.size();
                        listIndex = listIndex < size - 1 ? listIndex + 1 : size - 1;
                        if (size > 2) {
                            listTop = listTop < size - 2 ? listTop + 1 : size - 2;
                        }
                        break;
                    }
                    case MainCanvas.keyUp:
                    case Canvas.KEY_NUM2:
                        // Up lowers both values and stops each at 0.
                        listIndex = listIndex > 0 ? listIndex - 1 : 0;
                        listTop = listTop > 0 ? listTop - 1 : 0;
                        break;
                    default:
                        break;
                    }
                    break;
                }
                // Choosing the target of an attack or skill
                switch (keyCode) {
                // Confirming clears every marker, moves to phase 3 and sets the hero's animating
                // flag; no hp changes here.
                case MainCanvas.keySoftLeft:
                case MainCanvas.keySelect:
                case Canvas.KEY_NUM5:
                    for (int i = 0; i < monsterIndices.size(); i++) {
                        monster[((Integer) monsterIndices.elementAt(i)).intValue()].showMarker = false;
                    }
                    for (int i = 0; i < activePartyIndices.size(); i++) {
                        party[((Integer) activePartyIndices.elementAt(i)).intValue()].showMarker = false;
                    }
                    phase = 3;
                    party[member].animating = true;
                    choosingTarget = false;
                    break;
                case MainCanvas.keyDown:
                case Canvas.KEY_NUM8:
                    // The target cursor moves only for skill types that single out one target;
                    // other types keep their preset markers and ignore up and down. Kind 0 reads
                    // party[0].skillType and kind 1 reads party[1].skillType.
                    switch (party[member].kind) {
                    case 0:
                        switch (party[0].skillType) {
                        case 0:
                        case 1:
                        case 2:
                        case 4:
                            monster[((Integer) monsterIndices.elementAt(targetIndex)).intValue()].showMarker = false;
                            targetIndex = targetIndex < monsterIndices.size() - 1 ? targetIndex + 1 :
                                          monsterIndices.size() - 1;
                            monster[((Integer) monsterIndices.elementAt(targetIndex)).intValue()].showMarker = true;
                            break;
                        default:
                            break;
                        }
                        break;
                    case 1:
                        switch (party[1].skillType) {
                        case 0:
                        case 4:
                        case 5:
                            monster[((Integer) monsterIndices.elementAt(targetIndex)).intValue()].showMarker = false;
                            targetIndex = targetIndex < monsterIndices.size() - 1 ? targetIndex + 1 :
                                          monsterIndices.size() - 1;
                            monster[((Integer) monsterIndices.elementAt(targetIndex)).intValue()].showMarker = true;
                            break;
                        case 1:
                            // For kind 1, skill type 1 moves a hero marker through
                            // activePartyIndices instead of a monster marker.
                            party[((Integer) activePartyIndices.elementAt(targetIndex)).intValue()].showMarker = false;
                            targetIndex = targetIndex < activePartyIndices.size() - 1 ? targetIndex + 1 :
                                          activePartyIndices.size() - 1;
                            party[((Integer) activePartyIndices.elementAt(targetIndex)).intValue()].showMarker = true;
                            break;
                        default:
                            break;
                        }
                        break;
                    default:
                        break;
                    }
                    break;
                case MainCanvas.keyUp:
                case Canvas.KEY_NUM2:
                    switch (party[member].kind) {
                    case 0:
                        switch (party[0].skillType) {
                        case 0:
                        case 1:
                        case 2:
                        case 4:
                            monster[((Integer) monsterIndices.elementAt(targetIndex)).intValue()].showMarker = false;
                            targetIndex = targetIndex > 0 ? targetIndex - 1 : 0;
                            monster[((Integer) monsterIndices.elementAt(targetIndex)).intValue()].showMarker = true;
                            break;
                        default:
                            break;
                        }
                        break;
                    case 1:
                        switch (party[1].skillType) {
                        case 0:
                        case 4:
                        case 5:
                            monster[((Integer) monsterIndices.elementAt(targetIndex)).intValue()].showMarker = false;
                            targetIndex = targetIndex > 0 ? targetIndex - 1 : 0;
                            monster[((Integer) monsterIndices.elementAt(targetIndex)).intValue()].showMarker = true;
                            break;
                        case 1:
                            party[((Integer) activePartyIndices.elementAt(targetIndex)).intValue()].showMarker = false;
                            targetIndex = targetIndex > 0 ? targetIndex - 1 : 0;
                            party[((Integer) activePartyIndices.elementAt(targetIndex)).intValue()].showMarker = true;
                            break;
                        default:
                            break;
                        }
                        break;
                    default:
                        break;
                    }
                    break;
                default:
                    break;
                }
                break;
            case 2:
                // Item list open: back closes it, select starts choosing which hero gets the item,
                // and up and down move the list.
                if (!choosingTarget) {
                    switch (keyCode) {
                    case MainCanvas.keyBack:
                        phase = 1;
                        listIndex = 0;
                        listTop = 0;
                        break;
                    case MainCanvas.keySoftLeft:
                    case MainCanvas.keySelect:
                    case Canvas.KEY_NUM5:
                        // One item per hero per round: itemUsed blocks a second use until
                        // resolveTurn clears it at the start of a new round.
                        if (!party[member].itemUsed) {
                            // Target choice begins on the acting hero, and targetIndex here is a
                            // party slot, not a list position, so a fallen hero can be chosen for
                            // a revive.
                            targetIndex = member;
                            party[member].showMarker = true;
                            choosingTarget = true;
                        } else {
                            MainCanvas.queueMessage("\u4e00\u56de\u4f1a\u4f7f\u7528\u4e00\u6b21\uff01");
                        }
                        break;
                    case MainCanvas.keyDown:
                    case Canvas.KEY_NUM8: {
                        int size = Player2.consumables.size();
                        listIndex = listIndex < size - 1 ? listIndex + 1 : size - 1;
                        if (size > 2) {
                            listTop = listTop < size - 2 ? listTop + 1 : size - 2;
                        }
                        break;
                    }
                    case MainCanvas.keyUp:
                    case Canvas.KEY_NUM2:
                        listIndex = listIndex > 0 ? listIndex - 1 : 0;
                        listTop = listTop > 0 ? listTop - 1 : 0;
                        break;
                    default:
                        break;
                    }
                    break;
                }
                // Choosing the hero who receives the item
                switch (keyCode) {
                // Back closes target choice but keeps the item list open.
                case MainCanvas.keyBack:
                    choosingTarget = false;
                    party[targetIndex].showMarker = false;
                    break;
                case MainCanvas.keySoftLeft:
                case MainCanvas.keySelect:
                case Canvas.KEY_NUM5: {
                    // The item is read by list position before its effect is applied.
                    int item = ((Integer) Player2.consumables.elementAt(listIndex)).intValue();
                    boolean used = false;
                    // Column 0 of itemStats is the effect kind and column 2 the amount: 0 adds hp
                    // and 1 adds energy, both refused on a fallen hero, while 2 adds hp with no
                    // such check.
                    switch (ItemShopScreen.itemStats[1][item][0]) {
                    case 0:
                        if (party[targetIndex].hp > 0) {
                            // The hp cap includes weapon and armour bonuses. With cap 120, hp 100
                            // and amount 50, the sum 150 is over the cap, so hp becomes 120.
                            if (party[targetIndex].hp + ItemShopScreen.itemStats[1][item][2]
                                    <= party[targetIndex].maxHp + party[targetIndex].weaponHp + party[targetIndex].armorHp) {
                                party[targetIndex].hp += ItemShopScreen.itemStats[1][item][2];
                            } else {
                                party[targetIndex].hp = party[targetIndex].maxHp + party[targetIndex].weaponHp
                                        + party[targetIndex].armorHp;
                            }
                            used = true;
                        } else {
                            MainCanvas.queueMessage("\u4ed6\u5df2\u7ecf\u6b7b\u4ea1\u4e86\uff01");
                            used = false;
                        }
                        break;
                    case 1:
                        if (party[targetIndex].hp > 0) {
                            // Energy is capped at maxEnergy alone, with no bonuses added.
                            if (party[targetIndex].energy + ItemShopScreen.itemStats[1][item][2] <= party[targetIndex].maxEnergy) {
                                party[targetIndex].energy += ItemShopScreen.itemStats[1][item][2];
                            } else {
                                party[targetIndex].energy = party[targetIndex].maxEnergy;
                            }
                            used = true;
                        } else {
                            MainCanvas.queueMessage("\u4ed6\u5df2\u7ecf\u6b7b\u4ea1\u4e86\uff01");
                            used = false;
                        }
                        break;
                    case 2:
                        // Revive: the fighting list is rebuilt
                        used = true;
                        if (party[targetIndex].hp + ItemShopScreen.itemStats[1][item][2]
                                <= party[targetIndex].maxHp + party[targetIndex].weaponHp + party[targetIndex].armorHp) {
                            party[targetIndex].hp += ItemShopScreen.itemStats[1][item][2];
                        } else {
                            party[targetIndex].hp = party[targetIndex].maxHp + party[targetIndex].weaponHp
                                    + party[targetIndex].armorHp;
                        }
                        // The list is rebuilt from scratch in slot order, which also works when
                        // the target was already alive.
                        activePartyIndices.removeAllElements();
                        for (int i = 0; i < party.length; i++) {
                            if (party[i].visible && party[i].hp > 0) {
                                activePartyIndices.addElement(new Integer(i));
                            }
                        }
                        break;
                    default:
                        break;
                    }
                    // A refused item changes nothing: the target choice stays open and the stack
                    // is untouched.
                    if (used) {
                        choosingTarget = false;
                        party[targetIndex].showMarker = false;
                        // effectValue is set to the item amount, which may be more than the hp
                        // actually gained when the cap applied.
                        party[targetIndex].effectValue = ItemShopScreen.itemStats[1][item][2];
                        party[targetIndex].effectActive = true;
                        party[member].itemUsed = true;
                        // The hero's turn does not end: the command menu reopens for the same
                        // hero, who can still attack, use a skill or try to escape.
                        phase = 1;
                        listIndex = 0;
                        listTop = 0;
                        menuIndex = 0;
                        // The count drops first, and the index leaves the item list only when none
                        // are left, keeping the list and itemCounts[1] in step.
                        if (--Player2.itemCounts[1][item] == 0) {
                            Player2.consumables.removeElement(new Integer(item));
                        }
                    }
                    break;
                }
                case MainCanvas.keyDown:
                case Canvas.KEY_NUM8:
                    party[targetIndex].showMarker = false;
                    // Moves over the raw party slots 0 and 1, stopping at both ends.
                    targetIndex = targetIndex < party.length - 1 ? targetIndex + 1 : party.length - 1;
                    party[targetIndex].showMarker = true;
                    break;
                case MainCanvas.keyUp:
                case Canvas.KEY_NUM2:
                    party[targetIndex].showMarker = false;
                    targetIndex = targetIndex > 0 ? targetIndex - 1 : 0;
                    party[targetIndex].showMarker = true;
                    break;
                default:
                    break;
                }
                break;
            default:
                break;
            }
            break;
        }
        default:
            break;
        }
    }

    // Applies pending damage and hands the turn to the next fighter
    public void resolveTurn() {
        // Player side: subtract each monster's pending damage. If monsters remain, give control to
        // the next hero not done; if every hero is done, end the round and let a monster act. With
        // no monsters left, the state becomes victory.
        if (playerTurn) {
            int i = 0;
            // i advances only when the monster survives, because removing an entry shifts the next
            // one into position i. With slots [0, 1] and slot 0 dying, the list becomes [1] and i
            // stays 0 to check slot 1.
            while (i < monsterIndices.size()) {
                int m = ((Integer) monsterIndices.elementAt(i)).intValue();
                monster[m].hp -= monster[m].damage;
                monster[m].damage = 0;
                monster[m].state = Monster.STATE_IDLE;
                if (monster[m].hp <= 0) {
                    monster[m].hp = 0;
                    monster[m].state = Monster.STATE_DEAD;
                    monsterIndices.removeElementAt(i);
                    continue;
                }
                i++;
            }
            if (monsterIndices.size() != 0) {
                boolean found = false;
                // The first hero not yet done receives the marker and control; phase 0 lets the
                // player confirm that hero or switch.
                for (int k = 0; k < activePartyIndices.size(); k++) {
                    int member = ((Integer) activePartyIndices.elementAt(k)).intValue();
                    if (party[member].done) {
                        continue;
                    }
                    currentParty = k;
                    party[member].showMarker = true;
                    state = STATE_BATTLE;
                    phase = 0;
                    menuIndex = 0;
                    found = true;
                    break;
                }
                if (!found) {
                    // Round end: a stun or weaken counter above 0 is lowered, and one already at 0
                    // clears its flag instead. A stunTurns of 1 keeps the monster stunned this
                    // round and frees it next round. actor ends as the last listed monster with no
                    // stun left.
                    boolean monsterActs = false;
                    int actor = 0;
                    for (int k = 0; k < monsterIndices.size(); k++) {
                        int m = ((Integer) monsterIndices.elementAt(k)).intValue();
                        if (monster[m].weakenTurns > 0) {
                            monster[m].weakenTurns--;
                        } else {
                            monster[m].weakened = false;
                        }
                        if (monster[m].stunTurns > 0) {
                            monster[m].stunTurns--;
                        } else {
                            monster[m].stunned = false;
                            monsterActs = true;
                            actor = k;
                        }
                        monster[m].state = Monster.STATE_IDLE;
                        monster[m].acted = false;
                        monster[m].attacking = false;
                        monster[m].showMarker = false;
                        monster[m].damage = 0;
                        monster[m].frameIndex = 0;
                    }
                    // Boosts wear off the same way, with attack and defense going back to base
                    // values once the counter is at 0; every per-round hero flag is cleared.
                    for (int k = 0; k < activePartyIndices.size(); k++) {
                        int member = ((Integer) activePartyIndices.elementAt(k)).intValue();
                        if (party[member].attackBoostTurns > 0) {
                            party[member].attackBoostTurns--;
                        } else {
                            party[member].attackBoost = false;
                            party[member].attack = party[member].baseAttack;
                        }
                        if (party[member].defenseBoostTurns > 0) {
                            party[member].defenseBoostTurns--;
                        } else {
                            party[member].defenseBoost = false;
                            party[member].defense = party[member].baseDefense;
                        }
                        party[member].phase = 0;
                        party[member].itemUsed = false;
                        party[member].done = false;
                        party[member].escapeTried = false;
                        party[member].animating = false;
                        party[member].showMarker = false;
                        party[member].effectValue = 0;
                    }
                    // If any monster can act, control passes to it; if every monster is stunned, a
                    // new player round begins at once.
                    if (monsterActs) {
                        playerTurn = false;
                        currentMonster = actor;
                        int m = ((Integer) monsterIndices.elementAt(currentMonster)).intValue();
                        monster[m].chooseAttack(this);
                        monster[m].attacking = true;
                        // rng.nextInt() % 2 is -1, 0 or 1, so Math.abs gives 0 or 1; a single hero
                        // is always target 0.
                        if (activePartyIndices.size() == 1) {
                            monsterTarget = 0;
                        } else if (Math.abs(rng.nextInt() % 2) == 0) {
                            monsterTarget = 1;
                        } else {
                            monsterTarget = 0;
                        }
                        currentParty = 0;
                    } else {
                        playerTurn = true;
                        currentParty = 0;
                        int member = ((Integer) activePartyIndices.elementAt(currentParty)).intValue();
                        party[member].showMarker = true;
                        currentMonster = 0;
                        phase = 0;
                        menuIndex = 0;
                    }
                    targetIndex = 0;
                    state = STATE_BATTLE;
                }
                return;
            }
            state = STATE_VICTORY;
        } else {
            // Enemy side: each hero loses effectValue, which holds the pending damage in this
            // phase, and a hero at zero hp leaves activePartyIndices.
            int i = 0;
            while (i < activePartyIndices.size()) {
                int member = ((Integer) activePartyIndices.elementAt(i)).intValue();
                party[member].hp -= party[member].effectValue;
                if (party[member].hp <= 0) {
                    party[member].hp = 0;
                    party[member].effectValue = 0;
                    party[member].phase = 2;
                    // The same rule as the monster loop applies: a fallen hero leaves
                    // activePartyIndices and i stays put, so the shifted entry is still examined.
                    // The monsters still to act this round turn on the first hero left.
                    activePartyIndices.removeElementAt(i);
                    monsterTarget = 0;
                    continue;
                }
                i++;
            }
            if (activePartyIndices.size() != 0) {
                boolean found = false;
                // The next listed monster that has neither acted nor been stunned attacks; its
                // frames restart from 0 and it chooses an attack.
                for (int k = 0; k < monsterIndices.size(); k++) {
                    int m = ((Integer) monsterIndices.elementAt(k)).intValue();
                    if (monster[m].acted || monster[m].stunned) {
                        continue;
                    }
                    currentMonster = k;
                    state = STATE_BATTLE;
                    monster[m].frameIndex = 0;
                    monster[m].chooseAttack(this);
                    monster[m].attacking = true;
                    found = true;
                    break;
                }
                // No monster is left to act: counters and boosts tick exactly as in the player
                // branch, and the first listed hero starts the new player round in phase 0.
                if (!found) {
                    playerTurn = true;
                    phase = 0;
                    menuIndex = 0;
                    for (int k = 0; k < monsterIndices.size(); k++) {
                        int m = ((Integer) monsterIndices.elementAt(k)).intValue();
                        if (monster[m].weakenTurns > 0) {
                            monster[m].weakenTurns--;
                        } else {
                            monster[m].weakened = false;
                        }
                        if (monster[m].stunTurns > 0) {
                            monster[m].stunTurns--;
                        } else {
                            monster[m].stunned = false;
                        }
                        monster[m].state = Monster.STATE_IDLE;
                        monster[m].acted = false;
                        monster[m].attacking = false;
                        monster[m].showMarker = false;
                        monster[m].frameIndex = 0;
                    }
                    for (int k = 0; k < activePartyIndices.size(); k++) {
                        int member = ((Integer) activePartyIndices.elementAt(k)).intValue();
                        if (party[member].attackBoostTurns > 0) {
                            party[member].attackBoostTurns--;
                        } else {
                            party[member].attackBoost = false;
                            party[member].attack = party[member].baseAttack;
                        }
                        if (party[member].defenseBoostTurns > 0) {
                            party[member].defenseBoostTurns--;
                        } else {
                            party[member].defenseBoost = false;
                            party[member].defense = party[member].baseDefense;
                        }
                        party[member].phase = 0;
                        party[member].itemUsed = false;
                        party[member].done = false;
                        party[member].escapeTried = false;
                        party[member].animating = false;
                        party[member].showMarker = false;
                        party[member].effectValue = 0;
                    }
                    currentParty = 0;
                    int member = ((Integer) activePartyIndices.elementAt(currentParty)).intValue();
                    party[member].showMarker = true;
                    currentMonster = 0;
                    targetIndex = 0;
                    monsterTarget = 0;
                    state = STATE_BATTLE;
                }
                return;
            }
            // No hero left standing, so the defeat screen follows.
            state = STATE_DEFEAT;
        }
    }

    // Walking keys on the map
    public void keyPressWalk(int keyCode) {
        // Directions are 0 left, 1 right, 2 up and 3 down. A direction key enters STATE_MOVING,
        // where paint takes one step per frame until keyPressMoving receives key code 0.
        switch (keyCode) {
        case MainCanvas.keySoftLeft:
        case MainCanvas.keySelect:
        case Canvas.KEY_NUM5:
            checkEvent();
            break;
        case MainCanvas.keyRight:
        case Canvas.KEY_NUM6:
            state = STATE_MOVING;
            party[0].direction = 1;
            break;
        case MainCanvas.keyLeft:
        case Canvas.KEY_NUM4:
            state = STATE_MOVING;
            party[0].direction = 0;
            break;
        case MainCanvas.keyDown:
        case Canvas.KEY_NUM8:
            state = STATE_MOVING;
            party[0].direction = 3;
            break;
        case MainCanvas.keyUp:
        case Canvas.KEY_NUM2:
            state = STATE_MOVING;
            party[0].direction = 2;
            break;
        case Canvas.KEY_STAR:
            // Music stops while the pause menu is open; keyPressPause restarts it when the menu
            // closes.
            state = STATE_PAUSE;
            music.stop();
            break;
        default:
            break;
        }
    }

    public void keyPressMoving(int keyCode) {
        switch (keyCode) {
        // Only key code 0 is handled: both heroes' walk frames return to 0 and walking resumes.
        case 0:
            for (int i = 0; i < party.length; i++) {
                party[i].frame = 0;
            }
            state = STATE_WALK;
            break;
        default:
            break;
        }
    }

    // Talks to the NPC in front of the leader
    public void checkEvent() {
        // The NPC must be visible and its box must overlap the leader's: half the NPC width either
        // side of its x, and its full height above its y, which acts as its bottom edge. Only the
        // first overlapping NPC is handled, even when its map and kind have no script.
        for (int i = 0; i < mapNpcNum; i++) {
            if (mapNpc[i].visible
                    && mapNpc[i].x - (NpcSprite.npcSizes[mapNpc[i].kind][0] >> 1) <= party[0].x + party[0].frameWidth
                    && mapNpc[i].x + (NpcSprite.npcSizes[mapNpc[i].kind][0] >> 1) >= party[0].x
                    && mapNpc[i].y - NpcSprite.npcSizes[mapNpc[i].kind][1] <= party[0].y + party[0].frameHeight
                    && mapNpc[i].y >= party[0].y) {
                // Scripts are chosen by map, then NPC kind, then id; startDialog receives the
                // dialog line number, the NPC kind and the NPC id.
                switch (stage) {
                case 0:
                    switch (mapNpc[i].kind) {
                    case 2:
                        // Flag [2][0] equal to 1 plays dialog 9 and swaps event 2 for event 3;
                        // flag [4][0] equal to 1 does the same with dialog 27 and events 4 and 5.
                        // Neither flag set means no dialog.
                        if (EventState.stateFlags[2][0] == 1) {
                            startDialog(9, 2, 1);
                            EventState.removeEvent(2);
                            EventState.addEvent(3);
                        } else if (EventState.stateFlags[4][0] == 1) {
                            startDialog(27, 2, 1);
                            EventState.removeEvent(4);
                            EventState.addEvent(5);
                        }
                        break;
                    case 3:
                        switch (mapNpc[i].id) {
                        case 1:
                            if (EventState.stateFlags[0][0] == 0) {
                                startDialog(0, 3, 1);
                                EventState.addEvent(0);
                            }
                            break;
                        case 2:
                            if (EventState.stateFlags[2][0] == 3) {
                                startDialog(56, 3, 2);
                            }
                            break;
                        default:
                            break;
                        }
                        break;
                    default:
                        break;
                    }
                    break;
                case 1:
                    switch (mapNpc[i].kind) {
                    case 4:
                        if (EventState.stateFlags[9][0] == 0) {
                            startDialog(0, 4, 1);
                        } else {
                            startDialog(4, 4, 1);
                        }
                        break;
                    case 6:
                        switch (mapNpc[i].id) {
                        case 1:
                            startDialog(7, 6, 1);
                            break;
                        case 2:
                            startDialog(8, 6, 2);
                            break;
                        default:
                            break;
                        }
                        break;
                    case 13:
                        startDialog(5, 13, 1);
                        break;
                    default:
                        break;
                    }
                    break;
                case 2:
                    switch (mapNpc[i].kind) {
                    case 7:
                        startDialog(0, 7, 1);
                        break;
                    case 13:
                        startDialog(4, 13, 1);
                        break;
                    default:
                        break;
                    }
                    break;
                case 3:
                    switch (mapNpc[i].kind) {
                    case 3:
                        if (EventState.stateFlags[0][0] == 1) {
                            startDialog(0, 3, 1);
                            EventState.removeEvent(0);
                            EventState.addEvent(1);
                        } else if (EventState.stateFlags[1][0] == 1) {
                            startDialog(29, 3, 1);
                        }
                        break;
                    case 10:
                        switch (mapNpc[i].id) {
                        case 2:
                            startDialog(39, 10, 2);
                            break;
                        default:
                            break;
                        }
                        break;
                    case 13:
                        startDialog(44, 13, 1);
                        break;
                    case 14:
                        startDialog(43, 14, 1);
                        break;
                    default:
                        break;
                    }
                    break;
                case 4:
                    switch (mapNpc[i].kind) {
                    case 6:
                        startDialog(4, 6, 1);
                        break;
                    case 13:
                        startDialog(2, 13, 1);
                        break;
                    case 14:
                        // Quest 12: state 0 plays the offer and adds event 12, state 2 removes the
                        // event and plays dialog 13, and any other state repeats dialog 0.
                        if (EventState.stateFlags[12][0] == 0) {
                            startDialog(6, 14, 1);
                            EventState.addEvent(12);
                        } else if (EventState.stateFlags[12][0] == 2) {
                            EventState.removeEvent(12);
                            startDialog(13, 14, 1);
                        } else {
                            startDialog(0, 14, 1);
                        }
                        break;
                    default:
                        break;
                    }
                    break;
                case 5:
                    switch (mapNpc[i].kind) {
                    case 8:
                        if (EventState.stateFlags[3][0] == 1) {
                            startDialog(0, 8, 1);
                        }
                        break;
                    default:
                        break;
                    }
                    break;
                case 6:
                    switch (mapNpc[i].kind) {
                    case 6:
                        switch (mapNpc[i].id) {
                        case 1:
                            // Quest 10 works the same way and also pays 300 gold when its flag has
                            // reached 2.
                            if (EventState.stateFlags[10][0] == 0) {
                                startDialog(0, 6, 1);
                                EventState.addEvent(10);
                            } else if (EventState.stateFlags[10][0] == 2) {
                                startDialog(6, 6, 1);
                                EventState.removeEvent(10);
                                Player2.gold += 300;
                            } else {
                                startDialog(8, 6, 1);
                            }
                            break;
                        case 2:
                            startDialog(10, 6, 2);
                            break;
                        default:
                            break;
                        }
                        break;
                    default:
                        break;
                    }
                    break;
                case 7:
                    switch (mapNpc[i].kind) {
                    case 9:
                        startDialog(8, 9, 1);
                        break;
                    case 10:
                        if (EventState.stateFlags[5][0] == 1) {
                            startDialog(0, 10, 1);
                            EventState.removeEvent(5);
                            EventState.addEvent(6);
                        } else if (EventState.stateFlags[6][0] == 1) {
                            startDialog(6, 10, 1);
                        }
                        break;
                    default:
                        break;
                    }
                    break;
                case 8:
                    switch (mapNpc[i].kind) {
                    case 5:
                        startDialog(2, 5, 1);
                        break;
                    case 11:
                        if (EventState.stateFlags[7][0] == 1) {
                            startDialog(4, 11, 1);
                            EventState.removeEvent(7);
                            EventState.addEvent(8);
                        } else {
                            startDialog(0, 11, 1);
                        }
                        break;
                    default:
                        break;
                    }
                    break;
                case 9:
                    switch (mapNpc[i].kind) {
                    case 6:
                        if (EventState.stateFlags[11][0] == 0) {
                            startDialog(0, 6, 1);
                        }
                        break;
                    case 13:
                        startDialog(10, 13, 1);
                        break;
                    case 15:
                        startDialog(8, 15, 1);
                        break;
                    default:
                        break;
                    }
                    break;
                case 10:
                    switch (mapNpc[i].kind) {
                    case 10:
                        if (EventState.stateFlags[13][0] == 0) {
                            startDialog(3, 10, 1);
                        } else {
                            startDialog(0, 10, 1);
                        }
                        break;
                    case 13:
                        startDialog(12, 13, 1);
                        break;
                    default:
                        break;
                    }
                    break;
                case 12:
                    switch (mapNpc[i].kind) {
                    case 11:
                        if (EventState.stateFlags[8][0] == 1) {
                            startDialog(0, 11, 1);
                        }
                        break;
                    case 13:
                        startDialog(9, 13, 1);
                        break;
                    default:
                        break;
                    }
                    break;
                default:
                    break;
                }
                return;
            }
        }
    }

    // Opens dialog script dialogId; each line starts with mode (1 digit), next line (3) and portrait (2)
    public void startDialog(int dialogId, int npcType, int npcId) {
        // The state and flags are set first so the dialog box appears on the next paint.
        state = STATE_DIALOG;
        dialogActive = true;
        done = false;
        mapEvent.currentLine = dialogId;
        mapEvent.npcKind = npcType;
        mapEvent.npcId = npcId;
        // Line format: character 0 is the mode, characters 1 to 3 the next line and characters 4
        // and 5 the portrait; mode and next line are stored one lower. A line starting 101203
        // gives mode 0, nextLine 11 and portrait 3. Non-digits there make parseInt throw.
        mapEvent.mode = Integer.parseInt(mapEvent.lines[dialogId].substring(0, 1)) - 1;
        mapEvent.nextLine = Integer.parseInt(mapEvent.lines[dialogId].substring(1, 4)) - 1;
        mapEvent.portrait = Integer.parseInt(mapEvent.lines[dialogId].substring(4, 6));
    }

    // Draws the NPCs and both heroes sorted by their bottom edge
    public void drawSprites(Graphics g) {
        // Builds a back-to-front list: NPCs in array order, then each hero inserted before the
        // first entry whose bottom edge is lower than the hero's. The result is in depth order
        // only if the live NPCs are already sorted by y.
        for (int i = 0; i < mapNpcNum; i++) {
            drawOrder.addElement(mapNpc[i]);
        }

        boolean placed = false;
        for (int i = 0; i < mapNpcNum; i++) {
            // An NPC's y is its bottom edge and a hero's bottom is y + frameHeight, the same
            // convention checkEvent uses.
            if (mapNpc[i].y > party[0].y + party[0].frameHeight) {
                drawOrder.insertElementAt(party[0], i);
                placed = true;
                break;
            }
        }
        if (!placed) {
            drawOrder.addElement(party[0]);
        }
        placed = false;
        for (int i = 0, j = drawOrder.size(); i < j; i++) {
            Object obj = drawOrder.elementAt(i);
            // Entries whose getState is 0 are treated as NPCs and the rest as heroes, so the
            // second hero is compared against either kind's bottom edge.
            if (((Sprite) obj).getState() == 0) {
                if (((NpcSprite) obj).y > party[1].y + party[1].frameHeight) {
                    drawOrder.insertElementAt(party[1], i);
                    placed = true;
                    break;
                }
            } else if (((Player2) obj).y + ((Player2) obj).frameHeight > party[1].y + party[1].frameHeight) {
                drawOrder.insertElementAt(party[1], i);
                placed = true;
                break;
            }
        }
        if (!placed) {
            drawOrder.addElement(party[1]);
        }
        for (Enumeration e = drawOrder.elements(); e.hasMoreElements();) {
            Object sprite = e.nextElement();

            // Heroes are drawn still in walking and dialog states and animated while moving, and
            // skipped in any other state. An exception from one sprite is dropped so the rest
            // still draw.
            try {
                if (((Sprite) sprite).getState() == 1) {
                    switch (state) {
                    case STATE_WALK:
                    case STATE_DIALOG:
                        ((Player2) sprite).drawSprite(g);
                        break;
                    case STATE_MOVING:
                        ((Player2) sprite).drawAnimated(g);
                        break;
                    default:
                        break;
                    }
                } else {
                    ((NpcSprite) sprite).paint(g);
                }
            } catch (Exception ex) {
            }
        }
        // Emptied after drawing so the next call starts from an empty list.
        drawOrder.removeAllElements();
    }

    // Cuts the packed icon file into single images
    public void loadIcons() {
        // The images sit back to back in one resource. Each is read in full into one shared
        // 2100-byte buffer, so every ICON_SIZES entry must fit in 2100 bytes; the largest, 1990,
        // does.
        InputStream stream = null;
        try {
            stream = Class.forName("java.lang.String").getResourceAsStream("/image/icon.png");
            // A new DataInputStream wraps the same stream each time; it keeps no buffer of its
            // own, so each read continues where the last one stopped.
            byte[] bs = new byte[2100];
            for (int i = 0; i < ICON_SIZES.length; i++) {
                new DataInputStream(stream).readFully(bs, 0, ICON_SIZES[i]);
                // createImage reads only the first ICON_SIZES[i] bytes, so leftover bytes from a
                // longer earlier image in bs do no harm.
                icons[i] = Image.createImage(bs, 0, ICON_SIZES[i]);
            }
        } catch (Exception e) {
        } finally {
            // The stream is closed and memory collected whether or not every icon loaded; icons
            // past a failure stay as they were.
            try {
                if (stream != null) {
                    stream.close();
                }
                System.gc();
            } catch (IOException e) {
            }
        }
    }

    // Reads effect image number index out of the packed effect file
    public Image loadEffect(int index) {
        // Opens the resource anew and skips the sizes of all earlier images. For index 2 it skips
        // 1588 + 1645 = 3233 bytes and reads the next 653.
        InputStream stream = null;
        Image image;
        try {
            stream = Class.forName("java.lang.String").getResourceAsStream("/image/effect.png");
            for (int i = 0; i < index; i++) {
                new DataInputStream(stream).skipBytes(EFFECT_SIZES[i]);
            }
            byte[] bs = new byte[EFFECT_SIZES[index]];
            new DataInputStream(stream).readFully(bs, 0, bs.length);
            image = Image.createImage(bs, 0, bs.length);
            System.gc();
        } catch (Exception e) {
            // Any failure, including an index outside EFFECT_SIZES, returns null, and callers
            // store the result directly in the static effect fields.
            return null;
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
            }
        }
        return image;
    }

    // Moves the party to another map when the leader steps on an exit
    public void checkDoor() {
        // An exit fires when its 16-pixel box around x overlaps the leader horizontally and the
        // band from y - 12 to y - 4 overlaps the leader's vertical span. Only the first matching
        // exit is handled.
        for (int i = 0; i < exitNum; i++) {
            if (exits[i].x - 8 <= party[0].x + party[0].frameWidth && exits[i].x + 8 >= party[0].x
                    && exits[i].y - 8 + 4 >= party[0].y && exits[i].y - 8 - 4 <= party[0].y + party[0].frameHeight) {
                // Each map sends exit ids to a target map, an arrival spot and a facing, and
                // several ids can share one destination. After this switch map entry starts even
                // for an id with no case, which enters the current map again.
                switch (stage) {
                case 0:
                    switch (exits[i].id) {
                    case 1:
                    case 2:
                        stage = 1;
                        // loaded false makes drawMapEntry skip its image release and load steps on
                        // this entry.
                        loaded = false;
                        party[0].x = 224;
                        party[0].y = 72;
                        party[0].direction = 3;
                        party[1].followLeader(party[0]);
                        break;
                    default:
                        break;
                    }
                    break;
                case 1:
                    switch (exits[i].id) {
                    case 1:
                        stage = 6;
                        loaded = false;
                        party[0].x = 64;
                        party[0].y = 104;
                        party[0].direction = 2;
                        party[1].followLeader(party[0]);
                        break;
                    case 2:
                    case 3:
                        stage = 2;
                        loaded = false;
                        party[0].x = 352;
                        party[0].y = 56;
                        party[0].direction = 0;
                        party[1].followLeader(party[0]);
                        break;
                    case 4:
                        stage = 0;
                        loaded = false;
                        party[0].x = 112;
                        party[0].y = 112;
                        party[0].direction = 2;
                        party[1].followLeader(party[0]);
                        break;
                    case 5:
                    case 7:
                        stage = 4;
                        loaded = false;
                        party[0].x = 80;
                        party[0].y = 48;
                        party[0].direction = 1;
                        party[1].followLeader(party[0]);
                        break;
                    case 6:
                    case 8:
                        stage = 9;
                        loaded = false;
                        party[0].x = 256;
                        party[0].y = 8;
                        party[0].direction = 3;
                        party[1].followLeader(party[0]);
                        break;
                    default:
                        break;
                    }
                    break;
                case 2:
                    switch (exits[i].id) {
                    case 1:
                        stage = 3;
                        loaded = false;
                        party[0].x = 96;
                        party[0].y = 104;
                        party[0].direction = 2;
                        party[1].followLeader(party[0]);
                        break;
                    case 2:
                    case 3:
                        stage = 1;
                        loaded = false;
                        party[0].x = 96;
                        party[0].y = 40;
                        party[0].direction = 1;
                        party[1].followLeader(party[0]);
                        break;
                    default:
                        break;
                    }
                    break;
                case 3:
                    switch (exits[i].id) {
                    case 1:
                    case 2:
                        stage = 2;
                        loaded = false;
                        party[0].x = 160;
                        party[0].y = 88;
                        party[0].direction = 1;
                        party[1].followLeader(party[0]);
                        break;
                    default:
                        break;
                    }
                    break;
                case 4:
                    switch (exits[i].id) {
                    case 1:
                    case 2:
                        stage = 1;
                        loaded = false;
                        party[0].x = 240;
                        party[0].y = 96;
                        party[0].direction = 0;
                        party[1].followLeader(party[0]);
                        break;
                    case 3:
                        stage = 5;
                        loaded = false;
                        party[0].x = 112;
                        party[0].y = 112;
                        party[0].direction = 2;
                        party[1].followLeader(party[0]);
                        break;
                    default:
                        break;
                    }
                    break;
                case 5:
                    switch (exits[i].id) {
                    case 1:
                    case 2:
                        stage = 4;
                        loaded = false;
                        party[0].x = 176;
                        party[0].y = 64;
                        party[0].direction = 3;
                        party[1].followLeader(party[0]);
                        break;
                    default:
                        break;
                    }
                    break;
                case 6:
                    switch (exits[i].id) {
                    case 1:
                        stage = 7;
                        loaded = false;
                        party[0].x = 112;
                        party[0].y = 96;
                        party[0].direction = 2;
                        party[1].followLeader(party[0]);
                        break;
                    case 2:
                        stage = 1;
                        loaded = false;
                        party[0].x = 176;
                        party[0].y = 16;
                        party[0].direction = 3;
                        party[1].followLeader(party[0]);
                        break;
                    default:
                        break;
                    }
                    break;
                case 7:
                    switch (exits[i].id) {
                    case 1:
                        stage = 8;
                        loaded = false;
                        party[0].x = 112;
                        party[0].y = 96;
                        party[0].direction = 2;
                        party[1].followLeader(party[0]);
                        break;
                    case 2:
                    case 3:
                        stage = 6;
                        loaded = false;
                        party[0].x = 256;
                        party[0].y = 56;
                        party[0].direction = 3;
                        party[1].followLeader(party[0]);
                        break;
                    default:
                        break;
                    }
                    break;
                case 8:
                    switch (exits[i].id) {
                    case 1:
                    case 2:
                        stage = 7;
                        loaded = false;
                        party[0].x = 224;
                        party[0].y = 56;
                        party[0].direction = 3;
                        party[1].followLeader(party[0]);
                        break;
                    default:
                        break;
                    }
                    break;
                case 9:
                    switch (exits[i].id) {
                    case 1:
                    case 2:
                        stage = 1;
                        loaded = false;
                        party[0].x = 96;
                        party[0].y = 96;
                        party[0].direction = 2;
                        party[1].followLeader(party[0]);
                        break;
                    case 3:
                    case 4:
                        stage = 10;
                        loaded = false;
                        party[0].x = 272;
                        party[0].y = 16;
                        party[0].direction = 3;
                        party[1].followLeader(party[0]);
                        break;
                    default:
                        break;
                    }
                    break;
                case 10:
                    switch (exits[i].id) {
                    case 1:
                    case 2:
                        stage = 9;
                        loaded = false;
                        party[0].x = 48;
                        party[0].y = 112;
                        party[0].direction = 2;
                        party[1].followLeader(party[0]);
                        break;
                    case 3:
                        stage = 11;
                        loaded = false;
                        party[0].x = 272;
                        party[0].y = 48;
                        party[0].direction = 3;
                        party[1].followLeader(party[0]);
                        break;
                    default:
                        break;
                    }
                    break;
                case 11:
                    switch (exits[i].id) {
                    case 1:
                    case 2:
                        stage = 10;
                        loaded = false;
                        party[0].x = 64;
                        party[0].y = 96;
                        party[0].direction = 2;
                        party[1].followLeader(party[0]);
                        break;
                    case 3:
                    case 4:
                        stage = 12;
                        loaded = false;
                        party[0].x = 256;
                        party[0].y = 96;
                        party[0].direction = 0;
                        party[1].followLeader(party[0]);
                        break;
                    default:
                        break;
                    }
                    break;
                case 12:
                    switch (exits[i].id) {
                    case 1:
                    case 2:
                        stage = 11;
                        loaded = false;
                        party[0].x = 128;
                        party[0].y = 56;
                        party[0].direction = 1;
                        party[1].followLeader(party[0]);
                        break;
                    default:
                        break;
                    }
                    break;
                default:
                    break;
                }
                // loadStep goes to 0 so drawMapEntry starts at its first step.
                state = STATE_ENTER_MAP;
                loadStep = 0;
                return;
            }
        }
    }

    public static boolean hasSave() {
        try {
            // Opening with create false throws when no store exists; otherwise the store is closed
            // again at once.
            RecordStore.openRecordStore(recordStoreName, false).closeRecordStore();
            return true;
        } catch (RecordStoreException e) {
            return false;
        }
    }

    public void load() {
        RecordStore store = null;
        boolean opened = false;
        try {
            // No store means nothing is read, and the state built by the loader stays in place.
            store = RecordStore.openRecordStore(recordStoreName, false);
            opened = true;
        } catch (RecordStoreException e) {
        }
        if (opened) {
            // A failure midway stops reading; fields read before it keep their new values and the
            // rest keep the loader's values.
            try {
                // Fields are read in exactly the order save() writes them, so a change to one
                // method needs the same change in the other.
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                stage = stream.readInt();
                Player2.gold = stream.readInt();
                int eventCount = stream.readInt();
                // Each list is cleared and refilled from the count stored before its entries.
                EventState.activeEvents.removeAllElements();
                for (int i = 0; i < eventCount; i++) {
                    EventState.activeEvents.addElement(new Integer(stream.readInt()));
                }
                // stateFlags and itemCounts are read using the current array sizes, with no size
                // stored, so they must have the same sizes as when the record was written.
                for (int i = 0; i < EventState.stateFlags.length; i++) {
                    for (int j = 0; j < EventState.stateFlags[i].length; j++) {
                        EventState.stateFlags[i][j] = stream.readInt();
                    }
                }
                for (int i = 0; i < party.length; i++) {
                    party[i].kind = stream.readInt();
                    party[i].level = stream.readInt();
                    party[i].x = stream.readInt();
                    party[i].y = stream.readInt();
                    party[i].frameWidth = stream.readInt();
                    party[i].frameHeight = stream.readInt();
                    party[i].direction = stream.readInt();
                    party[i].exp = stream.readInt();
                    party[i].hp = stream.readInt();
                    party[i].maxHp = stream.readInt();
                    party[i].energy = stream.readInt();
                    party[i].maxEnergy = stream.readInt();
                    party[i].defense = stream.readInt();
                    party[i].baseDefense = stream.readInt();
                    party[i].attack = stream.readInt();
                    party[i].baseAttack = stream.readInt();
                    party[i].weapon = stream.readInt();
                    party[i].armor = stream.readInt();
                    party[i].luck = stream.readInt();
                    party[i].weaponHp = stream.readInt();
                    party[i].armorHp = stream.readInt();
                    party[i].visible = stream.readBoolean();
                    int skillCount = stream.readInt();
                    party[i].skills.removeAllElements();
                    for (int j = 0; j < skillCount; j++) {
                        party[i].skills.addElement(new Integer(stream.readInt()));
                    }
                }
                // The follower is placed after both heroes are read.
                party[1].followLeader(party[0]);
                int itemCount = stream.readInt();
                Player2.consumables.removeAllElements();
                for (int i = 0; i < itemCount; i++) {
                    Player2.consumables.addElement(new Integer(stream.readInt()));
                }
                int equipCount = stream.readInt();
                Player2.equipment.removeAllElements();
                for (int i = 0; i < equipCount; i++) {
                    Player2.equipment.addElement(new Integer(stream.readInt()));
                }
                int materialCount = stream.readInt();
                Player2.materials.removeAllElements();
                for (int i = 0; i < materialCount; i++) {
                    Player2.materials.addElement(new Integer(stream.readInt()));
                }
                for (int i = 0; i < Player2.itemCounts.length; i++) {
                    for (int j = 0; j < Player2.itemCounts[i].length; j++) {
                        Player2.itemCounts[i][j] = stream.readInt();
                    }
                }
            } catch (Exception e) {
            } finally {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
        }
    }

    // Writes the whole game state into record 1, in the order load() reads it; false if it failed
    public boolean save() {
        ByteArrayOutputStream stream = null;
        DataOutputStream out = null;
        RecordStore store = null;
        boolean created = false;
        try {
            // The first open tells an existing store from a new one; a new store is created by the
            // second open.
            store = RecordStore.openRecordStore(recordStoreName, false);
        } catch (RecordStoreException e) {
            try {
                store = RecordStore.openRecordStore(recordStoreName, true);
                created = true;
            } catch (RecordStoreException e2) {
            }
        }
        try {
            stream = new ByteArrayOutputStream();
            out = new DataOutputStream(stream);
            // Write order must mirror load(): map, gold, events, flags, both heroes, then the
            // three item lists and itemCounts.
            out.writeInt(stage);
            out.writeInt(Player2.gold);
            out.writeInt(EventState.activeEvents.size());
            for (int i = 0; i < EventState.activeEvents.size(); i++) {
                out.writeInt(((Integer) EventState.activeEvents.elementAt(i)).intValue());
            }
            for (int i = 0; i < EventState.stateFlags.length; i++) {
                for (int j = 0; j < EventState.stateFlags[i].length; j++) {
                    out.writeInt(EventState.stateFlags[i][j]);
                }
            }
            for (int i = 0; i < party.length; i++) {
                out.writeInt(party[i].kind);
                out.writeInt(party[i].level);
                out.writeInt(party[i].x);
                out.writeInt(party[i].y);
                out.writeInt(party[i].frameWidth);
                out.writeInt(party[i].frameHeight);
                out.writeInt(party[i].direction);
                out.writeInt(party[i].exp);
                out.writeInt(party[i].hp);
                out.writeInt(party[i].maxHp);
                out.writeInt(party[i].energy);
                out.writeInt(party[i].maxEnergy);
                out.writeInt(party[i].defense);
                out.writeInt(party[i].baseDefense);
                out.writeInt(party[i].attack);
                out.writeInt(party[i].baseAttack);
                out.writeInt(party[i].weapon);
                out.writeInt(party[i].armor);
                out.writeInt(party[i].luck);
                out.writeInt(party[i].weaponHp);
                out.writeInt(party[i].armorHp);
                out.writeBoolean(party[i].visible);
                out.writeInt(party[i].skills.size());
                for (int j = 0; j < party[i].skills.size(); j++) {
                    out.writeInt(((Integer) party[i].skills.elementAt(j)).intValue());
                }
            }
            out.writeInt(Player2.consumables.size());
            for (int i = 0; i < Player2.consumables.size(); i++) {
                out.writeInt(((Integer) Player2.consumables.elementAt(i)).intValue());
            }
            out.writeInt(Player2.equipment.size());
            for (int i = 0; i < Player2.equipment.size(); i++) {
                out.writeInt(((Integer) Player2.equipment.elementAt(i)).intValue());
            }
            out.writeInt(Player2.materials.size());
            for (int i = 0; i < Player2.materials.size(); i++) {
                out.writeInt(((Integer) Player2.materials.elementAt(i)).intValue());
            }
            for (int i = 0; i < Player2.itemCounts.length; i++) {
                for (int j = 0; j < Player2.itemCounts[i].length; j++) {
                    out.writeInt(Player2.itemCounts[i][j]);
                }
            }
            byte[] bs = stream.toByteArray();
            // A new store has no records, so addRecord creates the first one, which RMS numbers 1;
            // an existing store overwrites record 1.
            if (created) {
                store.addRecord(bs, 0, bs.length);
            } else {
                store.setRecord(1, bs, 0, bs.length);
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                // Close failures are ignored and do not change the result already returned.
                store.closeRecordStore();
                out.close();
                stream.close();
            } catch (Exception e) {
            }
        }
    }
}
