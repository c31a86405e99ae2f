package com.me.uems.dashboard.api.v1.model.helpermodel;

import java.util.ArrayList;

/**
 * The filter of a card: the filter, its values, and the value selected.
 */
public class FilterCardBean {

    private Long filterID;
    private String filterDisplayKey;
    private ArrayList<FilterValueBean> filterValues;
    private Long selectedValueId;
    private String filterValue;

    public Long getFilterID() {
        return this.filterID;
    }

    public void setFilterID(Long filterID) {
        this.filterID = filterID;
    }

    public String getFilterDisplayKey() {
        return this.filterDisplayKey;
    }

    public void setFilterDisplayKey(String filterDisplayKey) {
        this.filterDisplayKey = filterDisplayKey;
    }

    public ArrayList<FilterValueBean> getFilterValues() {
        return this.filterValues;
    }

    public void setFilterValues(ArrayList<FilterValueBean> filterValues) {
        this.filterValues = filterValues;
    }

    public Long getSelectedValueId() {
        return this.selectedValueId;
    }

    public void setSelectedValueId(Long selectedValueId) {
        this.selectedValueId = selectedValueId;
    }

    public String getFilterValue() {
        return this.filterValue;
    }

    public void setFilterValue(String filterValue) {
        this.filterValue = filterValue;
    }
}
