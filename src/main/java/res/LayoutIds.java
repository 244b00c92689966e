/*
 * Layout resource ids for the SDK activities, fragments, popups and guides.
 */
package res;

import com.zenmenia.mobilesale.R;

/**
 * Layouts of the SDK screens, dialogs and guides.
 */
public final class LayoutIds {
    public static final int LOADING_DIALOG = R.layout.loading_dialog;
    public static final int WEBVIEW = R.layout.activity_webview;
    /**
     * frontActivity and activityLayout both point at activity_layout, the same layout that
     * gb.LayoutIds exposes as activityLayout.
     */
    public static final int frontActivity = R.layout.activity_layout;
    public static final int activityLayout = R.layout.activity_layout;
    public static final int popupConfirm = R.layout.popup_confirm;
    public static final int popupBottom = R.layout.popup_bottom;
    public static final int popupTerms = R.layout.popup_terms;
    /**
     * fragment_camera and cameraFragment are different layouts; cameraFragment is
     * fragment_camera_surface.
     */
    public static final int fragment_camera = R.layout.fragment_camera;
    public static final int cameraFragment = R.layout.fragment_camera_surface;
    public static final int fragment_card_capture = R.layout.fragment_card_capture;
    /**
     * Help layouts for the basic face guide and the card guide, followed by one guide layout each
     * for identity card, chip card, passport and driver licence.
     */
    public static final int fragmentHelpBasic = R.layout.fragment_help_basic;
    public static final int guideFaceBasic = R.layout.guide_face_basic;
    public static final int fragmentHelpCard = R.layout.fragment_help_card;
    public static final int guideIdentityCard = R.layout.guide_identity_card;
    public static final int guideChipCard = R.layout.guide_chip_card;
    public static final int guidePassport = R.layout.guide_passport;
    public static final int guideDriverLicense = R.layout.guide_driver_license;
    public static final int fragment_qr_scan = R.layout.fragment_qr_scan;
    public static final int idg_dialog_menu = R.layout.idg_dialog_menu;
    /**
     * fragment_capture and fragment_portrait_capture are separate layouts, so a change to one does
     * not reach the other.
     */
    public static final int fragment_capture = R.layout.fragment_capture;
    public static final int fragment_portrait_capture = R.layout.fragment_portrait_capture;
    public static final int videoGuideFragment = R.layout.fragment_video_guide;
}
