package encoder;

/**
 * The video encoder as the camera screens create it; they set outputPath, width and height on it
 * before start().
 */
public class VideoEncoderConfig extends VideoEncoder {
}
