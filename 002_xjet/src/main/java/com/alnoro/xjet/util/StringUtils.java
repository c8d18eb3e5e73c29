package com.alnoro.xjet.util;

/**
 * String helpers.
 */
public class StringUtils {

    /**
     * True when the array holds a string equal to the value.
     */
    public static boolean contains(String[] array, String value) {
        if (array == null) {
            return false;
        }
        for (String s : array) {
            if (s == null ? value == null : s.equals(value)) {
                return true;
            }
        }
        return false;
    }
}
