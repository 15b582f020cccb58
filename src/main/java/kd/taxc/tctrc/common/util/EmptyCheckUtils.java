/*
 * Null-or-empty checks on any object, which the formula, rule and filter helpers use so that null,
 * blank text and empty containers are treated alike.
 */
package kd.taxc.tctrc.common.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public class EmptyCheckUtils {

    /**
     * True for null, blank text, and an empty collection, map or array.
     */
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            // Blank text counts as empty, because trim() drops leading and trailing characters up
            // to the space, so "  " or "\t" is empty.
            return value.toString().trim().isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        return value.getClass().isArray() && Array.getLength(value) == 0;
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }
}
