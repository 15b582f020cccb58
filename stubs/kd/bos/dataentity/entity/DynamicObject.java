// Stand-in for the host platform's DynamicObject: a data object of a named entity holding its
// properties by name, with typed getters and dotted paths that walk references and entry rows.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonValue;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.DataStore;

public class DynamicObject {
    private final String entityName;
    private final Map<String, Object> props = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.entityName = type == null ? "" : type.getName();
    }

    /**
     * The property of exactly this name first (flat query rows have names such as
     * "entryentity.id"), else the dotted path walked through references and entry rows; for a
     * path through entry rows, the first row's non-null value.
     */
    public Object get(String name) {
        if (props.containsKey(name) || name.indexOf('.') < 0) {
            return props.get(name);
        }
        for (Object v : DataStore.values(this, name)) {
            if (v != null) {
                // values reached through the store are copied so that they cannot change it
                return v instanceof DynamicObject || v instanceof DynamicObjectCollection ? DataStore.copyValue(v) : v;
            }
        }
        return null;
    }

    public void set(String name, Object value) {
        props.put(name, value);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null || v instanceof String) {
            return (String) v;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof DynamicObject) {
            Object id = ((DynamicObject) v).get("id");
            return id == null ? null : String.valueOf(id);
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return String.valueOf(v);
    }

    public long getLong(String name) {
        return toBigDecimal(get(name)).longValue();
    }

    public int getInt(String name) {
        return toBigDecimal(get(name)).intValue();
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        return v != null && ("true".equalsIgnoreCase(v.toString().trim()) || "1".equals(v.toString().trim()));
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return toBigDecimal(get(name));
    }

    /** The value of the column-th property (0 = the first column of a query row). */
    public BigDecimal getBigDecimal(int column) {
        Iterator<Object> it = props.values().iterator();
        for (int i = 0; i < column; i++) {
            it.next();
        }
        return toBigDecimal(it.next());
    }

    /** The object held, or a copy of the stored object whose id is held bare (null if none). */
    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        DynamicObject stored = DataStore.find(v);
        return stored == null ? null : DataStore.copy(stored);
    }

    /** The entry rows; an unset entry gets a new empty collection kept on this object. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = props.get(name);
        if (v == null) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            rows.entryName = name;
            props.put(name, rows);
            return rows;
        }
        return (DynamicObjectCollection) v;
    }

    /** Names the entity and lists the properties present. */
    public DynamicObjectType getDynamicObjectType() {
        return new DynamicObjectType(entityName, new ArrayList<>(props.keySet()));
    }

    public DynamicObjectType getDataEntityType() {
        return getDynamicObjectType();
    }

    /** JSON form: the property map. */
    @JsonValue
    Map<String, Object> jsonValue() {
        return props;
    }

    @Override
    public String toString() {
        return entityName + props;
    }

    static BigDecimal toBigDecimal(Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof DynamicObject) {
            return toBigDecimal(((DynamicObject) v).get("id"));
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }
}
