/*
 * Wraps Kotlin's toLongOrNull: unparsable text yields null, not an exception.
 */
package text;

final class NumberParsing {
    private NumberParsing() {
    }

    static Long toLongOrNull(String s) {
        return kotlin.text.StringsKt.toLongOrNull(s);
    }
}
