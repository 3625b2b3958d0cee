/*
 * Models one of two party heroes, chosen by kind 0 or 1, for both map walking and turn-based
 * battle. init sets the starting stats and calls loadImages, which reads two images back to back
 * from one resource. On the map, moveStep moves the leader one diagonal step and tests tile
 * blocking through computeCell; if the step is not blocked, it calls updateTrail on party[1], so
 * the follower replays the leader's path from a three-slot ring buffer seeded by followLeader. In
 * battle, draw dispatches on phase; while animating it calls drawFrame, which plays FRAME_DATA
 * parts and, when the frame wraps back to 0, writes damage, healing or boosts into the GameView's
 * monsters and party. The static fields are shared by every instance, resetStatics restores part
 * of them, and gainExp raises stats and grants skill IDs at EXP_TABLE thresholds.
 */
package pluto;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Relies on the inherited Sprite fields x, y, state, kind, visible, frameWidth and frameHeight;
 * kind picks the stat block in init, the row of IMAGE_SIZES, EFFECT_POS and the branch taken in
 * every draw and battle switch.
 */
public class Player2 extends Sprite {

    static final int ROLE_ZERO = 0;
    static final int ROLE_ONE = 1;
    static final int ROLE_TWO = 2;
    static final int ROLE_THREE = 3;
    static final int MODE_ZERO = 0;
    static final int MODE_ONE = 1;
    static final int MODE_TWO = 2;
    /**
     * Indexed as [kind][skill] with five skills per kind, in the same order as the skill IDs 0 to
     * 4 that init and gainExp put into skills. Each entry starts with a name and continues with
     * display lines, and entries hold either three or four strings, so code reading them must use
     * each row's own length.
     */
    static final String[][][] SKILL_TEXTS = {
        {
            {"\u6cf0\u5c71\u538b\u9876", "\u6548\u679c\uff1a\u666e\u901a\u653b\u51fb", "\u591a\u52a020\u70b9"},
            {"\u53d1\u52b2", "\u6548\u679c\uff1a\u654c\u4eba\u9632\u5fa1", "\u51cf\u5341\u70b9\uff0c\u6301\u7eed5", "\u56de\u5408"},
            {"\u6a2a\u626b\u5343\u519b", "\u6548\u679c\uff1a\u5bf9\u6240\u6709\u654c", "\u4eba\u666e\u901a\u653b\u51fb\u52a0", "10\u70b9"},
            {"\u8fde\u73af\u817f", "\u6548\u679c\uff1a\u666e\u901a\u653b\u51fb", "\u4e582\u6b21"},
            {"\u65e0\u5f71\u811a", "\u6548\u679c\uff1a\u666e\u901a\u653b\u51fb", "\u52a045\u70b9"}
        },
        {
            {"\u751c\u70b9", "\u6062\u590d\u5df2\u65b9\u4eba\u5458\u4f53\u529b", "45\u70b9\uff0c\u6bcf\u53471\u7ea7", "\u591a\u52a02\u70b9"},
            {"\u9f13\u821e", "\u6548\u679c\uff1a\u52a0\u5df2\u65b9\u4eba", "\u5458\u9632\u5fa1\u529b10\u70b9", "\u6301\u7eed5\u56de\u5408"},
            {"\u632f\u594b", "\u6548\u679c\uff1a\u63d0\u5347\u5df1\u65b9", "\u653b\u51fb\u529b10\u70b9", "\u6301\u7eed5\u56de\u5408"},
            {"\u95ea\u5149\u706f", "\u6548\u679c\uff1a\u4ee4\u654c\u4eba\u5728", "3\u56de\u5408\u5185\u65e0\u6cd5\u653b", "\u51fb\uff0c\u5bf9BOSS\u65e0\u6548"},
            {"\u706b\u67aa", "\u6548\u679c\uff1a\u666e\u901a\u653b\u51fb", "\u52a080\u70b9"}
        }
    };
    /**
     * Parallel to SKILL_TEXTS: [kind][skill], five values per kind in the same skill order. It is
     * not final, so its values can be changed at run time.
     */
    static int[][] SKILL_COSTS = {{5, 5, 10, 15, 20}, {5, 10, 10, 10, 15}};
    /**
     * The experience needed to leave level L is EXP_TABLE[L - 1]; level 1 needs 10 and level 2
     * needs 20. gainExp stops adding experience once level reaches the table length of 41.
     */
    static final int[] EXP_TABLE = {10, 20, 40, 60, 80, 120, 160, 190, 220, 250, 270, 290, 320, 320, 360, 390, 410, 440, 470, 500, 530, 550, 580, 610, 630, 660, 680, 710, 730, 750, 780, 800, 830, 850, 870, 900, 930, 950, 970, 1000, 1100};
    int level;
    /**
     * Facing and step direction: 0 moves by (-8, -4), 1 by (+8, +4), 2 by (+8, -4) and 3 by (-8,
     * +4), as used by moveStep, followLeader and updateTrail.
     */
    int direction;
    /**
     * Shared counter: on the map, drawAnimated toggles it between 0 and 1; in battle, drawFrame
     * uses it as the index into FRAME_DATA[animation] and steps it up to the last frame before
     * wrapping to 0.
     */
    int frame;
    int hp;
    int maxHp;
    /**
     * weaponHp and armorHp raise the healing cap in drawFrame: hp may be restored up to maxHp +
     * weaponHp + armorHp.
     */
    int weaponHp;
    int armorHp;
    int energy;
    int maxEnergy;
    /**
     * attack is the working value that the party attack skill raises by 10, while baseAttack only
     * changes on level-up, and gainExp copies it back into attack; defense and baseDefense follow
     * the same pattern.
     */
    int attack;
    int baseAttack;
    int defense;
    int baseDefense;
    /**
     * Row index into ItemShopScreen.itemStats[0]; column 2 of that row is added to every damage
     * formula in drawFrame.
     */
    int weapon;
    int armor;
    int exp;
    /**
     * True while a battle skill animation plays; drawFrame clears it and sets done when the
     * animation wraps to frame 0.
     */
    boolean animating;
    boolean done;
    /**
     * Selects the battle animation in draw and the effect applied in drawFrame; values 0 to 5 are
     * handled for both kinds.
     */
    int skillType;
    boolean escapeTried;
    /**
     * effectActive gates drawEffectAlt and effectPlaying gates drawEffect; each is cleared by its
     * own method after four rising steps of the number in effectValue.
     */
    boolean effectActive;
    boolean effectPlaying;
    boolean itemUsed;
    boolean showMarker;
    int effectValue;
    /**
     * Set by the party-wide attack skill together with attack += 10 and attackBoostTurns = 5;
     * defenseBoost and defenseBoostTurns are set the same way by the defense skill.
     */
    boolean attackBoost;
    int attackBoostTurns;
    boolean defenseBoost;
    int defenseBoostTurns;
    /**
     * Chooses the battle layout in draw: 0 draws the still pose or the skill animation, 1 draws
     * the still pose with drawEffect, and 2 draws a small strip from another region of images[1].
     */
    int phase;
    int luck;

    /**
     * Holds Integer skill IDs. init resets it to just ID 0, and gainExp appends IDs 1 to 4 at
     * fixed levels, so each ID is added at most once per init.
     */
    Vector skills = new Vector();

    /**
     * Byte lengths of the images packed one after another in each kind's resource; row [kind][i]
     * is the length read into images[i]. Every value must fit the 4000-byte buffer in loadImages.
     */
    static final int[][] IMAGE_SIZES = {
        {1607, 3171},
        {1528, 1937}
    };
    /**
     * images[0] is the map walking sheet used by drawSprite and drawAnimated; images[1] is the
     * battle sheet used by draw and by type-0 parts in drawFrame.
     */
    Image[] images = new Image[2];
    /**
     * Ring buffer of the three most recent leader positions; a follower always steps to the slot
     * after the one just written, which trails the leader by two moves.
     */
    int[][] trail = {{0, 0}, {0, 0}, {0, 0}};
    /**
     * Slot that updateTrail writes next; reset to 0 by init and followLeader.
     */
    int trailIndex;

