// Stand-in for the platform's multi-select basedata field (not stored here).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;

public class MulBasedataProp extends DynamicProperty {

    private final String baseEntityId;

    public MulBasedataProp(String baseEntityId) {
        super(DynamicObjectCollection.class, null);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public MainEntityType getComplexType() {
        return MetadataServiceHelper.getDataEntityType(baseEntityId);
    }
}
