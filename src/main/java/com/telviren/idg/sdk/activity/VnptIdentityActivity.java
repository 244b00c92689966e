/*
 * Runs an identity-verification capture flow and returns the results to the caller in an Intent: a
 * card guide or QR scan, front and rear card capture, and then face capture. Fragments are swapped
 * in two containers tagged "CameraFragment" and "UIFragment", and callbacks from those fragments
 * move the flow to its next step. Each captured image set is saved and sent to IdgApi by tasks
 * posted on backgroundHandler. The info, compare, liveness and mask loaders each set a done flag,
 * and the last one to finish calls setDataResult on the UI thread. A shared network_timeout flag,
 * set when a call times out, makes later tasks skip their network calls and is reported as
 * NETWORK_PROBLEM.
 */
package com.telviren.idg.sdk.activity;

import ai.icenter.face3d.native_lib.Utils;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import sdk.result.IdgApi;

import app.callback.ErrorCallback;
import app.callback.ResultCallback;
import app.callback.ResultListener;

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

import app.facecapture.FaceCaptureFragment;
import app.facecapture.LivenessFragment;
import app.facecapture.HelpFragment;
import app.facecapture.VideoGuideFragment;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import listener.CardActionListener;
import listener.GuidePresenter;

import org.json.JSONException;

import res.AnimationIds;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import util.FileUtils;
import util.ViewUtils;

/**
 * initialize must run before any callback here, because it builds every fragment the callbacks
 * show and wires each one back to this activity as its listener.
 */
