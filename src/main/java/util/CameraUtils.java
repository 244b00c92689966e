/*
 * Maps a rotation plus a mirror flag to one of eight EXIF orientation codes, and maps an EXIF code
 * back to a Matrix that undoes it, so a captured JPEG can be tagged and later drawn upright. Both
 * methods return a neutral value for anything outside their listed cases.
 */
package util;

import android.graphics.Matrix;
import android.media.ExifInterface;

/**
 * Converts between a camera rotation and the EXIF orientation of the JPEG it produced.
 */
public abstract class CameraUtils {

    /** EXIF orientation for a rotation in degrees, mirrored for a front lens. */
    public static int computeExifOrientation(int rotationDegrees, boolean mirrored) {
        // Only exact right angles match; 45, -90 or 360 fall to the default and give
        // ORIENTATION_UNDEFINED, even when mirrored.
        switch (rotationDegrees) {
            case 0:
                return mirrored ? ExifInterface.ORIENTATION_FLIP_HORIZONTAL : ExifInterface.ORIENTATION_NORMAL;
            case 90:
                return mirrored ? ExifInterface.ORIENTATION_TRANSPOSE : ExifInterface.ORIENTATION_ROTATE_90;
            case 180:
                return mirrored ? ExifInterface.ORIENTATION_FLIP_VERTICAL : ExifInterface.ORIENTATION_ROTATE_180;
            case 270:
                return mirrored ? ExifInterface.ORIENTATION_TRANSVERSE : ExifInterface.ORIENTATION_ROTATE_270;
            default:
                return ExifInterface.ORIENTATION_UNDEFINED;
        }
    }

    /** Matrix that turns an image stored with the EXIF orientation upright. */
    public static Matrix decodeExifOrientation(int exifOrientation) {
        // A fresh identity matrix, so NORMAL, UNDEFINED or an unknown code return it unchanged.
        Matrix matrix = new Matrix();
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270f);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.postScale(-1f, 1f);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.postScale(1f, -1f);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                // post calls apply after what the matrix already holds, so the mirror happens
                // first and the rotation second; swapping the two steps would produce the
                // TRANSVERSE matrix instead.
                matrix.postScale(-1f, 1f);
                matrix.postRotate(270f);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.postScale(-1f, 1f);
                matrix.postRotate(90f);
                break;
            default:
                break;
        }
        return matrix;
    }
}
