/*
 * Accepts inventory posts from agents over HTTP POST, checks the request parameters and body size,
 * and then does one of two things. It either records a scan error that the agent reports in XML
 * agent parameters, or it routes the body into a processing queue chosen by the scanType,
 * jsonFormat, isUserSW, notify, remarks and prohReq parameters. Queued paths fill one DCQueueData
 * record, hand it with the body to DCQueueHandler, and update the client's InvClientScanStatus
 * row. The same record is then offered to the SDP queue when isSAS holds and to the integration
 * queues. Each request's values live only in doPost locals, and the body reader is closed in its
 * finally block.
 */
package com.adventnet.sym.webclient.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.json.Do2JsonConverter;
import com.adventnet.sym.server.admin.SDPSoMUtil;
import com.adventnet.sym.server.inventory.InvAuditPopulator;
import com.adventnet.sym.server.inventory.InvDBUtil;
import com.adventnet.sym.server.inventory.InvLogger;
import com.adventnet.sym.server.inventory.InvModernMgmtUtil;
import com.adventnet.sym.server.inventory.InvObject;
import com.adventnet.sym.server.inventory.InvUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.resource.ResourceDataProvider;
import com.me.dc.integration.factory.IntegratedAssetHandler;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.server.util.SecurityUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.common.FileUploadUtil;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * Apart from its constants, the class holds only fields set at construction: a class name string
 * and two loggers. Every per-request value stays local to doPost.
 */
public class InventoryServlet extends HttpServlet
{

    /**
     * Compared with the scanType parameter. Value "1" selects the full-scan branches, and in the
     * shared steps before branching it also records the full-scan received time.
     */
    public static final String FULL_SCAN = "1";
    /**
     * Value "0" of scanType selects the diff branches, including the user-specific diff, notify
     * diff and plain diff population.
     */
    public static final String DIFF_SCAN = "0";

    String className = InventoryServlet.class.getName();
    /**
     * The "InvSummaryLog" logger receives rejection warnings, scan-status update results, SDP
     * forwarding and integration messages. The separate invLog logger below traces each request's
     * branch and its details.
     */
    Logger logger = Logger.getLogger("InvSummaryLog");
    Logger invLog = Logger.getLogger("InventoryLog");

