/*
 * Walks to map 3 and runs five events whose commands move the message box, swap sprites, tint the
 * screen, show images and take control from the player. Results are checked on GameScreen fields
 * and on pixels read through MenuTest.drawn. toMapThree waits for the map and a finished repaint
 * and calls Phone.settle before walking, so the steps start from a hero at rest. fireUntil keeps
 * pressing FIRE until a condition holds, paging through the event until the state under test
 * appears.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import current.RPGMIDlet;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

/** Issue 15: map 3 of src/data/scenes.py: text box, looks, screen, scenes and control commands. */
public class ScenesTest {
    /**
     * Short aliases for the canvas game actions used in the step arrays.
     */
    static final int U = Canvas.UP, D = Canvas.DOWN, L = Canvas.LEFT, R = Canvas.RIGHT;

    @After
    public void leave() {
        Phone.toTitle();
    }

    /** New game, through the portal at (9,5) to map 3, then these steps. */
    static GameScreen toMapThree(int[] steps) {
        GameScreen screen = Phone.newGame();
        // From the start tile (4,5): down, five steps right to (9,6), then up onto the portal at
        // (9,5).
        Phone.walk(new int[] {D, R, R, R, R, R, U});
        Phone.waitFor("map 3", new Phone.Check() {
            public boolean holds() {
                StageData map = GameScreen.instance.map;
                // Waiting for repaintPending to clear keeps the walk from starting before the new
                // map is drawn.
                return map != null && map.index == 3 && !GameScreen.instance.repaintPending;
            }
        });
        Phone.settle();
        Phone.walk(steps);
        return screen;
    }

    /**
     * fireWhile presses while its check holds, so the condition is negated to press until done
     * holds.
     */
    static void fireUntil(final Phone.Check done) {
        Phone.fireWhile(new Phone.Check() {
            public boolean holds() {
                return !done.holds();
            }
        });
    }

    @Test
    public void theTextBoxMovesLosesItsFrameAndTheTextGoesOnByItself() {
        final GameScreen screen = toMapThree(new int[] {R, R, D, D});
        // The frame image's height fixes where the box sits in the middle and at the bottom.
        final int frame = screen.speakFrame.getHeight();
        // Before the event the box sits at the top of the play area, offsetY.
        assertEquals(Util.offsetY, screen.textY);
        Phone.press(Canvas.FIRE);
        Phone.waitFor("the box in the middle", new Phone.Check() {
            public boolean holds() {
                // Middle position (220 - frame) / 2 + offsetY; with a 60-pixel frame and offsetY
                // 50 that is 80 + 50 = 130.
                return screen.textY == (220 - frame) / 2 + Util.offsetY;
            }
        });
        assertTrue(screen.textFrameVisible);
        fireUntil(new Phone.Check() {
            public boolean holds() {
                // Bottom position 220 + offsetY - frame; with a 60-pixel frame and offsetY 50 that
                // is 210.
                return screen.textY == 220 + Util.offsetY - frame;
            }
        });
        assertFalse(screen.textFrameVisible);
        fireUntil(new Phone.Check() {
            public boolean holds() {
                return screen.autoAdvance;
            }
        });
        Phone.waitForEnd(); // no key: the last two lines go on by themselves
        // After the automatic lines the box is back at the top with its frame, and autoAdvance is
        // off again.
        assertFalse(screen.autoAdvance);
        assertEquals(Util.offsetY, screen.textY);
        assertTrue(screen.textFrameVisible);
    }

    @Test
    public void spritesChangeTheOwnAnimationPlaysAndAKeptAnimationIsDrawnWhereItPlayed() {
        // Three steps down, five right and one up bring the hero beside the master, facing him.
        final GameScreen screen = toMapThree(new int[] {D, D, D, R, R, R, R, R, U});
        final Actor master = EventsTest.event(352).actor;
        Phone.press(Canvas.FIRE);
        Phone.waitFor("the master's new sprite", new Phone.Check() {
            public boolean holds() {
                // Sprites are compared by their image file names.
                return "masked.png".equals(master.name);
            }
        });
        assertEquals("cloak.png", screen.hero.name);
        fireUntil(new Phone.Check() {
            public boolean holds() {
                return screen.effectSprite != null;
            }
        });
        Util.sleep(300); // the words are drawn over the map: the kept animation too
        assertTrue(screen.effectActive);
        assertEquals(10, master.getFrame()); // his walk to the right ends on frame 10
        // The kept animation is drawn at its own position plus the camera offset, so it stays
        // where it played even when the camera moves.
        assertEquals(screen.effectX + screen.cameraX, screen.effectSprite.getX());
        assertEquals(screen.effectY + screen.cameraY, screen.effectSprite.getY());
        fireUntil(new Phone.Check() {
            public boolean holds() {
                return !Phone.busy();
            }
        });
        // Once the event ends, the kept animation is removed and the hero's sprite is restored.
        assertNull(screen.effectSprite);
        assertEquals("hero.png", screen.hero.name);
    }

