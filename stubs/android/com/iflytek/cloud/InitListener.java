// Stand-in for iFlytek's InitListener: told the result code of a recognizer's start.
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
