// Stand-in for the host platform's DeleteServiceHelper: deletes objects from the store (DataStore).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

public class DeleteServiceHelper {

    /** Deletes the objects of the entity matching the filters; returns how many. */
    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject o : DataStore.select(entity, filters)) {
            if (DataStore.remove(entity, o.get("id"))) {
                count++;
            }
        }
        return count;
    }
}
