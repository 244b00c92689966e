/*
 * Runs a Camera2 camera behind a TextureView preview and a JPEG ImageReader, and hands bitmap
 * copies to other fragments when a still capture completes. The background camera thread is
 * started first. Opening then runs a permission check, then setUpCameraOutputs to choose the
 * camera and sizes, then a posted task that opens the device. After that, stateCallback builds the
 * preview session and startPreview repeats it. A still shot runs lockFocus, then the
 * captureCallback state machine, then captureStillPicture, then unlockFocus, which returns to
 * preview. The one-permit cameraOpenCloseLock is held from the open request until a state callback
 * fires.
 */
package app.cardscan.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.common.LayoutIds;
import app.common.StringIds;
import app.common.ViewIds;
import app.idcapture.CaptureMode;
import app.idcapture.GlobalState;
import app.idcapture.ScreenPhase;
import app.imaging.ExitDialogTask;
import util.ViewUtils;
import app.util.StringUtils;

import com.telviren.idg.sdk.view.AutoFitTextureView;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Lifecycle callbacks drive the camera: onPause, onStop and onDestroyView close it and stop the
 * threads, and onResume restarts the camera thread and reopens. Camera callbacks run on
 * cameraHandler's thread, so fields such as captureSession, captureState and previewRequestBuilder
 * are shared between that thread and the UI thread.
 */
public class PortraitCameraFragment extends BaseFragment {
    private static final boolean assertionsOff;
    /**
     * Holds only the camera permission; openCamera checks each entry, and both permission requests
     * here use request code 1.
     */
    public static final String[] REQUIRED_PERMISSIONS;

    /**
     * Read only in captureStillPicture, where the entry for the current display rotation is added
     * to the sensor orientation and 270, modulo 360.
     */
    public static final SparseIntArray ORIENTATIONS;
    public static final String TAG;

    static {
        REQUIRED_PERMISSIONS = new String[]{Manifest.permission.CAMERA};

        ORIENTATIONS = new SparseIntArray();
        SparseIntArray inverseOrientations = new SparseIntArray();
        assertionsOff = true;

        // Log tag built from a fixed prefix and the class's simple name.
        TAG = StringUtils.newBuilder("Face3D_")
                .append(PortraitCameraFragment.class.getSimpleName())
                .toString();

        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);

