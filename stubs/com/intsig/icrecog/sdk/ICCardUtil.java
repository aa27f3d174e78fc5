/*
 * Stand-in for the Intsig ID card recognizer (not served by any registry). initICCardRecognizer asks
 * a licence server in the real SDK: this one always refuses (102, "密钥错误" in the screens' table).
 * Reading a card can't be done here: recognizeCard answers onRecognizeError.
 */
package com.intsig.icrecog.sdk;

import android.app.Application;

import java.io.File;

public class ICCardUtil {
    private static final int KEY_WRONG = 102;
    private static final int NOTHING_FOUND = -1;

    public static int initICCardRecognizer(Application application, String appKey, int classifierRes, File dataDir) {
        return KEY_WRONG;
    }

    public static void recognizeCard(String imagePath, IRecogStatusListener listener) {
        listener.onRecognizeError(NOTHING_FOUND);
    }
}
