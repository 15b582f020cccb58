package kd.taxc.tctrc.common.util.biz;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.taxc.tctrc.common.enums.RiskResultStatusEnum;
import kd.taxc.tctrc.common.util.StringUtil;

public class BizCommomUtil {

    /**
     * Whether a stored risk result may be calculated again. A missing result may; a handled one
     * may not, and the reason is added to errorMap under the risk number (the result id when the
     * result carries no risk).
     */
    public static boolean isCanCal(DynamicObject result, Map<String, List<String>> errorMap) {
        if (null == result || !RiskResultStatusEnum.HANDLED.getCode().equals(result.getString("status"))) {
            return true;
        }
        DynamicObject risk = result.getDynamicObject("risk");
        String key = null == risk || StringUtil.isEmpty(risk.getString("number")) ? result.getString("id") : risk.getString("number");
        errorMap.computeIfAbsent(key, k -> new ArrayList<>()).add(String.format(ResManager.loadKDString(
                "%s 的风险结果已处理，不能重新计算。", "BizCommomUtil_0", "taxc-tctrc-common"), result.getString("datestring")));
        return false;
    }
}
