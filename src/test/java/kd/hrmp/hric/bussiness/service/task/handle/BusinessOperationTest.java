/*
 * Drives the status-change, rollback and sign-task flows on the demo middle table and the
 * demo_employee entity. It asserts row statuses as a string of letters and checks the resulting
 * execution task. Business-side failures and extra messages are switched on through system
 * properties, which are cleared after every test.
 */
package kd.hrmp.hric.bussiness.service.task.handle;

import static kd.hrmp.hric.HricTestSupport.DOMAIN_SERVICE;
import static kd.hrmp.hric.HricTestSupport.MID_TABLE;
import static kd.hrmp.hric.HricTestSupport.pushTask;
import static kd.hrmp.hric.HricTestSupport.row;
import static kd.hrmp.hric.HricTestSupport.rows;
import static kd.hrmp.hric.HricTestSupport.statuses;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hric.bussiness.service.InitMidTableServiceHelper;
import kd.hrmp.hric.common.OperateEnum;
import kd.hrmp.hric.common.exception.KDHricException;
import kd.hrmp.hric.common.util.HricDynamicObjectUtils;

class BusinessOperationTest {

    /**
     * One valid row, pushed several times; the row count comes from how often it is passed.
     */
    private static final Map<String, Object> ROW = row("number", "E201", "name", "张三", "department", "D01");

    private final HRBaseServiceHelper employeeHelper = new HRBaseServiceHelper("demo_employee");

    /**
     * Clears the mock switches after each test so a mocked failure cannot leak into the next one.
     */
    @AfterEach
    void clearMockSettings() {
        System.clearProperty("mockExpMethod");
        System.clearProperty("mockExpKey");
        System.clearProperty("mockExtendMsg");
    }

    private static DynamicObject execTask(long taskId) {
        // Expects one execution task per task, as each single-task handle run here creates.
        return new HRBaseServiceHelper("hric_exectask").queryOne("", new QFilter("batchnumber", "=", taskId).toArray());
    }

    private static void finish(long taskId) {
        // Runs the success status change through the handle, as the platform does.
        new ChangeSuccessStatusHandle(new MidTableHandleInfo(taskId, MID_TABLE, null)).handle();
    }

    private long saveEmployee(long batch) {
        DynamicObject employee = employeeHelper.generateEmptyDynamicObject();
        // The employee is tied to a batch through initbatch, so rollback can be checked per batch.
        employee.set("number", "B" + batch);
        employee.set("initbatch", batch);
        employeeHelper.save(new DynamicObject[]{employee});
        return employee.getLong("id");
    }

    @Test
    void verifySignTask() {
        long signedTaskId = pushTask("FF", ROW, ROW);
        long taskId = pushTask("FA", ROW, ROW);
        // The sign-task path through the domain service turns both F rows of the signed task into
        // H.
        DOMAIN_SERVICE.batchUpdateBizTableStatusForSignTask(0L, null,
                Collections.singletonList(new MidTableHandleInfo(signedTaskId, MID_TABLE, null)));
        // With success true, the helper turns only the F row into H, leaves the A row as it is,
        // and marks the execution task C.
        InitMidTableServiceHelper.updateBizTableStatusForSignTask(MID_TABLE, taskId, true, null);

        assertEquals("HH", statuses(signedTaskId));
        assertEquals("HA", statuses(taskId));
        assertEquals("C", execTask(taskId).getString("taskstatus"));
    }

    @Test
    void backToProcessing() {
        long taskId = pushTask("HF", ROW, ROW);
        // With success false, the H row goes back to F and the F row stays F.
        InitMidTableServiceHelper.updateBizTableStatusForSignTask(MID_TABLE, taskId, false, null);
        assertEquals("FF", statuses(taskId));
    }

    @Test
    void finishAsThePlatformDoes() {
        long taskId = pushTask("HF", ROW, ROW);
        // Finishing turns H into J and leaves F as it is.
        finish(taskId);
        assertEquals("JF", statuses(taskId));
    }

