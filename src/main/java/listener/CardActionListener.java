package listener;

/** Actions of the STANDARD portrait capture screen: switch the camera, show the guide again. */
public interface CardActionListener {
    /**
     * Neither action passes state, so the implementer keeps its own.
     */
    void onCameraSwitch();

    void onShowHelp();
}
