// Stand-in for the host platform's DynamicObjectCollection: the rows of an entry (or of a
// multi-value field) of a DynamicObject.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;

    /** Name of the entry this collection holds, given to new rows as their entity name. */
    String entryName = "";

    public DynamicObjectCollection() {
    }

    /** Appends a new empty row and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(new DynamicObjectType(entryName));
        add(row);
        return row;
    }
}
