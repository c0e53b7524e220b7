// Stand-in for the platform's large text field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LargeTextProp extends DynamicProperty {

    public LargeTextProp() {
        super(String.class, "varchar");
    }
}
