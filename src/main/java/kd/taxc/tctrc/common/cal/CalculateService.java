package kd.taxc.tctrc.common.cal;

import java.math.BigDecimal;

import kd.taxc.tctrc.common.cal.eval.Parser;
import kd.taxc.tctrc.common.cal.eval.tokenizer.ParseException;

/**
 * Evaluates formulas whose elements have already been replaced by numbers.
 */
public class CalculateService {

    /**
     * The value of an arithmetic formula such as "( 100 - 20 ) / 3". A formula that does not
     * parse throws IllegalArgumentException; a zero divisor throws ArithmeticException.
     */
    public static BigDecimal calculate(String formula) {
        try {
            return Parser.parse(formula).evaluate();
        } catch (ParseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * The truth of a condition such as "(1200>1000)&&(3<>4)". An empty condition is false.
     */
    public static boolean check(String condition) {
        if (condition == null || condition.trim().isEmpty()) {
            return false;
        }
        return calculate(condition).signum() != 0;
    }
}
