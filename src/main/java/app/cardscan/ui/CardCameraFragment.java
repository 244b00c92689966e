/*
 * Runs a back-facing Camera2 preview for card capture. Once the surface exists, it picks a 16:9
 * preview size and opens the camera on a background handler thread. One session feeds the screen,
 * a fixed 1280x720 YUV reader and a JPEG reader. YUV frames go to a CardFrameListener on their own
 * thread, while captureFrame takes a still, saves it rotated, crops it and hands both bitmaps to
 * the activity fragment that facing selects. A rectangle from setFaceRect is normalized against
 * the view's on-screen bounds and drives both the still crop and the static previewRect.
 * cameraLock keeps one open in flight: tryOpenCamera takes it, and the device callbacks or an
 * access failure give it back.
 */
package app.cardscan.ui;

import ai.icenter.face3d.native_lib.Utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.idcapture.DialogHelper;
import app.idcapture.GlobalState;

import com.telviren.idg.sdk.activity.BaseIdgActivity;
import com.telviren.idg.sdk.view.AutoFitSurfaceView;

import listener.ResultListener;
import res.LayoutIds;
import res.ViewIds;
import util.CameraUtils;
import util.FileUtils;
import util.ImageConverter;
import encoder.VideoEncoder;
import encoder.VideoEncoderConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Most state sits in public fields, so the static helpers below (chooseOutputSize, saveImage and
 * the setters) can work on a fragment passed in as an argument.
 */
public class CardCameraFragment extends BaseFragment {
    /**
     * Static, so every instance shares it. computeCropRect replaces it with a rectangle whose left
     * and right are clamped to 0..720 and whose top and bottom are clamped to 0..1280.
     */
    public static Rect previewRect = new Rect(10, 30, 220, 180);
    /**
     * Every entry must be granted before tryOpenCamera opens anything.
     */
    public static final String[] permissions = {Manifest.permission.CAMERA};
    public AutoFitSurfaceView surfaceView;
    public String cameraId;
    public CameraDevice cameraDevice;
    public CameraCaptureSession captureSession;
    public CameraManager cameraManager;
    public CameraCharacteristics cameraCharacteristics;
    public HandlerThread cameraThread;
    public Handler cameraHandler;
    public HandlerThread imageReaderThread;
    public Handler imageReaderHandler;
    public HandlerThread previewReaderThread;
    public Handler previewReaderHandler;
    public HandlerThread aiThread;
    public Handler aiHandler;
    public ImageReader frameReader;
    public ImageReader jpegReader;
    public float sensorOrientation;
    /**
     * Raw list that is created, as a synchronized list of Bitmaps, only in onOpened when
     * enableRecordingOcr is set; it stays null otherwise. flushFrames encodes it, and onDestroy
     * and the timeout confirm clear it.
     */
    public List capturedFrames;
    /**
     * Left, top, width and height in screen pixels, as passed to setFaceRect.
     */
    public int[] faceRect;
    /**
     * Surface view's on-screen x and y followed by its measured width and height, refreshed on
     * every layout pass.
     */
    public int[] viewBounds;
    public Rect cropRect;
    /**
     * Left, top, right and bottom as fractions of the view, each clamped to 0..1. It stays null
     * until both faceRect and viewBounds exist, and cropBitmap switches to it once it is set.
     */
    public float[] normalizedRect;
    public VideoEncoder videoProcessor;
    public CaptureRequest.Builder requestBuilder = null;
    public ResultListener resultListener;
    public Bitmap previewBitmap;
    public final String tag = "Face3D_" + CardCameraFragment.class.getSimpleName();
    /**
     * A single permit. It is held from tryOpenCamera until one of the device callbacks in
     * openCamera runs.
     */
    public final Semaphore cameraLock = new Semaphore(1);
    /**
     * Starts true. It is cleared on pause, on timeout and after a still has been saved, and set
     * again on resume.
     */
    public boolean capturing = true;
    public Size previewSize;
    /**
     * -1 for a front lens and 1 otherwise, set in tryOpenCamera from the opened camera's
     * characteristics.
     */
    public float previewScale = 1.0f;
    public long lastActivityTime = System.currentTimeMillis();

    /**
     * Size of the fragment's root view, read once at the first surfaceCreated; 0 means it has not
     * been read yet.
     */
    public int viewWidth = 0, viewHeight = 0;

    /**
     * Not the lens direction, since the camera is always looked up with LENS_FACING_BACK. It picks
     * the receiver in captureFrame (0 or 1) and the file prefix in saveImage, and restartCamera
     * resets it to 0.
     */
    public int facing = 0;

