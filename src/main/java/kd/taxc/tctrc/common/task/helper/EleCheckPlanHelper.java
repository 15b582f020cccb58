/*
 * Verifies stored element results against their formulas and records each run of a check plan.
 * check loads the top-level results that match the plan's period, organisations and elements.
 * createTree then walks each result down through its formula children, recomputes the parent from
 * the children's values and adds a tree row for every node it visits. One ErrorFlag is shared
 * through the recursion and reset for each top result, so each top learns whether anything below
 * it failed. Trees with no failure are removed, and the failing tops are collected into a JSON
 * summary that is saved on the run record.
 */
package kd.taxc.tctrc.common.task.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tctrc.common.cal.CalculateService;
import kd.taxc.tctrc.common.constant.EleConstant;
import kd.taxc.tctrc.common.constant.ElementConstant;
import kd.taxc.tctrc.common.element.RiskCalSerivce;
import kd.taxc.tctrc.common.entity.EleTreeInfo;
import kd.taxc.tctrc.common.util.BigDecimalUtil;
import kd.taxc.tctrc.common.util.DBUtils;
import kd.taxc.tctrc.common.util.DateUtils;
import kd.taxc.tctrc.common.util.EleTreeUtil;
import kd.taxc.tctrc.common.util.ElementUtil;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;

import org.apache.commons.lang3.StringUtils;

public class EleCheckPlanHelper {
    /**
     * For each org/element/start/end group with more than one row, deletes the row with the
     * smallest fid, so one row per group goes per call. Returns whatever DBUtils.execute reports.
     */
    public static boolean distant() {
        String sql = "DELETE FROM t_tdm_element_result WHERE fid IN ( SELECT fid FROM  (SELECT MIN(fid) AS fid  FROM t_tdm_element_result GROUP BY forg,felement,fstartdata,fenddata HAVING COUNT(1)>1 ) AS temp_table_a )";
        return DBUtils.execute(sql);
    }

