/*
 * Probes up to three connection types in the sequence held in order, with stage as the index of
 * the one being tried. The constructor resets the session, chooses order and starts the first
 * step. Type 0 opens a proxy connection and starts a worker and a TimeoutWatcher; types 1 and 2
 * issue a ServerListRequest. handleMessage consumes the replies and timeouts that follow, and
 * advances stage or ends the probe. The static fields active, stage, order, startTime and
 * retryCount are shared by the constructor, the watcher thread and handleMessage.
 */
import java.util.Vector;

public final class NetworkProbe {
	private static ProxyWorker worker;

	/**
	 * Keeps the TimeoutWatcher loop running; cleared once a result is reached or every stage has
	 * failed.
	 */
	public static boolean active;
	public static boolean timedOut;
	public static long startTime;
	public static int stage;
	public static int mode;
	/**
	 * The watcher abandons a step once more than this many milliseconds have passed since
	 * startTime.
	 */
	public static long timeoutMillis = 20000L;

	// connection types tried in sequence, indexed by stage
	public static int[] order = new int[] { 0, 1, 2 };

	/**
	 * Prefix inserted into the result messages, set only in mode 2 and cleared after each report.
	 */
	public static String statusTag = "";
	/**
	 * Counts in-place retries of type 0; the login request is only queued while it is 0.
	 */
	public static int retryCount = 0;

	public NetworkProbe() {
		AppContext.session.loading = false;
		AppContext.session.pendingCommands.removeAllElements();

		// Outside mode 3, usr and pwd are removed from localStore, so buildLoginRequest falls back
		// to the values in settings.
		if (mode == 3) {
			AppContext.messages.addElement("<pmg>正在进行网络测试，请等待.");
		} else {
			AppContext.localStore.remove("usr");
			AppContext.localStore.remove("pwd");
			AppContext.messages.addElement(
					"<pmg(i)>{link}网络测试\u001d   " + "第一次启动客户端需要做网络测试。该过程最多持续1分钟。\u001a   {:-)}请耐心等待。");
		}

		AppContext.progress = 1;
		stage = 0;
		active = true;

		if (mode == 2) {
			statusTag = "(c:[userwt]确定)";
		}

		// Only in mode 0 is the saved connType moved to the front: connType 2 gives {2, 0, 1}, so
		// stage 0 tries type 2 first.
		order = new int[] { 0, 1, 2 };
		if (mode == 0) {
			if (AppContext.connType == 1) {
				order = new int[] { 1, 0, 2 };
			} else if (AppContext.connType == 2) {
				order = new int[] { 2, 0, 1 };
			}
		}

		runProbeStep(order[stage]);
	}

	/**
	 * Types 1 and 2 become probe types 0 and 1 for the list request; any other value starts
	 * nothing.
	 */
	public static void runProbeStep(int step) {
		switch (step) {
			case 0:
				connectViaProxy();
				break;

			case 1:
				fetchServerList(step - 1, 20000);
				break;

			case 2:
				fetchServerList(step - 1, 20000);
				break;
		}
	}

	private static void connectViaProxy() {
		AppContext.connType = 0;
		startTime = System.currentTimeMillis();
		timedOut = false;

		// Skipped on retries, so a retry does not queue a second login command.
		if (retryCount == 0) {
			buildLoginRequest();
		}

		String proxyAddr = (String) AppContext.settings.get("newproxy", AppContext.probe);
		AppContext.serverTag = "d20f#3";
		// The second argument is the tag from '#' onward ("#3"). The worker and the watcher start
		// only if connectWithProxy returns true.
		if (AppContext.connectWithProxy(proxyAddr, AppContext.serverTag.substring(AppContext.serverTag.indexOf("#")))) {
			worker = new ProxyWorker();
			worker.start();

			new TimeoutWatcher().start();
		}
	}

