// Stand-in for Baidu map's SDKInitializer: no map SDK here; locations come from Android's LocationManager.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    public static void initialize(Context context) {
    }
}
