/*
 * Seeds two orgs, a t_sales data source and three elements, runs risk definitions through
 * RiskService.cal, then reads the stored run results back by key and checks their level, score,
 * description, status and json. The seed gives org 1 January sales 250 and cost 100 and February
 * 200 and 100, and org 2 January 80 and 0, with Margin defined as Sales minus Cost. The remaining
 * tests call the date label, formula expansion, affected-risk and variable replacement methods
 * directly. Helpers build definitions and run records, and storedResults and handleCount read back
 * what cal wrote.
 */
package kd.taxc.tctrc.common.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.ProgressBar;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tctrc.common.Fixtures;
import kd.taxc.tctrc.common.element.ElementSqlService;
import kd.taxc.tctrc.common.element.Formula;
import kd.taxc.tctrc.common.element.RiskCalSerivce;
import kd.taxc.tctrc.common.element.VariableService;
import kd.taxc.tctrc.common.element.impl.NumberRisk;

/**
 * Risk runs through RiskService.cal for the three risk types, and the formula display and
 * affected-risk lookups beside them.
 */
public class RiskRunTest {

    /**
     * The orgs, data source and elements are seeded afresh before each test; the tests refer to
     * them by id and number.
     */
    private DynamicObject org1;
    private DynamicObject org2;
    private DynamicObject ds;
    private DynamicObject sales;
    private DynamicObject cost;
    private DynamicObject margin;

    @BeforeEach
    void seed() {
        Fixtures.reset();
        org1 = Fixtures.org(1L, "A");
        org2 = Fixtures.org(2L, "B");
        ds = Fixtures.dataSource("t_sales", "amount", "cost");
        sales = Fixtures.bottomElement("E01", "Sales", "SUM", "1", ds, "amount", null);
        cost = Fixtures.bottomElement("E02", "Cost", "SUM", "1", ds, "cost", null);
        margin = Fixtures.formulaElement("F01", "Margin", "1", Fixtures.ref(sales) + " - " + Fixtures.ref(cost));
        Fixtures.dataRow("t_sales", 1L, "2024-01-15", "amount", bd("250"), "cost", bd("100"));
        Fixtures.dataRow("t_sales", 1L, "2024-02-10", "amount", bd("200"), "cost", bd("100"));
        Fixtures.dataRow("t_sales", 2L, "2024-01-20", "amount", bd("80"), "cost", bd("0"));
    }

