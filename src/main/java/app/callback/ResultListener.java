package app.callback;

import ai.icenter.face3d.native_lib.Utils;

/** Progress of the face capture: the current pose step and the status of each checked frame. */
public interface ResultListener {
    /**
     * step is the current pose step. onFaceAction reports each checked frame separately.
     */
    void onProgress(int step);

    void onFaceAction(Utils.Status status);
}
