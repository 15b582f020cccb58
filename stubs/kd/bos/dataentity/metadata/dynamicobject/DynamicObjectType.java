// Stand-in for the host platform's DynamicObjectType: names an entity and lists its properties
// (for a DynamicObject, the properties it holds).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * Unlike the platform's type, whose properties come from entity metadata, getProperties here lists
 * only the names passed in.
 */
public class DynamicObjectType {
    private final String name;
    private final List<String> propertyNames;

    public DynamicObjectType(String name) {
        this(name, Collections.<String>emptyList());
    }

    public DynamicObjectType(String name, List<String> propertyNames) {
        this.name = name == null ? "" : name;
        this.propertyNames = propertyNames;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
        for (String propertyName : propertyNames) {
            properties.add((IDataEntityProperty) () -> propertyName);
        }
        return properties;
    }
}
