// Stand-in for Mob's MobSDK (ShareSDK's key registration with its service): nothing to register, sharing goes
// through Android's share chooser.
package com.mob;

import android.content.Context;

public class MobSDK {
    public static void init(Context context, String appKey, String appSecret) {
    }
}
