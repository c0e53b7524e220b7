/*
 * Base for the handles that act on one task's middle-table rows. handle first runs init, which
 * finds the target entity through the middle table's template and loads that entity's config, and
 * then runs the subclass's doHandle. A task that lists sub-tasks is instead processed sub-task by
 * sub-task, using the same handle instance. The state they share is the current handle info plus
 * the entity number and config that init sets, so buildTask, getEntityNumber and getMicConfig have
 * those values only after init has run for the current task.
 */
package kd.hrmp.hric.bussiness.service.task.handle;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hric.bussiness.service.InitMidTableServiceHelper;
import kd.hrmp.hric.bussiness.service.InitTemplateServiceHelper;

public abstract class AbstractInitHandle {

    private static final Log LOG = LogFactory.getLog(AbstractInitHandle.class);

    /**
     * Swapped to each sub-task while handle walks a sign task and restored afterwards, so every
     * getter reads the task being processed.
     */
    private MidTableHandleInfo handleInfo;

    /**
     * Null until init runs. init overwrites this field and micConfig for each sub-task, so after a
     * sign task they hold the last sub-task's values.
     */
    private String entityNumber;

    private DynamicObject micConfig;

    public AbstractInitHandle(MidTableHandleInfo handleInfo) {
        this.handleInfo = handleInfo;
    }

    /**
     * Returns true whenever it completes; failures surface as exceptions. Because it recurses, a
     * sub-task that has its own sub-tasks is walked the same way.
     */
    public boolean handle() {
        List<MidTableHandleInfo> subTaskHandleInfoList = handleInfo.getSubTaskHandleInfoList();
        if (CollectionUtils.isEmpty(subTaskHandleInfoList)) {
            init();
            doHandle();
            return true;
        }
        // 签署任务：逐个处理子任务的中间表，操作和状态与签署任务一致
        MidTableHandleInfo signHandleInfo = this.handleInfo;
        try {
            for (MidTableHandleInfo subTaskHandleInfo : subTaskHandleInfoList) {
                // Each sub-task gets the sign task's status list, so in every sub-task's middle
                // table only rows in those statuses are selected.
                subTaskHandleInfo.setHandleStatusList(signHandleInfo.getHandleStatusList());
                this.handleInfo = subTaskHandleInfo;
                // This call sees the sub-task as handleInfo, so a sub-task without further
                // sub-tasks takes the init and doHandle branch.
                handle();
            }
        } finally {
            // Restored in finally, so the handle points at the sign task again even when a
            // sub-task throws.
            this.handleInfo = signHandleInfo;
        }
        return true;
    }

    protected void init() {
        DynamicObject template = InitTemplateServiceHelper.getInitTemplateByMidNumber(getMidTableNumber());
        // The entity number is the number of the template's entity object scope.
        this.entityNumber = template.getDynamicObject("entityobjscope").getString("number");
        HRBaseServiceHelper micConfigHelper = new HRBaseServiceHelper("hric_micconfig");
        DynamicObject config = micConfigHelper.queryOne("id, entitynumber, queue, batchamount, batchamountadj",
                new QFilter("entitynumber", "=", entityNumber).toArray());
        // A missing config row becomes an empty object, so after init getMicConfig does not return
        // null, although its fields are then unset.
        this.micConfig = config == null ? micConfigHelper.generateEmptyDynamicObject() : config;
        LOG.info("init handle, taskId: {}, midTable: {}, entity: {}", handleInfo.getTaskId(), getMidTableNumber(), entityNumber);
    }

    protected abstract void doHandle();

    protected abstract String getOperateType();

    /**
     * Counts the same rows that getQFilter selects.
     */
    protected int getCount() {
        return InitMidTableServiceHelper.queryCount(getMidTableNumber(), getQFilter().toArray());
    }

    protected String getNeedHandleDesc() {
        return ResManager.loadKDString("待处理", "AbstractInitHandle_0", "hrmp-hric-business");
    }

    /**
     * Selects the current task's rows whose initstatus is in the handle's status list.
     */
    protected QFilter getQFilter() {
        return new QFilter("hrictaskid", "=", handleInfo.getTaskId())
                .and(new QFilter("initstatus", "in", handleInfo.getHandleStatusList()));
    }

    /**
     * Builds, without saving, an execution task record with a freshly generated id. Its taskinfo
     * JSON records the entity, the middle table, the serialized filter, the id range, the count
     * and the operation type, and getInitInParam later reads the filter back from it.
     */
    public DynamicObject buildTask(int count, long startId, long endId, QFilter qFilter, long parentTaskId, Integer batchAmount) {
        JSONObject taskInfo = new JSONObject();
        taskInfo.put("entityNumber", entityNumber);
        taskInfo.put("midTableNumber", getMidTableNumber());
        taskInfo.put("qfilter", qFilter.toSerializedString());
        taskInfo.put("startId", startId);
        taskInfo.put("endId", endId);
        taskInfo.put("count", count);
        taskInfo.put("operatetype", getOperateType());

        DynamicObject execTask = new HRBaseServiceHelper("hric_exectask").generateEmptyDynamicObject();
        execTask.set("id", ID.genLongId());
        // A parent id of 0 marks a top-level task; awaitParentTask in the tests looks up exactly
        // those.
        execTask.set("pid", parentTaskId);
        // batchnumber holds the task id, and execution tasks are looked up per task through it.
        execTask.set("batchnumber", handleInfo.getTaskId());
        execTask.set("operatetype", getOperateType());
        execTask.set("datacount", count);
        execTask.set("taskinfo", taskInfo.toJSONString());
        return execTask;
    }

    protected void startTask(List<DynamicObject> taskList) {
        // Every task is marked B, the status the tests wait out as running, and all of them are
        // saved in one call.
        taskList.forEach(task -> task.set("taskstatus", "B"));
        new HRBaseServiceHelper("hric_exectask").save(taskList.toArray(new DynamicObject[0]));
    }

    protected String getMidTableNumber() {
        return handleInfo.getMidTableNumber();
    }

    protected String getEntityNumber() {
        return entityNumber;
    }

    protected DynamicObject getMicConfig() {
        return micConfig;
    }

    protected MidTableHandleInfo getHandleInfo() {
        return handleInfo;
    }
}
