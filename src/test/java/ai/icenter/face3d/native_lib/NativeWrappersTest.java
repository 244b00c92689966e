package ai.icenter.face3d.native_lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ai.icenter.face3d.native_lib.Utils.Status;
import loader.NativeLoader;

/** The native stand-in (libface3d) reached through the wrappers, with frames made here. */
@RunWith(RobolectricTestRunner.class)
public class NativeWrappersTest {

    private static final int DARK = 0xff303030, LIGHT = 0xffd0d0c0;
    private final Context context = RuntimeEnvironment.getApplication();

    /** A 200x150 frame: background with a centred striped rectangle covering share of each side. */
    public static Bitmap frame(int background, int foreground, float share) {
        int w = 200, h = 150;
        int[] pixels = new int[w * h];
        int rw = (int) (w * share), rh = (int) (h * share), left = (w - rw) / 2, top = (h - rh) / 2;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean inside = x >= left && x < left + rw && y >= top && y < top + rh;
                pixels[y * w + x] = !inside ? background : (y / 6) % 4 == 0 ? 0xff202060 : foreground;
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    public static Bitmap uniform(int color) {
        Bitmap bitmap = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void cardChecksComeFromThePixels() {
        CardWrapper.start(context);
        assertTrue(NativeLoader.loaded);
        CardConfig config = new CardConfig(false, 0);
        Bitmap card = frame(DARK, LIGHT, 0.7f);

        assertTrue(CardWrapper.validateBitmap(card, config));
        assertFalse(CardWrapper.validateBitmap(uniform(0xff808080), config));
        assertEquals(Status.CARD_VALID, CardWrapper.checkCard(card, config));
        assertEquals(Status.NO_CARD, CardWrapper.checkCard(uniform(0xff808080), config));
        assertEquals(Status.CARD_BRIGHT, CardWrapper.checkCard(frame(0xfff4f4f4, 0xffffffff, 0.5f), config));

        // Flipping is done once the picture changes markedly from the previous one.
        assertEquals(Status.CARD_FLIPPING, CardWrapper.validateFlipping(card));
        assertEquals(Status.CARD_FLIPPING, CardWrapper.validateFlipping(card));
        assertEquals(Status.CARD_FLIPPING_DONE, CardWrapper.validateFlipping(frame(LIGHT, DARK, 0.7f)));

        // The watermark call: payload derived from the data, the data back as the image.
        int[] data = {1, 2, 3};
        CardWrapper.CardResult result = CardWrapper.validateCard(data, config);
        assertArrayEquals(data, result.getPoints());
        assertEquals(16, result.getPayload().length());
        assertNotEquals(result.getPayload(), CardWrapper.validateCard(new int[] {1, 2, 4}, config).getPayload());
        CardWrapper.release();
    }

    @Test
    public void faceFramesByRegionSizeThenEncryptedReport() throws Exception {
        Face3DWrapper.start(context, new Face3DConfig(120));
        assertEquals(Status.NO_FACE, Face3DWrapper.processFrame(uniform(DARK)));
        assertEquals(Status.TOO_FAR, Face3DWrapper.processFrame(frame(DARK, LIGHT, 0.2f)));
        assertEquals(Status.TOO_NEAR, Face3DWrapper.processFrame(frame(DARK, LIGHT, 0.98f)));
        for (int i = 0; i < 6; i++) {
            assertEquals(Status.FIT, Face3DWrapper.processFrame(frame(DARK, LIGHT, 0.6f)));
        }
        Face3DWrapper.markCapture();

        String report = Face3DWrapper.encryptReport(new StringBuilder("event log"));
        String[] parts = report.split("\n\n");
        assertEquals(2, parts.length);
        assertFalse(parts[0].contains("\n"));

        // The wrapped key opens with the stand-in's private key, and the key opens the report.
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(Face3DEncryption.getRSA(), Base64.DEFAULT))));
        byte[] key = rsa.doFinal(Base64.decode(parts[1], Base64.DEFAULT));
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        String[] lines = new String(aes.doFinal(Base64.decode(parts[0], Base64.DEFAULT)), "UTF-8").split("\n");
        String[] scan = lines[0].split(" ");
        assertEquals(Utils.getVersion(), scan[0]);
        // One capture: an 8x8 grid of x y z points of the face box.
        assertEquals(1 + 8 * 8 * 3, scan.length);
        assertEquals("LOG_RECORD", lines[1]);
        assertEquals("event log", lines[2]);
        Face3DWrapper.release();
    }

    @Test
    public void timeLimitEndsTheFaceStep() throws Exception {
        Face3DWrapper.start(context, new Face3DConfig(1));
        assertEquals(Status.FIT, Face3DWrapper.processFrame(frame(DARK, LIGHT, 0.6f)));
        Thread.sleep(1100);
        assertEquals(Status.TIME_EXCEED, Face3DWrapper.processFrame(frame(DARK, LIGHT, 0.6f)));
        Face3DWrapper.release();
    }
}
