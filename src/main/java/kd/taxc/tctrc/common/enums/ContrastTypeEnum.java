package kd.taxc.tctrc.common.enums;

/**
 * What a verify condition compares against: another element, or a typed-in value.
 */
public enum ContrastTypeEnum {

    CONTRAST_TYPE_ENUM_ELEMENT("element"),

    CONTRAST_TYPE_ENUM_INPUT("input");

    private String key;

    ContrastTypeEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
