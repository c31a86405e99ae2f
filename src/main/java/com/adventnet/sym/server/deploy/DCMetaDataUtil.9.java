package com.adventnet.sym.server.deploy;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.server.factory.DCMetaDataApi;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.orglock.FairLockImpAPI;
import com.me.devicemanagement.framework.server.orglock.FairLockInvocationHandler;
import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

@SuppressWarnings("unchecked")
public class DCMetaDataUtil extends DCMetaDataUtilCore implements DCMetaDataApi {

	private static final Logger METADATA_LOGGER = Logger.getLogger("MetaDataLogger");

	/**
	 * Returns the existing AdvPatchScanDetails rows for client-data/patch-resources if there are
	 * any. Otherwise it inserts one row per key, stamped with the patch-scan-details-gunzip schema
	 * version. If that version is null or empty, no rows are built and an empty DataObject is
	 * added and returned. On DataAccessException it returns whatever was built so far, which is
	 * null if the first query failed.
	 */
	public  DataObject createOrUpdatePatchScanDataTable(){
		DataObject patchScanDataDO = null;
		try{
			logger.log(Level.INFO,"Entering values for advpatchscandetails...");
			// file_Names and key_Names are paired by index, and the loop walks key_Names. Both
			// arrays must keep the same length and order.
			String[] file_Names = new String[] {"patchresource.xml.gz", "applications.xml.gz", "patch-dependency-details.xml.gz", "patchtodepfiles.xml.gz", "hardware.json.gz" };
			String[] key_Names = new String[] {"patchresourcedetails", "applicationdetails", "patchdependencydetails", "patchtodepfiles", "hardware" };
			Column selectAll = new Column("AdvPatchScanDetails", "*");
			SelectQuery selectAllRows = new SelectQueryImpl(Table.getTable("AdvPatchScanDetails"));
			selectAllRows.addSelectColumn(selectAll);
			Criteria criteria = new Criteria(Column.getColumn("AdvPatchScanDetails", "DATA_FILE_PATH"),"client-data/patch-resources",QueryConstants.EQUAL);
			selectAllRows.setCriteria(criteria);
			patchScanDataDO = SyMUtil.getPersistence().get(selectAllRows);
			
			if(!patchScanDataDO.isEmpty()){
				return patchScanDataDO;
			}
			else{
				patchScanDataDO = new WritableDataObject();
				SelectQuery selectCRSModuleVersionRow = new SelectQueryImpl(Table.getTable("CRSModuleVersions"));
				selectCRSModuleVersionRow.addSelectColumn(Column.getColumn("CRSModuleVersions", "*"));
				DataObject schemaDO = SyMUtil.getPersistence().get(selectCRSModuleVersionRow);
			
				String schemaVersion=null;
			
				Criteria moduleNameCriteria = new Criteria(Column.getColumn("CRSModuleVersions", "MODULE_NAME"),"patch-scan-details-gunzip",QueryConstants.EQUAL);
				Row schemaRow = schemaDO.getRow("CRSModuleVersions",moduleNameCriteria);
				schemaVersion=(String)schemaRow.get("SCHEMA_VERSION");
			
				if(schemaVersion!=null && !schemaVersion.isEmpty()){
					for(int i=0;i<key_Names.length;i++){
						Row patchScanDataRow =new Row("AdvPatchScanDetails");
						patchScanDataRow.set("DATA_KEY", key_Names[i]);
						patchScanDataRow.set("DATA_FILE_PATH", "client-data/patch-resources");
						patchScanDataRow.set("DATA_FILE_NAME", file_Names[i]);
						// DATA_VERSION is epoch seconds, e.g. 1700000000123 ms / 1000 =
						// 1700000000. All rows from one call carry nearly the same value.
						patchScanDataRow.set("DATA_VERSION", System.currentTimeMillis()/1000);
						patchScanDataRow.set("SCHEMA_VERSION", schemaVersion);
				
						patchScanDataDO.addRow(patchScanDataRow);
					}
				}
				DataAccess.add(patchScanDataDO);
			}
		}
		catch(DataAccessException e){
			logger.log(Level.SEVERE, "Caught exception retrieving do for patchscandatatable ...",e);
		}
		return patchScanDataDO;
	}
	
