package current;

import game.PlayerData;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class Inventory {

    public Hashtable definitionCache;
    private int points;
    /**
     * Each element is an int[2] of {itemId, quantity}. Slot arrays are changed in place, so a
     * returned slot is live.
     */
    private Vector slots;

    /**
     * Creates an empty inventory pack.
     */
    public Inventory() {
        definitionCache = new Hashtable();
        this.slots = new Vector();
        // New inventories start with 200 points.
        points = 200;
    }

    /**
     * @return char points
     */
    public final int getPoints() {
        return points;
    }

    /**
     * @param points char points
     */
    public final void setPoints(int points) {
        this.points = points;
    }

    /**
     * Adds to char points.
     *
     * <br>Flow:
     * <br>1. Ignore negatives
     * <br>2. Add the value
     * <br>3. Clamp to max
     *
     * @param points points added
     */
    public final void addPoints(int points) {
        // Negative amounts are ignored, and the total is capped at PlayerData.maxValue.
        if (points < 0) {
            return;
        }
        this.points += points;
        if (this.points > PlayerData.maxValue) {
            this.points = PlayerData.maxValue;
        }
    }

    /**
     * Removes from char points.
     *
     * <br>Flow:
     * <br>1. Ignore negatives
     * <br>2. Subtract the value
     * <br>3. Clamp to zero
     *
     * @param points points removed
     */
    public final void removePoints(int points) {
        // Negative amounts are ignored, and the total never drops below zero.
        if (points < 0) {
            return;
        }
        this.points -= points;
        if (this.points < 0) {
            this.points = 0;
        }
    }

    /**
     * @return char inv_item_list
     */
    public final Vector getSlots() {
        // Returns the live Vector, so changes made by callers change this inventory.
        return slots;
    }

    /**
     * @param slots char inv_item_list
     */
    public final void setSlots(Vector slots) {
        this.slots = slots;
    }

    /**
     * @return inv_item_list length
     */
    public final int getSlotCount() {
        return slots.size();
    }

    /**
     * Adds a fixed number of one item.
     *
     * <br>Flow:
     * <br>1. Reject invalid amounts
     * <br>2. Find or create one slot
     * <br>3. Increase quantity up to max
     *
     * @param itemId item id
     * @param amount quantity to add
     * @return false when the amount is not positive or the stack was capped
     */
    public final boolean addItem(int itemId, int amount) {
        // Non-positive amounts change nothing and return false.
        if (amount > 0) {
            // Check existence first.
            int checkSlot[] = findSlot(itemId);
            Item tmp = CardLookup.getCard(itemId);
            // Check Condition
            if (checkSlot == null) {
                // Create a New Slot
                slots.addElement(new int[]{itemId, Math.min(amount, tmp.maxStack)});
                // Stores at most maxStack and reports whether all of it fit: maxStack 99 with
                // amount 120 stores 99 and returns false.
                return amount <= tmp.maxStack;
            } else if (checkSlot != null) {
                // The excess is dropped: 95 held plus 10 with maxStack 99 leaves 99 and returns
                // false, not a partial count.
                if (checkSlot[1] + amount > tmp.maxStack) {
                    checkSlot[1] = tmp.maxStack;
                    return false;
                }
                checkSlot[1] += amount;
                return true;
            }
        }
        return false;
    }

    /**
     * Adds as many items as allowed.
     *
     * <br>Flow:
     * <br>1. Reject invalid input
     * <br>2. Use existing or new slot
     * <br>3. Limit amount to max stack
     *
     * @param item item definition
     * @param amount requested quantity
     * @return added quantity
     */
    public final int addStack(Item item, int amount) {
        if (amount > 0) {
            int checkSlot[];
            // Check existence first.
            if ((checkSlot = findSlot(item.itemId)) == null) {
                int newSlot[] = {item.itemId, 0};
                slots.addElement(newSlot);
                if (newSlot[1] + amount > item.maxStack) {
                    amount = item.maxStack - newSlot[1];
                    newSlot[1] += amount;
                    return amount;
                }
                newSlot[1] += amount;
                return amount;
            } else {
                if (checkSlot[1] + amount > item.maxStack) {
                    amount = item.maxStack - checkSlot[1];
                    checkSlot[1] += amount;
                    return amount;
                }
                checkSlot[1] += amount;
                return amount;
            }
        }
        return 0;
    }

    /**
     * Removes items from inventory.
     *
     * <br>Flow:
     * <br>1. Find the slot
     * <br>2. Clamp to item floor
     * <br>3. Delete empty slot
     *
     * @param itemId item id
     * @param amount quantity to remove
     * @return true when the slot became empty
     */
    public final boolean removeItem(int itemId, int amount) {
        int checkSlot[];
        if ((checkSlot = findSlot(itemId)) != null) {
            Item item = CardLookup.getCard(checkSlot[0]);
            // Quantity never falls below the item's floor: with floor 1, 3 held and 5 removed, 1
            // is left and false is returned. A negative amount raises the quantity with no
            // maxStack check.
            byte minStack = item.floor;
            checkSlot[1] -= amount;
            if (checkSlot[1] < minStack) {
                checkSlot[1] = minStack;
            }
            // Only a floor of zero or less lets the slot reach 0 and be removed.
            if (checkSlot[1] <= 0) {
                checkSlot = findSlot(itemId);
                if (checkSlot != null) {
                    // removeElement matches int[] by identity, so this removes exactly the slot
                    // found.
                    slots.removeElement(checkSlot);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Finds an inventory slot by item id.
     *
     * <br>Flow:
     * <br>1. Scan all slots
     * <br>2. Return the match
     *
     * @param itemId item id
     * @return slot array, or null
     */
    public final int[] findSlot(int itemId) {
        int slot[] = null;
        // Linear scan that returns the first slot with this id; addItem and addStack rely on one
        // slot per id.
        for (int i = 0; i < slots.size(); i++) {
            slot = (int[]) slots.elementAt(i);
            if (slot[0] == itemId) {
                return slot;
            }
        }
        return null;
    }

    /**
     * Moves one category to the front.
     *
     * <br>Flow:
     * <br>1. Copy matching slots
     * <br>2. Remove them from order
     * <br>3. Reinsert at the start
     *
     * @param category item category
     */
    public final void sortSlots(int category) {
        int inv_item_list_len = slots.size();
        // First, Copy Slot Data by Category.
        Vector copy = new Vector();
        // Matching slots move to the front in their relative order, and the rest keep theirs: [A1,
        // B2, A3] sorted on A's category gives [A1, A3, B2].
        for (int i = 0; i < inv_item_list_len; i++) {
            int slot[] = (int[]) slots.elementAt(i);
            Item item = CardLookup.getCard(slot[0]);
            if (item.category == category) {
                copy.addElement(slot);
            }
        }
        // Second, Replace With New Order Values
        for (int i = 0; i < copy.size(); i++) {
            // Matches already placed at 0..i-1 are not shifted by this removal, since the current
            // one sits at index i or later.
            slots.removeElement(copy.elementAt(i));
            slots.insertElementAt(copy.elementAt(i), i);
        }
    }

    /**
     * Loads one item definition by key.
     *
     * <br>Flow:
     * <br>1. Reuse cached item
     * <br>2. Open item resource
     * <br>3. Read all nested fields
     * <br>4. Store and return item
     *
     * @param key item key
     * @return loaded item, or null
     */
    public final Item loadItem(String key) {
        if (definitionCache.containsKey(key)) {
            return (Item) definitionCache.get(key);
        } else if (Integer.parseInt(key) == 0) {
            return null;
        }
        // The path is "/text/" plus the key, e.g. "/text/105". A missing resource gives a null
        // stream that fails on the first read inside the try.
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/text/").append(key).toString()));
        try {
            String id = String.valueOf(dis.readInt());
            String name = dis.readUTF();
            int category = dis.readInt();
            String des = dis.readUTF();
            // maxStack and floor are signed bytes, which limits stacks to 127.
            byte maxStack = dis.readByte();
            int value = dis.readInt();

            byte floor = dis.readByte();

            short power = dis.readShort();              // 0
            short mp = dis.readShort();              // 1
            short mnd = dis.readShort();              // 2
            short rage = dis.readShort();              // 3
            short crit = dis.readShort();              // 4
            short atr1 = dis.readShort();              // 5
            short atr2 = dis.readShort();              // 6
            short atr3 = dis.readShort();              // 7
            short atr4 = dis.readShort();              // 8
            short atr5 = dis.readShort();              // 9
            short atr6 = dis.readShort();              // 10

            byte levelReq = dis.readByte();
            boolean forEquip = dis.readBoolean();
            byte rank = dis.readByte();

            int weight = dis.readInt();
            byte element = dis.readByte();
            boolean forLearn = dis.readBoolean();
            byte type = dis.readByte();

            // Item Effects
            byte effectCount = dis.readByte();
            int[] effects = null;
            if (effectCount > 0) {
                effects = new int[effectCount];
                for (int i = 0; i < effects.length; i++) {
                    effects[i] = dis.readInt();
                }
            }

            // Requirements
            byte reqCount = dis.readByte();
            int[] requirements = null;
            if (reqCount > 0) {
                requirements = new int[reqCount];
                for (int i = 0; i < requirements.length; i++) {
                    requirements[i] = dis.readInt();
                }
            }

            // Third id list
            byte reservedCount = dis.readByte();
            int[] reserved = null;
            if (reservedCount > 0) {
                reserved = new int[reservedCount];
                for (int i = 0; i < reserved.length; i++) {
                    reserved[i] = dis.readInt();
                }
            }

            // Close Stream.
            dis.close();
            Item item = new Item(Integer.parseInt(id), name, category, des, maxStack, value, floor, power, mp, mnd, rage, crit, atr1, atr2, atr3, atr4, atr5, atr6, levelReq, forEquip, rank, weight, element, forLearn, type, effects, requirements, reserved);
            // Store Item
            definitionCache.put(key, item);
            return item;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
