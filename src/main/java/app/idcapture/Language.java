/*
 * Maps languages to the codes vi and en; GlobalState.language starts as vi.
 */
package app.idcapture;

public enum Language {

    VIETNAMESE("vi"),
    ENGLISH("en");

    private String value;
    private Language(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
