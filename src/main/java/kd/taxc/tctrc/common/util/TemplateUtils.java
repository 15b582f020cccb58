package kd.taxc.tctrc.common.util;

public class TemplateUtils {

    /**
     * Groups the integer digits of a number by thousands, keeping sign and decimals:
     * "-1234567.5000" gives "-1,234,567.5000". Text that is not a plain number is returned as is.
     */
    public static String formatMicrometer(String value) {
        if (value == null || !value.matches("-?\\d+(\\.\\d*)?")) {
            return value;
        }
        int start = value.startsWith("-") ? 1 : 0;
        int point = value.indexOf('.');
        int end = point < 0 ? value.length() : point;
        StringBuilder sb = new StringBuilder(value);
        for (int i = end - 3; i > start; i -= 3) {
            sb.insert(i, ',');
        }
        return sb.toString();
    }
}
