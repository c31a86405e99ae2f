/*
 * Turns inventory rows into JSON and posts them to ServiceNow service-graph import endpoints. The
 * disk, file system and memory module full syncs share one flow: open a connection, query rows for
 * the given computers, build each row's JSON from a template's column-to-property mapping layered
 * over that computer's common properties, post each full batch directly, and pass the final
 * partial batch to postDataOrAddToQueue. IP address and serial number rows arrive as prebuilt
 * arrays and are posted in one call, while the two get...Json helpers build single rows of those
 * kinds. Every sync method returns false on an exception or a failed post.
 */
package com.adventnet.sym.server.integration.servicenow.sgc;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.sym.server.integration.servicenow.sgc.batch.util.SGCBatchUtil;
import com.adventnet.sym.server.integration.servicenow.util.ServiceNowInvPropertyHandler;
import com.adventnet.sym.server.integration.servicenow.util.ServiceNowInvUtil;
import com.me.dc.integration.core.handler.InvPropertyHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceNowSGDataSyncHandler {

    /**
     * Same logger name as ServiceNowLoggerConstants.SNOW_INTEG_LOGGER, so java.util.logging
     * returns one shared logger for both.
     */
    public static final Logger serviceNowLogger = Logger.getLogger("ServiceNowIntegrationLogger");
    /**
     * Every row from the disk, file system and memory module queries must carry this column,
     * because its value keys the commonPropsArray lookup.
     */
    public static final String COMPUTER_ID_COLUMN = "COMPUTER_ID";

    /**
     * commonPropsArray maps each computer ID (Long) to that computer's common property map, which
     * every row JSON starts from. With a batch size of 100 and 250 disk rows, two batches of 100
     * go out through postData and the last 50 through postDataOrAddToQueue with the first computer
     * ID. An empty result or a null DataSet posts nothing and returns true.
     */
    public static boolean disksFullSync(HashMap<String, String> serverDetails, ArrayList computerList, HashMap commonPropsArray) {
        JSONArray disks = new JSONArray();
        DataSet dataSet = null;
        boolean isPosted = true;

        // Try-with-resources closes the connection before finally runs, so the connection closes
        // first and the DataSet after it, in closeDataSet.
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            ServiceNowInvUtil serviceNowInvUtil = ServiceNowInvUtil.getInstance();
            dataSet = ServiceNowSGInvDBUtil.getDisksFromDB(computerList, connection);
            if (dataSet != null) {
                JSONObject disksColumnMapping = ServiceNowInvPropertyHandler.getPropertyColumnMapping(ServiceNowSGConstants.Templates.DISKS_DB_TEMPLATE);
                while (dataSet.next()) {
                    Long computerId = getResourceId(dataSet);
                    HashMap commonProps = (HashMap) commonPropsArray.get(computerId);
                    JSONObject diskJson = constructJSON(disksColumnMapping, commonProps, dataSet);
                    disks.put(diskJson);
                    // Equality is enough because the array is cleared after every successful post,
                    // so its length climbs back to the batch size each time.
                    if (disks.length() == SGCBatchUtil.getBatchSize()) {
                        isPosted = serviceNowInvUtil.postData(serverDetails, disks, ServiceNowSGConstants.DataSources.DISK, ServiceNowSGConstants.Endpoints.DISK_INSERT_MULTIPLE_URI);
                        if (isPosted) {
                            disks.clear();
                        } else {
                            // A failed full batch stops the sync at once. Later rows are not read,
                            // and finally still closes the DataSet.
                            return false;
                        }
                    }
                }
                // Only the leftover partial batch uses postDataOrAddToQueue, keyed by the first
                // computer in the list; full batches use postData.
                if (!disks.isEmpty()) {
                    isPosted = serviceNowInvUtil.postDataOrAddToQueue(serverDetails, (Long) computerList.get(0), disks, ServiceNowSGConstants.DataSources.DISK, ServiceNowSGConstants.Endpoints.DISK_INSERT_MULTIPLE_URI);
                }
            }
        } catch (Exception ex) {
            serviceNowLogger.log(Level.SEVERE, "Exception occurred while constructing storage devices DB data", ex);
            return false;
        } finally {
            closeDataSet(dataSet);
        }
        return isPosted;
    }

    /**
     * Same batching flow as disksFullSync, using the file systems DB template and the file system
     * endpoint.
     */
    public static boolean fileSystemsFullSync(HashMap<String, String> serverDetails, ArrayList computerList, HashMap commonPropsArray) {
        JSONArray fileSystems = new JSONArray();
        DataSet dataSet = null;
        boolean isPosted = true;

        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            ServiceNowInvUtil serviceNowInvUtil = ServiceNowInvUtil.getInstance();
            dataSet = ServiceNowSGInvDBUtil.getFileSystemsFromDB(computerList, connection);
            if (dataSet != null) {
                JSONObject fileSystemsColumnMapping = ServiceNowInvPropertyHandler.getPropertyColumnMapping(ServiceNowSGConstants.Templates.FILE_SYSTEMS_DB_TEMPLATE);
                while (dataSet.next()) {
                    Long computerId = getResourceId(dataSet);
                    HashMap commonProps = (HashMap) commonPropsArray.get(computerId);
                    JSONObject fileSystemJson = constructJSON(fileSystemsColumnMapping, commonProps, dataSet);
                    // When the mapping yields a volume ID, it replaces u_name, so the file system
                    // row is named by its volume.
                    if (fileSystemJson.has("u_volume_id")) {
                        fileSystemJson.put("u_name", fileSystemJson.get("u_volume_id"));
                    }
                    fileSystems.put(fileSystemJson);
                    if (fileSystems.length() == SGCBatchUtil.getBatchSize()) {
                        isPosted = serviceNowInvUtil.postData(serverDetails, fileSystems, ServiceNowSGConstants.DataSources.FILE_SYSTEM, ServiceNowSGConstants.Endpoints.FILE_SYSTEM_INSERT_MULTIPLE_URI);
                        if (isPosted) {
                            fileSystems.clear();
                        } else {
                            return false;
                        }
                    }
                }
                if (!fileSystems.isEmpty()) {
                    isPosted = serviceNowInvUtil.postDataOrAddToQueue(serverDetails, (Long) computerList.get(0), fileSystems, ServiceNowSGConstants.DataSources.FILE_SYSTEM, ServiceNowSGConstants.Endpoints.FILE_SYSTEM_INSERT_MULTIPLE_URI);
                }
            }
        } catch (Exception ex) {
            serviceNowLogger.log(Level.SEVERE, "Exception occurred while constructing file systems DB data", ex);
            return false;
        } finally {
            closeDataSet(dataSet);
        }
        return isPosted;
    }

    /**
     * Same batching flow as disksFullSync, for memory modules.
     */
    public static boolean memoryModulesFullSync(HashMap<String, String> serverDetails, ArrayList computerList, HashMap commonPropsArray) {
        JSONArray memoryModules = new JSONArray();
        DataSet dataSet = null;
        boolean isPosted = true;

        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            ServiceNowInvUtil serviceNowInvUtil = ServiceNowInvUtil.getInstance();
            dataSet = ServiceNowSGInvDBUtil.getMemoryModulesFromDB(computerList, connection);
            if (dataSet != null) {
                JSONObject memoryModulesColumnMapping = ServiceNowInvPropertyHandler.getPropertyColumnMapping(ServiceNowSGConstants.Templates.MEMORY_MODULES_DB_TEMPLATE);
                while (dataSet.next()) {
                    Long computerId = getResourceId(dataSet);
                    HashMap commonProps = (HashMap) commonPropsArray.get(computerId);
                    JSONObject memoryModuleJson = constructJSON(memoryModulesColumnMapping, commonProps, dataSet);
                    // Properties are transformed in place, with the flag set to true, before the
                    // row joins the batch, so the posted JSON carries the transformed values.
                    ServiceNowInvPropertyHandler.transformMemoryModuleProperties(memoryModuleJson, true);
                    memoryModules.put(memoryModuleJson);
                    if (memoryModules.length() == SGCBatchUtil.getBatchSize()) {
                        isPosted = serviceNowInvUtil.postData(serverDetails, memoryModules, ServiceNowSGConstants.DataSources.MEMORY_MODULE, ServiceNowSGConstants.Endpoints.MEMORY_MODULE_INSERT_MULTIPLE_URI);
                        if (isPosted) {
                            memoryModules.clear();
                        } else {
                            return false;
                        }
                    }
                }
                if (!memoryModules.isEmpty()) {
                    isPosted = serviceNowInvUtil.postDataOrAddToQueue(serverDetails, (Long) computerList.get(0), memoryModules, ServiceNowSGConstants.DataSources.MEMORY_MODULE, ServiceNowSGConstants.Endpoints.MEMORY_MODULE_INSERT_MULTIPLE_URI);
                }
            }
        } catch (Exception ex) {
            serviceNowLogger.log(Level.SEVERE, "Exception occurred while constructing memory modules DB data", ex);
            return false;
        } finally {
            closeDataSet(dataSet);
        }
        return isPosted;
    }

    /**
     * Posts the caller's whole array in one call with no batching. computerList must not be empty:
     * an empty list throws inside the try, and the method then returns false.
     */
    public static boolean ipAddressesFullSync(HashMap<String, String> serverDetails, ArrayList computerList, JSONArray ipAddresses) {
        try {
            boolean isDataPosted = ServiceNowInvUtil.getInstance().postDataOrAddToQueue(serverDetails, (Long) computerList.get(0), ipAddresses, ServiceNowSGConstants.DataSources.IP_ADDRESS, ServiceNowSGConstants.Endpoints.IP_ADDRESS_INSERT_MULTIPLE_URI);
            if (isDataPosted) { //To avoid posting same data
                // Clearing changes the caller's array. After a failed post the array keeps its
                // rows.
                ipAddresses.clear();
            }
            return isDataPosted;
        } catch (Exception ex) {
            serviceNowLogger.log(Level.SEVERE, "Exception occurred while posting ip addresses DB data", ex);
            return false;
        }
    }

    /**
     * Starts from the computer's common properties and copies name, MAC, IP and netmask from the
     * network JSON. org.json's get throws JSONException if any of the four keys is absent, so the
     * network JSON must hold all of them.
     */
    public static JSONObject getIpAddressJsonFromNetwork(JSONObject networkJson, HashMap commonProps) {
        String[] ipAddressProps = { "u_name", "u_mac_address", "u_ip_address", "u_netmask" };
        JSONObject ipAddressJson = new JSONObject(commonProps);
        for (String propertyName : ipAddressProps) {
            ipAddressJson.put(propertyName, networkJson.get(propertyName));
        }
        return ipAddressJson;
    }

    /**
     * Same single-call post as ipAddressesFullSync, for serial numbers.
     */
    public static boolean serialNumbersFullSync(HashMap<String, String> serverDetails, ArrayList computerList, JSONArray serialNumbers) {
        try {
            boolean isDataPosted = ServiceNowInvUtil.getInstance().postDataOrAddToQueue(serverDetails, (Long) computerList.get(0), serialNumbers, ServiceNowSGConstants.DataSources.SERIAL_NUMBER, ServiceNowSGConstants.Endpoints.SERIAL_NUMBER_INSERT_MULTIPLE_URI);
            if (isDataPosted) { //To avoid posting same data
                serialNumbers.clear();
            }
            return isDataPosted;
        } catch (Exception ex) {
            serviceNowLogger.log(Level.SEVERE, "Exception occurred while posting serial numbers DB data", ex);
            return false;
        }
    }

    /**
     * Builds a serial-number row from the common properties plus the two serial fields of the
     * computer JSON. Both keys must be present, or get throws JSONException.
     */
    public static JSONObject getSerialNumberJsonFromComputer(JSONObject computerJson, HashMap commonProps) {
        String[] serialNumberProps = { "u_serial_number", "u_base_board_serial_number" };
        JSONObject serialNumberJson = new JSONObject(commonProps);
        for (String propertyName : serialNumberProps) {
            serialNumberJson.put(propertyName, computerJson.get(propertyName));
        }
        return serialNumberJson;
    }

    private static Long getResourceId(DataSet dataSet) throws Exception {
        return dataSet.getLong(COMPUTER_ID_COLUMN);
    }

    /**
     * Starts from commonProps and, for each column in the mapping, writes the filtered row value
     * under the mapped property name, overwriting any common property with the same key. For
     * example, a mapping entry COL to u_prop with row value v adds u_prop set to
     * InvPropertyHandler.filterValue(v).
     */
    private static JSONObject constructJSON(JSONObject propertyColumnMapping, HashMap commonProps, DataSet dataSetRow) {
        JSONObject jsonObject = new JSONObject(commonProps);
        for (String columnName : propertyColumnMapping.keySet()) {
            // Defaults to the empty string, so a column that cannot be read is still emitted,
            // holding the filtered empty value.
            String columnValue = "";
            try {
                columnValue = dataSetRow.getString(columnName);
            } catch (Exception ex) {
                serviceNowLogger.log(Level.SEVERE, "Exception in getting value for column - {0}", columnName);
            }
            jsonObject.put(propertyColumnMapping.getString(columnName), InvPropertyHandler.filterValue(columnValue));
        }
        return jsonObject;
    }

    /**
     * Handles a null DataSet, and close errors are only logged at WARNING, so they never change a
     * sync method's return value.
     */
    private static void closeDataSet(DataSet dataSet) {
        try {
            if (dataSet != null) {
                dataSet.close();
            }
        } catch (Exception ex) {
            serviceNowLogger.log(Level.WARNING, "Exception occurred while closing dataset", ex);
        }
    }

}
