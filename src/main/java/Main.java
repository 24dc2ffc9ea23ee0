/**
 * The client's start: loads the record stores, runs the network test in the mode given (0 when
 * none) and the message loop until it is over.
 */
public final class Main {
	public static void main(String[] args) throws Exception {
		AppContext.settings = new Store("settings.properties", "/settings.properties");
		AppContext.localStore = new Store("localstore.properties", null);
		AppContext.connType = Integer.parseInt(AppContext.settings.getProperty("setting", "0"));
		NetworkProbe.mode = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		new NetworkProbe();
		AppContext.run();
	}
}
