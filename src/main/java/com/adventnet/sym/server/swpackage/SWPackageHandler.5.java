package com.adventnet.sym.server.swpackage;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.config.ConfigUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.softwaredeployment.api.v1.util.PackageUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.io.File;
import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds and maintains the database rows and client-side XML files behind software packages, and
 * decides which users may act on a package.
 */
public class SWPackageHandler implements SDConstants {

	private static Logger out = Logger.getLogger("SWDeploymentLogger");

	/**
	 * Appends the pre/post configuration rows to existingDO and persists everything in one update
	 * at the end.
	 */
	public void modifySWPrePostDataObject(Long userID, Long customerID, DataObject existingDO,Package modifiedPackage, boolean isForAllCustomers) throws Exception {
		Row swPackageRow = existingDO.getRow("SWPackage");
		boolean isModify = true;
		DataObject collectionDO = PackageUtil.populatePrePostConfigData(userID, swPackageRow, modifiedPackage, customerID, null, isModify);
		existingDO.append(collectionDO);
		//Delete from DB and dir only if DO is not having those data and the identifier is there in DB 
		if(collectionDO.isEmpty()){
			Long pkgId = (Long) swPackageRow.get("PACKAGE_ID");
			Long collectionID =SWPrePostPackageHandler.getInstance().getCollectionIdFromPkgId(pkgId);
			// A collection id of 0 means nothing is stored, so there is nothing to clean up.
			if(collectionID != 0){
		 		// A null criteria marks every SWPkgPrePostCollnRel row held in existingDO for
		 		// deletion. This must happen before the update below, or the deletion is never
		 		// persisted.
		 		existingDO.deleteRows("SWPkgPrePostCollnRel", (Criteria) null);
		 		// For example, collection 12 maps to <client data dir of the
		 		// customer>/collections/12.
		 		String foldername = DCMetaDataUtil.getInstance().getClientDataDir(customerID)+File.separator+"collections"+File.separator+collectionID;
		 		if(ApiFactory.getFileAccessAPI().isFileExists(foldername)){
		 			ApiFactory.getFileAccessAPI().deleteDirectory(foldername);
		 		}
			}
		 }		
		SyMUtil.getPersistence().update(existingDO);
	}

	/**
	 * Does nothing when no customer ids are returned.
	 */
	public void updateDataForAllCustomers() throws Exception {
		Long[] customers= CustomerInfoUtil.getInstance().getCustomerIdsFromDB();
		if(customers!=null){
			out.log(Level.INFO,"Updating swpackage.xml and generating master-meta-data.xml for customerIDs :: {0} ",Arrays.asList(customers));
			for(int z=0;z < customers.length;z++){
				Long customerids= customers[z];
				// The repository entry is registered before the master metadata is regenerated, so
				// the generated metadata includes it.
				DCMetaDataUtil.getInstance().addOrUpdateMasterRepository("swpackage","swpackage","swpackage.xml",100,customerids);
				DCMetaDataUtil.getInstance().generateMasterMetaData(customerids);
			}
		}
	}