    /**
     * Static, so one purse and one inventory serve the whole party; resetStatics sets gold back to
     * 300.
     */
    static int gold = 300;
    static Vector equipment = new Vector();
    static Vector consumables = new Vector();
    static Vector materials = new Vector();
    /**
     * One row per item category, sized in the static block below from ItemShopScreen.itemNames;
     * the outer array has three rows.
     */
    static int[][] itemCounts = new int[3][];
    /**
     * drawFrame cuts every type-1 part from effectImage. draw swaps it to effectImageC,
     * effectImageB or effectImageA at set frames, and drawFrame sets all four to null at the end
     * of an animation.
     */
    static Image effectImage;
    static Image effectImageC;
    static Image effectImageB;
    static Image effectImageA;
    /**
     * Indexed [animation][frame][part]; 20 animations, numbered 0 to 19 as draw selects them. A
     * part whose element 0 is 0 has seven values: screen x, screen y, source x, source y, width
     * and height within images[1]. A part whose element 0 is 1 has six values: screen x, screen y,
     * source x, width and height, cut from effectImage with source y fixed at 0. Frames with no
     * parts draw nothing but still take one call. For example, animation 0 has 8 frames, so it
     * takes 8 drawFrame calls before the skill resolves.
     */
    static final int[][][][] FRAME_DATA = {
        {
            {{1, 77, 63, 0, 56, 20}},
            new int[0][],
            {{0, 58, 39, 62, 47, 30, 48}},
            {{0, 47, 54, 0, 39, 37, 34}, {1, 28, 55, 0, 27, 30}},
            {{0, 47, 54, 0, 39, 37, 34}, {1, 28, 55, 27, 27, 30}},
            {{0, 58, 39, 62, 47, 30, 48}, {1, 28, 55, 54, 27, 30}},
            {{0, 83, 32, 37, 36, 25, 38}},
            {{0, 98, 30, 37, 36, 25, 38}}
        },
        {
            {{1, 77, 73, 0, 56, 20}},
            new int[0][],
            {{0, 58, 79, 62, 47, 30, 48}},
            {{0, 48, 94, 0, 39, 37, 34}, {1, 25, 93, 0, 27, 30}},
            {{0, 48, 94, 0, 39, 37, 34}, {1, 25, 93, 27, 27, 30}},
            {{0, 58, 79, 62, 47, 30, 48}, {1, 25, 93, 54, 27, 30}},
            {{0, 81, 66, 37, 36, 25, 38}},
            {{0, 100, 50, 37, 36, 25, 38}}
        },
        {
            {{0, 108, 49, 0, 0, 35, 39}},
            {{0, 108, 49, 0, 0, 35, 39}},
            {{0, 98, 24, 37, 36, 25, 39}},
            {{0, 79, 5, 37, 36, 25, 38}},
            {{0, 57, 11, 37, 36, 25, 38}},
            {{0, 37, 37, 62, 0, 28, 47}},
            {{0, 39, 37, 37, 36, 25, 38}, {1, 23, 30, 0, 44, 52}},
            {{0, 56, 29, 37, 36, 25, 38}, {1, 23, 30, 44, 44, 52}},
            {{0, 66, 37, 62, 47, 30, 48}},
            {{0, 97, 33, 37, 36, 25, 38}},
            {{0, 114, 40, 62, 47, 30, 48}}
        },
        {
            {{0, 108, 49, 0, 0, 35, 39}},
            {{0, 108, 49, 0, 0, 35, 39}},
            {{0, 91, 48, 37, 36, 25, 38}},
            {{0, 68, 53, 37, 36, 25, 38}},
            {{0, 50, 65, 62, 0, 28, 47}},
            {{0, 39, 81, 62, 0, 28, 47}, {1, 21, 86, 0, 44, 52}},
            {{0, 58, 67, 37, 36, 25, 38}, {1, 21, 86, 44, 44, 52}},
            {{0, 74, 54, 62, 47, 30, 48}, {1, 21, 86, 88, 44, 52}},
            {{0, 74, 54, 62, 47, 30, 48}},
            {{0, 98, 49, 37, 36, 25, 38}}
        },
        {
            {{0, 117, 52, 35, 0, 25, 36}},
            {{1, 114, 46, 0, 33, 45}, {0, 117, 52, 35, 0, 25, 36}},
            {{1, 114, 46, 33, 33, 45}, {0, 117, 52, 35, 0, 25, 36}},
            {{1, 114, 46, 66, 33, 45}, {0, 117, 52, 35, 0, 25, 36}},
            {{1, 114, 46, 99, 33, 45}, {0, 117, 52, 35, 0, 25, 36}},
            {{0, 117, 52, 35, 0, 25, 36}},
            {{0, 114, 40, 62, 47, 30, 48}},
            {{0, 106, 54, 0, 39, 37, 34}, {1, 19, 45, 0, 51, 42}},
            {{0, 106, 54, 0, 39, 37, 34}, {1, 19, 45, 51, 51, 42}},
            {{0, 106, 54, 0, 39, 37, 34}, {1, 19, 45, 102, 51, 42}},
            {{0, 117, 52, 35, 0, 25, 36}, {1, 19, 45, 153, 51, 42}}
        },
        {
            {{0, 117, 52, 35, 0, 25, 36}},
            {{1, 114, 46, 0, 33, 45}, {0, 117, 52, 35, 0, 25, 36}},
            {{1, 114, 46, 33, 33, 45}, {0, 117, 52, 35, 0, 25, 36}},
            {{1, 114, 46, 66, 33, 45}, {0, 117, 52, 35, 0, 25, 36}},
            {{1, 114, 46, 99, 33, 45}, {0, 117, 52, 35, 0, 25, 36}},
            {{0, 117, 52, 35, 0, 25, 36}},
            {{0, 114, 40, 62, 47, 30, 48}},
            {{0, 106, 54, 0, 39, 37, 34}, {1, 19, 91, 0, 51, 42}},
            {{0, 106, 54, 0, 39, 37, 34}, {1, 19, 91, 51, 51, 42}},
            {{0, 106, 54, 0, 39, 37, 34}, {1, 19, 91, 102, 51, 42}},
            {{0, 117, 52, 35, 0, 25, 36}, {1, 19, 91, 153, 51, 42}}
        },
        {
            {{0, 117, 52, 35, 0, 25, 36}},
            {{1, 114, 46, 0, 33, 45}, {0, 117, 52, 35, 0, 25, 36}},
            {{1, 114, 46, 33, 33, 45}, {0, 117, 52, 35, 0, 25, 36}},
            {{1, 114, 46, 66, 33, 45}, {0, 117, 52, 35, 0, 25, 36}},
            {{1, 114, 46, 99, 33, 45}, {0, 117, 52, 35, 0, 25, 36}},
            {{0, 117, 52, 35, 0, 25, 36}},
            {{0, 114, 40, 62, 47, 30, 48}},
            {{0, 106, 54, 0, 39, 37, 34}, {1, 23, 30, 0, 44, 52}, {1, 21, 86, 0, 44, 52}},
            {{0, 106, 54, 0, 39, 37, 34}, {1, 23, 30, 44, 44, 52}, {1, 21, 86, 44, 44, 52}},
            {{0, 106, 54, 0, 39, 37, 34}, {1, 23, 30, 88, 44, 52}, {1, 21, 86, 88, 44, 52}}
        },
        {
            {{1, 77, 63, 0, 56, 20}},
            new int[0][],
            {{0, 58, 39, 62, 47, 30, 48}},
            {{0, 47, 54, 0, 39, 37, 34}, {1, 28, 55, 0, 27, 30}},
            {{0, 47, 54, 0, 39, 37, 34}, {1, 28, 55, 27, 27, 30}},
            {{0, 58, 39, 62, 47, 30, 48}, {1, 28, 55, 54, 27, 30}},
            {{0, 57, 35, 37, 36, 25, 38}},
            {{0, 41, 33, 62, 0, 28, 47}, {1, 28, 55, 0, 27, 30}},
            {{0, 42, 31, 62, 0, 28, 47}, {1, 28, 55, 27, 27, 30}},
            {{0, 41, 33, 62, 0, 28, 47}, {1, 28, 55, 54, 27, 30}},
            {{0, 42, 31, 62, 0, 28, 47}, {1, 28, 55, 0, 27, 30}},
            {{0, 41, 33, 62, 0, 28, 47}, {1, 28, 55, 27, 27, 30}},
            {{0, 42, 31, 62, 0, 28, 47}, {1, 28, 55, 54, 27, 30}},
            {{0, 57, 35, 37, 36, 25, 38}},
            {{0, 66, 37, 62, 47, 30, 48}},
            {{0, 97, 33, 37, 36, 25, 38}},
            {{0, 114, 40, 62, 47, 30, 48}}
        },
        {
            {{1, 77, 73, 0, 56, 20}},
            new int[0][],
            {{0, 58, 79, 62, 47, 30, 48}},
            {{0, 48, 94, 0, 39, 37, 34}, {1, 25, 93, 0, 27, 30}},
            {{0, 48, 94, 0, 39, 37, 34}, {1, 25, 93, 27, 27, 30}},
            {{0, 58, 79, 62, 47, 30, 48}, {1, 25, 93, 54, 27, 30}},
            {{0, 52, 71, 37, 36, 25, 38}},
            {{0, 36, 67, 62, 0, 28, 47}, {1, 25, 93, 0, 27, 30}},
            {{0, 37, 65, 62, 0, 28, 47}, {1, 25, 93, 27, 27, 30}},
            {{0, 36, 67, 62, 0, 28, 47}, {1, 25, 93, 54, 27, 30}},
            {{0, 37, 65, 62, 0, 28, 47}, {1, 25, 93, 0, 27, 30}},
            {{0, 36, 67, 62, 0, 28, 47}, {1, 25, 93, 27, 27, 30}},
            {{0, 37, 65, 62, 0, 28, 47}, {1, 25, 93, 54, 27, 30}},
            {{0, 52, 71, 37, 36, 25, 38}},
            {{0, 58, 79, 62, 47, 30, 48}},
            {{0, 81, 66, 37, 36, 25, 38}},
            {{0, 100, 50, 37, 36, 25, 38}}
        },
        {
            {{0, 117, 52, 35, 0, 25, 36}},
            {{1, 114, 46, 0, 33, 45}, {0, 117, 52, 35, 0, 25, 36}},
            {{1, 114, 46, 33, 33, 45}, {0, 117, 52, 35, 0, 25, 36}},
            {{1, 114, 46, 66, 33, 45}, {0, 117, 52, 35, 0, 25, 36}},
            {{1, 114, 46, 99, 33, 45}, {0, 117, 52, 35, 0, 25, 36}},
            {{0, 117, 52, 35, 0, 25, 36}},
            {{0, 114, 40, 62, 47, 30, 48}},
            {{1, 77, 73, 0, 56, 20}},
            new int[0][],
            {{1, 28, 37, 0, 28, 30}, {1, 5, 103, 0, 28, 30}},
            {{1, 28, 37, 28, 28, 30}, {1, 5, 103, 28, 28, 30}, {1, 37, 108, 0, 28, 30}, {1, 37, 69, 0, 28, 30}},
            {{1, 28, 37, 56, 28, 30}, {1, 5, 103, 56, 28, 30}, {1, 37, 108, 28, 28, 30}, {1, 37, 69, 28, 28, 30}, {1, 9, 59, 0, 28, 30}, {1, 21, 85, 0, 28, 30}},
            {{1, 28, 37, 84, 28, 30}, {1, 5, 103, 84, 28, 30}, {1, 37, 108, 56, 28, 30}, {1, 37, 69, 56, 28, 30}, {1, 9, 59, 28, 28, 30}, {1, 21, 85, 28, 28, 30}},
            {{1, 37, 108, 84, 28, 30}, {1, 37, 69, 84, 28, 30}, {1, 9, 59, 56, 28, 30}, {1, 21, 85, 56, 28, 30}},
            {{1, 9, 59, 84, 28, 30}, {1, 21, 85, 84, 28, 30}},
            new int[0][],
            {{1, 114, 46, 0, 33, 45}},
            {{1, 114, 46, 33, 33, 45}, {0, 108, 49, 0, 0, 35, 39}},
            {{1, 114, 46, 66, 33, 45}, {0, 108, 49, 0, 0, 35, 39}},
            {{1, 114, 46, 99, 33, 45}, {0, 108, 49, 0, 0, 35, 39}},
            {{0, 108, 49, 0, 0, 35, 39}}
        },
        {
            {{0, 107, 80, 0, 96, 48, 47}},
            {{0, 107, 80, 0, 96, 48, 47}, {1, 28, 55, 0, 27, 30}},
            {{0, 107, 80, 0, 96, 48, 47}, {1, 28, 55, 27, 27, 30}},
            {{0, 128, 80, 0, 0, 28, 47}, {1, 28, 55, 54, 27, 30}}
        },
        {
            {{0, 107, 80, 0, 96, 48, 47}},
            {{0, 107, 80, 0, 96, 48, 47}, {1, 25, 93, 0, 27, 30}},
            {{0, 107, 80, 0, 96, 48, 47}, {1, 25, 93, 27, 27, 30}},
            {{0, 128, 80, 0, 0, 28, 47}, {1, 25, 93, 54, 27, 30}}
        },
        {
            {{1, 122, 27, 0, 18, 15}, {0, 130, 75, 28, 0, 20, 48}},
            {{0, 130, 75, 28, 0, 20, 48}},
            {{1, 122, 37, 0, 18, 15}, {0, 130, 75, 28, 0, 20, 48}},
            {{0, 130, 75, 28, 0, 20, 48}},
            {{1, 122, 42, 0, 18, 15}, {0, 130, 75, 28, 0, 20, 48}},
            {{1, 122, 47, 0, 18, 15}, {0, 130, 75, 28, 0, 20, 48}},
            {{1, 122, 50, 0, 18, 15}, {0, 130, 75, 28, 0, 20, 48}},
            {{1, 122, 50, 0, 18, 15}, {0, 130, 75, 28, 0, 20, 48}}
        },
        {
            {{1, 131, 66, 0, 18, 15}, {0, 130, 75, 28, 0, 20, 48}},
            {{0, 130, 75, 28, 0, 20, 48}},
            {{1, 131, 68, 0, 18, 15}, {0, 130, 75, 28, 0, 20, 48}},
            {{0, 130, 75, 28, 0, 20, 48}},
            {{1, 131, 71, 0, 18, 15}, {0, 130, 75, 28, 0, 20, 48}},
            {{1, 131, 76, 0, 18, 15}, {0, 130, 75, 28, 0, 20, 48}},
            {{1, 131, 79, 0, 18, 15}, {0, 130, 75, 28, 0, 20, 48}},
            {{1, 131, 79, 0, 18, 15}, {0, 130, 75, 28, 0, 20, 48}}
        },
        {
            {{0, 130, 75, 28, 0, 20, 48}},
            {{0, 130, 75, 28, 0, 20, 48}},
            {{0, 130, 75, 28, 0, 20, 48}, {1, 105, 56, 0, 51, 42}, {1, 115, 94, 0, 51, 42}},
            {{0, 130, 75, 28, 0, 20, 48}, {1, 105, 56, 51, 51, 42}, {1, 115, 94, 51, 51, 42}},
            {{0, 130, 75, 28, 0, 20, 48}, {1, 105, 56, 102, 51, 42}, {1, 115, 94, 102, 51, 42}},
            {{0, 130, 75, 28, 0, 20, 48}, {1, 105, 56, 153, 51, 42}, {1, 115, 94, 153, 51, 42}}
        },
        {
            {{0, 130, 75, 28, 0, 20, 48}},
            {{0, 130, 75, 28, 0, 20, 48}},
            {{0, 130, 75, 28, 0, 20, 48}, {1, 114, 45, 0, 33, 45}, {1, 121, 84, 0, 33, 45}},
            {{0, 130, 75, 28, 0, 20, 48}, {1, 114, 45, 33, 33, 45}, {1, 121, 84, 33, 33, 45}},
            {{0, 130, 75, 28, 0, 20, 48}, {1, 114, 45, 66, 33, 45}, {1, 121, 84, 66, 33, 45}},
            {{0, 130, 75, 28, 0, 20, 48}, {1, 114, 45, 99, 33, 45}, {1, 121, 84, 99, 33, 45}}
        },
        {
            {{0, 106, 79, 0, 48, 48, 48}},
            {{0, 106, 79, 0, 48, 48, 48}, {1, 27, 47, 0, 32, 32}},
            {{0, 106, 79, 0, 48, 48, 48}, {1, 27, 47, 32, 32, 32}},
            {{0, 106, 79, 0, 48, 48, 48}, {1, 27, 47, 64, 32, 32}},
            {{0, 106, 79, 0, 48, 48, 48}, {1, 27, 47, 96, 32, 32}}
        },
        {
            {{0, 106, 79, 0, 48, 48, 48}},
            {{0, 106, 79, 0, 48, 48, 48}, {1, 23, 92, 0, 32, 32}},
            {{0, 106, 79, 0, 48, 48, 48}, {1, 23, 92, 32, 32, 32}},
            {{0, 106, 79, 0, 48, 48, 48}, {1, 23, 92, 64, 32, 32}},
            {{0, 106, 79, 0, 48, 48, 48}, {1, 23, 92, 96, 32, 32}}
        },
        {
            {{0, 107, 80, 0, 96, 48, 47}},
            {{0, 107, 80, 0, 96, 48, 47}, {1, 23, 30, 0, 44, 52}},
            {{0, 107, 80, 0, 96, 48, 47}, {1, 23, 30, 44, 44, 52}},
            {{0, 128, 80, 0, 0, 28, 47}, {1, 23, 30, 88, 44, 52}}
        },
        {
            {{0, 107, 80, 0, 96, 48, 47}},
            {{0, 107, 80, 0, 96, 48, 47}, {1, 21, 86, 0, 44, 52}},
            {{0, 107, 80, 0, 96, 48, 47}, {1, 21, 86, 44, 44, 52}},
            {{0, 128, 80, 0, 0, 28, 47}, {1, 21, 86, 88, 44, 52}}
        }
    };
    /**
     * Base screen position per kind for the rising number drawn by drawEffect and drawEffectAlt.
     */
    static final int[][] EFFECT_POS = {{120, 40}, {120, 80}};
    /**
     * Step counter shared by drawEffect and drawEffectAlt, so running both at once on one hero
     * would make them share one count.
     */
    private int effectFrame = 0;
    /**
     * Four probe points relative to (x, y) forming a diamond near the feet: left (0, 32), top (8,
     * 28), right (16, 32) and bottom (8, 36). moveStep passes each probe to computeCell using the
     * matching slot of tileCells.
     */
    final int[][] hitOffsets = {{0, 32}, {8, 28}, {16, 32}, {8, 36}};
    /**
     * One cell per probe slot, stored as [row, column] into MapRenderer.tileGrid.
     */
    int[][] tileCells = {{0, 0}, {0, 0}, {0, 0}, {0, 0}};

