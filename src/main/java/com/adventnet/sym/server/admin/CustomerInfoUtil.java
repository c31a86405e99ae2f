/*
 * Administers customers on top of CustomerInfoUtilCore: it adds, deletes and looks up customers,
 * and gives each new customer its own copies of default data. The seeding methods read a defaults
 * table, copy each row into a customer table under the customer's id, and store the batch with one
 * add; each of them logs and swallows failures instead of throwing. Adding goes through the
 * inherited core method and then sets up a default replication policy and remote office. Deleting
 * uninstalls agents, ends billing, removes the CustomerInfo row and then notifies customer
 * listeners. Other methods convert between names and ids, resolve logo files, and build a
 * customer's root certificate.
 */
package com.adventnet.sym.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.agent.AgentUninstaller;
import com.adventnet.sym.server.config.ConfigUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.util.BranchOfficeUtil;
import com.adventnet.sym.server.util.SecurityUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.admin.som.ReplicationPolicyUtil;
import com.me.dc.integration.core.IntegrationDBUtil;
import com.me.dc.msp.core.billing.ServicePlanManagementHandler;
import com.me.devicemanagement.framework.server.certificate.CertificateConstants;
import com.me.devicemanagement.framework.server.customer.CustomerEvent;
import com.me.devicemanagement.framework.server.customer.CustomerHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI;
import com.me.devicemanagement.framework.server.util.DateTimeUtil;
import com.me.devicemanagement.framework.start.util.CertificateGenerator;

import java.io.File;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;

public class CustomerInfoUtil extends CustomerInfoUtilCore{
    /**
     * Created lazily by getInstance and then shared, so every caller of getInstance works on this
     * one object.
     */
    private static CustomerInfoUtil custInfoUtil = null;

    /**
     * Synchronized so two threads calling first at the same time cannot each create an instance;
     * once the field is set, every later call returns the same object.
     */
    public static synchronized CustomerInfoUtil getInstance() {
        if (custInfoUtil == null) {
            custInfoUtil = new CustomerInfoUtil();
        }
        return custInfoUtil;
    }

    /**
     * The file of the logo on the customer's reports and mails: the customer's own logo when one is
     * uploaded, otherwise the product's logo of the console theme (the rebranded one when the
     * product is rebranded).
     */
    public String getLogoPath(Long customerId) {
        // the folder that holds client-data, as DCMetaDataUtil.getClientDataParentDir gives it
        String webDir = SyMUtil.getServerHomeDir() + File.separator + "webapps" + File.separator + "DesktopCentral";
        // With a null id the customer logo lookup is skipped and the theme logo is returned.
        if (customerId != null) {
            File customerLogo = new File(webDir + File.separator + "client-data" + File.separator + customerId + File.separator
                    + "customer-data" + File.separator + "logo", "customer-logo.png");
            // isFile is false for a missing path and also for a directory of that name, so only an
            // actual uploaded file replaces the theme logo.
            if (customerLogo.isFile()) {
                return customerLogo.getAbsolutePath();
            }
        }
        // parseBoolean is true only for the text true in any letter case; a missing parameter
        // (null) or any other value falls back to the product logo.
        boolean isRebranded = Boolean.parseBoolean(SyMUtil.getSyMParameter("IS_REBRANDED"));
        return webDir + File.separator + "images" + File.separator + SyMUtil.getInstance().getTheme()
                + File.separator + (isRebranded ? "rebranded-logo.gif" : "dc-logo.gif");
    }

    /**
     * The web path (under the web application, '/' separated) of the logo the console shows: the
     * product's logo of the console theme, the rebranded one when the product is rebranded.
     */
    public String getRebrandLogoPathForWebConsole() {
        boolean isRebranded = Boolean.parseBoolean(SyMUtil.getSyMParameter("IS_REBRANDED"));
        return "/images/" + SyMUtil.getInstance().getTheme() + "/" + (isRebranded ? "rebranded-logo.gif" : "dc-logo.gif");
    }

