package kd.taxc.tctrc.common.cal.eval;

import java.math.BigDecimal;

/**
 * A parsed formula. Comparisons and logic give 1 for true and 0 for false.
 */
public interface Expression {

    BigDecimal evaluate();
}
