/*
 * Serves the customer REST operations of a multi-customer server. It lists, reads, creates,
 * updates and deletes customers, sets each customer's computer and mobile-device allocation
 * limits, configures two license alert events, drives the CSV customer import, and keeps a few
 * banner, offer and trial flags. Public methods turn request maps into column-keyed properties, or
 * read rows and helper results back into plain maps, and turn failures into DCAPIException
 * carrying an error code and i18n key. Create and update follow a fixed order: check the limits,
 * write the customer row, then save logos, users, allocations and integration mappings. Those
 * later steps record partial failures in the response map instead of throwing.
 */
package com.me.dc.msp.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.alerts.AlertConstants;
import com.adventnet.sym.server.common.CSVImportUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.util.AgentSettingsUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.webclient.common.ProductUrlLoader;
import com.manageengine.service.MEAgentHandler;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.common.api.utils.I18N;
import com.me.dc.integration.core.IntegrationDBUtil;
import com.me.dc.integration.core.connectwise.service.CWManageCoreService;
import com.me.dc.integration.core.tracking.IntegrationMETrackUtil;
import com.me.dc.msp.core.CustomerUtil;
import com.me.dc.msp.core.DCMSPUtilApi;
import com.me.dc.msp.utils.DCAPICustomerConstants;
import com.me.dc.rebrand.core.RebrandDAOUtil;
import com.me.dc.server.addons.SecurityAddonHandler;
import com.me.dc.server.addons.utils.SecurityAddonHandlerUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.addons.AddOnHandler;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.common.DMModuleHandler;
import com.me.devicemanagement.framework.server.core.TimezoneUtil;
import com.me.devicemanagement.framework.server.csv.UEMSCSVReader;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicensePercentHandler;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.metracker.METrackParamManager;
import com.me.devicemanagement.framework.server.model.DCTimezone;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import com.me.devicemanagement.framework.server.util.EMSProductUtil;
import com.me.devicemanagement.framework.server.util.ServiceConstants;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.emsalerts.notifications.core.TemplatesUtil;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-request state. Each call builds its own response maps, so an instance carries only
 * the CustomerUtil helper and the two static loggers.
 */
public class MSPCustomerService {

    /**
     * Every count, allocation, user and logo lookup below goes through this one helper. No
     * customer data is cached on the service itself.
     */
    private CustomerUtil customerUtil = new CustomerUtil();
    private static Logger logger = Logger.getLogger("CustomerLogger");
    /**
     * Used only by the integration mapping path in addCustomerProductDataMapping. All other
     * logging goes to the customer logger.
     */
    private static Logger cwLogger = Logger.getLogger("CWManageLogger");

