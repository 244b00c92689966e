package app.util;

/**
 * Preview size the face camera screen computes from its surface, read again when the camera
 * opens.
 */
public abstract class Constants {
    /**
     * Static, so a value lasts across screens until it is overwritten; both are 0 before the first
     * computation.
     */
    public static int previewWidth;
    public static int previewHeight;
}
