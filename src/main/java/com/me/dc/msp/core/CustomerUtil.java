/*
 * Manages customer data for a multi-customer deployment: it reads customers and their user
 * mappings, checks and stores per-customer computer and mobile device limits against the license,
 * builds logo paths, and imports customers in bulk from CSV. The CSV import drives most of the
 * other methods. Each row is checked by validateCustomerRecords (field rules plus the allocation
 * checks), then the customer is added or updated, its users are remapped through
 * removeAssociatedUsers and addCustomerToUsersMapping, listeners are told which users changed, and
 * the limits and company name are saved. These steps share progress and counts through per-user
 * CUSTOMER_IMPORT_* parameters, which the import reads back in its finally block to log a summary.
 * The three is...LimitExceeded methods add up existing allocations for comparison with a proposed
 * license count; for a customer whose limit is zero they count its managed items instead.
 */
package com.me.dc.msp.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.common.CSVImportUtil;
import com.adventnet.sym.server.util.AgentSettingsUtil;
import com.adventnet.sym.server.util.SecurityUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.integration.mdm.MDMDeviceManagementUtil;
import com.me.dc.msp.core.billing.ServicePlanManagementHandler;
import com.me.dc.msp.utils.DCAPICustomerConstants.AllocationStatus;
import com.me.dc.rebrand.core.RebrandDAOUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.server.license.DCLicenseImplMSP;
import com.me.dc.som.core.SoMCSVImportCoreUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.authentication.UserEvent;
import com.me.devicemanagement.framework.server.authentication.UserListenerHandler;
import com.me.devicemanagement.framework.server.certificate.CertificateConstants;
import com.me.devicemanagement.framework.server.csv.UEMSCSVReader;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.start.util.CertificateGenerator;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.ems.framework.common.core.utils.CustomerUtilInterface;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * The class has no instance fields; the static logger is its only field. Results therefore depend
 * only on the arguments, the database, the license, the per-user parameters and the thread-local
 * customer filter flag that several methods switch while they run.
 */
public class CustomerUtil extends SoMCustomerUtil implements CustomerUtilInterface {

    /**
     * All messages go to the shared "CustomerLogger" logger. Several methods log an exception at
     * SEVERE and then rethrow it, so one failure can appear both here and wherever the caller logs
     * it.
     */
    private static Logger logger = Logger.getLogger("CustomerLogger");

    public DataObject getAllCustomerDetailsForUser(final Long userID, final Boolean getAllDetails) throws DataAccessException {
        final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomerInfo"));
        selectQuery.addJoin(new Join("CustomerInfo", "LoginUserCustomerMapping", new String[] { "CUSTOMER_ID" }, new String[] { "CUSTOMER_ID" }, 2));
        if(getAllDetails) {
            selectQuery.addJoin(new Join("CustomerInfo", "CustomerAddress", new String[] { "CUSTOMER_ID" }, new String[] { "CUSTOMER_ID" }, 1));
        }
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        // Only customers mapped to this user ID are returned, sorted by CUSTOMER_NAME ascending
        // (the true passed to SortColumn). removeAssociatedUsers counts these CustomerInfo rows to
        // decide whether a user would be left with no customer.
        final Criteria criteria = new Criteria(Column.getColumn("LoginUserCustomerMapping", "DC_USER_ID"), userID, 0);
        selectQuery.setCriteria(criteria);
        final Column customerNameCol = Column.getColumn("CustomerInfo", "CUSTOMER_NAME");
        final SortColumn sortedCustomerName = new SortColumn(customerNameCol, true);
        selectQuery.addSortColumn(sortedCustomerName);
        DataObject dataObject = null;
        try {
            // The thread's customer filter flag is set to "true" for this read and its previous
            // value is put back afterwards, so the read leaves the caller's setting unchanged
            // whether it succeeds or throws.
            final String skipCustomerFilter = CustomerInfoThreadLocal.getSkipCustomerFilter();
            CustomerInfoThreadLocal.setSkipCustomerFilter("true");
            try {
                dataObject = SyMUtil.getPersistence().get(selectQuery);
            }
            finally {
                CustomerInfoThreadLocal.setSkipCustomerFilter(skipCustomerFilter);
            }
        }
        catch (final DataAccessException ex) {
            // The failure is logged and the same DataAccessException is rethrown, so callers still
            // see the original exception type.
            CustomerUtil.logger.log(Level.SEVERE, "Exception while retrieving customerDetails for User: {0} {1}", new Object[] { userID, ex.getStackTrace() });
            throw ex;
        }
        return dataObject;
    }

    /**
     * Unlike getAllCustomerDetailsForUser, this read leaves the thread-local skip flag exactly as
     * the caller set it. Any exception is logged with the customer ID and rethrown unchanged.
     */
    public DataObject getCustomerDetails(final Long customerID) throws DataAccessException {
        final Criteria customerCriteria = new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_ID"), customerID, 0);
        DataObject customerData;
        try {
            customerData = DataAccess.get("CustomerInfo", customerCriteria);
        }
        catch (final Exception e) {
            CustomerUtil.logger.log(Level.SEVERE, "Exception while retrieving the customer details of customer {0} {1}", new Object[] { customerID, e.getStackTrace() });
            throw e;
        }
        return customerData;
    }

    /**
     * Inserts or updates the single ComputerLimitToCustomerMapping row for a customer.
     * customerDetails must hold "customerID" and "computerLimit" values whose toString parses as a
     * long and an int. For example, {customerID: 12, computerLimit: "40"} sets NO_OF_COMPUTERS to
     * 40 for customer 12 and adds the row if none exists. A missing key or a non-numeric value
     * throws before anything is written. importCustomerFromCSV passes its Properties object here
     * after putting these two keys into it.
     */
    public void updateComputerAllocation(final Map customerDetails) throws DataAccessException {
        CustomerUtil.logger.log(Level.INFO, "Inside update computer allocation method.");
        try {
            final Long customerID = Long.parseLong(customerDetails.get("customerID").toString());
            final int computerLimit = Integer.parseInt(customerDetails.get("computerLimit").toString());
            final Criteria criteria = new Criteria(Column.getColumn("ComputerLimitToCustomerMapping", "CUSTOMER_ID"), customerID, 0, false);
            // getRow returns the customer's mapping row, or null when the customer has none yet;
            // that result chooses between adding and updating below.
            final DataObject cmInfoDO = SyMUtil.getPersistence().get("ComputerLimitToCustomerMapping", criteria);
            Row cmInfoRow = cmInfoDO.getRow("ComputerLimitToCustomerMapping");
            if (cmInfoRow == null) {
                cmInfoRow = new Row("ComputerLimitToCustomerMapping");
                cmInfoRow.set("CUSTOMER_ID", customerID);
                cmInfoRow.set("NO_OF_COMPUTERS", computerLimit);
                cmInfoDO.addRow(cmInfoRow);
            } else {
                cmInfoRow.set("NO_OF_COMPUTERS", computerLimit);
                cmInfoDO.updateRow(cmInfoRow);
            }
            // One persistence update writes whichever row was added or modified.
            SyMUtil.getPersistence().update(cmInfoDO);
            CustomerUtil.logger.log(Level.INFO, "Computer allocation limit added/updated for customer {0}", new Object[] { customerDetails.get("customerID").toString() });
        }
        catch (final Exception e) {
            CustomerUtil.logger.log(Level.SEVERE, "Exception occurred while update computer limit.", e);
            throw e;
        }
    }

    /**
     * Decides whether computerCount computers can be allotted to a customer. The amount already
     * allotted comes from DCLicenseImplMSP: for an update it excludes this customer, for a new
     * customer it is the grand total. Example: license 100, others hold 60, request 50 gives 100 -
     * 60 = 40 < 50, so the result is INVALID. A count of 0 skips both tests and returns OK.
     * INVALID is tested first, so it takes precedence over LESS_THAN_MANAGED.
     */
    public AllocationStatus checkComputerAllocation(final Long customerID, final int computerCount, final boolean isUpdate) throws Exception {
        final String totalLicenseComputerCount = LicenseProvider.getInstance().getNoOfWorkstationEndpointLicense();
        final DCLicenseImplMSP dcLicenseImplMSP = new DCLicenseImplMSP();
        int alreadyAllocatedCount = 0;
        int alreadyManagedCount = 0;
        // Only updates load the managed count. For a new customer alreadyManagedCount stays 0, so
        // LESS_THAN_MANAGED cannot be returned.
        if (isUpdate) {
            alreadyAllocatedCount = dcLicenseImplMSP.getNoOfComputersAllocatedExcludingCustomer(customerID);
            alreadyManagedCount = this.getManagedComputerCount(customerID);
        } else {
            alreadyAllocatedCount = dcLicenseImplMSP.getTotalComputersAllocated();
        }
        // Evaluation licenses and an "unlimited" license string skip the license test. The
        // "unlimited" test must run before parseInt, which would throw on that text.
        if (!LicenseProvider.getGeneralLicenseAPI().isEvaluationLicense() && computerCount != 0 && !"unlimited".equalsIgnoreCase(totalLicenseComputerCount)) {
            final int totalComputerCount = Integer.parseInt(totalLicenseComputerCount);
            if (totalComputerCount - alreadyAllocatedCount < computerCount) {
                return AllocationStatus.INVALID;
            }
        }
        // Example for an update: a limit of 10 while 14 computers are already managed gives
        // LESS_THAN_MANAGED.
        if (computerCount != 0 && computerCount < alreadyManagedCount) {
            return AllocationStatus.LESS_THAN_MANAGED;
        }
        return AllocationStatus.OK;
    }

    public int getOtherAllocatedComputerCount(final Long customerID) throws Exception {
        return new DCLicenseImplMSP().getNoOfComputersAllocatedExcludingCustomer(customerID);
    }

    /**
     * Evaluation licenses report 0. Otherwise the license string is parsed directly, so a
     * non-numeric value such as "unlimited" throws NumberFormatException.
     */
    public int getLicenseEndpointCount() {
        if (LicenseProvider.getGeneralLicenseAPI().isEvaluationLicense()) {
            return 0;
        }
        return Integer.parseInt(LicenseProvider.getInstance().getNoOfWorkstationEndpointLicense());
    }

    /**
     * ofNullable turns a null customerID into an empty Optional, the same value
     * checkDeviceAllocation passes for a new customer.
     */
    public int getOtherAllocatedDeviceCount(final Long customerID) {
        return DCApiFactoryProvider.getMSPMDMUtilAPI().getTotalAllocatedDeviceCount(Optional.ofNullable(customerID));
    }

    /**
     * Mobile device counterpart of checkComputerAllocation. The allotted count comes from the MDM
     * util, which gets the customer's ID for an update and an empty Optional for a new customer;
     * the managed count comes from getManagedDeviceCount(customerID). The license size is read
     * from the same getNoOfWorkstationEndpointLicense string used for computers. Example: license
     * 200, 150 allotted, request 60 gives 200 - 150 = 50 < 60, so INVALID; a request of 0 returns
     * OK.
     */
    public AllocationStatus checkDeviceAllocation(final Long customerID, final int deviceCount, final boolean isUpdate) throws Exception {
        final String totalLicenseCount = LicenseProvider.getInstance().getNoOfWorkstationEndpointLicense();
        final MDMDeviceManagementUtil mspMDMUtilAPI = DCApiFactoryProvider.getMSPMDMUtilAPI();
        int alreadyAllocatedCount = 0;
        int alreadyManagedCount = 0;
        if (isUpdate) {
            alreadyAllocatedCount = mspMDMUtilAPI.getTotalAllocatedDeviceCount(Optional.of(customerID));
            alreadyManagedCount = this.getManagedDeviceCount(customerID);
        } else {
            alreadyAllocatedCount = mspMDMUtilAPI.getTotalAllocatedDeviceCount(Optional.empty());
        }
        if (!LicenseProvider.getGeneralLicenseAPI().isEvaluationLicense() && deviceCount != 0 && !"unlimited".equalsIgnoreCase(totalLicenseCount)) {
            final int totalDeviceCount = Integer.parseInt(totalLicenseCount);
            if (totalDeviceCount - alreadyAllocatedCount < deviceCount) {
                return AllocationStatus.INVALID;
            }
        }
        if (deviceCount != 0 && deviceCount < alreadyManagedCount) {
            return AllocationStatus.LESS_THAN_MANAGED;
        }
        return AllocationStatus.OK;
    }

