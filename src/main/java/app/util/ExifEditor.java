package app.util;

import android.app.Activity;
import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;

/**
 * Sets EXIF tags of a saved JPEG and writes them back into the file.
 */
public class ExifEditor {

    private final ExifInterface exifInterface;

    /**
     * The tags are read from the file at this path.
     */
    public ExifEditor(Activity activity, File file) throws IOException {
        this.exifInterface = new ExifInterface(file.getAbsolutePath());
    }

    public void setAttribute(String tag, String value) {
        exifInterface.setAttribute(tag, value);
    }

    public void saveAttributes() throws IOException {
        // Tag changes stay in memory until this call rewrites the file; an IOException is thrown
        // if the file cannot be written.
        exifInterface.saveAttributes();
    }
}
