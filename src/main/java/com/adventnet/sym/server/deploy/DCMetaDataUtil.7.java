package com.adventnet.sym.server.deploy;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.server.factory.DCMetaDataApi;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.orglock.FairLockImpAPI;
import com.me.devicemanagement.framework.server.orglock.FairLockInvocationHandler;
import com.me.devicemanagement.framework.server.util.query.basics.EcQuery;
import com.me.devicemanagement.framework.server.util.query.basics.criteria.CriteriaModifier;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

/**
 * Metadata helper that builds agent parameter rows and keeps MasterRepository rows current,
 * serializing writes through MASTER_REPOSITORY_LOCK.
 */
public class DCMetaDataUtil extends DCMetaDataUtilCore implements DCMetaDataApi {
    /**
     * Builds the two agent param rows that carry the active user assignment rules file path and
     * its modified time for a customer.
     */
    private DataObject getUserAssignmentRulesDO(Long customerID) {
        DataObject rulesDO = new WritableDataObject();
        DataObject userAssignRulesDO;

        try {
            // Only rows of this customer whose STATUS is 1 are read.
            Criteria custCrit = new Criteria(new Column("UserAssignmentRules", "CUSTOMER_ID"), customerID, 0);
            custCrit = custCrit.and(new Criteria(new Column("UserAssignmentRules", "STATUS"), new Integer(1), 0));
            userAssignRulesDO = SyMUtil.getPersistence().get("UserAssignmentRules", custCrit);

            if (userAssignRulesDO != null && !userAssignRulesDO.isEmpty()) {
                Row rulesRow, filePathRow, fileModTimeRow;
                // Ids start at 1 and are incremented after each use, so the path row gets 1 and
                // the time row gets 2.
                int rowIndex = 1;
                // If several rows match, only the first is turned into agent params.
                rulesRow = userAssignRulesDO.getFirstRow("UserAssignmentRules");

                filePathRow = new Row("AgentParams");
                filePathRow.set("AGENT_PARAM_ID", new Integer(rowIndex++));
                filePathRow.set("PARAM_NAME", "RULES_FILEPATH");
                filePathRow.set("PARAM_VALUE", rulesRow.get("RULES_FILEPATH"));

                fileModTimeRow = new Row("AgentParams");
                fileModTimeRow.set("AGENT_PARAM_ID", new Integer(rowIndex++));
                fileModTimeRow.set("PARAM_NAME", "RULES_MODIFIED_TIME");
                fileModTimeRow.set("PARAM_VALUE", rulesRow.get("RULES_MODIFIED_TIME"));

                rulesDO.addRow(filePathRow);
                rulesDO.addRow(fileModTimeRow);
            }
        }
        catch (Exception ex) {
            // Errors are logged and an empty object is returned, so callers can add its rows
            // without a null check.
            logger.log(Level.WARNING, "Caught exception while getting user assignment DO: ", ex);
        }
        // Empty when no matching rule exists; never null.
        return rulesDO;
    }

    /**
     * Builds the single agent param row that tells whether automatic proxy detection is enabled.
     */
    private DataObject getProxyDetectionDO() {
        DataObject proxyFlagDO = new WritableDataObject();

        try {
            // Id 3 follows the ids 1 and 2 used for the user assignment rule rows, so the params
            // from both builders stay distinct when combined.
            int rowIndex = 3;
            Row proxyFlagRow = new Row("AgentParams");
            proxyFlagRow.set("AGENT_PARAM_ID", new Integer(rowIndex));
            proxyFlagRow.set("PARAM_NAME", "AUTODETECT_PROXY");
            // The flag is stored as the text "true" or "false".
            proxyFlagRow.set("PARAM_VALUE", String.valueOf(SoMUtil.getInstance().isAutoProxyDetectionEnabled()));

            proxyFlagDO.addRow(proxyFlagRow);
        }
        catch (Exception ex) {
            // On failure the returned object is empty rather than null.
            logger.log(Level.WARNING, "Caught exception while getting proxy detection DO: ", ex);
        }
        return proxyFlagDO;
    }

