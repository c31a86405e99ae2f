/*
 * Converts a Windows registry configuration between the API's nested-map form and database rows in
 * a DataObject, and back again. setConfigProps reads one input map into this instance's fields:
 * either a manual key or value edit, or an import of registry files given as uploaded file ids
 * (HTTP) or as network share paths. getDataObject is then called with an array of such instances
 * and adds their rows to a DataObject that already holds a ConfigData row, linking each row
 * through its CONFIG_DATA_ID. populateConfigDetails reads stored rows back into a list of maps
 * that use the same keys, turning numeric codes into strings and undoing the multi-string
 * escaping. It may also register missing file records and persist the DataObject. Credential
 * mappings are written or returned only when SingleConfigUtil reports the credential active.
 */
package com.me.dc.configuration.api.v1.service.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.core.Configuration;
import com.me.dc.configuration.core.SingleConfigUtil;
import com.me.dc.credential.core.CredentialDAOUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.ems.framework.common.api.utils.FileAccess;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RegistryConfig implements Configuration
{
	/**
	 * Static, so every instance logs to the same named logger.
	 */
	private static Logger configActionlog=Logger.getLogger("ConfigActionLogger");
	/**
	 * Used both to look up DCFiles records by id and to register new ones while reading import
	 * rows back.
	 */
	FileAccess dcFileAccess = new FileAccess();
	
	// Registry Actions
	private static final int REG_ADD_KEY			= 1;
	/**
	 * Action codes stored in REG_ACTION. setConfigProps maps action names to them and
	 * getRegistryActionString maps them back, so both directions must stay in step.
	 */
	private static final int REG_WRITE_VAL			= 2;
	private static final int REG_DELETE_KEY			= 3;
	private static final int REG_DELETE_VAL			= 4;
	
	// Registry types
	private static final int REG_TYPE_MANUAL		= 1;
	/**
	 * Only "manual" selects REG_TYPE_MANUAL; any other registryType value is treated as an import.
	 */
	private static final int REG_TYPE_IMPORT		= 2;
	
	// Registry Data Types
	private static final int REG_SZ					= 1;
	/**
	 * Data type codes stored in DATA_TYPE. getRegDataTypeString turns any code it does not match,
	 * including the field's default 0, back into regQword.
	 */
	private static final int REG_BINARY				= 3;
	private static final int REG_DWORD				= 4;
	private static final int REG_EXPAND_SZ			= 2;
	private static final int REG_MULTI_SZ			= 7;
	private static final int REG_QWORD				= 11;
	
	/**
	 * Written to HTTP_URL_OPTION of RegConfigImportFile rows, and later compared with HTTP_REQ
	 * when reading. Both constant pairs use 0 and 1, so a row written as REG_HTTP reads back as
	 * HTTP_REQ.
	 */
	private static final int REG_NW_LOC 			= 0;
	private static final int REG_HTTP				= 1;
	
	private static final int NOT_HTTP_REQ =0;
	private static final int HTTP_REQ =1;
	
	
	/**
	 * Map keys shared by setConfigProps (input) and populateConfigDetails (output), so the maps
	 * read back have the same shape as the maps accepted.
	 */
	public static final String REGISTRY_TYPE="registryType";
	public static final String REGISTRY_ACTION="action";
	public static final String REGISTRY_HEADER_KEY="headerKey";
	public static final String REGISTRY_SUB_KEY="subKey";
	public static final String REGISTRY_DATA_TYPE="dataType";
	public static final String REGISTRY_VALUE_NAME="valueName";
	public static final String REGISTRY_VALUE_DATA="valueData";
	public static final String REGISTRY_MUL_VALUE_DATA="multiValueData";
	
	/**
	 * registryFiles is a list of maps, each carrying fileID (and fileName when read back);
	 * registryShareFilePaths is a list of plain path strings.
	 */
	public static final String REGISTRY_FILE_LOCATION_TYPE="fileLocationType";
	public static final String REGISTRY_FILES="registryFiles";	
	public static final String REGISTRY_FILE_IDS="fileID";
	public static final String REGISTRY_FILE_NAME="fileName";
	public static final String REGISTRY_SHARE_LOCAL_FILES="registryShareFilePaths";
	
	private int type = REG_TYPE_MANUAL;
	private String typeStr;
	
	private int action;
	private String actionStr;
	
	private String headerKey = "";
	private String subKey = "";
	private int dataType = 0;
	private String dataTypeStr;
	private String valueName = "";
	/**
	 * "--" marks an absent value or credential UUID; getDataObject stores it as is, and
	 * populateConfigDetails turns it back into "".
	 */
	private String valueData = "--";
	private String mulValueData = "";
	/**
	 * A credential is mapped only when credentialId is not -1 and credentialUUID is not "--".
	 */
	private Long credentialId = -1L;
	private String credentialUUID = "--";
	
	/**
	 * Stays 0, the same value as REG_NW_LOC, when fileLocationType is neither "http" nor
	 * "networkShare".
	 */
	private int fileLocationType;
	private String fileLocationTypeStr;
	/**
	 * Set only when the input carries registryFiles, holding the ids in the order of that list.
	 */
	private Long[] regFileIds;
	private ArrayList registryFiles = new ArrayList();
	private ArrayList shareLocalFiles = new ArrayList();
	/**
	 * Public and read straight from each instance by getDataObject. A detailId of -1 leaves the
	 * ConfigData row's existing CONFIG_DATA_ID in place.
	 */
	public Long customerId=-1L;
	public Long detailId=-1L;
	
	/**
	 * Must run before getDataObject. Missing keys take defaults: manual, writeValue and regSZ. The
	 * fields read depend on the type and the action. configProps must hold customerId as a Long,
	 * or the cast throws ClassCastException.
	 */
	@Override
	public void setConfigProps(LinkedHashMap configHash, Properties configProps) throws DCAPIException 
	{
		customerId = (Long) configProps.get("customerId");
		typeStr = (configHash.get(REGISTRY_TYPE) == null) ? "manual" : configHash.get(REGISTRY_TYPE).toString();	
		// The value returned here is compared with -1 in getDataObject to decide whether to
		// override the ConfigData id.
		detailId = SingleConfigUtil.getInstance().setDetailIdForConfig(configHash, configProps);

		// Compared without regard to case, so "Manual" is manual while "Import" or any other text
		// means import.
		if(typeStr.equalsIgnoreCase("manual")) {
			type = REG_TYPE_MANUAL;
		} else {
			type = REG_TYPE_IMPORT;
		}
		
		// common inputs for import and manual
		actionStr = (configHash.get(REGISTRY_ACTION) == null) ? "writeValue" : configHash.get(REGISTRY_ACTION).toString();
		
		// An absent action means writeValue, but an unrecognised one such as "removeKey" falls
		// through to REG_DELETE_KEY.
		if(actionStr.equalsIgnoreCase("writeValue"))				// NO I18N
		{
			action = REG_WRITE_VAL;
		}
		else if(actionStr.equalsIgnoreCase("deleteValue"))		// NO I18N
		{
			action = REG_DELETE_VAL;
		}
		else if(actionStr.equalsIgnoreCase("addKey"))		// NO I18N
		{
			action = REG_ADD_KEY;
		}
		else
		{
			action = REG_DELETE_KEY;
		}
		
		// common input for credential details             
		if(configHash.get("credentialDetails") != null) {		// NO I18N
			// credentialDetails must be a LinkedHashMap. credentialID goes through toString and
			// Long.parseLong, so both 12 and "12" give 12L, while non-numeric text throws
			// NumberFormatException out of this method.
			LinkedHashMap credentialDetails 	= (LinkedHashMap) configHash.get("credentialDetails");		// NO I18N
			credentialDetails.get("credentialID");
			credentialId  	  			= (credentialDetails.get("credentialID") == null) ? -1L : Long.parseLong(credentialDetails.get("credentialID").toString());		
			credentialUUID  	  			= (credentialDetails.get("credentialUUID") == null) ? "--" : credentialDetails.get("credentialUUID").toString();
		}
		
		if(type == REG_TYPE_MANUAL) 
		{
			// headerKey is optional and stays "" when absent.
			headerKey = (configHash.get(REGISTRY_HEADER_KEY) == null) ? "" : configHash.get(REGISTRY_HEADER_KEY).toString();
			
			// subKey is the only mandatory manual field. When it is missing, the exception is
			// thrown after type, action and credential fields have already been overwritten.
			if(configHash.get(REGISTRY_SUB_KEY) == null)
			{
				configActionlog.log(Level.SEVERE,"Config Input fields missing in Registry Config...");		
				throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, "dc.config.errormsg.input_missing", new String[]{});		
			}			
			subKey = configHash.get(REGISTRY_SUB_KEY).toString();

			// Key actions (addKey, deleteKey) take no value name or data, so those fields keep
			// their defaults.
			if(action == REG_WRITE_VAL || action == REG_DELETE_VAL) 
			{
				valueName = (configHash.get(REGISTRY_VALUE_NAME) == null) ? "--" : configHash.get(REGISTRY_VALUE_NAME).toString();

				if(action == REG_WRITE_VAL) 
				{
					// An unrecognised dataType name matches no branch and leaves dataType
					// unchanged, initially 0.
					dataTypeStr = (configHash.get(REGISTRY_DATA_TYPE) == null) ? "regSZ" : configHash.get(REGISTRY_DATA_TYPE).toString();

					if(dataTypeStr.equalsIgnoreCase("regSZ"))				// NO I18N
					{
						dataType = REG_SZ;
					}
					else if(dataTypeStr.equalsIgnoreCase("regBinary"))	// NO I18N
					{
						dataType = REG_BINARY;	
					}
					else if(dataTypeStr.equalsIgnoreCase("regDword"))		// NO I18N
					{
						dataType = REG_DWORD;
					}
					else if(dataTypeStr.equalsIgnoreCase("regExpandSZ"))	// NO I18N
					{
						dataType = REG_EXPAND_SZ;
					}
					else if(dataTypeStr.equalsIgnoreCase("regMultiSZ"))	// NO I18N
					{
						dataType = REG_MULTI_SZ;
					}
					else if(dataTypeStr.equalsIgnoreCase("regQword"))		// NO I18N
					{
						dataType = REG_QWORD;
					}

					// Both value fields are kept. For regMultiSZ, getDataObject later replaces
					// valueData with the escaped multiValueData.
					valueData = (configHash.get(REGISTRY_VALUE_DATA) == null) ? "--" : configHash.get(REGISTRY_VALUE_DATA).toString();			
					mulValueData = (configHash.get(REGISTRY_MUL_VALUE_DATA) == null) ? "" : configHash.get(REGISTRY_MUL_VALUE_DATA).toString();
				}
			}
		}
		else // Registry type is import
		{
			// An absent location type means http; an unrecognised one leaves fileLocationType
			// unchanged.
			fileLocationTypeStr = (configHash.get(REGISTRY_FILE_LOCATION_TYPE) == null) ? "http" : configHash.get(REGISTRY_FILE_LOCATION_TYPE).toString();
			if(fileLocationTypeStr.equalsIgnoreCase("http"))					// NO I18N
			{
				fileLocationType = REG_HTTP;				
			}
			else if(fileLocationTypeStr.equalsIgnoreCase("networkShare"))		// NO I18N
			{
				fileLocationType = REG_NW_LOC;
			}

			if(configHash.get(REGISTRY_FILES) != null) 
			{
				// Each list entry must be a map with fileID. For example,
				// [{fileID:101},{fileID:"202"}] yields [101, 202], while an entry without fileID
				// throws NullPointerException on toString.
				registryFiles = (java.util.ArrayList) configHash.get(REGISTRY_FILES);
				Iterator filesItr = registryFiles.iterator();
				regFileIds = new Long[registryFiles.size()];
				int i = 0;
				while(filesItr.hasNext()) 
				{
					LinkedHashMap fileObj = (LinkedHashMap) filesItr.next();
					regFileIds[i++] = Long.parseLong(fileObj.get(REGISTRY_FILE_IDS).toString());
				}
			}
			// Read for every import, but only getDataObject's network share branch uses it.
			shareLocalFiles = (configHash.get(REGISTRY_SHARE_LOCAL_FILES) == null) ? new ArrayList() : (ArrayList) configHash.get(REGISTRY_SHARE_LOCAL_FILES); 			
		}
	}	
	// Finished setConfigProps

	@Override
	public DataObject getDataObject(Configuration[] configArray, DataObject dataObject) throws SyMException,DataAccessException {
		// Every element of configArray must be a RegistryConfig, and dataObject must already
		// contain a ConfigData row. Rows are added per configuration according to its type and
		// action. Any failure, including a ClassCastException, is logged and rethrown as
		// SyMException 1001 with the cause attached.
		try {
			
			Row configDataRow 					= null;
			Object configDataID 				= null;
			
			for(Configuration configuration : configArray)
			{
				RegistryConfig registryConfig = (RegistryConfig) configuration;
				// All configurations share the first ConfigData row. A detailId other than -1
				// overwrites that row's id, and the rows added for that configuration then link to
				// it.
				configDataRow 		= dataObject.getFirstRow("ConfigData");	
				if(registryConfig.detailId != -1){
					configDataRow.set("CONFIG_DATA_ID", registryConfig.detailId);
				}
				configDataID 		= configDataRow.get("CONFIG_DATA_ID");

				if(registryConfig.type == REG_TYPE_IMPORT) 
				{
					if(registryConfig.fileLocationType == REG_HTTP) 
					{
						// HTTP imports use uploaded file ids; network share imports below use the
						// raw path strings.
						populateRegFileIds(registryConfig.regFileIds, dataObject, configDataID, REG_HTTP ,registryConfig.customerId);
					} 
					else if(registryConfig.fileLocationType == REG_NW_LOC) 
					{
						populateRegFiles(registryConfig.shareLocalFiles, dataObject, configDataID, REG_NW_LOC);
					}
					// 0L is passed as the third argument here, whereas populateConfigDetails
					// passes the collection id.
					if(registryConfig.credentialId != -1L && !registryConfig.credentialUUID.equals("--") && SingleConfigUtil.getInstance().isUsedCredentialActive(registryConfig.credentialId, registryConfig.credentialUUID,0L)) 
					{
						Long credential_id 	= registryConfig.credentialId;
						Row valueRow 				= new Row("RegistryConfigCredMapping");		// No I18N
						valueRow.set("CONFIG_DATA_ID", configDataID);								// No I18N
						valueRow.set("CREDENTIAL_ID", credential_id);							// No I18N
						valueRow.set("CREDENTIAL_UUID", registryConfig.credentialUUID);														// No I18N
						dataObject.addRow(valueRow);
					}
				} 
				else // Registry Type == Manual
				{
					// Key actions produce a RegCustomKeyConfig row only; value name, data type and
					// data are not stored for them.
					if(registryConfig.action == REG_ADD_KEY || registryConfig.action == REG_DELETE_KEY)
					{
						Row regCustomKeyRow = new Row("RegCustomKeyConfig");				// No I18N
						regCustomKeyRow.set("CONFIG_DATA_ID", configDataID);					// No I18N
						regCustomKeyRow.set("HEADER_KEY", registryConfig.headerKey);			// No I18N
						regCustomKeyRow.set("SUB_KEY", registryConfig.subKey);					// No I18N
						regCustomKeyRow.set("REG_ACTION", registryConfig.action);				// No I18N
						dataObject.addRow(regCustomKeyRow);
						if(registryConfig.credentialId != -1L && !registryConfig.credentialUUID.equals("--") && SingleConfigUtil.getInstance().isUsedCredentialActive(registryConfig.credentialId, registryConfig.credentialUUID,0L)) {
							Row credRow = new Row("CustomKeyCredMapping");		// No I18N
							// The key id is read from the row just added, so the credential
							// mapping refers to that key row.
							credRow.set("REG_CUSTOM_KEY_ID", regCustomKeyRow.get("REG_CUSTOM_KEY_ID"));						// No I18N
							credRow.set("CREDENTIAL_ID", registryConfig.credentialId);							// No I18N
							credRow.set("CREDENTIAL_UUID", registryConfig.credentialUUID);							// No I18N
							dataObject.addRow(credRow);
						}
					}
					else 
					{
						Row regCustomValueRow = new Row("RegCustomValueConfig");		// No I18N
						regCustomValueRow.set("CONFIG_DATA_ID", configDataID);			// No I18N
						regCustomValueRow.set("HEADER_KEY", registryConfig.headerKey);			// No I18N
						regCustomValueRow.set("SUB_KEY", registryConfig.subKey);							// No I18N
						regCustomValueRow.set("REG_ACTION", registryConfig.action);													// No I18N

						// An explicit empty name is stored as "--", the same placeholder
						// setConfigProps uses for a missing one; populateConfigDetails maps "--"
						// back to "".
						if(registryConfig.valueName.isEmpty())
						{
							registryConfig.valueName="--";
						}
						
						regCustomValueRow.set("KEY_NAME", registryConfig.valueName);							// No I18N
						regCustomValueRow.set("DATA_TYPE", registryConfig.dataType);													// No I18N
						// Overwrites the instance's valueData. For example, multiValueData
						// "a;b\nc^" becomes "a^;b;c^^" before it is stored.
						if(registryConfig.dataType == REG_MULTI_SZ)
						{
							registryConfig.valueData = RegistryConfig.escapeRegMultiSZ(registryConfig.mulValueData);
						}
						regCustomValueRow.set("VALUE_DATA", registryConfig.valueData);														// No I18N
						dataObject.addRow(regCustomValueRow);

						if(registryConfig.credentialId != -1L && !registryConfig.credentialUUID.equals("--") && SingleConfigUtil.getInstance().isUsedCredentialActive(registryConfig.credentialId, registryConfig.credentialUUID,0L)) {
							Row keyRow = new Row("CustomValueCredMapping");		// No I18N
							// Uses the id of the value row just added, in the same way as the key
							// mapping above.
							keyRow.set("REG_CUSTOM_VALUE_ID", regCustomValueRow.get("REG_CUSTOM_VALUE_ID"));						// No I18N
							keyRow.set("CREDENTIAL_ID", registryConfig.credentialId);							// No I18N
							keyRow.set("CREDENTIAL_UUID", registryConfig.credentialUUID);							// No I18N
							dataObject.addRow(keyRow);
						}
					}
				}
			}
			return dataObject;
		}
		catch(Exception ex) 
		{
			configActionlog.log(Level.SEVERE,"Caught exception while constructing DO for Windows Registry Config.",ex);
			throw new SyMException(1001,ex);
		}	
	}
	// Populate the Registry Config Import Files data into the DO including ConfigDataItem, RegConfigImportFile and ConfigDataItemDCFilesMapping tables
	private void populateRegFileIds(Long[] fileIds, DataObject dataObject, Object configDataID, int httpReq, Long customerId) throws DataAccessException, SyMException 
	{
		// For each id, adds three rows linked through the new ConfigDataItem's
		// CONFIG_DATA_ITEM_ID: ConfigDataItem, RegConfigImportFile and
		// ConfigDataItemDCFilesMapping. An empty array adds nothing, and any failure becomes
		// SyMException 1001.
		try {
			if (fileIds.length != 0) {
				for (long fileId : fileIds) {
					Object regDataItemId = null;

					Row regDataItemRow = getRegDataItemRow(configDataID);
					dataObject.addRow(regDataItemRow);

					regDataItemId = regDataItemRow.get("CONFIG_DATA_ITEM_ID");

					// getFileDetails returns null when its lookup throws; the getFirstValue call
					// then fails and ends in the catch below.
					DataObject fileObj = getFileDetails(fileId);
					// For HTTP imports FILE_LOCATION holds the DCFiles FILE_NAME, not a path; the
					// DCFiles link itself is kept in the mapping row.
					Row configImportRow = getRegConfigImportRow(regDataItemId, httpReq, (String) fileObj.getFirstValue("DCFiles", "FILE_NAME"));
					dataObject.addRow(configImportRow);
					Row configDataFileRow = new Row("ConfigDataItemDCFilesMapping");		//No i18N
					configDataFileRow.set("CONFIG_DATA_ITEM_ID",regDataItemId);	//No i18N
					configDataFileRow.set("FILE_ID",fileId);						//No i18N
					dataObject.addRow(configDataFileRow);
				}
			}
		}
		catch(Exception ex) 
		{
			configActionlog.log(Level.SEVERE,"Caught exception while constructing DO for Windows Registry Config.",ex);
			throw new SyMException(1001,ex);
		}	
	}
	// Populate the Registry Config Import Files data into the DO including RegConfigImportFile table
	private void populateRegFiles(ArrayList regFileNames, DataObject dataObject, Object configDataID, int httpReq) throws DataAccessException, SyMException
	{
		// Adds one ConfigDataItem and one RegConfigImportFile row per path, with no DCFiles
		// mapping. Entries must be Strings, and blank or whitespace-only entries are skipped.
		try 
		{
			Iterator shareFilesItr = regFileNames.iterator();
			while(shareFilesItr.hasNext()) 
			{
				String regFile = (String) shareFilesItr.next();
				if(!regFile.trim().equalsIgnoreCase("")) 
				{
					Object regDataItemId = null;

					Row regDataItemRow = getRegDataItemRow(configDataID);
					dataObject.addRow(regDataItemRow);

					regDataItemId = regDataItemRow.get("CONFIG_DATA_ITEM_ID");
					Row configImportRow = getRegConfigImportRow(regDataItemId, httpReq, regFile);
					dataObject.addRow(configImportRow);
				}
			}
		}
		catch(Exception ex) 
		{
			configActionlog.log(Level.SEVERE,"Caught exception while populating the Reg Config Import files DO for Registry Config.",ex);
			throw new SyMException(1001,ex);
		}
	}
	// Get the RegConfigImportFile row for the input regDataItemId, httpReq and regFile
	private Row getRegConfigImportRow(Object regDataItemId, int httpReq, String regFile) 
	{
		// HTTP_URL_OPTION receives REG_HTTP or REG_NW_LOC, and populateConfigDetails uses it to
		// tell the two kinds apart. The location is trimmed, so " \\srv\a.reg " is stored without
		// its spaces.
		Row regRow = new Row("RegConfigImportFile");							// No I18N
		regRow.set("CONFIG_DATA_ITEM_ID", regDataItemId);			// No I18N
		regRow.set("HTTP_URL_OPTION", httpReq);						// No I18N
		regRow.set("FILE_LOCATION", regFile.trim());					// No I18N
		return regRow;
	}
	// Get the Row for ConfigDataItem table with the input configDataId
	private Row getRegDataItemRow(Object configDataID) 
	{
		Row regDataItemRow = new Row("ConfigDataItem");						// No I18N
		regDataItemRow.set("CONFIG_DATA_ID", configDataID);			// No I18N
		// Every item gets EXECUTION_ORDER 0, whatever its position in the input list.
		regDataItemRow.set("EXECUTION_ORDER", 0);									// No I18N
		return regDataItemRow;
	}
	// Build the string with escape for sub value in REG_MULTI_SZ format of windows registry.
	private static String escapeRegMultiSZ(String value) 
	{
		// Escapes each line ('^' to "^^", then ';' to "^;") and joins the lines with ';'.
		// "a;b\nc^" gives "a^;b;c^^". A separator is added only once output exists, so an empty
		// leading line vanishes: "\nb" gives "b".
		String[] valueArray = value.split("\n");
		StringBuilder outValue = new StringBuilder();
		for(String s : valueArray) 
		{
			String subVal = s;
			subVal = subVal.replace("^", "^^");
			subVal = subVal.replace(";", "^;");
			if(!outValue.toString().equals(""))
			{
				outValue.append(";");
			}
			outValue.append(subVal);
		}
		return outValue.toString();
	}
	// Build the string without escape for sub value in REG_MULTI_SZ format of windows registry.
	private static String removeEscapeRegMultiSZ(String value) 
	{
		// Null or empty input gives "". Otherwise it splits at ';' characters that
		// SYMClientUtil.isEscapedAt reports unescaped (never at index 0), joins the parts with
		// newlines, then unescapes "^;" before "^^".
		if(value != null && ((value == null || value!="")))
		{
			String input = value;
			String output = "";
			char delimiter = ';';
			char escape = '^';
			int lastIndex = 0;
				for(int i=0;i<input.length();i++) 
				{
					if((input.charAt(i) == delimiter && i!=0 && !SYMClientUtil.isEscapedAt(input, i, escape)) || i==input.length()-1) 
					{
						if(!output.equals(""))
						{
							output = output + "\n";
						}

						// On the last character, i is pushed one past the end so that substring
						// includes that character and the loop stops. For "x;y", with the ';'
						// reported unescaped, the parts are "x" and "y", giving "x\ny".
						if(i==input.length()-1)
						{
							i++;
						}
						output = output + input.substring(lastIndex, i);
						lastIndex = i + 1;
					}
				}

			output = output.replace("^;", ";");
			output = output.replace("^^", "^");
			return output;
		}
		return "";
	}
	private String getRegFilesListFromDO(Iterator iterator) 
	{
		// Joins the FILE_LOCATION values with "$$$". Rows a.reg and b.reg give "a.reg$$$b.reg",
		// and no rows give "".
		String regFileNames = "";
		while(iterator.hasNext()) 
		{
			Row row = (Row) iterator.next();
			if(regFileNames.equals(""))
			{
				regFileNames = (String) row.get("FILE_LOCATION");
			}
			else
			{
				regFileNames = regFileNames + "$$$" + (String) row.get("FILE_LOCATION");
			}
		}
		return regFileNames;
	}
	private String getRegistryActionString(Integer regAction) 
	{
		// Inverse of the action parsing in setConfigProps; any code not listed maps to deleteKey,
		// and a null argument throws on unboxing.
		String regActionString = "";
		if(regAction.intValue() == RegistryConfig.REG_WRITE_VAL)
		{
			regActionString = "writeValue";
		}
		else if(regAction.intValue() == RegistryConfig.REG_DELETE_VAL)
		{
			regActionString = "deleteValue";
		}
		else if(regAction.intValue() == RegistryConfig.REG_ADD_KEY)
		{
			regActionString = "addKey";
		}
		else
		{
			regActionString = "deleteKey";
		}
		return regActionString;
	}
	private String getRegDataTypeString(Integer dataType) 
	{
		// Inverse of the data type parsing; the fallback branch returns regQword for any unmatched
		// code.
		String dataTypeString = "";
		if(dataType.intValue() == RegistryConfig.REG_SZ)
		{
			dataTypeString = "regSZ";
		}
		else if(dataType.intValue() == RegistryConfig.REG_BINARY)
		{
			dataTypeString = "regBinary";
		}
		else if(dataType.intValue() == RegistryConfig.REG_DWORD)
		{
			dataTypeString = "regDword";
		}
		else if(dataType.intValue() == RegistryConfig.REG_EXPAND_SZ)
		{
			dataTypeString = "regExpandSZ";
		}
		else if(dataType.intValue() == RegistryConfig.REG_MULTI_SZ)
		{
			dataTypeString = "regMultiSZ";
		}
		else
		{
			dataTypeString = "regQword";
		}
		return dataTypeString;
	}

	/**
	 * Returns one map per RegCustomKeyConfig row, then one per RegCustomValueConfig row, then at
	 * most one import map covering all RegConfigImportFile rows. configDO must hold a
	 * CfgDataToCollection row. Failures become SyMException 1001.
	 */
	@Override
	public ArrayList populateConfigDetails(DataObject configDO) throws SyMException {
		ArrayList configDetailsArray = new ArrayList();
		try {
			// The collection id is passed to each credential activity check below.
			Long collectionId = (Long) configDO.getRow("CfgDataToCollection").get("COLLECTION_ID");		//No I18N
			Iterator iterator 					= configDO.getRows("RegCustomKeyConfig");	// No I18N
			while(iterator.hasNext())
			{
				LinkedHashMap regConfigHash		= new LinkedHashMap();
				Row regCustKeyRow 				= (Row) iterator.next();
				Object keyId					= regCustKeyRow.get("REG_CUSTOM_KEY_ID");

				regConfigHash.put(RegistryConfig.REGISTRY_TYPE,"manual");
				regConfigHash.put(RegistryConfig.REGISTRY_HEADER_KEY, regCustKeyRow.get("HEADER_KEY"));
				regConfigHash.put(RegistryConfig.REGISTRY_SUB_KEY, regCustKeyRow.get("SUB_KEY"));
				Integer regAction = (Integer) regCustKeyRow.get("REG_ACTION");				// No I18N
				String regActionString = this.getRegistryActionString(regAction);
				regConfigHash.put(RegistryConfig.REGISTRY_ACTION, regActionString);

				// Each key row's credential is looked up by its own id, and is included only if it
				// is still active for the collection.
				Criteria criteria=new Criteria(Column.getColumn("CustomKeyCredMapping","REG_CUSTOM_KEY_ID"),keyId,QueryConstants.EQUAL);//No i18N
				Row regCredRow = configDO.getRow("CustomKeyCredMapping", criteria);
				if(regCredRow != null && SingleConfigUtil.getInstance().isUsedCredentialActive((Long) regCredRow.get("CREDENTIAL_ID"), (String) regCredRow.get("CREDENTIAL_UUID"),collectionId)){	//No I18N
					LinkedHashMap credDetails = getCredentialDetails((Long) regCredRow.get("CREDENTIAL_ID"), (String) regCredRow.get("CREDENTIAL_UUID"));	// No I18N
					regConfigHash.put("credentialDetails", credDetails);	// No I18N
				}
				configDetailsArray.add(regConfigHash);
			}
			iterator = configDO.getRows("RegCustomValueConfig");
			while(iterator.hasNext())
			{
				LinkedHashMap regConfigHash 	= new LinkedHashMap();
				Row regCustValRow 				= (Row) iterator.next();
				Object valueId					= regCustValRow.get("REG_CUSTOM_VALUE_ID");

				regConfigHash.put("registryType","manual");																// No I18N
				regConfigHash.put("headerKey", regCustValRow.get("HEADER_KEY"));							// No I18N
				regConfigHash.put("subKey", regCustValRow.get("SUB_KEY"));//No I18N	
				Integer regAction = (Integer) regCustValRow.get("REG_ACTION");				// No I18N
				String regActionString = this.getRegistryActionString(regAction);
				regConfigHash.put("action", regActionString);

				// Reverses the "--" placeholder written by getDataObject.
				String valueName = (String) regCustValRow.get("KEY_NAME");					// No I18N
				if(valueName != null && valueName.equals("--"))
				{
					valueName = "";
				}
				regConfigHash.put("valueName", valueName);															// No I18N
				String valueData = (String) regCustValRow.get("VALUE_DATA");				// No I18N

				if(valueData != null && valueData.equals("--"))
				{
					valueData = "";							
				}
				else if(valueData == null)
				{
					valueData = "";
				}
				// For regMultiSZ both forms are returned: multiValueData unescaped into lines, and
				// valueData still in its stored escaped form.
				int dataType = (Integer) regCustValRow.get("DATA_TYPE");					// No I18N
				if(dataType == REG_MULTI_SZ)
				{
					regConfigHash.put("multiValueData", RegistryConfig.removeEscapeRegMultiSZ(valueData));						// No I18N
				}

				String dataTypeString = this.getRegDataTypeString(dataType);
				regConfigHash.put("dataType", dataTypeString);
				regConfigHash.put("valueData", valueData);																// No I18N

				Criteria criteria=new Criteria(Column.getColumn("CustomValueCredMapping","REG_CUSTOM_VALUE_ID"),valueId,QueryConstants.EQUAL);//No i18N
				Row regCredRow = configDO.getRow("CustomValueCredMapping", criteria);
				if(regCredRow != null && SingleConfigUtil.getInstance().isUsedCredentialActive((Long) regCredRow.get("CREDENTIAL_ID"), (String) regCredRow.get("CREDENTIAL_UUID"),collectionId))	//No I18N
				{ 
					LinkedHashMap credDetails = this.getCredentialDetails((Long) regCredRow.get("CREDENTIAL_ID"), (String) regCredRow.get("CREDENTIAL_UUID"));	// No I18N
					regConfigHash.put("credentialDetails", credDetails);// No I18N
				}

				configDetailsArray.add(regConfigHash);
			}
			Boolean updateDo = false;
			if(configDO.containsTable("RegConfigImportFile") && configDO.size("RegConfigImportFile") > 0)				//No I18N
			{
				iterator = configDO.getRows("RegConfigImportFile");						// No I18N
						
				LinkedHashMap regConfigHash = new LinkedHashMap();
				// The import map carries detailId, so the id of the stored ConfigData can travel
				// with the map when it is sent back in.
				Long configDataID = (Long) configDO.getRow("CfgDataToCollection").get("CONFIG_DATA_ID");
				regConfigHash.put("detailId", configDataID);
				regConfigHash.put("registryType","import");		// No I18N

				int httpRequired = HTTP_REQ;
				ArrayList regFilesList = new ArrayList();
				ArrayList regFileNames = new ArrayList();

				while(iterator.hasNext())
				{
					Row configPropRow = (Row) iterator.next();
					// After the loop, the last row's option alone decides whether registryFiles or
					// registryShareFilePaths is put; fileLocationType is likewise overwritten by
					// each row.
					httpRequired = (Integer) configPropRow.get("HTTP_URL_OPTION");			// No I18N

					if(httpRequired == HTTP_REQ)
					{
						// 0 when the DataObject has no CollnToCustomerRel row; the path and file
						// registration below depend on that value.
						Long customerId = 0L;
						if(configDO.containsTable("CollnToCustomerRel")){
							customerId = (Long) configDO.getRow("CollnToCustomerRel").get("CUSTOMER_ID");
						}
						regConfigHash.put("fileLocationType", "http");						// No I18N

						Long confDataItemId = (Long) configPropRow.get("CONFIG_DATA_ITEM_ID");

						Criteria criteria=new Criteria(Column.getColumn("ConfigDataItemDCFilesMapping","CONFIG_DATA_ITEM_ID"),confDataItemId,QueryConstants.EQUAL);//No i18N
						Row fileMappingRow = configDO.getRow("ConfigDataItemDCFilesMapping", criteria);
						String fileLocation = configPropRow.get("FILE_LOCATION").toString();

						LinkedHashMap fileobj = new LinkedHashMap();
						// With no file mapping, a DCFiles record is created for the stored
						// location. With customer 42 the path is
						// clientDataDir/42/collections/name; in SAS mode the client data parent
						// directory prefix is stripped from it.
						if(fileMappingRow == null)
						{
							String regFullPath = DCMetaDataUtil.getInstance().getClientDataDir()+File.separator+"collections"+File.separator+fileLocation;
							if(customerId != 0L)
								regFullPath = DCMetaDataUtil.getInstance().getClientDataDir()+ File.separator +String.valueOf(customerId) + File.separator+"collections"+File.separator+fileLocation;

							if(CustomerInfoUtil.isSAS){
								regFullPath = regFullPath.replace(DCMetaDataUtil.getInstance().getClientDataParentDir()+File.separator, "");
							}
							String fileName = ApiFactory.getFileAccessAPI().getFileName(regFullPath);

							Long newfileId = 0L;
							// A null, -1 or 0 customer registers the file with a null customer id.
							if(customerId != null && customerId != -1L && customerId != 0L)
							{
								newfileId=dcFileAccess.addDCFile(fileName, regFullPath,customerId.longValue(),"Configurations");
							}
							else
							{
								newfileId=dcFileAccess.addDCFile(fileName, regFullPath,null,"Configurations");
							}
							fileobj.put(RegistryConfig.REGISTRY_FILE_IDS, newfileId);																// No I18N
							fileobj.put(RegistryConfig.REGISTRY_FILE_NAME, fileName);

							Row configDataItemFileRow = new Row("ConfigDataItemDCFilesMapping");		//No i18N
							configDataItemFileRow.set("CONFIG_DATA_ITEM_ID",confDataItemId);		//No i18N
							configDataItemFileRow.set("FILE_ID",newfileId);							//No i18N
							configDO.addRow(configDataItemFileRow);
							// Marks the DataObject for a single update after all rows are
							// processed.
							updateDo = true;
						}
						else
						{
							Long fileId = (Long) fileMappingRow.get("FILE_ID");
							String fileName = "";
							DataObject fileObj = getFileDetails(fileId);
							if(fileObj == null)
							{
								// A file whose details cannot be loaded is left out of
								// registryFiles entirely.
								continue;
							}
							fileName = (String) fileObj.getFirstValue("DCFiles", "FILE_NAME");
							fileobj.put(RegistryConfig.REGISTRY_FILE_IDS, fileId);																// No I18N
							fileobj.put(RegistryConfig.REGISTRY_FILE_NAME, fileName);
						}
						regFilesList.add(fileobj);
					}
					else
					{
						regConfigHash.put("fileLocationType" , "networkShare");															// No I18N

						String regFileName = (String) configPropRow.get("FILE_LOCATION");					// No I18N
						regFileNames.add(regFileName);
					}
				}
				if(updateDo)
				{
					// Persists the new mapping rows, so later reads find FILE_ID and do not
					// register the file again.
					SyMUtil.getPersistence().update(configDO);
				}
				if(httpRequired == HTTP_REQ)
				{
					regConfigHash.put("registryFiles", regFilesList);		// No I18N
				}
				else
				{
					regConfigHash.put("registryShareFilePaths", regFileNames);			// No I18N
				}

				if(configDO.containsTable("RegistryConfigCredMapping"))
				{
					// Only the first credential mapping row is considered for the import map.
					Row credRow = configDO.getFirstRow("RegistryConfigCredMapping");					// No I18N
					if(SingleConfigUtil.getInstance().isUsedCredentialActive((Long) credRow.get("CREDENTIAL_ID"), (String) credRow.get("CREDENTIAL_UUID"),collectionId))	//No I18N
					{
						LinkedHashMap credDetails = this.getCredentialDetails((Long) credRow.get("CREDENTIAL_ID"), (String) credRow.get("CREDENTIAL_UUID"));	// No I18N
						regConfigHash.put("credentialDetails", credDetails);															// No I18N							
					}
				}
				configDetailsArray.add(regConfigHash);
			}
			return configDetailsArray;
		}
		catch(Exception ex) 
		{
			configActionlog.log(Level.SEVERE,"Caught exception while populating config details for Windows Registry Config.",ex);
			throw new SyMException(1001,ex);
		}
	}

	/**
	 * <p> Get the Credential details from the Credential ID and Credential uuid
	 * @param credential_id - Long, credential ID
	 * @param credential_uuid - String, credential UUID
	 * @return LinkedHashMap - map containing corresponding credential details
	 */
	private LinkedHashMap getCredentialDetails(Long credential_id, String credential_uuid) {
		// Uses the same credentialID and credentialUUID keys that setConfigProps reads, plus
		// credentialName from CredentialDAOUtil.
		LinkedHashMap credDetails 	= new LinkedHashMap();
		credDetails.put("credentialID",credential_id);						// No I18N
		credDetails.put("credentialUUID",credential_uuid);					// No I18N
		CredentialDAOUtil credentialDAOUtil = new CredentialDAOUtil();
		credDetails.put("credentialName", credentialDAOUtil.getCredentialName(credential_id));
		return credDetails; 
	}
	private DataObject getFileDetails(Long fileId) 
	{
		DataObject dObj = null;
		try
		{
			// Any exception is logged as a warning and turned into a null return, which callers
			// must check.
			dObj = dcFileAccess.getFileDetailsDOWithoutCustomerID(fileId,"Configurations");
		}catch(Exception ex)
		{
			configActionlog.log(Level.WARNING,"Exception occurred while getDCFileDetails: \n",ex);
		}
		return dObj;
	}
	
	
}
