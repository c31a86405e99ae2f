/*
 * Polls the outcome of inventory zip uploads and acts on each XML file result. It reads every
 * SDPODZipProcessedDetails row whose ZIPFILE_STATUS is false. When CustomerInfoUtil.isSAS() is
 * false, it asks the integration API about one zip ID at a time. Otherwise it sends the IDs in
 * batches of up to 100 to the /api/v3/zip_details endpoint. For a completed zip, each XML file
 * name is mapped back to a resource through SDPODAssetProcessedDetails, and failed files are
 * queued for a full scan. Finished or failed zips then have their tracking row deleted so the next
 * run does not poll them again.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.admin.SDPSoMUtil;
import com.adventnet.sym.server.mesolutions.util.SDPODIntegrationUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.zoho.security.api.wrapper.URLWrapper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs as a scheduler task through executeTask. Helper methods look up and update
 * SDPODAssetProcessedDetails, SDPODZipProcessedDetails and DCSDPAssetPostStatus.
 * createZipProcessingScheduler registers this same class as the task that runs.
 */
public class SDPODZipProcessingTask implements SchedulerExecutionInterface
{

    /**
     * Passed as the class label to every SyMLogger call here, so log entries from this task appear
     * under that name rather than under this class.
     */
    private static String sourceClass = "SDPODInvDataSend";
    private static Logger logger = Logger.getLogger("SDPODIntegrationLog");
    
