/*
 * Int aliases of R.id values for the card-scan, face camera, help and liveness layouts. Every
 * field here has the same name as its id resource, so an id seen in a layout is found here under
 * the same spelling. findViewById returns null when the inflated layout does not contain the id
 * asked for.
 */
package app.res;

import com.zenmenia.mobilesale.R;

/**
 * View ids in the card-scan and face-help layouts.
 */
public final class ViewIds {
    /**
     * Fields are listed in alphabetical order; a new id goes in its sorted place.
     */
    public static final int animationView = R.id.animationView;
    public static final int bottomPanel = R.id.bottomPanel;
    /**
     * FaceCaptureFragment finds its SurfaceView by this id and opens the camera when that surface
     * is created.
     */
    public static final int cameraView = R.id.cameraView;
    public static final int captureLayout = R.id.captureLayout;
    public static final int cardContainer = R.id.cardContainer;
    public static final int cardPreviewView = R.id.cardPreviewView;
    public static final int contentPanel = R.id.contentPanel;
    public static final int controlsContainer = R.id.controlsContainer;
    public static final int cornerBottomLeft = R.id.cornerBottomLeft;
    public static final int cornerBottomRight = R.id.cornerBottomRight;
    public static final int cornerTopLeft = R.id.cornerTopLeft;
    public static final int cornerTopRight = R.id.cornerTopRight;
    public static final int fallbackText = R.id.fallbackText;
    public static final int firstButton = R.id.firstButton;
    public static final int firstSideIcon = R.id.firstSideIcon;
    public static final int guideAnimation = R.id.guideAnimation;
    public static final int guideTextBottom = R.id.guideTextBottom;
    public static final int guideTextTop = R.id.guideTextTop;
    public static final int guideVideo = R.id.guideVideo;
    public static final int headerText = R.id.headerText;
    public static final int helpLayout = R.id.helpLayout;
    public static final int helpOvalContainer = R.id.helpOvalContainer;
    public static final int helpV1Container = R.id.helpV1Container;
    public static final int hintText = R.id.hintText;
    public static final int leftPanel = R.id.leftPanel;
    public static final int livenessAnimation = R.id.livenessAnimation;
    public static final int livenessButton = R.id.livenessButton;
    public static final int livenessContainer = R.id.livenessContainer;
    public static final int livenessImage = R.id.livenessImage;
    public static final int livenessProgress = R.id.livenessProgress;
    public static final int livenessText = R.id.livenessText;
    public static final int loadingAnimation = R.id.loadingAnimation;
    public static final int maskView = R.id.maskView;
    public static final int messageText = R.id.messageText;
    public static final int nextIcon = R.id.nextIcon;
    public static final int overlayContainer = R.id.overlayContainer;
    public static final int overlayFrame = R.id.overlayFrame;
    public static final int previewContainer = R.id.previewContainer;
    /**
     * These two are separate from the preview_panel and preview_image ids CaptureFragment reads
     * through the ViewIds class it imports.
     */
    public static final int previewImage = R.id.previewImage;
    public static final int previewPanel = R.id.previewPanel;
    public static final int rightPanel = R.id.rightPanel;
    /**
     * rootLayout and rootView are two distinct ids.
     */
    public static final int rootLayout = R.id.rootLayout;
    public static final int rootView = R.id.rootView;
    public static final int secondButton = R.id.secondButton;
    public static final int secondSideIcon = R.id.secondSideIcon;
    public static final int separatorView = R.id.separatorView;
    public static final int statusText = R.id.statusText;
    public static final int subtitleText = R.id.subtitleText;
    public static final int tipText = R.id.tipText;
    public static final int titleLabel = R.id.titleLabel;
    public static final int titleText = R.id.titleText;
    public static final int topPanel = R.id.topPanel;
    public static final int touchArea = R.id.touchArea;
}
