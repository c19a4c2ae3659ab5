/*
 * Checks battle rules without running a battle: a BattleScene is constructed but not run, so
 * BattleScene.instance exists for the calculator and events that read its selected skill or item,
 * round, enemies or inventory, and it is cleared after each test. unit builds combatants from Hero
 * setters whose meaning is given in its comment, not by their names. blow runs one first hit and
 * checks the target's HP moved by the reported damage. Further tests reach private sortOrder,
 * setPhase and turnCount by reflection, and use proxies for the music player.
 */
package battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import current.Buff;
import current.CardLookup;
import current.Hero;
import current.HeroLoader;
import current.Inventory;
import current.RPGMIDlet;
import current.SkillData;
import game.GameStrings;
import game.Phone;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules a battle rests on: HitCalculator, Buff, BattleScene's turn order. */
public class RulesTest {
    /**
     * Item and skill ids whose effects the tests rely on: the potion heals 50, the knife deals 25
     * with a spread, the bandage heals 40, and the poison strike poisons.
     */
    static final int POTION = 1105001, POISON_STRIKE = 1601002, BANDAGE = 1601003, KNIFE = 1601006;
    /**
     * One calculator; getDamageDealt, isHitFirst and isCritical report its last resolved blow.
     */
    HitCalculator calc = new HitCalculator();

    @Before
    public void battle() {
        Phone.start();
        // Constructing the scene with one enemy team sets BattleScene.instance.
        new BattleScene(Phone.canvas(), Image.createImage(1, 1).getGraphics(), new int[] {1900001}); // not run
    }

    @After
    public void noBattle() {
        // Cleared so no later test sees this scene.
        BattleScene.instance = null;
    }

    /** A combatant: attack, STR, defence, CON, agility; 100 HP; hit 100 %, evasion and crit at their least (1). */
    static BattleEffect unit(int atk, int str, int def, int con, int agi) {
        // setLuckBonus is the current HP, read back by blow; setLevelBonus is the hit rate,
        // lowered to 1 later for a sure miss. Evasion and crit are left unset.
        BattleEffect u = new BattleEffect();
        u.owner = new Hero();
        u.owner.setAttackBonus(atk);
        u.owner.setPoison(str);
        u.owner.setHpBonus(def);
        u.owner.setCounter(con);
        u.owner.setShield(agi);
        u.owner.setLevelBonus(100);
        u.owner.setDodgeBonus(100);
        u.owner.setLuckBonus(100);
        return u;
    }

    int blow(BattleEffect a, BattleEffect t) {
        // Negative damage is a heal, so the HP check also covers healing.
        int hp = t.owner.getLuckBonus();
        calc.resolveFirstHit(a, t);
        assertEquals(hp - calc.getDamageDealt(), t.owner.getLuckBonus());
        return calc.getDamageDealt();
    }

    @Test
    public void aBlowHitsMissesAndCritsByTheStatsAndHalvesTheDefence() {
        BattleEffect a = unit(20, 10, 0, 0, 10); // attack 30
        a.action = 0;
        int damage;
        Buff.apply(a.getEffectList(), null, new int[] {1901015}); // hit x2: 200 - 1 evasion, sure
        for (int i = 0; i < 20; i++) {
            // (30 - 10) / 2 = 10, so 9 to 11 once a crit is halved back.
            damage = blow(a, unit(0, 0, 10, 10, 10)); // defence 20: (30 - 20 / 2) / 2, +-1
            assertTrue(calc.isHitFirst());
            damage /= calc.isCritical() ? 2 : 1; // 1 % crit
            assertTrue("damage " + damage, damage >= 9 && damage <= 11);
        }
        assertEquals(0, blow(a, unit(0, 0, 36, 20, 10))); // defence 56: attack under 4/7 of it, nothing
        damage = blow(a, unit(0, 0, 80, 20, 10)); // defence 100: half of it above the attack, 1
        // The 1 point doubles to 2 on a crit.
        assertEquals(calc.isCritical() ? 2 : 1, damage);
        a.owner.setMagicBonus(999); // crit 999 %: doubled
        damage = blow(a, unit(0, 0, 10, 10, 10));
        assertTrue(calc.isCritical());
        // The doubling comes after the jitter: 9, 10 or 11 become 18, 20 or 22.
        assertTrue("damage " + damage, damage == 18 || damage == 20 || damage == 22);

        // Drops the sure-hit buff and cuts the hit rate to 1.
        a.getEffectList().removeAllElements();
        a.owner.setLevelBonus(1);
        BattleEffect t = unit(0, 0, 10, 10, 10);
        t.owner.setDefenseBonus(999); // hit 1 - evasion 999: sure to miss
        assertEquals(0, blow(a, t));
        assertFalse(calc.isHitFirst());
        Buff.apply(t.getEffectList(), null, new int[] {1901020}); // asleep
        ((Buff) t.getEffectList().elementAt(0)).applied = true;
        blow(a, t); // a target under an applied state is always hit
        assertTrue(calc.isHitFirst());
    }

