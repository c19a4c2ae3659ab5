/*
 * Plays through the map 1 and 2 events from a new game by feeding keys through Phone, and checks
 * the game's live state. That state covers event pages, actor tiles, item counts, gold, switches
 * and variables in startInfo, and the screen's weather and tint fields. The helpers find an event
 * by id on the current map, read an item count, wait for an event's page, and walk through the
 * portal to map 2. The last tests set switches, variables and a self-switch directly to check page
 * selection. They also build Condition objects whose two branches set or clear switch 7, so each
 * mode's verdict is read back from that switch. The @After hook quits to the title so the next
 * test can start a new game.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import current.Inventory;
import current.RPGMIDlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

/** Issue 3: the events of src/data/events.py on maps 1 and 2, from New game. */
public class EventsTest {
    static final int U = Canvas.UP, D = Canvas.DOWN, L = Canvas.LEFT, R = Canvas.RIGHT;
    /**
     * Item and hero ids from the game data. POTION and SWORD go to count and branch, and HERO is
     * the hero id for the equip and level modes.
     */
    static final int POTION = 1105001, SWORD = 1101001, HERO = 1001000;

    @After
    public void leave() {
        Phone.toTitle();
    }

    /**
     * Linear search of the loaded map's event list by id. A missing id fails the test with an
     * AssertionError, and the map must be loaded, since it is null during a transfer.
     */
    static MapEvent event(int id) {
        for (int i = 0; i < GameScreen.instance.map.events.size(); i++) {
            MapEvent e = (MapEvent) GameScreen.instance.map.events.elementAt(i);
            if (e.id == id) {
                return e;
            }
        }
        throw new AssertionError("no event " + id);
    }

    static int count(int itemId) {
        int[] slot = RPGMIDlet.instance.settings.findSlot(itemId);
        // findSlot returns null when the item is absent, which counts as 0. Otherwise slot[1]
        // holds the count.
        return slot == null ? 0 : slot[1];
    }

    /**
     * Page changes are applied by the game loop, so this polls every 20 ms, for up to 10 s,
     * instead of asserting at once.
     */
    static void waitPage(final int id, final int page) {
        Phone.waitFor("event " + id + " on page " + page, new Phone.Check() {
            public boolean holds() {
                return event(id).currentPage == page;
            }
        });
    }

    static GameScreen toMapTwo() {
        GameScreen screen = Phone.newGame();
        // From the start tile, three steps left and one up reach the portal.
        Phone.walk(new int[] {L, L, L, U});
        Phone.waitFor("map 2", new Phone.Check() {
            public boolean holds() {
                StageData map = GameScreen.instance.map; // null while the transfer loads the next one
                // Waiting for repaintPending to clear as well keeps later key presses from landing
                // before the new map is up.
                return map != null && map.index == 2 && !GameScreen.instance.repaintPending;
            }
        });
        // Lets the arrival step finish so that callers read a standing hero's tile.
        Phone.settle();
        return screen;
    }

    @Test
    public void theElderTalksThenHisSecondAnswerGivesAPotion() {
        final GameScreen screen = Phone.newGame();
        Phone.walk(new int[] {U, U});
        Phone.hold(Phone.canvas().getKeyCode(Canvas.FIRE), 250);
        Phone.fireWhile(new Phone.Check() { // through the greeting, up to the choice
            public boolean holds() {
                return screen.cursorSprite.getX() != Util.offsetX;
            }
        });
        assertTrue(screen.imageCache.containsKey("/images/speak/elder.png"));
        while (screen.cursorSprite.getY() != screen.line2Y) { // down to 'Есть зелье?'
            // A 30 ms hold then a 250 ms pause, so each press moves the cursor one row and the
            // loop can stop on line2Y.
            Phone.hold(Phone.canvas().getKeyCode(D), 30);
            Util.sleep(250);
        }
        Phone.fireWhile(new Phone.Check() {
            public boolean holds() {
                // The elder's event ends when hero.blocked clears. The potion count is 1 only if
                // the second answer's branch ran.
                return screen.hero.blocked;
            }
        });
        assertEquals(1, count(POTION));
    }

