/*
 * Keeps collection backups as timestamped XML files in one folder, which getBackupDir locates and
 * getLatestBackupFile searches, so restore and getBackupFileName always use the newest file that
 * backupAllCollections wrote. Backup and draft deployment share liveCriteria to decide which
 * collections count. A restore reads only the file and adds its rows, so it expects the store to
 * be empty. Collections that come back in draft stay undeployed until deployAllCollections runs.
 */
package com.adventnet.sym.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.sym.server.config.ConfigHandler;
import com.adventnet.sym.server.config.ConfigHandlerCore;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Backup of the configuration collections (support tools): the live collections with their status
 * and their configurations are written as one XML file under Backup/Collections in the server
 * home, restored from the newest such file into an empty configuration store, and the collections
 * left in draft are deployed.
 */
public class SyMBackupUtil {

    private static Logger logger = Logger.getLogger(SyMBackupUtil.class.getName());

    /**
     * Backup names are this prefix, the creation time in milliseconds and ".xml"; only names of
     * this shape are treated as backups.
     */
    private static final String FILE_PREFIX = "CollectionsBackup_";

    private SyMBackupUtil() {
    }

    private static File getBackupDir() {
        return new File(System.getProperty("server.home") + File.separator + "Backup" + File.separator + "Collections");
    }

    /** Name of the newest collections backup file, or null when no backup has been taken. */
    public static String getBackupFileName() {
        File newest = getLatestBackupFile();
        return newest == null ? null : newest.getName();
    }

    private static File getLatestBackupFile() {
        // listFiles gives null when the folder is missing or unreadable, which leaves newest null.
        File[] files = getBackupDir().listFiles((dir, name) -> name.startsWith(FILE_PREFIX) && name.endsWith(".xml"));
        File newest = null;
        if (files != null) {
            for (File file : files) {
                // Names are compared as text, so the later timestamp wins while both have the same
                // digit count: "CollectionsBackup_1699999999999.xml" loses to
                // "CollectionsBackup_1700000000000.xml" at the first differing character, '6'
                // against '7'.
                if (newest == null || file.getName().compareTo(newest.getName()) > 0) {
                    newest = file;
                }
            }
        }
        return newest;
    }

    private static Criteria liveCriteria() {
        // A collection is live unless it is trashed; the null branch is needed because a SQL
        // not-equal test never matches a NULL state, which would drop those collections.
        return new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"), ConfigHandlerCore.STATE_TRASHED, QueryConstants.NOT_EQUAL)
                .or(new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"), null, QueryConstants.EQUAL));
    }

    /** Writes every live collection, its status and its configurations into a new backup file. */
    public static void backupAllCollections() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Collection"));
        // Left joins keep collections that have no status row or no configurations, so they are
        // still backed up.
        query.addJoin(new Join("Collection", "CollectionStatus", new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("Collection", "CfgDataToCollection", new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[] {"CONFIG_DATA_ID"}, new String[] {"CONFIG_DATA_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("ConfigData", "ConfigDataStatus", new String[] {"CONFIG_DATA_ID"}, new String[] {"CONFIG_DATA_ID"}, Join.LEFT_JOIN));
        // Every column of every joined table is selected, so the file holds whole rows that can be
        // added back as they are.
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.setCriteria(liveCriteria());
        DataObject collectionsDO = DataAccess.get(query);
        File dir = getBackupDir();
        // The folder is created on the first backup; if that fails, the error shows up only when
        // the file is written.
        dir.mkdirs();
        File backupFile = new File(dir, FILE_PREFIX + System.currentTimeMillis() + ".xml");
        Do2XmlConverter.transform(collectionsDO, backupFile.getAbsolutePath(), true);
        logger.log(Level.INFO, "Collections backed up in {0}", backupFile);
    }

    /** Adds the collections of the newest backup file back to the database. */
    public static void restoreCollections() throws Exception {
        File backupFile = getLatestBackupFile();
        if (backupFile == null) {
            // Without any backup file there is nothing to restore, so the caller gets an exception
            // instead of a silent no-op.
            throw new Exception("No collections backup found in " + getBackupDir());
        }
        DataObject collectionsDO = SyMUtil.convertXMLToDO(backupFile.getAbsolutePath());
        if (collectionsDO == null) {
            throw new Exception("Unable to read the collections backup " + backupFile);
        }
        SyMUtil.getPersistence().add(collectionsDO);
        logger.log(Level.INFO, "Collections restored from {0}", backupFile);
    }

    /** Deploys every live collection whose status is draft. */
    public static void deployAllCollections() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Collection"));
        // An inner join is enough here, since a collection without a status row cannot be in
        // draft.
        query.addJoin(new Join("Collection", "CollectionStatus", new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("Collection", "COLLECTION_ID"));
        query.addSelectColumn(Column.getColumn("CollectionStatus", "COLLECTION_ID"));
        query.addSelectColumn(Column.getColumn("CollectionStatus", "STATUS"));
        query.setCriteria(new Criteria(Column.getColumn("CollectionStatus", "STATUS"), ConfigHandlerCore.DRAFT, QueryConstants.EQUAL)
                .and(liveCriteria()));
        DataObject draftDO = DataAccess.get(query);
        // All ids are read before the first deploy, so the loop does not depend on the query
        // result.
        List<Long> collectionIds = new ArrayList<>();
        Iterator rows = draftDO.getRows("Collection");
        while (rows.hasNext()) {
            collectionIds.add((Long) ((Row) rows.next()).get("COLLECTION_ID"));
        }
        for (Long collectionId : collectionIds) {
            // A deploy that throws stops the loop, and any collections after it stay in draft.
            ConfigHandler.getInstance().deployCollection(collectionId, null);
        }
        logger.log(Level.INFO, "Draft collections deployed: {0}", collectionIds);
    }
}
