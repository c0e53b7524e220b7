/*
 * Test helpers built on the example's demo middle table. They create plans with import tasks, push
 * rows through the domain service as the OpenAPI does, set row statuses directly, and read back
 * rows, status strings and parent execution tasks. Plan numbers come from a static counter, so
 * each call to newPlan within one run yields a different plan.
 */
package kd.hrmp.hric;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.init.IMidTableDomainService;
import kd.hrmp.hric.bussiness.service.InitMidTableServiceHelper;
import kd.hrmp.hric.example.HricExample;

/** Tasks on the example's demo middle table, with rows pushed as the OpenAPI does. */
public final class HricTestSupport {

    public static final String MID_TABLE = HricExample.MID_TABLE;
    public static final IMidTableDomainService DOMAIN_SERVICE = ServiceFactory.getService(IMidTableDomainService.class);

    /**
     * Shared by all tests in the JVM; incrementAndGet keeps plan numbers distinct across threads.
     */
    private static final AtomicInteger PLAN_NUMBER = new AtomicInteger();

    private HricTestSupport() {
    }

    /** A new plan number with its import task; the task id is {@link #taskId(String)}. */
    public static String newPlan() {
        // The counter yields T001, T002 and so on; past 999 the number grows to four digits.
        String planNumber = String.format("T%03d", PLAN_NUMBER.incrementAndGet());
        HricExample.createTask(planNumber);
        return planNumber;
    }

    public static long taskId(String planNumber) {
        // Looks the task up by its plan number, which newPlan created.
        return new HRBaseServiceHelper("hric_inittask").queryOne("id", new QFilter("number", "=", planNumber).toArray()).getLong("id");
    }

    /** A new task whose rows are pushed and then given the statuses, row by row; returns the task id. */
    @SafeVarargs
    public static long pushTask(String statuses, Map<String, Object>... rows) {
        String planNumber = newPlan();
        // Rows go in with an empty batch number and the example's source system.
        DOMAIN_SERVICE.syncMidTableData(planNumber, MID_TABLE, "", Arrays.asList(rows), HricExample.SOURCE_SYS);
        long taskId = taskId(planNumber);
        DynamicObject[] midRows = rows(taskId);
        // Status i goes to row i in query order. A shorter string leaves the remaining rows as
        // stored, an empty string changes no row, and a string longer than the row count throws.
        for (int i = 0; i < statuses.length(); i++) {
            midRows[i].set("initstatus", String.valueOf(statuses.charAt(i)));
        }
        // Writes the edited statuses back to the middle table.
        InitMidTableServiceHelper.updateMidForDisuse(Arrays.asList(midRows), MID_TABLE);
        return taskId;
    }

    public static Map<String, Object> row(Object... keyValues) {
        Map<String, Object> row = new HashMap<>();
        // Arguments are key, value pairs: row("number", "1", "name", "x") gives {number=1,
        // name=x}. A repeated key keeps its last value, and an odd count throws.
        for (int i = 0; i < keyValues.length; i += 2) {
            row.put((String) keyValues[i], keyValues[i + 1]);
        }
        return row;
    }

    public static DynamicObject[] rows(long taskId) {
        return InitMidTableServiceHelper.queryPageCollection(MID_TABLE, new QFilter("hrictaskid", "=", taskId).toArray());
    }

    /**
     * One status letter per row in query order, e.g. "ABB" for three rows.
     */
    public static String statuses(long taskId) {
        StringBuilder statuses = new StringBuilder();
        Arrays.stream(rows(taskId)).forEach(row -> statuses.append(row.getString("initstatus")));
        return statuses.toString();
    }

    /** The task's running-or-last parent execution task, once it has finished. */
    public static DynamicObject awaitParentTask(long taskId) throws InterruptedException {
        // Parent execution tasks are this task's tasks with pid 0.
        QFilter filter = new QFilter("batchnumber", "=", taskId).and("pid", "=", 0L);
        // Polls every 50 ms up to 200 times, about ten seconds, and returns as soon as the status
        // is no longer B.
        for (int i = 0; i < 200; i++) {
            DynamicObject task = new HRBaseServiceHelper("hric_exectask").queryOne("taskstatus", filter.toArray());
            if (!"B".equals(task.getString("taskstatus"))) {
                return task;
            }
            Thread.sleep(50L);
        }
        throw new AssertionError("task " + taskId + " still running");
    }
}
