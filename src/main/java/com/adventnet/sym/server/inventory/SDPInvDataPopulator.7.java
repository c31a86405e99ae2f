package com.adventnet.sym.server.inventory;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.WANHandler;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.util.BranchOfficeUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.utils.XMLUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds the inventory XML and the post parameters for one scanned computer. Elements are read
 * from a DataObject of WMI-style rows keyed by class id and property id, or from a JSON payload
 * that may carry full or differential data.
 */
public class SDPInvDataPopulator {
    private Logger logger = Logger.getLogger("SDPIntegrationLog");
    private String sourceClass = "SDPInvDataPopulator";

    /**
     * Holds one property, "Name" with id "2002" under class 20. A null map is passed, as in the
     * other list builders.
     */
    private ArrayList createComputerInfoList() {
        ArrayList arrElementProperties = new ArrayList();
        HashMap hm = null;
        addPropstoArraylist(hm, arrElementProperties, "Name", "2002", null, null, String.valueOf(20));
        return arrElementProperties;
    }

    /**
     * Adds an empty "OracleInfo" element; the DataObject is not read. If createElement has already
     * attached the element, DOM appendChild moves it to the end of the parent rather than adding
     * it twice.
     */
    private Document createOracleInfoElement(Document document, Element parentElement, DataObject wmidataDO) {
        String sElementName = "OracleInfo";
        Element OracleInfoElement = this.createElement(document, sElementName, parentElement);
        parentElement.appendChild(OracleInfoElement);
        return document;
    }

    /**
     * JSON variant of the above. It also adds the element empty, whatever the JSON or diff flag
     * holds.
     */
    private Document createOracleInfoElement(Document document, Element parentElement, JSONObject invJSON, boolean isDiffData) {
        String sElementName = "OracleInfo";
        Element OracleInfoElement = this.createElement(document, sElementName, parentElement);
        parentElement.appendChild(OracleInfoElement);
        return document;
    }

