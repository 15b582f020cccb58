/*
 * Defines the risk levels with their String codes, multilingual names and icon paths, and maps a
 * stored code back to a level.
 */
package kd.taxc.tctrc.common.enums;

public enum RiskResultLevelEnum {

    /**
     * 风险等级枚举
     */
    HIGH_LEVEL_RISK("1", new MultiLangEnumBridge("高风险", "RiskResultLevelEnum_1", "taxc-tctrc-common"), "/kingdee/taxc/images/pc/riskresult/highlevelrisk_2.png"),

    CENTER_LEVEL_RISK("2", new MultiLangEnumBridge("中风险", "RiskResultLevelEnum_2", "taxc-tctrc-common"), "/kingdee/taxc/images/pc/riskresult/centerlevelrisk_2.png"),

    LOW_LEVEL_RISK("3", new MultiLangEnumBridge("低风险", "RiskResultLevelEnum_3", "taxc-tctrc-common"), "/kingdee/taxc/images/pc/riskresult/lowlevelrisk_2.png"),

    /**
     * Reuses the medium-risk icon instead of having one of its own.
     */
    CALCULATE_ERROR("4", new MultiLangEnumBridge("计算错误", "RiskResultLevelEnum_4", "taxc-tctrc-common"), "/kingdee/taxc/images/pc/riskresult/centerlevelrisk_2.png"),

    NON_RISK("5", new MultiLangEnumBridge("无风险", "RiskResultLevelEnum_0", "taxc-tctrc-common"), "/kingdee/taxc/images/pc/riskresult/nonrisk_2.png"),

    /**
     * Serves as the fallback that getEnumByCode returns for codes matching no other level.
     */
    CUSTOM_RISK("", new MultiLangEnumBridge("自定义风险", "RiskResultLevelEnum_5", "taxc-tctrc-common"), "/kingdee/taxc/images/pc/riskresult/customrisk_2.png");

    private String code;
    private MultiLangEnumBridge name;
    private String imageUrl;


    private RiskResultLevelEnum(String code, MultiLangEnumBridge name, String imageUrl) {
        this.code = code;
        this.name = name;
        this.imageUrl = imageUrl;
    }

    public String getCode() {
        return code;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }


    /**
     * Compares codes by exact equality in declaration order, so "1" gives HIGH_LEVEL_RISK. An
     * unknown code or null never produces null; it falls back to CUSTOM_RISK.
     */
    public static RiskResultLevelEnum getEnumByCode(String code) {
        for (RiskResultLevelEnum value : RiskResultLevelEnum.values()) {
            if (value.getCode().equals(code)) {
                return value;
            }
        }
        return CUSTOM_RISK;
    }
}
