// Stand-in for the platform's save service.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;

public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static void save(DynamicObject[] dataEntities) {
        EntityStore.save(dataEntities);
    }
}