    static {
        // Runs at class load, before resetStatics can write itemCounts[1][0]; each row gets as
        // many counters as its category has names, and itemNames must have no more than three
        // categories or this loop throws.
        for (int i = 0; i < ItemShopScreen.itemNames.length; i++) {
            itemCounts[i] = new int[ItemShopScreen.itemNames[i].length];
        }
    }

    public Player2(int kind, Player2 leader) {
        // The state value is set here, before init; init itself never touches state.
        this.state = 1;
        this.kind = kind;
        init(kind, leader);
    }

    /**
     * This restores the shared state for a new game: consumables hold only item 0, gold is
     * 300, and itemCounts[1][0] is 5.
     */
    public static void resetStatics() {
        // Only consumables is rebuilt here; equipment, materials and the other itemCounts entries
        // keep their current values.
        consumables.removeAllElements();
        gold = 300;
        consumables.addElement(new Integer(0));
        itemCounts[1][0] = 5;
    }

    /**
     * Kinds 0 and 1 each set a full stat block; any other kind skips the switch and keeps whatever
     * stats the object already had. Kind 0 starts visible at (96, 96) and kind 1 starts hidden at
     * (0, 0), but a non-null leader moves the hero via followLeader.
     */
    public void init(int kind, Player2 leader) {
        this.kind = kind;
        this.frame = 0;
        switch (kind) {
            case 0 -> {
                this.level = 1;
                this.direction = 2;
                this.hp = 180;
                this.maxHp = 180;
                this.x = 96;
                this.y = 96;
                this.frameWidth = 17;
                this.frameHeight = 36;
                this.energy = 15;
                this.maxEnergy = 15;
                this.attack = 20;
                this.baseAttack = 20;
                this.defense = 1;
                this.baseDefense = 1;
                this.exp = 0;
                this.weapon = 0;
                this.armor = 17;
                // The vector is cleared first so that calling init again on an existing hero does
                // not keep skills learned before.
                this.skills.removeAllElements();
                this.skills.addElement(new Integer(0));
                this.visible = true;
            }
            case 1 -> {
                this.level = 1;
                this.direction = 2;
                this.hp = 200;
                this.maxHp = 200;
                this.x = 0;
                this.y = 0;
                this.frameWidth = 17;
                this.frameHeight = 35;
                this.energy = 30;
                this.maxEnergy = 30;
                this.attack = 30;
                this.baseAttack = 30;
                this.defense = 0;
                this.baseDefense = 0;
                this.exp = 0;
                this.weapon = 0;
                this.armor = 17;
                this.skills.removeAllElements();
                this.skills.addElement(new Integer(0));
                this.visible = false;
            }
        }
        // Images are reloaded on every init, replacing the previous pair.
        loadImages(kind);
        // With no leader, all trail slots are zeroed; with a leader, followLeader lays the trail
        // out behind it and places this hero there.
        if (leader == null) {
            for (int i = 0; i < this.trail.length; i++) {
                for (int j = 0; j < this.trail[i].length; j++) {
                    this.trail[i][j] = 0;
                }
            }
        } else {
            followLeader(leader);
        }
        this.trailIndex = 0;
    }

