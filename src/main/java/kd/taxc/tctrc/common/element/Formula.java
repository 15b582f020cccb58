/*
 * Holds one formula token: the type code fixed in the constructor decides which fields matter, and
 * every other field stays null until a setter fills it.
 */
package kd.taxc.tctrc.common.element;

import java.util.Date;

/**
 * One piece of a formula as it is shown or evaluated: type "1" an element (code, name, stored value
 * and flags), "2" an operator and "3" a constant (both held in name).
 */
public class Formula {
    private String type;
    private String name;
    private String code;
    private String describe;
    private Date startDate;
    private Date endDate;
    /**
     * Held as text, not a number; nothing here parses or checks it.
     */
    private String value;
    /**
     * Boxed Boolean, so an unset flag reads as null rather than false, and unboxing it without a
     * null test throws.
     */
    private Boolean isEmptyField;
    /**
     * Same tri-state rule as isEmptyField: null means the flag was never set.
     */
    private Boolean isDenominatorZero;

    /**
     * Only the type is required, so a fresh operator or constant token carries just its type until
     * its name is set.
     */
    public Formula(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescribe() {
        return describe;
    }

    public void setDescribe(String describe) {
        this.describe = describe;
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

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Boolean getIsEmptyField() {
        return isEmptyField;
    }

    public void setIsEmptyField(Boolean isEmptyField) {
        this.isEmptyField = isEmptyField;
    }

    public Boolean getIsDenominatorZero() {
        return isDenominatorZero;
    }

    public void setIsDenominatorZero(Boolean isDenominatorZero) {
        this.isDenominatorZero = isDenominatorZero;
    }
}