    @Override
    public void executeTask(Properties taskProps) 
    {
      // Used only in the start-of-run log message.
      Long startTime = new Long(System.currentTimeMillis());
      String sourceMethod = "zipProcessData";
      logger.log(Level.INFO, "********** SDPODZipProcessingTask to SDP Task is invoked at " + startTime +" **********");
      String baseURL = "";
      String urlParams = "";
      // Declared outside the try so the catch block can run failure handling on the row that was
      // being processed. If the exception comes before any row is read, both are still null.
      String zipId = null;
      String zipFileName=null;
      
      CustomerInfoUtil.getInstance();
      // This branch picks the per-zip path. The else branch batches zip IDs into HTTP requests.
      if (!CustomerInfoUtil.isSAS()) {
          SDPODIntegrationUtil sdpODIntegrationUtil = SDPODIntegrationUtil.getInstance();
          try 
          {
            Persistence per = SyMUtil.getPersistence();
            // Matches only rows whose ZIPFILE_STATUS is false. Rows leave this set once
            // deleteDBZipDetailsinfo removes them after processing.
            Criteria zipCrit = new Criteria(new Column("SDPODZipProcessedDetails", "ZIPFILE_STATUS"), false, QueryConstants.EQUAL);
            DataObject dataObject = per.get("SDPODZipProcessedDetails", zipCrit);
            if (dataObject != null && !dataObject.isEmpty()) 
            {
              Iterator zipdetails = dataObject.getRows("SDPODZipProcessedDetails");
              while(zipdetails.hasNext())
              {
                Row zipdetailsRow = (Row) zipdetails.next();
                
                zipId = (String) zipdetailsRow.get("SDPOD_ZIP_ID");
                zipFileName = (String)zipdetailsRow.get("ZIPFILE_NAME");
                // One remote call per pending zip. A null response leaves the row as it is, so the
                // same zip is polled again on the next run.
                String responseSDPOD = DCApiFactoryProvider.getIntegrationAPI().getSDPODZipResponse(zipId);
                SyMLogger.info(logger, sourceClass, sourceMethod, "################## The Response From SDPOD Server is: " + responseSDPOD + "##################");
                if (responseSDPOD != null) {
                    // The expected shape is an object holding a "response_status" object with
                    // "status", plus a "zip_detail" object with "status" and "details". A value of
                    // another type makes the cast throw, and the outer catch then treats the zip
                    // as failed.
                    JSONObject responseJSON = new JSONObject(responseSDPOD);
                    
                    JSONObject propJSON = (JSONObject) responseJSON.get("response_status");
                    String responsefromSDPOD = propJSON.get("status").toString();
                            
                    // If status is not "success", the zip goes to the failure branch below. If
                    // status is "success" but the zip is not yet "completed", nothing changes and
                    // the row waits for a later run.
                    if (responsefromSDPOD.equalsIgnoreCase("success")) {
                        JSONObject zipJSON = (JSONObject) responseJSON.get("zip_detail");
                        String completeStatus = zipJSON.get("status").toString();
                        if (completeStatus.equalsIgnoreCase("completed")) {
                            // A JSON null in "details" prints as the text "null", so the check
                            // below skips the per-file loop while still finishing the zip.
                            String details = zipJSON.get("details").toString();
                            
                            if (!details.equalsIgnoreCase("null")) 
                            {
                                // Each key is a file name and each value is that file's outcome,
                                // for example {"host1.xml":"ASSET_NOT_FOUND"}.
                                JSONObject detailsJSON = new JSONObject(details);
                                Iterator<String> key = detailsJSON.keys();
                                while (key.hasNext()) 
                                {
                                  String xmlfileName = key.next();
                                  String errorMessage = detailsJSON.get(xmlfileName).toString();
                                  // Keys that do not end in ".xml" come back as -1, and an .xml
                                  // name with no matching row as 0. Both are skipped.
                                  Long resourceID = getResourceIDforXmlFile(xmlfileName);
                                  if(resourceID!=-1 && resourceID!=0)
                                  {
                                      // True when a row for this resource already has
                                      // NEXT_SCAN_STATUS 1. In that case the writes below are
                                      // skipped, so a resource is not re-marked.
                                      boolean resourceAvailable = isResourceAlreadyAvailale(resourceID, "enableFullscan");
                                      // Recorded once for every file that resolves to a resource,
                                      // before the outcome-specific tracking code.
                                      sdpODIntegrationUtil.addMETrackingDatapostSDPOD(4000);
                                      if (errorMessage.equalsIgnoreCase("INVALID_XML") || errorMessage.equalsIgnoreCase("ASSET_NOT_FOUND")) {
                                        if(errorMessage.equalsIgnoreCase("ASSET_NOT_FOUND"))
                                        {
                                            // For ASSET_NOT_FOUND the check widens to this file's
                                            // own row with NEXT_SCAN_STATUS 0 or 1. Either match
                                            // also suppresses the scan and the write.
                                            resourceAvailable = resourceAvailable || isResourceAlreadyAvailale(resourceID, "assetNotFound", xmlfileName);
                                            sdpODIntegrationUtil.addMETrackingDatapostSDPOD(4002);
                                        } else {
                                            sdpODIntegrationUtil.addMETrackingDatapostSDPOD(4001);
                                        }
                                        // Only when no qualifying row exists is a scan requested
                                        // and the file written back. initiateOndemandScan acts
                                        // only if the row's NEXT_SCAN_STATUS is 2.
                                        if(!resourceAvailable)
                                        {
                                            //Initiate an ondemand scan for the computer of this xml file
                                            initiateOndemandScan(xmlfileName);
                                            // getInstance's result is discarded. writeXMLFileInDB
                                            // is called statically with the same argument list
                                            // used by every failure path in this class.
                                            SDPODInvDataPopulator.getInstance();
                                            SDPODInvDataPopulator.writeXMLFileInDB(xmlfileName, "UpdateDB",zipFileName,true,true,resourceID,null,1);
                                        }
                                      } else {
                                        // Outcomes other than these two get no extra tracking
                                        // code, only the 4000 recorded above.
                                        if(errorMessage.equalsIgnoreCase("INTERNAL_ERROR")) {
                                            sdpODIntegrationUtil.addMETrackingDatapostSDPOD(4003);
                                        } else if(errorMessage.equalsIgnoreCase("LICENSE_LIMIT_REACHED")) {
                                            sdpODIntegrationUtil.addMETrackingDatapostSDPOD(4004);
                                        } 

                                        // Any outcome other than "Successfully completed"
                                        // (ignoring case), including INTERNAL_ERROR,
                                        // LICENSE_LIMIT_REACHED and unknown texts, writes the file
                                        // back unless resourceAvailable is true.
                                        if(!errorMessage.equalsIgnoreCase("Successfully completed") && !resourceAvailable)
                                        {
                                            //Need to set 1 for Enable Full scan Needed for this computer so that next time full scan data will be sent
                                            SyMLogger.info(logger, sourceClass, "Enable Full scan", "################## Going to update the Full scan needed column For: " + xmlfileName + "##################");
                                            SDPODInvDataPopulator.getInstance();
                                            SDPODInvDataPopulator.writeXMLFileInDB(xmlfileName, "UpdateDB",zipFileName,true,true,resourceID,null,1);
                                        }
                                      }
                                  }
                                }
                            }	
                            // The order is to update the zip record, clear the per-asset data
                            // under "Successful", and then drop the pending row. If an earlier
                            // step throws, control moves to the catch, which runs the failure
                            // handling and deletes the row.
                            SDPODInvDataSend.addorupdateZipDetails(zipId, true,zipFileName);
                            SDPODInvDataSend.deleteInfoInDB("Successful", zipFileName,true);
                            deleteDBZipDetailsinfo(zipId);
                        }
                    } else {
                        // A non-"success" response marks every file of this zip for a full scan.
                        // The pending row is then removed, so the zip is not asked about again.
                        enableFullScanNeeded(zipFileName,true,"Failure");
                        deleteDBZipDetailsinfo(zipId);
                    } 
                }
              }
            }
          } catch (Exception e) {
              // The catch wraps the whole loop, so one failing zip stops the remaining rows in
              // this run. Those rows stay pending for the next run. Failure handling applies to
              // whatever zipId and zipFileName held when the exception occurred.
              SyMLogger.error(logger, sourceClass, sourceMethod, "########## Exception in Getting the Zip details Going to update full scan needed column###############", e);
              //Need to add the tracking data in case of any exception
              try {
                  // Nested try, so an error during failure handling is logged and does not escape
                  // executeTask.
                  sdpODIntegrationUtil.addMETrackingDatapostSDPOD(4005);
                  enableFullScanNeeded(zipFileName,true,"Failure");
                  deleteDBZipDetailsinfo(zipId);
              } catch(Exception ex) {
                  SyMLogger.error(logger, sourceClass, sourceMethod, "########## Exception while updating the full scan needed column in database ###############", ex);
              }
          }
          
          
          
         
          
      } else {
          try 
          {
              Persistence per = SyMUtil.getPersistence();
              //Get the table details using criteria. Its table details and column name
              Criteria zipCrit = new Criteria(new Column("SDPODZipProcessedDetails", "ZIPFILE_STATUS"), false, QueryConstants.EQUAL);
              //To get the DataObject by giving criteria. Its table name and criteria
              DataObject dataObject = per.get("SDPODZipProcessedDetails", zipCrit);
              // assetCount counts the IDs in the current batch. assetMap maps each zip ID to its
              // file name so response entries can be matched back to files.
              int assetCount = 0;
              HashMap assetMap = new HashMap();
              if (dataObject != null && !dataObject.isEmpty()) 
              {
                  JSONArray assetArray = new JSONArray();
                  Iterator zipdetails = dataObject.getRows("SDPODZipProcessedDetails"); //To get all row in the table SDPODZipProcessedDetails
                  while(zipdetails.hasNext())
                  {
                      Row zipdetailsRow = (Row) zipdetails.next(); //Get row details and assign it to zipdetailsRow Row
                      //From zipdetailsRow we are getting SDPOD_ZIP_ID Column value
                      zipId = (String) zipdetailsRow.get("SDPOD_ZIP_ID");
                      zipFileName = (String)zipdetailsRow.get("ZIPFILE_NAME");
                      assetArray.put(zipId);
                      assetCount+=1;
                      assetMap.put(zipId, zipFileName);

                      // Flushes at 100 IDs. With 250 pending rows, the calls carry 100, 100 and
                      // then the final 50 from the remainder check after the loop.
                      if (assetCount == 100 || assetCount > 100) {

                          getzipDetailsfromSDPOD(assetArray, assetCount, assetMap);

                          // Fresh containers are created after a flush rather than cleared. This
                          // avoids mutating the objects just handed to getzipDetailsfromSDPOD.
                          assetArray = new JSONArray();
                          assetMap = new HashMap();
                          assetCount = 0;
                      }
                  }
                  // Sends the final partial batch. When the count is an exact multiple of 100, the
                  // counter is 0 here and nothing more is sent.
                  if (assetCount > 0) {
                      getzipDetailsfromSDPOD(assetArray, assetCount, assetMap);
                  }
              }
          } 
          catch (Exception e) 
          {
              // In this path an exception is only logged. No full-scan marking or row deletion
              // happens, so the rows stay pending.
              SyMLogger.error(logger, sourceClass, sourceMethod, "########## Exception in Getting the Zip details ###############", e);
          }
      }
    }
    
