/*
 * Turns an initialization import template into a mid-table definition and deploys it through the
 * metadata service. It resolves the template's business entity into a map from name to property,
 * walks the template's tree entries, maps each imported non-header field to a mid-table field
 * type, and then appends fixed system columns. An entry whose field is missing from the entity
 * records an error instead of a column, and if any error exists nothing is deployed. Callers read
 * those errors through getErrorMsgList after calling autoGenerateMiddleTableAndMetadata.
 */
package kd.hrmp.hric.bussiness.domain.init.impl.middle;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 根据初始化导入模板生成中间表元数据并部署
 */
public class MidTableGenerate {

    private static final Log LOG = LogFactory.getLog(MidTableGenerate.class);

    /**
     * Entry-level id and seq are left out when entry fields are flattened into the entity's field
     * map.
     */
    private static final List<String> ENTRY_FILTER_FIELD = Lists.newArrayList("id", "seq");

    private final DynamicObject template;

    /**
     * Collects errors across calls and is never cleared, so a second run on the same instance
     * still sees earlier errors and skips deployment.
     */
    private final List<String> errorMsgList = Lists.newArrayList();

    public MidTableGenerate(DynamicObject template) {
        this.template = template;
    }

    /**
     * 生成中间表元数据并部署（新建或扩充中间表），模板字段在实体中不存在时不部署
     */
    public void autoGenerateMiddleTableAndMetadata() {
        String entityNumber = template.getDynamicObject("entityobjscope").getString("number");
        String midTableNumber = template.getString("intermediatetable");
        Map<String, IDataEntityProperty> fieldMap = buildFieldMap(entityNumber);
        JSONArray fields = new JSONArray();
        for (DynamicObject entryDyn : template.getDynamicObjectCollection("treeentryentity")) {
            // Only imported rows that are not table headers become mid-table columns.
            if (!entryDyn.getBoolean("isimport") || entryDyn.getBoolean("istablehead")) {
                continue;
            }
            // Looked up by the entity field number, while the column is named by the row's alias
            // and captioned with the row's name.
            IDataEntityProperty prop = fieldMap.get(entryDyn.getString("entitynumber"));
            if (prop == null) {
                errorMsgList.add(String.format(Locale.ROOT, ResManager.loadKDString("业务对象%1$s中不存在字段%2$s，请检查初始化导入模板配置。",
                        "MidTableGenerate_0", "hrmp-hric-business"), entityNumber, entryDyn.getString("entitynumber")));
                continue;
            }
            JSONObject field = buildField(entryDyn.getString("numberalias"), getFieldType(prop), entryDyn.getString("entityname"));
            // Combo columns carry the entity field's combo items, so the mid-table keeps the same
            // choices.
            if (prop instanceof ComboProp) {
                field.put("items", ((ComboProp) prop).getComboItems());
            }
            fields.add(field);
        }
        // Every missing field is reported together before stopping, not just the first one.
        if (!errorMsgList.isEmpty()) {
            return;
        }
        // 系统字段
        fields.add(buildField("initbatchnumber", "text", null));
        // System columns follow the template columns: batch number, task id, status, error message
        // with a largetext companion, and source system.
        fields.add(buildField("hrictaskid", "long", null));
        fields.add(buildField("initstatus", "text", null));
        fields.add(buildField("initerrormsg", "text", null));
        fields.add(buildField("initerrormsg_tag", "largetext", null));
        fields.add(buildField("hricsourcesys", "long", null));

        JSONObject definition = new JSONObject();
        definition.put("number", midTableNumber);
        definition.put("type", "bill");
        // The physical table name is the mid-table number prefixed with t_, for example hric_abc
        // becomes t_hric_abc.
        definition.put("table", "t_" + midTableNumber);
        definition.put("fields", fields);
        LOG.info("MidTableGenerate: deploy middle table {} of entity {}", midTableNumber, entityNumber);
        MetadataServiceHelper.deploy(definition);
    }

    public List<String> getErrorMsgList() {
        return errorMsgList;
    }

    /**
     * 实体字段集合，同 InitValidateServiceHelper.buildFieldMap：含查询实体的关联实体，分录字段展开（1层）
     */
    private Map<String, IDataEntityProperty> buildFieldMap(String entityNumber) {
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        // Copied into a new list because fields of joined entities and entries are appended to it
        // below.
        List<IDataEntityProperty> properties = Lists.newArrayList(dataEntityType.getProperties());
        if (dataEntityType instanceof QueryEntityType) {
            ((QueryEntityType) dataEntityType).getAllJoinEntityType().forEach(joinType -> properties.addAll(joinType.getProperties()));
        }
        // Entry properties are collected into a separate list first, so adding entry fields to
        // properties does not change the list being streamed. Only one level of entries is
        // expanded.
        properties.stream().filter(prop -> prop instanceof EntryProp).collect(Collectors.toList())
                .forEach(entryProp -> ((EntryProp) entryProp).getDynamicCollectionItemPropertyType().getProperties().stream()
                        .filter(prop -> !ENTRY_FILTER_FIELD.contains(prop.getName()))
                        .forEach(properties::add));
        // On a duplicate name the later property wins, so an entry or joined-entity field replaces
        // a main field with the same name.
        return properties.stream().collect(Collectors.toMap(IMetadata::getName, prop -> prop, (value1, value2) -> value2));
    }

    /**
     * 中间表字段类型：基础资料存编码或名称文本，其余按实体字段类型
     */
    private String getFieldType(IDataEntityProperty prop) {
        // Checked in this order; anything that is not combo, datetime, decimal, long or
        // multi-language text falls back to text.
        if (prop instanceof ComboProp) {
            return "combo";
        }
        if (prop instanceof DateTimeProp) {
            return "datetime";
        }
        if (prop instanceof DecimalProp) {
            return "decimal";
        }
        if (prop instanceof LongProp) {
            return "long";
        }
        return prop instanceof MuliLangTextProp ? "mulilang" : "text";
    }

    private JSONObject buildField(String name, String type, String caption) {
        JSONObject field = new JSONObject();
        field.put("name", name);
        field.put("type", type);
        field.put("caption", caption);
        return field;
    }
}
