package com.adventnet.sym.server.patch.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.patch.epm.EPMDataProvider;
import com.adventnet.sym.server.patch.epm.EPMScanUtil;
import com.adventnet.sym.server.patch.epm.ScanXmlGenerator;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds the data used by the patch scan: private patch details, detection checks, dependency-file
 * XML, hardware scan data and the scan-data archive.
 */
public class PMServiceHandlerUtil {
    
    private static final Logger logger = Logger.getLogger("PMServiceHandlerUtil");
    
    /**
     * Fetches the private patch details (uninstall, install action, install rule, switches
     * and release details) of the given patches.
     * @param patchArrayList
     * @return the data object, or null on a query failure
     * @throws Exception
     */
    private static DataObject getPrivatetDataObject(List patchArrayList) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Patch"));
        Join join = new Join("Patch", "MSPatch", new String[] {"PATCHID"}, new String[] {"PATCHID"}, 2);
        Join join1=new Join("Patch","UninstallPatchRel", new String[] {"PATCHID"}, new String[] {"PATCHID"}, 1);
        Join join2=new Join("UninstallPatchRel","PatchUninstallDetails", new String[] {"UNINSTALL_TYPE_ID"}, new String[] {"UNINSTALL_TYPE_ID"}, 1);
        Join join3=new Join("Patch", "PatchInstallAction", new String[] {"PATCHID"}, new String[] {"PATCHID"}, 1);
        Join join4=new Join("Patch", "PatchInstallRule", new String[] {"PATCHID"}, new String[] {"PATCHID"}, 1);
        Join join5=new Join("Patch", "PatchToSwitchRel", new String[] {"PATCHID"}, new String[] {"PATCHID"}, 1);
        Join join6=new Join("PatchToSwitchRel", "ISwitch", new String[] {"SWITCHID"}, new String[] {"SWITCHID"}, 1);
        Join join7=new Join("Patch","PatchDetails", new String[] {"PATCHID"}, new String[] {"PATCHID"}, 1);
        selectQuery.addJoin(join);
        selectQuery.addJoin(join1);
        selectQuery.addJoin(join2);
        selectQuery.addJoin(join3);
        selectQuery.addJoin(join4);
        selectQuery.addJoin(join5);
        selectQuery.addJoin(join6);
        selectQuery.addJoin(join7);
        Column column = Column.getColumn("Patch", "PATCHID");
        Criteria crt = new Criteria(column, patchArrayList.toArray(), QueryConstants.IN);
        
        Column col1 = Column.getColumn("Patch",  "PATCHID");
        Column col2 = Column.getColumn("Patch",  "SUPERCEDEDBY");
        Column col3 = Column.getColumn("Patch",  "UNINSTALL_STATUS");
        Column col4 = Column.getColumn("Patch",  "IS_UNINST_COMMON");
        Column col17 = Column.getColumn("Patch",  "SBID");
        Column col18 = Column.getColumn("Patch",  "SEVERITYID");
        Column col21 = Column.getColumn("Patch",  "NOREBOOT");
        Column col5=Column.getColumn("UninstallPatchRel","*");
        Column col6=Column.getColumn("PatchUninstallDetails","*");
        Column col8 =Column.getColumn("PatchInstallAction","INSTALLTYPE");
        Column col9=Column.getColumn("PatchInstallAction","INSTALLER");
        Column col10 =Column.getColumn("PatchInstallAction","INSTALLFILEPATH");
        Column col11 =Column.getColumn("PatchInstallAction","ARGUMENTS");
        Column col12=Column.getColumn("PatchInstallRule","*");
        Column col19=Column.getColumn("PatchDetails","PATCHID");
        Column col20=Column.getColumn("PatchDetails","RELEASEDTIME");
        
