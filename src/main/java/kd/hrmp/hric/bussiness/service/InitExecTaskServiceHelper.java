/*
 * Static helpers for execution tasks and mid-table data: storing a business reply on a task,
 * summing the data counts of finished sub-tasks, and finding the id range of rows matching a raw
 * SQL condition. Each call works on its own, through a new HRBaseServiceHelper or a direct query
 * on the hmp database route.
 */
package kd.hrmp.hric.bussiness.service;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hrmp.hric.common.util.HricDynamicObjectUtils;

/**
 * 执行任务
 */
public class InitExecTaskServiceHelper {

    private static final String EXEC_TASK = "hric_exectask";

    /**
     * Both placeholders are filled verbatim with the table name and the WHERE text, so filterSql
     * must be a complete SQL condition.
     */
    private static final String QUERY_START_END_ID_SQL = "select min(fid) startid, max(fid) endid from %s where %s";

    /**
     * 保存业务侧的返回信息
     *
     * @param execTaskId 执行任务id
     * @param body       返回信息
     * @return 执行任务的batchnumber（初始化任务id）
     */
    public static Long saveRtnMsg(Long execTaskId, Object body) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(EXEC_TASK);
        DynamicObject execTask = helper.queryOne("id,batchnumber,rtnmsg,rtnmsg_tag",
                new QFilter("id", QCP.equals, execTaskId).toArray());
        // String.valueOf turns a null body into the text null before it is stored.
        HricDynamicObjectUtils.setBigText(execTask, "rtnmsg", String.valueOf(body));
        helper.save(new DynamicObject[]{execTask});
        return execTask.getLong("batchnumber");
    }

    /**
     * 统计已完成子任务的数据量
     */
    public static Long getFinishCountByPid(Long pid) {
        // Only sub-tasks of this parent in status C count; for example, finished children with
        // datacount 100 and 50 plus a running child with 30 give 150.
        QFilter qFilter = new QFilter("pid", QCP.equals, pid).and("taskstatus", QCP.equals, "C");
        DynamicObject[] execTasks = new HRBaseServiceHelper(EXEC_TASK).query("datacount", qFilter.toArray());
        return Arrays.stream(execTasks).mapToLong(execTask -> execTask.getLong("datacount")).sum();
    }

    /**
     * 查询满足条件数据的起止id
     *
     * @param tableAlias 表名
     * @param filterSql  过滤条件
     * @return startId、endId
     */
    public static Map<String, Long> getStartExecTaskId(String tableAlias, String filterSql) {
        String sql = String.format(QUERY_START_END_ID_SQL, tableAlias, filterSql);
        return HRDBUtil.query(DBRoute.of("hmp"), sql, new Object[]{}, rs -> {
            Map<String, Long> result = Maps.newHashMapWithExpectedSize(2);
            // An aggregate query without grouping returns exactly one row, so next is called once.
            rs.next();
            result.put("startId", rs.getLong("startid"));
            result.put("endId", rs.getLong("endid"));
            return result;
        });
    }
}
