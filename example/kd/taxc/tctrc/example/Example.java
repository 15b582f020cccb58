/*
 * Builds a small scenario in the data store and runs it end to end: two orgs, a ledger data source
 * with an org field, a date field and two amounts, ledger rows for each org, two bottom elements
 * that sum income and cost, a formula element for their difference, a numeric risk on that element
 * with two bands, and one risk run per org. It then collects E01 and E02 for both orgs over the
 * first quarter, runs the risk with the enabled elements, and prints every stored element and risk
 * result. The obj and save helpers build and store each object in turn.
 */
package kd.taxc.tctrc.example;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tctrc.common.element.ElementCalculateService;
import kd.taxc.tctrc.common.element.ElementSqlService;
import kd.taxc.tctrc.common.task.RiskService;

/**
 * Puts a data source, two bottom elements, a formula element and a numeric risk into the stand-in store, collects the
 * elements for two orgs over the first quarter of 2025, runs the risk and prints what was saved.
 */
public class Example {

    /**
     * Shared by all date parsing and printing here; SimpleDateFormat keeps state between calls,
     * and only main uses it.
     */
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");

    public static void main(String[] args) throws Exception {
        // Runs before anything is saved, because the result queries at the end read every row of
        // tdm_element_result and tctrc_risk_run_result with no filter.
        DataStore.clear();
        // The ids 101 and 102 must match the orgs array used for the ledger rows and the "101" and
        // "102" passed to the element calculation.
        DynamicObject north = save(obj("bos_org", "id", 101L, "number", "N", "name", "North", "enable", "1"));
        DynamicObject south = save(obj("bos_org", "id", 102L, "number", "S", "name", "South", "enable", "1"));

        // the custom data source over entity demo_ledger: org field, date field and two amounts
        DynamicObject ds = obj("tctb_custom_datasource", "name", "demo_ledger", "type", "entity", "subname", "demo_ledger", "ischild", false);
        // One entry row per field. orgstate marks org and datastate marks bizdate, which the
        // data-source query in ElementSqlService takes as its org field and date field.
        for (String field : new String[]{"org", "bizdate", "income", "cost"}) {
            DynamicObject row = ds.getDynamicObjectCollection("entryentity").addNew();
            row.set("fieldsubname", "demo_ledger");
            row.set("fieldname", field);
            row.set("orgstate", "org".equals(field));
            row.set("datastate", "bizdate".equals(field));
        }
        save(ds);
        long[] orgs = {101L, 102L};
        // Each line is date, income, cost.
        String[][] ledger = {{"2025-01-10", "5000", "3000"}, {"2025-01-20", "1500", "200"}, {"2025-02-15", "2000", "1900"}, {"2025-03-05", "4000", "1000"}};
        for (long org : orgs) {
            for (String[] line : ledger) {
                // factor is org - 100, so 1 for North and 2 for South: over the quarter North has
                // income 12500 and cost 6100 (margin 6400), while South has income 25000 and the
                // same cost (margin 18900).
                BigDecimal factor = BigDecimal.valueOf(org - 100);
                save(obj("demo_ledger", "org", org, "bizdate", DAY.parse(line[0]),
                        "income", new BigDecimal(line[1]).multiply(factor), "cost", new BigDecimal(line[2])));
            }
        }

        // rule points at the saved data source and the entry row of the field, so ds must be saved
        // before these calls.
        element("E01", "Income", true, rule(ds, "income"));
        element("E02", "Cost", true, rule(ds, "cost"));
        // The formula refers to both bottom elements by name and number.
        DynamicObject margin = element("E03", "Margin", false, "${Income|E01} - ${Cost|E02}");

        // a monthly numeric risk on E03 with two bands: margin >= 3000 is high, below it low
        DynamicObject risk = obj("tctrc_risk_definition", "number", "R01", "name", "Margin check", "risktype", "1",
                "caltype", "1", "deviatedcount", 0L, "enable", "1", "element", margin, "json", margin.getString("formula"));
        // The two bands meet at 3000, and their border codes decide which band takes that value.
        // The ${MARGIN} in each explanation refers to the variable saved below.
        band(risk, "3000", "2", "+∞", "1", "1", "90", "High margin: ${MARGIN}");
        band(risk, "-∞", "1", "3000", "1", "3", "10", "Low margin: ${MARGIN}");
        // Saved after both bands are added, so the entry rows are stored with the risk.
        save(risk);
        // Links the variable MARGIN to element E03.
        save(obj("tctrc_variable_info", "number", "MARGIN", "name", "Margin", "selectednumber", "E03",
                "timedeviationtype", "1", "timedeviationcount", 0, "timedeviationdirection", "-"));
        List<DynamicObject> runs = new ArrayList<>();
        // One run row per org, with that org as both the running and the assigned org.
        for (DynamicObject org : Arrays.asList(north, south)) {
            runs.add(save(obj("tctrc_risk_run_list", "risk", risk, "runorg", org, "assignorg", org, "plannumber", "P01")));
        }

        Date start = DAY.parse("2025-01-01");
        Date end = DAY.parse("2025-03-31");
        // Only the two bottom elements are listed here, for both orgs and the whole quarter.
        new ElementCalculateService().calculateElementResult(Arrays.asList("E01", "E02"), Arrays.asList("101", "102"), start, end);
        RiskService.cal(null, new ArrayList<>(), runs.toArray(new DynamicObject[0]), start, end, "example run", Boolean.TRUE,
                ElementSqlService.queryAllEnableEleInfoMap());

        System.out.println("Element results (tdm_element_result; usetype 1 = element collection, 0 = saved by the risk run):");
        // A null filter selects every row.
        for (DynamicObject row : QueryServiceHelper.query("tdm_element_result", "usetype,org,element,startdata,enddata,value", null)) {
            System.out.printf("  usetype %s  org %s  %s  %s..%s  value %s%n", row.getString("usetype"), row.getString("org"), row.getString("element"),
                    DAY.format(row.getDate("startdata")), DAY.format(row.getDate("enddata")), row.getString("value"));
        }
        System.out.println("Risk results (tctrc_risk_run_result):");
        for (DynamicObject row : QueryServiceHelper.query("tctrc_risk_run_result", "runorg,risk.number,datestring,result,rlevel,riskscore,riskdesc", null)) {
            System.out.printf("  org %s  %s  %s  result %s  level %s  score %s  %s%n", row.getString("runorg"), row.getString("risk.number"),
                    row.getString("datestring"), row.getString("result"), row.getString("rlevel"), row.getString("riskscore"), row.getString("riskdesc"));
        }
    }

