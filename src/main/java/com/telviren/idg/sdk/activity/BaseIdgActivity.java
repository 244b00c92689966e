/*
 * Base activity for the capture screens. onCreate reads the launching intent's extras into the
 * static GlobalState and ServiceUrls fields, then applies the chosen locale and starts the native
 * CardWrapper. Only after that does it call the subclass's initialize(), so that method sees the
 * full configuration. Because GlobalState is static, every screen shares it, and the most recent
 * onCreate decides its values. The native engine is released either by releaseCard(), which sets
 * mReleased, or by onDestroy while that flag is still false. This means a screen that ends through
 * finishWithResult releases it only once.
 */
package com.telviren.idg.sdk.activity;

import ai.icenter.face3d.native_lib.CardWrapper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import app.cardscan.ui.BaseFragment;
import app.cardscan.ui.BasicGuideFragment;
import app.cardscan.ui.CameraFragment;
import app.cardscan.ui.PortraitCameraFragment;
import app.cardscan.ui.CardCameraFragment;
import app.cardscan.ui.CaptureFragment;
import app.cardscan.ui.CardCaptureFragment;
import app.cardscan.ui.CardScanFragment;
import app.cardscan.ui.HelpCardGuideFragment;
import app.cardscan.ui.QrScanFragment;

import app.facecapture.FaceCaptureFragment;
import app.facecapture.HelpFragment;
import app.facecapture.VideoGuideFragment;

import app.idcapture.CameraFacing;
import app.idcapture.CameraId;
import app.idcapture.CaptureMode;
import app.idcapture.DialogHelper;
import app.idcapture.DocumentType;
import app.idcapture.FaceCaptureMode;
import app.idcapture.FlowStep;
import app.idcapture.GlobalState;
import app.idcapture.GuideMode;
import app.idcapture.HelpVersion;
import app.idcapture.LivenessMode;
import app.idcapture.ScreenPhase;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieProperty;
import com.airbnb.lottie.model.KeyPath;
import com.airbnb.lottie.value.LottieFrameInfo;
import com.airbnb.lottie.value.SimpleLottieValueCallback;

import androidx.appcompat.app.AppCompatActivity;

import res.ColorIds;
import res.LayoutIds;
import res.ViewIds;

import java.io.File;
import java.util.Locale;

import sdk.result.IdgApi;

import startup.SdkInitializer;

import util.FileUtils;
import util.ServiceUrls;
import util.ViewUtils;

public abstract class BaseIdgActivity extends AppCompatActivity {
    /**
     * Set by releaseCard(). onDestroy reads it so that CardWrapper.release() is not called a
     * second time for an activity that has already released.
     */
    public boolean mReleased = false;
    /**
     * Static, so every screen shares it. onCreate replaces it with a fresh zeroed four-element
     * array, but cropParams is not reset there.
     */
    public static int[] cropBounds = new int[4];
    public static double[] cropParams = new double[2];
    /**
     * This class only reads these fragment references in finishWithResult and clears them in
     * onDestroy, so the destroyed activity no longer holds them.
     */
    public CameraFragment cameraController;
    public PortraitCameraFragment faceController;
    public CardCameraFragment ocrController;
    public FaceCaptureFragment faceCaptureFragment;
    public app.facecapture.CameraFragment livenessController;
    public CardScanFragment cardScanFragment;
    public CardCaptureFragment cardCaptureFragment;
    public CaptureFragment portraitCaptureFragment;
    public app.facecapture.CaptureFragment faceOverlayFragment;
    public HelpCardGuideFragment cardGuideFragment;
    public BasicGuideFragment helpController;
    public QrScanFragment qrScanFragment;
    public HelpFragment helpFragment;
    public VideoGuideFragment videoGuideController;
    /**
     * Built once on the UI thread by showLoadingDialog and kept afterwards. dismissLoadingDialog
     * hides it without discarding it, so a later show reuses the same dialog.
     */
    public AlertDialog loadingDialog;
    /**
     * onDestroy quits this thread and waits for it to end before clearing both this field and
     * backgroundHandler.
     */
    public HandlerThread backgroundThread;
    public Handler backgroundHandler;

    /**
     * Layout resource that onCreate passes to setContentView before any intent extras are read and
     * before initialize() runs.
     */
    public abstract int getLayoutId();

