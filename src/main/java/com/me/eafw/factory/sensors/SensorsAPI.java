package com.me.eafw.factory.sensors;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The remote actions (scripts of the script repository) that the endpoint analytics sensors can run,
 * as each edition provides them.
 */
public interface SensorsAPI {

    /** The platform's scripts of the customer's repository, a page (offset, limit) matching the filter. */
    List<Map> getScriptList(String platformName, Long customerID, Integer offset, Integer limit, String filter) throws Exception;

    /** The details of the script (sensor) that the sensor meta data carries. */
    JSONObject getLibraryDetails(Long sensorID) throws Exception;

    /** Whether every one of the scripts can serve as a remote action. */
    Boolean areValidRemoteActionLibraries(List<Long> libraryIDs) throws Exception;
}
