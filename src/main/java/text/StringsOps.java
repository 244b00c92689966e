/*
 * Static wrappers over Kotlin's StringsKt search, padding and substring helpers; each masked
 * method turns its defaulted arguments into concrete values before passing them on, so the Kotlin
 * side only ever receives explicit arguments.
 */
package text;

/**
 * The (..., int mask, Object extra) methods follow Kotlin's default arguments: bit 1 << k set means
 * the k-th parameter after the receiver takes its default (startIndex 0, or the last index for
 * lastIndexOf; ignoreCase false; missingDelimiterValue the receiver). extra is unused.
 */
final class StringsOps {
    private StringsOps() {
    }

    static int indexOfChar(CharSequence sequence, char c, int startIndex, boolean ignoreCase, int mask, Object extra) {
        // startIndex is parameter 1 (bit 2) and ignoreCase parameter 2 (bit 4); e.g. mask 6 with
        // startIndex 3 and ignoreCase true searches from 0, case-sensitively.
        return kotlin.text.StringsKt.indexOf(sequence, c, (mask & 2) != 0 ? 0 : startIndex, (mask & 4) == 0 && ignoreCase);
    }

    static int indexOfString(CharSequence sequence, String string, int startIndex, boolean ignoreCase, int mask, Object extra) {
        return kotlin.text.StringsKt.indexOf(sequence, string, (mask & 2) != 0 ? 0 : startIndex, (mask & 4) == 0 && ignoreCase);
    }

    static int lastIndexOfString(CharSequence sequence, String string, int startIndex, boolean ignoreCase, int mask, Object extra) {
        // The default start is the last index, so for "abcab" a defaulted search for "ab" begins
        // at 4 and finds 3; an empty sequence gives start -1.
        return kotlin.text.StringsKt.lastIndexOf(sequence, string, (mask & 2) != 0 ? sequence.length() - 1 : startIndex,
                (mask & 4) == 0 && ignoreCase);
    }

    static String padStart(String s, int length, char padChar) {
        return kotlin.text.StringsKt.padStart(s, length, padChar);
    }

    static String substringAfter(String s, char delimiter, String missingDelimiterValue, int mask, Object extra) {
        // With bit 2 set the missing value defaults to s itself, so substringAfter of "key" at '='
        // returns "key" when no '=' occurs.
        return kotlin.text.StringsKt.substringAfter(s, delimiter, (mask & 2) != 0 ? s : missingDelimiterValue);
    }

    static String substringAfterString(String s, String delimiter, String missingDelimiterValue, int mask, Object extra) {
        return kotlin.text.StringsKt.substringAfter(s, delimiter, (mask & 2) != 0 ? s : missingDelimiterValue);
    }

    static String substringAfterLast(String s, char delimiter, String missingDelimiterValue) {
        return kotlin.text.StringsKt.substringAfterLast(s, delimiter, missingDelimiterValue);
    }

    static String substringAfterLastDefault(String s, char delimiter, String missingDelimiterValue, int mask, Object extra) {
        // Resolves the default here, then reuses the unmasked overload above.
        return substringAfterLast(s, delimiter, (mask & 2) != 0 ? s : missingDelimiterValue);
    }

    static String substringBefore(String s, char delimiter, String missingDelimiterValue, int mask, Object extra) {
        return kotlin.text.StringsKt.substringBefore(s, delimiter, (mask & 2) != 0 ? s : missingDelimiterValue);
    }

    static String substringBeforeString(String s, String delimiter, String missingDelimiterValue, int mask, Object extra) {
        return kotlin.text.StringsKt.substringBefore(s, delimiter, (mask & 2) != 0 ? s : missingDelimiterValue);
    }

    static CharSequence trim(CharSequence sequence) {
        return kotlin.text.StringsKt.trim(sequence);
    }

    static boolean contains(CharSequence sequence, CharSequence other, boolean ignoreCase, int mask, Object extra) {
        return kotlin.text.StringsKt.contains(sequence, other, (mask & 2) == 0 && ignoreCase);
    }
}
