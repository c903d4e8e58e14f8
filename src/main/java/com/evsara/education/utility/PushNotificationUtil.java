/*
 * Sets the JPush default notification style from two "0"/"1" flags: pushState turns sound on and
 * pushVibrateState turns vibration on. The icon and auto-cancel are set whatever the flags are.
 */
package com.evsara.education.utility;

import android.app.Notification;
import android.content.Context;

import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;

import com.evsara.education.R;

public class PushNotificationUtil {
    public static void setStyleBasic(Context context, String pushState, String pushVibrateState) {
        BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder(context);
        builder.statusBarDrawable = R.mipmap.mf_logo;//设置通知的图标
        builder.notificationFlags = Notification.FLAG_AUTO_CANCEL; //设置为自动消失
        //上面的是更新图标什么的
        if (pushState.equals("1") && pushVibrateState.equals("1")){
            builder.notificationDefaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE; //设置为声音和震动都要
        }else if (pushState.equals("0") && pushVibrateState.equals("0")){
            builder.notificationDefaults = Notification.DEFAULT_LIGHTS;
        }else if (pushState.equals("1") && pushVibrateState.equals("0")){
            builder.notificationDefaults = Notification.DEFAULT_SOUND; //只有声音
        }else if (pushState.equals("0") && pushVibrateState.equals("1")){
            builder.notificationDefaults = Notification.DEFAULT_VIBRATE; //只有震动
        }
        // Registers the builder as the default, so its style applies to notifications shown after
        // this call.
        JPushInterface.setDefaultPushNotificationBuilder(builder);
    }
}
