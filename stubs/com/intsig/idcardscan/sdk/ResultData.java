/* Stand-in for the Intsig ID card live-scan SDK's result (the SDK is not served by any registry). */
package com.intsig.idcardscan.sdk;

/**
 * Holds ten fields unchanged; the IDCardScanSDK stub never builds one, since its recognize always
 * returns null.
 */
public class ResultData {
    private final boolean front;
    private final String name;
    private final String sex;
    private final String national;
    private final String birthday;
    private final String address;
    private final String id;
    private final String issueauthority;
    private final String validity;
    private final String trimImagePath;

    public ResultData(boolean front, String name, String sex, String national, String birthday, String address,
                      String id, String issueauthority, String validity, String trimImagePath) {
        this.front = front;
        this.name = name;
        this.sex = sex;
        this.national = national;
        this.birthday = birthday;
        this.address = address;
        this.id = id;
        this.issueauthority = issueauthority;
        this.validity = validity;
        this.trimImagePath = trimImagePath;
    }

    public boolean isFront() {
        return front;
    }

    public String getName() {
        return name;
    }

    public String getSex() {
        return sex;
    }

    public String getNational() {
        return national;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getAddress() {
        return address;
    }

    public String getId() {
        return id;
    }

    public String getIssueauthority() {
        return issueauthority;
    }

    public String getValidity() {
        return validity;
    }

    public String getTrimImagePath() {
        return trimImagePath;
    }
}
