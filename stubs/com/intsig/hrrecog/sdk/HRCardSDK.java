/*
 * Stand-in for the Intsig household register SDK (not served by any registry). initRecognizer asks a
 * licence server in the real SDK: this one always refuses (102). Reading a card can't be done here:
 * recognizeCard answers onRecognizeError.
 */
package com.intsig.hrrecog.sdk;

import android.app.Application;

public class HRCardSDK {
    private static final int KEY_WRONG = 102;
    private static final int NOTHING_FOUND = -1;

    public int initRecognizer(Application application, int classifierRes, String appKey) {
        return KEY_WRONG;
    }

    public void recognizeCard(String imagePath, IRecogStatusListener listener) {
        listener.onRecognizeStarted();
        listener.onRecognizeError(NOTHING_FOUND);
    }
}
