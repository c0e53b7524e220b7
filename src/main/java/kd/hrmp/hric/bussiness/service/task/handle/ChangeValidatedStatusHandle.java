/*
 * Handle that marks business-table rows as validated with the VERIFY operation. The constructor
 * stores that operation's status list on the handle info, and the overrides return its operate
 * type and description.
 */
package kd.hrmp.hric.bussiness.service.task.handle;

import kd.bos.dataentity.resource.ResManager;
import kd.hrmp.hric.common.OperateEnum;

public class ChangeValidatedStatusHandle extends AbstractChangeStatusHandle {

    public ChangeValidatedStatusHandle(MidTableHandleInfo handleInfo) {
        super(handleInfo);
        handleInfo.setHandleStatusList(OperateEnum.VERIFY.getHandleStatusList());
    }

    @Override
    protected String getOperateType() {
        return OperateEnum.VERIFY.getOperateType();
    }

    @Override
    protected String getHandleDesc() {
        return ResManager.loadKDString("将业务表状态修改为已验证。", "ChangeValidatedStatusHandle_0",
                "hrmp-hric-business");
    }
}
