/*
 * Gives capture modes STANDARD and ADVANCED the codes 1 and 2; GlobalState.captureMode starts at
 * 1.
 */
package app.idcapture;

public enum CaptureMode {

    STANDARD(1),
    ADVANCED(2);

    private int value;
    private CaptureMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