    /**
     * The ids are the keys of the managed computers count map, so a customer that does not appear
     * in that map is not returned; the array order is whatever the map's key set gives.
     */
    public Long[] getManagedCustomers() throws SyMException {
        Map managedItemCustomerMapping = getInstance().getManagedComputersCount();
        return (Long []) managedItemCustomerMapping.keySet().toArray(new Long[0]);
    }
    /**
     * Returns success or failure instead of throwing; an exception at any step stops every later
     * step, so for example a billing failure leaves the CustomerInfo row in place and no listeners
     * are called.
     */
    public String deleteCustomer(Long customerId, Long userId) {
        String sMessage="";
        try {
            AgentUninstaller.getInstance().unInstallAgentsUnderCustomer(customerId, userId);
            ConfigUtil.updateCollectionStateForCustomer(customerId);
            // The customer's properties are read before the row is deleted because the
            // CustomerEvent built after the delete needs them, and by then they can no longer be
            // read from CustomerInfo.
            Properties customerProperties = getInstance().getCustomerInfo(customerId);
            new ServicePlanManagementHandler().endBillingProcess(new Long[]{customerId}, null);
            Criteria crt = new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_ID"), customerId, 0);
            // Deletes by criteria on CustomerInfo's CUSTOMER_ID, so only the row or rows of this
            // customer are removed.
            SyMUtil.getPersistence().delete(crt);
            CustomerEvent customerEvent = new CustomerEvent(customerId, customerProperties);
            CustomerHandler.getInstance().invokeCustomerListeners(customerEvent, 1001);
            sMessage="success";
        } catch (Exception ee) {
            out.log(Level.WARNING, "Caught exception while deleting a customer : {0} {1}", new Object[]{customerId,ee.getStackTrace()});
            sMessage="failure";
        }
     return sMessage;
    }

    /**
     * Gives a customer its own copy of the help desk mail templates, but only when no
     * AgentSettings row is linked to the customer yet; if one exists nothing changes, so calling
     * it again does no harm.
     */
    public static void populateMailPropsTemplateForCust(Long customerId){
        out.log(Level.INFO," Inside populateMailPropsTemplateForCust for customerId : {0}", new Object[]{customerId});
        try{
            Persistence per = (Persistence) BeanUtil.lookup("Persistence");
            String baseTblName = "AgentSettings";

            Table table = Table.getTable(baseTblName);
            Criteria custCrit = new Criteria(Column.getColumn("AgentSettingsToCustRel","CUSTOMER_ID"),customerId,0);
            SelectQuery query = new SelectQueryImpl(table);

            // Both relation tables are joined to AgentSettings on SETTINGS_ID, and the criteria on
            // AgentSettingsToCustRel limits the result to this customer's settings.
            query.addJoin(new Join(baseTblName, "AgentSettingsToCustRel", new String[]{"SETTINGS_ID"}, new String[]{"SETTINGS_ID"},1));
            query.addJoin(new Join(baseTblName, "HelpDeskMailToCustRel", new String[]{"SETTINGS_ID"}, new String[]{"SETTINGS_ID"},1));
            query.addSelectColumn(new Column(null, "*"));
            query.setCriteria(custCrit);
            DataObject agentSetDO = per.get(query);

            // An empty result means the customer has no settings, so a settings row, its link to
            // the customer and one mail row per template are built in the same DataObject.
            if(agentSetDO.isEmpty()){

                out.log(Level.INFO," no data for customerId : {0}", new Object[]{customerId});
                Row agentSetRow = new Row("AgentSettings");
                agentSetDO.addRow(agentSetRow);

                Row agentSetCustRow = new Row("AgentSettingsToCustRel");
                // The link row takes the SETTINGS_ID value the new AgentSettings row holds before
                // it is stored, which is why all the rows are written together by the single
                // per.add below and not one at a time.
                agentSetCustRow.set("SETTINGS_ID", agentSetRow.get("SETTINGS_ID"));
                agentSetCustRow.set("CUSTOMER_ID", customerId);
                agentSetDO.addRow(agentSetCustRow);

                table = Table.getTable("HelpDeskMailProps");
                SelectQuery sq2 = new SelectQueryImpl(table);
                sq2.addSelectColumn(new Column(null, "*"));
                DataObject dobj2 = per.get(sq2);

                Row row;
                // Each HelpDeskMailProps template gives one HelpDeskMailToCustRel row with the
                // same subject, content and display order; if there are no templates, only the
                // settings row and its link are added.
                for(Iterator itr = dobj2.getRows("HelpDeskMailProps"); itr.hasNext();) {
                    row = (Row) itr.next();
                    Row mailCustRow = new Row("HelpDeskMailToCustRel");
                    mailCustRow.set("SUBJECT", row.get("SUBJECT"));
                    mailCustRow.set("CONTENT", row.get("CONTENT"));
                    mailCustRow.set("ORDER_OF_DISPLAY", row.get("ORDER_OF_DISPLAY"));
                    mailCustRow.set("SETTINGS_ID",agentSetRow.get("SETTINGS_ID")); // mail rows share the settings id of the new AgentSettings row
                    agentSetDO.addRow(mailCustRow);
                }
                out.log(Level.INFO," DataObject : {0}", new Object[]{agentSetDO});
                per.add(agentSetDO);

            }
        }catch(Exception ee){out.log(Level.WARNING,"ERROR IS:",ee);}
    }
    
