/*
 * Holds process-wide mutable settings and session values as public static fields that any code may
 * read or overwrite. Defaults come from the enums' getValue codes, so the fields store plain ints
 * and strings rather than enum constants and must be compared against those codes.
 * DialogHelper.showTrackedDialog reads currentScreen and appends lines to eventLog, so each entry
 * carries whatever screen code is set at tap time. The defaults take effect when the class is
 * first loaded.
 */
package app.idcapture;

public abstract class GlobalState {

    public static String androidId = "";
    public static String accessToken = "";
    public static String tokenId = "";
    public static String tokenKey = "";
    public static String watermarkToken = "";

    static {
        // value is read but not stored
        CameraFacing.FRONT.getValue();
    }

    /**
     * A boxed Integer unlike the other codes, so it can hold null; defaults to IDENTITY_CARD's
     * code 1.
     */
    public static Integer                  documentType         = DocumentType.IDENTITY_CARD.getValue();
    /**
     * Holds a LivenessMode code, 0 for NONE by default.
     */
    public static int                      livenessLevel        = LivenessMode.NONE.getValue();
    public static String                   platform             = "ANDROID";
    public static boolean                  showTutorial         = true;
    public static boolean                  showSwitchCamera     = false;
    public static String                   challengeCode        = "";
    public static String                   hashImageCompare     = "";
    public static String                   logo                 = "";
    public static int                      captureMode          = CaptureMode.STANDARD.getValue();
    public static boolean                  compareFlow          = false;
    /**
     * Holds a CameraId code, so the default 2 means CAMERA2.
     */
    public static int                      cameraId             = CameraId.CAMERA2.getValue();
    public static boolean                  useExternalServer    = false;
    public static boolean                  checkMaskedFace      = false;
    public static boolean                  checkLivenessCard    = true;
    public static boolean                  autoFocus            = true;
    /**
     * Holds a language code string, "vi" by default.
     */
    public static String                   language             = Language.VIETNAMESE.getValue();
    public static boolean                  runningOnEmulator    = false;
    public static boolean                  validatePostcode     = false;
    public static boolean                  enableGotIt          = false;
    public static boolean                  enableWatermark      = false;
    /**
     * Holds a GuideMode code; the default 0 is None.
     */
    public static int                      guideMode            = GuideMode.None.getValue();
    public static String                   qrCode               = "";
    public static boolean                  enableScanQr         = false;
    /**
     * Collects newline-terminated event lines for the whole process. Nothing here clears it, so it
     * keeps growing until other code resets it.
     */
    public static StringBuilder            eventLog             = new StringBuilder();
    /**
     * Screen code that prefixes each event log line; starts as HELP_CARD's "HCS".
     */
    public static String                   currentScreen        = ScreenCode.HELP_CARD.getValue();
    public static String                   clientSession        = "";
    public static String                   packageName          = "";
    /**
     * Holds a FlowStep string, which equals the constant's name; starts as "None".
     */
    public static String                   flowStep             = FlowStep.None.getValue();
    public static boolean                  turnOffCallService   = false;
    public static String                   headerKey            = "";
    public static String                   headerValue          = "";
    public static boolean                  enableAuthenticate   = false;
    public static boolean                  enableRecordingVideo = false;
    public static boolean                  enableRecordingOcr   = false;
    public static boolean                  enableTutorialCardAdvance = false;
    /**
     * Holds a HelpVersion code; the default 1 is HELP_V1.
     */
    public static int                      helpVersion          = HelpVersion.HELP_V1.getValue();
    public static boolean                  compareFaces         = false;
    /**
     * A free-form threshold name, "normal" by default, with no enum limiting its values.
     */
    public static String                   thresholdLevel       = "normal";
    public static int                      retryCount = 0;
    public static int                      stepId               = 0;
    /**
     * Takes an ImageQuality code, so 0 means NORMAL and 1 means HIGH.
     */
    public static int                      videoResolution      = ImageQuality.NORMAL.getValue();
    public static boolean                  hiddenDiplomaIbeta   = false;
    /**
     * Takes a FaceCaptureMode code, 0 for FACE_FULL or 1 for FACE_FAR.
     */
    public static int                      faceMode             = FaceCaptureMode.FACE_FULL.getValue();
    public static int                      apiTimeoutSeconds       = 60;
    public static boolean                  showRequiredPermissionDecree = false;
    public static String                   helpVideoFaceName       = "";
    public static String                   helpVideoDocumentName   = "";
    public static boolean                  addMetadataImage        = false;
    /**
     * JPEG compression quality as a fraction; the default is 0.4.
     */
    public static float                    compressionQuality      = 0.4f;
}
