/*
 * Business exception that carries only a message, built directly on KDBizException.
 */
package kd.hrmp.hric.common.exception;

import kd.bos.exception.KDBizException;

public class HricDifBizException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public HricDifBizException(String message) {
        super(message);
    }
}
