/*
 * Resolves "${...}" placeholders in text to the values of variables stored in tctrc_variable_info,
 * each of which points at an element or a risk and carries its own period shift. replaceVariable
 * finds each placeholder and calls calculateVariableValue, which picks the element path or the
 * risk path from the type part of the variable number. Both paths shift the caller's start date
 * and keep the original month span for the end date. They then call
 * RiskElementSqlService.calElement or NumberCalService.calVerify; an element variable also applies
 * the referenced element's own shift from tdm_element_group. Empty or zero-divisor outcomes come
 * back as null.
 */
package kd.taxc.tctrc.common.element;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tctrc.common.element.impl.NumberCalService;
import kd.taxc.tctrc.common.util.BigDecimalUtil;
import kd.taxc.tctrc.common.util.DateUtils;
import kd.taxc.tctrc.common.util.ElementUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 *
 * 变量的计算
 */
public class VariableService {

    private static final String TRUE_STRING = "true";
    private static final String VALUE = "value";
    private static final String IS_EMPTY_FIELD = "isEmptyField";

    /**
     * 获取起始时间和结束时间的月份差
     *
     * @param startDateStr 起始时间
     * @param endDateStr 结束时间
     * @return int 两个时间之间相差的月份
     */
    public static int getMonthDifference(String startDateStr,String endDateStr){
        Date startDate = DateUtils.stringToDate(startDateStr);
        Date endDate = DateUtils.stringToDate(endDateStr);
        // The difference is delegated to DateUtils with the end date first; callers reuse it as
        // the month span of the shifted range.
        return DateUtils.getMonthDiff(endDate,startDate);
    }


    /**
     * 获取元素的偏移月数
     *
     * @param elementNumber 关联元素的number
     * @return Integer 偏移月数
     */
    public static Integer getElementDeviatedMonth(String elementNumber){
        QFilter codeFilter = new QFilter("number", "=",elementNumber);
        // 查询元素信息
        DynamicObject element = QueryServiceHelper.queryOne("tdm_element_group","id,name,json_tag,bottom,timedeviationcount,timedeviationtype,timedeviationdirection,autorefresh,isvariable,describe",
                new QFilter[]{codeFilter});
        int deviatedMonth = 0;
        if(element != null){
            String deviationType = element.getString("timedeviationtype");
            String deviationDirection = element.getString("timedeviationdirection");
            int timeDeviationCount =  element.getInt("timedeviationcount");
            deviatedMonth = TimeDeviatedEnum.getDeviatedMonth(deviationDirection,timeDeviationCount,deviationType);
        }
        //元素偏移月数
        return deviatedMonth * -1;
    }

    /**
     * 替换文本中的所包含的变量
     *
     * @param eleCode2InfoMap 元素code与元素info的映射
     * @param orgid 组织id
     * @param explain 需要计算的字符串
     * @param originalStartDate 起始时间
     * @param startDateStr 起始日期
     * @param endDateStr 截止日期
     * @return 替换变量后的字符串
     */
    public static String replaceVariable(Map<String, DynamicObject> eleCode2InfoMap,String orgid,String explain,String originalStartDate,String startDateStr,String endDateStr,String calType){
        if (explain == null ) {
            return null;
        }
        // Each pass resolves and replaces only the first "${...}". The variable name is the text
        // between that "${" and the next "}"; a "${" with no "}" after it is left as it is.
        while(explain.matches("(?s).*[$][{][^}]*}.*")){
            String[] splitStrArr = explain.split("[$][{]");
            String variableNumber = splitStrArr[1].split("}")[0];
            String value = calculateVariableValue(eleCode2InfoMap, orgid, originalStartDate, startDateStr, endDateStr,
                    variableNumber,calType);
            if(value != null){
                // A found value is scaled to four places before it replaces the placeholder. A
                // null value is replaced by the localized "empty" text instead, so each pass
                // removes one placeholder and the loop ends.
                value = BigDecimalUtil.setScale(value,4).toString();
                explain = explain.replaceFirst("[$][{][^}]*}",value);
            }else {
                explain = explain.replaceFirst("[$][{][^}]*}",ResManager.loadKDString("为空","VariableService_0","taxc-tctrc-common"));
            }
        }
        return explain;
    }