	/**
	 * Relative path only, e.g. customerId 5 gives "server-data" + separator + "5". Nothing is
	 * created on disk.
	 */
	public String getClientDataRepocitoryName(Long customerId) {

		String customer_client_rep_data_dir = "server-data" + File.separator + customerId;
		return customer_client_rep_data_dir;
	}
	
	public String getClientDataRepocitoryDirAbsolute(Long customerId) {

		String clientDataDir = getClientDataParentDir() + File.separator + "server-data" + File.separator + customerId;
		// The directory is ensured on every call, so the returned absolute path can be used
		// straight away.
		ApiFactory.getFileAccessAPI().createDirectory(clientDataDir);

		return clientDataDir;
	}
	
	public String getClientDataRepocitoryDirAbsolute() {

		String clientDataDir = getClientDataParentDir() + File.separator + "server-data";
		ApiFactory.getFileAccessAPI().createDirectory(clientDataDir);

		return clientDataDir;
	}

	public String getDCTempDirectory(Long customerId) throws Exception {
		
		// The base is the canonical form of server.home. The customer subfolder is created only if
		// it is missing.
		String baseDir = ApiFactory.getFileAccessAPI().getCanonicalPath(System.getProperty("server.home"));

		String fs = File.separator;
		baseDir = baseDir + fs + "dc-temp" + fs + customerId;
		if (!ApiFactory.getFileAccessAPI().isFileExists(baseDir)) {

			ApiFactory.getFileAccessAPI().createDirectory(baseDir);
		}
		return baseDir;
	}

	public String getDCTempDirectory() throws Exception {

		String baseDir = ApiFactory.getFileAccessAPI().getCanonicalPath(System.getProperty("server.home"));

		String fs = File.separator;
		baseDir = baseDir + fs + "dc-temp";
		if (!ApiFactory.getFileAccessAPI().isFileExists(baseDir)) {

			ApiFactory.getFileAccessAPI().createDirectory(baseDir);
		}
		return baseDir;
	}
	
	
	/**
	 * Return OSX profile fonts folder on passed file id. If file id is zero, it will
	 * return the profile fonts folder.
	 * 
	 * @param fileid
	 * @return
	 * @throws Exception
	 */
	public static String getProfileFontsFolderPath(Long fileid) throws Exception {

		String webappsDir = getInstance().getClientDataParentDir();
		String osxfontPath = webappsDir + File.separator + "osxfiles" + File.separator + "fonts";
		// fileid is unboxed for the comparison, so it must not be null. A value of 0 returns the
		// shared fonts folder.
		if (fileid != 0) {
			osxfontPath = osxfontPath + File.separator + String.valueOf(fileid);
		}
		return osxfontPath;
	}
	
	
	/**
	 * Return OSX profile webclips folder on passed file id. If file id is zero, it
	 * will return the profile webclips folder.
	 * 
	 * 
	 * @param fileid
	 * @return
	 * @throws Exception
	 */
	
	
	public static String getProfileWebClipsFolderPath(Long fileid) throws Exception {
		String webappsDir = getInstance().getClientDataParentDir();
		String appCatalogWebClipsImagePath = webappsDir + File.separator + "osxfiles" + File.separator + "webclips";
		// fileid must not be null; 0 returns the shared webclips folder, e.g. fileid 42 appends
		// "42" as a subfolder.
		if (fileid != 0) {
			appCatalogWebClipsImagePath = appCatalogWebClipsImagePath + File.separator + String.valueOf(fileid);
		}
		return appCatalogWebClipsImagePath;
	}
	
