package com.me.dc.inventory.api.v1.service;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.inventory.InvAlertsHandler;
import com.adventnet.sym.server.inventory.InvDBUtil;
import com.adventnet.sym.server.inventory.InvProhibitedSWReqUtil;
import com.adventnet.sym.server.inventory.InvSWLicenseHandler;
import com.adventnet.sym.server.inventory.InvSWLicenseUtil;
import com.adventnet.sym.server.inventory.InvSWUtils;
import com.adventnet.sym.server.inventory.InvUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.inventory.core.InventoryUtil;
import com.me.dc.inventory.factory.InvSoftwareInterface;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.csv.UEMSCSVReader;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.ems.framework.common.api.utils.FileAccess;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;
import javax.ws.rs.core.Response;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Inventory software operations behind InvSoftwareInterface: adding a license by hand, importing
 * licenses from CSV and sending a test mail.
 */
public class InvSoftwareService implements InvSoftwareInterface {

    Logger logger = Logger.getLogger("InvSoftwareService");

    @Override
    public Hashtable addLicense(Long customerId, Long loginID, Map licenseDetailsMap) throws DCAPIException {
        Hashtable hashtable = new Hashtable();
        String statusMessage = " Successfully saved the license details for the given software";
        JSONObject logData = new JSONObject();
        logData.put("Customer_ID", customerId);
        try {
            String softwareName = (String) licenseDetailsMap.get("softwareName");
            String purchasedCopiesStr = (String) licenseDetailsMap.get("noOfCopiesPurchased");
            String licenseName = (String) licenseDetailsMap.get("licenseName");
            boolean hasMissingRequiredFields = Stream.of(softwareName, purchasedCopiesStr, licenseName).anyMatch(Objects::isNull);
            if (hasMissingRequiredFields) {
                logData.put("Insufficient_Data", "Required fields not found");
                SecurityOneLineLogger.log("Inventory", "Add_License", logData, Level.INFO);
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INSUFFICIENT_DATA, "Required fields not found");
            }
            final InvSWLicenseHandler swLicenseHandler = new InvSWLicenseHandler();
            // An absent value or "0" means no edition. Any other value must parse as a long; text
            // that does not parse reaches the generic catch below as a 500.
            final Long licenseEdition = licenseDetailsMap.get("licenseEdition") != null && !((String) licenseDetailsMap.get("licenseEdition")).equalsIgnoreCase("0") ? Long.parseLong((String) licenseDetailsMap.get("licenseEdition")) : null;
            if (licenseEdition != null && !swLicenseHandler.isLicenseEditionInUse(licenseEdition, customerId)) {
                logData.put("Insufficient_Data", "Invalid License Edition ID");
                SecurityOneLineLogger.log("Inventory", "Add_License", logData, Level.INFO);
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_ENTITY, "Invalid License Edition ID");
            }

