/*
 * Checks StringSearch and StringsJvm helpers against fixed inputs: that the ignore-case flag
 * widens matches, that searches give -1 when nothing matches or the start is past the end, that
 * region and suffix checks fail when out of bounds, and that trim strips whitespace at both ends.
 */
package app.text

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StringSearchTest {

    @Test
    fun searchesHonourIgnoreCase() {
        assertTrue(StringSearch.contains("Hello World", "WORLD", true))
        assertFalse(StringSearch.contains("Hello World", "WORLD", false))
        assertTrue(StringSearch.contains(StringBuilder("Hello"), StringBuilder("LL"), true))
        // Ignoring case, the first match is the lowercase c at index 2; case-sensitively, only the
        // uppercase C at index 5 matches.
        assertEquals(2, StringSearch.indexOfString("abcABC", "C", 0, true))
        assertEquals(5, StringSearch.indexOfString("abcABC", "C", 0, false))
        assertEquals(-1, StringSearch.indexOfString("abc", "d", 0, true))
        assertEquals(1, StringSearch.indexOfChar("aBc", 'b', 0, true))
        assertEquals(-1, StringSearch.indexOfChar("aBc", 'b', 0, false))
        // The search starts at index 2, past the lowercase y at 1, so only the uppercase Y at 4
        // matches, and only when case is ignored.
        assertEquals(4, StringSearch.indexOfAny("xyzXY", charArrayOf('y', 'Q'), 2, true))
        assertEquals(-1, StringSearch.indexOfAny("xyzXY", charArrayOf('y'), 2, false))
        assertEquals(-1, StringSearch.indexOfAny("xyz", charArrayOf('q'), 5, true))
    }

    @Test
    fun regionsAndEndsCompareWithinBounds() {
        assertTrue(StringSearch.regionMatchesCharSequence("abcd", 1, "xBC", 1, 2, true))
        assertFalse(StringSearch.regionMatchesCharSequence("abcd", 1, "xBC", 1, 2, false))
        // A region of length 2 from index 3 runs past the end of abcd, so it can't match.
        assertFalse(StringSearch.regionMatchesCharSequence("abcd", 3, "cd", 0, 2, true))
        assertTrue(StringsJvm.endsWith("File.MP3", ".mp3", true))
        assertFalse(StringsJvm.endsWith("File.MP3", ".mp3", false))
        assertFalse(StringsJvm.endsWith("a", ".mp3", true))
    }

    @Test
    fun trimDropsWhitespaceAtBothEnds() {
        assertEquals("a b", StringSearch.trim("  a b \t\n").toString())
        assertEquals("", StringSearch.trim("   ").toString())
    }
}
