/*
 * Validates one batch of rows from an initialization middle table against a template and entity
 * metadata, marks each row's init status and error text, and saves the batch. Construction does
 * all preparation once. It reads middle-table and target-entity metadata, parses the template into
 * must-input, base-data, existence and uniqueness settings, and queries the IDs of duplicate rows
 * for each uniqueness key. handleData then loads the referenced base data into a cache, runs
 * must-input, combo and existence checks, appends uniqueness errors, and saves. executeExecTask
 * builds one instance per task and hands it to a thread-pool job for every subtask row, so all
 * jobs share its maps, including the concurrent base-data cache.
 */
package kd.hrmp.hric.bussiness.service;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.TreeEntryProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.service.factory.ThreadPoolFactory;
import kd.hrmp.hric.bussiness.service.task.handle.InitValidateThread;
import kd.hrmp.hric.common.OperateEnum;
import kd.hrmp.hric.common.bean.TaskInfo;
import kd.hrmp.hric.common.constants.AppConstants;
import kd.hrmp.hric.common.exception.HricDifBizException;
import kd.hrmp.hric.common.util.ControlUtils;
import kd.hrmp.hric.common.util.HricDynamicObjectUtils;
import kd.hrmp.hric.common.util.HricObjectUtils;

/**
 * 校验工具
 */
public class InitValidateServiceHelper {

    /**
     * Shared by all instances and by the static executeExecTask.
     */
    private static Log LOG = LogFactory.getLog(InitValidateServiceHelper.class);

    /**
     * 多选基础资料值的拆分，加载和校验共用
     */
    private static final Splitter MUL_VALUE_SPLITTER = Splitter.on(",").trimResults().omitEmptyStrings();

    /**
     * Number of the target entity. It is used to read field metadata and to skip template rows
     * whose entitynumber equals it when grouping uniqueness fields.
     */
    private String entityCode;
    /**
     * 中间表编码
     */
    private String midTableNumber;
    /**
     * 事务ID
     */
    private Long taskID;
    /**
     * 中间表字段集合
     */
    private Map<String, IDataEntityProperty> midTableFieldMap = Maps.newHashMap();
    /**
     * 日期类型字段
     */
    private Set<String> dateFieldSet = Sets.newHashSetWithExpectedSize(16);
    /**
     * 获取实体字段集合
     */
    private Map<String, IDataEntityProperty> fieldMap = Maps.newHashMap();

    /**
     * 获取枚举下拉字段选项
     */
    private Map<String, Set<String>> comboFieldMap = Maps.newHashMapWithExpectedSize(AppConstants.MAP_SIZE);
    /**
     * 必录字段Map
     */
    private Map<String, String> mustinputFieldMap = Maps.newHashMap();
    /**
     * 标记存在性校验字段
     */
    private Map<String, Boolean> existFieldMap = Maps.newHashMap();
    /**
     * 基础资料字段Map k-v 存储字段numberalias-导入属性importProp
     */
    private Map<String, String> bdFieldMap = Maps.newHashMap();
    /**
     * 组合唯一性校验字段
     * 英文逗号分隔
     */
    private Set<String> combinedUniqueFieldSet = Sets.newHashSetWithExpectedSize(16);
    //分录唯一性校验字段
    private Set<String> entryUniqueFieldSet = Sets.newHashSetWithExpectedSize(16);
    //重复数据Map
    private Map<String, Set<Long>> repeatIdMap = Maps.newHashMapWithExpectedSize(AppConstants.MAP_SIZE);
    /**
     * 保存基础资料值Map<基础资料实体id,Map<值,基础资料数据>>
     */
    private Map<String, Map<Object, DynamicObject>> baseDataMap = Maps.newConcurrentMap();

    /**
     * Entry sub-fields left out when buildFieldMap flattens entries into fieldMap, so an entry's
     * own id and seq never replace header fields of the same name.
     */
    private List<String> ENTRY_FILTER_FIELD = Lists.newArrayList("id", "seq");

    /**
     * All metadata reading, template parsing and duplicate queries run here, so a constructed
     * instance is ready for handleData and its configuration does not change afterwards.
     */
    public InitValidateServiceHelper(Long taskID, String entityCode, String midTableNumber) {
        this.taskID = taskID;
        this.entityCode = entityCode;
        this.midTableNumber = midTableNumber;
        init();
    }

    /**
     * Order matters: midTableFieldMap must exist before the combo options and duplicate queries
     * read it. initTemplateConfig must also fill combinedUniqueFieldSet and entryUniqueFieldSet
     * before initUniqueVerify builds one repeatIdMap entry per uniqueness key.
     */
    private final void init() {
        // 中间表属性 包含表头、表体属性
        buildMidTableFieldMap();
        // 实体属性Map 包含表头、表体属性 已压缩分录层级（1层）
        buildFieldMap();
        // 处理枚举下拉字段可选项
        buildComboFieldMap();

        // 处理校验字典信息
        initTemplateConfig();
        // 初始化校验唯一性校验
        initUniqueVerify();
    }

