/*
 * Holds one party member's profile, progression values, status strings and five equipment slots of
 * card ids. Each derived stat getter walks all five slots, looks up every id through CardLookup
 * and sums one field of the returned Items, counting a null lookup as 0. It then adds one of the
 * hero's own int fields and clamps the total to a range. Lookups go through
 * RPGMIDlet.instance.settings on every call, so these getters need the MIDlet and its Inventory in
 * place, and results follow any change to the slots or the Inventory. The skill, item and status
 * lists are created lazily on first access.
 */
package current;

import java.util.Vector;

public final class Hero {

	private int id;
	private String name;
	private String subtitle;
	private int hpBonus;
	private int extra;
	private int attackBonus;
	private int defenseBonus;
	private int exp;
	private int magicBonus;
	private int luckBonus;
	private int level;
	private int expToNext;
	private int dodgeBonus;
	private int maxLevel;
	private int hitBonus;
	private int resistBonus;
	private int shield;
	private int counter;
	private int poison;
	private Vector statusList;
	private int mp;

	private Vector itemList;
	/**
	 * Card ids for each equipment slot, five entries that hold 0 until set; the stat getters and
	 * getItem resolve each id through CardLookup.
	 */
	private int[] itemSlots;

	private int levelBonus;
	private boolean active;
	private Vector skillList;
	private int rank;
	private int gold;

	public String face;
	public String armor;
	public String weapon;
	public String accessory;
	public String skillA;
	public String skillB;
	public String skillC;
	public String notes;
	public String title;
	public String intro;

	int[][] statGrid;
	int[] statRow;

	public Hero() {
		// Text fields start as empty strings and face as "none_face"; name, and the subtitle
		// returned by getTitle, stay null until set.
		itemSlots = new int[5];
		face = "none_face";
		title = "";
		intro = "";
		weapon = "";
		armor = "";
		accessory = "";
		skillA = "";
		skillB = "";
		skillC = "";
		notes = "";
	}

	public final int[][] getStatGrid() {
		return statGrid;
	}

	public final int[] getStatRow() {
		return statRow;
	}

	public final void setLevelBonus(int aLevelBonus) {
		this.levelBonus = aLevelBonus;
	}

	public final int getLevelBonus() {
		return levelBonus;
	}

	public final void setGold(int aGold) {
		gold = aGold;
	}

	public final int getGold() {
		return gold;
	}

	/**
	 * Lazily creates the list, so callers always get a non-null Vector, and returns that same
	 * instance on each call.
	 */
	public final Vector getSkillList() {
		if (skillList == null) {
			skillList = new Vector();
		}
		return skillList;
	}

	public final Vector getItemList() {
		if (itemList == null) {
			itemList = new Vector();
		}
		return itemList;
	}

	public final void setRank(int aRank) {
		rank = aRank;
	}

	public final int getRank() {
		return rank;
	}

	public final void setActive(boolean aActive) {
		active = aActive;
	}

	public final boolean isActive() {
		return active;
	}

	public final int getId() {
		return id;
	}

	public final void setId(int aId) {
		id = aId;
	}

	public final String getName() {
		return name;
	}

	/**
	 * Returns subtitle, the field setTitle writes; the public title field is separate and these
	 * accessors do not touch it.
	 */
	public final String getTitle() {
		return subtitle;
	}

	public final void setTitle(String aSubtitle) {
		subtitle = aSubtitle;
	}

	public final void setName(String aName) {
		name = aName;
	}

	public final int getHpBonus() {
		return hpBonus;
	}

	/**
	 * Sums defenseStat over all five slots and adds hpBonus, with no clamp, so the result can be
	 * zero or negative.
	 */
	public final int getDefenseBase() {
		int itemBase = 0;
		for (int i = 0; i < itemSlots.length; i++) {
			Item item = CardLookup.getCard(itemSlots[i]);
			itemBase += (item != null ? item.defenseStat : 0);
		}
		return itemBase + hpBonus;
	}

	/**
	 * Sums attackStat over the slots plus attackBonus, with no clamp.
	 */
	public final int getAttackBase() {
		int itemBase = 0;
		for (int i = 0; i < itemSlots.length; i++) {
			Item item = CardLookup.getCard(itemSlots[i]);
			itemBase += (item != null ? item.attackStat : 0);
		}
		return itemBase + attackBonus;
	}