    /**
     * Fills hsContentForPost with the post parameters and, under "xmlcontent", the serialized XML,
     * then returns the same map. On any failure the error is logged and reported, and the map
     * comes back without "xmlcontent". It keeps whatever keys were put before the failure, such as
     * "resourceid".
     */
    public HashMap contentForSDPXML(DCQueueData qData, DataObject objDataObject, HashMap hsContentForPost) {
        String sourceMethod = "contentForSDPXML";
        String compName = "";
        Long custID = null;
        String sServiceTag = "";
        String sDomain = "";
        String domain = "";
        try {
            boolean bSERVICEDESK_ODENABLED = SolutionUtil.getInstance().isSDPODIntegrationMode();
            String sComputerName = (String)InvDataPopulator.getInstance().getAgentParamValue(objDataObject, "COMPUTER_NAME");
            compName = sComputerName;
            int osPlatform = InvDBUtil.getOSTypeForComputerTable(objDataObject);
            // Platform value 2 reads the service tag from property 109; every other platform reads
            // property 206.
            if (osPlatform == 2) {
                sServiceTag = SDPWMIDataHandler.getPropertyValueFromWMIData(objDataObject, 109, 1);
            }
            else {
                sServiceTag = SDPWMIDataHandler.getPropertyValueFromWMIData(objDataObject, 206, 1);
            }
            String sMacAddress = this.getMACAddress(objDataObject);
            String sIPAddress = SDPWMIDataHandler.getPropertyValueFromWMIData(objDataObject, 2209, 1);
            sDomain = SDPWMIDataHandler.getPropertyValueFromWMIData(objDataObject, 2004, 1);
            Row adres = objDataObject.getRow("Resource");
            domain = (String)adres.get("DOMAIN_NETBIOS_NAME");
            SyMLogger.debug(this.logger, this.sourceClass, sourceMethod, "Domain Name : " + domain);
            // A missing or empty NetBIOS domain aborts the whole build. The catch block then
            // reports the XML failure for this computer.
            if (domain == null || domain.length() == 0) {
                throw new SyMException(1001, new Exception("Problem while getting domain name"));
            }
            // The resource id is stored before it is parsed. A null or non-numeric id throws
            // NumberFormatException in the next step, and the catch block handles it.
            final String resourceID = (String)InvDataPopulator.getInstance().getAgentParamValue(objDataObject, "RESOURCE_ID");
            hsContentForPost.put("resourceid", resourceID);
            final Long customerID = CustomerInfoUtil.getInstance().getCustomerIDForResID(Long.parseLong(resourceID));
            custID = customerID;
            final String uniqueValue = (String)InvDataPopulator.getInstance().getAgentParamValue(objDataObject, "UNIQUE_VALUE");
            hsContentForPost.put("computername", sComputerName);
            hsContentForPost.put("servicetag", sServiceTag);
            hsContentForPost.put("macaddress", sMacAddress);
            hsContentForPost.put("ipaddress", sIPAddress);
            hsContentForPost.put("domain", domain);
            hsContentForPost.put("UNIQUE_VALUE", uniqueValue);
            hsContentForPost.put("OS_PLATFORM", osPlatform);
            HashMap repeatedOSProperties = SDPWMIDataHandler.getRepeatedOSProperties(objDataObject);
            final DocumentBuilder db = XMLUtils.getDocumentBuilderInstance();
            Document dom = db.newDocument();
            Element rootEle = this.createRoot(dom, bSERVICEDESK_ODENABLED);
            dom.appendChild(rootEle);
            // createNodeElement must run first, because getNodeElement looks the "Node" element up
            // in the document just built.
            dom = this.createNodeElement(dom, rootEle, objDataObject);
            Element nodeElement = this.getNodeElement(dom, "Node");
            final boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
            // customername and, below, remoteofficename and the on-premise account details must be
            // in the map before createAccountInfoElement receives it.
            if (isMSP) {
                final String customerName = CustomerInfoUtil.getInstance().getCustomerNameFromID(customerID);
                hsContentForPost.put("customername", customerName);
            }
            final Long branchId = WANHandler.getInstance().getBranchID(Long.valueOf(Long.parseLong(resourceID)));
            final String branchOfficeName = BranchOfficeUtil.getBranchNameFromBranchId(branchId);
            hsContentForPost.put("remoteofficename", branchOfficeName);
            final String opAppName = SolutionUtil.getInstance().getIntegrationParamsValue("ONPREM_APPNAME");
            // The match is case-sensitive on "msp" or "MSP" only, so a mixed-case name such as
            // "Msp" does not count as MSP-integrated.
            final boolean opMspAppIntegrated = opAppName != null && !opAppName.isEmpty() && (opAppName.contains("msp") || opAppName.contains("MSP"));
            if (opMspAppIntegrated) {
                getOnPremAccountInfoDetails(hsContentForPost, Long.parseLong(resourceID));
            }
            if (isMSP || opMspAppIntegrated) {
                dom = this.createAccountInfoElement(dom, rootEle, objDataObject, hsContentForPost);
            }
            dom = this.createScriptVersionElement(dom, nodeElement, objDataObject);
            Element hardwareElement = this.createElement(dom, "Hardware_Info", nodeElement);
            dom = this.createComputerElement(dom, hardwareElement, objDataObject, bSERVICEDESK_ODENABLED, Long.parseLong(resourceID));
            dom = this.createOperatingSystemElement(dom, hardwareElement, objDataObject, repeatedOSProperties, bSERVICEDESK_ODENABLED);
            dom = this.createCPUElement(dom, hardwareElement, objDataObject, bSERVICEDESK_ODENABLED);
            dom = this.createMemoryModuleElement(dom, hardwareElement, objDataObject, bSERVICEDESK_ODENABLED);
            dom = this.createHardDiskElement(dom, hardwareElement, objDataObject, bSERVICEDESK_ODENABLED);
            dom = this.createLogicDriveElement(dom, hardwareElement, objDataObject, bSERVICEDESK_ODENABLED);
            dom = this.createPhysicalDriveElement(dom, hardwareElement, objDataObject, bSERVICEDESK_ODENABLED);
            dom = this.createKeyBoardElement(dom, hardwareElement, objDataObject, bSERVICEDESK_ODENABLED);
            dom = this.createMouseElement(dom, hardwareElement, objDataObject, bSERVICEDESK_ODENABLED);
            dom = this.createMonitorElement(dom, hardwareElement, objDataObject, bSERVICEDESK_ODENABLED);
            dom = this.createNetworkElement(dom, hardwareElement, objDataObject, bSERVICEDESK_ODENABLED);
            dom = this.createSoundCardElement(dom, hardwareElement, objDataObject, bSERVICEDESK_ODENABLED);
            dom = this.createVideoCardElement(dom, hardwareElement, objDataObject, bSERVICEDESK_ODENABLED);
            dom = this.createSerialPortElement(dom, hardwareElement, objDataObject);
            dom = this.createParallelPortElement(dom, hardwareElement, objDataObject);
            dom = this.createUSBElement(dom, hardwareElement, objDataObject);
            dom = this.createPrinterElement(dom, hardwareElement, objDataObject);
            dom = this.createHotFixElement(dom, hardwareElement, objDataObject);
            // In OD integration mode the user, motherboard, security, metering, virtual machine,
            // computer info and agent sections are left out. Metering is also left out for MSP.
            if (!bSERVICEDESK_ODENABLED) {
                dom = this.createUserElement(dom, hardwareElement, objDataObject);
            }
            dom = this.createResourceElement(dom, hardwareElement, objDataObject, Long.parseLong(resourceID));
            if (!bSERVICEDESK_ODENABLED) {
                dom = this.createMotherBoardElement(dom, hardwareElement, objDataObject);
                final Element securityInfoElement = this.createElement(dom, "Security_Info", nodeElement);
                dom = this.createBitLockerElement(dom, securityInfoElement, objDataObject);
                dom = this.createAntiVirusElement(dom, securityInfoElement, objDataObject);
            }
            Element SoftwareInfoElement = this.createElement(dom, "Software_Info", nodeElement);
            dom = this.createInstalledProgramsListElement(dom, SoftwareInfoElement, objDataObject, repeatedOSProperties);
            if (!bSERVICEDESK_ODENABLED && !isMSP) {
                dom = this.createMeteringSWElement(dom, SoftwareInfoElement, Long.parseLong(resourceID));
            }
            dom = this.createMicrosoftOfficeKeysElement(dom, SoftwareInfoElement, objDataObject);
            if (objDataObject != null && !bSERVICEDESK_ODENABLED) {
                dom = this.createVirtualMachine(dom, SoftwareInfoElement, objDataObject, bSERVICEDESK_ODENABLED);
            }
            dom = this.createWindowsKeyElement(dom, SoftwareInfoElement, objDataObject);
            dom = this.createOracleInfoElement(dom, SoftwareInfoElement, objDataObject);
            if (!bSERVICEDESK_ODENABLED) {
                Element ComputerInfoElement = this.createElement(dom, "Computer_Info", nodeElement);
                dom = this.createComputerInfoElement(dom, ComputerInfoElement, objDataObject);
                final String currScanTime = (String)InvDataPopulator.getInstance().getAgentParamValue(objDataObject, "currScanTime");
                final Object auditID = InvDataPopulator.getInstance().getAgentParamValue(objDataObject, "AUDIT_ID");
                if (auditID != null) {
                    hsContentForPost.put("auditId", (String)auditID);
                }
                dom = this.createAgent(dom, nodeElement, Long.parseLong(resourceID), bSERVICEDESK_ODENABLED, null, currScanTime, (String)auditID);
            }
            // Only the root element is serialized, which is the first child appended to the new
            // document.
            final String sXMLContent = this.DocToString(dom.getFirstChild());
            // Logged before "xmlcontent" is added, so the info log carries only the parameters.
            // The XML goes to the debug log on its own.
            SyMLogger.info(this.logger, this.sourceClass, sourceMethod, "##########  SDP XML Content ###########  {0}", hsContentForPost);
            hsContentForPost.put("xmlcontent", sXMLContent);
            SyMLogger.debug(this.logger, this.sourceClass, sourceMethod, "##########  SDP XML Content ########### {0}", sXMLContent);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            final Boolean dataPostStatus = false;
            boolean isDiffdata = false;
            // Queue data type 3 marks differential data. It selects "DIFF_DATA" in the access log
            // and the diff flag in the posted status.
            if (qData.queueDataType == 3) {
                isDiffdata = true;
            }
            final JSONObject scanDetails = new JSONObject();
            scanDetails.put("XML_PARSE_ERROR", (Object)ex.getMessage());
            getInstance().setSdpAccessLog(8, String.valueOf(hsContentForPost.getOrDefault("computername", "") + "." + String.valueOf(hsContentForPost.getOrDefault("domainName", ""))), String.valueOf(hsContentForPost.getOrDefault("auditId", "")), (qData.queueDataType == 3) ? "DIFF_DATA" : "FULL_DATA", scanDetails.toString());
            SyMLogger.error(this.logger, this.sourceClass, sourceMethod, "Error in XML Creation ", ex);
            // compName and domain stay "" and custID stays null when the failure happens before
            // they are read. postStatus receives those defaults.
            SDPInvDataProcessor.postStatus("Problem While Creating XML File", compName, domain, custID, dataPostStatus, isDiffdata, false, null);
        }
        return hsContentForPost;
    }

