package kd.hrmp.hric.common.bean.bo;

// 执行任务回调信息
public class ExecTaskCallbackBo {
}
