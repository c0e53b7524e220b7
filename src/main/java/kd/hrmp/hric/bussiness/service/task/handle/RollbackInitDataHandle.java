/*
 * Handle that rolls back initialized data with the ROLLBACK operation and can limit it to rows the
 * user selected. When the handle info holds selected ids, three overrides use them together:
 * buildTask records them on the task, getInitInParam flags the call with isSelected, and
 * getQFilters restricts the query to those ids. With no selection each override returns the parent
 * result unchanged. Finding no data raises an error that names the rows a rollback expects.
 */
package kd.hrmp.hric.bussiness.service.task.handle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.init.InitInParam;
import kd.hrmp.hric.common.OperateEnum;
import kd.hrmp.hric.common.exception.KDHricException;
import kd.hrmp.hric.common.util.ConvertUtils;

public class RollbackInitDataHandle extends AbstractChangeStatusHandle {
    private static final Log LOG = LogFactory.getLog(RollbackInitDataHandle.class);

    public RollbackInitDataHandle(MidTableHandleInfo handleInfo) {
        super(handleInfo);
        handleInfo.setHandleStatusList(OperateEnum.ROLLBACK.getHandleStatusList());
    }

    @Override
    protected String getNeedHandleDesc() {
        return ResManager.loadKDString("同步成功和更新为已验证成功", "RollbackInitDataHandle_0",
                "hrmp-hric-business");
    }

    @Override
    protected String getOperateType() {
        return OperateEnum.ROLLBACK.getOperateType();
    }

    @Override
    protected String getHandleDesc() {
        return ResManager.loadKDString("数据回滚", "RollbackInitDataHandle_1",
                "hrmp-hric-business");
    }

    @Override
    protected void handleNoDataCase() {
        // The message inserts getNeedHandleDesc, so it names the states a rollback needs rather
        // than the generic description.
        throw new KDHricException(
                ResManager.loadKDString("暂无{0}的数据。", "RollbackInitDataHandle_2",
                        "hrmp-hric-business", getNeedHandleDesc()));
    }

    @Override
    public DynamicObject buildTask(int count, long startId, long endId, QFilter qFilter, long parentTaskId, Integer batchAmount) {
        DynamicObject execTask = super.buildTask(count, startId, endId, qFilter, parentTaskId, batchAmount);
        List<Long> selectedIdList = getHandleInfo().getSelectedIdList();
        if (!CollectionUtils.isEmpty(selectedIdList)) {
            // The selected ids are saved as one string built with a comma separator, for example
            // ids 5 and 9 give "5,9".
            execTask.set("midtableids", ConvertUtils.convertLongIdSetToString(selectedIdList, ","));
        }
        return execTask;
    }

    @Override
    protected InitInParam getInitInParam(OperateEnum operate, DynamicObject execTask) {
        InitInParam initInParam = super.getInitInParam(operate, execTask);
        List<Long> selectedIdList = getHandleInfo().getSelectedIdList();
        if (!CollectionUtils.isEmpty(selectedIdList)) {
            Map<String, Object> otherMap = new HashMap<>();
            // Only a flag is added here; the selected ids themselves are not put into the
            // parameter.
            otherMap.put("isSelected", true);
            initInParam.setOther(otherMap);
        }
        return initInParam;
    }

    @Override
    protected QFilter[] getQFilters() {
        // The base filter is copied first, so the id condition lands only in the returned array
        // and not in the filter that getQFilter hands to other callers.
        QFilter qFilter = super.getQFilter().copy();
        andRollbackSelectQFilter(qFilter);
        return qFilter.toArray();
    }

    private void andRollbackSelectQFilter(QFilter qFilter) {
        List<Long> selectedIdList = getHandleInfo().getSelectedIdList();
        // A null or empty selection adds no condition, so the whole filtered range is rolled back.
        if (!CollectionUtils.isEmpty(selectedIdList)) {
            qFilter.and(new QFilter("id", "in", selectedIdList));
        }
    }
}