    public boolean matched = false;

    public boolean finished = false;

    /**
     * Called at most once per surfaceCreated, right after cameraReady becomes true.
     */
    public ReadyListener readyListener;
    public boolean cameraReady = false;

    /**
     * Arguments are an empty bundle; all configuration comes through fields and GlobalState.
     */
    public static CardCameraFragment newInstance() {
        Bundle args = new Bundle();
        CardCameraFragment fragment = new CardCameraFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Inflates the layout only; the camera setup happens in onViewCreated and in the surface
     * callbacks.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.cameraFragment, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (capturedFrames != null && !capturedFrames.isEmpty()) {
            capturedFrames.clear();
        }
        // The encoder exists only when the flag was set at open time, which is why both checks are
        // needed.
        if (GlobalState.enableRecordingOcr  && videoProcessor != null) videoProcessor.stop();
        // quitSafely lets messages that are already due finish before each looper stops.
        if (cameraThread != null) cameraThread.quitSafely();
        if (imageReaderThread != null) imageReaderThread.quitSafely();
        if (previewReaderThread != null) previewReaderThread.quitSafely();
        if (aiThread != null) aiThread.quitSafely();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The check avoids recycling twice if another path has already recycled the bitmap.
        if (previewBitmap != null && !previewBitmap.isRecycled()) {
            previewBitmap.recycle();
            previewBitmap = null;
        }
        resultListener = null;
        // The reader was closed with the camera in onStop; only the reference is dropped here.
        frameReader = null;
    }

