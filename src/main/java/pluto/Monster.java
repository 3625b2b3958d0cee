/*
 * Models one enemy in battle. setType resets its per-fight state from UNIT_TABLE, places it and
 * loads its picture; chooseAttack picks a normal or skill attack before each attack; paint draws
 * it every frame. While attacking, paint hands off to updateAnimation, which steps one animation
 * frame per call and, on wrapping to frame 0, ends the turn and writes damage into the targeted
 * party member. In STATE_HIT, paint runs drawEffect, which floats the damage number for four
 * frames and then moves the GameView to STATE_RESOLVE. attackImage and normalAttackImage are
 * static, so all monsters share the current attack sheet.
 */
package pluto;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Monster
{
    /**
     * Row into UNIT_TABLE, 0 to 19; it also picks the picture, the position and which attacks
     * apply.
     */
    int unitType;
    /**
     * 0 for a normal attack and 1 for a skill attack; only types 16 to 19 ever get 1.
     */
    int variant;
    int hp;
    /**
     * Current frame within the FRAME_RECTS entry being played; it wraps to 0 when the animation
     * ends.
     */
    int frameIndex;
    boolean effectActive;
    /**
     * Number shown by drawEffect; nothing is drawn when it is 0 or less.
     */
    int damage;
    int posX;
    int posY;
    boolean attacking;
    /**
     * Set once this monster's attack animation has finished.
     */
    boolean acted;
    boolean stunned;
    int stunTurns;
    boolean weakened;
    int weakenTurns;
    /**
     * When true, the idle drawing adds GameView.icons[1] ten pixels above the monster.
     */
    boolean showMarker;
    /**
     * One of STATE_IDLE, STATE_HIT or STATE_DEAD; paint has no case for STATE_DEAD and draws
     * nothing then.
     */
    int state;
    /**
     * Frames the damage number has been shown; drawEffect sets it back to 0 when the effect ends.
     */
    private int effectTimer;
    Image image;
    /**
     * Static and set by chooseAttack before each attack, so it holds the sheet chosen by whichever
     * monster chose last.
     */
    static Image attackImage;
    static Image normalAttackImage;

    static final int TYPE_0 = 0;
    static final int TYPE_1 = 1;
    static final int TYPE_2 = 2;
    static final int TYPE_3 = 3;
    static final int TYPE_4 = 4;
    static final int TYPE_5 = 5;
    static final int TYPE_6 = 6;
    static final int TYPE_7 = 7;
    static final int TYPE_8 = 8;
    static final int TYPE_9 = 9;
    static final int TYPE_10 = 10;
    static final int TYPE_11 = 11;
    static final int TYPE_12 = 12;
    static final int TYPE_13 = 13;
    static final int TYPE_14 = 14;
    static final int TYPE_15 = 15;
    static final int TYPE_16 = 16;
    static final int TYPE_17 = 17;
    static final int TYPE_18 = 18;
    static final int TYPE_19 = 19;

    // 各单位数值表：[0] 为攻击力，[4] 为血量
    static final int[][] UNIT_TABLE = {
        {10, 1, 6, 10, 31, 1}, {10, 2, 10, 12, 40, 1}, {20, 3, 15, 18, 55, 1},
        {23, 4, 21, 22, 60, 1}, {30, 7, 30, 28, 70, 2}, {32, 8, 32, 36, 80, 2}, {35, 9, 45, 42, 90, 2},
        {38, 10, 48, 48, 110, 2}, {42, 12, 52, 55, 145, 3}, {45, 13, 55, 60, 150, 3}, {50, 17, 60, 68, 180, 3},
        {53, 18, 64, 76, 200, 3}, {58, 17, 68, 88, 250, 4}, {62, 20, 70, 96, 240, 4}, {68, 16, 72, 108, 290, 4},
        {70, 19, 75, 118, 300, 4}, {20, 1, 200, 200, 500, 5}, {55, 10, 600, 600, 2000, 5},
        {75, 15, 500, 500, 3500, 5}, {100, 30, 0, 0, 8000, 5}
    };

    static final int STATE_IDLE = 0;
    static final int STATE_HIT = 1;
    static final int STATE_DEAD = 2;

    /**
     * Loaded once by the static block; if loading throws IOException it stays null.
     */
    static Image headImage;
    static
    {
        try { headImage = Image.createImage("/image/eHead.png"); } catch(IOException e) {}
    }

    // 各怪物图片在 enemy.png 中依次存放的字节数
    static final int[] IMAGE_SIZES = {
        672, 1243, 912, 637, 1315, 1304, 883, 833, 1005, 789, 1325
    };
    // 攻击动画各帧的裁剪区域
    // 格式: {x, y, 图片偏移X, 宽, 高}
    static final int[][][][] FRAME_RECTS = {
        /* 0  3帧 */  {{{114,49,0,27,30}},{{114,49,27,27,30}},{{114,49,54,27,30}}},
        /* 1  3帧 */  {{{125,92,0,27,30}},{{125,92,27,27,30}},{{125,92,54,27,30}}},
        /* 2  4帧 */  {{{114,48,0,32,32}},{{114,48,32,32,32}},{{114,48,64,32,32}},{{114,48,96,32,32}}},
        /* 3  4帧 */  {{{124,91,0,32,32}},{{124,91,32,32,32}},{{124,91,64,32,32}},{{124,91,96,32,32}}},
        /* 4  4帧 */  {{{105,56,0,51,42}},{{105,56,51,51,42}},{{105,56,102,51,42}},{{105,56,153,51,42}}},
        /* 5  4帧 */  {{{115,94,0,51,42}},{{115,94,51,51,42}},{{115,94,102,51,42}},{{115,94,153,51,42}}},
        /* 6  4帧 */  {{{114,45,0,33,45}},{{114,45,33,33,45}},{{114,45,66,33,45}},{{114,45,99,33,45}}},
        /* 7  4帧 */  {{{121,84,0,33,45}},{{121,84,33,33,45}},{{121,84,66,33,45}},{{121,84,99,33,45}}},
        /* 8  3帧 双层 */  {{{110,32,0,47,52},{121,76,47,47,52}},{{110,32,94,47,52},{121,76,0,47,52}},{{110,32,47,47,52},{121,76,94,47,52}}},
    };

    // 伤害飘字的起始位置，{x, y}
    static final int[][] EFFECT_POS = {
        {20, 40},
        {20, 80}
    };

    // 绘制头像：从 eHead.png 中按序号裁出 21x16 的一格
    public static void drawHead(Graphics g, int index, int x, int y) {
        // Clips to one 21x16 cell and shifts the two-cell-wide sheet so cell index lands there:
        // index 3 is column 1, row 1, so the sheet is drawn 21 left and 16 up. Anchor 20 is
        // TOP|LEFT. The clip then goes back to the full 240x320 screen.
        g.setClip(x, y, 21, 16);
        g.drawImage(headImage, x - (index % 2) * 21, y - (index / 2) * 16, 20);
        g.setClip(0, 0, 240, 320);
    }

    // 按单位类型重置状态、血量、位置并加载图片
    public void setType(int idx) {
        // Clears every flag and counter so a reused Monster starts fresh, then takes hp from
        // column 4 of its row.
        unitType = idx;
        variant = 0;
        effectActive = false;
        damage = 0;
        frameIndex = 0;
        attacking = false;
        showMarker = false;
        acted = false;
        stunned = false;
        stunTurns = 0;
        weakened = false;
        weakenTurns = 0;
        hp = UNIT_TABLE[idx][4];
        state = STATE_IDLE;
        // type is the picture's place in enemy.png, 0 to 10, and posX/posY its spot; several unit
        // types share a picture, e.g. types 4, 8 and 10 all use picture 4 at (22, 39).
        int type = 0;
        switch (unitType) {
        case TYPE_0:
        case TYPE_12:
            type = 0;
            posX = 25;
            posY = 42;
            break;
        case TYPE_1:
        case TYPE_11:
        case TYPE_18:
            type = 1;
            posX = 23;
            posY = 85;
            break;
        case TYPE_2:
            type = 3;
            posX = 32;
            posY = 45;
            break;
        case TYPE_3:
        case TYPE_16:
            type = 2;
            posX = 23;
            posY = 82;
            break;
        case TYPE_4:
        case TYPE_8:
        case TYPE_10:
            type = 4;
            posX = 22;
            posY = 39;
            break;
        case TYPE_5:
            type = 5;
            posX = 19;
            posY = 83;
            break;
        case TYPE_6:
        case TYPE_14:
            type = 6;
            posX = 16;
            posY = 34;
            break;
        case TYPE_7:
        case TYPE_17:
            type = 7;
            posX = 26;
            posY = 81;
            break;
        case TYPE_9:
        case TYPE_15:
            type = 8;
            posX = 15;
            posY = 85;
            break;
        case TYPE_13:
            type = 9;
            posX = 9;
            posY = 95;
            break;
        case TYPE_19:
            type = 10;
            posX = 23;
            posY = 72;
            break;
        default:
            break;
        }
        // If loading fails, image is null.
        image = loadImage(type);
    }

    // 按序号加载怪物图片：跳过前面各图片的字节后读取并创建 Image
    private Image loadImage(int type) {
        Image image = null;
        InputStream is = null;
        // The path starts with a slash, so it resolves from the root of the jar whichever class
        // opens it.
        try {
            is = Class.forName("java.lang.String")
                       .getResourceAsStream("/image/enemy.png");
            // enemy.png holds the pictures back to back and IMAGE_SIZES gives each length; for
            // picture 2 the loop skips 672 + 1243 = 1915 bytes, then reads the next 912.
            for (int i = 0; i < type; i++) {
                new DataInputStream(is).skipBytes(IMAGE_SIZES[i]);
            }
            byte[] buf = new byte[IMAGE_SIZES[type]];
            new DataInputStream(is).readFully(buf, 0, buf.length);
            image = Image.createImage(buf, 0, buf.length);
        } catch (Exception e) {
        } finally {
            try {
                if (is != null) {
                    is.close();
                    is = null;
                }
                System.gc();
            } catch (IOException e) {
            }
        }
        // Any exception in the try, including a missing resource, is swallowed, and null comes
        // back.
        return image;
    }

    // 逐帧播放攻击动画，播完后对目标角色结算伤害
    public void updateAnimation(Graphics g, int idx, GameView view) {
        // A frame may hold several rectangles (entry 8 has two). Each one is clipped to x, y,
        // width, height, and the sheet is drawn moved left by its offset, so that part of the
        // strip shows at x, y. E.g. entry 2 frame 1 clips 32x32 at (114, 48) and draws the sheet
        // at x = 114 - 32 = 82.
        for (int i = 0; i < FRAME_RECTS[idx][frameIndex].length; i++) {
            g.setClip(FRAME_RECTS[idx][frameIndex][i][0],
                      FRAME_RECTS[idx][frameIndex][i][1],
                      FRAME_RECTS[idx][frameIndex][i][3],
                      FRAME_RECTS[idx][frameIndex][i][4]);
            g.drawImage(attackImage, FRAME_RECTS[idx][frameIndex][i][0] -
                        FRAME_RECTS[idx][frameIndex][i][2],
                        FRAME_RECTS[idx][frameIndex][i][1], 20);
        }
        // Advances one frame per paint call and wraps after the last, so a three-frame entry goes
        // 0, 1, 2, 0.
        frameIndex = (frameIndex >= FRAME_RECTS[idx].length - 1) ?
                      0 : frameIndex + 1;
        // frameIndex 回到 0 表示攻击动画已播完
        if (frameIndex == 0) {
            attacking = false;
            acted = true;
            // The target comes from activePartyIndices at monsterTarget, so target is an index
            // into party, not a place in the active list.
            int target = ((Integer)view.activePartyIndices.elementAt(view.monsterTarget)).intValue();
            // Sets the target's phase to 1 and restarts its effect at frame 0.
            view.party[target].phase = 1;
            view.party[target].effectPlaying = true;
            view.party[target].frame = 0;
            // 伤害 = 攻击力 - 目标的减免值，技能变体另加固定值
            switch (unitType) {
            case TYPE_16:
                // Skill attacks add a fixed bonus per type: 5, 10, 25 or 30 for types 16 to 19. A
                // type 19 skill attack (100) against defense 20 and an item value of 10 deals 100
                // - 20 - 10 + 30 = 100.
                if (variant == 0)
                    view.party[target].effectValue = UNIT_TABLE[unitType][0] - view.party[target].defense - ItemShopScreen.itemStats[0][view.party[target].armor][2];
                else
                    view.party[target].effectValue = UNIT_TABLE[unitType][0] - view.party[target].defense - ItemShopScreen.itemStats[0][view.party[target].armor][2] + 5;
                break;
            case TYPE_17:
                if (variant == 0)
                    view.party[target].effectValue = UNIT_TABLE[unitType][0] - view.party[target].defense - ItemShopScreen.itemStats[0][view.party[target].armor][2];
                else
                    view.party[target].effectValue = UNIT_TABLE[unitType][0] - view.party[target].defense - ItemShopScreen.itemStats[0][view.party[target].armor][2] + 10;
                break;
            case TYPE_18:
                if (variant == 0)
                    view.party[target].effectValue = UNIT_TABLE[unitType][0] - view.party[target].defense - ItemShopScreen.itemStats[0][view.party[target].armor][2];
                else
                    view.party[target].effectValue = UNIT_TABLE[unitType][0] - view.party[target].defense - ItemShopScreen.itemStats[0][view.party[target].armor][2] + 25;
                break;
            case TYPE_19:
                if (variant == 0)
                    view.party[target].effectValue = UNIT_TABLE[unitType][0] - view.party[target].defense - ItemShopScreen.itemStats[0][view.party[target].armor][2];
                else
                    view.party[target].effectValue = UNIT_TABLE[unitType][0] - view.party[target].defense - ItemShopScreen.itemStats[0][view.party[target].armor][2] + 30;
                break;
            default:
                // Damage is attack minus the target's defense minus its worn armor's column 2.
                // For example, type 0 attacks for 10; against defense 3 and an item value of 2 that
                // gives 5 damage.
                view.party[target].effectValue = UNIT_TABLE[unitType][0] - view.party[target].defense - ItemShopScreen.itemStats[0][view.party[target].armor][2];
                break;
            }
            // With defense 12 and the same item, 10-12-2 = -4, which this clamps to 1.
            if (view.party[target].effectValue <= 0)
                view.party[target].effectValue = 1; // 伤害至少为 1
            
        }
    }

    // 在战场绘制怪物（含攻击动画）
    public void paint(Graphics g, GameView view) {
        // Resets the clip to the full screen, since updateAnimation leaves it on its last
        // rectangle.
        g.setClip(0, 0, 240, 320);
        switch (state) {
        case STATE_IDLE:
            if (!attacking) {
                g.drawImage(image, posX, posY, 20);
                if (showMarker)
                    g.drawImage(GameView.icons[1], posX, posY - 10, 20);
                return;
            }
            // While attacking, frame 1 draws the body 10 pixels to the right; all other frames
            // draw it in place.
            switch (frameIndex) {
            case 0:
                g.drawImage(image, posX, posY, 20);
                break;
            case 1:
                g.drawImage(image, posX + 10, posY, 20);
                break;
            default:
                g.drawImage(image, posX, posY, 20);
                break;
            }
            // Normal attacks use entry 0 when party slot 0 is the target and entry 1 otherwise.
            // Skill attacks use the pair for their type, and type 19 uses entry 8 whatever the
            // target.
            int target = ((Integer)view.activePartyIndices.elementAt(view.monsterTarget)).intValue();
            if (variant == 0) {
                // 普通攻击：按目标选择动画
                if (target == 0)
                    updateAnimation(g, 0, view);
                else
                    updateAnimation(g, 1, view);
                return;
            }
            // 技能攻击：按单位类型和目标选择动画
            switch (unitType) {
            case TYPE_16:
                if (target == 0)
                    updateAnimation(g, 2, view);
                else
                    updateAnimation(g, 3, view);
                break;
            case TYPE_17:
                if (target == 0)
                    updateAnimation(g, 4, view);
                else
                    updateAnimation(g, 5, view);
                break;
            case TYPE_18:
                if (target == 0)
                    updateAnimation(g, 6, view);
                else
                    updateAnimation(g, 7, view);
                break;
            case TYPE_19:
                updateAnimation(g, 8, view);
                break;
            }
            return;
        // STATE_DEAD has no case, so a dead monster draws nothing.
        case STATE_HIT:
            g.drawImage(image, posX, posY, 20);
            drawEffect(g, view);
            break;
        }
    }

    // 绘制向上飘动的伤害数字
    public void drawEffect(Graphics g, GameView view) {
        if (!effectActive) {
            return;
        }
        // 选择飘字位置所在的行
        int row = 0;
        // Types below 16 take row 0 when even and row 1 when odd, so type 4 floats from (20, 40)
        // and type 5 from (20, 80); types 16 and up always use row 1.
        if (unitType < 16) {
            if ((unitType & 1) == 0)
                row = 0;
            else
                row = 1;
        } else {
            row = 1;
        }
        // effectTimer is tested and then incremented, so the number is drawn with timers 1 to 4
        // and rises 3 pixels each frame: row 0 draws at y 37, 34, 31 and 28. The fifth call ends
        // the effect and hands control to STATE_RESOLVE.
        if (effectTimer++ < 4) { // 飘字持续 4 帧
            if (damage > 0) {
                // Clips a 10x10 box and draws numberImage moved 70 pixels left, showing the part
                // of it 70 pixels in, with drawNumber writing the digits 10 pixels to the right.
                g.setClip(EFFECT_POS[row][0], EFFECT_POS[row][1] - effectTimer * 3, 10, 10);
                g.drawImage(MainCanvas.numberImage, EFFECT_POS[row][0] - 70, EFFECT_POS[row][1] - effectTimer * 3, 20);
                MainCanvas.drawNumber(g, damage, EFFECT_POS[row][0] + 10, EFFECT_POS[row][1] - effectTimer * 3, false);
            }
        } else {
            effectActive = false;
            effectTimer = 0;
            view.state = GameView.STATE_RESOLVE;
            return;
        }
    }

    // 选择本次攻击方式：单位 16~19 有五分之一概率使用技能攻击
    public void chooseAttack(GameView view) {
        // Must run before the attack is drawn, since it sets the static attackImage that
        // updateAnimation uses.
        frameIndex = 0;
        switch (unitType) {
        case TYPE_16:
            // A random int's absolute value mod 5 is 0 about one time in five, which gives the
            // skill variant. Math.abs(Integer.MIN_VALUE) stays negative, so its remainder is
            // nonzero and the attack is normal.
            if ((Math.abs(GameView.rng.nextInt()) % 5) != 0) {
                variant = 0;
                attackImage = normalAttackImage;
            } else {
                variant = 1;
                // Each skill type loads its own effect: type 16 uses 2, 17 uses 1, 18 uses 3 and
                // 19 uses 0.
                attackImage = view.loadEffect(2);
            }
            break;
        case TYPE_17:
            if ((Math.abs(GameView.rng.nextInt()) % 5) != 0) {
                variant = 0;
                attackImage = normalAttackImage;
            } else {
                variant = 1;
                attackImage = view.loadEffect(1);
            }
            break;
        case TYPE_18:
            if ((Math.abs(GameView.rng.nextInt()) % 5) != 0) {
                variant = 0;
                attackImage = normalAttackImage;
            } else {
                variant = 1;
                attackImage = view.loadEffect(3);
            }
            break;
        case TYPE_19:
            if ((Math.abs(GameView.rng.nextInt()) % 5) != 0) {
                variant = 0;
                // On a normal attack, type 19 may also revive monster 0. This needs its own hp at
                // most 4000 and monster 0 at 0 hp or less, and then a random value mod 10 above 7
                // (8 or 9), a 2-in-10 chance.
                attackImage = normalAttackImage;
                // 血量不高于 4000 且 0 号单位已倒下时，有一定概率将其复活
                if (hp > 4000 || view.monster[0].hp > 0) {
                } else if (Math.abs(GameView.rng.nextInt()) % 10 > 7) {
                    // Monster 0 gets the full HP of its own unit type and a clean action state.
                    view.monster[0].hp = UNIT_TABLE[view.monster[0].unitType][4];
                    view.monster[0].frameIndex = 0;
                    view.monster[0].attacking = false;
                    // Marked as having acted, as after a finished attack.
                    view.monster[0].acted = true;
                    view.monster[0].stunned = false;
                    view.monster[0].stunTurns = 0;
                    view.monster[0].weakened = false;
                    view.monster[0].weakenTurns = 0;
                    // The monster goes back at the front of the slot list so it acts first.
                    view.monsterIndices.insertElementAt(new Integer(0), 0);
                    // Queues an on-screen message when monster 0 is brought back.
                    MainCanvas.queueMessage("赵霸天招了帮手！");
                }
            } else {
                variant = 1;
                attackImage = view.loadEffect(0);
            }
            break;
        default:
            // All other types always attack normally with the shared normalAttackImage.
            variant = 0;
            attackImage = normalAttackImage;
            break;
        }
    }
}
