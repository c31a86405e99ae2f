package com.adventnet.sym.server.crawler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.patch.epm.ScanXmlGenerator;
import com.adventnet.sym.server.patch.util.PatchConstants;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.compliance.core.utils.ComplianceUtil;
import com.me.dc.vulnerability.core.NetworkDevicesUtil;
import com.me.dc.vulnerability.core.handler.VMPApplicationAddOnHandler;
import com.me.dc.vulnerability.core.utils.VulUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Moves downloaded CRS definition files into place, regenerates the local scan resources, and
 * records the new definition data and module version in the DB.
 */
public class DBSyncHandler {
    static Logger logger = Logger.getLogger("CRSLogger");
    String sourceClass = "DBSyncHandler";
    private static final String SEPARATOR = File.separator;
    /**
     * Chooses the client data folder and whether the copy is skipped. It is compared by exact
     * value, except for the download-details names, which use substring matching.
     */
    public String updateType = "SWDBUpdate";
    private String xmlsBase = null;
    private String baseDir = ApiFactoryProvider.getUtilAccessAPI().getServerHome()+SEPARATOR+"conf"+SEPARATOR+"CRSData"+SEPARATOR;
    String sysBaseDir = ApiFactoryProvider.getUtilAccessAPI().getServerHome();

    
    /***
     * Copies the downloaded scan files to the client data folders, regenerates the local resources
     * and updates the definition data and the CRS module version in the DB.
     * @param downloadProps download details
     * @return true if the DB update was committed
     */
    @SuppressWarnings("unchecked")
    private boolean copyScanZipFile(Properties downloadProps){
        String sourceMethod = "copyScanZipFile";
        boolean returnType = false;
        boolean fileCopyStarted = false;
        // The download list is read outside the try block. A missing "downloadList" entry
        // therefore throws out of the method instead of being caught and rolled back.
        ArrayList downloadedXML = (ArrayList) downloadProps.get("downloadList");
        int listLength = downloadedXML.size();
        try {
            String baseFolder = (String) downloadProps.get("baseFolder");
            DataObject defData = (DataObject) downloadProps.get("modifiedDef");
            List<String> scanDataFileNames = new ArrayList();
            List<String> scanDataXMLFileNames = new ArrayList();
            List<String> vulScanDataFileNames = new ArrayList();
            List<String> scanDataGZFileNames = new ArrayList();
            List<String> vulScanDataGZFileNames = new ArrayList();			
            // Builds, for every flavor, the five file names used below to classify downloads. For
            // a flavor F these include "F-patch-scan-data.zip" and
            // "F-vulnerable-scan-data.xml.gz".
            Iterator<Integer> flavorIDList = PatchConstants.FLAVOR_NAMES.keySet().iterator();
            while(flavorIDList.hasNext()){
                int flavorID = flavorIDList.next();
                String flavorName = PatchConstants.FLAVOR_NAMES.get(flavorID);
                scanDataFileNames.add(flavorName+"-patch-scan-data.zip");
                scanDataXMLFileNames.add(flavorName+"-patch-scan-data.xml.gz");
                scanDataGZFileNames.add(flavorName+"-patch-scan-data-gunzip.zip");
                vulScanDataGZFileNames.add(flavorName+"-vulnerable-patch-scan-data-gunzip.zip");
                vulScanDataFileNames.add(flavorName+"-vulnerable-scan-data.xml.gz");
            }
            SyMLogger.info(logger, sourceClass, sourceMethod, "Going to move the new files to permanent location...");
            
            fileCopyStarted = true;
            for(int count=0;count<listLength;count++){
                Properties defProps = (Properties)downloadedXML.get(count);
                String dlXmlLocation = baseDir+SEPARATOR+baseFolder+SEPARATOR+(String)defProps.get("relativeLocation");
                String fileName = (String)defProps.get("DEFINITION_FILE_NAME");				
                // This local shadows the sysBaseDir field. The client data path and the extraction
                // target below are therefore built from the server.home system property, not from
                // getServerHome().
                String sysBaseDir = System.getProperty("server.home");				
                String clientDataFolder = "patch-resources";			
                // The two checks are independent, but the update type values are distinct, so at
                // most one folder override applies.
                if (updateType.equals("VulScan") || updateType.equals("LinuxVulScan") || updateType.equals("TrustAgent")) {
	            clientDataFolder = "vulnerable-resources";
                } else if (updateType.equals("ComplianceScan") || updateType.equals("LinuxComplianceScan")) {
	        	clientDataFolder = "compliance-resources";
                }
                if(updateType.equals("NetworkDeviceScan")){
                	clientDataFolder = "nwdevice-resources";
                }
	        String zipResLoc = sysBaseDir+SEPARATOR+"webapps"+SEPARATOR+"DesktopCentral"+SEPARATOR+"client-data"+SEPARATOR+clientDataFolder+SEPARATOR+(String)defProps.get("DEFINITION_FILE_NAME");
                // With direct download enabled these update types copy nothing. The per-file
                // resource generation below still runs, with zipResLoc pointing at the client data
                // folder.
                if((updateType.equals("MacPatchScan") || updateType.equals("PatchScan") || updateType.equals("LinuxPatchScan") || updateType.equals("VulScan") || updateType.equals("ComplianceScan") || updateType.equals("LinuxComplianceScan") || updateType.equals("LinuxVulScan") || updateType.equals("NetworkDeviceScan") || updateType.equals("TrustAgent")) && PatchUtil.getInstance().isDSDirectDownloadEnabled()){
                    //Nothing to copy for these update types when direct download is enabled
                }		else if (updateType.contains("patch-download-details") || updateType.contains("mac-patch-download-details") || updateType.contains("ubuntu-patch-download-details") || updateType.contains("debian-patch-download-details") || updateType.contains("DS-crawler-details")) {
                    logger.log(Level.INFO, "Skip copy of patch download zips");
                } else {
                    // A failed copy aborts the whole list. Files copied for earlier entries are
                    // kept, and the method returns false.
                    if (!FileAccessUtil.copyFile(dlXmlLocation, zipResLoc)) {                    
                        throw new Exception("Error in updateXMLToDB : Cannot move defenition file : " + zipResLoc);
                    }
                }
                /**
                 * Populate meta data based on the platform type.
                 */
         		   HashMap<String, String> metaProps = new HashMap<String, String>();
                   metaProps = getPropsFromDefDO(fileName, defData);
                   new VMPApplicationAddOnHandler();
                   // The chain is tested in order and the first match wins. Any file name not
                   // listed falls through to the last branch and gets patch resources with
                   // platform 1.
                   if(fileName.equals("mac-patch-scan-data.zip") || fileName.equals("mac-patch-download-details.zip")){
                	   metaProps.put("platform", String.valueOf(2));
              		   ScanXmlGenerator.generateLocalPatchResources(metaProps);
                   }else if(scanDataFileNames.contains(fileName) || scanDataXMLFileNames.contains(fileName)){
                	   metaProps.put("platform", String.valueOf(3));
                	   ScanXmlGenerator.generateLocalPatchResources(metaProps);
                   }else if(fileName.equals("patch-scan-data-gunzip.7z") || scanDataGZFileNames.contains(fileName)){
                	   // With direct download enabled nothing is extracted or generated here.
                	   // These names are regenerated after the commit instead.
                	   if(!PatchUtil.getInstance().isDSDirectDownloadEnabled()){
                		   // Extraction always targets patch-resources, whatever client data
                		   // folder the update type chose.
                		   boolean extractZipFolder = ScanXmlGenerator.extractPatchScanZip(zipResLoc,sysBaseDir+SEPARATOR+"webapps"+SEPARATOR+"DesktopCentral"+SEPARATOR+"client-data"+SEPARATOR+"patch-resources"+SEPARATOR);
                		   if(extractZipFolder){
                			   SyMLogger.info(logger, sourceClass, sourceMethod, "Extracting the patch-scan-data.7z file to file location..");
                               // Resources are generated twice for the same archive. The first
                               // call uses the archive name taken from the definition data; the
                               // second, below, overrides fileName with the extracted xml.gz name.
                               if(fileName.equals("patch-scan-data-gunzip.7z")){
                			       metaProps.put("platform", String.valueOf(1));
                			       ScanXmlGenerator.generateLocalPatchResources(metaProps);
                               }else{  
                            	   metaProps.put("platform", String.valueOf(3));
                            	   ScanXmlGenerator.generateLocalPatchResources(metaProps);
                               }
                		       // parseBoolean yields false for a missing parameter, so old entries
                		       // are cleaned only when the flag is stored as "true".
                		       // removeOldPatchScanEntries deletes the flag afterwards, so the
                		       // cleanup runs once.
                		       boolean patchScanAlterStatus = Boolean.parseBoolean(PatchUtil.getInstance().getPatchDBParameter("PATCH_SCAN_ZIPNAME_ALETERED"));
                		       if(patchScanAlterStatus){
                			       removeOldPatchScanEntries(fileName);			           
                		       }
                               if(fileName.equals("patch-scan-data-gunzip.7z")){
					metaProps.put("platform", String.valueOf(1));
					metaProps.put("fileName", "patch-scan-data.xml.gz");
                			ScanXmlGenerator.generateLocalPatchResources(metaProps);
                			}else{
                				// Strips the 11-character "-gunzip.zip" suffix and appends
                				// ".xml.gz", so "F-patch-scan-data-gunzip.zip" becomes
                				// "F-patch-scan-data.xml.gz". Only names from scanDataGZFileNames
                				// reach this branch, and all of them end with that suffix.
                				String xmlFileName =  fileName.substring(0, fileName.length()-11);
                				xmlFileName = xmlFileName+".xml.gz";
                				metaProps.put("platform", String.valueOf(3));
							metaProps.put("fileName", xmlFileName);
                			   ScanXmlGenerator.generateLocalPatchResources(metaProps);
                			}
                		}else{
                            SyMLogger.info(logger, sourceClass, sourceMethod, "Error in extracting the patch-scan-data.7z");
                        }   
                	   } 
                   }else if(fileName.equals("misconfig-scan-data.xml.gz")){
                	   metaProps.put("platform", String.valueOf(1));
                	   ScanXmlGenerator.generateLocalVulnerableResources(metaProps);
                   }else if(fileName.equals("vulnerable-patch-scan-data-gunzip.7z")){
                	   if (!PatchUtil.getInstance().isDSDirectDownloadEnabled()) {
                		   SyMLogger.info(Logger.getLogger("ApiLogger"), DBSyncHandler.class.getName(), "copyScanZipFile", "API call from DBSyncHandler to extract the latest vulnerability scan zip");
                		   VulUtil.getInstance().extractVulScanZip(fileName);
                	   }
                	   // The global metadata is regenerated even with direct download enabled;
                	   // only the extraction is skipped.
                	   VulUtil.getInstance().generateVulGlobalMetaData();
                	   metaProps.put("platform", String.valueOf(1));
              		   ScanXmlGenerator.generateLocalVulnerableResources(metaProps);    
                   }else if(vulScanDataGZFileNames.contains(fileName)){
                	   if (!PatchUtil.getInstance().isDSDirectDownloadEnabled()) {
                		   VulUtil.getInstance().extractVulScanZip(fileName);                	   
                	   }
                	   metaProps.put("platform", String.valueOf(3));
              		   ScanXmlGenerator.generateLocalVulnerableResources(metaProps);    
                   }else if(vulScanDataFileNames.contains(fileName)){
                	   metaProps.put("platform", String.valueOf(3));
              		   ScanXmlGenerator.generateLocalVulnerableResources(metaProps);    
                   }else if(fileName.equals("linux-misconfig-scan-data.xml.gz")){
                	   metaProps.put("platform", String.valueOf(3));
              		   ScanXmlGenerator.generateLocalVulnerableResources(metaProps);    
                   }else if(fileName.equals("linux-av-scan-data.xml.gz")){
                	   metaProps.put("platform", String.valueOf(3));
              		   ScanXmlGenerator.generateLocalVulnerableResources(metaProps);    
                   }else if(fileName.equals("networkdevice-scan-data-gunzip.7z")){
                	   if (!PatchUtil.getInstance().isDSDirectDownloadEnabled()) {
                		   SyMLogger.info(Logger.getLogger("ApiLogger"), DBSyncHandler.class.getName(), "copyScanZipFile", "API call from DBSyncHandler to extract the latest network device scan zip");
                		   String webappsPath = DCMetaDataUtil.getInstance().getClientDataDir()+File.separator+"nwdevice-resources"+File.separator;
                		   String existFilePath = webappsPath+"networkdevice-scan-data-gunzip";
                		   // Clears the previously extracted files first, so entries dropped from
                		   // the new archive do not survive the re-extraction. No local resources
                		   // are generated for this file.
                		   if(ApiFactoryProvider.getFileAccessAPI().isDirectory(existFilePath)){
                			   ApiFactoryProvider.getFileAccessAPI().deleteFilesInDirectory(existFilePath,false);
                			   SyMLogger.info(Logger.getLogger("ApiLogger"), DBSyncHandler.class.getName(), "copyScanZipFile", "Deleted exist extracted files in the path of "+existFilePath);
                		   }
                		   NetworkDevicesUtil.getInstance().extractNetDevScanZip();
                	   }
                   }else if(fileName.equals("quarantine-compliance.json.gz")){
                	   metaProps.put("platform", String.valueOf(1));
                	   ScanXmlGenerator.generateLocalVulnerableResources(metaProps);                	   
                   }else if(fileName.equals("vulnerable-patch-scan-data.xml.gz")){
                	   metaProps.put("platform", String.valueOf(1));
                	   ScanXmlGenerator.generateLocalVulnerableResources(metaProps);
                   }else if(fileName.equals("patch-scan-data.xml.gz")){
                	   metaProps.put("platform", String.valueOf(1));
                	   ScanXmlGenerator.generateLocalPatchResources(metaProps);
                   }else if(fileName.equals("default-compliance-data.xml.gz")){
                	   metaProps.put("platform", String.valueOf(1));
                	   ScanXmlGenerator.generateLocalComplianceResources(1,"default-compliance-data.xml.gz");
                   }else if(fileName.equals("compliance-data-gunzip.zip")){
                	   if (!PatchUtil.getInstance().isDSDirectDownloadEnabled()) {
                		   SyMLogger.info(Logger.getLogger("ApiLogger"), DBSyncHandler.class.getName(), "copyScanZipFile", "API call from DBSyncHandler to extract the latest compliance scan zip");
                		   ComplianceUtil.getInstance().extractComplianceDataZip(fileName);
                	   }                	   
                	   metaProps.put("platform", String.valueOf(1));
              			ScanXmlGenerator.generateLocalComplianceResources(1,"compliance-data-gunzip.zip");
                   }else if(fileName.equals("linux-default-compliance-data.xml.gz")){
                	   metaProps.put("platform", String.valueOf(3));
                	   ScanXmlGenerator.generateLocalComplianceResources(3,"linux-default-compliance-data.xml.gz");
                   }else if(fileName.equals("linux-compliance-data-gunzip.zip")){
                	   if (!PatchUtil.getInstance().isDSDirectDownloadEnabled()) {
                		   SyMLogger.info(Logger.getLogger("ApiLogger"), DBSyncHandler.class.getName(), "copyScanZipFile", "API call from DBSyncHandler to extract the latest compliance scan zip");
                		   ComplianceUtil.getInstance().extractComplianceDataZip(fileName);
                	   }        	   
                	   metaProps.put("platform", String.valueOf(3));
              			ScanXmlGenerator.generateLocalComplianceResources(3,"linux-compliance-data-gunzip.zip");
                   }else if(fileName.equals("TrustAgent_x86.7z")){
                	   metaProps.put("platform", String.valueOf(1));
                	   // Quarantine compliance resources are produced only on SAS or when the
                	   // vulnerability add-on is enabled. Otherwise this file needs no further
                	   // work.
                	   if (CustomerInfoUtil.isSAS() || VMPApplicationAddOnHandler.isVulnerabilityEnabled()) {
	                  	ScanXmlGenerator.generateLocalQuarantineComplianceResources(metaProps);
                	   }
                   }else if(fileName.equals("TrustAgent_x64.7z")){
                	   metaProps.put("platform", String.valueOf(1));
                	   if (CustomerInfoUtil.isSAS() || VMPApplicationAddOnHandler.isVulnerabilityEnabled()) {
                		ScanXmlGenerator.generateLocalQuarantineComplianceResources(metaProps);
                	   }
                   }else{
                	   metaProps.put("platform", String.valueOf(1));
              		   ScanXmlGenerator.generateLocalPatchResources(metaProps);
                   }
            }
            SyMLogger.info(logger, sourceClass, sourceMethod, "Going to update the downloaded xmls to db : starting transaction...");
            // The transaction starts only after every file has been copied and every local
            // resource generated. A rollback therefore undoes the DB updates alone, and files
            // already placed under client-data stay as they are.
            SyMUtil.getUserTransaction().begin();
            SyMLogger.info(logger, sourceClass, sourceMethod, "Updating defenition data : "+defData);
            SyMUtil.getPersistence().update(defData);
            
            Long metaDataVer = (Long)downloadProps.get("metaDataVersion");
            Long metaDataId = (Long)downloadProps.get("metaDataId");
            SyMLogger.info(logger, sourceClass, sourceMethod, "Updating new crs version to LocalCRSModuleData : "+metaDataVer);
            UpdateQuery upQr = new UpdateQueryImpl("LocalCRSModuleData");
            // Restricts the version update to the LocalCRSModuleData row whose CRS_MODULE_ID is
            // metaDataId.
            Criteria crsCrt = new Criteria(new Column("LocalCRSModuleData", "CRS_MODULE_ID"), metaDataId, 0);
            upQr.setCriteria(crsCrt);
            upQr.setUpdateColumn("CRS_MODULE_VERSION", metaDataVer);
            SyMUtil.getPersistence().update(upQr);
            
                String defRelLocation = (String)downloadProps.get("defRelLocation");
                String dlXmlLocation = baseDir+SEPARATOR+baseFolder+SEPARATOR+defRelLocation;
                String existingXmlLoc = xmlsBase+SEPARATOR+defRelLocation;
                // This copy runs inside the transaction. If it fails, the definition data and
                // version updates are rolled back together.
                if (!FileAccessUtil.copyFile(dlXmlLocation, existingXmlLoc)){                    
                    throw new Exception("Error in updateXMLToDB : Cannot move defenition file : " + dlXmlLocation);
                }
            
            // returnType becomes true only once the commit has succeeded.
            SyMUtil.getUserTransaction().commit();
            returnType = true;
            // returnType is already true here. An exception while regenerating these resources is
            // logged and a rollback is tried on the committed transaction, but the method still
            // reports success.
            if(PatchUtil.getInstance().isDSDirectDownloadEnabled()){
                ScanXmlGenerator.generateLocalPatchResources(1,"patch-scan-data-gunzip.7z");
                ScanXmlGenerator.generateLocalPatchResources(1,"patch-scan-data.xml.gz");
                Iterator<Integer> flavorIDs = PatchConstants.FLAVOR_NAMES.keySet().iterator();
                while(flavorIDs.hasNext()){
                    int flvrID = flavorIDs.next();
                    String flvrName = PatchConstants.FLAVOR_NAMES.get(flvrID);
                    ScanXmlGenerator.generateLocalPatchResources(3,flvrName+"-patch-scan-data-gunzip.zip");
                    ScanXmlGenerator.generateLocalPatchResources(3,flvrName+"-patch-scan-data.xml.gz");
                }
            }
        } catch (Exception exp) {
            // Any failure before the commit leaves returnType false. An error during rollback is
            // logged and not rethrown.
            SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while updating xmls : Rolling back"+downloadedXML, exp);                
            try {
                SyMUtil.getUserTransaction().rollback();
                if(fileCopyStarted){
                    SyMLogger.info(logger, sourceClass, sourceMethod, "Reverting copied files...");
                }
            } catch (Exception e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "SystemException while rolling back.", e);                
            }
        }
        return returnType;
    }
    
    
    /**
     * Removes GlobalMetaData rows for the three old patch scan archive names, then clears the
     * PATCH_SCAN_ZIPNAME_ALETERED flag. Only DataAccessException is caught and logged. If the
     * delete fails the flag is kept, so the cleanup is tried again on the next update.
     */
    private void removeOldPatchScanEntries(String fileName) {
      	    String sourceMethod = "removeOldPatchScanEntries";
	    try {
		    SyMLogger.info(logger, sourceClass, sourceMethod, "Deleteing old patch-scan-zip entries in global-metada.xml");	    
           /** Old patch scan zip names **/
		    String fileNames[] = new String[] {"patch-scan-data.7z","patch-scan-data-av.7z","patch-scan-data-tp.7z"};
		    DataAccess.delete("GlobalMetaData",new Criteria(new Column("GlobalMetaData", "DATA_FILE_NAME")
                                                        ,fileNames,8));    
		    PatchUtil.getInstance().deletePatchDBDetailsParam("PATCH_SCAN_ZIPNAME_ALETERED"); 	  	  
	    } catch (DataAccessException ex) {
	     SyMLogger.error(logger, sourceClass, sourceMethod, "Error while removing old entries ", ex);	    
	    }
    }       

}
