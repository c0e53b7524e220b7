// Stand-in for the platform's text field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TextProp extends DynamicProperty {

    public TextProp() {
        super(String.class, "varchar(255)");
    }
}
