/*
 * Mocks the initialization service so its hooks can be driven by configuration. Every lifecycle
 * hook first calls runMockMethod, which uses three settings read in the constructor. It decides
 * whether to run the normal base behavior, copy extend info into the output, call a named method
 * by reflection, or throw. Mocking applies only when the request's method name matches the
 * configured mock method, ignoring case; otherwise every hook behaves as its base version.
 * saveErrorAndCatch is one target for the reflective call: it forces a failing save, swallows the
 * error and still reports every record as a success.
 */
package kd.hrmp.hric.bussiness.service.mq;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.init.AbstractInitDomainDataService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hrmp.hric.bussiness.service.BaseConfigServiceHelper;

import org.apache.commons.lang3.reflect.MethodUtils;

public class HricTestMockBizDemoServiceImpl extends AbstractInitDomainDataService {
    private static final Log LOG = LogFactory.getLog(HricTestMockBizDemoServiceImpl.class);

    private static final String MOCK_EXP_KEY = "mockExpKey";
    private static final String MOCK_EXP_METHOD = "mockExpMethod";
    private static final String MOCK_EXTEND_MSG = "mockExtendMsg";
    private static final String MOCK_MESSAGE_TYPE = "hric$messageType";

    private String mockExpKey;
    private String mockExpMethod;
    private String mockExtendMsg;

    /**
     * Settings are read once per instance, so a changed setting only affects instances created
     * afterwards.
     */
    public HricTestMockBizDemoServiceImpl() {
        this.mockExpKey = BaseConfigServiceHelper.get(MOCK_EXP_KEY);
        this.mockExpMethod = BaseConfigServiceHelper.get(MOCK_EXP_METHOD);
        this.mockExtendMsg = BaseConfigServiceHelper.get(MOCK_EXTEND_MSG);
    }

    @Override
    public void changeSuccessStatus() {
        if (runMockMethod()){
            super.changeSuccessStatus();
        }
    }
    @Override
    public void changeProcessingStatus() {
        if (runMockMethod()){
            super.changeProcessingStatus();
        }
    }

    @Override
    public void changeValidatedStatus() {
        if (runMockMethod()){
            super.changeValidatedStatus();
        }
    }

    /**
     * Deletes the rows of the request's entity that match the rollback filters, but only when
     * runMockMethod lets the normal behavior run.
     */
    public void rollback() {
        if (runMockMethod()){
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(getInitInParam().getEntityNumber());
            hrBaseServiceHelper.deleteByFilter(getRollbackQFilters().toArray(new QFilter[0]));
        }
    }

    public void validate() {
        runMockMethod();
    }

    public void save() {
        runMockMethod();

    }
    /**
     * 保存数据
     */
    public void saveErrorAndCatch() {
        Map<String, Object> map = getInfoWithDynamicObject();
        List<DynamicObject> result = (List<DynamicObject>)map.get("data");
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(getInitInParam().getEntityNumber());
        try {
            result.forEach(dataObject ->{
                StringBuilder finalName=new StringBuilder();
                String name = dataObject.getString("name");
                // Repeating the name 200 times turns a 10-character name into 2000 characters.
                for (int i = 0; i < 200; i++) {
                    finalName.append(name);
                }
                dataObject.set("name",finalName.toString());
            });
            // 模拟数据量太大导致保存异常
            hrBaseServiceHelper.save(result.toArray(new DynamicObject[0]));
        } catch (Exception e) {
            LOG.error(e);
        } finally {
            // 用于标注信息的最终状态
            for (DynamicObject dataObject : result) {
                // idmapping maps each record id to its set of source ids. Because this runs in
                // finally, every source id is reported as a success with the record id whether or
                // not save threw.
                HashSet<Long> midIdSet = ((HashMap<Long, HashSet<Long>>)map.get("idmapping")).get(dataObject.getLong("id"));
                midIdSet.forEach(midId -> getInitOutParam().addSuccessMsg(midId,dataObject.getString("id"),""));
            }
        }

    }

    /**
     * Returns true when the caller should carry on with its normal behavior, and false when a
     * reflected method has already handled the call. Throws KDBizException with mockExpKey as its
     * message when the mock is set to fail. A null mockExpMethod never matches, so the mock stays
     * off.
     */
    private boolean runMockMethod() {
        // 判断是否处发mock逻辑
        if (!getInitInParam().getMethod().equalsIgnoreCase(mockExpMethod)) {
            return true;
        }
        // 处理扩展信息
        if (StringUtils.isNotEmpty(mockExtendMsg)) {
            try {
                Map<String, Object> map = (Map<String, Object>) HRJSONUtils.cast(mockExtendMsg, Map.class);
                Object messageType = map.get(MOCK_MESSAGE_TYPE);
                // 若存在特殊逻辑,通过反射执行
                if (null != messageType) {
                    String expMethod = (String) messageType;
                    // Calls a public no-argument method of this object by name; for example,
                    // hric$messageType set to saveErrorAndCatch runs that method in place of the
                    // hook's base behavior.
                    MethodUtils.invokeExactMethod(this, expMethod);
                    return false;
                } else if (null != map) {
                    // Without a message type, every configured entry is copied into the output's
                    // extend info, and flow then continues to the mockExpKey check.
                    for (Map.Entry<String, Object> entry : map.entrySet()) {
                        getInitOutParam().addExtendInfo(entry.getKey(), entry.getValue());
                    }
                }
            } catch (Exception e) {
                // A failure in parsing, in the String cast or inside the reflected call surfaces
                // with the same message as a configured failure.
                throw new KDBizException(mockExpKey);
            }
        }
        // A non-empty mockExpKey makes every matching call fail, after any extend info has been
        // added.
        if (StringUtils.isNotEmpty(mockExpKey)) {
            throw new KDBizException(mockExpKey);
        }
        return true;
    }

}
