/*
 * Loads one initialization task by id, with only its id and the name of its implementation item's
 * business sub-area, reached through the implitemrel reference.
 */
package kd.hrmp.hric.bussiness.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 初始化任务
 */
public class InitTaskServiceHelper {

    public static DynamicObject getTask(Long id) {
        return new HRBaseServiceHelper("hric_inittask").queryOne("id,implitemrel.bizsubarea.name",
                new QFilter("id", QCP.equals, id).toArray());
    }
}
