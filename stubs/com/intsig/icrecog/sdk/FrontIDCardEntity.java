/* Stand-in for the Intsig ID card recognizer's front-side result (the SDK is not served by any registry). */
package com.intsig.icrecog.sdk;

/**
 * Holds six fields unchanged; the ICCardUtil stub never builds one, answering recognizeCard only
 * with onRecognizeError.
 */
public class FrontIDCardEntity {
    private final String name;
    private final String sex;
    private final String nation;
    private final String birthday;
    private final String address;
    private final String idnumber;

    public FrontIDCardEntity(String name, String sex, String nation, String birthday, String address, String idnumber) {
        this.name = name;
        this.sex = sex;
        this.nation = nation;
        this.birthday = birthday;
        this.address = address;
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

    public String getAddress() {
        return address;
    }

    public String getIdnumber() {
        return idnumber;
    }
}
