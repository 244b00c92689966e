/*
 * Runs the app end to end to be watched by hand rather than checked: it starts a local eKYC
 * server, points IdgApi at it, launches the main activity and plays the Dart side. The method and
 * tokens come from system properties and default to start_eKyc with no tokens. Whatever activity
 * that call starts for result is then built from the same intent. Its main looper is drained, then
 * its fragments and visible texts are printed. Nothing is asserted, and all output goes to
 * standard out.
 */
package com.zenmenia.mobilecustomer;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.flutter.plugin.common.BinaryMessenger;
import sdk.result.IdgApi;
import stubs.server.EkycServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (not a test by name, so `mvn test` skips it):
 * mvn -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.method=start_eKyc_cccd_chip] [-Dstart.tokens=id,key,access]
 * Starts MainActivity under Robolectric, plays the Dart side (flavor, then the method), and prints
 * the answers and the SDK screen that opens, with the SDK talking to the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test public void start() throws Exception {
        // Port 0 lets the system pick a free port, and url() reports it; IdgApi is pointed there
        // before any SDK screen exists.
        EkycServer server = EkycServer.start(0);
        IdgApi.baseUrl = server.url();
        // Granted up front so that a camera permission check in the SDK screen finds it granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BinaryMessenger dart = main.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        System.out.println("flavor -> " + dart.call("flavor", "flavor", null));

        String method = System.getProperty("start.method", "start_eKyc");
        String tokens = System.getProperty("start.tokens", "");
        // "id,key,access" gives [id, key, access]; an empty property gives an empty list, where
        // split would have given [""].
        List<String> arguments = tokens.isEmpty() ? List.of() : Arrays.asList(tokens.split(","));
        System.out.println(method + " " + arguments + " -> " + dart.call("e_kyc_sdk", method, arguments));

        // Null when the call started nothing for result, which the branch below reports.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        if (started == null) {
            System.out.println("no screen opened");
        } else {
            Intent intent = started.intent;
            // The class is loaded from the launch intent's component, so whichever activity was
            // started is the one built; the unchecked cast holds only for an Activity.
            Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
            Activity sdk = Robolectric.buildActivity(type, intent).setup().get();
            // Runs posted main-thread work, such as fragment transactions, so the listing below
            // shows their result.
            ShadowLooper.idleMainLooper();
            System.out.println("screen: " + type.getName() + " (SDK at " + IdgApi.baseUrl + ")");
            // The cast assumes the SDK screen is a FragmentActivity; any other screen throws
            // ClassCastException here.
            for (Fragment fragment : ((FragmentActivity) sdk).getSupportFragmentManager().getFragments()) {
                System.out.println("fragment: " + fragment.getClass().getName() + " tag " + fragment.getTag());
            }
            List<String> texts = new ArrayList<>();
            collectTexts(sdk.getWindow().getDecorView(), texts);
            System.out.println("texts: " + texts);
        }
        server.stop();
    }

    /**
     * Depth-first walk that collects non-empty texts in tree order; isShown also needs every
     * ancestor visible, so texts under a hidden parent are skipped.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
