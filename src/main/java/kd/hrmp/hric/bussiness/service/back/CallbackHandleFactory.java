/*
 * Every callback is handled by a new ExecTaskCallbackHandle, whatever the out parameter holds.
 */
package kd.hrmp.hric.bussiness.service.back;

import kd.hr.hbp.common.init.InitOutParam;

public class CallbackHandleFactory {

    public static ICallbackHandle getCallbackHandle(InitOutParam initOutParam) {
        return new ExecTaskCallbackHandle(initOutParam);
    }
}
