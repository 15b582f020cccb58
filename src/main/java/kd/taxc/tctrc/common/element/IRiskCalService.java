package kd.taxc.tctrc.common.element;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One kind of risk calculation (numeric, sampling, data comparison). RiskCalSerivce.calRisk picks
 * the implementation by risk type.
 */
public interface IRiskCalService {

    /**
     * Calculates the risk riskCode for one org and period. The map carries at least "risklevel",
     * "riskscore" and "riskdesc"; "result", "json", "isEmptyField" and "isDenominatorZero" as the
     * kind gives them.
     */
    Map<String, String> calVerify(Map<String, DynamicObject> eleCode2InfoMap, String resultid, String orgid,
                                  String riskCode, String originalStartDate, String startDate, String endDate);
}
