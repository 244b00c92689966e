/*
 * Shows a Camera1 preview in a TextureView and captures cropped stills from it. onResume opens the
 * camera through startCamera, either at once if the surface is ready or later through
 * textureListener, and onPause releases it. startCamera does nothing while a camera is open, so
 * every reopen releases first. takePhoto snapshots the preview into fullBitmap and cropBitmap and
 * records the crop band in BaseIdgActivity's static cropBounds and cropParams. It then triggers
 * takePicture with a PictureSaveCallback that reads those fields. Camera permission is requested
 * with code 1, from startCamera or CameraPermissionDialog, and answered in
 * onRequestPermissionsResult.
 */
package app.cardscan.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.idcapture.GlobalState;
import com.telviren.idg.sdk.activity.BaseIdgActivity;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import java.util.List;

public class CameraFragment extends BaseFragment {
    // log tags
    private static final String _TAG = "IDG_Camera1Fragment";

    // views
    public TextureView previewView;

    // camera vars
    public Camera       camera;
    /**
     * Facing passed to findCameraId when the camera is opened; it is the back camera unless
     * changed before startCamera runs.
     */
    public int     cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;

    // views
    public Bitmap fullBitmap;
    /**
     * cropBitmap and fullBitmap are filled by takePhoto and consumed by PictureSaveCallback, which
     * copies them and then recycles them. takePhoto recycles any leftover pair before making new
     * ones.
     */
    public Bitmap cropBitmap;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(LayoutIds.fragment_camera, container, false);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Releasing before super.onPause frees the device while the fragment is hidden. It also
        // nulls camera, which lets the next startCamera open it again.
        releaseCamera();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 is the request code used by startCamera and CameraPermissionDialog; any other
        // code goes to the default handling.
        if (requestCode == 1) {
            // An empty or denied result shows CameraErrorDialog, whose OK button finishes the
            // activity; a grant does nothing here.
            if (grantResults.length != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                CameraErrorDialog.newInstance(getString(StringIds.request_permission_camera))
                        .show(getChildFragmentManager(), "dialog");
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the surface already exists, as on a resume after a pause, the camera opens now;
        // otherwise textureListener opens it once the surface is available.
        if (previewView.isAvailable()) startCamera();
        else previewView.setSurfaceTextureListener(textureListener);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // startCamera returns early while camera is non-null, so releasing first is what makes it
        // choose preview sizes again for the new view dimensions.
        releaseCamera();
        startCamera();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // previewView must be set here because onResume, which follows onViewCreated, reads it
        // straight away.
        previewView = view.findViewById(ViewIds.previewView);
    }

    public final TextureView.SurfaceTextureListener textureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            startCamera();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            //transform rotation
            Matrix matrix = new Matrix();
            int viewWidth = previewView.getWidth();
            int viewHeight = previewView.getHeight();
            RectF rectF = new RectF(0, 0, viewWidth, viewHeight);
            // Maps top-left to bottom-left, top-right to top-left, bottom-left to bottom-right and
            // bottom-right to top-right. This is a quarter turn that also stretches the image to
            // the view's width and height.
            matrix.setPolyToPoly(new float[]{rectF.left, rectF.top, rectF.right, rectF.top, rectF.left, rectF.bottom, rectF.right, rectF.bottom}, 0, new float[]{rectF.left, rectF.bottom, rectF.left, rectF.top, rectF.right, rectF.bottom, rectF.right, rectF.top}, 0,4);
            previewView.setTransform(matrix);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Returning true lets the TextureView release the SurfaceTexture itself; the camera is
            // released separately in onPause.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    };

    /**
     * Returns the index of the first camera whose facing matches, or -1 when none does, including
     * on a device that reports zero cameras.
     */
    public final int findCameraId(int facing) {
        int n = Camera.getNumberOfCameras();
        for (int i = 0; i < n; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    public void takePhoto(final boolean isPortrait) {
        // getBitmap gives null when the texture is not available, which sends the call to the
        // retry toast below.
        Bitmap bmp = previewView.getBitmap();
        if (bmp != null && !bmp.isRecycled()) {
            if (fullBitmap != null && !fullBitmap.isRecycled()) {
                fullBitmap.recycle();
            }
            if (cropBitmap != null && !cropBitmap.isRecycled()) {
                cropBitmap.recycle();
            }

            // A second snapshot whose width and height set the crop geometry; bmp is the one that
            // gets copied and cropped.
            Bitmap orginal = previewView.getBitmap();
            DisplayMetrics dismetrics = new DisplayMetrics();
            if (getActivity()!=null) {
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(dismetrics);
            }
            final int heightWindow = dismetrics.heightPixels;
            final int scaleWidth = orginal.getWidth();
            final int realHeight = orginal.getHeight();
            // The offset is half the gap between window and preview height, using integer
            // division. Example: window 2000 and preview 1600 give an offset of 200. Landscape
            // then gives top = 0.19*2000-200 = 180 and bottom = 0.58*2000-200 = 960. Portrait
            // gives top = -200, clamped to 0, and bottom = 1400-200 = 1200.
            int top = (int) ((isPortrait ? 0.0f : 0.19f) * heightWindow - (dismetrics.heightPixels - realHeight) / 2);
            if (top < 0) {
                top = 0;
            }
            int bottom = (int) ((isPortrait ? 0.7f : 0.58f) * heightWindow - (dismetrics.heightPixels - realHeight) / 2);
            if (bottom > realHeight) {
                bottom = realHeight;
            }
            // cropBounds holds width, preview height, top and bottom, in that order. It is static
            // on BaseIdgActivity, and createBitmap below reads the band back from it.
            BaseIdgActivity.cropBounds[0] = scaleWidth;
            BaseIdgActivity.cropBounds[1] = realHeight;
            BaseIdgActivity.cropBounds[2] = top;
            BaseIdgActivity.cropBounds[3] = bottom;

            if(!isPortrait && GlobalState.autoFocus) {
                // These are the fractions of the preview height above top and below bottom,
                // rounded up to two decimals: top 180 of 1600 is 0.1125, stored as 0.12. In
                // portrait mode or without autoFocus they keep their earlier values.
                BaseIdgActivity.cropParams[0] = Math.ceil((top / (double) realHeight * 100.0)) / 100.0;
                BaseIdgActivity.cropParams[1] = Math.ceil((1 - (bottom / (double) realHeight)) * 100) / 100.0;
                Log.d(_TAG, BaseIdgActivity.cropParams[0]+" " + BaseIdgActivity.cropParams[1]);
            }

            // The full frame becomes an immutable ARGB_8888 copy, and the crop is the band from
            // top to bottom across the whole width. With the landscape example, that is a strip
            // 780 pixels high starting at row 180.
            fullBitmap = bmp.copy(Bitmap.Config.ARGB_8888, false);
            cropBitmap = Bitmap.createBitmap(bmp, 0, BaseIdgActivity.cropBounds[2], BaseIdgActivity.cropBounds[0], BaseIdgActivity.cropBounds[3] - BaseIdgActivity.cropBounds[2]);
            // stop picking up preview frames
            camera.setPreviewCallback(null);
            // take the photo and send it for processing
            camera.takePicture(null, null, new PictureSaveCallback(this));
        } else {
            // Reached when the preview snapshot is missing or recycled; no capture starts.
            showToast(getString(StringIds.error_try_again));
        }
    }

    public final void startCamera() {
        // Without camera permission this only shows the rationale dialog or requests permission,
        // then returns; the camera opens on a later call.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                new CameraPermissionDialog().show(getChildFragmentManager(), "dialog");
            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA},1);
            }
            return;
        }
        // return if the camera is already initialized
        if (camera != null) return;

