/*
 * Enumerates the processing states of a risk warning, each stored with a String code read back
 * through getCode.
 */
package kd.taxc.tctrc.common.enums;

/**
 * 风险预警处理状态 0 待处理 1 已处理 2 传递中
 */
public enum RiskResultStatusEnum {

    WAIT_HANDLE("0"),

    HANDLED("1"),

    TRANSMITTING("2");


    private String code;

    RiskResultStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
