/*
 * Checks that a risk calculation driven by a parameter map counts the selected run records of an
 * org whose licence is refused as skipped. Five run records are seeded, and the parameters (org 1,
 * template T1, draft purpose dp, tax category 7) pick out only the two identical R1 records of org
 * 1. The calculation's stderr output is captured and searched for its summary line, and no run
 * result may be stored.
 */
package kd.taxc.tctrc.common.element;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tctrc.common.Fixtures;

class RiskCalculateEntryTest {

    @Test
    void selectedRecordsOfARefusedOrgAreSkipped() {
        Fixtures.reset();
        DynamicObject head = Fixtures.org(1L, "Head");
        DynamicObject branch = Fixtures.org(2L, "Branch");
        DynamicObject risk = risk("R1", "T1", "dp");
        // Two records of the same risk and org, so both are selected and share one licence check.
        run(risk, head);
        run(risk, head);
        // Left out by draft purpose; the next is left out by template T2 and the one after by org.
        run(risk("R2", "T1", "other"), head);
        run(risk("R3", "T2", "dp"), head);
        run(risk, branch);
        Map<String, Object> params = new HashMap<>();
        params.put("skssqq", "2024-01-01");
        params.put("skssqz", "2024-03-31");
        params.put("orgid", 1L);
        params.put("templatetype", "T1");
        params.put("modelid", "M1");
        params.put("draftpurpose", "dp");
        params.put("taxcategory", "7");

        // stderr is swapped for a buffer and restored in the finally block, so later tests print
        // normally even if calculate throws.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        try {
            System.setErr(new PrintStream(log, true));
            RiskCalculateCommonSerivce.calculate(params);
        } finally {
            System.setErr(err);
        }
        String text = log.toString();
        // the licence is asked once for org 1, which both selected records share
        assertEquals(1, text.split("licence refused", -1).length - 1);
        // Zero executed plus two skipped matches the two selected records.
        assertTrue(text.contains("一共执行【0】条,跳过【2】条。共计【2】条"), text);
        assertFalse(text.contains("任务失败"), text);
        assertEquals(0, QueryServiceHelper.query("tctrc_risk_run_result", "id", new QFilter[0]).size());
    }

    /**
     * Saves an enabled definition with one template entry and tax type 7, which the taxcategory
     * parameter "7" matches.
     */
    private static DynamicObject risk(String number, String template, String draftPurpose) {
        DynamicObject risk = BusinessDataServiceHelper.newDynamicObject("tctrc_risk_definition");
        risk.set("number", number);
        risk.set("caltype", "2");
        risk.set("enable", "1");
        risk.set("draftpurpose", draftPurpose);
        risk.getDynamicObjectCollection("sbbtype").addNew().set("fbasedataid", template);
        risk.getDynamicObjectCollection("taxtypemul").addNew().set("fbasedataid", 7L);
        return Fixtures.save(risk);
    }

    private static void run(DynamicObject risk, DynamicObject org) {
        DynamicObject run = BusinessDataServiceHelper.newDynamicObject("tctrc_risk_run_list");
        run.set("risk", risk);
        run.set("runorg", org);
        Fixtures.save(run);
    }
}
