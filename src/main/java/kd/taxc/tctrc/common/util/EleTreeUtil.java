package kd.taxc.tctrc.common.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tctrc.common.element.ElementSqlService;
import kd.taxc.tctrc.common.entity.EleTreeInfo;

/**
 * The tree of enabled elements, built from the formulas of the non-bottom elements, and the top
 * elements found in it: formula elements that no other element uses. A bottom element is never a
 * top, since there is nothing beneath it to check or recalculate.
 */
public class EleTreeUtil {

    public static List<EleTreeInfo> createEleTree() {
        Map<String, DynamicObject> code2InfoMap = ElementSqlService.queryAllEnableEleInfoMap();
        Map<String, EleTreeInfo> code2Tree = new LinkedHashMap<>();
        for (Map.Entry<String, DynamicObject> entry : code2InfoMap.entrySet()) {
            code2Tree.put(entry.getKey(), new EleTreeInfo(entry.getKey(), entry.getValue().getBoolean("bottom")));
        }
        for (Map.Entry<String, DynamicObject> entry : code2InfoMap.entrySet()) {
            if (code2Tree.get(entry.getKey()).isBottom()) {
                continue;
            }
            for (String childCode : ElementUtil.getUnBottomNextLevelEles(entry.getValue(), code2InfoMap)) {
                EleTreeInfo child = code2Tree.get(childCode);
                EleTreeInfo parent = code2Tree.get(entry.getKey());
                if (null == child || parent.getChildCodes().contains(childCode)) {
                    continue;
                }
                parent.getChildCodes().add(childCode);
                child.getParentCodes().add(entry.getKey());
            }
        }
        return new ArrayList<>(code2Tree.values());
    }

    /**
     * The top elements above the given codes; a formula element no element uses is its own top.
     */
    public static List<String> findTopEleCodesByBottoms(List<EleTreeInfo> tree, List<String> codes) {
        Map<String, EleTreeInfo> code2Tree = toMap(tree);
        Set<String> tops = new LinkedHashSet<>();
        Set<String> visited = new HashSet<>();
        for (String code : codes) {
            collectAbove(code2Tree, code, visited, tops, false);
        }
        return new ArrayList<>(tops);
    }

    /**
     * The elements nested above the given codes on every level up to the top elements; a formula
     * element no element uses is its own top.
     */
    public static List<String> findNestTopEleCodesByBottoms(List<EleTreeInfo> tree, List<String> codes) {
        Map<String, EleTreeInfo> code2Tree = toMap(tree);
        Set<String> found = new LinkedHashSet<>();
        Set<String> visited = new HashSet<>();
        for (String code : codes) {
            collectAbove(code2Tree, code, visited, found, true);
        }
        return new ArrayList<>(found);
    }

    public static List<String> findAllTopEleCodes(List<EleTreeInfo> tree) {
        return tree.stream().filter(v -> !v.isBottom() && v.getParentCodes().isEmpty()).map(EleTreeInfo::getCode).collect(Collectors.toList());
    }

    private static Map<String, EleTreeInfo> toMap(List<EleTreeInfo> tree) {
        Map<String, EleTreeInfo> code2Tree = new LinkedHashMap<>();
        for (EleTreeInfo info : tree) {
            code2Tree.put(info.getCode(), info);
        }
        return code2Tree;
    }

    /**
     * Walks up from code. Tops are added to found; with nest, every element above code as well.
     * A branch shared by several codes or parents is walked once.
     */
    private static void collectAbove(Map<String, EleTreeInfo> code2Tree, String code, Set<String> visited,
                                     Set<String> found, boolean nest) {
        if (!visited.add(code)) {
            return;
        }
        EleTreeInfo info = code2Tree.get(code);
        List<String> parents = null == info ? new ArrayList<>() : info.getParentCodes();
        if (parents.isEmpty()) {
            if (null != info && !info.isBottom()) {
                found.add(code);
            }
            return;
        }
        for (String parent : parents) {
            if (nest) {
                found.add(parent);
            }
            collectAbove(code2Tree, parent, visited, found, nest);
        }
    }
}
