/*
 * Int aliases of R.string ids for the Camera2 preview's three dialog messages.
 */
package app.common;

import com.zenmenia.mobilesale.R;

/**
 * Messages of the Camera2 preview's dialogs.
 */
public final class StringIds {
    public static final int CAMERA_NOT_SUPPORTED = R.string.camera_not_supported;
    public static final int CAMERA_PERMISSION_NEEDED = R.string.request_permission_camera;
    /**
     * Points at the front-camera error text.
     */
    public static final int CAMERA_UNAVAILABLE = R.string.error_front_camera;
}
