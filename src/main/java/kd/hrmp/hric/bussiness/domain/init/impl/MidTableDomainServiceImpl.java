/*
 * Implements the mid-table domain service: it builds mid tables, deletes their rows, and takes
 * rows pushed in from outside into a mid table tied to an import task of a plan. It also reads
 * mid-table rows that belong to other tasks and checks whether rows are in a state that allows an
 * operation. syncMidTableValidate checks what syncMidTableData relies on: the table is a
 * template's intermediate table, a type "B" task exists for the plan, the source system exists,
 * the batch number is unused, and there are at most 10000 rows. Both methods find the task through
 * getTaskDyn. Entity services are fetched from ServiceFactory once per instance, and the static
 * permitStatus list drives the status check.
 */
package kd.hrmp.hric.bussiness.domain.init.impl;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.coderule.util.CodeRuleSerialNumUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IExecTaskEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IInitPlanEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IInitTaskEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IInitTempEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IMidTableEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.ISourceSysEntityService;
import kd.hrmp.hric.bussiness.domain.init.IMidTableDomainService;
import kd.hrmp.hric.bussiness.domain.init.impl.middle.MidTableGenerate;
import kd.hrmp.hric.bussiness.service.InitMidTableServiceHelper;
import kd.hrmp.hric.bussiness.service.task.handle.ChangeValidatedStatusHandle;
import kd.hrmp.hric.bussiness.service.task.handle.MidTableHandleInfo;
import kd.hrmp.hric.common.OperateEnum;
import kd.hrmp.hric.common.bean.bo.ExecTaskCallbackBo;
import kd.hrmp.hric.common.constants.msg.MidTableMsgEnum;
import kd.hrmp.hric.common.exception.KDHricException;
import kd.hrmp.hric.common.openapi.ApiErrorCodeCustom;

import org.apache.commons.lang3.StringUtils;

public class MidTableDomainServiceImpl implements IMidTableDomainService {

    private static Log LOG = LogFactory.getLog(MidTableDomainServiceImpl.class);

    /**
     * Entity services resolved once when the instance is created and shared by all methods; none
     * is reassigned.
     */
    private final IInitTempEntityService  initTempEntityService = ServiceFactory.getService(IInitTempEntityService.class);
    private final IInitTaskEntityService  initTaskEntityService = ServiceFactory.getService(IInitTaskEntityService.class);
    private final IInitPlanEntityService  initPlanEntityService = ServiceFactory.getService(IInitPlanEntityService.class);
    private final IMidTableEntityService  iMidTableEntityService = ServiceFactory.getService(IMidTableEntityService.class);
    private final IExecTaskEntityService iExecTaskEntityService=ServiceFactory.getService(IExecTaskEntityService.class);
    private final ISourceSysEntityService iSourceSysEntityService = ServiceFactory.getService(ISourceSysEntityService.class);

    /**
     * Statuses in which a mid-table row passes getMidTableDataStatusCheckResult: imported
     * successfully, failed an initial check, check or sync, or rolled back successfully.
     */
    private static List<String> permitStatus = Lists.newArrayList(
            OperateEnum.INITIMPORTDATA.getSuccessStatus(),
            OperateEnum.INITCHECK.getErrorStatus(),
            OperateEnum.CHECK.getErrorStatus(),
            OperateEnum.SYNC.getErrorStatus(),
            OperateEnum.ROLLBACK.getSuccessStatus()
            );

    @Override
    public List<String> generate(DynamicObject dynamicObject) {
        // Generation problems come back as the returned message list rather than as exceptions.
        MidTableGenerate midTableGenerate = new MidTableGenerate(dynamicObject);
        midTableGenerate.autoGenerateMiddleTableAndMetadata();
        return midTableGenerate.getErrorMsgList();
    }

    @Override
    public Integer clearData(String midTableNumber, QFilter[] qFilters) {
        // Deletes rows of the entity whose number is midTableNumber that match all filters, and
        // returns the count reported by deleteByFilter.
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(midTableNumber);
        return hrBaseServiceHelper.deleteByFilter(qFilters);

    }


