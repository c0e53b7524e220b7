// Stand-in for the platform's entry collection.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final DynamicObjectType itemType;

    public DynamicObjectCollection(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public DynamicObject addNew() {
        DynamicObject item = new DynamicObject(itemType);
        add(item);
        return item;
    }
}
