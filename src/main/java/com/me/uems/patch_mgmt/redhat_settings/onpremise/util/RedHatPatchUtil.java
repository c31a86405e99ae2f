/*
 * Helper operations for Red Hat patch settings: they read and write certificate, RHUI
 * subscription, nominated agent, offline meta and package checksum rows, build certificate file
 * paths under the installation and client data folders, and read feature flags from the org cache
 * with a database fallback. The class holds no instance state, so every call works only on the
 * database, the cache or the files it names. The NominatedAgent list from getNominatedAgentDetails
 * is the input type of showRHTransitionForUsers and populatePreviouslyNominatedAgents, and the
 * latter empties the NominatedAgents table after use. Many lookup and write paths wrap failures in
 * RuntimeException, while the is... checks and the checksum helpers log and return false or an
 * empty result.
 */
package com.me.uems.patch_mgmt.redhat_settings.onpremise.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.uems.patch_mgmt.downloads.onpremise.offlinemeta.utils.LinuxOfflineMetaUtil;
import com.me.uems.patch_mgmt.redhat_settings.constants.RedhatSettingsConstant;
import com.me.uems.patch_mgmt.redhat_settings.constants.RhCertStatusCode;
import com.me.uems.patch_mgmt.redhat_settings.onpremise.api.v1.model.NominatedAgent;
import com.me.uems.patch_mgmt.redhat_settings.onpremise.api.v1.model.RedhatCertDetails;
import com.me.uems.patch_mgmt.redhat_settings.onpremise.api.v1.service.PatchKeystoreService;
import com.me.uems.patch_mgmt.redhat_settings.onpremise.api.v1.service.RedhatPatchService;
import com.me.uems.patch_mgmt.redhat_settings.onpremise.constants.RedhatPatchQuery;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

public class RedHatPatchUtil {

    /**
     * All log output goes to this named logger, and SOURCE_CLASS is passed with each message as
     * its source class.
     */
    private static final Logger REDHAT_LOGGER = Logger.getLogger("RedhatPatchManagementLogger");
    private static final String SOURCE_CLASS = RedHatPatchUtil.class.getName();

    /**
     * Returns a fresh instance on each call rather than a shared one; nothing is lost by this
     * because the class keeps no per-instance fields.
     */
    public static RedHatPatchUtil getInstance() {
        return new RedHatPatchUtil();
    }

