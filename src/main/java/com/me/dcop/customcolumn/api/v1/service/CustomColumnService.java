/*
 * Serves custom-column operations for a REST layer: it reads custom data type definitions,
 * normalizes integer input, streams a stored custom-column file, applies bulk value changes and
 * passes through table metadata lookups. Five methods log any failure and rethrow it as a
 * DCAPIException with INTERNAL_ERROR. downloadFile lets its own DCAPIException through unchanged.
 * The three lookups at the end call CustomColumnHandler or DBUtil directly and catch nothing. Only
 * the static logger is shared, so the calls need no particular order.
 */
package com.me.dcop.customcolumn.api.v1.service;

import com.adventnet.db.persistence.metadata.DataTypeDefinition;
import com.adventnet.db.persistence.metadata.DataTypeManager;
import com.adventnet.sym.server.util.DBUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dcop.customcolumn.api.core.CustomColumnUtil;
import com.me.dcop.customcolumn.api.core.CustomResourceFinder;
import com.me.devicemanagement.framework.webclient.common.FileUploadUtil;
import com.me.devicemanagement.onpremise.server.admin.CustomColumnHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.json.simple.JSONObject;

public class CustomColumnService {
    private static Logger logger = Logger.getLogger(CustomColumnService.class.getName());

    public Map getCustomColumnPageDetails () throws DCAPIException {
        Map returnMap = new HashMap();
        try {
            List dataTypeArr=CustomColumnUtil.getDataTypes("CUSTOMDATATYPE", "DATATYPE");
            // The flag is true only when at least one type is found; a null list throws here and
            // becomes INTERNAL_ERROR.
            returnMap.put("containsCustomDataType", !dataTypeArr.isEmpty());
            returnMap.put("customDataTypeList", dataTypeArr);
        }catch (Exception ex){
            logger.log(Level.SEVERE,"Error occurred in getCustomColumnPageDetails:",ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,"dc.rest.api_internal_error");
        }
        return returnMap;
    }

