/*
 * When DS direct download is enabled, reads the patch store cleanup settings table and seeds it
 * with a default row if it is empty. It then writes the table to patch-store-cleanup-settings.xml
 * under client-data/patch-resources, registers that file in the master repository for all
 * customers and regenerates master metadata. Exceptions are logged, not thrown.
 */
package com.me.uems.patch_mgmt.cleanup_settings.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.SyMUtil;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This util class generates the Patch Store Cleanup Settings XML file for DS
 */
public class PatchStoreCleanupXmlGenerator{

    public void generateXML() {
        try {
            if (PatchUtil.getInstance().isDSDirectDownloadEnabled()) {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchStoreCleanupSettings"));
                selectQuery.addSelectColumn(new Column("PatchStoreCleanupSettings", "*"));
                DataObject selectedTable = SyMUtil.getPersistence().get(selectQuery);
                if (selectedTable.isEmpty()) {
                    // The defaults are: delete unneeded patches after 3 months, clean up
                    // superseded patches, and no notification when space is exceeded.
                    Row r = new Row("PatchStoreCleanupSettings");
                    r.set("DELETE_NOT_REQUIRED_PATCHES", Boolean.TRUE);
                    r.set("DELETE_PATCHES_BY_PERIOD", new Integer(3));
                    r.set("NOTIFY_IF_SPACE_EXCEED", Boolean.FALSE);
                    r.set("SUPERSEDE_CLEANUP", Boolean.TRUE);
                    selectedTable.addRow(r);
                    SyMUtil.getPersistence().add(selectedTable);
                }
                // This also holds after seeding, because the new row was added to the same
                // DataObject.
                if (!selectedTable.isEmpty()) {
                    String filePath = DCMetaDataUtil.getInstance().getClientDataParentDir() + 
                                        File.separator + "client-data" +
                                        File.separator + "patch-resources" + 
                                        File.separator + "patch-store-cleanup-settings.xml";
                    DCMetaDataUtil.getInstance().generateXML(selectedTable, filePath, "patch-store-cleanup-settings");
                    
                    // The XML is written first and registered next, and the master metadata is
                    // regenerated last.
                    DCMetaDataUtil.getInstance().addOrUpdateMasterRepositoryForAllCustomers("patch-store-cleanup-settings",
                                                                                "client-data/patch-resources",
                                                                                "patch-store-cleanup-settings.xml",
                                                                                DCMetaDataUtil.DS_GLOBAL_DATA);
                    DCMetaDataUtil.getInstance().generateMasterMetaDataForAllCustomers();
                }
            } else {
                Logger.getLogger(PatchStoreCleanupXmlGenerator.class.getName()).log(Level.INFO, "DS directdownload Enabled so PatchStoreCleanup xml generation skipped");
            }
        } catch (Exception e) {
            Logger.getLogger(PatchStoreCleanupXmlGenerator.class.getName()).log(Level.SEVERE, "Exception occurred in PatchStoreCleanupXmlGenerator.generateXml() ", e);
        }
    
    }
    
}
