package app.facecapture;

import ai.icenter.face3d.native_lib.Face3DConfig;
import ai.icenter.face3d.native_lib.Face3DWrapper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import app.callback.ErrorCallback;
import app.callback.ResultCallback;
import app.callback.ResultListener;
import app.cardscan.ui.BaseFragment;
import app.idcapture.FaceCaptureMode;
import app.idcapture.GlobalState;
import app.res.LayoutIds;
import app.res.ViewIds;
import util.FileUtils;
import encoder.VideoEncoder;
import encoder.VideoEncoderConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Face capture on the Camera1 API, the twin of CameraFragment for devices without Camera2. Preview
 * frames are scored by PreviewFrameCallback; six FIT frames in a row take the far photo, then the
 * near photo, and the saved paths go to resultCallback.
 */
public class FaceCaptureFragment extends BaseFragment {
    public String logTag = "Face3D_" + FaceCaptureFragment.class.getSimpleName();

    public ResultCallback resultCallback;
    public ErrorCallback errorCallback;
    public ResultListener resultListener;

    public Camera camera;
    public SurfaceView cameraView;
    public VideoEncoder videoEncoder;
    /**
     * Sensor orientation in degrees, taken from the opened camera's info.
     */
    public float rotationDegrees;
    /**
     * Set to -1 for a front-facing camera and 1 otherwise, in openCamera.
     */
    public float mirrorScale = 1.0f;
    /**
     * createOutputFile names files "far" at 0 and "near" at any other value.
     */
    public int captureStep = 0;
    public int fitFrameCount = 0;
    public Rect firstCropRect, secondCropRect;
    /**
     * Each add or clear on the synchronized wrapper is atomic; iterating still needs a lock on the
     * list.
     */
    public List<Bitmap> capturedFrames = Collections.synchronizedList(new ArrayList<Bitmap>());
    /**
     * finishCapture reads index 0 as the far photo, 1 as the near one and 2 as the 3D object.
     */
    public List<String> savedFilePaths = new ArrayList<>();

