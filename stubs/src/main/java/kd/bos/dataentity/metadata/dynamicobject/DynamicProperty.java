// Stand-in for the platform's property base: name, column alias, caption, value type and column type.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private final Class<?> propertyType;
    private final String dbType;
    private String name;
    private String alias;
    private String caption;

    protected DynamicProperty(Class<?> propertyType, String dbType) {
        this.propertyType = propertyType;
        this.dbType = dbType;
    }

    public DynamicProperty init(String name, String alias, String caption) {
        this.name = name;
        this.alias = alias;
        this.caption = caption;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(caption == null ? name : caption);
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    public String getDbType() {
        return dbType;
    }
}