    /**
     * 根据通配符,计算变量的值
     * @param eleCode2InfoMap 包含了所有包括子的元素信息的map,key为元素code
     * @param orgid 组织id
     * @param originalStartDate 原始日期
     * @param startDateStr 起始时间
     * @param endDateStr 结束时间
     * @param variableNumber 变量编码
     * @param calType 计算类型
     * @return 变量计算的值
     */
    public static String calculateVariableValue(Map<String, DynamicObject> eleCode2InfoMap,String orgid,String originalStartDate,String startDateStr,String endDateStr, String variableNumber,String calType) {

        // A null or empty number is returned unchanged.
        if (StringUtils.isEmpty(variableNumber)) {
            return variableNumber;
        }
        //类型
        String[] splitStr = variableNumber.split("_");
        String type = ResManager.loadKDString("元素","VariableService_1","taxc-tctrc-common");
        int deviationCount = 0;
        if(splitStr.length > 1){
            type = splitStr[1];
        }
        if(splitStr.length > 2){
            deviationCount = NumberUtils.toInt(splitStr[2]);
        }
        String value = null;
        if (ResManager.loadKDString("元素","VariableService_1","taxc-tctrc-common").equals(type)) {
            Map<String, String> map = calElementVariable(eleCode2InfoMap, orgid , variableNumber, originalStartDate, startDateStr, endDateStr,  calType);
            value = map.get(VALUE);
            String isEmptyField = map.get(IS_EMPTY_FIELD);
            // For element variables, an empty-field result whose value is zero is reported as null
            // rather than 0.
            if(TRUE_STRING.equals(isEmptyField) && BigDecimal.ZERO.compareTo(BigDecimalUtil.toBigDecimal(value)) == 0){
                value = null;
            }
        } else if (ResManager.loadKDString("风险","VariableService_2","taxc-tctrc-common").equals(type)) {
            value = calRiskVariable(eleCode2InfoMap,  orgid, variableNumber, originalStartDate, startDateStr, endDateStr);
        }
        // A type that matches neither label returns null.
        return value;
    }

