import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Vector;

/**
 * Gets each url of the server list over http on a thread of its own and puts each line of the
 * answer into AppContext.messages; a request that fails or runs past timeout ms puts
 * <jump>timeout instead.
 */
public final class ServerListRequest extends Thread {
	private Vector urls;
	private String userAgent;
	private int probeType;
	private int timeout;

	public ServerListRequest(Vector urls, String userAgent, int probeType, int timeout) {
		this.urls = urls;
		this.userAgent = userAgent;
		this.probeType = probeType;
		this.timeout = timeout;
		start();
	}

	public final void run() {
		try {
			int i = 0;
			while (i < urls.size()) {
				URL url = new URL("http://" + urls.elementAt(i));
				// Probe type 0 goes through the phone's HTTP gateway (http.proxyHost), type 1 directly.
				HttpURLConnection connection = (HttpURLConnection) (probeType == 0 ? url.openConnection()
						: url.openConnection(Proxy.NO_PROXY));
				connection.setConnectTimeout(timeout);
				connection.setReadTimeout(timeout);
				connection.setRequestProperty("User-Agent", userAgent);
				BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				String line;
				while ((line = in.readLine()) != null) {
					AppContext.messages.addElement(line);
				}
				in.close();
				i++;
			}
		} catch (IOException e) {
			AppContext.messages.addElement("<jump>timeout");
		}
	}
}