    @Test
    public void aColourFadeAScrolledImageATurnedPictureAndAFade() {
        final GameScreen screen = toMapThree(new int[] {R, R, R, R, R, R, R, R, D, D});
        Phone.press(Canvas.FIRE);
        Phone.waitFor("the red fade", new Phone.Check() {
            public boolean holds() {
                // Alpha 255 / 5 = 51 (0x33) in the top byte with full red gives 0x33ff0000 as the
                // first background entry.
                return screen.backgroundRgb[0] == (255 / 5 << 24 | 0xff0000);
            }
        });
        fireUntil(new Phone.Check() {
            public boolean holds() {
                // layers becomes non-null when the scrolled image is shown.
                return screen.layers != null;
            }
        });
        Phone.waitFor("the image scrolled up to its end", new Phone.Check() {
            public boolean holds() {
                // The image ends its scroll with layer 0 at y = 32 - 64 = -32.
                return screen.layers.getLayerAt(0).getY() == 32 - 64;
            }
        });
        fireUntil(new Phone.Check() {
            public boolean holds() {
                return screen.overlay != null;
            }
        });
        MenuTest.drawn(120, 180, 0xf0dc96, true); // turned by 90 degrees about its centre, the 96x64 picture
                                                  // at (40,60) reaches below its own lower edge (row 174)
        assertNull(screen.layers);
        fireUntil(new Phone.Check() {
            public boolean holds() {
                return !Phone.busy();
            }
        });
        assertNull(screen.overlay);
        // The first background entry equals maxValue again once the fade out and in has finished.
        assertEquals(screen.maxValue, screen.backgroundRgb[0]); // the fade out and in
    }

    @Test
    public void theOpeningScrollsThenTheTitleWaitsForFire() {
        toMapThree(new int[] {R, R, R, R, R, R, R, R, R, R, R, D, D});
        Phone.press(Canvas.FIRE);
        MenuTest.drawn(100, 55, 0x5a3c1e, true); // the opening's frame
        Phone.press(Canvas.FIRE);
        MenuTest.drawn(100, 100, 0xd2e6fa, true); // the title's clouds
        Util.sleep(500);
        // Half a second later the event is still running: the title does not time out.
        assertTrue(Phone.busy()); // until FIRE
        Phone.press(Canvas.FIRE);
        Phone.waitForEnd();
    }

    @Test
    public void theGuardStopsTheHeroWhileTheRunnerRunsAndLocksTheMenu() {
        final GameScreen screen = toMapThree(new int[] {D, D, D, D, D, R, R, D});
        // Gold is read before the event; it must still be this amount after the event stops.
        int gold = RPGMIDlet.instance.settings.getPoints();
        Phone.press(Canvas.FIRE);
        fireUntil(new Phone.Check() {
            public boolean holds() {
                // FIRE is pressed until the event takes control away from the player.
                return !screen.playerControl;
            }
        });
        assertFalse(screen.menuEnabled);
        assertEquals(gold, RPGMIDlet.instance.settings.getPoints()); // kind 36 stopped before the gold
        // UP held for 300 ms does not move the hero, who stays on row 6.
        Phone.hold(Phone.canvas().getKeyCode(U), 300);
        assertEquals(6, screen.hero.row);
        fireUntil(new Phone.Check() {
            public boolean holds() {
                return screen.playerControl;
            }
        });
        // Control comes back after the runner has reached column 6.
        assertEquals(6, EventsTest.event(356).actor.col);
        Phone.step(U, 2000);
        assertEquals(5, screen.hero.row);
        // Key code -6 does not open the field menu while the menu is locked.
        Phone.hold(-6, 80);
        Util.sleep(500);
        assertFalse(MenuTest.running("layout.InfoScreen"));
        // Two steps down and a talk to the event below unlock the menu again.
        Phone.walk(new int[] {D, D});
        Phone.talk();
        assertTrue(screen.menuEnabled);
        Phone.hold(-6, 80);
        Phone.waitFor("the field menu", new Phone.Check() {
            public boolean holds() {
                return MenuTest.running("layout.InfoScreen");
            }
        });
        // Key code -7 is pressed until the field menu closes, so the @After hook starts from the
        // map.
        while (MenuTest.running("layout.InfoScreen")) {
            Phone.hold(-7, 80);
            Util.sleep(150);
        }
    }
}
