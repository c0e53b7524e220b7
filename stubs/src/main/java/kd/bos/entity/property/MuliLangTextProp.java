// Stand-in for the platform's multi-language text field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MuliLangTextProp extends DynamicProperty {

    public MuliLangTextProp() {
        super(String.class, "varchar(255)");
    }
}
