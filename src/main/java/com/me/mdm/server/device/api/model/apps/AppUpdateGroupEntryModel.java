/*
 * Carries a request for the group entries of one app update policy: policy id, group type, a
 * select-all switch and a search term, plus inherited paging.
 */
package com.me.mdm.server.device.api.model.apps;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.dmj.core.paging.model.Pagination;

/**
 * Null fields are left out when written; selectAll is a primitive, so it is always written and
 * reads false when absent.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AppUpdateGroupEntryModel extends Pagination {
    @JsonProperty("app_update_policy_id")
    private Long profileId;
    @JsonProperty("group_type")
    private String groups;
    @JsonProperty("select_all")
    private boolean selectAll;
    @JsonProperty("search")
    private String searchField;

    public Long getProfileId() {
        return profileId;
    }

    public void setProfileId(Long id) {
        profileId = id;
    }

    public void setGroups(String groupType) {
        groups = groupType;
    }

    public String getGroups() {
        return groups;
    }

    public boolean isSelectAll() {
        return selectAll;
    }

    public String getSearchField() {
        return searchField;
    }
}
