// Stand-in for the maker's agent framework: what a published agent package is.
package com.manageengine.meagent.util;

public class MEApplicationMetadata {

    private String applicationVersion;
    private String applicationChecksum;
    private String applicationPublishUrl;
    private String applicationTag;

    public String getApplicationVersion() {
        return applicationVersion;
    }

    public void setApplicationVersion(String applicationVersion) {
        this.applicationVersion = applicationVersion;
    }

    public String getApplicationChecksum() {
        return applicationChecksum;
    }

    public void setApplicationChecksum(String applicationChecksum) {
        this.applicationChecksum = applicationChecksum;
    }

    public String getApplicationPublishUrl() {
        return applicationPublishUrl;
    }

    public void setApplicationPublishUrl(String applicationPublishUrl) {
        this.applicationPublishUrl = applicationPublishUrl;
    }

    public String getApplicationTag() {
        return applicationTag;
    }

    public void setApplicationTag(String applicationTag) {
        this.applicationTag = applicationTag;
    }
}
