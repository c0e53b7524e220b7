/*
 * Consumes asynchronous callback messages whose JSON body is an InitOutParam and turns them into
 * execution-task updates. onMessage parses the body and takes a distributed lock per account and
 * batch number, so callbacks of one batch are handled one at a time. It then runs doHandle and
 * acks or discards the message based on the result. A failed callback, or one whose result cannot
 * be stored, is written to the execution task through handleBizException and acked. A successful
 * one is stored and passed, inside a transaction, to a handler from CallbackHandleFactory. The
 * cache entry keyed transaction_detail_sign plus batch number is removed once a result is stored,
 * and set to 0 when the task is ended.
 */
package kd.hrmp.hric.bussiness.service.mq;

import java.io.IOException;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QFilter;
import kd.bos.util.JSONUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.init.InitOutParam;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.service.InitExecTaskServiceHelper;
import kd.hrmp.hric.bussiness.service.InitTaskServiceHelper;
import kd.hrmp.hric.bussiness.service.back.CallbackHandleFactory;
import kd.hrmp.hric.bussiness.service.back.ICallbackHandle;
import kd.hrmp.hric.common.util.HricCacheUtils;
import kd.hrmp.hric.common.util.HricDynamicObjectUtils;

/**
 * 异步callback消息消费
 */
public class InitResultCallbackConsumer implements MessageConsumer {
    private static Log LOG = LogFactory.getLog(InitResultCallbackConsumer.class);

    @Override
    public void onMessage(Object body, String messageId, boolean resend, MessageAcker acker) {
        InitOutParam initOutParam = parseBody(body);
        if (initOutParam == null) {
            // A body that cannot be parsed is discarded without any task update.
            LOG.error("parseBody Error, discard message, messageId:{}, body:{}", messageId, body);
            acker.discard(messageId);
            return;
        }
        LOG.info("init_processing_message, messageId:{}, resend:{}, execTaskId:{}", messageId, resend, initOutParam.getExecTaskId());
        try (DLock dLock = DLock.create(getDLockKey(initOutParam))) {
            dLock.lock();
            if (!doHandle(initOutParam, acker, messageId, body)) {
                LOG.warn("discard messageId : {}", messageId);
                acker.discard(messageId);
            } else {
                acker.ack(messageId);
            }
        }
    }

    /**
     * Returns true to ack and false to discard. Failures already recorded on the task return true,
     * so they end here. False comes only from a handler that returns false or throws.
     */
    private boolean doHandle(InitOutParam initOutParam, MessageAcker acker, String messageId, Object body) {
        if (!initOutParam.isSuccess()) {
            // 回调响应失败 直接更新任务为（处理失败）
            handleBizException(initOutParam, getBizSubAreaName(initOutParam));
            return true;
        }
        // 保存执行任务结果
        if (!saveRtnMsg(initOutParam, body)) {
            return true;
        }
        // 业务处理
        boolean success = true;
        ICallbackHandle callbackHandle = CallbackHandleFactory.getCallbackHandle(initOutParam);
        // Joins or opens a transaction. A throwing handler marks it for rollback, and the finally
        // block closes it in both cases before any cache refresh.
        TXHandle required = TX.required();
        try {
            return callbackHandle.handle();
        } catch (Throwable ex) {
            LOG.error("handle callback error, messageId: {}", messageId, ex);
            success = false;
            required.markRollback();
            return false;
        } finally {
            required.close();
            //刷缓存
            if (success) {
                callbackHandle.getExecTaskCacheHandleList().forEach(execTaskCacheInfo -> execTaskCacheInfo.refreshCache());
            }
        }
    }

    /**
     * Walks from the task to implitemrel to bizsubarea and returns an empty string at the first
     * missing link, which leaves errorsource blank.
     */
    private String getBizSubAreaName(InitOutParam initOutParam) {
        Long batchNumber = initOutParam.getBatchNumber();
        DynamicObject task = InitTaskServiceHelper.getTask(batchNumber);
        if (task == null) {
            return "";
        }
        DynamicObject implItemRel = task.getDynamicObject("implitemrel");
        if (implItemRel == null) {
            return "";
        }
        DynamicObject bizSubArea = implItemRel.getDynamicObject("bizsubarea");
        if (bizSubArea == null) {
            return "";
        }
        return bizSubArea.getLocaleString("name").getLocaleValue();
    }

    /**
     * Stores the body on the execution task and clears the batch's detail-sign cache entry. On
     * failure, the exception message is first put under errorMsg so handleBizException logs and
     * stores it, with the localized init-center name as error source. The method then returns
     * false, which doHandle treats as finished, so the business handler is skipped.
     */
    private boolean saveRtnMsg(InitOutParam initOutParam, Object body) {
        try {
            Long batchNumber = InitExecTaskServiceHelper.saveRtnMsg(initOutParam.getExecTaskId(), body);
            HricCacheUtils.remove("transaction_detail_sign" + batchNumber);
        } catch (Exception ex) {
            initOutParam.getExtendMap().put("errorMsg", ex.getMessage());
            handleBizException(initOutParam, ResManager.loadKDString("初始化中心", "InitResultCallbackConsumer_1", "hrmp-hric-business"));
            return false;
        }
        return true;
    }

    /**
     * Loads the execution task by the callback's exec task id, writes the trace id and error text
     * to its result, sets status G and the error source, and saves it.
     */
    private void handleBizException(InitOutParam initOutParam, String bizAreaName) {
        LOG.warn(ResManager.loadKDString("业务侧异常。异常信息：“{}”。", "InitResultCallbackConsumer_0", "hrmp-hric-business"), initOutParam.getExtendMap().get("errorMsg"));
        DynamicObject task = new HRBaseServiceHelper("hric_exectask").queryOne("id, taskstatus, result, result_tag, batchnumber,errorsource", new QFilter("id", "=", initOutParam.getExecTaskId()).toArray());
        HricDynamicObjectUtils.setBigText(task, "result", getErrorMsg(initOutParam));
        task.set("taskstatus", "G");
        //任务终结，调用方设定处理数为0
        HricCacheUtils.put("transaction_detail_sign" + task.getLong("batchnumber"), 0L);
        task.set("errorsource", bizAreaName);
        new HRBaseServiceHelper("hric_exectask").save(new DynamicObject[]{task});
    }

    /**
     * Builds text such as traceId:t1, a newline and the errorMsg value. A missing errorMsg is
     * appended as the text null.
     */
    private String getErrorMsg(InitOutParam initOutParam) {
        StringBuilder sb = new StringBuilder().append("traceId:").append(RequestContext.get().getTraceId()).append('\n');
        sb.append((String) initOutParam.getExtendMap().get("errorMsg"));
        return sb.toString();
    }

    /**
     * Combines the account id with the batch number, so callbacks of one batch are serialized
     * while different batches do not block each other.
     */
    protected String getDLockKey(InitOutParam initOutParam) {
        return CacheKeyUtil.getAcctId() + "init_task_handle_callback_" + initOutParam
                .getBatchNumber();
    }

    /**
     * A long body is logged only up to its first 200 characters. Only a JSON parse IOException is
     * caught, and it becomes null.
     */
    private InitOutParam parseBody(Object body) {
        try {
            String content = (String) body;
            if (HRStringUtils.isNotEmpty(content)) {
                int length = 200;
                if (content.length() > length) {
                    LOG.info("message_body_{}", content.substring(0, length));
                } else {
                    LOG.info("message_body_{}", content);
                }
            }
            return JSONUtils.cast(content, InitOutParam.class);
        } catch (IOException ex) {
            LOG.error(ex);
            return null;
        }
    }
}
