package kd.taxc.tctrc.common.util;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;

/**
 * Turns a rule's filter text, a JSON array of {"field","compare","value","logic"} conditions, into
 * one QFilter: the first condition, with each further one joined to it by "and" (the default) or
 * "or". An "in"/"not in" value is a comma-separated list.
 */
public class FilterBuilderUtils {

    /**
     * @param entity the entity the filter is for; the condition fields are already its property
     *               names, so it changes nothing here
     * @return null for empty filter text
     */
    public static QFilter buildFilter(String filterText, String entity) {
        if (EmptyCheckUtils.isEmpty(filterText) || EmptyCheckUtils.isEmpty(filterText.trim())) {
            return null;
        }
        QFilter first = null;
        for (Map<?, ?> condition : SerializationUtils.fromJsonStringToList(filterText, Map.class)) {
            String field = String.valueOf(condition.get("field"));
            String compare = String.valueOf(condition.get("compare"));
            Object value = condition.get("value") == null ? null : String.valueOf(condition.get("value"));
            if (value != null && ("in".equalsIgnoreCase(compare) || "not in".equalsIgnoreCase(compare))) {
                value = ListUtils.stringToList((String) value);
            }
            if (first == null) {
                first = new QFilter(field, compare, value);
            } else if ("or".equalsIgnoreCase(String.valueOf(condition.get("logic")))) {
                first.or(field, compare, value);
            } else {
                first.and(field, compare, value);
            }
        }
        return first;
    }
}
