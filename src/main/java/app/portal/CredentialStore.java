package app.portal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// The portal's account on the phone: user, password, registered key and
// the network choice, kept in the MIDlet's record store.
final class CredentialStore {

	private static final String STORE = "portalUser";

	static String cpId = "";

	static String userAgent = "";

	static void init(MIDlet midlet) {
		cpId = midlet.getAppProperty("cpid");
		if (cpId == null)
			cpId = "";
		userAgent = System.getProperty("microedition.platform");
		if (userAgent == null)
			userAgent = "";
	}

	// [0] user, [1] password, [2] registered key, [3] unused, [4] "true" = other network
	static String[] load(MIDlet midlet, String gameCode) {
		String[] account = { "", "", "", "", "false" };
		try {
			RecordStore rs = RecordStore.openRecordStore(STORE, false);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
			for (int i = 0; i < account.length; i++)
				account[i] = in.readUTF();
			rs.closeRecordStore();
		} catch (Exception e) {
		}
		return account;
	}

	static void save(String user, String pass, boolean useAltNet) {
		String[] account = load(null, null);
		account[0] = user;
		account[1] = pass;
		account[4] = "" + useAltNet;
		write(account);
	}

	// Stand-in for the operator's sign-up service, which is not to be had here:
	// it makes up a user name and password on the phone and marks them
	// registered; the portal server opens the account at its first login.
	static void register(MIDlet midlet, Displayable back, String gameCode) {
		Random random = new Random();
		String[] account = load(midlet, gameCode);
		account[0] = "player" + (1000 + Math.abs(random.nextInt() % 9000));
		account[1] = "" + (100000 + Math.abs(random.nextInt() % 900000));
		account[2] = "" + System.currentTimeMillis();
		write(account);
	}

	private static void write(String[] account) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int i = 0; i < account.length; i++)
				out.writeUTF(account[i]);
			byte[] data = bytes.toByteArray();
			RecordStore rs = RecordStore.openRecordStore(STORE, true);
			if (rs.getNumRecords() == 0)
				rs.addRecord(data, 0, data.length);
			else
				rs.setRecord(1, data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static String replace(String src, String find, String repl) {
		StringBuffer out = new StringBuffer();
		int from = 0;
		for (int at; (at = src.indexOf(find, from)) >= 0; from = at + find.length())
			out.append(src.substring(from, at)).append(repl);
		return out.append(src.substring(from)).toString();
	}
}
