/*
 * Builds and drives a full-screen J2ME portal screen: a column of collapsible tabs (login, score
 * with star rating and voting, comments, player and game lists, news, a recommended game) filled
 * from JSON that a form-encoded POST to serverUrl returns. start2 creates one shared instance,
 * starts its run loop on a new thread and then blocks the caller, animating a progress spinner and
 * timing out stalled requests. Key and pointer handlers only record a pending move or action.
 * paint resolves focus moves while it lays out rows. The run loop executes pendingAction, which
 * posts requests and hands each reply to handleResponse for dispatch to per-tab row builders.
 * Rows, tabs, dialog contents and focus are plain Object arrays and Vectors whose slot order is
 * fixed by the make* factories.
 */
package app.portal;

import http.HttpRequest;
import http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

// Portal screen with login, score, comment and game recommendation tabs.
public final class PortalCanvas extends Canvas implements Runnable, CommandListener {

	/**
	 * Pending action 2: posts the chosen poll score; set when a poll: link is fired.
	 */
	private final static int ACTION_DOSCORE = 2;

	/**
	 * Pending action 7: asks for one game's details (keytext qgi) after a MSGBOX= list row is
	 * fired.
	 */
	private final static int ACTION_REST_STOREMSGBOXINFO = 7;

	/**
	 * Pending action 3, set when a link whose action ends in upPhoneMumber is fired.
	 */
	private final static int ACTION_DOLOGIN_GETPHONE = 3;

	/**
	 * Pending action 9: reloads only the plog tab; set by a REST link in that tab.
	 */
	private final static int ACTION_REST = 9;

	/**
	 * Pending action 10: requests only the cre recommendation.
	 */
	private final static int ACTION_REST_CRE = 10;

	/**
	 * Static and read only by paint, which picks the bottom-left footer label from it: 1 gives
	 * strings[33], 2 gives strings[39], any other value strings[32].
	 */
	private static int tabIndex = 1;

	/**
	 * Codes 995 to 999 are what actionCode returns for reply keys that are not tabs; they sit far
	 * above any tab index, so tab indexes and these codes can share one switch in handleResponse.
	 */
	private static final int ACTION_USERINFO = 999;

	/**
	 * Reply key doscore; showScoreRows also uses this code to tell a vote answer from a plain
	 * score load.
	 */
	private static final int ACTION_SCORE = 998;

	/**
	 * Reply key qgi; handleResponse parses its payload as game details, like the cre tab's data.
	 */
	private static final int ACTION_SHOWMSG = 997;

	private static final int ACTION_JUMP = 996;

	private static final int ACTION_STOREINFO = 995;

	private static String lastMessage = "";

	/**
	 * Passed to setFullScreenMode in the constructor.
	 */
	private static boolean fullScreen = true;

	private static boolean notifyOnce = false;

	private static boolean debugMode = false;
	
	/**
	 * start2 keeps looping only while both this flag and running are true.
	 */
	private static boolean keepRunning = true;

	/**
	 * Static, so the welcome dialog from showWelcomeOnce appears once per VM run, not once per
	 * instance.
	 */
	private static boolean showWelcome = true;

	/**
	 * Key codes that act as left and right soft keys; in a dialog they run its soft keys,
	 * elsewhere left exits and right opens cpUrl.
	 */
	private int leftKeyCode;

	private int rightKeyCode;

	private int canvasWidth;

	private int canvasHeight;

	private Image topBanner;

	/**
	 * Font height plus 4 px; the unit for row heights, scroll steps and overlay layout.
	 */
	private int rowHeight = 0;

	/**
	 * One Vector of row arrays per tab, same index as tabs; each row is [tab id, Vector of items,
	 * height, background colour], all numbers stored as strings, and a background of -1 means the
	 * band is not filled.
	 */
	private Object[] rows = new Object[9];

	/**
	 * One array per tab: [display name, request key, expanded, loaded, needs login], the last
	 * three as Boolean; index 0 is the login tab and the last index is the recommendation (cre)
	 * tab.
	 */
	private Object[] tabs = new Object[9];

	private String userName = "";

	private String password = "";

	/**
	 * Key from a userinfo reply; once set, requests send key= instead of u= and p=.
	 */
	private String sessionKey;

	private String userId;
	
	// -Dportal.url=http://127.0.0.1:8081/portal/sns points it at the stand-in (stubs/portal_server.py)
	private static String serverUrl = System.getProperty("portal.url") != null ? System.getProperty("portal.url") : "http://203.0.113.10:8081/portal/sns";
	
	/**
	 * Passed to HttpRequest.send; loaded from stored credentials and flipped by postWithRetry on a
	 * -3 failure while no request has yet succeeded.
	 */
	private boolean useAltNet = false;

	/**
	 * Becomes true after the first 200 reply with data, after which -3 failures no longer flip
	 * useAltNet.
	 */
	private boolean connected = false;

	private String gameCode;

	private String gameName;

	/**
	 * Static loop flag shared by run, start2 and the exit handlers; clearing it ends both loops,
	 * and run then returns the display to previousScreen.
	 */
	private static boolean running = false;

	/**
	 * Running y of the next row during paint, relative to the top of the scrolled list; paint
	 * resets it to 0 every frame.
	 */
	private int paintY = 0;

	/**
	 * Index into tabs of the tab whose title was last toggled by selectTab.
	 */
	private int selectedTab = 0;

	/**
	 * Focused item as [focus index, item array, y, height, tab id], built by makeFocusItem; an
	 * index of 9999 matches no neighbour until handleFocus meets the item in a paint and writes
	 * its real index.
	 */
	private Object[] selectedItem = null;

	/**
	 * Neighbours of selectedItem found during paint, with focus index one lower and one higher; a
	 * move jumps to them, and they are dropped once their index no longer fits the selection.
	 */
	private Object[] upItem = null;

	private Object[] downItem = null;

	/**
	 * Move requested by a key and carried out by handleFocus during the next paint: moveUp,
	 * moveDown or fire; 0 or -1 means none.
	 */
	private int pendingMove = -1;

	private int moveUp = 1;

	private int moveDown = 2;

	private int fire = 3;

	private int colorWhite = 0xffffff;

	private static int colorDark = 0x333333;

	private int colorCard = 0xececec;

	private int colorRow = 0xcfcfcf;

	private int colorSubtle = 0xbfbebe;
	
	private int colorFocusBg = 0xf8f9a0;
	
	private int colorFocusBorder = 0xf8e839;
	
	private static int colorAccent = 0xc00000;

	private static int colorPanel = 0x990000;

	private int colorMuted = 0x999999;

