/*
 * Reads the option keys of a combo property into a new, ordered, modifiable set; passing any other
 * property type throws ClassCastException.
 */
package kd.hrmp.hric.common.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.ComboProp;

public class ControlUtils {

    /**
     * 获取下拉字段的全部选项值
     */
    public static Set<String> getComboValueSet(IDataEntityProperty comboProp) {
        return new LinkedHashSet<>(((ComboProp) comboProp).getComboItems().keySet());
    }
}
