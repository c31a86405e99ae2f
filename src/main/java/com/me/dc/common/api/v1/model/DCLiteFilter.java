package com.me.dc.common.api.v1.model;

import java.util.List;

/**
 * A filter a page offers on its view: the parameter it sets, its name, the name the page shows, and
 * its values, either as one list or in groups. A filter that cannot be read has only its name.
 */
public class DCLiteFilter {

    private String key;
    private String name;
    private String displayName;
    private List<? extends DCLiteFilterValue> values;
    private List<DCLiteFilterGroup> filterGroups;

    public DCLiteFilter(String name) {
        this.name = name;
    }

    public DCLiteFilter(String key, String name, String displayName, List<? extends DCLiteFilterValue> values) {
        this.key = key;
        this.name = name;
        this.displayName = displayName;
        this.values = values;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public List<? extends DCLiteFilterValue> getValues() {
        return values;
    }

    public List<DCLiteFilterGroup> getFilterGroups() {
        return filterGroups;
    }

    public void setFilterGroups(List<DCLiteFilterGroup> filterGroups) {
        this.filterGroups = filterGroups;
    }
}
