/*
 * Labels connection states with strings: no connection as OFF, mobile as 3G/4G, wifi as WIFI.
 */
package app.idcapture;

public enum NetworkType {

    NO_CONNECTED("OFF"),
    MOBILE("3G/4G"),
    WIFI("WIFI");

    private String value;
    private NetworkType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