    @Test
    void numericRiskOverAQuarter() {
        // A monthly (caltype 1) numeric risk whose json names Margin, with element tying it to the
        // Margin definition.
        DynamicObject risk = definition("R01", "1", "${Margin|F01}");
        risk.set("element", margin);
        // band 1: 0 <= offset < 50; band 2: 50 <= offset < +∞; offset = margin - 100
        band(risk, "0", "2", "50", "1", "3", "10", "低毛利");
        band(risk, "50", "2", "+∞", "1", "1", "30", "销售${S_元素}，毛利${M_风险}");
        // a band of orgs 12 and 13 only: orgs 1 and 2 keep the bands above
        DynamicObject other = band(risk, "-∞", "1", "+∞", "1", "2", "99", "other orgs");
        // itemid 1 with orgs1 restricts this band to orgs 12 and 13, so org 2's January offset of
        // -20 finds no band.
        other.set("itemid", "1");
        other.set("orgs1", "12,13");
        Fixtures.save(risk);
        // Description placeholders: S_元素 reads element E01 and M_风险 reads the result of risk R01
        // itself.
        variable("S_元素", "E01");
        variable("M_风险", "R01");
        DynamicObject[] runs = {runRecord(risk, org1), runRecord(risk, org2)};
        int[] percent = new int[1];
        // Records the last percent set, which is checked after the run.
        ProgressBar bar = new ProgressBar() {
            @Override
            public void setPercent(int value) {
                percent[0] = value;
            }
        };

        List<DynamicObject> saved = new ArrayList<>();
        // A January to March quarter over two orgs gives one result per org and month, six in all.
        Map<String, List<String>> errors = RiskService.cal(bar, saved, runs, Fixtures.date("2024-01-01"),
                Fixtures.date("2024-03-31"), "run", true, ElementSqlService.queryAllEnableEleInfoMap());

        assertTrue(errors.isEmpty());
        assertEquals(90, percent[0]);
        Map<String, DynamicObject> byKey = storedResults();
        assertEquals(6, byKey.size());
        // Org 1 January: margin 250 - 100 = 150, so the offset is 50 and the second band (lower
        // end inclusive) applies; the placeholders become Sales 250 and the risk result 150 at
        // four decimals.
        assertResult(byKey.get("1 2024-01"), "1", "30", "销售250.0000，毛利150.0000");
        assertEquals("150.0000", byKey.get("1 2024-01").getString("result"));
        // json keeps the Margin formula expanded into its element references.
        assertEquals("${Sales|E01} - ${Cost|E02}", byKey.get("1 2024-01").getString("json"));
        // Org 1 February: 200 - 100 = 100, offset 0, so the first band with level 3 applies.
        assertResult(byKey.get("1 2024-02"), "3", "10", "低毛利");
        // Org 1 March has no data rows: level 4, no score, and isemptyfield set.
        assertResult(byKey.get("1 2024-03"), "4", "", "");
        assertTrue(byKey.get("1 2024-03").getBoolean("isemptyfield"));
        // Org 2 January: 80 - 0 = 80, offset -20, below every band that applies to it, so level 5
        // with status 0.
        assertResult(byKey.get("2 2024-01"), "5", "", "");
        assertEquals("0", byKey.get("2 2024-01").getString("status"));
        // One handle record per stored result.
        assertEquals(6, handleCount());

        // A handled result is kept with a message, a transmitting one keeps its status, and the
        // others are recalculated in place.
        byKey.get("1 2024-01").set("status", "1");
        byKey.get("1 2024-02").set("status", "2");
        Fixtures.save(byKey.get("1 2024-01"));
        Fixtures.save(byKey.get("1 2024-02"));
        // A second org 2 January row adds 100 sales with no cost, so that month's margin becomes
        // 180.
        Fixtures.dataRow("t_sales", 2L, "2024-01-25", "amount", bd("100"));
        // A null progress bar is accepted, and the error map names only R01, for the handled
        // result it kept.
        errors = RiskService.cal(null, new ArrayList<>(), new DynamicObject[]{runRecord(risk, org1), runRecord(risk, org2)},
                Fixtures.date("2024-01-01"), Fixtures.date("2024-03-31"), "again", true, ElementSqlService.queryAllEnableEleInfoMap());

        assertEquals(Collections.singleton("R01"), errors.keySet());
        Map<String, DynamicObject> again = storedResults();
        assertEquals(6, again.size());
        // The org 2 January result keeps its id, so it is overwritten in place; its offset is now
        // 80, in the second band.
        assertEquals(byKey.get("2 2024-01").getLong("id"), again.get("2 2024-01").getLong("id"));
        assertResult(again.get("2 2024-01"), "1", "30", "销售180.0000，毛利180.0000");
        assertEquals("1", again.get("1 2024-01").getString("status"));
        assertEquals("2", again.get("1 2024-02").getString("status"));
        // The six earlier handle records plus five written by this run.
        assertEquals(11, handleCount());
    }

