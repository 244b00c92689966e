package util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.Image;

import java.nio.ByteBuffer;

/**
 * Converts a YUV_420_888 camera image into an ARGB bitmap, reading only the image's crop rect;
 * the bitmap must have the crop's size.
 */
public class ImageConverter {

    /** The conversion is plain Java over the planes; it needs nothing from the context. */
    public ImageConverter(Context context) {
    }

    public void convert(Image image, Bitmap output) {
        // Crop coordinates are absolute in the full image; the loop adds left and top to every
        // index.
        Rect crop = image.getCropRect();
        int width = crop.width();
        int height = crop.height();
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer yBuffer = planes[0].getBuffer();
        ByteBuffer uBuffer = planes[1].getBuffer();
        ByteBuffer vBuffer = planes[2].getBuffer();
        int yRowStride = planes[0].getRowStride();
        int yPixelStride = planes[0].getPixelStride();
        int uvRowStride = planes[1].getRowStride();
        int uvPixelStride = planes[1].getPixelStride();
        // One int per output pixel, row by row, sized to the crop rather than the image.
        int[] pixels = new int[width * height];
        for (int row = 0; row < height; row++) {
            int y = crop.top + row;
            for (int col = 0; col < width; col++) {
                int x = crop.left + col;
                int luma = yBuffer.get(y * yRowStride + x * yPixelStride) & 0xff;
                // Chroma is subsampled 2x2; for example, pixel (5,3) reads chroma sample (2,1).
                int uvIndex = (y / 2) * uvRowStride + (x / 2) * uvPixelStride;
                // U and V share one index, so plane 2 must have plane 1's row and pixel strides.
                int u = (uBuffer.get(uvIndex) & 0xff) - 128;
                int v = (vBuffer.get(uvIndex) & 0xff) - 128;
                // BT.601 full-range YUV to RGB.
                int r = clamp(luma + 1.402f * v);
                int g = clamp(luma - 0.344136f * u - 0.714136f * v);
                int b = clamp(luma + 1.772f * u);
                // Alpha is opaque, giving the packed layout 0xAARRGGBB.
                pixels[row * width + col] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        // A stride of width matches the packed array; output must be mutable and at least width x
        // height.
        output.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    private static int clamp(float value) {
        // The cast truncates, so 254.05 becomes 254.
        return value < 0 ? 0 : value > 255 ? 255 : (int) value;
    }
}
