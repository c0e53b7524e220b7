/*
 * Drives the initialization check. The base page handler calls distributeTaskSync to split the
 * matching mid-table rows into page tasks, then distributeTaskAsync to hand them to
 * InitValidateServiceHelper. The page list built in the first step is kept in a field and read in
 * the second, so both calls must run in that order on the same instance.
 */
package kd.hrmp.hric.bussiness.service.task.handle;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hrmp.hric.bussiness.service.InitMidTableServiceHelper;
import kd.hrmp.hric.bussiness.service.InitValidateServiceHelper;
import kd.hrmp.hric.common.OperateEnum;
import kd.hrmp.hric.common.bean.TaskInfo;

/**
 * 初始化校验：按页拆分子任务，多线程校验
 */
public class InitCheckHandle extends AbstractInitPageHandle {

    private static final Log LOG = LogFactory.getLog(InitCheckHandle.class);

    private List<DynamicObject> actualPageList = Lists.newArrayList();

    public InitCheckHandle(MidTableHandleInfo handleInfo) {
        super(handleInfo);
        // Replaces the status list with INITCHECK's A, B and C, so rows that were already checked,
        // whether they passed or failed, are checked again.
        handleInfo.setHandleStatusList(OperateEnum.INITCHECK.getHandleStatusList());
    }

    @Override
    protected String getOperateType() {
        return OperateEnum.INITCHECK.getOperateType();
    }

    @Override
    protected void distributeTaskSync(long pageCount, List<DynamicObject> taskList, DynamicObject pTask, List<DynamicObject> actualPageList) {
        for (int i = 0; i < pageCount; i++) {
            // Each page loads only the ids, at page index i with the handler's page size and
            // filter.
            DynamicObject[] pageData = InitMidTableServiceHelper.queryPageCollection(getMidTableNumber(), "id",
                    getQFilter().toArray(), i, getPageSize());
            // An empty page creates no task, so actualPageList can hold fewer entries than
            // pageCount.
            if (pageData.length == 0) {
                continue;
            }
            // The page's id bounds come from its first and last rows; for example, rows with ids
            // 101 to 150 give startId 101 and endId 150.
            long startId = pageData[0].getLong("id");
            long endId = pageData[pageData.length - 1].getLong("id");
            DynamicObject pageTask = buildTask(pageData.length, startId, endId, getQFilter(), pTask.getLong("id"), getPageSize());
            taskList.add(pageTask);
            // Each page task goes into both lists: taskList back to the caller, and actualPageList
            // for the async step.
            actualPageList.add(pageTask);
        }
        this.actualPageList = actualPageList;
        LOG.info("init check task: {}, pages: {}", pTask.getLong("id"), actualPageList.size());
    }

    @Override
    protected void distributeTaskAsync(DynamicObject pTask) {
        // The parent task's taskinfo JSON is parsed into TaskInfo, giving the validator the entity
        // and mid-table numbers.
        TaskInfo taskInfo = JSON.parseObject(pTask.getString("taskinfo"), TaskInfo.class);
        InitValidateServiceHelper.executeExecTask(getHandleInfo().getTaskId(), taskInfo, actualPageList);
    }
}
