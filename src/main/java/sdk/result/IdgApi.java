/*
 * Sends captured identity-document and face images to a remote verification service over HTTPS
 * with a pinned certificate, and returns the service's replies as text. The two upload paths post
 * an image file as multipart form data and keep the hash the service returns in static fields. The
 * analysis calls (OCR, card and face liveness, face comparison, mask check) read those fields and
 * GlobalState settings, wrap them in a JSON body and send it through buildRequest. The static hash
 * fields and clientSession are shared by all callers, so a run starts with uploadFrontImage, which
 * resets them, then uploadBackImage, then the analysis calls. Each network method returns null
 * without contacting the server when GlobalState.turnOffCallService is set, and otherwise blocks
 * in execute, so it must run off Android's main thread.
 */
package sdk.result;

import android.content.Context;
import android.os.Build;

import app.idcapture.DocumentType;
import app.idcapture.GlobalState;
import app.idcapture.LivenessMode;

import com.telviren.idg.sdk.activity.BaseIdgActivity;

import okhttp3.CertificatePinner;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import util.FileUtils;
import util.ServiceUrls;
import util.ViewUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Raw HTTP API calls to the backend or to the service URLs configured in {@link ServiceUrls}.
 */
public abstract class IdgApi {

    /**
     * Media type given to RequestBody.create for each JSON body. OkHttp sends it as the body's
     * content type.
     */
    public static final MediaType jsonType = MediaType.get("application/json; charset=utf-8");
    /**
     * Prefix for every default endpoint path below. It is public and mutable, so assigning it
     * redirects each call that has no usable external URL. The pinner in each call is registered
     * for one fixed host name, and OkHttp checks pins only for hosts that match a registered
     * pattern.
     */
    public static String baseUrl = "https://api.ekyc-service.example";
    /**
     * Registered with the CertificatePinner in each network call. OkHttp fails the connection to
     * the pinned host when no certificate in the presented chain hashes to this value.
     */
    public static String certPin = "sha256/AxKqc1KojuWgLiQX2SMep8hASsxhL/2mrMBcEtvbk1Q=";
    /**
     * Cached session id sent as client_session in every JSON body. While it is empty,
     * getClientSession builds a new one on its next call.
     */
    public static String clientSession = "";

    /**
     * Hash returned by the front upload, which uploadFrontImage stores here. It is read by ocrId
     * and ocrFrontId, and by compareFaces when hashImageCompare is empty. An empty value means no
     * usable hash came back.
     */
    public static String frontImage = "";
    /**
     * Hash returned by the back upload. ocrId sends it only when it is non-empty.
     */
    public static String backImage = "";
    /**
     * No method here assigns a face hash except resetState, so callers set it before the face
     * calls. When it is empty, those calls fall back to farImage.
     */
    public static String faceImage = "";
    public static String nearImage = "";
    /**
     * Unlike its neighbours it has no initializer, so it is null until resetState runs or another
     * caller assigns it.
     */
    public static String farImage;
    /**
     * Sent as scan3d by faceLiveness3d alongside the near and far hashes. Nothing here fills it
     * except resetState clearing it.
     */
    public static String scan3dData = "";

    /**
     * Clears every captured image hash and the 3D scan data before a new capture run. The client
     * session is not cleared. It is restored from GlobalState.clientSession, so the session id built
     * by getClientSession survives a reset and is rebuilt only when clientSession is empty.
     */
    public static void resetState() {
        frontImage = "";
        backImage = "";
        faceImage = "";
        clientSession = GlobalState.clientSession;
        nearImage = "";
        // After the first reset farImage is "" rather than null, so later JSON bodies carry the
        // key instead of dropping it.
        farImage = "";
        scan3dData = "";
    }

