// Stand-in for the platform's HR array utilities.
package kd.hr.hbp.common.util;

public class HRArrayUtils {
    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