    /**
     * Always adds a "BitLocker" element, even when class 38 has no rows. The JSON variant adds
     * none in that case.
     */
    private Document createBitLockerElement(final Document document, final Element parentElement, final DataObject wmidataDO) {
        final String sElementName = "BitLocker";
        final List elementIndexes = SDPWMIDataHandler.getClassIDIndexes(wmidataDO, 38);
        final boolean addUnderScore = true;
        final Element bitLockerElement = this.createElement(document, sElementName, parentElement);
        final ArrayList bitLockerArrElementProperties = createBitLockerList();
        // The DataObject builder passes true for addUnderScore for both security classes and false
        // for the motherboard.
        final Document document2 = this.createElement(document, sElementName, bitLockerElement, bitLockerArrElementProperties, elementIndexes, wmidataDO, addUnderScore);
        return document2;
    }

    private Document createBitLockerElement(Document document, final Element parentElement, final JSONObject invJSON, final boolean isDiffData) throws Exception {
        final String sElementName = "BitLocker";
        final int noOfElements = getJSONElementCount(invJSON, 38, isDiffData);
        final boolean addUnderScore = true;
        final ArrayList bitLockerArrElementProperties = createBitLockerList();
        // With zero class-38 entries in the JSON, no element is created and the document is
        // returned unchanged.
        if (noOfElements != 0) {
            final Element bitLockerElement = this.createElement(document, sElementName, parentElement);
            document = this.createElementJSON(document, sElementName, bitLockerElement, bitLockerArrElementProperties, noOfElements, invJSON, addUnderScore, isDiffData);
        }
        return document;
    }