    /**
     * Copies each default software category name into InvSWCategory under this customer; it does
     * not check for categories the customer already has, and an empty defaults table gives an
     * empty add.
     */
    public  void mapDefaultSWCategoriesToCustomer(Long customerID) {
        String sourceMethod = "CustomerInfoAction::mapDefaultSWCategoriesToCustomer";
        try {
            DataObject defCategDO = SyMUtil.getPersistence().get("InvDefaultSWCategory", (Criteria) null);
            DataObject mapCustCategDO = new WritableDataObject();
            Iterator iterator = defCategDO.getRows("InvDefaultSWCategory");
            while(iterator.hasNext()) {
                Row row = (Row) iterator.next();
                String categoryName = (String) row.get("SW_CATEGORY_NAME");
                Row categRow = new Row("InvSWCategory");
                categRow.set("SW_CATEGORY_NAME", categoryName);
                categRow.set("CUSTOMER_ID", customerID);
                mapCustCategDO.addRow(categRow);
            }
            SyMUtil.getPersistence().add(mapCustCategDO);
        } catch (Exception ex) {
            out.log(Level.WARNING, "{0} --> Exception while mapping default software categories to a customer in DB ... {1}", new Object[]{sourceMethod, ex.getStackTrace()});
        }
    }
    
    /**
     * Copies each default scan setting (class id and enabled flag) into InvScanSetting under this
     * customer.
     */
    public  void mapDefaultScanSettingToCustomer(Long customerID) {
        String sourceMethod = "CustomerInfoAction::mapDefaultScanSettingToCustomer";
        try {
            DataObject defScanDO = SyMUtil.getPersistence().get("InvDefaultScanSetting", (Criteria) null);
            DataObject mapCustScanDO = new WritableDataObject();
            Iterator iterator = defScanDO.getRows("InvDefaultScanSetting");
            while(iterator.hasNext()) {
                Row row = (Row) iterator.next();
                Integer classID = (Integer) row.get("CLASS_ID");
                // The cast Boolean is unboxed here, so a null IS_SCAN_ENABLED throws
                // NullPointerException, which the catch below logs; then no rows at all are added
                // for the customer.
                boolean isScanEnabled = (Boolean) row.get("IS_SCAN_ENABLED");
                Row scanSettingRow = new Row("InvScanSetting");
                scanSettingRow.set("CLASS_ID", classID);
                scanSettingRow.set("IS_SCAN_ENABLED", isScanEnabled);
                scanSettingRow.set("CUSTOMER_ID", customerID);
                mapCustScanDO.addRow(scanSettingRow);
            }
            SyMUtil.getPersistence().add(mapCustScanDO);
        } catch (Exception ex) {
            out.log(Level.WARNING, sourceMethod+"{0} --> Exception while mapping default scan setting to a customer in DB ... {1}", new Object[]{sourceMethod, ex.getStackTrace()});
        }
    }

    @Override
    public Long addCustomer(Properties customerInfo) {
        // Starts at -2 so that if super.addCustomer throws, the caller gets the same value as a
        // failed add.
        Long customerId = -2L;
        try {
            customerId = super.addCustomer(customerInfo);
            if (customerId.equals(-1L) || customerId.equals(-2L)) { //duplicate customer name || failed
                return customerId;
            }
            // The default replication policy and default remote office are created only in MSP
            // mode; if either throws, the exception is only logged and the new id is still
            // returned, since the customer already exists.
            if(isMSP()) {
                ReplicationPolicyUtil.addDefaultReplicationpolicy(customerId, customerInfo);
                BranchOfficeUtil.createDefaultRO(customerId, customerInfo);
            }
        } catch (Exception exp) {
            out.log(Level.INFO, "Exception while allocating customer", exp); //No I18N
        }
        return customerId;
    }