    @Test
    public void skillsAndItemsDamageOrHealByTheirPower() {
        BattleEffect a = unit(0, 1, 0, 0, 10);
        // Action 1 is a skill, read from the scene's selectedSkill.
        a.action = 1;
        a.actionId = KNIFE; // 25 +- 10 %, always reaches
        BattleScene.instance.selectedSkill = new SkillData(KNIFE);
        BattleEffect t = unit(0, 0, 0, 0, 10);
        t.owner.setExtra(20); // magic reduction 20 %
        int damage = blow(a, t);
        // 25 less 20 % is 20; the spread gives 18 to 21.
        assertTrue("damage " + damage, damage >= 18 && damage <= 21);

        a.actionId = BANDAGE; // -40: heals, reduction or not
        BattleScene.instance.selectedSkill = new SkillData(BANDAGE);
        // Each heal starts from 10 HP.
        t.owner.setLuckBonus(10);
        assertEquals(-40, blow(a, t));

        // Action 2 is an item, read from the scene's selectedItem.
        a.action = 2;
        a.actionId = POTION; // heals 50
        BattleScene.instance.selectedItem = CardLookup.getCard(POTION);
        t.owner.setLuckBonus(10);
        assertEquals(-50, blow(a, t));
        t.owner.setLuckBonus(0); // not on the fallen
        assertEquals(0, blow(a, t));
        // Nothing happens on the fallen, and the blow counts as not hit.
        assertFalse(calc.isHitFirst());
    }

    @Test
    public void escapeChanceIsHalfTheAgilityRatioOfTheSidesAverages() {
        BattleEffect[] fast = {unit(0, 0, 0, 0, 100)}, slow = {unit(0, 0, 0, 0, 50)};
        BattleEffect[] slowest = {unit(0, 0, 0, 0, 1)}, fastest = {unit(0, 0, 0, 0, 999)};
        BattleEffect[] allies = {unit(0, 0, 0, 0, 30), unit(0, 0, 0, 0, 70)};
        int fled = 0;
        // Each side's agility is averaged: 30 and 70 average 50, and 50 * 50 / 50 gives 50 %.
        for (int i = 0; i < 1000; i++) {
            assertTrue(HitCalculator.tryEscape(fast, slow)); // 100 * 50 / 50: 100 %
            assertFalse(HitCalculator.tryEscape(slowest, fastest)); // 1 * 50 / 999: 0 %
            fled += HitCalculator.tryEscape(allies, slow) ? 1 : 0; // average 50: 50 %
        }
        // 1000 tries at 50 % give a wide 400 to 600 band.
        assertTrue("fled " + fled, fled > 400 && fled < 600);
    }

    @Test
    public void expLevelsUpRaisesTheStatsAndLearnsTheLevelTablesSkill() {
        Hero hero = new HeroLoader().loadHero(1001000);
        hero.setExp(25); // 20 to level 2
        Vector messages = new Vector();
        HitCalculator.applyGrowth(hero, messages);
        assertEquals(2, hero.getLevel());
        // 25 - 20 leaves 5, and level 3 needs 80 more.
        assertEquals(5, hero.getExp());
        assertEquals(80, hero.getExpToNext());
        assertEquals(120, hero.getLuckBonus()); // level 2's max HP, filled
        // STR rises to 14 from the 12 it has at level 1.
        assertEquals(14, hero.getPoison());
        // The learnt skill is listed by its id as a string; here it is BANDAGE.
        assertTrue(hero.getStatusList().contains("1601003"));
        assertEquals(hero.getName() + GameStrings.levelLabel(), messages.firstElement());
        // The level message comes first and the learnt skill's message last.
        assertEquals(GameStrings.magicLabel() + "Перевязка", messages.lastElement());

        hero = new HeroLoader().loadHero(1001000);
        hero.setExp(100); // 20 + 80: two levels, one level message
        messages = new Vector();
        HitCalculator.applyGrowth(hero, messages);
        assertEquals(3, hero.getLevel());
        // 100 - 20 - 80 leaves nothing.
        assertEquals(0, hero.getExp());
        assertEquals(0, messages.indexOf(hero.getName() + GameStrings.levelLabel()));
        // Two levels still give a single level message.
        assertEquals(messages.indexOf(hero.getName() + GameStrings.levelLabel()),
                messages.lastIndexOf(hero.getName() + GameStrings.levelLabel()));

        hero.setLevel(hero.getMaxLevel()); // at the max level nothing more
        hero.setExp(99999);
        HitCalculator.applyGrowth(hero, messages);
        // The level stays at 10 however much experience there is.
        assertEquals(10, hero.getLevel());
        hero.setLevel(hero.getMaxLevel() - 1); // one below it: up to the max and no further
        hero.setExp(99999);
        HitCalculator.applyGrowth(hero, messages);
        assertEquals(10, hero.getLevel());
        assertEquals(2000, hero.getExpToNext()); // the max level's stats
        assertEquals(280, hero.getDodgeBonus());
    }

