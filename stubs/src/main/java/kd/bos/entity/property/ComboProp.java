// Stand-in for the platform's combo field: item value -> caption.
package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ComboProp extends DynamicProperty {

    private final Map<String, String> comboItems = new LinkedHashMap<>();

    public ComboProp() {
        super(String.class, "varchar(255)");
    }

    public Map<String, String> getComboItems() {
        return comboItems;
    }

    public String getItemByName(String value) {
        return comboItems.get(value);
    }
}
