/*
 * Handle that sets business-table rows back to the in-progress state by reusing the cancel-verify
 * operation. The constructor puts that operation's status list on the shared handle info, and the
 * overrides report its operate type and description.
 */
package kd.hrmp.hric.bussiness.service.task.handle;

import kd.bos.dataentity.resource.ResManager;
import kd.hrmp.hric.common.OperateEnum;

public class ChangeProcessingStatusHandle extends AbstractChangeStatusHandle {

    public ChangeProcessingStatusHandle(MidTableHandleInfo handleInfo) {
        super(handleInfo);
        handleInfo.setHandleStatusList(OperateEnum.CANCEL_VERIFY.getHandleStatusList());
    }

    @Override
    protected String getOperateType() {
        return OperateEnum.CANCEL_VERIFY.getOperateType();
    }

    @Override
    protected String getHandleDesc() {
        return ResManager.loadKDString("将业务表状态修改为“进行中”。", "ChangeProcessingStatusHandle_0",
                "hrmp-hric-business");
    }
}
