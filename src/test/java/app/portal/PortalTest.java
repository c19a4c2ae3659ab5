/*
 * Drives the portal end to end: each test starts the phone, launches the Python stub server on a
 * loopback port, wipes the portalUser and lakooRms record stores, and resets PortalCanvas's
 * instance, overlayMode and serverUrl by reflection. A test opens the portal from the title menu
 * with real key presses. It moves focus with select, presses FIRE, answers text boxes with type,
 * and reads the canvas's private fields (tabs, rows, overlayMode, messageLines, dialogItems) to
 * check results. post seeds the server directly, without the portal. soft and idle make each key
 * wait for pendingMove and pendingAction, so assertions only see finished work.
 */
package app.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import current.RPGMIDlet;
import game.Phone;
import game.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The portal from the title menu, its keys fed to it, against stubs/portal_server.py on a free loopback port. */
public class PortalTest {
    /**
     * The stub server's process: destroyed in leave, and swapped for a fresh one by the session
     * test.
     */
    private Process server;
    /**
     * Base URL of the running server, assigned inside startServerProcess from the line the server
     * prints.
     */
    private String url;
    /**
     * The open PortalCanvas, taken from its static instance field; null while no portal is open,
     * so leave only exits when one is.
     */
    private PortalCanvas portal;

    /**
     * Order matters: the phone is up before the stores are touched, and portal is still null here,
     * so set writes static fields.
     */
    @Before
    public void freshPortal() throws Exception {
        Phone.start();
        // Sets url as well as the server field.
        url = startServer();
        // A missing store throws, which is ignored, so the first test and later ones start alike
        // with no saved account or portal data.
        for (String store : new String[] {"portalUser", "lakooRms"}) {
            try {
                RecordStore.deleteRecordStore(store);
            } catch (Exception e) {
            }
        }
        set("instance", null);
        set("overlayMode", Integer.valueOf(0));
        set("serverUrl", url);
    }

    /**
     * Returns to the title menu while the server still answers, then kills the server.
     */
    @After
    public void leave() {
        if (portal != null) {
            exit();
        }
        server.destroy();
    }

    @Test
    public void theTitleMenuOpensThePortalWhichLoadsItsTabs() {
        // No account is saved here, so the portal runs without a login.
        open();
        load("Оцените ${GAME}");
        for (int tab = 1; tab < 8; tab++) {
            // Only tabs 1 to 7 are checked; the other tabs must load from the single request while
            // 5 and 7 stay unloaded.
            assertEquals("tab " + tab, tab != 5 && tab != 7, loaded(tab)); // 5 and 7 need a login
        }
        // Nobody has rated yet, so the rating tab shows the no-data text.
        assertTrue(texts(1).contains("Пока нет данных"));
        assertTrue(texts(6).contains("Морской бой"));
        exit();
    }

    /**
     * The credentials come from typed fields, not from CredentialStore.save.
     */
    @Test
    public void loggingInThroughTheFieldsKeepsTheAccount() {
        open();
        // FIRE on a field label opens a TextBox, which type then answers.
        select("Имя игрока:");
        key(Canvas.FIRE);
        type("иван");
        select("Пароль:");
        key(Canvas.FIRE);
        type("1234");
        // Loading the news tab, which needs a login, makes the portal log in with the typed name
        // and password.
        load("Новости");
        // A successful login leaves a 32-character session key.
        assertEquals(32, ((String) get("sessionKey")).length());
        // The field row shows its label joined to the entered value.
        assertTrue(texts(0).contains("Имя игрока:иван"));
        assertTrue(loaded(7));
        // The login also wrote the account to the portalUser record store.
        assertEquals("иван", CredentialStore.load(null, null)[0]);
        assertEquals("1234", CredentialStore.load(null, null)[1]);
    }

    @Test
    public void ratingSendsTheScoreAndShowsTheNewAverage() throws Exception {
        // An earlier rating of 2 by another user, sent straight to the server.
        post("u=петя&p=1&gameCode=rpg&keytext=doscore&score=2");
        // A saved account, so the portal logs in before rating.
        CredentialStore.save("оля", "1", false);
        open();
        load("Оцените ${GAME}");
        assertTrue(texts(1).contains("（1 чел.）"));
        // FIRE on the five-star item sends a rating of 5.
        select("5★");
        key(Canvas.FIRE);
        assertEquals("Спасибо, оценка принята!", message());
        // Two raters now, averaging (2 + 5) / 2 = 3.5.
        assertTrue(texts(1).contains("（2 чел.）"));
        // 3.5: three whole stars of 15 px less 1, and 15 * 50 / 100 px of the fourth
        Vector row = (Vector) ((Object[]) ((Vector) ((Object[]) get("rows"))[1]).elementAt(3))[1];
        // In row 3 of tab 1, item 1 holds the star bar image at index 2.
        assertEquals(52, ((Image) ((Object[]) row.elementAt(1))[2]).getWidth());
    }

