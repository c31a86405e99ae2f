/*
 * Accepts a self-service request that an agent posts as XML, records it through
 * SWPublishPkgHandler, and puts the raw body on the "sdp-request-data" queue. doPost reads the
 * body with readRequest, parses it into a DataObject and pulls the request fields into a map. It
 * then stores that map for the customer, answers 403 if an identifier fails the file-name check,
 * and otherwise builds the queue entry. The reply body is "Success" after queuing and "failed"
 * when an exception occurs.
 */
package com.adventnet.sym.webclient.swpackage;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.swpackage.SWPublishPkgHandler;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.devicemanagement.framework.server.util.SecurityUtil;
import com.me.devicemanagement.framework.webclient.common.FileUploadUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet class receives software deployment ssp requests from the agent and queues them
 * 
 *
 */
public class SelfServicePortalApprovalServlet extends HttpServlet {
	
	 Logger logger =Logger.getLogger("SWDistributionLogger");
	
    /**
    * Processes HTTP <code>POST</code> requests.
    * @param request servlet request
    * @param response servlet response
    */
   
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	logger.log(Level.INFO, "#################### SelfServicePortalApprovalServlet FROM AGENT ####################");
    	
    	String domainName = null;
    	String userName = null;
    	String collectionIDStr = null;
    	String pkgIDStr = null;
    	String configTypeStr = null;
    	String resourceIDStr = null;
    	String reason  = null;
    	String actionToCallStr =null;
    	Integer actionToCall = null;
    	String ipAddress = null;
    	
        // The writer is obtained before the try, so the catch block can still print "failed".
        PrintWriter out = response.getWriter();
        
    	try {
            // The web root's real path, the normalized URI and the content type go with the queue
            // entry for whoever consumes it.
            String servletContext = request.getServletContext().getRealPath("");
            String requestURI = SecurityUtil.getNormalizedRequestURI(request);

            // A request without a Content-Type is recorded as application/xml.
            String contentType = request.getContentType() == null ? "application/xml" : request.getContentType();
            String stringXML = readRequest(request);//No I18N
            logger.log(Level.INFO," Received data : "+stringXML);
            SWPublishPkgHandler handler = new SWPublishPkgHandler();
            DataObject dataObject = SyMUtil.convertXMLToDO(stringXML.getBytes());  // No I18N
            HashMap map = handler.getAgentParamDetails(dataObject);
            
            reason = (String)map.get("REQUEST_REASON");
            resourceIDStr = (String)map.get("RESOURCE_ID");
            domainName = (String)map.get("DOMAIN_NETBIOS_NAME");
            userName = (String)map.get("USER_NAME");
            pkgIDStr = (String)map.get("PACKAGE_ID");
            configTypeStr = (String)map.get("CONFIG_TYPE");
            ipAddress= (String)map.get("IP_ADDRESS");
            // Writing the same values back changes nothing except that keys the handler did not
            // return are now present with null values. STATUS is set to 1 for every incoming
            // request.
            map.put("REQUEST_REASON", reason);
            map.put("RESOURCE_ID", resourceIDStr);
            map.put("DOMAIN_NETBIOS_NAME", domainName);
            map.put("USER_NAME", userName);
            map.put("CONFIG_TYPE", configTypeStr);
            map.put("PACKAGE_ID", pkgIDStr);
            map.put("STATUS", 1);
            map.put("IP_ADDRESS", ipAddress);
            
            actionToCallStr = request.getParameter("actionTocall");
            logger.log(Level.INFO,"actionToCallStr : "+actionToCallStr);

            // The "actionTocall" value becomes the queue data type. If it, or customerId, is
            // missing or not numeric, parsing throws NumberFormatException and the reply is
            // "failed".
            actionToCall = Integer.parseInt(actionToCallStr);
            Long customerId = Long.parseLong(request.getParameter("customerId"));
            handler.addOrUpdateSWPkgResReqMap(map, customerId);
            
            // Each identifier is tested only when it is non-null. Any hit ends the request with
            // HTTP 403 before anything is queued; these three values form the entry's file name.
            if(resourceIDStr != null && FileUploadUtil.hasVulnerabilityInFileName(resourceIDStr) || userName != null && FileUploadUtil.hasVulnerabilityInFileName(userName) || pkgIDStr != null && FileUploadUtil.hasVulnerabilityInFileName(pkgIDStr)) {
        	       logger.log(Level.SEVERE, "vulnerable String is present among the following: resourceId: {0}, userName: {1}, pkgIDStr: {2}", new Object[]{resourceIDStr, userName, pkgIDStr});
        	       response.sendError(403, "Vulnerability in File name");
        	       return;
            	}
            
            DCQueueData qData = new DCQueueData();
            qData.queueDataType = actionToCall;
            qData.postTime = System.currentTimeMillis();
            qData.queueData =stringXML;  // No I18N
            // Example: resource 42, user user1 and package 7 give "42-user1-7.txt"; a null part
            // appears as "null".
            qData.fileName = resourceIDStr+"-"+userName+"-"+pkgIDStr+".txt"; // No I18N
            qData.customerID = customerId;
            qData.isAgentQueue = true;
            qData.servletContextPath = servletContext;
            qData.requestURI = requestURI;
            qData.contentType = contentType;
            // resourceId keeps the DCQueueData default when no RESOURCE_ID was sent; a non-numeric
            // one throws, and the request is answered "failed".
            qData.resourceId = resourceIDStr==null?qData.resourceId:Long.parseLong(resourceIDStr);
            // The consumer receives the raw XML body as queueData, not the parsed map.
            DCQueueHandler.addToQueue("sdp-request-data", qData);
            out.print("Success");
    	} catch(Exception ex) {
    		logger.log(Level.WARNING, "Exception occured in ssp approval servlet while doPost", ex);
    		out.print("failed");
    	}
    }
    
    /**
     * This method is used to read the request
     * @param request
     * @return will return the request String
     * @throws IOException
     * @throws Exception
     */
    private String readRequest(HttpServletRequest request) throws IOException, Exception {
        // Reads the body in 500-character chunks until the reader returns -1. Only the count
        // actually read is appended, so a short last chunk adds no leftover characters. A read
        // failure is logged by both catch blocks and rethrown, so doPost answers "failed".
        try {
            int read = 0;
            char[] chBuf = new char[500];
            StringBuilder strBuilder = new StringBuilder();
            Reader reader = null;
            try {
                reader = request.getReader();
                while ((read = reader.read(chBuf)) > -1) {
                    strBuilder.append(chBuf, 0, read);
                }
            } catch (IOException ex) {
                logger.log(Level.WARNING, "SelfServicePortalApprovalServlet::readRequest -> IOException occured while reading request : ", ex);
                throw ex;
            }
            return strBuilder.toString();
        } catch(Exception ex) {
            logger.log(Level.WARNING, "SelfServicePortalApprovalServlet::readRequest -> Exception occured while reading request : ", ex);
            throw ex;
        }
    }
}
