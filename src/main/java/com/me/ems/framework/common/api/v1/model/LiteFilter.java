package com.me.ems.framework.common.api.v1.model;

import java.util.List;

/**
 * A lite filter of a list view: its key, its name, its display name and the values it offers.
 */
public class LiteFilter {

    private final String key;
    private final String filterName;
    private final String displayName;
    private final List<LiteFilterValue> values;

    public LiteFilter(String key, String filterName, String displayName, List<LiteFilterValue> values) {
        this.key = key;
        this.filterName = filterName;
        this.displayName = displayName;
        this.values = values;
    }

    public String getKey() {
        return this.key;
    }

    public String getFilterName() {
        return this.filterName;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public List<LiteFilterValue> getValues() {
        return this.values;
    }
}
