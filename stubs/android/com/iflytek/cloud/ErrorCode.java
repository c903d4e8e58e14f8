// Stand-in for iFlytek's ErrorCode: the code an InitListener compares with.
package com.iflytek.cloud;

public class ErrorCode {
    public static final int SUCCESS = 0;
}
