package kd.taxc.bdtaxr.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;

/**
 * Stand-in for the tax-base module's org service (called through kd.bos.servicehelper.DispatchServiceHelper).
 * Data it works on:
 * - bos_org: id, number, name, enable "1"/"0" (the org's status), isvirtual (Boolean), parent (the superior org);
 * - bos_org_viewschema: id, number, name, isdefault (Boolean): the org views (dimensions);
 * - bos_org_structure: id, view (bos_org_viewschema), org (bos_org), parent (the org's superior in that view,
 *   unset for the view's root): the org tree of each view;
 * - the user's permitted orgs as TaxcCombineDataServiceHelper gives them (entity perm_userorg).
 */
public class OrgService {

    private static final String ORG_FIELDS = "id,number,name,enable,isvirtual,parent";

    /** Every org, each as a map of its fields. */
    public List<Map<String, Object>> getOrgLists() {
        return orgMaps(new QFilter[0]);
    }

    /** The orgs whose field (key) holds one of the listed values, for every key of the condition. */
    public List<Map<String, Object>> queryOrgListByCondition(Map<String, List<Object>> condition) {
        List<QFilter> filters = new ArrayList<>();
        for (Map.Entry<String, List<Object>> entry : condition.entrySet()) {
            filters.add(new QFilter(entry.getKey(), "in", entry.getValue()));
        }
        return orgMaps(filters.toArray(new QFilter[0]));
    }

    /** The org's status (enable "1"/"0"); null for an unknown org. */
    public String getOrgStatusById(String orgid) {
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "enable", new QFilter[]{new QFilter("id", "=", orgid)});
        return org == null ? null : org.getString("enable");
    }

    /** Id of the default org view; null when none is marked default. */
    public Long getDefaultViewSchemaInfoId() {
        DynamicObject view = QueryServiceHelper.queryOne("bos_org_viewschema", "id", new QFilter[]{new QFilter("isdefault", "=", Boolean.TRUE)});
        return view == null ? null : view.getLong("id");
    }

    /** Id of the org structure of the default view: its root row in bos_org_structure; null when none. */
    public Long getLocalDefaultViewId() {
        Long viewId = getDefaultViewSchemaInfoId();
        for (DynamicObject row : structure(new QFilter("view", "=", viewId))) {
            if (row.getLong("parent") == 0) {
                return row.getLong("id");
            }
        }
        return null;
    }

    /** The given orgs followed by all their subordinate orgs (by bos_org.parent) of the given status. */
    public List<Long> mergeOrgIds(List<Long> idList, String status) {
        Set<Long> merged = new LinkedHashSet<>(idList);
        List<Long> level = new ArrayList<>(idList);
        while (!level.isEmpty()) {
            QFilter children = new QFilter("parent", "in", level).and("enable", "=", status);
            level = new ArrayList<>();
            for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter[]{children})) {
                if (merged.add(org.getLong("id"))) {
                    level.add(org.getLong("id"));
                }
            }
        }
        return new ArrayList<>(merged);
    }

    /**
     * The current user's permitted orgs (for the app and entity) in the view whose number is type, as a JSON
     * list of root TreeNodes; an org whose superior in the view is not permitted is a root.
     */
    public String getAllPermNodes(String appNumber, String entityId, String type) {
        List<Long> permitted = TaxcCombineDataServiceHelper.queryTaxcOrgIdWithPerm(RequestContext.get().getCurrUserId(),
                appNumber, entityId, null, null).getData();
        Map<Long, String> names = new HashMap<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,name", new QFilter[]{new QFilter("id", "in", permitted)})) {
            names.put(org.getLong("id"), org.getString("name"));
        }
        Map<Long, TreeNode> nodes = new LinkedHashMap<>();
        for (DynamicObject row : structure(new QFilter("view.number", "=", type))) {
            long orgId = row.getLong("org");
            if (names.containsKey(orgId)) {
                nodes.put(orgId, new TreeNode(String.valueOf(row.getLong("parent")), String.valueOf(orgId), names.get(orgId)));
            }
        }
        List<TreeNode> roots = new ArrayList<>();
        for (TreeNode node : nodes.values()) {
            TreeNode parent = nodes.get(Long.valueOf(node.getParentid()));
            if (parent == null) {
                roots.add(node);
            } else {
                parent.getChildren().add(node);
            }
        }
        return SerializationUtils.toJsonString(roots);
    }

    /** Ids of the orgs of the view that match the filter (JSON of a QFilter over bos_org; null = every org). */
    public List<Long> getAllOrgByView(Long orgViewSchemaId, String qFilterJson) {
        return new ArrayList<>(viewOrgs(orgViewSchemaId, qFilterJson).keySet());
    }

    /** As getAllOrgByView, as JSON: {org id: {id, number, name, parentid (superior in the view, "0" for the root)}}. */
    public String getAllOrgByViewId(Long orgViewSchemaId, String qFilterJson) {
        return SerializationUtils.toJsonString(viewOrgs(orgViewSchemaId, qFilterJson));
    }

    private Map<Long, Map<String, String>> viewOrgs(Long viewId, String qFilterJson) {
        Map<Long, Long> parents = new HashMap<>();
        for (DynamicObject row : structure(new QFilter("view", "=", viewId))) {
            parents.put(row.getLong("org"), row.getLong("parent"));
        }
        QFilter filter = qFilterJson == null ? null : SerializationUtils.fromJsonString(qFilterJson, QFilter.class);
        Map<Long, Map<String, String>> orgs = new LinkedHashMap<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,number,name",
                new QFilter[]{new QFilter("id", "in", parents.keySet()), filter})) {
            Map<String, String> info = new LinkedHashMap<>();
            info.put("id", org.getString("id"));
            info.put("number", org.getString("number"));
            info.put("name", org.getString("name"));
            info.put("parentid", String.valueOf(parents.get(org.getLong("id"))));
            orgs.put(org.getLong("id"), info);
        }
        return orgs;
    }

    private List<DynamicObject> structure(QFilter filter) {
        return QueryServiceHelper.query("bos_org_structure", "id,org,parent", new QFilter[]{filter});
    }

    private List<Map<String, Object>> orgMaps(QFilter[] filters) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", ORG_FIELDS, filters)) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (String field : ORG_FIELDS.split(",")) {
                map.put(field, org.get(field));
            }
            list.add(map);
        }
        return list;
    }
}
