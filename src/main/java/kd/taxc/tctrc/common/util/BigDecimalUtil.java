package kd.taxc.tctrc.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class BigDecimalUtil {

    /** The value as a BigDecimal rounded HALF_UP to scale places (see toBigDecimal). */
    public static BigDecimal setScale(Object value, int scale) {
        return toBigDecimal(value).setScale(scale, RoundingMode.HALF_UP);
    }

    /** A BigDecimal, number or numeric text as a BigDecimal; null, "null" and any non-number give zero. */
    public static BigDecimal toBigDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value == null) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    /** The sum, where a null side is left out: null + null is null. */
    public static BigDecimal addObject(BigDecimal a, BigDecimal b) {
        if (a == null) {
            return b;
        }
        return b == null ? a : a.add(b);
    }
}
