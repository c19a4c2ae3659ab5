package current;

/**
 * An item definition read from /text/&lt;id&gt; (Inventory.loadItem).
 * File positions: id, name, category, description, maxStack, price, floor;
 * the 11 shorts are power (HP effect), MP restored, attack, defence,
 * critical, max HP, max MP, STR, CON, AGI, WIS bonuses; then levelRequired,
 * sellable, targetMode, animationId, usage, key item, accuracy,
 * buffs added, heroes allowed to equip, buffs removed.
 */
public class Item {
	public int itemId;
	public String name;
	public int category;
	public String description;
	public int maxStack;
	public int price;
	public byte floor;
	public short power;
	public short mpValue;
	public short attackStat;
	public short defenseStat;
	public short critical;
	public short attack;
	public short defense;
	public short speed;
	public short luck;
	public short magic;
	public short resist;
	public int dodge;
	public int hit;
	public int levelRequired;
	public boolean sellable;
	public int targetMode;
	public int animationId;
	public int usage;
	public boolean flagged;
	public int accuracy;
	public int[] effectIds;
	public int[] allowedHeroIds;
	public int[] effectValues;

	public Item(int itemId, String name, int category, String description, byte maxStack, int price, byte floor, short power, short mpValue, short attackStat, short defenseStat, short critical, short attack, short defense, short speed, short luck, short magic, short resist, byte levelRequired, boolean sellable, byte targetMode, int animationId, byte usage, boolean flagged, byte accuracy, int[] effectIds, int[] allowedHeroIds, int[] effectValues) {
		this.itemId = itemId;
		this.name = name;
		this.category = category;
		this.description = description;
		this.maxStack = maxStack;
		this.price = price;
		this.floor = floor;
		this.power = power;
		this.mpValue = mpValue;
		this.attackStat = attackStat;
		this.defenseStat = defenseStat;
		this.critical = critical;
		this.attack = attack;
		this.defense = defense;
		this.speed = speed;
		this.luck = luck;
		this.magic = magic;
		this.resist = resist;
		this.levelRequired = levelRequired;
		this.sellable = sellable;
		this.targetMode = targetMode;
		this.animationId = animationId;
		this.usage = usage;
		this.flagged = flagged;
		this.accuracy = accuracy;
		this.effectIds = effectIds;
		this.allowedHeroIds = allowedHeroIds;
		this.effectValues = effectValues;
	}

	public Item(String name, String description) {
		this.name = name;
		this.description = description;
	}
}
