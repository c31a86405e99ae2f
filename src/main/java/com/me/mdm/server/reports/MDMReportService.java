/*
 * Serves stored custom query reports for the current customer: returning a report's first page of
 * rows with its page count, deleting a report, exporting it as Base64-encoded PDF or CSV, and
 * reporting whether the query-report feature is on. Reports are looked up through MDMReportUtil
 * and run or rendered through MDMQueryReportHandler. Errors are logged and rethrown as
 * APIHTTPException, while an APIHTTPException raised inside passes through unchanged.
 */
package com.me.mdm.server.reports;

import com.adventnet.ds.query.Range;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.ProductClassLoader;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.admin.DBQueryExecutorAPI;
import com.me.devicemanagement.framework.webclient.reports.query.QueryReportHandler;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.query.MDMQueryReportHandler;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.table.TableModel;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;

public class MDMReportService {
    
    
    protected static Logger logger = Logger.getLogger("MDMConfigLogger");

    
    
    /**
     * Expects "queryId" to hold a Long, since any other type fails the cast and ends as "Unable to
     * get Query". When no view matches the customer, the returned map holds only failure_code.
     */
    public Map getQueryValue(Map requestJSON) {
        try {  
                  MDMQueryReportHandler queryReportHandler = new MDMQueryReportHandler();
                  TableModel tm = null;
                  ArrayList dataList = new ArrayList();
                  TableModel pageCountTable = null;
                  JSONObject resultJson = new JSONObject();
                  Long queryId = (Long) requestJSON.get("queryId");
                  // A missing key becomes the text "null" and so false; only a case-insensitive
                  // "true" enables cloning.
                  Boolean isClone = Boolean.parseBoolean(String.valueOf(requestJSON.get("isClone")));
                  Row crViewRow = MDMReportUtil.getCRDetailsFromViewId(String.valueOf(queryId),CustomerInfoUtil.getInstance().getCustomerId());
                  if(crViewRow != null){
                    String queryName = (String) crViewRow.get("CRVIEWNAME");
                    String query = (String) crViewRow.get("QR_QUERY");
                    Integer dataPerPage= (Integer) crViewRow.get("NUM_OF_RECORDS");
                    String modifiedQuery = MDMQueryReportHandler.modifyQuery(query);
                    modifiedQuery = modifiedQuery.trim();
                    // The full query runs once just to count rows, using an executor class looked
                    // up by name from product configuration.
                    pageCountTable = ((DBQueryExecutorAPI) Class.forName(ProductClassLoader.getSingleImplProductClass("DM_DB_QUERY_EXECUTOR_IMPL_CLASS")).newInstance()).getTableModel(modifiedQuery, null, false);
                    // Ceiling division: 45 rows at 20 per page gives 2 with remainder 5, so 3
                    // pages. A zero or null NUM_OF_RECORDS throws and ends in the generic error.
                    int pageCount = pageCountTable.getRowCount() / dataPerPage;
                    int extraData = pageCountTable.getRowCount() % dataPerPage;
                    if (extraData != 0) {
                        pageCount++;
                    }
                    // Only the first page of results is returned here
                    int pageNumber = 1;
                    // For page 1 at 20 per page the range is 0 to 20, which setOrderByInQuery
                    // writes into the query text before the second execution.
                    int startIndex = (pageNumber - 1) * dataPerPage;
                    int lastIndex = pageNumber * dataPerPage;
                    Range range = new Range(startIndex, lastIndex);
                    modifiedQuery = MDMQueryReportHandler.setOrderByInQuery(modifiedQuery, range);
                    tm = ((DBQueryExecutorAPI) Class.forName(ProductClassLoader.getSingleImplProductClass("DM_DB_QUERY_EXECUTOR_IMPL_CLASS")).newInstance()).getTableModel(modifiedQuery, null, false);
                    dataList = queryReportHandler.getDataFromTableModel(tm, true, dataList);
                    resultJson = MDMQueryReportHandler.getDataJsonFromArrayList(dataList);
                    if (isClone) {
                        // Cloned reports get a random numeric suffix on their name
                        SecureRandom randomGenerator = new SecureRandom();
                        // The suffix is 0 to 99, so a clone of "Devices" might be named
                        // "Devices_42".
                        int randomInt = randomGenerator.nextInt(100);
                        queryName = queryName + "_" + randomInt;
                    }
                    resultJson.put("query_name",queryName);
                    // The stored query is returned as saved, not the paged version that was
                    // executed.
                    resultJson.put("query",query);
                    resultJson.put("dataPerPage",dataPerPage);
                    resultJson.put("page_count",pageCount);
                }
                else{
                    resultJson.put("failure_code", "Report Not Found for given Query name");
                }

                return resultJson.toMap();

            }catch(Exception ex){
                if(ex instanceof APIHTTPException){   
                    throw ((APIHTTPException) ex);
                }
                 logger.log(Level.SEVERE, "error in getting query report details...", ex);
                  throw new APIHTTPException("Unable to get Query");
            }
}
       
    
    /**
     * Returns false without deleting when the id is null or the report does not pass
     * customReportBelongsToUser; otherwise it deletes and returns true.
     */
    public boolean deleteReport(Long queryID){
      
        try{
            if(queryID == null){
                return false;
            }
            else if(!MDMReportUtil.customReportBelongsToUser(queryID)){
                return false;
            }
            else{
                MDMQueryReportHandler.deleteQueryReport(queryID);
                // Runs after every successful delete, whether or not other reports remain.
                MDMQueryReportHandler.setEmptyMessageInQueryReportView("QUERY_REPORT_NOT_CREATED");
                return true;
            }
            
        }
        catch(Exception ex){
           if(ex instanceof APIHTTPException){   
               throw ((APIHTTPException) ex);
            }
            logger.log(Level.SEVERE, "error in deleting query report details...", ex);
            throw new APIHTTPException("unable to delete Query");
        }
        
    }
    
    
    /**
     * When no view matches, query and name stay null and are still passed to the handler; a null
     * result from it becomes "Unable to download Query Report".
     */
    public Map downloadReport(Long queryReportId, String fileType)throws APIHTTPException{
        try{
          QueryReportHandler queryReportHandler = new MDMQueryReportHandler();
          Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
          Row crViewRow = MDMReportUtil.getCRDetailsFromViewId(String.valueOf(queryReportId),customerID);
          String query=null,queryReportName=null;
          if(crViewRow != null){
            query = (String) crViewRow.get("QR_QUERY");
            queryReportName = (String) crViewRow.get("CRVIEWNAME");
          }
          byte[] reportContentInBytes;
          // Any other fileType gives CSV, and a null fileType throws, which surfaces as "Unable to
          // download Report".
          if (fileType.equalsIgnoreCase("pdf")) {
              reportContentInBytes = ((MDMQueryReportHandler) queryReportHandler).getPDFQuery(query, queryReportName);
          } else {
              reportContentInBytes = ((MDMQueryReportHandler) queryReportHandler).getCSVQuery(query);
          }
          if (reportContentInBytes == null) {
              logger.log(Level.WARNING, "Report content should not be null");
              throw new APIHTTPException("Unable to download Query Report");
          }
          // Base64 lets the binary content travel as a string map value; file_type echoes the
          // caller's value unchanged.
          String encodedReportContent = new String(Base64.encodeBase64(reportContentInBytes));
          HashMap result = new HashMap();
          result.put("file_name", queryReportName);
          result.put("file_type", fileType);
          result.put("file_content", encodedReportContent);
          return result;
        } 
        catch (Exception ex) {
             if (ex instanceof APIHTTPException) {
                throw ((APIHTTPException) ex);
             }
            logger.log(Level.SEVERE, "error while downloading query report details...", ex);
            throw new APIHTTPException("Unable to download Report");
        }
      
    }

    /**
     * Only the exact, case-sensitive value "enable" reports enabled; a missing parameter or any
     * other value reports disabled.
     */
    public String getQueryReportEnable() {
        String queryReport = SyMUtil.getSyMParameter("QUERY_REPORT");
        if(queryReport != null && queryReport.equals("enable")){
            return "enabled";
        }
        return "disabled";
    }

    
    
}
