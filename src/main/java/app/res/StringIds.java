/*
 * Int aliases of R.string ids for the card-scan screen: card-check status messages, guide and tip
 * texts for each document type, and preview and title labels.
 */
package app.res;

import com.zenmenia.mobilesale.R;

/**
 * Texts of the front-side card-scan screen.
 */
public final class StringIds {
    /**
     * The card status fields do not share their resource names, e.g. cardNotFound points at
     * card_not_ready, cardValid at card_ok and cardTilted at card_tilt.
     */
    public static final int cardBlur = R.string.card_blur;
    public static final int cardNotFound = R.string.card_not_ready;
    public static final int cardOutOfFrame = R.string.card_out_of_frame;
    public static final int cardTilted = R.string.card_tilt;
    public static final int cardTooFar = R.string.card_far;
    public static final int cardTooNear = R.string.card_near;
    public static final int cardValid = R.string.card_ok;
    /**
     * From here most fields reuse the resource name unchanged.
     */
    public static final int guideBottom = R.string.guideBottom;
    public static final int guideDriverLicense = R.string.guideDriverLicense;
    public static final int guideIdentityCard = R.string.guideIdentityCard;
    public static final int guideIdentityCardChip = R.string.guideIdentityCardChip;
    public static final int guideMilitaryCard = R.string.guideMilitaryCard;
    public static final int guidePassport = R.string.guidePassport;
    public static final int guideTopCard = R.string.guideTopCard;
    public static final int guideTopDocument = R.string.guideTopDocument;
    public static final int headerGuide = R.string.headerGuide;
    /**
     * noCardDetected and previewHint are the exceptions, pointing at no_card and preview_hint.
     */
    public static final int noCardDetected = R.string.no_card;
    public static final int previewHint = R.string.preview_hint;
    public static final int previewStatusCard = R.string.previewStatusCard;
    public static final int previewStatusDocument = R.string.previewStatusDocument;
    public static final int previewTitleDriverLicense = R.string.previewTitleDriverLicense;
    public static final int previewTitlePassport = R.string.previewTitlePassport;
    public static final int tipFlipCard = R.string.tipFlipCard;
    public static final int tipFront = R.string.tipFront;
    public static final int tipPassport = R.string.tipPassport;
    public static final int titleDriverLicense = R.string.titleDriverLicense;
    public static final int titleFrontIdCard = R.string.titleFrontIdCard;
    public static final int titlePassport = R.string.titlePassport;
}
