package app.facecapture;

import app.idcapture.DialogHelper;

/**
 * Shows the info dialog; confirming it processes the captured images.
 */
public class ShowInfoDialogTask implements Runnable {
    public final CameraFragment capture;

    /**
     * Holds a strong reference, so the fragment stays reachable until the posted task runs.
     */
    public ShowInfoDialogTask(CameraFragment capture) {
        this.capture = capture;
    }

    @Override
    public void run() {
        // Only onConfirm processes the captured images; cancelling does nothing.
        DialogHelper.showInfoDialog(capture.getIdgActivity(),
                new DialogHelper.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        capture.processCapturedImages();
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }
}