    /**
     * Handles a failed zip by visiting every SDPODAssetProcessedDetails row with this
     * ZIPFILE_NAME. Resources not already pending are written back for a full scan. Rows whose
     * RESOURCE_ID is -1 are cleared with the "Successful" status. Finally the zip's asset data is
     * cleared with the caller's responseStatus and sendStatus. Errors are logged, not thrown.
     */
    public static void enableFullScanNeeded(String zipFileName, boolean sendStatus, String responseStatus)
    {
        try 
          {
            Persistence per = SyMUtil.getPersistence();
            Criteria criteriaFirst = new Criteria(Column.getColumn("SDPODAssetProcessedDetails", "ZIPFILE_NAME"), zipFileName, QueryConstants.EQUAL);
            DataObject xmlFileDO = per.get("SDPODAssetProcessedDetails", criteriaFirst);
            // An empty result skips everything, including the final deleteInfoInDB. A null result
            // throws here and lands in the catch.
            if (!xmlFileDO.isEmpty()) 
            {
                Iterator rows = xmlFileDO.getRows("SDPODAssetProcessedDetails");
                while (rows.hasNext()) {
                    // Recorded for every row, including those with RESOURCE_ID -1.
                    SDPODIntegrationUtil.getInstance().addMETrackingDatapostSDPOD(4000);          
                    Row row = (Row) rows.next();
                    String xmlFileName = (String) row.get("FILE_NAME");
                    // The Long is unboxed for the -1 comparison. A null RESOURCE_ID therefore
                    // throws, which aborts the loop and skips the final clear.
                    Long resourceID = (Long) row.get("RESOURCE_ID");
                    if(resourceID!=-1)
                    {
                        // The check is an instance method, so this static method builds a
                        // throwaway instance through the implicit no-argument constructor.
                        boolean resourceAvailable =SDPODZipProcessingTask.class.newInstance().isResourceAlreadyAvailale(resourceID, "enableFullscan"); 
                        if(!resourceAvailable)
                        {
                            SyMLogger.info(logger, sourceClass, "Enable Full scan", "################## Going to update the Full scan needed column For: " + xmlFileName + "##################");
                            SDPODInvDataPopulator.getInstance();
                            SDPODInvDataPopulator.writeXMLFileInDB(xmlFileName, "UpdateDB",zipFileName,true,true,resourceID,null,1);
                        }
                    }
                    else 
                    {
                        SDPODInvDataSend.deleteInfoInDB("Successful", zipFileName,true);
                    }
                }
                // Runs once after the loop, even when -1 rows already triggered a "Successful"
                // clear for the same zip inside it.
                SDPODInvDataSend.deleteInfoInDB(responseStatus, zipFileName,sendStatus);
            }
          } catch (Exception ex) {
              SyMLogger.error(logger, sourceClass, "enable full scan needed", "########## Exception in updating full scan needed column ###############", ex);
          }
      
    }
    
    
    /**
     * Returns true when some row matches this resource and file name and has NEXT_SCAN_STATUS 1.
     * With operationName "assetNotFound" it accepts 0 or 1. It returns false when nothing matches
     * or when the query fails.
     */
    public boolean isResourceAlreadyAvailale(Long resourcceId, String operationName, String xmlfileName)
    {
        try
        {
          Persistence per1 = SyMUtil.getPersistence();
          Criteria resourceCrit = new Criteria(new Column("SDPODAssetProcessedDetails", "RESOURCE_ID"), resourcceId, QueryConstants.EQUAL);
          Criteria xmlfileCrit = new Criteria(new Column("SDPODAssetProcessedDetails", "FILE_NAME"), xmlfileName, QueryConstants.EQUAL);
          Criteria postCrit = new Criteria(new Column("SDPODAssetProcessedDetails", "NEXT_SCAN_STATUS"),1, QueryConstants.EQUAL);
          // Compared ignoring case. Any other operation name keeps the status-1-only condition.
          if(operationName.equalsIgnoreCase("assetNotFound")) {
              Criteria fullScanCrit = new Criteria(new Column("SDPODAssetProcessedDetails", "NEXT_SCAN_STATUS"),0, QueryConstants.EQUAL);
              postCrit = postCrit.or(fullScanCrit);
          }
          
          // The status condition, with its OR already built, is ANDed in last alongside the
          // resource and file conditions.
          resourceCrit = resourceCrit.and(xmlfileCrit);
          resourceCrit = resourceCrit.and(postCrit);
          DataObject dataObject = per1.get("SDPODAssetProcessedDetails", resourceCrit);
          if (dataObject == null || dataObject.isEmpty()) 
          {
              return false;
          } else {
            return true;
          } 
        } catch (Exception e) {
          SyMLogger.error(logger, sourceClass, "resourcecheck", "########## Exception while checking the resource availablity in SDPODASSETPROCESSEDDETAILS  ###############", e);
          // On an error the answer is false, so callers go on to write the file back rather than
          // skip it.
          return false;
        }
    }
    