    /**
     * Checks a combined endpoint budget: allotted devices plus allotted computers (split into
     * update and new cases as in the other two checks) plus otherCount. Example: license 500,
     * devices 100, computers 200 and otherCount 50 give 350 in use; a request of 200 fails because
     * 500 - 350 = 150 < 200. This method never returns LESS_THAN_MANAGED.
     */
    public AllocationStatus checkEndpointAllocation(final Long customerID, final int endpointCount, final int otherCount, final boolean isUpdate) throws Exception {
        final String totalLicenseCount = LicenseProvider.getInstance().getNoOfWorkstationEndpointLicense();
        final MDMDeviceManagementUtil mspMDMUtilAPI = DCApiFactoryProvider.getMSPMDMUtilAPI();
        final DCLicenseImplMSP dcLicenseImplMSP = new DCLicenseImplMSP();
        int alreadyAllocatedCount = 0;
        if (isUpdate) {
            alreadyAllocatedCount = mspMDMUtilAPI.getTotalAllocatedDeviceCount(Optional.of(customerID));
            alreadyAllocatedCount += dcLicenseImplMSP.getNoOfComputersAllocatedExcludingCustomer(customerID);
        } else {
            alreadyAllocatedCount = mspMDMUtilAPI.getTotalAllocatedDeviceCount(Optional.empty());
            alreadyAllocatedCount += dcLicenseImplMSP.getTotalComputersAllocated();
        }
        // otherCount is added after the branch, so it counts for both new and existing customers.
        // validateCustomerRecords passes the managed device count when checking computers and the
        // computer limit when checking devices.
        alreadyAllocatedCount += otherCount;
        if (!LicenseProvider.getGeneralLicenseAPI().isEvaluationLicense() && endpointCount != 0 && !"unlimited".equalsIgnoreCase(totalLicenseCount)) {
            final int totalEndpointCount = Integer.parseInt(totalLicenseCount);
            if (totalEndpointCount - alreadyAllocatedCount < endpointCount) {
                return AllocationStatus.INVALID;
            }
        }
        return AllocationStatus.OK;
    }

    /**
     * Sums the per-customer map from getManagedDeviceCount(); an empty map gives 0. Only the
     * exception message reaches the log, as a parameter, before the exception is rethrown.
     */
    public int getAllManagedDeviceCount() throws QueryConstructionException, SQLException {
        try {
            final Map<Long, Integer> deviceCount = this.getManagedDeviceCount();
            return deviceCount.values().stream().mapToInt(Integer::intValue).sum();
        } catch (final QueryConstructionException | SQLException e) {
            CustomerUtil.logger.log(Level.SEVERE, "Exception occurred while getting all managed device count.", e.getMessage());
            throw e;
        }
    }