    /**
     * Pausing clears capturing through setResumed, and resuming sets it again.
     */
    @Override
    public void onPause() {
        super.onPause();
        setResumed(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        setResumed(true);
    }

    /**
     * capturing simply mirrors the resumed state; the timestamp reset happens only with the flag
     * set.
     */
    public void setResumed(boolean resumed){
        if (GlobalState.enableRecordingOcr) {
            // With enableRecordingOcr set, both pause and resume reset the activity timestamp, so time
            // spent paused does not count.
            lastActivityTime = System.currentTimeMillis();
        }
        capturing = resumed;
    }

    /**
     * The camera is released on every stop. It opens again only through surfaceCreated posting
     * tryOpenCamera, or through restartCamera.
     */
    @Override
    public void onStop() {
        super.onStop();
        closeCamera();
    }

    /**
     * Taking and then returning the permit blocks the caller until any open started by
     * tryOpenCamera has reached a device callback.
     */
    public void closeCamera() {
        try {
            cameraLock.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            cameraLock.release();
        }
        try {
            // cameraDevice is null when the camera was never opened. Catching Throwable keeps
            // that, or a close failure, from escaping the lifecycle callback. The readers go with
            // the device; the next open makes new ones.
            cameraDevice.close();
            frameReader.close();
            jpegReader.close();
        } catch (Throwable e) {
            Log.e(tag, "Error closing camera", e);
        }
    }

    /**
     * Sets up the threads and view listeners in order; the camera itself opens later, from the
     * surface callback.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Four looper threads, each with its own handler: camera callbacks, JPEG images, YUV
        // preview frames and the AI handler. onDestroy quits all of them.
        cameraThread = new HandlerThread("CameraThread");
        cameraThread.start();
        cameraHandler = new Handler(cameraThread.getLooper());
        imageReaderThread = new HandlerThread("imageReaderThread");
        imageReaderThread.start();
        imageReaderHandler = new Handler(imageReaderThread.getLooper());
        previewReaderThread = new HandlerThread("previewImageReaderThread");
        previewReaderThread.start();
        previewReaderHandler = new Handler(previewReaderThread.getLooper());
        aiThread = new HandlerThread("AIThread");
        aiThread.start();
        aiHandler = new Handler(aiThread.getLooper());
        surfaceView = view.findViewById(ViewIds.cameraView);
        /* listen for dimensions of cameraView and get bounds */
        surfaceView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int[] location = new int[2];
                surfaceView.getLocationOnScreen(location);
                int x = location[0];
                int y = location[1];
                int width = surfaceView.getMeasuredWidth();
                int height = surfaceView.getMeasuredHeight();
                // The array is allocated once and then updated in place.
                if (viewBounds == null) viewBounds = new int[4];
                viewBounds[0] = x;
                viewBounds[1] = y;
                viewBounds[2] = width;
                viewBounds[3] = height;
                computeCropRect();
            }
        });
        // The surface view is made to fill its parent, centered, before the aspect ratio is
        // applied in surfaceCreated.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        surfaceView.setLayoutParams(layoutParams);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(@NonNull SurfaceHolder holder) {
                Log.d("Face3D_cameraView", "surfaceCreated");
                // Uses the fragment's root view rather than the surface, and keeps the first
                // non-zero measurement.
                if (viewWidth == 0 || viewHeight == 0) {
                    viewWidth = view.getMeasuredWidth();
                    viewHeight = view.getMeasuredHeight();
                }
                cameraManager = (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);
                // Always looks for a back lens, whatever facing holds.
                cameraId = findCamera(cameraManager, CameraCharacteristics.LENS_FACING_BACK);
                try {
                    cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
                    // Caps the short side of the preview. For example, with viewWidth 1440 the cap
                    // is 1080, so 1920x1080 qualifies but 2560x1440 does not.
                    int width = Math.min(viewWidth, 1080);
                    previewSize = chooseOutputSize(CardCameraFragment.this, cameraCharacteristics, width);
                    Log.d(tag, "chosen size: " + previewSize);
                    surfaceView.setAspectRatio(previewSize.getWidth(), previewSize.getHeight());
                    // Set only when the characteristics were read. On a CameraAccessException,
                    // readyListener is not called, but the open below is still posted.
                    cameraReady = true;
                    if (readyListener != null) readyListener.onReady();
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
                // Posting defers tryOpenCamera to the main thread until this callback has
                // returned.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        tryOpenCamera();
                    }
                });
            }

            @Override
            public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
                Log.d("Face3D_cameraView", "surfaceChanged");
            }

            @Override
            public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
                Log.d("Face3D_cameraView", "surfaceDestroyed");
            }
        });
    }

    /**
     * The three static setters assign the field and return the new value.
     */
    public static boolean setCapturing(CardCameraFragment fragment, boolean capturing) {
        return fragment.capturing = capturing;
    }

    public static boolean setMatched(CardCameraFragment fragment, boolean matched) {
        return fragment.matched = matched;
    }

    public static boolean setFinished(CardCameraFragment fragment, boolean finished) {
        return fragment.finished = finished;
    }

    /**
     * Checks permissions, then hands the open to the main looper. The lock taken there is released
     * by openCamera's callbacks or by its access-failure catch.
     */
    public final void tryOpenCamera() {
        try {
            boolean hasPermissions = true;
            for (String permission : permissions) {
                // getActivity() supplies the context. If any permission is missing, the method returns
                // without opening the camera and without asking for the permission.
                if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                    hasPermissions = false;
                    break;
                }
            }
            if (!hasPermissions) {
                return;
            }
            /* retrieve orientation information */
            Handler uiThreadHandler = new Handler(Looper.getMainLooper());
            // The work is posted even when the caller is already on the main thread, so it always
            // runs after the current message.
            uiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                   try {
                       // Stored as a float; captureFrame casts it back to int for the EXIF
                       // computation.
                       sensorOrientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                       // This local variable shadows the field, which this method leaves
                       // untouched.
                       int facing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                       previewScale = facing == CameraCharacteristics.LENS_FACING_FRONT ? -1.0f : 1.0f;
                       // Waits up to 2.5 s for any earlier open to finish. On timeout, the
                       // exception is caught below and only printed, so the camera stays closed.
                       if (!cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                           throw new RuntimeException("Time out waiting to lock camera opening.");
                       }
                       openCamera(cameraManager, cameraId, cameraHandler);
                   } catch (Exception e) {
                       e.printStackTrace();
                   }
               }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Can run from any thread, because the dialog is posted to the UI thread.
     */
    public final void handleTimeout() {
        // Does nothing unless enableRecordingOcr is set. Capturing stops before the dialog is shown, so
        // frames stop being processed even if the activity is gone.
        if (!GlobalState.enableRecordingOcr) return;
        capturing = false;
        if (getIdgActivity() == null) return;
        getIdgActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Cancel does nothing. Confirm drops the buffered frames and reports TIME_EXCEED
                // with the current facing.
                DialogHelper.showInfoDialog(getIdgActivity(), new DialogHelper.ConfirmListener() {
                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onConfirm() {
                        if (capturedFrames != null) {
                            capturedFrames.clear();
                        }
                        if (resultListener != null) {
                            resultListener.onLivenessResult(Utils.Status.TIME_EXCEED, false, facing);
                        }
                    }
                });
            }
        });
    }

    /**
     * Each size is turned to landscape before testing, so 1080x1920 and 1920x1080 count the same.
     * The ratio test is exact integer cross-multiplication: 1920x1080 gives 1920*720 = 1080*1280 =
     * 1382400 and passes, while 1440x1080 gives 1036800 against 1382400 and fails. With width
     * 1080, both 1920x1080 and 1280x720 become candidates.
     */
    public static Size chooseOutputSize(CardCameraFragment fragment, CameraCharacteristics characteristics, int width) {
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        /* picked outputSize should be in the 16:9 aspect ratio and its short side not larger than the width parameter */
        Size[] sizes = map.getOutputSizes(SurfaceHolder.class);
        Size pickedSize;
        List<Size> candidateSize = new ArrayList<>();
        for (Size size : sizes) {
            Log.d(fragment.tag, "surface size: " + size + ", ratio " + (float) size.getWidth() / (float) size.getHeight());
            int surfaceWidth = Math.max(size.getWidth(), size.getHeight());
            int surfaceHeight = Math.min(size.getWidth(), size.getHeight());
            if (surfaceWidth * 720 == surfaceHeight * 1280) {
                if (surfaceHeight <= width) {
                    candidateSize.add(new Size(surfaceWidth, surfaceHeight));
                }
            }
        }
        // No match falls back to 960x720, a 4:3 size that is not taken from the camera's list.
        // That difference is what makes cropHeightRatio non-zero in computeCropRect.
        if (candidateSize.size() == 0) {
            pickedSize = new Size(960, 720);
        } else if (candidateSize.size() == 1) {
            pickedSize = candidateSize.get(0);
        } else {
            // The largest candidate is chosen according to HeightComparator, which is built with
            // this fragment.
            pickedSize = Collections.max(candidateSize, new HeightComparator(fragment));
        }
        return pickedSize;
    }

    /**
     * Precondition: the caller holds cameraLock. Each of the three device callbacks releases it
     * first, so closeCamera can proceed.
     */
    public final void openCamera(CameraManager cameraManager, String cameraId, Handler cameraHandler) {
        try {
            cameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(@NonNull CameraDevice device) {
                    cameraLock.release();
                    cameraDevice = device;
                    // The analysis reader is always 1280x720, whatever previewSize was chosen, and
                    // holds at most 2 images.
                    frameReader = ImageReader.newInstance(1280, 720, ImageFormat.YUV_420_888, 2);
                    // The encoder takes its size from the reader, so the video is 1280x720 too.
                    if (GlobalState.enableRecordingOcr) {
                        int width = frameReader.getWidth();
                        int height = frameReader.getHeight();
                        videoProcessor = new VideoEncoderConfig();
                        videoProcessor.outputPath = FileUtils.getVideoPath(getIdgActivity(), "video_ocr.mp4");
                        videoProcessor.height = height;
                        videoProcessor.width = width;
                        videoProcessor.start();
                        videoProcessor.callback = new NoOpCallback(CardCameraFragment.this);
                        // The synchronized wrapper makes each single call, such as add or clear,
                        // atomic.
                        capturedFrames = Collections.synchronizedList(new ArrayList<Bitmap>());
                        capturedFrames.clear();
                    }
                    try {
                        cropRect = new Rect(0, 0, 1280, 720);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // YUV frames are delivered on previewReaderThread, separate from the camera
                    // callbacks.
                    CardFrameListener cardFrameListener = new CardFrameListener(CardCameraFragment.this, new ImageConverter(getContext()));
                    frameReader.setOnImageAvailableListener(cardFrameListener, previewReaderHandler);
                    // Width and height are swapped: a 1080x1920 portrait surface gives a 1920x1080
                    // JPEG reader.
                    jpegReader = ImageReader.newInstance(surfaceView.getHeight(), surfaceView.getWidth(), ImageFormat.JPEG, 2);
                    List<Surface> targets = new ArrayList<>();
                    targets.add(surfaceView.getHolder().getSurface());
                    targets.add(jpegReader.getSurface());
                    targets.add(frameReader.getSurface());
                    // Returning here leaves the device open with the lock already released; no
                    // session or preview starts.
                    if (!surfaceView.getHolder().getSurface().isValid()) {
                        Log.e(tag, "surface is closed");
                        return;
                    }
                    // All three surfaces must be declared now, because a capture request can only
                    // target surfaces in its session.
                    createSession(cameraDevice, targets, CardCameraFragment.this.cameraHandler);
                }

                @Override
                public void onDisconnected(@NonNull CameraDevice device) {
                    // Releasing here as well keeps a pending closeCamera or the next open from
                    // waiting forever.
                    cameraLock.release();
                    device.close();
                    Log.w(tag, "Camera " + cameraId + " has been disconnected");
                }

                @Override
                public void onError(@NonNull CameraDevice device, int error) {
                    cameraLock.release();
                    device.close();
                    String msg;
                    // The code is turned into text only for the log; nothing else is notified of
                    // the failure.
                    switch (error) {
                        case ERROR_CAMERA_DEVICE:
                            msg = "Fatal (device)";
                            break;

                        case ERROR_CAMERA_DISABLED:
                            msg = "Device policy";
                            break;

                        case ERROR_CAMERA_SERVICE:
                            msg = "Fatal (service)";
                            break;

                        case ERROR_CAMERA_IN_USE:
                            msg = "Camera in use";
                            break;

                        case ERROR_MAX_CAMERAS_IN_USE:
                            msg = "Maximum cameras in use";
                            break;

                        default:
                            msg = "Unknown";
                    }
                    RuntimeException exc = new RuntimeException("Camera " + cameraId + " error: (" + error + ")" + msg);
                    Log.e(tag, exc.getMessage(), exc);
                }
            }, cameraHandler);
        } catch (CameraAccessException e) {
            // No open callback will come, so the lock taken in tryOpenCamera is handed back here.
            cameraLock.release();
            e.printStackTrace();
        }
    }

    /**
     * The session holds all three surfaces, but the repeating preview targets only the screen and
     * frameReader. jpegReader receives images only from captureFrame's still request.
     */
    public final void createSession(CameraDevice device, List<Surface> targets, Handler cameraHandler) {
        try {
            device.createCaptureSession(targets, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    // Stored before the request is built; stopCapture and captureFrame rely on
                    // this field.
                    captureSession = session;
                    try {
                        requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failure other than a camera access error is reported to the user as a
                        // timeout, but only when enableRecordingOcr is set.
                        handleTimeout();
                    }
                    // Stays null when creation fails on the first session, in which case no
                    // preview starts.
                    if (requestBuilder != null) {
                        requestBuilder.addTarget(surfaceView.getHolder().getSurface());
                        requestBuilder.addTarget(frameReader.getSurface());
                        try {
                            // No capture callback is given; frames reach the app only through the
                            // reader listeners.
                            captureSession.setRepeatingRequest(requestBuilder.build(), null, CardCameraFragment.this.cameraHandler);
                        } catch (CameraAccessException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                            handleTimeout();
                        }
                    }
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                    // Only logged: no preview starts and the lock state is unaffected.
                    RuntimeException exc = new RuntimeException("Camera " + device.getId() + " session configuration failed");
                    Log.e(tag, exc.getMessage(), exc);
                }
            }, cameraHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            handleTimeout();
        }
    }

    /**
     * Stops the repeating preview and drops in-flight captures. The session itself stays open.
     */
    public void stopCapture() {
        try {
            captureSession.stopRepeating();
            captureSession.abortCaptures();
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resetting facing sends the next still to cardScanFragment, then the permission check and
     * open run again.
     */
    public void restartCamera(){
        facing = 0;
        tryOpenCamera();
    }

    public void flushFrames() {
        // The last frame is sent with state 2, so the encoder gets it marked as final. An empty
        // list encodes nothing and never sets state 2.
        for (int i = 0; i < capturedFrames.size(); i++) {
            // With 3 frames, state becomes 2 at i = 2, just before the third frame is encoded.
            if (i == capturedFrames.size() - 1) {
                videoProcessor.state = 2;
            }
            videoProcessor.encodeFrame((Bitmap) capturedFrames.get(i));
        }
    }

    /**
     * Rebuilds the session with the same three surfaces as onOpened, so onOpened must already have
     * created both readers.
     */
    public void reconfigureSession() {
        List<Surface> targets = new ArrayList<>();
        targets.add(surfaceView.getHolder().getSurface());
        targets.add(jpegReader.getSurface());
        targets.add(frameReader.getSurface());
        // An invalid surface skips the rebuild, leaving the current session as it is.
        if (!surfaceView.getHolder().getSurface().isValid()) {
            Log.e(tag, "surface is closed");
            return;
        }
        createSession(cameraDevice, targets, cameraHandler);
    }

    /**
     * Returns the written file, or null if writing failed. The image stays owned by the caller,
     * which closes it.
     */
    public static File saveImage(CardCameraFragment fragment, Image image, int rotation) {
        // For a JPEG image, plane 0 holds the whole compressed file.
        ByteBuffer imageBuffer = image.getPlanes()[0].getBuffer();
        byte[] imageBytes = new byte[imageBuffer.remaining()];
        imageBuffer.get(imageBytes);
        File file = null;
        // Decodes the sensor-oriented JPEG so the rotation can be baked into the pixels and saved
        // again.
        Bitmap bitmapImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, null);
        Matrix matrix = CameraUtils.decodeExifOrientation(rotation);
        // Filtering is on, so a 90-degree turn or a mirror is resampled smoothly.
        Bitmap finalBitmap = Bitmap.createBitmap(bitmapImage, 0, 0, bitmapImage.getWidth(), bitmapImage.getHeight(), matrix, true);
        bitmapImage.recycle();
        try {
            // facing 0 writes "front_full" and any other value writes "rear_full", so each capture
            // overwrites the previous file with the same prefix.
            String imagePath = (fragment.facing == 0 ? "front" : "rear") + "_full";
            File imageFile = new File(FileUtils.getImagePath(fragment.getContext(), imagePath));
            FileOutputStream fos = new FileOutputStream(imageFile);
            try {
                // With enableWatermark on, the JPEG quality comes from compressionQuality times 100.
                // For a threshold of 0.8 that is 80. Otherwise quality is 100.
                int quality = GlobalState.enableWatermark ? (int) (GlobalState.compressionQuality * 100.0f) : 100;
                finalBitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
                fos.flush();
            } finally {
                fos.close();
            }
            file = imageFile;
        } catch (IOException imageIOException) {
            Log.e(fragment.tag, "Unable to write JPEG image to file", imageIOException);
            imageIOException.printStackTrace();
        }
        return file;
    }

    /**
     * Precondition: a configured session and jpegReader. The listener runs on imageReaderThread
     * and the capture callback on cameraThread, so the blocking take below does not stall
     * delivery.
     */
    public final void captureFrame() {
        // Old JPEGs are drained and closed before the capture.
        Image leftover;
        // acquireNextImage returns null once the reader is empty, which ends the loop.
        while ((leftover = jpegReader.acquireNextImage()) != null) {
            // flush reader
            leftover.close();
        }
        // Capacity 2 matches the reader's maxImages.
        ArrayBlockingQueue<Image> queue = new ArrayBlockingQueue<>(2);
        jpegReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                try {
                    Image image = reader.acquireNextImage();
                    if (image != null) {
                        Log.d(tag, "Image available in queue: " + image.getTimestamp());
                        queue.add(image);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, imageReaderHandler);
        try {
            // The still request targets only jpegReader, so the screen and frameReader get no
            // frame from it.
            CaptureRequest.Builder builder = captureSession.getDevice().createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(jpegReader.getSurface());
            captureSession.capture(builder.build(), new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(@NonNull CameraCaptureSession session,
                                               @NonNull CaptureRequest request,
                                               @NonNull TotalCaptureResult result) {
                    super.onCaptureCompleted(session, request, result);
                    // The sensor timestamp is the key used to pair this result with its image on
                    // Android 10 and later.
                    long timestamp = result.get(CaptureResult.SENSOR_TIMESTAMP);
                    Log.d(tag, "Capture result received: " + timestamp);
                    try {
                        Image image;
                        while (true) {
                            // Blocks cameraThread until imageReaderThread queues an image. Before
                            // Android 10, the first image is taken as it comes.
                            image = queue.take();
                            // From Android 10 on, only a depth JPEG or an image with the result's timestamp is accepted
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                                    || image.getFormat() == ImageFormat.DEPTH_JPEG
                                    || image.getTimestamp() == timestamp) {
                                break;
                            }
                            Log.d(tag, "Matching image dequeued: " + image.getTimestamp());
                            image.close();
                        }
                        // Unset image reader listener
                        jpegReader.setOnImageAvailableListener(null, null);
                        // Clear the queue of images, if there are left
                        while (queue.size() > 0) {
                            queue.take().close();
                        }
                        // Compute EXIF orientation metadata
                        boolean mirrored = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT;
                        int rotation = CameraUtils.computeExifOrientation((int) sensorOrientation, mirrored);
                        File imageFile = saveImage(CardCameraFragment.this, image, rotation);
                        // Release the image
                        image.close();
                        // On a failed save nothing is delivered and capturing keeps its value.
                        if (imageFile == null) {
                            return;
                        }
                        // Clearing capturing once a still is saved stops frame processing while
                        // the result is handled.
                        setCapturing(CardCameraFragment.this, false);
                        // compute cropBitmap
                        Bitmap originalBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                        Bitmap croppedBitmap = cropBitmap(originalBitmap);
                        // facing 0 goes to cardScanFragment and 1 to cardCaptureFragment.
                        // Any other value saves the file without processing it.
                        if (facing == 0) {
                            getIdgActivity().cardScanFragment.onCardImagesCaptured(originalBitmap, croppedBitmap);
                        } else if (facing == 1) {
                            getIdgActivity().cardCaptureFragment.onFramesCaptured(originalBitmap, croppedBitmap);
                        }
                        // Both bitmaps are recycled right after the call returns, so a receiver
                        // that keeps them must copy them first.
                        originalBitmap.recycle();
                        croppedBitmap.recycle();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onCaptureFailed(@NonNull CameraCaptureSession session,
                                            @NonNull CaptureRequest request,
                                            @NonNull CaptureFailure failure) {
                    super.onCaptureFailed(session, request, failure);
                    Log.d(tag, "onCaptureFailed");
                }
            }, cameraHandler);

        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /* crop segment with border in full image */
    public Bitmap cropBitmap(Bitmap bitmap) {
        // Display metrics are filled only while attached to an activity.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        if (getActivity() != null) {
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        }
        float heightPhone = displayMetrics.heightPixels;
        int widthLandscape = bitmap.getWidth();
        int heightLandscape = bitmap.getHeight();
        // Compute ratio to crop
        int imageMarginHeight = (displayMetrics.heightPixels - heightLandscape) / 2;
        // Default band is 19% to 58% of the display height, shifted by half the height difference.
        // With display 2000 and image 1080x1920: margin 40, minY 340, maxY 1120, so the band is
        // 780 rows tall.
        int minY = (int) (0.19f * heightPhone - imageMarginHeight);
        minY = minY < 0 ? 0 : minY;
        int maxY = (int) (0.58f * heightPhone - imageMarginHeight);
        maxY = maxY > heightLandscape ? heightLandscape : maxY;
        // The static cropBounds and cropParams are written on both paths, even when normalizedRect
        // is used for the crop.
        BaseIdgActivity.cropBounds[0] = widthLandscape;
        BaseIdgActivity.cropBounds[1] = heightLandscape;
        /* cropBounds[2] = yOffsetTop and cropBounds[3] = yOffsetBottom */
        BaseIdgActivity.cropBounds[2] = minY;
        BaseIdgActivity.cropBounds[3] = maxY;
        /* compute this for postprocess */
        BaseIdgActivity.cropParams[0] = (double) minY / (double) heightLandscape;
        BaseIdgActivity.cropParams[0] = Math.ceil(BaseIdgActivity.cropParams[0] * 100) / 100;
        BaseIdgActivity.cropParams[1] = 1.0 - (double) maxY / (double) heightLandscape;
        BaseIdgActivity.cropParams[1] = Math.ceil(BaseIdgActivity.cropParams[1] * 100) / 100;
        // Without a rectangle from setFaceRect, the full width of the band is returned.
        if (normalizedRect == null) {
            return Bitmap.createBitmap(bitmap, 0, BaseIdgActivity.cropBounds[2], BaseIdgActivity.cropBounds[0], BaseIdgActivity.cropBounds[3] - BaseIdgActivity.cropBounds[2]);
        }
        float[] rect = normalizedRect;
        // View fractions are applied directly to the image. For [0.1, 0.3, 0.9, 0.6] on 1080x1920:
        // x 108..972 and y 576..1152, an 864x576 crop.
        int x1 = (int) (rect[0] * (float) widthLandscape);
        int y1 = (int) (rect[1] * (float) heightLandscape);
        int x2 = (int) (rect[2] * (float) widthLandscape);
        int y2 = (int) (rect[3] * (float) heightLandscape);
        Log.d(tag, "calculateCropParametersV2: ["+x1+", "+y1+", "+x2+", "+y2+"]");
        return Bitmap.createBitmap(bitmap, x1, y1, x2 - x1, y2 - y1);
    }

    /**
     * Returns the first camera in list order whose lens matches facing and that reports
     * BACKWARD_COMPATIBLE.
     */
    public final String findCamera(CameraManager manager, int facing) {
        ArrayList<String> candidates = new ArrayList<>();
        try {
            // On a CameraAccessException, the candidates found before the failure are still used.
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                int[] capabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                int lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                /* search for camera facing to chosen facing param */
                if (capabilities != null) {
                    for (int capability : capabilities) {
                        if (capability == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE &&
                                lensFacing == facing) {
                            candidates.add(id);
                            break;
                        }
                    }
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        if (!candidates.isEmpty()) return candidates.get(0);
        /* fallback when no camera matches: "1" for facing 0, otherwise "0" */
        return facing == CameraCharacteristics.LENS_FACING_FRONT ? "1" : "0";
    }

    /**
     * Expects screen coordinates, the same space as the getLocationOnScreen values in viewBounds.
     */
    public void setFaceRect(int left, int top, int width, int height) {
        if (faceRect == null) faceRect = new int[4];
        faceRect[0] = left;
        faceRect[1] = top;
        faceRect[2] = width;
        faceRect[3] = height;
        computeCropRect();
    }

    /**
     * Runs from both the layout listener and setFaceRect, so whichever arrives last produces the
     * result. Example: viewBounds [0, 200, 1080, 1920] and faceRect [108, 776, 864, 576] normalize
     * to [0.1, 0.3, 0.9, 0.6].
     */
    public final void computeCropRect() {
        // Any call before both inputs exist does nothing; the later call fills them in.
        if (viewBounds == null || faceRect == null) {
            return;
        }
        float normalizedLeftX = Math.min(1.0f, Math.max(0.0f, (float) (faceRect[0] - viewBounds[0]) / (float) viewBounds[2]));
        float normalizedTopY = Math.min(1.0f, Math.max(0.0f, (float) (faceRect[1] - viewBounds[1]) / (float) viewBounds[3]));
        float normalizedRightX = Math.min(1.0f, Math.max(0.0f, (float) (faceRect[0] + faceRect[2] - viewBounds[0]) / (float) viewBounds[2]));
        float normalizedBottomY = Math.min(1.0f, Math.max(0.0f, (float) (faceRect[1] + faceRect[3] - viewBounds[1]) / (float) viewBounds[3]));
        if (normalizedRect == null) {
            normalizedRect = new float[4];
        }
        normalizedRect[0] = normalizedLeftX;
        normalizedRect[1] = normalizedTopY;
        normalizedRect[2] = normalizedRightX;
        normalizedRect[3] = normalizedBottomY;
        // normalizedRect is kept even without previewSize, so cropBitmap can use it; only
        // previewRect waits for the size.
        if (previewSize == null) return;
        // 0.5625 is 9/16, so a 16:9 preview gives 0. The 960x720 fallback gives 0.5625 - 0.75 =
        // -0.1875.
        float cropHeightRatio = 0.5625f - (float) Math.min(previewSize.getWidth(), previewSize.getHeight()) / (float) Math.max(previewSize.getWidth(), previewSize.getHeight());
        // For 16:9, the span is 720 and the margin is 0. For the fallback, the span is 960 and the
        // margin is -120, stretching the horizontal mapping.
        float spanX = 720.0f - cropHeightRatio * 1280.0f;
        float marginY = cropHeightRatio / 2f * 1280.0f;
        // Pads each side by 5% of the rectangle's span. For 0.1..0.9 at span 720 that is 28.8,
        // giving left 43 and right 676.
        float widthVariant = (normalizedRightX - normalizedLeftX) * spanX * 0.05f;
        int pointLeftV2 = Math.min(720, Math.max(0, (int) (normalizedLeftX * spanX + marginY - widthVariant)));
        int pointRightV2 = Math.min(720, Math.max(0, (int) (normalizedRightX * spanX + marginY + widthVariant)));
        float heightVariant = (normalizedBottomY - normalizedTopY) * 1280.0f * 0.05f;
        // Vertical fractions map to 0..1280 with the same 5% padding. For 0.3..0.6: pad 19.2, top
        // 364, bottom 787.
        int pointTopV2 = Math.min(1280, Math.max(0, (int) (normalizedTopY * 1280.0f - heightVariant)));
        int pointBottomV2 = Math.min(1280, Math.max(0, (int) (normalizedBottomY * 1280.0f + heightVariant)));
        // A new Rect replaces the static reference, so readers holding the old one keep the old
        // values.
        previewRect = new Rect(pointLeftV2, pointTopV2, pointRightV2, pointBottomV2);
        Log.d(tag, "pointsPreview: " + previewRect);
    }
}
