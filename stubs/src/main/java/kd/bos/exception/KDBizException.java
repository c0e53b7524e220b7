// Stand-in for the platform's business exception.
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    private final ErrorCode errorCode;

    public KDBizException(String message) {
        super(message);
        this.errorCode = null;
    }

    public KDBizException(ErrorCode errorCode) {
        super(errorCode.getMessage());
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
