/*
 * Runs Main.main end to end against GameServer's two ports and checks what the client saves, keeps
 * in AppContext and prints. Before each test, the settings file is rewritten, the static probe
 * state reset and standard output captured.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.net.ServerSocket;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

// Runs the client's start against the stand-in game servers from stubs/.
public class NetworkProbeTest {
	static int proxyPort;
	static int listPort;
	@Rule
	public Timeout timeout = Timeout.seconds(20);
	ByteArrayOutputStream screen = new ByteArrayOutputStream();

	/**
	 * Binding port 0 lets the system pick a free port; closing it leaves nothing listening, so
	 * connections there are refused unless a server binds it later.
	 */
	static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	@BeforeClass
	public static void startServers() throws Exception {
		proxyPort = freePort();
		listPort = freePort();
		GameServer.main(new String[] { "" + proxyPort, "" + listPort });
	}

	@Before
	public void clear() throws Exception {
		// Lets the last test's timeout watcher, which polls every 100 ms, see that its probe ended.
		Thread.sleep(200);
		// Each test starts with no stored user in the local store.
		new File("localstore.properties").delete();
		NetworkProbe.retryCount = 0;
		// These fields are static, so a value one test sets would otherwise carry into the next.
		NetworkProbe.timeoutMillis = 20000L;
		AppContext.loginPrefix = null;
		System.setOut(new PrintStream(screen, true, "UTF-8"));
	}

	// Starts the client in mode with the proxy at proxy and the HTTP gateway at gateway.
	void start(String mode, int proxy, int gateway) throws Exception {
		FileWriter settings = new FileWriter("settings.properties");
		// Only newproxy is written, so "setting" is absent and Main reads connection type 0.
		settings.write("newproxy=127.0.0.1:" + proxy + "\n");
		settings.close();
		// Probe type 0 opens its HTTP request through these properties, so the server list request
		// reaches the port given as gateway.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + gateway);
		Main.main(new String[] { mode });
	}

	String saved(String key) throws Exception {
		// Reads the file again instead of AppContext.settings, so it checks what was actually
		// written.
		return new Store("settings.properties", null).getProperty(key);
	}

	@Test
	public void proxySavesType0AndSelectsTheLine() throws Exception {
		start("0", proxyPort, freePort());
		assertEquals("0", saved("setting"));
		assertTrue(AppContext.localStore.get("usr", 0) != null);
		assertNull(AppContext.settings.get("usr", 0));
		// Polls up to 50 times at 100 ms, 5 s in all, before the final check.
		for (int i = 0; i < 50 && !screen.toString("UTF-8").contains("selectLine1"); i++) {
			Thread.sleep(100);
		}
		assertTrue(screen.toString("UTF-8").contains(": selectLine1"));
	}

	@Test
	public void unreachableProxyGoesToTheServerListAndIsTriedLaterFirst() throws Exception {
		start("0", freePort(), listPort);
		assertEquals("1", saved("setting"));
		assertEquals("127.0.0.1:" + proxyPort, saved("newproxy"));
		assertNull(AppContext.localStore.get("newproxy", 0));
		// The proxy is reachable now, but the saved type 1 goes first.
		Main.main(new String[] { "0" });
		assertEquals("1", saved("setting"));
	}

	@Test
	public void nothingReachableShowsTheFailureAndSavesType0() throws Exception {
		start("0", freePort(), freePort());
		assertTrue(screen.toString("UTF-8").contains("<pmg> 联网配置失败"));
		assertEquals("0", saved("setting"));
	}

	@Test
	public void silentProxyIsRetriedThreeTimesThenLeft() throws Exception {
		// A server that accepts but never answers; each accept counts one connection attempt.
		final ServerSocket silent = new ServerSocket(0);
		final int[] accepted = new int[1];
		new Thread() {
			public void run() {
				try {
					while (true) {
						silent.accept();
						accepted[0]++;
					}
				} catch (Exception e) {
				}
			}
		}.start();
		NetworkProbe.timeoutMillis = 300;
		start("0", silent.getLocalPort(), listPort);
		silent.close();
		// Four connections: the first try and three retries, before the probe falls back to the
		// server list, shown by type 1.
		assertEquals(4, accepted[0]);
		assertEquals("1", saved("setting"));
	}

	@Test
	public void idWithNoStoredUserIsSentAndAgainAsSeen() throws Exception {
		AppContext.loginPrefix = "id1";
		start("0", proxyPort, freePort());
		// The digit before "|id1" is 1 here, when the local store has no user, and 0 on the second
		// run, after the first one stored it.
		assertTrue(((String) AppContext.loginQueue.elementAt(0)).contains("\u001d1|id1\n"));
		Main.main(new String[] { "0" });
		assertTrue(((String) AppContext.loginQueue.elementAt(0)).contains("\u001d0|id1\n"));
		assertEquals("0", saved("setting"));
	}

	@Test
	public void mode3ReportsTheSuccess() throws Exception {
		start("3", proxyPort, freePort());
		assertTrue(screen.toString("UTF-8").contains("<pmg(x:\033)> 联网成功,将您的联网方式设置为\0333高速"));
	}
}
