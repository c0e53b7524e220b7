// Stand-in for the platform's open API exception.
package kd.bos.openapi.common.exception;

import kd.bos.openapi.common.constant.ApiErrorCode;

public class OpenApiException extends RuntimeException {

    public OpenApiException(ApiErrorCode errorCode, String msg, String detail) {
        super(msg);
    }
}
