/*
 * Entry points for element check plans: validating a formula's structure, running a plan by id,
 * and recalculating elements flagged by an earlier run. check rejects disabled plans and then
 * delegates to EleCheckPlanHelper. checkListExe consumes the JSON summary that EleCheckPlanHelper
 * stores in errorelemsg_tag.
 */
package kd.taxc.tctrc.common.task.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tctrc.common.constant.ElementConstant;
import kd.taxc.tctrc.common.element.ElementSqlService;
import kd.taxc.tctrc.common.element.RiskCalSerivce;
import kd.taxc.tctrc.common.entity.EleTreeInfo;
import kd.taxc.tctrc.common.enums.BooleanEnum;
import kd.taxc.tctrc.common.util.EleTreeUtil;
import kd.taxc.tctrc.common.util.ElementUtil;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;

import org.apache.commons.lang3.StringUtils;

public class TdmEleCheckPlanHelper {
    /**
     * Each operand token is replaced by a distinct integer counting up from 1 (the same token, the
     * same integer), so the expression can be checked by isDenominatorZerothrows without element values.
     */
    public static void checkFormula(String jsonTag) throws Exception {
        String[] formula = jsonTag.split(" ");
        Map<String, String> numbers = new HashMap<>(16);
        for (int i = 0; i < formula.length; i++) {
            String target = ElementUtil.splitElementFormula(formula[i]);
            if (!StringUtils.isEmpty(target) && !ElementConstant.OPERATOR_CHAR.contains(target)) {
                // The raw token, not the reduced target, is the key. numbers.size() is read before
                // the new entry is added, so three operand tokens A, B, A become 1, 2, 1.
                formula[i] = numbers.computeIfAbsent(formula[i], token -> String.valueOf(numbers.size() + 1));
            }
        }

        // Only the zero-denominator structure is checked here. Whatever isDenominatorZerothrows
        // throws passes on to the caller.
        RiskCalSerivce.isDenominatorZerothrows(String.join(" ", formula));

    }

    /**
     * Loads the plan by id and takes the first row. A plan whose enable equals BooleanEnum.NO's
     * code, compared in any case, is rejected before anything is written.
     */
    public static void check(Object id) {
        QFilter qFilter = new QFilter("id", "=", id);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("tdm_ele_check_plan", "planno,enable,planname,checkrange,plandatestart,plandateend,checkeles,checkorgs,runtime", new QFilter[]{qFilter});
        DynamicObject plan = dynamicObjects[0];
        if (BooleanEnum.NO.getCode().equalsIgnoreCase(plan.getString("enable"))) {
            throw new KDBizException(ResManager.loadKDString("不能执行未启用方案。", "TdmEleCheckPlanHelper_0", "taxc-tctrc-common"));
        }


        // distant runs first, so its duplicate deletion is finished before the check loads
        // results. The check then uses the full element tree and the map of enabled elements.
        EleCheckPlanHelper.distant();
        EleCheckPlanHelper.check(plan, EleTreeUtil.createEleTree(), ElementSqlService.queryAllEnableEleInfoMap());
    }

    /**
     * Each JSON entry supplies orgid, number, startdate and enddate, as written by
     * createTopEleMap. String.valueOf turns an absent key into the text "null". An empty or null
     * tag does nothing, and the method always returns true.
     */
    public static boolean checkListExe(String errorelemsg_tag) {
        ElementSqlService elementSqlService = new ElementSqlService();
        if (EmptyCheckUtils.isNotEmpty(errorelemsg_tag)) {
            List<Map> needReCalList = SerializationUtils.fromJsonStringToList(errorelemsg_tag, Map.class);
            Map<String, Map<String, String>> eleKey2EleResultMap = new HashMap<String, Map<String, String>>(16);
            Map<String, DynamicObject> eleCode2InfoMap = ElementSqlService.queryAllEnableEleInfoMap();
            Map<String, String> codeNameMappings = ElementUtil.getCodeNameMappings(eleCode2InfoMap);
            List<DynamicObject> resultList = new ArrayList<DynamicObject>();
            // The tree and the maps are built once and shared by every calculation.
            // eleKey2EleResultMap and resultList accumulate across all calls.
            List<EleTreeInfo> treeList = EleTreeUtil.createEleTree();
            for (Map eleMap : needReCalList) {
                String orgId = String.valueOf(eleMap.get("orgid"));
                String code = String.valueOf(eleMap.get("number"));
                String start = String.valueOf(eleMap.get("startdate"));
                String end = String.valueOf(eleMap.get("enddate"));
                // One flagged code may map to several top codes, and each is recalculated for the
                // same organisation and period. start is passed twice, as the two arguments before
                // end.
                List<String> topCodes = EleTreeUtil.findNestTopEleCodesByBottoms(treeList, Collections.singletonList(code));
                for (String topCode : topCodes) {
                    elementSqlService.calElement(codeNameMappings,
                            eleCode2InfoMap,
                            eleKey2EleResultMap,
                            resultList,
                            orgId,
                            topCode,
                            start,
                            start,
                            end,
                            null);
                }

            }

        }

        return true;


    }
}