    @Override
    public boolean batchUpdateBizTableStatusForSignTask(Long taskId, ExecTaskCallbackBo execTaskCallbackBo, List<MidTableHandleInfo> subTaskHandleInfoList) {
        // Wraps the callback in handle info marked with the VERIFY operation; the result is
        // whatever ChangeValidatedStatusHandle.handle reports.
        MidTableHandleInfo midTableHandleInfo = new MidTableHandleInfo(taskId, execTaskCallbackBo, subTaskHandleInfoList, OperateEnum.VERIFY);
        ChangeValidatedStatusHandle handle = new ChangeValidatedStatusHandle(midTableHandleInfo);
        return handle.handle();
    }

    @Override
    public void syncMidTableData(String planNumber, String midTableNumber, String batchNumber, List<Map<String, Object>> dataList, String hricSourceSys) {

        // An unknown plan or no matching task ends the import silently here, while
        // syncMidTableValidate throws for the same case.
        DynamicObject initTaskDyn = getTaskDyn(planNumber, midTableNumber);
        if (initTaskDyn == null) {
            return;
        }

        // The source system is looked up by number, and its primary key is stamped on every saved
        // row.
        QFilter sourceQFilter = new QFilter("number", QCP.equals, hricSourceSys);
        DynamicObject sourceDyn = iSourceSysEntityService.queryOne("id",new QFilter[]{sourceQFilter});

        List<DynamicObject> midTableList = new ArrayList<>();
        // This empty object is only used to read the entity's property metadata, so incoming field
        // names can be checked and date-time fields recognised.
        DynamicObject midTableDyTemp = iMidTableEntityService.generateEmptyDynamicObject(midTableNumber);
        DataEntityPropertyCollection properties = midTableDyTemp.getDataEntityType().getProperties();
        Map<String, IDataEntityProperty> propertyMap = properties.stream()
                .collect(Collectors.toMap(IMetadata::getName, property -> property));

        // One batch number is computed per call and shared by every row in dataList.
        String batchNumberCreate = createBatchNumber(batchNumber);

        dataList.forEach(dataRow -> {
            DynamicObject midTableDy = iMidTableEntityService.generateEmptyDynamicObject(midTableNumber);
            // Keys that are not properties of the mid-table entity are dropped without error;
            // date-time properties go through setDateValue, and other values are set as given.
            dataRow.forEach((field, value) -> {
                if (!propertyMap.containsKey(field)) {
                    return;
                }
                if (propertyMap.get(field) instanceof DateTimeProp) {
                    setDateValue(midTableDy, propertyMap.get(field), value);
                } else {
                    midTableDy.set(field, value);
                }
            });
            // The system fields are set after the row's own fields, so they override any
            // same-named keys sent by the caller.
            midTableDy.set("initbatchnumber", batchNumberCreate);
            midTableDy.set("hrictaskid", initTaskDyn.getPkValue());
            midTableDy.set("initstatus", OperateEnum.INITIMPORTDATA.getSuccessStatus());
            midTableDy.set("hricsourcesys", sourceDyn.getPkValue());
            midTableList.add(midTableDy);
        });

        // All rows are saved in one call; an empty dataList leads to saving an empty array.
        SaveServiceHelper.save(midTableList.toArray(new DynamicObject[0]));
    }

    private void setDateValue(DynamicObject midTableDy, IDataEntityProperty prop, Object timeValue) {
        DateTimeProp timeProp = (DateTimeProp) prop;
        Date dateValue;
        try {
            // Null and Date values pass through unchanged; anything else is turned into a string
            // and parsed by the property itself.
            dateValue = timeValue == null || timeValue instanceof Date ? ((Date) timeValue) :
                    timeProp.parse(midTableDy, timeValue.toString());
        } catch (ParseException e) {
            // A value the property cannot parse ends the whole import with a Data_Invalid error
            // that names the field and the bad value.
            String errMsg = String.format(
                    ResManager.loadKDString("请检查%1$s和%2$s的格式是否正确。", "MidTableDomainServiceImpl_0", "hrmp-hric-business"),
                    prop.getName(),
                    timeValue);
            throw new OpenApiException(ApiErrorCode.Data_Invalid, errMsg, "");
        }
        midTableDy.set(prop.getName(), dateValue);
    }