    public Map<Long, Integer> getManagedDeviceCount() throws QueryConstructionException, SQLException {
        // Both this map and the per-customer count below use a Resource criteria on RESOURCE_TYPE
        // 120. Here null is passed as the customer, while the overload passes a customer ID.
        final Criteria mobileCriteria = new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), (Object) 120, 0);
        final Map<Long, Integer> managedDeviceCount = DCApiFactoryProvider.getMSPMDMUtilAPI().getManagedItemCount(null, mobileCriteria);
        // A null result becomes an empty map, so the is...LimitExceeded methods can call isEmpty
        // and containsKey on it without a null check.
        if (managedDeviceCount != null) {
            return managedDeviceCount;
        }
        return new HashMap<Long, Integer>();
    }

    /**
     * The customer IDs are the keys of the managed-computers count map, in that map's iteration
     * order. Any exception is logged at WARNING and swallowed, so a failure returns an empty list,
     * just as having no customers does.
     */
    public List<Long> getValidCustomerList() throws Exception {
        final List<Long> customerIdList = new ArrayList<Long>();
        try {
            final Map<Long, Long> managedItemCustomerMapping = CustomerInfoUtil.getInstance().getManagedComputersCount();
            if (managedItemCustomerMapping != null && !managedItemCustomerMapping.isEmpty()) {
                final Set<Long> keys = managedItemCustomerMapping.keySet();
                customerIdList.addAll(keys);
            }
        }
        catch (final Exception e) {
            CustomerUtil.logger.log(Level.WARNING, " Exception while fetching valid customerList ", e);
        }
        return customerIdList;
    }

    /**
     * Returns 0 when the map is null or lacks the customer, so an unknown or new customer ID, such
     * as -1, counts as 0. The value passes through toString and parseInt and comes out numerically
     * unchanged.
     */
    public int getManagedDeviceCount(final Long customerID) throws QueryConstructionException, SQLException {
        final Criteria mobileCriteria = new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), (Object) 120, 0);
        final Map<Long, Integer> managedItemCount = DCApiFactoryProvider.getMSPMDMUtilAPI().getManagedItemCount(customerID, mobileCriteria);
        if (managedItemCount != null && managedItemCount.containsKey(customerID)) {
            return Integer.parseInt(managedItemCount.get(customerID).toString());
        }
        return 0;
    }

    /**
     * Builds a web path with "/" separators. With a customer logo and ID 7 the result is
     * "/client-data/7/customer-data/logo/customer-logo.png". Otherwise it is "/images/<theme>/"
     * followed by "rebranded-logo.gif" when the IS_REBRANDED parameter parses as true, or
     * "dc-logo.gif" when it does not, e.g. "/images/blue/dc-logo.gif". The path is built with
     * File.separator and converted at the end, so it uses "/" on every platform.
     */
    public String getCustomerLogoPath(final Long customerID) throws DataAccessException {
        StringBuilder logoPath = new StringBuilder();
        final boolean isRebranded = Boolean.parseBoolean(SyMUtil.getSyMParameter("IS_REBRANDED"));
        // The null test comes first, so isCustomerLogoRebranded is never called with null, and a
        // null customer always takes the theme branch.
        final boolean isCustomerLogoEnabled = customerID != null && this.isCustomerLogoRebranded(customerID);
        if (isCustomerLogoEnabled) {
            logoPath = logoPath.append(File.separator).append("client-data").append(File.separator).append(customerID).append(File.separator).append("customer-data").append(File.separator).append("logo").append(File.separator).append("customer-logo.png");
        } else {
            logoPath = new StringBuilder().append(File.separator).append("images").append(File.separator).append(SyMUtil.getInstance().getTheme()).append(File.separator);
            if (isRebranded) {
                logoPath.append("rebranded-logo.gif");
            } else {
                logoPath.append("dc-logo.gif");
            }
        }
        return logoPath.toString().replace(File.separator, "/");
    }

    /**
     * Looks up the customer's DCRebrand row through RebrandDAOUtil. When the row exists,
     * "rebrandedAgentLogo" is a URL that the file access API builds from ICON_PATH with IS_SERVER
     * true and IS_AUTHTOKEN false. "isAgentLogoRebranded" is true only when ICON_PATH differs,
     * ignoring case, from RebrandDAOUtil.defaultAgentIconPath.
     */
    @Override
    public Map getAgentLogoDetails(final Long customerID) throws DataAccessException {
        try {
            final HashMap agentDetails = new HashMap();
            final StringBuilder agentLogoPath = new StringBuilder();
            final Criteria customerCriteria = new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_ID"), customerID, 0);
            final DataObject dataObject = new RebrandDAOUtil().getRebrandDataObject(true, customerCriteria);
            // An empty DataObject and one without a DCRebrand row both fall through to the result
            // that reports the agent logo as not rebranded.
            if (!dataObject.isEmpty()) {
                final Row row = dataObject.getRow("DCRebrand");
                if (row != null) {
                    final HashMap hm = new HashMap();
                    final Object logoPath = row.get("ICON_PATH");
                    hm.put("path", logoPath);
                    hm.put("IS_SERVER", true);
                    hm.put("IS_AUTHTOKEN", false);
                    agentDetails.put("rebrandedAgentLogo", ApiFactoryProvider.getFileAccessAPI().constructFileURL(hm));
                    final boolean isAgentLogoRebranded = !RebrandDAOUtil.defaultAgentIconPath.equalsIgnoreCase(logoPath.toString());
                    agentDetails.put("isAgentLogoRebranded", isAgentLogoRebranded);
                    return agentDetails;
                }
            }
            agentDetails.put("rebrandedAgentLogo", agentLogoPath.toString().replace(File.separator, "/"));
            agentDetails.put("isAgentLogoRebranded", false);
            return agentDetails;
        }
        catch (final DataAccessException e) {
            CustomerUtil.logger.log(Level.SEVERE, "Exception occurred while getting the agent rebrand logo path", e);
            throw e;
        }
    }

    /**
     * Maps each customer ID to its NO_OF_COMPUTERS value. With an empty Optional the criteria
     * stays null and is passed to DataAccess.get as is, so no customer condition is added here. If
     * two rows share a customer, the later one overwrites the earlier in the map. A
     * DataAccessException is logged and rethrown; a non-numeric column value throws
     * NumberFormatException.
     */
    public Map<Long, Integer> getAllottedComputerCount(final Optional<Long> customerID) throws DataAccessException {
        final Map<Long, Integer> computerAllottedForCustomer = new HashMap<Long, Integer>();
        try {
            Criteria customerCriteria = null;
            if (customerID.isPresent()) {
                customerCriteria = new Criteria(Column.getColumn("ComputerLimitToCustomerMapping", "CUSTOMER_ID"), customerID.get(), 0);
            }
            final DataObject dataObject = DataAccess.get("ComputerLimitToCustomerMapping", customerCriteria);
            if (!dataObject.isEmpty()) {
                final Iterator rows = dataObject.getRows("ComputerLimitToCustomerMapping");
                while (rows.hasNext()) {
                    final Row row = (Row) rows.next();
                    final Long customer = Long.parseLong(row.get("CUSTOMER_ID").toString());
                    final int computerAllotted = Integer.parseInt(row.get("NO_OF_COMPUTERS").toString());
                    computerAllottedForCustomer.put(customer, computerAllotted);
                }
            }
        }
        catch (final DataAccessException e) {
            CustomerUtil.logger.log(Level.SEVERE, "Exception occurred while getting the computer allotted count", e);
            throw e;
        }
        return computerAllottedForCustomer;
    }

    /**
     * Example: {4: 10, 9: 25} sums to 35, and no rows gives 0.
     */
    public int getTotalAllottedComputerCount(final Optional<Long> customerID) throws DataAccessException {
        final Map<Long, Integer> allottedComputerCount = this.getAllottedComputerCount(customerID);
        return allottedComputerCount.values().stream().mapToInt(Integer::intValue).sum();
    }

    /**
     * The MDM util's raw map is cast unchecked to Map<Long, Integer>. A null result becomes an
     * empty map, so the total below comes out as 0.
     */
    public Map<Long, Integer> getAllottedDeviceCount(final Optional<Long> customerID) throws DataAccessException {
        final Map allottedDeviceCount = DCApiFactoryProvider.getMSPMDMUtilAPI().getAllocatedDeviceCount(customerID);
        if (allottedDeviceCount != null) {
            return (Map<Long, Integer>)allottedDeviceCount;
        }
        return new HashMap<Long, Integer>();
    }

    public int getTotalAllottedDeviceCount(final Optional<Long> customerID) throws DataAccessException {
        final Map<Long, Integer> allottedDeviceCount = this.getAllottedDeviceCount(customerID);
        return allottedDeviceCount.values().stream().mapToInt(Integer::intValue).sum();
    }

    /**
     * Returns true when at least one CustomerInfo row matches nameCriteria, that is, when the name
     * is already in use. The caller builds the criteria, so it decides between exact and
     * case-insensitive matching.
     */
    public boolean isCustomerNameAvailable(final Criteria nameCriteria) throws DataAccessException {
        final SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("CustomerInfo"));
        selectQuery.addSelectColumn(Column.getColumn("CustomerInfo", "CUSTOMER_ID"));
        selectQuery.setCriteria(nameCriteria);
        final DataObject dataObject = DataAccess.get(selectQuery);
        return !dataObject.isEmpty();
    }

    /**
     * A LinkedHashMap keeps the keys in insertion order. "licenseCategory" carries
     * getLicenseVersion. Licenses with the endpoint service report only "noOfEndpoints". Other
     * licenses report "noOfSystems", plus the mobile device count and MDM edition unless the
     * product type is TOOLSADDON or CustomerInfoUtil reports PMP or RAP.
     */
    public Map<String, Object> getLicenseDetails() {
        final Map<String, Object> licenseDetails = new LinkedHashMap<String, Object>();
        final LicenseProvider licenseProvider = LicenseProvider.getInstance();
        licenseDetails.put("licenseType", licenseProvider.getLicenseType());
        licenseDetails.put("licenseCategory", licenseProvider.getLicenseVersion());
        licenseDetails.put("productType", licenseProvider.getProductType());
        licenseDetails.put("productCategory", licenseProvider.getProductCategoryString());
        if (licenseProvider.isEndpointServiceEnabled()) {
            licenseDetails.put("noOfEndpoints", licenseProvider.getNoOfWorkstationEndpointLicense());
        } else {
            licenseDetails.put("noOfSystems", licenseProvider.getNoOfWorkstationEndpointLicense());
            if (!licenseProvider.getProductType().equalsIgnoreCase("TOOLSADDON") && !CustomerInfoUtil.isPMP() && !CustomerInfoUtil.getInstance().isRAP()) {
                licenseDetails.put("noOfMobileDevices", licenseProvider.getMDMLicenseAPI().getNoOfMobileDevicesManaged());
                licenseDetails.put("mdmLicenseEdition", licenseProvider.getMDMLicenseAPI().getMDMLiceseEditionType());
            }
        }
        return licenseDetails;
    }

    /**
     * Delegates to ServicePlanManagementHandler with a CustomerPlanMapping criteria on this
     * customer ID.
     */
    public boolean isBillPlanMappedWithCustomer(final Long customerID) throws Exception {
        final Criteria criteria = new Criteria(new Column("CustomerPlanMapping", "CUSTOMER_ID"), customerID, 0);
        return new ServicePlanManagementHandler().hasPlanAssociatedToCustomer(criteria);
    }

    /**
     * Makes sure a customer has a root CA certificate and key, records them, and publishes the
     * certificate. Files are generated only when the certificate or the key is missing, so running
     * this again for the same customer reuses existing files. The server-data directory is created
     * first because generation writes into it.
     */
    protected void generateRootCertificateForCustomer(final Long customerID) throws Exception {
        CustomerUtil.logger.log(Level.INFO, "Started generating Root certificates for customer : {0} ", new Object[] { customerID });
        final String directoryToCreateRootCertificate = CertificateConstants.getCxRootCertServerDataPath(customerID, true);
        final String rootCertPath = directoryToCreateRootCertificate + File.separator + "DMRootCA.crt";
        final String rootKeyPath = directoryToCreateRootCertificate + File.separator + "DMRootCA.key";
        final String directoryToPlaceRootCertificate = CertificateConstants.getCxRootCertClientDataPath(customerID, true);
        final String rootCertPathToPlace = directoryToPlaceRootCertificate + File.separator + "DMRootCA.crt";
        final FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
        if (!fileAccessAPI.isFileExists(directoryToCreateRootCertificate)) {
            fileAccessAPI.createDirectory(directoryToCreateRootCertificate);
        }
        if (!fileAccessAPI.isFileExists(rootCertPath) || !fileAccessAPI.isFileExists(rootKeyPath)) {
            CertificateGenerator.getInstance().generateCARootCertificate(rootCertPath, rootKeyPath, "ManageEngineCA-MSP-DS", "ManageEngine");
        }
        // The database entry and the secure communication JSON are written when either file
        // exists; both depend on the files produced above.
        if (fileAccessAPI.isFileExists(rootCertPath) || fileAccessAPI.isFileExists(rootKeyPath)) {
            SecurityUtil.addRootCertificateInDatabase(rootCertPath, rootKeyPath, customerID, false);
            SecurityUtil.createSecureCommJson(customerID);
            CustomerUtil.logger.log(Level.INFO, "CustomerCreation :- Successfully created secureCommDetails.json file for the customer {0}", new Long[] { customerID });
        }
        // Only the certificate, not the key, is copied from the server-data path to the
        // client-data path; the result of copyFileWithResponse is not checked here.
        fileAccessAPI.copyFileWithResponse(rootCertPath, rootCertPathToPlace);
        CustomerUtil.logger.log(Level.INFO, "Finished generating Root certificates for customer : {0}", new Object[] { customerID });
    }

    /**
     * Deletes this customer's LoginUserCustomerMapping rows for its mapped users. userString is a
     * comma-separated list of user IDs to keep, e.g. "3,8". If it names users not yet mapped to
     * the customer and isAdmin is false, the call fails as unauthorized. A mapped user left out of
     * the list is refused if this is its only customer. Every mapped user that passes, kept or
     * not, has its mapping deleted, so callers re-add kept users afterwards, as
     * importCustomerFromCSV does through addCustomerToUsersMapping.
     */
    public void removeAssociatedUsers(final Long customerID, final Map<String, Object> response, final String userString, final boolean isAdmin) throws DCAPIException {
        CustomerUtil.logger.log(Level.INFO, "Inside remove associated users method.");
        final Map<String, Object> message = new HashMap<String, Object>();
        try {
            final ArrayList userIDsForCustomer = CustomerInfoUtil.getInstance().getUserIDsForCustomer(customerID);
            // Users are fetched with a criteria on UM_ROLE_NAME built from
            // DMUserHandler.getAdminRoles(), and only users returned by that query are considered
            // in the loop below.
            final Criteria avoidAdminCriteria = new Criteria(Column.getColumn("UMRole", "UM_ROLE_NAME"), DMUserHandler.getAdminRoles().toArray(), 9);
            final ArrayList<Hashtable> dcUsers = (ArrayList) DMUserHandler.getDCUsers(avoidAdminCriteria, Optional.empty());
            final ArrayList selectedUsers = new ArrayList();
            ArrayList<Long> userList = new ArrayList<Long>();
            if (userString != null && !userString.isEmpty()) {
                // split keeps empty fields between commas, so "3,,8" makes parseLong throw, and
                // the generic catch at the end of this method handles it.
                final String[] sUserIDs = userString.split(",");
                userList = (ArrayList<Long>) Arrays.stream(sUserIDs).map(Long::parseLong).collect(Collectors.toList());
            }
            // The copy keeps userList intact for the loop below. What remains after removeAll are
            // requested IDs not yet mapped: a keep list [3, 8] with mapped [3, 5] leaves [8].
            final ArrayList<Long> modifiedUsersList = new ArrayList<Long>(userList);
            modifiedUsersList.removeAll(userIDsForCustomer);
            if (!modifiedUsersList.isEmpty() && !isAdmin) {
                throw new DCAPIException(DCAPIErrorCodes.UAC_UNAUTHORIZED, I18N.getMsg("dc.rest.api.users.ca_add.error_message", new Object[0]), new String[0]);
            }
            for (final Hashtable user : dcUsers) {
                if (userIDsForCustomer.contains(user.get("USER_ID"))) {
                    final Long userId = (Long) user.get("USER_ID");
                    // An empty keep list treats every mapped user as removed, so each must still
                    // have another customer. The count comes from getAllCustomerDetailsForUser,
                    // and a count of 0 or 1 throws.
                    if (userList.isEmpty() || !userList.contains(userId)) {
                        final DataObject dataObject1 = this.getAllCustomerDetailsForUser(userId, false);
                        final int customerCount = DBUtil.getDOSize(dataObject1, "CustomerInfo");
                        if (customerCount <= 1) {
                            throw new DCAPIException(DCAPIErrorCodes.CUSTOMER_UPDATE_FAILED, I18N.getMsg("dc.rest.api.customer.import.remove_user.warning", new Object[] { DMUserHandler.getUserNameFromUserID(userId) }), new String[0]);
                        }
                    }
                    selectedUsers.add(userId);
                }
            }
            // The delete is limited to this customer, so the selected users keep their mappings to
            // other customers.
            final DeleteQuery deleteQuery = (DeleteQuery)new DeleteQueryImpl("LoginUserCustomerMapping");
            Criteria criteria = new Criteria(Column.getColumn("LoginUserCustomerMapping", "DC_USER_ID"), selectedUsers.toArray(), 8);
            criteria = criteria.and(new Criteria(Column.getColumn("LoginUserCustomerMapping", "CUSTOMER_ID"), customerID, 0));
            deleteQuery.setCriteria(criteria);
            SyMUtil.getPersistence().delete(deleteQuery);
        }
        catch (final DataAccessException e) {
            CustomerUtil.logger.log(Level.SEVERE, "Exception occurred while removing already added user.", e);
            message.put("errorCode", DCAPIErrorCodes.ASSOCIATE_USERS_REMOVAL_FAILED);
            message.put("errorMsg", com.me.dc.common.api.utils.I18N.getMsg("dc.rest.api.associate_user.removal.error_message", new Object[0]));
            response.put("removeUsers", message);
        }
        catch (final DCAPIException e2) {
            CustomerUtil.logger.log(Level.SEVERE, e2.getErrorMsg());
            message.put("errorCode", DCAPIErrorCodes.CUSTOMER_UPDATE_FAILED);
            message.put("errorMsg", e2.getErrorMsg());
            response.put("updateCustomer", message);
            throw new DCAPIException(e2);
        }
        catch (final Exception e) {
            CustomerUtil.logger.log(Level.SEVERE, "Exception occurred while getting the mapped users for the customer.", e);
            message.put("errorCode", DCAPIErrorCodes.GET_ASSOCIATE_USERS_FAILED);
            message.put("errorMsg", com.me.dc.common.api.utils.I18N.getMsg("dc.rest.api.associate_user.get.error_message", new Object[0]));
            response.put("removeUsers", message);
        }
    }

    /**
     * Imports customers and remote offices from a CSV on behalf of userID. Rows are processed only
     * while the CUSTOMER_IMPORT_STATUS parameter reads "STARTED". That parameter is tested before
     * every row, so it must be set before this call, and any change to it stops the loop at the
     * next row. Rejected rows go to the failure files named in setImportFiles.
     */
    public void importCustomerFromCSV(final Long userID, final UEMSCSVReader reader, final String userName) throws Exception {
        CustomerUtil.logger.log(Level.INFO, "Importing Customers and Remote Offices from CSV");
        final CSVImportUtil csvImportUtil = new CSVImportUtil();
        csvImportUtil.setImportFiles(userID, "customerImportFail.csv", "customerCsvImportFail.txt");
        // Error files from an earlier run for this user are deleted before any new error is
        // written.
        csvImportUtil.deleteErrorFiles();
        final SoMCSVImportCoreUtil soMCSVImportCoreUtil = new SoMCSVImportCoreUtil();
        boolean isCustomerAlreadyAvailable = false;
        final String[] headers = reader.getHeaders();
        final List allowedColList = csvImportUtil.getAllowedCustomerColumn();
        final StringBuilder failedHeaders = new StringBuilder();
        boolean isCustomerNameHeaderPresent = false;
        boolean isEmailIDHeaderPresent = false;
        boolean isTimeZoneHeaderPresent = false;
        int successCount = 0;
        int failureCount = 0;
        int totalCount = 0;
        // The three mandatory headers are matched ignoring case, but the allowed-column test uses
        // List.contains and therefore matches case exactly. Each disallowed header is joined with
        // commas, e.g. "FOO,BAR".
        for (final String header : headers) {
            if (header != null && header.trim().length() > 0) {
                if (header.equalsIgnoreCase("CUSTOMER_NAME")) {
                    isCustomerNameHeaderPresent = true;
                }
                if (header.equalsIgnoreCase("EMAIL_ID")) {
                    isEmailIDHeaderPresent = true;
                }
                if (header.equalsIgnoreCase("TIMEZONE")) {
                    isTimeZoneHeaderPresent = true;
                }
                if (!allowedColList.contains(header)) {
                    if (failedHeaders.toString().length() > 0) {
                        failedHeaders.append(",");
                    }
                    failedHeaders.append(header);
                }
            }
        }
        // The counters are reset to "0" before any branch so that the finally block can parse
        // them. The status itself is not set to STARTED here.
        SyMUtil.updateUserParameter(userID, "CUSTOMER_IMPORT_MESSAGE_STATUS", "block");
        SyMUtil.updateUserParameter(userID, "CUSTOMER_IMPORT_SUCCESS_COUNT", "0");
        SyMUtil.updateUserParameter(userID, "CUSTOMER_IMPORT_FAIL_COUNT", "0");
        SyMUtil.updateUserParameter(userID, "CUSTOMER_IMPORT_TOTAL_COUNT", "0");
        final DCEventLogUtil dcEventLogUtil = DCEventLogUtil.getInstance();
        try {
            if (failedHeaders.toString().length() > 0) {
                csvImportUtil.csvErrorHandlingFiles(reader, I18N.getMsg("dc.common.csv_import.Header_name_not_allowed", new Object[] { failedHeaders.toString() }), true);
                SyMUtil.updateUserParameter(userID, "CUSTOMER_IMPORT_MESSAGE_STATUS", "block");
                SyMUtil.updateUserParameter(userID, "CUSTOMER_IMPORT_SUCCESS_COUNT", "0");
                // A FAIL_COUNT of -1 marks a header-level failure. The finally block then sees a
                // nonzero failure count and logs the failure event instead of setting the no-data
                // flag.
                SyMUtil.updateUserParameter(userID, "CUSTOMER_IMPORT_FAIL_COUNT", "-1");
                SyMUtil.updateUserParameter(userID, "CUSTOMER_IMPORT_STATUS", "FINISHED");
            }
            else if (!isCustomerNameHeaderPresent || !isEmailIDHeaderPresent || !isTimeZoneHeaderPresent) {
                // Builds the list of missing mandatory headers: missing CUSTOMER_NAME and TIMEZONE
                // gives "CUSTOMER_NAME,TIMEZONE". The first branch yields "" because in that case
                // only TIMEZONE can be missing.
                String headerString = "";
                if (isCustomerNameHeaderPresent && isEmailIDHeaderPresent) {
                    headerString = "";
                }
                else if (!isCustomerNameHeaderPresent && !isEmailIDHeaderPresent) {
                    headerString = "CUSTOMER_NAME,EMAIL_ID";
                }
                else if (!isCustomerNameHeaderPresent) {
                    headerString = "CUSTOMER_NAME";
                }
                else {
                    headerString = "EMAIL_ID";
                }
                if (!isTimeZoneHeaderPresent) {
                    if (!headerString.isEmpty()) {
                        headerString += ",";
                    }
                    headerString += "TIMEZONE";
                }
                csvImportUtil.csvErrorHandlingFiles(reader, I18N.getMsg("dc.rest.api.customer.import.header_name_mandatory", new Object[] { headerString }), true);
                SyMUtil.updateUserParameter(userID, "CUSTOMER_IMPORT_MESSAGE_STATUS", "block");
                SyMUtil.updateUserParameter(userID, "CUSTOMER_IMPORT_SUCCESS_COUNT", "0");
                SyMUtil.updateUserParameter(userID, "CUSTOMER_IMPORT_FAIL_COUNT", "-1");
                SyMUtil.updateUserParameter(userID, "CUSTOMER_IMPORT_STATUS", "FINISHED");
            }
            else {
                // The status is fetched twice per test. A null status ends the loop, as does any
                // value other than STARTED (compared ignoring case).
                while (reader.readNextWithHeader() && SyMUtil.getUserParameter(userID, "CUSTOMER_IMPORT_STATUS") != null && SyMUtil.getUserParameter(userID, "CUSTOMER_IMPORT_STATUS").equalsIgnoreCase("STARTED")) {
                    // TOTAL_COUNT counts every row read, including rows that validation later
                    // rejects.
                    ++totalCount;
                    SyMUtil.updateUserParameter(userID, "CUSTOMER_IMPORT_TOTAL_COUNT", String.valueOf(totalCount));
                    // validateCustomerRecords writes the error row and raises FAIL_COUNT itself,
                    // so a rejected row is simply skipped here.
                    if (!this.validateCustomerRecords(reader, csvImportUtil, userID)) {
                        continue;
                    }
                    final String customerName = reader.get("CUSTOMER_NAME");
                    // getCustomerProperty yields -1 when no customer has this name. Any other value
                    // makes this row an update of that customer.
                    Long customerID = CustomerInfoUtil.getInstance().getCustomerProperty(customerName);
                    // Remote office validation runs before the customer is added or updated, so a
                    // row rejected here changes no customer data.
                    if (!soMCSVImportCoreUtil.validateRORecords(reader, csvImportUtil, userID, customerID)) {
                        continue;
                    }
                    Properties customerInfo = new Properties();
                    customerInfo = this.setAddCustomerPropsForCSV(reader, customerInfo);
                    final String userIDs = reader.get("ASSIGN_USERS");
                    // A limit becomes "0" when its column is missing or blank or the license is
                    // free. These are the same strings validateCustomerRecords already checked as
                    // non-negative integers.
                    String computersLimit = (reader.get("COMPUTER_LIMIT") != null) ? reader.get("COMPUTER_LIMIT") : "0";
                    String mobileDevicesLimit = (reader.get("MOBILE_DEVICE_LIMIT") != null) ? reader.get("MOBILE_DEVICE_LIMIT") : "0";
                    final boolean isFreeEdition = LicenseProvider.getGeneralLicenseAPI().isFreeLicense();
                    computersLimit = ((!computersLimit.trim().isEmpty() && !isFreeEdition) ? computersLimit : "0");
                    mobileDevicesLimit = ((!mobileDevicesLimit.trim().isEmpty() && !isFreeEdition) ? mobileDevicesLimit : "0");
                    try {
                        // Only new customers get a root certificate. The ID that addCustomer
                        // returns replaces -1 for every later step of this row.
                        if (customerID != -1L) {
                            isCustomerAlreadyAvailable = true;
                            // Replaces the -2 set by setAddCustomerPropsForCSV, so updateCustomer
                            // targets the existing customer.
                            customerInfo.put("CUSTOMER_ID", customerID);
                            CustomerInfoUtil.getInstance().updateCustomer(customerInfo);
                            CustomerUtil.logger.log(Level.INFO, "Customer {0} has been successfully modified through csv", new Object[] { customerName });
                            dcEventLogUtil.addEvent(2805, userName, null, "dc.rest.api.customer.import.customer_mod_success", customerName, true, customerID);
                        }
                        else {
                            customerID = CustomerInfoUtil.getInstance().addCustomer(customerInfo);
                            this.generateRootCertificateForCustomer(customerID);
                            CustomerUtil.logger.log(Level.INFO, "Customer {0} has been successfully created through csv", new Object[] { customerName });
                            dcEventLogUtil.addEvent(2801, userName, null, "dc.rest.api.customer.import.customer_added_success", customerName, true, customerID);
                        }
                        // ASSIGN_USERS holds login names, optionally in "DOM\name" form. Here the
                        // domain is dropped and each name becomes a user ID, so "DOM\ann,bob"
                        // turns into something like "17,23" for removeAssociatedUsers.
                        // validateCustomerRecords has already confirmed that every name resolves
                        // to a login.
                        if (StringUtils.isNotBlank(userIDs) && !userIDs.isEmpty()) {
                            String usersID = null;
                            final String[] sUserNames = userIDs.split(",");
                            for (String user : sUserNames) {
                                if (user.contains("\\")) {
                                    final String[] fullName = user.split("\\\\");
                                    user = fullName[1];
                                }
                                final String userid = DMUserHandler.getUserID(user).toString();
                                if (usersID == null) {
                                    usersID = userid;
                                }
                                else {
                                    usersID = usersID + "," + userid;
                                }
                            }
                            // This snapshot is taken before users are removed and re-added, so the
                            // change can be worked out afterwards.
                            final ArrayList currentUsersList = CustomerInfoUtil.getInstance().getUsersForCustomer(customerID);
                            if (isCustomerAlreadyAvailable) {
                                final Map<String, Object> removeResponse = new HashMap<String, Object>();
                                // isAdmin true lets the keep list include users not yet mapped. A
                                // database failure shows up only as the "removeUsers" key, which
                                // is why the key is checked and an exception thrown here.
                                this.removeAssociatedUsers(customerID, removeResponse, usersID, true);
                                if (removeResponse.containsKey("removeUsers")) {
                                    throw new Exception("Failed to remove the users mapped to customer " + customerName);
                                }
                            }
                            // Re-adds every listed user, including those just unmapped by
                            // removeAssociatedUsers, using the original names so that domains
                            // still take part in the lookup.
                            this.addCustomerToUsersMapping(userIDs, customerID);
                            final ArrayList updatedUsersList = CustomerInfoUtil.getInstance().getUsersForCustomer(customerID);
                            // Computes the symmetric difference of before and after: current [1,
                            // 2] and updated [2, 3] give [1] plus [3] = [1, 3]. Only logins that
                            // gained or lost this customer trigger listeners.
                            final ArrayList modifiedUsersList = new ArrayList(currentUsersList);
                            modifiedUsersList.removeAll(updatedUsersList);
                            updatedUsersList.removeAll(currentUsersList);
                            modifiedUsersList.addAll(updatedUsersList);
                            this.invokeUserModifiedListeners(modifiedUsersList);
                            CustomerUtil.logger.log(Level.INFO, "Finished mapping users to customer {0}", new Object[] { customerName });
                        }
                        // updateComputerAllocation reads these two keys from the same Properties
                        // object, which still holds the customer fields.
                        customerInfo.put("customerID", customerID);
                        customerInfo.put("computerLimit", computersLimit);
                        this.updateComputerAllocation((Map)customerInfo);
                        // The device limit string was already checked during validation as a
                        // non-negative int.
                        DCApiFactoryProvider.getMSPMDMUtilAPI().addorUpdateDeviceAllocation(customerID, Integer.parseInt(mobileDevicesLimit));
                        this.saveCompanyName(customerID, (String)customerInfo.get("COMPANY_NAME"));
                    }
                    catch (final Exception ex) {
                        CustomerUtil.logger.log(Level.SEVERE, "Exception occurred while adding/updating the customer.", ex);
                        dcEventLogUtil.addEvent(2802, userName, null, "desktopcentral.webclient.admin.CustomerInfoAction.Customer.add_failure", customerName, true, customerID);
                        throw ex;
                    }
                    // A row counts as a success only if its remote office import also returns
                    // true. SUCCESS_COUNT is stored after each success so progress can be read
                    // during the import.
                    if (soMCSVImportCoreUtil.importRemoteOfficesFromCSV(userID, reader, userName, customerID, csvImportUtil)) {
                        ++successCount;
                        SyMUtil.updateUserParameter(userID, "CUSTOMER_IMPORT_SUCCESS_COUNT", String.valueOf(successCount));
                    }
                }
            }
        }
        catch (final Exception exp) {
            CustomerUtil.logger.log(Level.WARNING, "Exception while importing customer  and remote office details : ", exp);
        }
        finally {
            // The import summary is recorded whatever the outcome of the import
            try {
                // The counts are read back from the user parameters because
                // validateCustomerRecords raises FAIL_COUNT there, not in the local variable.
                successCount = Integer.parseInt(SyMUtil.getUserParameter(userID, "CUSTOMER_IMPORT_SUCCESS_COUNT"));
                failureCount = Integer.parseInt(SyMUtil.getUserParameter(userID, "CUSTOMER_IMPORT_FAIL_COUNT"));
                totalCount = Integer.parseInt(SyMUtil.getUserParameter(userID, "CUSTOMER_IMPORT_TOTAL_COUNT"));
                SyMUtil.updateUserParameter(userID, "CUSTOMER_IMPORT_STATUS", "FINISHED");
                // Both counts being zero means no row was accepted or rejected, for example a CSV
                // with valid headers and no data rows.
                if (successCount == 0 && failureCount == 0) {
                    SyMUtil.updateUserParameter(userID, "CUSTOMER_IMPORT_NO_DATA", "true");
                }
                CustomerUtil.logger.log(Level.INFO, "Updated success and failure count of imported customer and RO details for user {0}", new Object[] { userName });
                CustomerUtil.logger.log(Level.INFO, "Import Summary ");
                CustomerUtil.logger.log(Level.INFO, " Success Count : {0}", new Object[] { successCount });
                CustomerUtil.logger.log(Level.INFO, " Failure Count : {0}", new Object[] { failureCount });
                if (successCount != 0) {
                    // The summary event receives "success@@@total", so 8 successes out of 10 rows
                    // gives "8@@@10".
                    dcEventLogUtil.addEvent(2800, userName, null, "dc.rest.api.customer.import.customer_import_summary", successCount + "@@@" + totalCount, false, null);
                }
                else if (failureCount != 0) {
                    dcEventLogUtil.addEvent(2800, userName, null, "dc.rest.api.customer.import.customer_import_failure", null, false, null);
                }
            }
            catch (final Exception e2) {
                CustomerUtil.logger.log(Level.WARNING, "Exception in  adding event log entries: ", e2);
            }
        }
    }

    /**
     * Trims the name and stores it as BRAND_TEXT for the customer. A blank name or "--" (the
     * filler setAddCustomerPropsForCSV uses for empty fields) stores
     * RebrandDAOUtil.defaultBrandText instead. Agent settings XMLs are regenerated afterwards so
     * they include the new text. Every exception, including a NullPointerException from a null
     * companyName, is logged and swallowed.
     */
    public void saveCompanyName(final Long customerID, String companyName) {
        try {
            companyName = companyName.trim();
            final RebrandDAOUtil rebrandDAOUtil = new RebrandDAOUtil();
            if (!companyName.isEmpty() && !companyName.equals("--")) {
                rebrandDAOUtil.updateRebrandColumn("BRAND_TEXT", companyName, customerID);
            } else {
                rebrandDAOUtil.updateRebrandColumn("BRAND_TEXT", RebrandDAOUtil.defaultBrandText, customerID);
            }
            AgentSettingsUtil.generateAgentSettingsXMLs(customerID);
        }
        catch (final Exception e) {
            CustomerUtil.logger.log(Level.SEVERE, "Exception occurred while rebranding company name in the agent tray icon", e);
        }
    }

    /**
     * matches() requires the whole name to consist of the listed characters: letters, digits, the
     * listed punctuation, whitespace, '&', ';' and any character outside Basic Latin. So "North
     * (East) & Co." passes, while "a<b", "50%" and "" fail.
     */
    public boolean isValidCustomerName(final String customerName) {
        final Pattern pattern = Pattern.compile("[0-9a-zA-Z_\\-\\+\\.\\$@\\?\\,\\:\\'\\/\\!\\[\\]\\(\\)\\|&amp;\\P{InBasicLatin}\\s]+");
        final Matcher matcher = pattern.matcher(customerName);
        return matcher.matches();
    }

    public boolean isValidEmailID(final String emailID) {
        final Pattern pattern = Pattern.compile("^(?=.{1,255}$)(?=.{1,64}@)([\\p{L}\\p{N}\\p{M}\\!\\#\\$\\%\\&\\'\\*\\+\\-\\/\\=\\?\\^\\_\\`\\{\\|\\}\\~]{1,63}|([\\\"]([\\p{L}\\p{N}\\p{M}\\s\\.\\,\\<\\>\\:\\;\\@\\(\\)\\[\\]\\!\\#\\$\\%\\&\\'\\*\\+\\-\\/\\=\\?\\^\\_\\`\\{\\|\\}\\~]|(\\\\\\\\)|(\\\\\\\")){1,63}[\\\"])|)(\\.([\\p{L}\\p{N}\\p{M}\\!\\#\\$\\%\\&\\'\\*\\+\\-\\/\\=\\?\\^\\_\\`\\{\\|\\}\\~]{1,63}|([\\\"]([\\p{L}\\p{N}\\p{M}\\s\\.\\,\\<\\>\\:\\;\\@\\(\\)\\[\\]\\!\\#\\$\\%\\&\\'\\*\\+\\-\\/\\=\\?\\^\\_\\`\\{\\|\\}\\~]|(\\\\\\\\)|(\\\\\\\")){1,63}[\\\"])))*@(([\\p{L}\\p{N}\\p{M}\\-]{1,63}(\\.[\\p{L}\\p{N}\\p{M}\\-]{1,63})+))$");
        final Matcher matcher = pattern.matcher(emailID);
        return matcher.matches();
    }

    /**
     * Does an exact, case-sensitive lookup among TimeZone.getAvailableIDs(). "Europe/Paris"
     * passes; "europe/paris" and custom offsets such as "GMT+05:30" fail, and null returns false.
     */
    private boolean isValidTimeZone(final String timeZone) {
        final List availableTimeZones = new ArrayList(Arrays.asList(TimeZone.getAvailableIDs()));
        return availableTimeZones.contains(timeZone);
    }

    public boolean isSafeString(final String text) {
        final Pattern pattern = Pattern.compile("^(?!.*[\\.:]{2})(?!.*(%\\w+%\\w+){1})(?!.*([&#]\\w{2,7}(;)*){1})(?!.*((alert)|(prompt)|(script)|(confirm)|(void))[()\\?`])(?!.*([\\[\\]]{3}|([\\[\\]](\\s)*[\\[\\]](\\s)*[\\[\\]])))(?!.*((ht|f)tp(s)*:\\/\\/))(?!.*(['\"\\'\\`\\s]+\\w['\"\\'\\`\\s]*=['\"\\'\\`\\s]*\\w['\"\\'\\`\\s]*))[\\w\\s\\+\\?\\!\\,;`~\\(\\)@'&\"%.\\-:\\^_\\*\\'\\|\\.\\/\\\\\\=\\$\\[\\]\\{\\#\\}\\P{InBasicLatin}]+$");
        final Matcher matcher = pattern.matcher(text);
        return matcher.matches();
    }

    /**
     * Accepts one or more letters, digits, underscores, whitespace characters or hyphens, e.g.
     * "560 001" or "SW1A-1AA". An empty string fails, but callers call this only for non-empty
     * values.
     */
    public boolean isValidPostalCode(final String postalCode) {
        final Pattern pattern = Pattern.compile("^[0-9a-zA-Z_\\s-]+$");
        final Matcher matcher = pattern.matcher(postalCode);
        return matcher.matches();
    }

    /**
     * matches() needs one alternative to cover the whole string. The alternatives are: the empty
     * string; exactly "--"; one character that is not a letter or one of > ' / ; ` ~ ! %; or a
     * number of 1-3, 1-3, 1-3 and 1-4 digit groups with optional +, parentheses, dots, hyphens and
     * single spaces, e.g. "+1 (555) 123-4567".
     */
    public boolean isValidPhoneOrFaxNo(final String phoneOrFaxNo) {
        final Pattern pattern = Pattern.compile("^$|--|[^a-zA-Z>'/;`~!%]$|^\\(?\\+?\\d{1,3}-?\\)?\\s?-?\\(?-?\\.?(\\d{1,3})\\)?\\.?-?\\s?(\\d{1,3})\\.?-?\\s?(\\d{1,4})$");
        final Matcher matcher = pattern.matcher(phoneOrFaxNo);
        return matcher.matches();
    }

    /**
     * Accepts zero and any positive int: "0" and "42" give true and "-3" gives false. For null,
     * "", "abc" or "3000000000" (outside the int range) parseInt throws, and the method returns
     * false.
     */
    public boolean isPositiveIntNumber(final String num) {
        try {
            final int number = Integer.parseInt(num);
            if (Integer.signum(number) != -1) {
                return true;
            }
            return false;
        }
        catch (final NumberFormatException nfe) {
            return false;
        }
    }

    /**
     * Copies one CSV row into customerInfo. Optional address fields go through putInMap, and
     * WEB_URL becomes "--" when the column is missing. CUSTOMER_ID is preset to -2;
     * importCustomerFromCSV overwrites it with the existing ID for an update and otherwise passes
     * it to addCustomer unchanged. Any exception, such as a missing TIMEZONE column (isEmpty on
     * null) or a null value put into Properties, is logged with the fields set so far, and that
     * partly filled object is returned.
     */
    protected Properties setAddCustomerPropsForCSV(final UEMSCSVReader reader, Properties customerInfo) {
        final String sourceMethod = "CustomerUtil::setAddCustomerPropsForCSV";
        final Long customerID = -2L;
        try {
            final String customerName = reader.get("CUSTOMER_NAME");
            final String companyName = reader.get("COMPANY_NAME");
            final String emailID = reader.get("EMAIL_ID");
            final String timeZone = reader.get("TIMEZONE");
            final String description = reader.get("DESCRIPTION");
            final String doorNo = reader.get("DOOR_NO");
            final String street = reader.get("STREET");
            final String landMark = reader.get("LANDMARK");
            final String city = reader.get("CITY");
            final String postalCode = reader.get("POSTALCODE");
            final String state = reader.get("STATE");
            final String country = reader.get("COUNTRY");
            final String landLine = reader.get("LANDLINE");
            final String fax = reader.get("FAX");
            String webUrl = reader.get("WEB_URL");
            String computersLimit = reader.get("COMPUTER_LIMIT");
            String mobileDevicesLimit = reader.get("MOBILE_DEVICE_LIMIT");
            this.putInMap((Map)customerInfo, "COMPANY_NAME", companyName);
            this.putInMap((Map)customerInfo, "DESCRIPTION", description);
            this.putInMap((Map)customerInfo, "DOOR_NO", doorNo);
            this.putInMap((Map)customerInfo, "STREET", street);
            this.putInMap((Map)customerInfo, "LANDMARK", landMark);
            this.putInMap((Map)customerInfo, "CITY", city);
            this.putInMap((Map)customerInfo, "POSTALCODE", postalCode);
            this.putInMap((Map)customerInfo, "STATE", state);
            this.putInMap((Map)customerInfo, "COUNTRY", country);
            this.putInMap((Map)customerInfo, "LANDLINE", landLine);
            this.putInMap((Map)customerInfo, "FAX", fax);
            if (webUrl == null) {
                webUrl = "--";
            }
            this.putInMap((Map)customerInfo, "WEB_URL", webUrl);
            customerInfo.put("CUSTOMER_ID", customerID);
            customerInfo.put("CUSTOMER_NAME", customerName);
            customerInfo.put("CUSTOMER_EMAIL", emailID);
            if (!timeZone.isEmpty()) {
                customerInfo.put("TIMEZONE", timeZone);
            }
            // Every customer written from CSV gets IS_CUSTOM_LOGO_ENABLE false, including existing
            // ones being updated.
            customerInfo.put("IS_CUSTOM_LOGO_ENABLE", false);
            // On a free license no limit keys are set. Otherwise blank limits become "0", and the
            // device limit is stored under the column name the MDM util reports.
            if (!LicenseProvider.getGeneralLicenseAPI().isFreeLicense()) {
                computersLimit = ((computersLimit != null && !computersLimit.trim().equals("")) ? computersLimit.trim() : "0");
                mobileDevicesLimit = ((mobileDevicesLimit != null && !mobileDevicesLimit.trim().equals("")) ? mobileDevicesLimit.trim() : "0");
                customerInfo.put("NO_OF_COMPUTERS", computersLimit);
                customerInfo.put(DCApiFactoryProvider.getMSPMDMUtilAPI().deviceLimitColumnName(), mobileDevicesLimit);
            }
        }
        catch (final Exception exp) {
            CustomerUtil.logger.log(Level.WARNING, "{0} -->  customer Info :: {1}", new Object[] { sourceMethod, customerInfo });
            CustomerUtil.logger.log(Level.WARNING, "Exception while adding customer ", exp);
        }
        return customerInfo;
    }

    /**
     * A non-blank value is stored under key as given. A null or blank value stores "--" under the
     * text that I18N.getMsg returns for key.
     */
    private void putInMap(final Map map, final Object key, final String value) throws Exception {
        if (value == null || value.trim().equals("")) {
            map.put(I18N.getMsg((String)key, new Object[0]), "--");
        }
        else {
            map.put(key, value);
        }
    }

    /**
     * Maps each name in the comma-separated userList to the customer. For "ann,DOM\bob" it looks
     * up AaaLogin NAME "ann", then NAME "bob" with DOMAINNAME "DOM". Names without an AaaLogin row
     * are skipped silently. Existing mappings are set again to the same values and new ones are
     * added. All rows go to the database in one update after the loop, so an exception partway
     * through writes nothing; the exception is logged and rethrown.
     */
    public void addCustomerToUsersMapping(final String userList, final Long customerID) throws Exception {
        try {
            final DataObject addDO = (DataObject)new WritableDataObject();
            final String[] sUserNames = userList.split(",");
            for (String user : sUserNames) {
                String domainName = null;
                if (user.contains("\\")) {
                    // split takes a regex, so "\\\\" matches one literal backslash. For "a\b\c"
                    // only "a" and "b" are used, as domain and name.
                    final String[] fullName = user.split("\\\\");
                    domainName = fullName[0];
                    user = fullName[1];
                }
                Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), user, 0, Boolean.FALSE);
                if (domainName != null) {
                    final Criteria domainCriteria = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0, Boolean.FALSE);
                    criteria = criteria.and(domainCriteria);
                }
                DataObject userDO = SyMUtil.getPersistence().get("AaaLogin", criteria);
                if (userDO != null && !userDO.isEmpty()) {
                    final Row userRow = userDO.getFirstRow("AaaLogin");
                    final Long userID = Long.valueOf(userRow.get("USER_ID").toString());
                    Criteria userCriteria = new Criteria(Column.getColumn("LoginUserCustomerMapping", "DC_USER_ID"), (Object)userID, 0);
                    final Criteria customerCriteria = new Criteria(Column.getColumn("LoginUserCustomerMapping", "CUSTOMER_ID"), (Object)customerID, 0);
                    userCriteria = userCriteria.and(customerCriteria);
                    userDO = SyMUtil.getPersistence().get("LoginUserCustomerMapping", userCriteria);
                    if (userDO != null && !userDO.isEmpty()) {
                        final Row resRow = userDO.getFirstRow("LoginUserCustomerMapping");
                        resRow.set("DC_USER_ID", (Object)userID);
                        resRow.set("CUSTOMER_ID", (Object)customerID);
                        addDO.updateRow(resRow);
                    }
                    else {
                        final Row resRow = new Row("LoginUserCustomerMapping");
                        resRow.set("DC_USER_ID", (Object)userID);
                        resRow.set("CUSTOMER_ID", (Object)customerID);
                        addDO.addRow(resRow);
                    }
                }
            }
            SyMUtil.getPersistence().update(addDO);
        }
        catch (final Exception ex) {
            CustomerUtil.logger.log(Level.WARNING, "Exception while adding customer-user relation in DB ...", ex);
            throw ex;
        }
    }

    /**
     * Checks one CSV row. On the first rule it breaks, it writes the row with a localized message
     * to the error files, raises the CUSTOMER_IMPORT_FAIL_COUNT user parameter by one and returns
     * false. A row is therefore counted once, however many rules it breaks. The rules run in a
     * fixed order: name, email, time zone, users, user removal, company and address fields,
     * limits, then allocation.
     */
    public boolean validateCustomerRecords(final UEMSCSVReader reader, final CSVImportUtil csvImportUtil, final Long userID) throws Exception {
        final boolean isFreeEdition = LicenseProvider.getGeneralLicenseAPI().isFreeLicense();
        final String customerName = reader.get("CUSTOMER_NAME");
        final String emailID = reader.get("EMAIL_ID");
        final String timeZone = reader.get("TIMEZONE");
        final String companyName = reader.get("COMPANY_NAME");
        final String description = reader.get("DESCRIPTION");
        final String doorNo = reader.get("DOOR_NO");
        final String street = reader.get("STREET");
        final String landMark = reader.get("LANDMARK");
        final String city = reader.get("CITY");
        final String postalCode = reader.get("POSTALCODE");
        final String state = reader.get("STATE");
        final String country = reader.get("COUNTRY");
        final String landLine = reader.get("LANDLINE");
        final String fax = reader.get("FAX");
        final String webUrl = reader.get("WEB_URL");
        final String userIDs = reader.get("ASSIGN_USERS");
        // A missing or blank limit column, or a free license, makes the limit "0", so the
        // allocation checks below receive a count of 0 and skip their tests.
        String computersLimit = (reader.get("COMPUTER_LIMIT") != null) ? reader.get("COMPUTER_LIMIT") : "0";
        String mobileDevicesLimit = (reader.get("MOBILE_DEVICE_LIMIT") != null) ? reader.get("MOBILE_DEVICE_LIMIT") : "0";
        computersLimit = ((!computersLimit.trim().isEmpty() && !isFreeEdition) ? computersLimit : "0");
        mobileDevicesLimit = ((!mobileDevicesLimit.trim().isEmpty() && !isFreeEdition) ? mobileDevicesLimit : "0");
        // The running count lives in the user parameter, which must already hold an integer;
        // importCustomerFromCSV sets it to "0" first.
        int failedCount = Integer.parseInt(SyMUtil.getUserParameter(userID, "CUSTOMER_IMPORT_FAIL_COUNT"));
        if (customerName == null || customerName.isEmpty()) {
            csvImportUtil.csvErrorHandlingFiles(reader, I18N.getMsg("dc.rest.api.customer.name_missing", new Object[0]));
            ++failedCount;
            SyMUtil.updateUserParameter(userID, "CUSTOMER_IMPORT_FAIL_COUNT", String.valueOf(failedCount));
            return false;
        }
        if (!this.isValidCustomerName(customerName)) {
            csvImportUtil.csvErrorHandlingFiles(reader, I18N.getMsg("dc.rest.api.customer.import.safe_string_1", new Object[] { "CUSTOMER_NAME" }));
            ++failedCount;
            SyMUtil.updateUserParameter(userID, "CUSTOMER_IMPORT_FAIL_COUNT", String.valueOf(failedCount));
            return false;
        }
        // The name and email lengths are measured after trimming; the other length checks below
        // use the raw length.
        if (customerName.trim().length() > 100) {
            csvImportUtil.csvErrorHandlingFiles(reader, I18N.getMsg("dc.rest.api.customer.name_length_exceed", new Object[0]));
            ++failedCount;
            SyMUtil.updateUserParameter(userID, "CUSTOMER_IMPORT_FAIL_COUNT", String.valueOf(failedCount));
            return false;
        }
        final boolean isValidEmailID = this.isValidEmailID(emailID);
        if (!isValidEmailID) {
            csvImportUtil.csvErrorHandlingFiles(reader, I18N.getMsg("dc.rest.api.customer.email_invalid_char", new Object[] { emailID }));
            ++failedCount;
            SyMUtil.updateUserParameter(userID, "CUSTOMER_IMPORT_FAIL_COUNT", String.valueOf(failedCount));
            return false;
        }
        if (emailID.trim().length() > 50) {
            csvImportUtil.csvErrorHandlingFiles(reader, I18N.getMsg("dc.rest.api.customer.email_length_exceed", new Object[] { emailID }));
            ++failedCount;
            SyMUtil.updateUserParameter(userID, "CUSTOMER_IMPORT_FAIL_COUNT", String.valueOf(failedCount));
            return false;
        }
        final boolean isValidTimeZone = this.isValidTimeZone(timeZone);
        if (!isValidTimeZone) {
            csvImportUtil.csvErrorHandlingFiles(reader, I18N.getMsg("dc.admin.common.timezone_not_found", new Object[] { timeZone }));
            ++failedCount;
            SyMUtil.updateUserParameter(userID, "CUSTOMER_IMPORT_FAIL_COUNT", String.valueOf(failedCount));
            return false;
        }
        List userNameList = new ArrayList();
        boolean isUserUnavailable = false;
        // Every listed user must resolve to a login, optionally given in "DOM\name" form. The
        // first unknown name fails the row and stops the loop.
        if (StringUtils.isNotBlank(userIDs) && userIDs.length() >= 1) {
            final String[] userNames = userIDs.split(",");
            userNameList = Arrays.asList(userNames);
            for (int i = 0; i < userNames.length; ++i) {
                String user = userNames[i];
                String domainName = null;
                if (user.contains("\\")) {
                    final String[] fullName = user.split("\\\\");
                    domainName = fullName[0];
                    user = fullName[1];
                }
                final Long loginId = DMUserHandler.getLoginIdForUser(user, domainName);
                if (loginId == null) {
                    isUserUnavailable = true;
                    csvImportUtil.csvErrorHandlingFiles(reader, I18N.getMsg("dc.rest.api.customer.import.user_name_incorrect", new Object[] { userNames[i] }));
                    ++failedCount;
                    SyMUtil.updateUserParameter(userID, "CUSTOMER_IMPORT_FAIL_COUNT", String.valueOf(failedCount));
                    break;
                }
            }
        }
        if (isUserUnavailable) {
            return false;
        }
        // For an existing customer with ASSIGN_USERS given, this applies the removal rule of
        // removeAssociatedUsers in advance. The row fails if a currently mapped, non-admin login
        // has this as its only customer and its name is not in the list.
        final Long customerID = CustomerInfoUtil.getInstance().getCustomerProperty(customerName);
        if (customerID != -1L && StringUtils.isNotBlank(userIDs) && !userIDs.isEmpty()) {
            final List<Long> loginIDList = CustomerInfoUtil.getInstance().getUsersForCustomer(customerID);
            for (final Long loginID : loginIDList) {
                final Long assignedUserID = DMUserHandler.getUserIdForLoginId(loginID);
                final List customersList = CustomerInfoUtil.getInstance().getCustomersForUser(assignedUserID);
                if (customersList.size() == 1 && !userNameList.contains(DMUserHandler.getUserName(loginID)) && !DMUserHandler.isUserInAdminRole(loginID)) {
                    csvImportUtil.csvErrorHandlingFiles(reader, I18N.getMsg("dc.rest.api.customer.import.remove_user.warning", new Object[] { DMUserHandler.getUserName(loginID) }));
                    ++failedCount;
                    SyMUtil.updateUserParameter(userID, "CUSTOMER_IMPORT_FAIL_COUNT", String.valueOf(failedCount));
                    return false;
                }
            }
        }
        // The company name follows the customer-name character rules and may be up to 250
        // characters long.
        if (companyName != null && !companyName.isEmpty()) {
            if (!this.isValidCustomerName(companyName)) {
                csvImportUtil.csvErrorHandlingFiles(reader, I18N.getMsg("dc.rest.api.customer.import.safe_string_1", new Object[] { "COMPANY_NAME" }));
                ++failedCount;
                SyMUtil.updateUserParameter(userID, "CUSTOMER_IMPORT_FAIL_COUNT", String.valueOf(failedCount));
                return false;
            }
        }
        if (companyName.length() > 250) {
            csvImportUtil.csvErrorHandlingFiles(reader, I18N.getMsg("dc.rest.api.customer.company_name_length_exceed", new Object[0]));
            ++failedCount;
            SyMUtil.updateUserParameter(userID, "CUSTOMER_IMPORT_FAIL_COUNT", String.valueOf(failedCount));
            return false;
        }
        // The description must pass isSafeString and stay within 250 characters. The door number,
        // street, landmark, city, state and country that follow use the same pattern with a
        // 50-character limit.
        if (description != null && !description.isEmpty()) {
            if (!this.isSafeString(description)) {
                csvImportUtil.csvErrorHandlingFiles(reader, I18N.getMsg("dc.rest.api.customer.import.safe_string_1", new Object[] { "DESCRIPTION" }));
                ++failedCount;
                SyMUtil.updateUserParameter(userID, "CUSTOMER_IMPORT_FAIL_COUNT", String.valueOf(failedCount));
                return false;
            }
        }
        if (description.length() > 250) {
            csvImportUtil.csvErrorHandlingFiles(reader, I18N.getMsg("dc.rest.api.customer.description_length_exceed", new Object[0]));
            ++failedCount;
            SyMUtil.updateUserParameter(userID, "CUSTOMER_IMPORT_FAIL_COUNT", String.valueOf(failedCount));
            return false;
        }
        if (doorNo != null && !doorNo.isEmpty()) {
            if (!this.isSafeString(doorNo)) {
                csvImportUtil.csvErrorHandlingFiles(reader, I18N.getMsg("dc.rest.api.customer.import.safe_string_1", new Object[] { "DOOR_NO" }));
                ++failedCount;
                SyMUtil.updateUserParameter(userID, "CUSTOMER_IMPORT_FAIL_COUNT", String.valueOf(failedCount));
                return false;
            }
        }
        if (doorNo.length() > 50) {
            csvImportUtil.csvErrorHandlingFiles(reader, I18N.getMsg("dc.rest.api.customer.doorNo_length_exceed", new Object[0]));
            ++failedCount;
            SyMUtil.updateUserParameter(userID, "CUSTOMER_IMPORT_FAIL_COUNT", String.valueOf(failedCount));
            return false;
        }
        if (street != null && !street.isEmpty()) {
            if (!this.isSafeString(street)) {
                csvImportUtil.csvErrorHandlingFiles(reader, I18N.getMsg("dc.rest.api.customer.import.safe_string_1", new Object[] { "STREET" }));
                ++failedCount;
                SyMUtil.updateUserParameter(userID, "CUSTOMER_IMPORT_FAIL_COUNT", String.valueOf(failedCount));
                return false;
            }
        }
        if (street.length() > 50) {
            csvImportUtil.csvErrorHandlingFiles(reader, I18N.getMsg("dc.rest.api.customer.street_length_exceed", new Object[0]));
            ++failedCount;
            SyMUtil.updateUserParameter(userID, "CUSTOMER_IMPORT_FAIL_COUNT", String.valueOf(failedCount));
            return false;
        }
        if (landMark != null && !landMark.isEmpty()) {
            if (!this.isSafeString(landMark)) {
                csvImportUtil.csvErrorHandlingFiles(reader, I18N.getMsg("dc.rest.api.customer.import.safe_string_1", new Object[] { "LANDMARK" }));
                ++failedCount;
                SyMUtil.updateUserParameter(userID, "CUSTOMER_IMPORT_FAIL_COUNT", String.valueOf(failedCount));
                return false;
            }
        }
        if (landMark.length() > 50) {
            csvImportUtil.csvErrorHandlingFiles(reader, I18N.getMsg("dc.rest.api.customer.landmark_length_exceed", new Object[0]));
            ++failedCount;
            SyMUtil.updateUserParameter(userID, "CUSTOMER_IMPORT_FAIL_COUNT", String.valueOf(failedCount));
            return false;
        }
        if (city != null && !city.isEmpty()) {
            if (!this.isSafeString(city)) {
                csvImportUtil.csvErrorHandlingFiles(reader, I18N.getMsg("dc.rest.api.customer.import.safe_string_1", new Object[] { "CITY" }));
                ++failedCount;
                SyMUtil.updateUserParameter(userID, "CUSTOMER_IMPORT_FAIL_COUNT", String.valueOf(failedCount));
                return false;
            }
        }
        if (city.length() > 50) {
            csvImportUtil.csvErrorHandlingFiles(reader, I18N.getMsg("dc.rest.api.customer.city_length_exceed", new Object[0]));
            ++failedCount;
            SyMUtil.updateUserParameter(userID, "CUSTOMER_IMPORT_FAIL_COUNT", String.valueOf(failedCount));
            return false;
        }
        // The postal code uses its own character rule and a 20-character limit.
        if (postalCode != null && !postalCode.isEmpty()) {
            if (!this.isValidPostalCode(postalCode)) {
                csvImportUtil.csvErrorHandlingFiles(reader, I18N.getMsg("dc.rest.api.customer.postalCode_invalid_char", new Object[0]));
                ++failedCount;
                SyMUtil.updateUserParameter(userID, "CUSTOMER_IMPORT_FAIL_COUNT", String.valueOf(failedCount));
                return false;
            }
        }
        if (postalCode.length() > 20) {
            csvImportUtil.csvErrorHandlingFiles(reader, I18N.getMsg("dc.rest.api.customer.postalCode_length_exceed", new Object[0]));
            ++failedCount;
            SyMUtil.updateUserParameter(userID, "CUSTOMER_IMPORT_FAIL_COUNT", String.valueOf(failedCount));
            return false;
        }
        if (state != null && !state.isEmpty()) {
            if (!this.isSafeString(state)) {
                csvImportUtil.csvErrorHandlingFiles(reader, I18N.getMsg("dc.rest.api.customer.import.safe_string_1", new Object[] { "STATE" }));
                ++failedCount;
                SyMUtil.updateUserParameter(userID, "CUSTOMER_IMPORT_FAIL_COUNT", String.valueOf(failedCount));
                return false;
            }
        }
        if (state.length() > 50) {
            csvImportUtil.csvErrorHandlingFiles(reader, I18N.getMsg("dc.rest.api.customer.state_length_exceed", new Object[0]));
            ++failedCount;
            SyMUtil.updateUserParameter(userID, "CUSTOMER_IMPORT_FAIL_COUNT", String.valueOf(failedCount));
            return false;
        }
        if (country != null && !country.isEmpty()) {
            if (!this.isSafeString(country)) {
                csvImportUtil.csvErrorHandlingFiles(reader, I18N.getMsg("dc.rest.api.customer.import.safe_string_1", new Object[] { "COUNTRY" }));
                ++failedCount;
                SyMUtil.updateUserParameter(userID, "CUSTOMER_IMPORT_FAIL_COUNT", String.valueOf(failedCount));
                return false;
            }
        }
        if (country.length() > 50) {
            csvImportUtil.csvErrorHandlingFiles(reader, I18N.getMsg("dc.rest.api.customer.country_length_exceed", new Object[0]));
            ++failedCount;
            SyMUtil.updateUserParameter(userID, "CUSTOMER_IMPORT_FAIL_COUNT", String.valueOf(failedCount));
            return false;
        }
        // Landline and fax share the phone pattern and a 30-character limit.
        if (landLine != null && !landLine.isEmpty()) {
            if (!this.isValidPhoneOrFaxNo(landLine)) {
                csvImportUtil.csvErrorHandlingFiles(reader, I18N.getMsg("dc.rest.api.customer.phone_invalid_char", new Object[0]));
                ++failedCount;
                SyMUtil.updateUserParameter(userID, "CUSTOMER_IMPORT_FAIL_COUNT", String.valueOf(failedCount));
                return false;
            }
        }
        if (landLine.length() > 30) {
            csvImportUtil.csvErrorHandlingFiles(reader, I18N.getMsg("dc.rest.api.customer.phone_length_exceed", new Object[0]));
            ++failedCount;
            SyMUtil.updateUserParameter(userID, "CUSTOMER_IMPORT_FAIL_COUNT", String.valueOf(failedCount));
            return false;
        }
        if (fax != null && !fax.isEmpty()) {
            if (!this.isValidPhoneOrFaxNo(fax)) {
                csvImportUtil.csvErrorHandlingFiles(reader, I18N.getMsg("dc.rest.api.customer.fax_invalid_char", new Object[0]));
                ++failedCount;
                SyMUtil.updateUserParameter(userID, "CUSTOMER_IMPORT_FAIL_COUNT", String.valueOf(failedCount));
                return false;
            }
        }
        if (fax.length() > 30) {
            csvImportUtil.csvErrorHandlingFiles(reader, I18N.getMsg("dc.rest.api.customer.fax_length_exceed", new Object[0]));
            ++failedCount;
            SyMUtil.updateUserParameter(userID, "CUSTOMER_IMPORT_FAIL_COUNT", String.valueOf(failedCount));
            return false;
        }
        if (webUrl != null && !webUrl.isEmpty()) {
            if (!this.isSafeString(webUrl)) {
                csvImportUtil.csvErrorHandlingFiles(reader, I18N.getMsg("dc.rest.api.customer.import.safe_string_1", new Object[] { "WEB_URL" }));
                ++failedCount;
                SyMUtil.updateUserParameter(userID, "CUSTOMER_IMPORT_FAIL_COUNT", String.valueOf(failedCount));
                return false;
            }
        }
        if (webUrl.length() > 100) {
            csvImportUtil.csvErrorHandlingFiles(reader, I18N.getMsg("dc.rest.api.customer.website_length_exceed", new Object[0]));
            ++failedCount;
            SyMUtil.updateUserParameter(userID, "CUSTOMER_IMPORT_FAIL_COUNT", String.valueOf(failedCount));
            return false;
        }
        // Only non-negative ints pass, so "-5" or "12.5" fails the row.
        if (!computersLimit.isEmpty() && !this.isPositiveIntNumber(computersLimit)) {
            csvImportUtil.csvErrorHandlingFiles(reader, I18N.getMsg("dc.rest.api.customer.computer_limit_invalid", new Object[0]));
            ++failedCount;
            SyMUtil.updateUserParameter(userID, "CUSTOMER_IMPORT_FAIL_COUNT", String.valueOf(failedCount));
            return false;
        }
        if (!mobileDevicesLimit.isEmpty() && !this.isPositiveIntNumber(mobileDevicesLimit)) {
            csvImportUtil.csvErrorHandlingFiles(reader, I18N.getMsg("dc.rest.api.customer.mobile_device_limit_invalid", new Object[0]));
            ++failedCount;
            SyMUtil.updateUserParameter(userID, "CUSTOMER_IMPORT_FAIL_COUNT", String.valueOf(failedCount));
            return false;
        }
        // getCustomerProperty returns -1 for an unknown name, which makes the allocation checks
        // treat the row as a new customer.
        final boolean isUpdate = customerID != -1L;
        // Computers are first checked on their own; only if that gives OK are they checked against
        // the endpoint budget, with the managed device count as otherCount. Devices follow the
        // same steps, with the computer limit as otherCount. Example: license 300, 100 devices and
        // 120 computers already allotted, computers 50 and devices 40. The device endpoint check
        // counts 100 + 120 + 50 = 270 in use, and 300 - 270 = 30 < 40, so the row fails.
        AllocationStatus compAllocationStatus = this.checkComputerAllocation(customerID, Integer.parseInt(computersLimit), isUpdate);
        if (compAllocationStatus == AllocationStatus.OK) {
            final int managedDeviceCount = this.getManagedDeviceCount(customerID);
            compAllocationStatus = this.checkEndpointAllocation(customerID, Integer.parseInt(computersLimit), managedDeviceCount, isUpdate);
        }
        AllocationStatus mobAllocationStatus = this.checkDeviceAllocation(customerID, Integer.parseInt(mobileDevicesLimit), isUpdate);
        if (mobAllocationStatus == AllocationStatus.OK) {
            mobAllocationStatus = this.checkEndpointAllocation(customerID, Integer.parseInt(mobileDevicesLimit), Integer.parseInt(computersLimit), isUpdate);
        }
        // Computer results are reported before device results, so a row that fails both shows only
        // the computer message.
        if (compAllocationStatus == AllocationStatus.INVALID) {
            csvImportUtil.csvErrorHandlingFiles(reader, I18N.getMsg("dc.rest.api.customer.computers_allocation_exceeded", new Object[0]));
            ++failedCount;
            SyMUtil.updateUserParameter(userID, "CUSTOMER_IMPORT_FAIL_COUNT", String.valueOf(failedCount));
            return false;
        }
        if (compAllocationStatus == AllocationStatus.LESS_THAN_MANAGED) {
            csvImportUtil.csvErrorHandlingFiles(reader, I18N.getMsg("dc.rest.api.customer.computer_limit.less_than_managed", new Object[0]));
            ++failedCount;
            SyMUtil.updateUserParameter(userID, "CUSTOMER_IMPORT_FAIL_COUNT", String.valueOf(failedCount));
            return false;
        }
        if (mobAllocationStatus == AllocationStatus.INVALID) {
            csvImportUtil.csvErrorHandlingFiles(reader, I18N.getMsg("dc.rest.api.customer.mobiledevice_allocation_exceeded", new Object[0]));
            ++failedCount;
            SyMUtil.updateUserParameter(userID, "CUSTOMER_IMPORT_FAIL_COUNT", String.valueOf(failedCount));
            return false;
        }
        if (mobAllocationStatus == AllocationStatus.LESS_THAN_MANAGED) {
            csvImportUtil.csvErrorHandlingFiles(reader, I18N.getMsg("dc.rest.api.customer.mobile_device_limit.less_than_managed", new Object[0]));
            ++failedCount;
            SyMUtil.updateUserParameter(userID, "CUSTOMER_IMPORT_FAIL_COUNT", String.valueOf(failedCount));
            return false;
        }
        return true;
    }

    /**
     * Sets NO_OF_COMPUTERS to 0 in one update for every customer ID returned by
     * getCxIdsWithMspFilter(0), then hides the MSP_ALLOCATED_LIMIT_REACHED_WRITE message for each
     * of them. With no IDs nothing changes, and customers without a ComputerLimitToCustomerMapping
     * row do not get one added.
     */
    public void resetAllAllocatedComputers() throws Exception {
        CustomerUtil.logger.log(Level.INFO, "Inside reset computer allocation method.");
        final Long[] customerIds = CustomerInfoUtil.getInstance().getCxIdsWithMspFilter(0);
        if (customerIds != null && customerIds.length > 0) {
            final Criteria criteria = new Criteria(Column.getColumn("ComputerLimitToCustomerMapping", "CUSTOMER_ID"), customerIds, 8);
            final UpdateQuery updateQuery = (UpdateQuery)new UpdateQueryImpl("ComputerLimitToCustomerMapping");
            updateQuery.setUpdateColumn("NO_OF_COMPUTERS", (Object)0);
            updateQuery.setCriteria(criteria);
            SyMUtil.getPersistence().update(updateQuery);
            for (final Long customerID : customerIds) {
                MessageProvider.getInstance().hideMessage("MSP_ALLOCATED_LIMIT_REACHED_WRITE", customerID);
            }
        }
    }

    /**
     * roleCriteria is ANDed with whatever criteria constructUserFetchQuery left on the query, so
     * that condition is kept; a null roleCriteria leaves the query as built. constructUserList
     * then drops logins that fail its check.
     */
    public List<Hashtable> getUsersListForAllCustomers(final Criteria roleCriteria, final Optional<Long> customerID) throws Exception {
        final SelectQuery selectQuery = constructUserFetchQuery();
        Criteria updateCriteria = roleCriteria;
        if (updateCriteria != null) {
            final Criteria activeUsersCriteria = selectQuery.getCriteria();
            if (activeUsersCriteria != null) {
                updateCriteria = updateCriteria.and(activeUsersCriteria);
            }
            selectQuery.setCriteria(updateCriteria);
        }
        final DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
        return constructUserList(dataObject, customerID);
    }

    /**
     * Selects logins with their role mapping, role name and customer mappings, sorted by role
     * name, and gives AaaLogin.USER_ID the alias AAALOGIN_USER_ID. The method returns the query
     * that getActiveUsersCriteria hands back, and getUsersListForAllCustomers reads that query's
     * criteria to combine with a role filter.
     */
    public static SelectQuery constructUserFetchQuery() {
        final SelectQuery selectQuery = new SelectQueryImpl(new Table("AaaLogin"));
        final Join userLoginJoin = new Join("AaaLogin", "UsersRoleMapping", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, 2);
        final Join rolesJoin = new Join("UsersRoleMapping", "UMRole", new String[] { "UM_ROLE_ID" }, new String[] { "UM_ROLE_ID" }, 2);
        final Join customerMapping = new Join("AaaLogin", "LoginUserCustomerMapping", new String[] { "USER_ID" }, new String[] { "DC_USER_ID" }, 1);
        selectQuery.addJoin(userLoginJoin);
        selectQuery.addJoin(rolesJoin);
        selectQuery.addJoin(customerMapping);
        selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
        selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID", "AAALOGIN_USER_ID"));
        selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
        selectQuery.addSelectColumn(Column.getColumn("UMRole", "UM_ROLE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("UMRole", "UM_ROLE_NAME"));
        selectQuery.addSelectColumn(new Column("UsersRoleMapping", "LOGIN_ID", "USERSROLEMAPPING_LOGINID"));
        selectQuery.addSelectColumn(new Column("UsersRoleMapping", "UM_ROLE_ID", "USERSROLEMAPPING_UM_ROLE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("LoginUserCustomerMapping", "DC_USER_ID"));
        selectQuery.addSelectColumn(Column.getColumn("LoginUserCustomerMapping", "CUSTOMER_ID"));
        final SortColumn sortColumn = new SortColumn(Column.getColumn("UMRole", "UM_ROLE_NAME"), true);
        selectQuery.addSortColumn(sortColumn);
        return ApiFactoryProvider.getAuthUtilAccessAPI().getActiveUsersCriteria(selectQuery);
    }

    /**
     * Turns the fetched rows into one Hashtable per login with LOGIN_ID, USER_ID, NAME and ROLE,
     * plus OnlyCustomer when customerID is given. Logins for which
     * DMUserHandler.isUserManagingAllComputers returns false are left out. Each login needs a role
     * mapping row in the same DataObject; its UM_ROLE_ID then selects the role row.
     */
    private static List<Hashtable> constructUserList(final DataObject dataObject, final Optional<Long> customerID) throws Exception {
        final List<Hashtable> list = new ArrayList<Hashtable>();
        final Iterator loginRows = dataObject.getRows("AaaLogin");
        while (loginRows.hasNext()) {
            final Row loginRow = (Row)loginRows.next();
            final Long loginID = (Long)loginRow.get("LOGIN_ID");
            final Long userID = Long.parseLong(loginRow.get("USER_ID").toString());
            Criteria criteria = new Criteria(new Column("UsersRoleMapping", "LOGIN_ID"), (Object)loginID, 0);
            Row mappingrow = dataObject.getRow("UsersRoleMapping", criteria);
            final Long roleID = (Long)mappingrow.get("UM_ROLE_ID");
            criteria = new Criteria(new Column("UMRole", "UM_ROLE_ID"), (Object)roleID, 0);
            mappingrow = dataObject.getRow("UMRole", criteria);
            // The user's customer mapping rows are selected here but read only when customerID is
            // present.
            final Iterator rows = dataObject.getRows("LoginUserCustomerMapping", new Criteria(Column.getColumn("LoginUserCustomerMapping", "DC_USER_ID"), (Object)userID, 0));
            if (!DMUserHandler.isUserManagingAllComputers(loginID)) {
                continue;
            }
            final Hashtable hashtable = new Hashtable();
            hashtable.put("LOGIN_ID", loginRow.get("LOGIN_ID"));
            hashtable.put("USER_ID", userID);
            hashtable.put("NAME", loginRow.get("NAME"));
            if (customerID.isPresent()) {
                final Long customerId = customerID.get();
                boolean isManagingCurrCustomer = false;
                int customerCount = 0;
                while (rows.hasNext()) {
                    final Row row = (Row)rows.next();
                    if (row.get("CUSTOMER_ID").equals(customerId)) {
                        isManagingCurrCustomer = true;
                    }
                    ++customerCount;
                }
                // OnlyCustomer is true when the user's mappings include this customer and no
                // other: mappings {5} with customer 5 give true, while {5, 6} or {6} give false.
                hashtable.put("OnlyCustomer", isManagingCurrCustomer && customerCount == 1);
            }
            hashtable.put("ROLE", mappingrow.get("UM_ROLE_NAME"));
            list.add(hashtable);
        }
        return list;
    }

    /**
     * Adds up the computers in use for comparison with a proposed license count. Outside the free
     * edition it starts from the sum of all NO_OF_COMPUTERS limits. Every customer whose limit is
     * 0 then adds its managed computer count; on a free license every customer does. Example:
     * customer A is limited to 50 and customer B has limit 0 with 12 managed computers, giving 62.
     * A license of 60 is then exceeded, and 62 is returned as "allocatedComputerCount".
     */
    public Map<String, Object> isComputerLimitExceeded(final int licenseCmptrCount) throws Exception {
        Boolean isLicenseLimitExceeded = false;
        final Map detailsMap = new HashMap();
        int totalSystemAllocated = 0;
        try {
            CustomerUtil.logger.log(Level.INFO, "Check if the totalSystemAllocated computers count is greater than new licensed count");
            final boolean isFreeEdition = LicenseProvider.getGeneralLicenseAPI().isFreeLicense();
            final String skipCustomerFilter = CustomerInfoThreadLocal.getSkipCustomerFilter();
            // The caller's flag value is saved here and written back once counting is done, before
            // the comparison.
            CustomerInfoThreadLocal.setSkipCustomerFilter("true");
            if (!isFreeEdition) {
                final Object allocatedSystems = DBUtil.getSumOfValue("ComputerLimitToCustomerMapping", "NO_OF_COMPUTERS", null);
                if (allocatedSystems != null) {
                    totalSystemAllocated = (int)allocatedSystems;
                }
            }
            final Long[] customerIds = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();
            final Map managedItemCustomerMapping = CustomerInfoUtil.getInstance().getManagedComputersCount();
            if (customerIds != null && customerIds.length > 0) {
                final SelectQuery selectQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("ComputerLimitToCustomerMapping"));
                selectQuery.addSelectColumn(Column.getColumn("ComputerLimitToCustomerMapping", "NO_OF_COMPUTERS"));
                selectQuery.addSelectColumn(Column.getColumn("ComputerLimitToCustomerMapping", "CUSTOMER_ID"));
                final Criteria customerCriteria = new Criteria(new Column("ComputerLimitToCustomerMapping", "CUSTOMER_ID"), (Object)customerIds, 8);
                selectQuery.setCriteria(customerCriteria);
                final DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
                for (final Long customerId : customerIds) {
                    int allocatedPerCustomer = 0;
                    if (!isFreeEdition) {
                        // Each limit is read from the batch fetched above, not from a query per
                        // customer.
                        allocatedPerCustomer = (int)dataObject.getValue("ComputerLimitToCustomerMapping", "NO_OF_COMPUTERS", new Criteria(new Column("ComputerLimitToCustomerMapping", "CUSTOMER_ID"), (Object)customerId, 0));
                    }
                    if (allocatedPerCustomer == 0) {
                        int managed = 0;
                        // A customer with a nonzero limit is counted by its limit only. A customer
                        // with limit 0 adds nothing to the sum above and adds its managed count
                        // here, so no customer is counted twice.
                        if (!managedItemCustomerMapping.isEmpty() && managedItemCustomerMapping.containsKey(customerId)) {
                            managed = (int)managedItemCustomerMapping.get(customerId);
                        }
                        totalSystemAllocated += managed;
                    }
                }
            }
            CustomerUtil.logger.log(Level.INFO, "totalSystemAllocated computers count: {0}", new Object[] { totalSystemAllocated });
            CustomerInfoThreadLocal.setSkipCustomerFilter(skipCustomerFilter);
            // The test is strictly greater, so an allocation equal to the new license count is not
            // flagged.
            if (totalSystemAllocated > licenseCmptrCount) {
                CustomerUtil.logger.log(Level.INFO, "totalSystemAllocated computers count is greater than new licensed count: {0}", new Object[] { licenseCmptrCount });
                isLicenseLimitExceeded = true;
            }
            detailsMap.put("allocatedComputerCount", totalSystemAllocated);
            detailsMap.put("isLicenseLimitExceeded", isLicenseLimitExceeded);
            return detailsMap;
        }
        catch (final Exception ex) {
            CustomerUtil.logger.log(Level.SEVERE, "Exception in getting the total allocated computer count ", ex);
            throw ex;
        }
    }

    /**
     * Like isComputerLimitExceeded, but for computers and mobile devices together. Outside the
     * free edition the device limits and computer limits are summed; then each customer adds its
     * managed devices if its device limit is 0 and its managed computers if its computer limit is
     * 0. Example: device limits 30, computer limits 70, and one customer with both limits 0
     * managing 5 devices and 8 computers gives 113. The total is returned under
     * "allocatedDeviceCount" although it includes computers.
     */
    public Map<String, Object> isEndpointLimitExceeded(final int newEndpointCount) throws Exception {
        Boolean isEndpointLimitExceed = false;
        final Map detailsMap = new HashMap();
        int totalDeviceAllocated = 0;
        int totalSystemAllocated = 0;
        int totalEndpointsAllocated = 0;
        try {
            CustomerUtil.logger.log(Level.INFO, "Check if the totalAllocated device and system count is greater than new licensed count");
            final boolean isFreeEdition = LicenseProvider.getGeneralLicenseAPI().isFreeLicense();
            final String skipCustomerFilter = CustomerInfoThreadLocal.getSkipCustomerFilter();
            CustomerInfoThreadLocal.setSkipCustomerFilter("true");
            if (!isFreeEdition) {
                totalDeviceAllocated = this.getTotalAllottedDeviceCount(Optional.empty());
                final Object allocatedSystems = DBUtil.getSumOfValue("ComputerLimitToCustomerMapping", "NO_OF_COMPUTERS", null);
                if (allocatedSystems != null) {
                    totalSystemAllocated = (int)allocatedSystems;
                }
                totalEndpointsAllocated = totalDeviceAllocated + totalSystemAllocated;
            }
            CustomerUtil.logger.log(Level.INFO, "totalAllocated devices count, system count: {0} {1}", new Object[] { totalDeviceAllocated, totalSystemAllocated });
            final Long[] customerIds = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();
            final Map managedItemCustomerDeviceMapping = this.getManagedDeviceCount();
            final Map managedItemCustomerSystemMapping = CustomerInfoUtil.getInstance().getManagedComputersCount();
            if (customerIds != null) {
                for (final Long customerId : customerIds) {
                    int deviceAllocatedPerCustomer = 0;
                    int computerAllocatedPerCustomer = 0;
                    if (!isFreeEdition) {
                        // Here each customer's limits are read with one query per customer and
                        // table, unlike the single batch read in isComputerLimitExceeded.
                        deviceAllocatedPerCustomer = (int)DBUtil.getValueFromDB("DeviceLimitToCustomerMapping", "CUSTOMER_ID", customerId, "NO_OF_DEVICES");
                        computerAllocatedPerCustomer = (int)DBUtil.getValueFromDB("ComputerLimitToCustomerMapping", "CUSTOMER_ID", customerId, "NO_OF_COMPUTERS");
                    }
                    if (deviceAllocatedPerCustomer == 0) {
                        int managedDevices = 0;
                        if (!managedItemCustomerDeviceMapping.isEmpty() && managedItemCustomerDeviceMapping.containsKey(customerId)) {
                            managedDevices = (int)managedItemCustomerDeviceMapping.get(customerId);
                        }
                        totalEndpointsAllocated += managedDevices;
                    }
                    if (computerAllocatedPerCustomer == 0) {
                        int managedSystems = 0;
                        if (!managedItemCustomerSystemMapping.isEmpty() && managedItemCustomerSystemMapping.containsKey(customerId)) {
                            managedSystems = (int)managedItemCustomerSystemMapping.get(customerId);
                        }
                        totalEndpointsAllocated += managedSystems;
                    }
                }
            }
            CustomerUtil.logger.log(Level.INFO, "totalAllocated computers count: {0}", new Object[] { totalEndpointsAllocated });
            CustomerInfoThreadLocal.setSkipCustomerFilter(skipCustomerFilter);
            if (totalEndpointsAllocated > newEndpointCount) {
                CustomerUtil.logger.log(Level.INFO, "totalAllocated endpoints count is greater than new licensed count: {0}", new Object[] { newEndpointCount });
                isEndpointLimitExceed = true;
            }
            detailsMap.put("allocatedDeviceCount", totalEndpointsAllocated);
            detailsMap.put("isLicenseLimitExceeded", isEndpointLimitExceed);
            return detailsMap;
        }
        catch (final Exception ex) {
            CustomerUtil.logger.log(Level.SEVERE, "Exception in getting the total allocated device count ", ex);
            throw ex;
        }
    }

    /**
     * Device-only version: outside the free edition the device limits are summed, and each
     * customer whose device limit is 0 adds its managed devices. Example: limits 20 and 0, with
     * the second customer managing 7 devices, give 27, which exceeds a new count of 25.
     */
    public Map<String, Object> isMobileLimitExceeded(final int newDeviceCount) throws Exception {
        Boolean isMobileLimitExceeded = false;
        final Map detailsMap = new HashMap();
        int totalDeviceAllocated = 0;
        try {
            CustomerUtil.logger.log(Level.INFO, "Check if the totalAllocated device count is greater than new licensed count");
            final boolean isFreeEdition = LicenseProvider.getGeneralLicenseAPI().isFreeLicense();
            final String skipCustomerFilter = CustomerInfoThreadLocal.getSkipCustomerFilter();
            CustomerInfoThreadLocal.setSkipCustomerFilter("true");
            if (!isFreeEdition) {
                totalDeviceAllocated = this.getTotalAllottedDeviceCount(Optional.empty());
            }
            CustomerUtil.logger.log(Level.INFO, "totalAllocated devices count: {0}", new Object[] { totalDeviceAllocated });
            final Long[] customerIds = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();
            final Map managedItemCustomerMapping = this.getManagedDeviceCount();
            if (customerIds != null) {
                for (final Long customerId : customerIds) {
                    int allocatedPerCustomer = 0;
                    if (!isFreeEdition) {
                        allocatedPerCustomer = (int)DBUtil.getValueFromDB("DeviceLimitToCustomerMapping", "CUSTOMER_ID", customerId, "NO_OF_DEVICES");
                    }
                    if (allocatedPerCustomer == 0) {
                        int managed = 0;
                        if (!managedItemCustomerMapping.isEmpty() && managedItemCustomerMapping.containsKey(customerId)) {
                            managed = (int)managedItemCustomerMapping.get(customerId);
                        }
                        totalDeviceAllocated += managed;
                    }
                }
            }
            CustomerUtil.logger.log(Level.INFO, "totalAllocated computers count: {0}", new Object[] { totalDeviceAllocated });
            CustomerInfoThreadLocal.setSkipCustomerFilter(skipCustomerFilter);
            if (totalDeviceAllocated > newDeviceCount) {
                CustomerUtil.logger.log(Level.INFO, "totalAllocated devices count is greater than new licensed count: {0}", new Object[] { newDeviceCount });
                isMobileLimitExceeded = true;
            }
            detailsMap.put("allocatedDeviceCount", totalDeviceAllocated);
            detailsMap.put("isLicenseLimitExceeded", isMobileLimitExceeded);
            return detailsMap;
        }
        catch (final Exception ex) {
            CustomerUtil.logger.log(Level.SEVERE, "Exception in getting the total allocated device count ", ex);
            throw ex;
        }
    }

    /**
     * Fires a user-modified event for each login ID in users; importCustomerFromCSV passes the
     * logins whose mapping to a customer changed. Each event carries the login's current state,
     * read after that change: user ID and name, scope, whether the role is the default
     * administrator role, the customers from getCustomerDetailsForUser, and false for role and
     * scope changes. isPreviouslyManagingAllComputers is also read at this point, not before the
     * change.
     */
    public void invokeUserModifiedListeners(final ArrayList<Long> users) throws Exception {
        for (final Long loginID : users) {
            final Long userID = DCCoreUserHandler.getUserID(loginID);
            final UserEvent userEvent = new UserEvent();
            userEvent.loginID = loginID;
            userEvent.isPreviouslyManagingAllComputers = DCCoreUserHandler.isUserManagingAllComputers(loginID);
            userEvent.userID = userID;
            userEvent.isUserRoleChanged = false;
            userEvent.userName = SYMClientUtil.getUserNameforUserID(userID);
            userEvent.scope = DMUserHandler.getLoginScope(loginID).intValue();
            userEvent.isAdminUser = DMUserHandler.isDefaultAdministratorRole(DMUserHandler.getRoleIdForUser(loginID));
            userEvent.isUserScopeChanged = false;
            final ArrayList<Long> customerIdsListForUser = new ArrayList<Long>();
            final List<HashMap> customerList = CustomerInfoUtil.getInstance().getCustomerDetailsForUser(userID);
            for (final HashMap hashMap : customerList) {
                customerIdsListForUser.add((Long) hashMap.get("CUSTOMER_ID"));
            }
            userEvent.managedCustomers = customerIdsListForUser;
            UserListenerHandler.getInstance().invokeuserModifiedListeners(userEvent);
        }
    }
}