    /**
     * Reads IMAGE_SIZES[kind].length images from one stream in order, so kind 0 reads 1607 bytes
     * into images[0] and then the next 3171 bytes into images[1]. The buffer is reused;
     * createImage is given only the exact length of the current image.
     */
    public void loadImages(int kind) {
        InputStream inputStream = null;
        try {
            // The Class object is used only to call getResourceAsStream; the leading slash makes
            // the path absolute, for example /image/p0.png for kind 0.
            inputStream = Class.forName("java.lang.String").getResourceAsStream("/image/p" + kind + ".png");
            // 4000 bytes covers the largest entry in IMAGE_SIZES, 3171.
            byte[] buffer = new byte[4000];
            for (int i = 0; i < IMAGE_SIZES[kind].length; i++) {
                // The old image is dropped and garbage collection requested before the next
                // decode, so the old and new images need not both be in memory.
                this.images[i] = null;
                System.gc();
                // readFully fills the full length. Any exception leaves the remaining entries in
                // images null, because the catch block is empty.
                new DataInputStream(inputStream).readFully(buffer, 0, IMAGE_SIZES[kind][i]);
                this.images[i] = Image.createImage(buffer, 0, IMAGE_SIZES[kind][i]);
            }
        } catch (Exception exception) {
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                    inputStream = null;
                }
                // The finally block runs on success and on failure, so the stream is closed and
                // another collection is requested either way.
                System.gc();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Lays out three trail points on a line behind the leader, opposite its facing, and puts this
     * hero on the farthest one. The term i - 2 is 0, -1 or -2, so the shifts give x offsets of 0,
     * 8 or 16 and y offsets of 0, 4 or 8. For direction 0 with the leader at (96, 96), the trail
     * becomes (112, 104), (104, 100), (96, 96), and this hero starts at (112, 104).
     */
    public void followLeader(Player2 leader) {
        int i;
        switch (leader.direction) {
            case 0 -> {
                for (i = this.trail.length - 1; i >= 0; i--) {
                    this.trail[i][0] = leader.x - (i - (this.trail.length - 1) << 3);
                    this.trail[i][1] = leader.y - (i - (this.trail.length - 1) << 2);
                }
            }
            case 1 -> {
                for (i = this.trail.length - 1; i >= 0; i--) {
                    this.trail[i][0] = leader.x + (i - (this.trail.length - 1) << 3);
                    this.trail[i][1] = leader.y + (i - (this.trail.length - 1) << 2);
                }
            }
            case 2 -> {
                for (i = this.trail.length - 1; i >= 0; i--) {
                    this.trail[i][0] = leader.x + (i - (this.trail.length - 1) << 3);
                    this.trail[i][1] = leader.y - (i - (this.trail.length - 1) << 2);
                }
            }
            case 3 -> {
                for (i = this.trail.length - 1; i >= 0; i--) {
                    this.trail[i][0] = leader.x - (i - (this.trail.length - 1) << 3);
                    this.trail[i][1] = leader.y + (i - (this.trail.length - 1) << 2);
                }
            }
        }
        // trailIndex 0 makes the next updateTrail overwrite slot 0 and move to slot 1, so the
        // first follow step goes to the point one step behind the leader's old place.
        this.x = this.trail[0][0];
        this.y = this.trail[0][1];
        this.direction = leader.direction;
        this.trailIndex = 0;
    }

    /**
     * Levels up at most once per call and carries over the excess experience. For example, at
     * level 1 with exp 5, gaining 30 gives 35, which reaches 10, so the hero reaches level 2 with
     * 25 left; that is already past the 20 needed for the next level, but the next level-up waits
     * until the next call.
     */
    public void gainExp(int amount) {
        if (this.level < EXP_TABLE.length) {
            this.exp += amount;
            if (this.exp >= EXP_TABLE[this.level - 1]) {
                switch (this.kind) {
                    case 0 -> {
                        this.maxHp += 10;
                        // A level-up refills hp and energy to the new maxima and resets attack and
                        // defense to their base values, which also drops any +10 boost still
                        // active.
                        this.hp = this.maxHp;
                        this.maxEnergy += 6;
                        this.energy = this.maxEnergy;
                        this.baseAttack += 2;
                        this.attack = this.baseAttack;
                        // This uses the level before the increment below. Going from level 4 to 5
                        // gives baseDefense 1+4/2 = 3.
                        this.baseDefense = 1 + this.level / 2;
                        this.defense = this.baseDefense;
                        this.exp -= EXP_TABLE[this.level - 1];
                        // The switch sees the new level, so kind 0 gains skill 1 on reaching 5,
                        // skill 2 at 15, skill 3 at 20 and skill 4 at 30; the skill message is
                        // queued before the level message.
                        switch (++this.level) {
                            case 5 -> {
                                this.skills.addElement(new Integer(1));
                                MainCanvas.queueMessage("\u5b66\u4f1a\u53d1\u52b2\u6280\u80fd");
                            }
                            case 15 -> {
                                this.skills.addElement(new Integer(2));
                                MainCanvas.queueMessage("\u5b66\u4f1a\u6a2a\u626b\u5343\u519b\u6280\u80fd");
                            }
                            case 20 -> {
                                this.skills.addElement(new Integer(3));
                                MainCanvas.queueMessage("\u5b66\u4f1a\u8fde\u73af\u817f\u6280\u80fd");
                            }
                            case 30 -> {
                                this.skills.addElement(new Integer(4));
                                MainCanvas.queueMessage("\u5b66\u4f1a\u65e0\u5f71\u811a\u6280\u80fd");
                            }
                        }
                        MainCanvas.queueMessage("\u9ec4\u98de\u9e3f\u5347\u5230\u4e86" + this.level + "\u7ea7");
                    }
                    case 1 -> {
                        this.maxHp += 6;
                        this.hp = this.maxHp;
                        this.maxEnergy += 10;
                        this.energy = this.maxEnergy;
                        this.baseAttack++;
                        this.attack = this.baseAttack;
                        // Uses the level before the increment, as kind 0 does, but with no +1;
                        // leaving level 4 gives baseDefense 2.
                        this.baseDefense = 0 + this.level / 2;
                        this.defense = this.baseDefense;
                        this.exp -= EXP_TABLE[this.level - 1];
                        // Kind 1 gains its skills at levels 5, 10, 20 and 30.
                        switch (++this.level) {
                            case 5 -> {
                                this.skills.addElement(new Integer(1));
                                MainCanvas.queueMessage("\u5b66\u4f1a\u9f13\u821e\u6280\u80fd");
                            }
                            case 10 -> {
                                this.skills.addElement(new Integer(2));
                                MainCanvas.queueMessage("\u5b66\u4f1a\u632f\u594b\u6280\u80fd");
                            }
                            case 20 -> {
                                this.skills.addElement(new Integer(3));
                                MainCanvas.queueMessage("\u5b66\u4f1a\u95ea\u5149\u706f\u6280\u80fd");
                            }
                            case 30 -> {
                                this.skills.addElement(new Integer(4));
                                MainCanvas.queueMessage("\u5b66\u4f1a\u706b\u67aa\u6280\u80fd");
                            }
                        }
                        MainCanvas.queueMessage("\u5341\u4e09\u59e8\u5347\u5230\u4e86" + this.level + "\u7ea7");
                    }
                }
            }
        }
    }

    /**
     * images[0] is a grid with one row per direction, each row frameHeight pixels tall. The rows
     * are ordered as direction 1, 3, 0, 2 from the top. The clip shows just one frameWidth by
     * frameHeight cell at (x, y).
     */
    public void drawSprite(Graphics graphics) {
        // Always shows column 0 of the direction's row, so it is the standing pose; hidden heroes
        // draw nothing.
        if (this.visible) {
            graphics.setClip(this.x, this.y, this.frameWidth, this.frameHeight);
            switch (this.direction) {
                case 0 -> {
                    graphics.drawImage(this.images[0], this.x, this.y - (this.frameHeight << 1), 20);
                }
                case 1 -> {
                    graphics.drawImage(this.images[0], this.x, this.y, 20);
                }
                case 2 -> {
                    graphics.drawImage(this.images[0], this.x, this.y - (this.frameHeight << 1) - this.frameHeight, 20);
                }
                case 3 -> {
                    graphics.drawImage(this.images[0], this.x, this.y - this.frameHeight, 20);
                }
            }
            // Restores a clip based on MapRenderer's view origin, so later map drawing is not
            // confined to the sprite cell.
            graphics.setClip(MapRenderer.viewX, MapRenderer.viewY, MapRenderer.viewX + 240, MapRenderer.viewY + 320);
        }
    }

    /**
     * Same row selection as drawSprite, but frame 1 shifts the sheet left by frameWidth to show
     * column 1, so alternate calls give a two-step walk cycle.
     */
    public void drawAnimated(Graphics graphics) {
        if (this.visible) {
            graphics.setClip(this.x, this.y, this.frameWidth, this.frameHeight);
            switch (this.direction) {
                case 0 -> {
                    switch (this.frame) {
                        case 0 -> {
                            graphics.drawImage(this.images[0], this.x, this.y - (this.frameHeight << 1), 20);
                        }
                        case 1 -> {
                            graphics.drawImage(this.images[0], this.x - this.frameWidth, this.y - (this.frameHeight << 1), 20);
                        }
                    }
                }
                case 1 -> {
                    switch (this.frame) {
                        case 0 -> {
                            graphics.drawImage(this.images[0], this.x, this.y, 20);
                        }
                        case 1 -> {
                            graphics.drawImage(this.images[0], this.x - this.frameWidth, this.y, 20);
                        }
                    }
                }
                case 2 -> {
                    switch (this.frame) {
                        case 0 -> {
                            graphics.drawImage(this.images[0], this.x, this.y - (this.frameHeight << 1) - this.frameHeight, 20);
                        }
                        case 1, 3 -> {
                            graphics.drawImage(this.images[0], this.x - this.frameWidth, this.y - (this.frameHeight << 1) - this.frameHeight, 20);
                        }
                    }
                }
                case 3 -> {
                    switch (this.frame) {
                        case 0 -> {
                            graphics.drawImage(this.images[0], this.x, this.y - this.frameHeight, 20);
                        }
                        case 1 -> {
                            graphics.drawImage(this.images[0], this.x - this.frameWidth, this.y - this.frameHeight, 20);
                        }
                    }
                }
            }
            // Only frame 0 advances; any other value, including a higher leftover from a battle
            // animation, goes back to 0.
            if (this.frame < 1) {
                this.frame++;
            } else {
                this.frame = 0;
            }
            graphics.setClip(MapRenderer.viewX, MapRenderer.viewY, MapRenderer.viewX + 240, MapRenderer.viewY + 320);
        }
    }

    /**
     * Called each tick during battle; the still poses are cut from images[1] at fixed screen
     * rectangles.
     */
    public void draw(Graphics graphics, GameView view) {
        switch (this.phase) {
            case 0 -> {
                // When not animating, kind 0's clip (114, 40, 30, 48) with the sheet drawn at (52,
                // -7) shows source (62, 47), the same region FRAME_DATA uses for its idle part;
                // kind 1's clip at (128, 80) with the sheet drawn there shows source (0, 0).
                if (!this.animating) {
                    switch (this.kind) {
                        case 0 -> {
                            graphics.setClip(114, 40, 30, 48);
                            graphics.drawImage(this.images[1], 52, -7, 20);
                            if (this.showMarker) {
                                // Before drawing the marker icon above the hero, the clip is
                                // widened to the full 240 by 320 screen.
                                graphics.setClip(0, 0, 240, 320);
                                graphics.drawImage(GameView.icons[1], 118, 30, 20);
                            }
                        }
                        case 1 -> {
                            graphics.setClip(128, 80, 28, 47);
                            graphics.drawImage(this.images[1], 128, 80, 20);
                            if (this.showMarker) {
                                graphics.setClip(0, 0, 240, 320);
                                graphics.drawImage(GameView.icons[1], 132, 70, 20);
                            }
                        }
                    }
                } else {
                    switch (this.kind) {
                        case 0 -> {
                            // Mapping for kind 0: skillType 0 uses animations 0 or 1, 1 uses 2 or
                            // 3, 2 uses 4 or 5, 3 uses 6, 4 uses 7 or 8, and 5 uses 9.
                            switch (this.skillType) {
                                case 0 -> {
                                    // The target's slot index in monsterIndices selects between the two
                                    // mirrored layouts of the same animation, one for slot value 0
                                    // and one for anything else.
                                    if ((Integer) view.monsterIndices.elementAt(view.targetIndex) == 0) {
                                        drawFrame(graphics, 0, view);
                                    } else {
                                        drawFrame(graphics, 1, view);
                                    }
                                    // drawFrame has already advanced frame, so this test sees the
                                    // index of the next frame to draw; switching effectImage here
                                    // sets the image that later type-1 parts cut from.
                                    if (this.frame == 2) {
                                        effectImage = effectImageC;
                                    }
                                }
                                case 1 -> {
                                    if ((Integer) view.monsterIndices.elementAt(view.targetIndex) == 0) {
                                        drawFrame(graphics, 2, view);
                                    } else {
                                        drawFrame(graphics, 3, view);
                                    }
                                }
                                case 2 -> {
                                    if ((Integer) view.monsterIndices.elementAt(view.targetIndex) == 0) {
                                        drawFrame(graphics, 4, view);
                                    } else {
                                        drawFrame(graphics, 5, view);
                                    }
                                    if (this.frame == 6) {
                                        effectImage = effectImageC;
                                    }
                                }
                                case 3 -> {
                                    drawFrame(graphics, 6, view);
                                    if (this.frame == 6) {
                                        effectImage = effectImageC;
                                    }
                                }
                                case 4 -> {
                                    if ((Integer) view.monsterIndices.elementAt(view.targetIndex) == 0) {
                                        drawFrame(graphics, 7, view);
                                    } else {
                                        drawFrame(graphics, 8, view);
                                    }
                                    if (this.frame == 2) {
                                        effectImage = effectImageC;
                                    }
                                }
                                // Animation 9 runs 21 frames and changes effect images three
                                // times: B before frame 6, A before frame 8 and C before frame 16.
                                case 5 -> {
                                    drawFrame(graphics, 9, view);
                                    if (this.frame == 6) {
                                        effectImage = effectImageB;
                                    } else if (this.frame == 8) {
                                        effectImage = effectImageA;
                                    } else if (this.frame == 16) {
                                        effectImage = effectImageC;
                                    }
                                }
                            }
                        }
                        case 1 -> {
                            // Mapping for kind 1: skillType 0 uses animations 10 or 11, 1 uses 12
                            // or 13, 2 uses 14, 3 uses 15, 4 uses 16 or 17, and 5 uses 18 or 19.
                            switch (this.skillType) {
                                case 0 -> {
                                    if ((Integer) view.monsterIndices.elementAt(view.targetIndex) == 0) {
                                        drawFrame(graphics, 10, view);
                                    } else {
                                        drawFrame(graphics, 11, view);
                                    }
                                }
                                case 1 -> {
                                    // This skill targets a party member, so the variant is chosen
                                    // from activePartyIndices rather than monsterIndices.
                                    if ((Integer) view.activePartyIndices.elementAt(view.targetIndex) == 0) {
                                        drawFrame(graphics, 12, view);
                                    } else {
                                        drawFrame(graphics, 13, view);
                                    }
                                }
                                case 2 -> {
                                    drawFrame(graphics, 14, view);
                                }
                                case 3 -> {
                                    drawFrame(graphics, 15, view);
                                }
                                case 4 -> {
                                    if ((Integer) view.monsterIndices.elementAt(view.targetIndex) == 0) {
                                        drawFrame(graphics, 16, view);
                                    } else {
                                        drawFrame(graphics, 17, view);
                                    }
                                }
                                case 5 -> {
                                    if ((Integer) view.monsterIndices.elementAt(view.targetIndex) == 0) {
                                        drawFrame(graphics, 18, view);
                                    } else {
                                        drawFrame(graphics, 19, view);
                                    }
                                }
                            }
                        }
                    }
                }
                // Runs on every phase-0 call, after the pose or animation, so the number is drawn
                // on top.
                drawEffectAlt(graphics, view);
            }
            // Phase 1 always shows the still pose, even if animating is set, and then plays
            // drawEffect.
            case 1 -> {
                switch (this.kind) {
                    case 0 -> {
                        graphics.setClip(114, 40, 30, 48);
                        graphics.drawImage(this.images[1], 52, -7, 20);
                    }
                    case 1 -> {
                        graphics.setClip(128, 80, 28, 47);
                        graphics.drawImage(this.images[1], 128, 80, 20);
                    }
                }
                drawEffect(graphics, view);
            }
            case 2 -> {
                switch (this.kind) {
                    case 0 -> {
                        // Clip (113, 75, 51, 15) with the sheet drawn at (113, 0) shows source (0,
                        // 75); kind 1's clip at (112, 112) with the sheet drawn at (112, -31)
                        // shows source (0, 143).
                        graphics.setClip(113, 75, 51, 15);
                        graphics.drawImage(this.images[1], 113, 0, 20);
                        if (this.showMarker) {
                            graphics.setClip(0, 0, 240, 320);
                            graphics.drawImage(GameView.icons[1], 118, 65, 20);
                        }
                    }
                    case 1 -> {
                        graphics.setClip(112, 112, 48, 16);
                        graphics.drawImage(this.images[1], 112, -31, 20);
                        if (this.showMarker) {
                            graphics.setClip(0, 0, 240, 320);
                            graphics.drawImage(GameView.icons[1], 132, 102, 20);
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws one frame per call and advances frame, so it must be called once per tick while
     * animating. The skill's effect is applied only on the call that draws the last frame and
     * wraps frame back to 0.
     */
    public void drawFrame(Graphics graphics, int animation, GameView view) {
        // Part type 0 is cut from the sprite sheet, type 1 from the current effect image
        for (int i = 0; i < FRAME_DATA[animation][this.frame].length; i++) {
            if (FRAME_DATA[animation][this.frame][i][0] == 0) {
                graphics.setClip(FRAME_DATA[animation][this.frame][i][1], FRAME_DATA[animation][this.frame][i][2], FRAME_DATA[animation][this.frame][i][5], FRAME_DATA[animation][this.frame][i][6]);
                graphics.drawImage(this.images[1], FRAME_DATA[animation][this.frame][i][1] - FRAME_DATA[animation][this.frame][i][3], FRAME_DATA[animation][this.frame][i][2] - FRAME_DATA[animation][this.frame][i][4], 20);
            } else {
                graphics.setClip(FRAME_DATA[animation][this.frame][i][1], FRAME_DATA[animation][this.frame][i][2], FRAME_DATA[animation][this.frame][i][4], FRAME_DATA[animation][this.frame][i][5]);
                graphics.drawImage(effectImage, FRAME_DATA[animation][this.frame][i][1] - FRAME_DATA[animation][this.frame][i][3], FRAME_DATA[animation][this.frame][i][2], 20);
            }
        }
        // Wraps after the last index; for an 8-frame animation, the call that draws frame 7 sets
        // frame to 0 and triggers the resolution block.
        if (this.frame < FRAME_DATA[animation].length - 1) {
            this.frame++;
        } else {
            this.frame = 0;
        }
        if (this.frame == 0) {
            // All four effect images are set to null when the animation ends, so they must be
            // assigned again before a later animation draws type-1 parts.
            effectImage = null;
            effectImageC = null;
            effectImageB = null;
            effectImageA = null;
            System.gc();
            this.animating = false;
            this.done = true;
            // Kind 0 always targets a monster; kind 1 reads monsterIndices only for skillTypes 0,
            // 4 and 5. For its party skills, target stays 0 and is not used, because partyTarget
            // is set.
            int target = 0;
            switch (this.kind) {
                case 0 -> {
                    target = (Integer) view.monsterIndices.elementAt(view.targetIndex);
                }
                case 1 -> {
                    switch (this.skillType) {
                        case 0, 4, 5 -> {
                            target = (Integer) view.monsterIndices.elementAt(view.targetIndex);
                        }
                    }
                }
            }
            // Gives 0 to 3. Even Integer.MIN_VALUE, whose absolute value stays negative, leaves
            // remainder 0 here.
            int roll = Math.abs(GameView.rng.nextInt()) % 4;
            boolean partyTarget = false;
            switch (this.kind) {
                case 0 -> {
                    switch (this.skillType) {
                        case 0 -> {
                            // Base damage is attack plus the weapon's itemStats[0][weapon][2],
                            // minus the monster's UNIT_TABLE defense, plus roll; with attack 20,
                            // weapon bonus 5, defense 8 and roll 2, the damage is 19. No lower
                            // bound is applied, so a high defense gives a negative value.
                            if (view.monster[target].weakened) {
                                // When weakened is set on a monster, its table defense counts 10 lower,
                                // with a floor of 0. A table value of 25 counts as 15.
                                int reduced = Monster.UNIT_TABLE[view.monster[target].unitType][1] - 10 > 0 ? Monster.UNIT_TABLE[view.monster[target].unitType][1] - 10 : 0;
                                view.monster[target].damage = this.attack + ItemShopScreen.itemStats[0][this.weapon][2] - reduced + roll;
                            } else {
                                view.monster[target].damage = this.attack + ItemShopScreen.itemStats[0][this.weapon][2] - Monster.UNIT_TABLE[view.monster[target].unitType][1] + roll;
                            }
                        }
                        // Same formula plus a flat 20.
                        case 1 -> {
                            if (view.monster[target].weakened) {
                                int reduced = Monster.UNIT_TABLE[view.monster[target].unitType][1] - 10 > 0 ? Monster.UNIT_TABLE[view.monster[target].unitType][1] - 10 : 0;
                                view.monster[target].damage = this.attack + ItemShopScreen.itemStats[0][this.weapon][2] - reduced + 20 + roll;
                            } else {
                                view.monster[target].damage = this.attack + ItemShopScreen.itemStats[0][this.weapon][2] - Monster.UNIT_TABLE[view.monster[target].unitType][1] + 20 + roll;
                            }
                        }
                        case 2 -> {
                            view.monster[target].damage = 0;
                            // This skill deals no damage. It sets weakened and weakenTurns of 5 on the
                            // target, which lowers that target's effective defense in the formulas
                            // above.
                            view.monster[target].weakened = true;
                            view.monster[target].weakenTurns = 5;
                        }
                        case 3 -> {
                            // This hits every enemy in monsterIndices with the same roll, and starts
                            // each monster's hit reaction here, since the single-target block below
                            // only covers target.
                            for (int i = 0; i < view.monsterIndices.size(); i++) {
                                int enemy = (Integer) view.monsterIndices.elementAt(i);
                                view.monster[enemy].state = Monster.STATE_HIT;
                                view.monster[enemy].frameIndex = 0;
                                view.monster[enemy].effectActive = true;
                                if (view.monster[enemy].weakened) {
                                    int reduced = Monster.UNIT_TABLE[view.monster[enemy].unitType][1] - 10 > 0 ? Monster.UNIT_TABLE[view.monster[enemy].unitType][1] - 10 : 0;
                                    // Each enemy's damage uses its own defense and weakened flag,
                                    // with a flat 10 added and the single roll shared by all.
                                    view.monster[enemy].damage = this.attack + ItemShopScreen.itemStats[0][this.weapon][2] - reduced + 10 + roll;
                                } else {
                                    view.monster[enemy].damage = this.attack + ItemShopScreen.itemStats[0][this.weapon][2] - Monster.UNIT_TABLE[view.monster[enemy].unitType][1] + 10 + roll;
                                }
                            }
                        }
                        // The whole sum, including the +20 and the roll, is doubled: with attack
                        // 20, weapon bonus 5, defense 8 and roll 1, the result is 38 times 2,
                        // which is 76.
                        case 4 -> {
                            if (view.monster[target].weakened) {
                                int reduced = Monster.UNIT_TABLE[view.monster[target].unitType][1] - 10 > 0 ? Monster.UNIT_TABLE[view.monster[target].unitType][1] - 10 : 0;
                                view.monster[target].damage = (this.attack + ItemShopScreen.itemStats[0][this.weapon][2] - reduced + 20 + roll) * 2;
                            } else {
                                view.monster[target].damage = (this.attack + ItemShopScreen.itemStats[0][this.weapon][2] - Monster.UNIT_TABLE[view.monster[target].unitType][1] + 20 + roll) * 2;
                            }
                        }
                        // Like the skillType 3 branch, with a flat 45 instead of 10.
                        case 5 -> {
                            for (int i = 0; i < view.monsterIndices.size(); i++) {
                                int enemy = (Integer) view.monsterIndices.elementAt(i);
                                view.monster[enemy].state = Monster.STATE_HIT;
                                view.monster[enemy].frameIndex = 0;
                                view.monster[enemy].effectActive = true;
                                if (view.monster[enemy].weakened) {
                                    int reduced = Monster.UNIT_TABLE[view.monster[enemy].unitType][1] - 10 > 0 ? Monster.UNIT_TABLE[view.monster[enemy].unitType][1] - 10 : 0;
                                    view.monster[enemy].damage = this.attack + ItemShopScreen.itemStats[0][this.weapon][2] - reduced + 45 + roll;
                                } else {
                                    view.monster[enemy].damage = this.attack + ItemShopScreen.itemStats[0][this.weapon][2] - Monster.UNIT_TABLE[view.monster[enemy].unitType][1] + 45 + roll;
                                }
                            }
                        }
                    }
                }
                case 1 -> {
                    switch (this.skillType) {
                        // Kind 1's basic attack uses the same formula as kind 0's skillType 0.
                        case 0 -> {
                            if (view.monster[target].weakened) {
                                int reduced = Monster.UNIT_TABLE[view.monster[target].unitType][1] - 10 > 0 ? Monster.UNIT_TABLE[view.monster[target].unitType][1] - 10 : 0;
                                view.monster[target].damage = this.attack + ItemShopScreen.itemStats[0][this.weapon][2] - reduced + roll;
                            } else {
                                view.monster[target].damage = this.attack + ItemShopScreen.itemStats[0][this.weapon][2] - Monster.UNIT_TABLE[view.monster[target].unitType][1] + roll;
                            }
                        }
                        case 1 -> {
                            // Reads the hero from activePartyIndices at targetIndex.
                            int hero = (Integer) view.activePartyIndices.elementAt(view.targetIndex);
                            // The heal is 45 plus 2 per level of the healed hero, capped at
                            // maxHp+weaponHp+armorHp. A level 3 hero heals 51.
                            if (view.party[hero].hp + 45 + view.party[hero].level * 2 <= view.party[hero].maxHp + view.party[hero].weaponHp + view.party[hero].armorHp) {
                                view.party[hero].hp += 45 + view.party[hero].level * 2;
                            } else {
                                view.party[hero].hp = view.party[hero].maxHp + view.party[hero].weaponHp + view.party[hero].armorHp;
                            }
                            view.party[hero].effectActive = true;
                            // The displayed value is always the full heal amount, even when the
                            // cap cut the actual gain.
                            view.party[hero].effectValue = 45 + view.party[hero].level * 2;
                            partyTarget = true;
                        }
                        case 2 -> {
                            // Every active hero gets defense += 10 directly; casting again while
                            // the boost is on adds another 10 and resets the turn count to 5.
                            for (int i = 0; i < view.activePartyIndices.size(); i++) {
                                int hero = (Integer) view.activePartyIndices.elementAt(i);
                                view.party[hero].defenseBoost = true;
                                view.party[hero].defense += 10;
                                view.party[hero].defenseBoostTurns = 5;
                                view.party[hero].effectActive = true;
                                view.party[hero].effectValue = 10;
                            }
                            partyTarget = true;
                        }
                        case 3 -> {
                            // Same as the defense skill above, but it raises attack; repeated
                            // casts also stack.
                            for (int i = 0; i < view.activePartyIndices.size(); i++) {
                                int hero = (Integer) view.activePartyIndices.elementAt(i);
                                view.party[hero].attackBoost = true;
                                view.party[hero].attack += 10;
                                view.party[hero].attackBoostTurns = 5;
                                view.party[hero].effectActive = true;
                                view.party[hero].effectValue = 10;
                            }
                            partyTarget = true;
                        }
                        case 4 -> {
                            // Only unit types below 16 are stunned, for 3 turns. Others
                            // just receive zero damage.
                            if (view.monster[target].unitType < 16) {
                                view.monster[target].damage = 0;
                                view.monster[target].stunned = true;
                                view.monster[target].stunTurns = 3;
                            } else {
                                view.monster[target].damage = 0;
                            }
                        }
                        // Basic formula plus a flat 80.
                        case 5 -> {
                            if (view.monster[target].weakened) {
                                int reduced = Monster.UNIT_TABLE[view.monster[target].unitType][1] - 10 > 0 ? Monster.UNIT_TABLE[view.monster[target].unitType][1] - 10 : 0;
                                view.monster[target].damage = this.attack + ItemShopScreen.itemStats[0][this.weapon][2] - reduced + 80 + roll;
                            } else {
                                view.monster[target].damage = this.attack + ItemShopScreen.itemStats[0][this.weapon][2] - Monster.UNIT_TABLE[view.monster[target].unitType][1] + 80 + roll;
                            }
                        }
                    }
                }
            }
            // Enemy-targeting skills trigger the target monster's hit reaction. Party skills do not
            // touch the monsters.
            if (!partyTarget) {
                // For the all-enemy skills, this repeats on the chosen target what their loops
                // already set.
                view.monster[target].state = Monster.STATE_HIT;
                view.monster[target].frameIndex = 0;
                view.monster[target].effectActive = true;
            }
        }
    }

    /**
     * Draws the number four times, rising 3 pixels a step: effectFrame is tested before the
     * increment, so calls with values 0 to 3 draw at heights -3, -6, -9 and -12. The fifth call
     * finds 4, resets the counter, clears effectPlaying and moves the GameView to STATE_RESOLVE.
     */
    public void drawEffect(Graphics graphics, GameView view) {
        if (this.effectPlaying) {
            if (this.effectFrame++ < 4) {
                // The 10 by 10 clip, with numberImage drawn 70 pixels to the left, shows the cell
                // at source x 70 of that image; the digits follow 10 pixels to the right.
                graphics.setClip(EFFECT_POS[this.kind][0], EFFECT_POS[this.kind][1] - this.effectFrame * 3, 10, 10);
                graphics.drawImage(MainCanvas.numberImage, EFFECT_POS[this.kind][0] - 70, EFFECT_POS[this.kind][1] - this.effectFrame * 3, 20);
                MainCanvas.drawNumber(graphics, this.effectValue, EFFECT_POS[this.kind][0] + 10, EFFECT_POS[this.kind][1] - this.effectFrame * 3, false);
            } else {
                this.effectFrame = 0;
                this.effectPlaying = false;
                view.state = GameView.STATE_RESOLVE;
            }
        }
    }

    /**
     * This is the same rising number as drawEffect, drawn 10 pixels lower and controlled by
     * effectActive. Here view.state is set to 12 only when view.phase is 3.
     */
    public void drawEffectAlt(Graphics graphics, GameView view) {
        if (this.effectActive) {
            // Same four-step timing as drawEffect, with each step placed 10 pixels lower.
            if (this.effectFrame++ < 4) {
                graphics.setClip(EFFECT_POS[this.kind][0], EFFECT_POS[this.kind][1] - this.effectFrame * 3 + 10, 10, 10);
                graphics.drawImage(MainCanvas.numberImage, EFFECT_POS[this.kind][0] - 70, EFFECT_POS[this.kind][1] - this.effectFrame * 3 + 10, 20);
                MainCanvas.drawNumber(graphics, this.effectValue, EFFECT_POS[this.kind][0] + 10, EFFECT_POS[this.kind][1] - this.effectFrame * 3 + 10, false);
            } else {
                this.effectFrame = 0;
                this.effectActive = false;
                // Unlike drawEffect, finishing here changes the GameView state only during phase
                // 3.
                if (view.phase == 3) {
                    view.state = GameView.STATE_RESOLVE;
                }
            }
        }
    }

    // Maps a pixel position onto the staggered diamond tile grid and stores the cell in the given slot
    public void computeCell(int px, int py, int slot) {
        // Tiles are 32 wide and 16 tall. cellX and cellY give the position inside the 32 by 16
        // block; the four corner triangles belong to the odd row, shifted by (16, 8), and the
        // central diamond belongs to the even row. Each result is stored as [row, column].
        int cellX = px & 0x1f;
        int cellY = py & 0xf;
        if (cellX < 16) {
            // Top-left corner test. For px 40 and py 17, cellX is 8 and cellY is 1, which is below
            // 4, so the column is (40 - 16) >> 5 = 0 and the row is ((17 - 8) >> 4 << 1) + 1 = 1.
            if (cellY < 8 - (cellX >> 1)) {
                this.tileCells[slot][1] = px - 16 >> 5;
                this.tileCells[slot][0] = (py - 8 >> 4 << 1) + 1;
            } else if (cellY >= 8 + (cellX >> 1)) {
                this.tileCells[slot][1] = px - 16 >> 5;
                this.tileCells[slot][0] = (py - 8 >> 4 << 1) + 1;
            } else {
                // Inside the diamond: for px 40 and py 20, cellX is 8 and cellY is 4, so the
                // column is 40 >> 5 = 1 and the row is (20 >> 4) << 1 = 2.
                this.tileCells[slot][1] = px >> 5;
                this.tileCells[slot][0] = py >> 4 << 1;
            }
        } else if (cellY < cellX - 16 >> 1) {
            this.tileCells[slot][1] = px - 16 >> 5;
            this.tileCells[slot][0] = (py - 8 >> 4 << 1) + 1;
        } else if (cellY >= 16 - (cellX - 16 >> 1)) {
            this.tileCells[slot][1] = px - 16 >> 5;
            this.tileCells[slot][0] = (py - 8 >> 4 << 1) + 1;
        } else {
            this.tileCells[slot][1] = px >> 5;
            this.tileCells[slot][0] = py >> 4 << 1;
        }
    }

    // Moves one step in the current direction; bit 7 of a tile marks it as blocking and undoes the step
    public void moveStep(GameView view) {
        int firstX;
        int firstY;
        int secondX;
        int secondY;
        // Stays false when the step is kept, including the break paths that do not read tileGrid
        // at all.
        boolean blocked = false;
        switch (this.direction) {
            case 0 -> {
                this.x -= 8;
                this.y -= 4;
                // Leaving the map margin undoes the step and returns before the follower is
                // updated.
                if (this.x < 16 || this.y < 8) {
                    this.x += 8;
                    this.y += 4;
                    return;
                }
                // Direction 0 probes the left and bottom points; if the left probe's row is not
                // above the bottom probe's row, the switch exits and the step stands without a
                // tile test.
                firstX = this.x + this.hitOffsets[0][0];
                firstY = this.y + this.hitOffsets[0][1];
                secondX = this.x + this.hitOffsets[3][0];
                secondY = this.y + this.hitOffsets[3][1];
                computeCell(firstX, firstY, 0);
                computeCell(secondX, secondY, 3);
                if (this.tileCells[0][0] >= this.tileCells[3][0]) {
                    break;
                }
                // When the top probe falls in an upper row, the tiles under both the top and left
                // probes can matter.
                computeCell(this.x + this.hitOffsets[1][0], this.y + this.hitOffsets[1][1], 1);
                if (this.tileCells[0][0] > this.tileCells[1][0]) {
                    // This checks whether the bottom probe lies exactly on a diamond edge, where
                    // |(cellX >> 1) - 8| equals cellY; in that case only the top probe's tile
                    // decides, otherwise either tile can block.
                    if (Math.abs(((secondX & 0x1f) >> 1) - 8) == (secondY & 0xf)) {
                        if (((MapRenderer.tileGrid[this.tileCells[1][0]][this.tileCells[1][1]] >> 7 & 0x1) == 1)) {
                            this.x += 8;
                            this.y += 4;
                            blocked = true;
                        }
                    } else {
                        if (((MapRenderer.tileGrid[this.tileCells[0][0]][this.tileCells[0][1]] >> 7 & 0x1) == 1)
                            || ((MapRenderer.tileGrid[this.tileCells[1][0]][this.tileCells[1][1]] >> 7 & 0x1) == 1)) {
                            this.x += 8;
                            this.y += 4;
                            blocked = true;
                        }
                    }
                } else if ((MapRenderer.tileGrid[this.tileCells[0][0]][this.tileCells[0][1]] >> 7 & 0x1) == 1) {
                    this.x += 8;
                    this.y += 4;
                    blocked = true;
                }
            }
            case 1 -> {
                this.x += 8;
                this.y += 4;
                // Right and bottom limits come from MapRenderer.canvasWidth and canvasHeight, with
                // the 16 and 36 pixel sprite extent added to the position and margins of 16 and 8
                // taken from the limits.
                if (this.x + 16 > MapRenderer.canvasWidth - 16 || this.y + 36 > MapRenderer.canvasHeight - 8) {
                    this.x -= 8;
                    this.y -= 4;
                    return;
                }
                // Direction 1 uses the same probe pair as direction 0, but the comparison is
                // reversed: it exits when the left probe's row is below the bottom probe's row.
                firstX = this.x + this.hitOffsets[0][0];
                firstY = this.y + this.hitOffsets[0][1];
                secondX = this.x + this.hitOffsets[3][0];
                secondY = this.y + this.hitOffsets[3][1];
                computeCell(firstX, firstY, 0);
                computeCell(secondX, secondY, 3);
                if (this.tileCells[0][0] < this.tileCells[3][0]) {
                    break;
                }
                // The right probe, slot 2, is the extra one here, and the edge test is applied to
                // the left probe.
                computeCell(this.x + this.hitOffsets[2][0], this.y + this.hitOffsets[2][1], 2);
                if (this.tileCells[2][0] < this.tileCells[3][0]) {
                    if (Math.abs(((firstX & 0x1f) >> 1) - 8) == (firstY & 0xf)) {
                        if (((MapRenderer.tileGrid[this.tileCells[2][0]][this.tileCells[2][1]] >> 7 & 0x1) == 1)) {
                            this.x -= 8;
                            this.y -= 4;
                            blocked = true;
                        }
                    } else {
                        if (((MapRenderer.tileGrid[this.tileCells[2][0]][this.tileCells[2][1]] >> 7 & 0x1) == 1)
                            || ((MapRenderer.tileGrid[this.tileCells[3][0]][this.tileCells[3][1]] >> 7 & 0x1) == 1)) {
                            this.x -= 8;
                            this.y -= 4;
                            blocked = true;
                        }
                    }
                } else if ((MapRenderer.tileGrid[this.tileCells[3][0]][this.tileCells[3][1]] >> 7 & 0x1) == 1) {
                    this.x -= 8;
                    this.y -= 4;
                    blocked = true;
                }
            }
            case 2 -> {
                this.x += 8;
                this.y -= 4;
                if (this.x + 16 > MapRenderer.canvasWidth - 16 || this.y < 8) {
                    this.x -= 8;
                    this.y += 4;
                    return;
                }
                // Directions 2 and 3 probe the right and bottom points instead of left and bottom.
                firstX = this.x + this.hitOffsets[2][0];
                firstY = this.y + this.hitOffsets[2][1];
                secondX = this.x + this.hitOffsets[3][0];
                secondY = this.y + this.hitOffsets[3][1];
                computeCell(firstX, firstY, 2);
                computeCell(secondX, secondY, 3);
                if (this.tileCells[2][0] >= this.tileCells[3][0]) {
                    break;
                }
                // For direction 2, the top probe is the extra one, compared against the right
                // probe's row.
                computeCell(this.x + this.hitOffsets[1][0], this.y + this.hitOffsets[1][1], 1);
                if (this.tileCells[1][0] < this.tileCells[2][0]) {
                    if (Math.abs(8 - ((secondX & 0x1f) >> 1)) == (secondY & 0xf)) {
                        if (((MapRenderer.tileGrid[this.tileCells[1][0]][this.tileCells[1][1]] >> 7 & 0x1) == 1)) {
                            this.x -= 8;
                            this.y += 4;
                            blocked = true;
                        }
                    } else {
                        if (((MapRenderer.tileGrid[this.tileCells[2][0]][this.tileCells[2][1]] >> 7 & 0x1) == 1)
                            || ((MapRenderer.tileGrid[this.tileCells[1][0]][this.tileCells[1][1]] >> 7 & 0x1) == 1)) {
                            this.x -= 8;
                            this.y += 4;
                            blocked = true;
                        }
                    }
                } else if ((MapRenderer.tileGrid[this.tileCells[2][0]][this.tileCells[2][1]] >> 7 & 0x1) == 1) {
                    this.x -= 8;
                    this.y += 4;
                    blocked = true;
                }
            }
            case 3 -> {
                this.x -= 8;
                this.y += 4;
                if (this.x < 16 || this.y + 36 > MapRenderer.canvasHeight - 8) {
                    this.x += 8;
                    this.y -= 4;
                    return;
                }
                firstX = this.x + this.hitOffsets[2][0];
                firstY = this.y + this.hitOffsets[2][1];
                secondX = this.x + this.hitOffsets[3][0];
                secondY = this.y + this.hitOffsets[3][1];
                computeCell(firstX, firstY, 2);
                computeCell(secondX, secondY, 3);
                if (this.tileCells[2][0] < this.tileCells[3][0]) {
                    break;
                }
                // For direction 3, the left probe is the extra one, compared against the bottom
                // probe's row.
                computeCell(this.x + this.hitOffsets[0][0], this.y + this.hitOffsets[0][1], 0);
                if (this.tileCells[0][0] < this.tileCells[3][0]) {
                    if (Math.abs(8 - ((firstX & 0x1f) >> 1)) == (firstY & 0xf)) {
                        if (((MapRenderer.tileGrid[this.tileCells[0][0]][this.tileCells[0][1]] >> 7 & 0x1) == 1)) {
                            this.x += 8;
                            this.y -= 4;
                            blocked = true;
                        }
                    } else {
                        if (((MapRenderer.tileGrid[this.tileCells[0][0]][this.tileCells[0][1]] >> 7 & 0x1) == 1)
                            || ((MapRenderer.tileGrid[this.tileCells[3][0]][this.tileCells[3][1]] >> 7 & 0x1) == 1)) {
                            this.x += 8;
                            this.y -= 4;
                            blocked = true;
                        }
                    }
                } else if ((MapRenderer.tileGrid[this.tileCells[0][0]][this.tileCells[0][1]] >> 7 & 0x1) == 1) {
                    this.x += 8;
                    this.y -= 4;
                    blocked = true;
                }
            }
        }
        // The follower only moves when the leader actually moved. This keeps the trail in step
        // with real positions, and it assumes party[0] is the leader that owns this call.
        if (!blocked) {
            // The break paths also reach this call, so any step that is kept moves the follower.
            view.party[1].updateTrail(view.party[0]);
        }
    }

    /**
     * Writes the leader's new position into the current slot, advances the ring, and moves to the
     * slot now under trailIndex, which holds the position from two moves ago. After followLeader,
     * the first call writes slot 0 and moves to slot 1, the point one step behind the leader's
     * starting place.
     */
    public void updateTrail(Player2 leader) {
        this.trail[this.trailIndex][0] = leader.x;
        this.trail[this.trailIndex][1] = leader.y;
        if (this.trailIndex < this.trail.length - 1) {
            this.trailIndex++;
        } else {
            this.trailIndex = 0;
        }
        // Facing is taken from the move about to be made: moving left and down gives 3, left and
        // up gives 0, right and down gives 1, and every other case, including no movement, gives
        // 2.
        if (this.x > this.trail[this.trailIndex][0]) {
            if (this.y < this.trail[this.trailIndex][1]) {
                this.direction = 3;
            } else {
                this.direction = 0;
            }
        } else if (this.y < this.trail[this.trailIndex][1]) {
            this.direction = 1;
        } else {
            this.direction = 2;
        }
        // The position is copied last, so the direction test above compares the old position with
        // the destination.
        this.x = this.trail[this.trailIndex][0];
        this.y = this.trail[this.trailIndex][1];
    }
}
