package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import current.Hero;
import current.Inventory;
import current.RPGMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/**
 * The field menu (layout.InfoScreen, left soft key on the map) and the title's options screen
 * (OptionsScreen), driven by keys. Data: src/data/menus.py (Мэй 1001001, skills 1601010-1601012,
 * armour 1102002). What is only drawn is read back from the screen (the 240x320 canvas, the
 * 176x220 view at 32,50).
 */
public class MenuTest {
    static final int ARMOUR = 1102002, SHIRT = 1102001, POTION = 1105001;
    static final int STATUS = 0, SKILL = 1, ITEM = 2, EQUIP = 3, SYSTEM = 4;

    @After
    public void leave() {
        // Presses -7 up to ten times while the menu's class is on any thread's stack.
        for (int i = 0; i < 10 && running("layout.InfoScreen"); i++) {
            Phone.hold(-7, 80);
            Util.sleep(150);
        }
        Phone.toTitle();
        // Static settings shared by every test and the title screen, restored for the next test.
        OptionsScreen.soundEnabled = true;
        OptionsScreen.setVolume(null, 80);
    }

    // ------------------------------------------------------------ helpers

    static boolean running(String className) {
        java.util.Iterator it = Thread.getAllStackTraces().values().iterator();
        while (it.hasNext()) {
            StackTraceElement[] stack = (StackTraceElement[]) it.next();
            for (int i = 0; i < stack.length; i++) {
                if (stack[i].getClassName().equals(className)) {
                    return true;
                }
            }
        }
        return false;
    }

