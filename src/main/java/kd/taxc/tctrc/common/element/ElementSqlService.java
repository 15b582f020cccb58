/*
 * Calculates, stores and reads element values. calElement is the main path: it returns the
 * caller's cached result when one exists. Otherwise, a bottom element gets its values from the
 * instance querySql, which builds fetch rules and passes them to ElementCalculateService, and sums
 * them. A formula element recurses into each referenced element for the same org and period, puts
 * their values into its formula text and evaluates it with CalculateService. Each result is then
 * stored in tdm_element_result through addNoRepeatElementResultList under getUserType and cached.
 * The static methods read enabled element definitions, stored results, and the data-source rows
 * picked by one fetch rule.
 */
package kd.taxc.tctrc.common.element;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tctrc.common.cal.CalculateService;
import kd.taxc.tctrc.common.constant.EleConstant;
import kd.taxc.tctrc.common.constant.ElementConstant;
import kd.taxc.tctrc.common.element.factory.ElementSqlServiceFactory;
import kd.taxc.tctrc.common.entity.ElementCalculateDo;
import kd.taxc.tctrc.common.entity.ElementDependencyElementDo;
import kd.taxc.tctrc.common.entity.ElementFetchRuleParamDo;
import kd.taxc.tctrc.common.enums.BooleanEnum;
import kd.taxc.tctrc.common.util.BigDecimalUtil;
import kd.taxc.tctrc.common.util.DateUtils;
import kd.taxc.tctrc.common.util.ElementUtil;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;
import kd.taxc.tctrc.common.util.FilterBuilderUtils;

/**
 * Element values for one org and period, kept in tdm_element_result under this service's use type
 * ("1" element collection; RiskElementSqlService "0" risk). Dates are "yyyy-MM-dd" text.
 */
public class ElementSqlService {
    /**
     * calElement reads bottom, json_tag, datatype, taxtype, draftpurpose, name and id from rows
     * queried with these fields.
     */
    private static final String ELEMENT_FIELDS = "id,number,name,bottom,formula,json,json_tag,timedeviationtype,timedeviationcount,"
            + "timedeviationdirection,datatype,taxtype,draftpurpose,risktimedeviationtype,describe,enable";
    /**
     * subname is read under the alias zbsubname. The entryentity fields make the query give one
     * row per entry row of a data source, each carrying the table-level fields too.
     */
    private static final String DATASOURCE_FIELDS = "id,name,type,subname as zbsubname,ischild,entryentity.id,entryentity.fieldsubname,"
            + "entryentity.fieldname,entryentity.orgstate,entryentity.datastate,entryentity.yearstate,entryentity.monthstate";
    // One stored row per org, element, period and use type, also when tasks save side by side.
    private static final Object SAVE_LOCK = new Object();

    /**
     * Enabled elements keyed by number.
     */
    public static Map<String, DynamicObject> queryAllEnableEleInfoMap() {
        // If two enabled elements share a number, the one read later replaces the earlier one.
        Map<String, DynamicObject> result = new HashMap<>(64);
        QFilter enable = new QFilter("enable", "=", BooleanEnum.YES.getCode());
        for (DynamicObject element : QueryServiceHelper.query("tdm_element_group", ELEMENT_FIELDS, new QFilter[]{enable})) {
            result.put(element.getString("number"), element);
        }
        return result;
    }

    /**
     * The stored results of the element pieces (type "1") of list for the org and exactly the period
     * from startdate to enddate, one Formula a stored row.
     */
    public static List<Formula> queryElementValues(String orgid, List<Formula> list, Date startdate, Date enddate) {
        // Only pieces of type "1" are queried, each code once. orgid must be a number, or
        // Long.parseLong throws.
        List<String> codes = list.stream().filter(p -> "1".equals(p.getType())).map(Formula::getCode).distinct().collect(Collectors.toList());
        QFilter filter = new QFilter("element", "in", codes).and("org", "=", Long.parseLong(orgid))
                .and("startdata", "=", DateUtils.getFirstDateOfDay(startdate)).and("enddata", "=", DateUtils.getFirstDateOfDay(enddate));
        List<Formula> result = new ArrayList<>(codes.size());
        for (DynamicObject row : QueryServiceHelper.query("tdm_element_result",
                "element,name,startdata,enddata,value,isemptyfield,isdenominatorzero", new QFilter[]{filter})) {
            Formula formula = new Formula("1");
            formula.setCode(row.getString("element"));
            formula.setName(row.getString("name"));
            formula.setStartDate(row.getDate("startdata"));
            formula.setEndDate(row.getDate("enddata"));
            formula.setValue(row.getString("value"));
            formula.setIsEmptyField(row.getBoolean("isemptyfield"));
            formula.setIsDenominatorZero(row.getBoolean("isdenominatorzero"));
            result.add(formula);
        }
        return result;
    }

