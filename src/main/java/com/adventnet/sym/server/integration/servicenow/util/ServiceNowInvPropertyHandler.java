package com.adventnet.sym.server.integration.servicenow.util;

import com.adventnet.persistence.DataObject;
import com.me.dc.integration.core.handler.InvPropertyHandler;

import java.util.Arrays;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Maps inventory queue data to ServiceNow rows using the templates in
 * servicenow-inv-properties.json. The transform methods change the given JSONObject in place.
 */
public class ServiceNowInvPropertyHandler {

    private static final Logger logger = Logger.getLogger("ServiceNowIntegrationLogger");
    public static final String SERVICENOW_INV_PROPERTIES_JSON = "servicenow-inv-properties.json";
    /**
     * Templates whose constructed JSON is a single object rather than an array under the template
     * key. Such an object is wrapped in a one-element array.
     */
    private static final HashSet<String> SINGLE_JSON_TEMPLATES = new HashSet(Arrays.asList("serialNumbers"));

    /**
     * Get Data to be inserted into Servicenow
     * @param template Type of property to be retrieved. Ex: computerProps, fileSystems, memoryModules
     * @param invDO Modified Inventory Data
     * @param invJson Existing JSON template
     * @param queueDataType Type of queue from which the data is to be retrieved
     * @return Data to be inserted into Servicenow
     */
    public static JSONArray getAddedUpdatedData(String template, DataObject invDO, JSONObject invJson, int queueDataType) {
        // Asks for added and updated entries only. Deleted entries are left out.
        return getData(template, true, true, false, invDO, invJson, queueDataType);
    }


    /**
     * Get data based on the requested operation
     * @param template Type of property to be queried
     * @param getAddedData Whether added entries are included
     * @param getUpdatedData Whether updated entries are included
     * @param getDeletedData Whether deleted entries are included
     * @param invDO Inventory Data
     * @param invJson Inventory JSON to be modified
     * @param queueDataType Type of queue to query
     * @return Collected entries
     */
    public static JSONArray getData(String template, boolean getAddedData, boolean getUpdatedData, boolean getDeletedData, DataObject invDO, JSONObject invJson, int queueDataType) {
        JSONObject constructedJson = InvPropertyHandler.getInstance().constructJSONFromQData(invDO, invJson, queueDataType, SERVICENOW_INV_PROPERTIES_JSON, template);
        JSONArray jsonArray = new JSONArray();
        // For queue type 3 the constructed JSON is keyed by diff type: "0" added, "2" updated, "1"
        // deleted. Results are appended in that order.
        if(queueDataType == 3) {
            if (getAddedData) {
                jsonArray.putAll(getJsonArr("0", template, constructedJson));
            }
            if (getUpdatedData) {
                jsonArray.putAll(getJsonArr("2", template, constructedJson));
            }
            if (getDeletedData) {
                jsonArray.putAll(getJsonArr("1", template, constructedJson));
            }
        } else {
            // Other queue types ignore the three flags and return every entry under the template.
            jsonArray = getJsonArr(template, constructedJson);
        }
        return jsonArray;
    }

    /**
     * Extract data from JSON and return as JSONArray
     * @param template Type of property to be queried
     * @param constructedJson JSON with data
     * @return JSONArray to be inserted or modified in Servicenow
     */
    private static JSONArray getJsonArr(String template, JSONObject constructedJson) {
        JSONArray jsonArray = new JSONArray();
        // An empty single-object template gives an empty array rather than [{}], so no blank row
        // is sent. A missing template key also gives an empty array.
        if (SINGLE_JSON_TEMPLATES.contains(template) && !constructedJson.isEmpty()) {
            jsonArray.put(constructedJson);
        } else {
            jsonArray = constructedJson.optJSONArray(template, new JSONArray());
        }
        return jsonArray;
    }

