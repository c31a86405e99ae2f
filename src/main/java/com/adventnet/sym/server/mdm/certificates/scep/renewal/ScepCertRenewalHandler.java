/*
 * Re-pushes SCEP-based profiles to devices whose certificates are close to expiry.
 * handleAutoRenewalForCustomer loads the customer's enabled renewal settings from
 * ScepRenewalSettingDAO. For each SCEP config it finds the customer's collections whose config
 * data items reference that config. For each collection it lists resources whose PkiCertRenewal
 * expiry is compared against a cutoff of now plus the configured days. Non-empty resource lists go
 * to ProfileAssociateHandler with an InstallProfile command. getScepAssociatedCollectionsQuery and
 * its subquery builder produce the shared base query, and the caller adds the customer join and
 * filter afterwards.
 */
package com.adventnet.sym.server.mdm.certificates.scep.renewal;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.certificates.scepserver.PkiServerType;
import com.adventnet.sym.server.mdm.config.ProfileAssociateHandler;
import com.adventnet.sym.server.mdm.config.ProfileCertificateUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.mdm.server.certificate.CertificateMapping;
import com.me.mdm.server.profiles.ProfilePayloadMapping;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ScepCertRenewalHandler {
    private static final Logger LOGGER = Logger.getLogger("MDMProfileConfigLogger");

    private ScepCertRenewalHandler() {
    }

    /**
     * Runs one renewal pass for a customer, and pkiServerType goes straight to the DAO, where null
     * or ALL applies no type filter. Only DataAccessException is caught, and it ends the whole
     * pass, so settings and collections after the failing query are not processed in that run.
     */
    public static void handleAutoRenewalForCustomer(final Long customerId, final PkiServerType pkiServerType) {
        try {
            LOGGER.log(Level.INFO, "SCEP cert renewal begins for customer: {0}", customerId);
            final Set<ScepRenewalSetting> scepRenewalSettings = ScepRenewalSettingDAO.getAllScepRenewalSettings(customerId, pkiServerType);

            for (ScepRenewalSetting scepRenewalSetting : scepRenewalSettings) {
                final Map<Long, Long> collectionProfileMap = getCollectionsContainingThisScep(customerId, scepRenewalSetting.getScepConfigId());
                final Set<Map.Entry<Long, Long>> collectionProfileEntries = collectionProfileMap.entrySet();

                for (Map.Entry<Long, Long> collectionProfileEntry : collectionProfileEntries) {
                    long collectionId = collectionProfileEntry.getKey();
                    long profileId = collectionProfileEntry.getValue();
                    LOGGER.log(Level.INFO, "Collection {0} contains SCEP config: {1}", new Object[]{collectionId, scepRenewalSetting.getScepConfigId()});
                    // A collection holding several SCEP configs is visited once per setting, each
                    // time with that setting's own day count.
                    List<Long> collectionAssociatedResources = getCollectionDistributedResources(collectionId, scepRenewalSetting.getNumberOfDaysPriorToExpiry());
                    LOGGER.log(Level.INFO, "Collection {0} distributed resources : {1}", new Object[]{collectionId, collectionAssociatedResources});
                    // Skips the association call when no certificate in the collection meets the
                    // cutoff.
                    if (!collectionAssociatedResources.isEmpty()) {
                        reAssociateCollectionForResources(customerId, profileId, collectionId, scepRenewalSetting.getUserId(), collectionAssociatedResources);
                    }
                }
            }
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, e, () -> "Exception occurred while handling SCEP Cert renewal for customer: " + customerId);
        }
    }

    /**
     * Returns a map from collection id to profile id for collections of customerID whose config
     * data reference scepConfigId. If a collection id appears in several rows, the later row's
     * profile replaces the earlier one.
     */
    private static Map<Long, Long> getCollectionsContainingThisScep(Long customerID, final long scepConfigId) throws DataAccessException {
        SelectQuery selectQuery = getScepAssociatedCollectionsQuery(Collections.singletonList(scepConfigId));
        selectQuery.addJoin(new Join("ProfileToCollection", "CollnToCustomerRel", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
        // Selecting the ProfileToCollection columns is what puts rows under that table name in the
        // DataObject read below.
        selectQuery.addSelectColumn(Column.getColumn("ProfileToCollection", "*"));

        // getCriteria() returns the subquery filter set by getScepAssociatedCollectionsQuery, and
        // the customer criterion is and-ed onto it, so this step must come after the base query is
        // built.
        selectQuery.setCriteria(selectQuery.getCriteria().and(
                new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), customerID, 0)));
        DataObject dataObject = SyMUtil.getReadOnlyPersistence().get(selectQuery);
        Iterator profileCollectionRows = dataObject.getRows("ProfileToCollection");
        final Map<Long, Long> collectionProfileMap = new HashMap<>();
        while (profileCollectionRows.hasNext()) {
            Row profileCollectionRow = (Row) profileCollectionRows.next();
            Long collectionID = (Long) profileCollectionRow.get("COLLECTION_ID");
            Long profileID = (Long) profileCollectionRow.get("PROFILE_ID");
            collectionProfileMap.put(collectionID, profileID);
        }
        return collectionProfileMap;
    }

    /**
     * Lists RESOURCE_ID values from this collection's PkiCertRenewal rows that also match a
     * RecentProfileForResource row on both collection and resource, with EXPIRY compared against
     * the cutoff computed below.
     */
    private static List<Long> getCollectionDistributedResources(final Long collectionID, final int numOfDaysPriorToExpiry) throws DataAccessException {
        final SelectQuery selectQuery = new SelectQueryImpl(new Table("PkiCertRenewal"));
        selectQuery.addSelectColumn(new Column("PkiCertRenewal", "*"));

        Join recentProfileJoin = new Join("PkiCertRenewal", "RecentProfileForResource", new String[]{"COLLECTION_ID", "RESOURCE_ID"}, new String[]{"COLLECTION_ID", "RESOURCE_ID"}, 2);
        selectQuery.addJoin(recentProfileJoin);
        Criteria collectionIdCriteria = new Criteria(new Column("PkiCertRenewal", "COLLECTION_ID"), collectionID, 0);
        // The cutoff is now plus whole days in milliseconds, and the 1000L literal keeps the
        // product in long arithmetic. For example, 30 days adds 86,400,000 × 30 = 2,592,000,000
        // ms, which is past the int range.
        long configuredRenewalTime = new Date().getTime() + 1000L * 60 * 60 * 24 * numOfDaysPriorToExpiry;
        Criteria expiryCriteria = new Criteria(new Column("PkiCertRenewal", "EXPIRY"), configuredRenewalTime, 6);
        selectQuery.setCriteria(collectionIdCriteria.and(expiryCriteria));
        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);

        List<Long> resList = new ArrayList<>();
        Iterator iterator = dataObject.getRows("PkiCertRenewal");
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            resList.add((Long) row.get("RESOURCE_ID"));
        }
        return resList;
    }

    /**
     * Chains Profile, ProfileToCollection, CfgDataToCollection, ConfigData and ConfigDataItem, and
     * keeps only items whose CONFIG_DATA_ITEM_ID is among those the subquery selects. It sets no
     * select columns and no customer filter, so callers must add them.
     */
    private static SelectQuery getScepAssociatedCollectionsQuery(final List<Long> scepConfigIds) {
        SelectQuery selectQuery = new SelectQueryImpl(new Table("Profile"));
        selectQuery.addJoin(new Join("Profile", "ProfileToCollection", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, 2));
        selectQuery.addJoin(new Join("ProfileToCollection", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
        selectQuery.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));
        selectQuery.addJoin(new Join("CfgDataToCollection", "ConfigDataItem", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));
        final SelectQuery subSelectQuery = getAllConfigDataItemContainingThisScep(scepConfigIds);
        DerivedColumn derivedColumn = new DerivedColumn("CertConfigDataItems", subSelectQuery);
        selectQuery.setCriteria(new Criteria(Column.getColumn("ConfigDataItem", "CONFIG_DATA_ITEM_ID"), derivedColumn, 8));
        return selectQuery;
    }

    /**
     * Selects the CONFIG_DATA_ITEM_ID of items that reference any of scepConfigIds through any
     * certificate-mapped payload table listed by ProfileCertificateUtil.
     */
    private static SelectQuery getAllConfigDataItemContainingThisScep(List<Long> scepConfigIds) {
        final SelectQuery selectQuery = new SelectQueryImpl(new Table("ConfigDataItem"));
        selectQuery.addSelectColumn(Column.getColumn("ConfigDataItem", "CONFIG_DATA_ITEM_ID"));

        Criteria criteria = null;
        for (ProfilePayloadMapping profilePayloadMapping : new ProfileCertificateUtil().certificatesMapptedTableList) {
            CertificateMapping certificateMapping = (CertificateMapping) profilePayloadMapping;

            // Several mappings can share a table, so the join is added only the first time that
            // table appears in the query.
            if (!selectQuery.getTableList().contains(Table.getTable(certificateMapping.getTableName()))) {
                certificateMapping.addCfgDataItemJoin(selectQuery, 1);
            }

            // The first mapping's criterion starts the chain and later ones are or-ed in, so an
            // item matches through any one mapping.
            if (criteria == null) {
                criteria = certificateMapping.getCriteria(scepConfigIds);
            } else {
                criteria = criteria.or(certificateMapping.getCriteria(scepConfigIds));
            }
        }

        selectQuery.setCriteria(criteria);
        return selectQuery;
    }


    /**
     * Builds association parameters for a single profile-to-collection pair and the given
     * resources, acting as the user from the renewal setting, then passes them to
     * ProfileAssociateHandler.associateCollectionForResource. Properties serves as a plain map
     * here, holding Boolean, Long, Map and List values rather than strings.
     */
    private static void reAssociateCollectionForResources(final long customerId, final long profileId, final long collectionId, final long userId, final List<Long> collectionAssociatedResources) {
        final Map<Long, Long> profileCollectionMap = new HashMap<Long, Long>();
        profileCollectionMap.put(profileId, collectionId);
        Properties associationParams = new Properties();
        associationParams.put("isAppConfig", false);
        associationParams.put("customerId", customerId);
        associationParams.put("profileCollectionMap", profileCollectionMap);
        associationParams.put("loggedOnUser", userId);
        associationParams.put("associateToDevice", true);
        associationParams.put("commandName", "InstallProfile");
        associationParams.put("resourceList", collectionAssociatedResources);
        new ProfileAssociateHandler();
        ProfileAssociateHandler.associateCollectionForResource(associationParams);
    }
}
