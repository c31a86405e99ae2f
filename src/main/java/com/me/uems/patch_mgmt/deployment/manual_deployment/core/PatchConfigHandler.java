package com.me.uems.patch_mgmt.deployment.manual_deployment.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.common.WolConfigHandler;
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.server.config.CollectionUtilCore;
import com.adventnet.sym.server.config.ConfigHandler;
import com.adventnet.sym.server.config.ConfigUtil;
import com.adventnet.sym.server.filter.TargetHandler;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.server.patch.epm.EPMScanUtil;
import com.adventnet.sym.server.patch.util.PatchConfigUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.util.DCUserAuditUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.model.ConfigCollection;
import com.me.dc.configuration.api.v1.model.ConfigSchedulerSettings;
import com.me.dc.configuration.api.v1.model.OldDeploymentSettings;
import com.me.dc.configuration.api.v1.service.config.PatchConfig;
import com.me.dc.configuration.api.v1.util.ConfigCollectionUtil;
import com.me.dc.configuration.api.v1.util.ConfigurationUtil;
import com.me.dc.configuration.core.Configuration;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerInfo;
import com.me.ecp.deployment_policy.util.DeploymentTemplateHandler;
import com.me.uems.patch_mgmt.task.PatchGeneralTaskExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.SystemException;

/**
 * Overrides the persist, modify and deploy hooks of ConfigHandler and keeps the base-class call
 * order, adding patch tables before or after each base step.
 */
public class PatchConfigHandler extends ConfigHandler {

    /**
     * Every message from this class goes to the shared "PatchManagementLogger" logger rather than
     * to a per-class logger.
     */
    private final Logger logger = Logger.getLogger("PatchManagementLogger");
    /**
     * Links a collection to its deployment template, but only after
     * PatchConfigUtil.addOrUpdateCollectionToDeploymentType reports true.
     */
    DeploymentTemplateHandler tempHandler = new DeploymentTemplateHandler();
    /**
     * Used only by deployCollection(Properties) to record the created or modified event for
     * uninstall configs.
     */
    private DCEventLogUtil dcEventLogutil = null;

    public PatchConfigHandler() {
        dcEventLogutil = new DCEventLogUtil();
    }

    /**
     * Builds a new handler on every call, so callers never share an instance or its fields; the
     * synchronized modifier only serializes construction.
     */
    public static synchronized PatchConfigHandler getInstance() {
        return new PatchConfigHandler();
    }

    /**
     * Persists a new collection along with its patch settings.
     *
     * @param collectionProps
     * @return
     * @throws com.me.devicemanagement.framework.server.exception.SyMException
     */
    @Override
    public Properties persistCollection(Properties collectionProps) throws SyMException {
        try {
            // The base result replaces collectionProps, so each PatchConfigUtil write below reads
            // the props exactly as the base persist returned them.
            collectionProps = super.persistCollection(collectionProps);
            // The template link is written only when the deployment-type write returns true; the
            // other settings writes run either way.
            if (PatchConfigUtil.addOrUpdateCollectionToDeploymentType(collectionProps)) {
                tempHandler.addOrUpdateCollectionToTemplate(collectionProps);
            }
            // These five writes run in a fixed order with no transaction of their own, so a
            // failure part-way leaves earlier rows in place.
            PatchConfigUtil.addOrUpdateRebootPolicy(collectionProps);
            PatchConfigUtil.addOrUpdateCollectionSettings(collectionProps);
            PatchConfigUtil.addOrUpdateCollnExecWindow(collectionProps);
            PatchConfigUtil.addorUpdateContinueDeployment(collectionProps);
            PatchConfigUtil.addorUpdateDeadlineForConfig(collectionProps);
            return collectionProps;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while updating patch mgmt data: ", ex);
            // Every failure, including one from the base persist, is rethrown as SyMException code
            // 1002 carrying the original message and cause.
            throw new SyMException(1002, ex.getMessage(), ex);
        }
    }

    /**
     * Persists a new collection and deploys it.
     *
     * @param collectionProps
     * @return
     * @throws com.me.devicemanagement.framework.server.exception.SyMException
     */
    @Override
    public Properties persistAndDeployCollection(Properties collectionProps)
            throws SyMException {
        // Deploy runs on the props returned by persist; if persist throws, nothing is deployed.
        collectionProps = persistCollection(collectionProps);
        collectionProps = deployCollection(collectionProps);
        return collectionProps;
    }

