/*
 * Serves the software inventory API: read requests build persistence queries over software,
 * license, category, filter and computer tables and reshape the rows into Hashtable, Map or List
 * responses keyed by API field names. Other requests make changes: license, access type and
 * category assignment, prohibited-software exclusions, alert and auto-uninstall settings, metering
 * rules, grouping, and CSV imports. Mutating methods usually first check that the caller's login
 * manages the affected software, computers or groups, then write. After writing they mark the
 * complete summary stale for the customer and for the technicians involved. Most changes end with
 * a SecurityOneLineLogger entry, and many also add an event log record.
 */
package com.me.dc.inventory.api.v1.service;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.inventory.InvDBUtil;
import com.adventnet.sym.server.inventory.InvProhibitedSWReqUtil;
import com.adventnet.sym.server.inventory.InvUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.inventory.factory.InvSoftwareInterface;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.integration.factory.IntegrationAPIFactoryProvider;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.ws.rs.core.Response;
import org.json.simple.JSONObject;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.inventory.InvPostPopulationHandler;
import com.adventnet.sym.server.inventory.InvSWLicenseHandler;
import com.adventnet.sym.server.inventory.InvSWUtils;
import com.me.dc.common.api.v1.model.DCHATEOAS;
import com.me.dc.common.api.v1.model.DCHATEOASLink;
import com.me.dc.inventory.core.InventoryUtil;
import com.me.devicemanagement.framework.server.factory.DBHandlerFactoryProvider;
import com.me.devicemanagement.framework.server.util.Utils;
import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import javax.ws.rs.core.UriBuilder;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.sym.server.admin.CustomGroupingHandler;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.inventory.api.authorization.CGFeatureLevelSetting;
import com.me.dc.inventory.api.authorization.CGScopeValidator;
import java.util.Collections;
import java.util.Comparator;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;
import com.adventnet.sym.server.admin.SoMUtil;
import java.util.HashSet;
import com.adventnet.sym.server.inventory.InvSWMeteringUtil;
import java.util.LinkedHashMap;
import org.json.JSONException;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import java.sql.Connection;
import java.util.Arrays;
import javax.servlet.http.HttpServletRequest;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.sym.server.admin.CustomGroupUtil;
import com.adventnet.sym.server.inventory.InvAutoUninstallSWUtils;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import java.util.Collection;
import com.adventnet.sym.server.filter.FilterComponent;
import com.adventnet.sym.server.inventory.InvSummaryGeneration;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.resource.ResourceDataProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import java.util.Enumeration;
import java.util.Vector;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.inventory.InvAlertsHandler;
import com.adventnet.sym.server.inventory.InvSWLicenseUtil;
import com.me.devicemanagement.framework.server.csv.UEMSCSVReader;
import com.me.ems.framework.common.api.utils.FileAccess;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.Objects;
import java.util.stream.Stream;
import org.json.simple.JSONArray;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.webclient.inventory.InvReportsUtil;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import com.me.ems.framework.common.api.utils.FileStreamingOutput;
import java.io.File;
import java.text.ParseException;
import java.util.AbstractMap;
import com.adventnet.sym.server.admin.SoMHandler;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI;
import com.me.devicemanagement.framework.utils.SanitizerUtil;
import com.me.devicemanagement.framework.webclient.common.FileUploadUtil;
import com.me.ems.framework.common.api.utils.APIException;
import java.io.BufferedReader;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds no per-request state. Apart from the logger and the source class name, every method builds
 * its own helpers, queries and response tables on each call, and no field is written after
 * construction.
 */
public class InvSoftwareService implements InvSoftwareInterface {

    /**
     * Named logger used by the plain logger.log calls and passed into every SyMLogger call
     * together with sourceClass.
     */
    Logger logger = Logger.getLogger("InvSoftwareService");
    /**
     * Fully qualified class name, reported as the source class in SyMLogger messages; each method
     * pairs it with its own method label.
     */
    private static String sourceClass = InvSoftwareService.class.getName();

    /**
     * Builds four message-box entries, each a Hashtable with count, paramName and showAlert, for
     * prohibited software, under-licensed, expired and about-to-expire licenses. Counts come from
     * a single summary row for the customer. showAlert is Yes only when the stored alert status
     * string equals true, ignoring case. Any exception is logged and the entries built so far are
     * returned, possibly none.
     */
    @Override
    public Hashtable getSoftwareMessageBoxInfo(Long userId, Long customerId) {
        String sourceMethod = "getSoftwareMessageBoxInfo";
        Hashtable softwareMessageBoxInfo = new Hashtable();
        try {
            // Users managing all computers read the customer-wide InvCompleteSummary. Everyone
            // else reads InvTechCompleteSummary, which is also filtered on TECH_ID equal to the
            // user ID, so the counts reflect only that technician's computers.
            boolean isCustomDomainParam = DMUserHandler.isUserManagingAllComputers(userId);
            List<String> alertsList = new ArrayList<>();
            alertsList.add("PROHIBITED_SOFTWARE_ALERT");
            alertsList.add("UNDER_LICENSE_ALERT");
            alertsList.add("EXPIRED_LICENSE_ALERT");
            alertsList.add("LICENSE_ABT_TO_EXPIRE");
            // One lookup returns the status of all four alert parameters, keyed by parameter name;
            // the values are strings and are compared below against true.
            Hashtable alertMap = InvDBUtil.getAlertStatus(userId, alertsList);
            String tableName = "InvCompleteSummary";
            if (!isCustomDomainParam) {
                tableName = "InvTechCompleteSummary";
            }
            // CUSTOMER_ID is qualified with whichever table was chosen above, while TECH_ID always
            // names InvTechCompleteSummary, the table used in that branch.
            Criteria customerCriteria = new Criteria(Column.getColumn(tableName, "CUSTOMER_ID"), customerId, 0);
            if (!isCustomDomainParam) {
                customerCriteria = customerCriteria.and(new Criteria(Column.getColumn("InvTechCompleteSummary", "TECH_ID"), userId, 0));
            }
            DataObject dataObject = DataAccess.get(tableName, customerCriteria);
            // Only the first summary row of the table is used. When none exists the counts fall
            // back to the Integer 0, while an existing row yields the column value as a String, so
            // callers can receive either type under count.
            Row row = dataObject.getRow(tableName);

            Hashtable prohibitedSWProps = new Hashtable();
            prohibitedSWProps.put("count", row != null ? row.get("PROHIBITED_SW").toString() : 0);
            prohibitedSWProps.put("paramName", "PROHIBITED_SOFTWARE_ALERT");
            prohibitedSWProps.put("showAlert", "true".equalsIgnoreCase((String) alertMap.get("PROHIBITED_SOFTWARE_ALERT")) ? "Yes" : "No");
            softwareMessageBoxInfo.put("prohibitedSoftwareMessage", prohibitedSWProps);

            prohibitedSWProps = new Hashtable();
            prohibitedSWProps.put("count", row != null ? row.get("UNDER_LICENSED").toString() : 0);
            prohibitedSWProps.put("paramName", "UNDER_LICENSE_ALERT");
            prohibitedSWProps.put("showAlert", "true".equalsIgnoreCase((String) alertMap.get("UNDER_LICENSE_ALERT")) ? "Yes" : "No");
            softwareMessageBoxInfo.put("underLicensedMessage", prohibitedSWProps);

            prohibitedSWProps = new Hashtable();
            prohibitedSWProps.put("count", row != null ? row.get("LIC_EXPIRED").toString() : 0);
            prohibitedSWProps.put("paramName", "EXPIRED_LICENSE_ALERT");
            prohibitedSWProps.put("showAlert", "true".equalsIgnoreCase((String) alertMap.get("EXPIRED_LICENSE_ALERT")) ? "Yes" : "No");
            softwareMessageBoxInfo.put("expiredLicenseMessage", prohibitedSWProps);

            prohibitedSWProps = new Hashtable();
            // The about-to-expire entry is fixed at count 0 and showAlert No, regardless of the
            // LICENSE_ABT_TO_EXPIRE status fetched into alertMap.
            prohibitedSWProps.put("count", 0);
            prohibitedSWProps.put("paramName", "LICENSE_ABT_TO_EXPIRE");
            prohibitedSWProps.put("showAlert", "No");
            softwareMessageBoxInfo.put("licenseAbtToExpireMessage", prohibitedSWProps);


        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while getting message box info ", ex);
        }

        return softwareMessageBoxInfo;
    }

    /**
     * Builds four flag entries, each a paramName plus showAlert Yes or No, for the
     * prohibited-software page: license alert status, SDP configuration message, pending requests
     * and auto-uninstall. Nothing is caught here, so a failure in any lookup propagates to the
     * caller.
     */
    @Override
    public Hashtable getProhibitSoftwareMessageBoxInfo(DCUser userDetails, Long customerId) throws DCAPIException {
        Hashtable softwareMessageBoxInfo = new Hashtable();
        Hashtable prohibitedSWProps = new Hashtable();
        prohibitedSWProps.put("paramName", "ENABLE_SW_LICENSE_ALERT");
        // The stored status for the user's login is compared with true, ignoring case, to pick Yes
        // or No.
        prohibitedSWProps.put("showAlert", InvDBUtil.getAlertStatus(userDetails.getLoginID(), "ENABLE_SW_LICENSE_ALERT").equalsIgnoreCase("true") ? "Yes" : "No");
        softwareMessageBoxInfo.put("ENABLE_SW_LICENSE_ALERT", prohibitedSWProps);


        prohibitedSWProps = new Hashtable();
        prohibitedSWProps.put("paramName", "SHOW_SDP_CONFIGURE_MSG_ALERT");
        prohibitedSWProps.put("showAlert", "No");
        // Starts at No and flips to Yes when SDP integration mode is on without prohibit
        // integration mode, or when the user is an administrator.
        if ((SolutionUtil.getInstance().getSDPIntegrationMode() && !SolutionUtil.getInstance().isProhibitIntegrationMode()) || userDetails.isAdminUser()) {
            prohibitedSWProps.put("showAlert", "Yes");
        }
        softwareMessageBoxInfo.put("SHOW_SDP_CONFIGURE_MSG_ALERT", prohibitedSWProps);

        prohibitedSWProps = new Hashtable();
        prohibitedSWProps.put("paramName", "SHOW_PENDING_MSG_ALERT");
        // The pending-request message shows when the SDP software request helper, called with
        // argument 1, returns the string true in any case.
        prohibitedSWProps.put("showAlert", "true".equalsIgnoreCase(IntegrationAPIFactoryProvider.getSDPSoftwareReqDBUtil().showPendingRequestMsg(1)) ? "Yes" : "No");
        softwareMessageBoxInfo.put("SHOW_PENDING_MSG_ALERT", prohibitedSWProps);

        prohibitedSWProps = new Hashtable();
        prohibitedSWProps.put("paramName", "SHOW_AUTO_UNINSTALL_ALERT");
        // The auto-uninstall alert depends only on the customer, not on the user.
        prohibitedSWProps.put("showAlert", InvProhibitedSWReqUtil.showAutoUninstallAlert(customerId) ? "Yes" : "No");
        softwareMessageBoxInfo.put("SHOW_AUTO_UNINSTALL_ALERT", prohibitedSWProps);

        return softwareMessageBoxInfo;
    }

    /**
     * Thin delegate: customer, login and limit are passed straight to InvDBUtil, and its list is
     * returned unchanged.
     */
    @Override
    public List<Hashtable> fetchRecentlyInstalledSoftware(Long customerId, Long loginId, int limit) throws DCAPIException {

        List<Hashtable> recentInstalledSoftwares = InvDBUtil.getRecentlyInstalledSoftware(customerId, loginId, limit);

        return recentInstalledSoftwares;

    }

