/*
 * Runs the front camera through Camera2 to show a live preview, feed small YUV frames to a preview
 * handler, and take JPEG stills for a fixed sequence of poses. onViewCreated starts the native
 * face engine and three handler threads. When the surface is created, the view is measured, the
 * overlay fragment is sized and checkPermissionsAndOpen takes cameraLock and opens the camera.
 * onOpened builds both readers and the crop rectangles, and createCaptureSession starts a
 * repeating preview. Each captureStillImage call saves one file into capturedPaths, advances
 * poseIndex on the UI thread and may call scheduleCapture. processCapturedImages later hands the
 * paths to resultCallback by index, and most fields are public and touched from the camera, reader
 * and main threads.
 */
package app.facecapture;

import ai.icenter.face3d.native_lib.CardConfig;
import ai.icenter.face3d.native_lib.CardWrapper;
import ai.icenter.face3d.native_lib.Face3DConfig;
import ai.icenter.face3d.native_lib.Face3DWrapper;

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
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ExifInterface;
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
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import app.callback.ErrorCallback;
import app.callback.ResultCallback;
import app.callback.ResultListener;
import app.cardscan.ui.BaseFragment;
import app.idcapture.FaceCaptureMode;
import app.idcapture.GlobalState;
import app.res.DimenIds;
import app.res.LayoutIds;
import app.res.ViewIds;
import util.CameraUtils;
import app.util.Constants;
import app.util.ExifEditor;
import util.FileUtils;
import util.ImageConverter;
import util.ViewUtils;
import encoder.VideoEncoder;
import encoder.VideoEncoderConfig;

import com.telviren.idg.sdk.activity.BaseIdgActivity;
import com.telviren.idg.sdk.view.AutoFitSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Camera Fragment class.
 */

public class CameraFragment extends BaseFragment {

    /**
     * checkPermissionsAndOpen checks each entry and returns without opening the camera if any of
     * them is not granted; nothing in this class requests them.
     */
    public static final String[] REQUIRED_PERMISSIONS = new String[]{
        Manifest.permission.CAMERA,
    };
    /**
     * Stays null until the capture session is configured; onConfigured builds it from the preview
     * template.
     */
    public CaptureRequest.Builder previewRequestBuilder = null;
    public AutoFitSurfaceView cameraView;
    public Handler cameraHandler;
    public HandlerThread cameraThread;
    public CameraManager cameraManager;
    public CameraCharacteristics cameraCharacteristics;
    public String cameraId;
    public CameraDevice cameraDevice;
    /**
     * Filled in capture order: the far JPEG at index 0, the near JPEG at index 1, and in full mode
     * the 3D object file at index 2. processCapturedImages reads these fixed indexes.
     */
    public List<String> capturedPaths = new ArrayList<>();
    public VideoEncoder videoEncoder;
    public String tag = "Face3D_" + CameraFragment.class.getSimpleName();

    public ResultCallback resultCallback;
    public ErrorCallback errorCallback;
    public ResultListener stateListener;

    /**
     * Single permit guarding the open. checkPermissionsAndOpen takes it before openCamera, and
     * onOpened, onError or a failed openCamera call give it back. closeCamera waits on it so it
     * does not close while an open is pending.
     */
    public Semaphore cameraLock = new Semaphore(1);
    public ImageReader previewReader;
    public ImageReader captureReader;
    /**
     * Pose counter that goes 0, 1, 2, advanced on the UI thread after each saved still.
     * createOutputFile uses it to name files far or near.
     */
    public int poseIndex = 0;
    /**
     * Only setReady writes this flag; the capture path sets it back to true after the first pose.
     */
    public boolean ready = true;
    /**
     * Created only when video recording is enabled, as a synchronized list because frames may be
     * added from other threads. scheduleCapture reads its size to pick a delay.
     */
    public List<Bitmap> frameList;
    /**
     * Rectangles in previewReader pixel coordinates, computed once in onOpened.
     */
    public Rect frameRect, headRect, faceRect;
    /**
     * mirrorFactor becomes -1 for a front lens and 1 otherwise. sensorOrientation holds the sensor
     * rotation in degrees as read from the characteristics.
     */
    public float mirrorFactor = 1.0f, sensorOrientation;
    public Bitmap cachedBitmap;
    public CardWrapper.CardResult farResult;
    public CardWrapper.CardResult nearResult;