    @Test
    public void commentsAreListedReadRepliedPostedAndPaged() throws Exception {
        // Six comments from another user, posted directly.
        for (int i = 1; i <= 6; i++) {
            post("u=петя&p=1&t=s&cnt=Отзыв " + i + "&gameCode=rpg&keytext=gc");
        }
        open();
        load("Отзывы");
        // A page holds five, newest first: comments 6 down to 2.
        assertTrue(texts(2).contains("Отзыв 6"));
        assertFalse(texts(2).contains("Отзыв 1"));
        select("Отзыв 6");
        key(Canvas.FIRE);
        // A comment's dialog starts with its number and author.
        assertEquals("[#1]петя：Отзыв 6", dialogText(0));
        // The left soft key in the dialog asks for a reply text.
        soft(-6);
        type("Согласен");
        select("Отзыв 6");
        key(Canvas.FIRE);
        // No account is saved, so the reply is credited to the guest name.
        assertEquals("[#2]Гость：Согласен", dialogText(2));
        // The right soft key closes the dialog.
        soft(-7);
        select("Написать отзыв");
        key(Canvas.FIRE);
        // A page still holds five: the new one and 6 down to 3, so 2 drops off.
        type("Новый=1&2");                  // sent whole, not as two fields
        assertTrue(texts(2).contains("Новый=1&2"));
        assertFalse(texts(2).contains("Отзыв 2"));
        // The page link shows the older page, which holds 2 and 1 and not the newest.
        select("[2]");
        key(Canvas.FIRE);
        assertTrue(texts(2).contains("Отзыв 1"));
        assertTrue(texts(2).contains("Отзыв 2"));
        assertFalse(texts(2).contains("Новый"));
    }

    @Test
    public void playerNamesAreThoseWhoLoggedInToThisGame() throws Exception {
        // One login to this game and one to another game.
        post("u=петя&p=1&gameCode=rpg&keytext=userinfo");
        post("u=вася&p=1&gameCode=sea&keytext=userinfo");
        CredentialStore.save("оля", "1", false);
        open();
        load("Игроки");
        assertTrue(texts(3).contains("петя"));
        // оля shows because the portal itself logged in with the saved account.
        assertTrue(texts(3).contains("оля"));
        // вася logged in only to the other game code.
        assertFalse(texts(3).contains("вася"));
    }

    @Test
    public void gameListsOpenTheGameInfoBox() throws Exception {
        // One view of the racing game, so it leads the most-viewed list.
        post("gameCode=race&keytext=qgi");
        CredentialStore.save("оля", "1", false);
        open();
        load("Популярные игры");
        assertEquals("Гонки", texts(6).elementAt(1)); // the one looked at most comes first
        // Tab 5 has nothing yet.
        assertTrue(texts(5).contains("Пока нет данных"));
        // This entry opens a list of games; FIRE on a game opens its info box.
        select("Во что сыграть");
        key(Canvas.FIRE);
        select("Морской бой");
        key(Canvas.FIRE);
        assertEquals("Морской бой", ((java.util.Hashtable) get("dialog")).get("title"));
        // The dialog's first item carries the game's image, 64 px wide.
        assertEquals(64, ((Image) ((Object[]) ((Vector) get("dialogItems")).elementAt(0))[1]).getWidth());
        assertEquals("Топите вражеский флот, клетка за клеткой.", dialogText(1));
    }

    @Test
    public void newsShowTheirTextAndRefresh() throws Exception {
        CredentialStore.save("оля", "1", false);
        open();
        load("Новости");
        // The tab's header counts one news item.
        assertTrue(texts(7).contains("Новости: 1"));
        select("Портал открыт");
        key(Canvas.FIRE);
        // FIRE on a news item shows its text as a message; the next FIRE closes it.
        assertEquals("Оценки, отзывы и новости игр теперь здесь.", message());
        key(Canvas.FIRE);
        // Posting a comment adds a news item on the server.
        post("u=петя&p=1&t=s&cnt=Привет&gameCode=rpg&keytext=gc");
        // The refresh link reloads the tab, which now counts two.
        select("обновить");
        key(Canvas.FIRE);
        assertTrue(texts(7).contains("Новости: 2"));
        assertTrue(texts(7).contains("Новый отзыв"));
    }

    @Test
    public void theRecommendationComesFromTheServerAndIsKept() throws Exception {
        // A view of the sea game before the portal opens.
        post("gameCode=sea&keytext=qgi");
        open();
        assertTrue(texts(8).contains("Игры портала")); // from /lakoo.cn
        load("Оцените ${GAME}");
        // After the tabs load, the recommended game comes from the server, with a 40 px high
        // image.
        assertEquals("Морской бой", ((String[]) get("newGame"))[1]);
        assertEquals(40, ((Image) get("newGameImage")).getHeight());
        exit();
        set("instance", null);
        open();
        assertTrue(texts(8).contains("Морской бой")); // from the record store
    }

