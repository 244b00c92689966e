/*
 * String resource ids under the names the card-only and portrait activities use; several of these
 * names point at one resource.
 */
package gb;

import com.zenmenia.mobilesale.R;

/**
 * Permission and terms texts of the card-only and portrait activities.
 */
public final class StringIds {
    public static final int permissionRationale = R.string.permissionRationale;
    public static final int permissionSettings = R.string.permissionSettings;
    public static final int permissionTitle = R.string.permissionTitle;
    /**
     * Same resource as permissionRationale; the next two share the resources of permissionSettings
     * and permissionTitle, and request_start_verify shares termsMessage.
     */
    public static final int request_permission_camera_msg = R.string.permissionRationale;
    public static final int request_permission_camera_setting_msg = R.string.permissionSettings;
    public static final int request_privacy = R.string.permissionTitle;
    public static final int request_start_verify = R.string.termsMessage;
    public static final int termsMessage = R.string.termsMessage;
}
