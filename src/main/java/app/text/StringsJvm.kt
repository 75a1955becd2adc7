/*
 * Thin wrappers that cast to java.lang.String to reach its endsWith and regionMatches overloads.
 * Each one picks the case-sensitive call or the ignore-case call; StringSearch uses
 * regionMatchesImpl for String-to-String matching.
 */
package app.text

open class StringsJvm : StringsCore() {
    companion object {
        @JvmStatic
        fun endsWith(s: String, suffix: String, ignoreCase: Boolean): Boolean = if (!ignoreCase) (s as java.lang.String).endsWith(suffix) else regionMatchesImpl(s, s.length - suffix.length, suffix, 0, suffix.length, true)

        @JvmStatic
        fun regionMatchesImpl(s: String, thisOffset: Int, other: String, otherOffset: Int, length: Int, ignoreCase: Boolean): Boolean {
            return if (!ignoreCase) {
                (s as java.lang.String).regionMatches(thisOffset, other, otherOffset, length)
            } else {
                (s as java.lang.String).regionMatches(thisOffset, other, otherOffset, length, true)
            }
        }
    }
}
