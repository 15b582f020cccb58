/*
 * Code values, form and entity identifiers, field keys and chart style codes for risk rules and
 * their run results, plus two fixed colour palettes for charts.
 */
package kd.taxc.tctrc.common.constant;

import java.util.Arrays;
import java.util.List;

public class RiskConstant {

    /**数值型*/
    public static final String NUMBER_TYPE = "1";
    /**抽检型*/
    public static final String SAMPLING_TYPE = "2";

    public static final String VERIFY_TYPE = "3";

    public static final String RESULT_FORM_ID = "tctrc_risk_run_result";

    public static final String VERFIFY_DEF_ENTITY = "tctrc_element_verify";

    public static final String ORG = "org";

    public static final String ID = "id";

    public static final String STARTDATE = "startdate";

    public static final String ENDDATE = "enddate";

    /**排行样式*/
    public static final String SMALL_RANK="1";
    /**趋势样式*/
    public static final String SMALL_ANALYSIS="2";
    /**分布样式*/
    public static final String SMALL_DISTRIBUTE="3";
    public static final String SMALL_TREND="4";

    /**
     * Returns a new ten-entry list of hex colours on each call. Arrays.asList makes it fixed-size,
     * so add or remove throws.
     */
    public static final List<String> getColors(){
        return Arrays.asList( "#D5D5D5","#F57582","#FFA940","#5582F3","#73D13D","#45DAD1","#40A9FF","#FFC53D","#F273B5","#F57582");
    }
    /**
     * Second ten-colour palette, also built fresh on each call and fixed-size.
     */
    public static final List<String> getColors1(){
        return Arrays.asList( "#F273B5","#6682F5","#9F69E2","#FFA940","#45DAD1","#40A9FF","#73D13D","#FFC53D","#F57582","#8F8F8F");
    }
}
