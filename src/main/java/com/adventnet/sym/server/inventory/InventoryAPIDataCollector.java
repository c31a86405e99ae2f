/*
 * Builds the JSON payloads for an inventory API from an APIRequest whose parameter map carries the
 * caller's "loginid" and, for per-computer calls, a "resid". Fleet-wide summaries read counts
 * through InvDBUtil for the current customer, rename the keys into snake_case and store every
 * value as a string. Per-computer summaries first run checkResourceStatus, which can cut the call
 * short with an object holding error_code and error_description, and then flatten InvReportsUtil
 * hashtables using "--" or "0" defaults. The scan entry points keep only the requested resource
 * IDs that pass checkIfResourceManaged before starting InvScanTaskExecutor, and the filter
 * endpoint lists manufacturers, categories, hardware types and OS names. Most methods log
 * exceptions and return whatever JSON they had built so far instead of throwing.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.RemoteResourceUtil;
import com.adventnet.sym.webclient.inventory.InvReportsUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.api.util.APIRequest;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Apart from isInvScanCompType, instances keep no state of their own: the customer is read from
 * CustomerInfoUtil on each call and the technician from the request's "loginid".
 */
public class InventoryAPIDataCollector {

    /**
     * Only scanComputers sets this, and nothing in this class resets it, so once it is true it
     * stays true for the rest of the instance's life.
     */
    private boolean isInvScanCompType = false;
    private static Logger logger = Logger.getLogger("InventoryAPILogger");

    /**
     * Gathers five fleet summaries under fixed keys. Each helper catches its own errors, except
     * getScanStatusSummary, which parses "loginid" and queries InvDBUtil outside its try. A
     * missing or non-numeric login ID therefore lands in the catch here, and every key that had
     * not yet been put is absent from the result.
     */
    public JSONObject getAllSummary(APIRequest apiRequest) {
        JSONObject allSummary = new JSONObject();
        try {
            allSummary.put("audit_summary", getScanStatusSummary(apiRequest));
            allSummary.put("computer_by_os", getComputerByOS(apiRequest));
            allSummary.put("software_summary", getSoftwareSummary(apiRequest));
            allSummary.put("software_compliance_summary", getLicenseSummary(apiRequest));
            allSummary.put("warranty_summary", getWarrantySummary(apiRequest));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while collecting inventory summary ", e);
        }
        return allSummary;
    }

    /**
     * Matches getAllSummary except for audit_summary, which comes from getScanStatusSummaryData.
     * That method keeps InvDBUtil's own key names instead of the renamed scan_success, scan_failed
     * and not_scanned, and its query is told whether the technician manages all computers.
     */
    public JSONObject getAllSummaryData(APIRequest apiRequest) {        
        JSONObject allSummary = new JSONObject();
        try {
            allSummary.put("audit_summary", getScanStatusSummaryData(apiRequest));
            allSummary.put("computer_by_os", getComputerByOS(apiRequest));
            allSummary.put("software_summary", getSoftwareSummary(apiRequest));
            allSummary.put("software_compliance_summary", getLicenseSummary(apiRequest));
            allSummary.put("warranty_summary", getWarrantySummary(apiRequest));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while collecting inventory summary ", e);
        }
        return allSummary;
    }
    
    /**
     * Calls six per-computer builders in a fixed order and stops at the first result that carries
     * error_code, returning that error object alone in place of the combined summary. Each builder
     * repeats checkResourceStatus, so a missing or unmanaged resid is normally caught by the first
     * call, getComputerSummary, and the remaining builders never run.
     */
    public JSONObject getAllComputerSummary(APIRequest apiRequest) {
        JSONObject allSummary = new JSONObject();
        try {
            JSONObject jsonObject = getComputerSummary(apiRequest);
            boolean isError = checkForError(jsonObject);
            if(isError) {
                return jsonObject;
            }
            allSummary.put("computer_summary", jsonObject);
            
            jsonObject = getComputerAssetSummary(apiRequest);
            isError = checkForError(jsonObject);
            if(isError) {
                return jsonObject;
            }
            allSummary.put("asset_summary", jsonObject);
            
            jsonObject = getComputerOSSummary(apiRequest);
            isError = checkForError(jsonObject);
            if(isError) {
                return jsonObject;
            }
            allSummary.put("computer_os_summary", jsonObject);
            
            jsonObject = getComputerHardwareSummary(apiRequest);
            isError = checkForError(jsonObject);
            if(isError) {
                return jsonObject;
            }
            allSummary.put("computer_hardware_summary", jsonObject);
            
            jsonObject = getComputerDiskSummary(apiRequest);
            isError = checkForError(jsonObject);
            if(isError) {
                return jsonObject;
            }
            allSummary.put("computer_disk_summary", jsonObject);
            
            // The network builder returns an array and wraps any error as its only element. The
            // error is unwrapped with getJSONObject(0), so the caller gets the same error shape as
            // from the object builders.
            JSONArray jsonArray = getComputerNWASummary(apiRequest);
            isError = checkForError(jsonArray);
            if(isError) {
                return jsonArray.getJSONObject(0);
            }
            allSummary.put("computer_network_adapter_summary", jsonArray);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while collecting computers summary ", e);
        }
        
        return allSummary;
    }
    
