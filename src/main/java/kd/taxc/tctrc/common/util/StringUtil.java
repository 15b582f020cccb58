package kd.taxc.tctrc.common.util;

public class StringUtil {

    /** Null-safe; two nulls are equal. */
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /** The number as text, padded on the left with c to len characters: (3, 2, '0') gives "03". */
    public static String fillCharAtLeft(int num, int len, char c) {
        StringBuilder sb = new StringBuilder(String.valueOf(num));
        while (sb.length() < len) {
            sb.insert(0, c);
        }
        return sb.toString();
    }
}
