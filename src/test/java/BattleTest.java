/*
 * Drives whole battles through the game's own frame and key loop from GameTestSupport and checks
 * outcomes on the shared GameScreen. fight starts a new game and a fight and pumps frames until
 * battlePhase is 1, the player's command phase; command steps the menu with key -2 until menuIndex
 * matches, then presses OK (-5); untilPlayerTurn pumps frames until phase 1 returns or the state
 * reaches 2, the map. Most tests replace GameScreen.random with fixed so hit, dodge, flee and
 * capture rolls are predictable. The static gs carries the current screen between these helpers,
 * so tests must run one at a time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.Vector;

import org.junit.Test;

public class BattleTest extends GameTestSupport {

    private static GameScreen gs;

    // A Random whose every draw is n: GameUtil.nextRandom(r, bound) = n % bound.
    private static Random fixed(final int n) {
        return new Random() {
            // Only the no-argument nextInt is replaced; other Random methods still give real
            // draws.
            public int nextInt() {
                return n;
            }
        };
    }

    // New game from the main menu, then a fight against count monsters of the kind, up to the player's first command.
    private static Fighter fight(int kind, int level, int count, int lose, boolean fixed, boolean teach) throws Exception {
        // Every call replaces gs with a fresh game.
        gs = newGame();
        Vector monsters = new Vector();
        for (int i = 0; i < count; i++) {
            monsters.addElement(gs.createFighter(kind, level, -1));
        }
        // Passed on: the monster list, -1, the lose value, whether the fight is fixed, so fleeing
        // is refused, and whether it is the tutorial.
        gs.startFight(monsters, -1, lose, fixed, teach);
        // State 16 is the battle screen the tests keep returning to.
        assertEquals(16, GameScreen.screenState);
        // Up to 200 frames for the opening to reach the command phase; the assert below fails the
        // test if it never does.
        for (int i = 0; i < 200 && gs.battlePhase != 1; i++) {
            frame();
        }
        assertEquals(1, gs.battlePhase);
        // The first ally is the hero these tests act through.
        return gs.allies[0];
    }

    private static void command(int index) {
        // index must be one the menu reaches, since this loop has no bound.
        while (gs.menuIndex != index) {
            key(-2);
        }
        // -5 is the OK key in every test here.
        key(-5);
    }

    private static void untilPlayerTurn() {
        // Without these first frames the loop could end at once, since the phase may still read 1
        // right after the command.
        frames(5);
        // Capped at 600 frames; state 2 also ends the wait, for fights that finish during the
        // turn.
        for (int i = 0; i < 600 && gs.battlePhase != 1 && GameScreen.screenState != 2; i++) {
            frame();
        }
    }

    @Test
    public void attackFollowsCalcSkillDamageAndEnemyTurnHitsAFighter() throws Exception {
        Fighter hero = fight(3, 1, 1, -1, false, false);
        Fighter foe = gs.enemies[0];
        GameScreen.random = fixed(999); // no critical hit, no dodge
        int foeHp = foe.hp;
        int heroHp = hero.hp;
        command(0);
        // State 88 asks for a target; the next OK picks the only enemy.
        assertEquals(88, GameScreen.screenState);
        key(-5);
        assertEquals(2, gs.actionQueue.size()); // the hero's attack and the enemy's
        untilPlayerTurn();
        // calcSkillDamage: (attack - the target's stat [2]) x 1, at least 1
        assertEquals(foeHp - Math.max(1, hero.attack - foe.speed), foe.hp);
        // The enemy's blow keeps the same rule: foe attack 7 against hero speed 9 still costs 1
        // HP.
        assertEquals(heroHp - Math.max(1, foe.attack - hero.speed), hero.hp);
    }

    @Test
    public void skillSpendsMpAndIsRefusedWhenMpIsShort() throws Exception {
        Fighter hero = fight(3, 1, 1, -1, false, false);
        GameScreen.random = fixed(999);
        Fighter foe = gs.enemies[0];
        int foeHp = foe.hp;
        // 3 MP is below the 8 the second skill costs, so the first try must be refused.
        hero.mana = 3;
        command(1);
        // State 19 is the skill list; -2 moves to its second entry.
        assertEquals(19, GameScreen.screenState);
        key(-2); // 烈焰诀, 8 MP
        key(-5);
        assertEquals(7, GameScreen.screenState); // 灵力不够!
        // A refused cast spends no MP.
        assertEquals(3, hero.mana);
        // After 60 frames popState drops the refusal message and returns to battle state 16.
        frames(60);
        GameScreen.popState();
        assertEquals(16, GameScreen.screenState);
        // 20 MP covers the cost and leaves 12 after the cast.
        hero.mana = 20;
        command(1);
        key(-2);
        key(-5);
        assertEquals(88, GameScreen.screenState);
        key(-5);
        // MP is taken as soon as the target is confirmed, before the turn plays out.
        assertEquals(12, hero.mana);
        untilPlayerTurn();
        // 烈焰诀's @value 200: calcSkillDamage's whole multiplier 2, twice an attack
        assertEquals(foeHp - 2 * Math.max(1, hero.attack - foe.speed), foe.hp);
    }

    @Test
    public void aSkillOnAllEnemiesLandsOnlyOnThoseStillStanding() throws Exception {
        Fighter hero = fight(3, 1, 3, -1, false, false);
        // findSkill returns the shared table entry, so the change below reaches the battle code.
        SkillDef flame = SkillAnim.findSkill(3);
        flame.useType = 1; // 烈焰诀 as a 全体 skill, till the next game reads the table: queued on every enemy
        GameScreen.random = fixed(999);
        hero.mana = 20;
        Fighter[] foes = {gs.enemies[0], gs.enemies[1], gs.enemies[2]};
        for (int i = 0; i < 2; i++) { // fallen before the skill lands
            foes[i].hp = 0;
            foes[i].alive = false;
        }
        int hp = foes[2].hp;
        command(1);
        key(-2);
        key(-5);
        // Every frame of the turn is checked, so a hit on a fallen enemy at any moment fails the
        // test.
        for (int i = 0; i < 300 && gs.battlePhase != 1; i++) {
            frame();
            assertEquals(0, foes[0].floatingNumbers.size()); // no hit is dealt to the fallen
            assertEquals(0, foes[1].floatingNumbers.size());
        }
        // Math.max(0, ...) allows for the blow taking the last enemy's HP to zero, where HP is
        // expected to stop.
        assertEquals(Math.max(0, hp - 2 * Math.max(1, hero.attack - foes[2].speed)), foes[2].hp);
    }

    @Test
    public void aSkillOfTheSecondRangeIsRefusedWhenItsSlotsAreFull() throws Exception {
        Fighter unit = newGame().createFighter(0, 1, -1);
        // Slots 5 to 9 are filled with skill ids 25 to 29, leaving none free in that range.
        for (int slot = 5; slot < 10; slot++) {
            unit.skillSlots[slot][0] = 20 + slot;
        }
        // Skill 15 needs a slot in that full range, so tryAddSlot must return false.
        assertFalse(Fighter.tryAddSlot(unit, 15, 1, 0));
    }

    @Test
    public void aBuffOfAllStatsRaisesHpWithItsMaximumOnceHoweverOftenStatsAreCounted() throws Exception {
        Fighter unit = newGame().createFighter(0, 1, -1);
        // HP 20 below maximum lets the check see both the HP raise and that it stays under the
        // raised maximum.
        unit.hp -= 20;
        SkillEffect buff = new SkillEffect();
        buff.effectType = 56;
        buff.percentValue = 10;
        unit.statusEffects.addElement(buff);
        // The first applyEffects applies the 10 percent buff; the second must leave HP and maxHp
        // exactly where the first left them, so the raise is not stacked.
        Fighter.applyEffects(unit);
        int hp = unit.hp;
        int max = unit.maxHp;
        assertTrue(hp < max);
        Fighter.applyEffects(unit);
        assertEquals(hp, unit.hp);
        assertEquals(max, unit.maxHp);
    }

    @Test
    public void theStatusPanelComesBackAfterARefusedUltimateAndAfterLeavingTheMall() throws Exception {
        fight(3, 1, 1, -1, false, false);
        command(4); // 必杀, unpaid
        assertEquals(7, GameScreen.screenState);
        // The refusal gives way to battle state 16 within 60 frames.
        assertTrue(untilState(16, 60));
        assertEquals(0, gs.actionCount); // BattleScreen draws the status panel while it is 0
        command(5); // 商店
        // State 84 is the mall; -7 leaves it for the battle.
        assertEquals(84, GameScreen.screenState);
        key(-7);
        assertEquals(16, GameScreen.screenState);
        assertEquals(0, gs.actionCount);
        command(3); // 逃跑, then 返回 on 是否确定逃跑？
        key(-7);
        assertEquals(16, GameScreen.screenState);
        assertEquals(0, gs.actionCount);
    }

    @Test
    public void fleeIsRefusedInFixedBattleAndSucceedsByChance() throws Exception {
        // Fixed fight: the flee prompt is accepted, yet fleeing is refused and the hero's turn is
        // still spent.
        Fighter hero = fight(3, 1, 1, -1, true, false);
        command(3);
        assertEquals(8, GameScreen.screenState); // 是否确定逃跑？
        key(-5);
        assertEquals(16, GameScreen.screenState);
        assertTrue(hero.acted);
        // The refusal text is the first wrapped line shown.
        assertEquals("固定战斗中不能逃脱！", GameScreen.wrappedLines[0]);

        hero = fight(3, 1, 1, -1, false, false);
        GameScreen.random = fixed(40); // 40 % 100 is not below 40: fails
        command(3);
        key(-5);
        assertEquals(16, GameScreen.screenState);
        assertTrue(hero.acted);
        untilPlayerTurn();
        // 39 % 100 is below 40, so this flee succeeds and the map state 2 follows at once.
        GameScreen.random = fixed(39);
        command(3);
        key(-5);
        assertEquals(2, GameScreen.screenState);
        assertEquals(0, gs.enemyReserve.size());
    }

    @Test
    public void winningSharesExperienceLevelsUpAndReserveSlidesInFirst() throws Exception {
        // Five level-2 foes: four take the field and one waits in enemyReserve.
        Fighter hero = fight(3, 2, 5, -1, false, false);
        assertEquals(4, gs.enemies.length);
        assertEquals(1, gs.enemyReserve.size());
        GameScreen.random = fixed(999);
        for (int i = 0; i < 4; i++) {
            gs.enemies[i].hp = 1;
            // Attack 0 cuts their hits to the minimum of 1 each.
            gs.enemies[i].attack = 0;
        }
        Fighter reserve = (Fighter) gs.enemyReserve.elementAt(0);
        reserve.hp = 1;
        // Experience sits 5 × (2 × 10 + 5) = 125 below levelValue(1), the gain expected from five
        // level-2 kills, so the win lands exactly on level 2.
        hero.experience = GameScreen.levelValue(1) - 5 * (2 * 10 + 5);
        int attack = hero.attack;
        // One attack per round, at most 10 rounds, ending early once battle state 16 is left or a
        // winner is set.
        for (int i = 0; i < 10 && GameScreen.screenState == 16 && gs.winner == 0; i++) {
            command(0);
            key(-5);
            untilPlayerTurn();
        }
        assertEquals(0, gs.enemyReserve.size());
        // The reserve foe must have moved into a field slot before the win.
        assertTrue(gs.findUnitSlot(reserve, false) >= 0);
        assertEquals(1, gs.winner);
        assertTrue(untilState(2, 300));
        assertEquals(2, hero.level);
        // Level 2 adds 6 attack to the hero.
        assertEquals(attack + 6, hero.attack);
        // expToNext becomes the threshold of the next level.
        assertEquals(GameScreen.levelValue(2), hero.expToNext);
        // All five kills are counted, the reserve one included.
        assertEquals(5, GameScreen.killCount);
    }

    @Test
    public void losingTheLastFighterEndsTheFightLost() throws Exception {
        // A level-5 kind-4 foe with lose value 202, against a hero left with 1 HP, so the fight is
        // lost.
        Fighter hero = fight(4, 5, 1, 202, false, false);
        hero.hp = 1;
        command(0);
        key(-5);
        for (int i = 0; i < 400 && gs.winner == 0; i++) {
            frame();
        }
        // winner -1 marks a loss; the win test expects 1.
        assertEquals(-1, gs.winner);
        assertFalse(hero.alive);
        assertTrue(untilState(2, 300));
        assertTrue(hero.alive); // the @lose events follow: the party stands again with 1 HP
        assertEquals(1, hero.hp);
    }

    @Test
    public void tutorialWaitsForTheNamedKeysAndTheUltimateIsFree() throws Exception {
        fight(4, 5, 1, -1, true, true);
        frame();
        // Step 1 waits for key -4 only; the OK below changes nothing.
        assertEquals(1, gs.tutorialStep.value);
        assertTrue(gs.needsRedraw);
        key(-5); // not the key it names
        assertEquals(1, gs.tutorialStep.value);
        assertEquals(16, GameScreen.screenState);
        key(-4);
        assertEquals(4, gs.tutorialStep.value);
        // Step 4 sets the battle screen's rect and goes on at any key.
        assertNotNull(gs.getBattleScreen().rect);
        key(-3); // any key
        assertEquals(2, gs.tutorialStep.value);
        // Step 2 names the attack command in currentName.
        assertEquals("攻击", gs.currentName);
        key(-2);
        key(-5); // OK on 物品: refused
        assertTrue(gs.needsRedraw);
        key(-1);
        key(-5);
        // The named 攻击 is accepted and asks for a target.
        assertEquals(88, GameScreen.screenState);
        key(-5);
        untilPlayerTurn();
        frame();
        // The next player turn starts again at step 1.
        assertEquals(1, gs.tutorialStep.value);
        key(-4);
        command(4); // 必杀
        assertEquals(7, GameScreen.screenState); // 教学模式，使用必杀不收费
        // No payment was made, yet the ultimate goes ahead and ends the fight.
        assertFalse(SmsSender.paid);
        assertTrue(untilState(2, 600));
    }

    @Test
    public void theFoxFightRunAgainStartsWholeAndItsFreeUltimateWinsItAgain() throws Exception {
        gs = newGame();
        frames(2);
        okUntilIdle(); // the start map's intro
        // Quest 1 is built directly and marked finished.
        Quest task = new Quest(gs, 1);
        task.finished = true; // 山魈之患 handed in: the fox stands on 落霞荒野 (15,9)
        gs.taskList.addElement(task);
        // Onto map 2 at tile (14, 9), next to the fox's (15, 9), facing direction 1.
        gs.changeMap(2, GameScreen.toPixelX(14), GameScreen.toPixelY(9), 1);
        GameScreen.random = fixed(999);
        // Two runs: the second replays the scripted fight and must find the fox at its full 440 HP
        // again.
        for (int run = 0; run < 2; run++) {
            // Up to 30 OK presses step through the lead-in until battle state 16.
            for (int i = 0; i < 30 && GameScreen.screenState != 16; i++) {
                key(-5); // the fox's words, the quake, GOTO_FIGHT_EVENT of 200
                frames(5);
            }
            for (int i = 0; i < 200 && gs.battlePhase != 1; i++) {
                frame();
            }
            Fighter fox = gs.enemies[0];
            assertTrue(fox.alive);
            assertEquals(440, fox.hp);
            frame();
            // -4 then -3 pass the tutorial's first two steps before its named attack.
            key(-4);
            key(-3);
            command(0); // the tutorial's 攻击
            key(-5);
            untilPlayerTurn();
            frame();
            key(-4);
            command(4); // 必杀, free in the tutorial
            assertTrue(untilState(2, 600));
            assertFalse(fox.alive);
            okUntilIdle(); // 201, the unpaid gate, 204
        }
    }

    @Test
    public void capturingTheLastEnemyWinsTheFight() throws Exception {
        fight(3, 1, 1, -1, false, false);
        gs.addItem(gs.createItem(14)); // 御妖符
        gs.enemies[0].hp = 1;
        // Every draw is 0, the lowest roll, so the capture lands.
        GameScreen.random = fixed(0);
        command(2);
        // The first OK picks the item, the second confirms the target.
        key(-5);
        key(-5);
        assertTrue(untilState(2, 600));
        // The captured monster joins the party, making two active units.
        assertEquals(2, gs.activeUnits.size());
    }

    @Test
    public void controlledMonsterJoinsAndIsSwitchedIntoTheFight() throws Exception {
        fight(3, 1, 2, -1, false, false);
        gs.addItem(gs.createItem(14)); // 御妖符
        Fighter foe = gs.enemies[0];
        foe.hp = 1;
        GameScreen.random = fixed(0);
        command(2); // 物品: the bag
        key(-5);
        assertEquals(88, GameScreen.screenState);
        key(-5);
        // The capture happens right at target confirmation: the monster is in activeUnits and its
        // enemy slot is null.
        assertEquals(2, gs.activeUnits.size());
        assertEquals(null, gs.enemies[0]);
        // Back to 999 so the remaining foe's turn has no critical hits or dodges.
        GameScreen.random = fixed(999);
        for (int i = 0; i < 400 && gs.battlePhase != 1; i++) {
            frame();
        }
        key(-7); // the fighter list
        // State 17 is the fighter list; -2 moves to the captured monster.
        assertEquals(17, GameScreen.screenState);
        key(-2);
        key(-5);
        assertEquals("更换出战", gs.subMenu[0]);
        key(-5);
        untilPlayerTurn();
        // After the switch the captured monster fights as the first ally.
        assertEquals(foe, gs.allies[0]);
    }
}
