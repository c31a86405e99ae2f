/*
 * Builds the field mappings and JSON payloads that carry endpoint inventory (computers, network
 * adapters, installed and removed software, logged-on users) into a ServiceNow instance, and posts
 * them there. The mapping methods return a new map or list on each call, pairing ServiceNow field
 * names with numeric property IDs or with keys of the inventory JSON. The data methods read
 * inventory either through the internal API layer or through direct database queries, and they
 * exchange side results through the organisation cache: getNWAdapterDetails writes three cache
 * keys, and getSoftwareInstalledDetails reads "softwareDetailsMap", which must already be filled.
 * Every upload ends in postData, which wraps the array under its data-source name;
 * postDataInBatches splits large arrays, and postDataOrAddToQueue tries the batch queue first.
 */
package com.adventnet.sym.server.integration.servicenow.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.integration.servicenow.ServiceNowInvDataHandler;
import com.adventnet.sym.server.integration.servicenow.rest.ServiceNowRestAPI;
import com.adventnet.sym.server.integration.servicenow.sgc.batch.SGCBatchProcessorTask;
import com.adventnet.sym.server.integration.servicenow.sgc.batch.util.SGCBatchUtil;
import com.adventnet.sym.server.sdp.UserMappingtoSDP;
import com.me.dc.integration.core.handler.InvPropertyHandler;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.webclient.api.mapper.RequestMapper;
import com.me.devicemanagement.framework.webclient.api.util.APIRequest;
import com.me.devicemanagement.framework.webclient.api.util.APIRequestMapper;
import com.me.devicemanagement.framework.webclient.api.util.APIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceNowInvUtil {

    /**
     * Held per instance. Because getInstance builds a new object on every call, each caller gets
     * its own batch task object rather than a shared one.
     */
    private final SGCBatchProcessorTask sgcBatchProcessorTask = new SGCBatchProcessorTask();
    
    /**
     * Not a singleton: each call allocates a fresh instance, so no state carries over between
     * callers.
     */
    public static ServiceNowInvUtil getInstance() {
        return new ServiceNowInvUtil();
    }

    public static Logger logger = Logger.getLogger("ServiceNowIntegrationLogger");

    /**
     * Maps import-set field names to numeric property IDs. u_cpu_manufacturer and u_cpu_name share
     * ID 304, so both fields are filled from the same source property.
     */
    public HashMap computerPropertiesForSG() {
        HashMap mapping = new HashMap();
        mapping.put("u_asset_tag", 2402);
        mapping.put("u_base_board_serial_number", 3601);
        mapping.put("u_cpu_core_count", 313);
        mapping.put("u_cpu_count", 2010);
        mapping.put("u_cpu_manufacturer", 304);
        mapping.put("u_cpu_name", 304);
        mapping.put("u_cpu_speed", 303);
        mapping.put("u_cpu_type", 301);
        mapping.put("u_chassis_type", 2401);
        mapping.put("u_disk_space", 1306);
        mapping.put("u_manufacturer", 2007);
        mapping.put("u_model", 2008);
        mapping.put("u_os", 101);
        mapping.put("u_os_service_pack", 103);
        mapping.put("u_os_version", 102);
        mapping.put("u_ram", 2012);
        return mapping;
    }

     /**
      * Import-set field names for network adapters, paired with numeric property IDs. None of
      * these IDs appear in propertyIDClassIDMapping.
      */
     public HashMap networkAdapterPropertiesForSG() {
        HashMap mapping = new HashMap();
        mapping.put("u_dhcp_enabled", 2205);
        mapping.put("u_dns_domain", 2203);
        mapping.put("u_ip_address", 2209);
        mapping.put("u_ip_default_gateway", 2210);
        mapping.put("u_mac_address", 2202);
        mapping.put("u_mac_manufacturer", 2213);
        mapping.put("u_name", 2201);
        mapping.put("u_netmask", 2212);

        return mapping;
    }

    /**
     * Software import-set fields and their property IDs. softwareRemovalPropsForSG below uses the
     * name, version and manufacturer subset of these pairs.
     */
    public HashMap softwarePropertiesForSG() {
        HashMap mapping = new HashMap();
        mapping.put("u_installed_date", 1804);
        mapping.put("u_manufacturer", 1803);
        mapping.put("u_name", 1801);
        mapping.put("u_uninstall_string", 1805);
        mapping.put("u_version", 1802);
        return mapping;
    }

    public HashMap softwareRemovalPropsForSG() {
        HashMap mapping = new HashMap();
        mapping.put("u_manufacturer", 1803);
        mapping.put("u_name", 1801);
        mapping.put("u_version", 1802);
        return mapping;
    }

    /**
     * Ordered list of import-set columns synced for a computer. When isUserMappingEnabled is true,
     * u_assigned_to is inserted before u_cpu_core_count, so the last column moves from index 23 to
     * 24. Some entries, such as u_name and u_resource_id, have no entry in
     * computerPropertiesForSG.
     */
    public ArrayList computerSyncData(boolean isUserMappingEnabled) {
        ArrayList mapping = new ArrayList();
        mapping.add("u_name");
        mapping.add("u_resource_id");
        mapping.add("u_serial_number");
        mapping.add("u_base_board_serial_number");
        mapping.add("u_os_domain");
        mapping.add("u_os");
        mapping.add("u_os_version");
        mapping.add("u_os_service_pack");
        mapping.add("u_model");
        mapping.add("u_asset_tag");
        mapping.add("u_ram");
        mapping.add("u_disk_space");
        mapping.add("u_ip_address");
        mapping.add("u_mac_address");
        mapping.add("u_first_discovered");
        mapping.add("u_last_discovered");
        mapping.add("u_warranty_expiration");
        mapping.add("u_cpu_count");
        mapping.add("u_manufacturer");
        mapping.add("u_cpu_name");
        mapping.add("u_cpu_manufacturer");
        mapping.add("u_cpu_speed");
        mapping.add("u_cpu_type");
        mapping.add("u_chassis_type");
        if (isUserMappingEnabled) {
            mapping.add("u_assigned_to");
        }
        mapping.add("u_cpu_core_count");
        return mapping;
    }

    /**
     * Keys are Strings while the values of computerPropertiesForSG are Integers, so a caller must
     * convert the ID first; for example, 2402 becomes "2402", which looks up 24. The keys cover
     * each ID used by computerPropertiesForSG, but no network-adapter or software IDs.
     */
    public HashMap propertyIDClassIDMapping() {
        HashMap mapping = new HashMap();
        mapping.put("2401", 24);
        mapping.put("2402", 24);
        mapping.put("3601", 36);
        mapping.put("313", 3);
        mapping.put("304", 3);
        mapping.put("303", 3);
        mapping.put("301", 3);
        mapping.put("1306", 13);
        mapping.put("2010", 20);
        mapping.put("2007", 20);
        mapping.put("2008", 20);
        mapping.put("2012", 20);
        mapping.put("101", 1);
        mapping.put("102", 1);
        mapping.put("103", 1);
        return mapping;
    }

    /**
     * Maps ServiceNow computer CI fields to keys of the inventory computer JSON. The two
     * configurable entries are re-read from ServiceNow parameters and logged on every call.
     */
    public HashMap computerProperties() {
        HashMap mapping = new HashMap();

        String customAssetTagField = ServiceNowUtil.getInstance().getServiceNowParameter("CUSTOM_ASSET_TAG_FIELD");
        logger.log(Level.INFO, "customAssetTagField = {0}", customAssetTagField);

        // If no custom field is configured, asset_tag falls back to resource_name, so asset_tag
        // and name then come from the same value.
        if (customAssetTagField != null && !customAssetTagField.isEmpty()) {
            mapping.put("asset_tag", customAssetTagField);
        } else {
            mapping.put("asset_tag", "resource_name");
        }

        mapping.put("cpu_count", "no_of_processors");
        mapping.put("disk_space", "total_size_gb");
        mapping.put("ip_address", "ip_address");
        mapping.put("location", "location");
        mapping.put("mac_address", "mac_address");
        mapping.put("manufacturer", "manufacturer_name");
        mapping.put("model_id", "model");
        mapping.put("name", "resource_name");
        mapping.put("os", "os_name");
        mapping.put("os_service_pack", "service_pack");
        mapping.put("os_version", "os_version");
        mapping.put("ram", "total_ram_memory_mb");
        mapping.put("os_domain", "domain_netbios_name");
        mapping.put("serial_number", "servicetag");
        mapping.put("discovery_source", "discovery_source");
        mapping.put("warranty_expiration", "warranty_expiry_date");
        mapping.put("first_discovered", "agent_installed_on");
        mapping.put("last_discovered", "last_successful_scan");
        mapping.put("start_date", "agent_last_bootup_time");
        mapping.put("sys_class_name", "sys_class_name");
        mapping.put("chassis_type", "display_label");
        mapping.put("short_description", "computer_description");
        mapping.put("cpu_name", "cpu_name");
        mapping.put("cpu_manufacturer", "cpu_manufacturer");
        mapping.put("cpu_speed", "cpu_speed");
        mapping.put("cpu_type", "cpu_type");
        mapping.put("cpu_core_count", "cpu_core_count");

        // assigned_to is added only while user mapping is enabled; otherwise the CI's assigned
        // user is not part of the mapping at all.
        if (ServiceNowUtil.getInstance().isUserMappingEnabled()) {
            String customAssignedToField = ServiceNowUtil.getInstance().getServiceNowParameter("CUSTOM_ASSIGNED_TO_FIELD");
            logger.log(Level.INFO, "customAssignedToField = {0}", customAssignedToField);

            if (customAssignedToField != null && !customAssignedToField.isEmpty()) {
                mapping.put("assigned_to", customAssignedToField);
            } else {
                mapping.put("assigned_to", "agent_active_logged_on_users");
            }
        }
        return mapping;
    }

     /**
      * Identity mapping whose keys match the keys that getNWAdapterDetails puts into each adapter
      * object. The exception is discovery_source, which that method does not set.
      */
     public HashMap nwAdapterProperties() {
        HashMap mapping = new HashMap();
        mapping.put("ip_default_gateway", "ip_default_gateway");
        mapping.put("netmask", "netmask");
        mapping.put("mac_manufacturer", "mac_manufacturer");
        mapping.put("ip_address", "ip_address");
        mapping.put("dns_domain", "dns_domain");
        mapping.put("dhcp_enabled", "dhcp_enabled");
        mapping.put("name", "name");
        mapping.put("cmdb_ci", "cmdb_ci");
        mapping.put("mac_address", "mac_address");
        mapping.put("sys_id", "sys_id");
        mapping.put("discovery_source", "discovery_source");
        return mapping;
    }
     
    /**
     * Maps ServiceNow software fields to keys of the installed-software inventory JSON.
     */
    public HashMap softwareProperties() {
        HashMap mapping = new HashMap();
        mapping.put("manufacturer", "manufacturer_name");
        mapping.put("name", "software_name");
        mapping.put("version", "software_version");
        mapping.put("software_id", "software_id");
        mapping.put("uninstall_string", "uninstall_string");

        return mapping;
    }

    /**
     * Identity mapping matching the keys that getSoftwareInstalledDetails writes into each
     * installed-software object.
     */
    public HashMap softwareInstalledProperties() {
        HashMap mapping = new HashMap();
        mapping.put("installed_date", "installed_date");
        mapping.put("name", "name");
        mapping.put("installed_on", "installed_on");
        mapping.put("software", "software");
        mapping.put("uninstall_string", "uninstall_string");
        return mapping;
    }
    
    /**
     * Maps the ServiceNow manufacturer name to the inventory manufacturer_name key.
     */
    public HashMap manufacProperties() {
        HashMap mapping = new HashMap();
        mapping.put("name", "manufacturer_name");
        mapping.put("manufacturer", "manufacturer");
        return mapping;
    }

    /**
     * Runs the inventory computer-summary API in-process instead of over HTTP. It filters the
     * summary to one resource and sets the isservicenow flag. The output is cast to JSONArray, so
     * a call that produces any other output type fails with a ClassCastException.
     */
    public JSONArray getComputerDetails(long resourceId) throws Exception {
        // The request mapper is initialised on every call before the URI lookup below is made.
        APIRequestMapper.createRequestMapper();
        RequestMapper.Entity.Request request = APIRequestMapper.getRequestForUri("inventory", "invcomputerssummary", "invcomputerssummary");
        APIRequest apiRequest = new APIRequest();
        HttpServletRequest httpServletRequest = apiRequest.getHttpServletRequest();
        HashMap parametersList = new HashMap();
        parametersList.put("residfilter", resourceId);
        parametersList.put("isservicenow",Boolean.TRUE);
        apiRequest.setParameterList(parametersList);
        apiRequest.setRequest(request);
        apiRequest.setHttpServletRequest(httpServletRequest);
        apiRequest.setHttpServletResponse(null);
        APIUtil apiUtil = new APIUtil();
        apiUtil.handleMethodInvocation(apiRequest);
        JSONArray computerDetailsJsonArr = (JSONArray) apiUtil.getOutput();
        return computerDetailsJsonArr;
    }

    /**
     * Reads the network adapters of one computer straight from the database. It returns only the
     * adapters that have no ServiceNow sys_id yet, and it returns null rather than an empty array
     * when the computer has no rows. As side effects it writes three organisation-cache entries
     * that are used later in the sync.
     */
    public JSONArray getNWAdapterDetails(long resourceId, String computerSysId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("InvHWComponent"));
        query.addJoin(new Join("InvHWComponent", "InvNetworkAdapter", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, 2));
        query.addJoin(new Join("InvHWComponent", "InvHW", new String[]{"HW_ID"}, new String[]{"HW_ID"}, 2));
        query.addJoin(new Join("InvHW", "InvManufacturer", new String[]{"MANUFACTURER_ID"}, new String[]{"MANUFACTURER_ID"}, 2));
        // The two ServiceNow mapping tables are joined differently from the inventory tables, so
        // adapters and manufacturers that have not yet been mapped still come back, with empty
        // mapping columns.
        query.addJoin(new Join("InvManufacturer", "ServiceNowInvManufacturerMapping", new String[]{"MANUFACTURER_ID"}, new String[]{"MANUFACTURER_ID"}, 1));
        query.addJoin(new Join("InvHWComponent", "ServiceNowInvHWComponentMapping", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, 1));

        query.addSelectColumn(Column.getColumn("InvHW", "HW_ID"));
        query.addSelectColumn(Column.getColumn("InvHW", "HW_NAME"));
        query.addSelectColumn(Column.getColumn("InvHW", "MANUFACTURER_ID"));
        query.addSelectColumn(Column.getColumn("InvNetworkAdapter", "COMPONENT_ID"));
        query.addSelectColumn(Column.getColumn("InvNetworkAdapter", "DEFAULT_IP_GATEWAY"));
        query.addSelectColumn(Column.getColumn("InvNetworkAdapter", "IP_SUBNET"));
        query.addSelectColumn(Column.getColumn("InvNetworkAdapter", "IP_ADDR"));
        query.addSelectColumn(Column.getColumn("InvNetworkAdapter", "DNS_DOMAIN"));
        query.addSelectColumn(Column.getColumn("InvNetworkAdapter", "IS_DHCP_ENABLED"));
        query.addSelectColumn(Column.getColumn("InvHWComponent", "COMPONENT_ID"));
        query.addSelectColumn(Column.getColumn("InvHWComponent", "HW_ID"));
        query.addSelectColumn(Column.getColumn("InvHWComponent", "DEVICE_ID"));
        query.addSelectColumn(Column.getColumn("InvManufacturer", "MANUFACTURER_ID"));
        query.addSelectColumn(Column.getColumn("InvManufacturer", "MANUFACTURER_NAME"));
        query.addSelectColumn(Column.getColumn("ServiceNowInvManufacturerMapping", "MAPPING_ID"));
        query.addSelectColumn(Column.getColumn("ServiceNowInvManufacturerMapping", "MANUFACTURER_ID"));
        query.addSelectColumn(Column.getColumn("ServiceNowInvManufacturerMapping", "SYS_ID"));
        query.addSelectColumn(Column.getColumn("ServiceNowInvHWComponentMapping", "MAPPING_ID"));
        query.addSelectColumn(Column.getColumn("ServiceNowInvHWComponentMapping", "COMPONENT_ID"));
        query.addSelectColumn(Column.getColumn("ServiceNowInvHWComponentMapping", "COMPONENT_TYPE"));
        query.addSelectColumn(Column.getColumn("ServiceNowInvHWComponentMapping", "COMPUTER_ID"));
        query.addSelectColumn(Column.getColumn("ServiceNowInvHWComponentMapping", "SYS_ID"));

        // Restricts the rows to hardware components that belong to the given computer.
        Criteria cri = new Criteria(Column.getColumn("InvHWComponent", "COMPUTER_ID"), resourceId, 0);
        query.setCriteria(cri);
        DataObject dataObject = DataAccess.get(query);
        JSONArray newAdaptersArr = null;

        // The cache writes below sit inside this branch, so when the query returns nothing, the
        // previous values of the three cache keys stay in place.
        if ((dataObject != null) && (!dataObject.isEmpty())) {
            newAdaptersArr = new JSONArray();
            JSONObject nwAdapterJson = null;
            // Collects the manufacturers that have no ServiceNow mapping row, keyed by name with
            // the inventory ID as the value.
            HashMap<String, String> manufacturerDetailsMap = new HashMap<String, String>();
            HashMap<String, String> hwUpdatedMap = new HashMap<String, String>();
            JSONArray mappedNWAdapters = new JSONArray();
            HashMap<String, String> hwDetailsMap = new HashMap<String, String>();
            // Builds one adapter object per InvHW row; each component row of that hardware then
            // fills in the address fields.
            Iterator hwRowIte = dataObject.getRows("InvHW");
            while (hwRowIte.hasNext()) {
                Row hwRow = (Row) hwRowIte.next();
                nwAdapterJson = new JSONObject();
                nwAdapterJson.put("name", hwRow.get("HW_NAME").toString());
                nwAdapterJson.put("cmdb_ci", computerSysId);
                JSONObject hwCompDetailsMap = new JSONObject();
                hwCompDetailsMap.put("hw_id", hwRow.get("HW_ID"));
                // A fixed component type is stored with each hardware entry so that later steps
                // can tell what kind of component the ID refers to.
                hwCompDetailsMap.put("component_type", 22);
                Iterator hwCompIte = dataObject.getRows("InvHWComponent", new Criteria(Column.getColumn("InvHWComponent", "HW_ID"), hwRow.get("HW_ID"), 0));
                boolean isNwAdapterMapped = false;
                // If several components share one HW_ID, each pass overwrites the same keys, so
                // the adapter object ends up with the values of the last component row.
                while (hwCompIte.hasNext()) {
                    Row hwCompRow = (Row) hwCompIte.next();
                    nwAdapterJson.put("mac_address", hwCompRow.get("DEVICE_ID"));
                    hwCompDetailsMap.put("component_id", hwCompRow.get("COMPONENT_ID"));
                    Row nwAdapRow = dataObject.getRow("InvNetworkAdapter", new Criteria(Column.getColumn("InvNetworkAdapter", "COMPONENT_ID"), hwCompRow.get("COMPONENT_ID"), 0));
                    // Every column read here with toString must be non-null, and the component
                    // must have a matching InvNetworkAdapter row.
                    nwAdapterJson.put("ip_default_gateway", nwAdapRow.get("DEFAULT_IP_GATEWAY").toString());
                    nwAdapterJson.put("netmask", nwAdapRow.get("IP_SUBNET").toString());
                    nwAdapterJson.put("ip_address", nwAdapRow.get("IP_ADDR").toString());
                    nwAdapterJson.put("dns_domain", nwAdapRow.get("DNS_DOMAIN").toString());
                    nwAdapterJson.put("dhcp_enabled", nwAdapRow.get("IS_DHCP_ENABLED").toString());
                    Row snCompRow = dataObject.getRow("ServiceNowInvHWComponentMapping", new Criteria(Column.getColumn("ServiceNowInvHWComponentMapping", "COMPONENT_ID"), hwCompRow.get("COMPONENT_ID"), 0));
                    // A mapping row with a SYS_ID marks the adapter as already present in
                    // ServiceNow; the sys_id then travels with the object so that it can be
                    // updated rather than created.
                    if ((snCompRow != null) && (null != snCompRow.get("SYS_ID"))) {
                        isNwAdapterMapped = true;
                        nwAdapterJson.put("sys_id", snCompRow.get("SYS_ID").toString());
                    }
                }
                Row manufacturerRow = dataObject.getRow("InvManufacturer", new Criteria(Column.getColumn("InvManufacturer", "MANUFACTURER_ID"), hwRow.get("MANUFACTURER_ID"), 0));
                nwAdapterJson.put("mac_manufacturer", manufacturerRow.get("MANUFACTURER_NAME"));
                Row serviceNowManRow = dataObject.getRow("ServiceNowInvManufacturerMapping", new Criteria(Column.getColumn("ServiceNowInvManufacturerMapping", "MANUFACTURER_ID"), hwRow.get("MANUFACTURER_ID"), 0));
                if ((serviceNowManRow == null || null == serviceNowManRow.get("MANUFACTURER_ID"))) {
                    manufacturerDetailsMap.put(String.valueOf((manufacturerRow.get("MANUFACTURER_NAME"))), String.valueOf((manufacturerRow.get("MANUFACTURER_ID"))));
                }
                // Keyed by the trimmed hardware name and holding a JSON string. Two adapters with
                // the same name keep only the later entry.
                hwDetailsMap.put(hwRow.get("HW_NAME").toString().trim(), hwCompDetailsMap.toString());
                if (isNwAdapterMapped) {
                    mappedNWAdapters.put(nwAdapterJson);
                } else {
                    newAdaptersArr.put(nwAdapterJson);
                }
            }
            // Adapters that are already mapped are not returned; they are handed on through the
            // cache as a JSON string under "mappedNwAdapters".
            hwUpdatedMap.put("mappedNwAdapters", mappedNWAdapters.toString());
            CacheAccess.getMapImpl().OrgCache.key("manufacturerDetailsMap").set(manufacturerDetailsMap);
            CacheAccess.getMapImpl().OrgCache.key("hwDetailsMap").set(hwDetailsMap);
            CacheAccess.getMapImpl().OrgCache.key("hwUpdatedMap").set(hwUpdatedMap);
        }
        return newAdaptersArr;
    }

    
    /**
     * Fetches the installed software of one computer through the in-process inventory API, with
     * the isservicenow flag set. Unlike getComputerDetails, it passes no servlet request and asks
     * for a page limit of 5000.
     */
    public JSONArray getSoftwareDetails(long resourceId) throws Exception {
        APIRequestMapper.createRequestMapper();
        RequestMapper.Entity.Request request = APIRequestMapper.getRequestForUri("inventory", "installedsoftware", "installedsoftware");
        APIRequest apiRequest = new APIRequest();
        HashMap parametersList = new HashMap();
        parametersList.put("resid", resourceId);
        parametersList.put("isservicenow",Boolean.TRUE);
        apiRequest.setParameterList(parametersList);
        apiRequest.setRequest(request);
        apiRequest.setHttpServletRequest(null);
        apiRequest.setHttpServletResponse(null);
        apiRequest.setPageLimit(5000);
        APIUtil apiUtil = new APIUtil();
        apiUtil.handleMethodInvocation(apiRequest);
        JSONArray softwareDetailsJsonArr = (JSONArray) apiUtil.getOutput();
        return softwareDetailsJsonArr;
    }
    
    /**
     * Builds installed-software records linking a computer's sys_id to ServiceNow software
     * references. softwareInstallationMap maps a software key to its ServiceNow software value,
     * and the cached softwareDetailsMap maps the same key to a JSON string of inventory details. A
     * null map yields an empty array.
     */
    public JSONArray getSoftwareInstalledDetails(String computerSysId, HashMap<String, String> softwareInstallationMap) throws Exception {
        if(softwareInstallationMap == null ){
            softwareInstallationMap = new HashMap<String,String>();
        }
        Iterator<String> iterator = softwareInstallationMap.keySet().iterator();
        JSONArray softwareIInstalledJsonArray = new JSONArray();
        // This cache entry must have been filled earlier in the sync; if it is missing, every key
        // is skipped and the result is empty.
        HashMap<String, String> softwareDetailsMap = (HashMap<String, String>) CacheAccess.getMapImpl().OrgCache.key("softwareDetailsMap").get();
        if(softwareDetailsMap == null ){
            softwareDetailsMap = new HashMap<String,String>();
        }
        while(iterator.hasNext()){
            String key = iterator.next().trim();
            JSONObject softwareDetails = softwareDetailsMap.get(key) != null ? new JSONObject(softwareDetailsMap.get(key)) : new JSONObject();
            // Keys with no cached details produce no record, so the output can be shorter than the
            // input map.
            if(!softwareDetails.isEmpty()){
                JSONObject softwareInstalledJsonObj = new JSONObject();
                softwareInstalledJsonObj.put("installed_date", softwareDetails.get("installed_date"));
                softwareInstalledJsonObj.put("uninstall_string", softwareDetails.get("uninstall_string"));
                softwareInstalledJsonObj.put("name", softwareDetails.get("software_name"));
                softwareInstalledJsonObj.put("installed_on", computerSysId);
                softwareInstalledJsonObj.put("software", softwareInstallationMap.get(key));
                softwareIInstalledJsonArray.put(softwareInstalledJsonObj);
            }
        }
        return softwareIInstalledJsonArray;
    }
    
    /**
     * Builds removed-software rows for one computer, or for a list of computers when resourceID is
     * null, and uploads them. It returns true when nothing was found, when the final remainder is
     * empty, and also when an exception occurs; only the last upload's result can make it return
     * false.
     */
    public boolean removedSoftwares(HashMap<String, String> serverDetails, Long resourceID, HashMap commonProps, ArrayList resourceIDs, boolean isDBSync) {
        JSONArray softwares = new JSONArray();
        int removedSoftwareCount = 0;
        try {
            SelectQuery removedSoftwareQuery = new SelectQueryImpl(Table.getTable("InvSWAuditHistory"));
            removedSoftwareQuery.addJoin(new Join("InvSWAuditHistory", "InvAuditHistory", new String[]{"INV_AUDIT_HISTORY_ID"}, new String[]{"INV_AUDIT_HISTORY_ID"}, 2));
            removedSoftwareQuery.addJoin(new Join("InvSWAuditHistory", "InvSW", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 2));
            removedSoftwareQuery.addJoin(new Join("InvSW", "InvManufacturer", new String[]{"MANUFACTURER_ID"}, new String[]{"MANUFACTURER_ID"}, 2));
            removedSoftwareQuery.addSelectColumn(Column.getColumn("InvAuditHistory", "INV_AUDIT_HISTORY_ID"));
            removedSoftwareQuery.addSelectColumn(Column.getColumn("InvAuditHistory", "COMPUTER_ID"));
            removedSoftwareQuery.addSelectColumn(Column.getColumn("InvSWAuditHistory", "INV_AUDIT_HISTORY_ID"));
            removedSoftwareQuery.addSelectColumn(Column.getColumn("InvSWAuditHistory", "SOFTWARE_ID"));
            removedSoftwareQuery.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_ID"));
            removedSoftwareQuery.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_NAME"));
            removedSoftwareQuery.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_VERSION"));
            removedSoftwareQuery.addSelectColumn(Column.getColumn("InvSW", "MANUFACTURER_ID"));
            removedSoftwareQuery.addSelectColumn(Column.getColumn("InvManufacturer", "MANUFACTURER_ID"));
            removedSoftwareQuery.addSelectColumn(Column.getColumn("InvManufacturer", "MANUFACTURER_NAME"));
            Criteria resourceCriteria = null;
            if (resourceID != null) {
                resourceCriteria = new Criteria(Column.getColumn("InvAuditHistory", "COMPUTER_ID"), resourceID, 0);
            } else {
                // With no single ID, the criteria is built over the whole resourceIDs list, and
                // the first ID stands in as the queue key. resourceIDs must then be non-empty, or
                // get(0) throws.
                resourceCriteria = new Criteria(Column.getColumn("InvAuditHistory", "COMPUTER_ID"), resourceIDs.toArray(), 8);
                resourceID = (Long) resourceIDs.get(0);
            }
            Criteria deleteCriteria = new Criteria(Column.getColumn("InvAuditHistory", "OPERATION_TYPE"), 3, 0);
            removedSoftwareQuery.setCriteria(resourceCriteria.and(deleteCriteria));
            DataObject dataObject = DataAccess.get(removedSoftwareQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                // The two iterators are advanced together, so the nth InvAuditHistory row is
                // paired with the nth InvSWAuditHistory row; this relies on both yielding matching
                // rows in the same order.
                Iterator invswAuditHistory = dataObject.getRows("InvSWAuditHistory");
                Iterator invAuditHistory = dataObject.getRows("InvAuditHistory");
                while (invAuditHistory.hasNext()) {
                    Row invAuditHistoryRow = (Row) invAuditHistory.next();
                    Row invswAuditHistoryRow = (Row) invswAuditHistory.next();
                    Row softwareRow = dataObject.getRow("InvSW", new Criteria(Column.getColumn("InvSW", "SOFTWARE_ID"), invswAuditHistoryRow.get("SOFTWARE_ID"), 0));
                    Row manufacuterRow = dataObject.getRow("InvManufacturer", new Criteria(Column.getColumn("InvManufacturer", "MANUFACTURER_ID"), softwareRow.get("MANUFACTURER_ID"), 0));
                    String softwareName = filterValue(softwareRow.getString("SOFTWARE_NAME"));
                    String version = filterValue(softwareRow.getString("SOFTWARE_VERSION"));
                    String manufacturer = filterValue(manufacuterRow.getString("MANUFACTURER_NAME"));
                    JSONObject software = new JSONObject();
                    // In a DB sync, commonProps is keyed by computer ID and holds one property map
                    // per computer; otherwise it is itself the property map of the single
                    // computer.
                    if (isDBSync) {
                        Long computerID = invAuditHistoryRow.getLong("COMPUTER_ID");
                        HashMap commonProp = (HashMap) commonProps.get(computerID);
                        software.put("u_resource_id", commonProp.get("u_resource_id"));
                        software.put("u_serial_number", commonProp.get("u_serial_number"));
                    } else {
                        software.put("u_resource_id", commonProps.get("u_resource_id"));
                        software.put("u_serial_number", commonProps.get("u_serial_number"));
                    }
                    // Values pass through the local filterValue first and then through
                    // InvPropertyHandler.filterValue.
                    software.put("u_name", InvPropertyHandler.filterValue(softwareName));
                    software.put("u_version", InvPropertyHandler.filterValue(version));
                    software.put("u_manufacturer", InvPropertyHandler.filterValue(manufacturer));
                    softwares.put(software);
                    removedSoftwareCount++;
                    // Each full batch is posted straight away and its result is ignored. For
                    // example, with a batch size of 100 and 250 rows, two posts of 100 are sent
                    // here and the last 50 go to postDataOrAddToQueue.
                    if (removedSoftwareCount == SGCBatchUtil.getBatchSize()) {
                        postData(serverDetails, softwares, "removedSoftware", "/api/now/import/x_manen_sgec_meec_removed_software/insertMultiple");
                        softwares = new JSONArray();
                        removedSoftwareCount = 0;
                    }
                }
            } else {
                return true;
            }
            if (removedSoftwareCount > 0) {
                return postDataOrAddToQueue(serverDetails, resourceID, softwares, "removedSoftware", "/api/now/import/x_manen_sgec_meec_removed_software/insertMultiple");
            } else {
                return true;
            }
        } catch (Exception e) {
            ServiceNowInvDataHandler.logger.log(Level.WARNING, "Exception occurred while construct removed Software data",e);
            return true;
        }
    }

    /**
     * Uses the configured batch size from SGCBatchUtil.
     */
    public boolean postDataInBatches(HashMap<String, String> serverDetails, JSONArray data, String dataSource, String URI) throws Exception {
        return postDataInBatches(serverDetails, data, dataSource, URI, SGCBatchUtil.getBatchSize());
    }

    /**
     * Posts the data in slices of batchSize; for example, 250 items with a batch size of 100 go
     * out as [0,100), [100,200) and [200,250). It stops at the first failed slice and returns
     * false, while earlier slices stay posted. batchSize must be positive, because zero would
     * never advance startIndex.
     */
    public boolean postDataInBatches(HashMap<String, String> serverDetails, JSONArray data, String dataSource, String URI, int batchSize) throws Exception {

        boolean isPosted = false;

        if (!data.isEmpty()) {

            List<Object> dataList = data.toList();
            int maxIndex = data.length();

            for (int startIndex = 0; startIndex < maxIndex; startIndex += batchSize) {
                int endIndex = Math.min(maxIndex, startIndex + batchSize);
                JSONArray batchData = new JSONArray(dataList.subList(startIndex, endIndex));
                isPosted = postData(serverDetails, batchData, dataSource, URI);
                if (!isPosted) {
                    break;
                }
            }

        } else {
            logger.log(Level.INFO, " empty {0} details obtained from inventory {1}", new Object[] { dataSource, data });
            isPosted = true;
        }
        return isPosted;
    }

    /**
     * Convenience overload that takes the server details from the current ServiceNow
     * configuration.
     */
    public boolean postData(JSONArray data, String dataSource, String URI) throws Exception {
        return postData(ServiceNowUtil.getInstance().getServerDetails(), data, dataSource, URI);
    }

    /**
     * If the batch queue accepts the data, the method returns true without posting, and the upload
     * happens later from the queue. Only a rejected add triggers an immediate post.
     */
    public boolean postDataOrAddToQueue(HashMap<String, String> serverDetails, Long resourceId, JSONArray data, String dataSource, String URI) throws Exception {
        if(!sgcBatchProcessorTask.addToBatchQueue(resourceId, dataSource, data)) {
            return postData(serverDetails, data, dataSource, URI);
        }
        return true;
    }
    
    /**
     * Sends {dataSource: data} to the given URI with POST. Success is judged only by the response
     * text containing "Success", so a null response or any other text returns false. An empty
     * array returns true without any network call.
     */
    public boolean postData(HashMap<String, String> serverDetails, JSONArray data, String dataSource, String URI) throws Exception {
        boolean isDataPosted = Boolean.FALSE;
        JSONObject postData = new JSONObject();
        postData.put(dataSource, data);
        if (!data.isEmpty()) {
            logger.log(Level.INFO, "following {0}  details going to post to data source {1}", new Object[]{dataSource, postData});
            String response = ServiceNowRequestPost.getInstance().connectToDataSource(serverDetails, URI, postData, "POST");
            if (response != null && response.contains("Success")) {
                isDataPosted = Boolean.TRUE;
                logger.log(Level.INFO, "Successfully posted {0}  data to Data Source {1}", new Object[]{dataSource, response});
            } else {
                logger.log(Level.INFO, "response received from servicenow for {0} data {1}",new Object[]{dataSource, response});
            }
        } else {
            isDataPosted = Boolean.TRUE;
            logger.log(Level.INFO, " empty {0} details obtained from inventory {1}", new Object[]{dataSource, postData});
        }
        return isDataPosted;
    }

    /**
     * Normalises placeholder values to an empty string: null, empty, "-", "--", "Unknown", "No
     * Asset Tag", "None" and "null". Matching is exact and case-sensitive, so "unknown" is
     * returned unchanged.
     */
    public String filterValue(String value) {
        if (value == null) {
            value = "";
        } else if (value.isEmpty() || value.equals("-") || value.equals("--") || value.equals("Unknown") || value.equals("No Asset Tag") || value.equals("None") || value.equals("null")) {
            value = "";
        }

        return value;
    }
    
    /**
     * Looks up a ServiceNow user's sys_id through the sys_user table API, using the configured
     * user-mapping query and asking for at most one record. It returns null when the status is not
     * 200, when no user matches, or when any exception occurs. The exception is logged without its
     * stack trace.
     */
    public String getUserSysIdFromInstance(String loginName) {
        String sysId = null;
        try {
            ServiceNowRestAPI serviceNowRestAPI = new ServiceNowRestAPI();
            serviceNowRestAPI.setApiURL("/api/now/table/sys_user");
            serviceNowRestAPI.setQueryStr(getUserMappingQuery(loginName));
            serviceNowRestAPI.setFields("sys_id,user_name,first_name,last_name,email");//No I18N
            serviceNowRestAPI.setLimit(1);
            if (serviceNowRestAPI.executeRequest() == 200) {
                JSONObject responseJson = (JSONObject) serviceNowRestAPI.getResponseObject();
                JSONArray usersJsonArr = responseJson.optJSONArray("result");
                if (usersJsonArr != null && !usersJsonArr.isEmpty()) {
                    // Only the first result is used, which matches the limit of 1 set above.
                    sysId = usersJsonArr.getJSONObject(0).getString("sys_id");
                } else {
                    logger.log(Level.WARNING, "User not found in ServiceNow");
                }
            } else {
                logger.log(Level.WARNING, "ServiceNow API {0} :: failed with response - {1}", new Object[]{"/api/now/table/sys_user", serviceNowRestAPI.getResponseMap()});//No I18N
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in getting sysId for loginName - {0}", loginName);//No I18N
        }
        return sysId;
    }
    
    /**
     * The configured criteria is a format pattern that receives the login name as its first
     * argument; with the default, "user01" becomes "user_name=user01". A configured pattern that
     * refers to further arguments makes String.format throw, which getUserSysIdFromInstance
     * catches and turns into a null result.
     */
    public String getUserMappingQuery(String loginName) {
        String userMappingCriteria = ServiceNowUtil.getInstance().getServiceNowParameter("SERVICENOW_USERMAPPING_CRITERIA");
        if (userMappingCriteria == null || userMappingCriteria.isEmpty()) {
            userMappingCriteria = "user_name=%1$s";
        }
        logger.log(Level.INFO, "SERVICENOW_USERMAPPING_CRITERIA = {0}", userMappingCriteria);
        return String.format(userMappingCriteria, loginName);
    }
    
    /**
     * Returns the value only when it names a single user: null or anything containing a comma,
     * such as "a,b", gives null. An empty string contains no comma and is returned as is.
     */
    public String getSingleUser(String loggedOnUsers) {
        if (loggedOnUsers != null && !loggedOnUsers.contains(",")) {
            return loggedOnUsers;
        } else {
            logger.log(Level.WARNING, "Username is null or contains multiple values");//No I18N
        }
        return null;
    }
    
    /**
     * Records the last logged-on user of a resource and whether its data was posted. Properties
     * rejects null values, so resourceId and loggedUser must both be non-null or a
     * NullPointerException is thrown before the mapping is stored.
     */
    public void addOrUpdateUserMapping(Long resourceId, String loggedUser, boolean isPosted) {
        Properties prop = new Properties();
        prop.setProperty("RESOURCE_ID", resourceId.toString()); //No I18N
        prop.setProperty("TABLE", "DCSNOWUserMapping"); //No I18N
        prop.setProperty("LAST_LOGGED_ON_USER", loggedUser); //No I18N
        prop.setProperty("IS_DATA_POSTED", String.valueOf(isPosted)); //No I18N
        UserMappingtoSDP.getInstance().addorUpdateDCSDPUserMapping(prop);
    }
}
