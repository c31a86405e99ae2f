package com.adventnet.sym.server.patch.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.patch.epm.EPMDataProvider;
import com.adventnet.sym.server.patch.epm.EPMScanUtil;
import com.adventnet.sym.server.patch.epm.ScanXmlGenerator;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PMServiceHandlerUtil
{

	private static final Logger logger = Logger.getLogger("PMServiceHandlerUtil");
	
	/**
	 * Any exception is logged and swallowed, so callers get null, or whatever had been assigned
	 * before the failure, instead of an exception.
	 */
	public static DataObject getOfficeSoftwareChecks() throws Exception
	{
		DataObject dobj = null;
		try
		{
			dobj= getOfficeSoftwareChecksDO();
			dobj = getMSSoftwareCheckDO(dobj);
		}

		catch(Exception e)
		{
			logger.log(Level.WARNING,"Exception in getOfficeSoftwareChecks",e);
		}
		return dobj;
	}

	public static DataObject getMSSoftwareCheckDO() throws DataAccessException
	{
		SelectQuery selectQuery = null;

		selectQuery = new SelectQueryImpl(Table.getTable("MSSoftwareCheck")); 
		Join supportedapplicationsjoin=new Join("MSSoftwareCheck", "DCSupportedApplications",new String[] { "PRODUCTID"},new String[] { "PRODUCTID" },Join.INNER_JOIN);
		Join pfJoin = new Join("DCSupportedApplications", "ProductDetails",new String[] { "PRODUCTID"},new String[] { "PRODUCTID" },Join.INNER_JOIN);
		selectQuery.addJoin(supportedapplicationsjoin);                     
		selectQuery.addJoin(pfJoin);
		selectQuery.addSelectColumn(Column.getColumn("MSSoftwareCheck","CHECKID"));
		selectQuery.addSelectColumn(Column.getColumn("MSSoftwareCheck","PRODUCTID"));
		selectQuery.addSelectColumn(Column.getColumn("MSSoftwareCheck", "SERVICEPACKID"));          
		selectQuery.addSelectColumn(Column.getColumn("MSSoftwareCheck","PATH"));
		selectQuery.addSelectColumn(Column.getColumn("MSSoftwareCheck","KEYNAME"));	  
		selectQuery.addSelectColumn(Column.getColumn("MSSoftwareCheck","MINVERSION"));
		selectQuery.addSelectColumn(Column.getColumn("MSSoftwareCheck","MAXVERSION"));
		selectQuery.addSelectColumn(Column.getColumn("MSSoftwareCheck","VALUE"));   
		selectQuery.addSelectColumn(Column.getColumn("MSSoftwareCheck","CHECKTYPE"));
		selectQuery.addSelectColumn(Column.getColumn("MSSoftwareCheck","CRTGROUPID"));

		Criteria crt = new Criteria(Column.getColumn("ProductDetails", "PLATFORMID"), Integer.valueOf(1), QueryConstants.EQUAL);
		Criteria crt1 = new Criteria(Column.getColumn("ProductDetails","TYPE"), new int[] {0, 1},QueryConstants.IN);
		Criteria crt2 = new Criteria(Column.getColumn("DCSupportedApplications","ProductFor"), new Long[]{new Long(1),new Long(3)}, QueryConstants.IN);
		Criteria productApplicabilityCrit = new Criteria(Column.getColumn("DCSupportedApplications", "PRODUCTAPPLICABILITY"), new int[] {1, 2}, QueryConstants.IN);

		crt = crt.and(crt1).and(crt2).and(productApplicabilityCrit);

		selectQuery.setCriteria(crt);

		DataObject checkDO = ApiFactory.getEPMPersistence().get(selectQuery);
		Iterator itr =checkDO.getRows("MSSoftwareCheck");                                                  
		String decodedPath= null;
		while(itr.hasNext()){
			Row row = (Row) itr.next();	
			String path = (String) row.get("PATH");
			// Reset for each row so a failed decryption never carries the previous row's path
			// forward.
			decodedPath = null;
			try {
				// Paths are stored encrypted with the "scheck" key; a row that fails to decrypt
				// gets a null PATH rather than its encrypted text.
				decodedPath = CryptUtil.decryptString(path, "scheck");
			} catch (Exception ex) {
				logger.log(Level.WARNING, "Exception in decrypting string in getMSSoftwareCheckDO method :  : ", ex);
			}			
			row.set("PATH", decodedPath);
			// The decoded path is written back into the returned DataObject, so the generated XML
			// holds plain paths.
			checkDO.updateRow(row);
		}

		return checkDO;
	}

	/**
	 * Platform 1 writes under windows/scan/win-os; any other value writes under mac/scan. The
	 * platform must not be null, because the comparisons unbox it.
	 */
	public static void generatePatchResources(Integer platform) throws Exception
	{
		DCMetaDataUtil dcmetautil		 = DCMetaDataUtil.getInstance();
		String patchResFolder = dcmetautil.getClientDataDir()
				+ File.separator + "patch-resources";

		// The shared patch-resources root is created first; the platform folder is created
		// separately further down.
		if(!ApiFactory.getFileAccessAPI().isFileExists(patchResFolder)){
			ApiFactory.getFileAccessAPI().createDirectory(patchResFolder);
		}
		String patchmetakey=null, productmetakey=null;
		String patchResFileName= null;
		if(platform==1){
			patchResFolder = dcmetautil.getClientDataDir()
					+ File.separator + "patch-resources"
					+ File.separator + "windows"
					+ File.separator + "scan"
					+ File.separator + "win-os";
			patchResFileName = patchResFolder
					+ File.separator + "patchresource.xml";
			patchmetakey="patchresource";
			productmetakey="applicationdetails";

		}
		else{
			patchResFolder = dcmetautil.getClientDataDir()
					+ File.separator + "patch-resources"
					+ File.separator + "mac"
					+ File.separator + "scan";
			patchResFileName = patchResFolder
					+ File.separator + "patchresource.xml";
			patchmetakey="macpatchresource";
			productmetakey="macapplicationdetails";
		}



		String windowsappFileName = patchResFolder
				+ File.separator + "applications.xml";
		if(!ApiFactory.getFileAccessAPI().isFileExists(patchResFolder)){
			ApiFactory.getFileAccessAPI().createDirectory(patchResFolder);
		}
		try
		{
			DataObject dataObject = null;
			DataObject appCheckDO = null;
			DataObject productCheckDO = null;
			DataObject nonSupportedProductsDO = null;
			DataObject officeDO = null;
			Properties prop = new Properties();

			PatchUtil pUtil = PatchUtil.getInstance();
			DataObject osDO = EPMDataProvider.getInstance().getOSLanguagesDO();
			if(osDO!=null)
			{
				dataObject = osDO;
			}
			if(platform==1)
			{	
				DataObject offEditionDO = getOfficeEditionTypeDO();
				if(dataObject!=null && offEditionDO!=null){
					dataObject.merge(offEditionDO);
				}
				else if(dataObject==null && offEditionDO!=null){
					dataObject=offEditionDO;
				}

				// Office checks are merged only into an existing DataObject; if the language and
				// edition lookups returned nothing they are dropped.
				DataObject officecheckDO = getOfficeSoftwareChecks();
				if(dataObject!=null && officecheckDO!=null){
					logger.log(Level.INFO,"Merging office edition checks to patchresource dataobject");
					dataObject.merge(officecheckDO);
				}
			}
			OutputStream os = null;
			try {
				DataObject patchresDO = getPatchResourceCheckDO(platform);
				if(dataObject!=null && patchresDO!=null){
					dataObject.merge(patchresDO);
				}
				else if(dataObject==null && patchresDO!=null){
					dataObject=patchresDO;
				}

				if (dataObject != null) {
					String fileName = new File(patchResFileName).getName();
					os = ApiFactory.getFileAccessAPI().writeFile(patchResFileName);    
					Do2XmlConverter.transform(dataObject, os, patchmetakey);
					// Only the Windows file is compressed. The stream is closed first so the file
					// is complete before compression reads it.
					if (os!=null && patchmetakey.equals("patchresource")) {
						os.close();
						DCMetaDataUtil.getInstance().generateCompressedFile(patchResFileName,true);
					}    
					logger.log(Level.INFO, "*********************Completed Generating {0} ***************************", fileName);
				}
			} catch(Exception ex) {
				logger.log(Level.WARNING, "Exception while converting DO to XML", ex);
			} finally {
				if(os != null) {
					os.close();
				}
			}
			os = null;
			try
			{
				// MS software checks exist only for Windows; on other platforms the product checks
				// alone form the base.
				if(platform==1){
					appCheckDO = getMSSoftwareCheckDO();
				}			 
				productCheckDO = getProductCheckDO(platform);

				if( appCheckDO !=null && !appCheckDO.isEmpty()) {
					appCheckDO.merge(productCheckDO);
				}
				else
				{
					appCheckDO=productCheckDO;
				}

				nonSupportedProductsDO= new EPMScanUtil().getNotSupportedProductsDO();

				// Keeping both the checks and supported not detected applications together
				if(appCheckDO!=null && nonSupportedProductsDO!=null){
					appCheckDO.merge(nonSupportedProductsDO);
				}
				else if(nonSupportedProductsDO!=null){
					appCheckDO=nonSupportedProductsDO;
				}

				officeDO = new EPMScanUtil().getOfficeDO();
				if(officeDO!=null && !officeDO.isEmpty())
					appCheckDO.merge(officeDO); 

				String fileName = new File(windowsappFileName).getName();
				if (appCheckDO != null)
				{
					os = ApiFactory.getFileAccessAPI().writeFile(windowsappFileName);    
					Do2XmlConverter.transform(appCheckDO, os,productmetakey);
					if(productmetakey.equals("applicationdetails")){
						os.close();
						DCMetaDataUtil.getInstance().generateCompressedFile(windowsappFileName,true);
					}
				}
			}catch(Exception ex)
			{
				logger.log(Level.WARNING, "Exception while converting DO to XML", ex);
			}finally{
				if(os != null) {
					os.close();
				}
			}
			logger.log(Level.INFO, "*********************Completed Generating windows-applications.xml ***************************");

		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		}

	}

	public static DataObject getPatchResourceCheckDO(Integer platform) throws DataAccessException{

		SelectQuery selectQuery = null;

		selectQuery = new SelectQueryImpl(Table.getTable("DCSupportedApplications")); 
		Join supportedapplicationsjoin=new Join("DCSupportedApplications", "Product",new String[] { "PRODUCTID" },new String[] { "PRODUCTID" },Join.LEFT_JOIN);
		// Inner join: products without any MSAvailableSP row are left out, while the office joins
		// below are left joins and keep products without office rows.
		Join availableSPjoin = new Join("Product", "MSAvailableSP",new String[] { "PRODUCTID" },new String[] { "PRODUCTID" },Join.INNER_JOIN);
		Join msSPJoin = new Join("MSAvailableSP", "MSServicePack",new String[] { "SERVICEPACKID" },new String[] { "SERVICEPACKID" },Join.LEFT_JOIN);
		//Adding product detail join, for filtering windows/mac products
		Join platformJoin = new Join("Product", "ProductDetails",new String[] { "PRODUCTID" },new String[] { "PRODUCTID" },Join.INNER_JOIN);

		Join officeDependantProductJoin = new Join("Product", "OfficeDependantProduct", new String[]{"PRODUCTID"}, new String[]{"PRODUCTID"}, Join.LEFT_JOIN);
		Join officeParentProductJoin = new Join("Product", "OfficeParentProduct", new String[]{"PRODUCTID"}, new String[]{"PRODUCTID"}, Join.LEFT_JOIN);

		selectQuery.addJoin(supportedapplicationsjoin);
		selectQuery.addJoin(availableSPjoin);
		selectQuery.addJoin(msSPJoin);
		selectQuery.addJoin(platformJoin);
		selectQuery.addJoin(officeDependantProductJoin);
		selectQuery.addJoin(officeParentProductJoin);


		selectQuery.addSelectColumn(Column.getColumn("DCSupportedApplications", "PRODUCTID"));
		selectQuery.addSelectColumn(Column.getColumn("Product","NAME"));
		selectQuery.addSelectColumn(Column.getColumn("Product","PRODUCTID"));
		selectQuery.addSelectColumn(Column.getColumn("MSAvailableSP","PRODUCTID"));
		selectQuery.addSelectColumn(Column.getColumn("MSAvailableSP","SERVICEPACKID"));
		selectQuery.addSelectColumn(Column.getColumn("MSServicePack","SERVICEPACKID"));
		selectQuery.addSelectColumn(Column.getColumn("MSServicePack","NAME"));

		selectQuery.addSelectColumn(Column.getColumn("OfficeDependantProduct","PARENT_PRODUCTID"));
		selectQuery.addSelectColumn(Column.getColumn("OfficeDependantProduct","PARENT_SERVICEPACKID"));
		selectQuery.addSelectColumn(Column.getColumn("OfficeDependantProduct","PATCHCOUNT"));
		selectQuery.addSelectColumn(Column.getColumn("OfficeDependantProduct","PRODUCTID"));
		selectQuery.addSelectColumn(Column.getColumn("OfficeDependantProduct","SERVICEPACKID"));
		selectQuery.addSelectColumn(Column.getColumn("OfficeDependantProduct","VUL_PATCHCOUNT"));

		selectQuery.addSelectColumn(Column.getColumn("OfficeParentProduct","PATCHCOUNT"));
		selectQuery.addSelectColumn(Column.getColumn("OfficeParentProduct","PRODUCTID"));
		selectQuery.addSelectColumn(Column.getColumn("OfficeParentProduct","SERVICEPACKID"));
		selectQuery.addSelectColumn(Column.getColumn("OfficeParentProduct","VUL_PATCHCOUNT"));
		//Adding product detail critertia, for filtering windows/mac products
		Criteria crt = new Criteria(Column.getColumn("ProductDetails", "PLATFORMID"), platform, QueryConstants.EQUAL);
		Criteria crt1 = new Criteria(Column.getColumn("ProductDetails","TYPE"), new int[] {0, 1},QueryConstants.IN);
		crt = crt.and(crt1);
		selectQuery.setCriteria(crt);			

		DataObject checkDO = ApiFactory.getEPMPersistence().get(selectQuery);
		// DCSupportedApplications is the base table only to limit which products are returned; its
		// rows are removed from the result so they do not appear in the XML. The table check skips
		// the delete when the query returned none of its rows.
		if(checkDO.containsTable("DCSupportedApplications")){
			checkDO.deleteRows("DCSupportedApplications", (Criteria)null);
		}

		return checkDO;
	}
	public void deletePatchDataFolder() throws Exception {
		String patchDataPath = DCMetaDataUtil.getInstance().getClientDataParentDir().concat(File.separator).concat("patch-data");
		File patchDataFolder = new File(patchDataPath);
		// Existence is checked on the local file system, while deletion goes through the
		// file-access API.
		if(patchDataFolder.exists()){
			ApiFactory.getFileAccessAPI().deleteDirectory(patchDataPath);
		}
	}

	public static void reGenerateDomainMeta() {
		try {
			ArrayList custList = (ArrayList)CustomerInfoUtil.getInstance().getCustomerInfoList();
			// A failure for one customer is logged and the loop goes on with the next.
			custList.forEach((customer) -> {
					Properties custProp = (Properties) customer;
					Long customerID = (Long) custProp.get("CUSTOMER_ID");
					String isManualApproveEnabled = String.valueOf(PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerID, "PATCH_APPROVAL"));
					try {
							// The parameter is updated before the customer metadata is
							// regenerated, so the regenerated metadata carries the new value.
							DCMetaDataUtil.getInstance().addOrUpdateCustomerMetaDataParam("ManualApproveEnabled",isManualApproveEnabled, customerID);
							DCMetaDataUtil.getInstance().generateCustomerMetaData(customerID);
					} catch (Exception e) {
							logger.log(Level.SEVERE, "Exception while updating the MetaDataParams during reGenerating domain meta for customer " + customerID + ". ", e);
					}
				});
		} catch(Exception ex) {
			logger.log(Level.SEVERE, "Exception while reGenerating domain meta", ex);
		}
	}
	
	public void modifyClientROStatus(String keyValue, String roStatus) {
		try {
		// A null or empty status leaves everything unchanged.
		if(roStatus != null && !roStatus.equals("")) {
				// Order: store the DB parameter, refresh the DS server info, then rebuild master
				// metadata for every customer.
				PatchUtil.getInstance().setPatchDBParam(keyValue, roStatus);
				PatchUtil.getInstance().regenDSServerINFO(keyValue, roStatus);
				DCMetaDataUtil.getInstance().generateMasterMetaDataForAllCustomers();

			}
		} catch(Exception ex) {
			logger.log(Level.WARNING, "Caught Exception while updating Ro summary Status values ", ex);
		}
	}
	private static boolean addOrUpdateToArchiveForVulFiles(String zipFile, String folderToUpdate, String[] includeFiles) {
		boolean zipStatus = false;
		logger.log(Level.FINE,"Folder to update :: " + folderToUpdate);
		logger.log(Level.FINE,"Destination :: " + zipFile);
		String sevenZipLocation = System.getProperty("server.home") + File.separator+"bin"+File.separator+("7za"+".exe");// NO I18N
		List argumentsList = new ArrayList();
		// Paths are quoted so locations containing spaces stay one argument.
		argumentsList.add("\"" + sevenZipLocation + "\"");
		argumentsList.add("u");
		argumentsList.add("\"" + zipFile + "\"");
		// -ssw lets 7-Zip also compress files that another process still has open for writing.
		argumentsList.add("-ssw");
		argumentsList.add("*.xml");
		argumentsList.add("*.xml.gz");
		argumentsList.add("*.dll.gz");
		argumentsList.add("*.json");
		argumentsList.add("*.json.gz");
		if(includeFiles != null) {
			for (String includeFile : includeFiles) {
				argumentsList.add(includeFile);
			}
		}
		zipStatus=DownloadUtil.SevenZipCommands(argumentsList,folderToUpdate);
		// Extraction runs only for the vulnerable scan-data archive, and its result is logged but
		// not returned; the return value reflects the archive update alone.
		if(zipStatus && zipFile.contains("vulnerable-patch-scan-data-gunzip.7z")) {
			String filePath = DCMetaDataUtil.getInstance().getClientDataDir()+File.separator+"vulnerable-resources";
			boolean extractionStatus =  ScanXmlGenerator.extractFromArchive(filePath+File.separator+"vulnerable-patch-scan-data-gunzip.7z", filePath);
			logger.log(Level.INFO, "extracting vulnerable-patch-scan-data-gunzip STATUS OF EXTRACTION: " + extractionStatus);
		}
		return zipStatus;
	}
	
	public static boolean createVulnerablePatchScanDataZip() {
		Process process = null;
		boolean status = false;
		String linuxCommand= "/usr/bin/7za";
		try{
			// The archive name is relative to the working directory, so it lands one level up:
			// with workDir ending in vulnerable-resources/vulnerable-patch-scan-data-gunzip,
			// "../vulnerable-patch-scan-data-gunzip.7z" resolves to
			// vulnerable-resources/vulnerable-patch-scan-data-gunzip.7z, the same path the
			// extraction step reads.
			String zipFileName = ".."+File.separator+"vulnerable-patch-scan-data-gunzip.7z";
			String fromFile = "vulnerable-patch-scan-data vulnerable-scan-data applications-vul.xml.gz patchresource-vul.xml.gz vulnerable-patch-scan-data.xml.gz vulnerable-scan-data.xml.gz";
			String vulResFolder = "vulnerable-resources"+File.separator+"vulnerable-patch-scan-data-gunzip";
			String cmd=null,clientdatadir=null;
			String workDir=null;
			clientdatadir = DCMetaDataUtil.getInstance().getClientDataDir();
			// When the Linux 7za binary exists the working folder is resolved relative to the
			// webapps client-data path; otherwise it is under the client data directory.
			if(ApiFactory.getFileAccessAPI().isFileExists(linuxCommand))
				{
					cmd = linuxCommand+" a "+zipFileName+" "+fromFile;
					String webclientdatadir = "../webapps"+File.separator+"DesktopCentral"+File.separator+"client-data";
					workDir = webclientdatadir+File.separator+vulResFolder;
				}
			else{
				workDir = clientdatadir+ File.separator+vulResFolder;
				cmd = System.getProperty("server.home")+ File.separator+"bin"+File.separator+ "7za a "+zipFileName+" "+fromFile;
			}
			new File(workDir);

			// This command string is only logged; the archive itself is built from the argument
			// list in addOrUpdateToArchiveForVulFiles.
			logger.log(Level.WARNING, "cmd {0} ", cmd);
			// On SAS no archive is built and success is reported, so the source folder is kept.
			if(CustomerInfoUtil.getInstance().isSAS())
			{
				status=true;
			} else {
				status = addOrUpdateToArchiveForVulFiles(zipFileName, workDir, new String[] {"vulnerable-scan-data", "vulnerable-patch-scan-data"});
				// The source folder is deleted only after the archive step succeeds.
				if(status){
					ApiFactoryProvider.getFileAccessAPI().deleteDirectory(vulResFolder);
				}
			}

			logger.log(Level.INFO,zipFileName+" - File creation status : "+status);			
		}
		catch(Exception e){
			logger.log(Level.WARNING,"Exception while take7zipBackup operation ",e);
			if(process != null)
			{
				process.destroy();	
			}
			status=false;
		}
		return status;
	}

}
