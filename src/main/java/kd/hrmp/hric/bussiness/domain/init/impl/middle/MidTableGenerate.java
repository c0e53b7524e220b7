package kd.hrmp.hric.bussiness.domain.init.impl.middle;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 根据初始化导入模板生成中间表元数据并部署
 */
public class MidTableGenerate {

    private static final Log LOG = LogFactory.getLog(MidTableGenerate.class);

    private static final List<String> ENTRY_FILTER_FIELD = Lists.newArrayList("id", "seq");

    /**
     * 初始化导入模板 hric_initinducttp
     */
    private final DynamicObject template;

    private final List<String> errorMsgList = Lists.newArrayList();

    public MidTableGenerate(DynamicObject template) {
        this.template = template;
    }

    /**
     * 生成中间表元数据并部署（新建或扩充中间表），有错误信息时不部署
     */
    public void autoGenerateMiddleTableAndMetadata() {
        DynamicObject entityObj = template.getDynamicObject("entityobjscope");
        String midTableNumber = template.getString("intermediatetable");
        if (entityObj == null || HRStringUtils.isEmpty(midTableNumber)) {
            errorMsgList.add(ResManager.loadKDString("初始化导入模板未配置业务对象或中间表编码，无法生成中间表。", "MidTableGenerate_0", "hrmp-hric-business"));
            return;
        }
        String entityNumber = entityObj.getString("number");
        Map<String, IDataEntityProperty> fieldMap = buildFieldMap(entityNumber);

        // 中间表字段 numberalias -> 字段定义
        Map<String, JSONObject> midFieldMap = new LinkedHashMap<>();
        for (DynamicObject entryDyn : template.getDynamicObjectCollection("treeentryentity")) {
            if (!entryDyn.getBoolean("isimport") || entryDyn.getBoolean("istablehead")) {
                continue;
            }
            String entityField = entryDyn.getString("entitynumber");
            IDataEntityProperty prop = fieldMap.get(entityField);
            if (prop == null) {
                errorMsgList.add(String.format(Locale.ROOT, ResManager.loadKDString("业务对象%1$s中不存在字段%2$s，请检查初始化导入模板配置。",
                        "MidTableGenerate_1", "hrmp-hric-business"), entityNumber, entityField));
                continue;
            }
            String name = entryDyn.getString("numberalias");
            if (HRStringUtils.isEmpty(name)) {
                name = entityField;
            }
            String caption = entryDyn.getString("entityname");
            if (HRStringUtils.isEmpty(caption) && prop.getDisplayName() != null) {
                caption = prop.getDisplayName().getLocaleValue();
            }
            JSONObject field = buildField(name, getFieldType(prop), caption);
            if (prop instanceof ComboProp) {
                field.put("items", new JSONObject(new LinkedHashMap<String, Object>(((ComboProp) prop).getComboItems())));
            }
            midFieldMap.put(name, field);
        }
        if (!errorMsgList.isEmpty()) {
            LOG.info("MidTableGenerate: middle table {} not deployed, {}", midTableNumber, errorMsgList);
            return;
        }

        // 系统字段
        midFieldMap.put("initbatchnumber", buildField("initbatchnumber", "text", ResManager.loadKDString("批次号", "MidTableGenerate_2", "hrmp-hric-business")));
        midFieldMap.put("hrictaskid", buildField("hrictaskid", "long", ResManager.loadKDString("初始化任务", "MidTableGenerate_3", "hrmp-hric-business")));
        midFieldMap.put("initstatus", buildField("initstatus", "text", ResManager.loadKDString("数据状态", "MidTableGenerate_4", "hrmp-hric-business")));
        midFieldMap.put("initerrormsg", buildField("initerrormsg", "text", ResManager.loadKDString("错误信息", "MidTableGenerate_5", "hrmp-hric-business")));
        midFieldMap.put("initerrormsg_tag", buildField("initerrormsg_tag", "largetext", ResManager.loadKDString("错误信息", "MidTableGenerate_5", "hrmp-hric-business")));
        midFieldMap.put("hricsourcesys", buildField("hricsourcesys", "long", ResManager.loadKDString("来源系统", "MidTableGenerate_6", "hrmp-hric-business")));

        JSONObject definition = new JSONObject();
        definition.put("number", midTableNumber);
        definition.put("type", "bill");
        definition.put("table", "t_" + midTableNumber);
        definition.put("fields", new JSONArray(Lists.newArrayList(midFieldMap.values())));
        LOG.info("MidTableGenerate: deploy middle table {} of entity {}, fields {}", midTableNumber, entityNumber, midFieldMap.keySet());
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
        List<IDataEntityProperty> properties = Lists.newArrayList(dataEntityType.getProperties());
        if (dataEntityType instanceof QueryEntityType) {
            for (MainEntityType joinEntityType : ((QueryEntityType) dataEntityType).getAllJoinEntityType()) {
                properties.addAll(joinEntityType.getProperties());
            }
        }
        Map<String, IDataEntityProperty> fieldMap = Maps.newHashMap();
        List<EntryProp> entryPropList = Lists.newArrayList();
        for (IDataEntityProperty prop : properties) {
            if (prop instanceof EntryProp) {
                entryPropList.add((EntryProp) prop);
            } else {
                fieldMap.put(prop.getName(), prop);
            }
        }
        entryPropList.forEach(entryProp -> entryProp.getDynamicCollectionItemPropertyType().getProperties().stream()
                .filter(pro -> !ENTRY_FILTER_FIELD.contains(pro.getName()))
                .forEach(pro -> fieldMap.put(pro.getName(), pro)));
        return fieldMap;
    }

    /**
     * 中间表字段类型：基础资料存编码或名称文本，其余按实体字段类型
     */
    private String getFieldType(IDataEntityProperty prop) {
        if (prop instanceof BasedataProp || prop instanceof MulBasedataProp) {
            return "text";
        }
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
        if (prop instanceof MuliLangTextProp) {
            return "mulilang";
        }
        return "text";
    }

    private JSONObject buildField(String name, String type, String caption) {
        JSONObject field = new JSONObject();
        field.put("name", name);
        field.put("type", type);
        field.put("caption", caption);
        return field;
    }
}
