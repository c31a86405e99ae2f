/*
 * Groups the request bodies for enrollment-request operations: create, fetch by id, bulk resend
 * and bulk delete. Each is a nested class extending BaseAPIModel, which supplies setCustomerId.
 * Several getters of the create model fill in a default and write it back into the field, so
 * reading a value can change the model. The bulk models start with an empty id array, so a body
 * without enrollment_request_ids yields zero ids rather than null.
 */
package com.me.mdm.server.enrollment.api.model.invite;

import com.adventnet.sym.server.mdm.util.MDMStringUtils;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.dmj.core.BaseAPIModel;

public class EnrollmentRequestModel {

    /**
     * Body for creating an enrollment request; the JsonProperty names bind JSON keys straight to
     * these fields, and the camelCase setters serve code that builds the model directly.
     */
    public static class CreateEnrollmentRequestModel extends BaseAPIModel {
        @JsonProperty("user_name")
        String user_name;

        @JsonProperty("email_id")
        String email_id;

        @JsonProperty("managed_user_id")
        Long managedUserId;

        @JsonProperty("owned_by")
        Integer owned_by;

        @JsonProperty("platform_type")
        Integer platform_type;

        /**
         * Stored but never read back here, because getByAdmin derives its answer from send_email
         * and send_sms instead.
         */
        @Deprecated
        @JsonProperty("by_admin")
        Boolean by_admin = Boolean.FALSE;

        @JsonProperty("domain_name")
        String domain_name;

        @JsonProperty("group_id")
        Long group_id;

        @JsonProperty("is_azure")
        Boolean is_azure = Boolean.FALSE;

        @JsonProperty("send_email")
        Boolean send_email = Boolean.FALSE;

        @JsonProperty("send_sms")
        Boolean send_sms = Boolean.FALSE;

        @JsonProperty("phone_number")
        String phone_number = "";

        @JsonProperty("knox_container")
        Boolean knox_container = Boolean.FALSE;

        /**
         * -1 is the value kept when the request names no template type.
         */
        @JsonProperty("template_type")
        Integer template_type = -1;

        @Override
        public void setUserName(String user_name) {
            this.user_name = user_name;
        }

        public void setEmailAddress(String email_id) {
            this.email_id = email_id;
        }

        public void setOwnedBy(Integer owned_by) {
            this.owned_by = owned_by;
        }

        public void setPlatformType(Integer platform_type) {
            this.platform_type = platform_type;
        }

        public void setByAdmin(Boolean by_admin) {
            this.by_admin = by_admin;
        }

        public void setDomainName(String domain_name) {
            this.domain_name = domain_name;
        }

        public void setGroupId(Long group_id) {
            this.group_id = group_id;
        }

        public void setIsAzure(Boolean is_azure) {
            this.is_azure = is_azure;
        }

        public void setSendEmail(Boolean send_email) {
            this.send_email = send_email;
        }

        public void setSendSMS(Boolean send_sms) {
            this.send_sms = send_sms;
        }

        public void setPhoneNumber(String phone_number) {
            this.phone_number = phone_number;
        }

        public void setKnoxContainer(Boolean knox_container) {
            this.knox_container = knox_container;
        }

        public void setTemplateType(Integer template_type) {
            this.template_type = template_type;
        }

        public void setManagedUserId(Long managedUserId) {
            this.managedUserId = managedUserId;
        }

        @Override
        public String getUserName() {
            return this.user_name;
        }

        /**
         * Replaces a null address with the empty string and stores it, so later reads also see the
         * empty string.
         */
        public String getEmailAddress() {
            if(this.email_id == null) {
                this.email_id = "";
            }
            return this.email_id;
        }

        /**
         * A missing owner falls back to 2, written into the field on the first read.
         */
        public Integer getOwnedBy() {
            if(this.owned_by == null) {
                this.owned_by = 2;
            }
            return this.owned_by;
        }

        public Integer getPlatformType() {
            return this.platform_type;
        }

        /**
         * True only when neither channel is requested: send_email=false with send_sms=false gives
         * true, and either flag set gives false. A null set through the setters fails here when
         * unboxed.
         */
        public Boolean getByAdmin() {
            return !send_email && !send_sms;
        }

        /**
         * When MDMStringUtils.isEmpty reports the name empty, MDM is stored into the field and
         * returned from then on.
         */
        public String getDomainName() {
            if(MDMStringUtils.isEmpty(domain_name)) {
                domain_name = "MDM";
            }
            return this.domain_name;
        }

        public Long getGroupId() {
            return this.group_id;
        }

        public Boolean getIsAzure() {
            return this.is_azure;
        }

        public Boolean getSendEmail() {
            return this.send_email;
        }

        public Boolean getSendSMS() {
            return this.send_sms;
        }

        public String getPhoneNumber() { return this.phone_number; }

        public Boolean getKnoxContainer() {
            return this.knox_container;
        }

        public Integer getTemplateType() {
            return this.template_type;
        }

        public Long getManagedUserId() {return this.managedUserId;}
    }

    /**
     * Carries the enrollment request id together with the customer id from BaseAPIModel; the
     * two-argument constructor sets both for lookups made in code.
     */
    public static class GetEnrollmentRequestModel extends BaseAPIModel {
        Long erid;

        public GetEnrollmentRequestModel() {
        }

        public GetEnrollmentRequestModel(Long erid, Long customerId) {
            this.erid = erid;
            this.setCustomerId(customerId);
        }

        public void setErid(Long erid) {
            this.erid = erid;
        }

        public Long getErid() {
            return erid;
        }
    }

    /**
     * Both channel flags default to false when the body leaves them out.
     */
    public static class ResendEnrollmentRequestBulkModel extends BaseAPIModel {

        @JsonProperty("enrollment_request_ids")
        Long[] eridArr = new Long[0];

        @JsonProperty("send_sms")
        Boolean sendSMS = Boolean.FALSE;
        @JsonProperty("send_email")
        Boolean sendEmail = Boolean.FALSE;

        /**
         * Wraps one id in a one-element array and delegates, so single and bulk resends share the
         * same shape.
         */
        public ResendEnrollmentRequestBulkModel(Long erid, Long customerId) {
            this(new Long[]{erid}, customerId);
        }

        /**
         * Replaces the empty default with the given array as passed, so a null argument leaves
         * eridArr null.
         */
        public ResendEnrollmentRequestBulkModel(Long[] eridArray, Long customerId) {
            this.eridArr = eridArray;
            this.setCustomerId(customerId);
        }

        public ResendEnrollmentRequestBulkModel() {
        }

        public void setEridArray(Long[] eridArr) {
            this.eridArr = eridArr;
        }

        public Long[] getEridArray() {
            return this.eridArr;
        }

        public void setSendSMS(Boolean sendSMS) {
            this.sendSMS = sendSMS;
        }

        public void setSendEmail(Boolean sendEmail) {
            this.sendEmail = sendEmail;
        }

        public Boolean getSendSMS() {
            return this.sendSMS;
        }

        public Boolean getSendEmail() {
            return this.sendEmail;
        }
    }

    /**
     * Holds only the ids to delete; the customer id comes from BaseAPIModel.
     */
    public static class DeleteEnrollmentRequestBulkModel extends BaseAPIModel {
        @JsonProperty("enrollment_request_ids")
        private Long[] eridArr = new Long[0];

        public DeleteEnrollmentRequestBulkModel() {
        }

        public void setEridArray(Long[] eridArr) {
            this.eridArr = eridArr;
        }

        public Long[] getEridArray() {
            return this.eridArr;
        }
    }
}
