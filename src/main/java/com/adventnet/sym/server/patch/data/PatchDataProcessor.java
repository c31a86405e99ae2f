/*
 * Takes one queued item at a time and dispatches it on its numeric queue data type. The payload is
 * read as a string and parsed in one of three ways: as XML into a DataObject for config, patch and
 * misconfiguration status, as JSON for diff scans, DS downloads and published-patch status, or as
 * patch scan XML in the final fallback branch. Each branch passes the parsed data to a utility or
 * updater singleton that writes the results. Failures are logged at branch or method level and are
 * never rethrown to the queue. The helper methods turn JSON into the shapes that the DS cleanup
 * and the inventory population need.
 */
package com.adventnet.sym.server.patch.data;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.config.ConfigStatusUpdator;
import com.adventnet.sym.server.inventory.InvDataPopulator;
import com.adventnet.sym.server.patch.util.PatchSummaryUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.swpackage.util.SWPackageUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.patch.ssp.util.PatchSSPUtil;
import com.me.dc.vulnerability.core.factory.SMPAPIFactoryProvider;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;
import com.me.uems.patch_mgmt.bios.utils.PatchBIOSUtils;
import com.me.uems.patch_mgmt.cleanup_settings.util.PatchStoreCleanupUtil;
import com.me.uems.patch_mgmt.deployment.core.PatchConfigStatusUpdator;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.SAXParseException;

/**
 * Holds no per-item state between calls: the fields are only loggers and a fixed class name, and
 * everything parsed lives in locals of processData.
 */
public class PatchDataProcessor extends DCQueueDataProcessor {

    /**
     * Separate named loggers split the output. General queue flow, agent config status, patch
     * management and published-patch handling each go to their own logger, so the logger a branch
     * uses decides where its messages land.
     */
    Logger logger = Logger.getLogger("PatchQueueLogger");
    Logger cfgstatuslogger = Logger.getLogger("AgentCfgStatusLogger");
    Logger patchMgmtLogger = Logger.getLogger("PatchManagementLogger");
    Logger PSSP_LOGGER = Logger.getLogger("PatchSSPLogger");
    /**
     * Passed as the caller name to every SyMLogger call and to the PatchUtil parse helpers.
     */
    private String sourceClass = "PatchDataProcessor";

