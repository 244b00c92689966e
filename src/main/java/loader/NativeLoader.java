package loader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Loads the native face and card library (libface3d) for the wrappers in
 * ai.icenter.face3d.native_lib. The first call tries once; later calls return at once.
 */
public abstract class NativeLoader {

	private static final String LIBRARY = "face3d";

	/**
	 * Volatile, so threads reading the flag without calling load() see the final result.
	 */
	public static volatile boolean loaded;
	private static boolean tried;

	public static synchronized void load() {
		// tried is set before loading, so a failed load is never retried in this process.
		if (tried) return;
		tried = true;
		try {
			System.loadLibrary(LIBRARY);
			loaded = true;
		} catch (UnsatisfiedLinkError e) {
			// A native library binds to one class loader; when another loader in this process
			// holds it already, this one loads a copy. Without the library the wrappers keep a
			// zero handle and return their defaults.
			loaded = loadCopy();
		}
	}

	private static boolean loadCopy() {
		for (String dir : System.getProperty("java.library.path", "").split(File.pathSeparator)) {
			File file = new File(dir, System.mapLibraryName(LIBRARY));
			if (!file.isFile()) continue;
			try {
				// createTempFile gives a unique name, so each copy is loaded from its own path.
				File copy = File.createTempFile(LIBRARY, ".so");
				copy.deleteOnExit();
				Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
				System.load(copy.getAbsolutePath());
				return true;
			} catch (IOException | UnsatisfiedLinkError e) {
				// The first matching file decides: a failed copy or load ends the search.
				return false;
			}
		}
		return false;
	}
}