	private static void fetchServerList(int probeType, int timeout) {
		Vector urls = new Vector();
		String listUrl = "list.example/listdshx2/idxds2.jsp";
		String version = AppContext.getClientVersion(null);

		// A short version is sent as given, e.g. "1.2.3" gives "?ver=1.2.3"; a version of 30 or
		// more characters is replaced by 0.
		if (version.length() < 30) {
			listUrl = listUrl + "?ver=" + version;
		} else {
			listUrl = listUrl + "?ver=0";
		}

		urls.addElement(listUrl);
		new ServerListRequest(urls, "CLIENTUA", probeType, timeout);
	}

	public static void reportNetResult(int type) {
		AppContext.session.loading = false;
		AppContext.session.pendingCommands.removeAllElements();

		switch (type) {
			case 0:
				AppContext.messages
						.addElement("<pmg(x:\033)" + statusTag + "> 联网成功,将您的联网方式设置为\0333高速\033a");
				break;
			case 1:
				AppContext.messages.addElement("<pmg(x:\033)" + statusTag
						+ "> 联网成功,将您的联网方式设置为\0333普通A\033a,此设置流量较高，建议您进入网络设置中手动设置为高速连接方式");
				break;
			case 2:
				AppContext.messages.addElement("<pmg(x:\033)" + statusTag
						+ "> 联网成功,将您的联网方式设置为\0333普通B\033a,此设置流量较高，建议您进入网络设置中手动设置为高速连接方式");
				break;
			default:
				AppContext.messages.addElement(
						"<pmg> 联网配置失败，很抱歉，无法检测到您的网络连接，请您检查您当前的网络状况是否正常，或与我们的客服联系描述您遇到的问题，\0333客服电话010-55501234\033a");
				break;
		}

		statusTag = "";

		// Types 0 to 2 are stored as the connection type; 100, which the timeout paths pass, falls
		// back to 0.
		if (type <= 2) {
			AppContext.connType = type;
		} else {
			AppContext.connType = 0;
		}

		saveSetting(AppContext.connType);
	}

	/**
	 * Stores the type as a string under "setting" before the refresh.
	 */
	private static void saveSetting(int connType) {
		AppContext.connType = connType;
		AppContext.settings.put("setting", "" + AppContext.connType);
		AppContext.refresh();
	}

	/**
	 * Returns 1 when the message was consumed and 0 otherwise. For "<cache:usr:bob", the key runs
	 * from index 7 to the colon at 10, giving "usr" and "bob", and the 'e' at index 5 selects
	 * settings over localStore. With no colon from index 7 on, the message counts as a connection
	 * success.
	 */
	public static int handleMessage(String message) {
		if (message.startsWith("<cach")) {
			int sep = message.indexOf(':', 7);

			if (sep > 0) {
				String key = message.substring(7, sep);
				String value = message.substring(sep + 1);

				if ('e' == message.charAt(5)) {
					AppContext.settings.put(key, value);
				} else {
					AppContext.localStore.put(key, value);
				}

				AppContext.messages.addElement("<setv>");
				AppContext.session.loading = false;
				AppContext.session.pendingCommands.removeAllElements();
			} else {
				if (mode == 3 || mode == 2) {
					reportNetResult(0);
				} else {
					System.out.println("--------------------------- socket success");
					saveSetting(order[stage]);
					AppContext.serverTag = null;
					// Posts the message that the next branch of this method handles.
					AppContext.messages.addElement("<r>finish_getua");
				}

				active = false;
			}
			return 1;
		} else if (message.startsWith("<r>finish_getua")) {
			if (mode == 3 || mode == 2) {
				reportNetResult(order[stage]);
			} else {
				AppContext.serverTag = null;
				saveSetting(order[stage]);

				if (AppContext.serverTag != null) {
					String savedLine = (String) AppContext.settings.get("borough", AppContext.probe);
					AppContext.menu.lineList.select(savedLine, AppContext.serverTag);
				} else {
					// When connecting directly, the saved line is posted as a message; otherwise
					// it is selected and a selectLine command is sent with Config.lineIndex + 1,
					// e.g. index 0 gives "selectLine1".
					if (Config.directConnect) {
						String savedLine = (String) AppContext.settings.get("borough", AppContext.probe);
						AppContext.messages.addElement(savedLine);
					} else {
						String savedLine = (String) AppContext.settings.get("borough", AppContext.probe);
						AppContext.menu.lineList.select(savedLine, null);
						AppContext.sendCommand((new StringBuffer()).append('\033').append("selectLine")
								.append(1 + Config.lineIndex).toString());
					}
				}
			}

			active = false;
			return 1;
		} else if (message.startsWith("<jump>timeout")) {
			// Each timeout moves to the next type in order; after the third, failure is reported.
			if (stage < 2) {
				stage++;
				runProbeStep(order[stage]);
			} else {
				reportNetResult(100);
				active = false;
			}
			return 1;
		} else {
			return 0;
		}
	}

