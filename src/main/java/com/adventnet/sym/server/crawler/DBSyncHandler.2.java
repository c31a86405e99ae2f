package com.adventnet.sym.server.crawler;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.patch.epm.ScanXmlGenerator;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.dc.vulnerability.core.handler.VMPApplicationAddOnHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;
import com.me.uems.patch_mgmt.task.TestEnvSync;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Logger;

public class DBSyncHandler {

    static Logger logger = Logger.getLogger("CRSLogger");
    String sourceClass = "DBSyncHandler";
    /**
     * The default type; every branch below is chosen by this value.
     */
    public String updateType = "SWDBUpdate";

    /**
     * Checks CRS for updates of the given module, downloads the changed definition data,
     * applies it and reports the progress through status codes.
     */
    public int synchorinizeModule(String moduleKeyName,String productionModuleKeyName,String schemaVersion,String baseFolder) {
        // Statuses sent in order: 0 at the start, 30 once updates are found, then 40 (or the scan
        // remarks), then 50. The run ends with 1100 on success or 1010 when there is nothing to
        // download. 2020 means the diff or existing files are missing, and 2030 means the download
        // or apply failed. The method returns 0 on success, -1 on failure, or the update check's
        // own non-zero code.
        initModuleSyncResult(moduleKeyName);
        String sourceMethod = "synchorinizeModule";
        int errorCode = -1;
        sendStatus(0);
        try {
            Properties crsProps     = new Properties();
            crsProps.put("baseFolder", baseFolder);
            // Everything after this reads from crsProps as filled here: metadata file name and
            // path, checksum and its type, CRS_META_DATA_VERSION and localMetaDataId. A non-zero
            // result is returned unchanged and no further status is sent.
            int errorStat = checkForCRSUpdates(moduleKeyName,productionModuleKeyName,schemaVersion,crsProps);
            if (errorStat == 0) {   
                String defenitionXML        = (String) crsProps.get("CRS_META_DATA_FILE_NAME");
                String defenitionLocation   = (String) crsProps.get("CRS_META_DATA_FILE_PATH");
                String checksum     = crsProps.getProperty("CHECKSUM");
                String checksumType     = crsProps.getProperty("CHECKSUM_TYPE");
                // For example, path "defs/sw" and name "meta.xml" give "defs/sw/meta.xml".
                // getNativePath converts this form before it goes into downloadProps.
                String relLocation          = defenitionLocation + "/" + defenitionXML;
                DataObject modifiedDef      = null;
                SyMLogger.info(logger, sourceClass, sourceMethod, "relLocation : " + relLocation);
                sendStatus(30);
                // The six DB-update types take a separate path. Their diff comes from
                // getDefinitionMetaDO and is applied at once by synchronizeDiffDetails, whose
                // result becomes the return value. These types skip the download block below, so
                // they end at the final return with no 1100 or 2030 sent from here.
                // synchronizeDiffDetails runs before the diff is checked for null.
                if ("PatchDBUpdate".equalsIgnoreCase(updateType) || "MacPatchDBUpdate".equalsIgnoreCase(updateType) || "LinuxPatchDBUpdate".equalsIgnoreCase(updateType) || "SoftwareMgmtDBUpdate".equalsIgnoreCase(updateType) || "CISDBUpdate".equalsIgnoreCase(updateType) || "NetworkDeviceDBUpdate".equalsIgnoreCase(updateType)) {
                    modifiedDef = getDefinitionMetaDO(relLocation,baseFolder,checksum,checksumType);
                    errorCode   = synchronizeDiffDetails(modifiedDef,moduleKeyName,crsProps,baseFolder);
                } 
                else {
                    modifiedDef = getDefenitionDiff(relLocation,baseFolder,checksum,checksumType);
                }
                // A null diff, from either path above, ends with status 2020.
                if (modifiedDef == null) {
                    sendStatus(2020);
                    SyMLogger.warning(logger, sourceClass, sourceMethod, "Failed to find diff of defenition data : crs : " + crsProps);
                    return -1;
                }
                // Types in this list skip the missing-file check. Other types, such as SWDBUpdate,
                // ScriptRepoDBUpdate and ubuntu- or debian-patch-download-details, end with 2020
                // when an existing file is missing. contains matches case exactly, while the other
                // updateType checks here ignore case.
                ArrayList upTypes = new ArrayList();
                upTypes.add("PatchDBUpdate");
                upTypes.add("MacPatchDBUpdate");
                upTypes.add("LinuxPatchDBUpdate");
                upTypes.add("SoftwareMgmtDBUpdate");
                upTypes.add("NetworkDeviceDBUpdate");
                upTypes.add("CISDBUpdate");
                upTypes.add("PatchScan");
                upTypes.add("ComplianceScan");
                upTypes.add("IndependentChecks");
                upTypes.add("SCAPProcessor");
                upTypes.add("WinSCAPChecks");
                upTypes.add("VulScan");
                upTypes.add("ServerDetectionChecks");
                upTypes.add("MisconfigEngine");
                upTypes.add("MacPatchScan");
                upTypes.add("LinuxPatchScan");
                upTypes.add("ExternalDownloader");
                upTypes.add("patch-download-details");
                upTypes.add("mac-patch-download-details");
                upTypes.add("DS-crawler-details");
                upTypes.add("DriverDLL");
                upTypes.add("drvForceUpdateExe");
                upTypes.add("LinuxVulScan");
                upTypes.add("LinuxTaskEngine");
                upTypes.add("dcPatchUtilsDll");
                upTypes.add("NetworkDeviceScan");
                upTypes.add("NetworkDeviceDLLs");
                upTypes.add("DCRepoListManager");
                upTypes.add("LinuxComplianceScan");
                upTypes.add("LinuxComplianceSO");
                upTypes.add("TrustAgent");
                if (!(upTypes.contains(updateType))) {
                    if (isAnyFileMissing(modifiedDef)) {
                        sendStatus(2020);
                        SyMLogger.warning(logger, sourceClass, sourceMethod, "Few of the existing files are missing...");
                        return -1;
                    }
                }
                // Scan types record "In progress" in the remarks hash instead of sending status
                // 40. The final else branch below later writes "Completed" under a constant picked
                // by the same mapping, so both mappings must stay in step.
                if (updateType.equalsIgnoreCase("PatchScan") || updateType.equalsIgnoreCase("MacPatchScan") || updateType.equalsIgnoreCase("LinuxPatchScan") || updateType.equalsIgnoreCase("patch-download-details") || updateType.equalsIgnoreCase("mac-patch-download-details") || updateType.equalsIgnoreCase("ubuntu-patch-download-details") || updateType.equalsIgnoreCase("debian-patch-download-details") || updateType.equalsIgnoreCase("DS-crawler-details") || updateType.equalsIgnoreCase("VulScan") || updateType.equalsIgnoreCase("LinuxVulScan") || updateType.equalsIgnoreCase("NetworkDeviceScan")) {
                    String scanDataConstant = "DOWNLOAD_SCAN_DATA";
                    if (updateType.equalsIgnoreCase("MacPatchScan")) {
                        scanDataConstant = "DOWNLOAD_MAC_SCAN_DATA";
                    } else if (updateType.equalsIgnoreCase("LinuxPatchScan")) {
                        scanDataConstant = "DOWNLOAD_LINUX_SCAN_DATA";
                    } else if (updateType.equalsIgnoreCase("VulScan")) {
                        scanDataConstant = "DOWNLOAD_VULNERABLE_SCAN_DATA";
                    } else if (updateType.equalsIgnoreCase("LinuxVulScan")) {
                        scanDataConstant = "DOWNLOADING_LINUX_VULNERABLE_SCAN_DATA";
                    } else if (updateType.equalsIgnoreCase("NetworkDeviceScan")) {
                        scanDataConstant = "DOWNLOAD_NETWORKDEVICE_SCAN_DATA";
                    }
                    PatchUtil pd = PatchUtil.getInstance();
                    pd.addOrUpdateVulDBRemarksHash(scanDataConstant, "In progress");
                } else {
                    sendStatus(40);
                }
                //Download XMLs
                Properties downloadProps = null;
                if (!("PatchDBUpdate".equalsIgnoreCase(updateType) || "MacPatchDBUpdate".equalsIgnoreCase(updateType) || "LinuxPatchDBUpdate".equalsIgnoreCase(updateType) || "SoftwareMgmtDBUpdate".equalsIgnoreCase(updateType) || "CISDBUpdate".equalsIgnoreCase(updateType) || "NetworkDeviceDBUpdate".equalsIgnoreCase(updateType))) {
                	//Setting up the meta data to test automation envs.
                	if(TestEnvSync.isTestEnvSync()) {
                		Iterator diffRows = modifiedDef.getRows("DefinitionMetaData");
                		Long oldVersion  = 0L;
                		while(diffRows.hasNext()){
                		        Row row = (Row) diffRows.next();
                		        oldVersion = (Long) row.get("DEFINITION_VERSION");
                		        SyMLogger.info(logger, sourceClass, sourceMethod, "modified definition Version for non-sql files: "+(oldVersion-1) );
                		        row.set("DEFINITION_VERSION", oldVersion-1);
                		        modifiedDef.updateRow(row);
                		    }
                		// oldVersion - 1 is a long and is boxed to Long here. The later (Long)
                		// cast of CRS_META_DATA_VERSION relies on that.
                		crsProps.put("CRS_META_DATA_VERSION", oldVersion-1);
                	}
                    downloadProps = downloadXMLs(modifiedDef,baseFolder);
                    // A null result means there was nothing to download. Types in this list end
                    // with status 1010 and return 0; unlike the missing-file list, this one also
                    // holds SWDBUpdate. Any other type, such as ScriptRepoDBUpdate, ends with 2020
                    // and -1.
                    if (downloadProps == null) {
                        ArrayList updateTypes = new ArrayList();
                        updateTypes.add("PatchDBUpdate");
                        updateTypes.add("MacPatchDBUpdate");
                        updateTypes.add("LinuxPatchDBUpdate");
                        updateTypes.add("SoftwareMgmtDBUpdate");
                        updateTypes.add("NetworkDeviceDBUpdate");
                        updateTypes.add("CISDBUpdate");
                        updateTypes.add("PatchScan");
                        updateTypes.add("ComplianceScan");
                        updateTypes.add("IndependentChecks");
                        updateTypes.add("SCAPProcessor");
                        updateTypes.add("WinSCAPChecks");
                        updateTypes.add("VulScan");
                        updateTypes.add("ServerDetectionChecks");
                        updateTypes.add("MisconfigEngine");
                        updateTypes.add("MacPatchScan");
                        updateTypes.add("LinuxPatchScan");
                        updateTypes.add("LinuxVulScan");
                        updateTypes.add("ExternalDownloader");
                        updateTypes.add("SWDBUpdate");
                        updateTypes.add("patch-download-details");
                        updateTypes.add("mac-patch-download-details");
                        updateTypes.add("DS-crawler-details");
                        updateTypes.add("DriverDLL");
                        updateTypes.add("drvForceUpdateExe");
                        updateTypes.add("LinuxTaskEngine");
                        updateTypes.add("dcPatchUtilsDll");
                        updateTypes.add("NetworkDeviceScan");
                        updateTypes.add("NetworkDeviceDLLs");
                        updateTypes.add("DCRepoListManager");
                        updateTypes.add("LinuxComplianceScan");
                        updateTypes.add("LinuxComplianceSO");
                        updateTypes.add("TrustAgent");
                        if (!(updateTypes.contains(updateType))) {
                            sendStatus(2020);
                            SyMLogger.warning(logger, sourceClass, sourceMethod, "No change in xmls found - " + modifiedDef);
                            return -1;
                        } else {
                            sendStatus(1010);
                            return 0;
                        }
                    }
                    else if (downloadProps.containsKey("downloadStatus")) {
                        Integer downloadStatus = (Integer) downloadProps.get("downloadStatus");
                        if (downloadStatus == -1) {
                            sendStatus(2030);
                            return -1;
                        }
                    }
                    ArrayList updateXMLTypes = new ArrayList();
                    updateXMLTypes.add("PatchDBUpdate");
                    updateXMLTypes.add("MacPatchDBUpdate");
                    updateXMLTypes.add("LinuxPatchDBUpdate");
                    updateXMLTypes.add("SoftwareMgmtDBUpdate");
                    updateXMLTypes.add("NetworkDeviceDBUpdate");
                    updateXMLTypes.add("CISDBUpdate");
                    updateXMLTypes.add("PatchScan");
                    updateXMLTypes.add("ComplianceScan");
                    updateXMLTypes.add("IndependentChecks");
                    updateXMLTypes.add("SCAPProcessor");
                    updateXMLTypes.add("WinSCAPChecks");
                    updateXMLTypes.add("VulScan");
                    updateXMLTypes.add("ServerDetectionChecks");
                    updateXMLTypes.add("MisconfigEngine");
                    updateXMLTypes.add("MacPatchScan");
                    updateXMLTypes.add("LinuxPatchScan");
                    updateXMLTypes.add("LinuxVulScan");
                    updateXMLTypes.add("ExternalDownloader");
                    updateXMLTypes.add("patch-download-details");
                    updateXMLTypes.add("mac-patch-download-details");
                    updateXMLTypes.add("DS-crawler-details");
                    updateXMLTypes.add("DriverDLL");
                    updateXMLTypes.add("drvForceUpdateExe");
                    updateXMLTypes.add("LinuxTaskEngine");
                    updateXMLTypes.add("dcPatchUtilsDll");
                    updateXMLTypes.add("NetworkDeviceScan");
                    updateXMLTypes.add("NetworkDeviceDLLs");
                    updateXMLTypes.add("DCRepoListManager");
                    updateXMLTypes.add("LinuxComplianceScan");
                    updateXMLTypes.add("LinuxComplianceSO");
                    updateXMLTypes.add("TrustAgent");
                    // Status 50 is sent only for types outside this list, such as SWDBUpdate and
                    // ScriptRepoDBUpdate.
                    if (!(updateXMLTypes.contains(updateType))) {
                        sendStatus(50);
                    }
                    // In a test environment, this is the version lowered above.
                    Long metaDataVer = (Long) crsProps.get("CRS_META_DATA_VERSION");
                    downloadProps.put("metaDataVersion", metaDataVer);
                    downloadProps.put("metaDataId", crsProps.get("localMetaDataId"));
                    downloadProps.put("defRelLocation", getNativePath(relLocation));
                    downloadProps.put("baseFolder", baseFolder);
                    boolean updatingToDB = true;
                    new VMPApplicationAddOnHandler();
                    // Every branch below sets updatingToDB, and a false value ends with status
                    // 2030 and -1.
                    if (("PatchDBUpdate".equalsIgnoreCase(updateType) || "MacPatchDBUpdate".equalsIgnoreCase(updateType) || "LinuxPatchDBUpdate".equalsIgnoreCase(updateType) || "NetworkDeviceDBUpdate".equalsIgnoreCase(updateType))) {
                        updatingToDB = updateSQLToDB(downloadProps);
                    } else if (updateType.equalsIgnoreCase("SoftwareMgmtDBUpdate")) {
                        updatingToDB = updateSQLToDB(downloadProps);
                    } else if (updateType.equalsIgnoreCase("CISDBUpdate")) {
                        updatingToDB = updateSQLToDB(downloadProps);
                        if (!updatingToDB) {
                            DBCrawlerSyncUtil.updateStaticCrawlerParam("SQL_DUMB_FAILED", "false");
                            DBCrawlerSyncUtil.updateStaticCrawlerParam("CIS_DB_SYNC_FAILED", "true");
                        }
                    } else if (updateType.equalsIgnoreCase("SWDBUpdate")) {
                        updatingToDB = updateXMLToDB(downloadProps);
                    } else if (updateType.equalsIgnoreCase("ScriptRepoDBUpdate")) {
                        updatingToDB = updateXMLToDB(downloadProps);
                    } else if (updateType.equalsIgnoreCase("ExternalDownloader")) {
                        updatingToDB = PatchAPIFactoryProvider.getPatchDBSyncApi().copyExternalDownloader(downloadProps);
                    } else if (updateType.equalsIgnoreCase("DriverDLL")) {
                        updatingToDB = copyDriverDll(downloadProps);
                    } else if (updateType.equalsIgnoreCase("dcPatchUtilsDll")) {
                        updatingToDB = this.copyDcPatchUtilsDll(downloadProps);
                    } else if (updateType.equalsIgnoreCase("drvForceUpdateExe")) {
                        updatingToDB = copyDrvForceUpdateExe(downloadProps);
                    } else if (updateType.equalsIgnoreCase("DCRepoListManager")) {
                        updatingToDB = copyDCRepoListManager(downloadProps);
                    } else {
                        if (updateType.equalsIgnoreCase("ServerDetectionChecks")) {
                            updatingToDB = copyVulnScanDLLs(downloadProps);
                            // Vulnerability resources are regenerated only on SAS or when the
                            // vulnerability add-on is enabled, and only after the copy. The copy
                            // result alone decides updatingToDB.
                            if ((CustomerInfoUtil.isSAS()) || (VMPApplicationAddOnHandler.isVulnerabilityEnabled())) {
                                String fileName = "ServerDetectionChecks.dll.gz";
                                handleVulResource(downloadProps, fileName, String.valueOf(1));
                            }
                        } else if (updateType.equalsIgnoreCase("MisconfigEngine")) {
                            updatingToDB = copyVulnScanDLLs(downloadProps);
                            if ((CustomerInfoUtil.isSAS()) || (VMPApplicationAddOnHandler.isVulnerabilityEnabled())) {
                                String fileName = "MisconfigEngine.dll.gz";
                                handleVulResource(downloadProps, fileName, String.valueOf(1));
                            }
                        }else if (updateType.equalsIgnoreCase("IndependentChecks")) {
                            updatingToDB = copyComplianceScanDLLs(downloadProps);
                            if ((CustomerInfoUtil.isSAS()) || (VMPApplicationAddOnHandler.isVulnerabilityEnabled())) {
                                ScanXmlGenerator.generateLocalComplianceResources(1, "IndependentChecks.dll.gz");
                            }
                        } else if (updateType.equalsIgnoreCase("SCAPProcessor")) {
                            updatingToDB = copyComplianceScanDLLs(downloadProps);
                            if ((CustomerInfoUtil.isSAS()) || (VMPApplicationAddOnHandler.isVulnerabilityEnabled())) {
                                ScanXmlGenerator.generateLocalComplianceResources(1, "SCAPProcessor.exe.gz");
                            }
                        } else if (updateType.equalsIgnoreCase("WinSCAPChecks")) {
                            updatingToDB = copyComplianceScanDLLs(downloadProps);
                            if ((CustomerInfoUtil.isSAS()) || (VMPApplicationAddOnHandler.isVulnerabilityEnabled())) {
                                ScanXmlGenerator.generateLocalComplianceResources(1, "WinSCAPChecks.dll.gz");
                            }
                        } else if (updateType.equalsIgnoreCase("LinuxTaskEngine")) {
                            updatingToDB = copyVulnScanDLLs(downloadProps);
                            if ((CustomerInfoUtil.isSAS()) || (VMPApplicationAddOnHandler.isVulnerabilityEnabled())) {
                                String fileName = "dctaskengine.zip";
                                handleVulResource(downloadProps, fileName, String.valueOf(3));
                            }
                        } else if (updateType.equalsIgnoreCase("LinuxComplianceSO")) {
                            updatingToDB = this.copyComplianceScanDLLsSO(downloadProps);
                        }
                       else if(updateType.equalsIgnoreCase("NetworkDeviceDLLs"))
                       {
                    	   if(!CustomerInfoUtil.isSAS() && !PatchUtil.getInstance().isDSDirectDownloadEnabled() )
                    	   {
	                           PatchAPIFactoryProvider.getPatchDBSyncApi().copyNetworkDeviceDlls(downloadProps,updateType);
                    	   }
                       } else {
                            SyMLogger.info(logger, sourceClass, sourceMethod, "Going to copy the patchscan.7z file...");
                            updatingToDB = copyScanZipFile(downloadProps);
                            String scanDataConstant = "DOWNLOAD_SCAN_DATA";
                            if (updateType.equalsIgnoreCase("MacPatchScan")) {
                                scanDataConstant = "DOWNLOAD_MAC_SCAN_DATA";
                            } else if (updateType.equalsIgnoreCase("LinuxPatchScan")) {
                                scanDataConstant = "DOWNLOAD_LINUX_SCAN_DATA";
                            } else if (updateType.equalsIgnoreCase("VulScan")) {
                                scanDataConstant = "DOWNLOAD_VULNERABLE_SCAN_DATA";
                            } else if (updateType.equalsIgnoreCase("LinuxVulScan")) {
                                scanDataConstant = "DOWNLOADING_LINUX_VULNERABLE_SCAN_DATA";
                            } else if (updateType.equalsIgnoreCase("NetworkDeviceScan")) {
                                scanDataConstant = "DOWNLOAD_NETWORKDEVICE_SCAN_DATA";
                            }
                            PatchUtil pd = PatchUtil.getInstance();
                            pd.addOrUpdateVulDBRemarksHash(scanDataConstant, "Completed");
                        }
                    }
                    // Local CRS data is regenerated before the obsolete files are deleted. A
                    // failed delete is logged and the loop moves on. A missing deleteList throws
                    // inside the outer try, which only logs it, so success is still reported.
                    if (updatingToDB) {
                        SyMLogger.warning(logger, sourceClass, sourceMethod, "Local CRS XML data will be updated and temporary folder will be removed...");
                        generateLocalCrs();
                        try {
                            ArrayList removedFiles = (ArrayList) downloadProps.get("deleteList");
                            Iterator delIter = removedFiles.iterator();
                            while (delIter.hasNext()) {
                                String delFile = (String) delIter.next();
                                try {
                                    ApiFactory.getFileAccessAPI().deleteFile(delFile);
                                    SyMLogger.info(logger, sourceClass, sourceMethod, delFile + " is deleted...");
                                } catch (Exception dex) {
                                	SyMLogger.error(logger, sourceClass, sourceMethod, "Failed to delete " + delFile + " after deleting defenition", dex);
                                }
                            }
                        } catch (Exception dx) {
                            SyMLogger.warning(logger, sourceClass, sourceMethod, "Failed to delete unused files" + dx);
                        }
                        // 1100 marks full success, and listeners receive a table mapping
                        // moduleKeyName to 0.
                        sendStatus(1100);
                        errorCode = 0;
                        Hashtable table = new Hashtable();
                        table.put(moduleKeyName, errorCode);
                        notifyChangeListener(table);
                        return errorCode;
                    } else {
                        sendStatus(2030);
                        SyMLogger.warning(logger, sourceClass, sourceMethod, "Failed to update db with downloaded data");
                        return -1;
                    }
                }
                // Only the six DB-update types reach this line, returning synchronizeDiffDetails'
                // result.
                return errorCode;
            } else {
                SyMLogger.info(logger, sourceClass, sourceMethod, "Could not find Updates in CRS...");
                return errorStat;
            }
        } catch (Exception exp) {
        	SyMLogger.error(logger, sourceClass, sourceMethod, "Exception in updating : " + moduleKeyName, exp);
            errorCode = -1;
        }
        return errorCode;
    }

}
