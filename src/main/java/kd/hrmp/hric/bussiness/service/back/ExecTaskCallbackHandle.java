/*
 * Handles a business service's reply for one execution task. It sets the operation's success
 * status on the task's mid-table rows, marks the task finished, and, for a sub-task, finishes the
 * parent once no sibling is still running. The progress cache is cleared directly when a top-level
 * task or the last sub-task finishes. For every sub-task a pending ExecTaskCacheHandle is also
 * queued, which the caller takes through getExecTaskCacheHandleList.
 */
package kd.hrmp.hric.bussiness.service.back;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.init.InitOutParam;
import kd.hrmp.hric.bussiness.service.processing.InitProcessingCacheService;
import kd.hrmp.hric.common.OperateEnum;

/**
 * 执行任务回调：更新中间表状态和任务状态
 */
public class ExecTaskCallbackHandle implements ICallbackHandle {

    private static final Log LOG = LogFactory.getLog(ExecTaskCallbackHandle.class);

    private static final String EXEC_TASK = "hric_exectask";

    private InitOutParam initOutParam;

    /**
     * Filled by handle, one entry per sub-task callback, and read by the caller afterwards.
     */
    private List<ExecTaskCacheHandle> execTaskCacheHandleList = Lists.newArrayList();

    public ExecTaskCallbackHandle(InitOutParam initOutParam) {
        this.initOutParam = initOutParam;
    }

    @Override
    public boolean handle() {
        HRBaseServiceHelper execTaskHelper = new HRBaseServiceHelper(EXEC_TASK);
        DynamicObject execTask = execTaskHelper.queryOne("id, pid, batchnumber, operatetype, taskinfo, datacount, taskstatus",
                new QFilter("id", "=", initOutParam.getExecTaskId()).toArray());
        // The task's operatetype string is mapped back to the enum; only INITCHECK skips the bulk
        // status update.
        OperateEnum operate = OperateEnum.getOperateEnumByOperateType(execTask.getString("operatetype"));
        // 初始化校验线程已逐行写入校验结果
        if (operate != OperateEnum.INITCHECK) {
            changeMidTableStatus(execTask, operate);
        }

        // C marks the task done; B is the running status counted below.
        execTask.set("taskstatus", "C");
        execTaskHelper.save(new DynamicObject[]{execTask});

        long batchNumber = execTask.getLong("batchnumber");
        long pid = execTask.getLong("pid");
        // pid 0 marks a top-level task with no siblings, so its progress cache is simply cleared.
        if (pid == 0L) {
            new InitProcessingCacheService().clearCache(batchNumber);
            return true;
        }
        execTaskCacheHandleList.add(new ExecTaskCacheHandle(batchNumber, execTask.getLong("datacount")));
        // Counts siblings still in B; the current task was saved as C just before, so it is not
        // counted.
        int runningCount = execTaskHelper.count(EXEC_TASK, new QFilter("pid", "=", pid).and("taskstatus", "=", "B").toArray());
        if (runningCount == 0) {
            DynamicObject parentTask = execTaskHelper.queryOne("id, taskstatus", new QFilter("id", "=", pid).toArray());
            if (parentTask != null) {
                parentTask.set("taskstatus", "C");
                execTaskHelper.save(new DynamicObject[]{parentTask});
            }
            // Cleared by batchNumber, the same key InitProcessingCacheService uses to find the
            // batch's running task.
            new InitProcessingCacheService().clearCache(batchNumber);
            LOG.info("all sub exec tasks finished, pid: {}", pid);
        }
        return true;
    }

    private void changeMidTableStatus(DynamicObject execTask, OperateEnum operate) {
        JSONObject taskInfo = JSON.parseObject(execTask.getString("taskinfo"));
        String midTableNumber = taskInfo.getString("midTableNumber");
        // The taskinfo JSON carries the mid-table number and a serialized QFilter that bounds the
        // rows this task covered.
        QFilter qFilter = QFilter.fromSerializedString(taskInfo.getString("qfilter"));
        HRBaseServiceHelper midTableHelper = new HRBaseServiceHelper(midTableNumber);
        DynamicObject[] midDys = midTableHelper.query("id, initstatus", qFilter.toArray());

        // 业务侧返回了成功的中间表id时只更新这些数据，否则更新任务范围内的全部数据
        Set<Long> successMidIds = getSuccessMidIds();
        // For example, if the task range holds ids 1 to 5 and the reply lists midId 2 and 4, only
        // those two get the success status; with no success messages all five are updated.
        DynamicObject[] changeDys = successMidIds.isEmpty() ? midDys
                : Arrays.stream(midDys).filter(dy -> successMidIds.contains(dy.getLong("id"))).toArray(DynamicObject[]::new);
        for (DynamicObject dy : changeDys) {
            dy.set("initstatus", operate.getSuccessStatus());
        }
        midTableHelper.save(changeDys);
        LOG.info("callback change mid table status, execTaskId: {}, midTable: {}, count: {}",
                execTask.getLong("id"), midTableNumber, changeDys.length);
    }

    /**
     * Every success message must carry a numeric midId.
     */
    private Set<Long> getSuccessMidIds() {
        // 经过JSON后id可能是Integer或Long
        return initOutParam.getSuccessMsgList().stream()
                .map(successMsg -> ((Number) successMsg.get("midId")).longValue())
                .collect(Collectors.toSet());
    }

    @Override
    public List<ExecTaskCacheHandle> getExecTaskCacheHandleList() {
        return execTaskCacheHandleList;
    }
}