    /**
     * Persists a modified collection within a transaction and then updates its
     * patch settings.
     *
     * @param collectionProps
     * @return
     * @throws com.me.devicemanagement.framework.server.exception.SyMException
     */
    @Override
    public Properties persistModifiedCollection(Properties collectionProps) throws SyMException {
        try {
            logger.log(Level.INFO, "START of persistModifiedCollection...");
            // collectionId must be stored as a Long; any other type throws ClassCastException,
            // which the outer catch wraps as code 1002.
            Long collectionID = (Long) collectionProps.get("collectionId");
            logger.log(Level.INFO, "Modification for the collectionID :" + collectionID);
            // Collection Data Updated
            collectionProps = super.updateCollectionProps(collectionProps, collectionID);
            logger.log(Level.INFO, "collectionProps updated, now the collectionProps :" + collectionProps);
            // Modifying db data
            try {
                logger.log(Level.INFO, "Begining a transaction for configuration modification...");
                // Steps 1 to 5 share one user transaction, so deleting and re-inserting config
                // rows, the target update and the audit update commit or roll back together.
                SyMUtil.getUserTransaction().begin();

                // 1. Modify and update Collection Data Object.
                collectionProps = super.modifyAndUpdateCollectionData(collectionProps);
                logger.log(Level.INFO, "Collection Data Modified and Updated...");
                // 2. Modify and update Config Data Objects with the props data
                collectionProps = modifyAndUpdatePatchConfigData(collectionProps);
                logger.log(Level.INFO, "Config Data Modified and Updated...");
                // 3. Modify Target Data Objects with the props data
                collectionProps = super.modifyAndUpdateTargetData(collectionProps);
                logger.log(Level.INFO, "Target Data Modified and Updated...");
                // 4. Update Last Modified User Detail
                Long userID = (Long) collectionProps.get("userID");
                DCUserAuditUtil.getInstance().updateLastModifiedUserToCollection(collectionID, userID);
                logger.log(Level.INFO, "Last Modified User Detail Modified and Updated...");
                // 5. Clear logs if any
                ConfigurationUtil.clearLogs(collectionID);

                // End transaction.
                SyMUtil.getUserTransaction().commit();
                logger.log(Level.INFO, "Transaction is commited successfully for Collection with collectionID {0}", new Object[]{collectionID});

                // Updating collection status
                super.updateCollectionStatus(collectionID, collectionProps);
                logger.log(Level.INFO, "Collection Status updated");

                // Generating Meta Data
                super.generateMetaDataForCollProps(collectionProps);
                logger.log(Level.INFO, "Meta data generated...");
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Caught exception while modifying a collection with props: Rolling back" + collectionProps, ex);
                try {
                    // When rollback itself throws SystemException, code 1001 wrapping that
                    // exception replaces the 1002 that would otherwise be thrown; other rollback
                    // exceptions reach the outer catch.
                    SyMUtil.getUserTransaction().rollback();
                } catch (SystemException e) {
                    logger.log(Level.WARNING, "SystemException while rolling back a collection modification.", e);
                    throw new SyMException(1001, e);
                }
                throw new SyMException(1002, ex);
            }

            // Patch settings are written only after the transaction has committed, in the same
            // order as persistCollection.
            if (PatchConfigUtil.addOrUpdateCollectionToDeploymentType(collectionProps)) {
                tempHandler.addOrUpdateCollectionToTemplate(collectionProps);
            }
            PatchConfigUtil.addOrUpdateRebootPolicy(collectionProps);
            PatchConfigUtil.addOrUpdateCollectionSettings(collectionProps);
            PatchConfigUtil.addOrUpdateCollnExecWindow(collectionProps);
            PatchConfigUtil.addorUpdateContinueDeployment(collectionProps);
            PatchConfigUtil.addorUpdateDeadlineForConfig(collectionProps);
            logger.log(Level.INFO, "Updated the Patch Settings...");
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while modifying a collection with props: " + collectionProps, ex);
            throw new SyMException(1002, ex.getMessage(), ex);
        }
        logger.log(Level.INFO, "END of persistModifiedCollection...");
        return collectionProps;
    }

    /**
     * Persists a modified collection and deploys it.
     *
     * @param collectionProps
     * @return
     * @throws com.me.devicemanagement.framework.server.exception.SyMException
     */
    @Override
    public Properties persistAndDeployModifiedCollection(Properties collectionProps)
            throws SyMException {
        // The flag is "false" while persistModifiedCollection runs and is set to "true" before
        // deployment, so the base steps that read it see a different value in each phase.
        collectionProps.put("generateMetaData", "false");
        collectionProps = persistModifiedCollection(collectionProps);
        collectionProps.put("generateMetaData", "true");
        collectionProps = deployCollection(collectionProps);
        return collectionProps;
    }

    /**
     * Builds the collection props for the given collection and deploys it.
     *
     * @param collectionId
     * @param userName
     * @param forceDownload
     * @return
     * @throws com.me.devicemanagement.framework.server.exception.SyMException
     */
    public Properties deployCollection(Long collectionId, String userName, Boolean forceDownload) throws SyMException {
        Properties props = null;
        try {
            // Props are rebuilt from stored collection data, not from caller input; only
            // forceDownload, operationType and userName are layered on top.
            props = constructConfigProps(collectionId);
            // forceDownload is stored only when it is TRUE; null and FALSE both leave whatever
            // constructConfigProps produced.
            if (forceDownload != null) {
                if (forceDownload) {
                    props.put("forceDownload", forceDownload);
                }
            }
            boolean isPatchConfig = isPatchConfig(props);
            if (isPatchConfig) {

                // If its patch config, overwrite operation type.
                props.put("operationType", 6);
            }
            if (userName == null) {
                // A null user is recorded as "DC-SYSTEM-USER", so the userName key is always
                // non-null before deploy.
                userName = "DC-SYSTEM-USER";
            }
            props.put("userName", userName);
            props = deployCollection(props);

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while deploying a collection with props: " + props, ex);
            throw new SyMException(1002, ex.getMessage(), ex);
        }

        return props;
    }