    /**
     * 计算风险变量
     *
     * @param orgid 组织id
     * @param variableNumber 变量编码
     * @param originalStartDate 原始开始时间
     * @param startDateStr 开始日期
     * @param endDateStr 结束日期
     * @return 风险变量计算的值
     */
    public static String calRiskVariable(Map<String, DynamicObject> eleCode2InfoMap,String orgid,String variableNumber,String originalStartDate,String startDateStr,String endDateStr) {
        //返回的结果
        String variableValue = null;

        // 获取变量的信息
        QFilter qFilter = new QFilter("number", "=",variableNumber);
        DynamicObject variable = QueryServiceHelper.queryOne("tctrc_variable_info",
                "id,name,number,risknumber,selectednumber,rowid,orderno,bottom,json,timedeviationcount,timedeviationtype,timedeviationdirection",
                new QFilter[]{qFilter});
        // A variable number with no record returns null without computing anything.
        if(variable != null){

            // selectednumber supplies the risk number passed to calVerify.
            String riskNumber = variable.getString("selectednumber");
            String deviationType = variable.getString("timedeviationtype");
            String deviationDirection = variable.getString("timedeviationdirection");
            int timeDeviationCount =  variable.getInt("timedeviationcount");
            // 获取起始时间和结束时间的月份差
            int monthDiff = getMonthDifference(startDateStr,endDateStr);
            // 对元素开始时间进行是否偏移
            startDateStr = TimeDeviatedEnum.getDeviatedDate(startDateStr,deviationDirection,timeDeviationCount,deviationType);
            // 对元素的开始时间和结束时间使用月份差
            Date lastDateOfMonth = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(startDateStr));
            // monthDiff is measured before startDateStr is reassigned, so it carries the original
            // span. The new end is the last day of the month that span after the shifted start
            // month, which keeps the period length.
            endDateStr = DateUtils.format(DateUtils.getLastDateOfMonth(DateUtils.addMonth(lastDateOfMonth, monthDiff)));
            // 对风险进行计算
            NumberCalService numberCalService = new NumberCalService();
            // calVerify runs on the shifted range with null as its second argument. A "true"
            // isDenominatorZero or isEmptyField in its map turns the result into null.
            Map<String, String> map = numberCalService.calVerify(eleCode2InfoMap,null,orgid,riskNumber,originalStartDate,startDateStr,endDateStr);
            //获取计算后的值
            variableValue = map.get("result");
            if(TRUE_STRING.equals(map.get("isDenominatorZero")) || TRUE_STRING.equals(map.get(IS_EMPTY_FIELD))){
                variableValue = null;
            }
        }
        return variableValue;
    }


    /**
     * 计算元素变量
     *
     * @param eleCode2InfoMap 所有元素的信息
     * @param orgid 组织id
     * @param variableNumber 变量编码
     * @param originalStartDate 原始开始日期
     * @param startDateStr 开始日期
     * @param endDateStr 结束日期
     * @return 元素变量的值
     */
    public static Map<String,String> calElementVariable(Map<String, DynamicObject> eleCode2InfoMap, String orgid, String variableNumber,String originalStartDate,String startDateStr,String endDateStr,String calType){

        // The result list and the cache map are created per call, so nothing computed here is
        // shared with other variables, and only the value map is returned.
        List<DynamicObject> elementResultList = new ArrayList<>();

        Map<String, String> map = new HashMap<>();
        // 获取变量数据
        QFilter qFilter = new QFilter("number", "=",variableNumber);
        DynamicObject variable = QueryServiceHelper.queryOne("tctrc_variable_info","id,number,name,risknumber,selectednumber,rowid,orderno,bottom,json,timedeviationcount,timedeviationtype,timedeviationdirection",
                new QFilter[]{qFilter});
        // A missing variable returns an empty map, which the caller reads as a null value.
        if(variable != null){
            String elementNumber = variable.getString("selectednumber");
            String deviationType = variable.getString("timedeviationtype");
            String deviationDirection = variable.getString("timedeviationdirection");
            int timeDeviationCount =  variable.getInt("timedeviationcount");
            // 获取起始时间和结束时间的月份差
            int monthDiff = getMonthDifference(startDateStr,endDateStr);
            // 对元素开始时间进行是否偏移
            startDateStr = TimeDeviatedEnum.getDeviatedDate(startDateStr,deviationDirection,timeDeviationCount,deviationType);
            // 获取元素的偏移月数
            Integer deviatedMonth = getElementDeviatedMonth(elementNumber);
            // The start is moved first by the variable's shift and then by the element's own
            // shift. Example: a variable set to "+" one quarter (-3 months) and an element set to
            // "+" one quarter (+3) leave the start where it was.
            Date calDate = DateUtils.addMonth(DateUtils.stringToDate(startDateStr),deviatedMonth);
            startDateStr = DateUtils.format(calDate);
            // 对元素的开始时间和结束时间使用月份差
            Date lastDateOfMonth = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(startDateStr));
            // The end is the last day of the month monthDiff months after the start's month, so
            // the span matches the caller's range even though the start keeps its day.
            endDateStr = DateUtils.format(DateUtils.getLastDateOfMonth(DateUtils.addMonth(lastDateOfMonth,  monthDiff)));
            // 定义一个元素结果集合
            Map<String, Map<String, String>> eleKey2EleResultMap = new HashMap<>(16);
            // 实例一个风险的解析元素类
            RiskElementSqlService riskElementSqlService = new RiskElementSqlService();
            // 重新对元素进行计算
            map = riskElementSqlService.calElement(ElementUtil.getCodeNameMappings(eleCode2InfoMap),eleCode2InfoMap,eleKey2EleResultMap,elementResultList,orgid,elementNumber,originalStartDate,startDateStr,endDateStr,calType);
        }
        // The map comes from RiskElementSqlService.calElement, called with calType as the top data
        // type, which sets how far an element with a shift rule moves.
        return map;
    }
}
