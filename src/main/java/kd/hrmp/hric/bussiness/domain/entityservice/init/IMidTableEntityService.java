/*
 * Works on a mid-table whose number is given on each call: it creates a blank record, checks
 * whether matching rows exist, and reads matching rows with the chosen fields.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.init;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 中间表（缓存表）
 */
public interface IMidTableEntityService {

    DynamicObject generateEmptyDynamicObject(String midTable);

    boolean isExists(String midTable, QFilter qFilter);

    DynamicObject[] getMidTblData(String midTable, QFilter[] qFilters, String select);
}
