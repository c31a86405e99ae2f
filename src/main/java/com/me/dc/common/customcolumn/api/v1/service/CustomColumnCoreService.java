/*
 * Handles custom field (custom column) work for computer, software and MSP customer tables: bulk
 * CSV import of values, adding and editing columns and user data types, reading field metadata and
 * per-resource values, and setting or clearing single values. The CSV path runs importResource,
 * then validateAndGetHeaderIndex and validateHeader to check the header against column metadata
 * and DEFAULT_HEADERS. Each data row then goes through processRow to find an ID the user may
 * manage, and processResourceDetails with isValidData to check its cells; saveResourceDetails
 * writes every collected row at the end. Most other methods delegate to the handler from
 * DCApiFactoryProvider or to CustomColumnCoreUtil, turn failures into DCAPIException with i18n
 * keys, and add an action-log entry. getCustomColumnJSON fills addOnAssociatedViews, which
 * handleModuleSpecificViews reads during updateCustomColumnJson, so on one instance those calls
 * must come in that order.
 */
package com.me.dc.common.customcolumn.api.v1.service;

import com.adventnet.db.persistence.metadata.DataTypeDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMComputerUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.inventory.InvSWUtils;
import com.adventnet.sym.server.som.SoMConstants;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.common.customcolumn.core.CustomColumnCoreUtil;
import com.me.dc.msp.api.v1.service.MSPCustomerService;
import com.me.dc.msp.core.CustomerUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.dc.vulnerability.core.handler.VMPApplicationAddOnHandler;
import com.me.devicemanagement.framework.server.csv.UEMSCSVReader;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.License;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Static members use no instance state and can be called without an instance; instance methods may
 * write the two non-static fields below.
 */
public class CustomColumnCoreService {
    private static Logger logger;
    /**
     * View names read from Details, ManagedComputerCustomFields, vmp_addOn_associatedViews in the
     * product JSON; set by getCustomColumnJSON and read by handleModuleSpecificViews, which needs
     * it set first.
     */
    private List<String> addOnAssociatedViews;
    /**
     * Set to true by validateAndGetHeaderIndex when a computer header holds Friendly Name;
     * importResource picks its identifier columns from the index map, not from this flag.
     */
    boolean friendlyNameAsIdentifier;
    /**
     * Error code for a blank friendly name cell; it is produced here, not by the lookup, and
     * getFriendlyNameErrorMsg maps it to its own message.
     */
    private static final Long FRIENDLY_NAME_EMPTY;
    /**
     * Value of ERROR_CODE in the map returned by SoMComputerUtil.getComputerByFriendlyName that
     * marks a found computer.
     */
    private static final Long SUCCESS_CODE;
    private static final String DEFAULT = "DEFAULT";
    public static final String COMPUTER = "COMPUTER";
    public static final String SOFTWARE = "SOFTWARE";
    private static final String FAILED = "FAILED";
    private static final String PARTIALLY_SUCCESS = "PARTIALLY SUCCESS";
    private static final String SUCCESS = "SUCCESS";
    private static final String RESOURCE_ID = "resourceId";
    private static final String ERROR_MESSAGE = "errorMessage";
    private static final String IS_VALID = "isValid";
    private static final String VALID = "Valid";
    private static final String STATUS = "status";
    private static final String COMPUTER_NAME = "Computer Name";
    private static final String DOMAIN_NAME = "Domain Name";
    private static final String SOFTWARE_NAME = "Software Name";
    private static final String VERSION = "Version";
    private static final String CUSTOM_DATA = "CUSTOM_DATA";
    private static final String INVALID_HEADER = "INVALID_HEADER";
    private static final String FILE_DATATYPE = "FILE_DATATYPE";
    private static final String DATA_TYPE = "DATA_TYPE";
    private static final String SIZE = "SIZE";
    private static final String CHAR = "CHAR";
    private static final String INTEGER = "INTEGER";
    private static final String BOOLEAN = "BOOLEAN";
    private static final String FILE = "FILE";
    private static final String ALLOWED_VALUES = "allowedValues";
    private static final String COLUMN_DETAILS = "columnDetails";
    /**
     * Identifier headers per import type; these columns locate the resource and are never written
     * as custom field values.
     */
    private static final HashMap<String, List<String>> DEFAULT_HEADERS;
    /**
     * Header names that, when they match no defined custom column, are reported under CUSTOM_DATA
     * rather than INVALID_HEADER, so the error message can tell the two cases apart.
     */
    private static final List<String> CUSTOM_DATA_HEADERS;
    
    /**
     * Each instance starts with Computer Name plus Domain Name as the assumed computer identifier
     * until a header with Friendly Name is seen.
     */
    public CustomColumnCoreService() {
        this.friendlyNameAsIdentifier = false;
    }
    