    @Test
    public void theChestGivesOnceThenShowsItsOpenedPage() {
        GameScreen screen = Phone.newGame();
        Inventory bag = RPGMIDlet.instance.settings;
        int gold = bag.getPoints();
        // This path ends with the hero facing the chest.
        Phone.walk(new int[] {U, U, L, L, L, U, U});
        Phone.talk();
        assertEquals(1, count(POTION));
        assertEquals(gold + 50, bag.getPoints());
        // Bit 0 of map.data[0] is the chest's self-switch 0, which its page 1 needs (see the rules
        // test below).
        assertEquals(1, screen.map.data[0] & 1);
        waitPage(301, 1);
        assertEquals("chest_open.png", event(301).actor.name);
        // A second talk on the opened page must change neither the potion count nor the gold.
        Phone.talk();
        assertEquals(1, count(POTION));
        assertEquals(gold + 50, bag.getPoints());
    }

    @Test
    public void portalsTakeTheHeroToMapTwoAndBack() {
        GameScreen screen = toMapTwo();
        // toMapTwo lands the hero on tile (2,1). One step left takes him back through the portal
        // to (2,4) on map 1.
        assertEquals(2, screen.hero.col);
        assertEquals(1, screen.hero.row);
        assertEquals(0, screen.hero.direction);
        Phone.step(L, 2000);
        Phone.waitFor("map 1", new Phone.Check() {
            public boolean holds() {
                return GameScreen.instance.map != null && GameScreen.instance.map.index == 1;
            }
        });
        Phone.settle();
        assertEquals(2, screen.hero.col);
        assertEquals(4, screen.hero.row);
        assertEquals(9, screen.hero.direction);
    }

    @Test
    public void theLeverSetsSwitchAndVariableThatTheGuardReads() {
        GameScreen screen = Phone.newGame();
        Phone.walk(new int[] {U, U, R, R, R, R, U, R});
        // This first path ends facing the guard. The lever is reached afterwards by going down,
        // left and up.
        Phone.talk(); // switch 0 off: the guard refuses and stays
        assertEquals(9, event(304).actor.col);
        assertEquals(2, event(304).actor.row);
        Phone.walk(new int[] {D, L, U});
        Phone.talk();
        // The lever's event sets switch 0 and raises variable 0 to 1.
        assertTrue(screen.startInfo.flags[0]);
        assertEquals(1, screen.startInfo.counters[0]);
        waitPage(303, 1);
        Phone.walk(new int[] {R, U, R});
        Phone.talk(); // switch 0 on: he steps aside, up to (9,1)
        assertEquals(9, event(304).actor.col);
        assertEquals(1, event(304).actor.row);
        // The guard stays on page 0, because his page 1 also needs variable 0 to be at least 3.
        assertEquals(0, event(304).currentPage);
    }

    @Test
    public void theSheepWandersInItsPenAndTheWatchmanWalksHisRoute() {
        Phone.newGame();
        final Actor sheep = event(305).actor;
        final Actor watchman = event(306).actor;
        // The start tile is kept so the wait below can see any move. The pen is checked by its
        // bounds, col at least 11 and row at most 3.
        final int col = sheep.col, row = sheep.row;
        Phone.waitFor("the sheep to move", new Phone.Check() {
            public boolean holds() {
                return sheep.col != col || sheep.row != row;
            }
        });
        assertTrue(sheep.col >= 11 && sheep.row <= 3);
        Phone.waitFor("the watchman at the end of his route, four steps right", new Phone.Check() {
            public boolean holds() {
                return watchman.col == 8;
            }
        });
        assertEquals(1, watchman.row);
    }

    @Test
    public void theMageRunsScreenCommandsThenRainOnTheNextTalk() {
        OptionsScreen.soundEnabled = false; // the test machine has no audio line: the sound is skipped
        GameScreen screen = toMapTwo();
        Phone.walk(new int[] {D, D, R});
        Phone.talk();
        assertNull(screen.overlay); // the picture was shown, then taken off
        // 96 / 4 = 24 shifted into the top byte, with 80 in the low byte, gives 0x18000050 for the
        // first background pixel.
        assertEquals(96 / 4 << 24 | 80, screen.backgroundRgb[0]); // the tint's steps were drawn
        assertNull(screen.overlayData); // and the tint taken off
        assertEquals(1, screen.state); // snow
        assertEquals(30, screen.particleCount);
        Phone.talk();
        assertEquals(2, screen.state); // rain
        assertEquals(2f, screen.particleSpeeds[0], 0f); // wind 4 / 2: the drift the rain reads
        Phone.step(D, 2000); // the loop still draws the rain
        // Talking does not move the hero. He stood at (3,3) after the walk, so the step down puts
        // him on row 4.
        assertEquals(4, screen.hero.row);
        OptionsScreen.soundEnabled = true;
    }

