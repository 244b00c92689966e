/*
 * Numbers two camera choices 1 and 2; GlobalState.cameraId defaults to 2.
 */
package app.idcapture;

public enum CameraId {

    CAMERA1(1),
    CAMERA2(2);

    private int value;
    private CameraId(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
