/*
 * Handle that marks business-table rows as finished with the FINISH operation. The constructor
 * stores that operation's status list on the shared handle info, and the two overrides supply the
 * operate type and the localized description that the status-change base class uses.
 */
package kd.hrmp.hric.bussiness.service.task.handle;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hrmp.hric.common.OperateEnum;

public class ChangeSuccessStatusHandle extends AbstractChangeStatusHandle {

    private static Log LOG = LogFactory.getLog(ChangeSuccessStatusHandle.class);


    public ChangeSuccessStatusHandle(MidTableHandleInfo handleInfo) {
        super(handleInfo);
        handleInfo.setHandleStatusList(OperateEnum.FINISH.getHandleStatusList());
    }

    @Override
    protected String getOperateType() {
        return OperateEnum.FINISH.getOperateType();
    }

    @Override
    protected String getHandleDesc() {
        return ResManager.loadKDString("修改业务表状态为已完成。", "ChangeSuccessStatusHandle_0",
                "hrmp-hric-business");
    }


}
