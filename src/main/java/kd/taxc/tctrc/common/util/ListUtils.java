package kd.taxc.tctrc.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ListUtils {

    /**
     * Comma-separated text as a list, empty items kept ("a,,b" has three); "" gives an empty
     * list and null gives null.
     */
    public static List<String> stringToList(String text) {
        if (text == null) {
            return null;
        }
        if (text.isEmpty()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(Arrays.asList(text.split(",", -1)));
    }
}
