/*
 * Pairs front and back camera facing with the integer codes 0 and 1.
 */
package app.idcapture;

public enum CameraFacing {

    FRONT(0),
    BACK(1);

    private int value;
    private CameraFacing(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
