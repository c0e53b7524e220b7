// Stand-in for the platform's metadata service: entities read from classpath metadata/<number>.json or deployed at run time.
package kd.bos.servicehelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import com.google.common.io.Resources;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TreeEntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.EntityStore;

public final class MetadataServiceHelper {

    private static final Map<String, MainEntityType> ENTITY_TYPES = new ConcurrentHashMap<>();

    private MetadataServiceHelper() {
    }

    public static MainEntityType getDataEntityType(String number) {
        MainEntityType type = ENTITY_TYPES.get(number);
        if (type != null) {
            return type;
        }
        URL resource = MetadataServiceHelper.class.getClassLoader().getResource("metadata/" + number + ".json");
        if (resource == null) {
            throw new KDBizException("entity not found: " + number);
        }
        try {
            return deploy(JSON.parseObject(Resources.toString(resource, StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    public static MainEntityType deploy(JSONObject definition) {
        String number = definition.getString("number");
        String kind = definition.getString("type");
        MainEntityType type;
        if ("query".equals(kind)) {
            type = new QueryEntityType(number, definition.getString("entity"), definition.getJSONArray("joins").stream()
                    .map(join -> new JoinEntity(String.valueOf(join))).collect(Collectors.toList()));
        } else {
            String table = definition.getString("table");
            type = "basedata".equals(kind) ? new BasedataEntityType(number, table) : new MainEntityType(number, table);
            fill(type, definition, "fid", false);
        }
        EntityStore.createTables(type);
        ENTITY_TYPES.put(number, type);
        return type;
    }

    private static void fill(DynamicObjectType type, JSONObject definition, String idAlias, boolean tree) {
        type.registerProperty(new LongProp().init("id", idAlias, null));
        if (!"fid".equals(idAlias)) {
            type.registerProperty(new LongProp().init("seq", "fseq", null));
        }
        if (tree) {
            type.registerProperty(new LongProp().init("pid", "fpid", null));
        }
        for (Object item : definition.getJSONArray("fields")) {
            JSONObject field = (JSONObject) item;
            String name = field.getString("name");
            String alias = field.containsKey("alias") ? field.getString("alias") : "f" + name;
            type.registerProperty(property(field).init(name, alias, field.getString("caption")));
        }
    }

    private static DynamicProperty property(JSONObject field) {
        switch (field.getString("type")) {
            case "largetext":
                return new LargeTextProp();
            case "mulilang":
                return new MuliLangTextProp();
            case "combo":
                ComboProp comboProp = new ComboProp();
                field.getJSONObject("items").forEach((value, caption) -> comboProp.getComboItems().put(value, String.valueOf(caption)));
                return comboProp;
            case "datetime":
                return new DateTimeProp();
            case "decimal":
                return new DecimalProp();
            case "long":
                return new LongProp();
            case "boolean":
                return new BooleanProp();
            case "basedata":
                return new BasedataProp(field.getString("ref"));
            case "mulbasedata":
                return new MulBasedataProp(field.getString("ref"));
            case "entry":
            case "treeentry":
                boolean tree = "treeentry".equals(field.getString("type"));
                DynamicObjectType itemType = new DynamicObjectType(field.getString("name"), field.getString("table"));
                fill(itemType, field, "fentryid", tree);
                return tree ? new TreeEntryProp(itemType) : new EntryProp(itemType);
            default:
                return new TextProp();
        }
    }
}
