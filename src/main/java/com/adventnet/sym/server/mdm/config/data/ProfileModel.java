/*
 * Holds one configuration profile as exchanged over the API. Jackson binds it to and from
 * snake_case JSON keys, ignores unknown keys, matches keys case-insensitively and omits null
 * values on output. Several accessors do more than store a value. The timestamps fall back to the
 * moment the object was built, and their one-argument setters drop values unless a feature flag is
 * on. The security type is forced for some platforms, and profile names are truncated and cleaned
 * on the way in. For a few profile types the payload identifier is generated on each read rather
 * than stored.
 */
package com.adventnet.sym.server.mdm.config.data;

import com.adventnet.sym.server.mdm.config.ProfileUtil;
import com.adventnet.sym.server.mdm.util.MDMStringUtils;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.dmj.core.BaseAPIModel;
import com.me.mdm.server.profiles.MDMProfileConstants;
import com.me.mdm.server.util.MDMFeatureParamsHandler;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonFormat(with = JsonFormat.Feature.ACCEPT_CASE_INSENSITIVE_PROPERTIES)
public class ProfileModel extends BaseAPIModel {

    /**
     * Platform type values for which setSecurityType replaces any given value with the
     * remove-restricted constant. It is checked against platformType, so the platform must be set
     * before the security type.
     */
    @JsonIgnore
    final List securityTypeRemoveRestrictedList = Arrays.asList(new Integer[]{1, 6, 7});
    /**
     * Profile type values for which getProfileIdentifier returns "--" and
     * getProfilePayloadIdentifier builds an identifier instead of returning the stored one.
     */
    @JsonIgnore
    final List profilePayloadIgnoredList = Arrays.asList(new Integer[]{12, 9, 1});
    @JsonProperty("profile_id")
    private Long profileId;
    @JsonProperty("profile_name")
    private String profileName;
    @JsonProperty("profile_description")
    private String profileDescription;
    @JsonProperty("created_by")
    private Long createdBy;
    @JsonProperty("last_modified_by")
    private Long lastModifiedBy;
    @JsonProperty("platform_type")
    private Integer platformType;
    /**
     * Primitive boolean defaulting to false, so setSharedForCustomers(null) throws
     * NullPointerException when unboxing.
     */
    @JsonProperty("is_for_all_customers")
    private boolean sharedForCustomers = Boolean.FALSE;
    @JsonProperty("creation_time")
    private Long creationTime;
    @JsonProperty("last_modified_time")
    private Long lastModifiedTime;
    @JsonProperty("profile_payload_identifier")
    private String profilePayloadIdentifier;
    @JsonProperty("management_type")
    private Integer managementType;
    /**
     * Defaults to 0 when the input omits scope; an explicit null passed to setScope replaces it
     * with null.
     */
    @JsonProperty("scope")
    private Integer scope = 0;
    @JsonProperty("profile_type")
    private Integer profileType;
    @JsonProperty("customer_id")
    private Long customerId;
    @JsonProperty("is_moved_to_trash")
    private boolean movedToTrash = Boolean.FALSE;
    @JsonProperty("security_type")
    private Integer securityType;
    @JsonProperty("profile_shared_scope")
    private Integer profileSharedScope;
    /**
     * Captured once when the object is constructed and used as the fallback for both creation and
     * last-modified time, so an object with neither set reports the same instant for both.
     */
    private Long profileOperationInitiationTime = System.currentTimeMillis();
    @JsonIgnore
    private String profileIdentifier;

    public Integer getProfileType() {
        return profileType;
    }

    public void setProfileType(Integer profileType) {
        this.profileType = profileType;
    }

    public Long getProfileId() {
        return profileId;
    }

    public void setProfileId(Long profileId) {
        this.profileId = profileId;
    }

    /**
     * Returns the stored value if one was set, otherwise the construction instant, so the result
     * is never null.
     */
    public Long getCreationTime() {
        if (creationTime != null) {
            return creationTime;
        }
        return profileOperationInitiationTime;
    }

    /**
     * Jackson binds creation_time through this one-argument setter, so incoming values are dropped
     * unless the MigrationTarget feature flag is enabled; the getter then falls back to the
     * construction instant.
     */
    public void setCreationTime(Long creationTime) {
        if (MDMFeatureParamsHandler.getInstance().isFeatureEnabled("MigrationTarget")) {
            this.creationTime = creationTime;
        }
    }

    /**
     * Sets the creation time only when rendering details.
     *
     * @param creationTime
     */
    public void setCreationTime(Long creationTime, Boolean isRenderingDetails) {
        // isRenderingDetails is unboxed here, so passing null throws NullPointerException; false
        // leaves the field unchanged.
        if (isRenderingDetails) {
            this.creationTime = creationTime;
        }
    }

    public Long getLastModifiedTime() {
        if (lastModifiedTime != null) {
            return lastModifiedTime;
        }
        return profileOperationInitiationTime;
    }

    public void setLastModifiedTime(Long lastModifiedTime) {
        // Same flag rule as setCreationTime: without MigrationTarget enabled the value is
        // discarded.
        if (MDMFeatureParamsHandler.getInstance().isFeatureEnabled("MigrationTarget")) {
            this.lastModifiedTime = lastModifiedTime;
        }
    }

    /**
     * Sets the last modified time only when rendering details.
     *
     * @param lastModifiedTime
     */
    public void setLastModifiedTime(Long lastModifiedTime, Boolean isRenderingDetails) {
        // A null flag throws NullPointerException on unboxing; false keeps the previous value.
        if (isRenderingDetails) {
            this.lastModifiedTime = lastModifiedTime;
        }
    }

