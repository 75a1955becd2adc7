package com.priritro.mobile.language.api;

public class StringUtil {

    // null stays null, anything else is its toString()
    public static String asString(Object o) {
        return o == null ? null : o.toString();
    }

    // true for a non-empty run of digits only; the value may still be too large for an int
    public static boolean isNumeric(String s) {
        if (s == null || s.isEmpty()) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            // isDigit also accepts non-ASCII Unicode digits, not only 0-9.
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