	/**
	 * Sums the Items' attack field plus dodgeBonus and clamps the total to at least 1. The cap is
	 * 9999 when bonus is 0 and 99999 otherwise. Example: items 9000 plus dodgeBonus 2000 give
	 * 11000, returned as 9999 with bonus 0 and as 11000 with any other bonus.
	 */
	public final int getAttack(int bonus) {
		int itemBase = 0;
		for (int i = 0; i < itemSlots.length; i++) {
			Item item = CardLookup.getCard(itemSlots[i]);
			itemBase += (item != null ? item.attack : 0);
		}
		int maxStat = itemBase + dodgeBonus;
		if (bonus == 0) {
			return Math.min(Math.max(maxStat, 1), 9999);
		}
		return Math.min(Math.max(maxStat, 1), 99999);
	}

	/**
	 * Item defense plus hitBonus, clamped to 1..9999.
	 */
	public final int getDefense() {
		int itemBase = 0;
		for (int i = 0; i < itemSlots.length; i++) {
			Item item = CardLookup.getCard(itemSlots[i]);
			itemBase += (item != null ? item.defense : 0);
		}

		int maxStatTmp = itemBase + hitBonus;
		return Math.min(Math.max(maxStatTmp, 1), 9999);
	}

	/**
	 * Item speed plus poison, clamped to 1..999; e.g. a total of 0 returns 1.
	 */
	public final int getSpeed() {
		int itemBase = 0;
		for (int i = 0; i < itemSlots.length; i++) {
			Item item = CardLookup.getCard(itemSlots[i]);
			itemBase += (item != null ? item.speed : 0);
		}

		int maxStatTmp = itemBase + poison;
		return Math.min(Math.max(maxStatTmp, 1), 999);
	}

	/**
	 * Item luck plus counter, clamped to 1..999.
	 */
	public final int getLuck() {
		int itemBase = 0;
		for (int i = 0; i < itemSlots.length; i++) {
			Item item = CardLookup.getCard(itemSlots[i]);
			itemBase += (item != null ? item.luck : 0);
		}

		int maxStatTmp = itemBase + counter;
		return Math.min(Math.max(maxStatTmp, 1), 999);

	}

	/**
	 * Item magic plus shield, clamped to 1..999.
	 */
	public final int getMagic() {
		int itemBase = 0;
		for (int i = 0; i < itemSlots.length; i++) {
			Item item = CardLookup.getCard(itemSlots[i]);
			itemBase += (item != null ? item.magic : 0);
		}

		int maxStatTmp = itemBase + shield;
		return Math.min(Math.max(maxStatTmp, 1), 999);
	}

	/**
	 * Item resist plus mp, clamped to 1..999.
	 */
	public final int getResist() {
		int itemBase = 0;
		for (int i = 0; i < itemSlots.length; i++) {
			Item item = CardLookup.getCard(itemSlots[i]);
			itemBase += (item != null ? item.resist : 0);
		}

		int maxStatTmp = itemBase + mp;
		return Math.min(Math.max(maxStatTmp, 1), 999);
	}

	/**
	 * Item critical plus magicBonus, clamped to 1..999.
	 */
	public final int getCritical() {
		int itemBase = 0;
		for (int i = 0; i < itemSlots.length; i++) {
			Item item = CardLookup.getCard(itemSlots[i]);
			itemBase += (item != null ? item.critical : 0);
		}

		int maxStatTmp = itemBase + magicBonus;
		return Math.min(Math.max(maxStatTmp, 1), 999);
	}

	/**
	 * Item dodge plus defenseBonus, clamped to 1..999.
	 */
	public final int getDodge() {
		int itemBase = 0;
		for (int i = 0; i < itemSlots.length; i++) {
			Item item = CardLookup.getCard(itemSlots[i]);
			itemBase += (item != null ? item.dodge : 0);
		}

		int maxStatTmp = itemBase + defenseBonus;
		return Math.min(Math.max(maxStatTmp, 1), 999);
	}

	/**
	 * Item hit plus levelBonus, clamped to 1..100, a lower cap than the other stats.
	 */
	public final int getHit() {
		int itemBase = 0;
		for (int i = 0; i < itemSlots.length; i++) {
			Item item = CardLookup.getCard(itemSlots[i]);
			itemBase += (item != null ? item.hit : 0);
		}

		int maxStatTmp = itemBase + levelBonus;
		return Math.min(Math.max(maxStatTmp, 1), 100);
	}

	public final void setHpBonus(int aHp) {
		hpBonus = aHp;
	}

	public final int getExtra() {
		return extra;
	}

	public final void setExtra(int aExtra) {
		extra = aExtra;
	}

	public final int getAttackBonus() {
		return attackBonus;
	}

	public final void setAttackBonus(int aAttack) {
		attackBonus = aAttack;
	}

