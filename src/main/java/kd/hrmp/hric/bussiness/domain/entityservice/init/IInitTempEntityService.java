/*
 * Tells whether any import-template record matches a filter.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.init;

import kd.bos.orm.query.QFilter;

/**
 * 初始化导入模板
 */
public interface IInitTempEntityService {

    boolean isExists(QFilter qFilter);
}
