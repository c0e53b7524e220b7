// Stand-in for the platform's dynamic entity type: a name, a table and its properties.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {

    private final String name;
    private final String alias;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final Map<String, IDataEntityProperty> propertyMap = new HashMap<>();

    public DynamicObjectType(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    public void registerProperty(IDataEntityProperty property) {
        properties.add(property);
        propertyMap.put(property.getName(), property);
    }

    @Override
    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String name) {
        return propertyMap.get(name);
    }

    @Override
    public IDataEntityProperty findProperty(String name) {
        return propertyMap.get(name);
    }

    @Override
    public String toString() {
        return name + properties.stream().map(IMetadata::getName).collect(Collectors.joining(",", "[", "]"));
    }
}
