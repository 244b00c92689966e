/*
 * Runnable that PreviewFrameCallback starts on its own thread; it asks the fragment's camera for a
 * still photo, which PhotoSaveCallback handles.
 */
package app.facecapture;

public class CapturePhotoTask implements Runnable {

    public final FaceCaptureFragment fragment;

    public CapturePhotoTask(FaceCaptureFragment captureFragment) {
        fragment = captureFragment;
    }

    @Override
    public void run() {
        fragment.camera.takePicture(null, null, new PhotoSaveCallback(fragment));
    }
}