            HashMap licenseInfoHash = this.getLicenseHash(licenseDetailsMap, true, customerId);
            if (licenseInfoHash.get("MAPPEDCOMPUTER") != null) {
                new InvUtil();
                boolean isComputersManaged = InvUtil.checkIfResourceManaged((List) licenseInfoHash.get("MAPPEDCOMPUTER"), loginID);
                if (!isComputersManaged) {
                    logData.put("Insufficient_Data", "Computers are not under the scope of the User");
                    SecurityOneLineLogger.log("Inventory", "Add_License", logData, Level.INFO);
                    throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.USER_AUTH_FAILED, "Computers are not under the scope of the User");
                }
            }
            licenseInfoHash.put("CUSTOMER_ID", customerId);
            licenseInfoHash.put("addMoreLicStatus", "true");
            List licenseInfoList = new ArrayList();
            licenseInfoList.add(licenseInfoHash);

            String version = getStringValue(licenseDetailsMap, "softwareVersion").trim();
            Long newSwID = InvSWUtils.getInstance().getSoftwareID(softwareName, version, customerId);
            Long softwareID = newSwID == null ? null : newSwID;
            if (softwareID == null) {
                softwareID = addNewSoftware(licenseDetailsMap, softwareName, loginID);
            }
            final InvSWLicenseUtil licenseUtil = new InvSWLicenseUtil();

            // This check comes before any write. If a listed computer is already mapped to this
            // software, that map becomes the response, and nothing is saved, event-logged or
            // closed in user messages.
            final Hashtable duplicateResponse = licenseUtil.checkIfResourceMapped((List) licenseInfoHash.get("MAPPEDCOMPUTER"), softwareID, null, loginID);
            if (!duplicateResponse.isEmpty()) {
                logger.log(Level.INFO, "Inventory Management : Duplication found in the list of computers to be associated for the Software ID {0}", softwareID);
                return duplicateResponse;
            }

            logger.log(Level.INFO, "Inventory Management : Saving license information for Software : " + softwareID);
            logger.log(Level.FINE, "Inventory Management : License Info List for software : " + softwareID + " is : " + licenseInfoList);
            logger.log(Level.INFO, "Inventory Management : Going to add license information for softwareID : " + softwareID);
            // The existing license relation is read before addOrUpdateLicenseInfo runs, so the
            // remark reflects the software's state before this call's save. Moving it below the
            // save changes which remark is logged.
            Row swToLicRelRow = swLicenseHandler.getInvLicenseToSWRelRow(softwareID);
            String remarks;
            if (swToLicRelRow == null) {
                remarks = "New license added for the software " + softwareName;
            } else {
                remarks = "More license added for the software " + softwareName;
            }
            InvUtil.addEventLog(1132, customerId, remarks, null);

            logData.put("License_Details", licenseInfoList);
            swLicenseHandler.addOrUpdateLicenseInfo(licenseInfoList, softwareID, customerId);
            deleteTempDCFilesEntry(licenseDetailsMap, customerId);
            List techIds = InvDBUtil.getTechniciansMappedToSoftware(Arrays.asList(new Long[]{softwareID}));
            // The global summary flag is always reset; per-technician flags are reset only for
            // technicians mapped to this software.
            InvDBUtil.updateInvParameter("COMPLETE_SUMMARY_UPTODATE", "false");
            if (techIds != null && techIds.size() > 0) {
                InvDBUtil.updateCompleteSummaryForTechnicians(techIds, customerId, "false");
            }

            InvAlertsHandler invHandle = new InvAlertsHandler();
            invHandle.refreshExpiredLicSWAlertDetails();

            logData.put("Software_ID", softwareID);
            logData.put("License_Edition", licenseEdition);
        } catch (DCAPIException e) {
            throw e;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Inventory Management : Exception while saving license information ", ex);
            statusMessage = "Unable to save license details for the given software";
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, statusMessage);

        }

        // Reached only after a successful save; the duplicate return and every thrown error skip
        // it.
        final InventoryUtil inventoryUtil = new InventoryUtil();
        inventoryUtil.closeMessagesForUsers(DMUserHandler.getLoginIDsForAAARoleName("Inventory_Read"), (ArrayList) inventoryUtil.getMessageDetails().get("ADD_SW_LICENSES"), customerId);

        hashtable.put("status", "success");
        hashtable.put("statusMessage", statusMessage);
        logData.put("status", "success");
        logData.put("statusMessage", statusMessage);
        SecurityOneLineLogger.log("Inventory", "Add_License", logData, Level.INFO);

        return hashtable;
    }

    /**
     * Creates the software, marks it managed and records it among the licensed software IDs. A
     * null ID ends in a 500, while the addManagedSW result is only logged.
     */
    public Long addNewSoftware(Map licenseDetailsMap, String softwareName, Long loginID) throws DCAPIException {
        logger.log(Level.FINE, "Inventory Management : Software Id is null. Going to add new software.");
        String manufacturer = (String) licenseDetailsMap.get("softwareManufacturer");
        String version = getStringValue(licenseDetailsMap, "softwareVersion");
        logger.log(Level.FINE, "Inventory Management : New Software Name : " + softwareName);
        logger.log(Level.FINE, "Inventory Management : New Software Manufacturer : " + manufacturer);
        logger.log(Level.FINE, "Inventory Management : New Software Version : " + version);
        Long softwareID = InvSWUtils.getInstance().addNewSoftware(softwareName, version, manufacturer, loginID);
        if (softwareID != null) {
            boolean isManagedRowAdded = InvSWUtils.getInstance().addManagedSW(softwareID);
            logger.log(Level.FINE, "Inventory Management : New Managed Software Added : " + isManagedRowAdded);
            logger.log(Level.INFO, "Inventory Management : New Software Added Successfully : " + softwareName);
            InvSWUtils.updateLicensedSoftwareIDs(softwareID);
        } else {
            logger.log(Level.WARNING, "Inventory Management : Could not add software " + softwareName);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Could not add software");
        }
        return softwareID;
    }

    @Override
    public Hashtable sendTestMail(Map postData, Long customerID) throws DCAPIException {
        Hashtable hashtable = new Hashtable();
        String adminId = this.getValue(postData, "adminEmail");
        String adminSub = this.getValue(postData, "emailSubject");
        String adminMsg = this.getValue(postData, "emailMessage");
        String adminEnabled = this.getValue(postData, "adminMailEnabled");
        String adminSender = this.getValue(postData, "senderName");

        boolean mailSent = Boolean.FALSE;
        if (adminEnabled.equalsIgnoreCase("true")) {
            mailSent = InvProhibitedSWReqUtil.sendTestMail(customerID, adminId, adminSub, adminMsg, adminEnabled, adminSender);
        }

        hashtable.put("status", mailSent ? "success" : "failure");
        return hashtable;
    }

    @Override
    public Hashtable saveLicenseDetails(final Map csvFileDetails, final Long customerID) throws DCAPIException {
        // Read before the try, so a missing or non-numeric fileID escapes as a plain runtime
        // exception rather than a DCAPIException, and no file cleanup runs.
        Long fileID = Long.parseLong(csvFileDetails.get("fileID").toString());
        FileAccess fileAccess = new FileAccess();
        String csvFilePath = null;
        Hashtable hashtable = null;
        try {
            csvFilePath = fileAccess.getFilePath(fileID, customerID, "Inv_csv");

            hashtable = this.processLicenseCSV(csvFilePath);
        } catch (Exception e) {
            if (e instanceof DCAPIException) {
                throw (DCAPIException) e;
            }
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_SERVER_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");

        } finally {
            // This runs on success and on failure, so the uploaded CSV is removed whenever its
            // path was resolved and the file still exists. An exception thrown from this block
            // replaces whatever the try block threw.
            if (csvFilePath != null && ApiFactory.getFileAccessAPI().isFileExists(csvFilePath)) {
                try {
                    fileAccess.deleteFileFromTableAndLocation(fileID, customerID, "Inv_csv");
                } catch (Exception e) {
                    throw new DCAPIException(DCAPIErrorCodes.INTERNAL_SERVER_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
                }
            }
        }

        String remarks = "New Licenses imported using csv file.";
        InvUtil.addEventLog(1140, customerID, remarks, null);
        return hashtable;

    }

    /**
     * Returns total and successful row counts. Throws a 400 for a bad header, an empty body or an
     * unexpected row error.
     */
    private Hashtable processLicenseCSV(final String csvFilePath) throws DCAPIException {
        Hashtable hashtable = new Hashtable();
        JSONObject logData = new JSONObject();
        int licAddedCount = 0;
        int licFailedCount = 0;
        List<Long> softwareIDs = new ArrayList<Long>();
        Long processStartTime = System.currentTimeMillis();
        final InvSWLicenseUtil licenseUtil = new InvSWLicenseUtil();
        List licenseDetails = null;
        HashMap<String, Integer> indexHash;
        // The stream is closed once all rows are read into memory. The first row is the header and
        // must pass validateCSVHeader before the rest is read.
        try (InputStream fileIS = ApiFactoryProvider.getFileAccessAPI().getInputStream(csvFilePath)) {
            UEMSCSVReader csvReader = new UEMSCSVReader(new InputStreamReader(fileIS));
            String headerRow[] = csvReader.readNext();
            indexHash = licenseUtil.getLicCSVIndexHash(headerRow);
            if (!licenseUtil.validateCSVHeader(indexHash)) {
                logData.put("Insufficient_Data", "dc.inv.manualData.HEADER_ERROR_MSG");
                SecurityOneLineLogger.log("Inventory", "Import_License", logData, Level.INFO);
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.IMPORT_HEADER_MISSING, "dc.inv.manualData.HEADER_ERROR_MSG");
            }
            licenseDetails = csvReader.readAll();
        } catch (Exception e) {
            if (e instanceof DCAPIException) {
                throw (DCAPIException) e;
            }
            logger.log(Level.WARNING, "Exception while updating license details", e);
            logData.put("Insufficient_Data", "dc.mdm.db.agent.location.error_msg.internal_error");
            SecurityOneLineLogger.log("Inventory", "Import_License", logData, Level.INFO);
            throw new DCAPIException(DCAPIErrorCodes.INSUFFICIENT_DATA, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
        logData.put("License_Details", JSONArray.toJSONString(licenseDetails));
        int noOfLicenses = licenseDetails.size();
        logData.put("No_Of_License", noOfLicenses);
        // A file holding only a header yields an empty list and ends in BLANK_CSV below.
        if (licenseDetails != null && !licenseDetails.isEmpty() && noOfLicenses >= 1) {
            logger.log(Level.INFO, "Inventory Management : Importing license details : " + noOfLicenses);
            // Rows are handled one at a time. A row that fails validateDetailsRow or raises
            // SyMException counts as failed and the loop goes on. Any other exception aborts the
            // whole import with a 400, and rows already passed to addOrUpdateLicenseInfo are not
            // undone here.
            for (int i = 0; i < noOfLicenses; i++) {
                try {
                    if (licenseUtil.validateDetailsRow((String[]) licenseDetails.get(i), indexHash)) {
                        softwareIDs.add(licenseUtil.addOrUpdateLicenseInfo((String[]) licenseDetails.get(i), indexHash));
                        licAddedCount++;
                    } else {
                        licFailedCount++;
                    }
                } catch (SyMException e) {
                    logger.log(Level.WARNING, "Exception while updating license details", e);
                    licFailedCount++;
                } catch (DCAPIException e) {
                    throw e;
                } catch (Exception ex) {
                    logData.put("Insufficient_Data", "dc.inv.INVALID_CSV_FORMAT");
                    SecurityOneLineLogger.log("Inventory", "Import_License", logData, Level.INFO);
                    throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INSUFFICIENT_DATA, "dc.inv.INVALID_CSV_FORMAT");
                }
            }
            if (licAddedCount == 0 && licFailedCount == 0) {
                logData.put("Insufficient_Data", "dc.inv.INVALID_CSV_FORMAT");
                SecurityOneLineLogger.log("Inventory", "Import_License", logData, Level.INFO);
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INSUFFICIENT_DATA, "dc.inv.INVALID_CSV_FORMAT");
            }
            // A failure here is only logged, so the import counts are still returned.
            try {
                generateTechSummary(softwareIDs, processStartTime);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Inventory Management : Exception while generating tech summary : ", e);
            }
            // importLicenseCount counts every data row, while importSuccessCount counts only saved
            // rows. With 10 rows and 3 rejected, the values are 10 and 7.
            hashtable.put("importLicenseCount", noOfLicenses);
            hashtable.put("importSuccessCount", licAddedCount);
            logData.put("Import_License_Summary", hashtable);
            SecurityOneLineLogger.log("Inventory", "Import_License", logData, Level.INFO);
            return hashtable;
        }
        logger.log(Level.INFO, "List is empty. Returning false.");
        logData.put("Insufficient_Data", "List is empty. Returning false.");
        SecurityOneLineLogger.log("Inventory", "Import_License", logData, Level.INFO);
        throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.BLANK_CSV, "dc.rest.api_blank_csv");
    }

    /**
     * Marks inventory summaries stale after a CSV import. If any imported software ID matches on
     * DETECTED_TIME against processStartTime, every Inventory_Read user outside
     * All_Managed_Computer is flagged. Otherwise, only technicians mapped to computers that have
     * one of these software installed are flagged. The customer ID comes from CustomerInfoUtil,
     * not from the caller.
     */
    private void generateTechSummary(final List<Long> softwareIDs, final Long processStartTime) throws DataAccessException, SQLException, QueryConstructionException {
        logger.log(Level.INFO, "Inventory Management: Import License CSV: Generating Tech summary");
        Criteria criteria = new Criteria(Column.getColumn("InvSW", "SOFTWARE_ID"), softwareIDs.toArray(), 8);
        criteria = criteria.and(new Criteria(Column.getColumn("InvSW", "DETECTED_TIME"), processStartTime, 5));
        final DataObject dataObject = DataAccess.get("InvSW", criteria);
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        final ArrayList adminList = DMUserHandler.getLoginIDsForAAARoleName("All_Managed_Computer");
        // The global flag is reset on both branches, before any per-technician flags.
        InvDBUtil.updateInvParameter("COMPLETE_SUMMARY_UPTODATE", "false");
        if (!dataObject.isEmpty()) {
            final List invUsers = DMUserHandler.getLoginIDsForAAARoleName("Inventory_Read");
            // Holders of All_Managed_Computer are left out of the per-technician reset; the global
            // flag above already covers the summary.
            invUsers.removeAll(adminList);
            if (invUsers.size() > 0) {
                InvDBUtil.updateCompleteSummaryForTechnicians(invUsers, customerID, "false");
            }
        } else {
            final ArrayList invUsers = new ArrayList();
            final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvSWInstalled"));
            selectQuery.addJoin(new Join("InvSWInstalled", "UserResourceMapping", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, 2));
            selectQuery.setCriteria(new Criteria(Column.getColumn("InvSWInstalled", "SOFTWARE_ID"), softwareIDs.toArray(), 8));
            final Column techid = new Column("UserResourceMapping", "LOGIN_ID").distinct();
            selectQuery.addSelectColumn(techid);
            Connection connection = null;
            DataSet dataSet = null;

            try {
                connection = RelationalAPI.getInstance().getConnection();
                dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
                while (dataSet.next()) {
                    // Column 1 is the only selected column, the distinct LOGIN_ID.
                    invUsers.add(dataSet.getValue(1));
                }
                if (invUsers.size() > 0) {
                    InvDBUtil.updateCompleteSummaryForTechnicians(invUsers, customerID, "false");
                }
            } catch (Exception e) {
                throw e;
            } finally {
                // The dataset is closed before its connection, whether the query succeeded or not.
                if (dataSet != null) {
                    dataSet.close();
                }
                if (connection != null) {
                    connection.close();
                }
            }
        }
    }
}
