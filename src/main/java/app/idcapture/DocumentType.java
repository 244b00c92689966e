/*
 * Maps document kinds to the numeric codes 1 to 5; GlobalState.documentType defaults to
 * IDENTITY_CARD's 1.
 */
package app.idcapture;

public enum DocumentType {

    IDENTITY_CARD(1),
    PASSPORT(2),
    MILITARY_CARD(3),
    DRIVER_LICENSE(4),
    IDENTITY_CARD_CHIP(5);

    private int value;
    private DocumentType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
