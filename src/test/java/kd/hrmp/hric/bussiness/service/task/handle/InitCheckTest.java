/*
 * Runs the initialization check on pushed rows and asserts each row's status letter and error
 * text, plus the parent and child execution tasks the check leaves. It also covers how the result
 * callback consumer handles a failed answer and an unreadable one, and the progress service's
 * totals and cache. A check run finishes after handle returns, so each run waits for the parent
 * execution task to leave status B before rows are read.
 */
package kd.hrmp.hric.bussiness.service.task.handle;

import static kd.hrmp.hric.HricTestSupport.MID_TABLE;
import static kd.hrmp.hric.HricTestSupport.awaitParentTask;
import static kd.hrmp.hric.HricTestSupport.pushTask;
import static kd.hrmp.hric.HricTestSupport.row;
import static kd.hrmp.hric.HricTestSupport.rows;
import static kd.hrmp.hric.HricTestSupport.statuses;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MessageAcker;
import kd.bos.orm.query.QFilter;
import kd.bos.util.JSONUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.init.InitOutParam;
import kd.hrmp.hric.bussiness.service.mq.InitResultCallbackConsumer;
import kd.hrmp.hric.bussiness.service.processing.InitProcessingCacheService;
import kd.hrmp.hric.common.OperateEnum;
import kd.hrmp.hric.common.bean.vo.TaskProcessingVO;
import kd.hrmp.hric.common.exception.KDHricException;
import kd.hrmp.hric.common.util.HricDynamicObjectUtils;

class InitCheckTest {

    private final HRBaseServiceHelper execTaskHelper = new HRBaseServiceHelper("hric_exectask");

    /**
     * Starts the check, waits for the parent task to finish, then returns each row's error text in
     * query order.
     */
    private String[] runInitCheck(long taskId) throws InterruptedException {
        new InitCheckHandle(new MidTableHandleInfo(taskId, MID_TABLE, null)).handle();
        awaitParentTask(taskId);
        return Arrays.stream(rows(taskId)).map(row -> HricDynamicObjectUtils.getBigText(row, "initerrormsg")).toArray(String[]::new);
    }

    @Test
    void initCheckPagesTheRowsAndMarksEach() throws InterruptedException {
        // Rows: a valid one, one with an empty required name, and one whose department D99 matches
        // no base data.
        long taskId = pushTask("", row("number", "E001", "name", "张三", "department", "D01"),
                row("number", "E002", "name", "", "department", "D01"),
                row("number", "E003", "name", "王五", "department", "D99"));
        String[] messages = runInitCheck(taskId);

        // The valid row gets B with an empty message; the two failing rows get C.
        assertEquals("BCC", statuses(taskId));
        assertEquals("", messages[0]);
        assertEquals("请填写必填字段姓名的值。", messages[1]);
        assertEquals("字段部门所对应值D99在基础资料中不存在。", messages[2]);
        // One parent and two children, those with a pid other than 0, all ending in C.
        DynamicObject[] tasks = execTaskHelper.query("", new QFilter("batchnumber", "=", taskId).toArray());
        assertEquals(3, tasks.length);
        assertTrue(Arrays.stream(tasks).allMatch(task -> "C".equals(task.getString("taskstatus"))));
        assertEquals(2, Arrays.stream(tasks).filter(task -> task.getLong("pid") != 0L).count());
    }

    @Test
    void initCheckWithoutRowsIsRefused() {
        long taskId = pushTask("");
        // A task with no rows is refused with KDHricException.
        assertThrows(KDHricException.class, () -> new InitCheckHandle(new MidTableHandleInfo(taskId, MID_TABLE, null)).handle());
    }

