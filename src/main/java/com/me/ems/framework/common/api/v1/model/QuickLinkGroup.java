package com.me.ems.framework.common.api.v1.model;

import java.util.List;
import java.util.Map;

/**
 * One group of a page's quick links: the group's display name and its links, each a map of
 * "displayName" and "url".
 */
public class QuickLinkGroup {

    private String groupName;
    private List<Map<String, Object>> links;

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public List<Map<String, Object>> getLinks() {
        return links;
    }

    public void setLinks(List<Map<String, Object>> links) {
        this.links = links;
    }
}
