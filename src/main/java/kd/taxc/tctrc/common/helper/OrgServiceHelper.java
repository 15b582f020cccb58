/*
 * Wraps organization lookups for the tax risk module. Permission-filtered org id lists come from
 * TaxcCombineDataServiceHelper and status-based lists from TaxcOrgDataServiceHelper; the rest come
 * from "OrgService" calls made through the inherited invokeService. Results arrive as raw maps, id
 * lists or JSON strings and are turned here into DynamicObject collections, typed lists, tree
 * nodes or maps. The id-list methods return an empty list instead of null when a call fails or
 * finds nothing, and orgAddBeforeF7SelectListener relies on that to limit an F7 picker to the
 * current user's organizations.
 */
package kd.taxc.tctrc.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 组织共享服务助手类
 */
public class OrgServiceHelper extends AbstractServiceHelper {

    /**
     * F7选择前按有权限的组织过滤
     */
    public static void orgAddBeforeF7SelectListener(BeforeF7SelectEvent event) {
        // The cast assumes the picker opens a list form. The id filter is appended to the filters
        // already present, so earlier restrictions still apply.
        ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
        // Never null, so the filter can always be built. When the user has no permitted
        // organization, the filter gets an empty id list.
        List<Long> orgList = getAllOrgEnable();
        QFilter orgIdsFilter = new QFilter("id", "in", orgList);
        formShowParameter.getListFilterParameter().getQFilters().add(orgIdsFilter);
    }


    /**
     * 获取当前用户有权限的组织id
     */
    public static List<Long> getAllOrgEnable() {
        // Uses the logged-in user's id from the request context. A failed result and an empty data
        // list both end in a new empty ArrayList.
        TaxResult<List<Long>> result = TaxcCombineDataServiceHelper.queryTaxcOrgIdWithPerm(Long.valueOf(RequestContext.get().getCurrUserId()), null);
        if (result.isSuccess()) {
            if (!CollectionUtils.isEmpty(result.getData())) {
                return result.getData();
            }
        }
        return new ArrayList<>();
    }

    /**
     * Follows the same pattern, but narrows the permission check to the given app, entity number
     * and permission item.
     */
    public static List<Long> getAllOrgEnable(long userId, String appId, String entityNumber, String permItemId) {
        TaxResult<List<Long>> result = TaxcCombineDataServiceHelper.queryTaxcOrgIdWithPerm(Long.valueOf(userId), appId, entityNumber, permItemId, null);
        if (result.isSuccess()) {
            if (!CollectionUtils.isEmpty(result.getData())) {
                return result.getData();
            }
        }
        return new ArrayList<>();
    }

    /**
     * 获取组织id
     *
     * @param isEnable
     * @param isVirtual
     * @return
     */
    public static List<Long> getOrgLists(Boolean isEnable, Boolean isVirtual) {
        // Passes the enable and virtual flags straight to the service; on failure or no data an
        // empty list is returned.
        TaxResult<List<Long>> result = TaxcOrgDataServiceHelper.queryTaxOrgIdsByStatusAndIsvirtual(isEnable, isVirtual);
        if (result.isSuccess()) {
            if (!CollectionUtils.isEmpty(result.getData())) {
                return result.getData();
            }
        }
        return new ArrayList<>();
    }

    /**
     * 获取全量基础组织信息
     *
     * @return
     */
    public static DynamicObjectCollection getOrgLists() {
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
        // Each returned map becomes a new tctb_org_entity object, and every map key is used as a
        // property name set to its value.
        List<Map<String, Object>> list = (List<Map<String, Object>>) invokeService("OrgService", "getOrgLists");
        list.stream().forEach(m -> {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tctb_org_entity");
            dynamicObject.getDynamicObjectType().getProperties();
            m.keySet().stream().forEach((key) -> {
                dynamicObject.set(key, m.get(key));
            });
            dynamicObjectCollection.add(dynamicObject);
        });
        return dynamicObjectCollection;
    }