public class VnptIdentityActivity extends BaseIdgActivity implements CardScanFragment.CardImagesCallback
        , CardCaptureFragment.ResultListener, CaptureFragment.CaptureCallback, CardActionListener, GuidePresenter
        , HelpCardGuideFragment.DoneCallback, ResultListener, ResultCallback, ErrorCallback, QrScanFragment.RetryListener, HelpFragment.PlaybackListener, VideoGuideFragment.CloseListener, listener.ResultListener {

    public static final int DEFAULT_STATE = 0;

    /**
     * Set in initialize and cleared in onDestroy; showUiFragment and showCameraAndUiFragments
     * fetch it again when it is null.
     */
    public FragmentManager fragmentManager;

    /**
     * Completion flags for the four result loaders. Each loader sets its flag in a finally block,
     * so the flag becomes true even when the call fails or is skipped, and isAllResultsReady needs
     * all four.
     */
    public boolean infoDone = false, compareDone = false, livenessDone = false, maskDone = false;
    public String[] cameraPermissions = {Manifest.permission.CAMERA};
    /**
     * Result strings and upload hashes are filled by background tasks and read by setDataResult.
     * They start empty, but the portrait hashes become null when turnOffCallService is set.
     */
    public String infoResult = "", compareResult = "", livenessFaceResult = "", frontHash = "", rearHash = "", maskedFaceResult = "",
            portraitHash = "", nearPortraitHash = "", farPortraitHash = "", scan3dPortraitHash = "", livenessCardFrontResult = "", livenessCardRearResult = "";
    /**
     * network_timeout is shared by every background task; camera_pending asks the next
     * showUiFragment call to add the card camera; termsDialogShown keeps the terms dialog to one
     * showing.
     */
    public boolean network_timeout = false, camera_pending = false, termsDialogShown = false;


    @Override
    public int getLayoutId() {
        return LayoutIds.activityLayout;
    }

    @Override
    public void initialize() {
        // Permission is requested up front, but the fragments below are built and committed
        // whatever the answer is. onRequestPermissionsResult restarts the card camera once
        // permission is granted.
        if (ContextCompat.checkSelfPermission(this, cameraPermissions[0]) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, cameraPermissions[0])) {
                // When the system says a rationale should be shown, a confirm dialog explains the
                // need first and hands the user's choice to IdentityPermissionCallback.
                DialogHelper.showConfirmDialog(this, getResources().getString(StringIds.permissionTitle),
                        getResources().getString(StringIds.permissionMessage), new IdentityPermissionCallback(this));


            } else {
                // Request code 20190 is matched in onRequestPermissionsResult and reused there for
                // the re-request, so all three places must change together.
                ActivityCompat.requestPermissions(this, cameraPermissions, 20190);
            }
        }

        fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Only this first transaction gets enter and exit animations; the later swaps in
        // showUiFragment and showCameraAndUiFragments set none.
        fragmentTransaction.setCustomAnimations(AnimationIds.enterAnim, AnimationIds.exitAnim);


        // Every fragment is built here and kept in a field, then shown later by the callbacks.
        // Each one gets this activity as its listener, so its results come back here.
        cardScanFragment = CardScanFragment.newInstance();
        cardScanFragment.imagesCallback = this;


        cardCaptureFragment = CardCaptureFragment.newInstance();
        cardCaptureFragment.resultListener = this;


        // STANDARD mode uses a CaptureFragment overlay for a single portrait. Any other mode uses
        // the face-capture overlay, which restartCapture later rebuilds.
        if (GlobalState.captureMode == CaptureMode.STANDARD.getValue()) {
            portraitCaptureFragment = new CaptureFragment();
            portraitCaptureFragment.setArguments(new Bundle());
            portraitCaptureFragment.captureListener = this;
            portraitCaptureFragment.cardActionListener = this;

        } else {
            faceOverlayFragment = app.facecapture.CaptureFragment.newInstance();
            faceOverlayFragment.captureListener = this;

        }

        // instance is created but not kept
        new LivenessFragment().setArguments(new Bundle());


        qrScanFragment = QrScanFragment.newInstance();
        qrScanFragment.retryListener = this;

        // HELP_V1 and DEFAULT share HelpFragment, and HELP_V2 uses the video guide. With any other
        // value neither is built, and showFaceHelpFragment and restartCapture then return without
        // changing the screen.
        if (GlobalState.helpVersion == HelpVersion.HELP_V1.getValue() || GlobalState.helpVersion == HelpVersion.DEFAULT.getValue()) {
            helpFragment = new HelpFragment();
            helpFragment.setArguments(new Bundle());
            helpFragment.playbackListener = this;

        } else if (GlobalState.helpVersion == HelpVersion.HELP_V2.getValue()) {
            videoGuideController = new VideoGuideFragment();
            videoGuideController.setArguments(new Bundle());
            videoGuideController.closeListener = this;
        }


        // Camera2 support chooses the card camera: CardCameraFragment when it is true, the older
        // CameraFragment otherwise. The same check is repeated wherever these fragments are shown
        // or removed, so the choice stays consistent.
        if (ViewUtils.isCamera2Supported()) {
            ocrController = CardCameraFragment.newInstance();
            ocrController.resultListener = this;


        } else {
            cameraController = new CameraFragment();
        }


        // The face camera depends on both mode and Camera2 support. STANDARD builds
        // PortraitCameraFragment only with Camera2, and showCaptureFragment falls back to
        // cameraController otherwise. ADVANCED builds either the Camera2 liveness camera or
        // FaceCaptureFragment.
        if (GlobalState.captureMode == CaptureMode.STANDARD.getValue()) {
            if (ViewUtils.isCamera2Supported()) {
                faceController = new PortraitCameraFragment();
                faceController.setArguments(new Bundle());
            }

        } else if (GlobalState.captureMode == CaptureMode.ADVANCED.getValue()) {
            if (ViewUtils.isCamera2Supported()) {
                livenessController = app.facecapture.CameraFragment.newInstance();
                livenessController.stateListener = this;
                livenessController.resultCallback = this;
                livenessController.errorCallback = this;
            } else {
                faceCaptureFragment = FaceCaptureFragment.newInstance();
                faceCaptureFragment.resultCallback = this;
                faceCaptureFragment.errorCallback = this;
            }
        }


        // The basic guide reports through the GuidePresenter methods, such as onCameraSwitch and
        // onShowHelp, because its presenter is this activity.
        helpController = new BasicGuideFragment();
        helpController.setArguments(new Bundle());
        helpController.presenter = this;


        cardGuideFragment = HelpCardGuideFragment.newInstance();
        cardGuideFragment.callback = this;

        // With showTutorial the flow starts on the card guide with no camera; otherwise it starts
        // either with QR scanning for chip cards with tracking on, or with the card camera plus
        // its UI.
        if (GlobalState.showTutorial) {
            fragmentTransaction.add(ViewIds.uiContainer, cardGuideFragment, "UIFragment");

        } else {
            // Chip identity cards start with QR scanning only when enableScanQr is set; in that
            // case no camera fragment is added here.
            if (GlobalState.documentType.intValue() == DocumentType.IDENTITY_CARD_CHIP.getValue() && GlobalState.enableScanQr) {
                fragmentTransaction.add(ViewIds.uiContainer, qrScanFragment, "UIFragment");

            } else {
                if (ViewUtils.isCamera2Supported()) {
                    fragmentTransaction.add(ViewIds.cameraContainer, ocrController, "CameraFragment");

                } else {
                    fragmentTransaction.add(ViewIds.cameraContainer, cameraController, "CameraFragment");

                }
                fragmentTransaction.add(ViewIds.uiContainer, cardScanFragment, "UIFragment");
            }

            // showTermsDialog is called before commit, and it shows nothing unless permission is
            // already granted. On a first run the dialog therefore comes from
            // onRequestPermissionsResult instead.
            showTermsDialog();
        }


        fragmentTransaction.commit();
        // IdgApi.resetState runs once per initialize, before any capture callback can start an
        // upload.
        IdgApi.resetState();

    }

    /**
     * Replaces the fragment tagged UIFragment with uiController, or adds uiController when no such
     * fragment exists. When camera_pending is set, the card camera is added in the same
     * transaction and the flag is cleared, so the camera and its overlay appear together after the
     * guide or a QR retry.
     */
    public final void showUiFragment(BaseFragment uiController) {
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentByTag("UIFragment");

        if (camera_pending) {
            if (ViewUtils.isCamera2Supported()) {
                fragmentTransaction.add(ViewIds.cameraContainer, ocrController, "CameraFragment");

            } else {
                fragmentTransaction.add(ViewIds.cameraContainer, cameraController, "CameraFragment");

            }
            camera_pending = false;
        }

        if (fragment != null) {
            fragmentTransaction.replace(ViewIds.uiContainer, uiController, "UIFragment");

        } else {
            fragmentTransaction.add(ViewIds.uiContainer, uiController, "UIFragment");

        }

        // commit is asynchronous, so findFragmentByTag may not see this change until the
        // transaction has executed.
        fragmentTransaction.commit();
    }

    /**
     * Puts cameraFragment and uiFragment into their containers in one transaction. Each container
     * is replaced when its tag is already present and added when it is absent. The face step uses
     * this because both halves change at once.
     */
    public final void showCameraAndUiFragments(BaseFragment cameraFragment, BaseFragment uiFragment) {
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        Fragment oldCamera = fragmentManager.findFragmentByTag("CameraFragment");
        Fragment oldUi = fragmentManager.findFragmentByTag("UIFragment");

        if (oldCamera != null) {
            fragmentTransaction.replace(ViewIds.cameraContainer, cameraFragment, "CameraFragment");

        } else {
            fragmentTransaction.add(ViewIds.cameraContainer, cameraFragment, "CameraFragment");

        }

        if (oldUi != null) {
            fragmentTransaction.replace(ViewIds.uiContainer, uiFragment, "UIFragment");

        } else {
            fragmentTransaction.add(ViewIds.uiContainer, uiFragment, "UIFragment");

        }

        fragmentTransaction.commit();
    }


    /**
     * A retake rebuilds the face step from the current camera and overlay fields.
     */
    @Override
    public void onRetake() {
        showCaptureFragment();
    }


    /**
     * Runs on backgroundHandler and fetches the OCR result unless a timeout was already seen. An
     * InterruptedIOException marks the timeout; other IO or JSON failures leave infoResult empty.
     * If the other three loaders are already done, this call ends the activity.
     */
    public static void loadInfoResult(VnptIdentityActivity activity) {
        try {
            if (!activity.network_timeout) {
                activity.infoResult = IdgApi.ocrId();

            }

        } catch (InterruptedIOException e) {
            activity.network_timeout = true;
            e.printStackTrace();

        } catch (JSONException | IOException e) {
            e.printStackTrace();

        } finally {
            activity.infoDone = true;
        }

        if (activity.isAllResultsReady()) {
            activity.finishOnUiThread();
        }

    }

    /**
     * Static setter used from the anonymous runnable in onFaceImagesReady; it returns the value it
     * stored.
     */
    public static boolean setNetworkTimeout(VnptIdentityActivity activity, boolean value) {
        activity.network_timeout = value;
        return value;
    }

    /**
     * Each loader checks this after setting its own flag, so whichever finishes last triggers
     * finishOnUiThread. For example, if compare, mask and liveness are already done,
     * loadInfoResult is the call that ends the activity.
     */
    public final boolean isAllResultsReady() {
        return infoDone && compareDone && livenessDone && maskDone;
    }

    /**
     * The loaders run on backgroundHandler, while dismissing the dialog and finishing the activity
     * must happen on the main thread, so both are posted there.
     */
    public final void finishOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
                setDataResult();
            }
        });
    }


    public static void loadCompareResult(VnptIdentityActivity activity) {
        try {
            if (!activity.network_timeout) {
                // When GlobalState.compareFaces is false, IdgApi.compareFaces is used; when it is
                // true, compareFacesGeneral is used.
                activity.compareResult = !GlobalState.compareFaces ? IdgApi.compareFaces() : IdgApi.compareFacesGeneral();
            }

        } catch (SocketTimeoutException e) {
            // Only SocketTimeoutException, a subclass of InterruptedIOException, marks the timeout
            // here. Every other exception is logged and leaves compareResult empty.
            activity.network_timeout = true;

        } catch (Exception e) {
            Log.e("IDG_VNPTIdentity", "Cannot compare -> " + e);

        } finally {
            activity.compareDone = true;
        }

        if (activity.isAllResultsReady()) {
            activity.finishOnUiThread();
        }

    }

    /**
     * Handles a liveness TIME_EXCEED during card capture. It removes the card camera, builds a
     * fresh one wired to this activity and returns to the card guide. The camera comes back only
     * after the guide's onDone sets camera_pending, which makes showUiFragment add it.
     */
    public void onTimeExceeded() {

        if (ViewUtils.isCamera2Supported()) {
            fragmentManager.beginTransaction().remove(ocrController).commit();
            ocrController = CardCameraFragment.newInstance();
            ocrController.resultListener = this;
        } else {
            fragmentManager.beginTransaction().remove(cameraController).commit();
            cameraController = new CameraFragment();

        }

        // A new QrScanFragment is built only when the current one has no retryListener.
        if (GlobalState.enableScanQr && qrScanFragment != null && qrScanFragment.retryListener == null) {
            qrScanFragment = QrScanFragment.newInstance();
            qrScanFragment.retryListener = this;
        }

        showUiFragment(cardGuideFragment);
    }

    /**
     * Resets the face step after empty capture output or onDataReady. The old face camera is
     * removed and a new one is built with a fresh overlay, then the help screen is shown. The new
     * camera is not added here; showCaptureFragment adds it when the help screen reports
     * onFinished or close.
     */
    public final void restartCapture() {
        if (ViewUtils.isCamera2Supported()) {
            fragmentManager.beginTransaction().remove(livenessController).commit();
            livenessController = app.facecapture.CameraFragment.newInstance();
            livenessController.stateListener = this;
            livenessController.resultCallback = this;
            livenessController.errorCallback = this;

        } else {
            fragmentManager.beginTransaction().remove(faceCaptureFragment).commit();
            faceCaptureFragment = FaceCaptureFragment.newInstance();
            faceCaptureFragment.resultCallback = this;
            faceCaptureFragment.errorCallback = this;
        }

        faceOverlayFragment = app.facecapture.CaptureFragment.newInstance();
        faceOverlayFragment.captureListener = this;

        BaseFragment uiFragment;
        if (GlobalState.helpVersion == HelpVersion.HELP_V1.getValue() || GlobalState.helpVersion == HelpVersion.DEFAULT.getValue()) {
            uiFragment = helpFragment;

        } else if (GlobalState.helpVersion == HelpVersion.HELP_V2.getValue()) {
            uiFragment = videoGuideController;

        } else {
            // With an unknown helpVersion the new fragments are built, but the screen is left
            // unchanged.
            return;
        }
        showUiFragment(uiFragment);
    }

    /**
     * Builds the result Intent from the fields filled by the loaders and finishes with RESULT_OK.
     * It is called by finishOnUiThread once all loaders are done, or directly by onBackPressed in
     * the result phase, where any field still loading is sent as it stands.
     */
    public final void setDataResult() {
        releaseCard();

        Log.d("IDG_VNPTIdentity", "setDataResult");

        Intent data = new Intent();
        data.putExtra("INFO_RESULT", infoResult);
        data.putExtra("COMPARE_RESULT", compareResult);
        data.putExtra("LIVENESS_FACE_RESULT", livenessFaceResult);
        data.putExtra("MASKED_FACE_RESULT", maskedFaceResult);
        data.putExtra("LIVENESS_CARD_FRONT_RESULT", livenessCardFrontResult);
        data.putExtra("LIVENESS_CARD_REAR_RESULT", livenessCardRearResult);
        data.putExtra("CLIENT_SESSION_RESULT", GlobalState.clientSession);

        // Network state is reported once. No connection takes precedence over a timeout, and the
        // timeout flag is cleared after it is reported.
        if (!ViewUtils.isNetworkAvailable(this)) {
            data.putExtra("NETWORK_PROBLEM", "no_connected");

        } else {
            if (network_timeout) {
                data.putExtra("NETWORK_PROBLEM", "timeout");
                network_timeout = false;
            }
        }
        // These paths point to the files that the bitmap-saving tasks write under the same names,
        // such as front_preview and front_full.
        data.putExtra("FRONT_IMAGE", FileUtils.getImagePath(getApplicationContext(), "front_preview"));
        data.putExtra("FRONT_IMAGE_FULL", FileUtils.getImagePath(getApplicationContext(), "front_full"));
        data.putExtra("HASH_FRONT", frontHash);


        // Rear image extras are sent only for the three two-sided card types; passports and driver
        // licenses have no rear capture.
        if (GlobalState.documentType.intValue() == DocumentType.IDENTITY_CARD.getValue()
                || GlobalState.documentType.intValue() == DocumentType.IDENTITY_CARD_CHIP.getValue()
                || GlobalState.documentType.intValue() == DocumentType.MILITARY_CARD.getValue()) {
            data.putExtra("REAR_IMAGE", FileUtils.getImagePath(getApplicationContext(), "rear_preview"));
            data.putExtra("REAR_IMAGE_FULL", FileUtils.getImagePath(getApplicationContext(), "rear_full"));
            data.putExtra("HASH_REAR", rearHash);

        }

        // cropParams must hold at least two values; it is sent as "a,b".
        data.putExtra("CROP_PARAM", cropParams[0] + "," + cropParams[1]);


        // Portrait extras depend on captureMode: STANDARD sends one portrait, while ADVANCED sends
        // near, far and the 3D scan file. Image paths are always sent, but hashes only when
        // ViewUtils.isEmpty reports them non-empty.
        if (GlobalState.captureMode == CaptureMode.STANDARD.getValue()) {
            if (!ViewUtils.isEmpty(portraitHash)) {
                data.putExtra("HASH_PORTRAIT", portraitHash);
            }

            data.putExtra("PORTRAIT_IMAGE", FileUtils.getImagePath(getApplicationContext(), "portrait_preview"));
            data.putExtra("PORTRAIT_IMAGE_FULL", FileUtils.getImagePath(getApplicationContext(), "portrait_full"));


        } else if (GlobalState.captureMode == CaptureMode.ADVANCED.getValue()) {
            if (!ViewUtils.isEmpty(nearPortraitHash)) {
                data.putExtra("HASH_NEAR_PORTRAIT", nearPortraitHash);
            }

            data.putExtra("PORTRAIT_NEAR_IMAGE", FileUtils.getImagePath(getApplicationContext(), "near_portrait_preview"));

            if (!ViewUtils.isEmpty(farPortraitHash)) {
                data.putExtra("HASH_FAR_PORTRAIT", farPortraitHash);
            }

            data.putExtra("PORTRAIT_FAR_IMAGE", FileUtils.getImagePath(getApplicationContext(), "far_portrait_preview"));

            if (!ViewUtils.isEmpty(scan3dPortraitHash)) {
                data.putExtra("HASH_SCAN3D_PORTRAIT", scan3dPortraitHash);
            }

            data.putExtra("PORTRAIT_SCAN3D", FileUtils.getFilePath(getApplicationContext(), "3DFace_portrait", "3dobj"));
        }


        if (!ViewUtils.isEmpty(GlobalState.qrCode)) {
            data.putExtra("QR_CODE_RESULT", GlobalState.qrCode);
        }

        if (GlobalState.enableRecordingVideo) {
            data.putExtra("VIDEO_RECORDING_PATH", FileUtils.getVideoPath(this, "video_face.mp4"));
        }

        if (GlobalState.enableRecordingOcr) {
            data.putExtra("VIDEO_RECORDING_OCR_PATH", FileUtils.getVideoPath(this, "video_ocr.mp4"));
        }

        // flowStep is set to Done before it is copied into LAST_STEP, so the caller always sees
        // Done here.
        GlobalState.flowStep = FlowStep.Done.getValue();
        data.putExtra("LAST_STEP", GlobalState.flowStep);

        if (GlobalState.enableWatermark) {
            data.putExtra("TOKEN_WATERMARK_RESULT", GlobalState.watermarkToken);
        }

        setResult(RESULT_OK, data);
        finish();
    }


    /**
     * Takes the rear card images. It closes the card camera, queues the save, the upload, the
     * optional card liveness check and the OCR info fetch on backgroundHandler, and then moves to
     * the face step. Null or recycled bitmaps are ignored and leave the screen as it is.
     */
    @Override
    public void onRearImagesReady(final Bitmap fullBitmap, final Bitmap previewBitmap) {
        if (ViewUtils.anyNullOrRecycled(fullBitmap, previewBitmap)) {
            return;
        }

        if (ocrController != null) ocrController.closeCamera();

        // The bitmaps are recycled inside this task, so no later code may draw or read them.
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {

                FileUtils.saveBitmap(VnptIdentityActivity.this, previewBitmap, "rear_preview");
                FileUtils.saveBitmap(VnptIdentityActivity.this, fullBitmap, "rear_full");
                previewBitmap.recycle();
                fullBitmap.recycle();
            }
        });

        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // With autoFocus the full image is uploaded; otherwise the preview is
                    // uploaded.
                    String imagePath = GlobalState.autoFocus ? "rear_full" : "rear_preview";
                    if (!network_timeout) {
                        rearHash = IdgApi.uploadBackImage(getApplicationContext(), imagePath);
                    }
                } catch (InterruptedIOException e) {
                    network_timeout = true;
                    e.printStackTrace();

                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        });

        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                if (GlobalState.checkLivenessCard) {
                    try {
                        if (!network_timeout) {
                            // Reads rearHash, which the upload task queued just before sets. If
                            // that upload failed or was skipped, rearHash keeps its previous
                            // value.
                            livenessCardRearResult = IdgApi.cardLiveness(rearHash);
                        }
                    } catch (InterruptedIOException e) {
                        network_timeout = true;
                        e.printStackTrace();

                    } catch (IOException | JSONException e) {
                        e.printStackTrace();

                    }
                }
            }
        });

        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                // The info fetch is queued after the rear upload, so for two-sided cards it comes
                // after both sides have been queued for sending.
                loadInfoResult(VnptIdentityActivity.this);
            }
        });

        // With showTutorial the face help is shown first; otherwise face capture starts directly.
        if (GlobalState.showTutorial) {
            showFaceHelpFragment();
        } else {
            showCaptureFragment();
        }
    }


    /**
     * The terms dialog appears only once per activity, through termsDialogShown, and only while
     * permission is granted and an upload is in progress.
     */
    public final void showTermsDialog() {
        // Requires camera permission granted, showRequiredPermissionDecree set and no earlier
        // showing. Confirming resumes the card camera, and cancelling ends the flow through
        // finishWithResult.
        if (ContextCompat.checkSelfPermission(this, cameraPermissions[0]) == PackageManager.PERMISSION_GRANTED
                && GlobalState.showRequiredPermissionDecree && !termsDialogShown) {

            // The flag is set before the dialog opens, so later calls from onDone or from the
            // permission result do nothing.
            termsDialogShown = true;
            DialogHelper.showTermsDialog(this, getString(StringIds.termsMessage), new DialogHelper.ConfirmListener() {
                @Override
                public void onConfirm() {
                    if (ocrController != null) {
                        ocrController.setResumed(true);
                    }
                }

                @Override
                public void onCancel() {
                    finishWithResult();
                }
            });
        }
    }

    /**
     * Shows the face help screen for the current mode: the basic guide in STANDARD, and in
     * ADVANCED the HelpFragment or the video guide chosen by helpVersion. Any other mode or help
     * version leaves the screen unchanged.
     */
    public final void showFaceHelpFragment() {
        BaseFragment fragment;

        if (GlobalState.captureMode == CaptureMode.STANDARD.getValue()) {
            fragment = helpController;

        } else if (GlobalState.captureMode == CaptureMode.ADVANCED.getValue()) {
            if (GlobalState.helpVersion == HelpVersion.HELP_V1.getValue() || GlobalState.helpVersion == HelpVersion.DEFAULT.getValue()) {
                fragment = helpFragment;

            } else if (GlobalState.helpVersion == HelpVersion.HELP_V2.getValue()) {
                fragment = videoGuideController;

            } else {
                return;
            }
        } else {
            return;
        }

        showUiFragment(fragment);
    }

    /**
     * Shows the face camera and its overlay together. ADVANCED uses the Camera2 liveness camera or
     * FaceCaptureFragment, and any other mode does nothing.
     */
    public final void showCaptureFragment() {
        BaseFragment cameraFragment, uiFragment;

        if (GlobalState.captureMode == CaptureMode.STANDARD.getValue()) {
            // In STANDARD mode faceController is used when isCamera2Supported is true, as initialize
            // creates it; otherwise cameraController is used.
            cameraFragment = ViewUtils.isCamera2Supported() ? faceController : cameraController;
            uiFragment = portraitCaptureFragment;

        } else if (GlobalState.captureMode == CaptureMode.ADVANCED.getValue()) {
            cameraFragment = ViewUtils.isCamera2Supported() ? livenessController : faceCaptureFragment;
            uiFragment = faceOverlayFragment;

        } else {
            return;
        }

        showCameraAndUiFragments(cameraFragment, uiFragment);
    }


    /**
     * When the face help screen finishes, face capture starts.
     */
    @Override
    public void onFinished() {
        showCaptureFragment();
    }

    /**
     * Passes capture progress to the face-capture overlay. That overlay is built only outside
     * STANDARD mode or by restartCapture, so this expects that mode.
     */
    @Override
    public void onProgress(int progress) {
        faceOverlayFragment.setMode(progress);
    }


    /**
     * Forwards each face status to the overlay's showFaceStatus.
     */
    @Override
    public void onFaceAction(Utils.Status action) {
        faceOverlayFragment.showFaceStatus(action);
    }

    /**
     * STANDARD portrait result. It sets flowStep to Processing, shows the loading dialog and
     * queues the save, the portrait upload, and the compare, mask and liveness loaders. The fourth
     * done flag comes from loadInfoResult in the card step, so the activity finishes once all four
     * are set.
     */
    @Override
    public void onImagesReady(final Bitmap fullBitmap, final Bitmap previewBitmap) {
        if (ViewUtils.anyNullOrRecycled(fullBitmap, previewBitmap)) {
            return;
        }

        GlobalState.flowStep = FlowStep.Processing.getValue();

        showLoadingDialog();

        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                FileUtils.saveBitmap(VnptIdentityActivity.this, fullBitmap, "portrait_full");
                FileUtils.saveBitmap(VnptIdentityActivity.this, previewBitmap, "portrait_preview");
                previewBitmap.recycle();
                fullBitmap.recycle();
            }
        });

        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!network_timeout) {
                        String hash;
                        // When face upload is skipped the hash is null, not empty. setDataResult
                        // leaves out HASH_PORTRAIT when isEmpty reports it empty.
                        if (GlobalState.turnOffCallService) {
                            hash = null;
                        } else {
                            hash = IdgApi.uploadCapturedFile(getApplicationContext(), "portrait_full");
                            // The hash is kept both in IdgApi.faceImage and in portraitHash;
                            // setDataResult reads portraitHash.
                            IdgApi.faceImage = hash;
                        }
                        portraitHash = hash;

                    }
                } catch (InterruptedIOException e) {
                    network_timeout = true;
                    e.printStackTrace();

                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        });

        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                loadCompareResult(VnptIdentityActivity.this);
            }
        });

        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                loadMaskedFaceResult(VnptIdentityActivity.this);
            }
        });

        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                loadLivenessFaceResult(VnptIdentityActivity.this);
            }
        });
    }


    /**
     * Chooses the liveness call by mode. Nothing is called when livenessLevel is NONE. STANDARD
     * uses faceLiveness; ADVANCED uses faceLiveness for FACE_FAR and faceLiveness3d for any other
     * face mode. Any other capture mode leaves the result empty, while livenessDone is still set.
     */
    public static void loadLivenessFaceResult(VnptIdentityActivity activity) {
        try {
            if (!activity.network_timeout) {
                if (GlobalState.livenessLevel != LivenessMode.NONE.getValue()) {
                    if (GlobalState.captureMode != CaptureMode.STANDARD.getValue()) {
                        if (GlobalState.captureMode == CaptureMode.ADVANCED.getValue()) {
                            activity.livenessFaceResult = GlobalState.faceMode != FaceCaptureMode.FACE_FAR.getValue()
                                    ? IdgApi.faceLiveness3d() : IdgApi.faceLiveness();
                        }

                    } else {
                        activity.livenessFaceResult = IdgApi.faceLiveness();
                    }
                }
            }

        } catch (InterruptedIOException e) {
            activity.network_timeout = true;
            e.printStackTrace();

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            activity.livenessDone = true;
        }

        if (activity.isAllResultsReady()) {
            activity.finishOnUiThread();
        }

    }

    public static void loadMaskedFaceResult(VnptIdentityActivity activity) {
        try {
            if (!activity.network_timeout) {
                // Mask check runs only when checkMaskedFace is set; otherwise maskedFaceResult stays
                // empty and maskDone is still set.
                if (GlobalState.checkMaskedFace) {
                    activity.maskedFaceResult = IdgApi.faceMask();
                }
            }

        } catch (InterruptedIOException e) {
            // Only InterruptedIOException marks the timeout; IO and JSON failures are printed and
            // leave maskedFaceResult empty.
            activity.network_timeout = true;

        } catch (IOException e) {
            e.printStackTrace();

        } catch (JSONException e) {
            e.printStackTrace();

        } finally {
            activity.maskDone = true;
        }

        if (activity.isAllResultsReady()) {
            activity.finishOnUiThread();
        }

    }


    /**
     * ADVANCED face result, given as file paths for near, far and the 3D scan. If all three are
     * empty, capture restarts. Otherwise the same processing as onImagesReady runs, with its own
     * upload task.
     */
    @Override
    public void onFaceImagesReady(final String near, final String far, final String scan3d) {
        if (ViewUtils.isEmpty(near) && ViewUtils.isEmpty(far) && ViewUtils.isEmpty(scan3d)) {
            restartCapture();

        } else {
            GlobalState.flowStep = FlowStep.Processing.getValue();

            showLoadingDialog();

            backgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!network_timeout) {
                            String farHash;
                            if (GlobalState.turnOffCallService) {
                                farHash = null;
                            } else {
                                farHash = IdgApi.uploadFile(far, "far_portrait");
                                IdgApi.farImage = farHash;
                            }
                            farPortraitHash = farHash;

                            // Far is uploaded in every face mode, but near and the 3D scan only in
                            // FACE_FULL. In other modes their hashes stay empty, and setDataResult
                            // leaves them out.
                            if (GlobalState.faceMode == FaceCaptureMode.FACE_FULL.getValue()) {
                                String nearHash;
                                if (GlobalState.turnOffCallService) {
                                    nearHash = null;
                                } else {
                                    nearHash = IdgApi.uploadFile(near, "near_portrait");
                                    IdgApi.nearImage = nearHash;
                                }
                                nearPortraitHash = nearHash;

                                String scan3dHash = null;
                                if (!GlobalState.turnOffCallService) {
                                    scan3dHash = IdgApi.uploadFile(scan3d, "3d_portrait");
                                    IdgApi.scan3dData = scan3dHash;
                                }
                                scan3dPortraitHash = scan3dHash;
                            }
                        }
                    } catch (InterruptedIOException e) {
                        // Marks the timeout, so the compare, mask and liveness tasks queued after
                        // this one skip their network calls.
                        setNetworkTimeout(VnptIdentityActivity.this, true);
                        e.printStackTrace();

                    } catch (IOException e) {
                        e.printStackTrace();

                    } catch (JSONException e) {
                        e.printStackTrace();

                    }
                }
            });

            backgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    loadCompareResult(VnptIdentityActivity.this);
                }
            });

            backgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    loadMaskedFaceResult(VnptIdentityActivity.this);
                }
            });

            backgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    loadLivenessFaceResult(VnptIdentityActivity.this);
                }
            });
        }

    }


    /**
     * The data string is not used; any call restarts face capture.
     */
    @Override
    public void onDataReady(String data) {
        restartCapture();
    }


    /**
     * Front card result. It queues the save, the upload and the optional card liveness check, then
     * picks the next step by documentType. Two-sided cards go to rear capture; passports and
     * driver licenses close the camera, fetch OCR info and move to the face step. Any other type
     * gets no next screen.
     */
    @Override
    public void onFrontImagesReady(final Bitmap fullBitmap, final Bitmap previewBitmap) {
        if (ViewUtils.anyNullOrRecycled(fullBitmap, previewBitmap)) {
            return;
        }

        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {

                FileUtils.saveBitmap(VnptIdentityActivity.this, previewBitmap, "front_preview");
                FileUtils.saveBitmap(VnptIdentityActivity.this, fullBitmap, "front_full");
                previewBitmap.recycle();
                fullBitmap.recycle();

            }
        });

        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    String imagePath = GlobalState.autoFocus ? "front_full" : "front_preview";
                    // Unlike the rear upload, this upload runs without first checking
                    // network_timeout.
                    frontHash = IdgApi.uploadFrontImage(getApplicationContext(), imagePath);
                } catch (InterruptedIOException e) {
                    network_timeout = true;
                    e.printStackTrace();

                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        });

        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                // Reads frontHash from the upload task queued just before; when that upload fails,
                // frontHash stays empty.
                if (GlobalState.checkLivenessCard) {
                    try {
                        if (!network_timeout) {
                            livenessCardFrontResult = IdgApi.cardLiveness(frontHash);
                        }
                    } catch (InterruptedIOException e) {
                        network_timeout = true;
                        e.printStackTrace();

                    } catch (IOException | JSONException e) {
                        e.printStackTrace();

                    }
                }
            }
        });

        int documentType = GlobalState.documentType.intValue();

        if (documentType == DocumentType.IDENTITY_CARD.getValue()
                || documentType == DocumentType.IDENTITY_CARD_CHIP.getValue()
                || documentType == DocumentType.MILITARY_CARD.getValue()) {

            // The card camera stays open for the rear side; only the UI fragment is swapped.
            showUiFragment(cardCaptureFragment);

        } else if (documentType == DocumentType.PASSPORT.getValue()
                || documentType == DocumentType.DRIVER_LICENSE.getValue()) {


            if (ocrController != null) ocrController.closeCamera();
            backgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    loadInfoResult(VnptIdentityActivity.this);
                }
            });

            if (GlobalState.showTutorial) {
                showFaceHelpFragment();

            } else {
                showCaptureFragment();
            }

        }
    }

    /**
     * CAMERA1 uses the old Camera API fragment: the camera is released, its facing is flipped and
     * it is started again. CAMERA2 hands the switch to faceController. Any other cameraId does
     * nothing.
     */
    @Override
    public void onCameraSwitch() {
        if (GlobalState.cameraId == CameraId.CAMERA1.getValue()) {
            cameraController.releaseCamera();
            // Switches between the back and the front camera.
            cameraController.cameraFacing = cameraController.cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK
                    ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
            cameraController.startCamera();

        } else if (GlobalState.cameraId == CameraId.CAMERA2.getValue()) {
            faceController.switchCamera();
        }
    }


    /**
     * STANDARD shows the basic guide, ADVANCED shows the face-capture overlay, and any other mode
     * keeps the current screen.
     */
    @Override
    public void onShowHelp() {
        BaseFragment uiFragment;

        if (GlobalState.captureMode == CaptureMode.STANDARD.getValue()) {
            uiFragment = helpController;

        } else if (GlobalState.captureMode == CaptureMode.ADVANCED.getValue()) {
            uiFragment = faceOverlayFragment;

        } else {
            return;
        }

        showUiFragment(uiFragment);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        fragmentManager = null;
    }

    /**
     * After a QR retry, the card scan UI is shown, and camera_pending makes showUiFragment add the
     * card camera in the same transaction.
     */
    @Override
    public void onRetry() {
        camera_pending = true;
        showUiFragment(cardScanFragment);
    }


    /**
     * Called when the card guide finishes. Chip cards with QR enabled go to QR scanning, and any
     * other type goes to card scanning with the camera added. The terms dialog follows if it has
     * not been shown yet.
     */
    @Override
    public void onDone() {
        BaseFragment uiController;

        if (GlobalState.documentType.intValue() == DocumentType.IDENTITY_CARD_CHIP.getValue() && GlobalState.enableScanQr) {
            uiController = qrScanFragment;
        } else {
            camera_pending = true;
            uiController = cardScanFragment;
        }

        showUiFragment(uiController);
        showTermsDialog();
    }


    /**
     * Closing the video guide starts face capture.
     */
    @Override
    public void close() {
        showCaptureFragment();
    }


    /**
     * In the result phase, back returns the current results at once. Otherwise the card camera is
     * paused and a choice dialog appears: confirming ends the flow through finishWithResult, and
     * cancelling resumes what was paused.
     */
    @Override
    public void onBackPressed() {
        if (BaseFragment.screenPhase == ScreenPhase.RESULT.getValue()) {
            setDataResult();

        } else {
            if (ocrController != null) {
                ocrController.setResumed(false);
            }

            DialogHelper.showChoiceDialog(this, new DialogHelper.ConfirmListener() {
                @Override
                public void onConfirm() {
                    finishWithResult();
                }

                @Override
                public void onCancel() {
                    // The current UI fragment decides what to resume: the help video when
                    // HelpFragment is showing, and the liveness camera's ready flag when the
                    // face-capture overlay is showing.
                    Fragment fragment = fragmentManager.findFragmentByTag("UIFragment");

                    if (fragment instanceof HelpFragment && helpFragment.videoView != null) {
                        helpFragment.videoView.start();
                    }

                    if (ocrController != null) {
                        ocrController.setResumed(true);
                    }

                    if (fragment instanceof app.facecapture.CaptureFragment && livenessController != null) {
                        livenessController.ready = true;
                    }

                }
            });
        }
    }


    /**
     * Handles the answer to request 20190. When every permission is granted, the card camera
     * restarts. Otherwise a dialog offers either a second request or the app settings page, and
     * cancelling releases the card and finishes without a result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 20190) {
            Map<String, Object> permissionMap = new HashMap<>();
            int denied = 0;
            // denied counts the results that are PERMISSION_DENIED.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    permissionMap.put(permissions[i], grantResults[i]);
                    denied++;
                }
            }
            //Checking all permissions granted
            if (denied == 0) {
                // The camera restarts only when the card camera exists and no tutorial is shown;
                // with showTutorial the card guide is on screen without a camera.
                if (ocrController != null && !GlobalState.showTutorial) {
                    ocrController.restartCamera();
                    showTermsDialog();
                }
            } else {
                // Only the first denied entry is checked; with the single camera permission
                // requested, there is at most one.
                Iterator<Map.Entry<String, Object>> iterator = permissionMap.entrySet().iterator();
                if (iterator.hasNext()) {
                    Map.Entry<String, Object> entry = iterator.next();
                    // A false answer here, after a denial, means the system will not show its
                    // prompt again, so the dialog points to the app settings page instead of
                    // asking again.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, entry.getKey())) {
                        DialogHelper.showConfirmDialog(this, getResources().getString(StringIds.permissionTitle),
                                getResources().getString(StringIds.permissionMessage), new DialogHelper.ConfirmListener() {
                                    @Override
                                    public void onConfirm() {
                                        // Asks again with the same permissions and request code,
                                        // which brings the answer back to this method.
                                        ActivityCompat.requestPermissions(VnptIdentityActivity.this, permissions, 20190);
                                    }

                                    @Override
                                    public void onCancel() {
                                        releaseCard();
                                        finish();
                                    }
                                });

                    } else {
                        DialogHelper.showConfirmDialog(this, getResources().getString(StringIds.permissionTitle),
                                getResources().getString(StringIds.settingsMessage), new DialogHelper.ConfirmListener() {
                                    @Override
                                    public void onConfirm() {
                                        // Go to app settings
                                        Intent intent = new Intent();
                                        // Opens this app's details page in system settings; no
                                        // result is awaited here.
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                                        intent.setData(uri);
                                        startActivity(intent);
                                    }

                                    @Override
                                    public void onCancel() {
                                        releaseCard();
                                        finish();
                                    }
                                });
                    }
                }
            }
        }
    }

    /**
     * TIME_EXCEED always resets the card step through onTimeExceeded. In Advance guide mode, step
     * 0 goes to the card scan screen and step 1 to the rear capture screen. MediumFlip handles
     * only step 0, as a flip hint, and every other step or guide mode is ignored.
     */
    @Override
    public void onLivenessResult(Utils.Status state, boolean passed, int step) {
        if (state == Utils.Status.TIME_EXCEED) {
            onTimeExceeded();
            return;
        }

        if (GlobalState.guideMode == GuideMode.Advance.getValue()) {
            if (step == 0) {
                cardScanFragment.handleCardResult(state, passed);

            } else if (step == 1) {
                cardCaptureFragment.onCardStateChanged(state, passed);
            }

        } else if (GlobalState.guideMode == GuideMode.MediumFlip.getValue()) {

            if (step == 0) {
                cardScanFragment.updateFlipHint(state);
            }
        }
    }

}
