/*
 * Declares the mid-table domain operations: generating tables from a template, clearing rows by
 * filter, syncing and validating incoming rows for a plan, mid-table and batch, updating
 * business-table status for a signing task, and reading rows by field filters. ServiceFactory
 * builds its implementation only after the entity services are registered.
 */
package kd.hrmp.hric.bussiness.domain.init;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hric.bussiness.service.task.handle.MidTableHandleInfo;
import kd.hrmp.hric.common.bean.bo.ExecTaskCallbackBo;

/**
 * 中间表（缓存表）领域服务
 */
public interface IMidTableDomainService {

    List<String> generate(DynamicObject dynamicObject);

    Integer clearData(String midTableNumber, QFilter[] qFilters);

    boolean batchUpdateBizTableStatusForSignTask(Long taskId, ExecTaskCallbackBo execTaskCallbackBo,
                                                 List<MidTableHandleInfo> subTaskHandleInfoList);

    void syncMidTableData(String planNumber, String midTableNumber, String batchNumber,
                          List<Map<String, Object>> dataList, String hricSourceSys);

    void syncMidTableValidate(String planNumber, String midTableNumber, String batchNumber,
                              List<Map<String, Object>> dataList, String hricSourceSys);

    /**
     * Takes two maps from a field to its allowed values, one for business fields and one for
     * initialization fields, plus the execution task id and the fields to load.
     */
    DynamicObject[] getMidTblWithSpecifyParam(Map<String, Set<Object>> fieldFilterMap,
                                              Map<String, Set<Object>> initFieldFilterMap,
                                              Long execTaskId, Set<String> selectFieldSet);

    String getMidTableDataStatusCheckResult(String midTableName, Object[] primaryKeyValues);
}
