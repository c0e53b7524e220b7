/*
 * Static helpers for the intermediate tables of an initialization import. They load and count rows
 * through the platform's ORM, look up base data records by imported values, and turn an init
 * template tree into a map from entity fields to intermediate-table column aliases. Every base
 * data lookup goes through buildHisQFilter, which narrows a value filter with a configured or
 * history-model filter. Status counts and duplicate checks run as raw SQL on the "hmp" route. The
 * duplicate check nests generated subqueries whose null-normalized columns must line up, and no
 * method keeps mutable state between calls.
 */
package kd.hrmp.hric.bussiness.service;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Splitter;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.HisInitReturnBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.service.task.handle.ChangeProcessingStatusHandle;
import kd.hrmp.hric.bussiness.service.task.handle.ChangeValidatedStatusHandle;
import kd.hrmp.hric.bussiness.service.task.handle.MidTableHandleInfo;
import kd.hrmp.hric.common.OperateEnum;
import kd.hrmp.hric.common.PredicateContainer;
import kd.hrmp.hric.common.bean.bo.ExecTaskCallbackBo;
import kd.hrmp.hric.common.constants.AppConstants;
import kd.hrmp.hric.common.util.ConvertUtils;
import kd.hrmp.hric.common.util.HricDynamicObjectUtils;
import kd.hrmp.hric.common.util.QFilterUtils;

public class InitMidTableServiceHelper {

    /**
     * Only buildHisQFilter writes to this log.
     */
    private static final Log LOG = LogFactory.getLog(InitMidTableServiceHelper.class);

    /**
     * Filled with the table alias and the filter SQL; yields one row per init status with its row
     * count.
     */
    private static final String QUERY_OPERATE_GROUPBY_COUNT_SQL = "select finitstatus,count(1) count from %s where %s group by finitstatus";
    private static final String QUERY_UNIQUE_GROUP_SQL = "select %s from %s where %s group by %s  having count(1) > 1";
    private static final String QUERY_UNIQUE_ID_SQL = "select t.fid from (%s) tmp %s where t.fhrictaskid = %s and t.finitstatus = 'A'";

    private static final String AND = " and ";

    /**
     * 查询集合
     *
     * @param entityCode 实体标识
     * @param qFilters   过滤条件
     * @return DynamicObject[] 查询结果集合
     */
    public static DynamicObject[] queryPageCollection(String entityCode, QFilter[] qFilters) {
        // The field list comes from HricDynamicObjectUtils.getFieldByPage and rows are sorted by
        // id; with no paging, every matching row is loaded in one call.
        return BusinessDataServiceHelper.load(entityCode,
                HricDynamicObjectUtils.getFieldByPage(entityCode),
                qFilters, "id");
    }


    /**
     * 分页查询集合
     *
     * @param entityCode       实体标识
     * @param selectProperties 查询字段
     * @param qFilters         过滤条件
     * @param pageIndex        页码
     * @param pageSize         每页记录数
     * @return DynamicObject[] 查询结果集合
     */
    public static DynamicObject[] queryPageCollection(String entityCode, String selectProperties,
                                                      QFilter[] qFilters, int pageIndex, int pageSize) {
        // Sorting by id keeps the row order fixed between calls, so successive pageIndex values
        // walk through the rows page by page.
        return BusinessDataServiceHelper.load(entityCode,
                selectProperties,
                qFilters, "id", pageIndex, pageSize);

    }

    /**
     * 查询集合
     *
     * @param entityCode       实体标识
     * @param selectProperties 查询字段
     * @param qFilters         过滤条件
     * @return DynamicObject[] 查询结果集合
     */
    public static DynamicObject[] queryPageCollection(String entityCode, String selectProperties,
                                                      QFilter[] qFilters) {

        // Same as the first overload, but the caller picks the fields; all matching rows are
        // returned, sorted by id.
        return BusinessDataServiceHelper.load(entityCode,
                selectProperties,
                qFilters, "id");
    }

    /**
     * 根据过滤条件返回对应记录数
     *
     * @param entityCode 实体标识
     * @param qFilters   过滤条件
     * @return count total
     */
    public static int queryCount(String entityCode, QFilter[] qFilters) {
        return new HRBaseServiceHelper(entityCode).count(entityCode, qFilters);
    }

