/*
 * Stand-in for the MegLive liveness SDK (camera liveness on a device, not served by any registry).
 * preDetect answers onPreStart, then onPreFinish(token, 1000, ...) for a non-empty token and an
 * error code otherwise; startDetect answers onDetectFinish(token, 1000, "", data), where data is a
 * liveness package made from the token.
 */
package com.megvii.meglive_sdk.manager;

import android.app.Activity;

import com.megvii.meglive_sdk.listener.DetectCallback;
import com.megvii.meglive_sdk.listener.PreCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class MegLiveManager {
    private static final int SUCCESS = 1000;
    private static final int ILLEGAL_PARAMETER = 1001;
    private static MegLiveManager sInstance;
    private String mToken;

    public static synchronized MegLiveManager getInstance() {
        if (sInstance == null) {
            sInstance = new MegLiveManager();
        }
        return sInstance;
    }

    public void setManifestPack(Activity activity, String packageName) {
    }

    public void setVerticalDetectionType(int type) {
    }

    public void preDetect(Activity activity, String bizToken, String language, String host, PreCallback callback) {
        callback.onPreStart();
        if (bizToken == null || bizToken.isEmpty()) {
            callback.onPreFinish(bizToken, ILLEGAL_PARAMETER, "ILLEGAL_PARAMETER");
            return;
        }
        mToken = bizToken;
        callback.onPreFinish(bizToken, SUCCESS, "");
    }

    public void startDetect(DetectCallback callback) {
        try {
            String data = new JSONObject().put("biz_token", mToken).put("liveness", "PASS").toString();
            callback.onDetectFinish(mToken, SUCCESS, "", data);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
