/*
 * Sends pending inventory XML files to the service desk asset-import API as ZIP uploads.
 * processData handles one queued item. On premises it uploads a zip that already exists in the
 * save-zip directory. In the cloud it first checks two deadline timestamps kept as integration
 * parameters and re-queues the item while either is still in the future; otherwise it calls
 * createZIP, which packs pending XML rows into size-capped zips and hands each one to
 * sendZIPtoSDPOD. Uploads use writeFile to build a multipart body and then parse the JSON reply.
 * On success addorupdateZipDetails stores the returned zip id; on failure the zip is flagged
 * through SDPODZipProcessingTask.enableFullScanNeeded. deleteInfoInDB removes a zip that is
 * missing, along with its mapped XML files and rows.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.mesolutions.util.SDPODIntegrationUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.me.dc.integration.core.IntegrationDBUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.common.FileUploadUtil;
import com.zoho.security.api.wrapper.URLWrapper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

/**
 * Queue data processor that does all its work in processData; the other methods are static helpers
 * that processData and each other call, and none of them keeps per-instance state.
 */
public class SDPODInvDataSend extends DCQueueDataProcessor {

    /**
     * Nearly all output in this class goes through this logger via SyMLogger, with sourceClass
     * passed as the class tag on every call.
     */
    private static Logger logger = Logger.getLogger("SDPODIntegrationLog");
    private static String sourceClass = "SDPODInvDataSend";
    private static Logger sdplogger = Logger.getLogger("SDPIntegrationLog");

