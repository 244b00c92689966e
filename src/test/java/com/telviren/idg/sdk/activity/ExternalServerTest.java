/*
 * Checks that with IS_USE_EXTERNAL_SERVER the upload, card liveness and OCR calls go to the URL_*
 * extras rather than to CHANGE_BASE_URL. The activity is built only so it reads those extras. The
 * test then saves a small bitmap as front_full, calls IdgApi directly and reads the paths and
 * query the server recorded. tearDown clears the static useExternalServer flag and restores
 * IdgApi.baseUrl so later tests go back to the base URL.
 */
package com.telviren.idg.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.Settings;

import app.idcapture.GlobalState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sdk.result.IdgApi;
import stubs.server.EkycServer;
import util.FileUtils;

/** With IS_USE_EXTERNAL_SERVER the calls go to the URL_* extras, not to the base URL. */
@RunWith(RobolectricTestRunner.class)
public class ExternalServerTest {

    /**
     * Read before the activity applies CHANGE_BASE_URL, so tearDown can restore it.
     */
    private final String baseUrl = IdgApi.baseUrl;
    private EkycServer server;

    @After
    public void tearDown() {
        server.stop();
        GlobalState.useExternalServer = false;
        IdgApi.baseUrl = baseUrl;
    }

    @Test
    public void callsGoToTheServiceUrlsFromTheIntent() throws Exception {
        server = EkycServer.start(0);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "d1");
        // Nothing listens on the base URL, so a call that misses its override fails.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VnptOcrActivity.class)
                .putExtra("CHANGE_BASE_URL", "http://127.0.0.1:1")
                .putExtra("IS_USE_EXTERNAL_SERVER", true)
                .putExtra("CHALLENGE_CODE", "c7")
                .putExtra("URL_UPLOAD_IMAGE", server.url() + "/file-service/v1/addFile")
                .putExtra("URL_LIVENESS_CARD", server.url() + "/ai/v1/card/liveness")
                .putExtra("URL_OCR", server.url() + "/ai/v1/ocr/id");
        VnptOcrActivity activity = Robolectric.buildActivity(VnptOcrActivity.class, intent).setup().get();
        // uploadFrontImage is given the name this file is saved under, so the file has to be
        // written before the call.
        FileUtils.saveBitmap(activity, Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), "front_full");

        // The upload's return value is passed straight into cardLiveness; all three calls run on
        // this thread, so the server's count can be checked right after.
        IdgApi.cardLiveness(IdgApi.uploadFrontImage(activity, "front_full"));
        IdgApi.ocrId();

        assertEquals(3, server.received.size());
        assertEquals("/file-service/v1/addFile", server.received.get(0).path);
        assertEquals("/ai/v1/card/liveness", server.received.get(1).path);
        assertEquals("/ai/v1/ocr/id", server.received.get(2).path);
        // CHALLENGE_CODE reaches the OCR call as its query string, challenge_code=c7.
        assertEquals("challenge_code=c7", server.received.get(2).query);
    }
}
