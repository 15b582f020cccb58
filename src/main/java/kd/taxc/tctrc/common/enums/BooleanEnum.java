package kd.taxc.tctrc.common.enums;

import kd.taxc.tctrc.common.constant.TaxConstant;

/**
 * Yes/no flags stored as the text codes of TaxConstant.ENABLE and DISABLE.
 */
public enum BooleanEnum {

    YES(TaxConstant.ENABLE),

    NO(TaxConstant.DISABLE);

    private String code;

    BooleanEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
