// Stand-in for the platform's main entity type.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name, String alias) {
        super(name, alias);
    }
}
