/*
 * Supplies the task description that the base progress cache stores, taken from the batch's
 * running top-level execution task.
 */
package kd.hrmp.hric.bussiness.service.processing;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 初始化任务进度：以正在执行的总任务为准
 */
public class InitProcessingCacheService extends AbstractProcessingCacheService {

    @Override
    protected String getTaskInfo(long taskId) {
        // Matches the batch's top-level task (pid 0) still in status B; once that task is
        // finished, null is returned.
        QFilter qFilter = new QFilter("batchnumber", "=", taskId)
                .and("pid", "=", 0L)
                .and("taskstatus", "=", "B");
        DynamicObject task = new HRBaseServiceHelper("hric_exectask").queryOne("id, datacount, operatetype", qFilter.toArray());
        if (task == null) {
            return null;
        }
        // Values are stored as strings: count is the task's total rows and pid is the top-level
        // task id, for example count 500, operatetype validate, pid 12.
        JSONObject taskInfo = new JSONObject();
        taskInfo.put("count", String.valueOf(task.getLong("datacount")));
        taskInfo.put("operatetype", task.getString("operatetype"));
        taskInfo.put("pid", String.valueOf(task.getLong("id")));
        return taskInfo.toJSONString();
    }
}
