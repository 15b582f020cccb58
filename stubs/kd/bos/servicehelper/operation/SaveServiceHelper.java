// Stand-in for the host platform's SaveServiceHelper: saves objects into the store (DataStore).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.servicehelper.DataStore;

public class SaveServiceHelper {

    /**
     * Gives each object and entry row without an id (unset or 0) a new id, set on the object
     * given, then stores a copy of each object (replacing a stored object with the same id).
     * Returns the objects given.
     */
    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            if (obj != null) {
                assignIds(obj);
                DataStore.put(obj);
            }
        }
        Object[] saved = new Object[objs.length];
        System.arraycopy(objs, 0, saved, 0, objs.length);
        return saved;
    }

    private static void assignIds(DynamicObject obj) {
        if (DataStore.idOf(obj.get("id")) == 0) {
            obj.set("id", DB.genLongId("t_" + obj.getDataEntityType().getName()));
        }
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            Object v = obj.get(p.getName());
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    assignIds(row);
                }
            }
        }
    }
}
