/*
 * Reads one source-system record by filters, or checks whether any source-system record matches a
 * single filter.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.init;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 来源系统
 */
public interface ISourceSysEntityService {

    DynamicObject queryOne(String select, QFilter[] qFilters);

    boolean isExists(QFilter qFilter);
}
