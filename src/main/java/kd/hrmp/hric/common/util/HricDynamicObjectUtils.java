/*
 * Metadata and field-value helpers for DynamicObject entities. setBigText and getBigText work as a
 * pair: setBigText writes text cut to 255 characters into the field and, when the object's type
 * declares a companion property named field plus _tag, the full text there. getBigText reads the
 * field and prefers the companion when it is non-empty. hasTag decides both cases from the
 * object's own type, so objects without the companion keep only the truncated value.
 */
package kd.hrmp.hric.common.util;

import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.servicehelper.MetadataServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class HricDynamicObjectUtils {

    private static final int TEXT_MAX_LENGTH = 255;

    private static final String TAG_SUFFIX = "_tag";

    /**
     * 实体全部字段，逗号分隔
     */
    public static String getFieldByPage(String entityNumber) {
        // Property names come in the type's property order; for properties id and name the result
        // is id,name.
        return MetadataServiceHelper.getDataEntityType(entityNumber).getProperties().stream()
                .map(IMetadata::getName)
                .collect(Collectors.joining(","));
    }

    public static boolean entityContainsNumberAndName(BasedataEntityType entityType) {
        return StringUtils.isNotEmpty(entityType.getNumberProperty())
                && StringUtils.isNotEmpty(entityType.getNameProperty());
    }

    /**
     * 基础资料（多选基础资料）字段关联的基础资料标识
     */
    public static String getRelationBasedataNumberByProperty(IDataEntityProperty property) {
        // Any property that is neither kind yields null.
        if (property instanceof BasedataProp) {
            return ((BasedataProp) property).getBaseEntityId();
        }
        if (property instanceof MulBasedataProp) {
            return ((MulBasedataProp) property).getBaseEntityId();
        }
        return null;
    }

    /**
     * 大文本：字段存截断后的文本，完整文本存到 字段_tag
     */
    public static void setBigText(DynamicObject dynamicObject, String field, String text) {
        // Null text is stored as an empty string; a 300-character text keeps its first 255
        // characters in the field and all 300 in the tag.
        String value = StringUtils.defaultString(text);
        dynamicObject.set(field, StringUtils.left(value, TEXT_MAX_LENGTH));
        if (hasTag(dynamicObject, field)) {
            dynamicObject.set(field + TAG_SUFFIX, value);
        }
    }

    public static String getBigText(DynamicObject dynamicObject, String field) {
        String value = StringUtils.defaultString(dynamicObject.getString(field));
        // An empty main field returns empty without reading the tag; an empty tag falls back to
        // the truncated field value.
        if (StringUtils.isNotEmpty(value) && hasTag(dynamicObject, field)) {
            String tagValue = dynamicObject.getString(field + TAG_SUFFIX);
            return StringUtils.isEmpty(tagValue) ? value : tagValue;
        }
        return value;
    }

    private static boolean hasTag(DynamicObject dynamicObject, String field) {
        return dynamicObject.getDynamicObjectType().getProperty(field + TAG_SUFFIX) != null;
    }
}
