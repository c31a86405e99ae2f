/*
 * Takes inventory queue entries and forwards their contents to the service desk integration that
 * is active. processData hands each entry to desktopDataPost, which reads the integration flags
 * from SolutionUtil and, for type-3 JSON entries, uses DCSDPAssetPostStatus,
 * SDPODAssetProcessedDetails or the stored scan type to choose between requesting an on-demand
 * scan and building diff content. Type-171 entries are built by desktopDataPostforJSON and all
 * other types by desktopDataPostforXML. Both fill a HashMap keyed by names such as computername,
 * domain and resourceid, which is then passed to SDPODInvDataPopulator.createXMLFile or
 * SDPInvDataPost.postXMLContent. When processing fails, either a post-status row is recorded
 * through postStatus or an on-demand scan is requested.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMComputerUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.mesolutions.util.SDPODIntegrationUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.util.BranchOfficeUtil;
import com.me.dc.som.core.Computer;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.xml.sax.SAXParseException;

/**
 * The queue framework calls processData for each dequeued entry; the class keeps no per-entry
 * state, so all working values live in locals of each call.
 */
public class SDPInvDataProcessor extends DCQueueDataProcessor {

    /**
     * Receives every processing and error message in this class, through SyMLogger or directly.
     */
    private static Logger logger = Logger.getLogger("SDPIntegrationLog");
    /**
     * Receives only the fixed-width access table: the header written by doAccessFileHandling and
     * the rows written by doAccessLogEntries.
     */
    private static Logger sdpaccesslogger = Logger.getLogger("SDPAccessLog");
    /**
     * Class label passed to every SyMLogger call so that entries can be traced to this processor.
     */
    private static String sourceClass = "SDPInvDataProcessor";

    public SDPInvDataProcessor() {
    }

    @Override
    public void processData(DCQueueData qData) {
        // processData never rethrows: a null entry is logged and dropped, and anything thrown by
        // desktopDataPost is caught below and only logged.
        String sourceMethod = "processData";
        try {
            if (qData == null) {
                logger.log(Level.WARNING, "Data is empty or null: {0}  ", qData);
                return;
            }
            SyMLogger.info(logger, sourceClass, sourceMethod, "Processing started for test : " + qData.fileName);
            int queDataType = qData.queueDataType;
            desktopDataPost(qData);
        } catch (Exception e) {
            SyMLogger.error(logger, "SDPInvDataProcessor", "processData", "Exception in SDPInvDataProcessor ", e);
        }
    }

    /**
     * Resolves the resource for a JSON inventory. RESOURCE_ID in the AgentParams section is
     * preferred; for example "1205" yields 1205L with no lookup. Otherwise the computer is looked
     * up by name, domain, customer, UNIQUE_VALUE and OS_PLATFORM. A non-numeric RESOURCE_ID or
     * OS_PLATFORM makes valueOf or parseInt throw, and the exception reaches the caller.
     */
    public static Long getResourceID(String compName, String domainName, Long customerID, JSONObject invJSON) {
        Long resourceID = null;
        SDPInvDataPopulator sdpInvDataPopulator = SDPInvDataPopulator.getInstance();
        String resourceid = sdpInvDataPopulator.getDiffJSONValue(invJSON, "AgentParams", "RESOURCE_ID", 1);
        if (resourceid != null) {
            resourceID = Long.valueOf(resourceid);
        } else {
            String uniqueValue = sdpInvDataPopulator.getDiffJSONValue(invJSON, "AgentParams", "UNIQUE_VALUE", 1);
            String osPlatFormStr = sdpInvDataPopulator.getDiffJSONValue(invJSON, "AgentParams", "OS_PLATFORM", 1);
            // An empty OS_PLATFORM string is passed on as a null platform rather than parsed.
            Integer osPlatForm = (!osPlatFormStr.equalsIgnoreCase("")) ? Integer.valueOf(Integer.parseInt(osPlatFormStr)) : null;
            resourceID = SoMComputerUtil.getResourceID(new Computer(compName, domainName, customerID, uniqueValue, osPlatForm));
        }
        return resourceID;
    }