    /**
     * Builds the collection props for the given collection, applies the given
     * operation type, filters and replication window settings, and deploys it.
     *
     * @param collectionId
     * @param operationType
     * @param oldFilterDOList
     * @param userName
     * @param oldRWType
     * @param newRWType
     * @return
     * @throws com.me.devicemanagement.framework.server.exception.SyMException
     */
    public Properties deployCollection(Long collectionId, Integer operationType, List oldFilterDOList, String userName, Boolean oldRWType, Boolean newRWType) throws SyMException {
        Properties props = null;
        try {
            props = constructConfigProps(collectionId);
            // Old filters are attached only when the list has at least one entry; null and empty
            // lists leave the key absent.
            if (oldFilterDOList != null && oldFilterDOList.size() > 0) {
                props.put("oldFilterDOList", oldFilterDOList);
            }
            logger.log(Level.FINE, "&&&&Properties Constructed is &&&&\n" + props);
            boolean isPatchConfig = isPatchConfig(props);
            // A caller-supplied type wins; otherwise patch configs get 6; otherwise the value from
            // constructConfigProps stays.
            if (operationType != null) {
                props.put("operationType", operationType);
            } else if (isPatchConfig) {
                props.put("operationType", 6);
            }
            if (userName == null) {
                userName = "DC-SYSTEM-USER";
            }
            props.put("userName", userName);
            // Properties is a Hashtable and rejects null values, so a null oldRWType or newRWType
            // throws NullPointerException, which is wrapped as code 1002.
            props.put("OLD_REPWINDOW_TYPE", oldRWType);
            props.put("IS_REPWINDOW_ENABLED", newRWType);
            props = deployCollection(props);

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while deploying a collection with props: " + props, ex);
            throw new SyMException(1002, ex.getMessage(), ex);
        }

        return props;
    }

    /**
     * Stamps VERSION, TARGET_VERSION and RESET_VERSION with the same epoch-second value. For
     * example, 1234567890123 ms becomes 1234567890, which fits in an int. The row is inserted if
     * the collection DO lacks it and updated otherwise.
     */
    private void addorUpdateCollectionVersion(Properties collectionProps) {

        try {
            Long collectionId = (Long) collectionProps.get("collectionId");
            DataObject collnDO = (DataObject) collectionProps.get("collectionDO");
            long time = System.currentTimeMillis();
            Row collnVersionRow = collnDO.getRow("CollectionVersion");
            if (collnVersionRow == null) {
                collnVersionRow = new Row("CollectionVersion");
                collnVersionRow.set("COLLECTION_ID", collectionId);
                collnVersionRow.set("VERSION", (int) (time / 1000));
                collnVersionRow.set("TARGET_VERSION", (int) (time / 1000));
                collnVersionRow.set("RESET_VERSION", (int) (time / 1000));
                collnDO.addRow(collnVersionRow);
            } else {
                collnVersionRow.set("VERSION", (int) (time / 1000));
                collnVersionRow.set("TARGET_VERSION", (int) (time / 1000));
                collnVersionRow.set("RESET_VERSION", (int) (time / 1000));
                collnDO.updateRow(collnVersionRow);
            }
            // The persisted DO replaces the one in props, so the base deploy that follows sees the
            // stored version row.
            collnDO = SyMUtil.getPersistence().update(collnDO);
            collectionProps.put("collectionDO", collnDO);

        } catch (Exception exp) {
            logger.log(Level.WARNING, "Exception occurred while updating collection version", exp);
        }

    }

    @Override
    public Properties deployCollection(Properties collectionProps) throws SyMException {
        // Both flags are read before the try block; isPatchConfig may hit the database when the
        // props lack an explicit flag.
        boolean isPatchConfig = isPatchConfig(collectionProps);
        boolean isPatchUninstallConfig = isPatchUninstallConfig(collectionProps);

        Long collectionId = (Long) collectionProps.get("collectionId");
        String collectionName = (String) collectionProps.get("collectionName");
        Long taskID = (Long) collectionProps.get("taskId");
        try {

            // A missing operationType becomes -1; a present value must be an Integer, and a String
            // throws ClassCastException, which marks the collection status 25.
            int operationType = -1;
            if (collectionProps.get("operationType") != null) {
                operationType = (Integer) collectionProps.get("operationType");
            }
            // Type 6 sets status 13 and returns right after handing off to downloadPatchAndDeploy,
            // skipping the version bump and the base deploy. Type 7, set when direct download is
            // enabled, takes the merged-resource path below.
            if (operationType == 6) {
                CollectionUtil.updateCollectionStatus(collectionId, 13);
                downloadPatchAndDeploy(collectionId, collectionProps);
                return collectionProps;
            }

            List configDOList = (List) collectionProps.get("configDOList");

            // Uses the stored configurations when the caller supplied none.
            if (configDOList == null) {
                configDOList = ConfigUtil.getConfigurations(collectionId);
            }

            DataObject finalCfgDO = null;

            // When neither flag is true, finalCfgDO stays null and the list passed to the base
            // deploy holds one null entry.
            if (isPatchConfig) {
                finalCfgDO = getPatchResourceDataObject(collectionId, configDOList, (String) collectionProps.get("userName"));
            } else if (isPatchUninstallConfig) {
                // String concatenation turns a missing userName into the text "null" rather than a
                // null reference.
                String userName = "" + collectionProps.get("userName");
                Long customerId = CustomerInfoUtil.getInstance().getCustomerIDForCollnID(collectionId);

                Boolean isModified = (Boolean) collectionProps.get("isModified");
                // Only an explicit TRUE selects the "modified" event; a missing or FALSE value
                // records "created".
                if ((isModified != null) && isModified.booleanValue()) {
                    dcEventLogutil.addEvent(3125, userName, null, "desktopcentral.server.patch.uninstall_config_modified", collectionName, false, customerId);
                } else {
                    dcEventLogutil.addEvent(3125, userName, null, "desktopcentral.server.patch.uninstall_config_created", collectionName, false, customerId);
                }
                finalCfgDO = getUnInstallPatchResourceDataObject(collectionId, configDOList, userName);
            }
            // The base deploy receives exactly one merged DataObject in place of the per-config
            // list.
            List finalConfigDOList = new ArrayList();
            finalConfigDOList.add(finalCfgDO);
            collectionProps.put("configDOList", finalConfigDOList);
            collectionProps.put("CONFIG_TYPE", "Computer");
            this.addorUpdateCollectionVersion(collectionProps);
            super.deployCollection(collectionProps);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while deploying a collection with props: " + collectionProps, ex);
            // Any failure after the flags are read marks the collection status 25 before
            // rethrowing as code 1002.
            CollectionUtil.updateCollectionStatus(collectionId, 25);
            throw new SyMException(1002, ex.getMessage(), ex);
        }

        return collectionProps;

    }