    /**
     * Imports custom field values from a CSV whose first row is the header, and returns a map with
     * a localized status and, when any row failed, an importFails map with counts and the failed
     * rows as text. Each data row is resolved to a resource or software ID and checked cell by
     * cell; its values go into importValueDetails keyed by that ID and are written in a single
     * saveResourceDetails call after the loop. An empty file throws BLANK_CSV, a bad header
     * IMPORT_HEADER_MISSING, an IOException INSUFFICIENT_DATA, and any other exception
     * INTERNAL_ERROR.
     */
    public Map importResource(final File csvFile, final Long customerID, final DCUser dcUser, final String importType) throws DCAPIException, IOException {
        // Opened before the try so the outer finally closes it whatever happens; the
        // BufferedReader wrapping it is closed separately in the inner finally.
        final FileReader fileReader = new FileReader(csvFile);
        CustomColumnCoreService.logger.log(Level.INFO, "Going to import the {0} custom column", importType);
        try {
            final BufferedReader br = new BufferedReader(fileReader);
            Throwable t = null;
            try {
                final UEMSCSVReader csvReader = new UEMSCSVReader(br);
                // readAll loads every row into memory at once; the same full list is what goes
                // into the audit record below.
                final List<String[]> listOfValues = (List<String[]>)csvReader.readAll();
                // A null or empty list falls past this block to the BLANK_CSV exception.
                if (listOfValues != null && !listOfValues.isEmpty()) {
                    final String[] firstRow = listOfValues.get(0);
                    // Any importType other than COMPUTER is treated as software, both for the
                    // target table and for the identifier headers chosen below.
                    final String tableName = "COMPUTER".equals(importType) ? "ManagedComputerCustomFields" : "InvSWCustomFields";
                    // Maps a header display name to its database column name;
                    // processResourceDetails uses it to key the values that are saved.
                    final HashMap<String, String> columnDisplayName = DCApiFactoryProvider.getDCCustomColumnHandler().getDisplayNameForColumns(tableName, null);
                    // Keyed by column display name; each inner map carries DATA_TYPE and SIZE for
                    // isValidData, and its key set is the list of custom headers validateHeader
                    // accepts.
                    final HashMap<String, HashMap<String, String>> columnMetadataMap = DCApiFactoryProvider.getDCCustomColumnHandler().getDataTypes(tableName);
                    // Maps each header text to its zero-based position; any header problem throws
                    // DCAPIException from inside this call.
                    final Hashtable<String, Integer> indexHash = this.validateAndGetHeaderIndex(firstRow, columnMetadataMap, importType);
                    if (indexHash == null) {
                        CustomColumnCoreService.logger.log(Level.INFO, "The CSV file was not in recommended format.  The header values are not present or is not as recommended");
                        for (int i = 0; i < firstRow.length; ++i) {
                            CustomColumnCoreService.logger.log(Level.INFO, "First Row Value (" + i + ") : " + firstRow[i]);
                        }
                        throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.IMPORT_HEADER_MISSING, "dc.inv.manualData.HEADER_ERROR_MSG", new String[0]);
                    }
                    // Audit record for the security log; the status is added after the loop, once
                    // the counts are known.
                    final JSONObject logData = new JSONObject();
                    logData.put("Customer_ID", (Object)customerID);
                    logData.put("User_Name", (Object)dcUser.getName());
                    logData.put("Custom_Field_Values", (Object)listOfValues.toString());
                    // ID to column-to-value table for that row. A later row naming the same ID
                    // replaces the earlier row's whole table, because put overwrites.
                    final HashMap<Long, Hashtable> importValueDetails = new HashMap<Long, Hashtable>();
                    final StringBuilder importFailedRows = new StringBuilder();
                    // rowIndex follows the file's row order with the header as 0, so the first
                    // data row is reported as 1; importedSkipCount only ever counts the header.
                    int rowIndex = 0;
                    int importedCount = 0;
                    int importedFailureCount = 0;
                    int importedSkipCount = 0;
                    // -1 marks an identifier column not in use. With Friendly Name the computer
                    // and domain positions stay -1; for software these two variables hold the
                    // Software Name and Version positions.
                    int computerNameIndex = -1;
                    int domainNameIndex = -1;
                    int friendlyNameIndex = -1;
                    if (importType.equals("COMPUTER")) {
                        // Friendly Name wins: when the header holds it, Computer Name and Domain
                        // Name are not used for lookup even if they are also present.
                        if (indexHash.get("Friendly Name") != null) {
                            friendlyNameIndex = indexHash.get("Friendly Name");
                        }
                        else {
                            computerNameIndex = indexHash.get("Computer Name");
                            domainNameIndex = indexHash.get("Domain Name");
                        }
                    }
                    else {
                        computerNameIndex = indexHash.get("Software Name");
                        domainNameIndex = indexHash.get("Version");
                    }
                    for (final String[] values : listOfValues) {
                        // The header row is only counted as skipped and adds nothing to the
                        // output.
                        if (rowIndex == 0) {
                            ++rowIndex;
                            ++importedSkipCount;
                        }
                        else {
                            if (values.length <= 2) {
                                // A row made of a single empty cell is reported as an empty row
                                // rather than as a missing field.
                                if (values.length == 1 && values[0].isEmpty()) {
                                    importFailedRows.append(rowIndex).append(". ").append(I18N.getMsg("dc.rest.api_customField_import_failed_empty_row", new Object[0])).append("\n");
                                    ++rowIndex;
                                    ++importedFailureCount;
                                    continue;
                                }
                                // A row must have more cells than its identifiers need. Example:
                                // with Computer Name and Domain Name, 'pc1,dom' has 2 cells and
                                // fails as missing a field; with Friendly Name, 'pc1,Blue' has 2
                                // cells and goes on to be processed. Software rows follow the
                                // two-identifier rule, since friendlyNameIndex stays -1 for them.
                                if ((values.length <= 2 && friendlyNameIndex == -1) || (values.length <= 1 && friendlyNameIndex != -1)) {
                                    importFailedRows.append(rowIndex).append(". ").append(String.join(",", (CharSequence[])values)).append(" \n\t - ").append(I18N.getMsg("dc.rest.api_customField_import_failed_missing_field_message", new Object[0])).append("\n");
                                    ++rowIndex;
                                    ++importedFailureCount;
                                    continue;
                                }
                            }
                            // Resolves the row to an ID the user may manage; an error message here
                            // skips the row without looking at its values.
                            final Map<String, Object> processResult = this.processRow(values, importType, friendlyNameIndex, computerNameIndex, domainNameIndex, customerID, dcUser);
                            if (processResult.get("errorMessage") != null) {
                                importFailedRows.append(rowIndex).append(". ").append(String.join(",", (CharSequence[])values)).append(" \n\t - ").append(processResult.get("errorMessage")).append("\n");
                                ++rowIndex;
                                ++importedFailureCount;
                            }
                            else {
                                // Checks every non-identifier cell. Valid cells are kept even when
                                // others in the same row fail, so one row can raise both
                                // importedFailureCount and importedCount.
                                final Map<String, Object> detailResult = this.processResourceDetails(values, indexHash, columnDisplayName, importType, columnMetadataMap);
                                final ArrayList<String> importFailureReasons = (ArrayList<String>)detailResult.get("errorMessage");
                                // Each failed cell gets its own indented reason line under the
                                // row's text.
                                if (!importFailureReasons.isEmpty()) {
                                    importFailedRows.append(rowIndex).append(". ").append(String.join(",", (CharSequence[])values)).append(" \n");
                                    importFailureReasons.forEach(messages -> importFailedRows.append("\t - ").append(messages).append("\n"));
                                    ++importedFailureCount;
                                }
                                Hashtable resDetailHash = (Hashtable)detailResult.get("columnDetails");
                                // A row whose cells all failed, or whose row has no custom cells
                                // within its length, adds nothing to the save.
                                if (!resDetailHash.isEmpty()) {
                                    importValueDetails.put((Long)processResult.get("resourceId"), resDetailHash);
                                    ++importedCount;
                                }
                                ++rowIndex;
                            }
                        }
                    }
                    // All rows are saved together after the loop; a failure there comes back as a
                    // DCAPIException rather than as a per-row message. The key column is
                    // RESOURCE_ID for computers and SOFTWARE_ID otherwise.
                    this.saveResourceDetails(importValueDetails, tableName, importType.equals("COMPUTER") ? "RESOURCE_ID" : "SOFTWARE_ID");
                    // Counts data rows only. Example: a header plus 5 rows gives 5; if 3 rows save
                    // values, the status reads 3 of 5.
                    final int totalImportCount = listOfValues.size() - importedSkipCount;
                    final HashMap responseMap = new HashMap();
                    // The first number is the count of distinct IDs saved, which is lower than
                    // importedCount when two rows name the same resource.
                    responseMap.put("status", I18N.getMsg("dc.rest.api_customField_import_status", new Object[] { importValueDetails.size(), totalImportCount }));
                    if (importFailedRows.length() > 0) {
                        final Map failResponseMap = new HashMap();
                        // The failure text begins with the file's header line so the failed rows
                        // can be read back as CSV under it.
                        final String headerRowStr = String.join(",", (CharSequence[])listOfValues.get(0)).concat("\n");
                        importFailedRows.insert(0, headerRowStr);
                        failResponseMap.put("importTotalCount", totalImportCount);
                        failResponseMap.put("importSuccessCount", importedCount);
                        failResponseMap.put("importFailureCount", importedFailureCount);
                        failResponseMap.put("importFailureContent", importFailedRows.toString());
                        responseMap.put("importFails", failResponseMap);
                    }
                    // Example with 5 data rows: 0 imported gives FAILED, 3 gives PARTIALLY
                    // SUCCESS, 5 gives SUCCESS. A row that is both partly imported and partly
                    // failed still counts as imported here.
                    final String logStatusMessage = (importedCount == 0) ? "FAILED" : ((importedCount < totalImportCount) ? "PARTIALLY SUCCESS" : "SUCCESS");
                    logData.put(CustomColumnCoreService.STATUS, (Object)logStatusMessage);
                    SecurityOneLineLogger.log("Inventory", "Import_Computer_Custom_Fields", (Object)logData, Level.INFO);
                    return responseMap;
                }
                CustomColumnCoreService.logger.log(Level.INFO, "List is empty. Returning false.");
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.BLANK_CSV, "dc.rest.api_blank_csv", new String[0]);
            }
            catch (final Throwable t2) {
                // Kept so a failure while closing the reader is attached as suppressed and does
                // not replace the exception already in flight.
                t = t2;
                throw t2;
            }
            finally {
                if (br != null) {
                    if (t != null) {
                        try {
                            br.close();
                        }
                        catch (final Throwable t3) {
                            t.addSuppressed(t3);
                        }
                    }
                    else {
                        br.close();
                    }
                }
            }
        }
        catch (final DCAPIException ex) {
            // Rethrown as is, so header and blank-file errors keep their own status and code; the
            // two catches below wrap every other failure.
            CustomColumnCoreService.logger.log(Level.INFO, "DCAPIException while import Custom Columns : ", ex);
            throw ex;
        }
        catch (final IOException ex2) {
            CustomColumnCoreService.logger.log(Level.INFO, "IOException while import Custom Columns : ", ex2);
            // The cause is attached to the wrapping exception, unlike the generic catch below.
            throw new DCAPIException((Throwable)ex2, DCAPIErrorCodes.INSUFFICIENT_DATA, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
        catch (final Exception ex3) {
            CustomColumnCoreService.logger.log(Level.INFO, "Exception while import Custom Columns : ", ex3);
            // Only the cause's message is passed into the localized text; the exception object
            // itself is not attached.
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_customField_import_failed", new String[] { ex3.getMessage() });
        }
        finally {
            // Runs after the inner finally has closed the BufferedReader; closing an already
            // closed reader has no effect under the Closeable contract.
            fileReader.close();
        }
    }
    
    /**
     * Copies each key and value of resourceDetails into the row by column name and returns the
     * same row. A key the row rejects is logged and skipped, so one bad column does not stop the
     * others from being set.
     */
    public static Row setValuesInExtnTableRow(final Row row, final Hashtable resourceDetails) {
        for (final Object key : resourceDetails.keySet()) {
            try {
                row.set((String)key, resourceDetails.get(key));
            }
            catch (final Exception e) {
                CustomColumnCoreService.logger.log(Level.SEVERE, " Row detail:: Key ->{0}, value ->{1}", new Object[] { key, resourceDetails.get(key) });
                CustomColumnCoreService.logger.log(Level.SEVERE, "Exception while set the details in row,", e);
            }
        }
        return row;
    }
    
    /**
     * Upserts custom field rows: reads every existing row for the given IDs in one query, updates
     * those found, adds new rows for the rest, then writes the DataObject in one update call.
     * Returns false without touching the database when there is nothing to save and true after the
     * update; any failure becomes INTERNAL_ERROR carrying the cause message.
     */
    private boolean saveResourceDetails(final HashMap<Long, Hashtable> importValueDetails, final String tableName, final String columnName) throws DCAPIException {
        try {
            if (importValueDetails == null || importValueDetails.isEmpty()) {
                return false;
            }
            final Column resourceIDCol = Column.getColumn(tableName, columnName);
            // One query for all IDs; the per-ID lookups below then search this DataObject in
            // memory instead of querying again.
            final Criteria criteria = new Criteria(resourceIDCol, (Object)importValueDetails.keySet().toArray(), 8);
            DataObject dataObject = SyMUtil.getPersistence().get(tableName, criteria);
            final Iterator resourceIDItr = importValueDetails.keySet().iterator();
            while (resourceIDItr.hasNext()) {
                final Long resourceID = (Long)resourceIDItr.next();
                final Criteria resourceIDCrit = new Criteria(resourceIDCol, (Object)resourceID, 0);
                // Only rows loaded by the query above can be found here; a null result means the
                // ID has no row yet.
                Row customFieldRow = dataObject.getRow(tableName, resourceIDCrit);
                if (customFieldRow != null) {
                    CustomColumnCoreService.logger.log(Level.INFO, "Already row exists for resource ID : " + resourceID + " going to update....");
                    CustomColumnCoreService.logger.log(Level.FINE, "Row before updating.." + customFieldRow);
                    customFieldRow = setValuesInExtnTableRow(customFieldRow, importValueDetails.get(resourceID));
                    CustomColumnCoreService.logger.log(Level.FINE, "Row after updating.." + customFieldRow);
                    dataObject.updateRow(customFieldRow);
                }
                else {
                    CustomColumnCoreService.logger.log(Level.INFO, "No rows available for resource ID : " + resourceID + " going to add new row....");
                    Row newCustomFieldRow = new Row(tableName);
                    // The key column is set before the values so the new row keeps its ID even if
                    // a value column is rejected in setValuesInExtnTableRow.
                    newCustomFieldRow.set(columnName, (Object)resourceID);
                    newCustomFieldRow = setValuesInExtnTableRow(newCustomFieldRow, importValueDetails.get(resourceID));
                    CustomColumnCoreService.logger.log(Level.FINE, "going to add new row.." + newCustomFieldRow);
                    dataObject.addRow(newCustomFieldRow);
                }
            }
            // One update call writes both the changed and the added rows.
            SyMUtil.getPersistence().update(dataObject);
            return true;
        }
        catch (final Exception dae) {
            CustomColumnCoreService.logger.log(Level.SEVERE, "Exception while updating imported values to DB", dae);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_customField_import_db_failed", new String[] { dae.getMessage() });
        }
    }
    
    /**
     * Finds a managed computer's resource ID by name, NetBIOS domain name and customer, joining
     * ManagedComputer to Resource so only computers present in ManagedComputer can match. Returns
     * null when either name is null, nothing matches, or the query fails (logged). When several
     * rows match, the first Resource row in the result is used.
     */
    private Long getResourceID(final String computerName, final String domainName, final Long customerID) {
        Long resourceID = null;
        if (computerName == null || domainName == null) {
            return null;
        }
        final Criteria nameCriteria = new Criteria(Column.getColumn("Resource", "NAME"), (Object)computerName, 0, false);
        final Criteria domainCriteria = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), (Object)domainName, 0, false);
        final Criteria customerCrit = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), (Object)customerID, 0, false);
        final Criteria criteria = nameCriteria.and(domainCriteria).and(customerCrit);
        final SelectQuery query = (SelectQuery)new SelectQueryImpl(Table.getTable("ManagedComputer"));
        query.addJoin(new Join("ManagedComputer", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
        query.setCriteria(criteria);
        query.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        try {
            final DataObject dobj = SyMUtil.getPersistence().get(query);
            // containsTable makes sure a Resource row is there before reading its ID.
            if (dobj != null && !dobj.isEmpty() && dobj.containsTable("Resource")) {
                final Row row = dobj.getRow("Resource");
                resourceID = (Long)row.get("RESOURCE_ID");
            }
        }
        catch (final DataAccessException dae) {
            CustomColumnCoreService.logger.log(Level.SEVERE, "Exception while fetching resourceID for Computer : " + computerName + " of domain : " + domainName, (Throwable)dae);
        }
        return resourceID;
    }
    
    /**
     * Checks the header row and returns a map from header text to zero-based column index.
     * validateHeader runs first, and its grouped problems are joined into one localized message.
     * Then the identifier headers are required: Software Name and Version for SOFTWARE; for any
     * other type, Friendly Name, or both Computer Name and Domain Name. Every failure throws
     * DCAPIException with IMPORT_HEADER_MISSING. A header repeated in the row maps to its last
     * position, because later puts overwrite earlier ones.
     */
    public Hashtable validateAndGetHeaderIndex(final String[] headerRow, final HashMap<String, HashMap<String, String>> columnMetadataMap, final String importType) throws Exception {
        final Hashtable indexHash = new Hashtable();
        if (headerRow == null) {
            CustomColumnCoreService.logger.log(Level.INFO, "Header Row is null, hence returning null");
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.IMPORT_HEADER_MISSING, "dc.inv.manualData.HEADER_ERROR_MSG", new String[0]);
        }
        final HashMap<String, List> invalidHeader = new HashMap<String, List>();
        if (!this.validateHeader(headerRow, invalidHeader, columnMetadataMap, importType)) {
            final StringBuilder message = new StringBuilder();
            if (invalidHeader.get("INVALID_HEADER") != null && !invalidHeader.get("INVALID_HEADER").isEmpty()) {
                message.append(I18N.getMsg("dc.rest.api_customField_import_invalid_header", new Object[] { invalidHeader.get("INVALID_HEADER").toString() })).append(" ");
            }
            if (invalidHeader.get("CUSTOM_DATA") != null && !invalidHeader.get("CUSTOM_DATA").isEmpty()) {
                message.append(I18N.getMsg("dc.rest.api_customField_import_custom_column_failed", new Object[] { invalidHeader.get("CUSTOM_DATA").toString() })).append(" ");
            }
            if (invalidHeader.get("FILE_DATATYPE") != null && !invalidHeader.get("FILE_DATATYPE").isEmpty()) {
                message.append(I18N.getMsg("dc.rest.api_customField_import_failed_invalid_data_type_header", new Object[] { invalidHeader.get("FILE_DATATYPE").toString() }));
            }
            // The plain fallback text is used when validateHeader failed without recording any
            // group, which happens when it hit an exception.
            final String errorMessage = (message.length() > 0) ? message.toString() : "Kindly Recheck the Custom Field Header";
            CustomColumnCoreService.logger.log(Level.INFO, "Provided header is not belong to Custom Field. Kindly check the header. Error Message -", errorMessage);
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.IMPORT_HEADER_MISSING, errorMessage, new String[0]);
        }
        // Built only after validation passes, so only accepted headers reach this map.
        for (int i = 0; i < headerRow.length; ++i) {
            indexHash.put(headerRow[i], i);
        }
        CustomColumnCoreService.logger.log(Level.FINE, "IndexHash : " + indexHash);
        // Any importType other than SOFTWARE is checked with the computer rules below.
        if (importType.equals("SOFTWARE")) {
            if (indexHash.containsKey("Software Name") && indexHash.containsKey("Version")) {
                CustomColumnCoreService.logger.log(Level.INFO, "Required fields are present in the header row");
                return indexHash;
            }
            CustomColumnCoreService.logger.log(Level.SEVERE, "Required fields are not present in the header row, hence returning null");
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.IMPORT_HEADER_MISSING, "dc.rest.api_import_header_missing", new String[0]);
        }
        else {
            // Friendly Name alone is enough for computers; Computer Name and Domain Name are then
            // not required.
            if (indexHash.containsKey("Friendly Name")) {
                CustomColumnCoreService.logger.log(Level.INFO, "Friendly Name Header present, So It will be used as primary Identifier");
                this.friendlyNameAsIdentifier = true;
                return indexHash;
            }
            if (indexHash.containsKey("Computer Name") && indexHash.containsKey("Domain Name")) {
                CustomColumnCoreService.logger.log(Level.FINE, "Computer Name and Domain Name fields are there in first row of csv file");
                return indexHash;
            }
            CustomColumnCoreService.logger.log(Level.SEVERE, "Computer Name and Domain Name fields are NOT there in first row of csv file.. Returning null");
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.IMPORT_HEADER_MISSING, "dc.rest.api_import_header_missing", new String[0]);
        }
    }
    
    /**
     * Returns a map with lengthOfUDT from the handler. A null or empty result throws NO_CONTENT;
     * the catch rethrows that DCAPIException unchanged and wraps any other failure as
     * INTERNAL_ERROR.
     */
    public Map getLengthOfUDT(final String columnname, final String tablename) throws DCAPIException {
        try {
            final String lengthOfUDT = DCApiFactoryProvider.getDCCustomColumnHandler().getLengthOfUDT(columnname, tablename);
            if (lengthOfUDT == null || lengthOfUDT.isEmpty()) {
                throw new DCAPIException(Response.Status.NO_CONTENT, DCAPIErrorCodes.NO_CONTENT, "dc.rest.api_customField_not_found", new String[0]);
            }
            final Map udtDetails = new HashMap();
            udtDetails.put("lengthOfUDT", lengthOfUDT);
            return udtDetails;
        }
        catch (final Exception e) {
            if (e instanceof DCAPIException) {
                throw (DCAPIException)e;
            }
            CustomColumnCoreService.logger.log(Level.SEVERE, "Exception while getting LengthOfUDT ", e);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
        }
    }
    
    /**
     * Returns a new modifiable list on each call, so a caller may change it without affecting
     * later calls. Entries are lower case with a leading dot, and .tar.gz is a two-part suffix.
     */
    public ArrayList getAllowedExtensions() {
        return new ArrayList(Arrays.asList(".7z", ".arj", ".pkg", ".rar", ".tar.gz", ".z", ".zip", ".csv", ".dat", ".log", ".sav", ".tar", ".xml", ".bmp", ".gif", ".ico", ".jpeg", ".jpg", ".png", ".tif", ".tiff", ".key", ".odp", ".pps", ".pptx", ".sh", ".ods", ".xlsx", ".docx", ".odt", ".pdf", ".rtf", ".tex", ".txt"));
    }
    
    /**
     * Resolves the customer ID for a request. Outside MSP mode it starts as the default customer;
     * in MSP mode with no explicit ID, or with 'all' in any letter case, it returns null. An
     * explicit ID replaces the default, and in MSP mode the user must be able to access that
     * customer or UNAUTHORIZED is thrown. A non-numeric string makes Long.parseLong throw
     * NumberFormatException rather than a DCAPIException.
     */
    public Long validateCustomer(final String customerIdStr, final DCUser dcUser) throws DCAPIException {
        Long customerID = null;
        if (!CustomerInfoUtil.getInstance().isMSP()) {
            customerID = CustomerInfoUtil.getInstance().getDefaultCustomer();
        }
        if (customerIdStr != null && !customerIdStr.isEmpty() && !customerIdStr.equalsIgnoreCase("all")) {
            customerID = Long.parseLong(customerIdStr);
            if (CustomerInfoUtil.getInstance().isMSP() && !MSPCustomerService.isCustomerAccessibileByUser(customerID, dcUser)) {
                throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[0]);
            }
        }
        return customerID;
    }
    
    /**
     * Returns true when the login does not manage all of the comma-separated IDs in
     * selectedResources. The computer table name must match exactly and is checked through
     * DCCoreUserHandler; the software table is matched ignoring case, and each part is turned into
     * a Long, so a non-numeric part throws NumberFormatException. Any other table returns false,
     * which puts no limit on the caller. Example: '101,102' is split into two IDs and both are
     * checked in one call.
     */
    public boolean isNotValidResource(final String tableName, final long loginID, final String selectedResources) {
        if (tableName.equals("ManagedComputerCustomFields")) {
            return !DCCoreUserHandler.isUserManagingResources(loginID, new HashSet<String>(Arrays.asList(selectedResources.split(","))));
        }
        if (tableName.equalsIgnoreCase("InvSWCustomFields")) {
            final InvSWUtils invSWUtils = new InvSWUtils();
            return !invSWUtils.checkIfSoftwaresManaged(Arrays.stream(selectedResources.split(",")).map(Long::valueOf).collect(Collectors.toList()), loginID);
        }
        return false;
    }
    
    /**
     * Deletes the column named in details by tableName and actualColumnName, and records the
     * outcome in the action log. The associated views are added to details under viewName for the
     * handler. Any failure is logged, a failure log entry is attempted, and BAD_REQUEST is thrown;
     * otherwise the reply is 200 OK.
     */
    public Response deleteCustomColumnDetails(final Map details, final Long customerID) throws DCAPIException {
        try {
            final String tableName = (String)details.get("tableName");
            final String actualColumnName = (String)details.get("actualColumnName");
            // Read before the delete so the success message names the column as it stood.
            final String columnName = DCApiFactoryProvider.getDCCustomColumnHandler().getDisplayName(tableName, actualColumnName);
            details.put("viewName", new CustomColumnCoreUtil().getAssociatedViewsForBaseEntity(tableName));
            DCApiFactoryProvider.getDCCustomColumnHandler().deleteCustomColumn(details);
            new CustomColumnCoreUtil().addActionLogViewerForCustomColumn(2203, I18N.getMsg("dc.customcolumn.deleteCustomColSuccess", new Object[] { columnName }), customerID);
        }
        catch (final Exception e) {
            CustomColumnCoreService.logger.log(Level.SEVERE, "Exception in deleteCustomColumn:" + e);
            try {
                new CustomColumnCoreUtil().addActionLogViewerForCustomColumn(2203, I18N.getMsg("dc.customcolumn.deleteCustomColFailure", new Object[0]), customerID);
            }
            catch (final Exception ex) {
                // The logged exception is the delete failure, not the one from writing the log
                // entry.
                CustomColumnCoreService.logger.log(Level.SEVERE, "Error while retrieving i18n key", e);
            }
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INTERNAL_ERROR, "dc.customcolumn.deleteCustomColFailure", new String[0]);
        }
        return Response.ok().build();
    }
    
    /**
     * Modifies a column through CustomColumnCoreUtil and returns status SUCCESS with a localized
     * message that is also written to the action log. A missing or non-numeric size fails in
     * parseInt and ends in the same BAD_REQUEST path as a failed modify.
     */
    public Map editCustomColumnDetails(final Map details, final Long customerID) throws DCAPIException {
        final Map editColumnResponse = new HashMap();
        try {
            final String columnName = (String)details.get("columnName");
            final String maxSize = (String)details.get("size");
            // The handler reads an integer maxSize; the string size stays in details as well.
            details.put("maxSize", Integer.parseInt(maxSize));
            new CustomColumnCoreUtil().modifyCustomColumn(details);
            editColumnResponse.put("status", "SUCCESS");
            editColumnResponse.put("message", I18N.getMsg("dc.customcolumn.modifyCustomColSuccess", new Object[] { columnName }));
            new CustomColumnCoreUtil().addActionLogViewerForCustomColumn(2202, I18N.getMsg("dc.customcolumn.modifyCustomColSuccess", new Object[] { columnName }), customerID);
            return editColumnResponse;
        }
        catch (final Exception e) {
            CustomColumnCoreService.logger.log(Level.SEVERE, "Exception in modifyCustomColumn:", e);
            try {
                new CustomColumnCoreUtil().addActionLogViewerForCustomColumn(2202, I18N.getMsg("dc.customcolumn.modifyCustomColFailure", new Object[0]), customerID);
            }
            catch (final Exception ex) {
                CustomColumnCoreService.logger.log(Level.SEVERE, "Exception in Error while retrieving i18n key:", e);
            }
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INTERNAL_ERROR, "dc.customcolumn.modifyCustomColFailure", new String[0]);
        }
    }
    
    /**
     * Returns 200 OK when isDisplayNameAvailable is false for this table and name; when it is true
     * the name is treated as taken and PRECONDITION_FAILED is thrown.
     */
    public Response customColumnNameExists(final String columnName, final String tableName) throws DCAPIException {
        if (!DCApiFactoryProvider.getDCCustomColumnHandler().isDisplayNameAvailable(tableName, columnName)) {
            return Response.ok().build();
        }
        CustomColumnCoreService.logger.log(Level.SEVERE, "Column name already exists: " + columnName);
        throw new DCAPIException(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.INVALID_ENTITY, "dc.customColumn.columnName_already_exists", new String[0]);
    }
    
    /**
     * Same rule as customColumnNameExists, applied to a user data type name.
     */
    public Response udtNameExists(final String udtName) throws DCAPIException {
        if (!DCApiFactoryProvider.getDCCustomColumnHandler().isDataTypeAvailable(udtName)) {
            return Response.ok().build();
        }
        CustomColumnCoreService.logger.log(Level.SEVERE, "UserDataType name already exists: " + udtName);
        throw new DCAPIException(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.INVALID_ENTITY, "dc.customColumn.datatypeName_already_exists", new String[0]);
    }
    
    /**
     * Registers a user data type. The derived values are put back into details under new keys
     * before the handler call, and the upper-cased name is returned in the response. Example:
     * dataType 'priority' with allowedValues 'Low,High' is stored as PRIORITY with the array Low
     * and High. A missing dataType or allowedValues throws inside the try and ends as BAD_REQUEST.
     */
    public Map addCustomDataType(final Map details, final Long customerID) throws DCAPIException {
        final Map addDataTypeResponse = new HashMap();
        try {
            String dataTypeName = (String)details.get("dataType");
            // Upper-casing with Locale.ENGLISH keeps the result the same whatever the server's
            // default locale, which can change letters such as 'i'.
            dataTypeName = dataTypeName.toUpperCase(Locale.ENGLISH);
            final String baseType = (String)details.get("baseType");
            final String dataTypeSize = (String)details.get("size");
            final String dataTypeDefaultValue = (String)details.get("defaultValue");
            final String dataTypeAllowedValueList = (String)details.get("allowedValues");
            // Splitting keeps any spaces, so 'Low, High' gives ' High' as the second value.
            final String[] dataTypeAllowedValue = dataTypeAllowedValueList.split(",");
            details.put("dataTypeName", dataTypeName);
            details.put("baseType", baseType);
            details.put("dataTypeSize", dataTypeSize);
            details.put("dataTypeDefaultValue", dataTypeDefaultValue);
            details.put("dataTypeAllowedValue", dataTypeAllowedValue);
            DCApiFactoryProvider.getDCCustomColumnHandler().addCustomDataType(details);
            new CustomColumnCoreUtil().addActionLogViewerForCustomColumn(2204, I18N.getMsg("dc.customcolumn.addCustomDataTypeSuccess", new Object[] { dataTypeName }), customerID);
            addDataTypeResponse.put("status", "SUCCESS");
            addDataTypeResponse.put("message", I18N.getMsg("dc.customcolumn.addCustomDataTypeSuccess", new Object[] { dataTypeName }));
            addDataTypeResponse.put("dataType", dataTypeName);
            return addDataTypeResponse;
        }
        catch (final Exception e) {
            CustomColumnCoreService.logger.log(Level.SEVERE, "Exception in addCustomDataType:" + e);
            try {
                new CustomColumnCoreUtil().addActionLogViewerForCustomColumn(2204, I18N.getMsg("dc.customcolumn.addCustomDataTypeFailure", new Object[0]), customerID);
            }
            catch (final Exception ex) {
                CustomColumnCoreService.logger.log(Level.SEVERE, "Exception in getting i18n key:" + e);
            }
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INTERNAL_ERROR, "dc.customcolumn.addCustomDataTypeFailure", new String[0]);
        }
    }
    
    /**
     * Builds the column JSON for DEFAULT and for each product code, keeps the one for the
     * customer's product (DEFAULT when that is null) and returns its Details section. Each build
     * sets addOnAssociatedViews again, so afterwards the field holds the list from the last JSON
     * built. A failure while building becomes INTERNAL_ERROR.
     */
    public Map getCustomColumnDetails() throws DCAPIException {
        HashMap customColumn = new HashMap();
        try {
            final List<String> productList = ApiFactoryProvider.getUtilAccessAPI().getProductList();
            final HashMap customColumnMap = new HashMap();
            customColumnMap.put("DEFAULT", this.getCustomColumnJSON("DEFAULT"));
            for (final String productCode : productList) {
                customColumnMap.put(productCode, this.getCustomColumnJSON(productCode));
            }
            final String productCode2 = ApiFactoryProvider.getUtilAccessAPI().getCustomerProduct();
            customColumn = (HashMap)((productCode2 != null) ? customColumnMap.get(productCode2) : customColumnMap.get("DEFAULT"));
        }
        catch (final Exception e) {
            CustomColumnCoreService.logger.log(Level.SEVERE, "Exception while fetching customColumn details json object", e);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
        }
        return (JSONObject)customColumn.get("Details");
    }
    
    /**
     * Reads the product's custom column JSON file and prunes and localizes it with
     * updateCustomColumnJson for the licensed product's views. A missing file gives an empty
     * object. A path whose canonical form lies outside the installation directory is refused with
     * an IOException; that and every other error are logged, and the object is returned as far as
     * it had got, so this method never throws.
     */
    public JSONObject getCustomColumnJSON(final String productName) {
        JSONObject customColumnDetails = new JSONObject();
        try {
            final License license = License.getNewLicenseObject();
            // The licensed product code, lower-cased, becomes the prefix of the associatedViews
            // key looked up in the JSON.
            final String productCode = license.getProductCode().toLowerCase();
            final String fileName = CustomColumnCoreUtil.getFilePath(productName);
            final File custColDetailsFile = new File(fileName);
            final JSONParser jsonParser = new JSONParser();
            if (custColDetailsFile.exists()) {
                // getCanonicalPath resolves '..' segments and links, so the prefix test judges the
                // real location rather than the raw text of the name.
                if (!new File(fileName).getCanonicalPath().startsWith(SyMUtil.getInstallationDir())) {
                    throw new IOException("Filepath is outside Server Home and has vulnerable chars :- " + fileName);
                }
                final FileReader fileReader = new FileReader(custColDetailsFile);
                customColumnDetails = (JSONObject)jsonParser.parse(fileReader);
                final List<String> views = getProdCompViews(customColumnDetails, productCode);
                // Must be set before updateCustomColumnJson runs, since handleModuleSpecificViews
                // reads it.
                this.addOnAssociatedViews = getProdCompViews(customColumnDetails, "vmp_addOn");
                customColumnDetails = this.updateCustomColumnJson(customColumnDetails, views);
                fileReader.close();
            }
        }
        catch (final Exception e) {
            CustomColumnCoreService.logger.log(Level.SEVERE, "Exception while fetching customColumn details json object", e);
        }
        return customColumnDetails;
    }
    
    /**
     * Walks the JSON recursively, changes it in place and returns the same object. A nested object
     * is kept and walked when its key is one of the fixed structural keys, is in viewsList, or is
     * an add-on view while vulnerability is enabled; any other nested object is removed.
     * displayKey and columnCategory strings become localized text, columnTransformer and
     * columnAlias entries are removed, and all other values stay as they are.
     */
    private JSONObject updateCustomColumnJson(final JSONObject jsonObject, final List<String> viewsList) throws Exception {
        // Removal goes through the iterator so the map can shrink during the walk without a
        // ConcurrentModificationException; put on a key that already exists only replaces its
        // value.
        final Iterator<String> keys = (Iterator<String>)jsonObject.keySet().iterator();
        while (keys.hasNext()) {
            final String key = keys.next();
            if (jsonObject.get(key) instanceof JSONObject) {
                if (!key.equals("Details") && !key.equals("ManagedComputerCustomFields") && !key.equals("viewDetails") && !key.equals("InvSWSummary") && !key.equals("InvSWCustomFields") && !key.equals("customerList") && !key.equals("customerBillingList") && !key.equals("MspCustomerCustomFields") && !viewsList.contains(key) && this.handleModuleSpecificViews(key)) {
                    keys.remove();
                }
                else {
                    final JSONObject updatedJsonObject = this.updateCustomColumnJson((JSONObject)jsonObject.get(key), viewsList);
                    jsonObject.put(key, updatedJsonObject);
                }
            }
            else if (key.equals("displayKey") || key.equals("columnCategory")) {
                String displayKey = (String)jsonObject.get(key);
                String updatedValue = com.me.dc.common.api.utils.I18N.getMsg(displayKey, new Object[0]);
                // With vulnerability enabled, a key containing patch.mgmt is rewritten to
                // threats.patch, and the same text is replaced in the looked-up value so the two
                // still compare alike.
                if (CustomerInfoUtil.isVulnerabilityEnabled() && displayKey.contains("patch.mgmt")) {
                    displayKey = displayKey.replace("patch.mgmt", "threats.patch");
                    updatedValue = updatedValue.replace("patch.mgmt", "threats.patch");
                }
                // A lookup result equal to the key, ignoring case, is treated as untranslated, and
                // the key is looked up again in the JS messages for the user's locale.
                jsonObject.put(key, (updatedValue.equalsIgnoreCase(displayKey)) ? I18NUtil.getJSMsgFromLocale(SyMUtil.getUserLocale(), displayKey) : updatedValue);
            }
            else {
                // Strings other than the two keys above are kept; these two are dropped from the
                // output.
                if (!key.equals("columnTransformer") && !key.equals("columnAlias")) {
                    continue;
                }
                keys.remove();
            }
        }
        return jsonObject;
    }
    
    /**
     * Returns false only when vulnerability is enabled and the view is in addOnAssociatedViews,
     * which keeps that view in updateCustomColumnJson.
     */
    private boolean handleModuleSpecificViews(final String viewName) {
        return !VMPApplicationAddOnHandler.isVulnerabilityEnabled() || !this.addOnAssociatedViews.contains(viewName);
    }
    
    /**
     * Reads Details, then ManagedComputerCustomFields, then the key productCode plus
     * '_associatedViews'; each missing level falls back to an empty map or list, so a missing path
     * gives an empty list. Example: productCode 'vmp_addOn' reads 'vmp_addOn_associatedViews'.
     */
    public static List<String> getProdCompViews(final JSONObject jsonObject, final String productCode) {
        final Map<String, Object> details = (Map)jsonObject.getOrDefault("Details", Collections.emptyMap());
        final Map<String, Object> columnDetails = (Map)details.getOrDefault("ManagedComputerCustomFields", Collections.emptyMap());
        return (List)columnDetails.getOrDefault(productCode + "_associatedViews", Collections.emptyList());
    }
    
    /**
     * Fills in the column definition the handler needs, adds the column, and returns SUCCESS with
     * a localized message that also goes to the action log. Each associated view of the table is
     * given a visibility flag. A DCAPIException passes through unchanged; any other failure logs a
     * failure entry and throws BAD_REQUEST.
     */
    public Map addCustomColumn(final Map customColumnDetails, final Long customerID) throws DCAPIException {
        final Map addCustomColumnResponse = new HashMap();
        try {
            final String tableName = (String)customColumnDetails.get("tableName");
            final String columnName = (String)customColumnDetails.get("columnName");
            final String extendedDataTypeName = (String)customColumnDetails.get("dataType");
            final String maxSize = (String)customColumnDetails.get("size");
            final String defaultValue = (String)customColumnDetails.get("defaultValue");
            final String requestFromView = (String)customColumnDetails.get("requestFromView");
            // Example: dataType 'file' gives actionName modifyCustomColumnFile and a stored type
            // of CHAR, while ExtendedDataTypeName keeps 'file'.
            final String actionName = extendedDataTypeName.equalsIgnoreCase("FILE") ? "modifyCustomColumnFile" : "modifyCustomColumnValue";
            String actualDataType = extendedDataTypeName.equalsIgnoreCase("FILE") ? "CHAR" : extendedDataTypeName;
            // In SAS mode a type other than the four built-in names is replaced by the base type
            // stored for it, so PRIORITY becomes whatever dataType the handler holds for PRIORITY;
            // outside SAS the given name is kept.
            if (CustomerInfoUtil.isSAS() && !extendedDataTypeName.equalsIgnoreCase("CHAR") && !extendedDataTypeName.equalsIgnoreCase("FILE") && !extendedDataTypeName.equalsIgnoreCase("INTEGER") && !extendedDataTypeName.equalsIgnoreCase("BOOLEAN")) {
                actualDataType = DCApiFactoryProvider.getDCCustomColumnHandler().getCustomDataType(extendedDataTypeName).get("dataType").toString();
            }
            customColumnDetails.put("dataType", actualDataType);
            customColumnDetails.put("ExtendedDataTypeName", extendedDataTypeName);
            // A missing or non-numeric size fails here and, as a plain exception, ends in the
            // BAD_REQUEST path.
            customColumnDetails.put("maxSize", Integer.parseInt(maxSize));
            customColumnDetails.put("tableAlias", tableName);
            customColumnDetails.put("sortEnabled", true);
            customColumnDetails.put("searchEnabled", true);
            // File columns cannot be searched and are marked with column type file.
            if (actionName.equalsIgnoreCase("modifyCustomColumnFile")) {
                customColumnDetails.put("searchEnabled", false);
                customColumnDetails.put("columnType", "file");
            }
            customColumnDetails.put("trimLength", 25);
            customColumnDetails.put("trimMsgLink", "showMessageOnTextMouseOver");
            customColumnDetails.put("defaultText", defaultValue);
            customColumnDetails.put("actionName", actionName);
            customColumnDetails.put("transformer", "com.me.dc.common.customcolumn.CustomColumnTransformer");
            customColumnDetails.put("emberProperties", "{\"tableCellView\" : \"desktop-central/table-view/cell-renderer/custom-column-cell\",\"headerCellView\" : \"desktop-central/table-view/cell-renderer/custom-column-header-cell\"}");
            final List viewNamesList = new CustomColumnCoreUtil().getAssociatedViewsForBaseEntity(tableName);
            Boolean visible = true;
            final Map viewsMap = new HashMap();
            // Example: views A and B with requestFromView 'b' give A false and B true; with a
            // blank or null requestFromView both are true. A null view list leaves the map empty.
            for (int viewIdx = 0; viewNamesList != null && viewIdx < viewNamesList.size(); ++viewIdx) {
                final String viewName = (String)viewNamesList.get(viewIdx);
                visible = (requestFromView == null || requestFromView.trim().isEmpty() || viewName.equalsIgnoreCase(requestFromView));
                viewsMap.put(viewName, visible);
            }
            customColumnDetails.put("viewName", viewsMap);
            DCApiFactoryProvider.getDCCustomColumnHandler().addCustomColumn(customColumnDetails);
            addCustomColumnResponse.put("status", "SUCCESS");
            addCustomColumnResponse.put("message", I18N.getMsg("dc.customcolumn.addCustomColSuccess", new Object[] { columnName }));
            new CustomColumnCoreUtil().addActionLogViewerForCustomColumn(2201, I18N.getMsg("dc.customcolumn.addCustomColSuccess", new Object[] { columnName }), customerID);
            return addCustomColumnResponse;
        }
        catch (final DCAPIException e) {
            throw e;
        }
        catch (final Exception e2) {
            CustomColumnCoreService.logger.log(Level.SEVERE, "Exception in addCustomColumn", e2);
            try {
                new CustomColumnCoreUtil().addActionLogViewerForCustomColumn(2201, I18N.getMsg("dc.customcolumn.addCustomColFailure", new Object[0]), customerID);
            }
            catch (final Exception ex) {
                CustomColumnCoreService.logger.log(Level.SEVERE, "Exception in i18N ", e2);
            }
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INTERNAL_ERROR, "dc.customcolumn.addCustomColFailure", new String[0]);
        }
    }
    
    /**
     * Returns the handler's metadata for the column ID, and null if the handler returns null; any
     * failure is reported as BAD_REQUEST with the not-found message.
     */
    public Map getCustomColumnMetaData(final Long columnID) throws DCAPIException {
        Map columnData = null;
        try {
            columnData = DCApiFactoryProvider.getDCCustomColumnHandler().getCustomColumnMetaData(columnID);
        }
        catch (final Exception e) {
            CustomColumnCoreService.logger.log(Level.SEVERE, "Exception while getting custom column meta data ", e);
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_customField_not_found", new String[0]);
        }
        return columnData;
    }
    
    /**
     * Lists each custom field defined for the table with its value for primaryID. In SAS mode
     * metadata comes from CloudCustomFieldMapping for the table and a missing extendedDataType
     * falls back to dataType; otherwise it falls back to '--'. Errors are logged and the fields
     * gathered up to that point are returned.
     */
    public ArrayList getCustomFields(final String tableName, final String columnName, final Long primaryID) {
        final ArrayList customFields = new ArrayList();
        JSONArray customFieldsMetaData = new JSONArray();
        try {
            final Hashtable inputFormat = new Hashtable();
            inputFormat.put("CHAR", I18N.getMsg("dc.customColumn.dataType_CHAR", new Object[0]));
            inputFormat.put("INTEGER", I18N.getMsg("dc.customColumn.dataType_INT", new Object[0]));
            inputFormat.put("BOOLEAN", I18N.getMsg("dc.customColumn.dataType_BOOLEAN", new Object[0]));
            inputFormat.put("FILE", I18N.getMsg("dc.customColumn.dataType_File", new Object[0]));
            if (CustomerInfoUtil.isSAS()) {
                customFieldsMetaData = DCApiFactoryProvider.getDCCustomColumnHandler().getCustomFieldsMetaData("CloudCustomFieldMapping", tableName);
            }
            else {
                customFieldsMetaData = DCApiFactoryProvider.getDCCustomColumnHandler().getCustomFieldsMetaData(tableName, columnName);
            }
            // A single row read shared by all fields; it is null when there is no row or the read
            // fails, and then every value is the field's default.
            final Row customFieldRow = this.getCustomFieldRow(tableName, columnName, primaryID);
            for (int i = 0; i < customFieldsMetaData.length(); ++i) {
                String extendedDatatype;
                final org.json.JSONObject customField = (org.json.JSONObject)customFieldsMetaData.get(i);
                final Hashtable hashtable = new Hashtable();
                if (CustomerInfoUtil.isSAS()) {
                    extendedDatatype = (customField.has("extendedDataType") ? customField.get("extendedDataType").toString() : customField.get("dataType").toString());
                }
                else {
                    extendedDatatype = (customField.has("extendedDataType") ? customField.get("extendedDataType").toString() : "--");
                }
                hashtable.put("displayName", customField.get("displayName"));
                // The row's value is used when the row exists and that column is not null;
                // otherwise defaultValue. Example: a row holding null for a field with default
                // 'N/A' shows 'N/A'.
                hashtable.put("value", (customFieldRow != null) ? ((customFieldRow.get((String)customField.get("columnName")) == null) ? customField.get("defaultValue") : customFieldRow.get((String)customField.get("columnName"))) : customField.get("defaultValue"));
                hashtable.put("dataType", customField.get("dataType"));
                hashtable.put("description", customField.get("description"));
                hashtable.put("defaultValue", customField.get("defaultValue"));
                hashtable.put("maxAllowedSize", customField.get("maxAllowedSize"));
                hashtable.put("columnName", customField.get("columnName"));
                hashtable.put("extendedDataType", extendedDatatype);
                hashtable.put("isPIIColumn", customField.has("isPIIColumn") ? customField.get("isPIIColumn") : "--");
                hashtable.put("addedBy", customField.has("addedBy") ? customField.get("addedBy") : "--");
                // Example: CHAR shows the localized CHAR label, a custom type PRIORITY shows
                // 'PRIORITY', and the '--' placeholder shows '--'.
                hashtable.put("inputFormat", inputFormat.containsKey(extendedDatatype) ? inputFormat.get(extendedDatatype) : extendedDatatype);
                customFields.add(hashtable);
            }
        }
        catch (final Exception e) {
            CustomColumnCoreService.logger.log(Level.SEVERE, "Exception while getting custom fields for the given resource ", e);
        }
        return customFields;
    }
    
    /**
     * isValidData uses this list to choose between the built-in type checks and the allowed-value
     * check for user types.
     */
    public List<String> getBasicDataTypeList() throws DCAPIException {
        try {
            final List<String> dataTypeList = (List<String>)DataTypeDefinition.getBasicDataTypes();
            return dataTypeList;
        }
        catch (final Exception e) {
            CustomColumnCoreService.logger.log(Level.SEVERE, "Exception while fetching Basic DataType List", e);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
        }
    }
    
    /**
     * Returns the handler's table of allowed data types as it is.
     */
    public Hashtable getAvailableDataTypes() {
        Hashtable hashtable = new Hashtable();
        hashtable = DCApiFactoryProvider.getDCCustomColumnHandler().getAllowedDataTypes();
        return hashtable;
    }
    
    /**
     * Writes one value into columnName for each ID in selectedResources, matching on the
     * resourceName column of tableName. Rows found are updated, IDs without a row get a new row,
     * and all changes go out in one update. The value is trimmed and a null value is stored as
     * null. Nothing happens when tableName is null; errors are logged and rethrown.
     */
    public static void modifyCustomColumnValue(final JSONObject customColumnJObj) throws Exception {
        try {
            final String columnName = (String)customColumnJObj.get("columnName");
            final String tableName = (String)customColumnJObj.get("tableName");
            Boolean.parseBoolean((String)customColumnJObj.get("IsInputFormatAsFileType"));
            final String resourceName = (String)customColumnJObj.get("resourceName");
            final String[] selectedResources = (String[])customColumnJObj.get("selectedResources");
            String customColumnValue = (String)customColumnJObj.get("customColumnValue");
            if (customColumnValue != null) {
                customColumnValue = customColumnValue.trim();
            }
            if (tableName != null) {
                final DataObject dataObject = SyMUtil.getPersistence().get(tableName, (Criteria)null);
                // Rows are looked up per ID in the DataObject already read, not queried one at a
                // time.
                for (int resource = 0; resource < selectedResources.length; ++resource) {
                    final Criteria criteria = new Criteria(new Column(tableName, resourceName), (Object)selectedResources[resource], 0);
                    Row customColumnRow = dataObject.getRow(tableName, criteria);
                    if (customColumnRow == null) {
                        customColumnRow = new Row(tableName);
                        // A new row needs the key as a Long, so each ID string must parse as a
                        // number here.
                        customColumnRow.set(resourceName, (Object)new Long(selectedResources[resource]));
                        customColumnRow.set(columnName, (Object)customColumnValue);
                        dataObject.addRow(customColumnRow);
                    }
                    else {
                        customColumnRow.set(columnName, (Object)customColumnValue);
                        dataObject.updateRow(customColumnRow);
                    }
                }
                SyMUtil.getPersistence().update(dataObject);
            }
        }
        catch (final Exception e) {
            CustomColumnCoreService.logger.log(Level.SEVERE, "Exception while modifying custom column value:", e);
            throw e;
        }
    }
    
    /**
     * Maps a table to its folder under customColumnFiles: the computer and MSP customer tables are
     * matched ignoring case, and every other table, unknown ones included, maps to Software.
     */
    public static String getFolderName(final String tableName) {
        if (tableName.equalsIgnoreCase("ManagedComputerCustomFields")) {
            return "Computer";
        }
        if (tableName.equalsIgnoreCase("MspCustomerCustomFields")) {
            return "Customer";
        }
        return "Software";
    }
    
    /**
     * Key column of each custom field table, using the same three-way split as getFolderName with
     * SOFTWARE_ID as the fallback.
     */
    public static String getColumnName(final String tableName) {
        if (tableName.equalsIgnoreCase("ManagedComputerCustomFields")) {
            return "RESOURCE_ID";
        }
        if (tableName.equalsIgnoreCase("MspCustomerCustomFields")) {
            return "CUSTOMER_ID";
        }
        return "SOFTWARE_ID";
    }
    
    /**
     * Clears one field for a resource: deletes its stored file, then sets the column to null in
     * the resource's row. Steps run file first, then row, and a failure at any step stops the rest
     * and sets status failure; the method returns a status map and never throws.
     */
    public Hashtable deleteCustomFieldValue(final Long resourceID, final Long customerID, final String columnDisplayName, final String tableName) {
        final Hashtable hashtable = new Hashtable();
        String status = "Success";
        String statusMessage = "Successfully removed the value for given custom field.";
        try {
            final String dbColumnName = DCApiFactoryProvider.getDCCustomColumnHandler().getColumnNameForDisplayColumn(tableName, columnDisplayName);
            // Example: customer 1, table ManagedComputerCustomFields, column COL1 and resource 42
            // give server.home/webapps/DesktopCentral/customColumnFiles/1/Computer/COL1/42.
            final String filePath = System.getProperty("server.home") + File.separator + "webapps" + File.separator + "DesktopCentral" + File.separator + "customColumnFiles" + File.separator + customerID + File.separator + getFolderName(tableName) + File.separator + dbColumnName + File.separator + resourceID;
            ApiFactoryProvider.getFileAccessAPI().deleteFile(filePath);
            final DataObject dataObject = DataAccess.get(tableName, new Criteria(Column.getColumn(tableName, getColumnName(tableName)), (Object)resourceID, 0));
            if (dataObject != null && !dataObject.isEmpty()) {
                // Only the first row for the ID is cleared; with no row, only the file deletion
                // has taken place.
                final Row row = dataObject.getRow(tableName);
                row.set(dbColumnName, (Object)null);
                dataObject.updateRow(row);
                DataAccess.update(dataObject);
            }
        }
        catch (final Exception e) {
            CustomColumnCoreService.logger.log(Level.SEVERE, "Exception while removing the file from disk ", e);
            status = "failure";
            statusMessage = "unable to remove the value from custom field.";
        }
        hashtable.put("status", status);
        hashtable.put("statusMessage", statusMessage);
        return hashtable;
    }
    
    /**
     * Returns the stored string in dbColumnName for the resource's row. A missing row throws
     * RESOURCE_NOT_AVAILABLE inside the try, which the catch turns into INTERNAL_ERROR like any
     * other failure, so callers see INTERNAL_ERROR in both cases.
     */
    public static String getCustomFieldFileName(final String dbColumnName, final String tableName, final Long resourceID) throws DCAPIException {
        final String criteriaColumn = getColumnName(tableName);
        try {
            final Row row = DBUtil.getRowFromDB(tableName, criteriaColumn, (Object)resourceID);
            if (row == null) {
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.RESOURCE_NOT_AVAILABLE, "dc.rest.api_customField_not_found", new String[0]);
            }
            final String columnValue = (String)row.get(dbColumnName);
            return columnValue;
        }
        catch (final Exception ex) {
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error_occured", new String[] { ex.getMessage() });
        }
    }
    
    /**
     * Sets each display-name-to-value pair in inputValues for one resource. Each display name is
     * turned into its column name, and CustomColumnCoreUtil.modifyCustomColumnValue is called with
     * one shared JSON whose columnName and customColumnValue are overwritten on every pass. The
     * loop stops at the first failure and status becomes failure. The outcome is returned as a
     * status map and logged to the security log with the inputs.
     */
    public Hashtable updateCustomField(final String tableName, final Long resourceID, final Map inputValues, final String isInputFormatAsFileType) throws DCAPIException {
        final Hashtable hashtable = new Hashtable();
        final JSONObject logData = new JSONObject();
        logData.put("Resource_IDs", (Object)resourceID);
        logData.put("Table_Name", (Object)tableName);
        logData.put("Custom_Field_Values", (Object)inputValues);
        String status = "success";
        String statusMessage = "Successfully updated the custom field with given value.";
        final JSONObject modifyCustomColumnJObj = new JSONObject();
        // A one-element array, because modifyCustomColumnValue works over a list of resources.
        final String[] selectedResourcesArray = { resourceID.toString() };
        modifyCustomColumnJObj.put((Object)"resourceName", (Object)"RESOURCE_ID");
        modifyCustomColumnJObj.put((Object)"selectedResources", (Object)selectedResourcesArray);
        modifyCustomColumnJObj.put((Object)"tableName", (Object)tableName);
        modifyCustomColumnJObj.put((Object)"IsInputFormatAsFileType", (Object)isInputFormatAsFileType);
        final Iterator iterator = inputValues.keySet().iterator();
        try {
            while (iterator.hasNext()) {
                final String columnDisplayName = iterator.next().toString();
                // A null value makes toString throw, which ends the loop with status failure.
                final String customColumnValue = inputValues.get(columnDisplayName).toString();
                final String columnName = DCApiFactoryProvider.getDCCustomColumnHandler().getColumnNameForDisplayColumn(tableName, columnDisplayName);
                modifyCustomColumnJObj.put((Object)"customColumnValue", (Object)customColumnValue);
                modifyCustomColumnJObj.put((Object)"columnName", (Object)columnName);
                new CustomColumnCoreUtil().modifyCustomColumnValue(modifyCustomColumnJObj);
            }
        }
        catch (final Exception e) {
            CustomColumnCoreService.logger.log(Level.SEVERE, "Exception while updating custom field for the given resource ", e);
            status = "failure";
            statusMessage = "unable to update custom field with given value.";
        }
        hashtable.put("status", status);
        hashtable.put("statusMessage", statusMessage);
        logData.put(CustomColumnCoreService.STATUS, (Object)status);
        logData.put("statusMessage", (Object)statusMessage);
        SecurityOneLineLogger.log("Inventory", "Custom_Fields_Changes", (Object)logData, Level.INFO);
        return hashtable;
    }
    
    /**
     * Returns the first row of tableName whose columnName equals primaryID, or null when there is
     * none or the read fails (logged).
     */
    public Row getCustomFieldRow(final String tableName, final String columnName, final Long primaryID) {
        Row row = null;
        try {
            final DataObject dataObject = DataAccess.get(tableName, new Criteria(Column.getColumn(tableName, columnName), (Object)primaryID, 0));
            if (dataObject != null && !dataObject.isEmpty()) {
                row = dataObject.getRow(tableName);
            }
        }
        catch (final DataAccessException e) {
            CustomColumnCoreService.logger.log(Level.SEVERE, "Exception while getting custom field row for the given resource ", (Throwable)e);
        }
        return row;
    }
    
    /**
     * Finds the customer that owns a resource: the computer's customer for
     * ManagedComputerCustomFields, the ID itself for MspCustomerCustomFields when that customer
     * exists, and InvSW's CUSTOMER_ID for InvSWCustomFields. Returns null for an unknown customer
     * or software, a software lookup error, or any other table. Errors outside the software branch
     * are not caught here.
     */
    public static Long getCustomerIDForCustomField(final String tableName, final Long selectedResource) throws DataAccessException {
        if (tableName.equalsIgnoreCase("ManagedComputerCustomFields")) {
            return com.adventnet.sym.server.admin.CustomerInfoUtil.getInstance().getCustomerIDForResID(selectedResource);
        }
        if (tableName.equalsIgnoreCase("MspCustomerCustomFields")) {
            // The MSP customer table is keyed by the customer ID itself, so once the customer is
            // found the same ID is returned.
            final DataObject dataObject = new CustomerUtil().getCustomerDetails(selectedResource);
            if (!dataObject.isEmpty()) {
                return selectedResource;
            }
        }
        else if (tableName.equalsIgnoreCase("InvSWCustomFields")) {
            try {
                final DataObject dataObject = DataAccess.get("InvSW", new Criteria(Column.getColumn("InvSW", "SOFTWARE_ID"), (Object)selectedResource, 0));
                if (dataObject.isEmpty()) {
                    return null;
                }
                final Row row = dataObject.getRow("InvSW");
                return (Long)row.get("CUSTOMER_ID");
            }
            catch (final Exception ex) {
                CustomColumnCoreService.logger.log(Level.SEVERE, "Exception while fetching customer Id for Software: " + selectedResource, ex);
                return null;
            }
        }
        return null;
    }
    
    /**
     * Returns the first custom column table whose viewDetails contain viewName, or null. Each
     * top-level entry is expected to be an object with a viewDetails object. Example: if
     * ManagedComputerCustomFields has 'SomeView' under viewDetails, 'SomeView' returns
     * 'ManagedComputerCustomFields'. If a view appears under two tables, the one found first in
     * the map's iteration order is returned.
     */
    public static String getCustomColumnTableName(final String viewName) {
        final JSONObject customColumnDetails = new CustomColumnCoreUtil().getCustomColumnDetails();
        for (final Object tableKey : customColumnDetails.keySet()) {
            final String customColumnTableName = (String)tableKey;
            final JSONObject viewDetails = (JSONObject)customColumnDetails.get(customColumnTableName);
            final JSONObject associatedViews = (JSONObject)viewDetails.get("viewDetails");
            if (associatedViews.containsKey(viewName)) {
                return customColumnTableName;
            }
        }
        return null;
    }
    
    /**
     * FRIENDLY_NAME_EMPTY and SoMConstants.FRIENDLY_NAME_DUPLICATE_EXISTS get their own messages;
     * every other code, null included, is reported as not found.
     */
    private String getFriendlyNameErrorMsg(final Long errorCode) {
        if (CustomColumnCoreService.FRIENDLY_NAME_EMPTY.equals(errorCode)) {
            return I18N.getMsg("dc.customColumn.import.computer.friendly_name.empty", new Object[0]);
        }
        if (SoMConstants.FRIENDLY_NAME_DUPLICATE_EXISTS.equals(errorCode)) {
            return I18N.getMsg("dc.customColumn.import.computer.friendly_name.duplicate_exists", new Object[0]);
        }
        return I18N.getMsg("dc.customColumn.import.computer.friendly_name.not_found", new Object[0]);
    }
    
    /**
     * Checks one CSV cell against a column's DATA_TYPE and SIZE and returns isValid as 'true' or
     * 'false' plus errorMessage. Values of a user type pass when they equal one of its allowed
     * values, ignoring case, and skip the size check. Otherwise the value's length must not exceed
     * SIZE. Example: INTEGER with size 3 and '1234' passes the digit test but fails on size.
     */
    public HashMap<String, String> isValidData(final HashMap<String, String> data, final String value, final String key) {
        Boolean isValid = Boolean.FALSE;
        Boolean isSizeValidationNeeded = Boolean.TRUE;
        final HashMap<String, String> isValidHM = new HashMap<String, String>();
        try {
            final String dataType = data.get("DATA_TYPE");
            // A missing or non-numeric SIZE, like any other exception, lands in the catch, which
            // reports the cell invalid with a general message.
            final int size = Integer.parseInt(data.get("SIZE"));
            String errorMessage = "";
            if (this.getBasicDataTypeList().contains(dataType)) {
                // CHAR accepts any text; INTEGER needs one or more digits and nothing else, so
                // '-5' and '+5' fail; BOOLEAN needs exactly lower-case 'true' or 'false' and skips
                // the size check. Any other built-in type name leaves isValid false and is
                // reported as a type error.
                switch (dataType.toUpperCase()) {
                    case "CHAR": {
                        isValid = true;
                        break;
                    }
                    case "INTEGER": {
                        isValid = value.matches("^\\d+$");
                        break;
                    }
                    case "BOOLEAN": {
                        isValid = value.matches("^(true|false)$");
                        isSizeValidationNeeded = Boolean.FALSE;
                        break;
                    }
                }
                if (!isValid) {
                    isValidHM.put("isValid", "false");
                    isValidHM.put("errorMessage", I18N.getMsg("dc.rest.api_customField_import_failed_invalid_data_type", new Object[] { value, key, dataType }));
                    return isValidHM;
                }
            }
            else {
                // The allowed values come from the handler's record for the user type; if that
                // list is missing, the stream throws and the catch reports the cell invalid.
                final ArrayList<Object> allowedValues = (ArrayList<Object>)DCApiFactoryProvider.getDCCustomColumnHandler().getCustomDataType(dataType).get("allowedValues");
                isValid = allowedValues.stream().map(Object::toString).anyMatch(allowedValue -> allowedValue.equalsIgnoreCase(value));
                isSizeValidationNeeded = Boolean.FALSE;
                if (!isValid) {
                    isValidHM.put("isValid", "false");
                    isValidHM.put("errorMessage", I18N.getMsg("dc.rest.api_customField_import_failed_invalid_custom_data_type", new Object[] { value, key, allowedValues }));
                    return isValidHM;
                }
            }
            if (value.length() > size && isSizeValidationNeeded) {
                isValidHM.put("isValid", "false");
                isValidHM.put("errorMessage", I18N.getMsg("dc.rest.api_customField_import_failed_invalid_size", new Object[] { value, key, size }));
                return isValidHM;
            }
            isValidHM.put("isValid", isValid.toString());
            isValidHM.put("errorMessage", errorMessage);
        }
        catch (final Exception exception) {
            CustomColumnCoreService.logger.log(Level.WARNING, "Exception while validating the datatype and Size :", exception);
            isValidHM.put("isValid", isValid.toString());
            isValidHM.put("errorMessage", "Please recheck imported values");
        }
        return isValidHM;
    }
    
    /**
     * Sorts each header cell into one group: INVALID_HEADER for an unknown name, CUSTOM_DATA for a
     * CUSTOM_DATA_HEADERS name that is not a defined column, FILE_DATATYPE for a defined column of
     * type FILE, or Valid for identifier headers and other defined columns. Example for COMPUTER:
     * Computer Name, Domain Name, OWNER, Foo give CUSTOM_DATA with OWNER and INVALID_HEADER with
     * Foo when neither is a column. An exception, such as an importType missing from
     * DEFAULT_HEADERS, returns false and may leave invalidHeader empty.
     */
    public boolean validateHeader(final String[] headerRow, final HashMap<String, List> invalidHeader, final HashMap<String, HashMap<String, String>> columnMetadataMap, final String importType) {
        try {
            final Set columnDisplayName = columnMetadataMap.keySet();
            final Map<String, List<String>> validationResults = Arrays.stream(headerRow).collect(Collectors.groupingBy(header -> {
                if (!columnDisplayName.contains(header) && !CustomColumnCoreService.DEFAULT_HEADERS.get(importType).contains(header)) {
                    return CustomColumnCoreService.CUSTOM_DATA_HEADERS.contains(header) ? "CUSTOM_DATA" : "INVALID_HEADER";
                }
                else {
                    // An identifier header is Valid even when a custom column of the same name
                    // exists, because the DEFAULT_HEADERS test comes first.
                    if (!CustomColumnCoreService.DEFAULT_HEADERS.get(importType).contains(header) && columnDisplayName.contains(header) && Optional.ofNullable(columnMetadataMap.get(header)).map(map -> "FILE".equalsIgnoreCase(map.get("DATA_TYPE"))).orElse(false)) {
                        return "FILE_DATATYPE";
                    }
                    else {
                        return "Valid";
                    }
                }
            }));
            // Only non-Valid, non-empty groups are copied, so an empty invalidHeader afterwards
            // means every header was accepted.
            validationResults.forEach((key, value) -> {
                if (!key.equals("Valid") && !value.isEmpty()) {
                    invalidHeader.put(key, value);
                }
            });
            return invalidHeader.isEmpty();
        }
        catch (final Exception exception) {
            CustomColumnCoreService.logger.log(Level.WARNING, "Exception while header so we failed the import", exception);
            final Boolean isValid = Boolean.FALSE;
            return isValid;
        }
    }
    
    /**
     * Picks the identifier path: friendly name or computer and domain for COMPUTER, software name
     * and version otherwise. A found ID then goes to validateResourceId for the user's access
     * check. For software, computerNameIndex and domainNameIndex hold the Software Name and
     * Version positions. Any exception becomes the incorrect mandatory fields message, so one bad
     * row does not stop the import.
     */
    private Map<String, Object> processRow(final String[] values, final String resourceType, final int friendlyNameIndex, final int computerNameIndex, final int domainNameIndex, final Long customerID, final DCUser dcUser) {
        try {
            final Map<String, Object> processResult = COMPUTER.equals(resourceType) ? ((friendlyNameIndex != -1) ? this.processComputerByFriendlyName(values, friendlyNameIndex, customerID) : this.processComputerByDomain(values, computerNameIndex, domainNameIndex, customerID)) : this.processSoftwareResource(values, computerNameIndex, domainNameIndex, customerID);
            final String tableName = COMPUTER.equals(resourceType) ? "ManagedComputerCustomFields" : "InvSWCustomFields";
            return (processResult.get("errorMessage") != null) ? processResult : this.validateResourceId((Long)processResult.get("resourceId"), tableName, dcUser);
        }
        catch (final Exception exception) {
            CustomColumnCoreService.logger.log(Level.SEVERE, "Error processing row: ", exception);
            return this.createResult(null, I18N.getMsg("dc.customColumn.import.computer.mandatory_fields.incorrect", new Object[0]));
        }
    }
    
    /**
     * A blank or whitespace-only name fails before any lookup. A friendly name cell missing from a
     * short row is null, so trim throws and processRow reports the incorrect-fields message.
     */
    private Map<String, Object> processComputerByFriendlyName(final String[] values, final int friendlyNameIndex, final Long customerID) {
        final String friendlyName = this.getValueAtIndex(values, friendlyNameIndex);
        if (friendlyName.trim().isEmpty()) {
            return this.createResult(null, this.getFriendlyNameErrorMsg(CustomColumnCoreService.FRIENDLY_NAME_EMPTY));
        }
        final Map<String, Long> resultMap = SoMComputerUtil.getInstance().getComputerByFriendlyName(friendlyName, customerID);
        // The lookup's ERROR_CODE decides: SUCCESS_CODE gives the returned resourceId, any other
        // code its mapped message.
        return CustomColumnCoreService.SUCCESS_CODE.equals(resultMap.get("ERROR_CODE")) ? this.createResult(resultMap.get("resourceId"), null) : this.createResult(null, this.getFriendlyNameErrorMsg(resultMap.get("ERROR_CODE")));
    }
    
    /**
     * A cell past the row's end is null and gives the empty-fields message. A complete name pair
     * can still resolve to null, which validateResourceId reports as incorrect.
     */
    private Map<String, Object> processComputerByDomain(final String[] values, final int computerNameIndex, final int domainNameIndex, final Long customerID) {
        final String computerName = this.getValueAtIndex(values, computerNameIndex);
        final String domainName = this.getValueAtIndex(values, domainNameIndex);
        if (computerName != null && domainName != null) {
            final Long resourceId = this.getResourceID(computerName, domainName, customerID);
            return this.createResult(resourceId, null);
        }
        CustomColumnCoreService.logger.log(Level.INFO, "computer name or domain name is null. Can't add the details.  Proceeding to the next record");
        CustomColumnCoreService.logger.log(Level.INFO, "Computer Name : ", computerName);
        CustomColumnCoreService.logger.log(Level.INFO, "Domain Name : ", domainName);
        return this.createResult(null, I18N.getMsg("dc.customColumn.import.computer.mandatory_fields.empty", new Object[0]));
    }
    
    /**
     * Names are trimmed only for the lookup. A null ID means no software matched for the customer,
     * and validateResourceId reports that as incorrect.
     */
    private Map<String, Object> processSoftwareResource(final String[] values, final int softwareNameIndex, final int versionIndex, final Long customerID) {
        final String softwareName = this.getValueAtIndex(values, softwareNameIndex);
        final String version = this.getValueAtIndex(values, versionIndex);
        if (softwareName != null && version != null) {
            final Long resourceId = InvSWUtils.getInstance().getSoftwareID(softwareName.trim(), version.trim(), customerID);
            return this.createResult(resourceId, null);
        }
        CustomColumnCoreService.logger.log(Level.INFO, "Software Name or Version is null. Cant add the details.  Proceeding to the next record");
        CustomColumnCoreService.logger.log(Level.INFO, "Software Name : ", softwareName);
        CustomColumnCoreService.logger.log(Level.INFO, "Version : ", version);
        return this.createResult(null, I18N.getMsg("dc.customColumn.import.computer.mandatory_fields.empty", new Object[0]));
    }
    
    /**
     * A null ID gives the incorrect-fields message for the table's type. Users in the
     * All_Managed_Computer role skip the scope check; others must manage the ID according to
     * isNotValidResource, or get the invalid-fields message.
     */
    private Map<String, Object> validateResourceId(final Long resourceID, final String tableName, final DCUser dcUser) {
        if (resourceID == null) {
            CustomColumnCoreService.logger.log(Level.INFO, "The resourceID got is null. Cant add the details.  Proceeding to the next record");
            return this.createResult(null, tableName.equals("ManagedComputerCustomFields") ? I18N.getMsg("dc.customColumn.import.computer.mandatory_fields.incorrect", new Object[0]) : I18N.getMsg("dc.customColumn.import.software.mandatory_fields.incorrect", new Object[0]));
        }
        if (!dcUser.isUserInRole("All_Managed_Computer") && this.isNotValidResource(tableName, dcUser.getLoginID(), resourceID.toString())) {
            CustomColumnCoreService.logger.log(Level.INFO, "The resourceID got is not valid. Cant add the details.  Proceeding to the next record");
            return this.createResult(null, tableName.equals("ManagedComputerCustomFields") ? I18N.getMsg("dc.customColumn.import.computer.mandatory_fields.invalid", new Object[0]) : I18N.getMsg("dc.customColumn.import.software.mandatory_fields.invalid", new Object[0]));
        }
        return this.createResult(resourceID, null);
    }
    
    /**
     * Returns null rather than throwing for an index outside the row, including the -1 used for
     * unused identifier columns.
     */
    private String getValueAtIndex(final String[] values, final int index) {
        return (index >= 0 && index < values.length) ? values[index] : null;
    }
    
    /**
     * Both keys are always present; callers test errorMessage for null to tell success from
     * failure.
     */
    private Map<String, Object> createResult(final Long resourceId, final String errorMessage) {
        final Map<String, Object> result = new HashMap<String, Object>();
        result.put("resourceId", resourceId);
        result.put("errorMessage", errorMessage);
        return result;
    }
    
    /**
     * For each header outside the type's identifier headers whose cell exists in this row, checks
     * the value with isValidData. Valid values are stored under the database column name from
     * columnDisplayName, and invalid ones add their error message. Returns columnDetails and an
     * errorMessage list, which may be empty.
     */
    private Map<String, Object> processResourceDetails(final String[] values, final Hashtable<String, Integer> indexHash, final HashMap<String, String> columnDisplayName, final String resourceType, final HashMap<String, HashMap<String, String>> columnMetadataMap) {
        final Hashtable<String, String> details = new Hashtable<String, String>();
        final ArrayList<String> importFailureReasons = new ArrayList<String>();
        indexHash.forEach((key, index) -> {
            // Cells past the end of a short row are skipped without a message, neither saved nor
            // reported. An empty cell in a CHAR column passes and is saved as an empty string.
            if (!CustomColumnCoreService.DEFAULT_HEADERS.get(resourceType).contains(key) && values.length > index) {
                final HashMap<String, String> validationResult = this.isValidData(columnMetadataMap.get(key), values[index], key);
                if (Boolean.parseBoolean(validationResult.get("isValid"))) {
                    final String columnName = columnDisplayName.get(key);
                    details.put(columnName, values[index]);
                }
                else {
                    importFailureReasons.add(validationResult.get("errorMessage"));
                }
            }
        });
        final Map<String, Object> result = new HashMap<String, Object>();
        result.put("columnDetails", details);
        result.put("errorMessage", importFailureReasons);
        return result;
    }
    
    static {
        // Runs once when the class loads, before any method can read these constants.
        CustomColumnCoreService.logger = Logger.getLogger(CustomColumnCoreService.class.getName());
        FRIENDLY_NAME_EMPTY = 3L;
        SUCCESS_CODE = 0L;
        // Filled by an instance initializer of an anonymous HashMap subclass; the map stays
        // mutable, and the code above only reads it.
        DEFAULT_HEADERS = new HashMap<String, List<String>>() {
            {
                this.put("COMPUTER", Arrays.asList("Computer Name", "Domain Name", "Friendly Name"));
                this.put("SOFTWARE", Arrays.asList("Software Name", "Version"));
            }
        };
        // A fixed-size list from Arrays.asList; names are compared exactly, including case.
        CUSTOM_DATA_HEADERS = Arrays.asList("OWNER", "LOCATION", "SEARCH_TAG", "NOTES", "OWNER_EMAIL_ID", "PRODUCT_NUMBER", "SHIPPING_DATE", "WARRANTY_EXPIRY_DATE");
    }
}
