package testing;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import stubs.server.EkycServer;

/** Pictures and server answers the job tests share. */
public final class Fixtures {

    private Fixtures() {
    }

    /** A dark frame with a light striped card in the middle, as the native card check expects. */
    public static Bitmap card() {
        int w = 200, h = 150;
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean inside = x >= 30 && x < 170 && y >= 22 && y < 127;
                pixels[y * w + x] = !inside ? 0xff303030 : (y / 6) % 4 == 0 ? 0xff202060 : 0xffd0d0c0;
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /** The paths the server was asked, in order, each answered with 200. */
    public static List<String> paths(EkycServer server) {
        List<String> paths = new ArrayList<>();
        for (EkycServer.Received received : server.received) {
            assertEquals(received.answer, 200, received.status);
            paths.add(received.path);
        }
        return paths;
    }

    public static String answer(EkycServer server, int index) {
        return server.received.get(index).answer;
    }

    /** The hash the upload at this index was answered with. */
    public static String hash(EkycServer server, int index) throws Exception {
        return new JSONObject(answer(server, index)).getJSONObject("object").getString("hash");
    }
}
