// Stand-in for the host platform's TX: opens a transaction over the store (DataStore) on this thread.
package kd.bos.db.tx;

public class TX {
    public static TXHandle required() {
        return new TXHandle();
    }
}