    @Override
    @Deprecated
    public Long addCustomer(String customerName, Properties customerInfo) {
        // Same flow as addCustomer(Properties), but the name is passed separately and the default
        // replication policy and remote office are created under isSAS instead of isMSP.
        Long customerId = -2L;
        try {
            customerId = super.addCustomer(customerName, customerInfo);
            if (customerId.equals(-1L) || customerId.equals(-2L)) { //duplicate customer name || failed
                return customerId;
            }
            if(isSAS()) {
                ReplicationPolicyUtil.addDefaultReplicationpolicy(customerId, customerInfo);
                BranchOfficeUtil.createDefaultRO(customerId, customerInfo);
            }
        } catch (Exception exp) {
            out.log(Level.INFO, "Exception while allocating customer", exp); //No I18N
        }
        return customerId;
    }

    /**
     * Creates or updates the customer's single ComputerLimitToCustomerMapping row; the one update
     * call at the end stores either a newly added row or the changed one.
     */
    public void addorUpdateComputerAllocation(Long customerID, int computerLimit) {
        try {
            Criteria criteria = new Criteria(new Column("ComputerLimitToCustomerMapping", "CUSTOMER_ID"), customerID, 0, false);
            DataObject cmInfoDO = SyMUtil.getPersistence().get("ComputerLimitToCustomerMapping", criteria);
            Row cmInfoRow = cmInfoDO.getRow("ComputerLimitToCustomerMapping");
            // No existing row: a new one is added to the fetched DataObject, so the update call
            // below inserts it.
            if (cmInfoRow == null) {
                cmInfoRow = new Row("ComputerLimitToCustomerMapping");
                cmInfoRow.set("CUSTOMER_ID", customerID);
                cmInfoRow.set("NO_OF_COMPUTERS", computerLimit);
                cmInfoDO.addRow(cmInfoRow);
            } else {
                cmInfoRow.set("NO_OF_COMPUTERS", computerLimit);
                cmInfoDO.updateRow(cmInfoRow);
            }
            // Failures here are only logged, so the caller cannot tell whether the limit was
            // stored.
            SyMUtil.getPersistence().update(cmInfoDO);
        } catch (Exception e) {
            out.log(Level.INFO, "Exception : ", e);
        }
    }
    @Override
    public ArrayList<Long> getCustomerIDsForLogIn(Long loginId) {
        return super.getCustomerIDsForLogIn(loginId);
    }
    
    /**
     * True only when the configuration value is exactly the lower-case text true; null, TRUE or
     * any other text give false.
     */
    public static boolean getIsSASFromPersistence() {
        String configSAS = PersistenceInitializer.getConfigurationValue("isSAS"); //No I18N
        return (configSAS != null && configSAS.equals("true")) ? true : false;     //No I18N
    }

    @Deprecated
    public void addCustomerDomainSyncDetails(Long customerId) {
        try {
            WritableDataObject dataObject = new WritableDataObject();
            Row syncTimeRow = new Row("DomainSyncTimeDetails");
            // The customer's TimeZone is turned into a zone id text, which is used for both the
            // date and the stored TIME_ZONE.
            String zoneId = getCustomerTimeZone(customerId).toZoneId().toString();

            if (zoneId == null) {
                zoneId = Calendar.getInstance().getTimeZone().toString();
            }
            // ZoneId.of rejects the short id IST unless an alias map is given, so it is replaced
            // by a region id before ZoneId.of and TimeZone.getTimeZone use it.
            if (zoneId.equalsIgnoreCase("IST")) {
                zoneId = "Asia/Calcutta";
            }

            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy");
            // Today's date in the customer's zone, as dd/MM/yyyy, so the midnight computed next is
            // local to the customer and not to the server.
            String strDate = LocalDate.now(ZoneId.of(zoneId)).format(formatter);
            // Sync time is set to the next midnight in the customer's zone.
            Long syncTime = DateTimeUtil.getUTCTimestampFromTextTime(strDate + " 00:00:00", "dd/MM/yyyy HH:mm:ss", TimeZone.getTimeZone(zoneId));
            // 1000 * 60 * 60 * 24 is 86,400,000 ms, which fits in an int, so the product does not
            // overflow before being added to the Long.
            syncTime = syncTime + 1000 * 60 * 60 * 24; // 1 day ahead

            syncTimeRow.set("CUSTOMER_ID", customerId); //No I18N
            syncTimeRow.set("SCHEDULED_SYNC_TIME", syncTime); //No I18N
            syncTimeRow.set("TIME_ZONE", zoneId); //No I18N
            dataObject.addRow(syncTimeRow);
            // One DomainSyncTimeDetails row is added per call; any failure, including an unknown
            // zone id, is only logged with the customer id.
            SyMUtil.getPersistence().add(dataObject);
        } catch (Exception e) {
            out.log(Level.SEVERE, "Exception occurred while storing domain sync time for customer : {0}", customerId); //No I18N
        }
    }

