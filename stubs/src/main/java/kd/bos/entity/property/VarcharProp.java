// Stand-in for the platform's varchar field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class VarcharProp extends DynamicProperty {

    public VarcharProp() {
        super(String.class, "varchar(255)");
    }
}