    /**
     * 构建枚举字段可选项
     */
    private void buildComboFieldMap() {
        // Options come from the middle-table property and are keyed by the middle-table field
        // name, which validateComboField then reads from each row.
        for (Map.Entry<String, IDataEntityProperty> midTableFieldEntry : midTableFieldMap.entrySet()) {
            if (midTableFieldEntry.getValue() instanceof ComboProp) {
                comboFieldMap.put(midTableFieldEntry.getKey(), ControlUtils.getComboValueSet(midTableFieldEntry.getValue()));
            }
        }
    }

    /**
     * 初始化模板配置
     */
    private void initTemplateConfig() {

        // 根据中间表编码获取初始化模板
        DynamicObject templateDyn = InitTemplateServiceHelper.getInitTemplateByMidNumber(midTableNumber);
        // The entity named by entityobjscope, not entityCode, is the one searched for base-data
        // relations and tested below for being a query entity.
        String entityNumber = templateDyn.getDynamicObject("entityobjscope").getString("number");
        LOG.info(ResManager.loadKDString("初始化校验：正在解析模板配置，模板编码为{0}", "InitValidateServiceHelper_7", "hrmp-hric-business", templateDyn.getString("number"), midTableNumber, taskID));
        // Comma-separated field list. buildTmpValidateField uses it to decide which unique fields
        // skip the not-empty filter, and the branch below uses it to form the combined key.
        String uniqueString = templateDyn.getString("uniquestring");
        //初始化模板 初始化方案分录
        DynamicObjectCollection templateEntryCol = templateDyn.getDynamicObjectCollection("treeentryentity");
        //初始化模板 配置的校验的字段处理
        buildFieldConfigMap(templateEntryCol, entityNumber);
        // 构建临时唯一性集合
        buildTmpValidateField(uniqueString);

        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        if (mainEntityType instanceof QueryEntityType) {
            // For a query entity the template string becomes one combined key with its first and
            // last character dropped, e.g. ",a,b," gives "a,b".
            combinedUniqueFieldSet.add(uniqueString.substring(1, uniqueString.length() - 1));
        } else {
            // Otherwise the key is assembled from groups of template rows. This runs after
            // buildFieldConfigMap, so the single-field keys are already in combinedUniqueFieldSet.
            buildUniqueFieldsByTpl(uniqueString, templateEntryCol);
        }
    }

    /**
     * 构建临时组合唯一性集合
     * 从分录唯一性字段中移除模板唯一性字符串中已包含的字段
     */
    private void buildTmpValidateField(String uniqueString) {
        // Empty pieces are dropped, so ",a,b" yields [a, b]. Fields still left in
        // entryUniqueFieldSet afterwards are the ones initUniqueVerify requires to be non-empty.
        List<String> uniqueFields = Arrays.stream(uniqueString.split(",")).filter(field -> HRStringUtils.isNotEmpty(field)).collect(Collectors.toList());
        for (String field : uniqueFields) {
            entryUniqueFieldSet.remove(field);
        }
    }

