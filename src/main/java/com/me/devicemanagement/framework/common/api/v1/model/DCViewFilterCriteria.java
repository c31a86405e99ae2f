/*
 * Maps one filter condition between a JSONObject and this bean, field by field. The static mapper
 * reads leniently: missing or null keys become null fields, and searchValue may be an array or a
 * single value but always ends as a list of strings. The instance mapper writes the fields back,
 * and toString prints its result.
 */
package com.me.devicemanagement.framework.common.api.v1.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One condition of a view filter: a report column (CRColumns.COLUMN_ID), a comparator such as
 * "equal", "like" or "between", an optional custom comparator, the search values and the logical
 * operator ("and"/"or") that joins it to the previous condition. JSON form:
 * {"columnID":1,"comparator":"equal","customComparator":null,"searchValue":["a"],"logicalOperator":"and"}
 */
public class DCViewFilterCriteria
{
    private Long columnID;
    private String comparator;
    private String customComparator;
    private List searchValue = new ArrayList();
    private String logicalOperator;

    public static DCViewFilterCriteria dcViewFilterCriteriaMapper(JSONObject json)
    {
        DCViewFilterCriteria criteria = new DCViewFilterCriteria();
        if (!json.isNull("columnID")) {
            // The value goes through its text, so both 5 and "5" give 5L, while "abc" or 1.5
            // throws NumberFormatException.
            criteria.setColumnID(Long.valueOf(json.get("columnID").toString()));
        }
        // When the key is absent, the default null is kept instead of an empty string.
        criteria.setComparator(json.optString("comparator", null));
        criteria.setCustomComparator(json.isNull("customComparator") ? null : json.getString("customComparator"));
        criteria.setLogicalOperator(json.isNull("logicalOperator") ? null : json.getString("logicalOperator"));
        List values = new ArrayList();
        // opt returns null when the key is absent, so the search values end up empty.
        Object searchValue = json.opt("searchValue");
        if (searchValue instanceof JSONArray) {
            JSONArray array = (JSONArray) searchValue;
            for (int i = 0; i < array.length(); i++) {
                // Each element is stored as its text, so [1,"a"] becomes ["1","a"].
                values.add(array.get(i).toString());
            }
        } else if (searchValue != null && searchValue != JSONObject.NULL) {
            values.add(searchValue.toString());
        }
        criteria.setSearchValue(values);
        return criteria;
    }

    public JSONObject dcViewFilterCriteriaMapper()
    {
        JSONObject json = new JSONObject();
        // org.json drops a key that is put with a null value, so a null columnID or comparator is
        // left out of the output. customComparator and logicalOperator are instead written
        // explicitly as JSON null.
        json.put("columnID", columnID);
        json.put("comparator", comparator);
        json.put("customComparator", customComparator == null ? JSONObject.NULL : customComparator);
        // A null list is written as [] so that the key is always present.
        json.put("searchValue", new JSONArray(searchValue == null ? new ArrayList() : searchValue));
        json.put("logicalOperator", logicalOperator == null ? JSONObject.NULL : logicalOperator);
        return json;
    }

    public Long getColumnID() { return columnID; }

    public void setColumnID(Long columnID) { this.columnID = columnID; }

    public String getComparator() { return comparator; }

    public void setComparator(String comparator) { this.comparator = comparator; }

    public String getCustomComparator() { return customComparator; }

    public void setCustomComparator(String customComparator) { this.customComparator = customComparator; }

    public List getSearchValue() { return searchValue; }

    public void setSearchValue(List searchValue) { this.searchValue = searchValue; }

    public String getLogicalOperator() { return logicalOperator; }

    public void setLogicalOperator(String logicalOperator) { this.logicalOperator = logicalOperator; }

    @Override
    public String toString()
    {
        // The output is compact JSON text from the instance mapper, which makes it handy for
        // logging a condition.
        return dcViewFilterCriteriaMapper().toString();
    }
}
