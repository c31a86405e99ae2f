package com.adventnet.sym.server.inventory;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.admin.WANHandler;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.util.BranchOfficeUtil;
import com.adventnet.sym.webclient.inventory.InvReportsUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.utils.XMLUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SDPInvDataPopulator {
    private Logger logger = Logger.getLogger("SDPIntegrationLog");
    private String sourceClass = "SDPInvDataPopulator";

    /**
     * Any exception is printed and the document is returned as it was before the call.
     */
    private Document createResourceElement(Document document, Element parentElement, DataObject wmidataDO, Long resourceID) {
        try {
            String sElementName = "Resources_Info";
            int iNoOfElements = 1;
            boolean addUnderScore = false;
            ArrayList arrElementProperties = new ArrayList<>();
            Hashtable detailHash = new Hashtable<>();
            detailHash = new InvReportsUtil().getComputerWarrantyInfo(resourceID, detailHash);
            // A missing date or the value "0" means no warranty is known, so no WarrantyExpiry
            // property is added.
            if (detailHash.get("GENERAL_InvComputerExtn__WARRANTY_EXPIRY_DATE") != null
                    && !String.valueOf(detailHash.get("GENERAL_InvComputerExtn__WARRANTY_EXPIRY_DATE")).equalsIgnoreCase("0")) {
                HashMap hm = new HashMap<>();
                hm.put("ElementName", "WarrantyExpiry");
                hm.put("DefaultValue", String.valueOf(detailHash.get("GENERAL_InvComputerExtn__WARRANTY_EXPIRY_DATE")));
                arrElementProperties.add(hm);
            }
            document = createElement(document, sElementName, parentElement, arrElementProperties, iNoOfElements, wmidataDO, addUnderScore);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return document;
    }

    private Document createResourceElement(Document document, Element parentElement, JSONObject invJSON, Long resourceID, boolean isDiffData, boolean bSERVICEDESK_ODENABLED) {
        try {
            String sElementName = "Resources_Info";
            int iNoOfElements = 1;
            boolean addUnderScore = false;
            ArrayList arrElementProperties = new ArrayList<>();
            Hashtable detailHash = new Hashtable<>();
            detailHash = new InvReportsUtil().getComputerWarrantyInfo(resourceID, detailHash);
            // Full data always adds Resources_Info, with WarrantyExpiry only when a warranty date
            // is known. Diff data adds it only outside on-demand mode.
            if (!isDiffData) {
                if (detailHash.get("GENERAL_InvComputerExtn__WARRANTY_EXPIRY_DATE") != null
                        && !String.valueOf(detailHash.get("GENERAL_InvComputerExtn__WARRANTY_EXPIRY_DATE")).equalsIgnoreCase("0")) {
                    HashMap hm = new HashMap<>();
                    hm.put("ElementName", "WarrantyExpiry");
                    hm.put("DefaultValue", String.valueOf(detailHash.get("GENERAL_InvComputerExtn__WARRANTY_EXPIRY_DATE")));
                    arrElementProperties.add(hm);
                }
                document = createElementJSON(document, sElementName, parentElement, arrElementProperties, iNoOfElements, invJSON, addUnderScore, isDiffData);
            }
            else if (!bSERVICEDESK_ODENABLED) {
                String sdpBuildNumber = SolutionUtil.getInstance().getSDPBuildNumber();
                Long buildno = null;
                try {
                    // A build number that does not parse throws into the inner catch, so the
                    // warranty is skipped with a SEVERE log and the rest of the payload continues.
                    buildno = Long.parseLong(sdpBuildNumber);
                    // warranty updates in diff data are sent only to SDP builds above 9423
                    if (buildno != null && buildno > 9423L
                            && detailHash.get("GENERAL_InvComputerExtn__WARRANTY_EXPIRY_DATE") != null
                            && !String.valueOf(detailHash.get("GENERAL_InvComputerExtn__WARRANTY_EXPIRY_DATE")).equalsIgnoreCase("0")) {
                        // Diff layout is Resources_Info > UPDATED > Resources_Info, with the date
                        // as the WarrantyExpiry attribute of the inner element.
                        Element ResourceInfo = createElement(document, sElementName, parentElement);
                        Element resourceElement = document.createElement("UPDATED");
                        Element element = document.createElement(sElementName);
                        element.setAttribute("WarrantyExpiry", String.valueOf(detailHash.get("GENERAL_InvComputerExtn__WARRANTY_EXPIRY_DATE")));
                        resourceElement.appendChild(element);
                        ResourceInfo.appendChild(resourceElement);
                    }
                }
                catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while posting the warranty details to SDP", e);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return document;
    }

    /**
     * Fills hsContentForPost with the identifying fields, then the SDP XML under "xmlcontent".
     * queueDataType 3 is treated as diff data (it is logged as DIFF_DATA below); any other value
     * is handled as a full scan.
     */
    public void contentForSDPXMLforJSON(DCQueueData qData, JSONObject invJSON, HashMap hsContentForPost) {
        String sourceMethod = "contentForSDPXMLforJSON";
        int osTypeValue = 1;
        SDPInvDataPopulator sdpInvDataPopulator = SDPInvDataPopulator.getInstance();
        try {
            String compName = "";
            Long custID = null;
            String sServiceTag = "";
            boolean bSERVICEDESK_ODENABLED = SolutionUtil.getInstance().isSDPODIntegrationMode();
            String sDomain;
            if (qData.queueDataType != 3) {
                String sComputerName = getJSONValue(invJSON, 20, 2002, 1);
                compName = computerNameUtil(sComputerName);
                getJSONValue(invJSON, 1, 101, 1);
                String sMacAddress = getJSONValue(invJSON, 22, 2202, 1);
                String sIPAddress = getJSONValue(invJSON, 22, 2209, 1);
                sDomain = getJSONValue(invJSON, 20, 2004, 1);
                sServiceTag = getJSONValue(invJSON, 2, 206, 1);
                hsContentForPost.put("servicetag",sServiceTag);
                hsContentForPost.put("macaddress",sMacAddress);
                hsContentForPost.put("ipaddress",sIPAddress);
            }
            else {
                String sComputerName = getDiffJSONValue(invJSON, "AgentParams", "COMPUTER_NAME", 1);
                compName = sComputerName;
                sDomain = getDiffJSONValue(invJSON, "AgentParams", "DOMAIN_NETBIOS_NAME", 1);
         }
          // For diff data sServiceTag is never read from the JSON and stays empty, so this
          // fallback always runs there.
          if(sServiceTag == null || sServiceTag.isEmpty() || sServiceTag.equalsIgnoreCase("Not Specified")){
              sServiceTag = getJSONValue(invJSON, 20, 2018, 1);
              SyMLogger.debug(logger, sourceClass, sourceMethod,
                      "Replacing the UUID value as Service Tag since 'Not Specified' = {0}", sServiceTag);
          }
            Long customerID = qData.customerID;
            String uniqueValue = getDiffJSONValue(invJSON, "AgentParams", "UNIQUE_VALUE", 1);
            String osPlatFormStr = sdpInvDataPopulator.getDiffJSONValue(invJSON, "AgentParams", "OS_PLATFORM", 1);
            // An empty OS_PLATFORM becomes null; a non-numeric value throws NumberFormatException
            // into the outer catch.
            Integer osPlatForm = (!osPlatFormStr.equalsIgnoreCase("")) ? (Integer.parseInt(osPlatFormStr)) : null;
            hsContentForPost.put("computername", compName);
            hsContentForPost.put("domain", sDomain);
            hsContentForPost.put("UNIQUE_VALUE", uniqueValue);
            hsContentForPost.put("OS_PLATFORM", osPlatForm);
            // String.valueOf turns a null resource ID into the text "null" in the map.
            Long resourceID = SDPInvDataProcessor.getResourceID(compName, sDomain, customerID, invJSON);
            hsContentForPost.put("resourceid", String.valueOf(resourceID));
            DocumentBuilder db = XMLUtils.getDocumentBuilderInstance();
            Document dom = db.newDocument();
            Element rootEle = null;
            Element hardwareElement = null;
            Element SoftwareInfoElement = null;
            Element nodeElement = null;
            boolean isDiffdata = false;
            boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
            Long cusID = CustomerInfoUtil.getInstance().getCustomerIDForResID(resourceID);
            Long branchId = WANHandler.getInstance().getBranchID(resourceID);
            String customerName = CustomerInfoUtil.getInstance().getCustomerNameFromID(cusID);
            hsContentForPost.put("customername", customerName);
            String branchOfficeName = BranchOfficeUtil.getBranchNameFromBranchId(branchId);
            hsContentForPost.put("remoteofficename", branchOfficeName);
            String opAppName = SolutionUtil.getInstance().getIntegrationParamsValue("ONPREM_APPNAME");
            // Only the exact substrings "msp" or "MSP" count; a value such as "Msp" does not
            // enable the MSP account section.
            boolean opMspAppIntegrated = opAppName != null && !opAppName.isEmpty() && (opAppName.contains("msp") || opAppName.contains("MSP"));
            if (opMspAppIntegrated) {
                getOnPremAccountInfoDetails(hsContentForPost, resourceID);
            }
            // Full data nests Root > Node > Hardware_Info. Diff data uses one top-level element:
            // DELTASCAN outside on-demand mode, or a node built by createNode in on-demand mode.
            // Every later section hangs off hardwareElement, so this choice fixes the layout of
            // the whole payload.
            if (qData.queueDataType != 3) {    //!isDiffData
                rootEle = createRoot(dom, bSERVICEDESK_ODENABLED);
                dom.appendChild(rootEle);
                dom = createNodeElement(dom, rootEle, invJSON, isDiffdata);
                nodeElement = getNodeElement(dom, "Node");
                if (isMSP || opMspAppIntegrated) {
                    dom = createAccountInfoElement(dom, rootEle, invJSON, hsContentForPost);
                }
                dom = createScriptVersionElement(dom, nodeElement, invJSON, isDiffdata);
                hardwareElement = createElement(dom, "Hardware_Info", nodeElement);
            }
            else {
                if(!bSERVICEDESK_ODENABLED) {
                    hardwareElement = dom.createElement("DELTASCAN");
                    dom.appendChild(hardwareElement);
                    isDiffdata = true;
                }
                else {
                    // RemoteOfficeID must be a Long or absent, otherwise the cast throws and the
                    // outer catch handles it.
                    hardwareElement = createNode(dom,compName,resourceID,(Long)hsContentForPost.get("RemoteOfficeID"));
                    dom.appendChild(hardwareElement);
                    isDiffdata = true;
                }
            }
            dom = createComputerElement(dom, hardwareElement, invJSON, isDiffdata, bSERVICEDESK_ODENABLED, resourceID);
            dom = createOperatingSystemElement(dom, hardwareElement, invJSON, isDiffdata, bSERVICEDESK_ODENABLED);
            dom = createCPUElement(dom, hardwareElement, invJSON, isDiffdata, bSERVICEDESK_ODENABLED);
            dom = createMemoryModuleElement(dom, hardwareElement, invJSON, isDiffdata, bSERVICEDESK_ODENABLED);
            dom = createHardDiskElement(dom, hardwareElement, invJSON, isDiffdata, bSERVICEDESK_ODENABLED);
            dom = createLogicDriveElement(dom, hardwareElement, invJSON, isDiffdata, bSERVICEDESK_ODENABLED);
            dom = createPhysicalDriveElement(dom, hardwareElement, invJSON, isDiffdata, bSERVICEDESK_ODENABLED);
            dom = createKeyBoardElement(dom, hardwareElement, invJSON, isDiffdata, bSERVICEDESK_ODENABLED);
            dom = createMouseElement(dom, hardwareElement, invJSON, isDiffdata, bSERVICEDESK_ODENABLED);
            dom = createMonitorElement(dom, hardwareElement, invJSON, isDiffdata, bSERVICEDESK_ODENABLED);
            dom = createNetworkElement(dom, hardwareElement, invJSON, isDiffdata, bSERVICEDESK_ODENABLED);
            dom = createSoundCardElement(dom, hardwareElement, invJSON, isDiffdata, bSERVICEDESK_ODENABLED);
            dom = createVideoCardElement(dom, hardwareElement, invJSON, isDiffdata, bSERVICEDESK_ODENABLED);
            // On-demand diff data uses one combined port element; every other case writes serial
            // and parallel ports separately.
            if (bSERVICEDESK_ODENABLED && isDiffdata) {
                dom = createPortElement(dom, hardwareElement, invJSON, isDiffdata, bSERVICEDESK_ODENABLED);
            }
            else {
                dom = createSerialPortElement(dom, hardwareElement, invJSON, isDiffdata, bSERVICEDESK_ODENABLED);
                dom = createParallelPortElement(dom, hardwareElement, invJSON, isDiffdata, bSERVICEDESK_ODENABLED);
            }
            dom = createUSBElement(dom, hardwareElement, invJSON, isDiffdata, bSERVICEDESK_ODENABLED);
            // Platform value 1 takes createPrinterElement; every other value takes
            // createPrinterElementNonWindows.
            if (osPlatForm == 1) {
                dom = createPrinterElement(dom, hardwareElement, invJSON, isDiffdata, bSERVICEDESK_ODENABLED);
            }
            else {
                dom = createPrinterElementNonWindows(dom, hardwareElement, invJSON, isDiffdata, bSERVICEDESK_ODENABLED);
            }
            dom = createHotFixElement(dom, hardwareElement, invJSON, isDiffdata, bSERVICEDESK_ODENABLED);
            if(!bSERVICEDESK_ODENABLED){
                dom = createUserElement(dom, hardwareElement, invJSON, isDiffdata);
            }
            if(!bSERVICEDESK_ODENABLED){
                dom = createMotherBoardElement(dom, hardwareElement, invJSON, isDiffdata, bSERVICEDESK_ODENABLED);
                // Security_Info sits under the single diff element for diff data and under Node
                // for full data.
                Element securityInfoElement = createElement(dom, "Security_Info", (isDiffdata) ? (hardwareElement) : (nodeElement));
                dom = createBitLockerElement(dom, securityInfoElement, invJSON, isDiffdata);
                dom = createAntiVirusElement(dom, securityInfoElement, invJSON, isDiffdata);
            }
            // Full data puts software sections under a separate Software_Info. Diff data writes
            // them beside the hardware sections. On-demand diff data sends only installed
            // programs.
            if (!isDiffdata) {
                SoftwareInfoElement = createElement(dom, "Software_Info", nodeElement);
                dom = createResourceElement(dom, hardwareElement, invJSON, resourceID, isDiffdata, bSERVICEDESK_ODENABLED);
                dom = createInstalledProgramsListElement(dom, SoftwareInfoElement, invJSON, isDiffdata, bSERVICEDESK_ODENABLED);
                dom = createMicrosoftOfficeKeysElement(dom, SoftwareInfoElement, invJSON, isDiffdata, bSERVICEDESK_ODENABLED);
                dom = createWindowsKeyElement(dom, SoftwareInfoElement, invJSON, isDiffdata, bSERVICEDESK_ODENABLED);
                dom = createOracleInfoElement(dom, SoftwareInfoElement, invJSON, isDiffdata);
            }
            else {
                if (bSERVICEDESK_ODENABLED && isDiffdata) {
                    dom = createInstalledProgramsListElement(dom, hardwareElement, invJSON, isDiffdata, bSERVICEDESK_ODENABLED);
                }
                else {
                    dom = createResourceElement(dom, hardwareElement, invJSON, resourceID, isDiffdata, bSERVICEDESK_ODENABLED);
                    dom = createInstalledProgramsListElement(dom, hardwareElement, invJSON, isDiffdata, bSERVICEDESK_ODENABLED);
                    dom = createMicrosoftOfficeKeysElement(dom, hardwareElement, invJSON, isDiffdata, bSERVICEDESK_ODENABLED);
                    dom = createWindowsKeyElement(dom, hardwareElement, invJSON, isDiffdata, bSERVICEDESK_ODENABLED);
                }
            }
            // Scan times, audit ID, agent, computer info and metering are sent only outside
            // on-demand mode.
            if(!bSERVICEDESK_ODENABLED){
                String currentScanTime = getDiffJSONValue(invJSON, "AgentParams", "currScanTime", 1);
                String previousScanTime = getDiffJSONValue(invJSON, "AgentParams", "prevScanTime", 1);
                String auditID = getDiffJSONValue(invJSON, "AgentParams", "AUDIT_ID", 1);
                if (isDiffdata) {
                    Element ComputerInfoElement = createElement(dom, "Computer_Info", hardwareElement);
                    dom = createComputerInfoElementForDiff(dom, ComputerInfoElement, invJSON, compName);
                    dom = createAgent(dom, hardwareElement, resourceID, bSERVICEDESK_ODENABLED, previousScanTime,
                                                                                         currentScanTime, auditID);

                    // Account info is attached to every non-on-demand diff payload, while full
                    // data gets it only for MSP setups.
                    dom = createAccountInfoElement(dom, hardwareElement, invJSON, hsContentForPost);
                }
                else {
                    Element ComputerInfoElement = createElement(dom, "Computer_Info", nodeElement);
                    if (!isMSP && !bSERVICEDESK_ODENABLED) {
                 	   dom = createVirtualMachine(dom, nodeElement, invJSON, isDiffdata, bSERVICEDESK_ODENABLED);
                    }
                                    dom = createComputerInfoElement(dom, ComputerInfoElement, invJSON, isDiffdata);
                    dom = createAgent(dom, nodeElement, resourceID, bSERVICEDESK_ODENABLED, previousScanTime, currentScanTime, auditID);
                }
                if (!isMSP) {
                    // A metering failure is logged at debug level and does not stop the rest of
                    // the payload.
                    try {
                        if (isDiffdata) {
                            dom = createMeteringSWElement(dom, hardwareElement, resourceID);
                        }
                        else {
                            dom = createMeteringSWElement(dom, nodeElement, resourceID);
                        }
                    }
                    catch (Exception e) {
                        SyMLogger.debug(logger, sourceClass, sourceMethod, "Exception while constructing metered SW element");
                    }
                }
            }
            // Only the element appended directly to dom is serialized: the root for full data, or
            // DELTASCAN or the createNode element for diff data.
            String sXMLContent = DocToString(dom.getFirstChild());
            // This is logged before "xmlcontent" is added, so the XML itself appears only in the
            // debug line below.
            SyMLogger.info(logger, sourceClass, sourceMethod, "##########  SDP XML Content ########### {0}", hsContentForPost);
            hsContentForPost.put("xmlcontent", sXMLContent);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "##########  SDP XML Content ########### {0}", sXMLContent);
        }
        catch (Exception e) {
            JSONObject scanDetails = new JSONObject();
            scanDetails.put("JSON_PARSE_ERROR", e.getMessage());
            // Any failure above lands here and writes an access-log entry. Keys missing from
            // hsContentForPost are logged as empty text, so a failure before "computername" is set
            // still produces an entry.
            sdpInvDataPopulator.setSdpAccessLog(0x08, String.valueOf( hsContentForPost.getOrDefault("computername", "") + "." + String.valueOf(hsContentForPost.getOrDefault("domainName", ""))),
                                String.valueOf( hsContentForPost.getOrDefault("auditId", "") ),((qData.queueDataType == 3) ? "DIFF_DATA" : "FULL_DATA"), scanDetails.toString());
            // diff data could not be processed, so a full on-demand scan is requested
            if(qData.queueDataType == 3) {
                try {
                    Long customerID = qData.customerID;
                    // The raw queue payload is parsed again from its string form, so queueData
                    // must be a String. Otherwise the cast throws and only the inner catch logs
                    // it.
                    String invJSONStr = (String) qData.queueData;
                    String compName = getDiffJSONValue(invJSON, "AgentParams", "COMPUTER_NAME", 1);
                    String sDomain = getDiffJSONValue(invJSON, "AgentParams", "DOMAIN_NETBIOS_NAME", 1);
                    JSONObject invJSON1 = new JSONObject(invJSONStr);
                    Long resourceID = SDPInvDataProcessor.getResourceID(compName,sDomain,customerID, invJSON);
                    Long auditID = InventoryDataPopulator.getAuditID(resourceID, invJSON1,false);
                    String domainName =  sdpInvDataPopulator.getDiffJSONValue(invJSON1, "AgentParams", "DOMAIN_NETBIOS_NAME", 1);
                    Long technicianID = InvUtil.getTechIDForAudit(auditID, customerID);
                    initiateOndemandScan(resourceID, auditID, domainName, technicianID,customerID);
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Exception while forming the diff data xml for servicedesk p", ex);
                }
            }
        }
    }

    /**
     * Section 36 supplies the motherboard entries; a count of 0 adds nothing. On-demand diff data
     * writes flat MotherBoardInfo entries, and every other case wraps them in one MotherBoard
     * element.
     */
    private Document createMotherBoardElement(Document document, Element parentElement, JSONObject invJSON, boolean isDiffdata, boolean bSERVICEDESK_ODENABLED) throws Exception {
        String sElementName = "MotherBoard";
        int noOfElements = getJSONElementCount(invJSON, 36, isDiffdata);
        boolean addUnderScore = false;
        if(noOfElements != 0) {
            if(bSERVICEDESK_ODENABLED && isDiffdata) {
                ArrayList arrElementProperties = createMotherBoardList();
                document = createElementJSON(document, "MotherBoardInfo", parentElement, arrElementProperties, noOfElements, invJSON, addUnderScore, isDiffdata);
            } else {
                    Element motherBoardElement = createElement(document, sElementName, parentElement);
                    ArrayList arrElementProperties = createMotherBoardList();
                    document = createElementJSON(document, sElementName, motherBoardElement, arrElementProperties, noOfElements, invJSON, addUnderScore, isDiffdata);
		}
            }
        return document;
    }

    /**
     * Always exactly one Account_Info element. Its properties come from hsContentForPost, and it
     * is built in full-data form even when called for diff data.
     */
    private Document createAccountInfoElement(Document document, Element parentElement,JSONObject invJSON,HashMap hsContentForPost) throws Exception
    {
        String sElementName = "Account_Info";
        int iNoOfElements = 1;
        boolean addUnderScore = false;
        ArrayList arrElementProperties = createAccountInfoList(hsContentForPost);
        document = createElementJSON(document, sElementName, parentElement, arrElementProperties, iNoOfElements, invJSON, addUnderScore, false);
        return document;
    }
}
