// Stand-in for the platform's query filter: a condition and the filters joined to it with "and".
package kd.bos.orm.query;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private static final Pattern CONDITION = Pattern.compile(
            "([\\w.]+)\\s*(>=|<=|!=|<>|=|>|<|(?i)is not null|is null|not in|in|like)\\s*(.*)");

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = "<>".equals(cp) ? QCP.not_equals : cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        ands.forEach(filter -> copy.and(filter.copy()));
        return copy;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public List<QFilter> getAnds() {
        return ands;
    }

    public static QFilter notEqualsContainsEmpty(String property, Object value) {
        return new QFilter(property, QCP.not_equals, value);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    public static QFilter of(String expression) {
        QFilter result = null;
        for (String part : expression.trim().split("(?i)\\s+and\\s+")) {
            Matcher matcher = CONDITION.matcher(part.trim());
            if (!matcher.matches()) {
                throw new IllegalArgumentException("bad filter: " + part);
            }
            String text = matcher.group(3).trim();
            Object value = text.startsWith("(")
                    ? Arrays.stream(text.substring(1, text.length() - 1).split(",")).map(QFilter::literal).toArray()
                    : literal(text);
            QFilter filter = new QFilter(matcher.group(1), matcher.group(2), text.isEmpty() ? null : value);
            result = result == null ? filter : result.and(filter);
        }
        return result;
    }

    private static Object literal(String text) {
        text = text.trim();
        if (text.startsWith("'")) {
            return text.substring(1, text.length() - 1).replace("''", "'");
        }
        try {
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            return text;
        }
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("property", property);
        json.put("cp", cp);
        json.put("value", value);
        List<JSONObject> andList = new ArrayList<>();
        ands.forEach(filter -> andList.add(filter.toJson()));
        json.put("ands", andList);
        return json;
    }

    public static QFilter fromSerializedString(String serialized) {
        return fromJson(JSON.parseObject(serialized));
    }

    private static QFilter fromJson(JSONObject json) {
        QFilter filter = new QFilter(json.getString("property"), json.getString("cp"), json.get("value"));
        json.getJSONArray("ands").forEach(and -> filter.and(fromJson((JSONObject) and)));
        return filter;
    }

    public boolean test(DynamicObject object) {
        return matches(resolve(object)) && ands.stream().allMatch(filter -> filter.test(object));
    }

    private Object resolve(DynamicObject object) {
        Object current = object;
        for (String name : property.split("\\.")) {
            if (current == null) {
                return null;
            }
            DynamicObject dynamicObject = (DynamicObject) current;
            current = "id".equals(name) ? dynamicObject.getPkValue() : dynamicObject.get(name);
        }
        return current instanceof DynamicObject ? ((DynamicObject) current).getPkValue() : current;
    }

    private boolean matches(Object actual) {
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=":
                return !same(actual, value);
            case "in":
                return values().stream().anyMatch(item -> same(actual, item));
            case "not in":
                return values().stream().noneMatch(item -> same(actual, item));
            case "is null":
                return actual == null;
            case "is not null":
                return actual != null;
            case "like":
                return actual != null && String.valueOf(actual).matches(String.valueOf(value)
                        .replaceAll("([\\\\.\\[\\]{}()*+?^$|])", "\\\\$1").replace("%", ".*").replace('_', '.'));
            default:
                return actual != null && value != null && compare(actual, value, cp);
        }
    }

    private Collection<?> values() {
        return value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
    }

    private static boolean same(Object actual, Object expected) {
        return actual == null || expected == null ? actual == expected : order(actual, expected) == 0;
    }

    private static boolean compare(Object actual, Object expected, String cp) {
        int result = order(actual, expected);
        switch (cp) {
            case ">":
                return result > 0;
            case ">=":
                return result >= 0;
            case "<":
                return result < 0;
            default:
                return result <= 0;
        }
    }

    private static int order(Object left, Object right) {
        if (left instanceof Number || right instanceof Number) {
            try {
                return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString()));
            } catch (NumberFormatException e) {
                return String.valueOf(left).compareTo(String.valueOf(right));
            }
        }
        if (left instanceof Date && right instanceof Date) {
            return ((Date) left).compareTo((Date) right);
        }
        return String.valueOf(left).compareTo(String.valueOf(right));
    }
}
