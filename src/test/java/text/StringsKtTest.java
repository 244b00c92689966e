/*
 * Calls StringsKt's default-argument entry points with and without one mask bit set, and checks
 * that a set bit swaps the passed value for its default: start index 0 or the end, ignoreCase
 * false, or the receiver where the delimiter is missing.
 */
package text;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The mask follows Kotlin's default arguments: bit 1 << k makes the k-th parameter after the
 * receiver take its default, whatever value was passed.
 */
public class StringsKtTest {
    @Test public void startIndexDefaults() {
        assertEquals(3, StringsKt.indexOfChar("a-b-c", '-', 2, false, 0, null));
        // Mask 2 is bit 1, the start index, which falls back to 0, so the '-' at 1 is found
        // instead of the one at 3.
        assertEquals(1, StringsKt.indexOfChar("a-b-c", '-', 2, false, 2, null));
        assertEquals(2, StringsKt.indexOfString("abab", "ab", 1, false, 0, null));
        assertEquals(0, StringsKt.indexOfString("abab", "ab", 1, false, 2, null));
        // Searching backwards from 0 finds no dot; with mask 2 the search starts from the end
        // instead, reaching the dot at 3.
        assertEquals(-1, StringsKt.lastIndexOfString("a.b.c", ".", 0, false, 0, null));
        assertEquals(3, StringsKt.lastIndexOfString("a.b.c", ".", 0, false, 2, null));
    }

    @Test public void ignoreCaseDefaultsToFalse() {
        assertEquals(1, StringsKt.indexOfChar("aBc", 'b', 0, true, 0, null));
        // Here ignoreCase is parameter 2, so mask 4 turns it off and 'b' no longer matches 'B'.
        assertEquals(-1, StringsKt.indexOfChar("aBc", 'b', 0, true, 4, null));
        assertEquals(-1, StringsKt.lastIndexOfString("aBc", "b", 2, true, 4, null));
        assertEquals("xAx", StringsKt.replace("aAa", "a", "x", true, 4, null));
        assertEquals("xxx", StringsKt.replace("aAa", "a", "x", true, 0, null));
        // startsWith, endsWith and contains take ignoreCase as parameter 1, so mask 2 turns it
        // off.
        assertTrue(StringsKt.startsWith("Hello", "he", true, 0, null));
        assertFalse(StringsKt.startsWith("Hello", "he", true, 2, null));
        assertFalse(StringsKt.endsWith("Hello", "LO", true, 2, null));
        assertFalse(StringsKt.contains("Hello", "ELL", true, 2, null));
        assertTrue(StringsKt.contains("Hello", "ELL", true, 0, null));
    }

    @Test public void missingDelimiterDefaultsToTheReceiver() {
        assertEquals("v", StringsKt.substringAfter("k=v", '=', "none", 0, null));
        assertEquals("none", StringsKt.substringAfter("k=v", '#', "none", 0, null));
        // Mask 2 drops the "none" fallback, so a missing '#' returns the whole receiver.
        assertEquals("k=v", StringsKt.substringAfter("k=v", '#', "none", 2, null));
        assertEquals("k=v", StringsKt.substringAfterString("k=v", "::", "none", 2, null));
        assertEquals("c", StringsKt.substringAfterLastDefault("a/b/c", '/', "none", 2, null));
        assertEquals("a/b", StringsKt.substringAfterLastDefault("a/b", '#', "none", 2, null));
        assertEquals("k", StringsKt.substringBefore("k=v", '=', "none", 2, null));
        assertEquals("k=v", StringsKt.substringBefore("k=v", '#', "none", 2, null));
        assertEquals("k=v", StringsKt.substringBeforeString("k=v", "::", "none", 2, null));
    }
}
