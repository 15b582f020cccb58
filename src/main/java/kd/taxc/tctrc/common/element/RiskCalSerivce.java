/*
 * Picks a risk-calculation service by risk type, and turns space-separated element formulas into
 * lists of Formula tokens with their values. Each token is classed as an operator (type "2"), a
 * constant number ("3") or an element code ("1"). Element codes are resolved against a
 * code-to-element map, and in bottom-level mode a non-bottom element is expanded recursively into
 * its own formula inside parentheses. After tokenizing, the values for the whole list are fetched
 * in one ElementSqlService call and matched back by code and formatted start and end date. The
 * other helpers turn range bounds written with ±∞ into numbers and detect division by zero by
 * evaluating an expression with Parser.
 */
package kd.taxc.tctrc.common.element;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tctrc.common.cal.eval.Parser;
import kd.taxc.tctrc.common.cal.eval.tokenizer.ParseException;
import kd.taxc.tctrc.common.constant.ElementConstant;
import kd.taxc.tctrc.common.element.impl.ElementVerifyService;
import kd.taxc.tctrc.common.element.impl.NumberNewCalService;
import kd.taxc.tctrc.common.element.impl.SamplingService;
import kd.taxc.tctrc.common.util.DateUtils;
import kd.taxc.tctrc.common.util.ElementUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 风险计算
 */
public class RiskCalSerivce {
    private static Log logger = LogFactory.getLog(RiskCalSerivce.class);

    /**
     * Risk type "1" picks numeric calculation and "2" picks sampling; any other value, null
     * included, falls through to element verification. The arguments are passed on unchanged, with
     * resultid moved to second place.
     */
    public static Map<String, String> calRisk(String resultid, Map<String, DynamicObject> eleCode2InfoMap, String risktype, String orgid, String riskCode, String originalStartDate, String startData, String endData) {
        IRiskCalService service;
        if ("1".equals(risktype)) {
            // 数值计算
            service = new NumberNewCalService();
        } else if ("2".equals(risktype)) {
            // 抽样触发
            service = new SamplingService();
        } else {
            // 元素校验
            service = new ElementVerifyService();
        }
        return service.calVerify(eleCode2InfoMap, resultid, orgid, riskCode, originalStartDate, startData, endData);
    }

    /**
     * The formula must be a non-null string whose tokens are separated by single spaces. Tokens
     * that are empty after splitElementFormula are skipped. Element tokens are added only through
     * queryElement, so a code missing from code2EleInfoMap disappears from the list, while
     * operators and constants keep their places.
     */
    public static List<Formula> queryFormula(String json, String type, Date startdate, Date enddate, String orgid, Map<String, DynamicObject> code2EleInfoMap) {
        logger.info("queryFormula。查询底层或者非低层元素。type为0是非低层元素，1是低层元素。type值为：" + type);
        List<Formula> list = new ArrayList<>();
        String[] formulaArr = json.split(" ");
        for (String f : formulaArr
        ) {
            f = ElementUtil.splitElementFormula(f);
            if (StringUtils.isEmpty(f)) {
                continue;
            }
            // The operator test runs before the constant test, so a token that passes both becomes
            // an operator.
            if (ElementConstant.OPERATOR_CHAR.contains(f)) {
                Formula fvo = new Formula("2");
                fvo.setName(f);
                fvo.setStartDate(startdate);
                fvo.setEndDate(enddate);
                list.add(fvo);
            } else if (ElementUtil.isConstantNumber(f, code2EleInfoMap)) {
                Formula fvo = new Formula("3");
                fvo.setName(f);
                fvo.setStartDate(startdate);
                fvo.setEndDate(enddate);
                list.add(fvo);
            } else {
                Formula fvo = new Formula("1");
                fvo.setCode(f);
                // The name, describe and date range are set in queryElement, and only if the
                // element is found.
                queryElement(fvo, list, type, startdate, enddate, code2EleInfoMap);
            }
        }
        // Values are fetched in one batch and then copied back by code, start and end date. If several
        // rows match, the last one wins.
        if (!CollectionUtils.isEmpty(list)) {
            // 查询所有元素值
            List<Formula> formulas = ElementSqlService.queryElementValues(orgid, list, startdate, enddate);
            // 重新给 list赋值
            for (Formula formula : list
            ) {
                // Nested scan over both lists, so the cost grows with list size times result size.
                for (Formula formula1 : formulas
                ) {
                    if (formula1.getCode().equals(formula.getCode())
                            && DateUtils.format(formula1.getStartDate()).equals(DateUtils.format(formula.getStartDate()))
                            && DateUtils.format(formula1.getEndDate()).equals(DateUtils.format(formula.getEndDate()))) {
                        formula.setValue(formula1.getValue());
                        formula.setIsEmptyField(formula1.getIsEmptyField());
                        formula.setIsDenominatorZero(formula1.getIsDenominatorZero());
                    }
                }
            }
        }
        return list;
    }

