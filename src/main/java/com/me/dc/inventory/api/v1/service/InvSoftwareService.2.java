package com.me.dc.inventory.api.v1.service;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.inventory.InvDBUtil;
import com.adventnet.sym.server.inventory.InvPostPopulationHandler;
import com.adventnet.sym.server.inventory.InvSWLicenseHandler;
import com.adventnet.sym.server.inventory.InvSWUtils;
import com.adventnet.sym.server.inventory.InvUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.common.api.v1.model.DCHATEOAS;
import com.me.dc.common.api.v1.model.DCHATEOASLink;
import com.me.dc.inventory.core.InventoryUtil;
import com.me.dc.inventory.factory.InvSoftwareInterface;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.DBHandlerFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.framework.server.util.Utils;
import java.net.URI;
import java.util.ArrayList;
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

/**
 * Inventory software API service: reads one software's details with its license entries, and
 * changes license or access type for lists of software in chunks after checking they are in the
 * caller's scope.
 */
public class InvSoftwareService implements InvSoftwareInterface {

            Logger logger = Logger.getLogger("InvSoftwareService");
    private static String sourceClass = InvSoftwareService.class.getName();

    @Override
    public Map fetchSoftwareDetails(Long softwareID, Long licenseID, DCUser dcUser, URI absolutePath) throws DCAPIException {
        InvSWLicenseHandler swLicenseHandler = new InvSWLicenseHandler();
        Map swDetailsMap = new HashMap();
        Long loginID = dcUser.getLoginID();
        // Decides below whether managedInstallations is the global count or a technician-scoped
        // one.
        boolean isAdmin=DCCoreUserHandler.isUserManagingAllComputers(loginID);

        try {
            DataObject softwareDO = com.me.dc.inventory.core.InvDBUtil.getSoftwareDO(softwareID);
            // An unknown ID gives NOT_FOUND; the DCAPIException catch below keeps it from turning
            // into a 500.
            if (softwareDO == null || softwareDO.isEmpty()) {
                SyMLogger.warning(logger,sourceClass,"fetchSoftwareDetails","Software ID not found in DB"+softwareID);
                throw new DCAPIException(Response.Status.NOT_FOUND, DCAPIErrorCodes.RESOURCE_NOT_AVAILABLE, "dc.rest.api_customField_not_found", new String[0]);
            }
            Row swRow = softwareDO != null ? softwareDO.getFirstRow("InvSW") : null;
            Row managedSWRow = softwareDO != null ? softwareDO.getFirstRow("InvManagedSW") : null;
            DataObject dataObject = swLicenseHandler.getSWLicenseDetailsDO(softwareID, licenseID);
            Row licenseRow;
            List licenseDetails = new ArrayList();
            String licenseOwner = "--";
            Integer noOfCopiesPurchased = 0;
            int totalPurchasedCopies = 0;
            int associatedComputers = 0;
            Integer compliance = -1;
            String complianceStr = I18N.getMsg("dc.common.NOT_AVAILABLE", new Object[0]);
            if (dataObject != null) {
                if (dataObject.containsTable("InvSWLicense")) {
                    Row licenseRow2 = dataObject.getFirstRow("InvSWLicense");
                    licenseOwner = (String) licenseRow2.get("LICENSE_OWNER");
                    licenseOwner = licenseOwner == null ? "--" : licenseOwner;
                    noOfCopiesPurchased = (Integer) licenseRow2.get("TOTAL_COPIES");
                }

                int mappedCount = 0;
                if (dataObject.containsTable("InvSWLicToResourceSummary")) {
                    Iterator iterator = dataObject.getRows("InvSWLicToResourceSummary");

                    while (iterator.hasNext()) {
                        Row tempRow = (Row) iterator.next();
                        if (tempRow != null) {
                            // A null MAPPED_RESOURCE_COUNT fails unboxing. Counts from all summary
                            // rows add into one total that every license entry reports.
                            Integer mapCount = (Integer) tempRow.get("MAPPED_RESOURCE_COUNT");
                            mappedCount += mapCount;
                        }
                    }
                }

                if (dataObject.containsTable("InvSWLicenseUsage")) {
                    licenseRow = dataObject.getFirstRow("InvSWLicenseUsage");
                    compliance = (Integer) licenseRow.get("COMPLIANT_STATUS");

                    // 2 is in compliance, 1 over-licensed, 0 under-licensed; the default of -1 and
                    // any other value show as not available. A null status throws.
                    complianceStr = compliance.equals(Integer.valueOf(2)) ? I18N.getMsg("dc.common.IN_COMPLIANCE") : compliance.equals(Integer.valueOf(1)) ? I18N.getMsg("dc.common.OVER_LICENSED") : compliance.equals(Integer.valueOf(0)) ? I18N.getMsg("dc.common.UNDER_LICENSED") : I18N.getMsg("dc.common.NOT_AVAILABLE");
                }

                Iterator iterator =dataObject.getRows("InvSWLicenseDetails");

                while (iterator.hasNext()) {
                    Map licenseMap = new HashMap();
                    Row licenseRow1 = (Row) iterator.next();
                    String licensedTo = (String) licenseRow1.get("LICENSED_TO");
                    String invoiceFile = (String) licenseRow1.get("INVOICE_FILE_NAME");
                    String licenseFile = (String) licenseRow1.get("LICENSE_FILE_NAME");
                    String invoicePath = (String) licenseRow1.get("INVOICE_CANONICAL_PATH");
                    String licensePath = (String) licenseRow1.get("LICENSE_CANONICAL_PATH");
                    String remarks = (String) licenseRow1.get("REMARKS");
                    String licenseKey = (String) licenseRow1.get("LICENSE_KEY");
                    Long purchasedDate = (Long) licenseRow1.get("PURCHASE_DATE");
                    Long expiryDate = (Long) licenseRow1.get("EXPIRY_DATE");
                    licensedTo = licensedTo != null && !licensedTo.equals("") ? licensedTo : "--";
                    licenseKey = licenseKey != null && !licenseKey.equals("") ? licenseKey : "--";
                    remarks = remarks != null && !remarks.equals("") ? remarks : "--";
                    invoiceFile = invoiceFile != null ? invoiceFile : "--";
                    licenseFile = licenseFile != null ? licenseFile : "--";
                    String invoiceURI = "--";
                    String licenseURI = "--";
                    Map<String,Object> licenseResponse = new HashMap();
                    Map<String,Object> invoiceResponse = new HashMap();
                    Map<String,String> fileHeader = new HashMap();
                    fileHeader.put("Accept", "application/octet-stream");
                    // Only the path of absolutePath is used, so scheme, host and query are
                    // dropped; a request path P yields a link of P/file?fileType=invoice.
                    UriBuilder invoiceUriBuilder = UriBuilder.fromUri(absolutePath.getPath());
                    UriBuilder licenseUriBuilder = UriBuilder.fromUri(absolutePath.getPath());
                    DCHATEOASLink invoiceLink;
                    // Only a null name was turned into "--", so an empty file name still gets a
                    // link. With no file, invoiceFile in the response is an empty map.
                    if (!invoiceFile.equalsIgnoreCase("--")) {
                        invoiceUriBuilder.path("file").queryParam("fileType",new Object[]{"invoice"});
                        invoiceURI = invoiceUriBuilder.toTemplate();
                        invoiceLink = new DCHATEOASLink();
                        invoiceLink.setHref(invoiceURI);
                        invoiceLink.setHeader(fileHeader);
                        invoiceLink.setRel("_self");
                        invoiceLink.setType("GET");
                        DCHATEOAS invoiceHateoas = new DCHATEOAS();
                        invoiceHateoas.setDcHateoasLinks(invoiceLink);
                        invoiceResponse.put("name",invoiceFile);
                        invoiceResponse.putAll(DCHATEOAS.getDCHateoasAsMAP(invoiceHateoas));
                    }

                    if (!licenseFile.equalsIgnoreCase("--")) {
                        licenseUriBuilder.path("file").queryParam("fileType",new Object[]{"license"});
                        licenseURI = licenseUriBuilder.toTemplate();
                        // A new link object is made for the license file, so the invoice link
                        // already stored is untouched; both links share the one fileHeader map.
                        invoiceLink = new DCHATEOASLink();
                        invoiceLink.setHref(licenseURI);
                        invoiceLink.setHeader(fileHeader);
                        invoiceLink.setRel("_self");
                        invoiceLink.setType("GET");
                        DCHATEOAS licenseHateoas = new DCHATEOAS();
                        licenseHateoas.setDcHateoasLinks(invoiceLink);
                        licenseResponse.put("name",licenseFile);
                        licenseResponse.putAll(DCHATEOAS.getDCHateoasAsMAP(licenseHateoas));
                    }

                    String purchaseDateStr = "--";
                    // A missing or non-positive expiry shows as "Never", while a missing or
                    // non-positive purchase date shows as "--".
                    String expiryDateStr = "Never";
                    if (purchasedDate != null && purchasedDate.longValue() > 0L) {
                        purchaseDateStr = Utils.getEventTime(purchasedDate);
                    }

                    if (expiryDate != null && expiryDate.longValue() > 0L) {
                        expiryDateStr = Utils.getEventTime(expiryDate);
                    }

                    // Added before it is filled; the later puts still show because the list holds
                    // the same map.
                    licenseDetails.add(licenseMap);
                    licenseMap.put("licenseDetailsID", licenseRow1.get("LICENSE_DETAILS_ID"));
                    licenseMap.put("licenseName", licenseRow1.get("LICENSE_NAME"));
                    licenseMap.put("licensedTo", licensedTo);
                    licenseMap.put("noOfCopiesPurchased", licenseRow1.get("NO_OF_COPIES"));
                    licenseMap.put("purchasedDate", purchaseDateStr);
                    licenseMap.put("expiryDate", expiryDateStr);
                    licenseMap.put("invoiceFile", invoiceResponse);
                    licenseMap.put("licenseFile", licenseResponse);
                    licenseMap.put("remarks", remarks);
                    licenseMap.put("licenseKey", licenseKey);
                    // Replaces the per-row NO_OF_COPIES stored under the same key above, so every
                    // entry reports TOTAL_COPIES of the InvSWLicense row, or 0 when that table is
                    // absent.
                    licenseMap.put("noOfCopiesPurchased", noOfCopiesPurchased);
                    licenseMap.put("mappedComputerCount", new Integer(mappedCount));
                    licenseMap.put("complianceStatus", complianceStr);
                    licenseMap.put("licenseOwner", licenseOwner);
                    // Sums NO_OF_COPIES over the detail rows, not TOTAL_COPIES; rows of 10 and 5
                    // copies give 15. A null count fails unboxing and the call ends as a 500.
                    totalPurchasedCopies += ((Integer) licenseRow1.get("NO_OF_COPIES")).intValue();
                }

                // Stays 0 when there is no license data.
                associatedComputers += mappedCount;
            }

            // Always present; an empty list when there is no license data.
            swDetailsMap.put("licenseDetails", licenseDetails);
            if (swRow != null) {
                Integer swType = (Integer) swRow.get("SW_TYPE");
                Integer accessType = (Integer) swRow.get("IS_USAGE_PROHIBITED");
                Integer swFamilyID = (Integer) swRow.get("SW_FAMILY");
                // Family 1 is desktop apps, 3 Metro apps, any other value an operating system. A
                // null SW_FAMILY, SW_TYPE or IS_USAGE_PROHIBITED throws and the call ends as a
                // 500.
                String swFamily = swFamilyID.equals(1) ? I18N.getMsg("dc.inv.common.Desktop_Apps") : swFamilyID.equals(3) ? I18N.getMsg("dc.inv.common.Metro_Apps") : I18N.getMsg("dc.common.OPERATING_SYSTEM");
                String softwareType = swType.equals(1) ? I18N.getMsg("dc.inv.sw.COMMERCIAL") : (swType.equals(2) ? I18N.getMsg("dc.common.NON_COMMERCIAL") : I18N.getMsg("dc.common.UNIDENTIFIED"));
                String accessTypeStr = accessType.equals(1) ? I18N.getMsg("dc.inv.sw.ALLOWED") : (accessType.equals(2) ? I18N.getMsg("dc.common.PROHIBITED") : I18N.getMsg("dc.common.NOT_ASSIGNED"));
                int installations = InvSWUtils.getInstance().getTotalInstallations(softwareID);
                int managedInstallations = installations;
                // Only a non-admin with a login ID gets the technician-scoped count;
                // totalInstallations always stays the global figure.
                if(loginID != null && !isAdmin){
                     Hashtable primaryColumns = new Hashtable();
                    primaryColumns.put("SOFTWARE_ID", softwareID);
                    managedInstallations = InvSWUtils.getInstance().getCountForTechnician("InvTechSWSummary", "SW_COUNT", loginID, primaryColumns);
                }
                swDetailsMap.put("softwareName", (String) swRow.get("DISPLAY_NAME"));
                swDetailsMap.put("softwareVersion", (String) swRow.get("SOFTWARE_VERSION"));
                swDetailsMap.put("licenseType", softwareType);
                swDetailsMap.put("editionType", (String) swRow.get("EDITION_TYPE"));
                swDetailsMap.put("accessTypeInString", accessTypeStr);
                swDetailsMap.put("accessType", accessType);
                swDetailsMap.put("totalInstallations",installations);
                swDetailsMap.put("managedInstallations",managedInstallations);
                swDetailsMap.put("licenseOwner", licenseOwner);
                swDetailsMap.put("installedFormat", swRow.get("INSTALLED_FORMAT"));
                swDetailsMap.put("softwareFamilyID", swFamilyID);
                swDetailsMap.put("softwareFamily", swFamily);
                swDetailsMap.put("totalPurchasedCopies", totalPurchasedCopies);
                swDetailsMap.put("totalAssociatedComputersCount", associatedComputers);
                swDetailsMap.put("complianceStatus", complianceStr);
                swDetailsMap.put("complianceStatusType", compliance);
                // A null manufacturer row throws and the call ends as a 500.
                Row manufacturerRow = InvDBUtil.getManufacturerRowByID((Long) swRow.get("MANUFACTURER_ID"));
                swDetailsMap.put("manufacturer", (String) manufacturerRow.get("MANUFACTURER_NAME"));
            }
            // parentSoftwareID appears only when the software has an InvManagedSW row.
            if(managedSWRow != null){
                swDetailsMap.put("parentSoftwareID", managedSWRow.get("MANAGED_SW_ID"));
            }
            return swDetailsMap;

        } catch (DCAPIException e) {
            throw e;
        } catch (Exception ex) {
            // Any other failure is logged and returned as a generic 500.
            SyMLogger.error(logger,sourceClass,"fetchSoftwareDetails","Exception occurred while fetching SoftwareDetails",ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }
    
    
    @Override
    public Hashtable assignLicenseType(Long licenseType, Map postData, Long loginId) throws DCAPIException {
        Hashtable output = new Hashtable();
        JSONObject logData = new JSONObject();
        // Status is settled before any work: a missing license type or softwareIDs key returns
        // that message with no update, and the outcome is still security-logged.
        String status = licenseType == null ? "License Type Not Provided" : (postData.containsKey("softwareIDs")) ? "success" : "Software IDs not provided to perform operation";
        try {
            if (licenseType != null && postData.containsKey("softwareIDs")) {
                // The softwareIDs value must be an ArrayList; any other type fails the cast and
                // the call reports "failure".
                List softwareIDsList = (ArrayList)postData.get("softwareIDs");
                logData.put("Software_ID", softwareIDsList);
                logData.put("License_Type", licenseType);
                // Technicians are read before SW_TYPE changes; their summaries are flagged at the
                // end.
                List<Long> techIds = InvDBUtil.getTechniciansMappedToSoftware(softwareIDsList);
                boolean isSoftwaresManaged = InvSWUtils.getInstance().checkIfSoftwaresManaged(softwareIDsList, loginId);
                // A caller outside its scope gets BAD_REQUEST here; since DCAPIException is
                // rethrown below, no status table is returned and nothing goes to the security log
                // for the request.
                if (!isSoftwaresManaged) {
                    throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.USER_AUTH_FAILED, "Softwares are not under Scope of the User");
                }
                UpdateQuery updateQuery = new UpdateQueryImpl("InvSW");
                // licenseType must fit in an int; a larger value fails parsing and the call
                // reports "failure".
                updateQuery.setUpdateColumn("SW_TYPE", Integer.parseInt(licenseType.toString()));
                updateQuery.setUpdateColumn("DB_UPDATED_TIME", System.currentTimeMillis());
                updateQuery.setUpdateColumn("UPDATED_TIME", System.currentTimeMillis());
                // Update in batches of 200 IDs
                List tempList;
                // Splits the IDs into chunks of 200 using subList views of the request list. With
                // 450 IDs the loop updates 200 and 200, and the block below updates the last 50;
                // with exactly 200 the loop is skipped and the block below runs once.
                for(; softwareIDsList.size() > 200; softwareIDsList = softwareIDsList.subList(200, softwareIDsList.size())) {
                    tempList = softwareIDsList.subList(0, 200);
                    
                    updateQuery.setCriteria((new Criteria(Column.getColumn("InvSW", "SOFTWARE_ID"), tempList.toArray(),8)).and((new Criteria(Column.getColumn("InvSW","SW_TYPE"),Integer.valueOf(3),1))));
                    DBHandlerFactoryProvider.getDBHandler().update(updateQuery);
                }

                if (softwareIDsList.size() > 0) {
                    updateQuery.setCriteria(new Criteria(Column.getColumn("InvSW", "SOFTWARE_ID"), softwareIDsList.toArray(), 8).and(new Criteria(Column.getColumn("InvSW", "SW_TYPE"), Integer.valueOf(3), 1)));
                    DBHandlerFactoryProvider.getDBHandler().update(updateQuery);
                }

                if (licenseType.longValue() == 1L) {
                    InvPostPopulationHandler.updateSWTypeEventToDiffList(softwareIDsList, true);
                } else {
                    InvPostPopulationHandler.updateSWTypeEventToDiffList(softwareIDsList, false);
                }
                Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
                // Marks the complete summary as not up to date; technicians found before the
                // update get the same flag.
                InvDBUtil.updateInvParameter("COMPLETE_SUMMARY_UPTODATE", "false");
                if (techIds != null && techIds.size() > 0) {
                    InvDBUtil.updateCompleteSummaryForTechnicians(techIds, customerID, "false");
                }
            }
        } catch (DCAPIException e) {
            throw e;
        } catch (Exception ex) {
            // Any other error ends as status "failure" in the returned table instead of an
            // exception.
            status = "failure";
            SyMLogger.error(logger,sourceClass,"assignLicenseType","Exception occurred while assigning the license type to the given softwares.", ex);
        }
        output.put("status", status);
        logData.put("status", status);
        SecurityOneLineLogger.log("Inventory", "License_Type_Changes", logData, Level.INFO);
        return output;
    }
	
	@Override
    public Hashtable assignAccessType(Long customerID,Long accessType, Map postData, Long loginID) throws DCAPIException {
        Hashtable output = new Hashtable();
        JSONObject logData = new JSONObject();
        // Logged even when the request lacks the access type or the IDs.
        logData.put("Access_Type", accessType);
        String status = accessType == null ? "Access Type Not Provided" : (postData.containsKey("softwareIDs")) ?  "success" : "Software IDs not provided to perform operation";
        try {
            if (accessType != null && postData.containsKey("softwareIDs")) {
                List softwareIDsList = (ArrayList)postData.get("softwareIDs");
                List<Long> techIds = InvDBUtil.getTechniciansMappedToSoftware(softwareIDsList);
                logData.put("Software_ID", softwareIDsList);
                boolean isSoftwaresManaged = InvSWUtils.getInstance().checkIfSoftwaresManaged(softwareIDsList, loginID);
                // Same scope rule as assignLicenseType; the rethrow skips the security log.
                if (!isSoftwaresManaged) {
                    throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.USER_AUTH_FAILED, "Softwares are not under Scope of the User");
                }
                // Keeps the full ID list for the event and remarks calls below, because the
                // chunking loop reassigns softwareIDsList to ever shorter tails of itself.
                List swIDs = softwareIDsList;
                UpdateQuery updateQuery = new UpdateQueryImpl("InvSW");
                updateQuery.addJoin(new Join("InvSW", "InvSWToOSRel", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 2));
                // Read back by fetchSoftwareDetails, where 1 shows as allowed and 2 as prohibited.
                updateQuery.setUpdateColumn("IS_USAGE_PROHIBITED", Integer.parseInt(accessType.toString()));
                updateQuery.setUpdateColumn("DB_UPDATED_TIME",System.currentTimeMillis());
                Criteria criteria1 = new Criteria(Column.getColumn("InvSWToOSRel", "OS_PLATFORM"), 1, 0);
                // SW_FAMILY 1 is the family fetchSoftwareDetails labels as desktop apps; only such
                // software with a matching OS platform row is changed.
                Criteria criteria2 = new Criteria(Column.getColumn("InvSW", "SW_FAMILY"), 1, 0);
                // Update in batches of 200 IDs
                List tempList;
                // Same 200-ID chunking as assignLicenseType; the platform and family conditions
                // are joined to each chunk's ID condition, so every chunk gets the same filter.
                for(; softwareIDsList.size() > 200; softwareIDsList = softwareIDsList.subList(200, softwareIDsList.size())) {
                    tempList = softwareIDsList.subList(0, 200);
                    Criteria criteria3 = (new Criteria(Column.getColumn("InvSW", "SOFTWARE_ID"), tempList.toArray(), 8));
                    criteria3 = criteria3.and(new Criteria(Column.getColumn("InvSW", "SW_TYPE"),Integer.valueOf(3),1));
                     updateQuery.setCriteria((criteria1.and(criteria2)).and(criteria3));
                    DBHandlerFactoryProvider.getDBHandler().update(updateQuery);
                }
                if (softwareIDsList.size() > 0) {
                    Criteria criteria3 = new Criteria(Column.getColumn("InvSW", "SOFTWARE_ID"), softwareIDsList.toArray(), 8);
                    criteria3 = criteria3.and(new Criteria(Column.getColumn("InvSW", "SW_TYPE"), Integer.valueOf(3), 1));
                    updateQuery.setCriteria(criteria1.and(criteria2).and(criteria3));
                    DBHandlerFactoryProvider.getDBHandler().update(updateQuery);
                }
                InvPostPopulationHandler.updateSWAccessTypeFromUIEventToDiffList(swIDs, 2);
                InventoryUtil inventoryUtil = new InventoryUtil();
                // Closes the CONFIGURE_PROHIBITED_SOFTWARE message for every user holding the
                // Inventory_Read role.
                inventoryUtil.closeMessagesForUsers(DMUserHandler.getLoginIDsForAAARoleName("Inventory_Read"), (ArrayList)inventoryUtil.getMessageDetails().get("CONFIGURE_PROHIBITED_SOFTWARE"), customerID);
                String remarks = InvSWUtils.getInstance().appendRemarksForProhibitedStatus(accessType.longValue(), swIDs);
                InvUtil.addEventLog(1111, customerID, remarks, null);
                InvDBUtil.updateInvParameter("COMPLETE_SUMMARY_UPTODATE", "false");
                if (techIds != null && techIds.size() > 0) {
                    InvDBUtil.updateCompleteSummaryForTechnicians(techIds, customerID, "false");
                    // Technician IDs are logged only when some were found.
                    logData.put("Tech_IDs", techIds);
                }
            }
        } catch (DCAPIException e) {
            throw e;
        } catch (Exception ex) {
            status = "failure";
            SyMLogger.error(logger,sourceClass,"assignAccessType","Exception occurred while assigning the access type to the given softwares.", ex);
        }
        output.put("status", status);
        SecurityOneLineLogger.log("Inventory", "Access_Type_Changes", logData, Level.INFO);

        return output;
    }

}