    /**
     * Builds repeatIdMap with one entry per key in combinedUniqueFieldSet, which validateUnique
     * later reads without a null check.
     */
    private void initUniqueVerify() {
        // Each key is split back into middle-table field names, and every name must be present in
        // midTableFieldMap.
        combinedUniqueFieldSet.stream().forEach(uniqueFields -> {
            Set<Long> repeatIdSet = Sets.newHashSetWithExpectedSize(16);
            String[] uniqueFieldArray = uniqueFields.split(",");

            // Aliases are the stored column names, joined in the key's order, e.g. key "a,b"
            // becomes "aliasA,aliasB".
            String uniqueFieldInDB = Arrays.stream(uniqueFieldArray)
                    .map(field -> midTableFieldMap.get(field).getAlias())
                    .collect(Collectors.joining(","));
            // Multi-language, date-time and numeric (decimal, long, time) columns are passed as
            // separate sets so the group query can treat each kind apart from plain text.
            Set<String> mulLangFieldInDBSet = Arrays.stream(uniqueFieldArray)
                    .filter(midTableField -> midTableFieldMap.get(midTableField) instanceof MuliLangTextProp)
                    .map(midTableField -> midTableFieldMap.get(midTableField).getAlias())
                    .collect(Collectors.toSet());
            Set<String> dateTimeFieldInDBSet = Arrays.stream(uniqueFieldArray)
                    .filter(midTableField -> midTableFieldMap.get(midTableField) instanceof DateTimeProp)
                    .map(midTableField -> midTableFieldMap.get(midTableField).getAlias())
                    .collect(Collectors.toSet());
            Set<String> numberFieldInDBSet = Arrays.stream(uniqueFieldArray)
                    .filter(midTableField -> midTableFieldMap.get(midTableField) instanceof DecimalProp
                            || midTableFieldMap.get(midTableField) instanceof LongProp
                            || midTableFieldMap.get(midTableField) instanceof TimeProp)
                    .map(midTableField -> midTableFieldMap.get(midTableField).getAlias())
                    .collect(Collectors.toSet());
            //设置唯一校验字段不为空，涉及脏数据过滤
            String[] tmpUniques = Arrays.stream(uniqueFieldArray).filter(it -> entryUniqueFieldSet.contains(it)).collect(Collectors.toSet()).toArray(new String[0]);
            // Only key fields still in entryUniqueFieldSet get a not-empty condition, and when
            // none remain the filter is null. The returned IDs are this key's duplicates, queried
            // once with the middle table and task ID before any batch is handled.
            repeatIdSet.addAll(InitMidTableServiceHelper.queryUniqueFieldGroup(dateTimeFieldInDBSet, numberFieldInDBSet, mulLangFieldInDBSet, uniqueFields, uniqueFieldInDB, midTableNumber, taskID, getUniqueFieldNotEmptyQFilter(tmpUniques), dateFieldSet));
            repeatIdMap.put(uniqueFields, repeatIdSet);
        });
    }

    /**
     * ANDs one not-empty condition per field onto the first filter created. Returns null for an
     * empty array.
     */
    private QFilter getUniqueFieldNotEmptyQFilter(String[] uniqueFieldArray) {
        QFilter qFilter = null;
        for (String uniqueField : uniqueFieldArray) {
            IDataEntityProperty prop = midTableFieldMap.get(uniqueField);
            if (qFilter == null) {
                qFilter = getNotEmptyFilter(uniqueField, prop);
            } else {
                qFilter.and(getNotEmptyFilter(uniqueField, prop));
            }
        }
        return qFilter;
    }

    private QFilter getNotEmptyFilter(String uniqueField, IDataEntityProperty prop) {
        QFilter qFilter;
        // Text-like and combo fields must be both non-null and not the empty string. Every other
        // type only needs a non-null value.
        if (prop instanceof TextProp || prop instanceof LargeTextProp || prop instanceof VarcharProp || prop instanceof MuliLangTextProp || prop instanceof ComboProp) {
            qFilter = QFilter.notEqualsContainsEmpty(uniqueField, null);
            qFilter.and(new QFilter(uniqueField, "!=", ""));
        } else {
            qFilter = QFilter.isNotNull(uniqueField);
        }
        return qFilter;
    }


    /**
     * 校验batchId下的所有数据 并标记校验结果
     *
     * @param execTaskId 任务id
     * @param dys        该批次下所有数据
     */
    public void handleData(Long execTaskId, DynamicObject[] dys) {

        // Elapsed time covers base-data loading, all checks and the save.
        long beginTime = System.currentTimeMillis();
        LOG.info(ResManager.loadKDString("初始化校验：开始加载基础资料", "InitValidateServiceHelper_3", "hrmp-hric-business"));
        LOG.info("InitValidate: bdFieldMap key-value： {}", bdFieldMap);
        //存在性校验 加载所有基础资料
        loadBaseData(dys);
        //必录校验
        LOG.info(ResManager.loadKDString("初始化校验：开始校验必填和存在性必录字段，必录字段:{0}", "InitValidateServiceHelper_4", "hrmp-hric-business", mustinputFieldMap.keySet().toString()));
        LOG.info("InitValidate: existFieldMap key-value： {}", existFieldMap);
        LOG.info("InitValidate: mustInputFieldMap key-value： {}", mustinputFieldMap);
        // Must run after loadBaseData, because validateExists looks values up in baseDataMap. It
        // must also run before validateUnique, because it overwrites initerrormsg while
        // validateUnique appends to it.
        validateBDExists(dys);
        //唯一性校验
        LOG.info(ResManager.loadKDString("初始化校验：校验组合唯一性和单个字段唯一性。", "InitValidateServiceHelper_5", "hrmp-hric-business"));
        validateUnique(dys);
        LOG.info(ResManager.loadKDString("初始化校验：校验唯一性结束。校验信息已落库。", "InitValidateServiceHelper_8", "hrmp-hric-business"));
        // 该批次的所有数据都被校验完了 保存
        HRBaseServiceHelper saveHelper = new HRBaseServiceHelper(midTableNumber);
        // Every row of the batch is saved, passed or failed, carrying the status and message set
        // above.
        saveHelper.save(dys);

        LOG.info(ResManager.loadKDString("初始化校验：初始化校验线程（事务Id{0}）已结束，完成该批次初始化校验，耗时{1}毫秒。", "InitValidateServiceHelper_6", "hrmp-hric-business", execTaskId, System.currentTimeMillis() - beginTime));
    }

