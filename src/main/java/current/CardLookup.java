/*
 * Resolves an item id to its Item by asking the shared Inventory in RPGMIDlet.instance.settings,
 * keyed by the id's decimal string.
 */
package current;

public final class CardLookup {
	public static Item getCard(int itemId) {
		Inventory settings = RPGMIDlet.instance.settings;
		return settings.loadItem(String.valueOf(itemId));
	}
}