    @Test
    public void theHeroGrabsTheCratePushesItRightAndPullsIt() {
        GameScreen screen = toMapTwo();
        // One step right from (2,1) brings the hero to column 3, facing the crate at column 4, and
        // FIRE grabs it.
        Phone.step(R, 2000);
        Actor crate = event(323).actor;
        Phone.hold(Phone.canvas().getKeyCode(Canvas.FIRE), 250);
        assertTrue(screen.hero.follower == event(323));
        Phone.step(R, 2000); // into the free tile beyond it
        assertEquals(4, screen.hero.col);
        assertEquals(5, crate.col);
        // Two steps left with the crate held pull it along: hero 4→2, crate 5→3.
        Phone.step(L, 2000);
        Phone.step(L, 2000);
        assertEquals(2, screen.hero.col);
        assertEquals(3, crate.col);
        Phone.hold(Phone.canvas().getKeyCode(Canvas.FIRE), 250); // lets go
        // After letting go, the hero steps down alone, and the crate keeps (3,1).
        Phone.step(D, 2000);
        assertEquals(3, crate.col);
        assertEquals(1, crate.row);
    }

    // ---------------------------------------------------------------- the rules under them

    @Test
    public void pagesAreTriedLastFirstAndEachNeedsAllItsConditions() {
        GameScreen screen = Phone.newGame();
        // Confirms the starting page before each flag change, so each later wait proves the change
        // came from that flag.
        waitPage(303, 0);
        screen.startInfo.flags[0] = true; // lever: page 1 needs switch 0
        waitPage(303, 1);
        assertEquals("lever_down.png", event(303).actor.name);
        screen.startInfo.counters[0] = 2; // guard: page 1 needs switch 0 and variable 0 >= 3
        // A page that must not change cannot be waited for, so a fixed sleep gives the loop time
        // before the check.
        Util.sleep(200);
        assertEquals(0, event(304).currentPage);
        screen.startInfo.counters[0] = 3;
        waitPage(304, 1);
        // Clearing switch 0 drops both the guard and the lever back to page 0.
        screen.startInfo.flags[0] = false;
        waitPage(304, 0);
        waitPage(303, 0);
        screen.map.data[0] = 1; // chest: page 1 needs its self-switch 0
        waitPage(301, 1);
    }

    static Vector setSwitch7(boolean on) {
        // One command, built with type 6 from these bytes, that sets or clears switch 7. Two such
        // lists serve as a Condition's then and else branches.
        byte[] payload = {0, 0, 0, 7, (byte) (on ? 1 : 0)};
        Vector commands = new Vector();
        commands.addElement(new StageEffect(new DataInputStream(new ByteArrayInputStream(payload)), (byte) 6));
        return commands;
    }

    static boolean run(Condition condition) {
        // Switch 7 is read right after evaluate returns, so the chosen branch must run inside that
        // call.
        condition.evaluate(new EventPage((byte) 0, (short) -1));
        return GameScreen.instance.startInfo.flags[7];
    }

    static boolean branch(int a, int b, int mode) {
        return run(new Condition(setSwitch7(true), setSwitch7(false), a, b, (byte) mode));
    }

    /**
     * The one-operand constructor, used by the gold and switch modes.
     */
    static boolean branch(int a, int mode) {
        return run(new Condition(setSwitch7(true), setSwitch7(false), a, (byte) mode));
    }

    @Test
    public void conditionModesPickTheirBranch() {
        GameScreen screen = Phone.newGame();
        // With 2 potions, "count > 1" holds and "count > 2" does not.
        RPGMIDlet.instance.settings.addItem(POTION, 2);
        assertTrue(branch(POTION, 1, 0)); // item count > b
        assertFalse(branch(POTION, 2, 0));
        assertTrue(branch(HERO, SWORD, 1)); // hero equips
        assertFalse(branch(HERO, POTION, 1));
        // "level > 0" holds and "level > 1" does not, so the hero starts at level 1.
        assertTrue(branch(HERO, 0, 2)); // hero level > b
        assertFalse(branch(HERO, 1, 2));
        int gold = RPGMIDlet.instance.settings.getPoints();
        // Gold equal to a passes the >= test, and one more fails it.
        assertTrue(branch(gold, 5)); // gold >= a
        assertFalse(branch(gold + 1, 5));
        screen.startInfo.flags[0] = true;
        assertTrue(branch(0, 7)); // switch a
        screen.startInfo.flags[0] = false;
        assertFalse(branch(0, 7));
    }
}
