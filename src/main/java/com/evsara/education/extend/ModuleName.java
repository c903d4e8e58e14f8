package com.evsara.education.extend;

/**
 * @描述 模块名称
 */
public class ModuleName {
    //系统
    public static final String System = "system";
    //模块
    public static final String Sys = "sys";
    //动态
    public static final String Activity = "activity";
    //通知公告
    public static final String Notice = "notice";
    //通讯录
    public static final String Contact = "contact";
    //推送
    public static final String Push = "push";
    //系统消息
    public static final String Message = "message";
    //文档
    public static final String Docs = "docs";
    //设备配置
    public static final String Application = "application";
    //信息
    public static final String message = "message";
    //私信
    public static final String Info = "info";
    //信函
    public static final String Letter = "letter";
    //任务
    public static final String Folder = "folder";
    //表单
    public static final String Form = "form";
    //课程
    public static final String Course = "course";
    //文件
    public static final String File = "file";
    //论坛
    public static final String Forum = "forum";
    //话题
    public static final String Topic = "topic";
    //签到
    public static final String Sign = "sign";
    //协作
    public static final String Coor = "coor";
    //支付
    public static final String Pay = "pay";
    //评价
    public static final String Eva = "eva";
    //考试
    public static final String Profile = "profile";


}
