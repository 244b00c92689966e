package app.cardscan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.provider.Settings;
import android.widget.TextView;

import app.idcapture.DocumentType;
import com.telviren.idg.sdk.activity.VnptOcrActivity;
import com.telviren.idg.sdk.view.MyZXingScannerViewTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import res.StringIds;
import res.ViewIds;

/** The chip-card QR step: codes from the camera's preview frames reach QrScanFragment's rules. */
@RunWith(RobolectricTestRunner.class)
public class QrScanFragmentTest {

    private static AlertDialog showCode(String text, QrScanFragment fragment, Camera camera) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        Rect rect = fragment.scannerView.getFramingRectInPreview(size.width, size.height);
        shadowOf(camera).invokePreviewCallback(MyZXingScannerViewTest.qrFrame(text, camera, rect));
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String heading(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(ViewIds.txvHead)).getText().toString();
    }

    @Test
    public void invalidCodeFailsAndResumesValidCodeGoesToCardFront() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        Intent intent = new Intent(app, VnptOcrActivity.class)
                .putExtra("DOCUMENT_TYPE", DocumentType.IDENTITY_CARD_CHIP.getValue())
                .putExtra("IS_ENABLE_SCAN_QR", true).putExtra("IS_SHOW_TUTORIAL", false);
        MyZXingScannerViewTest.addBackCamera();
        VnptOcrActivity activity = Robolectric.buildActivity(VnptOcrActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        QrScanFragment fragment = (QrScanFragment) activity.getSupportFragmentManager().findFragmentByTag("UIFragment");
        Camera camera = MyZXingScannerViewTest.camera(fragment.scannerView);

        // Six fields only: refused, and scanning goes on.
        AlertDialog dialog = showCode("012345678901|a|b|c|d|20200101", fragment, camera);
        assertEquals(activity.getString(StringIds.qr_fail), heading(dialog));
        dialog.findViewById(ViewIds.txvOK).performClick();

        String code = "012345678901|a|b|c|d|e|20200101";
        dialog = showCode(code, fragment, camera);
        assertEquals(activity.getString(StringIds.qr_success), heading(dialog));
        dialog.findViewById(ViewIds.txvOK).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("UIFragment") instanceof CardScanFragment);

        activity.finishWithResult2();
        assertEquals(code, shadowOf(activity).getResultIntent().getStringExtra("QR_CODE_RESULT"));
    }
}
