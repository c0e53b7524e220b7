// Stand-in for the platform's basedata field: the referenced object's id is stored.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;

public class BasedataProp extends DynamicProperty {

    private final String baseEntityId;

    public BasedataProp(String baseEntityId) {
        super(DynamicObject.class, "bigint");
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public MainEntityType getComplexType() {
        return MetadataServiceHelper.getDataEntityType(baseEntityId);
    }
}
