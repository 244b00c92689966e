/*
 * Checks the HTTP calls of IdgApi against a local EkycServer, which records each request's path,
 * query, headers, fields, status and answer. setUp resets the GlobalState and IdgApi statics
 * before every test, because the calls read those shared fields and earlier tests leave them
 * changed. Uploads return a hash and IdgApi also keeps it in static image fields; later AI calls
 * send those stored hashes, so the call order in a test decides what each request carries. image()
 * writes files at the paths FileUtils gives for a named capture.
 */
package sdk.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import app.idcapture.DocumentType;
import app.idcapture.GlobalState;
import app.idcapture.LivenessMode;

import com.telviren.idg.sdk.activity.BaseIdgActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.server.EkycServer;
import util.FileUtils;

/** The calls of IdgApi against the stand-in server, with GlobalState set as BaseIdgActivity sets it. */
@RunWith(RobolectricTestRunner.class)
public class IdgApiTest {

    private EkycServer server;
    private Context context;

    @Before
    public void setUp() throws IOException {
        // Port 0 picks a free port for each test; tearDown stops the server again.
        server = EkycServer.start(0);
        context = RuntimeEnvironment.getApplication();
        // The id stored here, "a1b2c3", is what the tests expect in the mac-address header and in
        // the session id.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        GlobalState.androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        GlobalState.packageName = context.getPackageName();
        GlobalState.accessToken = "Bearer access";
        GlobalState.tokenId = "token-id";
        GlobalState.tokenKey = "token-key";
        GlobalState.watermarkToken = "YOUR_SECRET_KEY";
        GlobalState.challengeCode = "ch42";
        // Empty here; the face test sets it to a near-face hash and expects that hash to replace
        // the card front in the compare call.
        GlobalState.hashImageCompare = "";
        GlobalState.stepId = 3;
        GlobalState.clientSession = "";
        // Cleared so that only the card test adds its X-Partner header pair.
        GlobalState.headerKey = null;
        GlobalState.headerValue = null;
        GlobalState.turnOffCallService = false;
        GlobalState.enableAuthenticate = false;
        GlobalState.documentType = DocumentType.IDENTITY_CARD.getValue();
        // A whole number of seconds; the failure test lowers it to 1 to reach a timeout quickly.
        GlobalState.apiTimeoutSeconds = 60;
        // These two values are expected in the requests as the text "0.12,0.41".
        BaseIdgActivity.cropParams = new double[]{0.12, 0.41};
        IdgApi.baseUrl = server.url();
        // Cleared so each test starts without a session id, and the session seen in a test is
        // built within it.
        IdgApi.clientSession = "";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void cardCallsSendTheUploadedHashesWithTheHeadersAndOneSession() throws Exception {
        // PASSPORT is expected to send type 5, IDENTITY_CARD_CHIP type 9, and IDENTITY_CARD no
        // type at all.
        GlobalState.documentType = DocumentType.PASSPORT.getValue();
        GlobalState.validatePostcode = true;
        GlobalState.headerKey = "X-Partner";
        GlobalState.headerValue = "p1";
        image("front_full", "front");
        image("rear_full", "rear");

        // server.received follows this order: 0 front upload, 1 card liveness, 2 back upload, 3
        // OCR of both sides, 4 front-only OCR.
        String front = IdgApi.uploadFrontImage(context, "front_full");
        IdgApi.cardLiveness(front);
        String rear = IdgApi.uploadBackImage(context, "rear_full");
        IdgApi.ocrId();
        IdgApi.ocrFrontId(-1);

        EkycServer.Received upload = server.received.get(0);
        assertEquals("/file-service/v1/addFile", upload.path);
        // The multipart boundary changes per request, so only the prefix is compared.
        assertTrue(upload.headers.get("Content-Type").startsWith("multipart/form-data; boundary="));
        // The file field is the capture name plus ".jpg"; title and description are fixed texts
        // for the front upload.
        assertEquals("front_full.jpg", upload.fields.get("file"));
        assertEquals("ocr front", upload.fields.get("title"));
        assertEquals("ocr front old type", upload.fields.get("description"));
        assertFalse(front.isEmpty());
        assertEquals(front, IdgApi.frontImage);
        assertEquals(rear, IdgApi.backImage);

        EkycServer.Received liveness = server.received.get(1);
        assertEquals("/ai/v1/card/liveness", liveness.path);
        assertEquals("challenge_code=ch42", liveness.query);
        assertEquals("application/json; charset=utf-8", liveness.headers.get("Content-Type"));
        assertEquals("p1", liveness.headers.get("X-Partner"));
        // Every request so far must carry the token, device and authorization headers and get 200;
        // the server's answer is the failure message.
        for (EkycServer.Received r : server.received) {
            assertEquals("Bearer access", r.headers.get("Authorization"));
            assertEquals("a1b2c3", r.headers.get("mac-address"));
            assertEquals("token-id", r.headers.get("Token-id"));
            assertEquals("token-key", r.headers.get("Token-key"));
            assertEquals(r.answer, 200, r.status);
        }
        // The same session string must reappear unchanged in the both-sides OCR and again after a
        // new front upload.
        String session = (String) liveness.fields.get("client_session");
        assertTrue(session, session.matches("ANDROID_\\w+_35_Device_3\\.4\\.5\\.1_a1b2c3_\\d+_" + context.getPackageName()));
        // The type is 5 for the passport, and step_id is taken from GlobalState.stepId.
        assertFields(liveness, "img", front, "type", 5, "crop_param", "0.12,0.41", "token", "YOUR_SECRET_KEY", "step_id", 3);
        assertFields(server.received.get(3), "img_front", front, "img_back", rear, "type", 5,
                "validate_postcode", true, "client_session", session);
        assertEquals("/ai/v1/ocr/id/front", server.received.get(4).path);
        // The front-only OCR sends the type given as its argument, -1, not the document type.
        assertFields(server.received.get(4), "img_front", front, "type", -1, "crop_param", "0.12,0.41");

        // A new front upload starts a new run: the back hash is gone, the session id stays.
        GlobalState.documentType = DocumentType.IDENTITY_CARD_CHIP.getValue();
        // Request 5 is this upload and request 6 the OCR that follows it.
        IdgApi.uploadFrontImage(context, "front_full");
        IdgApi.ocrId();
        EkycServer.Received ocr = server.received.get(6);
        assertFalse(ocr.fields.containsKey("img_back"));
        assertFields(ocr, "type", 9, "client_session", session);
        // An ID card sends no type.
        GlobalState.documentType = DocumentType.IDENTITY_CARD.getValue();
        // Request 7, checked only for its missing type field.
        IdgApi.cardLiveness(front);
        assertFalse(server.received.get(7).fields.containsKey("type"));
    }

    @Test
    public void faceCallsSendTheFaceHashesTheIdentityFlowStores() throws Exception {
        image("front_full", "front");
        image("portrait_full", "portrait");
        IdgApi.resetState();
        // Indexes here: 0 front upload, 1 far, 2 near, 3 the 3D report; the AI calls start at 4.
        IdgApi.uploadFrontImage(context, "front_full");
        // As VnptIdentityActivity.onFaceImagesReady stores them.
        IdgApi.farImage = IdgApi.uploadFile(image("far", "far face"), "far_portrait");
        IdgApi.nearImage = IdgApi.uploadFile(image("near", "near face"), "near_portrait");
        IdgApi.scan3dData = IdgApi.uploadFile(image("scan", "3d report"), "3d_portrait");
        assertEquals("3d_portrait.jpg", server.received.get(3).fields.get("file"));

        // At the iBETA level, liveness-3d goes to /ai/v1/face/liveness-3d; at STANDARD, the paths
        // gain a /standard prefix.
        GlobalState.livenessLevel = LivenessMode.iBETA.getValue();
        IdgApi.faceLiveness3d();
        IdgApi.compareFaces();
        IdgApi.faceMask();
        GlobalState.livenessLevel = LivenessMode.STANDARD.getValue();
        IdgApi.faceLiveness3d();
        IdgApi.faceLiveness();
        assertFields(server.received.get(4), "far_img", IdgApi.farImage, "near_img", IdgApi.nearImage,
                "scan3d", IdgApi.scan3dData, "token", "YOUR_SECRET_KEY", "step_id", 3);
        assertEquals("/ai/v1/face/liveness-3d", server.received.get(4).path);
        assertEquals("/ai/v1/face/compare", server.received.get(5).path);
        assertFields(server.received.get(5), "img_front", IdgApi.frontImage, "img_face", IdgApi.farImage);
        assertEquals("/ai/v1/face/mask", server.received.get(6).path);
        assertFields(server.received.get(6), "img", IdgApi.farImage);
        // The mask call sends the far-face hash alone, with no face box.
        assertFalse(server.received.get(6).fields.containsKey("face_bbox"));
        assertEquals("/ai/v1/standard/face/liveness-3d", server.received.get(7).path);
        assertEquals("/ai/v1/standard/face/liveness", server.received.get(8).path);
        assertFields(server.received.get(8), "img", IdgApi.farImage);

        // The single portrait wins over the far one; HASH_IMAGE_COMPARE replaces the card front.
        IdgApi.faceImage = IdgApi.uploadCapturedFile(context, "portrait_full");
        GlobalState.hashImageCompare = IdgApi.nearImage;
        // Authentication mode is expected to drop the Token-id and Token-key headers, as checked
        // on the general compare.
        GlobalState.enableAuthenticate = true;
        IdgApi.compareFaces();
        IdgApi.compareFacesGeneral();
        assertFields(server.received.get(10), "img_front", IdgApi.nearImage, "img_face", IdgApi.faceImage);
        EkycServer.Received general = server.received.get(11);
        assertEquals("/ai/v1/face/compare-general", general.path);
        assertFields(general, "img_face1", IdgApi.nearImage, "img_face2", IdgApi.faceImage, "thres_level", "normal");
        // Authentication mode leaves the token pair out.
        assertFalse(general.headers.containsKey("Token-id") || general.headers.containsKey("Token-key"));
        for (EkycServer.Received r : server.received) {
            assertEquals(r.answer, 200, r.status);
        }
    }

    @Test
    public void turnedOffServiceSkipsTheNetwork() throws Exception {
        // With the service turned off every call returns null, uploads included, and the server
        // records nothing.
        GlobalState.turnOffCallService = true;
        assertNull(IdgApi.uploadFile(image("far", "far face"), "far_portrait"));
        assertNull(IdgApi.uploadFrontImage(context, "front_full"));
        assertNull(IdgApi.uploadBackImage(context, "rear_full"));
        assertNull(IdgApi.cardLiveness("h"));
        assertNull(IdgApi.ocrId());
        assertNull(IdgApi.ocrFrontId(-1));
        assertNull(IdgApi.compareFaces());
        assertNull(IdgApi.compareFacesGeneral());
        assertNull(IdgApi.faceMask());
        assertNull(IdgApi.faceLiveness());
        assertNull(IdgApi.faceLiveness3d());
        assertTrue(server.received.isEmpty());
    }

    @Test
    public void failedAnswersGiveNoHashOrThrow() throws Exception {
        String far = image("far", "far face");
        image("front_full", "front");
        // Not JSON (the stand-in's 404 page): no hash, and the AI call hands the text back.
        IdgApi.baseUrl = server.url() + "/elsewhere";
        assertEquals("", IdgApi.uploadFile(far, "far_portrait"));
        assertEquals("", IdgApi.uploadCapturedFile(context, "front_full"));
        assertTrue(IdgApi.faceMask().startsWith("Not found"));

        // Once stopped, the port refuses connections, and both upload and AI calls let
        // ConnectException escape instead of returning.
        server.stop();
        IdgApi.baseUrl = server.url();
        assertThrows(ConnectException.class, () -> IdgApi.uploadFile(far, "far_portrait"));
        assertThrows(ConnectException.class, () -> IdgApi.cardLiveness("h"));

        // A server that takes the connection but never answers: the call times out.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            IdgApi.baseUrl = "http://127.0.0.1:" + silent.getLocalPort();
            GlobalState.apiTimeoutSeconds = 1;
            assertThrows(InterruptedIOException.class, () -> IdgApi.uploadCapturedFile(context, "front_full"));
            assertThrows(InterruptedIOException.class, IdgApi::ocrId);
        }
    }

    /** Writes a capture where FileUtils keeps the named image; returns its path. */
    private String image(String name, String content) throws IOException {
        // Uses the same path FileUtils gives the upload calls for this capture name, so
        // uploadFrontImage(context, "front_full") reads the file written for "front_full".
        File file = new File(FileUtils.getImagePath(context, name));
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    /**
     * Arguments alternate field name and value. Values are compared with equals, so the type
     * matters: 5 matches an Integer field but not the text "5". The path and field name make up
     * the failure message.
     */
    private static void assertFields(EkycServer.Received r, Object... expected) {
        for (int i = 0; i < expected.length; i += 2) {
            assertEquals(r.path + " " + expected[i], expected[i + 1], r.fields.get((String) expected[i]));
        }
    }
}
