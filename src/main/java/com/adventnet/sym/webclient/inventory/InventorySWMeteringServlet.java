/*
 * Accepts software metering data posted by an agent and passes it to a background queue without
 * processing it in the request. doPost reads the whole body as text and rejects the request with
 * 403 when the computer or domain name fails the file name check. Otherwise it resolves the
 * customer and optional remote office IDs and queues the body under "inv-swm-data" along with
 * request details. An access log entry is written whether or not queuing succeeds. Errors are only
 * logged, and no error response is sent for them.
 */
package com.adventnet.sym.webclient.inventory;

import com.adventnet.sym.server.inventory.InvUtil;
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

public class InventorySWMeteringServlet extends HttpServlet {
    String className = InventoryServlet.class.getName();
    Logger logger = Logger.getLogger("InventoryLog");

    public void doPost(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        Reader reader = null;
        try {
            // The body is read in 500-char chunks until read returns -1, so the whole payload is
            // held in memory before any parameter is checked.
            reader = SYMClientUtil.getInstance().getProperEncodedReader(request,reader);
            int read = 0;
            char[] chBuf = new char[500];
            StringBuilder strBuilder = new StringBuilder();
            while ((read = reader.read(chBuf)) > -1) {
                strBuilder.append(chBuf, 0, read);
            }
            logger.log(Level.FINE, "Received strBuilder : " + strBuilder);
            logger.log(Level.INFO, "Received Inventory Software Metering summary details from agent.");
            String computer = request.getParameter("computer");
            String domain = request.getParameter("domain");
            String customerIdStr = request.getParameter("customerId");
            String remoteOfficeIDStr = request.getParameter("remoffId");
            String scanStatus = request.getParameter("scanstatus");
            String servletContext = request.getServletContext().getRealPath("");
            String requestURI = SecurityUtil.getNormalizedRequestURI(request);
            String contentType = (request.getContentType() == null) ? "" : request.getContentType();
            String actionToCall = request.getParameter("actionToCall");
            // A missing scanstatus parameter is recorded as "Success" in the access log.
            if (scanStatus == null) {
                scanStatus = "Success";
            }
            // Because && binds tighter than ||, each name is checked only when it is present, and
            // a failure of either one rejects the request.
            if (computer != null && FileUploadUtil.hasVulnerabilityInFileName(computer) || domain != null && FileUploadUtil.hasVulnerabilityInFileName(domain)) {
              logger.log(Level.WARNING, "InventorySWMeteringServlet : Going to reject the request: computer: {0} domain: {1}", new Object[]{computer, domain});
              response.sendError(javax.servlet.http.HttpServletResponse.SC_FORBIDDEN,"Request Refused");
            } else {
                Long customerId = null;
                boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
                // An empty or missing customerId falls back to the default customer only outside
                // MSP mode; under MSP it stays null and is queued as null. A non-numeric value
                // makes parseLong throw outside the inner try, so the outer catch just logs it and
                // no access log entry is made.
                if (customerIdStr != null && !customerIdStr.equals("")) {
                    customerId = Long.parseLong(customerIdStr);
                }
                else {
                    if (!isMSP) {
                        customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
                    }
                }
                String custName = CustomerInfoUtil.getInstance().getCustomerNameFromID(customerId);
                try {
                    Long remoteOfficeId = null;
                    // The remote office ID is optional, and an empty or missing value leaves it
                    // null.
                    if (remoteOfficeIDStr != null && !remoteOfficeIDStr.equals("")) {
                        remoteOfficeId = Long.parseLong(remoteOfficeIDStr);
                    }
                    logger.log(Level.INFO, "============= Software Metering Data population request ==============");
                    logger.log(Level.INFO, "                   Domain      : " + domain);
                    logger.log(Level.INFO, "                   Client      : " + computer);
                    logger.log(Level.INFO, "                   MSP         : " + isMSP);
                    logger.log(Level.INFO, "                   Customer ID : " + customerId);
                    logger.log(Level.INFO, "======================================================================");
                    String stringXML = strBuilder.toString();
                    DCQueueData qData = new DCQueueData();
                    qData.postTime = System.currentTimeMillis();
                    qData.queueData = stringXML;
                    // The queue file name joins computer, domain, customer ID and the current
                    // time. For example, computer PC1, domain CORP and customer 1 give
                    // PC1-CORP-1-<millis>.txt, and absent values appear as null.
                    qData.fileName = computer + "-" + domain + "-" + customerId + "-" + System.currentTimeMillis() + ".txt";
                    qData.customerID = customerId;
                    qData.remoteOfficeID = remoteOfficeId;
                    qData.servletContextPath = servletContext;
                    qData.requestURI = requestURI;
                    qData.contentType = contentType;
                    qData.isAgentQueue = true;
                    qData.operationValue = actionToCall;
                    // The body is only enqueued here, and the request returns without parsing it.
                    DCQueueHandler.addToQueue("inv-swm-data", qData);
                    logger.log(Level.INFO, "Added swm data to queue : " + qData.fileName);
                    InvUtil.doSWMAccessLogEntries(computer, domain, custName, scanStatus, "InvSWMAccessLog");
                } catch (
                        Exception ex) {
                    // The access log entry is also written when building or queuing the data
                    // fails, so a queuing error still leaves an audit record.
                    InvUtil.doSWMAccessLogEntries(computer, domain, custName, scanStatus, "InvSWMAccessLog");
                    logger.log(Level.SEVERE, "Exception occured while fetching details from agent request.." + ex);
                }
            }    

        }

        catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occured while fetching details from agent request.." + ex);
        }
        finally {
            // Close failures are ignored so they cannot replace the outcome that was already
            // logged.
            if(reader!=null) {
                try {
                    reader.close();
                } catch(Exception e){

                }
            }

        }
    }
}
