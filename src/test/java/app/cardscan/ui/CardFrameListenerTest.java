/*
 * Feeds a synthetic 8x6 YUV_420_888 frame through CardFrameListener with recording on and checks
 * what it keeps: the frame is closed, one bitmap lands in capturedFrames, and that bitmap is the
 * red crop in the preview's 2x4 shape. CardRecordingTest reuses the shadow FrameReader and the
 * YuvFrame class. Both fragment handlers run on the main looper, so the test can drain the posted
 * work itself.
 */
package app.cardscan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;

import app.idcapture.GlobalState;
import app.idcapture.GuideMode;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowLooper;

import util.ImageConverter;

/** A YUV camera frame on the card screen becomes the ARGB frame kept for the OCR video. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CardFrameListenerTest.FrameReader.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardFrameListenerTest {

    /** The reader hands out the frame set by the test, and in turn the images queued as left over. */
    @Implements(ImageReader.class)
    public static class FrameReader extends ShadowImageReader {
        /**
         * Static, so a frame set here stays for later tests in the same run until it is
         * reassigned.
         */
        static Image next;
        /**
         * acquireNextImage polls this queue and returns null once it is empty.
         */
        static final Queue<Image> leftover = new ArrayDeque<>();

        @Implementation
        protected Image acquireLatestImage() {
            return next;
        }

        @Implementation
        protected Image acquireNextImage() {
            return leftover.poll();
        }
    }

    /** An 8x6 YUV_420_888 frame: red inside the rect, black outside. */
    static class YuvFrame extends Image {
        final Plane[] planes = new Plane[3];
        boolean closed;

        YuvFrame(Rect red) {
            mIsImageValid = true;
            // Y holds one byte per pixel (8*6 = 48); U and V hold one byte per 2x2 block (4*3 =
            // 12), hence row stride 8 for Y and 4 for chroma.
            byte[][] data = {new byte[48], new byte[12], new byte[12]};
            for (int y = 0; y < 6; y++) {
                for (int x = 0; x < 8; x++) {
                    boolean inside = red.contains(x, y);
                    // Through ImageConverter, Y 76 with U 85 and V 255 gives u -43 and v 127, so r
                    // = 76 + 1.402*127 ≈ 254, g ≈ 0.1 → 0 and b ≈ -0.2 → 0; Y 0 with neutral 128
                    // chroma gives black.
                    data[0][y * 8 + x] = (byte) (inside ? 76 : 0);
                    // Each chroma byte is written four times, last by its block's bottom-right
                    // pixel, so a red rect must start and end on even coordinates to color whole
                    // blocks.
                    data[1][(y / 2) * 4 + x / 2] = (byte) (inside ? 85 : 128);
                    data[2][(y / 2) * 4 + x / 2] = (byte) (inside ? 255 : 128);
                }
            }
            for (int i = 0; i < 3; i++) {
                final ByteBuffer buffer = ByteBuffer.wrap(data[i]);
                final int rowStride = i == 0 ? 8 : 4;
                planes[i] = new Plane() {
                    @Override public int getRowStride() { return rowStride; }
                    @Override public int getPixelStride() { return 1; }
                    @Override public ByteBuffer getBuffer() { return buffer; }
                };
            }
        }

        @Override public int getFormat() { return ImageFormat.YUV_420_888; }
        @Override public int getWidth() { return 8; }
        @Override public int getHeight() { return 6; }
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return planes; }
        @Override public void close() { closed = true; }
    }

    /**
     * Captured at construction so tearDown can put back the shared static preview rect.
     */
    private final Rect savedPreviewRect = CardCameraFragment.previewRect;

    @After
    public void tearDown() {
        CardCameraFragment.previewRect = savedPreviewRect;
        GlobalState.enableRecordingOcr = false;
    }

    @Test
    public void frameInsideTheCropIsConvertedRotatedAndKeptForTheVideo() {
        GlobalState.enableRecordingOcr = true;
        GlobalState.guideMode = GuideMode.None.getValue();
        CardCameraFragment fragment = new CardCameraFragment();
        // A 4x2 crop with a 90-degree sensor, checked against the 2x4 preview rect and the kept
        // bitmap below.
        fragment.cropRect = new Rect(2, 2, 6, 4);
        fragment.sensorOrientation = 90;
        fragment.capturedFrames = new ArrayList();
        fragment.previewReaderHandler = new Handler(Looper.getMainLooper());
        fragment.aiHandler = new Handler(Looper.getMainLooper());
        CardCameraFragment.previewRect = new Rect(0, 0, 2, 4);
        YuvFrame frame = new YuvFrame(fragment.cropRect);
        FrameReader.next = frame;

        new CardFrameListener(fragment, new ImageConverter(fragment.getContext()))
                .onImageAvailable(ImageReader.newInstance(8, 6, ImageFormat.YUV_420_888, 2));
        // Advances the main looper one second so the work posted to both handlers runs.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // The listener must close the frame it acquired.
        assertTrue(frame.closed);
        assertEquals(1, fragment.capturedFrames.size());
        Bitmap kept = (Bitmap) fragment.capturedFrames.get(0);
        assertEquals(2, kept.getWidth());
        assertEquals(4, kept.getHeight());
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 2; x++) {
                int pixel = kept.getPixel(x, y);
                assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 240 && Color.green(pixel) < 16 && Color.blue(pixel) < 16);
            }
        }
    }
}
