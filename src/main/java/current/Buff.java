/*
 * Models timed stat modifiers and damage-over-time effects on a battle participant, kept in a
 * Vector of Buff objects that the static methods here read and change. apply builds each buff from
 * a fixed id table, stamps it with the current BattleScene round, and lets each new buff evict the
 * ids in its removal list. expire later drops buffs whose duration has passed, subject to a
 * percentage roll. maxStats folds every buff's percentages into ten stat percentages, while
 * getDamagePercent, hasStunned and hasShield each answer one question about the same Vector. apply
 * and hasShield do not check for null, so callers must pass a non-null Vector.
 */
package current;

import battle.BattleScene;
import battle.ScreenLayout;

import java.util.Vector;

public final class Buff {
	private int id;
	private int type;

	/**
	 * Percentages that maxStats applies by multiplication, where 100 leaves a stat unchanged, 200
	 * doubles it and 50 halves it.
	 */
	private int attackPct, defensePct, speedPct, luckPct, magicPct;
	private int critPct, dodgePct, resistPct, shieldPct, counterPct;

	/**
	 * Rounds after startRound before expire starts rolling to remove this buff; with 0 the buff is
	 * eligible in the round it was added.
	 */
	public int duration;
	/**
	 * Percent chance, compared against a roll of 1 to 100, that expire removes the buff once its
	 * duration is reached; 0 keeps it, since the roll is at least 1.
	 */
	public int chance;
	public int delay;

	public boolean damageOverTime;
	public int amount;

	/**
	 * Battle round in which apply created the buff; expire measures elapsed rounds from this
	 * value.
	 */
	public int startRound;
	public int iconFrame;

	private boolean active;
	public boolean applied;

	private int[] addIds;
	/**
	 * Ids of buffs that apply removes right after this one is added, which is how opposing or
	 * stronger buffs displace each other.
	 */
	private int[] removeIds;

	private boolean shield;

	public Buff(int startRound, int id, String name, int iconFrame, int type, int attack, int defense, int speed, int luck,
			int magic, int crit, int dodge, int resist, int shieldPct, int counterPct, boolean startsActive,
			int duration, int chance, int delay,

			boolean appliesShield, boolean showCounter, boolean showAmount, boolean subtractAmount, boolean damageOverTime,
			int amount, int[] addBuffs, int[] removeBuffs) {
		this.startRound = startRound;
		// addIds is always left null, so the recursive apply call on a newly added buff only
		// performs removals.
		this.addIds = null;
		this.removeIds = removeBuffs;

		this.id = id;
		this.iconFrame = iconFrame;
		this.type = type;
		// Attack, defense, speed, luck and crit multipliers are set to 100 here, so they stay
		// neutral in maxStats; the percentages the table passes end up in magic, dodge, resist,
		// shield and counter.
		attackPct = 100;
		defensePct = 100;
		speedPct = 100;
		luckPct = 100;
		magicPct = magic;
		critPct = 100;
		dodgePct = dodge;
		resistPct = resist;
		this.shieldPct = shieldPct;
		this.counterPct = counterPct;
		shield = appliesShield;
		this.duration = duration;
		this.chance = chance;
		this.delay = delay;
		active = false;
		applied = false;
		this.damageOverTime = damageOverTime;
		this.amount = amount;
	}

	/**
	 * Returns true as soon as one buff in the Vector has its active flag set; a null or empty
	 * Vector gives false.
	 */
	public static boolean anyActive(Vector buffs) {
		if ((buffs == null) || (buffs.size() <= 0)) {
			return false;
		}
		int i = 0;
		while (true) {
			if (i >= buffs.size()) {
				return false;
			}
			Buff buff = (Buff) buffs.elementAt(i);
			if (buff.active) {
				return true;
			}
			++i;
		}
	}

	/**
	 * Returns the amount of the first damage-over-time buff in Vector order, e.g. 10 when 1901001
	 * comes first. Later damage-over-time buffs are not added in, and null, empty or no match
	 * gives 0.
	 */
	public static int getDamagePercent(Vector buffs) {
		if ((buffs == null) || (buffs.size() <= 0)) {
			return 0;
		}
		int i = 0;
		while (true) {
			if (i >= buffs.size()) {
				return 0;
			}
			Buff buff = (Buff) buffs.elementAt(i);
			if (buff.damageOverTime) {
				return buff.amount;
			}
			++i;
		}
	}

