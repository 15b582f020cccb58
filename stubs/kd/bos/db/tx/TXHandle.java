// Stand-in for the host platform's TXHandle: an open transaction; close keeps the saves and deletes
// made on this thread since it opened, or undoes them after markRollback.
package kd.bos.db.tx;

import kd.bos.servicehelper.DataStore;

public class TXHandle implements AutoCloseable {
    private boolean rollback;
    private boolean closed;

    TXHandle() {
        DataStore.txBegin(this);
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            DataStore.txEnd(this, rollback);
        }
    }
}
