package app.text

open class StringsJvm : StringsCore() {
    companion object {
        @JvmStatic
        fun endsWith(s: String, suffix: String, ignoreCase: Boolean): Boolean = if (!ignoreCase) ((s) as java.lang.String).endsWith(suffix) else regionMatchesImpl(s, s.length - suffix.length, suffix, 0, suffix.length, true)

        @JvmStatic
        fun regionMatchesImpl(s: String, i: Int, other: String, i2: Int, j: Int, ignoreCase: Boolean): Boolean {
            return if (!ignoreCase) {
                (s as java.lang.String).regionMatches(i, other, i2, j)
            } else {
                (s as java.lang.String).regionMatches(i, other, i2, j, true)
            }
        }
    }
}
