/*
 * Short tags written into event log lines for sensor, touch, click, network and lifecycle events;
 * ON_CLICK's "OC" marks tracked-dialog taps.
 */
package app.idcapture;

public enum EventType {

    ACCELEROMETER("ACC"),
    ROTATION_VECTOR("RV"),
    PROXIMITY("PXM"),
    ON_TOUCH("OT"),
    ON_CLICK("OC"),
    LIGHT("LT"),
    INTERNET("NK"),
    ON_PAUSE("PAUSE"),
    ON_RESUME("RESUME"),
    GYROSCOPE("GYR");

    private String value;
    private EventType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