    @Test
    public void buffsReplaceTheirOppositeHurtEachTurnAndExpire() {
        Vector states = new Vector();
        Buff.apply(states, null, new int[] {1901003}); // attack x2
        // Index 6 of maxStats is the attack percentage.
        assertEquals(200, Buff.maxStats(states)[6]);
        Buff.apply(states, null, new int[] {1901006}); // attack halved takes its place
        assertEquals(1, states.size());
        assertEquals(50, Buff.maxStats(states)[6]);

        // Round 4 is when the poison starts.
        BattleScene.instance.round = 4;
        BattleEffect a = unit(0, 1, 0, 0, 10), t = unit(0, 0, 0, 0, 10);
        a.action = 1;
        BattleScene.instance.selectedSkill = new SkillData(POISON_STRIKE); // poison, resist factor 0: sure
        // The second hit applies the skill's state.
        calc.resolveSecondHit(a, t);
        assertTrue(calc.isHitSecond());
        assertEquals(10, Buff.getDamagePercent(t.getEffectList())); // 10 % of max HP a turn
        Buff.expire(t.getEffectList(), 6); // 3 rounds from round 4
        assertEquals(1, t.getEffectList().size());
        Buff.expire(t.getEffectList(), 7);
        // The poison is still there in round 6 and gone in round 7.
        assertEquals(0, t.getEffectList().size());
        Vector two = new Vector();
        Buff.apply(two, null, new int[] {1901003, 1901004}); // attack and defence x2: 5 rounds, sure to end
        // Both states, from round 4, are gone by round 9.
        Buff.expire(two, 9);
        assertEquals(0, two.size());
    }

    @Test
    public void theFastestActsFirstWhateverTheJitter() throws Exception {
        BattleScene battle = BattleScene.instance;
        // Agility 100 for the ally, 10 and 50 for the enemies.
        battle.allies = new BattleEffect[] {unit(0, 0, 0, 0, 100)};
        battle.enemies = new BattleEffect[] {unit(0, 0, 0, 0, 10), unit(0, 0, 0, 0, 50)};
        battle.allyCount = 1;
        battle.enemyCount = 2;
        battle.turnOrder = new int[3][3];
        Field count = BattleScene.class.getDeclaredField("turnCount");
        count.setAccessible(true);
        // The private turn count is set to all three combatants.
        count.setInt(battle, 3);
        Method sort = BattleScene.class.getDeclaredMethod("sortOrder", new Class[] {byte.class});
        sort.setAccessible(true);
        for (int i = 0; i < 20; i++) {
            sort.invoke(battle, new Object[] {new Byte((byte) (2 + i % 2))}); // speeds +- 20 %, either side listed first
            sort.invoke(battle, new Object[] {new Byte((byte) 0)});
            // The asserted cells give the ally first, then the enemy at 50, then the one at 10.
            // With ±20 % jitter, 80 still beats 60 and 40 beats 12, so the order cannot change.
            assertEquals(0, battle.turnOrder[0][0]);
            assertEquals(1, battle.turnOrder[1][1]);
            assertEquals(0, battle.turnOrder[2][1]);
        }
    }

