/*
 * Permission-dialog handler. Confirm requests the activity's cameraPermissions under request code
 * 20190, with the result going to that activity. Cancel releases the native engine and then
 * finishes.
 */
package com.telviren.idg.sdk.activity;

import androidx.core.app.ActivityCompat;

import app.idcapture.DialogHelper;

public class OcrPermissionCallback implements DialogHelper.ConfirmListener {
    public final VnptOcrActivity activity;

    public OcrPermissionCallback(VnptOcrActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel() {
        activity.releaseCard();
        activity.finish();
    }

    @Override
    public void onConfirm() {
        ActivityCompat.requestPermissions(activity, activity.cameraPermissions, 20190);
    }
}
