// Stand-in for the platform's distributed cache: one in-memory map with expiry.
package kd.bos.cache;

import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
    private final ConcurrentHashMap<String, Entry> map = new ConcurrentHashMap<>();

    DistributeSessionlessCache() {
    }

    public Object get(String key) {
        Entry entry = map.get(key);
        if (entry == null) {
            return null;
        }
        if (entry.expired()) {
            map.remove(key, entry);
            return null;
        }
        return entry.value;
    }

    public void put(String key, String value) {
        map.put(key, new Entry(value, Long.MAX_VALUE));
    }

    public void remove(String key) {
        map.remove(key);
    }

    public long incrBy(String key, int by) {
        Entry entry = map.compute(key, (k, old) -> {
            boolean absent = old == null || old.expired();
            long value = (absent ? 0L : Long.parseLong(old.value)) + by;
            return new Entry(String.valueOf(value), absent ? Long.MAX_VALUE : old.expireAt);
        });
        return Long.parseLong(entry.value);
    }

    public void expireAfter(String key, int seconds) {
        long expireAt = System.currentTimeMillis() + seconds * 1000L;
        map.computeIfPresent(key, (k, old) -> old.expired() ? null : new Entry(old.value, expireAt));
    }

    private static class Entry {
        private final String value;
        private final long expireAt;

        Entry(String value, long expireAt) {
            this.value = value;
            this.expireAt = expireAt;
        }

        boolean expired() {
            return System.currentTimeMillis() >= expireAt;
        }
    }
}
