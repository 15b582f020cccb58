// Stand-in for the host platform's BusinessDataServiceHelper: new objects, and copies of stored
// objects (DataStore) loaded by filters or by id.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(new DynamicObjectType(entity));
    }

    /**
     * Copies of the matching objects holding the selected properties (the first part of a dotted
     * field) and id; every property when selectFields is blank.
     */
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        Set<String> keep = null;
        if (selectFields != null && !selectFields.trim().isEmpty()) {
            keep = new HashSet<>();
            for (String field : selectFields.split(",")) {
                keep.add(field.trim().split("\\.")[0]);
            }
        }
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject o : DataStore.select(entity, filters)) {
            result.add(DataStore.copy(o, keep));
        }
        return result.toArray(new DynamicObject[0]);
    }

    /** Copies of the stored objects of the type with these ids, in the order given; missing ids are skipped. */
    public static DynamicObject[] load(Object[] ids, DynamicObjectType type) {
        List<DynamicObject> result = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject o = loadSingle(id, type);
            if (o != null) {
                result.add(o);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    /** A copy of the stored object of the type with this id, or null. */
    public static DynamicObject loadSingle(Object id, DynamicObjectType type) {
        DynamicObject o = DataStore.get(type.getName(), id);
        return o == null ? null : DataStore.copy(o);
    }

    /** The first object load gives, or null. */
    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        DynamicObject[] objects = load(entity, selectFields, filters);
        return objects.length == 0 ? null : objects[0];
    }
}