    public HandlerThread readerThread;
    public Handler readerHandler;
    public HandlerThread previewReaderThread;
    public Handler previewReaderHandler;
    public CameraCaptureSession captureSession;
    public int captureCount = 0;
    /**
     * Captured on the first surfaceCreated and kept afterwards, so later surface recreations reuse
     * the first measurement.
     */
    public int viewWidth = 0, viewHeight = 0;
    /**
     * Sets both the JPEG reader's image limit and the capacity of the queue in captureStillImage;
     * maxPreviewImages is the YUV reader's limit.
     */
    public int maxImages = 3;
    public int maxPreviewImages = 2;

    public static CameraFragment newInstance() {
        Bundle args = new Bundle();
        CameraFragment fragment = new CameraFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(LayoutIds.fragmentCamera, container, false);
    }

    @Override
    public void onDestroyView() {
        // Teardown stops the encoder when recording, lets the three handler threads finish queued
        // messages, stops the inherited background thread, and releases the native engine started
        // in onViewCreated.
        super.onDestroyView();

        if (frameList != null && !frameList.isEmpty()) {
            frameList.clear();
        }

        // The encoder exists only when recording was enabled at the time the camera opened.
        if (GlobalState.enableRecordingVideo) {
            if (videoEncoder != null) videoEncoder.stop();
        }

        if (cameraThread != null) {
            // quitSafely lets messages already due run before the looper stops, so callbacks in
            // flight can still finish.
            cameraThread.quitSafely();
        }

        if (readerThread != null) {
            readerThread.quitSafely();
        }

        if (previewReaderThread != null) {
            previewReaderThread.quitSafely();
        }

        stopBackgroundThread();
        Face3DWrapper.release();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The cached bitmap is recycled once and the field cleared, so a second call skips it.
        if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
            cachedBitmap.recycle();
            cachedBitmap = null;
        }

        // With these cleared, the null-guarded callback calls in processCapturedImages,
        // resetResults and the capture path do nothing.
        resultCallback = null;
        stateListener = null;
        errorCallback = null;
        previewReader = null;
        cameraView = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closing on pause releases the device to other apps. Reopening goes through
        // surfaceCreated, which calls checkPermissionsAndOpen again.
        closeCamera();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts the native face engine with a Face3DConfig; onDestroyView releases it.
        Face3DWrapper.start(requireContext(), new Face3DConfig(120));

        // Separate threads keep the work apart. Still capture results arrive on cameraHandler and
        // block there in take() until a JPEG comes in through readerHandler. If both used one
        // thread, that wait could never end. Preview frames get their own thread so frame
        // processing does not delay the JPEG reader.
        cameraThread = new HandlerThread("CameraThread");
        cameraThread.start();
        cameraHandler = new Handler(cameraThread.getLooper());

        readerThread = new HandlerThread("imageReaderThread");
        readerThread.start();
        readerHandler = new Handler(readerThread.getLooper());

        previewReaderThread = new HandlerThread("previewImageReaderThread");
        previewReaderThread.start();
        previewReaderHandler = new Handler(previewReaderThread.getLooper());

        startBackgroundThread();
        cameraView = view.findViewById(ViewIds.cameraView);
        cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Log.d("Face3D_cameraView", "surfaceCreated");
                // A zero size means the view was never measured before, so the fragment's root
                // view size is read now.
                if (viewWidth == 0 || viewHeight == 0) {
                    viewWidth = view.getMeasuredWidth();
                    viewHeight = view.getMeasuredHeight();
                }

                cameraManager = (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);
                // On devices with no matching camera, findCameraId falls back to a fixed id.
                cameraId = findCameraId(cameraManager, CameraMetadata.LENS_FACING_FRONT);
                try {
                    cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
                    // Caps the short side of the preview size at the view width, and at no more
                    // than 1080. For example, with viewWidth 720 only 4:3 sizes whose short side
                    // is at most 720 are considered.
                    Size previewSize = chooseOutputSize(CameraFragment.this, cameraCharacteristics, Math.min(viewWidth, 1080));
                    Log.d(tag, "chosen size: " + previewSize);
                    // The preview view then keeps the aspect ratio of the chosen size.
                    cameraView.setAspectRatio(previewSize.getWidth(), previewSize.getHeight());
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }

                // The preview area is always 4:3 portrait, taller than it is wide. For example,
                // viewWidth 1080 gives previewHeight 1440.
                Constants.previewWidth = viewWidth;
                Constants.previewHeight = (int) (1.3333334f * Constants.previewWidth);

