// Stand-in for the platform's entity property.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty extends IMetadata {

    String getAlias();

    LocaleString getDisplayName();

    Class<?> getPropertyType();
}
