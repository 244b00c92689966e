/*
 * Delivers one card result to the fragment's result listener when run. The result is always marked
 * sharp, and the fragment's facing is read at run time rather than when the runnable is created.
 */
package app.cardscan.ui;

import ai.icenter.face3d.native_lib.Utils;

public class CardResultRunnable implements Runnable {
    public final CardCameraFragment fragment;
    public final Utils.Status result;

    public CardResultRunnable(CardCameraFragment fragment, Utils.Status result) {
        this.fragment = fragment;
        this.result = result;
    }

    @Override
    public void run() {
        if (fragment.resultListener != null) {
            fragment.resultListener.onLivenessResult(result, true, fragment.facing);
        }
    }
}
