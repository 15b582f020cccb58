/*
 * Evaluates a verification-type risk rule for one result id. It clears earlier result records and
 * loads the rule's condition entries. For each entry it computes the referenced elements through
 * RiskElementSqlService and turns the entry's JSON conditions into a formula string that
 * CalculateService checks. Each entry's outcome is adjusted by its exist flag, and the outcomes
 * are combined so the rule is hit only if every entry holds. One result record per entry is saved
 * with the shared final outcome. The returned map carries the result, risk level, score,
 * description and the readable condition text.
 */
package kd.taxc.tctrc.common.element.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tctrc.common.cal.CalculateService;
import kd.taxc.tctrc.common.constant.RiskConstant;
import kd.taxc.tctrc.common.element.Element;
import kd.taxc.tctrc.common.element.ElementSqlService;
import kd.taxc.tctrc.common.element.IRiskCalService;
import kd.taxc.tctrc.common.element.RiskElementSqlService;
import kd.taxc.tctrc.common.element.VariableService;
import kd.taxc.tctrc.common.entity.FilterElement;
import kd.taxc.tctrc.common.enums.ContrastTypeEnum;
import kd.taxc.tctrc.common.util.ElementUtil;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;
import kd.taxc.tctrc.common.util.TemplateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 表达式校验结果计算
 */
public class ElementVerifyService implements IRiskCalService {


    private static final String TRUE_STRING = "true";
    private static final String FALSE_STRING = "false";
    private static final String VALUE = "value";
    private static final String NUMBER = "number";
    private static final String TCTRC_RESULT_RECORDS = "tctrc_result_records";
    private static final String RISK_TYPE = "risktype";
    /**
     * Only definitions whose risktype equals this value are read by calVerify.
     */
    private static final String RISK_TYPE_VERIFY = "3";
    /**
     * Risk level written when no definition is found or the rule is not hit.
     */
    private static final String NO_DATA_5 = "5";
    /**
     * An entry whose exist flag equals this value has its formula result inverted.
     */
    private static final String NO_EXIST_0 = "0";
    private static final String RISK_LEVEL = "risklevel";
    private static final String RISK_SCORE = "riskscore";
    private static final String RISK_DESC = "riskdesc";

    /**
     * This flag and the next are set to "false" only when some entry has conditions; otherwise the
     * returned map has no such keys.
     */
    private static final String IS_DENOMINATOR_ZERO = "isDenominatorZero";

    private static final String IS_EMPTY_FIELD = "isEmptyField";

