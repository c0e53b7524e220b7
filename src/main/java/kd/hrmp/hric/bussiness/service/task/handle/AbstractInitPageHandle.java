/*
 * Splits a mid-table handling job into pages. doHandle counts the matching rows, works out the
 * page count, looks up the lowest and highest matching ids and builds one parent task over that
 * range. Subclasses add per-page child tasks through the distributeTaskSync hook, startTask saves
 * all tasks, and only then does distributeTaskAsync start the work, as its own note requires. The
 * init override sets the page size from configuration before any of this runs.
 */
package kd.hrmp.hric.bussiness.service.task.handle;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hrmp.hric.bussiness.service.InitExecTaskServiceHelper;
import kd.hrmp.hric.common.exception.KDHricException;
import kd.hrmp.hric.common.util.QFilterUtils;

public abstract class AbstractInitPageHandle extends AbstractInitHandle {

    private static final Log LOG = LogFactory.getLog(AbstractInitPageHandle.class);

    private static final int INIT_DEFAULT_SIZE = 1000;

    private int pageSize = INIT_DEFAULT_SIZE;

    private int pageIndex = 0;

    private long startId;

    private long endId;

    public AbstractInitPageHandle(MidTableHandleInfo handleInfo) {
        super(handleInfo);
    }

    @Override
    protected void doHandle() {
        int count = getCount();
        // Rounds up so a partial last page still counts: 2500 rows with a page size of 1000 give
        // ceil(2.5) = 3 pages.
        long pageCount = (int) Math.ceil((double) count / this.pageSize);
        if (LOG.isInfoEnabled()) {
            LOG.info(ResManager.loadKDString("结果总是为{}，共分{}页，每页{}条。", "AbstractInitPageHandle_0",
                    "hrmp-hric-business"), count, pageCount, this.pageSize);
        }
        // The total is logged before this check, so an empty result is still recorded before the
        // exception stops the handling and no task is built.
        if (count == 0) {
            throw new KDHricException(
                    ResManager.loadKDString("暂无{0}数据。", "AbstractInitPageHandle_1",
                            "hrmp-hric-business", getNeedHandleDesc()));
        }

        initStartAndEndId();

        // 创建任务
        List<DynamicObject> taskList = new ArrayList<>();
        // The parent task spans the whole id range found above, has parent id 0 and carries the
        // page size as its batch amount.
        DynamicObject pTask = this.buildTask(count, startId, endId, getQFilter(), 0L, pageSize);
        taskList.add(pTask);

        // 创建子任务
        // 这里的actualPageList代表【实际干活】的任务
        List<DynamicObject> actualPageList = Lists.newArrayList();
        // Both hooks are empty here, so without a subclass override no child tasks are added and
        // nothing runs after saving.
        distributeTaskSync(pageCount, taskList, pTask, actualPageList);

        // 保存自己和子任务到数据库
        startTask(taskList);

        // 再执行子任务
        distributeTaskAsync(pTask);
    }

    /**
     *  初始化起始任务id
     */
    protected void initStartAndEndId() {
        // Resolves the mid-table's physical alias and turns the filter into SQL, then asks for the
        // smallest and largest matching ids, which bound the parent task.
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(getMidTableNumber());
        String qFilterSql = QFilterUtils.getFilterSql(getQFilter(), getMidTableNumber());
        Map<String, Long> resultMap = InitExecTaskServiceHelper.getStartExecTaskId(entityType.getAlias(), qFilterSql);
        this.startId = resultMap.get("startId");
        this.endId = resultMap.get("endId");
    }

    /**
     * 多线程的调度任务：需要在保存任务到数据库之后，再执行
     *
     * @param pTask：总体任务
     */
    protected void distributeTaskAsync(DynamicObject pTask) {

    }

    /**
     * 构建任务
     *
     * @param pageCount       分页：page页数
     * @param taskList         任务集合（一个大任务）
     * @param pTask            大任务（taskList里面的元素）
     * @param actualPageList   分页：实际处理页数
     */
    protected void distributeTaskSync(long pageCount, List<DynamicObject> taskList, DynamicObject pTask, List<DynamicObject> actualPageList) {

    }

    @Override
    protected void init() {
        super.init();
        // A nonzero batchamountadj wins, otherwise a nonzero batchamount, and if both are 0 the
        // default 1000 is used; for example batchamountadj 0 and batchamount 500 give pages of 500
        // rows.
        this.pageSize = getMicConfig().getInt("batchamountadj") == 0
                ? (getMicConfig().getInt("batchamount") == 0 ? INIT_DEFAULT_SIZE : getMicConfig().getInt("batchamount"))
                : getMicConfig().getInt("batchamountadj");
    }


    @SuppressWarnings("unused")
    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getPageIndex() {
        return pageIndex;
    }
}
