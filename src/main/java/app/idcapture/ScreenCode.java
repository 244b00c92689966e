/*
 * Short screen codes that prefix event log lines through GlobalState.currentScreen, which starts
 * at HELP_CARD's "HCS". PREVIEW_BACK_SCREEN and PORTRAIT_BASIC_SCREEN share "PBS", so a logged
 * code alone does not tell them apart.
 */
package app.idcapture;

public enum ScreenCode {

    HELP_CARD("HCS"),
    QR_SCREEN("QRS"),
    FRONT_SCREEN("FS"),
    PREVIEW_FRONT_SCREEN("PFS"),
    BACK_SCREEN("BS"),
    PREVIEW_BACK_SCREEN("PBS"),
    HELP_OVAL("HOS"),
    HELP_BASIC("HBS"),
    CHECK_OVAL_FAR("FOS"),
    CHECK_OVAL_NEAR("NOS"),
    DONE_OVAL("DOS"),
    LIFE_CIRCLE("LA"),
    PORTRAIT_BASIC_SCREEN("PBS"),
    PREVIEW_PORTRAIT_BASIC_SCREEN("PPBS"),
    RESULT_SCREEN("RS"),
    SELECT_SCREEN("SS");

    private String value;
    private ScreenCode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