    @Override
    public void syncMidTableValidate(String planNumber, String midTableNumber, String batchNumber,
                                     List<Map<String, Object>> dataList, String hricSourceSys) {

        // The mid table must be registered as the intermediate table of some import template.
        QFilter qFilter = new QFilter("intermediatetable", QCP.equals, midTableNumber);

        boolean midTableExist = initTempEntityService.isExists(qFilter);

        if (!midTableExist) {
            String kdString = ResManager.loadKDString("缓存表不存在：%s。", "OpenApiDomainServiceImpl_1",
                    "hrmp-hric-business");
            throw new OpenApiException(ApiErrorCode.Data_NotFound, String.format(Locale.ROOT, kdString, midTableNumber),
                    "");
        }

        DynamicObject initTaskDyn = getTaskDyn(planNumber, midTableNumber);
        if (initTaskDyn == null) {
            String kdString = ResManager.loadKDString("总计划编码错误：%s。", "OpenApiDomainServiceImpl_0",
                    "hrmp-hric-business");
            String format = String.format(Locale.ROOT, kdString, planNumber);
            throw new KDHricException(new ErrorCode(ApiErrorCodeCustom.PLAN_NUMBER.getCode(), format));
        }

        QFilter sourceQFilter = new QFilter("number", QCP.equals, hricSourceSys);
        boolean sourceExists = iSourceSysEntityService.isExists(sourceQFilter);

        if (!sourceExists) {
            String kdString = ResManager.loadKDString("无法找到来源系统：%1$s。", "OpenApiDomainServiceImpl_5",
                    "hrmp-hric-business");
            throw new OpenApiException(ApiErrorCode.Data_NotFound, String.format(Locale.ROOT, kdString, hricSourceSys),
                    "");
        }

        // The batch number must not already occur in this mid table, so a second push with the
        // same batch number is refused.
        boolean exists = iMidTableEntityService.isExists(midTableNumber,
                new QFilter("initbatchnumber", QCP.equals, batchNumber));
        if (exists) {
            String kdString = ResManager.loadKDString("批次号错误：%s。", "OpenApiDomainServiceImpl_2",
                    "hrmp-hric-business");
            throw new KDHricException(
                    new ErrorCode(ApiErrorCodeCustom.BATCH_NUMBER.getCode(),
                            String.format(Locale.ROOT, kdString, batchNumber)));
        }
        // The limit is inclusive: 10000 rows pass and 10001 rows are rejected.
        if (dataList.size() > 10000) {
            String kdString = ResManager.loadKDString("单次数据总量不得超过10000。", "OpenApiDomainServiceImpl_3",
                    "hrmp-hric-business");
            throw new OpenApiException(ApiErrorCode.HTTP_NOT_ACCEPTABLE,
                    String.format(Locale.ROOT, kdString, midTableNumber),
                    "");
        }
    }

    @Override
    public DynamicObject[] getMidTblWithSpecifyParam(Map<String,Set<Object>> fieldFilterMap,
                                                     Map<String, Set<Object>> initFieldFilterMap,
                                                     Long execTaskId, Set<String> selectFieldSet) {
        // Only two fields are loaded. "batchnumber" is read as the task id to exclude, and
        // "taskinfo" is a JSON text holding the mid table's number.
        DynamicObject execTask = iExecTaskEntityService.query("taskinfo,batchnumber", execTaskId);
        if (ObjectUtils.isEmpty(execTask)) {
            LOG.info("[HRIC]Call RPC Service,The ExecTask cannot be found according to the execTaskId");
            return new DynamicObject[0];
        } else {
            long taskId = execTask.getLong("batchnumber");
            String taskInfo = execTask.getString("taskinfo");
            String midTblNumber = JSON.parseObject(taskInfo).getString("midTableNumber");
            // Maps each mid-table field name to an entity field string; the caller's entity-level
            // names are translated through this map.
            Map<String, String> midTblAndEntityMappingMap = InitMidTableServiceHelper
                    .getMidTableAndEntityMappingWithoutName(midTblNumber);
            Map<String, Set<Object>> midTblQFilterMap = Maps.newHashMapWithExpectedSize(fieldFilterMap.size());
            // Matching uses String.contains on the mapped value, so one filter field can match
            // several mid-table fields, and each match gets the same value set. For example,
            // "name" matches the values "name" and "shortname" alike.
            fieldFilterMap.keySet().forEach(filterField ->
                midTblAndEntityMappingMap.entrySet().forEach(it -> {
                    if (it.getValue().contains(filterField)) {
                        midTblQFilterMap.put(it.getKey(), fieldFilterMap.get(filterField));
                    }
                })
            );
            // These keys are used as mid-table field names directly, and they replace any mapped
            // entry with the same key.
            if (!CollectionUtils.isEmpty(initFieldFilterMap)) {
                midTblQFilterMap.putAll(initFieldFilterMap);
            }
            Set<String> midTblSelectFieldSet = Sets.newHashSetWithExpectedSize(selectFieldSet.size());
            // Select fields are translated the same way; fields with no mapping match are dropped.
            selectFieldSet.forEach(sel ->
                midTblAndEntityMappingMap.entrySet().forEach(it -> {
                    if (it.getValue().contains(sel)) {
                        midTblSelectFieldSet.add(it.getKey());
                    }
                }));

            // Rows owned by the exec task's own task are excluded, so only data from other tasks
            // is returned.
            List<QFilter> qFilterList =
                    Lists.newArrayList(new QFilter("hrictaskid", QCP.not_equals, taskId));
            midTblQFilterMap.entrySet().forEach(it-> qFilterList.add(new QFilter(it.getKey(),QCP.in,it.getValue())));
            // hrictaskid is always selected, even when the caller asked for nothing that maps.
            midTblSelectFieldSet.add("hrictaskid");
            String selectFieldStr = Joiner.on(",").join(midTblSelectFieldSet);
            return iMidTableEntityService.getMidTblData(midTblNumber,qFilterList.toArray(new QFilter[0]),selectFieldStr);
        }
    }


