package app.util;

/**
 * String building helper.
 */
public abstract class StringUtils {

    /** A new builder that starts with the given text. */
    public static StringBuilder newBuilder(String text) {
        // A null text is appended as the four characters "null".
        return new StringBuilder().append(text);
    }
}
