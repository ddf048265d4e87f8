package com.evvelio.silbops.util;

/**
 * Helpers to read back the numbers that json-simple parses, which are Long or Double whatever
 * the type written.
 */
public class JSONUtil {

    /**
     * Gives the integer value of a parsed number; anything that is not a number is rejected.
     */
    public static Long unboxInteger(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        throw new IllegalArgumentException("Malformed object");
    }

    /**
     * Gives the float value of a parsed number, e.g. a Long 2 read from "2" gives 2.0.
     */
    public static Double unboxFloat(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        throw new IllegalArgumentException("Malformed object");
    }

}