    private void downloadPatchAndDeploy(Long collectionID, Properties properties) throws SyMException {
        List tempConfigDOList = null;
        List patchArrayList = null;
        Long taskID = null;
        String tableName = null;
        String columnName = null;
        int operationType = 0;
        String keyName = null;
        boolean isPatchConfig = false;
        Long userId = null;
        try {

            isPatchConfig = isPatchConfig(properties);
            // Reads configurations from the database, ignoring any configDOList in the props.
            tempConfigDOList = ConfigUtil.getConfigurations(collectionID);
            patchArrayList = new ArrayList();

            List filterDOList = (List) properties.get("filterDOList");
            DataObject collnDO = (DataObject) properties.get("collectionDO");
            // collectionDO must be in props and hold a CollnToCustomerRel row; otherwise the
            // resulting exception is wrapped as code 1001.
            Long customerID = (Long) collnDO.getFirstValue("CollnToCustomerRel", "CUSTOMER_ID");
            Integer platFormID = CollectionUtil.getCollectionPlatForm(collectionID);
            Integer configId = CollectionUtil.getConfigIdForCollectionId(collectionID);
            // Targets are refreshed from filterDOList before the patch list is built, so the
            // executor sees updated targets.
            TargetHandler.getInstance().updateTargets(collectionID, filterDOList, 1, 1000, customerID, platFormID.intValue(), configId.intValue());

            // Only patch configs set the table, column and key; for others patchArrayList stays
            // empty, no "patches" key is written and operationType becomes "0".
            if (isPatchConfig) {
                tableName = "InstallPatchConfig";
                columnName = "PATCH_ID";
                operationType = 6;
                keyName = "patches";
            }

            if ((tableName != null) && (columnName != null)) {
                for (int i = 0; i < tempConfigDOList.size(); i++) {
                    DataObject dataObject = (DataObject) tempConfigDOList.get(i);

                    Row configDataRow = dataObject.getRow(tableName);

                    // Each stored config DO must hold an InstallPatchConfig row, or the whole
                    // deployment fails as code 1001.
                    if (configDataRow == null) {
                        throw new Exception("DataObject does in contain row for " + tableName);
                    }
                    // Takes only the first InstallPatchConfig row of each DO. For example, two
                    // config DOs holding patches A and B give patches = [A, B].
                    patchArrayList.add(configDataRow.get(columnName));
                }
            }

            if (keyName != null) {

                properties.put(keyName, patchArrayList);
            }

            // This check only logs; no branch here depends on it.
            if (PatchUtil.getInstance().isDSDirectDownloadEnabled()) {
                logger.log(Level.INFO, "Patch Download is skipped due to directDownload Enabled, CollectionId: " + collectionID);
            }

            properties.put("collectionID", collectionID);
            // operationType is stored here as a String such as "6", replacing the Integer; these
            // same props are returned to the caller of deployCollection.
            properties.put("operationType", Integer.toString(operationType));
            if (properties.get("forceDownload") != null) {
                properties.put("forceDownload", (Boolean) properties.get("forceDownload"));
            }

            // action must be present, or the NullPointerException fails the deployment as code
            // 1001; only "ApplyNow" (case-sensitive) sets isDeployImmediately.
            String action = properties.get("action").toString();
            if (action.equals("ApplyNow")) {
                properties.put("isDeployImmediately", true);
            }

            PatchGeneralTaskExecutor taskExec = new PatchGeneralTaskExecutor();
            // The fully prepared props go to the executor's executeAsync; nothing after this call
            // waits on its result.
            taskExec.executeAsync(properties);
        } catch (SyMException e) {
            logger.log(Level.WARNING, "Deployment Failure", e);
            throw e;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Deployment Failure", e);
            throw new SyMException(1001, e);
        }
    }