    /**
     * Every property is tied to class id 38. All property ids come from InvSecurityConstants.
     */
    private ArrayList createBitLockerList() {
        final ArrayList arrElementProperties = new ArrayList();
        final HashMap hm = null;
        final String bitLockerClassId = String.valueOf(38);
        addPropstoArraylist(hm, arrElementProperties, "LogicalDrive", InvSecurityConstants.LOGICAL_DRIVE_PROPERTY.toString(), null, null, bitLockerClassId);
        addPropstoArraylist(hm, arrElementProperties, "EncryptionMethod", InvSecurityConstants.ENCRYPTION_METHOD_PROPERTY.toString(), null, null, bitLockerClassId);
        addPropstoArraylist(hm, arrElementProperties, "EncryptionStatus", InvSecurityConstants.ENCRYPTION_STATUS_PROPERTY.toString(), null, null, bitLockerClassId);
        addPropstoArraylist(hm, arrElementProperties, "ProtectionStatus", InvSecurityConstants.BITLOCKER_PROTECTION_STATUS_PROPERTY.toString(), null, null, bitLockerClassId);
        addPropstoArraylist(hm, arrElementProperties, "LockStatus", InvSecurityConstants.LOCK_STATUS_PROPERTY.toString(), null, null, bitLockerClassId);
        addPropstoArraylist(hm, arrElementProperties, "VolumeType", InvSecurityConstants.VOLUME_TYPE_PROPERTY.toString(), null, null, bitLockerClassId);
        addPropstoArraylist(hm, arrElementProperties, "RecoveryKeyStatus", InvSecurityConstants.RECOVERY_KEY_STATUS_PROPERTY.toString(), null, null, bitLockerClassId);
        return arrElementProperties;
    }