    /**
     * Both result and element must be non-null. The run record must also carry a runorg.
     */
    public static List<Formula> queryFormulaByeElement(DynamicObject result, DynamicObject element, Map<String, DynamicObject> ele2EleInfoMap) {
        // The element is checked before the run record, so when both are null the element message
        // is the one thrown.
        if (null == element) {
            throw new KDBizException(ResManager.loadKDString("元素不能为空", "RiskCalSerivce_0", "taxc-tctrc-common", new Object[0]));
        }
        if (null == result) {
            throw new KDBizException(ResManager.loadKDString("请选择“运行记录”。", "RiskCalSerivce_1", "taxc-tctrc-common", new Object[0]));
        }
        logger.info("queryFormula。查询元素表达式。");
        List<Formula> list = new ArrayList<>();
        boolean isBottom = element.getBoolean("bottom");
        String json = element.getString("formula");
        String[] formulaArr = json.split(" ");
        Date startdate = result.getDate("startdate");
        Date enddate = result.getDate("enddate");
        String orgid = result.getDynamicObject("runorg").getString("id");
        // Only a non-bottom element is tokenized here; a bottom element returns an empty list
        // without any value query.
        if (!isBottom) {
            for (String f : formulaArr
            ) {
                f = ElementUtil.splitElementFormula(f);
                Formula fvo = null;
                if (StringUtils.isEmpty(f)) {
                    continue;
                }
                if (ElementConstant.OPERATOR_CHAR.contains(f)) {
                    fvo = new Formula("2");
                    fvo.setName(f);
                    fvo.setStartDate(startdate);
                    fvo.setEndDate(enddate);
                    list.add(fvo);
                } else if (ElementUtil.isConstantNumber(f, ele2EleInfoMap)) {
                    fvo = new Formula("3");
                    fvo.setName(f);
                    fvo.setStartDate(startdate);
                    fvo.setEndDate(enddate);
                    list.add(fvo);
                } else {
                    // Unlike queryFormula, element codes are not looked up in the map. Every code
                    // stays in the list, with the raw code as its name until the value query
                    // supplies the display name.
                    fvo = new Formula("1");
                    fvo.setCode(f);
                    fvo.setName(f);
                    fvo.setStartDate(startdate);
                    fvo.setEndDate(enddate);
                    list.add(fvo);
                }
            }

            if (!CollectionUtils.isEmpty(list)) {
                // 查询所有元素值
                List<Formula> formulas = ElementSqlService.queryElementValues(orgid, list, startdate, enddate);

                // 重新给 list赋值
                for (Formula formula : list
                ) {
                    for (Formula formula1 : formulas
                    ) {
                        if (formula1.getCode().equals(formula.getCode())
                                && DateUtils.format(formula1.getStartDate()).equals(DateUtils.format(formula.getStartDate()))
                                && DateUtils.format(formula1.getEndDate()).equals(DateUtils.format(formula.getEndDate()))) {
                            // Only value, name and the empty flag are copied back here; the
                            // zero-denominator flag is not.
                            formula.setValue(formula1.getValue());
                            // 重新赋值，为了显示名字
                            formula.setName(formula1.getName());
                            formula.setIsEmptyField(formula1.getIsEmptyField());
                        }
                    }
                }
            }
        } else {
            return new ArrayList<Formula>();
        }
        return list;
    }

    /**
     * Reads the element group by its number straight from the database and uses only the first
     * row. Type "1" keeps the token only when bottom is the text "true"; any other type keeps it
     * only when it is not.
     */
    private static void queryElementByBottom(Formula fvo, List<Formula> list, String type) {

        QFilter org = new QFilter("number", "=", fvo.getCode());
        DynamicObjectCollection doc = QueryServiceHelper.query("tdm_element_group", " name,json_tag,bottom,describe ", new QFilter[]{org});
        if (doc.size() > 0) {
            String bottom = doc.get(0).getString("bottom");
            if ("1".equals(type)) { //1.低层元素
                if ("true".equals(bottom)) {
                    fvo.setName(doc.get(0).getString("name"));
                    fvo.setDescribe(doc.get(0).getString("describe"));
                    list.add(fvo);
                }
            } else { //0.非低层元素
                if (!"true".equals(bottom)) { //非底层元素
                    fvo.setName(doc.get(0).getString("name"));
                    fvo.setDescribe(doc.get(0).getString("describe"));
                    list.add(fvo);
                }
            }
        }
    }