    @Test
    public void aStunnedAllyDoesNotGetBackTheItemItUsedTheRoundBefore() throws Exception {
        BattleScene battle = BattleScene.instance;
        battle.inventory = new Inventory();
        // One potion in stock.
        battle.inventory.addItem(POTION, 1);
        BattleEffect ally = unit(0, 0, 0, 0, 10);
        ally.action = 2; // last round's potion, already used
        ally.actionId = POTION;
        Buff.apply(ally.getEffectList(), null, new int[] {1901020}); // asleep this round
        battle.allies = new BattleEffect[] {ally};
        battle.allyCount = 1;
        Method phase = BattleScene.class.getDeclaredMethod("setPhase", new Class[] {byte.class});
        phase.setAccessible(true);
        // Phase 2 starts the round's turns.
        phase.invoke(battle, new Object[] {new Byte((byte) 2)});
        // The count stays 1: the used potion is not returned.
        assertEquals(1, battle.inventory.findSlot(POTION)[1]);
    }

    @Test
    public void aStatusItemOrChangeRaisesEachStatBelowItsKindByTheAmount() {
        Hero hero = new HeroLoader().loadHero(1001000); // hit 25, STR 12, CON 10, AGI 9, 9
        RPGMIDlet.instance.roster.heroes.insertElementAt(hero, 0); // before a game's own
        EventAction action = new EventAction(4);
        action.heroId = hero.getId();
        action.statusKind = 1;
        action.amount = 5;
        try {
            // In a try so the hero leaves the roster even if the change throws.
            action.changeHeroStats();
        } finally {
            RPGMIDlet.instance.roster.heroes.removeElement(hero);
        }
        // Each stat rose by 5: 25 to 30, 12 to 17, 10 to 15, and 9 to 14 twice.
        assertEquals(30, hero.getHitBonus());
        assertEquals(17, hero.getPoison());
        assertEquals(15, hero.getCounter());
        assertEquals(14, hero.getShield());
        assertEquals(14, hero.getMp());

        BattleEffect monster = unit(0, 10, 0, 20, 30);
        monster.owner.setHitBonus(50);
        monster.owner.setMp(40);
        BattleScene.instance.enemies = new BattleEffect[] {monster};
        action = new EventAction(13); // the same on a monster
        action.statusKind = 1;
        action.amount = 5;
        action.changeMonsterStats();
        // The monster's stats also rise by 5 each: 50 to 55, 10 to 15, 20 to 25, 30 to 35, 40 to
        // 45.
        assertEquals(55, monster.owner.getHitBonus());
        assertEquals(15, monster.owner.getPoison());
        assertEquals(25, monster.owner.getCounter());
        assertEquals(35, monster.owner.getShield());
        assertEquals(45, monster.owner.getMp());
    }

    @Test
    public void aMusicChangeLeavesTheClosedPlayersVolumeAlone() {
        // closed records a close() on the player; touched records any volume call made after it.
        final boolean[] closed = {false}, touched = {false};
        final VolumeControl volume = (VolumeControl) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {VolumeControl.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        touched[0] |= closed[0];
                        // Calls returning int get 0, all others null.
                        return m.getReturnType() == int.class ? new Integer(0) : null;
                    }
                });
        BattleScene.instance.bgmPlayer = (Player) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {Player.class}, new InvocationHandler() { // the battle's music, playing
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        closed[0] |= m.getName().equals("close");
                        // A state of 400 is the MMAPI started state; getControl hands out the
                        // volume proxy.
                        return m.getName().equals("getState") ? new Integer(400) : m.getName().equals("getControl") ? volume : null;
                    }
                });
        EventAction action = new EventAction(2);
        action.musicFile = "battle.mid";
        action.fadeOutMusic = true;
        // Changing the music with fade-out must close the battle's player without touching its
        // volume afterwards.
        action.playBattleMusic();
        assertTrue(closed[0]);
        assertFalse(touched[0]);
    }

    @Test
    public void anAnimationHasNoStepZero() {
        BattleEffect[] units = {new BattleEffect()};
        AnimationPlayer.getInstance().loadScript(1700001); // a hero's blow
        // With no assertion, the test passes as long as painting both scripts into a 1×1 image
        // does not throw.
        AnimationPlayer.getInstance().paintAllyAction(Image.createImage(1, 1).getGraphics(), 1700001, 0, 0, 0, units, units,
                null, null, new int[1][], new boolean[1]);
        AnimationPlayer.getInstance().loadScript(1700004); // a monster's
        AnimationPlayer.getInstance().paintEnemyAction(Image.createImage(1, 1).getGraphics(), 0, 0, 0, units, units,
                new Sprite[1], null, new int[1][], new boolean[1]);
    }
}
