/*
 * Builds the records the element tests read and saves each one through SaveServiceHelper, after
 * reset() has emptied the data store and set the user. Elements are built on a saved data source,
 * because bottomElement writes that source's id and the id of a field's entry row into the
 * element's fetch rule. Results are then read back by element number from tdm_element_result.
 */
package kd.taxc.tctrc.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Seeds the stand-in store with orgs, custom data sources, data rows and elements for the tests.
 */
public final class Fixtures {

    private Fixtures() {
    }

    /**
     * Call this before seeding each test, so that rows saved by an earlier test cannot be counted
     * again.
     */
    public static void reset() {
        DataStore.clear();
        RequestContext.get().setUserId("1");
    }

    public static Date date(String day) {
        try {
            // Parses at local midnight, which is the same instant the tests compare stored start
            // and end dates against.
            return new SimpleDateFormat("yyyy-MM-dd").parse(day);
        } catch (ParseException e) {
            throw new IllegalArgumentException(day, e);
        }
    }

    /**
     * Returns the same object, so a builder can save and hand it back in one step; bottomElement
     * reads the data source's id and its entry ids only after the source has been saved here.
     */
    public static DynamicObject save(DynamicObject object) {
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    public static DynamicObject org(long id, String name) {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("id", id);
        org.set("number", "ORG" + id);
        org.set("name", name);
        org.set("enable", "1");
        return save(org);
    }

    /** A custom data source over entity table: entry rows "org" (org field), "bizdate" (date field), then the fields. */
    public static DynamicObject dataSource(String table, String... fields) {
        DynamicObject ds = BusinessDataServiceHelper.newDynamicObject("tctb_custom_datasource");
        ds.set("name", table);
        ds.set("type", "entity");
        ds.set("subname", table);
        ds.set("ischild", false);
        // Entry rows come in the order org, bizdate, then the given fields; the org row is flagged
        // by orgstate and the date row by datastate, and one test clears orgstate on entry row 0
        // to make a fetch fail.
        addField(ds, table, "org").set("orgstate", true);
        addField(ds, table, "bizdate").set("datastate", true);
        for (String field : fields) {
            addField(ds, table, field);
        }
        return save(ds);
    }

    private static DynamicObject addField(DynamicObject ds, String table, String field) {
        DynamicObject row = ds.getDynamicObjectCollection("entryentity").addNew();
        row.set("fieldsubname", table);
        row.set("fieldname", field);
        return row;
    }

    public static String entryId(DynamicObject ds, String fieldname) {
        for (DynamicObject row : ds.getDynamicObjectCollection("entryentity")) {
            if (fieldname.equals(row.getString("fieldname"))) {
                return row.getString("id");
            }
        }
        // If no entry row has that field name, the test ends with the name as the message.
        throw new IllegalArgumentException(fieldname);
    }

    public static DynamicObject dataRow(String table, long orgId, String day, Object... fieldValuePairs) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(table);
        row.set("org", orgId);
        row.set("bizdate", date(day));
        // Values come as name, value pairs; an odd count throws ArrayIndexOutOfBoundsException on
        // the last name.
        for (int i = 0; i < fieldValuePairs.length; i += 2) {
            row.set((String) fieldValuePairs[i], fieldValuePairs[i + 1]);
        }
        return save(row);
    }

    public static DynamicObject bottomElement(String number, String name, String dataType, String cycle, DynamicObject ds,
                                              String field, String filterText) {
        DynamicObject element = newElement(number, name, cycle);
        element.set("bottom", true);
        element.set("datatype", dataType);
        element.set("formula", "");
        element.set("json", "");
        // Backslashes are doubled before quotes are escaped, so the filter fits inside a JSON
        // string: {"f":"a"} becomes {\"f\":\"a\"}, while escaping quotes first would double the
        // backslashes just added.
        String filter = filterText == null ? "" : filterText.replace("\\", "\\\\").replace("\"", "\\\"");
        // Writes a single rule with empty orgs, which findNewRule applies to every org.
        element.set("json_tag", "[{\"tableidd\":\"" + ds.getString("id") + "\",\"fieldidd\":\"" + entryId(ds, field)
                + "\",\"filterjsond\":\"" + filter + "\",\"orgs\":\"\",\"isNeedChangeQueryDate\":\"0\"}]");
        return save(element);
    }

    public static DynamicObject formulaElement(String number, String name, String cycle, String formula) {
        DynamicObject element = newElement(number, name, cycle);
        element.set("bottom", false);
        element.set("datatype", "SUM");
        element.set("formula", formula);
        element.set("json", formula);
        element.set("json_tag", "{\"formula\":\"" + formula.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
        return save(element);
    }

    /**
     * Every element starts with deviation count "0" and direction "-", so it reads its own period;
     * the cycle goes into timedeviationtype.
     */
    private static DynamicObject newElement(String number, String name, String cycle) {
        DynamicObject element = BusinessDataServiceHelper.newDynamicObject("tdm_element_group");
        element.set("number", number);
        element.set("name", name);
        element.set("enable", "1");
        element.set("timedeviationtype", cycle);
        element.set("timedeviationcount", "0");
        element.set("timedeviationdirection", "-");
        element.set("taxtype", 0L);
        element.set("risktimedeviationtype", "0");
        element.set("describe", name);
        return element;
    }

    /**
     * Uses the same ${name|number} form that the formula parser splits at its last | to get the
     * number.
     */
    public static String ref(DynamicObject element) {
        return "${" + element.getString("name") + "|" + element.getString("number") + "}";
    }

    public static List<DynamicObject> results(String elementNumber) {
        return Arrays.asList(BusinessDataServiceHelper.load("tdm_element_result",
                "org,element,elementdef,name,value,startdata,enddata,runtime,elestartdate,eleenddate,usetype,isemptyfield,isdenominatorzero",
                new QFilter[]{new QFilter("element", "=", elementNumber)}));
    }
}