    @Test
    public void aWrongPasswordShowsTheServersMessage() throws Exception {
        // The server now knows оля with password 1, and the saved account has 2.
        post("u=оля&p=1&gameCode=rpg&keytext=userinfo");
        CredentialStore.save("оля", "2", false);
        open();
        load("Оцените ${GAME}");
        assertEquals("Неверный пароль", message());
        // A refused login leaves no session key.
        assertNull(get("sessionKey"));
    }

    @Test
    public void aBadStatusOrContentTypeShowsTheErrorCode() throws Exception {
        // A second server on a free port: /page answers 200 with an HTML type, every other path
        // 500.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", new com.sun.net.httpserver.HttpHandler() {
            public void handle(com.sun.net.httpserver.HttpExchange x) throws java.io.IOException {
                boolean page = x.getRequestURI().getPath().equals("/page");
                x.getResponseHeaders().set("Content-Type", "text/html");
                x.sendResponseHeaders(page ? 200 : 500, 4);
                x.getResponseBody().write("oops".getBytes());
                x.close();
            }
        });
        other.start();
        try {
            String base = "http://127.0.0.1:" + other.getAddress().getPort();
            // The portal opens against the stub server first; only then is its URL pointed at the
            // failing one.
            open();
            set("serverUrl", base + "/fail");
            load("Оцените ${GAME}");
            // A 500 status is shown as code -6.
            assertEquals("Ошибка связи(-6)", message());
            // Closes the message before the next load.
            key(Canvas.FIRE);
            set("serverUrl", base + "/page");
            load("Оцените ${GAME}");
            // A 200 with the wrong content type is shown as code -5.
            assertEquals("Ошибка связи(-5)", message());
        } finally {
            other.stop(0);
        }
    }

    @Test
    public void aRefusalFromTheServerShowsItsMessage() throws Exception {
        CredentialStore.save("оля", "1", false);
        open();
        load("Оцените ${GAME}");
        // The portal logged in and holds a session key the new process has never issued.
        server.destroy();
        server = startServerProcess(); // a new server knows no session
        set("serverUrl", url);
        select("5★");
        key(Canvas.FIRE);
        // The refusal's text comes from the server.
        assertEquals("Сеанс истёк, войдите снова", message());
    }

    // ------------------------------------------------------------ helpers

    private String startServer() throws Exception {
        // startServerProcess sets url as a side effect, so url is read only after it returns.
        server = startServerProcess();
        return url;
    }

    /** The left soft key leaves the portal for the title menu. */
    private void exit() {
        set("overlayMode", Integer.valueOf(0));
        // With overlayMode forced to 0 just above, no message or box takes -6, as the welcome box
        // does in load, so it reaches the portal's exit.
        portal.keyPressed(-6);
        // Cleared so leave does not exit a second time.
        portal = null;
        // Done once the display shows the game canvas again.
        Phone.waitFor("the title menu", new Phone.Check() {
            public boolean holds() {
                return Display.getDisplay(RPGMIDlet.instance).getCurrent() == Phone.canvas();
            }
        });
    }

    private Process startServerProcess() throws Exception {
        // The server's stderr goes to a temporary log file.
        File log = File.createTempFile("portal", ".log");
        log.deleteOnExit();
        // Port 0 lets the system pick a free port.
        Process p = new ProcessBuilder("python3", "stubs/portal_server.py", "--port", "0")
                .redirectError(ProcessBuilder.Redirect.to(log)).start();
        String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        url = line.substring(line.indexOf("http://"));
        return p;
    }

    private void post(String form) throws Exception {
        // Posts the raw form body, as UTF-8, to the server's base URL and requires a 200.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        OutputStream out = c.getOutputStream();
        out.write(form.getBytes("UTF-8"));
        out.close();
        assertEquals(200, c.getResponseCode());
        // Reading the response closes the exchange before the test goes on.
        c.getInputStream().close();
    }

    /** From the title menu: the portal entry is the one above the last. */
    private void open() {
        // Gives the title menu time to settle before keys arrive.
        Util.sleep(300);
        int up = Phone.canvas().getKeyCode(Canvas.UP);
        // Two UP presses reach the portal entry.
        Phone.hold(up, 200);
        Phone.hold(up, 200);
        // Presses FIRE until the static instance appears, at most ten times.
        for (int i = 0; i < 10 && get("instance") == null; i++) {
            Phone.press(Canvas.FIRE);
            Util.sleep(200);
        }
        portal = (PortalCanvas) get("instance");
        // Then waits for the canvas to be shown.
        Phone.waitFor("the portal", new Phone.Check() {
            public boolean holds() {
                return portal.isShown();
            }
        });
    }

    /** FIRE on a tab's title that is not loaded yet: one request for the tabs; past the welcome box. */
    private void load(String tab) {
        select(tab);
        key(Canvas.FIRE);
        // Mode 10 is the welcome box after the first load; the left soft key closes it.
        if (((Integer) get("overlayMode")).intValue() == 10) {
            soft(-6);
        }
    }

    private void key(int action) {
        // Turns a game action into this canvas's key code.
        soft(portal.getKeyCode(action));
    }

    /** Presses a key; waits for the portal's next paint to take it (a move past the last link stays) and what it asked for. */
    private void soft(int code) {
        // pendingMove stays above 0 until a paint takes the move; a move past the last link stays
        // pending, so the wait stops after one second.
        portal.keyPressed(code);
        long end = System.currentTimeMillis() + 1000;
        while (((Integer) get("pendingMove")).intValue() > 0 && System.currentTimeMillis() < end) {
            Util.sleep(10);
        }
        idle();
    }

    /** Waits until the portal has done what it was asked (or shows a text box). */
    private void idle() {
        Util.sleep(30);
        // Done when no action is pending, or when a TextBox has taken the display and waits for
        // type.
        Phone.waitFor("the portal to finish", new Phone.Check() {
            public boolean holds() {
                return ((Integer) get("pendingAction")).intValue() == 0
                        || Display.getDisplay(RPGMIDlet.instance).getCurrent() instanceof TextBox;
            }
        });
    }

    /** Moves the focus down, then up, until the item with this text is selected. */
    private void select(String text) {
        int direction = Canvas.DOWN;
        int still = 0;
        Object last = null;
        // At most 60 moves before the item is declared missing.
        for (int i = 0; i < 60; i++) {
            // selectedItem holds the item at index 1, and the item its text at index 2.
            Object[] selected = (Object[]) get("selectedItem");
            Object item = selected == null ? null : selected[1];
            if (item != null && text.equals(String.valueOf(((Object[]) item)[2]))) {
                return;
            }
            // Three checks with the same item mean the focus cannot move further down; e.g. a
            // target above the start is reached by going to the bottom, then turning up.
            still = item == last ? still + 1 : 0;
            if (still == 3) {
                direction = Canvas.UP; // the bottom: the focus no longer moves
            }
            last = item;
            key(direction);
        }
        throw new AssertionError("no item " + text);
    }

    /** Answers the TextBox the portal shows. */
    private void type(String text) {
        Phone.waitFor("the text box", new Phone.Check() {
            public boolean holds() {
                return Display.getDisplay(RPGMIDlet.instance).getCurrent() instanceof TextBox;
            }
        });
        TextBox box = (TextBox) Display.getDisplay(RPGMIDlet.instance).getCurrent();
        // Sets the text and hands the box to the portal's commandAction with a null command, as if
        // it were confirmed.
        box.setString(text);
        portal.commandAction(null, box);
        // Waits for the canvas to come back, then for the work the text started.
        Phone.waitFor("the portal", new Phone.Check() {
            public boolean holds() {
                return portal.isShown();
            }
        });
        idle();
    }

    private boolean loaded(int tab) {
        // Element 3 of a tab's entry is its loaded flag.
        return ((Boolean) ((Object[]) ((Object[]) get("tabs"))[tab])[3]).booleanValue();
    }

    /** The texts of a tab's rows. */
    private Vector texts(int tab) {
        Vector texts = new Vector();
        // Each row holds its items at index 1; only items of kind "1" or "3" count, with their
        // text at index 2.
        Vector rows = (Vector) ((Object[]) get("rows"))[tab];
        for (int i = 0; i < rows.size(); i++) {
            Vector items = (Vector) ((Object[]) rows.elementAt(i))[1];
            for (int j = 0; j < items.size(); j++) {
                Object[] item = (Object[]) items.elementAt(j);
                if (item[0].equals("1") || item[0].equals("3")) {
                    texts.addElement(item[2]);
                }
            }
        }
        return texts;
    }

    private String message() {
        // overlayMode 1 means a message is shown; its lines are joined with no separator for
        // comparison.
        assertEquals(1, ((Integer) get("overlayMode")).intValue());
        StringBuffer text = new StringBuffer();
        String[] lines = (String[]) get("messageLines");
        for (int i = 0; i < lines.length; i++) {
            text.append(lines[i]);
        }
        return text.toString();
    }

    private String dialogText(int index) {
        // Element 1 of a dialog item is its text.
        return (String) ((Object[]) ((Vector) get("dialogItems")).elementAt(index))[1];
    }

    private Object get(String name) {
        // Also reads static fields while portal is null.
        return Phone.field(PortalCanvas.class, portal, name);
    }

    private void set(String name, Object value) {
        try {
            Field f = PortalCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(portal, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