                // separator is the extra height ratio beyond 4:3, and a quarter of it becomes the
                // top animation strip. For example, in a 1080x2340 view, 2340/1080 - 1440/1080 ≈
                // 0.833, so the strip is 1080*0.833*0.25 = 225 px. nearHeight is 1440 and
                // farHeight is 2340-1440-225 = 675.
                float separator = (viewHeight / (float) viewWidth) - (Constants.previewHeight / (float) Constants.previewWidth);
                int animationContainerHeight = (int) (viewWidth * separator * 0.25f);
                cameraView.setTopMargin(animationContainerHeight);
                int nearHeight = Constants.previewHeight;
                // farHeight goes negative when the view is shorter than the preview plus the
                // strip, which is why the logo height is clamped at 0 below.
                int farHeight = viewHeight - nearHeight - animationContainerHeight;

                CaptureFragment overlayFragment = ((BaseIdgActivity) getActivity()).faceOverlayFragment;
                float padding;

                // The overlay layout steps are wrapped so that a cast or null failure is only
                // logged, and the camera still opens below.
                try {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) overlayFragment.animationContainer.getLayoutParams();
                    params.height = animationContainerHeight;
                    overlayFragment.animationContainer.setLayoutParams(params);

                    LinearLayout.LayoutParams nearParams = (LinearLayout.LayoutParams) overlayFragment.nearOverlayLayout.getLayoutParams();
                    nearParams.height = nearHeight;
                    overlayFragment.nearOverlayLayout.setLayoutParams(nearParams);

                    LinearLayout.LayoutParams farParams = (LinearLayout.LayoutParams) overlayFragment.farOverlayLayout.getLayoutParams();
                    farParams.height = farHeight;
                    overlayFragment.farOverlayLayout.setLayoutParams(farParams);
                    overlayFragment.logoImage.getLayoutParams().height = Math.max(farHeight, 0);
                    overlayFragment.logoImage.requestLayout();

                    RelativeLayout.LayoutParams guideParams = (RelativeLayout.LayoutParams) overlayFragment.guideImage.getLayoutParams();
                    padding = overlayFragment.getResources().getDimensionPixelSize(DimenIds.bottomMargin);
                    guideParams.bottomMargin = (int) padding;
                    overlayFragment.guideImage.setLayoutParams(guideParams);

