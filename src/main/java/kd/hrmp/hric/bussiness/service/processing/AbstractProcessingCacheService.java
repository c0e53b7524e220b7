/*
 * Serves task progress from a distributed cache, falling back to the subclass's getTaskInfo and to
 * the database when entries are missing. Two entries are kept per task under keys built by getKey:
 * the task info JSON and a running finish count. get and refreshFinishCountInCache both fill
 * missing entries; once seeded, the finish count grows with each refresh. clearCache drops both
 * entries under the same lock that guards writing the task info. An expiry of 100 is set whenever
 * task info is written and on every finish-count refresh, so entries are rebuilt from their
 * sources once refreshes stop.
 */
package kd.hrmp.hric.bussiness.service.processing;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.service.InitExecTaskServiceHelper;
import kd.hrmp.hric.common.OperateEnum;
import kd.hrmp.hric.common.bean.vo.TaskProcessingVO;

public abstract class AbstractProcessingCacheService implements IProcessingService {
    private static Log LOG = LogFactory.getLog(AbstractProcessingCacheService.class);
    private DistributeSessionlessCache cache;
    private static final String TASK_INFO = "taskinfo";
    private static final String FINISH_COUNT = "finishcount";
    private static final String TASK_PROCESSING_KEY = "_appcache_task_processing_";
    /**
     * Operation types whose finish count is counted in the database by parent id when the cache
     * holds none.
     */
    private static final Set<OperateEnum> PAGE_OPERATE_SET = ImmutableSet.of(OperateEnum.INITCHECK, OperateEnum.CHECK, OperateEnum.SYNC);

    public AbstractProcessingCacheService() {
        this.cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
    }

    @Override
    public TaskProcessingVO get(long taskId) {
        // Task id 0 returns the empty progress object without touching the cache.
        if (taskId == 0) {
            return TaskProcessingVO.getInstance();
        }
        return getProcessingInfoFromCache(taskId);
    }

    @Override
    public void clearCache(long taskId) {
        LOG.info("clear_cache_start: {}", taskId);
        try (DLock dLock = DLock.create(getKey(taskId, TASK_INFO))) {
            dLock.lock();
            cache.remove(getKey(taskId, TASK_INFO));
            cache.remove(getKey(taskId, FINISH_COUNT));
        }
    }

    @Override
    public void refreshFinishCountInCache(long taskId, long count) {
        String finishCountStr = (String) cache.get(getKey(taskId, FINISH_COUNT));
        long totalCount = 0;
        if (HRStringUtils.isEmpty(finishCountStr)) {
            TaskProcessingVO taskProcessingVO = getProcessingInfoFromCache(taskId);
            totalCount = taskProcessingVO.getFinishCount();
            cache.put(getKey(taskId, FINISH_COUNT), String.valueOf(totalCount));
            LOG.info("update cache from db, taskId: {}, count: {}, totalCount: {}", taskId, count, totalCount);
        } else {
            totalCount = cache.incrBy(getKey(taskId, FINISH_COUNT), (int) count);
            LOG.info("update cache , taskId: {}, count: {}, totalCount: {}", taskId, count, totalCount);
        }
        cache.expireAfter(getKey(taskId, FINISH_COUNT), 100);
    }

    /**
     * On a cache miss the task info comes from getTaskInfo. An empty result means no task is
     * running and returns the empty progress object.
     */
    private TaskProcessingVO getProcessingInfoFromCache(long taskId) {
        String taskInfoStr = (String) cache.get(getKey(taskId, TASK_INFO));
        if (HRStringUtils.isEmpty(taskInfoStr)) {
            taskInfoStr = getTaskInfo(taskId);
            if (HRStringUtils.isEmpty(taskInfoStr)) {
                LOG.info(ResManager.loadKDString("当前没有正在执行的任务。","AbstractProcessingCacheService_0", "hrmp-hric-business"));
                return TaskProcessingVO.getInstance();
            }
            try (DLock dLock = DLock.create(getKey(taskId, TASK_INFO))) {
                // Only a caller that gets the lock writes the entry. A caller that misses it, for
                // example during clearCache, skips the write but still answers from the string it
                // loaded.
                if (dLock.tryLock()) {
                    LOG.info("put cache success, taskId: {} ", taskId);
                    cache.put(getKey(taskId, TASK_INFO), taskInfoStr);
                    cache.expireAfter(getKey(taskId, TASK_INFO), 100);
                }
            }
        }
        Map<String, String> taskInfoMap = parseTask(taskInfoStr);
        long finishCount = getFinishCount(taskId, taskInfoMap);
        // The task info JSON must carry count and operatetype, plus pid for the paged operation
        // types.
        Long totalCount = Long.valueOf(taskInfoMap.get("count"));
        OperateEnum operateEnum = OperateEnum.getOperateEnumByOperateType(taskInfoMap.get("operatetype"));
        return TaskProcessingVO.getInstance(totalCount, finishCount, operateEnum);
    }

    /**
     * A cached count is used first. Without one, paged operations count finished items by pid in
     * the database and all others report 0.
     */
    protected Long getFinishCount(long taskId, Map<String, String> taskInfoMap) {
        String finishCountStr = (String) cache.get(getKey(taskId, FINISH_COUNT));
        OperateEnum operateEnum = OperateEnum.getOperateEnumByOperateType(taskInfoMap.get("operatetype"));
        // 缓存中没有完成数时，分页类操作从数据库获取
        if (HRStringUtils.isEmpty(finishCountStr)) {
            if (PAGE_OPERATE_SET.contains(operateEnum)) {
                Long pid = Long.valueOf(taskInfoMap.get("pid"));
                return InitExecTaskServiceHelper.getFinishCountByPid(pid);
            }
            return 0L;
        }
        return Long.valueOf(finishCountStr);
    }

    /**
     * Invalid JSON is logged and yields an empty map rather than an exception.
     */
    protected Map<String, String> parseTask(String taskInfoStr) {
        try {
            return (Map<String, String>)HRJSONUtils.cast(taskInfoStr, Map.class);
        } catch (IOException ex) {
            LOG.error("json convert error", ex);
            return Maps.newHashMap();
        }
    }

    /**
     * Returns the task info JSON for the task, or an empty value when nothing is running.
     */
    protected abstract String getTaskInfo(long taskId);

    /**
     * Joins account id, a dot, the prefix, the entry name, an underscore and the task id; for
     * example, taskinfo for task 42 ends in _appcache_task_processing_taskinfo_42.
     */
    private static String getKey(long taskId, String key) {
        return new StringBuilder(CacheKeyUtil.getAcctId()).append(".").append(TASK_PROCESSING_KEY).append(key).append("_").append(taskId).toString();
    }

}
