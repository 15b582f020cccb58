// Stand-in for the host platform's DB: ids from one sequence, and raw SQL run on an embedded H2
// database over copies of the store's tables (DataStore), with its changes applied back.
package kd.bos.db;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.DataStore;

/**
 * Unlike the platform's DB, which runs SQL on the database the route selects, this stub ignores
 * the route. For each table t_<entity> the statement names, it copies the stored objects into a
 * new in-memory H2 database, runs the SQL there, and writes inserted, changed and deleted rows
 * back to the store.
 */
public class DB {
    /** One sequence for every table; starts above the small ids that tests give by hand. */
    private static final AtomicLong SEQUENCE = new AtomicLong(100000);

    public static long genLongId(String table) {
        return SEQUENCE.incrementAndGet();
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = SEQUENCE.incrementAndGet();
        }
        return ids;
    }

    /**
     * Runs the statement as written on a new in-memory H2 database holding, for each table
     * t_&lt;entity&gt; it names, the stored objects of that entity: column fid for the id and
     * f&lt;property&gt; for each other property (references as ids, dates as TIMESTAMP). Rows it
     * deletes, changes or inserts are then applied to the store. Returns true when it ran.
     */
    public static boolean execute(DBRoute route, String sql) {
        Set<String> entities = new LinkedHashSet<>();
        // Tables are found only by the t_ prefix, so a table with any other name does not exist
        // here and its SQL fails, whereas the platform's database holds every table.
        Matcher table = Pattern.compile("(?i)\\bt_(\\w+)").matcher(sql);
        while (table.find()) {
            entities.add(table.group(1).toLowerCase(Locale.ROOT));
        }
        Set<String> sqlColumns = new LinkedHashSet<>();
        Matcher column = Pattern.compile("(?i)\\bf\\w+").matcher(sql);
        while (column.find()) {
            sqlColumns.add(column.group().toUpperCase(Locale.ROOT));
        }
        synchronized (DataStore.class) {
            try (Connection c = DriverManager.getConnection("jdbc:h2:mem:")) {
                List<Table> tables = new ArrayList<>();
                for (String entity : entities) {
                    tables.add(new Table(c, entity, sqlColumns));
                }
                try (Statement st = c.createStatement()) {
                    st.execute(sql);
                }
                for (Table t : tables) {
                    t.applyBack(c);
                }
            } catch (SQLException e) {
                throw new IllegalStateException("SQL failed: " + e.getMessage(), e);
            }
        }
        return true;
    }

    /** One table copied into H2: column kinds L long, N decimal, T timestamp, B boolean, S text. */
    private static final class Table {
        private final String entity;
        private final String name;
        /** column (upper case) -> property name. */
        private final Map<String, String> properties = new LinkedHashMap<>();
        private final Map<String, Character> kinds = new HashMap<>();
        /** id -> the values written, in column order. */
        private final Map<Long, Object[]> written = new LinkedHashMap<>();

        Table(Connection c, String entity, Set<String> sqlColumns) throws SQLException {
            this.entity = entity;
            this.name = "T_" + entity.toUpperCase(Locale.ROOT);
            List<DynamicObject> objects = DataStore.all(entity);
            for (DynamicObject o : objects) {
                for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
                    String property = p.getName();
                    String col = "F" + property.toUpperCase(Locale.ROOT);
                    Object v = o.get(property);
                    // Properties holding collections (entries, multi-value fields) get no column,
                    // so SQL cannot reach entry rows in this stub, unlike the platform, where
                    // entries live in tables of their own.
                    if (!property.matches("\\w+") || "FID".equals(col) || v instanceof java.util.Collection
                            || properties.containsKey(col) && !properties.get(col).equals(property)) {
                        continue;
                    }
                    properties.put(col, property);
                    kinds.put(col, merge(kinds.get(col), kindOf(v)));
                }
            }
            // A column the SQL names that no stored object holds is created as text. Its values
            // are never written back, because it maps to no property.
            for (String col : sqlColumns) {
                if (!"FID".equals(col) && !properties.containsKey(col)) {
                    properties.put(col, null);
                    kinds.put(col, 'S');
                }
            }
            StringBuilder create = new StringBuilder("CREATE TABLE \"" + name + "\" (\"FID\" BIGINT PRIMARY KEY");
            StringBuilder insert = new StringBuilder("INSERT INTO \"" + name + "\" VALUES (?");
            for (String col : properties.keySet()) {
                char kind = kinds.get(col);
                create.append(", \"").append(col).append("\" ").append(kind == 'L' ? "BIGINT" : kind == 'N' ? "DECFLOAT"
                        : kind == 'T' ? "TIMESTAMP" : kind == 'B' ? "BOOLEAN" : "VARCHAR");
                insert.append(", ?");
            }
            try (Statement st = c.createStatement()) {
                st.execute(create.append(')').toString());
            }
            try (PreparedStatement ps = c.prepareStatement(insert.append(')').toString())) {
                for (DynamicObject o : objects) {
                    long id = DataStore.idOf(o.get("id"));
                    Object[] values = new Object[properties.size()];
                    ps.setLong(1, id);
                    int i = 0;
                    for (Map.Entry<String, String> e : properties.entrySet()) {
                        values[i] = e.getValue() == null ? null : toSql(o.get(e.getValue()), kinds.get(e.getKey()));
                        ps.setObject(i + 2, values[i]);
                        i++;
                    }
                    ps.executeUpdate();
                    written.put(id, values);
                }
            }
        }

        void applyBack(Connection c) throws SQLException {
            Set<Long> seen = new HashSet<>();
            try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM \"" + name + "\"")) {
                while (rs.next()) {
                    long id = rs.getLong("FID");
                    seen.add(id);
                    Object[] before = written.get(id);
                    DynamicObject changes = new DynamicObject(new DynamicObjectType(entity));
                    changes.set("id", id);
                    boolean changed = before == null;
                    int i = 0;
                    for (Map.Entry<String, String> e : properties.entrySet()) {
                        Object now = rs.getObject(e.getKey());
                        Object old = before == null ? null : before[i];
                        i++;
                        if (e.getValue() != null && !same(now, old)) {
                            changes.set(e.getValue(), now instanceof Timestamp ? new Date(((Timestamp) now).getTime()) : now);
                            changed = true;
                        }
                    }
                    if (changed) {
                        DataStore.put(changes);
                    }
                }
            }
            for (Long id : written.keySet()) {
                if (!seen.contains(id)) {
                    DataStore.remove(entity, id);
                }
            }
        }

        private static char kindOf(Object v) {
            if (v == null) {
                return '?';
            }
            if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof DynamicObject) {
                return 'L';
            }
            if (v instanceof Number) {
                return 'N';
            }
            return v instanceof Date ? 'T' : v instanceof Boolean ? 'B' : 'S';
        }

        /** The kind a column takes when it holds values of both kinds ('?' = only nulls so far). */
        private static char merge(Character known, char kind) {
            if (known == null || known == '?') {
                return kind;
            }
            if (kind == '?' || kind == known) {
                return known;
            }
            return "LN".indexOf(known) >= 0 && "LN".indexOf(kind) >= 0 ? 'N' : 'S';
        }

        private static Object toSql(Object v, char kind) {
            if (v == null) {
                return null;
            }
            switch (kind) {
                case 'L':
                    return DataStore.idOf(v);
                case 'N':
                    return new BigDecimal(v.toString());
                case 'T':
                    return new Timestamp(((Date) v).getTime());
                case 'B':
                    return v;
                default:
                    if (v instanceof DynamicObject) {
                        return String.valueOf(((DynamicObject) v).get("id"));
                    }
                    return v instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) : v.toString();
            }
        }

        private static boolean same(Object a, Object b) {
            if (a == null || b == null) {
                return a == b;
            }
            if (a instanceof BigDecimal && b instanceof BigDecimal) {
                return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
            }
            if (a instanceof Date && b instanceof Date) {
                return ((Date) a).getTime() == ((Date) b).getTime();
            }
            return a.equals(b);
        }
    }
}
