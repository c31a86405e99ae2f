/*
 * Holds app-list query filters (platform, business, paid and enterprise flags, package type),
 * mapped from lower-case JSON keys without separators, on top of the inherited paging fields.
 */
package com.me.mdm.server.device.api.model.apps;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.dmj.core.paging.model.Pagination;

public class AppModel extends Pagination {
    @JsonProperty("platform")
    private String platform;
    @JsonProperty("isbusinessapp")
    private String isBusinessApp;
    @JsonProperty("ispaidapp")
    private String isPaidApp;
    @JsonProperty("isenterpriseapp")
    private String isEnterpriseApp;
    @JsonProperty("packagetype")
    private Integer packageType = null;

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getPlatform() {
        return platform;
    }

    public String getIsBusinessApp() {
        return isBusinessApp;
    }

    public String getIsEnterpriseApp() {
        return isEnterpriseApp;
    }

    public String getIsPaidApp() {
        return isPaidApp;
    }

    public void setIsBusinessApp(String isBusinessApp) {
        this.isBusinessApp = isBusinessApp;
    }

    public void setIsEnterpriseApp(String isEnterpriseApp) {
        this.isEnterpriseApp = isEnterpriseApp;
    }

    public void setIsPaidApp(String isPaidApp) {
        this.isPaidApp = isPaidApp;
    }

    public Integer getPackageType() {
        return packageType;
    }

    public void setPackageType(Integer packageType) {
        this.packageType = packageType;
    }
}