    /* 区分底层和非底层元素。type为0是非低层元素，其余是低层元素。*/
    private static void queryElement(Formula fvo, List<Formula> list, String type, Date startDate, Date endDate, Map<String, DynamicObject> code2EleInfoMap) {
        // An unknown code returns without adding anything, which drops the token from the caller's
        // list.
        DynamicObject element = code2EleInfoMap.get(fvo.getCode());
        if (element == null) {
            return;
        }
        // Type "0" keeps every known element as one token and never expands it.
        if ("0".equals(type)) { //0.非低层元素
            fvo.setName(element.getString("name"));
            fvo.setDescribe(element.getString("describe"));
            fvo.setStartDate(startDate);
            fvo.setEndDate(endDate);
            list.add(fvo);
        } else { //1.低层元素
            // Any other type keeps bottom elements as leaves and replaces a non-bottom element
            // with its own formula wrapped in "(" and ")", so the precedence of the outer
            // expression holds. Example: if A is "B + C", the formula "A * 2" becomes "( B + C ) *
            // 2".
            String bottom = element.getString("bottom");
            if ("true".equals(bottom)) {
                fvo.setName(element.getString("name"));
                fvo.setDescribe(element.getString("describe"));
                fvo.setStartDate(startDate);
                fvo.setEndDate(endDate);
                list.add(fvo);
            } else {
                Formula left = new Formula("2");
                left.setName("(");
                left.setStartDate(startDate);
                left.setEndDate(endDate);
                list.add(left);
                // json_tag must be JSON with a "formula" string; without that key, json is null
                // and the split throws.
                Map<String, Object> jsonTag = (Map<String, Object>) SerializationUtils.fromJsonString(element.getString("json_tag"), Map.class);
                String json = (String) jsonTag.get("formula");
                String[] formula = json.split(" ");
                for (String f : formula
                ) {
                    f = ElementUtil.splitElementFormula(f);
                    Formula fvo2 = null;
                    if (StringUtils.isEmpty(f)) {
                        continue;
                    }
                    if (ElementConstant.OPERATOR_CHAR.contains(f)) {
                        fvo2 = new Formula("2");
                        fvo2.setName(f);
                        fvo2.setStartDate(startDate);
                        fvo2.setEndDate(endDate);
                        list.add(fvo2);
                    } else if (ElementUtil.isConstantNumber(f, code2EleInfoMap)) {
                        fvo = new Formula("3");
                        fvo.setName(f);
                        fvo.setStartDate(startDate);
                        fvo.setEndDate(endDate);
                        list.add(fvo);
                    } else {
                        fvo2 = new Formula("1");
                        fvo2.setCode(f);
                        // Recurses with the same type, so nested non-bottom elements expand too.
                        // Nested formulas must not refer back to an element that encloses them, or
                        // the recursion never ends.
                        queryElement(fvo2, list, type, startDate, endDate, code2EleInfoMap);
                    }
                }
                Formula right = new Formula("2");
                right.setName(")");
                right.setStartDate(startDate);
                right.setEndDate(endDate);
                list.add(right);
            }
        }
    }

    /**
     * 获取区间的数值(-∞ => Integer.MIN_VALUE;+∞ => Integer.MAX_VALUE; 其余的正常转换)
     */
    public static BigDecimal getRangeBigDecimal(String range) {
        // Infinity markers map to the int limits -2147483648 and 2147483647. An empty string gives
        // 0, text that is not a number gives null, and anything else is parsed, e.g. "12.5" gives
        // 12.5.
        if ("-∞".equals(range)) {
            return BigDecimal.valueOf(Integer.MIN_VALUE);
        } else if ("+∞".equals(range)) {
            return BigDecimal.valueOf(Integer.MAX_VALUE);
        } else if (kd.bos.dataentity.utils.StringUtils.isEmpty(range)) {
            return BigDecimal.ZERO;
        } else if (!NumberUtils.isNumber(range)) {
            return null;
        } else {
            return new BigDecimal(range);
        }
    }

    /**
     * @param range 字符串区间号
     * @return 区间的数值(-∞ => Integer.MIN_VALUE+"";+∞ => Integer.MAX_VALUE+""; 其余的正常转换)
     */
    public static String getRangeValueString(String range) {
        // A null range returns null. A non-numeric range returns the text "null", because
        // String.valueOf is given a null BigDecimal.
        if (range == null) {
            return null;
        }
        return String.valueOf(getRangeBigDecimal(range));
    }

    /**
     * 分母为零是否存在(不会抛异常)
     *
     * @param formula 表达式
     * @return boolean
     */
    public static boolean isDenominatorZero(String formula) {
        // Never throws for a parse error: that error is logged and the result is false. A trailing
        // "/", e.g. "10 /" left after an empty operand, counts as a zero denominator without
        // parsing.
        logger.info("元素表达式的值为：" + formula);
        if (StringUtils.isEmpty(formula)) {
            return false;
        }
        if (formula.trim().endsWith("/")) {
            return true;
        }
        try {
            Parser.parse(formula).evaluate();
        } catch (ParseException e) {
            logger.error("表达式解析出错。", e);
        } catch (ArithmeticException e) {
            // Only an ArithmeticException whose message is exactly "/ by zero" counts; any other
            // ArithmeticException message gives false.
            if ("/ by zero".equals(e.getMessage())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 分母为零是否存在
     *
     * @param formula 表达式
     * @return boolean
     */
    public static boolean isDenominatorZerothrows(String formula) throws Exception {
        // Same trailing-slash rule as isDenominatorZero. Every evaluation failure, division by
        // zero included, propagates to the caller, so false means the expression evaluated.
        logger.info("元素表达式的值为：" + formula);
        if (StringUtils.isEmpty(formula)) {
            return false;
        }
        if (formula.trim().endsWith("/")) {
            return true;
        }
        Parser.parse(formula).evaluate();
        return false;
    }

}