    /**
     * Reads five DCRebrand columns for one customer. It returns null on any failure, so callers
     * must check.
     */
    protected DataObject getRebrandDataObject(Long customerId) {
        try{
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DCRebrand"));
            selectQuery.addSelectColumn(new Column("DCRebrand", "CUSTOMER_ID"));
            selectQuery.addSelectColumn(new Column("DCRebrand", "BRAND_TEXT"));
            selectQuery.addSelectColumn(new Column("DCRebrand", "IS_REBRANDED"));
            selectQuery.addSelectColumn(new Column("DCRebrand", "MODIFIEDTIME"));
            selectQuery.addSelectColumn(new Column("DCRebrand", "IS_FOR_TRAY_ICON"));
            selectQuery.setCriteria(new Criteria(new Column("DCRebrand", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
            return DataAccess.get(selectQuery);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in getting the rebrand DataObject", ex);
        }
        return null;
    }

    /**
     * Upsert keyed by DATA_KEY. A missing key inserts a new row; otherwise only the first matching
     * row gets the new value. Errors are printed and not rethrown.
     */
    public void addOrUpdateAgentMetaData(String dataKey, String dataValue) {

        DataObject agentMetaDO = null;
        try {
            Criteria crit = new Criteria(Column.getColumn("AgentMetaData", "DATA_KEY"), dataKey, QueryConstants.EQUAL);

            agentMetaDO = SyMUtil.getPersistence().get("AgentMetaData", crit);

            if (agentMetaDO.isEmpty()) {
                agentMetaDO = SyMUtil.getPersistence().constructDataObject();
                Row agentMetaDataRow = new Row("AgentMetaData");
                agentMetaDataRow.set("DATA_KEY", dataKey);
                agentMetaDataRow.set("DATA_VALUE", dataValue);
                agentMetaDO.addRow(agentMetaDataRow);
                SyMUtil.getPersistence().add(agentMetaDO);
            } else {
                Row agentMetaDataRow = agentMetaDO.getRow("AgentMetaData"); //get first available row
                agentMetaDataRow.set("DATA_VALUE", dataValue);
                agentMetaDO.updateRow(agentMetaDataRow);
                SyMUtil.getPersistence().update(agentMetaDO);
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    public void deleteCGForCustomer(Long customerId) throws Exception {
        try {
            String metaDataDirStr = getClientDataDir(customerId) + File.separator;
            ApiFactory.getFileAccessAPI().deleteDirectory(metaDataDirStr + "criteria-group");

            String isCGNewFlow = SyMUtil.getSyMParameter("isCGNewFlow");
            ApiFactory.getFileAccessAPI().deleteDirectory(metaDataDirStr + "custom-groups");

            // The false flag is passed only when isCGNewFlow is set and is not "true"; a missing
            // parameter (null) takes the true branch. Both group directories are deleted before
            // this, whatever the flag.
            if(isCGNewFlow != null && !isCGNewFlow.equalsIgnoreCase("true")){
                deleteCGFileForCustomer(customerId, false);
            }else{
                deleteCGFileForCustomer(customerId, true);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in deleting CG files for Customer..." + ex);
        }
    }

    /**
     * Returns false both when no ClientMetaData row matches and when the query throws, so callers
     * cannot tell the two apart.
     */
    public boolean isClientMetaData(String metaDataKey) throws Exception {
        try {
            Criteria crt = new Criteria(Column.getColumn("ClientMetaData", "META_DATA_KEY"), metaDataKey, QueryConstants.EQUAL);
            DataObject dataObject = SyMUtil.getPersistence().get("ClientMetaData", crt);
            if ((dataObject != null) && (!dataObject.isEmpty())) {
                return true;
            } else {
                logger.log(Level.INFO, "get entry in ClientMetaData for metadatakey:" + metaDataKey);
                return false;
            }

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getting client data params..." + ex);
        }

        return false;
    }

    /**
     * API generates .gz file based on Custom Property Configuration Available
     * logic is To Generate only if Gzip property is set Else Delete (in-case
     * already exists)
     *
     * @param fileName
     */
    public void generateCompressedFileIfNeeded(String fileName) {
        // When compression is enabled, the .gz is regenerated. When it is disabled, any stale .gz
        // is deleted, but only outside SAS mode. Exceptions are logged, never thrown.
        boolean needcompressedXML = Boolean.FALSE;
        try {
            needcompressedXML = DCApiFactoryProvider.getDCUtilAccessAPI().isAgentGzipCompressionEnabled();
            logger.log(Level.WARNING, "Current agent Gzip Compression Property : {0}", needcompressedXML);
            if (needcompressedXML) {
                generateCompressedFile(fileName);
            } else {
	        	CustomerInfoUtil.getInstance();
				if (!CustomerInfoUtil.isSAS()) {
					String gzfileName = null;
					gzfileName = fileName + ".gz";
					new File(gzfileName);

					if (ApiFactoryProvider.getFileAccessAPI().isFileExists(gzfileName)
							&& ApiFactoryProvider.getFileAccessAPI().isFile(gzfileName)) {
						ApiFactoryProvider.getFileAccessAPI().deleteFile(gzfileName);
						logger.log(Level.INFO,
								"Since compressed (.gz) version of given file already exists, we are deleting it.");
					}
				}
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while checking for file Compression {0} ", e);
        }
    }

    public void generateCompressedFile(String fileName) {
        generateCompressedFile(fileName, false);
    }

    /**
     * Compresses fileName into fileName + ".gz". The source is removed only when deleteFile is
     * true, and only after the archive has been closed.
     */
    public void generateCompressedFile(String fileName, boolean deleteFile) {
        InputStream in = null;
        try {
            byte[] buffer = new byte[1024];
            String SOURCE_FILE = fileName;
            String OUTPUT_GZIP_FILE = SOURCE_FILE + ".gz";
            if (ApiFactoryProvider.getFileAccessAPI().isDirectory(fileName)) {
                logger.log(Level.WARNING, "Compression can't be done, since given filepath is detected as Directory.");
            }

            // An older archive is removed first so that the output never mixes old and new
            // content.
            if (ApiFactoryProvider.getFileAccessAPI().isFileExists(OUTPUT_GZIP_FILE)) {
                ApiFactoryProvider.getFileAccessAPI().deleteFile(OUTPUT_GZIP_FILE);
            }

            in = ApiFactoryProvider.getFileAccessAPI().readFile(SOURCE_FILE);
            GZIPOutputStream gzos = new GZIPOutputStream(ApiFactoryProvider.getFileAccessAPI().writeFile(OUTPUT_GZIP_FILE));

            int len;
            while ((len = in.read(buffer)) > 0) {
                gzos.write(buffer, 0, len);
            }

            in.close();

            // finish() writes the gzip trailer; without it the archive would be truncated.
            gzos.finish();
            gzos.close();

            if (deleteFile && ApiFactoryProvider.getFileAccessAPI().isFileExists(SOURCE_FILE)) {
                boolean deleteStatus = ApiFactoryProvider.getFileAccessAPI().deleteFile(SOURCE_FILE);
                if (!deleteStatus) {
                    xmlCreationLogger.log(Level.INFO, "Couldn't delete the file: {0}", new Object[]{
                            convertAbsPathToRelativePathForLogs(fileName)}); // no i18n for logs
                }
            }
        } catch (Exception e) {
            Exception exception = createNewFileNotFoundExceptionForRelPath(e, fileName);
            logger.log(Level.SEVERE, "Exception occurred while Compressing {0} => Exception => {1}", new Object[]{
                    convertAbsPathToRelativePathForLogs(fileName), exception}); // no i18n for logs
            // delete the partially written .gz file, if any
            try {
                if (ApiFactoryProvider.getFileAccessAPI().isFileExists(fileName + ".gz")) {
                    ApiFactoryProvider.getFileAccessAPI().deleteFile(fileName + ".gz");
                }
            } catch (Exception ex) {
                Exception deleteException = createNewFileNotFoundExceptionForRelPath(ex, fileName);
                logger.log(Level.SEVERE, "Exception occurred while deleting {0} => Exception => {1}", new Object[]{
                        convertAbsPathToRelativePathForLogs(fileName) + ".gz", deleteException}); // no i18n for logs
            }

        } finally {
            if (in != null) {
                try {
                    in.close();
                    in = null;
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Caught exception while closing the FileInputStream ", ex);
                }
            }
        }
    }

    /**
     * Builds one MasterMetaDataParams row per non-empty version. Code 1 feeds
     * windows_agent_version with FALSE and master_agent_version with TRUE. The result is never
     * null but may hold no rows.
     */
    private DataObject getQfixAgentVersionsForMM(Long customerID) {
        DataObject dataObj = new WritableDataObject();
        try {
            String winAgentQfixVersion = getQFixAgentVersion(1, Boolean.FALSE);
            if (winAgentQfixVersion != null && !winAgentQfixVersion.equalsIgnoreCase("")) {
                Row agentQfixRow = new Row("MasterMetaDataParams");
                agentQfixRow.set("CUSTOMER_ID", customerID);
                agentQfixRow.set("MMD_PARAM_NAME", "windows_agent_version");
                agentQfixRow.set("MMD_PARAM_VALUE", winAgentQfixVersion);
                dataObj.addRow(agentQfixRow);
            }
            String macAgentQfixVersion = getQFixAgentVersion(2, Boolean.FALSE);
            if (macAgentQfixVersion != null && !macAgentQfixVersion.equalsIgnoreCase("")) {
                Row agentQfixRow = new Row("MasterMetaDataParams");
                agentQfixRow.set("CUSTOMER_ID", customerID);
                agentQfixRow.set("MMD_PARAM_NAME", "mac_agent_version");
                agentQfixRow.set("MMD_PARAM_VALUE", macAgentQfixVersion);
                dataObj.addRow(agentQfixRow);
            }
            String linuxAgentQfixVersion = getQFixAgentVersion(3, Boolean.FALSE);
            if (linuxAgentQfixVersion != null && !linuxAgentQfixVersion.equalsIgnoreCase("")) {
                Row agentQfixRow = new Row("MasterMetaDataParams");
                agentQfixRow.set("CUSTOMER_ID", customerID);
                agentQfixRow.set("MMD_PARAM_NAME", "linux_agent_version");
                agentQfixRow.set("MMD_PARAM_VALUE", linuxAgentQfixVersion);
                dataObj.addRow(agentQfixRow);
            }
            String dsQfixVersion = getQFixAgentVersion(1, Boolean.TRUE);
            if (dsQfixVersion != null && !dsQfixVersion.equalsIgnoreCase("")) {
                Row agentQfixRow = new Row("MasterMetaDataParams");
                agentQfixRow.set("CUSTOMER_ID", customerID);
                agentQfixRow.set("MMD_PARAM_NAME", "master_agent_version");
                agentQfixRow.set("MMD_PARAM_VALUE", dsQfixVersion);
                dataObj.addRow(agentQfixRow);
            }

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while getting agent minor version ", ex);
        }

        return dataObj;
    }

    /**
     * Properties rejects null values, so both patch DB parameters must exist or put throws
     * NullPointerException.
     */
    public void addParamsToDSInfoXML(Properties xmlProps) {
        String dsDirectDownloadEna = PatchUtil.getInstance().getPatchDBParameter("DirectDownloadEnabled");
        xmlProps.put("DirectDownloadEnabled", dsDirectDownloadEna);
        String rosummaryEnabled = PatchUtil.getInstance().getPatchDBParameter("RoSummaryEnabled");
        xmlProps.put("RoSummaryEnabled", rosummaryEnabled);
    }

    /**
     * Returns every HardwarePatchDetails row, or null if the query fails.
     */
    public DataObject getHardwarePatchDo() {
    	DataObject hardwareDetailsDO = null;
        try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("HardwarePatchDetails"));
			selectQuery.addSelectColumn(Column.getColumn("HardwarePatchDetails","*"));
			hardwareDetailsDO = SyMUtil.getPersistence().get(selectQuery);
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception in retrieving the data for the hardwareDetails. ", ex);
		}
		return hardwareDetailsDO;
	}
    public void updateDSRoutingRedirectionURL(Long customerID) {
        try {
            String dsRedirectURL = SoMUtil.getSoMParameter("DS_ROUTE_REDIRECT_URL");
            // The master param is written only when the SoM parameter exists. Failures are logged
            // and not propagated.
            if(dsRedirectURL != null){
                getInstance().addOrUpdateMasterMetaDataParam("DSRedirectIPAddress", dsRedirectURL, customerID);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE,"Exception in updating ds redirect url", ex);
        }
    }

	@Override
	public void generateCustomerMetaData(Long customerID) throws SyMException {
		try {
			FairLockImpAPI fairLockImpAPI = obj -> {

				generateCustomerMetaData(customerID, true);
				return null;
			};
			FairLockInvocationHandler.execute(this, fairLockImpAPI);

		} catch (Exception e) {
			METADATA_LOGGER.log(Level.WARNING, "Exception in generateCustomerMetaData1: ", e);
		}
	}
	
	@Override
	public void generateCustomerMetaData(Long customerID, final boolean genMasterMD) throws SyMException {
		try {
			
			FairLockImpAPI fairLockImpAPI = obj -> {

				String metaDataJsonFile = getClientDataDir(customerID) + File.separator + "customer-meta-data.json";
				Criteria custCri = new Criteria(Column.getColumn("CustomerMetaData", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
				DataObject metaDataDO = SyMUtil.getPersistence().get("CustomerMetaData", custCri);

				custCri = new Criteria(Column.getColumn("CustomerMetaDataParams", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
				DataObject metaDataParamsDO = SyMUtil.getPersistence().get("CustomerMetaDataParams", custCri);

				
				// The params rows are merged into the metadata DataObject so that one JSON file
				// holds both CustomerMetaData and CustomerMetaDataParams.
				metaDataDO.merge(metaDataParamsDO);

				generateJSONFromDataObject(metaDataDO, metaDataJsonFile);

				if (genMasterMD) {
					// The master repository entry and master metadata are regenerated only when
					// the JSON file was actually written; otherwise only a log line is left.
					if (ApiFactory.getFileAccessAPI().isFileExists(metaDataJsonFile)) {
						addOrUpdateMasterRepository("customer-meta-data", null, "customer-meta-data.json", DS_CUSTOMER_WISE_DATA, customerID);
						generateMasterMetaData(customerID);
					} else {
						logger.log(Level.INFO, "Master-Meta Regeneration Failed -- Customer-Meta.json Not Exist");
					}
				}
				return null;

			};
			FairLockInvocationHandler.execute(this, fairLockImpAPI);

		} catch (Exception ex) {
			logger.log(Level.WARNING, "Caught exception while generating meta data for customerID: " + customerID, ex);
			throw new SyMException(1002, ex.getMessage(), ex.fillInStackTrace());
		}
	}
	
	@Override
	public void generateCustomerMetaDataForAllCustomers() throws SyMException {
		try {
			FairLockImpAPI fairLockImpAPI = obj -> {
				List customers = CustomerInfoUtil.getInstance().getCustomerInfoListByScope(0);
				for (int i = 0; i < customers.size(); i++) {
					Properties customerProp = (Properties) customers.get(i);
					Long customerId = (Long) customerProp.get("CUSTOMER_ID");
					// Each customer goes through the one-argument overload, which logs and
					// swallows its own failures, so one failing customer does not stop the loop
					// for the rest.
					generateCustomerMetaData(customerId);
				}
				return null;
			};
			FairLockInvocationHandler.execute(this, fairLockImpAPI);
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Caught exception while generating master meta data for all customers.", ex);
			throw new SyMException(1002, ex.getMessage(), ex.fillInStackTrace());
		}
	}
	
	@Override
	public void addOrUpdateCustomerMetaDataParamForAllCustomers(String paramName, String paramValue) throws SyMException {
		try {
			List customers = CustomerInfoUtil.getInstance().getCustomerInfoListByScope(0);
			for (int i = 0; i < customers.size(); i++) {
				Properties customerProp = (Properties) customers.get(i);
				Long customerId = (Long) customerProp.get("CUSTOMER_ID");
				addOrUpdateCustomerMetaDataParam(paramName,paramValue,customerId);
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Caught exception while generating master meta data for all customers.", ex);
			throw new SyMException(1002, ex.getMessage(), ex.fillInStackTrace());
		}
	}
}