    /**
     * Same rule as the three-argument form, but across every file of the resource rather than one
     * file name.
     */
    public boolean isResourceAlreadyAvailale(Long resourcceId, String operationName)
    {
        try
        {
          Persistence per1 = SyMUtil.getPersistence();
          Criteria resourceCrit = new Criteria(new Column("SDPODAssetProcessedDetails", "RESOURCE_ID"), resourcceId, QueryConstants.EQUAL);
          Criteria postCrit = new Criteria(new Column("SDPODAssetProcessedDetails", "NEXT_SCAN_STATUS"),1, QueryConstants.EQUAL);
          if(operationName.equalsIgnoreCase("assetNotFound")) {
              Criteria fullScanCrit = new Criteria(new Column("SDPODAssetProcessedDetails", "NEXT_SCAN_STATUS"),0, QueryConstants.EQUAL);
              postCrit = postCrit.or(fullScanCrit);
          }
          resourceCrit = resourceCrit.and(postCrit);
          DataObject dataObject = per1.get("SDPODAssetProcessedDetails", resourceCrit);
          if (dataObject == null || dataObject.isEmpty()) 
          {
              return false;
          } else {
            return true;
          } 
        } catch (Exception e) {
          SyMLogger.error(logger, sourceClass, "resourcecheck", "########## Exception while checking the resource availablity in SDPODASSETPROCESSEDDETAILS  ###############", e);
          return false;
        }
    }
    
