// Stand-in for the platform's init service result (a fastjson bean).
package kd.hr.hbp.common.init;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InitOutParam {
    private Long execTaskId;
    private Long batchNumber;
    private boolean success = true;
    private Map<String, Object> extendMap = new HashMap<>();
    private List<Map<String, Object>> successMsgList = new ArrayList<>();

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

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Map<String, Object> getExtendMap() {
        return extendMap;
    }

    public void setExtendMap(Map<String, Object> extendMap) {
        this.extendMap = extendMap == null ? new HashMap<>() : extendMap;
    }

    public List<Map<String, Object>> getSuccessMsgList() {
        return successMsgList;
    }

    public void setSuccessMsgList(List<Map<String, Object>> successMsgList) {
        this.successMsgList = successMsgList == null ? new ArrayList<>() : successMsgList;
    }

    public void addExtendInfo(String key, Object value) {
        extendMap.put(key, value);
    }

    public void addSuccessMsg(Long midId, String bizId, String msg) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("midId", midId);
        item.put("bizId", bizId);
        item.put("msg", msg);
        successMsgList.add(item);
    }
}
