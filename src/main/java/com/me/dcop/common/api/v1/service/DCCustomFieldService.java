/*
 * Backs the custom field API. It stores and reads per-resource custom field values for customers,
 * computers and software, and keeps uploaded field files on disk under server.home in
 * customColumnFiles. It also imports customer field values from CSV: every row is read, the header
 * is mapped through getCustomerCSVHeaderIndex, each customer name is resolved to an ID from the
 * user's customer list, and the values are written with saveCustomerFieldDetails. File uploads
 * resolve a display column name to its DB column and copy the file once per selected resource
 * under customer, folder and column directories. They then update the column value and add an
 * event-log entry. Metadata queries join table, column, extension and user details to describe
 * each custom column.
 */
package com.me.dcop.common.api.v1.service;

import com.adventnet.db.persistence.metadata.DataTypeDefinition;
import com.adventnet.db.persistence.metadata.DataTypeManager;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.common.customcolumn.api.v1.service.CustomColumnCoreService;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.dcop.customcolumn.api.core.CustomResourceFinder;
import com.me.devicemanagement.framework.server.csv.UEMSCSVReader;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.webclient.common.FileUploadUtil;
import com.me.devicemanagement.onpremise.server.admin.CustomColumnHandler;
import com.me.devicemanagement.onpremise.server.util.CustomColumnUtil;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.ems.framework.common.api.utils.FileStreamingOutput;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.simple.JSONObject;

/**
 * Holds no instance state; the static logger is its only field, so instance methods behave the
 * same on any instance.
 */
public class DCCustomFieldService {

