package kd.taxc.tctrc.common.enums;

/**
 * Which period an element of a risk reads (field risktimedeviationtype): NONE the period
 * itself, HB the previous period, TB the same period a year earlier.
 */
public enum RiskCalTimeEnum {

    NONE("0"),

    HB("1"),

    TB("2");

    private String code;

    RiskCalTimeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The constant with this code, or null when none has it. */
    public static RiskCalTimeEnum getEnumByFieldId(String fieldId) {
        for (RiskCalTimeEnum value : values()) {
            if (value.code.equals(fieldId)) {
                return value;
            }
        }
        return null;
    }
}
