package app.callback;

/** The saved face capture: paths of the near and far portraits and of the exported 3D object. */
public interface ResultCallback {
    /**
     * All three arguments are file paths, not image contents.
     */
    void onFaceImagesReady(String near, String far, String scan3d);
}
