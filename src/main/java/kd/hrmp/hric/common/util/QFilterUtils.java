/*
 * Turns a filter on an entity into SQL condition text over the columns of its main table. It
 * follows the chain of AND-ed filters recursively and renders each value as a literal.
 */
package kd.hrmp.hric.common.util;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.stream.Collectors;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

public class QFilterUtils {

    /**
     * 把过滤条件转为实体主表上的sql条件（字段为数据库列名）
     *
     * @param qFilter      过滤条件，包含and的条件
     * @param entityNumber 实体标识
     * @return sql条件
     */
    public static String getFilterSql(QFilter qFilter, String entityNumber) {
        StringBuilder sql = new StringBuilder(getCondition(qFilter, MetadataServiceHelper.getDataEntityType(entityNumber)));
        // Each filter added with and is rendered the same way, including its own ands, and
        // appended after " and ". A filter with one and therefore gives text like col1 = 'D01' and
        // col2 > 3.
        qFilter.getAnds().forEach(and -> sql.append(" and ").append(getFilterSql(and, entityNumber)));
        return sql.toString();
    }

    private static String getCondition(QFilter qFilter, MainEntityType entityType) {
        // The id property maps to column fid; any other property uses its alias on the entity
        // type.
        String column = "id".equals(qFilter.getProperty()) ? "fid" : entityType.findProperty(qFilter.getProperty()).getAlias();
        String cp = qFilter.getCP();
        Object value = qFilter.getValue();
        if (value == null) {
            // A null value becomes a null test. With "=" it gives is null, an operator starting
            // with is is kept as written, and any other operator gives is not null.
            return column + ("=".equals(cp) ? " is null" : cp.startsWith("is") ? " " + cp : " is not null");
        }
        // Arrays are turned into lists so that both render as a parenthesized list, e.g. in
        // ('a','b').
        if (value instanceof Object[]) {
            value = Arrays.asList((Object[]) value);
        }
        if (value instanceof Collection) {
            return column + " " + cp + " (" + ((Collection<?>) value).stream().map(QFilterUtils::toSqlValue)
                    .collect(Collectors.joining(",")) + ")";
        }
        return column + " " + cp + " " + toSqlValue(value);
    }

    private static String toSqlValue(Object value) {
        if (value instanceof Date) {
            value = new Timestamp(((Date) value).getTime());
        }
        // Numbers are written bare. Anything else is quoted with its single quotes doubled, so
        // O'Neil becomes 'O''Neil'. Dates are first turned into a Timestamp, whose text is
        // yyyy-mm-dd hh:mm:ss.f.
        return value instanceof Number ? value.toString() : "'" + String.valueOf(value).replace("'", "''") + "'";
    }
}
