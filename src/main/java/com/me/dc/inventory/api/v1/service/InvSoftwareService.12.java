package com.me.dc.inventory.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.inventory.InvSWLicenseHandler;
import com.adventnet.sym.server.inventory.InvSWMeteringUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.inventory.factory.InvSoftwareInterface;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.ems.framework.common.api.utils.FileAccess;
import com.me.ems.framework.common.api.utils.FileStreamingOutput;
import java.io.File;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.ws.rs.core.Response;
import org.json.simple.JSONObject;

/**
 * Software inventory service behind the license calls. It builds column hashes from request maps,
 * reads license rows joined through InvLicenseToSWRel, and serves or clears the stored license,
 * invoice and purchase order files. A file slot holding "--" counts as empty.
 */
public class InvSoftwareService implements InvSoftwareInterface
{

    Logger logger = Logger.getLogger("InvSoftwareService");
    private static String sourceClass = InvSoftwareService.class.getName();

    /**
     * Turns the request map into a hash keyed by column names. For an add, text fields go through
     * getStringValue; for an update they are taken as sent and may be null. Dates always end as
     * epoch milliseconds, with 0 for absent or unreadable input. Malformed numbers throw
     * NumberFormatException out of this method.
     */
    private HashMap getLicenseHash(Map licenseDetailsMap, boolean isAddLicense, Long customerId) throws Exception
    {
        String purchasedCopiesStr = (String) licenseDetailsMap.get("noOfCopiesPurchased");
        String licenseName = (String) licenseDetailsMap.get("licenseName");
        String purchasedDate = (String) licenseDetailsMap.get("purchasedDate");
        String expDate = (String) licenseDetailsMap.get("expiryDate");
        String selectedComputerListID = (String) licenseDetailsMap.get("selectedComputerList");

        // Null or empty text gives no cost. Any other text must be a decimal number, e.g. "199.99"
        // becomes exactly 199.99.
        BigDecimal licenseCost = licenseDetailsMap.get("licenseCost") != null && !((String) licenseDetailsMap.get("licenseCost")).equalsIgnoreCase("") ? new BigDecimal(String.valueOf(licenseDetailsMap.get("licenseCost"))) : null;
        // "0" is treated as no edition; "3" becomes 3L.
        Long licenseEdition = licenseDetailsMap.get("licenseEdition") != null && !((String) licenseDetailsMap.get("licenseEdition")).equalsIgnoreCase("0") ? Long.parseLong((String) licenseDetailsMap.get("licenseEdition")) : null;

        String licensedTo, comments, licenseKey, licenseOwner, invoiceNumber, licenseReferenceNumber, vendor, location, purchaseOrderNumber;

        if (isAddLicense) {
            licensedTo = getStringValue(licenseDetailsMap, "licensedTo");
            comments = getStringValue(licenseDetailsMap, "remarks");
            licenseKey = getStringValue(licenseDetailsMap, "licenseKey");
            licenseOwner = getStringValue(licenseDetailsMap, "licenseOwner");
            invoiceNumber = getStringValue(licenseDetailsMap, "invoiceNumber");
            licenseReferenceNumber = getStringValue(licenseDetailsMap, "licenseReferenceNumber");
            vendor = getStringValue(licenseDetailsMap, "vendor");
            location = getStringValue(licenseDetailsMap, "location");
            purchaseOrderNumber = getStringValue(licenseDetailsMap, "purchaseOrderNumber");
        } else {
            licensedTo = (String) licenseDetailsMap.get("licensedTo");
            comments = (String) licenseDetailsMap.get("remarks");
            licenseKey = (String) licenseDetailsMap.get("licenseKey");
            licenseOwner = (String) licenseDetailsMap.get("licenseOwner");
            invoiceNumber = (String) licenseDetailsMap.get("invoiceNumber");
            licenseReferenceNumber = (String) licenseDetailsMap.get("licenseReferenceNumber");
            vendor = (String) licenseDetailsMap.get("vendor");
            location = (String) licenseDetailsMap.get("location");
            purchaseOrderNumber = (String) licenseDetailsMap.get("purchaseOrderNumber");
        }

        List<Long> selectedComputerIDList = new ArrayList<>();
        if (selectedComputerListID != null && !selectedComputerListID.equalsIgnoreCase("")) {

            // Each comma-separated part must be a bare number. "12,15" gives [12, 15], and
            // "12,15," also works because split drops trailing empty parts. "12, 15" or "12,,15"
            // throws.
            String[] computerID = selectedComputerListID.split(",");
            for (String aComputerID : computerID) {
                selectedComputerIDList.add(Long.parseLong(aComputerID));
            }
        }

        // Only absence gives null; an empty string throws on parse.
        Integer purchasedCopies = null;
        if (purchasedCopiesStr != null) {
            purchasedCopies = Integer.parseInt(purchasedCopiesStr);
        }
        // Each entry holds the stored file name as key and its path as value. A missing or empty
        // parameter gives null for both.
        Map.Entry<String,String> invoiceFileEntry = getEMSAPIFileFromDetailsMap(licenseDetailsMap,"invoiceFile","Inv_sw_license",customerId);
        Map.Entry<String,String> licenseFileEntry = getEMSAPIFileFromDetailsMap(licenseDetailsMap,"licenseFile","Inv_sw_license",customerId);
        Map.Entry<String,String> poFileEntry = getEMSAPIFileFromDetailsMap(licenseDetailsMap,"purchaseOrderCopy","Inv_sw_license",customerId);

        String invoiceFile = invoiceFileEntry!=null ? invoiceFileEntry.getValue() : null;
        String licenseFile = licenseFileEntry!=null ? licenseFileEntry.getValue() : null;
        String poFile = poFileEntry!=null ? poFileEntry.getValue() : null;

        String invoiceFileName = invoiceFileEntry!=null ? invoiceFileEntry.getKey() : null;
        String licenseFileName = licenseFileEntry !=null ? licenseFileEntry.getKey() : null;
        String poFileName = poFileEntry !=null ? poFileEntry.getKey() : null;

        Long purchasedTime = null;
        Long expiryTime = null;

        if (isAddLicense) {
            purchasedTime = 0L;
            expiryTime = 0L;
        }

        if (purchasedDate != null) {
            // Parsed at local midnight in the server's default time zone. The formatter is lenient
            // and parse(String) ignores trailing text, so an out-of-range month rolls into the
            // next year instead of failing.
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
            try {
                purchasedTime = sdf.parse(purchasedDate).getTime();
            } catch (ParseException exp) {
                logger.log(Level.WARNING, "Inventory Management : Exception while parsing purchased date during save license info ", exp);
            }
        }
        if (expDate != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
            try {
                expiryTime = sdf.parse(expDate).getTime();
            } catch (ParseException exp) {
                logger.log(Level.WARNING, "Inventory Management : Exception while parsing expiry date during save license info ", exp);
            }
        }
        // Whether adding or updating, an absent or unparseable date ends up as 0, so PURCHASE_DATE
        // and EXPIRY_DATE are never null.
        if (purchasedTime == null) {
            purchasedTime = 0L;
        }
        if (expiryTime == null) {
            expiryTime = 0L;
        }

        logger.log(Level.FINE, "Inventory Management : License Details Obtained from UI to save : ");
        logger.log(Level.FINE, "purchasedCopies = " + purchasedCopies + "\nlicensedTo = " + licensedTo + "\npurchasedDate = "
                + purchasedDate + "\nexpDate = " + expDate + "\ncomments = " + comments);

        HashMap licenseInfoHash = new HashMap();
        licenseInfoHash.put("LICENSED_TO", licensedTo);
        licenseInfoHash.put("NO_OF_COPIES", purchasedCopies);
        licenseInfoHash.put("PURCHASE_DATE", purchasedTime);
        licenseInfoHash.put("EXPIRY_DATE", expiryTime);
        licenseInfoHash.put("REMARKS", comments);
        licenseInfoHash.put("INVOICE_FILE", invoiceFile);
        licenseInfoHash.put("INVOICE_FILE_NAME", invoiceFileName);
        licenseInfoHash.put("LICENSE_FILE", licenseFile);
        licenseInfoHash.put("LICENSE_FILE_NAME", licenseFileName);
        licenseInfoHash.put("LICENSE_KEY", licenseKey);
        licenseInfoHash.put("LICENSEOWNER", licenseOwner);
        licenseInfoHash.put("LICENSENAME", licenseName);
        licenseInfoHash.put("LICENSE_EDITION_ID", licenseEdition);
        licenseInfoHash.put("LICENSE_COST", licenseCost);
        licenseInfoHash.put("INVOICE_NUMBER", invoiceNumber);
        licenseInfoHash.put("PO_NUMBER", purchaseOrderNumber);
        licenseInfoHash.put("LIC_REF_NUMBER", licenseReferenceNumber);
        licenseInfoHash.put("VENDOR", vendor);
        licenseInfoHash.put("LOCATION", location);
        licenseInfoHash.put("PO_FILE", poFile);
        licenseInfoHash.put("PO_FILE_NAME", poFileName);
        // An absent parameter gives null here, while an empty string gives an empty list, so the
        // two cases stay distinct.
        licenseInfoHash.put("MAPPEDCOMPUTER", selectedComputerListID != null ? selectedComputerIDList : null);
        
        return licenseInfoHash;
    }