                    // The shutter view fades out over 3 seconds.
                    overlayFragment.shutterView.animate().alpha(0f).setDuration(3000);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Posting defers the open until after this callback and the margin and layout
                // changes above are applied.
                view.post(() -> checkPermissionsAndOpen());
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Log.d("Face3D_cameraView", "surfaceChanged");
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Log.d("Face3D_cameraView", "surfaceDestroyed");

            }
        });

        // On landscape tablets the fragment is narrowed to 600 dp and centred. For example, at 320
        // dpi density is 2.0, so the width becomes 1200 px.
        if (ViewUtils.isTablet(requireContext()) && ViewUtils.isLandscape(requireContext())) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
            params.gravity = Gravity.CENTER_HORIZONTAL;
            float fragmentWidth = 600;
            DisplayMetrics metrics = requireContext().getResources().getDisplayMetrics();
            float density = metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
            fragmentWidth *= density;
            params.width = (int) fragmentWidth;
            view.setLayoutParams(params);
            view.requestLayout();
        }

    }

    /**
     * Needs cameraManager, cameraId and cameraCharacteristics, which the surfaceCreated callback
     * sets before posting this call.
     */
    public final void checkPermissionsAndOpen() {

        try {
            boolean permissionGranted = true;
            for (String permission : REQUIRED_PERMISSIONS) {
                int status = ContextCompat.checkSelfPermission(getActivity(), permission);
                if (status != PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = false;
                    break;
                }
            }

            // A missing permission is neither reported nor requested here.
            if (!permissionGranted) return;

            // The open runs on the main looper, and tryAcquire can block that thread for up to 2.5
            // seconds.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // get camera orientation settings
                        sensorOrientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                        int facing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                        boolean isFront = facing == CameraMetadata.LENS_FACING_FRONT;
                        mirrorFactor = isFront ? -1.0f : 1.0f;
                        // end of loading camera configuration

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
     * This returns the first backward-compatible camera whose LENS_FACING equals cameraFacing. The
     * caller passes LENS_FACING_FRONT. If nothing matches, it falls back to the id
     * "1" for front-facing or "0" otherwise, without checking that this id exists.
     */
    public final String findCameraId(CameraManager cameraManager, int cameraFacing) {
        List<String> nominees = new ArrayList<>();
        try {

            String cameraIdList[] = cameraManager.getCameraIdList();
            if (cameraIdList.length > 0) {
                // Ids are checked in the order the camera manager lists them, and the first
                // qualifying id is returned.
                for (String id : cameraIdList) {
                    CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                    int[] availableCapabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                    int lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);

                    // A camera that reports no capability list is skipped.
                    if (availableCapabilities != null) {
                        for (int capability : availableCapabilities) {
                            if (capability == CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE) {
                                if (lensFacing == cameraFacing) {
                                    nominees.add(id);
                                    break;
                                }
                            }
                        }
                    }

                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

        if (!nominees.isEmpty()) {
            return nominees.get(0);
        } else if (cameraFacing == CameraMetadata.LENS_FACING_FRONT) {
            return "1";
        } else {
            return "0";
        }
    }

    /**
     * Each supported preview size is normalised to landscape, with the long side first. Only exact
     * 4:3 sizes whose short side is at most maxPreviewHeight are kept, and the largest of those by
     * HeightComparator is chosen. For example, with a cap of 1080, 1920x1440 is dropped because
     * 1440 > 1080, while 1440x1080 and 640x480 are kept. The fragment is only passed to the
     * comparator.
     */
    public static Size chooseOutputSize(CameraFragment fragment, CameraCharacteristics characteristics, int maxPreviewHeight) {
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

        Size[] choices = map.getOutputSizes(SurfaceHolder.class);
        List<Size> bigEnough = new ArrayList<>();
        for (Size option : choices) {
            int maxLength = Math.max(option.getWidth(), option.getHeight());
            int minLength = Math.min(option.getWidth(), option.getHeight());
            // keep only 4:3 sizes
            if (maxLength * 240 == minLength * 320 && minLength <= maxPreviewHeight) {
                bigEnough.add(new Size(maxLength, minLength));
            }
        }

        Size chosenSize;

        if (bigEnough.size() == 0) {
            // The fallback size is returned without checking that the camera offers it.
            chosenSize = new Size(960, 720);
        }
        else {
            // if only one size
            if (bigEnough.size() == 1) {
                chosenSize = bigEnough.get(0);
            } else {
                chosenSize = Collections.max(bigEnough, new HeightComparator(fragment));

            }
        }

        return chosenSize;

    }

    /**
     * All device callbacks run on cameraHandler. The lock taken in checkPermissionsAndOpen must be
     * released on each path out of here: the opened, error and exception paths.
     */
    public final void openCamera(CameraManager cameraManager, final String cameraId, Handler cameraHandler) {
        try {
            cameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    // The lock is released first so that closeCamera waiting on it can go ahead
                    // even if the setup below throws.
                    cameraLock.release();
                    cameraDevice = camera;

                    // Preview analysis uses a fixed 320x240 YUV stream holding at most
                    // maxPreviewImages frames.
                    previewReader = ImageReader.newInstance(320, 240, ImageFormat.YUV_420_888, maxPreviewImages);
                    // The encoder is sized to the preview reader, so recorded video has the same
                    // 320x240 frames that analysis sees.
                    if (GlobalState.enableRecordingVideo) {
                        int width = previewReader.getWidth();
                        int height = previewReader.getHeight();
                        videoEncoder = new VideoEncoderConfig();
                        videoEncoder.outputPath = FileUtils.getVideoPath(getIdgActivity(), "video_face.mp4");
                        videoEncoder.height = height;
                        videoEncoder.width = width;
                        videoEncoder.start();
                        videoEncoder.callback = new VideoFinishedCallback(CameraFragment.this);
                        frameList = Collections.synchronizedList(new ArrayList());
                        frameList.clear();
                    }

                    try {
                        int headWidth, headHeight, faceWidth, faceHeight;
                        int videoHeight = previewReader.getHeight();
                        int videoWidth = previewReader.getWidth();
                        int previewHeight = Constants.previewHeight;
                        float previewWidth = Constants.previewWidth;
                        // rectWidth is the preview aspect applied to the reader height. Because
                        // previewHeight is 4/3 of previewWidth, this lands near 320. For example,
                        // with previewWidth 1080 and previewHeight 1440 it gives 320, padding 0
                        // and a frameRect of (0,0,320,240).
                        int rectWidth = (int) ((float) previewHeight / previewWidth * videoHeight);
                        int paddingHorizontal = (videoWidth - rectWidth) / 2;
                        frameRect = new Rect(paddingHorizontal, 0, (rectWidth + videoWidth) / 2, videoHeight);
                        faceWidth = (int) (frameRect.width() * 0.65f);
                        // With frameRect at 320x240: faceRect is 208x139 centred, giving
                        // (56,50,264,189). headRect is 320x211, giving (0,14,320,225). Integer
                        // division rounds each edge down.
                        faceHeight = (int) (frameRect.height() * 0.5f * 1.16f);
                        headWidth = (int) (frameRect.width() * 1.0f);
                        headHeight = (int) (frameRect.height() * 0.88f);
                        faceRect = new Rect(frameRect.left + (frameRect.width() - faceWidth) / 2, frameRect.top + (frameRect.height() - faceHeight) / 2,
                                frameRect.left + (frameRect.width() + faceWidth) / 2, frameRect.top + (frameRect.height() + faceHeight) / 2);
                        headRect = new Rect(frameRect.left + (frameRect.width() - headWidth) / 2, frameRect.top + (frameRect.height() - headHeight) / 2,
                                frameRect.left + (frameRect.width() + headWidth) / 2, frameRect.top + (frameRect.height() + headHeight) / 2);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

                    ImageConverter converter = new ImageConverter(getContext());
                    // Preview frames are handled on their own thread together with the shared
                    // converter.
                    previewReader.setOnImageAvailableListener(new ImageAvailableHandler(CameraFragment.this, converter), previewReaderHandler);
                    // Stills come through a 1280x720 JPEG reader that holds at most maxImages
                    // images.
                    captureReader = ImageReader.newInstance(1280, 720, ImageFormat.JPEG, maxImages);

                    // A session can only target surfaces declared here, so all three are added:
                    // the view, the still reader and the preview reader.
                    List<Surface> outputStreams = new ArrayList<>();
                    outputStreams.add(cameraView.getHolder().getSurface());
                    outputStreams.add(captureReader.getSurface());
                    outputStreams.add(previewReader.getSurface());

                    boolean surfaceOK = cameraView.getHolder().getSurface().isValid();
                    // If the view surface is already gone, no session is created and the opened
                    // device stays open until closeCamera.
                    if (!surfaceOK) {
                        Log.e(tag, "surface is closed");
                        return;
                    }
                    createCaptureSession(cameraDevice, outputStreams, CameraFragment.this.cameraHandler);

                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    // onOpened already released the lock for the device it was handed.
                    if (camera != cameraDevice) cameraLock.release();
                    camera.close();
                    Log.w(tag, "Camera " + cameraId + " has been disconnected");
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    cameraLock.release();
                    camera.close();

                    String msg;
                    switch (error) {
                        case ERROR_CAMERA_DEVICE:
                            msg = "Fatal (device)";
                            break;
                        case ERROR_CAMERA_DISABLED:
                            msg = "Device policy";
                            break;
                        case ERROR_CAMERA_IN_USE:
                            msg = "Camera in use";
                            break;
                        case ERROR_CAMERA_SERVICE:
                            msg = "Fatal (service)";
                            break;
                        case ERROR_MAX_CAMERAS_IN_USE:
                            msg = "Maximum cameras in use";
                            break;
                        default:
                            msg = "Unknown";
                            break;
                    }
                    RuntimeException errorExc = new RuntimeException("Camera " + cameraId + " error: (" + error + ")" + msg);
                    Log.e(tag, errorExc.getMessage(), errorExc);
                }
            }, cameraHandler);
        } catch (CameraAccessException e) {
            cameraLock.release();
            e.printStackTrace();
        }

    }

    /**
     * On success, the session is stored and a repeating preview request is started. It targets the
     * view and the YUV reader, but not the JPEG reader, which only still requests use.
     * CameraAccessException is only logged, while any other exception also sends an empty string
     * to errorCallback.
     */
    public final void createCaptureSession(CameraDevice cameraDevice, List<Surface> outputStreams, Handler cameraHandler) {
        try {
            cameraDevice.createCaptureSession(outputStreams, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    captureSession = session;
                    try {
                        previewRequestBuilder = CameraFragment.this.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (errorCallback != null) errorCallback.onDataReady("");
                    }
                    if (previewRequestBuilder != null) {
                        previewRequestBuilder.addTarget(cameraView.getHolder().getSurface());
                        previewRequestBuilder.addTarget(previewReader.getSurface());
                        try {
                            // The repeating request has no capture callback. Frames reach the code
                            // only through previewReader's listener.
                            captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, CameraFragment.this.cameraHandler);
                        } catch (CameraAccessException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (errorCallback != null) errorCallback.onDataReady("");
                        }
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    // A configuration failure is only logged, and previewRequestBuilder and
                    // captureSession stay unset.
                    RuntimeException exc = new RuntimeException("Camera " + cameraDevice.getId() + " session configuration failed");
                    Log.e(tag, exc.getMessage(), exc);

                }
            }, cameraHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            if (errorCallback != null) errorCallback.onDataReady("");
        }
    }

    // capture logic

    public static boolean setReady(CameraFragment fragment, boolean state) {
        // The assignment's value is returned, so callers get back the state they passed in.
        return fragment.ready = state;
    }

    public static void scheduleCapture(CameraFragment fragment) {
        // Delays in milliseconds. When recording with frames buffered, a FrameReplayTask is posted
        // on the view: immediately once 150 or more frames are held, otherwise after 500 ms. For
        // example, 40 frames gives 500 ms. With recording but no frames, a ResumeCaptureTask runs
        // after 1500 ms; without recording, a RestartCaptureTask runs after 1500 ms.
        long downtime = 1500;
        if (GlobalState.enableRecordingVideo) {
            if (fragment.frameList != null && !fragment.frameList.isEmpty()) {
                downtime = fragment.frameList.size() >= 150 ? 0 : 500;
                fragment.cameraView.postDelayed(new FrameReplayTask(fragment), downtime);
            } else {
                fragment.backgroundHandler.postDelayed(new ResumeCaptureTask(fragment), downtime);
            }

        } else {
            fragment.backgroundHandler.postDelayed(new RestartCaptureTask(fragment), downtime);
        }
    }

    public final void captureStillImage() {
        // This drains and closes images left from earlier captures, so the queue below only sees
        // frames produced after this request.
        Image oldImage;
        while ((oldImage = captureReader.acquireNextImage()) != null) {
            oldImage.close();
        }

        // The queue holds at most maxImages images. add throws once it is full, and the listener's
        // catch logs that.
        final ArrayBlockingQueue<Image> imageQueue = new ArrayBlockingQueue<>(maxImages);
        captureReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                try {
                    Image nextImage = reader.acquireNextImage();
                    if (nextImage != null) {

                        Log.d(tag, "Image available in queue: " + nextImage.getTimestamp());
                        imageQueue.add(nextImage);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }, readerHandler);
        try {
            // The still request targets only the JPEG reader, so the repeating preview carries on
            // unchanged on its own surfaces.
            final CaptureRequest.Builder captureBuilder = captureSession.getDevice().createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureBuilder.addTarget(captureReader.getSurface());

            CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    super.onCaptureCompleted(session, request, result);
                    // The sensor timestamp of this result is the key used to pick the matching
                    // JPEG from the queue.
                    long requestTime = result.get(CaptureResult.SENSOR_TIMESTAMP);
                    Log.d(tag, "Capture result received: " + requestTime);

                    try {
                        Image image;
                        // take() blocks the camera handler thread until an image arrives. Below
                        // Android Q, the first queued image is accepted as is. From Q on, the loop
                        // waits for the image whose timestamp equals the result's
                        // SENSOR_TIMESTAMP, or for a DEPTH_JPEG image. Images skipped in this loop
                        // are closed.
                        for (; ; ) {
                            // Dequeue images while timestamps don't match
                            image = imageQueue.take();
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                                image.getFormat() == ImageFormat.DEPTH_JPEG ||
                                image.getTimestamp() == requestTime) {
                                break;
                            } else {
                                Log.d(tag, "Matching image dequeued: " + image.getTimestamp());
                                image.close();
                            }
                        }

                        // Detaching the listener stops new images from being queued. The drain
                        // then closes any extra ones, so only the chosen image stays open.
                        captureReader.setOnImageAvailableListener(null, null);

                        while (imageQueue.size() > 0) {
                            imageQueue.take().close();
                        }

                        int facing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                        boolean isFront = (facing == CameraCharacteristics.LENS_FACING_FRONT);
                        // The EXIF orientation combines the sensor rotation with mirroring for a
                        // front lens.
                        int sensorRot = CameraUtils.computeExifOrientation((int) sensorOrientation, isFront);

                        // Build the result
                        File jpegFile = saveJpeg(CameraFragment.this, image, sensorRot);
                        // saveJpeg copies the bytes out of the image first, so closing it here is
                        // safe for the saved file and frees the reader slot.
                        image.close();
                        if (jpegFile != null) {
                            // A failed save adds no path, which shifts the indexes that
                            // processCapturedImages expects.
                            capturedPaths.add(jpegFile.getAbsolutePath());
                            Log.d(tag, "Image saved: " + jpegFile.getAbsolutePath());
                        }

                        // additional 3D object file
                        if (poseIndex == 1 && GlobalState.faceMode == FaceCaptureMode.FACE_FULL.getValue()) {
                            String obj = Face3DWrapper.encryptReport(GlobalState.eventLog);
                            File file = createOutputFile("3dobj");
                            boolean success = false;
                            try {
                                FileWriter writer = new FileWriter(file);
                                try {
                                    writer.append(obj);
                                    writer.flush();
                                } finally {
                                    // The writer is closed even when append or flush throws. The
                                    // IOException is caught below and no path is added.
                                    writer.close();
                                }
                                success = true;
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }

                            if (success) {
                                capturedPaths.add(file.getAbsolutePath());
                                Log.d(tag, "3DObject saved: " + file.getAbsolutePath());
                            }
                        }

                        // Pose state is advanced on the UI thread. From 0 it goes to 1, reports
                        // progress, marks the fragment ready, and schedules the next capture only
                        // in far mode. From 1 it goes to 2, reports progress and schedules. Any
                        // other value does nothing.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                switch (poseIndex) {
                                    case 0:
                                        poseIndex = 1;
                                        if (stateListener != null) {
                                            stateListener.onProgress(poseIndex);
                                        }
                                        setReady(CameraFragment.this, true);

                                        if (GlobalState.faceMode != FaceCaptureMode.FACE_FAR.getValue()) {
                                            return;
                                        }
                                        break;
                                    case 1:
                                        poseIndex = 2;
                                        if (stateListener != null) {
                                            stateListener.onProgress(poseIndex);
                                        }
                                        break;
                                    default:
                                        return;
                                }
                                scheduleCapture(CameraFragment.this);
                            }
                        });
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                    super.onCaptureFailed(session, request, failure);
                    Log.d(tag, "onCaptureFailed");
                }
            };

            // The completion callback runs on cameraHandler and blocks there in take() until the
            // matching JPEG arrives through readerHandler.
            captureSession.capture(captureBuilder.build(), captureCallback, cameraHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

    }

    public static File saveJpeg(CameraFragment fragment, Image image, int rotation) {
        // A JPEG Image has a single plane holding the whole compressed file, so its remaining
        // bytes are the full encoded picture.
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        int bufferSize = buffer.remaining();
        byte[] bytes = new byte[bufferSize];
        buffer.get(bytes);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, null);
        // The matrix comes from the EXIF orientation value, so the rotation is applied to the
        // saved pixels rather than stored as a tag.
        Matrix matrix = CameraUtils.decodeExifOrientation(rotation);
        // The rotated copy replaces the decoded bitmap, which is recycled straight away to free
        // its pixel memory. With no rotation, createBitmap hands back the decoded bitmap itself,
        // which is then kept.
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (rotatedBitmap != bitmap) bitmap.recycle();
        bitmap = rotatedBitmap;

        File file = null;
        try {
            // The file name comes from the current poseIndex, so this must run before the
            // UI-thread step advances it.
            File outputFile = fragment.createOutputFile("jpg");
            FileOutputStream stream = new FileOutputStream(outputFile);
            int quality = 100;
            // With enableWatermark set, JPEG quality is taken from compressionQuality scaled to a
            // percentage. For example, 0.8 gives quality 80.
            if (GlobalState.enableWatermark) {
                quality = (int) (GlobalState.compressionQuality * 100);
            }
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
                stream.flush();
            } finally {
                stream.close();
            }
            // The EXIF make tag is written only when the addMetadataImage flag is set and the fragment is
            // still attached.
            if (GlobalState.addMetadataImage && fragment.getActivity() != null) {
                ExifEditor editor = new ExifEditor(fragment.getActivity(), outputFile.getAbsoluteFile());
                editor.setAttribute(ExifInterface.TAG_MAKE, "VNPT");
                editor.saveAttributes();
            }
            // The file is returned only after compressing and tagging succeed. On IOException the
            // caller gets null and adds no path.
            file = outputFile;
        } catch (IOException e) {
            Log.e(fragment.tag, "Unable to write JPEG image to file", e);
            e.printStackTrace();
        }

        return file;
    }

    /**
     * JPEG names depend on the pose: poseIndex 0 asks FileUtils for an image path with
     * far_portrait_preview, and any other pose for near_portrait_preview. Other types get a path
     * named 3DFace_portrait with the type as the extension, whatever the pose.
     */
    public final File createOutputFile(String type) {
        String extra = poseIndex == 0 ? "far" : "near";
        File file;
        if (type.equals("jpg")) {
            extra += "_portrait_preview";
            String filename = FileUtils.getImagePath(getContext(), extra);
            file = new File(filename);
        } else {

            String filename = FileUtils.getFilePath(getContext(), "3DFace_portrait", type);
            file = new File(filename);
        }

        return file;
    }

    public final void processCapturedImages() {
        boolean checkAutoCard = false;
        int cardType = 0;
        // One card config, built from checkAutoCard false and cardType 0, is used for every
        // validateCard call below.
        CardConfig cardConfig = new CardConfig(checkAutoCard, cardType);

        // Without a resultCallback nothing runs at all, not even resetResults.
        if (resultCallback != null) {
            if (capturedPaths != null && capturedPaths.size() >= 1) {

                // With watermarking, far mode validates only the far image at index 0. Other modes
                // need three paths and validate near and far; with fewer than three the results
                // are reset and nothing is returned.
                if (GlobalState.enableWatermark) {
                    if (GlobalState.faceMode == FaceCaptureMode.FACE_FAR.getValue()) {
                        Bitmap bitmap = BitmapFactory.decodeFile(capturedPaths.get(0));
                        farResult = CardWrapper.validateCard(ViewUtils.toImageData(bitmap), cardConfig);

                        if (!ViewUtils.isNullOrRecycled(bitmap)) bitmap.recycle();
                        // The watermark token is filled only while it is still empty, from the
                        // first non-null validation result's payload.
                        if (ViewUtils.isEmpty(GlobalState.watermarkToken) && farResult != null)
                            GlobalState.watermarkToken = farResult.getPayload();

                        if (farResult != null) {
                            // The bitmap built from the result points overwrites the original JPEG
                            // at the same path.
                            bitmap = ViewUtils.toBitmap(farResult.getPoints());

                            if (!ViewUtils.isNullOrRecycled(bitmap)) {
                                FileUtils.saveBitmap(getActivity(), capturedPaths.get(0), bitmap);
                                if (!ViewUtils.isNullOrRecycled(bitmap)) bitmap.recycle();
                            }
                        }

                    } else if (capturedPaths.size() >= 3) {
                        Bitmap nearBitmap = BitmapFactory.decodeFile(capturedPaths.get(1));
                        Bitmap farBitmap = BitmapFactory.decodeFile(capturedPaths.get(0));
                        nearResult = CardWrapper.validateCard(ViewUtils.toImageData(nearBitmap), cardConfig);
                        farResult = CardWrapper.validateCard(ViewUtils.toImageData(farBitmap), cardConfig);
                        // Both bitmaps are recycled only when neither is null or already
                        // recycled.
                        if (!ViewUtils.anyNullOrRecycled(nearBitmap, farBitmap)) {
                            nearBitmap.recycle();
                            farBitmap.recycle();
                        }

                        // In the two-image case the token comes from the near result, not the far
                        // one.
                        if (ViewUtils.isEmpty(GlobalState.watermarkToken) && nearResult != null)
                            GlobalState.watermarkToken = nearResult.getPayload();

                        if (nearResult != null && farResult != null) {
                            Bitmap nearCrop = ViewUtils.toBitmap(nearResult.getPoints());
                            Bitmap farCrop = ViewUtils.toBitmap(farResult.getPoints());

                            if (!ViewUtils.anyNullOrRecycled(nearCrop, farCrop)) {
                                FileUtils.saveBitmap(getActivity(), capturedPaths.get(1), nearCrop);
                                FileUtils.saveBitmap(getActivity(), capturedPaths.get(0), farCrop);

                                if (!ViewUtils.anyNullOrRecycled(nearCrop, farCrop)) {
                                    nearCrop.recycle();
                                    farCrop.recycle();
                                }
                            }

                        }

                    } else {
                        resetResults();
                        return;
                    }
                }

                // Far mode reports only the far image, passed as the middle argument.
                if (GlobalState.faceMode == FaceCaptureMode.FACE_FAR.getValue()) {
                    if (resultCallback != null) {
                        resultCallback.onFaceImagesReady(null, capturedPaths.get(0), null);
                        return;
                    }
                }

                // Arguments are passed as near image, far image, then the 3D object file, matching
                // indexes 1, 0 and 2.
                if (capturedPaths.size() >= 3) {
                    if (resultCallback != null) {
                        resultCallback.onFaceImagesReady(capturedPaths.get(1), capturedPaths.get(0), capturedPaths.get(2));
                        return;
                    }
                }

            }

            // Reached when there are no paths, when a callback path did not return, or when full
            // mode has fewer than three paths.
            resetResults();
        }
    }

    /**
     * Clears the stored paths and reports three nulls, so the caller sees an empty result instead
     * of nothing.
     */
    public final void resetResults() {
        if (capturedPaths != null) capturedPaths.clear();
        if (resultCallback != null) {
            resultCallback.onFaceImagesReady(null, null, null);
        }
    }

    /**
     * Taking and then releasing the lock makes this wait until any open in progress has released
     * it. Then the session, device and both readers are closed, and any throwable is logged
     * instead of passed on.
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
            if (captureSession != null) captureSession.close();
            cameraDevice.close();
            if (previewReader != null) previewReader.close();
            if (captureReader != null) captureReader.close();
        } catch (Throwable exc) {
            Log.e(tag, "Error closing camera", exc);
        }
    }
}