	/**
	 * Removes buffs that have lasted their duration and win a percentage roll; a buff that loses
	 * the roll stays and is rolled again on the next call. Example: startRound 4, duration 3 and
	 * round 7 give 3 >= 3, so with chance 50 the buff is removed when the roll is 50 or less.
	 */
	public static void expire(Vector buffs, int round) {
		if ((buffs != null) && (buffs.size() > 0)) {
			int i = 0;
			for (; i < buffs.size(); ++i) {
				Buff buff = (Buff) buffs.elementAt(i);
				if (round - buff.startRound >= buff.duration) {
					// The unsigned shift leaves a value from 0 to 65535, so modulo 100 plus one
					// gives a roll from 1 to 100.
					int roll = ((ScreenLayout.random.nextInt() >>> 16) % 100) + 1;
					if (roll <= buff.chance) {
						// Decrementing i after the removal keeps the loop on the same index, which
						// now holds the next buff, so no buff is skipped.
						buffs.removeElementAt(i--);
					}
				}
			}
		}
	}

	/**
	 * Returns true if any buff has type 4, which in the apply table only ids 1901018 and 1901020
	 * carry.
	 */
	public static boolean hasStunned(Vector buffs, int round) {
		if ((buffs == null) || (buffs.size() <= 0)) {
			return false;
		}
		int i = 0;
		while (true) {
			if (i >= buffs.size()) {
				return false;
			}
			Buff buff = (Buff) buffs.elementAt(i);
			if (buff.type == 4) {
				return true;
			}
			++i;
		}
	}

	/**
	 * Combines all buffs into ten stat percentages, ordered attack, defense, speed, luck, magic,
	 * crit, dodge, resist, shield, counter. Each starts at 100 and is scaled by every buff's
	 * matching percentage with integer division. Example for dodge with 1901003 (200) then 1901010
	 * (150): 100 becomes 200, then 150*200/100 = 300. Null or empty input yields all 100s.
	 */
	public static int[] maxStats(Vector buffs) {
		int attack = 100;
		int defense = 100;
		int speed = 100;
		int luck = 100;
		int magic = 100;
		int crit = 100;
		int dodge = 100;
		int resist = 100;
		int shield = 100;
		int counter = 100;
		if ((buffs != null) && (buffs.size() > 0)) {
			int i = 0;
			for (; i < buffs.size(); i++) {
				Buff buff = (Buff) buffs.elementAt(i);
				// Each result is floored at 1, so a small percentage cannot drive a stat to zero
				// and wipe out every later multiplication.
				attack = Math.max((buff.attackPct * attack) / 100, 1);
				defense = Math.max((buff.defensePct * defense) / 100, 1);
				speed = Math.max((buff.speedPct * speed) / 100, 1);
				luck = Math.max((buff.luckPct * luck) / 100, 1);
				magic = Math.max((buff.magicPct * magic) / 100, 1);
				crit = Math.max((buff.critPct * crit) / 100, 1);
				dodge = Math.max((buff.dodgePct * dodge) / 100, 1);
				resist = Math.max((buff.resistPct * resist) / 100, 1);
				shield = Math.max((buff.shieldPct * shield) / 100, 1);
				counter = Math.max((buff.counterPct * counter) / 100, 1);
			}
		}

		return new int[] { attack, defense, speed, luck, magic, crit, dodge, resist, shield, counter };
	}

