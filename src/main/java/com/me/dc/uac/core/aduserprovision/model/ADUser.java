/*
 * Carries one user's resource, login and role ids, email, domain, name, GUIDs and an integer
 * operation code, set through chained setters that each return the same instance. Email, name and
 * domain are stored lowercased, so equality ignores case for them. A second ADUser can be attached
 * to carry new details for the same user. Equality and hashing cover only some of the fields.
 */
package com.me.dc.uac.core.aduserprovision.model;

import java.util.Objects;

public class ADUser {
    private Long userId;
    private Long loginId;
    private Long resourceId;
    private String emailId;
    private String domain;
    private String objGUID;
    private String groupGUID;
    private Long roleId;
    private String name;
    private Integer operation;
    /**
     * A separate ADUser holding replacement values; toString prints it, but equals and hashCode
     * ignore it.
     */
    private ADUser newADUserDetails;
    private String description;
    private int addedType;

    public Long getResourceId() {
        return resourceId;
    }

    public ADUser setResourceId(Long resourceId) {
        this.resourceId = resourceId;
        return this;
    }

    public Long getUserId() {
        return userId;
    }

    public ADUser setUserId(Long userId) {
        this.userId = userId;
        return this;
    }

    public Long getLoginId() {
        return loginId;
    }

    public ADUser setLoginId(Long loginId) {
        this.loginId = loginId;
        return this;
    }

    public String getEmailId() {
        return emailId;
    }

    public ADUser setEmailId(String emailId) {
        this.emailId = emailId.toLowerCase();
        return this;
    }

    public ADUser getNewADUserDetails() {
        return newADUserDetails;
    }

    public ADUser setNewADUserDetails(ADUser newADUserDetails) {
        this.newADUserDetails = newADUserDetails;
        return this;
    }

    public Long getRoleId() {
        return roleId;
    }

    public ADUser setRoleId(Long roleId) {
        this.roleId = roleId;
        return this;
    }

    public String getName() {
        return name;
    }

    public ADUser setName(String name) {
        // Same rule as the email: the value is stored lowercased, and a null argument is not
        // accepted.
        this.name = name.toLowerCase();
        return this;
    }

    public String getDomain() {
        return domain;
    }

    public ADUser setDomain(String domain) {
        // Domain is lowercased too, so the domain comparison in equals ignores case.
        this.domain = domain.toLowerCase();
        return this;
    }

    public String getObjGUID() {
        return objGUID;
    }

    public ADUser setObjGUID(String objGUID) {
        this.objGUID = objGUID;
        return this;
    }

    public String getGroupGUID() {
        return groupGUID;
    }

    public ADUser setGroupGUID(String groupGUID) {
        this.groupGUID = groupGUID;
        return this;
    }

    public Integer getOperation() {
        return operation;
    }

    public ADUser setOperation(Integer operation) {
        this.operation = operation;
        return this;
    }

    public int getAddedType() {
        return addedType;
    }

    public ADUser setAddedType(int addedType) {
        this.addedType = addedType;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public ADUser setDescription(String description) {
        this.description = description;
        return this;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof ADUser)) return false;
        ADUser that = (ADUser) object;
        // userId, loginId, description, addedType and newADUserDetails are not compared, so two
        // users that differ only in those fields count as equal.
        return Objects.equals(resourceId, that.resourceId) &&
                Objects.equals(emailId, that.emailId) &&
                Objects.equals(this.domain, that.domain) &&
                Objects.equals(this.objGUID, that.objGUID) &&
                Objects.equals(this.groupGUID, that.groupGUID) &&
                Objects.equals(this.roleId, that.roleId) &&
                Objects.equals(this.name, that.name) &&
                Objects.equals(this.operation, that.operation);
    }

    /**
     * Hashing a subset of the fields that equals compares keeps equal objects on equal hashes, and
     * changing operation after a user is put in a HashSet leaves its hash unchanged.
     */
    @Override
    public int hashCode() {
        // operation is left out: callers set it after adding the user to an Operation bucket.
        return Objects.hash(resourceId, emailId, domain, objGUID, groupGUID, roleId, name);
    }

    @Override
    public String toString() {
        // groupGUID, userId, loginId and description are left out of the text, while the attached
        // newADUserDetails is printed through its own toString.
        return "User{" +
                "id=" + resourceId +
                ", emailId='" + emailId + '\'' +
                ", domain='" + domain + '\'' +
                ", objGUID='" + objGUID + '\'' +
                ", roleId=" + roleId +
                ", name='" + name + '\'' +
                ", operation=" + operation +
                ", newAdUserDetails=" + newADUserDetails +
                ", addedType=" + addedType +
                '}';
    }


    /**
     * Groups two string key constants; nothing in this class reads them.
     */
    public static class DescriptionI18N {

        public static final String LICENSE_LIMIT_REACHED = "desktopcentral.admin.license_limit_exceed";

        public static final String CANNOT_REMOVE_MANUALLY_ADDED_USER = "desktopcentral.admin.cannot_remove_manually_added_user";
    }
}