    /**
     * Called from onCreate after every intent extra is in GlobalState and the native engine has
     * started, but before the background thread exists.
     */
    public abstract void initialize();

    /**
     * Closes the OCR controller's camera only on the OCR subclass, releases the native engine, and
     * returns RESULT_OK with the current flow step under LAST_STEP. Since releaseCard sets
     * mReleased, onDestroy will not release the engine again.
     */
    public void finishWithResult() {
        if (this instanceof VnptOcrActivity) {
            if (ocrController != null)
                ocrController.closeCamera();
        }
        releaseCard();
        Intent intent = new Intent();
        intent.putExtra("LAST_STEP", GlobalState.flowStep);
        setResult(RESULT_OK, intent);
        finish();
    }

    public void showLoadingDialog() {
        // When the call-service flag (turnOffCallService) is set, no loading dialog is shown at all.
        if (GlobalState.turnOffCallService) return;
        // The builder, the inflated view and the Lottie tint are prepared on the calling thread.
        // Only creating and showing the dialog is posted to the UI thread.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(LayoutIds.LOADING_DIALOG, null);

        LottieAnimationView loadingAnimationView = dialogView.findViewById(ViewIds.LOADING_ANIMATION);
        // The "**" key path matches every layer of the animation, so each layer is painted with
        // the LOADING_TINT color using SRC_ATOP. This replaces the layer colors while keeping
        // their shapes and transparency.
        loadingAnimationView.addValueCallback(
                new KeyPath("**"),
                LottieProperty.COLOR_FILTER,
                new SimpleLottieValueCallback() {
                    @Override
                    public Object getValue(LottieFrameInfo frameInfo) {
                        int color = ContextCompat.getColor(BaseIdgActivity.this, ColorIds.LOADING_TINT);
                        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                    }
                }
        );

        builder.setView(dialogView);
        builder.setCancelable(false);

        // Only the first call creates the dialog from this builder. Later calls find loadingDialog
        // already set and just show the existing dialog, so the view inflated on those calls is
        // not used.
        runOnUiThread(new Runnable() {
            public void run() {
                if (loadingDialog == null) {
                    loadingDialog = builder.create();
                    // A transparent window background removes the default dialog frame, leaving
                    // only the inflated layout visible.
                    loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                loadingDialog.show();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // SDK startup runs before the layout is set and before any GlobalState field is written.
        SdkInitializer.initialize();
        setContentView(getLayoutId());
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        GlobalState.packageName = getApplicationContext().getPackageName();

        // Each extra below writes static state shared by every screen. Missing extras fall back to
        // the defaults shown here, except some string extras, where null keeps the value an
        // earlier screen stored.
        Intent intent = getIntent();
        if (intent != null) {
            GlobalState.documentType = intent.getIntExtra("DOCUMENT_TYPE", DocumentType.IDENTITY_CARD.getValue());
            String accessToken = intent.getStringExtra("ACCESS_TOKEN");
            // When the token is missing, the previous token is kept. By contrast, hashImageCompare
            // and clientSession are reset to an empty string when absent.
            if (accessToken != null)
                GlobalState.accessToken = accessToken;
            String tokenId = intent.getStringExtra("TOKEN_ID");
            if (tokenId != null)
                GlobalState.tokenId = tokenId;
            String tokenKey = intent.getStringExtra("TOKEN_KEY");
            if (tokenKey != null)
                GlobalState.tokenKey = tokenKey;
            intent.getIntExtra("CAMERA_POSITION_FOR_PORTRAIT", CameraFacing.FRONT.getValue());
            GlobalState.captureMode = intent.getIntExtra("VERSION_SDK", CaptureMode.STANDARD.getValue());
            GlobalState.showSwitchCamera = intent.getBooleanExtra("IS_SHOW_SWITCH_CAMERA", false);
            String challengeCode = intent.getStringExtra("CHALLENGE_CODE");
            if (challengeCode != null)
                GlobalState.challengeCode = challengeCode;
            GlobalState.compareFlow = intent.getBooleanExtra("IS_COMPARE_FLOW", false);
            String hashImageCompare = intent.getStringExtra("HASH_IMAGE_COMPARE");
            if (!ViewUtils.isEmpty(hashImageCompare)) {
                GlobalState.hashImageCompare = hashImageCompare;
            } else {
                GlobalState.hashImageCompare = "";
            }
            GlobalState.livenessLevel = intent.getIntExtra("CHECK_LIVENESS_FACE", LivenessMode.NONE.getValue());
            GlobalState.enableScanQr = intent.getBooleanExtra("IS_ENABLE_SCAN_QR", false);
            GlobalState.useExternalServer = intent.getBooleanExtra("IS_USE_EXTERNAL_SERVER", false);
            // Custom endpoints are read only when this flag is set, and any missing URL becomes an
            // empty string. When the flag is off, the ServiceUrls values from earlier are left as
            // they were.
            if (GlobalState.useExternalServer) {
                String urlUploadImage = intent.getStringExtra("URL_UPLOAD_IMAGE");
                if (urlUploadImage != null) {
                    ServiceUrls.uploadUrl = urlUploadImage;
                } else {
                    ServiceUrls.uploadUrl = "";
                }
                String urlOcr = intent.getStringExtra("URL_OCR");
                if (urlOcr != null) {
                    ServiceUrls.ocrUrl = urlOcr;
                } else {
                    ServiceUrls.ocrUrl = "";
                }
                String urlCompare = intent.getStringExtra("URL_COMPARE");
                if (urlCompare != null) {
                    ServiceUrls.compareUrl = urlCompare;
                } else {
                    ServiceUrls.compareUrl = "";
                }
                String urlLivenessFace = intent.getStringExtra("URL_LIVENESS_FACE");
                if (urlLivenessFace != null) {
                    ServiceUrls.livenessFaceUrl = urlLivenessFace;
                } else {
                    ServiceUrls.livenessFaceUrl = "";
                }
                intent.getStringExtra("URL_ADD_FACE");
                String urlCheckMaskedFace = intent.getStringExtra("URL_CHECK_MASKED_FACE");
                if (urlCheckMaskedFace != null) {
                    ServiceUrls.maskedFaceUrl = urlCheckMaskedFace;
                } else {
                    ServiceUrls.maskedFaceUrl = "";
                }
                String urlLivenessCard = intent.getStringExtra("URL_LIVENESS_CARD");
                if (urlLivenessCard != null) {
                    ServiceUrls.livenessCardUrl = urlLivenessCard;
                } else {
                    ServiceUrls.livenessCardUrl = "";
                }
                intent.getStringExtra("URL_MAPPING_ADDRESS");
                String urlOcrFront = intent.getStringExtra("URL_OCR_FRONT");
                if (urlOcrFront != null) {
                    ServiceUrls.ocrFrontUrl = urlOcrFront;
                } else {
                    ServiceUrls.ocrFrontUrl = "";
                }
                intent.getStringExtra("URL_VERIFY_FACE");
            }
            GlobalState.checkMaskedFace = intent.getBooleanExtra("IS_CHECK_MASKED_FACE", false);
            GlobalState.checkLivenessCard = intent.getBooleanExtra("IS_CHECK_LIVENESS_CARD", false);
            // Camera1 is the default. Camera2 is chosen whenever ViewUtils reports support for it,
            // regardless of any extra.
            GlobalState.cameraId = CameraId.CAMERA1.getValue();
            if (ViewUtils.isCamera2Supported()) {
                GlobalState.cameraId = CameraId.CAMERA2.getValue();
            }
            GlobalState.showTutorial = intent.getBooleanExtra("IS_SHOW_TUTORIAL", true);
            GlobalState.enableGotIt = intent.getBooleanExtra("IS_ENABLE_GOT_IT", false);
            GlobalState.enableWatermark = intent.getBooleanExtra("IS_ENABLE_WATERMARK", false);
            GlobalState.guideMode = intent.getIntExtra("TYPE_VALIDATE_DOCUMENT", GuideMode.None.getValue());
            // Advance and MediumFlip are both downgraded to Basic. For example, if the extra
            // carries MediumFlip, GlobalState.guideMode ends up as Basic, while None and any other
            // value are stored as given.
            if (GlobalState.guideMode == GuideMode.Advance.getValue() || GlobalState.guideMode == GuideMode.MediumFlip.getValue()) {
                GlobalState.guideMode = GuideMode.Basic.getValue();
            }
            if (!GlobalState.enableWatermark) {
                GlobalState.watermarkToken = "YOUR_SECRET_KEY";
            } else {
                GlobalState.watermarkToken = "";
            }
            String language = intent.getStringExtra("LANGUAGE_SDK");
            // A missing or empty language keeps the current GlobalState.language, which the locale
            // step after this block then applies.
            if (!ViewUtils.isEmpty(language)) {
                GlobalState.language = language;
            }
            GlobalState.logo = intent.getStringExtra("LOGO");
            GlobalState.validatePostcode = intent.getBooleanExtra("IS_VALIDATE_POSTCODE", false);
            String changeBaseUrl = intent.getStringExtra("CHANGE_BASE_URL");
            // Overrides the static API base URL for all later requests. An empty or missing extra
            // leaves it unchanged.
            if (!ViewUtils.isEmpty(changeBaseUrl)) {
                IdgApi.baseUrl = changeBaseUrl;
            }
            GlobalState.turnOffCallService = intent.getBooleanExtra("IS_TURN_OFF_CALL_SERVICE", false);
            GlobalState.headerKey = intent.getStringExtra("KEY_HEADER_REQUEST");
            GlobalState.headerValue = intent.getStringExtra("VALUE_HEADER_REQUEST");
            String clientSession = intent.getStringExtra("INPUT_CLIENT_SESSION");
            GlobalState.compareFaces = intent.getBooleanExtra("IS_COMPARE_FACES", false);
            String thresholdLevel = intent.getStringExtra("THRES_LEVEL");
            if (!ViewUtils.isEmpty(thresholdLevel)) {
                GlobalState.thresholdLevel = thresholdLevel;
            }
            GlobalState.enableAuthenticate = intent.getBooleanExtra("IS_ENABLE_AUTHENTICATE", false);
            GlobalState.enableRecordingVideo = intent.getBooleanExtra("IS_ENABLE_RECORDING_VIDEO", false);
            GlobalState.enableRecordingOcr = intent.getBooleanExtra("IS_ENABLE_RECORDING_OCR", false);
            GlobalState.enableTutorialCardAdvance = intent.getBooleanExtra("IS_ENABLE_TUTORIAL_CARD_ADVANCE", false);

            // This runs after the recording flags are read, so the front and rear card screens
            // never record OCR video, whatever the extra says. That flag also decides whether the
            // vidDir cleanup below runs.
            if (this instanceof VnptFrontActivity || this instanceof VnptRearActivity) {
                GlobalState.enableRecordingOcr = false;
            }
            if (clientSession != null) {
                GlobalState.clientSession = clientSession;
            } else {
                GlobalState.clientSession = "";
            }
            GlobalState.helpVersion = intent.getIntExtra("MODE_HELP_OVAL", HelpVersion.DEFAULT.getValue());
            GlobalState.stepId = intent.getIntExtra("STEP_ID", 0);
            GlobalState.videoResolution = intent.getIntExtra("MODE_RESOLUTION_VIDEO", 0);
            GlobalState.hiddenDiplomaIbeta = intent.getBooleanExtra("IS_HIDDEN_DIPLOMA_IBETA", false);
            GlobalState.faceMode = intent.getIntExtra("MODE_VERSION_FACE_OVAL", FaceCaptureMode.FACE_FULL.getValue());
            GlobalState.apiTimeoutSeconds = intent.getIntExtra("TIMEOUT_CALL_API", 60);
            GlobalState.showRequiredPermissionDecree = intent.getBooleanExtra("IS_SHOW_REQUIRED_PERMISSION_DECREE", false);
            GlobalState.helpVideoFaceName = intent.getStringExtra("NAME_HELP_VIDEO_FACE");
            GlobalState.helpVideoDocumentName = intent.getStringExtra("NAME_HELP_VIDEO_DOCUMENT");
            GlobalState.addMetadataImage = intent.getBooleanExtra("IS_ADD_METADATA_IMAGE", true);
            GlobalState.compressionQuality = intent.getFloatExtra("COMPRESSION_QUALITY_IMAGE", 0.4f);
            // Clamped from below only. For example, a requested 0.2 or 0.4 becomes 0.4, while 0.7
            // is stored unchanged.
            if (GlobalState.compressionQuality <= 0.4f) {
                GlobalState.compressionQuality = 0.4f;
            }
        }

        // Applied after the intent block so that a LANGUAGE_SDK extra takes effect, while a null
        // intent uses the stored language. Updating the base context's resources makes later
        // string lookups in this activity use that locale.
        String languageCode = GlobalState.language;
        Locale locale = new Locale(languageCode);
        Configuration config = new Configuration();
        config.setLocale(locale);
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        GlobalState.androidId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        getWindow().setNavigationBarColor(getResources().getColor(ColorIds.NAVIGATION_BAR));
        // Crop bounds are reset per screen; the arrays are static and shared by every instance.
        cropBounds = new int[4];
        // Resets the static fragment phase, flow step and QR code so a new screen does not inherit
        // the previous screen's progress.
        BaseFragment.screenPhase = ScreenPhase.INIT.getValue();
        // Started before initialize() so subclass setup can use the native engine. It is released
        // later by releaseCard or by onDestroy.
        CardWrapper.start(this);
        GlobalState.flowStep = FlowStep.None.getValue();
        GlobalState.qrCode = "";
        initialize();
        // Created after initialize() returns, so backgroundHandler is still null while
        // initialize() runs.
        backgroundThread = new HandlerThread("OkHttpBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());

        // If emulator detection throws, the exception is only printed and onCreate continues. On
        // an emulator, a notice dialog is shown, and confirming it finishes the activity through
        // FinishCallback.
        try {
            GlobalState.runningOnEmulator = ViewUtils.isEmulator();
            if (GlobalState.runningOnEmulator) {
                DialogHelper.showNoticeDialog(this, new FinishCallback(this));
            }
            Log.d("IDG_BaseActivity", "Running on emulator --> " + GlobalState.runningOnEmulator);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Deletes recordings left in the private vidDir before a recording screen starts. getDir
        // creates the directory if it is absent, so the isDirectory check normally succeeds.
        if (GlobalState.enableRecordingVideo || GlobalState.enableRecordingOcr) {
            try {
                final ContextWrapper contextWrapper = new ContextWrapper(this);
                File directory = contextWrapper.getDir("vidDir", Context.MODE_PRIVATE);
                if (directory.isDirectory()) {
                    FileUtils.deleteDirectory(directory);
                }
            } catch (Exception e) {
                Log.d("ImageSavingUtils", e.getMessage());
            }
        }
        // The OCR and identity subclasses start with their private imageDir deleted, which removes
        // images saved by an earlier run.
        if (this instanceof VnptOcrActivity || this instanceof VnptIdentityActivity) {
            try {
                final ContextWrapper contextWrapper = new ContextWrapper(this);
                File directory = contextWrapper.getDir("imageDir", Context.MODE_PRIVATE);
                if (directory.isDirectory()) {
                    FileUtils.deleteDirectory(directory);
                }
            } catch (Exception e) {
                Log.d("ImageSavingUtils", e.getMessage());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (backgroundThread != null) {
            // quitSafely lets already queued messages finish, and join blocks the UI thread until
            // they do. If join is interrupted, both references are kept.
            backgroundThread.quitSafely();
            try {
                backgroundThread.join();
                backgroundThread = null;
                backgroundHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        cameraController = null;
        faceController = null;
        ocrController = null;
        faceCaptureFragment = null;
        livenessController = null;
        cardScanFragment = null;
        cardCaptureFragment = null;
        portraitCaptureFragment = null;
        faceOverlayFragment = null;
        cardGuideFragment = null;
        helpController = null;
        qrScanFragment = null;
        helpFragment = null;
        videoGuideController = null;
        // Dismissed here so the dialog's window is not left attached after the activity is gone.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
        // Releases the native engine only when releaseCard has not already done so.
        if (!mReleased) {
            CardWrapper.release();
        }
    }

    /**
     * The permission callbacks call this before finish(), and finishWithResult calls it too.
     * Setting mReleased makes onDestroy skip a second release.
     */
    public void releaseCard() {
        CardWrapper.release();
        mReleased = true;
    }

    public void dismissLoadingDialog() {
        // Posted to the UI thread so it can be called from any thread. If no dialog was ever
        // created, nothing happens, and the dialog object is kept for showLoadingDialog to reuse.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }
        });
    }
}