    @Test
    void samplingRiskSelectsRows() {
        // Sampling rule: the data source's table and amount field, filtered to amount > 220, with
        // no org list and query dates left unchanged.
        String rule = "{\"tableidd\":\"" + ds.getString("id") + "\",\"fieldidd\":\"" + Fixtures.entryId(ds, "amount")
                + "\",\"filterjsond\":\"[{\\\"field\\\":\\\"amount\\\",\\\"compare\\\":\\\">\\\",\\\"value\\\":\\\"220\\\"}]\","
                + "\"orgs\":\"\",\"isNeedChangeQueryDate\":\"0\"}";
        DynamicObject found = Fixtures.save(definition("S01", "2", null));
        DynamicObject absent = Fixtures.save(definition("S02", "2", null));
        // exist 1 counts a month as a risk when rows pass the filter, exist 0 when none do.
        sampling("S01", "1", rule);
        sampling("S02", "0", rule);

        RiskService.cal(null, new ArrayList<>(), new DynamicObject[]{runRecord(found, org1), runRecord(absent, org1)},
                Fixtures.date("2024-01-01"), Fixtures.date("2024-02-29"), "", true, ElementSqlService.queryAllEnableEleInfoMap());

        Map<String, DynamicObject> byKey = storedResults();
        // Only org 1's January row of 250 passes the filter and February's 200 does not, so S01
        // hits in January and S02 in February.
        DynamicObject hit = byKey.get("S01 1 2024-01");
        assertResult(hit, "2", "20", "大额销售");
        assertEquals("中风险", hit.getString("json"));
        assertResult(byKey.get("S01 1 2024-02"), "5", "", "");
        assertResult(byKey.get("S02 1 2024-01"), "5", "", "");
        assertResult(byKey.get("S02 1 2024-02"), "2", "20", "大额销售");

        // One detail record for the hit, listing the matched row's fields; its amount entry holds
        // 250, not February's 200.
        DynamicObject[] records = BusinessDataServiceHelper.load("tctrc_result_records", "resultid,isrisk,entryentity",
                new QFilter[]{new QFilter("resultid", "=", hit.getLong("id"))});
        assertEquals(1, records.length);
        assertTrue(records[0].getBoolean("isrisk"));
        List<String> values = records[0].getDynamicObjectCollection("entryentity").stream()
                .filter(v -> "amount".equals(v.getString("key")))
                .map(v -> new BigDecimal(v.getString("value")).stripTrailingZeros().toPlainString()).collect(Collectors.toList());
        assertEquals(Collections.singletonList("250"), values);
    }

    @Test
    void dataComparisonRiskJoinsConditions() {
        // String.format later fills the operator: & or | joins a condition to the next, and the
        // last condition gets an empty one.
        String salesOver300 = condition(sales, ">", "\"contrasType\":\"input\",\"contrastValue\":{\"input\":\"300\"}");
        String salesOverCost = condition(sales, ">", "\"contrasType\":\"element\",\"contrastValue\":{\"element\":{\"id\":\""
                + cost.getString("id") + "\"}}");
        DynamicObject both = Fixtures.save(definition("V01", "3", null));
        DynamicObject either = Fixtures.save(definition("V02", "3", null));
        variable("S_元素", "E01");
        // V01: 250 > 300 is false and 250 > 100 is true, so the & join is false; V02's | join is
        // true.
        verify("V01", "[" + String.format(salesOver300, "&") + "," + String.format(salesOverCost, "") + "]");
        verify("V02", "[" + String.format(salesOver300, "|") + "," + String.format(salesOverCost, "") + "]");

        RiskService.cal(null, new ArrayList<>(), new DynamicObject[]{runRecord(both, org1), runRecord(either, org1)},
                Fixtures.date("2024-01-01"), Fixtures.date("2024-01-31"), "", true, ElementSqlService.queryAllEnableEleInfoMap());

        Map<String, DynamicObject> byKey = storedResults();
        // A false comparison stores level 5 with result false.
        assertResult(byKey.get("V01 1 2024-01"), "5", "", "");
        assertEquals("false", byKey.get("V01 1 2024-01").getString("result"));
        DynamicObject hit = byKey.get("V02 1 2024-01");
        assertResult(hit, "1", "50", "销售250.0000超出");
        // json renders each element with its value and writes the | join as ||.
        assertEquals("(【Sales（250.0000）】>300)||(【Sales（250.0000）】>【Cost（100.0000）】)", hit.getString("json"));
    }

    @Test
    void dateStringsByCalType() {
        // Labels by caltype: 1 gives the month, 2 the quarter with a two-digit number, 3 the half
        // year, and 4 the year.
        assertEquals("2024-04", label("1", "2024-04-01", "2024-04-30"));
        assertEquals("2024年02季度", label("2", "2024-04-01", "2024-06-30"));
        assertEquals("2024年上半年度", label("3", "2024-01-01", "2024-06-30"));
        assertEquals("2024年下半年度", label("3", "2024-07-01", "2024-12-31"));
        assertEquals("2024年度", label("4", "2024-01-01", "2024-12-31"));
    }

