package com.me.uems.viewapi.util;

/**
 * One filter of a view API call: the CRColumns display name and category that pick the column,
 * the value (comma-separated for several) and the comparator, "equal" unless given.
 */
public class ViewAPIFilter {

    private final String displayname;
    private final String category;
    private final String value;
    private final String comparator;

    public ViewAPIFilter(String displayname, String category, String value) {
        this(displayname, category, value, "equal");
    }

    public ViewAPIFilter(String displayname, String category, String value, String comparator) {
        this.displayname = displayname;
        this.category = category;
        this.value = value;
        this.comparator = comparator;
    }

    public String getDisplayname() {
        return displayname;
    }

    public String getCategory() {
        return category;
    }

    public String getValue() {
        return value;
    }

    public String getcomparator() {
        return comparator;
    }
}
