/*
 * Holds one element's calculation outcome: the element's id, code and name, the org, the fetch
 * period, the element's own period and run time, flags for a zero denominator and an empty field,
 * and the calculation cycle. The computed value is kept as a String, and a separate flag records
 * whether the result was stored in the database.
 */
package kd.taxc.tctrc.common.entity;

import java.util.Date;

public class ElementCalculateResultDo {
    // 元素id
    private Long elementId;

    // 元素编码
    private String elementCode;

    // 元素名字
    private String elementName;

    // 当前主体id
    private String orgId;
    // 取数开始日期
    private Date startDate;

    // 取数结束日期
    private Date endDate;

    // 计算结果
    private String value;

    // 执行时间
    private Date runTime;

    // 元素的开始日期
    private Date eleStartDate;
    // 元素的结束日期
    private Date eleEndDate;

    // 分母是否为0
    private Boolean isDenominatorZero;

    // 是否字段或者值是空
    private Boolean isEmptyField;

    // 元素的计算周期
    private Integer elementCalCycle;

    // 是否存入到库中
    private Boolean isSaveDb = false;

    /**
     * Sets every field except isSaveDb, which starts false until setSaveDb is called; the Boolean
     * flags and the cycle may be passed as null.
     */
    public ElementCalculateResultDo(Long elementId, String elementCode, String elementName, String orgId, Date startDate, Date endDate, String value, Date runTime, Date eleStartDate, Date eleEndDate, Boolean isDenominatorZero, Boolean isEmptyField, Integer elementCalCycle) {
        this.elementId = elementId;
        this.elementCode = elementCode;
        this.elementName = elementName;
        this.orgId = orgId;
        this.startDate = startDate;
        this.endDate = endDate;
        this.value = value;
        this.runTime = runTime;
        this.eleStartDate = eleStartDate;
        this.eleEndDate = eleEndDate;
        this.isDenominatorZero = isDenominatorZero;
        this.isEmptyField = isEmptyField;
        this.elementCalCycle = elementCalCycle;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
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

    /**
     * The value is text, so numeric use needs parsing by the reader.
     */
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Date getRunTime() {
        return runTime;
    }

    public void setRunTime(Date runTime) {
        this.runTime = runTime;
    }

    public Date getEleStartDate() {
        return eleStartDate;
    }

    public void setEleStartDate(Date eleStartDate) {
        this.eleStartDate = eleStartDate;
    }

    public Date getEleEndDate() {
        return eleEndDate;
    }

    public void setEleEndDate(Date eleEndDate) {
        this.eleEndDate = eleEndDate;
    }

    /**
     * The getter name drops the field's is prefix and returns the wrapper, so it can be null when
     * the constructor received null.
     */
    public Boolean getDenominatorZero() {
        return isDenominatorZero;
    }

    public void setDenominatorZero(Boolean denominatorZero) {
        isDenominatorZero = denominatorZero;
    }

    /**
     * Follows the same naming as getDenominatorZero and can likewise return null.
     */
    public Boolean getEmptyField() {
        return isEmptyField;
    }

    public void setEmptyField(Boolean emptyField) {
        isEmptyField = emptyField;
    }

    public Long getElementId() {
        return elementId;
    }

    public void setElementId(Long elementId) {
        this.elementId = elementId;
    }

    public String getElementCode() {
        return elementCode;
    }

    public void setElementCode(String elementCode) {
        this.elementCode = elementCode;
    }

    public String getElementName() {
        return elementName;
    }

    public void setElementName(String elementName) {
        this.elementName = elementName;
    }

    /**
     * A fresh instance returns false here, because the constructor does not touch this flag.
     */
    public Boolean getSaveDb() {
        return isSaveDb;
    }

    public Integer getElementCalCycle() {
        return elementCalCycle;
    }

    public void setElementCalCycle(Integer elementCalCycle) {
        this.elementCalCycle = elementCalCycle;
    }

    public void setSaveDb(Boolean saveDb) {
        isSaveDb = saveDb;
    }
}
