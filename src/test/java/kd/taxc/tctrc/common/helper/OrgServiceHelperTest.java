/*
 * Exercises org lookups over a small seeded tree: permission filtering per user and app, plain and
 * conditional org queries, default view lookups, and view-based maps and trees. Each test starts
 * from the same seed, whose org, permission and view layout the seed method's comment lists.
 * Expected sets are compared as HashSets, so order does not matter.
 */
package kd.taxc.tctrc.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tctrc.common.Fixtures;

class OrgServiceHelperTest {

    private DynamicObject view1;
    private DynamicObject root;

    /**
     * Orgs 1 Head; 2 East (under 1); 3 Closed (disabled, under 1); 4 Shop (virtual, under 2); 5 Other.
     * User 1 may use 1, 2, 3 for every app and 4 for app tctrc only; user 2 may use 5.
     * View V1 (default): 1 > 2 > 4, 1 > 5; view V2: 3.
     */
    @BeforeEach
    void seed() {
        Fixtures.reset();
        Fixtures.org(1L, "Head");
        org(2L, "East", "1", 1L, false);
        org(3L, "Closed", "0", 1L, false);
        org(4L, "Shop", "1", 2L, true);
        Fixtures.org(5L, "Other");
        for (long orgId : new long[]{1L, 2L, 3L}) {
            row("perm_userorg", "user", 1L, "org", orgId);
        }
        // The app field limits this row to tctrc, so org 4 is permitted only when that app is
        // asked for.
        row("perm_userorg", "user", 1L, "org", 4L, "app", "tctrc");
        row("perm_userorg", "user", 2L, "org", 5L);
        view1 = row("bos_org_viewschema", "number", "V1", "isdefault", true);
        DynamicObject view2 = row("bos_org_viewschema", "number", "V2", "isdefault", false);
        root = row("bos_org_structure", "view", view1, "org", 1L);
        row("bos_org_structure", "view", view1, "org", 2L, "parent", 1L);
        row("bos_org_structure", "view", view1, "org", 4L, "parent", 2L);
        row("bos_org_structure", "view", view1, "org", 5L, "parent", 1L);
        row("bos_org_structure", "view", view2, "org", 3L);
    }

    @Test
    void permittedOrgs() {
        // The no-argument call yields user 1's orgs for app tctrc: org 3 drops out as disabled, 4
        // stays through its tctrc row, and 5 belongs to user 2.
        assertEquals(ids(1L, 2L, 4L), new HashSet<>(OrgServiceHelper.getAllOrgEnable()));
        // For app tdm the tctrc-only row of org 4 no longer counts, leaving 1 and 2.
        assertEquals(ids(1L, 2L), new HashSet<>(OrgServiceHelper.getAllOrgEnable(1L, "tdm", "tdm_entity", "view")));

        ListShowParameter list = new ListShowParameter();
        // The listener adds exactly one QFilter to the list parameter; running that filter against
        // bos_org must give the same set as getAllOrgEnable.
        OrgServiceHelper.orgAddBeforeF7SelectListener(new BeforeF7SelectEvent(list));
        List<QFilter> filters = list.getListFilterParameter().getQFilters();
        assertEquals(1, filters.size());
        Set<Long> shown = new HashSet<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", filters.toArray(new QFilter[0]))) {
            shown.add(org.getLong("id"));
        }
        assertEquals(ids(1L, 2L, 4L), shown);
    }

    @Test
    void orgQueries() {
        // The expected set leaves out the disabled org 3 and the virtual org 4.
        assertEquals(ids(1L, 2L, 5L), new HashSet<>(OrgServiceHelper.getOrgLists(true, false)));

        // The no-argument form returns all five orgs, disabled and virtual ones included, with
        // parent holding the parent org id.
        DynamicObjectCollection all = OrgServiceHelper.getOrgLists();
        assertEquals(5, all.size());
        DynamicObject shop = all.stream().filter(o -> o.getLong("id") == 4L).findFirst().get();
        assertEquals("Shop", shop.getString("name"));
        assertEquals(2L, shop.getLong("parent"));

        Map<String, List<Object>> condition = new HashMap<>();
        // Maps a field to its allowed values; the disabled ORG3 still matches, so this lookup
        // applies no enable filter.
        condition.put("number", Arrays.asList("ORG1", "ORG3"));
        Set<String> names = new HashSet<>();
        OrgServiceHelper.queryOrgListByCondition(condition).forEach(o -> names.add(o.getString("name")));
        assertEquals(new HashSet<>(Arrays.asList("Head", "Closed")), names);

        assertEquals("0", OrgServiceHelper.getOrgStatusById("3"));
        // The result adds orgs 2 and 4 below org 1 but not 5, which sits under 1 only in the V1
        // structure rows and is not permitted to user 1.
        assertEquals(ids(1L, 2L, 4L), new HashSet<>(OrgServiceHelper.mergeOrgIds(Arrays.asList(1L), "1")));
    }

    @Test
    void orgViewsAndTrees() {
        Long viewId = OrgServiceHelper.getDefaultViewSchemaInfoId();
        assertEquals(view1.getLong("id"), viewId.longValue());
        // The local default view id equals the id of root, the structure row of org 1 in V1.
        assertEquals(root.getLong("id"), OrgServiceHelper.getLocalDefaultViewId().longValue());

        // Keyed by org id as text; the filter removes ORG5, and org 3 is absent because it sits
        // only in V2.
        Map<String, DynamicObject> byView = OrgServiceHelper.getAllOrgByView(viewId, new QFilter("number", "!=", "ORG5"));
        assertEquals(new HashSet<>(Arrays.asList("1", "2", "4")), byView.keySet());

        // A null filter keeps all four V1 orgs, and each value is a string map whose parentid
        // gives the parent org id.
        Map<String, Map<String, String>> byViewId = OrgServiceHelper.getAllOrgByViewId(viewId, null);
        assertEquals(new HashSet<>(Arrays.asList("1", "2", "4", "5")), byViewId.keySet());
        assertEquals("2", byViewId.get("4").get("parentid"));

        // One root node, org 1, with org 2 as its first child and Shop under that.
        List<TreeNode> tree = OrgServiceHelper.getAllPermNodes("tctrc", "tctrc_risk_run_list", "V1");
        assertEquals(1, tree.size());
        TreeNode east = tree.get(0).getChildren().get(0);
        assertEquals("1", tree.get(0).getId());
        assertEquals("2", east.getId());
        assertEquals("Shop", east.getChildren().get(0).getText());
    }

    private static void org(long id, String name, String enable, long parent, boolean virtual) {
        DynamicObject org = Fixtures.org(id, name);
        org.set("enable", enable);
        org.set("parent", parent);
        org.set("isvirtual", virtual);
        Fixtures.save(org);
    }

    /**
     * Takes alternating field names and values; an odd count throws ArrayIndexOutOfBoundsException
     * and a non-String name throws ClassCastException.
     */
    private static DynamicObject row(String entity, Object... fieldValuePairs) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValuePairs.length; i += 2) {
            row.set((String) fieldValuePairs[i], fieldValuePairs[i + 1]);
        }
        return Fixtures.save(row);
    }

    private static Set<Long> ids(Long... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }
}
