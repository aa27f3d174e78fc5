/* Stand-in for the MegLive liveness SDK's listener (a device SDK, not served by any registry). */
package com.megvii.meglive_sdk.listener;

public interface DetectCallback {
    void onDetectFinish(String token, int errorCode, String errorMessage, String data);
}