    @Test
    void initCheckRules() throws InterruptedException {
        // E101 passes with every field set, and otherdepts accepts a space after the comma; each
        // later row breaks one rule.
        long taskId = pushTask("",
                row("number", "E101", "name", "甲", "department", "D01", "gender", "1", "birthday", "1990-01-01", "otherdepts", "D01, D02"),
                row("number", "E102", "name", "乙"),
                row("number", "E103", "name", "丙", "department", "D01", "gender", "9"),
                row("number", "E104", "name", "丁", "department", "D01", "otherdepts", "D01,D98"),
                row("number", "E105", "name", "戊", "department", "D01"),
                row("number", "E105", "name", "己", "department", "D01"),
                row("number", "E107", "name", "重名", "department", "D01"),
                row("number", "E108", "name", "重名", "department", "D01"),
                row("number", "E109", "name", "庚", "department", "D01", "birthday", "1991-02-02"),
                row("number", "E110", "name", "辛", "department", "D01", "birthday", "1991-02-02"));
        String[] messages = runInitCheck(taskId);

        // Only E101 gets B.
        assertEquals("BCCCCCCCCC", statuses(taskId));
        assertEquals("请填写必填字段部门.编码的值。", messages[1]);
        assertEquals("枚举字段性别无法匹配下拉选项：9。", messages[2]);
        assertEquals("字段兼职部门所对应值D98在基础资料中不存在。", messages[3]);
        // Duplicates are flagged on every row of the group: both E105 rows, both rows with the
        // same name, and both rows born on 1991-02-02.
        assertEquals("数据工号不唯一，请检查。", messages[4]);
        assertEquals("数据工号不唯一，请检查。", messages[5]);
        assertEquals("数据姓名不唯一，请检查。", messages[6]);
        assertEquals("数据姓名不唯一，请检查。", messages[7]);
        assertEquals("数据出生日期不唯一，请检查。", messages[8]);
        assertEquals("数据出生日期不唯一，请检查。", messages[9]);
    }

    @Test
    void failedAnswerMarksTheTaskFailedAndIsAckedBadBodyIsDiscarded() {
        long taskId = pushTask("");
        // A running execution task for the callback to update.
        DynamicObject execTask = execTaskHelper.generateEmptyDynamicObject();
        execTask.set("batchnumber", taskId);
        execTask.set("taskstatus", "B");
        execTaskHelper.save(new DynamicObject[]{execTask});
        InitOutParam initOutParam = new InitOutParam();
        initOutParam.setExecTaskId(execTask.getLong("id"));
        initOutParam.setBatchNumber(taskId);
        // A failed answer that carries an errorMsg.
        initOutParam.setSuccess(false);
        initOutParam.addExtendInfo("errorMsg", "业务侧保存失败");
        List<String> answers = new ArrayList<>();
        // Records ack and discard calls in the order they happen.
        MessageAcker acker = new MessageAcker() {
            @Override
            public void ack(String messageId) {
                answers.add("ack " + messageId);
            }

            @Override
            public void discard(String messageId) {
                answers.add("discard " + messageId);
            }
        };
        new InitResultCallbackConsumer().onMessage(JSONUtils.toString(initOutParam), "m0", false, acker);

        DynamicObject failed = execTaskHelper.queryOne("", new QFilter("id", "=", execTask.getLong("id")).toArray());
        assertEquals("G", failed.getString("taskstatus"));
        // The result holds a traceId line followed by the error message, and errorsource is set as
        // well.
        assertTrue(HricDynamicObjectUtils.getBigText(failed, "result").matches("traceId:\\S+\n业务侧保存失败"));
        assertEquals("人事管理", failed.getString("errorsource"));

        // A body that is not JSON is discarded, while the earlier answer was acked.
        new InitResultCallbackConsumer().onMessage("not json", "m1", false, acker);
        assertEquals(Arrays.asList("ack m0", "discard m1"), answers);
    }

    @Test
    void progressOfARunningTask() {
        long taskId = pushTask("");
        // A parent task in status B with 5 rows, plus one finished child with 2 rows.
        DynamicObject parent = execTaskHelper.generateEmptyDynamicObject();
        parent.set("batchnumber", taskId);
        parent.set("taskstatus", "B");
        parent.set("datacount", 5L);
        parent.set("operatetype", OperateEnum.INITCHECK.getOperateType());
        execTaskHelper.save(new DynamicObject[]{parent});
        DynamicObject page = execTaskHelper.generateEmptyDynamicObject();
        page.set("pid", parent.getLong("id"));
        page.set("taskstatus", "C");
        page.set("datacount", 2L);
        execTaskHelper.save(new DynamicObject[]{page});
        InitProcessingCacheService service = new InitProcessingCacheService();

        // The total comes from the parent, the finished count from finished children, and the
        // operation from the parent's operatetype.
        TaskProcessingVO progress = service.get(taskId);
        assertEquals(5L, progress.getTotalCount());
        assertEquals(2L, progress.getFinishCount());
        assertEquals(OperateEnum.INITCHECK, progress.getOperateEnum());
        // After refreshing with 2 and then 1 the cached count reads 3; after the cache is cleared
        // it shows the 2 counted from the child again.
        service.refreshFinishCountInCache(taskId, 2L);
        service.refreshFinishCountInCache(taskId, 1L);
        assertEquals(3L, service.get(taskId).getFinishCount());
        service.clearCache(taskId);
        assertEquals(2L, service.get(taskId).getFinishCount());
        // A task id with no execution task reports a total of zero.
        assertEquals(0L, service.get(0L).getTotalCount());
    }
}
