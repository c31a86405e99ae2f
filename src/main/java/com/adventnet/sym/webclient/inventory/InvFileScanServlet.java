/*
 * Takes an agent's POST body of file type scan data, reads all of it into text, and queues it
 * together with the sending computer, domain, customer and remote office. A request whose computer
 * or domain name fails the upload file name check is refused with 403 before anything is queued.
 * The customer ID comes from the request. When the request gives none, a non-MSP install uses the
 * default customer and an MSP install leaves it null. Any failure is logged and answered with 500
 * if the response is still open, and the reader is closed in every case.
 */
package com.adventnet.sym.webclient.inventory;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.devicemanagement.framework.server.util.SecurityUtil;
import com.me.devicemanagement.framework.webclient.common.FileUploadUtil;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;

import java.io.IOException;
import java.io.Reader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet to receive agent file extension details.
 */
public class InvFileScanServlet extends HttpServlet {

    String className = InventoryServlet.class.getName();
    Logger logger = Logger.getLogger("InvFileScanLog");

    //Method to receive agent request and insert it into file type scanning data population queue
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        Reader reader = null;
        try {
            // The returned reader is kept in this local, not just passed on, so the finally block
            // can close it whatever fails later.
            reader = SYMClientUtil.getInstance().getProperEncodedReader(request, reader);
            // The whole body is drained into memory here, before any parameter is checked, so even
            // a request refused below is fully read first.
            StringBuilder strBuilder = getContent(reader );
            logger.log(Level.INFO, "Received strBuilder : " + strBuilder);
            logger.log(Level.INFO, "Received File Type Scanning Data from agent.");
            String computer = request.getParameter("computer");
            String domain = request.getParameter("domain");
            String customerIdStr = request.getParameter("customerId");
            String remoteOfficeIDStr = request.getParameter("remoffId");
            String servletContext = request.getServletContext().getRealPath("");
            String requestURI = SecurityUtil.getNormalizedRequestURI(request);
            // A missing content type becomes an empty string, so the queue entry never carries
            // null for it.
            String contentType = request.getContentType() == null ? "" : request.getContentType();
            String actionToCall= request.getParameter("actionToCall");
            // Each name is checked only when present, so a missing computer or domain passes and
            // later shows up as "null" in the queue file name.
            if((computer != null && FileUploadUtil.hasVulnerabilityInFileName(computer)) || (domain!=null && FileUploadUtil.hasVulnerabilityInFileName(domain))){
                logger.log(Level.WARNING, "InvFileScanServlet : Going to reject the data from agent: computer: {0} domain: {1}", new Object[]{computer, domain});
                // Returning right after sendError leaves nothing queued, and the finally block
                // still closes the reader.
                response.sendError(HttpServletResponse.SC_FORBIDDEN, "Request Refused");
                return;
            }
            Long customerId = null;
            boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
            // Missing and empty IDs are treated alike: a non-MSP install gets the default
            // customer, while an MSP install keeps customerId null and queues the data with no
            // customer.
            if(customerIdStr == null || customerIdStr.equals("")){
                if(!isMSP){
                    customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
                }
            }else{
                // A non-numeric customerId throws here, and the outer catch logs it; the request
                // then ends without queueing and with an error status.
                customerId = Long.parseLong(customerIdStr);
            }
            // Failures from here on, such as a non-numeric remoffId or a queueing error, are
            // logged and the agent gets an error status.
            try {

                Long remoteOfficeId = null;
                // The remote office is optional and stays null when the parameter is absent or
                // empty.
                if(remoteOfficeIDStr != null && !remoteOfficeIDStr.equals("")){
                    remoteOfficeId = Long.parseLong(remoteOfficeIDStr);
                }
                logger.log(Level.INFO, "============= File Type Scanning Data population request ==============");
                logger.log(Level.INFO, "                   Domain      : " + domain);
                logger.log(Level.INFO, "                   Client      : " + computer);
                logger.log(Level.INFO, "                   MSP         : " + isMSP);
                logger.log(Level.INFO, "                   Customer ID : " + customerId);
                logger.log(Level.INFO, "======================================================================");
                String stringXML = strBuilder.toString();
                DCQueueData qData = new DCQueueData();
                qData.postTime = System.currentTimeMillis();
                qData.queueData = stringXML;
                // For example, computer PC1, domain CORP and customer 5 give
                // "PC1-CORP-5-<millis>.txt". The clock is read again here, so the stamp can differ
                // slightly from postTime.
                qData.fileName = computer + "-" + domain + "-" + customerId +"-" +  System.currentTimeMillis() + ".txt";
                qData.customerID = customerId;
                qData.remoteOfficeID = remoteOfficeId;
                qData.queueDataType = 89;      // file type scan data
                qData.servletContextPath = servletContext;
                qData.requestURI = requestURI;
                qData.contentType = contentType;
                qData.isAgentQueue = true;
                qData.operationValue = actionToCall;
                // The queue name selects where the data goes. The servlet does nothing more with
                // the data after this call apart from logging.
                DCQueueHandler.addToQueue("inv-file-type-scan-data", qData, reader);
                logger.log(Level.INFO, "Added file type scan data to the queue : " + qData.fileName);
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception occured while fetching details from agent request..", ex);
                // Calling sendError on a committed response throws IllegalStateException, so this
                // check keeps the error handler from failing in turn.
                if (!response.isCommitted()) {
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occured while fetching details from agent request..", ex);
            if (!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
        finally {
            // The reader is null if the reader helper threw before returning. Close errors are
            // swallowed so they cannot change the response already chosen.
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                }
            }
        }
    }

    // Utility methods for reading HTTP request content into StringBuilder
    public static StringBuilder getContent(Reader reader ) throws IOException {

        // Reads in 500-character chunks until read returns -1, appending only the count read each
        // time so a short last chunk adds no stale characters. For example, a 1,200-character body
        // is read as 500, 500 and 200, then -1. An empty body yields an empty builder.
        int read = 0;
        char[] chBuf = new char[500];
        StringBuilder strBuilder = new StringBuilder();
        while((read = reader.read(chBuf)) > -1 ){
            strBuilder.append(chBuf, 0, read);
        }
        return strBuilder;
    }

}
