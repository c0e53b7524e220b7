// Stand-in for the platform's entry field: rows in a table of their own.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {

    private final DynamicObjectType itemType;

    public EntryProp(DynamicObjectType itemType) {
        super(DynamicObjectCollection.class, null);
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
