/* Stand-in for the Intsig ID card recognizer's back-side result (the SDK is not served by any registry). */
package com.intsig.icrecog.sdk;

public class BackIDCardEntity {
    private final String issueauthority;
    private final String validity;

    public BackIDCardEntity(String issueauthority, String validity) {
        this.issueauthority = issueauthority;
        this.validity = validity;
    }

    public String getIssueauthority() {
        return issueauthority;
    }

    public String getValidity() {
        return validity;
    }
}