    /**
     * Gives a one-object JSON array naming the data source id and the id of the entry row for
     * field. If several rows match, the last one wins. If none matches, entryId stays null and the
     * text "null" goes into fieldidd. An empty filterjsond means the rule has no filter.
     */
    private static String rule(DynamicObject ds, String field) {
        String entryId = null;
        for (DynamicObject row : ds.getDynamicObjectCollection("entryentity")) {
            if (field.equals(row.getString("fieldname"))) {
                entryId = row.getString("id");
            }
        }
        return "[{\"tableidd\":\"" + ds.getString("id") + "\",\"fieldidd\":\"" + entryId + "\",\"filterjsond\":\"\"}]";
    }

    /**
     * Every element gets datatype SUM and no time offset. A bottom element keeps formula and json
     * empty and stores its fetch rule in json_tag. A formula element stores the text in formula
     * and json and wraps it as {"formula":"..."} in json_tag.
     */
    private static DynamicObject element(String number, String name, boolean bottom, String text) {
        DynamicObject element = obj("tdm_element_group", "number", number, "name", name, "enable", "1", "bottom", bottom,
                "datatype", "SUM", "timedeviationtype", "1", "timedeviationcount", "0", "timedeviationdirection", "-",
                "taxtype", 0L, "risktimedeviationtype", "0", "describe", name);
        element.set("formula", bottom ? "" : text);
        element.set("json", bottom ? "" : text);
        element.set("json_tag", bottom ? text : "{\"formula\":\"" + text + "\"}");
        return save(element);
    }

    /**
     * Adds one band row. The values alternate between field name and value, and itemid, offset and
     * the benchmark fields are the same for every band.
     */
    private static void band(DynamicObject risk, String min, String minBorder, String max, String maxBorder, String level, String score, String explain) {
        DynamicObject row = risk.getDynamicObjectCollection("entryentity").addNew();
        Object[] values = {"itemid", "0", "offset", "1", "benchmarking1", "1", "bmvalue1", BigDecimal.ZERO, "range", min, "minborder", minBorder,
                "rangemax", max, "maxborder", maxBorder, "rlevel", level, "riskscore", score, "explain", explain};
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
    }

    /**
     * pairs alternates field name and value. An odd count throws ArrayIndexOutOfBoundsException,
     * and a name that is not a String throws ClassCastException.
     */
    private static DynamicObject obj(String entity, Object... pairs) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < pairs.length; i += 2) {
            object.set((String) pairs[i], pairs[i + 1]);
        }
        return object;
    }

    /**
     * Returns the same instance it saved, so a call can build, store and assign in one step.
     */
    private static DynamicObject save(DynamicObject object) {
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }
}
