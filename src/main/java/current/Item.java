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

	public Item(int id, String name, int category, String des, byte maxStack, int value, byte floor, short power, short mp, short mnd, short rage, short crit, short atr1, short atr2, short atr3, short atr4, short atr5, short atr6, byte levelReq, boolean forEquip, byte rank, int weight, byte element, boolean forLearn, byte type, int[] effects, int[] requirements, int[] reserved) {
		this.itemId = id;
		this.name = name;
		this.category = category;
		this.description = des;
		this.maxStack = maxStack;
		this.price = value;
		this.floor = floor;
		this.power = power;
		this.mpValue = mp;
		this.attackStat = mnd;
		this.defenseStat = rage;
		this.critical = crit;
		this.attack = atr1;
		this.defense = atr2;
		this.speed = atr3;
		this.luck = atr4;
		this.magic = atr5;
		this.resist = atr6;
		this.levelRequired = levelReq;
		this.sellable = forEquip;
		this.targetMode = rank;
		this.animationId = weight;
		this.usage = element;
		this.flagged = forLearn;
		this.accuracy = type;
		this.effectIds = effects;
		this.allowedHeroIds = requirements;
		this.effectValues = reserved;
	}

	public Item(String name, String description) {
		this.name = name;
		this.description = description;
	}
}
