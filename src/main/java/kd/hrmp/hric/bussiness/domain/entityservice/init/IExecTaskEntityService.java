/*
 * Looks up one execution-task record by its id, loading only the selected fields.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.init;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 执行任务
 */
public interface IExecTaskEntityService {

    DynamicObject query(String select, Long id);
}