    /**
     * 根据条件查询组织列表
     *
     * @param condition
     * @return
     */
    public static DynamicObjectCollection queryOrgListByCondition(Map<String, List<Object>> condition) {
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
        // Applies the same conversion as getOrgLists to the organizations the service finds for
        // the condition map.
        List<Map<String, Object>> list = (List<Map<String, Object>>) invokeService("OrgService", "queryOrgListByCondition", condition);
        list.stream().forEach(m -> {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tctb_org_entity");
            dynamicObject.getDynamicObjectType().getProperties();
            m.keySet().stream().forEach((key) -> {
                dynamicObject.set(key, m.get(key));
            });
            dynamicObjectCollection.add(dynamicObject);
        });
        return dynamicObjectCollection;
    }

    /**
     * 根据组织id获取组织状态
     *
     * @param orgid 组织id
     * @return 属性值
     */
    public static String getOrgStatusById(String orgid) {
        return (String) invokeService("OrgService", "getOrgStatusById", orgid);
    }


    /**
     * 获取当前基础组织类型视图id
     *
     * @return
     */
    public static Long getDefaultViewSchemaInfoId() {
        return (Long) invokeService("OrgService", "getDefaultViewSchemaInfoId");
    }

    /**
     * 获取当前基础组织类型视图组织架构id
     *
     * @return
     */
    public static Long getLocalDefaultViewId() {
        return (Long) invokeService("OrgService", "getLocalDefaultViewId");
    }

    /**
     * 归集下级机构id
     *
     * @param idList
     * @param status
     * @return
     */
    public static List<Long> mergeOrgIds(List<Long> idList, String status) {
        // Passes the ids and status to the service, which returns the collected lower-level
        // organization ids; the cast to List<Long> is unchecked.
        return (List<Long>) invokeService("OrgService", "mergeOrgIds", idList, status);
    }


    /**
     * 获取用户有权限的组织树
     *
     * @param appNumber 应用编码
     * @param entityId  实体标识
     * @param type      维度标识
     * @return
     */
    public static List<TreeNode> getAllPermNodes(String appNumber, String entityId, String type) {
        // The service answers with JSON text, which is deserialized into TreeNode objects.
        String res = (String) invokeService("OrgService", "getAllPermNodes", appNumber, entityId, type);
        return SerializationUtils.fromJsonStringToList(res, TreeNode.class);
    }

    /**
     * 按组织视图查询组织，并加载各组织的基础信息
     *
     * @return map {组织id，组织数据}
     */
    public static Map<String, DynamicObject> getAllOrgByView(Long orgViewSchemaId, QFilter qFilter) {
        Map<String, DynamicObject> orgTreeMap = new HashMap<>();
        // The filter is sent as JSON because the remote call takes a string; when there is no
        // filter, null is passed.
        String qFilterJson = null;
        if (null != qFilter) {
            qFilterJson = SerializationUtils.toJsonString(qFilter);
        }
        List<Long> ids = (List<Long>) invokeService("OrgService", "getAllOrgByView", orgViewSchemaId, qFilterJson);
        if (ObjectUtils.isNotEmpty(ids)) {
            // Loads only id, credit code, org pattern, registered capital, establishment date and
            // legal representative from bos_org for the returned ids.
            QFilter orgIdFilter = new QFilter("id", "in", ids);
            DynamicObject[] orgDynamicObjects = BusinessDataServiceHelper.load("bos_org", "id,uniformsocialcreditcode,orgpattern,registeredcapital,establishmentdate,frepresentative", new QFilter[]{orgIdFilter});
            if (Objects.nonNull(orgDynamicObjects) && orgDynamicObjects.length > 0) {
                for (DynamicObject dynamicObject : orgDynamicObjects) {
                    // Keys the map by the id as a String, so callers must look up with String ids
                    // rather than Long.
                    String orgId = dynamicObject.getString("id");
                    orgTreeMap.put(orgId, dynamicObject);
                }
            }
        }
        return orgTreeMap;
    }

    /**
     * Serializes the filter the same way as getAllOrgByView, but returns the service's JSON parsed
     * into nested maps. The generic cast is unchecked, so the inner value types are whatever the
     * JSON holds.
     */
    public static Map<String, Map<String, String>> getAllOrgByViewId(Long orgViewSchemaId, QFilter qFilter) {
        String qFilterJson = null;
        if (null != qFilter) {
            qFilterJson = SerializationUtils.toJsonString(qFilter);
        }
        String result = (String) invokeService("OrgService", "getAllOrgByViewId", orgViewSchemaId, qFilterJson);
        return (Map<String, Map<String, String>>) SerializationUtils.fromJsonString(result, Map.class);
    }
}
