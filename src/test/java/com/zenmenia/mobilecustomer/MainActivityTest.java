/*
 * Checks how the activity answers Flutter method-channel calls and hands eKYC results back to
 * Dart, under Robolectric. Each test acts as the Dart side through the engine's messenger. A call
 * on "e_kyc_sdk" should start the SDK identity activity for result, with request code 1 and a
 * fixed set of extras. A result delivered back to that launch should reach Dart as one
 * "result_eKyc" call carrying a single delimited string. JUnit builds a new instance per test
 * method, so the activity, its launches and its sent calls never carry over between tests.
 */
package com.zenmenia.mobilecustomer;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Holds the real files that the fake SDK result points at; the rule deletes them after each
     * test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * setup() runs create, start and resume, so everything onCreate registers (channel handlers,
     * the notification channel) exists before the first call.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    /**
     * The test uses this messenger as Dart: call(channel, method, args) returns the activity's
     * answer, and sent(channel) lists the calls the activity made towards Dart.
     */
    private final BinaryMessenger dart = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();

    /**
     * Flattens the extras into a map so a whole launch is compared in one assertEquals; an intent
     * without extras gives a null bundle and fails here.
     */
    private static Map<String, Object> extras(Intent intent) {
        Map<String, Object> map = new HashMap<>();
        Bundle bundle = intent.getExtras();
        for (String key : bundle.keySet()) map.put(key, bundle.get(key));
        return map;
    }

    /**
     * Extras every launch carries; only DOCUMENT_TYPE varies, 1 for start_eKyc and 5 for the chip
     * card. Map equality also compares value types, so an Integer 2 would not match a Long 2.
     */
    private static Map<String, Object> launchExtras(int documentType) {
        Map<String, Object> map = new HashMap<>();
        map.put("DOCUMENT_TYPE", documentType);
        map.put("VERSION_SDK", 2);
        map.put("IS_SHOW_TUTORIAL", true);
        map.put("CAMERA_POSITION_FOR_PORTRAIT", 0);
        map.put("CHECK_LIVENESS_FACE", 1);
        map.put("IS_ENABLE_GOT_IT", true);
        map.put("IS_CHECK_MASKED_FACE", true);
        map.put("IS_CHECK_LIVENESS_CARD", true);
        map.put("IS_VALIDATE_POSTCODE", true);
        map.put("CHALLENGE_CODE", "AcmeCredit");
        map.put("LANGUAGE_SDK", "vi");
        map.put("TYPE_VALIDATE_DOCUMENT", 1);
        return map;
    }

    /**
     * Pops the next activity started for result and checks its request code and target class. Each
     * call consumes one entry, so a second call for the same launch gets null.
     */
    private ShadowActivity.IntentForResult started() {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        assertEquals("com.telviren.idg.sdk.activity.VnptIdentityActivity", started.intent.getComponent().getClassName());
        return started;
    }

    @Test public void flavorAnswersProductToAnyMethod() {
        // StartApp calls this channel with the method name "flavor", and this test expects the
        // same answer for "getFlavor", so the reply must not depend on the method name.
        assertEquals("success Product", dart.call("flavor", "getFlavor", null).toString());
    }

    @Test public void startEkycPassesTokensAndSdkOptions() {
        // The three list items map in order onto TOKEN_ID, TOKEN_KEY and ACCESS_TOKEN.
        dart.call("e_kyc_sdk", "start_eKyc", List.of("id", "key", "access"));
        Map<String, Object> expected = launchExtras(1);
        expected.put("TOKEN_ID", "id");
        expected.put("TOKEN_KEY", "key");
        expected.put("ACCESS_TOKEN", "access");
        assertEquals(expected, extras(started().intent));
    }

    /**
     * The chip variant differs from the base launch in two ways only: DOCUMENT_TYPE 5 and the
     * added IS_ENABLE_SCAN_QR flag.
     */
    @Test public void startEkycCccdChipUsesTheChipCardAndQrScan() {
        dart.call("e_kyc_sdk", "start_eKyc_cccd_chip", List.of("id", "key", "access"));
        Map<String, Object> expected = launchExtras(5);
        expected.put("IS_ENABLE_SCAN_QR", true);
        expected.put("TOKEN_ID", "id");
        expected.put("TOKEN_KEY", "key");
        expected.put("ACCESS_TOKEN", "access");
        assertEquals(expected, extras(started().intent));
    }

    /**
     * With two arguments not even the first two tokens are added, so the extras equal the base
     * launch exactly.
     */
    @Test public void fewerThanThreeArgumentsStartWithoutTokens() {
        dart.call("e_kyc_sdk", "start_eKyc", List.of("id", "key"));
        assertEquals(launchExtras(1), extras(started().intent));
    }

    private File file(String name, String content) throws Exception {
        File file = folder.newFile(name);
        // Uses the default charset, the same one the Base64 comparisons use through getBytes, so
        // the bytes round-trip.
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    /**
     * Near, front and rear point at real files so they can be read and encoded, while the far
     * portrait names a path with no file behind it.
     */
    private Intent sdkResult() throws Exception {
        Intent data = new Intent();
        data.putExtra("INFO_RESULT", "{\"name\":\"A\"}");
        data.putExtra("PORTRAIT_NEAR_IMAGE", file("near.jpg", "near face").getPath());
        data.putExtra("PORTRAIT_FAR_IMAGE", "/far.jpg");
        data.putExtra("FRONT_IMAGE_FULL", file("front.jpg", "front card").getPath());
        data.putExtra("REAR_IMAGE_FULL", file("rear.jpg", "rear card").getPath());
        data.putExtra("LIVENESS_CARD_FRONT_RESULT", "front ok");
        data.putExtra("COMPARE_RESULT", "match");
        return data;
    }

    @Test public void sdkResultIsSentToDartWithTheImagesInBase64() throws Exception {
        // An empty argument list is enough to trigger a launch; tokens play no part in the result
        // path.
        dart.call("e_kyc_sdk", "start_eKyc", List.of());
        Intent data = sdkResult();
        shadowOf(activity).receiveResult(started().intent, Activity.RESULT_OK, data);

        List<MethodCall> sent = dart.sent("e_kyc_sdk");
        assertEquals(1, sent.size());
        assertEquals("result_eKyc", sent.get(0).method);
        // Layout: the INFO_RESULT JSON first, then "|||"-separated key~~~value pairs. Split limit
        // 2 keeps any "~~~" inside a value, e.g. "strPathFace~~~/far.jpg" gives key strPathFace
        // and value /far.jpg.
        String[] parts = ((String) sent.get(0).arguments).split("\\|\\|\\|");
        assertEquals("{\"name\":\"A\"}", parts[0]);
        Map<String, String> values = new HashMap<>();
        for (int i = 1; i < parts.length; i++) {
            String[] pair = parts[i].split("~~~", 2);
            values.put(pair[0], pair[1]);
        }
        // The count is taken after the map merges repeated keys, so 17 means 17 distinct keys.
        assertEquals(17, values.size());
        assertArrayEquals("front card".getBytes(), Base64.decode(values.get("strLiveNessCardFront"), Base64.DEFAULT));
        assertArrayEquals("rear card".getBytes(), Base64.decode(values.get("strLiveNessCardBack"), Base64.DEFAULT));
        assertArrayEquals("near face".getBytes(), Base64.decode(values.get("strLiveNessFace"), Base64.DEFAULT));
        // The far portrait and the card front path travel as plain text, so the front file is sent
        // both encoded and as a path.
        assertEquals("/far.jpg", values.get("strPathFace"));
        assertEquals(data.getStringExtra("FRONT_IMAGE_FULL"), values.get("strPathCardFront"));
        // One LIVENESS_CARD_FRONT_RESULT extra is sent under two different keys.
        assertEquals("front ok", values.get("strPathlivenessCardFontResult"));
        assertEquals("front ok", values.get("strLivenNessCardFrontResult"));
        assertEquals("match", values.get("strCompareResult"));
        // An extra missing from the result intent is sent as the text "null", not left out.
        assertEquals("null", values.get("strQRCode"));
    }

    @Test public void nothingIsSentWhenCancelledAndAMissingImageIsSentAsNull() throws Exception {
        dart.call("e_kyc_sdk", "start_eKyc", List.of());
        Intent launch = started().intent;
        Intent data = sdkResult();
        shadowOf(activity).receiveResult(launch, Activity.RESULT_CANCELED, data);
        assertTrue(dart.sent("e_kyc_sdk").isEmpty());
        // Without the rear path the back image has nothing to read; it becomes "null", while the
        // entries around it keep their places.
        data.removeExtra("REAR_IMAGE_FULL");
        shadowOf(activity).receiveResult(launch, Activity.RESULT_OK, data);
        String sent = (String) dart.sent("e_kyc_sdk").get(0).arguments;
        // The whole string is the failure message. The substring also fixes the order: the back
        // entry directly precedes the face entry.
        assertTrue(sent, sent.contains("|||strLiveNessCardBack~~~null|||strLiveNessFace~~~bmVhciBmYWNl"));
    }

    @Test public void onCreateRegistersTheNotificationChannel() {
        // getNotificationChannel gives null for an unknown id, so a channel that was never
        // registered fails with a NullPointerException rather than an assertion message.
        NotificationChannel channel = activity.getSystemService(NotificationManager.class)
                .getNotificationChannel("SHB_Finance_Sale_NormalNotification");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertEquals("Thông báo của AcmeCredit", channel.getDescription());
    }
}
