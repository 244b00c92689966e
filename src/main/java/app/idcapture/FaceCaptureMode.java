/*
 * Gives full and far face capture the codes 0 and 1; GlobalState.faceMode starts at FACE_FULL.
 */
package app.idcapture;

public enum FaceCaptureMode {

    FACE_FULL(0),
    FACE_FAR(1);

    private int value;
    private FaceCaptureMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
