package battle;

import current.Hero;
import current.RPGMIDlet;
import game.Phone;
import game.Util;

import java.util.Random;

import javax.microedition.lcdui.Canvas;

/** Drives battles with keys, from the map, as a player does (src/data/battles.py). */
final class Fight {
    static final int U = Canvas.UP, D = Canvas.DOWN, L = Canvas.LEFT, R = Canvas.RIGHT, FIRE = Canvas.FIRE;
    /**
     * Command indices follow the cursor from the left.
     */
    static final int ATTACK = 0, SKILL = 1, ITEM = 2, ESCAPE = 3, AUTO = 4;
    static final int SLIMES = 1900001, WOLF = 1900002;

    static BattleScene battle() {
        return BattleScene.instance;
    }

    static Hero hero() {
        return (Hero) RPGMIDlet.instance.roster.heroes.elementAt(0);
    }

    /** A private field of a battle. */
    static Object get(BattleScene battle, String name) {
        return Phone.field(BattleScene.class, battle, name);
    }

    /** One key, then time for the battle loop to take the next (it reads keys every fourth frame). */
    static void key(int action) {
        Phone.press(action);
        Util.sleep(250);
    }

    static void waitPhase(final int phase) {
        Phone.waitFor("battle phase " + phase, new Phone.Check() {
            public boolean holds() {
                return battle() != null && battle().phase == phase;
            }
        });
        // Gives the loop time before the first key, so that key is not lost.
        Util.sleep(250);
    }

    /** At the commands: move to command n (0 Attack .. 4 Auto) and take it. */
    static void command(int n) {
        waitPhase(1);
        // R moves the cursor right and wraps, so this ends at any n from 0 to 4.
        while (((Integer) get(battle(), "cursorIndex")).intValue() != n) {
            key(R);
        }
        key(FIRE);
    }

    /** New game, down to (6,10), facing the bandit at (7,10). */
    static void toBandit() {
        Phone.newGame();
        Phone.walk(new int[] {D, D, D, D, D, R, R});
    }

    /** Talks to the bandit, through his greeting, up to the battle's commands. */
    static void talk() {
        Phone.press(FIRE);
        Phone.fireWhile(new Phone.Check() {
            public boolean holds() {
                return battle() == null;
            }
        });
        waitPhase(1);
    }

    /**
     * Attack at every command phase until the battle reaches 'phase'; a key for each line of a
     * battle event's message (the turns wait for it in fight step 4).
     */
    static void attackUntil(int phase) {
        // Gives up after 30 s instead of hanging the test run.
        long end = System.currentTimeMillis() + 30000;
        while (battle() != null && battle().phase != phase) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the battle did not reach phase " + phase);
            }
            if (battle().phase == 1) {
                Util.sleep(250);
                // One FIRE takes Attack and the second takes the target.
                key(FIRE);
                key(FIRE);
            } else if (messageShown()) {
                Phone.hold(Phone.canvas().getKeyCode(FIRE), 300);
            }
            Util.sleep(100);
        }
    }

    /** A battle event's message waits for keys: fight step 4 stays. */
    static boolean messageShown() {
        BattleScene battle = battle();
        // Step 4 has to hold on five reads 100 ms apart, so a step passing through 4 is not taken
        // for a waiting message.
        for (int i = 0; i < 5; i++) {
            if (battle == null || battle.phase != 2 || battle.fightStep != 4) {
                return false;
            }
            Util.sleep(100);
        }
        return true;
    }

    /** New game, through the portal at (1,4) to map 2; the dice set so that 'team' comes up there. */
    static void toMapTwo(int team) {
        Phone.newGame();
        Phone.walk(new int[] {L, L, L, U});
        Phone.waitFor("map 2", new Phone.Check() {
            public boolean holds() {
                return Phone.where()[0] == 2;
            }
        });
        Phone.settle();
        for (long seed = 0; ; seed++) { // the first draw picks the team by weight: slimes 3, wolf 1
            // This repeats the battle's first draw with the same seed. A residue of 3 gives the
            // wolf and 0 to 2 give slimes, so the first seed matching the wanted team is used.
            if (((new Random(seed).nextInt() >>> 16) % 4 == 3) == (team == WOLF)) {
                ScreenLayout.random.setSeed(seed);
                return;
            }
        }
    }

    /** Walks up and down column 2 of map 2 until a battle starts; returns the steps taken. */
    static int walkToEncounter() {
        for (int steps = 1; steps <= 40; steps++) {
            // Steps 1-9 go down, 10-18 go up and 19-27 go down again.
            Phone.step((steps - 1) / 9 % 2 == 0 ? D : U, 2000);
            Util.sleep(150);
            if (battle() != null) {
                waitPhase(1);
                return steps;
            }
        }
        throw new AssertionError("no encounter in 40 steps");
    }

    /** Victory messages: a key each, up to the end of the battle. */
    static void throughMessages() {
        waitPhase(3);
        BattleScene battle = battle();
        // A key for each message until the battle marks itself stopped.
        while (!((Boolean) get(battle, "stopped")).booleanValue()) {
            key(FIRE);
        }
    }

    /** After an event battle: FIRE through the branch's dialogue until the event is over. */
    static void throughBranch() {
        Phone.waitFor("the end of the battle", new Phone.Check() {
            public boolean holds() {
                return battle() == null;
            }
        });
        // FIRE while a script still runs, through the branch's dialogue.
        Phone.fireWhile(new Phone.Check() {
            public boolean holds() {
                return Phone.busy();
            }
        });
    }
}