    /**
     * Returns true only when a JSONObject has an error_code entry, or when a JSONArray's first
     * element has one; any other type gives false. If reading the first element throws, as on an
     * empty array or a non-object element, the exception is logged and false is returned, so the
     * caller treats the value as data.
     */
    private boolean checkForError(Object returnedObject) {
        try {
            if(returnedObject instanceof JSONObject) {
                if(((JSONObject) returnedObject).opt("error_code") != null) {
                    return true;
                }
            } else if(returnedObject instanceof JSONArray) {
                JSONObject jsonObject = ((JSONArray) returnedObject).getJSONObject(0);
                if(jsonObject.opt("error_code") != null) {
                    return true;
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while checking for error in the message response ", e);
        }
        return false;
    }

    /**
     * Returns the fleet audit counts for the current customer and technician under the three
     * renamed keys. The login ID is parsed and InvDBUtil is queried before the try, so failures in
     * those steps propagate to the caller.
     */
    public JSONObject getScanStatusSummary(APIRequest apiRequest) {
        JSONObject scanSummary = new JSONObject();
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        LinkedHashMap auditSummary =InvDBUtil.getComputerAuditSummary(Long.valueOf(Long.parseLong(apiRequest.getParameterList().get("loginid").toString())), customerID);
        // The renamed map is a LinkedHashMap, which accepts null values. A label missing from
        // InvDBUtil's map therefore reaches the copy loop as null, its toString throws, the loop
        // stops with a logged exception, and only the keys inserted before it are returned.
        auditSummary = getModifiedAuditDetails(auditSummary);
        try {
            Set keySet = auditSummary.keySet();
            if(keySet.size()>0) {
                Iterator iterator = keySet.iterator();
                while(iterator.hasNext()) {
                    String key = iterator.next().toString();
                    // Every value is stored in its string form, so a count of 12 appears in the
                    // JSON as "12", not as a number.
                    String value = auditSummary.get(key).toString();
                    scanSummary.put(key, value);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting scan summary ", e);
        }
        return scanSummary;
    }
    
    /**
     * Does the same copy as getScanStatusSummary but keeps InvDBUtil's key names, and it passes
     * whether the technician manages all computers. Parsing and the query again run before the
     * try, so their exceptions reach the caller.
     */
    public JSONObject getScanStatusSummaryData(APIRequest apiRequest) {
        JSONObject scanSummary = new JSONObject();
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();        
        Long loginID = Long.parseLong(apiRequest.getParameterList().get("loginid").toString());
        boolean isUserManagingAllComputers = DMUserHandler.isUserManagingAllComputers(loginID);
        
        HashMap auditSummary =InvDBUtil.getComputerAuditSummary(loginID, customerID,isUserManagingAllComputers);
        try {
            Set keySet = auditSummary.keySet();
            if(keySet.size()>0) {
                Iterator iterator = keySet.iterator();
                while(iterator.hasNext()) {
                    String key = iterator.next().toString();
                    String value = auditSummary.get(key).toString();
                    scanSummary.put(key, value);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting scan summary ", e);
        }
        return scanSummary;
    }

    /**
     * Copies the computer count per operating system, keyed as InvDBUtil returns it, and turns
     * each count into a string. The two leading null arguments are passed through unchanged. Any
     * failure is logged, and the object built so far is returned.
     */
    public JSONObject getComputerByOS(APIRequest apiRequest) {
        JSONObject osSummary = new JSONObject();
        try {
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            HashMap osDetails = InvDBUtil.getComputerByOSCount(null, null, customerID,
                    Long.valueOf(Long.parseLong(apiRequest.getParameterList().get("loginid").toString())));
            Set keySet = osDetails.keySet();
            if(keySet.size()>0) {
                Iterator iterator = keySet.iterator();
                while(iterator.hasNext()) {
                    String key = iterator.next().toString();
                    String value = osDetails.get(key).toString();
                    osSummary.put(key, value);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while collecting computer by os summary ", e);
        }
        return osSummary;
    }
    
    /**
     * Reads the software count map with getSWSummaryCount and keeps only its four totals under API
     * names. A total missing from the map becomes a null entry, and the copy loop stops at that
     * entry with a logged exception.
     */
    public JSONObject getSoftwareSummary(APIRequest apiRequest) {
        JSONObject softwareSummary = new JSONObject();
        try {
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            HashMap softwareDetails = InvDBUtil.getSWSummaryCount(Long.parseLong(apiRequest.getParameterList().get("loginid").toString()), customerID);
            softwareDetails = getModifiedSWSummaryDetails(softwareDetails);
            Set keySet = softwareDetails.keySet();
            if(keySet.size()>0) {
                Iterator iterator = keySet.iterator();
                while(iterator.hasNext()) {
                    String key = iterator.next().toString();
                    String value = softwareDetails.get(key).toString();
                    softwareSummary.put(key, value);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while collecting software summary ", e);
        }
        return softwareSummary;
    }
    
    /**
     * Runs the same getSWSummaryCount query as getSoftwareSummary but keeps only the four licence
     * compliance counts, so getAllSummary reads the count map twice.
     */
    public JSONObject getLicenseSummary(APIRequest apiRequest) {
        JSONObject licenseSummary = new JSONObject();
        try {
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            HashMap licenseDetails = InvDBUtil.getSWSummaryCount(Long.parseLong(apiRequest.getParameterList().get("loginid").toString()), customerID);
            licenseDetails = getModifiedLicenseDetails(licenseDetails);
            Set keySet = licenseDetails.keySet();
            if(keySet.size()>0) {
                Iterator iterator = keySet.iterator();
                while(iterator.hasNext()) {
                    String key = iterator.next().toString();
                    String value = licenseDetails.get(key).toString();
                    licenseSummary.put(key, value);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while collecting license summary ", e);
        }
        return licenseSummary;
    }

    /**
     * Maps the licensing keys of the software count map to API names in a fixed insertion order.
     * Absent source keys become null entries rather than being dropped, and the caller's loop
     * stops at the first of them.
     */
    private HashMap getModifiedLicenseDetails(HashMap swSummary) {
        LinkedHashMap<String, Object> licenseDetails= new LinkedHashMap<String, Object>();
        licenseDetails.put("license_in_compliance", swSummary.get("IN_COMPLIANCE"));
        licenseDetails.put("over_licensed", swSummary.get("OVER_LICENSED"));
        licenseDetails.put("under_licensed", swSummary.get("UNDER_LICENSED"));
        licenseDetails.put("expired_license", swSummary.get("LIC_EXPIRED"));
        return licenseDetails;
    }
    
    /**
     * Picks the four software totals out of the same count map that getModifiedLicenseDetails
     * reads. Every other entry is dropped.
     */
    private HashMap getModifiedSWSummaryDetails(HashMap swSummary) {
        LinkedHashMap<String, Object> licenseDetails= new LinkedHashMap<String, Object>();
        licenseDetails.put("total_software", swSummary.get("TOTAL_SW"));
        licenseDetails.put("commercial_software", swSummary.get("COMMERCIAL_SW"));
        licenseDetails.put("non_commercial_software", swSummary.get("NON_COMMERCIAL_SW"));
        licenseDetails.put("prohibited_software", swSummary.get("PROHIBITED_SW"));
        return licenseDetails;
    }
    
    /**
     * Unlike the other renaming methods, this one builds a Hashtable, which rejects null values. A
     * source table that lacks IN_COMPLIANCE, EXPIRED or UNIDENTIFIED makes put throw a
     * NullPointerException, and getWarrantySummary then logs it and returns an empty object.
     */
    private Hashtable getModifiedWarrantyDetails(Hashtable warrantySummary) {
        Hashtable<String, Object> warrantyDetails= new Hashtable<String, Object>();
        warrantyDetails.put("warranty_in_compliance", warrantySummary.get("IN_COMPLIANCE"));
        warrantyDetails.put("expired_warranty", warrantySummary.get("EXPIRED"));
        warrantyDetails.put("unidentified", warrantySummary.get("UNIDENTIFIED"));
        return warrantyDetails;
    }
    
    /**
     * Only these three labels are kept; any other entry of the audit map is dropped.
     */
    private LinkedHashMap getModifiedAuditDetails(HashMap auditSummary) {
        LinkedHashMap<String, Object> auditDetails= new LinkedHashMap<String, Object>();
        auditDetails.put("scan_success", auditSummary.get("Scan Success"));
        auditDetails.put("scan_failed", auditSummary.get("Scan Failed"));
        auditDetails.put("not_scanned", auditSummary.get("Not Scanned"));
        return auditDetails;        
    }

    public JSONObject getWarrantySummary(APIRequest apiRequest) {
        JSONObject warrantySummary = new JSONObject();
        try {
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            // getWarrantyCounts takes the customer ID first and the login ID second, the reverse
            // of getSWSummaryCount's argument order.
            Hashtable warrantyDetails = InvDBUtil.getWarrantyCounts(customerID, Long.parseLong(apiRequest.getParameterList().get("loginid").toString()));
            warrantyDetails = getModifiedWarrantyDetails(warrantyDetails);
            Set keySet = warrantyDetails.keySet();
            if(keySet.size()>0) {
                Iterator iterator = keySet.iterator();
                while(iterator.hasNext()) {
                    String key = iterator.next().toString();
                    String value = warrantyDetails.get(key).toString();
                    warrantySummary.put(key, value);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while collecting warranty summary ", e);
        }
        return warrantySummary;
    }
    
    /**
     * Returns the name, domain, primary owner, current user and last logon user of the computer in
     * "resid". The three resource fields call toString directly instead of getStringValue, so a
     * missing one throws; the exception is logged and only the keys put before it are returned.
     */
    public JSONObject getComputerSummary(APIRequest apiRequest) {
        InvReportsUtil invReportsUtil = new InvReportsUtil();
        JSONObject computerSummary = new JSONObject();
        try {
            HashMap parameterList = apiRequest.getParameterList();
            Hashtable resourceDetails = new Hashtable();
            Object resID = parameterList.get("resid");
            Long techID = Long.parseLong(parameterList.get("loginid").toString());
            // An empty object means the resource passed every check. A non-empty one is returned
            // unchanged as the whole response, and the same guard is repeated in each per-computer
            // builder below.
            JSONObject errorObject = checkResourceStatus(resID, techID);
            if(errorObject != null && errorObject.length() != 0)
                return errorObject;
            resourceDetails = invReportsUtil.getComputerInfo(Long.parseLong(resID.toString()), resourceDetails);
            String value = resourceDetails.get("GENERAL_Resource__NAME").toString();
            computerSummary.put("computer_name",value);
            computerSummary.put("domain_name",resourceDetails.get("GENERAL_Resource__DOMAIN_NETBIOS_NAME").toString());
            computerSummary.put("primary_owner",resourceDetails.get("GENERAL_InvComputer__PRIMARY_OWNER_NAME").toString());
            
            computerSummary.put("currently_logged_on_user",invReportsUtil.getUserName(Long.parseLong(resID.toString())));
            computerSummary.put("last_logon_user",InvUtil.getLastLogonUserForComputer(Long.valueOf(Long.parseLong(resID.toString()))));
            
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while collecting computers asset summary ", e);
        }
        return computerSummary;
    }
    
    /**
     * Builds the software and hardware counts of one computer under the five names set by
     * getFormattedHashtable, each defaulting to "0". The result is empty if the request fails
     * before the copy loop.
     */
    public JSONObject getComputerAssetSummary(APIRequest apiRequest) {
        JSONObject computerAssetSummary = new JSONObject();
        try {
            InvReportsUtil invReportsUtil = new InvReportsUtil();
            HashMap parameterList = apiRequest.getParameterList();
            Object resID = parameterList.get("resid");
            Long techID = Long.parseLong(parameterList.get("loginid").toString());
            JSONObject errorObject = checkResourceStatus(resID, techID);
            if(errorObject != null && errorObject.length() != 0)
                return errorObject;
            Hashtable resourceDetails = new Hashtable();
            // Each call is given the table that the previous call returned, so the software counts
            // and the hardware count accumulate in one table before it is renamed.
            resourceDetails = invReportsUtil.getSoftwareInfo(Long.parseLong(resID.toString()),resourceDetails);
            resourceDetails = invReportsUtil.getHardwareCount(Long.parseLong(resID.toString()),resourceDetails);
            Hashtable formattedHashtable = getFormattedHashtable(resourceDetails);
            Set keySet = formattedHashtable.keySet();
            if(keySet.size()>0) {
                Iterator iterator = keySet.iterator();
                while(iterator.hasNext()) {
                    String key = iterator.next().toString();
                    String value = formattedHashtable.get(key).toString();
                    computerAssetSummary.put(key, value);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while collecting computers summary details ", e);
        }
        return computerAssetSummary;
    }

    /**
     * Returns seven operating system fields of one computer, each "--" when absent.
     * getComputerInfo is the same lookup that getComputerSummary and getComputerHardwareSummary
     * make, so the combined summary reads it three times.
     */
    public JSONObject getComputerOSSummary(APIRequest apiRequest) {
        JSONObject computerOSSummary = new JSONObject();
        try {
            HashMap parameterList = apiRequest.getParameterList();
            Object resID = parameterList.get("resid");
            Long techID = Long.parseLong(parameterList.get("loginid").toString());
            JSONObject errorObject = checkResourceStatus(resID, techID);
            if(errorObject != null && errorObject.length() != 0)
                return errorObject;
            Hashtable osDetails = new Hashtable();
            osDetails = new InvReportsUtil().getComputerInfo(Long.parseLong(resID.toString()), osDetails);
            // getJSONObject puts into and returns the object it is given, so reassigning the
            // variable changes nothing unless that object is null.
            computerOSSummary = getJSONObject("os_name", getStringValue(osDetails, "GENERAL_Computer__OS_NAME"), computerOSSummary);
            computerOSSummary = getJSONObject("os_version", getStringValue(osDetails, "GENERAL_Computer__OS_VERSION"), computerOSSummary);
            computerOSSummary = getJSONObject("registered_to", getStringValue(osDetails, "GENERAL_InvComputerOSRel__REGISTERED_USER"), computerOSSummary);
            computerOSSummary = getJSONObject("product_id", getStringValue(osDetails, "GENERAL_InvSWInstalledCDKey__PRODUCT_ID"), computerOSSummary);
            computerOSSummary = getJSONObject("os_cd_key", getStringValue(osDetails, "GENERAL_InvSWInstalledCDKey__CD_KEY"), computerOSSummary);
            computerOSSummary = getJSONObject("os_service_pack", getStringValue(osDetails, "GENERAL_Computer__SERVICE_PACK"), computerOSSummary);
            computerOSSummary = getJSONObject("os_build_number", getStringValue(osDetails, "GENERAL_InvComputerOSRel__BUILD_NUMBER"), computerOSSummary);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while collecting computers operating system summary ", e);
        }
        return computerOSSummary;
    }
    
    /**
     * Combines getComputerInfo fields with the processor list into one flat object. Missing fields
     * become "--", and the processor names are joined into a single comma-separated string.
     */
    public JSONObject getComputerHardwareSummary(APIRequest apiRequest) {
        JSONObject hardwareSummary = new JSONObject();
        try {
            InvReportsUtil invReportsUtil = new InvReportsUtil();
            HashMap parameterList = apiRequest.getParameterList();
            Object resID = parameterList.get("resid");
            Long techID = Long.parseLong(parameterList.get("loginid").toString());
            JSONObject errorObject = checkResourceStatus(resID, techID);
            if(errorObject != null && errorObject.length() != 0)
                return errorObject;
            Hashtable resourceDetails = new Hashtable();
            resourceDetails = invReportsUtil.getComputerInfo(Long.parseLong(resID.toString()), resourceDetails);
            List processorList = invReportsUtil.getProcessorInfo(Long.parseLong(resID.toString()));
            hardwareSummary = getJSONObject("device_manufacturer", getStringValue(resourceDetails, "GENERAL_InvManufacturer__MANUFACTURER_NAME"), hardwareSummary);
            hardwareSummary = getJSONObject("device_model", getStringValue(resourceDetails, "GENERAL_InvComputer__MODEL"), hardwareSummary);
            hardwareSummary = getJSONObject("device_type", getStringValue(resourceDetails, "GENERAL_ComputerType__DISPLAY_LABEL"), hardwareSummary);
            String processorName = "";
            // Example: processors named "A" and "B" build "A,B," here, and the trim below turns it
            // into "A,B". A processor table without HW_NAME contributes "--", and an empty list
            // leaves the value as the empty string.
            for (int i = 0; i < processorList.size(); i++) {
                Hashtable processorTable = (Hashtable) processorList.get(i);
                processorName = processorName.concat(getStringValue(processorTable, "HW_NAME")).concat(",");
            }
            // Drop the trailing separator, if any processor was listed
            if (processorName.lastIndexOf(",") >= 0) {
                processorName = processorName.substring(0, processorName.lastIndexOf(","));
            }
            hardwareSummary = getJSONObject("processor", processorName, hardwareSummary);
            hardwareSummary = getJSONObject("memory", getStringValue(resourceDetails, "GENERAL_InvComputer__TOTAL_RAM_MEMORY_MB"), hardwareSummary);
            hardwareSummary = getJSONObject("serial_number", getStringValue(resourceDetails, "GENERAL_InvComputer__SERVICETAG"), hardwareSummary);
            hardwareSummary = getJSONObject("product_number", getStringValue(resourceDetails, "GENERAL_InvComputerExtn__PRODUCT_NUMBER"), hardwareSummary);
            hardwareSummary = getJSONObject("shipping_date", getStringValue(resourceDetails, "GENERAL_InvComputerExtn__SHIPPING_DATE"), hardwareSummary);
            hardwareSummary = getJSONObject("warranty_expiry_date", getStringValue(resourceDetails, "GENERAL_InvComputerExtn__WARRANTY_EXPIRY_DATE"), hardwareSummary);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while collecting computers hardware summary ", e);
        }
        return hardwareSummary;
    }
    
    /**
     * Uses getIntValue, so a computer with no disk data reports "0" for all five fields rather
     * than "--". Each value is stored as a string, exactly as getDiskInfo supplied it.
     */
    public JSONObject getComputerDiskSummary(APIRequest apiRequest) {
        JSONObject diskUsageSummary = new JSONObject();
        try {
            HashMap parameterList = apiRequest.getParameterList();
            Object resID = parameterList.get("resid");
            Long techID = Long.parseLong(parameterList.get("loginid").toString());
            JSONObject errorObject = checkResourceStatus(resID, techID);
            if(errorObject != null && errorObject.length() != 0)
                return errorObject;
            Hashtable diskHash = new InvReportsUtil().getDiskInfo(Long.parseLong(resID.toString()));
            diskUsageSummary = getJSONObject("free_space", getIntValue(diskHash, "freeSpace"), diskUsageSummary);
            diskUsageSummary = getJSONObject("percent_free", getIntValue(diskHash, "percentFree"), diskUsageSummary);
            diskUsageSummary = getJSONObject("used_space", getIntValue(diskHash, "usedSpace"), diskUsageSummary);
            diskUsageSummary = getJSONObject("total_size", getIntValue(diskHash, "totalSize"), diskUsageSummary);
            diskUsageSummary = getJSONObject("percent_used", getIntValue(diskHash, "percentUsed"), diskUsageSummary);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while collecting comptuers disk usage summary ", e);
        }
        return diskUsageSummary;
    }

    /**
     * Builds one JSON object per network adapter, with six fields that default to "--". If reading
     * the adapters fails partway, the logged exception leaves the array holding the adapters added
     * before the failure.
     */
    public JSONArray getComputerNWASummary(APIRequest apiRequest) {
        JSONArray diskUsageSummary = new JSONArray();
        try {
            HashMap parameterList = apiRequest.getParameterList();
            Object resID = parameterList.get("resid");
            Long techID = Long.parseLong(parameterList.get("loginid").toString());
            JSONObject errorObject = checkResourceStatus(resID, techID);
            // The error is wrapped as the only element of an array so that the method keeps its
            // return type; getAllComputerSummary detects it and unwraps it.
            if(errorObject != null && errorObject.length() != 0) {
                JSONArray jsonArray = new JSONArray();
                return jsonArray.put(errorObject);
            }
            List networksList = new InvReportsUtil().getNetworkInfo(Long.parseLong(resID.toString()));
            for(int i=0;i<networksList.size();i++) {
                Hashtable networkHash = (Hashtable)networksList.get(i);
                JSONObject networkObject = new JSONObject();
                networkObject = getJSONObject("adapter_name", getStringValue(networkHash, "HW_NAME"), networkObject);
                networkObject = getJSONObject("mac_address", getStringValue(networkHash, "MAC_ADDR"), networkObject);
                networkObject = getJSONObject("ip_address", getStringValue(networkHash, "IP_ADDR"), networkObject);
                networkObject = getJSONObject("gateway", getStringValue(networkHash, "GATEWAY"), networkObject);
                networkObject = getJSONObject("dhcp_status", getStringValue(networkHash, "DHCP_STATUS"), networkObject);
                networkObject = getJSONObject("dhcp_server", getStringValue(networkHash, "DHCP_SERVER"), networkObject);
                diskUsageSummary.put(networkObject);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while collecting computers network adapter summary ", e);
        }
        return diskUsageSummary;
    }

    /**
     * Returns the value's string form, or "--" when the key is absent or maps to null. A separate
     * Hashtable overload exists because Hashtable is not a HashMap subtype, so callers holding
     * either type get a match.
     */
    public String getStringValue(HashMap inputMap, String key) {
        String value = "--";
        if(inputMap.get(key) != null) {
            value = inputMap.get(key).toString();
        }
        return value;
    }
    
    /**
     * Same lookup but with the default "0", for count fields. The result is still a string and is
     * not parsed, so a non-numeric stored value passes through unchanged.
     */
    public String getIntValue(HashMap inputMap, String key) {
        String value = "0";
        if(inputMap.get(key) != null) {
            value = inputMap.get(key).toString();
        }
        return value;
    }

    /**
     * A Hashtable cannot hold null values, so here the "--" default is used only when the key is
     * absent.
     */
    public String getStringValue(Hashtable inputMap, String key) {
        String value = "--";
        if(inputMap.get(key) != null) {
            value = inputMap.get(key).toString();
        }
        return value;
    }

    /**
     * Hashtable counterpart of the count lookup, with the same "0" default.
     */
    public String getIntValue(Hashtable inputMap, String key) {
        String value = "0";
        if(inputMap.get(key) != null) {
            value = inputMap.get(key).toString();
        }
        return value;
    }

    /**
     * Adds one string entry and returns the object; a null object is first replaced by a new one,
     * which is why callers assign the result back. A JSONException is logged, and the object is
     * returned without the entry.
     */
    public JSONObject getJSONObject(String key, String value, JSONObject jsonObject) {
        if(jsonObject == null) {
            jsonObject = new JSONObject();
        }
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
            logger.log(Level.SEVERE, "Exception while adding data to jsonobject ", e);
        }
        return jsonObject;
    }

    /**
     * Renames the five InvReportsUtil count keys to API names, each defaulting to "0", and drops
     * every other entry. For example, HARDWARE_COUNT 7 becomes total_hardware "7", and a missing
     * TOTAL_SW_COUNT becomes total_software "0".
     */
    public Hashtable getFormattedHashtable(Hashtable hashtable) {
        Hashtable newHashtable = new Hashtable();
        newHashtable.put("total_hardware", getIntValue(hashtable, "HARDWARE_COUNT"));
        newHashtable.put("total_software", getIntValue(hashtable, "TOTAL_SW_COUNT"));
        newHashtable.put("commercial_software", getIntValue(hashtable, "COMM_SW_COUNT"));
        newHashtable.put("noncommercial_software", getIntValue(hashtable, "NONCOMM_SW_COUNT"));
        newHashtable.put("prohibited_software", getIntValue(hashtable, "PROHIBITEDSW_COUNT"));
        return newHashtable;
    }
    
    /**
     * Runs the checks in order and stops at the first that fails. First "resid" must be present
     * (1000); then a ManagedComputer row must exist and the technician must manage the resource
     * (1001); the installation status must not be one of five listed values (1002); and an
     * InvComputer row must exist (1005). An empty result means every check passed, but a
     * DataAccessException also leaves the result empty, so callers go on as if the checks had
     * passed.
     */
    public JSONObject checkResourceStatus(Object resourceID, Long techID) {
        JSONObject errorObject = new JSONObject();
        // The ID is parsed from its string form, so a non-numeric resid throws
        // NumberFormatException. This method does not catch it; each per-computer builder logs it
        // in its own catch and returns its empty object.
        if (resourceID != null && !resourceID.toString().isEmpty()) {
            Criteria criteria = new Criteria(new Column("ManagedComputer", "RESOURCE_ID"), Long.valueOf(Long.parseLong(resourceID.toString())), 0);
            try {
                DataObject dataObject = DataAccess.get("ManagedComputer", criteria);
                // Two cases share code 1001: no ManagedComputer row for the ID, or
                // checkIfResourceManaged returning false for this technician.
                if (dataObject.isEmpty() || !checkIfResourceManaged(Long.parseLong(resourceID.toString()), techID)) {
                    errorObject = setErrorDetails("1001", "Provided Resource is not managed under EndpointCentral.");
                } else {
                    Row row = dataObject.getRow("ManagedComputer");
                    // The status is unboxed and compared with five fixed values. Any other status
                    // lets the check go on to the inventory table.
                    Integer installationStatus = (Integer) row.get("INSTALLATION_STATUS");
                    if (installationStatus == 29 || installationStatus == 21 || installationStatus == 26 || installationStatus == 23 || installationStatus == 27) {
                        errorObject = setErrorDetails("1002", "Agent is not installed or uninstalled from resource");
                    } else {
                        // Only the existence of an InvComputer row with this COMPUTER_ID is
                        // checked here; its contents are not read.
                        criteria = new Criteria(new Column("InvComputer", "COMPUTER_ID"), Long.valueOf(Long.parseLong(resourceID.toString())), 0);
                        dataObject = DataAccess.get("InvComputer", criteria);
                        if (dataObject.isEmpty()) {
                            errorObject = setErrorDetails("1005", "Scan task has not performed for the computer..");
                        }
                    }
                }
            } catch (DataAccessException e) {
                logger.log(Level.SEVERE,"Exception while collecting inventory summarychecking resource status ", e);
            }
        } else {
            errorObject = setErrorDetails("1000", "Resource ID is not provided or null.");
        }
        return errorObject;
    }
    
    /**
     * Static, so it is usable without an instance. The error_code key it writes is the one
     * checkForError looks for.
     */
    public static JSONObject setErrorDetails(String errorCode, String errorMessage) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("error_code", errorCode);
            jsonObject.put("error_description", errorMessage);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while setting error details in message response ", e);
        }
        return jsonObject;
    }
    
    /**
     * Starts an inventory scan for the resource IDs in "resourceids" that the technician manages,
     * and returns {"status": ...} only when the task was started without an exception. Any failure
     * is logged, and the returned object is then empty.
     */
    public JSONObject scanAll(APIRequest apiRequest) {
        JSONObject scanSummary = new JSONObject();
        HashMap parameterList = apiRequest.getParameterList();
        Object resIds = parameterList.get("resourceids");
        String userAgent = (String) parameterList.get("User-Agent");
        try {
            Hashtable clientsHash = null;
            ArrayList clientsList = new ArrayList();
            // When "resourceids" is absent, clientsHash stays null, and the three steps after this
            // block still run and start the task with that null value.
            if (resIds != null) {
                // The cast expects a JSONArray; any other type throws ClassCastException, which
                // only the outer catch handles, so no scan starts.
                JSONArray resourceIDs = (JSONArray) resIds;
                Long techID = Long.parseLong(parameterList.get("loginid").toString());
                for (int i = 0; i < resourceIDs.length(); i++) {
                    try {
                        // Each element is parsed through its string form, so both "42" and 42 give
                        // 42. A non-numeric element throws NumberFormatException, which the inner
                        // catch for JSONException does not cover, so the whole request ends in the
                        // outer catch.
                        Long resourceID = Long.parseLong(String.valueOf(resourceIDs.get(i)));
                        if (checkIfResourceManaged(resourceID, techID)) {
                            clientsList.add(resourceID);
                        } else {
                            logger.log(Level.WARNING, "Skipping inventory scan for resource {0} not managed by technician {1}", new Object[] { resourceID, techID });
                        }
                    } catch (JSONException e) {
                        logger.log(Level.SEVERE, "JSONException while initiating inventory scan for all machines ", e);
                    }
                }
                // Both the domain list and the scan-status map are built from the filtered list
                // only, so resources skipped above never reach the task.
                List domainsList = getDomains(clientsList);
                HashMap resourceMap = InvDBUtil.getScanStatus(clientsList);
                ArrayList resIDS = new ArrayList();
                Set keys = resourceMap.keySet();
                Iterator keyIte = keys.iterator();
                if (keyIte != null) {
                    while (keyIte.hasNext()) {
                        Long resourceid = (Long) keyIte.next();
                        // Only IDs whose status value is 1 go to updateFullScanStatus, while the
                        // whole map is still passed to the task under CLIENTS. The casts assume
                        // the map has Long keys and Integer values.
                        if (((Integer) resourceMap.get(resourceid)).intValue() == 1) {
                            resIDS.add(resourceid);
                        }
                    }
                }
                InvDBUtil.updateFullScanStatus(resIDS);
                clientsHash = new Hashtable();
                clientsHash.put("CLIENTS", resourceMap);
                clientsHash.put("DOMAINS", domainsList);
                clientsHash.put("CUSTOMER_ID", CustomerInfoUtil.getInstance().getCustomerId());
                // TECHNICIAN_ID holds the raw "loginid" object from the request, not the parsed
                // Long used elsewhere in this method.
                clientsHash.put("TECHNICIAN_ID", parameterList.get("loginid"));
            }
            // These three calls run in this order on every path that reaches them. The status
            // entry is added only after executeTaskNow returns normally.
            RemoteResourceUtil.getInstance().setInvetoryScanStatus(Boolean.FALSE);
            InvDBUtil.updateInvTechnicianParameter(Long.parseLong(parameterList.get("loginid").toString()), "SCAN_INITIATED", "true");
            InvScanTaskExecutor.executeTaskNow(clientsHash, CustomerInfoUtil.getInstance().getCustomerId(), Long.parseLong(parameterList.get("loginid").toString()));
            scanSummary.put("status", "Scan initiated successfully");
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception while initiating inventory scan for all machines", exp);
        }
        return scanSummary;
    }
    
    /**
     * Returns the distinct DOMAIN_NETBIOS_NAME values of the given resources. A null domain
     * becomes the string "null" through String.valueOf. Errors are logged and the list built so
     * far is returned, and the connection is closed in finally on every path.
     */
    private List getDomains(ArrayList clientsList) {
        List domainList = new ArrayList();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
        Criteria criteria = new Criteria(new Column("Resource", "RESOURCE_ID"), clientsList.toArray(), 8);
        selectQuery.setCriteria(criteria);
        Column column = Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME");
        selectQuery.addSelectColumn(column.distinct());
        Connection connection = null;
        try {
            connection = RelationalAPI.getInstance().getConnection();
            DataSet dataset = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
            while (dataset.next()) {
                domainList.add(String.valueOf(dataset.getValue(1)));
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "SQLException while getting list of domains for the given resources ", e);
        } catch (QueryConstructionException e) {
            logger.log(Level.SEVERE, "QueryConstructionException while getting list of domains for the given resources ", e);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting list of domains for the given resources ", e);
        } finally{
            try {
                if(connection != null)
                    connection.close();
            } catch (Exception e) {
                logger.log(Level.SEVERE,"Exception while cosing connection during listing of domains for the given resources ",e);
            }
        }
        return domainList;
    }
    
    /**
     * Sets isInvScanCompType and then delegates to scanAll with the same request, so the result is
     * exactly what scanAll returns.
     */
    public JSONObject scanComputers(APIRequest apiRequest) {
        JSONObject scanSummary = new JSONObject();
        isInvScanCompType = true;
        scanSummary = scanAll(apiRequest);
        return scanSummary;
    }
    
    /**
     * Each helper catches its own database and JSON errors and returns its object, possibly
     * without "params". The catch here therefore handles only a failing put, which leaves out the
     * keys that come after it.
     */
    public JSONObject getFilterParams(APIRequest apiRequest) {
        JSONObject filters = new JSONObject();
        try {
            filters.put("hardware_type_filter_params", getHardwareTypes());
            filters.put("computer_manufacturer_filter_params", getComputerMan());
            filters.put("software_manufacturer_filter_params", getSoftwareMan());
            filters.put("hardware_manufacturer_filter_params", getHardwareMan());
            filters.put("category_filter_params", getSoftwareCategory());
            filters.put("os_filter_params", getOSFilters(apiRequest));
        } catch (JSONException e) {
            logger.log(Level.SEVERE, "Exception while getting list of filters ", e);
        }
        return filters;
    }
    
    /**
     * Lists the OS names by taking the keys of the same per-OS count map that getComputerByOS
     * uses; the counts themselves are discarded.
     */
    private JSONObject getOSFilters(APIRequest apiRequest) {
        JSONObject osFilters = new JSONObject();
        try {
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            HashMap hashMap = InvDBUtil.getComputerByOSCount(null, null, customerID,
                    Long.valueOf(Long.parseLong(apiRequest.getParameterList().get("loginid").toString())));
            Set set = hashMap.keySet();
            Iterator<Row> iterator = set.iterator();
            JSONArray osArray = new JSONArray();
            while (iterator.hasNext()) {
                osArray.put(iterator.next());
            }
            osFilters.put("params", osArray);
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "DataAccessException while getting list of os available for filters ", e);
        } catch (JSONException e) {
            logger.log(Level.SEVERE, "JSONException while getting list of os available for filters ", e);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting list of os available for filters ", e);
        }
        return osFilters;
    }

    /**
     * Selects the category ID and name but puts only SW_CATEGORY_NAME into the list. Null rows
     * from the iterator are skipped.
     */
    private JSONObject getSoftwareCategory() {
        JSONObject softwareCategory = new JSONObject();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvSoftwareCategory"));
        selectQuery.addSelectColumn(Column.getColumn("InvSoftwareCategory", "SW_CATEGORY_ID"));
        selectQuery.addSelectColumn(Column.getColumn("InvSoftwareCategory", "SW_CATEGORY_NAME"));
        try {
            DataObject dataObject = DataAccess.get(selectQuery);
            Iterator<Row> iterator = dataObject.getRows("InvSoftwareCategory");
            JSONArray softwareCategoryArray = new JSONArray();
            while(iterator.hasNext()) {
                Row row = iterator.next();
                if(row != null) {
                    softwareCategoryArray.put(row.get("SW_CATEGORY_NAME"));
                }
            }
            softwareCategory.put("params", softwareCategoryArray);
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "DataAccessException while getting list of software category for filters ", e);
        } catch (JSONException e) {
            logger.log(Level.SEVERE, "Exception while getting list of software category for filters ", e);
        }
        return softwareCategory;
    }

    /**
     * Reads InvManufacturer joined to InvSW on MANUFACTURER_ID and lists MANUFACTURER_NAME from
     * the InvManufacturer rows of the result.
     */
    private JSONObject getSoftwareMan() {
        JSONObject softwareMan = new JSONObject();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvManufacturer"));
        selectQuery.addJoin(new Join("InvManufacturer", "InvSW", new String[] { "MANUFACTURER_ID" }, new String[] { "MANUFACTURER_ID" }, 2));
        selectQuery.addSelectColumn(Column.getColumn("InvManufacturer", "MANUFACTURER_ID"));
        selectQuery.addSelectColumn(Column.getColumn("InvManufacturer", "MANUFACTURER_NAME"));
        try {
            DataObject dataObject = DataAccess.get(selectQuery);
            Iterator<Row> iterator = dataObject.getRows("InvManufacturer");
            JSONArray softwareManArray = new JSONArray();
            while(iterator.hasNext()) {
                Row row = iterator.next();
                if(row != null) {
                    softwareManArray.put(row.get("MANUFACTURER_NAME"));
                }
            }
            softwareMan.put("params", softwareManArray);
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "DataAccessException while getting list of software manufacturers for filters ", e);
        } catch (JSONException e) {
            logger.log(Level.SEVERE, "Exception while getting list of os available software manufacturers for filters ", e);
        }
        return softwareMan;
    }

    /**
     * Same query shape as getSoftwareMan, but the join is to InvHW on MANUFACTURER_ID.
     */
    private JSONObject getHardwareMan() {
        JSONObject hardwareMan = new JSONObject();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvManufacturer"));
        selectQuery.addJoin(new Join("InvManufacturer", "InvHW", new String[] { "MANUFACTURER_ID" }, new String[] { "MANUFACTURER_ID" }, 2));
        selectQuery.addSelectColumn(Column.getColumn("InvManufacturer", "MANUFACTURER_ID"));
        selectQuery.addSelectColumn(Column.getColumn("InvManufacturer", "MANUFACTURER_NAME"));
        try {
            DataObject dataObject = DataAccess.get(selectQuery);
            Iterator<Row> iterator = dataObject.getRows("InvManufacturer");
            JSONArray hardwareManArray = new JSONArray();
            while(iterator.hasNext()) {
                Row row = iterator.next();
                if(row != null) {
                    hardwareManArray.put(row.get("MANUFACTURER_NAME"));
                }
            }
            hardwareMan.put("params", hardwareManArray);
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "DataAccessException while getting list of hardware manufacturers for filters ", e);
        } catch (JSONException e) {
            logger.log(Level.SEVERE, "Exception while getting list of hardware manufacturers for filters ", e);
        }
        return hardwareMan;
    }

    /**
     * Same query shape as getSoftwareMan, but the join is to InvComputer on MANUFACTURER_ID.
     */
    private JSONObject getComputerMan() {
        JSONObject computerMan = new JSONObject();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvManufacturer"));
        selectQuery.addJoin(new Join("InvManufacturer", "InvComputer", new String[] { "MANUFACTURER_ID" }, new String[] { "MANUFACTURER_ID" }, 2));
        selectQuery.addSelectColumn(Column.getColumn("InvManufacturer", "MANUFACTURER_ID"));
        selectQuery.addSelectColumn(Column.getColumn("InvManufacturer", "MANUFACTURER_NAME"));
        try {
            DataObject dataObject = DataAccess.get(selectQuery);
            Iterator<Row> iterator = dataObject.getRows("InvManufacturer");
            JSONArray compManArray = new JSONArray();
            while(iterator.hasNext()) {
                Row row = iterator.next();
                if(row != null) {
                    compManArray.put(row.get("MANUFACTURER_NAME"));
                }
            }
            computerMan.put("params", compManArray);
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "DataAccessException while getting list of computer manufacturers for filters ", e);
        } catch (JSONException e) {
            logger.log(Level.SEVERE, "Exception while getting list of computer manufacturers for filters ", e);
        }
        return computerMan;
    }

    /**
     * Selects every column of InvHardwareType but lists only DESCRIPTION from each row.
     */
    private JSONObject getHardwareTypes() {
        JSONObject hardwareTypes = new JSONObject();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvHardwareType"));
        selectQuery.addSelectColumn(new Column(null, "*"));
        try {
            DataObject dataObject = DataAccess.get(selectQuery);
            Iterator<Row> iterator = dataObject.getRows("InvHardwareType");
            JSONArray hwTypwArray = new JSONArray();
            while(iterator.hasNext()) {
                Row row = iterator.next();
                if(row != null) {
                    hwTypwArray.put(row.get("DESCRIPTION"));
                }
            }
            hardwareTypes.put("params", hwTypwArray);
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "DataAccessException while getting list of hardware types for filters ", e);
        } catch (JSONException e) {
            logger.log(Level.SEVERE, "Exception while getting list of hardware types for filters ", e);
        }
        return hardwareTypes;
    }
    
    /**
     * Decides whether the technician may act on the resource. On MSP setups, admins always pass;
     * other technicians pass only if the resource belongs to one of their customers and, unless
     * they manage all computers, is also mapped to their login in UserResourceMapping. On non-MSP
     * setups, a technician who manages all computers passes, and otherwise a UserResourceMapping
     * row for this login and resource must exist. Every exception yields false.
     */
    private boolean checkIfResourceManaged(Long resourceID, Long techID){
        if(CustomerInfoUtil.getInstance().isMSP()) {
            if(DMUserHandler.isUserInAdminRole(techID)) {
                return true;
            }
            try {
                ArrayList<Long> customerIdList = CustomerInfoUtil.getInstance().getCustomerIDsForLogIn(techID);
                // A technician with no customers can manage nothing, so this returns before
                // building the query.
                if(customerIdList==null || customerIdList.isEmpty()){
                    return false;
                }
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
                Criteria customerCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerIdList.toArray(), 8);
                Criteria resCriteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceID, 0);
                Criteria criteria  = customerCriteria.and(resCriteria);
                // Technicians limited to assigned computers get the extra join and LOGIN_ID
                // condition. Those who manage all computers are checked against customer ownership
                // alone.
                if(!DMUserHandler.isUserManagingAllComputers(techID)){
                    Join userJoin = new Join("Resource", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2);                    
                    selectQuery.addJoin(userJoin);
                    criteria = criteria.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), techID, 0));
                }
                selectQuery.setCriteria(criteria);                
                selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
                // Any returned row proves that the resource matches all conditions, because only
                // RESOURCE_ID is selected and its value is not needed.
                DataObject dataObject = SyMUtil.getReadOnlyPersistence().get(selectQuery);
                return (dataObject != null) && (!dataObject.isEmpty());
            }
            catch(Exception ex){
                logger.log(Level.SEVERE,"Error while checking if user is managing all computers",ex );
                return false;
            }
        }
        // Non-MSP path: there is no customer filter here, only the technician's all-computers flag
        // or a direct resource mapping.
        if(DMUserHandler.isUserManagingAllComputers(techID)){
            return true;
        }
        Criteria criteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), techID, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("UserResourceMapping", "RESOURCE_ID"), resourceID, 0));
        try{
            DataObject dataObject = SyMUtil.getPersistence().get("UserResourceMapping",criteria);                
            return (dataObject != null && (!dataObject.isEmpty()));
        }
        catch(DataAccessException e){
            logger.log(Level.SEVERE,"Exception when getting managed computer status",e);
        }
        return false;
    }
}
