/*
 * Declares what each edition's custom column handler must supply; the interface has no fields, so
 * implementations keep their own state. View and filter setup works on a ViewContext or a
 * JSONObject. Column definitions travel as ColumnDefinition or persistence Row objects. Several
 * API-facing methods take plain Maps and report failures as DCAPIException, and some of them build
 * a JAX-RS Response.
 */
package com.adventnet.sym.webclient.admin.customcolumn;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.json.simple.JSONObject;

/**
 * The product's custom columns (user-defined columns of the computer, customer and other tables):
 * their definitions and data types, their place in views and filters, and the upload and download
 * of their values. DCApiFactoryProvider.getDCCustomColumnHandler() hands out the edition's
 * implementation.
 */
public interface DCCustomColumnHandler {

    /**
     * Declared to throw MetaDataException, so a failed metadata read reaches the view code that
     * calls it instead of being hidden.
     */
    void setTablePrimaryKeyInfoInRequest(ViewContext viewCtx) throws MetaDataException;

    void populateOldCustomColumnInViewsAndFilters(JSONObject customColumnJSON);

    String getCustomColumns(String customColumnBaseTableName);

    String getManagedComputerCustomColumns();

    void setPIICustomColumnsInfo(ViewContext viewCtx) throws Exception;

    Criteria getOPCriteria() throws Exception;

    void setDynamicColDef(ColumnDefinition columnDefinition) throws Exception;

    List getColumnsOfTable(String tableName);

    HashMap<String, String> getDisplayNameForColumns(String tableName, List columnList);

    /**
     * Returns a JAX-RS Response, so the implementation builds the whole reply, status included,
     * rather than handing back a plain value.
     */
    Response downloadFile(Map downloadFileDetails) throws DCAPIException;

    Map getCustomColumnPageDetails() throws DCAPIException;

    Map getCustomDataType(String dataType) throws DCAPIException;

    /**
     * Takes a column name as well as the data type; the one-argument look-up further down takes
     * only the data type.
     */
    List getAllowedValuesOfUDT(String dataType, String columnName) throws DCAPIException;

    /**
     * Like downloadFile, answers with a ready Response built from the Map of details it is given.
     */
    Response modifyBulkCustomColumnValues(Map details) throws DCAPIException;

    void saveUploadedFile(Map<String, String> uploadDetails, File uploadedFile, Long customerID) throws DCAPIException;

    List getAllowedVauesOfUDT(String columnDataType) throws DCAPIException;

    org.json.JSONArray getCustomFieldsMetaData(String tableName, String columnName) throws DCAPIException;

    Long getColumnID(String tableName, String columnName) throws Exception;

    String getColRow(Row columndetailsRow);

    String[] getAllActiveProduct();

    String getExtendedDataTypeName(String columnName, String tableName);

    String getLengthOfUDT(String columnname, String tablename) throws Exception;

    String getDisplayName(String tableName, String columnName);

    void deleteCustomColumn(Map deleteCustomColumnObj) throws Exception;

    void updateColumnDetailsExtn(Map addCustomColumnJObj) throws Exception;

    /**
     * One of two overloads on the same table, column and ColumnDefinition; the next one also
     * receives a Map of the request's details.
     */
    void modifyCustomColumn(String tableName, String actualColumnName, ColumnDefinition columnDefinition) throws Exception;

    void modifyCustomColumn(String tableName, String actualColumnName, ColumnDefinition columnDefinition, Map modifyCustomColumnJObj) throws Exception;

    String getColumnNameForDisplayColumn(String tableName, String displayName);

    Boolean isDisplayNameAvailable(String tableName, String columnName);

    boolean isDataTypeAvailable(String dataType);

    void addCustomDataType(Map customDataTypeJObj) throws Exception;

    void addCustomColumn(Map addCustomColumnJObj) throws Exception, DCAPIException;

    /**
     * Looks a column up by the id that getColumnID returns for a table and column name.
     */
    Map getCustomColumnMetaData(Long columnID) throws Exception;

    Row getColumnDetailsRow(Long columnID) throws Exception;

    Map saveCustomerFieldDetails(File csvFile, Long userID, DCUser dcUser) throws DCAPIException;

    /**
     * The raw Hashtable and HashMap return types carry no generic types, so their entries come
     * back as Object.
     */
    Hashtable getAllowedDataTypes();

    HashMap getDataTypes(String tableName);
}