    /**
     * 构建配置模板
     */
    private void buildFieldConfigMap(DynamicObjectCollection templateEntryCol, String entityNumber) {
        // Only imported, non-header template rows contribute. One row can add a must-input label,
        // a base-data mapping, an existence flag and a single-field uniqueness key at once.
        for (DynamicObject entryDyn : templateEntryCol) {
            if (entryDyn.getBoolean("isimport") && !entryDyn.getBoolean("istablehead")) {

                if (entryDyn.getBoolean("ismustinput")) {
                    // The label used in must-input messages starts from entityname. Base-data
                    // fields get a suffix naming the property the value is matched on.
                    String fieldName = entryDyn.getString("entityname");
                    if (entryDyn.getBoolean("isbasedata")) {
                        String entryEntityNumber = entryDyn.getString("entitynumber");
                        BasedataEntityType dataEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(getRelBaseDataNumber(entityNumber, entryEntityNumber));
                        // When the helper reports that the entity lacks number and name, the
                        // suffix is the display name of its number property, or of its name
                        // property if no number property is defined.
                        if (!HricDynamicObjectUtils.entityContainsNumberAndName(dataEntityType)) {
                            String nameProp = null;
                            String importProp = dataEntityType.getNumberProperty();
                            if (HRStringUtils.isEmpty(importProp)) {
                                importProp = dataEntityType.getNameProperty();
                            }
                            if (HRStringUtils.isNotEmpty(importProp)) {
                                nameProp = dataEntityType.getProperty(importProp).getDisplayName().getLocaleValue();
                            }

                            fieldName += "." + nameProp;
                        } else {
                            // Otherwise the suffix is the combo item named by the row's
                            // importprop. It is read from the importprop combo on the tree entry
                            // of hric_initinducttp.
                            DynamicObjectType type = new HRBaseServiceHelper("hric_initinducttp").generateEmptyDynamicObject().getDynamicObjectType();
                            fieldName += "." + (((ComboProp) ((TreeEntryProp) type.getProperty("treeentryentity"))
                                    .getDynamicCollectionItemPropertyType()
                                    .getProperty("importprop")

                            )
                                    .getItemByName(entryDyn.getString("importprop")));

                        }
                    }

                    // Keyed by numberalias, which is also the row field name that
                    // validateMustInput reads.
                    mustinputFieldMap.put(entryDyn.getString("numberalias"), fieldName);
                }
                if (entryDyn.getBoolean("isbasedata")) {


                    // importprop is the base-data property matched against the row value. Under
                    // the same condition as the label above, it is replaced by the number
                    // property, or by name if there is none, so bdFieldMap and the label agree.
                    String importProp = entryDyn.getString("importprop");
                    String fieldName = entryDyn.getString("numberalias");
                    String entryEntityNumber = entryDyn.getString("entitynumber");
                    BasedataEntityType dataEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(getRelBaseDataNumber(entityNumber, entryEntityNumber));
                    if (!HricDynamicObjectUtils.entityContainsNumberAndName(dataEntityType)) {
                        importProp = dataEntityType.getNumberProperty();
                        if (HRStringUtils.isEmpty(importProp)) {
                            importProp = dataEntityType.getNameProperty();
                        }
                    }

                    // Every imported base-data field is loaded by loadBaseData, but only those
                    // also placed in existFieldMap are checked by validateExists.
                    bdFieldMap.put(fieldName, importProp);
                    // 标记需要存在性校验的字段
                    if (entryDyn.getBoolean("isvalidateexist")) {
                        existFieldMap.put(fieldName, entryDyn.getBoolean("isvalidateexist"));
                    }
                }
                // 唯一性校验字段
                if (entryDyn.getBoolean("isvalidateunique")) {
                    // Each unique field is added alone as its own key, so it is checked by itself
                    // in addition to any combined key built later.
                    String fieldName = entryDyn.getString("numberalias");
                    combinedUniqueFieldSet.add(fieldName);
                    entryUniqueFieldSet.add(fieldName);
                }
            }
        }

    }

