package com.evsara.education.extend;

/**
 * 公共字段
 */
public final class PubKey {
	//状态
	public static final String STATE = "state";
	//信息
	public static final String MSG = "msg";
	//结果
	public static final String RESULT = "result";
	//列表
	public static final String LIST = "list";
	//数据
	public static final String DATA = "data";
	//总页数
	public static final String TOTAL_PAGE = "totalPage";
	//总数据条数
	public static final String TOTAL_ROW = "totalRow";
	//当前页面
	public static final String PAGE_INDEX = "pageIndex";
	//页面数据条数
	public static final String PAGE_SIZE = "pageSize";

}