    /**
     * Handles one queued item and branches once on CustomerInfoUtil.isSAS. The on-premise branch
     * posts an existing zip itself. The cloud branch only decides whether to defer the item or to
     * build and send zips through createZIP. Each branch catches every exception, so a failing
     * item never propagates to the queue framework.
     */
    @Override
    public void processData(DCQueueData qData) {
        String sourceMethod = "processData";
        String zipFileName = "";
        String zipFilePath = "";
        // Collects the raw response body line by line; it is parsed as JSON only after the whole
        // stream has been read.
        StringBuffer strbuff = new StringBuffer();
        String responseStatus = "";
        String dataInput = "";
        Boolean sendingStatus = false;
        String baseURL = "";
        String urlParams = "";
        // Operation name passed to getSDPODURLParams to build the on-premise query string.
        String typeofRequest = "IMPORT_DATA";
        Boolean sendStatus=false;

        SDPODIntegrationUtil sdpODIntegrationUtil=SDPODIntegrationUtil.getInstance();

        // On-premise path: the queue payload names a zip that has already been written to the
        // save-zip directory, and this branch posts it directly.
        if(!CustomerInfoUtil.isSAS) {
            String saveDirZip=sdpODIntegrationUtil.getSaveZipDir();
            try{
                // A null item is only logged; no zip is flagged for a full scan, because there is
                // no name to flag.
                if(qData==null) {
                    logger.log(Level.WARNING, "Data is empty or null: {0}  ", new Object[]{qData});
                    return;
                }
                SyMLogger.info(logger, sourceClass, sourceMethod, "Processing started for : " + qData.fileName);

                int queDataType=qData.queueDataType;
                // The payload must be a String zip name. Any other type throws ClassCastException,
                // and the catch below then calls enableFullScanNeeded with the still-empty
                // zipFileName.
                zipFileName=(String)qData.queueData;
                zipFilePath = saveDirZip+File.separator+zipFileName;

                File zipFile = new File(zipFilePath);
                // A missing or non-regular file is not uploaded. deleteInfoInDB receives an empty
                // status, which it logs as "Not Sent to SDPOD", and it also removes the XML files
                // and rows mapped to this zip name.
                if(!zipFile.isFile()) {
                    SyMLogger.info(logger, sourceClass, sourceMethod, "ZipFileName is: "+zipFileName+"  is Not a File");
                    sendStatus=false;
                    deleteInfoInDB(responseStatus,zipFileName,sendStatus);
                    return;
                }
                SyMLogger.info(logger, sourceClass, sourceMethod, "ZipFileName is: "+zipFileName+"  is a File");

                SyMLogger.info(logger, sourceClass, sourceMethod, "queDataType "+queDataType);


                // The final URL is the base URL followed by the query string that
                // getSDPODURLParams builds from this path and the IMPORT_DATA operation.
                String apiUrl = "/api/json/asset?";
                baseURL=sdpODIntegrationUtil.getServiceDeskODBaseURL();
                urlParams=sdpODIntegrationUtil.getSDPODURLParams(typeofRequest,apiUrl);
                URL servlet = new URL(baseURL+urlParams);
                // The same boundary string must appear in the Content-Type header and in every
                // delimiter in the body; writeFile uses it to write the closing delimiter.
                String boundary = "---------------------------7d226f700d0";
                URLWrapper urlWrapper = sdpODIntegrationUtil.createSDPODUrlWrapper(servlet.toString(), "POST", "multipart/form-data; boundary="+boundary, null, null);
                urlWrapper.setRequestProperty("Cache-Control", "no-cache");
                // Request header that tags the upload's source. The cloud path in sendZIPtoSDPOD
                // sends a different value.
                urlWrapper.setRequestProperty("input_data", "{source:DesktopCentral}");

                // The whole multipart body is buffered in memory before posting, so memory use
                // grows with the zip size, which createZIP caps.
                ByteArrayOutputStream inputData = new ByteArrayOutputStream();

                try{
                    SyMLogger.info(logger, sourceClass, sourceMethod, "Writing Paramater Related information");

                    // Opening delimiter of the single part. writeFile appends the part headers,
                    // the zip bytes and the closing delimiter.
                    inputData.write(("--"+boundary+"\r\n").getBytes());
                    SyMLogger.info(logger, sourceClass, sourceMethod, "Finished writing Parameters, Now Uploading File Starts");

                    // A false result only changes the log line below; the request is still posted
                    // with whatever bytes were written.
                    sendingStatus=writeFile("filename", zipFilePath, inputData,boundary);
                    if(sendingStatus) {
                        SyMLogger.info(logger, sourceClass, sourceMethod, "############# Successfully Uploaded the File ##############");
                    }
                    else {
                        SyMLogger.info(logger, sourceClass, sourceMethod, "############# Failure in Uploading the Zip File ##############");
                    }



                    urlWrapper.setPostData(inputData.toByteArray());
                    // IntegrationDBUtil opens the connection and applies the proxy settings.
                    HttpURLConnection conn = IntegrationDBUtil.getConnectionWithProxy(urlWrapper);
                    // HttpURLConnection.getInputStream throws IOException for error statuses such
                    // as 4xx and 5xx, so server rejections land in the catch block below rather
                    // than in the failure branch.
                    BufferedReader bufferRead = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    // readLine drops line terminators, so the lines are joined without separators;
                    // JSON parsing is not affected.
                    try {while((dataInput = bufferRead.readLine()) != null) {
                        strbuff.append(dataInput);
                    }
                    } finally {
                        if(bufferRead != null) {
                            bufferRead.close();
                        }
                    }

                    SyMLogger.info(logger, sourceClass, sourceMethod, "################## The Response From SDPOD Server is: "+strbuff.toString()+"##################");
                    String responseSDPOD =strbuff.toString();
                    // The expected reply shape is
                    // {"operation":{"result":{"message":...},"Details":{"zip_id":...}}}. A missing
                    // key or a non-object value throws and takes the exception path.
                    JSONObject responseJSON = new JSONObject(responseSDPOD);

                    JSONObject propJSON = (JSONObject) responseJSON.get("operation");
                    JSONObject statusJSON = (JSONObject) propJSON.get("result");

                    String responsefromSDPOD=statusJSON.get("message").toString();
                    // Success is detected by a substring match on the result message, not by an
                    // HTTP status or a status field.
                    if(responsefromSDPOD.contains("File for import saved successfully")){
                        JSONObject detailsJSON = (JSONObject) propJSON.get("Details");
                        String zipId = detailsJSON.get("zip_id").toString();

                        responseStatus="Successful";

                        // Records the server's zip id with status false, meaning not yet
                        // processed. On premises this call also starts the zip processing
                        // scheduler.
                        addorupdateZipDetails(zipId,false,zipFileName);

                    }
                    else{
                        // Any other message is treated as a rejection, and the zip is flagged so
                        // that a full scan is needed.
                        responseStatus="Failure";
                        sendStatus=false;

                        SDPODZipProcessingTask.enableFullScanNeeded(zipFileName,sendStatus,responseStatus);

                    }
                }
                finally {
                    // Closing a ByteArrayOutputStream has no effect; the buffer is released when
                    // it goes out of scope.
                    if(inputData != null)
                    {
                        inputData.close();
                    }
                }
            }
            catch (Exception ex) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "########## Exception in SDPODInvDataSend ###############", ex);
                sendStatus=false;
                // Along with flagging the zip, the on-premise exception path writes a tracking
                // entry through SDPODIntegrationUtil.
                sdpODIntegrationUtil.addMETrackingDatapostSDPOD(4005);
                SDPODZipProcessingTask.enableFullScanNeeded(zipFileName,sendStatus,"Failure");

            }
        }
        else {
            String saveDirZip=sdpODIntegrationUtil.getSaveZipDir();
            try{
                if(qData==null) {
                    logger.log(Level.WARNING, "Data is empty or null: {0}  ", new Object[]{qData});
                    return;
                }
                SyMLogger.info(logger,sourceClass,sourceMethod, "Processing started for : " + qData.fileName);

                // The payload name becomes the name of the first zip that createZIP writes; later
                // zips in the same run get new timestamped names.
                zipFileName=(String)qData.queueData;
                zipFilePath = saveDirZip+File.separator+zipFileName;

                Long dataProcessTime = Long.valueOf(qData.postTime + TimeUnit.MINUTES.toMillis(1L));
                Long timenow = System.currentTimeMillis();
                long blocked_time = 0;

                // Epoch-millisecond deadline that sendZIPtoSDPOD sets when the server reports a
                // throttling limit. Empty or absent means no throttle is in force.
                String blockedTime = SolutionUtil.getInstance().getIntegrationParamsValue("SDPOD_CREATE_ZIP_POSTINGTIME");

                if ((blockedTime != null) && (!blockedTime.isEmpty())) {
                    // Remaining wait in milliseconds. Example: if the deadline was set 32 minutes
                    // after a rejection and 10 minutes have passed, the result is about 22
                    // minutes, which is positive, so the item is deferred. A non-numeric value
                    // throws NumberFormatException and the item is flagged as a failure.
                    blocked_time = Long.parseLong(blockedTime)- System.currentTimeMillis();
                    if (blocked_time > 0L) {
                        // Re-queues a copy with a fresh postTime instead of the original. The
                        // deadline parameter is not cleared here, so every retry compares against
                        // it again until it has passed.
                        DCQueueData qData1 = new DCQueueData();
                        qData1.zaaid = qData.zaaid;
                        qData1.customerID = qData.customerID;
                        qData1.remoteOfficeID = qData.remoteOfficeID;
                        qData1.queueDataType = 166;
                        qData1.postTime = System.currentTimeMillis();
                        qData1.queueData = qData.queueData;
                        qData1.fileName = qData.fileName;
                        qData1.queueData = qData.queueData;
                        // Adding the copy to the back of the queue lets other items run first.
                        // Returning right after keeps the original item from also being processed.
                        DCQueueHandler.addToQueue("sdpod-inv-data", qData1);
                        SyMLogger.info(logger, sourceClass, sourceMethod, "Due to throttle limit reached, adding to the back of the Queue : " + qData.fileName);
                        return;
                    }
                }

                // Deadline that createZIP sets, to one minute ahead, after reaching the per-run
                // zip limit. It spaces consecutive runs apart.
                String lastPostedTime = SolutionUtil.getInstance().getIntegrationParamsValue("SDPOD_ZIP_POSTED_TIME");
                if ((lastPostedTime != null) && (!lastPostedTime.isEmpty())) {
                    // Compares against timenow, which was captured before the first check, not
                    // against a fresh clock reading.
                    blocked_time = Long.parseLong(lastPostedTime) - timenow;
                    if (blocked_time > 0L) {
                        DCQueueData qData1 = new DCQueueData();
                        qData1.zaaid = qData.zaaid;
                        qData1.customerID = qData.customerID;
                        qData1.remoteOfficeID = qData.remoteOfficeID;
                        qData1.queueDataType = 166;
                        qData1.postTime = System.currentTimeMillis();
                        qData1.queueData = qData.queueData;
                        qData1.fileName = qData.fileName;
                        qData1.queueData = qData.queueData;
                        DCQueueHandler.addToQueue("sdpod-inv-data", qData1);
                        SyMLogger.info(logger, sourceClass, sourceMethod, "Adding to the back of the Queue : " + qData.fileName);
                        return;
                    } else {
                        // Once this deadline has passed it is cleared to empty, so later items
                        // skip this check until createZIP sets it again.
                        SolutionUtil.getInstance().updateIntegrationParameter("SDPOD_ZIP_POSTED_TIME", "");
                    }
                }
                // Reached only when neither deadline blocks. createZIP builds the zips and sends
                // each one through sendZIPtoSDPOD.
                createZIP(zipFileName,zipFilePath,qData);
            }
            catch (Exception ex) {
                SyMLogger.error(logger,sourceClass,sourceMethod, "########## Exception in SDPODInvDataSend ###############", ex);
                sendStatus=false;
                // Parse or queue failures in the cloud path flag the payload zip as needing a full
                // scan; no tracking entry is written, unlike the on-premise branch.
                SDPODZipProcessingTask.enableFullScanNeeded(zipFileName, sendStatus,"Failure");
            }
        }// End of DC cloud

    }

    /**
     * Upserts the row in SDPODZipProcessedDetails keyed by SDPOD_ZIP_ID and sets its name and
     * completion flag. Callers in this class always pass false after a successful upload. Every
     * exception is logged and swallowed, so a failed write never undoes the upload.
     */
    public static void  addorupdateZipDetails(String zipId,boolean processCompleted,String zipFileName)
    {
        String sourceMethod = "addorUpdateZipDetails";
        try{
            // On premises each call first creates a new SDPODZipProcessingTask and asks it to
            // create the zip processing scheduler, before the row is written.
            if(!CustomerInfoUtil.isSAS) {
                // Reflective creation requires SDPODZipProcessingTask to have an accessible
                // no-argument constructor; otherwise the catch below skips the row write as well.
                SDPODZipProcessingTask sdpodZipProcessingTask = SDPODZipProcessingTask.class.newInstance();
                sdpodZipProcessingTask.createZipProcessingScheduler();
            }

            Persistence per = SyMUtil.getPersistence();
            // Looks up existing rows for this server-issued zip id.
            Criteria zipCrit = new Criteria(new Column("SDPODZipProcessedDetails", "SDPOD_ZIP_ID"), zipId, QueryConstants.EQUAL);
            DataObject dataObject=SyMUtil.getPersistence().get("SDPODZipProcessedDetails", zipCrit);
            if ((dataObject != null) && (!dataObject.isEmpty()))
            {
                Iterator zipdetails = dataObject.getRows("SDPODZipProcessedDetails");
                // Only the first matching row is changed; its SDPOD_ZIP_ID is set to the same
                // value it was looked up by.
                if(zipdetails.hasNext()) {

                    Row zipDetails=dataObject.getFirstRow("SDPODZipProcessedDetails");
                    zipDetails.set("SDPOD_ZIP_ID",zipId);
                    zipDetails.set("ZIPFILE_STATUS", Boolean.valueOf(processCompleted));
                    zipDetails.set("ZIPFILE_NAME",zipFileName);

                    dataObject.updateRow(zipDetails);
                    // The DataObject change is written back to the database through
                    // Persistence.update.
                    per.update(dataObject);

                    logger.log(Level.INFO, "Row updated successfully SDPODZipProcessedDetails in  Table");
                }

            }
            else {
                // When no row exists, a single new row is built in a fresh WritableDataObject and
                // inserted with Persistence.add.
                DataObject postStatusObject=new WritableDataObject();
                Row zipDetails=new Row("SDPODZipProcessedDetails");
                zipDetails.set("SDPOD_ZIP_ID",zipId);
                zipDetails.set("ZIPFILE_STATUS", Boolean.valueOf(processCompleted));
                zipDetails.set("ZIPFILE_NAME",zipFileName);

                postStatusObject.addRow(zipDetails);

                per.add(postStatusObject);
                logger.log(Level.INFO, "Row added successfully in SDPODZipProcessedDetails Table");
            }
        }
        catch(Exception e){
            SyMLogger.error(logger, sourceClass,sourceMethod, "######### Error occurred while adding or update sdpod zip details ######### ", e);
        }

    }

    /**
     * Removes a zip and everything mapped to it. Order: validate the name; delete the zip file;
     * for each XML row in SDPODAssetProcessedDetails with this zip name, write an access-log entry
     * and delete the XML file; then delete those rows unless NEXT_SCAN_STATUS is 1. The file and
     * row stages have separate try blocks, so a failure in one still lets the next one run.
     */
    public static void deleteInfoInDB(String responseStatus,String zipFileName,Boolean sendStatus){
        String sourceMethod="deleteInfoInDB";
        SDPODIntegrationUtil sdpODIntegrationUtil=SDPODIntegrationUtil.getInstance();
        String saveDirZip=sdpODIntegrationUtil.getSaveZipDir();
        String zipFilePath="";
        // One map is reused for every XML row; the two keys are overwritten on each iteration
        // before the access-log call.
        HashMap hsContentAfterPost = new HashMap();

        // responseStatus must not be null, because this call sits outside the try. An empty value
        // is replaced so that the log lines read "Not Sent to SDPOD".
        if(responseStatus.equalsIgnoreCase("")){
            responseStatus="Not Sent to SDPOD";
        }

        // A rejected name returns before any path is built, so no file and no database row is
        // touched. A null name passes this check.
        if(zipFileName!=null && FileUploadUtil.hasVulnerabilityInFileName(zipFileName)) {
            SyMLogger.warning(logger, sourceClass, sourceMethod, "Vulnerability found in zipFileName:  " + zipFileName);
            return;
        }

        try {

            SyMLogger.info(logger, sourceClass, sourceMethod, "##################  Going to Delete the Zip File: " + zipFileName + "   ##################");
            // On premises the zip is deleted directly through java.io.File; the cloud branch below
            // goes through the file-access API instead.
            if(!CustomerInfoUtil.isSAS) {

                zipFilePath = saveDirZip + File.separator + zipFileName;
                File zipFile = new File(zipFilePath);

                if (zipFile.exists()) {
                    try {
                        // File.delete signals failure by returning false rather than throwing, so
                        // both outcomes are only logged.
                        Boolean delzipFile = zipFile.delete();

                        if (delzipFile) {
                            SyMLogger.info(logger, sourceClass, sourceMethod, "##################  Deleted the Zip File: " + zipFileName + "   & Posting to SDPOD Status:" + responseStatus + "##################");

                        } else
                            SyMLogger.info(logger, sourceClass, sourceMethod, "##################  Zip File:  " + zipFileName + "  is not deleted  & Posting to SDPOD Status: " + responseStatus + "##################");
                    } catch (Exception e) {
                        SyMLogger.error(logger, sourceClass, sourceMethod, "Exception in Deleting ZIP File:   " + zipFileName + "  in SDPODInvDataSend  ", e);

                    }

                } else {

                    SyMLogger.info(logger, sourceClass, sourceMethod, "##################  Zip File:  " + zipFileName + "  does not exist    with Posting to SDPOD Status:" + responseStatus + "##################");
                }
            }
            else{
                zipFilePath = saveDirZip + File.separator + zipFileName;

                // In the cloud the existence check and the delete both go through
                // ApiFactoryProvider's file-access API rather than the local file system.
                boolean fileExist = ApiFactoryProvider.getFileAccessAPI().isFileExists(zipFilePath);

                if (fileExist) {
                    try {
                        Boolean delzipFile = ApiFactoryProvider.getFileAccessAPI().deleteFile(zipFilePath);

                        if (delzipFile) {
                            SyMLogger.info(logger, sourceClass, sourceMethod, "##################  Deleted the Zip File: " + zipFileName + "   & Posting to SDPOD Status:" + responseStatus + "##################");

                        } else
                            SyMLogger.info(logger, sourceClass, sourceMethod, "##################  Zip File:  " + zipFileName + "  is not deleted  & Posting to SDPOD Status: " + responseStatus + "##################");
                    } catch (Exception e) {
                        SyMLogger.error(logger, sourceClass, sourceMethod, "Exception in Deleting ZIP File:   " + zipFileName + "  in SDPODInvDataSend  ", e);

                    }

                } else {

                    SyMLogger.info(logger, sourceClass, sourceMethod, "##################  Zip File:  " + zipFileName + "  does not exist    with Posting to SDPOD Status:" + responseStatus + "##################");
                }
            }

            try {
                // XML files live under getSaveDir, which is separate from the zip directory used
                // above.
                String saveDir = sdpODIntegrationUtil.getSaveDir();
                Table baseTable = Table.getTable("SDPODAssetProcessedDetails");
                SelectQuery query = new SelectQueryImpl(baseTable);
                // Selects the asset id and XML file name for every row mapped to this zip name.
                Criteria criteriaFirst = new Criteria(Column.getColumn("SDPODAssetProcessedDetails", "ZIPFILE_NAME"), zipFileName, QueryConstants.EQUAL);
                query.setCriteria(criteriaFirst);
                query.addSelectColumn(Column.getColumn("SDPODAssetProcessedDetails", "SDPOD_ASSET_ID"));
                query.addSelectColumn(Column.getColumn("SDPODAssetProcessedDetails", "FILE_NAME"));
                // The generated SQL is built only for the debug log; the query itself runs on the
                // next line.
                SyMLogger.debug(logger, sourceClass, sourceMethod, "#### Select Query is:  " + RelationalAPI.getInstance().getSelectSQL(query) + "  ######");
                DataObject xmlFileDO = SyMUtil.getPersistence().get(query);
                SyMLogger.debug(logger, sourceClass, sourceMethod, "DO: {0} " + xmlFileDO);
                // No mapped rows is a normal case: it is only logged, and the row-deletion stage
                // still runs.
                if (!xmlFileDO.isEmpty()) {
                    Iterator rows = xmlFileDO.getRows("SDPODAssetProcessedDetails");
                    while (rows.hasNext()) {
                        Row row = (Row) rows.next();
                        String xmlFileName = (String) row.get("FILE_NAME");

                        // An XML name that fails validation is skipped, and the remaining rows are
                        // still processed.
                        if(xmlFileName!=null && FileUploadUtil.hasVulnerabilityInFileName(xmlFileName)) {
                            SyMLogger.warning(logger, sourceClass, sourceMethod, "Vulnerability found in xmlFileName:  " + xmlFileName);
                            continue;
                        }
                        String xmlFilePath = saveDir + File.separator + xmlFileName;
                        // Both branches use the file-access API for the XML files; only the zip
                        // deletion above differs by deployment.
                        if(!CustomerInfoUtil.isSAS) {
                            boolean fileExist = ApiFactoryProvider.getFileAccessAPI().isFileExists(xmlFilePath);

                            if (fileExist) {
                                try {

                                    hsContentAfterPost.put("zipFileName", zipFileName);
                                    hsContentAfterPost.put("xmlFileName", xmlFileName);
                                    // The access-log entry is written before the file is deleted
                                    // and carries the caller's sendStatus; it is written only when
                                    // the file exists.
                                    sdpODIntegrationUtil.doSDPODAccessLogEntries(hsContentAfterPost, sendStatus);


                                    boolean deleteXMLFile = ApiFactoryProvider.getFileAccessAPI().deleteFile(xmlFilePath);

                                    if (deleteXMLFile) {

                                        SyMLogger.info(logger, sourceClass, sourceMethod, "############# XML File :  " + xmlFilePath + " is Deleted Successfully ################");
                                    } else
                                        SyMLogger.info(logger, sourceClass, sourceMethod, "############# XML File :  " + xmlFilePath + " Cannot be Deleted  ################");
                                } catch (Exception e) {
                                    SyMLogger.error(logger, sourceClass, sourceMethod, "Exception in Deleting XML File: " + xmlFilePath + "   in SDPODInvDataSend  ", e);
                                }
                            } else
                                SyMLogger.info(logger, sourceClass, sourceMethod, "##################  XML File:  " + xmlFilePath + "  does not exist ##################");
                        }
                        else{

                            boolean fileExist = ApiFactoryProvider.getFileAccessAPI().isFileExists(xmlFilePath);

                            if (fileExist) {
                                try {

                                    hsContentAfterPost.put("zipFileName", zipFileName);
                                    hsContentAfterPost.put("xmlFileName", xmlFileName);
                                    sdpODIntegrationUtil.doSDPODAccessLogEntries(hsContentAfterPost, sendStatus);


                                    Boolean deleteXMLFile = ApiFactoryProvider.getFileAccessAPI().deleteFile(xmlFilePath);

                                    if (deleteXMLFile) {

                                        SyMLogger.info(logger, sourceClass, sourceMethod, "############# XML File :  " + xmlFilePath + " is Deleted Successfully ################");
                                    } else
                                        SyMLogger.info(logger, sourceClass, sourceMethod, "############# XML File :  " + xmlFilePath + " Cannot be Deleted  ################");
                                } catch (Exception e) {
                                    SyMLogger.error(logger, sourceClass, sourceMethod, "Exception in Deleting XML File: " + xmlFilePath + "   in SDPODInvDataSend  ", e);
                                }
                            } else
                                SyMLogger.info(logger, sourceClass, sourceMethod, "##################  XML File:  " + xmlFilePath + "  does not exist ##################");
                        }
                    }
                }
                else {

                    SyMLogger.info(logger, sourceClass, sourceMethod, "############# No XML File's are mapped with :  " + zipFileName + " for deletion ################");
                }

            }
            catch (Exception ex) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while Deleting XML File's in SDPODInvDataSend : ", ex);
            }

            try {
                Criteria criteria = null;
                Column zipName = Column.getColumn("SDPODAssetProcessedDetails", "ZIPFILE_NAME");
                // Rows with NEXT_SCAN_STATUS equal to 1 are kept; all other rows for this zip name
                // are deleted.
                Criteria diffCriteria = new Criteria(Column.getColumn("SDPODAssetProcessedDetails", "NEXT_SCAN_STATUS"), Integer.valueOf(1), QueryConstants.NOT_EQUAL);
                criteria = new Criteria(zipName, zipFileName, QueryConstants.EQUAL);
                criteria = criteria.and(diffCriteria);

                SyMLogger.debug(logger, sourceClass, sourceMethod, "Deleting file using criteria {0}: ", new Object[]{criteria});
                // DataAccess.delete removes every row matching the combined criteria in a single
                // call.
                DataAccess.delete(criteria);
                SyMLogger.info(logger, sourceClass, sourceMethod, "Deleted DB Entries for file: " + zipFileName);
            } catch (Exception ex) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while deleting XML Entries from DB with the Zip FileName: " + zipFileName, ex);
            }



        }
        catch(Exception e){
            SyMLogger.error(logger, sourceClass, sourceMethod, "######### Exception occurred in Deleting XML Entries & ZipFile sent to SDPOD Server in SDPODInvDataSend ######### ", e);
        }
    }

    /**
     * Builds zips from up to 40 pending XML rows and sends each one. Uncompressed FILE_SIZE totals
     * are capped at 430000 bytes per run, and each zip's compressed bytes at 98000. Crossing the
     * compressed cap sends the current zip and starts a new one, up to SolutionUtil's asset limit
     * per call. Reaching that limit queues a follow-up item and sets a one-minute deadline. In the
     * cloud, zips are built in memory and copied to storage through the file-access API.
     */
    public static void createZIP(String zipFileName,String zipFilePath,DCQueueData dcQueueData){
        String sourceMethod="createZIP";
        ArrayList xmlFileList = new ArrayList();
        ZipOutputStream zipOutStream = null;
        FileOutputStream fileOutStream =null;
        SDPODIntegrationUtil sdpODIntegrationUtil=SDPODIntegrationUtil.getInstance();

        try {
            // Maximum number of zips this call sends before it defers the rest to a new queue
            // item.
            int apilimit=SolutionUtil.getInstance().getSDPODAssetLimt();
            // At most this many pending XML rows are loaded per call; any other rows wait for a
            // later run.
            Integer numOfRecords=40;
            String saveDirXml = sdpODIntegrationUtil.getSaveDir();
            String saveDirZip=sdpODIntegrationUtil.getSaveZipDir();
            String xmlfilePath="";
            String xmlFileName="";
            Long xmlFileSize=null;
            // Sum of the FILE_SIZE values of the rows added so far, measured against the
            // 430000-byte cap.
            Long totalFileSize=0L;
            // Sum of the compressed sizes of the entries in the current zip, measured against the
            // 98000-byte cap.
            Long totalBytes=0L;
            Long lastXMLEntrySize=0L;
            Long lastDateModified=0L;
            InputStream fileInput=null;
            String lastXMLEntry = null;
            byte[] fileData = new byte[1024];

            DataObject xmlFileDO = SDPODInvDataPopulator.getInstance().loadXMLFromDB(numOfRecords);
            // In the cloud the zip is built in this buffer; on premises it is unused, and the zip
            // streams straight to zipFilePath.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int xmlTotalLength=0;
            boolean skipXML=false;


            int totalZip=0;
            // Streams are opened only when rows were loaded, so with no rows no zip file is
            // created on premises.
            if((xmlFileDO != null) && (!xmlFileDO.isEmpty())) {
                if (CustomerInfoUtil.isSAS) {
                    zipOutStream = new ZipOutputStream(bos);
                } else {
                    fileOutStream = new FileOutputStream(zipFilePath);
                    zipOutStream = new ZipOutputStream(fileOutStream);
                }


                // 8 is ZipOutputStream.DEFLATED, so entries are compressed and their compressed
                // sizes are known after closeEntry.
                zipOutStream.setMethod(8);
                xmlTotalLength=xmlFileDO.size("SDPODAssetProcessedDetails");
            }
            for(Iterator rows = xmlFileDO.getRows("SDPODAssetProcessedDetails");rows.hasNext();) {

                Row row = (Row)rows.next();
                xmlFileName = (String)row.get("FILE_NAME");

                // An invalid name is skipped without deleting its row, so that row can be loaded
                // again on a later run.
                if(xmlFileName!=null && FileUploadUtil.hasVulnerabilityInFileName(xmlFileName)) {
                    SyMLogger.warning(logger, sourceClass, sourceMethod, "Vulnerability found in xmlFileName:  " + xmlFileName);
                    continue;
                }

                xmlfilePath=saveDirXml+File.separator+xmlFileName;
                // The cap uses the size recorded in the row, not the current length of the file on
                // disk.
                xmlFileSize = (Long)row.get("FILE_SIZE");
                File xmlFile = new File(xmlfilePath);

                boolean fileExist = ApiFactoryProvider.getFileAccessAPI().isFileExists(xmlfilePath);

                if(fileExist) {
                    SyMLogger.info(logger, sourceClass, sourceMethod, "############# Processing XML File :  " + xmlFileName + "################");
                    try
                    {

                        // Checks whether adding this file would reach 430000 bytes. Example: with
                        // 400000 already added, a 40000-byte file makes 440000, which is at or
                        // above the cap. The loop then stops after the current zip is closed,
                        // unless nothing has been added yet.
                        if((totalFileSize+xmlFileSize) >= 430000L) {

                            // A single file that alone reaches the cap can never fit, so the file
                            // is deleted and its row removed instead of being retried.
                            if(totalFileSize ==0){
                                SyMLogger.info(logger, sourceClass, sourceMethod, "############# xml File size is greater than default zip size so skip that file :  " + xmlFileName + "################");
                                SyMLogger.info(logger, sourceClass, sourceMethod, "############# xml File size is ("+xmlFileSize+") greater than default zip size so skip that file :  " + xmlFileName + "################");
                                String saveDir=sdpODIntegrationUtil.getSaveDir();
                                String xmlFilePath=saveDir+File.separator+xmlFileName;
                                if(!CustomerInfoUtil.isSAS) {
                                    File delFile = new File(xmlFilePath);
                                    Boolean deleteXMLFile = delFile.delete();
                                    // On premises the zip is closed, deleted and reopened empty
                                    // with the same compression method, so the next file starts in
                                    // a fresh archive at the same path.
                                    zipOutStream.close();
                                    fileOutStream.close();
                                    File delteFile = new File(zipFilePath);
                                    Boolean deleteZIPFile = delteFile.delete();
                                    fileOutStream = new FileOutputStream(zipFilePath);
                                    zipOutStream = new ZipOutputStream(fileOutStream);
                                    zipOutStream.setMethod(8);
                                    if (deleteZIPFile) {

                                        SyMLogger.info(logger, sourceClass, sourceMethod, "############# ZIP File :  " + zipFilePath + " is Deleted Successfully ################");
                                    } else
                                        SyMLogger.info(logger, sourceClass, sourceMethod, "############# ZIP File :  " + zipFilePath + " Cannot be Deleted  ################");

                                    if (deleteXMLFile) {

                                        SyMLogger.info(logger, sourceClass, sourceMethod, "############# XML File :  " + xmlFilePath + " is Deleted Successfully ################");
                                    } else
                                        SyMLogger.info(logger, sourceClass, sourceMethod, "############# XML File :  " + xmlFilePath + " Cannot be Deleted  ################");
                                }
                                else{
                                    // In the cloud only the XML file is deleted; the in-memory zip
                                    // stream stays as it is.
                                    ApiFactoryProvider.getFileAccessAPI().deleteFile(xmlFilePath);
                                }
                                // Removing the row keeps the oversized file from being loaded
                                // again on a later run.
                                Criteria deleteCriteria = new Criteria(Column.getColumn("SDPODAssetProcessedDetails","FILE_NAME"),xmlFileName,QueryConstants.EQUAL);
                                DataAccess.delete(deleteCriteria);
                                continue;
                            }
                            // Ends this run at the cap: the zip is closed, its listed files are
                            // marked in the database with the zip name, and the buffer and list
                            // are reset before the loop exits.
                            if(zipOutStream != null){
                                zipOutStream.close();
                                if(fileOutStream!=null){
                                    fileOutStream.close();
                                }
                                if(xmlFileList.size() > 0){
                                    SDPODInvDataPopulator.changeZipStatusDB(xmlFileList,zipFileName,true,false);

                                    bos = new ByteArrayOutputStream();
                                    xmlFileList=new ArrayList();
                                }

                            }
                            // The counters are reset, and break leaves the remaining loaded rows
                            // untouched for a later run.
                            totalBytes=0L;
                            totalFileSize=0L;
                            break;
                        }



                        // Each XML file becomes one entry named after the file, with its recorded
                        // size and the local file's modification time.
                        ZipEntry assetZipEntry = new ZipEntry(xmlFileName);
                        assetZipEntry.setSize(xmlFileSize);
                        assetZipEntry.setTime(xmlFile.lastModified());
                        zipOutStream.putNextEntry(assetZipEntry);

                        fileInput = ApiFactoryProvider.getFileAccessAPI().getInputStream(xmlfilePath);

                        CRC32 crc32 = new CRC32();

                        // Copies in 1024-byte chunks until read returns -1, feeding the same bytes
                        // to the CRC that is set on the entry afterwards.
                        for(Integer length;(length = Integer.valueOf(fileInput.read(fileData))).intValue() > -1;) {
                            zipOutStream.write(fileData, 0, length.intValue());
                            crc32.update(fileData, 0, length.intValue());
                            zipOutStream.flush();
                        }

                        fileInput.close();
                        assetZipEntry.setCrc(crc32.getValue());
                        zipOutStream.closeEntry();
                        // After closeEntry a deflated entry knows its compressed size; that size,
                        // not the raw file size, drives the 98000-byte cap.
                        lastXMLEntrySize=assetZipEntry.getCompressedSize();
                        lastXMLEntry = assetZipEntry.getName();
                        totalFileSize=totalFileSize+xmlFileSize;

                        // Example: 90000 compressed bytes so far plus an entry of 9000 gives
                        // 99000, which is above 98000, so the current zip is sent now. The entry
                        // just written stays in the zip being sent.
                        if(totalBytes+lastXMLEntrySize >98000L){

                            SyMLogger.info(logger, sourceClass, sourceMethod, "################    Zip File Size Excceed 100 KB , So Creating New ZipFile and Discarding the Old Zip File:  " + zipFileName +"################");
                            SDPODInvDataPopulator.getInstance();
                            // Marks the files listed so far with this zip name before sending; the
                            // file that crossed the cap is not yet in the list.
                            SDPODInvDataPopulator.changeZipStatusDB(xmlFileList,zipFileName,true,true);
                            totalBytes=0L;
                            totalFileSize=0L;
                            xmlFileList=new ArrayList();
                            // Closing writes the zip's central directory, so the archive is
                            // complete before it is sent.
                            zipOutStream.close();
                            if(fileOutStream!=null){
                                fileOutStream.close();
                            }
                            if(CustomerInfoUtil.isSAS) {
                                // In the cloud the complete in-memory archive is written to
                                // zipFilePath, because sendZIPtoSDPOD reads the zip from that
                                // path.
                                ApiFactoryProvider.getFileAccessAPI().writeFile(zipFilePath, bos.toByteArray(), true);
                            }
                            sendZIPtoSDPOD(zipFilePath,zipFileName);
                            // Counts the zips sent in this call; it is compared with apilimit to
                            // decide whether to start another zip.
                            totalZip++;
                            // Under the limit a new zip is started with a timestamped name, and
                            // the file that crossed the cap is written again as its first entry.
                            if(totalZip<apilimit){
                                String zipName = "SDPODAssest";
                                zipFileName=zipName+"_"+System.currentTimeMillis()+".zip";
                                zipFilePath = saveDirZip+File.separator+zipFileName;
                                bos = new ByteArrayOutputStream();
                                xmlFileList=new ArrayList();
                                if(CustomerInfoUtil.isSAS) {
                                    zipOutStream = new ZipOutputStream(bos);
                                }
                                else{
                                    fileOutStream = new FileOutputStream(zipFilePath);
                                    zipOutStream = new ZipOutputStream(fileOutStream);
                                }
                                assetZipEntry = new ZipEntry(xmlFileName);
                                assetZipEntry.setSize(xmlFileSize);
                                assetZipEntry.setTime(xmlFile.lastModified());
                                zipOutStream.putNextEntry(assetZipEntry);
                                fileInput = ApiFactoryProvider.getFileAccessAPI().getInputStream(xmlfilePath);


                                crc32 = new CRC32();

                                for(Integer length;(length = Integer.valueOf(fileInput.read(fileData))).intValue() > -1;) {
                                    zipOutStream.write(fileData, 0, length.intValue());
                                    crc32.update(fileData, 0, length.intValue());
                                    zipOutStream.flush();
                                }

                                assetZipEntry.setCrc(crc32.getValue());
                                zipOutStream.closeEntry();
                                lastXMLEntrySize=assetZipEntry.getCompressedSize();
                                lastXMLEntry = assetZipEntry.getName();

                                totalFileSize=totalFileSize+xmlFileSize;
                                // The new zip's compressed total starts from the size of that
                                // first entry; the list entry for it is added after this branch.
                                totalBytes=totalBytes+assetZipEntry.getCompressedSize();

                                if(CustomerInfoUtil.isSAS) {
                                    // Copies the in-memory zip bytes written so far to storage;
                                    // the archive is complete only after the stream is closed.
                                    ApiFactoryProvider.getFileAccessAPI().writeFile(zipFilePath, bos.toByteArray(), true);
                                }
                            }
                            else if(totalZip==apilimit){
                                String zipName = "SDPODAssest";
                                zipFileName=zipName+"_"+System.currentTimeMillis()+".zip";
                                DCQueueData qData = new DCQueueData();
                                qData.zaaid = dcQueueData.zaaid;
                                qData.customerID = dcQueueData.customerID;
                                qData.remoteOfficeID = dcQueueData.remoteOfficeID;
                                qData.queueDataType = 166;
                                qData.postTime = System.currentTimeMillis();
                                qData.queueData = zipFileName;
                                // The queue item's fileName is built separately from the zip name
                                // it carries.
                                qData.fileName =zipName+System.currentTimeMillis()+".txt";
                                DCQueueHandler.addToQueue("sdpod-inv-data", qData);
                                // processData's cloud branch defers items until this deadline has
                                // passed, then clears it.
                                SolutionUtil.getInstance().updateIntegrationParameter("SDPOD_ZIP_POSTED_TIME", String.valueOf(System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(1)));
                                SyMLogger.info(logger, sourceClass, sourceMethod, "############# Created New ZipFile: " + zipFileName +"  ################");
                                xmlFileList=new ArrayList();
                                break;
                            }
                        }
                        else{

                            // Normal case: the entry fits, so its compressed size is added to the
                            // running total.
                            totalBytes=totalBytes+assetZipEntry.getCompressedSize();

                            if(CustomerInfoUtil.isSAS) {
                                ApiFactoryProvider.getFileAccessAPI().writeFile(zipFilePath, bos.toByteArray(), true);
                            }

                        }
                        // The file is recorded against the current zip, and its DATE_MODIFIED is
                        // kept only for the log lines.
                        xmlFileList.add(xmlFileName);
                        lastDateModified = (Long)row.get("DATE_MODIFIED");
                        SyMLogger.info(logger, sourceClass, sourceMethod, "############# Zip File Size (In Bytes):  " + totalBytes + "  After Processing XML File :  " + lastXMLEntry +"################");
                        SyMLogger.info(logger, sourceClass, sourceMethod, "############# The Last Zip Entry Added is :  " + lastXMLEntry + "  with Last Modified time:  " + lastDateModified + "   ################");
                        // Cleared so that the next log line cannot show a stale entry.
                        lastXMLEntry=null;
                        lastXMLEntrySize=0L;
                    }
                    catch (Exception ex)
                    {
                        // A failure on one file is logged and the loop continues with the next
                        // row; the file is not added to the list.
                        SyMLogger.error(logger, sourceClass, sourceMethod, "Exception in Adding File To ZipStream in SDPODInvDataPopulator  ", ex);
                    }
                    // Closes the input if an exception skipped the close inside the try; closing
                    // an already closed stream is harmless.
                    if(fileInput != null){
                        fileInput.close();
                    }

                }
                else
                {
                    try{

                        // A row whose XML file no longer exists is deleted so that it is not
                        // loaded again.
                        Criteria criteria = new Criteria(Column.getColumn("SDPODAssetProcessedDetails", "FILE_NAME"), xmlFileName, QueryConstants.EQUAL);
                        logger.log(Level.INFO, "Deleting SDPODASSETPROCESSEDDETAILS table rows which are not in DFS...");
                        DataAccess.delete(criteria);
                        logger.log(Level.INFO, "SDPODASSETPROCESSEDDETAILS table rows deleted successfully!!");
                    }
                    catch (DataAccessException ex) {
                        logger.log(Level.SEVERE, "Exception while deleting SDPODASSETPROCESSEDDETAILS table rows", ex);
                    }
                    SyMLogger.info(logger, sourceClass, sourceMethod, "#############  " + xmlFile + "  is Not Added to Zip as it is not a File ################");
                }

            }
            // Closing the last zip writes its central directory; in the cloud the now-complete
            // buffer is then written to storage.
            if(zipOutStream != null && xmlFileList.size() > 0){
                zipOutStream.close();
                if(CustomerInfoUtil.isSAS) {
                    ApiFactoryProvider.getFileAccessAPI().writeFile(zipFilePath, bos.toByteArray(), true);
                }
            }
        }
        catch (Exception e)
        {
            SyMLogger.error(logger, sourceClass, sourceMethod, "######### Error While create zip file ######### ", e);
        }
        finally{
            try{
                if(fileOutStream!=null){
                    fileOutStream.close();
                }

                if(zipOutStream!=null){
                    zipOutStream.close();
                }
            }
            catch(Exception e){
                SyMLogger.error(logger, sourceClass, sourceMethod, "######### Error occurred in Closing the Output Stream opened for sending Zip File to SDPOD Server ######### ", e);
            }
        }

        // Files still listed belong to the last open zip. They are marked with the current zip
        // name, which may already be a rollover name, and that zip is sent.
        if(xmlFileList.size() >0){

            SDPODInvDataPopulator.getInstance();
            SDPODInvDataPopulator.changeZipStatusDB(xmlFileList,zipFileName,true,true);
            sendZIPtoSDPOD(zipFilePath,zipFileName);
        }
    }

    /**
     * Posts one zip file and records the outcome. A missing file goes to deleteInfoInDB. The URL,
     * proxy handling and authentication differ by deployment. A 400 reply is parsed from the error
     * stream, and a throttling message sets a 32-minute deadline for processData. A success reply
     * stores the zip id, and any other reply or exception flags the zip for a full scan.
     */
    public static void sendZIPtoSDPOD(String zipFilePath,String zipFileName) {

        String responseStatus = "";
        String dataInput = "";
        Boolean sendingStatus = false;
        String baseURL = "";
        String urlParams = "";
        String typeofRequest = "IMPORT_DATA";
        String sourceMethod = "sendZIPtoSDPDOD";
        Boolean sendStatus = false;
        StringBuffer strbuff = new StringBuffer();
        int code=0;

        SDPODIntegrationUtil sdpODIntegrationUtil=SDPODIntegrationUtil.getInstance();

        try {
            CustomerInfoUtil.getInstance();
            // On premises the file is checked on the local file system; in the cloud the check
            // goes through the file-access API.
            if (!CustomerInfoUtil.isSAS()) {
                File zipFile = new File(zipFilePath);
                if (!zipFile.isFile()) {
                    SyMLogger.info(logger, sourceClass, sourceMethod, "ZipFileName is: " + zipFileName + "  is Not a File");
                    sendStatus = false;
                    deleteInfoInDB(responseStatus, zipFileName, sendStatus);
                    return;
                }
                SyMLogger.info(logger, sourceClass, sourceMethod, "ZipFileName is: " + zipFileName + "  is a File");
            }
            else{
                if(!ApiFactoryProvider.getFileAccessAPI().isFile(zipFilePath)){
                    SyMLogger.info(logger, sourceClass, sourceMethod, "ZipFileName is: " + zipFileName + "  is Not a File");
                    sendStatus = false;
                    deleteInfoInDB(responseStatus, zipFileName, sendStatus);
                    return;
                }
                SyMLogger.info(logger, sourceClass, sourceMethod, "ZipFileName is: "+zipFileName+"  is a File");
            }
            String apiUrl="";
            CustomerInfoUtil.getInstance();
            URL servlet = null;
            // On premises the query string comes from getSDPODURLParams; in the cloud a fixed
            // IMPORT_DATA operation is appended to a base URL whose protocol getsdpProtocol
            // adjusts.
            if (!CustomerInfoUtil.isSAS()) {

                apiUrl = "/api/json/asset?";
                baseURL = sdpODIntegrationUtil.getServiceDeskODBaseURL();
                urlParams = sdpODIntegrationUtil.getSDPODURLParams(typeofRequest, apiUrl);
                servlet = new URL(baseURL + urlParams);
            } else {
                apiUrl = "/api/json/asset?OPERATION_NAME=IMPORT_DATA";
                baseURL = sdpODIntegrationUtil.getServiceDeskODBaseURL();
                baseURL = SolutionUtil.getInstance().getsdpProtocol(baseURL);
                servlet = new URL(baseURL + apiUrl);
            }
            CustomerInfoUtil.getInstance();
            if (!CustomerInfoUtil.isSAS()) {
                Properties proxyProps = ApiFactoryProvider.getServerSettingsAPI().getProxyConfiguration();
                DownloadManager.getInstance();
                // Proxy type read from DownloadManager's static field after getInstance.
                int proxyType = DownloadManager.proxyType;
                // For proxy type 4 the proxy for this URL is looked up and stored as the JVM-wide
                // http.proxyHost and http.proxyPort system properties, which affect every later
                // plain HTTP connection in the process. A missing host or port value makes
                // setProperty throw, and the zip is flagged as a failure.
                if (proxyType == 4) {
                    Properties pacProps = ApiFactoryProvider.getServerSettingsAPI().getProxyConfiguration(servlet.toString(), proxyProps);
                    Properties systemProperties = System.getProperties();
                    if (systemProperties.containsKey("http.proxyHost")) {
                        systemProperties.remove("http.proxyHost");
                    }
                    if (systemProperties.containsKey("http.proxyPort")) {
                        systemProperties.remove("http.proxyPort");
                    }
                    systemProperties.setProperty("http.proxyHost", (String) pacProps.get("proxyHost"));
                    systemProperties.setProperty("http.proxyPort", (String) pacProps.get("proxyPort"));
                }
                // Builds a URL only for logging: everything from the first "&" in the query string
                // is cut off and a scope parameter appended. If there is no "&", indexOf returns
                // -1, substring throws, and the upload is treated as failed.
                String params = urlParams.substring(urlParams.indexOf("&"));
                params = urlParams.replace(params, "");
                params = (baseURL + params)+ "&scope=sdpodapi";
                SyMLogger.info(logger, sourceClass, sourceMethod, "URL (With Parameters) is: "+params);
            }
            URLWrapper urlWrapper = new URLWrapper(servlet.toString(),true);
            urlWrapper.setDoOutput(true);
            urlWrapper.setDoInput(true);
            urlWrapper.setUseCaches(false);
            // Connect and read each time out after 30 seconds; a timeout throws and takes the
            // failure path.
            urlWrapper.setReadTimeout(30000);
            urlWrapper.setConnectTimeout(30000);


            String boundary = "---------------------------7d226f700d0";
            // The Content-Type must carry the same boundary that writeFile writes into the body.
            urlWrapper.setRequestProperty("Content-type","multipart/form-data; boundary="+boundary);
            urlWrapper.setRequestProperty("Cache-Control", "no-cache");


            CustomerInfoUtil.getInstance();
            if(!CustomerInfoUtil.isSAS()) {
                // A Proxy-Authorization header is added only when proxy credentials are
                // configured.
                String encodedUserPwd = sdpODIntegrationUtil.getProxySettingsSDPOD();
                if(encodedUserPwd != null && !encodedUserPwd.isEmpty())
                {
                    urlWrapper.setRequestProperty("Proxy-Authorization", "Basic " + encodedUserPwd);
                }
                urlWrapper.setRequestProperty("input_data", "{source:DesktopCentral}");

            }
            else{
                urlWrapper.setRequestProperty("input_data", "{source:DesktopCentralCloud}");
                // In the cloud, SolutionUtil sets the authentication on the wrapper and returns
                // it; the returned wrapper replaces the local reference.
                urlWrapper=SolutionUtil.getInstance().setAuthDetailsForSDPConnection(urlWrapper);
            }

            ByteArrayOutputStream inputData = new ByteArrayOutputStream();
            try{
                SyMLogger.info(logger, sourceClass, sourceMethod, "Writing Paramater Related information");

                // Opening delimiter; writeFile adds the part headers, the zip bytes and the
                // closing delimiter.
                inputData.write(("--"+boundary+"\r\n").getBytes());
                SyMLogger.info(logger, sourceClass, sourceMethod, "Finished writing Parameters, Now Uploading File Starts");
                // Builds the whole body in memory from the zip at zipFilePath; a false result only
                // changes the log line.
                sendingStatus=writeFile("filename", zipFilePath, inputData,boundary);

                if(sendingStatus) {
                    SyMLogger.info(logger, sourceClass, sourceMethod, "############# Successfully Uploaded the File ##############");
                }
                else {
                    SyMLogger.info(logger, sourceClass, sourceMethod, "############# Failure in Uploading the Zip File ##############");
                }
                urlWrapper.setRequestMethod("POST");
                urlWrapper.setPostData(inputData.toByteArray());

                HttpURLConnection httpURLConnection = urlWrapper.openURLConnection();
                // Reading the status first lets a 400 reply be read from the error stream instead
                // of getInputStream throwing.
                code = httpURLConnection.getResponseCode();
                // Only status 400 is parsed here. Any other error status makes getInputStream
                // below throw, and the catch flags the zip.
                if(code == 400)
                {
                    BufferedReader bufferRead = new BufferedReader(new InputStreamReader(httpURLConnection.getErrorStream()));
                    try {
                        while((dataInput = bufferRead.readLine()) != null) {
                            strbuff.append(dataInput);
                        }
                    }
                    finally {
                        if(bufferRead != null) bufferRead.close();
                    }

                    String responseSDPOD =strbuff.toString();
                    JSONObject responseJSON = new JSONObject(responseSDPOD);

                    JSONObject propJSON = (JSONObject) responseJSON.get("operation");
                    JSONObject statusJSON = (JSONObject) propJSON.get("result");

                    // getString requires the message to be a JSON string; otherwise it throws and
                    // takes the exception path.
                    String responsefromSDPOD=statusJSON.getString("message");

                    sendStatus=false;
                    // Every 400 reply flags the zip for a full scan, whether or not it reports
                    // throttling.
                    SDPODZipProcessingTask.enableFullScanNeeded(zipFileName, sendStatus,"Failure");
                    // A throttling reply blocks new zips for 32 minutes. Example: a rejection at
                    // time T stores T + 1,920,000 ms, and processData re-queues cloud items until
                    // that time has passed.
                    if(responsefromSDPOD.contains("URL_ROLLING_THROTTLES_LIMIT_EXCEEDED")){
                        Long blockingTime = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(32);
                        SolutionUtil.getInstance().updateIntegrationParameter("SDPOD_CREATE_ZIP_POSTINGTIME", String.valueOf(blockingTime));

                    }
                }
                else
                {
                    BufferedReader bufferRead = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                    try{

                        while((dataInput = bufferRead.readLine()) != null) {
                            strbuff.append(dataInput);
                        }

                    }
                    finally {
                        if(bufferRead != null) {
                            bufferRead.close();
                        }
                    }


                    SyMLogger.info(logger, sourceClass, sourceMethod, "################## The Response From SDPOD Server is: "+strbuff.toString()+"##################");
                    String responseSDPOD =strbuff.toString();
                    JSONObject responseJSON = new JSONObject(responseSDPOD);

                    JSONObject propJSON = (JSONObject) responseJSON.get("operation");
                    JSONObject statusJSON = (JSONObject) propJSON.get("result");

                    String responsefromSDPOD=statusJSON.getString("message");
                    // Success is detected by a substring match on the message; Details.zip_id is
                    // then required and must be a string.
                    if(responsefromSDPOD.contains("File for import saved successfully")){
                        JSONObject detailsJSON = (JSONObject) propJSON.get("Details");
                        String zipId = detailsJSON.getString("zip_id");

                        responseStatus="Successful";

                        // Records the server's zip id as not yet processed, against this zip's
                        // name.
                        addorupdateZipDetails(zipId,false,zipFileName);
                    }
                    else{
                        responseStatus="Failure";
                        sendStatus=false;

                        // Any other message on a non-400 reply is a rejection and flags the zip.
                        SDPODZipProcessingTask.enableFullScanNeeded(zipFileName,sendStatus,responseStatus);
                    }
                }

            }
            finally{
                // Closing the ByteArrayOutputStream has no effect; it is kept for symmetry with
                // the readers.
                if(inputData != null)
                    inputData.close();
            }
        }
        catch(Exception e){
            SyMLogger.error(logger, sourceClass, sourceMethod, "########## Exception in SDPODInvDataSend ###############", e);

            sendStatus=false;
            // Any exception, including JSON errors, timeouts and non-400 error statuses, flags the
            // zip as a failure.
            SDPODZipProcessingTask.enableFullScanNeeded(zipFileName, sendStatus,"Failure");
        }
    }

    /**
     * Appends one multipart part to dataOutStream: the Content-Disposition and Content-Type
     * headers, the raw zip bytes, then the closing delimiter. The caller must already have written
     * the opening delimiter. Returns true only when every write succeeded, false after logging any
     * exception, and never closes dataOutStream.
     */
    public static Boolean writeFile(String parameterName, String zipfilePath, OutputStream dataOutStream,String boundary)
    {
        // The cloud path reads the zip through the file-access API; the on-premise path after this
        // block reads it with FileInputStream. Otherwise the two paths write the same bytes.
        if(CustomerInfoUtil.isSAS){
            String sourceMethod="writeFile";
            byte[] buffer = new byte[1024];
            InputStream fileInStream=null;
            try{
                // The filename attribute carries the full zipfilePath rather than only the base
                // name.
                dataOutStream.write(("content-disposition: form-data; name=\""+parameterName+"\"; filename=\""+zipfilePath+"\"\r\n").getBytes());
                dataOutStream.write("content-type: application/octet-stream\r\n\r\n".getBytes());

                if(CustomerInfoUtil.isSAS) {
                    fileInStream = ApiFactoryProvider.getFileAccessAPI().getInputStream(zipfilePath);
                }
                else{
                    fileInStream = new FileInputStream(zipfilePath);
                }
                // Copies the file in 1024-byte chunks until read returns -1; an empty file
                // produces a part with no content.
                while (true){
                    synchronized(buffer){
                        int amountRead = fileInStream.read(buffer);
                        if (amountRead == -1)
                        {
                            break;
                        }
                        dataOutStream.write(buffer, 0, amountRead);
                    }
                }
                // Closing delimiter with a trailing "--" and no final CRLF; nothing may be written
                // to the body after it.
                dataOutStream.write(("\r\n--"+boundary+"--").getBytes());
                SyMLogger.info(logger, sourceClass, sourceMethod,  "##########  Finished writing Zip file content to SDPOD Server ##########");
                return true;
            }
            catch (Exception e){
                SyMLogger.error(logger, sourceClass, sourceMethod, "########## Exception in Uploading the Zip File to SDPOD Sever in SDPODInvDataSend ###############", e);
                return false;
            }
            finally{
                // Errors while closing the input are only logged and do not change the value
                // already returned.
                try{

                    if(fileInStream != null)
                        fileInStream.close();
                }
                catch (Exception e) {
                    SyMLogger.error(logger, sourceClass, sourceMethod,"######### Error occurred in Closing the Input Stream opened for Uploading Zip File to SDPOD Server ######### ", e);
                }

            }

        }
        String sourceMethod="writeFile";
        byte[] buffer = new byte[1024];
        FileInputStream fileInStream=null;
        // On-premise path: identical part layout, but the zip is read directly from the local file
        // system.
        try{
            dataOutStream.write(("content-disposition: form-data; name=\""+parameterName+"\"; filename=\""+zipfilePath+"\"\r\n").getBytes());
            dataOutStream.write("content-type: application/octet-stream\r\n\r\n".getBytes());

            fileInStream = new FileInputStream(zipfilePath);

            while (true){
                synchronized(buffer){
                    int amountRead = fileInStream.read(buffer);
                    if (amountRead == -1)
                    {
                        break;
                    }
                    dataOutStream.write(buffer, 0, amountRead);
                }
            }
            // Closing delimiter for the on-premise path, matching the boundary the caller put in
            // the Content-Type header.
            dataOutStream.write(("\r\n--"+boundary+"--").getBytes());
            SyMLogger.info(logger, sourceClass, sourceMethod,  "##########  Finished writing Zip file content to SDPOD Server ##########");
            return true;
        }
        catch (Exception e){
            SyMLogger.error(logger, sourceClass, sourceMethod, "########## Exception in Uploading the Zip File to SDPOD Sever in SDPODInvDataSend ###############", e);
            return false;
        }
        finally{
            // As in the cloud path, a close failure is logged without affecting the returned
            // status.
            try{

                if(fileInStream != null)
                    fileInStream.close();
            }
            catch (Exception e) {
                SyMLogger.error(logger, sourceClass, sourceMethod,"######### Error occurred in Closing the Input Stream opened for Uploading Zip File to SDPOD Server ######### ", e);
            }

        }
    }
}
