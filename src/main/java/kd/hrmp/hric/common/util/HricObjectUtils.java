/*
 * Single emptiness test across common value kinds.
 */
package kd.hrmp.hric.common.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class HricObjectUtils {

    /**
     * null、空白字符串、空集合、空Map、空数组均视为空
     */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            // Whitespace-only text counts as empty, so "  " gives true.
            return StringUtils.isBlank((CharSequence) obj);
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        // Arrays of any component type, primitive ones included, are measured through reflection;
        // every other non-null object is non-empty.
        return obj.getClass().isArray() && Array.getLength(obj) == 0;
    }
}
