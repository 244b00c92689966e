package listener;

import ai.icenter.face3d.native_lib.Utils;

/** Card liveness: the status of the checked card frame, whether it passed, and the side (0 front, 1 rear). */
public interface ResultListener {
    /**
     * Each call covers one checked frame, and status says why it passed or not.
     */
    void onLivenessResult(Utils.Status status, boolean passed, int side);
}
