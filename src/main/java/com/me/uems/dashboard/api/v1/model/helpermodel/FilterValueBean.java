package com.me.uems.dashboard.api.v1.model.helpermodel;

/**
 * A value of a card's filter.
 */
public class FilterValueBean {

    private Long filterValueID;
    private String valueDisplayKey;

    public Long getFilterValueID() {
        return this.filterValueID;
    }

    public void setFilterValueID(Long filterValueID) {
        this.filterValueID = filterValueID;
    }

    public String getValueDisplayKey() {
        return this.valueDisplayKey;
    }

    public void setValueDisplayKey(String valueDisplayKey) {
        this.valueDisplayKey = valueDisplayKey;
    }
}
