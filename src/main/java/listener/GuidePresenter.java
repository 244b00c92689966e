package listener;

/** The basic face guide is done: go on to the face capture. */
public interface GuidePresenter {
    /**
     * Called once the guide is finished, and the implementer starts the face capture.
     */
    void onRetake();
}
