package com.adventnet.sym.server.inventory;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.sym.server.util.DCMetaDataUtil;
import com.me.dc.server.factory.SoMApiFactoryProvider;
import com.me.dc.som.core.Computer;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.factory.DBHandlerFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Logger;

/**
 * Inventory software helpers: per-customer notification settings and their XML, group license
 * usage, seeding of summary rows, and recording of failed uninstalls.
 */
public class InvSWUtils {
    private static Logger logger = Logger.getLogger("InventoryLog");
    private static String sourceClass = "InvSWUtils";

    /**
     * Saves the notification settings and returns the customer IDs it worked on, which can be
     * passed to populateSWNotificationXML. Errors are logged, not thrown. Null comes back when MSP
     * all-customer mode finds no customers.
     */
    public Long[] updateSWNotification(String maxCount, String timeLimit, String isNotficationEnabled, String isAllCustomers, String customerName) {
        String sourceMethod = "updateSWNotification";
        Long[] customerIDs = null;
        try {
            // Only the exact string "true" selects all customers. With MSP on, a null
            // isAllCustomers throws here and ends in the generic catch.
            if (CustomerInfoUtil.getInstance().isMSP() && isAllCustomers.equals("true")) {
                customerIDs = CustomerInfoUtil.getInstance().getCxIdsWithMspFilter(0);
                if (customerIDs != null && customerIDs.length > 0) {
                    // All customers' rows are read in one call. Each customer's row is then picked
                    // out of this object, so a single update writes every change.
                    Criteria cIDCri = new Criteria(new Column("InvSWNotificationInfo", "CUSTOMER_ID"), customerIDs, 8);
                    DataObject swNotificationObj = SyMUtil.getPersistence().get("InvSWNotificationInfo", cIDCri);
                    if (swNotificationObj != null) {
                        for (Long customerID : customerIDs) {
                            // A new row is built per customer because CUSTOMER_ID differs for each
                            // one.
                            Row swNotificationRow = getSWNotificationRow(maxCount, timeLimit, isNotficationEnabled, customerID);
                            Criteria cri = new Criteria(new Column("InvSWNotificationInfo", "CUSTOMER_ID"), customerID, 0);
                            Row swNotifyRow = swNotificationObj.getRow("InvSWNotificationInfo", cri);
                            if (swNotifyRow != null) {
                                // The new values are copied into the fetched row, so the existing
                                // record is updated instead of a second row being inserted for the
                                // same customer.
                                swNotifyRow.setAll(swNotificationRow.getValues());
                                swNotificationObj.updateRow(swNotifyRow);
                            } else {
                                swNotificationObj.addRow(swNotificationRow);
                            }
                        }
                        // This one update saves both the updated and the newly added rows.
                        SyMUtil.getPersistence().update(swNotificationObj);
                    }
                }
            } else {
                // Without MSP all-customer mode, the default customer is used. Under MSP, a given
                // customer name overrides it.
                Long customerID = CustomerInfoUtil.getInstance().getDefaultCustomer();
                if (CustomerInfoUtil.getInstance().isMSP() && customerName != null) {
                    customerID = CustomerInfoUtil.getInstance().getCustomerId(customerName);
                }
                customerIDs = new Long[1];
                customerIDs[0] = customerID;
                Criteria cri = new Criteria(new Column("InvSWNotificationInfo", "CUSTOMER_ID"), customerID, 0);
                DataObject swNotificationObj = SyMUtil.getPersistence().get("InvSWNotificationInfo", cri);
                Row swNotificationRow = getSWNotificationRow(maxCount, timeLimit, isNotficationEnabled, customerID);
                if (swNotificationObj != null && !swNotificationObj.isEmpty()) {
                    // Only the first row is taken, since the read is filtered to one customer.
                    Row swNotifyRow = swNotificationObj.getRow("InvSWNotificationInfo");
                    swNotifyRow.setAll(swNotificationRow.getValues());
                    swNotificationObj.updateRow(swNotifyRow);
                } else {
                    swNotificationObj.addRow(swNotificationRow);
                }
                SyMUtil.getPersistence().update(swNotificationObj);
            }
        } catch (DataAccessException de) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException occurred : ", de);
        } catch (SyMException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "SyMException occurred : ", ex);
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred : ", ex);
        }
        return customerIDs;
    }

    /**
     * Recomputes license usage for a group software entry. Errors are logged and rethrown to the
     * caller.
     */
    public void checkAndUpdateLicenseDetailsForGroups(Long parentSWID, Long previousParentID) throws Exception {
        String sourceMethod = "checkAndUpdateLicenseDetailsForGroups";
        SyMLogger.debug(logger, "InvSWUtils", sourceMethod, "Going to update the group license details");
        try {
            long licenseID = InvDBUtil.getLicenseID(parentSWID);
            // Only entries with a linked license (ID above zero) are touched.
            if (licenseID > 0) {
                //update the license details for the group sw
                InvDBUtil.updateLicenseToSWRelTable(parentSWID, licenseID);
                int count = InvDBUtil.getSWInstalledCount(parentSWID);
                int totalPurchased = InvDBUtil.getTotalCopiesPurchased(licenseID);
                // This can go negative when installs exceed purchases. For example, 10 purchased
                // and 12 installed gives -2.
                int remCount = totalPurchased - count;
                long expiryDate = InvDBUtil.getExpiryDate(licenseID);
                boolean isExpired = InvDBUtil.isLicenseExpired(expiryDate);
                SyMLogger.debug(logger, sourceClass, sourceMethod, "<<License Details>> Software ID:" + parentSWID + " Installed Count:" + count + " Total Purchased Count:" + totalPurchased + " Rem. Copies:" + remCount);
                InvDBUtil.updateLicenseUsageTable(parentSWID, parentSWID, count, remCount, isExpired);
                SyMLogger.debug(logger, sourceClass, sourceMethod, "Updated the license details for the group");
                // Seeds a zero-count summary row when none exists yet.
                if (!InvDBUtil.isTechSWSummaryPresent(parentSWID)) {
                    updateLicensedSoftwareIDs(parentSWID);
                }
                InvDBUtil.updateSWType(parentSWID, true);
            }
        } catch (Exception exc) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred : ", exc);
            throw exc;
        }
    }

    /**
     * Writes sw-notification-info.xml for each customer and registers it in the metadata
     * repository. customerIDs must not be null. Customers without a settings row are skipped. An
     * exception stops the loop for all remaining customers.
     */
    public static void populateSWNotificationXML(Long[] customerIDs) {
        String sourceMethod = "populateSWNotificationXML";
        SyMLogger.debug(logger,sourceClass,sourceMethod,"inside populate xml for software notification...");
        String fileName = "";
        OutputStream outStream = null;
        try {
            for(Long customerID : customerIDs){
                SelectQuery query = new SelectQueryImpl(new Table("InvSWNotificationInfo"));
                Criteria criteria = new Criteria(Column.getColumn("InvSWNotificationInfo", "CUSTOMER_ID"), customerID, 0);
                query.setCriteria(criteria);
                query.addSelectColumn(new Column("InvSWNotificationInfo", "CUSTOMER_ID"));
                query.addSelectColumn(new Column("InvSWNotificationInfo", "MAXIMUM_COUNT"));
                query.addSelectColumn(new Column("InvSWNotificationInfo", "TIME_LIMIT"));
                query.addSelectColumn(new Column("InvSWNotificationInfo", "IS_NOTIFICATION_ENABLE"));
                SyMLogger.debug(logger,sourceClass,sourceMethod,"Query to get software notification for customer : "+RelationalAPI.getInstance().getSelectSQL(query));
                DataObject dobj = SyMUtil.getPersistence().get(query);
                SyMLogger.debug(logger,sourceClass,sourceMethod,"software notification dobj : "+dobj);
                if (!dobj.isEmpty()) {
                    // folderName is the absolute path on disk. directory is the same layout
                    // relative to client-data, and that relative form is registered in the
                    // repository.
                    String folderName = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + customerID + File.separator + "inventory" + File.separator + "settings";
                    String directory = "client-data" + File.separator + customerID + File.separator + "inventory" + File.separator + "settings";
                    if (!ApiFactoryProvider.getFileAccessAPI().isFileExists(folderName)) {
                        ApiFactoryProvider.getFileAccessAPI().createDirectory(folderName);
                        SyMLogger.debug(logger, sourceClass, sourceMethod, "created : " + folderName);
                    }
                    fileName = folderName + File.separator + "sw-notification-info.xml";
                    if (!fileName.equalsIgnoreCase("")) {
                        // The old file is deleted first so the new write replaces its content
                        // completely.
                        ApiFactoryProvider.getFileAccessAPI().deleteFile(fileName);
                        outStream = ApiFactoryProvider.getFileAccessAPI().writeFile(fileName);
                        Do2XmlConverter.transform(dobj, outStream, "settings", true);
                        SyMLogger.debug(logger, sourceClass, sourceMethod, "writing to : " + fileName);
                    }
                    // The file is registered first, then per-domain metadata is built, then master
                    // metadata. Master metadata comes last so it reflects the new entry.
                    SoMApiFactoryProvider.getDcMetaDataAPI().addOrUpdateMasterRepository("SoftwareNotificationData", directory, "sw-notification-info.xml", DCMetaDataUtil.DS_GLOBAL_DATA, customerID);
                    DCMetaDataUtil.getInstance().generateMetaDataForAllDomains("SoftwareNotificationData", customerID, true, "INVENTORY");
                    DCMetaDataUtil.getInstance().generateMasterMetaData(customerID);
                }
            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while fetchingsoftware notification to create XML... ", e);
        } finally {
            try {
                if (outStream != null) {
                    outStream.close();
                }
            } catch (IOException ex) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while closing stream... ", ex);
            }
        }
    }
    
    /**
     * Inserts a summary row with SW_COUNT 0 only when the software has none. add is called in both
     * cases. Errors are logged only.
     */
    public static void updateLicensedSoftwareIDs(long softwareID) {
        String sourceMethod = "updateLicensedSoftwareIDs";
        try {
            Long currentTime=System.currentTimeMillis();
            DataObject dataObject1 = new WritableDataObject();
            DataObject dataObject =  DataAccess.get("InvSWSummary", new Criteria(Column.getColumn("InvSWSummary", "SOFTWARE_ID"), softwareID, QueryConstants.EQUAL));
            if(dataObject.isEmpty()){
                Row sumRow = new Row("InvSWSummary");
                sumRow.set("SOFTWARE_ID", softwareID);
                sumRow.set("SW_COUNT", 0);
                sumRow.set("DB_UPDATED_TIME", currentTime);
                dataObject1.addRow(sumRow);
            }
            DBHandlerFactoryProvider.getDBHandler().add(dataObject1);
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error while populating licensed software ids", ex);
        }
    }

    /**
     * Each setting string must hold a number. Non-numeric or null input throws
     * NumberFormatException.
     */
    private Row getSWNotificationRow(String maxCount, String timeLimit, String isNotficationEnabled, Long customerID) {
        Row swNotificationRow = new Row("InvSWNotificationInfo");
        swNotificationRow.set("CUSTOMER_ID", customerID);
        swNotificationRow.set("MAXIMUM_COUNT", Integer.parseInt(maxCount));
        swNotificationRow.set("TIME_LIMIT", Long.parseLong(timeLimit));
        swNotificationRow.set("IS_NOTIFICATION_ENABLE", Integer.parseInt(isNotficationEnabled));
        return swNotificationRow;
    }

    // Records the failed uninstall status and remarks of the software in the DB
    public void populateUninstallSummary(DataObject dobj, Long customerID) {
        String sourceMethod = "populateUninstallSummary";
        try {
            // COMPUTER_NAME, DOMAIN_NETBIOS_NAME, CUSTOMER_ID, REMARKS and SOFTWARE_ID must be
            // present, or a null row throws and nothing is recorded. USER_SID and OS_PLATFORM are
            // optional.
            logger.fine("Uninstallation status update.");
            Row agentComputerName = dobj.getRow("AgentParams", new Criteria(Column.getColumn("AgentParams", "PARAM_NAME"), "COMPUTER_NAME", QueryConstants.EQUAL));
            Row domainName = dobj.getRow("AgentParams", new Criteria(Column.getColumn("AgentParams", "PARAM_NAME"), "DOMAIN_NETBIOS_NAME", QueryConstants.EQUAL));
            Row customerRow = dobj.getRow("AgentParams", new Criteria(Column.getColumn("AgentParams", "PARAM_NAME"), "CUSTOMER_ID", QueryConstants.EQUAL));
            Row remarksRow = dobj.getRow("AgentParams", new Criteria(Column.getColumn("AgentParams", "PARAM_NAME"), "REMARKS", QueryConstants.EQUAL));
            Row softwareIDRow = dobj.getRow("AgentParams", new Criteria(Column.getColumn("AgentParams", "PARAM_NAME"), "SOFTWARE_ID", QueryConstants.EQUAL));
            Row userSIDRow = dobj.getRow("AgentParams", new Criteria(Column.getColumn("AgentParams", "PARAM_NAME"), "USER_SID", QueryConstants.EQUAL));
            
            logger.fine("Uninstall failed for the software :  " + softwareIDRow.get("PARAM_VALUE").toString() + " and for clients : " + agentComputerName.get("PARAM_VALUE").toString());

            // An empty SID means no per-user filter is applied below.
            String userSID = "";
            if (userSIDRow != null) {
                userSID = userSIDRow.get("PARAM_VALUE").toString().trim();
            }
            dobj.getRow("AgentParams", new Criteria(Column.getColumn("AgentParams", "PARAM_NAME"), "IS_UNINSTALLED", QueryConstants.EQUAL));
            //GET os
            Row osRow = dobj.getRow("AgentParams", new Criteria(Column.getColumn("AgentParams", "PARAM_NAME"), "OS_PLATFORM", QueryConstants.EQUAL));
            String resourceOS= null;
            if(osRow != null) {
                resourceOS = (String)osRow.get("PARAM_VALUE");
            }
            // When present, OS_PLATFORM must be a numeric string.
            Computer compObj = new Computer(agentComputerName.get("PARAM_VALUE").toString(), domainName.get("PARAM_VALUE").toString(), Long.parseLong(customerRow.get("PARAM_VALUE").toString()), null, resourceOS!=null?Integer.parseInt(resourceOS):null);
            Long resourceID = InvDataPopulator.getClientComputerResID(compObj);
            if (resourceID != null) {
                String remarks = remarksRow.get("PARAM_VALUE").toString();
                // The i18n markers are stripped so the remaining text can be looked up as an I18N
                // key below.
                remarks = remarks.replace("[i18n]", "");
                remarks = remarks.replace("[/i18n]", "");
                SelectQuery squery = new SelectQueryImpl(Table.getTable("InvComputer"));
                squery.addJoin(new Join("InvComputer", "InvSWInstalled", new String[]{"COMPUTER_ID"}, new String[]{"COMPUTER_ID"}, Join.INNER_JOIN));
                squery.addJoin(new Join("InvSWInstalled", "InvSW", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, Join.INNER_JOIN));

                Criteria criteria = new Criteria(Column.getColumn("InvComputer", "COMPUTER_ID"), resourceID, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("InvSW", "SOFTWARE_ID"), softwareIDRow.get("PARAM_VALUE").toString(), QueryConstants.EQUAL));
                // The computer is resolved with the agent's CUSTOMER_ID parameter, but the
                // software is matched on the customerID argument.
                criteria = criteria.and(new Criteria(Column.getColumn("InvSW", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));

                // "-", "--" and empty are treated as no user. Otherwise the installed entry must
                // belong to the user with this SID, through the user relation table.
                if (userSID != null && !userSID.equalsIgnoreCase("-") && !userSID.equalsIgnoreCase("--") && !userSID.equalsIgnoreCase("")) {
                    
                    squery.addJoin(new Join("InvSWInstalled", "InvSWInstalledToUserRel", new String[]{"COMPONENT_ID"}, new String[]{"SW_INSTALLED_ID"}, Join.INNER_JOIN));
                    squery.addJoin(new Join("InvSWInstalledToUserRel", "InvSystemUsers", new String[]{"USER_COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.INNER_JOIN));
                    criteria = criteria.and(new Criteria(Column.getColumn("InvSystemUsers", "SID"), userSID, QueryConstants.EQUAL));
                }

                squery.setCriteria(criteria);
                squery.addSelectColumn(new Column(null, "*"));
                
                DataObject dObj = DataAccess.get(squery);
                
                // Only the first matching installed row is marked as failed.
                Row SWInsRow = dObj.getRow("InvSWInstalled");
                if (SWInsRow != null) {
                    SWInsRow.set("UNINSTALL_STATUS", I18N.getMsg("dc.db.som.status.uninstallation_failed"));
                    SWInsRow.set("UNINSTALL_REMARKS", I18N.getMsg(remarks));
                    dObj.updateRow(SWInsRow);
                    DBHandlerFactoryProvider.getDBHandler().update(dObj);
                }
            }
            // This goes to a separate uninstall log even when no resource or no installed row
            // matched.
            Logger uninstallLogger = Logger.getLogger("InvUninstallLogger");
            uninstallLogger.info("Uninstall failed for the software :  " + InvDBUtil.getSoftwareName(Long.valueOf(Long.parseLong(softwareIDRow.get("PARAM_VALUE").toString()))) + " and for clients : " + agentComputerName.get("PARAM_VALUE").toString());

        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception :", ex);
        }
    }
}