    /**
     * @return Map of Key : Edition Value : Customers
     * E.g. [server=[1532353297934, 1532353297940], workstation=[1532353297934, 1532353297940]]
     */
    public Map<String, List<Long>> getCustomersWithValidCertificates() {
        String sourceMethod = "getCustomersWithValidCertificates";
        HashMap<String, List<Long>> map = new HashMap<>();
        try {
            // The loop below finds each certificate's customer in the Resource table of this same
            // DataObject, so the query must bring Resource rows along with the RedhatCertDetails
            // rows.
            SelectQuery query = RedhatPatchQuery.getInstance().getApplicableEditions.get();
            DataObject certDetailsDO = SyMUtil.getPersistence().get(query);
            // An empty result returns the empty map rather than null, so callers can iterate it
            // without a check.
            if (certDetailsDO.isEmpty()) {
                SyMLogger.info(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "getCustomerOfApplicableEditions :: details not exists!");
                return map;
            }
            Iterator rows = certDetailsDO.getRows("RedhatCertDetails");
            while (rows.hasNext()) {
                Row certDetailRow = (Row) rows.next();
                String edition = (String) certDetailRow.getString("EDITION");
                Long resourceId = (Long) certDetailRow.getLong("RESOURCE_ID");
                // A Resource row missing for a certificate's RESOURCE_ID would fail inside the try
                // and reach the caller as the wrapped RuntimeException.
                Row resourceRow = certDetailsDO.getRow("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), (Object) resourceId, 0));
                Long customerId = (Long) resourceRow.getLong("CUSTOMER_ID");
                // Groups customer ids by edition: rows (server, customer 1), (server, customer 2),
                // (workstation, customer 1) give {server=[1, 2], workstation=[1]}. The singleton
                // list is copied into an ArrayList because Collections.singletonList is immutable
                // and later rows append to it; a customer with two rows for one edition appears
                // twice.
                if (!map.containsKey(edition)) {
                    map.put(edition, new ArrayList<>(Collections.singletonList(customerId)));
                } else {
                    List<Long> customerList = map.get(edition);
                    customerList.add(customerId);
                    map.put(edition, customerList);
                }
            }
            SyMLogger.info(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Collected customers with valid keystore details for editions: {0}.", map.keySet().toString());
            return map;
        } catch (Exception e) {
            throw new RuntimeException("Exception occurred when fetching applicable keystore for each editions", e);
        }
    }

    /**
     * Loads the RHUISubscriptionInNw rows of one customer; a null resourceId drops the resource
     * filter and returns all of that customer's rows. The DataObject is returned even when empty,
     * which addRHUISubscriptionDetails uses to add a new row.
     */
    public DataObject getRHUISubscriptionInNetwork(Long resourceId, Long customerId) {
        try {
            SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable("RHUISubscriptionInNw"));
            query.addSelectColumn(Column.getColumn("RHUISubscriptionInNw", "*"));
            Criteria criteria = new Criteria(Column.getColumn("RHUISubscriptionInNw", "CUSTOMER_ID"), (Object) customerId, 0);
            if (resourceId != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("RHUISubscriptionInNw", "RESOURCE_ID"), (Object) resourceId, 0));
            }
            query.setCriteria(criteria);
            return SyMUtil.getPersistence().get(query);
        } catch (Exception e) {
            throw new RuntimeException("Failed to retrieve redhat RHUI Subscription details", e);
        }
    }

    /**
     * Counts RESOURCE_ID values in RHUISubscriptionInNw for one customer through a raw connection,
     * with the aggregate aliased as RHUI_SUB_COUNT so it can be read back by name.
     */
    public Long getRHUISubscriptionCountInNetwork(Long customerId) throws SQLException {
        DataSet dataSet = null;
        Connection connection = null;
        try {
            SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable("RHUISubscriptionInNw"));
            Column col = new Column("RHUISubscriptionInNw", "RESOURCE_ID").count();
            col.setColumnAlias("RHUI_SUB_COUNT");
            query.addSelectColumn(col);
            Criteria criteria = new Criteria(Column.getColumn("RHUISubscriptionInNw", "CUSTOMER_ID"), (Object) customerId, 0);
            query.setCriteria(criteria);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            // The count is parsed from its string form, so any numeric type the driver returns for
            // the aggregate is accepted; no result row gives 0.
            return dataSet.next() ? Long.parseLong(String.valueOf(dataSet.getValue("RHUI_SUB_COUNT"))) : 0L;
        } catch (Exception e) {
            throw new RuntimeException("Failed to retrieve redhat RHUI Subscription count", e);
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * Inserts or updates the RHUI subscription row for one resource from agent properties.
     * CUSTOMER_ID is parsed before the try, so a missing or non-numeric value throws
     * NumberFormatException directly instead of the wrapped RuntimeException.
     */
    public void addRHUISubscriptionDetails(Long resourceId, Properties subscriptionProps) {
        Long customerId = Long.parseLong(subscriptionProps.getProperty("CUSTOMER_ID"));
        String edition = subscriptionProps.getProperty("OS_EDITION");
        try {
            // Only the editions server, workstation and desktop are accepted; any other value,
            // including null, fails before the database is touched.
            if (!Objects.equals(edition, "server") && !Objects.equals(edition, "workstation") && !Objects.equals(edition, "desktop")) {
                throw new IllegalStateException("Invalid OS Edition param from agent!");
            }

            DataObject redhatRHUISubDO = getRHUISubscriptionInNetwork(resourceId, customerId);
            // An existing row keeps its RESOURCE_ID and has customer and edition overwritten;
            // otherwise a new row goes into the empty DataObject and is saved with add instead of
            // update.
            if (!redhatRHUISubDO.isEmpty()) {
                Row subsRow = redhatRHUISubDO.getFirstRow("RHUISubscriptionInNw");
                subsRow.set("CUSTOMER_ID", customerId);
                subsRow.set("OS_EDITION", edition);
                redhatRHUISubDO.updateRow(subsRow);
                SyMUtil.getPersistence().update(redhatRHUISubDO);
            } else {
                Row subsRow = new Row("RHUISubscriptionInNw");
                subsRow.set("RESOURCE_ID", resourceId);
                subsRow.set("OS_EDITION", edition);
                subsRow.set("CUSTOMER_ID", customerId);
                redhatRHUISubDO.addRow(subsRow);
                SyMUtil.getPersistence().add(redhatRHUISubDO);
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to update the Redhat RHUI Subscription details into DB", e);
        }
    }

    /**
     * Records the upload result a nominated agent reports for a customer's edition certificate.
     * The report is applied only while the stored status is NOMINATED_AGENT_CERT_YET_TO_UPLOAD; in
     * any other state it is logged as denied and ignored, so a report cannot overwrite a status
     * that has already moved on.
     */
    public void updateRhCertUploadStatus(Long customerId, Long resourceId, Properties statusProps) throws Exception {
        String sourceMethod = "updateRhCertUploadStatus";
        RedhatPatchService service = new RedhatPatchService(customerId);
        // No stored certificate details for the reported OS_EDITION throws IllegalStateException
        // before any state check.
        RedhatCertDetails certDetails = service.getUploadedCertificateDetails(statusProps.getProperty("OS_EDITION")).orElseThrow(() -> new IllegalStateException("Cert upload details not found!"));
        if (!RhCertStatusCode.NOMINATED_AGENT_CERT_YET_TO_UPLOAD_STATUS_CODE.getStatusCode().equals(certDetails.getStatusCode())) {
            SyMLogger.warning(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Request Denied: Certificate status is not in the nominated agent yet to upload state for the customer");
            return;
        }

        // CERT_UPLOAD_STATUS_CODE must parse as an int that maps to a known RhCertStatusCode,
        // otherwise NumberFormatException or IllegalStateException is thrown;
        // IS_ALTERNATE_SYSTEM_SELECTED counts as false unless it is the text true, in any case.
        int certUploadStatusCode = Integer.parseInt(statusProps.getProperty("CERT_UPLOAD_STATUS_CODE"));
        boolean alternateSystemSelected = Boolean.parseBoolean(statusProps.getProperty("IS_ALTERNATE_SYSTEM_SELECTED"));
        RhCertStatusCode rhCertStatus = RhCertStatusCode.getRhCertStatus(certUploadStatusCode).orElseThrow(() -> new IllegalStateException("Cert upload status code invalid!"));

        // The reporting agent becomes the certificate's resource, the mapped status code and
        // remark replace the old ones, and the alternate-system flag is stored as the auto-upload
        // setting.
        certDetails.setResourceId(resourceId);
        certDetails.setStatusCode(rhCertStatus.getStatusCode());
        certDetails.setRemarks(rhCertStatus.getRemark());
        certDetails.setAutoUpload(alternateSystemSelected);
        service.addOrUpdateRedhatCertDetails(certDetails);

        // The details are saved before the JSON is regenerated, and the extra map passes
        // isAlternateSystemSelected under the certificate's edition, e.g.
        // {server={isAlternateSystemSelected=true}}.
        Map<String, Map<String, Object>> extraProps = new HashMap<>();
        Map<String, Object> additionalProps = new HashMap<>();
        additionalProps.put("isAlternateSystemSelected", alternateSystemSelected);
        extraProps.put(certDetails.getEdition(), additionalProps);
        service.generateRedhatCertDetailsJson(extraProps);
    }

    /**
     * Deletes, from the customer's keystore, the entry whose alias RH_EDITION_ALIAS derives from
     * the edition, then logs edition and customer.
     */
    public void removeCertificateFromKeystore(Long customerId, String edition) {
        String sourceMethod = "removeCertificateFromKeystore";
        String certAlias = RedhatSettingsConstant.RH_EDITION_ALIAS.apply(edition);
        new PatchKeystoreService(customerId).deleteEntryFromKeystore(certAlias);
        SyMLogger.info(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Removed certificate from keystore for the edition :: {0}, customer :: {1}", new Object[]{edition, customerId});
    }

    /**
     * Stores the agent's new subscription status in the server cache as "status,startTime",
     * keeping the validation start time of the previous entry. Example: entry "1,5000" and
     * SUBSCRIPTION_STATUS 2 give "2,5000"; with no entry the start time becomes -1, giving "2,-1".
     */
    public void updateRhSubscriptionValidationStatus(Long resourceId, Properties statusProps) {
        int newSubStatus = Integer.parseInt(statusProps.getProperty("SUBSCRIPTION_STATUS"));
        String key = "RHSubStatus:" + resourceId;
        String subStatus = (String) CacheAccess.getStringImpl().ServerCache.key(key).get();
        // An existing entry must hold at least two comma-separated fields with a long in the
        // second, or this line throws.
        long validationStartTime = subStatus != null ? Long.parseLong(subStatus.split(",")[1]) : -1L;
        String newSubStatusCache = newSubStatus + "," + validationStartTime;
        CacheAccess.getStringImpl().ServerCache.key(key).set(newSubStatusCache);
    }

    /**
     * @return list of agent resource id who were previously nominated for certificate upload, returns NominatedAgent object
     */
    public List<NominatedAgent> getNominatedAgentDetails() {
        // Builds one NominatedAgent per NominatedAgents row, taking the customer from the Resource
        // row with the same RESOURCE_ID in the same DataObject; only DataAccessException is
        // wrapped, other failures propagate unchanged.
        List<NominatedAgent> nominatedAgentsList = new ArrayList<>();
        try {
            SelectQuery query = RedhatPatchQuery.getInstance().getNominatedAgentDetails.get();
            DataObject nominatedAgentsDO = SyMUtil.getPersistence().get(query);

            // An empty table gives an empty list, not null.
            if (nominatedAgentsDO.isEmpty())
                return nominatedAgentsList;

            Iterator rows = nominatedAgentsDO.getRows("NominatedAgents");
            while (rows.hasNext()) {
                Row nominatedAgentRow = (Row) rows.next();
                final Long resourceId = (Long) nominatedAgentRow.getLong("RESOURCE_ID");
                final String edition = (String) nominatedAgentRow.getString("OS_EDITION");
                final String version = (String) nominatedAgentRow.getString("OS_VERSION");
                final Integer syncStatus = (Integer) nominatedAgentRow.getInt("SYNC_STATUS");
                final Integer subStatus = (Integer) nominatedAgentRow.getInt("SUBSCRIPTION_STATUS");
                final String remarks = (String) nominatedAgentRow.getString("REMARKS");

                Row resRow = nominatedAgentsDO.getRow("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), (Object) resourceId, 0));
                final Long customerId = (Long) resRow.getLong("CUSTOMER_ID");

                NominatedAgent nominatedAgentDetail = new NominatedAgent(resourceId, edition, version, syncStatus, subStatus, remarks, customerId);
                nominatedAgentsList.add(nominatedAgentDetail);
            }
            return nominatedAgentsList;
        } catch (DataAccessException e) {
            throw new RuntimeException("Exception occurred while fetching previously nominated agent details :: ", e);
        }
    }

    /**
     * Sets the user parameter SHOW_RH_TRANSITION to true for users who hold both the
     * All_Managed_Computer and PatchMgmt_Admin roles and are mapped to one of the given customers;
     * nothing happens when the agent list is empty.
     */
    public void showRHTransitionForUsers(List<NominatedAgent> nominatedAgentList, Set<Long> customerList) {
        String sourceMethod = "showRHTransitionForUsers";
        try {
            if (!nominatedAgentList.isEmpty()) {
                SyMLogger.info(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Going to populate SHOW_RH_TRANSITION key to applicable users");
                List<Long> usersWithAllManagedComputerPrivilege = DMUserHandler.getUserIDsForAAARoleNames(Arrays.asList("All_Managed_Computer"));
                List<Long> usersWithPatchAdminPrivilege = DMUserHandler.getUserIDsForAAARoleNames(Arrays.asList("PatchMgmt_Admin"));
                // retainAll intersects in place, and usersWithAdminPrivilege below is the same
                // list object. Example: role users [1, 2, 3] and [2, 3, 4] leave [2, 3]; customer
                // users [3, 5] then leave [3].
                usersWithAllManagedComputerPrivilege.retainAll(usersWithPatchAdminPrivilege);

                List<Long> usersWithAdminPrivilege = usersWithAllManagedComputerPrivilege;
                List<Long> usersFromRedhatManagedCustomers = getUserIdsByCustomers(customerList);
                usersWithAdminPrivilege.retainAll(usersFromRedhatManagedCustomers);

                // A failure for one user is logged and the loop goes on with the rest, so one
                // failing update does not stop the others.
                usersWithAdminPrivilege.forEach(userId -> {
                    try {
                        SyMUtil.updateUserParameter(userId, "SHOW_RH_TRANSITION", String.valueOf(true));
                    } catch (SyMException e1) {
                        SyMLogger.error(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Exception occurred when updating SHOW_RH_TRANSITION key ::", e1);
                    }
                });
            }
        } catch (Exception e) {
            throw new RuntimeException("Exception occurred in method: showRHTransitionForUsers()", e);
        }
    }


    /**
     * Turns each previously nominated agent into a yet-to-upload RedhatCertDetails entry for its
     * customer, regenerates that customer's certificate JSON and clears NominatedAgents. Agents
     * whose customer is not in customerList get no entry.
     */
    public void populatePreviouslyNominatedAgents(List<NominatedAgent> nominatedAgentList, Set<Long> customerList) {
        String sourceMethod = "populatePreviouslyNominatedAgents";
        SyMLogger.info(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Going to populate RedhatCertDetails with nominated agent yet to upload status");
        try {
            customerList.forEach(customerId -> {
                RedhatPatchService redhatPatchService = new RedhatPatchService(customerId);
                nominatedAgentList.stream().filter(nominatedAgent -> customerId.equals(nominatedAgent.customerId)).forEach(nominatedAgent -> {
                    // Each entry starts with auto upload off and its expiry at the epoch instant,
                    // Date(0).
                    RedhatCertDetails certDetails = new RedhatCertDetails(nominatedAgent.osEdition, nominatedAgent.resourceId, false, RhCertStatusCode.NOMINATED_AGENT_CERT_YET_TO_UPLOAD_STATUS_CODE);
                    certDetails.setExpiryDate(new Date(0L));
                    redhatPatchService.addOrUpdateRedhatCertDetails(certDetails);
                });
                try {
                    // A null extra-properties map is passed; JSON failures are only logged, so the
                    // loop still reaches the table cleanup and the next customer.
                    redhatPatchService.generateRedhatCertDetailsJson(null);
                } catch (Exception e1) {
                    SyMLogger.error(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Exception occurred when generating redhat-cert-details.json ::", e1);
                }
                try {
                    // This delete has no criteria, so it clears the whole NominatedAgents table,
                    // and it runs inside the loop once per customer; later passes delete nothing,
                    // and the agent list already in memory is unaffected. With an empty
                    // customerList the table is left as it is.
                    SyMUtil.getPersistence().delete(new DeleteQueryImpl("NominatedAgents"));
                } catch (DataAccessException e1) {
                    SyMLogger.error(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Exception occurred when removing entries from NominatedAgents table ::", e1);
                }
            });
        } catch (Exception e) {
            throw new RuntimeException("Exception occurred in method: populatePreviouslyNominatedAgents()", e);
        }
    }

    /**
     * Normalises the LocalOfflineMeta rows whose FLAVORID is 32: one trailing slash is cut from
     * PATH and a slash is prefixed to NAME. Example: PATH "/meta/rh/" and NAME "rhel8" become
     * "/meta/rh" and "/rhel8"; PATH "/a//" loses only its last slash.
     */
    public void updateLocalOfflineMetaPath() throws DataAccessException {
        String sourceMethod = "updateLocalOfflineMetaPath";
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("LocalOfflineMeta"));
            selectQuery.addSelectColumn(Column.getColumn("LocalOfflineMeta", "LOCAL_META_ID"));
            selectQuery.addSelectColumn(Column.getColumn("LocalOfflineMeta", "NAME"));
            selectQuery.addSelectColumn(Column.getColumn("LocalOfflineMeta", "PATH"));
            selectQuery.addSelectColumn(Column.getColumn("LocalOfflineMeta", "FLAVORID"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("LocalOfflineMeta", "FLAVORID"), 32, 0));
            DataObject redhatOfflineMetaDO = DataAccess.get(selectQuery);
            if (!redhatOfflineMetaDO.isEmpty()) {
                Iterator offlineMetaDetails = redhatOfflineMetaDO.getRows("LocalOfflineMeta");
                while (offlineMetaDetails.hasNext()) {
                    boolean updated = false;
                    Row offlineMetaDetailRow = (Row) offlineMetaDetails.next();
                    // A null PATH or NAME fails on the string calls below and is rethrown wrapped
                    // in RuntimeException.
                    String path = (String) offlineMetaDetailRow.getString("PATH");
                    if (path.endsWith("/")) {
                        path = path.substring(0, path.length() - 1);
                        offlineMetaDetailRow.set("PATH", (Object) path);
                        updated = true;
                    }
                    String name = (String) offlineMetaDetailRow.getString("NAME");
                    if (!name.startsWith("/")) {
                        name = "/".concat(name);
                        offlineMetaDetailRow.set("NAME", (Object) name);
                        updated = true;
                    }
                    // Only changed rows are marked for update, so unchanged rows add nothing to
                    // the update that follows.
                    if (updated) {
                        redhatOfflineMetaDO.updateRow(offlineMetaDetailRow);
                    }
                }
                // The update and the offline meta regeneration run whenever any row matched, even
                // when no row changed.
                DataAccess.update(redhatOfflineMetaDO);
                LinuxOfflineMetaUtil.getInstance().genernateLinuxOfflineMeta(32, true);
                SyMLogger.info(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Removed unwanted slash and re-generated linux offline meta xml");
            }
        } catch (Exception e) {
            throw new RuntimeException("Exception occurred in method: updateLocalOfflineMetaPath()", e);
        }
    }

    /**
     * Returns <installation dir>/conf/sslcerts with the platform separator; a failure reading the
     * installation directory is rethrown as RuntimeException.
     */
    public String getSSLCertDir() {
        try {
            return SyMUtil.getInstallationDir() + File.separator + "conf" + File.separator + "sslcerts";
        } catch (Exception e) {
            throw new RuntimeException("Exception occurred in getSSLCertDir :: ", e);
        }
    }

    /**
     * Joins the SSL cert directory with the zip file name that CERT_ZIP_FILE builds from customer
     * id and edition.
     */
    public String getRedhatCertZipFilePath(Long customerId, String edition) {
        return new StringBuilder(getSSLCertDir()).append(File.separator)
                .append(RedhatSettingsConstant.CERT_ZIP_FILE.apply(customerId, edition)).toString();
    }

    /**
     * Same directory as the zip file, with the folder name that CERT_ZIP_FOLDER builds from
     * customer id and edition.
     */
    public String getRedhatCertZipFolderPath(Long customerId, String edition) {
        return new StringBuilder(getSSLCertDir()).append(File.separator)
                .append(RedhatSettingsConstant.CERT_ZIP_FOLDER.apply(customerId, edition)).toString();
    }

    /**
     * Per-customer path <client data dir>/patch/redhat-settings/redhat-cert-details.json.
     */
    public String getRedhatCertJsonFilePath(Long customerId) {
        return DCMetaDataUtil.getInstance().getClientDataDir(customerId) + File.separator + "patch" + File.separator + "redhat-settings" + File.separator + "redhat-cert-details.json";
    }

    /**
     * Reads the per-customer flag from the org cache, and on a miss loads the patch DB parameter
     * with default "false" and caches it. Returns true only when the value parses as true, in any
     * case, and the server is not SAS; the SAS check runs on every call and is not cached.
     */
    public boolean isRHSatelliteSubscriptionEnabled(Long customerId) {
        String key = "RHSatelliteSubscription_" + customerId;
        String isRHSatelliteSubsEnabled = CacheAccess.getStringImpl().OrgCache.key(key).get();
        if (isRHSatelliteSubsEnabled == null) {
            isRHSatelliteSubsEnabled = PatchUtil.getPatchDBParameter(key, "false");
            CacheAccess.getStringImpl().OrgCache.key(key).set(isRHSatelliteSubsEnabled, 86400);
        }
        return Boolean.parseBoolean(isRHSatelliteSubsEnabled) && !CustomerInfoUtil.isSAS();
    }

    /**
     * Same cache-then-database pattern as the satellite flag, under key
     * DisableRHUIDirectDownload_<customerId>: a stored "TRUE" on a non-SAS server returns true,
     * and an unset parameter falls back to "false".
     */
    public boolean isRHUIDirectDownloadDisabled(Long customerId) {
        String key = "DisableRHUIDirectDownload_" + customerId;
        String isRHUIDirectDownloadDisabled = CacheAccess.getStringImpl().OrgCache.key(key).get();
        if (isRHUIDirectDownloadDisabled == null) {
            isRHUIDirectDownloadDisabled = PatchUtil.getPatchDBParameter(key, "false");
            CacheAccess.getStringImpl().OrgCache.key(key).set(isRHUIDirectDownloadDisabled, 86400);
        }
        return Boolean.parseBoolean(isRHUIDirectDownloadDisabled) && !CustomerInfoUtil.isSAS();
    }

    /**
     * Runs the expired-certificate update and JSON regeneration for every managed customer in a
     * parallel stream, each with its own RedhatPatchService, so customers are processed
     * concurrently and in no fixed order.
     */
    public void checkRedhatCertificateValidity() throws SQLException, QueryConstructionException {
        List<Long> customerSet = getRedhatManagedCustomers();
        customerSet.parallelStream().forEach(customerId -> new RedhatPatchService(customerId).updateExpiredCertStatusAndRegenerateJSON());
    }

    /**
     * Same parallel per-customer pass, for certificates whose uploading machine is no longer
     * managed.
     */
    public void checkIsRedhatCertUploadedMachineUnManaged() throws SQLException, QueryConstructionException {
        List<Long> customerSet = getRedhatManagedCustomers();
        customerSet.parallelStream().forEach(customerId -> new RedhatPatchService(customerId).updateUninstalledStatusAndRegenerateJSON());
    }

    /**
     * Collects CUSTOMER_ID from the managing-customers query through a raw connection; exceptions
     * are not caught here, and the finally block closes the data set and then the connection.
     */
    private List<Long> getRedhatManagedCustomers() throws SQLException, QueryConstructionException {
        Connection connection = null;
        DataSet dataSet = null;
        try {
            SelectQuery query = RedhatPatchQuery.getInstance().getRedhatManagingCustomers.get();
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();

            dataSet = relationalAPI.executeQuery(query, connection);
            List<Long> customerSet = new ArrayList<>();
            while (dataSet.next()) {
                customerSet.add((Long) dataSet.getValue("CUSTOMER_ID"));
            }
            return customerSet;
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * Returns the DC_USER_ID of every login-user mapping whose CUSTOMER_ID is among the given ids;
     * a user mapped to several of them is listed once per mapping.
     */
    private List<Long> getUserIdsByCustomers(Set<Long> customerList) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("LoginUserCustomerMapping"));
        query.setCriteria(new Criteria(Column.getColumn("LoginUserCustomerMapping", "CUSTOMER_ID"), (Object) customerList.toArray(new Long[0]), 8));
        query.addSelectColumn(Column.getColumn("LoginUserCustomerMapping", "CUSTOMER_ID"));
        query.addSelectColumn(Column.getColumn("LoginUserCustomerMapping", "DC_USER_ID"));
        DataObject redhatManagingUserDO = DataAccess.get(query);
        List<Long> redhatManagingUserList = new ArrayList<>();
        if (!redhatManagingUserDO.isEmpty()) {
            Iterator rows = redhatManagingUserDO.getRows("LoginUserCustomerMapping");
            while (rows.hasNext()) {
                Long userId = (Long) ((Row) rows.next()).get("DC_USER_ID");
                redhatManagingUserList.add(userId);
            }
        }
        return redhatManagingUserList;
    }

    /**
     * True when a PackageInfo row exists with this PACKAGE_ID and FLAVOR_ID 32; any failure is
     * logged as a warning and reported as false, so an error and a non-match look alike to the
     * caller.
     */
    public boolean isRedHatDepPatchSelected(Long packageID) {
        String sourceMethod = "isRedHatDepPatchSelected";
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PackageInfo"));
            selectQuery.addSelectColumn(Column.getColumn("PackageInfo", "PACKAGE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("PackageInfo", "FLAVOR_ID"));

            Criteria criteria = new Criteria(Column.getColumn("PackageInfo", "PACKAGE_ID"), packageID, 0);
            Criteria criteria1 = new Criteria(Column.getColumn("PackageInfo", "FLAVOR_ID"), 32, 0);
            criteria = criteria.and(criteria1);
            selectQuery.setCriteria(criteria);
            DataObject dobj = ApiFactory.getEPMPersistence().get(selectQuery);
            if (dobj.isEmpty()) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            SyMLogger.warning(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Caught exception isRedHatDepPatchSelected method : ", ex);
            return false;
        }
    }

    /**
     * Writes checksum and type to the package's PackageInfo row; no row means no change, and
     * failures are only logged, so the caller cannot tell a failed update from a successful one.
     */
    public void updateDependencyPackageChecksum(Long packageId, String checksum, String checksumType) {
        String method = "updateDependencyPackageChecksum";
        DataObject packageInfoDO = null;
        try {
            packageInfoDO = getPackageInfoDO(packageId);
            if(!packageInfoDO.isEmpty()) {
                Row packageInfoRow = packageInfoDO.getRow("PackageInfo");
                packageInfoRow.set("CHECKSUM", (Object) checksum);
                packageInfoRow.set("CHECKSUM_TYPE", (Object) checksumType);
                packageInfoDO.updateRow(packageInfoRow);
                SyMUtil.getPersistence().update(packageInfoDO);
            }
        } catch (Exception ex) {
            SyMLogger.error(REDHAT_LOGGER, SOURCE_CLASS, method, "EXCEPTION OCCURRED WHILE UPDATING DEPENDENCY PACKAGE CHECKSUM", ex);
        }
    }

    /**
     * Single-id form; wraps the id in a one-element array.
     */
    public boolean isRedHatPatchSelected(Long patchID) {
        return isRedHatPatchSelected(new Long[]{patchID});
    }

    /**
     * True when at least one of the given patch ids has a PMPatchType row with PLATFORM_ID 3
     * joined to a PatchToFlavor row with FLAVORID 32; errors are logged and give false. Example:
     * ids [10, 11] where only 11 matches return true.
     */
    public boolean isRedHatPatchSelected(Long[] patchID) {
        String sourceMethod = "isRedHatPatchSelected";
        try {
            SelectQuery selectQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("PMPatchType"));
            Join patchToFlavorJoin = new Join("PMPatchType", "PatchToFlavor", new String[]{"PATCHID"}, new String[]{"PATCHID"}, 1);
            selectQuery.addJoin(patchToFlavorJoin);


            selectQuery.addSelectColumn(Column.getColumn("PMPatchType", "PATCHID"));
            selectQuery.addSelectColumn(Column.getColumn("PMPatchType", "PLATFORM_ID"));
            selectQuery.addSelectColumn(Column.getColumn("PatchToFlavor", "FLAVORID"));

            Criteria criteria = new Criteria(Column.getColumn("PMPatchType", "PATCHID"), patchID, 8);
            Criteria criteria1 = new Criteria(Column.getColumn("PMPatchType", "PLATFORM_ID"), 3, 0);
            Criteria criteria2 = new Criteria(Column.getColumn("PatchToFlavor", "FLAVORID"), 32, 0);
            criteria = criteria.and(criteria1).and(criteria2);
            selectQuery.setCriteria(criteria);
            DataObject dobj = ApiFactory.getEPMPersistence().get(selectQuery);
            if (dobj.isEmpty()) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            SyMLogger.warning(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Caught exception isRedHatPatchSelected method : ", ex);
            return false;
        }
    }

    /**
     * Loads the PackageInfo rows matching the id through the persistence layer; failures propagate
     * to the caller.
     */
    private DataObject getPackageInfoDO(Long packageId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("PackageInfo", "PACKAGE_ID"), (Object) packageId, 0);
        DataObject getPackageInfoDO = SyMUtil.getPersistence().get("PackageInfo", crit);
        return getPackageInfoDO;
    }

    /**
     * Returns a map with CHECKSUM and CHECKSUM_TYPE from the first matching PackageInfo row; the
     * map is empty when no row matches or the query fails, and a value can be null when its column
     * is null.
     */
    public HashMap<String, String> getchecksumFromPackageInfo(Long packageId) {
        String sourceMethod = "getchecksumFromPackageInfo";
        HashMap<String, String> checksum = new HashMap<String, String>();
        try {
            SelectQuery selectQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("PackageInfo"));
            Column checksumCol = Column.getColumn("PackageInfo", "CHECKSUM");
            Column checksumTypeCol = Column.getColumn("PackageInfo", "CHECKSUM_TYPE");
            Column packageIDCol = Column.getColumn("PackageInfo", "PACKAGE_ID");

            selectQuery.addSelectColumn(packageIDCol);
            selectQuery.addSelectColumn(checksumCol);
            selectQuery.addSelectColumn(checksumTypeCol);

            Criteria crt = new Criteria(Column.getColumn("PackageInfo", "PACKAGE_ID"), (Object) packageId, 0);
            selectQuery.setCriteria(crt);
            DataObject dobj = ApiFactory.getEPMPersistence().get(selectQuery);
            if (!dobj.isEmpty()) {
                Row row = dobj.getFirstRow("PackageInfo");
                checksum.put("CHECKSUM", (String) row.get("CHECKSUM"));
                checksum.put("CHECKSUM_TYPE", (String) row.get("CHECKSUM_TYPE"));
            }
        } catch (Exception e) {
            SyMLogger.warning(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Exception in getting check sum from PMPatchLocationExtn : ", e);
        }
        return checksum;
    }

    /**
     * Reads the CNSupportServer flag from the org cache and on a miss loads the patch DB parameter
     * and caches the parsed result; a null parameter value parses as false, and that false is
     * cached too.
     */
    public boolean isSettingEnabled() {
        Boolean enabled = CacheAccess.getBooleanImpl().OrgCache.key("CNSupportServer").get();
        if (enabled == null) {
            enabled = Boolean.parseBoolean(PatchUtil.getInstance().getPatchDBParameter("CNSupportServer"));
            CacheAccess.getBooleanImpl().OrgCache.key("CNSupportServer").set(enabled);
        }
        return enabled;
    }

    /**
     * Copies sourcePath to destinationPath only when CNSupportServer is on, returning false
     * otherwise. With isFile true, a missing source file is logged and returns false; directory
     * sources are not checked here. The result is whatever copyDirectory reports, and any
     * exception is rethrown as a checked Exception carrying the cause.
     */
    public boolean copyToInternetServerUpdateDBFolder(String sourcePath, String destinationPath, boolean isFile) throws Exception {
        String method = "copyToInternetServerUpdateDBFolder";
        try {
            boolean isCNSupportServerParamEnabled = getInstance().isSettingEnabled();
            if (!isCNSupportServerParamEnabled) {
                return false;
            }
            //Check whether source type is file and if the updatefile exist
            if (isFile && !new File(sourcePath).exists()) {
                SyMLogger.info(REDHAT_LOGGER, SOURCE_CLASS, method, "File not Exists:: {0}", sourcePath);
                return false;
            }
            return ApiFactoryProvider.getFileAccessAPI().copyDirectory(sourcePath, destinationPath);
        } catch (Exception e) {
            throw new Exception("Failed to copy files to updatedb folder.", e);
        }
    }
}
