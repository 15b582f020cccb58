/*
 * Evaluates a numeric-comparison risk rule. It reads the definition's space-separated formula,
 * replaces each element token with its value from RiskElementSqlService, and computes a result
 * rounded to 4 decimals. The result is compared against banding rows, where rows tied to the
 * current org take priority over default rows. For each band, getOffsetResult computes an offset
 * from a benchmark, and analyzeIsRisk tests that offset against the band limits. The first band
 * hit sets risk level, score and description; otherwise fixed fallback levels are used.
 */
package kd.taxc.tctrc.common.element.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tctrc.common.cal.CalculateService;
import kd.taxc.tctrc.common.constant.ElementConstant;
import kd.taxc.tctrc.common.element.IRiskCalService;
import kd.taxc.tctrc.common.element.RiskCalSerivce;
import kd.taxc.tctrc.common.element.RiskElementSqlService;
import kd.taxc.tctrc.common.element.VariableService;
import kd.taxc.tctrc.common.util.BigDecimalUtil;
import kd.taxc.tctrc.common.util.ElementUtil;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 数值比较计算
 */
public class NumberCalService implements IRiskCalService {
    private static final String VALUE = "value";
    private static final String JSON = "json";
    private static final String IS_DENOMINATOR_ZERO = "isDenominatorZero";
    private static final String RESULT = "result";
    private static final String RISK_DESC = "riskdesc";
    private static final String RISK_LEVEL = "risklevel";
    private static final String RISK_SCORE = "riskscore";
    private static Log logger = LogFactory.getLog(NumberCalService.class);
    private static final String TYPE_NUMBER = "1";
    private static final String TYPE_RATE = "2";
    /**
     * getOffsetResult also uses this value as the benchmarking flag that enables the offset
     * calculation.
     */
    private static final String BORDER_NO_INCLUDE = "1";
    private static final String BORDER_INCLUDE = "2";

    //嵌入式查询无数据
    private static final String IS_EMPTY_FIELD = "isEmptyField";

