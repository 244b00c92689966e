package util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.View;

/**
 * Static view, bitmap, device and string helpers shared by the screens and the API client.
 */
public abstract class ViewUtils {

    /** Converts dp to pixels with the system display density, so no Context is needed. */
    public static int dpToPx(int dp) {
        // Rounds instead of truncating; for example, 10 dp at density 2.75 is 27.5, which becomes
        // 28 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /** True for null or "". */
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /** True when the text is made of digits only. */
    public static boolean isNumeric(String text) {
        // Accepts only ASCII 0-9; empty text, signs, decimals and spaces give false, and length is
        // unbounded.
        return text != null && text.matches("[0-9]+");
    }

    public static boolean isNullOrRecycled(Bitmap bitmap) {
        // A recycled bitmap can no longer be read or drawn, so it counts as absent.
        return bitmap == null || bitmap.isRecycled();
    }

    /** True when either bitmap is null or recycled. */
    public static boolean anyNullOrRecycled(Bitmap first, Bitmap second) {
        return isNullOrRecycled(first) || isNullOrRecycled(second);
    }

    /**
     * Camera2 is used from API 21 on; BaseIdgActivity stores the answer in GlobalState.cameraId
     * and the screens pick their Camera2 fragments with it.
     */
    public static boolean isCamera2Supported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isTablet(Context context) {
        // Smallest width is independent of rotation, so the answer is the same in both
        // orientations.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean hasFrontCamera(Context context) {
        // Reports a declared hardware feature, not whether the camera can be opened right now.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    public static boolean hasBackCamera(Context context) {
        // FEATURE_CAMERA stands for the back-facing camera.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /** True when there is an active network that is connected. */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // Connected does not prove that any remote host is reachable.
        return info != null && info.isConnected();
    }

    /** Heuristic on the Build values that emulator images report. */
    public static boolean isEmulator() {
        // A single match is enough, so a real device with an unusual build string can also test
        // true.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || Build.PRODUCT.contains("sdk");
    }

    /** Decodes the logo image file at path and sets it as the view's background. */
    public static void loadImage(View target, Activity host, String path) {
        // decodeFile returns null for a missing or undecodable file, and the background is then
        // left as it was.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap != null) {
            target.setBackground(new BitmapDrawable(host.getResources(), bitmap));
        }
    }

    /**
     * Packs a bitmap for the card native as {width, height, ARGB pixels row by row}; toBitmap
     * reads the same layout back.
     */
    public static int[] toImageData(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Two header ints come before the pixels; for example, a 3x2 bitmap gives 2 + 6 = 8 ints.
        int[] data = new int[2 + width * height];
        data[0] = width;
        data[1] = height;
        // Offset 2 skips the header, and a stride equal to width keeps the rows contiguous.
        bitmap.getPixels(data, 2, width, 0, 0, width, height);
        return data;
    }

    /** Inverse of toImageData; null for null data. */
    public static Bitmap toBitmap(int[] data) {
        if (data == null) {
            return null;
        }
        // Width also serves as the stride; data must hold at least 2 + width * height ints.
        return Bitmap.createBitmap(data, 2, data[0], data[0], data[1], Bitmap.Config.ARGB_8888);
    }
}
