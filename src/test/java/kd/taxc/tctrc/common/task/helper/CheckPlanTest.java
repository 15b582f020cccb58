/*
 * Exercises TdmEleCheckPlanHelper.check on element results stored through the fixtures. Before
 * each test the setup seeds two orgs, two summed bottom elements over January data, and two
 * formulas stacked on them (margin = sales - cost, double = margin * 2). Each test then stores
 * results with stored, saves a plan with plan, and reads the outcome back by plan number with
 * planResult. The first test also passes the reported failing tops to checkListExe and reruns a
 * plan over everything, expecting the differences to be gone.
 */
package kd.taxc.tctrc.common.task.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tctrc.common.Fixtures;

/**
 * Element check plans: stored formula results checked against their children, and the failing
 * tops recalculated.
 */
public class CheckPlanTest {

    private DynamicObject org1;
    private DynamicObject org2;
    private DynamicObject sales;
    private DynamicObject cost;
    private DynamicObject margin;
    private DynamicObject doubled;

    @BeforeEach
    void seed() {
        Fixtures.reset();
        org1 = Fixtures.org(1L, "A");
        org2 = Fixtures.org(2L, "B");
        DynamicObject ds = Fixtures.dataSource("t_sales", "amount", "cost");
        sales = Fixtures.bottomElement("E01", "Sales", "SUM", "1", ds, "amount", null);
        cost = Fixtures.bottomElement("E02", "Cost", "SUM", "1", ds, "cost", null);
        margin = Fixtures.formulaElement("F01", "Margin", "1", Fixtures.ref(sales) + " - " + Fixtures.ref(cost));
        doubled = Fixtures.formulaElement("F02", "Double", "1", Fixtures.ref(margin) + " * 2");
        // The two rows carry the figures stored below for orgs 1 and 2 (250/100 and 80/0), dated
        // inside the January plan period.
        Fixtures.dataRow("t_sales", 1L, "2024-01-15", "amount", new BigDecimal("250"), "cost", new BigDecimal("100"));
        Fixtures.dataRow("t_sales", 2L, "2024-01-15", "amount", new BigDecimal("80"), "cost", new BigDecimal("0"));
    }

    @Test
    void checkFindsDifferencesAndRecalculationMendsThem() {
        // org 1: margin stored as 140 instead of 150, and its top stored twice; org 2: no margin.
        stored(1L, sales, "250");
        stored(1L, cost, "100");
        // Margin's children total 250 - 100 = 150, so the check should report a diff of 140 - 150
        // = -10.
        stored(1L, margin, "140");
        // Double's children total is the stored margin times two, 140 * 2 = 280, so its expected
        // diff is 300 - 280 = 20; the top is measured against its stored child, not a corrected
        // one.
        stored(1L, doubled, "300");
        stored(1L, doubled, "300");
        stored(2L, sales, "80");
        stored(2L, cost, "0");
        // Org 2 has no stored margin, so its F02 row can only be reported as an error naming the
        // missing reference.
        stored(2L, doubled, "160");
        // The plan names sales alone, yet the expected results concern F02 and F01, the formulas
        // built on it.
        DynamicObject plan = plan("P1", "1", sales);

        TdmEleCheckPlanHelper.check(plan.get("id"));

        // Three F02 rows were stored; the check is expected to leave two, one per org.
        assertEquals(2, Fixtures.results("F02").size());
        DynamicObject res = planResult("P1");
        // Two failing tops are expected: F02 for org 1 (wrong value) and F02 for org 2 (missing
        // child).
        assertEquals(2, res.getInt("unnormalcount"));
        Map<String, DynamicObject> tree = new HashMap<>();
        for (DynamicObject row : res.getDynamicObjectCollection("treeentryentity")) {
            // Rows are keyed as element number plus org id, for example "F01 1".
            tree.put(row.getString("ele.number") + " " + row.getString("org.id"), row);
        }
        assertDiff(tree.get("F02 1"), "20", "280");
        assertDiff(tree.get("F01 1"), "-10", "150");
        // The child difference hangs under its top: F01's pid is the id of F02's row.
        assertEquals(tree.get("F02 1").getLong("id"), tree.get("F01 1").getLong("pid"));
        assertTrue(tree.get("F02 2").getString("errorreport_tag").contains(Fixtures.ref(margin)));
        String tag = res.getString("errorelemsg_tag");
        List<Map> tops = SerializationUtils.fromJsonStringToList(tag, Map.class);
        // The tag is a JSON list of the failing tops with number, org and the plan period; it is
        // sorted here because the test does not assert its order.
        assertEquals(Arrays.asList("F02 1 2024-01-01 2024-01-31", "F02 2 2024-01-01 2024-01-31"), tops.stream()
                .map(m -> m.get("number") + " " + m.get("orgid") + " " + m.get("startdate") + " " + m.get("enddate"))
                .sorted().collect(Collectors.toList()));

        // Recalculating the listed tops must succeed before a plan over every top of every org can
        // find no differences and leave the tag null.
        assertTrue(TdmEleCheckPlanHelper.checkListExe(tag));
        TdmEleCheckPlanHelper.check(plan("P2", "1", null).get("id"));

        DynamicObject agreed = planResult("P2");
        assertEquals(0, agreed.getInt("unnormalcount"));
        assertNull(agreed.getString("errorelemsg_tag"));
    }

