/* Stand-in for the Intsig household register SDK's result (the SDK is not served by any registry). */
package com.intsig.hrrecog.sdk;

/**
 * Holds six fields unchanged; the HRCardSDK stub never builds one, answering recognizeCard only
 * with onRecognizeError.
 */
public class CardEntity {
    private final String name;
    private final String sex;
    private final String nation;
    private final String birthday;
    private final String nativelace;
    private final String idnumber;

    public CardEntity(String name, String sex, String nation, String birthday, String nativelace, String idnumber) {
        this.name = name;
        this.sex = sex;
        this.nation = nation;
        this.birthday = birthday;
        this.nativelace = nativelace;
        this.idnumber = idnumber;
    }

    public String getName() {
        return name;
    }

    public String getSex() {
        return sex;
    }

    public String getNation() {
        return nation;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getNativelace() {
        return nativelace;
    }

    public String getIdnumber() {
        return idnumber;
    }
}
