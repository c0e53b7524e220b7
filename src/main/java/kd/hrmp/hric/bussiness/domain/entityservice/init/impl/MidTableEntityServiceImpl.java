package kd.hrmp.hric.bussiness.domain.entityservice.init.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IMidTableEntityService;

/**
 * Serves mid-table records for a table number given on each call, creating a new
 * HRBaseServiceHelper bound to that table every time, so one instance works for every mid-table.
 */
public class MidTableEntityServiceImpl implements IMidTableEntityService {

    @Override
    public DynamicObject generateEmptyDynamicObject(String midTable) {
        return new HRBaseServiceHelper(midTable).generateEmptyDynamicObject();
    }

    @Override
    public boolean isExists(String midTable, QFilter qFilter) {
        // Counts the rows matching the filter in the named table; any count above zero means they
        // exist.
        return new HRBaseServiceHelper(midTable).count(midTable, qFilter.toArray()) > 0;
    }

    @Override
    public DynamicObject[] getMidTblData(String midTable, QFilter[] qFilters, String select) {
        // The select fields are the last parameter here but are passed first to the helper's query
        // call.
        return new HRBaseServiceHelper(midTable).query(select, qFilters);
    }
}
