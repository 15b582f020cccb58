/*
 * Constants for element formulas: operator characters, header data types and the space separator,
 * plus a helper that splits a fixed string into a list of operator tokens.
 */
package kd.taxc.tctrc.common.constant;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * @description：扣缴要素
 */
public class ElementConstant {

    /**非底层要素没有数据来源*/
    public static final String NOT_BOTTOM = "false";

    /**判断要素公式中操作符主要利用该方法*/
    public static final String OPERATOR_CHAR = "+-*/()<><=>=abs(";

    /**表头的数据类型*/
    public static final String DATA_TYPE_END = "END";
    public static final String DATA_TYPE_START = "START";
    public static final String DATA_TYPE_SUM = "SUM";

    /**科目累计发生额*/
    public static final String CUMULATIVE = "CUMULATIVE";

    public static final String SPLIT_REGEX = " ";

    /**获取操作符集合*/
    public static final List<String> getOperatorCharList(){
        // Splitting on SPLIT_REGEX yields ten tokens, so "<=", ">=" and "abs(" are separate
        // entries. A new list is built on each call.
        return Arrays.stream("+ * / () <> <= >= abs( > <".split(SPLIT_REGEX)).collect(Collectors.toList());
    }
}
