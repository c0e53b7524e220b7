/*
 * Immutable progress snapshot holding total rows, finished rows and the running operation, built
 * only through the two getInstance factories.
 */
package kd.hrmp.hric.common.bean.vo;

import kd.hrmp.hric.common.OperateEnum;

/**
 * 任务处理进度
 */
public class TaskProcessingVO {

    private final long totalCount;

    private final long finishCount;

    private final OperateEnum operateEnum;

    private TaskProcessingVO(long totalCount, long finishCount, OperateEnum operateEnum) {
        this.totalCount = totalCount;
        this.finishCount = finishCount;
        this.operateEnum = operateEnum;
    }

    /**
     * Empty progress: zero of zero with no operation.
     */
    public static TaskProcessingVO getInstance() {
        return new TaskProcessingVO(0L, 0L, null);
    }

    /**
     * The Long total is unboxed into the constructor, so a null total throws NullPointerException.
     */
    public static TaskProcessingVO getInstance(Long totalCount, long finishCount, OperateEnum operateEnum) {
        return new TaskProcessingVO(totalCount, finishCount, operateEnum);
    }

    public long getTotalCount() {
        return totalCount;
    }

    public long getFinishCount() {
        return finishCount;
    }

    public OperateEnum getOperateEnum() {
        return operateEnum;
    }
}