    private DataObject getPatchResourceDataObject(Long collectionID, List tempConfigDOList, String userName) throws SyMException {
        Persistence persistence = null;
        DataObject finalConfigDO = null;
        DataObject tempDataObject = null;
        DataObject officeinstall = null;

        PatchConfigUtil patchconfigutil = new PatchConfigUtil();
        try {

            persistence = SyMUtil.getPersistence();
            // Reboot Policy
            Criteria criteria = new Criteria(Column.getColumn("RebootPolicy", "COLLECTION_ID"), collectionID,
                    0);
            // The RebootPolicy result is the base DO that every later lookup is merged into.
            finalConfigDO = persistence.get("RebootPolicy", criteria);

            // Collection Settings
            criteria = new Criteria(Column.getColumn("CollectionSettings", "COLLECTION_ID"), collectionID,
                    0);
            finalConfigDO.merge(persistence.get("CollectionSettings", criteria));

            // Collection Exec Window
            criteria = new Criteria(Column.getColumn("CollectionExecWindow", "COLLECTION_ID"), collectionID,
                    0);
            finalConfigDO.merge(persistence.get("CollectionExecWindow", criteria));

            // Collection Deployment Type
            criteria = new Criteria(Column.getColumn("CollnToDeploymentType", "COLLECTION_ID"), collectionID,
                    0);
            finalConfigDO.merge(persistence.get("CollnToDeploymentType", criteria));

            // Collection Template Deployment
            criteria = new Criteria(Column.getColumn("CollnToDeployTemplate", "COLLECTION_ID"), collectionID,
                    0);
            finalConfigDO.merge(persistence.get("CollnToDeployTemplate", criteria));
            // DeadlineForDeployment
            SelectQuery selectQuery = (SelectQuery) (new SelectQueryImpl(Table.getTable("DeadlineForDeployment")));
            selectQuery.addSelectColumn(Column.getColumn("DeadlineForDeployment", "COLLECTION_ID"));
            selectQuery.addSelectColumn(Column.getColumn("DeadlineForDeployment", "FORCE_REBOOT_OPTION"));
            selectQuery.addSelectColumn(Column.getColumn("DeadlineForDeployment", "DEADLINE_TIME"));

            criteria = new Criteria(Column.getColumn("DeadlineForDeployment", "COLLECTION_ID"), collectionID,
                    0);
            selectQuery.setCriteria(criteria);
            finalConfigDO.merge(persistence.get(selectQuery));

            // Patch List, along with the MS Office install type of each patch
            ArrayList patchList = new ArrayList();
            for (int i = 0; i < tempConfigDOList.size(); i++) {
                DataObject configDataObject = (DataObject) tempConfigDOList.get(i);
                // Unlike downloadPatchAndDeploy, every InstallPatchConfig row is read here, and
                // each row issues its own MSOfficeInstallType query keyed by INSTALL_PATCH_ID, so
                // three rows mean three queries.
                Iterator iterate = configDataObject.getRows("InstallPatchConfig");
                while (iterate.hasNext()) {
                    Row configDataRow = (Row) iterate.next();
                    patchList.add(configDataRow.get("PATCH_ID"));
                    Table officetable = Table.getTable("MSOfficeInstallType");
                    SelectQuery query = new SelectQueryImpl(officetable);
                    Column col = Column.getColumn("MSOfficeInstallType", "INSTALL_PATCH_ID");
                    criteria = new Criteria(col, configDataRow.get("INSTALL_PATCH_ID"), 0);
                    query.addSelectColumn(col);
                    query.setCriteria(criteria);

                    officeinstall = persistence.get(query);
                    finalConfigDO.merge(officeinstall);
                }
                // The whole config DO is merged after its rows have been read, so the patch rows
                // themselves are also part of the result.
                finalConfigDO.merge(configDataObject);
            }
            DataObject dependencyDo = patchconfigutil.getPatchDependenciesDo(patchList);
            if ((dependencyDo != null) && !dependencyDo.isEmpty()) {
                ArrayList dependencyPatchList = EPMPatchUtil.getInstance().getColumnValuesAsList(dependencyDo, "PatchDependencies", "DEPENDENCYPATCHID");
                finalConfigDO.merge(dependencyDo);
                // Dependency IDs are appended after the direct patches. For example, [A, B] with
                // dependency C becomes [A, B, C], so the affected-product and package lookups
                // below also cover C.
                patchList.addAll(dependencyPatchList);
            }
            DataObject patchAffProductDo = new EPMScanUtil().getAffectedProductDo(patchList);
            if ((patchAffProductDo != null) && !patchAffProductDo.isEmpty()) {
                finalConfigDO.merge(patchAffProductDo);
            }
            Boolean isDeployImmediately = false;
            Criteria collectionExtnCri = new Criteria(new Column("CollectionExtn", "COLLECTION_ID"), collectionID, 0);
            DataObject deploymentTypeDO = DataAccess.get("CollectionExtn", collectionExtnCri);
            if (deploymentTypeDO != null && !deploymentTypeDO.isEmpty()) {
                Row collectionExtnRow = deploymentTypeDO.getRow("CollectionExtn");
                // Case-insensitive text match on IS_DEPLOY_IMMEDIATELY; a missing CollectionExtn
                // row leaves it false, while a null column value fails the method as code 1201.
                isDeployImmediately = collectionExtnRow.get("IS_DEPLOY_IMMEDIATELY").toString().equalsIgnoreCase("true");
            }
            if (isDeployImmediately) {
                // Package rows are loaded only for immediate deployment, for all patches including
                // dependencies.
                Criteria packageCri = new Criteria(new Column("PatchToPackageRel", "PATCH_ID"), patchList.toArray(), 8);
                DataObject packageDO = DataAccess.get("PatchToPackageRel", packageCri);
                finalConfigDO.merge(packageDO);
            }
        } catch (Exception e) {
            // Every failure is printed and rethrown as code 1201; nothing merged so far is
            // returned.
            e.printStackTrace();
            throw new SyMException(1201, e);
        }
        logger.log(Level.FINE, "Before return Scan Resource Data : ");
        logger.log(Level.FINE, finalConfigDO.toString());
        return finalConfigDO;
    }

