/*
 * Passes a String straight to Kotlin's StringsKt.capitalize and returns its result.
 */
package text;

abstract class CharSeqBase {
    public static String capitalize(String s) {
        return kotlin.text.StringsKt.capitalize(s);
    }
}
