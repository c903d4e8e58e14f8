package com.evsara.education.extend;

/**
 * 请求状态码
 */
public final class StatusCode {
	//请求失败
	public static final int FAIL = 0;
	//请求成功
	public static final int SUCCEED = 1;
	//请求错误
	public static final int ERROR = -1;
	//参数异常
	public static final int PARAMENTERS_EXCEPTION = -2;
	//用户未找到
	public static final int UserIsNotFind = -3;
	//服务拒绝响应
	public static final int SERVER_REFUSE = -100;
}
