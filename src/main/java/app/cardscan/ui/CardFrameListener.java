/*
 * Receives camera frames and turns the newest one into a rotated, scaled and cropped bitmap, which
 * it hands to the fragment's aiHandler for card analysis. The fragment acts as shared state.
 * capturing decides whether frames are processed; cropRect, sensorOrientation, previewScale and
 * previewRect shape the bitmap; previewBitmap is reused across frames; matched and finished track
 * progress. In Advance guide mode every frame is checked and reported. In MediumFlip mode, for
 * facing 0 only, a frame must first show a card, and later frames are checked for a finished flip.
 * Results reach fragment.resultListener through runOnUiThread.
 */
package app.cardscan.ui;

import ai.icenter.face3d.native_lib.CardConfig;
import ai.icenter.face3d.native_lib.CardWrapper;
import ai.icenter.face3d.native_lib.Utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.Image;
import android.media.ImageReader;

import app.idcapture.DialogHelper;
import app.idcapture.GlobalState;
import app.idcapture.GuideMode;
import util.ImageConverter;

public class CardFrameListener implements ImageReader.OnImageAvailableListener {
    public final CardCameraFragment fragment;
    public final ImageConverter imageConverter;

    public CardFrameListener(CardCameraFragment fragment, ImageConverter imageConverter) {
        this.fragment = fragment;
        this.imageConverter = imageConverter;
    }

    @Override
    public void onImageAvailable(ImageReader imageReader) {
        // acquireLatestImage skips older queued frames; null means no new frame is ready, so
        // nothing is done.
        final Image image = imageReader.acquireLatestImage();
        if (image == null) {
            return;
        }
        // While the permission dialog is showing, capturing is switched off, so this frame and
        // later ones are dropped below.
        if (GlobalState.showRequiredPermissionDecree &&
                DialogHelper.currentDialog != null &&
                DialogHelper.currentDialog.isShowing()) {
            CardCameraFragment.setCapturing(fragment, false);
        }

        if (!fragment.capturing) {
            // The image must be closed on this early exit, or the reader's limited buffers fill up
            // and later frames cannot be acquired.
            image.close();
            return;
        }

        // If more than 45000 ms (45 s) have passed since lastActivityTime, handleTimeout is
        // called, but this frame is still processed afterwards.
        if (System.currentTimeMillis() - fragment.lastActivityTime > 45000) {
            fragment.handleTimeout();
        }
        image.setCropRect(fragment.cropRect);
        Bitmap origin;
        //get bitmap from image
        if (fragment.previewBitmap == null || fragment.previewBitmap.isRecycled()) {
            // The shared bitmap is allocated, sized to the crop rect, only when it is missing or
            // recycled; convert then overwrites it for each frame.
            fragment.previewBitmap = Bitmap.createBitmap(image.getCropRect().width(), image.getCropRect().height(), Bitmap.Config.ARGB_8888);
        }
        imageConverter.convert(image, fragment.previewBitmap);
        // The image is closed as soon as its pixels are copied, which frees the reader buffer
        // before the slower bitmap work.
        image.close();
        //cropBitmap
        Matrix matrix = new Matrix();
        // The rotation comes first and then only the x axis is scaled; with 90 degrees a 640x480
        // bitmap becomes 480x640 before previewScale is applied.
        matrix.postRotate(fragment.sensorOrientation);
        matrix.postScale(fragment.previewScale, 1);
        origin = Bitmap.createBitmap(fragment.previewBitmap, 0, 0, fragment.previewBitmap.getWidth(), fragment.previewBitmap.getHeight(), matrix, true);
        // previewRect is a static on CardCameraFragment in origin's coordinates; it has to fit
        // inside origin, or createBitmap throws IllegalArgumentException.
        final Bitmap cropped = Bitmap.createBitmap(origin, CardCameraFragment.previewRect.left, CardCameraFragment.previewRect.top, CardCameraFragment.previewRect.width(), CardCameraFragment.previewRect.height());

        if (GlobalState.enableRecordingOcr) {
            // A separate copy is queued because origin is recycled after analysis; the copy joins
            // capturedFrames one second later on previewReaderHandler.
            final Bitmap copy = origin.copy(Bitmap.Config.ARGB_8888, false);
            fragment.previewReaderHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fragment.capturedFrames.add(copy);
                }
            }, 1000);
        }
        // Pending analysis jobs are dropped, so only the newest frame waits; a job that is already
        // running is not interrupted.
        fragment.aiHandler.removeCallbacksAndMessages(null);
        fragment.aiHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean sharp;
                Utils.Status result;
                // Advance mode runs both the sharpness check and the card check on every frame and
                // reports both, whatever the result.
                if (GlobalState.guideMode == GuideMode.Advance.getValue()) {
                    CardConfig cardConfig = new CardConfig(true, fragment.facing);
                    sharp = CardWrapper.validateBitmap(cropped, cardConfig);
                    result = CardWrapper.checkCard(cropped, cardConfig);

                    if (fragment.getIdgActivity() == null) {
                        return;
                    }
                    fragment.getIdgActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (fragment.resultListener != null) {
                                fragment.resultListener.onLivenessResult(result, sharp, fragment.facing);
                            }
                        }
                    });
                } else if (GlobalState.guideMode == GuideMode.MediumFlip.getValue()) {
                    // MediumFlip acts only for facing 0 and works in two phases: checkCard runs
                    // until a frame is not NO_CARD and sets matched, then validateFlipping runs
                    // until CARD_FLIPPING_DONE sets finished, and after that frames are ignored.
                    if (fragment.facing == 0) {
                        if (!fragment.matched) {
                            CardConfig cardConfig = new CardConfig(true, fragment.facing);
                            result = CardWrapper.checkCard(cropped, cardConfig);
                            if (result != Utils.Status.NO_CARD) {
                                CardCameraFragment.setMatched(fragment, true);
                                if (fragment.getIdgActivity() != null) {
                                    fragment.getIdgActivity().runOnUiThread(new CardResultRunnable(fragment, result));
                                }
                            }
                        } else if (!fragment.finished) {
                            result = CardWrapper.validateFlipping(cropped);
                            if (result == Utils.Status.CARD_FLIPPING_DONE){
                                CardCameraFragment.setFinished(fragment, true);
                                if (fragment.getIdgActivity() != null) {
                                    fragment.getIdgActivity().runOnUiThread(new CardResultRunnable(fragment, result));
                                }
                            }
                        }
                    }
                }
                // Both bitmaps are recycled on the analysis thread once the native checks have
                // returned.
                cropped.recycle();
                origin.recycle();
            }
        });
    }
}
