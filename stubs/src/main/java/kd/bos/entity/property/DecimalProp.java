// Stand-in for the platform's decimal field.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty {

    public DecimalProp() {
        super(BigDecimal.class, "decimal(23,10)");
    }
}
