// Stand-in for the HR platform's business-side init service: runs the asked method and answers on the callback queue.
package kd.hr.hbp.business.init;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.id.ID;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.init.InitInParam;
import kd.hr.hbp.common.init.InitOutParam;

public abstract class AbstractInitDomainDataService implements MessageConsumer {

    private InitInParam initInParam;
    private final InitOutParam initOutParam = new InitOutParam();

    @Override
    public void onMessage(Object body, String messageId, boolean resend, MessageAcker acker) {
        initInParam = JSON.parseObject((String) body, InitInParam.class);
        initOutParam.setExecTaskId(initInParam.getExecTaskId());
        initOutParam.setBatchNumber(initInParam.getBatchNumber());
        try {
            getClass().getMethod(initInParam.getMethod()).invoke(this);
        } catch (Exception e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            initOutParam.setSuccess(false);
            initOutParam.addExtendInfo("errorMsg", cause.getMessage());
        }
        MessagePublisher publisher = MQFactory.get().createSimplePublisher("hrmp", "hric_init_callback_queue");
        try {
            publisher.publishInDbTranscation(DBRoute.of("hric"), JSON.toJSONString(initOutParam));
        } finally {
            publisher.close();
        }
        acker.ack(messageId);
    }

    public InitInParam getInitInParam() {
        return initInParam;
    }

    public InitOutParam getInitOutParam() {
        return initOutParam;
    }

    public void changeSuccessStatus() {
        reportRowsInScope();
    }

    public void changeProcessingStatus() {
        reportRowsInScope();
    }

    public void changeValidatedStatus() {
        reportRowsInScope();
    }

    private void reportRowsInScope() {
        for (DynamicObject row : getRowsInScope()) {
            initOutParam.addSuccessMsg(row.getLong("id"), "", "");
        }
    }

    private DynamicObject[] getRowsInScope() {
        return new HRBaseServiceHelper(initInParam.getMidTableNumber())
                .query("", QFilter.fromSerializedString(initInParam.getQFilter()).toArray());
    }

    public List<QFilter> getRollbackQFilters() {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("initbatch", "=", initInParam.getBatchNumber()));
        return filters;
    }

    public Map<String, Object> getInfoWithDynamicObject() {
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(initInParam.getEntityNumber());
        List<DynamicObject> data = new ArrayList<>();
        HashMap<Long, HashSet<Long>> idMapping = new HashMap<>();
        for (DynamicObject row : getRowsInScope()) {
            DynamicObject dataObject = new DynamicObject(entityType);
            dataObject.set("id", ID.genLongId());
            for (IDataEntityProperty prop : entityType.getProperties()) {
                String name = prop.getName();
                if ("id".equals(name) || prop instanceof EntryProp || prop instanceof MulBasedataProp
                        || row.getDataEntityType().getProperty(name) == null) {
                    continue;
                }
                Object value = row.get(name);
                if (prop instanceof BasedataProp) {
                    value = new HRBaseServiceHelper(((BasedataProp) prop).getBaseEntityId())
                            .queryOne("id", new QFilter("number", "=", value).toArray());
                }
                dataObject.set(name, value);
            }
            if (entityType.getProperty("initbatch") != null) {
                dataObject.set("initbatch", initInParam.getBatchNumber());
            }
            data.add(dataObject);
            idMapping.computeIfAbsent(dataObject.getLong("id"), id -> new HashSet<>()).add(row.getLong("id"));
        }
        Map<String, Object> info = new HashMap<>();
        info.put("data", data);
        info.put("idmapping", idMapping);
        return info;
    }
}