    @Test
    void rollbackDeletesTheBatchAndMarksItsRows() {
        long taskId = pushTask("FHA", ROW, ROW, ROW);
        // One employee in this task's batch and one in the next batch number, to show that
        // rollback deletes only its own batch.
        saveEmployee(taskId);
        long otherEmployee = saveEmployee(taskId + 1);
        new RollbackInitDataHandle(new MidTableHandleInfo(taskId, MID_TABLE, null)).handle();

        // The F and H rows become L, and the A row is untouched.
        assertEquals("LLA", statuses(taskId));
        assertEquals(0, employeeHelper.count("demo_employee", new QFilter("initbatch", "=", taskId).toArray()));
        assertEquals(1, employeeHelper.count("demo_employee", new QFilter("id", "=", otherEmployee).toArray()));
    }

    @Test
    void rollbackOfSelectedRows() {
        long taskId = pushTask("FF", ROW, ROW);
        long selectedId = rows(taskId)[0].getLong("id");
        MidTableHandleInfo handleInfo = new MidTableHandleInfo(taskId, MID_TABLE, null);
        // Restricts the rollback to the first row.
        handleInfo.setSelectedIdList(Collections.singletonList(selectedId));
        RollbackInitDataHandle handle = new RollbackInitDataHandle(handleInfo);
        handle.handle();

        assertEquals("LF", statuses(taskId));
        DynamicObject execTask = execTask(taskId);
        // The selected id is recorded on the execution task, and the outgoing parameter flags
        // isSelected.
        assertEquals(String.valueOf(selectedId), execTask.getString("midtableids"));
        assertEquals(true, handle.getInitInParam(OperateEnum.ROLLBACK, execTask).getOther().get("isSelected"));
        // A task whose only row is in A is refused with KDHricException.
        assertThrows(KDHricException.class, () -> new RollbackInitDataHandle(new MidTableHandleInfo(pushTask("A", ROW), MID_TABLE, null)).handle());
    }

    @Test
    void mockedFailureFailsTheTask() {
        // The mock makes the business side throw in changeSuccessStatus with the given text.
        System.setProperty("mockExpMethod", "changeSuccessStatus");
        System.setProperty("mockExpKey", "业务侧模拟异常");
        long taskId = pushTask("H", ROW);
        finish(taskId);

        // The row stays H, the execution task ends in G, and its result text ends with the mocked
        // message.
        assertEquals("H", statuses(taskId));
        assertEquals("G", execTask(taskId).getString("taskstatus"));
        assertTrue(HricDynamicObjectUtils.getBigText(execTask(taskId), "result").endsWith("业务侧模拟异常"));
    }

    @Test
    void mockedExtendMessageComesBack() {
        System.setProperty("mockExpMethod", "changeSuccessStatus");
        // The mock adds an extend message, which must come back in rtnmsg.
        System.setProperty("mockExtendMsg", "{\"mocknote\":\"from mock\"}");
        long taskId = pushTask("H", ROW);
        finish(taskId);

        assertEquals("J", statuses(taskId));
        assertTrue(HricDynamicObjectUtils.getBigText(execTask(taskId), "rtnmsg").contains("\"mocknote\":\"from mock\""));
    }

    @Test
    void mockedOversizedSaveFailsButEveryRowIsReported() {
        System.setProperty("mockExpMethod", "changeSuccessStatus");
        // With the mocked save error, both rows are still reported as J, yet no employee of the
        // batch is saved.
        System.setProperty("mockExtendMsg", "{\"hric$messageType\":\"saveErrorAndCatch\"}");
        long taskId = pushTask("HH", ROW, ROW);
        finish(taskId);

        assertEquals("JJ", statuses(taskId));
        assertEquals(0, employeeHelper.count("demo_employee", new QFilter("initbatch", "=", taskId).toArray()));
    }
}
