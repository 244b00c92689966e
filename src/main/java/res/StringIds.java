/*
 * String resource ids of the SDK screens and dialogs, held as constants; most have one name each,
 * and a few are second names for a shared text.
 */
package res;

import com.zenmenia.mobilesale.R;

/**
 * Texts of the SDK screens and dialogs.
 */
public final class StringIds {
    /**
     * Back-side guide texts, one per card kind: chip card, identity card and military card.
     */
    public static final int back_guide_chip_card = R.string.back_guide_chip_card;
    public static final int back_guide_identity_card = R.string.back_guide_identity_card;
    public static final int back_guide_military_card = R.string.back_guide_military_card;
    public static final int capture_back_title = R.string.capture_back_title;
    public static final int capture_hint = R.string.capture_hint;
    public static final int capture_title = R.string.capture_title;
    public static final int cardGuideSubtitle = R.string.cardGuideSubtitle;
    /**
     * Card status texts for blur, too far, too near, not ready, out of frame and tilt, with
     * card_ok for a good card and no_card further down.
     */
    public static final int card_blur = R.string.card_blur;
    public static final int card_far = R.string.card_far;
    public static final int card_near = R.string.card_near;
    public static final int card_not_ready = R.string.card_not_ready;
    public static final int card_ok = R.string.card_ok;
    public static final int card_out_of_frame = R.string.card_out_of_frame;
    public static final int card_tilt = R.string.card_tilt;
    /**
     * The chip guide has second and third texts only.
     */
    public static final int chipGuideSecondText = R.string.chipGuideSecondText;
    public static final int chipGuideThirdText = R.string.chipGuideThirdText;
    public static final int chipTrackingSubtitle = R.string.chipTrackingSubtitle;
    public static final int continueInstruction = R.string.continueInstruction;
    public static final int documentGuideSubtitle = R.string.documentGuideSubtitle;
    public static final int documentTypeMismatch = R.string.documentTypeMismatch;
    public static final int error_front_camera = R.string.error_front_camera;
    public static final int error_try_again = R.string.error_try_again;
    /**
     * Face status texts: fit, too far, too near and a default one.
     */
    public static final int face_fit = R.string.face_fit;
    public static final int face_status_default = R.string.face_status_default;
    public static final int face_too_far = R.string.face_too_far;
    public static final int face_too_near = R.string.face_too_near;
    /**
     * The guide text is kept in two resources, a first and a second part.
     */
    public static final int guideTextFirstPart = R.string.guideTextFirstPart;
    public static final int guideTextSecondPart = R.string.guideTextSecondPart;
    public static final int heading_qr_scan = R.string.heading_qr_scan;
    public static final int identityCardTitle = R.string.identityCardTitle;
    public static final int infoButton = R.string.infoButton;
    public static final int infoTitle = R.string.infoTitle;
    public static final int militaryCardTitle = R.string.militaryCardTitle;
    public static final int no_card = R.string.no_card;
    public static final int noticeButton = R.string.noticeButton;
    public static final int noticeTitle = R.string.noticeTitle;
    /**
     * permissionMessage and permissionRationale are one resource, so the two always show the same
     * text.
     */
    public static final int permissionMessage = R.string.permissionRationale;
    public static final int permissionRationale = R.string.permissionRationale;
    public static final int permissionSettings = R.string.permissionSettings;
    public static final int permissionTitle = R.string.permissionTitle;
    public static final int preview_hint = R.string.preview_hint;
    /**
     * QR result texts: success, failure and a longer failure description.
     */
    public static final int qr_fail = R.string.qr_fail;
    public static final int qr_fail_description = R.string.qr_fail_description;
    public static final int qr_success = R.string.qr_success;
    public static final int request_permission_camera = R.string.request_permission_camera;
    /**
     * settingsMessage shares the resource of permissionSettings in the same way; gb.StringIds
     * points further names at these same permission and terms texts.
     */
    public static final int settingsMessage = R.string.permissionSettings;
    public static final int termsLinks = R.string.termsLinks;
    public static final int termsMessage = R.string.termsMessage;
}