    /**
     * Works in two phases. The first builds the post content according to queue type and
     * integration mode, or returns early after requesting a scan. The second dispatches that
     * content to the SDPOD or SDP target. Any exception falls through to the recovery logic in the
     * outer catch.
     */
    private void desktopDataPost(DCQueueData qData) {
        String sourceMethod = "desktopDataPost";
        String compName = "";
        String domainName = "";
        Long customerID = null;
        String uniqueValue = null;
        Integer osPlatform = null;
        Long resourceId = null;
        SDPInvDataPopulator sdpInvDataPopulator = null;
        sdpInvDataPopulator = SDPInvDataPopulator.getInstance();
        try {
            HashMap hsContentForPost = new HashMap();
            customerID = qData.customerID;
            boolean isDiffdata = false;
            // All mode flags are read once per entry, so the build phase and the dispatch phase
            // below decide on the same snapshot.
            boolean bServiceDeskEnabled = SolutionUtil.getInstance().isIntegrationMode();
            boolean bServiceDeskAssetEnabled = SolutionUtil.getInstance().isInvIntegrationMode();
            boolean bserviceDeskODEnabled = SolutionUtil.getInstance().isSDPODIntegrationMode();
            boolean bServiceDeskODAssetEnabled = SolutionUtil.getInstance().isInvIntegrationMode();
            boolean bAssetExplorerEnabled = SolutionUtil.getInstance().isAEIntegrationMode();
            boolean onpremIntegration = SolutionUtil.getInstance().getIntegrationParams("ONPREM_INTEG");
            boolean servicedeskOPEnabled = SolutionUtil.getInstance().isSDPOnPremIntegratioMode();
            boolean servicedeskOPAssetEnabled = SolutionUtil.getInstance().isSDPOnPremAssetEnabled();
            // A tracking code is recorded before any parsing, so it is counted even for entries
            // that fail later. OD mode records 4005 and every other mode records 5000.
            if (bserviceDeskODEnabled) {
                SDPODIntegrationUtil.getInstance().addMETrackingDatapostSDPOD(4005);
            } else {
                SDPODIntegrationUtil.getInstance().addMETrackingDatapostSDPDC(5000);
            }
            // Type-3 entries carry a JSON string. Their customer comes from AgentParams
            // CUSTOMER_ID and replaces qData.customerID; if that value is missing or not numeric,
            // Long.valueOf throws and control goes to the catch block.
            if (qData.queueDataType == 3) {
                String invJSONStr = (String) qData.queueData;
                JSONObject invJSON = new JSONObject(invJSONStr);
                compName = sdpInvDataPopulator.getDiffJSONValue(invJSON, "AgentParams", "COMPUTER_NAME", 1);
                String customerId = null;
                customerId = sdpInvDataPopulator.getDiffJSONValue(invJSON, "AgentParams", "CUSTOMER_ID", 1);
                customerID = Long.valueOf(customerId);
                domainName = sdpInvDataPopulator.getDiffJSONValue(invJSON, "AgentParams", "DOMAIN_NETBIOS_NAME", 1);
                resourceId = getResourceID(compName, domainName, customerID, invJSON);
                // The audit and technician IDs are resolved up front because each scan request in
                // the branches below needs both.
                Long auditID = InventoryDataPopulator.getAuditID(resourceId, invJSON, false);
                Long technicianID = InvUtil.getTechIDForAudit(auditID, customerID);
                Persistence per = SyMUtil.getPersistence();
                // Because && binds tighter than ||, onpremIntegration alone is enough to select
                // this branch. The other way in needs asset integration together with either
                // service desk or Asset Explorer mode.
                if ((bServiceDeskEnabled || bAssetExplorerEnabled) && bServiceDeskAssetEnabled || onpremIntegration) {
                    Criteria crit = new Criteria(Column.getColumn("DCSDPAssetPostStatus", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
                    DataObject postTableObject = per.get("DCSDPAssetPostStatus", crit);
                    boolean isFullScanNeed = false;
                    // No post-status row means this asset was never posted, so a diff cannot be
                    // applied. A scan is requested and the method returns without sending
                    // anything, whether or not the request throws.
                    if (postTableObject.isEmpty()) {
                        try {
                            SyMLogger.info(logger, sourceClass, sourceMethod, "Going to initiate ondemand scan");
                            sdpInvDataPopulator.initiateOndemandScan(resourceId, auditID, domainName, technicianID, customerID);
                            return;
                        } catch (Exception ex) {
                            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception in SDPInvDataProcessor.desktopDataPost ", ex);
                            return;
                        }
                    }
                    if (!postTableObject.isEmpty()) {
                        Row row = postTableObject.getRow("DCSDPAssetPostStatus");
                        // IS_FULL_SCAN_NEEDED is read as a Boolean. When it is true, a scan is
                        // requested instead of sending the diff.
                        isFullScanNeed = (Boolean) row.get("IS_FULL_SCAN_NEEDED");
                        if (isFullScanNeed) {
                            try {
                                SyMLogger.info(logger, sourceClass, sourceMethod, "isfullscannneeded is true going to initiate full scan");
                                sdpInvDataPopulator.initiateOndemandScan(resourceId, auditID, domainName, technicianID, customerID);
                                return;
                            } catch (Exception ex) {
                                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception in SDPInvDataProcessor.desktopDataPost ", ex);
                                return;
                            }
                        }
                        // The row exists and no full scan is flagged, so the type-3 payload is
                        // turned into post content.
                        isDiffdata = true;
                        hsContentForPost = desktopDataPostforJSON(qData);
                        SyMLogger.info(logger, sourceClass, sourceMethod, "Getting diff JSON data for Desktop; queueDataType = " + qData.queueDataType);
                    }
                } else if (bserviceDeskODEnabled && bServiceDeskODAssetEnabled) {
                    Criteria postStatusCrit = new Criteria(Column.getColumn("DCSDPAssetPostStatus", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
                    DataObject postStatusObject = per.get("DCSDPAssetPostStatus", postStatusCrit);
                    long isFullScanNeed = 0;
                    // Unlike the SDP branch, this scan request is not wrapped in its own try, so a
                    // failure here goes to the outer catch and its recovery path.
                    if (postStatusObject.isEmpty()) {
                        SyMLogger.info(logger, sourceClass, sourceMethod, "Computer is not available in serviceDesk Plus ondemand going to initiate full scan");
                        sdpInvDataPopulator.initiateOndemandScan(resourceId, auditID, domainName, technicianID, customerID);
                        return;
                    }
                    // Looks only for processed-details rows of this resource whose
                    // NEXT_SCAN_STATUS equals 1.
                    Criteria crit = new Criteria(Column.getColumn("SDPODAssetProcessedDetails", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
                    Criteria nextScanCrit = new Criteria(Column.getColumn("SDPODAssetProcessedDetails", "NEXT_SCAN_STATUS"), 1, QueryConstants.EQUAL);
                    crit = crit.and(nextScanCrit);
                    DataObject postTableObject = per.get("SDPODAssetProcessedDetails", crit);
                    // With no such row, the payload is built into post content even though the log
                    // line describes it as full data.
                    if (postTableObject.isEmpty()) {
                        isDiffdata = true;
                        hsContentForPost = desktopDataPostforJSON(qData);
                        SyMLogger.info(logger, sourceClass, sourceMethod, "Getting Full JSON data for Desktop; queueDataType = " + qData.queueDataType);
                    }
                    if (!postTableObject.isEmpty()) {
                        Row row = postTableObject.getRow("SDPODAssetProcessedDetails");
                        // The query filters on NEXT_SCAN_STATUS = 1, so a returned row carries 1,
                        // and that value requests a scan.
                        isFullScanNeed = (Long) row.get("NEXT_SCAN_STATUS");
                        if (isFullScanNeed == 1) {
                            try {
                                SyMLogger.info(logger, sourceClass, sourceMethod, "isfullscan needed is true going to initiate full scan");
                                sdpInvDataPopulator.initiateOndemandScan(resourceId, auditID, domainName, technicianID, customerID);
                                return;
                            } catch (Exception ex) {
                                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception in SDPInvDataProcessor.desktopDataPost ", ex);
                                return;
                            }
                        }
                        isDiffdata = true;
                        hsContentForPost = desktopDataPostforJSON(qData);
                        SyMLogger.info(logger, sourceClass, sourceMethod, "Getting diff JSON data for Desktop; queueDataType = " + qData.queueDataType);
                    }
                } else if (servicedeskOPEnabled && servicedeskOPAssetEnabled) {
                    // getScanCofiguration returns 3 when a full scan was requested, -1 when no
                    // post-status row exists or the lookup failed, and otherwise the stored scan
                    // type. Only values other than 3 and -1 lead to building content.
                    int scanType = getScanCofiguration(resourceId);
                    if(scanType == 3) {
                      try {
                              SyMLogger.info(logger, sourceClass, sourceMethod, "isfullscan needed is true going to initiate full scan");
                              sdpInvDataPopulator.initiateOndemandScan(resourceId, auditID, domainName, technicianID, customerID);
                              return;
                          } catch (Exception ex) {
                              SyMLogger.error(logger, sourceClass, sourceMethod, "Exception in SDPInvDataProcessor.desktopDataPost ", ex);
                              return;
                          }
                    }else if( scanType == -1){
                       // A -1 result drops the entry silently: no scan is requested and no status
                       // is recorded.
                       return;
                    }
                    isDiffdata = true;
                    hsContentForPost = desktopDataPostforJSON(qData);
                    SyMLogger.info(logger, sourceClass, sourceMethod, "Getting diff JSON data for Desktop For [ECOD - SDPOP] ; queueDataType = {0}", new Object[]{qData.queueDataType});
                }
            } else if (qData.queueDataType == 171) {
                hsContentForPost = desktopDataPostforJSON(qData);
                SyMLogger.info(logger, sourceClass, sourceMethod, "Getting JSON data for Desktop; queueDataType = " + qData.queueDataType);
            } else {
                // Every other queue type is treated as XML inventory.
                hsContentForPost = desktopDataPostforXML(qData);
                SyMLogger.info(logger, sourceClass, sourceMethod, "Getting XML data for Desktop; queueDataType = " + qData.queueDataType);
            }
            // Only type 171 is labelled JSON in the dispatch log; every other type is labelled
            // XML.
            String log = (qData.queueDataType == 171) ? "Sending JSON" : "Sending XML";

            // The SDPOD or SDP on-prem target is checked first, so when both this condition and
            // the SDP condition hold, the content goes only to the SDPOD file path.
            if ((bserviceDeskODEnabled && bServiceDeskODAssetEnabled) || (servicedeskOPEnabled && servicedeskOPAssetEnabled)) {

                SyMLogger.info(logger, sourceClass, sourceMethod, log + " Data to SDPOD Server");
                // These values come from the map filled by the content builders. String.valueOf
                // turns a missing domain or resourceid into the text "null".
                String sdpodXMLContent = (String) hsContentForPost.get("xmlcontent");
                String sdpodComputerName = (String) hsContentForPost.get("computername");
                domainName = String.valueOf(hsContentForPost.get("domain"));
                compName = sdpodComputerName;
                String resource = String.valueOf(hsContentForPost.get("resourceid"));
                uniqueValue = (String) hsContentForPost.get("UNIQUE_VALUE");
                osPlatform = (Integer) hsContentForPost.get("OS_PLATFORM");

                // The "null" text check covers a missing resourceid key, for which String.valueOf
                // produced "null". In that case the ID is resolved by a computer lookup using the
                // unique value and platform from the map.
                if (resource != null && !resource.equalsIgnoreCase("null")) {
                    resourceId = Long.parseLong(resource);
                } else {
                    resourceId = SoMComputerUtil.getResourceID(new Computer(compName, domainName, customerID, uniqueValue, osPlatform));
                }
                // Type-3 entries are sent with diff flag 2 and the audit ID taken from their JSON.
                // Every other type is sent with flag 0 and audit ID 0.
                int isDiffForSDPOD = 0;
                Long auditID = 0L;
                if (qData.queueDataType == 3) {
                    String invJSONStr = (String) qData.queueData;
                    JSONObject invJSON = new JSONObject(invJSONStr);

                    auditID = InventoryDataPopulator.getAuditID(resourceId, invJSON, false);
                    isDiffForSDPOD = 2;
                }

                // In SAS mode the queue entry itself is also handed to the file writer.
                if (CustomerInfoUtil.getInstance().isSAS()) {
                    SDPODInvDataPopulator.getInstance().createXMLFile(sdpodXMLContent, sdpodComputerName, resourceId, auditID, isDiffForSDPOD, qData);
                } else {
                    SDPODInvDataPopulator.getInstance().createXMLFile(sdpodXMLContent, sdpodComputerName, resourceId, auditID, isDiffForSDPOD);
                }

            } else if (((bServiceDeskEnabled || bAssetExplorerEnabled) && bServiceDeskAssetEnabled) || onpremIntegration) {
                SyMLogger.info(logger, sourceClass, sourceMethod, log + " Data to SDP Server");
                compName = String.valueOf(hsContentForPost.get("computername"));
                domainName = String.valueOf(hsContentForPost.get("domain"));
                uniqueValue = (String) hsContentForPost.get("UNIQUE_VALUE");
                osPlatform = (Integer) hsContentForPost.get("OS_PLATFORM");
                // A resource ID is always looked up first, and the map value then decides which
                // one wins. A missing resourceid or "0" is replaced with the looked-up value; for
                // example, map "0" with lookup 1205 stores "1205". Any other map value is used as
                // it stands.
                resourceId = SoMComputerUtil.getResourceID(new Computer(compName, domainName, customerID, uniqueValue, osPlatform));
                String resource = String.valueOf(resourceId);
                if (hsContentForPost.get("resourceid") == null) {
                    hsContentForPost.put("resourceid", resource);
                } else if (hsContentForPost.get("resourceid").toString().equalsIgnoreCase("0")) {
                    hsContentForPost.put("resourceid", resource);
                    // If the lookup returned null, resource is "null" here, so parseLong throws
                    // and the outer catch handles the entry.
                    resourceId = Long.parseLong(resource);
                } else {
                    resourceId = Long.parseLong(hsContentForPost.get("resourceid").toString());
                }
                // For bundled MSP integration, the customer and remote office keys are written
                // into the map again before posting.
                if (CustomerInfoUtil.getInstance().isMSP() && SolutionUtil.getInstance().isBundledIntegration()) {
                    setHsContentForPost(qData, hsContentForPost);
                }

                // Content defaults to a full post. Only type-3 entries add domain, technician and
                // audit IDs as strings and switch isDiff to "yes". A null ID becomes the text
                // "null".
                hsContentForPost.put("isDiff", "no");
                if (qData.queueDataType == 3) {
                    String invJSONStr = (String) qData.queueData;
                    JSONObject invJSON = new JSONObject(invJSONStr);
                    Long auditID = InventoryDataPopulator.getAuditID(resourceId, invJSON, false);
                    domainName = sdpInvDataPopulator.getDiffJSONValue(invJSON, "AgentParams", "DOMAIN_NETBIOS_NAME", 1);
                    Long technicianID = InvUtil.getTechIDForAudit(auditID, customerID);
                    hsContentForPost.put("domainName", domainName);
                    hsContentForPost.put("technicianId", String.valueOf(technicianID));
                    hsContentForPost.put("auditId", String.valueOf(auditID));
                    hsContentForPost.put("isDiff", "yes");
                }
                // The customer ID is added last; for type-3 entries it was already taken from the
                // JSON CUSTOMER_ID.
                hsContentForPost.put("customerID", String.valueOf(customerID));
                SDPInvDataPost.getInstance().postXMLContent(hsContentForPost);
            }
        } catch (Exception e) {
            // Recovery starts from whatever resource ID was resolved before the failure. For type
            // 3 it is recomputed below from the JSON.
            Long resourceID = resourceId;
            boolean isDiffdata = false;
            // Type-3 failures are recovered by requesting a fresh scan. Every other type only
            // records a failed post status.
            if (qData.queueDataType == 3) {
                isDiffdata = true;
            }
            boolean isSDPOnpremEnabled = SolutionUtil.getInstance().isSDPOnPremIntegratioMode();
            if (isDiffdata) {
                try {
                    String invJSONStr = (String) qData.queueData;
                    JSONObject invJSON = new JSONObject(invJSONStr);
                    domainName = sdpInvDataPopulator.getDiffJSONValue(invJSON, "AgentParams", "DOMAIN_NETBIOS_NAME", 1);
                    resourceID = getResourceID(compName, domainName, customerID, invJSON);
                    Long auditID = InventoryDataPopulator.getAuditID(resourceID, invJSON, false);
                    Long technicianID = InvUtil.getTechIDForAudit(auditID, customerID);
                    boolean bServiceDeskEnabled = SolutionUtil.getInstance().isIntegrationMode();
                    // The tracking code depends on the integration mode read now: 5004 in service
                    // desk mode and 4005 otherwise.
                    if (bServiceDeskEnabled) {
                        SDPODIntegrationUtil.getInstance().addMETrackingDatapostSDPDC(5004);

                    } else {
                        SDPODIntegrationUtil.getInstance().addMETrackingDatapostSDPOD(4005);
                    }
                    // In SDP on-prem mode no scan is requested, so a failed type-3 entry leaves
                    // only the tracking entry and, if recovery also fails, an error log.
                    if (!isSDPOnpremEnabled) {
                        sdpInvDataPopulator.initiateOndemandScan(resourceID, auditID, domainName, technicianID, customerID);
                    }
                } catch (Exception ex) {
                    SyMLogger.error(logger, sourceClass, sourceMethod, "Exception in SDPInvDataProcessor.desktopDataPost ", ex);
                }
            } else {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception in SDPInvDataProcessor.desktopDataPost ", e);
                // The failed post is recorded as not posted, not diff and full scan needed. The
                // resource ID may be null, in which case postStatus resolves it by name.
                postStatus("Problem in processing queue data", compName, domainName, customerID, false, isDiffdata, true, resourceID);
            }
        }
    }

    /**
     * Builds post content from the JSON queue payload. It never returns null: on failure it
     * returns whatever keys were already placed in the map, which may be none, after logging and
     * recording the failure.
     */
    public static HashMap desktopDataPostforJSON(DCQueueData qData) {
        String sourceMethod = "desktopDataPostforJSON";
        String compName = "";
        Long customerID = null;
        String domainName = "";
        String resourceID = "";
        HashMap hsContentForPost = new HashMap();
        SDPInvDataPopulator sdpInvDataPopulator = null;
        sdpInvDataPopulator = SDPInvDataPopulator.getInstance();
        try {
            String invJSONStr = (String) qData.queueData;
            JSONObject invJSON = new JSONObject(invJSONStr);
            customerID = qData.customerID;
            Long remoteOfficeID = qData.remoteOfficeID;
            // For bundled MSP integration, the map first receives the raw customer and remote
            // office IDs as strings.
            if (CustomerInfoUtil.getInstance().isMSP() && SolutionUtil.getInstance().isBundledIntegration()) {
                setHsContentForPost(qData, hsContentForPost);
            }
            // Customer and branch office names are added only when both IDs are present on the
            // queue entry.
            if (customerID != null && remoteOfficeID != null) {
                String customerName = CustomerInfoUtil.getInstance().getCustomerNameFromID(customerID);
                String branchOfficeName = BranchOfficeUtil.getBranchNameFromBranchId(remoteOfficeID);
                hsContentForPost.put("customername", customerName);
                hsContentForPost.put("remoteofficename", branchOfficeName);
            }
            // The populator fills the map. Domain and resourceid are read back only so that the
            // catch block can report them.
            sdpInvDataPopulator.contentForSDPXMLforJSON(qData, invJSON, hsContentForPost);
            domainName = (String) hsContentForPost.get("domain");
            resourceID = (String) hsContentForPost.get("resourceid");
        } catch (Exception e) {
            // The failure is written to the access log with code 7, labelled computer.domain (for
            // example "pc1." when no domain was stored), with any audit ID and DIFF_DATA for type
            // 3 or FULL_DATA otherwise.
            boolean isDiffdata = false;
            if (qData.queueDataType == 3) {
                isDiffdata = true;
            }
            JSONObject scanDetails = new JSONObject();
            scanDetails.put("PARSE_ERROR", e.getMessage());
            sdpInvDataPopulator.setSdpAccessLog(7,
                    String.valueOf(hsContentForPost.getOrDefault("computername", "") + "." + String.valueOf(hsContentForPost.getOrDefault("domain", ""))),
                    String.valueOf(hsContentForPost.getOrDefault("auditId", "")), ((isDiffdata) ? "DIFF_DATA" : "FULL_DATA"), scanDetails.toString());
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception in SDPInvDataProcessor.desktopDataPostforJSON ", e);
            // resourceID is still "" if the failure came before the read-back above. An empty or
            // null value is passed as null, so postStatus resolves it by computer name.
            postStatus("Problem in processing queue data", String.valueOf(hsContentForPost.getOrDefault("computername", compName)), String.valueOf(hsContentForPost.getOrDefault("domain", domainName)), customerID, false, isDiffdata, true, (resourceID == null || resourceID.isEmpty()) ? null : Long.valueOf(resourceID));
        }
        return hsContentForPost;
    }

    /**
     * Converts XML inventory to a DataObject and then to post content. A SAXParseException causes
     * one retry after non-printable characters are removed. If that retry also fails the method
     * returns null, and this is the only path that returns null. Other failures return the partial
     * map.
     */
    public static HashMap desktopDataPostforXML(DCQueueData qData) {
        String sourceMethod = "desktopDataPostforXML";
        String compName = "";
        String domainName = "";
        Long customerID = null;
        HashMap hsContentForPost = new HashMap();
        SDPInvDataPopulator sdpInvDataPopulator = null;
        sdpInvDataPopulator = SDPInvDataPopulator.getInstance();
        try {
            String strXml = (String) qData.queueData;
            SyMLogger.info(logger, sourceClass, sourceMethod, "collected XML data from DCQueue class");
            DataObject invDataDO = null;
            InvUtil invUtil = new InvUtil();
            try {
                // Exceptions from this conversion other than SAXParseException skip the retry and
                // go to the outer catch.
                invDataDO = invUtil.convertInventoryXMLtoDataObject(strXml);
            } catch (SAXParseException ex) {
                logger.log(Level.WARNING, "SAXParseException ()Processing started for test : " + qData.fileName, ex);
                try {
                    logger.log(Level.WARNING, "SAX Parse Exception occured. So gonna remove non-printable chars.");
                    String strTemp = InvUtil.removeNonPrintableChar(strXml);
                    invDataDO = invUtil.convertInventoryXMLtoDataObject(strTemp);
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Exception ()Processing started for test : " + qData.fileName, e);
                    return null;
                }
            }
            customerID = qData.customerID;
            Long remoteOfficeID = qData.remoteOfficeID;
            if (CustomerInfoUtil.getInstance().isMSP() && SolutionUtil.getInstance().isBundledIntegration()) {
                setHsContentForPost(qData, hsContentForPost);
            }
            if (customerID != null && remoteOfficeID != null) {
                String customerName = CustomerInfoUtil.getInstance().getCustomerNameFromID(customerID);
                String branchOfficeName = BranchOfficeUtil.getBranchNameFromBranchId(remoteOfficeID);
                hsContentForPost.put("customername", customerName);
                hsContentForPost.put("remoteofficename", branchOfficeName);
            }
            // The populator fills the map from the parsed DataObject. The domain is read back for
            // error reporting.
            sdpInvDataPopulator.contentForSDPXML(qData, invDataDO, hsContentForPost);
            domainName = (String) hsContentForPost.get("domain");
        } catch (Exception e) {
            boolean isDiffdata = false;
            if (qData.queueDataType == 3) {
                isDiffdata = true;
            }
            JSONObject scanDetails = new JSONObject();
            // XML failures use access-log code 8 and also carry the queue file name, so the
            // failing entry can be found.
            scanDetails.put("XML_PARSE_ERROR", e.getMessage());
            scanDetails.put("QUEUE_FILE_NAME", qData.fileName);
            sdpInvDataPopulator.setSdpAccessLog(8,
                    String.valueOf(hsContentForPost.getOrDefault("computername", "") + "." + String.valueOf(hsContentForPost.getOrDefault("domain", ""))),
                    String.valueOf(hsContentForPost.getOrDefault("auditId", "")), ((qData.queueDataType == 3) ? "DIFF_DATA" : "FULL_DATA"), scanDetails.toString());
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception in SDPInvDataProcessor.desktopDataPostforXML ", e);
            // No resource ID is known on this path, so null is passed and postStatus resolves the
            // resource from the computer name.
            postStatus("Problem in processing queue data", String.valueOf(hsContentForPost.getOrDefault("computername", compName)), String.valueOf(hsContentForPost.getOrDefault("domain", domainName)), customerID, false, isDiffdata, true, null);
        }
        return hsContentForPost;
    }

    /**
     * Stores the raw IDs as strings. A null customer becomes "null" and a null remote office
     * becomes the empty string.
     */
    private static void setHsContentForPost(DCQueueData queuedata, HashMap hsContentForPost) {
        hsContentForPost.put("CustomerID", String.valueOf(queuedata.customerID));
        hsContentForPost.put("RemoteOfficeID", String.valueOf(queuedata.remoteOfficeID == null ? "" : queuedata.remoteOfficeID));
    }

    /**
     * Writes the access-table header when the log file is missing or has fewer than three lines.
     * For example, with two lines the third readLine returns null while count is 2, so bRet stays
     * false and the header is written. With three lines, count reaches 2 on the third line and
     * bRet becomes true. The path is built from the server.home property with backslash
     * separators.
     */
    private void doAccessFileHandling() {
        String sourceMethod = "doAccessFileHandling";
        try {
            boolean bRet = false;
            String str = System.getProperty("server.home") + "\\logs\\sdpaccesslog0.txt";
            File file = new File(str);
            if (file.exists()) {
                FileReader fr = new FileReader(file);
                LineNumberReader ln = new LineNumberReader(fr);
                int count = 0;
                while (ln.readLine() != null) {
                    // Counting stops at the third line, so large log files are not read in full.
                    if (count >= 2) {
                        bRet = true;
                        break;
                    }
                    count++;
                }
                ln.close();
                fr.close();
            } else {
                SyMLogger.info(logger, sourceClass, sourceMethod, "File does not exists!");
                bRet = false;
            }
            if (bRet == false) {
                SyMLogger.info(logger, sourceClass, sourceMethod, "sdpaccesslog0.log -> DATA ABSENT");
                String line1 = "IPADDR            COMPUTER            DOMAIN            Serv_Tag      IS_Data_Posted";
                String line2 = "------            --------            ------            --------      --------------";
                sdpaccesslogger.log(Level.INFO, line1);
                sdpaccesslogger.log(Level.INFO, line2);
            }

        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception in doAccessFileHandling", ex);
        }
    }

    private void doAccessLogEntries(String ipAddress, String computerName, String domain, String serviceTag, boolean dataPosted) {
        doAccessFileHandling();
        int lenIPAddress = 6;
        int lenComputerName = 8;
        int lendomain = 6;
        int lenServiceTag = 8;
        int gaplen1 = 12;
        int gaplen2 = 6;

        String printstr = ipAddress;
        printstr = fillgaps(printstr, (lenIPAddress - ipAddress.length()) + gaplen1);
        printstr = printstr + computerName;
        printstr = fillgaps(printstr, (lenComputerName - computerName.length()) + gaplen1);
        printstr = printstr + domain;
        printstr = fillgaps(printstr, (lendomain - domain.length()) + gaplen1);
        printstr = printstr + serviceTag;
        printstr = fillgaps(printstr, (lenServiceTag - serviceTag.length()) + gaplen2);
        // The last column shows YES or NO according to whether the data was posted.
        if (dataPosted) {
            printstr = printstr + "YES";
        } else {
            printstr = printstr + "NO";
        }
        sdpaccesslogger.log(Level.INFO, printstr);

    }

    /**
     * Appends gaplen spaces. A zero or negative count returns the string unchanged.
     */
    private String fillgaps(String strVal, int gaplen) {
        for (int i = 0; i < gaplen; i++) {
            strVal = strVal + " ";
        }
        return strVal;
    }

    /**
     * Records a post result for a computer. The literal text "null", which String.valueOf produces
     * for a missing name, skips the update entirely. A null resource ID is resolved through
     * SoMUtil from name, domain and customer before addOrUpdatePostTable runs. Exceptions are
     * logged at info level and not rethrown.
     */
    public static void postStatus(String dataPostDescription, String computerName, String domainName, Long customerID, Boolean isDataPosted, boolean isDiffData, boolean isFullScanNeeded, Long resourceID) {
        String sourceMethod = "postStatus";
        try {
            if (!"null".equals(computerName)) {
                if (resourceID == null) {
                    resourceID = SoMUtil.getInstance().getResourceID(computerName, domainName, customerID, 1, null);
                }
                SolutionUtil.getInstance().addOrUpdatePostTable(resourceID, dataPostDescription, isDataPosted, isDiffData, isFullScanNeeded);
            }
        } catch (Exception e) {
            SyMLogger.info(logger, sourceClass, sourceMethod, "Exception in postStatus = " + e);
        }
    }

    /**
     * Returns the scan type stored for the given resource ID in the asset post status table,
     * or -1 if the asset has not been posted yet or the lookup fails.
     *
     * @param resourceID
     * @return int
     */
    public static int getScanCofiguration(Long resourceID) {
        int status = -1;
        try {
            Criteria resourceIDcriteria = new Criteria(Column.getColumn("DCSDPAssetPostStatus", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
            DataObject postAssetStatusDO = SyMUtil.getPersistence().get("DCSDPAssetPostStatus", resourceIDcriteria);
            // Both a null result and an empty result count as the asset not yet posted and return
            // -1.
            if (postAssetStatusDO == null || postAssetStatusDO.isEmpty()) {
                logger.log(Level.INFO, "Diff Scan Not Allowed for the resource ID {0}, Asset Not Posted to SDPOP ", new Object[]{resourceID});
                return status;
            }
            // Only the first matching row is used if several exist for the resource.
            Row assetRow = postAssetStatusDO.getFirstRow("DCSDPAssetPostStatus");
            // SCAN_TYPE is parsed through its text form. A null or non-numeric value throws, and
            // the catch returns -1.
            int scanType = Integer.parseInt(assetRow.get("SCAN_TYPE").toString());
            // Value 3 and other values are both returned unchanged; they differ only in the
            // message logged, and the caller decides what each means.
            if(scanType == 3) {
              logger.log(Level.INFO, "Diff Scan Not allowed for the resource ID {0}, SDPOP requested for Full Scan..", new Object[]{resourceID});
              return scanType;
            }
            logger.log(Level.INFO, "Going to initiate Diff scan for the resource ID {0} ", new Object[]{resourceID});
            return scanType;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred in isDiffScanAllowedForHybrid for the resource ID {0} {1}", new Object[]{resourceID, ex});
            return status;
        }
    }
  
}
