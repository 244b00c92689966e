/*
 * Drives the portrait step of the standard flow: it sets the shared screen phase, screen code and
 * flow step for shooting, starts the shot on whichever camera controller the host activity holds,
 * and stores the two bitmaps the camera hands back through onOcrFrameProcessed and
 * onBitmapCaptured. The crop opens the preview. Confirm passes both stored bitmaps on, and retake
 * only hides the preview, keeping the old bitmaps until the next shot replaces them. Every click
 * is logged under the screen code current at that moment.
 */
package app.cardscan.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telviren.idg.sdk.activity.BaseIdgActivity;

import app.idcapture.FlowStep;
import app.idcapture.GlobalState;
import app.idcapture.ScreenCode;
import app.idcapture.ScreenPhase;
import listener.CardActionListener;
import res.LayoutIds;
import res.ViewIds;
import util.ViewUtils;

/**
 * Portrait capture screen of the STANDARD mode, over the card camera. The capture button takes
 * the photo; the camera hands back the full frame and its crop, which are previewed and, once
 * confirmed, passed to captureListener.
 */
public class CaptureFragment extends BaseFragment {
    /**
     * Receives fullBitmap and cropBitmap exactly as they are stored, so either can arrive null
     * when the camera has not delivered that image.
     */
    public interface CaptureCallback {
        void onImagesReady(Bitmap full, Bitmap crop);
    }

    /**
     * Assigned by the host; while null, the confirm button only logs the click.
     */
    public CaptureCallback captureListener;
    /**
     * Handles camera switch and help; while null, those two buttons only log.
     */
    public CardActionListener cardActionListener;
    /**
     * Holds a copy made in onOcrFrameProcessed, never the caller's bitmap.
     */
    public Bitmap fullBitmap;
    public Bitmap cropBitmap;

    /**
     * Set to null in onDestroyView; showPreview checks this so a camera callback that arrives
     * after the view is gone does nothing.
     */
    public View previewPanel;
    public ImageView previewImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The Camera1 and Camera2 picture callbacks route the taken images here by this phase.
        BaseFragment.screenPhase = ScreenPhase.PORTRAIT.getValue();
        // Set together with the phase, so clicks logged from here carry the capture screen code.
        GlobalState.currentScreen = ScreenCode.PORTRAIT_BASIC_SCREEN.getValue();
        GlobalState.flowStep = FlowStep.Capture_Face_Basic.getValue();
        return inflater.inflate(LayoutIds.fragment_portrait_capture, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        previewPanel = view.findViewById(ViewIds.preview_panel);
        previewImage = view.findViewById(ViewIds.preview_image);

        // Capture, confirm, switch and help share the one-second debounce in isDoubleClick, so a
        // fast tap on one of them also swallows a tap on another.
        view.findViewById(ViewIds.capture_button).setOnClickListener(v -> {
            if (isDoubleClick()) return;
            logClick(v);
            takePhoto();
        });
        view.findViewById(ViewIds.confirm_button).setOnClickListener(v -> {
            if (isDoubleClick()) return;
            logClick(v);
            if (captureListener != null) {
                captureListener.onImagesReady(fullBitmap, cropBitmap);
            }
        });
        // Retake skips isDoubleClick, so it is never blocked and does not reset the debounce
        // window.
        view.findViewById(ViewIds.retake_button).setOnClickListener(v -> {
            logClick(v);
            showPreview(false);
        });
        view.findViewById(ViewIds.switch_camera_button).setOnClickListener(v -> {
            if (isDoubleClick()) return;
            logClick(v);
            if (cardActionListener != null) cardActionListener.onCameraSwitch();
        });
        view.findViewById(ViewIds.help_button).setOnClickListener(v -> {
            if (isDoubleClick()) return;
            logClick(v);
            if (cardActionListener != null) cardActionListener.onShowHelp();
        });
        // Back is not debounced either.
        view.findViewById(ViewIds.back_button).setOnClickListener(v -> {
            logClick(v);
            requireActivity().onBackPressed();
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        previewPanel = null;
        previewImage = null;
    }

    /**
     * Camera1 takes the portrait band of the preview; Camera2 is given the preview snapshot and
     * the same band, then shoots.
     */
    public void takePhoto() {
        // Null when the host is not a BaseIdgActivity or the fragment is detached; then the tap
        // does nothing.
        BaseIdgActivity activity = getIdgActivity();
        if (activity == null) return;
        // When the activity has a faceController, it is used and cameraController is ignored.
        if (activity.faceController != null) {
            Bitmap snapshot = activity.faceController.takeSnapshot();
            // A failed snapshot ends the attempt silently, with no preview and no message.
            if (snapshot == null) return;
            activity.faceController.primaryBitmap = snapshot;
            // Full width and the top 70% of the height, e.g. a 1080x1920 snapshot gives 1080x1344,
            // since 1920 * 0.7 = 1344.
            activity.faceController.secondaryBitmap = Bitmap.createBitmap(snapshot, 0, 0, snapshot.getWidth(), (int) (snapshot.getHeight() * 0.7f));
            activity.faceController.lockFocus();
        } else if (activity.cameraController != null) {
            activity.cameraController.takePhoto(true);
        }
    }

    /**
     * The cropped portrait from the camera; it is shown for confirmation.
     */
    public void onBitmapCaptured(Bitmap crop) {
        // Stored on the calling thread. The preview is posted through runOnUiThread, which runs at
        // once when already on the UI thread.
        cropBitmap = crop;
        // When detached, the crop is still kept, but no preview appears.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> showPreview(true));
        }
    }

    /**
     * The full frame from the camera, kept as fullBitmap; the given bitmap is recycled.
     */
    public void onOcrFrameProcessed(Bitmap full) {
        // Null or recycled input is ignored, so the previous fullBitmap stays.
        if (!ViewUtils.isNullOrRecycled(full)) {
            // The copy is immutable (false) and independent, so recycling the given bitmap on the
            // next line leaves fullBitmap usable.
            fullBitmap = full.copy(Bitmap.Config.ARGB_8888, false);
            full.recycle();
        }
    }

    public final void showPreview(boolean show) {
        // With no view, the shared screen code and flow step also stay unchanged.
        if (previewPanel == null) return;
        if (show) {
            GlobalState.currentScreen = ScreenCode.PREVIEW_PORTRAIT_BASIC_SCREEN.getValue();
            GlobalState.flowStep = FlowStep.Preview_Face_Basic.getValue();
            // The image is set only when showing; hiding leaves the last crop in the ImageView.
            previewImage.setImageBitmap(cropBitmap);
        } else {
            GlobalState.currentScreen = ScreenCode.PORTRAIT_BASIC_SCREEN.getValue();
            GlobalState.flowStep = FlowStep.Capture_Face_Basic.getValue();
        }
        previewPanel.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
