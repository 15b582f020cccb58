/*
 * Lists the outcomes a risk item can be handled with, each tied to a String code read through
 * getCode.
 */
package kd.taxc.tctrc.common.enums;

public enum RiskHandleResultEnum {

    EMPTY("1"),

    NORMAL("2"),

    RISK("3"),

    RECALCULATE("4"),

    CANCEL_HANDLE("5");


    private String code;

    RiskHandleResultEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

}
