package battle;

import static battle.Fight.battle;
import static battle.Fight.hero;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import current.Hero;
import current.Inventory;
import current.RPGMIDlet;
import game.GameScreen;
import game.GameStrings;
import game.OptionsScreen;
import game.Phone;
import game.Util;

import java.util.Map;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** Issue 5: battles from the map, driven by keys through BattleScene's own loop (src/data/battles.py). */
public class BattleTest {
    static final int POTION = 1105001, SLIME = 1800001, WOLF = 1800002;

    @After
    public void leave() {
        Phone.toTitle();
    }

    /**
     * The inventory is the MIDlet's settings field.
     */
    static Inventory bag() {
        return RPGMIDlet.instance.settings;
    }

    static int count(int itemId) {
        int[] slot = bag().findSlot(itemId);
        // Element 1 of a slot is the count. An item with no slot counts as 0.
        return slot == null ? 0 : slot[1];
    }

    /** Escape, sure with this agility, then the escape branch's dialogue if any. */
    static void flee() {
        hero().setShield(999);
        Fight.command(Fight.ESCAPE);
        Fight.throughBranch();
    }

    static boolean gameOverShown() {
        // Game over is taken as shown while any thread is inside showGameOver.
        for (java.util.Iterator i = Thread.getAllStackTraces().entrySet().iterator(); i.hasNext();) {
            StackTraceElement[] stack = (StackTraceElement[]) ((Map.Entry) i.next()).getValue();
            for (int k = 0; k < stack.length; k++) {
                if (stack[k].getMethodName().equals("showGameOver")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void aRandomEncounterComesAfterTheMapsStepCountAndCanBeFled() {
        Fight.toMapTwo(Fight.SLIMES);
        int steps = Fight.walkToEncounter();
        assertTrue("battle after " + steps + " steps", steps >= 17 && steps <= 25); // 20 + random % 5
        assertEquals(2, battle().enemyCount);
        assertEquals(SLIME, battle().enemies[1].owner.getId());
        int[] at = Phone.where();
        flee();
        // Fleeing leaves the hero where the encounter began.
        assertArrayEquals(at, Phone.where());
    }

    @Test
    public void aRandomBattleUnderTheMagesSnowPlaysAndGivesBackTheMap() {
        OptionsScreen.soundEnabled = false; // the test machine has no audio line
        Fight.toMapTwo(Fight.SLIMES);
        Phone.walk(new int[] {Fight.D, Fight.D, Fight.R}); // (2,3), facing the mage
        Phone.talk();
        assertEquals(new Integer(1), Phone.field(GameScreen.class, GameScreen.instance, "state")); // snow: 30 flakes
        Fight.walkToEncounter(); // up to the battle menu
        flee();
        // One step toward the rows that exist. It shows the map takes keys again after the battle.
        int row = Phone.where()[2];
        Phone.step(row > 3 ? Fight.U : Fight.D, 2000);
        assertTrue(row != Phone.where()[2]);
        OptionsScreen.soundEnabled = true;
    }

    @Test
    public void theWolfRefusesEscapeAndDefeatShowsGameOverThenTheTitle() {
        Fight.toMapTwo(Fight.WOLF);
        // A luck bonus of 1 leaves the hero one blow from defeat (the luck bonus holds the HP, see
        // below).
        hero().setLuckBonus(1);
        Fight.walkToEncounter();
        assertEquals(WOLF, battle().enemies[0].owner.getId());
        Fight.command(Fight.ESCAPE);
        assertEquals(GameStrings.escapeBlockedMessage(), Fight.get(battle(), "message"));
        // A refused escape stays at the commands, phase 1.
        assertEquals(1, battle().phase);
        Fight.key(Fight.L); // back to the commands (the cursor wraps)
        Fight.key(Fight.L);
        Fight.key(Fight.L);
        Fight.attackUntil(4);
        Phone.waitFor("the game-over screen", new Phone.Check() {
            public boolean holds() {
                return battle() == null && gameOverShown();
            }
        });
        Util.sleep(1000); // it first waits for the keys to be up
        Phone.hold(Phone.canvas().getKeyCode(Fight.FIRE), 400); // then looks at them every 300 ms
        Phone.waitFor("the title menu", new Phone.Check() {
            public boolean holds() {
                return GameScreen.instance == null;
            }
        });
    }

    @Test
    public void beatingTheBanditFiresItsRoundOneEventThenPaysDropsAndLevelsUp() {
        Fight.toBandit();
        Fight.talk();
        int gold = bag().getPoints();
        // Element 0 of the events is the round one event.
        EventCondition roundOne = (EventCondition) ((Vector) Fight.get(battle(), "events")).elementAt(0);
        assertTrue(roundOne.active); // round 0 has passed without it
        // This leaves the bandit at 10, which one poison strike takes off.
        battle().enemies[0].owner.setLuckBonus(10);
        Fight.command(Fight.SKILL); // poison strike: 30 - 10%, sure to hit
        Fight.key(Fight.FIRE);
        Fight.key(Fight.FIRE);
        Fight.attackUntil(3); // the round 1 message first
        assertTrue(!roundOne.active);
        Fight.throughMessages();
        Fight.throughBranch();
        assertEquals(gold + 30 + 20, bag().getPoints()); // 45 * 2 / 3 gold, then the victory branch's 20
        assertEquals(1, count(POTION));
        Hero hero = hero();
        assertEquals(2, hero.getLevel());
        // 30 exp gained, less 20 spent reaching level 2.
        assertEquals(30 - 20, hero.getExp());
        assertEquals(120, hero.getLuckBonus()); // level 2's max HP, filled
        assertTrue(hero.getStatusList().contains("1601003"));
    }

    @Test
    public void fleeingTheBanditRunsOnlyTheEscapeBranch() {
        Fight.toBandit();
        Fight.talk();
        int gold = bag().getPoints();
        flee();
        assertEquals(gold - 10, bag().getPoints()); // not the victory branch's + 20 as well
    }

    @Test
    public void losingToTheBanditRunsTheDefeatBranchInsteadOfGameOver() {
        Fight.toBandit();
        Fight.talk();
        int gold = bag().getPoints();
        hero().setLuckBonus(1);
        Fight.attackUntil(4);
        Fight.throughBranch();
        assertEquals(gold - 50, bag().getPoints());
        assertEquals(100, hero().getLuckBonus()); // the branch's full heal
        // Where the defeat branch puts the hero.
        assertArrayEquals(new int[] {1, 6, 10}, Phone.where());
    }

    @Test
    public void aSkillPaysItsMpAndIsGreyedOutWhenTheMpIsShort() {
        Fight.toBandit();
        Fight.talk();
        Fight.command(Fight.SKILL);
        Fight.key(Fight.FIRE);
        Fight.key(Fight.FIRE);
        Fight.attackUntil(1);
        // The resist bonus holds the MP: 25 before the skill, which costs 10.
        assertEquals(25 - 10, hero().getResistBonus());
        assertEquals(1, battle().enemies[0].getEffectList().size()); // poisoned
        // 9 is below the skill's cost of 10.
        hero().setResistBonus(9);
        Fight.command(Fight.SKILL);
        Fight.key(Fight.FIRE); // greyed: the list stays
        // Sub-menu 2, the skill list, stays open.
        assertEquals(new Byte((byte) 2), Fight.get(battle(), "subMenu"));
        // The right soft key leaves the list without paying any MP.
        Phone.hold(-7, 100);
        Util.sleep(250);
        assertEquals(9, hero().getResistBonus());
        flee();
    }

    @Test
    public void aPotionIsUsedUpAndAFallenAllyIsRefusedAsItsTarget() {
        Fight.toBandit();
        // Мэй is the second hero. A luck bonus of 0 puts her in the battle already fallen.
        Hero mei = (Hero) RPGMIDlet.instance.roster.heroes.elementAt(1);
        mei.setActive(true);
        mei.setLuckBonus(0);
        bag().addItem(POTION, 1);
        hero().setLuckBonus(40);
        Fight.talk();
        assertEquals(2, battle().allyCount);
        Fight.command(Fight.ITEM);
        Fight.key(Fight.FIRE);
        Fight.key(Fight.D); // the fallen Мэй
        Fight.key(Fight.FIRE);
        assertEquals(GameStrings.invalidTargetMessage(), Fight.get(battle(), "message"));
        assertEquals(1, battle().phase);
        Fight.key(Fight.U);
        Fight.key(Fight.FIRE);
        Fight.attackUntil(1);
        assertEquals(0, count(POTION));
        assertTrue(hero().getLuckBonus() > 40); // + 50, less one blow of the bandit
        flee();
    }

    @Test
    public void autoAttacksRoundAfterRoundUntilTheRightSoftKey() {
        Fight.toBandit();
        Fight.talk();
        // With such large values, neither side falls during the auto rounds.
        battle().enemies[0].owner.setDodgeBonus(9999);
        battle().enemies[0].owner.setLuckBonus(9999);
        hero().setDodgeBonus(9999);
        hero().setLuckBonus(9999);
        Fight.command(Fight.AUTO);
        Phone.waitFor("round 2", new Phone.Check() { // no commands asked in between
            public boolean holds() {
                if (Fight.messageShown()) {
                    Phone.hold(Phone.canvas().getKeyCode(Fight.FIRE), 300);
                }
                return battle().round >= 2 && battle().phase == 2;
            }
        });
        // Auto did attack the bandit.
        assertTrue(battle().enemies[0].owner.getLuckBonus() < 9999);
        // The right soft key stops auto and gives back the commands.
        Phone.hold(-7, 300);
        Fight.waitPhase(1);
        flee();
    }
}
