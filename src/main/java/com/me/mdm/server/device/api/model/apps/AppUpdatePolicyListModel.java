/*
 * Wraps a page of app update policies with their paging info, metadata, groups and a delta token
 * for JSON output.
 */
package com.me.mdm.server.device.api.model.apps;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.dmj.core.paging.model.PagingResponse;
import com.me.mdm.server.device.api.model.MetaDataModel;

import java.util.List;

/**
 * Any part left unset stays null and is therefore omitted from the JSON, so a response carries
 * only the pieces a caller filled in.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AppUpdatePolicyListModel {
    /**
     * Without a JsonProperty name, Jackson names this and the next three fields after their
     * getters, for example appUpdatePolicyModels.
     */
    private List<AppUpdatePolicyModel> appUpdatePolicyModels;
    private PagingResponse paging;
    private MetaDataModel metadata;
    private List<AppUpdateGroupModel> groups;
    /**
     * Uses a hyphenated key, unlike the other fields.
     */
    @JsonProperty("delta-token")
    private String deltaToken;

    public List<AppUpdatePolicyModel> getAppUpdatePolicyModels() {
        return appUpdatePolicyModels;
    }

    public void setAppUpdatePolicyModels(List<AppUpdatePolicyModel> appUpdatePolicyModels) {
        this.appUpdatePolicyModels = appUpdatePolicyModels;
    }

    public PagingResponse getPaging() {
        return paging;
    }

    public void setPaging(PagingResponse paging) {
        this.paging = paging;
    }

    public MetaDataModel getMetadata() {
        return metadata;
    }

    public void setMetadata(MetaDataModel metadata) {
        this.metadata = metadata;
    }

    public List<AppUpdateGroupModel> getGroups() {
        return groups;
    }

    public void setGroups(List<AppUpdateGroupModel> groups) {
        this.groups = groups;
    }

    public String getDeltaToken() {
        return deltaToken;
    }

    public void setDeltaToken(String deltaToken) {
        this.deltaToken = deltaToken;
    }
}