    /**
     * Update Master Repository details -- adds MasterRepository entry if not present
     */
    @Override
    public void addOrUpdateMasterRepository(String repositoryName, String repositoryDirectory, String metaDataFileName, final Integer order, final Long customerId) throws SyMException {
        logger.log(Level.INFO, "Updating master repository - Entering synchronized block");

        try {
            String metaDataFilePath = null;

            // The first five checks test the directory and the later ones test the repository
            // name, so a directory match wins even when the name would also match a later branch.
            if (repositoryDirectory != null) {
                if (repositoryDirectory.equalsIgnoreCase(DCMetaDataConstants.UNINSTALL_SW_PATH)) {
                    metaDataFilePath = repositoryDirectory;
                } else if (repositoryDirectory.equalsIgnoreCase(DCMetaDataConstants.INV_WMI_CLASSES_PATH)) {
                    metaDataFilePath = "client-data" + File.separator + customerId + File.separator + repositoryDirectory.toLowerCase();
                } else if (repositoryDirectory.equalsIgnoreCase("patch-resources")) {
                    metaDataFilePath = "client-data" + File.separator + repositoryDirectory.toLowerCase();
                } else if (repositoryDirectory.equalsIgnoreCase("vulnerable-resources")) {
                    metaDataFilePath = "client-data" + File.separator + repositoryDirectory.toLowerCase();
                } else if (repositoryDirectory.equalsIgnoreCase("ProhibitedSWData")) {
                    // With customerId 5 and "/" as separator this yields
                    // "client-data/5/inventory/prohibited-sw/psw-resources"; a null customerId is
                    // concatenated as the text "null".
                    metaDataFilePath = "client-data" + File.separator + customerId + File.separator + "inventory" + File.separator + "prohibited-sw" + File.separator + "psw-resources";
                } else if (repositoryName.equalsIgnoreCase("AutoUninstallSWData")) {
                    metaDataFilePath = "client-data" + File.separator + customerId + File.separator + "inventory" + File.separator + "prohibited-sw";
                } else if (repositoryName.equalsIgnoreCase("criteria-group")) {
                    metaDataFilePath = "client-data" + File.separator + customerId;
                } else if (repositoryName.equalsIgnoreCase("ProhibitedSWGlobalFilter")) {
                    metaDataFilePath = repositoryDirectory;
                } else if (repositoryName.equalsIgnoreCase("branch-domains")) {
                    metaDataFilePath = repositoryDirectory;
                } else if (repositoryName.equalsIgnoreCase("branch-platform")) {
                    metaDataFilePath = repositoryDirectory;
                } else if (repositoryName.equalsIgnoreCase("branch-os")) {
                    metaDataFilePath = repositoryDirectory;
                } else if (repositoryName.equalsIgnoreCase("ad-connector")) {
                    metaDataFilePath = repositoryDirectory;
                } else if (repositoryName.equalsIgnoreCase("boundary-list")) {
                    metaDataFilePath = repositoryDirectory;
                } else if (repositoryName.equalsIgnoreCase("deletedglobalswpkg")) {
                    metaDataFilePath = "client-data" + File.separator + repositoryDirectory;
                } else if (repositoryName.equalsIgnoreCase("swmeter-rules")) {
                    metaDataFilePath = repositoryDirectory;
                } else if (repositoryName.equalsIgnoreCase("usb-settings")) {
                    metaDataFilePath = repositoryDirectory;
                } else if (repositoryName.equalsIgnoreCase("usb-alert-settings")) {
                    metaDataFilePath = repositoryDirectory;
                } else if (repositoryName.equalsIgnoreCase("SilentUninstallSWData")) {
                    metaDataFilePath = repositoryDirectory;
                } else if (repositoryName.equalsIgnoreCase("SoftwareNotificationData")) {
                    metaDataFilePath = repositoryDirectory;
                } else if (repositoryName.equalsIgnoreCase("DiffNotificationData")) {
                    metaDataFilePath = repositoryDirectory;
                } else if (repositoryName.equalsIgnoreCase("collnpatchversion")) {
                    metaDataFilePath = repositoryDirectory;
                } else if (repositoryName.equalsIgnoreCase("InvFileScanRules")) {
                    metaDataFilePath = repositoryDirectory;
                } else if (repositoryName.equalsIgnoreCase("OS-Version")) {
                    metaDataFilePath = repositoryDirectory;
                } else if (repositoryName.equalsIgnoreCase("OS-Detection")) {
                    metaDataFilePath = repositoryDirectory;
                } else if (repositoryName.equalsIgnoreCase("upload-patches")) {
                    metaDataFilePath = repositoryDirectory;
                } else if (repositoryName.equalsIgnoreCase("DeletedCGMetaData")) {
                    metaDataFilePath = repositoryDirectory;
                } else if (repositoryName.equalsIgnoreCase("DeletedCGMetaData")) {
                    metaDataFilePath = repositoryDirectory;
                } else if (repositoryName.equalsIgnoreCase("BSPAddOnStatusChange")) {
                    metaDataFilePath = repositoryDirectory;
                } else if (repositoryName.equalsIgnoreCase("blm-policy-meta-data")) {
                    metaDataFilePath = repositoryDirectory;
                } else if (repositoryName.equalsIgnoreCase("AppCtrlAddOnStatusChange")) {
                    metaDataFilePath = repositoryDirectory;
                } else if (repositoryName.equalsIgnoreCase("blm-change-rec-key")) {
                    metaDataFilePath = repositoryDirectory;
                } else if (repositoryName.equalsIgnoreCase("DLPAddOnStatusChange")) {
                    metaDataFilePath = repositoryDirectory;
                } else if (repositoryName.contains("-deleted-patches")){
                    metaDataFilePath = repositoryDirectory;
                } else if (repositoryName.equalsIgnoreCase("EADSComponent")) {
                    metaDataFilePath = repositoryDirectory;
                } else {
                    // Any other name with a directory is placed under the customer's relative
                    // client-data directory.
                    metaDataFilePath = getClientDataDirRelative(customerId) + File.separator + repositoryDirectory;
                }
            } else {
                // With no directory, a few names get a fixed subfolder and a filename looked up by
                // key, which replaces the filename passed in; every other name falls back to plain
                // "client-data".
                if (repositoryName.equals("agent-settings") || repositoryName.equalsIgnoreCase("customer-meta-data")) {
                    metaDataFilePath = getClientDataDirRelative(customerId);
                } else if (repositoryName.equalsIgnoreCase("whitelist-details")) {
                    metaDataFilePath = getClientDataDirRelative(customerId) + File.separator + "device-whitelists";
                    metaDataFileName = getMetaDataFileNameForKey(repositoryName);
                } else if (repositoryName.equalsIgnoreCase("device-policy-meta-data")) {
                    metaDataFilePath = getClientDataDirRelative(customerId) + File.separator + "devicecontrol-policy";
                    metaDataFileName = getMetaDataFileNameForKey(repositoryName);
                } else if (repositoryName.equalsIgnoreCase("device-audit-settings") ||
                           repositoryName.equalsIgnoreCase("file-audit-settings") ||
                           repositoryName.equalsIgnoreCase("fileshadow-audit-settings")) {
                    metaDataFilePath = getClientDataDirRelative(customerId) + File.separator + "dcm-settings";
                    metaDataFileName = getMetaDataFileNameForKey(repositoryName);
                } else if (repositoryName.equalsIgnoreCase("dlp-global-resource-meta")) {
                    metaDataFilePath = "client-data" + File.separator + "dlp-global-resources";
                    metaDataFileName = getMetaDataFileNameForKey(repositoryName);
                } else if (repositoryName.equalsIgnoreCase("EDRMetaData")) {
                    metaDataFilePath = repositoryDirectory;
                } else if (repositoryName.equalsIgnoreCase("edr-policy")) {
                    if (repositoryName.equalsIgnoreCase("edr-policy")) {
                        metaDataFilePath = "client-data" + File.separator + customerId + File.separator + "edr";
                    } else {
                        metaDataFilePath = "client-data";
                    }
                } else if (repositoryName.equals("SSPSettings")){
                    metaDataFilePath = getClientDataDirRelative(customerId);
                    metaDataFileName = "ssp-settings.json";
                } else {
                    metaDataFilePath = "client-data";
                }
            }
            // Both values are copied into final locals because the lambda below may capture only
            // effectively final variables, and metaDataFileName can be reassigned in the
            // null-directory branches.
            final String finalMetaDataFileName = metaDataFileName;
            final String finalMetaDataFilePath = metaDataFilePath;

            // The whole upsert runs inside MASTER_REPOSITORY_LOCK so that concurrent callers
            // cannot both find no row for the same name and customer and then each insert one.
            final FairLockImpAPI fairLockImpAPI = obj -> {
                EcQuery.PRE_DEF
                        .addOrUpdate("MasterRepository")
                        .throughPersistence()
                        .condition(criteria ->
                                criteria
                                        .where("REPOSITORY_NAME")
                                        .equal_IgnoreCase(repositoryName)
                                        .if_(customerId != null)
                                        .modifyCriteria(prevCri -> prevCri.and("CUSTOMER_ID").equal(customerId))
                        )
                        .try_update(row -> row
                                        .set("REPOSITORY_NAME", repositoryName)
                                        .set("REPOSITORY_FILE_NAME", finalMetaDataFileName)
                                        .set("REPOSITORY_FILE_PATH", finalMetaDataFilePath)
                                        .set("ORDER_OF_REPLICATION", order)
                                        .set("REPOSITORY_MODIFIED_TIME", System.currentTimeMillis() / 1000)
                                        .set("CUSTOMER_ID", customerId)
                        )
                        .if_nothing_updated()
                        .do_insert(table -> table.newRow(row -> row
                                        .set("REPOSITORY_NAME", repositoryName)
                                        .set("REPOSITORY_FILE_NAME", finalMetaDataFileName)
                                        .set("REPOSITORY_FILE_PATH", finalMetaDataFilePath)
                                        .set("ORDER_OF_REPLICATION", order)
                                        .set("REPOSITORY_MODIFIED_TIME", System.currentTimeMillis() / 1000)
                                        .set("CUSTOMER_ID", customerId))
                        );
                return null;
            };
            // Any failure, including failure to take the lock, is logged and not rethrown, so
            // callers never see an exception from this body.
            FairLockInvocationHandler.execute(MASTER_REPOSITORY_LOCK, fairLockImpAPI);
        }catch (Exception ex){
            logger.log(Level.SEVERE, "Caught exception while add/updating repository meta data for given repository name : " + repositoryName + " customerId: " + customerId, ex);
        }
        logger.log(Level.INFO, "Updated master repository successfully- Left synchronized block");
    }

