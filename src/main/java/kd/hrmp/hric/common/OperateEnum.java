/*
 * Defines the initialization steps as a chain of statuses: each operation accepts rows in certain
 * statuses and moves them to its success or error status. For example, CHECK takes B rows to D or
 * E, and SYNC takes D rows to F or G.
 */
package kd.hrmp.hric.common;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

/**
 * 初始化操作：操作类型（即业务服务执行的方法）、成功状态、失败状态、可处理的数据状态
 */
public enum OperateEnum {

    /**
     * Import writes A, with no error status and no input statuses.
     */
    INITIMPORTDATA("importdata", "A", "", ImmutableList.of()),
    INITCHECK("initcheck", "B", "C", ImmutableList.of("A", "B", "C")),
    CHECK("validate", "D", "E", ImmutableList.of("B")),
    SYNC("save", "F", "G", ImmutableList.of("D")),
    VERIFY("changeValidatedStatus", "H", "I", ImmutableList.of("F")),
    /**
     * Cancel-verify returns H rows to F, the same status SYNC leaves.
     */
    CANCEL_VERIFY("changeProcessingStatus", "F", "I", ImmutableList.of("H")),
    FINISH("changeSuccessStatus", "J", "K", ImmutableList.of("H")),
    /**
     * Rollback accepts both synced F rows and verified H rows.
     */
    ROLLBACK("rollback", "L", "M", ImmutableList.of("F", "H"));

    private final String operateType;

    private final String successStatus;

    private final String errorStatus;

    private final List<String> handleStatusList;

    OperateEnum(String operateType, String successStatus, String errorStatus, List<String> handleStatusList) {
        this.operateType = operateType;
        this.successStatus = successStatus;
        this.errorStatus = errorStatus;
        this.handleStatusList = handleStatusList;
    }

    /**
     * A linear search by operate type; an unknown or null type returns null.
     */
    public static OperateEnum getOperateEnumByOperateType(String operateType) {
        for (OperateEnum operateEnum : values()) {
            if (operateEnum.operateType.equals(operateType)) {
                return operateEnum;
            }
        }
        return null;
    }

    public String getOperateType() {
        return operateType;
    }

    public String getSuccessStatus() {
        return successStatus;
    }

    public String getErrorStatus() {
        return errorStatus;
    }

    public List<String> getHandleStatusList() {
        // Returns a mutable copy, because the stored list is immutable and callers may change the
        // result.
        return new ArrayList<>(handleStatusList);
    }
}