    /**
     * The helper reports an unknown customer by throwing an exception whose message is the
     * not-found i18n key. That case becomes CUSTOMER_NOT_FOUND carrying the requested ID, and any
     * other failure becomes a 500 internal error.
     */
    public static boolean isCustomerAccessibileByUser(Long customerID, DCUser dcUser) throws DCAPIException {
        try {
            return CustomerUtil.isCustomerAccessibleByUser(customerID, dcUser.isAdminUser(), dcUser.getUserID());
        } catch (Exception ex) {
            // Matching on the exact message text ties this branch to the key the helper throws. A
            // different message falls through to the generic 500 branch.
            if (ex.getMessage().equals("dc.rest.api.customer_update.customer_not_found")) {
                throw new DCAPIException(DCAPIErrorCodes.CUSTOMER_NOT_FOUND, "dc.rest.api.customer_update.customer_not_found", new String[]{String.valueOf(customerID)});
            } else {
                logger.log(Level.SEVERE, "Exception occurred while getting the customer billing details", ex);
                throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[]{});
            }
        }
    }

    /**
     * Method to get user's customer details.
     *
     * @param userID           long
     * @param customerIDParam
     * @param getAllDetails    boolean
     * @param isSDPCustomerAllowed
     * @return List of customer details
     * @throws DCAPIException
     */
    public List getAllCustomerDetails(Long userID, Long customerIDParam, Boolean getAllDetails, Boolean isSDPCustomerAllowed) throws DCAPIException {
        logger.log(Level.INFO, "Inside get customer details method.");
        try {
            // Loads, in one DataObject, the CustomerInfo rows the user may see. With getAllDetails
            // true, constructCustomerDetails later reads CustomerAddress rows from this same
            // object, so the helper must load them in that mode.
            DataObject customerInfoDO = customerUtil.getAllCustomerDetailsForUser(userID, getAllDetails);
            // The filter runs over the in-memory DataObject, not the database. With an ID it
            // narrows to that customer. Without one, and with SDP customers allowed, the criteria
            // stays null and is passed as is.
            Criteria customerIDCrit = (customerIDParam != null) ? new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_ID"), customerIDParam, 0) : null;
            if (!isSDPCustomerAllowed) {
                // When SDP customers are not allowed, a SCOPE condition with value 1 is added:
                // ANDed onto the ID condition if there is one, used alone otherwise. Example: ID 5
                // and SDP not allowed gives CUSTOMER_ID 5 AND SCOPE 1.
                customerIDCrit = (customerIDParam != null) ? customerIDCrit.and(new Criteria(Column.getColumn("CustomerInfo", "SCOPE"), 1, 0)) : new Criteria(Column.getColumn("CustomerInfo", "SCOPE"), 1, 0);
            }
            Iterator iterator = customerInfoDO.getRows("CustomerInfo", customerIDCrit);
            // Saves the caller's skip-customer-filter value and forces it to "true" while the
            // allocation maps and rows are read. The saved value is put back after the loop.
            String skipCustomerFilter = CustomerInfoThreadLocal.getSkipCustomerFilter();
            CustomerInfoThreadLocal.setSkipCustomerFilter("true");
            // Both maps are keyed by customer ID and stay empty on a free license. Every customer
            // then shows 0 for both limits.
            Map<Long, Integer> allottedComputerCount = getAllottedComputerCount(Optional.empty());
            Map<Long, Integer> allottedDeviceCount = getAllottedDeviceCount(Optional.empty());
            List<Map> customerList = new ArrayList<>();
            JSONArray detailsArray = new JSONArray();
            Map<String,String> MDMCustomerNameToId = new HashMap<>();
            // The MSP utility API may be absent. Each branch below then falls back to local logo
            // paths and uses the local customer ID as mdmCustomerID.
            DCMSPUtilApi mspUtil = DCApiFactoryProvider.getDCMSPUtilApi();
            if(mspUtil != null) {
                JSONObject mdmCustomerDetails = mspUtil.getMDMCustomerDetails(null);
                // Only a CustomerDetails array in the result is used. Otherwise detailsArray stays
                // empty and the name map below is empty.
                if(mdmCustomerDetails != null && mdmCustomerDetails.has("CustomerDetails"))
                    detailsArray = mdmCustomerDetails.getJSONArray("CustomerDetails");
            }

            // Builds a customer-name to MDM-ID map from the API result. A duplicate name keeps the
            // last ID seen, and a customer missing from it later gets a null mdmCustomerID.
            for(Object details : detailsArray){
                JSONObject jsonDetails = (JSONObject) details;
                MDMCustomerNameToId.put(jsonDetails.getString("CUSTOMER_NAME"), jsonDetails.getString("CUSTOMER_ID"));
            }
            while (iterator.hasNext()) {
                Row customerInfo = (Row) iterator.next();
                Map<String, Object> customerDetails = new HashMap<>();
                // Scope is reported only on an MSP build with bundled integration, and a SCOPE of
                // 2 also adds isSDPCustomer. The column value is cast to Long, so it must hold a
                // Long there.
                if (CustomerInfoUtil.getInstance().isMSP() && SolutionUtil.getInstance().isBundledIntegration()) {
                    Long scope = (Long) customerInfo.get("SCOPE");
                    customerDetails.put("scope", scope);
                    if (scope.longValue() == 2L) {
                        customerDetails.put("isSDPCustomer", true);
                    }
                }
                Long customerID = (Long) customerInfo.get("CUSTOMER_ID");
                String customerName = (String) customerInfo.get("CUSTOMER_NAME");
                // Short form: ID, name, branch office count and mdmCustomerID only. It skips the
                // logo, allocation, license alert and integration lookups of the full form.
                if (!getAllDetails) {
                    customerDetails.put("customerID", customerID);
                    customerDetails.put("customerName", customerName);

                    Criteria criteria = new Criteria(Column.getColumn("BranchOfficeDetails", "CUSTOMER_ID"), customerID, 0);
                    // Counts this customer's BranchOfficeDetails rows with a separate database
                    // query, not from the loaded DataObject.
                    int roCount = DBUtil.getRecordCount("BranchOfficeDetails", "BRANCH_OFFICE_ID", criteria);
                    customerDetails.put("roCount", roCount);

                    if(mspUtil != null) {
                        customerDetails.put("mdmCustomerID", MDMCustomerNameToId.get(customerName));
                    } else {
                        customerDetails.put("mdmCustomerID", customerID);
                    }
                } else {
                    // Full form: constructCustomerDetails fills the profile and address fields.
                    // The steps below add logo paths, limits, alert settings and integration data.
                    customerDetails = constructCustomerDetails(customerInfo, customerInfoDO);
                    if(mspUtil != null) {
                        // constructCustomerDetails always puts isCustomLogoEnabled, so the key is
                        // present here. It is read for the logo lookup and then removed before the
                        // map is returned.
                        boolean isCustomerLogoEnabled = Boolean.parseBoolean(customerDetails.get("isCustomLogoEnabled").toString());
                        customerDetails.putAll(mspUtil.getCustomerLogoPath(customerIDParam, isCustomerLogoEnabled));
                        customerDetails.put("mdmCustomerID", MDMCustomerNameToId.get(customerName));
                    } else {
                        getCustomerLogoPath(customerIDParam, customerDetails);
                        customerDetails.put("mdmCustomerID", customerID);
                    }
                    getAgentLogoPath(customerIDParam, customerDetails);
                    customerDetails.remove("isCustomLogoEnabled");
                    // A missing allocation entry leaves that limit at 0. isAllocationLimitModel is
                    // true when the sum is positive: 10 computers and 0 devices gives true, 0 and
                    // 0 gives false.
                    int computerCount = 0, deviceCount = 0;
                    if (allottedComputerCount.containsKey(customerID)) {
                        computerCount = allottedComputerCount.get(customerID);
                    }
                    customerDetails.put("computerLimit", computerCount);
                    if (allottedDeviceCount.containsKey(customerID)) {
                        deviceCount = allottedDeviceCount.get(customerID);
                    }
                    customerDetails.put("mobileDeviceLimit", deviceCount);
                    boolean isAllocLimitSet = (computerCount + deviceCount) > 0;
                    customerDetails.put("isAllocationLimitModel", isAllocLimitSet);
                    TemplatesUtil templatesUtil = new TemplatesUtil();
                    MSPCustomerAlertService customerAlertService = new MSPCustomerAlertService();
                    // Picks whose alert settings to read: the last user who updated the
                    // usage-limit event, else the last for the exceed-limit event, else the
                    // requesting user. Each lookup runs twice, once to test and once to read.
                    Long olduserID;
                    if (customerAlertService.getEventLastUpdatedUser((Long) getLicenseList().get("licenseUsageLimit"), customerID) != null) {
                        olduserID = customerAlertService.getEventLastUpdatedUser((Long) getLicenseList().get("licenseUsageLimit"), customerID);
                    } else if (customerAlertService.getEventLastUpdatedUser((Long) getLicenseList().get("licenseExceedLimit"), customerID) != null) {
                        olduserID = customerAlertService.getEventLastUpdatedUser((Long) getLicenseList().get("licenseExceedLimit"), customerID);
                    } else {
                        olduserID = userID;
                    }
                    // Builds the same license alert structure as getConfigureAlerts. constructJSON
                    // gives each alert's percent, then constructHashTable adds its event code and
                    // enabled flag.
                    Hashtable hashtable = new Hashtable();
                    Hashtable licenseTable = constructJSON(getLicenseList(), customerID);
                    hashtable.put("license", licenseTable);
                    DataObject eventTemplateDO = templatesUtil.getEventDO(olduserID, customerID);
                    List emailIdSubsribedEventList = new ArrayList();
                    ArrayList alertsEnabledList = templatesUtil.getAlertsEnabledEventList(customerID, olduserID);
                    // constructHashTable also fills emailIdSubsribedEventList with the event IDs
                    // that have an email template relation. The email lookup below needs that
                    // list, so this call must come first.
                    Hashtable licenseHash = constructHashTable((Hashtable) hashtable.get("license"), getLicenseList(), emailIdSubsribedEventList, eventTemplateDO, alertsEnabledList);
                    // The notification email is read only for the events collected in the list
                    // above. An empty list comes from no email relation rows.
                    String notificationEmail = templatesUtil.getEmailAddressForEvent(customerID, olduserID, emailIdSubsribedEventList);
                    licenseHash.put("notificationEmail", notificationEmail);
                     // An empty product name means the customer is not mapped to an integrated
                     // product. In that case only isOtherProductCustomer false is returned.
                     String productName = IntegrationDBUtil.getIntegratedProductNameOfCustomer(customerID);
                    boolean isOtherProductCustomer = !productName.isEmpty();
                    Map otherProductCustomerMap = new HashMap<>();
                    otherProductCustomerMap.put("isOtherProductCustomer", isOtherProductCustomer);
                    if (isOtherProductCustomer) {
                        // The short product code "SDP", in any case, is replaced by a longer
                        // display name. Any other product name passes through unchanged.
                        if (productName.equalsIgnoreCase("SDP")) {
                            productName = "ManageEngine ServiceDesk Plus MSP";
                        }
                        otherProductCustomerMap.put("productName", productName);
                    }
                    customerDetails.put("otherProductCustomerMap", otherProductCustomerMap);
                    customerDetails.put("license", licenseHash);
                }
                customerList.add(customerDetails);
            }
            CustomerInfoThreadLocal.setSkipCustomerFilter(skipCustomerFilter);
            return customerList;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while getting customer details.", ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[]{});
        }
    }

    /**
     * Method to get user's customer details.
     *
     * @param userID     long
     * @param customerID
     * @return Map of customer details
     * @throws DCAPIException
     */
    public Map<String, Object> getCustomerDetail(Long userID, Long customerID) throws DCAPIException {
        // A null customerID leaves the list empty and takes the not-found path, instead of listing
        // every customer. With an ID, the full form is requested with SDP customers allowed.
        List<Map<String, Object>> allCustomerDetails = new ArrayList<Map<String, Object>>();
        if (customerID != null) {
            allCustomerDetails = getAllCustomerDetails(userID, customerID, true, true);
        }
        if (allCustomerDetails.isEmpty()) {
            logger.log(Level.SEVERE, "Specified customer {0} not found.", new Object[]{customerID});
            throw new DCAPIException(DCAPIErrorCodes.CUSTOMER_NOT_FOUND, "dc.rest.api.customer_update.customer_not_found", new String[]{String.valueOf(customerID)});
        }
        // Only the first map is returned. The list was filtered by this customer's ID above.
        return allCustomerDetails.get(0);
    }

    /**
     * Method to construct customer details.
     *
     * @param customerInfo   Row
     * @param customerInfoDO DataObject
     * @return Map of customer details
     * @throws DCAPIException
     * @throws DataAccessException
     */
    private Map<String, Object> constructCustomerDetails(Row customerInfo, DataObject customerInfoDO) throws DCAPIException, DataAccessException {
        // Reads one CustomerInfo row plus its CustomerAddress row from the preloaded DataObject.
        // It returns a map keyed by the API field names used across this class.
        Map<String, Object> customerDetails = new HashMap<>();
        Long customerID = (Long) customerInfo.get("CUSTOMER_ID");
        String customerName = (String) customerInfo.get("CUSTOMER_NAME");
        String timeZone = (String) customerInfo.get("TIMEZONE");
        // Unboxing the Boolean means IS_CUSTOM_LOGO_ENABLE must be non-null in the row.
        boolean customLogoEnabled = (Boolean) customerInfo.get("IS_CUSTOM_LOGO_ENABLE");
        customerDetails.put("customerID", customerID);
        customerDetails.put("customerName", customerName);
        // Optional text columns are read through getOrDefault with "" as the fallback, so the
        // response carries strings for them.
        customerDetails.put("accountHeadName", DBUtil.getOrDefault(customerInfo, "ACCOUNT_HEAD_NAME", ""));
        getTimezone(timeZone, customerDetails);
        customerDetails.put("customerEmail", DBUtil.getOrDefault(customerInfo, "CUSTOMER_EMAIL", ""));
        customerDetails.put("isCustomLogoEnabled", customLogoEnabled);
        // Adds the associatedUserList built by getAssociateUserDetails for this customer, so each
        // full customer read runs its own user query.
        customerDetails.put("associatedUser", getAssociateUserDetails(customerID));

        Criteria customerIDCrit = new Criteria(Column.getColumn("CustomerAddress", "CUSTOMER_ID"), customerID, 0);
        // The address row is chosen from the same DataObject by customer ID. Every address field
        // below reads from it through getOrDefault.
        Row customerAddrRow = customerInfoDO.getRow("CustomerAddress", customerIDCrit);
        customerDetails.put("companyName", DBUtil.getOrDefault(customerAddrRow, "COMPANY_NAME", ""));
        customerDetails.put("description", DBUtil.getOrDefault(customerAddrRow, "DESCRIPTION", ""));
        // The address list always starts with DOOR_NO, then adds STREET and LANDMARK only when
        // they are not "--". Example: door "12", street "--", landmark "Park" gives ["12",
        // "Park"].
        ArrayList<String> address = new ArrayList<String>();
        address.add((String) DBUtil.getOrDefault(customerAddrRow, "DOOR_NO", ""));
        if (!DBUtil.getOrDefault(customerAddrRow, "STREET", "").equals("--")) {
            address.add((String) DBUtil.getOrDefault(customerAddrRow, "STREET", ""));
        }
        if (!DBUtil.getOrDefault(customerAddrRow, "LANDMARK", "").equals("--")) {
            address.add((String) DBUtil.getOrDefault(customerAddrRow, "LANDMARK", ""));
        }
        customerDetails.put("address", address);
        customerDetails.put("city", DBUtil.getOrDefault(customerAddrRow, "CITY", ""));
        customerDetails.put("state", DBUtil.getOrDefault(customerAddrRow, "STATE", ""));
        customerDetails.put("country", DBUtil.getOrDefault(customerAddrRow, "COUNTRY", ""));
        customerDetails.put("postalCode", DBUtil.getOrDefault(customerAddrRow, "POSTALCODE", ""));
        customerDetails.put("phoneNo", DBUtil.getOrDefault(customerAddrRow, "LANDLINE", ""));
        customerDetails.put("fax", DBUtil.getOrDefault(customerAddrRow, "FAX", ""));
        customerDetails.put("website", DBUtil.getOrDefault(customerAddrRow, "WEB_URL", ""));

        return customerDetails;
    }

    /**
     * Method to get timezone based on the timezone code.
     *
     * @param timeZoneID       String
     * @param customerDetails
     */
    private void getTimezone(String timeZoneID, Map<String, Object> customerDetails) {
        // A null ID stores a null timeZone. Otherwise the DCTimezone from TimezoneUtil is stored
        // as the value, not its ID string.
        DCTimezone timeZone = null;
        if (timeZoneID != null) {
            timeZone = TimezoneUtil.getTimeZone(timeZoneID);
        }
        customerDetails.put("timeZone", timeZone);
    }

    /**
     * Method to get associate users.
     *
     * @param customerID
     * @return Map of user details
     * @throws DCAPIException
     */
    public Map getAssociateUserDetails(Long customerID) throws DCAPIException {
        try {
        	// A UM_ROLE_NAME criteria against the admin role names, passed to both user lookups so
        	// that both branches use the same role filter.
        	Criteria avoidAdminCriteria = new Criteria(Column.getColumn("UMRole", "UM_ROLE_NAME"), DMUserHandler.getAdminRoles().toArray(), 9);
            Map<String, Object> userDetails = new LinkedHashMap<>();
            // With a customer ID the result holds associatedUserList, each entry carrying
            // onlyCustomer. Without one it holds userList with every returned user and no
            // onlyCustomer flag.
            if (customerID != null) {
                List<Hashtable> dcUsers = DMUserHandler.getDCUsers(avoidAdminCriteria, Optional.of(customerID));
                // The users mapped to this customer. Only users returned by getDCUsers whose
                // LOGIN_ID appears in this list are kept.
                List associatedUsers = CustomerInfoUtil.getInstance().getUsersForCustomer(customerID);
                List<Map<String, Object>> associatedUserList = new ArrayList<>();
                for (Hashtable dcUser : dcUsers) {
                    Map<String, Object> user = new HashMap<>();
                    // toString on ROLE, USER_ID and NAME requires each Hashtable to carry those
                    // keys. A missing key throws and is reported as a fetch failure. USER_ID is
                    // returned as a string.
                    user.put("userRole", dcUser.get("ROLE").toString());
                    user.put("userID", dcUser.get("USER_ID").toString());
                    user.put("userName", dcUser.get("NAME").toString());
                    // Membership is tested by LOGIN_ID, while the entry exposes USER_ID. contains
                    // uses equals, so the mapped list must hold login IDs of the same type as the
                    // Hashtable values.
                    if (associatedUsers.contains(dcUser.get("LOGIN_ID"))) {
                        user.put("onlyCustomer", dcUser.get("OnlyCustomer"));
                        associatedUserList.add(user);
                    }
                }
                userDetails.put("associatedUserList", associatedUserList);
            } else {
                List<Hashtable> dcUsers = customerUtil.getUsersListForAllCustomers(avoidAdminCriteria, Optional.empty());
                List<Map<String, Object>> users = new ArrayList<>();
                for (Hashtable dcUser : dcUsers) {
                    Map<String, Object> user = new HashMap<>();
                    user.put("userRole", dcUser.get("ROLE").toString());
                    user.put("userID", dcUser.get("USER_ID").toString());
                    user.put("userName", dcUser.get("NAME").toString());
                    users.add(user);
                }
                userDetails.put("userList", users);
            }
            return userDetails;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while getting the user details for associate.", e);
            throw new DCAPIException(DCAPIErrorCodes.USER_DETAILS_FETCH_FAILED, "dc.rest.api.users.fetch.error_message", new String[]{});
        }
    }

    /**
     * Method to construct customer details are key, value pair.
     *
     * @param customerDetails Map of customer details
     * @return properties
     */
    private Properties constructCustomerProperties(Map customerDetails) {
        logger.log(Level.INFO, "Inside construct customer properties method");
        // Maps API field names to column names and copies only keys present in the input. A
        // partial request therefore yields a partial property set. SCOPE is never set here.
        Properties customerProperties = new Properties();
        if (customerDetails.containsKey("customerID")) {
            customerProperties.put("CUSTOMER_ID", customerDetails.get("customerID"));
        }
        if (customerDetails.containsKey("customerName")) {
            // The name is trimmed before storage. The other string fields are copied untrimmed.
            customerProperties.put("CUSTOMER_NAME", customerDetails.get("customerName").toString().trim());
        }
        if (customerDetails.containsKey("customerEmail")) {
            customerProperties.put("CUSTOMER_EMAIL", customerDetails.get("customerEmail"));
        }

        if (customerDetails.containsKey("companyName")) {
            customerProperties.put("COMPANY_NAME", customerDetails.get("companyName"));
        }
        if (customerDetails.containsKey("description")) {
            customerProperties.put("DESCRIPTION", customerDetails.get("description"));
        }
        ArrayList<String> address = new ArrayList<String>();
        // Address lines arrive as indexed keys address[0], address[1] and so on. The loop stops at
        // the first missing index, so address[0] and address[2] without address[1] give one line.
        for (int lineCount = 0; customerDetails.containsKey("address[" + lineCount + "]"); lineCount++) {
            address.add((String) customerDetails.get("address[" + lineCount + "]"));
        }
        // Positions 0, 1 and 2 map to DOOR_NO, STREET and LANDMARK. An empty string skips its
        // column, and lines past the third are ignored.
        if ((address.size() > 0) && (!address.get(0).isEmpty())) {
            customerProperties.put("DOOR_NO", address.get(0));
        }
        if ((address.size() > 1) && (!address.get(1).isEmpty())) {
            customerProperties.put("STREET", address.get(1));
        }
        if ((address.size() > 2) && (!address.get(2).isEmpty())) {
            customerProperties.put("LANDMARK", address.get(2));
        }
        if (customerDetails.containsKey("city")) {
            customerProperties.put("CITY", customerDetails.get("city"));
        }
        if (customerDetails.containsKey("postalCode")) {
            customerProperties.put("POSTALCODE", customerDetails.get("postalCode"));
        }
        if (customerDetails.containsKey("state")) {
            customerProperties.put("STATE", customerDetails.get("state"));
        }
        if (customerDetails.containsKey("country")) {
            customerProperties.put("COUNTRY", customerDetails.get("country"));
        }
        if (customerDetails.containsKey("fax")) {
            customerProperties.put("FAX", customerDetails.get("fax"));
        }
        if (customerDetails.containsKey("phoneNo")) {
            customerProperties.put("LANDLINE", customerDetails.get("phoneNo"));
        }
        if (customerDetails.containsKey("website")) {
            customerProperties.put("WEB_URL", customerDetails.get("website"));
        }
        if (customerDetails.containsKey("computerLimit")) {
            // The allocation limits go in as given. checkLicenseAllocation has already removed any
            // limit it rejected, so a rejected limit never reaches the properties.
            customerProperties.put("NO_OF_COMPUTERS", customerDetails.get("computerLimit"));
        }
        if (customerDetails.containsKey("mobileDeviceLimit")) {
            // The column name for the device limit comes from the MSP MDM utility API, not from a
            // constant in this class.
            customerProperties.put(DCApiFactoryProvider.getMSPMDMUtilAPI().deviceLimitColumnName(), customerDetails.get("mobileDeviceLimit"));
        }
        if (customerDetails.containsKey("isAddonEnabled")) {
            // isAddonEnabled and defaultROName keep their API names rather than being mapped to
            // column names.
            customerProperties.put("isAddonEnabled", customerDetails.get("isAddonEnabled"));
        }
        if (customerDetails.containsKey("isCustomLogoEnabled")) {
            // Parses the value's toString, so both Boolean and string input work. Anything other
            // than "true" in any case becomes false.
            customerProperties.put("IS_CUSTOM_LOGO_ENABLE", Boolean.parseBoolean(customerDetails.get("isCustomLogoEnabled").toString()));
        }
        if (customerDetails.containsKey("timeZone")) {
            customerProperties.put("TIMEZONE", customerDetails.get("timeZone"));
        }
        if (customerDetails.containsKey("accountHeadName")) {
            customerProperties.put("ACCOUNT_HEAD_NAME", customerDetails.get("accountHeadName").toString());
        }
        if (customerDetails.containsKey("defaultROName")) {
            customerProperties.put("defaultROName", customerDetails.get("defaultROName"));
        }
        return customerProperties;
    }

    /**
     * Method to create customer.
     *
     * @param customerDetails Map of customer details
     * @param uploadedFiles   file
     * @param userName        String
     * @return Map of new customer details
     * @throws DCAPIException
     */
    public Map<String, Object> createCustomer(Map<String, String> customerDetails, Map<String, UploadedFileItem> uploadedFiles, String userName) throws DCAPIException {
        logger.log(Level.INFO, "Inside create customer method.");
        // The response map collects the partial-failure entries (allotLimit, rebrand,
        // associateUsers, invokeListener) next to the success fields.
        Map<String, Object> response = new HashMap<>();
        // The tray icon follows the agent logo unless alsoRebrandTrayIcon is sent.
        boolean alsoRebrandTrayIcon = true;
        // The limit check runs first with isUpdate false. It may remove an invalid computerLimit
        // or mobileDeviceLimit from customerDetails and add allotLimit to the response, but it
        // never stops creation on its own.
        checkLicenseAllocation(customerDetails, response, false);
        // Properties are built after the check, so a limit it removed is not written with the new
        // row.
        Properties customerProperties = constructCustomerProperties(customerDetails);
        DCEventLogUtil dcEventLogUtil = DCEventLogUtil.getInstance();
        if (customerDetails.containsKey("alsoRebrandTrayIcon")) {
            alsoRebrandTrayIcon = Boolean.parseBoolean(customerDetails.get("alsoRebrandTrayIcon"));
        }
        // Any upload in the customerLogo field turns the custom logo flag on, overriding
        // isCustomLogoEnabled from the request. uploadedFiles must not be null here, although
        // saveUploadedLogos accepts null.
        if (uploadedFiles.values().stream().anyMatch((uploadedFileItem) -> (uploadedFileItem.getFieldName().equalsIgnoreCase("customerLogo")))) {
            customerProperties.put("IS_CUSTOM_LOGO_ENABLE", true);
        }
        // Integration IDs are validated before anything is written, so an unknown mapping fails
        // the request with no customer created.
        validateCustomerProductDataMapping(customerDetails);
        String customerName = customerDetails.get("customerName");
        logger.log(Level.INFO, "Creating the customer...");
        Long customerID = -2L, branchID = null;
        try {
            DCMSPUtilApi mspUtil = DCApiFactoryProvider.getDCMSPUtilApi();
            if(mspUtil != null) {
                // With the MSP API, creation is refused once the existing customer count reaches
                // the limit. Example: limit 10 with 10 customers throws CUSTOMER_LIMIT_EXCEEDED
                // and increments the failure counter.
                Integer customerLimit = mspUtil.getCustomerLimit();
                Integer existingCustomerCount = CustomerInfoUtil.getInstance().getCustomerInfoList().size();
                if (existingCustomerCount >= customerLimit) {
                    logger.log(Level.INFO, "Customer creation failed. Customer Limit Reached.");
                    METrackParamManager.incrementMETrackParams("CustomersAdditionFailedCount");
                    throw new DCAPIException(DCAPIErrorCodes.CUSTOMER_LIMIT_EXCEEDED, "dc.rest.api.customer.creation_failed", new String[]{"Customer Limit Reached."});
                }
                customerID = mspUtil.addCustomer(customerProperties);
                // mdmCustomerID is returned only if addCustomer put MDM_CUSTOMER_ID into the
                // properties object it was given.
                if(customerProperties.containsKey("MDM_CUSTOMER_ID")) {
                    response.put("mdmCustomerID",customerProperties.get("MDM_CUSTOMER_ID"));
                }
            } else {
                // Without the MSP API, the local customer ID also serves as the mdmCustomerID.
                customerID = CustomerInfoUtil.getInstance().addCustomer(customerProperties);
                response.put("mdmCustomerID",customerID);
            }
            // -1 from either addCustomer means the name already exists. This throw happens inside
            // the try but is rethrown unchanged by the generic catch.
            if (customerID.equals(-1L)) {
                logger.log(Level.INFO, "Customer creation failed. Name already available in database.");
                METrackParamManager.incrementMETrackParams("CustomersAdditionFailedCount");
                throw new DCAPIException(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.CUSTOMER_NAME_ALREADY_AVAILABLE, "dc.rest.api.customer_creation.name_already_available", new String[]{});
            }
            // Once the row exists, a root certificate is generated for it. The default branch
            // office ID is read for the response as defaultROID.
            CustomerInfoUtil.getInstance().generateRootCertificateForCustomer(customerID);
            branchID = (Long) DBUtil.getValueFromDB("DefaultBranchOffice", "CUSTOMER_ID", customerID, "BRANCH_OFFICE_ID");
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "Exception occurred while adding the customer.", e);
            String i18n = "desktopcentral.webclient.admin.CustomerInfoAction.Customer.add_failure";
            dcEventLogUtil.addEvent(2802, userName, null, i18n, customerName, true);
            METrackParamManager.incrementMETrackParams("CustomersAdditionFailedCount");
            throw new DCAPIException(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.CUSTOMER_CREATION_FAILED, "dc.rest.api.customer.creation_failed", new String[]{});
        } catch (Exception e) {
            // DCAPIException is rethrown first, so the limit and duplicate-name errors still fail
            // the call. Any other exception is only reported under invokeListener, and creation
            // carries on.
            if (e instanceof DCAPIException)
                throw (DCAPIException) e;
            logger.log(Level.SEVERE, "Exception occurred while invoking customer event listener for create customer.", e);
            Map<String, Object> message = new HashMap<>();
            message.put("errorCode", DCAPIErrorCodes.CUSTOMER_EVENT_LISTENER_INVOKE_FAILED);
            message.put("errorMsg", I18N.getMsg("dc.rest.api.customer_event_invoke.error_message", new Object[]{}));
            response.put("invokeListener", message);
        }
        String i18n = "desktopcentral.webclient.admin.CustomerInfoAction.Customer.Added";
        dcEventLogUtil.addEvent(2801, userName, null, i18n, customerName, true, customerID);
        // The new ID is written back as a string. updateLicenseAllocation and
        // addCustomerProductDataMapping read customerID from this map, not from a parameter.
        customerDetails.put("customerID", customerID.toString());
        // The steps after creation report their own failures in the response and never undo the
        // customer row already written.
        saveUploadedLogos(customerID, uploadedFiles, response);
        // Writes the tray icon option only when it differs from the stored value, so settings XMLs
        // are regenerated only on a real change.
        changeAgentTrayIconLogo(customerID, alsoRebrandTrayIcon, response);
        if (customerDetails.containsKey("companyName")) {
            customerUtil.saveCompanyName(customerID, String.valueOf(customerDetails.get("companyName")));
        }
        // Users are mapped from the assignedUsers string in the request, if that key is present.
        addAssociatedUsers(customerDetails, customerID, response);
        // A limit absent from the request, or removed by the check above, is stored as 0.
        updateLicenseAllocation(customerDetails, response);
        // Integration mapping runs only in integration mode or with the CW manage service enabled.
        // This is the same condition validateCustomerProductDataMapping checks.
        if (SolutionUtil.getInstance().isIntegrationMode() || CWManageCoreService.getInstance().isEnabled()) {
            addCustomerProductDataMapping(customerDetails);
        }
        response.put("createCustomer", "Created Successfully");
        response.put("customerID", customerID);
        response.put("defaultROID", branchID);
        return response;
    }

    /**
     * Method to save the uploaded logo image to the respective path.
     *
     * @param customerID Long
     * @param fileMap    Map of files
     * @param response   Map of response
     */
    private void saveUploadedLogos(Long customerID, Map<String, UploadedFileItem> fileMap, Map<String, Object> response) {
        // A null map means nothing was uploaded.
        if (fileMap == null) {
            return;
        }
        for (Map.Entry<String, UploadedFileItem> entry : fileMap.entrySet()) {
            UploadedFileItem uploadedFileItem = entry.getValue();
            // Files are routed by form field name, ignoring case. Other fields are ignored, and a
            // failed copy only adds a rebrand entry to the response.
            if ("customerLogo".equalsIgnoreCase(uploadedFileItem.getFieldName())) {
                copyLogo(customerID, uploadedFileItem, response);
            } else if ("rebrandedAgentLogo".equalsIgnoreCase(uploadedFileItem.getFieldName())) {
                copyAgentLogo(customerID, uploadedFileItem, response);
            }
        }
    }

    /**
     * Method to change the agent tray icon logo
     *
     * @param customerID
     * @param alsoRebrandTrayIcon
     * @param response
     */
    private void changeAgentTrayIconLogo(Long customerID, Boolean alsoRebrandTrayIcon, Map<String, Object> response) {
        try {
            // Compares the stored IS_FOR_TRAY_ICON string with the requested flag, ignoring case.
            // Example: stored "false" and true requested updates and regenerates. Stored "TRUE"
            // and true requested does nothing.
            String previousRebrandingOption = new RebrandDAOUtil().getRebrandColumn("IS_FOR_TRAY_ICON", customerID);
            if (!previousRebrandingOption.equalsIgnoreCase(alsoRebrandTrayIcon.toString())) {
                new RebrandDAOUtil().updateRebrandColumn("IS_FOR_TRAY_ICON", alsoRebrandTrayIcon.toString(), customerID);
                // Agent settings XMLs are regenerated only after the column is updated, and only
                // on a changed value.
                AgentSettingsUtil.generateAgentSettingsXMLs(customerID);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while setting the agent logo for the tray icon", e);
            Map<String, Object> message = new HashMap<>();
            message.put("errorCode", DCAPIErrorCodes.REBRAND_LOGO_CHANGE_TRAY_ICON__FAILED);
            message.put("errorMsg", I18N.getMsg("dc.rest.api.rebrand.move.error_message", new Object[]{}));
            response.put("rebrand", message);
        }
    }

    /**
     * Method to copy the uploaded logo to the custom logo path.
     *
     * @param customerID         Long
     * @param uploadedFileItem   FileItem
     * @param response           Map of response
     */
    private void copyLogo(Long customerID, UploadedFileItem uploadedFileItem, Map<String, Object> response) {
        logger.log(Level.INFO, "Inside copy logo method");
        try {
            // Creates the customer's logo folder through the file access API before writing the
            // fixed name customer-logo.png.
            String logoFolderPath = DCMetaDataUtil.getInstance().getCustomerLogoFolderPath(customerID);
            ApiFactoryProvider.getFileAccessAPI().createDirectory(logoFolderPath);
            String filePath = logoFolderPath + File.separator + "customer-logo.png";
            // Deletes an existing customer-logo.png first, so each upload replaces the previous
            // logo under the same name.
            if (ApiFactoryProvider.getFileAccessAPI().isFileExists(filePath)) {
                logger.log(Level.INFO, "Removing the already available file with the same name.");
                ApiFactoryProvider.getFileAccessAPI().deleteFile(filePath);
            }
            // The uploaded temp file is streamed into place through the file access API rather
            // than moved.
            InputStream fis = Files.newInputStream(uploadedFileItem.getUploadedFile().toPath());
            ApiFactoryProvider.getFileAccessAPI().writeFile(filePath, fis);
            fis.close();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while moving the uploaded logo file to customer data folder.", e);
            Map<String, Object> message = new HashMap<>();
            message.put("errorCode", DCAPIErrorCodes.REBRAND_LOGO_MOVE_FAILED);
            message.put("errorMsg", I18N.getMsg("dc.rest.api.rebrand.move.error_message", new Object[]{}));
            response.put("rebrand", message);
        }
    }

    /**
     * Method to copy the uploaded agent logo to the custom agent logo path.
     *
     * @param customerID         Long
     * @param uploadedFileItem   FileItem
     * @param response           Map of response
     */
    private void copyAgentLogo(Long customerID, UploadedFileItem uploadedFileItem, Map<String, Object> response) {
        try {
            // Builds <client data dir>/images/rebranded-agent-logo.gif for this customer. The file
            // is overwritten without a separate delete.
            String filePath = DCMetaDataUtil.getInstance().getClientDataDir(customerID);
            filePath = filePath + File.separator + "images" + File.separator + "rebranded-agent-logo.gif";
            InputStream fis = Files.newInputStream(uploadedFileItem.getUploadedFile().toPath());
            ApiFactoryProvider.getFileAccessAPI().writeFile(filePath, fis);
            StringBuilder agentLogoDirectory = new StringBuilder();
            // The stored ICON_PATH is a web path, not the file path. Example: customer 7 on
            // Windows builds \client-data\7\images\rebranded-agent-logo.gif, which becomes
            // /client-data/7/images/rebranded-agent-logo.gif.
            agentLogoDirectory.append(File.separator).append("client-data").append(File.separator).append(customerID).append(File.separator).append("images");
            String webUrlForIcon = agentLogoDirectory.append(File.separator).append("rebranded-agent-logo.gif").toString().replace(File.separator, "/");
            new RebrandDAOUtil().updateRebrandColumn("ICON_PATH", webUrlForIcon, customerID);
            // Settings XMLs are regenerated after ICON_PATH is updated, so they are built from the
            // new column value.
            AgentSettingsUtil.generateAgentSettingsXMLs(customerID);
            fis.close();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while moving the uploaded agent logo file to customer data folder.", e);
            Map<String, Object> message = new HashMap<>();
            message.put("errorCode", DCAPIErrorCodes.REBRAND_LOGO_MOVE_FAILED);
            message.put("errorMsg", I18N.getMsg("dc.rest.api.rebrand.move.error_message", new Object[]{}));
            response.put("rebrand", message);
        }
    }

    /**
     * Method to add associated users to the customer.
     *
     * @param customerDetails Map of customer details
     * @param customerID      Long
     * @param response        Map of response
     */
    private void addAssociatedUsers(Map customerDetails, Long customerID, Map<String, Object> response) {
        logger.log(Level.INFO, "Inside add associated users method.");
        Map<String, Object> message = new HashMap<>();
        // Runs only when assignedUsers is present. A blank value adds nothing, and the non-blank
        // string is passed whole to addCustomerToUsersMapping.
        if (customerDetails.containsKey("assignedUsers")) {
            try {
                String users = (String) customerDetails.get("assignedUsers");
                if (StringUtils.isNotBlank(users)) {
                    CustomerInfoUtil.getInstance().addCustomerToUsersMapping(users, customerID);
                }
            } catch (Exception e) {
                String expMsg = "Exception while assigning the user to customer: " + customerID;
                logger.log(Level.SEVERE, expMsg, e);
                message.put("errorCode", DCAPIErrorCodes.CUSTOMER_CREATION_ASSOCIATE_USER_FAILED);
                message.put("errorMsg", I18N.getMsg("dc.rest.api.customer_creation.associate_user.error_message", new Object[]{}));
                response.put("associateUsers", message);
            }
        }
    }

    /**
     * Method to update the customer information.
     *
     * @param customerDetails Map of customer details
     * @param uploadedFiles   file
     * @param userName        String
     * @param isAdmin
     * @return Map of updated customer details
     * @throws DCAPIException
     */
    public Map<String, Object> updateCustomer(Map<String, String> customerDetails, Map<String, UploadedFileItem> uploadedFiles, String userName, boolean isAdmin) throws DCAPIException {
        logger.log(Level.INFO, "Inside update customer method.");
        Map<String, Object> response = new HashMap<>();
        // The limit check with isUpdate true parses customerID from the map, so the ID must be
        // present. An invalid limit is dropped from the map before properties are built.
        checkLicenseAllocation(customerDetails, response, true);
        // A missing or non-numeric ID throws NumberFormatException here, before anything is
        // written.
        Long customerID = Long.parseLong(customerDetails.get("customerID"));
        Properties customerProperties = constructCustomerProperties(customerDetails);
        // An uploaded customerLogo sets the custom logo flag. resetWebServerLogo true wins,
        // because it is applied second.
        if (uploadedFiles.values().stream().anyMatch((uploadedFileItem) -> (uploadedFileItem.getFieldName().equalsIgnoreCase("customerLogo")))) {
            customerProperties.put("IS_CUSTOM_LOGO_ENABLE", true);
        }
        if (customerDetails.containsKey("resetWebServerLogo") && Boolean.parseBoolean(customerDetails.get("resetWebServerLogo"))) {
            customerProperties.put("IS_CUSTOM_LOGO_ENABLE", false);
        }
        logger.log(Level.INFO, "Updating the customer...");
        response.put("customerID", customerID);
        response.put("customerName", customerDetails.get("customerName"));
        String customerName = customerDetails.get("customerName");
        // The name lookup also receives this customer's ID. A true result aborts with
        // name-already-available before any write.
        Map nameMap = isCustomerNameAvailable(customerName, customerID);
        Boolean isCustomerNameAvailable = (Boolean) nameMap.get("isCustomerNameAvailable");
        DCEventLogUtil dcEventLogUtil = DCEventLogUtil.getInstance();
        if (isCustomerNameAvailable) {
            throw new DCAPIException(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.CUSTOMER_NAME_ALREADY_AVAILABLE, "dc.rest.api.customer_creation.name_already_available", new String[]{});
        }
          try {
            // A customer mapped to another product cannot be renamed. The names are compared
            // case-sensitively, and a changed name throws before any write.
            if (!IntegrationDBUtil.getIntegratedProductNameOfCustomer(customerID).isEmpty()) {
                String oldCustomerName = CustomerInfoUtil.getInstance().getCustomerName(customerID);
                if (!oldCustomerName.equals(customerName)) {
                    logger.log(Level.SEVERE, "{0}", new Object[]{I18N.getMsg("dc.rest.api.customer_creation.update_name_other_product", new Object[]{})});
                    throw new DCAPIException(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.CUSTOMER_UPDATE_FAILED, "dc.rest.api.customer_creation.update_name_other_product", new String[]{});
                }
            }
            validateCustomerProductDataMapping(customerDetails);
		} catch (DCAPIException e) {
			logger.log(Level.SEVERE, "Exception occurred while updating the customer.", e);
			throw new DCAPIException(e);
		} catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while updating the customer.", e);
            String i18n = "desktopcentral.webclient.admin.CustomerInfoAction.Customer.modify_failure";
            dcEventLogUtil.addEvent(2806, userName, null, i18n, customerName, true, customerID);
            throw new DCAPIException(DCAPIErrorCodes.CUSTOMER_UPDATE_FAILED, "dc.rest.api.customer.update.error_message", new String[]{});
        }
        try {
             // The scope-2 check runs before updateCustomer, so it reflects the customer's stored
             // scope from before this request.
             boolean isIntegratedCustomer= CustomerInfoUtil.isScopeAvailable(customerID, 2);
        	 // The returned ID replaces customerID. A value below 1 is treated as not found after
        	 // this try.
        	 customerID = CustomerInfoUtil.getInstance().updateCustomer(customerProperties);
            if (CustomerInfoUtil.getInstance().isMSP() && SolutionUtil.getInstance().isBundledIntegration()) {
                try {
                    // constructCustomerProperties never sets SCOPE, so unless updateCustomer adds
                    // it the default 1 applies. A customer that had scope 2 is then sent a status
                    // update of 1. Failures here, including a non-Integer SCOPE, are only logged.
                    int scope = (Integer) customerProperties.getOrDefault("SCOPE", 1);
                    if (isIntegratedCustomer && scope == 1) {
                        if (SolutionUtil.getInstance().customerStatusUpdateToSDP(customerID, 1).contains("success")) {
                            logger.log(Level.INFO, "Customer Status updated to Integrated Product");
                        } else {
                            logger.log(Level.SEVERE, "Customer Status not updated to Integrated Product failure response");
                        }
                    }
                } catch (Exception exception) {
                    logger.log(Level.SEVERE, "Exception while updating Customer status to Integrated Product ", exception);
                }
            }
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "Exception occurred while updating the customer.", e);
            String i18n = "desktopcentral.webclient.admin.CustomerInfoAction.Customer.modify_failure";
            dcEventLogUtil.addEvent(2806, userName, null, i18n, customerName, true, customerID);
            throw new DCAPIException(DCAPIErrorCodes.CUSTOMER_UPDATE_FAILED, "dc.rest.api.customer.update.error_message", new String[]{});
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while invoking customer event listener.", e);
            Map<String, Object> message = new HashMap<>();
            message.put("errorCode", DCAPIErrorCodes.CUSTOMER_EVENT_LISTENER_INVOKE_FAILED);
            message.put("errorMsg", I18N.getMsg("dc.rest.api.customer_event_invoke.error_message", new Object[]{}));
            response.put("invokeListener", message);
        }
        if (customerID < 1L) {
            logger.log(Level.INFO, "Customer update failed.");
            throw new DCAPIException(DCAPIErrorCodes.CUSTOMER_NOT_FOUND, "dc.rest.api.customer_update.customer_not_found", new String[]{String.valueOf(customerID)});
        }
        // Uploads are saved first and the resets run afterwards. A reset sent with a new
        // customerLogo in the same request deletes the customer-logo.png just written.
        saveUploadedLogos(customerID, uploadedFiles, response);
        // Unlike create, the tray icon option is touched only when the request sends
        // alsoRebrandTrayIcon.
        if (customerDetails.containsKey("alsoRebrandTrayIcon")) {
            Boolean alsoRebrandTrayIcon = Boolean.valueOf(customerDetails.get("alsoRebrandTrayIcon"));
            changeAgentTrayIconLogo(customerID, alsoRebrandTrayIcon, response);
        }
        if (customerDetails.containsKey("resetWebServerLogo") && Boolean.parseBoolean(customerDetails.get("resetWebServerLogo"))) {
            resetLogo(customerID);
        }
        if (customerDetails.containsKey("resetAgentIcon") && Boolean.parseBoolean(customerDetails.get("resetAgentIcon"))) {
            resetAgentLogo(customerID);
        }
        if (customerDetails.containsKey("companyName")) {
            customerUtil.saveCompanyName(customerID, String.valueOf(customerDetails.get("companyName")));
        }
        try {
            // Snapshots the user list before and after the associations are replaced, then takes
            // the symmetric difference. Example: before [a, b], after [b, c] gives [a] removed
            // plus [c] added, so [a, c] goes to the listeners.
            ArrayList currentUsersList = CustomerInfoUtil.getInstance().getUsersForCustomer(customerID);
            String users = customerDetails.get("assignedUsers");
            // Gets the new assignedUsers string and the admin flag, and runs before
            // addAssociatedUsers adds the new mappings.
            customerUtil.removeAssociatedUsers(customerID, response, users, isAdmin);
            addAssociatedUsers(customerDetails, customerID, response);

            ArrayList updatedUsersList = CustomerInfoUtil.getInstance().getUsersForCustomer(customerID);
            ArrayList modifiedUsersList = new ArrayList(currentUsersList);
            modifiedUsersList.removeAll(updatedUsersList);
            updatedUsersList.removeAll(currentUsersList);
            modifiedUsersList.addAll(updatedUsersList);
            customerUtil.invokeUserModifiedListeners(modifiedUsersList);
        } catch(DCAPIException e) {
            throw new DCAPIException(e);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while invoking user modified listener.", e);
        }
        // Limits are written after users. A limit absent from the request, or removed as invalid,
        // is stored as 0 and replaces the existing allocation.
        updateLicenseAllocation(customerDetails, response);
        if (SolutionUtil.getInstance().isIntegrationMode() || CWManageCoreService.getInstance().isEnabled()) {
            addCustomerProductDataMapping(customerDetails);
        }
        String i18n = "desktopcentral.webclient.admin.CustomerInfoAction.Customer.modified";
        // The success event is logged only after all steps, including ones that added
        // partial-failure entries to the response.
        dcEventLogUtil.addEvent(2805, userName, null, i18n, customerName, true, customerID);
        response.put("updateCustomer", "Updated Successfully");
        return response;
    }

    /**
     * Method to return the managed computer count.
     *
     * @param customerDetails Map of customer details
     * @param customerID      Long
     * @throws DCAPIException
     */
    private void getManagedComputerCount(Map<String, Integer> customerDetails, Long customerID) throws DCAPIException {
        try {
            // Fills the computer figures for one customer into the shared map. getAllManagedCount
            // calls it first, before the device and endpoint helpers.
            int managedDeviceCount = customerUtil.getManagedDeviceCount(customerID);
            int managedComputerCount = customerUtil.getManagedComputerCount(customerID);
            // otherManagedComputerCount is the two getOtherAllocated counts plus this customer's
            // managed devices. Example: 30 + 20 + 5 managed devices gives 55, and a license of 100
            // leaves remainingComputerCount 45.
            int otherAllocatedComputerCount = customerUtil.getOtherAllocatedComputerCount(customerID) + customerUtil.getOtherAllocatedDeviceCount(customerID) + managedDeviceCount;
            int licenseComputerCount = customerUtil.getLicenseEndpointCount();
            int computerCount = customerUtil.getTotalAllottedComputerCount(Optional.ofNullable(customerID));
            // With no allocation set (0), the limit shown is the managed computer count.
            if (computerCount == 0) {
                computerCount = managedComputerCount;
            }

            customerDetails.put("computerLimit", computerCount);
            customerDetails.put("managedComputerCount", managedComputerCount);
            customerDetails.put("otherManagedComputerCount", otherAllocatedComputerCount);
            customerDetails.put("LicenseComputerCount", licenseComputerCount);
            customerDetails.put("remainingComputerCount", licenseComputerCount - otherAllocatedComputerCount);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while getting the managed computer count.", e);
            throw new DCAPIException(DCAPIErrorCodes.LICENSE_READ_FAILED, "dc.rest.api.license_read.error_message", new String[]{});
        }
    }

    /**
     * Method to return the managed devices count.
     *
     * @param customerDetails Map of customer details
     * @param customerID      Long
     * @throws DCAPIException
     */
    private void getManagedDeviceCount(Map<String, Integer> customerDetails, Long customerID) throws DCAPIException {
        try {
            // Mirrors getManagedComputerCount with the two kinds swapped: this customer's managed
            // computers are added to the other allocations.
            int managedComputerCount = customerUtil.getManagedComputerCount(customerID);
            int managedDeviceCount = customerUtil.getManagedDeviceCount(customerID);
            int otherAllocatedDeviceCount = customerUtil.getOtherAllocatedDeviceCount(customerID) + customerUtil.getOtherAllocatedComputerCount(customerID) + managedComputerCount;
            int licenseDeviceCount = customerUtil.getLicenseEndpointCount();
            int deviceCount = customerUtil.getTotalAllottedDeviceCount(Optional.ofNullable(customerID));
            // With no device allocation set (0), the limit shown is the managed device count.
            if (deviceCount == 0) {
                deviceCount = managedDeviceCount;
            }
            customerDetails.put("mobileDeviceLimit", deviceCount);
            customerDetails.put("managedDeviceCount", managedDeviceCount);
            customerDetails.put("otherManagedDeviceCount", otherAllocatedDeviceCount);
            customerDetails.put("LicenseDeviceCount", licenseDeviceCount);
            customerDetails.put("remainingDeviceCount", licenseDeviceCount - otherAllocatedDeviceCount);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while getting the managed device count.", e);
            throw new DCAPIException(DCAPIErrorCodes.LICENSE_READ_FAILED, "dc.rest.api.license_read.error_message", new String[]{});
        }
    }

    /**
     * Method to return the managed endpoint count.
     *
     * @param customerDetails Map of customer details
     * @param customerID      Long
     * @throws DCAPIException
     */
    private void getManageEndpointCount(Map<String, Integer> customerDetails, Long customerID) throws DCAPIException {
        try {
            int managedDeviceCount = customerUtil.getManagedDeviceCount(customerID);
            int allocatedDeviceCount = customerUtil.getTotalAllottedDeviceCount(Optional.ofNullable(customerID));
            // For each kind, a non-zero allocation replaces the managed count. Example: 10
            // allocated computers and 4 managed uses 10; 0 allocated and 4 managed uses 4.
            managedDeviceCount = (allocatedDeviceCount != 0) ? allocatedDeviceCount : managedDeviceCount;
            int managedComputerCount = customerUtil.getManagedComputerCount(customerID);
            int allocatedComputerCount = customerUtil.getTotalAllottedComputerCount(Optional.ofNullable(customerID));
            managedComputerCount = (allocatedComputerCount != 0) ? allocatedComputerCount : managedComputerCount;

            // managedEndpointCount sums the two values after that substitution.
            int managedEndpointCount = managedComputerCount + managedDeviceCount;
            // Each other-figure adds this customer's opposite-kind value, so the total is other
            // devices + other computers + this customer's computers + devices. Example: 10 + 20 +
            // 5 + 3 = 38, and a license of 100 leaves 62.
            int otherAllocatedDeviceCount = customerUtil.getOtherAllocatedDeviceCount(customerID) + managedComputerCount;
            int otherAllocatedComputerCount = customerUtil.getOtherAllocatedComputerCount(customerID) + managedDeviceCount;
            int totalAllocatedEndpointCount = otherAllocatedDeviceCount + otherAllocatedComputerCount;
            int licenseEndpointCount = customerUtil.getLicenseEndpointCount();
            customerDetails.put("managedEndpointCount", managedEndpointCount);
            customerDetails.put("otherManagedEndpointCount", totalAllocatedEndpointCount);
            customerDetails.put("LicenseEndpointCount", licenseEndpointCount);
            customerDetails.put("remainingEndpointCount", licenseEndpointCount - totalAllocatedEndpointCount);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while getting the managed endpoint count.", e);
            throw new DCAPIException(DCAPIErrorCodes.LICENSE_READ_FAILED, "dc.rest.api.license_read.error_message", new String[]{});
        }
    }

    /**
     * Method to delete the customer.
     *
     * @param dcUser     DCUser
     * @param customerID Long
     * @return Map of customer details
     * @throws DCAPIException
     */
    public Map<String, Object> deleteCustomer(DCUser dcUser, Long customerID) throws DCAPIException {
        logger.log(Level.INFO, "Inside delete customer method.");
        logger.log(Level.INFO, "Deleting the customer...", customerID);
        Map<String, Object> response = new HashMap<>();
        String i18n = "desktopcentral.webclient.admin.CustomerInfoAction.Customer.delete_failure";
        String expMsg = "Exception occurred while deleting customer: " + customerID;
        String customerName;
        try {
            // An empty lookup throws CUSTOMER_DELETION_FAILED with the missing-customer key. Only
            // DataAccessException is caught here, so that error propagates directly.
            DataObject dataObject = customerUtil.getCustomerDetails(customerID);
            if (dataObject.isEmpty()) {
                throw new DCAPIException(DCAPIErrorCodes.CUSTOMER_DELETION_FAILED, "dc.rest.api.customer_delete.missing.error_message", new String[]{});
            }
            // The name is read first, so the success and failure events below can both name the
            // customer.
            Row row = dataObject.getRow("CustomerInfo");
            customerName = (String) row.get("CUSTOMER_NAME");
            response.put("customerName", customerName);
            response.put("customerID", customerID);
        } catch (DataAccessException e) {
                    expMsg = "Exception occurred while fetching customer: " + customerID;
                    logger.log(Level.SEVERE,expMsg, e);
                    throw new DCAPIException(DCAPIErrorCodes.CUSTOMER_DELETION_FAILED, "dc.rest.api.customer.delete.error_message", new String[]{});
        }
        boolean isCustomerDeletionFailed = false;
        DCEventLogUtil dcEventLogUtil = DCEventLogUtil.getInstance();
        try {
        	String integratedProductName = IntegrationDBUtil.getIntegratedProductNameOfCustomer(customerID);
        	// A customer mapped to another product cannot be deleted here. The one integration
        	// name checked in this condition is exempt.
        	if (!integratedProductName.isEmpty() && !integratedProductName.equalsIgnoreCase("ConnectWise PSA"))  {
        		logger.log(Level.SEVERE, "Exception occurred while deleting customer. Specified customer belongs to another product");
                throw new DCAPIException(DCAPIErrorCodes.CUSTOMER_DELETION_FAILED, "dc.rest.api.customer_delete.other_product.error_message", new String[]{});
			}
            // OSD pre-handling runs before the delete. If an exception other than a database or
            // API one follows, the finally block calls the matching failure handler.
            DCApiFactoryProvider.getDCOSDApi().customerDeletionPreHandling(customerID);
            CustomerInfoUtil.getInstance().deleteCustomerAPI(customerID, dcUser.getUserID());
            // i18n switches to the success key only after the delete. The DCAPIException branch
            // reuses the variable, which still holds the failure key because that throw happens
            // before the switch.
            i18n = "desktopcentral.webclient.admin.CustomerInfoAction.Customer.deleted_success";
            dcEventLogUtil.addEvent(2803, dcUser.getName(), null, i18n, customerName, true);
            response.put("deleteCustomer", "Deleted successfully");
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, expMsg, e);
            i18n = "desktopcentral.webclient.admin.CustomerInfoAction.Customer.delete_failure";
            dcEventLogUtil.addEvent(2804, dcUser.getName(), null, i18n, customerName, true);
            throw new DCAPIException(DCAPIErrorCodes.CUSTOMER_DELETION_FAILED, "dc.rest.api.customer.delete.error_message", new String[]{});
        } catch (DCAPIException e) {
            logger.log(Level.SEVERE, expMsg, e);
            dcEventLogUtil.addEvent(2804, dcUser.getName(), null, i18n, customerName, true);
            throw e;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while invoking customer event listener.", e);
            isCustomerDeletionFailed = true;
            dcEventLogUtil.addEvent(2804, dcUser.getName(), null, i18n, customerName, true);
            throw new DCAPIException(DCAPIErrorCodes.CUSTOMER_DELETION_FAILED, "dc.rest.api.customer.delete.error_message", new String[]{});
        } finally {
            // Only the generic-exception branch sets the flag, so database and API failures skip
            // customerDeletionFailedHandling.
            if (isCustomerDeletionFailed) {
                DCApiFactoryProvider.getDCOSDApi().customerDeletionFailedHandling(customerID);
            }
        }
        return response;
    }

    /**
     * Method to check the license allocation.
     *
     * @param customerDetails Map of customer details
     * @param response        Map of response
     * @throws DCAPIException
     */
    private void checkLicenseAllocation(Map customerDetails, Map<String, Object> response, boolean isUpdate) throws DCAPIException {
        logger.log(Level.INFO, "Inside check license allocation method.");
        List<Map> messages = new ArrayList<>();
        try {
            // A limit is checked only when its key is present and non-blank. The computer check
            // runs first, and the device check depends on that order.
            if (customerDetails.containsKey("computerLimit") && StringUtils.isNotBlank(customerDetails.get("computerLimit").toString())) {
                Map<String, Object> message = checkComputerAllocation(customerDetails, isUpdate);
                if (!message.isEmpty()) {
                    messages.add(message);
                }
            }
            if (customerDetails.containsKey("mobileDeviceLimit") && StringUtils.isNotBlank(customerDetails.get("mobileDeviceLimit").toString())) {
                Map<String, Object> message = checkMobileDeviceAllocation(customerDetails, isUpdate);
                if (!message.isEmpty()) {
                    messages.add(message);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred in checkLicenseAllocation", e);
            throw new DCAPIException(DCAPIErrorCodes.LICENSE_READ_FAILED, "dc.rest.api.license_read.error_message", new String[]{});
        }
        // The messages go under allotLimit. updateLicenseAllocation later writes the same key,
        // replacing these messages if its own writes also fail.
        if (!messages.isEmpty()) {
            response.put("allotLimit", messages);
        }
    }

    /**
     * Method to check the computers allocations.
     *
     * @param customerDetails Map of customer details
     * @return Map of message
     * @throws Exception
     */
    private Map<String, Object> checkComputerAllocation(Map customerDetails, boolean isUpdate) throws Exception {
        logger.log(Level.INFO, "Inside check computer license allocation limit method.");
        Map<String, Object> message = new HashMap<>();
        // On a free license the request is answered with an error message, but computerLimit stays
        // in the map and is still written later.
        if (LicenseProvider.getGeneralLicenseAPI().isFreeLicense()) {
            logger.log(Level.INFO, "Limit allocation is not possible due to free edition license.");
            message.put("errorCode", DCAPIErrorCodes.FREE_LICENSE_COMPUTER_LIMIT_ALLOCATION);
            message.put("errorMsg", I18N.getMsg("dc.rest.api.customer.computer_limit_free_edition", new Object[]{}));
        } else {
            int computerCount = Integer.parseInt(customerDetails.get("computerLimit").toString());
            Long customerID = null;
            // On create, customerID stays null and the helpers get null for the new customer.
            if (isUpdate) {
                customerID = Long.parseLong(customerDetails.get("customerID").toString());
            }
            // Two stages: the computer-only check, then, only if it passes, the combined endpoint
            // check. That check pairs the requested computers with this customer's managed device
            // count.
            DCAPICustomerConstants.AllocationStatus allocationStatus = customerUtil.checkComputerAllocation(customerID, computerCount, isUpdate);
            if (allocationStatus == DCAPICustomerConstants.AllocationStatus.OK) {
                int managedDeviceCount = customerUtil.getManagedDeviceCount(customerID);
                allocationStatus = customerUtil.checkEndpointAllocation(customerID, computerCount, managedDeviceCount, isUpdate);
            }
            // INVALID and LESS_THAN_MANAGED both remove computerLimit. It is then left out of the
            // properties and later stored as 0. Any other status leaves the value in place.
            if (allocationStatus == DCAPICustomerConstants.AllocationStatus.INVALID) {
                customerDetails.remove("computerLimit");
                logger.log(Level.INFO, "Computer allocation limit exceeding the remaining limit.");
                message.put("errorCode", DCAPIErrorCodes.COMPUTER_LIMIT_EXCEED);
                message.put("errorMsg", I18N.getMsg("dc.rest.api.customer.computer_limit_invalid", new Object[]{}));
            } else if (allocationStatus == DCAPICustomerConstants.AllocationStatus.LESS_THAN_MANAGED) {
                customerDetails.remove("computerLimit");
                logger.log(Level.INFO, "Computer allocation limit less than the already managing computer count.");
                message.put("errorCode", DCAPIErrorCodes.COMPUTER_LIMIT_LESS_THAN_MANAGED);
                message.put("errorMsg", I18N.getMsg("dc.rest.api.customer.mobile_device_limit.less_than_managed", new Object[]{}));
            }
        }
        return message;
    }

    /**
     * Method to check the device allocations.
     *
     * @param customerDetails Map of customer details
     * @return Map of message
     * @throws Exception
     */
    private Map<String, Object> checkMobileDeviceAllocation(Map customerDetails, boolean isUpdate) throws Exception {
        logger.log(Level.INFO, "Inside check device allocation limit method.");
        Map<String, Object> message = new HashMap<>();
        // On a free license the device limit is kept in the map even though an error message is
        // returned.
        if (LicenseProvider.getGeneralLicenseAPI().isFreeLicense()) {
            logger.log(Level.INFO, "Limit allocation is not possible due to free edition license.");
            message.put("errorCode", DCAPIErrorCodes.FREE_LICENSE_DEVICE_LIMIT_ALLOCATION);
            message.put("errorMsg", I18N.getMsg("dc.rest.api.customer.mobile_device_free_edition", new Object[]{}));
        } else {
            int allocatedMobileCount = Integer.parseInt(customerDetails.get("mobileDeviceLimit").toString());
            Long customerID = null;
            if (isUpdate) {
                customerID = Long.parseLong(customerDetails.get("customerID").toString());
            }
            DCAPICustomerConstants.AllocationStatus allocationStatus = customerUtil.checkDeviceAllocation(customerID, allocatedMobileCount, isUpdate);
            if (allocationStatus == DCAPICustomerConstants.AllocationStatus.OK) {
                // The endpoint check pairs the requested devices with the requested computerLimit,
                // or 0 if absent. Because the computer check ran first, a rejected computerLimit
                // was already removed and counts as 0 here.
                int allocatedComputerCount = 0;
                if (customerDetails.containsKey("computerLimit")) {
                    allocatedComputerCount = Integer.parseInt(customerDetails.get("computerLimit").toString());
                }
                allocationStatus = customerUtil.checkEndpointAllocation(customerID, allocatedMobileCount, allocatedComputerCount, isUpdate);
            }
            if (allocationStatus == DCAPICustomerConstants.AllocationStatus.INVALID) {
                // A rejected device limit is removed so that updateMobileDeviceLimit stores 0 for
                // it.
                customerDetails.remove("mobileDeviceLimit");
                logger.log(Level.INFO, "Device allocation limit exceeding the remaining limit.");
                message.put("errorCode", DCAPIErrorCodes.DEVICE_LIMIT_EXCEED);
                message.put("errorMsg", I18N.getMsg("dc.rest.api.customer.mobile_device_limit_invalid", new Object[]{}));
            } else if (allocationStatus == DCAPICustomerConstants.AllocationStatus.LESS_THAN_MANAGED) {
                customerDetails.remove("mobileDeviceLimit");
                logger.log(Level.INFO, "Device allocation limit less than the already managing device count.");
                message.put("errorCode", DCAPIErrorCodes.COMPUTER_LIMIT_LESS_THAN_MANAGED);
                message.put("errorMsg", I18N.getMsg("dc.rest.api.customer.mobile_device_limit.less_than_managed", new Object[]{}));
            }
        }
        return message;
    }

    /**
     * Method to update the computer and device limit to the database.
     *
     * @param customerDetails Map of customer details
     * @param response        Map of response
     */
    private void updateLicenseAllocation(Map customerDetails, Map<String, Object> response) {
        logger.log(Level.INFO, "Inside update license allocation limit for customer method.");
        List<Map> messages = new ArrayList<>();
        // The computer and device writes are independent. A DataAccessException in one is recorded
        // and the other still runs. Other exceptions propagate to the caller.
        try {
            updateComputerLimit(customerDetails);
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "Computer limit allocation failed.", e);
            Map<String, Object> message = new HashMap<>();
            message.put("errorCode", DCAPIErrorCodes.COMPUTER_LIMIT_ALLOCATION_FAILED);
            message.put("errorMsg", I18N.getMsg("dc.rest.api.customer_creation.update_computer_limit.error_message", new Object[]{}));
            messages.add(message);
        }
        try {
            updateMobileDeviceLimit(customerDetails);
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "Device limit allocation failed.", e);
            Map<String, Object> message = new HashMap<>();
            message.put("errorCode", DCAPIErrorCodes.DEVICE_LIMIT_ALLOCATION_FAILED);
            message.put("errorMsg", I18N.getMsg("dc.rest.api.customer_creation.update_mobile_limit.error_message", new Object[]{}));
            messages.add(message);
        }
        if (!messages.isEmpty()) {
            response.put("allotLimit", messages);
        }
    }

    /**
     * Method to update computer limit to the database.
     *
     * @param customerDetails Map of customer details
     * @throws DataAccessException
     */
    private void updateComputerLimit(Map customerDetails) throws DataAccessException {
        // A missing or blank limit becomes 0 before the write, so every create and update stores
        // both limits. updateComputerAllocation also needs customerID in the map.
        if (!customerDetails.containsKey("computerLimit") || StringUtils.isBlank(customerDetails.get("computerLimit").toString())) {
            customerDetails.put("computerLimit", 0);
        }
        customerUtil.updateComputerAllocation(customerDetails);
    }

    /**
     * Method to update mobile device limit to the database.
     *
     * @param customerDetails Map of customer details
     * @throws DataAccessException
     */
    private void updateMobileDeviceLimit(Map customerDetails) throws DataAccessException {
        logger.log(Level.INFO, "Inside update device allocation limit method.");
        // Same default rule as the computer limit: a missing or blank device limit is written as
        // 0.
        if (!customerDetails.containsKey("mobileDeviceLimit") || StringUtils.isBlank(customerDetails.get("mobileDeviceLimit").toString())) {
            customerDetails.put("mobileDeviceLimit", 0);
        }
        // customerID must be in the map as a string or number. Create writes it back as a string,
        // and updateLicenseAllocationLimit puts it in as a Long.
        Long customerID = Long.parseLong(customerDetails.get("customerID").toString());
        int numDevices = Integer.parseInt(customerDetails.get("mobileDeviceLimit").toString());
        DCApiFactoryProvider.getMSPMDMUtilAPI().addorUpdateDeviceAllocation(customerID, numDevices);
    }

    /**
     * Method to get custom logo path.
     *
     * @param customerID      Long
     * @param customerDetails Map of customer details
     */
    private void getCustomerLogoPath(Long customerID, Map<String, Object> customerDetails) {
        logger.log(Level.INFO, "Inside get customer logo path method.");
        // Fully qualified because a different CustomerUtil is imported. This is the path used when
        // no MSP API is present.
        customerDetails.put("customerLogo", com.me.ems.framework.common.core.CustomerUtil.getCustomerLogoPathAPI(customerID));
        // Normalizes the flag to a Boolean. getAllCustomerDetails removes it afterwards.
        boolean isCustomLogoEnabled = Boolean.parseBoolean(customerDetails.get("isCustomLogoEnabled").toString());
        customerDetails.put("isCustomLogoEnabled", isCustomLogoEnabled);
    }

    /**
     * Method to get default customer logo path.
     *
     * @return Map of default custom logo path
     */
    public Map getDefaultLogoPath() throws APIException {
        try {
            DCMSPUtilApi mspUtil = DCApiFactoryProvider.getDCMSPUtilApi();
            Map<String, String> logoPath = new HashMap<>();
            if(mspUtil != null) {
                // With the MSP API, its customerLogo value is used as is. The local path instead
                // has backslashes turned into forward slashes.
                Map<String, Object> logoDetails = mspUtil.getCustomerLogoPath(null, false);
                logoPath.put("defaultCustomLogo", logoDetails.get("customerLogo").toString());
            } else {
                logoPath.put("defaultCustomLogo", customerUtil.getCustomerLogoPath(null).replace("\\", "/"));
            }
            return logoPath;
        } catch (Exception e) {
            // Any failure becomes APIException GENERIC0002 carrying the original message.
            logger.log(Level.SEVERE, "Exception occurred while getting default customer logo path", e);
            throw new APIException("GENERIC0002", e.getMessage());
        }
    }

    /**
     * Method to get agent logo path.
     *
     * @param customerID Long
     */
    private void getAgentLogoPath(Long customerID, Map customerDetails) throws DCAPIException {
        logger.log(Level.INFO, "Inside get agent logo path method.");
        // Under SAS, the path and the rebranded flag come from stored details. Otherwise a fixed
        // API URL is built, for example emsapi/rebrand/7/rebrandImage?imageType=agent for customer
        // 7, and isAgentLogoRebranded is not set.
        if (CustomerInfoUtil.isSAS()) {
            try {
                Map agentLogoDetails = customerUtil.getAgentLogoDetails(customerID);
                customerDetails.put("rebrandedAgentLogo", agentLogoDetails.get("rebrandedAgentLogo"));
                customerDetails.put("isAgentLogoRebranded", agentLogoDetails.get("isAgentLogoRebranded"));
            } catch (DataAccessException exception) {
                throw new DCAPIException(DCAPIErrorCodes.REBRAND_AGENT_PATH_FETCH_FAILED, "dc.rest.api.rebrand.agent_path.fetch.error_message", new String[]{});
            }
        } else {
            customerDetails.put("rebrandedAgentLogo", "emsapi/rebrand/" + customerID + "/rebrandImage?imageType=agent");
        }
    }

    /**
     * Method to get all the allotted computer count.
     *
     * @param customerID Long
     * @return Map of allotted computer count
     * @throws DCAPIException
     */
    private Map<Long, Integer> getAllottedComputerCount(Optional<Long> customerID) throws DCAPIException {
        Map<Long, Integer> allottedComputerCount = new HashMap<>();
        try {
            // A free license returns the empty map, which callers read as 0 for every customer.
            if (!LicenseProvider.getGeneralLicenseAPI().isFreeLicense()) {
                allottedComputerCount = customerUtil.getAllottedComputerCount(customerID);
            }
            return allottedComputerCount;
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "DataAccessException occurred in getAllottedComputerCount", e);
            throw new DCAPIException(DCAPIErrorCodes.COMPUTER_LIMIT_GET_FAILED, "dc.rest.api.computer_limit.get.error_message", new String[]{});
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred in getAllottedComputerCount", e);
            throw new DCAPIException(DCAPIErrorCodes.LICENSE_READ_FAILED, "dc.rest.api.license_read.error_message", new String[]{});
        }
    }

    /**
     * Method to get all the allotted device count.
     *
     * @param customerID Long
     * @return Map of allotted device count
     * @throws DCAPIException
     */
    private Map<Long, Integer> getAllottedDeviceCount(Optional<Long> customerID) throws DCAPIException {
        Map<Long, Integer> allottedDeviceCount = new HashMap<>();
        try {
            // Same free-license rule as the computer counts: an empty map means 0 devices for
            // every customer.
            if (!LicenseProvider.getGeneralLicenseAPI().isFreeLicense()) {
                allottedDeviceCount = customerUtil.getAllottedDeviceCount(customerID);
            }
            return allottedDeviceCount;
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "DataAccessException occurred in getAllottedDeviceCount", e);
            throw new DCAPIException(DCAPIErrorCodes.COMPUTER_LIMIT_GET_FAILED, "dc.rest.api.device_limit.get.error_message", new String[]{});
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred in getAllottedDeviceCount", e);
            throw new DCAPIException(DCAPIErrorCodes.LICENSE_READ_FAILED, "dc.rest.api.license_read.error_message", new String[]{});
        }
    }

    /*
     * Method to reset the logo text when the custom logo reset check box is enabled
     *
     * @param customerID The customer Id for which the custom logo has to be reset
     */
    private void resetLogo(Long customerID) throws DCAPIException {
        try {
            // Deletes only the customer-logo.png file. updateCustomer clears the
            // IS_CUSTOM_LOGO_ENABLE flag separately through the properties.
            String logoFolderPath = DCMetaDataUtil.getInstance().getCustomerLogoFolderPath(customerID);
            String filePath = logoFolderPath + File.separator + "customer-logo.png";
            if (ApiFactoryProvider.getFileAccessAPI().isFileExists(filePath)) {
                logger.log(Level.INFO, "Removing the already available file with the same name.");
                ApiFactoryProvider.getFileAccessAPI().deleteFile(filePath);
            }
        } catch (Exception e) {
            String expMsg = "Exception occurred while deleting the custom logo file for customer: " + customerID;
            logger.log(Level.SEVERE, expMsg, e);
            // A failure throws, and the update stops after the customer row and uploaded logos
            // were already saved.
            throw new DCAPIException(DCAPIErrorCodes.REBRAND_LOGO_SAVE_FAILED, "dc.rest.api.rebrand.move.error_message", new String[]{});
        }
    }

    /*
     * Method to reset the agent logo when the agent icon reset field is enabled
     *
     * @param customerID The customer Id for which the agent icon has to be reset
     */
    private void resetAgentLogo(Long customerID) throws DCAPIException {
        try {
            // Passes an empty path with the customer ID to the rebrand helper's reset.
            Map<String, Object> rebrandDetails = new HashMap<>();
            rebrandDetails.put("path", "");
            rebrandDetails.put("customerID", customerID);
            new RebrandDAOUtil().resetRebrandAgent(rebrandDetails);
        } catch (Exception e) {
            String expMsg = "Exception occurred while deleting the customer agent logo file for customer: " + customerID;
            logger.log(Level.SEVERE, expMsg, e);
            throw new DCAPIException(DCAPIErrorCodes.REBRAND_LOGO_SAVE_FAILED, "dc.rest.api.rebrand.move.error_message", new String[]{});
        }
    }

    /**
     * Method to get all managed count for all given customer.
     *
     * @param customer Long
     * @return Map of managed count
     * @throws DCAPIException
     */
    public Map<String, Integer> getAllManagedCount(Long customer) throws DCAPIException {
        Map<String, Integer> managedCount = new HashMap<>();

        try {
            // A null customer gives the whole-server summary. An ID gives that customer's
            // computer, device and endpoint breakdown.
            Optional<Long> customerID = Optional.ofNullable(customer);
            // These figures are read even on a free license, where the returned map stays empty.
            int totalAllocatedComputers = customerUtil.getTotalAllottedComputerCount(customerID);
            int totalAllocatedDevices = customerUtil.getTotalAllottedDeviceCount(customerID);
            int otherAllocatedComputerCount = customerUtil.getOtherAllocatedComputerCount(customer);
            int otherAllocatedDeviceCount = customerUtil.getOtherAllocatedDeviceCount(customer);
            Map<String, Object> licenseDetails = customerUtil.getLicenseDetails();

            if (!LicenseProvider.getGeneralLicenseAPI().isFreeLicense()) {
                if (!customerID.isPresent()) {
                    // noOfSystems must be a numeric string; otherwise the failure becomes
                    // INTERNAL_ERROR.
                    int totalDevices = Integer.parseInt(licenseDetails.get("noOfSystems").toString());
                    int managedComputerCount = customerUtil.getAllManagedComputerCount();
                    int managedDeviceCount = customerUtil.getAllManagedDeviceCount();
                    managedCount.put("LicenseEndpointCount", totalDevices);
                    managedCount.put("allocatedEndpointCount", totalAllocatedDevices + totalAllocatedComputers);
                    // Remaining is the licensed count minus all other allocations. Example: 500
                    // licensed with 120 computer and 80 device allocations leaves 300.
                    managedCount.put("remainingEndpointCount", totalDevices - (otherAllocatedComputerCount + otherAllocatedDeviceCount));
                    managedCount.put("managedEndpointCount", managedDeviceCount + managedComputerCount);

                    // Argument 2 feeds the workstation keys and 1 the server keys. The licensed
                    // counts must be numeric strings.
                    if (DMModuleHandler.isOSDEnabled()) {
                        int purchasedWorkstationLicense = Integer.parseInt(LicenseProvider.getInstance().getOSDLicenseAPI().getLicensedMachineCount(2));
                        int purchasedServerLicense = Integer.parseInt(LicenseProvider.getInstance().getOSDLicenseAPI().getLicensedMachineCount(1));
                        int deployedOSDWorkstationCount = LicenseProvider.getInstance().getOSDLicenseAPI().getDeployedMachinesCount(2);
                        int deployedOSDServerCount = LicenseProvider.getInstance().getOSDLicenseAPI().getDeployedMachinesCount(1);
                        managedCount.put("LicenseOSDWorkstationCount", purchasedWorkstationLicense);
                        managedCount.put("LicenseOSDServerCount", purchasedServerLicense);
                        // A deployed count of -1 is shown as 0, and the assignment also feeds 0
                        // into the remaining figure. Example: 10 licensed, deployed -1 gives
                        // deployed 0 and remaining 10.
                        managedCount.put("deployedOSDWorkstationCount", (deployedOSDWorkstationCount = (deployedOSDWorkstationCount == -1) ? 0 : deployedOSDWorkstationCount));
                        managedCount.put("deployedOSDServerCount", (deployedOSDServerCount = (deployedOSDServerCount == -1) ? 0 : deployedOSDServerCount));
                        managedCount.put("remainingOSDWorkstationCount", purchasedWorkstationLicense - deployedOSDWorkstationCount);
                        managedCount.put("remainingOSDServerCount", purchasedServerLicense - deployedOSDServerCount);
                    }
                } else {
                    // The three helpers fill disjoint keys of the same map in turn.
                    getManagedComputerCount(managedCount, customerID.get());
                    getManagedDeviceCount(managedCount, customerID.get());
                    getManageEndpointCount(managedCount, customerID.get());
                }
            }
            return managedCount;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred in getAllManagedCount", e);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[]{});
        }
    }

    /**
     * Method to check available of customer name
     *
     * @param customerName String
     * @return Map of customer name availability
     * @throws DCAPIException
     */
    public Map<String, Boolean> isCustomerNameAvailable(String customerName, Long customerID) throws DCAPIException {
        // customerName must not be null, since it is trimmed. The fourth Criteria argument is
        // passed as false.
        Criteria nameCriteria = new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_NAME"), customerName.trim(), 0, false);
        if (customerID != null) {
            // When an ID is given, an extra CUSTOMER_ID condition is ANDed in. updateCustomer uses
            // this to pass the customer being edited.
            nameCriteria = nameCriteria.and(new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_ID"), customerID, 1));
        }
        try {
            Map<String, Boolean> result = new HashMap<>();
            result.put("isCustomerNameAvailable", customerUtil.isCustomerNameAvailable(nameCriteria));
            return result;
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "DataAccessException occurred in isCustomerNameAvailable", e);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[]{});
        }
    }

    /**
     * Method to check whether customer billing information available in the
     * application
     *
     * @param customerID Long
     * @return Map of Customer billing status
     * @throws DCAPIException
     */
    public Map getCustomerBillPlanStatus(Long customerID) throws DCAPIException {
        Map<String, Boolean> billingStatus = new HashMap<String, Boolean>();
        try {
            // A lookup failure becomes INTERNAL_ERROR rather than isBillingAvailable false.
            if(customerUtil.isBillPlanMappedWithCustomer(customerID)){
                billingStatus.put("isBillingAvailable", true);
            }else{
                billingStatus.put("isBillingAvailable",false);
            }
            return billingStatus;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred in getCustomerBillPlanStatus", e);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[]{});
        }
    }

    /**
     * Method to import customer details.
     *
     * @param customerCSVFile File
     * @param userID          Long
     * @param userName        String
     * @throws DCAPIException
     */
    public void importCustomers(File customerCSVFile, Long userID, String userName) throws DCAPIException {
        try {
            // The per-user parameter CUSTOMER_IMPORT_STATUS guards against a second import:
            // STARTED, in any case, rejects the call with PRECONDITION_FAILED.
            String importStatus = SyMUtil.getUserParameter(userID, "CUSTOMER_IMPORT_STATUS");
            if (importStatus != null && importStatus.equalsIgnoreCase("STARTED")) {
                logger.log(Level.INFO, "Importing Customer details in still in progress.");
                throw new DCAPIException(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.CUSTOMER_IMPORT_IN_PROGRESS, "dc.rest.api.customer.import_in_progress", new String[]{});
            }
            // The reader is opened on the file's canonical path here and handed to the
            // asynchronous task through taskProps, with the user, name and operation type.
            UEMSCSVReader csvReader = new UEMSCSVReader(customerCSVFile.getCanonicalPath());
            Properties taskProps = new Properties();
            taskProps.put("userName", userName);
            taskProps.put("userID", userID);
            taskProps.put("reader", csvReader);
            taskProps.put("operationType", 6407);
            HashMap taskInfoMap = new HashMap();
            taskInfoMap.put("schedulerTime", System.currentTimeMillis());
            ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.adventnet.sym.server.admin.task.AsynImportFromCSVTask", taskInfoMap, taskProps);
            // The status is set to STARTED only after the task is scheduled. Nothing in this class
            // sets FINISHED, which getCustomerImportDetails treats as done.
            SyMUtil.updateUserParameter(userID, "CUSTOMER_IMPORT_STATUS", "STARTED");
        } catch (Exception ex) {
            // The in-progress DCAPIException keeps its own code. Anything else becomes a 500
            // internal error.
            if (ex instanceof DCAPIException) {
                throw (DCAPIException) ex;
            } else {
                logger.log(Level.SEVERE, "Exception occurred while importing the customer details", ex);
                throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "ems.rest.api.internal_error", new String[]{});
            }
        }
    }

    /**
     * Method to get customer details imported from csv file.
     *
     * @param userID Long
     * @return Map of imported customer details
     * @throws DCAPIException
     */
    public Map getCustomerImportDetails(Long userID) throws DCAPIException {
        Map importResponse = new HashMap();
        try {
            logger.log(Level.INFO, "Getting Import Customers Summary for user {0}", new Object[]{userID});
            String importStatus = SyMUtil.getUserParameter(userID, "CUSTOMER_IMPORT_STATUS");
            // FINISHED builds a summary only when the message status is "block", and always
            // reports in progress false. STARTED reports true, and any other or missing status
            // reports false.
            if (importStatus != null && importStatus.equalsIgnoreCase("FINISHED")) {
                String status = SyMUtil.getUserParameter(userID, "CUSTOMER_IMPORT_MESSAGE_STATUS");
                if (status != null && status.equalsIgnoreCase("block")) {
                    Map summaryResponse = new LinkedHashMap();
                    String totalCount = SyMUtil.getUserParameter(userID, "CUSTOMER_IMPORT_TOTAL_COUNT");
                    if (totalCount != null) {
                        summaryResponse.put("totalCount", Integer.valueOf(totalCount));
                    }
                    String successCount = SyMUtil.getUserParameter(userID, "CUSTOMER_IMPORT_SUCCESS_COUNT");
                    if (successCount != null) {
                        summaryResponse.put("successCount", Integer.valueOf(successCount));
                    }
                    String failedCount = SyMUtil.getUserParameter(userID, "CUSTOMER_IMPORT_FAIL_COUNT");
                    if (failedCount != null) {
                        summaryResponse.put("failureCount", Integer.valueOf(failedCount));
                    }
                    // isEmptyCSVFile is set when both counts are missing or "0". Example: success
                    // "0" and failure null sets it; success "0" and failure "2" does not.
                    if (successCount == null || successCount.equalsIgnoreCase("0")) {
                        if (failedCount == null || failedCount.equalsIgnoreCase("0")) {
                            summaryResponse.put("isEmptyCSVFile", Boolean.TRUE);
                        }
                    }
                    importResponse.put("csvImportSummary", summaryResponse);
                }
                importResponse.put("csvImportInProgress", Boolean.FALSE);
                logger.log(Level.INFO, "Customer details CSV import finished for user {0}", new Object[]{userID});
            } else {
                if (importStatus != null && importStatus.equalsIgnoreCase("STARTED")) {
                    importResponse.put("csvImportInProgress", Boolean.TRUE);
                } else {
                    importResponse.put("csvImportInProgress", Boolean.FALSE);
                }
            }
            return importResponse;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in getting import customer Summary  details...", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "ems.rest.api.internal_error", new String[]{});
        }
    }

    /**
     * Method to get import failed customer(s) content.
     *
     * @param userID Long
     * @return String
     * @throws DCAPIException
     */
    public String getImportFailedFile(Long userID) throws DCAPIException {
        try {
            CSVImportUtil csvImportUtil = new CSVImportUtil();
            // Uses the same pair of file names as getImportFailedContent. This method returns the
            // CSV of failed rows, the other the text file.
            csvImportUtil.setImportFiles(userID, "customerImportFail.csv", "customerCsvImportFail.txt");
            String fileName = csvImportUtil.getErrorCSVFileName();
            String fileContent = csvImportUtil.getFileAsString(fileName);
            return fileContent;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in getting import failed customer(s) content...", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "ems.rest.api.internal_error", new String[]{});
        }
    }

    /**
     * Method to get customer import failed content.
     *
     * @param userID Long
     * @return String
     * @throws DCAPIException
     */
    public String getImportFailedContent(Long userID) throws DCAPIException {
        try {
            CSVImportUtil csvImportUtil = new CSVImportUtil();
            // Same file setup as getImportFailedFile, but reads the error text file instead of the
            // CSV.
            csvImportUtil.setImportFiles(userID, "customerImportFail.csv", "customerCsvImportFail.txt");
            String fileName = csvImportUtil.getErrorTxtFileName();
            String fileContent = csvImportUtil.getFileAsString(fileName);
            return fileContent;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in getting import failed remote office(s) content...", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "ems.rest.api.internal_error", new String[]{});
        }
    }

    /**
     * Method to show a message in customer import summary, whether import has
     * failed or not.
     *
     * @param userID Long
     * @return boolean
     * @throws DCAPIException
     */
    public boolean isImportFailed(Long userID) throws DCAPIException {
        try {
            String failedCount = SyMUtil.getUserParameter(userID, "CUSTOMER_IMPORT_FAIL_COUNT");
            // True only when a fail count exists and is not "0". Example: "3" is true, while "0"
            // or null is false.
            return (failedCount != null) && !failedCount.equalsIgnoreCase("0");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in getting the status whether import failed...", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "ems.rest.api.internal_error", new String[]{});
        }
    }

    /**
     * Method to make the customer summary modal visible or not.
     *
     * @param userID Long
     * @return boolean
     * @throws DCAPIException
     */
    public boolean showImportCustomerSummary(Long userID) throws DCAPIException {
        try {
            String showSummary = SyMUtil.getUserParameter(userID, "CUSTOMER_IMPORT_MESSAGE_STATUS");
            // Only the stored value "block", in any case, shows the summary.
            if (showSummary != null && showSummary.equalsIgnoreCase("block")) {
                return Boolean.TRUE;
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in getting the summary status of customer(s) import...", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "ems.rest.api.internal_error", new String[]{});
        }
        return Boolean.FALSE;
    }

    /**
     * Method to close import customer summary.
     *
     * @param userID Long
     * @return Map
     * @throws com.me.dc.common.api.utils.DCAPIException
     */
    public Map closeImportCustomerSummary(Long userID) throws DCAPIException {
        logger.log(Level.INFO, "Closing Import RO Summary for user {0}", new Object[]{userID});
        Map closeSummaryResponse = new HashMap();
        try {
            // Setting "none" hides the summary in both showImportCustomerSummary and
            // getCustomerImportDetails, since both require "block".
            SyMUtil.updateUserParameter(userID, "CUSTOMER_IMPORT_MESSAGE_STATUS", "none");
            closeSummaryResponse.put("isSummaryCleared", Boolean.TRUE);
            return closeSummaryResponse;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in closing import customer(s) summary...", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "ems.rest.api.internal_error", new String[]{});
        }
    }

    /**
     * Method to update the license allocation limit.
     *
     * @param customerID
     * @param allocationDetails
     * @throws DCAPIException
     */
    public void updateLicenseAllocationLimit(Long customerID, Map allocationDetails) throws DCAPIException {
        logger.log(Level.INFO, "Inside updateLicenseAllocationLimit method.");
        // -1 selects create mode (isUpdate false). customerID must not be null, because longValue
        // is called on it.
        boolean isUpdate = (customerID.longValue() != -1L);
        // Limits are read through toString, so numbers and strings both work. A missing or empty
        // limit leaves its status INVALID, which skips its write at the end.
        String computersLimit = allocationDetails.containsKey("computerLimit") ? allocationDetails.get("computerLimit").toString() : null;
        String mobileDevicesLimit = allocationDetails.containsKey("mobileDeviceLimit") ? allocationDetails.get("mobileDeviceLimit").toString() : null;
        DCAPICustomerConstants.AllocationStatus compAllocationStatus = DCAPICustomerConstants.AllocationStatus.INVALID;
        DCAPICustomerConstants.AllocationStatus mobAllocationStatus = DCAPICustomerConstants.AllocationStatus.INVALID;
        LicenseProvider licenseProvider = LicenseProvider.getInstance();
        try {
            String totalLicenseCount = licenseProvider.getNoOfWorkstationEndpointLicense();
            Optional<Long> customerId = Optional.of(customerID);
            // The other-allocation totals are read with a null customer, and this customer's
            // totals with its ID. Apart from the endpoint checks, they only feed the remaining
            // figure in the error messages.
            int otherAllocatedComputerCount = customerUtil.getOtherAllocatedComputerCount(null);
            int otherAllocatedDeviceCount = customerUtil.getOtherAllocatedDeviceCount(null);
            int thisAllocatedComputers = customerUtil.getTotalAllottedComputerCount(customerId);
            int thisAllocatedDevices = customerUtil.getTotalAllottedDeviceCount(customerId);
            int remAvailableComputers = 0;
            int remAvailableDevices = 0;
            if (computersLimit != null && !computersLimit.isEmpty()) {
                compAllocationStatus = customerUtil.checkComputerAllocation(customerID, Integer.parseInt(computersLimit), isUpdate);
                if (compAllocationStatus == DCAPICustomerConstants.AllocationStatus.OK) {
                    // The endpoint check pairs the requested computers with this customer's
                    // current device allocation, not with a device limit sent in the same request.
                    compAllocationStatus = customerUtil.checkEndpointAllocation(customerID, Integer.parseInt(computersLimit), thisAllocatedDevices, isUpdate);
                }
                if (compAllocationStatus == DCAPICustomerConstants.AllocationStatus.INVALID) {
                    logger.log(Level.SEVERE, "Computer Allocation Limit Invalid ");
                    // Remaining = license count + this customer's current computers - other
                    // computers - other devices. Example: 100 + 10 - 40 - 30 = 40, formatted into
                    // the message.
                    remAvailableComputers = Integer.parseInt(totalLicenseCount) + thisAllocatedComputers - otherAllocatedComputerCount - otherAllocatedDeviceCount;
                    throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.COMPUTER_LIMIT_EXCEED, I18N.getMsg("dc.rest.api.customer.limit_invalid", new Object[]{remAvailableComputers}), new String[]{});
                } else if (compAllocationStatus == DCAPICustomerConstants.AllocationStatus.LESS_THAN_MANAGED) {
                    logger.log(Level.SEVERE, "Computer Allocation Limit less than managed ");
                    throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.COMPUTER_LIMIT_LESS_THAN_MANAGED, "dc.rest.api.customer.license.computer_limit.less_than_managed", new String[]{});
                }
            }
            if (mobileDevicesLimit != null && !mobileDevicesLimit.isEmpty()) {
                mobAllocationStatus = customerUtil.checkDeviceAllocation(customerID, Integer.parseInt(mobileDevicesLimit), isUpdate);
                if (mobAllocationStatus == DCAPICustomerConstants.AllocationStatus.OK) {
                    // Mirror of the computer case: the requested devices are paired with this
                    // customer's current computer allocation.
                    mobAllocationStatus = customerUtil.checkEndpointAllocation(customerID, Integer.parseInt(mobileDevicesLimit), thisAllocatedComputers, isUpdate);
                }
                if (mobAllocationStatus == DCAPICustomerConstants.AllocationStatus.INVALID) {
                    logger.log(Level.SEVERE, "Mobile Device Allocation Limit Invalid ");
                    // Example: license 100, this customer 5 devices, others 40 devices and 30
                    // computers gives 100 + 5 - 40 - 30 = 35.
                    remAvailableDevices = Integer.parseInt(totalLicenseCount) + thisAllocatedDevices - otherAllocatedDeviceCount - otherAllocatedComputerCount;
                    throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.DEVICE_LIMIT_EXCEED, I18N.getMsg("dc.rest.api.customer.limit_invalid", new Object[]{remAvailableDevices}), new String[]{});
                } else if (mobAllocationStatus == DCAPICustomerConstants.AllocationStatus.LESS_THAN_MANAGED) {
                    logger.log(Level.SEVERE, "Mobile Device Allocation Limit less than managed ");
                    throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.DEVICE_LIMIT_LESS_THAN_MANAGED, "dc.rest.api.customer.license.mobile_device_limit.less_than_managed", new String[]{});
                }
            }
            // Writes happen only after both checks pass, so a rejected device limit also blocks a
            // valid computer limit in the same call.
            if (compAllocationStatus == DCAPICustomerConstants.AllocationStatus.OK) {
                // updateComputerAllocation reads customerID from the map, so it is put in first.
                allocationDetails.put("customerID", customerID);
                customerUtil.updateComputerAllocation(allocationDetails);
            }
            if (mobAllocationStatus == DCAPICustomerConstants.AllocationStatus.OK) {
                DCApiFactoryProvider.getMSPMDMUtilAPI().addorUpdateDeviceAllocation(customerID, Integer.parseInt(mobileDevicesLimit));
            }
        } catch (DCAPIException ex) {
            // Validation errors keep their BAD_REQUEST status. Anything else becomes a 500.
            throw ex;
        } catch (Exception ex) {
            String expMsg = "Exception while changing the allocation limit for customer :" + customerID;
            logger.log(Level.SEVERE, expMsg, ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "ems.rest.api.internal_error", new String[]{});
        }
    }

    /**
     * Method to update configure alerts enabled events and its details
     *
     * @param dcUser     DCUser
     * @param customerID long
     * @param postData   Map
     * @return status of the update
     * @throws DCAPIException
     */

    public Hashtable updateConfigureAlerts(DCUser dcUser, Long customerID, Map postData) throws DCAPIException {
        String sourceClass = "MSPCustomerService";
        Hashtable hashtable = new Hashtable();
        String status = "success";
        String statusMessage = "Successfully updated the email alerts.";
        // A null customerID throws. Otherwise an update failure is reported as status "failure"
        // with a message, never as an exception.
        if (customerID != null) {
            try {
                updateAllEvents(customerID, dcUser.getUserID(), postData);
            } catch (Exception e) {
                SyMLogger.error(logger, sourceClass, "updateConfigureAlerts", "Exception while updating configure alerts...", e);
                status = "failure";
                statusMessage = "Unable to update the email alerts with given details.";
            }
            hashtable.put("status", status);
            hashtable.put("statusMessage", statusMessage);
            return hashtable;
        } else {
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api.customer.creation_failed", new String[]{});
        }
    }

    /**
     * Method to update customer event details.
     *
     * @param customerID
     * @param userID
     * @param postData
     * @throws Exception
     */
    private void updateAllEvents(Long customerID, Long userID, Map postData) throws Exception {
        Hashtable mediumDetails = new Hashtable();
        // Email address and SMS users are collected once and applied to both license events.
        if (postData.containsKey("notificationEmail")) {
            mediumDetails.put("notificationEmail", postData.get("notificationEmail"));
        }
        if (postData.containsKey("notificationUser")) {
            mediumDetails.put("notificationUser", postData.get("notificationUser"));
        }
        // Updates the usage-limit event, then the exceed-limit event, each with its own medium
        // list from postData. A null list makes updateLicenseEvents build the email medium from
        // the saved template.
        updateLicenseEvents(customerID, userID, postData, mediumDetails, (ArrayList) postData.get("licenseUsageLimit"), "licenseUsageLimit", "license", AlertConstants.ALLOCATED_LIMIT_REACHED);
        updateLicenseEvents(customerID, userID, postData, mediumDetails, (ArrayList) postData.get("licenseExceedLimit"), "licenseExceedLimit", "license", AlertConstants.COMPUTER_LIMIT_REACHED_MAIL_TO_ADMIN);
    }

    /**
     * Method to update customer license event details.
     *
     * @param customerID
     * @param userID
     * @param postData
     * @param mediumDetails
     * @param mediumInfo
     * @param alertName
     * @param alertType
     * @param alertConstant
     * @throws DataAccessException
     * @throws SyMException
     */
    private void updateLicenseEvents(Long customerID, Long userID, Map postData,
                                     Hashtable mediumDetails, List mediumInfo, String alertName,
                                     String alertType, Long alertConstant) throws DataAccessException, SyMException {

        // postData must hold the alertType map, here "license", with an entry per alert name that
        // carries a Boolean enabled.
        LinkedHashMap licenseMap = (LinkedHashMap) postData.get(alertType);

        Map templateDetails = new LinkedHashMap();
        MSPCustomerAlertService customerAlertService = new MSPCustomerAlertService();

        // Settings are read for the last user who updated this event, falling back to the caller.
        Long olduserID;
        if (customerAlertService.getEventLastUpdatedUser((Long) getLicenseList().get(alertName), customerID) != null) {
            olduserID = customerAlertService.getEventLastUpdatedUser((Long) getLicenseList().get(alertName), customerID);
        } else {
            olduserID = userID;
        }

        // With no medium list sent, the saved template's EMAIL medium is copied with its status
        // taken from enabled. If there is no EMAIL medium, mediumInfo stays null.
        if (mediumInfo == null) {
            Map templateData = customerAlertService.getTemplateDetailsForCustomer(customerID, olduserID, (Long) getLicenseList().get(alertName));
            List mainMediumInfo = (List) templateData.get("mediumInfo");
            for (Object medium : mainMediumInfo) {
                if (((Hashtable) medium).get("mediumID").equals(new TemplatesUtil().getMediumIdByName("EMAIL"))) {
                    LinkedHashMap emailMediumMap = new LinkedHashMap();
                    emailMediumMap.put("mediumID", String.valueOf(((Hashtable) medium).get("mediumID")));
                    if ((boolean) ((LinkedHashMap) licenseMap.get(alertName)).get("enabled")) {
                        emailMediumMap.put("mediumStatus", true);
                    } else {
                        emailMediumMap.put("mediumStatus", false);
                    }
                    emailMediumMap.put("defaultTemplate", ((Hashtable) medium).get("defaultTemplate"));
                    emailMediumMap.put("mediumData", ((Hashtable) medium).get("mediumData"));
                    mediumInfo = new ArrayList<>();
                    mediumInfo.add(emailMediumMap);
                    break;
                }
            }
        } else {
            // With a list sent, only the EMAIL entry's status changes. It is matched against the
            // string form of the EMAIL medium ID, so the request must send mediumID as a string.
            for (Object medium : mediumInfo) {
                if (((LinkedHashMap) medium).get("mediumID").equals(new TemplatesUtil().getMediumIdByName("EMAIL").toString())) {
                    if ((boolean) ((LinkedHashMap) licenseMap.get(alertName)).get("enabled")) {
                        ((LinkedHashMap) medium).put("mediumStatus", true);
                    } else {
                        ((LinkedHashMap) medium).put("mediumStatus", false);
                    }
                    break;
                }
            }
        }

        // The template is saved under the requesting user. The last-updated user is then read
        // again, so updateEvent loads the event rows recorded by that save.
        templateDetails.put("mediumInfo", mediumInfo);
        customerAlertService.saveTemplateDetailsForCustomer(templateDetails, (Long) getLicenseList().get(alertName), userID, customerID);
        olduserID = customerAlertService.getEventLastUpdatedUser((Long) getLicenseList().get(alertName), customerID);
        updateEvent(customerID, olduserID, userID, licenseMap, alertName, mediumDetails);
        // The percent threshold is updated last, and only if the request gives licensePercent.
        updateLicenseAlerts(customerID, licenseMap, alertName, alertConstant);
    }

    /**
     * Method to get license list.
     *
     * @return Hashtable
     */
    private Hashtable getLicenseList() {
        // Maps the two alert names to event codes. constructHashTable, updateEvent,
        // updateLicenseEvents and the last-updated-user lookups all key off these values.
        Hashtable license = new Hashtable();
        license.put("licenseUsageLimit", 2900L);
        license.put("licenseExceedLimit", 2901L);
        return license;
    }

    /**
     * Method to get license event list.
     *
     * @return Hashtable
     */
    private Hashtable getLicenseEventList() {
        // The same alert names mapped to the alert type keys that constructJSON passes to
        // LicensePercentHandler.
        Hashtable license = new Hashtable();
        license.put("licenseUsageLimit", 910L);
        license.put("licenseExceedLimit", 911L);
        return license;
    }

    /**
     * Method to update the event template details to respective templates.
     *
     * @param customerID
     * @param olduserID
     * @param userID
     * @param eventMap
     * @param key
     * @param mediumDetails
     * @throws DataAccessException
     * @throws SyMException
     */
    private void updateEvent(Long customerID, long olduserID, long userID, LinkedHashMap eventMap, String key, Hashtable mediumDetails) throws DataAccessException, SyMException {
        TemplatesUtil templatesUtil = new TemplatesUtil();
        MSPCustomerAlertService customerAlertService = new MSPCustomerAlertService();
        // Loads the event rows for the previous user. The template is the customer's own for this
        // event's subcategory, or the subcategory default when the lookup returns -1.
        DataObject eventDataObject = new TemplatesUtil().getEventDO(olduserID, customerID);
        Long eventCode = (Long) getLicenseList().get(key);
        LinkedHashMap currentEventMap = (LinkedHashMap) eventMap.get(key);
        boolean eventStatus = (boolean) currentEventMap.get("enabled");
        Long templateID = customerAlertService.getTemplateIDForCustomer(templatesUtil.getSubCategoryIDForEventCode(eventCode), olduserID, customerID);
        if (templateID == -1L) {
            templateID = templatesUtil.getDefaultTemplateForSubCategory(templatesUtil.getSubCategoryIDForEventCode(eventCode));
        }
        DataObject eventsDO = DataAccess.get("EMSEvents", new Criteria(Column.getColumn("EMSEvents", "EVENT_CODE"), eventCode, 0));
        Long eventID = (Long) eventsDO.getFirstRow("EMSEvents").get("EVENT_ID");
        Criteria eventIDCriteria = new Criteria(Column.getColumn("EventToTemplateRel", "EVENT_ID"), eventID, 0);
        Criteria templateIDCriteria = new Criteria(Column.getColumn("EventToTemplateRel", "TEMPLATE_ID"), templateID, 0);
        // Every EventToTemplateRel row matching this event and template gets the requested enabled
        // status and CREATED_BY set to the current user. The medium details are then written for
        // that row's medium.
        Iterator eventItr = eventDataObject.getRows("EventToTemplateRel", eventIDCriteria.and(templateIDCriteria));
        while (eventItr.hasNext()) {
            Row eventRow = (Row) eventItr.next();
            eventRow.set("ENABLED_STATUS", eventStatus);
            eventRow.set("CREATED_BY", userID);
            Long eventTemplateRelID = (Long) eventRow.get("EVENT_TEMPLATE_REL_ID");
            Long mediumID = (Long) eventRow.get("MEDIUM_ID");
            eventDataObject.updateRow(eventRow);
            addOrUpdateMediumDetails(eventTemplateRelID, mediumDetails, mediumID);
        }
        // The row changes are saved in one DataAccess.update after the loop. The medium details
        // were already written inside it, row by row.
        DataAccess.update(eventDataObject);
    }


    /**
     * Method to update the license usage details and license exceed details.
     *
     * @param customerID
     * @param licenseMap
     * @param alertName
     * @param alertConstantId
     */
    private void updateLicenseAlerts(Long customerID, LinkedHashMap licenseMap, String alertName, Long alertConstantId) {
        LinkedHashMap licenseUsageLimit = (LinkedHashMap) licenseMap.get(alertName);
        // The percent is applied only when present and non-null. It must parse as an integer.
        if (licenseUsageLimit.containsKey("licensePercent") && licenseUsageLimit.get("licensePercent") != null) {
            updateLicensePercent(customerID, alertConstantId, Integer.parseInt(licenseUsageLimit.get("licensePercent").toString()));
        }
    }

    /**
     * Method to update devices license count.
     *
     * @param customerId
     * @param alertConstantId
     * @param percent
     */
    private void updateLicensePercent(Long customerId, Long alertConstantId, int percent) {
        // The same percent is stored under both product codes.
        LicensePercentHandler.getInstance().updateDeviceLicPercent(customerId, alertConstantId, percent, EMSProductUtil.getBitwiseValueForProductCode("DCMSP"));
        LicensePercentHandler.getInstance().updateDeviceLicPercent(customerId, alertConstantId, percent, EMSProductUtil.getBitwiseValueForProductCode("MDMPMSP"));
    }

    /**
     * Method to add or update the medium details such as notification email
     * address and notification user's for SMS.
     *
     * @param eventTemplateRelID Long
     * @param mediumDetails      Hashtable
     * @param mediumID           long
     * @throws DataAccessException
     */
    public void addOrUpdateMediumDetails(Long eventTemplateRelID, Hashtable mediumDetails, Long mediumID) throws DataAccessException {
        TemplatesUtil templatesUtil = new TemplatesUtil();
        Long emailMediumID = templatesUtil.getMediumIdByName("EMAIL");
        Long smsMediumID = templatesUtil.getMediumIdByName("SMS");

        // The email address applies only to rows whose medium is EMAIL. Objects.equals also
        // accepts a null medium ID without throwing.
        if (mediumDetails.containsKey("notificationEmail") && Objects.equals(mediumID, emailMediumID)) {
            templatesUtil.addOrUpdateEmailAddressToEvent(eventTemplateRelID, (String) mediumDetails.get("notificationEmail"));
        }

        if (mediumDetails.containsKey("notificationUser") && Objects.equals(mediumID, smsMediumID)) {
            ArrayList notificationUserArray = ((ArrayList) mediumDetails.get("notificationUser"));
            // A non-empty list replaces the SMS recipients: the existing ones are deleted, then
            // each ID, sent as a string, is added. An empty list leaves the existing recipients
            // untouched.
            if (notificationUserArray.size() != 0) {
                templatesUtil.deleteSMSDetailsToEvent(eventTemplateRelID);
                for (Object userID : notificationUserArray) {
                    templatesUtil.addOrUpdateSMSDetailsToEvent(eventTemplateRelID, Long.valueOf((String) userID));
                }
            }
        }
    }


    /**
     * Method to get configure alerts details and construct the JSON format.
     *
     * @param dcUser     DCUser
     * @param customerID long
     * @return Hashtable
     */
    public Hashtable getConfigureAlerts(DCUser dcUser, Long customerID) {
        Hashtable licenseTable;
        Hashtable hashtable = new Hashtable();
        TemplatesUtil templatesUtil = new TemplatesUtil();
        MSPCustomerAlertService customerAlertService = new MSPCustomerAlertService();
        String sourceClass = "MSPCustomerService";
        try {
            // The percent table is built first. Its entries are passed on and updated in place by
            // constructHashTable.
            licenseTable = constructJSON(getLicenseList(), customerID);
            hashtable.put("license", licenseTable);

            // Same user choice as the full customer read: usage-limit updater, then exceed-limit
            // updater, then the caller.
            Long olduserID;
            if (customerAlertService.getEventLastUpdatedUser((Long) getLicenseList().get("licenseUsageLimit"), customerID) != null) {
                olduserID = customerAlertService.getEventLastUpdatedUser((Long) getLicenseList().get("licenseUsageLimit"), customerID);
            } else if (customerAlertService.getEventLastUpdatedUser((Long) getLicenseList().get("licenseExceedLimit"), customerID) != null) {
                olduserID = customerAlertService.getEventLastUpdatedUser((Long) getLicenseList().get("licenseExceedLimit"), customerID);
            } else {
                olduserID = dcUser.getUserID();
            }

            DataObject eventTemplateDO = templatesUtil.getEventDO(olduserID, customerID);
            List emailIdSubsribedEventList = new ArrayList();
            ArrayList alertsEnabledList = templatesUtil.getAlertsEnabledEventList(customerID, olduserID);
            // Returns a new table holding only license, so everything put into hashtable before
            // this call is replaced. notificationEmail and configureStatus are added afterwards.
            hashtable = convertAlertIdsToEventIDs(hashtable, eventTemplateDO, emailIdSubsribedEventList, alertsEnabledList);
            String notificationEmail = templatesUtil.getEmailAddressForEvent(customerID, olduserID, emailIdSubsribedEventList);
            hashtable.put("notificationEmail", notificationEmail);

            Hashtable configurationStatusTable = new Hashtable();
            // Configuration status is looked up by template name for each of the two alerts.
            configurationStatusTable.put("licenseUsageLimit", templatesUtil.isTemplateConfigured("Customer license reach alert", olduserID, customerID));
            configurationStatusTable.put("licenseExceedLimit", templatesUtil.isTemplateConfigured("Customer license exceed alert", olduserID, customerID));
            hashtable.put("configureStatus", configurationStatusTable);

        } catch (Exception e) {
            // Errors are only logged, and whatever was built so far is returned, possibly an empty
            // table.
            SyMLogger.error(logger, sourceClass, "getConfigureAlerts", "Exception while getting configure alerts...", e);
        }
        return hashtable;
    }

    /**
     * Method to construct the JSON for getting license details.
     *
     * @param alertList  Hashtable
     * @param customerID long
     * @return Hashtable
     */
    private Hashtable constructJSON(Hashtable alertList, Long customerID) {
        Hashtable hashtable = new Hashtable();
        Long productCode = EMSProductUtil.getBitwiseValueForProductCode("DCMSP");
        // Percents for both alert types are read at once, under the first of the two product codes
        // that updateLicensePercent writes.
        List eventList = (List) getLicenseEventList().values().stream().collect(Collectors.toList());
        Map<Long, Integer> licPercentMap = LicensePercentHandler.getInstance().getDeviceLicPercent(customerID, eventList, productCode);
        Iterator iterator = alertList.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next().toString();
            long alertID = (Long) alertList.get(key);
            Long alertType = (Long) getLicenseEventList().get(key);
            // Unboxing requires licPercentMap to hold an entry for each alert type.
            int licPercent = licPercentMap.get(alertType);
            // A usage percent of -1 becomes 50, and the exceed alert is always 100. Example:
            // stored usage 80 stays 80, while stored exceed 90 is reported as 100.
            if (licPercent == -1 && key.equals("licenseUsageLimit")) {
                licPercent = 50;
            }
            if ((key.equals("licenseExceedLimit"))) {
                licPercent = 100;
            }
            Hashtable hashtable1 = new Hashtable();
            hashtable1.put("alertName", key);
            hashtable1.put("alertID", alertID);
            hashtable1.put("licensePercent", licPercent);
            hashtable.put(key, hashtable1);
        }
        return hashtable;
    }

    /**
     * Wraps constructHashTable's result in a fresh table under the single key license, discarding
     * any other keys of the input.
     */
    private Hashtable convertAlertIdsToEventIDs(Hashtable inputHashTable, DataObject eventDO, List emailIdSubsribedEventList, ArrayList alertsEnabledList) throws DataAccessException {
        Hashtable outputHashTable = new Hashtable();
        outputHashTable.put("license", constructHashTable((Hashtable) inputHashTable.get("license"), getLicenseList(), emailIdSubsribedEventList, eventDO, alertsEnabledList));
        return outputHashTable;
    }

    /**
     * Method to construct key and value.
     *
     * @param inputObj               Hashtable
     * @param eventList              Hashtable
     * @param emailIdSubscribedEvent List
     * @param eventDO                DataObject
     * @param alertsEnabledList      ArrayList
     * @return Hashtable
     */
    private Hashtable constructHashTable(Hashtable inputObj, Hashtable eventList, List emailIdSubscribedEvent, DataObject eventDO, ArrayList alertsEnabledList) throws DataAccessException {
        // For each alert name, the input entry is updated in place with its event code and enabled
        // flag. Any event with an EMAIL relation row in eventDO has its event ID added to
        // emailIdSubscribedEvent.
        Hashtable newHashTable = new Hashtable();
        TemplatesUtil templatesUtil = new TemplatesUtil();
        Iterator iterator = eventList.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next().toString();
            Hashtable inputInnerObj = (Hashtable) inputObj.get(key);
            String alertName = (String) inputInnerObj.get("alertName");
            // The keys of eventList are the alert names themselves, so the key and alertName
            // lookups reach the same entry.
            long eventCode = (Long) eventList.get(alertName);
            inputInnerObj.put("alertID", eventCode);
            // contains uses Long equality after autoboxing, so alertsEnabledList must hold Long
            // codes.
            inputInnerObj.put("enabled", alertsEnabledList.contains(eventCode));
            newHashTable.put(alertName, inputInnerObj);
            Long eventID = templatesUtil.getEventIDForCode(eventCode);
            Criteria eventCrit = new Criteria(Column.getColumn("EventToTemplateRel", "EVENT_ID"), eventID, 0);
            Criteria emailIDCrit = eventCrit.and(new Criteria(Column.getColumn("EventToTemplateRel", "MEDIUM_ID"), templatesUtil.getMediumIdByName("EMAIL"), 0));
            Row eventRow = eventDO.getRow("EventToTemplateRel", emailIDCrit);
            if (eventRow != null) {
                emailIdSubscribedEvent.add(eventID);
            }
        }
        return newHashTable;
    }

    /**
     * Method to get allocation details of a customer for RO configuration.
     *
     * @param customerID Long
     * @return List of allocation details
     * @throws DCAPIException
     */
    public List getAllocationDetails(Long customerID) throws DCAPIException {
        logger.log(Level.INFO, "Getting allocation details of all customer");

        List customerInfo = new ArrayList();
        try {
            String skipCustomerFilter = CustomerInfoThreadLocal.getSkipCustomerFilter();
            // Saves the skip-customer-filter value and forces it to "true" while every customer's
            // allocation is read. It is put back before the list is returned.
            CustomerInfoThreadLocal.setSkipCustomerFilter("true");
            Map<Long, Integer> allottedComputerCount = getAllottedComputerCount(Optional.empty());
            Map<Long, Integer> allottedDeviceCount = getAllottedDeviceCount(Optional.empty());
            List customerInfoList = new CustomerInfoUtil().getCustomerInfoSortedList();
            // No customers at all returns null rather than an empty list.
            if (customerInfoList.isEmpty()) {
                return null;
            }
            Iterator itr = customerInfoList.iterator();

            while (itr.hasNext()) {
                Map customerDetails = new LinkedHashMap();
                Properties detail = (Properties) itr.next();
                Long rowCustomerID = (Long) detail.get("CUSTOMER_ID");
                // The given customer is left out, so the list describes all the others. A null
                // customerID leaves out none.
                if (!rowCustomerID.equals(customerID)) {
                    customerDetails.put("customerID", detail.get("CUSTOMER_ID"));
                    customerDetails.put("customerName", detail.get("CUSTOMER_NAME"));

                    if (allottedComputerCount.containsKey(rowCustomerID)) {
                        customerDetails.put("allocatedComputerCount", allottedComputerCount.get(rowCustomerID));
                    }
                    if (allottedDeviceCount.containsKey(rowCustomerID)) {
                        customerDetails.put("allocatedDeviceCount", allottedDeviceCount.get(rowCustomerID));
                    }
                    // allocatedEndpointCount appears only when both allocations exist. Example: 20
                    // computers and 5 devices give 25.
                    if (allottedComputerCount.containsKey(rowCustomerID) && allottedDeviceCount.containsKey(rowCustomerID)) {
                        customerDetails.put("allocatedEndpointCount", allottedComputerCount.get(rowCustomerID) + allottedDeviceCount.get(rowCustomerID));
                    }
                    customerDetails.put("managedComputerCount", customerUtil.getManagedComputerCount(rowCustomerID));
                    customerDetails.put("managedDeviceCount", customerUtil.getManagedDeviceCount(rowCustomerID));
                    // The managed counts are queried again for the endpoint sum instead of reusing
                    // the two values above.
                    customerDetails.put("managedEndpointCount", customerUtil.getManagedDeviceCount(rowCustomerID) + customerUtil.getManagedComputerCount(rowCustomerID));
                    customerInfo.add(customerDetails);
                }
            }
            CustomerInfoThreadLocal.setSkipCustomerFilter(skipCustomerFilter);
            return customerInfo;
        } catch (DCAPIException ex) {
            throw ex;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getting the allocation details :", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "ems.rest.api.internal_error", new String[]{});
        }
    }

    /**
     * Method to bulk update the license allocation limit.
     *
     * @param bulkAllocation List of license allocation details
     * @throws DCAPIException
     */
    public void bulkUpdateLicenseAllocationLimit(List bulkAllocation) throws DCAPIException {

        Long customerID = null;
        try {
            // Entries are processed in order. The first failure stops the loop, earlier customers
            // keep their new limits, and every error, including a validation DCAPIException,
            // becomes a 500.
            for (int i = 0; i < bulkAllocation.size(); i++) {
                Map detail = (Map) bulkAllocation.get(i);
                // customerID must be a string in each entry. It is removed so that only the limits
                // remain, and updateLicenseAllocationLimit puts it back before the computer write.
                customerID = Long.parseLong((String) detail.get("customerID"));
                detail.remove("customerID");
                updateLicenseAllocationLimit(customerID, detail);
            }
        } catch (Exception ex) {
            String expMsg = "Exception while changing the allocation limit for customer : " + customerID;
            logger.log(Level.SEVERE, expMsg, ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "ems.rest.api.internal_error", new String[]{});
        }
    }

    /**
     * Method to get integrated product customer(s) list.
     *
     * @return List
     * @throws DCAPIException
     */
    public List getIntegratedProductCustomers() throws DCAPIException {
        try {
            return new CustomerInfoUtil().getIntegratedProductCustomers();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while fetching the Other integration product customer ", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "ems.rest.api.internal_error", new String[]{});
        }
    }

    /**
     * Method to get integrated product remote offices of the customer.
     *
     * @param customerId Long
     * @return List
     * @throws DCAPIException
     */
    public List getIntegratedProductRemoteOffices(Long customerId) throws DCAPIException {
        try {
            return new CustomerInfoUtil().getIntegratedProductRemoteOffices(customerId);
        } catch (Exception ex) {
            String expMsg = "Exception while fetching the Other integration product remote offices for customer : " + customerId;
            logger.log(Level.SEVERE, expMsg, ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "ems.rest.api.internal_error", new String[]{});
        }
    }

    /**
     * Links a created or updated customer to an integrated product's customer when
     * integrationCustomerId is non-empty. customerID must already be in the map, and the
     * integration ID must be numeric. The integration named in the first branch is stored with
     * flag true and counted as a suggestion mapping. Others are stored with false, and on an MSP
     * build with bundled integration the association is also posted to the product. Every failure
     * is only logged.
     */
    public void addCustomerProductDataMapping(Map<String, String> customerDetails) {
        String customerName = customerDetails.get("customerName");
        Long customerID = Long.valueOf(customerDetails.get("customerID"));
        String integratedCustomerId = customerDetails.get("integrationCustomerId");
        if (integratedCustomerId != null && !integratedCustomerId.isEmpty()) {
            String integratedProductCode = customerDetails.get("integrationProductCode");
            try {
                Long integratedProductId = IntegrationDBUtil.getIntegrationIdOfIntegrationName(integratedProductCode);
                if (integratedProductCode.equalsIgnoreCase("ConnectWise PSA")) {
                    IntegrationDBUtil.addCustomerProductDataMapping(customerID, Long.valueOf(integratedCustomerId), integratedProductId, customerName, true);
                    cwLogger.log(Level.INFO, "Customer ID - {0} mapped by suggestion with CW Company ID - {1}", new Object[]{customerID, integratedCustomerId});
                    IntegrationMETrackUtil.incrementParam("CW_cxMappedFromSuggestionCount");
                } else {
                    IntegrationDBUtil.addCustomerProductDataMapping(customerID, Long.valueOf(integratedCustomerId), integratedProductId, customerName, false);
                    if (CustomerInfoUtil.getInstance().isMSP() && SolutionUtil.getInstance().isBundledIntegration()) {
                        try {
                            if (SolutionUtil.getInstance().postCustomersAssociationTOSDP(customerID).contains("success")) {
                                logger.log(Level.INFO, "Customer association updated to Integrated Product");
                            } else {
                                logger.log(Level.SEVERE, "Customer association not updated to Integrated Product failure response");
                            }
                        } catch (Exception exception) {
                            logger.log(Level.SEVERE, "Exception while updating Customer association to Integrated Product ", exception);
                        }
                    }
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception occurred while create the customer mapping with integrated product customer.", e);
            }
        }
    }

    /**
     * Runs only in integration mode or with the CW manage service enabled, and only when
     * integrationCustomerId is non-empty. The product code and ID must match one entry from
     * getIntegratedProductCustomers by exact string equality. No match, or an empty list, throws
     * PRECONDITION_FAILED.
     */
    public void validateCustomerProductDataMapping(Map<String, String> customerDetails) throws DCAPIException {
        if (SolutionUtil.getInstance().isIntegrationMode() || CWManageCoreService.getInstance().isEnabled()) {
            String integratedCustomerId = customerDetails.get("integrationCustomerId");
            if (integratedCustomerId != null && !integratedCustomerId.isEmpty()) {
                String integratedProductCode = customerDetails.get("integrationProductCode");
                List customers = getIntegratedProductCustomers();
                boolean isValidId = false;
                if (!customers.isEmpty()) {
                    for (Object customerObj : customers) {
                        Map<String, Object> customer = (Map) customerObj;
                        if (customer.get("integrationProductCode").equals(integratedProductCode) && customer.get("integrationCustomerID").equals(integratedCustomerId)) {
                            isValidId = true;
                            break;
                        }
                    }
                }
                if (!isValidId) {
                    logger.log(Level.SEVERE, "{0}", new Object[]{I18N.getMsg("dc.rest.api.customer_creation.invalid_other_product_id", new Object[]{})});
                    throw new DCAPIException(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.CUSTOMER_UPDATE_FAILED, "dc.rest.api.customer_creation.invalid_other_product_id", new String[]{});
                }
            }
        }
    }

    /**
     * Method to Apply Free Endpoint Request
     *
     * @param detailsMap Map
     * @return Map
     * @throws com.me.dc.common.api.utils.DCAPIException
     */
    public Map<String, Object> applyFreeEndpointRequest(Map<String, Object> detailsMap) throws DCAPIException {
        Map<String, Object> response = new HashMap<>();
        DCMSPUtilApi mspUtil = DCApiFactoryProvider.getDCMSPUtilApi();
        // Passes the request map to the MSP API and returns that API's map as the response.
        response = mspUtil.applyFreeEndpointRequest(detailsMap);
        return response;
    }

    /**
     * Method to check Free Endpoint Conditions
     *
     * @return Map
     * @throws com.me.dc.common.api.utils.DCAPIException
     */
    public Map getFreeEndpointNotification() throws DCAPIException {
        // Both flags start false, so an early return or an exception in populateFreeOfferForMSP
        // gives no offer and no popup.
        Map notificationDetailsMap = new HashMap<>();
        notificationDetailsMap.put("isOfferAvailable", false);
        notificationDetailsMap.put("isAutoPopUp", false);
        populateFreeOfferForMSP(notificationDetailsMap);
        return notificationDetailsMap;
    }

    private void populateFreeOfferForMSP(Map notificationDetailsMap) {
        try {
            // Only license types F and T can qualify, and the type must be non-null.
            String licenseType = LicenseProvider.getInstance().getLicenseType();
            Boolean isFreeLicense = licenseType.equalsIgnoreCase("F");
            Boolean isTrialLicense = licenseType.equalsIgnoreCase("T");
            DCMSPUtilApi mspUtil = DCApiFactoryProvider.getDCMSPUtilApi();
            String freeEndPointStatus = SyMUtil.getSyMParameter("freeEndPointStatus");
            String freeEndpointOfferAvailable = ProductUrlLoader.getInstance().getValue("isFreeEndpointOfferAvailable");
            Boolean isFreeEndpointOfferAvailable = (freeEndpointOfferAvailable != null) && (!freeEndpointOfferAvailable.isEmpty()) ? Boolean.valueOf(freeEndpointOfferAvailable) : false;

            // Stops unless freeEndPointStatus is "Available" in any case, the license is F or T,
            // and the product URL setting turns the offer on.
            if ((freeEndPointStatus == null || freeEndPointStatus.isEmpty()) || (!isFreeLicense && !isTrialLicense) || !freeEndPointStatus.equalsIgnoreCase("Available") || !isFreeEndpointOfferAvailable) {
                return;
            }

            // free_offer_shown_after must be an integer. A missing value throws and is logged at
            // INFO level.
            Integer timeInterval = Integer.valueOf(ProductUrlLoader.getInstance().getValue("free_offer_shown_after"));
            // interval is in days; computed as long to avoid int overflow
            if (System.currentTimeMillis() > mspUtil.getOrgCreatedTime() + (Integer.valueOf(timeInterval)) * 60L * 60 * 1000 * 24) {
                // Example: an interval of 30 adds 30 × 86,400,000 = 2,592,000,000 ms to the org
                // creation time. The offer is flagged only after that moment.
                notificationDetailsMap.put("isOfferAvailable", true);
            } else {
                return;
            }

            // isAutoForm defaults to true when unset and is switched off in storage the first time
            // it reads true. The auto form is therefore flagged only on that first qualifying
            // call.
            Boolean isAutoForm = Boolean.valueOf((SyMUtil.getSyMParameter("freeEndPointAutoForm") != null) && (!SyMUtil.getSyMParameter("freeEndPointAutoForm").isEmpty()) ? SyMUtil.getSyMParameter("freeEndPointAutoForm") : "true");
            if (isAutoForm) {
                SyMUtil.updateSyMParameter("freeEndPointAutoForm", "false");
            }
            notificationDetailsMap.put("isAutoForm", isAutoForm);

            // The popup count and time are written by applyFreeEndpointNotificationLater. The time
            // is also seeded below on the first visit.
            Long count = (SyMUtil.getSyMParameter("freeEndPointLaterNotificationpopup") != null) && (!SyMUtil.getSyMParameter("freeEndPointLaterNotificationpopup").isEmpty()) ? Long.parseLong(SyMUtil.getSyMParameter("freeEndPointLaterNotificationpopup")) : 0L;
            Long time = (SyMUtil.getSyMParameter("freeEndPointLaterNotificationTime") != null) && (!SyMUtil.getSyMParameter("freeEndPointLaterNotificationTime").isEmpty()) ? Long.parseLong(SyMUtil.getSyMParameter("freeEndPointLaterNotificationTime")) : 0L;

            // The first visit records the current time and shows no popup. After that, a popup
            // needs a count under 5 and more than two days (172,800,000 ms) since the stored time.
            // Example: count 4 with a time three days ago pops up; count 5 never does.
            if (time != 0) {
                if (count < 5 && System.currentTimeMillis() > (time + 1000 * 60 * 60 * 24 * 2)) {
                    notificationDetailsMap.put("isAutoPopUp", true);
                }
                return;
            } else {
                notificationDetailsMap.put("isAutoPopUp", false);
                SyMUtil.updateSyMParameter("freeEndPointLaterNotificationTime", String.valueOf(System.currentTimeMillis()));
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception while showing free MSP offer Banner", ex);
        }
    }

    /**
     * Method to Set Free Endpoint Notification Later
     */
    public void applyFreeEndpointNotificationLater() {
        try {
            // Increments the count, starting from 0 when unset, and restamps the time. This
            // restarts the two-day wait checked in populateFreeOfferForMSP.
            Long count = (SyMUtil.getSyMParameter("freeEndPointLaterNotificationpopup") != null) && (!SyMUtil.getSyMParameter("freeEndPointLaterNotificationpopup").isEmpty()) ? Long.parseLong(SyMUtil.getSyMParameter("freeEndPointLaterNotificationpopup"))
                    : 0L;
            count++;
            SyMUtil.updateSyMParameter("freeEndPointLaterNotificationpopup", String.valueOf(count));
            SyMUtil.updateSyMParameter("freeEndPointLaterNotificationTime", String.valueOf(System.currentTimeMillis()));
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception while showing free MSP offer Banner", ex);
        }
    }

    /**
     * Method to get the addon enabled customer ids
     */
    public Map getEnabledCustomersList() {
        return AddOnHandler.getInstance().getAddOnEnabledCustomerIds();
    }

    /**
     * @param newEnabledCustomerIDs new list of customer ids for which addons are enabled
     */
    public void addonBulkUpdate(List<Long> newEnabledCustomerIDs) {
        try {
            SecurityAddonHandler securityAddonHandler = new SecurityAddonHandler();
            SecurityAddonHandlerUtil securityAddonHandlerUtil = new SecurityAddonHandlerUtil();
            // The currently enabled customers are read from the TENANT_REF_ID column of
            // MeTenantDetails.
            DataObject dataObject = AddOnHandler.getInstance().getAddonEnabledDetails();

            List<Long> oldEnabledCustomerIDs = new ArrayList<Long>();
            if (dataObject != null && !dataObject.isEmpty()) { // get the old customers in db for which the addon is enabled
                Iterator itr = dataObject.getRows("MeTenantDetails");
                while (itr.hasNext()) {
                    Row r = (Row) itr.next();
                    oldEnabledCustomerIDs.add(r.getLong("TENANT_REF_ID"));
                }
            }
            // Set difference both ways: old minus new are disabled, new minus old are enabled, and
            // customers in both are untouched. Example: old [1, 2] and new [2, 3] disable [1] and
            // enable [3]. The caller's list is modified in place.
            List<Long> copyOfOldEnabledCustomerIDs = new ArrayList<>(oldEnabledCustomerIDs);
            oldEnabledCustomerIDs.removeAll(newEnabledCustomerIDs);     // oldEnabledCustomerIDs - disable addon for these customers
            newEnabledCustomerIDs.removeAll(copyOfOldEnabledCustomerIDs); //newEnabledCustomerIDs - enable addon for these customers
            JSONArray agentArray = MEAgentHandler.getInstance().getMeApplicationAgentsForTenantByNames(ServiceConstants.SECURITY_GROUP_MSP);
            if (agentArray != null && !agentArray.isEmpty()) {
                for (int i = 0; i < agentArray.length(); i++) {
                    JSONObject meAgentObj = agentArray.getJSONObject(i);
                    String addonName = meAgentObj.getString("APPLICATION_AGENT_NAME");
                    // Applied per agent in the security group, skipping addons that are disabled.
                    boolean isAddonDisabled = securityAddonHandlerUtil.isAddonDisabled(addonName);
                    /*
                        If the addon is enabled, add the customer ids to appropriate table (disable addon for old customer list & enable addon for new customer list)
                        Use enableOrDisableAddonForSpecificCustomerListMSP to do this in batch
                     */
                    if (!isAddonDisabled) {
                        securityAddonHandler.enableOrDisableAddonForSpecificCustomerListMSP(meAgentObj, addonName, oldEnabledCustomerIDs, 0);
                        securityAddonHandler.enableOrDisableAddonForSpecificCustomerListMSP(meAgentObj, addonName, newEnabledCustomerIDs, 1);
                    }
                }
            }
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "Exception occurred while fetching addon enabled customer details ", e);
        }
    }

    public Map addOnBanner() {
        logger.log(Level.INFO, "Entered addOnBanner Method");
        HashMap addOnDetailsMap = new HashMap();
        addOnDetailsMap.put("isNotificationEnabled", Boolean.FALSE);
        // The security banner takes priority over the general one. Whichever is shown has its
        // parameter set to false, so each appears once. If neither is "true", the result has
        // isNotificationEnabled false and an empty addon list.
        String isAddonBannerShow = SyMUtil.getSyMParameter("isAddonBannerShow");
        String isSecurityAddonBannerShow = SyMUtil.getSyMParameter("isSecurityAddonBannerShow");
        ArrayList addonList = new ArrayList();
        if (Boolean.parseBoolean(isSecurityAddonBannerShow)) {
            addOnDetailsMap.put("isNotificationEnabled", Boolean.TRUE);

            // Each addon entry carries a localized name, an icon key and a localized description.
            HashMap vmpAddonMAp = new HashMap();
            vmpAddonMAp.put("name", I18N.getMsg("dc.admin.vmpaddon.vmp_name", new Object[]{}));
            vmpAddonMAp.put("iconName", "vmp");
            vmpAddonMAp.put("description", I18N.getMsg("dc.common.msp.vmpDescription", new Object[]{}));
            addonList.add(vmpAddonMAp);

            HashMap blmAddonMAp = new HashMap();
            blmAddonMAp.put("name", I18N.getMsg("dc.common.BitLocker", new Object[]{}));
            blmAddonMAp.put("iconName", "blm");
            blmAddonMAp.put("description", I18N.getMsg("dc.common.msp.blmDescription", new Object[]{}));
            addonList.add(blmAddonMAp);

            HashMap bspAddonMAp = new HashMap();
            bspAddonMAp.put("name", I18N.getMsg("dc.admin.addon.bsp.browser_security_plus", new Object[]{}));
            bspAddonMAp.put("iconName", "bsp");
            bspAddonMAp.put("description", I18N.getMsg("dc.common.msp.bspDescription", new Object[]{}));
            addonList.add(bspAddonMAp);

            SyMUtil.updateSyMParameter("isSecurityAddonBannerShow", String.valueOf(false));
        } else if (Boolean.parseBoolean(isAddonBannerShow)) {
            addOnDetailsMap.put("isNotificationEnabled", Boolean.TRUE);

            HashMap osdAddonMAp = new HashMap();
            osdAddonMAp.put("name", I18N.getMsg("dc.common.msp.nameAddon1", new Object[]{}));
            osdAddonMAp.put("iconName", "osd");
            osdAddonMAp.put("description", I18N.getMsg("dc.common.msp.descriptionAddon1", new Object[]{}));
            addonList.add(osdAddonMAp);

            SyMUtil.updateSyMParameter("isAddonBannerShow", String.valueOf(false));
        }

        addOnDetailsMap.put("addons", addonList);
        logger.log(Level.INFO, "Completed addOnBanner Method");
        return addOnDetailsMap;
    }

    public Map getTrialRequestDetails(String addonName) {
        logger.log(Level.INFO, "Entered getTrialRequestDetails Method");
        Map<String, Boolean> response = new HashMap<>();
        response.put("trialAvailable", false);
        // Parameter names are the addon name plus a space and a suffix, for example "vmp
        // trialAvailable".
        String trialAvailable = SyMUtil.getSyMParameter(addonName + " trialAvailable");
        if (trialAvailable != null && trialAvailable.equalsIgnoreCase("true")) {
            response.put("trialAvailable", Boolean.parseBoolean(trialAvailable));
            String trialRequest = SyMUtil.getSyMParameter(addonName + " trialRequested");
            if (trialRequest != null && trialRequest.equalsIgnoreCase("true")) {
                response.put("trialRequested", Boolean.parseBoolean(trialRequest));
            } else {
                SyMUtil.updateSyMParameter(addonName + " trialRequested", String.valueOf(false));
                response.put("trialRequested", false);
            }
        }
        logger.log(Level.INFO, "Exited getTrialRequestDetails Method");
        return response;
    }

    public Map trialRequest(String addonName) {
        logger.log(Level.INFO, "Entered trialRequest Method");
        Map<String, Boolean> response = new HashMap<>();
        DCMSPUtilApi mspUtil = DCApiFactoryProvider.getDCMSPUtilApi();
        String trialRequest = SyMUtil.getSyMParameter(addonName + " trialRequested");
        // The request is sent only when trialRequested is not exactly "true". This comparison is
        // case-sensitive, unlike the one in getTrialRequestDetails. The MSP API's map becomes the
        // response.
        if (!Objects.equals(trialRequest, "true")) {
            response = mspUtil.sendTrialRequest(addonName);
        } else {
            response.put("trialRequested Already", true);
            logger.log(Level.INFO, "trialRequested Already");
        }
        logger.log(Level.INFO, "trialRequest Completed");
        return response;
    }

    public JSONObject getMSPCentralDashboardData(JSONObject dataJSON){
        JSONObject resultJSON = new JSONObject();
        try{
            DCMSPUtilApi dcmspUtilApi = DCApiFactoryProvider.getDCMSPUtilApi();
            if(dcmspUtilApi != null){
                // Returns the API result directly. A missing API, or an exception, falls through
                // to a result with status_code 500.
                return resultJSON = dcmspUtilApi.getDashboardData(dataJSON);
            }
        } catch(Exception e) {
            logger.log(Level.SEVERE, "unable to fetch dashboard data for MSPCentral : {0}",e);
        }
        resultJSON.put("status_code",500);
        resultJSON.put("result","unable to fetch dashboard data! check logs");
        return resultJSON;
    }
}