    /**
     * Always adds an "AntiVirus" element for class 39 rows, even when there are none.
     */
    private Document createAntiVirusElement(final Document document, final Element parentElement, final DataObject wmidataDO) {
        final String sElementName = "AntiVirus";
        final List elementIndexes = SDPWMIDataHandler.getClassIDIndexes(wmidataDO, 39);
        final boolean addUnderScore = true;
        final Element antiVirusElement = this.createElement(document, sElementName, parentElement);
        final ArrayList antiVirusArrElementProperties = createAntiVirusList();
        final Document document2 = this.createElement(document, sElementName, antiVirusElement, antiVirusArrElementProperties, elementIndexes, wmidataDO, addUnderScore);
        return document2;
    }

    private Document createAntiVirusElement(Document document, final Element parentElement, final JSONObject invJSON, final boolean isDiffData) throws Exception {
        final String sElementName = "AntiVirus";
        final int noOfElements = getJSONElementCount(invJSON, 39, isDiffData);
        final boolean addUnderScore = true;
        final ArrayList antiVirusArrElementProperties = createAntiVirusList();
        // With zero class-39 entries in the JSON, no "AntiVirus" element is added.
        if (noOfElements != 0) {
            final Element antiVirusElement = this.createElement(document, sElementName, parentElement);
            document = this.createElementJSON(document, sElementName, antiVirusElement, antiVirusArrElementProperties, noOfElements, invJSON, addUnderScore, isDiffData);
        }
        return document;
    }

    /**
     * Every property is tied to class id 39.
     */
    private ArrayList createAntiVirusList() {
        final ArrayList antiVirusProperties = new ArrayList();
        final HashMap antivirusPropertieHashMap = null;
        final String antiVirusClassId = String.valueOf(39);
        addPropstoArraylist(antivirusPropertieHashMap, antiVirusProperties, "AntiVirusName", InvSecurityConstants.ANTIVIRUS_NAME_PROPERTY.toString(), null, null, antiVirusClassId);
        addPropstoArraylist(antivirusPropertieHashMap, antiVirusProperties, "InstallationPath", InvSecurityConstants.ANTIVIRUS_INSTALLED_PATH_PROPERTY.toString(), null, null, antiVirusClassId);
        addPropstoArraylist(antivirusPropertieHashMap, antiVirusProperties, "Version", InvSecurityConstants.ANTIVIRUS_VERSION_PROPERTY.toString(), null, null, antiVirusClassId);
        addPropstoArraylist(antivirusPropertieHashMap, antiVirusProperties, "Manufacturer", InvSecurityConstants.ANTIVIRUS_MANUFACTURER_PROPERTY.toString(), null, null, antiVirusClassId);
        addPropstoArraylist(antivirusPropertieHashMap, antiVirusProperties, "ProtectionStatus", InvSecurityConstants.ANTIVIRUS_PROTECTION_STATUS_PROPERTY.toString(), null, null, antiVirusClassId);
        addPropstoArraylist(antivirusPropertieHashMap, antiVirusProperties, "LicenseStatus", InvSecurityConstants.ANTIVIRUS_LICENSE_STATUS_PROPERTY.toString(), null, null, antiVirusClassId);
        addPropstoArraylist(antivirusPropertieHashMap, antiVirusProperties, "LastAccessTime", InvSecurityConstants.ANTIVIRUS_LAST_ACCESS_TIME_PROPERTY.toString(), null, null, antiVirusClassId);
        return antiVirusProperties;
    }