    /**
     * Builds the POST for every JSON analysis call. Header values are read from GlobalState at
     * build time, so a change there takes effect on the next request.
     */
    public static Request buildRequest(URL url, RequestBody requestBody) {
        // OkHttp rejects a null header value, so accessToken and androidId must be set before any
        // request is built.
        Request.Builder builder = new Request.Builder()
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", GlobalState.accessToken)
                .addHeader("mac-address", GlobalState.androidId)
                .url(url)
                .post(requestBody);
        // The token pair is added only while enableAuthenticate is false. Once it is true, requests go
        // out without Token-id and Token-key.
        if (!GlobalState.enableAuthenticate) {
            builder.addHeader("Token-id", GlobalState.tokenId)
                    .addHeader("Token-key", GlobalState.tokenKey);
        }
        // This adds one extra header whose name is headerKey and whose value is headerValue.
        // It is added only when both are non-empty, because an empty header name would be rejected
        // when the request is built.
        if (!ViewUtils.isEmpty(GlobalState.headerKey) && !ViewUtils.isEmpty(GlobalState.headerValue)) {
            builder.addHeader(GlobalState.headerKey, GlobalState.headerValue);
        }
        return builder.build();
    }

    /**
     * Same headers as buildRequest except Content-Type, which is left out so that OkHttp takes it
     * from the multipart body, including its boundary. Both upload methods use it.
     */
    public static Request buildMultipartRequest(URL url, RequestBody requestBody) {
        Request.Builder builder = new Request.Builder()
                .addHeader("Authorization", GlobalState.accessToken)
                .addHeader("mac-address", GlobalState.androidId)
                .url(url)
                .post(requestBody);
        // Same token rule as buildRequest. Token-id and Token-key are sent only while
        // enableAuthenticate is false.
        if (!GlobalState.enableAuthenticate) {
            builder.addHeader("Token-id", GlobalState.tokenId)
                    .addHeader("Token-key", GlobalState.tokenKey);
        }
        if (!ViewUtils.isEmpty(GlobalState.headerKey) && !ViewUtils.isEmpty(GlobalState.headerValue)) {
            builder.addHeader(GlobalState.headerKey, GlobalState.headerValue);
        }
        return builder.build();
    }

