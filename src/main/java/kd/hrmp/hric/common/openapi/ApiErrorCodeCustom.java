/*
 * Maps each custom error kind to a fixed dotted code string in the hric namespace, read back
 * through getCode.
 */
package kd.hrmp.hric.common.openapi;

/**
 * 初始化中心 OpenAPI 自定义错误码
 */
public enum ApiErrorCodeCustom {

    PLAN_NUMBER("hric.plan_number_error"),
    BATCH_NUMBER("hric.batch_number_error");

    private final String code;

    ApiErrorCodeCustom(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