        // check if the camera exists
        int frontCameraId = findCameraId(cameraFacing);
        // -1 means no camera with cameraFacing exists; the error dialog's OK button finishes the
        // activity.
        if (frontCameraId == -1) {
            showErrorDialog(getResources().getString(StringIds.error_front_camera));
            return;
        }

        // initialize camera
        camera = Camera.open(findCameraId(cameraFacing));
        // Rotates only the on-screen preview by 90 degrees; captured pictures and preview frame
        // data are not rotated.
        camera.setDisplayOrientation(90);
        // use continuous auto focus when supported
        Camera.Parameters parameters = camera.getParameters();
        // Otherwise the camera keeps its default focus mode.
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }

        // set the largest preview size that fits the view - this is not the capture size
        int widthTmp = previewView.getWidth();
        int heightTmp = previewView.getHeight();
        // Picks the supported preview size with the largest area not above the view's area; on a
        // tie the first listed size is kept. Example: a 1080x1920 view has area 2,073,600, so
        // 1920x1080 beats 1280x720 and 2560x1440 is skipped. The view must be laid out and at
        // least one size must fit, since the chosen size is read below.
        int previewSquare = widthTmp * heightTmp;
        int maxPreviewSquare = 0;
        Camera.Size configurationSizeOfPreviewTmp = null;
        List<Camera.Size> listOfSupportedSizePreviewTmp = parameters.getSupportedPreviewSizes();
        for (int i = 0; i < listOfSupportedSizePreviewTmp.size(); i++) {
            Camera.Size currentSizeCameraSupportTmp = listOfSupportedSizePreviewTmp.get(i);
            int square_tmp = currentSizeCameraSupportTmp.width * currentSizeCameraSupportTmp.height;
            if (square_tmp <= previewSquare) {
                if (square_tmp > maxPreviewSquare) {
                    maxPreviewSquare = square_tmp;
                    configurationSizeOfPreviewTmp = currentSizeCameraSupportTmp;
                }
            }
        }
        parameters.setPreviewSize(configurationSizeOfPreviewTmp.width, configurationSizeOfPreviewTmp.height);

        Camera.Size configurationSizeOfCaptureTmp = null;
        List<Camera.Size> listOfSupportedSizeCaptureTmp = parameters.getSupportedPictureSizes();
        int smallerSquareTmp = 0;
        // Uses the same rule against a fixed 1920x1080 area: among 1920x1080, 1600x1200 (area
        // 1,920,000) and 2592x1944, 1920x1080 wins. At least one supported picture size must fit
        // under this cap.
        for (int i = 0; i < listOfSupportedSizeCaptureTmp.size(); i++) {
            Camera.Size currentSizeCameraSupportTmp = listOfSupportedSizeCaptureTmp.get(i);
            int square_tmp = currentSizeCameraSupportTmp.width * currentSizeCameraSupportTmp.height;

            // largest picture size up to 1920x1080 pixels
            if (square_tmp <= 2073600) {
                if (square_tmp > smallerSquareTmp) {
                    smallerSquareTmp = square_tmp;
                    configurationSizeOfCaptureTmp = currentSizeCameraSupportTmp;
                }
            }
        }

        parameters.setPictureSize(configurationSizeOfCaptureTmp.width, configurationSizeOfCaptureTmp.height);
        // Focus mode, preview size and picture size are applied together before the preview
        // starts.
        camera.setParameters(parameters);
        // The preview starts only once its size is set; a running preview may refuse the change.
        if (previewView.getSurfaceTexture() != null) {
            try {
                // Stopping a preview that is not running may throw, so that error is ignored.
                camera.stopPreview();
            } catch (Exception ignored) {

            }
            try {
                // Failures in binding or starting are only logged, which leaves the camera open
                // without a preview.
                camera.setPreviewTexture(previewView.getSurfaceTexture());
                camera.startPreview();
            } catch (Exception e) {
                Log.d(_TAG, "Error starting camera preview: " + e.getMessage());
            }
        }

        // An empty per-frame callback; takePhoto and releaseCamera clear it by setting null.
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
            }
        });
    }

    public final void releaseCamera() {
        // Does nothing when no camera is open. Nulling camera afterwards lets startCamera open it
        // again.
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    public final void showToast(final String text) {
        final Activity activity = getActivity();
        if (activity != null) {
            // Posting to the UI thread lets camera callbacks call this; the toast is dropped when
            // the fragment has no activity.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public final void showErrorDialog(String message) {
        CameraErrorDialog.newInstance(message).show(getChildFragmentManager(), "dialog");
    }

    /**
     * The message travels in the arguments bundle under "message", so it is restored when the
     * dialog is recreated; OK finishes the host activity.
     */
    public static class CameraErrorDialog extends DialogFragment {
        public static CameraErrorDialog newInstance(String message) {
            CameraErrorDialog dialog = new CameraErrorDialog();
            Bundle args = new Bundle();
            args.putString("message", message);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity activity = getActivity();

            return new AlertDialog.Builder(activity)
                    .setMessage(getArguments().getString("message"))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.finish();
                        }
                    })
                    .create();
        }
    }
    /**
     * Shown through the child fragment manager, so getParentFragment is the CameraFragment. OK
     * makes it request camera permission with code 1, which routes the answer to its
     * onRequestPermissionsResult. Cancel finishes the activity.
     */
    public static class CameraPermissionDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Fragment parent = getParentFragment();
            return new AlertDialog.Builder(getActivity())
                    .setMessage(StringIds.request_permission_camera)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            parent.requestPermissions(new String[] { Manifest.permission.CAMERA }, 1);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final Activity activity = parent.getActivity();
                            if (activity!=null) {
                                activity.finish();
                            }
                        }
                    })
                    .create();
        }
    }
}