    /**
     * Gives the customer one InvCertStoreSetting row for each certificate store, each starting as
     * disabled.
     */
    public  void populateDefaultCertStoreSetting(Long customerId) {
        String sourceMethod = "CustomerInfoAction::populateDefaultCertStoreSetting";
        try {
            DataObject certStoreDO = SyMUtil.getPersistence().get("InvCertificateStores", (Criteria) null);
            DataObject custStoreSettingDO = new WritableDataObject();
            Iterator certStoreRows = certStoreDO.getRows("InvCertificateStores");
            while(certStoreRows.hasNext()) {
                Row row = (Row) certStoreRows.next();
                Integer storeID = (Integer) row.get("CERTIFICATE_STORE_ID");
                Row custStoreSettingRow = new Row("InvCertStoreSetting");
                custStoreSettingRow.set("STORE_ID", storeID);
                custStoreSettingRow.set("CUSTOMER_ID", customerId);
                custStoreSettingRow.set("IS_ENABLED", false);
                custStoreSettingDO.addRow(custStoreSettingRow);
            }
            SyMUtil.getPersistence().add(custStoreSettingDO);
        } catch (Exception ex) {
            out.log(Level.WARNING, "{0} --> Exception while adding default certificate scan setting to a customer in DB ... {1}", new Object[]{sourceMethod, ex.getStackTrace()});
        }
    }

    /**
     * Returns only the ids from resourceList whose Resource row belongs to customerID; ids of
     * other customers or of no resource are left out.
     */
    public List<Long> filterCustomerMappedResource(List<Long> resourceList,Long customerID){
       // resourceList.toArray() runs before the try, so a null list throws NullPointerException to
       // the caller rather than giving an empty result.
       Criteria resourceCriteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"),resourceList.toArray(),8);
       Criteria customerCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"),customerID,0);
       SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
       selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
       selectQuery.setCriteria(resourceCriteria.and(customerCriteria));
       List<Long> filteredList = new ArrayList<Long>();


       try{
           // Reads through the read-only persistence; the result follows the order in which rows
           // come back, not the order of resourceList.
           DataObject dataObject = SyMUtil.getReadOnlyPersistence().get(selectQuery);
           Row resourceRow;
           for(Iterator iterator = dataObject.getRows("Resource");iterator.hasNext();){
            resourceRow = (Row)iterator.next(); 
            filteredList.add((Long)resourceRow.get("RESOURCE_ID"));
           }

       }catch(Exception ex){
           out.log(Level.SEVERE,"Exception while filtering resourceList based on CustomerID",ex);
       }
       return filteredList;
    }
    
    /**
     * Makes sure the customer has a root CA certificate and key in its server data folder, copies
     * the certificate (not the key) to its client data folder, then records the pair in the
     * database and writes the secure communication JSON; every failure is thrown to the caller.
     */
    public void generateRootCertificateForCustomer(Long customerID) throws Exception {
        out.log(Level.INFO, "generateRootCertificateForCustomer() method starts");
        String directoryToCreateRootCertificate = CertificateConstants.getCxRootCertServerDataPath(customerID, true);

        String rootCertPath = directoryToCreateRootCertificate + File.separator + "DMRootCA.crt";
        String rootKeyPath = directoryToCreateRootCertificate + File.separator + "DMRootCA.key";

        String directoryToPlaceRootCertificate = CertificateConstants.getCxRootCertClientDataPath(customerID, true);
        String rootCertPathToPlace = directoryToPlaceRootCertificate + File.separator + "DMRootCA.crt";

        String[] authorityNames = {"ManageEngineCA-MSP-DS", "ManageEngine"};

        // The certificate's authority names depend on isSAS, so the two deployment modes issue
        // roots under different names.
        if (isSAS()) {
            authorityNames = new String[]{"ManageEngineCA-DS-CA", "ManageEngine-DS-CA"};
        }

        FileAccessAPI fileAccessAPI = ApiFactory.getFileAccessAPI();
        if (!fileAccessAPI.isFileExists(directoryToCreateRootCertificate)) {
            fileAccessAPI.createDirectory(directoryToCreateRootCertificate);
        }
        if (!fileAccessAPI.isFileExists(directoryToPlaceRootCertificate)) {
            fileAccessAPI.createDirectory(directoryToPlaceRootCertificate);
        }

        // A new pair is generated only when both the certificate and the key are missing; if one
        // of them exists, nothing is generated and the existing files are used for the steps
        // below.
        if (!fileAccessAPI.isFileExists(rootCertPath) && !fileAccessAPI.isFileExists(rootKeyPath)) {
            CertificateGenerator.getInstance().generateCARootCertificate(rootCertPath, rootKeyPath, authorityNames);
        }

        // Copied every time, so the client data copy is refreshed even when the root already
        // existed.
        fileAccessAPI.copyFile(rootCertPath, rootCertPathToPlace);

        SecurityUtil.addRootCertificateInDatabase(rootCertPath, rootKeyPath, customerID, false);

        SecurityUtil.createSecureCommJson(customerID);

        out.log(Level.INFO, "generateRootCertificateForCustomer() method ends");
    }

