/*
 * Base for handles that hand a status change of a task's middle-table rows to the business side
 * over a message queue; the outcome is written back later by a callback. doHandle counts the rows
 * the filters select and only logs when there are none. Otherwise it saves one running execution
 * task that covers all of them and then publishes a message carrying that task's id and filter.
 * Subclasses supply the description and the operation type.
 */
package kd.hrmp.hric.bussiness.service.task.handle;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.util.JSONUtils;
import kd.hr.hbp.common.init.InitInParam;
import kd.hrmp.hric.bussiness.service.InitMidTableServiceHelper;
import kd.hrmp.hric.common.OperateEnum;

/**
 * 修改业务表状态：发消息给业务侧处理，结果由回调更新
 */
public abstract class AbstractChangeStatusHandle extends AbstractInitHandle {

    private static final Log LOG = LogFactory.getLog(AbstractChangeStatusHandle.class);

    public AbstractChangeStatusHandle(MidTableHandleInfo handleInfo) {
        super(handleInfo);
    }

    protected abstract String getHandleDesc();

    /**
     * Called when the filters select no rows; it only logs, so no execution task is saved and no
     * message is sent.
     */
    protected void handleNoDataCase() {
        LOG.info(ResManager.loadKDString("任务（Id：{}）暂无{}数据，无需处理。", "AbstractChangeStatusHandle_0",
                "hrmp-hric-business"), getHandleInfo().getTaskId(), getNeedHandleDesc());
    }

    /**
     * Subclasses may override this to change the rows. doHandle both counts with these filters and
     * stores their conjunction on the execution task, so the count and the message describe the
     * same rows.
     */
    protected QFilter[] getQFilters() {
        return getQFilter().toArray();
    }

    @Override
    protected void doHandle() {
        LOG.info("{} taskId: {}, midTable: {}", getHandleDesc(), getHandleInfo().getTaskId(), getMidTableNumber());
        QFilter[] qFilters = getQFilters();
        int count = InitMidTableServiceHelper.queryCount(getMidTableNumber(), qFilters);
        if (count == 0) {
            handleNoDataCase();
            return;
        }
        // One execution task for the whole set: it holds the row count, zero start and end ids,
        // parent id 0 so it is a top-level task, and no batch amount.
        DynamicObject execTask = buildTask(count, 0L, 0L, combine(qFilters), 0L, null);
        // The task is saved with the running status before the message goes out, so the callback
        // can find it by the id the message carries.
        startTask(Lists.newArrayList(execTask));

        InitInParam initInParam = getInitInParam(OperateEnum.getOperateEnumByOperateType(getOperateType()), execTask);
        // The queue name comes from the entity's config loaded in init; when no config row exists,
        // init supplies an empty object.
        MessagePublisher publisher = MQFactory.get().createSimplePublisher("hrmp", getMicConfig().getString("queue"));
        try {
            // Publishing is bound to a database transaction on the hric application's route.
            publisher.publishInDbTranscation(AppMetadataCache.getAppInfo("hric").getDbRoute(), JSONUtils.toString(initInParam));
        } finally {
            // Closing in finally releases the publisher even when publishing throws.
            publisher.close();
        }
    }

    protected InitInParam getInitInParam(OperateEnum operate, DynamicObject execTask) {
        InitInParam initInParam = new InitInParam();
        initInParam.setExecTaskId(execTask.getLong("id"));
        initInParam.setBatchNumber(getHandleInfo().getTaskId());
        initInParam.setEntityNumber(getEntityNumber());
        initInParam.setMidTableNumber(getMidTableNumber());
        initInParam.setMethod(operate.getOperateType());
        // The filter is read back from the task's stored taskinfo JSON, so the message carries the
        // serialized filter that was saved on the task.
        initInParam.setQFilter(JSON.parseObject(execTask.getString("taskinfo")).getString("qfilter"));
        return initInParam;
    }

    /**
     * Folds the filters into one AND condition: filters [a, b, c] give a copy of a with b and c
     * added. The and calls are applied to the copy rather than to qFilters[0]. An empty array
     * throws ArrayIndexOutOfBoundsException.
     */
    private QFilter combine(QFilter[] qFilters) {
        QFilter qFilter = qFilters[0].copy();
        for (int i = 1; i < qFilters.length; i++) {
            qFilter.and(qFilters[i]);
        }
        return qFilter;
    }
}
