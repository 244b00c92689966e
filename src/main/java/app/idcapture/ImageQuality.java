/*
 * Codes image quality NORMAL as 0 and HIGH as 1, the default for videoResolution.
 */
package app.idcapture;

public enum ImageQuality {

    NORMAL(0),
    HIGH(1);

    private int value;
    private ImageQuality(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