    public List getAllowedValuesOfUDT(String dataType) throws DCAPIException {
        List returnList=new ArrayList();
        try {
            DataTypeDefinition dt = DataTypeManager.getDataTypeDefinition(dataType);
            // A null definition or null allowed-values object throws NullPointerException here,
            // which the catch turns into INTERNAL_ERROR.
            returnList=dt.getAllowedValues().getValueList();
        }catch(Exception e){
            logger.log(Level.SEVERE,"Exception while getting allowed values of UDT:"+e);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,"dc.rest.api_internal_error");
        }
        return returnList;
    }

    public Map getCustomDataType (String dataType) throws DCAPIException {
        Map dataTypeDetails=new HashMap();

        try {
            DataTypeDefinition dt = DataTypeManager.getDataTypeDefinition(dataType);
            List allowedValList=dt.getAllowedValues().getValueList();

            dataTypeDetails.put("dataType", dt.getDataType());
            dataTypeDetails.put("baseType", dt.getBaseType());
            dataTypeDetails.put("size", dt.getMaxLength());
            dataTypeDetails.put("defaultValue", dt.getDefaultValue());

            // The allowedValues key is added only for a non-empty list, so callers see the key
            // missing rather than an empty list.
            if (allowedValList!=null && !allowedValList.isEmpty()) {
                Iterator availItr = allowedValList.iterator();
                ArrayList allowedVal = new ArrayList();
                while (availItr.hasNext()) { allowedVal.add(availItr.next()); }
                dataTypeDetails.put("allowedValues", allowedVal);
            }
        }catch(Exception e){
            logger.log(Level.SEVERE,"Exception while getting details of UDT:",e);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,"dc.rest.api_internal_error");
        }
        return dataTypeDetails;
    }

    public String parseInteger(String customColumnValue){
        try {
            // Parsing and reformatting normalizes the text, so "007" becomes "7" and "+5" becomes
            // "5". Null, non-numeric or out-of-range input such as "3000000000" returns "0"
            // instead of failing.
            return String.valueOf(Integer.parseInt(customColumnValue));
        }catch(Exception ex){
            logger.log(Level.WARNING,"Entered wrong Integer : {0} \nException {1}", new Object[]{customColumnValue, ex.getMessage()});
            return "0";
        }
    }

    public Response downloadFile(Map downloadFileDetails) throws DCAPIException {
        try {
            String selectedResource= (String) downloadFileDetails.get("selectedResource");
            String tableName=(String) downloadFileDetails.get("tableName");
            String columnName=(String) downloadFileDetails.get("actualColumnName");

            // The rejection uses a plain Exception, so the generic catch below answers it with
            // INTERNAL_ERROR, not a bad-request status.
            if (columnName != null && FileUploadUtil.hasVulnerabilityInFileName(columnName)) {
                logger.log(Level.WARNING, "Going to reject the Download request, The path name provided has vulnerability: actualColumnName: {0}", new Object[]{columnName});
                throw new Exception("contains vulnerability in file name");
            }

            // A null or non-numeric selectedResource makes Long.valueOf throw
            // NumberFormatException, which is also reported as INTERNAL_ERROR.
            JSONObject columnValDetails= CustomColumnUtil.getCustomColumnValue(tableName,columnName,Long.valueOf(selectedResource));
            Long customerId=(Long)columnValDetails.get("CUSTOMER_ID");
            String fileName=(String)columnValDetails.get("COLUMN_VALUE");

            String parentFolder= CustomResourceFinder.getFolderName(tableName);
            // For example, customer 5 gives
            // server.home/webapps/DesktopCentral/customColumnFiles/5/folder/column/resourceId. The
            // file on disk is named by the resource id, while the stored COLUMN_VALUE supplies the
            // name the client sees.
            String filePath= System.getProperty("server.home") + File.separator + "webapps" + File.separator + "DesktopCentral"
                    +File.separator + "customColumnFiles"+File.separator+customerId+File.separator+parentFolder+File.separator+columnName+File.separator+selectedResource;

            File file = new File(filePath);
            // A missing file answers 400 with RESOURCE_NOT_AVAILABLE; the DCAPIException catch
            // below lets it through unchanged.
            if (!file.exists()) {
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.RESOURCE_NOT_AVAILABLE,"dc.rest.api_customField_not_found");
            }

            // The stored value is sent twice: quoted in Content-Disposition so the browser saves
            // it under that name, and raw in X-FileName.
            return Response.ok()
                    .header("Content-Disposition","attachment;filename="+"\""+fileName+"\"")
                    .header("X-FileName", fileName)
                    .entity(CustomColumnUtil.getFileStreamingOutput(file))
                    .build();
        }catch (DCAPIException ex){
            // Rethrowing first keeps the 400 from the missing-file check from being replaced by
            // the generic INTERNAL_ERROR below.
            throw ex;
        }catch (Exception ex){
            logger.log(Level.SEVERE,"Exception while downloading CustomColumn File {0}",ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,"dc.rest.api_internal_error");
        }
    }

    public Response modifyBulkCustomColumnValues(Map details) throws DCAPIException {
        try {
            // The empty 200 response is returned only when the util call returns without throwing;
            // any exception becomes INTERNAL_ERROR.
            CustomColumnUtil.modifyBulkCustomColumnValues(details);
        }catch (Exception e){
            logger.log(Level.SEVERE,"Exception in modifyCustomColumnValue:",e);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,"dc.rest.api_internal_error");
        }
        return Response.ok().build();
    }

    /**
     * Unlike the methods above, this one has no catch, so any runtime exception from the handler
     * reaches the caller unwrapped.
     */
    public List getColumnsOfTable(String tableName) {
        return CustomColumnHandler.getColumnsOfTable(tableName);
    }

    public HashMap<String, String> getDisplayNameForColumns(String tableName, List columnList) {
        return DBUtil.getDisplayNameForColumns(tableName, columnList);
    }

    public HashMap getDataTypes(String tableName) {
        return CustomColumnHandler.getDataTypeFromTable(tableName);
    }
}