        selectQuery.addSelectColumn(col1);
        selectQuery.addSelectColumn(col2);
        selectQuery.addSelectColumn(col3);
        selectQuery.addSelectColumn(col4);
        selectQuery.addSelectColumn(col17);
        selectQuery.addSelectColumn(col18);
        selectQuery.addSelectColumn(col19);
        selectQuery.addSelectColumn(col20);
        selectQuery.addSelectColumn(col21);
        selectQuery.addSelectColumn(Column.getColumn("PatchDetails","DESCRIPTION"));
        selectQuery.addSelectColumn(col5);
        selectQuery.addSelectColumn(col6);
        ArrayList mspatchcolumnList=new ArrayList();
        mspatchcolumnList.add(Column.getColumn("MSPatch", "PATCHID"));
        mspatchcolumnList.add(Column.getColumn("MSPatch", "SQNUMBER"));
        mspatchcolumnList.add(Column.getColumn("MSPatch", "INST_TIMEOUT"));
        selectQuery.addSelectColumns(mspatchcolumnList);
        selectQuery.addSelectColumn(col8);
        selectQuery.addSelectColumn(col9);
        selectQuery.addSelectColumn(col10);
        selectQuery.addSelectColumn(col11);
        selectQuery.addSelectColumn(col12);
        selectQuery.addSelectColumn(Column.getColumn("ISwitch","SWITCHID"));
        selectQuery.addSelectColumn(Column.getColumn("ISwitch","VALUE"));
        selectQuery.addSelectColumn(Column.getColumn("PatchToSwitchRel","PATCHID"));
        selectQuery.addSelectColumn(Column.getColumn("PatchToSwitchRel","LANGUAGEID"));
        selectQuery.addSelectColumn(Column.getColumn("PatchToSwitchRel","SWITCHID"));
        selectQuery.setCriteria(crt);
        try {
            DataObject dataObject = ApiFactory.getEPMPersistence().get(selectQuery);
            logger.log(Level.FINE, "getPrivatetDataObject DO "+dataObject);
            // RELEASETIME CONVERTED TO SEC FROM MS
            Iterator rowIterator = dataObject.getRows("PatchDetails");
            while (rowIterator.hasNext()) {
                Row row = (Row) rowIterator.next();
                Long timeInms = (Long)row.get("RELEASEDTIME");
                // Milliseconds become seconds by integer division, so the remainder is dropped:
                // 1500000000999 becomes 1500000000. The row is written back with updateRow so the
                // data object keeps the new value.
                row.set("RELEASEDTIME",timeInms/1000);
                dataObject.updateRow(row);
            }
            return dataObject;
        } catch (final Exception ex) {
            logger.log(Level.WARNING, "Exception in getPrivatetDataObject : ", ex);
            // The exception is logged and null returned, so callers get no exception from a failed
            // query.
            return null;
        }
    }
    
    /**
     * Fetches the package relations, assembly identities, affected-package details and the Checks
     * rows referenced by COMPONENT_CHECKID for the given patch IDs. On a query failure it logs and
     * returns null instead of throwing.
     */
    private static DataObject getComponentChecks(List patchArrayList) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Patch"));
        Join join = new Join("Patch", "PatchPackageRel", new String[] {"PATCHID"}, new String[] {"PATCHID"}, 1);
        Join join1=new Join("PatchPackageRel","PackageAssemblyIdentity", new String[] {"PACKAGE_ID"}, new String[] {"PACKAGE_ID"}, 2);
        Join join2=new Join("PackageAssemblyIdentity","CBSPackageAffDetails", new String[] {"PACKAGE_ID"}, new String[] {"PACKAGE_ID"}, 2);
        Join join3=new Join("CBSPackageAffDetails","Checks", new String[] {"COMPONENT_CHECKID"}, new String[] {"CHECKID"}, 2);
        selectQuery.addJoin(join);
        selectQuery.addJoin(join1);
        selectQuery.addJoin(join2);
        selectQuery.addJoin(join3);
        Column column = Column.getColumn("Patch", "PATCHID");
        Criteria crt = new Criteria(column, patchArrayList.toArray(), QueryConstants.IN);
        
        Column col1 = Column.getColumn("Checks","*");
        Column col2 = Column.getColumn("PatchPackageRel","*");
        Column col3 = Column.getColumn("PackageAssemblyIdentity","*");
        Column col4 = Column.getColumn("CBSPackageAffDetails","*");
        
        selectQuery.addSelectColumn(col1);
        selectQuery.addSelectColumn(col2);
        selectQuery.addSelectColumn(col3);
        selectQuery.addSelectColumn(col4);
        
        selectQuery.setCriteria(crt);
        try {
            DataObject dataObject = ApiFactory.getEPMPersistence().get(selectQuery);
            logger.log(Level.FINE, "PatchDetections DO "+dataObject);
            
            return dataObject;
        } catch (final Exception ex) {
            logger.log(Level.WARNING, "Exception in getComponentChecks : ", ex);
            return null;
        }
    }
    
    /**
     * This is the same query as getComponentChecks, except that Checks is joined on
     * FAMILY_CHECKID. It therefore returns the family checks of each package rather than its
     * component checks.
     */
    private static DataObject getFamilyChecks(List patchArrayList) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Patch"));
        Join join = new Join("Patch", "PatchPackageRel", new String[] {"PATCHID"}, new String[] {"PATCHID"}, 1);
        Join join1=new Join("PatchPackageRel","PackageAssemblyIdentity", new String[] {"PACKAGE_ID"}, new String[] {"PACKAGE_ID"}, 2);
        Join join2=new Join("PackageAssemblyIdentity","CBSPackageAffDetails", new String[] {"PACKAGE_ID"}, new String[] {"PACKAGE_ID"}, 2);
        Join join3=new Join("CBSPackageAffDetails","Checks", new String[] {"FAMILY_CHECKID"}, new String[] {"CHECKID"}, 2);
        selectQuery.addJoin(join);
        selectQuery.addJoin(join1);
        selectQuery.addJoin(join2);
        selectQuery.addJoin(join3);
        Column column = Column.getColumn("Patch", "PATCHID");
        Criteria crt = new Criteria(column, patchArrayList.toArray(), QueryConstants.IN);
        
        Column col1 = Column.getColumn("Checks","*");
        Column col2 = Column.getColumn("PatchPackageRel","*");
        Column col3 = Column.getColumn("PackageAssemblyIdentity","*");
        Column col4 = Column.getColumn("CBSPackageAffDetails","*");
        
        selectQuery.addSelectColumn(col1);
        selectQuery.addSelectColumn(col2);
        selectQuery.addSelectColumn(col3);
        selectQuery.addSelectColumn(col4);
        
        selectQuery.setCriteria(crt);
        try {
            DataObject dataObject = ApiFactory.getEPMPersistence().get(selectQuery);
            logger.log(Level.FINE, "getFamilyChecks DO "+dataObject);
            
            return dataObject;
        } catch (final Exception ex) {
            logger.log(Level.WARNING, "Exception in getFamilyChecks : ", ex);
            return null;
        }
    }
    
    /**
     * Combines the private details, component checks and family checks of the patches, in that
     * order. An empty result is skipped. The first non-empty one becomes the base and later ones
     * are merged into it. The result is null only when all three are empty.
     */
    public static DataObject getPrivatetDO(List patchArrayList) throws Exception {
        DataObject privateDo = null;
        DataObject dataObject = getPrivatetDataObject(patchArrayList);
        DataObject componentChecks =getComponentChecks(patchArrayList);
        DataObject familyChecks =getFamilyChecks(patchArrayList);
        if(!dataObject.isEmpty()){
            privateDo = dataObject;
        }
        if(!componentChecks.isEmpty()){
            if(privateDo != null && !privateDo.isEmpty()){
                privateDo.merge(componentChecks);
            }
            else{
                privateDo=componentChecks;
            }
        }
        if(!familyChecks.isEmpty()){
            if(privateDo != null && !privateDo.isEmpty()){
                privateDo.merge(familyChecks);
            }
            else{
                privateDo=familyChecks;
            }
        }
        
        return privateDo;
    }
    

    /**
     * Builds the patch scan data object for the given product and service pack.
     * @param proId
     * @param spId
     * @return the data object, or null on failure
     * @throws Exception
     */
    public static DataObject getProductSPDO(Integer proId, Integer spId) throws Exception {
        // Returns an empty data object when the product and service pack have no patches, and null
        // when any step throws. Data is layered in this order: detection data, private data, scan
        // details, detailed patch data and finally not-supported patches.
        DataObject dataObject = null;
        new EPMScanUtil();
        try {
            // Get the patchIds for corresponding Product and Service Pack.
            List patchArrayList = getPatchesForProdAndServicePack(proId, spId);
            logger.log(Level.FINE, "patchArrayList : "+patchArrayList);
            dataObject = new WritableDataObject();
            // The per-patch queries below build IN criteria from this list, so they run only when
            // it holds at least one ID.
            if (patchArrayList != null && patchArrayList.size() > 0) {
                dataObject = getMSPatchFileRegCheckDO(patchArrayList); // PatchDetection
                boolean discardSupercededPatches = true;
                Long patchSync = new Long(1);
                DataObject  patchPrivateDO = getPrivatetDO(patchArrayList);
                // Any Patch and MSPatch rows from the detection data object are dropped first.
                // After the merge, those two tables then carry only the rows of the private query,
                // which selects more of their columns.
                dataObject.deleteRows("Patch", (Criteria) null);
                dataObject.deleteRows("MSPatch", (Criteria) null);
                dataObject.merge(patchPrivateDO);
                dataObject = getMSPatchScanDetailDO(patchArrayList, dataObject, discardSupercededPatches);
                if(dataObject!=null){
                    Iterator iterator = dataObject.getRows("ISwitch");
                    while (iterator.hasNext()) {
                        Row iswitchrow = (Row) iterator.next();
                        String iswitch = (String) iswitchrow.get("VALUE");
                        if(iswitch!=null){
                            // Every colon in a switch value becomes a semicolon, e.g.
                            // "/quiet:/norestart" becomes "/quiet;/norestart". Rows with a null
                            // value are left as they are.
                            iswitch = iswitch.replaceAll(":", ";");
                            iswitchrow.set("VALUE",iswitch);
                            dataObject.updateRow(iswitchrow);
                        }
                    }
                }
                DataObject patchDO = EPMDataProvider.getInstance().getPatchDetailedDO(proId, spId, discardSupercededPatches);
                // If the scan data is empty, it is replaced by the detailed patch data. Otherwise
                // the detailed data is merged in only when it is non-empty.
                if(!dataObject.isEmpty()){
                    if(!patchDO.isEmpty()){
                        dataObject.merge(patchDO);
                    }
                }else{
                    dataObject=patchDO;
                }
                DataObject notSupportedPatchesDo = getNotSupportedPatchDO(patchArrayList);
                // The not-supported patches are merged in when both data objects exist. If the
                // scan data is null, they become the whole result.
                if(dataObject!=null && notSupportedPatchesDo!=null){
                    dataObject.merge(notSupportedPatchesDo);
                }else if(notSupportedPatchesDo!=null){
                    dataObject=notSupportedPatchesDo;
                }
            }
            return dataObject;
        } catch (final Exception ee) {
            ee.printStackTrace();
            return null;
        }
    }
    
    /**
     * Only platform 1 (Windows) is handled; any other value does nothing. A missing source folder
     * or file is skipped without error, but a failed copy throws with both paths in the message.
     */
    public static void generateHardwareScanJson(Integer platform, Integer oSFlavorID) throws Exception {
        DCMetaDataUtil dcMetaDataUtil = DCMetaDataUtil.getInstance();
        String patchResourcesFolder = dcMetaDataUtil.getClientDataDir().concat(File.separator).concat("patch-resources");
        if(platform==1){//win
        	String hardwareScanDataDestFolder = patchResourcesFolder.concat(File.separator).concat("windows").concat(File.separator).concat("scan").concat(File.separator).concat("win-os").concat(File.separator).concat("hardware-scan-data");
        	String hardwareScanDataSrcFolder = dcMetaDataUtil.getClientDataParentDir().concat(File.separator).concat("patch-data").concat(File.separator).concat("patch-resources").concat(File.separator).concat("hardware-scan-data");
        	File hardwareScanDataSrc = new File(hardwareScanDataSrcFolder);
        	if(hardwareScanDataSrc.exists() && !(ApiFactory.getFileAccessAPI().copyDirectory(hardwareScanDataSrcFolder, hardwareScanDataDestFolder))){
        		throw new Exception ("Error in Copying hardware-scan-data during startup from ".concat(hardwareScanDataSrcFolder).concat(" to ").concat(hardwareScanDataDestFolder));
        	}
        	
        	String hardwareJsonSrcFile = dcMetaDataUtil.getClientDataParentDir().concat(File.separator).concat("patch-data").concat(File.separator).concat("patch-resources").concat(File.separator).concat("hardware.json.gz");
        	String hardwareJsonFile = patchResourcesFolder.concat(File.separator).concat("windows").concat(File.separator).concat("scan").concat(File.separator).concat("win-os").concat(File.separator).concat("hardware.json.gz");
        	File hardwareJsonSrc = new File(hardwareJsonSrcFile);
        	if(hardwareJsonSrc.exists() && !(ApiFactory.getFileAccessAPI().copyFile(hardwareJsonSrcFile, hardwareJsonFile))){
        		throw new Exception ("Error in Copying hardware.json.gz during startup from ".concat(hardwareJsonSrcFile).concat(" to ").concat(hardwareJsonFile));
        	}
        }
    }
    /**
     * Method to generate Patch to Dependency Files XML Data against all non superceded patches of the given platform
     * and save the same in patch xml file
     */
    public static void generateDepFileXML(Integer platform){
        // Writes patchtodepfiles.xml for the platform. Nothing is written when no rows match.
        // Every exception is logged or printed, never thrown to the caller.
        try{
            logger.log(Level.INFO, "*********************Started Generating patch-dependency-files-details.xml ***************************");
            DataObject dObj = null;
            DCMetaDataUtil dcmetautil = DCMetaDataUtil.getInstance();
            // Keeps only dependency files of patches that are not superseded, belong to the given
            // platform and have PackageStatus 1 or 3.
            Criteria sbidCri = new Criteria(new Column("Patch","ISSUPERCEDED"),0,QueryConstants.EQUAL);
            Criteria platformCri = new Criteria(new Column("PMPatchType","PLATFORM_ID"),platform,QueryConstants.EQUAL);
            Criteria patchandsoftawre = new Criteria(new Column("Patch","PackageStatus"),new Long[]{new Long(1),new Long(3)},QueryConstants.IN);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchToDepFiles"));
            Join  join = new Join("PatchToDepFiles", "Patch",
                    new String[] { "PATCHID"}, new String[] { "PATCHID" }, 2);
            selectQuery.addJoin(join);
            Join  join2 = new Join("PatchToDepFiles", "PMPatchType",
                    new String[] { "PATCHID"}, new String[] { "PATCHID" }, 2);
            selectQuery.addJoin(join2);
            Column col1 = Column.getColumn("PatchToDepFiles",  "*");
            selectQuery.addSelectColumn(col1);
            selectQuery.setCriteria(sbidCri.and(platformCri).and(patchandsoftawre));
            
            DataObject dataObject = ApiFactory.getEPMPersistence().get(selectQuery);
            if(!dataObject.isEmpty()){
                dObj = dataObject;
            }
            
            //Generate XML file from the DO
            if (dObj != null && !dObj.isEmpty()) {
                if (dObj != null && !dObj.isEmpty()) {
                    String metakey =  "patchtodepfiles";
                    String scandataFileName ="patchtodepfiles.xml";
                    String scandataFolder = dcmetautil.getClientDataDir()+File.separator+"patch-resources"+File.separator+"windows"+File.separator+"scan";
                    
                    // The default folder is windows/scan. Platforms 2 and 3 write to mac/scan and
                    // linux/scan, and platform 1 writes to windows/scan/win-os. Any other value
                    // keeps the default.
                    if(platform==2){
                        scandataFolder = dcmetautil.getClientDataDir()+File.separator+"patch-resources"+File.separator+"mac"+File.separator+"scan";
                    }else if(platform==3){
                        scandataFolder = dcmetautil.getClientDataDir()+File.separator+"patch-resources"+File.separator+"linux"+File.separator+"scan";
                    }else if(platform==1){
                        scandataFolder = dcmetautil.getClientDataDir()+File.separator+"patch-resources"+File.separator+"windows"+File.separator+"scan"+File.separator+"win-os";
                    }
                    OutputStream os  = null;
                    try {
                        os = ApiFactory.getFileAccessAPI().writeFile(scandataFolder+File.separator+scandataFileName);
                        Do2XmlConverter.transform(dObj, os, metakey);
                        if(platform==1){ //win-os
                            // The stream is closed before compressing so the XML is fully written
                            // to the file first. Only the Windows output is compressed.
                            os.close();
                            String filePath = scandataFolder+File.separator+scandataFileName;
                            DCMetaDataUtil.getInstance().generateCompressedFile(filePath, true);                        
                        }
                    } catch (final Exception ex) {
                        logger.log(Level.WARNING, "Exception while converting DO to XML", ex);
                    }finally {
                        if (os != null) {
                            os.close();
                        }
                    }
                }
            }
            else{
                logger.log(Level.INFO, "PatchToDepFiles DO is empty");
            }
        }catch(Exception ee){
            ee.printStackTrace();
        }
    }
    
    /**
     * Method to archive the patch scan data, as .7z for Windows and as zip otherwise.
     */
    public static boolean createPatchScanDataZip(Integer platform) {
        // Returns true only when the archive was added or updated, or when the archive step is
        // skipped on SAS.
        Process process = null;
        boolean status = false;
        try{
            String cmd = null;
            String workDir=null;
            String zipFileName = "";String fileName ="";
            String fromFile ="";String patchResFolder="";
            if(platform==1){
                // The archive path is relative to the work directory. Three levels up from
                // patch-resources/windows/scan/win-os is the patch-resources folder itself.
                zipFileName =  ".."+File.separator+".."+File.separator+".."+File.separator+"patch-scan-data-gunzip.7z";
                fileName = "patch-scan-data-gunzip.7z";
                // The Windows set uses the gzipped files plus the hardware data. The Mac set uses
                // plain XML and has no hardware entries. Both include the patch-scan-data folder.
                fromFile ="patchresource.xml.gz applications.xml.gz patch-scan-data.xml.gz patch-dependency-details.xml.gz hardware.json.gz patch-scan-data hardware-scan-data";
                patchResFolder = "patch-resources"+File.separator+"windows"+File.separator+"scan"+File.separator+"win-os";
            }else{ //MAC - archives as zip file
                // Two levels up from patch-resources/mac/scan is also patch-resources, so both
                // platforms' archives land in the same folder.
                zipFileName = ".."+File.separator+".."+File.separator+"mac-patch-scan-data.zip";
                fileName = "mac-patch-scan-data.zip";
                fromFile ="patchresource.xml applications.xml patch-scan-data.xml patch-dependency-details.xml patch-scan-data";
                patchResFolder = "patch-resources"+File.separator+"mac"+File.separator+"scan";
            }
            String clientdatadir = DCMetaDataUtil.getInstance().getClientDataDir();
            if (ApiFactory.getFileAccessAPI().isFileExists("/usr/bin/7za")) {
                cmd = "/usr/bin/7za a "+zipFileName+" "+fromFile;
                workDir = "../webapps"+File.separator+"DesktopCentral"+File.separator+"client-data"+File.separator+patchResFolder;
            } else {
                workDir = clientdatadir+File.separator+patchResFolder;
                cmd = System.getProperty("server.home")+File.separator+"bin"+File.separator+"7za a "+zipFileName+" "+fromFile;
            }
            new File(workDir);
            
            logger.log(Level.WARNING,"cmd {0} ",cmd);
            // On SAS no archive is built, but status is still set to true so that the local patch
            // resources are generated.
            if(!CustomerInfoUtil.getInstance().isSAS()){
                // Both folders named here are included in the archive, alongside the zip path and
                // the work directory.
                status = new DownloadUtil().addOrUpdateToArchive(zipFileName, workDir, new String[] {"patch-scan-data", "hardware-scan-data"});
            }
            else{
            	status = true;
            }
            if(status){
                ScanXmlGenerator.generateLocalPatchResources(platform,fileName);
                if(platform==1){
                // Windows additionally registers the compressed scan data file next to the
                // archive.
                ScanXmlGenerator.generateLocalPatchResources(Integer.valueOf(1),"patch-scan-data.xml.gz");
                }
            }
            logger.log(Level.INFO,zipFileName+" - File creation status : "+status);
        }catch(Exception e) {
            logger.log(Level.WARNING,"Exception while take7zipBackup operation ",e);
            if(process!=null)
            process.destroy();
            // Any exception is reported to the caller as a false status rather than propagated.
            status = false;
        }
        return status;
    }
}
