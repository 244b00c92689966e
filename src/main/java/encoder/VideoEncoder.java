package encoder;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Records bitmaps into an H.264 MP4 at outputPath (MediaCodec AVC and MediaMuxer). The frames
 * arrive in one burst after capture, so each gets a timestamp from its index at FRAME_RATE. A
 * frame passed while state is 2 is the last one: the file is then closed and the callback runs.
 */
public class VideoEncoder {

    public interface Callback {
        void onFinished();
    }

    /**
     * Compared with the public state field. Set state to this value before passing the final
     * frame.
     */
    private static final int STATE_LAST_FRAME = 2;
    private static final String TAG = "VideoEncoder";
    private static final String MIME_TYPE = "video/avc";
    private static final int FRAME_RATE = 15;
    /**
     * Each dequeue of an input or output buffer waits up to 10 ms.
     */
    private static final long TIMEOUT_US = 10000;

    public String outputPath;
    public int width;
    public int height;
    public int state;
    public Callback callback;

    private MediaCodec codec;
    private MediaMuxer muxer;
    /**
     * Stays -1 until the muxer has a track. Sample writes and muxer.stop() depend on it.
     */
    private int trackIndex = -1;
    private long frameCount;

    public void start() {
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
            // The byte layout that toNv12 produces must match this colour format.
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            // 4 bits per pixel per second. For example, 720x1280 gives 3,686,400 bit/s.
            format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
            // One key frame every second.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            codec = MediaCodec.createEncoderByType(MIME_TYPE);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            // The muxer is created here but starts only once the codec reports its output format
            // in drain.
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            frameCount = 0;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Unable to start the encoder", e);
            // A failed start leaves codec and muxer null. encodeFrame then skips encoding but
            // still finishes and calls back on the last frame.
            stop();
        }
    }

    /** Encodes one frame, scaled to width x height; after the last frame it finishes the file. */
    public void encodeFrame(Bitmap frame) {
        // Read once, so the end-of-stream flag and the finishing step below agree.
        boolean last = state == STATE_LAST_FRAME;
        if (codec != null) {
            try {
                int index = codec.dequeueInputBuffer(TIMEOUT_US);
                // If no input buffer frees up within the timeout, this frame is dropped, but
                // output is still drained.
                if (index >= 0) {
                    Bitmap scaled = Bitmap.createScaledBitmap(frame, width, height, true);
                    byte[] yuv = toNv12(scaled);
                    // createScaledBitmap may return the source itself. Only a new copy is
                    // recycled, never the caller's bitmap.
                    if (scaled != frame) scaled.recycle();
                    ByteBuffer input = codec.getInputBuffer(index);
                    input.clear();
                    input.put(yuv);
                    // Timestamps come from the frame index: frame n is at n/15 s. For example,
                    // frame 30 is at 2,000,000 µs.
                    codec.queueInputBuffer(index, 0, yuv.length, frameCount++ * 1000000L / FRAME_RATE,
                            last ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                }
                // Draining after every frame frees output buffers so later input can be queued.
                drain(last);
            } catch (RuntimeException e) {
                // On a codec error the frame is lost, but the last frame still closes the file
                // below.
                Log.e(TAG, "Unable to encode a frame", e);
            }
        }
        // This runs whether or not encoding worked, so the callback is reached on the last frame
        // even with no codec.
        if (last) {
            stop();
            if (callback != null) {
                callback.onFinished();
            }
        }
    }

    /** Moves the encoded output into the muxer; at the end of stream, waits for the last buffer. */
    private void drain(boolean endOfStream) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int idleTries = 0;
        while (true) {
            int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // At the end of stream the codec gets up to a second to hand out the last buffer.
                if (!endOfStream || ++idleTries > 100) break;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The muxer accepts tracks only before start, so the track is added first and the
                // muxer started right after.
                trackIndex = muxer.addTrack(codec.getOutputFormat());
                muxer.start();
            } else if (index >= 0) {
                ByteBuffer output = codec.getOutputBuffer(index);
                // For AVC, codec config data is carried in the output format given to addTrack, so
                // it is not written as a sample.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    info.size = 0;
                }
                // Data that arrives before the track exists is dropped.
                if (info.size > 0 && trackIndex >= 0) {
                    output.position(info.offset);
                    output.limit(info.offset + info.size);
                    muxer.writeSampleData(trackIndex, output, info);
                }
                codec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
            }
        }
    }

    /** ARGB to NV12 (Y plane, then interleaved U and V at half resolution), BT.601. */
    private static byte[] toNv12(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        // The Y plane is w*h bytes and the UV plane half that. For example, 640x480 gives 307,200
        // + 153,600 = 460,800 bytes.
        byte[] yuv = new byte[w * h * 3 / 2];
        int uvIndex = w * h;
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                int color = argb[j * w + i];
                int r = (color >> 16) & 0xff;
                int g = (color >> 8) & 0xff;
                int b = color & 0xff;
                // Integer BT.601 studio range, so Y falls in 16..235.
                yuv[j * w + i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // One U,V pair per 2x2 block, taken from its top-left pixel. The bound check stops
                // a write past the end when a width or height is odd.
                if (j % 2 == 0 && i % 2 == 0 && uvIndex + 1 < yuv.length) {
                    yuv[uvIndex++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[uvIndex++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        return yuv;
    }

    /** Releases the codec and closes the file; safe to call again. */
    public void stop() {
        if (codec != null) {
            try {
                // stop can throw in an error state, and release still runs after it.
                codec.stop();
            } catch (RuntimeException e) {
                Log.e(TAG, "Unable to stop the codec", e);
            }
            codec.release();
            codec = null;
        }
        if (muxer != null) {
            try {
                // MediaMuxer.stop throws if the muxer never started, and it starts only after a
                // track is added.
                if (trackIndex >= 0) muxer.stop();
            } catch (RuntimeException e) {
                Log.e(TAG, "Unable to close the video file", e);
            }
            muxer.release();
            muxer = null;
            // Reset so that a later start begins without a track.
            trackIndex = -1;
        }
    }
}