    private DataObject getUnInstallPatchResourceDataObject(Long collectionID, List tempConfigDOList, String userName) throws SyMException {
        Persistence persistence = null;
        DataObject finalConfigDO = null;
        DataObject tempDataObject = null;
        PatchConfigUtil patchconfigutil = new PatchConfigUtil();
        try {

            persistence = SyMUtil.getPersistence();
            // Reboot Policy
            Criteria criteria = new Criteria(Column.getColumn("RebootPolicy", "COLLECTION_ID"), collectionID,
                    0);
            // Builds the same settings base as the install variant but without the
            // CollnToDeploymentType rows.
            finalConfigDO = persistence.get("RebootPolicy", criteria);

            // Collection Settings
            criteria = new Criteria(Column.getColumn("CollectionSettings", "COLLECTION_ID"), collectionID,
                    0);
            finalConfigDO.merge(persistence.get("CollectionSettings", criteria));

            // Collection Exec Window
            criteria = new Criteria(Column.getColumn("CollectionExecWindow", "COLLECTION_ID"), collectionID,
                    0);
            finalConfigDO.merge(persistence.get("CollectionExecWindow", criteria));

            // Collection Template Deployment
            criteria = new Criteria(Column.getColumn("CollnToDeployTemplate", "COLLECTION_ID"), collectionID,
                    0);
            finalConfigDO.merge(persistence.get("CollnToDeployTemplate", criteria));
            // DeadlineForDeployment
            criteria = new Criteria(Column.getColumn("DeadlineForDeployment", "COLLECTION_ID"), collectionID,
                    0);
            SelectQuery selectQuery = (SelectQuery) (new SelectQueryImpl(Table.getTable("DeadlineForDeployment")));
            selectQuery.addSelectColumn(Column.getColumn("DeadlineForDeployment", "COLLECTION_ID"));
            selectQuery.addSelectColumn(Column.getColumn("DeadlineForDeployment", "FORCE_REBOOT_OPTION"));
            selectQuery.addSelectColumn(Column.getColumn("DeadlineForDeployment", "DEADLINE_TIME"));
            selectQuery.setCriteria(criteria);
            finalConfigDO.merge(persistence.get(selectQuery));

            ArrayList patchList = new ArrayList();
            for (int i = 0; i < tempConfigDOList.size(); i++) {
                DataObject configDataObject = (DataObject) tempConfigDOList.get(i);

                // Only collects patch IDs; no MS Office or dependency lookups are made for
                // uninstall.
                Iterator iterate = configDataObject.getRows("InstallPatchConfig");
                while (iterate.hasNext()) {
                    Row configDataRow = (Row) iterate.next();
                    patchList.add(configDataRow.get("PATCH_ID"));
                }
                finalConfigDO.merge(configDataObject);
            }

            DataObject patchAffProductDo = new EPMScanUtil().getAffectedProductDo(patchList);
            if ((patchAffProductDo != null) && !patchAffProductDo.isEmpty()) {
                finalConfigDO.merge(patchAffProductDo);
            }
            tempDataObject = new EPMScanUtil().getUninstallDataObject(patchList);
            // The uninstall data is merged whenever it is non-null, even if empty, unlike the
            // affected-product check above.
            if (tempDataObject != null) {
                finalConfigDO.merge(tempDataObject);
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw new SyMException(1201, e);
        }

        logger.log(Level.FINE, "Before return Scan Resource Data : ");
        logger.log(Level.FINE, finalConfigDO.toString());
        return finalConfigDO;
    }

    public boolean isPatchConfig(Properties collectionProps) {
        boolean isPatchConfig = false;
        try {
            // An explicit flag in props takes precedence over the database lookup by collectionId;
            // a flag that is not a Boolean is caught and yields false.
            if (collectionProps.get("isPatchConfig") != null) {
                isPatchConfig = (Boolean) collectionProps.get("isPatchConfig");
            } else if (collectionProps.get("collectionId") != null) {
                isPatchConfig = PatchUtil.getInstance().isPatchConfig((Long) collectionProps.get("collectionId"));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occurred while checking if it is patchConfig");
        }
        return isPatchConfig;
    }

    public boolean isPatchOrSPConfig(List collectionIdList) {
        try {
            // Any exception from the lookup is logged at INFO and reported as false.
            return PatchUtil.getInstance().isPatchOrSPConfig(collectionIdList);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occurred while checking if it is patchConfig");
        }
        return false;
    }

    public boolean isPatchUninstallConfig(Properties collectionProps) {
        boolean isPatchUninstallConfig = false;
        // Reads only the props flag with no database fallback; a value that is not a Boolean
        // throws ClassCastException to the caller.
        if (collectionProps.get("isPatchUninstallConfig") != null) {
            isPatchUninstallConfig = (Boolean) collectionProps.get("isPatchUninstallConfig");
        }
        return isPatchUninstallConfig;
    }

    /**
     * Deletes the existing configurations of the collection and saves the new
     * configuration data object in their place.
     *
     * @param collectionID
     * @param time
     * @param configDOList
     * @return list holding the saved configurations and the deleted config DOs
     * @throws SyMException
     */
    private List modifyAndSavePatchConfigData(Long collectionID, long time, List configDOList) throws SyMException, DataAccessException {
        //Step1: Delete the configurations currently stored for the collection.
        logger.log(Level.INFO, "modifyAndSavePatchConfigData START");
        // deletedConfigDOList is never filled in this method, so the second element of the
        // returned list is always empty.
        List configList = new ArrayList();
        List deletedConfigDOList = new ArrayList();
        List configDOs = ConfigUtil.getConfigurations(collectionID);
        logger.log(Level.FINEST, "configDOs :" + configDOs);
        // Deletes every configuration currently linked to the collection before saving the new
        // one.
        for (int i = 0; i < configDOs.size(); i++) {
            DataObject configDOFromDB = (DataObject) configDOs.get(i);
            logger.log(Level.FINEST, "configDOFromDB :" + configDOFromDB);
            long configDataID = (Long) configDOFromDB.getFirstValue("ConfigData", "CONFIG_DATA_ID");
            logger.log(Level.FINEST, "configDataID :" + configDataID);
            ConfigUtil.deleteConfiguration(configDataID);
            logger.log(Level.FINEST, "deleted this config DO");
        }
        logger.log(Level.INFO, "Deleted patch config table data from DB");
        // Only the first entry of configDOList is used; it must be an Object[] whose element 0 is
        // the new DataObject.
        Object[] configObj = (Object[]) configDOList.get(0);
        DataObject configDO = (DataObject) configObj[0];
        //Step2: Update all entries for the new ConfigDataId's and link them to the collection.
        logger.log(Level.FINEST, "DataObject from DO :" + configDO);
        // time arrives as a primitive long, so a missing "time" key fails earlier when the caller
        // unboxes it.
        DBUtil.setColumnValue(configDO, "ConfigData", "MODIFIED_TIME", time);
        logger.log(Level.INFO, "MODIFIED_TIME column value is set in ConfigData Rows:");
        logger.log(Level.FINEST, "After updating MODIFIED_TIME configDO is:" + configDO);
        // Skips linking when the size is reported as -1.
        int tablesize = configDO.size("ConfigData");
        if (tablesize != -1) {
            Iterator configData = configDO.getRows("ConfigData");
            int count = 0;
            while (configData.hasNext()) {

                Row r = (Row) configData.next();
                Object cfgDataID = r.get("CONFIG_DATA_ID");
                Row cfgDataToCollection = new Row("CfgDataToCollection");
                cfgDataToCollection.set("CONFIG_DATA_ID", cfgDataID);
                cfgDataToCollection.set("COLLECTION_ID", collectionID);
                // Links keep ConfigData iteration order; two rows get ORDER_OF_EXECUTION 0 and 1.
                cfgDataToCollection.set("ORDER_OF_EXECUTION", count);
                cfgDataToCollection.set("DB_UPDATED_TIME", Long.valueOf(System.currentTimeMillis()));
                configDO.addRow(cfgDataToCollection);
                count++;
            }
        }
        logger.log(Level.INFO, "CfgDataToCollection Rows also added in configDO.");
        logger.log(Level.FINEST, "Now the configDO is :" + configDO);
        // The update result replaces configDO, so the summary update uses the persisted rows.
        configDO = SyMUtil.getPersistence().update(configDO);
        logger.log(Level.INFO, "Updated the configDO in DB");
        logger.log(Level.FINEST, "Now the configDO is :" + configDO);
        ConfigUtil.updateConfigTypeSummary(configDO);
        logger.log(Level.INFO, "ConfigTypeSummary table is updated in DB");
        // Returns the configurations re-read from the database, not the in-memory DO.
        List finalConfigList = ConfigUtil.getConfigurations(collectionID);
        configList.add(finalConfigList);
        configList.add(deletedConfigDOList);
        logger.log(Level.INFO, "END of modifyAndSavePatchConfigData in PatchConfigHandler");
        return configList;
    }

    private Properties modifyAndUpdatePatchConfigData(Properties collectionProps) throws Exception {
        try {
            logger.log(Level.INFO, "START of modifyAndUpdatePatchConfigData in PatchConfigHandler");
            List configDOList = (List) collectionProps.get("configDOList");
            Long time = (Long) collectionProps.get("time");
            Long collectionID = (Long) collectionProps.get("collectionId");

            List configList = modifyAndSavePatchConfigData(collectionID, time, configDOList);

            // Index 0 holds the re-read configs and index 1 the deleted list, matching the order
            // used in modifyAndSavePatchConfigData.
            List finalConfigList = (List) configList.get(0);
            List deletedConfigDOList = (List) configList.get(1);

            collectionProps.put("configDOList", finalConfigList);
            collectionProps.put("deletedConfigDOList", deletedConfigDOList);
            logger.log(Level.INFO, "END of modifyAndUpdatePatchConfigData in PatchConfigHandler");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while modifying and saving Config data : ", ex);
            throw ex;
        }
        return collectionProps;
    }

    @Override
    public Properties constructSingleConfigProps(ConfigCollection collnObject, String action, Long loginID) throws DCAPIException {
        try {
            Properties collProps = super.constructSingleConfigProps(collnObject, action, loginID);
            // Only the first configuration of the first configuration group decides the patch or
            // uninstall handling below.
            Integer configId = collnObject.configurationArray[0].configID;
            int status = 2;
            // configId 153 keeps status 2, skips the status update and is marked as uninstall;
            // every other ID gets status 13 written into collectionDO.
            if (configId != 153) {
                status = 13;
            }
            ConfigSchedulerSettings patchSchedulerSettingsObj = null;
            DataObject collectionDO = (DataObject) collProps.get("collectionDO");
            ConfigCollectionUtil configCollectionUtil = ConfigCollectionUtil.getInstance();
            HashMap insAfterExpiryProps = new HashMap();
            if (configId != 153) {
                collectionDO = configCollectionUtil.updateCollectionStatus(collectionDO, status);
            }
            Configuration singleConfig = collnObject.configurationArray[0].configArray[0];
            // Scheduler settings are read only for a PatchConfig; for any other type the object
            // stays null, and the next line throws, ending in DCAPIException.
            if (singleConfig instanceof PatchConfig) {
                patchSchedulerSettingsObj = collnObject.schedulerSettings;
            }
            insAfterExpiryProps.put("isInsAfterEnabled", patchSchedulerSettingsObj.enableInstallAfter);
            // Each date-time string is split on a space into date and time parts; "" gives "" for
            // both, and a value without a space throws, ending in DCAPIException.
            insAfterExpiryProps.put("insAfterDate", (patchSchedulerSettingsObj.installAfterDateTime).equals("") ? "" : patchSchedulerSettingsObj.installAfterDateTime.split(" ")[0]);
            insAfterExpiryProps.put("insAfterTime", (patchSchedulerSettingsObj.installAfterDateTime).equals("") ? "" : patchSchedulerSettingsObj.installAfterDateTime.split(" ")[1]);
            insAfterExpiryProps.put("isExpiryEnabled", (patchSchedulerSettingsObj.enableExpiry));
            insAfterExpiryProps.put("expiryDate", (patchSchedulerSettingsObj.expiryDateTime).equals("") ? "" : patchSchedulerSettingsObj.expiryDateTime.split(" ")[0]);
            insAfterExpiryProps.put("expiryTime", (patchSchedulerSettingsObj.expiryDateTime).equals("") ? "" : patchSchedulerSettingsObj.expiryDateTime.split(" ")[1]);
            if (configId != 153) {
                collProps.put("isPatchConfig", true);
                // Type 7 makes deployCollection skip the type-6 download hand-off.
                if (PatchUtil.getInstance().isDSDirectDownloadEnabled()) {
                    collProps.put("operationType", 7);
                } else {
                    collProps.put("operationType", 6);
                }
            } else {
                collProps.put("isPatchUninstallConfig", true);
            }

            collProps.put("collectionDO", collectionDO);
            collProps.put("deploymentType", collnObject.deploymentType);
            collProps.put("templateId", collnObject.deploymentPolicyId);
            collProps.put("continueDeployment", collnObject.continueDeployment);
            // Every value put here must be non-null, because Properties rejects nulls and the
            // failure would surface as DCAPIException.
            collProps.put("forceDownload", collnObject.forceDownload);
            collProps.put("deadlineSettings", collnObject.deadlineSettings);
            collProps.putAll(insAfterExpiryProps);
            // The old deployment settings are added last, so they overwrite any keys of the same
            // name set above.
            collProps.putAll(new OldDeploymentSettings().oldDeploymentSettingsProps());

            return collProps;
        } catch (Exception e) {
            // Every failure collapses to CONFIG_INTERNAL_ERROR, and the original exception is not
            // attached.
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }

    public void regeneratePatchConfigXML(HashMap<String, ArrayList<Long>> collectionMap) throws Exception {
        // The map must hold both keys: files are rewritten for every ID in collectionIds, while
        // versions and XML are updated only for activeCollectionIds.
        ArrayList<Long> activeCollectionIds = collectionMap.get("activeCollectionIds");
        ArrayList<Long> collectionIds = collectionMap.get("collectionIds");
        for (int i = 0; i < collectionIds.size(); i++) {
            Long collectionID = collectionIds.get(i);
            List configDOList = ConfigUtil.getConfigurations(collectionID);
            // The customer ID comes from the current context, so every collection in the loop uses
            // the same customer's directory.
            Long customerID = com.me.devicemanagement.framework.server.customer.CustomerInfoUtil.getInstance().getCustomerId();
            String collnDataDir = DCMetaDataUtil.getInstance().getCollnDirFullPath(customerID, collectionID);
            Integer configId = CollectionUtilCore.getConfigIdForCollectionId(collectionID);
            // IDs 151, 401 and 800 get the merged install resource, and 153 the uninstall one; any
            // other ID writes its stored configurations unchanged.
            if (configId == 151 || configId == 401 || configId == 800) {
                DataObject finalCfgDO = new PatchConfigHandler().getPatchResourceDataObject(collectionID, configDOList, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName());
                configDOList = new ArrayList();
                configDOList.add(finalCfgDO);
            } else if (configId == 153) {
                DataObject finalCfgDO = new PatchConfigHandler().getUnInstallPatchResourceDataObject(collectionID, configDOList, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName());
                configDOList = new ArrayList();
                configDOList.add(finalCfgDO);
            }
            // Data files are written per collection before the single version-and-XML pass after
            // the loop.
            ConfigHandler.getInstance().createConfigDataFiles(configDOList, collnDataDir);
        }
        ConfigHandler.getInstance().updateVersionsAndGenerateXml(activeCollectionIds);
    }

    public void removeWOLScheduler(List collectionIdList) {
        for (Object collectionId : collectionIdList) {
            // Collections with no WOL task ID are skipped, so removing a task that was never
            // scheduled is a no-op.
            Long taskId = PatchUtil.getInstance().getWOLtaskID(collectionId);
            if (taskId != null) {
                SchedulerInfo.getInstance().removeScheduleForTask(taskId);
            }
        }
    }

    public void updateWOLScheduler(Long collectionId) {
        // Task creation is delegated to a new WolConfigHandler on each call.
        new WolConfigHandler().createWOLConfigTask(collectionId);
    }
}
