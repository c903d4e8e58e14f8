package com.evsara.education.extend;

/**
 * 订单状态
 */
public final class OrderState {
    //1001 待确认预付款
    public static final String PrePay_Confirm = "1001";
    //1002 待确认客户反馈
    public static final String FeedBack_Confirm = "1002";
    //1004 待发货
    public static final String Goods_Shipment = "1004";
    //1005 待签收
    public static final String User_Sign = "1005";
    //1009 已完成
    public static final String Order_Complete = "1009";
    //1010 用户将取消
    public static final String User_Cancel = "1010";
    //1011 系统将取消
    public static final String System_Cancel = "1011";
}