    @Test
    void onlyCollectedResultsAreChecked() {
        stored(1L, sales, "250");
        stored(1L, cost, "100");
        stored(1L, margin, "150");
        // the top's only row was saved by a risk run (usetype "0")
        DynamicObject riskRow = stored(1L, doubled, "999");
        riskRow.set("usetype", "0");
        Fixtures.save(riskRow);

        // Margin agrees at 150 and the only F02 row is a risk row, so nothing should be flagged
        // even though 999 is far from 300.
        TdmEleCheckPlanHelper.check(plan("P4", "1", sales).get("id"));

        DynamicObject res = planResult("P4");
        assertEquals(0, res.getInt("unnormalcount"));
        assertNull(res.getString("errorelemsg_tag"));
    }

    @Test
    void disabledPlanIsRefused() {
        Object id = plan("P3", "0", null).get("id");
        KDBizException e = assertThrows(KDBizException.class, () -> TdmEleCheckPlanHelper.check(id));
        assertEquals("不能执行未启用方案。", e.getMessage());
    }

    /**
     * Saves one collected (usetype "1") result for January, keyed by element number and id, and
     * returns the saved row so a test can alter it.
     */
    private static DynamicObject stored(long orgId, DynamicObject element, String value) {
        DynamicObject result = BusinessDataServiceHelper.newDynamicObject("tdm_element_result");
        result.set("org", orgId);
        result.set("element", element.getString("number"));
        result.set("elementdef", element.getLong("id"));
        result.set("name", element.getString("name"));
        result.set("value", value);
        result.set("startdata", Fixtures.date("2024-01-01"));
        result.set("enddata", Fixtures.date("2024-01-31"));
        result.set("runtime", Fixtures.date("2024-02-01"));
        result.set("usetype", "1");
        return Fixtures.save(result);
    }

    /** A plan over January 2024; checkElement null checks every top element of every org. */
    private DynamicObject plan(String number, String enable, DynamicObject checkElement) {
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("tdm_ele_check_plan");
        plan.set("planno", number);
        plan.set("planname", number);
        plan.set("enable", enable);
        plan.set("plandatestart", Fixtures.date("2024-01-01"));
        plan.set("plandateend", Fixtures.date("2024-01-31"));
        if (checkElement != null) {
            plan.getDynamicObjectCollection("checkeles").addNew().set("fbasedataid", checkElement);
            plan.getDynamicObjectCollection("checkorgs").addNew().set("fbasedataid", org1);
            plan.getDynamicObjectCollection("checkorgs").addNew().set("fbasedataid", org2);
        }
        return Fixtures.save(plan);
    }

    private static DynamicObject planResult(String number) {
        return BusinessDataServiceHelper.loadSingle("tdm_ele_check_plan_res", "planno,unnormalcount,errorelemsg_tag,treeentryentity",
                new QFilter[]{new QFilter("planno", "=", number)});
    }

    private static void assertDiff(DynamicObject row, String diff, String childrenTotal) {
        // compareTo ignores scale, so a stored 20.00 still matches "20".
        assertEquals(0, new BigDecimal(diff).compareTo(row.getBigDecimal("diff")));
        assertEquals(0, new BigDecimal(childrenTotal).compareTo(row.getBigDecimal("childrentotal")));
    }
}
