/*
 * Stand-in for the Intsig bank card engine (not served by any registry). init asks a licence server
 * in the real SDK: this one always refuses (102, the "key wrong" code of the Intsig tables). Finding
 * a card in a camera frame and reading it can't be done here: both answer "nothing found" (null).
 */
package com.intsig.ccrengine;

import android.content.Context;

public class CCREngine {
    private static final int KEY_WRONG = 102;

    public int init(Context context, String appKey) {
        return KEY_WRONG;
    }

    public void release() {
    }

    public int[] detectBorder(byte[] data, int width, int height, int left, int top, int right, int bottom) {
        return null;
    }

    public ResultData recognize(byte[] data, int width, int height) {
        return null;
    }

    /** A recognised bank card; a code above 0 means a card was read. */
    public static class ResultData {
        private final int code;
        private final String cardInsName;
        private final String cardNumber;
        private final String cardValidThru;
        private final String cardHolderName;
        private final int bankCardType;
        private final int cardType;

        public ResultData(int code, String cardInsName, String cardNumber, String cardValidThru,
                          String cardHolderName, int bankCardType, int cardType) {
            this.code = code;
            this.cardInsName = cardInsName;
            this.cardNumber = cardNumber;
            this.cardValidThru = cardValidThru;
            this.cardHolderName = cardHolderName;
            this.bankCardType = bankCardType;
            this.cardType = cardType;
        }

        public int getCode() {
            return code;
        }

        public String getCardInsName() {
            return cardInsName;
        }

        public String getCardNumber() {
            return cardNumber;
        }

        public String getCardValidThru() {
            return cardValidThru;
        }

        public String getCardHolderName() {
            return cardHolderName;
        }

        public int getBankCardType() {
            return bankCardType;
        }

        public int getCardType() {
            return cardType;
        }
    }
}
