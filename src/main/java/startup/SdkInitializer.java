package startup;

/**
 * Start-up hook BaseIdgActivity calls before setting its layout. It takes no Context and nothing
 * reads state from it, so there is nothing for it to set up.
 */
public abstract class SdkInitializer {

    /**
     * The body is empty, so calling it any number of times has no effect.
     */
    public static void initialize() {
    }
}
