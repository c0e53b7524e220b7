// Stand-in for the platform's business data loader: whole objects are loaded, the select list is not needed.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    /**
     * Here selectProperties and orderBy are ignored and rows come in store order, unlike the
     * platform loader, which sorts by orderBy.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return EntityStore.load(MetadataServiceHelper.getDataEntityType(entityName), filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy,
                                       int pageIndex, int pageSize) {
        List<DynamicObject> rows = EntityStore.load(MetadataServiceHelper.getDataEntityType(entityName), filters);
        int from = Math.min(pageIndex * pageSize, rows.size());
        return rows.subList(from, Math.min(from + pageSize, rows.size())).toArray(new DynamicObject[0]);
    }
}