	private static void buildLoginRequest() {
		String userId = AppContext.loginPrefix;
		if (userId == null) {
			userId = "";
		}
		AppContext.session.finished = false;
		AppContext.tracker.reset();
		AppContext.loginQueue.removeAllElements();
		AppContext.session.loading = false;
		// Credentials stored in localStore take precedence over those in settings; if either is
		// missing, a "new" request is sent instead.
		String username = (String) AppContext.localStore.get("usr", 0);
		if (username == null) {
			username = (String) AppContext.settings.get("usr", 0);
		}
		String password = (String) AppContext.localStore.get("pwd", 0);
		if (password == null) {
			password = (String) AppContext.settings.get("pwd", 0);
		}
		String versionInfo = AppContext.getClientVersion(null) + "." + AppContext.settings.get("ver", AppContext.probe)
				+ "\u001d" + AppContext.session.info.versionString;
		String credentials;
		if (username == null || password == null) {
			credentials = "new " + Config.newUserTag;
		} else {
			credentials = username + "\u001f" + password + "\036ds";
		}
		String sessionLine = versionInfo + "\u001d";
		// Flag 1 means the id differs from lastID or the user ("" for none) from lastUsr.
		if (userId != null && !userId.equals("") && (!userId.equals(AppContext.settings.get("lastID", AppContext.probe)) || !(username == null ? "" : username).equals(AppContext.settings.get("lastUsr", AppContext.probe)))) {
			sessionLine = sessionLine + "1";
		} else {
			sessionLine = sessionLine + "0";
		}
		// lastID and lastUsr are only recorded for a non-empty id, so the next flag is computed
		// against them.
		if (!"".equals(userId)) {
			AppContext.settings.put("lastID", userId);
			AppContext.settings.put("lastUsr", username == null ? "" : username);
		}
		if (userId != null) {
			sessionLine = sessionLine + "|" + userId;
		}
		String request = credentials + "\n" + sessionLine;
		String mapsMillis = (String) AppContext.settings.get("#maps", AppContext.probe);
		if (mapsMillis == null) {
			// A missing "#maps" setting defaults to "60".
			mapsMillis = "60";
		}
		String cmd = request + "\n" + "#maps " + mapsMillis + "\n#chs";
		AppContext.loginQueue.addElement(cmd);
		AppContext.inputText = "";
		AppContext.loginStep = 0;
		AppContext.progress = 60;
		AppContext.session.pendingCommands.removeAllElements();
	}

	private final static class TimeoutWatcher extends Thread {
		public final void run() {
			// Polls every 100 ms until active is cleared or the elapsed time exceeds
			// timeoutMillis.
			while (active) {
				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}

				if ((System.currentTimeMillis() - NetworkProbe.startTime) > NetworkProbe.timeoutMillis) {
					NetworkProbe.timedOut = true;

					if (NetworkProbe.stage < 2) {
						int currentType = NetworkProbe.order[NetworkProbe.stage];
						// Type 0 is retried in place at most 3 times, each retry counted in
						// retryCount; this watcher returns, and connectViaProxy starts a new one
						// only if the connection opens.
						if (currentType == 0 && retryCount < 3) { // retry
							retryCount++;
							NetworkProbe.runProbeStep(0);
							return;
						}
						// Type 1 or 2, or type 0 after three retries, advances to the next stage.
						NetworkProbe.stage++;
						NetworkProbe.runProbeStep(NetworkProbe.order[NetworkProbe.stage]);
					} else {
						NetworkProbe.reportNetResult(100);
						NetworkProbe.active = false;
					}
					return;
				}
			}
		}
	}
}
