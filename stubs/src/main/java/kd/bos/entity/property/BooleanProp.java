// Stand-in for the platform's boolean field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BooleanProp extends DynamicProperty {

    public BooleanProp() {
        super(Boolean.class, "boolean");
    }
}
