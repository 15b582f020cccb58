// Stand-in for the host platform's FunctionMutex: a lock per data object and key, held by one
// mutex at a time across the process until that mutex is closed.
package kd.bos.mutex;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FunctionMutex implements AutoCloseable {
    private static final ConcurrentHashMap<String, FunctionMutex> HOLDERS = new ConcurrentHashMap<>();

    private final Set<String> held = new HashSet<>();

    private FunctionMutex() {
    }

    public static FunctionMutex create() {
        return new FunctionMutex();
    }

    /** True when this mutex now holds the key; false when another mutex holds it. */
    public boolean require(Object dataObjId, String key) {
        String lockKey = key + "#" + dataObjId;
        FunctionMutex holder = HOLDERS.putIfAbsent(lockKey, this);
        if (holder != null && holder != this) {
            return false;
        }
        held.add(lockKey);
        return true;
    }

    @Override
    public void close() {
        for (String lockKey : held) {
            HOLDERS.remove(lockKey, this);
        }
        held.clear();
    }
}
