// Stand-in for the platform's long field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LongProp extends DynamicProperty {

    public LongProp() {
        super(Long.class, "bigint");
    }
}
