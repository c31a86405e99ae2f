package com.me.ems.framework.common.api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The register of the files the product keeps for its modules (table DCFiles): each file has an id,
 * its name, its location on disk or its URL, its owning customer (null for files shared by all) and
 * the module that owns it. A file is looked up by id within its module and customer.
 */
public class FileAccess {

    private static final Logger LOGGER = Logger.getLogger(FileAccess.class.getName());

    private static final String TABLE = "DCFiles";

    /** FILE_STATUS of a file that is registered but not yet complete (an upload in progress). */
    public static final int FILE_STATUS_NOT_READY = 1;

    /** FILE_STATUS of a complete file. */
    private static final int FILE_STATUS_READY = 0;

    /**
     * Registers the file at filePath for the customer and module and returns its id. The content
     * length is the file's size when it is on disk.
     */
    public Long addDCFile(String fileName, String filePath, Long customerId, String moduleName) throws Exception {
        File file = new File(filePath);
        long contentLength = file.isFile() ? file.length() : 0L;
        Row row = this.constructFileDetailsRow(fileName, filePath, "--", contentLength, "--", customerId, null, moduleName);
        return this.addOrUpdateDMFiles(row, null);
    }

    public Row constructFileDetailsRow(String fileName, String location, String contentType, Long contentLength, String remarks,
            Long customerId, Long expiryTime, String moduleName) {
        return this.constructFileDetailsRowWithStatus(fileName, location, contentType, contentLength, remarks, customerId, expiryTime,
                moduleName, FILE_STATUS_READY);
    }

    public Row constructFileDetailsRowWithStatus(String fileName, String location, String contentType, Long contentLength,
            String remarks, Long customerId, Long expiryTime, String moduleName, int status) {
        Row row = new Row(TABLE);
        row.set("FILE_NAME", fileName);
        row.set("FILE_SYSTEM_LOCATION", location);
        row.set("CONTENT_TYPE", contentType);
        row.set("CONTENT_LENGTH", contentLength);
        row.set("FILE_STATUS_REMARKS", remarks);
        row.set("CUSTOMER_ID", customerId);
        row.set("EXPIRY_TIME", expiryTime);
        row.set("MODULE_NAME", moduleName);
        row.set("FILE_STATUS", status);
        return row;
    }

    /**
     * Adds the file row, or, with a fileId, writes its set values over the registered file's. Returns
     * the file's id.
     */
    public Long addOrUpdateDMFiles(Row fileRow, Long fileId) throws Exception {
        if (fileId == null) {
            DataObject dataObject = new WritableDataObject();
            dataObject.addRow(fileRow);
            dataObject = DataAccess.add(dataObject);
            return (Long) dataObject.getFirstValue(TABLE, "FILE_ID");
        }
        DataObject dataObject = DataAccess.get(TABLE, idCriteria(fileId));
        Row row = dataObject.getFirstRow(TABLE);
        for (Object column : fileRow.getColumns()) {
            Object value = fileRow.get((String) column);
            if (!"FILE_ID".equals(column) && value != null) {
                row.set((String) column, value);
            }
        }
        dataObject.updateRow(row);
        DataAccess.update(dataObject);
        return fileId;
    }

    public DataObject getFileDetailsDO(Long fileId, Long customerId, String moduleName) throws DataAccessException {
        return DataAccess.get(TABLE, fileCriteria(fileId, moduleName).and(customerCriteria(customerId)));
    }

    public DataObject getFileDetailsDOWithoutCustomerID(Long fileId, String moduleName) throws Exception {
        return DataAccess.get(TABLE, fileCriteria(fileId, moduleName));
    }

    /** The file's name, or null when the customer's module holds no such file. */
    public String getFileName(Long fileId, Long customerId, String moduleName) throws APIException {
        return (String) this.getFileValue(fileId, customerId, moduleName, "FILE_NAME");
    }

