package text;

import java.io.IOException;

import functions.Mapper;

/**
 * Static facade: each method passes its arguments unchanged to StringsOps, StringsCompare,
 * StringsBase, CharSeqBase, NumberParsing or AppendHelpers, so all behaviour is defined there.
 */
public abstract class StringsKt extends StringsBase {
    /**
     * The mask and extra parameters are forwarded untouched; the target method decides what they
     * mean.
     */
    public static int indexOfChar(CharSequence sequence, char c, int i, boolean flag, int mask, Object extra) {
        return StringsOps.indexOfChar(sequence, c, i, flag, mask, extra);
    }

    public static int indexOfString(CharSequence sequence, String s, int i, boolean flag, int mask, Object extra) {
        return StringsOps.indexOfString(sequence, s, i, flag, mask, extra);
    }

    public static int lastIndexOfString(CharSequence sequence, String s, int i, boolean flag, int mask, Object extra) {
        return StringsOps.lastIndexOfString(sequence, s, i, flag, mask, extra);
    }

    public static String padStart(String s, int i, char c) {
        return StringsOps.padStart(s, i, c);
    }

    public static String substringAfter(String s, char c, String other, int mask, Object extra) {
        return StringsOps.substringAfter(s, c, other, mask, extra);
    }

    public static String substringAfterString(String s, String first, String second, int mask, Object extra) {
        return StringsOps.substringAfterString(s, first, second, mask, extra);
    }

    /**
     * This variant takes no mask and extra pair; substringAfterLastDefault takes them and calls a
     * separate method.
     */
    public static String substringAfterLast(String s, char c, String other) {
        return StringsOps.substringAfterLast(s, c, other);
    }

    public static String substringAfterLastDefault(String s, char c, String other, int mask, Object extra) {
        return StringsOps.substringAfterLastDefault(s, c, other, mask, extra);
    }

    /**
     * Declares IOException because Appendable.append may throw it.
     */
    public static void appendElement(Appendable appendable, Object element, Mapper transform) throws IOException {
        AppendHelpers.appendElement(appendable, element, transform);
    }

    public static String substringBefore(String s, char c, String other, int mask, Object extra) {
        return StringsOps.substringBefore(s, c, other, mask, extra);
    }

    public static String substringBeforeString(String s, String first, String second, int mask, Object extra) {
        return StringsOps.substringBeforeString(s, first, second, mask, extra);
    }

    public static String capitalize(String s) {
        return CharSeqBase.capitalize(s);
    }

    public static CharSequence trim(CharSequence sequence) {
        return StringsOps.trim(sequence);
    }

    /**
     * The boxed Long return type leaves room for null.
     */
    public static Long toLongOrNull(String s) {
        return NumberParsing.toLongOrNull(s);
    }

    /**
     * Qualifying the call with StringsBase reaches the superclass method, so this method of the
     * same signature does not call itself.
     */
    public static char last(CharSequence sequence) {
        return StringsBase.last(sequence);
    }

    public static byte[] encodeToByteArray(String s) {
        return StringsCompare.encodeToByteArray(s);
    }

    /**
     * Qualified with StringsBase for the same reason as last, so the call does not recurse.
     */
    public static String take(String s, int i) {
        return StringsBase.take(s, i);
    }

    public static boolean endsWith(String s, String other, boolean flag, int mask, Object extra) {
        return StringsCompare.endsWith(s, other, flag, mask, extra);
    }

    public static boolean stringEquals(String s, String other, boolean flag) {
        return StringsCompare.stringEquals(s, other, flag);
    }

    public static boolean isBlank(CharSequence sequence) {
        return StringsCompare.isBlank(sequence);
    }

    public static String replace(String s, String first, String second, boolean flag, int mask, Object extra) {
        return StringsCompare.replace(s, first, second, flag, mask, extra);
    }

    public static boolean startsWith(String s, String other, boolean flag, int mask, Object extra) {
        return StringsCompare.startsWith(s, other, flag, mask, extra);
    }

    public static boolean contains(CharSequence sequence, CharSequence other, boolean flag, int mask, Object extra) {
        return StringsOps.contains(sequence, other, flag, mask, extra);
    }
}