    /**
     * Looks up the first asset row for this file and gathers its resource, domain, audit, customer
     * and technician. It requests an on-demand scan through SDPInvDataPopulator only when
     * NEXT_SCAN_STATUS is 2. Any exception, including a null status failing to unbox, is logged
     * and swallowed.
     */
    public void initiateOndemandScan(String xmlfileName){
        try{
          Persistence per = SyMUtil.getPersistence();
          Criteria xmlCrit = new Criteria(new Column("SDPODAssetProcessedDetails", "FILE_NAME"), xmlfileName, QueryConstants.EQUAL);
          DataObject dataObject = per.get("SDPODAssetProcessedDetails", xmlCrit);
          if (dataObject != null && !dataObject.isEmpty()) {
              Iterator xmlIter = dataObject.getRows("SDPODAssetProcessedDetails");
              // Only the first matching row is used if several rows share the file name.
              if (xmlIter.hasNext()) {
                Row xmlDetails = dataObject.getFirstRow("SDPODAssetProcessedDetails");
                Long resourceID = (Long) xmlDetails.get("RESOURCE_ID");
                // The domain, customer and technician lookups run before the status check, so they
                // run even when no scan follows.
                String domainName = InvProhibitedSWReqUtil.getDomainName(resourceID);
                Long auditID = (Long) xmlDetails.get("AUDIT_ID");
                Long poststatus = (Long) xmlDetails.get("NEXT_SCAN_STATUS");
                Long customerID = CustomerInfoUtil.getInstance().getCustomerIDForResID(resourceID);
                Long technicianId = InvUtil.getTechIDForAudit(auditID, customerID);
                if(poststatus == 2)
                {
                    SDPInvDataPopulator.getInstance().initiateOndemandScan(resourceID, auditID, domainName, technicianId, customerID);
                }
              }
          }  
        } catch(Exception e) {
            SyMLogger.error(logger, sourceClass, "ondemand scan", "########## Exception while initiating the ondemand scan for computer  ###############", e);
        }
        
    }
    
    /**
     * Deletes every row with this SDPOD_ZIP_ID. Unlike the other helpers, exceptions propagate to
     * the caller.
     */
    public void deleteDBZipDetailsinfo(String zipId) throws Exception
    {
        Criteria criteria = null;
        Column zipName = Column.getColumn("SDPODZipProcessedDetails", "SDPOD_ZIP_ID");
        criteria = new Criteria(zipName, zipId, QueryConstants.EQUAL);

        DataAccess.delete(criteria);
    }
    
    /**
     * Returns -1 for a name not ending in ".xml". Otherwise it returns the RESOURCE_ID of the
     * first row with that FILE_NAME, or 0 when no row exists or any error occurs. That includes a
     * null name or a null RESOURCE_ID failing to unbox.
     */
    public long getResourceIDforXmlFile(String xmlfileName) throws Exception
    {
        long resourceId = 0;
        try 
        {
            Persistence per = SyMUtil.getPersistence();
            if(!xmlfileName.endsWith(".xml"))
              return -1;
            Criteria xmlFileCrit = new Criteria(new Column("SDPODAssetProcessedDetails", "FILE_NAME"), xmlfileName, QueryConstants.EQUAL);
            DataObject dataObject = per.get("SDPODAssetProcessedDetails", xmlFileCrit);
            if (dataObject != null && !dataObject.isEmpty()) {
              Iterator resourceIter = dataObject.getRows("SDPODAssetProcessedDetails");
              if (resourceIter.hasNext()) {
                Row resourceDetails = dataObject.getFirstRow("SDPODAssetProcessedDetails");
                resourceId = (Long) resourceDetails.get("RESOURCE_ID");
              }  
            }
        } catch(Exception e) {
            SyMLogger.error(logger, sourceClass, "getresource", "########## Exception while getting resource for the particular xml file  ###############", e);
        }
        return resourceId;
    }
    