    /**
     * Always adds a "MotherBoard" element for class 36, with addUnderScore false.
     */
    private Document createMotherBoardElement(final Document document, final Element parentElement, final DataObject wmidataDO) {
        final String sElementName = "MotherBoard";
        final List elementIndexes = SDPWMIDataHandler.getClassIDIndexes(wmidataDO, 36);
        final boolean addUnderScore = false;
        final Element motherBoardElement = this.createElement(document, sElementName, parentElement);
        final ArrayList arrElementProperties = createMotherBoardList();
        final Document document2 = this.createElement(document, sElementName, motherBoardElement, arrElementProperties, elementIndexes, wmidataDO, addUnderScore);
        return document2;
    }

    /**
     * Pairs each motherboard tag name with its property id under class 36.
     */
    private ArrayList createMotherBoardList() {
        final ArrayList arrElementProperties = new ArrayList();
        final HashMap hm = null;
        final String physicalMemoryClassId = String.valueOf(36);
        addPropstoArraylist(hm, arrElementProperties, "Model", "3603", null, null, physicalMemoryClassId);
        addPropstoArraylist(hm, arrElementProperties, "Product", "3604", null, null, physicalMemoryClassId);
        addPropstoArraylist(hm, arrElementProperties, "Version", "3607", null, null, physicalMemoryClassId);
        addPropstoArraylist(hm, arrElementProperties, "InstalledDate", "3608", null, null, physicalMemoryClassId);
        addPropstoArraylist(hm, arrElementProperties, "PartNumber", "3605", null, null, physicalMemoryClassId);
        addPropstoArraylist(hm, arrElementProperties, "PrimaryBusType", "3610", null, null, physicalMemoryClassId);
        addPropstoArraylist(hm, arrElementProperties, "SecondaryBusType", "3611", null, null, physicalMemoryClassId);
        addPropstoArraylist(hm, arrElementProperties, "DeviceStatus", "3613", null, null, physicalMemoryClassId);
        addPropstoArraylist(hm, arrElementProperties, "Description", "3614", null, null, physicalMemoryClassId);
        return arrElementProperties;
    }

    // Joins the MAC address of every network adapter, each one followed by "###".
    public String getMACAddress(final DataObject wmidataDO) {
        // Each list entry is a row index of class 22. It goes through String and back to int, so
        // an entry whose text is not an integer throws NumberFormatException.
        final List elementIndexes = SDPWMIDataHandler.getClassIDIndexes(wmidataDO, 22);
        final Iterator iter = elementIndexes.iterator();
        // No adapters gives an empty string.
        String sMACAddress = "";
        while (iter.hasNext()) {
            final String sElementIndex = String.valueOf(iter.next());
            // The separator follows every address, the last one included. For example, two
            // adapters with values A and B give "A###B###". A null property value is concatenated
            // as the text "null".
            sMACAddress = sMACAddress + SDPWMIDataHandler.getPropertyValueFromWMIData(wmidataDO, 2202, Integer.valueOf(sElementIndex).intValue()) + "###";
        }
        return sMACAddress;
    }
}
