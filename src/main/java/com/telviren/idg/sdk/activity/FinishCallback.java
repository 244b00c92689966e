/*
 * Dialog listener that finishes the given activity on confirm and does nothing on cancel. onCreate
 * uses it for the emulator notice.
 */
package com.telviren.idg.sdk.activity;

import app.idcapture.DialogHelper;

public class FinishCallback implements DialogHelper.ConfirmListener {

    public final BaseIdgActivity activity;

    public FinishCallback(BaseIdgActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onConfirm() {
        activity.finish();
    }
}
