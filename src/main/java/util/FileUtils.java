package util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Paths of the files the SDK writes and returns: images as "<name>.jpg" under the "imageDir"
 * folder, videos under "vidDir" (the folders BaseIdgActivity clears).
 */
public abstract class FileUtils {

    private static File getImageDir(Context context) {
        // getDir creates the folder when it is missing; MODE_PRIVATE keeps it in the app's private
        // storage.
        return new ContextWrapper(context).getDir("imageDir", Context.MODE_PRIVATE);
    }

    private static File getVideoDir(Context context) {
        return new ContextWrapper(context).getDir("vidDir", Context.MODE_PRIVATE);
    }

    /** Absolute path of the JPEG stored under a base name, e.g. "front_full". */
    public static String getImagePath(Context context, String name) {
        return getFilePath(context, name, "jpg");
    }

    /** Absolute path of a file "<name>.<extension>" in the image folder. */
    public static String getFilePath(Context context, String name, String extension) {
        return new File(getImageDir(context), name + "." + extension).getAbsolutePath();
    }

    /** Absolute path of a video file, e.g. "video_face.mp4". */
    public static String getVideoPath(Context context, String fileName) {
        // fileName carries its own extension, unlike getImagePath.
        return new File(getVideoDir(context), fileName).getAbsolutePath();
    }

    /** Writes the bitmap as the JPEG of the base name (see getImagePath). */
    public static void saveBitmap(Context context, Bitmap bitmap, String name) {
        saveBitmap(getImagePath(context, name), bitmap);
    }

    /** Writes the bitmap as a JPEG at an absolute path, replacing the file. */
    public static void saveBitmap(Activity activity, String path, Bitmap bitmap) {
        // The activity is not used; only the path decides where the file goes.
        saveBitmap(path, bitmap);
    }

    private static void saveBitmap(String path, Bitmap bitmap) {
        try {
            // Opening the stream truncates any existing file at the path.
            FileOutputStream stream = new FileOutputStream(path);
            // Quality 100 is the highest JPEG setting.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            stream.flush();
            stream.close();
        } catch (IOException e) {
            // A write failure is printed, not thrown, so callers cannot tell that the file is
            // missing or partial.
            e.printStackTrace();
        }
    }

    /** Deletes a file or a folder with everything in it. */
    public static void deleteDirectory(File file) {
        // listFiles is null for a plain file or an unreadable folder, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDirectory(child);
            }
        }
        // Children go first because a non-empty folder cannot be deleted; the result is ignored.
        file.delete();
    }
}