    /**
     * doPost returns early through sendError for refused requests: 501 for schedule-user actions,
     * 403 for unsafe names and 501 for oversized bodies. Any exception is caught by one of two
     * nested handlers, and each of them sends 500 only while the response is still uncommitted.
     * Paths that queue data or record an error end with no explicit status, so the container's
     * default applies.
     */
    @SuppressWarnings({"UnusedAssignment", "UseSpecificCatch", "ConvertToTryWithResources"})
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Stays null when the body is parsed as XML for actions 18 and 16. The finally block
        // closes it only when it was set.
        Reader reader = null;
        try {

            Element element = null;
            // actionToCall controls three things: the schedule-user gate for 7, 8 and 9, the XML
            // parsing for 16 and 18, and the operationValue copied into every queue record.
            String actionToCall = request.getParameter("actionToCall");
            if(actionToCall != null && (actionToCall.equals("7") || actionToCall.equals("8") || actionToCall.equals("9")))
            {
                // Reads the org-level cache flag INV_ALLOW_SCHEDULE_USER. A missing entry (null)
                // counts the same as false, so actions 7, 8 and 9 are refused with 501 unless the
                // flag is explicitly true.
                Boolean cacheValue = CacheAccess.getBooleanImpl().OrgCache.key("INV_ALLOW_SCHEDULE_USER").get();
                if(cacheValue == null || !cacheValue)
                {
                    // This local InvLogger named logger hides the class's logger field inside this
                    // block. initializeLogObject must run before the puts, and persistLog writes
                    // the collected entries.
                    InvLogger logger = InvLogger.getInstance().initializeLogObject();
                    logger.getLogObject().put("httpStatus","501 - Schedule User Specific Scan");
                    logger.getLogObject().put("request",request.getQueryString());
                    InvLogger.getInstance().persistLog();
                    response.sendError(501, "Request Refused - Schedule User Specific Scan");
                    return;
                }

            }

            // For actions 18 and 16 the body is parsed as an XML element through
            // SecurityRequestWrapper. The element is what the scanstatus error path and the
            // prohibited-software branch read. For every other action element stays null and the
            // body is read through the reader instead.
            if("18".equals(actionToCall) || "16".equals(actionToCall))
            {
                SecurityRequestWrapper securityRequestWrapper = SecurityRequestWrapper.getInstance(request);
                element = securityRequestWrapper.getXMLParameter("zoho-inputstream");
            }
            else
            {
                // The reader is null when passed in here; the helper returns a reader over the
                // request body using the request's encoding.
                reader = SYMClientUtil.getInstance().getProperEncodedReader(request, reader);
            }
            // The remote host string is used only for the trace log and the IP column of the
            // access log.
            String ipAddr = request.getRemoteHost();
            invLog.log(Level.INFO, "Received Inventory details from agent " + ipAddr);
            try {
                String computer = request.getParameter("computer");
                String domain = request.getParameter("domain");
                String error = request.getParameter("error");
                String scanStatus = request.getParameter("scanstatus");
                String customerIdStr = request.getParameter("customerId");
                String remoteOfficeIDStr = request.getParameter("remoffId");
                String auditID = request.getParameter("auditid");
                String uniqueValueQParam = request.getParameter("uniqueValue");
                String osPlatFormStr = request.getParameter("osPlatform");
                // Real filesystem path of the web application root, stored on each queue record as
                // servletContextPath.
                String servletContext = request.getServletContext().getRealPath("");
                String requestURI = SecurityUtil.getNormalizedRequestURI(request);
                // Defaults to the empty string so that queue records never carry a null content
                // type.
                String contentType = request.getContentType() == null ? "" : request.getContentType();

                Long customerId = null;

                // Refuses with 403 when computer, domain or auditID fail FileUploadUtil's
                // file-name check. Computer and domain are joined into the queue file names built
                // below, so they must not carry path characters. A null value skips the check for
                // that parameter.
                if ((computer != null && FileUploadUtil.hasVulnerabilityInFileName(computer)) || (domain != null && FileUploadUtil.hasVulnerabilityInFileName(domain)) || (auditID != null && FileUploadUtil.hasVulnerabilityInFileName(auditID))) {
                    logger.log(Level.WARNING, "InventoryServlet : Going to reject the request: computer: {0} domain: {1} auditID: {2}", new Object[]{computer, domain, auditID});
                    response.sendError(HttpServletResponse.SC_FORBIDDEN, "Request Refused");
                    return;
                }

                // Resolves the customer from the parameter when it is non-empty. Without it, a
                // non-MSP setup falls back to the default customer, while an MSP setup leaves
                // customerId null. A non-numeric value throws NumberFormatException, which the
                // inner catch turns into a 500.
                if (customerIdStr != null && !customerIdStr.equals("")) {
                    customerId = Long.parseLong(customerIdStr);
                } else {
                    boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
                    if (!isMSP) {
                        customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
                    }
                }
                Long remoteOfficeId = null;
                // An absent or empty remoffId leaves remoteOfficeId null, and that null is copied
                // as-is into every queue record.
                if (remoteOfficeIDStr != null && !remoteOfficeIDStr.equals("")) {
                    remoteOfficeId = Long.parseLong(remoteOfficeIDStr);
                }

                // Prefers the lowercase resourceid parameter and falls back to ResourceID. Unlike
                // customerId, only null counts as absent here.
                String resourceIDStr = ((request.getParameter("resourceid") == null) ? request.getParameter("ResourceID") : request.getParameter("resourceid"));
                Long resourceID = null;
                if (resourceIDStr != null) {
                    resourceID = Long.parseLong(resourceIDStr);
                }

                String isOnDemandStr = request.getParameter("isOnDemand");
                boolean priority = false;
                // Boolean.parseBoolean yields true only for "true" in any case. For example, "1"
                // or "yes" leave priority false, which later selects SCAN_STATUS 5 rather than 1.
                if (isOnDemandStr != null && !isOnDemandStr.equals("")) {
                    priority = Boolean.parseBoolean(isOnDemandStr);
                }

                // A Compression header equal to "yes", ignoring case, switches the queued file
                // name to a .gz suffix and marks the record compressed.
                String isCompressed = request.getHeader("Compression");
                request.getHeader("CheckSum");
                // The limit is 10 * 1024 * 1024 = 10,485,760 bytes. getContentLengthLong returns
                // -1 when the length is unknown, so such requests pass this check. Oversized posts
                // set a failed remark with status 0 when the resource is known, log a failure
                // entry and get 501.
                if(request.getContentLengthLong() > (10 * 1024 * 1024)){
                     if (resourceID != null) {
                         // Uses the three-argument updateScanStatus, which inserts a status row
                         // when none exists yet.
                         updateScanStatus(resourceID,"dc.inventory.remark.db.scanning_failed",0);
                     }
                     InvLogger logger = InvLogger.getInstance().initializeLogObject();
                     logger.getLogObject().put("resourceId",resourceID);
                     logger.getLogObject().put("scanStatus","Failure");
                     logger.getLogObject().put("httpStatus","501 - Size More than 10 MB Received");
                     InvLogger.getInstance().persistLog();
                     response.sendError(501, "Request Refused - Huge Data Received");
                    return;
                }

                // Created before branching because the SDP and integration steps after the branch
                // read it on every path. On the error and prohibited-software paths it keeps its
                // default field values apart from the file name.
                DCQueueData qData = new DCQueueData();
                long postTime = SyMUtil.getCurrentTimeInMillis();
                // Example: customerId 1, computer PC1, domain CORP and postTime 1000 give
                // "1-PC1-CORP-1000.txt" here and "PC1-CORP-1-1000.txt" for SDP. A null customerId
                // appears as the text "null".
                qData.fileName = customerId + "-" + computer + "-" + domain + "-" + postTime + ".txt";
                String sdpFileName = computer + "-" + domain + "-" + customerId + "-" + postTime + ".txt";
                if(isCompressed != null && !isCompressed.isEmpty() && isCompressed.equalsIgnoreCase("yes")){
                    qData.isCompressed = true;
                    qData.fileName = customerId + "-" + computer + "-" + domain + "-" + postTime + ".gz";
                }

                // Any scanstatus value selects the agent error path. Here the parameters come from
                // the XML element, not the body reader, and nothing is added to DCQueueHandler.
                if (scanStatus != null)
                {
                    // Each AgentParams entry is a PARAM_NAME and PARAM_VALUE pair collected into a
                    // sorted map. If a name repeats, the last value wins.
                    JSONObject agentParamsJSON = InvUtil.convertElementToJSON(element, "AgentParams");
                    JSONArray agentParamsArray = agentParamsJSON.getJSONArray("AgentParams");
                    Iterator i = agentParamsArray.iterator();
                    TreeMap errMap = new TreeMap();
                    while(i.hasNext())
                    {
                        JSONObject jsonObject = (JSONObject) i.next();
                        String paramName = (String) jsonObject.get("PARAM_NAME");
                        String paramValue = (String) jsonObject.get("PARAM_VALUE");
                        errMap.put(paramName, paramValue);
                    }
                    // The agent's values replace the computer, domain, error and customer values
                    // taken from the query string. A missing parameter becomes null.
                    computer = (String) errMap.get("COMPUTER_NAME");
                    domain = (String) errMap.get("DOMAIN_NETBIOS_NAME");
                    error = (String) errMap.get("REMARKS");
                    String errorCode = (String) errMap.get("ERROR_CODE");
                    String remarksEn = (String) errMap.get("REMARKS_EN");
                    customerIdStr = (String) errMap.get("CUSTOMER_ID");
                    String resIDStr = (String) errMap.get("RESOURCE_ID");
                    String uniqueValue = (String) errMap.get("UNIQUE_VALUE");

                    // The unique value is resolved in order: first the UNIQUE_VALUE agent
                    // parameter, then the uniqueValue query parameter, and finally a lookup by the
                    // resourceID parsed earlier.
                    if(uniqueValue == null && uniqueValueQParam != null )
                    {
                        uniqueValue = uniqueValueQParam;
                    }
                    if(uniqueValue == null)
                    {
                        uniqueValue = ResourceDataProvider.getResourceUniqueValue(resourceID);
                    }
                    // The resolved value is written back so that populateInvErrorCode sees it both
                    // as an argument and inside the map.
                    errMap.put("UNIQUE_VALUE", uniqueValue);
                    if(osPlatFormStr != null)
                    {
                        // Stored as an Integer. A non-numeric osPlatform throws
                        // NumberFormatException and ends in the inner catch with a 500.
                        errMap.put("OS_PLATFORM", Integer.parseInt(osPlatFormStr));
                    }

                        Long resID = null;
                        // Reset so that only the CUSTOMER_ID agent parameter counts on this path.
                        // The customer resolved from the query string or the default is discarded,
                        // and an empty value leaves null.
                        customerId = null;
                        if (customerIdStr != null && !customerIdStr.equalsIgnoreCase(""))
                        {
                            customerId = Long.parseLong(customerIdStr);
                        }
                        if (resIDStr != null && !resIDStr.equalsIgnoreCase(""))
                        {
                            resID = Long.parseLong(resIDStr);
                        }
                        invLog.log(Level.INFO, "ErrorCode : {0}, Remarks : {1}", new Object[]
                                   {
                            errorCode, error});
                        InvUtil utilObj = new InvUtil();
                        // Receives both the extracted fields and the whole parameter map,
                        // including UNIQUE_VALUE and any OS_PLATFORM added above.
                        utilObj.populateInvErrorCode(computer, domain, error, remarksEn, errorCode, customerId, resID,uniqueValue,errMap);

                    invLog.log(Level.INFO, "=============ASSET LOCK REQUEST==============");
                    invLog.log(Level.INFO, "Domain  : " + domain);
                    invLog.log(Level.INFO, "Client  : " + computer);
                    invLog.log(Level.INFO, "ASSET SCANNING IS LOCKED!!");
                    invLog.log(Level.INFO, "=============================================");
                    // Passing true writes "YES" into the locked column of the access log line.
                    doAccessLogEntries(ipAddr, computer, domain, "NA", true);
                    // An AUDIT_ID agent parameter overrides the auditid query parameter.
                    if(errMap.containsKey("AUDIT_ID"))
                    {
                        auditID = (String)errMap.get("AUDIT_ID");
                    }
                    // The audit relation is touched only when the agent sent RESOURCE_ID and the
                    // audit id is numeric and not "0". For example, "42" passes, while "0", "",
                    // "-1" and "1.5" are skipped because StringUtils.isNumeric accepts digits
                    // only.
                    if (resID != null && auditID != null && !auditID.equals("0") && StringUtils.isNumeric(auditID))
                    {
                        Long auditId = Long.parseLong(auditID);
                        // The relation is written only if the audit id already exists in the
                        // database, so unknown ids are ignored without error.
                        if (InvAuditPopulator.isAuditIDPresentInDB(auditId))
                        {
                            InvAuditPopulator.updateAuditToComputerRel(Long.parseLong(auditID), resID, new Integer(0));
                        }
                    }
                }
                else
                {
                    String swName = request.getParameter("sw");
                    String swVer = request.getParameter("swver");
                    String remarks = request.getParameter("remarks");
                    String swnotify = request.getParameter("notify");
                    String hwnotify = request.getParameter("hwNotify");
                    String hwSwnotify = request.getParameter("hwSwNotify");
                    String prohReq = request.getParameter("prohReq");
                    String isUserSW = request.getParameter("isUserSW");
                    String scanType = request.getParameter("scanType");
                    String jsonFormat = request.getParameter("jsonFormat");
                    String metroAppScanStatus = request.getParameter("MetroAppScanResult");

                    // Reduces the three notify flags to one event name, or null when none are
                    // present. That result decides the notify branches and the queue data type
                    // offsets.
                    String notifyEvent = isNotify(swnotify, hwnotify, hwSwnotify);

                    // Runs before branching, so the time is recorded for every full scan,
                    // whichever branch then handles it.
                    if(scanType != null && scanType.equals(FULL_SCAN)) {
                        InvDBUtil.updateFullScanReceivedTime(resourceID, postTime);
                    }

                    // Acts only when scanType is present. "0" clears the stored Metro app scan
                    // status, "-1" stores -1, and any other value is ignored.
                    if(scanType != null && (metroAppScanStatus != null)) {
                        if("0".equalsIgnoreCase(metroAppScanStatus)) {
                            InvDBUtil.removeMetroAppScanStatus(resourceID);
                        } else if("-1".equalsIgnoreCase(metroAppScanStatus)) {
                            InvDBUtil.populateMetroAppScanStatus(resourceID, Integer.parseInt(metroAppScanStatus));
                        }
                    }

                    // When the server started this scan, the resource is taken off that list and
                    // the MDM device scan is not started afterwards. A null answer counts as not
                    // server-initiated.
                    Boolean isScanInitiatedByServer = InvModernMgmtUtil.isInvScanInitiatedByServer(resourceID);
                    boolean isMDMScanRequired = true;
                    if(isScanInitiatedByServer != null && isScanInitiatedByServer) {
                        isMDMScanRequired = false;
                        ArrayList<Long> resourceList = new ArrayList();
                        resourceList.add(resourceID);
                        InvModernMgmtUtil.removeFromInvScanByServerList(resourceList);
                    }
                    // The branches are tested top-down and the first match wins. For example,
                    // isUserSW=1, scanType=1 and jsonFormat=0 together with a notify flag lands
                    // here, not in the full XML notify branch below. isUserSW accepts "1" or
                    // "true" in any case.
                    if (isUserSW != null && (isUserSW.equalsIgnoreCase("1") || isUserSW.equalsIgnoreCase("true")) && scanType != null && scanType.equals(FULL_SCAN) && jsonFormat != null && jsonFormat.equals("0"))   //User Specific full xml
                    {
                        invLog.log(Level.INFO, "============= USER SPECIFIC SOFTWARE DATA ==============");
                        invLog.log(Level.INFO, "Domain  : " + domain);
                        invLog.log(Level.INFO, "Client  : " + computer);
                        invLog.log(Level.INFO, "========================================================");
                        InvUtil invUtil = new InvUtil();
                        // Without existing inventory or after a failed scan, a full on-demand scan
                        // is requested instead. The method then returns without queueing and skips
                        // the SDP and integration steps.
                        if(!invUtil.checkIfInventoryDataPresent(resourceID))
                        {
                            invLog.log(Level.INFO, "Initiating on demand scan as the computer details are either absent or scan status is failed for the resourceID :"+resourceID);
                            invUtil.initiateOnDemandFullScan(resourceID,domain,customerId,auditID);
                            return;
                        }
                        // This branch uses a fixed type 2. The other branches use fixed 3 or
                        // derive their type from a notify event.
                        qData.queueDataType = 2;
                        qData.postTime = System.currentTimeMillis();
                        qData.customerID = customerId;
                        qData.remoteOfficeID = remoteOfficeId;
                        qData.priority = priority;
                        if(resourceID != null) {
                            // Lets the queue link the record to the resource through REFERENCE_ID.
                            // When resourceID is null no mapping is attached.
                            Map<String, Object> priorityTableMapping = new Hashtable<String, Object>();
                            priorityTableMapping.put("REFERENCE_ID", resourceID);
                            qData.priorityQRefTableData = priorityTableMapping;
                        }
                        qData.isAgentQueue =true;
                        qData.servletContextPath =servletContext;
                        qData.requestURI =requestURI;
                        qData.contentType = contentType;
                        qData.operationValue = actionToCall;
                        // Hands the body reader to the "inv-data" queue together with the record.
                        // The scan status is updated only after the add returns without throwing.
                        DCQueueHandler.addToQueue("inv-data", qData, reader);
                        // The two-argument overload updates an existing InvClientScanStatus row
                        // only. priority chooses status 1, and otherwise status 5 is used.
                        updateScanStatus(resourceID, priority);

                        invLog.log(Level.INFO, "Added User Specific Software data to queue..");
                        doAccessLogEntries(ipAddr, (computer + " - USS"), domain, "NA", false);
                        if(isMDMScanRequired) {
                            // Starts an MDM device scan for this one resource with -1L as the last
                            // argument, unless the server had started this scan.
                            InvModernMgmtUtil.initiateMDMDevicesScan(Arrays.asList(resourceID),customerId, -1L);
                        }
                    }
                    else if (isUserSW != null && (isUserSW.equalsIgnoreCase("1") || isUserSW.equalsIgnoreCase("true")) && scanType != null && scanType.equals(DIFF_SCAN))   //User Specific diff xml
                    {
                        invLog.log(Level.INFO, "============= DIFF USER SPECIFIC {0} DATA ==============", (notifyEvent != null ? notifyEvent+" NOTIFY" : "GENERAL"));
                        invLog.log(Level.INFO, "Domain  : " + domain);
                        invLog.log(Level.INFO, "Client  : " + computer);
                        invLog.log(Level.INFO, "========================================================");
                        InvUtil invUtil = new InvUtil();
                        if(!invUtil.checkIfInventoryDataPresent(resourceID))
                        {
                            invLog.log(Level.INFO, "Initiating on demand scan as the computer details are either absent or scan status is failed for the resourceID :"+resourceID);
                            invUtil.initiateOnDemandFullScan(resourceID,domain,customerId,auditID);
                            return;
                        }
                        // The type comes from the notify event with base 5. With no notify flags
                        // notifyEvent is null, and the mapping is left to InvObject.
                        qData.queueDataType = InvObject.getQueueDataType(notifyEvent, 5);
                        qData.postTime = System.currentTimeMillis();
                        qData.customerID = customerId;
                        qData.remoteOfficeID = remoteOfficeId;
                        qData.priority = priority;
                        if(resourceID != null) {
                            Map<String, Object> priorityTableMapping = new Hashtable<String, Object>();
                            priorityTableMapping.put("REFERENCE_ID", resourceID);
                            qData.priorityQRefTableData = priorityTableMapping;
                        }
                        qData.isAgentQueue =true;
                        qData.servletContextPath =servletContext;
                        qData.requestURI =requestURI;
                        qData.contentType = contentType;
                        qData.operationValue = actionToCall;
                        DCQueueHandler.addToQueue("inv-data", qData, reader);
                        updateScanStatus(resourceID, priority);

                        invLog.log(Level.INFO, "Added Diff User Specific Software data to queue..");
                        doAccessLogEntries(ipAddr, (computer + " - USS"), domain, "NA", false);
                        if(isMDMScanRequired) {
                            InvModernMgmtUtil.initiateMDMDevicesScan(Arrays.asList(resourceID),customerId, -1L);
                        }
                    }
                    else if (remarks != null)   //Software Uninstallation remarks
                    {
                        // Only "true", in any case, marks the software as uninstalled. The raw
                        // parameter string is still what goes into the IS_UNINSTALLED agent
                        // parameter row.
                        String isUninstalled = request.getParameter("isuninstalled");
                        boolean bUninstalled = false;
                        if(isUninstalled.equalsIgnoreCase("true"))
                        {
                            bUninstalled = true;
                        }

                        invLog.log(Level.INFO, "=============SOFTWARE UNINSTALL UPDATE REQUEST==============");
                        invLog.log(Level.INFO, "Domain  : " + domain);
                        invLog.log(Level.INFO, "Client  : " + computer);
                        invLog.log(Level.INFO, "SW Name : " + swName);
                        invLog.log(Level.INFO, "SW Ver  : " + swVer);
                        invLog.log(Level.INFO, "Remarks : " + remarks);
                        invLog.log(Level.INFO, "Uninstalled : " + bUninstalled);
                        invLog.log(Level.INFO, "============================================================");
                        doAccessLogEntries(ipAddr, computer, domain, "0", false);


                        InvUtil utilObj = new InvUtil();
                        // The body is read fully into memory and parsed into a DataObject.
                        // Software name, version and uninstall flag are then appended to it as
                        // agent parameter rows before it is serialised.
                        DataObject updateDO = InvUtil.convertInventoryXMLtoDataObject(getContent(reader).toString());

                        utilObj.addAgentParamRow(updateDO, "SOFTWARE_NAME", swName);
                        utilObj.addAgentParamRow(updateDO, "SOFTWARE_VERSION", swVer);
                        utilObj.addAgentParamRow(updateDO, "IS_UNINSTALLED", isUninstalled);

                        qData.postTime = System.currentTimeMillis();
                        // Fixed type 8. This branch attaches no priority or extension maps, does
                        // not update the scan status and starts no MDM scan.
                        qData.queueDataType = 8;
                        qData.customerID = customerId;
                        qData.remoteOfficeID = remoteOfficeId;
                        qData.priority = priority;
                        qData.isAgentQueue =true;
                        qData.servletContextPath =servletContext;
                        qData.requestURI =requestURI;
                        qData.contentType = "application/json";
                        qData.operationValue = actionToCall;
                        // The "inv-swm-data" queue receives a JSON string rather than the body
                        // reader, which is why contentType is forced to application/json above.
                        DCQueueHandler.addToQueue("inv-swm-data", qData, Do2JsonConverter.getJsonString(updateDO).toString());
                        invLog.log(Level.FINE, "Added Prohibited Software Uninstallation status to the InvSWM Queue");
                    } else if (notifyEvent != null && scanType != null && scanType.equals(DIFF_SCAN) && jsonFormat != null && jsonFormat.equals("1")) {
                        invLog.log(Level.INFO, "=============DIFF ADD / REMOVE {0} NOTIFY==============", notifyEvent);
                        invLog.log(Level.INFO, "Domain   : " + domain);
                        invLog.log(Level.INFO, "Client   : " + computer);
                        invLog.log(Level.INFO, "Audit ID : " + auditID);
                        invLog.log(Level.INFO, "============================================================");
                        InvUtil invUtil = new InvUtil();
                        if(!invUtil.checkIfInventoryDataPresent(resourceID))
                        {
                            invLog.log(Level.INFO, "Initiating on demand scan as the computer details are either absent or scan status is failed for the resourceID :"+resourceID);
                            invUtil.initiateOnDemandFullScan(resourceID,domain,customerId,auditID);
                            return;
                        }
                        // Base 4 combined with the notify event. The extension map carries
                        // RESOURCE_ID and AUDIT_ID for the queue's extension table.
                        qData.queueDataType = InvObject.getQueueDataType(notifyEvent, 4);
                        qData.postTime = System.currentTimeMillis();
                        qData.customerID = customerId;
                        qData.remoteOfficeID = remoteOfficeId;
                        qData.priority = priority;
                        if (resourceID != null) {
                            Map<String, Object> mappingTable = new Hashtable<String, Object>();
                            mappingTable.put("RESOURCE_ID", resourceID);
                            mappingTable.put("AUDIT_ID",auditID);
                            qData.queueExtnTableData = mappingTable;
                            Map<String, Object> priorityTableMapping = new Hashtable<String, Object>();
                            priorityTableMapping.put("REFERENCE_ID", resourceID);
                            qData.priorityQRefTableData = priorityTableMapping;
                        }
                        qData.isAgentQueue =true;
                        qData.servletContextPath =servletContext;
                        qData.requestURI =requestURI;
                        qData.contentType = contentType;
                        qData.operationValue = actionToCall;
                        DCQueueHandler.addToQueue("inv-data", qData, reader);
                        updateScanStatus(resourceID, priority);
                        invLog.log(Level.INFO, "Added Add/Remove program notification data to queue..");
                        doAccessLogEntries(ipAddr, computer, domain, auditID, false);
                        if(isMDMScanRequired) {
                            InvModernMgmtUtil.initiateMDMDevicesScan(Arrays.asList(resourceID),customerId, -1L);
                        }
                    } else if (notifyEvent != null && scanType != null && scanType.equals(FULL_SCAN) && jsonFormat != null && jsonFormat.equals("0"))    //Full Xml Notification Data
                    {
                        invLog.log(Level.INFO, "=============FULL XML {0} NOTIFY DATA==============", notifyEvent);
                        invLog.log(Level.INFO, "Domain   : " + domain);
                        invLog.log(Level.INFO, "Client   : " + computer);
                        invLog.log(Level.INFO, "Audit ID : " + auditID);
                        invLog.log(Level.INFO, "============================================================");
                        // Base 1 combined with the notify event. addDataToSDPQueue maps types 1,
                        // 11, 12 and 13 the same way.
                        qData.queueDataType = InvObject.getQueueDataType(notifyEvent, 1);
                        qData.postTime = System.currentTimeMillis();
                        qData.customerID = customerId;
                        qData.remoteOfficeID = remoteOfficeId;
                        qData.priority = priority;
                        if(resourceID != null) {
                            Map<String, Object> mappingTable = new Hashtable<String, Object>();
                            mappingTable.put("RESOURCE_ID", resourceID);
                            mappingTable.put("AUDIT_ID",auditID);
                            qData.queueExtnTableData = mappingTable;
                            Map<String, Object> priorityTableMapping = new Hashtable<String, Object>();
                            priorityTableMapping.put("REFERENCE_ID", resourceID);
                            qData.priorityQRefTableData = priorityTableMapping;
                        }
                        qData.isAgentQueue =true;
                        qData.servletContextPath =servletContext;
                        qData.requestURI =requestURI;
                        qData.contentType = contentType;
                        qData.operationValue = actionToCall;
                        DCQueueHandler.addToQueue("inv-data", qData, reader);
                        // jsonFormat is already "0" on entry to this branch, so the scan status is
                        // updated whenever this branch runs.
                        if(jsonFormat != null && jsonFormat.equals("0")) {
                            updateScanStatus(resourceID, priority);
                        }
                        invLog.log(Level.INFO, "Added Add/Remove program notification data to queue..");
                        doAccessLogEntries(ipAddr, computer, domain, auditID, false);
                        if(isMDMScanRequired) {
                            InvModernMgmtUtil.initiateMDMDevicesScan(Arrays.asList(resourceID),customerId, -1L);
                        }
                    } else if (scanType != null && scanType.equals(DIFF_SCAN))  //Diff xml Populate Inv Data
                    {
                        invLog.log(Level.INFO, "=============DIFF DATA POPULATION==============");
                        invLog.log(Level.INFO, "Domain   : " + domain);
                        invLog.log(Level.INFO, "Client   : " + computer);
                        invLog.log(Level.INFO, "Audit ID : " + auditID);
                        invLog.log(Level.INFO, "============================================================");
                        InvUtil invUtil = new InvUtil();
                        if(!invUtil.checkIfInventoryDataPresent(resourceID))
                        {
                            invLog.log(Level.INFO, "Initiating on demand scan as the computer details are either absent or scan status is failed for the resourceID :"+resourceID);
                            invUtil.initiateOnDemandFullScan(resourceID,domain,customerId,auditID);
                            return;
                        }
                        // Fixed type 3. SDP forwarding maps it to sdpScanType 3 with the "DIFF-"
                        // prefix.
                        qData.queueDataType = 3;
                        qData.postTime = System.currentTimeMillis();
                        qData.customerID = customerId;
                        qData.remoteOfficeID = remoteOfficeId;
                        qData.priority = priority;
                        if(resourceID != null) {
                            Map<String, Object> mappingTable = new Hashtable<String, Object>();
                            mappingTable.put("RESOURCE_ID", resourceID);
                            mappingTable.put("AUDIT_ID",auditID);
                            qData.queueExtnTableData = mappingTable;
                            Map<String, Object> priorityTableMapping = new Hashtable<String, Object>();
                            priorityTableMapping.put("REFERENCE_ID", resourceID);
                            qData.priorityQRefTableData = priorityTableMapping;
                        }
                        qData.isAgentQueue =true;
                        qData.servletContextPath =servletContext;
                        qData.requestURI =requestURI;
                        qData.contentType = contentType;
                        qData.operationValue = actionToCall;
                        DCQueueHandler.addToQueue("inv-data", qData, reader);
                        updateScanStatus(resourceID, priority);
                        invLog.log(Level.INFO, "Added Diff data population data to queue..");
                        doAccessLogEntries(ipAddr, computer, domain, auditID, false);
                        if(isMDMScanRequired) {
                            InvModernMgmtUtil.initiateMDMDevicesScan(Arrays.asList(resourceID),customerId, -1L);
                        }
                    } else if (scanType != null && scanType.equals(FULL_SCAN) && jsonFormat != null && jsonFormat.equals("1")) {
                        invLog.log(Level.INFO, "=============FULL JSON {0} DATA==============", (notifyEvent != null ? notifyEvent+" NOTIFY" : "GENERAL"));
                        invLog.log(Level.INFO, "Domain   : " + domain);
                        invLog.log(Level.INFO, "Client   : " + computer);
                        invLog.log(Level.INFO, "Audit ID : " + auditID);
                        invLog.log(Level.INFO, "============================================================");
                        qData.queueDataType = InvObject.getQueueDataType(notifyEvent, 6);
                        qData.postTime = System.currentTimeMillis();
                        qData.customerID = customerId;
                        qData.remoteOfficeID = remoteOfficeId;
                        qData.priority = priority;
                        if(resourceID != null) {
                            Map<String, Object> mappingTable = new Hashtable<String, Object>();
                            mappingTable.put("RESOURCE_ID", resourceID);
                            mappingTable.put("AUDIT_ID",auditID);
                            qData.queueExtnTableData = mappingTable;
                            Map<String, Object> priorityTableMapping = new Hashtable<String, Object>();
                            priorityTableMapping.put("REFERENCE_ID", resourceID);
                            qData.priorityQRefTableData = priorityTableMapping;
                        }
                        qData.isAgentQueue =true;
                        qData.servletContextPath =servletContext;
                        qData.requestURI =requestURI;
                        qData.contentType = contentType;
                        qData.operationValue = actionToCall;
                        DCQueueHandler.addToQueue("inv-data", qData, reader);
                        updateScanStatus(resourceID, priority);
                        invLog.log(Level.INFO, "Added Full JSON data population data to queue..");
                        doAccessLogEntries(ipAddr, computer, domain, auditID, false);
                        if(isMDMScanRequired) {
                            InvModernMgmtUtil.initiateMDMDevicesScan(Arrays.asList(resourceID),customerId, -1L);
                        }
                    } else if (prohReq != null)    //Prohibited Software Approval Request
                    {
                        invLog.log(Level.INFO, "=============INVENTORY PROHIBITED SOFTWARE APPROVAL REQUEST==============");
                        invLog.log(Level.INFO, "Domain   : " + domain);
                        invLog.log(Level.INFO, "Client   : " + computer);
                        invLog.log(Level.INFO, "=========================================================================");
                        invLog.log(Level.INFO, "prohibited software approval request is going to be processed");
                        doAccessLogEntries(ipAddr, computer, domain, "0", false);
                        InvUtil util = new InvUtil();
                        util.prohibitedSoftwareRequest(element);
                    } else                      //Populate Inv Data
                    {
                        invLog.log(Level.INFO, "=============INVENTORY DATA-POPULATION REQUEST==============");
                        invLog.log(Level.INFO, "Domain   : " + domain);
                        invLog.log(Level.INFO, "Client   : " + computer);
                        invLog.log(Level.INFO, "Audit ID : " + auditID);
                        invLog.log(Level.INFO, "============================================================");
                        qData.postTime = System.currentTimeMillis();
                        qData.customerID = customerId;
                        qData.remoteOfficeID = remoteOfficeId;
                        qData.priority = priority;
                        if(resourceID != null) {
                            Map<String, Object> mappingTable = new Hashtable<String, Object>();
                            mappingTable.put("RESOURCE_ID", resourceID);
                            mappingTable.put("AUDIT_ID",auditID);
                            qData.queueExtnTableData = mappingTable;
                            Map<String, Object> priorityTableMapping = new Hashtable<String, Object>();
                            priorityTableMapping.put("REFERENCE_ID", resourceID);
                            qData.priorityQRefTableData = priorityTableMapping;
                        }
                        qData.isAgentQueue =true;
                        qData.servletContextPath =servletContext;
                        qData.requestURI =requestURI;
                        qData.contentType = contentType;
                        qData.operationValue = actionToCall;
                        DCQueueHandler.addToQueue("inv-data", qData, reader);
                        updateScanStatus(resourceID, priority);
                        invLog.log(Level.INFO, "Added inventory population data to queue..");
                        doAccessLogEntries(ipAddr, computer, domain, auditID, false);
                        if(isMDMScanRequired) {
                            InvModernMgmtUtil.initiateMDMDevicesScan(Arrays.asList(resourceID),customerId, -1L);
                        }
                    }
                }
                // Forwards to the SDP inventory queue only when isSAS holds, using the SDP-ordered
                // file name built earlier.
                if(CustomerInfoUtil.getInstance().isSAS()) {
                    addDataToSDPQueue(qData, sdpFileName, resourceID);
                }

                    // Runs for every path that gets this far, including the error-report,
                    // uninstall-remarks and prohibited-software paths. It passes the resource id,
                    // computer, domain and customer, each of which may be null, in a HashMap.
                    Map additionalParams = new HashMap();
                    additionalParams.put("resourceID",resourceID);
                    additionalParams.put("resourceName",computer);
                    additionalParams.put("domainName",domain);
                    additionalParams.put("customerID",customerId);
                    addToIntegrationQueues(qData, additionalParams);
            } catch (Exception excep) {
                invLog.log(Level.SEVERE, "Exception occurred while converting InputSource to DataObject. ", excep);
                if (!response.isCommitted()) {
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }
            }
      } catch (Exception ex) {
            // Handles failures raised before the inner try, such as the cache lookup, XML parsing
            // or creating the reader.
            invLog.log(Level.WARNING, "Exception occurred while updating ", ex);
            if (!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
      } finally {
            // Runs on every exit once the reader was set, including the early returns for refusals
            // and on-demand scans.
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ex) {
                    invLog.log(Level.WARNING, "Exception occurred while closing reader.. ", ex);
                }
            }
      }


    }

    /**
     * Only null-ness is tested, so any value, even "0", counts as a request. HWSW takes precedence
     * over SW, and SW over HW. For example, notify=1 with hwNotify=1 gives "SW".
     */
    private String isNotify(String swNotify,String hwNotify, String hwSwNotify)
    {
        if(hwSwNotify != null) {
            return "HWSW";
        }
        if(swNotify != null) {
            return "SW";
        }
        if(hwNotify != null) {
            return "HW";
        }
        return null;
    }

    /**
     * Logs the record's type and then delegates the record and additional parameters to
     * IntegratedAssetHandler.
     */
    private void addToIntegrationQueues(DCQueueData qData,Map additionalParams){
        logger.log(Level.INFO, "addToIntegrationQueues() :::: queueDataType : {0}",new Object[]{qData.queueDataType});
        IntegratedAssetHandler.getInstance().addToIntegrationQueues(qData,additionalParams);
    }

    /**
     * Builds one padded access-log line of computer, domain, IP, id and locked flag. Each pad is a
     * base width minus the field's length plus a gap. For example, computer "PC1" gets 8 - 3 + 12
     * = 17 spaces. A field longer than base plus gap yields a negative count, so no spaces are
     * added and the next field abuts it. Any exception, such as a null field's length call, is
     * logged, and the request goes on.
     */
    private void doAccessLogEntries(String ip,String comp, String domain, String id, boolean isLocked){
        try{
            int len1 = 6;
            int len2 = 8;
            int len3 = 6;
            int len4 = 8;
            int gaplen1 = 12;
            int gaplen2 = 6;
            String printstr = comp;
            printstr = fillgaps(printstr, (len2-comp.length()+gaplen1));
            printstr += domain;
            printstr = fillgaps(printstr, (len3-domain.length()+gaplen1));
            printstr += ip;
            printstr = fillgaps(printstr, (len1-ip.length()+gaplen1));
            printstr += id;
            printstr = fillgaps(printstr, (len4-id.length()+gaplen2));
            if(isLocked){
                printstr += "YES";
            }
            else{
                printstr += "--";
            }
            // Logger.getLogger returns the same named "InvAccessLog" instance on each call, so
            // fetching it per call does not create new loggers.
            Logger accesslog = Logger.getLogger("InvAccessLog");
            accesslog.log(Level.INFO, printstr);
        }catch(Exception ex){
             invLog.log(Level.WARNING, "Exception occurred while entering access log entries ", ex);
        }
    }

    /**
     * Appends gaplen single spaces to the string. A gaplen of zero or below leaves the string
     * unchanged.
     */
    private String fillgaps(String strVal,int gaplen){
        try{
        for(int i=0;i<gaplen;i++){
            strVal += " ";
        }
        }catch(Exception ex){
             invLog.log(Level.WARNING, "Exception occurred while filling gaps for access logs.. ", ex);
        }
        return strVal;
    }

    /**
     * Reads in 500-character chunks until read returns -1, appending only the count actually read.
     * Any read failure is logged and rethrown, so the caller's catch sends 500.
     */
    private StringBuilder getContent(Reader reader) throws Exception {
        StringBuilder strBuilder = new StringBuilder();
        try {
            int read = 0;
            char[] chBuf = new char[500];
            while ((read = reader.read(chBuf)) > -1) {
                strBuilder.append(chBuf, 0, read);
            }

        } catch (Exception e) {
            invLog.log(Level.WARNING, "Exception occurred while fetching content for queue.. ", e);
            throw e;
        }
        return strBuilder;
    }

    /**
     * Only updates rows matching the resource id, so nothing is written when no
     * InvClientScanStatus row exists. It sets status 1 for on-demand requests and 5 otherwise,
     * along with the queued-remark key, its English text and the current time. Failures are logged
     * and swallowed, so the data already queued stays queued.
     */
    private void updateScanStatus(long resId, boolean priority) {
        try {
            Column col = Column.getColumn("InvClientScanStatus", "RESOURCE_ID");
            Criteria crit = new Criteria(col, resId, QueryConstants.EQUAL);
            invLog.log(Level.FINE, "Criteria formed : " + crit);
            UpdateQuery uQuery = new UpdateQueryImpl("InvClientScanStatus");
            uQuery.setCriteria(crit);
            if (!priority) {
                uQuery.setUpdateColumn("SCAN_STATUS", 5);
            } else {
                uQuery.setUpdateColumn("SCAN_STATUS", 1);
            }
            uQuery.setUpdateColumn("REMARKS", "dc.inventory.remark.db.Inv_data_in_Queue");
            uQuery.setUpdateColumn("REMARKS_EN", I18NUtil.transformRemarksInEnglish("dc.inventory.remark.db.Inv_data_in_Queue", null));
            uQuery.setUpdateColumn("DB_UPDATED_TIME", System.currentTimeMillis());
            SyMUtil.getPersistence().update(uQuery);
            logger.log(Level.INFO, "InvClientScanStatus for ResId : {0} (Priotity : {1}) is updated to InProgress", new Object[]{resId, priority});
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while updating InvClientScanStatus for resId {0} {1}", new Object[]{resId, ex});
        }

    }

    /**
     * Acts only in one of the three SDP integration modes. In bundled integration it also requires
     * asset posting to be enabled and the resource to be approved in SDP, and otherwise it logs
     * and returns. The record's queueDataType is then mapped to an SDP scan type, and nothing is
     * queued when that type stays 0.
     */
    public void addDataToSDPQueue(DCQueueData dcQData, String sdpFileName, Long resourceId) throws Exception
    {
        boolean onPremIntegration = SolutionUtil.getInstance().getIntegrationParams("ONPREM_INTEG");
        if((SolutionUtil.getInstance().isSDPODIntegrationMode() || onPremIntegration || SolutionUtil.getInstance().isSDPOnPremIntegratioMode()))
        {
            if(SolutionUtil.getInstance().isBundledIntegration()) //Entity should be Bundled for SDP Inventory-ODIntegration.
            {
                boolean assetPostEnabled = SolutionUtil.getInstance().getIntegrationParams("SDPOD_ASSET_POSTING_ENABLED");
                if(!(assetPostEnabled && SDPSoMUtil.isApprovedInSDP(resourceId))) 
                {
                    logger.log(Level.WARNING, "Unable to Proceed Asset Data for {0} to SDP, as it is Unapproved.", new Object[] {sdpFileName});
                    return; 
                }
            }                         
            String invScanType = "";
            int sdpScanType = 0;
            // Example mappings: type 3 gives SDP type 3 labelled "DIFF-3", and type 62 gives 171
            // labelled "FULJ-62". Types not listed, such as 2 or 8, keep sdpScanType 0 and are not
            // forwarded.
            switch(dcQData.queueDataType)
            {
                case -1:
                    // For type -1 the OS type of the resource decides: OS type 3 gives the JSON
                    // scan type 171, and any other OS type gives the XML type 172.
                    int osType = InvDBUtil.getOSType(resourceId);
                    if(osType == 3) {
                        sdpScanType = 171;
                        invScanType = "FULJ-" + dcQData.queueDataType;
                    } else {
                        sdpScanType = 172;
                        invScanType = "FULX-" + dcQData.queueDataType;
                    }
                    logger.log(Level.INFO, "setQueueDataTypeForSDP : OSType for {0} = {1}", new Object[]{resourceId, osType});
                    break;
                case 1:
                case 11:
                case 12:
                case 13:
                    //to differentiate XML & JSON Format.
                    String isFullJsonEnabled= InvDBUtil.getInvParameter("FULL_JSON_ENABLED");
                    if(isFullJsonEnabled.equalsIgnoreCase("1")){
                        sdpScanType = 171;
                        invScanType = "FULJ-" + dcQData.queueDataType;
                    }else{
                        sdpScanType = 172;
                        invScanType = "FULX-" + dcQData.queueDataType;
                    }
                    break;    
                case 3:
                case 41:
                case 42:
                case 43:
                case 4:
                    sdpScanType = 3;
                    invScanType = "DIFF-" + dcQData.queueDataType;
                    break;
                case 6:
                case 62:
                case 63:
                    sdpScanType = 171;
                    invScanType = "FULJ-" + dcQData.queueDataType;                    
                    break;
            }
            if(sdpScanType !=0) { 
                // A fresh record carries the SDP file name and a new post time. It copies the
                // customer, office, priority, priority reference map and queue data, but not the
                // extension table map.
                DCQueueData sdpInvQData = new DCQueueData();
                sdpInvQData.queueDataType = sdpScanType;
                sdpInvQData.postTime = System.currentTimeMillis();
                sdpInvQData.fileName = sdpFileName;
                sdpInvQData.customerID = dcQData.customerID;
                sdpInvQData.remoteOfficeID = dcQData.remoteOfficeID;
                sdpInvQData.priority = dcQData.priority;
                sdpInvQData.priorityQRefTableData = dcQData.priorityQRefTableData;
                sdpInvQData.queueData = dcQData.queueData;
                logger.log(Level.WARNING, "=======================================================");
                logger.log(Level.WARNING, "=====Going to Add SDP QUEUE from InvDataPopulator======");
                logger.log(Level.WARNING, "=======================================================");

                SolutionUtil.getInstance().addSDPInvPostQueue(sdpInvQData); 
                logger.log(Level.INFO, "SDP Queue dataType {0} for InvScanType {1} added", new Object[] {sdpScanType, invScanType});
            }  
        } 
    }
    
      /**
       * Upsert form of the status update. It loads the status row for the resource, sets status,
       * remark key, English remark and time on it, or adds a new row when none exists, then
       * persists the DataObject. Errors are logged and swallowed.
       */
      private void updateScanStatus(long resId, String remarks, int status) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("InvClientScanStatus", "RESOURCE_ID"), resId, QueryConstants.EQUAL);
            DataObject dataObject = DataAccess.get("InvClientScanStatus", criteria);
            Row clientScanRow;
            // DataAccess.get returns an empty DataObject when no row matches, which is what
            // selects the insert branch below.
            if (!dataObject.isEmpty()) {
                clientScanRow = dataObject.getRow("InvClientScanStatus");
                clientScanRow.set("SCAN_STATUS", status);
                clientScanRow.set("REMARKS", remarks);
                clientScanRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(remarks, null));
                clientScanRow.set("DB_UPDATED_TIME", System.currentTimeMillis());
                dataObject.updateRow(clientScanRow);
            } else {
                clientScanRow = new Row("InvClientScanStatus");
                clientScanRow.set("RESOURCE_ID", resId);
                clientScanRow.set("SCAN_STATUS", status);
                clientScanRow.set("REMARKS", remarks);
                clientScanRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(remarks, null));
                clientScanRow.set("DB_UPDATED_TIME", System.currentTimeMillis());
                dataObject.addRow(clientScanRow);
            }
            SyMUtil.getPersistence().update(dataObject);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while updating InvClientScanStatus for resId {0} {1}", new Object[]{resId, ex});
        }

    }

}
