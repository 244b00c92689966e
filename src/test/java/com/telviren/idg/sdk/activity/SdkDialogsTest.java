/*
 * Checks the web page activity and the dialogs VnptOcrActivity raises before capture, driving each
 * one through its buttons. setUp fixes the device id and clears the static
 * DialogHelper.currentDialog, which the tests read to find the dialog the activity last showed, so
 * a dialog from an earlier test cannot be mistaken for it. ocr builds and sets up the activity
 * with the given extras and idles the looper. click presses a dialog's positive button and idles
 * so its action runs.
 */
package com.telviren.idg.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.TextView;

import app.idcapture.DialogHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import res.StringIds;
import res.ViewIds;

/** The SDK's web page screen and the dialogs its activities show: terms, camera permission, emulator notice. */
@RunWith(RobolectricTestRunner.class)
public class SdkDialogsTest {

    /**
     * A one-element permission array, reused for grants, rationale flags and permission results.
     */
    private static final String[] CAMERA = {Manifest.permission.CAMERA};
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        DialogHelper.currentDialog = null;
    }

    private VnptOcrActivity ocr(Intent intent) {
        VnptOcrActivity activity = Robolectric.buildActivity(VnptOcrActivity.class, intent.setClass(app, VnptOcrActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static void click(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void webPageWithoutUrlShowsThePolicyPageAndEitherHeaderButtonGoesBack() {
        for (int button = 0; button < 2; button++) {
            WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
            assertEquals("https://policy.example/vi/policy", shadowOf(activity.webView).getLastLoadedUrl());
            (button == 0 ? activity.leftButton : activity.rightButton).performClick();
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void termsDialogBeforeTheCameraLetsItRunOnceTicked() {
        shadowOf(app).grantPermissions(CAMERA);
        VnptOcrActivity activity = ocr(new Intent().putExtra("IS_SHOW_TUTORIAL", false)
                .putExtra("IS_SHOW_REQUIRED_PERMISSION_DECREE", true));
        AlertDialog dialog = DialogHelper.currentDialog;
        assertTrue(dialog.isShowing());
        // While it shows, the card frame listener holds the camera's analysis.
        activity.ocrController.capturing = false;
        TextView next = dialog.findViewById(ViewIds.btnTermsNext);
        assertFalse(next.isEnabled());
        ((CheckBox) dialog.findViewById(ViewIds.cbTerms)).setChecked(true);
        next.performClick();
        assertFalse(dialog.isShowing());
        assertTrue(activity.ocrController.capturing);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void deniedCameraAsksAgainAndPermanentDenialOpensTheAppSettings() {
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        VnptOcrActivity activity = ocr(new Intent());
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(20190, asked.requestCode);

        packages.setShouldShowRequestPermissionRationale(CAMERA[0], true);
        activity.onRequestPermissionsResult(20190, CAMERA, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(StringIds.permissionRationale), shadowOf(rationale).getMessage().toString());
        click(rationale);
        // assertNotSame proves a new request was made, rather than the first one still being
        // recorded.
        assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());
        assertEquals(20190, shadowOf(activity).getLastRequestedPermission().requestCode);

        packages.setShouldShowRequestPermissionRationale(CAMERA[0], false);
        activity.onRequestPermissionsResult(20190, CAMERA, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(StringIds.permissionSettings), shadowOf(settings).getMessage().toString());
        click(settings);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        // The settings Intent names this app through a package: URI.
        assertEquals("package:" + activity.getPackageName(), opened.getDataString());
    }

    @Test
    public void onAnEmulatorTheNoticeButtonClosesTheActivity() {
        // CAMERA is granted so that the notice, not the permission request, is what the activity
        // shows.
        shadowOf(app).grantPermissions(CAMERA);
        ShadowBuild.setFingerprint("generic/sdk_gphone64_x86_64/emu64x:15/AE3A.240806.005/12228598:user/release-keys");
        VnptOcrActivity activity = ocr(new Intent());
        AlertDialog notice = DialogHelper.currentDialog;
        assertTrue(notice.isShowing());
        assertEquals(activity.getString(StringIds.noticeTitle), ((TextView) notice.findViewById(ViewIds.tvTitle)).getText().toString());
        assertFalse(activity.isFinishing());
        notice.findViewById(ViewIds.btnCancel).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
