/*
 * Holds the user fields sent in requests: client user id, email and managed Apple id. Jackson
 * leaves any null field out of the serialized JSON. The constructor is private, so instances come
 * from RequestUserModelBuilder. Equality and hash code both use all three fields, so equal models
 * hash alike.
 */
package com.adventnet.sym.server.mdm.apps.vpp;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Objects;

public class VPPV2RequestUserModel
{
    /**
     * NON_NULL keeps this key out of the JSON whenever the value is null, rather than writing it
     * as null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String clientUserId;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String email;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String managedAppleId;

    private VPPV2RequestUserModel(){}

    public String getClientUserId()
    {
        return clientUserId;
    }

    public String getEmail()
    {
        return email;
    }

    public String getManagedAppleId()
    {
        return managedAppleId;
    }

    public void setClientUserId(String clientUserId)
    {
        this.clientUserId = clientUserId;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setManagedAppleId(String managedAppleId) {
        this.managedAppleId = managedAppleId;
    }

    public static class RequestUserModelBuilder{

        /**
         * One model is created per builder, and setters write its fields directly.
         */
        private VPPV2RequestUserModel vppv2RequestUserModel = new VPPV2RequestUserModel();

        public RequestUserModelBuilder setClientUserId(String clientUserId)
        {
            vppv2RequestUserModel.clientUserId = clientUserId;
            return this;
        }

        public RequestUserModelBuilder setEmail(String email)
        {
            vppv2RequestUserModel.email = email;
            return this;
        }

        public RequestUserModelBuilder setManagedAppleId(String managedAppleId)
        {
            vppv2RequestUserModel.managedAppleId = managedAppleId;
            return this;
        }

        public VPPV2RequestUserModel build()
        {
            // Returns the same instance on every call, so builder calls made after build also
            // change a model that was already returned.
            return vppv2RequestUserModel;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        VPPV2RequestUserModel that = (VPPV2RequestUserModel) o;
        return Objects.equals(clientUserId, that.clientUserId) &&
            Objects.equals(email,that.email) &&
            Objects.equals(managedAppleId,that.managedAppleId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(clientUserId,email,managedAppleId);
    }
}
