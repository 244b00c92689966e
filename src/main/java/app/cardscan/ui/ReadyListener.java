package app.cardscan.ui;

/**
 * Called once the card camera has chosen its preview size.
 */
public interface ReadyListener {
    /**
     * Takes no arguments, so the chosen preview size is not passed along.
     */
    void onReady();
}
