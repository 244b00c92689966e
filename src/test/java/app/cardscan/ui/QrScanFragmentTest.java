/*
 * Robolectric test of the QR step for chip identity cards: the activity is launched for that
 * document type with QR scanning on, and decoded results are passed directly to handleResult on
 * the fragment tagged UIFragment. For each code the popup heading is read and the popup is then
 * closed with OK before the next code is given.
 */
package app.cardscan.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import app.idcapture.DocumentType;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.telviren.idg.sdk.activity.VnptOcrActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import res.StringIds;
import res.ViewIds;

/** The chip-card QR step refuses a code that is not a chip card's and reads the next one after OK. */
@RunWith(RobolectricTestRunner.class)
public class QrScanFragmentTest {

    /**
     * Passes one QR_CODE result with no raw bytes or points, idles the main looper so the popup is
     * shown, reads its heading and then clicks OK, so the text is captured before the popup is
     * dismissed.
     */
    private static String heading(String code, QrScanFragment fragment) {
        fragment.handleResult(new Result(code, null, null, BarcodeFormat.QR_CODE));
        ShadowLooper.idleMainLooper();
        // Takes the newest alert dialog, so each call reads the popup raised by its own code.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        String heading = ((TextView) dialog.findViewById(ViewIds.txvHead)).getText().toString();
        dialog.findViewById(ViewIds.txvOK).performClick();
        return heading;
    }

    @Test
    public void wrongCodeIsRefusedAndTheNextCodeIsReadAfterOk() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        Intent intent = new Intent(app, VnptOcrActivity.class)
                .putExtra("DOCUMENT_TYPE", DocumentType.IDENTITY_CARD_CHIP.getValue())
                .putExtra("IS_ENABLE_SCAN_QR", true).putExtra("IS_SHOW_TUTORIAL", false);
        VnptOcrActivity activity = Robolectric.buildActivity(VnptOcrActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        QrScanFragment fragment = (QrScanFragment) activity.getSupportFragmentManager().findFragmentByTag("UIFragment");

        // Six fields only: refused.
        assertEquals(activity.getString(StringIds.qr_fail), heading("012345678901|a|b|c|d|20200101", fragment));
        // Seven pipe-separated fields are accepted and get the success heading.
        assertEquals(activity.getString(StringIds.qr_success), heading("012345678901|a|b|c|d|e|20200101", fragment));
    }
}