    /**
     * Batch variant: each inner list must hold name, directory, filename and order at indexes 0 to
     * 3, with order as an Integer.
     */
    public void addOrUpdateMasterRepository(List<List<Object>> domainsDetailsList, final Long customerId) throws SyMException {
        logger.log(Level.INFO, "Updating master repository - Entering fairlock block");
        List<String> repositoryNameList=new ArrayList<>();
        // Names are collected first so the existing rows for all of them can be fetched in one
        // query.
        for(List<Object> domainDetails:domainsDetailsList){
            repositoryNameList.add((String) domainDetails.get(0));
        }
        final FairLockImpAPI fairLockImpAPI = obj -> {
            try {
                // The fetch runs inside the lock so no other writer can change MasterRepository
                // between this read and the write below.
                DataObject resultDO = getMasterMetaData(repositoryNameList, customerId);
                DataObject tempDo;
                // iterate the required Repositories info's domainsDetailsList
                for(List<Object> domainDetails:domainsDetailsList){
                    String repositoryName = (String) domainDetails.get(0);
                    String repositoryDirectory = (String) domainDetails.get(1);
                    // The filename from the list is replaced below for the keyed names, as in the
                    // single-entry method.
                    String metaDataFileName=(String) domainDetails.get(2);
                    Integer order= (Integer) domainDetails.get(3);
                    String metaDataFilePath=null;
                    // Path rules mirror the single-entry method; names not listed here take the
                    // default branches.
                    if (repositoryDirectory != null) {
                        if (repositoryDirectory.equalsIgnoreCase(DCMetaDataConstants.UNINSTALL_SW_PATH)) {
                            metaDataFilePath = repositoryDirectory;
                        } else if (repositoryDirectory.equalsIgnoreCase(DCMetaDataConstants.INV_WMI_CLASSES_PATH)) {
                            metaDataFilePath = "client-data" + File.separator + customerId + File.separator + repositoryDirectory.toLowerCase();
                        } else if (repositoryDirectory.equalsIgnoreCase("patch-resources")) {
                            metaDataFilePath = "client-data" + File.separator + repositoryDirectory.toLowerCase();
                        } else if (repositoryDirectory.equalsIgnoreCase("vulnerable-resources")) {
                            metaDataFilePath = "client-data" + File.separator + repositoryDirectory.toLowerCase();
                        } else if (repositoryDirectory.equalsIgnoreCase("ProhibitedSWData")) {
                            metaDataFilePath = "client-data" + File.separator + customerId + File.separator + "inventory" + File.separator + "prohibited-sw" + File.separator + "psw-resources";
                        } else if (repositoryName.equalsIgnoreCase("AutoUninstallSWData")) {
                            metaDataFilePath = "client-data" + File.separator + customerId + File.separator + "inventory" + File.separator + "prohibited-sw";
                        } else if (repositoryName.equalsIgnoreCase("criteria-group")) {
                            metaDataFilePath = "client-data" + File.separator + customerId;
                        } else if (repositoryName.equalsIgnoreCase("ProhibitedSWGlobalFilter")) {
                            metaDataFilePath = repositoryDirectory;
                        } else if (repositoryName.equalsIgnoreCase("branch-domains")) {
                            metaDataFilePath = repositoryDirectory;
                        } else if (repositoryName.equalsIgnoreCase("branch-platform")) {
                            metaDataFilePath = repositoryDirectory;
                        } else if (repositoryName.equalsIgnoreCase("branch-os")) {
                            metaDataFilePath = repositoryDirectory;
                        } else if (repositoryName.equalsIgnoreCase("ad-connector")) {
                            metaDataFilePath = repositoryDirectory;
                        } else if (repositoryName.equalsIgnoreCase("boundary-list")) {
                            metaDataFilePath = repositoryDirectory;
                        } else if (repositoryName.equalsIgnoreCase("deletedglobalswpkg")) {
                            metaDataFilePath = "client-data" + File.separator + repositoryDirectory;
                        } else if (repositoryName.equalsIgnoreCase("swmeter-rules")) {
                            metaDataFilePath = repositoryDirectory;
                        } else if (repositoryName.equalsIgnoreCase("usb-settings")) {
                            metaDataFilePath = repositoryDirectory;
                        } else if (repositoryName.equalsIgnoreCase("usb-alert-settings")) {
                            metaDataFilePath = repositoryDirectory;
                        } else if (repositoryName.equalsIgnoreCase("SilentUninstallSWData")) {
                            metaDataFilePath = repositoryDirectory;
                        } else if (repositoryName.equalsIgnoreCase("SoftwareNotificationData")) {
                            metaDataFilePath = repositoryDirectory;
                        } else if (repositoryName.equalsIgnoreCase("DiffNotificationData")) {
                            metaDataFilePath = repositoryDirectory;
                        } else if (repositoryName.equalsIgnoreCase("collnpatchversion")) {
                            metaDataFilePath = repositoryDirectory;
                        } else if (repositoryName.equalsIgnoreCase("InvFileScanRules")) {
                            metaDataFilePath = repositoryDirectory;
                        } else if (repositoryName.equalsIgnoreCase("OS-Version")) {
                            metaDataFilePath = repositoryDirectory;
                        } else if (repositoryName.equalsIgnoreCase("OS-Detection")) {
                            metaDataFilePath = repositoryDirectory;
                        } else if (repositoryName.equalsIgnoreCase("upload-patches")) {
                            metaDataFilePath = repositoryDirectory;
                        } else if (repositoryName.equalsIgnoreCase("DeletedCGMetaData")) {
                            metaDataFilePath = repositoryDirectory;
                        } else if (repositoryName.equalsIgnoreCase("DeletedCGMetaData")) {
                            metaDataFilePath = repositoryDirectory;
                        } else if (repositoryName.equalsIgnoreCase("BSPAddOnStatusChange")) {
                            metaDataFilePath = repositoryDirectory;
                        } else if (repositoryName.equalsIgnoreCase("blm-policy-meta-data")) {
                            metaDataFilePath = repositoryDirectory;
                        } else if (repositoryName.equalsIgnoreCase("AppCtrlAddOnStatusChange")) {
                            metaDataFilePath = repositoryDirectory;
                        } else if (repositoryName.equalsIgnoreCase("blm-change-rec-key")) {
                            metaDataFilePath = repositoryDirectory;
                        } else if (repositoryName.equalsIgnoreCase("DLPAddOnStatusChange")) {
                            metaDataFilePath = repositoryDirectory;
                        } else {
                            metaDataFilePath = getClientDataDirRelative(customerId) + File.separator + repositoryDirectory;
                        }
                    } else {
                        if (repositoryName.equals("agent-settings") || repositoryName.equalsIgnoreCase("customer-meta-data")) {
                            metaDataFilePath = getClientDataDirRelative(customerId);
                        } else if (repositoryName.equalsIgnoreCase("whitelist-details")) {
                            metaDataFilePath = getClientDataDirRelative(customerId) + File.separator + "device-whitelists";
                            metaDataFileName = getMetaDataFileNameForKey(repositoryName);
                        } else if (repositoryName.equalsIgnoreCase("device-policy-meta-data")) {
                            metaDataFilePath = getClientDataDirRelative(customerId) + File.separator + "devicecontrol-policy";
                            metaDataFileName = getMetaDataFileNameForKey(repositoryName);
                        } else if (repositoryName.equalsIgnoreCase("device-audit-settings") ||
                                repositoryName.equalsIgnoreCase("file-audit-settings") ||
                                repositoryName.equalsIgnoreCase("fileshadow-audit-settings")) {
                            metaDataFilePath = getClientDataDirRelative(customerId) + File.separator + "dcm-settings";
                            metaDataFileName = getMetaDataFileNameForKey(repositoryName);
                        } else if (repositoryName.equalsIgnoreCase("dlp-global-resource-meta")) {
                            metaDataFilePath = "client-data" + File.separator + "dlp-global-resources";
                            metaDataFileName = getMetaDataFileNameForKey(repositoryName);
                        } else {
                            metaDataFilePath = "client-data";
                        }
                    }
                    // The false flag makes the name comparison ignore case, and the customer is
                    // added only when one is given, as in the single-entry match.
                    Criteria criteria = new Criteria(Column.getColumn("MasterRepository", "REPOSITORY_NAME"), repositoryName, 0, false);
                    if (customerId != null) {
                        Criteria customerCrit = new Criteria(Column.getColumn("MasterRepository", "CUSTOMER_ID"), customerId, 0);
                        criteria = criteria.and(customerCrit);
                    }
                    // Existing rows are filtered from the single prefetched result rather than
                    // queried again, so all entries are resolved against one read taken inside the
                    // lock.
                    tempDo = resultDO.getDataObject("MasterRepository", criteria);
                    // No existing row means a new row is added to the same object, so one update
                    // both inserts and modifies.
                    if (tempDo.isEmpty()) {
                        Row metaDataRow = new Row("MasterRepository");
                        metaDataRow.set("REPOSITORY_NAME", repositoryName);
                        metaDataRow.set("REPOSITORY_FILE_NAME", metaDataFileName);
                        metaDataRow.set("REPOSITORY_FILE_PATH", metaDataFilePath);
                        metaDataRow.set("ORDER_OF_REPLICATION", order);
                        // Seconds since the epoch, the same unit the single-entry method stores.
                        metaDataRow.set("REPOSITORY_MODIFIED_TIME", System.currentTimeMillis() / 1000);
                        metaDataRow.set("CUSTOMER_ID", customerId);
                        resultDO.addRow(metaDataRow);
                    } else {
                        // Every column is rewritten, so a repeated call refreshes the path, order
                        // and modified time of an existing entry.
                        Row metaDataRow = tempDo.getRow("MasterRepository");
                        metaDataRow.set("REPOSITORY_NAME", repositoryName);
                        metaDataRow.set("REPOSITORY_FILE_NAME", metaDataFileName);
                        metaDataRow.set("REPOSITORY_FILE_PATH", metaDataFilePath);
                        metaDataRow.set("ORDER_OF_REPLICATION", order);
                        metaDataRow.set("REPOSITORY_MODIFIED_TIME", System.currentTimeMillis() / 1000);
                        metaDataRow.set("CUSTOMER_ID", customerId);
                        resultDO.updateRow(metaDataRow);
                    }
                }
                // single persistence add/update for all rows
                SyMUtil.getPersistence().update(resultDO);
            }
            catch (Exception ex) {
                // The whole batch is logged by name because a failure cannot be attributed to one
                // entry.
                logger.log(Level.SEVERE, "Caught exception while add/updating repository meta data for given repository name : " + Arrays.toString(repositoryNameList.toArray()) + " customerId: "+ customerId, ex);
            }
            // The body handles its own exceptions, so the lock handler only sees failures from
            // acquiring or running the lock.
            return null;
        };
        try {
            FairLockInvocationHandler.execute(MASTER_REPOSITORY_LOCK, fairLockImpAPI);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in fairlock master_repository_lock: ",e);
        }
        logger.log(Level.INFO, "Updated master repository successfully- Left fairlock block");
    }


}
