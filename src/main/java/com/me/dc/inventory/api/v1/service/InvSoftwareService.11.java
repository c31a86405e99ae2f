package com.me.dc.inventory.api.v1.service;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.inventory.InvAlertsHandler;
import com.adventnet.sym.server.inventory.InvDBUtil;
import com.adventnet.sym.server.inventory.InvSWLicenseHandler;
import com.adventnet.sym.server.inventory.InvSWLicenseUtil;
import com.adventnet.sym.server.inventory.InvUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.common.api.v1.model.DCHATEOAS;
import com.me.dc.common.api.v1.model.DCHATEOASLink;
import com.me.dc.inventory.factory.InvSoftwareInterface;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import java.math.BigDecimal;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import org.json.simple.JSONObject;

public class InvSoftwareService implements InvSoftwareInterface {

    Logger logger = Logger.getLogger("InvSoftwareService");

    @Override
    public Hashtable getLicenseDetails(Long swID, Long licenseDetailsID, URI absolutePath) throws DCAPIException {
        InvSWLicenseHandler swLicenseHandler = new InvSWLicenseHandler();
        Hashtable licenseMap = new Hashtable();
        // Zero is rejected because it is the value getLicesesForSW passes to fetch every license
        // of a software, and getAssociatedComputers drops its license filter on zero; this
        // endpoint needs one license.
        if (licenseDetailsID == 0) {
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INSUFFICIENT_DATA, "Invalid License Details ID", new String[]{});
        }
        try {
            Row swRow = InvDBUtil.getSWRowByID(swID);
            if (swRow == null) {
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INSUFFICIENT_DATA, "Invalid Software ID", new String[]{});
            }
            licenseMap.put("softwareName", swRow.get("DISPLAY_NAME"));
            licenseMap.put("softwareVersion", swRow.get("SOFTWARE_VERSION"));
            Row manufacturerRow = InvDBUtil.getManufacturerRowByID((Long) swRow.get("MANUFACTURER_ID"));
            licenseMap.put("softwareManufacturer", manufacturerRow.get("MANUFACTURER_NAME"));
            DataObject dataObject = swLicenseHandler.getSWLicenseDetailsDO(swID, licenseDetailsID);
            if (dataObject != null && !dataObject.isEmpty()) {
                String licenseOwner = "--";

                if (dataObject.containsTable("InvSWLicense")) {
                    Row licenseRow = dataObject.getFirstRow("InvSWLicense");
                    licenseOwner = (String) licenseRow.get("LICENSE_OWNER");
                    licenseOwner = licenseOwner == null ? "--" : licenseOwner;
                }
                // Every pass writes the same keys into licenseMap, so if several rows come back,
                // the last row's values are the ones returned.
                Iterator iterator = dataObject.getRows("InvSWLicenseDetails");
                while (iterator.hasNext()) {
                    Row licenseRow = (Row) iterator.next();
                    String licensedTo = (String) licenseRow.get("LICENSED_TO");
                    String invoiceFile = (String) licenseRow.get("INVOICE_FILE_NAME");
                    String licenseFile = (String) licenseRow.get("LICENSE_FILE_NAME");
                    String poFile = (String) licenseRow.get("PO_FILE_NAME");
                    String remarks = (String) licenseRow.get("REMARKS");
                    String licenseKey = (String) licenseRow.get("LICENSE_KEY");
                    Long purchasedDate = (Long) licenseRow.get("PURCHASE_DATE");
                    Long expiryDate = (Long) licenseRow.get("EXPIRY_DATE");
                    String licenseCost = licenseRow.get("COST") != null ? ((BigDecimal) licenseRow.get("COST")).toString() : "";
                    Long licenseEdition = (Long) licenseRow.get("LICENSE_EDITION_ID");
                    String invoiceNumber = (String) licenseRow.get("INVOICE_NUMBER");
                    String licenseReferenceNumber = (String) licenseRow.get("LICENSE_REF_NUMBER");
                    String purchaseOrderNumber = (String) licenseRow.get("PO_NUMBER");
                    String location = (String) licenseRow.get("LOCATION");
                    String licenseVendor = (String) licenseRow.get("VENDOR");
                    // The license name, licensee, key and remarks turn both null and empty into
                    // "--". The three file names below only turn null into "--", so an empty file
                    // name still gets a download link.
                    licensedTo = licensedTo != null && !licensedTo.equals("") ? licensedTo : "--";
                    licenseKey = licenseKey != null && !licenseKey.equals("") ? licenseKey : "--";
                    // A missing edition is reported as 0, the same value updateLicenseDetails
                    // reads back as "no edition".
                    licenseEdition = licenseEdition == null ? 0L : licenseEdition;
                    licenseCost = licenseCost == null ? "" : licenseCost;
                    remarks = remarks != null && !remarks.equals("") ? remarks : "--";
                    invoiceFile = invoiceFile == null ? "--" : invoiceFile;
                    licenseFile = licenseFile == null ? "--" : licenseFile;
                    poFile = poFile == null ? "--" : poFile;
                    String invoiceURI = "--", licenseURI = "--", poFileURI = "--";
                    Map licenseResponse = new HashMap();
                    Map invoiceResponse = new HashMap();
                    Map poFileResponse = new HashMap();
                    Map<String, String> fileHeader = new HashMap();
                    fileHeader.put("Accept", "application/octet-stream");
                    // Built from the request path only, so scheme, host and the incoming query are
                    // dropped. For a path "/api/v1/inventory/software/7/licenses/3" the invoice
                    // link is "/api/v1/inventory/software/7/licenses/3/file?fileType=invoice".
                    UriBuilder invoiceUriBuilder = UriBuilder.fromUri(absolutePath.getPath());
                    UriBuilder licenseUriBuilder = UriBuilder.fromUri(absolutePath.getPath());
                    UriBuilder poFileUriBuilder = UriBuilder.fromUri(absolutePath.getPath());
                    // "--" is the marker for "no file". A file map stays empty unless a name is
                    // stored, and then it holds the name plus one GET link.
                    if (!invoiceFile.equalsIgnoreCase("--")) {
                        invoiceUriBuilder.path("file").queryParam("fileType", "invoice");
                        invoiceURI = invoiceUriBuilder.toTemplate();
                        DCHATEOASLink invoiceLink = new DCHATEOASLink();
                        invoiceLink.setHref(invoiceURI);
                        invoiceLink.setHeader(fileHeader);
                        invoiceLink.setRel("_self");
                        invoiceLink.setType("GET");
                        DCHATEOAS invoiceHateoas = new DCHATEOAS();
                        invoiceHateoas.setDcHateoasLinks(invoiceLink);
                        invoiceResponse.put("name", invoiceFile);
                        invoiceResponse.putAll(DCHATEOAS.getDCHateoasAsMAP(invoiceHateoas));
                    }
                    if (!licenseFile.equalsIgnoreCase("--")) {
                        licenseUriBuilder.path("file").queryParam("fileType", "license");
                        licenseURI = licenseUriBuilder.toTemplate();
                        DCHATEOASLink licenseLink = new DCHATEOASLink();
                        licenseLink.setHref(licenseURI);
                        licenseLink.setHeader(fileHeader);
                        licenseLink.setRel("_self");
                        licenseLink.setType("GET");
                        DCHATEOAS licenseHateoas = new DCHATEOAS();
                        licenseHateoas.setDcHateoasLinks(licenseLink);
                        licenseResponse.put("name", licenseFile);
                        licenseResponse.putAll(DCHATEOAS.getDCHateoasAsMAP(licenseHateoas));
                    }
                    if (!poFile.equalsIgnoreCase("--")) {
                        poFileUriBuilder.path("file").queryParam("fileType", "purchaseOrderCopy");
                        poFileURI = poFileUriBuilder.toTemplate();
                        DCHATEOASLink poFileLink = new DCHATEOASLink();
                        poFileLink.setHref(poFileURI);
                        poFileLink.setHeader(fileHeader);
                        poFileLink.setRel("_self");
                        poFileLink.setType("GET");
                        DCHATEOAS poFileHateoas = new DCHATEOAS();
                        poFileHateoas.setDcHateoasLinks(poFileLink);
                        poFileResponse.put("name", poFile);
                        poFileResponse.putAll(DCHATEOAS.getDCHateoasAsMAP(poFileHateoas));
                    }
                    String purchaseDateStr = "--";
                    String expiryDateStr = "--";
                    // Dates are stored as epoch milliseconds and shown in the JVM's default time
                    // zone. A value of zero or null prints "--", never 01/01/1970.
                    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
                    if (purchasedDate != null && purchasedDate > 0) {
                        Date date = new Date(purchasedDate);
                        purchaseDateStr = sdf.format(date);
                    }
                    if (expiryDate != null && expiryDate > 0) {
                        Date date = new Date(expiryDate);
                        expiryDateStr = sdf.format(date);
                    }
                    licenseMap.put("licenseDetailsID", licenseRow.get("LICENSE_DETAILS_ID"));
                    licenseMap.put("licenseName", licenseRow.get("LICENSE_NAME"));
                    licenseMap.put("licensedTo", licensedTo);
                    licenseMap.put("noOfCopiesPurchased", licenseRow.get("NO_OF_COPIES"));
                    licenseMap.put("purchasedDate", purchaseDateStr);
                    licenseMap.put("expiryDate", expiryDateStr);
                    licenseMap.put("invoiceFile", invoiceResponse);
                    licenseMap.put("licenseFile", licenseResponse);
                    licenseMap.put("remarks", remarks);
                    licenseMap.put("licenseKey", licenseKey);
                    licenseMap.put("licenseOwner", licenseOwner);
                    licenseMap.put("licenseEdition", licenseEdition);
                    licenseMap.put("licenseReferenceNumber", licenseReferenceNumber);
                    licenseMap.put("invoiceNumber", invoiceNumber);
                    licenseMap.put("purchaseOrderNumber", purchaseOrderNumber);
                    licenseMap.put("licenseCost", licenseCost);
                    licenseMap.put("vendor", licenseVendor);
                    licenseMap.put("location", location);
                    licenseMap.put("purchaseOrderCopy", poFileResponse);
                }
                // Computers are listed once for the requested license, not per row, and use the
                // same user scoping as getAssociatedComputers.
                licenseMap.put("associatedComputers", getAssociatedComputers(swID, licenseDetailsID));
            } else {
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INSUFFICIENT_DATA, "Invalid License Details ID", new String[]{});
            }
        } catch (DCAPIException e) {
            // Rethrown as is, so the BAD_REQUEST errors raised inside this try keep their status
            // instead of falling into the generic 500 below.
            throw e;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while fetching license details", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[]{});
        }
        return licenseMap;
    }

    /**
     * Lists the computers tied to the software's licenses, narrowed to one license when
     * licenseDetailsID is non-zero. Every join is inner, so licenses with no mapped computer
     * resource add nothing.
     */
    private List getAssociatedComputers(Long swID, Long licenseDetailsID) throws DCAPIException {
        List associatedComputers = new ArrayList();
        try {
            Column col = Column.getColumn("InvLicenseToSWRel", "MANAGED_SW_ID");
            Criteria crit = new Criteria(col, swID, QueryConstants.EQUAL);
            if (licenseDetailsID != 0) {
                Criteria licDetailsCrit = new Criteria(Column.getColumn("InvSWLicToResourceRel", "LICENSE_DETAILS_ID"), licenseDetailsID, QueryConstants.EQUAL);
                crit = crit.and(licDetailsCrit);
            }
            // Keeps only license-to-resource links that resolve to an actual Resource row.
            crit = crit.and(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), null, QueryConstants.NOT_EQUAL));
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvLicenseToSWRel"));
            query.addJoin(new Join("InvLicenseToSWRel", "InvSWLicense", new String[]{"LICENSE_ID"}, new String[]{"LICENSE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("InvLicenseToSWRel", "InvSWLicenseDetails", new String[]{"LICENSE_ID"}, new String[]{"LICENSE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("InvSWLicenseDetails", "InvSWLicToResourceRel", new String[]{"LICENSE_DETAILS_ID"}, new String[]{"LICENSE_DETAILS_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("InvSWLicToResourceRel", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("Resource", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            Long loginID = DMUserHandler.getLoginId();
            boolean isAdmin = DMUserHandler.isUserManagingAllComputers(loginID);
            // Users who do not manage all computers see only resources mapped to their login. The
            // extra inner join removes the others rather than failing the request.
            if (!isAdmin) {
                query.addJoin(new Join("InvSWLicToResourceRel", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                Criteria userCriteria = new Criteria(new Column("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
                crit = crit.and(userCriteria);
            }
            query.setCriteria(crit);
            query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            query.addSelectColumn(Column.getColumn("Resource", "NAME"));
            query.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
            query.addSelectColumn(Column.getColumn("Computer", "OS_PLATFORM"));
            associatedComputers = InvSWLicenseUtil.getComputerPropertyList(query);

        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while fetching associated computers", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[]{});
        }
        return associatedComputers;
    }

    @Override
    public List getLicesesForSW(Long swID) throws DCAPIException {
        List licensesForSw = new ArrayList();
        try {
            InvSWLicenseHandler swLicenseHandler = new InvSWLicenseHandler();
            DataObject dataObject = swLicenseHandler.getSWLicenseDetailsDO(swID, 0L);
            if (dataObject != null) {
                Iterator iterator = dataObject.getRows("InvSWLicenseDetails");
                while (iterator.hasNext()) {
                    Hashtable licenseMap = new Hashtable();
                    Row licenseRow = (Row) iterator.next();
                    licenseMap.put("licenseDetailsID", licenseRow.get("LICENSE_DETAILS_ID"));
                    licenseMap.put("licenseName", licenseRow.get("LICENSE_NAME"));
                    licensesForSw.add(licenseMap);
                }
            }
        } catch (DataAccessException | SyMException e) {
            logger.log(Level.WARNING, "Exception while fetching License for sw", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[]{});
        }
        return licensesForSw;
    }

    @Override
    public Hashtable updateLicenseDetails(Long softwareID, Long licenseDetailsID, Long customerID, Map licenseDetailsMap, Long loginID) throws DCAPIException {
        Hashtable response = new Hashtable();
        JSONObject logData = new JSONObject();
        logData.put("Customer_ID", customerID);
        try {
            InvSWLicenseHandler swLicenseHandler = new InvSWLicenseHandler();
            // The edition arrives as a String. Absent or "0" means no edition and skips the check
            // below. A non-numeric value throws NumberFormatException, which the generic catch
            // turns into a 500.
            Long licenseEdition = licenseDetailsMap.get("licenseEdition") != null && !((String) licenseDetailsMap.get("licenseEdition")).equalsIgnoreCase("0") ? Long.valueOf(Long.parseLong((String) licenseDetailsMap.get("licenseEdition"))) : null;
            logData.put("License_Edition", licenseEdition);
            // An edition ID is accepted only if the handler reports it in use for this customer,
            // so IDs from another customer are refused with BAD_REQUEST.
            if (licenseEdition != null && !swLicenseHandler.isLicenseEditionInUse(licenseEdition, customerID)) {
                logData.put("Invalid_Data", "Invalid License Edition ID");
                SecurityOneLineLogger.log("Inventory", "Update_License", logData, Level.INFO);
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_ENTITY, "Invalid License Edition ID", new String[]{});
            }
            HashMap licenseInfoHash = getLicenseHash(licenseDetailsMap, false, customerID);
            if (licenseInfoHash.get("MAPPEDCOMPUTER") != null) {
                // Every computer in the request must be managed by the calling login. One
                // out-of-scope computer rejects the whole update before anything is written.
                boolean isComputersManaged = InvUtil.checkIfResourceManaged((List) licenseInfoHash.get("MAPPEDCOMPUTER"), loginID.longValue());
                if (!isComputersManaged) {
                    logData.put("Insufficient_Data", "Computers are not under the scope of the User");
                    SecurityOneLineLogger.log("Inventory", "Add_License", logData, Level.INFO);
                    throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.USER_AUTH_FAILED, "Computers are not under the scope of the User", new String[]{});
                }
            }
            InvSWLicenseUtil licenseUtil = new InvSWLicenseUtil();
            Hashtable duplicateResponse = licenseUtil.checkIfResourceMapped((List) licenseInfoHash.get("MAPPEDCOMPUTER"), softwareID, licenseDetailsID, loginID);
            // A non-empty result describes computers already mapped elsewhere. It is returned to
            // the caller as the response, and no license data is changed.
            if (!duplicateResponse.isEmpty()) {
                logger.log(Level.INFO, "Inventory Management : Duplication found in the list of computers to be associated for the Software ID {0}", softwareID);
                return duplicateResponse;
            }
            licenseInfoHash.put("LICENSE_DETAILS_ID", licenseDetailsID);
            licenseInfoHash.put("CUSTOMER_ID", customerID);
            // These entries are put after getLicenseHash, so they override anything derived from
            // the request. The update never runs in add-more mode and the delete flags are always
            // false.
            licenseInfoHash.put("addMoreLicStatus", "false");
            licenseInfoHash.put("DELETE_INVOICE_FILE", false);
            licenseInfoHash.put("DELETE_LICENSE_FILE", false);
            licenseInfoHash.put("DELETE_PO_FILE", false);
            List licenseInfoList = new ArrayList();
            licenseInfoList.add(licenseInfoHash);
            logger.log(Level.FINE, "Inventory Management : License Info List for software : " + softwareID + " is : " + licenseInfoList);
            logger.log(Level.INFO, "Inventory Management : Going to update license information for softwareID : " + softwareID);
            Row swToLicRelRow = swLicenseHandler.getInvLicenseToSWRelRow(softwareID);
            // Checked before the event log and the write, so a software with no license relation
            // changes nothing.
            if (swToLicRelRow == null) {
                throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Unable to find any licenses for the software ", new String[]{});
            }

            String remarks = "License for the software is modified.";
            // The event is logged before addOrUpdateLicenseInfo runs, so it is recorded even if
            // the write below fails.
            InvUtil.addEventLog(1133, customerID, remarks, null);
            swLicenseHandler.addOrUpdateLicenseInfo(licenseInfoList, softwareID, customerID);
            // Runs only after the license info is saved, so the request's temporary file entries
            // stay in place if the save throws.
            deleteTempDCFilesEntry(licenseDetailsMap, customerID);
            logData.put("License_Details", licenseInfoList);
            logData.put("Software_ID", softwareID);
            List techIds = InvDBUtil.getTechniciansMappedToSoftware(Arrays.asList(softwareID));
            logData.put("Tech_IDs", techIds);
            // The global summary and the summaries of technicians mapped to this software are
            // marked stale so they are rebuilt with the new license data. Technicians are updated
            // only when there are any.
            InvDBUtil.updateInvParameter("COMPLETE_SUMMARY_UPTODATE", "false");
            if(techIds != null && techIds.size() > 0) {
                InvDBUtil.updateCompleteSummaryForTechnicians(techIds, customerID, "false");
            }
            InvAlertsHandler invHandle = new InvAlertsHandler();
            // Expiry dates may have changed, so the expired-license alert details are refreshed as
            // the last step of the update.
            invHandle.refreshExpiredLicSWAlertDetails();
        } catch (DCAPIException e) {
            throw e;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while updateLicenseDetails", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[]{});
        }
        response.put("status", "success");
        String statusMessage = " Successfully updated the license details for the given software";
        response.put("statusMessage", statusMessage);
        logData.put("status", "success");
        logData.put("statusMessage", statusMessage);
        // The success audit entry is written only when the whole try block completed. Failure
        // paths log an audit entry only for a bad edition or out-of-scope computers.
        SecurityOneLineLogger.log("Inventory", "Update_License", logData, Level.INFO);
        return response;
    }

}