    @Test
    void formulaPiecesWithStoredValues() {
        // F02 doubles Margin; only F01 and its two elements get stored January values for org 1.
        DynamicObject doubled = Fixtures.formulaElement("F02", "Double", "1", Fixtures.ref(margin) + " * 2");
        storeValue(sales, "250");
        storeValue(cost, "100");
        storeValue(margin, "150");
        Map<String, DynamicObject> eleMap = ElementSqlService.queryAllEnableEleInfoMap();
        Date start = Fixtures.date("2024-01-01");
        Date end = Fixtures.date("2024-01-31");

        // With "0", Margin stays one piece valued 150; with "1", it is expanded into its elements
        // inside brackets.
        assertEquals("F01=150|*|2", pieces(RiskCalSerivce.queryFormula(Fixtures.ref(margin) + " * 2", "0", start, end, "1", eleMap)));
        assertEquals("(|E01=250|-|E02=100|)|*|2",
                pieces(RiskCalSerivce.queryFormula(Fixtures.ref(margin) + " * 2", "1", start, end, "1", eleMap)));

        DynamicObject result = BusinessDataServiceHelper.newDynamicObject("tctrc_risk_run_result");
        result.set("runorg", org1);
        result.set("startdate", start);
        result.set("enddate", end);
        // For a result of org 1 in January, the doubled element shows the unexpanded pieces named
        // after their elements; a bottom element has no formula and gives an empty list.
        List<Formula> shown = RiskCalSerivce.queryFormulaByeElement(result, doubled, eleMap);
        assertEquals("F01=150|*|2", pieces(shown));
        assertEquals("Margin", shown.get(0).getName());
        assertTrue(RiskCalSerivce.queryFormulaByeElement(result, sales, eleMap).isEmpty());
    }

    @Test
    void risksAffectedByUpdatedElements() {
        DynamicObject direct = Fixtures.save(definition("R01", "1", "${Margin|F01}"));
        DynamicObject onCost = Fixtures.save(definition("R02", "1", "${Cost|E02} * 2"));
        Fixtures.save(definition("R03", "2", "${Sales|E01}"));
        NumberRisk numberRisk = new NumberRisk();

        // E01 reaches R01 only through Margin; R03 names Sales directly but is a type 2 risk and
        // is not returned.
        assertEquals(Collections.singletonList(direct.getLong("id")), numberRisk.queryRiskByElementCodes(Collections.singletonList("E01")));
        // E02 is used both by R01, through Margin, and by R02, returned in that order.
        assertEquals(Arrays.asList(direct.getLong("id"), onCost.getLong("id")),
                numberRisk.queryRiskByElementCodes(Collections.singletonList("E02")));

        DynamicObject january = storedRun(direct, "2024-01-01", "2024-01-31");
        storedRun(direct, "2024-02-01", "2024-02-29");
        storedRun(onCost, "2024-02-01", "2024-02-29");
        DynamicObject updated = BusinessDataServiceHelper.newDynamicObject("tdm_element_result");
        updated.set("element", "E01");
        updated.set("startdata", Fixtures.date("2024-01-01"));
        updated.set("enddata", Fixtures.date("2024-01-31"));

        // An E01 value for org 1 in January touches only R01's January run; its February run lies
        // outside that period, and R02 does not use E01.
        List<DynamicObject> affected = numberRisk.queryRiskResult(Collections.singletonList(updated),
                Collections.singletonList("1"), Arrays.asList(direct.getLong("id"), onCost.getLong("id")));
        assertEquals(Collections.singletonList(january.getLong("id")),
                affected.stream().map(v -> v.getLong("id")).collect(Collectors.toList()));

        // P01 = E01 a month back: its March to May run reads E01 over February to April once
        DynamicObject prior = Fixtures.formulaElement("P01", "Prior", "1", Fixtures.ref(sales));
        prior.set("timedeviationcount", "1");
        prior.set("timedeviationdirection", "+");
        Fixtures.save(prior);
        DynamicObject onPrior = Fixtures.save(definition("R04", "1", "${Prior|P01}"));
        DynamicObject spring = storedRun(onPrior, "2024-03-01", "2024-05-31");
        // The updated value now spans February to April, the period that P01's March to May run
        // reads.
        updated.set("startdata", Fixtures.date("2024-02-01"));
        updated.set("enddata", Fixtures.date("2024-04-30"));
        affected = numberRisk.queryRiskResult(Collections.singletonList(updated), Collections.singletonList("1"),
                Collections.singletonList(onPrior.getLong("id")));
        assertEquals(Collections.singletonList(spring.getLong("id")),
                affected.stream().map(v -> v.getLong("id")).collect(Collectors.toList()));
    }

