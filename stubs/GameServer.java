/*
 * Stand-in for the game's servers, which are not rebuilt. On the proxy port it answers the
 * client's login with its user and the socket success; on the list port it is the phone's HTTP
 * gateway and serves the server list. Start: java stubs/GameServer.java [proxyPort listPort]
 * (7000 and 7001 when none).
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.Random;

public class GameServer extends Thread {
	static int proxyPort;
	static int users;
	private ServerSocket server;
	private boolean gateway;

	GameServer(ServerSocket server, boolean gateway) {
		this.server = server;
		this.gateway = gateway;
	}

	public static void main(String[] args) throws IOException {
		proxyPort = args.length > 0 ? Integer.parseInt(args[0]) : 7000;
		int listPort = args.length > 1 ? Integer.parseInt(args[1]) : 7001;
		new GameServer(new ServerSocket(proxyPort), false).start();
		new GameServer(new ServerSocket(listPort), true).start();
		System.out.println("game servers: proxy on port " + proxyPort + ", list on port " + listPort);
	}

	public void run() {
		while (true) {
			try {
				final Socket socket = server.accept();
				new Thread() {
					public void run() {
						serve(socket);
					}
				}.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket socket) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			PrintStream out = new PrintStream(socket.getOutputStream(), true, "UTF-8");
			if (gateway) {
				serveList(in, out);
			} else {
				serveProxy(in, out);
			}
			socket.close();
		} catch (IOException e) {
		}
	}

	// The tag line, then the login request: credentials, session line, #maps and #chs.
	private static void serveProxy(BufferedReader in, PrintStream out) throws IOException {
		String tag = in.readLine();
		String credentials = in.readLine();
		String session = in.readLine();
		in.readLine();
		in.readLine();
		String name;
		String password;
		if (credentials.startsWith("new ")) {
			synchronized (GameServer.class) {
				name = "user" + (++users);
			}
			password = Integer.toString(100000 + new Random().nextInt(900000));
		} else {
			name = credentials.substring(0, credentials.indexOf('\u001f'));
			password = credentials.substring(name.length() + 1, credentials.indexOf('\036'));
		}
		System.out.println("login " + tag + " as " + name + ", session " + session.replace('\u001d', ' '));
		out.print("<cachs:usr:" + name + "\n<cachs:pwd:" + password + "\n<cache>\n");
		out.flush();
		String line;
		while ((line = in.readLine()) != null) {
			System.out.println("command from " + name + ": " + line.replace('\033', ' ').trim());
		}
	}

	// A proxied GET names the whole url: only the server list is there.
	private static void serveList(BufferedReader in, PrintStream out) throws IOException {
		String[] request = in.readLine().split(" ");
		String header;
		while ((header = in.readLine()) != null && header.length() > 0) {
		}
		URI uri = URI.create(request[1]);
		if ("list.example".equals(uri.getHost()) && "/listdshx2/idxds2.jsp".equals(uri.getPath())) {
			out.print("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\n<cache:newproxy:127.0.0.1:" + proxyPort
					+ "\n<cache:borough:1\n<r>finish_getua\n");
		} else {
			out.print("HTTP/1.0 404 Not Found\r\n\r\n");
		}
		out.flush();
	}
}
