// Stand-in for the platform's cache factory.
package kd.bos.cache;

public class CacheFactory {
    private static final CacheFactory INSTANCE = new CacheFactory();
    private final DistributeSessionlessCache cache = new DistributeSessionlessCache();

    public static CacheFactory getCommonCacheFactory() {
        return INSTANCE;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache() {
        return cache;
    }
}