    /**
     * Unlike ElementVerifyService, this method writes no records. When a definition exists, the
     * map gets json, result, isEmptyField, isDenominatorZero and the risk fields.
     */
    @Override
    public Map<String, String> calVerify(Map<String, DynamicObject> eleCode2InfoMap, String resultid, String orgid, String riskCode, String originalStartDate, String startDate, String endDate) {



        String result;
        Map<String, String> map = new HashMap<>();
        //公式
        QFilter code = new QFilter("number", "=", riskCode);
        DynamicObjectCollection riskDefinitionCollection = QueryServiceHelper.query("tctrc_risk_definition",
                "json,variableids,caltype,entryentity.itemid,entryentity.bmvalue1,entryentity.benchmarking1,entryentity.offset,entryentity.orgs1," +
                        "entryentity.minborder,entryentity.range,entryentity.rangemax,entryentity.maxborder,entryentity.rlevel,entryentity.riskscore," +
                        "entryentity.explain,entryentity.id ",
                new QFilter[]{code});

        List<DynamicObject> dynamicObjectList = new ArrayList<>();
        //计算
        Map<String, Map<String, String>> eleKey2EleResultMap = new HashMap<>(16);
        if (riskDefinitionCollection.size() > 0) {
            Map<String, String> codeNameMappings = ElementUtil.getCodeNameMappings(eleCode2InfoMap);
            String formula = riskDefinitionCollection.get(0).getString(JSON);
            String calType = riskDefinitionCollection.get(0).getString("caltype");
            logger.info("元素表达式fjson：" + formula);
            map.put(JSON, formula);
            // Starts true and turns false once any computed element reports isEmptyField "false"
            // or returns an empty map. With no element tokens at all it stays true.
            boolean isEmptyField = true;
            if (StringUtils.isNotEmpty(formula)) {
                //风险定义表达式元素
                String[] expression = formula.split(" ");
                RiskElementSqlService riskElementSqlService = new RiskElementSqlService();
                for (String elementNumber : expression) {
                    String target = codeNameMappings.get(elementNumber);
                    if (EmptyCheckUtils.isNotEmpty(target) && !ElementConstant.OPERATOR_CHAR.contains(target)) {
                        Map<String, String> elementResultMap = riskElementSqlService.calElement(codeNameMappings, eleCode2InfoMap, eleKey2EleResultMap, dynamicObjectList, orgid, target, originalStartDate, startDate, endDate, calType);
                        String value = elementResultMap.get(VALUE);
                        if ("false".equals(elementResultMap.get(IS_EMPTY_FIELD)) || EmptyCheckUtils.isEmpty(elementResultMap)) {
                            isEmptyField = false;
                        }
                        if (value != null) {
                            value = "null".equalsIgnoreCase(value) ? "0" : value;
                            // String.replace swaps every occurrence of the token text in the whole
                            // formula.
                            formula = formula.replace(elementNumber,value);
                        }
                    }
                }
            } else {
                // An empty formula becomes "0". Since isEmptyField stays true, the result ends up
                // "null" with level "4".
                formula = "0";
            }
            map.put(IS_EMPTY_FIELD, String.valueOf(isEmptyField));
            boolean isDenominatorZero = RiskCalSerivce.isDenominatorZero(formula);
            map.put(IS_DENOMINATOR_ZERO, String.valueOf(isDenominatorZero));
            // Either flag skips both the calculation and the band checks, and the result is the
            // text "null".
            if (isDenominatorZero || isEmptyField) {
                result = "null";
            } else {
                // E.g. "200 / 4" gives "50.0000".
                result = BigDecimalUtil.setScale(BigDecimalUtil.toBigDecimal(CalculateService.calculate(formula)), 4).toPlainString();
            }
            map.put(RESULT, result);
            logger.info("元素表达式计算结果：" + formula);

            boolean isRisk = false;
            if (!result.equals("null")) {

                //非嵌入式字段查询，进行风险结果判断
                List<DynamicObject> defaultPianchaList = new ArrayList<>();
                List<DynamicObject> customPianchaList = new ArrayList<>();
                for (DynamicObject riskDefinition : riskDefinitionCollection) {
                    // Rows with no itemid, itemid "0" or no orgs1 are default bands. The rest
                    // apply only when the comma-separated orgs1 lists orgid.
                    if (EmptyCheckUtils.isEmpty(riskDefinition.get("entryentity.itemid")) || "0".equals(riskDefinition.get("entryentity.itemid")) || EmptyCheckUtils.isEmpty(riskDefinition.get("entryentity.orgs1"))) {
                        defaultPianchaList.add(riskDefinition);
                    } else {
                        if (Arrays.asList(String.valueOf(riskDefinition.get("entryentity.orgs1")).split(",")).contains(orgid)) {
                            customPianchaList.add(riskDefinition);
                        }
                    }
                }
                // Bands for this org replace the default bands entirely whenever at least one
                // matches.
                List<DynamicObject> pianchaList = EmptyCheckUtils.isEmpty(customPianchaList) ? defaultPianchaList : customPianchaList;

                // Bands are tried in query order, and the break makes the first hit win.
                for (DynamicObject riskDefinition : pianchaList) {
                    double offsetResult = 0;
                    //计算偏差值
                    String offsetType = riskDefinition.getString("entryentity.offset");
                    String benchMarking = riskDefinition.getString("entryentity.benchmarking1");
                    double bmValue = BigDecimalUtil.toBigDecimal(riskDefinition.getBigDecimal("entryentity.bmvalue1")).doubleValue();
                    offsetResult = getOffsetResult(result, offsetResult, offsetType, benchMarking, bmValue);
                    isRisk = analyzeIsRisk(isRisk, riskDefinition, offsetResult);

                    if (isRisk) {
                        map.put(RISK_LEVEL, riskDefinition.getString("entryentity.rlevel"));
                        map.put(RISK_SCORE, riskDefinition.getString("entryentity.riskscore"));
                        String explain = riskDefinition.getString("entryentity.explain");
                        // Variables in the explanation are replaced only when a result id is
                        // given; otherwise the raw text is stored.
                        if (resultid != null) {
                            explain = VariableService.replaceVariable(eleCode2InfoMap, orgid, explain, originalStartDate, startDate, endDate, calType);
                        }
                        map.put(RISK_DESC, explain);
                        break;
                    }
                }
            }
            // A miss, including a "null" result, gives level "5" and an empty description.
            if (!isRisk) {
                map.put(RISK_LEVEL, "5");
                map.put(RISK_SCORE, "");
                map.put(RISK_DESC, "");
            }
            // An empty field overrides the level with "4"; the description stays empty because no
            // band was checked.
            if (isEmptyField) {
                map.put(RISK_LEVEL, "4");
                map.put(RISK_SCORE, "");
            }

        } else {
            // Without a definition the level is null rather than "5", and result is empty.
            map.put(RESULT, "");
            map.put(RISK_LEVEL, null);
            map.put(RISK_SCORE, "");
            map.put(RISK_DESC, "");
        }
        return map;
    }

