package game;

import current.RPGMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

/**
 * Runs the MIDlet once in MicroEmulator's headless device (memory record store)
 * and feeds keys to its canvas, as a player would.
 */
public final class Phone {
    /**
     * Set on the first call only, so the emulator is launched once per JVM. Later calls only wait
     * for the title menu.
     */
    private static boolean started;

    /**
     * Synchronized, so two callers cannot both see started as false and launch the emulator twice.
     */
    public static synchronized Util start() {
        if (!started) {
            started = true;
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "current.RPGMIDlet"});
        }
        // Four things must all hold: the MIDlet exists, its canvas exists and is the current
        // displayable, and the roster is set. Throws after 10 s.
        waitFor("the title menu", new Check() {
            public boolean holds() {
                return RPGMIDlet.instance != null && RPGMIDlet.instance.canvas != null
                        && Display.getDisplay(RPGMIDlet.instance).getCurrent() == RPGMIDlet.instance.canvas
                        && RPGMIDlet.instance.roster != null;
            }
        });
        return canvas();
    }

    public static Util canvas() {
        return RPGMIDlet.instance.canvas;
    }

    /** Presses and releases a game action (Canvas.UP, DOWN, LEFT, RIGHT, FIRE). */
    public static void press(int action) {
        if (action != Canvas.FIRE) {
            // Other actions are held a fixed 60 ms and never checked for being taken.
            hold(canvas().getKeyCode(action), 60);
            return;
        }
        // FIRE is taken once by the first pollKey(): hold it until it is taken (or 2 s pass)
        int code = canvas().getKeyCode(action);
        canvas().keyPressed(code);
        long end = System.currentTimeMillis() + 2000;
        // A lastKey of 0 means the game has taken the press. On timeout the key is released
        // anyway, and nothing fails here.
        while (lastKey() != 0 && System.currentTimeMillis() < end) {
            Util.sleep(5);
        }
        canvas().keyReleased(code);
        // Every press ends with the same 60 ms pause as hold, so presses in a row stay apart.
        Util.sleep(60);
    }

    static int lastKey() {
        // The field is static, so the owner is null. Field.get boxes the int, which is why it is
        // cast to Integer.
        return ((Integer) field(GameCanvas.class, null, "lastKey")).intValue();
    }

    /** A private field of the game's own classes (null owner: a static one). */
    public static Object field(Class type, Object owner, String name) {
        try {
            java.lang.reflect.Field f = type.getDeclaredField(name);
            // Needed to read private fields. Any reflective failure is rethrown unchecked so the
            // test fails at this call.
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses a raw key code (the soft keys are -6 and -7) for ms milliseconds. */
    public static void hold(int keyCode, int ms) {
        canvas().keyPressed(keyCode);
        Util.sleep(ms);
        canvas().keyReleased(keyCode);
        Util.sleep(60);
    }

    public interface Check {
        boolean holds();
    }

    public static void waitFor(String what, Check check) {
        long end = System.currentTimeMillis() + 10000;
        // A check that already holds returns at once with no sleep. The timeout is tested only
        // after a failing check.
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Util.sleep(20);
        }
    }

    /** From the title menu, New game; returns when the hero stands on the map. */
    public static GameScreen newGame() {
        start();
        Check onMap = new Check() {
            public boolean holds() {
                // The instance alone is not enough: its hero must be set and Util.loading true as
                // well.
                return GameScreen.instance != null && GameScreen.instance.hero != null && Util.loading;
            }
        };
        // the menu may still be clearing old keys: press again until it answers
        for (int i = 0; i < 20 && !onMap.holds(); i++) {
            press(Canvas.FIRE);
            Util.sleep(300);
        }
        waitFor("the map", onMap);
        return GameScreen.instance;
    }

    /** Ends the game session through the game's own exit and waits for the title menu. */
    public static void toTitle() {
        // With no game screen this returns at once, so @After can run it after a test that never
        // started a game.
        if (GameScreen.instance != null) {
            GameScreen.instance.quitToTitle(true);
            waitFor("the title menu", new Check() {
                public boolean holds() {
                    return GameScreen.instance == null;
                }
            });
        }
    }

    /** Holds an arrow until the hero starts a step (or ms pass), then waits for him to stand. */
    public static void step(int action, int ms) {
        // Read once, so the loop below watches the same actor even if the screen changes.
        final Actor hero = GameScreen.instance.hero;
        int code = canvas().getKeyCode(action);
        canvas().keyPressed(code);
        long end = System.currentTimeMillis() + ms;
        // If the way is blocked the hero never moves. The key is then held the full ms before
        // release, which may only turn him.
        while (!moving(hero) && System.currentTimeMillis() < end) {
            Util.sleep(5);
        }
        canvas().keyReleased(code);
        settle();
    }

    static boolean moving(Actor hero) {
        return hero.movingUp || hero.movingDown || hero.movingLeft || hero.movingRight;
    }

    /** Waits until the hero has finished his step. */
    public static void settle() {
        waitFor("the hero to stand", new Check() {
            public boolean holds() {
                return !moving(GameScreen.instance.hero);
            }
        });
    }

    /** FIRE at what the hero faces, then FIRE again until its event (one that opens with dialogue) has run. */
    public static void talk() {
        press(Canvas.FIRE);
        fireWhile(new Check() {
            public boolean holds() {
                return GameScreen.instance.hero.blocked; // true from FIRE until the talk event returns
            }
        });
    }

    /** Presses FIRE every 200 ms while the check holds. */
    public static void fireWhile(Check check) {
        // One 20 s limit covers the whole event, not each page.
        long end = System.currentTimeMillis() + 20000;
        // Gives the event 200 ms to take hold before the check is first read.
        Util.sleep(200);
        while (check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the event did not end");
            }
            press(Canvas.FIRE);
            Util.sleep(200);
        }
    }

    /** True while an event started by FIRE runs (an event battle and its branches too). */
    public static boolean busy() {
        return GameScreen.instance.hero.blocked;
    }

    /** Waits, pressing nothing, until the event started by FIRE has ended. */
    public static void waitForEnd() {
        waitFor("the event to end", new Check() {
            public boolean holds() {
                return !busy();
            }
        });
    }

    /** The map the hero stands on and his tile: {map, col, row} (map 0 while a transfer loads). */
    public static int[] where() {
        StageData map = GameScreen.instance.map;
        // The hero's tile is read even while the map is null.
        return new int[] {map == null ? 0 : map.index, GameScreen.instance.hero.col, GameScreen.instance.hero.row};
    }

    /** Walks the hero one tile per arrow (or turns him when the way is blocked). */
    public static void walk(int[] actions) {
        for (int i = 0; i < actions.length; i++) {
            // Each step gets 400 ms to start before its key is released.
            step(actions[i], 400);
        }
    }
}