    /**
     * The returned map always holds risklevel, riskscore and riskdesc. It holds resultid and
     * result only when a definition exists, and json only when the rule is hit.
     */
    @Override
    public Map<String, String> calVerify(Map<String, DynamicObject> eleCode2InfoMap, String resultid, String orgid, String riskCode, String originalStartDate, String startDate, String endDate) {
        // Records from an earlier run with this result id are deleted first, so the save at the
        // end replaces them rather than adding to them. The delete runs even when no definition is
        // found.
        DeleteServiceHelper.delete(TCTRC_RESULT_RECORDS, new QFilter[]{new QFilter("resultid", "=", Long.parseLong(resultid))});

        Map<String, String> map = new HashMap<>();
        //公式
        QFilter number = new QFilter("number", "=", riskCode);
        QFilter risktype = new QFilter(RISK_TYPE, "=", RISK_TYPE_VERIFY);
        //查出风险库中的风险定义
        DynamicObjectCollection riskEntryList = QueryServiceHelper.query(RiskConstant.VERFIFY_DEF_ENTITY,
                "risklevel,variableids,caltype,suggestion,entryentity.exist as exist,entryentity.title as title,entryentity.text as text, " +
                        "entryentity.json_tag as json,risklevelentryentity.rlevel as rlevel,risklevelentryentity.riskscore as riskscore",
                new QFilter[]{number, risktype});
        // With no matching definition the rule counts as not hit: level "5", empty score and
        // description, no result key and no records saved.
        if (riskEntryList.size() > 0) {
            //风险信息
            Map<String, String> codeNameMappings = ElementUtil.getCodeNameMappings(eleCode2InfoMap);
            map.put("resultid", resultid);
            // Level and score are taken from the first queried row only.
            map.put(RISK_LEVEL, riskEntryList.get(0).getString(RISK_LEVEL));
            map.put(RISK_SCORE, riskEntryList.get(0).getString(RISK_SCORE));
            //规则描述
            String suggestion = riskEntryList.get(0).getString("suggestion");

            String caltype = riskEntryList.get(0).getString("caltype");

            // The description is the suggestion text with its variables replaced; it is blanked
            // later if the rule is not hit.
            map.put(RISK_DESC, calVariableInSuggestion(eleCode2InfoMap, orgid, originalStartDate, startDate, endDate, suggestion, caltype));
            //风险结果记录实体
            List<DynamicObject> recordList = new ArrayList<>();
            //风险是否命中
            Boolean isRisk = null;
            //表达式中标识的元素字段id
            Set<String> elementIds = new HashSet<>();
            //元素字段id和表达式计算值
            Map<String, String> idValueMapping = new HashMap<>();
            // Maps an element id to a readable label of the form 【name（formatted value）】, which is
            // used only in the display text.
            Map<String, String> id2NameValMap = new HashMap<>();
            //退回json表达式
            StringBuilder displayBuilder = new StringBuilder();
            // The same map is passed to every calElement call across all entries.
            Map<String, Map<String, String>> eleKey2EleResultMap = new HashMap<>(16);
            for (DynamicObject riskEntry : riskEntryList) {
                //是否存在条件标志
                String exist = riskEntry.getString("exist");
                // An empty exist flag is treated as "1", so the entry's formula result is used as
                // it is.
                if (StringUtils.isEmpty(exist)) {
                    exist = "1";
                }
                //风险记录实体
                DynamicObject record = createNewRecord(resultid, riskEntry, exist);
                //表达式中标识的元素字段计算结果list
                List<DynamicObject> elementResultList = new ArrayList<>();
                //当前条规则表达式字符串转成FilterElement数组
                List<FilterElement> list = SerializationUtils.fromJsonStringToList(riskEntry.getString("json"), FilterElement.class);
                // elementIds is not cleared between entries, so later entries also recompute
                // elements referenced by earlier ones. Each calElement call receives this entry's
                // elementResultList, and its non-empty items later give the record's fieldid.
                if (list != null && list.size() > 0) {
                    //元素字段id存入elementIds
                    collectEleIds(elementIds, list);
                    //元素字段
                    List<DynamicObject> elementList = eleCode2InfoMap.values().stream().filter(v -> elementIds.contains(v.getString("id"))).collect(Collectors.toList());
                    //计算elementList中元素字段结果值
                    for (DynamicObject dynamicObject : elementList) {
                        String elementNumber = dynamicObject.getString("number");
                        // 风险元素计算对象
                        ElementSqlService elementSqlService = new RiskElementSqlService();
                        Map<String, String> elementResultMap = elementSqlService.calElement(codeNameMappings, eleCode2InfoMap, eleKey2EleResultMap, elementResultList, orgid, elementNumber, originalStartDate, startDate, endDate, caltype);
                        String value = elementResultMap.get(VALUE);
                        if (value != null) {
                            // A "null" text value becomes "0" so the formula stays numeric. A Java
                            // null is kept, and StringBuilder then appends it as "null".
                            value = "null".equalsIgnoreCase(value) ? "0" : value;
                        }

                        String id = dynamicObject.getString("id");
                        //key:元素字段 、value:计算结果值
                        idValueMapping.put(id, value);
                        String valueStr = "null".equalsIgnoreCase(value) ? "null" : TemplateUtils.formatMicrometer(value);
                        id2NameValMap.put(id, "【" + dynamicObject.getString("name") + "（" + valueStr + "）" + "】");
                    }
                    map.put(IS_DENOMINATOR_ZERO, FALSE_STRING);
                    map.put(IS_EMPTY_FIELD, FALSE_STRING);
                }
                // formulaBuilder is rebuilt for each entry and evaluated on its own. displayBuilder
                // collects the readable form of all entries, each ended by ';'.
                StringBuilder formulaBuilder = new StringBuilder();
                //计算表达式字符串拼接
                concatFormulaStr(idValueMapping, id2NameValMap, displayBuilder, list, formulaBuilder);
                // 当前一条条比对公式计算结果
                boolean currentBiDuiFormulaResultBoolean = CalculateService.check(formulaBuilder.toString());
                // 根据是否存在标志位 来修改当前条目的比对公式计算结果
                boolean currentBiDuiWithExistOrNotExistBoolean = currentBiDuiFormulaResultBoolean;
                // E.g. a formula that evaluates to true in an entry with exist "0" counts as false
                // for that entry.
                if (NO_EXIST_0.equals(exist)) {
                    //若存在条件标志=0 则当前条目比对公式计算结果取反
                    currentBiDuiWithExistOrNotExistBoolean = !currentBiDuiFormulaResultBoolean;
                }
                // 上条条目的结果 如果null 赋值为当前条目比对结果
                if (null == isRisk) {
                    // isRisk takes the first entry's value. Once it is false it stays false,
                    // because the else-if updates it only while it is true. The outcome is the AND
                    // of all entries: true, false, true gives false. Every entry is still
                    // evaluated and recorded.
                    isRisk = currentBiDuiWithExistOrNotExistBoolean;
                } else if (isRisk) {
                    isRisk = currentBiDuiWithExistOrNotExistBoolean;
                }
                //自定义字段fieldid存入element变量的id
                record.set("fieldid", elementResultList.stream().filter(v -> EmptyCheckUtils.isNotEmpty(v))
                        .map(e -> e.getString("id")).collect(Collectors.joining(",")));
                recordList.add(record);
            }
            if (null == isRisk) {
                isRisk = Boolean.FALSE;
            }
            for (DynamicObject record : recordList) {
                // Every record gets the same combined outcome, not its own entry's result.
                record.set("isrisk", isRisk);
            }
            map.put("result", isRisk.toString());
            if (isRisk) {
                // Only the trailing ';' is dropped, leaving the entries separated by ';'.
                map.put("json", EmptyCheckUtils.isEmpty(displayBuilder) ? "" : displayBuilder.substring(0, displayBuilder.length() - 1));
            } else {
                // On a miss the level falls back to "5", and score and description are blanked,
                // overriding the values set above.
                map.put(RISK_LEVEL, NO_DATA_5);
                map.put(RISK_SCORE, "");
                map.put(RISK_DESC, "");
            }
            //保存TCTRC_RESULT_RECORD数据
            SaveServiceHelper.save(recordList.toArray(new DynamicObject[0]));
        } else {
            map.put(RISK_LEVEL, NO_DATA_5);
            map.put(RISK_SCORE, "");
            map.put(RISK_DESC, "");
        }
        return map;
    }

