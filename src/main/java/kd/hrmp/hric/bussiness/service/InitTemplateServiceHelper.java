/*
 * Finds the import template bound to a given mid-table number by matching the template's
 * intermediatetable field, either with a caller-chosen field list or a default one.
 */
package kd.hrmp.hric.bussiness.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hric.common.util.HricDynamicObjectUtils;

/**
 * 初始化导入模板
 */
public class InitTemplateServiceHelper {

    private static final String INIT_TEMPLATE = "hric_initinducttp";

    /**
     * 根据中间表编码获取初始化模板
     *
     * @param midNumber 中间表编码
     * @return 初始化模板
     */
    public static DynamicObject getInitTemplateByMidNumber(String midNumber) {
        // The one-argument form loads the field list that HricDynamicObjectUtils.getFieldByPage
        // gives for the template entity.
        return getInitTemplateByMidNumber(HricDynamicObjectUtils.getFieldByPage(INIT_TEMPLATE), midNumber);
    }

    public static DynamicObject getInitTemplateByMidNumber(String fields, String midNumber) {
        return new HRBaseServiceHelper(INIT_TEMPLATE).queryOne(fields,
                new QFilter("intermediatetable", QCP.equals, midNumber).toArray());
    }
}