	/**
	 * Copies the package fields onto an SWPackage row. The row is not persisted here.
	 */
	public void setSWPackageRow(Row swPackageRow, Package swPackage, boolean isForAllCustomers, boolean isTemplatePkg) {

		SoftwareArguments swArguments = swPackage.getArguments();
		swPackageRow.set("PACKAGE_TYPE", swPackage.getType());
		swPackageRow.set("PACKAGE_PATH", swArguments.getPath());
		swPackageRow.set("PACKAGE_NAME", swPackage.getName());
		// A null software name is stored as an empty string.
		swPackageRow.set("APPLICATION_NAME", swPackage.getSoftwareName()==null? "":swPackage.getSoftwareName());
		swPackageRow.set("PACKAGE_MANUFACTURER", swPackage.getManufacturer());
		swPackageRow.set("PACKAGE_VERSION", swPackage.getVersion());
		swPackageRow.set("PACKAGE_LANGUAGE", swPackage.getLanguage());
		swPackageRow.set("PACKAGE_DESC", swPackage.getDescription());
		swPackageRow.set("ROOT_PATH", swArguments.getRootPath());
		swPackageRow.set("PACKAGE_SOURCE_URL", swArguments.getSourceURL());
		swPackageRow.set("HTTP_URL_OPTION", swArguments.isHTTPUpload() ? 1 : 0);
		// The reboot option is always stored as 0, whatever the package says.
		swPackageRow.set("REBOOT_OPTION", 0);
		swPackageRow.set("CREATION_TIME", swPackage.getCreatedTime());
		swPackageRow.set("MODIFIED_TIME", swPackage.getModifiedTime());
		swPackageRow.set("SEARCH_ID", swPackage.getSearchID());
		swPackageRow.set("IS_FOR_ALL_CUSTOMERS", isForAllCustomers);
		swPackageRow.set("IS_CREATED_FROM_TEMPLATE",isTemplatePkg);
		swPackageRow.set("OS_PLATFORM", swPackage.getPlatform());
		swPackageRow.set("IS_FOR_ALL_LANG", swPackage.getIsForAllLang());
		swPackageRow.set("ARCHITECTURE",swPackage.getArchitecture());
		swPackageRow.set("TIMEOUTVALUE", swPackage.getTimeout());
		// Stamped with the current time on every call, unlike the creation and modification times,
		// which come from the package.
		swPackageRow.set("DB_UPDATED_TIME",System.currentTimeMillis());
		swPackageRow.set("FILE_SIZE", swPackage.getFilesize());
	}


	// Package mode: 0 = install only, 1 = uninstall only, 2 = install and uninstall
	private Integer getPackageMode(DataObject packageObject, Package swPackage) {
		// Mode 2 is also the result for any type not handled below and for any exception.
		int packageMode = 2;

		try {							
			SoftwareArguments swArguments = swPackage.getArguments();
			int packageType = swPackage.getType();
			// These types are always treated as install and uninstall.
			if(packageType == 1 || packageType == 4|| packageType ==  8){
				return packageMode; 
			}
			else if(packageType == 2){
				boolean installCmd = false;
				boolean uninstallCmd = false;
				String installCmdParams = swArguments.getInstallCommandParams();
				// For type 2, install is judged by the install parameters, not the install
				// command.
				if(installCmdParams != null && !installCmdParams.equals("")){
					installCmd =  true;
				}

				String uninstallCmdParams = swArguments.getUninstallCommand();
				if(uninstallCmdParams != null && !uninstallCmdParams.equals("")){
					uninstallCmd =  true;
				}

				// When both values are present, or neither, the mode stays 2.
				if(installCmd && !uninstallCmd)
					packageMode = 0;
				else if(uninstallCmd && !installCmd)
					packageMode = 1;
				return packageMode; 
			}
			else if(packageType == 3){
				Row packageInstallRow = packageObject.getRow("SWPackageSourceURL");
				Row packageUninstallRow = packageObject.getRow("SWPackageUninstall");
				Row packageUninstallFilesRow = packageObject.getRow("SWUninstallFiles");

				boolean installCmd = false;
				boolean uninstallCmd = false;

				if(packageInstallRow !=null){
					Integer installCommand = (Integer) packageInstallRow.get("PACKAGE_INSTALL_TYPE");
					// Only PACKAGE_INSTALL_TYPE 0 counts as an install command. A null value
					// throws, is caught, and gives mode 2.
					if(installCommand.equals(0)){
						installCmd =  true;	
					}
				}

				if(packageUninstallRow !=null){
					String uninstallCommand = (String) packageUninstallRow.get("UNINSTALL_CMD");
					// Uninstall files count only when an SWPackageUninstall row also exists.
					if( (uninstallCommand != null && !uninstallCommand.equals("")) || (packageUninstallFilesRow != null) ){
						uninstallCmd =  true;
					}
				}

				if(installCmd && !uninstallCmd)
					packageMode = 0;
				else if(uninstallCmd && !installCmd)
					packageMode = 1;
				return packageMode;
			}
		} catch (Exception e) {
			out.log(Level.WARNING,"Exception getting packagemode of the Swpackage...", e);
		}
		return packageMode;
	}

