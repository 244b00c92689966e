package util;

/**
 * Service URLs given by the host app when it uses its own server (IS_USE_EXTERNAL_SERVER). An
 * empty value means the default URL under IdgApi.baseUrl is used.
 */
public abstract class ServiceUrls {
    /**
     * These are static, so a value set here stays for the rest of the process unless reset.
     */
    public static String uploadUrl = "";
    public static String ocrUrl = "";
    public static String compareUrl = "";
    public static String livenessFaceUrl = "";
    public static String maskedFaceUrl = "";
    public static String livenessCardUrl = "";
    public static String ocrFrontUrl = "";
}
