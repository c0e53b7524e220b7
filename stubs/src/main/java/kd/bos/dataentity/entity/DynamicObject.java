// Stand-in for the platform's data object: values by property name.
package kd.bos.dataentity.entity;

import com.google.common.collect.ImmutableMap;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public class DynamicObject {

    private static final Map<Class<?>, Object> DEFAULT_VALUES = ImmutableMap.of(
            String.class, "", Long.class, 0L, BigDecimal.class, BigDecimal.ZERO, Boolean.class, false);

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object get(String name) {
        IDataEntityProperty prop = property(name);
        Object value = values.get(name);
        if (value == null && prop instanceof EntryProp) {
            value = new DynamicObjectCollection(((EntryProp) prop).getDynamicCollectionItemPropertyType());
            values.put(name, value);
        } else if (value == null && prop instanceof MulBasedataProp) {
            value = new DynamicObjectCollection(null);
            values.put(name, value);
        } else if (value == null) {
            return DEFAULT_VALUES.get(prop.getPropertyType());
        }
        return value;
    }

    public void set(String name, Object value) {
        property(name);
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : String.valueOf(value);
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof String) {
            return ((String) value).isEmpty() ? 0L : Long.parseLong((String) value);
        }
        return value == null ? 0L : ((Number) value).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value : "1".equals(String.valueOf(value)) || "true".equals(value);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public LocaleString getLocaleString(String name) {
        return new LocaleString(getString(name));
    }

    private IDataEntityProperty property(String name) {
        IDataEntityProperty prop = type.getProperty(name);
        if (prop == null) {
            throw new IllegalArgumentException(type.getName() + " has no property " + name);
        }
        return prop;
    }
}
