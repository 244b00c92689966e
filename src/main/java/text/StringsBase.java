package text;

/**
 * Next part of the facade chain: StringsKt extends this, and this extends AbstractStrings. The two
 * methods are not final, because StringsKt hides them with the same signatures.
 */
abstract class StringsBase extends AbstractStrings {
    /**
     * An empty sequence throws NoSuchElementException.
     */
    public static char last(CharSequence sequence) {
        return kotlin.text.StringsKt.last(sequence);
    }

    /**
     * An n beyond the length returns the whole string; a negative n throws.
     */
    public static String take(String s, int n) {
        return kotlin.text.StringsKt.take(s, n);
    }
}
