/*
 * Static wrappers that hand each call to Kotlin's StringsKt, folding the mask and ignoreCase pair
 * into the single flag Kotlin takes; extra never reaches the delegate.
 */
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

    /**
     * ignoreCase is the second parameter after the receiver, so bit 2 forces case-sensitive
     * matching; mask 2 with ignoreCase true still compares exactly.
     */
    static boolean endsWith(String s, String suffix, boolean ignoreCase, int mask, Object extra) {
        return kotlin.text.StringsKt.endsWith(s, suffix, (mask & 2) == 0 && ignoreCase);
    }

    static boolean stringEquals(String s, String other, boolean ignoreCase) {
        return kotlin.text.StringsKt.equals(s, other, ignoreCase);
    }

    static boolean isBlank(CharSequence sequence) {
        return kotlin.text.StringsKt.isBlank(sequence);
    }

    /**
     * Here ignoreCase comes third, after oldValue and newValue, so its default bit is 4, not 2.
     */
    static String replace(String s, String oldValue, String newValue, boolean ignoreCase, int mask, Object extra) {
        return kotlin.text.StringsKt.replace(s, oldValue, newValue, (mask & 4) == 0 && ignoreCase);
    }

    static boolean startsWith(String s, String prefix, boolean ignoreCase, int mask, Object extra) {
        return kotlin.text.StringsKt.startsWith(s, prefix, (mask & 2) == 0 && ignoreCase);
    }
}
