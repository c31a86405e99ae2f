/*
 * Wraps ConnectWise Manage configuration endpoints for creating, fetching by ID, searching by
 * equality conditions with excluded IDs, updating, and fetching a configuration status. Each
 * method builds its own CWRestAPI, sets the URL and either a method and body or conditions, calls
 * executeRequest, and hands that same object to RestAPIUtil.constructResponseMap. No state is
 * shared between calls. Methods that set no request method use whatever CWRestAPI defaults to.
 */
package com.me.dc.integration.core.connectwise.util;

import com.me.dc.integration.core.connectwise.rest.CWCondition;
import com.me.dc.integration.core.connectwise.rest.CWRestAPI;
import com.me.dc.integration.core.rest.HTTPMethod;
import com.me.dc.integration.core.rest.RestAPIUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

public class CWManageConfigurationUtil {

    public static CWManageConfigurationUtil getInstance() {
        return new CWManageConfigurationUtil();
    }

    /**
     * Each Properties entry becomes a field of the JSON body through the JSONObject map
     * constructor, and the body is POSTed with a JSON content type.
     */
    public static JSONObject createConfiguration(Properties configurationDetails) throws Exception {
        Properties headers = new Properties();
        headers.put("Content-Type", "application/json");

        CWRestAPI cwRestAPI = new CWRestAPI();
        cwRestAPI.setApiURL("/company/configurations");
        cwRestAPI.setRequestMethod(HTTPMethod.POST);
        cwRestAPI.setPostData(new JSONObject(configurationDetails).toString());
        cwRestAPI.setHeaders(headers);

        cwRestAPI.executeRequest();
        return RestAPIUtil.constructResponseMap(cwRestAPI);
    }

    public static JSONObject getConfiguration(Long configurationID) throws Exception {
        CWRestAPI cwRestAPI = new CWRestAPI();

        cwRestAPI.setApiURL("/company/configurations/" + configurationID);

        cwRestAPI.executeRequest();
        return RestAPIUtil.constructResponseMap(cwRestAPI);
    }

    /**
     * Each map entry becomes an EQUALS condition. String values are kept as strings, and any other
     * value is parsed from its toString as a long. For example, Integer 12 becomes Long 12,
     * Boolean true throws NumberFormatException, and a null value throws NullPointerException at
     * toString.
     */
    public static JSONObject getConfigurationsByConditionExcluding(Map<String, Object> conditions, List<Long> excludedConfigurationIds) throws Exception {
        CWRestAPI cwRestAPI = new CWRestAPI();
        cwRestAPI.setApiURL("/company/configurations");

        Properties queryParams = new Properties();

        Iterator<Map.Entry<String, Object>> iterator = conditions.entrySet().iterator();
        Map.Entry<String, Object> condition;
        while (iterator.hasNext()) {
            condition = iterator.next();

            if (condition.getValue() instanceof String) {
                cwRestAPI.addCondition(CWCondition.EQUALS, condition.getKey(), condition.getValue().toString());

            } else {
                cwRestAPI.addCondition(CWCondition.EQUALS, condition.getKey(), Long.valueOf(Long.parseLong(condition.getValue().toString())));
            }
        }

        // A null or empty exclusion list adds no NOT_IN condition, so only the equality conditions
        // filter the results.
        if (excludedConfigurationIds != null && !excludedConfigurationIds.isEmpty()) {
            cwRestAPI.addCondition(CWCondition.NOT_IN, "id", excludedConfigurationIds);
        }

        cwRestAPI.setQueryParams(queryParams);

        cwRestAPI.executeRequest();
        return RestAPIUtil.constructResponseMap(cwRestAPI);
    }

    /**
     * Mirrors createConfiguration but uses PUT, with the configuration ID appended to the path, so
     * the Properties fields replace those of that configuration.
     */
    public static JSONObject updateConfiguration(Long configurationID, Properties configurationDetails) throws Exception {
        Properties headers = new Properties();
        headers.put("Content-Type", "application/json");

        CWRestAPI cwRestAPI = new CWRestAPI();

        cwRestAPI.setApiURL("/company/configurations/" + configurationID);
        cwRestAPI.setRequestMethod(HTTPMethod.PUT);
        cwRestAPI.setHeaders(headers);
        cwRestAPI.setPostData(new JSONObject(configurationDetails).toString());

        cwRestAPI.executeRequest();
        return RestAPIUtil.constructResponseMap(cwRestAPI);
    }

    /**
     * Looks up a single configuration status by its ID under the statuses sub-path, using the
     * request's default method.
     */
    public static JSONObject getConfigurationStatus(Long configurationStatusId) throws Exception {
        CWRestAPI cwRestAPI = new CWRestAPI();
        cwRestAPI.setApiURL("/company/configurations/statuses/" + configurationStatusId);

        cwRestAPI.executeRequest();
        return RestAPIUtil.constructResponseMap(cwRestAPI);
    }
}
