/*
 * Checks the middle-table domain service and InitMidTableServiceHelper against the example's demo
 * middle table and demo entities. It covers validation of pushed batches, typed storage of pushed
 * rows, status checks, clearing, cross-task lookup and template mappings. It also covers base-data
 * lookups by number and by name, counting and paging, updates, and generation of middle-table
 * metadata. Each test makes its own plan or task, so rows from other tests do not enter its
 * assertions.
 */
package kd.hrmp.hric.bussiness.domain.init.impl;

import static kd.hrmp.hric.HricTestSupport.*;
import static kd.hrmp.hric.bussiness.service.InitMidTableServiceHelper.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.*;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hric.common.constants.msg.MidTableMsgEnum;
import kd.hrmp.hric.common.exception.KDHricException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MidTableDomainServiceImplTest {

    /**
     * Source system number used for pushes; NOSYS below is one that is refused.
     */
    private static final String DEMO = "DEMO";
    private static final String DEPT = "demo_department";
    private static final String EMP = "demo_employee";
    private static final String FIELD = "department";
    /**
     * JSON keyed by base-data entity holding an extra filter expression; it is used both as a
     * method argument and as the hrpi_filter_field system property.
     */
    private static final String ONLY_D02 = "{\"demo_department\":\"number = 'D02'\"}";

    /**
     * Creates one plan before any test runs, so the example's task creation has already happened
     * once before the first test.
     */
    @BeforeAll
    static void exampleSetUp() {
        newPlan();
    }

    @Test
    void syncMidTableValidatePassesOnGoodInput() {
        assertDoesNotThrow(() -> DOMAIN_SERVICE.syncMidTableValidate(newPlan(), MID_TABLE, "",
                ImmutableList.of(row("number", "V1")), DEMO));
    }

    @Test
    void syncMidTableValidateRefusesBadInput() {
        // The plan's first push uses the batch below, so that batch number already exists when it
        // is validated again.
        String plan = newPlan();
        List<Map<String, Object>> rows = ImmutableList.of(row("number", "V1"));
        // nanoTime keeps the batch unique to this run.
        String batch = "USED" + System.nanoTime();
        DOMAIN_SERVICE.syncMidTableData(plan, MID_TABLE, batch, rows, DEMO);
        // Each call changes one input from a valid push: an unknown middle table, an unknown plan,
        // an unknown source system, a reused batch, and 10001 rows where one row passes. The
        // first, third and last are refused with OpenApiException, the other two with
        // KDHricException.
        assertThrows(OpenApiException.class, () -> DOMAIN_SERVICE.syncMidTableValidate(plan, "hric_no_mid", "", rows, DEMO));
        assertThrows(KDHricException.class, () -> DOMAIN_SERVICE.syncMidTableValidate("NOPLAN", MID_TABLE, "", rows, DEMO));
        assertThrows(OpenApiException.class, () -> DOMAIN_SERVICE.syncMidTableValidate(plan, MID_TABLE, "", rows, "NOSYS"));
        assertThrows(KDHricException.class, () -> DOMAIN_SERVICE.syncMidTableValidate(plan, MID_TABLE, batch, rows, DEMO));
        assertThrows(OpenApiException.class, () -> DOMAIN_SERVICE.syncMidTableValidate(plan, MID_TABLE, "",
                Collections.nCopies(10001, rows.get(0)), DEMO));
    }

    @Test
    void syncMidTableDataStoresTypedRowsOfTheTask() {
        String plan = newPlan();
        // Strings are converted to the column types, an unknown key is dropped, and a null date
        // stays null.
        DOMAIN_SERVICE.syncMidTableData(plan, MID_TABLE, "", ImmutableList.of(row("number", "S1",
                "birthday", "1990-05-06", "salary", "1234.5", "nosuchfield", "x"), row("number", "S2", "birthday", null)), DEMO);
        long sourceSys = new HRBaseServiceHelper("hric_sourcesys").queryOne("id",
                new QFilter("number", "=", DEMO).toArray()).getLong("id");
        DynamicObject row = rows(taskId(plan))[0];
        // An empty batch argument gets a generated batch number: API followed by 20 digits.
        assertTrue(row.getString("initbatchnumber").matches("API\\d{20}"));
        assertEquals("A", row.getString("initstatus"));
        assertEquals(sourceSys, row.getLong("hricsourcesys"));
        assertInstanceOf(Date.class, row.get("birthday"));
        // compareTo is used because BigDecimal equals also compares scale, so 1234.5 and 1234.50
        // would not be equal.
        assertEquals(0, new BigDecimal("1234.5").compareTo((BigDecimal) row.get("salary")));
        assertNull(rows(taskId(plan))[1].get("birthday"));
    }

    @Test
    void syncMidTableDataRefusesMalformedDate() {
        // A date with month 13, day 45 and trailing text is refused at push time.
        assertThrows(OpenApiException.class, () -> DOMAIN_SERVICE.syncMidTableData(newPlan(), MID_TABLE, "",
                ImmutableList.of(row("number", "S1", "birthday", "1990-13-45x")), DEMO));
    }

    @Test
    void statusCheckResultByRowStatus() {
        // The same row map pushed five times gives five rows, one per status letter.
        Map<String, Object> r = row("number", "1");
        Object[] permitted = ids(pushTask("ACEGL", r, r, r, r, r));
        // Rows in statuses A, C, E, G and L all pass, giving "true". One row in B gives the first
        // message, and an id with no row gives the second.
        assertEquals("true", DOMAIN_SERVICE.getMidTableDataStatusCheckResult(MID_TABLE, permitted));
        Object[] withB = ids(pushTask("AB", r, r));
        assertEquals(MidTableMsgEnum.CHECK_MSG_ONE.getMsg(),
                DOMAIN_SERVICE.getMidTableDataStatusCheckResult(MID_TABLE, withB));
        assertEquals(MidTableMsgEnum.CHECK_MSG_TWO.getMsg(),
                DOMAIN_SERVICE.getMidTableDataStatusCheckResult(MID_TABLE, new Object[]{-1L}));
    }

    @Test
    void clearDataReturnsDeletedCount() {
        long task = pushTask("", row("number", "1"), row("number", "2"));
        // clearData returns the number of rows it removed, here both rows of the task.
        assertEquals(2, DOMAIN_SERVICE.clearData(MID_TABLE, new QFilter("hrictaskid", "=", task).toArray()));
        assertEquals(0, rows(task).length);
    }

    @Test
    void midTblWithSpecifyParamGivesRowsOfOtherTasks() {
        // Two tasks each hold one row with the same name.
        long taskA = pushTask("", row("number", "1", "name", "重名甲"));
        long taskB = pushTask("", row("number", "2", "name", "重名甲"));
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hric_exectask");
        // An execution task of task B whose taskinfo names the middle table; it is saved so the
        // service can find it by id.
        DynamicObject execTask = helper.generateEmptyDynamicObject();
        execTask.set("batchnumber", taskB);
        execTask.set("taskinfo", "{\"midTableNumber\":\"" + MID_TABLE + "\"}");
        helper.save(new DynamicObject[]{execTask});
        Map<String, Set<Object>> byName = ImmutableMap.of("name", ImmutableSet.of("重名甲"));
        Map<String, Set<Object>> ownTasks = ImmutableMap.of("hrictaskid", ImmutableSet.of(taskA, taskB));
        Set<String> select = ImmutableSet.of("number");
        // The name and task filters cover both tasks, but with the execution task belonging to
        // task B only task A's row comes back. An execution task id of -1 returns no rows.
        DynamicObject[] found = DOMAIN_SERVICE.getMidTblWithSpecifyParam(byName, ownTasks, execTask.getLong("id"), select);
        assertEquals(1, found.length);
        assertEquals(taskA, found[0].getLong("hrictaskid"));
        assertEquals(0, DOMAIN_SERVICE.getMidTblWithSpecifyParam(byName, ownTasks, -1L, select).length);
    }

    @Test
    void mappingsOfTheTemplate() {
        // Keys are entity.field paths from the template and values are middle-table columns. A
        // base-data field maps its number and its name to separate columns.
        Map<String, String> mapping = getMidTableAndEntityMapping(MID_TABLE);
        assertEquals("number", mapping.get("demo_employee.number"));
        assertEquals("department", mapping.get("demo_employee.department.number"));
        assertEquals("departmenta", mapping.get("demo_employee.department.name"));
        // The reversed map is keyed by column and leaves out the name column departmenta.
        Map<String, String> withoutName = getMidTableAndEntityMappingWithoutName(MID_TABLE);
        assertEquals("demo_employee.department.number", withoutName.get("department"));
        assertFalse(withoutName.containsKey("departmenta"));
        assertEquals(ImmutableSet.of("number"), getBillHeadNumberAlias(MID_TABLE));
    }

    @Test
    void loadBaseDataByNumberAndName() {
        // The values mix numbers and names; the number D01 and the name 财务部 each resolve a
        // department, giving D01 and D02.
        Set<String> values = ImmutableSet.of("D01", "研发部", "财务部");
        assertEquals(ImmutableSet.of("D01", "D02"), numbers(loadBaseDataFromDB(DEPT, values, FIELD, EMP, "id,number")));
        // Matching by the name field only: D01 matches no name, and 财务部 gives D02.
        assertEquals(ImmutableSet.of("D02"),
                numbers(loadBaseDataFromDBByType(DEPT, ImmutableSet.of("D01", "财务部"), FIELD, EMP, "id", "name")));
        // D01 is found through the employee's department reference property.
        assertEquals(ImmutableSet.of("D01"),
                numbers(loadBaseDataFromDBWithRefProp(DEPT, ImmutableSet.of("D01"), FIELD, EMP)));
    }

    @Test
    void loadBaseDataNarrowedByExtraFilter() {
        Set<String> values = ImmutableSet.of("D01", "D02");
        // An empty extra filter keeps both departments, while ONLY_D02 narrows the result to D02.
        assertEquals(values, numbers(loadBaseDataFromDBByImportProp(DEPT, values, FIELD, EMP, "id", "number", "")));
        assertEquals(ImmutableSet.of("D02"),
                numbers(loadBaseDataFromDBByImportProp(DEPT, values, FIELD, EMP, "id", "number", ONLY_D02)));
        // The same filter set through the system property also narrows loadBaseDataFromDBByType.
        // It is cleared in finally so later tests see no filter.
        System.setProperty("hrpi_filter_field", ONLY_D02);
        try {
            assertEquals(ImmutableSet.of("D02"),
                    numbers(loadBaseDataFromDBByType(DEPT, values, FIELD, EMP, "id", "number")));
        } finally {
            System.clearProperty("hrpi_filter_field");
        }
    }

    @Test
    void countsAndPagesOfTheTask() {
        // Three rows with statuses A, B, B; only the second row has a birthday.
        long task = pushTask("ABB", row("number", "1"), row("number", "2", "birthday", "1990-05-06"), row("number", "3"));
        QFilter filter = new QFilter("hrictaskid", "=", task);
        assertEquals(ImmutableMap.of("A", 1L, "B", 2L), queryCountGroupByStatus(MID_TABLE, filter));
        // Adding the second row's birthday to a copy of the filter leaves just that row, in B.
        // Using the copy keeps filter unchanged for the calls below.
        assertEquals(ImmutableMap.of("B", 1L), queryCountGroupByStatus(MID_TABLE,
                filter.copy().and("birthday", "=", rows(task)[1].get("birthday"))));
        assertEquals(3, queryCount(MID_TABLE, filter.toArray()));
        // Ordered by number with start 1 and size 1, the page skips row "1" and holds row "2".
        DynamicObject[] page = queryPageCollection(MID_TABLE, "number", filter.toArray(), 1, 1);
        assertEquals(1, page.length);
        assertEquals("2", page[0].getString("number"));
    }

    @Test
    void updateMidForDisuseWritesChangedField() {
        // updateMidForDisuse writes any changed field, such as name, and not only statuses.
        long task = pushTask("", row("number", "1", "name", "旧名"));
        DynamicObject row = rows(task)[0];
        row.set("name", "新名");
        updateMidForDisuse(ImmutableList.of(row), MID_TABLE);
        assertEquals("新名", rows(task)[0].getString("name"));
    }

    @Test
    void generatedMidTableHasTheEntityFieldTypes() {
        // The generated middle table mirrors the entity's field types: base data becomes a text
        // column and the error message tag becomes large text.
        MainEntityType type = MetadataServiceHelper.getDataEntityType(MID_TABLE);
        assertInstanceOf(MuliLangTextProp.class, type.findProperty("name"));
        ComboProp gender = assertInstanceOf(ComboProp.class, type.findProperty("gender"));
        assertEquals(ImmutableMap.of("1", "男", "2", "女"), gender.getComboItems());
        assertInstanceOf(DateTimeProp.class, type.findProperty("birthday"));
        assertInstanceOf(DecimalProp.class, type.findProperty("salary"));
        assertInstanceOf(TextProp.class, type.findProperty("department"));
        assertInstanceOf(LargeTextProp.class, type.findProperty("initerrormsg_tag"));
    }

    @Test
    void generateRefusesFieldTheEntityLacks() {
        // An unsaved template for a new middle table on demo_employee.
        DynamicObject template = new HRBaseServiceHelper("hric_initinducttp").generateEmptyDynamicObject();
        template.set("intermediatetable", "hric_demo_bad_mid");
        template.set("entityobjscope", new HRBaseServiceHelper("bos_entityobject").queryOne("id",
                new QFilter("number", "=", "demo_employee").toArray()));
        // The tree has a root node for the entity, a billhead node under it, and under the head
        // one imported field that the entity lacks.
        DynamicObjectCollection tree = template.getDynamicObjectCollection("treeentryentity");
        long root = node(tree, 0L, "demo_employee", true).getLong("id");
        long head = node(tree, root, "billhead", true).getLong("id");
        node(tree, head, "nosuchfield", false).set("numberalias", "nosuchfield");
        // generate returns one error naming the field, and fetching metadata for that table then
        // throws.
        List<String> errors = DOMAIN_SERVICE.generate(template);
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).contains("nosuchfield"));
        assertThrows(KDBizException.class, () -> MetadataServiceHelper.getDataEntityType("hric_demo_bad_mid"));
    }

    /**
     * Adds a tree node with a fresh id under pid. A head node is marked as table head and not
     * imported; a field node is the reverse.
     */
    private static DynamicObject node(DynamicObjectCollection tree, long pid, String entityNumber, boolean head) {
        DynamicObject node = tree.addNew();
        node.set("id", ID.genLongId());
        node.set("pid", pid);
        node.set("entitynumber", entityNumber);
        node.set("istablehead", head);
        node.set("isimport", !head);
        return node;
    }

    /**
     * Primary keys of the task's rows, in the form the status check takes.
     */
    private static Object[] ids(long task) {
        return Arrays.stream(rows(task)).map(DynamicObject::getPkValue).toArray();
    }

    /**
     * Collects each object's number and asserts that none repeats, so a set comparison also rules
     * out duplicate records.
     */
    private static Set<String> numbers(List<DynamicObject> objects) {
        Set<String> numbers = new HashSet<>();
        objects.forEach(object -> numbers.add(object.getString("number")));
        assertEquals(objects.size(), numbers.size());
        return numbers;
    }
}
