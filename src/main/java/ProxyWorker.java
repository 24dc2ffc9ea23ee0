import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Vector;

/**
 * Serves the proxy connection that AppContext.connectWithProxy opened: sends the login request,
 * then the pending commands, and puts each line that the server sends into AppContext.messages.
 */
public final class ProxyWorker extends Thread {
	private Socket socket = AppContext.socket;

	public ProxyWorker() {
		setDaemon(true);
	}

	public final void run() {
		try {
			OutputStream out = socket.getOutputStream();
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			int i = 0;
			while (i < AppContext.loginQueue.size()) {
				send(out, (String) AppContext.loginQueue.elementAt(i));
				i++;
			}
			// Reads in 100 ms turns, so that commands go out and a timeout is seen between lines.
			socket.setSoTimeout(100);
			Vector commands = AppContext.session.pendingCommands;
			// Gives up the connection once the timeout watcher has set timedOut.
			while (!NetworkProbe.timedOut) {
				while (commands.size() > 0) {
					send(out, (String) commands.elementAt(0));
					commands.removeElementAt(0);
				}
				try {
					String line = in.readLine();
					if (line == null) {
						break;
					}
					AppContext.tracker.bytes += line.getBytes("UTF-8").length + 1;
					AppContext.messages.addElement(line);
				} catch (SocketTimeoutException e) {
				}
			}
		} catch (IOException e) {
		}
		try {
			socket.close();
		} catch (IOException e) {
		}
	}

	private static void send(OutputStream out, String line) throws IOException {
		byte[] bytes = (line + "\n").getBytes("UTF-8");
		out.write(bytes);
		out.flush();
		AppContext.tracker.bytes += bytes.length;
	}
}
