/*
 * Carries the inputs of one element calculation through the fetch-rule step. The constructor fixes
 * the element, org, three dates and formula, while the fetch-rule parameters and the calculation
 * result stay null until their setters are called. Every field is mutable, and no value is
 * checked.
 */
package kd.taxc.tctrc.common.entity;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 取数规则计算的入参
 */
public class ElementCalculateDo {

    // 元素的dy
    private DynamicObject element;

    // 当前主体id
    private String orgId;
    // 原始开始日期
    private Date originalStartDate;
    // 取数开始日期
    private Date startDate;

    // 取数结束日期
    private Date endDate;

    // 计算公式
    private String formula;

    // 取数规则参数
    private ElementFetchRuleParamDo elementFetchRuleParam;

    // 元素计算的结果
    private ElementCalculateResultDo elementCalculateResult;


    /**
     * Takes the original start date and the fetch start date as separate values; no ordering
     * between the three dates is checked.
     */
    public ElementCalculateDo(DynamicObject element, String orgId, Date originalStartDate, Date startDate, Date endDate, String formula) {
        this.element = element;
        this.orgId = orgId;
        this.originalStartDate = originalStartDate;
        this.startDate = startDate;
        this.endDate = endDate;
        this.formula = formula;
    }

    public DynamicObject getElement() {
        return element;
    }

    public void setElement(DynamicObject element) {
        this.element = element;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public Date getOriginalStartDate() {
        return originalStartDate;
    }

    public void setOriginalStartDate(Date originalStartDate) {
        this.originalStartDate = originalStartDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public ElementFetchRuleParamDo getElementFetchRuleParam() {
        return elementFetchRuleParam;
    }

    /**
     * Set after construction; until then getElementFetchRuleParam returns null.
     */
    public void setElementFetchRuleParam(ElementFetchRuleParamDo elementFetchRuleParam) {
        this.elementFetchRuleParam = elementFetchRuleParam;
    }

    public ElementCalculateResultDo getElementCalculateResult() {
        return elementCalculateResult;
    }

    /**
     * Holds the outcome once it is computed; it is null before then.
     */
    public void setElementCalculateResult(ElementCalculateResultDo elementCalculateResult) {
        this.elementCalculateResult = elementCalculateResult;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }
}
