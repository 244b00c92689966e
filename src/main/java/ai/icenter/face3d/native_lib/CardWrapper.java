/*
 * Static bridge to a native card checker that shares one native handle, where zero means
 * uninitialized. start gets the handle through init after releasing any old one, and release frees
 * it. The checks pass the handle with a bitmap or points and a CardConfig to native code, then map
 * the returned codes to Status.
 */
package ai.icenter.face3d.native_lib;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.HashMap;

import ai.icenter.face3d.native_lib.Utils.Status;
import loader.NativeLoader;

public abstract class CardWrapper {

	public static Context context;
	public static boolean busy;
	public static long handle;

	static { NativeLoader.load(); }

	public static boolean isInitialized() {
		return handle != 0;
	}

	public static void start(Context context) {
		// busy makes a start call that arrives while another is still running on this flag return
		// at once.
		if (busy) return;
		busy = true;

		if (isInitialized()) release();
		CardWrapper.context = context;

		ensureInitialized();
		busy = false;
	}

	public static void release() {
		deInit(handle);
		handle = 0;
		context = null;
	}

	public static void ensureInitialized() {
		NativeLoader.load();
		// If the library did not load, handle keeps its value, which is 0 in every caller here, so
		// isInitialized stays false.
		if (NativeLoader.loaded) {
			handle = init(context);
		}
	}

	public static class CardResult {
		private String payload;
		private int[]  points;

		public int[] getPoints() {
			return points;
		}

		public String getPayload() {
			return payload;
		}

		public void setPoints(int[] points) {
			this.points = points;
		}

		public void setPayload(String payload) {
			this.payload = payload;
		}
	}

	public static CardResult validateCard(int[] points, CardConfig config) {
		// With no handle, this tries to initialize and returns null even when that succeeds; the
		// next call then uses the new handle.
		if (!isInitialized()) {
			ensureInitialized();

			return null;
		}
		// The native map is keyed by the Integers 0 for the payload String and 1 for the int[]
		// points; get(0) autoboxes to Integer, so keys of another type would not be found.
		HashMap result = Validate(handle, points, config);
		if (result != null) {
			CardResult cardResult = new CardResult();
			cardResult.setPayload((String) result.get(0));

			cardResult.setPoints((int[]) result.get(1));
			return cardResult;
		}
		return null;
	}

	public static boolean validateBitmap(Bitmap bitmap, CardConfig config) {
		// The call that triggers initialization reports true without validating the bitmap.
		if (!isInitialized()) {
			ensureInitialized();

			return true;
		}
		return validate(handle, bitmap, config);
	}

	public static Status validateFlipping(Bitmap bitmap) {
		int status = validateCardFlipping(handle, bitmap);

		return Status.fromCode(status);
	}

	public static Status checkCard(Bitmap bitmap, CardConfig config) {
		if (!isInitialized()) {
			ensureInitialized();

			return Status.INVALID;
		}

		int status = validateV2(handle, bitmap, config);

		return Status.fromCode(status);
	}

	public static native long init(Context context);

	public static native int validateV2(long handle, Bitmap bitmap, CardConfig config);

	public static native void deInit(long handle);

	public static native int validateCardFlipping(long handle, Bitmap bitmap);

	public static native boolean validate(long handle, Bitmap bitmap, CardConfig config);

	public static native HashMap Validate(long handle, int[] points, CardConfig config);
}
