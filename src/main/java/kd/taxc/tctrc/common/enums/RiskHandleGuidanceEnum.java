/*
 * Maps each risk-handling guidance type code to the document key and guidance content key stored
 * for it, and finds an entry from its type code.
 */
package kd.taxc.tctrc.common.enums;

import java.util.Arrays;

public enum RiskHandleGuidanceEnum {

    /**
     * 风险处理指引枚举 <guidanceType, documentKey, guidanceContentKey>
     */

    HIGHER_NORMAL("1", "guideentity1", "handledesc1"),
    LOWER_NORMAL("2", "guideentity11", "handledesc11"),
    HIGHER_RISK("3", "guideentity2", "handledesc2"),
    LOWER_RISK("4", "guideentity21", "handledesc21");

    private String guidanceType;
    private String documentKey;
    private String guidanceContentKey;

    private RiskHandleGuidanceEnum(String guidanceType, String documentKey, String guidanceContentKey) {
        this.guidanceType = guidanceType;
        this.documentKey = documentKey;
        this.guidanceContentKey = guidanceContentKey;
    }

    public String getGuidanceType() {
        return guidanceType;
    }

    public String getDocumentKey() {
        return documentKey;
    }

    public String getGuidanceContentKey() {
        return guidanceContentKey;
    }

    public static RiskHandleGuidanceEnum getEnumByGuidanceType(String guidanceType) {
        // Scans the constants in declaration order using exact String equality, so "3" yields
        // HIGHER_RISK. An unknown or null code yields null, which callers must check.
        return Arrays.stream(RiskHandleGuidanceEnum.values()).filter(p -> p.getGuidanceType().equals(guidanceType)).findFirst().orElse(null);
    }

}
