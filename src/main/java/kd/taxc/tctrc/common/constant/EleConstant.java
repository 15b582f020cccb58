/*
 * Shared string keys and settings for withholding risk warnings and element collection: form field
 * names, the calculation scale, and the use-type codes that separate risk rules from element
 * collection.
 */
package kd.taxc.tctrc.common.constant;

public interface EleConstant {

    /**扣缴风险进行预警相关  start*/
    String IS_DEFAULT_RULE ="isdefaultrule";
    String ID_CARD ="idcard";
    String SELECTED_ORGS_BY_RULE ="selectedorgs";
    /**
     * SELECTED_ORGS and SELECTED_ORGS_BY_RULE hold the same key, so either name reads the same
     * field.
     */
    String SELECTED_ORGS ="selectedorgs";
    String RULE_NAME="rulename";
    String DATASOUCE_JSON="datasoucejson";
    String RULE_NAME_CARD="rulenamecard";
    String select_data_source = "selectdatasource";
    String CARD_ENTITY = "entryentity";
    String NUMBER = "number";
    String ELE_START_DATE = "elestartdate";
    String ELE_END_DATE = "eleenddate";
    String ELE_DATE_KEY = "eledatekey";
    String ELE_VAL_KEY = "elevalkey";
    String USE_TYPE = "usetype";
    // 记录要素清洗误差类型
    String RISK_TIME_DEVIATION_TYPE = "risktimedeviationtype";

    /** 计算精度 */
    int ELE_CAL_SCALE=4;
    interface UseType {
        // 0:风险
        String RISK = "0";
        //  1:要素归集
        String ELE = "1";

    }
    /**扣缴风险进行预警相关  end*/
    String STARTDATE = "startdate";
    String ENDDATE = "enddate";

}
