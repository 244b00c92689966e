/*
 * Runs a portrait and face capture screen whose layout and flow come from GlobalState. STANDARD
 * mode pairs a camera fragment with a capture overlay, and ADVANCED mode pairs a liveness camera
 * fragment with a face overlay; either mode may open first on a help or video guide. When
 * fragments report that pictures are ready, the activity posts upload, mask, liveness and compare
 * tasks to backgroundHandler, and these tasks write hashes and result strings into shared fields.
 * A last posted task moves to the UI thread, where returnResult packs those fields and the saved
 * file paths into the result intent. Touches, sensor readings, network changes and lifecycle
 * events are appended to GlobalState.eventLog, which onPause writes to a private file.
 */
package com.telviren.idg.sdk.activity;

import ai.icenter.face3d.native_lib.Utils;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import gb.LayoutIds;
import gb.StringIds;
import gb.ViewIds;

import app.idcapture.CameraId;
import app.idcapture.CaptureMode;
import app.idcapture.DialogHelper;
import app.idcapture.EventType;
import app.idcapture.FaceCaptureMode;
import app.idcapture.FlowStep;
import app.idcapture.GlobalState;
import app.idcapture.HelpVersion;
import app.idcapture.LivenessMode;
import app.idcapture.NetworkType;
import app.idcapture.ScreenCode;

import app.cardscan.ui.BaseFragment;
import app.cardscan.ui.BasicGuideFragment;
import app.cardscan.ui.CameraFragment;
import app.cardscan.ui.PortraitCameraFragment;
import app.cardscan.ui.CaptureFragment;
import app.cardscan.ui.CaptureFragment.CaptureCallback;

import listener.CardActionListener;
import listener.GuidePresenter;

import app.facecapture.FaceCaptureFragment;
import app.facecapture.HelpFragment;
import app.facecapture.HelpFragment.PlaybackListener;
import app.facecapture.VideoGuideFragment;
import app.facecapture.VideoGuideFragment.CloseListener;

import app.callback.ErrorCallback;
import app.callback.ResultCallback;
import app.callback.ResultListener;

import sdk.result.IdgApi;

import util.FileUtils;
import util.ViewUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * The activity is the listener for every fragment it creates, as capture, card, presenter, result,
 * error, playback or close callback, so every move between guide, camera and result passes through
 * the methods below.
 */
