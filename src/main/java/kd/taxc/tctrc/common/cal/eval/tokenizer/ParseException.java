package kd.taxc.tctrc.common.cal.eval.tokenizer;

/**
 * Thrown when a formula cannot be read: an unknown character, a malformed number, a missing
 * operand or an unbalanced bracket.
 */
public class ParseException extends Exception {

    private static final long serialVersionUID = 1L;

    public ParseException(String message) {
        super(message);
    }
}
