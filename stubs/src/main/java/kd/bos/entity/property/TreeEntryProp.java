// Stand-in for the platform's tree entry field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class TreeEntryProp extends EntryProp {

    public TreeEntryProp(DynamicObjectType itemType) {
        super(itemType);
    }
}
