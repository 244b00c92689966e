package app.idcapture;

/**
 * Process-wide mutable settings and session state, all static. Every screen and dialog reads and
 * writes the same values, and nothing here resets them between sessions. The fields have no
 * synchronization.
 */
public abstract class GlobalState {

    public static String userName = "";
    public static String password = "";
    public static String sessionToken = "";
    public static String deviceId = "";
    public static String appVersion = "";

    static {
        // value is read but not stored
        CameraFacing.FRONT.getValue();
    }

    /**
     * Boxed Integer unlike the other enum-backed ints, so unboxing a null assigned here would
     * throw.
     */
    public static Integer                  documentType         = DocumentType.IDENTITY_CARD.getValue();
    public static int                      livenessLevel        = LivenessMode.NONE.getValue();
    public static String                   platform             = "ANDROID";
    public static boolean                  autoCapture          = true;
    public static boolean                  debugMode            = false;
    public static String                   frontImagePath       = "";
    public static String                   backImagePath        = "";
    public static String                   portraitImagePath    = "";
    public static int                      captureMode          = CaptureMode.STANDARD.getValue();
    public static boolean                  flashEnabled         = false;
    /**
     * Defaults to camera 2, not camera 1.
     */
    public static int                      cameraId             = CameraId.CAMERA2.getValue();
    public static boolean                  torchOn              = false;
    public static boolean                  soundEnabled         = false;
    public static boolean                  vibrateEnabled       = true;
    public static boolean                  autoFocus            = true;
    public static String                   language             = Language.VIETNAMESE.getValue();
    public static boolean                  loggingEnabled       = false;
    public static boolean                  checkNetwork         = false;
    public static boolean                  timeoutEnabled       = false;
    public static boolean                  mirrorPreview        = false;
    public static int                      guideMode            = GuideMode.None.getValue();
    public static String                   resultCode           = "";
    public static boolean                  trackingEnabled      = false;
    /**
     * Only ever appended to in the shown code, so the log grows for the life of the process unless
     * cleared elsewhere. StringBuilder is not synchronized, so appends must come from one thread.
     */
    public static StringBuilder            eventLog             = new StringBuilder();
    /**
     * Screen code used as the first field of every event log line. Update it on each screen
     * change, or events are tagged with the previous screen.
     */
    public static String                   currentScreen        = ScreenCode.HELP_CARD.getValue();
    public static String                   lastEvent            = "";
    public static String                   previousScreen       = "";
    public static String                   flowStep             = FlowStep.None.getValue();
    public static boolean                  helpShown            = false;
    public static String                   errorMessage         = "";
    public static String                   warningMessage       = "";
    public static boolean                  faceDetected         = false;
    public static boolean                  livenessPassed       = false;
    public static boolean                  blinkDetected        = false;
    public static boolean                  smileDetected        = false;
    public static int                      helpVersion          = HelpVersion.HELP_V1.getValue();
    public static boolean                  sensorsEnabled       = false;
    public static String                   qualityLabel         = "normal";
    public static int                      retryCount = 0;
    public static int                      stepId               = 0;
    public static int                      imageQuality         = ImageQuality.NORMAL.getValue();
    public static boolean                  hasFlash             = false;
    public static int                      faceMode             = FaceCaptureMode.FACE_FULL.getValue();
    public static int                      captureTimeoutSeconds   = 60;
    public static boolean                  uploadInProgress        = false;
    public static String                   transactionId           = "";
    public static String                   requestId               = "";
    public static boolean                  cancelled               = false;
    /**
     * Face match threshold as a fraction; the default is 0.4.
     */
    public static float                    faceMatchThreshold      = 0.4f;
}