    /**
     * The plan's runtime is saved before any result is loaded, so it is updated even when nothing
     * matches. An empty load saves a run with unnormalcount 0 and no tree rows.
     */
    public static void check(DynamicObject checkPlan, List<EleTreeInfo> eleTreeInfos, Map<String, DynamicObject> code2InfoMap) {
        // 方案运行结果
        DynamicObject planResult = BusinessDataServiceHelper.newDynamicObject("tdm_ele_check_plan_res");
        planResult.set("planno", checkPlan.get("planno"));
        planResult.set("planname", checkPlan.get("planname"));
        planResult.set("runtime", new Date());
        planResult.set("isrecal", "0");
        DynamicObjectCollection treeentryentity = planResult.getDynamicObjectCollection("treeentryentity");
        // 更新方案的运行时间
        checkPlan.set("runtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{checkPlan});


        // prepareQFilter narrows by plan dates, organisations and top element codes. The extra
        // filter keeps only rows whose use type is the element type.
        List<QFilter> qFilters = prepareQFilter(checkPlan, eleTreeInfos);
        QFilter qFilter = new QFilter(EleConstant.USE_TYPE, "=", EleConstant.UseType.ELE);
        qFilters.add(qFilter);
        // 获取所有要核对的数据
        DynamicObject[] eleResList =
                BusinessDataServiceHelper.load("tdm_element_result", "org,element,elementdef,value,startdata,enddata,runtime", qFilters.toArray(new QFilter[0]));


        List<Map<String, String>> errorTops = new ArrayList<>(10);

        if (EmptyCheckUtils.isEmpty(eleResList)) {
            planResult.set("unnormalcount", 0);
            SaveServiceHelper.save(new DynamicObject[]{planResult});
            return;
        }
        // A flag object rather than a boolean, so recursive calls can set it and the top-level
        // loop can read it afterwards.
        ErrorFlag errorFlag = new ErrorFlag(false);
        createTree(null, Arrays.stream(eleResList).collect(Collectors.toList()), treeentryentity, code2InfoMap, errorFlag, errorTops);
        // initTree never gives top rows a pid, so rows reading pid 0 are the tops that were left
        // after createTree removed the trees with no failure.
        planResult.set("unnormalcount", treeentryentity.stream().filter(v -> 0 == (v.getInt("pid"))).count());
        if (EmptyCheckUtils.isNotEmpty(errorTops)) {
            // The maps built by createTopEleMap are stored as JSON.
            // TdmEleCheckPlanHelper.checkListExe reads the same keys back to recalculate.
            planResult.set("errorelemsg_tag", SerializationUtils.toJsonString(errorTops));
        }
        SaveServiceHelper.save(new DynamicObject[]{planResult});
    }

    /**
     * The keys number, orgid, startdate and enddate are the ones checkListExe parses, so renaming
     * one here breaks recalculation.
     */
    private static Map<String, String> createTopEleMap(DynamicObject tree) {
        Map<String, String> topMap = new HashMap<>(16);
        topMap.put("number", tree.getString("ele.number"));
        topMap.put("orgid", tree.getString("org.id"));
        topMap.put("startdate", DateUtils.format(tree.getDate("startdata")));
        topMap.put("enddate", DateUtils.format(tree.getDate("enddata")));
        return topMap;
    }

    // 用下级元素的值代入当前元素的公式进行计算
    private static BigDecimal getChildrenTotal(Map<String, DynamicObject> code2InfoMap, DynamicObject result,
                                               List<DynamicObject> childrens, StringBuilder errormsgsb) {
        // A result whose element has no formula yields zero, so a nonzero stored value for that
        // node then shows up as a mismatch in createTree.
        String formula = ElementUtil.getFormula(code2InfoMap.get(result.getString("element")));
        if (EmptyCheckUtils.isEmpty(formula)) {
            return BigDecimal.ZERO;
        }
        String temp = formula;
        // Tokens are split on spaces and each is reduced by splitElementFormula. Operators, empty
        // results and constants are left in the text untouched.
        String[] tokens = formula.split(" ");
        for (String content : tokens) {
            String target = ElementUtil.splitElementFormula(content);
            if (!StringUtils.isEmpty(target) && !ElementConstant.OPERATOR_CHAR.contains(target)) {
                // 如果元素不是常量的话
                if (!ElementUtil.isConstantNumber(target, code2InfoMap)) {
                    boolean isHaveResult = false;
                    for (DynamicObject childrenTemp : childrens) {
                        // Child codes are matched case-insensitively and the first match wins.
                        // String.replace substitutes every occurrence of the token text at once.
                        if (target.equalsIgnoreCase(childrenTemp.getString("element"))) {
                            isHaveResult = true;
                            temp = temp.replace(content, getEleResultVal(childrenTemp));
                            break;
                        }
                    }

                    // A missing child is recorded in errormsgsb and counts as 0, so the expression
                    // can still be evaluated. createTree then reports the node as an error instead
                    // of comparing it.
                    if (!isHaveResult) {
                        errormsgsb.append(content).append(" 、");
                        temp = temp.replace(content, "0");
                    }
                }
            }
        }

        // Example: if substitution gives "10 + 5.5", the result is 15.5000. A zero denominator
        // yields 0.0000 without evaluating the expression.
        return RiskCalSerivce.isDenominatorZero(temp)
                ? BigDecimal.ZERO.setScale(4, RoundingMode.HALF_UP)
                : BigDecimalUtil.setScale(CalculateService.calculate(temp), 4);
    }

    /**
     * A null parentTree marks the top call. For each result a tree row is added first, even for
     * bottom elements, which are neither compared nor expanded. Recursion goes only into nodes
     * whose children all had results, so a missing operand stops the descent at that node.
     */
    private static void createTree(DynamicObject parentTree, List<DynamicObject> childrens, DynamicObjectCollection treeentryentity,
                                   Map<String, DynamicObject> code2InfoMap, ErrorFlag isError, List<Map<String, String>> errorTops) {
        boolean isTop = null == parentTree;
        for (DynamicObject childrenResult : childrens) {
            if (isTop) {
                // The flag is reset only at top level. Inside a subtree it only ever goes from
                // false to true, so it ends true if any node under the current top failed.
                isError.setError(Boolean.FALSE);
            }
            DynamicObject childrenTree = treeentryentity.addNew();
            DynamicObject ele = childrenResult.getDynamicObject("elementdef");
            // initTree gives the row its id before any recursion, because the children copy that
            // id as their pid.
            initTree(childrenTree, childrenResult, parentTree);
            if (null == ele) {
                isError.setError(Boolean.TRUE);
                String msg = String.format(ResManager.loadKDString("元素“%s”不存在或者被禁用。",
                        "EleCheckPlanHelper_1", "taxc-tctrc-common"), childrenResult.getString("element"));
                childrenTree.set("errorreport_tag", msg);
            } else {
                if (ele.getBoolean("bottom")) {
                    // 如果是底层的节点，无需在去比较
                    continue;
                }
                StringBuilder errormsgsb = new StringBuilder();
                errormsgsb.append(ResManager.loadKDString("下列子项不存在计算结果：",
                        "EleCheckPlanHelper_0", "taxc-tctrc-common"));
                List<DynamicObject> childrenNextLevels = findChildrenResult(childrenResult, code2InfoMap);
                // 用子项的值进行运算
                BigDecimal childrenTotal = getChildrenTotal(code2InfoMap, childrenResult, childrenNextLevels, errormsgsb);
                // 当前值的进行转换
                BigDecimal parentVal = BigDecimalUtil.toBigDecimal(getEleResultVal(childrenResult)).setScale(4, RoundingMode.HALF_UP);
                // 若果子项不存在计算结果则直接本节点报错（12289 为“、”）
                if (errormsgsb.toString().indexOf(12289) > 0) {
                    isError.setError(Boolean.TRUE);
                    childrenTree.set("errorreport_tag", errormsgsb.toString());
                } else {
                    // 比较失败
                    if (parentVal.compareTo(childrenTotal) != 0) {
                        isError.setError(Boolean.TRUE);
                        childrenTree.set("diff", parentVal.subtract(childrenTotal).setScale(4, RoundingMode.HALF_UP));
                        childrenTree.set("childrentotal", childrenTotal);
                    }
                    // 继续进行创建树
                    createTree(childrenTree, childrenNextLevels, treeentryentity, code2InfoMap, isError, errorTops);
                }
                if (isTop) {
                    // 如果不是错误数据的话，那么直接删除掉所有的children信息，只保留错误数据
                    if (!isError.isError()) {
                        removeChildren(treeentryentity, childrenTree);
                    } else {
                        // Only tops that reach this branch are summarised. A top with a missing
                        // element definition, or a bottom element, never gets here.
                        errorTops.add(createTopEleMap(childrenTree));
                    }
                }


            }
        }
    }

    /**
     * Removes the given row together with every descendant, found by matching pid to id.
     */
    private static void removeChildren(DynamicObjectCollection treeentryentity, DynamicObject parent) {
        List<Long> ids = new ArrayList<>(10);
        findChildrenIds(ids, treeentryentity, parent);
        List<DynamicObject> childrens = treeentryentity.stream().filter(v -> ids.contains(v.getLong("id"))).collect(Collectors.toList());
        childrens.forEach(v -> treeentryentity.remove(v));
    }

    private static void findChildrenIds(List<Long> ids, DynamicObjectCollection treeentryentity, DynamicObject parent) {
        // The guard avoids adding an id twice. The recursion then visits, depth-first, each row
        // whose pid equals this row's id.
        if (!ids.contains(parent.getLong("id"))) {
            ids.add(parent.getLong("id"));
        }
        Long pid = parent.getLong("id");
        for (DynamicObject children : treeentryentity) {
            Long parentid = children.getLong("pid");
            if (parentid.equals(pid)) {
                findChildrenIds(ids, treeentryentity, children);
            }
        }
    }

    /**
     * pid is set only for child rows, and id comes from DBUtils.getLongId for the entry table.
     * curval holds the result value at scale 4 as text, and formula is null when the element
     * definition is empty.
     */
    private static void initTree(DynamicObject tree, DynamicObject result, DynamicObject parentTree) {
        if (null != parentTree) {
            tree.set("pid", parentTree.get("id"));
        }
        tree.set("id", DBUtils.getLongId("t_tdm_ele_check_res_entry"));
        tree.set("ele", result.get("elementdef"));
        tree.set("org", result.get("org"));
        tree.set("startdata", result.get("startdata"));
        tree.set("enddata", result.get("enddata"));
        tree.set("eleruntime", result.get("runtime"));
        tree.set("curval", BigDecimalUtil.toBigDecimal(getEleResultVal(result)).setScale(4, RoundingMode.HALF_UP).toString());
        tree.set("formula", EmptyCheckUtils.isEmpty(result.getDynamicObject("elementdef")) ? null : ElementUtil.getFormula(result.getDynamicObject("elementdef")));
    }

    private static String getEleResultVal(DynamicObject ele) {
        // The literal text "null", in any case, is treated as 0, so it can be substituted into
        // formulas and parsed as a number.
        return "null".equalsIgnoreCase(ele.getString("value")) ? "0" : ele.getString("value");
    }

    /**
     * Children must share the parent's organisation and exactly the same start and end dates. Only
     * the codes that ElementUtil.getUnBottomNextLevelEles returns for this element are loaded.
     */
    private static List<DynamicObject> findChildrenResult(DynamicObject result, Map<String, DynamicObject> code2InfoMap) {
        DynamicObject ele = result.getDynamicObject("elementdef");
        Date startdata = result.getDate("startdata");
        Date enddata = result.getDate("enddata");
        List<String> nextLevelEles = ElementUtil.getUnBottomNextLevelEles(ele, code2InfoMap);
        QFilter startQ = new QFilter("startdata", "=", startdata);
        QFilter endQ = new QFilter("enddata", "=", enddata);
        QFilter eleCodesQ = new QFilter("element", "in", nextLevelEles);
        QFilter orgQ = new QFilter("org", "=", result.get("org.id"));
        DynamicObject[] eles =
                BusinessDataServiceHelper.load("tdm_element_result", "org,element,elementdef,value,startdata,enddata,runtime", new QFilter[]{startQ, endQ, eleCodesQ, orgQ});
        return Arrays.stream(eles).collect(Collectors.toList());
    }

    /**
     * Results must lie inside the plan range: start on or after plandatestart and end on or before
     * plandateend. The organisation filter applies only when checkorgs is non-empty. The element
     * filter always applies, using either the top codes above the chosen checkeles or all top
     * codes, so checking always starts from the top of the element tree.
     */
    private static List<QFilter> prepareQFilter(DynamicObject checkPlan, List<EleTreeInfo> eleTreeInfos) {
        List<QFilter> qFilters = new ArrayList<>(10);
        QFilter startQFilter = new QFilter("startdata", ">=", checkPlan.getDate("plandatestart"));
        qFilters.add(startQFilter);
        QFilter endQFilter = new QFilter("enddata", "<=", checkPlan.getDate("plandateend"));
        qFilters.add(endQFilter);
        DynamicObjectCollection orgs = checkPlan.getDynamicObjectCollection("checkorgs");
        if (EmptyCheckUtils.isNotEmpty(orgs)) {
            // 过滤组织
            QFilter orgQFilter = new QFilter("org", "in", orgs.stream().map(v -> v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList()));
            qFilters.add(orgQFilter);
        }
        DynamicObjectCollection eles = checkPlan.getDynamicObjectCollection("checkeles");
        if (EmptyCheckUtils.isNotEmpty(eles)) {
            List<String> eleCodes = eles.stream().map(v -> v.getDynamicObject("fbasedataid").getString("number")).collect(Collectors.toList());
            // 找出所有的顶级的code
            List<String> topEles = EleTreeUtil.findTopEleCodesByBottoms(eleTreeInfos, eleCodes);
            QFilter eleQFilter = new QFilter("elementdef.number", "in", topEles);
            qFilters.add(eleQFilter);
        } else {
            QFilter eleQFilter = new QFilter("elementdef.number", "in", EleTreeUtil.findAllTopEleCodes(eleTreeInfos));
            qFilters.add(eleQFilter);
        }
        return qFilters;
    }
}
