import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * One of the phone's record stores, kept here as a properties file in the working folder.
 */
public final class Store extends Properties {
	private String file;

	// Reads file when it is there, over the defaults in the resource of that name, if any.
	public Store(String file, String defaultsResource) throws IOException {
		super(new Properties());
		this.file = file;
		if (defaultsResource != null) {
			defaults.load(Store.class.getResourceAsStream(defaultsResource));
		}
		if (new File(file).exists()) {
			FileInputStream in = new FileInputStream(file);
			load(in);
			in.close();
		}
	}

	// The stored value, or null.
	public Object get(String key, int probe) {
		return getProperty(key);
	}

	public void save() throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		store(out, null);
		out.close();
	}
}