    @Override
    public void processData(DCQueueData qData) {
        String sourceMethod = "processData";
        JSONObject jsonObject = null;
        JSONObject dsDownloadQueueData = null;
        String strXml = null;
        PatchUtil patchUtil = PatchUtil.getInstance();
        // A new provider is built on every call, but only types 25 and 26 use it.
        SMPAPIFactoryProvider smpapiFactoryProvider = new SMPAPIFactoryProvider();
        try {
            // A null item is logged and dropped before any field is read.
            if (qData == null) {
                SyMLogger.warning(logger, sourceClass, sourceMethod, "qData is null");
                return;
            }
            SyMLogger.info(logger, sourceClass, sourceMethod, "Processing started for : " + qData.fileName);
            // The queue ID is optional and is logged only when present.
            Long queueID = qData.queueDataId;
            if (queueID != null) {
                SyMLogger.info(logger, sourceClass, sourceMethod, "Processing started for Queue ID: " + queueID);
            }
            int statusType = qData.queueDataType;
            // The payload is cast without a check. A non-String payload throws ClassCastException,
            // which the outer catch logs together with the whole item.
            strXml = (String) qData.queueData;

            // Every type outside -1, 38, 40, 42 to 45 and 201 to 203 takes this XML path. For
            // example, type 14 enters here, type 38 skips to its own branch, and type -1 reaches
            // the final else. A type that enters here but matches none of the checks below, for
            // example 99, is parsed and then dropped. A null payload throws on getBytes and is
            // caught by the outer catch.
            if (statusType != -1 && statusType != 38 && statusType != 202 && statusType != 201 && statusType != 203 && statusType != 40 && statusType != 44 && statusType != 43 && statusType != 45 && statusType != 42) {
                SyMLogger.debug(cfgstatuslogger, sourceClass, sourceMethod, "Received Patch Config Data: {0}", new Object[]{strXml});
                // The payload is encoded as UTF-8 bytes before the XML is converted into a
                // DataObject.
                DataObject dataObject = SyMUtil.convertXMLToDO(strXml.getBytes("UTF-8"));
                ConfigStatusUpdator configStatusUpdator = ConfigStatusUpdator.getInstance();
                // The property map is built once and shared by the batch config update and the
                // patch status update below.
                LinkedHashMap patchStatusProperties = configStatusUpdator.convertDOToProps(dataObject);
                SyMLogger.debug(logger, sourceClass, sourceMethod, "Performance Tracking : Size of data from the agent:{0}", patchStatusProperties.size());
                // Only types 14, 15, 16 and 21 with a non-empty DataObject get the batch config
                // update. The last flag is true only for 15 and 16: type 16 passes true, and type
                // 14 passes false.
                if ((statusType == 14 || statusType == 21 || statusType == 16 || statusType == 15) && !dataObject.isEmpty()) {
                    long initialTime = System.currentTimeMillis();
                    SyMLogger.debug(cfgstatuslogger, sourceClass, sourceMethod, "Going to call updateConfigStatus of ConfigStatusUpdator to update patch data");
                    configStatusUpdator.updateConfigStatusInBatch(patchStatusProperties, true, statusType == 16 || statusType == 15);
                    SyMLogger.debug(cfgstatuslogger, sourceClass, sourceMethod, "Configuration Status Update Ends Here for patch configuration.");
                    long finalTime = System.currentTimeMillis();
                    SyMLogger.debug(logger, sourceClass, sourceMethod, "Performance Tracking : Time taken for updateConfigStatus method is {0}ms", (finalTime - initialTime));
                }

                // The same four types then get the patch-specific status update. It always runs
                // after the generic batch update above.
                if ((statusType == 14 || statusType == 16 || statusType == 15 || statusType == 21) && !dataObject.isEmpty()) {
                    long initialTime = System.currentTimeMillis();
                    PatchConfigStatusUpdator patchConfigStatusUpdator = new PatchConfigStatusUpdator();

                    // When the map is empty, it is rebuilt from the same DataObject.
                    if (patchStatusProperties == null || patchStatusProperties.size() == 0) {
                        patchStatusProperties = ConfigStatusUpdator.getInstance().convertDOToProps(dataObject);
                    }
                    // The agent's post time from the queue item is passed through to the patch
                    // status update.
                    long postTime = qData.postTime;
                    SyMLogger.debug(patchMgmtLogger, sourceClass, sourceMethod, "Going to call updatePatchStatus of ConfigStatusUpdator");
                    // The three flags are set by type. Type 14 passes all false, 21 sets the
                    // second flag, 16 sets the third, and the remaining case, 15, sets the first.
                    if (statusType == 14) {
                        patchConfigStatusUpdator.updatePatchConfigStatus(patchStatusProperties, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, postTime);
                    } else if (statusType == 21) {
                        patchConfigStatusUpdator.updatePatchConfigStatus(patchStatusProperties, Boolean.FALSE, Boolean.TRUE, Boolean.FALSE, postTime);
                    } else if (statusType == 16){
                        patchConfigStatusUpdator.updatePatchConfigStatus(patchStatusProperties, Boolean.FALSE, Boolean.FALSE, Boolean.TRUE, postTime);
                    } else{
                        patchConfigStatusUpdator.updatePatchConfigStatus(patchStatusProperties, Boolean.TRUE, Boolean.FALSE, Boolean.FALSE, postTime);
                    }
                    SyMLogger.debug(patchMgmtLogger, sourceClass, sourceMethod, "Patch Status Update Ends Here.");
                    long finalTime = System.currentTimeMillis();
                    SyMLogger.debug(logger, sourceClass, sourceMethod, "Performance Tracking : Time taken for updatePatchConfigStatus method is {0}ms", (finalTime - initialTime));
                }
                // Type 25 goes first to the vulnerability API and then to the single, non-batch
                // config status update with false.
                if (statusType == 25) {
                    SyMLogger.info(Logger.getLogger("ApiLogger"), PatchDataProcessor.class.getName(), "processData", "API call from PatchDataProcessor to update the INSTALLMISCONFIGSTATUS table");
                    smpapiFactoryProvider.getVulnerabilityAPI().updateMisconfigStatus(dataObject);
                    SyMLogger.debug(cfgstatuslogger, sourceClass, sourceMethod, "Going to call updateConfigStatus of ConfigStatusUpdator to update misconfig data");
                    configStatusUpdator.updateConfigStatus(dataObject, false);
                    SyMLogger.debug(cfgstatuslogger, sourceClass, sourceMethod, "Configuration Status Update Ends Here for misconfiguration.");
                }

                // Type 26 makes only the uninstall-status API call, with no config status update.
                if (statusType == 26) {
                    SyMLogger.info(Logger.getLogger("ApiLogger"), PatchDataProcessor.class.getName(), "processData", "API call from PatchDataProcessor to update the UNINSTALLSWSTATUS table");
                    smpapiFactoryProvider.getVulnerabilityAPI().updateUninstallSWStatus(dataObject);
                }
                // Type 37 stores dependency package details only when DS direct download is off.
                // Otherwise nothing is written for it.
                if (statusType == 37) {
                    SyMLogger.debug(patchMgmtLogger, sourceClass, sourceMethod, "Going to call download request for patch");
                    if (!patchUtil.isDSDirectDownloadEnabled()) {
                        patchUtil.updateDepPackageDetails(dataObject, 37);
                    }
                    SyMLogger.debug(patchMgmtLogger, sourceClass, sourceMethod, "Patch Status Update Ends Here.");
                }
            } else if (statusType == 38) {
                jsonObject = null;
                if (strXml != null && !strXml.equals("")) {
                    try {
                        jsonObject = PatchUtil.getInstance().convertPatchStringToJSONObject(strXml);
                        if (jsonObject != null && jsonObject.has("AgentParams")) {
                            JSONObject agentData = jsonObject.getJSONObject("AgentParams");
                            Long resourceID = Long.valueOf(agentData.get("RESOURCE_ID").toString());

                            // The inventory row is written only when isPMP() holds and all seven
                            // fields are present. A missing field makes getInvDiffScanData return
                            // null and skips the row, but the diff details below are still stored.
                            if (CustomerInfoUtil.isPMP()) {
                                String os_version = getInvDiffScanData(agentData, "OS_VERSION");
                                String os_name = getInvDiffScanData(agentData, "OS_NAME");
                                String service_pack = getInvDiffScanData(agentData, "SERVICE_PACK");
                                String sys_type = getInvDiffScanData(agentData, "SYSTEM_TYPE");
                                String comp_type = getInvDiffScanData(agentData, "COMPUTER_TYPE");
                                String name = getInvDiffScanData(agentData, "NAME");
                                String customer = getInvDiffScanData(agentData, "CUSTOMER_ID");
                                if (name != null && os_version != null && os_name != null && service_pack != null && sys_type != null && comp_type != null && customer != null) {
                                    Hashtable invData = new Hashtable();
                                    invData.put("RESOURCE_ID", resourceID);
                                    invData.put("NAME", name);
                                    invData.put("OS_VERSION", os_version);
                                    invData.put("OS_NAME", os_name);
                                    invData.put("SERVICE_PACK", service_pack);
                                    invData.put("SYSTEM_TYPE", sys_type);
                                    // COMPUTER_TYPE and CUSTOMER_ID must be numeric text. A value
                                    // such as "abc" throws NumberFormatException, which jumps to
                                    // the catch and also skips the diff details and the
                                    // scan-complete mark.
                                    invData.put("COMPUTER_TYPE", Integer.valueOf(comp_type));
                                    invData.put("CUSTOMER_ID", Long.valueOf(customer));
                                    patchUtil.populateInvScanData(invData);
                                }
                            }
                            // The diff details are stored before the scan is marked complete. If
                            // storing them throws, the resource is not marked complete.
                            PatchSummaryUtil.getInstance().populatePatchScanDiffDetails(jsonObject,agentData, resourceID);

                            // mark the patch scan of this resource as complete
                            PatchUtil.getInstance().updatePatchScanComplete(resourceID);
                        }

                    } catch (Exception ee) {
                        // jsonObject is still null when the conversion itself threw, so the
                        // warning then prints "null" rather than the payload.
                        SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured while populating diff scan queue data ", ee);
                        logger.log(Level.WARNING, "The JSON data received from agent is: " + String.valueOf(jsonObject));
                        ee.printStackTrace();
                    }
                }
            } else if (statusType == 45) {
                jsonObject = null;
                if (strXml != null && !strXml.equals("")) {
                    try {
                        // Type 45 is XML rather than JSON, so it goes through the
                        // DataObject-to-Properties conversion.
                        DataObject patchDataDo = SyMUtil.convertXMLToDO(strXml.getBytes("UTF-8"));
                        if (!patchDataDo.isEmpty()) {
                            Properties agentProps = PatchUtil.getInstance().convertDOToProps(patchDataDo);
                            String resourceIdStr = (String) agentProps.get("RESOURCE_ID");
                            // A blank or absent RESOURCE_ID skips the BIOS update silently. A
                            // missing BIOS_PROTECTED_STATUS makes parseInt throw, and the catch
                            // below logs it.
                            if (resourceIdStr != null && !resourceIdStr.equalsIgnoreCase("")) {
                                Long resourceID = Long.parseLong(resourceIdStr);
                                Integer protectedStatus = Integer.parseInt((String) agentProps.get("BIOS_PROTECTED_STATUS"));
                                new  PatchBIOSUtils().updatePatchBIOSScanData(resourceID, protectedStatus);
                            }
                        }
                    } catch (Exception e) {
                        SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured while populating patch bios scan queue data ", e);
                        // The raw payload is logged because no JSON object is built in this
                        // branch.
                        logger.log(Level.WARNING, "The JSON data received from agent is: {0}", new Object[]{strXml});
                    }
                }
            } else if (statusType == 202) {
                logger.log(Level.INFO, "DS url status  queue data to db processing is started");
                // There is no empty check or local try here. A parse or handler failure is logged
                // by the outer catch with the whole queue item.
                JSONObject updateStatus = PatchUtil.getInstance().convertPatchStringToJSONObject(strXml);
                DsURLStatusHandler.processStatusUpdate(updateStatus);
                logger.log(Level.INFO, "DS url status data queue data to db process completed");
            } else if (statusType == 201) {
                dsDownloadQueueData = null;
                if (strXml != null && !strXml.equals("")) {
                    try {
                        dsDownloadQueueData = PatchUtil.getInstance().convertPatchStringToJSONObject(strXml);
                        // DS download items need remoteOfficeID. dsDownloadData is fetched before
                        // the action is checked, so a missing dsDownloadData throws even when no
                        // action is given.
                        if (dsDownloadQueueData != null && dsDownloadQueueData.has("remoteOfficeID")) {
                            Long remoteOfficeID = Long.valueOf(dsDownloadQueueData.get("remoteOfficeID").toString());
                            JSONObject dsDownloadData = dsDownloadQueueData.getJSONObject("dsDownloadData");
                            // Actions are matched case-insensitively. An absent or unrecognised
                            // action is ignored without any log.
                            if (dsDownloadQueueData.has("action")) {
                                String action = dsDownloadQueueData.get("action").toString();
                                if (action.equalsIgnoreCase("dep_file_download")) {
                                    patchUtil.processDSDepFileDownloadJSON(remoteOfficeID, dsDownloadData);
                                } else if (action.equalsIgnoreCase("patch_download")) {
                                    patchUtil.processDSDownloadJSON(remoteOfficeID, dsDownloadData);
                                } else if(action.equalsIgnoreCase("ds_patch_store_cleanup")){
                                    // The cleanup path first flattens the patch-to-language map
                                    // into "patchId_languageId" strings.
                                    ArrayList patchDetails = convertJSONToArrayList(dsDownloadData);
                                    PatchStoreCleanupUtil.getInstance().cleanupPatches(patchDetails,remoteOfficeID);
                                }
                            }
                        }

                    } catch (Exception ee) {
                        SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured while processing DS download queue data ", ee);
                        logger.log(Level.WARNING, "The DS Download JSON data received from DS is: " + String.valueOf(dsDownloadQueueData));
                        ee.printStackTrace();
                    }
                }

            } 
            else if(statusType == 203){
                dsDownloadQueueData = null;
                if (strXml != null && !strXml.equals("")) {
                    try {
                        dsDownloadQueueData = patchUtil.convertPatchStringToJSONObject(strXml);
                        if (dsDownloadQueueData != null && dsDownloadQueueData.has("remoteOfficeID")) {
                            Long remoteOfficeID = Long.valueOf(dsDownloadQueueData.get("remoteOfficeID").toString());
                            // In type 203, dsDownloadData must be a JSON array, whereas type 201
                            // expects an object under the same key.
                            JSONArray dsDownloadData = dsDownloadQueueData.getJSONArray("dsDownloadData");
                            SWPackageUtil.getInstance().processDSSWPkgDownloadJSON(remoteOfficeID,dsDownloadData);
                        }

                    } catch (Exception ee) {
                        SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured while processing DS download queue data ", ee);
                        logger.log(Level.WARNING, "The DS Download JSON data received from DS is: " + String.valueOf(dsDownloadQueueData));
                        ee.printStackTrace();
                    }
                }
            }
            else if (statusType == 40) {
                SyMLogger.debug(patchMgmtLogger, sourceClass, sourceMethod, "Going to call download request for PATCH_DEPENDENCY_SCAN");
                try {
                    if (strXml != null && strXml.length() > 0) {
                        SyMLogger.debug(patchMgmtLogger, sourceClass, sourceMethod, "PATCH_DEPENDENCY_SCAN StrXML = " + strXml);
                        // resourceID stays 0 when the DataObject is null or has no AgentParams
                        // table.
                        long resourceID = 0;
                        DataObject dataObject = patchUtil.getPatchDataObject(strXml, sourceClass);
                        if (dataObject != null && dataObject.containsTable("AgentParams")) {
                            resourceID = Long.parseLong((String) InvDataPopulator.getInstance().getAgentParamValue(dataObject, "RESOURCE_ID"));
                        }

                        // The client scan status is updated only for a real resource whose current
                        // scan status is 227. The call passes 2, 228 and the success message key.
                        if (resourceID != 0 && patchUtil.patchScanStatusForResource(resourceID) == 227) {
                            // setting scanning complete for this resource
                            patchUtil.updateClientScanStatus(Long.valueOf(resourceID), 2, 228, "dc.patch.util.Scanning_completedsuccessfully");
                        } else {
                            SyMLogger.debug(patchMgmtLogger, sourceClass, sourceMethod, "PATCH_DEPENDENCY_SCAN Resource ID is Empty.");
                        }
                        // This runs whether or not a resource ID was found, so the dependency
                        // details are stored even for a zero ID.
                        if (!patchUtil.isDSDirectDownloadEnabled()) {
                            patchUtil.updateDepPackageDetails(dataObject, 40);
                        }
                    } else {
                        SyMLogger.debug(patchMgmtLogger, sourceClass, sourceMethod, "PATCH_DEPENDENCY_SCAN StrXML is Empty.");
                    }
                } catch (Exception ex) {
                    SyMLogger.error(patchMgmtLogger, sourceClass, sourceMethod, "PATCH_DEPENDENCY_SCAN Update failed.", ex);
                }
                // This is logged outside the try, so it appears on both success and failure.
                SyMLogger.debug(patchMgmtLogger, sourceClass, sourceMethod, "PATCH_DEPENDENCY_SCAN Status Update Ends Here.");

            } else if (statusType == 42) {

                if (strXml != null && strXml.length() > 0) {
                    SyMLogger.info(PSSP_LOGGER, sourceClass, sourceMethod, "PUBLISHED_PATCH_DIFF StrXML = " + strXml);
                    // Types 42 and 43 share populatePublishedStatus and differ only in the flag:
                    // TRUE here, FALSE for 43. There is no local try, so parse errors reach the
                    // outer catch.
                    jsonObject = PatchUtil.getInstance().convertPatchStringToJSONObject(strXml);
                    if (!PatchSSPUtil.getInstance().populatePublishedStatus(jsonObject, Boolean.TRUE)) {
                        SyMLogger.warning(PSSP_LOGGER, sourceClass, sourceMethod, "PUBLISHED_PATCH_DIFF update Failed");
                    } else {
                        SyMLogger.warning(PSSP_LOGGER, sourceClass, sourceMethod, "PUBLISHED_PATCH_DIFF update Success");
                    }
                } else {
                    SyMLogger.warning(PSSP_LOGGER, sourceClass, sourceMethod, "PUBLISHED_PATCH_DIFF StrXML is Empty.");
                }

            } else if (statusType == 43) {

                if (strXml != null && strXml.length() > 0) {
                    SyMLogger.info(PSSP_LOGGER, sourceClass, sourceMethod, "PUBLISHED_PATCH_FULL StrXML = " + strXml);
                    jsonObject = PatchUtil.getInstance().convertPatchStringToJSONObject(strXml);
                    if (!PatchSSPUtil.getInstance().populatePublishedStatus(jsonObject, Boolean.FALSE)) {
                        SyMLogger.warning(PSSP_LOGGER, sourceClass, sourceMethod, "PUBLISHED_PATCH_FULL update Failed");
                    } else {
                        SyMLogger.warning(PSSP_LOGGER, sourceClass, sourceMethod, "PUBLISHED_PATCH_FULL update Success");
                    }
                } else {
                    SyMLogger.warning(PSSP_LOGGER, sourceClass, sourceMethod, "PUBLISHED_PATCH_FULL StrXML is Empty.");
                }

            } else if (statusType == 44) {

                if (strXml != null && strXml.length() > 0) {
                    SyMLogger.info(PSSP_LOGGER, sourceClass, sourceMethod, "PUBLISHED_PATCH_INSTALL_STATUS StrXML = " + strXml);
                    // Type 44 uses the install-status routine instead of the published-status one.
                    // Its result is logged at warning level on both outcomes, as in types 42 and
                    // 43.
                    jsonObject = PatchUtil.getInstance().convertPatchStringToJSONObject(strXml);
                    if (!PatchSSPUtil.getInstance().populateSSPInstallStatus(jsonObject)) {
                        SyMLogger.warning(PSSP_LOGGER, sourceClass, sourceMethod, "PUBLISHED_PATCH_INSTALL_STATUS update Failed");
                    } else {
                        SyMLogger.warning(PSSP_LOGGER, sourceClass, sourceMethod, "PUBLISHED_PATCH_INSTALL_STATUS update Success");
                    }
                } else {
                    SyMLogger.warning(PSSP_LOGGER, sourceClass, sourceMethod, "PUBLISHED_PATCH_INSTALL_STATUS StrXML is Empty.");
                }

            } else {

                // Only type -1 reaches this branch, because every other excluded type has its own
                // branch above.
                DataObject patchDataDO = null;
                try {
                    // The payload is parsed before the empty check. A SAXParseException skips the
                    // inventory step and goes to the retry below.
                    patchDataDO = patchUtil.getPatchDataObject(strXml, sourceClass);
                if (strXml != null && !strXml.equals("")) {
                    SyMLogger.debug(patchMgmtLogger, sourceClass, sourceMethod, "PATCH_SCAN StrXML = " + strXml);
                    if (patchDataDO != null && patchDataDO.containsTable("AgentParams") && CustomerInfoUtil.isPMP()) {
                        // Here RESOURCE_ID is stored in the inventory table as a String, whereas
                        // the type 38 branch stores a Long.
                        String resourceID = (String) InvDataPopulator.getInstance().getAgentParamValue(patchDataDO, "RESOURCE_ID");
                        String os_version = (String) InvDataPopulator.getInstance().getAgentParamValue(patchDataDO, "OS_VERSION");
                        String os_name = (String) InvDataPopulator.getInstance().getAgentParamValue(patchDataDO, "OS_NAME");
                        String service_pack = (String) InvDataPopulator.getInstance().getAgentParamValue(patchDataDO, "SERVICE_PACK");
                        String sys_type = (String) InvDataPopulator.getInstance().getAgentParamValue(patchDataDO, "SYSTEM_TYPE");
                        String comp_type = (String) InvDataPopulator.getInstance().getAgentParamValue(patchDataDO, "COMPUTER_TYPE");
                        String name = (String) InvDataPopulator.getInstance().getAgentParamValue(patchDataDO, "NAME");
                        String customer = (String) InvDataPopulator.getInstance().getAgentParamValue(patchDataDO, "CUSTOMER_ID");
                        if (name != null && os_version != null && os_name != null && service_pack != null && sys_type != null && comp_type != null && customer != null) {
                            Hashtable invData = new Hashtable();
                            invData.put("RESOURCE_ID", resourceID);
                            invData.put("NAME", name);
                            invData.put("OS_VERSION", os_version);
                            invData.put("OS_NAME", os_name);
                            invData.put("SERVICE_PACK", service_pack);
                            invData.put("SYSTEM_TYPE", sys_type);
                            invData.put("COMPUTER_TYPE", Integer.valueOf(comp_type));
                            invData.put("CUSTOMER_ID", Long.valueOf(customer));
                            patchUtil.populateInvScanData(invData);
                        }
                    }
                }
                SyMLogger.debug(patchMgmtLogger, sourceClass, sourceMethod, "PATCH_SCAN Status Update Ends Here.");
                }
                catch(SAXParseException ex){
                    SyMLogger.warning(logger, sourceClass, sourceMethod, "SAX Parse Exception occured. So gonna remove non-printable chars." );
                    // On a parse error, non-printable characters are stripped and the text is
                    // parsed once more. A second failure propagates to the outer catch, so the
                    // patch details are not populated.
                    String strTemp = patchUtil.removeNonPrintableChar(strXml, sourceClass);
                    patchDataDO = patchUtil.getPatchDataObject(strTemp, sourceClass);
                }

                // This runs after both a normal parse and the retry. The resource ID it returns is
                // the one marked scan-complete.
                long resId = patchUtil.populatePatchDetails(patchDataDO);
                // mark the patch scan of this resource as complete
                PatchUtil.getInstance().updatePatchScanComplete(resId);
            }
        } catch (Exception ex) {
            // The whole queue item is logged through its toString before the error, so the failing
            // payload can be traced.
            SyMLogger.info(logger, sourceClass, sourceMethod, "Received DCQueue data : " + qData);
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured while populating queue data ", ex);
        }
    }
    