    @Override
    public String getMidTableDataStatusCheckResult(String midTableName, Object[] primaryKeyValues) {

        // Only initstatus is loaded for the rows whose ids are in primaryKeyValues.
        DynamicObject[] midTblData = iMidTableEntityService.getMidTblData(
                midTableName, new QFilter("id", QCP.in, primaryKeyValues).toArray()
                , "initstatus");

        // No matching rows gives one message, and any row whose status is outside permitStatus
        // gives another. Otherwise the literal string "true" is returned, so callers compare text
        // rather than a boolean.
        if (HRArrayUtils.isEmpty(midTblData)) {
            return MidTableMsgEnum.CHECK_MSG_TWO.getMsg();
        }
        if (Arrays.stream(midTblData).anyMatch(it -> !permitStatus.contains(it.getString("initstatus")))) {
            return MidTableMsgEnum.CHECK_MSG_ONE.getMsg();
        }
        return "true";
    }

    /**
     * Resolves the plan by number, then takes one type "B" task whose template uses this mid
     * table. The task's plan structure number must start with the given plan's number, so the
     * prefix match also takes in plans nested under it.
     */
    private DynamicObject getTaskDyn(String planNumber, String midTableNumber) {
        QFilter qFilter = new QFilter("number", QCP.equals, planNumber);
        DynamicObject planDyn = initPlanEntityService.queryOne("structnumber", new QFilter[]{qFilter});
        if (planDyn == null) {
            return null;
        }

        // The trailing "%" makes this a prefix match; for example, structure number "01" also
        // matches "0102".
        QFilter planQFilter = new QFilter("belongplan.structnumber", QCP.like, planDyn.getString("structnumber") + "%");
        QFilter tableQFilter = new QFilter("implitemrel.initimporttemplat.intermediatetable", QCP.equals, midTableNumber);
        QFilter taskTypeQFilter = new QFilter("tasktype", QCP.equals, "B");

        // Returns null when no task matches; if several match, queryOne returns only one of them.
        return initTaskEntityService.queryOne("id", new QFilter[]{planQFilter, tableQFilter, taskTypeQFilter});
    }

    /**
     * A non-blank caller value is used unchanged. A blank or whitespace-only value is replaced by
     * "API", a 17-character timestamp down to milliseconds and a 3-character random part, 23
     * characters in all.
     */
    private String createBatchNumber(String batchNumber) {
        if (StringUtils.isNotBlank(batchNumber)) {
            return batchNumber;
        }
        // A new SimpleDateFormat is built on each call because the class is not thread-safe.
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String randomNumber = CodeRuleSerialNumUtil.getRandomNumber(3);
        return "API" + dateFormat.format(new Date()) + randomNumber;
    }
}
