/*
 * Finds numeric risk definitions and stored risk results that depend on updated elements.
 * queryRiskByElementCodes keeps the ids of definitions with risk type "1" whose formula references
 * any of the given codes, either directly or through the expressions of non-bottom elements.
 * queryRiskResult loads results for the given orgs and risks and keeps those whose formula,
 * resolved against the result's start and end dates by the inherited resolveExpressionByPeriod,
 * yields a key equal to an updated element's code and period. Both methods first load every
 * element group into a map from number to comma-joined fields, which is later split back by comma.
 */
package kd.taxc.tctrc.common.element.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tctrc.common.constant.ElementConstant;
import kd.taxc.tctrc.common.constant.RiskConstant;
import kd.taxc.tctrc.common.element.AbstractRiskOperate;
import kd.taxc.tctrc.common.element.TimeDeviatedEnum;
import kd.taxc.tctrc.common.util.DateUtils;
import kd.taxc.tctrc.common.util.ElementUtil;

public class NumberRisk extends AbstractRiskOperate {

    @Override
    public List<Long> queryRiskByElementCodes(List<String> eleCodes) {
        //查询有关数值型风险定义或风险检测结果
        List<Long> riskIds = new ArrayList<>();
        //查询数值型方案列表
        QFilter qRiskTypeNumber = new QFilter("risktype", "=", "1");
        DynamicObjectCollection riskNumberDefs = QueryServiceHelper.query("tctrc_risk_definition", "id,json,risktype", new QFilter[]{qRiskTypeNumber});
        //元素非底层
        QFilter qEleBottom = new QFilter("bottom", "=", "false");
        // The filter argument is null, so every element group row is loaded.
        DynamicObjectCollection eleDefCollection = QueryServiceHelper.query("tdm_element_group", "number,bottom,json,timedeviationcount,timedeviationtype,timedeviationdirection", null);
        Map<String, String> elementMap = new HashMap<>();
        for (DynamicObject element : eleDefCollection) {
            // The value is "json,bottom"; expressionToElement reads index 0 as the child
            // expression and index 1 as the bottom flag.
            elementMap.put(element.getString("number"), element.getString("json") + "," + element.getString("bottom"));
        }
        //遍历公式表达式json，判断元素是否包含在更新列表中
        for (DynamicObject riskDef : riskNumberDefs) {
            // Runs of spaces collapse to one, so splitting on a single space yields no empty
            // tokens.
            String json = riskDef.getString("json").replaceAll(" +", " ");
            Map<String, String> codesMap = new HashMap<>();
            expressionToElement(json, elementMap, codesMap);

            for (String code : eleCodes) {
                // The break adds each definition id at most once, however many of its elements
                // were updated.
                if(null != codesMap.get(code)) {
                    riskIds.add(riskDef.getLong("id"));
                    break;
                }
            }
        }
        return riskIds;
    }

    /**
     * Walks a space-separated expression and records each known element token in codesMap. It
     * recurses into the expression of every element whose bottom flag is "false", so indirectly
     * used elements are recorded too.
     */
    private static void expressionToElement(String json, Map<String, String> elementMap, Map<String, String> codesMap) {
        if(!json.isEmpty()) {
            String[] expression = json.split(" ");
            for (String express : expression) {
                express = ElementUtil.splitElementFormula(express);
                // Operator tokens and tokens that are not known element numbers are skipped.
                if (!ElementConstant.OPERATOR_CHAR.contains(express) && null != elementMap.get(express)) {
                    codesMap.put(express, express);
                    if("false".equals(elementMap.get(express).split(",")[1])) {
                        String childJson = elementMap.get(express).split(",")[0];
                        expressionToElement(childJson, elementMap, codesMap);
                    }
                }
            }
        }
    }

    @Override
    public List<DynamicObject> queryRiskResult(List<DynamicObject> elementUpdateList, List<String> orgList, List<Long> riskIds) {
        //查询需要更新的风险结果
        List<DynamicObject> isUpdateResults = new ArrayList<>();

        QFilter qOrgs = new QFilter("runorg", "in", orgList);
        QFilter qRisks = new QFilter("risk", "in", riskIds);
        QFilter qRiskType = new QFilter("risk.risktype", "=", "1");
        DynamicObject[] riskResultArr = BusinessDataServiceHelper.load(RiskConstant.RESULT_FORM_ID, "id,assignorg,plannumber,runorg,risk,runtime,risklevel,riskdesc,result,datestring," +
                "caltype,status,dealresult,startdate,enddate,transmit,runtime", new QFilter[]{qOrgs, qRisks, qRiskType});


        DynamicObjectCollection eleDefCollection = QueryServiceHelper.query("tdm_element_group", "number,bottom,json,timedeviationcount,timedeviationtype,timedeviationdirection", null);
        //元素代码,表达式,时间差-月份,是否底层元素
        Map<String, String> elementMap = new HashMap<>();
        for (DynamicObject element : eleDefCollection) {
            String deviationType = element.getString("timedeviationtype");
            String deviationDirection = element.getString("timedeviationdirection");
            int timeDeviationCount = element.getInt("timedeviationcount");
            // The element's deviation direction, count and type are turned into a month offset,
            // which the period resolution receives through elementMap.
            int diffMonth = TimeDeviatedEnum.getDeviatedMonth(deviationDirection, timeDeviationCount, deviationType);
            String bottom = element.getString("bottom");
            //元素编码-元素表达式
            elementMap.put(element.getString("number"), element.getString("json") + "," + diffMonth+ "," + bottom);
        }

        //实际更新的元素,元素code
        Map<String, String> updateElementMap = new HashMap<>(elementUpdateList.size());

        for (DynamicObject updateEle : elementUpdateList) {
            String number = updateEle.getString("element");
            String start = DateUtils.format(updateEle.getDate("startdata"));
            String end = DateUtils.format(updateEle.getDate("enddata"));

            // The key has the form "code,start,end" with dates formatted by DateUtils, so a result
            // matches only when its resolved keys are built in exactly this form.
            updateElementMap.put(number+","+start+","+end, number);
        }

        //解析公式json，包含执行解析方法后元素列表map
        //风险定义公式中元素,json中元素列表
        for (DynamicObject result : riskResultArr) {
            //元素code,根据时间+对比时间 表达式
            Map<String, String> codePeriodMap = new HashMap<>();

            String start = DateUtils.format(result.getDate("startdate"));
            String end = DateUtils.format(result.getDate("enddate"));

            String json = result.getString("risk.json");
            // The final 0 is passed as the starting argument for the top-level expression,
            // together with the result's own period.
            resolveExpressionByPeriod(json, elementMap, codePeriodMap, 0,start,end);
            Iterator<Map.Entry<String,String>> it = codePeriodMap.entrySet().iterator();
            boolean isUpdate = false;
            //判断风险中表达式包含更新元素风险检测结果
            while (it.hasNext()) {
                Map.Entry<String,String> entry = it.next();
                String key = entry.getKey();
                // The first key that matches an updated element is enough to mark the result for
                // update.
                if(null != updateElementMap.get(key)) {
                    isUpdate = true;
                    break;
                }
            }

            if(isUpdate) {
                isUpdateResults.add(result);
            }
        }
        return isUpdateResults;
    }
}
