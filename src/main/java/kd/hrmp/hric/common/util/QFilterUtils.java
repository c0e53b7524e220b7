package kd.hrmp.hric.common.util;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

public class QFilterUtils {

    private static final String ID = "id";

    /**
     * 把过滤条件转为实体主表上的sql条件（字段为数据库列名）
     *
     * @param qFilter      过滤条件，包含and的条件
     * @param entityNumber 实体标识
     * @return sql条件
     */
    public static String getFilterSql(QFilter qFilter, String entityNumber) {
        if (qFilter == null) {
            return "1 = 1";
        }
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        List<String> conditionList = new ArrayList<>();
        appendCondition(qFilter, entityType, conditionList);
        return String.join(" and ", conditionList);
    }

    private static void appendCondition(QFilter qFilter, MainEntityType entityType, List<String> conditionList) {
        conditionList.add(getCondition(qFilter, entityType));
        if (qFilter.getAnds() != null) {
            qFilter.getAnds().forEach(and -> appendCondition(and, entityType, conditionList));
        }
    }

    private static String getCondition(QFilter qFilter, MainEntityType entityType) {
        String column = getColumn(qFilter.getProperty(), entityType);
        String cp = qFilter.getCP().trim().toLowerCase(Locale.ROOT);
        Object value = qFilter.getValue();
        if ("is null".equals(cp) || "is not null".equals(cp)) {
            return column + " " + cp;
        }
        if (value == null && ("=".equals(cp) || "!=".equals(cp) || "<>".equals(cp))) {
            return column + ("=".equals(cp) ? " is null" : " is not null");
        }
        if (value instanceof Object[]) {
            value = Arrays.asList((Object[]) value);
        }
        if (value instanceof Collection) {
            Collection<?> values = (Collection<?>) value;
            if (values.isEmpty()) {
                return cp.startsWith("not") ? "1 = 1" : "1 = 0";
            }
            return column + " " + cp + " ("
                    + values.stream().map(QFilterUtils::toSqlValue).collect(Collectors.joining(",")) + ")";
        }
        if ("in".equals(cp) || "not in".equals(cp)) {
            return column + " " + cp + " (" + toSqlValue(value) + ")";
        }
        return column + " " + ("!=".equals(cp) ? "<>" : cp) + " " + toSqlValue(value);
    }

    private static String getColumn(String property, MainEntityType entityType) {
        if (ID.equalsIgnoreCase(property)) {
            return "fid";
        }
        IDataEntityProperty prop = entityType.findProperty(property);
        return prop == null ? property : prop.getAlias();
    }

    private static String toSqlValue(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Number) {
            return value.toString();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? "TRUE" : "FALSE";
        }
        if (value instanceof Date) {
            return "TIMESTAMP '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value) + "'";
        }
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }
}