    /**
     * 按顺序，将json转公式
     */
    private void concatFormulaStr(Map<String, String> idValueMapping, Map<String, String> id2NameValMap, StringBuilder displayBuilder, List<FilterElement> list, StringBuilder formulaBuilder) {
        // Each condition appends its left bracket, left element value, condition, right side and
        // right bracket. The right side is another element's value when the contrast type is
        // element, and the typed input otherwise. Values go to formulaBuilder and labels to
        // displayBuilder.
        if (null != list) {
            for (int i = 0; i < list.size(); i++) {
                FilterElement filterElement = list.get(i);
                //计算前半段公式字符串单元，左括号
                formulaBuilder.append(filterElement.getBracketLeft());
                displayBuilder.append(filterElement.getBracketLeft());
                //计算前半段公式字符串单元，元素字段计算结果值
                formulaBuilder.append(idValueMapping.get(filterElement.getElement().getId()));
                displayBuilder.append(id2NameValMap.get(filterElement.getElement().getId()));
                //计算前半段公式字符串单元，条件
                formulaBuilder.append(filterElement.getCondition());
                displayBuilder.append(filterElement.getCondition());
                //计算前半段公式字符串单元，条件右侧 元素字段计算结果值|常量
                if (filterElement.getContrasType().equals(ContrastTypeEnum.CONTRAST_TYPE_ENUM_ELEMENT.getKey())) {
                    formulaBuilder.append(idValueMapping.get(filterElement.getContrastValue().getElement().getId()));
                    displayBuilder.append(id2NameValMap.get(filterElement.getContrastValue().getElement().getId()));
                } else {
                    formulaBuilder.append(filterElement.getContrastValue().getInput());
                    displayBuilder.append(filterElement.getContrastValue().getInput());
                }
                //计算前半段公式字符串单元，右括号
                formulaBuilder.append(filterElement.getBracketRight());
                displayBuilder.append(filterElement.getBracketRight());
                //计算前半段公式字符串单元，最后不加逻辑符运算符
                if (i != list.size() - 1) {
                    //计算前半段公式字符串单元，逻辑运算符
                    formulaBuilder.append(filterElement.getOperator());
                    formulaBuilder.append(filterElement.getOperator());
                    displayBuilder.append(filterElement.getOperator());
                    displayBuilder.append(filterElement.getOperator());
                } else {
                    // The last condition of the entry ends the display text with ';' instead of an
                    // operator.
                    displayBuilder.append(';');
                }
            }
        }
    }