    /**
     * Finds the property named entryEntityNumber in the entity, or for a query entity in its main
     * and joined entities, and returns the base-data entity it relates to. Throws
     * HricDifBizException with a regenerate-cache message when nothing matches, including for
     * entities of any other type.
     */
    private String getRelBaseDataNumber(String entityNumber, String entryEntityNumber) {
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        List<IDataEntityProperty> baseDataProFieldList = Lists.newArrayList();
        if (dataEntityType instanceof QueryEntityType) {
            List<JoinEntity> joinEntitys = ((QueryEntityType) dataEntityType).getJoinEntitys();
            List<String> entityNameList = Lists.newArrayList(((QueryEntityType) dataEntityType).getEntityName());
            joinEntitys.forEach(entity -> {
                entityNameList.add(entity.getEntityName());
            });

            // Searches the main entity, then each joined entity in order. Once a match is found
            // the later entities are skipped, so the first entity holding the property wins.
            for (String entityName : entityNameList) {
                if (CollectionUtils.isEmpty(baseDataProFieldList)) {
                    getBaseDataNumber(entityName, entryEntityNumber, baseDataProFieldList);
                }
            }
        } else if (dataEntityType instanceof BasedataEntityType) {
            getBaseDataNumber(entityNumber, entryEntityNumber, baseDataProFieldList);
        }
        if (CollectionUtils.isEmpty(baseDataProFieldList)) {
            throw new HricDifBizException(String.format(Locale.ROOT, ResManager.loadKDString("当前基础资料实体：%1$s中，字段%2$s已更名。请前往“初始化导入模板”菜单重新生成缓存表后重试。",
                    "InitValidateServiceHelper_15", "hrmp-hric-business"), entityNumber, entryEntityNumber));
        }
        // Only the first match is used if several properties share the name.
        return HricDynamicObjectUtils.getRelationBasedataNumberByProperty(baseDataProFieldList.get(0));
    }

    /**
     * Appends to the caller's list every top-level property named entryEntityNumber and every
     * same-named property inside an entry one level down. Deeper levels are not searched.
     */
    private void getBaseDataNumber(String entityNumber, String entryEntityNumber, List<IDataEntityProperty> baseDataProFieldList) {
        BasedataEntityType dataEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(entityNumber);
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        properties.stream().forEach(pro -> {
            if (pro instanceof EntryProp) {
                DataEntityPropertyCollection entryProperties = ((EntryProp) pro).getDynamicCollectionItemPropertyType().getProperties();
                baseDataProFieldList.addAll(
                        entryProperties.stream()
                                .filter(entryPro -> HRStringUtils.equals(entryPro.getName(), entryEntityNumber))
                                .collect(Collectors.toList())
                );
            } else {
                if (HRStringUtils.equals(pro.getName(), entryEntityNumber)) {
                    baseDataProFieldList.add(pro);
                }
            }
        });
    }

    /**
     * 根据模板构建组合唯一性校验字段
     */
    private void buildUniqueFieldsByTpl(String uniqueString, DynamicObjectCollection templateEntryCol) {

        List<List<String>> uniqueFieldList = Lists.newArrayListWithCapacity(16);

        // Only template rows whose numberalias appears in this list join a group.
        List<String> uniqueFields = Arrays.stream(uniqueString.split(",")).filter(field -> HRStringUtils.isNotEmpty(field)).collect(Collectors.toList());
        List<String> headFieldList = null;
        List<String> entryFieldList = null;
        if (templateEntryCol == null) {
            return;
        }
        // Header rows open groups: the first creates the head group, and each later one starts a
        // new group seeded with the head fields. Example with unique fields a,b,c and rows
        // H,a,H,b,H,c: head=[a], then [a,b], then [a,c].
        for (DynamicObject entryDyn : templateEntryCol) {
            // Rows belonging to the target entity itself are skipped.
            if (entryDyn == null || HRStringUtils.equals(entryDyn.getString("entitynumber"), entityCode)) {
                continue;
            }
            if (entryDyn.getBoolean("istablehead")) {
                if (headFieldList == null) {
                    headFieldList = new ArrayList<>();
                    uniqueFieldList.add(headFieldList);
                } else {
                    // The previous group is removed if it is still empty. Because groups are
                    // seeded with the head fields, this happens only when the head group is empty.
                    if (entryFieldList != null && entryFieldList.size() <= 0) {
                        uniqueFieldList.remove(entryFieldList);
                    }
                    entryFieldList = new ArrayList<>();
                    entryFieldList.addAll(headFieldList);
                    uniqueFieldList.add(entryFieldList);
                }
            } else if (headFieldList != null && entryDyn != null && uniqueFields.contains(entryDyn.getString("numberalias")) && entryFieldList == null) {
                // Matching rows go to the head group only until the second header row. After that
                // they go to the newest group.
                headFieldList.add(entryDyn.getString("numberalias"));
            } else if (entryFieldList != null && entryDyn != null && uniqueFields.contains(entryDyn.getString("numberalias"))) {
                entryFieldList.add(entryDyn.getString("numberalias"));

            }
        }

        // 存在多组时，只保留字段数多于表头字段的分组；都没有则只保留第一组
        if (uniqueFieldList.size() > 1) {
            // Continuing the example, with a head size of 1 the groups [a,b] and [a,c] are kept.
            // If no group were larger than the head, only the first group, the head, would be
            // kept.
            List<String> finalHeadFields = headFieldList;
            List<List<String>> tmpList = uniqueFieldList.stream().filter(fields -> fields.size() > finalHeadFields.size()).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(tmpList)) {
                uniqueFieldList = uniqueFieldList.subList(0, 1);
            } else {
                uniqueFieldList = tmpList;
            }
        }
        // Kept groups are merged into one set, so the example yields one key containing a, b and
        // c. Because of HashSet ordering, the field order inside the key is not fixed.
        Set<String> fieldSet = new HashSet<>(templateEntryCol.size());
        uniqueFieldList.stream().forEach((it) -> {
            it.forEach((str) -> {
                fieldSet.add(str);
            });
        });

