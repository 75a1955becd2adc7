/*
 * Plain-Java versions of Kotlin-style CharSequence search and trim helpers, all in a companion
 * object so callers use them as static functions. contains, indexOfString and indexOfChar take a
 * fast path through java.lang.String.indexOf when the text is a String and case matters. Otherwise
 * they fall back to scanning loops: indexOfCharSequence for substrings and indexOfAny for single
 * characters. Each candidate position is tested by regionMatchesImpl from StringsJvm, or by
 * regionMatchesCharSequence when either side is not a String. A search returns the first matching
 * index, or -1 when nothing matches.
 */
package app.text

open class StringSearch : StringsJvm() {
    companion object {
        @JvmStatic
        fun contains(sequence: CharSequence, other: CharSequence, ignoreCase: Boolean = false): Boolean = if (other is String) indexOfString(sequence, other, 0, ignoreCase) >= 0 else indexOfCharSequence(sequence, other, 0, sequence.length, ignoreCase, last = false) >= 0

        @JvmStatic
        fun getLastIndex(sequence: CharSequence): Int {
            // Gives -1 for an empty sequence, which the loops below treat as an empty range.
            return sequence.length - 1
        }

        @JvmStatic
        fun indexOfChar(sequence: CharSequence, ch: Char, startIndex: Int = 0, ignoreCase: Boolean = false): Int = if (!ignoreCase && sequence is String) sequence.indexOf(ch, startIndex) else indexOfAny(sequence, charArrayOf(ch), startIndex, ignoreCase)

        @JvmStatic
        fun indexOfString(sequence: CharSequence, string: String, startIndex: Int = 0, ignoreCase: Boolean = false): Int = if (!ignoreCase && sequence is String) sequence.indexOf(string, startIndex) else indexOfCharSequence(sequence, string, startIndex, sequence.length, ignoreCase, last = false)

        // Walks forward over [startIndex, endIndex], or backward when last is set
        private fun indexOfCharSequence(sequence: CharSequence, other: CharSequence, startIndex: Int, endIndex: Int, ignoreCase: Boolean, last: Boolean): Int {
            // The forward range ends at sequence.length, not length - 1, so an empty needle can
            // match at the very end; for example "ab" searched for "" from 2 gives 2.
            val range = if (!last) kotlin.ranges.IntRange(startIndex.coerceAtLeast(0), endIndex.coerceAtMost(sequence.length)) else kotlin.ranges.IntProgression.fromClosedRange(startIndex.coerceAtMost(getLastIndex(sequence)), endIndex.coerceAtLeast(0), -1)
            var index = range.first
            // This local shadows the parameter named last; from here on it is the range's final
            // index, not the direction flag.
            val last = range.last
            val step = range.step
            if (sequence is String && other is String) {
                // The loop only stops on a match or when current reaches last, so an empty range
                // must be rejected here or the loop would never end.
                if (step > 0 && index <= last || step < 0 && last <= index) {
                    while (true) {
                        val current = index
                        // The index is advanced before the test; current keeps the position being
                        // checked. For example, "xab" searched for "ab" checks 0, then returns 1.
                        index += step
                        if (StringsJvm.regionMatchesImpl(other, 0, sequence, current, other.length, ignoreCase)) return current
                        if (current == last) return -1
                    }
                }
            } else {
                if (step > 0 && index <= last || step < 0 && last <= index) {
                    while (true) {
                        val current = index
                        index += step
                        if (regionMatchesCharSequence(other, 0, sequence, current, other.length, ignoreCase = ignoreCase)) return current
                        if (current == last) return -1
                    }
                }
            }
            return -1
        }

        @JvmStatic
        fun indexOfAny(sequence: CharSequence, chars: CharArray, startIndex: Int, ignoreCase: Boolean): Int {
            // The fast path applies only to one case-sensitive char in a String; String.indexOf
            // treats a negative startIndex as 0, matching the coercion below.
            if (!ignoreCase && chars.size == 1 && sequence is String) {
                return sequence.indexOf(chars.single(), startIndex)
            }
            var index = startIndex.coerceAtLeast(0)
            val lastIndex = getLastIndex(sequence)
            if (index <= lastIndex) {
                while (true) {
                    val current = index
                    index++
                    val c = sequence[current]
                    // An empty chars array never matches, so the scan runs to the end and returns
                    // -1.
                    val found = chars.any { ch ->
                        ch.equals(c, ignoreCase = ignoreCase)

                    }
                    if (found) return current
                    if (current == lastIndex) return -1
                }
            }
            return -1
        }

        @JvmStatic
        fun regionMatchesCharSequence(sequence: CharSequence, startIndex: Int, other: CharSequence, otherOffset: Int, length: Int, ignoreCase: Boolean): Boolean {
            // Out-of-range offsets give false instead of throwing; for example, "abc" with
            // startIndex 2 and length 2 fails because 2 > 3 - 2.
            if (otherOffset < 0 || startIndex < 0 || startIndex > sequence.length - length || otherOffset > other.length - length) return false
            repeat(length) { i ->
                if (!(sequence[startIndex + i].equals(other[otherOffset + i], ignoreCase = ignoreCase))) return false
            }
            return true
        }

        @JvmStatic
        fun trim(sequence: CharSequence): CharSequence {
            // Moves startIndex right past leading whitespace, then moves endIndex left past
            // trailing whitespace. For "  ab ", startIndex stops at 2 and endIndex drops from 4 to
            // 3, giving "ab".
            var startIndex = 0
            var endIndex = sequence.length - 1
            var startFound = false
            while (startIndex <= endIndex) {
                val index = if (!startFound) startIndex else endIndex
                val match = sequence[index].isWhitespace()
                if (!startFound) {
                    if (!match) startFound = true
                    else startIndex++
                } else {
                    if (!match) break
                    endIndex--
                }
            }
            // An all-whitespace input leaves startIndex past endIndex, so this yields an empty
            // subsequence; an empty input gives subSequence(0, 0).
            return sequence.subSequence(startIndex, endIndex + 1)
        }
    }

}
