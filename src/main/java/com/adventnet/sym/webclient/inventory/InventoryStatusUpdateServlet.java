/*
 * Receives status posts from agents, reads the whole request body into a string, and hands it with
 * the request details to the inv-swm-data queue through DCQueueHandler as a DCQueueData record.
 * Query parameters pick one of three branches: statusFor equal to BlockExecutable, actionToCall
 * equal to 3, or any other request, which is queued as software uninstall status. Each branch
 * builds a queue file name from the computer and domain parameters and the current time, so those
 * two values are screened before any branch runs. The servlet keeps no per-request state in
 * fields, and its logger is shared by all requests.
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

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class InventoryStatusUpdateServlet extends HttpServlet {
    String className = InventoryStatusUpdateServlet.class.getName();
    /**
     * The Windows 11 branch logs to its own logger; every other branch, and the outer IOException
     * handler, write here.
     */
    Logger logger = Logger.getLogger("InventoryLog");

    /**
     * The body is always read first, even for the Windows 11 branch, which ignores it and builds
     * its payload from parameters. Only IOException is caught at this level, so a
     * NumberFormatException from a non-numeric customerId or remoffId propagates out of doPost to
     * the container.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) {
        Reader reader = null;
        try {
            int read = 0;
            // SYMClientUtil picks the character encoding and supplies the reader; the null passed
            // in is just the variable's current value, and the returned reader is the one closed
            // in the finally block.
            reader = SYMClientUtil.getInstance().getProperEncodedReader(request, reader);
            char[] chBuf = new char[500];
            StringBuilder strBuilder = new StringBuilder();
            // Reads in 500-character chunks until read returns -1; appending only the first read
            // characters keeps a short last chunk, say 120 characters, from carrying stale data
            // left in the buffer by the previous fill.
            while ((read = reader.read(chBuf)) > -1) {
                strBuilder.append(chBuf, 0, read);
            }

            logger.log(Level.FINE, "Received strBuilder : " + strBuilder);

            String computer = request.getParameter("computer");
            String domain = request.getParameter("domain");
            String customerIdStr = request.getParameter("customerId");
            String servletContext = request.getServletContext().getRealPath("");
            String requestURI = SecurityUtil.getNormalizedRequestURI(request);
            // An absent content type becomes an empty string so queue records never carry null
            // here; the Windows 11 branch sets application/json instead.
            String contentType = request.getContentType() == null ? "" : request.getContentType();
            String actionToCall = request.getParameter("actionToCall");

            // customerId stays null on an MSP setup when the parameter is missing or empty, and
            // the file names then contain the text null in its place, as in pc1-corp-null-
            // followed by the time.
            Long customerId = null;
            boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
            // A non-empty value wins even on a non-MSP setup; only a missing or empty value falls
            // back to the default customer.
            if (customerIdStr != null && !customerIdStr.equals("")) {
                customerId = Long.parseLong(customerIdStr);
            } else if (!isMSP) {
                customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
            }
            String remoteOfficeIDStr = request.getParameter("remoffId");

            // remoteOfficeId is optional and stays null unless remoffId is present and non-empty.
            Long remoteOfficeId = null;
            if (remoteOfficeIDStr != null && !remoteOfficeIDStr.equals("")) {
                remoteOfficeId = Long.parseLong(remoteOfficeIDStr);
            }

            String statusFor = request.getParameter("statusFor");

            // Because computer and domain go into the queue file name in every branch, either one
            // failing FileUploadUtil.hasVulnerabilityInFileName ends the request with 403 before
            // anything is queued; a null value skips the check.
            if ((computer != null && FileUploadUtil.hasVulnerabilityInFileName(computer))
                    || (domain != null && FileUploadUtil.hasVulnerabilityInFileName(domain))) {
                logger.log(Level.WARNING, "InventoryStatusUpdateServlet : Going to reject the request: computer: {0} domain: {1}", new Object[] { computer, domain });
                response.sendError(HttpServletResponse.SC_FORBIDDEN, "Request Refused");
                return;
            }

            // The match ignores case, so blockexecutable also takes this branch; the null and
            // isEmpty checks only guard the comparison.
            if (statusFor != null && !statusFor.isEmpty() && statusFor.equalsIgnoreCase("BlockExecutable")) {
                logger.log(Level.INFO, "Received Inventory Block Executable Status From Agent for the computer : {0}", computer);

                String stringXML = strBuilder.toString();
                DCQueueData qData = new DCQueueData();
                qData.servletContextPath = servletContext;
                qData.requestURI = requestURI;
                qData.contentType = contentType;
                qData.isAgentQueue = true;
                qData.operationValue = actionToCall;
                qData.postTime = System.currentTimeMillis();
                qData.queueData = stringXML;
                qData.queueDataType = 7;
                // The name joins computer, domain, customer id and the current millisecond time
                // with hyphens, so two posts from one machine in different milliseconds get
                // distinct names.
                qData.fileName = computer + "-" + domain + "-" + customerId + "-" + System.currentTimeMillis() + ".txt";
                qData.customerID = customerId;
                qData.remoteOfficeID = remoteOfficeId;
                // A queue failure is logged, and the agent gets an error response.
                try {
                    DCQueueHandler.addToQueue("inv-swm-data", qData);
                    logger.log(Level.INFO, "Added Block Exe status data to swm queue : " + qData.fileName);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while trying to add Block Exec status data to the queue", e);
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }
            } else if ("3".equals(actionToCall)) { // 3: Windows 11 processor compatibility data
                // This branch does not use the request body; it builds a JSON object from the
                // win11Processor and uniqueValue parameters plus the computer, domain and customer
                // fields.
                Logger win11Logger = Logger.getLogger("InvWin11CompatibilityLog");
                try {
                    JSONObject queueData = new JSONObject();
                    String win11Processor = request.getParameter("win11Processor");
                    String uniqueValue = request.getParameter("uniqueValue");
                    win11Logger.log(Level.INFO, "Win11 Processor Compatibility - Agent Data - Domain : {0}, Client : {1}, Customer ID : {2}, Unique Value : {3}, Win11 Processor : {4}",
                            new Object[] { domain, computer, customerId, uniqueValue, win11Processor });
                    queueData.put("COMPUTER_NAME", computer);
                    queueData.put("DOMAIN_NAME", domain);
                    queueData.put("CUSTOMER_ID", customerId);
                    queueData.put("UNIQUE_VALUE", uniqueValue);
                    queueData.put("WIN11_PROCESSOR", win11Processor);
                    DCQueueData qData = new DCQueueData();
                    qData.postTime = System.currentTimeMillis();
                    qData.queueData = queueData.toString();
                    qData.queueDataType = 9;
                    // Unlike the other two branches, this file name starts with inv-system- and
                    // leaves out the customer id.
                    qData.fileName = "inv-system-" + computer + "-" + domain + "-" + System.currentTimeMillis() + ".txt";
                    qData.customerID = customerId;
                    qData.remoteOfficeID = remoteOfficeId;
                    qData.servletContextPath = servletContext;
                    qData.requestURI = requestURI;
                    qData.contentType = "application/json";
                    qData.isAgentQueue = true;
                    // This is the only branch that marks its queue record as priority.
                    qData.priority = true;
                    qData.operationValue = actionToCall;

                    DCQueueHandler.addToQueue("inv-swm-data", qData);

                    win11Logger.log(Level.INFO, "Win11 Processor Compatibility - Added Inv system compatibility data to swm queue : {0}", qData.fileName);
                } catch (Exception e) {
                    // A failure here is only logged; unlike the BlockExecutable branch, no error
                    // status is sent, so the agent gets the default response.
                    win11Logger.log(Level.SEVERE, "Win11 Processor Compatibility - Exception occurred while fetching Inv System Compatibility details from agent post.. {0}", e);
                }
            } else {
                // Every request that is neither BlockExecutable nor action 3 ends up here and is
                // queued as uninstall status, with the raw body as its data.
                logger.log(Level.INFO, "Received Inventory Software Uninstall Status From Agent");
                String softwareId = request.getParameter("swID");
                request.getParameter("USID");
                request.getParameter("isUninstalled");
                try {

                    CustomerInfoUtil.getInstance().getCustomerNameFromID(customerId);
                    logger.log(Level.INFO, "============= Uninstall Status Update  Request ==============");
                    logger.log(Level.INFO, "                   Domain      : " + domain);
                    logger.log(Level.INFO, "                   Client      : " + computer);
                    logger.log(Level.INFO, "                   MSP         : " + isMSP);
                    logger.log(Level.INFO, "                   Customer ID : " + customerId);
                    logger.log(Level.INFO, "                   Software ID : " + softwareId);
                    logger.log(Level.INFO, "======================================================================");

                    String stringXML = strBuilder.toString();

                    DCQueueData qData = new DCQueueData();
                    qData.postTime = System.currentTimeMillis();
                    qData.queueData = stringXML;
                    qData.queueDataType = 6;
                    qData.fileName = computer + "-" + domain + "-" + customerId + "-" + System.currentTimeMillis() + ".txt";
                    qData.customerID = customerId;
                    qData.remoteOfficeID = remoteOfficeId;
                    qData.servletContextPath = servletContext;
                    qData.requestURI = requestURI;
                    qData.contentType = contentType;
                    qData.isAgentQueue = true;
                    qData.operationValue = actionToCall;

                    DCQueueHandler.addToQueue("inv-swm-data", qData);

                    logger.log(Level.INFO, "Added uninstall data to swm queue : {0}", qData.fileName);
                } catch (Exception ex) {
                    // A queuing failure is logged with the exception appended as text, so no stack
                    // trace is kept and no error status reaches the agent.
                    logger.log(Level.SEVERE, "Exception occured while fetching details from agent request.." + ex);
                }
            }

        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Exception occured while fetching details from agent request.." + ex);
        } finally {
            // The reader is closed whichever branch ran, including after the early 403 return; a
            // failure while closing is ignored.
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {

                }
            }
        }
    }
}