    /**
     * Starts an uninstall of one software on the requested computers after a scope check. Only
     * Windows computers from resourceIDs are kept. If the login does not manage all of them,
     * BAD_REQUEST is thrown before anything runs or is logged. Otherwise the outcome is reported
     * as uninstallationStatus success or failure, recorded in the security log and written to the
     * event log.
     */
    @Override
    public Hashtable uninstallSoftware(Long softwareID, Map softwareUninstallPropsMap, Long userID) throws DCAPIException {
        String sourceMethod = "getHardwareDetails";
        Hashtable softwareUninstall = new Hashtable();
        JSONObject oneSecLogJson = new JSONObject();
        oneSecLogJson.put("Software_ID", softwareID);
        oneSecLogJson.put("User_ID", userID);
        // resourceIDs must be an ArrayList in the request map. It is narrowed to Windows computers
        // first, so the scope check, the uninstall and the logged Computer_ID all use the filtered
        // list.
        List<Long> resourceIdList = InvDBUtil.filterWindowsList((ArrayList) softwareUninstallPropsMap.get("resourceIDs"));
        String event = null;
        boolean isAuthorized = InvUtil.checkIfResourceManaged(resourceIdList, userID.longValue());
        oneSecLogJson.put("Computer_ID", resourceIdList);
        if (isAuthorized) {
            try {
                // The event text is built from the software name before the uninstall call. If
                // either call throws, event can remain null, and it is passed as such to the event
                // log below.
                event = InvDBUtil.getSoftwareName(softwareID).concat("-- Uninstalled Initiated");
                InvDBUtil.uninstallSoftware(softwareID.toString(), resourceIdList, "null");
                softwareUninstall.put("uninstallationStatus", "success");
            } catch (Exception ex) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while initiating uninstall for the software " + softwareID, ex);
                softwareUninstall.put("uninstallationStatus", "failure");
            }
            // The whole status table is nested into the security log entry, so the log records
            // success or failure next to the software, user and computer IDs.
            oneSecLogJson.put("status", softwareUninstall);
            SecurityOneLineLogger.log("Inventory", "Software_Uninstall", oneSecLogJson, Level.INFO);
            InvUtil.addEventLog(1001, CustomerInfoUtil.getInstance().getCustomerId(), event, null);
        } else {
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.USER_AUTH_FAILED, "Computers are not under Scope of the User", new String[0]);
        }

        return softwareUninstall;
    }


    /**
     * Stores the silent switch string and mode for a software, then regenerates the customer's
     * prohibited-software XML. Missing keys fall back to -- and mode 0. Any failure, including a
     * non-numeric updatedMode, yields silentSwitchesUpdateStatus failure rather than an exception,
     * and the security log line is written either way.
     */
    @Override
    public Hashtable saveSilentSwitches(Long softwareId, Map silentSwitchesDetails, Long customerId) throws DCAPIException {
        String sourceMethod = "getHardwareDetails";
        Hashtable silentSwitches = new Hashtable();
        JSONObject oneSecLogJson = new JSONObject();
        oneSecLogJson.put("Customer_ID", customerId);
        oneSecLogJson.put("Software_ID", softwareId);
        try {
            String switchesVal = "--";
            if (silentSwitchesDetails.containsKey("silentSwitches")) {
                switchesVal = silentSwitchesDetails.get("silentSwitches").toString();
            }
            int mode = 0;
            // updatedMode is parsed from its string form, so both the number 1 and the text 1 give
            // mode 1. A value such as x throws NumberFormatException, which the catch below
            // reports as failure.
            if (silentSwitchesDetails.containsKey("updatedMode")) {
                mode = Integer.parseInt(silentSwitchesDetails.get("updatedMode").toString());
            }
            oneSecLogJson.put("Mode", mode);
            // The DB write comes before populateXML, and populateXML runs only when the write did
            // not throw.
            InvDBUtil.populateInvSWSwitches(switchesVal, softwareId, mode);
            InvProhibitedSWReqUtil.populateXML(customerId);
            silentSwitches.put("silentSwitchesUpdateStatus", "success");
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while saving silent switches for the software " + softwareId, ex);
            silentSwitches.put("silentSwitchesUpdateStatus", "failure");
        }
        //Logging in one sec logger
        oneSecLogJson.put("silentSwitchesUpdateStatus", silentSwitches.get("silentSwitchesUpdateStatus"));
        SecurityOneLineLogger.log("Inventory", "Silent_Switch_Update", oneSecLogJson, Level.INFO);

        return silentSwitches;
    }

    /**
     * Returns the silent switch, mode and uninstall string for a software. Defaults of --, 0 and
     * the given ID are placed first, so every key is present even when related rows are missing. A
     * software with no matching rows gives NOT_FOUND; any other failure becomes
     * INTERNAL_SERVER_ERROR.
     */
    @Override
    public Hashtable getSilentSwitches(Long softwareId, Long softwareInstalledId) throws DCAPIException {
        String sourceMethod = "getSilentSwitches";
        Hashtable silentSwitches = new Hashtable();
        try {
            SelectQuery query = new SelectQueryImpl(new Table("InvSW"));
            Criteria criteriaSw = new Criteria(Column.getColumn("InvSW", "SOFTWARE_ID"), softwareId, 0);
            // The InvSWInstalled join and its COMPONENT_ID condition are added only for a
            // non-null, non-zero installed ID. Without them no InvSWInstalled row is fetched and
            // uninstallString stays --.
            if (softwareInstalledId != null && softwareInstalledId.longValue() != 0) {
                criteriaSw = criteriaSw.and(new Criteria(Column.getColumn("InvSWInstalled", "COMPONENT_ID"), softwareInstalledId, 0));
                query.addJoin(new Join("InvSW", "InvSWInstalled", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 2));
            }
            query.setCriteria(criteriaSw);
            // InvSWSwitches is joined with a different join type from InvSWInstalled; the null
            // check on its row below covers software that has no switches stored.
            query.addJoin(new Join("InvSW", "InvSWSwitches", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 1));
            query.addSelectColumn(new Column(null, "*"));
            silentSwitches.put("silentSwitch", "--");
            silentSwitches.put("uninstallString", "--");
            silentSwitches.put("updatedMode", 0);
            silentSwitches.put("softwareID", softwareId);
            DataObject dataObject = DataAccess.get(query);
            // An empty result means nothing matched the software ID or, when an installed ID is
            // given, the joined conditions; both are reported as NOT_FOUND.
            if (dataObject.isEmpty()) {
                SyMLogger.warning(logger, sourceClass, sourceMethod, "Software ID not found in DB" + softwareId);
                throw new DCAPIException(Response.Status.NOT_FOUND, DCAPIErrorCodes.RESOURCE_NOT_AVAILABLE, "dc.rest.api_customField_not_found", new String[0]);
            }
            Row row = dataObject.getRow("InvSWSwitches");
            if (row != null) {
                silentSwitches.put("silentSwitch", row.get("SILENT_SWITCH"));
                silentSwitches.put("updatedMode", row.get("MODE"));
            }
            row = dataObject.getRow("InvSWInstalled");
            if (row != null) {
                silentSwitches.put("uninstallString", row.get("UNINSTALL_STRING"));
            }
        } catch (DCAPIException ex) {
            throw ex;
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while getting silent switches from db ", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
        return silentSwitches;
    }

    /**
     * Assembles the detail view of one software: identity, license type, access type, family,
     * installation counts, manufacturer, parent group, and the list of license records with file
     * links and compliance. License figures default to --, 0 and not available when no license
     * data exists. A missing software gives NOT_FOUND; other failures are logged and become
     * INTERNAL_SERVER_ERROR.
     */
    @Override
    public Map fetchSoftwareDetails(Long softwareID, Long licenseID, DCUser dcUser, URI absolutePath) throws DCAPIException {
        InvSWLicenseHandler swLicenseHandler = new InvSWLicenseHandler();
        Map swDetailsMap = new HashMap();
        Long loginID = dcUser.getLoginID();
        // Decides below whether managedInstallations is the total count or the technician-scoped
        // count from InvTechSWSummary.
        boolean isAdmin=DCCoreUserHandler.isUserManagingAllComputers(loginID);

        try {
            // This lookup uses the InvDBUtil from the inventory core package, not the imported
            // server InvDBUtil used elsewhere in the class.
            DataObject softwareDO = com.me.dc.inventory.core.InvDBUtil.getSoftwareDO(softwareID);
            if (softwareDO == null || softwareDO.isEmpty()) {
                SyMLogger.warning(logger,sourceClass,"fetchSoftwareDetails","Software ID not found in DB"+softwareID);
                throw new DCAPIException(Response.Status.NOT_FOUND, DCAPIErrorCodes.RESOURCE_NOT_AVAILABLE, "dc.rest.api_customField_not_found", new String[0]);
            }
            Row swRow = softwareDO != null ? softwareDO.getFirstRow("InvSW") : null;
            Row managedSWRow = softwareDO != null ? softwareDO.getFirstRow("InvManagedSW") : null;
            // Fetches license, usage, summary and detail rows for the software, narrowed by
            // licenseID. A null result leaves every license field at its default.
            DataObject dataObject = swLicenseHandler.getSWLicenseDetailsDO(softwareID, licenseID);
            Row licenseRow;
            List licenseDetails = new ArrayList();
            String licenseOwner = "--";
            Integer noOfCopiesPurchased = 0;
            int totalPurchasedCopies = 0;
            int associatedComputers = 0;
            // -1 marks that no compliance data exists; it is replaced only when an
            // InvSWLicenseUsage row is present.
            Integer compliance = -1;
            String complianceStr = I18N.getMsg("dc.common.NOT_AVAILABLE", new Object[0]);
            if (dataObject != null) {
                if (dataObject.containsTable("InvSWLicense")) {
                    Row licenseRow2 = dataObject.getFirstRow("InvSWLicense");
                    licenseOwner = (String) licenseRow2.get("LICENSE_OWNER");
                    licenseOwner = licenseOwner == null ? "--" : licenseOwner;
                    noOfCopiesPurchased = (Integer) licenseRow2.get("TOTAL_COPIES");
                }

                // Mapped computers are summed over every InvSWLicToResourceSummary row; rows with
                // 3 and 4 give 7. The same total is repeated on each license entry and returned as
                // totalAssociatedComputersCount.
                int mappedCount = 0;
                if (dataObject.containsTable("InvSWLicToResourceSummary")) {
                    Iterator iterator = dataObject.getRows("InvSWLicToResourceSummary");

                    while (iterator.hasNext()) {
                        Row tempRow = (Row) iterator.next();
                        if (tempRow != null) {
                            Integer mapCount = (Integer) tempRow.get("MAPPED_RESOURCE_COUNT");
                            mappedCount += mapCount;
                        }
                    }
                }

                if (dataObject.containsTable("InvSWLicenseUsage")) {
                    licenseRow = dataObject.getFirstRow("InvSWLicenseUsage");
                    compliance = (Integer) licenseRow.get("COMPLIANT_STATUS");

                    // COMPLIANT_STATUS 2, 1 and 0 map to the in-compliance, over-licensed and
                    // under-licensed messages; any other value shows not available.
                    complianceStr = compliance.equals(Integer.valueOf(2)) ? I18N.getMsg("dc.common.IN_COMPLIANCE") : compliance.equals(Integer.valueOf(1)) ? I18N.getMsg("dc.common.OVER_LICENSED") : compliance.equals(Integer.valueOf(0)) ? I18N.getMsg("dc.common.UNDER_LICENSED") : I18N.getMsg("dc.common.NOT_AVAILABLE");
                }

                // Each InvSWLicenseDetails row becomes one entry of licenseDetails; null or empty
                // text fields are shown as --.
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
                    // File names fall back to -- only when null; an empty name is kept and still
                    // produces a link below.
                    invoiceFile = invoiceFile != null ? invoiceFile : "--";
                    licenseFile = licenseFile != null ? licenseFile : "--";
                    String invoiceURI = "--";
                    String licenseURI = "--";
                    Map<String,Object> licenseResponse = new HashMap();
                    Map<String,Object> invoiceResponse = new HashMap();
                    Map<String,String> fileHeader = new HashMap();
                    fileHeader.put("Accept", "application/octet-stream");
                    // Both builders start from the request's own path, so a link is that path plus
                    // /file and a fileType query; for example, /a/b becomes
                    // /a/b/file?fileType=invoice.
                    UriBuilder invoiceUriBuilder = UriBuilder.fromUri(absolutePath.getPath());
                    UriBuilder licenseUriBuilder = UriBuilder.fromUri(absolutePath.getPath());
                    DCHATEOASLink invoiceLink;
                    // A file link and its name are added only when a file is recorded; otherwise
                    // invoiceFile stays an empty map in the response.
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

                    // Same construction for the license file. The DCHATEOASLink variable is
                    // reused, but a new link object is created, so the invoice link built above is
                    // not altered.
                    if (!licenseFile.equalsIgnoreCase("--")) {
                        licenseUriBuilder.path("file").queryParam("fileType",new Object[]{"license"});
                        licenseURI = licenseUriBuilder.toTemplate();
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
                    String expiryDateStr = "Never";
                    // Dates are epoch milliseconds. Values of 0 or below count as unset, leaving
                    // the purchase date as -- and the expiry date as Never.
                    if (purchasedDate != null && purchasedDate.longValue() > 0L) {
                        purchaseDateStr = Utils.getEventTime(purchasedDate);
                    }

                    if (expiryDate != null && expiryDate.longValue() > 0L) {
                        expiryDateStr = Utils.getEventTime(expiryDate);
                    }

                    // The map is added to the list before it is filled; the list holds the same
                    // object, so the puts below still appear in the response.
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
                    // This second put replaces the row's NO_OF_COPIES set above with TOTAL_COPIES
                    // from InvSWLicense, so every entry carries the license-wide copy count under
                    // noOfCopiesPurchased.
                    licenseMap.put("noOfCopiesPurchased", noOfCopiesPurchased);
                    licenseMap.put("mappedComputerCount", new Integer(mappedCount));
                    licenseMap.put("complianceStatus", complianceStr);
                    licenseMap.put("licenseOwner", licenseOwner);
                    // The per-row NO_OF_COPIES values are summed; rows of 10 and 5 copies give
                    // totalPurchasedCopies 15.
                    totalPurchasedCopies += ((Integer) licenseRow1.get("NO_OF_COPIES")).intValue();
                }

                associatedComputers += mappedCount;
            }

            swDetailsMap.put("licenseDetails", licenseDetails);
            if (swRow != null) {
                Integer swType = (Integer) swRow.get("SW_TYPE");
                Integer accessType = (Integer) swRow.get("IS_USAGE_PROHIBITED");
                Integer swFamilyID = (Integer) swRow.get("SW_FAMILY");
                // SW_FAMILY 1 and 3 map to the desktop and metro app labels; every other value is
                // labelled operating system. SW_TYPE and IS_USAGE_PROHIBITED are mapped the same
                // way below, each with a fallback label for unknown values.
                String swFamily = swFamilyID.equals(1) ? I18N.getMsg("dc.inv.common.Desktop_Apps") : swFamilyID.equals(3) ? I18N.getMsg("dc.inv.common.Metro_Apps") : I18N.getMsg("dc.common.OPERATING_SYSTEM");
                String softwareType = swType.equals(1) ? I18N.getMsg("dc.inv.sw.COMMERCIAL") : (swType.equals(2) ? I18N.getMsg("dc.common.NON_COMMERCIAL") : I18N.getMsg("dc.common.UNIDENTIFIED"));
                String accessTypeStr = accessType.equals(1) ? I18N.getMsg("dc.inv.sw.ALLOWED") : (accessType.equals(2) ? I18N.getMsg("dc.common.PROHIBITED") : I18N.getMsg("dc.common.NOT_ASSIGNED"));
                // The total counts installations on all computers. For a non-admin login, the
                // technician count from InvTechSWSummary replaces it; for example, 40 installs
                // overall may show as 12 managed.
                int installations = InvSWUtils.getInstance().getTotalInstallations(softwareID);
                int managedInstallations = installations;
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
                // The manufacturer row is looked up by the software's MANUFACTURER_ID, and its
                // name is copied into the response.
                Row manufacturerRow = InvDBUtil.getManufacturerRowByID((Long) swRow.get("MANUFACTURER_ID"));
                swDetailsMap.put("manufacturer", (String) manufacturerRow.get("MANUFACTURER_NAME"));
            }
            // A software that belongs to a group carries an InvManagedSW row; its MANAGED_SW_ID is
            // returned as parentSoftwareID.
            if(managedSWRow != null){
                swDetailsMap.put("parentSoftwareID", managedSWRow.get("MANAGED_SW_ID"));
            }
            return swDetailsMap;

        } catch (DCAPIException e) {
            throw e;
        } catch (Exception ex) {
            SyMLogger.error(logger,sourceClass,"fetchSoftwareDetails","Exception occurred while fetching SoftwareDetails",ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }

    /**
     * Sets SW_TYPE for the listed software after checking that they are in the login's scope.
     * Updates run in chunks of 200 IDs. Afterwards diff-list events are raised and the complete
     * summary is marked stale, globally and for the technicians mapped to the software.
     */
    @Override
    public Hashtable assignLicenseType(Long licenseType, Map postData, Long loginId) throws DCAPIException {
        Hashtable output = new Hashtable();
        JSONObject logData = new JSONObject();
        // Status is chosen before any work: no license type, then no softwareIDs, else success.
        // Only an exception later turns it into failure.
        String status = licenseType == null ? "License Type Not Provided" : (postData.containsKey("softwareIDs")) ? "success" : "Software IDs not provided to perform operation";
        try {
            if (licenseType != null && postData.containsKey("softwareIDs")) {
                // softwareIDs must be an ArrayList; another type fails the cast, which the generic
                // catch reports as failure.
                List softwareIDsList = (ArrayList)postData.get("softwareIDs");
                logData.put("Software_ID", softwareIDsList);
                logData.put("License_Type", licenseType);
                // Technicians are collected before the update, so their summaries can be flagged
                // stale once the type changes.
                List<Long> techIds = InvDBUtil.getTechniciansMappedToSoftware(softwareIDsList);
                boolean isSoftwaresManaged = InvSWUtils.getInstance().checkIfSoftwaresManaged(softwareIDsList, loginId);
                if (!isSoftwaresManaged) {
                    throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.USER_AUTH_FAILED, "Softwares are not under Scope of the User");
                }
                // One UpdateQuery is reused and only its criteria change per chunk. Both timestamp
                // columns are set to the current time along with the new type.
                UpdateQuery updateQuery = new UpdateQueryImpl("InvSW");
                updateQuery.setUpdateColumn("SW_TYPE", Integer.parseInt(licenseType.toString()));
                updateQuery.setUpdateColumn("DB_UPDATED_TIME", System.currentTimeMillis());
                updateQuery.setUpdateColumn("UPDATED_TIME", System.currentTimeMillis());
                // Update in batches of 200 IDs
                List tempList;
                // Each pass trims the list by 200 until 200 or fewer remain, and the block below
                // handles the rest; 450 IDs are updated as 200, 200 and 50. Reassigning to subList
                // keeps views of the original list.
                for(; softwareIDsList.size() > 200; softwareIDsList = softwareIDsList.subList(200, softwareIDsList.size())) {
                    tempList = softwareIDsList.subList(0, 200);
                    
                    // Each chunk's criteria combines the ID list with a condition on SW_TYPE
                    // against value 3, the same condition assignAccessType applies.
                    updateQuery.setCriteria((new Criteria(Column.getColumn("InvSW", "SOFTWARE_ID"), tempList.toArray(),8)).and((new Criteria(Column.getColumn("InvSW","SW_TYPE"),Integer.valueOf(3),1))));
                    DBHandlerFactoryProvider.getDBHandler().update(updateQuery);
                }

                if (softwareIDsList.size() > 0) {
                    updateQuery.setCriteria(new Criteria(Column.getColumn("InvSW", "SOFTWARE_ID"), softwareIDsList.toArray(), 8).and(new Criteria(Column.getColumn("InvSW", "SW_TYPE"), Integer.valueOf(3), 1)));
                    DBHandlerFactoryProvider.getDBHandler().update(updateQuery);
                }

                // Type 1 raises the diff-list event with true, any other type with false. The list
                // passed here is the variable as left by the chunk loop.
                if (licenseType.longValue() == 1L) {
                    InvPostPopulationHandler.updateSWTypeEventToDiffList(softwareIDsList, true);
                } else {
                    InvPostPopulationHandler.updateSWTypeEventToDiffList(softwareIDsList, false);
                }
                Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
                // The global flag is cleared first, then the per-technician flags, so both summary
                // views are marked for recomputation.
                InvDBUtil.updateInvParameter("COMPLETE_SUMMARY_UPTODATE", "false");
                if (techIds != null && techIds.size() > 0) {
                    InvDBUtil.updateCompleteSummaryForTechnicians(techIds, customerID, "false");
                }
            }
        } catch (DCAPIException e) {
            throw e;
        } catch (Exception ex) {
            status = "failure";
            SyMLogger.error(logger,sourceClass,"assignLicenseType","Exception occurred while assigning the license type to the given softwares.", ex);
        }
        output.put("status", status);
        logData.put("status", status);
        SecurityOneLineLogger.log("Inventory", "License_Type_Changes", logData, Level.INFO);
        return output;
    }

	/**
	 * Sets IS_USAGE_PROHIBITED for the listed software after a scope check, restricted by joined
	 * conditions on OS_PLATFORM and SW_FAMILY. After the chunked updates it raises diff-list
	 * events, closes the configure-prohibited-software message for inventory readers, writes an
	 * event log with remarks and marks summaries stale. The response status follows the same rules
	 * as assignLicenseType.
	 */
	@Override
    public Hashtable assignAccessType(Long customerID,Long accessType, Map postData, Long loginID) throws DCAPIException {
        Hashtable output = new Hashtable();
        JSONObject logData = new JSONObject();
        logData.put("Access_Type", accessType);
        String status = accessType == null ? "Access Type Not Provided" : (postData.containsKey("softwareIDs")) ?  "success" : "Software IDs not provided to perform operation";
        try {
            if (accessType != null && postData.containsKey("softwareIDs")) {
                List softwareIDsList = (ArrayList)postData.get("softwareIDs");
                List<Long> techIds = InvDBUtil.getTechniciansMappedToSoftware(softwareIDsList);
                logData.put("Software_ID", softwareIDsList);
                boolean isSoftwaresManaged = InvSWUtils.getInstance().checkIfSoftwaresManaged(softwareIDsList, loginID);
                if (!isSoftwaresManaged) {
                    throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.USER_AUTH_FAILED, "Softwares are not under Scope of the User");
                }
                // Keeps a reference to the full list, because the chunk loop below reassigns
                // softwareIDsList to shorter views. The events and remarks use this full list.
                List swIDs = softwareIDsList;
                UpdateQuery updateQuery = new UpdateQueryImpl("InvSW");
                // InvSWToOSRel is joined so that OS_PLATFORM can be tested; criteria1 and
                // criteria2 are combined with every chunk's ID criteria.
                updateQuery.addJoin(new Join("InvSW", "InvSWToOSRel", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 2));
                updateQuery.setUpdateColumn("IS_USAGE_PROHIBITED", Integer.parseInt(accessType.toString()));
                updateQuery.setUpdateColumn("DB_UPDATED_TIME",System.currentTimeMillis());
                Criteria criteria1 = new Criteria(Column.getColumn("InvSWToOSRel", "OS_PLATFORM"), 1, 0);
                Criteria criteria2 = new Criteria(Column.getColumn("InvSW", "SW_FAMILY"), 1, 0);
                // Update in batches of 200 IDs
                List tempList;
                // Same 200-ID chunking as assignLicenseType; 201 IDs become one chunk of 200 and a
                // final update of 1.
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
                // The CONFIGURE_PROHIBITED_SOFTWARE messages of Inventory_Read users are closed
                // for the customer once an access type has been assigned.
                inventoryUtil.closeMessagesForUsers(DMUserHandler.getLoginIDsForAAARoleName("Inventory_Read"), (ArrayList)inventoryUtil.getMessageDetails().get("CONFIGURE_PROHIBITED_SOFTWARE"), customerID);
                // Remarks derived from the new access type and all affected IDs go to event log
                // 1111, the same event id that updateProhibitedSoftwareStatus uses.
                String remarks = InvSWUtils.getInstance().appendRemarksForProhibitedStatus(accessType.longValue(), swIDs);
                InvUtil.addEventLog(1111, customerID, remarks, null);
                InvDBUtil.updateInvParameter("COMPLETE_SUMMARY_UPTODATE", "false");
                if (techIds != null && techIds.size() > 0) {
                    InvDBUtil.updateCompleteSummaryForTechnicians(techIds, customerID, "false");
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

    /**
     * Moves the listed software into a category and, when a name is sent, renames it. With no
     * category ID nothing is done. softwareIDs and categoryName are each optional and handled
     * independently. Messages about adding categories are closed and the security log is written
     * in every case.
     */
    @Override
    public Hashtable assignCategory(Long categoryID, Map postData, Long customerID, Long loginID) throws DCAPIException {
        Hashtable output = new Hashtable();
        JSONObject logData = new JSONObject();
        logData.put("Customer_ID", customerID);
        logData.put("Category_ID", categoryID);
        // Status is decided first: missing ID, then missing software list, else success. A
        // rename-only request therefore still reports that software IDs were not provided.
        String status = categoryID == null ? "Category ID Not Provided" : !postData.containsKey("softwareIDs") ? "Software IDs not provided to perform operation" : "success";

        try {
            if(categoryID != null) {
                if (postData.containsKey("softwareIDs")) {
                    List softwareList = (ArrayList) postData.get("softwareIDs");
                    logData.put("Software_ID", softwareList);
                    // The scope DCAPIException thrown below is caught by the generic catch, so a
                    // scope failure is reported as status failure rather than propagated.
                    boolean isSoftwaresManaged = InvSWUtils.getInstance().checkIfSoftwaresManaged(softwareList, loginID);
                    if (!isSoftwaresManaged) {
                        throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.USER_AUTH_FAILED, "Softwares are not under Scope of the User", new String[0]);
                    }
                    assignSWToCategory(softwareList, categoryID);
                }
                if (postData.containsKey("categoryName")) {
                    // The name is trimmed and runs of spaces are collapsed, so ' Dev   Tools '
                    // becomes 'Dev Tools', the same normalization createCategory applies.
                    String categoryName = postData.get("categoryName").toString().trim().replaceAll(" +", " ");
                    DataObject dataObject = DataAccess.get("InvSWCategory",
                            new Criteria(Column.getColumn("InvSWCategory", "SW_CATEGORY_ID"), categoryID, 0));
                    // The rename only touches an existing category row; an unknown ID is silently
                    // ignored.
                    if(!dataObject.isEmpty() && categoryName != null){
                        Row row = dataObject.getRow("InvSWCategory");
                        row.set("SW_CATEGORY_NAME",categoryName);
                        dataObject.updateRow(row);
                        DataAccess.update(dataObject);
                    }
                }
            }
        } catch (Exception ex) {
            status = "failure";
            SyMLogger.error(logger,sourceClass,"assignCategory","Exception occurred while assigning the category to the given softwares.",ex);
        }

        InventoryUtil inventoryUtil = new InventoryUtil();
        inventoryUtil.closeMessagesForUsers(DMUserHandler.getLoginIDsForAAARoleName("Inventory_Read"), (ArrayList) inventoryUtil.getMessageDetails().get("ADD_SOFTWARE_CATEGORY"), customerID);


        output.put("status",status);

        logData.put("status", status);
        SecurityOneLineLogger.log("Inventory", "Category_Changes", logData, Level.INFO);

        return output;
    }

    /**
     * Upserts the category mapping for each software: existing InvSWCategoryRel rows get the new
     * category and missing ones are added, all written in one update. A null or empty list only
     * logs a warning. Persistence errors are logged and re-thrown.
     */
    public void assignSWToCategory(List<Long> lisSoftwareIDs,Long categoryId) throws DataAccessException {
        String sourceMethod = "assignSWToCategory";
        try
        {
            if (lisSoftwareIDs == null || lisSoftwareIDs.size() <= 0)
            {
                SyMLogger.warning(logger, sourceClass,sourceMethod, "Cannot set software category. Software list is empty.");
                return ;
            }

            // One query fetches all existing mappings; the loop then searches that in-memory
            // object instead of querying once per software.
            Criteria criteria = new Criteria(Column.getColumn("InvSWCategoryRel", "SOFTWARE_ID"), lisSoftwareIDs.toArray(), 8);
            DataObject dobj = SyMUtil.getPersistence().get("InvSWCategoryRel", criteria);
            Criteria cri;
            for(Object swID: lisSoftwareIDs){
                // IDs are converted through String.valueOf, so the list may hold Long or numeric
                // String values despite its declared type; a non-numeric value throws
                // NumberFormatException.
                cri = new Criteria(Column.getColumn("InvSWCategoryRel", "SOFTWARE_ID"), Long.parseLong(String.valueOf(swID)), 0);
                Row row = dobj.getRow("InvSWCategoryRel", cri);
                if (row != null) {//Update the Category Details
                    row.set("SW_CATEGORY_ID", categoryId);
                    dobj.updateRow(row);
                } else {  //Category Details needs to be added to InvSWCategoryRel
                    row = new Row("InvSWCategoryRel");
                    row.set("SOFTWARE_ID", Long.parseLong(String.valueOf(swID)));
                    row.set("SW_CATEGORY_ID", categoryId);
                    dobj.addRow(row);
                }

            }
            // The combined updates and additions go out in one call through the lite persistence.
            SyMUtil.getPersistenceLite().update(dobj);

        } catch (DataAccessException ex)
        {
            logger.log(Level.SEVERE, "Caught exception while changing the software category : ", ex);
            throw ex;
        } catch (Exception ex)
        {
            logger.log(Level.SEVERE, "Caught exception while changing the software category : ", ex);
            throw ex;
        }
    }

    /**
     * Stores a comment for a software. Status reports a missing ID or a missing comment, else
     * success; a failure while saving turns it into failure and is logged.
     */
    @Override
    public Hashtable addComment(Long softwareID, String comment) throws DCAPIException {
        Hashtable output = new Hashtable();
        String status = softwareID == null ? "Software ID Not Provided" : comment == null ? "No comment provided to update the software" : "success";
        try{
            if(softwareID != null && comment != null){
                InvSWUtils.getInstance().updateSwComments(softwareID,comment);
            }
        }
        catch (Exception ex){
            status = "failure";
            SyMLogger.error(logger,sourceClass,"addComment","Exception occurred while adding comment to the given software.",ex);

        }
        output.put("status",status);
        return output;
    }

    /**
     * Maps category ID to display name for the customer's categories. Stored names go through
     * I18N, so names that are message keys come back as localized text. Errors are logged and
     * return the entries collected so far.
     */
    @Override
    public Hashtable listAllCategories(Long customerID) throws DCAPIException {
        Hashtable hashtable = new Hashtable();

        try {
            Criteria criteria = new Criteria(Column.getColumn("InvSWCategory", "CUSTOMER_ID"),
                    customerID, 0);
            DataObject dataObject = DataAccess.get("InvSWCategory", criteria);
            Iterator<Row> iterator = dataObject.getRows("InvSWCategory");

            while (iterator.hasNext()) {
                Row row = iterator.next();
                hashtable.put(row.get("SW_CATEGORY_ID"), I18N.getMsg(row.get("SW_CATEGORY_NAME").toString(), new Object[0]));
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, "listAllCategories", "Exception occurred while fetching the list of all the software categories", ex);
        }

        return hashtable;
    }

    /**
     * Reports SWCategoryExists true when the name query returns any row. When a category ID is
     * given, a second condition on SW_CATEGORY_ID with comparator 1 is added, the same pairing
     * createCategory uses before renaming. On failure the table is returned without the key.
     */
    @Override
    public Hashtable checkSWCategoryExists(Long categoryID, String categoryName) throws DCAPIException {

        Hashtable hashtable = new Hashtable();


        try{
            Column categoryNameCol = Column.getColumn("InvSWCategory", "SW_CATEGORY_NAME");

            Criteria categoryNamecriteria = new Criteria(categoryNameCol, categoryName, 0, false);
            Column categoryIDCol = Column.getColumn("InvSWCategory", "SW_CATEGORY_ID");
            if(categoryID != null)
                categoryNamecriteria = categoryNamecriteria.and(new Criteria(categoryIDCol, categoryID, 1));

            DataObject dataObject = DataAccess.get("InvSWCategory", categoryNamecriteria);
            if(dataObject.isEmpty()){
                hashtable.put("SWCategoryExists",false);
            }else {
                hashtable.put("SWCategoryExists",true);
            }
        }catch (Exception ex){
            SyMLogger.error(logger,sourceClass,"swCategoryExists","Exception while checking if given software category name already exists",ex);
        }


        return hashtable;
    }

    /**
     * Lists allowed software matching a name. Null inputs become an empty name, offset -1 and
     * limit 30, the defaults used throughout this class, and a null result becomes an empty list.
     */
    @Override
    public List<Hashtable> getSoftwareList(String softwareName, Long technicianID, Integer offset, Integer limit) throws DCAPIException {
        softwareName =  softwareName == null ? "" : softwareName;
        offset = offset == null ? -1 : offset;
        limit = limit == null ? 30 : limit;

        List softwareList = InvSWUtils.getInstance().getAllAllowedSoftware(softwareName,new long[]{-1l},1,technicianID,offset,limit);
        if(softwareList==null){
            softwareList = new ArrayList();
        }
        return softwareList;
    }

    /**
     * Changes the access type of the listed software after a scope check, marks summaries stale
     * and regenerates the prohibited-software XML. When accessType is 1, filters and user requests
     * for these IDs are also deleted. A missing softwareIDs key yields a message instead of a
     * change. Messages are closed and the security log is written either way.
     */
    @Override
    public Hashtable updateProhibitedSoftwareStatus(Long customerID, Map postData, int accessType, Long loginID) throws DCAPIException {
        Hashtable hashtable = new Hashtable();
        String message = "success";
        JSONObject logData = new JSONObject();
        logData.put("Customer_ID", customerID);
        if (postData.containsKey("softwareIDs")) {
            List listOfSWToProhibit = (ArrayList) postData.get("softwareIDs");
            logData.put("Prohibited_SW_IDs", listOfSWToProhibit);
            logData.put("SW_Access_Type", accessType);
            boolean isSoftwaresManaged = InvSWUtils.getInstance().checkIfSoftwaresManaged(listOfSWToProhibit, loginID);
            // A scope failure is security logged with the RESOURCE_NOT_IN_SCOPE key before
            // throwing, because the log line at the end is never reached on that path.
            if (!isSoftwaresManaged) {
                logData.put(DCAPIErrorCodes.RESOURCE_NOT_IN_SCOPE, "Softwares are not under Scope of the User");
                SecurityOneLineLogger.log("Inventory", "Prohibited_SW_Changes", logData, Level.INFO);
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.USER_AUTH_FAILED, "Softwares are not under Scope of the User", new String[0]);
            }
            InvSWUtils.getInstance().changeSWAccessType( listOfSWToProhibit, accessType);
            List<Long> techIds = InvDBUtil.getTechniciansMappedToSoftware(listOfSWToProhibit);
            InvDBUtil.updateInvParameter("COMPLETE_SUMMARY_UPTODATE", "false");
            if (techIds != null && techIds.size() > 0) {
                InvDBUtil.updateCompleteSummaryForTechnicians(techIds, customerID, "false");
                logData.put("Tech_IDs", techIds);
            }
            if (accessType == 1) {    //on making this as prohibited requests/filters for this sw shud be deleted.
                ArrayList<Long> softwareIDs = new ArrayList<>();
                // Elements may be numbers or strings; each is parsed through toString into a Long
                // for the two delete calls.
                softwareIDs = (ArrayList) listOfSWToProhibit.stream().map(element -> Long.parseLong(element.toString())).collect(Collectors.toList());
                InvSWUtils.getInstance().deleteFilters(softwareIDs.toArray(new Long[softwareIDs.size()]));
                InvSWUtils.getInstance().deleteRequestsFromUsers(null, softwareIDs.toArray(new Long[softwareIDs.size()]), customerID);
            }
            // XML regeneration follows both the access change and the deletions above.
            InvProhibitedSWReqUtil.regenerateXML(customerID);
            String remarks = InvSWUtils.getInstance().appendRemarksForProhibitedStatus((long) accessType, listOfSWToProhibit);
            InvUtil.addEventLog(1111, customerID,remarks,null);
        } else {
            message = "Software IDs not provided to change access type.";
        }
        InventoryUtil inventoryUtil = new InventoryUtil();
        inventoryUtil.closeMessagesForUsers(DMUserHandler.getLoginIDsForAAARoleName("Inventory_Read"), (ArrayList) inventoryUtil.getMessageDetails().get("CONFIGURE_PROHIBITED_SOFTWARE"), customerID);

        hashtable.put("status",message);

        logData.put("status", message);
        SecurityOneLineLogger.log("Inventory", "Prohibited_SW_Changes", logData, Level.INFO);
        return hashtable;
    }

    /**
     * Returns candidates for exclusion, either the custom groups of a domain or its computers,
     * leaving out those already excluded. Null search, offset and limit become an empty string, -1
     * and 30. Any failure is logged and reported as INSUFFICIENT_DATA.
     */
    @Override
    public List getExclusions(Long softwareID, String exclusionType, Long domainID, Long customerID,Long loginID, String searchString, Integer offset, Integer limit) throws DCAPIException {
        searchString = searchString == null ? "" : searchString;
        offset = offset == null ? -1 : offset;
        limit = limit == null ? 30 : limit;
        try {
            // The domain name is resolved first even on the custom-group path, which uses the
            // domain ID instead.
            String domainName = InvDBUtil.getDomainName(domainID);
            // exclusionType customGroup, in any case, selects groups; every other value, including
            // an unknown one, selects computers.
            if(exclusionType.equalsIgnoreCase("customGroup")) {
                return getCustomGroupsForExclusions(softwareID, domainID, customerID, searchString, offset, limit);
            }else{
                return getComputersForExclusions(softwareID, domainName, customerID, loginID, searchString, offset, limit);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while exclusions for prohibited software.", ex);
            throw new DCAPIException(DCAPIErrorCodes.INSUFFICIENT_DATA,"dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }

    /**
     * Collects the already excluded groups, both for the software when it is given and globally,
     * as ID to name, then lists the domain's groups minus those names.
     */
    private List getCustomGroupsForExclusions(Long softwareID, Long domainID, Long customerID, String searchString, Integer offset, Integer limit) throws DataAccessException {
        Hashtable<Long,String> exclusionIdVsName = new Hashtable<>();

        if(softwareID != null) {
            Hashtable<Long, String> softwareExclusions = getExcludedCGMap(customerID, softwareID);
            exclusionIdVsName.putAll(softwareExclusions);
        }
        Hashtable<Long, String> globalExclusions = getExcludedCGMap(customerID, null);
        // Global exclusions are added last; putAll replaces an entry only for an equal ID, whose
        // name is the same group's name.
        exclusionIdVsName.putAll(globalExclusions);
        return getCGForUser(domainID, exclusionIdVsName, searchString, offset, limit);
    }

    /*
     * This method returns a list of CG
     */

    public List getCGForUser(Long domainID, Hashtable addedFiltersList, String searchString, Integer offset, Integer limit) {
        // No groups gives an empty list; otherwise the excluded names are removed and the rest are
        // sorted.
        List customGroupsList = getGroupsInList(domainID, searchString, offset, limit);
        if (customGroupsList == null || customGroupsList.isEmpty()) {
            return new ArrayList();
        }
        else {
            List cgList = sortCustomGroupList(domainID, customGroupsList, addedFiltersList);
            return cgList;
        }
    }

    /**
     * Queries active custom groups (resource type 101, CG_STATUS 1), optionally within one domain,
     * sorted by name, limited by search and range, and narrowed to the customer's CG scope.
     * CustomGroupingHandler turns the rows into Properties. Errors are logged and the list
     * gathered so far, normally empty, is returned.
     */
    public List getGroupsInList(Long domainID, String searchString, Integer offset, Integer limit) {
        List groupList = new ArrayList();
        try {
            Criteria criteria = new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), new Integer(101),0);
            criteria = criteria.and(new Criteria(Column.getColumn("MultiDomainCGMetaData", "CG_STATUS"), Integer.valueOf(1), 0));

            if(domainID != null)
                criteria = criteria.and(new Criteria(Column.getColumn("MultiDomainCGMetaData", "DOMAIN_NETBIOS_ID"),domainID, 0));

            SelectQuery sq = new SelectQueryImpl(Table.getTable("Resource"));
            sq.addJoin(new Join("Resource", "CustomGroup", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            sq.addJoin(new Join("CustomGroup", "MultiDomainCGMetaData", new String[]{"RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, 2));
            ArrayList colList = new ArrayList();
            colList.add(Column.getColumn("Resource","RESOURCE_ID"));
            colList.add(Column.getColumn("MultiDomainCGMetaData", "DOMAIN_NETBIOS_ID"));
            colList.add(Column.getColumn("Resource", "RESOURCE_TYPE"));
            colList.add(Column.getColumn("Resource", "NAME"));
            colList.add(Column.getColumn("CustomGroup", "GROUP_TYPE"));
            colList.add(Column.getColumn("CustomGroup", "GROUP_CATEGORY"));
            sq.addSelectColumns(colList);
            SortColumn sortCol = new SortColumn("Resource", "NAME", true);
            sq.addSortColumn(sortCol);

            // searchString is added only when non-null. Callers in this class pass an empty string
            // by default, so the condition is always present for them.
            if (searchString != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("Resource", "NAME"), searchString, 12, Boolean.valueOf(false).booleanValue()));
            }
            // -1 means no paging; any other offset pages with the given limit.
            if(offset != -1){
                sq.setRange(new Range(offset, limit));
            }
            sq.setCriteria(criteria);


            Long customerID = Optional.of(CustomerInfoUtil.getInstance().getCustomerId())
                    .orElseThrow(() -> new IllegalArgumentException("All cx handling not required for this API"));
            // The prohibit-software CG setting in write mode decides which groups CGScopeValidator
            // lets through.
            CGFeatureLevelSetting cgFeatureLevelSetting = InvUtil.getProhibitSoftwareCGSetting(customerID).provideWriteConfiguration();
            CGScopeValidator.appendCGCriteria(sq, customerID, true, false, cgFeatureLevelSetting);

            logger.log(Level.FINE, " getGroupsInList Criteria : "+ criteria);
            groupList = CustomGroupingHandler.setCGroupDetails(sq);
            logger.log(Level.FINE, "List obtained from db : "+ groupList);
        }
        catch (Exception e) {
            logger.log(Level.WARNING, "Exception occoured in getGroupsInList....", e);
        }
        return groupList;
    }

    /**
     * Turns group Properties into response entries, skipping any group whose name is an excluded
     * value and any name already emitted, then sorts them by name ignoring case.
     */
    public List sortCustomGroupList(Long domainID, List customGroupList, Hashtable addedFiltersList) {
        List sortedCustomGroupList = new ArrayList();
        List addedList = new ArrayList();
        for (Object cg: customGroupList) {
            Properties ht = (Properties) cg;
            Hashtable cgHash = new Hashtable();
            // Hashtable.contains tests values, not keys, so the exclusion map of ID to name is
            // matched by group name here.
            if (!addedFiltersList.contains(ht.get("name").toString()) && !addedList.contains(ht.get("name").toString())) {
                addedList.add(ht.get("name").toString());
                // The group ID is taken from objectGUID as a string.
                cgHash.put("customGroupID", ht.get("objectGUID").toString());
                cgHash.put("customGroupName", ht.get("name"));
                cgHash.put("domainID", domainID);
                sortedCustomGroupList.add(cgHash);
            }
        }
        sortFilterList(sortedCustomGroupList, "customGroupName");
        return sortedCustomGroupList;
    }

    /**
     * Sorts in place by the given key, lower-cased, so beta, Alpha, gamma becomes Alpha, beta,
     * gamma.
     */
    public void sortFilterList(List filterList, final String hashMapKey ){
        Collections.sort(filterList, new Comparator<Hashtable<String, String>>() {
            @Override
            public int compare(Hashtable<String, String> m1, Hashtable<String, String> m2) {
                return m1.get(hashMapKey).toLowerCase().compareTo(m2.get(hashMapKey).toLowerCase());
            }
        });
    }

    // Builds lists of custom groups and managed computers, and the maps of excluded groups and
    // computers used when filtering software inventory.
    public List getUserMappingCG(Long loginID, String domainName, String searchString, Integer offset, Integer limit, Hashtable excludedCGMap) throws DataAccessException {
        // Groups must have GROUP_TYPE 1 and a GROUP_CATEGORY matched against the values 1 and 5
        // with comparator 8. A domain name is added as a condition only when it is non-empty.
        List customGpList=new ArrayList();
        SelectQueryImpl sq = new SelectQueryImpl (Table.getTable("Resource"));
        Join join = new Join("Resource","CustomGroup",new String[] {"RESOURCE_ID"},new String[] {"RESOURCE_ID"},2);
        Criteria criteria = new Criteria(Column.getColumn("CustomGroup","GROUP_TYPE"), Integer.valueOf(1), 0);
        Criteria cri = new Criteria(Column.getColumn("CustomGroup","GROUP_CATEGORY"), new Integer[]{Integer.valueOf(1), Integer.valueOf(5)},  8);
        if ((domainName != null) && !domainName.equals("")) {
            Criteria domainCri = new Criteria(Column.getColumn("Resource","DOMAIN_NETBIOS_NAME"), domainName, 0);
            criteria = criteria.and(domainCri);
        }
        criteria =criteria.and(cri);
        sq.addJoin(join);
        // A user who does not manage all computers gets a join to UserCustomGroupMapping and a
        // condition on their LOGIN_ID.
        if(!DCCoreUserHandler.isUserManagingAllComputers(loginID)) {
            Join userJoin = new Join("Resource", "UserCustomGroupMapping", new String[] {"RESOURCE_ID"}, new String[] {"GROUP_RESOURCE_ID"}, 2);
            sq.addJoin(userJoin);
            Criteria userCriteria = new Criteria(Column.getColumn("UserCustomGroupMapping","LOGIN_ID"), loginID,0);
            criteria = criteria.and(userCriteria);

        }

        if(searchString!=null){
            Criteria filterCrit = null;
            // Short search strings match the start of the name, longer ones anywhere in it
            if((searchString.length()<3)) {
                filterCrit = new Criteria(Column.getColumn("Resource", "NAME"), searchString, 10,Boolean.FALSE);
            } else {
                filterCrit = new Criteria(Column.getColumn("Resource", "NAME"), searchString, 12,Boolean.FALSE);
            }
            criteria = criteria.and(filterCrit);
        }
        if(offset!= -1) {
        	sq.setRange(new Range(offset,limit));
        }
        sq.setCriteria(criteria);
        sq.addSelectColumn(Column.getColumn("Resource","RESOURCE_ID"));
        sq.addSelectColumn(Column.getColumn("Resource","NAME"));
        sq.addSelectColumn(Column.getColumn("Resource","DOMAIN_NETBIOS_NAME"));
        SortColumn sortCol = new SortColumn(Column.getColumn("Resource","NAME"), true);
        sq.addSortColumn(sortCol);
        DataObject cgResDo = SyMUtil.getPersistence().get(sq);

        // Two passes over the same rows: the first gathers the domain names of groups that are not
        // excluded, so one query resolves all domain IDs; the second builds the entries.
        if (!cgResDo.isEmpty() && cgResDo.containsTable("Resource")) {
            customGpList = new ArrayList();
            Iterator iterator = cgResDo.getRows("Resource");
            HashSet<String> domains = new HashSet();
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                Long customGroupID= (Long)row.get("RESOURCE_ID");
                if(excludedCGMap.containsKey(customGroupID)){
                    continue;
                }
                String domain = (String) row.get("DOMAIN_NETBIOS_NAME");
                domains.add(domain);
            }

            HashMap<String,Long> domainIDs = getDomainID(domains.toArray(new String[domains.size()]));
            iterator = cgResDo.getRows("Resource");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                Hashtable cgHash = new Hashtable();
                Long customGroupID = (Long) row.get("RESOURCE_ID");
                if(excludedCGMap.containsKey(customGroupID)){
                    continue;
                }
                String cgName = (String) row.get("NAME");
                String domain = (String) row.get("DOMAIN_NETBIOS_NAME");
                // A domain with no match gives a null ID, which String.valueOf turns into the text
                // null in the response.
                Long domainID = domainIDs.get(domain);
                cgHash.put("customGroupID", customGroupID);
                cgHash.put("customGroupName", cgName);
                cgHash.put("domainID", String.valueOf(domainID));
                customGpList.add(cgHash);
            }
        }
        return customGpList;
    }

    /**
     * Excluded computers for the software, or the global ones when softwareID is null, are removed
     * from the managed computer list.
     */
    private List getComputersForExclusions(Long softwareID,String domainName, Long customerID,Long loginID,String searchString, Integer offset,Integer limit)
            throws DataAccessException {
        Hashtable addedFiltersList=getExcludedComputersMap(customerID,softwareID);
        return getManagedComputers(domainName,customerID,loginID,searchString,offset,limit,addedFiltersList);
    }

    /**
     * Lists managed computers, optionally of one domain and customer, within the login's scope and
     * search, sorted by full name, leaving out IDs in excludedMap. Domain IDs are resolved in one
     * lookup for all domains found.
     */
    public List getManagedComputers(String domain, Long customerID, Long loginID,String searchString, Integer offset, Integer limit, Hashtable excludedMap) throws DataAccessException {
        List computersList=new ArrayList();
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
        query.addJoin(new Join("ManagedComputer","Resource", new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},2));
        Criteria crit = null;
        if (domain != null) {
            crit = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domain, 0, false);
            crit = crit.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0, false));
        }
        // Users not managing all computers get a join to UserResourceMapping on their login.
        if(!DMUserHandler.isUserManagingAllComputers(loginID)) {
            query.addJoin(new Join("ManagedComputer", "UserResourceMapping", new String[] {"RESOURCE_ID"},new String[] {"RESOURCE_ID"},2));
            Criteria userCriteria = new Criteria(new Column("UserResourceMapping","LOGIN_ID"), loginID,0);
            if (crit != null) {
                crit= crit.and(userCriteria);
            } else {
                crit = userCriteria;
            }
        }
        Criteria filterCrit=null;
        if(searchString!=null){
            filterCrit= new Criteria(Column.getColumn("ManagedComputer","FULL_NAME"), searchString,12,Boolean.FALSE);
        }
        if(offset!= -1) {
        	query.setRange(new Range(offset,limit));
        }
        // Scope criteria and the search filter are attached only when a domain or user condition
        // already exists.
        if(crit!=null) {
            crit = crit.and(SoMUtil.getInstance().getScopeCriteria());
            if(filterCrit!=null){
                crit= crit.and(filterCrit);
            }
            query.setCriteria(crit);
        }
        Column resColumn = new Column("Resource" , "RESOURCE_ID") ;
        // The Resource ID column is aliased COMPUTER_ID so that the Resource row can be looked up
        // through it in the second pass.
        resColumn.setColumnAlias("COMPUTER_ID");
        query.addSelectColumn(resColumn);
        query.addSelectColumn(Column.getColumn("ManagedComputer","RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("ManagedComputer","FULL_NAME"));
        query.addSelectColumn(Column.getColumn("Resource","DOMAIN_NETBIOS_NAME"));
        SortColumn sortCol = new SortColumn("ManagedComputer", "FULL_NAME", true);
        query.addSortColumn(sortCol);
        DataObject resDo = SyMUtil.getPersistence().get(query);
        if(!resDo.isEmpty()) {
            // The first pass collects the domain names of computers that are not excluded, so
            // domain IDs come from a single query.
            Iterator iter = resDo.getRows("Resource");
            HashSet<String> domainNames=new HashSet();
            while(iter.hasNext()) {
                Row row = (Row) iter.next();
                Long resourceID= (Long)row.get("RESOURCE_ID");
                if(excludedMap.containsKey(resourceID)){
                    continue;
                }
                domainNames.add((String)row.get("DOMAIN_NETBIOS_NAME"));
            }
            Hashtable<String,Long> domainIDs=InvDBUtil.getDomainID(domainNames.toArray(new String[domainNames.size()]));
            iter=resDo.getRows("ManagedComputer");
            while(iter.hasNext()){
                Hashtable<String,Object> computerHash= new Hashtable();
                Row managedComputerRow=(Row)iter.next();
                Long resourceID= (Long)managedComputerRow.get("RESOURCE_ID");
                if(excludedMap.containsKey(resourceID)){
                    continue;
                }
                String computerName=(String)managedComputerRow.get("FULL_NAME");
                // Each computer's domain name is read from its Resource row, found through the
                // aliased column.
                String domainName=(String) resDo.getRow("Resource",new Criteria(resColumn, resourceID,0,false)).get("DOMAIN_NETBIOS_NAME");
                Long domainID= domainIDs.get(domainName);
                computerHash.put("computerName",computerName);
                computerHash.put("computerID", resourceID);
                computerHash.put("domainID", domainID);
                computersList.add(computerHash);
            }
        }
        return computersList;
    }

    /**
     * Reads the customer's custom-group exclusions as group ID to name. Filters are joined to
     * their expression components and to the Resource row whose NAME equals the component value.
     * With a software ID, only filters of type 1 linked to that software count; without one,
     * filters of type 19 count. Only class 16 components are kept.
     */
    private Hashtable<Long, String> getExcludedCGMap(Long customerID, Long softwareID) throws DataAccessException {
        Hashtable<Long, String> excludedCGs=new Hashtable();
        SelectQuery selectQuery= new SelectQueryImpl(Table.getTable("Filter"));
        selectQuery.addJoin(new Join("Filter", "FilterExpression", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2));
        selectQuery.addJoin(new Join("FilterExpression", "FilterComponentExpr", new String[]{"FILTER_EXPRESSION_ID"}, new String[]{"FILTER_EXPRESSION_ID"}, 2));
        selectQuery.addJoin(new Join("Filter", "PSWExclusionToFilterRel", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2));
        selectQuery.addJoin(new Join("FilterComponentExpr", "Resource", new String[]{"FILTER_COMP_VALUE"}, new String[]{"NAME"},2));
        selectQuery.addSelectColumn(new Column(null, "*"));
        Criteria criteria=new Criteria(Column.getColumn("PSWExclusionToFilterRel", "CUSTOMER_ID"), customerID, 0);
        criteria= criteria.and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), 101, 0));
        if(softwareID!=null) {
            selectQuery.addJoin(new Join("Filter", "FilterToInvSW", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2));
            criteria= criteria.and(new Criteria(Column.getColumn("Filter", "FILTER_TYPE"), 1, 0));
            criteria= criteria.and(new Criteria(Column.getColumn("FilterToInvSW", "SOFTWARE_ID"), softwareID, 0));
        } else{
            criteria= criteria.and(new Criteria(Column.getColumn("Filter", "FILTER_TYPE"), 19, 0));
        }
        selectQuery.setCriteria(criteria);
        // CG scope for the prohibit-software feature in write mode narrows the filters to the
        // groups it permits.
        CGFeatureLevelSetting cgFeatureLevelSetting = InvUtil.getProhibitSoftwareCGSetting(customerID).provideWriteConfiguration();
        CGScopeValidator.appendCGCriteria(selectQuery,customerID,true,false,cgFeatureLevelSetting);
        DataObject dataObject= DataAccess.get(selectQuery);
        if(!dataObject.isEmpty()) {
            Row filterComponentRow;
            Row resourceRow;
            Iterator<Row> iterator=dataObject.getRows("FilterComponentExpr");
            while (iterator.hasNext()) {
                filterComponentRow=iterator.next();
                int filterClass=(Integer)filterComponentRow.get("FILTER_CLASS_ID");
                // Each class 16 component is resolved to its Resource row by name and type 101;
                // several components naming the same group collapse onto one key.
                if(filterClass==16) {
                    resourceRow= dataObject.getRow("Resource",new Criteria(Column.getColumn("Resource", "NAME"), filterComponentRow.get("FILTER_COMP_VALUE"), 0)
                                            .and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), 101, 0)));
                    excludedCGs.put((Long)resourceRow.get("RESOURCE_ID"),(String)resourceRow.get("NAME"));
                }
            }
        }
        return excludedCGs;
    }

    /**
     * Same exclusion query as getExcludedCGMap, returned as a list of customGroupID and
     * customGroupName entries with one entry per group name.
     */
    private ArrayList getExcludedCGList(Long customerID, Long softwareID, Long loginID) throws DataAccessException {
        ArrayList arrayList=new ArrayList();
        SelectQuery selectQuery= new SelectQueryImpl(Table.getTable("Filter"));
        selectQuery.addJoin(new Join("Filter", "FilterExpression", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2));
        selectQuery.addJoin(new Join("FilterExpression", "FilterComponentExpr", new String[]{"FILTER_EXPRESSION_ID"}, new String[]{"FILTER_EXPRESSION_ID"}, 2));
        selectQuery.addJoin(new Join("Filter", "PSWExclusionToFilterRel", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2));
        selectQuery.addJoin(new Join("FilterComponentExpr", "Resource", new String[]{"FILTER_COMP_VALUE"}, new String[]{"NAME"},2));
        selectQuery.addSelectColumn(new Column(null, "*"));
        Criteria criteria=new Criteria(Column.getColumn("PSWExclusionToFilterRel", "CUSTOMER_ID"), customerID, 0);
        criteria= criteria.and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), 101, 0));
        if(softwareID!=null) {
            selectQuery.addJoin(new Join("Filter", "FilterToInvSW", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2));
            criteria= criteria.and(new Criteria(Column.getColumn("Filter", "FILTER_TYPE"), 1, 0));
            criteria= criteria.and(new Criteria(Column.getColumn("FilterToInvSW", "SOFTWARE_ID"), softwareID, 0));
        } else{
            criteria= criteria.and(new Criteria(Column.getColumn("Filter", "FILTER_TYPE"), 19, 0));
        }
        selectQuery.setCriteria(criteria);
        CGFeatureLevelSetting cgFeatureLevelSetting = InvUtil.getProhibitSoftwareCGSetting(customerID).provideWriteConfiguration();
        CGScopeValidator.appendCGCriteria(selectQuery,customerID,true,false,cgFeatureLevelSetting);
        DataObject dataObject= DataAccess.get(selectQuery);
        if(!dataObject.isEmpty()) {
            Row filterComponentRow;
            Row resourceRow;
            Iterator<Row> iterator=dataObject.getRows("FilterComponentExpr");
            ArrayList addedList= new ArrayList();
            while (iterator.hasNext()) {
                filterComponentRow=iterator.next();
                int filterClass=(Integer)filterComponentRow.get("FILTER_CLASS_ID");
                if(filterClass==16) {
                    resourceRow= dataObject.getRow("Resource",new Criteria(Column.getColumn("Resource", "NAME"), filterComponentRow.get("FILTER_COMP_VALUE"), 0)
                            .and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), 101, 0)));
                    // A group referenced by several components appears only once, tracked by name.
                    if(addedList.contains(resourceRow.get("NAME"))){
                        continue;
                    }
                    Hashtable excludedCGs=new Hashtable();
                    excludedCGs.put("customGroupID", resourceRow.get("RESOURCE_ID"));
                    excludedCGs.put("customGroupName", resourceRow.get("NAME"));
                    arrayList.add(excludedCGs);
                    addedList.add(resourceRow.get("NAME"));
                }
            }
        }
        return arrayList;
    }

    /**
     * Reads computer exclusions as resource ID to full name. Components are joined to
     * ManagedComputer by FULL_NAME and to Resource rows of type 1. Software and global exclusions
     * are told apart by filter type, as in getExcludedCGMap, and only class 9 components are kept.
     */
    private Hashtable getExcludedComputersMap(Long customerID, Long softwareID) throws DataAccessException {
        Hashtable<Long, String> excludedComputers=new Hashtable();
        SelectQuery selectQuery= new SelectQueryImpl(Table.getTable("Filter"));
        selectQuery.addJoin(new Join("Filter", "FilterExpression", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2));
        selectQuery.addJoin(new Join("FilterExpression", "FilterComponentExpr", new String[]{"FILTER_EXPRESSION_ID"}, new String[]{"FILTER_EXPRESSION_ID"}, 2));
        selectQuery.addJoin(new Join("Filter", "PSWExclusionToFilterRel", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2));
        selectQuery.addJoin(new Join("FilterComponentExpr", "ManagedComputer", new String[]{"FILTER_COMP_VALUE"},new String[]{"FULL_NAME"}, 2));
        selectQuery.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"}, 2));
        selectQuery.addSelectColumn(new Column("ManagedComputer", "RESOURCE_ID"));
        selectQuery.addSelectColumn(new Column("ManagedComputer", "FULL_NAME"));
        selectQuery.addSelectColumn(new Column("FilterComponentExpr", "FILTER_CLASS_ID"));
        selectQuery.addSelectColumn(new Column("FilterComponentExpr", "FILTER_COMP_VALUE"));
        selectQuery.addSelectColumn(new Column("FilterComponentExpr", "FILTER_COMP_EXPR_ID"));
        Criteria criteria=new Criteria(Column.getColumn("PSWExclusionToFilterRel", "CUSTOMER_ID"), customerID, 0);
        criteria= criteria.and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), 1, 0));
        if(softwareID!=null) {
            criteria= criteria.and(new Criteria(Column.getColumn("Filter", "FILTER_TYPE"), 1, 0));
            selectQuery.addJoin(new Join("Filter", "FilterToInvSW", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2));
            criteria= criteria.and(new Criteria(Column.getColumn("FilterToInvSW", "SOFTWARE_ID"), softwareID, 0));
        } else{
            criteria= criteria.and(new Criteria(Column.getColumn("Filter", "FILTER_TYPE"), 19, 0));
        }
        selectQuery.setCriteria(criteria);
        DataObject dataObject= DataAccess.get(selectQuery);
        if(!dataObject.isEmpty()) {
            Row filterComponentRow;
            Row managedComputerRow;
            Iterator<Row> iterator=dataObject.getRows("FilterComponentExpr");
            while (iterator.hasNext()) {
                filterComponentRow=iterator.next();
                int filterClass=(Integer)filterComponentRow.get("FILTER_CLASS_ID");
                if(filterClass==9) {
                    // The FULL_NAME comparison passes false as its case flag, as the other
                    // FULL_NAME lookups in this class do.
                    managedComputerRow= dataObject.getRow("ManagedComputer",new Criteria(Column.getColumn("ManagedComputer", "FULL_NAME"),
                            filterComponentRow.get("FILTER_COMP_VALUE"), 0, false));
                    excludedComputers.put((Long)managedComputerRow.get("RESOURCE_ID"),(String)managedComputerRow.get("FULL_NAME"));
                }
            }
        }
        return excludedComputers;
    }

	/**
	 * Lists excluded computers as computerID, computerName and domainID, for one software or
	 * globally. Unlike getExcludedComputersMap, it restricts the result to computers mapped to the
	 * login when that login does not manage all computers, and it filters class 9 in the query
	 * itself. Domain names are gathered first so one lookup resolves every domain ID.
	 */
	private ArrayList getExcludedComputersList(Long customerID, Long softwareID, Long loginID) throws DataAccessException{
		ArrayList computerFilterList = new ArrayList();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Filter"));
		selectQuery.addJoin(new Join("Filter", "FilterExpression", new String[] {"FILTER_ID"}, new String[] {"FILTER_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("FilterExpression", "FilterComponentExpr", new String[] {"FILTER_EXPRESSION_ID"}, new String[] {"FILTER_EXPRESSION_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("Filter", "PSWExclusionToFilterRel", new String[] {"FILTER_ID"}, new String[] {"FILTER_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("FilterComponentExpr", "ManagedComputer", new String[] {"FILTER_COMP_VALUE"}, new String[] {"FULL_NAME"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ManagedComputer", "Resource", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FilterComponentExpr", "FILTER_COMP_EXPR_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FilterComponentExpr", "FILTER_CLASS_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FilterComponentExpr", "FILTER_COMP_VALUE"));
        selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "FULL_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_TYPE"));
        selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
        Criteria criteria = new Criteria(Column.getColumn("PSWExclusionToFilterRel", "CUSTOMER_ID"), customerID, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), 1, 0));
        //In case of software ID, software specific exclusions are fetched. Vice versa for global exclusions
        if(softwareID != null) {
        	criteria = criteria.and(new Criteria(Column.getColumn("Filter", "FILTER_TYPE"), 1, 0));
    		selectQuery.addJoin(new Join("Filter", "FilterToInvSW", new String[] {"FILTER_ID"}, new String[] {"FILTER_ID"}, Join.INNER_JOIN));
    		criteria = criteria.and(new Criteria(Column.getColumn("FilterToInvSW", "SOFTWARE_ID"), softwareID, 0));
        } else {
        	criteria = criteria.and(new Criteria(Column.getColumn("Filter", "FILTER_TYPE"), 19, 0));
        }
        if (!DMUserHandler.isUserManagingAllComputers(loginID)) {
            selectQuery.addJoin(new Join("Resource", "UserResourceMapping", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
            criteria = criteria.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID,0));
        }
        criteria = criteria.and(new Criteria(Column.getColumn("FilterComponentExpr", "FILTER_CLASS_ID"), 9,0));
        selectQuery.setCriteria(criteria);
        DataObject filterObj = DataAccess.get(selectQuery);
		if(!filterObj.isEmpty()) {
			Iterator iterator = filterObj.getRows("FilterComponentExpr");
			HashSet domainNameSet = new HashSet();
			while (iterator.hasNext()){
		   		Row filterCompExprRow = (Row) iterator.next();
		   		Criteria managedCompCri = new Criteria(Column.getColumn("ManagedComputer", "FULL_NAME"), filterCompExprRow.get("FILTER_COMP_VALUE"), 0, false);
				Row managedCompRow = filterObj.getRow("Resource",managedCompCri);
				String domainName = (String) managedCompRow.get("DOMAIN_NETBIOS_NAME");
				domainNameSet.add(domainName);
			}
			Hashtable<String, Long> domains = InvDBUtil.getDomainID((String[]) domainNameSet.toArray(new String[domainNameSet.size()])); 
			iterator = filterObj.getRows("FilterComponentExpr");
			while (iterator.hasNext()){
				Row filterCompExprRow = (Row) iterator.next();
				Integer filterClass = (Integer) filterCompExprRow.get("FILTER_CLASS_ID");
				if(filterClass.intValue() == 9){
					Row managedComputerRow = filterObj.getRow("ManagedComputer", new Criteria(Column.getColumn("ManagedComputer","FULL_NAME"), filterCompExprRow.get("FILTER_COMP_VALUE"), 0, false));
					// The Resource row is found by the computer's RESOURCE_ID, so its domain name
					// can be read.
					Row resourceRow = filterObj.getRow("Resource",new Criteria(Column.getColumn("Resource", "RESOURCE_ID"),managedComputerRow.get("RESOURCE_ID"),0));
					Hashtable resource = new Hashtable();
					String domainName = (String) resourceRow.get("DOMAIN_NETBIOS_NAME");
					Long domainID = domains.get(domainName);
					resource.put("computerID", managedComputerRow.get("RESOURCE_ID"));
					resource.put("computerName", managedComputerRow.get("FULL_NAME"));
					resource.put("domainID", domainID);
					computerFilterList.add(resource);
				}
			}
		}
		return computerFilterList;
	}

	/**
	 * expecting softwareID as null for getting list of global excluded resources;
	 */
	@Override
	public Hashtable getExcludedResources(Long softwareID, Long customerId, Long loginID) throws DCAPIException {
		// Combines the group and computer exclusion lists. A data access failure is logged and the
		// table is returned with whatever was added, possibly nothing.
		Hashtable finalExcludeResources = new Hashtable();
		try {
			finalExcludeResources.put("excludedCustomGroups" , getExcludedCGList(customerId, softwareID, loginID));
			finalExcludeResources.put("excludedComputers" , getExcludedComputersList(customerId, softwareID, loginID));
		} catch (DataAccessException e) {
			SyMLogger.error(logger, sourceClass,"getExcludedResources", "Exception occurred while getting excluded resources for prohibited software.", e);
		}
		return finalExcludeResources;
	}

	/**
	 * Returns the prohibited-software email settings for admin and user recipients. With no rows
	 * at all, both maps get empty strings for every field. When rows exist but one role is
	 * missing, that role's map stays empty. Errors are logged and the result may then lack both
	 * keys.
	 */
	@Override
	public Hashtable getEmailAlertDetails(Long customerID) throws DCAPIException {
		Hashtable finalEmailDetails = new Hashtable();
		try {
			DataObject dobj = SyMUtil.getPersistence().get("EmailDetails",new Criteria(Column.getColumn("EmailDetails", "CUSTOMER_ID"), customerID, 0).and(new Criteria(Column.getColumn("EmailDetails", "EMAIL_TYPE"), "prohibited", 0)));
			Hashtable adminMailDetails = new Hashtable();
			Hashtable userMailDetails = new Hashtable();
			if(!dobj.isEmpty()) {
				Row adminRow = dobj.getRow("EmailDetails",new Criteria(Column.getColumn("EmailDetails", "SEND_EMAIL_TO"), "admin", 0));
				Row userRow = dobj.getRow("EmailDetails",new Criteria(Column.getColumn("EmailDetails", "SEND_EMAIL_TO"), "user", 0));
				if(adminRow != null) {
					constructDetailsRow(adminMailDetails, adminRow);
				}
				if(userRow != null) {
					constructDetailsRow(userMailDetails, userRow);
				}
			} else {
				adminMailDetails.put("sendEmailTo", "");
				adminMailDetails.put("subject", "");
				adminMailDetails.put("senderName", "");
				adminMailDetails.put("message", "");
				adminMailDetails.put("emailEnabled", "");
				userMailDetails.put("sendEmailTo", "");
				userMailDetails.put("subject", "");
				userMailDetails.put("senderName", "");
				userMailDetails.put("message", "");
				userMailDetails.put("emailEnabled", "");
			}
			finalEmailDetails.put("adminMailDetails", adminMailDetails);
			finalEmailDetails.put("userMailDetails", userMailDetails);
		}catch(Exception ex) {
			SyMLogger.error(logger,sourceClass,"getEmailAlertDetails", "Exception while getting alert mail details",ex);
		}
		return finalEmailDetails;
	}

	/**
	 * Copies the five stored columns into the API field names used by the response and by
	 * updateEmailAlertRow's input.
	 */
	private void constructDetailsRow(Hashtable mailDetails, Row row) {
		mailDetails.put("sendEmailTo", row.get("EMAIL_TO"));
		mailDetails.put("senderName", row.get("SENDER_NAME"));
		mailDetails.put("message", row.get("MESSAGE"));
		mailDetails.put("subject", row.get("SUBJECT"));
		mailDetails.put("emailEnabled", row.get("SEND_EMAIL_ENABLED"));
	}

	/**
	 * Saves the admin and user email settings for prohibited software. Each role's row is created,
	 * overwritten or disabled, depending on whether the row exists and whether the role is in the
	 * request. Both changes are written in one update. Only statusMessage reports empty input or
	 * failure; status keeps its initial value.
	 */
	@Override
	public Hashtable updateProhibitEmailAlerts(Long customerID, Map postData) throws DCAPIException {
		Hashtable finalStatus = new Hashtable();
		String status = "success";
		String statusMessage = "Successfully updated email alerts for prohibited software.";
		JSONObject logObj = new JSONObject();
		logObj.put("Customer_ID", customerID);
		try {
			if (postData.containsKey("adminMailDetails") || postData.containsKey("userMailDetails")) {
				logObj.put("adminMailDetails", postData.get("adminMailDetails"));
				logObj.put("userMailDetails", postData.get("userMailDetails"));
				DataObject dobj = DataAccess.get("EmailDetails", new Criteria(Column.getColumn("EmailDetails", "CUSTOMER_ID"), customerID, 0).and(new Criteria(Column.getColumn("EmailDetails", "EMAIL_TYPE"), "prohibited", 0)));
				Row adminRow = dobj.getRow("EmailDetails",new Criteria(Column.getColumn("EmailDetails", "SEND_EMAIL_TO"), "admin", 0));
				// Existence is captured before updateEmailAlertRow, which may create a row, so the
				// code still knows whether to update the row or add it.
				boolean edit = adminRow != null;
				Row userRow = dobj.getRow("EmailDetails",
						new Criteria(Column.getColumn("EmailDetails", "SEND_EMAIL_TO"), "user", 0));
				adminRow = updateEmailAlertRow(postData, "adminMailDetails", adminRow, customerID);
				
				if(adminRow != null && edit) {
					dobj.updateRow(adminRow);
				}else if(adminRow != null && !edit) {
					dobj.addRow(adminRow);
				}
				edit = userRow != null;
				userRow = updateEmailAlertRow(postData, "userMailDetails", userRow, customerID);
				if(userRow != null && edit) {
					dobj.updateRow(userRow);
				}else if(userRow != null && !edit) {
					dobj.addRow(userRow);
				}
				// The adds and updates for both roles go out in a single DataAccess.update.
				DataAccess.update(dobj);
			}else {
				statusMessage = "No data provided to update.";
				logObj.put("Alerts", "No data provided to update.");
			}
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass,"updateProhibitEmailAlerts", "Exception while updating alert mail details", e);
			statusMessage = "Unable to update mail alert details. Please refer logs.";
		}
		finalStatus.put("status", status);
		finalStatus.put("statusMessage", statusMessage);
		logObj.put("status", status);
		logObj.put("statusMessage", statusMessage);
		SecurityOneLineLogger.log("Inventory", "Configure_PSW_Alerts", logObj, Level.INFO);
		return finalStatus;
	}

	/**
	 * Decides each role's row. An absent row with the role present creates one. An existing row
	 * with the role absent only gets SEND_EMAIL_ENABLED false. An existing row with the role
	 * present is overwritten. With both absent, null is returned and nothing is saved. A non-null
	 * row always gets the customer and SEND_EMAIL_TO admin for adminMailDetails, otherwise user.
	 */
	private Row updateEmailAlertRow(Map postData, String role, Row row, Long customerID) throws JSONException	{
		if(row == null && postData.containsKey(role)) {
			// The role value is cast to LinkedHashMap, so it must arrive as one.
			LinkedHashMap alertDetails = (LinkedHashMap) postData.get(role);
			row = new Row("EmailDetails");
			row = constructEmailDetailsRow(row, alertDetails);
		}else if(row != null) {
			if(!postData.containsKey(role)) {
				row.set("SEND_EMAIL_ENABLED", false);
			} else {
				LinkedHashMap alertDetails = (LinkedHashMap) postData.get(role);
				row = constructEmailDetailsRow(row, alertDetails);
			}
		}
		if(row != null) {
			row.set("CUSTOMER_ID", customerID);
			row.set("SEND_EMAIL_TO", role.equalsIgnoreCase("adminMailDetails") ? "admin" : "user");
		}
		return row;
	}

	/**
	 * emailEnabled is parsed with Boolean.parseBoolean on its string form, so true in any case
	 * enables and every other value, such as yes, disables; a missing emailEnabled throws on
	 * toString.
	 */
	private Row constructEmailDetailsRow(Row row, LinkedHashMap alertDetails) {
		row.set("EMAIL_TO", alertDetails.get("sendEmailTo"));
		row.set("SENDER_NAME", alertDetails.get("senderName"));
		row.set("MESSAGE", alertDetails.get("message"));
		row.set("SUBJECT",alertDetails.get("subject"));
		row.set("EMAIL_TYPE", "prohibited");
		row.set("SEND_EMAIL_ENABLED", Boolean.parseBoolean(alertDetails.get("emailEnabled").toString()));
		return row;
	}

	/**
	 * Returns the customer's auto-uninstall policy. Stored values are returned as found, with the
	 * two enable flags converted to strings. When no row exists the defaults are false, 5, false,
	 * -- and 0. Errors are logged and may leave the table empty.
	 */
	@Override
	public Hashtable getAutoUninstallPolicyDetails(Long customerID) throws DCAPIException {
		Hashtable finalAutoUninstallDetails = new Hashtable();
		try {
			DataObject dataObj = DataAccess.get("InvProhibitedSWParams", new Criteria(Column.getColumn("InvProhibitedSWParams", "CUSTOMER_ID"), customerID, 0));
			Row pswParamRow = dataObj.getRow("InvProhibitedSWParams");
			if(pswParamRow != null) {
				finalAutoUninstallDetails.put("enableAutoUninstallation", pswParamRow.get("ENABLE_SW_UNINSTALLATION").toString());
				finalAutoUninstallDetails.put("startupUninstallSoftwareCount", pswParamRow.get("SW_UNINSTALL_COUNT"));
				finalAutoUninstallDetails.put("enableNativeAlert", pswParamRow.get("ENABLE_NATIVE_ALERT").toString());
				finalAutoUninstallDetails.put("nativeUninstallMessage", pswParamRow.get("UNINSTALL_ALERT_MESSAGE"));
				finalAutoUninstallDetails.put("noOfDaysToWaitToUninstall", pswParamRow.get("DAYS_TO_WAIT"));
			}else {
				finalAutoUninstallDetails.put("enableAutoUninstallation", "false");
				finalAutoUninstallDetails.put("startupUninstallSoftwareCount", "5");
				finalAutoUninstallDetails.put("enableNativeAlert", "false");
				finalAutoUninstallDetails.put("nativeUninstallMessage", "--");
				finalAutoUninstallDetails.put("noOfDaysToWaitToUninstall", "0");
			}
		} catch (Exception e) {
			SyMLogger.error(logger,sourceClass,"getAutoUninstallaPolicyDetails", "Exception while getting auto uninstall policy details.", e);
		}
		return finalAutoUninstallDetails;
	}

	/**
	 * Creates or updates the customer's auto-uninstall policy row from the request, regenerates
	 * the prohibited-software XML, and writes an event log summarizing both flags. An empty or
	 * null body writes nothing. As in updateProhibitEmailAlerts, only statusMessage changes on
	 * failure.
	 */
	@Override
	public Hashtable updateAutoUninstallPolicy(Long customerID, Map postData) throws DCAPIException {
		Hashtable finalAutoUninstallPolicy = new Hashtable();
		String status = "success";
		String statusMessage = "Successfully updated auto uninstall policy for prohibited software.";
		JSONObject logObj = new JSONObject();
		logObj.put("Customer_ID", customerID);
		logObj.put("Auto_Uninstall_Policy", postData);
		String  modulecommand = "--";
		try {
			if(postData != null && !postData.isEmpty()) {
				DataObject dataObj = DataAccess.get("InvProhibitedSWParams", new Criteria(Column.getColumn("InvProhibitedSWParams", "CUSTOMER_ID"), customerID, 0));
				Row pswParamRow = dataObj.getRow("InvProhibitedSWParams");
				// A new row also gets CUSTOMER_ID; an existing row keeps its own.
				if(pswParamRow == null) {
					pswParamRow = new Row("InvProhibitedSWParams");
					pswParamRow = constructPSWParamsRow(pswParamRow, postData);
					pswParamRow.set("CUSTOMER_ID", customerID);
					dataObj.addRow(pswParamRow);
				}else {
					pswParamRow = constructPSWParamsRow(pswParamRow, postData);
					dataObj.updateRow(pswParamRow);
				}
				DataAccess.update(dataObj);
				// XML regeneration runs only after the update has returned without error.
				InvProhibitedSWReqUtil.regenerateXML(customerID);
				modulecommand = "Enable Auto Uninstall Policy is " + postData.get("enableAutoUninstallation").toString()
										+ ", Enable User Notification is " + postData.get("enableNativeAlert").toString();
			}else {
				statusMessage = "No data provided to update.";
				modulecommand = statusMessage;
			}
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass,"updateAutoUninstallPolicy", "Exception while updating auto uninstall policy details.", e);
			statusMessage = "Unable to update auto uninstall policy. Please refer logs.";
			modulecommand = statusMessage;
		}
		finalAutoUninstallPolicy.put("status", status);
		finalAutoUninstallPolicy.put("statusMessage", statusMessage);
		logObj.put("status", status);
		logObj.put("statusMessage", statusMessage);
		SecurityOneLineLogger.log("Inventory", "Auto_Uninstall_Policy", logObj, Level.INFO);
		// The event log is written in every case, with the flag summary, the no-data message or
		// the failure message.
		InvUtil.addEventLog(1113, customerID, modulecommand, null);
		return finalAutoUninstallPolicy;
	}

	/**
	 * Requires all four policy keys; the counts are parsed as integers, so the number 3 or the
	 * text 3 both give 3. The uninstall message is replaced only when enableNativeAlert is true.
	 * Otherwise the stored message is kept, or an empty string is used on a new row.
	 */
	private Row constructPSWParamsRow(Row row, Map postData) {
		row.set("ENABLE_SW_UNINSTALLATION", postData.get("enableAutoUninstallation").toString());
		row.set("SW_UNINSTALL_COUNT", Integer.parseInt(postData.get("startupUninstallSoftwareCount").toString()));
		row.set("ENABLE_NATIVE_ALERT", postData.get("enableNativeAlert").toString());
		row.set("DAYS_TO_WAIT", Integer.parseInt(postData.get("noOfDaysToWaitToUninstall").toString()));
		if("true".equalsIgnoreCase(postData.get("enableNativeAlert").toString())) {
			row.set("UNINSTALL_ALERT_MESSAGE", postData.get("nativeUninstallMessage"));
		}else {
			row.set("UNINSTALL_ALERT_MESSAGE", row.get("UNINSTALL_ALERT_MESSAGE") != null ? row.get("UNINSTALL_ALERT_MESSAGE") : "");
		}
		return row;
	}

	/**
	 * Maps the rule definition fields to response keys and adds the software ID from the rule's
	 * customer relation.
	 */
	@Override
	public Hashtable getRuleDetails(Long ruleID) throws DCAPIException {
		Hashtable finalRuleDetails = new Hashtable();
		Hashtable defTabDetails = InvSWMeteringUtil.getInstance().getRulesDetails(ruleID, null);
		finalRuleDetails.put("productName", defTabDetails.get("PRODUCT_NAME"));
		finalRuleDetails.put("ruleName", defTabDetails.get("DEFINITION_NAME"));
		finalRuleDetails.put("fileName", defTabDetails.get("FILE_NAME"));
		finalRuleDetails.put("originalFileName", defTabDetails.get("ORIGINAL_FILE_NAME"));
		finalRuleDetails.put("fileVersion", defTabDetails.get("FILE_VERSION"));
		finalRuleDetails.put("comments", defTabDetails.get("COMMENTS"));
		finalRuleDetails.put("softwareID", getSoftwareIDForRuleID(ruleID));
		return finalRuleDetails;
	}

	/**
	 * Returns the SOFTWARE_ID linked to the rule in AppDefDetailsToCustomerRel, or 0 when there is
	 * none or the lookup fails.
	 */
	private Long getSoftwareIDForRuleID(Long ruleID) {
		Long softwareID = 0l;
		try {
			DataObject swMetObj = DataAccess.get("AppDefDetailsToCustomerRel",new Criteria(Column.getColumn("AppDefDetailsToCustomerRel", "APP_DEFINITION_ID"), ruleID, 0));
			Row swMeteringRow = swMetObj.getRow("AppDefDetailsToCustomerRel");
			if( swMeteringRow != null) {
				softwareID = ((Long) swMeteringRow.get("SOFTWARE_ID"));
			}
		}catch(Exception e) {
			SyMLogger.error(logger, sourceClass,"getAvailableRules", "Exception while creating or updating the given category.",e);
		}
		return softwareID;
	}

	/**
	 * Adds a metering rule when ruleID is null and updates it otherwise, after checking that the
	 * software is in the technician's scope. Optional fields default to -- through getValue;
	 * ruleName and fileName are passed as given. A scope failure propagates; any other error
	 * becomes status failure.
	 */
	@Override
	public Hashtable addOrUpdateSWMeteringRuleDetails(Long customerID, Long ruleID, Map postData, String userName, Long techID) throws DCAPIException {
		Hashtable status = new Hashtable();
		String operation = ruleID == null ? "Add" : "Update";
		JSONObject logObj = new JSONObject();
		logObj.put("Customer_ID", customerID);
		logObj.put("SW_Metering_Rule_ID", ruleID);
		try {
			// softwareID is required; a missing value throws here and ends as status failure.
			Long swID = Long.parseLong(postData.get("softwareID").toString());
			boolean accessPermission = new InvSWUtils().checkIfSoftwareManaged(swID,techID);
			if(accessPermission) {
				Hashtable defTabDetails = new Hashtable();
				defTabDetails.put("PRODUCT_NAME", getValue(postData, "productName"));
				defTabDetails.put("DEFINITION_NAME", postData.get("ruleName"));
				defTabDetails.put("FILE_NAME", postData.get("fileName"));
				defTabDetails.put("ORIGINAL_FILE_NAME", getValue(postData, "originalFileName"));
				defTabDetails.put("FILE_VERSION", getValue(postData, "fileVersion"));
				defTabDetails.put("COMMENTS", getValue(postData, "comments"));
				defTabDetails.put("MODIFIED_BY", userName);
				Object[] swIDs = new Object[] {swID};
				// The third argument is the string true for an update and false for an add; the
				// software ID travels in a one-element array.
				InvSWMeteringUtil.getInstance().addOrUpdateRules(defTabDetails, customerID, ruleID == null ? "false" : "true", swIDs);
				status.put("status", "success");
				status.put("statusMessage", operation + " rule operation successful.");
				logObj.put("SW_Metering_Details", defTabDetails);
				logObj.put("status", "success");
				logObj.put("statusMessage", operation + " rule operation successful.");
			}else {				
				throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.USER_AUTH_FAILED, "Software is not under the scope of the user", new String[] {});
			}
		} catch (DCAPIException ex) {
			throw ex;
		}catch (Exception e) {
			status.put("status", "failure");
			logObj.put("status", "failure");
			status.put("statusMessage", operation + " rule operation failed.");
		}
		SecurityOneLineLogger.log("Inventory", "SW_Metering_Changes", logObj, Level.INFO);
		return status;
	}

    /**
     * Returns the value as a string, or -- when the key is absent or maps to null; comments 42
     * gives 42, and no comments gives --.
     */
    private String getValue(Map postData, String key){
        String returnValue = "--";
        if(postData.containsKey(key) && postData.get(key) != null){
            returnValue = postData.get(key).toString();
        }
        return returnValue;
    }

    /**
     * Applies an action to the given metering rules after checking that all of them are in the
     * user's scope. A scope failure is security logged and thrown. Errors from modifyRules
     * propagate to the caller.
     */
    @Override
    public Hashtable updateMeteringRule(Long customerID, String[] ruleIds, String action, DCUser dcUser) throws DCAPIException {
        Hashtable hashtable = new Hashtable();
        JSONObject logData = new JSONObject();
        logData.put("Customer_ID", customerID);
        logData.put("SW_Metering_Rule_ID",Arrays.asList(ruleIds));
        logData.put("Action", action);
        boolean isRulesUnderScopeOfUser = InvSWMeteringUtil.getInstance().checkIfRulesUnderScopeOfUser(ruleIds, customerID, dcUser.getLoginID());
        if (!isRulesUnderScopeOfUser) {
            logData.put("FAILURE", "Software Metering Rules are not under Scope of the User");
            SecurityOneLineLogger.log("Inventory", "SW_Metering_Changes", logData, Level.INFO);
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.USER_AUTH_FAILED, "Software Metering Rules are not under Scope of the User", new String[0]);
        }
        InvSWMeteringUtil.getInstance().modifyRules(ruleIds, action, customerID, dcUser.getLoginID());
        hashtable.put("status", "success");
        hashtable.put("statusMessage" , "Successfully updated the rule status.");
        logData.put("status", "success");
        logData.put("statusMessage", "Successfully updated the rule status.");
        SecurityOneLineLogger.log("Inventory", "SW_Metering_Changes", logData, Level.INFO);
        return hashtable;
    }

    /**
     * Turns the ruleID list into strings, so [3, 7] becomes 3 and 7; without a ruleID key the
     * array is empty.
     */
    @Override
    public String[] getRuleIDS(Map postData) throws DCAPIException {
        if (!postData.containsKey("ruleID")) {
            return new String[0];
        }
        ArrayList ruleIDList = (ArrayList) postData.get("ruleID");
        String[] ruleIDs = new String[ruleIDList.size()];
        int i = 0;
        for (Object ruleObj : ruleIDList) {
            ruleIDs[i++] = String.valueOf(ruleObj);
        }
        return ruleIDs;
    }

    /**
     * Wrapper that logs any failure and returns null, so callers receive a null map in that case.
     */
    public HashMap<String, Long> getDomainID(String[] domainNames) {
        try {
            return getDomainIDForName(domainNames);
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "getDomainID", "Exception while domain id for the given domain name.", e);
            return null;
        }
    }

    /**
     * One query fetches all domain resources (type 5) whose names appear in the array. Each
     * requested name is then matched in memory, with false as the case flag, and mapped to its ID
     * or to null. Names A and B with only A found give A to its ID and B to null.
     */
    private HashMap<String, Long> getDomainIDForName(String[] domainNames) throws Exception {
        SelectQuery query = new SelectQueryImpl(new Table("Resource"));
        query.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
        query.addSelectColumn(new Column("Resource", "NAME"));
        query.setCriteria(
                new Criteria(Column.getColumn("Resource", "NAME"), domainNames, 8, false).and(
                        new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), Integer.valueOf(5),
                                0)));
        DataObject dataObject = SyMUtil.getPersistence().get(query);
        HashMap<String, Long> domainIDs = new HashMap<>();
        for (String domainName : domainNames) {
            DataObject dobj = dataObject.getDataObject("Resource",
                    new Criteria(Column.getColumn("Resource", "NAME"), domainName, 0, false));
            Long domainID = null;
            if (!dobj.isEmpty()) {
                Row resourceRow = dobj.getRow("Resource");
                domainID = (Long) resourceRow.get("RESOURCE_ID");
            }
            domainIDs.put(domainName, domainID);
        }
        return domainIDs;
    }

    /**
     * Lists uncategorized software. new long[1] passes a single 0 as the exclusion array, with the
     * usual defaults for name, offset and limit.
     */
    @Override
    public List getSoftwareForCategory(String softwareName, Integer offset, Integer limit, Long customerId, DCUser dcUser, String osType) throws DCAPIException {
        softwareName = (softwareName == null ? "" : softwareName);
        offset = (offset == null ? -1 : offset);
        limit = (limit == null ? 30 : limit);
        return InvSWUtils.getInstance().getUnCategorizedSW(new long[1], dcUser.getLoginID(), softwareName, osType, offset, limit);
    }

    /**
     * Deletes the given categories through InvSWUtils and reports a localized success or failure
     * message. An exception gives status failure with a fixed message. The security log is written
     * in every case.
     */
    @Override
    public Hashtable deleteSoftwareCategory(Long customerID, List categoryList) throws DCAPIException {
        Hashtable hashtable = new Hashtable();
        String status = "success";
        JSONObject logData = new JSONObject();
        logData.put("Customer_ID", customerID);
        logData.put("Category_ID" , categoryList);
        String message = null;
        try{
            boolean deletedSuccessfully = InvSWUtils.getInstance().deleteCategory(categoryList, customerID);
            if(deletedSuccessfully){
                message = I18N.getMsg("dc.wc.inventory.category.DELETED_SUCCESSFULLY", new Object[0]);
                Criteria criteria = new Criteria(Column.getColumn("InvSWCategory","CUSTOMER_ID"),customerID,0,false);
                criteria = criteria.and(new Criteria(Column.getColumn("InvSWCategory", "CREATION_TIME"), Integer.valueOf(0), 5, false));
                DataAccess.get("InvSWCategory",criteria);
            }else{
                message = I18N.getMsg("dc.wc.inventory.category.DELETE_UNSUCCESSFUL", new Object[0]);
            }
        }catch(Exception e){
            SyMLogger.error(logger, sourceClass, "deleteSoftwareCategory", "Exception while deleting the given software categories.", e);
            message = "Unable to remove the given categories. Please refer logs.";
            status = "failure";
        }
        hashtable.put("status", status);
        hashtable.put("statusMessage", message);
        logData.put("status", status);
        logData.put("statusMessage", message);
        SecurityOneLineLogger.log("Inventory", "Deleted_Category", logData, Level.INFO);
        return hashtable;
    }

    /**
     * Parses categoryID as a comma list, so 4,9 gives 4 and 9 as Longs. Without the key the list
     * is empty; a non-numeric part throws NumberFormatException.
     */
    @Override
    public List getCategoriesList(Map postData) throws DCAPIException {
        List list = new ArrayList();
        if (postData.containsKey("categoryID")) {
            String[] categoryIDS = postData.get("categoryID").toString().split(",");
            for (String id : categoryIDS) {
                list.add(Long.parseLong(id));
            }
        }
        return list;
    }

    /**
     * This method creates new category or updates existing categories.
     *
     * If Category id is given, softwares are updated to the given category.
     * If Category id is null, new category is created and softwares are updated to the same.
     *
     * @param categoryID - Category id
     * @param postData - Request data holding the category name and the software id's
     * @param customerId - Customer id
     * @param servletRequest - Servlet request
     * @param techID - Id of the technician whose scope the softwares must be in
     * @return Hashtable - status msg of the creation/updation of category
     * @throws DCAPIException
     */
    @Override
    public Hashtable createCategory(Long categoryID, Map postData, Long customerId, HttpServletRequest servletRequest, Long techID) throws DCAPIException {
        Hashtable hashtable = new Hashtable();
        String status = "success";
        String statusMessage = "Successfully created category.";
        // categoryName must be present in the body; it is trimmed and its inner spaces collapsed
        // before the try block.
        String categoryName = postData.get("categoryName").toString().trim().replaceAll(" +", " ");
        JSONObject logData = new JSONObject();
        logData.put("Customer_ID", customerId);
        try{
            boolean hasMissingFields = (categoryID == null && categoryName == null) ? true : false;
            Column col = Column.getColumn("InvSWCategory","SW_CATEGORY_NAME");
            // Looks for a category with this name, with false as the case flag. When an ID is
            // given, the extra condition on SW_CATEGORY_ID uses comparator 1, as in
            // checkSWCategoryExists.
            Criteria swNameCriteria = new Criteria(col,categoryName, 0, false);
            if(categoryID != null){
                swNameCriteria= swNameCriteria.and(new Criteria(Column.getColumn("InvSWCategory","SW_CATEGORY_ID"),categoryID, 1));
            }
            DataObject swNameDobj = SyMUtil.getPersistence().get("InvSWCategory",swNameCriteria);
            // Creating: an empty name is reported as missing fields and an existing name as a
            // duplicate, both before any software is read.
            if(categoryID == null && categoryName != null){
                if(categoryName.equals("")){
                    hasMissingFields = true;
                }else{
                    if(!swNameDobj.isEmpty()){
                        hashtable.put("status", "failure");
                        hashtable.put("statusMessage" , "Category name already exists");
                        return hashtable;
                    }
                }
            }else if(!swNameDobj.isEmpty() && categoryID != null){
                hashtable.put("status", "failure");
                hashtable.put("statusMessage" , "Category name already exists");
                return hashtable;
            }
            logData.put("Category_ID", categoryID);
            if(hasMissingFields){
                hashtable.put("status", "failure");
                hashtable.put("statusMessage" , "Category ID or Category Name is required");
                return hashtable;
            }
            List lisSoftwareIDs = (List) postData.get("softwareIDs");
            List swList = new ArrayList();
            // Software IDs are cast to String before parsing, so they must arrive as strings; a
            // numeric value fails the cast and ends in the generic catch as status failure.
            for(Object swID : lisSoftwareIDs){
                swList.add(Long.valueOf((String) swID));
            }
            if(swList.size()>0 && !(new InvSWUtils().checkIfSoftwaresManaged(swList, techID))){
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.USER_AUTH_FAILED, "Softwares are not under the scope of the user", new String[0]);
            }
            logData.put("Software_ID", lisSoftwareIDs);
            if(categoryID != null){

                // The category's existing mappings are deleted first, so the given list replaces
                // its membership instead of adding to it.
                Criteria criteria = new Criteria(Column.getColumn("InvSWCategoryRel","SW_CATEGORY_ID"),categoryID,0);
                DataAccess.delete("InvSWCategoryRel",criteria);
                DataObject dataObject = DataAccess.get("InvSWCategory",new Criteria(Column.getColumn("InvSWCategory","SW_CATEGORY_ID"),categoryID, 0));
                if(!dataObject.isEmpty() && categoryName !=null){
                    Row row = dataObject.getRow("InvSWCategory");
                    row.set("SW_CATEGORY_NAME",categoryName);
                    dataObject.updateRow(row);
                    DataAccess.update(dataObject);
                }
                if(swList.size() != 0){
                    assignSWToCategory(swList, categoryID);
                }
            }else{
                // New category: when creation returns no ID the message reports that; a new
                // category without software gets its own creation message.
                categoryID = InvSWUtils.getInstance().createNewCategory(categoryName, customerId);
                if(categoryID!=null){
                    if(swList!= null && swList.size()!=0){
                        assignSWToCategory(swList, categoryID);
                    }else{
                        statusMessage = I18N.getMsg("dc.wc.inventory.category.NEW_CAT_CREATED", new Object[] {categoryName });
                    }
                }else{
                    statusMessage = I18N.getMsg("dc.wc.inventory.category.FAILED_TO_CREATE", new Object[] {categoryName });
                }
            }
        }catch(DCAPIException ex){
            throw ex;
        }catch(Exception e){
            SyMLogger.error(logger, sourceClass, "createCategory", "Exception while creating or updating the given category.", e);
            statusMessage = "Unable to create or update the given category. Please refer logs.";
            status = "failure";
        }
        hashtable.put("status", status);
        hashtable.put("statusMessage", statusMessage);
        logData.put("status", status);
        logData.put("statusMessage", statusMessage);
        SecurityOneLineLogger.log("Inventory", "Category_Changes", logData, Level.INFO);
        return hashtable;
    }

    /**
     * Returns the category's localized name and its software as ID, display name, name and
     * version. A null ID returns an empty table. The two parts are read independently, so a
     * failure in one still leaves the other in the result.
     */
    @Override
    public Hashtable getCategoryDetails(Long categoryID) throws DCAPIException {
        Hashtable hashtable = new Hashtable();
        List swList = new ArrayList();
        String sourceMethod = "getSWByCategory";
        RelationalAPI relapi = null;
        Connection conn = null;
        DataSet ds = null;
        if(categoryID==null){
            SyMLogger.warning(logger, sourceClass, sourceMethod, "Category ID is null so returning empty list");
            return hashtable;
        }
        try{
            DataObject dataObject = DataAccess.get("InvSWCategory",new Criteria(Column.getColumn("InvSWCategory","SW_CATEGORY_ID"),categoryID,0));
            Row row = dataObject.getRow("InvSWCategory");
            if (row != null) {
                hashtable.put("softwareCategory", I18N.getMsg(row.get("SW_CATEGORY_NAME").toString(), new Object[0]));
                hashtable.put("categoryID", categoryID);
            }
        }catch( DataAccessException e){
            SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while retrieving software category information : ", e);
        }catch(Exception e){
            SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while retrieving software category information : ", e);
        }

        try {
            SelectQuery  selectQuery = new SelectQueryImpl(Table.getTable("InvSW"));
            // Software is reached through InvSWCategoryRel; the criteria on its SW_CATEGORY_ID
            // keeps only this category, sorted by display name.
            selectQuery.addJoin(new Join("InvSW", "InvSWCategoryRel", new String[] { "SOFTWARE_ID" }, new String[] { "SOFTWARE_ID" }, 1));
            selectQuery.addJoin(new Join("InvSWCategoryRel", "InvSWCategory", new String[] { "SW_CATEGORY_ID" }, new String[] { "SW_CATEGORY_ID" }, 1));
            Criteria criteria = new Criteria(Column.getColumn("InvSWCategoryRel","SW_CATEGORY_ID"),categoryID,0);
            selectQuery.setCriteria(criteria);
            SortColumn sortColumn = new SortColumn(Column.getColumn("InvSW","DISPLAY_NAME"),true);
            selectQuery.addSortColumn(sortColumn);
            // Distinct on the ID column keeps one row per software even when several relation rows
            // match.
            selectQuery.addSelectColumn(new Column("InvSW","SOFTWARE_ID").distinct());
            selectQuery.addSelectColumn(Column.getColumn("InvSW","DISPLAY_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("InvSW","SOFTWARE_VERSION"));
            relapi = RelationalAPI.getInstance();
            conn = relapi.getConnection();
            ds = relapi.executeQuery(selectQuery, conn);
            while (ds.next()) {
                // Values are read by position, in select-column order: ID, display name, version.
                long swId = (Long) ds.getValue(1);
                String swName = (String) ds.getValue(2);
                String version = (String) ds.getValue(3);
                Hashtable swHash = new Hashtable();
                swHash.put("softwareID", swId);
                // The display name is the name followed by the version in parentheses, so Editor
                // and 2.1 give Editor(2.1).
                swHash.put("softwareDisplayName", swName + "(" + version + ")");
                swHash.put("softwareName", swName);
                swHash.put("softwareVersion", swName);
                swList.add(swHash);
            }
            hashtable.put("categorizedSoftware", swList);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Software by Category List : {0}", new Object[] { swList });
        } catch (Exception exp) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while retrieving software by caregories : ", exp);
        } finally {
            // The dataset and connection are closed in finally, whether or not the query
            // succeeded.
            try {
                if (ds != null) {
                    ds.close();
                }
                conn.close();
            } catch (Exception e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Could not close the connection ", e);
            }
        }
        return hashtable;
    }

    /**
     * This method returns list of available rules matching the given search string
     */
    @Override
    public List getAvailableRules(Long customerID, String searchString, Integer offset, Integer limit) throws DCAPIException {
        // Null inputs get the usual defaults of empty search, offset -1 and limit 30. Errors are
        // logged and give an empty list.
        List rulesList = new ArrayList();
        try {
            searchString = (searchString == null ? "" : searchString);
            offset = (offset == null ? -1 : offset);
            limit = (limit == null ? 30 : limit);
            rulesList = new InvUtil().getRuleNameList(searchString, offset, limit, customerID);
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "getAvailableRules", "Exception while getting the list of available rules.", e);
        }
        return rulesList;
    }

    /**
     * Rebuilds the per-computer prohibited-software summary. For each managed computer with
     * prohibited software installed, it stores total, approved, rejected, pending, requested and
     * not-requested counts, adding or updating InvProhSWCompWiseSummary rows in one update.
     * SYSTEMS_WITH_PSW_UPDATE_STATUS guards the run: it is set false while running and true
     * afterwards.
     */
    @Override
    public Hashtable updateSystemsWithProhibitedSoftware() throws DCAPIException {
        Hashtable hashtable = new Hashtable();
        String paramStatus = InvDBUtil.getInvParameter("SYSTEMS_WITH_PSW_UPDATE_STATUS");
        String status = "success";
        String statusMesage = "Successfully generated systems with prohibited software count";
        Connection connection = null;
        DataSet dataSet = null;
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        ArrayList validComputersList = new ArrayList();
        try{
            // The work runs when the flag was never set or reads true; any other value is answered
            // with the already-initiated message.
            if (paramStatus == null || "true".equalsIgnoreCase(paramStatus)) {
                InvDBUtil.updateInvParameter("SYSTEMS_WITH_PSW_UPDATE_STATUS", "false");
                //Get systems with their prohibited software count
                SelectQuery  selectQuery = getPSWCountSelectQuery();
                // Approval counts for all computers are loaded into memory once, before the
                // computers are iterated.
                Hashtable approvalStatusTable = getApprovalStatusTable();
                connection = relationalAPI.getConnection();
                dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
                // All existing summary rows are loaded once with no criteria, so each computer's
                // row is found in memory.
                DataObject compSummaryObject = DataAccess.get("InvProhSWCompWiseSummary", (Criteria)null);
                Row compWiseWSummaryRow = null;
                boolean update = true;
                while (dataSet.next()){
                    Long computerID = Long.parseLong(dataSet.getValue(1).toString());
                    int pswCount  = Integer.parseInt(dataSet.getValue(2).toString());
                    compWiseWSummaryRow = compSummaryObject.getRow("InvProhSWCompWiseSummary", new Criteria(Column.getColumn("InvProhSWCompWiseSummary", "RESOURCE_ID"), computerID, 0));
                        if (compWiseWSummaryRow == null) {
                            compWiseWSummaryRow = new Row("InvProhSWCompWiseSummary");
                            update = false;
                        }
                        int approvedCount = getSoftwareCount(approvalStatusTable, computerID, 1);
                        int rejectedCount = getSoftwareCount(approvalStatusTable, computerID, 2);
                        // Pending counts approval statuses 0 and 3 together, while status 1 is
                        // counted as approved and 2 as rejected.
                        int pendingCount = getSoftwareCount(approvalStatusTable, computerID, 0)+getSoftwareCount(approvalStatusTable, computerID, 3);
                        int requested = approvedCount+rejectedCount+pendingCount;
                        // Not requested is the remainder; 5 prohibited with 1 approved, 1 rejected
                        // and 2 pending gives requested 4 and not requested 1.
                        int notReq = pswCount - requested;
                        compWiseWSummaryRow.set("RESOURCE_ID", computerID);
                        compWiseWSummaryRow.set("TOTAL_PROHIBITED_COUNT", pswCount);
                        compWiseWSummaryRow.set("APPROVED_PROHIBITED_COUNT", approvedCount);
                        compWiseWSummaryRow.set("REJECTED_PROHIBITED_COUNT", rejectedCount);
                        compWiseWSummaryRow.set("PENDING_APPROVAL_COUNT", pendingCount);
                        compWiseWSummaryRow.set("TOTAL_REQUESTED_COUNT", requested);
                        compWiseWSummaryRow.set("NOT_REQUESTED_COUNT", notReq);
                        if (update) {
                            compSummaryObject.updateRow(compWiseWSummaryRow);
                        }else{
                            compSummaryObject.addRow(compWiseWSummaryRow);
                        }
                        // update is reset after each row, so the next computer starts from the
                        // update case again.
                        update = true;
                        if(pswCount>0){
                            validComputersList.add(computerID);
                        }
                    }
                // Rows whose RESOURCE_ID compares, with comparator 9, to the computers collected
                // above are removed from the data object before the single update is committed.
                compSummaryObject.deleteRows("InvProhSWCompWiseSummary", new Criteria(Column.getColumn("InvProhSWCompWiseSummary", "RESOURCE_ID"),validComputersList.toArray(), 9));
                DataAccess.update(compSummaryObject);
                InvDBUtil.updateInvParameter("SYSTEMS_WITH_PSW_UPDATE_STATUS", "true");
            } else {
                statusMesage = "Summary count generation task is already initiated. Please wait until it completes.";
                status = "success";
            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "getAvailableRules", "Exception while getting the list of available rules.", e);
        } finally{
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
                if(connection != null){
                    connection.close();
                }
            } catch (Exception e) {
                SyMLogger.error(logger, sourceClass, "getAvailableRules", "Exception while closing dataset and connection.", e);
            }
        }
        hashtable.put("status", status);
        hashtable.put("statusMessage", statusMesage);
        return hashtable;
    }

    /**
     * Looks up the computer and then the status in the nested table, returning 0 when either level
     * is missing.
     */
    private int getSoftwareCount(Hashtable approvalStatusTable, Long computerId, int status) {
        Object computerHash = approvalStatusTable.get(computerId);
        if (computerHash != null) {
            Object value = ((Hashtable) computerHash).get(status);
            return value == null ? 0 : (int) value;
        }
        return 0;
    }

    /**
     * Builds a table from computer ID to approval status to count out of the grouped query; rows
     * (7,1,2) and (7,2,1) give 7 to {1=2, 2=1}. Failures are logged and leave the table partly
     * filled.
     */
    private Hashtable getApprovalStatusTable() {
        Hashtable hashtable = new Hashtable();
        SelectQuery selectQuery4ApprovalStatus = this.getApprovalStatusQuery();
        Connection connection = null;
        DataSet dataSet = null;
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        try {
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery4ApprovalStatus, connection);
            while (dataSet.next()) {
                Long computerID = Long.parseLong(dataSet.getValue(1).toString());
                Hashtable computerHash = (Hashtable) hashtable.get(computerID);
                if (computerHash == null) {
                    computerHash = new Hashtable();
                }
                computerHash.put(Integer.parseInt(dataSet.getValue(2).toString()), Integer.parseInt(dataSet.getValue(3).toString()));
                hashtable.put(computerID, computerHash);
            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "getApprovalStatusTable", "Exception while getting the approval status count of the user requested software.", e);
        } finally {
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
                SyMLogger.error(logger, sourceClass, "getApprovalStatusTable", "Exception while closing dataset and connection.", e);
            }
        }
        return hashtable;
    }

    /**
     * Groups user requests by computer and PSW_APPROVAL_STATUS and counts distinct software IDs,
     * in the column order that getApprovalStatusTable reads.
     */
    private SelectQuery getApprovalStatusQuery() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvSWProhibitedExcReq"));
        Column resourceIDColumn = Column.getColumn("InvSWProhibitedExcReq", "RESOURCE_ID");
        selectQuery.addSelectColumn(resourceIDColumn);
        Column approvalStatusColumn = Column.getColumn("InvSWProhibitedExcReq", "PSW_APPROVAL_STATUS");
        selectQuery.addSelectColumn(approvalStatusColumn);
        Column softwareIDCountColumn = new Column("InvSWProhibitedExcReq", "SOFTWARE_ID").distinct().count();
        selectQuery.addSelectColumn(softwareIDCountColumn);
        List colsList = new ArrayList();
        colsList.add(Column.getColumn("InvSWProhibitedExcReq", "RESOURCE_ID"));
        colsList.add(Column.getColumn("InvSWProhibitedExcReq", "PSW_APPROVAL_STATUS"));
        GroupByClause groupByClause = new GroupByClause(colsList);
        selectQuery.setGroupByClause(groupByClause);
        return selectQuery;
    }

    /**
     * Counts distinct installed software per computer, limited to software with
     * IS_USAGE_PROHIBITED 2 on managed computers with MANAGED_STATUS 61. Column 1 is the computer
     * ID and column 2 the count.
     */
    private SelectQuery getPSWCountSelectQuery() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvSWInstalled"));
        selectQuery.addJoin(new Join("InvSWInstalled", "InvSW", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 2));
        selectQuery.addJoin(new Join("InvSWInstalled", "Resource", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, 2));
        selectQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        Column computerIDColumn = Column.getColumn("Resource", "RESOURCE_ID");
        selectQuery.addSelectColumn(computerIDColumn);
        Column softwareIDCountColumn = new Column("InvSWInstalled", "SOFTWARE_ID").distinct().count();
        selectQuery.addSelectColumn(softwareIDCountColumn);
        List colsList = new ArrayList();
        colsList.add(Column.getColumn("Resource", "RESOURCE_ID"));
        GroupByClause groupByClause = new GroupByClause(colsList);
        selectQuery.setGroupByClause(groupByClause);
        selectQuery.setCriteria(new Criteria(Column.getColumn("InvSW", "IS_USAGE_PROHIBITED"), Integer.valueOf(2), 0).and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0)));
        return selectQuery;
    }

    /**
     * Returns one user request for a software on a computer, with the computer name. Only the case
     * of both IDs being null is rejected. A missing row makes the lookups fail, which is logged
     * and leaves the response empty.
     */
    @Override
    public Hashtable getUserRequestedDetails(Long softwareID, Long resourceID) throws DCAPIException {
        Hashtable apiResponse = new Hashtable();
        if (softwareID == null && resourceID == null) {
            apiResponse.put("status", "failure");
            apiResponse.put("statusMessage", "Software ID and Resource ID not provided.");
            return apiResponse;
        }
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvSWProhibitedExcReq"));
            query.addJoin(new Join("InvSWProhibitedExcReq", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            query.addSelectColumn(Column.getColumn(null, "*"));
            Criteria crit1 = new Criteria(Column.getColumn("InvSWProhibitedExcReq", "SOFTWARE_ID"), softwareID, 0);
            crit1 = crit1.and(new Criteria(Column.getColumn("InvSWProhibitedExcReq", "RESOURCE_ID"), resourceID, 0));
            query.setCriteria(crit1);
            DataObject dObj = DataAccess.get(query);
            Row row = dObj.getRow("InvSWProhibitedExcReq");
            Row resRow = dObj.getRow("Resource");
            apiResponse.put("softwareName", row.get("SOFTWARE_NAME"));
            apiResponse.put("requestedBy", row.get("REQUESTED_USER_NAME"));
            apiResponse.put("requestMessage", row.get("REQUEST_MESSAGE"));
            apiResponse.put("ccList", row.get("CC_LIST"));
            apiResponse.put("computerName", resRow.get("NAME"));
            apiResponse.put("approvalStatus", row.get("APPROVAL_STATUS"));
            apiResponse.put("pswApprovalStatus", row.get("PSW_APPROVAL_STATUS"));
            apiResponse.put("adminMessage", row.get("ADMIN_MESSAGE"));
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, "getUserRequestedDetails", "Exception while getting the user requested details fro the prohibited software... ", ex);
        }
        return apiResponse;
    }

    /**
     * Records the admin decision on a user request: stores the status, message and time, and for
     * rejected or deny removes the computer's filter and writes the rejection XML. It then
     * refreshes the computer's prohibited-software summary, adds an approval filter for its
     * domain, and for Approved writes exclusion XML. No matching request gives failure.
     */
    @Override
    public Hashtable updateUserRequestApprovalStatus(Long customerID, Long softwareID, Long resourceID, Map postData) throws DCAPIException {
        Hashtable apiResponse = new Hashtable();
        String status = "success";
        String statusMessage = "Successfully updated the approval status for the software";
        JSONObject logData = new JSONObject();
        logData.put("Customer_ID", customerID);
        logData.put("Software_ID", softwareID);
        logData.put("Computer_ID", resourceID);
        if (softwareID == null && resourceID == null) {
            apiResponse.put("status", "failure");
            apiResponse.put("statusMessage", "Software ID and Resource ID not provided.");
            return apiResponse;
        }
        try {
            // String.valueOf turns a missing comments or approvalStatus into the text null, which
            // is stored as is.
            String adminMsg = String.valueOf(postData.get("comments"));
            String approvalStatus = String.valueOf(postData.get("approvalStatus"));
            logData.put("Comments", adminMsg);
            logData.put("Approve_Satatu", approvalStatus);
            Criteria criteria = new Criteria(Column.getColumn("InvSWProhibitedExcReq", "RESOURCE_ID"), resourceID, 0).and(new Criteria(Column.getColumn("InvSWProhibitedExcReq", "SOFTWARE_ID"), softwareID, 0));
            DataObject dataObject = DataAccess.get("InvSWProhibitedExcReq", criteria);
            if (!dataObject.isEmpty()) {
                Row invSWProhibitedExRreqRow = dataObject.getRow("InvSWProhibitedExcReq");
                invSWProhibitedExRreqRow.set("APPROVAL_STATUS", approvalStatus);
                invSWProhibitedExRreqRow.set("ADMIN_MESSAGE", adminMsg);
                invSWProhibitedExRreqRow.set("LAST_MODIFIED_TIME", Long.valueOf(System.currentTimeMillis()));
                // rejected or deny, in any case, store 2; every other status, including Approved,
                // stores 1.
                invSWProhibitedExRreqRow.set("PSW_APPROVAL_STATUS", Integer.valueOf(("rejected".equalsIgnoreCase(approvalStatus) || "deny".equalsIgnoreCase(approvalStatus)) ? 2 : 1));
                dataObject.updateRow(invSWProhibitedExRreqRow);
                DataAccess.update(dataObject);
                InvProhibitedSWReqUtil invProhibitedSWReqUtil = new InvProhibitedSWReqUtil();
                if ("rejected".equalsIgnoreCase(approvalStatus) || "deny".equalsIgnoreCase(approvalStatus)) {
                    // For a rejection, the filter whose FilterComponentParams value is this
                    // computer is removed for the software.
                    criteria = new Criteria(Column.getColumn("FilterComponentParams", "FC_PARAM_VALUE"), resourceID, 0);
                    InvAutoUninstallSWUtils.getInstance().deleterFilterToInvSWRel(customerID, softwareID, criteria, true);
                    InvProhibitedSWReqUtil.populateRejectedReqAsXML(resourceID, softwareID, customerID, false);
                    invProhibitedSWReqUtil.checkAndCreateFilterXMLForRejectedReq(customerID, softwareID);
                }
                // The summary data object is written only when it holds rows.
                DataObject dobj = invProhibitedSWReqUtil.updateProhibitedSWSummary(resourceID);
                if (!dobj.isEmpty()) {
                    DataAccess.update(dobj);
                }
                Row resourceRow = DataAccess.get("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceID, 0)).getRow("Resource");
                String domainName = resourceRow.get("DOMAIN_NETBIOS_NAME").toString();
                Hashtable filterDetailHash = new Hashtable();
                Long domainID = Long.valueOf(0L);
                // The filter table is keyed by the computer's domain ID, looked up from its
                // DOMAIN_NETBIOS_NAME.
                domainID = InvDBUtil.getDomainID(domainName);
                filterDetailHash.put(domainID, String.valueOf(resourceID));
                InvAutoUninstallSWUtils.getInstance().addFilterForSW(softwareID, filterDetailHash, "approval", customerID);
                if (approvalStatus.equalsIgnoreCase("Approved")) {
                    InvProhibitedSWReqUtil.populateExclusionsAsXML(softwareID, domainName, resourceID, "approval", customerID, false);
                }
            } else {
                status = "failure";
                statusMessage = "No user requested for the usage of the given software from the given resource.";
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, "updateUserRequestApprovalStatus", "Exception while updating the approval status and admin comments for the prohibited software user request... ", ex);
            status = "failure";
            statusMessage = "Unable to update the usage of the given software from the given resource.";
        }
        apiResponse.put("status", status);
        apiResponse.put("statusMessage", statusMessage);
        logData.put("status", status);
        logData.put("statusMessage", statusMessage);
        SecurityOneLineLogger.log("Inventory", "Prohibited_SW_Approve", logData, Level.INFO);
        return apiResponse;
    }

    /**
     * Converts the user's domain mapping Properties into domainID and domainName entries, in the
     * order given.
     */
    @Override
    public ArrayList getDomainsManagedByTech(Long loginID) throws DCAPIException {
        ArrayList domainsManagedByTech = new ArrayList();
        List domainsList = DCCoreUserHandler.getUserMappingDomainName(loginID);
        for (int i = 0; i < domainsList.size(); i++) {
            Hashtable hashtable = new Hashtable();
            Properties domainProps = (Properties) domainsList.get(i);
            Long domainID = Long.parseLong(domainProps.get("RESOURCE_ID").toString());
            String domainName = domainProps.get("DOMAIN_NETBIOS_NAME").toString();
            hashtable.put("domainID", domainID);
            hashtable.put("domainName", domainName);
            domainsManagedByTech.add(hashtable);
        }
        return domainsManagedByTech;
    }

    /**
     * Replaces the exclusions of a software, or the global exclusions when softwareID is null or
     * 0, with the given computers and custom groups. Entries are grouped by domain into
     * filterDetailHash and scopes are checked. Existing filters are then deleted and new filters
     * and XML produced; an empty selection only cleans up and republishes. Scope failures
     * propagate; other errors give failure.
     */
    @Override
    public Hashtable saveExcludedResources(Long softwareID, Long customerID, Map postData, Long loginID) throws DCAPIException {
        Hashtable apiResponse = new Hashtable();
        String status = "success";
        String statusMsg = "Successfully configured global exclusions";
        JSONObject logData = new JSONObject();
        logData.put("Customer_ID", customerID);
        logData.put("Software_ID", softwareID);
        logData.put("Tech_IDs", loginID);
        logData.put("Excluded_Computer_List", postData);
        try {
            String filterType = "globalExc";
            Long parentSWID = softwareID;
            // A null software ID is treated as 0, which selects globalExc; any other ID uses the
            // empty filter type for software-specific exclusions.
            if (parentSWID == null) {
                parentSWID = Long.valueOf(0L);
            }
            if (parentSWID.longValue() != 0) {
                filterType = "";
                statusMsg = "Successfully configured exlcusions for the given software";
            }
            ArrayList excludedComputers = new ArrayList();
            ArrayList excludedGroups = new ArrayList();
            ArrayList excludedComputerIDList = new ArrayList();
            ArrayList excludedGroupIDList = new ArrayList();
            Hashtable filterDetailHash = new Hashtable();
            if (postData != null && postData.containsKey("computers")) {
                excludedComputers = (ArrayList) postData.get("computers");
            }
            if (postData != null && postData.containsKey("customGroups")) {
                excludedGroups = (ArrayList) postData.get("customGroups");
            }
            // Computers are grouped by their domain ID, so computers 11 and 12 in domain 5 give 5
            // to [11, 12].
            for (int i = 0; i < excludedComputers.size(); i++) {
                LinkedHashMap excludedComputer = (LinkedHashMap) excludedComputers.get(i);
                Long domainID = Long.valueOf(Long.parseLong(excludedComputer.get("domainID").toString()));
                Long resourceID = Long.valueOf(Long.parseLong(excludedComputer.get("computerID").toString()));
                excludedComputerIDList.add(resourceID);
                ArrayList groupIDs = new ArrayList();
                if (filterDetailHash.containsKey(domainID)) {
                    groupIDs = (ArrayList) filterDetailHash.get(domainID);
                }
                groupIDs.add(resourceID);
                filterDetailHash.put(domainID, groupIDs);
            }
            for (int i2 = 0; i2 < excludedGroups.size(); i2++) {
                LinkedHashMap excludedGroup = (LinkedHashMap) excludedGroups.get(i2);
                // A group whose domainID is null, or the text null, gets domain 0.
                Long domainID2 = String.valueOf(excludedGroup.get("domainID")).equalsIgnoreCase("null") ? Long.valueOf(0L) : Long.valueOf(Long.parseLong(excludedGroup.get("domainID").toString()));
                Long resourceID2 = Long.valueOf(Long.parseLong(excludedGroup.get("customGroupID").toString()));
                excludedGroupIDList.add(resourceID2);
                ArrayList groupIDs2 = new ArrayList();
                if (filterDetailHash.containsKey(domainID2)) {
                    groupIDs2 = (ArrayList) filterDetailHash.get(domainID2);
                }
                // A group is also listed under every other domain its members belong to, so a
                // group of domain 5 with members in domains 5 and 8 lands under both. A group of
                // domain 0 is listed only under its members' domains.
                Map<String, Long> domains = CustomGroupUtil.getDomainListByCGMembers(resourceID2);
                if (domains.size() > 0) {
                    Collection domainIDs = domains.values();
                    for (Object domain : domainIDs.toArray()) {
                        Long domainid = Long.valueOf(Long.parseLong(domain.toString()));
                        if (!domainID2.equals(domainid)) {
                            ArrayList groupids = new ArrayList();
                            if (filterDetailHash.containsKey(domainid)) {
                                groupids = (ArrayList) filterDetailHash.get(domainid);
                            }
                            groupids.add(resourceID2);
                            filterDetailHash.put(domainid, groupids);
                        }
                    }
                }
                if (domainID2.longValue() != 0) {
                    groupIDs2.add(resourceID2);
                    filterDetailHash.put(domainID2, groupIDs2);
                }
            }
            // Scope checks come after grouping but before any deletion, so a rejected request
            // leaves the existing exclusions untouched.
            if (excludedComputerIDList.size() > 0) {
                boolean isComputersManaged = InvUtil.checkIfResourceManaged(excludedComputerIDList, loginID.longValue());
                if (!isComputersManaged) {
                    throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.USER_AUTH_FAILED, "Computers are not under Scope of the User", new String[0]);
                }
            }
            if (excludedGroupIDList.size() > 0) {
                CGFeatureLevelSetting cgFeatureLevelSetting = InvUtil.getProhibitSoftwareCGSetting(customerID).provideWriteConfiguration();
                // Groups are checked by CGScopeValidator against the customer and the
                // prohibit-software CG write setting; computers are checked against the login.
                boolean isCustomGroupsManaged = CGScopeValidator.isCustomGroupManaged(excludedGroupIDList, customerID, cgFeatureLevelSetting);
                if (!isCustomGroupsManaged) {
                    throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.USER_AUTH_FAILED, "Custom Groups are not under Scope of the User", new String[0]);
                }
            }
            // Global calls have no children; otherwise the parent's child IDs are fetched for the
            // XML work and the cleanup below.
            List childSWIDs = parentSWID.longValue() == 0 ? new ArrayList() : InvSWUtils.getInstance().getChildSWIDs(parentSWID);
            // Existing filters for this type and software are deleted first, making the new
            // selection a replacement.
            InvProhibitedSWReqUtil.deleteFilters(filterType, parentSWID, customerID);
            if (postData != null && (excludedComputers.size() != 0 || excludedGroups.size() != 0)) {
                this.logger.log(Level.INFO, "going to process for exclusion type : " + filterType);
                addFilterForSW(parentSWID, filterDetailHash, filterType, customerID);
                if ("globalExc".equalsIgnoreCase(filterType)) {
                    // Global exclusions publish XML directly; software exclusions hand the XML
                    // work to an async task with operation 6102 and the child software IDs.
                    InvProhibitedSWReqUtil.populateExclusionsAsXML(parentSWID, null, null, filterType, customerID, false);
                } else {
                    new InvUtil();
                    Properties props = new Properties();
                    props.put("operationType", 6102);
                    props.put("customerID", customerID);
                    props.put("parentSWID", parentSWID);
                    props.put("childSWIDs", childSWIDs);
                    props.put("isAsync", Boolean.valueOf(true));
                    InvUtil.executeAsAsynTask(props);
                }
                // The globallyExcludedList cache entry is refreshed from the DB after the filters
                // are added.
                ArrayList globallyExcludedList = InvDBUtil.getGloballyExcludedComputers();
                ApiFactoryProvider.getCacheAccessAPI().putCache("globallyExcludedList", globallyExcludedList, 2);
            } else {
                this.logger.log(Level.INFO, "Selected items are null.. Filters deleted already.. Going to generate XML for removed filters");
                if (parentSWID.longValue() != 0) {
                    // delete in batches of 200 software IDs
                    List lisSWID = childSWIDs;
                    // Prohibited rows of the child software are deleted in chunks of 200 IDs, so
                    // 250 IDs are removed as 200 then 50.
                    while (lisSWID.size() > 200) {
                        List subList = lisSWID.subList(0, 200);
                        SyMUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("InvSWProhibited", "SOFTWARE_ID"), subList.toArray(), 8));
                        lisSWID = lisSWID.subList(200, lisSWID.size());
                    }
                    if (lisSWID.size() > 0) {
                        SyMUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("InvSWProhibited", "SOFTWARE_ID"), lisSWID.toArray(), 8));
                    }
                    // Child IDs are converted to Longs for regenerating the exclusion filter XML
                    // of the removed filters.
                    ArrayList<Long> swIDs = (ArrayList) childSWIDs.stream().map(element -> {
                        return Long.parseLong(element.toString());
                    }).collect(Collectors.toList());
                    InvAutoUninstallSWUtils.getInstance().generateExclusionFilterXML(swIDs.toArray(new Long[swIDs.size()]), true, customerID);
                }
                new InvProhibitedSWReqUtil();
                // Global exclusion filters are updated, and an async task with operation 6101 is
                // queued, on this path even for software-specific calls.
                InvProhibitedSWReqUtil.updateGlobalExclusionFilters(customerID, filterType, parentSWID, null);
                new InvUtil();
                Properties props2 = new Properties();
                props2.put("operationType", 6101);
                props2.put("customerID", customerID);
                InvUtil.executeAsAsynTask(props2);
                if ("globalExc".equalsIgnoreCase(filterType)) {
                    ArrayList globallyExcludedList = new ArrayList();
                    ApiFactoryProvider.getCacheAccessAPI().putCache("globallyExcludedList", globallyExcludedList, 2);
                }
                // This path returns early, so the security log line at the end is written only
                // after filters are added or after a failure.
                apiResponse.put("status", status);
                apiResponse.put("statusMessage", statusMsg);
                return apiResponse;
            }
        } catch (DCAPIException e) {
            throw e;
        } catch (Exception ex) {
            this.logger.log(Level.WARNING, "Exception while saving filter details", ex);
            status = "failure";
            statusMsg = "Problem while configuring exclusion.";
        }
        apiResponse.put("status", status);
        apiResponse.put("statusMessage", statusMsg);
        logData.put("status", status);
        SecurityOneLineLogger.log("Inventory", "Configure_Global_Exclusion", logData, Level.INFO);
        return apiResponse;
    }

	/**
	 * Creates one exclusion filter set per domain in excludedValues, whose values are lists of
	 * computer or group IDs. Global exclusions use exclusion type 1 and environment 19; others use
	 * 2 and 1. Each filter is tied to the customer and, for a positive software ID, to the
	 * software, then stored with DataAccess.add. For global exclusions, user requests from all
	 * excluded resources are removed.
	 */
	public void addFilterForSW(Long softwareID, Hashtable excludedValues, String filterType, Long customerID) throws Exception
	{
		String sourceMethod = "addFilterForSW";
		try
		{

			Enumeration enumeration = excludedValues.keys();
			while(enumeration.hasMoreElements())
			{
				// Keys are parsed through toString and the value is fetched with the resulting
				// Long, so the keys must be Longs for the lookup to find the list.
				Long domainID = Long.parseLong(enumeration.nextElement().toString());
				String domainName = ResourceDataProvider.getResourceName(domainID);
				ArrayList customGroupIds = (ArrayList)excludedValues.get(domainID);
				int envType=1;
				int excType=2;
				if("globalExc".equalsIgnoreCase(filterType)){
					excType= 1;
					envType=19;
				}
				Hashtable table = getExcludeVector(customGroupIds);
				Vector typeVector = (Vector)table.get("typeVector");
				Hashtable filter = new Hashtable();
				filter.put("ENVIRONMENT_TYPE",envType);
				filter.put("DOMAIN_NETBIOS_NAME",domainName);
				// The components built by getExcludeVector are placed under key 100 of the filter
				// table passed to constructFilterDO.
				filter.put(100,typeVector);
				DataObject dobj = InvAutoUninstallSWUtils.getInstance().constructFilterDO(filter, filterType, customerID);
				if(dobj != null){
					Iterator iter = dobj.getRows("Filter");
					while(iter.hasNext())
					{
						Row filterRow = (Row)iter.next();
						// Only a software-specific call, with an ID above 0, links filters to the
						// software; saveExcludedResources passes 0 for global calls.
						if(softwareID > 0)
						{
							Row filterToSWRow = new Row("FilterToInvSW");
							filterToSWRow.set("FILTER_ID", filterRow.get("FILTER_ID"));
							filterToSWRow.set("SOFTWARE_ID",softwareID);
							filterToSWRow.set("FILTER_INDEX", new Integer(1));
							dobj.addRow(filterToSWRow);
						}
						Row filterToCustIDRow = new Row("PSWExclusionToFilterRel");
						filterToCustIDRow.set("FILTER_ID", filterRow.get("FILTER_ID"));
						filterToCustIDRow.set("CUSTOMER_ID",customerID);
						filterToCustIDRow.set("EXCLUSION_TYPE",excType); 
						dobj.addRow(filterToCustIDRow);
					}
				}
				SyMLogger.debug(logger, sourceClass, sourceMethod, "=================> dataobject <================== : "+dobj);
				// The add happens once per domain, inside the loop, together with the user-request
				// cleanup for global calls.
				DataAccess.add(dobj);
				if("globalExc".equalsIgnoreCase(filterType)){
					List allResID = InvAutoUninstallSWUtils.getInstance().getGlobalExcResIDList(table);
					InvSWUtils.getInstance().deleteRequestsFromUsers(allResID ,0L,0L);
				}
			}
		}
		catch(Exception ex)
		{
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while saving excluded values", ex);
			throw ex;
		}
	}

	/**
	 * Builds filter components for a list of resource IDs. Computers use their FULL_NAME and
	 * constant 9; other resources use their name and constant 16, and their group members are
	 * recorded by name. Components are numbered from 1 in list order. Returns typeVector,
	 * allGroupMembersList and computers.
	 */
	public Hashtable getExcludeVector(ArrayList customGpArray) throws Exception
	{
		String sourceMethod = "getExcludeVector";
		Hashtable groupRes = new Hashtable();
		Hashtable table = new Hashtable();
		List computers = new ArrayList();
		Vector typeVector = new Vector();
		int len = 0;
		int resType =0;
		int index =1;
		try
		{
			len = customGpArray.size();
			for (int i = 0; i < len; i++)
			{
				int filterConstant = 9;
				Long resID = Long.parseLong(customGpArray.get(i).toString());
				String resourceName = ResourceDataProvider.getResourceName(resID);
				InvAutoUninstallSWUtils.getInstance();
				// The resource type decides the branch: 1 is handled as a computer, anything else
				// as a group.
				resType = InvAutoUninstallSWUtils.getResourceType(resourceName,resID);
				if(resType != 1)
				{
					filterConstant = 16;
					List grpMembers = CustomGroupingHandler.getMembersInCustomGroup(resourceName,false);
					if(grpMembers != null){
						groupRes.put(resourceName,grpMembers);
					}
				}
				else{
					// For computers the name is replaced by the ManagedComputer FULL_NAME,
					// matching how this class looks up computer exclusions by FULL_NAME.
					resourceName =String.valueOf(DBUtil.getValueFromDB("ManagedComputer","RESOURCE_ID",resID,"FULL_NAME"));
					computers.add(resID);
				}
				FilterComponent fc = InvAutoUninstallSWUtils.getInstance().getFilterComponent(resourceName,filterConstant,index);
				index++;
				typeVector.add(fc);
			}
			table.put("typeVector",typeVector);
			table.put("allGroupMembersList",groupRes);
			table.put("computers",computers);
			return table;
		}
		catch(Exception ex)
		{
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while getting exclude vector : " + customGpArray, ex);
			throw ex;
		}
	}

	/**
	 * Dissolves a software group. If the group was prohibited, prohibited XML is regenerated
	 * first. The group is then deleted, and for the former children the computer relations,
	 * software and technician summaries, license details and DB times are recomputed. Any failure
	 * is logged and reported as failure.
	 */
	@Override
	public Hashtable deleteGroup(Long groupID, Long customerID) throws DCAPIException {
		Hashtable hashtable = new Hashtable();
		String status = "success";
		String statusMsg = "Successfully deleted the software group.";
		JSONObject logData = new JSONObject();
		logData.put("Customer_ID", customerID);
		logData.put("SW_Group_ID", groupID);
		try{
			List childSWList = InvSWUtils.getInstance().getChildSWIDs(groupID);
			List swIDs = new ArrayList();
			swIDs.add(groupID);
			swIDs.addAll(childSWList);
			logger.log(Level.INFO, "Inventory Management : parentSWID : " + groupID);
			// Prohibited status is read before deleteSWGroup, while the group still exists.
			if(InvSWUtils.getInstance().getProhibitedStatus(groupID)){
				InvProhibitedSWReqUtil.regenerateXML(customerID);
			}
			InvSWUtils.getInstance().deleteSWGroup(groupID);
			InvSWUtils.getInstance().setInvComputerToManagedSWRel(childSWList);
			InvSWUtils.getInstance().updateInvSWSummary(childSWList);
			InvSWUtils.getInstance().updateTechSummary(childSWList);
			InvSWUtils.getInstance().checkAndUpdateLicenseDetailsForGroups(groupID, groupID);
			logData.put("Child_Software_ID", childSWList);
			InvSummaryGeneration invSummaryGen = InvSummaryGeneration.newInstance();
			invSummaryGen.updateDBUpdatedTimeForSW((Long[])childSWList.toArray(new Long[childSWList.size()]));
			logger.log(Level.INFO, "Updating inv params values while deleting sw group");
			// Technicians are gathered for the group and its children together.
			List<Long> techIds = InvDBUtil.getTechniciansMappedToSoftware(swIDs);
			InvDBUtil.updateInvParameter("COMPLETE_SUMMARY_UPTODATE", "false");
			if(techIds != null && techIds.size()>0){
				InvDBUtil.updateCompleteSummaryForTechnicians(techIds,customerID,"false");
			}
		}catch(Exception ex){
			logger.log(Level.SEVERE, "Inventory Management : Exception while deleting software groups", ex);
			status = "failure";
			statusMsg = "Unable to delete the software group.";
		}
		hashtable.put("status", status);
		hashtable.put("statusMessage", statusMsg);
		logData.put("status", status);
		logData.put("statusMessage", statusMsg);
		SecurityOneLineLogger.log("Inventory", "Delete_SW_Grouping", logData, Level.INFO);
		return hashtable;
	}

	/**
	 * Lists software available for grouping. A null or all osType gives no platform filter;
	 * otherwise the name is mapped to a platform ID. The array {0} is passed as the exclusion
	 * list, with defaults of offset -1 and limit 30.
	 */
	@Override
	public List<Hashtable> getSoftwareForGrouping(String softwareName, Integer offset, Integer limit, Long customerID, Long loginID, String osType) throws DCAPIException
	{
		long[] excludeSW = {0};
        int offsetVal = offset == null ? -1 : offset;
        int limitVal = limit == null ? 30 : limit;
        softwareName = softwareName == null ? "" : softwareName;
        logger.log(Level.FINE, "Inventory Management : Request for getting software for OS : " + osType + "\t" + softwareName);
        String platformType = osType != null && !osType.equalsIgnoreCase("all") ? InvDBUtil.getPlatformIdForName(osType) : null;
        return InvSWUtils.getInstance().getAvailableSW(platformType, softwareName, offsetVal, limitVal, excludeSW, loginID);
	}

	/**
	 * Adds the software's display name, name and version to the caller's table and returns it;
	 * with no row the table is unchanged.
	 */
	public Hashtable getSoftwareDisplayName(Long swID, Hashtable hashtable) {
		String sourceMethod = "getSoftwareDisplayName";
		try {
			DataObject dobj = DataAccess.get("InvSW", new Criteria(Column.getColumn("InvSW", "SOFTWARE_ID"), swID, 0));
			if (!dobj.isEmpty()) {
				Row row = dobj.getFirstRow("InvSW");
				hashtable.put("groupName", row.get("DISPLAY_NAME"));
				hashtable.put("majorSoftwareName", row.get("SOFTWARE_NAME"));
				hashtable.put("majorSoftwareVersion", row.get("SOFTWARE_VERSION"));
			}
		} catch (DataAccessException ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while getting software display name for swID : " + swID, ex);
		}
		return hashtable;
	}

	/**
	 * For a given group, returns its names, members and version details. groupedSWList, its count
	 * and the OS types available to the customer are always added. Without an ID the list is
	 * empty.
	 */
	@Override
	public Hashtable getGroupDetails(Long groupID, Long customerId) throws DCAPIException
	{
		Hashtable hashtable = new Hashtable();
		logger.log(Level.INFO, "Inventory Management : Request for adding or editing software groups");
		try{
			List groupedSWList = new ArrayList();
			if(groupID != null)
			{
				logger.log(Level.INFO, "Inventory Management : Request for modifying group : " + groupID);
				hashtable = this.getSoftwareDisplayName(groupID, hashtable);
				groupedSWList = InvSWUtils.getInstance().getGroupedSW(groupID);
				hashtable = InvSWUtils.getInstance().getGroupingVersionDetails(groupID, hashtable);
			}
			hashtable.put("groupedSWList", groupedSWList);
			hashtable.put("groupedSWCount", groupedSWList.size());
			hashtable.put("availableOSList", InvDBUtil.getAvailableOSTypes(customerId));
		}catch(NumberFormatException e){
			logger.log(Level.SEVERE, "Inventory Management : Exception while getting group details", e);
		}catch(Exception e){ 
			logger.log(Level.SEVERE, "Inventory Management : Exception while getting group details", e);
		}
		return hashtable;
	}

	/**
	 * Creates or rebuilds a software group. The previous group under previousParentSoftwareID,
	 * which defaults to the new parent, is always deleted first. Then childSWIDs, plus matches of
	 * versionRegex when auto grouping is on, are grouped under the parent. Prohibition, filters
	 * and XML are carried over or cleaned up, summaries refreshed and messages closed. A scope
	 * failure propagates.
	 */
	@Override
	public Hashtable createSoftwareGroup(Long parentSoftwareID,Long customerId,Map postData,Long techID) throws DCAPIException
	{
		Hashtable hashtable = new Hashtable();
		JSONObject logData = new JSONObject();
		logData.put("Customer_ID", customerId);
		String status = "success";
		String statusMessage = "Successfully updated the software group with given information.";
		String groupName= postData.get("groupName").toString();
		// enableAutoGroup accepts the string true or Boolean true; it must be present, because
		// equals is called on the value.
		boolean enableAutoGroup = postData.get("enableAutoGroup").equals("true") || postData.get("enableAutoGroup").equals(true); 
		// A missing versionRegex defaults to *.
		String versionRegex = postData.get("versionRegex") == null ? "*": postData.get("versionRegex").toString(); 
		List childSWIDList = null,prevChildSWList = null;
		
		List swIDs = new ArrayList();
		if(parentSoftwareID == null && postData.containsKey("parentSoftwareID"))
		{
			parentSoftwareID = Long.parseLong(postData.get("parentSoftwareID").toString());
		}
		if(parentSoftwareID != null && groupName != null)
		{
			// childSWIDs must be present as an ArrayList; it is also modified in place below when
			// auto grouping adds matches.
			childSWIDList = (ArrayList) postData.get("childSWIDs");
			swIDs.add(parentSoftwareID);
			swIDs.addAll(childSWIDList);
			Long previousParentID = 0L;
			Object previousParentSWIDStr = null;
			logger.log(Level.INFO, "Inventory Management : parentSWID : " + parentSoftwareID);
			logger.log(Level.INFO, "Inventory Management : childSWIDList : " + childSWIDList);
			logger.log(Level.INFO, "Inventory Management : groupName : " + groupName);
			// The scope check runs outside the try, so its exception reaches the caller unchanged.
			if(!new InvSWUtils().checkIfSoftwaresManaged(swIDs, techID)){
				throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.USER_AUTH_FAILED, "Softwares are not under the scope of the user", new String[0]);
			}
			try{
				previousParentSWIDStr = postData.get("previousParentSoftwareID");
				if(previousParentSWIDStr == null)
				{
					// Defaulting to the parent means an edit of an existing group deletes and
					// rebuilds it.
					previousParentSWIDStr = parentSoftwareID;
				}
				boolean isProhibited = false;
				if(previousParentSWIDStr != null)
				{
					previousParentID = new Long(previousParentSWIDStr.toString());
					// Prohibited status and children are captured before deleteSWGroup removes the
					// old group.
					isProhibited = InvSWUtils.getInstance().getProhibitedStatus(previousParentID);
					prevChildSWList = InvSWUtils.getInstance().getChildSWIDs(previousParentID);
					logger.log(Level.INFO, "Inventory Management : previousParentID is not null.  Going to delete group with parent : " + previousParentID);
					InvSWUtils.getInstance().deleteSWGroup(previousParentID);
				}
				if(enableAutoGroup)
				{
					List matchedChildSWList = InvSWUtils.getInstance().getMatchedSW(parentSoftwareID,versionRegex);
					if(matchedChildSWList.size() > 0)
						matchedChildSWList.removeAll(childSWIDList);
					childSWIDList.addAll(matchedChildSWList);
				}
				InvSWUtils.getInstance().groupSW(childSWIDList, parentSoftwareID, previousParentID,groupName, customerId,enableAutoGroup,versionRegex);
				logData.put("Parent_Software_ID", parentSoftwareID);
				logData.put("Group_Name", groupName);
				logData.put("Enable_Auto_Grouping", enableAutoGroup);
				logData.put("Previous_Parent_Software_ID", previousParentID);
				logData.put("Child_Software_ID", childSWIDList);
				// With the same parent as before, the children inherit the prohibition and XML is
				// rebuilt asynchronously with operation 6102. A changed parent instead drops the
				// old parent's exclusion filters and republishes via operation 6101.
				if(isProhibited && parentSoftwareID.compareTo(previousParentID) == 0)
				{
					InvSWUtils.getInstance().assignProhibitionStatus(childSWIDList, parentSoftwareID);
					new InvUtil();
					Properties props = new Properties();
					props.put("operationType", 6102);
					props.put("customerID", customerId);
					props.put("parentSWID", parentSoftwareID);
					props.put("childSWIDs", childSWIDList);
					props.put("isAsync", true);
					InvUtil.executeAsAsynTask(props);
				}else if (isProhibited){
					InvProhibitedSWReqUtil.deleteFilters("exclusion", previousParentID,customerId);
					InvAutoUninstallSWUtils.getInstance().generateExclusionFilterXML(previousParentID, true, customerId);
					new InvUtil();
					Properties props = new Properties();
					props.put("operationType", 6101);
					props.put("customerID", customerId);
					InvUtil.executeAsAsynTask(props);
				}
				if(isProhibited){
					InvProhibitedSWReqUtil.populateXML(customerId); 
				}
				try{				
					ArrayList<Long> parentSWList = new ArrayList<Long>();
					parentSWList.add(parentSoftwareID); 
					if(prevChildSWList != null)
					{	           
						// The previous children, minus the new parent, are compared with the new
						// list by getRemovedChildSWList. Any it returns get their computer
						// relations reset and join the parent in the summary refresh below.
						prevChildSWList.removeAll(parentSWList); 
						ArrayList<Long> removedSWList = InvSWUtils.getInstance().getRemovedChildSWList(prevChildSWList, childSWIDList);
						if(removedSWList.size() > 0)
						{
							InvSWUtils.getInstance().setInvComputerToManagedSWRel(removedSWList);
							parentSWList.addAll(removedSWList);
						}	
					}
					InvSummaryGeneration invSummaryGen = InvSummaryGeneration.newInstance();
					invSummaryGen.updateDBUpdatedTimeForSW(parentSWList.toArray(new Long[parentSWList.size()]));
					 InvSWUtils.getInstance().updateInvSWSummary(parentSWList);
					 InvSWUtils.getInstance().updateTechSummary(parentSWList);
					 logger.log(Level.INFO, "Going to update the license details of the group Parent Software ID:" + parentSoftwareID);
					 InvSWUtils.getInstance().checkAndUpdateLicenseDetailsForGroups(parentSoftwareID, previousParentID);
					 logger.log(Level.INFO, "Successfully updated the license details of the group Parent Software ID:"+ parentSoftwareID);
					 logger.log(Level.INFO, "Updating inv params values where add/modifying sw group");
					 List<Long> techIds = InvDBUtil.getTechniciansMappedToSoftware(swIDs);
					 InvDBUtil.updateInvParameter("COMPLETE_SUMMARY_UPTODATE", "false");
					 if(techIds != null && techIds.size()>0){
						 InvDBUtil.updateCompleteSummaryForTechnicians(techIds,customerId,"false");
					 }
				}catch(SyMException ex){
					logger.log(Level.SEVERE, "Exception while adding task", ex);
					status = "failure";
					statusMessage="Unable to update the software group with given information.";
				}
			}catch(Exception ex){
				logger.log(Level.SEVERE, "Inventory Management : Exception while saving software groups", ex);
				status = "failure";
				statusMessage="Unable to update the software group with given information.";
			}
		}else{
			logger.log(Level.INFO,"Inventory Management : parent software id or group name is null. Cannot proceed!!");
		}
		InventoryUtil inventoryUtil = new InventoryUtil();
		inventoryUtil.closeMessagesForUsers(DMUserHandler.getLoginIDsForAAARoleName("Inventory_Read"),(ArrayList) inventoryUtil.getMessageDetails().get("GROUP_SOFTWARE"),customerId);
		hashtable.put("statusMessage", statusMessage);
		hashtable.put("status", status);
		logData.put("status", status);
		logData.put("statusMessage", statusMessage);
		SecurityOneLineLogger.log("Inventory", "Software_Grouping_Changes", logData, Level.INFO);
		return hashtable;		
	}

	/**
	 * Parses a comma list of IDs into Longs, so 1,2 gives 1 and 2; null or empty input gives an
	 * empty list.
	 */
	protected List getList(String parameter)
	{
		List list = new ArrayList();
		if (parameter != null && !"".equals(parameter)) {
			String[] strArray = parameter.split(",");
			for (String aStrArray : strArray) {
				Long id = new Long(aStrArray);
				list.add(id);
			}
		}
		return list;
	}

	/**
	 * Returns the value cast to String, or -- when it is absent; a non-string value throws
	 * ClassCastException.
	 */
	private String getStringValue(Map detailsMap, String paramName){
		return detailsMap.get(paramName) != null ? (String) detailsMap.get(paramName) : "--";
	}

    /**
     * Adds a license to a software identified by name and version, creating the software when it
     * does not exist. Required fields, edition validity and the scope of mapped computers are
     * checked first. Duplicate computer mappings return the helper's response without saving. On
     * success, temporary uploads are removed, summaries marked stale, expired-license alerts
     * refreshed and messages closed.
     */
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
            // softwareName, noOfCopiesPurchased and licenseName must all be present; any null
            // stops the request with INSUFFICIENT_DATA.
            boolean hasMissingRequiredFields = Stream.of(softwareName, purchasedCopiesStr, licenseName).anyMatch(Objects::isNull);
            if (hasMissingRequiredFields) {
                logData.put("Insufficient_Data", "Required fields not found");
                SecurityOneLineLogger.log("Inventory", "Add_License", logData, Level.INFO);
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INSUFFICIENT_DATA, "Required fields not found");
            }
            final InvSWLicenseHandler swLicenseHandler = new InvSWLicenseHandler();
            // An edition of 0, or none at all, counts as no edition; any other value must be an
            // edition the handler reports as in use for the customer.
            final Long licenseEdition = licenseDetailsMap.get("licenseEdition") != null && !((String) licenseDetailsMap.get("licenseEdition")).equalsIgnoreCase("0") ? Long.parseLong((String) licenseDetailsMap.get("licenseEdition")) : null;
            if (licenseEdition != null && !swLicenseHandler.isLicenseEditionInUse(licenseEdition, customerId)) {
                logData.put("Insufficient_Data", "Invalid License Edition ID");
                SecurityOneLineLogger.log("Inventory", "Add_License", logData, Level.INFO);
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_ENTITY, "Invalid License Edition ID");
            }

            HashMap licenseInfoHash = this.getLicenseHash(licenseDetailsMap, true, customerId);
            // MAPPEDCOMPUTER is null only when selectedComputerList was absent, in which case no
            // scope check runs.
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
            // The version is trimmed and defaults to --. The software is then found by name and
            // version, or added through addNewSoftware.
            Long newSwID = InvSWUtils.getInstance().getSoftwareID(softwareName, version, customerId);
            Long softwareID = newSwID == null ? null : newSwID;
            if (softwareID == null) {
                softwareID = addNewSoftware(licenseDetailsMap, softwareName, loginID);
            }
            final InvSWLicenseUtil licenseUtil = new InvSWLicenseUtil();

            // A non-empty response means some computers are already mapped; it is returned as the
            // result and nothing is saved.
            final Hashtable duplicateResponse = licenseUtil.checkIfResourceMapped((List) licenseInfoHash.get("MAPPEDCOMPUTER"), softwareID, null, loginID);
            if (!duplicateResponse.isEmpty()) {
                logger.log(Level.INFO, "Inventory Management : Duplication found in the list of computers to be associated for the Software ID {0}", softwareID);
                return duplicateResponse;
            }

            logger.log(Level.INFO, "Inventory Management : Saving license information for Software : " + softwareID);
            logger.log(Level.FINE, "Inventory Management : License Info List for software : " + softwareID + " is : " + licenseInfoList);
            logger.log(Level.INFO, "Inventory Management : Going to add license information for softwareID : " + softwareID);
            Row swToLicRelRow = swLicenseHandler.getInvLicenseToSWRelRow(softwareID);
            String remarks;
            // The remark says new license when the software had no license relation yet, and more
            // licenses otherwise; it is logged before saving.
            if (swToLicRelRow == null) {
                remarks = "New license added for the software " + softwareName;
            } else {
                remarks = "More license added for the software " + softwareName;
            }
            InvUtil.addEventLog(1132, customerId, remarks, null);

            logData.put("License_Details", licenseInfoList);
            swLicenseHandler.addOrUpdateLicenseInfo(licenseInfoList, softwareID, customerId);
            // Temporary upload entries are removed only after addOrUpdateLicenseInfo returns.
            deleteTempDCFilesEntry(licenseDetailsMap, customerId);
            List techIds = InvDBUtil.getTechniciansMappedToSoftware(Arrays.asList(new Long[]{softwareID}));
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
     * Creates a software from the request's manufacturer and version, marks it as managed and
     * registers it as licensed. A null ID from creation throws INTERNAL_SERVER_ERROR.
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

    /**
     * Sends a test admin email only when adminMailEnabled is true; otherwise, or when sending
     * fails, status is failure. Missing fields are passed as --.
     */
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

    /**
     * Imports licenses from an uploaded CSV identified by fileID in module Inv_csv. The upload is
     * deleted in finally whenever its path was resolved and the file exists; a failure there
     * replaces any earlier result or exception. An event log is written after a successful import.
     */
    @Override
    public Hashtable saveLicenseDetails(final Map csvFileDetails, final Long customerID) throws DCAPIException {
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
     * Reads the CSV header to build column indexes, validates it, then processes each row. Valid
     * rows are saved and counted; rows failing validation or raising SyMException count as failed;
     * any other exception aborts with INVALID_CSV_FORMAT. Returns total and success counts, so 10
     * rows with 7 saved give importLicenseCount 10 and importSuccessCount 7.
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
        // try-with-resources closes the stream once the header and all rows are in memory; the
        // rows are processed after the file is closed.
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
        if (licenseDetails != null && !licenseDetails.isEmpty() && noOfLicenses >= 1) {
            logger.log(Level.INFO, "Inventory Management : Importing license details : " + noOfLicenses);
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
            try {
                // Summary flags are refreshed after all rows; a failure there is logged without
                // failing the import.
                generateTechSummary(softwareIDs, processStartTime);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Inventory Management : Exception while generating tech summary : ", e);
            }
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
     * Flags technician summaries after an import. If any imported software has a DETECTED_TIME
     * matching the comparator 5 test against the import's start time, every Inventory_Read user
     * except All_Managed_Computer holders is flagged. Otherwise only logins mapped through
     * UserResourceMapping to computers with that software are flagged. The global flag is cleared
     * in both cases.
     */
    private void generateTechSummary(final List<Long> softwareIDs, final Long processStartTime) throws DataAccessException, SQLException, QueryConstructionException {
        logger.log(Level.INFO, "Inventory Management: Import License CSV: Generating Tech summary");
        Criteria criteria = new Criteria(Column.getColumn("InvSW", "SOFTWARE_ID"), softwareIDs.toArray(), 8);
        criteria = criteria.and(new Criteria(Column.getColumn("InvSW", "DETECTED_TIME"), processStartTime, 5));
        final DataObject dataObject = DataAccess.get("InvSW", criteria);
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        final ArrayList adminList = DMUserHandler.getLoginIDsForAAARoleName("All_Managed_Computer");
        InvDBUtil.updateInvParameter("COMPLETE_SUMMARY_UPTODATE", "false");
        if (!dataObject.isEmpty()) {
            final List invUsers = DMUserHandler.getLoginIDsForAAARoleName("Inventory_Read");
            // Users who manage all computers are removed, leaving only technicians for the
            // per-technician flag.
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
                    invUsers.add(dataSet.getValue(1));
                }
                if (invUsers.size() > 0) {
                    InvDBUtil.updateCompleteSummaryForTechnicians(invUsers, customerID, "false");
                }
            } catch (Exception e) {
                throw e;
            } finally {
                if (dataSet != null) {
                    dataSet.close();
                }
                if (connection != null) {
                    connection.close();
                }
            }
        }
    }

    /**
     * Deletes each listed license detail of a software in its own try, so one failure is logged
     * and the rest continue. Each success marks summaries stale, writes an event log and removes
     * the software's license alert history. Returns total and success counts; an unknown software
     * gives INSUFFICIENT_DATA.
     */
    @Override
    public Hashtable deleteLicenseDetails(Long swID, List licDetailsIDs, Long customerID, Long requestSource, HttpServletRequest request) throws DCAPIException {
        int deletedCount = 0;
        Hashtable deleteResp = new Hashtable();
        JSONObject auditMsg = new JSONObject();
        auditMsg.put("Customer_ID",customerID);
        auditMsg.put("Software_ID", swID);
        auditMsg.put("License_IDs", licDetailsIDs);
        try {
            DataObject softwareDO = DataAccess.get("InvSW", new Criteria(Column.getColumn("InvSW","SOFTWARE_ID"), swID , QueryConstants.EQUAL));
            if(softwareDO.isEmpty()){
                auditMsg.put("Insufficient_Data", "No software found for the given software ID");
                SecurityOneLineLogger.log("Inventory", "Delete_License", auditMsg, Level.INFO);
                throw new DCAPIException(DCAPIErrorCodes.INSUFFICIENT_DATA, "No software found for the given software ID");
            }
            String swName = (String)softwareDO.getRow("InvSW").get("DISPLAY_NAME");
            auditMsg.put("Software_Name", swName);
            Iterator liceIterator = licDetailsIDs.iterator();
            InvSWLicenseHandler invHandle = null;
            while (liceIterator.hasNext()) {
                try {
                    Long licDetailID = Long.valueOf(liceIterator.next().toString());
                    invHandle = new InvSWLicenseHandler();
                    invHandle.deleteSWLicense(swID, licDetailID, customerID);
                    List<Long> swIds = new ArrayList();
                    swIds.add(swID);
                    List<Long> techIds = InvDBUtil.getTechniciansMappedToSoftware(swIds);
                    InvDBUtil.updateInvParameter("COMPLETE_SUMMARY_UPTODATE", "false");
                    InvDBUtil.updateInvParameter("COMPLETE_SUMMARY_UPTODATE", "false");
                    if(techIds!=null && techIds.size()>0){
                        InvDBUtil.updateCompleteSummaryForTechnicians(techIds,customerID,"false");
                    }
                    String remarks = "License for the software "+swName+" is deleted";
                    InvUtil.addEventLog(1134, customerID, remarks, null);

                    //Delete the Alert mapping if available for the software
                    InvAlertsHandler alertHandle = new InvAlertsHandler();
                    // Alert history of type 3 for the software is removed after each deleted
                    // license.
                    alertHandle.deleteLicAlertHisDetails(swID, 3);
                    
                    deletedCount++;
                } catch(Exception e) {
                    auditMsg.put("FAILURE", "Exception while deleting license details");
                    logger.log(Level.SEVERE, "Exception while deleting license details",e);
                }
            }
            deleteResp.put("deleteTotalCount", licDetailsIDs.size());
            deleteResp.put("deleteSuccessCount", deletedCount);
            auditMsg.put("Delete_Summary", deleteResp);
            SecurityOneLineLogger.log("Inventory", "Delete_License", auditMsg, Level.INFO);
            return deleteResp;
        }
        catch(DataAccessException ex){
            logger.log(Level.SEVERE, "Exception while deleting license details",ex);
            auditMsg.put("FAILURE", "Exception while deleting license details");
            SecurityOneLineLogger.log("Inventory", "Delete_License", auditMsg, Level.INFO);
            throw new DCAPIException(DCAPIErrorCodes.INSUFFICIENT_DATA, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
    }

    /**
     * Lists software for licensing, with defaults of empty search, start -1 and limit 30.
     */
    @Override
    public List<Hashtable> getLicenseSoftwareList(String searchText, Long requestBy, Integer startIndex, Integer limit, String softwareType) throws DCAPIException {
        searchText=searchText==null ? "" :searchText;
        startIndex=startIndex==null ? -1 :startIndex;
        limit=limit==null ? 30 :limit;        
        return InvSWUtils.getInstance().getAllSoftware(searchText, softwareType, requestBy, startIndex, limit);
    }

    /**
     * Lists managed computers with their name, domain and OS platform, filtered and paged by
     * setFilterforComputerList; failures become INTERNAL_SERVER_ERROR.
     */
    @Override
    public List getManagedComputersList(Long swId, Long requestBy, Map typeSpecData) throws DCAPIException {
        List returnList = new ArrayList();
        logger.log(Level.INFO, "Fetching list of Managed Computers");
        try {
            SelectQuery managedSelectQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
            managedSelectQuery.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            managedSelectQuery.addJoin(new Join("ManagedComputer", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            managedSelectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            managedSelectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
            managedSelectQuery.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
            managedSelectQuery.addSelectColumn(Column.getColumn("Computer", "OS_PLATFORM"));
            setFilterforComputerList(managedSelectQuery,typeSpecData,swId,requestBy);
            returnList = InvSWLicenseUtil.getComputerPropertyList(managedSelectQuery);
            return returnList;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while fetching Managed Computers", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
                    "dc.mdm.db.agent.location.error_msg.internal_error");
        }
    }

    /**
     * Lists the managed computers on which installed software has an InvManagedSW MANAGED_SW_ID
     * equal to swId, filtered like getManagedComputersList.
     */
    @Override
    public List<Hashtable> getSWInstalledComputersList(Long swId, Long requestBy, Map typeSpecData) throws DCAPIException {
        List returnList = new ArrayList();
        logger.log(Level.INFO, "Fetching list of Installed Computers");
        try {
            SelectQuery installedComputersQuery = new SelectQueryImpl(new Table("InvManagedSW"));
            installedComputersQuery.addJoin(new Join("InvManagedSW", "InvSW", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, Join.INNER_JOIN));
            installedComputersQuery.addJoin(new Join("InvManagedSW", "InvSWInstalled", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, Join.INNER_JOIN));
            installedComputersQuery.addJoin(new Join("InvSWInstalled", "Resource", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            installedComputersQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            installedComputersQuery.addJoin(new Join("ManagedComputer", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            installedComputersQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            installedComputersQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
            installedComputersQuery.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
            installedComputersQuery.addSelectColumn(Column.getColumn("Computer", "OS_PLATFORM"));
            Criteria swIdCriteria = new Criteria(Column.getColumn("InvManagedSW", "MANAGED_SW_ID"), swId, QueryConstants.EQUAL);
            installedComputersQuery.setCriteria(swIdCriteria);
            setFilterforComputerList(installedComputersQuery,typeSpecData,swId,requestBy);
            // Distinct is needed because one computer can match through several software rows
            // under the same managed ID.
            installedComputersQuery.setDistinct(true);
            returnList = InvSWLicenseUtil.getComputerPropertyList(installedComputersQuery);
            return returnList;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while fetching Installed Computers", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
                    "dc.mdm.db.agent.location.error_msg.internal_error");            
        }
    }

    /**
     * Adds the common filters to a computer query: technician scope, managed status 61, name
     * search, domain IDs, exclusion of computers returned by the existing-computers query, a sort
     * by name and a range. rangeIndex and limit default to 1 and 30, and sortOrder to asc; a
     * rangeIndex of -1 disables paging. Errors are logged and the query is left as far as it got.
     */
    public void setFilterforComputerList(SelectQuery computerQuery, Map typeSpec, Long swId, Long requestBy) {
        logger.log(Level.INFO, "Setting Filters for the Computers list");
        try {
            Long licenseId = null;
            if (typeSpec.containsKey("licenseID") ) {
                licenseId = Long.parseLong(typeSpec.get("licenseID").toString());
            }
            InvSWLicenseUtil licenseUtil = new InvSWLicenseUtil();
            SelectQuery existingQuery = licenseUtil.getExisitingComputers(swId, requestBy,licenseId);
            computerQuery = InvDBUtil.setTechnicianScope(computerQuery);
            Criteria scopeCriteria = computerQuery.getCriteria();
            Criteria managedCriteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), QueryConstants.EQUAL);
            scopeCriteria = InvReportsUtil.addCriteria(scopeCriteria, managedCriteria);
            String compName = typeSpec.get("computerFilter") != null ? String.valueOf(typeSpec.get("computerFilter")) : null;
            List domainFilter = null;
            if (typeSpec.get("domainFilter") != null) {
                domainFilter = (List) typeSpec.get("domainFilter");
            }
            // rangeIndex and limit accept numbers or numeric strings; a missing or empty value
            // falls back to the default.
            int rangeIndex = typeSpec.get("rangeIndex")!= null && !String.valueOf(typeSpec.get("rangeIndex")).isEmpty()
                    ? Integer.parseInt(String.valueOf(typeSpec.get("rangeIndex"))) : 1;
            int limit = typeSpec.get("limit")!= null && !String.valueOf(typeSpec.get("limit")).isEmpty()
                    ? Integer.parseInt(String.valueOf(typeSpec.get("limit"))) : 30;
            String sortOrder = typeSpec.get("sortOrder")!= null && !String.valueOf(typeSpec.get("sortOrder")).isEmpty()
                    ? String.valueOf(typeSpec.get("sortOrder")) : "asc";
            if (compName != null && !compName.equals("") && !compName.equalsIgnoreCase("all")) {
                Criteria nameCriteria = new Criteria(new Column("Resource", "NAME"), compName, 12, false);
                scopeCriteria = scopeCriteria.and(nameCriteria);
            }
            if (domainFilter != null && !domainFilter.isEmpty()) {
                // Resource is joined to itself under the alias ManagedDomainResource, matching
                // DOMAIN_NETBIOS_NAME to a domain's NAME, so the domain filter can use domain
                // resource IDs.
                computerQuery.addJoin(new Join("Resource", "Resource", new String[]{"DOMAIN_NETBIOS_NAME"}, new String[]{"NAME"},"Resource", "ManagedDomainResource", Join.INNER_JOIN));
                Criteria domainCriteria = new Criteria(Column.getColumn("ManagedDomainResource", "RESOURCE_ID"), domainFilter.toArray(), QueryConstants.IN, false);
                scopeCriteria = scopeCriteria.and(domainCriteria);
            }
            if (existingQuery != null) {
                // Leave out computers that the sub-query already returns
                Column subQueryColumn = new DerivedColumn("RESOURCE_ID", existingQuery);
                Criteria existingCriteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), subQueryColumn, QueryConstants.NOT_IN);
                scopeCriteria = scopeCriteria.and(existingCriteria);
            }
            computerQuery.setCriteria(scopeCriteria);
            // Only desc, in any case, sorts descending; every other value sorts ascending.
            boolean ascending = sortOrder.equalsIgnoreCase("desc")?false:true;
            SortColumn sortCol = new SortColumn("Resource", "NAME", ascending);
            computerQuery.addSortColumn(sortCol);
            if (rangeIndex != -1) {
                computerQuery.setRange(new Range(rangeIndex, limit));
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while setting filter for computer list", ex);
        }
    }

    /**
     * Lists the customer's license editions, passing inclusiveEditionID to the handler, with each
     * edition's ID, name and in-use flag.
     */
    @Override
    public List getLicenseEditionList(Long customerID, Long inclusiveEditionID) throws DCAPIException {
        List returnList = new ArrayList();
        logger.log(Level.INFO, "Entered getLicenseEditionList method with customerID : " + customerID
                + " and inclusiveEditionID : " + inclusiveEditionID);
        try {
            InvSWLicenseHandler invHandle = new InvSWLicenseHandler();
            DataObject editionDO = invHandle.getSWLicenseEditionDO(customerID, inclusiveEditionID);
            if (editionDO != null) {
                Iterator licenseEditionIterator = editionDO.getRows("InvSWLicenseEdition");
                while (licenseEditionIterator.hasNext()) {
                    Hashtable params = new Hashtable();
                    Row licenseEditionRow = (Row) licenseEditionIterator.next();
                    params.put("licenseEdition", licenseEditionRow.get("LICENSE_EDITION_ID"));
                    params.put("licenseEditionName", licenseEditionRow.get("EDITION_NAME"));
                    params.put("licenseEditionInUse", licenseEditionRow.get("IS_ACTIVE"));
                    returnList.add(params);
                }
            }
            return returnList;
        } catch (DataAccessException | SyMException ex) {
            logger.log(Level.WARNING, "Exception while fetching License Edition List", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, 
                    "dc.rest.api_internal_error");
        }
    }

    /**
     * Adds a license edition. The name and metric are required and the name must be new for the
     * customer. Metric and subscription names are converted in place to codes: the metric names
     * map to 1 through 6, and subscription, perpetual, freeLicense and trail map to 1 through 4,
     * anything else to null. Missing fields, duplicate names and unknown metrics are security
     * logged and thrown.
     */
    @Override
    public Hashtable saveLicenseEdition(Long licenseEditionID, Map licenseEditionDetails, Long customerID)
            throws DCAPIException {
        Hashtable returnHash = new Hashtable();
        logger.log(Level.INFO, "Entered saveLicenseEdition function with licenseEditionDetails " + licenseEditionDetails);
        String licenseMetric = licenseEditionDetails.get("licenseMetric") != null ? licenseEditionDetails.get("licenseMetric").toString() : null;
        String licenseEditionName = licenseEditionDetails.get("licenseEditionName") != null ? licenseEditionDetails.get("licenseEditionName").toString() : null;
        JSONObject auditMsg = new JSONObject();
        auditMsg.put("Customer_ID",customerID);
        auditMsg.put("License_Edition", licenseEditionID);
        auditMsg.put("License_Edition_Details", licenseEditionDetails);
        if ((licenseEditionName != null) && (licenseMetric != null)) {
            InvSWLicenseHandler invhandle = new InvSWLicenseHandler();
            try {
                if (invhandle.isLicenseEditionNamePresent(licenseEditionName, customerID)) {
                    auditMsg.put("Insufficient_Data", "dc.inv.license.edition_name_error");
                    SecurityOneLineLogger.log("Inventory", "Add_License_Edition", auditMsg, Level.INFO);
                    throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_ENTITY,
                            "dc.inv.license.edition_name_error");
                }
            } catch (DCAPIException ex) {
                throw ex;
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Exception while Adding New License Edition ", ex);
                auditMsg.put("FAILURE", "Exception while Adding New License Edition");
                SecurityOneLineLogger.log("Inventory", "Add_License_Edition", auditMsg, Level.INFO);
                throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, 
                        "dc.mdm.db.agent.location.error_msg.internal_error");
            }

            // For example, perDevice becomes 3; an unknown metric is rejected below.
            if (licenseMetric.equalsIgnoreCase("singleUser")) {
                licenseEditionDetails.put("licenseMetric", 1);
            } else if (licenseMetric.equalsIgnoreCase("multipleUser")) {
                licenseEditionDetails.put("licenseMetric", 2);
            } else if (licenseMetric.equalsIgnoreCase("perDevice")) {
                licenseEditionDetails.put("licenseMetric", 3);
            } else if (licenseMetric.equalsIgnoreCase("perProcessor")) {
                licenseEditionDetails.put("licenseMetric", 4);
            } else if (licenseMetric.equalsIgnoreCase("perCore")) {
                licenseEditionDetails.put("licenseMetric", 5);
            } else if (licenseMetric.equalsIgnoreCase("perInstallation")) {
                licenseEditionDetails.put("licenseMetric", 6);
            } else {
                auditMsg.put("FAILURE", "Invalid License Metric Value");
                SecurityOneLineLogger.log("Inventory", "Add_License_Edition", auditMsg, Level.INFO);
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INSUFFICIENT_DATA,
                        "Invalid License Metric Value");
            }
            // licenseSubscriptionType must be present, because toString is called on it.
            String licSubType = licenseEditionDetails.get("licenseSubscriptionType").toString();
            if (licSubType.equalsIgnoreCase("subscription")) {
                licenseEditionDetails.put("licenseSubscriptionType", 1);
            } else if (licSubType.equalsIgnoreCase("perpetual")) {
                licenseEditionDetails.put("licenseSubscriptionType", 2);
            } else if (licSubType.equalsIgnoreCase("freeLicense")) {
                licenseEditionDetails.put("licenseSubscriptionType", 3);
            } else if (licSubType.equalsIgnoreCase("trail")) {
                licenseEditionDetails.put("licenseSubscriptionType", 4);
            } else {
                licenseEditionDetails.put("licenseSubscriptionType", null);
            }
            try {
                Long returnEditionID = invhandle.addNewLicenseEdition(licenseEditionDetails, customerID);
                auditMsg.put("License_Edition", returnEditionID);
                // A null edition ID is thrown inside this try and then replaced by the same
                // internal-error response in the catch.
                if (returnEditionID == null) {
                    throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
                            "dc.mdm.db.agent.location.error_msg.internal_error");
                } else {
                    String viewName = "New Software License Edition " + licenseEditionName + " added.";
                    InvUtil.addEventLog(1144, customerID, viewName, null);
                    returnHash.put("status", "success");
                    returnHash.put("statusMessage", "License Edition Has been Successfully Added");
                    returnHash.put("licenseEdition", returnEditionID);
                    logger.log(Level.INFO, "License Edition added Successfully with editionID : " + returnEditionID);
                }
            }catch (Exception ex) {
                logger.log(Level.WARNING, "Exception while Adding New License Edition ", ex);
                throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, 
                        "dc.mdm.db.agent.location.error_msg.internal_error");
            }
            auditMsg.put("Status", returnHash);
            SecurityOneLineLogger.log("Inventory", "Add_License_Edition", auditMsg, Level.INFO);
            return returnHash;
        } else {
            auditMsg.put("Insufficient_Data", "License Edition Name/ License Metric values missing.");
            SecurityOneLineLogger.log("Inventory", "Add_License_Edition", auditMsg, Level.INFO);
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INSUFFICIENT_DATA, "License Edition Name/ License Metric values missing.");
        }
    }

    /**
     * Deletes an edition. The handler returns its name on success or null otherwise, which yields
     * false. Both outcomes are logged: success to the event and security logs, failure to the
     * security log.
     */
    @Override
    public Boolean deleteLicenseEdition(Long licenseEditionID, Long customerID) throws DCAPIException {
        logger.log(Level.INFO, "Entered deleteLicenseEdition with licenseEditionID: " + licenseEditionID + "customerID : "+customerID);
        InvSWLicenseHandler invhandle = new InvSWLicenseHandler();
        String editionName = invhandle.deleteLicenseEdition(licenseEditionID, customerID);
        JSONObject auditMsg = new JSONObject();
        auditMsg.put("Customer_ID",customerID);
        auditMsg.put("License_Edition", licenseEditionID);
        auditMsg.put("License_Edition_Details", editionName);
        if (editionName != null) {
            String viewName = "Software License Edition " + editionName + " deleted.";
            InvUtil.addEventLog(1145, customerID, viewName, null);
            auditMsg.put("Status", "true");
            SecurityOneLineLogger.log("Inventory", "Delete_License_Edition", auditMsg, Level.INFO);
            return true;
        }
        auditMsg.put("Status", "false");
        SecurityOneLineLogger.log("Inventory", "Delete_License_Edition", auditMsg, Level.INFO);
        return false;
    }

    /**
     * Returns one license detail with its software, manufacturer, file links (invoice, license and
     * purchase order), dates in MM/dd/yyyy and associated computers. A zero licenseDetailsID, an
     * unknown software or missing license data gives BAD_REQUEST. Every detail row writes the same
     * keys, so if several rows come back the last one stays.
     */
    @Override
    public Hashtable getLicenseDetails(Long swID, Long licenseDetailsID, URI absolutePath) throws DCAPIException {
        InvSWLicenseHandler swLicenseHandler = new InvSWLicenseHandler();
        Hashtable licenseMap = new Hashtable();
        // A zero ID is rejected up front; getAssociatedComputers would otherwise treat 0 as all
        // licenses of the software.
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
                    // The cost is a BigDecimal shown as its string, or empty when null; a missing
                    // edition is shown as 0.
                    String licenseCost = licenseRow.get("COST") != null ? ((BigDecimal) licenseRow.get("COST")).toString() : "";
                    Long licenseEdition = (Long) licenseRow.get("LICENSE_EDITION_ID");
                    String invoiceNumber = (String) licenseRow.get("INVOICE_NUMBER");
                    String licenseReferenceNumber = (String) licenseRow.get("LICENSE_REF_NUMBER");
                    String purchaseOrderNumber = (String) licenseRow.get("PO_NUMBER");
                    String location = (String) licenseRow.get("LOCATION");
                    String licenseVendor = (String) licenseRow.get("VENDOR");
                    licensedTo = licensedTo != null && !licensedTo.equals("") ? licensedTo : "--";
                    licenseKey = licenseKey != null && !licenseKey.equals("") ? licenseKey : "--";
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
                    UriBuilder invoiceUriBuilder = UriBuilder.fromUri(absolutePath.getPath());
                    UriBuilder licenseUriBuilder = UriBuilder.fromUri(absolutePath.getPath());
                    UriBuilder poFileUriBuilder = UriBuilder.fromUri(absolutePath.getPath());
                    // Links are built as in fetchSoftwareDetails: the request path plus /file,
                    // with a fileType of invoice, license or purchaseOrderCopy.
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
                    // Dates use a fixed MM/dd/yyyy pattern in the server's default time zone,
                    // unlike the event-time format in fetchSoftwareDetails; unset dates are shown
                    // as --.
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
                licenseMap.put("associatedComputers", getAssociatedComputers(swID, licenseDetailsID));
            } else {
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INSUFFICIENT_DATA, "Invalid License Details ID", new String[]{});
            }
        } catch (DCAPIException e) {
            throw e;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while fetching license details", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[]{});
        }
        return licenseMap;
    }

    /**
     * Lists the computers associated with the software's license, across all licenses when
     * licenseDetailsID is 0. The list is restricted to the current login's computers when that
     * login does not manage all computers. Failures become INTERNAL_SERVER_ERROR.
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
            crit = crit.and(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), null, QueryConstants.NOT_EQUAL));
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvLicenseToSWRel"));
            query.addJoin(new Join("InvLicenseToSWRel", "InvSWLicense", new String[]{"LICENSE_ID"}, new String[]{"LICENSE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("InvLicenseToSWRel", "InvSWLicenseDetails", new String[]{"LICENSE_ID"}, new String[]{"LICENSE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("InvSWLicenseDetails", "InvSWLicToResourceRel", new String[]{"LICENSE_DETAILS_ID"}, new String[]{"LICENSE_DETAILS_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("InvSWLicToResourceRel", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("Resource", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            // The login comes from DMUserHandler's current user rather than from a parameter.
            Long loginID = DMUserHandler.getLoginId();
            boolean isAdmin = DMUserHandler.isUserManagingAllComputers(loginID);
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

    /**
     * Lists the detail ID and name of each license of the software, asking the handler with
     * license ID 0L.
     */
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

    /**
     * Updates one license detail. It checks the edition and scope, and returns duplicate mappings
     * instead of saving. It sets update flags with no file deletions and requires the software to
     * have a license relation. It then saves, removes temporary uploads, marks summaries stale and
     * refreshes expired-license alerts.
     */
    @Override
    public Hashtable updateLicenseDetails(Long softwareID, Long licenseDetailsID, Long customerID, Map licenseDetailsMap, Long loginID) throws DCAPIException {
        Hashtable response = new Hashtable();
        JSONObject logData = new JSONObject();
        logData.put("Customer_ID", customerID);
        try {
            InvSWLicenseHandler swLicenseHandler = new InvSWLicenseHandler();
            // Same edition rule as addLicense: 0 or absent means no edition.
            Long licenseEdition = licenseDetailsMap.get("licenseEdition") != null && !((String) licenseDetailsMap.get("licenseEdition")).equalsIgnoreCase("0") ? Long.valueOf(Long.parseLong((String) licenseDetailsMap.get("licenseEdition"))) : null;
            logData.put("License_Edition", licenseEdition);
            if (licenseEdition != null && !swLicenseHandler.isLicenseEditionInUse(licenseEdition, customerID)) {
                logData.put("Invalid_Data", "Invalid License Edition ID");
                SecurityOneLineLogger.log("Inventory", "Update_License", logData, Level.INFO);
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_ENTITY, "Invalid License Edition ID", new String[]{});
            }
            // false selects update handling, so text fields not sent stay null rather than
            // becoming --.
            HashMap licenseInfoHash = getLicenseHash(licenseDetailsMap, false, customerID);
            if (licenseInfoHash.get("MAPPEDCOMPUTER") != null) {
                boolean isComputersManaged = InvUtil.checkIfResourceManaged((List) licenseInfoHash.get("MAPPEDCOMPUTER"), loginID.longValue());
                if (!isComputersManaged) {
                    logData.put("Insufficient_Data", "Computers are not under the scope of the User");
                    SecurityOneLineLogger.log("Inventory", "Add_License", logData, Level.INFO);
                    throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.USER_AUTH_FAILED, "Computers are not under the scope of the User", new String[]{});
                }
            }
            InvSWLicenseUtil licenseUtil = new InvSWLicenseUtil();
            Hashtable duplicateResponse = licenseUtil.checkIfResourceMapped((List) licenseInfoHash.get("MAPPEDCOMPUTER"), softwareID, licenseDetailsID, loginID);
            if (!duplicateResponse.isEmpty()) {
                logger.log(Level.INFO, "Inventory Management : Duplication found in the list of computers to be associated for the Software ID {0}", softwareID);
                return duplicateResponse;
            }
            licenseInfoHash.put("LICENSE_DETAILS_ID", licenseDetailsID);
            licenseInfoHash.put("CUSTOMER_ID", customerID);
            licenseInfoHash.put("addMoreLicStatus", "false");
            // Stored files are kept on update; the three delete flags are always false here.
            licenseInfoHash.put("DELETE_INVOICE_FILE", false);
            licenseInfoHash.put("DELETE_LICENSE_FILE", false);
            licenseInfoHash.put("DELETE_PO_FILE", false);
            List licenseInfoList = new ArrayList();
            licenseInfoList.add(licenseInfoHash);
            logger.log(Level.FINE, "Inventory Management : License Info List for software : " + softwareID + " is : " + licenseInfoList);
            logger.log(Level.INFO, "Inventory Management : Going to update license information for softwareID : " + softwareID);
            Row swToLicRelRow = swLicenseHandler.getInvLicenseToSWRelRow(softwareID);
            // Without a license relation there is nothing to update, and the request is reported
            // as INTERNAL_SERVER_ERROR.
            if (swToLicRelRow == null) {
                throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Unable to find any licenses for the software ", new String[]{});
            }

            String remarks = "License for the software is modified.";
            InvUtil.addEventLog(1133, customerID, remarks, null);
            swLicenseHandler.addOrUpdateLicenseInfo(licenseInfoList, softwareID, customerID);
            deleteTempDCFilesEntry(licenseDetailsMap, customerID);
            logData.put("License_Details", licenseInfoList);
            logData.put("Software_ID", softwareID);
            List techIds = InvDBUtil.getTechniciansMappedToSoftware(Arrays.asList(softwareID));
            logData.put("Tech_IDs", techIds);
            InvDBUtil.updateInvParameter("COMPLETE_SUMMARY_UPTODATE", "false");
            if(techIds != null && techIds.size() > 0) {
                InvDBUtil.updateCompleteSummaryForTechnicians(techIds, customerID, "false");
            }
            InvAlertsHandler invHandle = new InvAlertsHandler();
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
        SecurityOneLineLogger.log("Inventory", "Update_License", logData, Level.INFO);
        return response;
    }

    /**
     * Converts the request into the column-keyed map the license handler saves. For an add,
     * missing text fields become --; for an update they stay null. Computer IDs come from a comma
     * list, files from uploaded file IDs, and dates from MM/dd/yyyy text to epoch milliseconds,
     * with 0 for missing or unparsable dates.
     */
    private HashMap getLicenseHash(Map licenseDetailsMap, boolean isAddLicense, Long customerId) throws Exception
    {
        String purchasedCopiesStr = (String) licenseDetailsMap.get("noOfCopiesPurchased");
        String licenseName = (String) licenseDetailsMap.get("licenseName");
        String purchasedDate = (String) licenseDetailsMap.get("purchasedDate");
        String expDate = (String) licenseDetailsMap.get("expiryDate");
        String selectedComputerListID = (String) licenseDetailsMap.get("selectedComputerList");

        // The cost is cast to String for the emptiness test and parsed as BigDecimal, so 12.50
        // stays 12.50. Empty or missing gives null, and non-numeric text throws
        // NumberFormatException.
        BigDecimal licenseCost = licenseDetailsMap.get("licenseCost") != null && !((String) licenseDetailsMap.get("licenseCost")).equalsIgnoreCase("") ? new BigDecimal(String.valueOf(licenseDetailsMap.get("licenseCost"))) : null;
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

            // 4,7 gives 4 and 7; an empty string gives an empty list, which MAPPEDCOMPUTER keeps
            // distinct from null.
            String[] computerID = selectedComputerListID.split(",");
            for (String aComputerID : computerID) {
                selectedComputerIDList.add(Long.parseLong(aComputerID));
            }
        }

        Integer purchasedCopies = null;
        if (purchasedCopiesStr != null) {
            purchasedCopies = Integer.parseInt(purchasedCopiesStr);
        }
        // Each entry holds the uploaded file's name as key and its path as value, or null when the
        // request carries no file for that slot.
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

        // For an add the times start at 0. For an update they start null and become 0 below when
        // the date is missing or unparsable.
        if (isAddLicense) {
            purchasedTime = 0L;
            expiryTime = 0L;
        }

        if (purchasedDate != null) {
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
        // Null only when selectedComputerList was absent, which callers treat as no scope check.
        licenseInfoHash.put("MAPPEDCOMPUTER", selectedComputerListID != null ? selectedComputerIDList : null);
        
        return licenseInfoHash;
    }

    /**
     * Resolves a file reference holding fileID under the request key into the name and path of the
     * module's stored upload; a missing or empty reference gives null.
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

    /**
     * Wraps the given file in a FileStreamingOutput for the response body.
     */
    @Override
    public FileStreamingOutput getFileStreamingOutput(File file) throws DCAPIException {
        return new FileStreamingOutput(file);
    }

    /**
     * Same wrapper, built from a path string instead of a File.
     */
    @Override

    public FileStreamingOutput getFileStreamingOutput(String filePath) throws DCAPIException {
        return new FileStreamingOutput(filePath);
    }

    /**
     * Returns the name and path of a stored license, invoice or purchase order file. No license
     * row for that file type gives BAD_REQUEST. An unknown type, a path of -- or a blank path
     * gives NOT_FOUND. A path whose file is missing from storage returns null.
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

            // -- is the placeholder that deleteLicenseFiles writes into the path after removing a
            // file.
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

    /**
     * Reads license rows with their details for a software or, when licenseDetailsID is given, for
     * that detail only, because the ID criteria replaces the software criteria rather than adding
     * to it. Rows are sorted by detail ID descending, and any failure is wrapped in SyMException
     * 1001.
     */
    public DataObject getLicenseDOForAllFiles(Long softwareID, Long licenseDetailsID)
            throws SyMException {
        try {
        Criteria crit = new Criteria(Column.getColumn("InvLicenseToSWRel", "MANAGED_SW_ID"), softwareID, 0);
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

    /**
     * Same query as getLicenseDOForAllFiles plus a file-name condition chosen by fileType, with
     * the license file name as the fallback for unknown types.
     */
    private DataObject getLicenseDOForFiles(Long softwareID, Long licenseDetailsID, String fileType)
            throws SyMException {
        try {
            Criteria crit = new Criteria(Column.getColumn("InvLicenseToSWRel", "MANAGED_SW_ID"), softwareID, 0);
            if (licenseDetailsID != null) {
                crit = new Criteria(Column.getColumn("InvSWLicenseDetails", "LICENSE_DETAILS_ID"), licenseDetailsID, 0);
            }
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvSWLicense"));
            query.addJoin(new Join("InvSWLicense", "InvLicenseToSWRel", new String[]{"LICENSE_ID"}, new String[]{"LICENSE_ID"}, 2));
            query.addJoin(new Join("InvLicenseToSWRel", "InvSWLicenseDetails", new String[]{"LICENSE_ID"}, new String[]{"LICENSE_ID"}, 2));
            query.addSelectColumn(Column.getColumn(null, "*"));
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
     * Removes the temporary upload entries for invoice, license and purchase order once their
     * content has been saved; references absent from the request are skipped.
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
     * Reads fileID from the reference map as a Long, or returns null when the reference is missing
     * or empty.
     */
    private Long getEMSAPIFileIdFromDetailsMap(Map detailsMap,String paramName){
        Map<String, Object> emsFilesResponse = (Map) detailsMap.get(paramName);
        if(emsFilesResponse!=null && !emsFilesResponse.isEmpty()){
            return  Long.parseLong(emsFilesResponse.get("fileID").toString());
        }
        return null;
    }

    /**
     * Deletes one stored license file (license, invoice or purchaseOrderCopy) and resets its name,
     * canonical path and path columns to --. A placeholder path gives NOT_FOUND and a failed
     * deletion INTERNAL_SERVER_ERROR; otherwise the row is saved and true is returned.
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
                if (licensePath != null && licensePath.equalsIgnoreCase("--")) {
                    throw new DCAPIException(Response.Status.NOT_FOUND, DCAPIErrorCodes.RESOURCE_NOT_AVAILABLE, "dc.rest.api_customField_not_found", new String[0]);
                }
                if (!ApiFactoryProvider.getFileAccessAPI().deleteFile(licensePath)) {
                    throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
                }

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
            // The row is written back even when fileType matched none of the branches.
            dataObject.updateRow(licenseRow);
            SyMUtil.getPersistence().update(dataObject);

            return true;

        }catch (DCAPIException e) {
            throw e;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while fetching license details", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }

    /**
     * Returns a rule's usage count and hours from its report details, 0 when absent.
     */
    @Override
    public Hashtable getRuleUsageDetails(Long ruleID) throws DCAPIException{
        Hashtable ruleUsage = new Hashtable();
        Hashtable defTabDetails = InvSWMeteringUtil.getInstance().getRulesDetails(ruleID, "report");
        ruleUsage.put("usageCount", defTabDetails.getOrDefault("TOTAL_RUN_COUNT", "0"));
        ruleUsage.put("usageTimeHrs", defTabDetails.getOrDefault("TOTAL_RUN_TIME", "0"));
        return ruleUsage;
    }

    /**
     * Lists distinct software names and versions the caller may see, filtered by name and paged.
     * Empty and short filters use comparator 10 and longer ones comparator 12; when a short filter
     * finds nothing, the query is retried with 12. MSP setups also restrict to the given
     * customers. Admins join InvSWSummary, technicians InvTechSWSummary for their ID. Errors are
     * logged and give an empty list.
     */
    @Override
    public List<Hashtable> getSoftwareNames(String filterChar, Long technicianID, Integer offset, Integer limit, List customerIdList) {
        filterChar = filterChar == null ? "" : filterChar;
        offset = offset == null ? -1 : offset;
        limit = limit == null ? 30 : limit;
        List swList = new ArrayList<>();
        String sourceMethod = "getSoftwareNames";
        boolean isAdmin = DMUserHandler.isUserManagingAllComputers(technicianID);
		boolean isMSP = CustomerInfoUtil.getInstance().isMSP();

        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvSW"));
            query.addJoin(new Join("InvSW", "InvManagedSW", new String[] { "SOFTWARE_ID" }, new String[] { "MANAGED_SW_ID" }, 2));
            query.addSelectColumn(Column.getColumn("InvSW", "DISPLAY_NAME"));
            query.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_VERSION"));
            query.addSortColumn(new SortColumn("InvSW", "DISPLAY_NAME", true));
            Criteria criteria;

            if ("".equals(filterChar)) {
                criteria = new Criteria(Column.getColumn("InvSW", "DISPLAY_NAME"), filterChar, 10, false);
            }  else if (filterChar.length() < 3) {
                criteria = new Criteria(Column.getColumn("InvSW", "DISPLAY_NAME"), filterChar, 10, false);
            }  else {
                criteria = new Criteria(Column.getColumn("InvSW", "DISPLAY_NAME"), filterChar, 12, false);
            }
            
            if (isMSP) {
				// customerIdList is passed as an array with comparator 8 on the software's
				// CUSTOMER_ID.
				criteria = criteria.and(new Criteria(Column.getColumn("InvSW", "CUSTOMER_ID"), customerIdList.toArray(), 8));
			}


            if (offset != -1) {
                query.setRange(new Range(offset, limit));
            }
            if (isAdmin == true) {
                query.addJoin(new Join("InvSW", "InvSWSummary", new String[] { "SOFTWARE_ID" }, new String[] { "SOFTWARE_ID" }, 2));
            } else if (technicianID != null) {
                // The technician join carries its own criteria, matching software IDs and the
                // TECH_ID, so only software in that technician's summary remains.
                Criteria joinCriteria = new Criteria(Column.getColumn("InvSW", "SOFTWARE_ID"), Column.getColumn("InvTechSWSummary", "SOFTWARE_ID"), 0)
                        .and(new Criteria(Column.getColumn("InvTechSWSummary", "TECH_ID"), technicianID, 0));
                query.addJoin(new Join("InvSW", "InvTechSWSummary", joinCriteria, 2));
            }

            query.setCriteria(criteria);
            query.setDistinct(true);
            swList = executeDistinctQuery(query);

            // A filter such as ad that returns nothing with comparator 10 is run again with
            // comparator 12; filters of three or more characters are not retried.
            if (swList.size() == 0 && filterChar.length() < 3) {
                criteria = new Criteria(Column.getColumn("InvSW", "DISPLAY_NAME"), filterChar, 12, false);
                if (isMSP) {
					criteria = criteria.and(new Criteria(Column.getColumn("InvSW", "CUSTOMER_ID"), customerIdList, 8, false));
				}
                query.setCriteria(criteria);
                query.setDistinct(true);
                swList = executeDistinctQuery(query);
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while getting softwares", ex);

        }
        return swList;
    }

    /**
     * Runs the query and maps each row, read by column name, to softwareName, softwareVersion and
     * a display name such as Editor(2.1). The connection is closed in finally, and the dataset
     * after the loop.
     */
    public List<Hashtable> executeDistinctQuery(SelectQuery query) throws QueryConstructionException, SQLException {
        List swList = new ArrayList<>();
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        try {
            conn = relapi.getConnection();
            ds = relapi.executeQuery(query, conn);
            while (ds.next()) {
                String swName = (String) ds.getValue("DISPLAY_NAME");
                String version = (String) ds.getValue("SOFTWARE_VERSION");
                String swDisplayName = swName + "(" + version + ")";
                Hashtable swHash = new Hashtable();
                swHash.put("softwareName",swName);
                swHash.put("softwareDisplayName",swDisplayName);
                swHash.put("softwareVersion",version);
                swList.add(swHash);
            }
            ds.close();
        } catch (Exception ex2) {
            throw ex2;
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
        return swList;
    }

    /**
     * Checks the software's scope when one is given, then returns the managed domains with an
     * isInstalled flag; failures become INTERNAL_SERVER_ERROR.
     */
    @Override
    public List<Map<String, Object>> getAvailableDomains(Long softwareID, Long licenseID, Long techID) throws DCAPIException {
		if(softwareID != null){
			if(!new InvSWUtils().checkIfSoftwareManaged(softwareID,techID)) {
				throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.USER_AUTH_FAILED, "Software is not under the scope of the user", new String[]{});
			}
		}
        List<Map<String, Object>> domainList = new ArrayList<>();
        try {
            domainList = getDomainDetails(softwareID, licenseID, techID);
        } catch (Exception ex) {
            logger.log(Level.WARNING,"Exception occurred in getAvailableDomains...",ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[]{});
        }
        return domainList;
    }

    /**
     * Finds the domains of managed computers in scope, excluding computers already associated, and
     * loads those domains. When a software is given, it marks which of them have that software
     * installed. Errors are logged and give the entries built so far.
     */
    private List<Map<String, Object>> getDomainDetails(Long softwareID, Long licenseID, Long techID) {
        List<Map<String,Object>> domainDetails = new ArrayList<>();
        try {
            InvSWLicenseUtil licenseUtil = new InvSWLicenseUtil();
            List managedDomainNames;
            Criteria existingComputerCriteria = null;
            SelectQuery existingComputerQuery = licenseUtil.getExisitingComputers(softwareID, techID, licenseID);
            if (existingComputerQuery != null) {
                Column derivedColumn = new DerivedColumn("RESOURCE_ID", existingComputerQuery);
                // Computers returned by the existing-computers query feed a derived-column
                // condition on RESOURCE_ID, applied to both domain queries below.
                existingComputerCriteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), derivedColumn, 9);
            }
            SelectQuery managedDomainQuery = getBaseQueryForManagedDomains(existingComputerCriteria);
            managedDomainNames = getDomainNameList(managedDomainQuery);
            Criteria domainCriteria = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), managedDomainNames.toArray(), 8, Boolean.FALSE.booleanValue());
            List managedDomainProps = SoMHandler.getInstance().getAllManagedDomains(domainCriteria);
            List domainNames = new ArrayList();
            if (softwareID != null) {
                SelectQuery query = getBaseQueryForManagedDomains(existingComputerCriteria);
                query.addJoin(new Join("ManagedComputer", "InvSWInstalled", new String[]{"RESOURCE_ID"}, new String[]{"COMPUTER_ID"}, 2));
                query.addJoin(new Join("InvSWInstalled", "InvSW", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 2));
                query.addJoin(new Join("InvSW", "InvManagedSW", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 2));
                Criteria criteria = query.getCriteria();
                Criteria swCriteria = new Criteria(Column.getColumn("InvManagedSW", "MANAGED_SW_ID"), softwareID, 0);
                criteria = criteria.and(swCriteria);
                query.setCriteria(criteria);
                domainNames = getDomainNameList(query);
            }
            for (int i=0; i<managedDomainProps.size(); i++) {
                Properties domainProps = (Properties) managedDomainProps.get(i);
                Map<String,Object> domainMap = new HashMap<String,Object>();
                Long domainID = Long.parseLong(domainProps.get("RESOURCE_ID").toString());
                String domainName = domainProps.get("DOMAIN_NETBIOS_NAME").toString();
                domainMap.put("domainID",domainID);
                domainMap.put("domainName",domainName);
                // isInstalled is true when the domain name appears among the domains where the
                // managed software is installed; the comparison is exact, case included.
                domainMap.put("isInstalled",domainNames.contains(domainName));
                domainDetails.add(domainMap);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING,"Exception occurred in getDomainDetails while fetching domain details",ex);
        }
        return domainDetails;
    }

    /**
     * Selects the distinct domain names of managed computers with status 61 in the technician's
     * scope, optionally narrowed by the given condition.
     */
    public SelectQuery getBaseQueryForManagedDomains(Criteria existingComputerCriteria) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
        query.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        query.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
        Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0);
        if (existingComputerCriteria != null) {
            criteria = criteria.and(existingComputerCriteria);
        }
        query.setCriteria(criteria);
        query = InvDBUtil.setTechnicianScope(query);
        query.setDistinct(true);
        return query;
    }

    public List getDomainNameList(SelectQuery query) {
        List domainNames = new ArrayList();
        logger.log(Level.INFO,"Fetching List of Domain Names");
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        // try-with-resources closes the dataset and then the connection; failures are logged and
        // the names read so far are returned.
        try( Connection conn = relationalAPI.getConnection(); DataSet ds = relationalAPI.executeQuery(query, conn)) {
            while(ds.next()) {
                String domainName = (String) ds.getValue(1);
                domainNames.add(domainName);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING,"Exception occurred while fetching List of Domain Names", ex);
        }
        return domainNames;
    }

    /**
     * Reads an uploaded CSV of domain and computer names for license association. It checks the
     * file name, validates the headers, then normalizes the rows and groups them by domain with
     * duplicates counted. InvSWLicenseUtil then fills importResponse. The upload is deleted in
     * finally when its path exists.
     */
    @Override
    public Map importComputersForAssociation(Map csvFileDetails, Long techID, Long customerID)
            throws DCAPIException {
        Long fileID = Long.parseLong(csvFileDetails.get("fileID").toString());
        FileAccess fileAccess = new FileAccess();
        FileAccessAPI fileAccessAPI = ApiFactory.getFileAccessAPI();
        String csvFilePath = null;
        try {
            csvFilePath = fileAccess.getFilePath(fileID, customerID, "Inv_csv");
        } catch (APIException e) {
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_SERVER_ERROR,
                    "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
        Map importResponse = new HashMap();
        String csvFileName = null;
        try {
            csvFileName = fileAccess.getFileName(fileID, customerID, "Inv_csv");
        } catch (APIException e) {
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_SERVER_ERROR,
                    "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
        // A file name flagged by FileUploadUtil stops the import before the file is opened.
        if (FileUploadUtil.hasVulnerabilityInFileName(csvFileName)) {
            logger.log(Level.INFO, "Managed License CSV Import for Computer Association terminated due to Vulnerability in file name");
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INTERNAL_SERVER_ERROR, "Invalid File Name", new String[0]);
        }
        logger.log(Level.INFO, "Managed License CSV Import for Computer Association initiated");
        try (InputStream fileInputStream = fileAccessAPI.getInputStream(csvFilePath);
             BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream))) {
            String[] headers;
            String domainHeader = null;
            String computerHeader = null;
            StringBuffer invalidHeadersBuffer = new StringBuffer();
            UEMSCSVReader csvReader = new UEMSCSVReader(bufferedReader);
            headers = csvReader.getHeaders();

            // Domain Name or Domain, and Computer Name, are recognized in any case; every other
            // header is collected for the error message.
            if (headers != null && headers.length > 0) {
                for (String header : headers) {
                    if (header.equalsIgnoreCase("Domain Name") || header.equalsIgnoreCase("Domain")) {
                        domainHeader = header;
                    } else if (header.equalsIgnoreCase("Computer Name")) {
                        computerHeader = header;
                    } else {
                        invalidHeadersBuffer.append(header).append(",");
                    }
                }
            } else {
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.BLANK_CSV,
                        "dc.rest.api_blank_csv", new String[0]);
            }

            // Both headers are required, and the error message lists the unrecognized headers,
            // such as Host,Site.
            if (domainHeader == null || computerHeader == null) {
                // Drop the trailing comma, if any invalid headers were collected
                String invalidHeaders = invalidHeadersBuffer.length() > 0
                        ? invalidHeadersBuffer.substring(0, invalidHeadersBuffer.length() - 1) : "";
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.IMPORT_HEADER_MISSING,
                        "dc.inv.license.import_not_allowed", new String[]{invalidHeaders});
            }

            Map<String, Integer> duplicateCounterMap = new HashMap<String, Integer>();
            Map<String, List<String>> domainAndResourcesMap = new HashMap<String, List<String>>();

            while (csvReader.readNextWithHeader()) {
                // Values are trimmed and lower-cased before grouping, so PC1 and pc1 count as the
                // same computer.
                String domainName = csvReader.get(domainHeader).trim().toLowerCase();
                String resourceName = csvReader.get(computerHeader).trim().toLowerCase();

                // Rows with both fields empty are skipped; a row with only one empty field is
                // still grouped, possibly under an empty domain.
                if (StringUtils.isEmpty(domainName) && StringUtils.isEmpty(resourceName)) {
                    continue;
                }

                // The emptiness test above uses the values before sanitizing.
                domainName = SanitizerUtil.getInstance().sanitizeValue(domainName);
				resourceName = SanitizerUtil.getInstance().sanitizeValue(resourceName);

                List<String> resourceList = domainAndResourcesMap.get(domainName);
                if (resourceList == null) {
                    resourceList = new ArrayList<String>();
                    domainAndResourcesMap.put(domainName, resourceList);
                }

                // A repeated computer raises its domain's duplicate count instead of being listed
                // again, so corp with pc1 twice gives corp to 1.
                if (!resourceList.contains(resourceName)) {
                    resourceList.add(resourceName);
                } else {
                    int count = duplicateCounterMap.getOrDefault(domainName, 0);
                    count++;
                    duplicateCounterMap.put(domainName, count);
                }
            }

            // A file whose rows were all skipped, or that has no rows, gives the empty-import
            // error.
            if (domainAndResourcesMap.size() == 0) {
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.BLANK_CSV,
                        "dc.inv.license.import_empty", new String[0]);
            }
            logger.log(Level.INFO, "Managed License CSV Import (Computer Association) Summary data --> {0}", domainAndResourcesMap);
            InvSWLicenseUtil licenseUtil = new InvSWLicenseUtil();
            licenseUtil.processDomainAndResourceDetails(domainAndResourcesMap, duplicateCounterMap, importResponse);
            logger.log(Level.INFO, "Managed License CSV Import (Computer Association) outputResponse --> {0}", importResponse);

        } catch (Exception e) {
            if (e instanceof DCAPIException) {
                throw (DCAPIException) e;
            }
            logger.log(Level.SEVERE, "Caught exception in importComputersForAssociation", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
                    "dc.rest.api_internal_error", new String[0]);
        } finally {
            // The upload is removed whether the import succeeded or failed; a deletion error
            // replaces the result with an internal error.
            if (csvFilePath != null && fileAccessAPI.isFileExists(csvFilePath)) {
                try {
                    fileAccess.deleteFileFromTableAndLocation(fileID, customerID, "Inv_csv");
                } catch (Exception e) {
                    throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
                            "dc.rest.api_internal_error", new String[0]);
                }
            }
        }

        return importResponse;
    }
}
