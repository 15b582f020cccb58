/*
 * Runs element calculation end to end over seeded records and reads the saved result rows back.
 * Each test starts from setUp's empty store with orgs 101 and 102 and one data source over TABLE
 * with amount and cost fields. It then builds bottom elements that fetch a field and formula
 * elements that combine them, calls ElementCalculateService.calculateElementResult or the dialog
 * helper, and checks each result row by element number, org and exact period. The last tests check
 * dependency parsing, the year-month lists for each data type and which SQL service the factory
 * picks.
 */
package kd.taxc.tctrc.common.element;

import static kd.taxc.tctrc.common.Fixtures.date;
import static kd.taxc.tctrc.common.Fixtures.ref;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.taxc.tctrc.common.Fixtures;
import kd.taxc.tctrc.common.element.factory.AbstractElementSqlService;
import kd.taxc.tctrc.common.element.factory.ElementSqlServiceByMain;
import kd.taxc.tctrc.common.element.factory.ElementSqlServiceByMultiData;
import kd.taxc.tctrc.common.element.factory.ElementSqlServiceByParentDefault;
import kd.taxc.tctrc.common.element.factory.ElementSqlServiceBySubDefault;
import kd.taxc.tctrc.common.element.factory.ElementSqlServiceBySummary;
import kd.taxc.tctrc.common.element.factory.ElementSqlServiceFactory;
import kd.taxc.tctrc.common.entity.ElementDependencyElementDo;
import kd.taxc.tctrc.common.task.helper.TdmEleCalDailogHelper;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ElementCollectionTest {
    /**
     * One name serves as the data source's entity and as the entity of the seeded data rows, so
     * the fetch reads those rows.
     */
    private static final String TABLE = "tctrc_test_sales";
    private DynamicObject ds;

    @BeforeEach
    void setUp() {
        // The reset comes first so that each test sees only its own records.
        Fixtures.reset();
        Fixtures.org(101, "North");
        Fixtures.org(102, "South");
        ds = Fixtures.dataSource(TABLE, "amount", "cost");
    }

    /** The one stored row of the element for the org and period. */
    private static DynamicObject row(String number, long org, String start, String end) {
        // Matches the period by its exact start and end dates at midnight; asserting exactly one
        // row is what shows that a rerun updated a row instead of adding one.
        List<DynamicObject> rows = Fixtures.results(number).stream().filter(r -> r.getLong("org") == org
                && r.getDate("startdata").equals(date(start)) && r.getDate("enddata").equals(date(end))).collect(Collectors.toList());
        assertEquals(1, rows.size(), number + " " + org + " " + start);
        return rows.get(0);
    }

    private static String value(String number, long org, String start, String end) {
        // Values are stored as text with four decimals, or as the text "null" when there is no
        // value.
        return row(number, org, start, end).getString("value");
    }

    private static int stored(String... numbers) {
        return Arrays.stream(numbers).mapToInt(n -> Fixtures.results(n).size()).sum();
    }

    @Test
    void calculateElementResultSavesTwoOrgsAndUpdatesStoredRowsOnRerun() {
        // Org 101 has rows of 10 in January, 5 and 15 in February and 30 in March; org 102 has 1
        // in January, 3 in March and nothing in February.
        Fixtures.dataRow(TABLE, 101, "2024-01-10", "amount", new BigDecimal("10"));
        Fixtures.dataRow(TABLE, 101, "2024-02-03", "amount", new BigDecimal("5"));
        DynamicObject feb = Fixtures.dataRow(TABLE, 101, "2024-02-29", "amount", new BigDecimal("15"));
        Fixtures.dataRow(TABLE, 101, "2024-03-31", "amount", new BigDecimal("30"));
        Fixtures.dataRow(TABLE, 102, "2024-01-01", "amount", new BigDecimal("1"));
        Fixtures.dataRow(TABLE, 102, "2024-03-15", "amount", new BigDecimal("3"));
        DynamicObject sales = Fixtures.bottomElement("S1", "Sales", "SUM", "1", ds, "amount", null);
        // S1 is a monthly SUM and Q1 a quarterly END; F1 adds them and Z1 divides S1 by zero.
        DynamicObject closing = Fixtures.bottomElement("Q1", "Closing", "END", "2", ds, "amount", null);
        Fixtures.formulaElement("F1", "Total", "1", ref(sales) + " + " + ref(closing));
        Fixtures.formulaElement("Z1", "Ratio", "1", ref(sales) + " / 0");
        List<String> codes = Arrays.asList("S1", "Q1", "F1", "Z1");
        List<String> orgs = Arrays.asList("101", "102");

        new ElementCalculateService().calculateElementResult(codes, orgs, date("2024-01-01"), date("2024-03-31"));

        // February for org 101 sums the rows of the 3rd and the 29th: 5 + 15 is 20.
        assertEquals("20.0000", value("S1", 101, "2024-02-01", "2024-02-29"));
        // END over the quarter reads its last month only
        assertEquals("30.0000", value("Q1", 101, "2024-01-01", "2024-03-31"));
        assertEquals("3.0000", value("Q1", 102, "2024-01-01", "2024-03-31"));
        // a monthly formula reads the quarterly element's quarter
        assertEquals("40.0000", value("F1", 101, "2024-01-01", "2024-01-31"));
        // March is S1's 30 plus the quarter's 30; January above is 10 + 30.
        assertEquals("60.0000", value("F1", 101, "2024-03-01", "2024-03-31"));
        // Org 102 in January is its own 1 plus its quarter's END value of 3.
        assertEquals("4.0000", value("F1", 102, "2024-01-01", "2024-01-31"));
        // an empty element enters as 0
        assertEquals("3.0000", value("F1", 102, "2024-02-01", "2024-02-29"));
        // The empty row is still saved, flagged isemptyfield and tied to the element's id through
        // elementdef.
        DynamicObject empty = row("S1", 102, "2024-02-01", "2024-02-29");
        assertEquals("null", empty.getString("value"));
        assertTrue(empty.getBoolean("isemptyfield"));
        assertEquals(sales.getLong("id"), empty.getLong("elementdef"));
        // Division by zero saves a row with no value and isdenominatorzero set, instead of failing
        // the run.
        DynamicObject zero = row("Z1", 101, "2024-01-01", "2024-01-31");
        assertEquals("null", zero.getString("value"));
        assertTrue(zero.getBoolean("isdenominatorzero"));

        // The count is taken before the rerun, so the same total afterwards means the rows were
        // overwritten.
        int count = stored("S1", "Q1", "F1", "Z1");
        feb.set("amount", new BigDecimal("25"));
        Fixtures.save(feb);
        new ElementCalculateService().calculateElementResult(codes, orgs, date("2024-01-01"), date("2024-03-31"));

        assertEquals(count, stored("S1", "Q1", "F1", "Z1"));
        // February now reads 5 + 25 = 30, and F1 follows with 30 + 30 = 60.
        assertEquals("30.0000", value("S1", 101, "2024-02-01", "2024-02-29"));
        assertEquals("60.0000", value("F1", 101, "2024-02-01", "2024-02-29"));
    }

    @Test
    void storedDependencyEntersTheFormulaWithItsValue() {
        // B and C bottom, A = B + C; A is only reached from B, so it is recalculated where it has no
        // stored row yet and C is read from its stored February row.
        DynamicObject b = Fixtures.bottomElement("B1", "Bee", "SUM", "1", ds, "amount", null);
        DynamicObject c = Fixtures.bottomElement("C1", "Cee", "SUM", "1", ds, "cost", null);
        Fixtures.formulaElement("A1", "Ay", "1", ref(b) + " + " + ref(c));
        Fixtures.dataRow(TABLE, 101, "2024-02-10", "amount", new BigDecimal("10"), "cost", new BigDecimal("5"));
        List<String> org = Collections.singletonList("101");
        ElementCalculateService service = new ElementCalculateService();
        service.calculateElementResult(Collections.singletonList("A1"), org, date("2024-01-01"), date("2024-01-31"));
        // C1 gets its own February row from the cost field before B1 is run.
        service.calculateElementResult(Collections.singletonList("C1"), org, date("2024-02-01"), date("2024-02-29"));
        assertEquals("5.0000", value("C1", 101, "2024-02-01", "2024-02-29"));

        service.calculateElementResult(Collections.singletonList("B1"), org, date("2024-01-01"), date("2024-02-29"));

        // A1's February value is B1's 10 plus C1's stored 5.
        assertEquals("15.0000", value("A1", 101, "2024-02-01", "2024-02-29"));
    }

    @Test
    void disabledReferenceOfAStoredDependencyIsSkipped() {
        // X = Y + B1 and Y = B2 + Z, with B2 empty and Z disabled: X is saved with Y's row
        DynamicObject empty = Fixtures.dataSource("tctrc_test_empty", "amount");
        DynamicObject b1 = Fixtures.bottomElement("B1", "Bee", "SUM", "1", ds, "amount", null);
        DynamicObject b2 = Fixtures.bottomElement("B2", "Bee2", "SUM", "1", empty, "amount", null);
        DynamicObject z = Fixtures.bottomElement("Z1", "Zed", "SUM", "1", ds, "amount", null);
        // Setting enable to "0" takes Z1 out of the enabled elements; it is saved again so that
        // the calculation sees the change.
        z.set("enable", "0");
        Fixtures.save(z);
        DynamicObject y = Fixtures.formulaElement("Y1", "Why", "1", ref(b2) + " + " + ref(z));
        Fixtures.formulaElement("X1", "Ex", "1", ref(y) + " + " + ref(b1));
        Fixtures.dataRow(TABLE, 101, "2024-01-10", "amount", new BigDecimal("10"));

        new ElementCalculateService().calculateElementResult(Collections.singletonList("X1"), Collections.singletonList("101"),
                date("2024-01-01"), date("2024-01-31"));

        // X1 is B1's 10 with Y1 adding nothing, while Y1's own row keeps no value.
        assertEquals("10.0000", value("X1", 101, "2024-01-01", "2024-01-31"));
        assertEquals("null", value("Y1", 101, "2024-01-01", "2024-01-31"));
    }

    @Test
    void aFailedFetchFailsTheRunAndSavesNothing() {
        DynamicObject noOrg = Fixtures.dataSource("tctrc_test_no_org", "amount");
        // Entry row 0 is the org row that dataSource added first; clearing its orgstate leaves
        // N1's table without an org field.
        noOrg.getDynamicObjectCollection("entryentity").get(0).set("orgstate", false);
        Fixtures.save(noOrg);
        Fixtures.bottomElement("S1", "Sales", "SUM", "1", ds, "amount", null);
        Fixtures.bottomElement("N1", "NoOrg", "SUM", "1", noOrg, "amount", null);

        assertThrows(KDBizException.class, () -> new ElementCalculateService().calculateElementResult(Arrays.asList("S1", "N1"),
                Collections.singletonList("101"), date("2024-01-01"), date("2024-01-31")));
        // The failure saves nothing, not even S1, whose own fetch has an org field.
        assertEquals(0, stored("S1", "N1"));
    }

    @Test
    void fetchPeriodFollowsDeviationCountAndDataType() {
        DynamicObject shifted = Fixtures.bottomElement("M1", "LastMonth", "SUM", "1", ds, "amount", null);
        // A count of 1 with the default direction "-" shifts the fetch one month back.
        shifted.set("timedeviationcount", "1");
        Fixtures.save(shifted);
        Fixtures.bottomElement("K1", "YearToDate", "CUMULATIVE", "1", ds, "amount", null);
        Fixtures.dataRow(TABLE, 101, "2024-01-05", "amount", new BigDecimal("1"));
        Fixtures.dataRow(TABLE, 101, "2024-02-05", "amount", new BigDecimal("7"));
        Fixtures.dataRow(TABLE, 101, "2024-03-05", "amount", new BigDecimal("100"));

        // an unknown code beside them adds nothing
        new ElementCalculateService().calculateElementResult(Arrays.asList("M1", "K1", "GONE"), Collections.singletonList("101"),
                date("2024-03-01"), date("2024-03-31"));

        DynamicObject m = row("M1", 101, "2024-03-01", "2024-03-31");
        // March's row holds February's 7, and elestartdate and eleenddate record the February span
        // that was actually read.
        assertEquals("7.0000", m.getString("value"));
        assertEquals(date("2024-02-01"), m.getDate("elestartdate"));
        assertEquals(date("2024-02-29"), m.getDate("eleenddate"));
        DynamicObject k = row("K1", 101, "2024-03-01", "2024-03-31");
        // CUMULATIVE reads from the start of the year to the period end: 1 + 7 + 100 is 108.
        assertEquals("108.0000", k.getString("value"));
        assertEquals(date("2024-01-01"), k.getDate("elestartdate"));
    }

    @Test
    void calElementResultByDoListQueuesEveryPeriodAndKeepsOneRowEach() {
        DynamicObject sales = Fixtures.bottomElement("S1", "Sales", "SUM", "1", ds, "amount", null);
        Fixtures.formulaElement("D1", "Double", "1", ref(sales) + " * 2");
        Fixtures.dataRow(TABLE, 101, "2024-01-10", "amount", new BigDecimal("10"));
        Fixtures.dataRow(TABLE, 101, "2024-03-10", "amount", new BigDecimal("30"));
        List<String> org = Collections.singletonList("101");
        List<String> numbers = Arrays.asList("S1", "D1");

        // Two elements over three months queue six periods; the second call returns six again, and
        // the store still holds six rows.
        assertEquals(6L, TdmEleCalDailogHelper.calElementResultByDoList("2024-01-01", "2024-03-31", org, numbers));
        assertEquals(6L, TdmEleCalDailogHelper.calElementResultByDoList("2024-01-01", "2024-03-31", org, numbers));

        assertEquals(6, stored("S1", "D1"));
        DynamicObject s = row("S1", 101, "2024-01-01", "2024-01-31");
        assertEquals("10.0000", s.getString("value"));
        // Rows saved through this helper carry usetype "1".
        assertEquals("1", s.getString("usetype"));
        assertEquals("60.0000", value("D1", 101, "2024-03-01", "2024-03-31"));
        // February has no data row, so S1 is empty, and D1 = S1 * 2 is saved empty as well rather
        // than as 0.
        DynamicObject empty = row("D1", 101, "2024-02-01", "2024-02-29");
        assertEquals("null", empty.getString("value"));
        assertTrue(empty.getBoolean("isemptyfield"));
    }

    @Test
    void dependenciesAreTheReferencesWithTheirSpans() {
        DynamicObject sales = Fixtures.bottomElement("S1", "Sales", "SUM", "1", ds, "amount", null);
        DynamicObject gone = Fixtures.bottomElement("X9", "Gone", "SUM", "1", ds, "amount", null);
        gone.set("enable", "0");
        Fixtures.save(gone);
        String formula = "( " + ref(sales) + " + " + ref(gone) + " ) * 2";
        Fixtures.formulaElement("F9", "Mix", "1", formula);
        // The map holds only enabled elements, keyed by number, so the disabled X9 is absent from
        // it.
        Map<String, DynamicObject> elements = ElementSqlService.queryAllEnableEleInfoMap();

        List<ElementDependencyElementDo> deps = new ElementCalculateService().doGetElementDependencyElement(elements.get("F9"), elements);

        // References come in formula order; a code missing from the map keeps its code but gets id
        // 0, and each span covers the whole ${name|number} text.
        assertEquals(2, deps.size());
        assertEquals("S1", deps.get(0).getElementCode());
        assertEquals(sales.getLong("id"), deps.get(0).getElementId().longValue());
        assertEquals(ref(sales), formula.substring(deps.get(0).getStartIndex(), deps.get(0).getEndIndex()));
        assertEquals("X9", deps.get(1).getElementCode());
        assertEquals(0L, deps.get(1).getElementId().longValue());
        assertEquals(ref(gone), formula.substring(deps.get(1).getStartIndex(), deps.get(1).getEndIndex()));
    }

    @Test
    void yearMonthListsFollowDataType() {
        AbstractElementSqlService service = new ElementSqlServiceByParentDefault();
        // SUM lists every month of the range, START only the first month and END only the last; a
        // null start gives an empty list.
        assertEquals(Arrays.asList("2023-11", "2023-12", "2024-01", "2024-02"), months(service.composeYearMonthMapsList("2023-11-01", "2024-02-29", "SUM")));
        assertEquals(Collections.singletonList("2023-11"), months(service.composeYearMonthMapsList("2023-11-01", "2024-02-29", "START")));
        assertEquals(Collections.singletonList("2024-02"), months(service.composeYearMonthMapsList("2023-11-01", "2024-02-29", "END")));
        assertTrue(service.composeYearMonthMapsList(null, "2024-02-29", "SUM").isEmpty());
    }

    private static List<String> months(List<Map<String, String>> list) {
        return list.stream().map(m -> m.get("year") + "-" + m.get("month")).collect(Collectors.toList());
    }

    @Test
    void factoryChoosesByTableKind() {
        // Without ischild, the two named tables get their own services and gl_balance gets the
        // parent default; with ischild, gl_balance gets MultiData and tcvat_nsrxx gets the sub
        // default.
        assertSame(ElementSqlServiceByMain.class, ElementSqlServiceFactory.factory(false, "TDM_FINANCE_MAIN").getClass());
        assertSame(ElementSqlServiceBySummary.class, ElementSqlServiceFactory.factory(false, "tcvat_account_summary").getClass());
        assertSame(ElementSqlServiceByParentDefault.class, ElementSqlServiceFactory.factory(false, "gl_balance").getClass());
        assertSame(ElementSqlServiceByMultiData.class, ElementSqlServiceFactory.factory(true, "gl_balance").getClass());
        assertSame(ElementSqlServiceBySubDefault.class, ElementSqlServiceFactory.factory(true, "tcvat_nsrxx").getClass());
    }
}
