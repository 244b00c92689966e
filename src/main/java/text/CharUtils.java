package text;

abstract class CharUtils extends TextBase {
    public static final boolean equalsIgnoreCase(char c, char other, boolean ignoreCase) {
        if (c == other) {
            return true;
        }
        if (!ignoreCase) {
            return false;
        }
        // Upper-case and lower-case forms are both compared, because some characters match under
        // only one mapping.
        char ch = Character.toUpperCase(c);
        char ch2 = Character.toUpperCase(other);
        return (ch == ch2 || Character.toLowerCase(ch) == Character.toLowerCase(ch2)) ? true : false;
    }
}