    @Deprecated
    public String getProfileIdentifier() {
        // The result comes from profileName; the profileIdentifier field written by
        // setProfileIdentifier is not consulted. Example: type 12 gives "--", while any other type
        // or a null type gives the name.
        if (getProfileType() != null && profilePayloadIgnoredList.contains(getProfileType())) {
            return "--";
        }
        return profileName;
    }

    public void setProfileIdentifier(String profileIdentifier) {
        this.profileIdentifier = profileIdentifier;
    }

    private boolean isProfilePayloadConstructionIgnoredType(int profileType) {
        return profilePayloadIgnoredList.contains(profileType);
    }

    @JsonIgnore
    public String getProfilePayloadIdentifier() {
        if (getProfileType() != null && this.isProfilePayloadConstructionIgnoredType(getProfileType())) {
            // For the listed types, the stored identifier is returned only when one of the two
            // feature flags is on and the field is non-null; otherwise a fresh identifier is
            // built.
            if (MDMFeatureParamsHandler.getInstance().isFeatureEnabled("MigrationTarget") || MDMFeatureParamsHandler.getInstance().isFeatureEnabled("SyncConfigurationsForAllCustomers")) {
                if (profilePayloadIdentifier != null) {
                    return profilePayloadIdentifier;
                }
            }
            // A new random UUID is drawn on each call, so two reads give different strings; read
            // once and keep the value if it must stay stable. Example: the name "Wi-Fi #2" yields
            // com.mdm.<uuid>.WiFi2. The profile name must be set, or this throws
            // NullPointerException.
            return "com.mdm." + UUID.randomUUID() + "." + getProfileName().replaceAll("[^a-zA-Z0-9]", "");
        }
        // For other types, or a null type, the stored value is returned as is and may be null.
        return profilePayloadIdentifier;
    }

    public void setProfilePayloadIdentifier(String profilePayloadIdentifier) {
        this.profilePayloadIdentifier = profilePayloadIdentifier;
    }

    /**
     * @return 1 if the profile is shared for customers, otherwise 0
     */
    public Integer getProfileSharedScope(){
        return sharedForCustomers ? 1 : 0;
    }

    public void setProfileSharedScope(Integer profileSharedScope){
        this.profileSharedScope=profileSharedScope;
    }

    public Boolean isSharedForCustomers() {
        return sharedForCustomers;
    }

    public void setSharedForCustomers(Boolean sharedForCustomers) {
        this.sharedForCustomers = sharedForCustomers;
    }

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        // Truncation to 100 characters runs before the special-character replacement, so the limit
        // applies to the raw input.
        String pName = MDMStringUtils.trimStringLenght(profileName, 100);
        this.profileName =  ProfileUtil.getInstance().replaceSplCharsInProfileName(pName);
    }

    public String getProfileDescription() {
        return profileDescription;
    }

    public void setProfileDescription(String profileDescription) {
        this.profileDescription = profileDescription;
    }

    public Long getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(Long createdBy) {
        this.createdBy = createdBy;
    }

    public Long getLastModifiedBy() {
        return lastModifiedBy;
    }

    public void setLastModifiedBy(Long lastModifiedBy) {
        this.lastModifiedBy = lastModifiedBy;
    }

    public Integer getPlatformType() {
        return platformType;
    }

    public void setPlatformType(Integer platformType) {
        this.platformType = platformType;
    }

    public Integer getManagementType() {
        return managementType;
    }

    public void setManagementType(Integer managementType) {
        this.managementType = managementType;
    }

    public Integer getSecurityType() {
        return securityType;
    }

    public void setSecurityType(Integer securityType) {
        // Checks the current platformType: for 1, 6 or 7 the argument is ignored and the constant
        // is stored, while any other value or a null platform keeps the argument. Example:
        // platform 6 with argument 2 stores the constant.
        if(securityTypeRemoveRestrictedList.contains(platformType)){
            this.securityType = MDMProfileConstants.PROFILE_SECURITY_TYPE_REMOVE_RESTICTED;
        }else {
            this.securityType = securityType;
        }
    }

    public Integer getScope() {
        return scope;
    }

    public void setScope(Integer scope) {
        this.scope = scope;
    }

    public boolean isMovedToTrash() {
        return movedToTrash;
    }

    public void setMovedToTrash(boolean movedToTrash) {
        this.movedToTrash = movedToTrash;
    }

    public JSONObject toJSONObject() {
        // Parses the text from toString, so that text must be a JSON object or org.json throws
        // JSONException.
        JSONObject profileObject = new JSONObject(toString());
        return profileObject;
    }

    /**
     * Returns the base model's customer id, falling back to this
     * model's own customer id when the base has none.
     *
     * @return the customer id
     */
    @Override
    public Long getCustomerId() {
        if (super.getCustomerId() == null) {
            return customerId;
        }
        return super.getCustomerId();
    }

    @Override
    public void setCustomerId(Long customerId) {
        // Writes only this class's field; if the base model already holds a customer id,
        // getCustomerId keeps returning that one instead.
        this.customerId = customerId;
    }

    @Override
    public boolean equals(Object o) {
        // The argument is cast without a type check, so a non-ProfileModel argument throws
        // ClassCastException, and a null argument throws NullPointerException on the next line.
        ProfileModel other = (ProfileModel) o;
        Long pID1 = ((ProfileModel) o).getProfileId();
        Long pID2 = this.getProfileId();
        // If either id is null the result is false, even when an object is compared with itself.
        if (pID1 != null && pID2 != null) {
            if (pID1.equals(pID2)) {
                return true;
            } else if(this.getProfileName().equals(other.getProfileName()) && this.getCustomerId().equals(other.getCustomerId()) && this.getPlatformType().equals(other.getPlatformType())){
                return true;
            }else {
                return false;
            }
        } else {
            return false;
        }
    }



}
