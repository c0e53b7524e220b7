/*
 * Each constant pairs a default message with a resource key, and getMsg hands both to ResManager
 * under the hrmp-hric-business project, so the text is looked up on every call.
 */
package kd.hrmp.hric.common.constants.msg;

import kd.bos.dataentity.resource.ResManager;

/**
 * 缓存表数据状态校验提示
 */
public enum MidTableMsgEnum {

    CHECK_MSG_ONE("所选数据中存在当前状态不允许该操作的数据。", "MidTableMsgEnum_0"),
    CHECK_MSG_TWO("未找到所选的缓存表数据。", "MidTableMsgEnum_1");

    private final String msg;

    private final String key;

    MidTableMsgEnum(String msg, String key) {
        this.msg = msg;
        this.key = key;
    }

    public String getMsg() {
        return ResManager.loadKDString(msg, key, "hrmp-hric-business");
    }
}