public class VnptPortraitActivity extends BaseIdgActivity implements CaptureCallback, CardActionListener,
        GuidePresenter, ResultListener, ResultCallback, ErrorCallback, PlaybackListener, CloseListener {

    /**
     * Taken from getSupportFragmentManager in initialize and cleared in onDestroy; showUIFragment
     * and showFragments fetch it again when it is null.
     */
    public FragmentManager fragmentManager;
    public FrameLayout frameLayout;
    /**
     * Holds a single entry. Index 0 is used for every permission check, and the whole array goes
     * to requestPermissions with request code 20190.
     */
    public String[] cameraPermissions = {Manifest.permission.CAMERA};
    /**
     * Result strings that the background tasks fill and returnResult copies into the intent; each
     * stays empty when its check is turned off or its call fails.
     */
    public String compareResult = "";
    public String livenessFaceResult = "";
    /**
     * Set by any background task that catches InterruptedIOException. Once it is true, the mask,
     * liveness and compare loads skip their calls, and returnResult reports a timeout and clears
     * it.
     */
    public boolean timedOut = false;
    /**
     * Upload hashes, one per captured picture; each is null when turnOffCallService is set, and
     * returnResult adds it only when ViewUtils.isEmpty says it is not empty.
     */
    public String portraitHash = "";
    public String nearPortraitHash = "";
    public String farPortraitHash = "";
    public String scan3dPortraitHash = "";
    public String maskedFaceResult = "";
    /**
     * Looked up in initialize; a sensor the device lacks stays null and gets no listener in
     * onResume.
     */
    public SensorManager sensorManager;
    public Sensor accelerometerSensor, gyroscopeSensor, proximitySensor, lightSensor, rotationVectorSensor;
    /**
     * Guards showStartDialog so that the terms dialog opens once for each activity instance.
     */
    public boolean termsDialogShown = false;

    @Override
    public void initialize() {
        // The permission request is asynchronous, so the fragment setup below goes ahead whether
        // or not the camera is granted yet; onRequestPermissionsResult handles the answer.
        int permissionCheck = ContextCompat.checkSelfPermission(this, cameraPermissions[0]);
        // When the permission is missing, the code shows either an explanation dialog or the
        // system prompt. Request code 20190 must match the case handled in
        // onRequestPermissionsResult.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Check if we should show permission description
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, cameraPermissions[0])) {
                // PortraitPermissionCallback receives the user's choice from the explanation
                // dialog.
                DialogHelper.showConfirmDialog(this, getResources().getString(StringIds.request_privacy),
                        getResources().getString(StringIds.request_permission_camera_msg),
                        new PortraitPermissionCallback(this));
            } else {
                // Request permission
                ActivityCompat.requestPermissions(this, cameraPermissions, 20190);
            }
        }
        // fl_drawer holds the overlay or guide and fl_main holds the camera; touches on the drawer
        // frame are logged once the listener is set at the end of this method.
        frameLayout = findViewById(ViewIds.fl_drawer);
        fragmentManager = getSupportFragmentManager();
        // One transaction gathers every add below and is committed once, so the camera and drawer
        // fragments arrive together.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Guide fragments are built first. In ADVANCED mode, HELP_V1 and DEFAULT both map to
        // HelpFragment and HELP_V2 maps to VideoGuideFragment; any other helpVersion leaves both
        // unset.
        if (GlobalState.captureMode == CaptureMode.STANDARD.getValue()) {
            helpController = new BasicGuideFragment();
            helpController.setArguments(new Bundle());
            helpController.presenter = this;
        } else if (GlobalState.captureMode == CaptureMode.ADVANCED.getValue()) {
            if (GlobalState.helpVersion == HelpVersion.HELP_V1.getValue()
                    || GlobalState.helpVersion == HelpVersion.DEFAULT.getValue()) {
                helpFragment = new HelpFragment();
                helpFragment.setArguments(new Bundle());
                helpFragment.playbackListener = this;
            } else if (GlobalState.helpVersion == HelpVersion.HELP_V2.getValue()) {
                videoGuideController = new VideoGuideFragment();
                videoGuideController.setArguments(new Bundle());
                videoGuideController.closeListener = this;
            }
        }
        // STANDARD mode puts CaptureFragment in the drawer. Every other mode uses
        // app.facecapture.CaptureFragment, so faceOverlayFragment is only set when the mode is not STANDARD.
        if (GlobalState.captureMode == CaptureMode.STANDARD.getValue()) {
            portraitCaptureFragment = new CaptureFragment();
            portraitCaptureFragment.setArguments(new Bundle());
            portraitCaptureFragment.captureListener = this;
            portraitCaptureFragment.cardActionListener = this;
        } else {
            // Only captureListener is wired here; face status and progress reach the overlay
            // through onFaceAction and onProgress.
            faceOverlayFragment = app.facecapture.CaptureFragment.newInstance();
            faceOverlayFragment.captureListener = this;
        }
        // The camera fragment depends on mode and Camera2 support. For example, STANDARD on a
        // Camera2 device gets PortraitCameraFragment, and ADVANCED without Camera2 gets
        // FaceCaptureFragment, which reports only through resultCallback and errorCallback.
        if (GlobalState.captureMode == CaptureMode.STANDARD.getValue()) {
            if (ViewUtils.isCamera2Supported()) {
                faceController = new PortraitCameraFragment();
                faceController.setArguments(new Bundle());
            } else {
                cameraController = new CameraFragment();
            }
        } else if (GlobalState.captureMode == CaptureMode.ADVANCED.getValue()) {
            if (ViewUtils.isCamera2Supported()) {
                // With Camera2 in ADVANCED mode, livenessController reports through three
                // listeners, all of them this activity; the start dialog and the back dialog later
                // set its ready flag.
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
        // Both slots use fixed tags, CameraFragment and UIFragment, which showUIFragment and
        // showFragments look up to choose between add and replace. In ADVANCED mode with
        // showTutorial on, no camera is added here; showCurrentFragment adds one later through
        // showFragments.
        if (GlobalState.captureMode == CaptureMode.STANDARD.getValue()) {
            if (ViewUtils.isCamera2Supported()) {
                transaction.add(ViewIds.fl_main, faceController, "CameraFragment");
            } else {
                transaction.add(ViewIds.fl_main, cameraController, "CameraFragment");
            }
        } else if (GlobalState.captureMode == CaptureMode.ADVANCED.getValue() && !GlobalState.showTutorial) {
            if (ViewUtils.isCamera2Supported()) {
                transaction.add(ViewIds.fl_main, livenessController, "CameraFragment");
            } else {
                transaction.add(ViewIds.fl_main, faceCaptureFragment, "CameraFragment");
            }
        }
        // With showTutorial the help or guide is shown first. Without it, the capture overlay is
        // shown at once and so is the start dialog.
        if (GlobalState.showTutorial) {
            if (GlobalState.captureMode == CaptureMode.STANDARD.getValue()) {
                transaction.add(ViewIds.fl_drawer, helpController, "UIFragment");
            } else if (GlobalState.captureMode == CaptureMode.ADVANCED.getValue()) {
                if (GlobalState.helpVersion == HelpVersion.HELP_V1.getValue()
                        || GlobalState.helpVersion == HelpVersion.DEFAULT.getValue()) {
                    transaction.add(ViewIds.fl_drawer, helpFragment, "UIFragment");
                } else if (GlobalState.helpVersion == HelpVersion.HELP_V2.getValue()) {
                    transaction.add(ViewIds.fl_drawer, videoGuideController, "UIFragment");
                }
            }
        } else {
            if (GlobalState.captureMode == CaptureMode.STANDARD.getValue()) {
                transaction.add(ViewIds.fl_drawer, portraitCaptureFragment, "UIFragment");
            } else if (GlobalState.captureMode == CaptureMode.ADVANCED.getValue()) {
                transaction.add(ViewIds.fl_drawer, faceOverlayFragment, "UIFragment");
            }
            // If the permission is not yet granted, showStartDialog does nothing here.
            // onRequestPermissionsResult calls it again after a grant, when livenessController
            // exists and the tutorial is off.
            showStartDialog();
        }
        transaction.commit();
        // A failure while fetching sensors is only printed; any field left null is skipped in
        // onResume.
        try {
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            accelerometerSensor = sensorManager
                    .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            gyroscopeSensor = sensorManager
                    .getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            proximitySensor = sensorManager
                    .getDefaultSensor(Sensor.TYPE_PROXIMITY);
            lightSensor = sensorManager
                    .getDefaultSensor(Sensor.TYPE_LIGHT);
            rotationVectorSensor = sensorManager
                    .getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        } catch (Exception e) {
            e.printStackTrace();
        }
        IdgApi.resetState();
        // onTouchListener returns true, so it consumes the touches that reach the drawer frame
        // after logging them.
        frameLayout.setOnTouchListener(onTouchListener);
    }

    /**
     * Puts a fragment in the drawer slot, replacing the fragment tagged UIFragment if one exists
     * and adding otherwise, so after the commit the tag names the current drawer fragment.
     */
    public final void showUIFragment(BaseFragment fragment) {
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment frUi = fragmentManager.findFragmentByTag("UIFragment");
        if (frUi != null) {
            transaction.replace(ViewIds.fl_drawer, fragment, "UIFragment");
        } else {
            transaction.add(ViewIds.fl_drawer, fragment, "UIFragment");
        }
        transaction.commit();
    }

    /**
     * Uses the same add-or-replace rule as showUIFragment for both slots in one commit. When
     * initialize added no camera because the tutorial came first, this is where the camera is
     * added for the first time.
     */
    public final void showFragments(BaseFragment cameraFragment, BaseFragment uiFragment) {
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment frCamera = fragmentManager.findFragmentByTag("CameraFragment");
        Fragment frUi = fragmentManager.findFragmentByTag("UIFragment");
        if (frCamera != null) {
            transaction.replace(ViewIds.fl_main, cameraFragment, "CameraFragment");
        } else {
            transaction.add(ViewIds.fl_main, cameraFragment, "CameraFragment");
        }
        if (frUi != null) {
            transaction.replace(ViewIds.fl_drawer, uiFragment, "UIFragment");
        } else {
            transaction.add(ViewIds.fl_drawer, uiFragment, "UIFragment");
        }
        transaction.commit();
    }

    /**
     * Appends one line of the form code_millis_value to the shared event log; for example, a value
     * v at time 1000 gives the life-cycle code, then _1000_, then v and a newline.
     */
    public final void logLifeCycle(String value) {
        String event = ScreenCode.LIFE_CIRCLE.getValue() + "_" + System.currentTimeMillis() + "_" + value + "\n";
        GlobalState.eventLog.append(event);
    }

    @Override
    public void onRetake() {
        // A retake goes back to the capture screen by the same route used when a guide closes.
        showCurrentFragment();
    }

    /**
     * Resets the ADVANCED face flow after an empty capture or onDataReady. It creates new camera
     * and overlay fragments with this activity as listener and shows the help screen; the new
     * camera goes on screen only when the help finishes and showCurrentFragment runs.
     */
    public final void recreateFragments() {
        GlobalState.enableGotIt = true;
        // Both branches test the same Camera2 flag, so the face fragment in use is removed here
        // and again below.
        if (ViewUtils.isCamera2Supported()) {
            fragmentManager.beginTransaction().remove(livenessController).commit();
        } else {
            fragmentManager.beginTransaction().remove(faceCaptureFragment).commit();
        }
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
        // The new overlay replaces the field reference, but the old overlay stays in the drawer
        // until showUIFragment below replaces it.
        faceOverlayFragment = app.facecapture.CaptureFragment.newInstance();
        faceOverlayFragment.captureListener = this;
        // A helpVersion other than these three shows nothing, so the old drawer fragment stays in
        // place.
        if (GlobalState.helpVersion == HelpVersion.HELP_V1.getValue()
                || GlobalState.helpVersion == HelpVersion.DEFAULT.getValue()) {
            showUIFragment(helpFragment);
        } else if (GlobalState.helpVersion == HelpVersion.HELP_V2.getValue()) {
            showUIFragment(videoGuideController);
        }
    }

    /**
     * The terms dialog shows at most once, because termsDialogShown stays true once it is set.
     * It also needs the camera permission to be granted and GlobalState.showRequiredPermissionDecree to be
     * true.
     */
    public final void showStartDialog() {
        boolean permissionCheck = ContextCompat.checkSelfPermission(this, cameraPermissions[0]) == PackageManager.PERMISSION_GRANTED;
        if (permissionCheck && GlobalState.showRequiredPermissionDecree && !termsDialogShown) {
            termsDialogShown = true;
            DialogHelper.showTermsDialog(this, getString(StringIds.request_start_verify), new DialogHelper.ConfirmListener() {
                // Cancelling the terms ends the flow through finishWithResult.
                @Override
                public void onCancel() {
                    finishWithResult();
                }

                // Confirming lets the liveness camera start; in modes without livenessController,
                // confirming only closes the dialog.
                @Override
                public void onConfirm() {
                    if (livenessController != null) {
                        livenessController.ready = true;
                    }
                }
            });
        }
    }

    /**
     * Routes back to the capture screen for the current mode. STANDARD only swaps the drawer,
     * because initialize already added its camera. ADVANCED places both the camera that matches
     * Camera2 support and the face overlay.
     */
    public final void showCurrentFragment() {
        if (GlobalState.captureMode == CaptureMode.STANDARD.getValue()) {
            showUIFragment(portraitCaptureFragment);
        } else if (GlobalState.captureMode == CaptureMode.ADVANCED.getValue()) {
            showFragments(ViewUtils.isCamera2Supported() ? livenessController : faceCaptureFragment, faceOverlayFragment);
        }
        // Runs on every return to capture, but the dialog opens only the first time its conditions
        // all hold.
        showStartDialog();
    }

    @Override
    public void onFinished() {
        showCurrentFragment();
    }

    /**
     * Progress goes to faceOverlayFragment as a mode value; initialize creates that overlay only
     * outside STANDARD mode.
     */
    @Override
    public void onProgress(int progress) {
        faceOverlayFragment.setMode(progress);
    }

    /**
     * Handles a STANDARD capture by posting five tasks in order: save, upload, mask, liveness with
     * compare, and result. On a handler that runs posts one at a time in order, each task sees the
     * files and fields left by the tasks before it.
     */
    @Override
    public void onImagesReady(final Bitmap bmFull, final Bitmap bmCrop) {
        // A missing or recycled picture is ignored and the flow does not move on.
        if (ViewUtils.anyNullOrRecycled(bmFull, bmCrop)) return;
        // flowStep moves to Processing here and to Done in returnResult.
        GlobalState.flowStep = FlowStep.Processing.getValue();
        showLoadingDialog();
        // The bitmaps are saved as portrait_full and portrait_preview and then recycled inside
        // this task, so the caller must not use them after this callback.
        Runnable saveImage = new Runnable() {
            @Override
            public void run() {
                FileUtils.saveBitmap(VnptPortraitActivity.this, bmFull, "portrait_full");
                FileUtils.saveBitmap(VnptPortraitActivity.this, bmCrop, "portrait_preview");
                bmCrop.recycle();
                bmFull.recycle();
            }
        };
        backgroundHandler.post(saveImage);
        // The upload reads the saved portrait_full file rather than the bitmap, so it relies on
        // the save task posted before it.
        Runnable uploadImage = new Runnable() {
            @Override
            public void run() {
                try {
                    // With turnOffCallService set, no upload runs: the hash stays null and
                    // IdgApi.faceImage is left untouched.
                    String hash = GlobalState.turnOffCallService ? null :
                            IdgApi.uploadCapturedFile(getApplicationContext(), "portrait_full");
                    if (!GlobalState.turnOffCallService) {
                        IdgApi.faceImage = hash;
                    }
                    // A timeout sets timedOut, so the later loads skip their calls and the result
                    // reports timeout. Other failures are printed and leave portraitHash as it
                    // was.
                    portraitHash = hash;
                } catch (InterruptedIOException e) {
                    timedOut = true;
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        backgroundHandler.post(uploadImage);
        Runnable checkMask = new Runnable() {
            @Override
            public void run() {
                if (GlobalState.checkMaskedFace) {
                    loadMaskedFaceResult();
                }
            }
        };
        backgroundHandler.post(checkMask);
        // Liveness runs before compare in the same task, so a timeout in liveness makes
        // loadCompareResult skip its call.
        Runnable checkCompare = new Runnable() {
            @Override
            public void run() {
                if (GlobalState.livenessLevel != LivenessMode.NONE.getValue()) {
                    loadLivenessFaceResult();
                }
                if (GlobalState.compareFlow) loadCompareResult();
            }
        };
        backgroundHandler.post(checkCompare);
        // Posted last so the result is built after the loads. Dismissing the dialog and
        // returnResult run on the UI thread.
        Runnable sendResult = new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                        returnResult();
                    }
                });
            }
        };
        backgroundHandler.post(sendResult);
    }

    @Override
    public void close() {
        showCurrentFragment();
    }

    /**
     * Chooses by GlobalState.cameraId rather than by Camera2 support. CAMERA1 restarts
     * cameraController with the other facing, and CAMERA2 asks faceController to switch.
     * initialize creates cameraController only in STANDARD mode without Camera2, and
     * faceController only in STANDARD mode with it.
     */
    @Override
    public void onCameraSwitch() {
        if (GlobalState.cameraId == CameraId.CAMERA1.getValue()) {
            // The camera is released before the facing flips and started after it, so the new
            // facing takes effect on restart.
            cameraController.releaseCamera();
            // Toggle between the two camera facings
            cameraController.cameraFacing = cameraController.cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK
                    ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
            cameraController.startCamera();
        } else if (GlobalState.cameraId == CameraId.CAMERA2.getValue()) {
            faceController.switchCamera();
        }
    }

    /**
     * Shows the guide chosen by mode and helpVersion, the same choice initialize makes when
     * showTutorial is set.
     */
    @Override
    public void onShowHelp() {
        if (GlobalState.captureMode == CaptureMode.STANDARD.getValue()) {
            showUIFragment(helpController);
        } else if (GlobalState.captureMode == CaptureMode.ADVANCED.getValue()) {
            if (GlobalState.helpVersion == HelpVersion.HELP_V1.getValue()
                    || GlobalState.helpVersion == HelpVersion.DEFAULT.getValue()) {
                showUIFragment(helpFragment);
            } else if (GlobalState.helpVersion == HelpVersion.HELP_V2.getValue()) {
                showUIFragment(videoGuideController);
            }
        }
    }

    /**
     * Back never leaves at once. The choice dialog either ends the flow through finishWithResult
     * or, on cancel, lets the liveness camera go on by setting ready.
     */
    @Override
    public void onBackPressed() {
        DialogHelper.showChoiceDialog(this, new DialogHelper.ConfirmListener() {
            @Override
            public void onCancel() {
                if (livenessController != null) {
                    livenessController.ready = true;
                }
            }

            @Override
            public void onConfirm() {
                finishWithResult();
            }
        });
    }

    @Override
    public int getLayoutId() {
        return LayoutIds.vnpt_portrait_activity;
    }

    /**
     * With the manager cleared, showUIFragment and showFragments fetch a new one if they run
     * later.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        fragmentManager = null;
    }

    /**
     * Removes the sensor and network listeners that onResume registers, so events are logged only
     * while the screen is in front.
     */
    @Override
    public void onPause() {
        super.onPause();
        logLifeCycle(EventType.ON_PAUSE.getValue());
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorListener);
        }
        // Must stay paired with registerReceiver in onResume, because unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        this.unregisterReceiver(networkReceiver);
        // Writes the whole event log to log_collect_value.txt in the private LogFile directory.
        // FileOutputStream opens without append, so each pause overwrites the file with the full
        // log so far, and any failure is swallowed.
        String fileContent = GlobalState.eventLog.toString();
        ContextWrapper context_wrapper = new ContextWrapper(this);
        try {
            File logDirectory = context_wrapper.getDir("LogFile", MODE_PRIVATE);
            File file = new File(logDirectory, "log_collect_value" + ".txt");
            FileOutputStream fos = new FileOutputStream(file);
            OutputStreamWriter writer = new OutputStreamWriter(fos);
            writer.write("");
            writer.write(fileContent);
            writer.close();
        } catch (Exception ex) {
            ex.getStackTrace();
        }
    }

    /**
     * Handles the answer to request 20190. Denied entries are collected by permission name. If
     * there are none, the liveness camera opens and the start dialog is tried; otherwise a dialog
     * is shown for the first denied entry only, and the method returns.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 20190:
                // Check for permission errors
                Map<String, Integer> errors = new HashMap<>();
                // For example, permissions [CAMERA] with results [DENIED] put CAMERA in errors, so
                // one of the dialogs below is shown.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        errors.put(permissions[i], grantResults[i]);
                    }
                }
                // An empty errors map also covers an empty grantResults array, which is then
                // handled as a grant.
                if (errors.size() == 0) {
                    // With showTutorial the camera is not added yet. It opens later through
                    // showCurrentFragment, so nothing is opened here.
                    if (livenessController != null && !GlobalState.showTutorial) {
                        livenessController.checkPermissionsAndOpen();
                        showStartDialog();
                    }
                    return;
                }
                for (Map.Entry<String, Integer> entry : errors.entrySet()) {
                    // When the system would show a rationale, the dialog asks again with the same
                    // permissions. When it would not, as after the user chose not to be asked
                    // again, the dialog opens this app's settings page.
                    boolean permission = ActivityCompat.shouldShowRequestPermissionRationale(this, entry.getKey());
                    if (permission) {
                        DialogHelper.showConfirmDialog(this, getResources().getString(StringIds.request_privacy),
                                getResources().getString(StringIds.request_permission_camera_msg),
                                new DialogHelper.ConfirmListener() {
                                    @Override
                                    public void onCancel() {
                                        // Cancelling either dialog calls releaseCard and ends the
                                        // activity without setting a result here.
                                        releaseCard();
                                        finish();
                                    }

                                    @Override
                                    public void onConfirm() {
                                        ActivityCompat.requestPermissions(VnptPortraitActivity.this,
                                                permissions, 20190);
                                    }
                                });
                    } else {
                        DialogHelper.showConfirmDialog(this, getResources().getString(StringIds.request_privacy),
                                getResources().getString(StringIds.request_permission_camera_setting_msg),
                                new DialogHelper.ConfirmListener() {
                                    @Override
                                    public void onCancel() {
                                        releaseCard();
                                        finish();
                                    }

                                    @Override
                                    public void onConfirm() {
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                                        startActivity(intent);
                                    }
                                });
                    }

                    return;
                }
        }

    }

    /**
     * Builds the result intent from the shared fields and the saved files, then finishes.
     * NETWORK_PROBLEM is no_connected when no network is available, which wins over timeout;
     * timedOut is cleared only when a timeout is reported.
     */
    private void returnResult() {
        releaseCard();
        Intent intent = new Intent();
        // COMPARE_RESULT is sent only in the compare flow, but the liveness and mask strings are
        // always sent, as empty strings when their checks did not run.
        if (GlobalState.compareFlow) intent.putExtra("COMPARE_RESULT", compareResult);
        intent.putExtra("LIVENESS_FACE_RESULT", livenessFaceResult);
        intent.putExtra("MASKED_FACE_RESULT", maskedFaceResult);
        intent.putExtra("CLIENT_SESSION_RESULT", GlobalState.clientSession);
        if (!ViewUtils.isNetworkAvailable(this)) {
            intent.putExtra("NETWORK_PROBLEM", "no_connected");
        } else if (this.timedOut) {
            intent.putExtra("NETWORK_PROBLEM", "timeout");
            this.timedOut = false;
        }
        // STANDARD returns the two files that onImagesReady saved. Other modes return the near and
        // far previews and the 3D object path, which are built from fixed names even when no hash
        // was obtained.
        if (GlobalState.captureMode == CaptureMode.STANDARD.getValue()) {
            intent.putExtra("PORTRAIT_IMAGE",
                    FileUtils.getImagePath(getApplicationContext(), "portrait_preview"));
            intent.putExtra("PORTRAIT_IMAGE_FULL",
                    FileUtils.getImagePath(getApplicationContext(), "portrait_full"));
            if (!ViewUtils.isEmpty(portraitHash)) {
                intent.putExtra("HASH_PORTRAIT", portraitHash);
            }
        } else {
            if (!ViewUtils.isEmpty(nearPortraitHash)) {
                intent.putExtra("HASH_NEAR_PORTRAIT", nearPortraitHash);
            }
            intent.putExtra("PORTRAIT_NEAR_IMAGE",
                    FileUtils.getImagePath(getApplicationContext(), "near_portrait_preview"));
            if (!ViewUtils.isEmpty(farPortraitHash)) {
                intent.putExtra("HASH_FAR_PORTRAIT", farPortraitHash);
            }
            intent.putExtra("PORTRAIT_FAR_IMAGE",
                    FileUtils.getImagePath(getApplicationContext(), "far_portrait_preview"));
            if (!ViewUtils.isEmpty(scan3dPortraitHash)) {
                intent.putExtra("HASH_SCAN3D_PORTRAIT", scan3dPortraitHash);
            }
            intent.putExtra("PORTRAIT_SCAN3D", FileUtils.getFilePath(
                    getApplicationContext(), "3DFace_portrait", "3dobj"));
        }
        if (GlobalState.enableRecordingVideo) {
            intent.putExtra("VIDEO_RECORDING_PATH",
                    FileUtils.getVideoPath(this, "video_face.mp4"));
        }
        // flowStep is set to Done before it is copied, so LAST_STEP is Done on every successful
        // return.
        GlobalState.flowStep = FlowStep.Done.getValue();
        intent.putExtra("LAST_STEP", GlobalState.flowStep);
        if (GlobalState.enableWatermark) {
            intent.putExtra("TOKEN_WATERMARK_RESULT", GlobalState.watermarkToken);
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * This is skipped after a timeout. compareFaces chooses between the general compare call and
     * the plain one.
     */
    private void loadCompareResult() {
        try {
            if (!timedOut) {
                if (!GlobalState.compareFaces) {
                    compareResult = IdgApi.compareFaces();
                } else {
                    compareResult = IdgApi.compareFacesGeneral();
                }
            }
        } catch (InterruptedIOException e) {
            timedOut = true;
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the 2D liveness call for STANDARD mode or FACE_FAR, and the 3D call otherwise; for
     * example, ADVANCED with FACE_FULL uses faceLiveness3d. Nothing is called once timedOut is
     * set.
     */
    private void loadLivenessFaceResult() {
        try {
            if (!timedOut) {
                if (GlobalState.captureMode == CaptureMode.STANDARD.getValue() ||
                        GlobalState.faceMode == FaceCaptureMode.FACE_FAR.getValue()) {
                    livenessFaceResult = IdgApi.faceLiveness();
                } else {
                    livenessFaceResult = IdgApi.faceLiveness3d();
                }
            }
        } catch (InterruptedIOException e) {
            timedOut = true;
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Mask check, skipped after a timeout; a timeout here sets timedOut without printing the
     * trace, unlike the other loads.
     */
    private void loadMaskedFaceResult() {
        try {
            if (!timedOut) {
                maskedFaceResult = IdgApi.faceMask();
            }
        } catch (InterruptedIOException e) {
            timedOut = true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Registers one shared listener for each sensor found in initialize, at the normal delay;
     * onSensorChanged tells the readings apart by sensor type.
     */
    @Override
    public void onResume() {
        super.onResume();
        logLifeCycle(EventType.ON_RESUME.getValue());
        if (accelerometerSensor != null) {
            sensorManager.registerListener(sensorListener, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        if (gyroscopeSensor != null) {
            sensorManager.registerListener(sensorListener, gyroscopeSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        if (proximitySensor != null) {
            sensorManager.registerListener(sensorListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        if (lightSensor != null) {
            sensorManager.registerListener(sensorListener, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        if (rotationVectorSensor != null) {
            sensorManager.registerListener(sensorListener, rotationVectorSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        // Both connectivity and Wi-Fi state broadcasts reach networkReceiver, but only
        // connectivity broadcasts are written to the log.
        IntentFilter intf = new IntentFilter();
        intf.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intf.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        this.registerReceiver(networkReceiver, intf);
    }

    /**
     * Logs each touch as screen_millis_type_[x, y]. The coordinates are cast to int, so a touch at
     * 12.7, 40.2 is written as [12, 40].
     */
    public View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            int coordinate[] = {(int) x, (int) y};
            String coordinateStr = Arrays.toString(coordinate);
            String touchEvent = GlobalState.currentScreen + "_" + System.currentTimeMillis() + "_"
                    + EventType.ON_TOUCH.getValue() + "_" + coordinateStr + "\n";
            GlobalState.eventLog.append(touchEvent);
            return true;
        }
    };
    /**
     * Computes a status for every broadcast: no active network gives 0, wifi gives 1 and mobile
     * gives 2. Any other connected type stays at 0 and is logged as not connected.
     */
    public BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 0 = not connected, 1 = wifi, 2 = mobile
            int status = 0;
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null;
            if (isConnected) {
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    status = 1;
                } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                    status = 2;
                }
            }
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                String event = "";
                switch (status) {
                    case 0:
                        event = NetworkType.NO_CONNECTED.getValue();
                        break;
                    case 1:
                        event = NetworkType.WIFI.getValue();
                        break;
                    case 2:
                        event = NetworkType.MOBILE.getValue();
                        break;
                }
                String log = GlobalState.currentScreen + "_" + System.currentTimeMillis() + "_"
                        + EventType.INTERNET.getValue() + "_" + event + "\n";
                GlobalState.eventLog.append(log);
            }
        }
    };

    /**
     * Writes one log line for each reading of the five registered sensor types, in the form
     * screen_millis_type followed by the reading.
     */
    public SensorEventListener sensorListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // Accelerometer readings are copied and written in full.
                String sensorValue = Arrays.toString(event.values.clone());
                String accelerometerEvent = GlobalState.currentScreen + "_" + System.currentTimeMillis()
                        + "_" + EventType.ACCELEROMETER.getValue() + "_" + sensorValue + "\n";
                GlobalState.eventLog.append(accelerometerEvent);
            }
            if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                // Only the first three gyroscope values are kept.
                float[] gyroscope = new float[3];
                gyroscope[0] = event.values[0];
                gyroscope[1] = event.values[1];
                gyroscope[2] = event.values[2];
                String gyroscopeEvent = GlobalState.currentScreen + "_" + System.currentTimeMillis()
                        + "_" + EventType.GYROSCOPE.getValue() + "_" + Arrays.toString(gyroscope) + "\n";
                GlobalState.eventLog.append(gyroscopeEvent);
            }
            if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
                String lightEvent = GlobalState.currentScreen + "_" + System.currentTimeMillis()
                        + "_" + EventType.LIGHT.getValue() + "_" + event.values[0] + "\n";
                GlobalState.eventLog.append(lightEvent);
            }
            if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                // Only a near reading is logged: a value below 5 adds a line without the reading,
                // and 5 or more adds nothing.
                if (event.values[0] < 5) {
                    String proximityEvent = GlobalState.currentScreen + "_" + System.currentTimeMillis()
                            + "_" + EventType.PROXIMITY.getValue() + "\n";
                    GlobalState.eventLog.append(proximityEvent);
                }
            }
            if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                // The rotation vector becomes a 4x4 rotation matrix and is remapped so that the
                // device X and Z axes take the place of X and Y. getOrientation then gives
                // azimuth, pitch and roll in radians.
                float[] rotationMatrix = new float[16];
                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
                // Remap coordinate system
                float[] remappedR = new float[16];
                SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, remappedR);
                // Convert to orientations
                float[] orientations = new float[3];
                SensorManager.getOrientation(remappedR, orientations);
                String rotationEvent = GlobalState.currentScreen + "_" + System.currentTimeMillis()
                        + "_" + EventType.ROTATION_VECTOR.getValue() + "_" + Arrays.toString(orientations) + "\n";
                GlobalState.eventLog.append(rotationEvent);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The face status from the native library goes straight to the overlay for display.
     */
    @Override
    public void onFaceAction(Utils.Status result) {
        faceOverlayFragment.showFaceStatus(result);
    }

    /**
     * An all-empty capture restarts the ADVANCED flow through recreateFragments instead of
     * uploading; otherwise the same ordered tasks as in onImagesReady are posted.
     */
    @Override
    public void onFaceImagesReady(final String nearData, final String farData, final String scan3dData) {
        if (ViewUtils.isEmpty(nearData) && ViewUtils.isEmpty(farData) && ViewUtils.isEmpty(scan3dData)) {
            recreateFragments();
            return;
        }
        GlobalState.flowStep = FlowStep.Processing.getValue();
        showLoadingDialog();
        // The far picture is always uploaded. The near picture and the 3D scan are uploaded only
        // in FACE_FULL mode, so in FACE_FAR their hashes keep their earlier values. Because all
        // uploads share one try block, a timeout on the far upload also skips the near and 3D
        // uploads.
        Runnable uploadFile = new Runnable() {
            @Override
            public void run() {
                try {
                    String farHash = GlobalState.turnOffCallService ? null : IdgApi.uploadFile(farData, "far_portrait");
                    if (!GlobalState.turnOffCallService) {
                        IdgApi.farImage = farHash;
                    }
                    farPortraitHash = farHash;
                    if (GlobalState.faceMode == FaceCaptureMode.FACE_FULL.getValue()) {
                        String nearHash = GlobalState.turnOffCallService ? null : IdgApi.uploadFile(nearData, "near_portrait");
                        if (!GlobalState.turnOffCallService) {
                            IdgApi.nearImage = nearHash;
                        }
                        nearPortraitHash = nearHash;
                        String scan3dHash = GlobalState.turnOffCallService ? null : IdgApi.uploadFile(scan3dData, "3d_portrait");
                        if (!GlobalState.turnOffCallService) {
                            IdgApi.scan3dData = scan3dHash;
                        }
                        scan3dPortraitHash = scan3dHash;
                    }
                } catch (InterruptedIOException e) {
                    timedOut = true;
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        backgroundHandler.post(uploadFile);
        Runnable checkMask = new Runnable() {
            @Override
            public void run() {
                if (GlobalState.checkMaskedFace) {
                    loadMaskedFaceResult();
                }
            }
        };
        backgroundHandler.post(checkMask);
        Runnable checkCompare = new Runnable() {
            @Override
            public void run() {
                if (GlobalState.livenessLevel != LivenessMode.NONE.getValue()) {
                    loadLivenessFaceResult();
                }
                if (GlobalState.compareFlow) loadCompareResult();
            }
        };
        backgroundHandler.post(checkCompare);
        Runnable sendResult = new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                        returnResult();
                    }
                });
            }
        };
        backgroundHandler.post(sendResult);
    }

    /**
     * Any data-ready call restarts the face flow through recreateFragments.
     */
    @Override
    public void onDataReady(String reload) {
        recreateFragments();
    }
}