    static int px(int x, int y) {
        try {
            // The canvas' drawing buffer is a private static field, read through reflection.
            java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("offscreen");
            f.setAccessible(true);
            int[] p = new int[1];
            ((Image) f.get(null)).getRGB(p, 0, 1, x, y, 1, 1);
            // The alpha is masked off, so that only the colour is compared.
            return p[0] & 0xffffff;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits until the pixel has turned from 'other' (or back to it, 'back'). */
    static void drawn(final int x, final int y, final int other, final boolean back) {
        Phone.waitFor("the pixel at " + x + "," + y, new Phone.Check() {
            public boolean holds() {
                // With back false this waits for the pixel to differ from other; with back true it
                // waits for the pixel to match it again.
                return (px(x, y) == other) == back;
            }
        });
    }

    /** A new game; Линь (hero 0) and Мэй (hero 1) as they start. */
    static Hero[] party() {
        Phone.newGame();
        return new Hero[] {(Hero) RPGMIDlet.instance.roster.heroes.elementAt(0), (Hero) RPGMIDlet.instance.roster.heroes.elementAt(1)};
    }

    /** Left soft key on the map, then the command (LEFT/RIGHT) entered with FIRE (-1: stay on the overview). */
    static void openMenu(int command) {
        Phone.hold(-6, 80);
        Phone.waitFor("the field menu", new Phone.Check() {
            public boolean holds() {
                return running("layout.InfoScreen");
            }
        });
        // Gives the menu time to open and to pass the frames in which it ignores keys.
        Util.sleep(300);
        for (int i = 0; i < command; i++) {
            key(Canvas.RIGHT);
        }
        // -1 leaves the menu on its overview.
        if (command >= 0) {
            key(Canvas.FIRE);
        }
    }

    /** One key: the menu takes a key held over a frame once, then ignores keys for 4 frames; FIRE is held until taken. */
    static void key(int action) {
        if (action == Canvas.FIRE) {
            Phone.press(action);
        } else {
            Phone.hold(Phone.canvas().getKeyCode(action), 80);
        }
        // 150 ms per key, past the 4 frames in which the menu ignores keys.
        Util.sleep(150);
    }

    static void clearSave() {
        try {
            // Throws when there is no save yet. That is the state the test wants.
            RecordStore.deleteRecordStore("myRPG");
        } catch (Exception e) {
            // none yet
        }
    }

    static int count(int itemId) {
        int[] slot = RPGMIDlet.instance.settings.findSlot(itemId);
        return slot == null ? 0 : slot[1];
    }

    /** The length of a 1x3-frame gauge drawn from x (64 px at most) on row y: pixels unlike the panel after it. */
    static int gauge(int x, int y) {
        // The panel colour is sampled 3 px past the gauge's 64 px, on the row below y.
        int bg = px(x + 67, y + 1), n = 0;
        for (int i = 0; i < 64; i++) {
            n += px(x + i, y + 1) != bg ? 1 : 0;
        }
        return n;
    }

    // ------------------------------------------------------------ the field menu's jobs

    @Test
    public void overviewDrawsEachHerosHpAndMpGaugesAndTheGold() {
        Hero[] h = party();
        h[0].setLuckBonus(50);            // HP 50 / 100
        h[1].setResistBonus(27);          // MP 27 / 54
        RPGMIDlet.instance.settings.setPoints(12345);
        openMenu(-1);
        // 50 of 100 gives 64 * 50 / 100 = 32 px.
        assertEquals(32, gauge(96, 101));          // Линь's HP gauge
        assertEquals(64, gauge(96, 117));          // Линь's MP gauge, full
        // 27 of 54 likewise gives 32 px.
        assertEquals(32, gauge(96, 117 + 63));     // Мэй's MP gauge
        int bar = px(150, 251);
        // 169 falls on the leftmost of the five digits and 163 lies left of them. A sixth digit or
        // a shifted number would change one of the two.
        assertNotEquals(bar, px(169, 257));        // five digits of gold, right-aligned at 197
        assertEquals(bar, px(163, 257));
    }

    @Test
    public void statusListsAllTheSkillsAHeroLearned() {
        party();
        openMenu(STATUS);
        key(Canvas.RIGHT);                          // Мэй
        key(Canvas.DOWN);                           // her learned skills, two a row from (40,152)
        int bg = px(170, 240);
        assertNotEquals(bg, px(46, 158));           // Лечение
        assertNotEquals(bg, px(128, 158));          // Исцеление
        assertNotEquals(bg, px(46, 176));           // Огонь (battle only, listed all the same)
        assertEquals(bg, px(128, 176));
    }

    @Test
    public void aSkillHealsOneHeroOrAllAndCostsTheCasterMp() {
        Hero[] h = party();
        h[0].setLuckBonus(30);
        h[1].setLuckBonus(60);
        openMenu(SKILL);
        key(Canvas.DOWN);                           // caster Мэй
        key(Canvas.FIRE);                           // her field skills
        key(Canvas.FIRE);                           // Лечение (40 HP, 5 MP)
        key(Canvas.FIRE);                           // on Линь
        // 30 + 40 = 70. Мэй's MP is 54 - 5 = 49.
        assertEquals(70, h[0].getLuckBonus());
        assertEquals(60, h[1].getLuckBonus());
        assertEquals(49, h[1].getResistBonus());
        // Waits out the 10 frames that the result stays on screen, so that the next key is not
        // lost.
        Util.sleep(500);                            // the result shows for 10 frames
        key(Canvas.RIGHT);                          // Исцеление (25 HP on all, 12 MP)
        key(Canvas.FIRE);
        key(Canvas.FIRE);
        // 70 + 25, 60 + 25, and 49 - 12 = 37.
        assertEquals(95, h[0].getLuckBonus());
        assertEquals(85, h[1].getLuckBonus());
        assertEquals(37, h[1].getResistBonus());
    }

    @Test
    public void aPotionHealsTheChosenHeroAndIsUsedUpAnArmourOnlyShowsItsPopup() {
        Hero[] h = party();
        h[1].setLuckBonus(20);
        Inventory inv = RPGMIDlet.instance.settings;
        inv.addItem(POTION, 2);
        inv.addItem(ARMOUR, 1);
        openMenu(ITEM);
        key(Canvas.FIRE);                           // the potion
        key(Canvas.DOWN);                           // on Мэй
        key(Canvas.FIRE);
        // 20 + 50 = 70, and one potion of two is left.
        assertEquals(70, h[1].getLuckBonus());
        assertEquals(1, count(POTION));
        Util.sleep(500);
        // Taken before the popup, which covers this pixel.
        int before = px(75, 150);
        key(Canvas.DOWN);                           // the armour
        key(Canvas.FIRE);
        drawn(75, 150, before, false);              // its popup over the list
        assertEquals(1, count(ARMOUR));
        key(Canvas.FIRE);                           // closes it
        drawn(75, 150, before, true);
    }

    @Test
    public void equippingSwapsWithTheInventoryAndAnUnderLevelledHeroGetsTheMessage() {
        Hero[] h = party();
        RPGMIDlet.instance.settings.addItem(ARMOUR, 1);
        openMenu(EQUIP);
        key(Canvas.DOWN);                           // Линь's slot 1, the shirt
        key(Canvas.FIRE);                           // candidates: unequip, the armour
        key(Canvas.DOWN);
        int bg = px(75, 146);
        key(Canvas.FIRE);                           // level 1 < 2
        drawn(75, 146, bg, false);                  // the level message
        // Ink must be found inside the message box's fifth row of letters.
        int box = px(170, 222), ink = 0;            // its fifth row of four letters: "ия"
        for (int x = 72; x < 90; x++) {
            for (int y = 217; y < 230; y++) {
                ink += px(x, y) != box ? 1 : 0;
            }
        }
        assertTrue(ink > 0);
        // A refused swap leaves the shirt in slot 1.
        assertEquals(SHIRT, h[0].getItemSlots()[1]);
        key(Canvas.FIRE);                           // closes it
        key(Canvas.UP);
        key(Canvas.FIRE);                           // unequip: the shirt goes back
        assertEquals(0, h[0].getItemSlots()[1]);
        assertEquals(1, count(SHIRT));
        key(Canvas.RIGHT);                          // Мэй, level 3, slot 1 empty
        key(Canvas.FIRE);
        key(Canvas.FIRE);                           // the armour
        assertEquals(ARMOUR, h[1].getItemSlots()[1]);
        assertEquals(0, count(ARMOUR));
    }

    @Test
    public void systemSwitchesMusicSetsVolumeAndOpensHelpStaffAndAbout() {
        party();
        openMenu(SYSTEM);
        key(Canvas.FIRE);
        assertFalse(OptionsScreen.soundEnabled);
        key(Canvas.DOWN);
        key(Canvas.LEFT);
        key(Canvas.LEFT);
        // The two LEFT presses take 3 off the 80 that leave() sets.
        assertEquals(80 - 1 - 2, OptionsScreen.getVolume());
        // The volume bar is drawn only on the list, so each page hides it.
        int bar = px(155, 128);                      // the volume bar: only on the list
        for (int page = 0; page < 3; page++) {
            key(Canvas.DOWN);                        // help, staff, about
            key(Canvas.FIRE);
            drawn(155, 128, bar, false);
            Phone.hold(-7, 80);
            Util.sleep(150);
            drawn(155, 128, bar, true);
        }
    }

    @Test
    public void systemSaveReachesTheSaveManager() throws Exception {
        clearSave();
        party();
        openMenu(SYSTEM);
        // Five DOWN presses reach the save entry.
        for (int i = 0; i < 5; i++) {
            key(Canvas.DOWN);
        }
        key(Canvas.FIRE);
        Phone.waitFor("the save", new Phone.Check() {
            public boolean holds() {
                String[] stores = RecordStore.listRecordStores();
                return stores != null && java.util.Arrays.asList(stores).contains("myRPG");
            }
        });
        Phone.fireWhile(new Phone.Check() {             // the save's message, then the map
            public boolean holds() {
                return running("layout.InfoScreen");
            }
        });
        // Opened without creating, so the call throws if the save was never written.
        RecordStore store = RecordStore.openRecordStore("myRPG", false);
        assertTrue(store.getNumRecords() > 0);
        store.closeRecordStore();
        clearSave();
    }

    @Test
    public void systemQuitReturnsToTheTitleMenu() {
        party();
        openMenu(SYSTEM);
        // UP from the first entry reaches the last one.
        key(Canvas.UP);                              // the last entry
        key(Canvas.FIRE);
        Phone.hold(Phone.canvas().getKeyCode(Canvas.LEFT), 250);   // "Да"
        Phone.hold(Phone.canvas().getKeyCode(Canvas.FIRE), 250);
        Phone.waitFor("the title menu", new Phone.Check() {
            public boolean holds() {
                // The title screen runs without a GameScreen.
                return GameScreen.instance == null;
            }
        });
    }

    // ------------------------------------------------------------ the rules the menu's jobs rest on

    @Test
    public void aHealStopsAtMaxHpAndUnequippingCapsHpAndMpToTheLowerMaximums() {
        Hero[] h = party();
        // With the armour, max HP is 105 + 30 = 135 and max MP is 54 + 10 = 64.
        h[1].setItemSlot(1, ARMOUR);                // max HP 105 + 30, max MP 54 + 10
        h[1].setLuckBonus(130);
        h[1].setResistBonus(64);
        openMenu(SKILL);
        key(Canvas.DOWN);                           // Мэй casts
        key(Canvas.FIRE);
        key(Canvas.FIRE);                           // Лечение, 40 HP
        key(Canvas.DOWN);                           // on herself
        key(Canvas.FIRE);
        // 130 + 40 stops at 135, and 64 - 5 = 59.
        assertEquals(135, h[1].getLuckBonus());
        assertEquals(59, h[1].getResistBonus());
        Util.sleep(500);
        Phone.hold(-7, 80);
        Util.sleep(150);
        Phone.hold(-7, 80);                         // back to the commands
        Util.sleep(150);
        key(Canvas.RIGHT);
        key(Canvas.RIGHT);
        key(Canvas.FIRE);                           // equipment
        key(Canvas.RIGHT);                          // Мэй
        key(Canvas.DOWN);
        key(Canvas.FIRE);                           // only "unequip"
        key(Canvas.FIRE);
        assertEquals(0, h[1].getItemSlots()[1]);
        assertEquals(1, count(ARMOUR));
        // Unequipping caps HP at the lower maximum, from 135 to 105, and MP from 59 to 54.
        assertEquals(105, h[1].getLuckBonus());
        assertEquals(54, h[1].getResistBonus());
    }

    @Test
    public void equippedItemsAddToTheHerosStatsAndAHeroAtTheRequiredLevelSwapsHisArmour() {
        Hero[] h = party();
        assertEquals(10 + 8, h[0].getAttackBase());  // base attack + the sword
        assertEquals(5 + 4, h[0].getDefenseBase());           // base defence + the shirt
        h[0].setLevel(2);                             // the armour's level
        RPGMIDlet.instance.settings.addItem(ARMOUR, 1);
        openMenu(EQUIP);
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        key(Canvas.DOWN);                            // the armour, after "unequip"
        key(Canvas.FIRE);
        assertEquals(ARMOUR, h[0].getItemSlots()[1]);
        assertEquals(1, count(SHIRT));               // the shirt back
        assertEquals(5 + 6, h[0].getDefenseBase());
        assertEquals(100 + 30, h[0].getAttack(0));
        assertEquals(25 + 10, h[0].getDefense());
    }

    @Test
    public void theFieldListsOnlySkillsUsableOutsideBattleAndRefusesOneCostingMoreMpThanLeft() {
        Hero[] h = party();
        h[0].setLuckBonus(10);
        h[1].setResistBonus(11);
        openMenu(SKILL);
        key(Canvas.DOWN);
        key(Canvas.FIRE);                            // Лечение (anywhere), Исцеление (field only); not Огонь
        int bg = px(170, 240);
        assertNotEquals(bg, px(49, 144));
        assertNotEquals(bg, px(124, 144));
        assertEquals(bg, px(49, 162));
        key(Canvas.RIGHT);                           // Исцеление costs 12
        key(Canvas.FIRE);
        key(Canvas.FIRE);
        // 11 MP is short of the 12 needed, so neither HP nor MP changes.
        assertEquals(10, h[0].getLuckBonus());
        assertEquals(11, h[1].getResistBonus());
        key(Canvas.LEFT);                            // Лечение costs 5
        key(Canvas.FIRE);
        key(Canvas.FIRE);
        // 10 + 40 = 50, and 11 - 5 = 6.
        assertEquals(50, h[0].getLuckBonus());
        assertEquals(6, h[1].getResistBonus());
    }

    // ------------------------------------------------------------ the title's options screen

    /** The options cursor's row (0-5): the one row whose left edge differs from the others'. */
    static int optionsRow() {
        // Each row's y below 54, sampled at x 33. It gives -1 when no single row stands out.
        int[] ys = {79, 97, 115, 133, 151, 169};
        for (int r = 0; r < 6; r++) {
            int c = px(33, 54 + ys[r]), same = 0;
            for (int k = 0; k < 6; k++) {
                same += px(33, 54 + ys[k]) == c ? 1 : 0;
            }
            if (same == 1) {
                return r;
            }
        }
        return -1;
    }

    static void optionsGo(int row) {
        // At most 30 presses. The assertion then reports the row actually reached.
        for (int i = 0; i < 30 && optionsRow() != row; i++) {
            Phone.hold(Phone.canvas().getKeyCode(Canvas.DOWN), 60);
            Util.sleep(150);
        }
        assertEquals(row, optionsRow());
    }

    static void fire() {
        Phone.hold(Phone.canvas().getKeyCode(Canvas.FIRE), 250);
        Util.sleep(250);
    }

    @Test
    public void titleOptionsSwitchMusicSetVolumeShowThePagesAndGoBack() throws Exception {
        Phone.start();
        clearSave();                                   // no save: "Настройки" is the second entry
        Util.sleep(300);
        Phone.hold(Phone.canvas().getKeyCode(Canvas.DOWN), 100);
        fire();
        Phone.waitFor("the options", new Phone.Check() {
            public boolean holds() {
                return running("game.OptionsScreen");
            }
        });
        Util.sleep(300);
        optionsGo(0);
        fire();
        assertFalse(OptionsScreen.soundEnabled);
        optionsGo(1);
        // RIGHT is pressed until the volume moves off the starting 80, at most 20 times.
        for (int i = 0; i < 20 && OptionsScreen.getVolume() == 80; i++) {
            Phone.hold(Phone.canvas().getKeyCode(Canvas.RIGHT), 60);
            Util.sleep(100);
        }
        assertTrue(OptionsScreen.getVolume() > 80);
        int bar = px(149, 154);
        for (int row = 2; row <= 4; row++) {          // help, authors, about
            optionsGo(row);
            fire();
            drawn(149, 154, bar, false);
            fire();
            drawn(149, 154, bar, true);
        }
        optionsGo(5);
        fire();
        Phone.waitFor("the title menu", new Phone.Check() {
            public boolean holds() {
                return !running("game.OptionsScreen");
            }
        });
        // Leaving the options returns to the title without starting a game.
        assertNull(GameScreen.instance);
    }
}
