/*
 * Thin wrapper over the platform's distributed sessionless cache, which is fetched again on every
 * call.
 */
package kd.hrmp.hric.common.util;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

public class HricCacheUtils {

    private static DistributeSessionlessCache getCache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
    }

    public static void put(String key, Object value) {
        // Values are stored as strings via String.valueOf, so null becomes the text "null".
        getCache().put(key, String.valueOf(value));
    }

    public static void remove(String key) {
        getCache().remove(key);
    }
}
