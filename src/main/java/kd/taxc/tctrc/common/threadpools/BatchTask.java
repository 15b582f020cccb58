package kd.taxc.tctrc.common.threadpools;

import java.util.List;

/**
 * Work that ThreadPoolsService splits into batches of its items; call computes one batch and its
 * return value is what that batch's future gives.
 */
public abstract class BatchTask<T> {
    private final List<T> items;

    protected BatchTask(List<T> items) {
        this.items = items;
    }

    public List<T> getItems() {
        return items;
    }

    public abstract Object call(List<T> batch);
}
