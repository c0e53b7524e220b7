// Stand-in for the platform's ORM: entities stored in H2 tables, filters applied in memory.
package kd.bos.orm;

import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

public final class EntityStore {

    private EntityStore() {
    }

    public static void createTables(DynamicObjectType type) {
        if (type.getAlias() == null) {
            return;
        }
        createTable(type.getAlias(), "fid bigint primary key", columns(type, false));
        List<IDataEntityProperty> mulLangColumns = columns(type, true);
        if (!mulLangColumns.isEmpty()) {
            createTable(type.getAlias() + "_l", "fid bigint, flocaleid varchar(20), primary key (fid, flocaleid)", mulLangColumns);
        }
        for (EntryProp entryProp : entries(type)) {
            DynamicObjectType itemType = entryProp.getDynamicCollectionItemPropertyType();
            createTable(itemType.getAlias(), "fentryid bigint primary key, fid bigint", columns(itemType, false));
        }
    }

    private static void createTable(String table, String keys, List<IDataEntityProperty> columns) {
        DB.execute("create table if not exists " + table + " (" + keys + ")");
        for (IDataEntityProperty column : columns) {
            DB.execute("alter table " + table + " add column if not exists " + column.getAlias() + " "
                    + ((DynamicProperty) column).getDbType());
        }
    }

    private static List<IDataEntityProperty> columns(DynamicObjectType type, boolean mulLang) {
        return type.getProperties().stream()
                .filter(prop -> ((DynamicProperty) prop).getDbType() != null && !"id".equals(prop.getName())
                        && prop instanceof MuliLangTextProp == mulLang)
                .collect(Collectors.toList());
    }

    private static List<EntryProp> entries(DynamicObjectType type) {
        return type.getProperties().stream().filter(prop -> prop instanceof EntryProp)
                .map(prop -> (EntryProp) prop).collect(Collectors.toList());
    }

    public static List<DynamicObject> load(DynamicObjectType type, QFilter[] filters) {
        Map<String, DynamicObject> references = new HashMap<>();
        return rows(select(type) + " order by t.fid").stream()
                .map(row -> build(type, row, references))
                .filter(object -> filters == null || Arrays.stream(filters).allMatch(filter -> filter == null || filter.test(object)))
                .collect(Collectors.toList());
    }

    private static DynamicObject build(DynamicObjectType type, Map<String, Object> row, Map<String, DynamicObject> references) {
        DynamicObject object = new DynamicObject(type);
        Object id = row.get(type.getProperty("id").getAlias());
        for (IDataEntityProperty prop : type.getProperties()) {
            Object value = row.get(prop.getAlias());
            if (prop instanceof EntryProp) {
                DynamicObjectType itemType = ((EntryProp) prop).getDynamicCollectionItemPropertyType();
                rows("select * from " + itemType.getAlias() + " where fid = ? order by fseq", id)
                        .forEach(itemRow -> object.getDynamicObjectCollection(prop.getName()).add(build(itemType, itemRow, references)));
            } else if (prop instanceof BasedataProp && value != null) {
                object.set(prop.getName(), reference(((BasedataProp) prop).getBaseEntityId(), value, references));
            } else if (value instanceof Timestamp) {
                object.set(prop.getName(), new Date(((Timestamp) value).getTime()));
            } else if (((DynamicProperty) prop).getDbType() != null) {
                object.set(prop.getName(), value);
            }
        }
        return object;
    }

    private static DynamicObject reference(String entity, Object id, Map<String, DynamicObject> references) {
        String key = entity + "#" + id;
        if (!references.containsKey(key)) {
            DynamicObjectType type = MetadataServiceHelper.getDataEntityType(entity);
            references.put(key, rows(select(type) + " where t.fid = ?", id).stream()
                    .findFirst().map(row -> build(type, row, references)).orElse(null));
        }
        return references.get(key);
    }

    private static String select(DynamicObjectType type) {
        List<IDataEntityProperty> mulLangColumns = columns(type, true);
        if (mulLangColumns.isEmpty()) {
            return "select * from " + type.getAlias() + " t";
        }
        return "select t.*" + mulLangColumns.stream().map(column -> ", l." + column.getAlias()).collect(Collectors.joining())
                + " from " + type.getAlias() + " t left join " + type.getAlias() + "_l l on l.fid = t.fid and l.flocaleid = '"
                + RequestContext.get().getLang() + "'";
    }

    private static List<Map<String, Object>> rows(String sql, Object... params) {
        return DB.query(sql, params, rs -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            ResultSetMetaData metaData = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>();
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    row.put(metaData.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        });
    }

    public static void save(DynamicObject[] objects) {
        DB.inTransaction(() -> Arrays.stream(objects).forEach(EntityStore::save));
    }

    private static void save(DynamicObject object) {
        DynamicObjectType type = object.getDynamicObjectType();
        long id = ensureId(object);
        delete(type, id);
        insert(type.getAlias(), Collections.singletonMap("fid", id), columns(type, false), object);
        if (!columns(type, true).isEmpty()) {
            Map<String, Object> keys = new LinkedHashMap<>();
            keys.put("fid", id);
            keys.put("flocaleid", RequestContext.get().getLang());
            insert(type.getAlias() + "_l", keys, columns(type, true), object);
        }
        for (EntryProp entryProp : entries(type)) {
            DynamicObjectType itemType = entryProp.getDynamicCollectionItemPropertyType();
            int seq = 0;
            for (DynamicObject item : object.getDynamicObjectCollection(entryProp.getName())) {
                item.set("seq", ++seq);
                Map<String, Object> keys = new LinkedHashMap<>();
                keys.put("fentryid", ensureId(item));
                keys.put("fid", id);
                insert(itemType.getAlias(), keys, columns(itemType, false), item);
            }
        }
    }

    private static long ensureId(DynamicObject object) {
        if (object.getLong("id") == 0L) {
            object.set("id", ID.genLongId());
        }
        return object.getLong("id");
    }

    private static void insert(String table, Map<String, Object> keys, List<IDataEntityProperty> columns, DynamicObject object) {
        List<String> names = new ArrayList<>(keys.keySet());
        List<Object> values = new ArrayList<>(keys.values());
        for (IDataEntityProperty column : columns) {
            Object value = object.get(column.getName());
            names.add(column.getAlias());
            values.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue()
                    : value instanceof Date ? new Timestamp(((Date) value).getTime()) : value);
        }
        DB.execute("insert into " + table + " (" + String.join(",", names) + ") values ("
                + names.stream().map(name -> "?").collect(Collectors.joining(",")) + ")", values.toArray());
    }

    public static void delete(DynamicObjectType type, long id) {
        DB.execute("delete from " + type.getAlias() + " where fid = ?", id);
        if (!columns(type, true).isEmpty()) {
            DB.execute("delete from " + type.getAlias() + "_l where fid = ?", id);
        }
        for (EntryProp entryProp : entries(type)) {
            DB.execute("delete from " + entryProp.getDynamicCollectionItemPropertyType().getAlias() + " where fid = ?", id);
        }
    }
}
