/*
 * Collects general-settings usage data for the METrack tracker into one Properties object whose
 * values are mostly JSON strings. getTrackerProperties resets the shared
 * generalSettingsTrackerProperties field, then calls a fixed list of add* collectors. Each
 * collector reads database tables, server, security or METrack parameters, config files or
 * certificate files, and writes its own keys into that field. Most collectors catch and log their
 * own exceptions, but a few let exceptions escape, which ends the run early while keeping the keys
 * already written. Custom-group statistics come from addCGDetails, which combines many private
 * count helpers built on select queries over the CustomGroup, MultiDomainCGMetaData and filter
 * tables.
 */
package com.adventnet.sym.server.medc;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.dc.msp.core.CustomerUtil;
import com.me.galderel.winaccess.WinAccessProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.server.metrack.METrackerUtil;
import com.me.devicemanagement.onpremise.server.silentupdate.ondemand.METrackerSilentUpdateImpl;
import com.me.ems.onpremise.metracking.util.METrackUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Logger;
import org.glassfish.jersey.internal.guava.Iterators;
import org.json.JSONObject;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.dc.rebrand.core.RebrandDAOUtil;
import com.me.galderel.server.util.SSLCertificateUtil;
import com.me.galderel.server.util.SecurityUtil;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.ems.onpremise.security.securitysettings.SecuritySettingsUtil;
import java.io.FileReader;
import java.net.Proxy;
import java.net.URL;
import java.sql.Connection;
import java.util.logging.Level;
import javax.net.ssl.HttpsURLConnection;
import org.apache.commons.io.IOUtils;
import com.adventnet.persistence.DataAccess;
import java.util.Set;
import org.json.JSONException;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.authentication.DCUserConstants;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.me.dc.customgroup.core.CustomGroupCoreUtil;
import com.me.dc.customgroup.core.SoMCustomGroupCoreUtil;
import java.util.Arrays;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import com.adventnet.sym.server.admin.DCCredentialManager;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.me.devicemanagement.framework.server.util.UpdatesParamUtil;
import com.me.devicemanagement.framework.server.redis.RedisErrorTracker;
import com.me.devicemanagement.onpremise.server.queue.metrack.MeTrackQueueDetails;
import com.adventnet.db.persistence.metadata.DataTypeDefinition;
import com.adventnet.db.persistence.metadata.DataTypeManager;
import com.adventnet.sym.server.security.ClientCertAuthDcMeTrack;
import com.me.dc.msp.core.billing.BillingMEDCTracking;
import com.me.galderel.server.admin.task.TokenRegenerationTask;
import com.me.devicemanagement.framework.server.certificate.CertificateConstants;
import com.me.devicemanagement.framework.server.certificate.CertificateUtils;
import com.me.devicemanagement.framework.server.certificate.verifier.CertificateVerifier;
import com.me.devicemanagement.onpremise.server.certificate.client.ClientCertificateUtil;
import com.me.devicemanagement.onpremise.server.servermonitor.SmStartupHandler;
import com.me.ems.onpremise.security.settings.tc.TCHandler;
import com.me.emsalerts.common.tracking.AlertsTrackingParamUtil;
import com.me.emsalerts.notifications.core.TemplatesUtil;
import com.me.emsalerts.sms.core.CustomSMSProvider;
import java.security.cert.Certificate;

/**
 * Every collector writes into the one instance field below, so two concurrent getTrackerProperties
 * calls on the same instance would fill the same Properties object. The public constants name
 * report keys, but several collectors, such as the plugin ones, write the same strings as
 * literals. Editing a constant therefore does not change what those collectors emit.
 */
