/*
 * Static bridge to a native face-scanning engine that shares one native handle, where zero means
 * uninitialized, along with the Context and Face3DConfig given to init. start releases any old
 * handle and creates a new one. processFrame maps native codes to Status, and encryptReport
 * packages the engine's 3D scan with a log and encrypts it.
 */
package ai.icenter.face3d.native_lib;

import android.content.Context;
import android.graphics.Bitmap;

import ai.icenter.face3d.native_lib.Utils.Status;
import crypto.AesCipher;
import crypto.RandomStrings;

import loader.NativeLoader;

public abstract class Face3DWrapper {

	public static Context context;
	public static Face3DConfig config;
	public static boolean starting;
	public static long handle;

	static { NativeLoader.load(); }

	public static boolean isInitialized() {
		return handle != 0;
	}

	public static void start(Context context, Face3DConfig config) {
		// starting makes a start call that arrives while another is still running on this flag
		// return at once.
		if (starting) return;
		starting = true;

		if (isInitialized()) release();
		Face3DWrapper.context = context;
		Face3DWrapper.config = config;

		ensureInitialized();
		starting = false;
	}

	public static void release() {
		deInit(handle);
		handle = 0;
		config = null;
		context = null;
	}

	public static void ensureInitialized() {
		NativeLoader.load();
		if (NativeLoader.loaded) {
			handle = init(context, config);
		}
	}

	/**
	 * The plain text is the version, a space, the points separated by spaces, a newline,
	 * LOG_RECORD, a newline and the log; points {1.0, 2.5} begin with "<version> 1.0 2.5".
	 */
	public static String encryptReport(StringBuilder logRecord) {
		float[] frame3DPoints = get3DScan(handle);

		StringBuilder stringBuilder = new StringBuilder();

		stringBuilder.append(Utils.getVersion());
		stringBuilder.append(" ");

		for (int i = 0; i < frame3DPoints.length; i++) {
			stringBuilder.append(frame3DPoints[i]);
			if (i != frame3DPoints.length - 1) stringBuilder.append(" ");
		}

		String signature = stringBuilder.append("\n").append("LOG_RECORD").append("\n").append(logRecord).toString();

		String enc = null;

		// Each report gets a fresh 16-character random key, turned into bytes with the platform
		// default charset.
		byte[] key = RandomStrings.generate(16).getBytes();

		try {
			// Newlines are stripped from the cipher text so that the blank line before the
			// encrypted key separates the two parts.
			enc = AesCipher.encrypt(key, signature).replaceAll("\n", "");
			byte[] bytes = AesCipher.encryptKey(Face3DEncryption.getPublicKey(), key);

			enc += "\n\n" + new String(bytes, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			enc = null;
		}

		return enc;
	}

	public static void markCapture() {
		notifyCapture(handle);
	}

	public static Status processFrame(Bitmap bitmap) {
		// With no handle, this tries to initialize and reports NO_FACE for the frame.
		if (!isInitialized()) {
			ensureInitialized();

			return Status.NO_FACE;
		}

		int status = process(handle, bitmap);

		return Status.fromCode(status);
	}

	public static native long init(Context context, Face3DConfig config);

	public static native int process(long handle, Bitmap bitmap);

	public static native void notifyCapture(long handle);

	public static native float[] get3DScan(long handle);

	public static native void deInit(long handle);
}
