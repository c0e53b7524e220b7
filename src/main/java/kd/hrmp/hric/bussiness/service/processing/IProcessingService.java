/*
 * Progress per task id, with operations to drop the cached entry or add finished rows to it.
 */
package kd.hrmp.hric.bussiness.service.processing;

import kd.hrmp.hric.common.bean.vo.TaskProcessingVO;

/**
 * 任务进度
 */
public interface IProcessingService {

    TaskProcessingVO get(long taskId);

    void clearCache(long taskId);

    void refreshFinishCountInCache(long taskId, long count);
}
