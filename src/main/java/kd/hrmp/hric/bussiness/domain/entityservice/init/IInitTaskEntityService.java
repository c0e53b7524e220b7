/*
 * Reads a single initialization-task record that matches the given filters, with only the selected
 * fields.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.init;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 初始化任务
 */
public interface IInitTaskEntityService {

    DynamicObject queryOne(String select, QFilter[] qFilters);
}
