/*
 * Holds a task id and a finished-row count, so the progress cache can be raised later, after the
 * callback's changes are saved, by calling refreshCache.
 */
package kd.hrmp.hric.bussiness.service.back;

import kd.hrmp.hric.bussiness.service.processing.InitProcessingCacheService;

/**
 * 执行任务完成后刷新任务进度缓存
 */
public class ExecTaskCacheHandle {

    private Long taskId;

    private long count;

    public ExecTaskCacheHandle(Long taskId, long count) {
        this.taskId = taskId;
        this.count = count;
    }

    public void refreshCache() {
        new InitProcessingCacheService().refreshFinishCountInCache(taskId, count);
    }
}