    public static FaceCaptureFragment newInstance() {
        Bundle args = new Bundle();
        FaceCaptureFragment fragment = new FaceCaptureFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activities hand over only the result and error callbacks; the frame listener is the host.
        if (context instanceof ResultListener) resultListener = (ResultListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.fragmentCamera, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Started for every created view and released in onDestroyView.
        Face3DWrapper.start(requireContext(), new Face3DConfig(120));
        cameraView = view.findViewById(ViewIds.cameraView);
        cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The camera opens only once the surface exists, because setPreviewDisplay needs a
                // created holder.
                openCamera(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            // Nothing is done here; onPause is where the camera is closed.
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // As in CameraFragment, the camera is reopened only when the surface is created again.
        closeCamera();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The encoder is only created when recording was on at the time the camera opened.
        if (GlobalState.enableRecordingVideo && videoEncoder != null) {
            videoEncoder.stop();
        }
        capturedFrames.clear();
        // Pairs with the start in onViewCreated.
        Face3DWrapper.release();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        resultCallback = null;
        resultListener = null;
        errorCallback = null;
        cameraView = null;
    }

    /**
     * Opens the front camera on the surface and starts scoring its preview frames. Nothing happens
     * without the camera permission.
     */
    public final void openCamera(SurfaceHolder holder) {
        // Returns with no error report when any permission is missing.
        for (String permission : CameraFragment.REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(requireContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        // Camera 0 is used when no front-facing camera is listed.
        int cameraId = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
                break;
            }
        }
        // Read again because, with no front match, info holds the last camera looped over, not
        // camera 0.
        Camera.getCameraInfo(cameraId, info);
        boolean isFront = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        rotationDegrees = info.orientation;
        mirrorScale = isFront ? -1.0f : 1.0f;
        try {
            camera = Camera.open(cameraId);
            // The rotation is reversed for front cameras, whose preview is mirrored. For example,
            // orientation 270 gives (360 - 270) % 360 = 90, and 0 gives 0 rather than 360.
            camera.setDisplayOrientation(isFront ? (360 - info.orientation) % 360 : info.orientation);
            Camera.Parameters parameters = camera.getParameters();
            // The smallest 4:3 size of at least 320x240 keeps the per-frame JPEG round trip cheap;
            // without one the camera's default size stays.
            Camera.Size chosen = null;
            for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
                // Integer cross-multiplication matches exactly 4:3 without float error; 640x480
                // gives 1920 == 1920.
                if (size.width * 3 == size.height * 4 && size.width >= 320 && (chosen == null || size.width < chosen.width)) {
                    chosen = size;
                }
            }
            if (chosen != null) {
                parameters.setPreviewSize(chosen.width, chosen.height);
                camera.setParameters(parameters);
            }
            // Read back so the boxes use the size in effect, whether it was chosen or is the
            // default.
            Camera.Size previewSize = camera.getParameters().getPreviewSize();

            // Crop boxes in the unrotated frame, sized as CameraFragment's face and head boxes.
            int width = previewSize.width, height = previewSize.height;
            // For 640x480: faceWidth 416, faceHeight (int) 278.4 = 278, headHeight (int) 422.4 =
            // 422.
            int faceWidth = (int) (width * 0.65f), faceHeight = (int) (height * 0.5f * 1.16f);
            int headHeight = (int) (height * 0.88f);
            // For 640x480 this gives (112, 101, 528, 379), centred in the frame.
            firstCropRect = new Rect((width - faceWidth) / 2, (height - faceHeight) / 2, (width + faceWidth) / 2, (height + faceHeight) / 2);
            // Full width; for 640x480 it gives (0, 29, 640, 451).
            secondCropRect = new Rect(0, (height - headHeight) / 2, width, (height + headHeight) / 2);

            if (GlobalState.enableRecordingVideo) {
                videoEncoder = new VideoEncoderConfig();
                videoEncoder.outputPath = FileUtils.getVideoPath(getIdgActivity(), "video_face.mp4");
                videoEncoder.width = width;
                videoEncoder.height = height;
                videoEncoder.start();
                // When the encoder finishes, finishCapture closes the camera and reports the
                // paths.
                videoEncoder.callback = () -> finishCapture(this);
                // Frames from an earlier opening are dropped before the new recording.
                capturedFrames.clear();
            }

            camera.setPreviewDisplay(holder);
            camera.startPreview();
            // Scoring begins only after the preview is running.
            setFrameProcessing(this, true);
        } catch (IOException | RuntimeException e) {
            Log.e(logTag, "Unable to open the camera", e);
            if (errorCallback != null) errorCallback.onDataReady("");
        }
    }

    public void closeCamera() {
        if (camera != null) {
            // The frame callback is removed first, so no frame reaches it during stop or release.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            // Nulled so a second call does nothing and setFrameProcessing skips a closed camera.
            camera = null;
        }
    }

    /**
     * Scores preview frames while on, by installing the frame callback; returns the value set.
     */
    public static boolean setFrameProcessing(FaceCaptureFragment fragment, boolean state) {
        if (fragment.camera != null) {
            // Enabling builds a new callback each time; false removes it.
            fragment.camera.setPreviewCallback(state ? new PreviewFrameCallback(fragment) : null);
        }
        // Returns the requested state even when no camera is open.
        return state;
    }

    /**
     * Closes the camera and reports the saved paths (near, far, 3D object) as CameraFragment does;
     * when they are incomplete the paths are cleared and three nulls are reported.
     */
    public static void finishCapture(FaceCaptureFragment fragment) {
        // The camera is closed even when no result callback is set.
        fragment.closeCamera();
        if (fragment.resultCallback == null) return;
        List<String> paths = fragment.savedFilePaths;
        // Far-only mode needs just the first path.
        if (GlobalState.faceMode == FaceCaptureMode.FACE_FAR.getValue() && paths.size() >= 1) {
            fragment.resultCallback.onFaceImagesReady(null, paths.get(0), null);
        } else if (paths.size() >= 3) {
            fragment.resultCallback.onFaceImagesReady(paths.get(1), paths.get(0), paths.get(2));
        } else {
            // Incomplete paths are cleared so the next capture starts from index 0.
            paths.clear();
            fragment.resultCallback.onFaceImagesReady(null, null, null);
        }
    }

    public final File createOutputFile(String type) {
        // Step 0 takes the far portrait, any later step the near one.
        String extra = captureStep == 0 ? "far" : "near";
        // Only the exact string "jpg" gives a step-named image; any other type gets the
        // 3DFace_portrait name for both steps.
        if (type.equals("jpg")) {
            return new File(FileUtils.getImagePath(getContext(), extra + "_portrait_preview"));
        }
        return new File(FileUtils.getFilePath(getContext(), "3DFace_portrait", type));
    }
}
