package com.zenronix.atman.core.utils;

/**
 * String helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * True for null and for "".
     */
    public static boolean isEmpty(String value) {
        return null == value || 0 == value.length();
    }

    public static String join(String[] values, String separator) {
        return join(separator, (Object[]) values);
    }

    /**
     * Joins the values' String.valueOf with the separator, e.g. join(":", "a", true) is "a:true".
     */
    public static String join(String separator, Object... values) {
        StringBuilder string = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (0 < i) {
                string.append(separator);
            }
            string.append(values[i]);
        }
        return string.toString();
    }
}