    /**
     * 根据导入属性从数据库加载基础资料
     *
     * @param entityType  基础资料的类型
     * @param fieldValSet 字段的值
     * @param fieldName   字段名称
     * @param entityCode  根entity的code, 例如员工任职
     * @return list
     */
    public static List<DynamicObject> loadBaseDataFromDBByImportProp(String entityType, Set<String> fieldValSet, String fieldName, String entityCode, String selectedProperties, String importProp, String json) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityType);
        // Unlike loadBaseDataFromDBByType, the match property is the caller's importProp as given,
        // and the JSON filter config comes from the caller instead of being read here.
        QFilter searchFilter = new QFilter(importProp, "in", fieldValSet);
        DynamicObject[] dys = serviceHelper.query(selectedProperties, buildHisQFilter(entityCode, fieldName, entityType, searchFilter, json).toArray());
        // No match gives a new empty list, never null, so callers can iterate without a null
        // check.
        if (ObjectUtils.isEmpty(dys)) {
            return new ArrayList<>();
        }
        return ConvertUtils.transferArrayToList(dys);
    }

    /**
     * 按编码和名称从数据库加载基础资料
     *
     * @param entityType  基础资料的类型
     * @param fieldValSet 字段的值
     * @param fieldName   字段名称
     * @param entityCode  根entity的code, 例如员工任职
     * @return list
     */
    public static List<DynamicObject> loadBaseDataFromDB(String entityType, Set<String> fieldValSet, String fieldName, String entityCode, String selectedProperties) {

        List<DynamicObject> dyList = Lists.newArrayList();
        // Number matches go in first. Name matches are then added only when their id is new, so a
        // record matching on both appears once. Example: values {"A01"} hitting id 7 by number,
        // and ids 7 and 9 by name, give [7, 9].
        dyList.addAll(loadBaseDataFromDBByType(entityType, fieldValSet, fieldName, entityCode, selectedProperties, "number"));
        Set<Object> keySet = dyList.stream().map(it -> it.get("id")).collect(Collectors.toSet());
        List<DynamicObject> dynamicObjectList = loadBaseDataFromDBByType(entityType, fieldValSet, fieldName, entityCode, selectedProperties, "name");
        for (DynamicObject dynamicObject : dynamicObjectList) {
            if (!keySet.contains(dynamicObject.get("id"))) {
                dyList.add(dynamicObject);
            }
        }

        return dyList;
    }

    /**
     * 根据字段名称查询，有可能是name或者是number
     *
     * @param entityType       实体类型
     * @param fieldValSet      字段值
     * @param fieldName        字段名称
     * @param entityCode       根entity的code, 例如员工任职
     * @param selectedProperties 选择的字段
     * @param type             查询的属性, number或name
     * @return list
     */
    public static List<DynamicObject> loadBaseDataFromDBByType(String entityType, Set<String> fieldValSet, String fieldName, String entityCode, String selectedProperties, String type) {
        // A null type returns an empty list before any metadata or database access.
        if (type == null) {
            return Lists.newArrayList();
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityType);
        BasedataEntityType dataEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(entityType);
        QFilter searchFilter = new QFilter(type, "in", fieldValSet);
        // When the entity does not carry both number and name, the requested type is ignored. The
        // filter falls back to the entity's number property, or to its name property when no
        // number property is set. Both calls from loadBaseDataFromDB then run the same query, and
        // its id check drops the repeats.
        if (!HricDynamicObjectUtils.entityContainsNumberAndName(dataEntityType)) {
            String numberProperty = dataEntityType.getNumberProperty();
            if (HRStringUtils.isNotEmpty(numberProperty)) {
                searchFilter = new QFilter(numberProperty, "in", fieldValSet);
            } else {
                searchFilter = new QFilter(dataEntityType.getNameProperty(), "in", fieldValSet);
            }
        }
        // Filter overrides come from the "hrpi_filter_field" config; a missing value becomes an
        // empty string, so buildHisQFilter goes straight to the history-model filter.
        String json = Optional.ofNullable(BaseConfigServiceHelper.get("hrpi_filter_field")).orElseGet(() -> "");
        DynamicObject[] dys = serviceHelper.query(selectedProperties, buildHisQFilter(entityCode, fieldName, entityType, searchFilter, json).toArray());
        if (ObjectUtils.isEmpty(dys)) {
            return new ArrayList<>();
        }
        return ConvertUtils.transferArrayToList(dys);
    }


    /**
     * 按引用属性从数据库加载基础资料
     *
     * @param entityType  基础资料的类型
     * @param fieldValSet 字段的值
     * @param fieldName   字段名称
     * @param entityCode  根entity的code, 例如员工任职
     * @return list
     */
    public static List<DynamicObject> loadBaseDataFromDBWithRefProp(String entityType, Set<String> fieldValSet, String fieldName, String entityCode) {
        // fieldName must name a single or multi basedata property of the root entity. Any other
        // property type fails on the MulBasedataProp cast, and an unknown name leaves property
        // null, so the getComplexType call throws.
        IDataEntityProperty property = MetadataServiceHelper.getDataEntityType(entityCode).findProperty(fieldName);
        IDataEntityType relField = null;
        if (property instanceof BasedataProp) {
            relField = ((BasedataProp) property).getComplexType();
        } else {
            relField = ((MulBasedataProp) property).getComplexType();
        }

        String relFieldStr = relField.toString();
        // The select list is the text between the first '[' and the last ']' of the type's string
        // form; for example "T[number,name]" gives "number,name". ",id" is appended because
        // loadBaseDataFromDB de-duplicates on id.
        String searchField = relFieldStr.substring(relFieldStr.indexOf('[') + 1, relFieldStr.lastIndexOf(']'));
        return loadBaseDataFromDB(entityType, fieldValSet, fieldName, entityCode, searchField + ",id");

    }

    /**
     * Builds the lookup filter in order of precedence: first a filter expression stored under the
     * entity type's key in the JSON config, then the history model's import filter, and otherwise
     * the default filter alone. Config and history filters are ANDed onto the default, so they can
     * only narrow the value match. Any exception, such as unparsable JSON or filter text, is
     * logged and the default filter returned, so errors here do not stop the lookup.
     */
    private static QFilter buildHisQFilter(String entityCode, String fieldName, String entityType, QFilter defaultQFilter, String json) {
        try {
            if (HRStringUtils.isNotEmpty(json)) {
                JSONObject jsonObject = JSONObject.parseObject(json);
                Set<String> fieldSet = jsonObject.keySet();
                if (fieldSet.contains(entityType)) {
                    String filter = jsonObject.getString(entityType);
                    return defaultQFilter.and(QFilter.of(filter));
                }
            }
            HisInitReturnBo hisInitReturnBo = HisModelController.getInstance().buildImportFilter(entityCode, fieldName, entityType);
            // Both a null result and a result without a filter leave the default filter unchanged.
            if (!Objects.nonNull(hisInitReturnBo) || !Objects.nonNull(hisInitReturnBo.getqFilter())) {
                return defaultQFilter;
            }
            LOG.info("importbo filter, {}", hisInitReturnBo.getqFilter());
            return defaultQFilter.and(hisInitReturnBo.getqFilter());
        } catch (Exception ex) {
            LOG.error("his error", ex);
            return defaultQFilter;
        }
    }


    /**
     * 根据ID更新中间表信息,废弃字段
     *
     * @param midList    待更新的表单数据
     * @param entityCode 中间表标识
     */
    public static void updateMidForDisuse(List<DynamicObject> midList, String entityCode) {
        // Saves every row in one update call; an empty list passes an empty array.
        new HRBaseServiceHelper(entityCode).update(midList.toArray(new DynamicObject[0]));
    }

    /**
     * 按签署任务更新中间表,业务表状态
     *
     * @param midTableNumber     签署任务绑定的中间表
     * @param taskId             签署任务id
     * @param passed             是否审核通过
     * @param execTaskCallbackBo 任务回调信息
     * @return 是否成功
     */
    public static boolean updateBizTableStatusForSignTask(String midTableNumber, Long taskId, boolean passed, ExecTaskCallbackBo execTaskCallbackBo) {
        MidTableHandleInfo midTableHandleInfo = new MidTableHandleInfo(taskId, midTableNumber, execTaskCallbackBo);
        // An approved task goes through ChangeValidatedStatusHandle and any other outcome through
        // ChangeProcessingStatusHandle; both get the same handle info, and the handle's result is
        // returned.
        if (passed) {
            return new ChangeValidatedStatusHandle(midTableHandleInfo).handle();
        }
        return new ChangeProcessingStatusHandle(midTableHandleInfo).handle();
    }

    /**
     * 获取中间表与实体的映射关系
     *
     * @param midTableNumber 中间表编码
     * @return 中间表 ==》 entity.field 的映射关系
     */
    public static Map<String, String> getMidTableAndEntityMappingWithoutName(String midTableNumber) {
        // Built without the extra name aliases, then inverted to alias → entity.field. Guava's
        // inverse is a view backed by the same BiMap, which keeps values unique so the inversion
        // is always possible.
        return InitMidTableServiceHelper.getMidTableAndEntityMapping(midTableNumber, false).inverse();
    }

    /**
     * 获取中间表与实体的映射关系
     *
     * @param midTableNumber 中间表编码
     * @return entity.field ==》 中间表 的映射关系
     */
    public static Map<String, String> getMidTableAndEntityMapping(String midTableNumber) {
        // Returns entity.field → alias, including the extra ".name" keys that addMappingInfo adds
        // for fields imported by number.
        return InitMidTableServiceHelper.getMidTableAndEntityMapping(midTableNumber, true);
    }

    /**
     * 获取中间表与实体的映射关系
     *
     * @param midTableNumber 中间表编码
     * @return entity.field ==》 中间表 的映射关系
     */
    private static BiMap<String, String> getMidTableAndEntityMapping(String midTableNumber, boolean containsBasedataName) {
        // A HashBiMap rejects a second key with an equal value, so two template rows that produce
        // the same alias make put throw IllegalArgumentException.
        BiMap<String, String> mapping = HashBiMap.create();
        StringBuilder fields = new StringBuilder();
        // pid is added to the template fields because buildParentMap links each tree row to its
        // table-head ancestor through it.
        fields.append(HricDynamicObjectUtils.getFieldByPage("hric_initinducttp"))
                .append(",").append("pid");
        // tempObject is dereferenced without a null check, so the lookup must find a template for
        // midTableNumber.
        DynamicObject tempObject = InitTemplateServiceHelper.getInitTemplateByMidNumber(fields.toString(), midTableNumber);
        DynamicObjectCollection dynamicObjectCollection = tempObject.getDynamicObjectCollection("treeentryentity");
        Map<Long, String> entityCodeMap = new HashMap<>(AppConstants.MAP_SIZE);
        PredicateContainer<DynamicObject> entityCodePredicate = getEntityCodePredicate();
        Map<Long, Long> parentIdMap = buildParentMap(dynamicObjectCollection, entityCodePredicate);
        // Records the entity number of each entity-root row, keyed by the row id.
        dynamicObjectCollection.forEach(it -> {
            if (entityCodePredicate.allMatch(it)) {
                entityCodeMap.put(it.getLong("id"), it.getString("entitynumber"));
            }
        });
        // Only rows flagged isimport produce mappings, each keyed under the entity number of its
        // table-head ancestor. A row with no such ancestor within two levels looks up null and
        // gets a key starting with "null.".
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            if( dynamicObject.getBoolean("isimport")){
                addMappingInfo(mapping, entityCodeMap.get(parentIdMap.get(dynamicObject.getLong("id"))), dynamicObject, containsBasedataName);
            }
        }

        return mapping;
    }

    /**
     * Maps each tree row id to the id of its table-head row, looking at most two levels up.
     * Table-head rows map to themselves, and rows deeper than a grandchild get no entry. Example:
     * head 1, group 2 with pid 1 and field 3 with pid 2 give {1→1, 2→1, 3→1}; a row 4 under 3 is
     * left out.
     */
    private static Map<Long, Long> buildParentMap(DynamicObjectCollection dynamicObjectCollection, PredicateContainer<DynamicObject> entityCodePredicate) {
        Map<Long, Long> map = new HashMap<>(AppConstants.MAP_SIZE);
        Set<Long> parentIdSet = dynamicObjectCollection.stream().filter(it -> entityCodePredicate.allMatch(it)).map(it -> it.getLong("id")).collect(Collectors.toSet());
        // Collectors.toMap throws IllegalStateException on duplicate keys, so row ids in the tree
        // must be unique.
        Map<Long, DynamicObject> dynMap = dynamicObjectCollection.stream().collect(Collectors.toMap(it -> it.getLong("id"), it -> it));
        dynamicObjectCollection.forEach(it -> {
            if (parentIdSet.contains(it.getLong("pid"))) {
                map.put(it.getLong("id"), it.getLong("pid"));
            } else {
                DynamicObject dyn = dynMap.get(it.getLong("pid"));
                if (null != dyn && parentIdSet.contains(dyn.getLong("pid"))) {
                    map.put(it.getLong("id"), dyn.getLong("pid"));
                }
            }
            // Runs after the parent checks, so a table-head row maps to itself even when its own
            // parent is also a table head.
            if( parentIdSet.contains(it.getLong("id"))){
                map.put(it.getLong("id"), it.getLong("id"));
            }
        });
        return map;
    }

    /**
     * 获取实体表头节点的判断条件
     *
     * @return predicate container
     */
    private static PredicateContainer<DynamicObject> getEntityCodePredicate() {
        // Appends three conditions that callers test with allMatch: the table-head flag is set,
        // and the entity number is neither "billhead" nor "billentry".
        PredicateContainer<DynamicObject> entityCodeContainer = PredicateContainer.getInstance();
        entityCodeContainer.append(dy -> dy.getBoolean("istablehead"))
                .append(dy -> !"billhead".equals(dy.getString("entitynumber")))
                .append(dy -> !"billentry".equals(dy.getString("entitynumber")));

        return entityCodeContainer;
    }

    /**
     * 添加entity字段与初始化模板别名的映射关系
     *
     * @param mapping   映射关系
     * @param entityCode 实体标识
     * @param dynamicObject template entity
     */
    private static void addMappingInfo(Map<String, String> mapping, String entityCode, DynamicObject dynamicObject, boolean containsBaseDataName) {
        String entityNumber = dynamicObject.getString("entitynumber");
        String alias = dynamicObject.getString("numberalias");
        String importProp = dynamicObject.getString("importprop");
        // Keys take the form entityCode.entityNumber plus a suffix chosen by importprop: none when
        // it is empty, otherwise ".number", ".name" or the importprop itself. Example: entity "e",
        // entitynumber "dept", alias "f1" and importprop "number" give "e.dept.number" → "f1" and,
        // with containsBaseDataName, "e.dept.name" → "f1a".
        String key = entityCode + "." + entityNumber;
        if (HRStringUtils.isEmpty(importProp)) {
            mapping.put(key, alias);
        } else if ("number".equals(importProp)) {
            mapping.put(key + "." + "number", alias);
            if (containsBaseDataName) {
                mapping.put(key + "." + "name", alias + "a");
            }
        } else if (HRStringUtils.equals("name", importProp)) {
            mapping.put(key + "." + "name", alias);
        } else {
            mapping.put(key + "." + importProp, alias);
        }
    }

    /**
     * 获取唯一性字段中属于单据头的字段别名
     *
     * @param midTableNumber 中间表编码
     * @return 单据头字段别名集合
     */
    public static Set<String> getBillHeadNumberAlias(String midTableNumber) {
        DynamicObject tempObject = InitTemplateServiceHelper.getInitTemplateByMidNumber("number, intermediatetable, uniquestring, entitynumber, groupfield, pid, numberalias", midTableNumber);
        DynamicObjectCollection dynamicObjectCollection = tempObject.getDynamicObjectCollection("treeentryentity");
        // Maps each alias to its parent id; rows without an alias are dropped, and when an alias
        // repeats, the first row's pid is kept.
        Map<String, Long> aliasPidMap = dynamicObjectCollection.stream().filter(it -> HRStringUtils.isNotEmpty(it.getString("numberalias")))
                .collect(Collectors.toMap(it -> it.getString("numberalias"), it -> it.getLong("pid"),(o1, o2) -> o1));

        // Ids of "billhead" nodes; an alias counts as a bill head field when its parent is one of
        // these.
        Set<Long> billHeadSet = dynamicObjectCollection.stream().filter(it -> "billhead".equals(it.getString("entitynumber"))).map(it -> it.getLong("id")).collect(Collectors.toSet());
        String unionStr = tempObject.getString("uniquestring");
        // The unique string is split on commas with spaces trimmed. Aliases missing from the tree
        // map to null and are filtered out. Example: "a, b" with only a under a bill head node
        // gives {"a"}.
        List<String> unionList = Splitter.on(",").trimResults().splitToList(unionStr);
        return unionList.stream().filter( it -> billHeadSet.contains(aliasPidMap.get(it))).collect(Collectors.toSet());
    }


    /**
     * Counts the intermediate table's rows per init status in one grouped query on the "hmp"
     * route. The entity alias fills the FROM slot, and QFilterUtils turns the filter into its SQL
     * condition. Statuses with no rows are absent from the result rather than mapped to zero.
     */
    public static Map<String, Long> queryCountGroupByStatus(String midTableNumber, QFilter qFilter) {
        MainEntityType entityType = (MainEntityType) MetadataServiceHelper.getDataEntityType(midTableNumber);
        String dataSql = String.format(QUERY_OPERATE_GROUPBY_COUNT_SQL, entityType.getAlias(), QFilterUtils.getFilterSql(qFilter, midTableNumber));

        return HRDBUtil.query(DBRoute.of("hmp"), dataSql, new Object[]{}, rs -> {
            Map<String, Long> result = Maps.newHashMapWithExpectedSize(2);
            while (rs.next()) {
                result.put(rs.getString("finitstatus"), rs.getLong("count"));
            }
            return result;
        });
    }


    /**
     * Returns the fids of this task's rows that are in a success status and pass notEmptyQFilter,
     * and whose unique-field values are shared with at least one other such row. uniqueFields is
     * only checked for emptiness; the SQL is built from uniqueFieldsInDB, a comma-separated list
     * of column names. Either string being empty returns an empty set without touching the
     * database.
     */
    public static Set<Long> queryUniqueFieldGroup(Set<String> dateTimeFieldInDBSet, Set<String> numberFieldInDBSet, Set<String> mulLangFieldInDBSet, String uniqueFields, String uniqueFieldsInDB, String midTableNumber, Long taskId, QFilter notEmptyQFilter, Set<String> dateFieldSet) {
        Set<Long> resultSet = Sets.newHashSetWithExpectedSize(16);
        if (HRStringUtils.isEmpty(uniqueFields) || HRStringUtils.isEmpty(uniqueFieldsInDB)) {
            return resultSet;
        }
        MainEntityType entityType = (MainEntityType) MetadataServiceHelper.getDataEntityType(midTableNumber);

        String uniqueVerifySql = assembleUniqueVerifySql(dateTimeFieldInDBSet, numberFieldInDBSet, mulLangFieldInDBSet, uniqueFieldsInDB, midTableNumber, taskId, entityType.getAlias(), notEmptyQFilter, dateFieldSet);
        return HRDBUtil.query(DBRoute.of("hmp"), uniqueVerifySql, new Object[]{}, rs -> {
            while (rs.next()) {
                resultSet.add(rs.getLong("fid"));
            }
            return resultSet;
        });

    }

    /**
     * Joins t4, the groups of unique values that occur more than once, with t5, every candidate
     * row with its fid and the same normalized values, so each row in a duplicated group is
     * returned. Example: "fnumber,fdate", with fdate a datetime column, gives "
     * t4.fnumber=t5.fnumber and( t4.fdate=t5.fdate  or  (t4.fdate is null and t5.fdate is null
     * ))".
     */
    private static String assembleUniqueVerifySql(Set<String> dateTimeFieldInDBSet, Set<String> numberFieldInDBSet, Set<String> mulLangFieldInDBSet, String uniqueFieldsInDB, String midTableNumber, Long taskID, String midTable, QFilter notEmptyQFilter, Set<String> dateFieldSet) {
        QFilter qFilter = getQFilter(taskID, notEmptyQFilter);

        String uniqueVerifyFormatSql = "select  t5.fid from (%s) t4, (%s) t5 where %s";
        // Both subqueries get the same filter SQL, so t4 and t5 are drawn from the same rows.
        String queryUniqueGroupSql = getQueryUniqueGroupSql(dateTimeFieldInDBSet, numberFieldInDBSet, uniqueFieldsInDB, mulLangFieldInDBSet, midTable, QFilterUtils.getFilterSql(qFilter, midTableNumber));
        String queryUniqueSql = getQueryUniqueInfoSql(dateTimeFieldInDBSet, numberFieldInDBSet, uniqueFieldsInDB, mulLangFieldInDBSet, midTable, QFilterUtils.getFilterSql(qFilter, midTableNumber));

        String whereSql = Arrays.stream(uniqueFieldsInDB.split(",")).map(it -> {
            String baseFieldSql = " t4." + it + "=t5." + it + " ";
            // Datetime columns are not replaced with a default when null, and a plain equality
            // never matches two nulls; the explicit null test makes them equal.
            if (dateTimeFieldInDBSet.contains(it)) {
                return  "(" + baseFieldSql + " or "
                        + " (t4." + it + " is null" + " and t5." + it + " is null " + ")"
                        + ")";
            }
            return baseFieldSql;
        }).collect(Collectors.joining("and"));
        // With multilingual columns the locale is also a group column, so rows only match within
        // the same locale.
        if (!CollectionUtils.isEmpty(mulLangFieldInDBSet)) {
            whereSql += " and t4.flocaleid = t5.flocaleid";
        }
        return String.format(uniqueVerifyFormatSql, queryUniqueGroupSql, queryUniqueSql, whereSql);
    }

    /**
     * Limits the check to the task's rows whose init status is the success status of one of the
     * six listed operations.
     */
    private static QFilter getQFilter(Long taskID, QFilter notEmptyQFilter) {

        String[] successStatus = {OperateEnum.INITIMPORTDATA.getSuccessStatus(),
                OperateEnum.INITCHECK.getSuccessStatus(), OperateEnum.CHECK.getSuccessStatus(),
                OperateEnum.SYNC.getSuccessStatus(), OperateEnum.VERIFY.getSuccessStatus(),
                OperateEnum.FINISH.getSuccessStatus()
        };
        // A null notEmptyQFilter is left out instead of being ANDed.
        if (null == notEmptyQFilter) {
            return new QFilter("hrictaskid", "=", taskID).and(new QFilter("initstatus", "in", Arrays.stream(successStatus).collect(Collectors.toSet())));
        }
        return new QFilter("hrictaskid", "=", taskID)
                .and(new QFilter("initstatus", "in", Arrays.stream(successStatus).collect(Collectors.toSet())))
                .and(notEmptyQFilter);
    }

    /**
     * Wraps the base subquery as t3 and keeps only value combinations that occur more than once.
     * The select list equals the group-by list, so its columns line up with t5 in the join.
     */
    private static String getQueryUniqueGroupSql(Set<String> dateTimeFieldInDBSet, Set<String> numberFieldInDBSet, String uniqueFieldsInDB, Set<String> mulLangFieldInDBSet, String midTable, String filterSql) {
        String queryUniqueGroupHavingSql = "select %s from (%s) t3 group by %s having count(1) > 1";
        String queryUniqueBaseSql = getQueryUniqueBaseSql(dateTimeFieldInDBSet, numberFieldInDBSet, uniqueFieldsInDB, mulLangFieldInDBSet, midTable, filterSql);
        String selectFieldSql = Arrays.stream(uniqueFieldsInDB.split(",")).map(it -> "t3." + it).collect(Collectors.joining(","));
        if (CollectionUtils.isEmpty(mulLangFieldInDBSet)) {
            return String.format(queryUniqueGroupHavingSql, selectFieldSql, queryUniqueBaseSql, selectFieldSql);
        }
        // flocaleid is the base subquery's computed locale column, so it is grouped as well.
        selectFieldSql = selectFieldSql + ",t3.flocaleid";
        return String.format(queryUniqueGroupHavingSql, selectFieldSql, queryUniqueBaseSql, selectFieldSql);

    }

    /**
     * Builds the t5 rows: the same normalized columns as getQueryUniqueBaseSql, preceded by the id
     * column from getOtherField so duplicates can be reported by fid.
     */
    private static String getQueryUniqueInfoSql(Set<String> dateTimeFieldInDBSet, Set<String> numberFieldInDBSet, String uniqueFieldsInDB, Set<String> mulLangFieldInDBSet, String midTable, String filterSql) {
        String queryUniqueBaseSql = "select %s from %s where %s ";

        if (CollectionUtils.isEmpty(mulLangFieldInDBSet)) {
            String selectFieldSql = Arrays.stream(uniqueFieldsInDB.split(",")).map(it -> getCaseField(dateTimeFieldInDBSet, numberFieldInDBSet, it)).collect(Collectors.joining(","));
            return String.format(queryUniqueBaseSql, getOtherField(dateTimeFieldInDBSet,numberFieldInDBSet,mulLangFieldInDBSet) + selectFieldSql, midTable, filterSql);
        }
        String selectFieldSql = Arrays.stream(uniqueFieldsInDB.split(",")).map(it -> {
            return getCasePrefixField(dateTimeFieldInDBSet, numberFieldInDBSet, mulLangFieldInDBSet, it);
        }).collect(Collectors.joining(","));
        // The join only takes t1 rows in the request language, so the computed flocaleid is that
        // language for every row, whether or not a translation exists.
        selectFieldSql = selectFieldSql + "," + "case when t1.flocaleid is null then '" + RequestContext.get().getLang().toString() + "'" + " else t1.flocaleid end flocaleid";
        // Multilingual values come from the table named midTable plus "_l", joined on fid.
        String fromSql = String.format("%s t left join %s t1 on t.fid = t1.fid and t1.flocaleid = %s", midTable, midTable + "_l", "'" + RequestContext.get().getLang().toString() + "'");
        return String.format(queryUniqueBaseSql, getOtherField(dateTimeFieldInDBSet,numberFieldInDBSet,mulLangFieldInDBSet) + selectFieldSql, fromSql, filterSql);
    }

    /**
     * Returns the id column placed before the unique columns. It is empty when "fid" or "FId" is
     * in the datetime or number set; otherwise it is "fid," or, with the multilingual join,
     * "t.fid,", qualified to the main table t.
     */
    private static String getOtherField(Set<String> dateTimeFieldInDBSet, Set<String> numberFieldInDBSet, Set<String> mulLangFieldInDBSet) {
        if (dateTimeFieldInDBSet.contains("FId") || dateTimeFieldInDBSet.contains("fid") ||
                numberFieldInDBSet.contains("FId") || numberFieldInDBSet.contains("fid")) {
            return "";
        }
        return CollectionUtils.isEmpty(mulLangFieldInDBSet) ? "fid," : "t.fid,";
    }

    /**
     * Builds the rows that t3 groups: only the normalized unique columns, with the same FROM and
     * filter as getQueryUniqueInfoSql, so both yield matching values for the join.
     */
    private static String getQueryUniqueBaseSql(Set<String> dateTimeFieldInDBSet, Set<String> numberFieldInDBSet, String uniqueFieldsInDB, Set<String> mulLangFieldInDBSet, String midTable, String filterSql) {
        String queryUniqueBaseSql = "select %s from %s where %s ";

        if (CollectionUtils.isEmpty(mulLangFieldInDBSet)) {
            String selectFieldSql = Arrays.stream(uniqueFieldsInDB.split(",")).map(it -> getCaseField(dateTimeFieldInDBSet, numberFieldInDBSet, it)).collect(Collectors.joining(","));
            return String.format(queryUniqueBaseSql, selectFieldSql, midTable, filterSql);
        }
        String selectFieldSql = Arrays.stream(uniqueFieldsInDB.split(",")).map(it -> {
            return getCasePrefixField(dateTimeFieldInDBSet, numberFieldInDBSet, mulLangFieldInDBSet, it);
        }).collect(Collectors.joining(","));
        selectFieldSql = selectFieldSql + "," + "case when t1.flocaleid is null then '" + RequestContext.get().getLang().toString() + "'" + " else t1.flocaleid end flocaleid";
        String fromSql = String.format("%s t left join %s t1 on t.fid = t1.fid and t1.flocaleid = %s", midTable, midTable + "_l", "'" + RequestContext.get().getLang().toString() + "'");
        return String.format(queryUniqueBaseSql, selectFieldSql, fromSql, filterSql);
    }

    /**
     * Multilingual columns are read from the translation table t1 and the others from t. Nulls
     * become 0 for number columns and a single space otherwise, so null values group and compare
     * as equal; datetime columns are returned bare and unqualified. Example: "fname" in the
     * multilingual set gives " case when t1.fname is null then ' ' else t1.fname end fname".
     */
    private static String getCasePrefixField(Set<String> dateTimeFieldInDBSet, Set<String> numberFieldInDBSet, Set<String> mulLangFieldInDBSet, String field) {
        String prefixField = getTablePrefix(field, mulLangFieldInDBSet) + field;
        if (dateTimeFieldInDBSet.contains(field)) {
            return field;
        }
        if (numberFieldInDBSet.contains(field)) {
            return " case when " + prefixField + " is null" + " then 0 else " + prefixField + " end " + field;
        }
        return " case when " + prefixField + " is null" +
                " then ' ' else " + prefixField + " end " + field;
    }

    /**
     * Same null replacement as getCasePrefixField, for the single-table query where columns are
     * unqualified.
     */
    private static String getCaseField(Set<String> dateTimeFieldInDBSet, Set<String> numberFieldInDBSet, String field) {
        if (dateTimeFieldInDBSet.contains(field)) {
            return field;
        }
        if (numberFieldInDBSet.contains(field)) {
            return " case when " + field + " is null" + " then 0 else " + field + " end " + field;
        }
        return " case when " + field + " is null" +
                " then ' ' else " + field + " end " + field;
    }

    /**
     * t1 is the translation table's alias and t the main table's alias in the FROM clauses built
     * above.
     */
    private static String getTablePrefix(String field, Set<String> mulLangFieldInDBSet) {
        if (mulLangFieldInDBSet.contains(field)) {
            return "t1.";
        }
        return "t.";
    }

}