	public final int getDefenseBonus() {
		return defenseBonus;
	}

	public final void setDefenseBonus(int aDefense) {
		defenseBonus = aDefense;
	}

	public final int getExp() {
		return exp;
	}

	public final void setExp(int aExp) {
		exp = aExp;
	}

	public final int getMagicBonus() {
		return magicBonus;
	}

	public final void setMagicBonus(int aMagic) {
		magicBonus = aMagic;
	}

	public final int getLuckBonus() {
		return luckBonus;
	}

	public final void setLuckBonus(int aLuck) {
		luckBonus = aLuck;
	}

	public final int getLevel() {
		return level;
	}

	public final void setLevel(int aLevel) {
		level = aLevel;
	}

	public final int getExpToNext() {
		return expToNext;
	}

	public final void setExpToNext(int aExpToNext) {
		expToNext = aExpToNext;
	}

	public final int getDodgeBonus() {
		return dodgeBonus;
	}

	public final void setDodgeBonus(int aDodge) {
		dodgeBonus = aDodge;
	}

	public final int getMaxLevel() {
		return maxLevel;
	}

	public final void setMaxLevel(int aMaxLevel) {
		maxLevel = aMaxLevel;
	}

	public final int getHitBonus() {
		return hitBonus;
	}

	public final void setHitBonus(int aTreat) {
		hitBonus = aTreat;
	}

	public final int getResistBonus() {
		return resistBonus;
	}

	public final void setResistBonus(int aAccuracy) {
		resistBonus = aAccuracy;
	}

	public final int getShield() {
		return shield;
	}

	public final void setShield(int aShield) {
		shield = aShield;
	}

	public final int getCounter() {
		return counter;
	}

	public final void setCounter(int aCounter) {
		counter = aCounter;
	}

	public final int getPoison() {
		return poison;
	}

	public final void setPoison(int aPoison) {
		poison = aPoison;
	}

	public final Vector getStatusList() {
		if (statusList == null) {
			statusList = new Vector();
		}
		return statusList;
	}

	/**
	 * Replaces the list reference; passing null makes the next getStatusList call create an empty
	 * list.
	 */
	public final void setStatusList(Vector aStatusList) {
		statusList = aStatusList;
	}

	/**
	 * Adds aStatus only if no equal string is present. Calling getStatusList in the loop condition
	 * creates the list when it is null, even when the loop body never runs, and the direct field
	 * access below relies on that.
	 */
	public final void addStatus(String aStatus) {
		for (int i = 0; i < getStatusList().size(); i++) {
			String element = (String) statusList.elementAt(i);
			if (element.equals(aStatus)) {
				return;
			}
		}
		statusList.addElement(aStatus);
	}

	/**
	 * Removes the first equal entry; because addStatus keeps entries unique, one call clears the
	 * status unless a list with duplicates came in through setStatusList.
	 */
	public final void removeStatus(String aStatus) {
		for (int i = 0; i < getStatusList().size(); i++) {
			String element = (String) statusList.elementAt(i);
			if (element.equals(aStatus)) {
				statusList.removeElementAt(i);
				return;
			}
		}
	}

	public final int getMp() {
		return mp;
	}

	public final void setMp(int aMp) {
		mp = aMp;
	}

	/**
	 * Returns the field itself, so writes through the array change the hero's slots directly.
	 */
	public final int[] getItemSlots() {
		return itemSlots;
	}

	public final int getItemSlot0() {
		return itemSlots[0];
	}

	public final int getItemSlot1() {
		return itemSlots[1];
	}

	public final int getItemSlot2() {
		return itemSlots[2];
	}

	public final int getItemSlot3() {
		return itemSlots[3];
	}

	public final int getItemSlot4() {
		return itemSlots[4];
	}

	/**
	 * Compares raw ids; because unset slots hold 0, hasItem(0) is true while any slot still holds
	 * 0.
	 */
	public final boolean hasItem(int itemId) {
		for (int i = 0; i < itemSlots.length; i++) {
			if (itemSlots[i] == itemId) {
				return true;
			}
		}
		return false;
	}

	/**
	 * index must be 0 to 4, or the array access throws ArrayIndexOutOfBoundsException; the new id
	 * shows up in the next stat getter call because nothing is cached.
	 */
	public final void setItemSlot(int index, int itemId) {
		itemSlots[index] = itemId;
	}

	/**
	 * Resolves the card in the given slot anew on each call; callers should handle a null result,
	 * as the stat getters do.
	 */
	public final Item getItem(int index) {
		return CardLookup.getCard(itemSlots[index]);
	}

}