    /**
     * Extract data on the specified operation
     * @param diffType Operation specifier
     * @param template Type of property to be queried
     * @param constructedJson JSON with Data
     * @return JSONArray to be inserted or modified in Servicenow
     */
    private static JSONArray getJsonArr(String diffType, String template, JSONObject constructedJson) {
        JSONArray jsonArray = new JSONArray();
        // Same rule applied per diff type. A missing diff key gives an empty array.
        if (SINGLE_JSON_TEMPLATES.contains(template)) {
            JSONObject json = constructedJson.optJSONObject(diffType, new JSONObject());
            if (!json.isEmpty()) {
                jsonArray.put(json);
            }
        } else {
            jsonArray = constructedJson.optJSONObject(diffType, new JSONObject()).optJSONArray(template, new JSONArray());
        }
        return jsonArray;
    }

    /**
     *  Get Property Column Mappings
     * @param templateName Property whose mappings has to queried
     * @return Mapping of Desktop Central columns to ServiceNow
     */
    public static JSONObject getPropertyColumnMapping(String templateName) {
        return InvPropertyHandler.getInstance().getTemplateJSON(SERVICENOW_INV_PROPERTIES_JSON, templateName);
    }

    /**
     * Transform propertyObject based on property
     * @param propertyName Type of property to be transformed Ex: computerProps, fileSystems
     * @param propertyObject Property Object to be transformed
     */
    public static void transformProperties(String propertyName, JSONObject propertyObject) {
        transformProperties(propertyName, propertyObject, new JSONArray());
    }

    /**
     * Transform propertyObject based on property
     * @param propertyName Type of property to be transformed Ex: computerProps, fileSystems
     * @param propertyObject Property Object to be transformed
     * @param templateArr  Array to where additional templates created from the input templates have to be inserted Ex: Server may return multiple Serial Numbers, additional serial numbers are to be constructed
     */
    public static void transformProperties(String propertyName, JSONObject propertyObject, JSONArray templateArr){
        // Unknown property names are left unchanged. The two-argument overload passes an array of
        // its own for templateArr, which ipAddresses and serialNumbers use to add extra rows, so
        // those extra rows are not handed back.
        switch (propertyName) {
            case "fileSystems":
                transformFileSystemProperties(propertyObject);
                break;
            case "memoryModules":
                transformMemoryModuleProperties(propertyObject, false);
                break;
            case "computerProps":
                transformComputerProperties(propertyObject);
                break;
            case "ipAddresses":
                transformIpAddressProperties(propertyObject, templateArr);
                break;
            case "serialNumbers":
                transformSerialNumberProperties(propertyObject, templateArr);
                break;
        }
    }

    /**
     * Transform fileSystem Property
     * @param fileSystemJson JSONObject to be transformed
     */
    public static void transformFileSystemProperties(JSONObject fileSystemJson) {
        // u_media_type arrives as an id and is replaced by the value from getMediaType. u_name is
        // then overwritten with u_volume_id.
        if(fileSystemJson.has("u_media_type")) {
            String mediaTypeId = fileSystemJson.getString("u_media_type");
            fileSystemJson.put("u_media_type", InvPropertyHandler.getMediaType(mediaTypeId));
        }
        if(fileSystemJson.has("u_volume_id")) {
            fileSystemJson.put("u_name", fileSystemJson.get("u_volume_id"));
        }
    }
    
    /**
     * Transform Memory Module Property
     * @param memoryModuleJson JSONObject to be transformed
     * @param isDbQuery True if the data is from database, else false
     */
    public static void transformMemoryModuleProperties(JSONObject memoryModuleJson, boolean isDbQuery) {
        // When isDbQuery is true, u_type is kept as it is.
        if(memoryModuleJson.has("u_type") && !isDbQuery) {
            String memoryTypeId = memoryModuleJson.getString("u_type");
            memoryModuleJson.put("u_type", InvPropertyHandler.getMemoryType(memoryTypeId));
        }
        // Handles the scenario where u_name is empty but u_secondary_name is available
        if (memoryModuleJson.has("u_name")) {
            String memoryModuleName = memoryModuleJson.getString("u_name");
            // Only an empty name is replaced. If u_secondary_name is absent, optString gives ""
            // and the name stays empty.
            if (memoryModuleName.isEmpty()) {
                memoryModuleName = memoryModuleJson.optString("u_secondary_name");
                logger.log(Level.INFO, "Memory Modules - u_name is empty, Replacing with u_secondary_name - {0}", memoryModuleName);
                memoryModuleJson.put("u_name", InvPropertyHandler.filterValue(memoryModuleName));
            }
        }
        // u_secondary_name isn't a column in reference table, just an additional column for preprocessing
        memoryModuleJson.remove("u_secondary_name");
    }

