/*
 * Scans left to right, and at each position takes the first case that fits: whitespace is skipped,
 * then a run of digits and dots, a run of letters, a two-character operator, a one-character
 * operator, or else a ParseException. Two-character operators are tried first, so "<>" and ">="
 * become one token each. A run of digits and dots is not checked for form; "1.2.3" becomes one
 * token, which Parser rejects.
 */
package kd.taxc.tctrc.common.cal.eval.tokenizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Splits a formula into numbers, words (such as abs) and operators. Spaces are optional, so
 * "( 1 + 2 ) * 3" and "(1200>1000)&&(3<>4)" are both read.
 */
public class Tokenizer {

    private static final List<String> TWO_CHAR_OPERATORS = Arrays.asList(">=", "<=", "<>", "==", "!=", "&&", "||");

    private static final String ONE_CHAR_OPERATORS = "+-*/()<>=";

    public static List<String> tokenize(String text) throws ParseException {
        List<String> tokens = new ArrayList<>();
        int i = 0;
        int n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            if (Character.isDigit(c) || c == '.') {
                while (i < n && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.')) {
                    i++;
                }
            } else if (Character.isLetter(c)) {
                while (i < n && Character.isLetter(text.charAt(i))) {
                    i++;
                }
            } else if (i + 1 < n && TWO_CHAR_OPERATORS.contains(text.substring(i, i + 2))) {
                i += 2;
            } else if (ONE_CHAR_OPERATORS.indexOf(c) >= 0) {
                i++;
            } else {
                throw new ParseException("Unexpected character '" + c + "' at " + i + " in: " + text);
            }
            tokens.add(text.substring(start, i));
        }
        return tokens;
    }
}
