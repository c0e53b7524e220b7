/*
 * Bean for an execution task's taskinfo JSON, read through fastjson into its entity and mid-table
 * numbers; other keys such as the serialized filter are not mapped.
 */
package kd.hrmp.hric.common.bean;

/**
 * 执行任务的任务信息（taskinfo）
 */
public class TaskInfo {

    private String entityNumber;

    private String midTableNumber;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getMidTableNumber() {
        return midTableNumber;
    }

    public void setMidTableNumber(String midTableNumber) {
        this.midTableNumber = midTableNumber;
    }
}
