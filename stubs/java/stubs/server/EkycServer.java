/*
 * Stand-in for the remote identity-check REST service that sdk.result.IdgApi calls: the file service
 * (/file-service/v1/addFile) and the AI calls under /ai/v1/ (card liveness, OCR, face compare, mask,
 * face liveness 2D/3D, default and /ai/v1/standard/ paths). It does no OCR or face matching: it stores
 * uploads under a hash of their bytes and answers each AI call with a JSON report of what it received.
 * Point the SDK at it with the CHANGE_BASE_URL extra or IdgApi.baseUrl = server.url().
 * By hand: java -cp target/classes:$(cat target/classpath.txt) stubs.server.EkycServer [port]
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class EkycServer {

    /** One request as the server saw it, with the answer it gave. */
    public static class Received {
        public final String path;
        public final String query;
        /** First value of each header; names are matched without regard to case. */
        public final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        /** JSON body fields, or the multipart form fields (the file part gives its file name). */
        public final Map<String, Object> fields = new HashMap<>();
        public int status;
        public String answer;

        Received(String path, String query) {
            this.path = path;
            this.query = query;
        }
    }

    /** Fields each AI path requires; the ones in HASHES must name an uploaded file. */
    private static final Map<String, String[]> REQUIRED = new HashMap<>();
    private static final List<String> HASHES = List.of("img", "img_front", "img_back", "img_face",
            "img_face1", "img_face2", "far_img", "near_img", "scan3d");

    static {
        String[] session = {"client_session", "token", "step_id"};
        REQUIRED.put("/ai/v1/card/liveness", join(session, "img", "crop_param"));
        REQUIRED.put("/ai/v1/ocr/id", join(session, "img_front", "crop_param", "validate_postcode"));
        REQUIRED.put("/ai/v1/ocr/id/front", join(session, "type", "img_front", "crop_param", "validate_postcode"));
        REQUIRED.put("/ai/v1/face/compare", join(session, "img_front", "img_face"));
        REQUIRED.put("/ai/v1/face/compare-general", join(session, "img_face2", "thres_level"));
        REQUIRED.put("/ai/v1/face/mask", join(session, "img"));
        REQUIRED.put("/ai/v1/face/liveness", join(session, "img"));
        REQUIRED.put("/ai/v1/standard/face/liveness", join(session, "img"));
        REQUIRED.put("/ai/v1/face/liveness-3d", join(session, "far_img", "near_img", "scan3d"));
        REQUIRED.put("/ai/v1/standard/face/liveness-3d", join(session, "far_img", "near_img", "scan3d"));
    }

    private final HttpServer http;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final List<Received> received = Collections.synchronizedList(new ArrayList<>());

    public EkycServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free one. */
    public static EkycServer start(int port) throws IOException {
        EkycServer server = new EkycServer(port);
        server.http.start();
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        EkycServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in identity-check service at " + server.url() + " (Ctrl-C stops it)");
    }

    private void handle(HttpExchange exchange) throws IOException {
        Received r = new Received(exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery());
        exchange.getRequestHeaders().forEach((name, values) -> r.headers.put(name, values.get(0)));
        byte[] body = exchange.getRequestBody().readAllBytes();
        received.add(r);
        try {
            JSONObject answer = answer(r, body);
            r.status = answer.has("errors") ? HttpURLConnection.HTTP_BAD_REQUEST : HttpURLConnection.HTTP_OK;
            r.answer = answer.toString();
            send(exchange, r.status, "application/json", r.answer);
        } catch (IllegalArgumentException e) {
            r.status = HttpURLConnection.HTTP_NOT_FOUND;
            r.answer = e.getMessage();
            send(exchange, r.status, "text/plain", r.answer);
        } catch (JSONException e) {
            r.status = HttpURLConnection.HTTP_BAD_REQUEST;
            r.answer = "Bad request: " + e.getMessage();
            send(exchange, r.status, "text/plain", r.answer);
        }
    }

    private JSONObject answer(Received r, byte[] body) throws JSONException {
        List<String> errors = new ArrayList<>();
        JSONObject headers = new JSONObject();
        for (String name : new String[]{"Authorization", "mac-address", "Token-id", "Token-key"}) {
            headers.put(name, r.headers.containsKey(name));
        }
        if (!r.headers.containsKey("Authorization")) errors.add("missing header Authorization");
        if (!r.headers.containsKey("mac-address")) errors.add("missing header mac-address");
        // Token-id and Token-key come as a pair, or not at all in authentication mode.
        if (r.headers.containsKey("Token-id") != r.headers.containsKey("Token-key")) {
            errors.add("Token-id and Token-key must come together");
        }
        JSONObject object = new JSONObject().put("path", r.path).put("headers", headers);
        if (r.path.equals("/file-service/v1/addFile")) {
            String type = r.headers.getOrDefault("Content-Type", "");
            byte[] file = type.startsWith("multipart/form-data; boundary=")
                    ? parseMultipart(body, type.substring(type.indexOf('=') + 1), r.fields) : null;
            if (file == null) {
                errors.add("missing part file");
            } else {
                String hash = sha256(file);
                files.put(hash, file);
                object.put("hash", hash).put("fileName", r.fields.get("file")).put("size", file.length)
                        .put("title", r.fields.get("title")).put("description", r.fields.get("description"));
            }
        } else {
            String[] required = REQUIRED.get(r.path);
            if (required == null) throw new IllegalArgumentException("Not found: " + r.path);
            JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                r.fields.put(key, json.get(key));
            }
            object.put("challenge_code", query(r.query, "challenge_code"));
            for (String field : required) {
                if (!json.has(field)) errors.add("missing field " + field);
            }
            JSONObject hashes = new JSONObject();
            for (String field : HASHES) {
                if (!json.has(field)) continue;
                boolean known = files.containsKey(json.getString(field));
                hashes.put(field, new JSONObject().put("hash", json.getString(field)).put("uploaded", known));
                if (!known) errors.add("unknown hash in " + field + ": " + json.getString(field));
            }
            object.put("hashes", hashes);
            for (String field : new String[]{"type", "client_session", "token", "step_id", "crop_param",
                    "validate_postcode", "thres_level"}) {
                object.putOpt(field, json.opt(field));
            }
        }
        JSONObject answer = new JSONObject();
        if (!errors.isEmpty()) {
            return answer.put("message", "IDG-00000400").put("errors", new JSONArray(errors)).put("object", object);
        }
        return answer.put("message", "IDG-00000000").put("object", object);
    }

    /** Puts each form field's text (the file part: its file name) in fields; returns the file bytes. */
    private static byte[] parseMultipart(byte[] body, String boundary, Map<String, Object> fields) {
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] file = null;
        // The body starts with "--boundary"; a leading CRLF makes every delimiter look the same.
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int start = indexOf(data, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(data, delimiter, headersStart);
            if (headersEnd < 0 || next < 0) break;
            String partHeaders = new String(data, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(data, headersEnd + 4, next);
            String name = attribute(partHeaders, "name");
            String filename = attribute(partHeaders, "filename");
            if (filename != null) {
                fields.put(name, filename);
                if (name.equals("file")) file = content;
            } else if (name != null) {
                fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            start = next;
        }
        return file;
    }

    private static String attribute(String headers, String name) {
        int at = headers.indexOf(" " + name + "=\"");
        if (at < 0) return null;
        int from = at + name.length() + 3;
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static String query(String query, String name) {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        }
        return null;
    }

    private static String sha256(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String[] join(String[] first, String... more) {
        String[] all = Arrays.copyOf(first, first.length + more.length);
        System.arraycopy(more, 0, all, first.length, more.length);
        return all;
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
