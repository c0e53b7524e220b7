/*
 * handle processes one callback and reports the outcome as a boolean; getExecTaskCacheHandleList
 * returns the cache work still to be done afterwards.
 */
package kd.hrmp.hric.bussiness.service.back;

import java.util.List;

/**
 * 回调处理
 */
public interface ICallbackHandle {

    boolean handle();

    /**
     * 事务提交后需要刷新的进度缓存
     */
    List<ExecTaskCacheHandle> getExecTaskCacheHandleList();
}
