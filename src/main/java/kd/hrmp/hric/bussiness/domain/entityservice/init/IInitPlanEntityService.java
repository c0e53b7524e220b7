/*
 * Reads a single initialization-plan record that matches the given filters, with only the selected
 * fields.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.init;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 初始化计划
 */
public interface IInitPlanEntityService {

    DynamicObject queryOne(String select, QFilter[] qFilters);
}
