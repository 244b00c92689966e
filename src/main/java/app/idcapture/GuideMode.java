/*
 * Codes guide modes from 0 to 3, with None as GlobalState's default guideMode.
 */
package app.idcapture;

public enum GuideMode {
    None(0),
    Basic(1),
    Advance(2),
    MediumFlip(3);

    private int value;
    private GuideMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