	private Font fontNormal = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);

	private Font fontUnderline = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_UNDERLINED, Font.SIZE_SMALL);

	private Font fontBold = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_BOLD, Font.SIZE_SMALL);

	/**
	 * Count of focusable items met so far in the current paint; the running count gives each
	 * focusable item its focus index, starting at 1.
	 */
	private int focusCount = 0;

	/**
	 * Vertical offset of the tab list, zero or negative; every row is drawn at scrollY + paintY.
	 */
	private int scrollY = 0;

	/**
	 * Horizontal offset for a focused title wider than the screen; paintTextItem moves it 1 px per
	 * frame back and forth, and keyPressed resets it on every navigation key.
	 */
	private int textScrollX = 0;

	private boolean scrollForward = true;

	/**
	 * paintY at the end of the last frame, i.e. the total height of the painted list; decides
	 * whether the list can scroll further down and whether the down arrow is drawn.
	 */
	private int lastPaintY = 0;

	/**
	 * Scroll distance per move when no neighbour item is on screen; the constructor sets it to
	 * rowHeight.
	 */
	private int scrollStep = 0;

	/**
	 * Time of the last arrow blink; the first frame more than blinkInterval ms later draws the
	 * scroll arrows 6 px inward once.
	 */
	private long lastBlinkTime = 0L;

	private long blinkInterval = 800L;

	/**
	 * Work for the run thread: processPendingAction reads it each frame and it is 0 again when
	 * done. While it is above 0 the message box stays up and keys and taps are ignored; codes 1,
	 * 2, 7, 9 and 10 count as network waits for the 90 s timeout in start2.
	 */
	private int pendingAction = 0;

	/**
	 * Lines of the overlay message, wrapped by showMessage; start2 rewrites the spinner text in
	 * the last line.
	 */
	private String[] messageLines;

	/**
	 * Overlay state: 0 none, MODE_MESSAGE a message closed by any key or tap, MODE_DETAIL the
	 * dialog built from dialog and dialogItems; static because the static newDialog sets it.
	 */
	private static int overlayMode = 0;

	private static final int MODE_MESSAGE = 1;

	private static final int MODE_DATALIST = 2;

	private static final int MODE_DETAIL = 10;

	private int messageWidth = 0;

	private int messageHeight = 0;

	/**
	 * URL handed to platformRequest by pending action 5.
	 */
	private String pendingUrl = "";

	/**
	 * Input box shown by the run thread through showAndWait; commandAction compares the source
	 * screen against it.
	 */
	private TextBox textBox;

	/**
	 * Login field items kept so the login checks can move focus straight to the empty field.
	 */
	private Object[] userNameItem;

	private Object[] passwordItem;

	/**
	 * Set by showAndWait and cleared by commandAction; the run thread sleeps in 60 ms steps while
	 * it is true.
	 */
	private boolean waitingInput = false;

	/**
	 * Height of the dialog content measured in the last paint; DOWN in a dialog stops once it fits
	 * the panel.
	 */
	private int contentHeight = 0;

	/**
	 * UI texts read from the bundled resource and used by index throughout.
	 */
	private String[] strings;

	/**
	 * Tab display names read by loadResources; the constructor copies them into tabs and then
	 * drops the array.
	 */
	private String[] tabNames;

	/**
	 * Last time start2 saw no network action pending; a network action that has run 90 s past this
	 * time is cancelled.
	 */
	private long lastActivity = 0L;

	/**
	 * Suffix of progress messages; start2 alternates it between a slash form and a backslash form
	 * every 100 ms so the last message line spins.
	 */
	private String spinner = " /";

	/**
	 * Toggled by # or a tap on the dialog; gives the dialog nearly the whole screen and stops the
	 * tab list from being painted behind it.
	 */
	private boolean compactLayout = false;

	/**
	 * Static so run can restore previousScreen when the loop ends.
	 */
	private static Display display;

	private static Displayable previousScreen;

	/**
	 * Post-a-comment link, created once and reused in every rebuilt comment list so focus can be
	 * moved to it by identity.
	 */
	private Object[] sendPlItem;

	/**
	 * Text typed for a comment or a reply, sent URL-encoded as cnt.
	 */
	private String replyText = "";

	/**
	 * Last command chosen in a text box, okCommand or cancelCommand; cases 13 and 14 send text
	 * only after OK.
	 */
	private Command lastCommand;

	/**
	 * Dialog panel rectangle, set by layoutPanels.
	 */
	private int panelHeight = 0;

	private int panelWidth = 0;

	private int panelX = 0;

	private int panelY = 0;

	/**
	 * Number of whole rows that fit in the panel.
	 */
	private int rowsPerPage = 0;

	/**
	 * Dialog title drawn in the header; paint copies it from dialog only after drawing the header,
	 * so a new title appears one frame later.
	 */
	private String detailTitle = "";

	/**
	 * Scroll offsets inside the dialog, zero or negative; listScrollX pans an image wider than the
	 * panel.
	 */
	private static int listScrollY = 0;

	private static int listScrollX = 0;

	/**
	 * Direction flags for the back-and-forth scrolling of a long dialog title and of a wide dialog
	 * image.
	 */
	private boolean marqueeForward = true;

	private int marqueeOffset = 0;

	private boolean imageScrollForward = true;

	/**
	 * Dialog soft-key labels, actions and values built by newDialog; dialogItems holds its content
	 * as [type, value, colour] rows, type 0 an image, 1 wrapped text, 2 a bar whose value is its
	 * height.
	 */
	private static Hashtable dialog;

	private static Vector dialogItems;

	/**
	 * Created on first use by newTextInput and shared by every text box afterwards.
	 */
	private Command okCommand;

	private Command cancelCommand;

	/**
	 * Recommended game as four strings: index 1 the name, 2 the link, 3 the description, index 0
	 * written as "0" by handleResponse. Defaults come from the bundled resource; record 1 of the
	 * record store and later replies overwrite them.
	 */
	private String[] newGame;

	/**
	 * Image received with the recommendation; when present it replaces the REST_CRE link at the
	 * top of the cre tab.
	 */
	private Image newGameImage;

	/**
	 * Footer text at the bottom right and the address it opens; both fall back to fixed values
	 * when the JAD properties are missing.
	 */
	private String cpName = "";

	private String cpUrl = "";

	private String cpId = "";

	/**
	 * Copied from CredentialStore and sent with requests as ua.
	 */
	private String userAgent = "";

	/**
	 * Builds the whole tab layout and loads strings, credentials and the stored recommendation;
	 * start2 calls it only for the first instance.
	 */
	private PortalCanvas(MIDlet midlet, String gameCode, String gameName,
			String cpId, int canvasWidth, int canvasHeight, int leftKey,
			int rightKey) {
		setFullScreenMode(fullScreen);
		this.midlet = midlet;
		this.gameCode = gameCode;
		this.gameName = gameName;
		this.canvasWidth = canvasWidth;
		this.canvasHeight = canvasHeight;
		// A zero size from the caller means the canvas's own width or height is used.
		if (this.canvasWidth == 0)
			this.canvasWidth = getWidth();
		if (this.canvasHeight == 0)
			this.canvasHeight = getHeight();
		this.leftKeyCode = leftKey;
		this.rightKeyCode = rightKey;
		topBanner = loadImage("/live_top.png");
		// fails early when the banner resource is missing
		topBanner.getHeight();

		// Must run before the tabs are built, because it fills strings, tabNames and newGame used
		// below.
		loadResources();

		// Request key per tab, same order as the tab names; the empty key marks the login tab,
		// which collectRequests skips.
		String[] tabKeys = { "", "loadscore", "gc", "gameuser", "willplay",
				"playedgame", "hotgame", "plog", "cre" };
		// Every tab starts collapsed, not loaded and not needing login; then the login and cre
		// tabs are set expanded and plog and playedgame are marked as needing login.
		for (int i = 0; i < tabs.length; i++) {
			tabs[i] = new Object[] { tabNames[i], tabKeys[i], new Boolean(false),
					new Boolean(false), new Boolean(false) };
		}
		((Object[]) tabs[0])[2] = new Boolean(true);
		((Object[]) tabs[tabs.length - 1])[2] = new Boolean(true);
		((Object[]) tabs[actionCode("plog")])[4] = new Boolean(true);
		((Object[]) tabs[actionCode("playedgame")])[4] = new Boolean(true);
		// tabNames is not needed once the names sit in tabs.
		tabNames = null;

		// Example: a font 14 px high gives rows of 18 px, and each scroll step is also 18 px.
		rowHeight = fontNormal.getHeight() + 4;
		this.scrollStep = rowHeight;

		// Stored credentials are read before the login rows are built, so the register link below
		// is left out when a name is already stored.
		loadCredentials();
		try {
			// A failure here leaves cpId and userAgent at their initial values and falls through
			// to the footer defaults below.
			CredentialStore.init(midlet);
			this.cpId = CredentialStore.cpId;
			this.userAgent = CredentialStore.userAgent;
			this.cpName = midlet.getAppProperty("cpname");
			this.cpUrl = midlet.getAppProperty("cpurl");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// When either JAD property is missing, both name and link take the fallback, so footer
		// text and address stay matched.
		if (this.cpName == null || this.cpName.equals("") || this.cpUrl == null
				|| this.cpUrl.equals("")) {
			this.cpName = "portal.example";
			this.cpUrl = "http://"+this.cpName + "/";
		}

		boolean noRecord = false;
		String rmsName = "lakooRms";
		RecordStore rms = null;
		try {
			// Record 1 holds the four recommendation strings written by handleResponse; a missing
			// store or record, or a short record, lands in the catch and keeps the defaults.
			ByteArrayInputStream inputStream = new ByteArrayInputStream(
					readWriteRecord(1, null, rmsName));
			DataInputStream dataInputStream = new DataInputStream(inputStream);
			this.newGame[0] = dataInputStream.readUTF();
			this.newGame[1] = dataInputStream.readUTF();
			this.newGame[2] = dataInputStream.readUTF();
			this.newGame[3] = dataInputStream.readUTF();
			dataInputStream.close();
			inputStream.close();
		} catch (Exception e) {
			noRecord = true;
		}

		if (noRecord) {
			try {
				// Creates the store with three one-byte records, so later writes through setRecord
				// on record 1 have a record to replace.
				rms = RecordStore.openRecordStore(rmsName, true);
				if (rms.getNumRecords() == 0) {
					rms.addRecord(new byte[] { 0 }, 0, 1);
					rms.addRecord(new byte[] { 0 }, 0, 1);
					rms.addRecord(new byte[] { 0 }, 0, 1);
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			closeStore(rms);
		}

		// Login tab rows: banner with version text, user name field, password field, then a
		// register link only when no name is stored.
		Vector vTitleVector = new Vector();
		Vector vTabVector = new Vector();
		vTitleVector.addElement(makeImageItem(0, topBanner, 23, 1));
		vTitleVector.addElement(makeTextItem(1, false, "v 1.2.1",
				topBanner.getWidth() + 28, 2, null, this.fontNormal,
				11447982, ""));
		vTabVector.addElement(makeVectorItem(0, vTitleVector, 30, this.colorWhite));
		Vector vNameVector = new Vector();
		userNameItem = makeFieldItem(3, this.strings[0], "userName", 5, this.fontNormal.stringWidth("ABCDEABCDEAB"), this.fontNormal.getHeight() + 2, this.colorWhite, "${username}", this.fontNormal, colorDark);
		vNameVector.addElement(userNameItem);
		vTabVector.addElement(makeVectorItem(0, vNameVector, fontNormal.getHeight() + 4, -1));
		Vector vPswVector = new Vector();
		// Shifts the password label so both input boxes start at the same x: 5 plus the width
		// difference of the two labels.
		passwordItem = makeFieldItem(3, strings[1], "password", 5 + fontNormal.stringWidth(strings[0]) - fontNormal.stringWidth(strings[1]), fontNormal.stringWidth("ABCDEABCDEAB"), fontNormal.getHeight() + 2, colorWhite, "${password}", fontNormal, colorDark);
		vPswVector.addElement(passwordItem);
		vTabVector.addElement(makeVectorItem(0, vPswVector, fontNormal.getHeight() + 4, -1));

		if (this.userName == null || this.userName.equals("")) {
			Vector vRegVector = new Vector();
			vRegVector.addElement(makeTextItem(1, true, this.strings[2], 5, 1, "REG_ID", this.fontUnderline, this.colorAccent, ""));
			vTabVector.addElement(makeVectorItem(0, vRegVector, this.rowHeight, -1));
		}
		// The login tab needs no request, so it is marked loaded at once.
		this.rows[0] = vTabVector;
		((Object[]) tabs[0])[3] = new Boolean(true);

		// Tabs 1 to 7 get a title row and two 1 px spacer rows; the list builders later trim back
		// to exactly these three rows, and a collapsed tab paints only the first two.
		for (int i = 1; i < tabs.length - 1; i++) {
			Vector vTitle1Vector = new Vector();
			Vector vTabsVector = new Vector();
			vTitle1Vector.addElement(makeTextItem(1, true, (((Object[]) tabs[i])[0].toString()), 5, 1, "TITLE", this.fontBold, this.colorDark, ""));
			vTabsVector.addElement(makeVectorItem(i, vTitle1Vector, this.rowHeight, this.colorSubtle));
			Vector vLayout0Vector = new Vector();
			vLayout0Vector.addElement(makeSpacerItem(2, this.canvasWidth, 1, this.colorCard));
			vTabsVector.addElement(makeVectorItem(i, vLayout0Vector, 1, colorCard));
			vTabsVector.addElement(makeVectorItem(i, vLayout0Vector, 1, colorCard));
			this.rows[i] = vTabsVector;
		}

		// The cre tab gets only an accent-coloured title row here; buildCreTab adds its body.
		Vector vCreTitleVector = new Vector();
		Vector vCreVector = new Vector();
		vCreTitleVector.addElement(makeTextItem(1, false, (((Object[]) tabs[tabs.length - 1])[0].toString()), 5, 1, null, this.fontBold, this.colorWhite, ""));
		vCreVector.addElement(makeVectorItem(tabs.length - 1, vCreTitleVector, this.rowHeight, this.colorAccent));
		this.rows[tabs.length - 1] = vCreVector;

		// Score tab body after the three header rows: row 3 the score line, row 4 an empty
		// overflow line of height 0, row 5 a spacer, row 6 the vote links, row 7 a 2 px spacer;
		// showScoreRows relies on rows 3 and 4 staying at these positions.
		int nIndex = actionCode("loadscore");
		Vector v5 = (Vector) this.rows[nIndex];

		Vector vScoreVector0 = new Vector();
		vScoreVector0.addElement(makeTextItem(1, false, this.strings[3], 5, 1, null, this.fontNormal, this.colorDark, ""));
		v5.addElement(makeVectorItem(nIndex, vScoreVector0, this.rowHeight, this.colorRow));

		Vector vScoreVector1 = new Vector();
		vScoreVector1.addElement(makeTextItem(1, false, "", 5, 1, null, this.fontNormal, this.colorDark, ""));
		v5.addElement(makeVectorItem(nIndex, vScoreVector1, 0, this.colorRow));

		Vector vScoreVector = new Vector();
		vScoreVector.addElement(makeSpacerItem(2, this.canvasWidth, 1, this.colorCard));
		v5.addElement(makeVectorItem(nIndex, vScoreVector, 1, this.colorCard));

		Vector vPollVector = new Vector();
		int nPollX = 5;
		// Vote links for 5 down to 1, each with action poll:n, placed left to right with 4 px
		// gaps.
		for (int i = 5; i > 0; i--) {
			vPollVector.addElement(makeTextItem(1, true, i + this.strings[4],
					nPollX, 1, "poll:" + i, this.fontUnderline,
					this.colorAccent, ""));
			nPollX += this.fontUnderline
					.stringWidth(i + this.strings[4]) + 4;
		}
		v5.addElement(makeVectorItem(nIndex, vPollVector, this.rowHeight,
				this.colorRow));

		Vector vLayout2Vector = new Vector();
		vLayout2Vector.addElement(makeSpacerItem(2, this.canvasWidth, 2, this.colorCard));
		v5.addElement(makeVectorItem(nIndex, vLayout2Vector, 2, this.colorCard));

		layoutPanels();
		buildCreTab();
	}

	/**
	 * Sets the dialog panel from the screen size and resets dialog scrolling. Example with width
	 * 240, height 320 and rowHeight 18: width 180, height 320 - 108 = 212 cut to 11 rows = 198, y
	 * 54, x 30.
	 */
	private void layoutPanels() {
		listScrollY = listScrollX = 0;
		// Compact mode keeps 2 px side margins and leaves room only for the header row and the
		// footer bar.
		if (this.compactLayout) {
			this.panelX = 2;
			this.panelWidth = this.canvasWidth - this.panelX * 2;
			this.panelHeight = this.canvasHeight - this.rowHeight * 2 - 6;
			this.panelY = this.rowHeight + this.panelX + 1;
			return;
		}
		if (this.canvasWidth > 240) {
			this.panelWidth = this.canvasWidth - 80;
		} else if (this.canvasWidth == 240) {
			this.panelWidth = this.canvasWidth - 60;
		} else {
			this.panelWidth = this.canvasWidth - 20;
		}
		if (this.canvasHeight <= 208) {
			this.panelHeight = this.canvasHeight - this.rowHeight * 4;
			this.panelY = this.rowHeight * 2;
		} else {
			this.panelHeight = this.canvasHeight - this.rowHeight * 6;
			this.panelY = this.rowHeight * 3;
		}
		// Panel height is cut to whole rows so no text line is clipped at the panel bottom.
		this.rowsPerPage = (this.panelHeight / this.rowHeight);
		this.panelHeight = this.rowsPerPage * this.rowHeight;
		this.panelX = (this.canvasWidth - this.panelWidth) / 2;
	}

	/**
	 * Re-runs selectTab when the focused item belongs to tab nIndex; because selectTab toggles, a
	 * tab whose title was fired before its data arrived opens once the reply has been built.
	 */
	private void refreshSelection(int nIndex) {
		if (this.selectedItem == null) {
			return;
		}
		if (Integer.parseInt(selectedItem[4].toString()) == nIndex) {
			selectTab(nIndex);
		}
	}

	/**
	 * Rebuilds the cre tab body below its title from newGame and newGameImage: image or reload
	 * link, the name as a link to newGame[2], the description wrapped to the screen, and a
	 * strings[5] link to the same address.
	 */
	private void buildCreTab() {
		int nTabIndex = this.tabs.length - 1;
		Vector v1 = (Vector) this.rows[nTabIndex];

		// Keeps only the title row.
		while (v1.size() > 1)
			v1.removeElementAt(1);
		Vector vReastCREVector = new Vector();
		if (this.newGameImage != null) {
			vReastCREVector.addElement(makeImageItem(0, this.newGameImage, 5,
					2));
			v1.addElement(makeVectorItem(nTabIndex,
					vReastCREVector, this.newGameImage.getHeight() + 2,
					-1));
		} else {
			vReastCREVector.addElement(makeTextItem(1, true, this.strings[46],
					5, 1, "REST_CRE", this.fontUnderline,
					this.colorAccent, ""));
			v1.addElement(makeVectorItem(nTabIndex,
					vReastCREVector, this.rowHeight, -1));
		}

		Vector vNameLinkVector = new Vector();
		vNameLinkVector.addElement(makeTextItem(1, true, this.newGame[1], 5, 1,
				this.newGame[2], this.fontUnderline, this.colorAccent, ""));
		v1.addElement(makeVectorItem(nTabIndex,
				vNameLinkVector, this.rowHeight, -1));

		String[] lines = wrapText(this.newGame[3], this.fontNormal,
				this.canvasWidth - 4);

		for (int i = 0; i < lines.length; i++) {
			Vector vi = new Vector();
			vi.addElement(makeTextItem(1, false, lines[i], 5, 1, null,
					this.fontNormal, this.colorDark, ""));
			v1.addElement(makeVectorItem(nTabIndex, vi,
					this.rowHeight, -1));
		}
		Vector vActionVector = new Vector();
		vActionVector.addElement(makeTextItem(1, true, this.strings[5], 5, 1,
				this.newGame[2], this.fontUnderline, this.colorAccent, ""));
		v1.addElement(makeVectorItem(nTabIndex,
				vActionVector, this.rowHeight, -1));
	}

	/**
	 * Fills the score line (row 3 of the score tab) from a JSON array of {score, count}, of which
	 * only the last element counts; a negative code shows the description instead.
	 */
	private void showScoreRows(int action, String jsonResponse, int code,
			String description) {

		try {

			int nLoadscoreIndex = actionCode("loadscore");
			Vector v = (Vector) this.rows[nLoadscoreIndex];
			Vector vScoreVector = (Vector) ((Object[]) v.elementAt(3))[1];
			if (code < 0) {
				showMessage(description, MODE_MESSAGE);
			} else {
				// A payload that is the text null leaves the score rows as they were.
				if (jsonResponse.equals("null")) {
				} else {
					JSONArray array = new JSONArray(jsonResponse);
					JSONObject jsonObj = null;
					String score = "";
					String count = "";
					int star1 = 0;
					int star2 = 0;
					while (vScoreVector.size() > 0)
						vScoreVector.removeElementAt(0);
					for (int i = 0; i < array.length(); i++) {
						jsonObj = (JSONObject) array.get(i);
						score = jsonObj.getString("score");
						count = jsonObj.getString("count");
					}

					// Count text inside full-width brackets with the strings[7] unit; it goes
					// after the stars, or to row 4 when it does not fit.
					count = "（" + count + this.strings[7] + "）";
					// Splits the score into whole stars and a partial width. Example: score 3.5
					// gives star1 3, fraction 5 padded to 50, star2 50 * 15 / 100 = 7 px, image
					// width 3 * 13 + 7 + 3 * 2 = 52.
					if (score.indexOf(".") > 0) {
						star1 = Integer
								.parseInt(score.substring(0, score.indexOf(".")));
						score = score.substring(score.indexOf(".") + 1,
								score.length());
						score += "0";
						if (score.length() > 2)
							score = score.substring(0, 2);
						star2 = Integer.parseInt(score) * 15 / 100;
					} else {
						star1 = Integer.parseInt(score);
					}
					int nStarWidth = star1 * 13 + star2 + (star1 << 1);
					Image starImage = Image.createImage(nStarWidth, 14);
					Graphics g = starImage.getGraphics();
					g.setColor(colorRow);
					g.fillRect(0, 0, starImage.getWidth(),
							starImage.getHeight());
					// Draws star1 + 1 stars 15 px apart and lets the image width cut the last one:
					// in the example the fourth star at x 45 shows 7 px, and a whole score shows
					// none of it.
					for (int i = 0; i < star1 + 1; i++) {
						g.setColor(0xffff66);
						g.fillTriangle(7 + i * 13 + (i << 1), 0, 0 + i * 13
								+ (i << 1), 13, 13 + i * 13 + (i << 1), 13);
						g.setColor(0x999900);
						g.drawLine(7 + i * 13 + (i << 1), 0, 0 + i * 13
								+ (i << 1), 13);
						g.drawLine(7 + i * 13 + (i << 1), 0, 13 + i * 13
								+ (i << 1), 13);
						g.drawLine(0 + i * 13 + (i << 1), 13, 13 + i * 13
								+ (i << 1), 13);
					}

					vScoreVector.addElement(makeTextItem(1, false,
							this.strings[6], 5, 1, "", this.fontNormal,
							this.colorDark, ""));
					int nTitleWidth = 5 + this.fontNormal
							.stringWidth(this.strings[6]);
					vScoreVector.addElement(makeImageItem(0, starImage,
							nTitleWidth, 1));
					nTitleWidth += starImage.getWidth() + 3;
					// Room left on the line after the stars, keeping an 8 px right margin.
					int nSpaceWidth = this.canvasWidth - 8 - nTitleWidth;
					// When the count is too wide it becomes row 4's text, and row 4 gets a full
					// row height instead of the 0 it was built with.
					if (nSpaceWidth >= this.fontNormal.stringWidth(count)) {
						vScoreVector.addElement(makeTextItem(1, false,
								count, nTitleWidth, 1, "", this.fontNormal,
								this.colorDark, ""));
					} else {
						((Object[]) ((Vector) ((Object[]) v
								.elementAt(4))[1]).elementAt(0))[2] = count;

						((Object[]) v.elementAt(4))[2] = (this.rowHeight) + "";
					}
				}
				// Only a vote reply shows the confirmation text strings[8].
				if (action == ACTION_SCORE) {
					showMessage(this.strings[8], MODE_MESSAGE);
				}

				refreshSelection(action);
			}
			if (action == ACTION_SCORE) {
				refreshSelection(action);
			}
			((Object[]) tabs[nLoadscoreIndex])[3] = new Boolean(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds a game list tab below its three header rows from an array of {title, code}; each
	 * title is a link MSGBOX=code whose fire asks for that game's details.
	 */
	private void buildListRows(int tabIndex, String jsonResponse, int code,
			String message) {
		try {
			Vector vRowVector;
			Vector v = (Vector) this.rows[tabIndex];
			while (v.size() > 3) {
				v.removeElementAt(3);
			}

			if (code < 0) {
				vRowVector = new Vector();
				// Error and empty rows are indented by the width of one wide character so they
				// line up with list entries.
				vRowVector.addElement(makeTextItem(1, false, message,
						5 + this.fontNormal.stringWidth("火"), 1,
						"",	this.fontNormal, this.colorDark, ""));
				v.addElement(makeVectorItem(tabIndex, vRowVector,
						this.rowHeight, this.colorRow));
			} else if (jsonResponse.equals("null")) {
				Vector vTitleItemVector = new Vector();
				vTitleItemVector.addElement(makeTextItem(1, false,
						this.strings[3], 5 + this.fontNormal.stringWidth("火"),
						1, "", this.fontNormal, this.colorDark, ""));
				v.addElement(makeVectorItem(tabIndex, vTitleItemVector,
						this.rowHeight, this.colorRow));
			} else {
				JSONArray jsonArray = new JSONArray(jsonResponse);
				int i;
				for (i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = (JSONObject) jsonArray.get(i);
					vRowVector = new Vector();
					vRowVector.addElement(makeTextItem(1, true,
							jsonObject.getString("title"), 5 + this.fontUnderline
									.stringWidth("火"), 1, "MSGBOX="
									+ jsonObject.getString("code"), this.fontUnderline,
							this.colorAccent, ""));
					v.addElement(makeVectorItem(tabIndex, vRowVector,
							this.rowHeight, this.colorRow));

					Vector vLayoutItem0Vector = new Vector();
					vLayoutItem0Vector.addElement(makeSpacerItem(2,
							this.canvasWidth, 1, this.colorCard));
					v.addElement(makeVectorItem(tabIndex, vLayoutItem0Vector,
							1, this.colorCard));
				}

			}
			// Any code other than -777 refreshes the selection and marks the tab loaded, so later
			// title presses toggle it instead of requesting again.
			if (code != -777) {
				refreshSelection(tabIndex);
				((Object[]) tabs[tabIndex])[3] = new Boolean(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles the gc reply in two ways. While pendingAction is 12 the payload is one comment
	 * thread, shown as a dialog whose left key starts a reply (pending action 13). Otherwise it
	 * rebuilds the comment tab: one GETPL=id link per comment, then a row with the post link and
	 * page links.
	 */
	private void buildCommentRows(int tabIndex, String jsonResponse, int code,
			String message) {
		if (this.pendingAction == 12) {
			if (code < 0) {
				showMessage(message, MODE_MESSAGE);
			} else {
				if (jsonResponse.equals("null")) {
					showMessage(this.strings[50], MODE_MESSAGE);
				} else {
					try {
						JSONArray array = new JSONArray(jsonResponse);
						JSONObject jsonObject = null;
						String uname = "";
						dialogItems = new Vector();
						// Each entry becomes a text row, prefixed with [#floor] when a floor
						// number is given and using strings[55] for an empty name, followed by a 2
						// px bar in the row colour.
						for (int i = 0; i < array.length(); i++) {
							StringBuffer text = new StringBuffer();
							jsonObject = (JSONObject) array.get(i);
							uname = jsonObject.getString("uname");
							if (uname == null || uname.equals(""))
								uname = this.strings[55];
							if (!jsonObject.getString("floorNum").equals("")) {
								text.append("[#" + jsonObject.getString("floorNum")
										+ "]");
							}
							text.append(uname + "：" + jsonObject.getString("content"));
							dialogItems.addElement(makeDialogItem(1,
									text.toString(), colorDark));
							dialogItems.addElement(makeDialogItem(2, "2", this.colorRow));
						}
						dialog = newDialog(this.strings[51],
								this.strings[32], "doing", "cancel",
								"13", "", this.strings[52]);
					} catch (Exception e) {
						showMessage(this.strings[26], MODE_MESSAGE);
					}
				}
			}
			return;
		}

		try {
			Vector vRowVector;
			Vector v = (Vector) this.rows[tabIndex];
			while (v.size() > 3) {
				v.removeElementAt(3);
			}

			int total = 0;
			if (code < 0 || jsonResponse.equals("null")) {

			} else {
				JSONArray jsonArray = new JSONArray(jsonResponse);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = (JSONObject) jsonArray.get(i);
					// total is the overall number of comments; the last element's value wins and
					// sets how many page links follow.
					total = Integer.parseInt(jsonObject.getString("total"));
					vRowVector = new Vector();
					String content = jsonObject.getString("content");
					// Shortens a comment that would overrun the row: adds characters while the
					// text plus the width of the marker stays under the screen width, then adds an
					// ellipsis.
					if (fontUnderline.stringWidth(content) + fontUnderline
							.stringWidth("火") + 5 > canvasWidth) {
						int nLength = fontUnderline.stringWidth("火……") + 5;
						StringBuffer buf = new StringBuffer();
						int nCharIndex = 0;
						while (nCharIndex < content.length() && nLength + fontUnderline
								.stringWidth(buf.toString()) < canvasWidth) {
							buf.append(content.substring(nCharIndex, nCharIndex + 1));
							nCharIndex++;
						}
						buf.append("…");
						content = buf.toString();
					}

					vRowVector.addElement(makeTextItem(
							1, true, content,
							fontUnderline.stringWidth("火") + 5, 1, "GETPL="
							+jsonObject.getString("id"), fontUnderline,
							colorAccent, ""
						));

					v.addElement(makeVectorItem(tabIndex, vRowVector,
							rowHeight, colorRow));
					Vector vLayoutItem0Vector = new Vector();
					vLayoutItem0Vector.addElement(makeSpacerItem(2,
							canvasWidth, 1, colorCard));
					v.addElement(makeVectorItem(tabIndex, vLayoutItem0Vector,
							1, colorCard));
				}
			}
			if (sendPlItem == null) {
				sendPlItem = makeTextItem(
					1, true, strings[49],
					fontUnderline.stringWidth("火") + 5, 1,
					"sendPL", fontUnderline,
					colorDark, ""
				);
			}
			vRowVector = new Vector();
			vRowVector.addElement(sendPlItem);
			// x of the first page link: just right of the post link, with 8 px spacing.
			int nPage = fontUnderline.stringWidth(
				"火" + strings[49])
			+5 +3;
			// Five comments per page. Example: total 12 gives 3 pages, links [1], [2] and [3] with
			// actions plPage=0, plPage=5 and plPage=10; links stop early when the next one would
			// reach the right edge.
			int nCount = total / 5;
			if (total % 5 > 0)
				nCount++;
			if (nCount > 0) {
				for (int i = 0; i < nCount; i++) {
					String str = "["+(i+1)+"]";
					if(nPage + fontUnderline.stringWidth(str) + 3 >= 
					canvasWidth) break;
					vRowVector.addElement(makeTextItem(1, true,
							str, nPage, 1, "plPage="
							+i*5, fontUnderline, colorDark, ""));
					nPage += fontUnderline.stringWidth(str)+5; 
				}
			}
			v.addElement(makeVectorItem(tabIndex, vRowVector, rowHeight, colorCard));
			// After a reply, a new comment or a page change, focus goes to the post link; the next
			// paint matches it and gives it its real index.
			if (pendingAction == 13 || pendingAction == 14
					|| pendingAction == 15) {
				selectedItem = makeFocusItem(9999, sendPlItem, 0, 0, tabIndex);
			} else {
				refreshSelection(tabIndex);
				((Object[]) tabs[tabIndex])[3] = new Boolean(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps the last element of a JSON array to newGameName, newGameInfo, newGameLink and imgSize;
	 * returns null for a null payload or a parse failure, which handleResponse treats as no game
	 * data.
	 */
	private static Hashtable parseNewGame(String jsonResponse) {
		Hashtable hashtable = null;
		try {
			if (jsonResponse.equals("null")) {
			} else {
				JSONArray array = new JSONArray(jsonResponse);
				for (int i = 0; i < array.length(); i++) {
					hashtable =new Hashtable();		
					JSONObject jsonObject = (JSONObject) array.get(i);
					hashtable.put("newGameName", jsonObject.getString("title"));
					hashtable.put("newGameInfo", jsonObject.getString("context"));
					hashtable.put("newGameLink", jsonObject.getString("url"));
					hashtable.put("imgSize", jsonObject.getString("size"));					
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return hashtable;
	}

	/**
	 * Rebuilds the player list tab from an array of {name}; names are plain text that cannot take
	 * focus.
	 */
	private void buildNameRows(int nIndex, String jsonResponse, int code,
			String message) {
		try {
			Vector vRowVector;
			Vector v = (Vector) this.rows[nIndex];
			while (v.size() > 3) {
				v.removeElementAt(3);
			}

			if (code < 0) {
				Vector vScoreVector = new Vector();
				vScoreVector.addElement(makeTextItem(1, false,
						message, 5, 1, "", this.fontNormal,
						this.colorDark, ""));
				v.addElement(makeVectorItem(nIndex, vScoreVector,
						this.rowHeight, this.colorRow));
			} else if (jsonResponse.equals("null")) {
				Vector vScoreVector = new Vector();
				vScoreVector.addElement(makeTextItem(1, false,
						this.strings[3], 5 + this.fontNormal.stringWidth("火"),
						1, "", this.fontNormal, this.colorDark, ""));
				v.addElement(makeVectorItem(nIndex, vScoreVector,
						this.rowHeight, this.colorRow));
			} else {
				JSONArray jsonArray = new JSONArray(jsonResponse);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = (JSONObject) jsonArray.get(i);
					vRowVector = new Vector();
					vRowVector.addElement(makeTextItem(1, false,
							jsonObject.getString("name"), 5 + this.fontUnderline
									.stringWidth("火"), 1, null,
							this.fontNormal, this.colorDark, ""));
					v.addElement(makeVectorItem(4, vRowVector,
							this.rowHeight, this.colorRow));

					Vector vLayoutItem0Vector = new Vector();
					vLayoutItem0Vector.addElement(makeSpacerItem(2,
							this.canvasWidth, 1, this.colorCard));
					v.addElement(makeVectorItem(4,
							vLayoutItem0Vector, 1, this.colorCard));
				}

			}
			if (code != -777) {
				refreshSelection(nIndex);
				((Object[]) tabs[nIndex])[3] = new Boolean(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void buildNewsRows(int tabIndex, String jsonDesc, int jsonCode,
			String message) {
		try {
			Vector vRowVector;
			Vector v = (Vector) this.rows[tabIndex];
			while (v.size() > 3) {
				v.removeElementAt(3);
			}

			if (jsonCode < 0) {
				Vector vScoreVector = new Vector();
				vScoreVector.addElement(makeTextItem(1, false,
						message, 5 + this.fontNormal.stringWidth("火"),
						1, "", this.fontNormal, this.colorDark, ""));
				v.addElement(makeVectorItem(tabIndex, vScoreVector,
						this.rowHeight, this.colorRow));
			} else if (jsonDesc.equals("null")) {
				Vector vScoreVector = new Vector();
				vScoreVector.addElement(makeTextItem(1, false,
						this.strings[3], 5 + this.fontNormal.stringWidth("火"),
						1, "", this.fontNormal, this.colorDark, ""));
				v.addElement(makeVectorItem(tabIndex, vScoreVector,
						this.rowHeight, this.colorRow));
			} else {
				JSONArray jsonArray = new JSONArray(jsonDesc);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = (JSONObject) jsonArray.get(i);
					String title = jsonObject.getString("title");
					String desc = jsonObject.getString("desc");
					vRowVector = new Vector();
					if (desc == null || desc.equals("")) {
						vRowVector.addElement(makeTextItem(1, false,
								title, 5, 1, null, this.fontNormal,
								this.colorDark, ""));
						vRowVector.addElement(makeTextItem(1, true,
								this.strings[45], this.fontNormal
										.stringWidth(title) + 8, 1, "REST",
								this.fontUnderline, this.colorAccent, ""));
					} else if (desc.indexOf("http://") == 0) {
						vRowVector.addElement(makeTextItem(1, true,
								title, 5, 1, desc, this.fontUnderline,
								this.colorAccent, desc));
					} else {
						vRowVector.addElement(makeTextItem(1, true,
								title, 5, 1, "OST",
								this.fontUnderline, this.colorAccent, desc));
					}
					v.addElement(makeVectorItem(tabIndex, vRowVector,
							this.rowHeight, this.colorRow));

					Vector vLayoutItem0Vector = new Vector();
					vLayoutItem0Vector.addElement(makeSpacerItem(2,
							this.canvasWidth, 1, this.colorCard));
					v.addElement(makeVectorItem(tabIndex,
							vLayoutItem0Vector, 1, this.colorCard));
				}

			}
			// After a REST reload the focus handleFocus moved stays put; downItem is cleared so
			// the next paint finds a fresh neighbour below.
			if (jsonCode != -777) {
				if (this.pendingAction != ACTION_REST)
					refreshSelection(tabIndex);
				else
					this.downItem = null;

				((Object[]) tabs[tabIndex])[3] = new Boolean(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * On a userinfo reply carrying a key, stores key and uid, swaps the login fields for read-only
	 * name and masked password rows with a SHOW_PSW toggle, and saves the credentials. Without a
	 * key it shows strings[13]; a negative code shows the server message.
	 */
	private void showUserInfo(String jsonResponse, int code, String message) {
		try {
			if (code >= 0) {
				JSONArray jsonArray = new JSONArray(jsonResponse);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = (JSONObject) jsonArray.get(i);
					this.sessionKey = jsonObject.getString("key");
					this.userId = jsonObject.getString("uid");
				}
				if (this.sessionKey != null && !this.sessionKey.equals("")) {
					Vector v = (Vector) this.rows[0];
					// Keeps the banner row at index 0 and drops the field and register rows.
					while (v.size() > 1) {
						v.removeElementAt(1);
					}
					Vector vNameVector = new Vector();
					vNameVector.addElement(makeTextItem(1, false,
							this.strings[0] + this.userName, 5, 1, null,
							this.fontNormal, this.colorDark, ""));
					v.addElement(makeVectorItem(0, vNameVector, this.rowHeight, -1));
					Vector vPswVector = new Vector();
					vPswVector.addElement(makeTextItem(1, false,
							this.strings[1] + "******", 5, 1, null,
							this.fontNormal, this.colorDark, ""));
					// The toggle's x is measured from the real password, so it stays right of the
					// text when the password is revealed.
					vPswVector.addElement(makeTextItem(1, true, this.strings[11],
							8 + this.fontNormal.stringWidth(this.strings[1] + this.password), 1,
							"SHOW_PSW", this.fontUnderline, this.colorAccent, ""));
					v.addElement(makeVectorItem(0, vPswVector, this.rowHeight, -1));
					CredentialStore.save(this.userName, this.password, this.useAltNet);
					return;
				}
				showMessage(this.strings[13], MODE_MESSAGE);
				return;
			}
			showMessage(message, MODE_MESSAGE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Toggles tab nTabIndex open or closed and recolours its title, white on the accent colour
	 * when open, after closing a different tab that was open; the login and cre tabs never toggle.
	 * Then sets scrollY so the chosen title stays on screen.
	 */
	private void selectTab(int nTabIndex) {
		Vector vAccountVector;
		Vector vInfoVector;
		if (((Boolean) ((Object[]) this.tabs[this.selectedTab])[2])
				.booleanValue()) {
			if ((nTabIndex != this.selectedTab) && (this.selectedTab != 0)
					&& (this.selectedTab != this.tabs.length - 1)) {
				vAccountVector = (Vector) this.rows[this.selectedTab];
				vInfoVector = (Vector) ((Object[]) vAccountVector.elementAt(0))[1];
				((Object[]) vInfoVector.elementAt(0))[7] = (this.colorDark + "");
				((Object[]) vAccountVector.elementAt(0))[3] = (this.colorSubtle + "");
				boolean expanded = ((Boolean) ((Object[]) this.tabs[this.selectedTab])[2])
						.booleanValue();
				((Object[]) this.tabs[this.selectedTab])[2] = new Boolean(
						!expanded);
			}

		}

		this.selectedTab = nTabIndex;
		if ((this.selectedTab != 0)
				&& (this.selectedTab != this.tabs.length - 1)) {
			boolean expanded = ((Boolean) ((Object[]) this.tabs[this.selectedTab])[2])
					.booleanValue();
			((Object[]) this.tabs[this.selectedTab])[2] = new Boolean(
					!expanded);
			vAccountVector = (Vector) this.rows[this.selectedTab];
			vInfoVector = (Vector) ((Object[]) vAccountVector.elementAt(0))[1];
			if (((Boolean) ((Object[]) this.tabs[this.selectedTab])[2])
					.booleanValue()) {
				((Object[]) vInfoVector.elementAt(0))[7] = (this.colorWhite + "");
				((Object[]) vAccountVector.elementAt(0))[3] = (this.colorAccent + "");
			} else {
				((Object[]) vInfoVector.elementAt(0))[7] = (this.colorDark + "");
				((Object[]) vAccountVector.elementAt(0))[3] = (this.colorSubtle + "");
			}
		}

		this.scrollY = 0;
		// When the title would land lower than four rows above the bottom, scroll up by half the
		// screen in rows, rounded up to an even count. Example: height 320 and row 18 give 320 /
		// 18 / 2 = 8, so scrollY becomes -144.
		if ((this.selectedTab - 1) * this.rowHeight + this.topBanner.getHeight() + this.rowHeight * 2 > this.canvasHeight
				- this.rowHeight * 4) {
			int nOffset = this.canvasHeight / this.rowHeight / 2;
			if (nOffset % 2 > 0) {
				nOffset++;
			}
			this.scrollY = (-this.rowHeight * nOffset);
		}
		// Setting the index to 9999 makes handleFocus write the real index on the next paint,
		// after the layout change.
		if (this.selectedItem != null)
			this.selectedItem[0] = "9999";
	}

	/**
	 * Focus record; numbers are stored as strings like every other layout array.
	 */
	private static Object[] makeFocusItem(int focus, Object[] item, int y,
			int rowHeight, int id) {
		Object[] r = { focus + "", item, y + "", rowHeight + "", id + "" };
		return r;
	}

	private static Object[] makeVectorItem(int id, Vector vector, int height,
			int bgColor) {
		Object[] r = { id + "", vector, height + "", bgColor + "" };
		return r;
	}

	/**
	 * Image item: [type 0, not focusable, image, x, vertical align, no action].
	 */
	private static Object[] makeImageItem(int type, Image image, int x,
			int align) {
		Object[] r = { 0 + "", new Boolean(false), image, x + "", align + "", null };
		return r;
	}

	/**
	 * Field item: [3, focusable, label, key, x, box width, box height, box colour, align 1, value
	 * template, font, text colour]; the key also becomes the text box title that commandAction
	 * checks.
	 */
	private static Object[] makeFieldItem(int type, String label, String key,
			int x, int width, int height, int bgColor, String template,
			Font font, int textColor) {
		Object[] r = { 3 + "", new Boolean(true), label, key,
				x + "", width + "", height + "", bgColor + "",
				1 + "", template, font,
				textColor + "", };
		return r;
	}

	/**
	 * Text item: [1, focusable, text, x, align, action, font, colour, extra]; handleFocus
	 * dispatches on the action string, and OST rows keep their message in extra.
	 */
	private static Object[] makeTextItem(int type, boolean focusable,
			String text, int x, int align, String action, Font font,
			int color, String extra) {
		Object[] r = { 1 + "", new Boolean(focusable), text, x + "", align + "",
				action, font, color + "", extra, };
		return r;
	}
	
	/**
	 * Spacer item: [2, x 0, width, height, colour].
	 */
	private static Object makeSpacerItem(int type, int width, int height,
			int color) {
		Object[] r = {2+"", 0+"", width+"", height+"", color+"" };
		return r;
	}

	/**
	 * Frame loop on its own thread: paint, which also applies focus moves, then the pending
	 * action, about every 33 ms. A network action stalls this loop, so start2's own repaints keep
	 * the spinner moving meanwhile.
	 */
	public final void run() {
		while (running) {
			repaint();
			serviceRepaints();
			processPendingAction();
			sleep(33L);
		}
		// Returns the display to the screen that was current when start2 was called.
		display.setCurrent(previousScreen);
	}

	/**
	 * Executes the action recorded by the input handlers: each case posts a request, opens a text
	 * box or hands a URL to the platform, and pendingAction is 0 again at the end.
	 */
	private void processPendingAction() {
		switch (pendingAction) {
		case 1: {
			Vector allTabs;
			// Case 1, full load: finds the tab whose name equals the focused title's text; if that
			// tab needs login, both credentials must be set first, and focus moves to the empty
			// field.
			String itemName = ((Object[]) this.selectedItem[1])[2].toString();
			int selectedId = 0;
			for (int i = 0; i < this.tabs.length; i++) {
				if (itemName.equals(((Object[]) this.tabs[i])[0].toString())) {
					selectedId = i;
					break;
				}
			}
			boolean needLogin = ((Boolean) ((Object[]) this.tabs[selectedId])[4])
					.booleanValue();
			allTabs = new Vector();
			if (needLogin) {
				if (this.userName == null || this.userName.equals("")) {
					showMessage(this.strings[14], MODE_MESSAGE);
					this.selectedItem = makeFocusItem(9999, this.userNameItem,
							0, 0, 0);
					this.scrollY = 0;
				} else if (this.password == null || this.password.equals("")) {
					showMessage(this.strings[15], MODE_MESSAGE);
					this.selectedItem = makeFocusItem(9999, this.passwordItem,
							0, 0, 0);
					this.scrollY = 0;
				} else {
					allTabs = collectRequests(true);
				}
			} else {
				// When no login-only tab is involved, login-only tabs and userinfo are still
				// requested if both credentials are present.
				allTabs = collectRequests(
					(userName != null && !userName.equals(""))
					&& (password != null && !password.equals("")));
			}
			if (allTabs.size() > 0) {
				submitRequest(allTabs);
			}
			break;
		}
		// Case 2, vote: needs name and password, the same as a login-only tab.
		case ACTION_DOSCORE: {
			if (this.userName == null || this.userName.equals("")) {
				showMessage(this.strings[14], MODE_MESSAGE);
				this.selectedItem = makeFocusItem(9999, this.userNameItem,
						0, 0, 0);
				this.scrollY = 0;
			} else if (this.password == null || this.password.equals("")) {
				showMessage(this.strings[15], MODE_MESSAGE);
				this.selectedItem = makeFocusItem(9999, this.passwordItem,
						0, 0, 0);
				this.scrollY = 0;
			} else {
				StringBuffer query =new StringBuffer();
				String requests="";
				// Without a session key the vote also asks for userinfo and the login-only tabs,
				// so one round trip logs in and fills them.
				if (this.userName != null && !this.userName.equals("")) {
					if (this.sessionKey != null && !this.sessionKey.equals("")) {
						query.append("key=" + this.sessionKey);
					} else {
						query.append("u=" + encode(this.userName));
						query.append("&p=" + encode(this.password));
						requests = "userinfo:gameuser:playedgame:plog:";
					}
				}

				query.append("&gameCode=" + this.gameCode);
				query.append("&keytext=" + requests + "doscore");

				// The poll:n action gives the score; for example poll:4 sends score=4.
				String text = ((Object[]) this.selectedItem[1])[5]
						.toString();
				if (text.indexOf("poll:") != -1)
					text = text.substring(5, text.length());
				query.append("&score=" + text);
				
				Hashtable hashtable = postWithRetry(
					serverUrl, query.toString(), "POST");
				int nCode = Integer.parseInt(hashtable.get("code").toString());
				if (nCode == 0) {
				  handleResponse((byte[]) hashtable.get("data"));
				} else {
				  showMessage(this.strings[25]+"("+nCode+")", MODE_MESSAGE);
				}
				this.pendingAction = 0;
			}
			break;
		}	
		case 4: {
			// Case 4: shows the text box handleFocus built and blocks this thread until
			// commandAction stores the value.
			if (this.textBox != null)
				showAndWait(this.textBox);
			break;
		}
		case 5:
			try {
				// platformRequest returns true when the MIDlet must exit before the request can be
				// served, so the MIDlet ends and the loops stop.
				boolean mustExit = midlet.platformRequest(pendingUrl);
				if (mustExit) {
					midlet.notifyDestroyed();
					running = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		// Case 7: game details for the MSGBOX= row in focus, with uid added once a login gave one.
		case ACTION_REST_STOREMSGBOXINFO: {
			String code = ((Object[]) this.selectedItem[1])[5].toString();
			StringBuffer tabBuffer = new StringBuffer();
			
			// Strips MSGBOX= from the action to get the game code.
			tabBuffer.append("gameCode="+code.substring("MSGBOX=".length(),
				code.length()));			

			tabBuffer.append("&ua=" + this.userAgent);
			tabBuffer.append("&cp=" + this.cpId);
			tabBuffer.append("&keytext="+"qgi");
			if (this.userId != null && !this.userId.equals(""))
				tabBuffer.append("&uid=" + this.userId);					
			String requests = tabBuffer.toString();
			
			Hashtable response = postWithRetry(serverUrl, requests, "POST");
			int code1 = Integer.parseInt(response.get("code").toString());
			if (code1 == 0) {
				handleResponse((byte[])response.get("data"));
			}else {
				showMessage(this.strings[25]+"("+code1+")", MODE_MESSAGE);
			}
			this.pendingAction = 0;
			break;
			
		}	
		case 8: {
			// Case 8, register: on the very first request the welcome dialog comes first, and its
			// left key brings this action back.
			if (showWelcomeOnce()) {
				this.pendingAction = 0;
				return;
			}
			CredentialStore.register(midlet, this, gameCode);
			// A non-empty third stored value after register reloads the credentials and runs the
			// full load at once by recursion.
			String registeredKey = CredentialStore.load(midlet, gameCode)[2];
			if (registeredKey != null && !registeredKey.equals("")) {
				loadCredentials();
				showMessage(this.strings[18] + this.spinner, 0);
				this.pendingAction = 1;
				processPendingAction();
			}
			this.selectedItem = null;
			break;
		}
		// Cases 9 and 10 fetch a single key each through submitRequest.
		case ACTION_REST:{
			Vector vrequest = new Vector();
			vrequest.addElement("plog");
			submitRequest(vrequest);		
			break;
		}
		case ACTION_REST_CRE:{
			Vector vrequest = new Vector();
			vrequest.addElement("cre");
			submitRequest(vrequest);		
			break;
		}
		// Case 12 opens one comment; submitRequest adds t=d and the comment id.
		case 12:{
			Vector vrequest = new Vector();
			vrequest.addElement("gc");			
			// userinfo is added only when needsUserInfo finds credentials without a session key.
			if(needsUserInfo())vrequest.addElement("userinfo");			
			showMessage(this.strings[18]+""+this.spinner, 0);			
			submitRequest(vrequest);
			break;	
		}
		case 13:{
			textBox = null;
			// Case 13, reply: blocks in showAndWait for the text, sends it only after OK, and
			// shows strings[53] for empty text.
			textBox = newTextInput("",strings[54] , 100);
			if (textBox != null)
				showAndWait(textBox);	
			if(lastCommand!=null&&lastCommand.equals(okCommand)){
				replyText=textBox.getString();
				if(replyText!=null&&!replyText.equals("")){
					Vector vrequest = new Vector();	
					vrequest.addElement("gc");			
					if(needsUserInfo())vrequest.addElement("userinfo");			
					showMessage(this.strings[18]+""+this.spinner, 0);			
					submitRequest(vrequest);
				}else{
					showMessage(strings[53], MODE_MESSAGE);
				}
			}
			textBox = null;
			break;	
		}
		case 14:{
			// Case 14 posts a new comment the same way, with t=s.
			textBox = newTextInput("",strings[49] , 100);
			if (textBox != null)
				showAndWait(textBox);	
			if(lastCommand!=null&&lastCommand.equals(okCommand)){
				replyText=textBox.getString();
				if(replyText!=null&&!replyText.equals("")){
					Vector vrequest = new Vector();	
					vrequest.addElement("gc");			
					if(needsUserInfo())vrequest.addElement("userinfo");			
					showMessage(this.strings[18]+""+this.spinner, 0);			
					submitRequest(vrequest);
				}else{
					showMessage(strings[53], MODE_MESSAGE);
				}
			}
			textBox = null;
			break;	
		}
		// Case 15 loads the comment page chosen through a plPage= link.
		case 15:{
			Vector vrequest = new Vector();
			vrequest.addElement("gc");			
			if(needsUserInfo())vrequest.addElement("userinfo");			
			showMessage(this.strings[18]+""+this.spinner, 0);			
			submitRequest(vrequest);
			break;	
		}
		default:
		}

		this.pendingAction = 0;
	}

	/**
	 * True only when name and password are both set and no session key exists yet.
	 */
	private boolean needsUserInfo(){
		boolean result = true;
		if((sessionKey!=null && sessionKey.length()>0)
				|| userName==null ||userName.equals("")
				|| password==null ||password.equals("")
				) result=false;
		return result;
	}

	/**
	 * Lists request keys for every tab except cre: all of them when needLogin, otherwise only tabs
	 * not needing login, always skipping the login tab's empty key. cre is added while its tab is
	 * not marked loaded, and with needLogin the list starts with userinfo.
	 */
	private Vector collectRequests(boolean needLogin) {
		Vector requests = new Vector();
		if(needLogin) requests.addElement("userinfo");
		String tabText;
		boolean isLoginTab;
		for (int i = 0; i < this.tabs.length - 1; i++) {
			tabText = ((Object[]) this.tabs[i])[1].toString();
			isLoginTab = ((Boolean) ((Object[]) this.tabs[i])[4]).booleanValue();
			if (tabText != null && !tabText.equals("")) {
				if (needLogin)
					requests.addElement(tabText);
				else if (!isLoginTab)
					requests.addElement(tabText);
			}
		}
		if (!((Boolean) ((Object[]) this.tabs[this.tabs.length - 1])[3])
			.booleanValue())
			requests.addElement("cre");
		return requests;
	}

	/**
	 * Posts with up to three tries: any negative code retries once, a -5 after that retries once
	 * more, and a -3 before any success flips useAltNet before the retry.
	 */
	private Hashtable postWithRetry(String url, String data,
			String method) {

		Hashtable hashtable = null;
		try {
			hashtable = postRequest(url, data);
			int nCode = Integer.parseInt(hashtable.get("code").toString());
			
			if (nCode == -3) {
				if(!connected)
				useAltNet = !useAltNet;
			}
			if (nCode < 0)
				hashtable = postRequest(url, data);
			nCode = Integer.parseInt(hashtable.get("code").toString());
			if (nCode == -5)
				hashtable = postRequest(url, data);
		} catch (Exception e) {
			hashtable.put("code", "-7");
		}
		return hashtable;
	}

	/** A form value as application/x-www-form-urlencoded wants it: UTF-8, all but letters and digits as %XX. */
	private static String encode(String value) {
		StringBuffer buf = new StringBuffer();
		try {
			byte[] bytes = value.getBytes("UTF-8");
			for (int i = 0; i < bytes.length; i++) {
				int b = bytes[i] & 0xff;
				if ((b >= '0' && b <= '9') || (b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z')) {
					buf.append((char) b);
				} else {
					// Example: a space, 0x20, becomes 0x120, hex 120, cut to 20, giving %20; a
					// character taking two UTF-8 bytes gives two %XX groups.
					buf.append('%').append(Integer.toHexString(0x100 + b).substring(1).toUpperCase());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return buf.toString();
	}

	/**
	 * One POST with a form content type; the returned table always has a code: 0 with data, -3
	 * send failed, -4 no response, -6 not 200 or no body, -5 another content type, -8 any other
	 * failure.
	 */
	private Hashtable postRequest(String url, String requestData) {
		Hashtable hashtable = new Hashtable();
		try {
			Hashtable requestHeader = new Hashtable();
			requestHeader.put("Content-Type",
					"application/x-www-form-urlencoded");
			HttpRequest request = new HttpRequest(url, "POST",
					requestData.getBytes("UTF-8"), requestHeader);
			HttpResponse response=new HttpResponse();
			try {
				response = HttpRequest.send(request,useAltNet,"");
			} catch (Exception e) {
				hashtable.put("code", "-3");
				return hashtable;
			}
			if (response == null) {
				hashtable.put("code", "-4");
			} else if (response.getResponseCode() != 200 || response.getData() == null) {
				hashtable.put("code", "-6");
			} else {
				connected = true;
				String contentType = response.getContentType();
				// portal data only arrives under these content types
				if ((contentType.indexOf("audio/midi") != -1)
						|| (contentType.indexOf("image/") != -1)) {
					hashtable.put("code", "0");
					hashtable.put("data", response.getData());
				} else {
					hashtable.put("code", "-5");
				}
			}
		} catch (Exception e) {
			hashtable.put("code", "-8");
		}
		return hashtable;
	}


	/**
	 * Shows the welcome dialog on the first call only and returns true, so callers stop; its left
	 * key replays the current pendingAction through doing, its right key cancels.
	 */
	private boolean showWelcomeOnce() {
		if (showWelcome) {
			showWelcome = false;
			dialogItems = new Vector();
			dialogItems.addElement(makeDialogItem(1,
				strings[48], colorDark));
			
			  dialog = newDialog(
			    strings[30],
			    strings[32],
			    "doing", "cancel", pendingAction + "",
			    "",
			    strings[24]+strings[56]
			);
			return true;
		}
		return false;
	}

	/**
	 * Builds the dialog table and switches the overlay to MODE_DETAIL; each soft key has a label,
	 * an action (doing, cancel, jump_wap or exit) and a value that runSoftKey reads.
	 */
	private static Hashtable newDialog(String lkey, String rkey,
			String lActionKey, String rActionKey, String lAction,
			String rAction, String title) {

		PortalCanvas.listScrollY = 0;
		PortalCanvas.listScrollX = 0;
		Hashtable hashtable = new Hashtable();

		hashtable.put("L_Txt", lkey);
		hashtable.put("R_Txt", rkey); 

		hashtable.put("L_Act", lActionKey);
		hashtable.put("R_Act", rActionKey);

		hashtable.put("L_Value", lAction);
		hashtable.put("R_Value", rAction);
		hashtable.put("title",title);
		overlayMode = MODE_DETAIL;
		return hashtable;
	}

	private static Object[] makeDialogItem(int type, Object value, int color) {
		Object[] r = { type + "", value, color + "" };
		return r;
	}

	/**
	 * Joins the keys with colons into keytext, adds credentials and the comment parameters chosen
	 * by pendingAction, posts, and passes a successful body to handleResponse. Example: keys gc
	 * and userinfo give keytext=gc:userinfo.
	 */
	private void submitRequest(Vector items) {
		if (showWelcomeOnce()) {
			return;
		}
		String tabText = "";
		for (int i = 0; i < items.size(); i++)
			if (tabText.equals(""))
				tabText = items.elementAt(i).toString();
			else
				tabText = tabText + ":" + items.elementAt(i).toString();

		StringBuffer querry = new StringBuffer();
		// A known session key replaces name and password.
		if (this.userName != null && !this.userName.equals("")) {
			if (this.sessionKey != null && !this.sessionKey.equals("")) {
				querry.append("key=" + this.sessionKey);
			} else {
				querry.append("u=" + encode(this.userName));
				querry.append("&p=" + encode(this.password));
			}
		}
		if (pendingAction == 12) {// open a comment
			String code = ((Object[]) this.selectedItem[1])[5].toString();
			querry.append("&t=d");
			querry.append("&oid="+code.substring("GETPL=".length(),code.length()));
		} else if (pendingAction == 13) {// reply to a comment
			String code = ((Object[]) this.selectedItem[1])[5].toString();
			querry.append("&t=r");			
			querry.append("&oid="+code.substring("GETPL=".length(),code.length()));
			querry.append("&cnt="+encode(this.replyText));
		} else if (pendingAction == 14) {// send a comment
			querry.append("&t=s");			
			querry.append("&cnt="+encode(this.replyText));
		} else if (pendingAction == 15) {// comment page
			String pageIndex = ((Object[]) this.selectedItem[1])[5].toString();
			querry.append("&t=v");
			querry.append("&pn="+pageIndex.substring("plPage="
				.length(),pageIndex.length()));			
		} else {
			querry.append("&t=v");
		}
		querry.append("&cp=" + this.cpId);
		querry.append("&ua=" + this.userAgent);
		querry.append("&gameCode=" + this.gameCode);
		querry.append("&keytext=" + tabText);
		String requests = querry.toString();
		Hashtable hashtable = postWithRetry(serverUrl, requests, "POST");
		int nCode = Integer.parseInt(hashtable.get("code").toString());
		if (nCode == 0) {
			handleResponse((byte[])hashtable.get("data"));
		} else {
			showMessage(this.strings[25] + "(" + nCode + ")", MODE_MESSAGE);
		}
		this.pendingAction = 0;
	}

	/**
	 * Maps a reply key to a code: fixed codes 995 to 999 for the non-tab keys, otherwise the index
	 * of the tab with that request key, or -1 when none matches.
	 */
	private int actionCode(String key) {
		int n = -1;
		if (key.equals("userinfo")) {
			return ACTION_USERINFO;
		}
		if (key.equals("doscore")) {
			return ACTION_SCORE;
		}
		if (key.equals("qgi")) {
			return ACTION_SHOWMSG;
		}
		if (key.equals("qwp")) {
			return ACTION_JUMP;
		}
		if (key.equals("cin")) {
			return ACTION_STOREINFO;
		}
		for (int i = 0; i < this.tabs.length; i++) {
			if (((Object[]) this.tabs[i])[1].toString().equals(key)) {
				n = i;
				break;
			}
		}
		return n;
	}

	/**
	 * Reads a reply made of a UTF string with a JSON array of {q, r, d}, then one UTF payload per
	 * entry in the same order, then raw image bytes to the end when the game data has imgSize
	 * above 0. Each payload goes to the builder for its key.
	 */
	private void handleResponse(byte[] byData) {
		int nCount;
		byte[] buf;
		String jsonDesc;
		JSONObject jsonObject;
		// A reply that arrives after start2's timeout has cleared pendingAction is dropped.
		if (this.pendingAction == 0) {
			return;
		}
		try {
			ByteArrayOutputStream bout;
			Hashtable newGameTable = null;
			ByteArrayInputStream byteArrayStream = new ByteArrayInputStream(
				byData);
			DataInputStream dataInputStream = new DataInputStream(byteArrayStream);
			jsonDesc = dataInputStream.readUTF();
			JSONArray jsonArray = new JSONArray(jsonDesc);
			for (int i = 0; i < jsonArray.length(); i++) {			
				jsonObject = (JSONObject) jsonArray.get(i);
				// q names the data, r is its status code and d a message shown on errors.
				int action = actionCode(jsonObject.getString("q"));
				String payload = dataInputStream.readUTF(); 
				int code = Integer.parseInt(jsonObject.getString("r"));
				switch (action) {
				case 1:
				case ACTION_SCORE:
					showScoreRows(action, payload, code,
						jsonObject.getString("d"));
					break;
				case 2:
					buildCommentRows(action, payload, code,
						jsonObject.getString("d"));
					break;
				case 3:
					buildNameRows(action, payload, code,
						jsonObject.getString("d"));
					break;
				case 4:
				case 5:
				case 6:
					buildListRows(action, payload, code,
						jsonObject.getString("d"));
					break;
				case 7:
					buildNewsRows(action, payload, code,
						jsonObject.getString("d"));
					break;
				case 8:
				case ACTION_SHOWMSG:
					jsonObject.getString("d");
					newGameTable = parseNewGame(payload);
					break;
				case ACTION_USERINFO:
					showUserInfo(payload, code,
						jsonObject.getString("d"));
					break;
				default:
					break;
				}
			}

			if (newGameTable == null) {
				// A game details request that returned no game data gets error -9.
				if (this.pendingAction == ACTION_REST_STOREMSGBOXINFO) {
					showMessage(this.strings[25] + "(-9)", MODE_MESSAGE);
				}
				return;
			}

			int imgSize = Integer.parseInt(newGameTable.get("imgSize").toString());
			byte[] bo = null;
			if (imgSize > 0) {
				buf = new byte[256];
				int nCharCount = 0;
				bout = new ByteArrayOutputStream();
				// Reads the remaining bytes through a 256-byte buffer whose write position wraps
				// at 256, until end of stream.
				while ((nCount = dataInputStream.read(buf, nCharCount,
					256 - nCharCount)) >= 0) {
					bout.write(buf, nCharCount, nCount);
					nCharCount += nCount;
					if (nCharCount >= 256) {
						nCharCount = 0;
					}
				}
				bo = bout.toByteArray();
			}
			// During a full load the game becomes the stored recommendation: kept in newGame,
			// written to record 1 and shown in a rebuilt, loaded cre tab. Any other action shows
			// it in a dialog with a jump_wap link instead.
			if (this.pendingAction == 1) {
				 newGame[0]="0";
				 newGame[1]=newGameTable.get("newGameName").toString();
				 newGame[2]=newGameTable.get("newGameLink").toString();
				 newGame[3]=newGameTable.get("newGameInfo").toString();
				 try {
					if(bo!=null)
					newGameImage = Image.createImage(bo, 0, bo.length);
				 }catch (Exception e) {
					e.printStackTrace();
				 }
				 ByteArrayOutputStream byrms = new ByteArrayOutputStream();
				 DataOutputStream outrms = new DataOutputStream(byrms);
				 try {
					outrms.writeUTF(newGame[0]);					
					outrms.writeUTF(newGame[1]);			
					outrms.writeUTF(newGame[2]);
					outrms.writeUTF(newGame[3]);
					readWriteRecord(1,  byrms.toByteArray(), "lakooRms");
					outrms.close();
					byrms.close();
				 }catch (Exception e) {
					e.printStackTrace();
				} 
				buildCreTab();
				((Object[]) this.tabs[actionCode("cre")])[3] = new Boolean(true);		
			} else {
				PortalCanvas.listScrollY = PortalCanvas.listScrollX = 0;
				imageScrollForward = true;
				dialogItems = new Vector();
				try {
					if(bo!=null)
					dialogItems.addElement(makeDialogItem(0, Image.createImage(bo, 0,
						bo.length), colorDark));
				} catch (Exception e) {
					e.printStackTrace();
				}
				dialogItems.addElement(makeDialogItem(1, (newGameTable.get("newGameInfo")
					.toString()), colorDark));
				dialog = newDialog(strings[31],
					strings[32],
					"jump_wap", "cancel",
					newGameTable.get("newGameLink").toString(),
					"",
					newGameTable.get("newGameName").toString()
				);
			}
			dataInputStream.close();
			byteArrayStream.close();
			this.downItem = null;
		} catch (Exception e) {
			showMessage(this.strings[27] + "(-7)", MODE_MESSAGE);
			return;
		}
	}

	/**
	 * Draws the tab list (unless compact mode hides it behind a dialog), the message box, the
	 * dialog, the footer and the scroll arrows. Drawing the list also counts focusable items and
	 * calls handleFocus, so pending focus moves take effect here.
	 */
	protected final void paint(Graphics g) {
		Object[] row;
		if (!this.compactLayout || overlayMode != MODE_DETAIL) {
			this.paintY = 0;
			g.setClip(0, 0, this.canvasWidth, this.canvasHeight);
			fillBand(g, colorCard, 0, this.canvasWidth, this.canvasHeight + 30);
			this.focusCount = 0;
			
			for (int i = 0; i < this.rows.length; i++) {
				if (this.rows[i] == null) {
					continue;
				}
				Vector items = (Vector) this.rows[i];
				int rowCounts = items.size();
				// A collapsed tab paints only its first two rows.
				boolean expanded = ((Boolean) ((Object[]) this.tabs[i])[2])
						.booleanValue();
				if (!expanded && rowCounts > 2)
					rowCounts = 2;
				int rowId;
				int rowColor;
				for (int k = 0; k < rowCounts; k++) {
					Object[] row1 = (Object[]) items.elementAt(k);
					rowId = Integer.parseInt(row1[0].toString());
					rowColor = Integer.parseInt(row1[3].toString());
					int rowH = Integer.parseInt(row1[2].toString());

					fillBand(g, rowColor, 
					this.scrollY + this.paintY, this.canvasWidth, rowH);   
						      
					Vector columns = (Vector) row1[1];
					for (int l = 0; l < columns.size(); l++) {
						Object[] item = (Object[]) columns.elementAt(l);
						int itemId = Integer.parseInt(item[0].toString());
						// Focusable items are counted even when off screen, so focus numbers stay
						// stable while scrolling; only items in the band above the footer are
						// drawn and so reach handleFocus.
						if ((itemId == 0) || (itemId == 1) || (itemId == 3)) {
							boolean focusable = ((Boolean) item[1])
									.booleanValue();
							if (focusable)
								this.focusCount += 1;
						}
						if ((this.scrollY + this.paintY >= this.canvasHeight
								- this.rowHeight)
								|| (this.scrollY + this.paintY + rowH <= 0))
							continue;
						switch (itemId) {
						case 0:
							paintImageItem(g, rowId, rowH, item);
							break;
						case 1:
							paintTextItem(g, rowId, rowH, item);
							break;
						case 2:
							paintLayoutItem(g, item);
							break;
						case 3:
							paintFieldItem(g, rowId, rowH, item);
							break;
						default:
							break;
						}
					}

					this.paintY += rowH;
				}
			}

		}

		// Progress messages use mode 0 and stay up only while pendingAction is above 0;
		// MODE_MESSAGE keeps them until a key or tap.
		if ((this.pendingAction > 0) || (overlayMode == MODE_MESSAGE)) {
			g.setFont(this.fontNormal);
			g.setColor(0x333333);
			g.fillRect((this.canvasWidth - this.messageWidth) / 2 - 5,
					(this.canvasHeight - this.messageHeight) / 2 - 3,
					this.messageWidth + 10,
					this.messageHeight + 3 + 3);
			g.setColor(this.colorWhite);
			for (int j = 0; j < this.messageLines.length; j++)
				g.drawString(
						this.messageLines[j],
						(this.canvasWidth - this.messageWidth) / 2,
						(this.canvasHeight - this.messageHeight) / 2
								+ this.rowHeight
								* j
								+ (this.rowHeight - this.fontNormal.getHeight())
								/ 2, 0);
		}
		if (overlayMode == MODE_DETAIL) {
			String Left_Txt = dialog.get("L_Txt")
					.toString();
			String Right_Txt = dialog.get("R_Txt")
					.toString();
			
			g.setFont(this.fontBold);

			// Dialog frame: a header row above the panel, the panel, and a soft-key row below it,
			// inside a 2 to 3 px border.
			g.setColor(colorPanel);
			g.fillRect(this.panelX - 2,
			this.panelY -3 - rowHeight,
			this.panelWidth + 2 + 2,
			this.panelHeight + 2 + 2 + rowHeight + rowHeight + 3);

			g.setColor(this.colorCard);
			g.fillRect(this.panelX, this.panelY, this.panelWidth,
					this.panelHeight);
			g.drawRect(this.panelX, this.panelY + this.panelHeight + 1,
					this.panelWidth / 2, this.rowHeight);
			g.drawRect(
				this.panelX + this.panelWidth / 2,
				this.panelY + this.panelHeight + 1,
					this.panelWidth / 2 - 1,
					this.rowHeight);
			g.drawRect(this.panelX, this.panelY - this.rowHeight - 1,
					this.panelWidth - 1, this.rowHeight - 1);

			g.drawString(Left_Txt,
					this.panelX
							+ (this.panelWidth / 2 - this.fontBold
									.stringWidth(Left_Txt)) / 2,
					this.panelY +this.panelHeight + 1 + (this.rowHeight - this.fontBold.getHeight()) / 2,
					0);

			g.setFont(this.fontNormal);

			g.drawString(
				Right_Txt,
				this.panelX
							+ (this.panelWidth / 2 - this.fontBold
								.stringWidth(Right_Txt)) / 2
							+ this.panelWidth / 2,
						this.panelY
								+ this.panelHeight
								+ 1
								+ (this.rowHeight - this.fontBold
										.getHeight()) / 2,
						0);
			
			g.setClip(this.panelX,this.panelY - this.rowHeight - 1,this.panelWidth-1,
			this.rowHeight-1);
			g.setFont(this.fontBold);
			// A title too wide for the panel slides 2 px per frame between its two ends.
			if(fontBold.stringWidth(detailTitle)<panelWidth){
				g.drawString(detailTitle,panelX+(panelWidth-fontBold.stringWidth(detailTitle))/2,panelY - rowHeight-1+(rowHeight-fontBold.getHeight())/2,0);
			}else{
				g.drawString(detailTitle,panelX+4+marqueeOffset,panelY - rowHeight - 1+(rowHeight-fontBold.getHeight())/2,0);
				if (this.marqueeForward) {
					this.marqueeOffset -= 2;
					if (this.marqueeOffset + this.fontBold
						.stringWidth(detailTitle) < this.panelWidth - 4)
						this.marqueeForward = !this.marqueeForward;
				} else {
					this.marqueeOffset += 2;
					if (this.marqueeOffset >= 0)
						this.marqueeForward = !this.marqueeForward;
				}
			}
					
			g.setClip(this.panelX,this.panelY ,this.panelWidth,panelHeight);

			detailTitle = dialog.get("title").toString();
			int offset = 0;
			g.setFont(this.fontNormal);
		
			for (int i = 0; i < dialogItems.size(); i++) {
				row = (Object[]) dialogItems.elementAt(i);
				int nItemType = Integer.parseInt(row[0].toString());
				int color =0;
				switch (nItemType) {
				case 0: {
					Image image = (Image) row[1];
					// An image wider than the panel pans 2 px per frame between its two edges.
					g.drawImage(image,
						PortalCanvas.listScrollX
								+ this.panelX
								+ 4, offset
								+ PortalCanvas.listScrollY
								+ this.panelY
								+ 2, 0);
					offset += image.getHeight();
					if (image.getWidth() + 4 <= this.panelWidth)
						break;
					if (this.imageScrollForward) {
						PortalCanvas.listScrollX -= 2;
						if (PortalCanvas.listScrollX + image.getWidth()
								+ 4 < this.panelWidth - 4)
							this.imageScrollForward = !this.imageScrollForward;
						break;
					}
					PortalCanvas.listScrollX += 2;
					if (PortalCanvas.listScrollX >= 0)
						this.imageScrollForward = !this.imageScrollForward;
					break;
				}
				case 1: {
					color = Integer.parseInt(row[2].toString());
					g.setColor(color);
					// Each text item is wrapped to the panel width, one rowHeight per line.
					String[] br = wrapText(row[1].toString(),
						this.fontNormal, this.panelWidth - 4);
					for (int j = 0; j < br.length; j++) {
						g.drawString(br[j],
							this.panelX + 4,
							PortalCanvas.listScrollY + this.panelY + offset
							+ (this.rowHeight - this.fontNormal.getHeight()) / 2,
							0);

						offset += this.rowHeight;
					}
					break;
				}
				case 2: {
					color = Integer.parseInt(row[2].toString());
					g.setColor(color);
					int h = Integer.parseInt(row[1].toString());
					g.fillRect(this.panelX + 2, offset
							+ PortalCanvas.listScrollY + this.panelY, this.panelWidth - 4, h);
					offset += h;
					break;
				}
				default:
					break;
				}
			}
			// Total content height, which stops DOWN from scrolling past the end.
			this.contentHeight = offset;
		}
		this.lastPaintY = this.paintY;

		g.setColor(colorPanel);
		g.fillRect(0, this.canvasHeight - this.rowHeight, this.canvasWidth,
				this.rowHeight);
		g.setFont(this.fontNormal);
		g.setColor(colorWhite);
		String tip = this.strings[32];
		switch (tabIndex) {
		case 1: {
			tip = this.strings[33];
			break;
		}
		case 2: {
			tip = this.strings[39];
			break;
		}
		default:
			break;
		}
		g.drawString(tip, 5, this.canvasHeight - this.rowHeight
				+ (this.rowHeight - this.fontNormal.getHeight()) / 2,
				0);
		g.drawString(
				this.cpName,
				this.canvasWidth - 5 - this.fontNormal.stringWidth(this.cpName),
				this.canvasHeight - this.rowHeight
						+ (this.rowHeight - this.fontNormal.getHeight()) / 2,
				0);
		
		int scroll = 0;
		int downArrowY = 0;
		int visible = 0;
		int drawY = 0;
		int bottomLimit = 0;

		// Picks the scroll state for the arrows: the tab list normally, the panel during a dialog;
		// a scroll below 0 draws the up arrow and content past the bottom draws the down arrow.
		switch (overlayMode) {

		case 0:
			scroll = this.scrollY;
			visible = this.lastPaintY;
			bottomLimit = this.canvasHeight - this.rowHeight;
			drawY = 0;
			downArrowY = this.canvasHeight - this.rowHeight - 7;
			break;

		case MODE_DATALIST:
			scroll = PortalCanvas.listScrollY;
			visible = 0;
			bottomLimit = this.panelHeight;
			drawY = this.panelY;
			downArrowY = this.panelY + bottomLimit - 7;
			break;

		case MODE_DETAIL:
			scroll = PortalCanvas.listScrollY;
			visible = this.contentHeight;
			bottomLimit = this.panelHeight;
			drawY = this.panelY;
			downArrowY = this.panelY + bottomLimit - 7;
			break;

		default:
			break;
		}

		// Once per blinkInterval a single frame draws both arrows 6 px inward, giving a short
		// jump.
		if (System.currentTimeMillis() - this.lastBlinkTime > this.blinkInterval) {
			drawY += 6;
			downArrowY -= 6;
			this.lastBlinkTime = System.currentTimeMillis();
		} else if (System.currentTimeMillis() - this.lastBlinkTime > this.blinkInterval) {
			this.lastBlinkTime = System.currentTimeMillis();
		}
		if (scroll < 0) { 

			int centerX = this.canvasWidth / 2;
			int leftX = this.canvasWidth / 2 - 7;
			int rightX = this.canvasWidth / 2 + 7;
			int topY = drawY;
			int bottomY = drawY + 7;

			// Same fill and outline colours as the score stars.
			g.setColor(16777062);
			g.fillTriangle(centerX, topY, leftX, bottomY, rightX, bottomY);

			g.setColor(10066176);
			g.drawLine(centerX, topY, leftX, bottomY);
			g.drawLine(centerX, topY, rightX, bottomY);
			g.drawLine(rightX, bottomY, leftX, bottomY);
		}

		if (scroll + visible > bottomLimit) {

			int centerX = this.canvasWidth / 2;
			int leftX = this.canvasWidth / 2 - 7;
			int rightX = this.canvasWidth / 2 + 7;
			int topY = downArrowY;
			int bottomY = downArrowY + 7;


			g.setColor(16777062);
			g.fillTriangle(leftX, topY, rightX, topY, centerX, bottomY);

			g.setColor(10066176);
			g.drawLine(leftX, topY, rightX, topY);
			g.drawLine(rightX, topY, centerX, bottomY);
			g.drawLine(leftX, topY, centerX, bottomY);
		}

	}

	/**
	 * Spacers fill from their own x at the current row's y.
	 */
	private void paintLayoutItem(Graphics g, Object[] rowItems) {
		int color = Integer.parseInt(rowItems[4].toString());
		g.setColor(color);
		int x = Integer.parseInt(rowItems[1].toString());
		int width = Integer.parseInt(rowItems[2].toString());
		int height = Integer.parseInt(rowItems[3].toString());
		g.fillRect(x, this.scrollY + this.paintY, width, height);
	}

	/**
	 * A negative colour means no background, as for rows built with -1.
	 */
	private static void fillBand(Graphics g, int color, int y, int w, int h) {
		if (color < 0)
			return;
		g.setColor(color);
		g.fillRect(0, y, w, h);
	}

	/**
	 * Draws a text item and registers it for focus. A focused TITLE gets a full-width band, panel
	 * colour when its tab is open, and scrolls when too wide; any other focused item gets a
	 * highlight box.
	 */
	private void paintTextItem(Graphics g, int rowId, int rowH, Object[] item) {
		boolean focusable = ((Boolean) item[1]).booleanValue();
		Font font = (Font) item[6];
		int y = this.paintY
				+ alignOffset(Integer.parseInt(item[4].toString()), rowH,
						font.getHeight());
		int color = Integer.parseInt(item[7].toString());
		int x = Integer.parseInt(item[3].toString());
		String msg = item[2].toString();
		msg = CredentialStore.replace(msg, "${GAME}", this.gameName);
		handleFocus(1, focusable, item, y, rowH, rowId);
		boolean marquee = false;
		if ((this.selectedItem != null) && (item == this.selectedItem[1])) {
			if (item[5].toString().equals("TITLE")) {
				boolean bExpanded = ((Boolean) ((Object[]) this.tabs[rowId])[2])
						.booleanValue();
				if ((bExpanded) && (rowId != this.tabs.length - 1)) {
					fillBand(g, colorPanel, this.scrollY + this.paintY,
							this.canvasWidth, rowH);
					color = this.colorWhite;
				} else {
					fillBand(g, this.colorMuted, this.scrollY + this.paintY,
							this.canvasWidth, rowH);
					color = colorDark;
				}
				marquee = true;
			} else {
				g.setColor(colorFocusBg);
				g.fillRect(x - 1, this.scrollY + y - 1,
						font.stringWidth(msg) + 2, font.getHeight() + 2);
				g.setColor(colorFocusBorder);
				g.drawRect(x - 1, this.scrollY + y - 1,
						font.stringWidth(msg) + 2, font.getHeight() + 2);
			}
		}
		
		g.setFont(font);
		g.setColor(color);
		if (marquee) {
			if (x + font.stringWidth(msg) > this.canvasWidth) {
				if (this.scrollForward) {
					this.textScrollX--;
					if (this.textScrollX + x + font.stringWidth(msg) < this.canvasWidth - 10)
						this.scrollForward = false;
				} else {
					this.textScrollX++;
					if (this.textScrollX > 0)
						this.scrollForward = true;
				}
			}
			g.drawString(msg, this.textScrollX + x, this.scrollY + y, 0);
		} else {
			g.drawString(msg, x, this.scrollY + y, 0);
		}
	}

	/**
	 * Draws a label and an input box after it, filled with the focus colour when focused. The
	 * value is the template with its ${username} and ${password} tokens handed to
	 * CredentialStore.replace; a set password always shows as six asterisks.
	 */
	private void paintFieldItem(Graphics g, int rowId, int rowH, Object[] item) {
		boolean focusable = ((Boolean) item[1]).booleanValue();
		String label = item[2].toString();
		String keyName = item[3].toString();
		int x = Integer.parseInt(item[4].toString());
		int fieldWidth = Integer.parseInt(item[5].toString());
		int fieldHeight = Integer.parseInt(item[6].toString());
		int fieldColor = Integer.parseInt(item[7].toString());
		int align = Integer.parseInt(item[8].toString());
		String defaultValue = item[9].toString();
		Font font = (Font) item[10];
		int nColor = Integer.parseInt(item[11].toString());
		String value = CredentialStore.replace(defaultValue, "${username}", this.userName);
		value = CredentialStore.replace(value, "${password}", this.password);
		int y = this.paintY + alignOffset(align, rowH, rowH);
		handleFocus(3, focusable, item, y, rowH, rowId);
		g.setColor(fieldColor);
		if ((this.selectedItem != null) && (item == this.selectedItem[1])) {
			g.setColor(colorFocusBorder);
		}
		g.fillRect(x + font.stringWidth(label) + 2, this.scrollY + y, fieldWidth, fieldHeight);
		g.setColor(colorDark);
		g.drawRect(x + font.stringWidth(label) + 2, this.scrollY + y, fieldWidth, fieldHeight);
		int nLabelY = this.paintY + alignOffset(align, rowH, font.getHeight());

		g.setFont(font);
		g.setColor(nColor);
		g.drawString(label, x, this.scrollY + nLabelY, 0);
		if (keyName.equals("password")) {
			if ((this.password != null) && (!this.password.equals(""))) {
				g.drawString("******", x + font.stringWidth(label) + 5,
						this.scrollY + nLabelY, 0);
			} else {
				g.drawString("", x + font.stringWidth(label) + 5, this.scrollY
						+ nLabelY, 0);
			}
		} else {
			g.drawString(value, x + font.stringWidth(label) + 5, this.scrollY
					+ nLabelY, 0);
		}
	}

	/**
	 * Draws an image item and a border when it has focus.
	 */
	private void paintImageItem(Graphics g, int rowId, int rowH, Object[] rowItem) {
		boolean focusable = ((Boolean) rowItem[1]).booleanValue();
		Image image = (Image) rowItem[2];
		int y2 = this.paintY
				+ alignOffset(Integer.parseInt(rowItem[4].toString()), rowH, image
						.getHeight());
		int x = Integer.parseInt(rowItem[3].toString());
		handleFocus(0, focusable, rowItem, y2, rowH, rowId);
		g.drawImage(image, x, this.scrollY + y2, 0);
		if (this.selectedItem != null && rowItem == this.selectedItem[1]) {
			g.setColor(colorFocusBorder);
			g.drawRect(x, this.scrollY + y2, image.getWidth(), image.getHeight());
		}
	}

	/**
	 * Wraps the message to three quarters of the screen width and sizes the box from the widest
	 * line; on a 240 px screen lines wrap at 180 px.
	 */
	private void showMessage(String message, int mode) {
		this.messageLines = wrapText(message, this.fontNormal, this.canvasWidth
				/ 4 * 3);
		this.messageWidth = 0;
		this.messageHeight = 0;
		for (int i = 0; i < this.messageLines.length; i++) {
			int lineWidth = this.fontNormal.stringWidth(this.messageLines[i]);
			if (lineWidth > this.messageWidth) {
				this.messageWidth = lineWidth;
			}
		}
		this.messageHeight = (this.rowHeight * this.messageLines.length);
		overlayMode = mode;
	}

	/**
	 * Runs for each drawn item during paint. A focusable item becomes the first selection,
	 * refreshes the selection's index and position, or is kept as the neighbour one index above or
	 * below. A pending move then goes to that neighbour when it is this item, or scrolls one step;
	 * fire on the focused item runs its action.
	 */
	private void handleFocus(int type, boolean focusable, Object[] item, int y,
			int rowH, int nIndex) {
		if (focusable) {
			if (this.selectedItem == null) {
				this.selectedItem = makeFocusItem(this.focusCount, item, y,
						rowH, nIndex);
			} else if (this.selectedItem[1].equals(item)) {
				this.selectedItem[0] = (this.focusCount + "");
				this.selectedItem[2] = (y + "");
				this.selectedItem[3] = (rowH + "");
				this.selectedItem[4] = (nIndex + "");
			}
			if (this.selectedItem != null) {
				if (Integer.parseInt(this.selectedItem[0].toString()) + 1 == this.focusCount) {
					if (this.downItem == null)
						this.downItem = makeFocusItem(this.focusCount, item, y,
								rowH, nIndex);
				}

				if (this.downItem != null) {
					if (Integer.parseInt(this.selectedItem[0].toString()) + 1 != Integer
							.parseInt(this.downItem[0].toString()))
						this.downItem = null;
				}
				if (Integer.parseInt(this.selectedItem[0].toString()) - 1 == this.focusCount) {
					if (this.upItem == null) {
						this.upItem = makeFocusItem(this.focusCount, item, y,
								rowH, nIndex);
					}
				}
				if (this.upItem != null) {
					if (Integer.parseInt(this.selectedItem[0].toString()) - 1 != Integer
							.parseInt(this.upItem[0].toString()))
						this.upItem = null;
				}
			}
		}
		// With no neighbour below, scroll down only while the list still reaches past two rows
		// above the bottom.
		if (this.pendingMove == this.moveDown) {
			if (this.downItem != null) {
				if (this.downItem[1].equals(item)) {
					this.selectedItem = makeFocusItem(this.focusCount, item, y,
							rowH, nIndex);
					this.pendingMove = 0;
					this.downItem = null;
					this.upItem = null;
				}
			} else {
				if (this.scrollY + this.lastPaintY > this.canvasHeight
						- this.rowHeight * 2) {
					this.scrollY -= this.scrollStep;
					this.pendingMove = 0;
					this.downItem = null;
					this.upItem = null;
				}
			}
		}
		if (this.pendingMove == this.moveUp) {
			if (this.upItem != null) {
				if (this.upItem[1].equals(item)) {
					this.selectedItem = makeFocusItem(this.focusCount, item, y,
							rowH, nIndex);
					this.pendingMove = 0;
					this.downItem = null;
					this.upItem = null;
				}
			} else {
				// Up without a neighbour scrolls toward 0 and clamps there; the move is cleared
				// even at the top.
				if (this.scrollY < 0) {
					this.scrollY += this.scrollStep;
					this.downItem = null;
					this.upItem = null;
				}
				if (this.scrollY > 0)
					this.scrollY = 0;
				this.pendingMove = 0;
			}
		}
		// The rest runs only for a fire on the item being drawn.
		if ((this.pendingMove != this.fire)
				|| ((this.selectedItem == null) || (!this.selectedItem[1]
						.equals(item)))) {
			return;
		}
		switch (type) {
		case 0:

			break;
		case 1: {
			String action = ((Object[]) this.selectedItem[1])[5].toString();
			// A title of a tab not loaded yet starts the full load (action 1) instead of opening
			// it.
			if (action.equals("TITLE")) {
				boolean loaded = ((Boolean) ((Object[]) this.tabs[nIndex])[3])
						.booleanValue();
				if (!loaded) {
					showMessage(this.strings[18] + "" + this.spinner, 0);
					this.pendingAction = 1;
				} else {
					selectTab(Integer.parseInt(this.selectedItem[4].toString()));
				}
			} else if (action.equals("REST")) {
				// Focus moves to the neighbour above first, since the REST link is replaced by the
				// reload.
				this.selectedItem = this.upItem;
				showMessage(this.strings[18] + "" + this.spinner, 0);
				this.pendingAction = ACTION_REST;
			} else if (action.equals("REST_CRE")) {
				showMessage(this.strings[18] + "" + this.spinner, 0);
				// REST_CRE runs the full load while the score tab is closed, otherwise only the
				// cre request.
				boolean showed = ((Boolean) ((Object[]) this.tabs[actionCode("loadscore")])[2])
						.booleanValue();
				if (!showed) {
					this.pendingAction = 1;
				} else {
					this.pendingAction = ACTION_REST_CRE;
				}
			} else if (action.equals("SHOW_PSW")) {
				Vector v = (Vector) this.rows[0];
				Vector vAccountVector = null;
				vAccountVector = (Vector) ((Object[]) v
						.elementAt(2))[1];
				String text = ((Object[]) vAccountVector.elementAt(0))[2].toString();
				// Masked text is recognised by the asterisks after the label.
				if (text.indexOf("****") > 0) {
					((Object[]) vAccountVector.elementAt(0))[2] = this.strings[1]
							+ this.password;
					((Object[]) vAccountVector.elementAt(1))[2] = this.strings[12];
				} else {
					((Object[]) vAccountVector.elementAt(0))[2] = this.strings[1]
							+ "******";
					((Object[]) vAccountVector.elementAt(1))[2] = this.strings[11];
				}
			} else if (action.equals("REG_ID")) {
				showMessage(this.strings[36], 0);
				this.pendingAction = 8;
			} else if (action.equals("OST")) {
				String msg = ((Object[]) this.selectedItem[1])[8].toString();
				if (msg.length() > 0)
					showMessage(msg, MODE_MESSAGE);
			} else if (action.indexOf("MSGBOX=") == 0) {
				showMessage(this.strings[18] + "" + this.spinner, 0);
				this.pendingAction = ACTION_REST_STOREMSGBOXINFO;
			} else if (action.indexOf("http://") == 0) {
				openUrl(action);
			} else if (action.indexOf("poll:") != -1) {
				showMessage(this.strings[34] + "" + this.spinner, 0);
				this.pendingAction = ACTION_DOSCORE;
			} else if (action.endsWith("upPhoneMumber")) {
				showMessage(this.strings[35] + "" + this.spinner, 0);
				this.pendingAction = ACTION_DOLOGIN_GETPHONE;
			}else if (action.indexOf("GETPL=") !=-1) {
				showMessage(this.strings[18] + "" + this.spinner, 0);
				this.pendingAction = 12;
			}else if (action.equals("sendPL")) {
				this.pendingAction = 14;
			}else if (action.indexOf("plPage=") !=-1) {
				this.pendingAction = 15;
			}
			this.pendingMove = 0;
			return;
		}
		case 3: {
			showMessage(this.strings[36], 0);
			// A field opens a text box titled with its key, at most 12 characters, prefilled with
			// the current value; pending action 4 shows it from the run thread.
			String defaultText = ((Object[]) this.selectedItem[1])[9]
					.toString();
			defaultText = CredentialStore.replace(defaultText,
				"${username}", this.userName);
			String msg = CredentialStore.replace(defaultText,
				"${password}", this.password);

			this.textBox = newTextInput(msg,
				((Object[]) this.selectedItem[1])[3]
						.toString(), 12);
			this.pendingAction = 4;
			this.pendingMove = 0;
			break;
		}
		default:
			break;
		}

	}

	/**
	 * Vertical offset inside a row: 0 top, 1 centre, 2 bottom. Example: row 18, text 14 and centre
	 * give 2.
	 */
	private static int alignOffset(int align, int rowH, int itemH) {
		int nOffset = 0;
		switch (align) {
		case 0:
			nOffset = 0;
			break;
		case 1:
			nOffset = (rowH - itemH) / 2;
			break;
		case 2:
			nOffset = rowH - itemH;
			break;
		default:
			break;
		}
		return nOffset;
	}

	
	/**
	 * Taps are ignored while an action runs and any tap closes a message. In a dialog the two
	 * halves of the bottom row are the soft keys, and a tap on the header or panel toggles compact
	 * mode; otherwise the footer's left label exits and the right name opens cpUrl.
	 */
	protected final void pointerPressed(int x, int y) {
		if (this.pendingAction > 0) {
			return;
		}
		if (overlayMode == MODE_MESSAGE) {
			overlayMode = 0;
			return;
		}

		if (overlayMode == MODE_DETAIL) {
			if ((x > this.panelX) && (x < this.panelX + this.panelWidth / 2)
					&& (y > this.panelY + this.panelHeight)
					&& (y < this.panelY + this.panelHeight + this.rowHeight)) {
				runSoftKey("left");
				return;
			}
			if ((x > this.panelX + this.panelWidth / 2)
					&& (x < this.panelX + this.panelWidth)
					&& (y > this.panelY + this.panelHeight)
					&& (y < this.panelY + this.panelHeight + this.rowHeight)) {
				runSoftKey("right");
				return;
			}
			if ((x > this.panelX) && (x < this.panelX + this.panelWidth)
					&& (y > this.panelY - this.rowHeight)
					&& (y < this.panelY + this.panelHeight)) {
				this.compactLayout = (!this.compactLayout);
				layoutPanels();
			}

			return;
		}

		if ((x >= 0)
				&& (x <= this.fontNormal.stringWidth(this.strings[39]))
				&& (y >= this.canvasHeight - this.rowHeight)) {
			running = false;
			return;
		}
		if ((x >= this.canvasWidth - this.fontNormal.stringWidth(this.cpName) - 5)
				&& (x <= this.canvasWidth)
				&& (y >= this.canvasHeight - this.rowHeight)) {
			openUrl(this.cpUrl);
			return;
		}
	}

	/**
	 * Runs a dialog soft key; any pos other than right means the left key. doing sets
	 * pendingAction to the value for the run loop, jump_wap opens the value as a URL, and exit
	 * stops the loops.
	 */
	private void runSoftKey(String pos) {
		String action = null;
		String value = null;
		if (pos.equals("right")) {
			action = dialog.get("R_Act")
					.toString();
			value = dialog.get("R_Value")
					.toString();
		} else {
			action = dialog.get("L_Act")
					.toString();
			value = dialog.get("L_Value")
					.toString();
		}
		if (action.equals("doing")) {
			this.pendingAction = Integer.parseInt(value);
			overlayMode = 0;
			dialogItems = null;
			dialog = null;
		} else if (action.equals("cancel")) {
			overlayMode = 0;
			dialogItems = null;
			dialog = null;
		} else if (action.equals("jump_wap")) {
		    openUrl(value);
		    dialogItems = null;
		    dialog = null;
		} else if (action.equals("exit")) {
			overlayMode = 0;
			running = false;
		}
	}

	/**
	 * Keys only set state: pendingMove for navigation, or dialog scrolling and soft keys; the work
	 * happens in paint and in the run loop.
	 */
	protected final void keyPressed(int keyCode) {
		if (this.pendingAction > 0) {
			return;
		}
		if (overlayMode == MODE_MESSAGE) {
			overlayMode = 0;
			return;
		}
		if (overlayMode == MODE_DETAIL) {
			if (keyCode == this.leftKeyCode) {
				runSoftKey("left");
				return;
			}

			if (keyCode == this.rightKeyCode) {
				runSoftKey("right");
				return;
			}

			if (keyCode == KEY_POUND) {
				this.compactLayout = (!this.compactLayout);
				layoutPanels();
			}

			switch (getGameAction(keyCode)) {
			case Canvas.UP:
				if (PortalCanvas.listScrollY < 0) {
					PortalCanvas.listScrollY += this.rowHeight;
					return;
				}
				break;
			case Canvas.LEFT:
				return;
			case Canvas.RIGHT:
				return;
			case Canvas.DOWN:
				// DOWN scrolls one row while content extends below the panel; UP scrolls back
				// until 0.
				if (PortalCanvas.listScrollY + this.contentHeight > this.panelHeight) {
					PortalCanvas.listScrollY -= this.rowHeight;
					return;
				}
				break;
			case Canvas.FIRE:
				// FIRE acts as the left soft key.
				runSoftKey("ok");
				break;
			default:
				break;
			}
			return;
		}

		if (keyCode == this.leftKeyCode) {
			running = false;
			return;
		}

		if (keyCode == this.rightKeyCode) {
			openUrl(this.cpUrl);
			return;
		}
		this.textScrollX = 0;
		int gameAction = getGameAction(keyCode);
		switch (gameAction) {
		case Canvas.UP:
			this.pendingMove = this.moveUp;
			return;
		case Canvas.LEFT:
		case Canvas.RIGHT: {
			// On a title, LEFT closes an open tab and RIGHT opens a closed one by firing it;
			// elsewhere LEFT and RIGHT move like UP and DOWN.
			boolean atTitle = ((Object[]) this.selectedItem[1])[5].toString()
					.equals("TITLE");
			if (atTitle) {
				int selectedId = Integer.parseInt(this.selectedItem[4].toString());
				boolean expanded = ((Boolean) ((Object[]) this.tabs[selectedId])[2])
						.booleanValue();
				if ((expanded) && (gameAction == Canvas.LEFT)) {
					this.pendingMove = this.fire;
					return;
				}
				if ((!expanded) && (gameAction == Canvas.RIGHT)) {
					this.pendingMove = this.fire;
					return;
				}
				break;
			}
			if (gameAction == Canvas.LEFT) {
				this.pendingMove = this.moveUp;
				return;
			}
			this.pendingMove = this.moveDown;
			break;
		}
		case Canvas.DOWN:
			this.pendingMove = this.moveDown;
			return;
		case Canvas.FIRE:
			this.pendingMove = this.fire;
			return;
		default:
			break;
		}
	}

	/**
	 * Runs for the text box; OK copies its text into userName or password when the box title is
	 * that key, and either command ends the wait in showAndWait.
	 */
	public final void commandAction(Command command, Displayable d) {
		if(d==textBox){
			if(command==cancelCommand){
				lastCommand=cancelCommand;
			}else{
				lastCommand=okCommand;
				if(textBox.getTitle().equals("userName")){
					userName=textBox.getString();
				}else if(textBox.getTitle().equals("password")){
					password=textBox.getString();
				}
				
			}
			waitingInput=false; 
		}
	}

	/**
	 * Returns null when the resource cannot be read.
	 */
	private static Image loadImage(String path) {
		Image image = null;
		try {
			image = Image.createImage(path);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return image;
	}

	private static void sleep(long time) {
		try {
			Thread.sleep(time);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hands the URL to the run thread as pending action 5 and shows strings[37] meanwhile.
	 */
	private void openUrl(String pendingUrl) {
		showMessage(this.strings[37], 0);
		this.pendingAction = 5;
		this.pendingUrl = pendingUrl;

	}

	/**
	 * Takes name and password from CredentialStore.load and sets useAltNet only when the fifth
	 * value is true in any letter case.
	 */
	private void loadCredentials() {
		try {
			String[] array = CredentialStore.load(midlet, gameCode);

			userName = array[0];
			password = array[1];

			String altNet = array[4];

			if ((altNet != null)
					&& (!altNet.equals(""))
					&& (altNet.toLowerCase().equals("true")))
				useAltNet = true;
			else
				useAltNet = false;

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	 /**
	  * Text box with the shared OK and cancel commands and no input constraint; its title doubles
	  * as the field key.
	  */
	 private TextBox newTextInput(String text, String name, int maxSize){
	   if (this.okCommand == null) {
	      this.okCommand = new Command(this.strings[28], Command.OK, 0);
	      this.cancelCommand = new Command(this.strings[32], Command.BACK, 1);
	    }

	    TextBox tb = new TextBox(name, text, maxSize, 0);

	    tb.addCommand(this.okCommand);
	    tb.addCommand(this.cancelCommand);

	    tb.setCommandListener(this);

	    return tb;
	  }

	/**
	 * Shows a screen and blocks the calling thread until commandAction clears waitingInput, then
	 * restores the previous screen; it is called from the run thread, so the event thread stays
	 * free to deliver that command.
	 */
	private void showAndWait(Displayable view) {
		Display display = Display.getDisplay(midlet);
		Displayable lastView = display.getCurrent();

		this.waitingInput = true;

		display.setCurrent(view);

		while (this.waitingInput) {
			sleep(60L);
		}

		display.setCurrent(lastView);
	}
	
	private MIDlet midlet;
	private static PortalCanvas instance = null;

	/**
	 * Entry point: builds the single instance on the first call, starts its run thread, shows it
	 * and then blocks the caller until running or keepRunning is cleared. Every 100 ms it
	 * refreshes lastActivity when no network action is pending, cancels one pending for over 90 s
	 * with strings[44], and flips the spinner on the last message line.
	 */
	public static void start2(MIDlet midlet,
	Displayable previousScreen,
		String gameCode, String gameName,String cpId,int canvasWidth,int canvasHeight,
		int leftKeyCode, int rightKeyCode) {
		display = Display.getDisplay(midlet);
		PortalCanvas.previousScreen = previousScreen;
		if (instance == null) {
			instance = new PortalCanvas(midlet, gameCode, gameName, cpId,
			canvasWidth,
			canvasHeight,
			leftKeyCode,
			rightKeyCode);
		}
		PortalCanvas canvas = instance;

		running = true;
		new Thread(canvas).start();
		// Credentials are reloaded on each start until a session key exists.
		if ((canvas.sessionKey == null) || (canvas.sessionKey.equals(""))) {
			canvas.loadCredentials();
		}
		
		display.setCurrent(instance);
		while ((running) && (keepRunning)){
		    if(instance!=null){
			if(instance.pendingAction!=1 && instance.pendingAction!=ACTION_DOSCORE
			&& instance.pendingAction!=ACTION_REST_STOREMSGBOXINFO
			&& instance.pendingAction!=ACTION_REST && instance.pendingAction!=ACTION_REST_CRE){
				instance.lastActivity =System.currentTimeMillis();
			}else if (System.currentTimeMillis()
					- instance.lastActivity > 90000L) {
				instance.pendingAction = 0;
				instance
						.showMessage(instance.strings[44], MODE_MESSAGE);
			}
			// Swaps the spinner text in the last line and repaints from this thread, since the run
			// thread may be busy in a request.
			if ((instance.messageLines != null)
				&& (instance.pendingAction > 0)){
				if (instance.spinner.equals(" /")) {
				   instance.messageLines[instance.messageLines.length-1]=
				     CredentialStore.replace(instance.messageLines[instance.messageLines.length-1], instance.spinner, " \\");
				instance.spinner = " \\";
				} else {
				    instance.messageLines[instance.messageLines.length-1]=
				      CredentialStore.replace(instance.messageLines[instance.messageLines.length-1], instance.spinner, " /");
				    instance.spinner = " /";
				}
				instance.repaint();
				instance.serviceRepaints();
			}
		    }  
			sleep(100L);
		}
	}

	/**
	 * Closes a store and logs failures; null is ignored.
	 */
	private static void closeStore(RecordStore appRecordStore) {
		if (appRecordStore == null) {
			return;
		}
		try {
			appRecordStore.closeRecordStore();
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens an existing store, throwing when it is absent, then reads record 1 when writeData is
	 * null or replaces record 1 otherwise; returns the read bytes, or null after a write.
	 */
	private static byte[] readWriteRecord(int recordId, byte[] writeData,
			String rmsstr) throws RecordStoreException {
		byte buffs[]=null;
		RecordStore recordStore = RecordStore.openRecordStore(rmsstr, false);
		if(writeData==null){
			buffs =new byte[recordStore.getRecordSize(1)];
			recordStore.getRecord(1, buffs, 0);
		}else{
			recordStore.setRecord(1, writeData,0, writeData.length) ;
		}				
		closeStore(recordStore);
		return buffs;
	}

	/**
	 * Inserts a line break before each character that would pass lineWidth and keeps existing
	 * newlines; offset counts inserted breaks so later insert positions stay right. Example: with
	 * 6 px characters and width 12, abc becomes ab and c.
	 */
	private static String[] wrapText(String str, Font font, int lineWidth) {
		if((str==null)||(font==null)) return  new String[] {"BUG split: " + str};
		StringBuffer brString = new StringBuffer(str);
		char[] chars = str.toCharArray();
		int num = 0;
		int nCount = chars.length;
		int sum = 0;
		int offset = 0;
		for (int i = 0; i < nCount; i++) {
			if (chars[i] == '\n') {
				num++;
				sum = 0;
			} else {
				sum += font.charWidth(chars[i]);
				if (sum > lineWidth) {
					brString.insert(i + offset, '\n');
					sum = font.charWidth(chars[i]);
					num++;
					offset++;
				}
			}
		}
		// The trailing newline lets splitLines cut every line, the last one included, at a
		// newline.
		brString.append('\n');
		num++;
		return splitLines(brString.toString(), '\n', num);
	}

	/**
	 * Cuts str at newlines into lineNum pieces; a lineNum of 0 or less counts the newlines first.
	 */
	private static String[] splitLines(String str, char br, int lineNum) {
		int i;
		if (lineNum <= 0) {
			for (lineNum = 1, i = -1; 
			(i = str.indexOf('\n', i + 1)) >= 0; lineNum++)
				;
			if (lineNum < 0)
				return new String[] { str };
		}
		String[] dest = new String[lineNum];
		for (int j = 0; j < lineNum; j++) {
			i = str.indexOf('\n');
			if (i == -1) {
				dest[j] = str;
			} else {
				dest[j] = str.substring(0, i);
				str = str.substring(i + 1);
			}
		}
		return dest;
	}

	/**
	 * Reads the bundled resource as a UTF header, a section count, then sections: 0 the UI
	 * strings, 1 the tab names, 2 the default recommendation, each an int count followed by that
	 * many UTF strings.
	 */
	private void loadResources() {
		DataInputStream inputStream = new DataInputStream(getClass()
				.getResourceAsStream("/lakoo.cn"));
		try {
			inputStream.readUTF();
			int count0 = inputStream.readInt();
			for (int i = 0; i < count0; i++) {
				switch (i) {
				case 0:
					int mainCount = inputStream.readInt();
					strings = new String[mainCount];
					for (int j = 0; j < mainCount; j++)
						strings[j] = inputStream.readUTF();
					break;
				case 1:
					int tabCount = inputStream.readInt();
					tabNames = new String[tabCount];
					for (int j = 0; j < tabCount; j++)
						tabNames[j] = inputStream.readUTF();
					break;
				
				case 2:
					int newGameCount = inputStream.readInt();
					newGame = new String[newGameCount];
					for (int j = 0; j < newGameCount; j++)
						newGame[j] = inputStream.readUTF();
					break;						
				default:
					break;
				}

			}
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
