/*
 * Applies device events and queries from the mobile device management side to the
 * ComputerToDeviceMapping table and to modern-app details, and answers each call with a JSON
 * object carrying an "isSuccessfull" flag. Each public method wraps its work in try/finally, logs
 * any failure, and writes the flag in the finally block. Failures inside the try therefore come
 * back as false rather than as exceptions. Mapping changes go through two private helpers: one
 * sets DEVICE_ID to -1 for unmanaged ids, the other matches rows by UDID or serial number and
 * writes the managed device back. The other methods hand off to platform utilities,
 * ModernMgmtHandler, UserAssignmentUtil and EcModernMgmtDeviceDataSyncer; the class holds no state
 * beyond its static loggers.
 */
package com.me.dc.integration.mdm;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SoMApprovalUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.integration.mdm.log.UemEcLogDeviceEvent;
import com.me.dc.integration.mdm.log.UemEcOneLineLogger;
import com.me.dc.integration.mdm.mac.MacModernMgmtUtil;
import com.me.dc.integration.mdm.mdmactions.RBDAAction;
import com.me.dc.integration.mdm.windows.WindowsModernMgmtUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.server.uem.UEMDeviceHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds stateless static entry points. The result of each is a JSON object, optionally filled by a
 * delegate, with "isSuccessfull" added last.
 */
public class DeviceActionListenerImpl {

    /**
     * Named logger that every method in this class writes to, so all device-action traces land in
     * one log.
     */
    private static final Logger LOGGER = Logger.getLogger("MDMModernMgmtLogger");
    private static Logger soMLogger = Logger.getLogger("SoMLogger");
    
