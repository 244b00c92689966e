/*
 * Integer codes for screen phases: INIT is -1, then FRONT 0, REAR 2, PORTRAIT 4, RESULT 6.
 */
package app.idcapture;

public enum ScreenPhase {
    INIT(-1),
    FRONT(0),
    REAR(2),
    PORTRAIT(4),
    RESULT(6);

    private int value;
    private ScreenPhase(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
