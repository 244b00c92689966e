package text;

/**
 * The (..., int mask, Object extra) methods follow Kotlin's default arguments: bit 1 << k set means
 * the k-th parameter after the receiver takes its default (startIndex 0, or the last index for
 * lastIndexOf; ignoreCase false; missingDelimiterValue the receiver). extra is unused.
 */
final class StringsOps {
    private StringsOps() {
    }

    static int indexOfChar(CharSequence sequence, char c, int i, boolean flag, int mask, Object extra) {
        return kotlin.text.StringsKt.indexOf(sequence, c, (mask & 2) != 0 ? 0 : i, (mask & 4) == 0 && flag);
    }

    static int indexOfString(CharSequence sequence, String s, int i, boolean flag, int mask, Object extra) {
        return kotlin.text.StringsKt.indexOf(sequence, s, (mask & 2) != 0 ? 0 : i, (mask & 4) == 0 && flag);
    }

    static int lastIndexOfString(CharSequence sequence, String s, int i, boolean flag, int mask, Object extra) {
        return kotlin.text.StringsKt.lastIndexOf(sequence, s, (mask & 2) != 0 ? sequence.length() - 1 : i,
                (mask & 4) == 0 && flag);
    }

    static String padStart(String s, int i, char c) {
        return kotlin.text.StringsKt.padStart(s, i, c);
    }

    static String substringAfter(String s, char c, String other, int mask, Object extra) {
        return kotlin.text.StringsKt.substringAfter(s, c, (mask & 2) != 0 ? s : other);
    }

    static String substringAfterString(String s, String first, String second, int mask, Object extra) {
        return kotlin.text.StringsKt.substringAfter(s, first, (mask & 2) != 0 ? s : second);
    }

    static String substringAfterLast(String s, char c, String other) {
        return kotlin.text.StringsKt.substringAfterLast(s, c, other);
    }

    static String substringAfterLastDefault(String s, char c, String other, int mask, Object extra) {
        return substringAfterLast(s, c, (mask & 2) != 0 ? s : other);
    }

    static String substringBefore(String s, char c, String other, int mask, Object extra) {
        return kotlin.text.StringsKt.substringBefore(s, c, (mask & 2) != 0 ? s : other);
    }

    static String substringBeforeString(String s, String first, String second, int mask, Object extra) {
        return kotlin.text.StringsKt.substringBefore(s, first, (mask & 2) != 0 ? s : second);
    }

    static CharSequence trim(CharSequence sequence) {
        return kotlin.text.StringsKt.trim(sequence);
    }

    static boolean contains(CharSequence sequence, CharSequence other, boolean flag, int mask, Object extra) {
        return kotlin.text.StringsKt.contains(sequence, other, (mask & 2) == 0 && flag);
    }
}
