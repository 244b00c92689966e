package text;

/**
 * Comparisons and replacement; the mask follows the same default-argument rule as StringsOps
 * (ignoreCase defaults to false).
 */
final class StringsCompare {
    private StringsCompare() {
    }

    static byte[] encodeToByteArray(String s) {
        return kotlin.text.StringsKt.encodeToByteArray(s);
    }

    static boolean endsWith(String s, String other, boolean flag, int mask, Object extra) {
        return kotlin.text.StringsKt.endsWith(s, other, (mask & 2) == 0 && flag);
    }

    static boolean stringEquals(String s, String other, boolean flag) {
        return kotlin.text.StringsKt.equals(s, other, flag);
    }

    static boolean isBlank(CharSequence sequence) {
        return kotlin.text.StringsKt.isBlank(sequence);
    }

    static String replace(String s, String first, String second, boolean flag, int mask, Object extra) {
        return kotlin.text.StringsKt.replace(s, first, second, (mask & 4) == 0 && flag);
    }

    static boolean startsWith(String s, String other, boolean flag, int mask, Object extra) {
        return kotlin.text.StringsKt.startsWith(s, other, (mask & 2) == 0 && flag);
    }
}