    /**
     * Transform Computer Properties
     * @param computerJson JSONObject to be transformed
     */
    public static void transformComputerProperties(JSONObject computerJson) {
        if(computerJson.has("u_chassis_type")) {
            String chassisTypeId = computerJson.getString("u_chassis_type");
            computerJson.put("u_chassis_type", InvPropertyHandler.getChassisType(chassisTypeId));
        }
    }

    /**
     * Transform IpAddress Properties
     * @param ipAddressJson JSONObject to be transformed
     * @param templateArr JSONArray to where have to be inserted
     */
    public static void transformIpAddressProperties(JSONObject ipAddressJson, JSONArray templateArr) {
        boolean isIpv6Available = false;
        JSONObject ipv6Json = new JSONObject(ipAddressJson.toString());
        String[] ipArr;
        String[] netMaskArr;
        if (ipAddressJson.has("u_ip_address")) {
            // Splits only on comma followed by space. Entries after the second are dropped.
            ipArr = ipAddressJson.getString("u_ip_address").split(", ");
            ipAddressJson.put("u_ip_address", ipArr[0]); // 0th position has ipv4 value
            ipAddressJson.put("u_ip_version", "ipv4");
            if (ipArr.length > 1) {
                ipv6Json.put("u_ip_address", ipArr[1]);
                ipv6Json.put("u_ip_version", "ipv6");
                isIpv6Available = true;
            }
        }
        if (ipAddressJson.has("u_netmask")) {
            netMaskArr = ipAddressJson.getString("u_netmask").split(", ");
            ipAddressJson.put("u_netmask", netMaskArr[0]); // 0th position has ipv4 mask value
            if (netMaskArr.length > 1) {
                ipv6Json.put("u_netmask", netMaskArr[1]);
                isIpv6Available = true;
            }
        }
        if (isIpv6Available) {
            templateArr.put(ipv6Json);
        }
    }

    /**
     * Transform SerialNumber Properties
     * @param serialNumberJson JSonObject to be transformed
     * @param templateArr JSONArray to where additonal serial numbers constructed from the input serial number have to be inserted
     */
    public static void transformSerialNumberProperties(JSONObject serialNumberJson, JSONArray templateArr) {
        // getString throws if u_serial_number is missing. u_serial_number stays in the row next to
        // u_serial_no.
        serialNumberJson.put("u_serial_no", serialNumberJson.getString("u_serial_number"));
        serialNumberJson.put("u_serial_no_type", "bios");
        if (serialNumberJson.has("u_base_board_serial_number")) {
            // Removed before copying, so neither the bios row nor the baseboard row carries this
            // field. The value must be a String or the cast fails.
            String baseBoardSerial = (String) serialNumberJson.remove("u_base_board_serial_number");
            JSONObject baseBoardSerialJson = constructSerialNumberJson(serialNumberJson, baseBoardSerial, "baseboard");
            templateArr.put(baseBoardSerialJson);
        }
    }
    
    /**
     * Constructs SerialNumber JSON based on the type specified
     * @param existingJson JSonObject to be used as template to construct the new json
     * @param serialNumber Serial Number to bet set
     * @param serialNumberType Type of SerialNumber Ex: bios, baseboard
     * @return The constructed json
     */
    public static JSONObject constructSerialNumberJson(JSONObject existingJson, String serialNumber, String serialNumberType) {
        // The string round trip gives an independent copy, so existingJson is not changed.
        JSONObject json = new JSONObject(existingJson.toString());
        json.put("u_serial_no", serialNumber);
        json.put("u_serial_no_type", serialNumberType);
        return json;
    }

}
