/*
 * Checks the save and archive paths of the game through a live canvas: a save point on map 1 that
 * Continue reads back, SaveManager writing and reading a PlayerData directly, record stores
 * holding too few records, and a chapter end whose archive the next new game imports. Tests set
 * hero stats, gold, items, flags, counters and per-id state bytes, save, overwrite those values,
 * then reload and compare. The @After hook deletes the three record stores the game uses, so no
 * test finds the save of another.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import current.Hero;
import current.Inventory;
import current.RPGMIDlet;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.After;
import org.junit.Test;

/** Save point (map 1 (2,12)), Continue on the title, the chapter end (map 1 (4,12)) and the archive import. */
public class SaveTest {
    /**
     * Item id placed in the bag and read back through findSlot, whose second entry is the count.
     */
    static final int POTION = 1105001;

    @After
    public void leave() {
        Phone.toTitle();
        Util.sleep(500); // the title has closed the save it looked for
        // A store that does not exist throws RecordStoreException, which is ignored here; the
        // sleep above lets the title close the store first.
        for (String name : new String[] {"myRPG", "uprms", "initrms"}) {
            try {
                RecordStore.deleteRecordStore(name);
            } catch (RecordStoreException e) {
                // not there
            }
        }
    }

    /**
     * The first hero in the roster, the one a new game starts with.
     */
    static Hero lin() {
        return (Hero) RPGMIDlet.instance.roster.heroes.elementAt(0);
    }

    /**
     * Packs 24 hero values into one array, with isActive as 1 or 0, so a whole save and load round
     * trip is compared by a single assertArrayEquals.
     */
    static int[] stats(Hero h) {
        return new int[] {h.getId(), h.getLevel(), h.getDodgeBonus(), h.getLuckBonus(), h.getHitBonus(), h.getResistBonus(),
            h.getPoison(), h.getCounter(), h.getShield(), h.getMp(), h.getDefenseBase(), h.getHpBonus(), h.getAttackBonus(),
            h.getExp(), h.getExpToNext(), h.getRank(), h.getMagicBonus(), h.getDefenseBonus(), h.getExtra(),
            h.getLevelBonus(), h.getMaxLevel(), h.isActive() ? 1 : 0, h.getItemSlot0(), h.getItemSlot1()};
    }

    static boolean stored(String name) {
        // listRecordStores returns null when the MIDlet has no stores at all, so null is turned
        // into an empty list.
        return Arrays.asList(RecordStore.listRecordStores() == null ? new String[0] : RecordStore.listRecordStores()).contains(name);
    }

    /** From the title: Continue (the second entry), until the hero stands on the map. */
    static GameScreen continueGame() {
        // The pause lets the title menu appear; DOWN then moves to the second entry and FIRE picks
        // it.
        Util.sleep(500);
        Phone.hold(Phone.canvas().getKeyCode(Canvas.DOWN), 150);
        Phone.hold(Phone.canvas().getKeyCode(Canvas.FIRE), 150);
        Phone.waitFor("the continued game", new Phone.Check() {
            public boolean holds() {
                // Returns once a GameScreen exists with a hero and Util.loading is set.
                return GameScreen.instance != null && GameScreen.instance.hero != null && Util.loading;
            }
        });
        return GameScreen.instance;
    }

    /** Any key closes the pages of a running event; the right soft key does nothing on the map or the title. */
    static void pressUntil(String what, Phone.Check done) {
        // Presses key code -7 at most 100 times, 200 ms apart; waitFor then fails with the message
        // if the state still has not arrived.
        for (int i = 0; i < 100 && !done.holds(); i++) {
            Phone.hold(-7, 60);
            Util.sleep(200);
        }
        Phone.waitFor(what, done);
    }

    @Test
    public void continueBringsBackWhatTheSavePointSaved() {
        // The values below all differ from a new game, so each one's return proves it was saved.
        GameScreen screen = Phone.newGame();
        PlayerData data = screen.startInfo;
        Inventory bag = RPGMIDlet.instance.settings;
        lin().setExp(77);
        lin().setLuckBonus(40);
        bag.addPoints(250);
        bag.addItem(POTION, 3);
        int gold = bag.getPoints();
        data.flags[7] = true;
        data.counters[0] = 2;
        data.getStatBytes(1)[0] = 1;
        data.getStatBytes(2)[1] = 1;
        data.getStatBytes(28)[6] = 5;
        // to (3,12), facing the save point on its left; the save ends on "saved", closed by a key
        int D = Canvas.DOWN, L = Canvas.LEFT;
        // Six steps down reach (4,11), left reaches (3,11), down reaches (3,12); the last LEFT
        // only turns the hero toward the save point at (2,12).
        Phone.walk(new int[] {D, D, D, D, D, D, L, D, L});
        assertEquals(3, screen.hero.col);
        assertEquals(12, screen.hero.row);
        // The snapshot is taken before talking, which is the state the save must hold.
        int[] saved = stats(lin());
        Phone.talk();
        // The hero reaching row 11 shows that the key closed the "saved" page and control
        // returned.
        Phone.step(Canvas.UP, 500);
        assertEquals(11, screen.hero.row);
        // Overwriting after the save means that only a real load can bring these values back.
        lin().setExp(1);
        bag.setPoints(0);
        data.flags[7] = false;
        data.counters[0] = 0;
        data.getStatBytes(1)[0] = 0;
        data.getStatBytes(2)[1] = 0;
        data.getStatBytes(28)[6] = 0;
        // Leaving to the title drops the running game, so Continue must rebuild everything from
        // the record stores.
        Phone.toTitle();

        screen = continueGame();
        // Continue builds a new screen and data, so the references are fetched again.
        data = screen.startInfo;
        bag = RPGMIDlet.instance.settings;
        assertArrayEquals(saved, stats(lin()));
        assertEquals(1, RPGMIDlet.instance.roster.activeHeroes.size());
        assertEquals(gold, bag.getPoints());
        assertEquals(3, bag.findSlot(POTION)[1]);
        assertEquals(1, screen.map.index);
        assertEquals(3, screen.hero.col);
        assertEquals(12, screen.hero.row);
        // Direction 6 is the facing toward the save point at the moment of saving.
        assertEquals(6, screen.hero.direction);
        assertTrue(data.flags[7]);
        assertEquals(2, data.counters[0]);
        assertEquals(1, screen.map.data[0]);
        // The state bytes of ids 2 and 28 came back through the save.
        assertEquals(1, data.getStatBytes(2)[1]);
        assertEquals(5, data.getStatBytes(28)[6]);
    }