	private void setSWInstallRow(Row installRow, Package swPackage) {
		SoftwareArguments swArguments = swPackage.getArguments();
		installRow.set("INSTALL_CMD", swArguments.getInstallCommand());
		installRow.set("INSTALL_CMD_PARAMS", swArguments.getInstallCommandParams());
		// The _EX column gets the same parameters as INSTALL_CMD_PARAMS.
		installRow.set("INSTALL_CMD_PARAMS_EX", swArguments.getInstallCommandParams());
		ScriptObject preInstallScript = swPackage.getScripts().getPreInstallScript();
		installRow.set("ENABLE_PRE_INSTALL_CMD", preInstallScript.isEnabled());
		installRow.set("PRE_INSTALL_CMD", preInstallScript.getCommand());
		installRow.set("PRE_INSTALL_CMD_PARAMS", preInstallScript.getParams());
		installRow.set("PRE_INSTALL_SUCCESS_EC", preInstallScript.getExitCode());
		// Ignore flags are stored as 1 or 0, not as booleans.
		installRow.set("PRE_INSTALL_IGNORE_EC", preInstallScript.ignoreExitCode() ? 1 : 0);
		ScriptObject postInstallScript = swPackage.getScripts().getPostInstallScript();
		installRow.set("ENABLE_POST_INSTALL_CMD", postInstallScript.isEnabled());
		installRow.set("POST_INSTALL_CMD", postInstallScript.getCommand());
		installRow.set("POST_INSTALL_CMD_PARAMS", postInstallScript.getParams());
		installRow.set("POST_INSTALL_SUCCESS_EC", postInstallScript.getExitCode());
		installRow.set("POST_INSTALL_IGNORE_EC", postInstallScript.ignoreExitCode() ? 1 : 0);
	}

	private void setSWUninstallRow(Row uninstallRow, Package swPackage) {
		SoftwareArguments swArguments = swPackage.getArguments();
		uninstallRow.set("UNINSTALL_CMD", swArguments.getUninstallCommand());
		ScriptObject preUninstallScript = swPackage.getScripts().getPreUninstallScript();

		uninstallRow.set("ENABLE_PRE_UNINSTALL_CMD", preUninstallScript.isEnabled());
		uninstallRow.set("PRE_UNINSTALL_CMD", preUninstallScript.getCommand());
		uninstallRow.set("PRE_UNINSTALL_CMD_PARAMS", preUninstallScript.getParams());
		uninstallRow.set("PRE_UNINSTALL_SUCCESS_EC", preUninstallScript.getExitCode());
		uninstallRow.set("PRE_UNINSTALL_IGNORE_EC", preUninstallScript.ignoreExitCode() ? 1 : 0);
		ScriptObject postUninstallScript = swPackage.getScripts().getPostUninstallScript();

		uninstallRow.set("ENABLE_POST_UNINSTALL_CMD", postUninstallScript.isEnabled());
		uninstallRow.set("POST_UNINSTALL_CMD", postUninstallScript.getCommand());
		uninstallRow.set("POST_UNINSTALL_CMD_PARAMS", postUninstallScript.getParams());
		uninstallRow.set("POST_UNINSTALL_SUCCESS_EC", postUninstallScript.getExitCode());
		uninstallRow.set("POST_UNINSTALL_IGNORE_EC", postUninstallScript.ignoreExitCode() ? 1 : 0);
	}


	private void setMSISettingsRow(Row msiSettingsRow, MSIProperties msiProperties, Package pkg) {
		msiSettingsRow.set("ENABLE_LOGGING", msiProperties.isEnableLogging());
		msiSettingsRow.set("DISABLE_ADDREMOVE_UNINST", msiProperties.isUninstallDisabled());
		// The single install exit code is always 0. The actual codes are kept as a string in
		// INSTALL_MUL_EXIT_CODES.
		msiSettingsRow.set("INSTALL_EXIT_CODE", 0);
		String code = pkg.getInstallExitcode();
		msiSettingsRow.set("INSTALL_MUL_EXIT_CODES", code);	//Retrieving the exit code as string
	}