	private static Logger logger = Logger.getLogger(DCCustomFieldService.class.getName());

	
	/**
	 * @param headerRow depicts the first row from the CSV file
	 * @return will be the Hashtable with required headers and it's position, if headerRow is well-formatted, else a DCAPIException is thrown
	 */
	public static Hashtable<String, Integer> getCustomerCSVHeaderIndex(String[] headerRow) throws DCAPIException {

		// Maps each header cell to its column position; a header repeated later overwrites the
		// earlier index, and a null cell makes Hashtable.put throw NullPointerException.
		Hashtable<String, Integer> customerCSVHeader = new Hashtable<String, Integer>();

		// A null header row is rejected with a header-missing error rather than returning an empty
		// map.
		if (headerRow == null) {
			logger.log(Level.INFO, "Header Row is null,hence returning null");
			throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.IMPORT_HEADER_MISSING,"dc.inv.manualData.HEADER_ERROR_MSG", new String[]{});
		}
		for (int i = 0; i < headerRow.length; i++) {
			customerCSVHeader.put(headerRow[i], i);
		}
		// Only "Customer Name" is required, matched exactly; e.g. headers ["Customer
		// Name","Location"] give {Customer Name=0, Location=1}, while "customer name" is rejected.
		if (customerCSVHeader.containsKey("Customer Name")) {
			logger.log(Level.INFO, "Required fields are present in the header row");
		} else {
			logger.log(Level.SEVERE,"Required fields are not present in the header row,hence returning null ");
			throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.IMPORT_HEADER_MISSING,"dc.rest.api_import_header_missing", new String[]{});

		}
		return customerCSVHeader;
	}
        
        
	/**
	 * Upserts one customer's row in MspCustomerCustomFields. Null inputs return false without
	 * touching the database. A DataAccessException is rethrown as a plain Exception with a
	 * localized message, and any other failure is logged and reported as false.
	 */
	public static boolean saveCustomerFieldDetails(Long customerID, Hashtable custDetails) throws Exception {
		boolean success = false;
		if (customerID == null) 
		{
			logger.log(Level.INFO, "CustomerID obtained is null.  Returning false");
			return false;
		}
		if (custDetails == null) 
		{
			logger.log(Level.INFO, "CustomerID Details Hash obtained is null.  Returning false");
			return false;
		}

		try
		{
			Criteria criteria = new Criteria(Column.getColumn("MspCustomerCustomFields", "CUSTOMER_ID"),customerID, QueryConstants.EQUAL);
			DataObject dobj = SyMUtil.getPersistence().get("MspCustomerCustomFields", criteria);
			logger.log(Level.FINE, "Data Object Obtained : "+ dobj);
			Row row;
			// Only the first existing row for the customer is updated; when there is none, a new
			// row keyed by CUSTOMER_ID is created.
			if (!dobj.isEmpty() && dobj.containsTable("MspCustomerCustomFields")) 
			{
				logger.log(Level.INFO, "Already row exists for customer ID : "+ customerID + " going to update....");
				row = dobj.getFirstRow("MspCustomerCustomFields");
				logger.log(Level.FINE, "Row before updating.." + row);
				row = CustomColumnHandler.setValuesInExtnTableRow(row, custDetails);
				logger.log(Level.FINE, "Row after updating.." + row);
				dobj.updateRow(row);
			} 
			else 
			{
				logger.log(Level.INFO, "No rows available for customer ID : "+ customerID + " going to add new row....");
				row = new Row("MspCustomerCustomFields");
				row.set("CUSTOMER_ID", customerID);
				row = CustomColumnHandler.setValuesInExtnTableRow(row,custDetails);
				logger.log(Level.FINE, "going to add new row.." + row);
				dobj.addRow(row);
			}
			// Both branches only change the in-memory DataObject; this call writes the insert or
			// update back, and success is set only after it returns.
			SyMUtil.getPersistence().update(dobj);
			success = true;
		} 
		catch (DataAccessException ex) 
		{
			logger.log(Level.SEVERE, "Exception while setting customer details", ex);
			throw new Exception(I18N.getMsg("DBInsertionFailed"));
		} 
		catch (Exception ex) 
		{
			logger.log(Level.SEVERE, "Exception while setting customer details", ex);
		}
		return success;

	}

	/**
	 * Localizes the message key with its arguments and records an event under the current login
	 * name for the given customer; failures are logged and never reach the caller, so a completed
	 * change is not undone by a logging error.
	 */
	public static void addActionLogViewerForCustomColumn(Long customerID, int eventConstant, String actionLogMessage,String... msgArgs) {
		try
		{
			String logMessage = I18N.getMsg(actionLogMessage, msgArgs);
			DCEventLogUtil.getInstance().addEvent(eventConstant,ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), null, logMessage, true, customerID);
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE,"Exception occurred while adding action log viewer...",e);
		}
	}

	/**
	 * Used for Uploading the Custom Column File to Disk
	 * @param uploadDetails is the Map as shown below
	 *                       Cases for tableName - 
	 *                           TBL_Computer - ManagedComputerCustomFields
	 *                           TBL_Software - SoftwareCustomFields
	 *                           TBL_CustomerDetail - MspCustomerCustomFields
	 *        Sample Input - {selectedResources=3, fileName=TestFile.pdf, tableName=MspCustomerCustomFields}
	 */
	public static void saveUploadedFile(Map<String, String> uploadDetails, File uploadedFile, Long customerID, String dbColumnName, boolean move) throws DCAPIException
	{
		// tableName chooses both the folder name and the resource-ID column name through
		// CustomResourceFinder.
		String tableName = uploadDetails.get("tableName");
		String parentFolder = CustomResourceFinder.getFolderName(tableName);
		String selectedResource = uploadDetails.get("selectedResources");
		String fileName = uploadDetails.get("fileName");
		String resourceName = CustomResourceFinder.getColumnName(tableName);
		
		// selectedResources is a comma-separated list of IDs; only the first one decides which
		// customer owns the upload.
		String[] selectedResourceArray = selectedResource.split(",");
		
		try
		{
			Long customerIDFromDB = CustomColumnCoreService.getCustomerIDForCustomField(tableName, Long.valueOf(selectedResourceArray[0]));
			// A null customerID skips the ownership comparison. With customerID 5 and a first
			// resource belonging to customer 5 the upload proceeds; with 6 it ends in a mismatch
			// error.
			if((customerID == null || customerIDFromDB.equals(customerID)) && dbColumnName != null)
			{
				// The folder is per customer, table folder and DB column, e.g.
				// .../customColumnFiles/5/<folder>/COL_2, and one file per resource goes inside
				// it.
				String filePath = System.getProperty("server.home") + File.separator + "webapps"
						+ File.separator + "DesktopCentral" + File.separator	+ "customColumnFiles" + File.separator + customerIDFromDB + File.separator + parentFolder + File.separator + dbColumnName;
				
				// Canonical paths resolve ".." parts before the comparison, so a column name that
				// climbs out of customColumnFiles fails with IOException, which the catch below
				// turns into an upload-failure error.
				if(!new File(filePath).getCanonicalPath().startsWith(new File(System.getProperty("server.home")+ File.separator + "webapps"+ File.separator + "DesktopCentral" + File.separator	+ "customColumnFiles").getCanonicalPath())){
                    throw new IOException("Filepath is outside of the target dir: " + filePath);
                }
				
				// Built before the copy loop, so customColumnValue keeps the uploaded display file
				// name even though fileName is reused for resource IDs below.
				JSONObject modifyCustomColumnJObj = new JSONObject();
				modifyCustomColumnJObj.put("resourceName", resourceName);
				modifyCustomColumnJObj.put("selectedResources", selectedResource.split(","));
				modifyCustomColumnJObj.put("columnName", dbColumnName);
				modifyCustomColumnJObj.put("tableName", tableName);
				modifyCustomColumnJObj.put("customColumnValue", fileName);
				modifyCustomColumnJObj.put("filePath", filePath);
				modifyCustomColumnJObj.put("IsInputFormatAsFileType", uploadDetails.get("IsInputFormatAsFileType"));

				// Each resource's file is stored under its resource ID
				for(String resource : selectedResourceArray)
				{
					fileName = resource;
					// The resource ID that becomes the stored file name is checked by
					// FileUploadUtil before any file is written.
					if (FileUploadUtil.hasVulnerabilityInFileName(fileName)) {
						logger.log(Level.SEVERE, "Contains vulnerability in fileName: {0} ", fileName);
						throw new Exception("Contains vulnerability in file name");
					}
					File targetFolder = new File(filePath);
					if(!targetFolder.exists()){
						targetFolder.mkdirs();
					}
					File targetFile = new File(filePath + File.separator + fileName);
					if(!targetFile.getCanonicalPath().startsWith(new File(System.getProperty("server.home")).getCanonicalPath())){
						throw new IOException("Filepath is outside of the target dir: " + filePath);
					}
					// Files.copy without REPLACE_EXISTING throws if the target exists, so an
					// earlier file for this resource is removed first.
					if (targetFile.exists()) {
						targetFile.delete();
					}
					// With selectedResources "3,7" the same upload is copied to .../COL_2/3 and
					// .../COL_2/7.
					Files.copy(Paths.get(uploadedFile.getAbsolutePath()), Paths.get(filePath + File.separator + fileName));
				}
				// Each resource gets its own copy, so a move takes the upload away only after the last one.
				if (move) {
					Files.delete(Paths.get(uploadedFile.getAbsolutePath()));
				}
				
				// The column value is written only after every copy succeeded; if a copy fails,
				// the database is not updated, though earlier copies stay on disk.
				CustomColumnHandler.modifyCustomColumnValue(modifyCustomColumnJObj);
				
				// Logged against the owning customer read from the database, not the
				// caller-supplied ID, which may be null.
				addActionLogViewerForCustomColumn(customerIDFromDB, 2205,"dc.customcolumn.modifyCustomColValueSuccess", dbColumnName);
			}
			else
			{
				// A missing column is reported ahead of an ownership mismatch, since dbColumnName
				// is tested first.
				String errorMsg = dbColumnName == null ? "dc.rest.api_customField_column_not_found" : "dc.rest.api_customer_id_mismatch";
				Long errorCode = dbColumnName == null ? DCAPIErrorCodes.CUSTOM_FIELD_NOT_FOUND : DCAPIErrorCodes.CUSTOMER_RESOURCE_MISMATCH;
				throw new DCAPIException(Response.Status.BAD_REQUEST, errorCode,errorMsg, new String[]{});
			}
		} 
		catch (Exception ex)
		{
			// API errors keep their own status and code; every other failure, including the path
			// checks and rejected names, becomes a generic upload failure.
			if(ex instanceof DCAPIException){
				throw (DCAPIException)ex;
			}
			logger.log(Level.SEVERE, "Exception while uploading Custom Column File", ex);
			throw new DCAPIException(DCAPIErrorCodes.FILE_UPLOAD_FAILED,"dc.rest.api_customField_upload_failure", new String[]{});
		}
	}
	
	/**
	 * Translates the display column name in uploadDetails to its DB column and uploads with move
	 * set, so the temporary file is deleted after being copied to every resource. An unknown
	 * display name gives a null column, which the static method reports as CUSTOM_FIELD_NOT_FOUND.
	 */
	public void saveUploadedFile(Map<String, String> uploadDetails, File uploadedFile, Long customerID) throws DCAPIException
	{
		String tableName = uploadDetails.get("tableName");
		String columnDisplayName = uploadDetails.get("columnName");
		String dbColumnName = DBUtil.getColumnNameForDisplayColumn(tableName, columnDisplayName);
		saveUploadedFile(uploadDetails, uploadedFile, customerID, dbColumnName, true);
	}
	

	/**
	 * Reads the stored display file name for one resource; ManagedComputerCustomFields is keyed by
	 * RESOURCE_ID and every other table by SOFTWARE_ID. A missing row raises
	 * RESOURCE_NOT_AVAILABLE, other failures become an internal error carrying the message, and an
	 * empty column returns null.
	 */
	public String getFileNameForCustomField(String columnName, String tableName, Long resourceID) throws DCAPIException{
		String dbColumnName = DBUtil.getColumnNameForDisplayColumn(tableName, columnName);
		String criteriaColumn = tableName.equalsIgnoreCase("ManagedComputerCustomFields")?"RESOURCE_ID":"SOFTWARE_ID";
		try{
			Row row = DBUtil.getRowFromDB(tableName, criteriaColumn, resourceID);
			if(row == null){
				throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.RESOURCE_NOT_AVAILABLE,"dc.rest.api_customField_not_found", new String[]{});
			}
			String columnValue = (String) row.get(dbColumnName);
			return columnValue;
		}
		catch(DCAPIException ex){
			throw ex;
		}
		catch(Exception ex){
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,"dc.rest.api_internal_error_occured", new String[]{ex.getMessage()});
		}
	}
	
	/**
	 * Pairs the stored display file name with the on-disk file of a computer or software field;
	 * any table other than ManagedComputerCustomFields uses the Software folder. The file's
	 * existence is not checked here, so callers must check it before streaming.
	 */
	public static AbstractMap.SimpleEntry<String, File> getCustomFieldFile(String columnName, String tableName, Long resourceID, Long customerID) throws DCAPIException{
		String parentFolder = tableName.equalsIgnoreCase("ManagedComputerCustomFields")?"Computer":"Software";
		String dbColumnName = DBUtil.getColumnNameForDisplayColumn(tableName, columnName);
		String fileName = CustomColumnCoreService.getCustomFieldFileName(dbColumnName, tableName, resourceID);
		String filePath =  System.getProperty("server.home") + File.separator + "webapps"
				+ File.separator + "DesktopCentral" + File.separator	+ "customColumnFiles" + File.separator + customerID + File.separator + parentFolder + File.separator + dbColumnName + File.separator + resourceID;

		return new AbstractMap.SimpleEntry<String, File>(fileName, new File(filePath));
	}

	/**
	 * Builds one Hashtable per custom column of tableName, excluding columnName, combining column
	 * metadata with the row for primaryID. On any exception the error is logged and the entries
	 * built so far are returned.
	 */
	public ArrayList getCustomFields(String tableName, String columnName, Long primaryID) {
		ArrayList customFields = new ArrayList();
		try {
			// Maps extended data type names to localized labels; an unknown type is shown as its
			// raw name and a missing one as "--".
			Hashtable inputFormat = new Hashtable();
			inputFormat.put("CHAR",I18N.getMsg("dc.customColumn.dataType_CHAR"));
			inputFormat.put("INTEGER", I18N.getMsg("dc.customColumn.dataType_INT"));
			inputFormat.put("BOOLEAN", I18N.getMsg("dc.customColumn.dataType_BOOLEAN"));
			inputFormat.put("FILE", I18N.getMsg("dc.customColumn.dataType_File"));

			JSONArray customFieldsMetaData = getCustomFieldsMetaData(tableName, columnName);
			Row customFieldRow = getCustomFieldRow(tableName, columnName, primaryID);
			for (int i = 0; i < customFieldsMetaData.length(); i++) {
				org.json.JSONObject customField = (org.json.JSONObject) customFieldsMetaData.get(i);
				Hashtable hashtable = new Hashtable();
				String extendedDatatype=customField.has("extendedDataType")?customField.get("extendedDataType").toString():"--";
				hashtable.put("displayName", customField.get("displayName"));
				// Uses the resource's stored value when the row exists and the column is non-null,
				// otherwise the column's default value, which is "--" when none is defined.
				hashtable.put("value", customFieldRow!=null ? (customFieldRow.get((String)  customField.get("columnName") ) == null?customField.get("defaultValue"):customFieldRow.get((String)  customField.get("columnName") )):customField.get("defaultValue"));
				hashtable.put("dataType", customField.get("dataType"));
				hashtable.put("description", customField.get("description"));
				hashtable.put("defaultValue", customField.get("defaultValue"));
				hashtable.put("maxAllowedSize", customField.get("maxAllowedSize"));
				hashtable.put("columnName", customField.get("columnName"));
				hashtable.put("extendedDataType", extendedDatatype);
				hashtable.put("isPIIColumn", customField.has("isPIIColumn")?customField.get("isPIIColumn"):"--");
				hashtable.put("addedBy", customField.has("addedBy")?customField.get("addedBy"):"--");
				hashtable.put("inputFormat", inputFormat.containsKey(extendedDatatype) ? inputFormat.get(extendedDatatype) : extendedDatatype);
				customFields.add(hashtable);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception while getting custom fields for the given resource ",e);
		}
		return customFields;
	}

	/**
	 * Returns the first row whose columnName equals primaryID, or null when none exists or the
	 * read fails.
	 */
	private Row getCustomFieldRow(String tableName, String columnName, Long primaryID) {
		Row row =null;
		try {
			DataObject dataObject = DataAccess.get(tableName,new Criteria(Column.getColumn(tableName, columnName), primaryID, QueryConstants.EQUAL));
			if(dataObject!=null && !dataObject.isEmpty())
			{
				row = dataObject.getRow(tableName);
			}
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE,"Exception while getting custom field row for the given resource ",e);
		}
		return row;
	}

	/**
	 * Describes every column of tableName except columnName, which getCustomFields passes as the
	 * key column. ColumnDetailsExtn and AaaUser are left joins, so columns without extension data
	 * or a known creator still appear, only without extendedDataType, isPIIColumn or addedBy.
	 * Failures are logged and yield whatever was collected.
	 */
	public JSONArray getCustomFieldsMetaData(String tableName, String columnName)
	{
		JSONArray customFieldsMetaData = new JSONArray();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("TableDetails"));
		selectQuery.addJoin(new Join("TableDetails", "ColumnDetails", new String[]{"TABLE_ID"}, new String[]{"TABLE_ID"}, Join.INNER_JOIN));
		selectQuery.addJoin(new Join("ColumnDetails", "ColumnDetailsExtn", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ColumnDetailsExtn", "AaaUser", new String[]{"ADDED_BY"},new String[]{"USER_ID"}, Join.LEFT_JOIN));
		// Selects all columns of every joined table so the extension and user rows can be looked
		// up from the same DataObject below.
		selectQuery.addSelectColumn(new Column(null, "*"));
		Criteria criteria = new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), tableName, QueryConstants.EQUAL,Boolean.FALSE.booleanValue());
		criteria = criteria.and(new Criteria(Column.getColumn("ColumnDetails", "COLUMN_NAME"), columnName, QueryConstants.NOT_EQUAL, Boolean.FALSE.booleanValue()));
		selectQuery.setCriteria(criteria);
		try
		{
			DataObject dataObject = DataAccess.get(selectQuery);
			if(dataObject!=null && !dataObject.isEmpty()){
				Iterator iterator = dataObject.getRows("ColumnDetails");
				while(iterator.hasNext())
				{
					Row columnRow = (Row) iterator.next();
					org.json.JSONObject jsonObject = new org.json.JSONObject();
					jsonObject.put("columnName", columnRow.get("COLUMN_NAME"));
					jsonObject.put("dataType", columnRow.get("DATA_TYPE"));
					jsonObject.put("description",
							columnRow.get("COLUMN_DESC")==null ? "--" : columnRow.get("COLUMN_DESC"));
					jsonObject.put("defaultValue", columnRow.get("DEFAULT_VALUE")==null ?"--": columnRow.get("DEFAULT_VALUE"));
					jsonObject.put("maxAllowedSize", columnRow.get("MAX_SIZE"));
					jsonObject.put("displayName", columnRow.get("DISPLAY_NAME"));
					// Finds this column's extension row by COLUMN_ID inside the fetched result
					// instead of issuing another query.
					Row columnDetailsExtn = dataObject.getRow("ColumnDetailsExtn",new Criteria(Column.getColumn("ColumnDetailsExtn", "COLUMN_ID"), columnRow.get("COLUMN_ID"), QueryConstants.EQUAL));
					if(columnDetailsExtn!=null)
					{
						jsonObject.put("extendedDataType", columnDetailsExtn.get("EXTENDED_DATA_TYPE_NAME"));
						jsonObject.put("isPIIColumn", columnDetailsExtn.get("IS_PII"));
						Row loginRow = dataObject.getRow("AaaUser",new Criteria(Column.getColumn("AaaUser", "USER_ID"), columnDetailsExtn.get("ADDED_BY"), QueryConstants.EQUAL));
						if(loginRow!=null)
						{
							// addedBy holds the creator's first name, not the user ID.
							jsonObject.put("addedBy", loginRow.get("FIRST_NAME"));
						}
					}
					customFieldsMetaData.put(jsonObject);
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception while getting custom field meta information for the given resource/customer ",e);
		}

		return customFieldsMetaData;
	}

	public static FileStreamingOutput getFileStreamingOutput(File file) {
		return new FileStreamingOutput(file);
	}

	/**
	 * Clears one custom field for a resource: deletes its stored file first, then nulls the
	 * column. The returned map always holds status and statusMessage; any exception is logged and
	 * reported as "failure", and one thrown after the file step leaves the file gone while the
	 * column keeps its value.
	 */
	public Hashtable deleteCustomFieldValue(Long resourceID, Long customerID, String columnDisplayName,String tableName) {
		Hashtable hashtable = new Hashtable();
		String status="Success";
		String statusMessage = "Successfully removed the value for given custom field.";
		try{
			String dbColumnName = DBUtil.getColumnNameForDisplayColumn(tableName, columnDisplayName);
			String filePath =  System.getProperty("server.home") + File.separator + "webapps"
					+ File.separator + "DesktopCentral" + File.separator	+ "customColumnFiles" + File.separator
					+  customerID + File.separator
					+ CustomResourceFinder.getFolderName(tableName) + File.separator + dbColumnName + File.separator + resourceID;
			ApiFactoryProvider.getFileAccessAPI().deleteFile(filePath);

			DataObject dataObject = DataAccess.get(tableName,new Criteria(Column.getColumn(tableName,CustomResourceFinder.getColumnName(tableName)) ,resourceID , QueryConstants.EQUAL));
			// No matching row means there is nothing to clear, which still reports success.
			if(dataObject!=null && !dataObject.isEmpty())
			{
				Row row= dataObject.getRow(tableName);
				row.set(dbColumnName,null);
				dataObject.updateRow(row);
				DataAccess.update(dataObject);
			}
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"Exception while removing the file from disk ",e);
			status ="failure";
			statusMessage = "unable to remove the value from custom field.";
		}
		hashtable.put("status",status);
		hashtable.put("statusMessage",statusMessage);
		return hashtable;
	}

	/**
	 * Returns the allowed-value list of the named user-defined data type as defined in
	 * DataTypeManager.
	 */
	public List getAllowedVauesOfUDT(String columnDatatype) {
		DataTypeDefinition dt = DataTypeManager.getDataTypeDefinition(columnDatatype);
		List allowedValues = dt.getAllowedValues().getValueList();
		return allowedValues;
	}

	/**
	 * Returns preDefinedDatatypes with the four localized built-in labels and customDataTypes with
	 * the DATATYPE of each CustomDataType row. The lookups sit in separate try blocks so one
	 * failing does not lose the other, and customDataTypes is absent rather than empty when the
	 * table has no rows.
	 */
	public Hashtable getAvailableDataTypes(){
		Hashtable hashtable = new Hashtable();
		ArrayList predefinedtypes = new ArrayList();
		try{
			predefinedtypes.add(I18N.getMsg("dc.customColumn.dataType_CHAR"));
			predefinedtypes.add(I18N.getMsg("dc.customColumn.dataType_INT"));
			predefinedtypes.add(I18N.getMsg("dc.customColumn.dataType_BOOLEAN"));
			predefinedtypes.add(I18N.getMsg("dc.customColumn.dataType_File"));
			hashtable.put("preDefinedDatatypes",predefinedtypes);
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"Exception while getting predefined data types ",e);
		}

		try {
			ArrayList customDataTypes = new ArrayList();
			SelectQuery selectQuery = new SelectQueryImpl(new Table("CustomDataType"));
			selectQuery.addSelectColumn(new Column( null, "*"));
			DataObject dataObject = DataAccess.get(selectQuery);
			if (!dataObject.isEmpty()) {
				Iterator iterator = dataObject.getRows("CustomDataType");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					customDataTypes.add(row.get("DATATYPE"));
				}
				hashtable.put("customDataTypes", customDataTypes);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error occured in  getdataTypes  method", e);
		}
		return hashtable;
	}

	/**
	 * Handles one file-type cell of an import row, returning true when the column is not a file
	 * column or the cell was handled, and false when its file value is rejected. An empty cell or
	 * "--" removes the stored file, a value with a path separator names a file on the server, and
	 * any other value must reference another resource's stored file. tempFileNames caches
	 * looked-up display names across calls, and on success values[index] is replaced with the
	 * display file name.
	 */
	private static boolean handleFileTypeColumn(List<String> fileTypeCustomColumns, String tableName, String columnName, Long resource, Long customerID, String parentFolder, HashMap<String, String> tempFileNames, String[] values, int index, DCUser dcUser) throws Exception {
		if (fileTypeCustomColumns.contains(columnName)) {
			String data = values[index];
			if(data ==null){
				return false;
			}
			else if (data.length() == 0 || data.equals("--")) {
				// Points at this resource's stored file for the column, which is checked to stay
				// inside customColumnFiles before it is deleted.
				File file = new File(System.getProperty("server.home") + File.separator + "webapps" + File.separator + "DesktopCentral" + File.separator + "customColumnFiles" + File.separator + customerID + File.separator + parentFolder + File.separator + columnName + File.separator + resource);
				if(!file.getCanonicalPath().startsWith(new File(System.getProperty("server.home") + File.separator + "webapps" + File.separator + "DesktopCentral" + File.separator + "customColumnFiles").getCanonicalPath())){
                    throw new IOException("Filepath is outside of the target dir: " + file.getPath());
                }
				if (file.exists()) {
					file.delete();
				}
				return true;
			} else {
				File uploadFile;
				String fileName = "";

				boolean isAbsolute = (data.contains("/")|| data.contains("\\"));
				if(isAbsolute){
					uploadFile = new File(data);
					fileName = uploadFile.getName();
				}
				else {
					// Value refers to another resource's file as RESOURCE_ID-COLUMN_NAME
					String[] strArray = data.split("-");
					// "12-COL_3" splits into exactly two parts; a value with no dash or with
					// several dashes is rejected.
					if(strArray.length !=2){
						return false;
					}
					else if(!(strArray[0].equals(String.valueOf(resource)) && strArray[1].equals(columnName))){

						// A reference to this same resource and column was rejected above; here
						// the display name comes from the cache or is looked up once and cached.
						if(tempFileNames.containsKey(data)){
							fileName = tempFileNames.get(data);
						}
						else {
							try {
								fileName = CustomColumnCoreService.getCustomFieldFileName(strArray[1], tableName, Long.parseLong(strArray[0]));
								tempFileNames.put(data, fileName);
							} catch (Exception ex) {
								logger.log(Level.INFO, "Exception while getting fileName(May be File Not there in server) : " + strArray[0] + "-" + strArray[1]);
								ex.printStackTrace();
								return false;
							}
						}

						//validating customerID from Secondary column
						if(tableName.equalsIgnoreCase("MspCustomerCustomFields")) {
							//String customerID is taken from First Element of strArray
							try {

								// For customer fields the first part is a customer ID, so the
								// caller must be allowed to access that customer before its file
								// is copied.
								new CustomColumnCoreService().validateCustomer(strArray[0], dcUser);
							}catch (Exception e){
								logger.log(Level.INFO, "Access denied - You are not allowed to access the requested resource: " + strArray[0]);
								e.printStackTrace();
								return false;
							}
						}

						// The customer folder is the referenced customer for customer fields and
						// the importing customer otherwise; e.g. "12-COL_3" on a computer table
						// for customer 5 reads .../customColumnFiles/5/<folder>/COL_3/12.
						String sourceFilePath = System.getProperty("server.home") + File.separator + "webapps" + File.separator + "DesktopCentral" + File.separator + "customColumnFiles" + File.separator + (tableName.equalsIgnoreCase("MspCustomerCustomFields")?strArray[0]:customerID) + File.separator + parentFolder + File.separator + strArray[1] + File.separator + strArray[0];
						uploadFile = new File(sourceFilePath);
					}
					else
					{
						return false;
					}
				}

				// Only existing regular files of at most 1000000 bytes are accepted.
				if(!uploadFile.exists() || !uploadFile.isFile() ||  uploadFile.length() > 1000000L){
					return false;
				}

				Map<String, String> uploadDetails = new HashMap<>();
				uploadDetails.put("tableName",tableName); //No I18N
				uploadDetails.put("selectedResources",String.valueOf(resource)); //No I18N
				uploadDetails.put("fileName",fileName); //No I18N
				uploadDetails.put("IsInputFormatAsFileType","true");

				// move is false so the source, which may be another resource's stored file, stays
				// in place.
				saveUploadedFile(uploadDetails, uploadFile, customerID, columnName, false);

				values[index] = fileName;
				return true;

			}
		}
		return true;
	}

	/**
	 * Imports customer custom field values from a CSV whose header must include "Customer Name";
	 * each later row is matched to a customer visible to userID and written with
	 * saveCustomerFieldDetails. The result's status is a localized imported-of-total message, and
	 * when any row failed, importFails adds counts and a CSV of failed rows under the header.
	 * Blank files and bad headers raise BAD_REQUEST, read errors INSUFFICIENT_DATA, and other
	 * failures an internal error.
	 */
	public static Map saveCustomerFieldDetails(File csvFile, Long userID,DCUser dcUser) throws DCAPIException {
		try (FileReader fileReader = new FileReader(csvFile);BufferedReader bufferedReader = new BufferedReader(fileReader)){
			/* Format should like this
				"Customer Name","Location","address","domain","usr"
			 */
			UEMSCSVReader csvReader = new UEMSCSVReader(bufferedReader);
			List listOfValues = csvReader.readAll();
			StringBuilder importFailedRows = new StringBuilder();

			int count = 0;
			int importedCustomerCount = 0;
			// A file with no rows at all is rejected as a blank CSV before the header is examined.
			if (listOfValues == null || listOfValues.isEmpty()) {
				logger.log(Level.INFO, "List is empty. Returning false.");
				throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.BLANK_CSV,"dc.rest.api_blank_csv", new String[]{});
			}

			String[] firstRow = (String[]) listOfValues.get(0);
			Hashtable<String, Integer> indexHash;

			try {
				indexHash = getCustomerCSVHeaderIndex(firstRow);
			} catch (DCAPIException headerError) {
				logger.log(Level.INFO, "The CSV file was not in recommended format.  The header values are not present or is not as recommended");
				for (int i = 0; i < firstRow.length; i++) {
					logger.log(Level.INFO, "First Row Value (" + i + ") : "+ firstRow[i]);
				}
				throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.IMPORT_HEADER_MISSING,"dc.inv.manualData.HEADER_ERROR_MSG", new String[]{});
			}

			String tableName = "MspCustomerCustomFields";
			List columnList = CustomColumnHandler.getColumnsOfTable(tableName);
			HashMap<String, String> columnDisplayName = DBUtil.getDisplayNameForColumns(tableName, columnList);
			// File-type columns are listed so their cells are left out of the saved values below.
			List<String> fileTypeCustomColumns = CustomColumnUtil.getFileDataTypeColumnNames(tableName);
			// Position of the customer name, fixed by the header and used for every row.
			int CustomerNameIndex = indexHash.get("Customer Name");
			// Only customers returned for this user can be matched, so rows naming any other
			// customer fail as incorrect.
			ArrayList customerList = CustomerInfoUtil.getInstance().getCustomersForUser(userID);
			Iterator iterator = listOfValues.iterator();


			while (iterator.hasNext()) {
				if (count == 0) {
					// First row is header
					iterator.next();
					count++;
					continue;
				}

				String[] values = (String[]) iterator.next();
				String customerName = null;
				int length = values.length;

				// Empty rows are skipped without being counted as imported or recorded among the
				// failed rows.
				if(length == 0){
					continue;
				}
				// A row too short to reach the name column leaves customerName null; a blank name
				// is not null and fails in the ID lookup instead.
				if(length > CustomerNameIndex){
					customerName = values[CustomerNameIndex].trim();
				}

				if (customerName == null) {
					logger.log(Level.INFO,"Customer Name is null. Cant add the details.  Proceeding to the next record");
					StringBuilder failureStatus = new StringBuilder();
					failureStatus.append(String.join(",",values));
					failureStatus.append(" \n\t - ");
					failureStatus.append(I18N.getMsg("dc.customColumn.import.customer.mandatory_fields.empty"));
					failureStatus.append("\n");
					importFailedRows.append(failureStatus);
					continue;
				}

				// Matched by exact name against the user's customers; the first match wins.
				Long customerID = getCustomerID(customerName, customerList);
				if (customerID == null) {
					logger.log(Level.INFO,"Couldn't get Customer ID of Customer:{0}. Can't add the details.  Proceeding to the next record",customerName);
					StringBuilder failureStatus = new StringBuilder();
					failureStatus.append(String.join(",",values));
					failureStatus.append(" \n\t - ");
					failureStatus.append(I18N.getMsg("dc.customColumn.import.customer.mandatory_fields.incorrect"));
					failureStatus.append("\n");
					importFailedRows.append(failureStatus);
					continue;
				}

				Hashtable custDetailHash = new Hashtable();

				// Header keys are display names; store values against the DB column names, skipping file type columns
				for (String key:indexHash.keySet()){
					if (key.equalsIgnoreCase("Customer Name")){
						continue;
					}
					int index = indexHash.get(key);
					// Cells past the row's end are skipped, so short rows only set the columns
					// they reach, and header names that map to no column of the table are ignored.
					if(length >index) {
						String columnName = columnDisplayName.get(key);
						if (columnList.contains(columnName) && !fileTypeCustomColumns.contains(columnName)) {
							custDetailHash.put(columnName, values[index]);
						}
					}
				}

				try {
					// A false result and an exception are both recorded as an internal error for
					// this row, and the loop continues with the next row.
					boolean added = saveCustomerFieldDetails(customerID,custDetailHash);
					if (added) {
						importedCustomerCount++;
					} else {
						StringBuilder failureStatus = new StringBuilder();
						failureStatus.append(String.join(",",values));
						failureStatus.append(" \n\t - ");
						failureStatus.append(I18N.getMsg("dc.customColumn.import.internal_error"));
						failureStatus.append("\n");
						importFailedRows.append(failureStatus);
					}
				} catch (Exception e) {
					logger.log(Level.INFO,"Exception while import Custom Column Row : ", e);
					e.printStackTrace();
					StringBuilder failureStatus = new StringBuilder();
					failureStatus.append(String.join(",",values));
					failureStatus.append(" \n\t - ");
					failureStatus.append(I18N.getMsg("dc.customColumn.import.internal_error"));
					failureStatus.append("\n");
					importFailedRows.append(failureStatus);
				}

			}
				// The total excludes the header, so a header plus 4 rows of which 3 import reports
				// 3 of 4.
				String statusMessage = I18N.getMsg("dc.rest.api_customField_import_status",new Object[]{importedCustomerCount,listOfValues.size()-1});
				Map responseMap = new HashMap();
				responseMap.put("status",statusMessage);
				if(importFailedRows.length()>0) {
					String headerRowStr = String.join(",", firstRow).concat("\n");
					importFailedRows.insert(0,headerRowStr);
					Map failResponseMap = new HashMap();
					failResponseMap.put("importTotalCount",listOfValues.size()-1);
					failResponseMap.put("importSuccessCount",importedCustomerCount);
					// Every data row not imported counts as a failure, skipped empty rows
					// included; with 4 rows and 3 imported this gives 1.
					failResponseMap.put("importFailureCount",listOfValues.size() - importedCustomerCount - 1);
					failResponseMap.put("importFailureContent",importFailedRows.toString());
					responseMap.put("importFails",failResponseMap);
				}
				return responseMap;
		} catch (DCAPIException e) {
			logger.log(Level.INFO,"DCAPIException while import Software Custom Columns : ", e);
			throw e;
		} catch (IOException ex) {
			logger.log(Level.INFO, "IOException while import Software Custom Columns : ", ex);
			throw new DCAPIException(ex,DCAPIErrorCodes.INSUFFICIENT_DATA, "dc.mdm.db.agent.location.error_msg.internal_error" ,new String[]{});
		} 
		catch (Exception ex) {
			logger.log(Level.INFO, "Exception while import Customer Custom Columns : ", ex);
			ex.printStackTrace();
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,"dc.rest.api_customField_import_db_failed", new String[]{ex.getMessage()});
		}
	}

	/**
	 * Returns the ID of the first customer whose CUSTOMER_NAME equals the given name exactly, or
	 * null when none matches.
	 */
	private static Long getCustomerID(String customerName, ArrayList customerList)
	{
		Iterator itr = customerList.iterator();
		while (itr.hasNext())
		{
			HashMap custMap = (HashMap) itr.next();
			if (custMap.get("CUSTOMER_NAME").equals(customerName))
			{
				return (Long) custMap.get("CUSTOMER_ID");
			}
		}
		return null;
	}

	/**
	 * Looks up the DB column name for a display name within tableName, taking the first matching
	 * row; returns null when nothing matches or reading the row fails.
	 */
	public static String getColumnNameForDisplayColumn(String tableName, String displayName) {
		Criteria columnCriteria = new Criteria(Column.getColumn("ColumnDetails", "DISPLAY_NAME"), displayName, QueryConstants.EQUAL, false);
		Criteria tableCriteria = new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), tableName, QueryConstants.EQUAL, false);
		DataObject columnDetailsDO = com.me.devicemanagement.framework.server.util.SyMUtil.getColumnDetailsForColumn(tableCriteria.and(columnCriteria));
		try {
			if (columnDetailsDO == null || columnDetailsDO.isEmpty()) {
				return null;
			}
			Row row = columnDetailsDO.getFirstRow("ColumnDetails");
			return (String) row.get("COLUMN_NAME");
		}
		catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while getting ColumnNameForDisplayColumns", ex);
		}
		return null;
	}
}