    /**
     * Lists the id, name and email of each CustomerInfo row whose SCOPE matches the criteria
     * value, one Properties per customer, in ascending name order.
     */
    public List getCustomerInfoSortedList() throws SyMException {
        ArrayList<Properties> custInfoList = new ArrayList<>();
        String sourceMethod = "CustomerInfoUtil::getCustomerInfoSortedList";
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomerInfo"));
            List<Column> colList = new ArrayList<>();
            colList.add(Column.getColumn("CustomerInfo", "CUSTOMER_ID"));
            colList.add(Column.getColumn("CustomerInfo", "CUSTOMER_NAME"));
            colList.add(Column.getColumn("CustomerInfo", "CUSTOMER_EMAIL"));
            selectQuery.addSelectColumns(colList);
            selectQuery.addSortColumn(new SortColumn("CustomerInfo", "CUSTOMER_NAME", true));
            selectQuery.setCriteria(new Criteria(new Column("CustomerInfo", "SCOPE"), Integer.valueOf(1), 0));
            DataObject cmInfoDO = SyMUtil.getPersistence().get(selectQuery);
            Iterator cmInfoRows = cmInfoDO.getRows("CustomerInfo");
            while (cmInfoRows.hasNext()) {
                Row cmInfoRow = (Row) cmInfoRows.next();
                Properties prop = new Properties();

                prop.put("CUSTOMER_ID", cmInfoRow.get("CUSTOMER_ID"));
                prop.put("CUSTOMER_NAME", cmInfoRow.get("CUSTOMER_NAME"));
                prop.put("CUSTOMER_EMAIL", cmInfoRow.get("CUSTOMER_EMAIL"));

                custInfoList.add(prop);
            }

            return custInfoList;
        } catch (DataAccessException ex) {
            out.log(Level.WARNING, "{0} --> Exception while getting customer info list {1}", new Object[]{sourceMethod, ex.getStackTrace()});
            throw new SyMException(1001, ex);
        }

    }
    /**
     * Returns the list of customers who are enabled with integration products
     */
    public List getIntegratedProductCustomers() throws Exception{
        Properties customerProperties = new Properties();
        customerProperties.put("IS_MSP_SERVICE_ENABLED", false);
        CustomerHandler.getInstance().invokeIntegratedProductCustomerListeners(customerProperties, 1004);
        return (List)customerProperties.get("CUSTOMERS_LIST");
    }
    /**
     * Returns the status of the mapped CustomerID.
     */
    public Boolean getMappedCustomerStatus(Long customerID) throws Exception{
        // The first IntegratedProductCustomerMapping row found for the customer decides the
        // result.
        DataObject dataObject = IntegrationDBUtil.getCustomerProductDataMapping(customerID,null,null,null,null);
        
        Row activelyMappedRow = dataObject!=null && !dataObject.isEmpty() ? dataObject.getFirstRow("IntegratedProductCustomerMapping"):null; //No I18N
        // Gives three outcomes: true or false from IS_ACTIVE, or null when the customer has no
        // mapping row or the lookup returns nothing.
        if(activelyMappedRow!=null){
            return (Boolean)activelyMappedRow.get("IS_ACTIVE");
        }
        return null;
    }

    /** The id of the customer of that name (case ignored); -1 when there is none. */
    public Long getCustomerProperty(String customerName) {
        return getCustomerId(customerName);
    }

    /** Whether a customer other than customerId already has the name (case ignored). */
    public boolean anotherCustomerHasSameName(Long customerId, String customerName) throws Exception {
        // Excluding customerId lets a customer keep or re-save its own name; for example, customer
        // 5 saving its current name gives false unless another customer has it.
        Criteria criteria = new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_NAME"), customerName, 0, false)
                .and(new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_ID"), customerId, 1));
        return !SyMUtil.getPersistence().get("CustomerInfo", criteria).isEmpty();
    }

    /** The ids of every customer. */
    public List<Long> getAllCustomerIDs() {
        return getCustomerIdList();
    }

    /** Takes each of the users away from each of the customers (their LoginUserCustomerMapping rows). */
    public void removeUserListForCustomer(Long[] userIds, Long[] customerIds) throws Exception {
        // Returns before building the criteria, so no delete runs with a null or empty list.
        if (userIds == null || userIds.length == 0 || customerIds == null || customerIds.length == 0) {
            return;
        }
        // Every user and customer pair is matched, so 2 users and 3 customers remove up to 6
        // mapping rows.
        Criteria criteria = new Criteria(Column.getColumn("LoginUserCustomerMapping", "DC_USER_ID"), userIds, 8)
                .and(new Criteria(Column.getColumn("LoginUserCustomerMapping", "CUSTOMER_ID"), customerIds, 8));
        SyMUtil.getPersistence().delete(criteria);
    }

    /**
     * The comma separated ids of the named customers, each added first when there is no customer
     * of the name; every customer's id when no names are given.
     */
    public String createAndGetCustomerIDS(String[] customerNames) {
        List<Long> customerIds = new ArrayList<Long>();
        // A null array means every customer; an empty array gives no ids.
        if (customerNames == null) {
            customerIds.addAll(getCustomerIdList());
        } else {
            for (String customerName : customerNames) {
                Long customerId = getCustomerId(customerName);
                // Long compared with the long literal is unboxed, so this compares values, not
                // references; getCustomerId gives -1 for an unknown name.
                if (customerId == -1L) {
                    Properties customerInfo = new Properties();
                    customerInfo.put("CUSTOMER_NAME", customerName);
                    customerId = addCustomer(customerInfo);
                }
                // addCustomer returns -1 or -2 when the add fails, so those names are left out;
                // for example names A (id 3) and B (add failed) give 3.
                if (customerId != null && customerId > 0) {
                    customerIds.add(customerId);
                }
            }
        }
        return joinIds(customerIds);
    }

    /** The comma separated ids of the customers of those names; names no customer has are left out. */
    public String getCustomerIdListFromNames(String[] customerNames) {
        List<Long> customerIds = new ArrayList<Long>();
        // A null array throws NullPointerException here, since, unlike createAndGetCustomerIDS, it
        // has no null check.
        for (String customerName : customerNames) {
            Long customerId = getCustomerId(customerName);
            if (customerId != -1L) {
                customerIds.add(customerId);
            }
        }
        return joinIds(customerIds);
    }

    /**
     * Puts commas only between ids, so [3, 7] gives 3,7 and a single id gives it with no comma.
     */
    private static String joinIds(List<Long> ids) {
        StringBuilder joined = new StringBuilder();
        for (Long id : ids) {
            if (joined.length() > 0) {
                joined.append(',');
            }
            joined.append(id);
        }
        return joined.toString();
    }

    /** The CustomerInfo rows under the criteria (every customer when null), ordered by id. */
    public DataObject getCustomerInfoDOForAPI(Criteria criteria) throws Exception {
        // Selects every CustomerInfo column; the sort by CUSTOMER_ID ascending applies with or
        // without criteria.
        SelectQuery query = new SelectQueryImpl(Table.getTable("CustomerInfo"));
        query.addSelectColumn(Column.getColumn("CustomerInfo", "*"));
        if (criteria != null) {
            query.setCriteria(criteria);
        }
        query.addSortColumn(new SortColumn(Column.getColumn("CustomerInfo", "CUSTOMER_ID"), true));
        return SyMUtil.getPersistence().get(query);
    }

    /** The file of the customer's logo, as {@link #getLogoPath(Long)}. */
    public String getCustomerLogoPath(Long customerId) {
        return getLogoPath(customerId);
    }
}
