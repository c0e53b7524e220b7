/*
 * Business exception for this module that can be raised either from a platform ErrorCode or from a
 * plain message.
 */
package kd.hrmp.hric.common.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class KDHricException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public KDHricException(ErrorCode errorCode) {
        super(errorCode);
    }

    public KDHricException(String message) {
        super(message);
    }
}
