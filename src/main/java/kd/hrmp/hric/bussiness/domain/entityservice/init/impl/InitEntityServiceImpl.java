/*
 * Implements the five lookup interfaces for one entity fixed at construction, so ServiceFactory
 * can register one instance per entity number. Every call builds a fresh HRBaseServiceHelper for
 * that entity and hands the query to it, so no helper state carries over between calls.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.init.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IExecTaskEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IInitPlanEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IInitTaskEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IInitTempEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.ISourceSysEntityService;

/**
 * 初始化中心实体的通用查询，按实体标识构建
 */
public class InitEntityServiceImpl implements IInitTempEntityService, IInitTaskEntityService, IInitPlanEntityService,
        IExecTaskEntityService, ISourceSysEntityService {

    private final String entityNumber;

    public InitEntityServiceImpl(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    @Override
    public boolean isExists(QFilter qFilter) {
        // Existence means a count above zero; the single filter is wrapped into an array for the
        // count call.
        return getServiceHelper().count(entityNumber, qFilter.toArray()) > 0;
    }

    @Override
    public DynamicObject queryOne(String select, QFilter[] qFilters) {
        return getServiceHelper().queryOne(select, qFilters);
    }

    @Override
    public DynamicObject query(String select, Long id) {
        // Reads by primary key, turning the id into an equals filter on the id field.
        return getServiceHelper().queryOne(select, new QFilter("id", QCP.equals, id).toArray());
    }

    private HRBaseServiceHelper getServiceHelper() {
        return new HRBaseServiceHelper(entityNumber);
    }
}
