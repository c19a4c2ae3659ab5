/*
 * MIDlet entry point that publishes itself in the static instance, through which other classes
 * reach the roster and Inventory. startApp sets up the Display and starts the Util canvas on its
 * own thread only while display is still null, so resuming after pauseApp starts no second thread.
 */
package current;

import game.Util;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class RPGMIDlet extends MIDlet {
	private Display display;
	public static RPGMIDlet instance;

	public PartyRoster roster;

	public Inventory settings;

	public Util canvas;

	public RPGMIDlet() {
		instance = this;
	}

	/* ================= MIDLET LIFECYCLE ================= */

	protected void startApp() {
		if (display == null) {
			display = Display.getDisplay(this);
			canvas = new Util();
			Thread t = new Thread(canvas);
			t.start();
		}
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}
}
