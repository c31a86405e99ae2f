/*
 * Converts a view filter between JSON text and a list of DCViewFilterCriteria, handing each array
 * element to that class's mappers in both directions. The static mapper parses text into a new
 * filter, and the instance mapper writes the filter back as a JSONObject.
 */
package com.me.devicemanagement.framework.common.api.v1.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A view filter: its ordered list of criteria. JSON form: {"criteria":[{...}, ...]}, where
 * "criteria" is null for a filter that holds no criteria.
 */
public class DCViewFilter
{
    private List<DCViewFilterCriteria> dcViewFilterCriteriaList = new ArrayList<>();

    public static DCViewFilter dcViewFilterMapper(String criteriaJSONString)
    {
        DCViewFilter dcViewFilter = new DCViewFilter();
        // Malformed text throws a JSONException here, and nothing in this method catches it.
        JSONObject json = new JSONObject(criteriaJSONString);
        // isNull is true both for a missing key and for JSON null, so "{}" yields a filter whose
        // list stays empty.
        if (!json.isNull("criteria")) {
            dcViewFilter.setDcViewFilterCriteriaList(json.getJSONArray("criteria"));
        }
        return dcViewFilter;
    }

    public JSONObject dcViewFilterMapper()
    {
        JSONObject json = new JSONObject();
        // An empty list is written as JSON null, so parsing {"criteria":[]} and writing it back
        // gives {"criteria":null}.
        if (dcViewFilterCriteriaList == null || dcViewFilterCriteriaList.isEmpty()) {
            json.put("criteria", JSONObject.NULL);
        } else {
            JSONArray criteria = new JSONArray();
            for (DCViewFilterCriteria dcViewFilterCriteria : dcViewFilterCriteriaList) {
                criteria.put(dcViewFilterCriteria.dcViewFilterCriteriaMapper());
            }
            json.put("criteria", criteria);
        }
        return json;
    }

    public List<DCViewFilterCriteria> getDcViewFilterCriteriaList()
    {
        return dcViewFilterCriteriaList;
    }

    public void setDcViewFilterCriteriaList(JSONArray criteriaArray)
    {
        // A fresh list is built, so earlier criteria are replaced rather than appended to; an
        // element that is not an object makes getJSONObject throw.
        List<DCViewFilterCriteria> list = new ArrayList<>();
        for (int i = 0; i < criteriaArray.length(); i++) {
            list.add(DCViewFilterCriteria.dcViewFilterCriteriaMapper(criteriaArray.getJSONObject(i)));
        }
        this.dcViewFilterCriteriaList = list;
    }
}
