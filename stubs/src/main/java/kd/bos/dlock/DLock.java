// Stand-in for the platform's distributed lock: a per-key ReentrantLock.
package kd.bos.dlock;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class DLock implements AutoCloseable {
    private static final ConcurrentHashMap<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    private final ReentrantLock lock;
    private int holds;

    private DLock(ReentrantLock lock) {
        this.lock = lock;
    }

    public static DLock create(String key) {
        return new DLock(LOCKS.computeIfAbsent(key, k -> new ReentrantLock()));
    }

    public void lock() {
        lock.lock();
        holds++;
    }

    public boolean tryLock() {
        if (lock.tryLock()) {
            holds++;
            return true;
        }
        return false;
    }

    @Override
    public void close() {
        while (holds > 0) {
            lock.unlock();
            holds--;
        }
    }
}