    /**
     * 取出当前表达式所关联的元素字段
     */
    private void collectEleIds(Set<String> elementIds, List<FilterElement> list) {
        // Collects the left element id of each condition and, for element-type contrasts, the
        // right element's id when present. Blank ids are skipped, and the set drops duplicates.
        for (FilterElement filterElement : list) {
            Element element = filterElement.getElement();
            if (EmptyCheckUtils.isNotEmpty(element.getId())) {
                elementIds.add(element.getId());
            }
            if (filterElement.getContrasType().equals(ContrastTypeEnum.CONTRAST_TYPE_ENUM_ELEMENT.getKey())) {
                Element compareElement = filterElement.getContrastValue().getElement();
                if (EmptyCheckUtils.isNotEmpty(compareElement) && EmptyCheckUtils.isNotEmpty(compareElement.getId())) {
                    elementIds.add(compareElement.getId());
                }
            }
        }
    }

    /**
     * 创建风险记录实体
     */
    private DynamicObject createNewRecord(String resultid, DynamicObject riskEntry, String exist) {
        // The record copies title, text and JSON from the entry. calVerify sets fieldid and isrisk
        // later, before saving.
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(TCTRC_RESULT_RECORDS);
        record.set("resultid", resultid);
        record.set("title", riskEntry.getString("title"));
        record.set("text", riskEntry.getString("text"));
        record.set("exist", exist);
        record.set("json_tag", riskEntry.getString("json"));
        return record;
    }



    /**
     * 规则描述中计算变量
     *
     * @param suggestion    规则描述
     * @param calType 计算类型
     */
    public String calVariableInSuggestion(Map<String, DynamicObject> eleCode2InfoMap, String orgid, String originalStartDate, String startDate, String endDate, String suggestion, String calType) {
        // Variables are resolved with the same org, date range and calculation type used for the
        // elements.
        return VariableService.replaceVariable(eleCode2InfoMap, orgid, suggestion, originalStartDate, startDate, endDate, calType);
    }

}
