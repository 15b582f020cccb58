/*
 * Recursive-descent parser. parse tokenizes the formula, then each precedence level calls the next
 * tighter level for its operands and loops over its own operators, so every binary operator groups
 * to the left: "10 - 3 - 2" is (10 - 3) - 2 = 5. Nothing is computed during parsing. Each level
 * wraps its operands in a lambda, and the work happens each time evaluate is called. pos is a
 * cursor shared by all levels and moved only by primary, accept and the operator loops, so a
 * Parser instance reads one formula once.
 */
package kd.taxc.tctrc.common.cal.eval;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Arrays;
import java.util.List;

import kd.taxc.tctrc.common.cal.eval.tokenizer.ParseException;
import kd.taxc.tctrc.common.cal.eval.tokenizer.Tokenizer;

/**
 * Reads a formula into an Expression. From loosest to tightest binding: ||, &&, comparisons
 * (> < >= <= = == != <>), + -, * /, unary minus, then numbers, brackets and abs( ). Division
 * keeps 34 significant digits; a zero divisor throws ArithmeticException("/ by zero").
 */
public class Parser {

    /**
     * "=" and "==" both reach the default branch of compare and test equality.
     */
    private static final List<String> COMPARISONS = Arrays.asList(">", "<", ">=", "<=", "=", "==", "!=", "<>");

    private final List<String> tokens;

    private int pos;

    private Parser(List<String> tokens) {
        this.tokens = tokens;
    }

    public static Expression parse(String formula) throws ParseException {
        Parser parser = new Parser(Tokenizer.tokenize(formula));
        Expression expression = parser.or();
        // Tokens left over mean the grammar stopped early; for example, "1 2" parses 1 and leaves
        // "2".
        if (parser.peek() != null) {
            throw new ParseException("Unexpected '" + parser.peek() + "' in: " + formula);
        }
        return expression;
    }

    private Expression or() throws ParseException {
        Expression left = and();
        while (accept("||")) {
            final Expression l = left;
            final Expression r = and();
            // Java's || evaluates the right side only when needed, and && below does the same, so
            // "0 && 1/0" gives 0 instead of throwing.
            left = () -> bool(truth(l) || truth(r));
        }
        return left;
    }

    private Expression and() throws ParseException {
        Expression left = comparison();
        while (accept("&&")) {
            final Expression l = left;
            final Expression r = comparison();
            left = () -> bool(truth(l) && truth(r));
        }
        return left;
    }

    private Expression comparison() throws ParseException {
        Expression left = sum();
        // Comparisons chain from the left: "1 < 2 < 3" is (1 < 2) < 3, that is 1 < 3, which gives
        // 1.
        while (COMPARISONS.contains(peek())) {
            final String op = tokens.get(pos++);
            final Expression l = left;
            final Expression r = sum();
            // compareTo ignores scale, so "2.0 = 2" is true.
            left = () -> bool(compare(op, l.evaluate().compareTo(r.evaluate())));
        }
        return left;
    }

    private Expression sum() throws ParseException {
        Expression left = product();
        while ("+".equals(peek()) || "-".equals(peek())) {
            final boolean plus = "+".equals(tokens.get(pos++));
            final Expression l = left;
            final Expression r = product();
            left = () -> plus ? l.evaluate().add(r.evaluate()) : l.evaluate().subtract(r.evaluate());
        }
        return left;
    }

    private Expression product() throws ParseException {
        Expression left = unary();
        while ("*".equals(peek()) || "/".equals(peek())) {
            final boolean times = "*".equals(tokens.get(pos++));
            final Expression l = left;
            final Expression r = unary();
            left = () -> times ? l.evaluate().multiply(r.evaluate()) : divide(l.evaluate(), r.evaluate());
        }
        return left;
    }

    /**
     * Unary minus binds tighter than * and /, so "-2 * 3" is (-2) * 3, and "--2" is 2.
     */
    private Expression unary() throws ParseException {
        if (accept("-")) {
            final Expression operand = unary();
            return () -> operand.evaluate().negate();
        }
        if (accept("+")) {
            return unary();
        }
        return primary();
    }

    private Expression primary() throws ParseException {
        String token = peek();
        if (token == null) {
            throw new ParseException("Formula ends where an operand is expected");
        }
        pos++;
        if ("(".equals(token)) {
            return bracketed();
        }
        // abs is recognized only when "(" follows; any other word, or abs on its own, fails as a
        // number below.
        if ("abs".equals(token) && accept("(")) {
            final Expression operand = bracketed();
            return () -> operand.evaluate().abs();
        }
        try {
            // A malformed token such as "1.2.3" from the tokenizer fails here.
            final BigDecimal number = new BigDecimal(token);
            return () -> number;
        } catch (NumberFormatException e) {
            throw new ParseException("Unexpected '" + token + "' where an operand is expected");
        }
    }

    private Expression bracketed() throws ParseException {
        Expression inner = or();
        if (!accept(")")) {
            throw new ParseException("Missing ')'");
        }
        return inner;
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : null;
    }

    private boolean accept(String token) {
        if (token.equals(peek())) {
            pos++;
            return true;
        }
        return false;
    }

    private static BigDecimal divide(BigDecimal dividend, BigDecimal divisor) {
        if (divisor.signum() == 0) {
            throw new ArithmeticException("/ by zero");
        }
        // DECIMAL128 rounds half-even to 34 significant digits, so 1 / 3 gives 0. followed by 34
        // threes.
        return dividend.divide(divisor, MathContext.DECIMAL128);
    }

    private static boolean compare(String op, int cmp) {
        switch (op) {
            case ">":
                return cmp > 0;
            case "<":
                return cmp < 0;
            case ">=":
                return cmp >= 0;
            case "<=":
                return cmp <= 0;
            case "!=":
            case "<>":
                return cmp != 0;
            default:
                return cmp == 0;
        }
    }

    /**
     * Any non-zero value counts as true, negatives included.
     */
    private static boolean truth(Expression expression) {
        return expression.evaluate().signum() != 0;
    }

    private static BigDecimal bool(boolean value) {
        return value ? BigDecimal.ONE : BigDecimal.ZERO;
    }
}