	/**
	 * First removes, for each id in removeIds, the first buff with that id. Then, for each id in
	 * addIds not already present, it appends a new buff stamped with the current BattleScene
	 * round. Because removal runs first, passing an id in both arrays replaces the buff and
	 * restarts its duration. An id only in addIds that is already present keeps its original
	 * startRound. Later ids in addIds win: {1901003, 1901006} ends with only 1901006, whose
	 * removal list evicts 1901003.
	 */
	public static void apply(Vector buffs, int[] removeIds, int[] addIds) {
		int round = BattleScene.instance.round;
		boolean isExisting;
		Buff existing;
		if (removeIds != null) {
			int i = 0;
			// The break removes only one match per id, and the loop stops once the Vector is
			// empty.
			for (; (i < removeIds.length) && (buffs.size() != 0); ++i) {
				for (int j = 0; j < buffs.size(); j++) {
					existing = (Buff) buffs.elementAt(j);
					if (existing.id == removeIds[i]) {
						buffs.removeElementAt(j);
						break;
					}
				}
			}
		}

		Buff buff;
		if (addIds != null) {
			int i = 0;
			for (; i < addIds.length; ++i) {
				isExisting = false;
				if (buffs.size() != 0) {
					for (int j = 0; j < buffs.size(); j++) {
						existing = (Buff) buffs.elementAt(j);
						if (existing.id == addIds[i]) {
							isExisting = true;
							break;
						}
					}
				} else {
					isExisting = false;
				}

				if (!isExisting) {
					// Maps each supported id to its fixed parameters; the id must be one of these
					// cases, because the default leaves buff null and the lines after the switch
					// dereference it.
					switch (addIds[i]) {
					case 1901001:
						buff = new Buff(round, 1901001, "\u5c0f\u6bd2", 6, 0, 100, 100, 100, 100, 100, 100, 100, 100,
								100, 100, false, 3, 100, 0, true, false, false, false, true, 10, null,
								new int[] { 1901002 });
						break;
					case 1901002:
						buff = new Buff(round, 1901002, "\u4e2d\u6bd2", 6, 0, 100, 100, 100, 100, 100, 100, 100, 100,
								100, 100, false, 3, 100, 0, true, false, false, false, true, 20, null,
								new int[] { 1901001 });
						break;
					case 1901003:
						buff = new Buff(round, 1901003, "\u653b\u51fb\u4e24\u500d", 0, 0, 100, 100, 100, 100, 100, 100,
								200, 100, 100, 100, false, 5, 100, 0, false, false, false, false, false, 0, null,
								new int[] { 1901006 });
						break;
					case 1901004:
						buff = new Buff(round, 1901004, "\u9632\u5fa1\u4e24\u500d", 2, 0, 100, 100, 100, 100, 100, 100,
								100, 200, 100, 100, false, 5, 100, 0, false, false, false, false, false, 0, null,
								new int[] { 1901007 });
						break;
					case 1901005:
						buff = new Buff(round, 1901005, "\u901f\u5ea6\u4e24\u500d", 4, 0, 100, 100, 100, 100, 200, 100,
								100, 100, 100, 100, false, 5, 100, 0, false, false, false, false, false, 0, null,
								new int[] { 1901008 });
						break;
					case 1901006:
						buff = new Buff(round, 1901006, "\u653b\u51fb\u51cf\u534a", 1, 0, 100, 100, 100, 100, 100, 100,
								50, 100, 100, 100, false, 3, 50, 0, false, false, false, false, false, 0, null,
								new int[] { 1901003 });
						break;
					case 1901007:
						buff = new Buff(round, 1901007, "\u9632\u5fa1\u51cf\u534a", 3, 0, 100, 100, 100, 100, 100, 100,
								100, 50, 100, 100, false, 3, 50, 0, false, false, false, false, false, 0, null,
								new int[] { 1901004 });
						break;
					case 1901008:
						buff = new Buff(round, 1901008, "\u901f\u5ea6\u51cf\u534a", 5, 0, 100, 100, 100, 100, 50, 100,
								100, 100, 100, 100, false, 3, 50, 0, false, false, false, false, false, 0, null,
								new int[] { 1901005 });
						break;
					case 1901009:
						// With duration 0 and chance 0, as here and at 1901021, a buff passes the
						// duration test at once but can never win the expire roll. It therefore
						// stays until a removal list or a removeIds entry takes it out.
						buff = new Buff(round, 1901009, "\u6b8a\u4ed9\u5927\u6cd5", -1, 0, 100, 100, 100, 100, 100, 100,
								200, 200, 100, 100, false, 0, 0, 0, false, false, false, false, false, 0, null,
								new int[] { 1901006, 1901007, 1901008 });
						break;
					case 1901010:
						buff = new Buff(round, 1901010, "\u653b\u51fb1.5\u500d", 0, 0, 100, 100, 100, 100, 100, 100, 150,
								100, 100, 100, false, 3, 100, 0, false, false, false, false, false, 0, null,
								new int[] { 1901003, 1901006 });
						break;
					case 1901011:
						buff = new Buff(round, 1901011, "\u9632\u5fa11.5\u500d", 2, 0, 100, 100, 100, 100, 100, 100, 100,
								150, 100, 100, false, 3, 100, 0, false, false, false, false, false, 0, null,
								new int[] { 1901004, 1901007 });
						break;
					case 1901012:
						buff = new Buff(round, 1901012, "\u901f\u5ea61.5\u500d", 4, 0, 100, 100, 100, 100, 150, 100, 100,
								100, 100, 100, false, 3, 100, 0, false, false, false, false, false, 0, null,
								new int[] { 1901005, 1901008 });
						break;
					case 1901013:
						buff = new Buff(round, 1901013, "?\u907f\u4e24\u500d", 8, 0, 100, 100, 100, 100, 100, 100, 100,
								100, 100, 200, false, 5, 100, 0, false, false, false, false, false, 0, null,
								new int[] { 1901014 });
						break;
					case 1901014:
						buff = new Buff(round, 1901014, "?\u907f\u51cf\u534a", 9, 0, 100, 100, 100, 100, 100, 100, 100,
								100, 100, 50, false, 3, 50, 50, false, false, false, false, false, 0, null,
								new int[] { 1901013 });
						break;
					case 1901015:
						buff = new Buff(round, 1901015, "\u547d\u4e2d\u4e24\u500d", 10, 0, 100, 100, 100, 100, 100, 100,
								100, 100, 200, 100, false, 3, 50, 0, false, false, false, false, false, 0, null,
								new int[] { 1901016 });
						break;
					case 1901016:
						buff = new Buff(round, 1901016, "\u547d\u4e2d\u51cf\u534a", 11, 0, 100, 100, 100, 100, 100, 100,
								100, 100, 50, 100, false, 5, 50, 0, false, false, false, false, false, 0, null,
								new int[] { 1901015 });
						break;
					case 1901017:
						buff = new Buff(round, 1901017, "\u707c\u4f24", 12, 0, 100, 100, 100, 100, 100, 100, 100, 100,
								100, 100, false, 3, 50, 0, true, false, false, false, true, 1, null, null);
						break;
					case 1901018:
						buff = new Buff(round, 1901018, "\u5c0f\u9ebb\u75f9", 7, 4, 100, 100, 100, 100, 100, 100, 100,
								100, 100, 100, false, 2, 100, 100, true, false, false, false, false, 0, null,
								new int[] { 1901020 });
						break;
					case 1901019:
						buff = new Buff(round, 1901019, "\u654c\u7528\u707c\u4f24", 12, 0, 100, 100, 100, 100, 100, 100,
								100, 100, 100, 100, false, 3, 100, 0, true, false, false, false, true, 10, null,
								null);
						break;
					case 1901020:
						buff = new Buff(round, 1901020, "\u7761\u7720", 7, 4, 100, 100, 100, 100, 100, 100, 100, 100, 100,
								100, false, 3, 100, 100, true, false, false, false, false, 0, null, null);
						break;
					case 1901021:
						buff = new Buff(round, 1901021, "\u9b54\u7532", 2, 0, 100, 100, 100, 100, 100, 100, 100, 400, 100,
								100, false, 0, 0, 0, false, false, false, false, false, 0, null, null);
						break;
					default:
						buff = null;
						break;
					}

					// Appending first and then recursing with the new buff's removeIds evicts the
					// buffs it displaces, e.g. adding 1901002 removes an existing 1901001; no
					// entry lists its own id, so the new buff stays.
					buffs.addElement(buff);
					apply(buffs, buff.removeIds, buff.addIds);
				}
			}
		}
	}

	/**
	 * Returns true if any buff was built with the appliesShield flag; buffs must not be null.
	 */
	public static boolean hasShield(Vector buffs) {
		for (int i = 0; i < buffs.size(); i++) {
			Buff buff = (Buff) buffs.elementAt(i);
			if (buff.shield) {
				return true;
			}
		}
		return false;
	}
}
