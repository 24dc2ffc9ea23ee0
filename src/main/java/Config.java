/**
 * The client's constants.
 */
public final class Config {
	// true when the client reaches the game directly, without selecting a line
	public static boolean directConnect = false;
	// the line selected by default, 0-based
	public static int lineIndex = 0;
	// sent after "new " when the client has no user yet
	public static String newUserTag = "ds";
}