    /**
     * The fields the filter of a sampling rule (one rule object) tests, each once.
     */
    public static List<String> getFilterFieldNameList(String json) {
        List<String> result = new ArrayList<>(4);
        // The filter text comes from filterjsond, or from filterJson when filterjsond is empty. No
        // filter gives an empty list.
        QFilter filter = FilterBuilderUtils.buildFilter(getFilterText(toRuleMap(json)), null);
        if (filter == null) {
            return result;
        }
        // The root condition's field comes first, then the fields of the nested conditions in
        // order, skipping repeats.
        result.add(filter.getProperty());
        for (QFilter.QFilterNest nest : filter.getNests(true)) {
            if (!result.contains(nest.getFilter().getProperty())) {
                result.add(nest.getFilter().getProperty());
            }
        }
        return result;
    }

    /**
     * The rows of its data source that a sampling rule (one rule object) selects for the org and the
     * days from startDate to endDate: the rule's fields, the filter fields and id.
     */
    public static DynamicObjectCollection querySql(String json, String orgid, String originalStartDate, String startDate, String endDate) {
        Map<String, String> ruleMap = toRuleMap(json);
        // fieldidd may list several entry ids separated by commas.
        List<String> fieldIds = Arrays.asList(ruleMap.get("fieldidd").split(","));
        List<DynamicObject> fields = new ArrayList<>(fieldIds.size());
        DynamicObject orgField = null;
        DynamicObject dateField = null;
        DynamicObject yearField = null;
        DynamicObject monthField = null;
        // Each row is one entry row of the data source. It is kept when its id is listed, and the
        // last row with each flag set becomes the org, date, year or month field.
        for (DynamicObject row : QueryServiceHelper.query("tctb_custom_datasource", DATASOURCE_FIELDS,
                new QFilter[]{new QFilter("id", "=", Long.parseLong(ruleMap.get("tableidd")))})) {
            if (fieldIds.contains(row.getString("entryentity.id"))) {
                fields.add(row);
            }
            orgField = row.getBoolean("entryentity.orgstate") ? row : orgField;
            dateField = row.getBoolean("entryentity.datastate") ? row : dateField;
            yearField = row.getBoolean("entryentity.yearstate") ? row : yearField;
            monthField = row.getBoolean("entryentity.monthstate") ? row : monthField;
        }
        // When none of the listed entry ids exists, nothing is queried.
        if (fields.isEmpty()) {
            return new DynamicObjectCollection();
        }
        // The table-level values (name, ischild, type, zbsubname) repeat on every row, so the
        // first kept row supplies them.
        DynamicObject table = fields.get(0);
        String name = table.getString("name");
        kd.taxc.tctrc.common.element.factory.ElementSqlService service = ElementSqlServiceFactory.factory(table.getBoolean("ischild"), name);
        String selectFields = service.findSelectFieldList(table.getBoolean("ischild"), fields, name, table.getString("zbsubname"), ruleMap)
                .stream().distinct().collect(Collectors.joining(","));
        // The data type passed is always SUM, whatever the element's own data type.
        return service.queryElement(orgid, DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate), ruleMap, orgField, dateField,
                name, table.getString("zbsubname"), selectFields, table.getString("type"), yearField, monthField, startDate, endDate, ElementConstant.DATA_TYPE_SUM);
    }

    private static Map<String, String> toRuleMap(String json) {
        // The unchecked cast treats the rule object as a map from its keys, such as tableidd,
        // fieldidd and the filter text, to strings.
        return (Map<String, String>) SerializationUtils.fromJsonString(json, Map.class);
    }

    private static String getFilterText(Map<String, String> ruleMap) {
        return EmptyCheckUtils.isEmpty(ruleMap.get("filterjsond")) ? ruleMap.get("filterJson") : ruleMap.get("filterjsond");
    }

    /**
     * Set on every stored row and matched when one is looked up, so results of different use types
     * never overwrite each other.
     */
    protected String getUserType() {
        return EleConstant.UseType.ELE;
    }

    /**
     * For example, org 101, E01 and the first quarter of 2025 give
     * "101_E01_2025-01-01_2025-03-31". The use type is not part of the key.
     */
    public String getKey(String orgid, String code, String startDateStr, String endDateStr) {
        return orgid + "_" + code + "_" + startDateStr + "_" + endDateStr;
    }

    /**
     * Fetches a bottom element's values through ElementCalculateService's fetch path. The days read
     * follow dataType as there: SUM startDate to endDate, CUMULATIVE yearStart to endDate, START the
     * month of startDate, any other the month of endDate. Gives "elevalkey" (the values, empty when
     * nothing is found) and "eledatekey" ("elestartdate"/"eleenddate" of the days read).
     */
    public Map<String, Object> querySql(String jsonTag, String orgid, String yearStart, String startDate, String endDate,
                                        String dataType, Long taxType, String draftPurpose) {
        // Traced for dates in 2025: SUM with 2025-01-01..2025-03-31 keeps both dates. CUMULATIVE
        // with endDate 2025-03-31 reads from yearStart 2025-01-01. START with startDate 2025-02-15
        // keeps that start, ends on 2025-02-28 and passes 2025-02-01 as dataSourceDate. Any other
        // type with endDate 2025-03-31 reads 2025-03-01..2025-03-31.
        Date start = DateUtils.stringToDate(startDate);
        Date end = DateUtils.stringToDate(endDate);
        Date dataSourceDate = null;
        if (ElementConstant.CUMULATIVE.equals(dataType)) {
            start = DateUtils.stringToDate(yearStart);
        } else if (ElementConstant.DATA_TYPE_START.equals(dataType)) {
            end = DateUtils.getLastDateOfMonth(start);
            dataSourceDate = DateUtils.getFirstDateOfMonth(start);
        } else if (!ElementConstant.DATA_TYPE_SUM.equals(dataType)) {
            start = DateUtils.getFirstDateOfMonth(end);
            dataSourceDate = start;
        }
        // A new, unsaved element carries just the three values set here into the fetch path.
        DynamicObject element = BusinessDataServiceHelper.newDynamicObject("tdm_element_group");
        element.set("datatype", dataType);
        element.set("taxtype", taxType);
        element.set("draftpurpose", draftPurpose);
        ElementCalculateDo param = new ElementCalculateDo(element, orgid, DateUtils.stringToDate(yearStart), start, end, null);
        // The fetch rules come from json_tag for the days chosen above.
        List<Map<String, String>> ruleMapList = ElementUtil.findNewRule(jsonTag, orgid, start, end, dataSourceDate);
        param.setElementFetchRuleParam(new ElementFetchRuleParamDo(ruleMapList, startDate, endDate, start, end));
        // Rules without a tableidd are left out of the query, and at the loop below their lookup
        // finds no list, so they add no values.
        List<Long> tableIds = ruleMapList.stream().filter(p -> EmptyCheckUtils.isNotEmpty(p.get("tableidd")))
                .map(p -> Long.parseLong(p.get("tableidd"))).distinct().collect(Collectors.toList());
        Map<String, List<DynamicObject>> datasourceMap = QueryServiceHelper.query("tctb_custom_datasource", DATASOURCE_FIELDS,
                new QFilter[]{new QFilter("id", "in", tableIds)}).stream().collect(Collectors.groupingBy(k -> k.getString("id")));
        ElementCalculateService calculateService = new ElementCalculateService();
        // Values from all rules are appended in rule order, and calElement adds them together.
        List<BigDecimal> values = new ArrayList<>(4);
        for (Map<String, String> ruleMap : ruleMapList) {
            List<DynamicObject> datasourceList = datasourceMap.get(ruleMap.get("tableidd"));
            if (datasourceList != null) {
                values.addAll(calculateService.getFetchRuleValue(param, datasourceList, ruleMap));
            }
        }
        // These are the days actually read; they are stored on the result row.
        Map<String, Date> eleDateMap = new HashMap<>(2);
        eleDateMap.put(EleConstant.ELE_START_DATE, start);
        eleDateMap.put(EleConstant.ELE_END_DATE, end);
        Map<String, Object> result = new HashMap<>(2);
        result.put(EleConstant.ELE_VAL_KEY, values);
        result.put(EleConstant.ELE_DATE_KEY, eleDateMap);
        return result;
    }

    /**
     * Stores the result of an element for the org and period: the stored row of the same org,
     * element, period and use type is overwritten, else a row is added. elementResultList holds each
     * stored row once.
     */
    public void addNoRepeatElementResultList(List<DynamicObject> elementResultList, String orgid, String code, String startDateStr,
                                             String endDateStr, String elementName, Long eleId, Date runtime, String value,
                                             boolean isEmptyField, boolean isDenominatorZero,
                                             Map<String, Map<String, String>> eleKey2EleResultMap, Map<String, Date> eleDateMap) {
        Long org = Long.parseLong(orgid);
        Date startDate = DateUtils.stringToDate(startDateStr);
        // enddata is stored at the start of the day, matching the exact-date filter in
        // queryElementValues.
        Date endDate = DateUtils.getFirstDateOfDay(DateUtils.stringToDate(endDateStr));
        DynamicObject row;
        // The lock is static, so every instance and subclass shares it. The look-up and the save
        // run together under it, so two callers cannot both miss and each add a row for the same
        // key.
        synchronized (SAVE_LOCK) {
            QFilter filter = new QFilter("org", "=", org).and("element", "=", code).and("startdata", "=", startDate)
                    .and("enddata", "=", endDate).and(EleConstant.USE_TYPE, "=", getUserType());
            // An existing row with the same org, element, period and use type is reloaded and
            // overwritten; otherwise a new row is made.
            row = BusinessDataServiceHelper.loadSingle("tdm_element_result", "id", new QFilter[]{filter});
            if (row == null) {
                row = BusinessDataServiceHelper.newDynamicObject("tdm_element_result");
            }
            row.set("org", org);
            row.set("element", code);
            row.set("elementdef", eleId);
            row.set("name", elementName);
            row.set("startdata", startDate);
            row.set("enddata", endDate);
            row.set("value", value);
            row.set("runtime", runtime);
            row.set(EleConstant.ELE_START_DATE, eleDateMap.get(EleConstant.ELE_START_DATE));
            row.set(EleConstant.ELE_END_DATE, eleDateMap.get(EleConstant.ELE_END_DATE));
            row.set(EleConstant.USE_TYPE, getUserType());
            row.set("isemptyfield", isEmptyField);
            row.set("isdenominatorzero", isDenominatorZero);
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
        long id = row.getLong("id");
        // Drops any earlier copy of the same stored row before adding this one, so the list holds
        // each row once with its latest value.
        elementResultList.removeIf(p -> p.getLong("id") == id);
        elementResultList.add(row);
    }

    /**
     * Calculates an element for the org and period and stores it; a bottom element from its fetch
     * rules, a formula element from its children calculated for the same period (an empty child enters
     * as 0; all children empty or a zero divisor give "null"). Results are cached in
     * eleKey2EleResultMap under getKey. Gives "value", "isEmptyField" and "isDenominatorZero"; an
     * unknown code gives an empty map.
     */
    public Map<String, String> calElement(Map<String, String> codeNameMappings, Map<String, DynamicObject> eleCode2InfoMap,
                                          Map<String, Map<String, String>> eleKey2EleResultMap, List<DynamicObject> elementResultList,
                                          String orgid, String code, String originalStartDate, String startDateStr, String endDateStr,
                                          String topdatatype) {
        // The cache means an element reached several times in one formula tree, or by several
        // formulas that share the map, is calculated and stored once per org and period.
        String key = getKey(orgid, code, startDateStr, endDateStr);
        if (eleKey2EleResultMap.containsKey(key)) {
            return eleKey2EleResultMap.get(key);
        }
        Map<String, String> resultMap = new HashMap<>(4);
        DynamicObject element = eleCode2InfoMap.get(code);
        // An unknown or disabled code gives an empty map that is neither stored nor cached.
        if (element == null) {
            return resultMap;
        }
        // Starts true: a formula element stays empty only when every child is empty, and a bottom
        // element only when no value is found.
        boolean isEmptyField = true;
        boolean isDenominatorZero = false;
        BigDecimal value = null;
        Map<String, Date> eleDateMap;
        if (element.getBoolean("bottom")) {
            // yearStart is January 1 of endDate's year and is used by the CUMULATIVE data type.
            String yearStart = DateUtils.format(DateUtils.getFirstDateOfYear(DateUtils.stringToDate(endDateStr)));
            Map<String, Object> resMap = querySql(element.getString("json_tag"), orgid, yearStart, startDateStr, endDateStr,
                    element.getString("datatype"), element.getLong("taxtype"), element.getString("draftpurpose"));
            for (BigDecimal val : (List<BigDecimal>) resMap.get(EleConstant.ELE_VAL_KEY)) {
                value = BigDecimalUtil.addObject(value, val);
            }
            // value stays null when the fetch gave no values, which marks the element as empty.
            isEmptyField = value == null;
            eleDateMap = (Map<String, Date>) resMap.get(EleConstant.ELE_DATE_KEY);
        } else {
            String formula = ElementUtil.getFormula(element);
            String temp = formula;
            // Each dependency gives a child code and the span of its placeholder in the original
            // formula.
            for (ElementDependencyElementDo dependency : ElementUtil.parseElementDependencyElement(formula, eleCode2InfoMap)) {
                Map<String, String> child = calElement(codeNameMappings, eleCode2InfoMap, eleKey2EleResultMap, elementResultList, orgid,
                        dependency.getElementCode(), originalStartDate, startDateStr, endDateStr, topdatatype);
                isEmptyField = isEmptyField && "true".equals(child.get("isEmptyField"));
                if (child.get("value") != null) {
                    // A stored "null" enters as 0. Spans are taken from the unchanged formula, not
                    // from temp, so they stay valid as replacements change temp's length.
                    // String.replace changes every copy of a placeholder at once. For example,
                    // with E01 at 12500 and E02 at 6100, the margin formula becomes their
                    // difference and evaluates to 6400.
                    String childValue = "null".equalsIgnoreCase(child.get("value")) ? "0" : child.get("value");
                    temp = temp.replace(formula.substring(dependency.getStartIndex(), dependency.getEndIndex()), childValue);
                }
            }
            isDenominatorZero = RiskCalSerivce.isDenominatorZero(temp);
            // Evaluation is skipped when all children are empty or the text is found to divide by
            // zero; the value is then null.
            value = isEmptyField || isDenominatorZero ? null : CalculateService.calculate(temp);
            eleDateMap = new HashMap<>(2);
            // A formula element records the requested days as the days read.
            eleDateMap.put(EleConstant.ELE_START_DATE, DateUtils.stringToDate(startDateStr));
            eleDateMap.put(EleConstant.ELE_END_DATE, DateUtils.stringToDate(endDateStr));
        }
        // toPlainString avoids exponent notation, so 1E+3 is stored as "1000". A null value is
        // stored as the text "null", which a parent formula reads back as 0.
        String text = value == null ? "null" : BigDecimalUtil.setScale(value, EleConstant.ELE_CAL_SCALE).toPlainString();
        resultMap.put("value", text);
        resultMap.put("isEmptyField", String.valueOf(isEmptyField));
        resultMap.put("isDenominatorZero", String.valueOf(isDenominatorZero));
        // The row is stored before the result is cached, with the current time as its run time.
        addNoRepeatElementResultList(elementResultList, orgid, code, startDateStr, endDateStr, element.getString("name"), element.getLong("id"),
                new Date(), text, isEmptyField, isDenominatorZero, eleKey2EleResultMap, eleDateMap);
        eleKey2EleResultMap.put(key, resultMap);
        return resultMap;
    }
}