	private void setMSITransformsRow(Row transformsRow, MSIProperties msiProperties) {
		transformsRow.set("TRANSFORMS_FILE", msiProperties.getMstPath());
	}


	private void setSWPkgLicenseRow(Row swPkgLicenseRow, Package swPackage) {
		SoftwareArguments swArguments = swPackage.getArguments();
		swPkgLicenseRow.set("PACKAGE_LICENSE_TYPE", swPackage.getLicenseType());
		swPkgLicenseRow.set("DB_UPDATED_TIME",System.currentTimeMillis());
	}

	private void setSWPkgSoftwareRow(Row swPkgSoftwareRow, Package swPackage) {
		swPkgSoftwareRow.set("SOFTWARE_ID", swPackage.getSoftwareId());
	}

	private void setSWPkgSoftwareNameRow(Row swPkgSoftwareNameRow, Package swPackage) {
		swPkgSoftwareNameRow.set("SOFTWARE_NAME", swPackage.getSoftwareName());
	}

	/**
	 * Returns null when the insert fails. The exception is logged, not rethrown.
	 */
	public DataObject addPkgToPreDefPkgRel(long packageID, long preDefPackageID){
		DataObject dObj = null;
		try{
			DataObject pkgRelDO = SyMUtil.getPersistence().constructDataObject();
			Row preRelRow = new Row("SWPackageToPatchRel");
			preRelRow.set("PACKAGE_ID",packageID);
			preRelRow.set("PATCHID",preDefPackageID);
			pkgRelDO.addRow(preRelRow);
			dObj = SyMUtil.getPersistence().add(pkgRelDO);
		}catch(Exception e){
			out.log(Level.WARNING,"Exception in adding values to SWPackageToPatchRel table.",e);
		}
		return dObj;
	}

	/**
	 * Only builds the relation row. The caller must persist the returned object, which is null if
	 * construction fails.
	 */
	private DataObject addCheckSumRelation(Object checkSumID,
			Object packageSourceID) {
		DataObject checkSumMapDO = null;
		try {
			checkSumMapDO = SyMUtil.getPersistence().constructDataObject();
			Row pkgCheckSumRelRow = new Row("CSToSWPackageSourceURL");
			pkgCheckSumRelRow.set("SWPACKAGE_SOURCE_ID", packageSourceID);
			pkgCheckSumRelRow.set("CHECKSUM_ID", checkSumID);
			checkSumMapDO.addRow(pkgCheckSumRelRow);
		} catch (Exception e) {
			out.log(Level.WARNING,"Exception while updating check sum rows :: ",e);
		}
		return checkSumMapDO;
	}

	public Properties getServerProperties() {
		Properties serverProperties = new Properties();
		serverProperties.setProperty("serverName", ApiFactoryProvider
				.getUtilAccessAPI().getServerName());
		serverProperties.setProperty("serverPort", String
				.valueOf(ApiFactoryProvider.getUtilAccessAPI()
						.getHttpServerPort()));
		// The protocol is always plain http, whatever the server's configuration.
		serverProperties.setProperty("protocol", "http://");
		return serverProperties;
	}

	/**
	 * For example, package 5 and customer 7 give /<relative client data dir>/7/swpackage/sw5.xml.
	 * With customer null or -1 the "/7" part is left out.
	 */
	private String getRelativeXMLPath(long packageID, Long customerID) {
		// The customer folder is added only when a customer ID is given
		String custIDFolder =  ((customerID == null) || (customerID == -1L)) ? "" : (File.separator+customerID);
		String xmlFileName = File.separator+DCMetaDataUtil.getInstance().getClientDataDirRelative()+custIDFolder+File.separator+"swpackage"+File.separator+"sw"+packageID+".xml";

		return xmlFileName;
	}

