/*
 * Starts each SDK activity under Robolectric and checks which fragments sit under the "UIFragment"
 * and "CameraFragment" tags once the main looper is idle. It also checks the WebView's page and
 * title, and the dialog that back brings up. setUp grants the camera permission and fixes
 * ANDROID_ID before each test, so anything an activity reads from them during setup has a known
 * value. start builds and sets up the activity, then idles the looper, in that order. tagged looks
 * a fragment up and asserts that a present one already has its view.
 */
package com.telviren.idg.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.cardscan.ui.BasicGuideFragment;
import app.cardscan.ui.PortraitCameraFragment;
import app.cardscan.ui.CardCameraFragment;
import app.cardscan.ui.CardCaptureFragment;
import app.cardscan.ui.HelpCardGuideFragment;
import app.idcapture.DialogHelper;
import app.idcapture.FlowStep;
import app.idcapture.GlobalState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Each SDK activity starts from its Intent and shows its first screen; back asks before leaving. */
@RunWith(RobolectricTestRunner.class)
public class ActivityStartTest {

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before any activity is built, so a permission check made while the activity is
        // set up finds it already granted.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // identityStartsOnCardGuideWithoutCamera expects this same string back in
        // GlobalState.androidId, so the two values must change together.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setClass changes the passed Intent itself and returns it, now aimed at type in the test
        // application; setup() runs create, start, postCreate, resume and visible.
        T activity = Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
        // Runs work still queued on the main thread, such as fragment transactions committed
        // during setup, so the fragments are attached before a test looks them up.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static Fragment tagged(Activity activity, String tag) {
        Fragment fragment = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
        // A missing fragment passes as null so callers can assert absence; a found one must
        // already have its view, which fails a fragment that was added but never created its
        // layout.
        assertTrue(tag + " not shown: " + fragment, fragment == null || fragment.getView() != null);
        return fragment;
    }

    @Test
    public void identityStartsOnCardGuideWithoutCamera() {
        VnptIdentityActivity activity = start(VnptIdentityActivity.class, new Intent().putExtra("VERSION_SDK", 2));
        assertTrue(tagged(activity, "UIFragment") instanceof HelpCardGuideFragment);
        assertNull(tagged(activity, "CameraFragment"));
        // GlobalState is static, so flowStep holds whatever the most recently started activity
        // set; this check relies on this activity being the last one started.
        assertEquals(FlowStep.Help_Document.getValue(), GlobalState.flowStep);
        assertEquals("device-1", GlobalState.androidId);
    }

    @Test
    public void ocrStartsOnCardGuide() {
        VnptOcrActivity activity = start(VnptOcrActivity.class, new Intent());
        assertTrue(tagged(activity, "UIFragment") instanceof HelpCardGuideFragment);
        assertNull(tagged(activity, "CameraFragment"));
    }

    @Test
    public void frontStartsOnCardGuideOverCardCamera() {
        VnptFrontActivity activity = start(VnptFrontActivity.class, new Intent());
        assertTrue(tagged(activity, "UIFragment") instanceof HelpCardGuideFragment);
        assertTrue(tagged(activity, "CameraFragment") instanceof CardCameraFragment);
    }

    @Test
    public void rearStartsOnRearCaptureWithRearFacing() {
        VnptRearActivity activity = start(VnptRearActivity.class, new Intent());
        assertTrue(tagged(activity, "UIFragment") instanceof CardCaptureFragment);
        CardCameraFragment camera = (CardCameraFragment) tagged(activity, "CameraFragment");
        // The still is saved and routed by facing: 1 is the rear side.
        assertEquals(1, camera.facing);
    }

    @Test
    public void portraitStandardStartsOnBasicGuideOverFaceCamera() {
        VnptPortraitActivity activity = start(VnptPortraitActivity.class, new Intent().putExtra("VERSION_SDK", 1));
        assertTrue(tagged(activity, "UIFragment") instanceof BasicGuideFragment);
        assertTrue(tagged(activity, "CameraFragment") instanceof PortraitCameraFragment);
    }

    @Test
    public void webViewLoadsGivenPageWithTitle() {
        WebViewActivity activity = start(WebViewActivity.class,
                new Intent().putExtra("extra.URL", "https://example.org/terms").putExtra("extra.TITLE", "Terms"));
        // The WebView shadow records loadUrl calls, so this checks that the URL extra reached the
        // WebView unchanged.
        assertEquals("https://example.org/terms", shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals("Terms", ((TextView) activity.findViewById(res.ViewIds.TITLE_TEXT)).getText().toString());
    }

    @Test
    public void backAsksFirstCancelStaysConfirmReturnsLastStep() {
        VnptIdentityActivity activity = start(VnptIdentityActivity.class, new Intent());

        // Back does not finish the activity by itself; the dialog it opens is reached through the
        // static DialogHelper.currentDialog.
        activity.onBackPressed();
        AlertDialog dialog = DialogHelper.currentDialog;
        assertTrue(dialog.isShowing());
        dialog.findViewById(res.ViewIds.btnCancel).performClick();
        // Idled so that any dismissal the click posted runs before the test checks that the dialog
        // closed and the activity stayed.
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        // The dialog is read again from currentDialog rather than through the earlier reference.
        DialogHelper.currentDialog.findViewById(res.ViewIds.btnNext).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Leaving by confirm still returns RESULT_OK, with LAST_STEP naming the step reached:
        // Help_Document, since the flow never moved past the guide.
        assertEquals(FlowStep.Help_Document.getValue(), shadowOf(activity).getResultIntent().getStringExtra("LAST_STEP"));
    }
}
