// Stand-in for the host platform's StringUtils (dataentity.utils): text checks.
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
