/*
 * Codes liveness modes 0 to 2; GlobalState.livenessLevel starts at NONE, 0.
 */
package app.idcapture;

public enum LivenessMode {

    NONE(0),
    iBETA(1),
    STANDARD(2);

    private int value;
    private LivenessMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
