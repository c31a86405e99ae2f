/*
 * Carries the filters for a profile search, bound from snake_case JSON keys, on top of the paging
 * inherited through SearchAPIModel. Filters marked with SearchParam name the table and column they
 * apply to, each with comparator 0. The platform_type and include_trash filters carry no such
 * mapping. The include list is held in its own field here, starting empty, and the overridden
 * accessors use it instead of the parent's.
 */
package com.adventnet.sym.server.mdm.config.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.dmj.core.annotations.SearchParam;

import java.util.ArrayList;
import java.util.List;

public class ProfileSearch extends SearchAPIModel {

    /**
     * Kept as a string here, unlike the integer platform type on ProfileModel.
     */
    @JsonProperty("platform_type")
    private String platformType;

    @JsonProperty("profile_type")
    @SearchParam(value = "profileType", tableName = "Profile", columnName = "PROFILE_TYPE", comparator = 0)
    private Integer profileType;
    @JsonProperty("profile_status")
    @SearchParam(value = "profileStatus", tableName = "CollectionStatus", columnName = "PROFILE_COLLECTION_STATUS", comparator = 0)
    private Integer profileStatus;
    /**
     * Defaults to 0 when the request omits include_trash.
     */
    @JsonProperty("include_trash")
    private Integer includeTrash = 0;
    @JsonProperty("customer_id")
    @SearchParam(value = "customerId", tableName = "ProfileToCustomerRel", columnName = "CUSTOMER_ID", comparator = 0)
    private Long customerID;
    @JsonProperty("collection_id")
    @SearchParam(value = "collectionId", tableName = "Collection", columnName = "COLLECTION_ID", comparator = 0)
    private Long collectionID;

    @JsonProperty("version")
    @SearchParam(value = "version", tableName = "ProfileToCollection", columnName = "PROFILE_VERSION", comparator = 0)
    private Integer version;

    public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	/**
	 * Shadows the parent's include field. Because both accessors are overridden, the parent's
	 * field stays null and getInclude returns an empty list until it is set.
	 */
	private List include = new ArrayList<>();

    @Override
    public List getInclude(){
        return include;
    }

    @Override
    public void setInclude(List include ){
        this.include = include;
    }

    public Long getCollectionID() {
        return collectionID;
    }

    public void setCollectionID(Long collectionID) {
        this.collectionID = collectionID;
    }

    public Integer getProfileType() {
        return profileType;
    }

    public void setProfileType(Integer profileType) {
        this.profileType = profileType;
    }

    public Integer getProfileStatus() {
        return profileStatus;
    }

    public void setProfileStatus(Integer profileStatus) {
        this.profileStatus = profileStatus;
    }

    public Integer getIncludeTrash() {
        return includeTrash;
    }

    public void setIncludeTrash(Integer includeTrash) {
        this.includeTrash = includeTrash;
    }

    public String getPlatformType() {
        return platformType;
    }

    public void setPlatformType(String platformType) {
        this.platformType = platformType;
    }

    public Long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(Long customerID) {
        this.customerID = customerID;
    }
}