    @Test
    void variablesNeedTheirClosingBrace() {
        Map<String, DynamicObject> eleMap = ElementSqlService.queryAllEnableEleInfoMap();
        // The preemptive 10-second limit ends the test if a scan for a closing brace never
        // finishes.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            // A placeholder without its closing brace is returned unchanged.
            assertEquals("毛利} ${S_元素", VariableService.replaceVariable(eleMap, "1", "毛利} ${S_元素", "2024-01-01", "2024-01-01", "2024-01-31", "1"));
            // A placeholder with an unknown variable name is replaced by 为空.
            assertEquals("销售为空", VariableService.replaceVariable(eleMap, "1", "销售${S_$元素}", "2024-01-01", "2024-01-01", "2024-01-31", "1"));
        });
    }

    private static BigDecimal bd(String value) {
        return new BigDecimal(value);
    }

    /**
     * Builds an unsaved monthly definition with no allowed deviation; json holds the formula text,
     * and callers save it after adding bands or details.
     */
    private static DynamicObject definition(String number, String riskType, String json) {
        DynamicObject risk = BusinessDataServiceHelper.newDynamicObject("tctrc_risk_definition");
        risk.set("number", number);
        risk.set("name", number);
        risk.set("risktype", riskType);
        risk.set("caltype", "1");
        risk.set("deviatedcount", 0L);
        risk.set("enable", "1");
        risk.set("json", json);
        return risk;
    }

    /**
     * Adds a band row; offset 1 against benchmark value 100 gives the offset the test comments
     * use, and the border codes 2 and 1 make the lower end inclusive and the upper end exclusive,
     * as those comments show.
     */
    private static DynamicObject band(DynamicObject risk, String range, String minBorder, String rangeMax, String maxBorder,
                                      String level, String score, String explain) {
        DynamicObject row = risk.getDynamicObjectCollection("entryentity").addNew();
        row.set("offset", "1");
        row.set("benchmarking1", "1");
        row.set("bmvalue1", bd("100"));
        row.set("range", range);
        row.set("minborder", minBorder);
        row.set("rangemax", rangeMax);
        row.set("maxborder", maxBorder);
        row.set("rlevel", level);
        row.set("riskscore", score);
        row.set("explain", explain);
        return row;
    }

    /**
     * A variable naming a selected element or risk number, with no time deviation.
     */
    private static void variable(String number, String selected) {
        DynamicObject variable = BusinessDataServiceHelper.newDynamicObject("tctrc_variable_info");
        variable.set("number", number);
        variable.set("name", number);
        variable.set("selectednumber", selected);
        variable.set("timedeviationtype", "1");
        variable.set("timedeviationcount", 0);
        variable.set("timedeviationdirection", "-");
        Fixtures.save(variable);
    }

    /** Sampling and comparison definitions with one entry: level "2"/"1", score "20"/"50". */
    private void sampling(String number, String exist, String rule) {
        DynamicObject sampling = detail("tctrc_risk_sampling", number, "2", "2", "20", "大额销售");
        DynamicObject entry = sampling.getDynamicObjectCollection("entryentity").addNew();
        entry.set("exist", exist);
        entry.set("title", "amount over 220");
        entry.set("tableid", ds.getLong("id"));
        entry.set("fieldid", Fixtures.entryId(ds, "amount"));
        entry.set("json_tag", rule);
        Fixtures.save(sampling);
    }

    private static void verify(String number, String json) {
        DynamicObject verify = detail("tctrc_element_verify", number, "3", "1", "50", "销售${S_元素}超出");
        DynamicObject entry = verify.getDynamicObjectCollection("entryentity").addNew();
        entry.set("exist", "1");
        entry.set("title", number);
        entry.set("json_tag", json);
        Fixtures.save(verify);
    }

    /**
     * Shared by sampling and verify: one risk-level row holding the level and score that the
     * results report.
     */
    private static DynamicObject detail(String entity, String number, String riskType, String level, String score, String suggestion) {
        DynamicObject detail = BusinessDataServiceHelper.newDynamicObject(entity);
        detail.set("number", number);
        detail.set("risktype", riskType);
        detail.set("risklevel", level);
        detail.set("caltype", "1");
        detail.set("suggestion", suggestion);
        DynamicObject levelRow = detail.getDynamicObjectCollection("risklevelentryentity").addNew();
        levelRow.set("rlevel", level);
        levelRow.set("riskscore", score);
        return detail;
    }

    /** A condition on element left, with %s left for the operator. */
    private static String condition(DynamicObject left, String compare, String contrast) {
        return "{\"bracketLeft\":\"(\",\"element\":{\"id\":\"" + left.getString("id") + "\"},\"condition\":\"" + compare
                + "\"," + contrast + ",\"bracketRight\":\")\",\"operator\":\"%s\"}";
    }

    /**
     * A run record assigned to and run by the same org, under plan P1.
     */
    private static DynamicObject runRecord(DynamicObject risk, DynamicObject org) {
        DynamicObject run = BusinessDataServiceHelper.newDynamicObject("tctrc_risk_run_list");
        run.set("risk", risk);
        run.set("runorg", org);
        run.set("assignorg", org);
        run.set("plannumber", "P1");
        return Fixtures.save(run);
    }

    /**
     * A saved result of org 1 for a given period, used as a candidate for queryRiskResult.
     */
    private static DynamicObject storedRun(DynamicObject risk, String start, String end) {
        DynamicObject result = BusinessDataServiceHelper.newDynamicObject("tctrc_risk_run_result");
        result.set("risk", risk);
        result.set("runorg", 1L);
        result.set("startdate", Fixtures.date(start));
        result.set("enddate", Fixtures.date(end));
        return Fixtures.save(result);
    }

    /**
     * Stores a value for org 1 in January with usetype 1, the org and period the formula tests
     * read.
     */
    private void storeValue(DynamicObject element, String value) {
        DynamicObject result = BusinessDataServiceHelper.newDynamicObject("tdm_element_result");
        result.set("org", 1L);
        result.set("element", element.getString("number"));
        result.set("elementdef", element.getLong("id"));
        result.set("name", element.getString("name"));
        result.set("value", value);
        result.set("startdata", Fixtures.date("2024-01-01"));
        result.set("enddata", Fixtures.date("2024-01-31"));
        result.set("usetype", "1");
        Fixtures.save(result);
    }

    /** Stored run results keyed "risk org yyyy-MM" ("org yyyy-MM" for risk R01). */
    private static Map<String, DynamicObject> storedResults() {
        Map<String, DynamicObject> byKey = new HashMap<>();
        for (DynamicObject r : BusinessDataServiceHelper.load("tctrc_risk_run_result",
                "id,risk,runorg,rlevel,riskscore,riskdesc,result,json,status,datestring,isemptyfield,startdate,enddate", null)) {
            String risk = r.getString("risk.number");
            // Keys must be unique; a second result with the same key would replace the first and
            // lower the size the tests check.
            byKey.put(("R01".equals(risk) ? "" : risk + " ") + r.getString("runorg.id") + " " + r.getString("datestring"), r);
        }
        return byKey;
    }

    private static void assertResult(DynamicObject result, String level, String score, String desc) {
        assertEquals(level, result.getString("rlevel"));
        assertEquals(score, result.getString("riskscore"));
        assertEquals(desc, result.getString("riskdesc"));
    }

    private static int handleCount() {
        return BusinessDataServiceHelper.load("tctrc_handle_entity", "id,resultid", null).length;
    }

    /**
     * setDateStrByCalType reads startdate and enddate from the map and writes datestring on the
     * result.
     */
    private static String label(String calType, String start, String end) {
        Map<String, Date> period = new HashMap<>();
        period.put("startdate", Fixtures.date(start));
        period.put("enddate", Fixtures.date(end));
        DynamicObject result = BusinessDataServiceHelper.newDynamicObject("tctrc_risk_run_result");
        RiskService.setDateStrByCalType(calType, period, result);
        return result.getString("datestring");
    }

    private static String pieces(List<Formula> formulas) {
        // Pieces of type 1 print code=value with trailing zeros stripped, so 150.0000 reads 150;
        // other pieces print their name.
        return formulas.stream().map(f -> "1".equals(f.getType())
                ? f.getCode() + "=" + new BigDecimal(f.getValue()).stripTrailingZeros().toPlainString()
                : f.getName()).collect(Collectors.joining("|"));
    }
}
