// Stand-in for the platform's transaction handle (transactions are not modelled).
package kd.bos.db.tx;

public class TXHandle {
    TXHandle() {
    }

    public void markRollback() {
    }

    public void close() {
    }
}