    /**
     * Returns null when turnOffCallService is set, which skips the network entirely. It returns "" when the
     * response has no usable hash, and the hash string otherwise. Callers must handle both null
     * and "". Network failures propagate as exceptions thrown from execute().
     */
    public static String uploadFile(String imagePath, String filename) throws IOException, JSONException {
        // Checked before the file or client is touched, so a disabled service never reads the
        // image.
        if (GlobalState.turnOffCallService)
            return null;

        // The file is not checked here. OkHttp opens it only while writing the request, so a
        // missing path surfaces as an IOException from execute.
        File file = new File(imagePath);

        // A new pinner and client are built on every call, so changes to certPin or the timeout
        // apply to the next upload.
        CertificatePinner certificatePinner = new CertificatePinner.Builder()
                .add("api.ekyc-service.example", certPin)
                .build();

        // Each timeout is apiTimeoutSeconds converted to milliseconds in long arithmetic, for
        // example 30 gives 30000 ms for the whole call and for each connect, read and write phase.
        // A value of 0 means no timeout in OkHttp.
        OkHttpClient client = new OkHttpClient().newBuilder()
                .certificatePinner(certificatePinner)
                .callTimeout(GlobalState.apiTimeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .connectTimeout(GlobalState.apiTimeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .readTimeout(GlobalState.apiTimeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .writeTimeout(GlobalState.apiTimeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .build();

        // A form with the image under part name "file" and the file name plus ".jpg", for example
        // "front" becomes "front.jpg". The title and description parts are fixed text and do not
        // depend on which side is uploaded.
        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", filename + ".jpg", RequestBody.create(MediaType.get("image/jpg"), file))
                .addFormDataPart("title", "ocr front")
                .addFormDataPart("description", "ocr front old type")
                .build();

        URL url;
        // The configured service URL is used only when useExternalServer is set and the URL is non-empty.
        // Otherwise the default file-service path under baseUrl is used. The same rule picks the
        // endpoint in every call below.
        if (GlobalState.useExternalServer && !ViewUtils.isEmpty(ServiceUrls.uploadUrl)) {
            url = new URL(ServiceUrls.uploadUrl);
        } else {
            url = new URL(baseUrl + "/file-service/v1/addFile");
        }
        Request request = buildMultipartRequest(url, requestBody);
        // Starts as "", so a response without a body returns "".
        String hash = "";
        // The status code is not examined; the result depends only on the body shape.
        Response response = client.newCall(request).execute();
        try {
            if (response.body() != null) {
                // The raw body is read into hash first, so a body that is not JSON makes the next
                // line throw and is handled by the catch below.
                hash = response.body().string();
                JSONObject object = new JSONObject(hash);
                // A body such as {"object":{"hash":"abc"}} yields "abc". With "object" missing,
                // the else branch sets "". With "object" present but no "hash" key, getString
                // throws JSONException and the catch sets "".
                if (object.has("object") && object.getJSONObject("object") != null && object.getJSONObject("object").getString("hash") != null) {
                    hash = object.getJSONObject("object").getString("hash");
                } else {
                    hash = "";
                }
            }
        } catch (JSONException e1) {
            // Parse failures are logged and turned into "" rather than thrown, so callers see a
            // failed upload only as an empty hash.
            e1.printStackTrace();
            hash = "";
        }
        return hash;
    }

    /**
     * Uploads the file stored under filename in the app's file area (FileUtils.getImagePath). Null,
     * "" and exceptions are returned or thrown as in uploadFile.
     */
    public static String uploadCapturedFile(Context context, String filename) throws IOException {
        if (GlobalState.turnOffCallService)
            return null;
        // The name is resolved to a full path inside the app's storage, so callers pass the same
        // name they saved the capture under.
        String path = FileUtils.getImagePath(context, filename);
        File file = new File(path);
        CertificatePinner certificatePinner = new CertificatePinner.Builder()
                .add("api.ekyc-service.example", certPin)
                .build();
        OkHttpClient client = new OkHttpClient().newBuilder()
                .certificatePinner(certificatePinner)
                .callTimeout(GlobalState.apiTimeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .connectTimeout(GlobalState.apiTimeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .readTimeout(GlobalState.apiTimeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .writeTimeout(GlobalState.apiTimeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .build();
        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", filename + ".jpg", RequestBody.create(MediaType.get("image/jpg"), file))
                .addFormDataPart("title", "ocr front")
                .addFormDataPart("description", "ocr front old type")
                .build();
        URL url;
        if (GlobalState.useExternalServer && !ViewUtils.isEmpty(ServiceUrls.uploadUrl)) {
            url = new URL(ServiceUrls.uploadUrl);
        } else {
            url = new URL(baseUrl + "/file-service/v1/addFile");
        }
        Request request = buildMultipartRequest(url, requestBody);
        String hash = "";
        // As in uploadFile, the status code is ignored and only the body decides the result.
        Response response = client.newCall(request).execute();
        try {
            if (response.body() != null) {
                hash = response.body().string();
                JSONObject object = new JSONObject(hash);
                // There is no has("object") check here, but a missing key makes getJSONObject
                // throw JSONException, which the catch turns into "", the same result as
                // uploadFile.
                if (object.getJSONObject("object") != null && object.getJSONObject("object").getString("hash") != null) {
                    hash = object.getJSONObject("object").getString("hash");
                } else {
                    hash = "";
                }
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
            hash = "";
        }
        return hash;
    }

    /**
     * Starts a new capture run. The returned hash is kept in frontImage for the OCR and compare
     * calls.
     */
    public static String uploadFrontImage(Context context, String filename) throws IOException {
        if (GlobalState.turnOffCallService)
            return null;
        // resetState also restores clientSession from GlobalState.clientSession, so calls after this one reuse the
        // existing session id.
        resetState();
        // resetState has already cleared the hashes, so if the upload throws, frontImage stays ""
        // and the earlier run's hashes are gone.
        frontImage = uploadCapturedFile(context, filename);
        return frontImage;
    }

    /**
     * Does not reset state, so it must follow uploadFrontImage in the same run. When turnOffCallService is
     * set it returns null and leaves backImage untouched.
     */
    public static String uploadBackImage(Context context, String filename) throws IOException {
        if (GlobalState.turnOffCallService)
            return null;
        // Overwrites only backImage, so the front hash from this run is kept for ocrId.
        backImage = uploadCapturedFile(context, filename);
        return backImage;
    }

    /**
     * Sends the face hash for liveness. Returns the raw response body as a string, "" when there
     * is no body, or null when turnOffCallService is set.
     */
    public static String faceLiveness() throws IOException, org.json.JSONException {
        if (GlobalState.turnOffCallService)
            return null;
        // Same pinning and timeout setup as in the upload methods, rebuilt per call.
        CertificatePinner certificatePinner = new CertificatePinner.Builder()
                .add("api.ekyc-service.example", certPin)
                .build();
        OkHttpClient client = new OkHttpClient()
                .newBuilder()
                .certificatePinner(certificatePinner)
                .callTimeout(GlobalState.apiTimeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .connectTimeout(GlobalState.apiTimeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .readTimeout(GlobalState.apiTimeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .writeTimeout(GlobalState.apiTimeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .build();

        URL url;
        // The external liveness URL is shared with faceLiveness3d, so an external server receives
        // both 2D and 3D requests at the same address.
        if (GlobalState.useExternalServer && !ViewUtils.isEmpty(ServiceUrls.livenessFaceUrl)) {
            // challengeCode is appended without URL encoding, so it must contain only characters
            // that are valid in a query string.
            url = new URL(ServiceUrls.livenessFaceUrl + "?challenge_code=" + GlobalState.challengeCode);
        } else {
            // Only a livenessLevel equal to the iBETA value selects the /ai/v1/face/liveness path.
            // Any other value, including an unset one, selects the standard path.
            if (GlobalState.livenessLevel == LivenessMode.iBETA.getValue()) {
                url = new URL(baseUrl + "/ai/v1/face/liveness?challenge_code=" + GlobalState.challengeCode);
            } else {
                url = new URL(baseUrl + "/ai/v1/standard/face/liveness?challenge_code=" + GlobalState.challengeCode);
            }
        }
        JSONObject object = new JSONObject();
        // Uses the face hash when it is non-empty, otherwise the far image hash from the 3D
        // capture.
        object.put("img", (!ViewUtils.isEmpty(faceImage)) ? faceImage : farImage);
        object.put("token", GlobalState.watermarkToken);
        // The first JSON call of a run with an empty clientSession builds and caches the session
        // id here.
        object.put("client_session", getClientSession());
        object.put("step_id", GlobalState.stepId);
        RequestBody requestBody = RequestBody.create(jsonType, object.toString());
        Request request = buildRequest(url, requestBody);
        String faceLiveness = "";
        // Any body is returned as text whatever the status, so callers must parse error replies as
        // well as successful ones.
        Response response = client.newCall(request).execute();
        if (response.body() != null) {
            faceLiveness = response.body().string();
        }
        return faceLiveness;
    }

    /**
     * imageHash is sent as-is in "img". The return contract matches faceLiveness.
     */
    public static String cardLiveness(String imageHash) throws IOException, org.json.JSONException {
        if (GlobalState.turnOffCallService)
            return null;
        CertificatePinner certificatePinner = new CertificatePinner.Builder()
                .add("api.ekyc-service.example", certPin)
                .build();
        OkHttpClient client = new OkHttpClient()
                .newBuilder()
                .certificatePinner(certificatePinner)
                .callTimeout(GlobalState.apiTimeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .connectTimeout(GlobalState.apiTimeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .readTimeout(GlobalState.apiTimeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .writeTimeout(GlobalState.apiTimeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .build();
        URL url;
        // An external card URL gets the same challenge_code query as the default path.
        if (GlobalState.useExternalServer && !ViewUtils.isEmpty(ServiceUrls.livenessCardUrl)) {
            url = new URL(ServiceUrls.livenessCardUrl + "?challenge_code=" + GlobalState.challengeCode);
        } else {
            url = new URL(baseUrl + "/ai/v1/card/liveness?challenge_code=" + GlobalState.challengeCode);
        }
        JSONObject object = new JSONObject();
        // Unlike the OCR calls, the hash comes from the argument and not from frontImage or
        // backImage, so the caller chooses which side is checked.
        object.put("img", imageHash);
        // document type codes expected by the API
        if (GlobalState.documentType.intValue() == DocumentType.PASSPORT.getValue()) {
            // Only these three document types add a "type" field. Any other document type leaves
            // the key out of the body.
            object.put("type", 5);
        } else if (GlobalState.documentType.intValue() == DocumentType.DRIVER_LICENSE.getValue()) {
            object.put("type", 6);
        } else if (GlobalState.documentType.intValue() == DocumentType.MILITARY_CARD.getValue()) {
            object.put("type", 7);
        }
        object.put("client_session", getClientSession());
        // When autoFocus is on, cropParams must hold at least two entries, or the indexing below
        // throws ArrayIndexOutOfBoundsException.
        if (GlobalState.autoFocus) {
            // crop_param is the first two cropParams entries joined by a comma, for example
            // "12,34". It is filled only when autoFocus is on and is "" otherwise.
            object.put("crop_param", BaseIdgActivity.cropParams[0] + "," + BaseIdgActivity.cropParams[1]);
        } else {
            object.put("crop_param", "");
        }
        object.put("token", GlobalState.watermarkToken);
        object.put("step_id", GlobalState.stepId);
        RequestBody requestBody = RequestBody.create(jsonType, object.toString());
        Request request = buildRequest(url, requestBody);
        String cardLiveness = "";
        Response response = client.newCall(request).execute();
        if (response.body() != null) {
            cardLiveness = response.body().string();
        }
        return cardLiveness;
    }

    /**
     * Builds the session id once and returns the cached value until clientSession is emptied
     * again.
     */
    public static String getClientSession() {
        // An empty value triggers a rebuild. resetState restores it from GlobalState, so a reset
        // does not force a new id once one exists.
        if (ViewUtils.isEmpty(clientSession)) {
            try {
                String uniqueID = GlobalState.androidId;
                String releaseVersion = String.valueOf(android.os.Build.VERSION.SDK_INT);
                // Removes brackets, common punctuation and spaces from the model name, so "Pixel
                // 7" becomes "Pixel7". Underscores are not in the class, so a model that contains
                // one adds an extra "_" to the id.
                String deviceModel = android.os.Build.MODEL.replaceAll("[\\[\\]^/,'*:!><~@#$%+=?|\"\\\\() ]+", "");
                String deviceKind = "Device";
                // Only the emulator flag switches the kind to "Simulator".
                if (GlobalState.runningOnEmulator) {
                    deviceKind = "Simulator";
                }
                String consumerVersion = "3.4.5.1";
                // Milliseconds since the epoch at build time, which makes each newly built id
                // differ from earlier ones.
                String timestamp = String.valueOf(System.currentTimeMillis());
                String packageName = GlobalState.packageName;
                // Fields are joined with "_", for example
                // "P_Pixel7_33_Device_<version>_id1_1000_pkg" for platform P, SDK 33, android id
                // "id1", timestamp 1000 and package "pkg".
                clientSession = GlobalState.platform + "_" + deviceModel + "_" + releaseVersion + "_" + deviceKind + "_" + consumerVersion + "_" + uniqueID + "_" + timestamp + "_" + packageName;
                // Mirrors the id into GlobalState.clientSession so that resetState can restore it
                // instead of generating a new one.
                GlobalState.clientSession = clientSession;
                return clientSession;
            } catch (Exception exception) {
                // If anything above throws before clientSession is assigned, it keeps its empty
                // value, the method returns it, and the next call tries again.
                exception.printStackTrace();
            }
        }
        // Reached when the id is already cached, or after a failed build.
        return clientSession;
    }

    /**
     * Sends the front hash and, if present, the back hash for full-document OCR, and returns the
     * raw reply.
     */
    public static String ocrId() throws IOException, org.json.JSONException {
        if (GlobalState.turnOffCallService)
            return null;
        CertificatePinner certificatePinner = new CertificatePinner.Builder()
                .add("api.ekyc-service.example", certPin)
                .build();
        OkHttpClient client = new OkHttpClient().newBuilder()
                .certificatePinner(certificatePinner)
                .callTimeout(GlobalState.apiTimeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .connectTimeout(GlobalState.apiTimeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .readTimeout(GlobalState.apiTimeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .writeTimeout(GlobalState.apiTimeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .build();
        URL url;
        if (GlobalState.useExternalServer && !ViewUtils.isEmpty(ServiceUrls.ocrUrl)) {
            url = new URL(ServiceUrls.ocrUrl + "?challenge_code=" + GlobalState.challengeCode);
        } else {
            url = new URL(baseUrl + "/ai/v1/ocr/id?challenge_code=" + GlobalState.challengeCode);
        }
        JSONObject object = new JSONObject();
        // document type codes expected by the API
        if (GlobalState.documentType.intValue() == DocumentType.PASSPORT.getValue()) {
            object.put("type", 5);
        } else if (GlobalState.documentType.intValue() == DocumentType.DRIVER_LICENSE.getValue()) {
            object.put("type", 6);
        } else if (GlobalState.documentType.intValue() == DocumentType.MILITARY_CARD.getValue()) {
            object.put("type", 7);
        } else if (GlobalState.documentType.intValue() == DocumentType.IDENTITY_CARD_CHIP.getValue()) {
            object.put("type", 9);
        }
        // The front hash is sent even when it is empty, so a failed front upload still reaches the
        // server.
        object.put("img_front", frontImage);
        // img_back is added only after a back upload produced a hash, so a front-only document
        // sends one image.
        if (!backImage.equals("")) {
            object.put("img_back", backImage);
        }
        if (GlobalState.autoFocus) {
            object.put("crop_param", BaseIdgActivity.cropParams[0] + "," + BaseIdgActivity.cropParams[1]);
        } else {
            object.put("crop_param", "");
        }
        // The validate_postcode flag comes from GlobalState.validatePostcode.
        object.put("validate_postcode", GlobalState.validatePostcode);
        // Called after the other fields, but its position does not matter because JSON object keys
        // are unordered.
        object.put("client_session", getClientSession());
        object.put("token", GlobalState.watermarkToken);
        object.put("step_id", GlobalState.stepId);
        RequestBody requestBody = RequestBody.create(jsonType, object.toString());
        Request request = buildRequest(url, requestBody);
        String ocrId = "";
        Response response = client.newCall(request).execute();
        if (response.body() != null) {
            ocrId = response.body().string();
        }
        return ocrId;
    }

    /**
     * Compares the document photo with the live face and returns the raw reply.
     */
    public static String compareFaces() throws IOException, org.json.JSONException {
        if (GlobalState.turnOffCallService)
            return null;
        CertificatePinner certificatePinner = new CertificatePinner.Builder()
                .add("api.ekyc-service.example", certPin)
                .build();
        OkHttpClient client = new OkHttpClient().newBuilder()
                .certificatePinner(certificatePinner)
                .callTimeout(GlobalState.apiTimeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .connectTimeout(GlobalState.apiTimeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .readTimeout(GlobalState.apiTimeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .writeTimeout(GlobalState.apiTimeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .build();
        URL url;
        if (GlobalState.useExternalServer && !ViewUtils.isEmpty(ServiceUrls.compareUrl)) {
            url = new URL(ServiceUrls.compareUrl + "?challenge_code=" + GlobalState.challengeCode);
        } else {
            url = new URL(baseUrl + "/ai/v1/face/compare?challenge_code=" + GlobalState.challengeCode);
        }
        JSONObject object = new JSONObject();
        // hashImageCompare, when set, replaces the uploaded front hash as the reference image for the
        // comparison.
        object.put("img_front", !ViewUtils.isEmpty(GlobalState.hashImageCompare) ? GlobalState.hashImageCompare : frontImage);
        // Same face-or-far fallback as faceLiveness.
        object.put("img_face", (!ViewUtils.isEmpty(faceImage)) ? faceImage : farImage);
        object.put("client_session", getClientSession());
        object.put("token", GlobalState.watermarkToken);
        object.put("step_id", GlobalState.stepId);
        RequestBody requestBody = RequestBody.create(jsonType, object.toString());
        Request request = buildRequest(url, requestBody);
        String compareFaces = "";
        Response response = client.newCall(request).execute();
        if (response.body() != null) {
            compareFaces = response.body().string();
        }
        return compareFaces;
    }

    /**
     * Compares two face hashes with a caller-chosen threshold and returns the raw reply.
     */
    public static String compareFacesGeneral() throws IOException, org.json.JSONException {
        if (GlobalState.turnOffCallService)
            return null;
        CertificatePinner certificatePinner = new CertificatePinner.Builder()
                .add("api.ekyc-service.example", certPin)
                .build();
        OkHttpClient client = new OkHttpClient().newBuilder()
                .certificatePinner(certificatePinner)
                .callTimeout(GlobalState.apiTimeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .connectTimeout(GlobalState.apiTimeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .readTimeout(GlobalState.apiTimeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .writeTimeout(GlobalState.apiTimeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .build();
        URL url;
        // Shares compareUrl with compareFaces, so on an external server both comparisons go to the
        // same URL; only the default paths differ.
        if (GlobalState.useExternalServer && !ViewUtils.isEmpty(ServiceUrls.compareUrl)) {
            url = new URL(ServiceUrls.compareUrl + "?challenge_code=" + GlobalState.challengeCode);
        } else {
            url = new URL(baseUrl + "/ai/v1/face/compare-general?challenge_code=" + GlobalState.challengeCode);
        }
        JSONObject object = new JSONObject();
        // img_face1 is sent only when hashImageCompare is non-empty. Otherwise the request carries
        // just img_face2.
        if (!ViewUtils.isEmpty(GlobalState.hashImageCompare)) {
            object.put("img_face1", GlobalState.hashImageCompare);
        }
        // The face being checked, with the same fallback to farImage used by the other face calls.
        object.put("img_face2", (!ViewUtils.isEmpty(faceImage)) ? faceImage : farImage);
        // thres_level is taken from GlobalState.thresholdLevel.
        object.put("thres_level", GlobalState.thresholdLevel);
        object.put("client_session", getClientSession());
        object.put("token", GlobalState.watermarkToken);
        object.put("step_id", GlobalState.stepId);
        RequestBody requestBody = RequestBody.create(jsonType, object.toString());
        Request request = buildRequest(url, requestBody);
        String compareFacesGeneral = "";
        Response response = client.newCall(request).execute();
        if (response.body() != null) {
            compareFacesGeneral = response.body().string();
        }
        return compareFacesGeneral;
    }

    /**
     * documentTypeCode is sent directly as "type", so the caller chooses the code. Unlike ocrId, no
     * mapping from DocumentType is applied.
     */
    public static String ocrFrontId(int documentTypeCode) throws IOException, org.json.JSONException {
        // Sends only the front hash, so it can run before or without a back upload.
        if (GlobalState.turnOffCallService)
            return null;
        CertificatePinner certificatePinner = new CertificatePinner.Builder()
                .add("api.ekyc-service.example", certPin)
                .build();
        OkHttpClient client = new OkHttpClient().newBuilder()
                .certificatePinner(certificatePinner)
                .callTimeout(GlobalState.apiTimeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .connectTimeout(GlobalState.apiTimeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .readTimeout(GlobalState.apiTimeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .writeTimeout(GlobalState.apiTimeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .build();
        URL url;
        if (GlobalState.useExternalServer && !ViewUtils.isEmpty(ServiceUrls.ocrFrontUrl)) {
            url = new URL(ServiceUrls.ocrFrontUrl + "?challenge_code=" + GlobalState.challengeCode);
        } else {
            url = new URL(baseUrl + "/ai/v1/ocr/id/front?challenge_code=" + GlobalState.challengeCode);
        }
        JSONObject object = new JSONObject();
        // Sent unchanged. For example, passing 5 produces "type": 5 whatever
        // GlobalState.documentType holds.
        object.put("type", documentTypeCode);
        object.put("img_front", frontImage);
        object.put("client_session", getClientSession());
        object.put("token", GlobalState.watermarkToken);
        object.put("step_id", GlobalState.stepId);
        // The same autoFocus and cropParams rule as cardLiveness applies.
        if (GlobalState.autoFocus) {
            object.put("crop_param", BaseIdgActivity.cropParams[0] + "," + BaseIdgActivity.cropParams[1]);
        } else {
            object.put("crop_param", "");
        }
        object.put("validate_postcode", GlobalState.validatePostcode);
        RequestBody requestBody = RequestBody.create(jsonType, object.toString());
        Request request = buildRequest(url, requestBody);
        String ocrFrontId = "";
        Response response = client.newCall(request).execute();
        if (response.body() != null) {
            ocrFrontId = response.body().string();
        }
        return ocrFrontId;
    }

    /**
     * Sends the face hash to the mask check and returns the raw reply.
     */
    public static String faceMask() throws IOException, org.json.JSONException {
        if (GlobalState.turnOffCallService)
            return null;
        CertificatePinner certificatePinner = new CertificatePinner.Builder()
                .add("api.ekyc-service.example", certPin)
                .build();
        OkHttpClient client = new OkHttpClient().newBuilder()
                .certificatePinner(certificatePinner)
                .callTimeout(GlobalState.apiTimeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .connectTimeout(GlobalState.apiTimeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .readTimeout(GlobalState.apiTimeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .writeTimeout(GlobalState.apiTimeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .build();
        URL url;
        if (GlobalState.useExternalServer && !ViewUtils.isEmpty(ServiceUrls.maskedFaceUrl)) {
            url = new URL(ServiceUrls.maskedFaceUrl + "?challenge_code=" + GlobalState.challengeCode);
        } else {
            url = new URL(baseUrl + "/ai/v1/face/mask?challenge_code=" + GlobalState.challengeCode);
        }
        JSONObject object = new JSONObject();
        // org.json removes a key when null is put, so the body carries neither face_bbox nor
        // face_lmark.
        object.put("face_bbox", null);
        object.put("face_lmark", null);
        // Same face-or-far fallback as the other face calls.
        object.put("img", (!ViewUtils.isEmpty(faceImage)) ? faceImage : farImage);
        object.put("client_session", getClientSession());
        object.put("token", GlobalState.watermarkToken);
        object.put("step_id", GlobalState.stepId);
        RequestBody requestBody = RequestBody.create(jsonType, object.toString());
        Request request = buildRequest(url, requestBody);
        String faceMask = "";
        Response response = client.newCall(request).execute();
        if (response.body() != null) {
            faceMask = response.body().string();
        }
        return faceMask;
    }

    /**
     * Sends the near and far captures and the 3D scan data for liveness, and returns the raw
     * reply.
     */
    public static String faceLiveness3d() throws IOException, org.json.JSONException {
        if (GlobalState.turnOffCallService)
            return null;
        CertificatePinner certificatePinner = new CertificatePinner.Builder()
                .add("api.ekyc-service.example", certPin)
                .build();
        OkHttpClient client = new OkHttpClient().newBuilder()
                .certificatePinner(certificatePinner)
                .callTimeout(GlobalState.apiTimeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .connectTimeout(GlobalState.apiTimeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .readTimeout(GlobalState.apiTimeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .writeTimeout(GlobalState.apiTimeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .build();
        URL url;
        if (GlobalState.useExternalServer && !ViewUtils.isEmpty(ServiceUrls.livenessFaceUrl)) {
            url = new URL(ServiceUrls.livenessFaceUrl + "?challenge_code=" + GlobalState.challengeCode);
        } else {
            // The same iBETA rule as faceLiveness picks between the liveness-3d path and its
            // standard variant.
            if (GlobalState.livenessLevel == LivenessMode.iBETA.getValue()) {
                url = new URL(baseUrl + "/ai/v1/face/liveness-3d?challenge_code=" + GlobalState.challengeCode);
            } else {
                url = new URL(baseUrl + "/ai/v1/standard/face/liveness-3d?challenge_code=" + GlobalState.challengeCode);
            }
        }
        JSONObject object = new JSONObject();
        // If farImage is still null because resetState has not yet run, org.json drops the far_img
        // key from the body.
        object.put("far_img", farImage);
        object.put("near_img", nearImage);
        object.put("scan3d", scan3dData);
        object.put("token", GlobalState.watermarkToken);
        object.put("client_session", getClientSession());
        object.put("step_id", GlobalState.stepId);
        RequestBody requestBody = RequestBody.create(jsonType, object.toString());
        Request request = buildRequest(url, requestBody);
        // Starts as "", so a reply without a body returns "".
        String faceLiveness3d = "";
        Response response = client.newCall(request).execute();
        if (response.body() != null) {
            faceLiveness3d = response.body().string();
        }
        return faceLiveness3d;
    }
}