    @Test
    public void anIdWithoutStateBytesLeavesTheLaterIdsOnTheirRecords() {
        Phone.start();
        // Only the MIDlet is started; SaveManager is called directly, without a map or a save
        // point.
        PlayerData data = new PlayerData();
        // id 5 has no state bytes; the list keeps its length (a record an id, the flag after them)
        data.ids = new short[] {5, 1, 2, 3, 4, 8, 20, 9, 21, 12, 13, 22, 23, 24, 25, 26, 27, 28, 18};
        data.getStatBytes(2)[1] = 1;
        data.getStatBytes(28)[6] = 5;
        // Saves straight through SaveManager, bypassing the save point event.
        new SaveManager().saveGame(data, new Encounter("", 1, (byte) 4, (byte) 5, (byte) 0, (byte) 4, (byte) 0, "").toBytes(), false, false);
        assertTrue(new SaveManager().hasSaveGame(true));
        PlayerData back = new PlayerData();
        // Loading with the same id list lets each record be matched to the id it was written for.
        back.ids = data.ids;
        new SaveManager().loadGame(back);
        // Ids listed after id 5, which has no state bytes, still read their own records.
        assertEquals(1, back.getStatBytes(2)[1]);
        assertEquals(5, back.getStatBytes(28)[6]);
    }

    /**
     * Opens or creates the store and appends one-byte records; if the store already exists, the
     * records are added after the ones it holds.
     */
    static void fill(String name, int records) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore(name, true);
        for (int i = 0; i < records; i++) {
            store.addRecord(new byte[] {0}, 0, 1);
        }
        store.closeRecordStore();
    }

    @Test
    public void aStoreShortOfRecordsTakesTheMessagePath() throws Exception {
        Phone.start();
        // Fills the three stores with the record counts this test treats as too few.
        fill("myRPG", 29);
        fill("uprms", 7);
        fill("initrms", 7);
        // no Continue for a short save
        assertFalse(new SaveManager().hasSaveGame(true));
        // New game: "archive not found" waits for a key, nothing is imported, the first hero starts alone
        Util.sleep(500);
        // FIRE picks New game, the first title entry; one second later there is still no
        // GameScreen, because the message waits for a key.
        Phone.hold(Phone.canvas().getKeyCode(Canvas.FIRE), 150);
        Util.sleep(1000);
        assertNull(GameScreen.instance);
        // Going on from the message starts the game without importing anything: one hero with 0
        // exp.
        Phone.newGame();
        assertEquals(1, RPGMIDlet.instance.roster.activeHeroes.size());
        assertEquals(0, lin().getExp());
        // initrms still holds its 7 records, so the new game added nothing to it.
        RecordStore init = RecordStore.openRecordStore("initrms", false);
        assertEquals(7, init.getNumRecords());
        init.closeRecordStore();
    }

    @Test
    public void theChapterArchiveCarriesTheHeroesIntoANewGame() {
        GameScreen screen = Phone.newGame();
        // Exp, its next threshold and extra gold are set so the archive has values a new game
        // would not have.
        lin().setExp(150);
        lin().setExpToNext(300);
        RPGMIDlet.instance.settings.addPoints(321);
        int gold = RPGMIDlet.instance.settings.getPoints();
        // to (4,11), facing the chapter end below
        int D = Canvas.DOWN;
        // Six steps reach (4,11); the seventh only turns the hero toward the chapter end at
        // (4,12).
        Phone.walk(new int[] {D, D, D, D, D, D, D});
        assertEquals(11, screen.hero.row);
        int[] archived = stats(lin());
        // FIRE starts the chapter end event.
        Phone.hold(Phone.canvas().getKeyCode(Canvas.FIRE), 250);
        pressUntil("the title after the chapter end", new Phone.Check() {
            public boolean holds() {
                return GameScreen.instance == null;
            }
        });
        // The chapter end has written the uprms store.
        assertTrue(stored("uprms"));

        // The new game imports the archived hero and gold but still starts on map 1 at (4,5).
        Phone.newGame();
        assertArrayEquals(archived, stats(lin()));
        assertEquals(gold, RPGMIDlet.instance.settings.getPoints());
        assertEquals(1, GameScreen.instance.map.index);
        assertEquals(4, GameScreen.instance.hero.col);
        assertEquals(5, GameScreen.instance.hero.row);
    }
}
