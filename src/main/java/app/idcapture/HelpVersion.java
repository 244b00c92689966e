/*
 * Codes help versions 0 to 2; GlobalState.helpVersion starts at HELP_V1, 1.
 */
package app.idcapture;

public enum HelpVersion {

    DEFAULT(0),
    HELP_V1(1),
    HELP_V2(2);

    private int value;
    private HelpVersion(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
