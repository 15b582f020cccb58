// Stand-in for the tax-base module's TaxcCustomSourceDataServiceHelper: sums a field of a data
// table over the rows of some orgs and a period, as a custom data source (tctb_custom_datasource)
// describes the table: its entry rows flag the org field (orgstate), the date field (datastate) or
// the year and month fields (yearstate / monthstate, text "yyyy" / "MM").
package kd.taxc.bdtaxr.common.helper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TaxcCustomSourceDataServiceHelper {

    public static BigDecimal queryBizDataRetSum(Long orgId, Date start, Date end, Long tableId, String selectFields,
                                                String entity, String filterJson, Map<String, QFilter> customFilter, Long taxType) {
        return sum(Collections.singletonList(orgId), start, end, tableId, selectFields, entity, filterJson, customFilter, taxType);
    }

    public static BigDecimal queryBizDataRetSum(List<Long> orgIds, Date start, Date end, Long tableId, String selectFields,
                                                String entity, String filterJson, Map<String, QFilter> customFilter) {
        return sum(orgIds, start, end, tableId, selectFields, entity, filterJson, customFilter, null);
    }

    /**
     * Sums the first selected field other than "id" (an entry id of the data source stands for
     * that entry's field) over the rows of entity for the orgs between start and end that match
     * the filter text, the extra filters and a non-zero tax type; null when no row has a value.
     */
    private static BigDecimal sum(List<Long> orgIds, Date start, Date end, Long tableId, String selectFields,
                                  String entity, String filterJson, Map<String, QFilter> customFilter, Long taxType) {
        String orgField = null;
        String dateField = null;
        String yearField = null;
        String monthField = null;
        Map<String, String> fieldByEntryId = new HashMap<>();
        for (DynamicObject field : QueryServiceHelper.query("tctb_custom_datasource",
                "name,entryentity.id as entryid,entryentity.fieldsubname as subname,entryentity.fieldname as fieldname,"
                        + "entryentity.orgstate as orgstate,entryentity.datastate as datastate,"
                        + "entryentity.yearstate as yearstate,entryentity.monthstate as monthstate",
                new QFilter[]{new QFilter("id", "=", tableId)})) {
            String name = field.getString("fieldname");
            if (name == null) {
                continue;
            }
            orgField = field.getBoolean("orgstate") ? name : orgField;
            dateField = field.getBoolean("datastate") ? name : dateField;
            yearField = field.getBoolean("yearstate") ? name : yearField;
            monthField = field.getBoolean("monthstate") ? name : monthField;
            String subname = field.getString("subname");
            // a field of another table of the source is reached through that table's flag
            boolean other = subname != null && !subname.isEmpty() && !subname.equalsIgnoreCase(field.getString("name"));
            fieldByEntryId.put(field.getString("entryid"), other && name.indexOf('.') < 0 ? subname + "." + name : name);
        }
        if (orgField == null) {
            throw new KDBizException("The custom data source " + tableId + " has no org field.");
        }
        String sumField = null;
        for (String item : selectFields == null ? new String[0] : selectFields.split(",")) {
            String field = item.trim();
            if (!field.isEmpty() && !"id".equalsIgnoreCase(field)) {
                sumField = fieldByEntryId.getOrDefault(field, field);
                break;
            }
        }
        if (sumField == null) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter(orgField, "in", orgIds));
        if (dateField != null) {
            filters.add(new QFilter(dateField, ">=", start));
            filters.add(new QFilter(dateField, "<=", end));
        } else if (yearField != null && monthField != null) {
            QFilter period = null;
            Calendar month = Calendar.getInstance();
            month.setTime(start);
            month.set(Calendar.DAY_OF_MONTH, 1);
            for (; !month.getTime().after(end); month.add(Calendar.MONTH, 1)) {
                Date at = month.getTime();
                QFilter one = new QFilter(yearField, "=", new SimpleDateFormat("yyyy").format(at))
                        .and(monthField, "=", new SimpleDateFormat("MM").format(at));
                period = period == null ? one : period.or(one);
            }
            if (period == null) {
                return null;
            }
            filters.add(period);
        } else {
            throw new KDBizException("The custom data source " + tableId + " has no date field nor year and month fields.");
        }
        filters.add(parseFilter(filterJson));
        if (customFilter != null) {
            filters.addAll(customFilter.values());
        }
        if (taxType != null && taxType != 0L) {
            filters.add(new QFilter("taxtype", "=", taxType));
        }
        BigDecimal total = null;
        for (DynamicObject row : QueryServiceHelper.query(entity, sumField + " as sumvalue", filters.toArray(new QFilter[0]))) {
            if (row.get("sumvalue") != null) {
                total = (total == null ? BigDecimal.ZERO : total).add(row.getBigDecimal("sumvalue"));
            }
        }
        return total;
    }

    /**
     * Filter text: a JSON array of {"field","compare","value","logic"}; "in" / "not in" take a
     * comma list; each condition after the first joins the first by its logic ("and" by default).
     */
    private static QFilter parseFilter(String filterJson) {
        List<Map> conditions = SerializationUtils.fromJsonStringToList(filterJson, Map.class);
        QFilter first = null;
        for (Map<?, ?> condition : conditions == null ? Collections.<Map>emptyList() : conditions) {
            String compare = String.valueOf(condition.get("compare")).trim().toLowerCase();
            Object value = condition.get("value");
            if (("in".equals(compare) || "not in".equals(compare)) && value != null) {
                List<String> items = new ArrayList<>();
                for (String item : value.toString().split(",")) {
                    items.add(item.trim());
                }
                value = items;
            }
            QFilter filter = new QFilter(String.valueOf(condition.get("field")), compare, value);
            if (first == null) {
                first = filter;
            } else if ("or".equalsIgnoreCase(String.valueOf(condition.get("logic")))) {
                first.or(filter);
            } else {
                first.and(filter);
            }
        }
        return first;
    }
}