    /** The file's location, or null when the customer's module holds no such file. */
    public String getFilePath(Long fileId, Long customerId, String moduleName) throws APIException {
        return (String) this.getFileValue(fileId, customerId, moduleName, "FILE_SYSTEM_LOCATION");
    }

    /** The location of the file with the id, whatever its module, or null. */
    public static String getFilePath(Long fileId) throws DataAccessException {
        DataObject dataObject = DataAccess.get(TABLE, idCriteria(fileId));
        return dataObject.isEmpty() ? null : (String) dataObject.getFirstValue(TABLE, "FILE_SYSTEM_LOCATION");
    }

    /** The registered file on disk, or null when the customer's module holds no such file. */
    public File getUploadedFile(Long fileId, Long customerId, String moduleName) throws Exception {
        String filePath = this.getFilePath(fileId, customerId, moduleName);
        return filePath == null ? null : new File(filePath);
    }

    public void updateFilePath(Long fileId, String filePath) throws Exception {
        UpdateQuery updateQuery = new UpdateQueryImpl(TABLE);
        updateQuery.setUpdateColumn("FILE_SYSTEM_LOCATION", filePath);
        updateQuery.setCriteria(idCriteria(fileId));
        DataAccess.update(updateQuery);
    }

    public void updateFilePathAndName(Long fileId, String filePath, String fileName) throws Exception {
        UpdateQuery updateQuery = new UpdateQueryImpl(TABLE);
        updateQuery.setUpdateColumn("FILE_SYSTEM_LOCATION", filePath);
        updateQuery.setUpdateColumn("FILE_NAME", fileName);
        updateQuery.setCriteria(idCriteria(fileId));
        DataAccess.update(updateQuery);
    }

    /** Removes the file from the register; the file on disk stays. */
    public void deleteFile(Long fileId) throws Exception {
        DataAccess.delete(TABLE, idCriteria(fileId));
    }

    /** Removes the customer's module file from the register and from disk. */
    public void deleteFileFromTableAndLocation(Long fileId, Long customerId, String moduleName) throws Exception {
        String filePath = this.getFilePath(fileId, customerId, moduleName);
        if (filePath == null) {
            return;
        }
        DataAccess.delete(TABLE, fileCriteria(fileId, moduleName).and(customerCriteria(customerId)));
        File file = new File(filePath);
        if (file.exists() && !file.delete()) {
            LOGGER.log(Level.WARNING, "Cannot delete the file {0}", filePath);
        }
    }

    /** Sets column to value in the rows of table whose keyColumn is keyValue. */
    public static void modifyDbUpdate(String table, String column, String keyColumn, Object keyValue, Object value) throws DataAccessException {
        UpdateQuery updateQuery = new UpdateQueryImpl(table);
        updateQuery.setUpdateColumn(column, value);
        updateQuery.setCriteria(new Criteria(Column.getColumn(table, keyColumn), keyValue, QueryConstants.EQUAL));
        DataAccess.update(updateQuery);
    }

    private Object getFileValue(Long fileId, Long customerId, String moduleName, String column) throws APIException {
        try {
            DataObject dataObject = this.getFileDetailsDO(fileId, customerId, moduleName);
            return dataObject.isEmpty() ? null : dataObject.getFirstValue(TABLE, column);
        } catch (DataAccessException ex) {
            throw new APIException(ex);
        }
    }

    private static Criteria idCriteria(Long fileId) {
        return new Criteria(Column.getColumn(TABLE, "FILE_ID"), fileId, QueryConstants.EQUAL);
    }

    private static Criteria fileCriteria(Long fileId, String moduleName) {
        return idCriteria(fileId).and(new Criteria(Column.getColumn(TABLE, "MODULE_NAME"), moduleName, QueryConstants.EQUAL));
    }

    /** The customer's files; with no customer, the files shared by all customers. */
    private static Criteria customerCriteria(Long customerId) {
        return new Criteria(Column.getColumn(TABLE, "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
    }
}