	/**
	 * xmlFilePath is appended directly to the client data parent dir, so it must start with a
	 * separator, as getRelativeXMLPath produces.
	 */
	public void createXmlFile(DataObject swDO, String xmlFilePath,Long customerID) throws Exception{
		out.log(Level.INFO,"In createXmlFile function..");
		out.log(Level.FINE,"DATA OBJECT\t:\t"+swDO+"\nPacKage file path\t:\t"+xmlFilePath+"\t : customerID: "+customerID);

		swDO=ConfigUtil.checkColonInDO(swDO);
		try {
			String serverXMLPath = DCMetaDataUtil.getInstance().getClientDataParentDir() + xmlFilePath;
			String serverXMLDir = ""; 
			if(customerID != null && customerID != -1L){
				serverXMLDir = DCMetaDataUtil.getInstance().getClientDataDir(customerID) + File.separator+"swpackage";
			}else{
				serverXMLDir = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator+"swpackage";
			}
			boolean exists = ApiFactory.getFileAccessAPI().isFileExists(serverXMLDir);
			// A failed directory creation is only left unlogged. A missing directory then surfaces
			// as an error from generateXML.
			if (!exists) {
				boolean success = ApiFactory.getFileAccessAPI().createDirectory(
						serverXMLDir);
				if (success) {
					out.log(Level.INFO,"{0} directory created",serverXMLDir.replace("\\","\\\\"));
				}
			}
			DCMetaDataUtil.getInstance().generateXML(swDO, serverXMLPath);
			out.log(Level.INFO,"{0} - file created.",serverXMLPath.replace("\\","\\\\"));
		} catch (Exception exp) {
			out.log(Level.WARNING,"Exception creating xml file under webapps...", exp);
			// Any failure is rethrown as SyMException with code 1001.
			throw new SyMException(1001,exp);
		}
	}

	public void addRootPathToPackage(Long packId,Long customerId, String rootPath, int fileType) throws Exception{
		out.log(Level.INFO,"Adding Root_Path to packageId:"+packId+",rootPath:"+rootPath);
		Column column = Column.getColumn("SWPackage", "PACKAGE_ID");
		Criteria criteria = new Criteria(column,packId,0);

		DataObject data = createSWDataObject(criteria);
		// Only for file type 2 does the root path also replace the package path.
		if(fileType != 2) {			

			data.set("SWPackage","ROOT_PATH",rootPath);

		} else {
			//Setting both the root path and the package path
			data.set("SWPackage","ROOT_PATH",rootPath);
			data.set("SWPackage","PACKAGE_PATH",rootPath);
		}
		// The XML is written from the updated object, so the file matches what was just persisted.
		data = SyMUtil.getPersistence().update(data);

		Row swPathRow = data.getFirstRow("SWPackagePath");
		String xmlPath = (String) swPathRow.get("PACKAGE_SOURCEFILE");
		createXmlFile(data,xmlPath,customerId);

	}


	public boolean isPkgForAllCustomer(long packID) throws Exception{
		Boolean isAllCustomerPkg=(Boolean)DBUtil.getValueFromDB("SWPackage","PACKAGE_ID",packID,"IS_FOR_ALL_CUSTOMERS");
		// No row, or a null column, counts as not for all customers.
		return isAllCustomerPkg==null?false:isAllCustomerPkg;
	}



