/*
 * Paged request for choosing devices to distribute a profile to, filtered by search text,
 * platform, list type and business store id. After the request fields and the profile id are set,
 * setBasicDetails loads the profile's most recent collection id and the managed devices visible to
 * the inherited customer id. getProfileType always returns 1, whatever state the object holds.
 */
package com.me.mdm.server.device.api.model;

import com.adventnet.sym.server.mdm.config.ProfileHandler;
import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.dmj.core.paging.model.Pagination;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceDistributionModel extends Pagination {
    @JsonProperty("search")
    private String search;

    @JsonProperty("platform")
    private String platform;
    /**
     * Defaults to false, so it is never null unless a caller sets it to null.
     */
    @JsonProperty("select_all")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Boolean selectAll = false;

    /**
     * Holds -1 only while setListType has not been called, because the setter stores 1 in place of
     * -1.
     */
    @JsonProperty("list_type")
    private Integer listType = -1;
    
    /**
     * Defaults to -1 rather than null, so the key is always present unless set to null.
     */
    @JsonProperty("businessstore_id")
    private Long businessStoreId = -1L;


    /**
     * These three fields have no explicit JSON names and are filled by setBasicDetails or by
     * callers rather than taken from the request keys above.
     */
    private Long profileId;
    private Long collectionId;
    public List managedDeviceList;

    public List getManagedDeviceList() {
        return managedDeviceList;
    }

    public void setManagedDeviceList(List managedDeviceList) {
        this.managedDeviceList = managedDeviceList;
    }

    /**
     * Fixed at 1 and does not read any field.
     */
    public Integer getProfileType() {
        return 1;
    }

    public void setProfileId(Long profileId) {
        this.profileId = profileId;
    }

    public void setCollectionId(Long collectionId) {
        this.collectionId = collectionId;
    }

    public Long getProfileId() {
        return profileId;
    }

    public Long getCollectionId() {
        return collectionId;
    }

    public String getSearch() {
        return search;
    }

    public String getPlatform() {
        return platform;
    }

    public Integer getListType() {
        return listType;
    }

    public Long getBusinessStoreId() {
        return businessStoreId;
    }

    public Boolean getSelectAll() {
        return selectAll;
    }

    public void setSearch(String search) {
        this.search = search;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setSelectAll(Boolean selectAll) {
        this.selectAll = selectAll;
    }

    // -1 falls back to the default list type
    public void setListType(Integer listType) {
        // For example, an argument of -1 stores 1 and an argument of 3 stores 3; a null argument
        // throws NullPointerException when it is unboxed for the comparison.
        this.listType = listType == -1 ? 1 : listType;
    }

    public void setBusinessStoreId(Long businessStoreId) {
        this.businessStoreId = businessStoreId;
    }

    /**
     * Needs profileId to be set first, since it is passed to the collection lookup. If that lookup
     * throws, neither field is updated; if the device lookup throws, the collection id has already
     * been stored.
     */
    public void setBasicDetails() throws Exception {
        this.setCollectionId(ProfileHandler.getRecentProfileCollectionID(getProfileId()));
        this.setManagedDeviceList(ManagedDeviceHandler.getInstance().getManagedDevicesListForLoggedUser(this.getCustomerId()));
    }
}
