/*
 * Drives a running game by simulated key presses to map 4 and checks its events: a page that runs
 * once on arrival, an actor that speaks on reaching a target tile, a common event started by
 * talking, a dog kept to its fence, and move routes on two actors. Each test starts with
 * toMapFour, which stores the gold of the fresh game in startGold so a test can measure what
 * events added. Results are read from GameScreen.instance, the event actors and the shared
 * Inventory rather than from screen pixels. The @After hook returns to the title so each test
 * begins from a new game.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import current.RPGMIDlet;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

/** Issue 14: map 4 of src/data/routes.py: autorun and reach-target pages, a chaser, route steps, a common event. */
public class RoutesTest {
    /**
     * Short aliases for the canvas game actions, so walk sequences read as compact arrays.
     */
    static final int U = Canvas.UP, D = Canvas.DOWN, L = Canvas.LEFT, R = Canvas.RIGHT;

    @After
    public void leave() {
        Phone.toTitle();
    }

    /**
     * Gold is the points counter of the Inventory shared through RPGMIDlet.instance.settings.
     */
    static int gold() {
        return RPGMIDlet.instance.settings.getPoints();
    }

    /**
     * Set by toMapFour right after the new game and before map 4's autorun page can add anything;
     * it is static because the helper is static.
     */
    static int startGold;

    /**
     * Bit 0 of the map's per-event data word is read as that event's self switch; a word of 3
     * gives true, a word of 2 gives false.
     */
    static boolean selfSwitch(int event) {
        return (GameScreen.instance.map.data[event] & 1) != 0;
    }

    /** New game, through the portal at (7,5) to map 4, FIRE through the herald's and the messenger's words. */
    static GameScreen toMapFour() {
        GameScreen screen = Phone.newGame();
        startGold = gold();
        // From the start tile (4,5): down to (4,6), three steps right to (7,6), then up onto the
        // portal at (7,5).
        Phone.walk(new int[] {D, R, R, R, U});
        // The map is swapped while the hero walks, and the map field can be null during the load,
        // hence the null check.
        Phone.waitFor("map 4", new Phone.Check() {
            public boolean holds() {
                StageData map = GameScreen.instance.map;
                return map != null && map.index == 4;
            }
        });
        // FIRE is pressed while event 1's or event 2's self switch is still clear, so this returns
        // only after both have run their pages.
        Phone.fireWhile(new Phone.Check() {
            public boolean holds() {
                return !selfSwitch(1) || !selfSwitch(2);
            }
        });
        return screen;
    }

    /**
     * Passes when the Manhattan distance is at most one tile and the actor's pixel position
     * matches its own tile: col 5, row 9 must be drawn at (80,128).
     */
    static void near(int col, int row, Actor actor) {
        assertTrue("(" + actor.col + "," + actor.row + ") is not next to (" + col + "," + row + ")",
                Math.abs(actor.col - col) + Math.abs(actor.row - row) <= 1);
        assertEquals(actor.col << 4, actor.getX()); // standing on its tile (16x32 frames)
        assertEquals((actor.row << 4) - 16, actor.getY());
    }

    @Test
    public void theAutorunPageRunsOnceAndTheMessengerSpeaksWhenHeReachesHisTarget() {
        GameScreen screen = toMapFour();
        int gold = startGold;
        // Event 441 has moved to its second page (index 1), and its 10 gold was added exactly
        // once.
        assertEquals(1, EventsTest.event(441).currentPage);
        assertEquals(gold + 10, gold());
        // Waits for event 442 to switch to page 1; its actor must then stand on (5,5).
        EventsTest.waitPage(442, 1);
        assertEquals(5, EventsTest.event(442).actor.col);
        assertEquals(5, EventsTest.event(442).actor.row);
        Phone.step(D, 2000); // the loop runs on: no page runs again
        // The hero could move, so no page holds the player.
        assertEquals(2, screen.hero.row);
        // Unchanged gold after the wait shows that the autorun page did not fire a second time.
        assertEquals(gold + 10, gold());
    }

    @Test
    public void theCommonEventRunsFromItsFile() {
        GameScreen screen = toMapFour();
        int gold = gold();
        Phone.walk(new int[] {R, R, D, D});
        // The last step was down, which leaves direction 0, so talk reaches the event below.
        assertEquals(0, screen.hero.direction);
        Phone.talk();
        assertEquals(gold + 5, gold());
    }

    @Test
    public void theDogFollowsTheHeroAlongItsFence() {
        GameScreen screen = toMapFour();
        Phone.walk(new int[] {R, R, R, R, R, R, R, D, D, D, D, D, D, D, D});
        final Actor dog = EventsTest.event(445).actor;
        // The dog moves by itself; this waits for it to reach (9,11).
        Phone.waitFor("the dog under the hero", new Phone.Check() {
            public boolean holds() {
                return dog.col == 9 && dog.row == 11;
            }
        });
        Phone.walk(new int[] {R, R, R});
        assertEquals(12, screen.hero.col);
        // The dog stays on row 11 and follows the hero's column to 12.
        Phone.waitFor("the dog to follow", new Phone.Check() {
            public boolean holds() {
                return dog.col == 12 && dog.row == 11;
            }
        });
    }

    @Test
    public void aPageRouteWalksThroughTheWallTurnsStepsJumpsAndChasesTheHero() {
        toMapFour();
        final Actor acrobat = EventsTest.event(443).actor;
        Phone.waitFor("the acrobat's route to end", new Phone.Check() {
            public boolean holds() {
                // scriptIndex is private and is read by reflection; the route has ended when the
                // index equals the script length and the actor is not between tiles.
                return ((Integer) Phone.field(Actor.class, acrobat, "scriptIndex")).intValue() == acrobat.script.size()
                        && !Phone.moving(acrobat);
            }
        });
        near(5, 9, acrobat);
        // The route's steps leave speed 2 and think interval 2.
        assertEquals(2, acrobat.baseSpeed);
        assertEquals(2, acrobat.thinkInterval);
    }

    @Test
    public void aKindNineRouteRunsTheSameStepsOnTheTrainer() {
        GameScreen screen = toMapFour();
        Phone.walk(new int[] {R, R, R, R, R, R, R, R, R, D, D, D, D, D, R});
        assertEquals(11, screen.hero.col);
        // The last step was right, which leaves direction 9.
        assertEquals(9, screen.hero.direction);
        final Actor trainer = EventsTest.event(444).actor;
        Phone.press(Canvas.FIRE);
        Phone.Check talking = new Phone.Check() {
            public boolean holds() {
                return trainer.direction == 6; // he faces the hero while he speaks; the route turns him first
            }
        };
        // waitFor first lets the route turn him toward the hero; fireWhile then pages through his
        // words for as long as he keeps facing the hero.
        Phone.waitFor("the trainer's words", talking);
        Phone.fireWhile(talking);
        Phone.waitForEnd(); // no more FIRE: he stands in front again
        // After the talk the route brings him back beside (12,6), facing direction 0, with speed 2
        // and think interval 3.
        near(12, 6, trainer);
        assertEquals(0, trainer.direction);
        assertEquals(2, trainer.baseSpeed);
        assertEquals(3, trainer.thinkInterval);
    }
}