	/**
	 * Checking if the user is having permission for given packageID.
	 * @param userID	DCCoreUserId
	 * @param packID	Package ID
	 * @return true if the user has permission for the package
	 * @throws Exception
	 */
	public boolean isUserHavingPermission(long userID, long packID) throws Exception{

		// Permission defaults to true. It is only denied in the two restricted cases below.
		boolean isUserHavingPermission = true;
		boolean isFlagEnabled = PackageUtil.getRestriction();
		out.log(Level.INFO,"Flag enabled {0}",isFlagEnabled);
		// In MSP mode only all-customer packages are restricted, and a missing package row leaves
		// permission granted.
		if(CustomerInfoUtil.getInstance().isMSP())
		{
			/**
			 * For packages of all customers, permission only for admin users
			 * or the same user who created the package
			 */
			Row row = DBUtil.getRowFromDB("SWPackage","PACKAGE_ID",packID);
			boolean isSameUser=false;
			if(row!=null){
				// Packages of all customers allow only admins or the user linked as creator in
				// SWPackageToDCUserRel.
				boolean isAllcustomerPkg=(Boolean)row.get("IS_FOR_ALL_CUSTOMERS");
				if(isAllcustomerPkg){
					long loginID=DCCoreUserHandler.getLoginIdForUserId(userID);
					boolean isAdminUser=DCCoreUserHandler.isUserInAdminRole(loginID);
					row = DBUtil.getRowFromDB("SWPackageToDCUserRel","PACKAGE_ID",packID);
					if(row != null){
						Long tempuserId = (Long)row.get("DC_USER_ID");
						if(tempuserId.equals(userID)){
							isSameUser=true;
						}
					}
					if(!isAdminUser && !isSameUser){
						isUserHavingPermission = false;
					}
				}
			}
		}
		else if(isFlagEnabled){
			/**
			 * SWDeploy admins always have permission, other users
			 * depend on the creator of the package
			 */
			long loginID = DCCoreUserHandler.getLoginIdForUserId(userID);
			boolean isSWDeployAdmin	 = DCCoreUserHandler.isUserInRole(loginID,"SWDeploy_Admin");
			out.log(Level.INFO,"isuserinrole-admin {0}",isSWDeployAdmin);

			if(!isSWDeployAdmin){
				// A non-admin is allowed on any package whose creator is not an SWDeploy admin,
				// not only on their own packages.
				isUserHavingPermission = packageCreatedByUser(packID);
			}
			out.log(Level.INFO,"isUserhavingpermission {0}",isUserHavingPermission);
		}	
		return isUserHavingPermission;
	}

	/**
	 * Returns true if the package was created by a user who is not an SWDeploy admin
	 * @param packID
	 * @return
	 * @throws Exception
	 */
	public boolean packageCreatedByUser(long packID) throws Exception{

		out.log(Level.INFO,"Entered packageCreatedbyUser method for pkg id {0}",packID);

		// Joins the creator relation to AaaLogin so that the creator's login can be checked for
		// the admin role.
		SelectQueryImpl sq=new SelectQueryImpl(Table.getTable("AaaLogin"));
		Join userRoleJoin=new Join("AaaLogin","SWPackageToDCUserRel",new String[]{"USER_ID"},new String[]{"DC_USER_ID"},2);
		Criteria criteria=new Criteria(Column.getColumn("SWPackageToDCUserRel","PACKAGE_ID"),packID,0);

		sq.addSelectColumn(new Column("AaaLogin","USER_ID"));
		sq.addSelectColumn(new Column("AaaLogin","LOGIN_ID"));
		sq.addSelectColumn(new Column("SWPackageToDCUserRel","DC_USER_ID"));
		sq.addSelectColumn(new Column("SWPackageToDCUserRel","PACKAGE_ID"));
		sq.addJoin(userRoleJoin);
		sq.setCriteria(criteria);

		DataObject adminDO=SyMUtil.getPersistence().get(sq);
		if(adminDO!=null && !adminDO.isEmpty()){

			// Only the first AaaLogin row is checked.
			Row row=adminDO.getRow("AaaLogin");

			long loginID=(Long)row.get("LOGIN_ID");
			out.log(Level.INFO,"Package created by {0} ",loginID);

			boolean isSWDeployAdmin	 = DCCoreUserHandler.isUserInRole(loginID,"SWDeploy_Admin");
			out.log(Level.INFO,"package created by admin {0} ",isSWDeployAdmin);

			return !isSWDeployAdmin;
		}
		// A package with no creator relation counts as not created by a plain user, which denies
		// access to non-admins.
		return false;
	}
}