        inverseOrientations.append(Surface.ROTATION_0, 270);
        inverseOrientations.append(Surface.ROTATION_90, 180);
        inverseOrientations.append(Surface.ROTATION_180, 90);
        inverseOrientations.append(Surface.ROTATION_270, 0);
    }

    /**
     * Handler on cameraThread; the open, session and capture callbacks that are given this handler
     * run there. It is nulled by stopCameraThreads and recreated in onResume.
     */
    public Handler cameraHandler;
    /**
     * JPEG reader sized in setUpCameraOutputs with room for two images. Its surface is the second
     * output of the capture session and the only target of still captures, so it must exist before
     * createCameraPreviewSession runs.
     */
    public ImageReader imageReader;

    public final ImageReader.OnImageAvailableListener onImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
        }
    };

    /**
     * Selects which camera setUpCameraOutputs looks for; switchCamera toggles it between front and
     * back, and lockFocus skips the focus wait when it is back.
     */
    public int lensFacing = CameraCharacteristics.LENS_FACING_BACK;
    public HandlerThread cameraThread;

    /**
     * Read from the chosen camera's characteristics and unboxed in captureStillPicture's JPEG
     * orientation, so a null here makes that capture throw before it is sent.
     */
    public Integer sensorOrientation;
    /**
     * Source bitmaps read in the still-capture callback: both must be non-null and not recycled
     * before copies are handed on. releaseBitmaps recycles them.
     */
    public Bitmap primaryBitmap;
    public AutoFitTextureView textureView;
    public CameraDevice cameraDevice;
    public CameraCaptureSession captureSession;
    public MediaRecorder mediaRecorder;
    /**
     * Id of the camera picked by setUpCameraOutputs. When it is still null, openCamera's posted
     * task retries setup once and shows an exit dialog if that also fails.
     */
    public String cameraId;
    /**
     * Preview buffer size chosen in setUpCameraOutputs, never below 640x480 once set there;
     * createCameraPreviewSession does nothing while it is null.
     */
    public Size previewSize;
    public int captureState = 0;
    public HandlerThread auxiliaryThread;
    /**
     * One permit. openCamera's posted task takes it, and it comes back from whichever
     * stateCallback method fires or from that task's early exits. closeCamera takes and returns it
     * around closing the session.
     */
    public Semaphore cameraOpenCloseLock = new Semaphore(1);
    public Bitmap secondaryBitmap;
    /**
     * Null until createCameraPreviewSession first runs. lockFocus, runPrecaptureSequence,
     * unlockFocus and openCamera's flash step all set keys on this one builder. A trigger set
     * earlier is therefore carried by every later request built from it until it is overwritten.
     */
    public CaptureRequest.Builder previewRequestBuilder = null;

    /**
     * Each method releases the permit taken before CameraManager.openCamera, so closeCamera and
     * the next open are not blocked. On disconnect or error the device is closed and the field
     * cleared. On open the device is stored first, because createCameraPreviewSession returns
     * early while cameraDevice is null.
     */
    public final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        public void onDisconnected(CameraDevice cameraDevice) {
            PortraitCameraFragment.this.cameraOpenCloseLock.release();
            cameraDevice.close();
            PortraitCameraFragment.this.cameraDevice = null;
        }

        public void onError(CameraDevice cameraDevice, int error) {
            PortraitCameraFragment.this.cameraOpenCloseLock.release();
            cameraDevice.close();
            PortraitCameraFragment.this.cameraDevice = null;
        }

        public void onOpened(CameraDevice cameraDevice) {
            PortraitCameraFragment.this.cameraOpenCloseLock.release();
            PortraitCameraFragment.this.cameraDevice = cameraDevice;
            PortraitCameraFragment.this.createCameraPreviewSession();
        }
    };

    /**
     * Set in setUpCameraOutputs from the chosen camera's list of autofocus modes.
     */
    public boolean autoFocusSupported = false;

    /**
     * Used when the TextureView had no surface yet: its arrival opens the camera with the surface
     * size, and a size change recomputes the display transform. Returning true from
     * onSurfaceTextureDestroyed lets the TextureView release the SurfaceTexture itself.
     */
    public final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            PortraitCameraFragment.this.openCamera(width, height);
        }

        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            return true;
        }

        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            PortraitCameraFragment.configureTransform(PortraitCameraFragment.this, width, height);
        }

        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        }
    };

    // Capture states: 0 preview, 1 waiting for focus lock, 2 waiting for precapture,
    // 3 waiting for precapture to finish, 4 still picture requested.
    public final CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession cameraCaptureSession, CaptureRequest captureRequest, TotalCaptureResult totalCaptureResult) {
            // Results arrive here only for requests submitted with this callback: the single
            // captures in lockFocus, runPrecaptureSequence and unlockFocus, and the repeating
            // requests in unlockFocus and takeSnapshot. The repeating requests in startPreview and
            // openCamera's posted task pass no callback, so while only those repeat, a waiting
            // state receives no further results.
            switch (PortraitCameraFragment.this.captureState) {
                case 0:
                    if (BaseFragment.screenPhase == ScreenPhase.INIT.getValue()) {
                        return;
                    }
                    return;
                case 1:
                    Integer afState = totalCaptureResult.get(CaptureResult.CONTROL_AF_STATE);
                    // No AF state is reported, so the still capture starts at once while
                    // captureState stays 1; unlockFocus sets it back to 0 after the capture.
                    if (afState == null) {
                        PortraitCameraFragment.this.captureStillPicture();
                        return;
                    }
                    // With focus locked, an exposure state that is reported and not yet converged
                    // needs a precapture run first, which moves to state 2.
                    if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState || CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState) {
                        Integer aeState = totalCaptureResult.get(CaptureResult.CONTROL_AE_STATE);
                        if (aeState != null && aeState != CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                            PortraitCameraFragment.this.runPrecaptureSequence();
                            return;
                        }
                    }
                    // Reached when AF is not locked (for example still scanning), or when AE is
                    // absent or converged; the capture then goes ahead without waiting further.
                    PortraitCameraFragment.this.captureState = 4;
                    PortraitCameraFragment.this.captureStillPicture();
                    return;
                case 2:
                    Integer aeState = totalCaptureResult.get(CaptureResult.CONTROL_AE_STATE);
                    // A null AE state, or one in precapture or needing flash, shows the trigger
                    // took effect. Any other state leaves 2, so a later result is checked again.
                    if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE || aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED) {
                        PortraitCameraFragment.this.captureState = 3;
                        return;
                    }
                    return;
                case 3:
                    Integer aeStateAfterPrecapture = totalCaptureResult.get(CaptureResult.CONTROL_AE_STATE);
                    // Once AE leaves PRECAPTURE, or reports nothing, the still picture is taken.
                    if (aeStateAfterPrecapture == null || aeStateAfterPrecapture != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                        PortraitCameraFragment.this.captureState = 4;
                        PortraitCameraFragment.this.captureStillPicture();
                        return;
                    } else if (PortraitCameraFragment.this.getActivity() != null) {
                        PortraitCameraFragment.this.getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    Log.d(TAG, "error state camera. reopen camera");
                                    PortraitCameraFragment.this.closeCamera();
                                    PortraitCameraFragment.this.tryOpenCamera();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        return;
                    } else {
                        return;
                    }
                default:
                    return;
            }
        }
    };


    /**
     * Orders sizes by pixel area. Widths and heights are widened to long before multiplying, so a
     * product above Integer.MAX_VALUE, such as 50000 by 50000, cannot wrap to a negative value.
     * Long.signum keeps the returned int within -1..1.
     */
    public static class AreaComparator implements Comparator<Size> {

        public int compare(Size lhs, Size rhs) {
            return Long.signum((((long) lhs.getWidth()) * ((long) lhs.getHeight())) - (((long) rhs.getWidth()) * ((long) rhs.getHeight())));
        }
    }


    /**
     * Shown by openCamera through the child fragment manager, so getParentFragment is the camera
     * fragment. OK asks for the camera permission again with request code 1, and Cancel finishes
     * the host activity.
     */
    public static class ConfirmationDialog extends DialogFragment {

        public Dialog onCreateDialog(Bundle bundle) {
            final Fragment parent = getParentFragment();
            return new AlertDialog.Builder(getActivity())
                    .setMessage(StringIds.CAMERA_PERMISSION_NEEDED)
                    .setPositiveButton(
                            android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    parent.requestPermissions(
                                            PortraitCameraFragment.REQUIRED_PERMISSIONS,
                                            1);
                                }
                            }
                    )
                    .setNegativeButton(
                            android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    parent.getActivity().finish();
                                }
                            }
                    )
                    .create();
        }
    }

    /**
     * Does nothing until both the TextureView and the activity exist. Only ROTATION_90 and
     * ROTATION_270 build a transform; in the other rotations the identity matrix is set, which
     * clears any transform applied earlier.
     */
    public static void configureTransform(PortraitCameraFragment fragment, int viewWidth, int viewHeight) {
        Activity activity = fragment.getActivity();
        if (fragment.textureView != null && activity != null) {
            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            Matrix matrix = new Matrix();
            RectF viewRect = new RectF(0.0f, 0.0f, viewWidth, viewHeight);
            RectF swappedRect = new RectF(0.0f, 0.0f, fragment.textureView.getHeight(), fragment.textureView.getWidth());
            float centerX = viewRect.centerX();
            float centerY = viewRect.centerY();
            if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
                // swappedRect has the TextureView's height and width exchanged; it is centered on
                // the view center before viewRect is mapped onto it with FILL.
                swappedRect.offset(centerX - swappedRect.centerX(), centerY - swappedRect.centerY());
                matrix.setRectToRect(viewRect, swappedRect, Matrix.ScaleToFit.FILL);
                // The larger ratio is taken so the scaled image covers the view in both
                // directions. When the passed size equals the TextureView's own size, both ratios
                // are 1 and so is the scale.
                float scale = Math.max(((float) viewHeight) / ((float) fragment.textureView.getHeight()), ((float) viewWidth) / ((float) fragment.textureView.getWidth()));
                matrix.postScale(scale, scale, centerX, centerY);
                // Surface.ROTATION_90 is 1 and ROTATION_270 is 3, so the image turns by -90 or 90
                // degrees about the center.
                matrix.postRotate((rotation - 2) * 90, centerX, centerY);
            }
            fragment.textureView.setTransform(matrix);
        }
    }

    /**
     * Under the lock permit, the session is closed and the MediaRecorder released; acquire blocks
     * until any open in progress has had its state callback. The device and the ImageReader are
     * then closed outside the lock. Any throwable there is logged, so the method still returns
     * normally.
     */
    public void closeCamera() {
        try {
            this.cameraOpenCloseLock.acquire();
            closePreviewSession();
            if (this.mediaRecorder != null) {
                this.mediaRecorder.release();
                this.mediaRecorder = null;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            this.cameraOpenCloseLock.release();
        }
        try {
            if (this.cameraDevice != null) {
                this.cameraDevice.close();
                this.cameraDevice = null;
            }
            if (this.imageReader != null) {
                this.imageReader.close();
                this.imageReader = null;
            }
        } catch (Throwable th) {
            Log.e(TAG, "Error closing camera", th);
        }
    }

    /**
     * Does nothing when no session exists. Clearing the field makes the null checks elsewhere skip
     * the closed session.
     */
    public final void closePreviewSession() {
        if (this.captureSession != null) {
            this.captureSession.close();
            this.captureSession = null;
        }
    }

    /**
     * Returns without effect unless the device is open, the TextureView has a surface and
     * previewSize is chosen. The old session is closed first and the preview buffer is sized to
     * previewSize. A new session is then made with the preview surface and the imageReader
     * surface, while the preview request targets only the preview surface. Session callbacks run
     * on cameraHandler.
     */
    public final void createCameraPreviewSession() {
        if (this.cameraDevice != null && this.textureView.isAvailable() && this.previewSize != null) {
            try {
                closePreviewSession();
                SurfaceTexture surfaceTexture = this.textureView.getSurfaceTexture();
                if (assertionsOff || surfaceTexture != null) {
                    surfaceTexture.setDefaultBufferSize(this.previewSize.getWidth(), this.previewSize.getHeight());
                    this.previewRequestBuilder = this.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                    Surface surface = new Surface(surfaceTexture);
                    this.previewRequestBuilder.addTarget(surface);
                    this.cameraDevice.createCaptureSession(Arrays.asList(new Surface[]{surface, this.imageReader.getSurface()}), new CameraCaptureSession.StateCallback() {
                        public void onClosed(CameraCaptureSession cameraCaptureSession) {
                            // Clears the field only for the session it still holds, so closing an
                            // old session never drops a newer one set by onConfigured.
                            if (PortraitCameraFragment.this.captureSession != null && PortraitCameraFragment.this.captureSession.equals(cameraCaptureSession)) {
                                PortraitCameraFragment.this.captureSession = null;
                            }
                        }

                        public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                            Activity activity = PortraitCameraFragment.this.getActivity();
                            if (activity != null) {
                                Toast.makeText(activity, "Failed", Toast.LENGTH_SHORT).show();
                            }
                        }

                        // startPreview relies on captureSession being set just before it runs.
                        public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                            PortraitCameraFragment.this.captureSession = cameraCaptureSession;
                            PortraitCameraFragment.this.startPreview();
                        }
                    }, this.cameraHandler);
                    return;
                }
                throw new AssertionError();
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when ViewUtils.isCamera2Supported reports false, when no session or view
     * exists, or when any exception is thrown. The preview pauses while the TextureView's current
     * frame is copied. It then restarts with captureCallback attached, which from then on feeds
     * preview results to the capture state machine.
     */
    public Bitmap takeSnapshot() {
        if (!ViewUtils.isCamera2Supported()) {
            return null;
        }
        Bitmap bitmap = null;
        try {
            if (this.captureSession != null && this.textureView != null) {
                this.captureSession.stopRepeating();
                if (this.textureView != null) {
                    bitmap = this.textureView.getBitmap();
                }
                if (this.captureSession != null) {
                    this.captureSession.setRepeatingRequest(this.previewRequestBuilder.build(), this.captureCallback, this.cameraHandler);
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Starts a still shot by setting the AF start trigger on the shared builder. With the back
     * lens the AF and AE wait is skipped, and captureStillPicture is called directly in state 4.
     * Otherwise state 1 is set and one capture is sent, whose result enters captureCallback. A
     * null previewRequestBuilder throws inside the try and is only printed.
     */
    public final void lockFocus() {
        try {
            this.previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            if (this.lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
                this.captureState = 4;
                captureStillPicture();
                return;
            }
            this.captureState = 1;
            if (this.captureSession != null) {
                this.captureSession.capture(this.previewRequestBuilder.build(), this.captureCallback, this.cameraHandler);
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens now if the surface exists; otherwise surfaceTextureListener calls openCamera when the
     * surface appears.
     */
    public final void tryOpenCamera() {
        if (this.textureView.isAvailable()) {
            openCamera(this.textureView.getWidth(), this.textureView.getHeight());
        } else {
            this.textureView.setSurfaceTextureListener(this.surfaceTextureListener);
        }
    }

    /**
     * Sets the AE precapture trigger and moves to state 2. The single capture's result is checked
     * in captureCallback, which moves on to state 3 once precapture has begun.
     */
    public final void runPrecaptureSequence() {
        try {
            this.previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            this.captureState = 2;
            if (this.captureSession != null) {
                this.captureSession.capture(this.previewRequestBuilder.build(), this.captureCallback, this.cameraHandler);
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the camera list and takes the first camera that has a stream configuration map and
     * whose LENS_FACING is missing or differs from lensFacing. For that camera it sets the JPEG
     * reader, preview size, TextureView aspect ratio, sensor orientation and cameraId, then
     * returns. If no camera qualifies, cameraId keeps its previous value. getActivity must be
     * non-null, since it is used before the try.
     */
    public final void setUpCameraOutputs() {
        Activity activity = getActivity();
        CameraManager cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String id : cameraManager.getCameraIdList()) {
                CameraCharacteristics cameraCharacteristics =
                        cameraManager.getCameraCharacteristics(id);
                Integer facing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing == null || facing != this.lensFacing) {
                    int[] afModes = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
                    // False when no AF mode is listed or the only one is OFF; for example, modes
                    // {OFF, CONTINUOUS_PICTURE} give true. A missing mode array throws a
                    // NullPointerException, which is handled below with the error dialog.
                    this.autoFocusSupported = (afModes.length == 0 || (afModes.length == 1 && afModes[0] == CameraMetadata.CONTROL_AF_MODE_OFF)) ? false : true;
                    StreamConfigurationMap streamConfigurationMap = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    if (streamConfigurationMap != null) {
                        Size size = null;
                        // Only the front lens uses chooseOptimalSize's capped size. Otherwise, or
                        // when nothing fits the cap, the largest JPEG size by area is used.
                        if (this.lensFacing == CameraCharacteristics.LENS_FACING_FRONT) {
                            size = chooseOptimalSize(streamConfigurationMap);
                        }
                        if (size == null) {
                            size = Collections.max(
                                    Arrays.asList(streamConfigurationMap.getOutputSizes(ImageFormat.JPEG)),
                                    new AreaComparator());
                        }
                        // With maxImages 2, the reader holds at most two images at once.
                        this.imageReader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.JPEG, 2);
                        this.imageReader.setOnImageAvailableListener(this.onImageAvailableListener, this.cameraHandler);
                        activity.getWindowManager().getDefaultDisplay().getRotation();
                        Size[] outputSizes = streamConfigurationMap.getOutputSizes(SurfaceTexture.class);
                        Arrays.sort(outputSizes, new WidthComparator(this));
                        if (outputSizes != null && outputSizes.length > 0) {
                            getIdgActivity();
                            for (Size outputSize : outputSizes) {
                                int width = outputSize.getWidth();
                                int height = outputSize.getHeight();
                                // For lens facing 1, when the first size in WidthComparator order
                                // is at most 800 wide, preview is fixed at 640x480. Otherwise the
                                // first size within 1280x720 with an exact 16:9 float ratio is
                                // taken. For example, 1280/720 gives 1.7777778f and matches, while
                                // 854/480 does not.
                                if (!(outputSizes[0].getWidth() <= 800) || this.lensFacing != CameraCharacteristics.LENS_FACING_BACK) {
                                    if (width <= 1280 && height <= 720 && ((float) width) / ((float) height) == 1.7777778f) {
                                        this.previewSize = new Size(width, height);
                                        break;
                                    }
                                } else {
                                    this.previewSize = new Size(640, 480);
                                    break;
                                }
                            }
                        }
                        // Fallback: with no match, or with a match below 640x480 such as the 16:9
                        // size 640x360, the preview becomes 640x480, while 960x540 is kept.
                        // previewSize is not reset before the search, so a value from an earlier
                        // call survives when nothing matches.
                        if (this.previewSize == null || this.previewSize.getWidth() < 640 || this.previewSize.getHeight() < 480) {
                            this.previewSize = new Size(640, 480);
                        }
                        getIdgActivity();
                        this.sensorOrientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                        // In portrait the ratio is inverted, so a 1280x720 preview sets the
                        // TextureView to 720:1280.
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            this.textureView.setAspectRatio(this.previewSize.getWidth(), this.previewSize.getHeight());
                        } else {
                            this.textureView.setAspectRatio(this.previewSize.getHeight(), this.previewSize.getWidth());
                        }
                        Boolean flashAvailable = cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                        if (flashAvailable != null) {
                            flashAvailable.booleanValue();
                        }
                        this.cameraId = id;
                        return;
                    }
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (NullPointerException e2) {
            String message = getString(StringIds.CAMERA_NOT_SUPPORTED);
            ErrorDialog errorDialog = new ErrorDialog();
            Bundle bundle = new Bundle();
            bundle.putString("message", message);
            errorDialog.setArguments(bundle);
            errorDialog.show(getParentFragmentManager(), "dialog");
        }
    }


    /**
     * Reads its text from the "message" argument, so it must be created with that bundle, as
     * setUpCameraOutputs does. OK finishes the activity it was shown over.
     */
    public static class ErrorDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity hostActivity = getActivity();
            return new AlertDialog.Builder(hostActivity)
                    .setMessage(getArguments().getString("message"))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (hostActivity != null) {
                                hostActivity.finish();
                            }
                        }
                    })
                    .create();
        }
    }

    /**
     * Keeps the JPEG size of largest area that is not above the cap. The first size listed wins
     * ties, because only a strictly larger area replaces it; null is returned when every size is
     * above the cap. Setup calls this only for the front lens, so the 1843200 cap applies there:
     * 1920x1080 (2073600) is rejected and 1280x720 (921600) is accepted.
     */
    public final Size chooseOptimalSize(StreamConfigurationMap streamConfigurationMap) {
        Size[] outputSizes = streamConfigurationMap.getOutputSizes(ImageFormat.JPEG);
        long maxValue = this.lensFacing == CameraCharacteristics.LENS_FACING_FRONT ? 1843200L : 921600L;

        Size result = null;
        long currentArea = 0;
        for (Size size : outputSizes) {
            final long area = (long) size.getHeight() * (long) size.getWidth();
            if (area <= maxValue && area > currentArea) {
                result = new Size(size.getWidth(), size.getHeight());
                currentArea = area;
            }
        }
        return result;
    }

    /**
     * With any required permission missing, the code shows either the rationale dialog or a
     * permission request, and nothing opens. Otherwise, while the activity is alive, outputs are
     * set up at once. The open itself is posted to the TextureView, so it runs later on the UI
     * thread.
     */
    public final void openCamera(final int width, final int height) {
        boolean allAvailablePermission = true;
        String[] permissions = REQUIRED_PERMISSIONS;
        int length = permissions.length;
        int index = 0;
        while (true) {
            if (index >= length) {
                break;
            } else if (ContextCompat.checkSelfPermission(getActivity(), permissions[index]) != PackageManager.PERMISSION_GRANTED) {
                allAvailablePermission = false;
                break;
            } else {
                index++;
            }
        }
        if (!allAvailablePermission) {
            boolean showRationale = false;
            for (String permission : permissions) {
                if (shouldShowRequestPermissionRationale(permission)) {
                    showRationale = true;
                    break;
                }
            }
            if (showRationale) {
                new ConfirmationDialog().show(getChildFragmentManager(), "dialog");
            } else {
                requestPermissions(REQUIRED_PERMISSIONS, 1);
            }
        } else if (getActivity() != null && !getActivity().isFinishing()) {
            setUpCameraOutputs();
            this.textureView.post(new Runnable() {
                public void run() {
                    PortraitCameraFragment.configureTransform(PortraitCameraFragment.this, width, height);
                    CameraManager cameraManager;
                    if (PortraitCameraFragment.this.getActivity() != null) {
                        cameraManager = (CameraManager) PortraitCameraFragment.this.getActivity().getSystemService(Context.CAMERA_SERVICE);
                    } else {
                        cameraManager = null;
                    }
                    try {
                        // The permit is held from here until a stateCallback method releases it,
                        // and each early return below gives it back itself. Waiting longer than
                        // 2.5 seconds throws.
                        if (!PortraitCameraFragment.this.cameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                            throw new RuntimeException("Time out waiting to lock camera opening.");
                        }
                        if (cameraManager == null) {
                            PortraitCameraFragment.this.cameraOpenCloseLock.release();
                            return;
                        }
                        // Setup may have found no camera earlier, so it is retried once. A second
                        // miss with an activity present shows an exit dialog instead of opening.
                        if (PortraitCameraFragment.this.cameraId == null) {
                            PortraitCameraFragment.this.setUpCameraOutputs();
                            if (PortraitCameraFragment.this.cameraId == null && PortraitCameraFragment.this.getActivity() != null) {
                                Activity activity = PortraitCameraFragment.this.getActivity();
                                String message = PortraitCameraFragment.this.getResources().getString(StringIds.CAMERA_UNAVAILABLE);
                                activity.runOnUiThread(new ExitDialogTask(activity, message));
                                PortraitCameraFragment.this.cameraOpenCloseLock.release();
                                return;
                            }
                        }
                        PortraitCameraFragment.this.mediaRecorder = new MediaRecorder();
                        cameraManager.openCamera(PortraitCameraFragment.this.cameraId, PortraitCameraFragment.this.stateCallback, PortraitCameraFragment.this.cameraHandler);
                        // This task runs on the UI thread, so the sleep holds that thread for 200
                        // ms while onOpened may run on cameraHandler's thread.
                        Thread.sleep(200);
                    } catch (CameraAccessException e) {
                        // openCamera failed, so no state callback will hand the permit back.
                        PortraitCameraFragment.this.cameraOpenCloseLock.release();
                        e.printStackTrace();
                        return;
                    } catch (InterruptedException e2) {
                        // An interrupt during the wait or the sleep is rethrown unchecked from the
                        // posted task.
                        throw new RuntimeException("Interrupted while trying to lock camera opening.", e2);
                    }
                    try {
                        // Applied only if the builder and the session already exist by now;
                        // otherwise this step does nothing. The repeating request it sets carries
                        // no capture callback.
                        if (PortraitCameraFragment.this.previewRequestBuilder != null) {
                            PortraitCameraFragment.this.previewRequestBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
                            if (PortraitCameraFragment.this.captureSession != null) {
                                PortraitCameraFragment.this.captureSession.setRepeatingRequest(PortraitCameraFragment.this.previewRequestBuilder.build(), null, null);
                            }
                        }
                    } catch (Exception e3) {
                        e3.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Needs an activity and an open device. The request targets only the imageReader surface and
     * uses continuous-picture AF. Its callback is registered with a null handler, so it runs on
     * the looper of the thread that called this method. The repeating preview stops before the
     * capture, and unlockFocus restarts it when the capture completes or fails.
     */
    public final void captureStillPicture() {
        try {
            Activity activity = getActivity();
            if (activity != null && this.cameraDevice != null) {
                CaptureRequest.Builder captureBuilder = this.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                captureBuilder.addTarget(this.imageReader.getSurface());
                captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                // Example: display ROTATION_0 maps to 90, so a sensorOrientation of 270 gives (90
                // + 270 + 270) % 360 = 270, and one of 90 gives 90.
                captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, ((ORIENTATIONS.get(activity.getWindowManager().getDefaultDisplay().getRotation()) + this.sensorOrientation) + 270) % 360);
                CameraCaptureSession.CaptureCallback stillCaptureCallback = new CameraCaptureSession.CaptureCallback() {
                    public void onCaptureCompleted(CameraCaptureSession cameraCaptureSession, CaptureRequest captureRequest, TotalCaptureResult totalCaptureResult) {
                        // Copies are made only when both source bitmaps exist and are not
                        // recycled, so each receiver gets its own ARGB_8888 images; screenPhase
                        // picks which fragment receives them.
                        if (!(PortraitCameraFragment.this.primaryBitmap == null || PortraitCameraFragment.this.primaryBitmap.isRecycled() || PortraitCameraFragment.this.secondaryBitmap == null || PortraitCameraFragment.this.secondaryBitmap.isRecycled())) {
                            Bitmap primaryCopy = PortraitCameraFragment.this.primaryBitmap.copy(Bitmap.Config.ARGB_8888, false);
                            Bitmap secondaryCopy = PortraitCameraFragment.this.secondaryBitmap.copy(Bitmap.Config.ARGB_8888, false);
                            if (PortraitCameraFragment.this.getIdgActivity() != null) {
                                if (BaseFragment.screenPhase == ScreenPhase.FRONT.getValue()) {
                                    PortraitCameraFragment.this.getIdgActivity().cardScanFragment.onCardImagesCaptured(primaryCopy, secondaryCopy);
                                } else if (BaseFragment.screenPhase == ScreenPhase.REAR.getValue()) {
                                    PortraitCameraFragment.this.getIdgActivity().cardCaptureFragment.onFramesCaptured(primaryCopy, secondaryCopy);
                                } else if (BaseFragment.screenPhase == ScreenPhase.PORTRAIT.getValue()) {
                                    // In portrait phase with STANDARD mode, the secondary copy
                                    // goes to portraitCaptureFragment and a further copy of the primary becomes
                                    // fullBitmap. The intermediate copy is then recycled.
                                    if (GlobalState.captureMode == CaptureMode.STANDARD.getValue()) {
                                        PortraitCameraFragment.this.getIdgActivity().portraitCaptureFragment.onBitmapCaptured(secondaryCopy);
                                        CaptureFragment resultView = PortraitCameraFragment.this.getIdgActivity().portraitCaptureFragment;
                                        resultView.getClass();
                                        if (!ViewUtils.isNullOrRecycled(primaryCopy)) {
                                            resultView.fullBitmap = primaryCopy.copy(Bitmap.Config.ARGB_8888, false);
                                            primaryCopy.recycle();
                                        }
                                    }
                                }
                            }
                        }
                        // Runs whether or not bitmaps were handed on, returning to state 0 and the
                        // repeating preview.
                        PortraitCameraFragment.this.unlockFocus();
                    }

                    // On failure the focus is unlocked and the camera reopened on the UI thread;
                    // with no activity, nothing is done.
                    public void onCaptureFailed(CameraCaptureSession cameraCaptureSession, CaptureRequest captureRequest, CaptureFailure captureFailure) {
                        super.onCaptureFailed(cameraCaptureSession, captureRequest, captureFailure);
                        if (PortraitCameraFragment.this.getActivity() != null) {
                            PortraitCameraFragment.this.getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    PortraitCameraFragment.this.unlockFocus();
                                    PortraitCameraFragment.this.tryOpenCamera();
                                }
                            });
                        }
                    }
                };
                if (this.captureSession != null) {
                    this.captureSession.stopRepeating();
                    this.captureSession.capture(captureBuilder.build(), stillCaptureCallback, null);
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recycles and clears each bitmap that is present and not yet recycled; a bitmap that is
     * already recycled keeps its reference.
     */
    public final void releaseBitmaps() {
        if (!ViewUtils.isNullOrRecycled(this.primaryBitmap)) {
            this.primaryBitmap.recycle();
            this.primaryBitmap = null;
        }
        if (!ViewUtils.isNullOrRecycled(this.secondaryBitmap)) {
            this.secondaryBitmap.recycle();
            this.secondaryBitmap = null;
        }
    }


    /**
     * quitSafely lets messages already queued run, and join waits for the thread to end. Fields
     * are cleared only after a join completes, so an interrupted join leaves them set.
     */
    public final void stopCameraThreads() {
        if (this.cameraThread != null) {
            this.cameraThread.quitSafely();
            try {
                this.cameraThread.join();
                this.cameraThread = null;
                this.cameraHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (this.auxiliaryThread != null) {
            this.auxiliaryThread.quitSafely();
            try {
                this.auxiliaryThread.join();
                this.auxiliaryThread = null;
            } catch (InterruptedException e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Only front and back toggle, and any other lensFacing value stays. The camera is closed and
     * reopened, so setUpCameraOutputs chooses again from the new value.
     */
    public void switchCamera() {
        int facing = this.lensFacing;
        if (facing == CameraCharacteristics.LENS_FACING_FRONT) {
            this.lensFacing = CameraCharacteristics.LENS_FACING_BACK;
        } else if (facing == CameraCharacteristics.LENS_FACING_BACK) {
            this.lensFacing = CameraCharacteristics.LENS_FACING_FRONT;
        }
        closeCamera();
        tryOpenCamera();
    }

    /**
     * Sends one capture with the AF cancel trigger, then returns to state 0 and restarts the
     * repeating preview with captureCallback attached. With no session, only the trigger and the
     * state change.
     */
    public final void unlockFocus() {
        try {
            this.previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
            if (this.captureSession != null) {
                this.captureSession.capture(this.previewRequestBuilder.build(), this.captureCallback, this.cameraHandler);
            }
            this.captureState = 0;
            if (this.captureSession != null) {
                this.captureSession.setRepeatingRequest(this.previewRequestBuilder.build(), this.captureCallback, this.cameraHandler);
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Called from onConfigured, just after captureSession is set. The repeating request uses auto
     * mode and no capture callback, so captureCallback sees no preview results until unlockFocus
     * or takeSnapshot replaces it.
     */
    public final void startPreview() {
        if (this.cameraDevice != null) {
            try {
                this.previewRequestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
                HandlerThread previewThread = new HandlerThread("CameraPreview");
                previewThread.start();
                this.captureSession.setRepeatingRequest(this.previewRequestBuilder.build(), null, this.cameraHandler);
                // Nothing runs on the thread, so it is quit once the request is set.
                previewThread.quitSafely();
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(LayoutIds.CAMERA_FRAGMENT, viewGroup, false);
    }

    @Override
    public void onDestroyView() {
        // Threads are stopped before closing. Exceptions from stopping or resetting the recorder
        // are printed, so closeCamera still runs.
        super.onDestroyView();
        stopCameraThreads();
        try {
            if (this.mediaRecorder != null) {
                this.mediaRecorder.stop();
                this.mediaRecorder.reset();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        closeCamera();
        closePreviewSession();
    }

    @Override
    public void onPause() {
        // Closes the camera, stops the threads, then calls the base class; closeCamera blocks
        // while an open holds the lock permit.
        closeCamera();
        stopCameraThreads();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The camera thread stopped in onPause is started again before the camera opens.
        if (this.cameraThread == null) {
            this.cameraThread = new HandlerThread("CameraBackground");
            this.cameraThread.start();
            this.cameraHandler = new Handler(this.cameraThread.getLooper());
        }
        // Same choice as tryOpenCamera: open at once or wait for the surface.
        if (this.textureView.isAvailable()) {
            openCamera(this.textureView.getWidth(), this.textureView.getHeight());
        } else {
            this.textureView.setSurfaceTextureListener(this.surfaceTextureListener);
        }
    }

    @Override
    public void onStop() {
        // Repeats the onPause shutdown. The null checks in closeCamera and stopCameraThreads mean
        // a second call releases nothing twice.
        closeCamera();
        stopCameraThreads();
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Starts the camera thread once the view exists; onResume creates it again only if onPause
        // cleared it. The auxiliary thread's handler is not kept.
        this.cameraThread = new HandlerThread("CameraBackground");
        this.cameraThread.start();
        this.cameraHandler = new Handler(this.cameraThread.getLooper());

        this.auxiliaryThread = new HandlerThread("CameraBackground");
        this.auxiliaryThread.start();
        new Handler(this.auxiliaryThread.getLooper());
        this.textureView = view.findViewById(ViewIds.TEXTURE_VIEW);
    }
}
