/*
 * Drives battles through the shared GameTest harness: each test rigs a fight with fight(), sets
 * hit points or stats directly, then presses keys and runs frames with settle or runWhile until
 * the result can be checked. The tests run in name order on one canvas and one GameView, so each
 * depends on what earlier ones left. Test a starts the new game; later ones call game() and put
 * back the hero visibility and armour they changed. settle stops when the heroes can act again or
 * after 300 frames, so a stuck battle fails on an assertion instead of hanging.
 */
package pluto;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Random encounters, the four commands, monster turns, victory, defeat and level-ups. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest extends GameTest {

    /** Runs frames until the heroes wait for a command again, or the battle is over. */
    static void settle(GameView game) throws Exception {
        // Keeps framing while state is 12, or while in battle state 8 on the monsters' turn or in
        // phase 3, where the chosen commands play out. The 300 cap bounds the loop if the state
        // never moves on.
        for (int n = 0; n < 300 && (game.state == 12 || game.state == 8 && (!game.playerTurn || game.phase == 3)); n++) {
            frame();
        }
    }

    @Test
    public void a_anEncounterComesAfterThirtyStepsOnAHostileMapOnly() throws Exception {
        // Only the first test in name order makes these two select presses, which bring the canvas
        // to where newGame's menu press applies; later tests reuse the game made here.
        press(-5);
        press(-5);
        GameView game = newGame();
        // Forty steps on stage 0 leave the game in state 0, so that map gives no encounter however
        // many steps are taken.
        for (int i = 0; i < 40; i++) {
            press(i % 2 == 0 ? -4 : -3);
        }
        assertEquals(0, game.state);
        enter(game, 1);
        // Zeroing stepCount after entering stage 1 makes the count exact: 29 steps stay quiet and
        // the 30th starts battle state 8.
        game.stepCount = 0;
        for (int i = 0; i < 29; i++) {
            press(i % 2 == 0 ? -4 : -3);
        }
        assertEquals(0, game.state);
        press(-4);
        assertEquals(8, game.state);
        // A lone monster takes slot 1, the same slot fight() uses for one type.
        assertTrue(game.monsterIndices.contains(new Integer(1)));
        assertEquals(1, game.phase);
    }

    @Test
    public void b_aPlainAttackThatKillsEndsInVictory() throws Exception {
        GameView game = game();
        fight(game, 1);
        // With 1 hp left, the first plain attack kills, so one round ends the fight.
        game.monster[1].hp = 1;
        int silver = Player2.gold;
        int exp = game.party[0].exp;
        // The first select moves from phase 1 to 2, and the second moves to phase 3, where the
        // round plays out.
        press(-5);
        assertEquals(2, game.phase);
        press(-5);
        assertEquals(3, game.phase);
        settle(game);
        assertEquals(10, game.state);
        runWhile(game, 10);
        assertEquals(0, game.state);
        // Silver grows by column 2 of monster row 1 and experience by column 3. The hero reaches
        // level 2, so EXP_TABLE[0] is taken back out of the sum.
        assertEquals(silver + Monster.UNIT_TABLE[1][2], Player2.gold);
        assertEquals(2, game.party[0].level);
        assertEquals(exp + Monster.UNIT_TABLE[1][3] - Player2.EXP_TABLE[0], game.party[0].exp);
        assertTrue(shown.contains("得到" + Monster.UNIT_TABLE[1][2] + "两银子"));
        // Once the victory screen has closed, a further key press stays in walking state 0.
        press(-4);
        assertEquals(0, game.state);
    }

    @Test
    public void c_aSkillCostsItsPointsAndIsRefusedWithoutThem() throws Exception {
        GameView game = game();
        fight(game, 1);
        // Four energy is too little for the skill, so it must be refused and the energy left at 4.
        game.party[0].energy = 4;
        game.menuIndex = 1;
        shown.removeAllElements();
        press(-5);
        press(-5);
        assertEquals("内力不足了！", shown.lastElement());
        assertEquals(4, game.party[0].energy);
        assertEquals(2, game.phase);
        // The refusal leaves phase 2, so a third select retries the same skill once 15 energy is
        // there.
        game.party[0].energy = 15;
        press(-5);
        assertEquals(15 - Player2.SKILL_COSTS[0][0], game.party[0].energy);
        assertEquals(1, game.party[0].skillType);
        int hp = game.monster[1].hp;
        press(-5);
        assertEquals(3, game.phase);
        settle(game);
        // Only a lower bound is checked: the skill must do more than 20 damage.
        assertTrue(game.monster[1].hp < hp - 20);
    }

    @Test
    public void d_itemsHealToTheCapAndARevivalRebuildsTheFighters() throws Exception {
        GameView game = game();
        // A visible hero at 0 hp is left out of the fighters, so only one index is active when the
        // battle starts.
        game.party[1].visible = true;
        game.party[1].hp = 0;
        fight(game, 1);
        assertEquals(1, game.activePartyIndices.size());
        assertEquals(1, game.phase);
        // The bag holds exactly item 0 (two of them) and item 9 (one), so the menu positions are
        // known.
        Player2.consumables.removeAllElements();
        Player2.consumables.addElement(new Integer(0));
        Player2.consumables.addElement(new Integer(9));
        Player2.itemCounts[1][0] = 2;
        Player2.itemCounts[1][9] = 1;
        // The heal cap is base maxHp plus the weapon and armour bonuses. Starting 20 below it
        // shows the item fills up only to the cap.
        int cap = game.party[0].maxHp + game.party[0].weaponHp + game.party[0].armorHp;
        game.party[0].hp = cap - 20;
        game.menuIndex = 2;
        press(-5);
        press(-5);
        press(-5);
        assertEquals(cap, game.party[0].hp);
        assertEquals(1, Player2.itemCounts[1][0]);
        assertEquals(1, game.phase);
        // Clearing itemUsed lets the same hero use a second item in this round.
        game.party[0].itemUsed = false;
        game.menuIndex = 2;
        // The two down presses move to the second item and then to the second hero before the
        // final select uses it.
        press(-5);
        press(-2);
        press(-5);
        press(-2);
        press(-5);
        // Revival sets the fallen hero to 100 hp and adds it back to the fighters, and the used-up
        // item leaves the consumables.
        assertEquals(100, game.party[1].hp);
        assertEquals(2, game.activePartyIndices.size());
        assertFalse(Player2.consumables.contains(new Integer(9)));
        // Hiding the second hero again leaves a one-hero party for the next fight.
        game.party[1].visible = false;
        fight(game, 1);
        Player2.consumables.addElement(new Integer(9));
        Player2.itemCounts[1][9] = 1;
        game.menuIndex = 2;
        press(-5);
        press(-2);
        press(-5);
        press(-5);
        // With only one hero, the revival item is still spent but the fighter count stays at one.
        assertEquals(0, Player2.itemCounts[1][9]);
        assertEquals(1, game.activePartyIndices.size());
    }

    @Test
    public void e_aMonsterHitsForAttackLessDefenceAndArmourAtLeastOne() throws Exception {
        GameView game = game();
        fight(game, 1);
        // At 500 hp the monster survives the hero's attack, so its reply lands.
        game.monster[1].hp = 500;
        Player2 hero = game.party[0];
        int hp = hero.hp;
        press(-5);
        press(-5);
        settle(game);
        assertEquals(8, game.state);
        // Expected hit: the monster's attack (column 0 of row 1) less the hero's defense and the
        // armour's column 2 in itemStats.
        assertEquals(hp - (Monster.UNIT_TABLE[1][0] - hero.defense - ItemShopScreen.itemStats[0][hero.armor][2]), hero.hp);
        // With armour 33 the subtraction drops to 1 or less, so the hit is held at 1.
        hero.armor = 33;
        hp = hero.hp;
        press(-5);
        press(-5);
        press(-5);
        settle(game);
        assertEquals(hp - 1, hero.hp);
        // Puts back armour 17, which later tests expect the hero to wear.
        hero.armor = 17;
    }

    @Test
    public void f_aDefeatHalvesTheSilverAndReturnsToStageZero() throws Exception {
        GameView game = game();
        // Entering stage 4 first shows that a defeat sends the party back to stage 0.
        enter(game, 4);
        fight(game, 5);
        game.monster[1].hp = 500;
        game.party[0].hp = 1;
        // An odd amount pins the rounding: 101 silver leaves 51 after the defeat.
        Player2.gold = 101;
        press(-5);
        press(-5);
        settle(game);
        assertEquals(11, game.state);
        runWhile(game, 11);
        frames(5);
        assertEquals(51, Player2.gold);
        assertEquals(0, game.stage);
        assertEquals(0, game.state);
        // Defeat restores the leader to base maxHp, without the gear bonuses.
        assertEquals(game.party[0].maxHp, game.party[0].hp);
    }

    @Test
    public void g_aLevelUpRaisesTheStatsAndTeachesTheSkillOfThatLevel() throws Exception {
        GameView game = game();
        Player2 hero = game.party[0];
        hero.level = 4;
        // Experience is set so that one kill of type 1 lands exactly on EXP_TABLE[3]: the level
        // goes from 4 to 5 with 0 left over.
        hero.exp = Player2.EXP_TABLE[3] - Monster.UNIT_TABLE[1][3];
        int maxHp = hero.maxHp, maxEnergy = hero.maxEnergy, baseAttack = hero.baseAttack;
        enter(game, 1);
        fight(game, 1);
        game.monster[1].hp = 1;
        press(-5);
        press(-5);
        settle(game);
        runWhile(game, 10);
        assertEquals(5, hero.level);
        assertEquals(0, hero.exp);
        assertEquals(maxHp + 10, hero.maxHp);
        assertEquals(maxEnergy + 6, hero.maxEnergy);
        assertEquals(baseAttack + 2, hero.baseAttack);
        // Base defense is checked as an absolute 3 at level 5, not as a rise.
        assertEquals(3, hero.baseDefense);
        assertTrue(hero.skills.contains(new Integer(1)));
        assertTrue(shown.contains("学会发劲技能"));
        assertTrue(shown.contains("黄飞鸿升到了5级"));
    }

    @Test
    public void h_whenTheTargetedHeroFallsTheNextMonsterTurnsOnTheOther() throws Exception {
        GameView game = game();
        game.party[1].visible = true;
        // At 1 hp the second hero falls to the first monster hit.
        game.party[1].hp = 1;
        fight(game, 0, 1);
        game.monster[0].hp = 500;
        game.monster[1].hp = 500;
        // Presses select through the heroes' commands and frames otherwise, until playerTurn turns
        // false.
        for (int n = 0; n < 300 && game.playerTurn; n++) {
            if (game.state == 8 && game.phase != 3) {
                press(-5);
            } else {
                frame();
            }
        }
        // The monsters aim at hero 1, which dies to the first hit, so the next monster has to
        // switch to hero 0.
        game.monsterTarget = 1;
        int hp = game.party[0].hp;
        settle(game);
        assertEquals(0, game.party[1].hp);
        assertEquals(1, game.activePartyIndices.size());
        assertTrue(game.party[0].hp < hp);
        assertEquals(8, game.state);
        // Hides the second hero again for later tests.
        game.party[1].visible = false;
    }
}
