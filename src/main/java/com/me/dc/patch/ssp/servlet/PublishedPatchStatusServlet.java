/*
 * Accepts a posted patch status report, checks the computer, domain and customer parameters, reads
 * the whole request body as text and places it on the "patch-data" queue. doPost picks the queue
 * data type and builds a file name from the customer, computer, domain, action short mode and
 * arrival time. It then hands these, with the body and resource ID, to addConfigDataToPatchQueue.
 * A body is queued only when the action parameter matches one of the two known action constants
 * and a resource ID is present.
 */
package com.me.dc.patch.ssp.servlet;

import com.adventnet.sym.webclient.common.FileUploadUtil;
import com.me.dc.patch.ssp.constants.PatchSSPConstants;
import com.me.devicemanagement.framework.server.queue.DCQueue;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;

import java.io.Reader;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PublishedPatchStatusServlet extends HttpServlet{
	
	private static final Logger PSSP_LOGGER = Logger
			.getLogger(PatchSSPConstants.PATCH_SSP_LOGGER);
	
	/**
	 * Rejections answer 403 and return early; any exception, including a non-numeric customer ID
	 * or resource ID or a queue failure, is logged and answered with status 500.
	 */
	@SuppressWarnings("resource")
	public void doPost(final HttpServletRequest request, final HttpServletResponse response) {
		// Taken once so that the file name and the queued entry carry the same arrival time.
		final Long postTime = System.currentTimeMillis();
		try {
			final SYMClientUtil symClientUtil = new SYMClientUtil();
	        final Reader reader = symClientUtil.getProperEncodedReader(request, null);
	        final String actionToCall = request.getParameter(PatchSSPConstants.ACTION_TO_CALL);
	        final String resourceName = request.getParameter(PatchSSPConstants.COMPUTER_NAME);
	        final String domainName = request.getParameter(PatchSSPConstants.DOMAIN_NAME);
	        final String resourceId = request.getParameter(PatchSSPConstants.RESOURCE_ID);
	        // These checks run before the customer ID check and before the body is read, so a
	        // flagged name is refused without consuming the input.
	        if ((resourceName != null && FileUploadUtil.hasVulnerabilityInFileName(resourceName)) ||(domainName != null && FileUploadUtil.hasVulnerabilityInFileName(domainName))) {
                PSSP_LOGGER.log(Level.WARNING, "PublishedPatchStatusServlet : Going to reject the request: resourceName: {0} domainName: {1}", new Object[] { resourceName, domainName });
                response.sendError(403, "Request Refused");
                return;
            }
	        if (request.getParameter(PatchSSPConstants.CUSTOMER_ID) == null || request.getParameter(PatchSSPConstants.CUSTOMER_ID).equals("")) {
	            response.sendError(403, "Request Refused - CustomerID not available");
	            return;
	        }
	        // Throws NumberFormatException for text such as "abc", which the outer catch turns
	        // into a 500.
	        final Long customerId = Long.parseLong(request.getParameter(PatchSSPConstants.CUSTOMER_ID));
	        boolean isCompressed = false;
	        // Any letter case of "yes" marks the body as compressed; a missing header or any other
	        // value leaves it false.
	        if (request.getHeader(PatchSSPConstants.COMPRESSION) != null && request.getHeader(PatchSSPConstants.COMPRESSION).equalsIgnoreCase("yes")) {
	            isCompressed = true;
	        }
	        int read = 0;
	        final char[] chBuf = new char[500];
	        final StringBuilder strBuilder = new StringBuilder();
	        // Reads up to 500 characters per call until read returns -1, so the body may be of any
	        // length.
	        while ((read = reader.read(chBuf)) > -1) {
	            strBuilder.append(chBuf, 0, read);
	        }
	        if (strBuilder == null || strBuilder.length() <= 0) {
	            response.sendError(403, "Request Refused - Queue Data is Empty");
	            return;
	        }
	        final String strXml = strBuilder.toString();
	        if (actionToCall != null && actionToCall.length() > 0) {
	            if (actionToCall.equals(PatchSSPConstants.PUBLISHED_PATCH_STATUS)) {
	                final String shortMode = PatchSSPConstants.PUBLISHED_PATCH_STATUS_SHORT_MODE;
	                // For example, customer 5, computer "pc1", domain "corp" and time 1000 give
	                // "5-pc1-corp-<short mode>-1000.txt". A missing computer or domain parameter
	                // appears as the text "null".
	                String fileName = customerId + "-" + resourceName + "-" + domainName + "-" + shortMode + "-" + postTime + ".txt";
	                if (isCompressed) {
	                    fileName = customerId + "-" + resourceName + "-" + domainName + "-" + shortMode + "-" + postTime + ".gz";
	                }
	                
	                PSSP_LOGGER.log(Level.INFO, "In Publish status action with ResourceID :: "
								+ resourceId + " Resource Name is ::" + resourceName
								+ " domain Name is :: " + domainName
								+ "  customerId is ::" + customerId);
	                int qDataType;
	                // Type 42 is used only when the diff-post parameter equals the constant for
	                // true; an absent or different value gives 43.
	                if (request.getParameter(PatchSSPConstants.IS_DIFF_POST) != null && request.getParameter(PatchSSPConstants.IS_DIFF_POST).equals(PatchSSPConstants.IS_DIFF_POST_TRUE)) {
	                    qDataType = 42;
	                }
	                else {
	                    qDataType = 43;
	                }
	                if (!addConfigDataToPatchQueue(isCompressed, fileName, postTime, strXml, qDataType, resourceId)) {
	                    response.sendError(403, "Request Refused - ResourceID is NULL");
	                }
	            }
	            // Checked separately from the branch above. An action matching neither constant
	            // leaves the body read but unqueued, and no error is sent.
	            if (actionToCall.equals(PatchSSPConstants.INSTALL_STATUS_POST)) {
	                final String shortMode = PatchSSPConstants.INSTALL_STATUS_POST_SHORT_MODE;
	                String fileName = customerId + "-" + resourceName + "-" + domainName + "-" + shortMode + "-" + postTime + ".txt";
	                if (isCompressed) {
	                    fileName = customerId + "-" + resourceName + "-" + domainName + "-" + shortMode + "-" + postTime + ".gz";
	                }

		              PSSP_LOGGER.log(Level.INFO, "In Install Publish status action with ResourceID :: "
						+ resourceId + " Resource Name is ::" + resourceName
						+ " domain Name is :: " + domainName
						+ "  customerId is ::" + customerId);
		           
	                // The install status action has a single queue data type, with no diff-post
	                // variant.
	                final int qDataType = 44;
	                if (!addConfigDataToPatchQueue(isCompressed, fileName, postTime, strXml, qDataType, resourceId)) {
	                    response.sendError(403, "Request Refused - ResourceID is NULL");
	                }
	              
	            }
	        }
	    }
	    catch (final Exception e) {
	        PSSP_LOGGER.log(Level.SEVERE, "Exception occurred in doPost published patches servlet", e);
	        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	    }
	    

	}

	/**
	 * Fills a queue entry from the arguments and adds it to the "patch-data" queue. It returns
	 * false, without queueing, when resourceId is null or empty.
	 */
	private boolean addConfigDataToPatchQueue(final Boolean isCompressed, final String qFileName, final long postTime, final String qData, final int qDataType,
            final String resourceId) throws Exception {
		PSSP_LOGGER.log(Level.INFO, "Patch Configuration status update is received and going to add to the queue.");
		 PSSP_LOGGER.log(Level.INFO, "Patch Configuration status update Data Type :"+qDataType);
		 
      final DCQueue queue = DCQueueHandler.getQueue("patch-data");
      final DCQueueData queueData = new DCQueueData();
      queueData.isCompressed = (isCompressed);
      queueData.fileName = qFileName;
      queueData.postTime = postTime;
      queueData.queueData = qData;
      queueData.queueDataType = qDataType;
      if (resourceId != null && !resourceId.equals("")) {
          // Long.decode also accepts hexadecimal and octal forms; other non-numeric text throws
          // and reaches the caller's catch.
          final Long resourceID = Long.decode(resourceId);
          final Map<String, Object> priorityTableMapping = new Hashtable<>();
          // The resource ID is stored under "REFERENCE_ID" in the entry's priority reference map
          // before the entry is added.
          priorityTableMapping.put("REFERENCE_ID", resourceID);
          queueData.priorityQRefTableData = priorityTableMapping;
          queue.addToQueue(queueData);
          return true;
      }
      
      PSSP_LOGGER.log(Level.SEVERE, "FAILED :: Patch Configuration status update Data Type :"+qDataType +" ResourceID is null, So skipped adding to Queue");
      return false;
  }
}
