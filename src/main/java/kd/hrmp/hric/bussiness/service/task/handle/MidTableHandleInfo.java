/*
 * Carries what a mid-table handler needs: the task id, the mid-table number, the callback data,
 * which row statuses may be handled, and optionally sub-task infos and ids selected in the UI. One
 * constructor is for a signing task that groups sub-tasks and takes its statuses from an
 * operation. The other is for a single mid-table and leaves the status list unset until a handler
 * sets it.
 */
package kd.hrmp.hric.bussiness.service.task.handle;

import java.util.List;

import kd.hrmp.hric.common.OperateEnum;
import kd.hrmp.hric.common.bean.bo.ExecTaskCallbackBo;

/**
 * 中间表处理信息
 */
public class MidTableHandleInfo {

    private Long taskId;

    private String midTableNumber;

    private ExecTaskCallbackBo execTaskCallbackBo;

    /**
     * 签署任务下的子任务处理信息
     */
    private List<MidTableHandleInfo> subTaskHandleInfoList;

    /**
     * 需要处理的中间表数据状态
     */
    private List<String> handleStatusList;

    /**
     * 界面选中的中间表数据id
     */
    private List<Long> selectedIdList;

    public MidTableHandleInfo(Long taskId, ExecTaskCallbackBo execTaskCallbackBo,
                              List<MidTableHandleInfo> subTaskHandleInfoList, OperateEnum operate) {
        this.taskId = taskId;
        this.execTaskCallbackBo = execTaskCallbackBo;
        this.subTaskHandleInfoList = subTaskHandleInfoList;
        // getHandleStatusList gives a fresh copy, so this list can be changed without affecting
        // the enum.
        this.handleStatusList = operate.getHandleStatusList();
    }

    /**
     * Here subTaskHandleInfoList, handleStatusList and selectedIdList stay null, while the other
     * constructor leaves midTableNumber null.
     */
    public MidTableHandleInfo(Long taskId, String midTableNumber, ExecTaskCallbackBo execTaskCallbackBo) {
        this.taskId = taskId;
        this.midTableNumber = midTableNumber;
        this.execTaskCallbackBo = execTaskCallbackBo;
    }

    public Long getTaskId() {
        return taskId;
    }

    public String getMidTableNumber() {
        return midTableNumber;
    }

    public List<MidTableHandleInfo> getSubTaskHandleInfoList() {
        return subTaskHandleInfoList;
    }

    public List<String> getHandleStatusList() {
        return handleStatusList;
    }

    public void setHandleStatusList(List<String> handleStatusList) {
        this.handleStatusList = handleStatusList;
    }

    public List<Long> getSelectedIdList() {
        return selectedIdList;
    }

    public void setSelectedIdList(List<Long> selectedIdList) {
        this.selectedIdList = selectedIdList;
    }
}
