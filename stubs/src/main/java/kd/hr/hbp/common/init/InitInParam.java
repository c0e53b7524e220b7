// Stand-in for the platform's init service input parameter (a fastjson bean).
package kd.hr.hbp.common.init;

import java.util.Map;

public class InitInParam {
    private Long execTaskId;
    private Long batchNumber;
    private String entityNumber;
    private String midTableNumber;
    private String method;
    private String qFilter;
    private Map<String, Object> other;

    public Long getExecTaskId() {
        return execTaskId;
    }

    public void setExecTaskId(Long execTaskId) {
        this.execTaskId = execTaskId;
    }

    public Long getBatchNumber() {
        return batchNumber;
    }

    public void setBatchNumber(Long batchNumber) {
        this.batchNumber = batchNumber;
    }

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

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getQFilter() {
        return qFilter;
    }

    public void setQFilter(String qFilter) {
        this.qFilter = qFilter;
    }

    public Map<String, Object> getOther() {
        return other;
    }

    public void setOther(Map<String, Object> other) {
        this.other = other;
    }
}
