package com.melsatro.utils;

public class StringUtils {

    /**
     * True for null and for "".
     */
    public static boolean isEmptyString(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * True when the string is made only of the digits 0-9 (a non-negative integer), e.g. "12";
     * false for null, "", "-1" or "1.5".
     */
    public static boolean isNumber(String s) {
        if (isEmptyString(s)) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) < '0' || s.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }
}
