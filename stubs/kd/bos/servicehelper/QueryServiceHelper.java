// Stand-in for the host platform's QueryServiceHelper: queries the store (DataStore) for flat rows
// of selected fields, or for ids.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    /**
     * Flat rows: per matching object, one row per combination of the rows of the entries that the
     * selected fields go through (an empty entry gives one row with its fields null). Columns are
     * named as selected ("a.b as c" is named c, "a.b" keeps "a.b") in selection order; a referenced
     * object gives its id. A filter on a field of a flattened entry is tested against the row's
     * entry row; other filters match the object when any of its entry rows does.
     */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        List<String[]> columns = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            if (!item.trim().isEmpty()) {
                String[] pathAndName = item.trim().split("(?i)\\s+as\\s+");
                String path = pathAndName[0].trim();
                columns.add(new String[]{path, pathAndName.length > 1 ? pathAndName[1].trim() : path});
            }
        }
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject o : DataStore.all(entity)) {
            Set<String> entries = new LinkedHashSet<>();
            for (String[] column : columns) {
                int dot = column[0].indexOf('.');
                if (dot > 0 && o.get(column[0].substring(0, dot)) instanceof Collection) {
                    entries.add(column[0].substring(0, dot));
                }
            }
            List<Map<String, DynamicObject>> combinations = new ArrayList<>();
            combinations.add(new LinkedHashMap<>());
            for (String entry : entries) {
                List<Map<String, DynamicObject>> next = new ArrayList<>();
                List<DynamicObject> entryRows = new ArrayList<>();
                for (Object entryRow : (Collection<?>) o.get(entry)) {
                    entryRows.add((DynamicObject) entryRow);
                }
                if (entryRows.isEmpty()) {
                    entryRows.add(null);
                }
                for (Map<String, DynamicObject> combination : combinations) {
                    for (DynamicObject entryRow : entryRows) {
                        Map<String, DynamicObject> extended = new LinkedHashMap<>(combination);
                        extended.put(entry, entryRow);
                        next.add(extended);
                    }
                }
                combinations = next;
            }
            for (Map<String, DynamicObject> combination : combinations) {
                if (!DataStore.matches(o, filters, combination)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(new DynamicObjectType(entity));
                for (String[] column : columns) {
                    List<Object> values = DataStore.pathValues(o, column[0], combination);
                    Object value = values.isEmpty() ? null : values.get(0);
                    row.set(column[1], value instanceof DynamicObject ? ((DynamicObject) value).get("id") : DataStore.copyValue(value));
                }
                result.add(row);
            }
        }
        return result;
    }

    /** The first row of query, or null. */
    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The ids (Long) of the matching objects in store order; top -1 gives all (orderBy is not applied). */
    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject o : DataStore.select(entity, filters)) {
            if (top >= 0 && ids.size() >= top) {
                break;
            }
            ids.add(DataStore.idOf(o.get("id")));
        }
        return ids;
    }
}
