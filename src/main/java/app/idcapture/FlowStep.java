/*
 * Names the steps of the capture flow, and each constant's string equals its own name, so
 * getValue() matches name(). GlobalState.flowStep stores that string and starts at "None".
 */
package app.idcapture;

public enum FlowStep {

    Help_Document("Help_Document"),
    Scan_QR("Scan_QR"),
    Capture_Front("Capture_Front"),
    Preview_Front("Preview_Front"),
    Capture_Back("Capture_Back"),
    Preview_Back("Preview_Back"),
    Help_Oval("Help_Oval"),
    Authen_Far_Face("Authen_Far_Face"),
    Authen_Near_Face("Authen_Near_Face"),
    Help_Face_Basic("Help_Face_Basic"),
    Capture_Face_Basic("Capture_Face_Basic"),
    Preview_Face_Basic("Preview_Face_Basic"),
    Processing("Processing"),
    Done("Done"),
    None("None");

    private String value;
    private FlowStep(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
