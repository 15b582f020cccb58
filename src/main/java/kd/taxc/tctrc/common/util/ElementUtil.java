package kd.taxc.tctrc.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.taxc.tctrc.common.entity.ElementDependencyElementDo;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Element formulas and fetch rules. A formula refers to an element as "${name|code}"; its tokens
 * are separated by spaces.
 */
public class ElementUtil {
    private static final Pattern ELEMENT_REF = Pattern.compile("\\$\\{([^{}]*)\\}");

    /**
     * "${Sales|E01}" gives "E01"; any other token is given back trimmed.
     */
    public static String splitElementFormula(String token) {
        if (token == null) {
            return null;
        }
        String text = token.trim();
        Matcher matcher = ELEMENT_REF.matcher(text);
        if (matcher.matches() && matcher.group(1).contains("|")) {
            return matcher.group(1).substring(matcher.group(1).lastIndexOf('|') + 1);
        }
        return text;
    }

    /**
     * A number that is not the code of an element.
     */
    public static boolean isConstantNumber(String token, Map<String, DynamicObject> code2EleInfoMap) {
        return NumberUtils.isCreatable(token) && !code2EleInfoMap.containsKey(token);
    }

    /**
     * "${name|number}" to number of every element.
     */
    public static Map<String, String> getCodeNameMappings(Map<String, DynamicObject> eleCode2InfoMap) {
        Map<String, String> result = new HashMap<>(eleCode2InfoMap.size());
        for (DynamicObject element : eleCode2InfoMap.values()) {
            result.put("${" + element.getString("name") + "|" + element.getString("number") + "}", element.getString("number"));
        }
        return result;
    }

    public static String getFormula(DynamicObject element) {
        return element == null ? null : element.getString("formula");
    }

    /**
     * The "name|code" of each element reference, in formula order.
     */
    public static List<String> getFormulaElementInfo(String formula) {
        List<String> result = new ArrayList<>(8);
        if (formula == null) {
            return result;
        }
        Matcher matcher = ELEMENT_REF.matcher(formula);
        while (matcher.find()) {
            result.add(matcher.group(1));
        }
        return result;
    }

    /**
     * Codes of the elements a non-bottom element's formula refers to, each once; none for a bottom
     * element.
     */
    public static List<String> getUnBottomNextLevelEles(DynamicObject element, Map<String, DynamicObject> code2InfoMap) {
        if (element.getBoolean("bottom")) {
            return new ArrayList<>(0);
        }
        return parseElementDependencyElement(getFormula(element), code2InfoMap).stream()
                .map(ElementDependencyElementDo::getElementCode).distinct().collect(Collectors.toList());
    }

    /**
     * Each "${name|code}" of the formula with the element id (0 when the code is not in the map) and
     * the span of the whole reference.
     */
    public static List<ElementDependencyElementDo> parseElementDependencyElement(String formula, Map<String, DynamicObject> code2InfoMap) {
        List<ElementDependencyElementDo> result = new ArrayList<>(8);
        if (formula == null) {
            return result;
        }
        Matcher matcher = ELEMENT_REF.matcher(formula);
        while (matcher.find()) {
            String code = splitElementFormula(matcher.group());
            DynamicObject element = code2InfoMap.get(code);
            result.add(new ElementDependencyElementDo(element == null ? 0L : element.getLong("id"), code, matcher.start(), matcher.end()));
        }
        return result;
    }

    /**
     * The fetch rules of a bottom element's json_tag (a JSON array of rule objects) that apply to the
     * org: a rule's "orgs" lists org ids, empty for every org. The rules carry no period of their own,
     * so the dates do not select among them. Values are given as text.
     */
    public static List<Map<String, String>> findNewRule(String jsonTag, String orgId, Date start, Date end, Date dataSourceDate) {
        List<Map<String, String>> result = new ArrayList<>(4);
        if (EmptyCheckUtils.isEmpty(jsonTag)) {
            return result;
        }
        for (Map<?, ?> rule : SerializationUtils.fromJsonStringToList(jsonTag, Map.class)) {
            Map<String, String> ruleMap = new HashMap<>(rule.size());
            rule.forEach((k, v) -> ruleMap.put(String.valueOf(k), v == null ? null : String.valueOf(v)));
            String orgs = ruleMap.get("orgs");
            if (EmptyCheckUtils.isEmpty(orgs) || Arrays.stream(orgs.split(",")).anyMatch(p -> p.trim().equals(orgId))) {
                result.add(ruleMap);
            }
        }
        return result;
    }
}
