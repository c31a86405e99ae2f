/*
 * Holds the detail view of a configuration profile for the API, extending ProfileModel with device
 * and group counts, status, version, author names, payload list and collection id. Callers fill
 * the fields through plain setters, then Jackson writes them out under the snake_case names in the
 * annotations. The one computed value is the role flag, set by setUserInRole from a feature flag
 * and the current login. toJSONObject turns the object into an org.json object by parsing its
 * toString text.
 */
package com.me.mdm.api.model;

import com.adventnet.sym.server.mdm.config.data.ProfileModel;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.mdm.server.util.MDMFeatureParamsHandler;

import java.util.List;

import org.json.JSONObject;

/**
 * NON_NULL drops any field still null from the output, so counts or a role flag never set are
 * absent rather than null. ignoreUnknown lets incoming JSON carry extra keys without failing.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProfileDetailsModel extends ProfileModel {

    @JsonProperty("profile_associated_devices_count")
    private Integer profileAssociatedDeviceCount;
    @JsonProperty("profile_to_update_devices_count")
    private Integer profileUpdateDeviceCount;
    @JsonProperty("profile_associated_groups_count")
    private Integer profileAssociatedGroupCount;
    @JsonProperty("is_user_in_role")
    private Boolean isUserInRole;
    /**
     * Has no JsonProperty, so Jackson names it from its getter and setter.
     */
    private String include;
    /**
     * A raw List with no element type, written under "payloads" even though the accessors say
     * payload.
     */
    @JsonProperty("payloads")
    private List payload;
    @JsonProperty("collection_id")
    private Long collectionId;
    @JsonProperty("profile_status")
    private String profileStatus;
    @JsonProperty("profile_status_id")
    private Integer profileStatusId;
    @JsonProperty("profile_version")
    private Integer profileVersion;
    @JsonProperty("last_modified_by_user")
    private String lastModifiedByUser;
    @JsonProperty("created_by_user")
    private String createdByUser;
    @JsonProperty("profile_payload_identifier")
    private String profilePayloadIdentifier;

    public Boolean getUserInRole() {
        return isUserInRole;
    }

    /**
     * Takes no argument and computes the value itself. With the SyncConfigurationsForAllCustomers
     * feature on, the flag is whether the current login ID is in the admin role; with it off, the
     * flag is always TRUE. Until this runs the field stays null and NON_NULL drops it from output.
     * Exceptions from the feature or role lookups propagate to the caller.
     */
    public void setUserInRole() throws Exception{
        if(MDMFeatureParamsHandler.getInstance().isFeatureEnabled("SyncConfigurationsForAllCustomers")) {
            Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            isUserInRole = DMUserHandler.isUserInAdminRole(loginID);
        }
        else{
            isUserInRole = Boolean.TRUE;
        }
    }

    public Long getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(Long collectionId) {
        this.collectionId = collectionId;
    }

    public String getProfileStatus() {
        return profileStatus;
    }

    public void setProfileStatus(String profileStatus) {
        this.profileStatus = profileStatus;
    }

    public Integer getProfileStatusId() {
        return profileStatusId;
    }

    public void setProfileStatusId(Integer profileStatusId) {
        this.profileStatusId = profileStatusId;
    }

    public Integer getProfileVersion() {
        return profileVersion;
    }

    public void setProfileVersion(Integer profileVersion) {
        this.profileVersion = profileVersion;
    }

    public String getLastModifiedByUser() {
        return lastModifiedByUser;
    }

    public void setLastModifiedByUser(String lastModifiedByUser) {
        this.lastModifiedByUser = lastModifiedByUser;
    }

    public String getCreatedByUser() {
        return createdByUser;
    }

    public void setCreatedByUser(String createdByUser) {
        this.createdByUser = createdByUser;
    }

    @Override
    public String getProfilePayloadIdentifier() {
        return profilePayloadIdentifier;
    }

    /**
     * Overrides the ProfileModel accessors so the value lives in this class's own field and is
     * written under profile_payload_identifier.
     */
    @Override
    public void setProfilePayloadIdentifier(String profilePayloadIdentifier) {
        this.profilePayloadIdentifier = profilePayloadIdentifier;
    }

    public List getPayload() {
        return payload;
    }

    public void setPayload(List payload) {
        this.payload = payload;
    }

    public String getInclude() {
        return include;
    }

    public void setInclude(String include) {
        this.include = include;
    }

    public Integer getProfileAssociatedDeviceCount() {
        return profileAssociatedDeviceCount;
    }

    public void setProfileAssociatedDeviceCount(Integer profileAssociatedDeviceCount) {
        this.profileAssociatedDeviceCount = profileAssociatedDeviceCount;
    }

    public Integer getProfileUpdateDeviceCount() {
        return profileUpdateDeviceCount;
    }

    public void setProfileUpdateDeviceCount(Integer profileUpdateDeviceCount) {
        this.profileUpdateDeviceCount = profileUpdateDeviceCount;
    }

    public Integer getProfileAssociatedGroupCount() {
        return profileAssociatedGroupCount;
    }

    public void setProfileAssociatedGroupCount(Integer profileAssociatedGroupCount) {
        this.profileAssociatedGroupCount = profileAssociatedGroupCount;
    }

    /**
     * JSONObject(String) parses the toString text, so it throws a JSONException if that text is
     * not a valid JSON object.
     */
    @Override
    public JSONObject toJSONObject() {
        return new JSONObject(this.toString());
    }
}