    /**
     * An offset is computed only when benchmarking is "1". Type "1" gives result minus benchmark,
     * and type "2" gives the percentage deviation; any other case returns the offsetResult passed
     * in. A "null" result counts as 0, and the return is rounded to 4 decimals. E.g. result 120,
     * benchmark 100 and type "2" give 20.0.
     */
    public double getOffsetResult(String result, double offsetResult, String offsetType, String benchMarking, double bmValue) {
        Double risk = "null".equalsIgnoreCase(result) ? 0 : Double.parseDouble(result);
        if (TYPE_NUMBER.equals(offsetType)) {
            if (BORDER_NO_INCLUDE.equals(benchMarking)) {
                offsetResult = risk - bmValue;
            }
        } else if (TYPE_RATE.equals(offsetType)) {
            if (BORDER_NO_INCLUDE.equals(benchMarking)) {
                offsetResult = (risk - bmValue) / bmValue * 100;
            }
        }
        return BigDecimalUtil.setScale(offsetResult, 4).doubleValue();
    }

    /**
     * Returns true at once if isRisk is already true. Otherwise the offset must clear the lower
     * limit, range, which is exclusive for minborder "1", inclusive for "2" and open when range is
     * "-∞". It must also clear the upper limit, rangemax, with the same border codes and open when
     * rangemax is "+∞". Any other border code fails that side. E.g. offset 20 with range 10
     * exclusive and rangemax 30 inclusive is a hit; offset 10 is not.
     */
    public boolean analyzeIsRisk(boolean isRisk, DynamicObject riskDefinition, double offsetResult) {

        boolean isBigThanMinBorder = false, isSmallThanMaxBorder = false;
        if (!isRisk) {
            String minBorder = riskDefinition.getString("entryentity.minborder");
            double range = RiskCalSerivce.getRangeBigDecimal(riskDefinition.getString("entryentity.range")).doubleValue();
            String rangeString = riskDefinition.getString("entryentity.range");
            String maxBorder = riskDefinition.getString("entryentity.maxborder");
            double rangeMax = RiskCalSerivce.getRangeBigDecimal(riskDefinition.getString("entryentity.rangemax")).doubleValue();
            String rangeMaxString = riskDefinition.getString("entryentity.rangemax");

            if ((offsetResult > range || StringUtils.equals(rangeString,"-∞")) && BORDER_NO_INCLUDE.equals(minBorder)) {
                isBigThanMinBorder = true;
            } else if ((offsetResult >= range || StringUtils.equals(rangeString,"-∞")) && BORDER_INCLUDE.equals(minBorder)) {
                isBigThanMinBorder = true;
            }

            if ((offsetResult < rangeMax || StringUtils.equals(rangeMaxString,"+∞")) && BORDER_NO_INCLUDE.equals(maxBorder)) {
                isSmallThanMaxBorder = true;
            } else if ((offsetResult <= rangeMax || StringUtils.equals(rangeMaxString,"+∞")) && BORDER_INCLUDE.equals(maxBorder)) {
                isSmallThanMaxBorder = true;
            }
            if (isBigThanMinBorder && isSmallThanMaxBorder) {
                isRisk = true;
            }
        }
        return isRisk;
    }


}
