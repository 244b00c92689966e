/*
 * Permission-dialog handler. Confirm requests the activity's cameraPermissions under request code
 * 20210, with the result going to that activity. Cancel releases the native engine and then
 * finishes.
 */
package com.telviren.idg.sdk.activity;

import androidx.core.app.ActivityCompat;

import app.idcapture.DialogHelper;

public class RearPermissionCallback implements DialogHelper.ConfirmListener {

    public final VnptRearActivity activity;

    public RearPermissionCallback(VnptRearActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel() {
        activity.releaseCard();
        activity.finish();
    }

    @Override
    public void onConfirm() {
        ActivityCompat.requestPermissions(activity, activity.cameraPermissions, 20210);
    }
}
