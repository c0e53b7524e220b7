// Stand-in for the platform's cache key utility.
package kd.bos.entity.cache;

public class CacheKeyUtil {
    /**
     * Fixed in this stub, unlike the platform, which gives the current account's id.
     */
    public static String getAcctId() {
        return "hric";
    }
}
