/*
 * Static facade in which every method passes its arguments unchanged to a helper class
 * (StringsOps, StringsCompare, StringsBase, CharSeqBase, NumberParsing or AppendHelpers) and
 * returns its result without adding logic. Results, including how null, empty or out-of-range
 * input is handled, come entirely from those helpers. The trailing mask and extra parameters are
 * passed through as given and are never read here.
 */
package text;

import java.io.IOException;

import kotlin.jvm.functions.Function1;

public abstract class StringsKt extends StringsBase {
    /**
     * startIndex and ignoreCase are passed on untouched, so any bounds check happens in
     * StringsOps.
     */
    public static int indexOfChar(CharSequence sequence, char c, int startIndex, boolean ignoreCase, int mask, Object extra) {
        return StringsOps.indexOfChar(sequence, c, startIndex, ignoreCase, mask, extra);
    }

    public static int indexOfString(CharSequence sequence, String string, int startIndex, boolean ignoreCase, int mask, Object extra) {
        return StringsOps.indexOfString(sequence, string, startIndex, ignoreCase, mask, extra);
    }

    public static int lastIndexOfString(CharSequence sequence, String string, int startIndex, boolean ignoreCase, int mask, Object extra) {
        return StringsOps.lastIndexOfString(sequence, string, startIndex, ignoreCase, mask, extra);
    }

    public static String padStart(String s, int length, char padChar) {
        return StringsOps.padStart(s, length, padChar);
    }

    /**
     * The substring methods come in char and String delimiter variants; missingDelimiterValue is
     * only forwarded and is not applied here.
     */
    public static String substringAfter(String s, char delimiter, String missingDelimiterValue, int mask, Object extra) {
        return StringsOps.substringAfter(s, delimiter, missingDelimiterValue, mask, extra);
    }

    public static String substringAfterString(String s, String delimiter, String missingDelimiterValue, int mask, Object extra) {
        return StringsOps.substringAfterString(s, delimiter, missingDelimiterValue, mask, extra);
    }

    public static String substringAfterLast(String s, char delimiter, String missingDelimiterValue) {
        return StringsOps.substringAfterLast(s, delimiter, missingDelimiterValue);
    }

    public static String substringAfterLastDefault(String s, char delimiter, String missingDelimiterValue, int mask, Object extra) {
        return StringsOps.substringAfterLastDefault(s, delimiter, missingDelimiterValue, mask, extra);
    }

    /**
     * IOException is declared because Appendable.append may throw it.
     */
    public static void appendElement(Appendable appendable, Object element, Function1 transform) throws IOException {
        AppendHelpers.appendElement(appendable, element, transform);
    }

    public static String substringBefore(String s, char delimiter, String missingDelimiterValue, int mask, Object extra) {
        return StringsOps.substringBefore(s, delimiter, missingDelimiterValue, mask, extra);
    }

    public static String substringBeforeString(String s, String delimiter, String missingDelimiterValue, int mask, Object extra) {
        return StringsOps.substringBeforeString(s, delimiter, missingDelimiterValue, mask, extra);
    }

    /**
     * CharSeqBase is also the superclass of AbstractStrings in this package.
     */
    public static String capitalize(String s) {
        return CharSeqBase.capitalize(s);
    }

    /**
     * The return type is CharSequence, not String, so callers that need a String must convert the
     * result.
     */
    public static CharSequence trim(CharSequence sequence) {
        return StringsOps.trim(sequence);
    }

    /**
     * The boxed Long return type allows null, so callers should check the result before unboxing
     * it.
     */
    public static Long toLongOrNull(String s) {
        return NumberParsing.toLongOrNull(s);
    }

    /**
     * StringsBase is this class's own superclass, and last and take call its static methods
     * directly.
     */
    public static char last(CharSequence sequence) {
        return StringsBase.last(sequence);
    }

    /**
     * Encoding is delegated to StringsCompare, the same helper the comparison methods below use.
     */
    public static byte[] encodeToByteArray(String s) {
        return StringsCompare.encodeToByteArray(s);
    }

    public static String take(String s, int n) {
        return StringsBase.take(s, n);
    }

    public static boolean endsWith(String s, String suffix, boolean ignoreCase, int mask, Object extra) {
        return StringsCompare.endsWith(s, suffix, ignoreCase, mask, extra);
    }

    /**
     * Unlike startsWith and endsWith, this takes no mask or extra argument.
     */
    public static boolean stringEquals(String s, String other, boolean ignoreCase) {
        return StringsCompare.stringEquals(s, other, ignoreCase);
    }

    public static boolean isBlank(CharSequence sequence) {
        return StringsCompare.isBlank(sequence);
    }

    public static String replace(String s, String oldValue, String newValue, boolean ignoreCase, int mask, Object extra) {
        return StringsCompare.replace(s, oldValue, newValue, ignoreCase, mask, extra);
    }

    public static boolean startsWith(String s, String prefix, boolean ignoreCase, int mask, Object extra) {
        return StringsCompare.startsWith(s, prefix, ignoreCase, mask, extra);
    }

    public static boolean contains(CharSequence sequence, CharSequence other, boolean ignoreCase, int mask, Object extra) {
        return StringsOps.contains(sequence, other, ignoreCase, mask, extra);
    }
}
