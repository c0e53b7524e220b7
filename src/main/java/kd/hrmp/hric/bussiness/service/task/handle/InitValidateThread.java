/*
 * Runnable that validates one page of mid-table rows for an initialization task and reports the
 * outcome on the hric_init_callback_queue message queue. startTask reads the page's filter and id
 * range from the task's taskinfo JSON, passes the rows to the validation helper and publishes a
 * success message. On any exception it marks the surrounding transaction for rollback and
 * publishes a failure message that carries the error text in a separate transaction.
 */
package kd.hrmp.hric.bussiness.service.task.handle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.util.JSONUtils;
import kd.hr.hbp.common.init.InitOutParam;
import kd.hrmp.hric.bussiness.service.InitMidTableServiceHelper;
import kd.hrmp.hric.bussiness.service.InitValidateServiceHelper;
import kd.hrmp.hric.common.util.HricDynamicObjectUtils;

public class InitValidateThread implements Runnable {

    private static final Log LOG = LogFactory.getLog(InitValidateThread.class);

    private InitValidateServiceHelper initValidateServiceHelper;

    private DynamicObject execTask;

    public InitValidateThread(DynamicObject execTask, InitValidateServiceHelper initValidateServiceHelper) {
        this.execTask = execTask;
        this.initValidateServiceHelper = initValidateServiceHelper;
    }

    @Override
    public void run() {
        startTask(execTask);
    }

    public void startTask(DynamicObject execTask) {

        LOG.info(ResManager.loadKDString("初始化校验线程（事务Id：{}）启动", "InitValidateThread_0",
                "hrmp-hric-business"), execTask.getLong("id"));
        // The transaction and publisher are created before the try, so the finally block closes
        // both even on the early return.
        TXHandle required = TX.required();
        Long execTaskId = execTask.getLong("id");
        MessagePublisher pub = MQFactory.get().createSimplePublisher("hrmp", "hric_init_callback_queue");
        try {
            long pidId = execTask.getLong("pid");
            // A pid of 0 marks a task without a parent, like the whole-range task built with
            // parent id 0, so it has no page to validate and no message is published.
            if (pidId == 0) {
                return;
            }
            DynamicObject[] dys = getDynamicObjects(execTask, initValidateServiceHelper.getMidTableNumber());
            initValidateServiceHelper.handleData(execTaskId, dys);
            InitOutParam initOutParam = new InitOutParam();
            initOutParam.setExecTaskId(execTaskId);
            initOutParam.setBatchNumber(initValidateServiceHelper.getTaskID());
            // The success message carries the task id and the helper's batch number and is
            // published through the database transaction on the hric app's route.
            pub.publishInDbTranscation(AppMetadataCache.getAppInfo("hric").getDbRoute(), JSONUtils.toString(initOutParam));
        } catch (Exception ex) {
            // The rollback mark discards the validation work in the outer transaction, so the
            // failure message goes out in a transaction of its own.
            required.markRollback();
            LOG.error(ex);
            handleException(execTaskId, pub, ex);
        } finally {
            required.close();
            pub.close();
        }
    }

    private void handleException(Long execTaskId, MessagePublisher pub, Exception ex) {
        InitOutParam initOutParam = new InitOutParam();
        initOutParam.setExecTaskId(execTaskId);
        initOutParam.setBatchNumber(initValidateServiceHelper.getTaskID());
        initOutParam.setSuccess(false);
        initOutParam.addExtendInfo("errorMsg", ex.getMessage());
        // requiresNew opens a transaction independent of the one being rolled back; if publishing
        // fails here too, the error is only logged, so run still returns normally.
        TXHandle req = TX.requiresNew();
        try {
            pub.publishInDbTranscation(AppMetadataCache.getAppInfo("hric").getDbRoute(), JSONUtils.toString(initOutParam));
        } catch (Exception e) {
            req.markRollback();
            LOG.error(e);
        }finally {
            req.close();
        }
    }

    private DynamicObject[] getDynamicObjects(DynamicObject execTask, String midTableNumber) {
        JSONObject jsonObject = JSON.parseObject(execTask.getString("taskinfo"));
        QFilter qFilter = QFilter.fromSerializedString(jsonObject.getString("qfilter"));
        Long endId = jsonObject.getLong("endId");
        Long startId = jsonObject.getLong("startId");
        // Both id bounds are inclusive: startId 1001 and endId 2000 select rows with ids 1001
        // through 2000 that also match the serialized filter.
        QFilter[] filters = {qFilter.and(new QFilter("id", ">=", startId)).and("id", "<=", endId)};
        LOG.info("InitValidate: middle table field： [{}]", HricDynamicObjectUtils.getFieldByPage(midTableNumber));
        return InitMidTableServiceHelper.queryPageCollection(midTableNumber, filters);
    }
}
