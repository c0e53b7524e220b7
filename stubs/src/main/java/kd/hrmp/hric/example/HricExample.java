// Plays the host platform for the example: sets up an import on the demo entity as a user would, pushes rows and runs the init check.
package kd.hrmp.hric.example;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.init.IMidTableDomainService;
import kd.hrmp.hric.bussiness.service.InitMidTableServiceHelper;
import kd.hrmp.hric.bussiness.service.processing.InitProcessingCacheService;
import kd.hrmp.hric.bussiness.service.task.handle.InitCheckHandle;
import kd.hrmp.hric.bussiness.service.task.handle.MidTableHandleInfo;
import kd.hrmp.hric.common.bean.vo.TaskProcessingVO;
import kd.hrmp.hric.common.util.HricDynamicObjectUtils;

public class HricExample {

    public static final String MID_TABLE = "hric_demo_employee_mid";
    public static final String SOURCE_SYS = "DEMO";

    private static DynamicObject implItem;

    public static void main(String[] args) throws InterruptedException {
        long taskId = createTask("EX01");
        List<Map<String, Object>> rows = Lists.newArrayList(
                row("E001", "张三", "D01"),
                row("E002", "", "D01"),
                row("E003", "王五", "D99"));
        IMidTableDomainService domainService = ServiceFactory.getService(IMidTableDomainService.class);
        domainService.syncMidTableValidate("EX01", MID_TABLE, "", rows, SOURCE_SYS);
        domainService.syncMidTableData("EX01", MID_TABLE, "", rows, SOURCE_SYS);

        new InitCheckHandle(new MidTableHandleInfo(taskId, MID_TABLE, null)).handle();
        TaskProcessingVO progress = new InitProcessingCacheService().get(taskId);
        System.out.println("进度：" + progress.getFinishCount() + "/" + progress.getTotalCount() + " " + progress.getOperateEnum());
        QFilter parentFilter = new QFilter("batchnumber", "=", taskId).and("pid", "=", 0L);
        while ("B".equals(new HRBaseServiceHelper("hric_exectask").queryOne("taskstatus", parentFilter.toArray()).getString("taskstatus"))) {
            Thread.sleep(50L);
        }
        for (DynamicObject row : InitMidTableServiceHelper.queryPageCollection(MID_TABLE,
                new QFilter("hrictaskid", "=", taskId).toArray())) {
            System.out.println(row.getString("number") + " " + row.getString("initstatus") + " "
                    + HricDynamicObjectUtils.getBigText(row, "initerrormsg"));
        }
        System.out.println("状态统计：" + InitMidTableServiceHelper.queryCountGroupByStatus(MID_TABLE,
                new QFilter("hrictaskid", "=", taskId)));
    }

    public static Map<String, Object> row(String number, String name, String department) {
        return Maps.newHashMap(ImmutableMap.of("number", number, "name", name, "gender", "1",
                "birthday", "1990-01-0" + number.charAt(number.length() - 1), "department", department));
    }

    public static synchronized long createTask(String planNumber) {
        if (implItem == null) {
            implItem = setUp();
        }
        DynamicObject plan = save("hric_initplan", ImmutableMap.of("number", planNumber, "name", planNumber,
                "structnumber", planNumber));
        return save("hric_inittask", ImmutableMap.of("number", planNumber, "name", planNumber, "belongplan", plan,
                "implitemrel", implItem, "tasktype", "B")).getLong("id");
    }

    private static DynamicObject setUp() {
        save("demo_department", ImmutableMap.of("number", "D01", "name", "研发部"));
        save("demo_department", ImmutableMap.of("number", "D02", "name", "财务部"));
        save("hric_sourcesys", ImmutableMap.of("number", SOURCE_SYS, "name", "演示系统"));
        save("hric_micconfig", ImmutableMap.of("entitynumber", "demo_employee", "queue", "hric_init_mock_queue",
                "batchamount", 2L));
        DynamicObject entityObject = save("bos_entityobject", ImmutableMap.of("number", "demo_employee", "name", "员工"));
        DynamicObject template = new HRBaseServiceHelper("hric_initinducttp").generateEmptyDynamicObject();
        template.set("number", "demo_employee_tpl");
        template.set("name", "员工初始化模板");
        template.set("intermediatetable", MID_TABLE);
        template.set("uniquestring", ",number,");
        template.set("entityobjscope", entityObject);
        DynamicObjectCollection tree = template.getDynamicObjectCollection("treeentryentity");
        long root = node(tree, 0L, "demo_employee", "员工", true).getLong("id");
        long head = node(tree, root, "billhead", "表头", true).getLong("id");
        field(tree, head, "number", "工号", true, false, false);
        field(tree, head, "name", "姓名", true, false, true);
        field(tree, head, "gender", "性别", false, false, false);
        field(tree, head, "birthday", "出生日期", false, false, true);
        field(tree, head, "salary", "薪资", false, false, false);
        field(tree, head, "department", "部门", true, true, false);
        field(tree, head, "otherdepts", "兼职部门", false, true, false);
        new HRBaseServiceHelper("hric_initinducttp").save(new DynamicObject[]{template});
        List<String> errors = ServiceFactory.getService(IMidTableDomainService.class).generate(template);
        if (!errors.isEmpty()) {
            throw new IllegalStateException(errors.toString());
        }
        DynamicObject bizSubArea = save("hbss_bizsubarea", ImmutableMap.of("number", "HR", "name", "人事管理"));
        return save("hric_implitemrel", ImmutableMap.of("number", "demo_employee_item", "name", "员工初始化",
                "initimporttemplat", template, "bizsubarea", bizSubArea));
    }

    private static DynamicObject node(DynamicObjectCollection tree, long pid, String entityNumber, String name, boolean head) {
        DynamicObject node = tree.addNew();
        node.set("id", ID.genLongId());
        node.set("pid", pid);
        node.set("entitynumber", entityNumber);
        node.set("entityname", name);
        node.set("istablehead", head);
        node.set("isimport", !head);
        return node;
    }

    private static void field(DynamicObjectCollection tree, long pid, String field, String name, boolean mustInput,
                              boolean baseData, boolean unique) {
        DynamicObject node = node(tree, pid, field, name, false);
        node.set("numberalias", field);
        node.set("ismustinput", mustInput);
        node.set("isbasedata", baseData);
        node.set("isvalidateexist", baseData);
        node.set("isvalidateunique", unique);
        node.set("importprop", baseData ? "number" : "");
    }

    private static DynamicObject save(String entity, Map<String, Object> values) {
        DynamicObject object = new HRBaseServiceHelper(entity).generateEmptyDynamicObject();
        values.forEach(object::set);
        new HRBaseServiceHelper(entity).save(new DynamicObject[]{object});
        return object;
    }
}
