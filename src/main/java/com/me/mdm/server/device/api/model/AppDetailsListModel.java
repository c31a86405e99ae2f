/*
 * Response wrapper for a list of app details, together with metadata, a delta token and paging
 * data. Any of the four parts left null is omitted from the JSON, so callers set only the parts a
 * given response uses.
 */
package com.me.mdm.server.device.api.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.dmj.core.paging.model.PagingResponse;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class AppDetailsListModel {
    @JsonProperty("apps")
    private List<AppDetailsModel> apps;
    /**
     * Has no explicit JSON name, so Jackson names it after the getter, giving "metadata"; paging
     * below follows the same rule.
     */
    private MetaDataModel metadata;
    /**
     * The key uses a hyphen, unlike the underscore keys used elsewhere in these models.
     */
    @JsonProperty("delta-token")
    private String deltaToken;
    private PagingResponse paging;

    public AppDetailsListModel(){

    }

    public void setApps(List<AppDetailsModel> apps) {
        this.apps = apps;
    }

    public List<AppDetailsModel> getApps() {
        return apps;
    }

    public MetaDataModel getMetadata() {
        return metadata;
    }

    public void setMetadata(MetaDataModel metadata) {
        this.metadata = metadata;
    }

    public String getDeltaToken() {
        return deltaToken;
    }

    public void setDeltaToken(String deltaToken) {
        this.deltaToken = deltaToken;
    }

    public PagingResponse getPaging() {
        return paging;
    }

    public void setPaging(PagingResponse paging) {
        this.paging = paging;
    }
}