    /**
     * Records a newly managed device in the mapping table, then pushes its technician scope.
     * Returns "isSuccessfull" true only if both steps finish without throwing.
     */
    public static JSONObject deviceManaged(JSONObject deviceDetails) {
        Boolean isSuccessful = false;
        JSONObject returnObj = new JSONObject();
        try{

            // Runs first so the mapping row exists before scope is computed. Its own result object
            // is ignored, so a false flag from it does not stop the scope update.
            addOrUpdateComputerDeviceMapping(deviceDetails);
            // Takes the MDM device id from the first DeviceUpdateDetails entry and falls back to
            // -1 when RESOURCE_ID is absent. A missing DeviceDetails or array throws here and ends
            // in the catch.
            Long managedDeviceId = deviceDetails.getJSONObject("DeviceDetails").getJSONArray("DeviceUpdateDetails").getJSONObject(0).optLong("RESOURCE_ID",-1);
            Map<Long, Map<Long, List<Long>>> technicianCustomerDeviceListMap = UEMDeviceHandler.getTechnicaianCustomerDeviceMap(Arrays.asList(managedDeviceId));
            // When no technician has this device, the listener is not called, and the method still
            // reports success.
            if (technicianCustomerDeviceListMap != null && !technicianCustomerDeviceListMap.isEmpty()) {
                JSONObject params = new JSONObject();
                params.put("technicianMap", technicianCustomerDeviceListMap);
                // False asks the listener to add or update scope entries instead of deleting and
                // re-adding them.
                params.put("deleteAndAdd", Boolean.FALSE);
                DCApiFactoryProvider.getDCModernMgmtAPI().rbdaListener(RBDAAction.ADD_OR_UPDATE_SCOPE , params);
            }
            isSuccessful = true;
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE,null, e);
        }finally{
            try {
                returnObj.put("isSuccessfull",isSuccessful);
            } catch (JSONException ex) {
                LOGGER.log(Level.SEVERE,null,ex);
            }
    }
        return returnObj;
}


    /**
     * Returns legacy agent install properties from the utility for the requested platform. For any
     * platform type other than Mac or Windows, nothing is looked up, and the reply holds only
     * "isSuccessfull" true.
     */
    public static JSONObject getLegacyAgentDetails(JSONObject requestJSON) {
        Boolean isSuccessful =false;
        JSONObject returnObj = new JSONObject();
        LOGGER.log(Level.INFO,"getLegacyAgentDetails request JSON - {0}",new Object[]{requestJSON});
        try{
            int platformType = requestJSON.getInt("uemPlatformType");
            if(platformType == UEMConstants.MODERN_MGMT_MAC ){
                MacModernMgmtUtil macharmodernMgmtUtil = new MacModernMgmtUtil();
                returnObj  =macharmodernMgmtUtil.getAgentInstallProps(requestJSON);
            } else if( platformType == UEMConstants.MODERN_MGMT_WINDOWS ){
                WindowsModernMgmtUtil windowsModernMgmtUtil = new WindowsModernMgmtUtil();
                returnObj  =windowsModernMgmtUtil.getAgentInstallProps(requestJSON);
            }
            isSuccessful = true;
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE,"Exception While Getting DC Legacy Agent Details for MDM",e);
        }finally{
            try {
                // The platform utility may return null. A fresh object ensures the flag can still
                // be written and a non-null reply is returned.
                if(returnObj == null) {
                    returnObj = new JSONObject();
                }
                returnObj.put("isSuccessfull",isSuccessful);
            } catch (JSONException ex) {
                LOGGER.log(Level.SEVERE,null,ex);
            }
    }
        LOGGER.log(Level.INFO,"getLegacyAgentDetails response JSON - {0}",new Object[]{returnObj});
        return returnObj;
    }

    /**
     * Passes the request straight to ModernMgmtHandler and adds the flag to whatever it returns,
     * or to an empty object if it returns null.
     */
    public static JSONObject getDCServerDetails(JSONObject requestJSON) {
        Boolean isSuccessful =false;
        JSONObject returnObj = new JSONObject();
        try{
           returnObj =  ModernMgmtHandler.getDCServerDetails(requestJSON);
           isSuccessful = true;
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE,null,e);
        }finally{
            try {
                if(returnObj == null) {
                    returnObj = new JSONObject();
                }
                returnObj.put("isSuccessfull",isSuccessful);
            } catch (JSONException ex) {
                LOGGER.log(Level.SEVERE,"Error in fetching DC agent version details",ex);
            }
    }
        return returnObj;
    }

    /**
     * Only the Mac platform has an install path lookup. Other platform types get an empty reply
     * flagged as successful.
     */
    public static JSONObject getLegacyAgentPath(JSONObject requestJSON) {
        Boolean isSuccessful =false;
        JSONObject returnObj = new JSONObject();
        try{
            int platformType = requestJSON.getInt("uemPlatformType");
            if(platformType == UEMConstants.MODERN_MGMT_MAC ){
                MacModernMgmtUtil macharmodernMgmtUtil = new MacModernMgmtUtil();
                returnObj  = macharmodernMgmtUtil.getAgentInstallationPath(requestJSON);
            }
            isSuccessful = true;
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE,null,e);
        }finally{
            try {
                if(returnObj == null) {
                    returnObj = new JSONObject();
                }
                returnObj.put("isSuccessfull",isSuccessful);
            } catch (JSONException ex) {
                LOGGER.log(Level.SEVERE,"Error in fetching DC agent fle path details",ex);
            }
    }
        return returnObj;
    }

    /**
     * Generates user assignment rules as a side effect. The reply carries only the flag, because
     * the generated rules are not returned.
     */
    public static JSONObject generateUserAssignmentRules(JSONObject requestJSON) {
        Boolean isSuccessful =false;
        JSONObject returnObj = new JSONObject();
        try{
           UserAssignmentUtil userAssignmentUtil = new UserAssignmentUtil();
           userAssignmentUtil.generateUserAssignmentRules(requestJSON);
           isSuccessful = true;
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE,"Exception in generateUserAssignmentRules",e);
        }finally{
            try {
                if(returnObj == null) {
                    returnObj = new JSONObject();
                }

                returnObj.put("isSuccessfull",isSuccessful);
            } catch (JSONException ex) {
                LOGGER.log(Level.SEVERE,null,ex);
            }
    }
         LOGGER.log(Level.INFO,"generateUserAssignmentRules response JSON - {0}",new Object[]{returnObj});
        return returnObj;
    }
    
    @Deprecated
    public static JSONObject addOrUpdateComputerDeviceMapping(JSONObject deviceDetails) {
        
        JSONObject returnObj = new JSONObject();
        Boolean isSuccessful = false;
        try {
            LOGGER.log(Level.INFO,"addOrUpdateComputerDeviceMapping request JSON - {0}", new Object[]{deviceDetails});
            JSONObject computerToDeviceMappingUpdateDetails;
            // optLong returns a primitive that is boxed here, so the null test below never fails;
            // -1 is the "absent" marker.
            Long managedDeviceId = deviceDetails.optLong("RESOURCE_ID", -1);
            computerToDeviceMappingUpdateDetails = deviceDetails.optJSONObject("DeviceDetails"); 
            
            if (managedDeviceId!=null && managedDeviceId != -1) {
                LOGGER.log(Level.INFO,"DeviceActionListenerImpl: Updating Computer to Device mapping as -1 for : {0}",new Object[]{managedDeviceId});
                UpdateQuery updateQuery = new UpdateQueryImpl("ComputerToDeviceMapping");
                Criteria idVerRtCri = new Criteria(Column.getColumn("ComputerToDeviceMapping", "DEVICE_ID"), managedDeviceId, QueryConstants.EQUAL);
                updateQuery.setCriteria(idVerRtCri);
                // -1 is the value this class uses throughout for "no managed device" in DEVICE_ID.
                updateQuery.setUpdateColumn("DEVICE_ID", -1L);
                DataAccess.update(updateQuery);
                isSuccessful = true;
                // The "--" placeholders stand for the serial number and UDID, which this path does
                // not know; -1 stands for the unknown computer id.
                UemEcOneLineLogger.logDeviceEvent(UemEcLogDeviceEvent.CDM_MARKED_UNMANAGED, Level.INFO, "--", "--", -1L, managedDeviceId);
            } else if (computerToDeviceMappingUpdateDetails != null) {
                isSuccessful = updateManagedDeviceDetails(computerToDeviceMappingUpdateDetails);
            }
        } catch (Exception exception) {
            isSuccessful = false;
            LOGGER.log(Level.SEVERE, "DeviceActionListenerImpl: Exception while updating Computer to Device mapping",exception);
        } finally {
            try {
                returnObj.put("isSuccessfull", isSuccessful);
            } catch (JSONException ex) {
                LOGGER.log(Level.SEVERE, "Exception while adding is successful to response json", ex);
            }
        }
        return returnObj;
    }
    
    /**
     * Applies unmanaged ids first and then managed details from one payload. For example,
     * unmanaged_devices_id [5, 6] resets those rows to -1 before
     * managed_device_details.DeviceDetails is matched and written.
     */
    public static JSONObject addOrUpdateComputerDeviceMappingInBulk(JSONObject managedAndUnmanagedDevicesData) {

        JSONObject returnObj = new JSONObject();
        Boolean isSuccessful = false;
        try {
            JSONObject managedDeviceDetails = managedAndUnmanagedDevicesData.optJSONObject("managed_device_details");
            JSONArray deviceIds = managedAndUnmanagedDevicesData.optJSONArray("unmanaged_devices_id");
            if (deviceIds != null && deviceIds.length() != 0) {
                List unmanagedDeviceIds = convertJSONArrayTOList(deviceIds);
                // If the unmanage step fails, the throw below skips the managed step entirely and
                // the reply reports false.
                isSuccessful = updateUnmanagedDevicesId(unmanagedDeviceIds);
                if (isSuccessful == false) {
                    LOGGER.log(Level.INFO, "Unable to update Unmanaged devicesId for DeviceIds -> {0}", unmanagedDeviceIds);
                    throw new Exception("Invalid DeviceIds.");
                }
            }
            // With no managed details, the flag keeps the unmanaged result. If both parts are
            // absent or empty, it stays false.
            if (managedDeviceDetails != null && managedDeviceDetails.length() > 0) {
                JSONObject deviceDetails = managedDeviceDetails.optJSONObject("DeviceDetails");
                if (deviceDetails != null && deviceDetails.length() > 0) {
                    isSuccessful = updateManagedDeviceDetails(deviceDetails);
                    if (isSuccessful == false) {
                        LOGGER.log(Level.INFO, "Unable to update managed device details for Device details -> {0}", managedDeviceDetails);
                        throw new Exception("Failed to update device details");
                    }
                }
            }
            LOGGER.log(Level.INFO, "update successful -> {2} for managed device details -> {0} and unmanaged devices Id -> {1}", new Object[]{managedDeviceDetails, deviceIds, isSuccessful});
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while updating details to DC", e);
        } finally {
            try {
                returnObj.put("isSuccessfull", isSuccessful);
            } catch (JSONException ex) {
                LOGGER.log(Level.SEVERE, "Exception while adding is successful to response json", ex);
            }
        }
        return returnObj;        
    }
    
    
    /**
     * Copies the fields the caller supplied onto the modern-app record of the computer mapped to
     * the device. The early returns below still pass through the finally block, so each of them
     * replies with "isSuccessfull" false.
     */
    public static JSONObject updateLastContactTime(JSONObject deviceDetails) {
        JSONObject returnObj = new JSONObject();
        Boolean isSuccessful = false;
        try{
            LOGGER.log(Level.INFO,"updateLastContactTime deviceDetails JSON - {0}",new Object[]{deviceDetails});
            if (deviceDetails == null || deviceDetails.isEmpty())
            {
                LOGGER.log(Level.WARNING,"Device details are null. hence returning from updateLastContactTime()");
                return returnObj;
            }
            Long deviceID = deviceDetails.optLong("RESOURCE_ID",0);
            String serialNumber = deviceDetails.optString("SERIAL_NUMBER", "");
            String udid = deviceDetails.optString("UDID", "");
            // At least one identifier is needed. A device id of 0 or less counts as absent because
            // the lookup default is 0.
            if (deviceID <= 0 && serialNumber.isEmpty() && udid.isEmpty())
            {
                LOGGER.log(Level.WARNING,"Unable to update ModernApp details due to invalid device id: {0} with details: {1}", new Object[]{deviceID,deviceDetails});
                return returnObj;
            }
            Row computerDeviceMappingRow =  null;
            // Lookup priority is device id, then UDID, then serial number; only the first usable
            // identifier is tried, with no fallback if that lookup finds nothing.
            if(deviceID > 0) {
                computerDeviceMappingRow = DBUtil.getRowFromDB("ComputerToDeviceMapping", "DEVICE_ID", deviceID);
            }else if(!udid.isEmpty()) {
                computerDeviceMappingRow = DBUtil.getRowFromDB("ComputerToDeviceMapping", "UDID", udid);
            }else if(!serialNumber.isEmpty()) {
                computerDeviceMappingRow = DBUtil.getRowFromDB("ComputerToDeviceMapping", "SERVICETAG", serialNumber);
            }
            
            if (computerDeviceMappingRow == null)
            {
                LOGGER.log(Level.WARNING,"Unable to fetch computerDeviceMappingRow details for device id: {0} with deviceDetails: {1}", new Object[]{deviceID,deviceDetails});
                return returnObj;
            }
            // The record is keyed by the computer's RESOURCE_ID from the mapping row, not by the
            // MDM device id supplied by the caller.
            Long computerID = (Long) computerDeviceMappingRow.get("RESOURCE_ID");
            Properties props = new Properties();
            props.put("RESOURCE_ID", computerID);
            // Only keys present in the request are copied, so fields the caller omits are not put
            // into the properties passed to addOrUpdateModernAppDetails.
            if (deviceDetails.has("LAST_CONTACT_TIME")){
                props.put("LAST_CONTACT_TIME", deviceDetails.getLong("LAST_CONTACT_TIME"));
            }
            if (deviceDetails.has("ENROLLMENT_TYPE")) {
                props.put("ENROLLMENT_TYPE", deviceDetails.getInt("ENROLLMENT_TYPE"));
            }
            if (deviceDetails.has("REMARKS")) {
                props.put("REMARKS", deviceDetails.getString("REMARKS"));
            }
            if (deviceDetails.has("ADDED_TIME")) {
                props.put("ADDED_TIME", deviceDetails.getLong("ADDED_TIME"));
            }
            if (deviceDetails.has("MANAGED_STATUS")){
                props.put("MANAGED_STATUS", deviceDetails.getInt("MANAGED_STATUS"));
            }
            if (deviceDetails.has("DEPROVISION_TYPE")) {
                props.put("DEPROVISION_TYPE", deviceDetails.optInt("DEPROVISION_TYPE"));
            }

            isSuccessful = true;
            LOGGER.log(Level.INFO,"Going to update MDM Profile details for deviceID {0} with Props: {1} from updateLastContactTime()",new Object[]{deviceID,props});
            SoMUtil.getInstance().addOrUpdateModernAppDetails(props);
        }catch(Exception e){
            LOGGER.log(Level.SEVERE,null,e);
        }finally{
            try {
                returnObj.put("isSuccessfull",isSuccessful);
            } catch (JSONException ex) {
                LOGGER.log(Level.SEVERE,null,ex);
            }
    }
        return returnObj;        
    }
    
    /**
     * Sets DEVICE_ID to -1 on every mapping row whose DEVICE_ID is in the list, in one IN query.
     * Returns false only if the update throws; zero matching rows still count as success.
     */
    private static boolean updateUnmanagedDevicesId(List<Long> unmanagedDevicesId) {
        boolean isSuccessful = true;
        try {
            //Update unmanaged devices ids
            UpdateQuery updateQuery = new UpdateQueryImpl("ComputerToDeviceMapping");
            Criteria idVerRtCri = new Criteria(Column.getColumn("ComputerToDeviceMapping", "DEVICE_ID"), unmanagedDevicesId.toArray(), QueryConstants.IN);
            updateQuery.setCriteria(idVerRtCri);
            updateQuery.setUpdateColumn("DEVICE_ID", -1L);
            DataAccess.update(updateQuery);
            LOGGER.log(Level.INFO, "unmanaged device ids updated to COMPUTERTODEVICEMAPPING table ");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "exception while updating unmanaged deviceIds for resourceIds -> {0}", unmanagedDevicesId);
            isSuccessful = false;
        }
        return isSuccessful;
    }

    /**
     * Loads every mapping row whose UDID or serial number appears in the payload lists in one
     * fetch, then resolves each DeviceUpdateDetails entry against that in-memory set. All row
     * changes are written in one DataAccess.update after the loop.
     */
    private static boolean updateManagedDeviceDetails(JSONObject computerToDeviceMappingUpdateDetails) {
        boolean isSuccessful = true;
        JSONObject deviceDetail = null;
        try { 
            JSONArray serialNumberListArr = computerToDeviceMappingUpdateDetails.getJSONArray("SerialNumberList");    
            JSONArray udidJsonArray = computerToDeviceMappingUpdateDetails.getJSONArray("UDIDList");  
            if (udidJsonArray!=null && serialNumberListArr!=null) {
             // Both lists must cover the entries in DeviceUpdateDetails; an entry whose UDID and
             // serial are missing from them finds no row in the fetched set.
             JSONArray computerDeviceMappingDeviceDetails = computerToDeviceMappingUpdateDetails.getJSONArray("DeviceUpdateDetails");
            List serialNumberList = convertJSONArrayTOList(serialNumberListArr);
            List udidList = convertJSONArrayTOList(udidJsonArray);
            Criteria serialNumberListCriteria = new Criteria(Column.getColumn("ComputerToDeviceMapping", "SERVICETAG"), serialNumberList.toArray(), QueryConstants.IN, Boolean.FALSE);
            Criteria udidListCriteria = new Criteria(Column.getColumn("ComputerToDeviceMapping", "UDID"), udidList.toArray(), QueryConstants.IN, Boolean.FALSE);
            DataObject computerDeviceMappingDO = SyMUtil.getPersistence().get("ComputerToDeviceMapping", udidListCriteria.or(serialNumberListCriteria));
            for (int index = 0; index < computerDeviceMappingDeviceDetails.length(); index++) {
                try {
                    deviceDetail = computerDeviceMappingDeviceDetails.getJSONObject(index);
                    // String.valueOf turns a JSON null into the text "null" instead of failing. A
                    // missing key still throws from get and is handled by the per-entry catch.
                    String serialNumber = String.valueOf(deviceDetail.get("SERIAL_NUMBER"));
                    String udid = String.valueOf(deviceDetail.get("UDID"));
                    long managedDeviceId = deviceDetail.getLong("RESOURCE_ID");
                        
                    Row computerDeviceMappingRow = computerDeviceMappingDO.getRow("ComputerToDeviceMapping", new Criteria(Column.getColumn("ComputerToDeviceMapping", "UDID"), udid, QueryConstants.EQUAL, Boolean.FALSE));
                    if(computerDeviceMappingRow == null){
                        //Fall back to the serial number when no row matches the UDID
                        LOGGER.log(Level.INFO,"No row found for udid-{0} in ComputerToDeviceMapping checking with serialNumber", new Object[]{udid});
                        Criteria serialNumberCriteria = new Criteria(Column.getColumn("ComputerToDeviceMapping", "SERVICETAG"), serialNumber, QueryConstants.EQUAL, Boolean.FALSE);
                        // The iterator is only counted. A serial number shared by several rows is
                        // ambiguous and is left alone rather than guessed.
                        Iterator serialNumberRowItr = computerDeviceMappingDO.getRows("ComputerToDeviceMapping", serialNumberCriteria);
                        int serialNumberCount = 0;
                       while(serialNumberRowItr.hasNext()){
                           serialNumberCount++;
                           serialNumberRowItr.next();
                       }
                        // For example, if UDID "A" matches nothing and serial "S" matches two
                        // rows, the row stays null and the entry is logged as not available.
                        if(serialNumberCount > 1){
                            //Duplicate entries present for the serialNumber - Cannot update
                            LOGGER.log(Level.INFO,"{1} Duplicate entries Present in ComputerToDeviceMapping for the serialNumber-{0}",new Object[]{serialNumber,serialNumberCount});
                        }else if(serialNumberCount == 1){
                            //update no duplicates
                            computerDeviceMappingRow = computerDeviceMappingDO.getRow("ComputerToDeviceMapping", serialNumberCriteria);
                        }
                    }
                    if(computerDeviceMappingRow != null){
                        // Rewrites all three columns, so a row found by serial number also picks
                        // up the device's current UDID.
                        computerDeviceMappingRow.set("SERVICETAG", serialNumber);
                        computerDeviceMappingRow.set("DEVICE_ID", managedDeviceId);
                        computerDeviceMappingRow.set("UDID", udid);
                        computerDeviceMappingDO.updateRow(computerDeviceMappingRow);
                        Long resourceID=(Long) computerDeviceMappingRow.get("RESOURCE_ID");
                        // This push goes out per device before the batched mapping update is saved
                        // at the end of the method.
                        setModernAppDetailsProperties(deviceDetail, resourceID);
                        UemEcOneLineLogger.logDeviceEvent(UemEcLogDeviceEvent.CDM_MARKED_MANAGED, Level.INFO, serialNumber, udid, resourceID, managedDeviceId);
                    }
                    else {
                        UemEcOneLineLogger.logDeviceEvent(UemEcLogDeviceEvent.CDM_ENTRY_NOT_AVAILABLE, Level.INFO, serialNumber, udid, -1L, managedDeviceId);
                        LOGGER.log(Level.INFO,"No Row exist for given UDID-{0}/SerialNumber-{1}",new Object[]{udid,serialNumber});
                    }
                    // Runs for every entry that gets this far, including those with no matching
                    // mapping row.
                    SoMApprovalUtil.registerMDMDeviceForApproval(deviceDetail);
                } catch (Exception ex) {
                    final int failedIndex = index;
                    LOGGER.log(Level.SEVERE,ex, ()-> "Exception in updateManagedDeviceDetails from MDM to DC for device - "+computerDeviceMappingDeviceDetails.getJSONObject(failedIndex));
                }
            }
            // Persists every row change made in the loop; if this throws, the outer catch returns
            // false for the whole batch.
            DataAccess.update(computerDeviceMappingDO);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception in updateManagedDeviceDetails from MDM to DC", e);
            isSuccessful = false;
        }
        return isSuccessful;
    }
    /**
     * Always puts all five fields, using opt defaults (0 or empty string) for absent keys, unlike
     * updateLastContactTime, which copies only the keys present. RESOURCE_ID here is the computer
     * id; deviceDetail's own RESOURCE_ID is the MDM device id, used for the log and required to
     * exist.
     */
    public static void setModernAppDetailsProperties(JSONObject deviceDetail, Long resourceID) {
        Properties props = new Properties();
        props.put("RESOURCE_ID", resourceID);
        props.put("LAST_CONTACT_TIME", deviceDetail.optLong("LAST_CONTACT_TIME"));
        props.put("MANAGED_STATUS", deviceDetail.optInt("MANAGED_STATUS"));
        props.put("ADDED_TIME", deviceDetail.optLong("ADDED_TIME"));
        props.put("REMARKS", deviceDetail.optString("REMARKS"));
        props.put("ENROLLMENT_TYPE", deviceDetail.optInt("ENROLLMENT_TYPE"));
        LOGGER.log(Level.INFO,"Going to add / update ModernApp details for deviceID {1} with Props: {0} from addOrUpdateComputerDeviceMapping()",new Object[]{props,deviceDetail.getLong("RESOURCE_ID")});
        SoMUtil.getInstance().addOrUpdateModernAppDetails(props);
    }

    /**
     * Copies elements in order without converting their types. If an element read fails, the
     * elements collected so far are returned and the error is only logged.
     */
    private static List convertJSONArrayTOList(JSONArray array) {
        List arrayList = new ArrayList();
        try{
            for (int i = 0; i < array.length(); i++){
                arrayList.add(array.get(i));
            }
        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "convertJSONArrayTOList[JSONArray]}. Array : " + array +
                    " Error :" + ex.getMessage());
        }
        return arrayList;
    }
    
    /**
     * Hands the whole payload to EcModernMgmtDeviceDataSyncer. Auto-approval runs on the
     * ModernDeviceDetails array only when approvalStatus is true, which is also its default.
     */
    public static JSONObject syncCdmAndModernAppDetails(JSONObject modernDeviceDetails) {
        JSONObject returnObj = new JSONObject();
        Boolean isSuccessful = false;
        Boolean approvalStatus=modernDeviceDetails.optBoolean("approvalStatus",true);
        try {
            EcModernMgmtDeviceDataSyncer.addOrUpdateCdmAndModernAppDetails(modernDeviceDetails);
            if(approvalStatus) {
                EcModernMgmtDeviceDataSyncer.updateAutoApproveStatus(modernDeviceDetails.optJSONArray("ModernDeviceDetails"));
            }
            isSuccessful = true;
        } catch (Exception exception) {
            isSuccessful = false;
            LOGGER.log(Level.SEVERE,"DeviceActionListenerImpl: Exception while updating Computer to Device mapping",exception);
        } finally {
            try {
                returnObj.put("isSuccessfull", isSuccessful);
            } catch (JSONException ex) {
                LOGGER.log(Level.SEVERE,"Exception while adding is successful to response json", ex);
            }
        }
        return returnObj;
    }

    
    /**
     * Both DEVICE_ID and LAST_CONTACT_TIME are required. If either is missing, getLong throws and
     * the reply reports false without calling the syncer.
     */
    public static JSONObject syncLastContactTime(JSONObject lastContactDetails) {
        JSONObject returnObj = new JSONObject();
        Boolean isSuccessful = false;
        try {
            long deviceId = lastContactDetails.getLong("DEVICE_ID");
            long lastContactTime = lastContactDetails.getLong("LAST_CONTACT_TIME");
            EcModernMgmtDeviceDataSyncer.updateLastContactTime(deviceId,lastContactTime);
            isSuccessful = true;
        } catch (Exception exception) {
            isSuccessful = false;
            LOGGER.log(Level.SEVERE,"DeviceActionListenerImpl: Exception while updating Computer to Device mapping",exception);
        } finally {
            try {
                returnObj.put("isSuccessfull", isSuccessful);
            } catch (JSONException ex) {
                LOGGER.log(Level.SEVERE,"Exception while adding is successful to response json", ex);
            }
        }
        return returnObj;
    }
}
