/*
 * Stand-in for the Intsig ID card live-scan SDK (not served by any registry). initIDCardScan asks a
 * licence server in the real SDK: this one always refuses (102, "秘钥有误" in the screen's table).
 * Finding and reading a card in a camera frame can't be done here: both answer "nothing found" (null).
 */
package com.intsig.idcardscan.sdk;

import android.content.Context;

public class IDCardScanSDK {
    private static final int KEY_WRONG = 102;

    public int initIDCardScan(Context context, String appKey) {
        return KEY_WRONG;
    }

    public void release() {
    }

    public int[] detectBorder(byte[] data, int width, int height, int left, int top, int right, int bottom) {
        return null;
    }

    public ResultData recognize(byte[] data, int width, int height, String trimImageDir) {
        return null;
    }
}