    /**
     * The parameter must be a map carrying "fileID". Its value is read through toString, so a
     * number or numeric text both work. Name and path are looked up under the given module and
     * customer.
     */
    public Map.Entry<String,String> getEMSAPIFileFromDetailsMap(Map detailsMap, String paramName, String moduleName, Long customerID) throws Exception {
        FileAccess fileAccess = new FileAccess();
        Map<String, Object> emsFilesResponse = (Map) detailsMap.get(paramName);
        if(emsFilesResponse!=null && !emsFilesResponse.isEmpty()) {
            Long fileID =Long.parseLong(emsFilesResponse.get("fileID").toString());
            return new AbstractMap.SimpleEntry<>(fileAccess.getFileName(fileID, customerID, moduleName), fileAccess.getFilePath(fileID, customerID, moduleName));
        }
        return null;
    }


    @Override
    public FileStreamingOutput getFileStreamingOutput(File file) throws DCAPIException {
        return new FileStreamingOutput(file);
    }

    @Override

    public FileStreamingOutput getFileStreamingOutput(String filePath) throws DCAPIException {
        return new FileStreamingOutput(filePath);
    }

    /**
     * Resolves the stored name and path of one license file. Returns null, not an error, when the
     * row names a path that is not on disk.
     */
    @Override
    public org.json.JSONObject getLicenseFileDetails(Long swID, Long licenseDetailsID, String fileType) throws DCAPIException {
        try {
            DataObject dataObject = this.getLicenseDOForFiles(swID, licenseDetailsID, fileType);
            if (dataObject == null || dataObject.isEmpty()) {
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INSUFFICIENT_DATA, "Invalid License Details ID", new String[0]);
            }
            Row licenseRow = dataObject.getFirstRow("InvSWLicenseDetails");
            String fileName = "";
            String filePath = "";

            if (fileType.equalsIgnoreCase("license")) {
                fileName = (String) licenseRow.get("LICENSE_FILE_NAME");
                filePath = (String) licenseRow.get("LICENSE_FILE_PATH");
            } else if(fileType.equalsIgnoreCase("invoice")){
                fileName = (String) licenseRow.get("INVOICE_FILE_NAME");
                filePath = (String) licenseRow.get("INVOICE_FILE_PATH");
            }else if(fileType.equalsIgnoreCase("purchaseOrderCopy")){
                fileName = (String) licenseRow.get("PO_FILE_NAME");
                filePath = (String) licenseRow.get("PO_FILE_PATH");
            }

            // "--" and blank both mean no file. A fileType other than the three handled leaves
            // filePath as "" and so also ends here as NOT_FOUND.
            if (filePath.equalsIgnoreCase("--") || filePath.trim().equalsIgnoreCase("")) {
                throw new DCAPIException(Response.Status.NOT_FOUND, DCAPIErrorCodes.RESOURCE_NOT_AVAILABLE, "dc.rest.api_customField_not_found", new String[0]);
            }

            if (!ApiFactoryProvider.getFileAccessAPI().isFileExists(filePath)) {
                return null;
            }
            org.json.JSONObject fileDetails = new org.json.JSONObject();
            fileDetails.put("FILE_NAME", fileName);
            fileDetails.put("FILE_PATH", filePath);

            return fileDetails;

        } catch (DCAPIException e) {
            throw e;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while fetching license details", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }
    public DataObject getLicenseDOForAllFiles(Long softwareID, Long licenseDetailsID)
            throws SyMException {
        try {
        Criteria crit = new Criteria(Column.getColumn("InvLicenseToSWRel", "MANAGED_SW_ID"), softwareID, 0);
        // A given licenseDetailsID replaces the software criterion rather than adding to it. The
        // software ID then plays no part in which rows match.
        if (licenseDetailsID != null) {
            crit = new Criteria(Column.getColumn("InvSWLicenseDetails", "LICENSE_DETAILS_ID"), licenseDetailsID, 0);
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("InvSWLicense"));
        query.addJoin(new Join("InvSWLicense", "InvLicenseToSWRel", new String[]{"LICENSE_ID"}, new String[]{"LICENSE_ID"}, 2));
        query.addJoin(new Join("InvLicenseToSWRel", "InvSWLicenseDetails", new String[]{"LICENSE_ID"}, new String[]{"LICENSE_ID"}, 2));
        query.addSelectColumn(Column.getColumn(null, "*"));
        SortColumn sortColumn = new SortColumn(Column.getColumn("InvSWLicenseDetails", "LICENSE_DETAILS_ID"), false);
        query.addSortColumn(sortColumn);
        query.setCriteria(crit);
        DataObject dobj = SyMUtil.getPersistence().get(query);
        return dobj;
    } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, "getLicenseDOForAllFiles", "Exception occurred", ex);
            throw new SyMException(1001, ex);
        }
}
    private DataObject getLicenseDOForFiles(Long softwareID, Long licenseDetailsID, String fileType)
            throws SyMException {
        try {
            Criteria crit = new Criteria(Column.getColumn("InvLicenseToSWRel", "MANAGED_SW_ID"), softwareID, 0);
            // As in getLicenseDOForAllFiles, a licenseDetailsID replaces the software criterion
            // instead of narrowing it.
            if (licenseDetailsID != null) {
                crit = new Criteria(Column.getColumn("InvSWLicenseDetails", "LICENSE_DETAILS_ID"), licenseDetailsID, 0);
            }
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvSWLicense"));
            query.addJoin(new Join("InvSWLicense", "InvLicenseToSWRel", new String[]{"LICENSE_ID"}, new String[]{"LICENSE_ID"}, 2));
            query.addJoin(new Join("InvLicenseToSWRel", "InvSWLicenseDetails", new String[]{"LICENSE_ID"}, new String[]{"LICENSE_ID"}, 2));
            query.addSelectColumn(Column.getColumn(null, "*"));
            // Rows are ordered by LICENSE_DETAILS_ID, so getFirstRow in the caller picks a fixed
            // row when one software has several details.
            SortColumn sortColumn = new SortColumn(Column.getColumn("InvSWLicenseDetails", "LICENSE_DETAILS_ID"), false);
            query.addSortColumn(sortColumn);
            // Only rows that actually hold a file of the requested type
            if (fileType.equalsIgnoreCase("invoice")) {
                crit = crit.and(new Criteria(Column.getColumn("InvSWLicenseDetails", "INVOICE_FILE_NAME"), "--", 1));
            } else if (fileType.equalsIgnoreCase("purchaseOrderCopy")){
                crit = crit.and(new Criteria(Column.getColumn("InvSWLicenseDetails", "PO_FILE_NAME"), "--", 1));
            } else {
                crit = crit.and(new Criteria(Column.getColumn("InvSWLicenseDetails", "LICENSE_FILE_NAME"), "--", 1));
            }
            query.setCriteria(crit);
            DataObject dobj = SyMUtil.getPersistence().get(query);
            return dobj;
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, "getSWLicenseDetailsDO", "Exception occurred", ex);
            throw new SyMException(1001, ex);
        }
    }

    /**
     * Removes the uploaded files named in the request, both the table entry and the stored file,
     * under the same module used when reading them. They go in the order invoice, license,
     * purchase order. An exception on one leaves the later ones in place.
     */
    public void deleteTempDCFilesEntry(Map licenseDetailsMap, Long customerId) throws Exception {
        FileAccess fileAccess = new FileAccess();
        Long invoiceFileId = getEMSAPIFileIdFromDetailsMap(licenseDetailsMap, "invoiceFile");
        Long licenseFileId = getEMSAPIFileIdFromDetailsMap(licenseDetailsMap, "licenseFile");
        Long poFileId = getEMSAPIFileIdFromDetailsMap(licenseDetailsMap,"purchaseOrderCopy");
        if(invoiceFileId!=null){
            fileAccess.deleteFileFromTableAndLocation(invoiceFileId,customerId,"Inv_sw_license");
        }
        if(licenseFileId!=null){
            fileAccess.deleteFileFromTableAndLocation(licenseFileId,customerId,"Inv_sw_license");
        }
        if(poFileId!=null){
            fileAccess.deleteFileFromTableAndLocation(poFileId,customerId,"Inv_sw_license");
        }
    }
    /**
     * Same "fileID" rule as getEMSAPIFileFromDetailsMap. A missing or empty map gives null and
     * that file is skipped.
     */
    private Long getEMSAPIFileIdFromDetailsMap(Map detailsMap,String paramName){
        Map<String, Object> emsFilesResponse = (Map) detailsMap.get(paramName);
        if(emsFilesResponse!=null && !emsFilesResponse.isEmpty()){
            return  Long.parseLong(emsFilesResponse.get("fileID").toString());
        }
        return null;
    }

    /**
     * Clears one stored file of a license. It deletes the file from disk first and only then sets
     * the three matching columns to "--", so a failed disk delete leaves the row untouched. The
     * branches test distinct names, so at most one runs. An unrecognised fileType runs none of
     * them, writes the row back unchanged and still returns true.
     */
    @Override
    public boolean deleteLicenseFiles(Long swID, Long licenseDetailsID, String fileType) throws DCAPIException {

        InvSWLicenseHandler swLicenseHandler = new InvSWLicenseHandler();
        try {
            DataObject dataObject = swLicenseHandler.getSWLicenseDetailsDO(swID, licenseDetailsID);

            if (dataObject == null || dataObject.isEmpty()) {
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INSUFFICIENT_DATA, "Invalid License Details ID", new String[0]);
            }
            Row licenseRow = dataObject.getFirstRow("InvSWLicenseDetails");
            if (fileType.equalsIgnoreCase("license")) {
                String licensePath = (String) licenseRow.get("LICENSE_FILE_PATH");
                // "--" marks an empty slot, so deleting the same file a second time gives
                // NOT_FOUND without touching the disk.
                if (licensePath != null && licensePath.equalsIgnoreCase("--")) {
                    throw new DCAPIException(Response.Status.NOT_FOUND, DCAPIErrorCodes.RESOURCE_NOT_AVAILABLE, "dc.rest.api_customField_not_found", new String[0]);
                }
                if (!ApiFactoryProvider.getFileAccessAPI().deleteFile(licensePath)) {
                    throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
                }

                // All three columns become "--" together. getLicenseFileDetails and
                // getLicenseDOForFiles read the name or path columns to decide whether a file is
                // present.
                licenseRow.set("LICENSE_FILE_NAME", "--");
                licenseRow.set("LICENSE_CANONICAL_PATH", "--");
                licenseRow.set("LICENSE_FILE_PATH", "--");

            } if(fileType.equalsIgnoreCase("invoice")) {
                String invoicePath = (String) licenseRow.get("INVOICE_FILE_PATH");
                if (invoicePath != null && invoicePath.equalsIgnoreCase("--")) {
                    throw new DCAPIException(Response.Status.NOT_FOUND, DCAPIErrorCodes.RESOURCE_NOT_AVAILABLE, "dc.rest.api_customField_not_found", new String[0]);
                }
                if (!ApiFactoryProvider.getFileAccessAPI().deleteFile(invoicePath)) {
                    {
                        throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
                    }
                }
                licenseRow.set("INVOICE_FILE_NAME","--");
                licenseRow.set("INVOICE_CANONICAL_PATH","--");
                licenseRow.set("INVOICE_FILE_PATH","--");
            }
            if(fileType.equalsIgnoreCase("purchaseOrderCopy")) {
                String poFilePath = (String) licenseRow.get("PO_FILE_PATH");
                if (poFilePath != null && poFilePath.equalsIgnoreCase("--")) {
                    throw new DCAPIException(Response.Status.NOT_FOUND, DCAPIErrorCodes.RESOURCE_NOT_AVAILABLE, "dc.rest.api_customField_not_found", new String[0]);
                }
                if (!ApiFactoryProvider.getFileAccessAPI().deleteFile(poFilePath)) {
                    {
                        throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
                    }
                }
                licenseRow.set("PO_FILE_NAME","--");
                licenseRow.set("PO_FILE_PATH","--");
                licenseRow.set("PO_CANONICAL_PATH","--");
            }
            // The persistence update writes what the DataObject holds, so the edited row is put
            // back into it first.
            dataObject.updateRow(licenseRow);
            SyMUtil.getPersistence().update(dataObject);

            return true;

        }catch (DCAPIException e) {
            throw e;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while fetching license details", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }    @Override
    public Hashtable getRuleUsageDetails(Long ruleID) throws DCAPIException{
        Hashtable ruleUsage = new Hashtable();
        Hashtable defTabDetails = InvSWMeteringUtil.getInstance().getRulesDetails(ruleID, "report");
        ruleUsage.put("usageCount", defTabDetails.getOrDefault("TOTAL_RUN_COUNT", "0"));
        ruleUsage.put("usageTimeHrs", defTabDetails.getOrDefault("TOTAL_RUN_TIME", "0"));
        return ruleUsage;
    }


}
