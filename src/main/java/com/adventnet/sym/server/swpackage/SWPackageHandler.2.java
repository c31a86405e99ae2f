package com.adventnet.sym.server.swpackage;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.sym.server.config.ConfigUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SWPackageHandler implements SDConstants{
	private static Logger out = Logger.getLogger("SWDeploymentLogger");
	
	/**
	 * The lock is on this handler instance, so only calls on the same instance run one at a time.
	 * A second instance can write the same files at the same time.
	 */
	public synchronized void generateSWPackageXML(Long customerID) throws SyMException{
		String source = "SWPackageHandler::generateSWPackageXML";
		out.log(Level.INFO,source + "Inside Method ..");
		try {
			String clientdatadir = DCMetaDataUtil.getInstance().getClientDataDir(customerID);
			
			Criteria crit = null;
			// crit is null here, so the package list is not narrowed by customerID. Only the
			// output directory depends on customerID.
			DataObject swpackageDO = SyMUtil.getPersistence().get("SWPackage", crit);
			// The row iterator is taken here with the null crit. Assigning crit later inside the
			// loop does not change which packages are visited.
			Iterator iter = swpackageDO.getRows("SWPackage", crit);
			
			while(iter.hasNext()){
				Row row = (Row)iter.next();
				Long packageId = (Long)row.get("PACKAGE_ID");
				// For example, packageId 42 gives clientdatadir/swpackage/sw42.xml, so each
				// package has its own file that is rewritten on every run.
				String metaDataXMLFile = clientdatadir+ File.separator + "swpackage" + File.separator + "sw" + packageId + ".xml";
				String baseTblName = "SWPackage";
				SelectQuery query = new SelectQueryImpl(new Table(baseTblName));
				// SWPackagePath is joined with type 2, while every other table here uses type 1.
				query.addJoin(new Join(baseTblName, "SWPackagePath",new String[]{"PACKAGE_ID"}, new String[] {"PACKAGE_ID"}, 2));
				query.addJoin(new Join(baseTblName, "SWPackageSourceURL",new String[]{"PACKAGE_ID"}, new String[] {"PACKAGE_ID"}, 1));
				query.addJoin(new Join(baseTblName, "SWPackageInstall",new String[]{"PACKAGE_ID"}, new String[] {"PACKAGE_ID"}, 1));
				query.addJoin(new Join(baseTblName, "SWPackageUninstall",new String[]{"PACKAGE_ID"}, new String[] {"PACKAGE_ID"}, 1));
				query.addJoin(new Join(baseTblName, "SWPackageSettings",new String[]{"PACKAGE_ID"}, new String[] {"PACKAGE_ID"}, 1));
				query.addJoin(new Join(baseTblName, "SWPackageTransforms",new String[]{"PACKAGE_ID"}, new String[] {"PACKAGE_ID"}, 1));
				query.addJoin(new Join(baseTblName, "SWPackageToDCUserRel",new String[]{"PACKAGE_ID"}, new String[] {"PACKAGE_ID"}, 1));
				query.addJoin(new Join(baseTblName, "SWPkgToCustomerRel",new String[]{"PACKAGE_ID"}, new String[] {"PACKAGE_ID"}, 1));
				// The "*" column selects every column of the base table and of each joined table.
				query.addSelectColumn(Column.getColumn(null, "*"));
				// crit is rebuilt for each package so that each query returns only that package's
				// rows.
				crit = new Criteria(new Column("SWPackage", "PACKAGE_ID"), packageId, 0);
				query.setCriteria(crit);
				
				DataObject resultDO = SyMUtil.getPersistence().get(query);
				DCMetaDataUtil.getInstance().generateXML(resultDO, metaDataXMLFile);
			}
		}catch(Exception ex) {
			out.log( Level.WARNING,"Caught exception while generating swpackage xmls for customerID : "+customerID, ex);
			throw new SyMException(1002, ex.getMessage(), ex.fillInStackTrace());
		}
	}
	
	/**
	 * A null customerId adds no criteria, so repositories of all customers are returned. This
	 * returns null when the query throws.
	 */
	public DataObject getSharePathDataObject(Long customerId) {
		
		DataObject resultDO=null;
		try {
			SelectQuery query = new SelectQueryImpl(new Table("SWPackageRepository"));
			query.addJoin(new Join("SWPackageRepository", "RepositoryCredentialRel", new String[] { "SWREPOSITORY_ID" }, new String[] { "SWREPOSITORY_ID" }, 1));
			query.addSelectColumn(Column.getColumn(null, "*"));
			if(customerId != null){
				Criteria customerCriteria = new Criteria(new Column("SWPackageRepository", "CUSTOMER_ID"), customerId, 0);
				query.setCriteria(customerCriteria);
			}
			resultDO = SyMUtil.getPersistence().get(query);
		}
		catch(Exception e){
			out.log(Level.WARNING,"Exception in getSharePathDataObject...",e);
		}
		
		return resultDO;
	}
	/**
	 * isLocked must not be null, because it is unboxed before the credential check.
	 */
	public DataObject saveSharePath(Long customerId, String sharePath, Long credentialId, String credentialUUID, Boolean isLocked, Boolean isCreated, String localPath) throws Exception{
		
		DataObject shareDO=null;
		try {
			
			shareDO = getSharePathDataObject(customerId);
			// With no repository row for this customer, a new repository row is built. Otherwise
			// the existing one is overwritten.
			if (shareDO.isEmpty()) {

				Row repositoryRow = new Row("SWPackageRepository");
				repositoryRow.set("CUSTOMER_ID", customerId);
				repositoryRow.set("IS_SWREPOSITORY_CREATE", isCreated);
				repositoryRow.set("SWREPOSITORY_NW_PATH",sharePath);
				repositoryRow.set("IS_SWREPOSITORY_LOCKED",isLocked);
				repositoryRow.set("SWREPOSITORY_LOCAL_PATH",localPath);
				shareDO.addRow(repositoryRow);
				// A credential link is written only when the share is locked and both credentialId
				// and credentialUUID are given.
				if(isLocked && credentialId != null && credentialUUID != null) {
					Row relationRow = new Row("RepositoryCredentialRel");
					// The relation row takes its SWREPOSITORY_ID from the repository row added to
					// the same DataObject, and both are written by the one update below.
					relationRow.set("SWREPOSITORY_ID",repositoryRow.get("SWREPOSITORY_ID"));
					relationRow.set("CREDENTIAL_ID",credentialId);
					relationRow.set("CREDENTIAL_UUID",credentialUUID);

					shareDO.addRow(relationRow);
				}
				
			} else {

				// Only the first repository row in the DataObject is changed.
				Row repositoryRow = shareDO.getRow("SWPackageRepository");
				repositoryRow.set("CUSTOMER_ID",customerId);
				repositoryRow.set("IS_SWREPOSITORY_CREATE",isCreated);
				repositoryRow.set("SWREPOSITORY_NW_PATH",sharePath);
				repositoryRow.set("IS_SWREPOSITORY_LOCKED",isLocked);
				repositoryRow.set("SWREPOSITORY_LOCAL_PATH",localPath);
				shareDO.updateRow(repositoryRow);

				// When the share is unlocked or a credential value is null, an existing credential
				// row is left as it is.
				if(isLocked && credentialId != null && credentialUUID != null) {
					Row relationRow = shareDO.getRow("RepositoryCredentialRel");
					if(relationRow != null){
						relationRow.set("SWREPOSITORY_ID",repositoryRow.get("SWREPOSITORY_ID"));
						relationRow.set("CREDENTIAL_ID",credentialId);
						relationRow.set("CREDENTIAL_UUID",credentialUUID);
						shareDO.updateRow(relationRow);
					}
					else{
						relationRow = new Row("RepositoryCredentialRel");
						relationRow.set("SWREPOSITORY_ID",repositoryRow.get("SWREPOSITORY_ID"));
						relationRow.set("CREDENTIAL_ID",credentialId);
						relationRow.set("CREDENTIAL_UUID",credentialUUID);
						shareDO.addRow(relationRow);
					}		
				}
			}
			// One update writes both the added and the changed rows of shareDO.
			SyMUtil.getPersistence().update(shareDO);
			return shareDO;
		}
		catch(Exception ex){
			out.log(Level.WARNING,"Exception in saveSharePath with params customerId:{0},sharePath:{1},credentialId:{2},isLocked:{3},isCreated:{4}",new Object[]{customerId,sharePath,credentialId,isLocked,isCreated});
			ex.printStackTrace();
			throw new SyMException(1034,ex.getMessage(),ex.fillInStackTrace());
		}
	}
	/**
	 * Passing null checks for a repository of any customer, not one customer in particular.
	 */
	public boolean isSharePathPresent(){
		boolean returnValue = false;
		DataObject shareDO = getSharePathDataObject(null);
		if(shareDO != null && !shareDO.isEmpty()){
			returnValue = true;
		}
		return returnValue;
	}
	/**
	 * Returns null when the customer has no repository row or the lookup fails.
	 */
	public String getSharePathValue(Long customerID){
		String returnValue = null;
		DataObject shareDO = getSharePathDataObject(customerID);
		if(shareDO != null && !shareDO.isEmpty()){
			try{
				returnValue = (String)shareDO.getFirstValue("SWPackageRepository","SWREPOSITORY_NW_PATH");
			}
			catch(Exception e){
				out.log(Level.WARNING,"Exception while getting share path value...");
			}
		}
		return returnValue;
	}
	/**
	 * Returns false when no repository row exists. A null lock value fails on unboxing and is
	 * logged, then rethrown.
	 */
	public boolean isShareLocked(Long customerId) throws Exception{
			boolean isLocked = false;
			DataObject dataObj = getSharePathDataObject(customerId);
				try{
					if(dataObj != null && !dataObj.isEmpty()){
						Boolean returnValue = (Boolean)dataObj.getFirstValue("SWPackageRepository", "IS_SWREPOSITORY_LOCKED");
						isLocked = returnValue;
					}
				}
				catch(Exception e){
					out.log(Level.WARNING,"Exception while checking the share path lock",e);
					throw e;
				}
					
			return isLocked;
	}
	
	public void generateSWSettingsXML(Long customerID,DataObject settingsData) throws Exception
    {
        // A null or empty settingsData falls back to the stored repository data of the customer.
        if(settingsData==null || settingsData.isEmpty()) {
            settingsData = getSharePathDataObject(customerID);
        }
        // The file is written before it is registered, and the master metadata is rebuilt last so
        // that it includes the new entry.
        createSWXmlFile(settingsData,"swpackage-settings.xml",customerID); 
        String repositoryDirectory       = "swpackage";
        DCMetaDataUtil.getInstance().addOrUpdateMasterRepository("swpackage-settings", repositoryDirectory, "swpackage-settings.xml",
        		DCMetaDataUtil.DS_GLOBAL_DATA, customerID);
        DCMetaDataUtil.getInstance().generateMasterMetaData(customerID); 
    }
	
		
	/**
	 * The root element is always "swpackage-settings", whatever fileName is given.
	 */
	public void createSWXmlFile(DataObject swDO,String fileName,Long customerID) throws Exception
	{
		out.log(Level.INFO,"createSWXmlFile function called");
        out.log(Level.FINE,"DATA OBJECT\t:\t"+swDO
        			+"\nPacKage file path\t:\t"+fileName+"\t : customerID: "+customerID);
        
        swDO = ConfigUtil.checkColonInDO(swDO);
        OutputStream os = null;
        
        try{
            String serverXMLDir = DCMetaDataUtil.getInstance().getClientDataDir(customerID)+File.separator+"swpackage";
            String serverXMLPath=serverXMLDir+File.separator+fileName;
            
            // A directory that already exists is reused.
            boolean success     =   ApiFactory.getFileAccessAPI().isFileExists(serverXMLDir);
            
            if(success){
                out.log(Level.INFO,"No need to create the directory."
                			+"Because "+serverXMLDir +"is already present");
            }else{
                // If the directory cannot be created, the write below is still tried, and its
                // failure surfaces as code 1001.
                success = ApiFactory.getFileAccessAPI().createDirectory(serverXMLDir);
                if(success){
                    out.log(Level.INFO,serverXMLDir+" created");
                }
            }
            
            os = ApiFactory.getFileAccessAPI().writeFile(serverXMLPath);
            Do2XmlConverter.transform(swDO, os,"swpackage-settings",true);
        }catch(Exception exp){
            out.log(Level.WARNING,"Exception creating xml file under webapps...",exp);
            throw new SyMException(1001,exp);
        }finally{
            if(os!=null) {
				try {
					os.close();
				}catch(Exception e) {
					out.log(Level.WARNING,"Exception while closing streams",e);
				}
			}
        }
	}
	
	
	
	public DataObject getFileFolderData(Long packageId) throws Exception
	{
		Criteria criteria = new Criteria(new Column("SWPackageFiles","PACKAGE_ID"), packageId, 0);
		DataObject dataObject = SyMUtil.getPersistence().get("SWPackageFiles", criteria);
		
		return dataObject;
	}
	
	/**
	 * Returns null, not an empty list, when the package has no SWPackageFiles rows.
	 */
	public List getFileFolderList(Long packageId ) throws Exception
	{
		ArrayList fileFolderList = null;
		
		DataObject filesData = getFileFolderData(packageId);
		
		if (!filesData.isEmpty())
		{
			fileFolderList =  new ArrayList();
			Iterator iter = filesData.get("SWPackageFiles", "FILE_PATH");
			while(iter.hasNext())
			{
				String filePath = (String) iter.next();
				fileFolderList.add(filePath);
			}
		}
		
		return fileFolderList;
	}
	
	/**
	 * The caller's criteria may use columns of any table joined here.
	 */
	public DataObject createSWPkgData(Criteria swPakCriteria) throws DataAccessException {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SWPackage"));
		Join packagePathJoin = new Join("SWPackage","SWPackagePath",new String[]{"PACKAGE_ID"},new String[]{"PACKAGE_ID"},2);
		Join packageInstallJoin = new Join("SWPackage","SWPackageInstall",new String[]{"PACKAGE_ID"},new String[]{"PACKAGE_ID"},1);
		Join packageUninstallJoin = new Join("SWPackage","SWPackageUninstall",new String[]{"PACKAGE_ID"},new String[]{"PACKAGE_ID"},1);
		Join packageTransformsJoin = new Join("SWPackage","SWPackageTransforms",new String[]{"PACKAGE_ID"},new String[]{"PACKAGE_ID"},1);
		Join packageSettingsJoin = new Join("SWPackage","SWPackageSettings",new String[]{"PACKAGE_ID"},new String[]{"PACKAGE_ID"},1);
		Join packageCustomerJoin = new Join("SWPackage","SWPkgToCustomerRel",new String[]{"PACKAGE_ID"},new String[]{"PACKAGE_ID"},1);
		Join packageRepository = new Join("SWPackage","SWPkgToRepositoryRel",new String[]{"PACKAGE_ID"},new String[]{"PACKAGE_ID"},1);
		Join swPackageVersion = new Join("SWPackage","SWPackageVersion",new String[]{"PACKAGE_ID"},new String[]{"PACKAGE_ID"},1);
		Join swPackageUninstallFilePath = new Join("SWPackage","SWUninstallFiles",new String[]{"PACKAGE_ID"},new String[]{"PACKAGE_ID"},1);
		Join swPkgLicDetails = new Join("SWPackage","SWPkgLicenseDetails",new String[]{"PACKAGE_ID"},new String[]{"PACKAGE_ID"},1);
		Join swPackageCollnRel = new Join("SWPackage","SWPkgPrePostCollnRel",new String[]{"PACKAGE_ID"},new String[]{"PACKAGE_ID"},1);
		Join SWPkgPrePostConfigRel = new Join("SWPackage","SWPkgPrePostConfigRel",new String[]{"PACKAGE_ID"},new String[]{"PACKAGE_ID"},1);
		// Rows are ordered on the pre/post config ORDER_OF_DEPLOYMENT, so that table must stay
		// among the joins.
		selectQuery.addSortColumn(new SortColumn(new Column("SWPkgPrePostConfigRel", "ORDER_OF_DEPLOYMENT"),true));
		selectQuery.addJoin(packagePathJoin);
		selectQuery.addJoin(packageInstallJoin);
		selectQuery.addJoin(packageUninstallJoin);
		selectQuery.addJoin(packageTransformsJoin);
		selectQuery.addJoin(packageSettingsJoin);
		selectQuery.addJoin(packageCustomerJoin);
		selectQuery.addJoin(packageRepository);
		selectQuery.addJoin(swPackageVersion);
		selectQuery.addJoin(swPackageUninstallFilePath);
		selectQuery.addJoin(swPkgLicDetails);
		selectQuery.addJoin(swPackageCollnRel);
		selectQuery.addJoin(SWPkgPrePostConfigRel);
		selectQuery.setCriteria(swPakCriteria);
		selectQuery.addSelectColumn(new Column(null, "*"));
		DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
		return dataObject;
	}
	
	/**
	 * This is the same package query as createSWPkgData, plus patch, user and filter-expression
	 * data.
	 */
	public DataObject createSWData(Criteria swPakCriteria) throws DataAccessException {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SWPackage"));
		Join packagePathJoin = new Join("SWPackage","SWPackagePath",new String[]{"PACKAGE_ID"},new String[]{"PACKAGE_ID"},2);
		Join packageInstallJoin = new Join("SWPackage","SWPackageInstall",new String[]{"PACKAGE_ID"},new String[]{"PACKAGE_ID"},1);
		Join packageUninstallJoin = new Join("SWPackage","SWPackageUninstall",new String[]{"PACKAGE_ID"},new String[]{"PACKAGE_ID"},1);
		Join packageTransformsJoin = new Join("SWPackage","SWPackageTransforms",new String[]{"PACKAGE_ID"},new String[]{"PACKAGE_ID"},1);
		Join packageSettingsJoin = new Join("SWPackage","SWPackageSettings",new String[]{"PACKAGE_ID"},new String[]{"PACKAGE_ID"},1);
		Join packageCustomerJoin = new Join("SWPackage","SWPkgToCustomerRel",new String[]{"PACKAGE_ID"},new String[]{"PACKAGE_ID"},1);
		Join packageRepository = new Join("SWPackage","SWPkgToRepositoryRel",new String[]{"PACKAGE_ID"},new String[]{"PACKAGE_ID"},1);
		Join swPackageVersion = new Join("SWPackage","SWPackageVersion",new String[]{"PACKAGE_ID"},new String[]{"PACKAGE_ID"},1);
		Join swPackageUninstallFilePath = new Join("SWPackage","SWUninstallFiles",new String[]{"PACKAGE_ID"},new String[]{"PACKAGE_ID"},1);
		Join swPkgLicDetails = new Join("SWPackage","SWPkgLicenseDetails",new String[]{"PACKAGE_ID"},new String[]{"PACKAGE_ID"},1);
		Join swPkgtoPatchRel = new Join("SWPackage","SWPackageToPatchRel",new String[]{"PACKAGE_ID"},new String[]{"PACKAGE_ID"},1);
		Join swPkgtoDCUserRel = new Join("SWPackage","SWPackageToDCUserRel",new String[]{"PACKAGE_ID"},new String[]{"PACKAGE_ID"},1);
		Join swPackageToFilterRel = new Join("SWPackage","SWPkgToFilterExpRel",new String[]{"PACKAGE_ID"},new String[]{"PACKAGE_ID"},1);
		// The filter joins start from SWPkgToFilterExpRel and FilterExpression, so they are added
		// after the joins that bring in those tables.
		Join filterExpression = new Join("SWPkgToFilterExpRel","FilterExpression",new String[]{"FILTER_EXPRESSION_ID"},new String[]{"FILTER_EXPRESSION_ID"},1);
		Join filter = new Join("FilterExpression","Filter",new String[]{"FILTER_ID"},new String[]{"FILTER_ID"},1);
		Join filterCompExpr = new Join("FilterExpression","FilterComponentExpr",new String[]{"FILTER_EXPRESSION_ID"},new String[]{"FILTER_EXPRESSION_ID"},1);
		Join filterCompExprParams = new Join("FilterComponentExpr","FilterComponentParams",new String[]{"FILTER_COMP_EXPR_ID"},new String[]{"FILTER_COMP_EXPR_ID"},1);
		Join swUnInstallDetails = new Join("FilterExpression","SWUninstallDetails",new String[]{"FILTER_EXPRESSION_ID"},new String[]{"FILTER_EXPRESSION_ID"},1);
		Join swPackageCollnRel = new Join("SWPackage","SWPkgPrePostCollnRel",new String[]{"PACKAGE_ID"},new String[]{"PACKAGE_ID"},1);
		Join SWPkgPrePostConfigRel = new Join("SWPackage","SWPkgPrePostConfigRel",new String[]{"PACKAGE_ID"},new String[]{"PACKAGE_ID"},1);
		
		// The filter order comes first in the sort, and the pre/post config order breaks ties
		// within it.
		selectQuery.addSortColumn(new SortColumn(new Column("SWPkgToFilterExpRel", "ORDER_OF_DEPLOYMENT"),true));
		selectQuery.addSortColumn(new SortColumn(new Column("SWPkgPrePostConfigRel", "ORDER_OF_DEPLOYMENT"),true));
		selectQuery.addJoin(packagePathJoin);
		selectQuery.addJoin(packageInstallJoin);
		selectQuery.addJoin(packageUninstallJoin);
		selectQuery.addJoin(packageTransformsJoin);
		selectQuery.addJoin(packageSettingsJoin);
		selectQuery.addJoin(packageCustomerJoin);
		selectQuery.addJoin(packageRepository);
		selectQuery.addJoin(swPackageVersion);
		selectQuery.addJoin(swPackageUninstallFilePath);
		selectQuery.addJoin(swPkgLicDetails);
		selectQuery.addJoin(swPackageCollnRel);
		selectQuery.addJoin(SWPkgPrePostConfigRel);
		selectQuery.addJoin(swPkgtoPatchRel);
		selectQuery.addJoin(swPkgtoDCUserRel);
		selectQuery.addJoin(swPackageToFilterRel);
		selectQuery.addJoin(filterExpression);
		selectQuery.addJoin(filter);
		selectQuery.addJoin(filterCompExpr);
		selectQuery.addJoin(filterCompExprParams);
		selectQuery.addJoin(swUnInstallDetails);
		selectQuery.setCriteria(swPakCriteria);
		selectQuery.addSelectColumn(new Column(null, "*"));
		DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
		return dataObject;
	}
	/**
	 * Only the customer relation is joined, so the criteria may refer only to SWPackage and
	 * SWPkgToCustomerRel columns.
	 */
	public DataObject createSWPackageDataObject(Criteria criteria) throws DataAccessException {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SWPackage"));
		Join packageCustomerJoin = new Join("SWPackage","SWPkgToCustomerRel",new String[]{"PACKAGE_ID"},new String[]{"PACKAGE_ID"},1);
		
		selectQuery.addJoin(packageCustomerJoin);
		selectQuery.setCriteria(criteria);
		selectQuery.addSelectColumn(new Column(null, "*"));
		DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
		return dataObject;
	}
	
}