public class MEDCTrackerGenSettingsImpl implements MEDCTracker {
    /**
     * Output of getTrackerProperties, shared by every add* collector. A run replaces it with a new
     * object when it already holds entries, so a Properties returned by an earlier run is not
     * cleared by the next one.
     */
    private Properties generalSettingsTrackerProperties = new Properties();
    /**
     * Logger named METrackLog; sourceClass is the class label passed to the SyMLogger calls, while
     * the method label is passed per call.
     */
    private Logger logger = Logger.getLogger("METrackLog");
    private String sourceClass = "MEDCTrackerGenSettingsImpl";
    /**
     * Key names inside the Helpdesk_Setting JSON; addHelpDeskSettings and its helpers write the
     * same strings as literals.
     */
    public static final String HELPDESK_ENABLED = "Helpdesk_Enabled";
    public static final String HELPDESK_TEMPLATES_COUNT = "Helpdesk_Temp";
    public static final String HELPDESK_FROM_ADDR = "From_Addr";
    public static final String HELPDESK_TO_ADDR = "To_Addr";
    public static final String HELPDESK_FROM_DISABLE = "From_Disabled";
    /**
     * Key names inside the SPW_Setting JSON built by addDCSpiceSettings.
     */
    public static final String SPICEWORKS_ENABLED = "SPWEnabled";
    public static final String SPICEWORKS_USER_COUNT = "SPWUserCount";
    public static final String SPICEWORKS_ENABLED_TIME = "SPWEnabledTime";
    public static final String SPICEWORKS_DC_ACCESS_COUNT = "SPWAccessCount";
    /**
     * Keys copied from METrack params into Helpdesk_Setting by setMeTrackPropertyValues.
     */
    public static final String SCREENSHOT_COUNT = "ScreenShotCount";
    public static final String VIDEO_COUNT = "VideoCount";
    public static final String QUICK_FIXER_STATUS = "QuickFixerStatus";
    public static final String QUICK_FIXER_FILENAME = "QuickFixerFilename";
    public static final String QUICK_FIXER_DATE = "QuickFixerDate";
    public static final String QUICK_FIXER = "QuickFixer";
    /**
     * Relative path joined to the server.dir system property in addQuickFixerDetails;
     * File.separator makes it use the host's path separator.
     */
    public static final String QUICK_FIX_TRACKING = "conf"+File.separator+"User-Conf"+File.separator+"fixTracking.properties";
    /**
     * Keys of the SNOWPluginDetails JSON written by addServiceNowPluginDetails.
     */
    public static final String SERVICENOW_PLUGIN_ENABLED = "SNOWPluginEnabled";
    public static final String SERVICENOW_PLUGIN_ENABLED_TIME = "SNOWPluginEnabledTime";
    public static final String SERVICENOW_USERS_COUNT = "SNOWUsersCount";
    public static final String SERVICENOW_ADDSDCONFIG_COUNT = "SNOWAddSoftwareConfigCount";
    public static final String SERVICENOW_EDITSDCONFIG_COUNT = "SNOWEditSoftwareConfigCount";
    public static final String SERVICENOW_LAST_SWPACKAGE_SYNC_TIME = "SNOWLastSWPackageSyncTime";
    public static final String SERVICENOW_SHUTDOWN_COUNT = "SNOWShutdownCount";
    public static final String SERVICENOW_RESTART_COUNT = "SNOWRestartCount";
    public static final String SERVICENOW_LOCK_COUNT = "SNOWLockCount";
    public static final String SERVICENOW_STANDBY_COUNT = "SNOWStandByCount";
    public static final String SERVICENOW_HIBERNATE_COUNT = "SNOWHibernateCount";
    public static final String SERVICENOW_REMOTECONTROL_COUNT = "SNOWRDSCount";
    public static final String SERVICENOW_WAKEONLAN_COUNT = "SNOWWakeOnLanCount";
    public static final String SERVICENOW_PLUGIN_DETAILS = "SNOWPluginDetails";
    /**
     * Key names for the thread-pool and queue sections written by addTemporaryUsageData and
     * addQueueDetails.
     */
    public static final String THREADPOOL_USAGE_DATA =  "Threadpool_Usage_Details";
    public static final String QUEUE_DETAILS =  "QueueDetails";
    public static final String REDISQ_ADDITION_COUNT_DATA = "RedisQ_Addition_count_Details";
    public static final String REDIS_ERROR_DETAILS = "Redis_Error_Details";
    public static final String REDIS_DISABLED = "Redis_Disabled";
    public static final String REDIS_INSTALLATION_STATUS = "Installation_Status";
    public static final String QUEUE_MAX_SIZE = "Maximum_queue_size";
    /**
     * Keys of the ZENPluginDetails JSON written by addZendeskPluginDetails.
     */
    public static final String ZENDESK_PLUGIN_ENABLED = "ZENPluginEnabled";
    public static final String ZENDESK_PLUGIN_ENABLED_TIME = "ZENPluginEnabledTime";
    public static final String ZENDESK_USERS_COUNT = "ZENUsersCount";
    public static final String ZENDESK_INSTALL_SDCONFIG_COUNT = "ZENInstallSDConfigCount";
    public static final String ZENDESK_INSTALLMODIFY_SDCONFIG_COUNT = "ZENInstallModifySDConfigCount";
    public static final String ZENDESK_UNINSATLL_SDCONFIG_COUNT = "ZENUninstallSDConfigCount";
    public static final String ZENDESK_UNINSTALLMODIFY_SDCONFIG_COUNT = "ZENUninstallModifySDConfigCount";
    public static final String ZENDESK_SHUTDOWN_COUNT = "ZENShutdownCount";
    public static final String ZENDESK_RESTART_COUNT = "ZENRestartCount";
    public static final String ZENDESK_LOCK_COUNT = "ZENLockCount";
    public static final String ZENDESK_STANDBY_COUNT = "ZENStandByCount";
    public static final String ZENDESK_HIBERNATE_COUNT = "ZENHibernateCount";
    public static final String ZENDESK_WAKEONLAN_COUNT = "ZENWakeOnLanCount";
    public static final String ZENDESK_REMOTECONTROL_COUNT = "ZENRDSCount";
    public static final String ZENDESK_PLUGIN_DETAILS = "ZENPluginDetails";
    /**
     * Keys of the FSPluginDetails JSON and, below, of the JiraPluginDetails JSON, which holds both
     * the JiraPlugin and the JiraCloud entries.
     */
    public static final String FRESHSERVICE_PLUGIN_ENABLED = "FS_Plugin_Enabled";
    public static final String FRESHSERVICE_PLUGIN_ENABLED_TIME = "FS_Plugin_Enabled_Time";
    public static final String FRESHSERVICE_PLUGIN_DETAILS = "FSPluginDetails";
    public static final String JIRACLOUD_PLUGIN_ENABLED = "JiraCloud_Plugin_Enabled";
    public static final String JIRACLOUD_PLUGIN_ENABLED_TIME = "JiraCloud_Plugin_Enabled_Time";
    public static final String JIRA_PLUGIN_ENABLED = "JiraPluginEnabled";
    public static final String JIRA_PLUGIN_ENABLED_TIME = "JiraPluginEnabledTime";
    public static final String JIRA_USERS_COUNT = "JiraUsersCount";
    public static final String JIRA_INSTALL_SDCONFIG_COUNT = "JiraInstallSDConfigCount";
    public static final String JIRA_INSTALLMODIFY_SDCONFIG_COUNT = "JiraInstallModifySDConfigCount";
    public static final String JIRA_UNINSATLL_SDCONFIG_COUNT = "JiraUninstallSDConfigCount";
    public static final String JIRA_UNINSTALLMODIFY_SDCONFIG_COUNT = "JiraUninstallModifySDConfigCount";
    public static final String JIRA_SHUTDOWN_COUNT = "JiraShutdownCount";
    public static final String JIRA_RESTART_COUNT = "JiraRestartCount";
    public static final String JIRA_LOCK_COUNT = "JiraLockCount";
    public static final String JIRA_STANDBY_COUNT = "JiraStandByCount";
    public static final String JIRA_HIBERNATE_COUNT = "JiraHibernateCount";
    public static final String JIRA_WAKEONLAN_COUNT = "JiraWakeOnLanCount";
    public static final String JIRA_REMOTECONTROL_COUNT = "JiraRDSCount";
    public static final String JIRA_SETTINGS_ENABLED = "JiraSettingsEnabled";
    public static final String JIRA_IFRAME_ACCESS_COUNT = "JiraIframeAccessCount";
    public static final String JIRA_PLUGIN_DETAILS = "JiraPluginDetails";
    public static final String JIRA_SYSTEM_MANAGER_COUNT = "JiraSystemManagerCount";
    public static final String JIRA_LAST_ACCESS_TIME = "JiraLastAccessTime";
    public static final String JIRA_LAST_INVOKED_ACTION = "JiraLastInvokedAction";
    /**
     * Keys of the AnalyticsPlusPluginDetails JSON; the cloud entries share that same JSON.
     */
    public static final String ANALYTICSPLUS_PLUGIN_ENABLED = "AnalyticsPlusPluginEnabled";
    public static final String ANALYTICSPLUS_PLUGIN_ENABLED_TIME ="AnalyticsPlusPluginEnabledTime";
    public static final String ANALYTICSPLUS_PLUGIN_DETAILS = "AnalyticsPlusPluginDetails";
    public static final String ANALYTICSPLUSCLOUD_PLUGIN_ENABLED = "AnalyticsPlusCloudPluginEnabled";
    public static final String ANALYTICSPLUSCLOUD_PLUGIN_ENABLED_TIME ="AnalyticsPlusCloudPluginEnabledTime";
    /**
     * Keys of the SMSSettingsDetails JSON written by addSMSSettingsUsageDetails.
     */
    public static final String SMS_SETTINGS_CONFIGURED = "SMSSettingsConfigured";
    public static final String SMS_SETTINGS_CONFIGURED_TIME = "SMSSettingsConfiguredTime";
    public static final String ALERTS_CONFIGURED_FOR_SMS = "AlertsConfiguredForSMS";
    public static final String SMS_SUCCESS_COUNT = "SMSSuccessCount";
    public static final String SMS_FAILURE_COUNT = "SMSFailureCount";
    public static final String SMS_SETTINGS_DETAILS = "SMSSettingsDetails";
    /**
     * Keys inside the Customer_details JSON. addCustomerDetails uses these constants directly, so
     * renaming a value here changes the emitted key.
     */
    public static final String CUSTOMERS_COUNT = "CustomersCount";
    public static final String MSP_DOMAINS_COUNT = "MSPAuthADDomainsCount";
    public static final String CUSTOMERS_ADD_FAILURE = "CustomerAddFailureCount";
    public static final String MSP_MANAGING_OWN = "MSPManagingOwn";
    public static final String AD_USERS_COUNT = "ADUsersCount";
    public static final String TOTAL_USERS_COUNT = "TotalUsersCount";
    public static final String SINGLE_RO_USERS_COUNT = "SingleCustomerROUsersCount";
    public static final String MULTI_RO_USERS_COUNT = "MultiCustomerROUsersCount";
    public static final String SINGLE_CG_USERS_COUNT = "SingleCustomerCGUsersCount";
    public static final String MULTI_CG_USERS_COUNT = "MultiCustomerCGUsersCount";
    public static final String CUSTOMER_DETAILS = "Customer_details";
    public static final String SERV_MON_EDR_DETAILS = "ServMonEdrDetails";
    /**
     * Also used as the map keys passed from getAllocatedCount to addCustomerDetails, so both sides
     * read and write the same names.
     */
    public static final String ALLOCATED_COMPUTERS_CUSTOMER_COUNT = "ComputersAllocatedCustomersCount";
    public static final String ALLOCATED_DEVICE_CUSTOMER_COUNT = "DeviceAllocatedCustomersCount";
    public static final String UNLIMITED_COMPUTERS_CUSTOMER_COUNT = "ComputersUnlimitedCustomersCount";
    public static final String UNLIMITED_DEVICE_CUSTOMER_COUNT = "DeviceUnlimitedCustomersCount";
    /**
     * Builds the full report and returns the shared field itself, not a copy. A caller that
     * changes the result changes this instance's state until the next run replaces it.
     */
    @Override
    public Properties getTrackerProperties() {
        try {
                SyMLogger.info(logger, sourceClass, "MEDCTrackerGenSettingsImpl:getTrackerProperties", "General Settings implementation starts...");
                // A fresh object is used instead of clear(), so keys from an earlier run cannot
                // leak into this one, while the earlier result stays intact for whoever holds it.
                if (!generalSettingsTrackerProperties.isEmpty()) {
                    generalSettingsTrackerProperties = new Properties();
                }
                // Collectors run in this order, and their keys differ except where putAll merges
                // external maps. Collectors that do not catch, such as addServiceNowPluginDetails,
                // addQueueDetails and addServMonEdrDetails, end the run when they throw. Moving
                // one of them earlier puts more of the later collectors at risk.
                addSSLCertificateDetails();
                addHelpDeskSettings();
                addDCSpiceSettings();
                addDCSpicePluginSettings();
                addRebrandDetails();
                addCGDetails();
                addActionLogViewerDetails();
                addSavedDCViewFilterCount();
                addCredentialManagerDetails();
                addFlashMessageDetails();
                addMailServerDetails();
                // Merges the map from METrackUtil.addFosDetails; any key it shares with an earlier
                // collector overwrites that value.
                generalSettingsTrackerProperties.putAll(METrackUtil.addFosDetails());
                addSecuritySettingsDetails();
                addQuickFixerDetails();
                addServiceNowPluginDetails();
                addZendeskPluginDetails();
                addFreshservicePluginDetails();
                addJiraPluginDetails();
                addAnalyticsPlusPluginDetails();
                addMsgFwAuditData();
                addTemporaryUsageData();
                addQueueDetails();
                addCustomColumnDetails();
                addBillingUsage();
                addSSLCertificateVerification();
                addSMSSettingsUsageDetails();
                addCustomerDetails();
                addServMonEdrDetails();
                // The silent-update tracker's properties are merged last, so on a key clash its
                // values win over everything collected above.
                generalSettingsTrackerProperties.putAll(new METrackerSilentUpdateImpl().getTrackerProperties());
                SyMLogger.info(logger, sourceClass, "MEDCTrackerGenSettingsImpl:getTrackerProperties", "General Settings Summary : " + generalSettingsTrackerProperties);
        }catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "MEDCTrackerGenSettingsImpl:getTrackerProperties", "Exception : ", e);
        }
        return generalSettingsTrackerProperties;
    }

    /**
     * Writes Customer_details. The customer, login and AD-login counts are recorded for every
     * install. The failure count, domain count, own-network flag, scoped-user counts and
     * allocation counts are added only when isMSP is true. Any exception drops the whole key,
     * since the JSON is stored only at the end.
     */
    private void addCustomerDetails() {
        try {
            JSONObject customerDetailsJSON = new JSONObject();
            // A null criterion counts every CustomerInfo row.
            int totalCustomers = DBUtil.getRecordCount("CustomerInfo", "CUSTOMER_ID", null);
            customerDetailsJSON.put(CUSTOMERS_COUNT, totalCustomers);
            // The user fetch query comes from CustomerUtil; only the AaaLogin rows of its result
            // are counted below.
            SelectQuery selectQuery = CustomerUtil.constructUserFetchQuery();
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);

            // Iterators.size walks the iterator to its end, so the rows are counted, not listed.
            Iterator iterator = dataObject.getRows("AaaLogin");
            customerDetailsJSON.put(TOTAL_USERS_COUNT, Iterators.size(iterator));
            customerDetailsJSON.put(AD_USERS_COUNT, getADUsersCount());
            boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
            if (isMSP) {
                // The stored count is kept as the string read from the METrack param, and a
                // missing param reports "0". This value is therefore a string while the other
                // counts are ints.
                Properties meTrackValue = METrackerUtil.getMETrackParams("CustomersAdditionFailedCount");
                String custFailedCount = "0";
                if (meTrackValue.get("CustomersAdditionFailedCount") != null) {
                    custFailedCount = (String) meTrackValue.get("CustomersAdditionFailedCount");
                }
                customerDetailsJSON.put(CUSTOMERS_ADD_FAILURE, custFailedCount);
                // Every ActiveDirectoryInfo row counts toward the MSP domain total.
                int totalDomains = DBUtil.getRecordCount("ActiveDirectoryInfo", "AD_ID", null);
                customerDetailsJSON.put(MSP_DOMAINS_COUNT, totalDomains);
                customerDetailsJSON.put(MSP_MANAGING_OWN, isMSPManaged());
                MEDCTrackerUACImpl medcTrackerUAC = new MEDCTrackerUACImpl();
                // A fresh query is fetched for each call because scopedUsersCount removes the
                // LOGIN_ID select column from the query it receives and wraps it as a subquery.
                // Condition 0 feeds the SINGLE_ keys and 5 feeds the MULTI_ keys.
                customerDetailsJSON.put(SINGLE_RO_USERS_COUNT, scopedUsersCount(medcTrackerUAC.roMappedUserDetails(), 0));
                customerDetailsJSON.put(MULTI_RO_USERS_COUNT, scopedUsersCount(medcTrackerUAC.roMappedUserDetails(), 5));
                customerDetailsJSON.put(SINGLE_CG_USERS_COUNT, scopedUsersCount(medcTrackerUAC.cgMappedUserDetails(), 0));
                customerDetailsJSON.put(MULTI_CG_USERS_COUNT, scopedUsersCount(medcTrackerUAC.cgMappedUserDetails(), 5));
                // If getAllocatedCount failed part way, missing entries come back null. org.json's
                // put with a null value removes the key instead of storing it, so those counts are
                // simply absent.
                HashMap<String, Integer> customersCount = getAllocatedCount();
                customerDetailsJSON.put(ALLOCATED_COMPUTERS_CUSTOMER_COUNT, customersCount.get(ALLOCATED_COMPUTERS_CUSTOMER_COUNT));
                customerDetailsJSON.put(UNLIMITED_COMPUTERS_CUSTOMER_COUNT, customersCount.get(UNLIMITED_COMPUTERS_CUSTOMER_COUNT));
                customerDetailsJSON.put(ALLOCATED_DEVICE_CUSTOMER_COUNT, customersCount.get(ALLOCATED_DEVICE_CUSTOMER_COUNT));
                customerDetailsJSON.put(UNLIMITED_DEVICE_CUSTOMER_COUNT, customersCount.get(UNLIMITED_DEVICE_CUSTOMER_COUNT));
            }
            generalSettingsTrackerProperties.setProperty(CUSTOMER_DETAILS, String.valueOf(customerDetailsJSON));
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "MEDCTrackerGenSettingsImpl:addCustomerDetails", "Exception : ", e);
        }
    }

    /**
     * Splits customers into two buckets for computers and two for devices. An allotted count above
     * zero counts as allocated, and zero or below counts as unlimited. For allotments {1: 50, 2:
     * 0, 3: 10} the computer result is allocated 2, unlimited 1.
     */
    private HashMap<String, Integer> getAllocatedCount() {
        HashMap<String, Integer> customersCount = new HashMap<>();
        int compAllocatedCustomers = 0;
        int compUnlimitedCustomers = 0;
        int deviceAllocatedCustomers = 0;
        int deviceUnlimitedCustomers = 0;
        try {
            // Get the computer count for all customers
            Map<Long, Integer> totalComputers = new CustomerUtil().getAllottedComputerCount(Optional.empty());
            for (Map.Entry<Long, Integer> customers : totalComputers.entrySet()) {
                if (customers.getValue() > 0) {
                    compAllocatedCustomers++;
                } else {
                    compUnlimitedCustomers++;
                }
            }
            // Computer counts are stored before the device lookup. If the device part throws, the
            // map still carries the two computer keys and lacks the device keys.
            customersCount.put(ALLOCATED_COMPUTERS_CUSTOMER_COUNT,compAllocatedCustomers);
            customersCount.put(UNLIMITED_COMPUTERS_CUSTOMER_COUNT,compUnlimitedCustomers);

            //Get the device count for all customer
            Map<Long, Integer> totalDevice = new CustomerUtil().getAllottedDeviceCount(Optional.empty());
            for (Map.Entry<Long, Integer> customers : totalDevice.entrySet()) {
                if (customers.getValue() > 0) {
                    deviceAllocatedCustomers++;
                } else {
                    deviceUnlimitedCustomers++;
                }
            }
            customersCount.put(ALLOCATED_DEVICE_CUSTOMER_COUNT,deviceAllocatedCustomers);
            customersCount.put(UNLIMITED_DEVICE_CUSTOMER_COUNT,deviceUnlimitedCustomers);
        } catch (Exception e) {
            // Logged under the addCustomerDetails label, the caller's name, so errors from here
            // appear alongside the customer section's entries.
            SyMLogger.error(logger, sourceClass, "MEDCTrackerGenSettingsImpl:addCustomerDetails", "Exception : ", e);
        }
        return customersCount;
    }
    // Counts the given users whose number of mapped customers, compared with one by the given condition, matches
    private int scopedUsersCount(SelectQuery selectQuery, int condition) throws Exception {

        // Dropping LOGIN_ID leaves the caller's query with its remaining select columns, and that
        // query becomes the subquery behind a derived column aliased DC_USER_ID. The caller's
        // query object is changed, so it is not reused afterwards.
        Column loginIDCol=new Column("AaaLogin", "LOGIN_ID");
        selectQuery.removeSelectColumn(loginIDCol);
        DerivedColumn derivedColumn=new DerivedColumn("DC_USER_ID", selectQuery);

        SelectQuery customerQuery=new SelectQueryImpl(new Table("LoginUserCustomerMapping"));
        Column dcUserIDCol=Column.getColumn("LoginUserCustomerMapping","DC_USER_ID");
        Column customerIDCol = Column.getColumn("LoginUserCustomerMapping","CUSTOMER_ID");
        customerQuery.addSelectColumn(dcUserIDCol);

        // Ties each LoginUserCustomerMapping row to a user produced by the subquery, applying
        // comparator code 8 between DC_USER_ID and the derived column.
        Criteria userCriteria=new Criteria(dcUserIDCol,derivedColumn,8);
        customerQuery.setCriteria(userCriteria);

        // The HAVING test compares each user's CUSTOMER_ID count with 1, using the caller's
        // condition code.
        Criteria havingCriteria=new Criteria(customerIDCol.count(),1,condition);

        List<Column> groupByList=new ArrayList<>();
        groupByList.add(dcUserIDCol);

        // Grouping by DC_USER_ID yields one result row per user that passes the HAVING test, so
        // the dataset size is the number of such users. Users mapped to 3, 1 and 2 customers give
        // 2 under a greater-than-one test and 1 under an equals-one test.
        GroupByClause groupByClause=new GroupByClause(groupByList,havingCriteria);
        customerQuery.setGroupByClause(groupByClause);

        DMDataSetWrapper dataSet=DMDataSetWrapper.executeQuery(customerQuery);
        return dataSet.getSize();
    }
    /**
     * Reports whether the server's own NetBIOS domain has managed computers. It counts Resource
     * rows in that domain, joined to ManagedComputer and filtered on MANAGED_STATUS against 61,
     * and returns true when the count is not zero. Exceptions reach addCustomerDetails, which then
     * drops Customer_details.
     */
    private boolean isMSPManaged() throws Exception {
        // The domain name is read from the host the server runs on, through WinAccessProvider.
        String domainName = (WinAccessProvider.getInstance()).getCurrentNetBIOSName();

        SelectQuery query=new SelectQueryImpl(Table.getTable("Resource"));
        Criteria domainNameCri=new Criteria(Column.getColumn("Resource","DOMAIN_NETBIOS_NAME"),domainName,2);

        Join innerJoin=new Join(Table.getTable("Resource"),Table.getTable("ManagedComputer"),new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},2);
        query.addJoin(innerJoin);
        query.addSelectColumn(Column.getColumn("Resource","RESOURCE_ID").count());

        Criteria managedCri=new Criteria(Column.getColumn("ManagedComputer","MANAGED_STATUS"),61,0);
        query.setCriteria(domainNameCri.and(managedCri));

        return DBUtil.getRecordCount(query)!=0;
    }
    /**
     * Counts logins whose AaaLogin DOMAINNAME pairs with an ActiveDirectoryInfo DEFAULTDOMAIN
     * through the join. The count is not distinct, so a login matching several domain rows counts
     * once per matching row.
     */
    private int getADUsersCount()throws Exception{

        SelectQuery query=new SelectQueryImpl(Table.getTable("AaaLogin"));
        Join innerJoin=new Join(Table.getTable("AaaLogin"),Table.getTable("ActiveDirectoryInfo"),new String[]{"DOMAINNAME"},new String[]{"DEFAULTDOMAIN"},2);
        query.addJoin(innerJoin);
        query.addSelectColumn(Column.getColumn("AaaLogin","LOGIN_ID").count());

        return DBUtil.getRecordCount(query);
    }

    // Collects general settings for the tracker: SSL certificate, proxy, security settings, quick
    // fixer, MSG firewall audit, helpdesk and rebrand details.
	private void addSSLCertificateDetails() {

		// Writes SSL_Provider, Thirdparty_SSL_Enabled, Using_Intermediate_Cert, Proxy_Details and
		// isCertificateModifiedDuringUpgrade, in that order, so an exception part way keeps the
		// earlier keys. The proxy part makes a live HTTPS request through
		// getProxyAuthenticationType and can wait up to its timeouts.
		try {

			// Stays false unless third-party SSL is installed and the intermediate certificate
			// path is non-null and non-empty.
			Boolean itHasIntermediateCertificate = false;

			Boolean isThirdPartySSLInstalled = SSLCertificateUtil.getInstance().isThirdPartySSLInstalled();

			if(isThirdPartySSLInstalled){
				String intermediateCertificateFilePath = SSLCertificateUtil.getInstance().getIntermediateCertificateFilePath();
				if(intermediateCertificateFilePath != null && !intermediateCertificateFilePath.equals("")){
					itHasIntermediateCertificate = true;
				}
			}


			String issuerOrganizationName = SSLCertificateUtil.getInstance().getSSLCertificateOrganizationName();
			generalSettingsTrackerProperties.setProperty("SSL_Provider",issuerOrganizationName);
			generalSettingsTrackerProperties.setProperty("Thirdparty_SSL_Enabled",String.valueOf(isThirdPartySSLInstalled));
			generalSettingsTrackerProperties.setProperty("Using_Intermediate_Cert",String.valueOf(itHasIntermediateCertificate));

			// getProxyAuthenticationType calls getProxyDetails again itself, so the two reads can
			// differ if the parameters change in between.
			String proxy_Status = getProxyDetails();
			JSONObject proxydetailsJson = new JSONObject();
			proxydetailsJson.put("Proxy_Status", proxy_Status);
			proxydetailsJson.put("Proxy_Authentication_Type", getProxyAuthenticationType());

			generalSettingsTrackerProperties.setProperty("Proxy_Details", String.valueOf(proxydetailsJson));

			String isCertificateModified = SecurityUtil.getSecurityParameter("isCertificateModifiedDuringUpgrade");
			// A missing security parameter is reported as "false".
			generalSettingsTrackerProperties.setProperty("isCertificateModifiedDuringUpgrade",isCertificateModified != null ? isCertificateModified : "false");
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, "addSSLCertificateDetails", "Exception : ", e);
		}

	}

	/**
	 * Probes the CRS metadata URL through the configured proxy. It returns one of: the
	 * Proxy-Authenticate header text (at most 300 characters), ProxyAuthenticationFailure,
	 * ProxyAuthenticationSuccessful, the HTTP status as text, an exception message, NoProxy, or
	 * "--" when setup fails before a connection object exists.
	 */
	public String getProxyAuthenticationType() {

		try {

			String crsbaseUrl = ApiFactoryProvider.getUtilAccessAPI().getCrsBaseUrl();
			String requestURL = crsbaseUrl + "/dc-crs/crs-meta-data.xml";
			URL httpsUrl = new URL(requestURL);

			String proxyType = getProxyDetails();
			Proxy proxy;
			// Only the Automatic and Manual statuses from getProxyDetails lead to a request.
			// Not_Configured, Failed, No_Proxy and Direct all return NoProxy without touching the
			// network.
			if (proxyType.equals("Automatic")) {
				proxy = PatchUtil.getScriptProxy(requestURL);
			} else if (proxyType.equals("Manual")){
				proxy = PatchUtil.getProxy();
			} else {
				return "NoProxy";
			}

			// The cast requires an https CRS base URL; an http one makes the cast throw, which the
			// outer catch turns into "--". openConnection does not connect yet: the request is
			// made at getResponseCode.
			HttpsURLConnection urlConn = (HttpsURLConnection)httpsUrl.openConnection(proxy);
			// Connecting and reading are each bounded, at 30 seconds.
			urlConn.setConnectTimeout(30000);
			urlConn.setReadTimeout(30000);
			try {
				int responseCode = urlConn.getResponseCode();

				// 407 is the standard HTTP status for proxy authentication required. A
				// 450-character header is cut to its first 300 characters, and with no header the
				// fixed failure text is returned.
				if(responseCode == 407) {

					String header = getProxyAuthenticateHeader(urlConn);
					return !header.equals("NoHeaderFound") ? header.substring(0, Math.min(300, header.length())) : "ProxyAuthenticationFailure";

				} else if(responseCode >= 200 && responseCode <= 299){
					return "ProxyAuthenticationSuccessful";
				}

				// Other statuses are returned as text, such as "403".
				return String.valueOf(responseCode);

			} catch (Exception ex) {
				// A failed request returns the exception message. If that message is null, the
				// caller's JSON put removes Proxy_Authentication_Type instead of storing it.
				return ex.getMessage();

			} finally {
				// disconnect runs on every return path once the connection object exists.
				urlConn.disconnect();
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getProxyAuthenticationType", e);
		}
		// Reached only when building the URL, resolving the proxy or opening the connection
		// throws.
		return "--";
	}

	/**
	 * Returns the Proxy-Authenticate values as List.toString renders them, with brackets, for
	 * example [Basic realm="x"]. When the header is absent it returns NoHeaderFound, the marker
	 * string the caller tests for.
	 */
	public String getProxyAuthenticateHeader(HttpsURLConnection urlConn) {

		Map<String, List<String>> headers = urlConn.getHeaderFields();
		if (headers.containsKey("Proxy-Authenticate")) {

			List<String> proxyAuthHeaders = headers.get("Proxy-Authenticate");
			if (proxyAuthHeaders != null) {
				return proxyAuthHeaders.toString();
			}
		}

		return "NoHeaderFound";
	}

	/**
	 * Extends the settings Properties from SecuritySettingsUtil with the WAN HTTPS flag and a file
	 * count, then stores them as one JSON under SecuritySettingsDetail. Any exception leaves that
	 * key unset.
	 */
	private void addSecuritySettingsDetails() {

		try {
			Properties securitySettings = SecuritySettingsUtil.getInstance().getSecuritySettingsDetails();
			// put, not setProperty, is used so the value stays a Boolean in the map and becomes a
			// JSON boolean.
			securitySettings.put("isHttpsWANEnabled",isHttpsEnabledInWAN());

			String numberOfFailedFilesSP = SecurityUtil.getSecurityParameter("FILE_COUNT_WITH_UNKNOWN_COMPRESSION_TYPE");
			// A missing parameter is reported as "0".
			securitySettings.put("FILE_COUNT_WITH_UNKNOWN_COMPRESSION_TYPE",numberOfFailedFilesSP == null ? "0" : numberOfFailedFilesSP);

			// new JSONObject(Map) turns each entry of the Properties into a JSON member.
			generalSettingsTrackerProperties.setProperty("SecuritySettingsDetail",new JSONObject(securitySettings).toString());
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, "addSecuritySettingsDetails", "Exception : ", ex);
		}

	}

	/**
	 * True only when the install is neither RAP nor MSP and ENABLE_WAN_HTTPS parses as true.
	 * Boolean.valueOf ignores case, so "TRUE" counts, while "yes" or a missing value gives false.
	 */
	private boolean isHttpsEnabledInWAN() {

		String httpsEnabledInWAN = SecurityUtil.getSecurityParameter("ENABLE_WAN_HTTPS");

		if (CustomerInfoUtil.getInstance().isRAP() || CustomerInfoUtil.getInstance().isMSP() ||
			!((httpsEnabledInWAN != null) && (Boolean.valueOf(httpsEnabledInWAN)))) {
			return false;
		}

		return true;
	}

	/**
	 * Writes QuickFixer only when the tracking file exists; with no file the key is left out
	 * entirely.
	 */
	private void addQuickFixerDetails() {

		try {
			
			// If server.dir is unset, string concatenation starts the path with the text null, the
			// file is not found, and nothing is written.
			String propertyFile = System.getProperty("server.dir") + File.separator + QUICK_FIX_TRACKING;

			if(new File(propertyFile).exists()){
				JSONObject addQuickFixerJSONobj = new JSONObject();

				Properties fixTracking = FileAccessUtil.readProperties(propertyFile);

				// Each missing property is reported as an empty string, so the JSON carries all
				// three fields once the file is read.
				String filename = fixTracking.getProperty("QuickFixerFilename") != null ? fixTracking.getProperty("QuickFixerFilename") : "";
				String status = fixTracking.getProperty("QuickFixerStatus") != null ? fixTracking.getProperty("QuickFixerStatus") : "";
				String date = fixTracking.getProperty("QuickFixerDate") != null ? fixTracking.getProperty("QuickFixerDate") : "";

				addQuickFixerJSONobj.put("QuickFixerFilename", filename);
				addQuickFixerJSONobj.put("QuickFixerStatus", status);
				addQuickFixerJSONobj.put("QuickFixerDate", date);

				generalSettingsTrackerProperties.setProperty("QuickFixer", addQuickFixerJSONobj.toString());
			}


		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, "addSilentMigrationDetails", "Exception : ", ex);
		}

	}

	/**
	 * Copies bin/MsgFwAudit.json into MSG_FW_AUDIT only when every gate passes. LastDownloadStatus
	 * in metrack_config.properties must be 0 or 10010, EnableMsgFwAuditNew must parse true, and
	 * the JSON file must exist as a regular file. Failing any gate leaves the key unset.
	 */
	private void addMsgFwAuditData() {
		try {
			String fileDir = System.getProperty("server.home") + File.separator + "conf"+ File.separator + "METracking" + File.separator + "metrack_config.properties";
			
			Properties properties = FileAccessUtil.readProperties(fileDir);
			if (properties.containsKey("LastDownloadStatus")) {
				// A non-numeric status throws NumberFormatException, which the outer catch logs,
				// leaving the key unset.
				int lastDownloadStatus = Integer.valueOf(properties.get("LastDownloadStatus").toString());
				
				if (0 == lastDownloadStatus || 10010 == lastDownloadStatus  ) {
					if ( properties.containsKey("EnableMsgFwAuditNew") ) {
						boolean isMsgFwAuditEnabled = Boolean.parseBoolean(properties.get("EnableMsgFwAuditNew").toString());
						if ( isMsgFwAuditEnabled ) {
							File trackerFile = new File(System.getProperty("server.home") + File.separator + "bin" + File.separator + "MsgFwAudit.json");
							if (trackerFile.isFile() && trackerFile.exists()) {
								try (FileReader auditReader = new FileReader(trackerFile)) {
									// The file must hold one JSON object. It is parsed and
									// re-serialized, so its whitespace and member order are not
									// kept, and invalid content throws before anything is stored.
									// try-with-resources closes the reader either way.
									generalSettingsTrackerProperties.setProperty("MSG_FW_AUDIT", new JSONObject(IOUtils.toString(auditReader)).toString());
								}
							}
						}    
					}  
				}
			}

		} catch (Exception e) {
			SyMLogger.error(logger,sourceClass,"addMsgFwAuditData","Exception : ",e);
		}
	}

	/**
	 * Derives the proxy status from server parameters. proxy_failed set to true is checked first
	 * and gives Failed. Otherwise, when proxy_defined is true, a closed network gives No_Proxy,
	 * and DownloadManager.proxyType 1, 2 or 4 gives Direct, Manual or Automatic. Any other
	 * combination, including a missing proxy_defined or another proxyType value, leaves
	 * Not_Configured.
	 */
	public static String getProxyDetails() 
	{
		
		String proxy_Status = "Not_Configured";
		try
		{
			
			String proxy_defined = SyMUtil.getSyMParameter("proxy_defined");
			String is_closed_netowrk = SyMUtil.getSyMParameter("is-closed-netowrk");
			String proxy_failed = SyMUtil.getSyMParameter("proxy_failed");
			
			if(proxy_failed!=null && (proxy_failed).equals("true")) {
				proxy_Status = "Failed";
			} else if(proxy_defined!=null && (proxy_defined).equals("true")) {
				// The returned instance is discarded; only the static proxyType is read after the
				// call.
				DownloadManager.getInstance();
				int proxyType = DownloadManager.proxyType;
				if(is_closed_netowrk != null && (is_closed_netowrk).equals("true") ) 
				{
					proxy_Status = "No_Proxy";
				} 
				else if (proxyType == 1)
				{
					proxy_Status = "Direct";
				} 
				else if (proxyType == 2)
				{
					proxy_Status = "Manual";
				} 
				else if (proxyType == 4)
				{
					proxy_Status = "Automatic";
				} 
			}
		}
		
		catch(Exception ee)
		{
			// On an exception, the status reached so far is returned, which is Not_Configured
			// unless a branch had already set it.
			ee.printStackTrace();
		}
		
		return proxy_Status;
	}

	/**
	 * Each helper fills and returns the same Properties, and their keys do not overlap, so their
	 * order does not change the result. The helpers catch their own errors, so Helpdesk_Setting is
	 * written even when one of them fails, only without that helper's key.
	 */
	public void addHelpDeskSettings() {
		Properties helpdeskProperties = new Properties();
		helpdeskProperties = addHelpdeskDetails(helpdeskProperties);
		helpdeskProperties = addHelpdeskSettingsDetails(helpdeskProperties);
		helpdeskProperties = addHelpdeskEnabledSettings(helpdeskProperties);
		helpdeskProperties = addHelpdeskTemplateDetails(helpdeskProperties);
		helpdeskProperties = setMeTrackPropertyValues(helpdeskProperties, "ScreenShotCount");
		helpdeskProperties = setMeTrackPropertyValues(helpdeskProperties, "VideoCount");

		JSONObject addHelpDeskJSONobj = new JSONObject();
		addHelpDeskJSONobj = METrackerUtil.createJSONObject(helpdeskProperties);

		generalSettingsTrackerProperties.setProperty("Helpdesk_Setting", addHelpDeskJSONobj.toString());
	}

	/**
	 * Reads only the first HelpDeskSettings row. From_Addr is Y for a non-empty suffix other than
	 * "--" (any case), N for a null or empty suffix, and stays "-" for "--" or when there is no
	 * row. From_Disabled is Y when ENABLE_FROM_ADDR reads true and N otherwise, including null,
	 * which String.valueOf turns into the text null.
	 */
	public Properties addHelpdeskDetails(Properties helpDeskProps) {

		String sourceMethod = "addHelpdeskDetails";
		String fromAddr = null;
		String fromAddrValue = "-";
		Boolean fromAddrEnabled = false;
		String fromAddrEnabledValue = "-";
		// A null criterion fetches all rows of the table; only the first is used below.
		Criteria criteria = null;

		try {
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("HelpDeskSettings"));
			query.addSelectColumn(new Column("HelpDeskSettings","EMAIL_SUFFIX"));
			query.addSelectColumn(new Column("HelpDeskSettings","ENABLE_FROM_ADDR"));
			query.addSelectColumn(new Column("HelpDeskSettings","HELP_DESK_SETTINGS_ID"));
			query.setCriteria(criteria);
			DataObject dataObject = SyMUtil.getPersistence().get(query);
			Iterator rows = dataObject.getRows("HelpDeskSettings");
			if (rows.hasNext()) { 
				Row row = (Row)rows.next();
				fromAddr = (String)row.get("EMAIL_SUFFIX");
				fromAddrEnabled = Boolean.valueOf(String.valueOf(row.get("ENABLE_FROM_ADDR")));
				if (fromAddr != null && !fromAddr.isEmpty() && !fromAddr.equalsIgnoreCase("--")) {
					fromAddrValue = "Y";
				} else if (fromAddr == null || fromAddr.isEmpty()){
					fromAddrValue = "N";
				}
				if(fromAddrEnabled) {
					fromAddrEnabledValue = "Y";
				} else {
					fromAddrEnabledValue = "N";
				}	
			}	
			helpDeskProps.setProperty("From_Addr", fromAddrValue);
			helpDeskProps.setProperty("From_Disabled", fromAddrEnabledValue);
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Error: ", e);
		}
		return helpDeskProps;
	}

	/**
	 * Reads the first EMailAddr row filtered on MODULE against HELP_DESK. To_Addr is Y for a
	 * non-empty address, N for null or empty, and "-" when no row matches.
	 */
	public Properties addHelpdeskSettingsDetails(Properties helpDeskProps) {

		String sourceMethod = "addHelpdeskSettingsDetails";
		String toAddr = null;
		String toAddrValue = "-";
		String moduleName = "HELP_DESK";

		try {
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("EMailAddr"));
			query.addSelectColumn(new Column("EMailAddr","EMAIL_ADDR"));
			query.addSelectColumn(new Column("EMailAddr","MODULE"));
			query.addSelectColumn(new Column("EMailAddr","EMAIL_ADDR_ID"));
			Criteria criteria = new Criteria(new Column("EMailAddr","MODULE"), moduleName, 0);
			query.setCriteria(criteria);
			DataObject dataObject = SyMUtil.getPersistence().get(query);
			Iterator rows = dataObject.getRows("EMailAddr");
			if (rows.hasNext()) { 
				Row row = (Row)rows.next();
				toAddr = (String)row.get("EMAIL_ADDR");
				if (toAddr != null && !toAddr.isEmpty()) {
					toAddrValue = "Y";
				} else if (toAddr == null || toAddr.isEmpty()){
					toAddrValue = "N";
				}
			}	
			helpDeskProps.setProperty("To_Addr", toAddrValue);
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Error: ", e);
		}
		return helpDeskProps;
	}

	/**
	 * Reads the first AgentSettings row. SHOW_SEND_REQ_MENU true gives Helpdesk_Enabled Y, any
	 * other value gives N, and no row gives "-".
	 */
	public Properties addHelpdeskEnabledSettings(Properties helpDeskProps) {

		String sourceMethod = "addHelpdeskEnabledSettings";
		Boolean helpdeskEnabled = false;
		String helpdeskEnabledValue = "-";
		Criteria criteria = null;

		try {
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("AgentSettings"));
			query.addSelectColumn(new Column("AgentSettings","SETTINGS_ID"));
			query.addSelectColumn(new Column("AgentSettings","SHOW_SEND_REQ_MENU"));
			query.setCriteria(criteria);
			DataObject dataObject = SyMUtil.getPersistence().get(query);
			Iterator rows = dataObject.getRows("AgentSettings");
			if (rows.hasNext()) { 
				Row row = (Row)rows.next();
				helpdeskEnabled = Boolean.valueOf(String.valueOf(row.get("SHOW_SEND_REQ_MENU")));
				if(helpdeskEnabled) {
					helpdeskEnabledValue = "Y";
				} else {
					helpdeskEnabledValue = "N";
				}	
			}	
			helpDeskProps.setProperty("Helpdesk_Enabled", helpdeskEnabledValue);
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Error: ", e);
		}
		return helpDeskProps;
	}

	/**
	 * Counts HelpDeskMailProps rows through a count select run on a raw connection. The result
	 * row's non-null value becomes Helpdesk_Temp, and a null count leaves "-". If the query
	 * throws, Helpdesk_Temp is not set at all, since setProperty comes after the loop.
	 */
	public Properties addHelpdeskTemplateDetails(Properties helpDeskProps) {

		String sourceMethod = "addHelpdeskTemplateDetails";
		String dataCount = "-";
		RelationalAPI relationalAPI = null;
		Connection conn = null;
		DataSet ds = null;
		Criteria criteria = null;

		try {
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("HelpDeskMailProps"));
			
			Column templateCount = new Column("HelpDeskMailProps", "HELPDESK_MAILPROPS_ID").count();
			query.addSelectColumn(templateCount);

			query.setCriteria(criteria);
			relationalAPI = RelationalAPI.getInstance();
			conn = relationalAPI.getConnection();
			ds = relationalAPI.executeQuery(query, conn);
			
			while (ds.next()) { 
				Object value = ds.getValue(1);
				if(value != null){
					dataCount = value.toString();
				}	
			}	
			helpDeskProps.setProperty("Helpdesk_Temp", dataCount);
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Error: ", e);
		} finally {
			// The dataset is closed before its connection. Close errors are logged rather than
			// thrown, so the collected properties are still returned.
			try {
				 
				if(ds!=null) {
					ds.close();
				}

				if(!conn.isClosed()) {
					conn.close();
				}
			} catch (Exception e) {
					SyMLogger.error(logger, sourceClass, "sourceMethod", "Exception when closing streams : ", e);
			}
		}
		
		return helpDeskProps;
	}

	/**
	 * Writes Rebrand_Details with WebConsole and Agent entries. WebConsole combines IS_REBRANDED
	 * and a non-empty HOME_URL: both give Logo and Web Site Link, one alone gives Logo Only or Web
	 * Site Link Only, and neither gives None.
	 */
	private void addRebrandDetails() {

		try {
			JSONObject rebrandJSON = new JSONObject();
			String serverRebranded = SyMUtil.getSyMParameter("IS_REBRANDED");
			String serverURL = SyMUtil.getSyMParameter("HOME_URL");
			boolean isServerLogoRebranded = serverRebranded == null ? false : Boolean.parseBoolean(serverRebranded);
			// An empty HOME_URL counts the same as a missing one.
			boolean isUrlChanged = serverURL == null ? false : !serverURL.equals("");
			String dcRebrandString = "None";
	
			if (isServerLogoRebranded && isUrlChanged) {
				dcRebrandString = "Logo and Web Site Link";
			} else if (isServerLogoRebranded) {
				dcRebrandString = "Logo Only";
			} else if (isUrlChanged) {
				dcRebrandString = "Web Site Link Only";
			}
			rebrandJSON.put("WebConsole", dcRebrandString);

			DataObject dataObj = new RebrandDAOUtil().getRebrandDataObject(false, null);
			boolean isAgentLogoRebranded = false;
			boolean isCompanyNameChanged = false;
			// The agent entry reads the DCRebrand row. The logo counts as rebranded only when
			// IS_REBRANDED is true and BRAND_TEXT differs, ignoring case, from
			// RebrandDAOUtil.defaultBrandText; the company name counts as changed on that text
			// difference alone. So IS_REBRANDED true with the default text reports None.
			if(dataObj!=null && !dataObj.isEmpty()) {
				Row r = dataObj.getRow("DCRebrand");
				// A null IS_REBRANDED or BRAND_TEXT throws here, and the catch drops
				// Rebrand_Details entirely.
				isAgentLogoRebranded = (Boolean) r.get("IS_REBRANDED");
				String companyText = (String) r.get("BRAND_TEXT");
				isAgentLogoRebranded = isAgentLogoRebranded && !companyText.equalsIgnoreCase(RebrandDAOUtil.defaultBrandText);
				isCompanyNameChanged = !companyText.equalsIgnoreCase(RebrandDAOUtil.defaultBrandText);
			}

			// The same variable is reset and reused for the agent string.
			dcRebrandString = "None";
			if (isCompanyNameChanged && isAgentLogoRebranded) {
				dcRebrandString = "Logo and Company Name";
			} else if (isAgentLogoRebranded) {
				dcRebrandString = "Logo Only";
			} else if (isCompanyNameChanged) {
				dcRebrandString = "Company Name Only";
			}
			rebrandJSON.put("Agent", dcRebrandString);
			generalSettingsTrackerProperties.setProperty("Rebrand_Details", rebrandJSON.toString());
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, "sourceMethod", "Exception when adding rebanding details: ", ex);
		}
		
	}	

   /**
    * Assembles CustomGroup_Details_New and CG_Sharing_Details. Both are stored only at the end, so
    * an exception from a helper that throws (getCountOfCGWithCriteria,
    * getStaticUniqueCriteriaDetails, getDynamicCGCountWithSWName, getDynamicCGCount), or from
    * indexing an empty list, drops both keys. Helpers that catch their own errors instead put
    * fallback values in: -1, 0, an exception member, or missing keys.
    */
   private void addCGDetails() {
      try {
         JSONObject customGroupJSON = new JSONObject();
         // These five criteria compare GROUP_TYPE with 2 or 1 and GROUP_CATEGORY with 1, 5 or 2.
         // They are combined with and() in the calls below, and the JSON keys they feed carry
         // their labels.
         Criteria userTypeCri = new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), Integer.valueOf(2), 0);
         Criteria computerTypeCri = new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), Integer.valueOf(1), 0);
         Criteria staticCGCri = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), Integer.valueOf(1), 0);
         Criteria staticUniqueCGCri = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), Integer.valueOf(5), 0);
         Criteria dynamicCGCri = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), Integer.valueOf(2), 0);
         // getCountOfCGWithCriteria adds the editable and non-MDM conditions itself, so each count
         // here covers only such groups.
         customGroupJSON.put("DynamicCG", this.getCountOfCGWithCriteria(dynamicCGCri));
         customGroupJSON.put("ComputerCG", this.getCountOfCGWithCriteria(computerTypeCri));
         customGroupJSON.put("UserCG", this.getCountOfCGWithCriteria(userTypeCri));
         customGroupJSON.put("StaticComputerCG", this.getCountOfCGWithCriteria(staticCGCri.and(computerTypeCri)));
         // A query error inside getADDomainAloneOrWGALoneCGCount shows up in the JSON as -1, not
         // as a missing key.
         customGroupJSON.put("StaticADAloneCompCG", this.getADDomainAloneOrWGALoneCGCount(true, staticCGCri.and(computerTypeCri)));
         customGroupJSON.put("StaticWGAloneCompCG", this.getADDomainAloneOrWGALoneCGCount(false, staticCGCri.and(computerTypeCri)));
         customGroupJSON.put("StaticADUserCG", this.getADDomainAloneOrWGALoneCGCount(true, staticCGCri.and(userTypeCri)));
         customGroupJSON.put("StaticWGUserCG", this.getADDomainAloneOrWGALoneCGCount(false, staticCGCri.and(userTypeCri)));
         customGroupJSON.put("StaticUniqueComputerCG", this.getCountOfCGWithCriteria(staticUniqueCGCri.and(computerTypeCri)));
         customGroupJSON.put("StaticUniqueADAloneCompCG", this.getADDomainAloneOrWGALoneCGCount(true, staticUniqueCGCri.and(computerTypeCri)));
         customGroupJSON.put("StaticUniqueWGAloneCompCG", this.getADDomainAloneOrWGALoneCGCount(false, staticUniqueCGCri.and(computerTypeCri)));
         customGroupJSON.put("AutomatedCG", this.getAutomatedCGDetails());
         customGroupJSON.put("CGCriteriaDetails", this.getStaticUniqueCriteriaDetails());
         customGroupJSON.put("SyncSettingCG", this.getSyncSettingCGDetails());
         // Group types 2 and 1 feed the user and computer multi-domain entries. When the helper
         // fails, its Properties is empty and the "0" defaults apply.
         Properties userGroupMultiDomain = this.getMultiDomainCGDetails(2);
         customGroupJSON.put("MultiDomainUserCG", userGroupMultiDomain.getProperty("MultiDomainCGCount", "0"));
         customGroupJSON.put("MaxDomainCountInSingleUserCG", userGroupMultiDomain.getProperty("MaxDomainCountInSingleCG", "0"));
         Properties computerGroupMultiDomain = this.getMultiDomainCGDetails(1);
         customGroupJSON.put("MultiDomainCompCG", computerGroupMultiDomain.getProperty("MultiDomainCGCount", "0"));
         customGroupJSON.put("MaxDomainCountInSingleComputerCG", computerGroupMultiDomain.getProperty("MaxDomainCountInSingleCG", "0"));
         // Index 0 holds the collection IDs and index 1 the group IDs. The list is empty only when
         // the helper failed before adding them; then get(0) throws, and the catch below drops
         // both keys.
         List<Set> cgCompConf = this.getConfigCGList(1);
         Set collections = cgCompConf.get(0);
         customGroupJSON.put("ConfigCountOfComputerCG", collections.size());
         // Classifies the groups used in configurations by their mix of AD and workgroup domains;
         // the buckets are defined in getDetailedPropertiesOfCG.
         Properties cgdetails = this.getDetailedPropertiesOfCG(cgCompConf.get(1));
         customGroupJSON.put("MixedDomainCGCountUsedInComputerConfig", cgdetails.getProperty("MixedDomainCGCount"));
         customGroupJSON.put("ADAloneCGCountUsedInComputerConfig", cgdetails.getProperty("ADAloneCGCount"));
         customGroupJSON.put("WGAloneCGCountUsedInComputerConfig", cgdetails.getProperty("WGAloneCGCount"));
         customGroupJSON.put("SingleADAloneCGCountUsedInComputerConfig", cgdetails.getProperty("SingleADAloneCGCount"));
         customGroupJSON.put("SingleWGAloneCGCountUsedInComputerConfig", cgdetails.getProperty("SingleWGAloneCGCount"));
         List<Set> cgUserConf = this.getConfigCGList(2);
         collections = cgUserConf.get(0);
         customGroupJSON.put("ConfigCountOfUserCG", collections.size());
         cgdetails = this.getDetailedPropertiesOfCG(cgUserConf.get(1));
         customGroupJSON.put("MixedDomainCGCountUsedInUserConfig", cgdetails.getProperty("MixedDomainCGCount"));
         customGroupJSON.put("ADAloneCGCountUsedInUserConfig", cgdetails.getProperty("ADAloneCGCount"));
         customGroupJSON.put("WGAloneCGCountUsedInUserConfig", cgdetails.getProperty("WGAloneCGCount"));
         customGroupJSON.put("SingleADAloneCGCountUsedInUserConfig", cgdetails.getProperty("SingleADAloneCGCount"));
         customGroupJSON.put("SingleWGAloneCGCountUsedInUserConfig", cgdetails.getProperty("SingleWGAloneCGCount"));
         // Same pattern as the configuration counts, but here the group IDs come from the
         // FilterToCustomGroupRel link of collection filters rather than from filter component
         // values.
         List<Set> cgCompssp = this.getSSPCGList(1);
         Set sspcollections = cgCompssp.get(0);
         customGroupJSON.put("SSPCountOfComputerCG", sspcollections.size());
         Properties cgsspdetails = this.getDetailedPropertiesOfCG(cgCompssp.get(1));
         customGroupJSON.put("MixedDomainCGCountUsedInComputerSSP", cgsspdetails.getProperty("MixedDomainCGCount"));
         customGroupJSON.put("ADAloneCGCountUsedInComputerSSP", cgsspdetails.getProperty("ADAloneCGCount"));
         customGroupJSON.put("WGAloneCGCountUsedInComputerSSP", cgsspdetails.getProperty("WGAloneCGCount"));
         customGroupJSON.put("SingleADAloneCGCountUsedInComputerSSP", cgsspdetails.getProperty("SingleADAloneCGCount"));
         customGroupJSON.put("SingleWGAloneCGCountUsedInComputerSSP", cgsspdetails.getProperty("SingleWGAloneCGCount"));
         List<Set> cgUserssp = this.getSSPCGList(2);
         sspcollections = cgUserssp.get(0);
         customGroupJSON.put("SSPCountOfUserCG", sspcollections.size());
         cgsspdetails = this.getDetailedPropertiesOfCG(cgUserssp.get(1));
         customGroupJSON.put("MixedDomainCGCountUsedInUserSSP", cgsspdetails.getProperty("MixedDomainCGCount"));
         customGroupJSON.put("ADAloneCGCountUsedInUserSSP", cgsspdetails.getProperty("ADAloneCGCount"));
         customGroupJSON.put("WGAloneCGCountUsedInUserSSP", cgsspdetails.getProperty("WGAloneCGCount"));
         customGroupJSON.put("SingleADAloneCGCountUsedInUserSSP", cgsspdetails.getProperty("SingleADAloneCGCount"));
         customGroupJSON.put("SingleWGAloneCGCountUsedInUserSSP", cgsspdetails.getProperty("SingleWGAloneCGCount"));
         customGroupJSON.put("DynamicCGMaxCriteria", this.getDynamicCGMaxCriteria());
         customGroupJSON.put("DynamicCGWithSWName", this.getDynamicCGCountWithSWName());
         customGroupJSON.put("TotalCGUsedInAnyModules", this.getCGUsedInAnyModules());
         // Counts distinct groups whose filter components have class 28, then class 27, reported
         // under the keys given.
         Criteria bitlockerCriteria = new Criteria(new Column("FilterComponentExpr", "FILTER_CLASS_ID"), Integer.valueOf(28), 0);
         customGroupJSON.put("DynamicCGWithBitLocker", this.getDynamicCGCount(bitlockerCriteria));
         Criteria deviceModelCriteria = new Criteria(new Column("FilterComponentExpr", "FILTER_CLASS_ID"), Integer.valueOf(27), 0);
         customGroupJSON.put("DynamicCGWithDeviceModel", this.getDynamicCGCount(deviceModelCriteria));
         // Groups with CG_STATE 2 and 0 are reported under the metadata-error and old-metadata
         // keys.
         customGroupJSON.put("CGWithMetaDataErrorCount", this.getCGCountByMetaDataStatus(2));
         customGroupJSON.put("CGWithOldMetaDataCount", this.getCGCountByMetaDataStatus(0));
         customGroupJSON.put("UnifiedSyncDetails", this.getUnifiedSyncDetails());
         // Adds per-scope creator counts into this same JSON, so it must run before the JSON is
         // serialized below.
         this.setTechBasedCGData(customGroupJSON);
         JSONObject cgSharingJSON = new JSONObject();
         // Sharing flags go into their own JSON, stored under CG_Sharing_Details.
         this.setTechCGSharingData(cgSharingJSON);
         this.generalSettingsTrackerProperties.setProperty("CG_Sharing_Details", String.valueOf(cgSharingJSON));
         this.generalSettingsTrackerProperties.setProperty("CustomGroup_Details_New", String.valueOf(customGroupJSON));
      } catch (Exception ex) {
         SyMLogger.error(this.logger, this.sourceClass, "addStaticCGDetails", "Exception while getting cg details ", ex);
      }

   }

   /**
    * Returns a JSON string with FREQUENCY, START_TIME and TIME_ZONE from UnifiedSyncSettings under
    * one UnifiedSyncSettings member. A failure stores the exception message under exception, so
    * the caller receives a string either way.
    */
   private String getUnifiedSyncDetails() throws JSONException {
      JSONObject jsonObject = new JSONObject();

      try {
         SelectQuery query = new SelectQueryImpl(Table.getTable("UnifiedSyncSettings"));
         query.addSelectColumn(Column.getColumn("UnifiedSyncSettings", "CUSTOMER_ID"));
         query.addSelectColumn(Column.getColumn("UnifiedSyncSettings", "FREQUENCY"));
         query.addSelectColumn(Column.getColumn("UnifiedSyncSettings", "START_TIME"));
         query.addSelectColumn(Column.getColumn("UnifiedSyncSettings", "TIME_ZONE"));
         // DataAccess.get fetches the selected columns of all UnifiedSyncSettings rows, since no
         // criterion is set.
         DataObject dataObject = DataAccess.get(query);
         Iterator iterator = dataObject.getRows("UnifiedSyncSettings");

         while(iterator.hasNext()) {
            Row row = (Row)iterator.next();
            JSONObject obj = new JSONObject();
            obj.put("frequency", row.get("FREQUENCY"));
            obj.put("startTime", row.get("START_TIME"));
            obj.put("timeZone", row.get("TIME_ZONE"));
            jsonObject.put("UnifiedSyncSettings", obj);
         }
      } catch (Exception e) {
         jsonObject.put("exception", e.getMessage());
         this.logger.log(Level.INFO, "Exception while getting unified sync details", e);
      }

      return jsonObject.toString();
   }

   /**
    * Finds the largest filter-expression row count among groups whose MEMBERSHIP_TYPE is in {3,
    * 2}, and returns it with that group's membership type. The joins reach down to
    * FilterComponentValue, so the count covers joined rows, one per component value, not distinct
    * expressions. With no rows the result is membershipType 0 and maxCriteriaCount 0.
    */
   private String getStaticUniqueCriteriaDetails() throws Exception {
      JSONObject jsonObject = new JSONObject();

      try {
         SelectQuery query = new SelectQueryImpl(Table.getTable("CustomGroup"));
         Join cGFilterRelJoin = new Join("CustomGroup", "CustomGroupFilterRel", new String[]{"RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, 2);
         Join filterJoin = new Join("CustomGroupFilterRel", "Filter", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2);
         Join filterExpJoin = new Join("Filter", "FilterExpression", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2);
         Join filterExpCompJoin = new Join("FilterExpression", "FilterComponentExpr", new String[]{"FILTER_EXPRESSION_ID"}, new String[]{"FILTER_EXPRESSION_ID"}, 2);
         Join filterCompValueJoin = new Join("FilterComponentExpr", "FilterComponentValue", new String[]{"FILTER_COMP_EXPR_ID"}, new String[]{"FILTER_COMP_EXPR_ID"}, 2);
         query.addJoin(cGFilterRelJoin);
         query.addJoin(filterJoin);
         query.addJoin(filterExpJoin);
         query.addJoin(filterExpCompJoin);
         query.addJoin(filterCompValueJoin);
         query.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID"));
         query.addSelectColumn(Column.getColumn("CustomGroup", "MEMBERSHIP_TYPE"));
         Column filterExp = new Column("FilterExpression", "FILTER_EXPRESSION_ID");
         // The alias lets the loop read the count by the name filterExpCount.
         filterExp.setColumnAlias("filterExpCount");
         query.addSelectColumn(filterExp.count());
         Criteria membershipTypeCriteria = new Criteria(Column.getColumn("CustomGroup", "MEMBERSHIP_TYPE"), new int[]{3, 2}, 8);
         query.setCriteria(membershipTypeCriteria);
         ArrayList<Column> groupByColumns = new ArrayList();
         groupByColumns.add(Column.getColumn("CustomGroup", "RESOURCE_ID"));
         groupByColumns.add(Column.getColumn("CustomGroup", "MEMBERSHIP_TYPE"));
         // One row per pair of group ID and membership type.
         GroupByClause gpc = new GroupByClause(groupByColumns);
         query.setGroupByClause(gpc);
         DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(query);
         int maxCriteriaCount = 0;
         int membershipType = 0;

         while(ds.next()) {
            int currentValue = (Integer)ds.getValue("filterExpCount");
            // The strict less-than keeps the first group seen on a tie: counts 4, 7, 7 give 7 with
            // the membership type of the first 7 row.
            if (maxCriteriaCount < currentValue) {
               membershipType = (Integer)ds.getValue("MEMBERSHIP_TYPE");
               maxCriteriaCount = currentValue;
            }
         }

         jsonObject.put("membershipType", membershipType);
         jsonObject.put("maxCriteriaCount", maxCriteriaCount);
      } catch (Exception e) {
         // Rethrown unchanged, so the failure reaches addCGDetails and drops both custom-group
         // keys.
         throw e;
      }

      return jsonObject.toString();
   }

   /**
    * For each CGSyncSettings row, writes a member keyed by CUSTOMER_ID. The member holds the OU
    * and AD group sync flags, whether CG_NAME_FORMAT differs from the default template, and counts
    * of the linked sync objects. An exception puts its message under exception and stops the
    * remaining rows.
    */
   private String getSyncSettingCGDetails() throws JSONException {
      JSONObject jsonObject = new JSONObject();

      try {
         SelectQuery query = new SelectQueryImpl(Table.getTable("CGSyncSettings"));
         query.addJoin(new Join("CGSyncSettings", "CGSyncObjects", new String[]{"CG_SYNC_SETTING_ID"}, new String[]{"CG_SYNC_SETTING_ID"}, 2));
         query.addSelectColumn(Column.getColumn("CGSyncSettings", "CG_SYNC_SETTING_ID"));
         query.addSelectColumn(Column.getColumn("CGSyncSettings", "SYNC_OU"));
         query.addSelectColumn(Column.getColumn("CGSyncSettings", "SYNC_AD_GROUP"));
         query.addSelectColumn(Column.getColumn("CGSyncSettings", "CG_NAME_FORMAT"));
         query.addSelectColumn(Column.getColumn("CGSyncSettings", "CUSTOMER_ID"));
         query.addSelectColumn(Column.getColumn("CGSyncObjects", "CG_SYNC_OBJECTS_ID"));
         query.addSelectColumn(Column.getColumn("CGSyncObjects", "CG_SYNC_SETTING_ID"));
         query.addSelectColumn(Column.getColumn("CGSyncObjects", "GUID"));
         DataObject dataObject = DataAccess.get(query);
         Iterator cgSyncSettingsRows = dataObject.getRows("CGSyncSettings");

         while(cgSyncSettingsRows.hasNext()) {
            Row cgSyncSettingsRow = (Row)cgSyncSettingsRows.next();
            JSONObject obj = new JSONObject();
            obj.put("syncOuEnabled", cgSyncSettingsRow.get("SYNC_OU"));
            obj.put("syncADGroupEnabled", cgSyncSettingsRow.get("SYNC_AD_GROUP"));
            obj.put("isCGNameFormatChanged", !cgSyncSettingsRow.get("CG_NAME_FORMAT").equals("$objectName$_$parentObjectName$_$domainName$"));
            // Filters the already fetched CGSyncObjects rows in memory for this setting; no extra
            // query runs here.
            Iterator cgSyncObjectRows = dataObject.getRows("CGSyncObjects", new Criteria(Column.getColumn("CGSyncObjects", "CG_SYNC_SETTING_ID"), cgSyncSettingsRow.get("CG_SYNC_SETTING_ID"), 0));
            int syncObjectCount = 0;
            int ouCount = 0;
            int domainCount = 0;

            while(cgSyncObjectRows.hasNext()) {
               Row cgSyncObjectRow = (Row)cgSyncObjectRows.next();
               ++syncObjectCount;
               String guid = (String)cgSyncObjectRow.get("GUID");
               // One database lookup per sync object reads its RESOURCE_TYPE from
               // ContainerADObjectRel. A GUID with no row gives null, and unboxing it throws.
               int resType = ((Integer)DBUtil.getValueFromDB("ContainerADObjectRel", "GUID", guid, "RESOURCE_TYPE")).intValue();
               // Types 6 and 9 count as OU, 5 counts as domain, and all others count only in
               // syncObjectCount. Types 6, 5, 9, 2 give syncObjectCount 4, ouCount 2, domainCount
               // 1.
               if (resType != 6 && resType != 9) {
                  if (resType == 5) {
                     ++domainCount;
                  }
               } else {
                  ++ouCount;
               }
            }

            obj.put("syncObjectCount", syncObjectCount);
            obj.put("ouCount", ouCount);
            obj.put("domainCount", domainCount);
            jsonObject.put(cgSyncSettingsRow.get("CUSTOMER_ID").toString(), obj);
         }
      } catch (Exception e) {
         jsonObject.put("exception", e.getMessage());
         this.logger.log(Level.INFO, "Exception while getting syncSettingCGDetails", e);
      }

      return jsonObject.toString();
   }

    /**
     * Produces counts of static, static-unique and sync-created groups by reusing one count query
     * with swapped criteria, then derives the manual and non-sync figures by subtraction. All puts
     * come after all queries, so a failure leaves only the exception member.
     */
    private String getAutomatedCGDetails() throws JSONException {
        
        JSONObject jsonObject = new JSONObject();
        try {
            // The count column stays the same for every setCriteria below; only the WHERE part
            // changes.
            SelectQuery query = new SelectQueryImpl(Table.getTable("CustomGroup"));
            query.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID").count());
            Criteria staticCGCri = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), 1, 0);
            query.setCriteria(staticCGCri);
            int totalStaticCGCount = DBUtil.getRecordCount(query);
            Criteria adGroupStaticCGCri = new Criteria(Column.getColumn("CustomGroup", "MEMBERSHIP_TYPE"), 7, 0);
            query.setCriteria(staticCGCri.and(adGroupStaticCGCri));
            int totalADGroupStaticCGCount = DBUtil.getRecordCount(query);
            Criteria adGroupSyncSettingCGCri = new Criteria(Column.getColumn("CustomGroup", "CG_CREATION_MODE"), 3, 0);
            query.setCriteria(staticCGCri.and(adGroupStaticCGCri).and(adGroupSyncSettingCGCri));
            int adGroupSyncSettingCGCount = DBUtil.getRecordCount(query);
            // AD-group static groups minus the ones created in mode 3: with 4 AD-group static
            // groups, 1 of them from sync, adGroupStaticCG is 3.
            int adGroupStaticCGCount = totalADGroupStaticCGCount - adGroupSyncSettingCGCount;

            // Unique customgroups
            Criteria staticUniqueCriteria = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), 5, 0);
            query.setCriteria(staticUniqueCriteria);
            int totalStaticUniqueCGCount = DBUtil.getRecordCount(query);
            
            Criteria ouStaticUniqueCriteria = new Criteria(Column.getColumn("CustomGroup", "MEMBERSHIP_TYPE"), 6, 0);

            Criteria syncSettingsCGCriteria = new Criteria(Column.getColumn("CustomGroup", "CG_CREATION_MODE"), 3, 0);

            // OU-type unique groups are counted, then those among them created in mode 3; the
            // difference becomes ouStaticUniqueCG. The domain-type pair below works the same way.
            query.setCriteria(staticUniqueCriteria.and(ouStaticUniqueCriteria));
            int totalOUStaticUniqueCGCount = DBUtil.getRecordCount(query);

            query.setCriteria(staticUniqueCriteria.and(ouStaticUniqueCriteria).and(syncSettingsCGCriteria));
            int ouSyncSettingCGCount = DBUtil.getRecordCount(query);


            Criteria domainStaticUniqueCriteria = new Criteria(Column.getColumn("CustomGroup", "MEMBERSHIP_TYPE"), 5, 0);
            query.setCriteria(staticUniqueCriteria.and(domainStaticUniqueCriteria));
            int totalDomainStaticUniqueCGCount = DBUtil.getRecordCount(query);

            query.setCriteria(staticUniqueCriteria.and(domainStaticUniqueCriteria).and(syncSettingsCGCriteria));
            int domainSyncSettingCGCount = DBUtil.getRecordCount(query);
            
            // syncSettingsCGCount and the two membership counts below have no category criterion,
            // so they span every GROUP_CATEGORY.
            query.setCriteria(syncSettingsCGCriteria);
            int syncSettingsCGCount = DBUtil.getRecordCount(query);


           
            Criteria compNewCriteria = new Criteria(Column.getColumn("CustomGroup", "MEMBERSHIP_TYPE"), 2, 0);

            query.setCriteria(compNewCriteria);

            int compNameNewBasedCG = DBUtil.getRecordCount(query);


            Criteria ipRangeNewCriteria = new Criteria(Column.getColumn("CustomGroup", "MEMBERSHIP_TYPE"), 3, 0);

            query.setCriteria(ipRangeNewCriteria);

            int ipRangeNewBasedCG = DBUtil.getRecordCount(query);

            boolean isOldFeatureEnabled = SoMCustomGroupCoreUtil.isAutoSyncEnabled();
            boolean isCriteriaFeatureEnabled = SoMCustomGroupCoreUtil.isCriteriaSyncEnabled();

            // The join is added only after all CustomGroup-only counts, so those ran without it.
            // Every count from here on filters on CGAutoSyncDetails columns and needs it; adding
            // the join earlier would let it affect the counts above.
            Join autoSyncJoin = new Join(Table.getTable("CustomGroup"), 
                                        Table.getTable("CGAutoSyncDetails"), 
                                        new String[] {
                                            "RESOURCE_ID"
                                        }, 
                                        new String[] {
                                            "RESOURCE_ID"
                                        }, 1);
            query.addJoin(autoSyncJoin);

            
            // The old counts test CGAutoSyncDetails.CG_CREATION_MODE, a different column from the
            // CustomGroup one used above.
            Criteria ouOldBasedCriteria = new Criteria(Column.getColumn("CGAutoSyncDetails", "CG_CREATION_MODE"), 6, 0);

            query.setCriteria(ouOldBasedCriteria);

            int ouOldBasedCG = DBUtil.getRecordCount(query);


            Criteria compOldCriteria = new Criteria(Column.getColumn("CGAutoSyncDetails", "CG_CREATION_MODE"), 2, 0);

            query.setCriteria(compOldCriteria);

            int compNameOldBasedCG = DBUtil.getRecordCount(query);


            Criteria ipRangeOldCriteria = new Criteria(Column.getColumn("CGAutoSyncDetails", "CG_CREATION_MODE"), 3, 0);

            query.setCriteria(ipRangeOldCriteria);

            int ipRangeOldBasedCG = DBUtil.getRecordCount(query);
            
            // Static total minus AD-group static: 10 static with 4 AD-group gives 6 manual.
            int manualStaticCG = totalStaticCGCount - totalADGroupStaticCGCount;
            
            // Unique total minus OU and domain unique: 8 unique with 2 OU and 3 domain gives 3
            // manual.
            int manualStaticUniqueCG = totalStaticUniqueCGCount - totalOUStaticUniqueCGCount - totalDomainStaticUniqueCGCount;

            jsonObject.put("totalStaticCG", totalStaticCGCount);
            jsonObject.put("manualStaticCG", manualStaticCG);
            jsonObject.put("totalADGroupStaticCG", totalADGroupStaticCGCount);
            jsonObject.put("adGroupStaticCG", adGroupStaticCGCount);
            jsonObject.put("totalStaticUniqueCG", totalStaticUniqueCGCount);
            jsonObject.put("manualStaticUniqueCG", manualStaticUniqueCG);
            jsonObject.put("totalOUStaticUniqueCG", totalOUStaticUniqueCGCount);
            jsonObject.put("totalDomainStaticUniqueCG", totalDomainStaticUniqueCGCount);
            jsonObject.put("ouStaticUniqueCG", totalOUStaticUniqueCGCount - ouSyncSettingCGCount);
            jsonObject.put("domainStaticUniqueCG", totalDomainStaticUniqueCGCount - domainSyncSettingCGCount);
            jsonObject.put("syncSettingsCG", syncSettingsCGCount);
            jsonObject.put("domainSyncSettingCG", domainSyncSettingCGCount);
            jsonObject.put("ouSyncSettingCG", ouSyncSettingCGCount);
            jsonObject.put("adGroupSyncSettingCG", adGroupSyncSettingCGCount);

            jsonObject.put("isCriteriaSyncEnabled", isCriteriaFeatureEnabled);
            // New-style counts minus old auto-sync counts: 5 computer-name groups with 2 on the
            // old path report 3.
            jsonObject.put("compNameBasedCG", compNameNewBasedCG - compNameOldBasedCG);
            jsonObject.put("ipRangeBasedCG", ipRangeNewBasedCG - ipRangeOldBasedCG);


            jsonObject.put("isAutoScopedCGSyncEnabledOld", isOldFeatureEnabled);
            jsonObject.put("ouBasedOld", ouOldBasedCG);
            jsonObject.put("compNameBasedOld", compNameOldBasedCG);
            jsonObject.put("ipRangeBasedOld", ipRangeOldBasedCG);  

        } catch (Exception e) {
            jsonObject.put("exception", e.getMessage());
            logger.log(Level.INFO, "Exception while getting automatedCGDetails", e);
        }
        return jsonObject.toString();
    }

    /**
     * Adds, for three user scopes, how many static and dynamic groups those users created and how
     * many of those are used in collections. Missing map entries are null, and org.json removes
     * the key instead of storing it, so a failed lookup shows as absent keys.
     */
    private void setTechBasedCGData(JSONObject customGroupJSON){
        try{
            logger.log(Level.INFO, "Entered into setTechBasedCGData");
            // Each list holds AaaLogin USER_ID values, which getCGCountAndDetailsMap matches
            // against CustomGroupExtn CREATED_BY.
            List<Long> cgScopedUsersIds = getUserForThisScope(DCUserConstants.CG_MAPPED_USER);
            List<Long> roScopedUsersIds = getUserForThisScope(DCUserConstants.RO_MAPPED_USER);
            List<Long> adminAndAllScopedUsersIds = getUserForThisScope(DCUserConstants.ALL_MGD_USER);

            Map<String, Integer> cgAndCountDetailsMap = getCGCountAndDetailsMap(cgScopedUsersIds);

            customGroupJSON.put("StaticCGCreatedByCGTechs", cgAndCountDetailsMap.get("staticCG"));
            customGroupJSON.put("DynamicCGCreatedByCGTechs", cgAndCountDetailsMap.get("dynamicCG"));
            customGroupJSON.put("TotalCGCreatedByCGTechs", cgAndCountDetailsMap.get("totalCG"));

            customGroupJSON.put("StaticCGCreatedByCGTechsUsedInConfig", cgAndCountDetailsMap.get("staticCGConfigCount"));
            customGroupJSON.put("DynamicCGCreatedByCGTechsUsedInConfig", cgAndCountDetailsMap.get("dynamicCGConfigCount"));
            customGroupJSON.put("TotalCGCreatedByCGTechsUsedInConfig", cgAndCountDetailsMap.get("totalCGConfigCount"));

            cgAndCountDetailsMap = getCGCountAndDetailsMap(roScopedUsersIds);

            customGroupJSON.put("StaticCGCreatedByROTechs", cgAndCountDetailsMap.get("staticCG"));
            customGroupJSON.put("DynamicCGCreatedByROTechs", cgAndCountDetailsMap.get("dynamicCG"));
            customGroupJSON.put("TotalCGCreatedByROTechs", cgAndCountDetailsMap.get("totalCG"));

            customGroupJSON.put("StaticCGCreatedByROTechsUsedInConfig", cgAndCountDetailsMap.get("staticCGConfigCount"));
            customGroupJSON.put("DynamicCGCreatedByROTechsUsedInConfig", cgAndCountDetailsMap.get("dynamicCGConfigCount"));
            customGroupJSON.put("TotalCGCreatedByROTechsUsedInConfig", cgAndCountDetailsMap.get("totalCGConfigCount"));

            cgAndCountDetailsMap = getCGCountAndDetailsMap(adminAndAllScopedUsersIds);

            customGroupJSON.put("StaticCGCreatedByAllScopeTechs", cgAndCountDetailsMap.get("staticCG"));
            customGroupJSON.put("DynamicCGCreatedByAllScopeTechs", cgAndCountDetailsMap.get("dynamicCG"));
            customGroupJSON.put("TotalCGCreatedByAllScopeTechs", cgAndCountDetailsMap.get("totalCG"));

            customGroupJSON.put("StaticCGCreatedByAllScopeTechsUsedInConfig", cgAndCountDetailsMap.get("staticCGConfigCount"));
            customGroupJSON.put("DynamicCGCreatedByAllScopeTechsUsedInConfig", cgAndCountDetailsMap.get("dynamicCGConfigCount"));
            customGroupJSON.put("TotalCGCreatedByAllScopeTechsUsedInConfig", cgAndCountDetailsMap.get("totalCGConfigCount"));
            
            // Boolean.parseBoolean turns a missing parameter into false.
            customGroupJSON.put("IsCompCGShareSettingsEnabled", Boolean.parseBoolean(SyMUtil.getSyMParameter("isCompCGShareSettingsEnabled")));
            customGroupJSON.put("IsUserCGShareSettingsEnabled", Boolean.parseBoolean(SyMUtil.getSyMParameter("isUserCGShareSettingsEnabled")));

            logger.log(Level.INFO, "Completed setTechBasedCGData");

        } catch (Exception exp) {
            SyMLogger.error(logger, sourceClass, "setTechBasedCGData", "Exception in setTechBasedCGData ", exp);
        }
    }

    /**
     * Fills the JSON passed in, which addCGDetails supplies as the separate sharing object. SoM
     * parameters that are null make org.json drop their key; the two usage counts default to "0"
     * instead.
     */
    private void setTechCGSharingData(JSONObject customGroupJSON){
        try{
            customGroupJSON.put("TechCGShareEnabled",CustomGroupCoreUtil.isTechCGShareEnabled(null));
            customGroupJSON.put("AdminComputerCGShareEnabled",Boolean.parseBoolean(SyMUtil.getSyMParameter("isCompCGShareSettingsEnabled")));
            customGroupJSON.put("AdminUserCGShareEnabled",Boolean.parseBoolean(SyMUtil.getSyMParameter("isUserCGShareSettingsEnabled")));
            customGroupJSON.put("HighTechCGShareEnabled",CustomGroupCoreUtil.isHigherTechShareEnabled(null));
            customGroupJSON.put("SameScopeModifiedCount",SoMUtil.getSoMParameter("SameScopeModifiedCount"));
            customGroupJSON.put("HigherScopeModifiedCount",SoMUtil.getSoMParameter("HigherScopeModifiedCount"));
            customGroupJSON.put("LowerScopeModifiedCount",SoMUtil.getSoMParameter("LowerScopeModifiedCount"));
            customGroupJSON.put("LowerScopeDeletedCount",SoMUtil.getSoMParameter("LowerScopeDeletedCount"));
            
            // Config and SSP count                
            String configCount = SyMUtil.getSyMParameterFromDB("CgUsageInConfigCount");
            customGroupJSON.put("CgUsageInConfigCount", configCount == null ? "0" : configCount);
            String sspCount = SyMUtil.getSyMParameterFromDB("CgUsageInSSPCount");
            customGroupJSON.put("CgUsageInSSPCount", sspCount == null ? "0" : sspCount);
        } catch (Exception exp) {
            SyMLogger.error(logger, sourceClass, "setTechCGSharingData", "Exception in setTechCGSharingData ", exp);
        }
    }

    /**
     * Counts groups created by the given users, limited to editable groups and filtered on
     * DOMAIN_NETBIOS_NAME against MDM, and splits them by GROUP_CATEGORY 1 and 2; other categories
     * are skipped. For example, 3 category-1 groups with 2 in use plus 1 unused category-2 group
     * give staticCG 3, dynamicCG 1, totalCG 4, staticCGConfigCount 2 and totalCGConfigCount 2. On
     * an exception the map stays empty.
     */
    private Map<String, Integer> getCGCountAndDetailsMap(List<Long> usersIds){
        Map<String, Integer> cgAndCountDetailsMap = new HashMap<>();
        int staticCGCount = 0;
        int dynamicCGCount = 0;
        int staticCGConfigCount  = 0;
        int dynamicCGConfigCount  = 0;

        try{
            logger.log(Level.INFO, "Entered into getCGCountAndDetailsMap");
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomGroupExtn"));
            Join customGroupJoin = new Join("CustomGroupExtn", "CustomGroup", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, 2);
            Join resourceJoin = new Join("CustomGroup", "Resource", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, 2);
        
            selectQuery.addSelectColumn(Column.getColumn("CustomGroupExtn", "RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("CustomGroupExtn", "CREATED_BY"));
            selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "GROUP_CATEGORY"));
            selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "IS_EDITABLE"));
            selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));

            Criteria createdByCriteria = new Criteria(Column.getColumn("CustomGroupExtn", "CREATED_BY"), usersIds.toArray(), 8);
            Criteria isValidCG = new Criteria(new Column("CustomGroup", "IS_EDITABLE"), true, 0);
            Criteria mdmCriteria = new Criteria(new Column("Resource", "DOMAIN_NETBIOS_NAME"), "MDM", 1);

            selectQuery.addJoin(customGroupJoin);
            selectQuery.addJoin(resourceJoin);
            selectQuery.setCriteria(createdByCriteria.and(isValidCG).and(mdmCriteria));
            DataObject dataObject = DataAccess.get(selectQuery);
            if (dataObject != null && (!dataObject.isEmpty())) {
                
                // Rows are read from the CustomGroup table of the result, one per group.
                Iterator iterator = dataObject.getRows("CustomGroup");
                while (iterator.hasNext()) {
                    Row aaaLoginRow = (Row)iterator.next();
                    Long cgId =  (Long)aaaLoginRow.get("RESOURCE_ID");
                    // Each group costs one SYMClientUtil lookup, made before the category test, so
                    // groups of other categories still cost a lookup.
                    boolean isUsedInCollection = SYMClientUtil.isCustomGroupUsedCollection(cgId);
                    int groupCategory = (Integer)aaaLoginRow.get("GROUP_CATEGORY");
                    if(groupCategory == 1){
                        staticCGCount ++;
                        if(isUsedInCollection){
                            staticCGConfigCount ++;
                        }
                    }else if(groupCategory == 2){
                        dynamicCGCount ++;
                        if(isUsedInCollection){
                            dynamicCGConfigCount ++;
                        }
                    }

                }
                

            }
            cgAndCountDetailsMap.put("staticCG", staticCGCount);
            cgAndCountDetailsMap.put("dynamicCG", dynamicCGCount);
            cgAndCountDetailsMap.put("totalCG", staticCGCount + dynamicCGCount);

            cgAndCountDetailsMap.put("staticCGConfigCount", staticCGConfigCount);
            cgAndCountDetailsMap.put("dynamicCGConfigCount", dynamicCGConfigCount);
            cgAndCountDetailsMap.put("totalCGConfigCount", staticCGConfigCount + dynamicCGConfigCount);

            logger.log(Level.INFO, "Completed getCGCountAndDetailsMap");

        } catch (Exception exp) {
            SyMLogger.error(logger, sourceClass, "getCGCountAndDetailsMap", "Exception in getCGCountAndDetailsMap ", exp);
        }        
        return cgAndCountDetailsMap;
    }

    /**
     * Lists USER_ID values of logins whose DCLoginExtn SCOPE matches scopeId. UM_ROLE_NAME is
     * tested against the three listed role names with comparator 9. An exception returns whatever
     * IDs were gathered, normally none.
     */
    private List<Long> getUserForThisScope(Long scopeId){
        List<Long> userIds = new ArrayList<>();
        try{
            logger.log(Level.INFO, "Entered into getUserForThisScope");    
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DCLoginExtn"));
            Join aaaLoginJoin = new Join("DCLoginExtn", "AaaLogin", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, 2);
            Join usersRoleMappingJoin = new Join("AaaLogin", "UsersRoleMapping", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, 2);
            Join umRoleMappingJoin = new Join("UsersRoleMapping", "UMRole", new String[] {"UM_ROLE_ID"}, new String[] {"UM_ROLE_ID"}, 2);
            
            selectQuery.addJoin(aaaLoginJoin);
            selectQuery.addJoin(usersRoleMappingJoin);
            selectQuery.addJoin(umRoleMappingJoin);
            
            selectQuery.addSelectColumn(Column.getColumn("DCLoginExtn", "LOGIN_ID"));
            selectQuery.addSelectColumn(Column.getColumn("DCLoginExtn", "SCOPE"));
            selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
            selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
            selectQuery.addSelectColumn(Column.getColumn("UsersRoleMapping", "LOGIN_ID"));
            selectQuery.addSelectColumn(Column.getColumn("UsersRoleMapping", "UM_ROLE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("UMRole", "UM_ROLE_ID"));

            Criteria scopeCriteria = new Criteria(Column.getColumn("DCLoginExtn", "SCOPE"), scopeId, 0);

            List<String> adminRolesList =  Arrays.asList("Administrator","Customer Administrator","Summary Server Admin");

            Criteria exceptAdminUsersCriteria =  new Criteria(Column.getColumn("UMRole", "UM_ROLE_NAME"), adminRolesList.toArray(), 9);

            selectQuery.setCriteria(scopeCriteria.and(exceptAdminUsersCriteria));

            DataObject dataObject = DataAccess.get(selectQuery);
            if (dataObject != null && (!dataObject.isEmpty())) {
                
                // Reads AaaLogin rows, so the IDs are USER_ID values rather than LOGIN_ID values.
                Iterator iterator = dataObject.getRows("AaaLogin");
                while (iterator.hasNext()) {
                    Row aaaLoginRow = (Row)iterator.next();
                    userIds.add((Long)aaaLoginRow.get("USER_ID"));
                }                

            }
            logger.log(Level.INFO, "Completed getUserForThisScope");    
        } catch (Exception exp) {
            SyMLogger.error(logger, sourceClass, "getUserForThisScope", "Exception in getUserForThisScope ", exp);
        }

        return userIds;
    }

    /**
     * Counts distinct groups that have at least one MultiDomainCGMetaData row and whose
     * CustomGroupExtn CG_STATE matches the given status. It returns 0 on error, which cannot be
     * told apart from a real zero.
     */
    private int getCGCountByMetaDataStatus(int metaDataStatus) {
        int recordCount = 0;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomGroupExtn"));
            Join metaDataTableJoin = new Join("CustomGroupExtn", "MultiDomainCGMetaData", new String[]{"RESOURCE_ID"},
                    new String[]{"GROUP_RESOURCE_ID"}, 2);
            selectQuery.addJoin(metaDataTableJoin);
            selectQuery.addSelectColumn(Column.getColumn("CustomGroupExtn", "RESOURCE_ID").distinct().count());
            selectQuery.setCriteria(new Criteria(Column.getColumn("CustomGroupExtn", "CG_STATE"), metaDataStatus, 0));
            recordCount = DBUtil.getRecordCount(selectQuery);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getCGCountByMetaDataStatus ", e);
        }
        return recordCount;
    }

    /**
     * Buckets each given group by how many AD and workgroup domains its active metadata rows
     * reference. Any AD plus any workgroup is mixed; exactly one AD and no workgroup is
     * SingleADAlone; exactly one workgroup is SingleWGAlone; more than one AD is ADAlone; more
     * than one workgroup is WGAlone. Groups with no matching rows, such as non-editable ones, land
     * in no bucket, and a failed query gives all zeros.
     */
    private Properties getDetailedPropertiesOfCG(Set cgIdSet) {
        Properties detailedCGData = new Properties();
        int multiAD = 0;
        int multiWG = 0;
        int singleAD = 0;
        int singleWG = 0;
        int multiCG = 0;
        final SelectQuery query = new SelectQueryImpl(Table.getTable("MultiDomainCGMetaData"));
        query.addSelectColumn(Column.getColumn("MultiDomainCGMetaData","MULTI_DOMAIN_CG_META_DATA_ID"));
        query.addSelectColumn(Column.getColumn("MultiDomainCGMetaData","GROUP_RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("MultiDomainCGMetaData","DOMAIN_NETBIOS_ID"));
        query.addSelectColumn(Column.getColumn("ManagedDomain","RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("ManagedDomain","IS_AD_DOMAIN"));
        final Join managedDomainJoin = new Join("MultiDomainCGMetaData", "ManagedDomain", new String[] { "DOMAIN_NETBIOS_ID" }, new String[] { "RESOURCE_ID" }, 2);
        final Join customGroupJoin = new Join("MultiDomainCGMetaData", "CustomGroup", new String[] { "GROUP_RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2);
        Criteria editableCGCriteria = new Criteria(Column.getColumn("CustomGroup", "IS_EDITABLE"), (Object)true,0);
        // CG_ACTIVE is inherited through the MEDCTracker interface this class implements.
        Criteria cgStatusCriteria = new Criteria(Column.getColumn("MultiDomainCGMetaData", "CG_STATUS"), CG_ACTIVE,0);
        Criteria cglistCriteria = new Criteria(Column.getColumn("MultiDomainCGMetaData", "GROUP_RESOURCE_ID"), cgIdSet.toArray(),8);
        query.addJoin(managedDomainJoin);
        query.addJoin(customGroupJoin);
        query.setCriteria(editableCGCriteria.and(cgStatusCriteria).and(cglistCriteria));
        try{
            DataObject cgData = DataAccess.get(query);
            // One query fetches rows for all groups; each group's rows and their ManagedDomain row
            // are then picked out of that DataObject in memory.
            for(Object cgId : cgIdSet){
                Criteria cgIdCriteria = new Criteria(Column.getColumn("MultiDomainCGMetaData","GROUP_RESOURCE_ID"),(Long) cgId,0);
                Iterator cgIterator = cgData.getRows("MultiDomainCGMetaData",cgIdCriteria);
                int adSize = 0;
                int wgSize = 0;
                while(cgIterator.hasNext()){
                    Row cgRow = (Row) cgIterator.next();
                    Long domainId = (Long) cgRow.get("DOMAIN_NETBIOS_ID");
                    Row managedDomainRow = cgData.getRow("ManagedDomain", new Criteria(Column.getColumn("ManagedDomain", "RESOURCE_ID"), domainId,0));
                    Boolean isAD = (Boolean) managedDomainRow.get("IS_AD_DOMAIN");
                    if(isAD){
                        adSize++;
                    }
                    else{
                        wgSize++;
                    }
                }
                // The tests run in this order, so a group with one AD and one workgroup domain is
                // mixed, not single. AD 1, WG 0 gives SingleADAlone; AD 3, WG 0 gives ADAlone.
                if(adSize > 0 && wgSize > 0){
                    multiCG ++;
                }   
                else if(adSize == 1){
                    singleAD++;
                }
                else if(wgSize == 1){
                    singleWG++;
                }
                else if(adSize > 1){
                    multiAD++;
                }
                else if(wgSize > 1){
                    multiWG++;
                }
            }
        }
        catch(Exception e){
           logger.log(Level.SEVERE,"Error while getting detailed property of CG"+cgIdSet,e);
        }
        // ADAloneCGCount and WGAloneCGCount carry the counts of groups with more than one domain
        // of a single type.
        detailedCGData.setProperty("MixedDomainCGCount",multiCG+"");
        detailedCGData.setProperty("ADAloneCGCount",multiAD+"");
        detailedCGData.setProperty("WGAloneCGCount",multiWG+"");
        detailedCGData.setProperty("SingleADAloneCGCount",singleAD+"");
        detailedCGData.setProperty("SingleWGAloneCGCount",singleWG+"");
        return detailedCGData;
    }

     /**
     * Used to list CG IDs which are used by the applied Collection.
     */
    private List<Set> getSSPCGList(final int resType) {
        // Returns [collection IDs, group IDs] in that order, which addCGDetails indexes by
        // position. The query keeps collections matching resType on COLLECTION_TYPE, with
        // COLLECTION_STATE 0 and filters of FILTER_TYPE 11, and reads the group IDs from
        // FilterToCustomGroupRel.
        final List<Set> sspCg = new ArrayList<Set>();
        try {
            final HashSet<Long> customGroupIDs = new HashSet<Long>();
            final HashSet<Long> collectionIDs = new HashSet<Long>();
            final SelectQuery query = (SelectQuery)new SelectQueryImpl(Table.getTable("Collection"));
            query.addSelectColumn(new Column("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"));
            query.addSelectColumn(new Column("Collection", "COLLECTION_ID"));
            query.addJoin(new Join("Collection", "FilterToCollection", new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, 2));
            query.addJoin(new Join("FilterToCollection", "Filter", new String[] { "FILTER_ID" }, new String[] { "FILTER_ID" }, 2));
            query.addJoin(new Join("Filter", "FilterToCustomGroupRel", new String[] { "FILTER_ID" }, new String[] { "FILTER_ID" }, 2));
            final Criteria cgCriteria = new Criteria(Column.getColumn("Filter", "FILTER_TYPE"), (Object)11, 0);
            final Criteria resourceType = new Criteria(Column.getColumn("Collection", "COLLECTION_TYPE"), (Object)resType, 0);
            final Criteria collectionStateCriteria = new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"), (Object)0, 0);
            query.setCriteria(cgCriteria.and(resourceType).and(collectionStateCriteria));
           
            DataSet ds = null;
            Connection conn=null;
            final RelationalAPI relAPI = RelationalAPI.getInstance();
             try {
                conn=relAPI.getConnection();
                ds = relAPI.executeQuery(query,conn);
                if (ds != null) {
                    while (ds.next()) {
                        // getValue(1) and getValue(2) follow the order of addSelectColumn: group
                        // ID first, collection ID second. A null value becomes the text null and
                        // Long.valueOf throws, ending the loop; the sets filled so far are still
                        // returned.
                        final Long cgID = Long.valueOf(String.valueOf(ds.getValue(1)));
                        final Long colID = Long.valueOf(String.valueOf(ds.getValue(2)));
                        customGroupIDs.add(cgID);
                        collectionIDs.add(colID);
                    }
                }
            }
            catch (final Exception ex) {
                
                logger.log(Level.SEVERE, "Exception in getSSPCGList", ex);
            }
            finally {
                closeConnection(ds,conn);
            }
            // The sets are added even after an inner failure; the list stays empty only if
            // something before this point throws.
            sspCg.add(collectionIDs);
            sspCg.add(customGroupIDs);
        }
        catch (final Exception e) {
            logger.log(Level.SEVERE, "Exception in getSSPCGList ", e);
        }
        return sspCg;
    }

    /**
     * Used to list CG IDs which are used by the applied configurations.
     */
    private List<Set> getConfigCGList(final int resType) {
        // Same shape as getSSPCGList, but the group IDs come from FilterComponentValue.ID of
        // filter components with FILTER_CLASS_ID 16, so each such value is read as a group ID.
        final List<Set> configCg = new ArrayList<Set>();
        try {
            final HashSet<Long> customGroupIDs = new HashSet<Long>();
            final HashSet<Long> collectionIDs = new HashSet<Long>();
            final SelectQuery query = (SelectQuery)new SelectQueryImpl(Table.getTable("Collection"));
            query.addSelectColumn(new Column("FilterComponentValue", "ID"));
            query.addSelectColumn(new Column("Collection", "COLLECTION_ID"));
            query.addJoin(new Join("Collection", "FilterToCollection", new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, 2));
            query.addJoin(new Join("FilterToCollection", "Filter", new String[] { "FILTER_ID" }, new String[] { "FILTER_ID" }, 2));
            query.addJoin(new Join("Filter", "FilterExpression", new String[] { "FILTER_ID" }, new String[] { "FILTER_ID" }, 2));
            query.addJoin(new Join("FilterExpression", "FilterComponentExpr", new String[] { "FILTER_EXPRESSION_ID" }, new String[] { "FILTER_EXPRESSION_ID" }, 2));
            query.addJoin(new Join("FilterComponentExpr", "FilterComponentValue", new String[] { "FILTER_COMP_EXPR_ID" }, new String[] { "FILTER_COMP_EXPR_ID" }, 2));
            final Criteria cgCriteria = new Criteria(Column.getColumn("FilterComponentExpr", "FILTER_CLASS_ID"), (Object)16, 0);
            final Criteria resourceType = new Criteria(Column.getColumn("Collection", "COLLECTION_TYPE"), (Object)resType, 0);
            final Criteria collectionStateCriteria = new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"), (Object)0, 0);
            query.setCriteria(cgCriteria.and(resourceType).and(collectionStateCriteria));
            DataSet ds = null;
            Connection conn=null;
            final RelationalAPI relAPI = RelationalAPI.getInstance();
             try {
                 conn=relAPI.getConnection();
                ds = relAPI.executeQuery(query,conn);
                if (ds != null) {
                    while (ds.next()) {
                        final Long cgID = Long.valueOf(String.valueOf(ds.getValue(1)));
                        final Long colID = Long.valueOf(String.valueOf(ds.getValue(2)));
                        customGroupIDs.add(cgID);
                        collectionIDs.add(colID);
                    }
                }
                
            }
            catch (final Exception ex) {
                logger.log(Level.SEVERE, "Exception in getConfigCGList", ex);
            }
            finally {
                closeConnection(ds,conn);
            }
            configCg.add(collectionIDs);
            configCg.add(customGroupIDs);
        }
        catch (final Exception e) {
            logger.log(Level.SEVERE, "Exception in getConfigCGList ", e);
        }
        return configCg;
    }

    /**
      * This method consolidate Multi-Domain custom group which contains one domain type alone(AD or WG)
      * @param isADDomain to check domain type of the domain (AD or WG)
      * @param constrains additional criteria, applied when not null
      * @return int count of the CG (contains one domain type alone(AD or WG) ), -1 on error
    */
    
    private int getADDomainAloneOrWGALoneCGCount(boolean isADDomain,Criteria constrains) {
        // Counts distinct active groups, narrowed by the caller's constraint, whose
        // GROUP_RESOURCE_ID is tested with comparator 9 against the subquery's list of groups that
        // have a domain of the opposite type.
        try {
            logger.log(Level.INFO, "Entered into getADDomainAloneOrWGALoneCGCount");
            final DerivedColumn isADDomainDerivedColumn = getADOrWGDomainSubQuery(isADDomain);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MultiDomainCGMetaData"));
            selectQuery.addJoin(new Join("MultiDomainCGMetaData", "CustomGroup", new String[] { "GROUP_RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
            selectQuery.addSelectColumn(Column.getColumn("MultiDomainCGMetaData", "GROUP_RESOURCE_ID").distinct().count());
            final Criteria cgStatusCriteria = new Criteria(Column.getColumn("MultiDomainCGMetaData","CG_STATUS"),CG_ACTIVE, 0);
            final Criteria isADDomainSubQueryCriteria = new Criteria(Column.getColumn("MultiDomainCGMetaData","GROUP_RESOURCE_ID"),(Object)isADDomainDerivedColumn,9);
            Criteria finalCriteria = cgStatusCriteria.and(isADDomainSubQueryCriteria);
            // A null constraint leaves only the status and subquery conditions.
            if(constrains != null){
                finalCriteria = finalCriteria.and(constrains);
            }
            selectQuery.setCriteria(finalCriteria);
            logger.log(Level.INFO, "Completed getADDomainAloneOrWGALoneCGCount");
            return DBUtil.getRecordCount(selectQuery);
        }
        catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getADDomainAloneOrWGALoneCGCount ", e);
            // -1 is returned on any failure, and addCGDetails stores it as is.
            return -1;
        }
    }

    /**
    * This method is used to create sub query to fetch custom which has one domain type alone(AD or WG)
    * @param isADDomain to check domain type of the domain (AD or WG)
    * @return DerivedColumn which is sub query of the MultiDomainCGMetaData to fetch custom which has one domain type alone(AD or WG)
    */
   
    private DerivedColumn getADOrWGDomainSubQuery(boolean isADDomain){
        // The flag is inverted. isADDomain true selects editable groups linked to domains whose
        // IS_AD_DOMAIN is false; false selects those linked to AD domains.
        final SelectQuery subSQ = new SelectQueryImpl(Table.getTable("MultiDomainCGMetaData"));
        subSQ.addSelectColumn(Column.getColumn("MultiDomainCGMetaData", "GROUP_RESOURCE_ID"));
        final Join managedDomainJoin = new Join("MultiDomainCGMetaData", "ManagedDomain", new String[] { "DOMAIN_NETBIOS_ID" }, new String[] { "RESOURCE_ID" }, 2);
        final Join customGroupJoin = new Join("MultiDomainCGMetaData", "CustomGroup", new String[] { "GROUP_RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2);
        Criteria editableCGCriteria = new Criteria(Column.getColumn("CustomGroup", "IS_EDITABLE"), (Object)true,0);
        Criteria isADDomainCriteria = new Criteria(Column.getColumn("ManagedDomain", "IS_AD_DOMAIN"), (Object)!isADDomain,0);
        subSQ.addJoin(managedDomainJoin);
        subSQ.addJoin(customGroupJoin);
        subSQ.setCriteria(editableCGCriteria.and(isADDomainCriteria));
        return new DerivedColumn("GROUP_RESOURCE_ID", subSQ);
    }

    /**
    * get Multi Domain Custom Group details information for the given group type.
    * adds below keys
    *     MultiDomainCGCount,
    *     MaxDomainCountInSingleCG,
    * @return details of multiple domain CG.
    */
    private Properties getMultiDomainCGDetails(int resourceType){
        // Counts active groups of the given CG_GROUP_TYPE that span more than one domain, and
        // records the largest domain count. Groups with 4, 2 and 2 domains give MultiDomainCGCount
        // 3 and MaxDomainCountInSingleCG 4; no such groups give 0 and 0.
        final Properties resultData = new Properties();
        final RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        try{
            logger.log(Level.INFO, "Entered into getMultiDomainCGDetails");
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MultiDomainCGMetaData"));
            selectQuery.addSelectColumn(Column.getColumn("MultiDomainCGMetaData", "GROUP_RESOURCE_ID"));
            final Column domainIdCount = Column.getColumn("MultiDomainCGMetaData", "DOMAIN_NETBIOS_ID").count();
            domainIdCount.setColumnAlias("DOMAIN_ID_COUNT");
            selectQuery.addSelectColumn(domainIdCount);
            final Criteria cgStatusCriteria = new Criteria(Column.getColumn("MultiDomainCGMetaData", "CG_STATUS"), CG_ACTIVE,0);
            final Criteria cgResourceType = new Criteria(Column.getColumn("MultiDomainCGMetaData", "CG_GROUP_TYPE"), (Object)resourceType,0);
            selectQuery.setCriteria(cgStatusCriteria.and(cgResourceType));

            List < Column > groupByColumnList = new ArrayList();
            groupByColumnList.add(Column.getColumn("MultiDomainCGMetaData", "GROUP_RESOURCE_ID"));
            final Criteria havingCriteria = new Criteria(domainIdCount, 1, 5); //GREATER_THAN
            selectQuery.setGroupByClause(new GroupByClause(groupByColumnList,havingCriteria));
            // The first row's count is taken as the maximum, which relies on this sort putting the
            // largest count first.
            selectQuery.addSortColumn(new SortColumn(domainIdCount, false));
            
            conn=relapi.getConnection();
            ds = relapi.executeQuery(selectQuery,conn);
            // nullCheck lets only the first row set max, while every row adds to size.
            boolean nullCheck = true;
            int size = 0;
            int max = 0;
            while (ds.next()) {
                if(nullCheck){
                    // The cast needs the count to come back as an Integer. Another numeric type
                    // throws, and the catch returns the empty Properties, so the caller falls back
                    // to "0".
                    max = (int) ds.getValue(2);
                    nullCheck = false;
                }
                size++;
            }
            resultData.put("MultiDomainCGCount", size+"");
            resultData.put("MaxDomainCountInSingleCG", max+"");
            logger.log(Level.INFO, "Completed getMultiDomainCGDetails");
        }catch(Exception e){
            logger.log(Level.SEVERE, "Exception in getMultiDomainCGDetails",e);
            // finally still closes the dataset and connection after this return.
            return resultData;
        }
        finally {
            closeConnection(ds,conn);
        }
        return resultData;
    } 

    /**
     * Closing the dataset and connection
     */
    private void closeConnection(DataSet ds, Connection conn) {
        // Closes the dataset before the connection, each in its own try, so a failure closing one
        // does not stop the other; null arguments are skipped.
        try {
            if (ds != null) {
                try {
                    ds.close();
                }
                catch (SQLException ex) {
                    logger.log(Level.WARNING, "Exception while closing DataSet  ", ex);
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                }
                catch (SQLException ex) {
                    logger.log(Level.WARNING, "Exception while closing Connection  ", ex);
                }
            }
        }
        catch (Exception e) {
            logger.log(Level.WARNING, "Exception in closeConnection....", e);
        }
    }  

    /**
     * Counts editable groups whose Resource DOMAIN_NETBIOS_NAME is not MDM and that meet the
     * caller's criterion. The join to Resource is needed because the domain name lives there.
     * Exceptions propagate to addCGDetails.
     */
    private int getCountOfCGWithCriteria(Criteria cri) throws Exception{
        Criteria isValidCG=new Criteria(new Column("CustomGroup","IS_EDITABLE"),true,QueryConstants.EQUAL);
        SelectQuery customGroupQuery=new SelectQueryImpl(Table.getTable("CustomGroup"));
        customGroupQuery.addSelectColumn(Column.getColumn("CustomGroup","RESOURCE_ID").count());
        customGroupQuery.setCriteria(isValidCG.and(new Criteria(new Column("Resource","DOMAIN_NETBIOS_NAME"),"MDM",QueryConstants.NOT_EQUAL)).and(cri));
        customGroupQuery.addJoin(new Join("CustomGroup","Resource",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
        Integer cgCount=DBUtil.getRecordCount(customGroupQuery);
        return cgCount;
    }

    /**
     * Highest number of filter expressions used by a single dynamic custom group.
     */
    private Integer getDynamicCGMaxCriteria() {
        // Counts FilterExpression rows per FILTER_ID, for filters that appear in
        // CustomGroupFilterRel, and returns the largest. Counts 2, 5, 3 give 5; no rows or a
        // failure give 0, since the list stays empty.
        List<Integer> countList=new ArrayList<>();
        DataSet ds = null;
        Connection conn= null;
        try{
            RelationalAPI relAPI = RelationalAPI.getInstance();
            final SelectQuery sq = new SelectQueryImpl( new Table("FilterExpression"));
                sq.addSelectColumn(new Column("FilterExpression", "FILTER_EXPRESSION_ID").count());
                sq.addJoin(new Join("FilterExpression","Filter",new String[]{"FILTER_ID"},new String[] {"FILTER_ID"},Join.INNER_JOIN));
                sq.addJoin(new Join("FilterExpression","CustomGroupFilterRel", new String[]{"FILTER_ID"},new String[]{"FILTER_ID"}, Join.INNER_JOIN));
                List gbcList = new ArrayList();
                gbcList.add(new Column("Filter", "FILTER_ID"));
                GroupByClause gbc = new GroupByClause(gbcList);
                sq.setGroupByClause(gbc);
                    conn=relAPI.getConnection();
                    ds = relAPI.executeQuery(sq,conn);
                    if(ds != null) {
                        while(ds.next()) {
                          Integer count = (Integer) ds.getValue(1);
                          countList.add(count);
                        }
                    }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in getDynamicCGMaxCriteria", ex);
        } finally{
            try { conn.close();
                ds.close();
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception in closing the dataset", ex);
            }
        }
        // Collections.max needs a non-empty list, hence the size check.
        if(countList.size()>0){
            return Collections.max(countList);
        }
        return 0;
    }

    /**
     * Counts distinct groups whose linked filters have a component with FILTER_CLASS_ID 23;
     * distinct() makes a group with several such components count once.
     */
    private Integer getDynamicCGCountWithSWName() throws Exception{
        SelectQuery query= new SelectQueryImpl(new Table("CustomGroupFilterRel"));
        query.addSelectColumn(new Column("CustomGroupFilterRel", "GROUP_RESOURCE_ID").distinct().count());
        query.addJoin(new Join("CustomGroupFilterRel", "Filter",new String[]{"FILTER_ID"},new String[]{"FILTER_ID"},Join.INNER_JOIN));
        query.addJoin(new Join("Filter", "FilterExpression",new String[]{"FILTER_ID"},new String[]{"FILTER_ID"},Join.INNER_JOIN));
        query.addJoin(new Join("FilterExpression", "FilterComponentExpr",new String[]{"FILTER_EXPRESSION_ID"}, new String[]{"FILTER_EXPRESSION_ID"}, Join.INNER_JOIN));

        query.setCriteria(new Criteria(new Column("FilterComponentExpr", "FILTER_CLASS_ID"),23,QueryConstants.EQUAL));
       
        int count = DBUtil.getRecordCount(query);
        return count;

    }

    /**
     * Same joins as getDynamicCGCountWithSWName, with the component criterion supplied by the
     * caller; addCGDetails passes FILTER_CLASS_ID 28 and 27.
     */
    private Integer getDynamicCGCount(Criteria criteria) throws Exception {
        SelectQuery query= new SelectQueryImpl(new Table("CustomGroupFilterRel"));
        query.addSelectColumn(new Column("CustomGroupFilterRel", "GROUP_RESOURCE_ID").distinct().count());
        query.addJoin(new Join("CustomGroupFilterRel", "Filter",new String[]{"FILTER_ID"},new String[]{"FILTER_ID"},Join.INNER_JOIN));
        query.addJoin(new Join("Filter", "FilterExpression",new String[]{"FILTER_ID"},new String[]{"FILTER_ID"},Join.INNER_JOIN));
        query.addJoin(new Join("FilterExpression", "FilterComponentExpr",new String[]{"FILTER_EXPRESSION_ID"}, new String[]{"FILTER_EXPRESSION_ID"}, Join.INNER_JOIN));
       
        query.setCriteria(criteria);

        int count = DBUtil.getRecordCount(query);
        return count;

    }

    /**
     * Writes ActionLogViewer_Details with ActionLogClickUsageCount, defaulting to "0". The key is
     * stored outside the try, so a failure still writes it, as {}.
     */
    private void addActionLogViewerDetails(){
        JSONObject actionLogJSON = new JSONObject();
        try{
            String actionLogMEParam = METrackerUtil.getMETrackParams("ActionLogClickUsageCount").getProperty("ActionLogClickUsageCount");
            actionLogJSON.put("ActionLogClickUsageCount", (actionLogMEParam == null)?"0":actionLogMEParam);
        }
        catch(Exception ex){
            logger.log(Level.SEVERE,"Exception in adding the Action log viewer details",ex);
        }
        generalSettingsTrackerProperties.setProperty("ActionLogViewer_Details",String.valueOf(actionLogJSON));
    }

    /**
     * Counts distinct group IDs from two sources. One is the RESOURCE_GUID parameter values of
     * collection filter components with FILTER_CLASS_ID 16 or 25; the other is GROUP_RESOURCE_ID
     * from every row of five link tables. The HashSet counts a group once however many places use
     * it: a group in both a collection and DeclinedPatches adds 1.
     */
    private int getCGUsedInAnyModules()
    {
        HashSet<Long> customGroupIDs = new HashSet<>();
        SelectQuery query = new SelectQueryImpl(Table.getTable("Collection"));
        query.addSelectColumn(new Column("FilterComponentParams", "FC_PARAM_VALUE").distinct());
        query.addJoin(new Join("Collection", "FilterToCollection", new String[]
        {
            "COLLECTION_ID"
        }, new String[]
        {
            "COLLECTION_ID"
        }, 2));
        query.addJoin(new Join("FilterToCollection", "Filter", new String[]
        {
            "FILTER_ID"
        }, new String[]
        {
            "FILTER_ID"
        }, 2));
        query.addJoin(new Join("Filter", "FilterExpression", new String[]
        {
            "FILTER_ID"
        }, new String[]
        {
            "FILTER_ID"
        }, 2));
        query.addJoin(new Join("FilterExpression", "FilterComponentExpr", new String[]
        {
            "FILTER_EXPRESSION_ID"
        }, new String[]
        {
            "FILTER_EXPRESSION_ID"
        }, 2));
        query.addJoin(new Join("FilterComponentExpr", "FilterComponentParams", new String[]
        {
            "FILTER_COMP_EXPR_ID"
        }, new String[]
        {
            "FILTER_COMP_EXPR_ID"
        }, 2));
        Criteria c1 = new Criteria(Column.getColumn("FilterComponentExpr", "FILTER_CLASS_ID"), (Object) 16, 0);
        Criteria c2 = new Criteria(Column.getColumn("FilterComponentParams", "FC_PARAM_NAME"), (Object) "RESOURCE_GUID", 0);
        Criteria c3 = new Criteria(Column.getColumn("FilterComponentExpr", "FILTER_CLASS_ID"), (Object) 25, 0);
        // The chain builds (class 16 or class 25) and RESOURCE_GUID, so the parameter-name test
        // applies to both classes.
        query.setCriteria(c1.or(c3).and(c2));
        DataSet ds = null;
        Connection conn = null;
        RelationalAPI relAPI = RelationalAPI.getInstance();
        try
        {
            conn = relAPI.getConnection();
            ds = relAPI.executeQuery(query, conn);
            if (ds != null)
            {
                while (ds.next())
                {
                    // FC_PARAM_VALUE is parsed as a Long group ID; a non-numeric value throws and
                    // ends this phase with the IDs gathered so far.
                    Long cgID = Long.valueOf(String.valueOf(ds.getValue(1)));
                    customGroupIDs.add(cgID);
                }
            }
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "Exception in getCGUsedModules", ex);
        }
        finally
        {
            try
            {
                conn.close();
                ds.close();
            }
            catch (Exception ex)
            {
                logger.log(Level.SEVERE, "Exception in closing the dataset", ex);
            }
        }
        // Runs even if the collection phase failed. Each table is read in full with a null
        // criterion, and its GROUP_RESOURCE_ID values are added.
        try
        {
            customGroupIDs.addAll(DBUtil.getColumnValuesAsList(DataAccess.get("DeclinedPatches", (Criteria) null).getRows("DeclinedPatches"), "GROUP_RESOURCE_ID"));
            customGroupIDs.addAll(DBUtil.getColumnValuesAsList(DataAccess.get("DeclinedPatchGroups", (Criteria) null).getRows("DeclinedPatchGroups"), "GROUP_RESOURCE_ID"));
            customGroupIDs.addAll(DBUtil.getColumnValuesAsList(DataAccess.get("DCDeclinedApplications", (Criteria) null).getRows("DCDeclinedApplications"), "GROUP_RESOURCE_ID"));
            customGroupIDs.addAll(DBUtil.getColumnValuesAsList(DataAccess.get("TaskToCustomGroupRel", (Criteria) null).getRows("TaskToCustomGroupRel"), "GROUP_RESOURCE_ID"));
            customGroupIDs.addAll(DBUtil.getColumnValuesAsList(DataAccess.get("FilterToCustomGroupRel", (Criteria) null).getRows("FilterToCustomGroupRel"), "GROUP_RESOURCE_ID"));
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "Exception in getCGUsedModules", ex);
        }
        return customGroupIDs.size();
    }

    /**
     * Counts saved filters per view and stores them under ViewBasedDCViewFilterCount, keyed by a
     * normalized view name. The key is written only when the query loop completes; rows with a
     * null view name are skipped.
     */
    private void addSavedDCViewFilterCount()
    {
        JSONObject dcViewFilterJSON = new JSONObject();
        RelationalAPI relApi = null;
        Connection conn = null;
        DataSet ds = null;
        try
        {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DCViewFilterMapping"));
            selectQuery.addJoin(new Join("DCViewFilterMapping", "ViewParams", new String[]
            {
                "VIEW_ID"
            }, new String[]
            {
                "VIEW_ID"
            }, 2));
            selectQuery.addSelectColumn(new Column("ViewParams", "VIEW_NAME"));
            selectQuery.addSelectColumn(new Column("DCViewFilterMapping", "FILTER_ID").count());
            Column groupByCol = Column.getColumn("ViewParams", "VIEW_NAME");
            List list = new ArrayList();
            list.add(groupByCol);
            GroupByClause groupBy = new GroupByClause(list);
            selectQuery.setGroupByClause(groupBy);
            relApi = RelationalAPI.getInstance();
            conn = relApi.getConnection();
            ds = relApi.executeQuery(selectQuery, conn);
            while (ds.next())
            {
                String viewName = (String) ds.getValue(1);
                Integer count = (Integer) ds.getValue(2);
                if (viewName != null)
                {
                    // Normalizing lowercases, turns runs of whitespace, single quotes or double
                    // quotes into underscores, then collapses repeated underscores: All  'Open'
                    // Tasks becomes all_'open'_tasks, then all__open__tasks, then all_open_tasks.
                    viewName = viewName.toLowerCase();
                    viewName = viewName.replaceAll("\\s+", "_");
                    viewName = viewName.replaceAll("'+", "_");
                    viewName = viewName.replaceAll("\"+", "_");
                    viewName = viewName.replaceAll("_+", "_");
                    dcViewFilterJSON.put(viewName, (Object) count);
                }
            }
            generalSettingsTrackerProperties.setProperty("ViewBasedDCViewFilterCount", dcViewFilterJSON.toString());
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception while Fetching SavedDCViewFilterCountInSoM", e);
        }
        finally
        {
            try
            {
                if (ds != null)
                {
                    ds.close();
                }
                if (conn != null)
                {
                    conn.close();
                }
            }
            catch (Exception e)
            {
                logger.log(Level.SEVERE, "Exception while Fetching SavedDCViewFilterCountInSoM", e);
            }
        }
    }

    /**
     * Writes SPW_Setting from the isSpiceworksEnabled and spiceworksEnabledTime parameters, the
     * SPW_ACCESS_COUNT METrack param and a row count of DCSpiceworksUserMapping. The key is stored
     * after the finally block, so it is written with whatever was gathered before any failure.
     */
    private void addDCSpiceSettings()
    {
        String sourceMethod = "addDCSpiceSettings";
        logger.log(Level.SEVERE, "SPICE SETTING ME TRACKING");
        Properties spiceworksProperties = new Properties();
        String spiceworksEnabledValue = "-";
        String spiceworksEnabled = "";
        String dataCount = "-";
        RelationalAPI relationalAPI = null;
        String spiceworksEnabledTime = "";
        Connection conn = null;
        DataSet ds = null;
        Criteria criteria = null;
        try
        {
            spiceworksEnabled = SyMUtil.getSyMParameter("isSpiceworksEnabled");
            // The values "enabled" and "disbled" map to Y and N; anything else, including null,
            // leaves "-".
            if (spiceworksEnabled != null && !spiceworksEnabled.isEmpty() && spiceworksEnabled.equals("enabled"))
            {
                spiceworksEnabledValue = "Y";
            }
            else if (spiceworksEnabled != null && !spiceworksEnabled.isEmpty() && spiceworksEnabled.equals("disbled"))
            {
                spiceworksEnabledValue = "N";
            }
            logger.log(Level.SEVERE, "SPICE STATUS:" + spiceworksEnabledValue);
            spiceworksProperties.setProperty("SPWEnabled", spiceworksEnabledValue);

            // The variable is reused for the enabled time and reset first, so a missing time gives
            // an empty string.
            spiceworksEnabledValue = "";
            spiceworksEnabledTime = SyMUtil.getSyMParameter("spiceworksEnabledTime");
            if (spiceworksEnabledTime != null && !spiceworksEnabledTime.isEmpty())
            {
                spiceworksEnabledValue = spiceworksEnabledTime;
            }
            logger.log(Level.SEVERE, "SPICE ENABLED TIME:" + spiceworksEnabledValue);
            spiceworksProperties.setProperty("SPWEnabledTime", spiceworksEnabledValue);

            Properties spiceworksAccessCount = METrackerUtil.getMETrackParams("SPW_ACCESS_COUNT");
            String accessCount = String.valueOf(0);
            // An empty param set reports "0".
            if (!spiceworksAccessCount.isEmpty())
            {
                accessCount = spiceworksAccessCount.getProperty("SPW_ACCESS_COUNT");
            }
            logger.log(Level.SEVERE, "SPICE ACCESS COUNT:" + accessCount);
            spiceworksProperties.setProperty("SPWAccessCount", accessCount);

            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("DCSpiceworksUserMapping"));
            Column userCount = new Column("DCSpiceworksUserMapping", "LOGIN_ID").count();
            query.addSelectColumn(userCount);
            query.setCriteria(criteria);

            relationalAPI = RelationalAPI.getInstance();
            conn = relationalAPI.getConnection();

            ds = relationalAPI.executeQuery(query, conn);
            while (ds.next())
            {
                Object value = ds.getValue(1);
                if (value != null)
                {
                    dataCount = value.toString();
                }
            }
            logger.log(Level.SEVERE, "SPICE COUNT:" + dataCount);
            spiceworksProperties.setProperty("SPWUserCount", dataCount);
        }
        catch (Exception e)
        {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error: ", e);
        }
        finally
        {
            try
            {
                if (ds != null)
                {
                    ds.close();
                }
                if (!conn.isClosed())
                {
                    conn.close();
                }
            }
            catch (Exception e)
            {
                SyMLogger.error(logger, sourceClass, "sourceMethod", "Exception when closing streams : ", e);
            }
        }
        JSONObject spiceworksJSONobj = new JSONObject();
        spiceworksJSONobj = METrackerUtil.createJSONObject(spiceworksProperties);
        generalSettingsTrackerProperties.setProperty("SPW_Setting", spiceworksJSONobj.toString());
    }

    /**
     * Writes SPW_Plugin_Setting from plugin parameters and METrack counters. Each counter follows
     * one pattern: an empty param set reports "0", otherwise the stored text is copied. The output
     * key drops the Count suffix for the lock, shutdown, restart, hibernate, RDS, chat and system
     * manager counters, but keeps the param name for the rest.
     */
    private void addDCSpicePluginSettings()
    {
        String sourceMethod = "addDCSpiceSettings";
        logger.log(Level.SEVERE, "SPICE PLUGIN SETTING ME TRACKING");
        Properties spiceworksPluginProperties = new Properties();
        String spiceworksPluginEnabled = "";
        try
        {
            // Only the exact value enabled gives Y; every other value, including null, gives N.
            String spiceworksPluginEnabledValue = "N";
            spiceworksPluginEnabled = SyMUtil.getSyMParameter("isSpiceworksPluginEnabled");
            if (spiceworksPluginEnabled != null && !spiceworksPluginEnabled.isEmpty() && spiceworksPluginEnabled.equals("enabled"))
            {
                spiceworksPluginEnabledValue = "Y";
            }
            spiceworksPluginProperties.setProperty("SPWPluginEnabled", spiceworksPluginEnabledValue);

            String spiceworksPluginTime = "";
            String spiceworksPluginEnabledTime = SyMUtil.getSyMParameter("SpiceworksPluginEnabledTime");
            if (spiceworksPluginEnabledTime != null && !spiceworksPluginEnabledTime.isEmpty())
            {
                spiceworksPluginTime = spiceworksPluginEnabledTime;
            }
            spiceworksPluginProperties.setProperty("SPWPluginEnabledTime", spiceworksPluginTime);

            // Reset so a missing last-used time is reported as empty rather than repeating the
            // enabled time.
            spiceworksPluginTime = "";
            String spiceworksPluginLastUsedTime = SyMUtil.getSyMParameter("SpiceworksPluginLastUsedTime");
            if (spiceworksPluginLastUsedTime != null && !spiceworksPluginLastUsedTime.isEmpty())
            {
                spiceworksPluginTime = spiceworksPluginLastUsedTime;
            }
            spiceworksPluginProperties.setProperty("SPWPluginLastUsedTime", spiceworksPluginTime);

            Properties spiceworksAccessCount = METrackerUtil.getMETrackParams("SPWPluginLockCount");
            String accessCount = String.valueOf(0);
            if (!spiceworksAccessCount.isEmpty())
            {
                accessCount = spiceworksAccessCount.getProperty("SPWPluginLockCount");
            }
            spiceworksPluginProperties.setProperty("SPWPluginLock", accessCount);

            spiceworksAccessCount = METrackerUtil.getMETrackParams("SPWPluginShutdownCount");
            accessCount = String.valueOf(0);
            if (!spiceworksAccessCount.isEmpty())
            {
                accessCount = spiceworksAccessCount.getProperty("SPWPluginShutdownCount");
            }
            spiceworksPluginProperties.setProperty("SPWPluginShutdown", accessCount);

            spiceworksAccessCount = METrackerUtil.getMETrackParams("SPWPluginRestartCount");
            accessCount = String.valueOf(0);
            if (!spiceworksAccessCount.isEmpty())
            {
                accessCount = spiceworksAccessCount.getProperty("SPWPluginRestartCount");
            }
            spiceworksPluginProperties.setProperty("SPWPluginRestart", accessCount);

            spiceworksAccessCount = METrackerUtil.getMETrackParams("SPWPluginHibernateCount");
            accessCount = String.valueOf(0);
            if (!spiceworksAccessCount.isEmpty())
            {
                accessCount = spiceworksAccessCount.getProperty("SPWPluginHibernateCount");
            }
            spiceworksPluginProperties.setProperty("SPWPluginHibernate", accessCount);

            spiceworksAccessCount = METrackerUtil.getMETrackParams("SPWPluginRDSCount");
            accessCount = String.valueOf(0);
            if (!spiceworksAccessCount.isEmpty())
            {
                accessCount = spiceworksAccessCount.getProperty("SPWPluginRDSCount");
            }
            spiceworksPluginProperties.setProperty("SPWPluginRDS", accessCount);

            spiceworksAccessCount = METrackerUtil.getMETrackParams("SPWPluginChatCount");
            accessCount = String.valueOf(0);
            if (!spiceworksAccessCount.isEmpty())
            {
                accessCount = spiceworksAccessCount.getProperty("SPWPluginChatCount");
            }
            spiceworksPluginProperties.setProperty("SPWPluginChat", accessCount);

            spiceworksAccessCount = METrackerUtil.getMETrackParams("SPWPluginSysManagerCount");
            accessCount = String.valueOf(0);
            if (!spiceworksAccessCount.isEmpty())
            {
                accessCount = spiceworksAccessCount.getProperty("SPWPluginSysManagerCount");
            }
            spiceworksPluginProperties.setProperty("SPWPluginSysManager", accessCount);

            spiceworksAccessCount = METrackerUtil.getMETrackParams("SPWSDInstallCount");
            accessCount = String.valueOf(0);
            if (!spiceworksAccessCount.isEmpty())
            {
                accessCount = spiceworksAccessCount.getProperty("SPWSDInstallCount");
            }
            spiceworksPluginProperties.setProperty("SPWSDInstallCount", accessCount);

            spiceworksAccessCount = METrackerUtil.getMETrackParams("SPWSDInstallModifyCount");
            accessCount = String.valueOf(0);
            if (!spiceworksAccessCount.isEmpty())
            {
                accessCount = spiceworksAccessCount.getProperty("SPWSDInstallModifyCount");
            }
            spiceworksPluginProperties.setProperty("SPWSDInstallModifyCount", accessCount);

            spiceworksAccessCount = METrackerUtil.getMETrackParams("SPWSDUninstallCount");
            accessCount = String.valueOf(0);
            if (!spiceworksAccessCount.isEmpty())
            {
                accessCount = spiceworksAccessCount.getProperty("SPWSDUninstallCount");
            }
            spiceworksPluginProperties.setProperty("SPWSDUninstallCount", accessCount);

            spiceworksAccessCount = METrackerUtil.getMETrackParams("SPWSDUninstallModifyCount");
            accessCount = String.valueOf(0);
            if (!spiceworksAccessCount.isEmpty())
            {
                accessCount = spiceworksAccessCount.getProperty("SPWSDUninstallModifyCount");
            }
            spiceworksPluginProperties.setProperty("SPWSDUninstallModifyCount", accessCount);

            spiceworksAccessCount = METrackerUtil.getMETrackParams("SPWPatchInstallCount");
            accessCount = String.valueOf(0);
            if (!spiceworksAccessCount.isEmpty())
            {
                accessCount = spiceworksAccessCount.getProperty("SPWPatchInstallCount");
            }
            spiceworksPluginProperties.setProperty("SPWPatchInstallCount", accessCount);

            spiceworksAccessCount = METrackerUtil.getMETrackParams("SPWPatchInstallModifyCount");
            accessCount = String.valueOf(0);
            if (!spiceworksAccessCount.isEmpty())
            {
                accessCount = spiceworksAccessCount.getProperty("SPWPatchInstallModifyCount");
            }
            spiceworksPluginProperties.setProperty("SPWPatchInstallModifyCount", accessCount);

            spiceworksAccessCount = METrackerUtil.getMETrackParams("SPWPatchUninstallCount");
            accessCount = String.valueOf(0);
            if (!spiceworksAccessCount.isEmpty())
            {
                accessCount = spiceworksAccessCount.getProperty("SPWPatchUninstallCount");
            }
            spiceworksPluginProperties.setProperty("SPWPatchUninstallCount", accessCount);

            spiceworksAccessCount = METrackerUtil.getMETrackParams("SPWPatchUninstallModifyCount");
            accessCount = String.valueOf(0);
            if (!spiceworksAccessCount.isEmpty())
            {
                accessCount = spiceworksAccessCount.getProperty("SPWPatchUninstallModifyCount");
            }
            spiceworksPluginProperties.setProperty("SPWPatchUninstallModifyCount", accessCount);

            spiceworksAccessCount = METrackerUtil.getMETrackParams("SPWLastUsedAction");
            accessCount = String.valueOf(0);
            if (!spiceworksAccessCount.isEmpty())
            {
                accessCount = spiceworksAccessCount.getProperty("SPWLastUsedAction");
            }
            spiceworksPluginProperties.setProperty("SPWLastUsedAction", accessCount);

            spiceworksAccessCount = METrackerUtil.getMETrackParams("SPWPluginInstallAgentCount");
            accessCount = String.valueOf(0);
            if (!spiceworksAccessCount.isEmpty())
            {
                accessCount = spiceworksAccessCount.getProperty("SPWPluginInstallAgentCount");
            }
            spiceworksPluginProperties.setProperty("SPWPluginInstallAgentCount", accessCount);

            spiceworksAccessCount = METrackerUtil.getMETrackParams("SPWPluginViewApdCount");
            accessCount = String.valueOf(0);
            if (!spiceworksAccessCount.isEmpty())
            {
                accessCount = spiceworksAccessCount.getProperty("SPWPluginViewApdCount");
            }
            spiceworksPluginProperties.setProperty("SPWPluginViewApdCount", accessCount);

            spiceworksAccessCount = METrackerUtil.getMETrackParams("SPWPluginWLanCount");
            accessCount = String.valueOf(0);
            if (!spiceworksAccessCount.isEmpty())
            {
                accessCount = spiceworksAccessCount.getProperty("SPWPluginWLanCount");
            }
            spiceworksPluginProperties.setProperty("SPWPluginWLanCount", accessCount);

            spiceworksAccessCount = METrackerUtil.getMETrackParams("SPWPluginPatchScanCount");
            accessCount = String.valueOf(0);
            if (!spiceworksAccessCount.isEmpty())
            {
                accessCount = spiceworksAccessCount.getProperty("SPWPluginPatchScanCount");
            }
            spiceworksPluginProperties.setProperty("SPWPluginPatchScanCount", accessCount);
        }
        catch (Exception e)
        {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error: ", e);
        }
        // Stored after the catch, so a failure mid-way still writes the entries gathered so far.
        JSONObject spiceworksPluginJSONobj = new JSONObject();
        spiceworksPluginJSONobj = METrackerUtil.createJSONObject(spiceworksPluginProperties);
        generalSettingsTrackerProperties.setProperty("SPW_Plugin_Setting", spiceworksPluginJSONobj.toString());
    }

    /**
     * Writes MailServer_Details from the first SmtpConfiguration row: the TLS and SMTPS flags,
     * whether a password is stored, and the auth type. The password is read only to test it for
     * null and is never written into the JSON.
     */
    private void addMailServerDetails() {
        JSONObject mailServerDetails = new JSONObject();
        final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SmtpConfiguration"));
        selectQuery.addSelectColumn(new Column("SmtpConfiguration", "IS_SMTPS_ENABLED"));
        selectQuery.addSelectColumn(new Column("SmtpConfiguration", "IS_TLS_ENABLED"));
        selectQuery.addSelectColumn(new Column("SmtpConfiguration", "PASSWORD"));
        selectQuery.addSelectColumn(new Column("SmtpConfiguration", "SERVERNAME"));
        selectQuery.addSelectColumn(new Column("SmtpConfiguration", "AUTH_TYPE"));

        try {
            final DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            // No row means isMailServerConfigured is false, with no other members.
            if (dataObject != null && !dataObject.isEmpty()) {
                mailServerDetails.put("isMailServerConfigured", true);
                Row mailServerRow = dataObject.getRow("SmtpConfiguration");

                String password = (String) mailServerRow.get("PASSWORD");
                int authType = (int) mailServerRow.getInt("AUTH_TYPE");
                mailServerDetails.put("isTLSEnabled", mailServerRow.get("IS_TLS_ENABLED"));
                mailServerDetails.put("isSMTPSEnabled", mailServerRow.get("IS_SMTPS_ENABLED"));
                mailServerDetails.put("isAuthEnabled", password == null ? false : true);
                // AUTH_TYPE 0 and 1 map to Basic and OAuth; any other value leaves authType out.
                if (authType == 0) {
                    mailServerDetails.put("authType", "Basic");
                }
                if (authType == 1) {
                    mailServerDetails.put("authType", "OAuth");
                }
            } else {
                mailServerDetails.put("isMailServerConfigured", false);
            }
            // Inside the try, so an exception leaves MailServer_Details unset.
            generalSettingsTrackerProperties.setProperty("MailServer_Details", mailServerDetails.toString());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while Fetching Mail Server Setting Tracking Details", e);
        }
    }

    /**
     * When the param set is non-empty, copies one METrack param into inputProperties under the
     * same name; either way it returns the same object. Errors are logged and the input is
     * returned as is.
     */
    public Properties setMeTrackPropertyValues(Properties inputProperties, String metrackParamName) {
        String sourceMethod = "setMeTrackPropertyValues";
        try {
            Properties tempProp = new Properties();
            tempProp = METrackerUtil.getMETrackParams(metrackParamName);
            if (!tempProp.isEmpty()) {
                inputProperties.setProperty(metrackParamName, tempProp.getProperty(metrackParamName));
            }
        } catch (Exception e) {
            SyMLogger.error(this.logger, this.sourceClass, sourceMethod, "Error: ", e);
        }
        return inputProperties;
    }

    /**
     * Counts credentials owned by the first default administrator login: all Credential rows, rows
     * of CREDENTIAL_TYPE 301 and 302, ManagedDomainCredentialRel rows with IS_ROOT 1, and
     * UserCredentialMapping rows. CredCreatedUser counts distinct USER_ID values, so mappings for
     * users 5, 5, 7 give UserCred 3 and CredCreatedUser 2. With no admin login the key is written
     * as {}.
     */
    private void addCredentialManagerDetails() {
        JSONObject credentialJSON = new JSONObject();

        try {
            ArrayList adminIds = DCCoreUserHandler.getDefaultAdministratorRoleLoginID();

            if (!adminIds.isEmpty()) {
                // All counts come from this one DataObject, filtered in memory.
                DataObject credentialDO = new DCCredentialManager()
                        .getCredentialDOForUser((Long) adminIds.get(0));

                credentialJSON.put("TotalCred", DBUtil
                        .getIteratorSize(credentialDO.getRows("Credential")));


                credentialJSON.put("ADCred",
                        DBUtil.getIteratorSize(credentialDO.getRows("Credential",
                                new Criteria(Column.getColumn("Credential",
                                        "CREDENTIAL_TYPE"),
                                        Integer.valueOf(301), 0))));

                credentialJSON.put("WGCred",
                        DBUtil.getIteratorSize(credentialDO.getRows("Credential",
                                new Criteria(Column.getColumn("Credential",
                                        "CREDENTIAL_TYPE"),
                                        Integer.valueOf(302), 0))));

                credentialJSON.put("RootCred",
                        DBUtil.getIteratorSize(credentialDO.getRows("ManagedDomainCredentialRel",
                                new Criteria(Column.getColumn("ManagedDomainCredentialRel",
                                        "IS_ROOT"),
                                        Integer.valueOf(1), 0))));

                credentialJSON.put("UserCred", DBUtil
                        .getIteratorSize(credentialDO.getRows("UserCredentialMapping", (Criteria) null)));

                credentialJSON.put("CredCreatedUser",
                        new HashSet(DBUtil.getColumnValuesAsList(
                                credentialDO.getRows("UserCredentialMapping", (Criteria) null),
                                "USER_ID")).size());
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in addCredentialManagerDetails", ex);
        }

        generalSettingsTrackerProperties.setProperty("Credential_Details", credentialJSON.toString());
    }

    /**
     * Writes FlashMsg_Details with two failure counters from the updates parameters. A null
     * counter is dropped by org.json, and the key is stored even after an error.
     */
    private void addFlashMessageDetails() {
        JSONObject flashMsgJSON = new JSONObject();

        try {
            flashMsgJSON.put("FlashMsgFailed", UpdatesParamUtil.getUpdParameter("FLASH_MSG_FAILED_COUNT"));
            flashMsgJSON.put("FlashMsgImgFailed", UpdatesParamUtil.getUpdParameter("FLASH_MSG_IMG_FAILED_COUNT"));
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in addFlashMessageDetails", ex);
        }

        generalSettingsTrackerProperties.setProperty("FlashMsg_Details", flashMsgJSON.toString());
    }

    /**
     * Writes SNOWPluginDetails from integration params and METrack counters, with an empty string
     * for a missing enabled flag or time. Nothing here is caught: a counter that is not an integer
     * makes parseInt throw, the exception leaves this method, and getTrackerProperties' catch ends
     * the run, skipping every later collector.
     */
    public void addServiceNowPluginDetails() throws JSONException {
        JSONObject servicenowProperties = new JSONObject();
        logger.log(Level.INFO, "METracking for Servicenow Plugin Integration");
        String servicenowEnabled = SolutionUtil.getInstance().getIntegrationParamsValue("SNOW_Plugin_Enabled");
        if (servicenowEnabled != null && !servicenowEnabled.isEmpty()) {
            servicenowProperties.put("SNOWPluginEnabled", servicenowEnabled);
        } else {
            servicenowProperties.put("SNOWPluginEnabled", (Object) "");
        }
        String servicenowEnabledTime = SolutionUtil.getInstance().getIntegrationParamsValue("SNOW_Plugin_Enabled_Time");
        if (servicenowEnabledTime != null && !servicenowEnabledTime.isEmpty()) {
            servicenowProperties.put("SNOWPluginEnabledTime", servicenowEnabledTime);
        } else {
            servicenowProperties.put("SNOWPluginEnabledTime", (Object) "");
        }

        // Each counter follows the same pattern: an empty param set reports 0, otherwise the
        // stored text is parsed as an int, for example "12" gives 12.
        Properties usersCount = METrackerUtil.getMETrackParams("SNOW_Users_Count");
        int uCount = 0;
        if (!usersCount.isEmpty()) {
            uCount = Integer.parseInt(usersCount.getProperty("SNOW_Users_Count"));
        }
        servicenowProperties.put("SNOWUsersCount", uCount);
        Properties addSDConfigCount = METrackerUtil.getMETrackParams("SNOW_Add_SWConfig_Count");
        int addSDCount = 0;
        if (!addSDConfigCount.isEmpty()) {
            addSDCount = Integer.parseInt(addSDConfigCount.getProperty("SNOW_Add_SWConfig_Count"));
        }
        servicenowProperties.put("SNOWAddSoftwareConfigCount", addSDCount);
        Properties editSDConfigCount = METrackerUtil.getMETrackParams("SNOW_Edit_SWConfig_Count");
        int editSDCount = 0;
        if (!editSDConfigCount.isEmpty()) {
            editSDCount = Integer.parseInt(editSDConfigCount.getProperty("SNOW_Edit_SWConfig_Count"));
        }
        servicenowProperties.put("SNOWEditSoftwareConfigCount", editSDCount);
        Properties shutdownCount = METrackerUtil.getMETrackParams("SNOW_Shutdown_Count");
        int shutdownOpCount = 0;
        if (!shutdownCount.isEmpty()) {
            shutdownOpCount = Integer.parseInt(shutdownCount.getProperty("SNOW_Shutdown_Count"));
        }
        servicenowProperties.put("SNOWShutdownCount", shutdownOpCount);

        Properties restartCount = METrackerUtil.getMETrackParams("SNOW_Restart_Count");
        int restartOpCount = 0;
        if (!restartCount.isEmpty()) {
            restartOpCount = Integer.parseInt(restartCount.getProperty("SNOW_Restart_Count"));
        }
        servicenowProperties.put("SNOWRestartCount", restartOpCount);


        Properties lockCount = METrackerUtil.getMETrackParams("SNOW_Lock_Count");
        int lockOpCount = 0;
        if (!lockCount.isEmpty()) {
            lockOpCount = Integer.parseInt(lockCount.getProperty("SNOW_Lock_Count"));
        }
        servicenowProperties.put("SNOWLockCount", lockOpCount);

        Properties standbyCount = METrackerUtil.getMETrackParams("SNOW_StandBy_Count");
        int standbyOpCount = 0;
        if (!standbyCount.isEmpty()) {
            standbyOpCount = Integer.parseInt(standbyCount.getProperty("SNOW_StandBy_Count"));
        }
        servicenowProperties.put("SNOWStandByCount", standbyOpCount);

        Properties hibernateCount = METrackerUtil.getMETrackParams("SNOW_Hibernate_Count");
        int hibernateOpCount = 0;
        if (!hibernateCount.isEmpty()) {
            hibernateOpCount = Integer.parseInt(hibernateCount.getProperty("SNOW_Hibernate_Count"));
        }
        servicenowProperties.put("SNOWHibernateCount", hibernateOpCount);

        Properties rdsCount = METrackerUtil.getMETrackParams("SNOW_RDS_Count");
        int rdsOpCount = 0;
        if (!rdsCount.isEmpty()) {
            rdsOpCount = Integer.parseInt(rdsCount.getProperty("SNOW_RDS_Count"));
        }
        servicenowProperties.put("SNOWRDSCount", rdsOpCount);

        Properties wakeOnLanCount = METrackerUtil.getMETrackParams("SNOW_WakeOnLAN_Count");
        int wakeOnLanOpCount = 0;
        if (!wakeOnLanCount.isEmpty()) {
            wakeOnLanOpCount = Integer.parseInt(wakeOnLanCount.getProperty("SNOW_WakeOnLAN_Count"));
        }
        servicenowProperties.put("SNOWWakeOnLanCount", wakeOnLanOpCount);

        String lastSWPackageSyncTime = SolutionUtil.getInstance().getIntegrationParamsValue("SNOW_SWPackage_Last_Sync_Time");
        if (lastSWPackageSyncTime != null && !lastSWPackageSyncTime.isEmpty()) {
            servicenowProperties.put("SNOWLastSWPackageSyncTime", lastSWPackageSyncTime);
        } else {
            servicenowProperties.put("SNOWLastSWPackageSyncTime", "");
        }

        // Stored as JSON text, in which the int counters stay JSON numbers.
        generalSettingsTrackerProperties.setProperty("SNOWPluginDetails", servicenowProperties.toString());
    }

    /**
     * Writes AnalyticsPlusPluginDetails with enabled flags and times for the on-premise and cloud
     * entries. Empty defaults are put first and replaced only by non-empty parameter values. There
     * is no catch, so an exception here ends the run in getTrackerProperties.
     */
    public void addAnalyticsPlusPluginDetails() throws JSONException {
        JSONObject analyticsProps = new JSONObject();
        logger.log(Level.INFO, "METracking for Analytic Plus Plugin Integration");

        analyticsProps.put("AnalyticsPlusPluginEnabled", "");
        analyticsProps.put("AnalyticsPlusPluginEnabledTime", "");
        String analyticsEnabled = SolutionUtil.getInstance().getIntegrationParamsValue("AnalyticsPlus_Plugin_Enabled");
        if (analyticsEnabled != null && !analyticsEnabled.isEmpty()) {
            analyticsProps.put("AnalyticsPlusPluginEnabled", analyticsEnabled);
        }
        String analyticsEnabledTime = SolutionUtil.getInstance().getIntegrationParamsValue("AnalyticsPlus_Plugin_Enabled_Time");
        if (analyticsEnabledTime != null && !analyticsEnabledTime.isEmpty()) {
            analyticsProps.put("AnalyticsPlusPluginEnabledTime", analyticsEnabledTime);
        }

        logger.log(Level.INFO, "METracking for Anlaytic Plus Cloud Plugin Integration");
        analyticsProps.put("AnalyticsPlusCloudPluginEnabled", "");
        analyticsProps.put("AnalyticsPlusCloudPluginEnabledTime", "");

        String analyticPlusODEnabled = SolutionUtil.getInstance().getIntegrationParamsValue("AnalyticsPlusCloud_Plugin_Enabled");
        if (analyticPlusODEnabled != null && !analyticPlusODEnabled.isEmpty()) {
            analyticsProps.put("AnalyticsPlusCloudPluginEnabled", analyticPlusODEnabled);
        }
        String analyticPlusODEnabledTime = SolutionUtil.getInstance().getIntegrationParamsValue("AnalyticsPlusCloud_Plugin_Enabled_Time");
        if (analyticPlusODEnabledTime != null && !analyticPlusODEnabledTime.isEmpty()) {
            analyticsProps.put("AnalyticsPlusCloudPluginEnabledTime", analyticPlusODEnabledTime);
        }

        generalSettingsTrackerProperties.setProperty("AnalyticsPlusPluginDetails", analyticsProps.toString());
    }

    /**
     * Writes FSPluginDetails with the enabled flag and time, empty when missing. The catch sits
     * inside, so the key is written even after a failure, with whichever members were set.
     */
    public void addFreshservicePluginDetails() throws JSONException {
        JSONObject freshserviceProperties = new JSONObject();
        logger.log(Level.INFO, "METracking for Freshservice Plugin Integration");
        String freshserviceEnabled = null;
        try{
        	freshserviceEnabled = SolutionUtil.getInstance().getIntegrationParamsValue("Freshservice_Plugin_Enabled");
	        if (freshserviceEnabled != null && !freshserviceEnabled.isEmpty()) {
	            freshserviceProperties.put("FS_Plugin_Enabled", freshserviceEnabled);
	        } else {
	            freshserviceProperties.put("FS_Plugin_Enabled", (Object)"");
	        }
	        String freshserviceEnabledTime = SolutionUtil.getInstance().getIntegrationParamsValue("Freshservice_Plugin_Enabled_Time");
	        if (freshserviceEnabledTime != null && !freshserviceEnabledTime.isEmpty()) {
	        	freshserviceProperties.put("FS_Plugin_Enabled_Time", freshserviceEnabledTime);
	        } else {
	        	freshserviceProperties.put("FS_Plugin_Enabled_Time", (Object)"");
	        }
        } catch(Exception e) {
        	logger.log(Level.INFO, "Exception occured Freshservice Integration METracking details :",e);
        }
        generalSettingsTrackerProperties.setProperty("FSPluginDetails", freshserviceProperties.toString());
    }

    /**
     * Writes ZENPluginDetails from integration params, a DCZendeskUserMapping row count and
     * METrack counters. Counters are read in order, so a non-integer counter stops the rest of
     * them; the key is still written after the finally block.
     */
    public void addZendeskPluginDetails() throws JSONException {
        JSONObject zenObject = new JSONObject();
        String zenUsersCount = null;
        Connection connection = null;
        DataSet ds = null;
        logger.log(Level.INFO, "METracking for Zendesk Plugin Integration");
        try {
            String zenPluginEnabled = SolutionUtil.getInstance().getIntegrationParamsValue("Zendesk_Plugin_Enabled");
            if (zenPluginEnabled != null && !zenPluginEnabled.isEmpty()) {
                zenObject.put("ZENPluginEnabled", zenPluginEnabled);
            } else {
                zenObject.put("ZENPluginEnabled", "");
            }
            String zenPluginEnabledTime = SolutionUtil.getInstance().getIntegrationParamsValue("Zendesk_Plugin_Enabled_Time");
            if (zenPluginEnabledTime != null && !zenPluginEnabledTime.isEmpty()) {
                zenObject.put("ZENPluginEnabledTime", zenPluginEnabledTime);
            } else {
                zenObject.put("ZENPluginEnabledTime", "");
            }

            SelectQueryImpl queryUsers = new SelectQueryImpl(Table.getTable("DCZendeskUserMapping"));
            Column column = new Column("DCZendeskUserMapping", "LOGIN_ID").count();
            queryUsers.addSelectColumn(column);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            ds = relationalAPI.executeQuery(queryUsers, connection);
            while (ds.next()) {
                Object usersObj = ds.getValue(1);
                if (usersObj != null) {
                    zenUsersCount = usersObj.toString();
                }
            }
            // With a null count, zenUsersCount stays null, and org.json then removes ZENUsersCount
            // instead of storing it.
            zenObject.put("ZENUsersCount", zenUsersCount);
            int zenInstallSDConfigCount = 0;
            int zenInstallModifySDConfigCount = 0;
            int zenUninstallSDConfigCount = 0;
            int zenUninstallModifySDConfigCount = 0;
            int zenShutdownOpCount = 0;
            int zenRestartOpCount = 0;
            int zenLockOpCount = 0;
            int zenStandByOpCount = 0;
            int zenHibernateOpCount = 0;
            int zenRDSOpCount = 0;
            int zenWakeOnLanOpCount = 0;
            // Same counter pattern as addServiceNowPluginDetails: an empty param set gives 0,
            // otherwise parseInt of the stored text.
            Properties zenInstallSDConfigProp = METrackerUtil.getMETrackParams("Zendesk_InstallNew_SWConfig_Count");
            if (!zenInstallSDConfigProp.isEmpty()) {
                zenInstallSDConfigCount = Integer.parseInt(zenInstallSDConfigProp.getProperty("Zendesk_InstallNew_SWConfig_Count"));
            }
            zenObject.put("ZENInstallSDConfigCount", zenInstallSDConfigCount);
            Properties zenInstallModifySDConfigProp = METrackerUtil.getMETrackParams("Zendesk_InstallModify_SWConfig_Count");
            if (!zenInstallModifySDConfigProp.isEmpty()) {
                zenInstallModifySDConfigCount = Integer.parseInt(zenInstallModifySDConfigProp.getProperty("Zendesk_InstallModify_SWConfig_Count"));
            }
            zenObject.put("ZENInstallModifySDConfigCount", zenInstallModifySDConfigCount);
            Properties zenUninstallSDConfigProp = METrackerUtil.getMETrackParams("Zendesk_UninstallNew_SWConfig_Count");
            if (!zenUninstallSDConfigProp.isEmpty()) {
                zenUninstallSDConfigCount = Integer.parseInt(zenUninstallSDConfigProp.getProperty("Zendesk_UninstallNew_SWConfig_Count"));
            }
            zenObject.put("ZENUninstallSDConfigCount", zenUninstallSDConfigCount);
            Properties zenUninstallModifySDConfigProp = METrackerUtil.getMETrackParams("Zendesk_UninstallModify_SWConfig_Count");
            if (!zenUninstallModifySDConfigProp.isEmpty()) {
                zenUninstallModifySDConfigCount = Integer.parseInt(zenUninstallModifySDConfigProp.getProperty("Zendesk_UninstallModify_SWConfig_Count"));
            }
            zenObject.put("ZENUninstallModifySDConfigCount", zenUninstallModifySDConfigCount);
            Properties zenShutdownOpProp = METrackerUtil.getMETrackParams("Zendesk_Shutdown_Count");
            if (!zenShutdownOpProp.isEmpty()) {
                zenShutdownOpCount = Integer.parseInt(zenShutdownOpProp.getProperty("Zendesk_Shutdown_Count"));
            }
            zenObject.put("ZENShutdownCount", zenShutdownOpCount);
            Properties zenRestartOpProp = METrackerUtil.getMETrackParams("Zendesk_Restart_Count");
            if (!zenRestartOpProp.isEmpty()) {
                zenRestartOpCount = Integer.parseInt(zenRestartOpProp.getProperty("Zendesk_Restart_Count"));
            }
            zenObject.put("ZENRestartCount", zenRestartOpCount);
            Properties zenLockOpProp = METrackerUtil.getMETrackParams("Zendesk_Lock_Count");
            if (!zenLockOpProp.isEmpty()) {
                zenLockOpCount = Integer.parseInt(zenLockOpProp.getProperty("Zendesk_Lock_Count"));
            }
            zenObject.put("ZENLockCount", zenLockOpCount);
            Properties zenStandByOpProp = METrackerUtil.getMETrackParams("Zendesk_StandBy_Count");
            if (!zenStandByOpProp.isEmpty()) {
                zenStandByOpCount = Integer.parseInt(zenStandByOpProp.getProperty("Zendesk_StandBy_Count"));
            }
            zenObject.put("ZENStandByCount", zenStandByOpCount);
            Properties zenHibernateOpProp = METrackerUtil.getMETrackParams("Zendesk_Hibernate_Count");
            if (!zenHibernateOpProp.isEmpty()) {
                zenHibernateOpCount = Integer.parseInt(zenHibernateOpProp.getProperty("Zendesk_Hibernate_Count"));
            }
            zenObject.put("ZENHibernateCount", zenHibernateOpCount);
            Properties zenRDSOpProp = METrackerUtil.getMETrackParams("Zendesk_RDS_Count");
            if (!zenRDSOpProp.isEmpty()) {
                zenRDSOpCount = Integer.parseInt(zenRDSOpProp.getProperty("Zendesk_RDS_Count"));
            }
            zenObject.put("ZENRDSCount", zenRDSOpCount);
            Properties zenWakeOnLanOpProp = METrackerUtil.getMETrackParams("Zendesk_WakeOnLAN_Count");
            if (!zenWakeOnLanOpProp.isEmpty()) {
                zenWakeOnLanOpCount = Integer.parseInt(zenWakeOnLanOpProp.getProperty("Zendesk_WakeOnLAN_Count"));
            }
            zenObject.put("ZENWakeOnLanCount", zenWakeOnLanOpCount);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occured Zendesk Integration METracking details :", e);
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (connection != null && !connection.isClosed()) {
                    connection.close();
                }
            } catch (Exception ex) {
                SyMLogger.error(logger, sourceClass, "sourceMethod", "Exception when closing streams : ", ex);
            }
        }
        generalSettingsTrackerProperties.setProperty("ZENPluginDetails", zenObject.toString());
    }

    /**
     * Writes JiraPluginDetails in two independent parts. The JiraPlugin entries are filled in the
     * first try and the JiraCloud entries in the second, so a failure in the first part does not
     * stop the cloud entries.
     */
    public void addJiraPluginDetails() {
        JSONObject jiraObject = new JSONObject();
        int jiraUsersCount = 0;
        Connection connection = null;
        DataSet ds = null;
        try {
            logger.log(Level.INFO, "METracking for Jira Plugin Integration");
            //JIRA SD (Installation/Config/Operation)
            String jiraPluginEnabled = SolutionUtil.getInstance().getIntegrationParamsValue("Jira_Plugin_Enabled");
            if (jiraPluginEnabled != null && !jiraPluginEnabled.isEmpty()) {
                jiraObject.put("JiraPluginEnabled", jiraPluginEnabled);
            } else {
                jiraObject.put("JiraPluginEnabled", "");
            }
            String jiraPluginEnabledTime = SolutionUtil.getInstance().getIntegrationParamsValue("Jira_Plugin_Enabled_Time");
            if (jiraPluginEnabledTime != null && !jiraPluginEnabledTime.isEmpty()) {
                jiraObject.put("JiraPluginEnabledTime", jiraPluginEnabledTime);
            } else {
                jiraObject.put("JiraPluginEnabledTime", "");
            }
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("JiraCredentials"));
            Column column = new Column("JiraCredentials", "LOGIN_ID").count();
            query.addSelectColumn(column);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            ds = relationalAPI.executeQuery(query, connection);
            while (ds.next()) {
                Object usersObj = ds.getValue(1);
                if (usersObj != null) {
                    jiraUsersCount = Integer.parseInt(usersObj.toString());
                }
            }
            // JiraSettingsEnabled is "true" when JiraCredentials has any LOGIN_ID rows, and an
            // empty string otherwise.
            if (jiraUsersCount != 0) {
                jiraObject.put("JiraSettingsEnabled", "true");
            } else {
                jiraObject.put("JiraSettingsEnabled", "");
            }
            int jiraInstallSDConfigCount = 0;
            int jiraInstallModifySDConfigCount = 0;
            int jiraUninstallSDConfigCount = 0;
            int jiraUninstallModifySDConfigCount = 0;
            int jiraShutdownOpCount = 0;
            int jiraRestartOpCount = 0;
            int jiraLockOpCount = 0;
            int jiraStandByOpCount = 0;
            int jiraHibernateOpCount = 0;
            int jiraRDSOpCount = 0;
            int jiraWakeOnLanOpCount = 0;
            Properties jiraInstallSDConfigProp = METrackerUtil.getMETrackParams("Jira_InstallNew_SWConfig_Count");
            if (!jiraInstallSDConfigProp.isEmpty()) {
                jiraInstallSDConfigCount = Integer.parseInt(jiraInstallSDConfigProp.getProperty("Jira_InstallNew_SWConfig_Count"));
            }
            jiraObject.put("JiraInstallSDConfigCount", jiraInstallSDConfigCount);
            Properties jiraInstallModifySDConfigProp = METrackerUtil.getMETrackParams("Jira_InstallModify_SWConfig_Count");
            if (!jiraInstallModifySDConfigProp.isEmpty()) {
                jiraInstallModifySDConfigCount = Integer.parseInt(jiraInstallModifySDConfigProp.getProperty("Jira_InstallModify_SWConfig_Count"));
            }
            jiraObject.put("JiraInstallModifySDConfigCount", jiraInstallModifySDConfigCount);
            Properties jiraUninstallSDConfigProp = METrackerUtil.getMETrackParams("Jira_UninstallNew_SWConfig_Count");
            if (!jiraUninstallSDConfigProp.isEmpty()) {
                jiraUninstallSDConfigCount = Integer.parseInt(jiraUninstallSDConfigProp.getProperty("Jira_UninstallNew_SWConfig_Count"));
            }
            jiraObject.put("JiraUninstallSDConfigCount", jiraUninstallSDConfigCount);
            Properties jiraUninstallModifySDConfigProp = METrackerUtil.getMETrackParams("Jira_UninstallModify_SWConfig_Count");
            if (!jiraUninstallModifySDConfigProp.isEmpty()) {
                jiraUninstallModifySDConfigCount = Integer.parseInt(jiraUninstallModifySDConfigProp.getProperty("Jira_UninstallModify_SWConfig_Count"));
            }
            jiraObject.put("JiraUninstallModifySDConfigCount", jiraUninstallModifySDConfigCount);
            Properties jiraShutdownOpProp = METrackerUtil.getMETrackParams("Jira_Shutdown_Count");
            if (!jiraShutdownOpProp.isEmpty()) {
                jiraShutdownOpCount = Integer.parseInt(jiraShutdownOpProp.getProperty("Jira_Shutdown_Count"));
            }
            jiraObject.put("JiraShutdownCount", jiraShutdownOpCount);
            Properties jiraRestartOpProp = METrackerUtil.getMETrackParams("Jira_Restart_Count");
            if (!jiraRestartOpProp.isEmpty()) {
                jiraRestartOpCount = Integer.parseInt(jiraRestartOpProp.getProperty("Jira_Restart_Count"));
            }
            jiraObject.put("JiraRestartCount", jiraRestartOpCount);
            Properties jiraLockOpProp = METrackerUtil.getMETrackParams("Jira_Lock_Count");
            if (!jiraLockOpProp.isEmpty()) {
                jiraLockOpCount = Integer.parseInt(jiraLockOpProp.getProperty("Jira_Lock_Count"));
            }
            jiraObject.put("JiraLockCount", jiraLockOpCount);
            Properties jiraStandByOpProp = METrackerUtil.getMETrackParams("Jira_StandBy_Count");
            if (!jiraStandByOpProp.isEmpty()) {
                jiraStandByOpCount = Integer.parseInt(jiraStandByOpProp.getProperty("Jira_StandBy_Count"));
            }
            jiraObject.put("JiraStandByCount", jiraStandByOpCount);
            Properties jiraHibernateOpProp = METrackerUtil.getMETrackParams("Jira_Hibernate_Count");
            if (!jiraHibernateOpProp.isEmpty()) {
                jiraHibernateOpCount = Integer.parseInt(jiraHibernateOpProp.getProperty("Jira_Hibernate_Count"));
            }
            jiraObject.put("JiraHibernateCount", jiraHibernateOpCount);
            Properties jiraRDSOpProp = METrackerUtil.getMETrackParams("Jira_RDS_Count");
            if (!jiraRDSOpProp.isEmpty()) {
                jiraRDSOpCount = Integer.parseInt(jiraRDSOpProp.getProperty("Jira_RDS_Count"));
            }
            jiraObject.put("JiraRDSCount", jiraRDSOpCount);
            Properties jiraWakeOnLanOpProp = METrackerUtil.getMETrackParams("Jira_WakeOnLAN_Count");
            if (!jiraWakeOnLanOpProp.isEmpty()) {
                jiraWakeOnLanOpCount = Integer.parseInt(jiraWakeOnLanOpProp.getProperty("Jira_WakeOnLAN_Count"));
            }
            jiraObject.put("JiraWakeOnLanCount", jiraWakeOnLanOpCount);

            //JIRA Iframe access, users and system manager counts
            int jiraIframeOpCount = 0;
            Properties jiraIframeOpProp = METrackerUtil.getMETrackParams("Jira_Iframe_Access_Count");
            if (!jiraIframeOpProp.isEmpty()) {
                jiraIframeOpCount = Integer.parseInt(jiraIframeOpProp.getProperty("Jira_Iframe_Access_Count"));
            }
            jiraObject.put("JiraIframeAccessCount", jiraIframeOpCount);
            int jiraUsersCountVal = 0;
            // JiraUsersCount comes from the METrack param, not from the JiraCredentials count
            // above, which only drives JiraSettingsEnabled.
            Properties jiraUsersPropCount = METrackerUtil.getMETrackParams("Jira_Users_Count");
            if (!jiraUsersPropCount.isEmpty()) {
                jiraUsersCountVal = Integer.parseInt(jiraUsersPropCount.getProperty("Jira_Users_Count"));
            }
            jiraObject.put("JiraUsersCount", jiraUsersCountVal);
            int jiraSysManageCount = 0;
            Properties jiraSysManageOpProp = METrackerUtil.getMETrackParams("Jira_SystemManager_Count");
            if (!jiraSysManageOpProp.isEmpty()) {
                jiraSysManageCount = Integer.parseInt(jiraSysManageOpProp.getProperty("Jira_SystemManager_Count"));
            }
            jiraObject.put("JiraSystemManagerCount", jiraSysManageCount);

            //JIRA LAST ACCESS TIME
            String jiraLastAccessedTime = "";
            Properties jiraLastAccessedTimeProp = METrackerUtil.getMETrackParams("Jira_LastAccess_Time");
            if (!jiraLastAccessedTimeProp.isEmpty()) {
                jiraLastAccessedTime = jiraLastAccessedTimeProp.getProperty("Jira_LastAccess_Time");
            }
            jiraObject.put("JiraLastAccessTime", jiraLastAccessedTime);

            //JIRA LAST INVOKED ACTION
            String jiraLastInvokedAction = "";
            Properties jiraLastInvokedActionProp = METrackerUtil.getMETrackParams("Jira_LastInvoked_Action");
            if (!jiraLastInvokedActionProp.isEmpty()) {
                jiraLastInvokedAction = jiraLastInvokedActionProp.getProperty("Jira_LastInvoked_Action");
            }
            jiraObject.put("JiraLastInvokedAction", jiraLastInvokedAction);

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occured Jira Integration METracking details :", e);
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (connection != null && !connection.isClosed()) {
                    connection.close();
                }
            } catch (Exception ex) {
                SyMLogger.error(logger, sourceClass, "sourceMethod", "Exception when closing streams : ", ex);
            }
        }
        
        logger.log(Level.INFO, "METracking for Jira Cloud Plugin Integration");
        try {
            //JIRA Cloud Plugin
            String jiraCloudPluginEnabled = SolutionUtil.getInstance().getIntegrationParamsValue("JiraCloud_Plugin_Enabled");
            if (jiraCloudPluginEnabled != null && !jiraCloudPluginEnabled.isEmpty()) {
                jiraObject.put("JiraCloud_Plugin_Enabled", jiraCloudPluginEnabled);
            } else {
                jiraObject.put("JiraCloud_Plugin_Enabled", "");
            }
            String jiraCloudPluginEnabledTime = SolutionUtil.getInstance().getIntegrationParamsValue("JiraCloud_Plugin_Enabled_Time");
            if (jiraCloudPluginEnabledTime != null && !jiraCloudPluginEnabledTime.isEmpty()) {
                jiraObject.put("JiraCloud_Plugin_Enabled_Time", jiraCloudPluginEnabledTime);
            } else {
                jiraObject.put("JiraCloud_Plugin_Enabled_Time", "");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured Jira Cloud Integration METracking details :", e);
        }
        
        generalSettingsTrackerProperties.setProperty("JiraPluginDetails", jiraObject.toString());
    }

    /**
     * Nests every METrack param whose name starts with THREADPOOL_ under a
     * Threadpool_Usage_Details member, and stores it under a property of the same name, so the
     * stored JSON has one extra level. A JSONException leaves the method and ends the run.
     */
    private void addTemporaryUsageData() throws JSONException {
        JSONObject temporaryThreadandQDataDetails = new JSONObject();
        JSONObject threadPoolUsageData = METrackerUtil.getMETrackParamsStartsWith("THREADPOOL_");
        temporaryThreadandQDataDetails.put("Threadpool_Usage_Details", threadPoolUsageData);
        generalSettingsTrackerProperties.setProperty("Threadpool_Usage_Details", temporaryThreadandQDataDetails.toString());
    }

    /**
     * Writes QueueDetails. Redis_Disabled is true unless the enableRedis parameter parses true, so
     * a missing parameter counts as disabled. The enabled branch calls updateDataInDB before
     * adding connection errors and queue addition counts; the disabled branch adds
     * redisInstallationStatus. Maximum_queue_size is added in both branches, and exceptions end
     * the run.
     */
    private void addQueueDetails() throws Exception {
        boolean isRedisEnabled = Boolean.parseBoolean(SyMUtil.getSyMParameter("enableRedis"));
        JSONObject queueDetailsJSON = new JSONObject();
        queueDetailsJSON.put("Redis_Disabled", !isRedisEnabled);
        if (isRedisEnabled) {
            MeTrackQueueDetails.updateDataInDB();
            queueDetailsJSON.put("Redis_Error_Details", RedisErrorTracker.getRedisConnectionsErrors());
            queueDetailsJSON.put("RedisQ_Addition_count_Details", MeTrackQueueDetails.getRedisQueueDetailsJSON());
        } else {
            String installationStatus = SyMUtil.getServerParameter("redisInstallationStatus");
            queueDetailsJSON.put("Installation_Status", installationStatus);
        }
        queueDetailsJSON.put("Maximum_queue_size", MeTrackQueueDetails.fetchQueueSizeTracker());
        generalSettingsTrackerProperties.setProperty("QueueDetails", queueDetailsJSON.toString());
    }

	/**
	 * Writes CustomColumnDetails, holding per-table custom column counts plus declined-file
	 * counts, and CustomDataTypeDetails, mapping each custom data type to its base type. Both are
	 * set at the end of the try, so any exception leaves both unset. One connection serves both
	 * queries, and the first dataset is closed before the variable is reused.
	 */
	private JSONObject addCustomColumnDetails()
	{
		JSONObject customColumnJSON=new JSONObject();
		RelationalAPI relationalAPI=null;
		Connection connection =null;
		DataSet dataSet = null;
		try
		{
			//Getting custom column count
			SelectQuery selectQuery= new SelectQueryImpl(Table.getTable("ColumnDetailsExtn"));
			Join colTblJoin = new Join("ColumnDetailsExtn", "ColumnDetails", new String[]{"COLUMN_ID"},new String[] {"COLUMN_ID"} , 2);
			Join tabTblJoin = new Join("ColumnDetails", "TableDetails", new String[]{"TABLE_ID"},new String[] {"TABLE_ID"} , 2);
            Column colId =  Column.getColumn("ColumnDetails", "COLUMN_ID");
            Column tabId =  Column.getColumn("TableDetails", "TABLE_ID");
            Column tabName =  Column.getColumn("TableDetails", "TABLE_NAME");
            List<Column> selCols = new ArrayList<>();
            selCols.add(tabId);
            selCols.add(tabName);
            // Grouping by table ID and name gives one row per table; getValue(1) is the column
            // count and getValue(2) the table name.
            GroupByClause groupByClause = new GroupByClause(selCols);
            selectQuery.addJoin(colTblJoin);
            selectQuery.addJoin(tabTblJoin);
            selectQuery.addSelectColumn(colId.count());
            selectQuery.addSelectColumn(tabName);
            selectQuery.setGroupByClause(groupByClause);
    		relationalAPI =RelationalAPI.getInstance();
    		connection =  relationalAPI.getConnection();
    		dataSet = relationalAPI.executeQuery(selectQuery,connection);
    		while(dataSet.next())
    		{
    			Integer count=(Integer)dataSet.getValue(1);
    			String tableName =(String)dataSet.getValue(2);
    			customColumnJSON.put(tableName, count);
    		}
    		dataSet.close();
    		//Getting CustomDataType
    		selectQuery = new SelectQueryImpl(Table.getTable("CustomDataType"));
    		selectQuery.addSelectColumn(Column.getColumn("CustomDataType", "CUSTOMDATATYPE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("CustomDataType", "DATATYPE"));
			dataSet=relationalAPI.executeQuery(selectQuery,connection);
			JSONObject dataTypeJSON=new JSONObject();
			while(dataSet.next())
			{
				String dataType = (String)dataSet.getValue(2);
				// DataTypeManager resolves each stored type name to its definition so that the
				// base type can be read.
				DataTypeDefinition dt=DataTypeManager.getDataTypeDefinition(dataType);
                String baseTye = dt.getBaseType();
                dataTypeJSON.put(dataType, baseTye);
			}
			
			JSONObject customColumnDeclinedFiles = METrackerUtil.getMETrackParamsStartsWith("CC_DeclinedFiles_");
			Iterator keys = customColumnDeclinedFiles.keys();
			while(keys.hasNext()){
				String extension =String.valueOf(keys.next());
				String count =String.valueOf(customColumnDeclinedFiles.get(extension));
				// Param names are shortened for the JSON: CC_DeclinedFiles_exe becomes df_exe.
				// These members share the JSON with the table counts, and their values are stored
				// as strings.
				extension=extension.replace("CC_DeclinedFiles","df");
				customColumnJSON.put(extension, count);
			}
  			generalSettingsTrackerProperties.setProperty("CustomColumnDetails",customColumnJSON.toString());
  			generalSettingsTrackerProperties.setProperty("CustomDataTypeDetails",dataTypeJSON.toString());
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, "Caught Exception while fetching ME Track Details for CustomColumn");
		}
		finally
        {
            try
            {
                if(dataSet != null){
                    dataSet.close();
                }
                if(connection!=null){
                    connection.close();
                }
            }
            catch(Exception e)
            {
                logger.log(Level.SEVERE, "Exception while closing Connections for Custom COlumn",e);
            }
        }
		return customColumnJSON;
	}

	/**
	 * Writes BillingDetails from the customer-mapping, plan and cycle figures of
	 * BillingMEDCTracking, and BillingCurrencyUsed from its currency details. Missing figures are
	 * null, which org.json drops. Both keys are set at the end of the try, so a failure leaves
	 * both unset.
	 */
	private void addBillingUsage()
	{
		try
		{
            logger.log(Level.INFO,"METracking for Billing");
			JSONObject billingJson=new JSONObject();
			BillingMEDCTracking handler=new BillingMEDCTracking();
			Properties properties=handler.getCustomerMappedDetails();
			billingJson.put("CurrentCustomersAssociated",properties.get("CurrentCustomersAssociated"));
			billingJson.put("TotalCustomersAssociated",properties.get("TotalCustomersAssociated"));
            
			properties=handler.getPlanAndCycleDetails();
			billingJson.put("ServicePlanCount",properties.get("ServicePlanCount"));
			billingJson.put("Monthly",properties.get("Monthly"));
			billingJson.put("Quarterly",properties.get("Quarterly"));
			billingJson.put("Half-Yearly",properties.get("Half-Yearly"));
			billingJson.put("Yearly",properties.get("Yearly"));
            
            billingJson.put("ConsolidatedBillDownloads",handler.getConsolidatedBillDownloadsCount());
            
			generalSettingsTrackerProperties.setProperty("BillingDetails",billingJson.toString());
			generalSettingsTrackerProperties.setProperty("BillingCurrencyUsed",handler.getCurrencyDetails().toString());
			logger.log(Level.INFO,"addBillingUsage Executed");
		}	
		catch (Exception e)
		{
			SyMLogger.error(logger, sourceClass, "trackCustomerBillingUsageCount", "Exception : ", e);
		}
		
	}

		/**
		 * Writes Prod_Cert_Details. The certificate checks, client certificate authentication
		 * figures, trusted communication details and token count each sit in their own try, so a
		 * failing section leaves only its members out. isTrustedCommunicationEnabled is set before
		 * any try, and the property is stored at the end.
		 */
		private void addSSLCertificateVerification() {
			JSONObject sslVerificationJson = new JSONObject();
			String scValue = Boolean.toString(SecurityUtil.getTrustedCommunicationStatus());
			sslVerificationJson.put("isTrustedCommunicationEnabled", scValue);
			try {
				String apacheRootCert = CertificateConstants.ROOT_CERT_PATH_APACHE;
				String apacheRootKey = CertificateConstants.ROOT_KEY_PATH_APACHE;
				String apacheServerCert = CertificateConstants.LEAF_CERT_PATH_APACHE;
				String nginxRootCrt = CertificateConstants.ROOT_CERT_PATH_NGINX;
				String nginxRootKey = CertificateConstants.ROOT_KEY_PATH_NGINX;
				String nginxServerCert = CertificateConstants.LEAF_CERT_PATH_NGINX;
				String clientDataServerRootCA = CertificateConstants.SERVER_ROOT_CLIENT_DATA_PATH;
				// Path built by getCxRootCertClientDataPath with arguments 1 and false; used only
				// for the dsCertIssuerName entry below.
				String clientDataDSRootCA = CertificateConstants.getCxRootCertClientDataPath(1L, false);
				JSONObject apache = new JSONObject();
				boolean isCertExist = new File(apacheRootCert).exists();
				boolean isKeyExist = new File(apacheRootKey).exists();
				// By argument order, the server certificate is verified against the root
				// certificate; true means verification failed or a file could not be loaded.
				sslVerificationJson.put("isApacheChainMismatch", isChainMismatch(apacheRootCert, apacheServerCert));
				String fileDetails = "";
				// Lists which files exist by name: both give DMRootCA.crtDMRootCA.key, and none
				// gives an empty string. The same names are used for the nginx paths.
				fileDetails = fileDetails+(isCertExist== true ? "DMRootCA.crt" : "");
				fileDetails = fileDetails+((isKeyExist== true ?  "DMRootCA.key" : ""));
				apache.put("fileDetails", fileDetails);
				// The certificate and key match check runs only when both files exist; otherwise
				// isModulusValid is false.
				if (isCertExist && isKeyExist) {
 					apache.put("isModulusValid", CertificateUtils.isValidCertificateAndPrivateKey(CertificateUtils.loadX509CertificateFromFile(new File(apacheRootCert)),
 							CertificateUtils.loadPrivateKeyFromFile(new File(apacheRootKey))));
 				} else {
 					apache.put("isModulusValid", false);
 				}
				JSONObject nginx = new JSONObject();
				isCertExist = new File(nginxRootCrt).exists();
				isKeyExist = new File(nginxRootKey).exists();
				fileDetails = "";
				fileDetails = fileDetails+(isCertExist== true ? "DMRootCA.crt" : "");
				fileDetails = fileDetails+((isKeyExist== true ?  "DMRootCA.key" : ""));
				nginx.put("fileDetails", fileDetails);
				if (isCertExist && isKeyExist) {
 					nginx.put("isModulusValid", CertificateUtils.isValidCertificateAndPrivateKey(CertificateUtils.loadX509CertificateFromFile(new File(nginxRootCrt)),
 							CertificateUtils.loadPrivateKeyFromFile(new File(nginxRootKey))));
 				} else {
 					nginx.put("isModulusValid", false);
 				}
                    
				sslVerificationJson.put("apacheSSLDetails", apache);
				sslVerificationJson.put("nginxSSLDetails", nginx);
				sslVerificationJson.put("isThirdPartySSLInstalled", SSLCertificateUtil.getInstance().isThirdPartySSLInstalled());
				sslVerificationJson.put("isNginxChainMismatch", isChainMismatch(nginxRootCrt, nginxServerCert));
				// compareCerts returns true when the two certificates differ or when either fails
				// to load.
				sslVerificationJson.put("isNginxApacheCertMismatch", compareCerts(apacheRootCert, nginxRootCrt));
				sslVerificationJson.put("isApacheClientCertMismatch", compareCerts(apacheRootCert, clientDataServerRootCA));
				sslVerificationJson.put("isNginxClientCertMismatch", compareCerts(nginxRootCrt, clientDataServerRootCA));
				sslVerificationJson.put("clientCertIssuerName", getCertIssuerName(clientDataServerRootCA));
				sslVerificationJson.put("apacheCertIssuerName", getCertIssuerName(apacheRootCert));
				sslVerificationJson.put("nginxCertIssuerName", getCertIssuerName(nginxRootCrt));
				sslVerificationJson.put("apacheServerCertIssuerName", getCertIssuerName(apacheServerCert));
				sslVerificationJson.put("nginxServerCertIssuerName", getCertIssuerName(nginxServerCert));
				// dsCertIssuerName is added only when CustomerInfoUtil.isDC() is true.
				if (CustomerInfoUtil.isDC()){
					sslVerificationJson.put("dsCertIssuerName", getCertIssuerName(clientDataDSRootCA));
				}
 			}catch(Exception ex) {
 				logger.log(Level.SEVERE,"Exception While METrackData for SSLCertificateVerification",ex);
 			}
 			try
			{
 				JSONObject clientCertAuthDetailJSON=new JSONObject();
 				// The same JSON is also written to the AgentServerAuthLogger log after being
 				// added.
 				clientCertAuthDetailJSON.put("IsClientCertAuthEnabled", ClientCertificateUtil.getInstance().isClientCertAuthEnabledFromWebSettings());
 				clientCertAuthDetailJSON.put("IsClientCertAuthEnableDisableCount", ClientCertificateUtil.getInstance().getClientCertAuthEnableDisableCount());
 				clientCertAuthDetailJSON.put("CLIENT_CERT_AUTH_WORKING_COUNT", ClientCertAuthDcMeTrack.getInstance().getClientCertAuthWorkingCount());
 				clientCertAuthDetailJSON.put("CLIENT_CERT_AUTH_STOPPED_WORKING_COUNT", ClientCertAuthDcMeTrack.getInstance().getClientCertAuthStoppedWorkingCount());
 				clientCertAuthDetailJSON.put("CLIENT_CERT_AUTH_NEVER_WORKED_COUNT", ClientCertAuthDcMeTrack.getInstance().getClientCertAuthNeverWorkedCount());
 				sslVerificationJson.put("clientCertificateAuthenticationDetails", clientCertAuthDetailJSON);
 				Logger.getLogger("AgentServerAuthLogger").info("Client Certificate Authentication detail to be posted. "+clientCertAuthDetailJSON);
			} catch(Exception ex) {
				logger.log(Level.SEVERE,"Exception While METrackData for clientCertAuthDetailJSON",ex);
			}
			try
			{
				JSONObject tcDetails = new JSONObject();
				tcDetails.put("sslCommFailedAgentsCount", SecurityUtil.getSSLFailedAgentDSCount());
				try {
					// The inner catch stores the exception message in place of the boolean, so the
					// member is present either way.
					tcDetails.put("isTCPrerequisitesAchieved", TCHandler.getInstance().checkIsTCUpdateSafe());
				} catch(Exception e) {
					tcDetails.put("isTCPrerequisitesAchieved", e.getMessage());
				}
				String certificateType = com.me.ems.onpremise.security.certificate.api.core.utils.CertificateUtils.getCertificateType();
				tcDetails.put("currentCertificateType", certificateType);
				tcDetails.put("sslFailedEndpointsMap", SecurityUtil.getSSLFailedEndpointsCountBasedOnErrCode());
				tcDetails.put("SSLCertificateSyncStatusMap", SecurityUtil.getSSLCertSyncStatusCountMap());
				tcDetails.put("SSLCertificateSyncFailureMap", SecurityUtil.getSSLCertSyncFailureCountMap());
				tcDetails.put("skipTCEnforcementBasedOnLicenseCount", SecurityUtil.getSecurityParamUsingCachedPersistence("skipTCEnforcementBasedOnLicenseCount"));
				tcDetails.put("isNatMismatchExists", SecurityUtil.getSecurityParamUsingCachedPersistence("isNatMismatchExists"));
				tcDetails.put("isProxyCertImported", SecurityUtil.getSecurityParamUsingCachedPersistence("isProxyCertImported"));
				// A missing isTCDisabledManually parameter parses as false; the three members
				// above are stored exactly as returned.
				tcDetails.put("isTCDisabledManually", Boolean.parseBoolean(SecurityUtil.getSecurityParamUsingCachedPersistence("isTCDisabledManually")));
				sslVerificationJson.put("TrustedCommunicationDetails", tcDetails);
			} catch(Exception ex) {
				logger.log(Level.SEVERE,"Exception while posting TrustedCommunicationDetails ",ex);
			}
			int count = -1;
			try {
				// The constructed instance is discarded, and the count is read through the static
				// method; it stays -1 if that throws.
				new TokenRegenerationTask();
				count = TokenRegenerationTask.getTokenUpdateCount();
			}catch (Exception e) {
				logger.log(Level.INFO, "Exception on retrieving token update count from db ", e);
			}
			sslVerificationJson.put("AuthTokenRegenCount", count);
			generalSettingsTrackerProperties.setProperty("Prod_Cert_Details", String.valueOf(sslVerificationJson));
		}

		/**
		 * Returns the IssuerCertificateName entry for the certificate at certPath, or an empty
		 * string if loading fails or the entry is missing.
		 */
		private String getCertIssuerName(String certPath) {
			String issuerName = "";
			try {
			 	issuerName = SSLCertificateUtil.getInstance().getCertificateIssuerDetails(SSLCertificateUtil.getCertificate(certPath)).get("IssuerCertificateName").toString();
			} catch (Exception e) {
			  logger.log(Level.INFO, "Exception retrieving CertIssuerName", e);
			}
			return issuerName;
		}

		/**
		 * Returns true for a mismatch. Both files are loaded and compared with equals; a load
		 * failure leaves flag false, so missing or unreadable files also report a mismatch.
		 */
		private boolean compareCerts(String rootCACert, String nginxrootCACert) {
			boolean flag = false;
			try{	
				flag = CertificateUtils.loadX509CertificateFromFile(new File(rootCACert)).equals(CertificateUtils.loadX509CertificateFromFile(new File(nginxrootCACert)));
			}catch(Exception e){
				logger.log(Level.INFO, "Certificate comparison failure ", e);
			}			
			return !flag;
		}

		/**
		 * Loads the first path's certificate as the only member of the trust set, and verifies the
		 * second path's certificate against it. Any exception, including a missing file, returns
		 * true; false means verifyCertificate returned normally.
		 */
		private boolean isChainMismatch(String intermediateCert, String rootCert) {
			File rootCertFile = new File(rootCert);
			File intermediateCertFile = new File(intermediateCert);
			Set<Certificate> intermediateCertificateList = new HashSet<Certificate>(); 
			try {
				intermediateCertificateList.add(CertificateUtils.loadX509CertificateFromFile(intermediateCertFile));
				CertificateVerifier.verifyCertificate(CertificateUtils.loadX509CertificateFromFile(rootCertFile),intermediateCertificateList);
			} catch(Exception e) {
				logger.log(Level.INFO, "Error validating certificate chain for METrack",e);
				return true;
			}
			return false;
		}

		/**
		 * Writes SMSSettingsDetails with the configured flag, configured time, success and failure
		 * counts, and the alerts set up for SMS. The key is stored outside the try, so a failure
		 * still writes the members gathered before it.
		 */
		private void addSMSSettingsUsageDetails()
		{
			JSONObject smsSettings=new JSONObject();
			try
			{
				smsSettings.put("SMSSettingsConfigured", new CustomSMSProvider().isSMSSettingsConfigured()); 
				smsSettings.put("SMSSettingsConfiguredTime", AlertsTrackingParamUtil.getAlertsTrackingParam("SMS_CONFIGURED_TIME"));
				smsSettings.put("SMSSuccessCount", AlertsTrackingParamUtil.getAlertsTrackingParam("SMS_SUCCESS_COUNT"));
				smsSettings.put("SMSFailureCount", AlertsTrackingParamUtil.getAlertsTrackingParam("SMS_FAILURE_COUNT"));
				smsSettings.put("AlertsConfiguredForSMS", new TemplatesUtil().getAlertsConfiguredForSMS());
			}
			catch(Exception ex)
			{
				logger.log(Level.SEVERE,"Exception while posting SMSSettingsUsageDetails ",ex);
			}
			generalSettingsTrackerProperties.setProperty("SMSSettingsDetails", String.valueOf(smsSettings));
		}

		/**
		 * Stores the JSON from SmStartupHandler as text; String.valueOf turns a null result into
		 * the text null. There is no catch, so an exception here skips only the silent-update
		 * merge that follows in getTrackerProperties.
		 */
		private void addServMonEdrDetails()
		{
			JSONObject servMonEdrDetails = SmStartupHandler.getServMonEdrDetails();
			generalSettingsTrackerProperties.setProperty("ServMonEdrDetails", String.valueOf(servMonEdrDetails));
		}

}
