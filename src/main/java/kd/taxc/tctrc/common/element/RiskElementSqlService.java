/*
 * Computes the value of one risk element for an organisation and a date range, either by summing
 * queried figures for a leaf element or by evaluating a formula over other elements. calElement
 * recurses through formula elements and shares one caller-supplied cache map keyed by org, code
 * and range, so a child that repeats is computed once per map. Every computed result is also
 * passed to addNoRepeatElementResultList with the caller's result list. getKey, querySql and
 * addNoRepeatElementResultList are inherited from ElementSqlService.
 */
package kd.taxc.tctrc.common.element;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tctrc.common.cal.CalculateService;
import kd.taxc.tctrc.common.constant.EleConstant;
import kd.taxc.tctrc.common.entity.ElementDependencyElementDo;
import kd.taxc.tctrc.common.enums.RiskCalTimeEnum;
import kd.taxc.tctrc.common.util.BigDecimalUtil;
import kd.taxc.tctrc.common.util.DateUtils;
import kd.taxc.tctrc.common.util.ElementUtil;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;

public class RiskElementSqlService extends ElementSqlService{

    private static Log logger = LogFactory.getLog(RiskElementSqlService.class);

    @Override
    protected String getUserType() {
        return "0";
    }

    @Override
    public Map<String, String> calElement(Map<String, String> codeNameMappings, Map<String, DynamicObject> eleCode2InfoMap, Map<String, Map<String, String>> eleKey2EleResultMap, List<DynamicObject> elementResultList, String orgid, String code, String originalStartDate, String startDateStr, String endDateStr, String topdatatype) { //code为元素code
        // A cache hit returns the stored map before any lookup. The key uses the caller's range,
        // not the shifted one, so the same element asked for two ranges is cached twice.
        String key = this.getKey(orgid,code,startDateStr,endDateStr);
        logger.info("开始重新计算元素 key = " + key);
        if(null != eleKey2EleResultMap && null != eleKey2EleResultMap.get(key)){
            logger.info("query for local cache : key = " + key);
            return eleKey2EleResultMap.get(key);
        }
        DynamicObject element = eleCode2InfoMap.get(code);
        Map<String,String> elementResultMap = new HashMap<>();
        // An unknown code yields an empty map that is not cached, so a caller reading "value" gets
        // null.
        if(null == element){
            return elementResultMap;
        }
        String bottom = element.getString("bottom");
        String elementName = element.getString("name");
        Long eleId = element.getLong("id");
        Date runtime = new Date();
        // 元素偏移
        String risktimedeviationtype = element.getString(EleConstant.RISK_TIME_DEVIATION_TYPE);
        String shiftedStartDateStr = startDateStr;
        String shiftedEndDateStr = endDateStr;
        String dataType = element.getString("datatype");
        RiskCalTimeEnum riskCalTimeEnum = RiskCalTimeEnum.getEnumByFieldId(risktimedeviationtype);
        // When the element has a shift rule other than NONE, both ends move back by the month
        // count of the top data type, or by 12 months for TB whatever that type is; an unknown
        // type moves them 0 months. Example: a quarterly type ("2", count 3) turns an April–June
        // range into January–March, with the start snapped to the first day and the end to the
        // last.
        if(null != riskCalTimeEnum && RiskCalTimeEnum.NONE != riskCalTimeEnum){
            //将开始日期和截止日期偏移的月份转成时间差
            TimeDeviatedEnum enumByDeviatedType = TimeDeviatedEnum.getEnumByDeviatedType(topdatatype);
            if(RiskCalTimeEnum.TB == riskCalTimeEnum){
                enumByDeviatedType = TimeDeviatedEnum.TIME_DEVIATION_YEAR;
            }
            int deviatedMonths = null == enumByDeviatedType ? 0:enumByDeviatedType.getDeviatedCount();
            shiftedStartDateStr = DateUtils.format(DateUtils.getFirstDateOfMonth(DateUtils.addMonth(DateUtils.stringToDate(shiftedStartDateStr),-deviatedMonths)));
            shiftedEndDateStr = DateUtils.format(DateUtils.getLastDateOfMonth(DateUtils.addMonth(DateUtils.stringToDate(shiftedEndDateStr),-deviatedMonths)));
        }
        //默认开始时间与结束时间偏差当月
        String deviatedStartDate = TimeDeviatedEnum.getDeviatedDateByMonth(shiftedStartDateStr,0,"-");
        deviatedStartDate =  DateUtils.format(DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(deviatedStartDate)));
        String deviatedEndDate = TimeDeviatedEnum.getDeviatedDateByMonth(shiftedEndDateStr,0,"-");
        deviatedEndDate = DateUtils.format(DateUtils.getLastDateOfMonth(DateUtils.stringToDate(deviatedEndDate)));
        // The first day of the end month's year is passed to querySql as a year-start bound
        // alongside the month range.
        String deviatedOriginalStartDate = DateUtils.format(DateUtils.getFirstDateOfYear(DateUtils.stringToDate(deviatedEndDate)));
        String jsonTag = element.getString("json_tag");
        Long taxType = element.getLong("taxtype");
        String draftPurpose = element.getString("draftpurpose");
        if("true".equals(bottom)){ //叶子节点使用SQL计算：取年初至结束时间的数据
            boolean isEmptyField = true;
            Map<String, Object> resMap = querySql(jsonTag, orgid, deviatedOriginalStartDate, deviatedStartDate, deviatedEndDate,dataType,taxType,draftPurpose);
            BigDecimal elementResultValue = null;
            Map<String, Date> eleDateMap;
            // resMap may carry the dates the query used; when it does not, an empty date map is
            // recorded.
            if(EmptyCheckUtils.isNotEmpty(resMap.get(EleConstant.ELE_DATE_KEY))){
                eleDateMap = (Map<String, Date>) resMap.get(EleConstant.ELE_DATE_KEY);
            }else{
                eleDateMap = new HashMap<>();
            }

            if(!EmptyCheckUtils.isEmpty(resMap) && !EmptyCheckUtils.isEmpty(resMap.get(EleConstant.ELE_VAL_KEY))){
                List<BigDecimal> vals = (List<BigDecimal>) resMap.get(EleConstant.ELE_VAL_KEY);
                // Values are summed starting from null. The element counts as non-empty once one
                // value is non-null, so a list of only nulls keeps isEmptyField true.
                for (BigDecimal bigDecimal : vals) {
                    elementResultValue = BigDecimalUtil.addObject(elementResultValue,bigDecimal);
                    if(null != bigDecimal){
                        isEmptyField = false;
                    }
                }
            }else{
                logger.info("=========== 未查询到数据======");
            }
            // An absent sum is stored as the literal text "null", which formula parents later
            // substitute as 0.
            String value = EmptyCheckUtils.isEmpty(elementResultValue) ? "null" : BigDecimalUtil.setScale(elementResultValue,EleConstant.ELE_CAL_SCALE).toPlainString();
            elementResultMap.put("value", value);
            elementResultMap.put("isEmptyField", String.valueOf(isEmptyField));
            // The result row is recorded under the caller's range, not the shifted one.
            addNoRepeatElementResultList(elementResultList,orgid,code,startDateStr,endDateStr,elementName,eleId,runtime,value,isEmptyField,false,eleKey2EleResultMap,eleDateMap);
            // 缓存计算结果
            String key2 = getKey(orgid,code,startDateStr,endDateStr);
            if(null != key2 && key2.trim().length() > 0){
                eleKey2EleResultMap.put(key2,elementResultMap);
            }
            return elementResultMap;
        }else{
            // For formula elements the recorded dates are the shifted range snapped to whole
            // months.
            Map<String, Date> eleDateMap = new HashMap<>(8);
            eleDateMap.put(EleConstant.ELE_START_DATE, DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(shiftedStartDateStr)));
            eleDateMap.put(EleConstant.ELE_END_DATE, DateUtils.getLastDateOfMonth(DateUtils.stringToDate(shiftedEndDateStr)));
            Map<String, String> map = (Map<String, String>) SerializationUtils.fromJsonString(jsonTag, Map.class);//{"formula":"E123454+E1234567"}
            String json = map.get("formula");//E123454+E1234567
            String temp = json;
            boolean isEmptyField = true;//所有元素都为空时，该元素值为null
            boolean isDenominatorZero = false;//分母为0时，该元素的值为null
            List<ElementDependencyElementDo> elementDependencyElements = ElementUtil.parseElementDependencyElement(json, eleCode2InfoMap);
            for (ElementDependencyElementDo elementDependencyElement : elementDependencyElements) {//循环出参与运算的元素
                // Children get the unshifted start and end, so each one applies its own shift rule
                // rather than inheriting this element's shift.
                Map<String, String> resMap = calElement(codeNameMappings,eleCode2InfoMap, eleKey2EleResultMap, elementResultList,orgid, elementDependencyElement.getElementCode(), originalStartDate, startDateStr, endDateStr,topdatatype);
                String value = resMap.get("value");
                if (!"true".equals(resMap.get("isEmptyField"))) {
                    isEmptyField = false;
                }
                if (value != null) {
                    // A child valued "null" is substituted as 0, while a child with no value at
                    // all (unknown code) leaves its token in the text. Example: E1 "null" and E2
                    // "5" turn "E1+E2" into "0+5", which gives 5 if E2 is not empty. replace swaps
                    // every occurrence of the token.
                    value = "null".equalsIgnoreCase(value) ? "0" : value;
                    String originalValue = json.substring(elementDependencyElement.getStartIndex(), elementDependencyElement.getEndIndex());
                    temp = temp.replace(originalValue, value);
                }
            }
            // 除数
            isDenominatorZero = RiskCalSerivce.isDenominatorZero(temp);
            // The result is "null" only when every child was empty or the substituted text has a
            // zero divisor; otherwise the expression is evaluated and scaled to ELE_CAL_SCALE.
            String value = isEmptyField || isDenominatorZero ? "null" : BigDecimalUtil.setScale(CalculateService.calculate(temp),EleConstant.ELE_CAL_SCALE).toPlainString();
            elementResultMap.put("value", value);
            elementResultMap.put("isEmptyField", String.valueOf(isEmptyField));
            elementResultMap.put("isDenominatorZero", String.valueOf(isDenominatorZero));
            addNoRepeatElementResultList(elementResultList,orgid,code,startDateStr,endDateStr,elementName,eleId,runtime,value,isEmptyField,isDenominatorZero,eleKey2EleResultMap,eleDateMap);
            eleKey2EleResultMap.put(key,elementResultMap);
            return elementResultMap;
        }
    }
}
