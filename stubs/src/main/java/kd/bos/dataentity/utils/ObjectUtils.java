// Stand-in for the platform's object utilities.
package kd.bos.dataentity.utils;

import java.lang.reflect.Array;

public class ObjectUtils {
    public static boolean isEmpty(Object obj) {
        return obj == null || obj.getClass().isArray() && Array.getLength(obj) == 0;
    }
}