        // One combined key is added per template.
        combinedUniqueFieldSet.add(fieldSet.stream().collect(Collectors.joining(",")));
    }

    /**
     * 构建实体字段集合
     */
    private void buildFieldMap() {
        // On duplicate property names the later one wins, and properties of join entities replace
        // those of the main entity.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityCode);
        fieldMap = dataEntityType.getProperties().stream().collect(Collectors.toMap(IMetadata::getName, pro -> pro, (value1, value2) -> value2));

        if (dataEntityType instanceof QueryEntityType) {
            List<MainEntityType> allJoinEntityType = ((QueryEntityType) dataEntityType).getAllJoinEntityType();
            for (MainEntityType mainEntityType : allJoinEntityType) {
                fieldMap.putAll(mainEntityType.getProperties().stream()
                        .collect(Collectors.toMap(IMetadata::getName, pro -> pro, (value1, value2) -> value2)));
            }
        }
        // 将分录字段展开到fieldMap中
        List<IDataEntityProperty> entryPropList = fieldMap.values().stream()
                .filter(pro -> pro instanceof EntryProp)
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(entryPropList)) {
            return;
        }
        // Entry properties were first collected into a list, so fieldMap can be changed here. Each
        // entry's sub-fields except id and seq are added under their own names and the entry
        // property itself is removed, flattening one level.
        entryPropList.forEach(entryProp -> {
            ((EntryProp) entryProp).getDynamicCollectionItemPropertyType().getProperties().stream()
                    .filter(pro -> !ENTRY_FILTER_FIELD.contains(pro.getName()))
                    .forEach(pro -> {
                        fieldMap.put(pro.getName(), pro);
                    });
            fieldMap.remove(entryProp.getName());
        });
    }

    /**
     * 构建中间表字段属性集合
     */
    private void buildMidTableFieldMap() {
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(midTableNumber);

        // No merge function is given, so property names must be unique or toMap throws
        // IllegalStateException.
        midTableFieldMap = dataEntityType.getProperties().stream().collect(Collectors.toMap(IMetadata::getName, pro -> pro));
        // Holds column aliases, not field names, of properties whose Java type is java.util.Date.
        // The set is passed to the duplicate query.
        dateFieldSet = dataEntityType.getProperties().stream().filter(it -> it.getPropertyType().getName().equals("java.util.Date")).map(it -> it.getAlias()).collect(Collectors.toSet());
    }


    /**
     * 加载该批次需要校验的所有基础资料
     */
    private void loadBaseData(DynamicObject[] dys) {

        // 基础资料字段keyset=bdFieldMap {fieldName-importProp}
        Set<String> bdFieldSet = bdFieldMap.keySet();
        // The hrpi_filter_field setting is passed through as text to every base-data query,
        // defaulting to an empty string when absent.
        String json = Optional.ofNullable(BaseConfigServiceHelper.get("hrpi_filter_field")).orElseGet(() -> "");
        // Fields whose fieldMap property is neither single nor multi base data load nothing.
        bdFieldSet.forEach(fieldName -> {
            //根据fieldName取fieldMap(key-field value-property) 判断基础资料还是多选基础资料
            IDataEntityProperty prop = fieldMap.get(fieldName);
            HashSet<String> fieldValSet = new HashSet<>();
            if (prop instanceof BasedataProp) {
                // Each row's raw string is one lookup value.
                Arrays.stream(dys).map(dyc -> dyc.getString(fieldName)).forEach(fieldVal -> fieldValSet.add(fieldVal));

                String entityType = ((BasedataProp) fieldMap.get(fieldName)).getBaseEntityId();
                baseDataMapSetVal(fieldName, fieldValSet, entityType, json);

            } else if (prop instanceof MulBasedataProp) {
                // Multi values are split on commas with trimming and empty pieces dropped, e.g.
                // "A01, ,A02" gives A01 and A02. This matches the split used in validateExists.
                Arrays.stream(dys).map(dyc -> dyc.getString(fieldName))
                        .forEach(fieldVal -> fieldValSet.addAll(MUL_VALUE_SPLITTER.splitToList(fieldVal)));

                String entityType = ((MulBasedataProp) fieldMap.get(fieldName)).getBaseEntityId();
                baseDataMapSetVal(fieldName, fieldValSet, entityType, json);
            }
        });
    }

    /**
     * 设置基础资料缓存map
     */
    private void baseDataMapSetVal(String fieldName, HashSet<String> fieldValSet, String entityType, String json) {
        String importProp = bdFieldMap.get(fieldName);
        // The cache is per base-data entity ID, so two fields pointing at the same entity share
        // one map. computeIfAbsent on the concurrent map creates it once.
        Map<Object, DynamicObject> dycMap = baseDataMap.computeIfAbsent(entityType, key -> Maps.newConcurrentMap());
        // Loads the entity's rows whose importProp matches the collected values, reading id,
        // number and name.
        List<DynamicObject> dys = InitMidTableServiceHelper.loadBaseDataFromDBByImportProp(entityType, fieldValSet, fieldName, entityCode, "id,number,name", importProp, json);
        dys.stream().forEach(dyc -> {
            // Keys are importProp values. When several rows share a value, the first one loaded
            // stays.
            if (!dycMap.containsKey(dyc.getString(importProp))) {
                dycMap.put(dyc.getString(importProp), dyc);
            }
        });
    }

    /**
     * 唯一性校验 校验batchId下所有数据的组合字段和独立字段的唯一性
     */
    private void validateUnique(DynamicObject[] dys) {
        StringBuilder errMsgBuilder = new StringBuilder();

        // errMsgBuilder is shared across rows and reset after each one.
        Arrays.stream(dys).forEach(dyn -> {
            combinedUniqueFieldSet.stream().forEach(uniqueFields -> {
                Set<Long> combinedRepeatIdSet = repeatIdMap.get(uniqueFields);
                // Each key's duplicate set was computed at construction. A row found in several
                // sets gets one message per key.
                if (combinedRepeatIdSet.contains(dyn.getPkValue())) {
                    errMsgBuilder.append(getUniqueMsg(uniqueFields));
                }
            });
            // 追加到已有的错误信息之后
            if (errMsgBuilder.length() > 0) {
                // Appends to the text validateBDExists already wrote, so earlier errors are kept
                // and the row is marked failed.
                HricDynamicObjectUtils.setBigText(dyn, "initerrormsg", (HricDynamicObjectUtils.getBigText(dyn, "initerrormsg") + errMsgBuilder));
                dyn.set("initstatus", OperateEnum.INITCHECK.getErrorStatus());
            }
            errMsgBuilder.setLength(0);
        });
    }

    /**
     * 必录 存在性校验 校验批次中所有设置了字段必录 存在性必录 的行数据。
     */
    private void validateBDExists(DynamicObject[] dys) {
        Arrays.stream(dys).forEach(dyn -> {
            // A fresh builder per row collects messages from all three checks, so a row reports
            // every problem at once.
            StringBuilder errBuilder = new StringBuilder();

            //必填校验
            validateMustInput(dyn, errBuilder);
            //枚举下拉校验
            validateComboField(dyn, errBuilder);
            //存在性校验
            validateExists(dyn, errBuilder);
            // Passing clears any previous error text. Failing replaces it with this run's
            // messages.
            if (HRStringUtils.isEmpty(errBuilder.toString())) {
                dyn.set("initstatus", OperateEnum.INITCHECK.getSuccessStatus());
                dyn.set("initerrormsg", "");
            } else {
                dyn.set("initstatus", OperateEnum.INITCHECK.getErrorStatus());
                HricDynamicObjectUtils.setBigText(dyn, "initerrormsg", errBuilder.toString());
            }
        });
    }

    /**
     * Also sets the error status directly, but validateBDExists sets the final status from the
     * builder afterwards.
     */
    private void validateMustInput(DynamicObject dyn, StringBuilder errBuilder) {
        mustinputFieldMap.keySet().stream().forEach(mustinputField -> {
            // The message label comes from mustinputFieldMap, e.g. entityname plus the
            // match-property suffix for base-data fields.
            if (HricObjectUtils.isEmpty(dyn.get(mustinputField))) {
                errBuilder.append(ResManager.loadKDString("请填写必填字段{0}的值。", "InitValidateServiceHelper_9", "hrmp-hric-business", mustinputFieldMap.get(mustinputField)));
                dyn.set("initstatus", OperateEnum.INITCHECK.getErrorStatus());
            }
        });
    }

    private void validateComboField(DynamicObject dyn, StringBuilder errBuilder) {
        for (Map.Entry<String, Set<String>> comboFieldEntry : comboFieldMap.entrySet()) {
            // Empty values pass. A non-empty value must exactly equal one of the option values
            // built from the middle table at construction.
            if (HRStringUtils.isNotEmpty(dyn.getString(comboFieldEntry.getKey())) && !comboFieldEntry.getValue().contains(dyn.getString(comboFieldEntry.getKey()))) {
                errBuilder.append(ResManager.loadKDString("枚举字段{0}无法匹配下拉选项：{1}。", "InitValidateServiceHelper_13", "hrmp-hric-business", midTableFieldMap.get(comboFieldEntry.getKey()).getDisplayName().getLocaleValue(), dyn.getString(comboFieldEntry.getKey())));
            }
        }
    }

    private void validateExists(DynamicObject dyn, StringBuilder errBuilder) {
        // 存在性校验（基础资料中是否存在当前批次基础资料字段的数据）
        for (String fieldName : bdFieldMap.keySet()) {
            IDataEntityProperty prop = fieldMap.get(fieldName);
            // Only non-empty values of fields flagged in existFieldMap are checked. Missing values
            // are left to the must-input check.
            if (!HricObjectUtils.isEmpty(dyn.get(fieldName)) && existFieldMap.containsKey(fieldName)) {
                String baseEntityId = null;
                if (prop instanceof BasedataProp) {
                    baseEntityId = ((BasedataProp) prop).getBaseEntityId();
                } else if (prop instanceof MulBasedataProp) {
                    baseEntityId = ((MulBasedataProp) prop).getBaseEntityId();
                }

                if (HRStringUtils.isNotEmpty(baseEntityId)) {
                    //校验字段不存在
                    Map<Object, DynamicObject> tempMap = this.baseDataMap.get(baseEntityId);
                    String fieldValues = dyn.getString(fieldName);
                    // Values absent from the cache are collected, e.g. "A01,A02" with only A01
                    // loaded gives "A02" in the message. Single base-data values go through the
                    // same split.
                    String filterValue = MUL_VALUE_SPLITTER.splitToList(fieldValues).stream().filter(fieldValue -> !tempMap.containsKey(fieldValue)).collect(Collectors.joining(","));
                    if (HRStringUtils.isNotEmpty(filterValue)) {
                        errBuilder.append(ResManager.loadKDString("字段{0}所对应值{1}在基础资料中不存在。", "InitValidateServiceHelper_10", "hrmp-hric-business", fieldMap.get(fieldName).getDisplayName().getLocaleValue(), filterValue));
                    }
                }
            }
        }
    }

    /**
     * 将子任务分发到线程池执行初始化校验
     */
    public static void executeExecTask(Long taskId, TaskInfo taskInfo, List<DynamicObject> taskList) {
        String entityCode = taskInfo.getEntityNumber();
        String midTableNumber = taskInfo.getMidTableNumber();
        LOG.info(ResManager.loadKDString("事务分页已完成。开始开启多线程执行初始化校验：“事务Id集合{0}”", "InitValidateServiceHelper_11", "hrmp-hric-business", taskList.stream().filter(dyn -> dyn.getLong("pid") > 0L).map(dyn -> dyn.getLong("id"))
                .collect(Collectors.toList())));

        // One instance serves the whole task, so template parsing and duplicate queries run once
        // and every submitted job uses this same instance.
        InitValidateServiceHelper validateServiceHelper = new InitValidateServiceHelper(taskId, entityCode, midTableNumber);

        for (DynamicObject execTask : taskList) {
            long pidId = execTask.getLong("pid");
            // Rows with pid 0 are skipped. Only rows with a parent ID become jobs, matching the
            // IDs logged above.
            if (pidId == 0L) {
                continue;
            }
            // Jobs are submitted without waiting, so this method returns before validation
            // finishes.
            ThreadPoolFactory.getInitValidateExecutor().execute(new InitValidateThread(execTask, validateServiceHelper));
        }
    }

    private String getUniqueMsg(String uniqueFields) {
        // Uses middle-table display names in key order, so key "a,b" names both fields in one
        // message.
        String fieldNames = Arrays.stream(uniqueFields.split(",")).map(uniqueField -> midTableFieldMap.get(uniqueField).getDisplayName().toString()).collect(Collectors.joining(","));
        return String.format(Locale.ROOT, ResManager.loadKDString("数据%s不唯一，请检查。", "InitValidateServiceHelper_12", "hrmp-hric-business"), fieldNames);
    }

    public String getEntityCode() {
        return entityCode;
    }

    public String getMidTableNumber() {
        return midTableNumber;
    }

    public Long getTaskID() {
        return taskID;
    }
}
