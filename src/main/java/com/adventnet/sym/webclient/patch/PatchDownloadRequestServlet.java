/*
 * Accepts agent POST requests asking for patch downloads and hands them to a queue instead of
 * processing them in the request thread. doPost rejects requests whose computer or domain name
 * fails a file-name check. Only for the patch-download-request action does it fill a DCQueueData
 * with request metadata, a derived file name and a type code, then pass it with the body reader to
 * DCQueueHandler. Failures are logged and answered with status 500.
 */
package com.adventnet.sym.webclient.patch;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.webclient.common.FileUploadUtil;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.devicemanagement.framework.server.util.SecurityUtil;

import java.io.IOException;
import java.io.Reader;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PatchDownloadRequestServlet extends HttpServlet {
    Logger patchScanLogger = Logger.getLogger("PatchManagementLogger");
    private Logger scanlogger = Logger.getLogger("PatchScanLogger");;
	private static String sourceClass = "PatchDownloadRequestServlet";

    public void doPost(final HttpServletRequest request, final HttpServletResponse response) {
    	DCEventLogUtil dcEventLogUtil = null;
        String actionToCall = null;
        String resourceName = null;
        String osName = null;
        String spName = null;
        String nameSpace = null;
        String domainName = null;
        Long resourceID = null;
        Long taskId = null;
        String resID = null;
        Long customerId = null;
        Properties patchScanProps = new Properties();
        String userName = null;
        String scanMode = null;
        Properties params = new Properties();
        try {
            // The reader is obtained before any parameter check and is passed unread to the queue
            // handler at the end.
            final Reader reader = request.getReader();
            actionToCall = request.getParameter("actionToCall");
            resourceName = request.getParameter("computerName");
            domainName = request.getParameter("domainName");
            
			// Each name is checked only when present; a match answers 403 and returns before
			// anything is logged to the scan log or queued.
			if((resourceName != null && FileUploadUtil.hasVulnerabilityInFileName(resourceName)) || (domainName != null && FileUploadUtil.hasVulnerabilityInFileName(domainName))){
				patchScanLogger.log(Level.WARNING, "PatchScanServlet : Going to reject the request: resourceName: {0} domainName: {1}", new Object[]{resourceName, domainName});
	            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Request Refused");
	            return;
			}
			dcEventLogUtil = DCEventLogUtil.getInstance();
			// A missing, empty or different action queues nothing and sets no error status, so the
			// response keeps its default.
			if (actionToCall != null && actionToCall.length() > 0) {
			    if (actionToCall.equalsIgnoreCase("patch-download-request")){
					Criteria criteria = null;
					Row paramRow = null;
					String customerIdStr = request.getParameter("customerId");
					// An absent or empty customerId leaves it null; a non-numeric value throws
					// NumberFormatException, which the generic handler below turns into status
					// 500.
					if(customerIdStr != null && !customerIdStr.equals("")) {
						customerId = Long.parseLong(customerIdStr);
					}
                    patchScanLogger.log(Level.INFO,"In Patch Scan  action with  Resource Name is ::" +resourceName+" domain Name is :: "+domainName + "  customerId is ::"+customerId);
                    String mode = "Download Request";
                    String shortMode = "DR";
                    String scanType = request.getParameter("scanType");

                    scanlogger.log(Level.INFO, customerId + "\t" + resourceName + "\t" + domainName + "\t" + scanType + "\t" + mode +"\t Data is received");
                    DCQueueData qData=new DCQueueData();
                    String servletContext = request.getServletContext().getRealPath("");
                    String requestURI = SecurityUtil.getNormalizedRequestURI(request);
					String contentType = request.getContentType();
					qData.isAgentQueue= true;
					qData.servletContextPath = servletContext;
					qData.requestURI = requestURI;
					// A content type sent with the request is used as is; otherwise
					// PatchUtil.isJsonData on the queue data chooses JSON, and anything else is
					// labelled XML.
					if(contentType != null && !contentType.isEmpty()) {
						qData.contentType = contentType;
					}else {
						if(PatchUtil.isJsonData(qData.queueData.toString())) {
							qData.contentType = "application/json";
						}else {
							qData.contentType = "application/xml";
						}
					}
					qData.postTime = System.currentTimeMillis();
					qData.queueDataType = 37;
					// For customerId 5, computer PC1 and domain CORP this gives 5-PC1-CORP-DR.txt;
					// a missing customerId appears as the text null in the name.
					qData.fileName = customerId+"-"+resourceName+"-"+domainName+"-"+shortMode+".txt";
					// The queue name equals the action string, and the reader supplies the request
					// body to the queued entry.
					DCQueueHandler.addToQueue("patch-download-request", qData, reader);
                }else {
	        		// Only a log entry is written here; the agent still receives no error status.
	        		patchScanLogger.log(Level.INFO, "Received request is not valid for patch scan");
	        	}
	        }
	       

        }catch(IOException exp) {
    		// This catch also covers IOException from getReader or from sendError in the rejection
    		// branch.
    		patchScanLogger.log(Level.WARNING,"Socket closed on agent side while sending the response due to timeout " + actionToCall + ". Runtime Message : "+exp.getMessage());
    		response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } catch (Exception e) {
    		// Any other failure, such as a bad customerId, is logged with its stack trace and
    		// answered with 500.
    		patchScanLogger.log(Level.WARNING, "Exception occured while updating " + actionToCall + ". Runtime Message : " + e.getMessage(), e);
    		response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
}
