/*
 * Computes a numeric risk verdict for one risk definition code. It loads the definition's
 * deviation rows, puts each element's computed value into the element formula, and evaluates the
 * formula to four decimals. It then walks the deviation rows until one's range contains the
 * result's deviation from its benchmark value. calVerify drives this flow and calls
 * getOffsetResult and then analyzeIsRisk for each candidate row, stopping at the first match. The
 * returned string map carries the formula, result, empty-field and zero-denominator flags, and the
 * risk level, score and description.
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
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tctrc.common.cal.CalculateService;
import kd.taxc.tctrc.common.element.IRiskCalService;
import kd.taxc.tctrc.common.element.RiskCalSerivce;
import kd.taxc.tctrc.common.element.RiskElementSqlService;
import kd.taxc.tctrc.common.element.VariableService;
import kd.taxc.tctrc.common.entity.ElementDependencyElementDo;
import kd.taxc.tctrc.common.util.BigDecimalUtil;
import kd.taxc.tctrc.common.util.ElementUtil;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;

import org.apache.commons.lang3.StringUtils;

public class NumberNewCalService implements IRiskCalService {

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

	private static final String BORDER_NO_INCLUDE = "1";
	private static final String BORDER_INCLUDE = "2";

	private static final String IS_EMPTY_FIELD = "isEmptyField";
    

	/**
     * 数值型计算
     */
    @Override
    public Map<String, String> calVerify(Map<String, DynamicObject> eleCode2InfoMap,
                                         String resultid, String orgid, String riskCode,
                                         String originalStartDate, String startDate, String endDate) {

        HashMap<String, String> map = new HashMap<>();

        QFilter code = new QFilter("number", "=", riskCode);

        // The select list mixes header fields with entryentity fields, so each returned row stands
        // for one deviation entry, with the header and element values repeated on every row.
        DynamicObjectCollection riskDefinitionCollection = QueryServiceHelper.query("tctrc_risk_definition",
                "json,variableids,caltype,entryentity.itemid,entryentity.bmvalue1,entryentity.benchmarking1,entryentity.offset,entryentity.orgs1,entryentity.minborder,entryentity.range,entryentity.rangemax,entryentity.maxborder,entryentity.rlevel,entryentity.riskscore,entryentity.explain,entryentity.id,element.name,element.number,element.bottom,element.formula ",
                new QFilter[]{code});

        // An unknown risk code yields empty result, score and description and a null level, and no
        // formula is ever evaluated.
        if (CollectionUtils.isEmpty(riskDefinitionCollection)) {
            map.put(RESULT, "");
            map.put(RISK_LEVEL, null);
            map.put(RISK_SCORE, "");
            map.put(RISK_DESC, "");
            return map;
        }

		List<DynamicObject> dynamicObjectList = new ArrayList<>();

        Map<String, Map<String, String>> eleKey2EleResultMap = new HashMap<>(16);

        // 要素code-name映射
        Map<String, String> codeNameMappings = ElementUtil.getCodeNameMappings(eleCode2InfoMap);

        // 取一个进行计算，因为结果都一样
        DynamicObject riskDefinitionObject = riskDefinitionCollection.get(0);
		String formula = riskDefinitionObject.getString("element.formula");

		// A bottom element is computed as itself: the formula becomes a single ${name|number}
		// placeholder instead of the element's own expression.
		if (riskDefinitionObject.getBoolean("element.bottom")) {
            formula = "${" + riskDefinitionObject.getString("element.name") + "|"
                    + riskDefinitionObject.getString("element.number") + "}";
        }
		String calType = riskDefinitionObject.getString("caltype");

        logger.info("元素表达式fjson：" + formula);
        map.put(JSON, formula);



		// Stays true unless at least one element's result map reports "false" or is empty; while
		// it is true the result is forced to "null" and the level later to 4, including when the
		// formula is empty or has no elements.
		boolean isEmptyField=true;

		if(StringUtils.isNotEmpty(formula)){
			// 查当前json下所有元素
			List<ElementDependencyElementDo> dependencyElements = ElementUtil.parseElementDependencyElement(formula, eleCode2InfoMap);
			RiskElementSqlService riskElementSqlService = new RiskElementSqlService();
			// Placeholder text is cut from the unchanged formula using parsed start and end
			// indexes, because the indexes no longer line up once values have been substituted
			// into formula; replace swaps every occurrence of that placeholder text.
			String originalFormula = formula;
			// 逐个解析元素，获取最终参与计算的公式
			for (ElementDependencyElementDo dependencyElement : dependencyElements) {
				Map<String, String> elementResultMap = riskElementSqlService.calElement(codeNameMappings,eleCode2InfoMap,eleKey2EleResultMap,dynamicObjectList,orgid,dependencyElement.getElementCode(),originalStartDate,startDate,endDate,calType);
				if("false".equals(elementResultMap.get(IS_EMPTY_FIELD))||EmptyCheckUtils.isEmpty(elementResultMap)){
					isEmptyField=false;
				}
				String value = elementResultMap.get(VALUE);
				if(value!=null){
					// A "null" element value is substituted as 0, while a missing value leaves the
					// placeholder in the formula.
					value = "null".equalsIgnoreCase(value) ? "0" : value;
					String originalValue = originalFormula.substring(dependencyElement.getStartIndex(), dependencyElement.getEndIndex());
					formula = formula.replace(originalValue, value);
				}
			}
		}
		else{
			formula="0";
		}
		map.put(IS_EMPTY_FIELD,String.valueOf(isEmptyField));
		// Evaluation is skipped when the check finds a zero denominator, and the result becomes
		// the text "null".
		boolean isDenominatorZero = RiskCalSerivce.isDenominatorZero(formula);
		map.put(IS_DENOMINATOR_ZERO,String.valueOf(isDenominatorZero));
		String riskResult;

		if(!isDenominatorZero&&!isEmptyField){
			// The evaluated value is rounded to four places and written without exponent notation,
			// so a formula reduced to "10/3" gives "3.3333".
			riskResult = BigDecimalUtil.setScale(BigDecimalUtil.toBigDecimal(CalculateService.calculate(formula)),4).toPlainString();
		} else {
			riskResult = "null";
		}
		map.put(RESULT,riskResult);

		// 最终参与计算的公式
		logger.info("元素表达式计算结果：" + formula);

		boolean isRisk = false;
		// 计算结果为null，直接认定非风险值
		if(!riskResult.equals("null")){
			List<DynamicObject> defaultPianchaList =new ArrayList<>();
			List<DynamicObject> customPianchaList =new ArrayList<>();
			// Rows with no item, item "0" or no orgs are defaults. Rows whose comma-separated orgs
			// list orgid are org-specific. If any org-specific row matches, the defaults are ignored
			// entirely.
			for (DynamicObject riskDefinition : riskDefinitionCollection) {
				if(EmptyCheckUtils.isEmpty(riskDefinition.get("entryentity.itemid"))||"0".equals(riskDefinition.get("entryentity.itemid"))||EmptyCheckUtils.isEmpty(riskDefinition.get("entryentity.orgs1"))){
					defaultPianchaList.add(riskDefinition);
				}
				else{
					String assignOrgs = String.valueOf(riskDefinition.get("entryentity.orgs1"));
					if(Arrays.asList(assignOrgs.split(",")).contains(orgid)){
						customPianchaList.add(riskDefinition);
					}
				}
			}
			// Example: with rows for orgs "A,B" and "C" plus one default row, org B uses only the
			// first row; org D matches nothing and falls back to the default row.
			List<DynamicObject> pianchaList =EmptyCheckUtils.isEmpty(customPianchaList)?defaultPianchaList:customPianchaList;
			for (DynamicObject riskDefinition : pianchaList) {
				double offsetResult = 0;
				//偏差类型（1：绝对值，2:相对值）
				String offsetType = riskDefinition.getString("entryentity.offset");
				//偏差口径（1：固定值，2：行业平均值，3：四分位值，4：自定义）
				String benchMarking = riskDefinition.getString("entryentity.benchmarking1");
				//偏差值(number类型)
				double bmValue = BigDecimalUtil.toBigDecimal(riskDefinition.getBigDecimal("entryentity.bmvalue1")).doubleValue();

				offsetResult = getOffsetResult(riskResult, offsetResult, offsetType, benchMarking, bmValue);

				// isRisk is false on every call that reaches here, because the loop breaks as soon
				// as it turns true, so each row is judged on its own.
				isRisk = analyzeIsRisk(isRisk, riskDefinition, offsetResult);

				if(isRisk){
					//判定为风险，设置风险等级、风险分数和风险描述

					map.put(RISK_LEVEL, riskDefinition.getString("entryentity.rlevel"));
					map.put(RISK_SCORE, riskDefinition.getString("entryentity.riskscore"));
					String explain = riskDefinition.getString("entryentity.explain");
					// Variables in the description are resolved only when a result id is given;
					// otherwise the raw text is returned.
					if(resultid!=null){
						explain=VariableService.replaceVariable(eleCode2InfoMap,orgid,explain,originalStartDate,startDate,endDate,calType);
					}
					map.put(RISK_DESC, explain);
					break;
				}
			}
		}
		if(!isRisk){
			//结果是非风险值时，风险等级为5，风险分数和风险检测均为空
			map.put(RISK_LEVEL, "5");
			map.put(RISK_SCORE, "");
			map.put(RISK_DESC, "");
		}
		// Applied after the non-risk defaults, so level 4 replaces level 5 whenever element values
		// were missing.
		if(isEmptyField){
			//结果为null或有取不到元素值的，风险等级为4，风险分数为空
			map.put(RISK_LEVEL, "4");
			map.put(RISK_SCORE, "");
		}
        return map;
    }

	/**
	 * 数值型公式配置元素表达式计算结果与风险偏差值计算
	 * @param riskResult 元素表达式计算结果，String类型
	 * @param offsetResult 风险偏差值计算结果
	 * @param offsetType 偏差类型（1：绝对值，2:相对值）
	 * @param benchMarking 偏差口径（1：固定值，2：行业平均值，3：四分位值，4：自定义）
	 * @param bmValue	偏差值
	 * @return 保留4位小数的偏差值计算结果
	 */
	public double getOffsetResult(String riskResult, double offsetResult, String offsetType, String benchMarking, double bmValue) {
		// The text "null" counts as 0; any other non-numeric text throws NumberFormatException.
		Double risk = "null".equalsIgnoreCase(riskResult) ? 0 : Double.parseDouble(riskResult);
		// Only benchmark code "1" is computed. Absolute: result 12.5 and bmValue 10 give 2.5.
		// Relative: (12.5-10)/10*100 gives 25. Other codes return the offsetResult passed in (0
		// from calVerify), rounded.
		if(TYPE_NUMBER.equals(offsetType)){
			if(BORDER_NO_INCLUDE.equals(benchMarking)){
				offsetResult = risk - bmValue;
			}
		} else if(TYPE_RATE.equals(offsetType)){
			if(BORDER_NO_INCLUDE.equals(benchMarking)){
				offsetResult =  ((risk-bmValue)/bmValue)*100;
			}
			//TODO 行业平均值，四分位值，
		}
		return BigDecimalUtil.setScale(offsetResult,4).doubleValue();
	}

	/**
	 * 数值型公式配置风险分析结果计算，跳出循环时是否为风险结论
	 * @param isRisk 是否风险
	 * @param riskDefinition 风险定义配置信息
	 * @param offsetResult 风险偏差值计算结果
	 * @return 是否风险
	 */
	public boolean analyzeIsRisk(boolean isRisk, DynamicObject riskDefinition, double offsetResult) {
		boolean isBigThanMinBorder=false;
		boolean isSmallThanMaxBorder=false;
		// An existing risk verdict is returned unchanged and the row's borders are not read.
		if(!isRisk){
			String minBorder = riskDefinition.getString("entryentity.minborder");
			double range = RiskCalSerivce.getRangeBigDecimal(riskDefinition.getString("entryentity.range")).doubleValue();
			String rangeString = riskDefinition.getString("entryentity.range");

			String maxBorder = riskDefinition.getString("entryentity.maxborder");
			double rangeMax = RiskCalSerivce.getRangeBigDecimal(riskDefinition.getString("entryentity.rangemax")).doubleValue();
			String rangeMaxString = riskDefinition.getString("entryentity.rangemax");
			//偏差值是否满足下限（1：不含边界，2：含边界），下限为-∞时总是满足

			if((offsetResult>range||StringUtils.equals(rangeString,"-∞"))&&BORDER_NO_INCLUDE.equals(minBorder)){
				isBigThanMinBorder=true;
			}else if((offsetResult>=range||StringUtils.equals(rangeString,"-∞"))&&BORDER_INCLUDE.equals(minBorder)){
				isBigThanMinBorder=true;
			}
			//偏差值是否满足上限（1：不含边界，2：含边界），上限为+∞时总是满足
			if((offsetResult<rangeMax||StringUtils.equals(rangeMaxString,"+∞"))&&BORDER_NO_INCLUDE.equals(maxBorder)){
				isSmallThanMaxBorder=true;
			}else if((offsetResult<=rangeMax||StringUtils.equals(rangeMaxString,"+∞"))&&BORDER_INCLUDE.equals(maxBorder)){
				isSmallThanMaxBorder=true;
			}

			if(isBigThanMinBorder&&isSmallThanMaxBorder){
				isRisk=true;
			}
		}
		return isRisk;
	}
}
