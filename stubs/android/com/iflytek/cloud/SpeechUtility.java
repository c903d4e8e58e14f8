// Stand-in for iFlytek's SpeechUtility (registers the app id with the speech service): nothing to register here.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
    public static SpeechUtility createUtility(Context context, String params) {
        return new SpeechUtility();
    }
}
