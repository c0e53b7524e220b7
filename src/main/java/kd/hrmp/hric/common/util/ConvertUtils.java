/*
 * Guava-based conversion helpers.
 */
package kd.hrmp.hric.common.util;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

public class ConvertUtils {

    /**
     * 数组转为可修改的list
     */
    public static <T> List<T> transferArrayToList(T[] array) {
        // Copies the elements into a new ArrayList, independent of the array.
        return Lists.newArrayList(array);
    }

    /**
     * id集合按分隔符拼接为字符串
     */
    public static String convertLongIdSetToString(Collection<Long> idSet, String separator) {
        // Joiner throws on a null id; an empty collection gives an empty string.
        return Joiner.on(separator).join(idSet);
    }
}