    /**
     * Upserts the post status of one resource in DCSDPAssetPostStatus. An existing row is updated
     * in place; otherwise a new row is added. Either way it is marked posted and successful, with
     * both time columns set to now. SCAN_TYPE is 0 when isDiff is 2 and 1 for any other value.
     * Errors are only logged.
     */
    public static void addorupdatePostStatusdata(long resource_id, int isDiff) {
            
        try {
            Persistence per = SyMUtil.getPersistence();
            Criteria resourceCrit = new Criteria(new Column("DCSDPAssetPostStatus", "RESOURCE_ID"), resource_id, QueryConstants.EQUAL);
            DataObject dataObject = per.get("DCSDPAssetPostStatus", resourceCrit);
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator assetdetails = dataObject.getRows("DCSDPAssetPostStatus");
                if (assetdetails.hasNext()) {
                    Row assetDetails = dataObject.getFirstRow("DCSDPAssetPostStatus");
                    
                    assetDetails.set("IS_DATA_POSTED",true);
                    assetDetails.set("DATA_POST_STATUS", true);
                    // Two separate clock reads, so POSTED_TIME and LAST_SUCCESSFUL_POST can differ
                    // by a millisecond.
                    assetDetails.set("POSTED_TIME",System.currentTimeMillis());
                    assetDetails.set("LAST_SUCCESSFUL_POST",System.currentTimeMillis());
                    if(isDiff ==2){
                      assetDetails.set("SCAN_TYPE",0);
                    } else {
                      assetDetails.set("SCAN_TYPE",1);
                    }
                    // The row change is staged on the DataObject first. per.update then writes it
                    // to the table.
                    dataObject.updateRow(assetDetails);
                    per.update(dataObject);
                    logger.log(Level.INFO, "Row updated successfully SDPODZipProcessedDetails in  Table");
                }
            }
            else
            {
                // No row exists yet, so a new one is built with RESOURCE_ID set and added through
                // a fresh WritableDataObject.
                DataObject postStatusObject = new WritableDataObject();
                Row assetDetails = new Row("DCSDPAssetPostStatus");
                assetDetails.set("RESOURCE_ID", resource_id);
                assetDetails.set("IS_DATA_POSTED",true);
                assetDetails.set("DATA_POST_STATUS", true);
                assetDetails.set("POSTED_TIME",System.currentTimeMillis());
                assetDetails.set("LAST_SUCCESSFUL_POST",System.currentTimeMillis());
                if(isDiff ==2){
                  assetDetails.set("SCAN_TYPE",0);
                } else {
                  assetDetails.set("SCAN_TYPE",1);
                }
                postStatusObject.addRow(assetDetails);
                per.add(postStatusObject);
            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "updatepoststatus", "########## Exception in Updating the poststatus for the computer  ###############", e);
        }
    }
    
    /**
     * Handles one batch. It builds the list_info criteria for the zip IDs, sends them as the
     * URL-encoded input_data query parameter, and reads the body on HTTP 200. Each completed zip
     * in "zip_details" then gets the same per-file handling as the per-zip path, plus an SDP
     * status update per resource.
     */
    public void getzipDetailsfromSDPOD(JSONArray assetArray,int assetCount,HashMap assetMap)
    {
        String baseURL="";
        String sourceMethod = "zipProcessData";
        SDPODIntegrationUtil sdpODIntegrationUtil = SDPODIntegrationUtil.getInstance();
        try
        {
            // getSDPODCrit returns null on error. The toString call below then throws, and the
            // outer catch logs it, leaving the batch pending.
            JSONObject listJSON = getSDPODCrit(assetArray, assetCount);
            // Encoded because the JSON holds braces, quotes and commas, which cannot go raw into a
            // query string.
            String zipString = URLEncoder.encode(listJSON.toString(), "UTF-8");
            baseURL = sdpODIntegrationUtil.getServiceDeskODBaseURL();
            baseURL = SolutionUtil.getInstance().getsdpProtocol(baseURL);
            String apiUrl = "/api/v3/zip_details?input_data="+zipString;
            baseURL = baseURL + apiUrl;

            URLWrapper servlet = new URLWrapper(baseURL, true);
            servlet.setDoOutput(true);
            servlet.setDoInput(true);
            servlet.setUseCaches(false);
            // Both the read and connect timeouts are 30 seconds. A stalled server throws into the
            // outer catch, and the batch stays pending.
            servlet.setReadTimeout(30 * 1000);
            servlet.setConnectTimeout(30 * 1000);
            servlet.setRequestProperty("charset", "utf-8"); 
            servlet.setRequestProperty("Accept", "application/vnd.manageengine.sdp.v3+json");  
            // The auth details are applied to the wrapper and its return value replaces it before
            // the connection is opened.
            servlet = SolutionUtil.getInstance().setAuthDetailsForSDPConnection(servlet);
            HttpURLConnection httpURLConnection = servlet.openURLConnection();

            int code = httpURLConnection.getResponseCode();
            String responseSDPOD = null;
            // Any other code becomes the response text, for example "401". Parsing that as a JSON
            // object throws into the outer catch, so the whole batch is left for the next run.
            if(code == 200){
                // try-with-resources closes the reader, and the finally disconnects even if
                // reading fails.
                try (BufferedReader br = new BufferedReader(new InputStreamReader((httpURLConnection.getInputStream())))) {

                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line+"\n");
                    }
                    responseSDPOD = sb.toString();
                } finally {
                    httpURLConnection.disconnect();
                }
                // Logs only the part of the URL before "?", which leaves the encoded input_data
                // out of the log.
                logger.log(Level.INFO, "SDPOD response for apiurl - SDPODZipProcessingTask - getzipDetailsfromSDPOD : {0}", new Object[]{baseURL.split("\\?")[0]});
            } else {
                responseSDPOD = String.valueOf(code);
            }

            SyMLogger.info(logger, sourceClass, sourceMethod, "################## The Response From SDPOD Server is: " + responseSDPOD + "##################");
            if (responseSDPOD != null) {

                JSONObject responseJSON = new JSONObject(responseSDPOD);
                // Here "response_status" is an array, and only the first element's status is read.
                JSONArray propArray = (JSONArray) responseJSON.get("response_status");
                JSONObject assetJSON1 = propArray.getJSONObject(0);
                String responsefromSDPOD = assetJSON1.getString("status");
                logger.log(Level.INFO, "Response for zip details  :"+responsefromSDPOD);

                if (responsefromSDPOD.equalsIgnoreCase("success")) {
                    JSONArray resArray = responseJSON.getJSONArray("zip_details");
                    for (int i = 0; i < resArray.length(); i++) {	
                        // A per-entry try, so a malformed or failing zip entry is logged and the
                        // rest of the batch is still processed.
                        try {
                            JSONObject assetJSON = resArray.getJSONObject(i);
                            String zipId = assetJSON.getString("id");
                            // Looked up in the batch map. An ID the server returns that was not in
                            // this batch yields a null file name.
                            String zipFileName = (String)assetMap.get(zipId);
                            String completeStatus = assetJSON.getString("status");
                            // Entries that are not "completed" are left untouched, and their rows
                            // are polled again next run.
                            if (completeStatus.equalsIgnoreCase("completed")) {
                                String details = assetJSON.get("details").toString();
                                if (!details.equalsIgnoreCase("null")) 
                                {
                                    JSONObject detailsJSON = new JSONObject(details);
                                    Iterator key = detailsJSON.keys();
                                    while (key.hasNext()) 
                                    {
                                      String xmlfileName = (String) key.next();
                                      String errorMessage = detailsJSON.getString(xmlfileName);
                                      Long resourceID = getResourceIDforXmlFile(xmlfileName);
                                      if(resourceID!=-1 && resourceID!=0)
                                      {
                                          boolean resourceAvailable = isResourceAlreadyAvailale(resourceID, "enableFullscan");
                                          sdpODIntegrationUtil.addMETrackingDatapostSDPOD(4000);
                                          if (errorMessage.equalsIgnoreCase("INVALID_XML") || errorMessage.equalsIgnoreCase("ASSET_NOT_FOUND")) {
                                            if(errorMessage.equalsIgnoreCase("ASSET_NOT_FOUND"))
                                            {
                                                resourceAvailable = resourceAvailable || isResourceAlreadyAvailale(resourceID, "assetNotFound", xmlfileName);
                                                sdpODIntegrationUtil.addMETrackingDatapostSDPOD(4002);
                                            } else {
                                                sdpODIntegrationUtil.addMETrackingDatapostSDPOD(4001);
                                            }
                                            if(!resourceAvailable)
                                            {
                                                //Initiate an ondemand scan for the computer of this xml file
                                                initiateOndemandScan(xmlfileName);
                                                SDPODInvDataPopulator.getInstance();
                                                SDPODInvDataPopulator.writeXMLFileInDB(xmlfileName, "UpdateDB",zipFileName,true,true,resourceID,null,1);
                                            }
                                          } else {
                                            // This path also records an SDP status per resource
                                            // for each of the three known outcomes. Other outcome
                                            // texts update no status.
                                            if(errorMessage.equalsIgnoreCase("INTERNAL_ERROR")) {
                                                sdpODIntegrationUtil.addMETrackingDatapostSDPOD(4003);
                                                SDPSoMUtil.updateSDPStatus(resourceID, 5); //5- Internal Error
                                            } else if(errorMessage.equalsIgnoreCase("LICENSE_LIMIT_REACHED")) {
                                                sdpODIntegrationUtil.addMETrackingDatapostSDPOD(4004);
                                                SDPSoMUtil.updateSDPStatus(resourceID, 4); //4- Limit Reached
                                            } else if(errorMessage.equalsIgnoreCase("Successfully completed")){
                                                SDPSoMUtil.updateSDPStatus(resourceID, 1); //1-Success
                                            } 

                                            // The same write-back rule as the per-zip path: every
                                            // outcome except success is written back unless the
                                            // resource is already pending.
                                            if(!errorMessage.equalsIgnoreCase("Successfully completed") && !resourceAvailable)
                                            {
                                                //Need to set 1 for Enable Full scan Needed for this computer so that next time full scan data will be sent
                                                SyMLogger.info(logger, sourceClass, "Enable Full scan", "################## Going to update the Full scan needed column For: " + xmlfileName + "##################");
                                                SDPODInvDataPopulator.getInstance();
                                                SDPODInvDataPopulator.writeXMLFileInDB(xmlfileName, "UpdateDB",zipFileName,true,true,resourceID,null,1);
                                            }
                                          }
                                      }
                                    }
                                }
                            
                                // The same three-step close-out as the per-zip path. It runs only
                                // for completed entries, after all their files are handled.
                                SDPODInvDataSend.addorupdateZipDetails(zipId, true,zipFileName);
                                SDPODInvDataSend.deleteInfoInDB("Successful", zipFileName,true);
                                deleteDBZipDetailsinfo(zipId);
                            } 
                        } catch (Exception e) {
                            SyMLogger.error(logger, sourceClass, sourceMethod, "########## Exception in  processing zip details###############", e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "########## Exception in  processing zip details ###############", e);
        }
    }
    
    /**
     * Builds
     * {"list_info":{"search_criteria":{"field":"id","condition":"EQ","values":[ids]},"row_count":n}}.
     * n is the batch size, so a full batch asks for 100 rows. Returns null if building the object
     * throws.
     */
    public JSONObject getSDPODCrit(JSONArray dataArray, int dataList) {
        JSONObject listJSON = new JSONObject();
        try {
          JSONObject workstationJson = new JSONObject();
          workstationJson.put("field", "id");
          workstationJson.put("condition", "EQ");
          workstationJson.put("values", dataArray);
          JSONObject critJSON = new JSONObject();
          critJSON.put("search_criteria", workstationJson);
          critJSON.put("row_count", dataList);
          listJSON.put("list_info", critJSON);
        } catch (Exception e) {
          logger.log(Level.WARNING, "Exception while forming the crriteria  " + e);
          listJSON = null;
        } 
        return listJSON;
    }
    
    /**
     * Creates and enables the scheduler that runs this class, but only when no scheduler with this
     * name exists yet. Repeated calls therefore do nothing once it is created.
     */
    public void createZipProcessingScheduler() {
        try 
        {
          Boolean isCreated = ApiFactoryProvider.getSchedulerAPI().isScheduleCreated("SDPODZipProcessingScheduler");
          if (!isCreated) {
              long currentTime = System.currentTimeMillis();
            Calendar calendar = Calendar.getInstance();

            HashMap schedulerProps = new HashMap();
            schedulerProps.put("workflowName", "SDPODZipProcessingTemplate");
            schedulerProps.put("schedulerName", "SDPODZipProcessingScheduler");
            schedulerProps.put("operationType", String.valueOf(7002));
            schedulerProps.put("taskName", "SDPODZipProcessingScheduler");
            // The scheduler loads this class by name, so renaming or moving it requires changing
            // this string.
            schedulerProps.put("className", "com.adventnet.sym.server.inventory.SDPODZipProcessingTask");
            schedulerProps.put("schType", "Hourly");
            schedulerProps.put("skip_missed_schedule", "true");
            CustomerInfoUtil.getInstance();
            if (!CustomerInfoUtil.isSAS()) {
                calendar.setTimeInMillis(currentTime);
                //Start one minute from now
                calendar.add(12, 1);
                Timestamp t = new Timestamp(calendar.getTime().getTime());
                schedulerProps.put("startDate", t);
                // Without the SAS flag, runs are spaced 30 seconds apart, starting one minute
                // after creation.
                schedulerProps.put("timePeriod", "30");
                schedulerProps.put("unitOfTime", "seconds");
                schedulerProps.put("description", "scheduled to execute every 30 secs");
            } else {  // If SAS, schedule th job for once in a day
                calendar.setTimeInMillis(currentTime);
                //Start one minute from now
                calendar.add(12, 1);
                Timestamp t = new Timestamp(calendar.getTime().getTime());
                schedulerProps.put("startDate", t);
                // With the SAS flag, the period becomes 24 hours from the same one-minute start.
                schedulerProps.put("timePeriod", "24");
                schedulerProps.put("unitOfTime", "hours");
                schedulerProps.put("description", "scheduled to execute once a day");
            }
            // Created first and then switched on by name. The state change targets the scheduler
            // that was just created.
            ApiFactoryProvider.getSchedulerAPI().createScheduler(schedulerProps);
            ApiFactoryProvider.getSchedulerAPI().setSchedulerState(true, "SDPODZipProcessingScheduler");
            logger.log(Level.INFO, "Scheduler created successfully for SDPODZipProcessingDetails");
          }
        } catch (Exception ex) {
          // Failures go only to standard error, not to the integration log, and nothing is retried
          // here.
          ex.printStackTrace();
        } 
    }
}
