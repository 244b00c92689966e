/*
 * Character comparison helper that can ignore case across Unicode case mappings.
 */
package text;

abstract class CharUtils extends TextBase {
    public static final boolean equalsIgnoreCase(char c, char other, boolean ignoreCase) {
        if (c == other) {
            return true;
        }
        if (!ignoreCase) {
            return false;
        }
        char upper = Character.toUpperCase(c);
        char otherUpper = Character.toUpperCase(other);
        // The lowercase step catches pairs whose uppercase forms differ, such as the ohm sign and
        // Greek capital omega, which share a lowercase form.
        return upper == otherUpper || Character.toLowerCase(upper) == Character.toLowerCase(otherUpper);
    }
}
