/* Stand-in for the Intsig ID card recognizer's listener (the SDK is not served by any registry). */
package com.intsig.icrecog.sdk;

public interface IRecogStatusListener {
    void onRecognizeIDCardFront(FrontIDCardEntity entity);

    void onRecognizeIDCardBack(BackIDCardEntity entity);

    void onRecognizeError(int code);
}
