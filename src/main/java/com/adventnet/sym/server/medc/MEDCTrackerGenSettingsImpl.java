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

public class MEDCTrackerGenSettingsImpl implements MEDCTracker {
    private Properties generalSettingsTrackerProperties = new Properties();
    private Logger logger = Logger.getLogger("METrackLog");
    private String sourceClass = "MEDCTrackerGenSettingsImpl";
    public static final String HELPDESK_ENABLED = "Helpdesk_Enabled";
    public static final String HELPDESK_TEMPLATES_COUNT = "Helpdesk_Temp";
    public static final String HELPDESK_FROM_ADDR = "From_Addr";
    public static final String HELPDESK_TO_ADDR = "To_Addr";
    public static final String HELPDESK_FROM_DISABLE = "From_Disabled";
    public static final String SPICEWORKS_ENABLED = "SPWEnabled";
    public static final String SPICEWORKS_USER_COUNT = "SPWUserCount";
    public static final String SPICEWORKS_ENABLED_TIME = "SPWEnabledTime";
    public static final String SPICEWORKS_DC_ACCESS_COUNT = "SPWAccessCount";
    public static final String SCREENSHOT_COUNT = "ScreenShotCount";
    public static final String VIDEO_COUNT = "VideoCount";
    public static final String QUICK_FIXER_STATUS = "QuickFixerStatus";
    public static final String QUICK_FIXER_FILENAME = "QuickFixerFilename";
    public static final String QUICK_FIXER_DATE = "QuickFixerDate";
    public static final String QUICK_FIXER = "QuickFixer";
    /**
     * This path is relative and built with the platform separator, for example
     * conf/User-Conf/fixTracking.properties on Unix.
     */
    public static final String QUICK_FIX_TRACKING = "conf"+File.separator+"User-Conf"+File.separator+"fixTracking.properties";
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
    public static final String THREADPOOL_USAGE_DATA =  "Threadpool_Usage_Details";
    public static final String QUEUE_DETAILS =  "QueueDetails";
    public static final String REDISQ_ADDITION_COUNT_DATA = "RedisQ_Addition_count_Details";
    public static final String REDIS_ERROR_DETAILS = "Redis_Error_Details";
    public static final String REDIS_DISABLED = "Redis_Disabled";
    public static final String REDIS_INSTALLATION_STATUS = "Installation_Status";
    public static final String QUEUE_MAX_SIZE = "Maximum_queue_size";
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
    public static final String ANALYTICSPLUS_PLUGIN_ENABLED = "AnalyticsPlusPluginEnabled";
    public static final String ANALYTICSPLUS_PLUGIN_ENABLED_TIME ="AnalyticsPlusPluginEnabledTime";
    public static final String ANALYTICSPLUS_PLUGIN_DETAILS = "AnalyticsPlusPluginDetails";
    public static final String ANALYTICSPLUSCLOUD_PLUGIN_ENABLED = "AnalyticsPlusCloudPluginEnabled";
    public static final String ANALYTICSPLUSCLOUD_PLUGIN_ENABLED_TIME ="AnalyticsPlusCloudPluginEnabledTime";
    public static final String SMS_SETTINGS_CONFIGURED = "SMSSettingsConfigured";
    public static final String SMS_SETTINGS_CONFIGURED_TIME = "SMSSettingsConfiguredTime";
    public static final String ALERTS_CONFIGURED_FOR_SMS = "AlertsConfiguredForSMS";
    public static final String SMS_SUCCESS_COUNT = "SMSSuccessCount";
    public static final String SMS_FAILURE_COUNT = "SMSFailureCount";
    public static final String SMS_SETTINGS_DETAILS = "SMSSettingsDetails";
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
    public static final String ALLOCATED_COMPUTERS_CUSTOMER_COUNT = "ComputersAllocatedCustomersCount";
    public static final String ALLOCATED_DEVICE_CUSTOMER_COUNT = "DeviceAllocatedCustomersCount";
    public static final String UNLIMITED_COMPUTERS_CUSTOMER_COUNT = "ComputersUnlimitedCustomersCount";
    public static final String UNLIMITED_DEVICE_CUSTOMER_COUNT = "DeviceUnlimitedCustomersCount";
    @Override
    public Properties getTrackerProperties() {
        try {
                SyMLogger.info(logger, sourceClass, "MEDCTrackerGenSettingsImpl:getTrackerProperties", "General Settings implementation starts...");
                // The field is replaced with a new Properties rather than cleared. A Properties
                // returned by an earlier call keeps its contents, and keys from the last run do
                // not carry over into this one.
                if (!generalSettingsTrackerProperties.isEmpty()) {
                    generalSettingsTrackerProperties = new Properties();
                }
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
                // putAll overwrites any key already set by an earlier step. Keys from the other
                // tracker sets also replace same-named keys set here.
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
                generalSettingsTrackerProperties.putAll(new METrackerSilentUpdateImpl().getTrackerProperties());
                SyMLogger.info(logger, sourceClass, "MEDCTrackerGenSettingsImpl:getTrackerProperties", "General Settings Summary : " + generalSettingsTrackerProperties);
        }catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "MEDCTrackerGenSettingsImpl:getTrackerProperties", "Exception : ", e);
        }
        return generalSettingsTrackerProperties;
    }

    private void addCustomerDetails() {
        try {
            JSONObject customerDetailsJSON = new JSONObject();
            // The null criteria counts every CustomerInfo row.
            int totalCustomers = DBUtil.getRecordCount("CustomerInfo", "CUSTOMER_ID", null);
            customerDetailsJSON.put(CUSTOMERS_COUNT, totalCustomers);
            SelectQuery selectQuery = CustomerUtil.constructUserFetchQuery();
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);

            Iterator iterator = dataObject.getRows("AaaLogin");
            // Iterators.size walks the iterator to its end, so the iterator cannot be reused after
            // this. The count covers every AaaLogin row returned by the user fetch query.
            customerDetailsJSON.put(TOTAL_USERS_COUNT, Iterators.size(iterator));
            customerDetailsJSON.put(AD_USERS_COUNT, getADUsersCount());
            boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
            // Non-MSP setups report only the customer, total user and AD user counts.
            if (isMSP) {
                Properties meTrackValue = METrackerUtil.getMETrackParams("CustomersAdditionFailedCount");
                // "0" is the default when the tracked param is missing. This count is stored as a
                // string, while the other counts are stored as numbers.
                String custFailedCount = "0";
                if (meTrackValue.get("CustomersAdditionFailedCount") != null) {
                    custFailedCount = (String) meTrackValue.get("CustomersAdditionFailedCount");
                }
                customerDetailsJSON.put(CUSTOMERS_ADD_FAILURE, custFailedCount);
                int totalDomains = DBUtil.getRecordCount("ActiveDirectoryInfo", "AD_ID", null);
                customerDetailsJSON.put(MSP_DOMAINS_COUNT, totalDomains);
                customerDetailsJSON.put(MSP_MANAGING_OWN, isMSPManaged());
                MEDCTrackerUACImpl medcTrackerUAC = new MEDCTrackerUACImpl();
                // Each scopedUsersCount call gets its own query from roMappedUserDetails or
                // cgMappedUserDetails, because scopedUsersCount removes a select column from the
                // query it is given.
                customerDetailsJSON.put(SINGLE_RO_USERS_COUNT, scopedUsersCount(medcTrackerUAC.roMappedUserDetails(), 0));
                customerDetailsJSON.put(MULTI_RO_USERS_COUNT, scopedUsersCount(medcTrackerUAC.roMappedUserDetails(), 5));
                customerDetailsJSON.put(SINGLE_CG_USERS_COUNT, scopedUsersCount(medcTrackerUAC.cgMappedUserDetails(), 0));
                customerDetailsJSON.put(MULTI_CG_USERS_COUNT, scopedUsersCount(medcTrackerUAC.cgMappedUserDetails(), 5));
                HashMap<String, Integer> customersCount = getAllocatedCount();
                // If getAllocatedCount failed part way, some keys are absent and get returns null.
                // org.json's put with a null value leaves the key out of the JSON instead of
                // writing null.
                customerDetailsJSON.put(ALLOCATED_COMPUTERS_CUSTOMER_COUNT, customersCount.get(ALLOCATED_COMPUTERS_CUSTOMER_COUNT));
                customerDetailsJSON.put(UNLIMITED_COMPUTERS_CUSTOMER_COUNT, customersCount.get(UNLIMITED_COMPUTERS_CUSTOMER_COUNT));
                customerDetailsJSON.put(ALLOCATED_DEVICE_CUSTOMER_COUNT, customersCount.get(ALLOCATED_DEVICE_CUSTOMER_COUNT));
                customerDetailsJSON.put(UNLIMITED_DEVICE_CUSTOMER_COUNT, customersCount.get(UNLIMITED_DEVICE_CUSTOMER_COUNT));
            }
            // The whole JSON object is stored as one string property, so a single key carries all
            // customer figures.
            generalSettingsTrackerProperties.setProperty(CUSTOMER_DETAILS, String.valueOf(customerDetailsJSON));
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "MEDCTrackerGenSettingsImpl:addCustomerDetails", "Exception : ", e);
        }
    }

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
                // A value above zero counts the customer as allocated. Zero or a negative value
                // counts it as unlimited. An empty map gives 0 for both, and a null value fails on
                // unboxing and is caught below.
                if (customers.getValue() > 0) {
                    compAllocatedCustomers++;
                } else {
                    compUnlimitedCustomers++;
                }
            }
            // The computer counts are stored before the device lookup runs, so a failure there
            // still leaves both computer keys in the map.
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
            SyMLogger.error(logger, sourceClass, "MEDCTrackerGenSettingsImpl:addCustomerDetails", "Exception : ", e);
        }
        return customersCount;
    }
    // Counts the given users whose number of mapped customers, compared with one by the given condition, matches
    private int scopedUsersCount(SelectQuery selectQuery, int condition) throws Exception {

        Column loginIDCol=new Column("AaaLogin", "LOGIN_ID");
        // The LOGIN_ID column is removed from the caller's query itself, so the query is changed
        // by this call and is not fit to pass in a second time. The subquery is left selecting
        // DC_USER_ID, the column the derived column is built on.
        selectQuery.removeSelectColumn(loginIDCol);
        DerivedColumn derivedColumn=new DerivedColumn("DC_USER_ID", selectQuery);

        SelectQuery customerQuery=new SelectQueryImpl(new Table("LoginUserCustomerMapping"));
        Column dcUserIDCol=Column.getColumn("LoginUserCustomerMapping","DC_USER_ID");
        Column customerIDCol = Column.getColumn("LoginUserCustomerMapping","CUSTOMER_ID");
        customerQuery.addSelectColumn(dcUserIDCol);

        // DC_USER_ID is compared with the derived-column subquery, so only mapping rows of users
        // selected by the caller's query are grouped.
        Criteria userCriteria=new Criteria(dcUserIDCol,derivedColumn,8);
        customerQuery.setCriteria(userCriteria);

        // The mapped customer count per user is compared with 1 using the operator passed in as
        // condition.
        Criteria havingCriteria=new Criteria(customerIDCol.count(),1,condition);

        List<Column> groupByList=new ArrayList<>();
        groupByList.add(dcUserIDCol);

        GroupByClause groupByClause=new GroupByClause(groupByList,havingCriteria);
        customerQuery.setGroupByClause(groupByClause);

        DMDataSetWrapper dataSet=DMDataSetWrapper.executeQuery(customerQuery);
        // The result has one row per DC_USER_ID group that passes the having criterion, so its
        // size is the user count. A user with no LoginUserCustomerMapping rows forms no group and
        // is never counted, under either condition.
        return dataSet.getSize();
    }
    private boolean isMSPManaged() throws Exception {
        String domainName = (WinAccessProvider.getInstance()).getCurrentNetBIOSName();

        SelectQuery query=new SelectQueryImpl(Table.getTable("Resource"));
        Criteria domainNameCri=new Criteria(Column.getColumn("Resource","DOMAIN_NETBIOS_NAME"),domainName,2);

        // The join takes only Resource rows that have a ManagedComputer row with the same
        // RESOURCE_ID.
        Join innerJoin=new Join(Table.getTable("Resource"),Table.getTable("ManagedComputer"),new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},2);
        query.addJoin(innerJoin);
        query.addSelectColumn(Column.getColumn("Resource","RESOURCE_ID").count());

        Criteria managedCri=new Criteria(Column.getColumn("ManagedComputer","MANAGED_STATUS"),61,0);
        query.setCriteria(domainNameCri.and(managedCri));

        // This is true when DBUtil reports a non-zero result for rows in the server's current
        // NetBIOS domain that also match the MANAGED_STATUS criterion.
        return DBUtil.getRecordCount(query)!=0;
    }
    private int getADUsersCount()throws Exception{

        SelectQuery query=new SelectQueryImpl(Table.getTable("AaaLogin"));
        // Logins are matched on DOMAINNAME equal to an ActiveDirectoryInfo DEFAULTDOMAIN. If
        // several AD rows share that domain, a login joins once per matching row.
        Join innerJoin=new Join(Table.getTable("AaaLogin"),Table.getTable("ActiveDirectoryInfo"),new String[]{"DOMAINNAME"},new String[]{"DEFAULTDOMAIN"},2);
        query.addJoin(innerJoin);
        query.addSelectColumn(Column.getColumn("AaaLogin","LOGIN_ID").count());

        return DBUtil.getRecordCount(query);
    }

}
