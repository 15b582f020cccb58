/*
 * Bundles the parameters of one fetch rule: a list of key-value rule maps, the start and end
 * offsets kept as strings in kd syntax, and the same offsets turned into dates. The string and
 * date forms are stored side by side, and no method here converts one into the other, so a caller
 * that changes one form must update the other itself.
 */
package kd.taxc.tctrc.common.entity;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class ElementFetchRuleParamDo {
    // 规则参数
    private List<Map<String, String>> ruleMapList;
    // 偏移值开始kd语法字符串
    private String deviatedStartDate;
    // 偏移值结束kd语法字符串
    private String deviatedEndDate;
    // 偏移值开始，转化为数据类型的日期
    private Date startDateByDataType;
    // 偏移值结束，转化为数据类型的日期
    private Date endDateByDataType;

    /**
     * Stores the list reference as given, so later changes to the caller's list or its maps show
     * up here as well.
     */
    public ElementFetchRuleParamDo(List<Map<String, String>> ruleMapList, String deviatedStartDate, String deviatedEndDate, Date startDateByDataType, Date endDateByDataType) {
        this.ruleMapList = ruleMapList;
        this.deviatedStartDate = deviatedStartDate;
        this.deviatedEndDate = deviatedEndDate;
        this.startDateByDataType = startDateByDataType;
        this.endDateByDataType = endDateByDataType;
    }

    public List<Map<String, String>> getRuleMapList() {
        return ruleMapList;
    }

    public void setRuleMapList(List<Map<String, String>> ruleMapList) {
        this.ruleMapList = ruleMapList;
    }

    public Date getStartDateByDataType() {
        return startDateByDataType;
    }

    public void setStartDateByDataType(Date startDateByDataType) {
        this.startDateByDataType = startDateByDataType;
    }

    public Date getEndDateByDataType() {
        return endDateByDataType;
    }

    public void setEndDateByDataType(Date endDateByDataType) {
        this.endDateByDataType = endDateByDataType;
    }

    public String getDeviatedStartDate() {
        return deviatedStartDate;
    }

    public void setDeviatedStartDate(String deviatedStartDate) {
        this.deviatedStartDate = deviatedStartDate;
    }

    public String getDeviatedEndDate() {
        return deviatedEndDate;
    }

    public void setDeviatedEndDate(String deviatedEndDate) {
        this.deviatedEndDate = deviatedEndDate;
    }
}
