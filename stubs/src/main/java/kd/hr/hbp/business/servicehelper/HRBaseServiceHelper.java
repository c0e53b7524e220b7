// Stand-in for the HR platform's entity service helper.
package kd.hr.hbp.business.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    private MainEntityType type() {
        return MetadataServiceHelper.getDataEntityType(entityName);
    }

    /**
     * Here selectProperties is ignored and every property is loaded, whereas the platform helper
     * fills only the selected properties.
     */
    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return EntityStore.load(type(), filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOne(String selectProperties, QFilter[] filters) {
        List<DynamicObject> rows = EntityStore.load(type(), filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public int count(String entityName, QFilter[] filters) {
        return EntityStore.load(MetadataServiceHelper.getDataEntityType(entityName), filters).size();
    }

    public int deleteByFilter(QFilter[] filters) {
        List<DynamicObject> rows = EntityStore.load(type(), filters);
        rows.forEach(row -> EntityStore.delete(type(), row.getLong("id")));
        return rows.size();
    }

    public void save(DynamicObject[] dataEntities) {
        EntityStore.save(dataEntities);
    }

    public void update(DynamicObject[] dataEntities) {
        EntityStore.save(dataEntities);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(type());
    }
}
