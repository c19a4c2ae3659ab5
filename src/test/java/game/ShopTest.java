package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import current.Inventory;
import current.RPGMIDlet;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

/** The two shopkeepers of map 1 (src/data/shops.py): (3,8) sells at price * 2, (5,8) buys at price / 2. */
public class ShopTest {
    static final int SPEAR = 1101041, CHARM = 1102041, POTION = 1105001;

    @After
    public void leave() {
        // Every test begins with a new game from the title, so each one has to end back at the
        // title.
        Phone.toTitle();
    }

    /** New game, walk from (4,5) to (3,7) or (5,7) and face the shopkeeper below. */
    static Inventory walkTo(int col) {
        Phone.newGame();
        Phone.step(Canvas.DOWN, 2000);
        Phone.step(Canvas.DOWN, 2000);
        // Only columns 3 and 5 are meant. Any other value still moves one tile from the start
        // column 4.
        Phone.step(col < 4 ? Canvas.LEFT : Canvas.RIGHT, 2000);
        // A short press toward the shopkeeper below, so the hero faces him.
        Phone.step(Canvas.DOWN, 300);
        return RPGMIDlet.instance.settings;
    }

    static void talk() {
        key(Canvas.FIRE, 250);
        Phone.waitFor("the shop", new Phone.Check() {
            public boolean holds() {
                // The hero stays blocked while the shop is open. leaveShop waits for the reverse.
                return GameScreen.instance.hero.blocked;
            }
        });
        Util.sleep(300);
    }

    /** Right soft key (or any key, once the sell list is empty) closes the shop. */
    static void leaveShop() {
        Phone.hold(-7, 700);
        Phone.waitFor("the map", new Phone.Check() {
            public boolean holds() {
                return !GameScreen.instance.hero.blocked;
            }
        });
    }

    /** The shop polls held keys every ~100 ms: hold long enough to be seen. */
    static void key(int action, int ms) {
        Phone.hold(Phone.canvas().getKeyCode(action), ms);
    }

    /** Right up to the quantity 9 (or all owned), FIRE, "Да", FIRE; waits until the gold is not 'gold'. */
    static void deal(final Inventory inv, final int gold, boolean changes) {
        // At about one poll per 100 ms, holding for 1500 ms runs the quantity up to its cap of 9.
        key(Canvas.RIGHT, 1500);
        key(Canvas.FIRE, 250);
        key(Canvas.LEFT, 250);
        key(Canvas.FIRE, 250);
        // A deal that should fail leaves the gold as it is, so there is nothing to wait for.
        if (changes) {
            Phone.waitFor("the gold to change", new Phone.Check() {
                public boolean holds() {
                    return inv.getPoints() != gold;
                }
            });
        }
        Util.sleep(1500);
    }

    static int count(Inventory inv, int itemId) {
        int[] slot = inv.findSlot(itemId);
        // An item that is not owned has no slot and counts as 0. slot[1] holds the amount.
        return slot == null ? 0 : slot[1];
    }

    @Test
    public void buyingChargesPriceTimesScaleAndAddsTheItems() {
        Inventory inv = walkTo(3);
        talk();
        key(Canvas.DOWN, 600); // the potion, last in the list
        deal(inv, 200, true);
        leaveShop();
        // 200 - 9 * 10 * 2 leaves 20 gold.
        assertEquals(200 - 9 * 10 * 2, inv.getPoints());
        assertEquals(9, count(inv, POTION));
    }

    @Test
    public void tooLittleGoldBuysNothingAndMoreThanFitsBuysWhatFits() {
        Inventory inv = walkTo(3);
        inv.addItem(POTION, 5);
        talk();
        deal(inv, 200, false); // 9 spears at 120: no money
        assertEquals(200, inv.getPoints());
        assertNull(inv.findSlot(SPEAR));
        key(Canvas.DOWN, 600);
        deal(inv, 200, true); // 9 potions, room for 4: too much, the 4 are paid
        leaveShop();
        // The 5 potions added earlier plus the 4 paid make 9, which fills the slot: 200 - 80 =
        // 120.
        assertEquals(200 - 4 * 10 * 2, inv.getPoints());
        assertEquals(9, count(inv, POTION));
    }

    @Test
    public void sellingPaysPriceOverScaleAndSkipsWhatCannotBeSold() {
        Inventory inv = walkTo(5);
        talk();
        deal(inv, 200, false); // nothing to sell yet: nothing happens
        leaveShop();
        inv.addItem(CHARM, 1);
        inv.addItem(POTION, 3);
        talk();
        deal(inv, 200, true); // first offered: the potion, not the charm; all 3
        leaveShop(); // the list is empty: any key
        // 200 + 3 * 10 / 2 = 215.
        assertEquals(200 + 3 * 10 / 2, inv.getPoints());
        // Selling all 3 removes the slot instead of leaving a count of 0.
        assertNull(inv.findSlot(POTION));
        assertEquals(1, count(inv, CHARM));
    }
}
