import java.io.IOException;
import java.net.Socket;
import java.util.Vector;

/**
 * The client's shared state and its message loop. The phone's screen is a device and is not
 * rebuilt: the console stands in for it, and each line for the screen is printed.
 */
public final class AppContext {
	public static Session session = new Session();
	// lines from the servers and lines for the screen, taken in turn by the message loop
	public static Vector messages = new Vector();
	public static Store localStore;
	public static Store settings;
	public static int probe;
	public static int progress;
	public static int connType;
	public static String serverTag;
	public static String loginPrefix;
	public static Vector loginQueue = new Vector();
	public static String inputText;
	public static int loginStep;
	public static Tracker tracker = new Tracker();
	public static Menu menu = new Menu();
	// the proxy connection that connectWithProxy opened and ProxyWorker serves
	public static Socket socket;

	// Opens the proxy connection to addr ("host:port"), in place of the one before it, and sends
	// tag as its first line. When it cannot connect, <jump>timeout moves the probe on.
	public static boolean connectWithProxy(String addr, String tag) {
		try {
			if (socket != null) {
				socket.close();
			}
			int colon = addr.lastIndexOf(':');
			socket = new Socket(addr.substring(0, colon), Integer.parseInt(addr.substring(colon + 1)));
			socket.getOutputStream().write((tag + "\n").getBytes("UTF-8"));
			return true;
		} catch (IOException e) {
			messages.addElement("<jump>timeout");
			return false;
		}
	}

	// The phone reads the version from the application it is given; this build has one version.
	public static String getClientVersion(Object application) {
		return "1.0";
	}

	// Writes the record stores.
	public static void refresh() {
		try {
			settings.save();
			localStore.save();
		} catch (IOException e) {
			System.out.println("cannot save the settings: " + e);
		}
	}

	public static void sendCommand(String cmd) {
		session.pendingCommands.addElement(cmd);
	}

	// Hands each message to NetworkProbe and shows what it does not take, until the probe is over
	// and nothing is left to show or to send.
	public static void run() throws InterruptedException {
		while (NetworkProbe.active || messages.size() > 0
				|| (session.pendingCommands.size() > 0 && socket != null && !socket.isClosed())) {
			if (messages.size() == 0) {
				Thread.sleep(20);
				continue;
			}
			String message = (String) messages.elementAt(0);
			messages.removeElementAt(0);
			if (NetworkProbe.handleMessage(message) == 0) {
				System.out.println(message);
			}
		}
	}

	public static final class Session {
		public boolean loading;
		public boolean finished;
		// commands for the connection to send
		public Vector pendingCommands = new Vector();
		public Info info = new Info();
	}

	public static final class Info {
		public String versionString = System.getProperty("java.version");
	}

	// Counts the bytes that the proxy connection moves.
	public static final class Tracker {
		public int bytes;

		public void reset() {
			bytes = 0;
		}
	}

	public static final class Menu {
		public LineList lineList = new LineList();
	}

	public static final class LineList {
		public String selectedLine;
		public String selectedTag;

		public void select(String line, String tag) {
			selectedLine = line;
			selectedTag = tag;
		}
	}
}
