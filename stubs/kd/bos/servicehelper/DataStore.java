// Stand-in for the host platform's database: an in-memory entity store for the whole process,
// safe across threads, that the stand-in service helpers, DB and TX work on. Stored objects are
// copies that are never changed in place (a save stores a new copy), so they may be read outside
// the lock. Ids are unique across entities, so a bare id finds its stored object.
package kd.bos.servicehelper;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class DataStore {
    /** entity name -> id -> stored object. */
    private static final Map<String, LinkedHashMap<Long, DynamicObject>> TABLES = new LinkedHashMap<>();
    /** Per thread, the open transactions with their undo records {entity, id, previous object}. */
    private static final ThreadLocal<Map<Object, List<Object[]>>> OPEN_TX = ThreadLocal.withInitial(LinkedHashMap::new);

    private DataStore() {
    }

    /** Empties the store. */
    public static synchronized void clear() {
        TABLES.clear();
    }

    /** The stored object with this id in any entity, or null. Shared: do not change it. */
    public static synchronized DynamicObject find(Object id) {
        long key = idOf(id);
        if (key == 0) {
            return null;
        }
        for (LinkedHashMap<Long, DynamicObject> table : TABLES.values()) {
            DynamicObject o = table.get(key);
            if (o != null) {
                return o;
            }
        }
        return null;
    }

    /** The stored object of the entity with this id, or null. Shared: do not change it. */
    public static synchronized DynamicObject get(String entity, Object id) {
        LinkedHashMap<Long, DynamicObject> table = TABLES.get(entity);
        return table == null ? null : table.get(idOf(id));
    }

    /** The stored objects of the entity in the order first saved. Shared: do not change them. */
    public static synchronized List<DynamicObject> all(String entity) {
        LinkedHashMap<Long, DynamicObject> table = TABLES.get(entity);
        return table == null ? new ArrayList<>() : new ArrayList<>(table.values());
    }

    /** The stored objects of the entity matching every filter (null filters are ignored). Shared. */
    public static List<DynamicObject> select(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject o : all(entity)) {
            if (matches(o, filters, Collections.<String, DynamicObject>emptyMap())) {
                result.add(o);
            }
        }
        return result;
    }

    /**
     * Stores a copy of the object (which must have an id) under its entity. Over a stored object
     * with the same id, the properties it holds replace those stored and the others stay.
     */
    public static void put(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        long id = idOf(obj.get("id"));
        if (id == 0) {
            throw new IllegalArgumentException("an object without id cannot be stored: " + entity);
        }
        DynamicObject copy = copy(obj);
        synchronized (DataStore.class) {
            LinkedHashMap<Long, DynamicObject> table = TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
            DynamicObject old = table.get(id);
            if (old != null) {
                DynamicObject merged = new DynamicObject(new DynamicObjectType(entity));
                for (IDataEntityProperty p : old.getDataEntityType().getProperties()) {
                    merged.set(p.getName(), old.get(p.getName()));
                }
                for (IDataEntityProperty p : copy.getDataEntityType().getProperties()) {
                    merged.set(p.getName(), copy.get(p.getName()));
                }
                copy = merged;
            }
            table.put(id, copy);
            record(entity, id, old);
        }
    }

    /** Removes the stored object of the entity with this id; false if there was none. */
    public static synchronized boolean remove(String entity, Object id) {
        LinkedHashMap<Long, DynamicObject> table = TABLES.get(entity);
        DynamicObject old = table == null ? null : table.remove(idOf(id));
        if (old != null) {
            record(entity, idOf(id), old);
        }
        return old != null;
    }

    /** Opens a transaction on this thread: the store changes made until txEnd can be undone. */
    public static void txBegin(Object handle) {
        OPEN_TX.get().put(handle, new ArrayList<>());
    }

    /** Closes the transaction; with rollback, undoes its changes, the latest first. */
    public static synchronized void txEnd(Object handle, boolean rollback) {
        List<Object[]> undo = OPEN_TX.get().remove(handle);
        if (!rollback || undo == null) {
            return;
        }
        for (int i = undo.size() - 1; i >= 0; i--) {
            String entity = (String) undo.get(i)[0];
            Long id = (Long) undo.get(i)[1];
            DynamicObject previous = (DynamicObject) undo.get(i)[2];
            LinkedHashMap<Long, DynamicObject> table = TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
            if (previous == null) {
                table.remove(id);
            } else {
                table.put(id, previous);
            }
        }
    }

    private static void record(String entity, long id, DynamicObject previous) {
        for (List<Object[]> undo : OPEN_TX.get().values()) {
            undo.add(new Object[]{entity, id, previous});
        }
    }

    /** A deep copy: entry rows and referenced objects are copied too. */
    public static DynamicObject copy(DynamicObject o) {
        return copy(o, null, new IdentityHashMap<>());
    }

    /** A deep copy keeping only the named properties (and id); all of them when keep is null. */
    public static DynamicObject copy(DynamicObject o, Set<String> keep) {
        return copy(o, keep, new IdentityHashMap<>());
    }

    /** A deep copy of a DynamicObject, an entry collection or a date; other values as they are. */
    public static Object copyValue(Object v) {
        return copyValue(v, new IdentityHashMap<>());
    }

    private static DynamicObject copy(DynamicObject o, Set<String> keep, IdentityHashMap<Object, Object> seen) {
        DynamicObject c = new DynamicObject(new DynamicObjectType(o.getDataEntityType().getName()));
        seen.put(o, c);
        for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
            String name = p.getName();
            if (keep == null || keep.contains(name) || "id".equals(name)) {
                c.set(name, copyValue(o.get(name), seen));
            }
        }
        return c;
    }

    private static Object copyValue(Object v, IdentityHashMap<Object, Object> seen) {
        if (seen.containsKey(v)) {
            return seen.get(v);
        }
        if (v instanceof DynamicObject) {
            return copy((DynamicObject) v, null, seen);
        }
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) v;
            DynamicObjectCollection c = new DynamicObjectCollection();
            seen.put(v, c);
            for (DynamicObject row : rows) {
                c.add(copy(row, null, seen));
            }
            return c;
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        return v;
    }

    /** The id a value stands for: a number, numeric text or a DynamicObject's id; else 0. */
    public static long idOf(Object v) {
        if (v instanceof DynamicObject) {
            return idOf(((DynamicObject) v).get("id"));
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof String && ((String) v).trim().matches("-?\\d{1,18}")) {
            return Long.parseLong(((String) v).trim());
        }
        return 0;
    }

    /**
     * Every value a dotted path reaches from the object: one per entry row walked; a reference
     * held as an object walks its current stored copy (else the object held), a bare id walks the
     * stored object with that id ("x.id" on a bare id is the id itself).
     */
    public static List<Object> values(DynamicObject o, String path) {
        List<Object> out = new ArrayList<>(1);
        collect(o, path, out);
        return out;
    }

    private static void collect(DynamicObject o, String path, List<Object> out) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            out.add(o.get(path));
            return;
        }
        String rest = path.substring(dot + 1);
        Object v = o.get(path.substring(0, dot));
        if (v instanceof Collection) {
            for (Object row : (Collection<?>) v) {
                collect((DynamicObject) row, rest, out);
            }
        } else if (v instanceof DynamicObject) {
            DynamicObject held = (DynamicObject) v;
            DynamicObject stored = find(held.get("id"));
            collect(stored != null ? stored : held, rest, out);
        } else if (v == null || "id".equals(rest)) {
            out.add(v);
        } else {
            DynamicObject stored = find(v);
            if (stored == null) {
                out.add(null);
            } else {
                collect(stored, rest, out);
            }
        }
    }

    /**
     * True when every filter matches. A filter on a path whose first part is a key of rows is
     * tested against that entry row (a query row's flattened entry row); other paths match when
     * any value the path reaches does.
     */
    static boolean matches(DynamicObject o, QFilter[] filters, Map<String, DynamicObject> rows) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !test(o, f, rows)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean test(DynamicObject o, QFilter f, Map<String, DynamicObject> rows) {
        boolean result = condition(pathValues(o, f.getProperty(), rows), f.getCP(), f.getValue());
        for (QFilter.QFilterNest nest : f.getNests(false)) {
            boolean next = test(o, nest.getFilter(), rows);
            result = "or".equals(nest.getOp()) ? result || next : result && next;
        }
        return result;
    }

    static List<Object> pathValues(DynamicObject o, String path, Map<String, DynamicObject> rows) {
        int dot = path.indexOf('.');
        if (dot > 0 && rows.containsKey(path.substring(0, dot))) {
            DynamicObject row = rows.get(path.substring(0, dot));
            return row == null ? Collections.singletonList(null) : values(row, path.substring(dot + 1));
        }
        return values(o, path);
    }

    private static boolean condition(List<Object> actual, String cp, Object expected) {
        for (Object v : actual) {
            if (condition(v, cp, expected)) {
                return true;
            }
        }
        return false;
    }

    private static boolean condition(Object v, String cp, Object expected) {
        if ("in".equals(cp) || "not in".equals(cp)) {
            boolean found = false;
            for (Object e : asList(expected)) {
                found |= Integer.valueOf(0).equals(compare(v, e));
            }
            return "in".equals(cp) ? found : v != null && !found;
        }
        if ("like".equals(cp)) {
            if (v == null || expected == null) {
                return false;
            }
            StringBuilder regex = new StringBuilder();
            for (char ch : expected.toString().toCharArray()) {
                regex.append(ch == '%' ? ".*" : ch == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(ch)));
            }
            return String.valueOf(plain(v)).matches(regex.toString());
        }
        Integer c = compare(v, expected);
        if (c == null) {
            return false;
        }
        switch (cp) {
            case "=":
                return c == 0;
            case "!=":
            case "<>":
                return c != 0;
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            default:
                throw new IllegalArgumentException("unknown compare: " + cp);
        }
    }

    private static List<?> asList(Object expected) {
        if (expected instanceof Collection) {
            return new ArrayList<>((Collection<?>) expected);
        }
        if (expected != null && expected.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(expected); i++) {
                list.add(Array.get(expected, i));
            }
            return list;
        }
        return Arrays.asList(expected);
    }

    private static Object plain(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).get("id") : v;
    }

    /**
     * Compares two values; null when they cannot be compared. A DynamicObject counts as its id;
     * dates compare by time (date text too); numbers and numeric text compare as numbers; others
     * as text. An unset value equals only null, false, "false", "" and a number 0.
     */
    static Integer compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            Object other = a == null ? b : a;
            boolean empty = other == null || Boolean.FALSE.equals(other) || "false".equals(other) || "".equals(other)
                    || other instanceof Number && ((Number) other).doubleValue() == 0;
            return empty ? Integer.valueOf(0) : null;
        }
        if (a instanceof Date || b instanceof Date) {
            Long ta = time(a);
            Long tb = time(b);
            return ta == null || tb == null ? null : Integer.valueOf(ta.compareTo(tb));
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        return a.toString().compareTo(b.toString());
    }

    private static Long time(Object v) {
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        String s = v.toString().trim();
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s).getTime();
        } catch (ParseException e) {
            return null;
        }
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && ((String) v).trim().matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(((String) v).trim());
        }
        return null;
    }
}
