/*
 * Handles a queued status reply about an uploaded inventory zip: it parses the JSON and, once the
 * zip is reported completed, acts on each XML file's result before clearing the zip's bookkeeping
 * rows. processData rejects a null item and hands off to getzipStatusfromSDPOD. That method maps
 * each file name to a resource through SDPODAssetProcessedDetails, records tracking counts and
 * updates the resource's status. For failures it also rewrites the file's DB entry or starts an
 * on-demand scan. The zip's file name is read from SDPODZipProcessedDetails before
 * deleteDBZipDetailsinfo removes that row, and processData catches and logs any Exception, so none
 * reaches the queue framework.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SDPSoMUtil;
import com.adventnet.sym.server.mesolutions.util.SDPODIntegrationUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.tools.liveconnect.LiveConnectUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPODZipStatusTask extends DCQueueDataProcessor{  
    
    /**
     * Named logger; every message in this class goes to it, including the ones passed through
     * SyMLogger.
     */
    private static java.util.logging.Logger logger = Logger.getLogger("SDPODIntegrationLog");
    private static String sourceClass = "SDPODInvDataSend";
    
    /**
     * Entry point called with one queue item. A null item is logged and dropped, and any Exception
     * from processing is logged here rather than propagated.
     */
    public void processData(DCQueueData qData)
    {
        String sourceMethod = "processData";
        try {
           if(qData == null){
               logger.log(Level.WARNING, "Data is empty or null: {0}  ", qData);
               return;
           }
           SyMLogger.info(logger,sourceClass, sourceMethod,"################## Processing started for SDPODZipStatusTask ################## ");
           getzipStatusfromSDPOD(qData);           
        }catch (Exception e) {
            SyMLogger.error(logger,sourceClass, sourceMethod,"Exception in SDPODZipStatusTask : ", e);
        } 
    }
    
    /**
     * Expects JSON shaped like
     * {"response_status":{"status":...},"zip_detail":{"id":...,"status":...,"details":[{"file_name":...,"status":...}]}}.
     * Nothing happens unless response_status.status is "success" and zip_detail.status is
     * "completed", both compared case-insensitively; otherwise the zip rows are left in place. One
     * try covers the whole body, so an exception on one file stops the loop and skips the cleanup
     * at the end.
     */
    private void getzipStatusfromSDPOD(DCQueueData qData) {
        String sourceMethod = "zipProcessData";        
        String responseFromSDPOD=null;
        try {
            // A null queueData throws here and is caught at the end of the method.
            String responseSDPOD = qData.queueData.toString();            
            SyMLogger.info(logger,sourceClass, sourceMethod,"################## List of processed Assets from SDPOD Server : " +responseSDPOD+"##################");
            if(responseSDPOD != null){
                JSONObject responseJSON = new JSONObject(responseSDPOD);
                JSONObject propArray = (JSONObject) responseJSON.get("response_status");
                responseFromSDPOD = propArray.getString("status");                
                logger.log(Level.INFO,"Response for zip details  :" +responseFromSDPOD);
                if(responseFromSDPOD.equalsIgnoreCase("success")){
                    JSONObject assetJSON = responseJSON.getJSONObject("zip_detail");
                    String zipId = assetJSON.getString("id");
                    // Read before the loop and before deleteDBZipDetailsinfo removes the row it
                    // comes from; the same name goes to every writeXMLFileInDB call and to the
                    // cleanup calls.
                    String zipFileName = getsdpodzipprocesseddetails(zipId);
                    String completeStatus = assetJSON.getString("status");
                    if(completeStatus.equalsIgnoreCase("completed")){
                        JSONArray detailsArray = assetJSON.getJSONArray("details");
                        // An empty details array skips the loop but still runs the cleanup below.
                        if(detailsArray.length() != 0){
                            for(int i=0;i<detailsArray.length();i++){
                                JSONObject detailsJSON = detailsArray.getJSONObject(i);
                                String xmlFileName = detailsJSON.getString("file_name");
                                String xmlFileStatus = detailsJSON.getString("status");
                                SyMLogger.info(logger,sourceClass, sourceMethod,"################## Currently processing xmlFile name : " + xmlFileName+ ", status : " + xmlFileStatus +" ##################");
                                Long resourceID = getResourceIDforXmlFile(xmlFileName);
                                SDPODIntegrationUtil sdpODIntegrationUtil = SDPODIntegrationUtil.getInstance();
                                // Names not ending in ".xml" come back as -1; a name with no
                                // matching row, or a failed lookup, comes back as 0. Both are
                                // skipped.
                                if(resourceID != -1L && resourceID != 0L) {                                                                            
                                    boolean resourceAvailable = false;
                                    JSONObject postStatusMETrack = new JSONObject(); 
                                    // With any operation name other than assetNotFound, this is
                                    // true only when some row for the resource has
                                    // NEXT_SCAN_STATUS 1. It decides below whether a non-success
                                    // file is rewritten or rescanned.
                                    resourceAvailable = isResourceAlreadyAvailable(resourceID,"enableFullscan"); 
                                    // Counted once for every file that mapped to a resource,
                                    // before its status is examined.
                                    sdpODIntegrationUtil.addMETrackingDatapostSDPOD(4000);
                                    // All statuses except the two rejection codes land here. A
                                    // status matching none of the three cases below gets no SDP
                                    // status update, but it still counts as a failure and may be
                                    // rewritten.
                                    if(!xmlFileStatus.equalsIgnoreCase("INVALID_XML") && !xmlFileStatus.equalsIgnoreCase("ASSET_NOT_FOUND")){                                
                                        if(xmlFileStatus.equalsIgnoreCase("INTERNAL_ERROR")){
                                            sdpODIntegrationUtil.addMETrackingDatapostSDPOD(4003);
                                            SDPSoMUtil.updateSDPStatus(resourceID,5);
                                        }else if(xmlFileStatus.equalsIgnoreCase("LICENSE_LIMIT_REACHED")){
                                            sdpODIntegrationUtil.addMETrackingDatapostSDPOD(4004);
                                            SDPSoMUtil.updateSDPStatus(resourceID,4);
                                        }
                                        else if(xmlFileStatus.equalsIgnoreCase("Successfully completed")){  
                                            SDPSoMUtil.updateSDPStatus(resourceID,1);                                           
                                            postStatusMETrack.put("paramName","SDPOD_Scan_Post_Success_Count");
                                            SolutionUtil.getInstance().meTrackingForSDPODIntegration(postStatusMETrack,"addCount");
                                        }  
                                        // Example: INTERNAL_ERROR with no NEXT_SCAN_STATUS 1 row
                                        // for the resource sets status 5 and then rewrites the
                                        // file's DB entry; with such a row, only the status update
                                        // happens.
                                        if(!xmlFileStatus.equalsIgnoreCase("Successfully completed") && !resourceAvailable){  
                                            SyMLogger.info(logger,sourceClass, "Enable Full scan","################## Going to update the Full scan needed column For: "+xmlFileName +"##################");
                                            SDPODInvDataPopulator.getInstance().writeXMLFileInDB(xmlFileName, "UpdateDB", zipFileName, true, true, resourceID,null,1);
                                        }                                                          
                                    }
                                    else{  
                                        if(xmlFileStatus.equalsIgnoreCase("ASSET_NOT_FOUND")){
                                            // OR-ing keeps the earlier result, so no rescan
                                            // happens if the resource has any row at
                                            // NEXT_SCAN_STATUS 1, or if this file's row for the
                                            // resource is at 0 or 1.
                                            resourceAvailable = resourceAvailable || isResourceAlreadyAvailable(resourceID,"assetNotFound",xmlFileName);  
                                            sdpODIntegrationUtil.addMETrackingDatapostSDPOD(4002);
                                        }                                       
                                        else{
                                            sdpODIntegrationUtil.addMETrackingDatapostSDPOD(4001);
                                        }
                                        if(!resourceAvailable){                   
                                            SyMLogger.info(logger,sourceClass, sourceMethod,"################## Initiating ondemand scan for xmlFile : " + xmlFileName+"##################");
                                            // The scan itself starts only when the file's row has
                                            // NEXT_SCAN_STATUS 2; the DB entry is rewritten either
                                            // way.
                                            initiateOndemandScan(xmlFileName);
                                            SDPODInvDataPopulator.getInstance().writeXMLFileInDB(xmlFileName, "UpdateDB",zipFileName , true, true, resourceID,null,1);
                                        }
                                    }  
                                    // Every non-success status counts as a failure here, including
                                    // INTERNAL_ERROR and LICENSE_LIMIT_REACHED, which were already
                                    // tracked with their own codes above.
                                    if(!xmlFileStatus.equalsIgnoreCase("Successfully completed")){
                                        postStatusMETrack.put("paramName","SDPOD_Scan_Post_Failure_Count");
                                        SolutionUtil.getInstance().meTrackingForSDPODIntegration(postStatusMETrack,"addCount");
                                    }
                                }
                            }
                        }
                        // Runs only for a completed zip: it records the zip as done, clears its
                        // info, then deletes its SDPODZipProcessedDetails rows, in that order. An
                        // exception in an earlier step skips the later ones.
                        SDPODInvDataSend.addorupdateZipDetails(zipId, true, zipFileName);
                        SDPODInvDataSend.deleteInfoInDB("Successful", zipFileName, true);
                        deleteDBZipDetailsinfo(zipId);
                    }
                }                
            }            
        }
        catch (Exception e) {
            SyMLogger.error(logger,sourceClass, sourceMethod,"########## Exception in  processing zip details###############",e);
        }
    }
    /**
     * Returns -1 for a name not ending in .xml, or the RESOURCE_ID of the first row whose
     * FILE_NAME matches. It returns 0 when no row matches or the lookup throws, a null name
     * included, since exceptions are logged here and not rethrown.
     */
    public long getResourceIDforXmlFile(String xmlfileName) throws Exception {
        long resourceId = 0L;
        try{
            Persistence per = SyMUtil.getPersistence();
            if(!xmlfileName.endsWith(".xml")){
                return -1;
            }
            Criteria xmlFileCrit  = new Criteria(new Column("SDPODAssetProcessedDetails","FILE_NAME"), xmlfileName,0);                     
            DataObject dataObject = per.get("SDPODAssetProcessedDetails",xmlFileCrit);
            if(dataObject != null && !dataObject.isEmpty()){                
                Iterator resourceIter = dataObject.getRows("SDPODAssetProcessedDetails");
                if (resourceIter.hasNext()) {
                    Row resourceDetails = dataObject.getFirstRow("SDPODAssetProcessedDetails");
                    resourceId = (Long) resourceDetails.get("RESOURCE_ID");
                }
                
            }
        }        
        catch(Exception e){
            SyMLogger.error(logger,sourceClass, "getresource","########## Exception while getting resource for the particular xml file  ###############",e);
        }
        return resourceId;
    }
    
    /**
     * Returns true if some SDPODAssetProcessedDetails row has this resource, this file name and
     * NEXT_SCAN_STATUS 1, with status 0 also accepted when operationName is assetNotFound in any
     * case. The criteria compose as resource AND file AND (1 OR 0). Any exception is logged and
     * yields false, which callers treat as not available, so they go on to rewrite or rescan.
     */
    public boolean isResourceAlreadyAvailable(Long resourcceId,String operationName,String xmlfileName){
        try {
            Persistence per = SyMUtil.getPersistence();
            Criteria resourceCrit = new Criteria(new Column("SDPODAssetProcessedDetails","RESOURCE_ID"), resourcceId,0);
            Criteria xmlfileCrit = new Criteria(new Column("SDPODAssetProcessedDetails","FILE_NAME"), xmlfileName,0);                        
            Criteria postCrit = new Criteria(new Column("SDPODAssetProcessedDetails","NEXT_SCAN_STATUS"), Integer.valueOf(1),0);
            if(operationName.equalsIgnoreCase("assetNotFound")){     
                Criteria fullScanCrit = new Criteria(new Column("SDPODAssetProcessedDetails","NEXT_SCAN_STATUS"), Integer.valueOf(0),0);
                postCrit = postCrit.or(fullScanCrit);
            }    
            resourceCrit = resourceCrit.and(xmlfileCrit);
            resourceCrit = resourceCrit.and(postCrit);
            DataObject dataObject = per.get("SDPODAssetProcessedDetails",resourceCrit);
            if(dataObject != null && !dataObject.isEmpty()){
                return true;
            }
        } catch (Exception e) {
            SyMLogger.error(logger,sourceClass, "resourcecheck","########## Exception while checking the resource availablity in SDPODASSETPROCESSEDDETAILS  ###############", e);
        }
        return false;
    }
    /**
     * Same check as the overload above without the file-name condition, so a match on any of the
     * resource's rows counts.
     */
    public boolean isResourceAlreadyAvailable(Long resourcceId,String operationName){
        try {
            Persistence per = SyMUtil.getPersistence();
            Criteria resourceCrit = new Criteria(new Column("SDPODAssetProcessedDetails","RESOURCE_ID"), resourcceId,0);                                    
            Criteria postCrit = new Criteria(new Column("SDPODAssetProcessedDetails","NEXT_SCAN_STATUS"), Integer.valueOf(1),0);
            if(operationName.equalsIgnoreCase("assetNotFound")){     
                Criteria fullScanCrit = new Criteria(new Column("SDPODAssetProcessedDetails","NEXT_SCAN_STATUS"), Integer.valueOf(0),0);
                postCrit = postCrit.or(fullScanCrit);
            }    
            resourceCrit = resourceCrit.and(postCrit);
            DataObject dataObject = per.get("SDPODAssetProcessedDetails",resourceCrit);
            if(dataObject != null && !dataObject.isEmpty()){
                return true;
            }
        } catch (Exception e) {
            SyMLogger.error(logger,sourceClass, "resourcecheck","########## Exception while checking the resource availablity in SDPODASSETPROCESSEDDETAILS  ###############", e);
        }
        return false;
    }
    
    /**
     * Deletes every SDPODZipProcessedDetails row whose SDPOD_ZIP_ID equals zipId; exceptions
     * propagate to the caller.
     */
    public void deleteDBZipDetailsinfo(String zipId) throws Exception {  
        Criteria criteria = null;
        Column zipName = Column.getColumn("SDPODZipProcessedDetails","SDPOD_ZIP_ID");
        criteria = new Criteria(zipName, zipId, 0);
        DataAccess.delete(criteria);
    }
    
    /**
     * Maps the remote zip id in SDPOD_ZIP_ID to the local ZIPFILE_NAME of the first matching row.
     * Nothing is caught here, so a failing lookup ends processing of the whole response in
     * getzipStatusfromSDPOD before any file is handled.
     */
    public String getsdpodzipprocesseddetails(String zipId) throws Exception{
        String zipFileName = null;
        SelectQuery query = new SelectQueryImpl(new Table("SDPODZipProcessedDetails"));
        Column col0 = Column.getColumn("SDPODZipProcessedDetails", "ZIPFILE_NAME");
        Column colPrime = Column.getColumn("SDPODZipProcessedDetails", "ZIP_ID");        
        query.addSelectColumn(col0);
        query.addSelectColumn(colPrime);
        Column col1 = Column.getColumn("SDPODZipProcessedDetails", "SDPOD_ZIP_ID");
        Criteria crit = new Criteria(col1, zipId, 0);
        query.setCriteria(crit); 
        DataObject DO = SyMUtil.getPersistence().get(query);
        Row getRow = DO.getFirstRow("SDPODZipProcessedDetails");
        zipFileName = (String) getRow.get("ZIPFILE_NAME");
        return zipFileName;
    }
    /**
     * Uses the first SDPODAssetProcessedDetails row for the file name and starts an on-demand scan
     * for its resource and audit only when NEXT_SCAN_STATUS is 2. The domain, customer and
     * technician lookups run before that check. A null NEXT_SCAN_STATUS throws on unboxing and,
     * like any other exception, is only logged.
     */
    public void initiateOndemandScan(String xmlfileName){
        try {
            Persistence per = SyMUtil.getPersistence();
            Criteria xmlCrit = new Criteria(new Column("SDPODAssetProcessedDetails","FILE_NAME"), xmlfileName,0);                                                
            DataObject dataObject = per.get("SDPODAssetProcessedDetails",xmlCrit);
            if(dataObject != null && !dataObject.isEmpty()){
                Iterator xmlIter = dataObject.getRows("SDPODAssetProcessedDetails");
                if(xmlIter.hasNext()){
                    Row xmlDetails = dataObject.getFirstRow("SDPODAssetProcessedDetails");   
                    Long resourceID = (Long) xmlDetails.get("RESOURCE_ID");
                    String domainName = LiveConnectUtil.getInstance().getDomainNameFromResourceID(resourceID);
                    Long auditID = (Long) xmlDetails.get("AUDIT_ID");
                    Long poststatus = (Long) xmlDetails.get("NEXT_SCAN_STATUS");
                    Long customerID = CustomerInfoUtil.getInstance().getCustomerIDForResID(resourceID);
                    Long technicianId =  InvUtil.getTechIDForAudit(auditID, customerID);
                    if(poststatus == 2L){                     
                        SDPInvDataPopulator.getInstance().initiateOndemandScan(resourceID,auditID,domainName,technicianId,customerID);
                    }
                }                                    
            }
        }
        catch (Exception e) {
            SyMLogger.error(logger,sourceClass, "ondemand scan","########## Exception while initiating the ondemand scan for computer  ###############", e);
        }
    }
}
