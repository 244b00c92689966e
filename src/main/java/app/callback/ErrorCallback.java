package app.callback;

/** A face capture that has to be restarted, with its message. */
public interface ErrorCallback {
    /**
     * Carries only a message. No capture data comes with this call.
     */
    void onDataReady(String message);
}
