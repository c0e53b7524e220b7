// Stand-in for the platform's string utilities.
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isNotEmpty(String str) {
        return str != null && !str.isEmpty();
    }
}
