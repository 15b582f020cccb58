/*
 * Links each risk result kind to its String key, the form id that displays that kind of result,
 * and a localized title, and resolves a form id from a key.
 */
package kd.taxc.tctrc.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum RiskResultEnum {

    /**
     * Each title is loaded through ResManager when the enum class initializes, then wrapped with
     * its resource id and module name in a MultiLangEnumBridge.
     */
    NUMBER("1", "tctrc_risk_result_number", new MultiLangEnumBridge(ResManager.loadKDString("数值指标", "RiskResultEnum_0", "taxc-tctrc-common"), "RiskResultEnum_0", "taxc-tctrc-common")),
    SAMPLING("2", "tctrc_risk_result_sample", new MultiLangEnumBridge(ResManager.loadKDString("筛查抽检", "RiskResultEnum_1", "taxc-tctrc-common"), "RiskResultEnum_1", "taxc-tctrc-common")),
    VERIFY("3", "tctrc_risk_result_verify", new MultiLangEnumBridge(ResManager.loadKDString("数据比对", "RiskResultEnum_2", "taxc-tctrc-common"), "RiskResultEnum_2", "taxc-tctrc-common"));

    private MultiLangEnumBridge bridge;

    private String key;

    private String formid;

    private RiskResultEnum(String key, String formid, MultiLangEnumBridge bridge) {
        this.key = key;
        this.formid = formid;
        this.bridge = bridge;
    }

    /**
     * Compares keys ignoring case, so "2" returns tctrc_risk_result_sample. An unknown key, or
     * null, matches no constant and returns null.
     */
    public static final String getFormIdByKey(String key) {
        for (RiskResultEnum riskTypeEnum : RiskResultEnum.values()) {
            if (riskTypeEnum.getKey()
                    .equalsIgnoreCase(key)) {
                return riskTypeEnum.getFormid();
            }
        }
        return null;
    }

    public String getKey() {
        return key;
    }

    public String getFormid() {
        return formid;
    }

    public String getTitle() {
        return this.bridge.loadKDString();
    }

}
