// Stand-in for the platform's time field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TimeProp extends DynamicProperty {

    public TimeProp() {
        super(Integer.class, "int");
    }
}
