/*
 * Holds a customer ID, an enrollment request ID and a template token for a request, each null
 * until set, with plain getters and setters.
 */
package com.me.mdm.googlemgmt.Model;

public class AdditionalDataModel {

    Long customerID;
    Long enrollmentRequestID;
    String templateToken;

    public Long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(Long customerID) {
        this.customerID = customerID;
    }

    public Long getEnrollmentRequestID() {
        return enrollmentRequestID;
    }

    public void setEnrollmentRequestID(Long enrollmentRequestID) {
        this.enrollmentRequestID = enrollmentRequestID;
    }

    public String getTemplateToken() {
        return templateToken;
    }

    public void setTemplateToken(String templateToken) {
        this.templateToken = templateToken;
    }
}
