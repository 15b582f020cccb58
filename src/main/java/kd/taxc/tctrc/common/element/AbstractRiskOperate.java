package kd.taxc.tctrc.common.element;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tctrc.common.constant.ElementConstant;
import kd.taxc.tctrc.common.util.DateUtils;
import kd.taxc.tctrc.common.util.ElementUtil;
import kd.taxc.tctrc.common.util.StringUtil;

public abstract class AbstractRiskOperate {


    /**
     * 针对要素清洗表达式。识别表达式中缺失的月份数量
     *
     * @param json 表达式json
     * @param elementMap 要素规则-期间参数集合
     * @param codePeriodMap 参数期间最终合并结果
     * @param diffMonth 参数期间需要修正的月份数量（依附与json中上一个要素推出来的）
     * @param start 大要素规则-期间参数起始
     * @param end 大要素规则-期间参数截止
     */
    public void resolveExpressionByPeriod(String json, Map<String, String> elementMap, Map<String, String> codePeriodMap, int diffMonth, String start, String end) {
        // A null or empty expression adds nothing to codePeriodMap.
        if (!StringUtil.isEmpty(json)) {
            String[] expression = json.split(ElementConstant.SPLIT_REGEX);
            for (String express : expression) {
                //为height[-1]格式时
                express = ElementUtil.splitElementFormula(express);
                // An elementMap value has the form "formula,monthOffset,flag". The formula
                // therefore cannot contain commas. contains is a substring test, so an empty token
                // from doubled spaces counts as an operator and is skipped.
                if (!ElementConstant.OPERATOR_CHAR.contains(express) && null != elementMap.get(express)) {
                    //期间参数参数差
                    int tempCount = Integer.parseInt(elementMap.get(express).split(",")[1]);
                    //自身以及上一依赖要素规则参数差
                    int count = tempCount + diffMonth;

                    // Example: offset -12 with an inherited diffMonth of -1 gives count -13. The
                    // start moves 13 months back.
                    Date startDate = DateUtils.stringToDate(start);
                    Date endDate = DateUtils.stringToDate(end);
                    // 取两个时间差距
                    int startDiffEnd = DateUtils.getMonthDiff(endDate, startDate);
                    // 计算该次依赖要素规则开始时间存在数据
                    Date tempDate = DateUtils.addMonth(startDate, count);
                    // 结束时间向后取
                    Date lastDateOfMonth = DateUtils.getLastDateOfMonth(tempDate);
                    // The end is the last day of the month that lies the original start-end month gap
                    // after the shifted start month. This keeps the window span.
                    String endStr = DateUtils.format(DateUtils.getLastDateOfMonth(DateUtils.addMonth(lastDateOfMonth, startDiffEnd)));
                    String startStr = DateUtils.format(tempDate);
                    //key为要素规则id和时间串，值为要素规则id. key为了去重.
                    codePeriodMap.put(express + "," + startStr + "," + endStr, express);

                    //进行下一依赖轮循：不为底层要素规则时进入
                    if (ElementConstant.NOT_BOTTOM.equals(elementMap.get(express).split(",")[2])) {
                        // Runs of spaces are collapsed so splitting yields no empty tokens.
                        String childJson = elementMap.get(express).split(",")[0].replaceAll(" +", " ");
                        // The child gets the unshifted window and the accumulated count, so each
                        // offset is applied once. elementMap must not form a cycle, because the
                        // recursion has no depth limit.
                        resolveExpressionByPeriod(childJson, elementMap, codePeriodMap, count, start, end);
                    }
                }
            }
        }
    }

    /**
     * 根据要素规则编码，获取风险Id
     *
     * @param elementCodes
     * @return
     */
    public abstract List<Long> queryRiskByElementCodes(List<String> elementCodes);

    /**
     * 查询该风险规则要素的运行结果
     *
     * @param orgEntities
     * @param elementCodes
     * @param riskIds
     * @return
     */
    public abstract List<DynamicObject> queryRiskResult(List<DynamicObject> orgEntities, List<String> elementCodes, List<Long> riskIds);


}
