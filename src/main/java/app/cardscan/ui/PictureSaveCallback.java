/*
 * Handles the picture callback started by CameraFragment.takePhoto, using the preview bitmaps
 * stored on the fragment rather than the picture bytes. It copies fullBitmap and cropBitmap,
 * recycles the fragment's originals, and sends the copies to a fragment chosen by
 * BaseFragment.screenPhase. Front goes to cardScanFragment, rear to cardCaptureFragment, and
 * portrait in STANDARD mode to portraitCaptureFragment. Only those three routes restart the
 * preview; any other phase or mode returns with it stopped.
 */
package app.cardscan.ui;

import android.graphics.Bitmap;
import android.hardware.Camera;

import app.idcapture.CaptureMode;
import app.idcapture.GlobalState;
import app.idcapture.ScreenPhase;
import util.ViewUtils;

public class PictureSaveCallback implements Camera.PictureCallback {
    public final CameraFragment mCameraFragment;

    public PictureSaveCallback(CameraFragment cameraFragment) {
            mCameraFragment = cameraFragment;
        }

        @Override
        public void onPictureTaken(byte[] bytes, Camera camera) {
            // Both bitmaps must exist and be unrecycled; otherwise nothing happens and the preview
            // stays stopped.
            if (mCameraFragment.fullBitmap != null && !mCameraFragment.fullBitmap.isRecycled() &&
                    mCameraFragment.cropBitmap != null && !mCameraFragment.cropBitmap.isRecycled()) {
                // The copies are made before recycling, so the receivers hold bitmaps the fragment
                // no longer touches.
                Bitmap full = mCameraFragment.fullBitmap.copy(Bitmap.Config.ARGB_8888, false);
                Bitmap crop = mCameraFragment.cropBitmap.copy(Bitmap.Config.ARGB_8888, false);
                if (!ViewUtils.isNullOrRecycled(mCameraFragment.fullBitmap)) {
                    mCameraFragment.fullBitmap.recycle();
                }
                if (!ViewUtils.isNullOrRecycled(mCameraFragment.cropBitmap)) {
                    mCameraFragment.cropBitmap.recycle();
                }
                if (mCameraFragment.getIdgActivity()!=null) {
                    if (BaseFragment.screenPhase == ScreenPhase.FRONT.getValue()) {
                        mCameraFragment.getIdgActivity().cardScanFragment.onCardImagesCaptured(full, crop);
                    } else if (BaseFragment.screenPhase == ScreenPhase.REAR.getValue()) {
                        mCameraFragment.getIdgActivity().cardCaptureFragment.onFramesCaptured(full, crop);
                    } else if (BaseFragment.screenPhase == ScreenPhase.PORTRAIT.getValue()) {
                        if (GlobalState.captureMode == CaptureMode.STANDARD.getValue()) {
                            mCameraFragment.getIdgActivity().portraitCaptureFragment.onBitmapCaptured(crop);
                            // Portrait capture receives the crop first, then the full frame.
                            mCameraFragment.getIdgActivity().portraitCaptureFragment.onOcrFrameProcessed(full);
                        } else if (GlobalState.captureMode == CaptureMode.ADVANCED.getValue()) {
                            return;
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                    // takePicture stops the preview, so it is restarted here for the next capture.
                    mCameraFragment.camera.startPreview();
                }
            }
        }
    }
