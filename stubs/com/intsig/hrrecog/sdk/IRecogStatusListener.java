/* Stand-in for the Intsig household register SDK's listener (the SDK is not served by any registry). */
package com.intsig.hrrecog.sdk;

public interface IRecogStatusListener {
    void onRecognizeStarted();

    void onRecognizeHRCard(CardEntity entity);

    void onRecognizeError(int error);
}