    /**
     * Builds "patchId_languageId" strings from a map of patch ID keys to language objects. Only
     * the first language key the iterator yields is used for each patch, because the check is an
     * if rather than a loop. For example, {"101":{"3":..,"5":..}} gives only 101_3 or only 101_5.
     * Both keys are parsed as numbers, so "0101" and "101" both become "101_…" and the contains
     * check keeps only one. A non-numeric key or a non-object value throws to the caller.
     */
    private ArrayList convertJSONToArrayList(JSONObject patchJSON) throws Exception{
        ArrayList patchDetails=new ArrayList();
        Iterator patchIDs=patchJSON.keys();
        while(patchIDs.hasNext()){
            String patchIDStr=patchIDs.next().toString();
            JSONObject langArray=patchJSON.getJSONObject(patchIDStr);
            // Patches whose language object is empty are skipped.
            if(langArray!=null && langArray.length()>0){
                Iterator languageIDs=langArray.keys();
                if(languageIDs.hasNext()){
                    String languageIDStr=languageIDs.next().toString();
                    String patchEntry=Long.parseLong(patchIDStr)+"_"+Integer.parseInt(languageIDStr);
                    if(!patchDetails.contains(patchEntry)){
                        patchDetails.add(patchEntry);
                    }
                }
            }
        }
        return patchDetails;
    }

    /**
     * Returns the value's toString, or null when the key is absent, in which case it also logs the
     * missing column. A JSON null comes back as the text "null", which passes the caller's null
     * check. Exceptions are printed and give null.
     */
    public String getInvDiffScanData(JSONObject agentData, String searchColumn) {
        String data = null;
        try {
            if (agentData.has(searchColumn)) {
                data = String.valueOf(agentData.get(searchColumn).toString());
            } else {
                logger.log(Level.INFO,"data missing for "+searchColumn);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

}
