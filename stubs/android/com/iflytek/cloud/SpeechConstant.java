// Stand-in for iFlytek's SpeechConstant: the parameter names the app sets on its recognizer.
package com.iflytek.cloud;

public class SpeechConstant {
    public static final String DOMAIN = "domain";
    public static final String LANGUAGE = "language";
    public static final String ACCENT = "accent";
}
