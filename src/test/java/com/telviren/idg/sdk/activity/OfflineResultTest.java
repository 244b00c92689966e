/*
 * Builds VnptFrontActivity twice and calls returnResult on each. With Robolectric's default
 * connectivity, the result has no NETWORK_PROBLEM extra; after the ConnectivityManager shadow's
 * active network is cleared, the same call sets it to no_connected.
 */
package com.telviren.idg.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The front result reports a missing connection, and only then. */
@RunWith(RobolectricTestRunner.class)
public class OfflineResultTest {

    @Test
    public void resultSaysNoConnectionOnlyWhenOffline() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "d1");
        VnptFrontActivity online = Robolectric.buildActivity(VnptFrontActivity.class,
                new Intent(app, VnptFrontActivity.class)).setup().get();
        online.returnResult();
        assertNull(shadowOf(online).getResultIntent().getStringExtra("NETWORK_PROBLEM"));

        // A null active network is how the offline case is made; the second activity is built only
        // after this, so it sees no network whenever it checks.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        VnptFrontActivity offline = Robolectric.buildActivity(VnptFrontActivity.class,
                new Intent(app, VnptFrontActivity.class)).setup().get();
        offline.returnResult();
        assertEquals("no_connected", shadowOf(offline).getResultIntent().getStringExtra("NETWORK_PROBLEM"));
    }
}
