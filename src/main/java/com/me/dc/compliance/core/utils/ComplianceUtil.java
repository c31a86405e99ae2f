/*
 * Gathers the compliance module's database lookups, file handling and status bookkeeping as static
 * and instance helpers that share no state beyond the loggers. Resource bundles live under
 * server.home/webapps/DesktopCentral. They are copied from patch-data to client-data, extracted,
 * and then listed in GlobalMetaData by generateComplianceGlobalMetaData, which
 * updateComplianceDataZip calls as its last step. Per-customer custom compliance files follow
 * another order: CompilanceMetaXMLGeneration writes and compresses an XML of
 * CustomComplianceMetaData, and customComplianceGunzipGeneration packs the custom folder. The
 * other methods keep scan status, template data, superseded or new profiles and role-module rows
 * in step. Most catch their own exceptions and return an empty, null or -1 result instead of
 * throwing.
 */
package com.me.dc.compliance.core.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.admin.CustomGroupingHandler;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.config.ConfigHandler;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.patch.epm.ScanXmlGenerator;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.me.dc.compliance.api.v1.service.ComplianceDataService;
import com.me.dc.compliance.task.ComplianceNSTask;
import com.me.dc.patch.util.PatchUtils;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.ChecksumProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ComplianceUtil {

	/**
	 * Passed as the class name to every SyMLogger call so log lines can be traced back to this
	 * class.
	 */
	private static final String sourceClass = ComplianceUtil.class.getName();
        /**
         * Most methods log here. queryLogger is used only by the copy step's start message, and
         * the ComplianceLogger below serves the template, supersede, suspension and role-mapping
         * code.
         */
        private static final Logger vulnerabilityLogger = Logger.getLogger("VulModuleLogger");
        private static final Logger queryLogger = Logger.getLogger("QueryLogger");
	
	private static final Logger logger = Logger.getLogger("ComplianceLogger");

	 /**
	  * Returns a new object on every call rather than a shared one. This is harmless because the
	  * class keeps no instance fields, but it means synchronized instance methods such as
	  * generateTemplateData only lock against callers holding the same object.
	  */
	 public static ComplianceUtil getInstance() {
        return (new ComplianceUtil());
    }
	
	/**
	 * Looks up CustomPolicyGrpDetails by POLICY_GRP_ID and returns POLICY_GRP_NAME from the first
	 * matching row. It returns the empty string both when no row exists and when the lookup
	 * throws, so callers cannot tell a missing group from a database error.
	 */
	public static String getCompliancePolicyGrpName(Long policyGrpId)
	{
		
		String sourceMethod = "getCompliancePolicyGrpName";
		String policyGrpName = "";
		
		try
		{
		Criteria criteria = new Criteria(Column.getColumn("CustomPolicyGrpDetails", "POLICY_GRP_ID"), policyGrpId, 0);
		DataObject dataObject = DataAccess.get("CustomPolicyGrpDetails", criteria);
		if (!dataObject.isEmpty()) {
			policyGrpName = (String) dataObject.getRow("CustomPolicyGrpDetails").get("POLICY_GRP_NAME");
		}
		} catch (Exception ex) {
		SyMLogger.error(vulnerabilityLogger, sourceClass, sourceMethod,
		"Exception while fetching the compliance policy group name", ex);
		}
		return policyGrpName;
	}
	
	/**
	 * Moves the extracted bundle from patch-data/compliance-resources/cis-scan-details-gunzip into
	 * client-data/compliance-resources. It returns true only when the copy actually ran. If the
	 * destination already contains compliance-data-gunzip, the copy is skipped, false is returned,
	 * and the source is still deleted.
	 */
	public boolean copyComplianceZipBundleToClientData() {
        String sourceMethod = "copyComplianceZipBundleToClientData";
        SyMLogger.info(queryLogger, sourceClass, sourceMethod,
                "Copy the compliance data gunzip from patch-data to client-data");
        boolean fileCopied = false;
        try {

            String sysBaseDir = System.getProperty("server.home");
            String sourceLoc = sysBaseDir + File.separator + "webapps" + File.separator + "DesktopCentral" + File.separator
                    + "patch-data" + File.separator + "compliance-resources" + File.separator
                    + "cis-scan-details-gunzip";
            String destLoc = sysBaseDir + File.separator + "webapps" + File.separator + "DesktopCentral" + File.separator
                    + "client-data" + File.separator + "compliance-resources";

            // With no source directory nothing happens and the result is false. The existence
            // check on the destination looks for compliance-data-gunzip, not for the source
            // directory's own name.
            if (ApiFactoryProvider.getFileAccessAPI().isFileExists(sourceLoc)) {
                if (!ApiFactoryProvider.getFileAccessAPI()
                        .isFileExists(destLoc + File.separator + "compliance-data-gunzip")) {
                    ApiFactory.getFileAccessAPI().copyDirectory(sourceLoc, destLoc);
                    fileCopied =true;
                }
                // Runs after either branch above, so the source is deleted whether or not it was
                // copied. If copyDirectory throws, this line is not reached and the source stays
                // for the next call.
                ApiFactoryProvider.getFileAccessAPI().deleteDirectory(sourceLoc);
            }

        } catch (Exception ex) {
            SyMLogger.error(vulnerabilityLogger, sourceClass, sourceMethod,
                    "Unable to copy compliance-data-gunzip files from patch-data to client-data:", ex);
        }
        return fileCopied;
    }
	
	/**
	 * Returns one map per collection of the given customer whose policy custom group has category
	 * 2 or 10. Each map has the keys CollectionId, CollectionType, PlatformId and ApplyType. Rows
	 * are read from the Collection table of the joined result. A DataAccessException is logged and
	 * yields the list built so far, which is empty because the fetch failed.
	 */
	public static List getCollectionIdsforDynamicCGs(Long customerID) {
        DataObject resultDO = null;
        List collnIdsList = new ArrayList();
        try {
            final SelectQuery selectQuery = new SelectQueryImpl(new Table("PoliciesCustomGroup"));
            selectQuery.addJoin(new Join("PoliciesCustomGroup", "Collection", new String[]{"COLLECTION_ID"},
                    new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("PoliciesCustomGroup", "FilterToCollection", new String[]{"COLLECTION_ID"},
                    new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("FilterToCollection", "FilterToCustomGroupRel", new String[]{"FILTER_ID"},
                    new String[]{"FILTER_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("FilterToCustomGroupRel", "CustomGroup", new String[]{"GROUP_RESOURCE_ID"},
                    new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("PoliciesCustomGroup", "CollnToCustomerRel", new String[]{"COLLECTION_ID"},
                    new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
            selectQuery.addSelectColumn(new Column("PoliciesCustomGroup", "COLLECTION_ID"));
            selectQuery.addSelectColumn(new Column("Collection", "COLLECTION_ID"));
            selectQuery.addSelectColumn(new Column("Collection", "COLLECTION_TYPE"));
            selectQuery.addSelectColumn(new Column("Collection", "PLATFORM_ID"));
            selectQuery.addSelectColumn(new Column("Collection", "APPLY_TYPE"));
            selectQuery.addSelectColumn(new Column("CustomGroup", "GROUP_CATEGORY"));
            final Criteria dynamicCriteria = new Criteria(new Column("CustomGroup", "GROUP_CATEGORY"), Integer.valueOf(2), 0);  // dynamic group
            final Criteria allNetworkCriteria = new Criteria(new Column("CustomGroup", "GROUP_CATEGORY"), Integer.valueOf(10), 0); // all network
            final Criteria customerCriteria = new Criteria(new Column("CollnToCustomerRel", "CUSTOMER_ID"), customerID, 0);
            // Builds (dynamic OR all network) AND customer, so the customer filter applies to both
            // categories. Reordering the calls could let all-network groups of other customers
            // through.
            selectQuery.setCriteria(dynamicCriteria.or(allNetworkCriteria).and(customerCriteria));
            resultDO = SyMUtil.getPersistence().get(selectQuery);
            if (!resultDO.isEmpty()) {
                final Iterator rows = resultDO.getRows("Collection");
                while (rows.hasNext()) {
                    final HashMap map = new HashMap();
                    final Row row = (Row) rows.next();
                    map.put("CollectionId", (Long) row.get("COLLECTION_ID"));
                    map.put("CollectionType", (Integer) row.get("COLLECTION_TYPE"));
                    map.put("PlatformId", (Integer) row.get("PLATFORM_ID"));
                    map.put("ApplyType", (Integer) row.get("APPLY_TYPE"));
                    collnIdsList.add(map);
                }
            }
        } catch (final DataAccessException ex) {
            vulnerabilityLogger.log(java.util.logging.Level.WARNING,
                    "Caught Exception while getting the list of collection ids that are dynamic and AllNetwok group category ",
                    ex);
        }
        return collnIdsList;
    }
	
	/**
	 * Returns a map with COLLECTION_ID and CREATED_USER_ID for the custom group, the second taken
	 * from the CREATED_BY column. An unknown group or an exception yields an empty map, so callers
	 * must check for missing keys rather than null.
	 */
	public static HashMap getPoliciesCGDetails(Long grpResId)
    {
    	HashMap<String, Long> props = new HashMap<>();
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("PoliciesCustomGroup","GROUP_RESOURCE_ID"), grpResId, QueryConstants.EQUAL);
			Persistence persistence  = SyMUtil.getPersistence();
			DataObject dataObject = persistence.get("PoliciesCustomGroup", criteria);
			if(dataObject.isEmpty()) {
				return props;
			}
			Row row = dataObject.getRow("PoliciesCustomGroup");
			props.put("COLLECTION_ID", (Long)row.get("COLLECTION_ID"));
			props.put("CREATED_USER_ID", (Long)row.get("CREATED_BY"));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return props;
    }
	
	/**
	 * The reverse of getPoliciesCGDetails: finds GROUP_RESOURCE_ID for a collection in
	 * PoliciesCustomGroup. It returns null when no row matches or the lookup throws.
	 */
	public static Long getGrpResIdFromCollection(Long collnId)
    {
    	Long grpResId = null;
		try
		{
		Criteria crit = new Criteria(Column.getColumn("PoliciesCustomGroup", "COLLECTION_ID"), collnId , QueryConstants.EQUAL);
		
        Persistence persistence  = SyMUtil.getPersistence();
        DataObject dataObject = persistence.get("PoliciesCustomGroup",crit);
        if (!dataObject.isEmpty()) {
        	Row row = dataObject.getRow("PoliciesCustomGroup");
        	grpResId = (Long)row.get("GROUP_RESOURCE_ID");
        }
        }catch (Exception ex)
		{
        	ex.printStackTrace();
		}
        return grpResId;
    }
	
	/**
	 * Extracts the named archive from client-data/compliance-resources into that same directory
	 * through ScanXmlGenerator.extractPatchScanZip. The boolean comes from that call and is false
	 * when an exception is caught here.
	 */
	public Boolean extractComplianceDataZip(String fileName) {
		String sourceMethod = "extractComplianceDataZip";
		SyMLogger.info(vulnerabilityLogger, sourceClass, sourceMethod, "Extract the compliance data gunzip to client-data and generate global meta data");
		Boolean extractZipFolder = false;
		try {
			String sysBaseDir = System.getProperty("server.home");
			String sourceZip = sysBaseDir + File.separator + "webapps" + File.separator + "DesktopCentral"
					+ File.separator + "client-data" + File.separator + "compliance-resources" + File.separator
					+ fileName;
			String destinationZip = sysBaseDir + File.separator + "webapps" + File.separator + "DesktopCentral"
					+ File.separator + "client-data" + File.separator + "compliance-resources" + File.separator;
			extractZipFolder = ScanXmlGenerator.extractPatchScanZip(sourceZip, destinationZip);

		} catch (Exception ex) {
			SyMLogger.error(vulnerabilityLogger, sourceClass, sourceMethod,
					"Zip Extraction of compliance-data-gunzip.zip failed", ex);
		}
		return extractZipFolder;
	}
	
	/**
	 * Registers each bundle file in global metadata: five under platform argument 1 and eight in
	 * the Linux-labelled group under argument 3. These thirteen names match the list that
	 * removeComplianceGlobalMetaData deletes, so a file added here must be added there as well.
	 * All calls share one try block, so a failure in one skips every later entry and the customer
	 * metadata update.
	 */
	public void generateComplianceGlobalMetaData() {
		String sourceMethod = "generateComplianceGlobalMetaData";
		SyMLogger.info(vulnerabilityLogger, sourceClass, sourceMethod, "Extract the compliance data gunzip to client-data and generate global meta data");
		try {
			// Compressed file metadata
			ScanXmlGenerator.generateLocalComplianceResources(1, "compliance-data-gunzip.zip", "complianceresource",
					2);
			ScanXmlGenerator.generateLocalComplianceResources(1, "default-compliance-data.xml.gz", "complianceresource",
					1);
			ScanXmlGenerator.generateLocalComplianceResources(1, "IndependentChecks.dll.gz", "IndependentChecks-bin",
					0);
			ScanXmlGenerator.generateLocalComplianceResources(1, "SCAPProcessor.exe.gz", "SCAPProcessor-bin", 0);
			ScanXmlGenerator.generateLocalComplianceResources(1, "WinSCAPChecks.dll.gz", "WinSCAPChecks-bin", 0);
			// Linux File metadata generation
			ScanXmlGenerator.generateLocalComplianceResources(3, "linux-compliance-data-gunzip.zip",
					"linuxcomplianceresource", 2);
			ScanXmlGenerator.generateLocalComplianceResources(3, "linux-default-compliance-data.xml.gz",
					"linuxcomplianceresource", 1);

			ScanXmlGenerator.generateLocalComplianceResources(3, "LinuxIndependentChecks.so.gz",
					"LinuxIndependentChecks-bin", 0);
			ScanXmlGenerator.generateLocalComplianceResources(3, "LinuxSCAPProcessor.gz", "LinuxSCAPProcessor-bin", 0);
			ScanXmlGenerator.generateLocalComplianceResources(3, "LinuxChecks.so.gz", "LinuxSCAPChecks-bin", 0);

			ScanXmlGenerator.generateLocalComplianceResources(3, "LinuxIndependentChecks64.so.gz",
					"LinuxIndependentChecks64-bin", 0);
			ScanXmlGenerator.generateLocalComplianceResources(3, "LinuxSCAPProcessor64.gz", "LinuxSCAPProcessor64-bin",
					0);
			ScanXmlGenerator.generateLocalComplianceResources(3, "LinuxChecks64.so.gz", "LinuxSCAPChecks64-bin", 0);

			// Update Customer Meta data
			PatchUtil.addOrUpdateCustomerMetaForGlobalMetaDataChanges(new int[] { 1, 3 }, false);
		} catch (Exception ex) {
			SyMLogger.error(vulnerabilityLogger, sourceClass, sourceMethod, "Zip Extraction of compliance-data-gunzip failed", ex);
		}
	}
	
	/**
	 * Deletes, in one statement, every GlobalMetaData row whose DATA_FILE_NAME is in the list,
	 * undoing generateComplianceGlobalMetaData. Only DataAccessException is caught, so other
	 * runtime failures reach the caller.
	 */
	public void removeComplianceGlobalMetaData() {
		String sourceMethod = "removeComplianceGlobalMetaData";
		try {
			SyMLogger.info(vulnerabilityLogger, sourceClass, sourceMethod, "Deleteing old compliance entries in global-metada.xml");
			String[] fileNames = { "compliance-data-gunzip.zip", "default-compliance-data.xml.gz",
					"IndependentChecks.dll.gz", "SCAPProcessor.exe.gz", "WinSCAPChecks.dll.gz",
					"linux-default-compliance-data.xml.gz", "linux-compliance-data-gunzip.zip",
					"LinuxIndependentChecks.so.gz", "LinuxSCAPProcessor.gz", "LinuxChecks.so.gz",
					"LinuxIndependentChecks64.so.gz", "LinuxSCAPProcessor64.gz", "LinuxChecks64.so.gz" };
			DataAccess.delete("GlobalMetaData",
					new Criteria(new Column("GlobalMetaData", "DATA_FILE_NAME"), fileNames, QueryConstants.IN));
		} catch (DataAccessException ex) {
			SyMLogger.error(vulnerabilityLogger, sourceClass, sourceMethod, "Error while removing old compliance entries ", ex);
		}
	}
	
	
	/**
	 * Adds or updates the CustomComplianceMetaData row keyed by FILE_KEY. The SHA256 checksum is
	 * taken from GENERATED_FILE_PATH, while FILE_PATH is stored as given, so the two properties
	 * can differ. The checksum call's flag is true on non-SAS setups. VERSION is in whole seconds,
	 * for example 12345678 ms becomes 12345, so two calls within one second get the same version.
	 */
	public static void addOrUpdateCompilanceMetaFileDetails(Properties properties) {
		try {
			String key = (String) properties.get("FILE_KEY");
			Criteria crit = new Criteria(Column.getColumn("CustomComplianceMetaData", "FILE_KEY"), key, 0);
			DataObject compilancedataDO = DataAccess.get("CustomComplianceMetaData", crit);
			String checksum = ChecksumProvider.getInstance().GetSHA256CheckSum((String) properties.get("GENERATED_FILE_PATH"), !CustomerInfoUtil.isSAS());
			// An empty result means the key is new, so a row is inserted with all six columns.
			// Otherwise the first matching row is rewritten in place, keeping its FILE_KEY.
			if (compilancedataDO.isEmpty()) {
				Row compilancedataRow = new Row("CustomComplianceMetaData");
				compilancedataRow.set("FILE_KEY", key);
				compilancedataRow.set("FILE_NAME", (String) properties.get("FILE_NAME"));
				compilancedataRow.set("FILE_PATH", (String) properties.get("FILE_PATH"));
				compilancedataRow.set("VERSION", System.currentTimeMillis() / 1000L);
				compilancedataRow.set("CHECKSUM", checksum);
				compilancedataRow.set("CHECKSUM_TYPE", "SHA256");
				compilancedataDO.addRow(compilancedataRow);
				DataAccess.add(compilancedataDO);
			} else {
				Row compilancedataRow = compilancedataDO.getRow("CustomComplianceMetaData");
				compilancedataRow.set("FILE_NAME", (String) properties.get("FILE_NAME"));
				compilancedataRow.set("FILE_PATH", (String) properties.get("FILE_PATH"));
				compilancedataRow.set("VERSION", System.currentTimeMillis() / 1000L);
				compilancedataRow.set("CHECKSUM", checksum);
				compilancedataRow.set("CHECKSUM_TYPE", "SHA256");
				compilancedataDO.updateRow(compilancedataRow);
				DataAccess.update(compilancedataDO);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			vulnerabilityLogger.log(java.util.logging.Level.WARNING, "Exception in addOrUpdateCompilanceMetaFileDetails.. ", ex);
		}
	}
	
	/**
	 * DataAccess.delete with only a criteria removes every CustomPolicyGrpToProfiles row of the
	 * policy group. Failures are only printed, so callers get no sign that the delete did not
	 * happen.
	 */
	public static void deleteProfileFromPolicyGrp(Long policyGrpId) {
		try {
			Criteria crt = new Criteria(Column.getColumn("CustomPolicyGrpToProfiles", "POLICY_GRP_ID"), policyGrpId, 0);
			DataAccess.delete(crt);
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}
	

	/**
	 * Writes every CustomComplianceMetaData row to
	 * clientData/customerId/compliance-resources/custom-compliance-data.xml and then compresses
	 * it. The selected columns are the ones that end up in the XML.
	 */
	public static void CompilanceMetaXMLGeneration(Long customerId) {
		try {

			SelectQuery query = new SelectQueryImpl(Table.getTable("CustomComplianceMetaData"));

			query.addSelectColumn(Column.getColumn("CustomComplianceMetaData", "FILE_ID"));
			query.addSelectColumn(Column.getColumn("CustomComplianceMetaData", "FILE_KEY"));
			query.addSelectColumn(Column.getColumn("CustomComplianceMetaData", "FILE_NAME"));
			query.addSelectColumn(Column.getColumn("CustomComplianceMetaData", "FILE_PATH"));
			query.addSelectColumn(Column.getColumn("CustomComplianceMetaData", "VERSION"));
			query.addSelectColumn(Column.getColumn("CustomComplianceMetaData", "CHECKSUM"));
			query.addSelectColumn(Column.getColumn("CustomComplianceMetaData", "CHECKSUM_TYPE"));

			DataObject dobj = DataAccess.get(query);

			Iterator iterator = dobj.getRows("CustomComplianceMetaData");
			// The row itself is not read. Each pass hands the whole data object to generateXML for
			// the same path, so the file holds all rows once at least one exists. With no rows no
			// XML is written here, yet compression below still runs on that path.
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				String metaXMLFile = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + customerId + File.separator
						+ "compliance-resources" + File.separator + "custom-compliance-data.xml";
				DCMetaDataUtil.getInstance().generateXML(dobj, metaXMLFile, "custom-data");
			}
			String source_filepath = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + customerId + File.separator
					+ "compliance-resources" + File.separator + "custom-compliance-data.xml";
			String destination_filepath = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + customerId + File.separator
					+ "compliance-resources" + File.separator + "custom-compliance-data.xml.gz";
			// SAS setups compress through DCMetaDataUtil from the source path alone. Other setups
			// use compressGzipFile, which writes custom-compliance-data.xml.gz next to the XML and
			// only logs failures such as a missing source.
			if (CustomerInfoUtil.isSAS()) {
					DCMetaDataUtil.getInstance().generateCompressedFile(source_filepath);
			} else {
				compressGzipFile(source_filepath, destination_filepath);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			vulnerabilityLogger.log(java.util.logging.Level.WARNING, "Exception in CompilanceMetaXMLGeneration.. ", ex);
		}
	}
	
	public static void customComplianceGunzipGeneration(Long customerId, String complianceResourcesPath) {
		try {
			String zipName = "custom-compliance-data-gunzip.zip";
			String fromFile = "custom/*";
			if (CustomerInfoUtil.isSAS()) {
				boolean zipGenerationStatus = new ScanXmlGenerator().archiveCompleteDirToZip(
						complianceResourcesPath + File.separator,
						"client-data" + File.separator + customerId + File.separator + "compliance-resources"
								+ File.separator + zipName,
						null, true, true);

				if (zipGenerationStatus) {
					logger.info("custom-compliance-data-gunzip.zip generated successfully");

				} else {
					logger.info("custom-compliance-data-gunzip.zip generation failed");

				}
			} else {
				Compress7zFile(zipName, fromFile, customerId);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			vulnerabilityLogger.log(java.util.logging.Level.WARNING, "Exception in GunzipGeneration.. ", ex);
		}

	}
	
	public static void Compress7zFile(String outputfile, String inputfiles, Long customerId) {
		try {
			Process process = null;
			boolean status = false;
			String workDir = System.getProperty("server.home") + File.separator + "webapps" + File.separator
					+ "DesktopCentral" + File.separator + "client-data" + File.separator + customerId + File.separator
					+ "compliance-resources";
			String exeFile = System.getProperty("server.home") + File.separator + "bin" + File.separator + "7za.exe";
			String[] cmd = { exeFile, "a", outputfile, inputfiles };
			File workingDir = new File(workDir);
			ProcessBuilder builder = new ProcessBuilder(cmd);
			builder.directory(workingDir);
			process = builder.start();
			BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
			StringBuffer resultBuffer = new StringBuffer();
			String s = null;
			// Reading standard output until it returns null makes this call wait until the
			// archiver closes its output, which normally happens when it exits. Only then is the
			// process destroyed.
			while ((s = in.readLine()) != null) {
				if (s != null && s.trim().equalsIgnoreCase("Everything is Ok")) {
					status = true;
				}
				resultBuffer.append(s);
			}
			process.destroy();
		} catch (Exception ex) {
			ex.printStackTrace();
			vulnerabilityLogger.log(java.util.logging.Level.WARNING, "Exception in Compress7zFile.. ", ex);
		}
	}
	
	/**
	 * Despite the parameter name, the text is parsed as JSON into an org.json JSONObject and
	 * returned. A null input raises a plain Exception, which the general catch below also logs
	 * before rethrowing. Malformed text is logged as a warning and its JSONException rethrown.
	 */
	public JSONObject convertCompliancePatchStringToJSONObject(String strXML) throws Exception {
		String sourceMethod = "convertCompliancePatchStringToJSONObject";

		SyMLogger.debug(vulnerabilityLogger, sourceClass, sourceMethod, "Entered the function!!");

		try {
			if (strXML == null) {
				SyMLogger.warning(vulnerabilityLogger, sourceClass, sourceMethod, "Converted ComplianceData is null!!");
				throw new Exception("Converted InputSource is null!!");
			} else {
				JSONObject ComplianceData = new JSONObject(strXML);
				SyMLogger.debug(vulnerabilityLogger, sourceClass, sourceMethod,
						"Successfully converted the ComplianceData to JSONObject.");
				SyMLogger.debug(vulnerabilityLogger, sourceClass, sourceMethod, "Leaving the function!!");

				return ComplianceData;
			}
		} catch (JSONException exp) {
			SyMLogger.warning(vulnerabilityLogger, sourceClass, sourceMethod,
					"JSONException while converting data to JSONObject.");
			throw exp;
		} catch (Exception exp) {
			SyMLogger.error(vulnerabilityLogger, sourceClass, sourceMethod,
					"Exception while converting data to JSONObject. ", exp);
			throw exp;
		}
	}
	
	/**
	 * Uses a scanDiff of 1, so the scan is recorded as changed, and no agent scan time.
	 */
	public void updateClientScanStatus(Long collectionId, Long resourceID, int status, int statusId, String remarks,
			String remarksArgs) {
		updateClientScanStatus(collectionId, resourceID, status, statusId, remarks, remarksArgs,
				Integer.valueOf(1).intValue());
	}
	
	/**
	 * Same as the full form with a null agentScanTime, which leaves LAST_SCAN_TIME_AGENT as it was
	 * on 304 updates.
	 */
	public void updateClientScanStatus(Long collectionId, Long resourceID, int status, int statusId, String remarks,
			String remarksArgs, int scanDiff) {
		updateClientScanStatus(collectionId, resourceID, status, statusId, remarks, remarksArgs, scanDiff, null);
	}
	
	/*
	 * Adds or updates the ComplianceClientScanStatus entry of the resource for the
	 * collection. A scanDiff of 1 means the scan differs from the last scan.
	 */
	
	public void updateClientScanStatus(Long collectionId, Long resourceID, int status, int statusId, String remarks,
			String remarksArgs, int scanDiff, Long agentScanTime) {
		try {
			Persistence persistence = SyMUtil.getPersistence();
			// At most one status row is expected per resource and collection. The first row found
			// is reused so the write below updates it instead of adding a duplicate.
			Criteria criteria = new Criteria(Column.getColumn("ComplianceClientScanStatus", "RESOURCE_ID"), resourceID,
					0);
			criteria = criteria.and(new Criteria(Column.getColumn("ComplianceClientScanStatus", "COLLECTION_ID"),
					collectionId, 0));
			DataObject dataObject = persistence.get("ComplianceClientScanStatus", criteria);
			vulnerabilityLogger.log(java.util.logging.Level.FINE, "resourceID :::: " + resourceID);
			vulnerabilityLogger.log(java.util.logging.Level.FINE, "dataObject :::: " + dataObject);
			Row scanStatusRow = null;
			if (dataObject.isEmpty()) {
				scanStatusRow = new Row("ComplianceClientScanStatus");
			} else {
				scanStatusRow = dataObject.getRow("ComplianceClientScanStatus");
			}

			// When no agent is installed, the caller's status, statusId and remarks are ignored.
			// The row gets -1, 303 and the AGENT_NOT_INSTALLED key, and no time columns are
			// touched.
			boolean agentInstalled = SoMUtil.getInstance().isAgentInstalled(resourceID);
			if (!agentInstalled) {
				scanStatusRow.set("RESOURCE_ID", resourceID);
				scanStatusRow.set("COLLECTION_ID", collectionId);
				scanStatusRow.set("SCAN_STATUS", -1);
				scanStatusRow.set("SCAN_STATUS_ID", 303); // SCAN ERROR - AGENT NOT INSTALLED
				scanStatusRow.set("REMARKS", "dc.common.AGENT_NOT_INSTALLED");
				scanStatusRow.set("REMARKS_ARGS", null);
				vulnerabilityLogger.log(java.util.logging.Level.INFO, "Scan error - Agent not installed | Resource_ID:"+resourceID);
			} else {
				scanStatusRow.set("RESOURCE_ID", resourceID);
				scanStatusRow.set("COLLECTION_ID", collectionId);
				// Wall-clock milliseconds, unlike the second-based VERSION and MODIFIED_TIME
				// values used elsewhere in this class.
				long timestamp = (new Date()).getTime();
				// For statusId 301 only LAST_SCAN_TIME moves. For 304 it moves along with
				// LAST_SUCCESSFUL_SCAN, and possibly the diff columns and agent time. Any other id
				// leaves every time column unchanged.
				if ((statusId == 301) || (statusId == 304)) {

					scanStatusRow.set("LAST_SCAN_TIME", Long.valueOf(timestamp));
				}
				if (statusId == 304) {
					vulnerabilityLogger.log(java.util.logging.Level.INFO,
							"Updating compliance scan status with diff value : " + timestamp);
					scanStatusRow.set("LAST_SUCCESSFUL_SCAN", Long.valueOf(timestamp));
					// For any scanDiff other than 1, SCAN_DIFF and LAST_SCAN_DIFF_TIME keep their
					// stored values on an existing row and stay unset on a new one.
					if(scanDiff ==1) { //Has something changed from the last sync.
					scanStatusRow.set("SCAN_DIFF", new Integer(scanDiff));
					scanStatusRow.set("LAST_SCAN_DIFF_TIME", new Long(timestamp));
					}
					if (agentScanTime != null) {
						scanStatusRow.set("LAST_SCAN_TIME_AGENT", agentScanTime);
					} else {
						vulnerabilityLogger.log(java.util.logging.Level.INFO, "Scan error - LAST_SCAN_TIME_AGENT is empty | Resource_ID:"+resourceID);
					}

				}
				scanStatusRow.set("SCAN_STATUS", Integer.valueOf(status));
				scanStatusRow.set("SCAN_STATUS_ID", Integer.valueOf(statusId));
				scanStatusRow.set("REMARKS", remarks);
				scanStatusRow.set("REMARKS_ARGS", remarksArgs);
			}

			vulnerabilityLogger.log(java.util.logging.Level.FINE, "scanStatusRow :::: " + scanStatusRow);
			// Add versus update is decided by whether the first lookup was empty. A new row goes
			// into a freshly built data object, and an existing row is updated inside the data
			// object it was read from.
			if (dataObject.isEmpty()) {
				dataObject = persistence.constructDataObject();
				dataObject.addRow(scanStatusRow);
				persistence.add(dataObject);
			} else {
				dataObject.updateRow(scanStatusRow);
				persistence.update(dataObject);
			}
		} catch (Exception ex) {

			vulnerabilityLogger.log(java.util.logging.Level.WARNING, "Caught exception while updating ComplianceClientScanStatus for the resource "
					+ resourceID + " with status constant " + status, ex);
		}
	}
	
	
	/**
	 * Removes every ComplianceClientScanError row of the resource. Failures are only printed.
	 */
	public static void deletePatchScanError(Long resID) {
		try {
			Column col = new Column("ComplianceClientScanError", "RESOURCE_ID");
			Criteria criteria = new Criteria(col, resID, QueryConstants.EQUAL);
			DataAccess.delete(criteria);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Stores errorCode for the resource in ComplianceClientScanError. It updates the first row
	 * matching the resource or adds a new one when none exists. The inner else is reached only if
	 * the fetched data object holds no row for that same criteria.
	 */
	public static void updateComplianceScanFailedErrorCode(Long resID, int errorCode) {
		try {
			Column col = new Column("ComplianceClientScanError", "RESOURCE_ID");
			Criteria criteria = new Criteria(col, resID, QueryConstants.EQUAL);
			SelectQuery query = new SelectQueryImpl(new Table("ComplianceClientScanError"));
			query.addSelectColumn(new Column("ComplianceClientScanError", "*"));
			query.setCriteria(criteria);
			DataObject dobj = DataAccess.get(query);
			if (!dobj.isEmpty()) {
				Row row = dobj.getRow("ComplianceClientScanError", criteria);
				if (row != null) {
					row.set("ERROR_CODE", errorCode);
					dobj.updateRow(row);
				} else {
					row = new Row("ComplianceClientScanError");
					row.set("RESOURCE_ID", resID);
					row.set("ERROR_CODE", errorCode);
					dobj.addRow(row);
				}
				DataAccess.update(dobj);
			} else {
				Row row = new Row("ComplianceClientScanError");
				row.set("RESOURCE_ID", resID);
				row.set("ERROR_CODE", errorCode);
				dobj.addRow(row);
				DataAccess.add(dobj);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns TASK_ID linked to the custom group in TaskToPoliciesCustomGroupRel. There is no
	 * emptiness check, so when nothing matches the failure on the missing row is caught and null
	 * is returned.
	 */
	public static Long getTaskIdForCG(Long grpResId) {
		Long taskId = null;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("TaskToPoliciesCustomGroupRel"));
			selectQuery.addSelectColumn(Column.getColumn("TaskToPoliciesCustomGroupRel", "GROUP_RESOURCE_ID"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("TaskToPoliciesCustomGroupRel", "GROUP_RESOURCE_ID"),
					grpResId, QueryConstants.EQUAL));
			selectQuery.addSelectColumn(Column.getColumn("TaskToPoliciesCustomGroupRel", "TASK_ID"));
			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			Row row = dataObject.getRow("TaskToPoliciesCustomGroupRel");
			taskId = (Long) row.get("TASK_ID");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return taskId;
	}
	
	/**
	 * Returns UPDATED_TIME of the first PolicyGrpToCustomGrpRel row for the group, or -1 when
	 * there is no row or the query fails. A null UPDATED_TIME fails on unboxing before assignment,
	 * so that case also yields -1, with a SEVERE log.
	 */
	public static long getScheduleModifiedTime(Long grpResId) {
		long scheduleModifiedTime = -1;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PolicyGrpToCustomGrpRel"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("PolicyGrpToCustomGrpRel", "GROUP_RESOURCE_ID"),
					grpResId, QueryConstants.EQUAL));
			selectQuery.addSelectColumn(Column.getColumn("PolicyGrpToCustomGrpRel", "UPDATED_TIME"));
			DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(selectQuery);
			if (ds.next()) {
				scheduleModifiedTime = (Long) ds.getValue("UPDATED_TIME");
			}
		} catch (Exception ex) {
			vulnerabilityLogger.log(Level.SEVERE,
					"getScheduleModifiedTime: Exception occurred" + ex.getMessage());
		}
		return scheduleModifiedTime;
	}

	/**
	 * Takes the MAX of UPDATED_TIME over the policy groups linked to the custom group, for example
	 * 500 from times 200 and 500. An aggregate query without GROUP BY returns one row even with no
	 * matches, and its null value fails on unboxing, which yields -1 with a SEVERE log.
	 */
	public static long getLatestPGModifiedTime(long grpResId) {
		long latestPGModifiedTime = -1;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PolicyGrpToCustomGrpRel"));
			selectQuery.addJoin(new Join("PolicyGrpToCustomGrpRel", "CustomPolicyGrpDetails",
					new String[] { "POLICY_GRP_ID" }, new String[] { "POLICY_GRP_ID" }, Join.INNER_JOIN));
			selectQuery.setCriteria(new Criteria(Column.getColumn("PolicyGrpToCustomGrpRel", "GROUP_RESOURCE_ID"),
					grpResId, QueryConstants.EQUAL));
			Column modifiedTime = Column.getColumn("CustomPolicyGrpDetails", "UPDATED_TIME").maximum();
			modifiedTime.setColumnAlias("LatestPGModifiedTime");
			selectQuery.addSelectColumn(modifiedTime);
			DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(selectQuery);
			if (ds.next()) {
				latestPGModifiedTime = (Long) ds.getValue("LatestPGModifiedTime");
			}
		} catch (Exception ex) {
			vulnerabilityLogger.log(Level.SEVERE,
					"getLatestPGModifiedTime: Exception occurred" + ex.getMessage());
		}
		return latestPGModifiedTime;
	}

	/**
	 * Takes the MIN of LAST_SCAN_TIME over the group's members that have a status row for the
	 * collection, so the result is the oldest member scan, for example 100 from times 100 and 300.
	 * It returns -1 on no match or failure and is never null despite the boxed return type.
	 */
	public static Long getLastScanTime(long grpResId, Long collectionId) {
		long lastScanTime = -1;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
			selectQuery.addJoin(new Join("CustomGroupMemberRel", "ComplianceClientScanStatus",
					new String[] { "MEMBER_RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
			Criteria criteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), grpResId,
					QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ComplianceClientScanStatus", "COLLECTION_ID"),
					collectionId, QueryConstants.EQUAL));
			selectQuery.setCriteria(criteria);
			Column lastScanTimeCol = Column.getColumn("ComplianceClientScanStatus", "LAST_SCAN_TIME").minimum();
			lastScanTimeCol.setColumnAlias("LastScanTime");
			selectQuery.addSelectColumn(lastScanTimeCol);
			DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(selectQuery);
			if (ds.next()) {
				lastScanTime = (Long) ds.getValue("LastScanTime");
			}
		} catch (Exception ex) {
			vulnerabilityLogger.log(Level.SEVERE,
					"getLastScanTime: Exception occurred" + ex.getMessage());
		}
		return lastScanTime;
	}

	// The query is built but not executed; the status is always NOT_YET_STARTED
	public String getScanStatusOfCG(long grpResourceId) {
		String sourceMethod = "getScanStatusOfCG";
		SyMLogger.info(vulnerabilityLogger, sourceClass, sourceMethod, "Going to get data for getScanStatusOfCG");
		String scan_status = "NOT_YET_STARTED";
		SelectQuery query = new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
		Join managedcompJoin = new Join("CustomGroupMemberRel", "ManagedComputer", new String[] { "MEMBER_RESOURCE_ID" },
				new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
		Join compScanJoin = new Join("CustomGroupMemberRel", "ComplianceClientScanStatus",
				new String[] { "MEMBER_RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);

		Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, 0);
		Criteria cgcriteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"),
				grpResourceId, QueryConstants.EQUAL);
		criteria = criteria.and(cgcriteria);

		query.addJoin(managedcompJoin);
		query.addJoin(compScanJoin);

		query.setCriteria(criteria);

		return scan_status;

	}
	
	/**
	 * Convenience form without platform filtering. It passes an empty list, which
	 * getComputersForCG treats the same as null.
	 */
	public List<Long> getComputersForCG(Long customGroup) throws Exception {
		return getComputersForCG(customGroup, new ArrayList());
	}

	/**
	 * Fetches all columns of the joined ManagedComputer, Resource, Computer and OSFamily rows for
	 * computers with managed status 61, sorted by resource name. The platform filter is added only
	 * for a non-empty list. PatchUtil.setLinuxCriteria may further change the criteria, so it is
	 * applied last, just before the query runs.
	 */
	public DataObject getManagedComputers(List<Integer> platformIDList) throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
		query.addJoin(new Join("ManagedComputer", "Resource", new String[] { "RESOURCE_ID" },
				new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
		query.addJoin(new Join("ManagedComputer", "Computer", new String[] { "RESOURCE_ID" },
				new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
		query.addJoin(new Join("Computer", "OSFamily", new String[] { "OSFAMILY_ID" },
				new String[] { "OSFAMILY_ID" }, Join.INNER_JOIN));

		Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), new Integer(61),
				QueryConstants.EQUAL);

		if ((platformIDList != null) && (!platformIDList.isEmpty())) {
			criteria = criteria.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"),
					platformIDList.toArray(), QueryConstants.IN));
		}
		query.addSortColumn(new SortColumn("Resource", "NAME", false));
		query.addSelectColumn(new Column(null, "*"));
		criteria = PatchUtil.getInstance().setLinuxCriteria(criteria);
		query.setCriteria(criteria);
		return SyMUtil.getPersistence().get(query);
	}
	
	/**
	 * Returns one map per policy group linked to the custom group, with id and type as strings and
	 * platform as the stored Integer. A null POLICY_GRP_ID or POLICY_GRP_TYPE fails in toString,
	 * and the list built up to that row is returned.
	 */
	public ArrayList<Object> getTemplateDataForCustomGroup(Long customGrpId) {
		ArrayList response = new ArrayList();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(new Table("CustomPolicyGrpDetails"));
			selectQuery.addJoin(new Join("CustomPolicyGrpDetails", "PolicyGrpToCustomGrpRel",
					new String[] { "POLICY_GRP_ID" }, new String[] { "POLICY_GRP_ID" }, Join.INNER_JOIN));
			Criteria criteria = new Criteria(Column.getColumn("PolicyGrpToCustomGrpRel", "GROUP_RESOURCE_ID"),
					customGrpId, QueryConstants.EQUAL);
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(new Column(null, "*"));
			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			if (!dataObject.isEmpty()) {
				Iterator iterator = dataObject.getRows("CustomPolicyGrpDetails");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					String templateId = row.get("POLICY_GRP_ID").toString();
					String type = row.get("POLICY_GRP_TYPE").toString();
					Integer platformId = (Integer) row.get("PLATFORM_ID");
					HashMap<String, Object> object = new HashMap<String, Object>();
					object.put("id", templateId);
					object.put("type", type);
					object.put("platform", platformId);
					response.add(object);
				}
			}
		} catch (Exception ex) {
			vulnerabilityLogger.log(Level.SEVERE,
					"getTemplateDataForCustomGroup: Exception occurred" + ex.getMessage());
			ex.printStackTrace();
		}
		return response;
	}

	/**
	 * The current customer's all-managed group is answered through getManagedComputers, which has
	 * no row limit. Any other group is resolved through its members and the groups
	 * PatchUtils.getAllAssociatedGroupId links to it. That branch is distinct, sorted by resource
	 * id and limited by Range(0, 50), starting at the first row.
	 */
	public List<Long> getComputersForCG(Long customGroup, List<Integer> platformIDList) throws Exception {
		Long allManagedCGID = CustomGroupingHandler.getAllManagedGroupResourceId(
				CustomerInfoUtil.getInstance().getCustomerId(), 1);
		if (allManagedCGID.equals(customGroup)) {
			DataObject dataObject = getManagedComputers(platformIDList);
			List<Long> resList = new ArrayList();
			if (!dataObject.isEmpty()) {
				Iterator iterator = dataObject.getRows("ManagedComputer");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					resList.add((Long) row.get("RESOURCE_ID"));
				}
			}
			return resList;
		}

		List<Long> computersList = new ArrayList();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
		selectQuery.addJoin(new Join("Resource", "CustomGroupMemberRel", new String[] { "RESOURCE_ID" },
				new String[] { "GROUP_RESOURCE_ID" }, 2));
		selectQuery.addJoin(new Join("CustomGroupMemberRel", "ManagedComputer",
				new String[] { "MEMBER_RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
		Criteria criteria = new Criteria(new Column("Resource", "RESOURCE_ID"),
				PatchUtils.getAllAssociatedGroupId(customGroup).toArray(), 8);

		// The Computer join is added only when filtering by platform, because OS_PLATFORM lives in
		// that table.
		if ((platformIDList != null) && (!platformIDList.isEmpty())) {
			selectQuery.addJoin(new Join("ManagedComputer", "Computer", new String[] { "RESOURCE_ID" },
					new String[] { "RESOURCE_ID" }, 2));
			criteria = criteria.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"),
					platformIDList.toArray(), QueryConstants.IN));
		}

		selectQuery.setRange(new Range(0, 50));
		selectQuery.setCriteria(criteria);
		selectQuery.addSelectColumn(new Column("ManagedComputer", "RESOURCE_ID"));
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"), true));
		selectQuery.setDistinct(true);
		Connection connection = null;
		DataSet dataSet = null;
		try {
			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
			if (dataSet != null) {
				while (dataSet.next()) {
					computersList.add((Long) dataSet.getValue("RESOURCE_ID"));
				}
			}
		} catch (SQLException e) {
			vulnerabilityLogger.log(java.util.logging.Level.SEVERE, "Caught SQLException while getting computers list for given set of custom groups", e);
			return computersList;
		} catch (Exception e) {
			vulnerabilityLogger.log(java.util.logging.Level.SEVERE, "Caught exception while getting computers list for given set of custom groups", e);
			return computersList;
		} finally {
			if ((dataSet != null) && (!dataSet.isClosed())) {
				dataSet.close();
			}
			if (connection != null) {
				connection.close();
			}
		}
		return computersList;
	}
	
	/**
	 * Queues ComplianceNSTask on the scheduler's patchPool to run with the request command,
	 * resource and data object. The scheduler time is set to the current moment. Properties is a
	 * Hashtable, so a null resourceID or scapDo makes put throw NullPointerException before
	 * anything is queued.
	 */
	public void invokeAgentOnDemandRequestAsync(String taskName, int requestCommand, Long resourceID, DataObject scapDo) {
		HashMap taskInfoMap = new HashMap();
		taskInfoMap.put("taskName", taskName);
		taskInfoMap.put("schedulerTime", System.currentTimeMillis());
		taskInfoMap.put("poolName", "patchPool");
		Properties taskProp = new Properties();
		taskProp.put("agentRequestCommand", Integer.valueOf(requestCommand));
		taskProp.put("resourceID", resourceID);
		taskProp.put("REQUEST_DO", scapDo);
		ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(
				ComplianceNSTask.class.getCanonicalName(), taskInfoMap, taskProp);
	}

	/**
	 * Reads IS_ONDEMAND of the collection's ComplianceTemplateToOndemand row. It returns false
	 * when no row exists or the lookup throws DataAccessException. A null IS_ONDEMAND fails on
	 * unboxing and is not caught here.
	 */
	public boolean getCollectionApplyNow(Long collectionId) {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(new Table("ComplianceTemplateToOndemand"));
			Criteria criteria = new Criteria(new Column("ComplianceTemplateToOndemand", "COLLECTION_ID"), collectionId,
					QueryConstants.EQUAL);
			DataObject dataObject = DataAccess.get("ComplianceTemplateToOndemand", criteria);
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getRow("ComplianceTemplateToOndemand");
				return ((Boolean) row.get("IS_ONDEMAND")).booleanValue();
			}
			return false;
		} catch (DataAccessException ex) {
			return false;
		}
	}

	/**
	 * Adds or updates the collection's on-demand flag together with its current CollectionVersion,
	 * which may be null, and MODIFIED_TIME in seconds. The update branch passes a newly built row
	 * with the same COLLECTION_ID to updateRow. Failures are only printed.
	 */
	public void updateCollectionApplyNow(Long collectionId, boolean applyNow) {
		try {
			Long version = getCollectionVersion(collectionId);
			Criteria criteria = new Criteria(new Column("ComplianceTemplateToOndemand", "COLLECTION_ID"), collectionId,
					QueryConstants.EQUAL);
			DataObject dataObject = DataAccess.get("ComplianceTemplateToOndemand", criteria);
			Row applyNowRow = new Row("ComplianceTemplateToOndemand");
			applyNowRow.set("IS_ONDEMAND", Boolean.valueOf(applyNow));
			applyNowRow.set("VERSION", version);
			applyNowRow.set("MODIFIED_TIME", Long.valueOf(System.currentTimeMillis() / 1000L));
			if (dataObject.isEmpty()) {
				applyNowRow.set("COLLECTION_ID", collectionId);
				dataObject.addRow(applyNowRow);
				DataAccess.add(dataObject);
			} else {
				applyNowRow.set("COLLECTION_ID", collectionId);
				dataObject.updateRow(applyNowRow);
				DataAccess.update(dataObject);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Sets LAST_SCAN_TIME_AGENT to 0 for every resource of the collection in a single UPDATE,
	 * without reading the rows first.
	 */
	public void resetLastScanTimeOfColln(Long collectionId) {
		try {
			UpdateQuery updateQuery = new UpdateQueryImpl("ComplianceClientScanStatus");
			Criteria criteria = new Criteria(Column.getColumn("ComplianceClientScanStatus", "COLLECTION_ID"),
					collectionId, QueryConstants.EQUAL);
			updateQuery.setCriteria(criteria);
			updateQuery.setUpdateColumn("LAST_SCAN_TIME_AGENT", Integer.valueOf(0));
			SyMUtil.getPersistence().update(updateQuery);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * VERSION is parsed through toString, so an Integer or Long column value both give a Long. It
	 * returns null for a missing collection or a DataAccessException. A non-numeric value throws
	 * NumberFormatException to the caller.
	 */
	public Long getCollectionVersion(Long collectionId) {
		try {
			Criteria criteria = new Criteria(new Column("CollectionVersion", "COLLECTION_ID"), collectionId,
					QueryConstants.EQUAL);
			DataObject dataObject = DataAccess.get("CollectionVersion", criteria);
			if (dataObject.isEmpty()) {
				return null;
			}
			Row row = dataObject.getRow("CollectionVersion");
			return Long.parseLong(row.get("VERSION").toString());
		} catch (DataAccessException ex) {
			return null;
		}
	}

	/**
	 * Only on non-SAS setups. The message is hidden first and then shown again when no CIS update
	 * time is stored, or when the stored time is older than 10 days and AutoUpdateDBScheduler is
	 * disabled. For example, an old time with the scheduler enabled leaves it hidden. A
	 * non-numeric stored value throws NumberFormatException after the hide.
	 */
	public void checkToShowSyncNowMsg() {
		if (!CustomerInfoUtil.isSAS()) {
			String latestDbUpdatedTimeStr = PatchUtil.getInstance()
					.getPatchReportParameter("CIS_LATEST_DB_UPDATED_TIME");
			MessageProvider.getInstance().hideMessage("PATCH_DB_OLD_SYNC_NOW");
			if ((latestDbUpdatedTimeStr != null) && (!latestDbUpdatedTimeStr.trim().equalsIgnoreCase(""))) {
				Long latestDbUpdatedTime = Long.valueOf(latestDbUpdatedTimeStr);
				if (latestDbUpdatedTime.longValue() < SyMUtil.getInstance()
						.getImmediateTimeOlderThanGivenDays(10L)) {
					boolean isAutoUpdateDBSchedulerDisable = ApiFactoryProvider.getSchedulerAPI()
							.isSchedulerDisabled("AutoUpdateDBScheduler");
					if (isAutoUpdateDBSchedulerDisable) {
						MessageProvider.getInstance().unhideMessage("PATCH_DB_OLD_SYNC_NOW");
					}
				}
			} else {
				MessageProvider.getInstance().unhideMessage("PATCH_DB_OLD_SYNC_NOW");
			}
		}
	}

	/**
	 * When DS direct download is off, it checks the client-data bundle files and, through the
	 * else-if chain, resets sync versions for the first missing one only. For example, if both the
	 * Windows zip and SCAPProcessor are missing, only cis-scan-details-gunzip is reset on this
	 * call. Non-SAS setups then refresh the CIS database as the logged-in user, and global
	 * metadata is regenerated in every case.
	 */
	public void updateComplianceDataZip() throws Exception {

		if (!PatchUtil.getInstance().isDSDirectDownloadEnabled()) {
			String complianceDataGunZipPath = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + "compliance-resources"
					+ File.separator + "compliance-data-gunzip.zip";
			String complianceDataZipPath = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + "compliance-resources"
					+ File.separator + "default-compliance-data.xml.gz";
			String independantChecksDllPath = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + "compliance-resources"
					+ File.separator + "IndependentChecks.dll.gz";
			String WinSCAPChecksDllPath = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + "compliance-resources"
					+ File.separator + "WinSCAPChecks.dll.gz";
			String SCAPProcessorExePath = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + "compliance-resources"
					+ File.separator + "SCAPProcessor.exe.gz";

			String LinuxcomplianceDataGunZipPath = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + "compliance-resources"
					+ File.separator + "linux-compliance-data-gunzip.zip";
			String LinuxcomplianceDataZipPath = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + "compliance-resources"
					+ File.separator + "linux-default-compliance-data.xml.gz";
			String LinuxindependantChecksDllPath = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + "compliance-resources"
					+ File.separator + "LinuxIndependentChecks.so.gz";

			// The order of these checks decides which module is reset first. The Windows zip and
			// binaries come before the Linux zip and shared object.
			if (!ApiFactory.getFileAccessAPI().isFileExists(complianceDataGunZipPath)) {
				updateVersionForSync(new String[] { "cis-scan-details-gunzip" }, new String[] { "cisscangunzip" });
			} else if (!ApiFactory.getFileAccessAPI().isFileExists(independantChecksDllPath)) {
				updateVersionForSync(new String[] { "IndependentChecks" }, new String[] { "IndependentChecks" });
			} else if (!ApiFactory.getFileAccessAPI().isFileExists(WinSCAPChecksDllPath)) {
				updateVersionForSync(new String[] { "WinSCAPChecks" }, new String[] { "WinSCAPChecks" });
			} else if (!ApiFactory.getFileAccessAPI().isFileExists(SCAPProcessorExePath)) {
				updateVersionForSync(new String[] { "SCAPProcessor" }, new String[] { "SCAPProcessor" });
			} else if (!ApiFactory.getFileAccessAPI().isFileExists(LinuxcomplianceDataGunZipPath)) {
				updateVersionForSync(new String[] { "linux-compliance-scan-details-gunzip" },
						new String[] { "linuxcompliancescangunzip" });
			} else if (!ApiFactory.getFileAccessAPI().isFileExists(LinuxindependantChecksDllPath)) {
				updateVersionForSync(new String[] { "linux-compliance-so" }, new String[] { "linuxcomplianceso" });
			}

			vulnerabilityLogger.log(java.util.logging.Level.INFO, "Calling updateCISDB function due lo vulnerability license being applied");
		}
		if (!CustomerInfoUtil.isSAS()) {
			String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
			ComplianceDataService.getInstance().updateCISDB(loginName);
		}
		
		// Goes through getInstance, which builds a new object. This still reaches the same method
		// as calling it on this, because the class holds no state.
		getInstance().generateComplianceGlobalMetaData();
	}

	/**
	 * Sets DEFINITION_VERSION to -1 for the named definitions, then CRS_MODULE_VERSION to -1 for
	 * LocalCRSModuleData rows joined to CRSModuleVersions with the given module names. If the
	 * first update fails, the second is skipped and the error is only printed.
	 */
	private void updateVersionForSync(final String[] moduleNames, final String[] defNames) {
		try {
			final UpdateQuery updateQuery = new UpdateQueryImpl("DefinitionMetaData");
			final Criteria defNameCriteira = new Criteria(new Column("DefinitionMetaData", "DEFINITION_NAME"),
					defNames, 8);
			updateQuery.setCriteria(defNameCriteira);
			updateQuery.setUpdateColumn("DEFINITION_VERSION", Integer.valueOf(-1));
			DataAccess.update(updateQuery);

			// Reset the module version of the given modules in LocalCRSModuleData
			final UpdateQuery updateQuery2 = new UpdateQueryImpl("LocalCRSModuleData");
			final Join crsModuleVersionJoin = new Join("LocalCRSModuleData", "CRSModuleVersions",
					new String[] { "CRS_MODULE_ID" }, new String[] { "CRS_MODULE_ID" }, 2);
			updateQuery2.addJoin(crsModuleVersionJoin);
			final Criteria verCrit = new Criteria(new Column("CRSModuleVersions", "MODULE_NAME"), moduleNames,
					8);
			updateQuery2.setCriteria(verCrit);
			updateQuery2.setUpdateColumn("CRS_MODULE_VERSION", Integer.valueOf(-1));

			DataAccess.update(updateQuery2);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public List populateSupersededProfilesList(Long lastTime) {
		// Adds the superseding profiles to the custom policy groups that hold the
		// superseded ones; returns the policy group ids changed for xccdf profiles
		try {
			// Receives one entry for each xccdf row added, so a group gaining two superseding
			// profiles appears twice.
			List policyGrpIdLst = new ArrayList();
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PolicySupersede"));
			selectQuery.addJoin(new Join("PolicySupersede", "XCCDFPolicyToProfiles", new String[] { "POLICYID" },
					new String[] { "POLICYID" }, Join.INNER_JOIN));

			// Joins on equal profile ids and restricts the CustomPolicyGrpToProfiles side to
			// PROFILE_TYPE 1, so only xccdf-typed group entries pair with the xccdf profiles.
			Criteria joinCrit = new Criteria(Column.getColumn("XCCDFPolicyToProfiles", "PROFILE_ID"),
					(Column.getColumn("CustomPolicyGrpToProfiles", "PROFILE_ID")), QueryConstants.EQUAL);
			Criteria joinCrit1 = new Criteria(Column.getColumn("CustomPolicyGrpToProfiles", "PROFILE_TYPE"), 1,
					QueryConstants.EQUAL);
			Join critJoin = new Join("XCCDFPolicyToProfiles", "CustomPolicyGrpToProfiles", joinCrit.and(joinCrit1),Join.INNER_JOIN);
			selectQuery.addJoin(critJoin);
			
			selectQuery.addJoin(new Join("CustomPolicyGrpToProfiles", "ProfileSupersede", new String[] { "PROFILE_ID" },
					new String[] { "PROFILE_ID" }, Join.INNER_JOIN));
			// Only supersede records whose UPDATED_TIME compares to lastTime under the query's
			// operator are processed, so callers pass the time of the previous run.
			selectQuery.setCriteria(
					new Criteria(Column.getColumn("PolicySupersede", "UPDATED_TIME"), lastTime, 5));
			selectQuery.addSelectColumn(Column.getColumn("CustomPolicyGrpToProfiles", "*"));
			selectQuery.addSelectColumn(Column.getColumn("ProfileSupersede", "PROFILE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ProfileSupersede", "SUPERCEDE_PROFILE_ID"));

			DMDataSetWrapper dataSet = DMDataSetWrapper.executeQuery(selectQuery);
			logger.log(Level.INFO,"xccdf query : " + RelationalAPI.getInstance().getSelectSQL(selectQuery)+ " lastTime : " + lastTime);
			if (dataSet != null) {
				WritableDataObject writableDataObject = new WritableDataObject();
				Row policyGrpToProfilesRow = null;
				while (dataSet.next()) {
					Long policyGrpId = (Long) dataSet.getValue("POLICY_GRP_ID");
					Long supersedeId = (Long) dataSet.getValue("SUPERCEDE_PROFILE_ID");
					Criteria criteria = new Criteria(Column.getColumn("CustomPolicyGrpToProfiles", "POLICY_GRP_ID"),
							policyGrpId, QueryConstants.EQUAL);
					criteria = criteria.and(new Criteria(Column.getColumn("CustomPolicyGrpToProfiles", "PROFILE_ID"),
							supersedeId, QueryConstants.EQUAL));
					criteria = criteria.and(new Criteria(Column.getColumn("CustomPolicyGrpToProfiles", "PROFILE_TYPE"),
							Integer.valueOf(1), QueryConstants.EQUAL));
					DataObject profilesDO = DataAccess.get("CustomPolicyGrpToProfiles", criteria);
					// The row is added only when it is neither stored yet nor already queued in
					// this batch. For example, two superseded profiles replaced by the same
					// profile in one group yield a single new row.
					policyGrpToProfilesRow = writableDataObject.getRow("CustomPolicyGrpToProfiles", criteria);
					if (profilesDO.isEmpty() && policyGrpToProfilesRow == null) {
						policyGrpToProfilesRow = new Row("CustomPolicyGrpToProfiles");
						policyGrpToProfilesRow.set("POLICY_GRP_ID", policyGrpId);
						policyGrpToProfilesRow.set("PROFILE_ID", supersedeId);
						policyGrpToProfilesRow.set("PROFILE_TYPE", 1);
						writableDataObject.addRow(policyGrpToProfilesRow);
						policyGrpIdLst.add(policyGrpId);
					}
				}
				// Runs even when nothing was queued, and all new xccdf rows are written in this
				// one call.
				DataAccess.add(writableDataObject);
			}

			// The second pass handles CIS policies with PROFILE_TYPE 0 and copies the group
			// entry's own type onto the new row. Its changes are not added to the returned id
			// list.
			SelectQuery ovalQuery = new SelectQueryImpl(Table.getTable("PolicySupersede"));
			ovalQuery.addJoin(new Join("PolicySupersede", "CISPolicyDetails", new String[] { "POLICYID" },
					new String[] { "POLICYID" }, Join.INNER_JOIN));

			Criteria joinCrit2 = new Criteria(Column.getColumn("CISPolicyDetails", "POLICYID"),(Column.getColumn("CustomPolicyGrpToProfiles", "PROFILE_ID")), QueryConstants.EQUAL);
			Criteria joinCrit3 = new Criteria(Column.getColumn("CustomPolicyGrpToProfiles", "PROFILE_TYPE"), 0, QueryConstants.EQUAL);
			Join critJoin1 = new Join("CISPolicyDetails", "CustomPolicyGrpToProfiles", joinCrit2.and(joinCrit3),1);
			ovalQuery.addJoin(critJoin1);
			ovalQuery.setCriteria(new Criteria(Column.getColumn("PolicySupersede", "UPDATED_TIME"), lastTime, 5));
			ovalQuery.addSelectColumn(Column.getColumn("CustomPolicyGrpToProfiles", "*"));
			ovalQuery.addSelectColumn(Column.getColumn("PolicySupersede", "*"));

			DataObject dataObject1 = SyMUtil.getPersistence().get(ovalQuery);
			logger.log(Level.INFO,"oval query : " + RelationalAPI.getInstance().getSelectSQL(ovalQuery)+ " lastTime : " + lastTime);
			if (!dataObject1.isEmpty()) {
				Iterator iterator = dataObject1.getRows("CustomPolicyGrpToProfiles");
				WritableDataObject writableDataObject = new WritableDataObject();
				DataObject profilesDO = null;
				Row row = null;
				Row policyGrpToProfilesRow = null;
				while (iterator.hasNext()) {
					row = (Row) iterator.next();
					Long profileId = (Long) row.get("PROFILE_ID");
					Long policyGrpId = (Long) row.get("POLICY_GRP_ID");
					Integer profileType = (Integer) row.get("PROFILE_TYPE");
					// The superseding policy id is found among the PolicySupersede rows of the
					// same result, by the entry's PROFILE_ID. If none matches, the failure
					// abandons the rest of this pass and the method returns null, while the xccdf
					// rows added above stay stored.
					Long supersedeId = (Long) dataObject1
							.getRow("PolicySupersede",
									new Criteria(Column.getColumn("PolicySupersede", "POLICYID"), profileId, QueryConstants.EQUAL))
							.get("SUPERCEDE_POLICYID");
					Criteria criteria = new Criteria(Column.getColumn("CustomPolicyGrpToProfiles", "POLICY_GRP_ID"),
							policyGrpId, QueryConstants.EQUAL);
					criteria = criteria.and(new Criteria(Column.getColumn("CustomPolicyGrpToProfiles", "PROFILE_ID"),
							supersedeId, QueryConstants.EQUAL));
					criteria = criteria.and(new Criteria(Column.getColumn("CustomPolicyGrpToProfiles", "PROFILE_TYPE"),
							profileType, QueryConstants.EQUAL));
					profilesDO = DataAccess.get("CustomPolicyGrpToProfiles", criteria);
					policyGrpToProfilesRow = writableDataObject.getRow("CustomPolicyGrpToProfiles", criteria);
					if (profilesDO.isEmpty() && policyGrpToProfilesRow == null) {
						policyGrpToProfilesRow = new Row("CustomPolicyGrpToProfiles");
						policyGrpToProfilesRow.set("POLICY_GRP_ID", policyGrpId);
						policyGrpToProfilesRow.set("PROFILE_ID", supersedeId);
						policyGrpToProfilesRow.set("PROFILE_TYPE", profileType);
						writableDataObject.addRow(policyGrpToProfilesRow);
					}
				}
				DataAccess.add(writableDataObject);
			}
			return policyGrpIdLst;
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception when populating supersede details", ex);
			return null;
		}
	}
	
	/**
	 * Copies profiles of built-in policy groups updated relative to lastTime into every custom
	 * group whose REF_POLICY_GRP_ID points at that built-in group. Only joined rows whose
	 * CustomPolicyGrpToProfiles PROFILE_TYPE is null are kept, that is, profiles the custom group
	 * does not yet have. Failures are logged and not thrown.
	 */
	public void populateBuiltInNewProfilesList(Long lastTime) {
		try {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PolicyGrpToProfiles"));
		selectQuery.addJoin(new Join("PolicyGrpToProfiles", "PolicyGrpDetails", new String[] {"POLICY_GRP_ID"}, new String[] {"POLICY_GRP_ID"}, Join.INNER_JOIN));
		selectQuery.addJoin(new Join("PolicyGrpDetails", "CustomPolicyGrpDetails", new String[] {"POLICY_GRP_ID"}, new String[] {"REF_POLICY_GRP_ID"}, Join.INNER_JOIN));

		Criteria joinCrit = new Criteria(Column.getColumn("CustomPolicyGrpDetails", "POLICY_GRP_ID"),
				(Column.getColumn("CustomPolicyGrpToProfiles", "POLICY_GRP_ID")), QueryConstants.EQUAL);
		Criteria joinCrit1 = new Criteria(Column.getColumn("PolicyGrpToProfiles", "PROFILE_ID"),
				(Column.getColumn("CustomPolicyGrpToProfiles", "PROFILE_ID")), QueryConstants.EQUAL);
		Criteria joinCrit2 = new Criteria(Column.getColumn("PolicyGrpToProfiles", "PROFILE_TYPE"),
				(Column.getColumn("CustomPolicyGrpToProfiles", "PROFILE_TYPE")), QueryConstants.EQUAL);
		Criteria joinCrit3 = new Criteria(Column.getColumn("CustomPolicyGrpDetails", "REF_POLICY_GRP_ID"),
				 Column.getColumn("PolicyGrpToProfiles", "POLICY_GRP_ID"), QueryConstants.EQUAL);
		selectQuery.addJoin(new Join("CustomPolicyGrpDetails", "CustomPolicyGrpToProfiles", joinCrit.and(joinCrit1).and(joinCrit2).and(joinCrit3), 1));

		Criteria criteria =  new Criteria(Column.getColumn("PolicyGrpDetails", "UPDATED_TIME"), lastTime, 5);
		criteria =criteria.and(new Criteria(Column.getColumn("CustomPolicyGrpToProfiles", "PROFILE_TYPE"), null, QueryConstants.EQUAL));
		selectQuery.setCriteria(criteria);
		selectQuery.addSelectColumn(Column.getColumn("PolicyGrpToProfiles", "*"));
		selectQuery.addSelectColumn(Column.getColumn("CustomPolicyGrpDetails", "POLICY_GRP_ID"));
		selectQuery.addSelectColumn(Column.getColumn("CustomPolicyGrpDetails", "REF_POLICY_GRP_ID"));

			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);

			logger.log(Level.INFO,"built in query : " + RelationalAPI.getInstance().getSelectSQL(selectQuery)+ " lastTime : " + lastTime);
			if (!dataObject.isEmpty()) {
				Iterator iterator = dataObject.getRows("PolicyGrpToProfiles");
				WritableDataObject writableDataObject = new WritableDataObject();
				Row row = null;
				Row policyGrpToProfilesRow = null;
				while (iterator.hasNext()) {
					row = (Row) iterator.next();
					Long profileId = (Long) row.get("PROFILE_ID");
					Integer profileType = (Integer) row.get("PROFILE_TYPE");
					Long policyGrpId = (Long) row.get("POLICY_GRP_ID");
					// A built-in group can be referenced by several custom groups, so the matching
					// CustomPolicyGrpDetails rows are taken from the same result and each one gets
					// its own row.
					Iterator customIterator = dataObject.getRows("CustomPolicyGrpDetails", new Criteria(
							Column.getColumn("CustomPolicyGrpDetails", "REF_POLICY_GRP_ID"), policyGrpId, QueryConstants.EQUAL));
					while (customIterator.hasNext()) {
						Long customGrpId = (Long) ((Row) customIterator.next()).get("POLICY_GRP_ID");
						Criteria existCrit = new Criteria(Column.getColumn("CustomPolicyGrpToProfiles", "POLICY_GRP_ID"),
								customGrpId, QueryConstants.EQUAL);
						existCrit = existCrit.and(new Criteria(Column.getColumn("CustomPolicyGrpToProfiles", "PROFILE_ID"),
								profileId, QueryConstants.EQUAL));
						existCrit = existCrit.and(new Criteria(Column.getColumn("CustomPolicyGrpToProfiles", "PROFILE_TYPE"),
								profileType, QueryConstants.EQUAL));
						// Checks the database and the pending batch again, so a profile reached
						// through several result rows is written once per custom group.
						if (DataAccess.get("CustomPolicyGrpToProfiles", existCrit).isEmpty()
								&& writableDataObject.getRow("CustomPolicyGrpToProfiles", existCrit) == null) {
							policyGrpToProfilesRow = new Row("CustomPolicyGrpToProfiles");
							policyGrpToProfilesRow.set("POLICY_GRP_ID", customGrpId);
							policyGrpToProfilesRow.set("PROFILE_ID", profileId);
							policyGrpToProfilesRow.set("PROFILE_TYPE", profileType);
							writableDataObject.addRow(policyGrpToProfilesRow);
						}
					}
				}
				DataAccess.add(writableDataObject);
			}


		} catch (Exception ex ) {
			logger.log(Level.WARNING,
					"Exception when populating built in profile details", ex);
		}
	
	}
	
	/**
	 * Selects collections with config id 2002, COLLECTION_STATE 0 and a CollectionStatus STATUS
	 * tested against 9 and 5, and suspends them as DC-SYSTEM-USER. Any failure before the
	 * suspension loop is logged and nothing is suspended.
	 */
	public void suspendComplianceConfigs() {

		logger.log(Level.INFO, "suspendComplianceConfigs invoked. ");
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("Collection"));
			sq.addJoin(new Join("Collection", "CfgDataToCollection", new String[] { "COLLECTION_ID" },
					new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
			sq.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[] { "CONFIG_DATA_ID" },
					new String[] { "CONFIG_DATA_ID" }, Join.INNER_JOIN));
			sq.addJoin(new Join("Collection", "CollectionStatus", new String[] { "COLLECTION_ID" },
					new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
			Criteria crit = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), 2002, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"), 0, QueryConstants.EQUAL));
			crit = crit.and(new Criteria(Column.getColumn("CollectionStatus", "STATUS"), new Integer[] { 9, 5 }, 9));
			sq.setCriteria(crit);
			sq.addSelectColumn(Column.getColumn(null, "*"));
			DataObject collectionDO = SyMUtil.getPersistence().get(sq);
			List suspendIDs = DBUtil.getColumnValuesAsList(collectionDO.getRows("Collection"), "COLLECTION_ID");
			Long userID = DCCoreUserHandler.getUserID("DC-SYSTEM-USER");
			suspendCollections(suspendIDs, userID);
		} catch (final Exception e) {
			logger.log(Level.SEVERE, "Exception while handling suspendComplianceConfigs.", e);
		} 
	}

	/**
	 * Each suspension has its own try, so a failing collection is logged and the remaining ids are
	 * still processed. The ids must be Long values.
	 */
	private void suspendCollections(List collnIDs, Long userID) throws DataAccessException {
		logger.log(Level.INFO, "suspendCollections invoked for collection ids..{0}", collnIDs);
		for (int i = 0; i < collnIDs.size(); ++i) {
			try {
				ConfigHandler.getInstance().suspendCollection((Long) collnIDs.get(i), userID);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception occured while suspendCollections..", e);
			}
		}
	}
	
	/**
	 * Counts the collection's CollnToResources rows with STATUS 18. Grouping by collection and
	 * status gives at most one row, for example 3 when three resources have that status. The count
	 * is read by position as the second select column after COLLECTION_ID, so the select order
	 * must stay as it is. It returns 0 when there are no rows or on error.
	 */
	public int getScheduledResCountForColln(Long collectionId) {
		int count = 0;
		DataSet dataSet = null;
		Connection con = null;
		try {
			RelationalAPI relAPI = RelationalAPI.getInstance();
			con = relAPI.getConnection();
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CollnToResources"));

			Column collnIdCol = Column.getColumn("CollnToResources", "COLLECTION_ID");
			Column statusCol = Column.getColumn("CollnToResources", "STATUS");

			ArrayList list = new ArrayList();
			list.add(collnIdCol);
			list.add(statusCol);
			GroupByClause groupBy = new GroupByClause(list);
			selectQuery.setGroupByClause(groupBy);

			selectQuery.setCriteria(
					new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL)
                    		.and(new Criteria(Column.getColumn("CollnToResources", "STATUS"), Integer.valueOf(18), QueryConstants.EQUAL)));

			selectQuery.addSelectColumn(collnIdCol);
			Column resCountCol = Column.getColumn("CollnToResources", "RESOURCE_ID").count();
			resCountCol.setColumnAlias("RES_COUNT");
			selectQuery.addSelectColumn(resCountCol);
			dataSet = relAPI.executeQuery(selectQuery, con);

			if (dataSet.next()) {
				count = dataSet.getValue(2) != null ? Integer.parseInt(dataSet.getValue(2).toString()) : 0;
			}

			dataSet.close();

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// The connection is closed before the data set, and any error while closing is ignored
			// so the count already read is still returned.
			try {
				if(con != null){
					con.close();
				}
				if(dataSet != null ){
					dataSet.close();
				}
			} catch (Exception ex) {
	
			}
		}
		return count;
	}
	
	/**
	 * Gzips the file into gzipFile after resolving both paths to canonical form, copying 1024
	 * bytes at a time. Closing the GZIPOutputStream writes the remaining compressed data and
	 * closes the file stream. Errors are logged, not thrown, so an exception mid-copy can leave a
	 * partial .gz behind. The finally block closes the plain streams again.
	 */
	public static void compressGzipFile(String file, String gzipFile) {
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			file = ApiFactoryProvider.getFileAccessAPI().getCanonicalPath(file);
		    gzipFile = ApiFactoryProvider.getFileAccessAPI().getCanonicalPath(gzipFile);
			fis = new FileInputStream(file);
			fos = new FileOutputStream(gzipFile);
			GZIPOutputStream gzipOS = new GZIPOutputStream(fos);
			byte[] buffer = new byte[1024];
			int len;
			while ((len = fis.read(buffer)) != -1) {
				gzipOS.write(buffer, 0, len);
			}
			gzipOS.close();
			fos.close();
			fis.close();
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception while compressing the file : ", ex);
		} finally {
			 if (fis != null) {
		            try {
		            	fis.close();
		            }
		            catch (Exception fisEx) {
		                logger.log(Level.SEVERE, "Caught exception while closing the FileInputStream " + fisEx);
		            }
		        }
		        if (fos != null) {
		            try {
		            	fos.close();
		            }
		            catch (Exception fosEx) {
		                logger.log(Level.SEVERE, "Caught exception while closing the FileOutputStream " + fosEx);
		            }
		        }
		}
	}
	
	/**
	 * Fetches the TemplateData rows for the template id and customer. Any failure is rethrown as
	 * SyMException 1001, so callers can tell an error from an empty result.
	 */
	private DataObject getTemplateData(Long policyGrpId, Long customerID) throws SyMException {
		try {
			Criteria criteria = new Criteria(
					Column.getColumn("TemplateData", "TEMPLATE_ID"), policyGrpId, QueryConstants.EQUAL, false);
			Criteria custCri = new Criteria(Column.getColumn("TemplateData", "CUSTOMER_ID"), customerID,
					QueryConstants.EQUAL);
			criteria = criteria.and(custCri);
			DataObject TemplateDataDO = SyMUtil.getPersistence().get("TemplateData", criteria);
			return TemplateDataDO;
		} catch (Exception ex) {
			logger.log(Level.SEVERE,
					"Caught exception while retrieving Template data for given policyGrpId: " + policyGrpId, ex);
			throw new SyMException(1001, ex.getMessage(), ex);
		}
	}

	/**
	 * Writes every TemplateData row for the customer and platform to filePath as JSON of the form
	 * {"template_data": {"<template id>": {...}}}. Each inner map holds the row's columns plus
	 * customer_id. The lock is on this object only. getBytes uses the platform default charset.
	 * Failures are rethrown as SyMException 1002.
	 */
	public synchronized void generateTemplateData(String fileName, String filePath, Long customerId, Integer platform)
			throws SyMException {

		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("TemplateData"));

			Criteria criteria = new Criteria(Column.getColumn("TemplateData", "CUSTOMER_ID"), customerId,
					QueryConstants.EQUAL);
			criteria = criteria.and(
					new Criteria(Column.getColumn("TemplateData", "PLATFORM_ID"), platform, QueryConstants.EQUAL));
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(Column.getColumn("TemplateData", "*"));

			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);

			Iterator iterator = dataObject.getRows("TemplateData");
			org.json.simple.JSONObject policyGrpDetailsMap = new org.json.simple.JSONObject();

			HashMap refHashMap = new HashMap();

			while (iterator.hasNext()) {

				Row row = (Row) iterator.next();
				Long templateId = (Long) row.get("TEMPLATE_ID");
				String templateKey = (String) row.get("TEMPLATE_KEY");
				String templateFileName = (String) row.get("TEMPLATE_FILE_NAME");
				String templateFilePath = (String) row.get("TEMPLATE_FILE_PATH");
				Long modifiedTime = (Long) row.get("MODIFIED_TIME");
				String checksum = (String) row.get("CHECKSUM");
				String checksumtype = (String) row.get("CHECKSUM_TYPE");

				HashMap templateRefData = new HashMap();
				templateRefData.put("template_id", templateId);
				templateRefData.put("template_key", templateKey);
				templateRefData.put("template_file_name", templateFileName);
				templateRefData.put("template_file_path", templateFilePath);
				templateRefData.put("modified_time", modifiedTime);
				templateRefData.put("customer_id", customerId);
				templateRefData.put("checksum", checksum);
				templateRefData.put("checksum_type", checksumtype);

				String policyGrp = String.valueOf(templateId);
				refHashMap.put(policyGrp, templateRefData);
			}

			policyGrpDetailsMap.put("template_data", refHashMap);

			ApiFactoryProvider.getFileAccessAPI().writeFile(filePath, policyGrpDetailsMap.toJSONString().getBytes());
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Caught exception while generating template data for customerID: " + customerId,
					ex);
			throw new SyMException(1002, ex.getMessage(), ex);

		}
	}
	
	/**
	 * Inserts a TemplateData row with every column on first call. Later calls change only
	 * TEMPLATE_KEY, MODIFIED_TIME and the checksum pair, so the file path, file name and platform
	 * stay as first inserted. Errors, including SyMException from getTemplateData, are logged and
	 * not rethrown.
	 */
	public void addorUpdateTemplateData(String policyGrpName, Long policyGrpId, String fileName, String filePath, Long customerId, Integer platform, String checksum, String checksumType) {
		
		try {
			DataObject resultDO = this.getTemplateData(policyGrpId, customerId);
			
			logger.log(Level.INFO, "Final TemplateData File Name : "+ policyGrpName);
			if (resultDO.isEmpty()) {
				Row templateDataRow = new Row("TemplateData");
				templateDataRow.set("TEMPLATE_ID", policyGrpId);
				templateDataRow.set("TEMPLATE_KEY", policyGrpName);
				templateDataRow.set("TEMPLATE_FILE_PATH",filePath);
				templateDataRow.set("TEMPLATE_FILE_NAME", fileName);
				templateDataRow.set("MODIFIED_TIME", System.currentTimeMillis() / 1000);
				templateDataRow.set("CUSTOMER_ID", customerId);
				templateDataRow.set("PLATFORM_ID", platform);
				templateDataRow.set("CHECKSUM", checksum);
				templateDataRow.set("CHECKSUM_TYPE", checksumType);
				resultDO.addRow(templateDataRow);
				SyMUtil.getPersistence().add(resultDO);
			} else {
				Row templateDataRow = resultDO.getRow("TemplateData");
				templateDataRow.set("TEMPLATE_KEY", policyGrpName);
				templateDataRow.set("MODIFIED_TIME", System.currentTimeMillis() / 1000);
				templateDataRow.set("CHECKSUM", checksum);
				templateDataRow.set("CHECKSUM_TYPE", checksumType);
				resultDO.updateRow(templateDataRow);
				SyMUtil.getPersistence().update(resultDO);
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Caught exception while add/updating template data for given customerID: "+ customerId, ex);
		}
	}

	/**
	 * Deletes every TemplateData row with this TEMPLATE_ID, whatever the customer. Failures become
	 * SyMException 1001.
	 */
	public void deletePolicyGrpTemplateData(Long policyGrpId) throws SyMException {
		try {
			final Column policyGrpCol = Column.getColumn("TemplateData", "TEMPLATE_ID");
			final Criteria criteria = new Criteria(policyGrpCol, policyGrpId, QueryConstants.EQUAL, false);
			DataAccess.delete(criteria);

		} catch (final Exception ex) {
			logger.log(Level.SEVERE, "Caught exception while deleting policy group data param  ", ex);
			throw new SyMException(1001, ex.getMessage(), ex);
		}
	}
	
	/**
	 * Gives roles that hold the source modules (UVH keys 84, 85, 86) the matching compliance
	 * modules (107, 105, 106) through getVMPModuleMap. The first query collects roles from rows of
	 * the compliance modules filtered by the role list, and these roles limit the main query. For
	 * example, a row with a role and module 84 yields a row with that role and module 107. Any
	 * failure is rethrown wrapped.
	 */
	public void populateComplianceRolesInRoleMapping() throws Exception {
		logger.log(Level.INFO, "Entering into populateComplianceRolesInRoleMapping()");
		try {
			ArrayList criteriaModule = new ArrayList();
			criteriaModule.add(Long.valueOf(DBUtil.getUVHValue("UMModule:UM_MODULE_ID:84").longValue()));
			criteriaModule.add(Long.valueOf(DBUtil.getUVHValue("UMModule:UM_MODULE_ID:85").longValue()));
			criteriaModule.add(Long.valueOf(DBUtil.getUVHValue("UMModule:UM_MODULE_ID:86").longValue()));

			ArrayList complianceModule = new ArrayList();
			complianceModule.add(Long.valueOf(DBUtil.getUVHValue("UMModule:UM_MODULE_ID:107").longValue()));
			complianceModule.add(Long.valueOf(DBUtil.getUVHValue("UMModule:UM_MODULE_ID:105").longValue()));
			complianceModule.add(Long.valueOf(DBUtil.getUVHValue("UMModule:UM_MODULE_ID:106").longValue()));
			ArrayList criteriaRole = new ArrayList();
			criteriaRole.add(Long.valueOf(DBUtil.getUVHValue("UMRole:UM_ROLE_ID:1").longValue()));

			criteriaRole.add(Long.valueOf(DBUtil.getUVHValue("UMRole:UM_ROLE_ID:2").longValue()));
			criteriaRole.add(Long.valueOf(DBUtil.getUVHValue("UMRole:UM_ROLE_ID:3").longValue()));
			criteriaRole.add(Long.valueOf(DBUtil.getUVHValue("UMRole:UM_ROLE_ID:13").longValue()));
			criteriaRole.add(Long.valueOf(DBUtil.getUVHValue("UMRole:UM_ROLE_ID:14").longValue()));

			HashMap roleMap = getVMPModuleMap();
			SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("UMRoleModuleRelation"));
			selectQuery.addSelectColumn(new Column("UMRoleModuleRelation", "UM_MODULE_ID"));
			selectQuery.addSelectColumn(new Column("UMRoleModuleRelation", "UM_ROLE_ID"));
			Criteria criteria = new Criteria(Column.getColumn("UMRoleModuleRelation", "UM_MODULE_ID"),
					criteriaModule.toArray(), 8);

			Criteria criteria1 = new Criteria(Column.getColumn("UMRoleModuleRelation", "UM_ROLE_ID"),
					criteriaRole.toArray(), 9);
			Criteria complianceModuleCrit = new Criteria(Column.getColumn("UMRoleModuleRelation", "UM_MODULE_ID"),
					complianceModule.toArray(), 8);

			DataObject dataObject5 = DataAccess.get("UMRoleModuleRelation", complianceModuleCrit.and(criteria1));
			ArrayList complianceRole = (ArrayList) DBUtil.getColumnValuesAsList(
					dataObject5.getRows("UMRoleModuleRelation"), "UM_ROLE_ID");

			Criteria criteria2 = new Criteria(Column.getColumn("UMRoleModuleRelation", "UM_ROLE_ID"),
					complianceRole.toArray(), 9);
			criteria = criteria.and(criteria1).and(criteria2);
			selectQuery.setCriteria(criteria);

			DataObject dobj = DataAccess.get(selectQuery);
			DataObject writeObj = new WritableDataObject();
			Iterator itr = dobj.getRows("UMRoleModuleRelation");
			while (itr.hasNext()) {
				Row umRoleModuleRow = (Row) itr.next();
				if (umRoleModuleRow != null) {
					Long roleID = (Long) umRoleModuleRow.get("UM_ROLE_ID");
					Long moduleID = (Long) umRoleModuleRow.get("UM_MODULE_ID");
					Long adminMID = (Long) roleMap.get(moduleID);
					Row umRoleRow = new Row("UMRoleModuleRelation");
					umRoleRow.set("UM_ROLE_ID", roleID);
					umRoleRow.set("UM_MODULE_ID", adminMID);
					// Looks up an existing relation with the same role and module. Existing ones
					// are updated and merged into one data object, and new ones are added to it,
					// so the whole batch is written by the single update below.
					DataObject existingDataObject = DataAccess.get("UMRoleModuleRelation", umRoleRow);
					if (!existingDataObject.isEmpty()) {
						existingDataObject.updateRow(umRoleRow);
						if (writeObj.isEmpty()) {
							writeObj = existingDataObject;
						} else {
							writeObj.merge(existingDataObject);
						}
					} else {
						writeObj.addRow(umRoleRow);
					}
				}
			}
			DataAccess.update(writeObj);
			logger.log(Level.INFO, "Successfully UMROLEMODULERELATION is mapped for Compliance roles");
		} catch (Exception ex) {
			throw new Exception("Exception in UMROLEMODULERELATION population for Compliance roles", ex);
		}
	}

	/**
	 * Maps source module ids to compliance module ids as returned by getUVHValue. The caller looks
	 * these up with the Long read from a row, so the two types must be equal for HashMap.get to
	 * match.
	 */
	private HashMap getVMPModuleMap() throws Exception {
		HashMap roleMap = new HashMap();
		try {
			roleMap.put(DBUtil.getUVHValue("UMModule:UM_MODULE_ID:84"), DBUtil.getUVHValue("UMModule:UM_MODULE_ID:107"));
			roleMap.put(DBUtil.getUVHValue("UMModule:UM_MODULE_ID:85"), DBUtil.getUVHValue("UMModule:UM_MODULE_ID:105"));
			roleMap.put(DBUtil.getUVHValue("UMModule:UM_MODULE_ID:86"), DBUtil.getUVHValue("UMModule:UM_MODULE_ID:106"));
		} catch (Exception e) {
			throw new Exception("Exception in handling getVMPModuleMap of ComplianceUtil", e);
		}
		return roleMap;
	}
}
