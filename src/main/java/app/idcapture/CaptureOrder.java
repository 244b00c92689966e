/*
 * Numbers the first and second capture with the integer codes 1 and 2.
 */
package app.idcapture;

public enum CaptureOrder {

    FIRST(1),
    SECOND(2);

    private int value;
    private CaptureOrder(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
