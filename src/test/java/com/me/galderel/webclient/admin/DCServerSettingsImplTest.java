/*
 * Applies the home schema, then changes two consents through the server settings API the factory
 * provider returns. Each change is read back from where it is stored: the IS_AUTOMATIC column of
 * DbLockSettings and the ME_TRACK_SETTINGS parameter. Both earlier values are saved first and put
 * back in finally, whether or not an assertion fails.
 */
package com.me.galderel.webclient.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.server.start.ServerStart;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Consent changes of the server settings, through the implementation the product registers:
 * the log upload consent is stored in the lock-file settings, the usage consent in ME_TRACK_SETTINGS.
 */
class DCServerSettingsImplTest {

    @BeforeAll
    static void setUp() throws Exception {
        ServerStart.applySchema(new File("home"));
    }

    @Test
    void consentChangesAreStored() throws Exception {
        String savedTracking = SyMUtil.getSyMParameter("ME_TRACK_SETTINGS");
        // The upload consent is flipped from its current value, so the assertion proves a change
        // whichever state the database starts in.
        boolean savedUpload = isAutomaticUpload();
        try {
            DCApiFactoryProvider.getDcServerSettingUtilAPI().changeServerSettings("logupload", !savedUpload);
            assertEquals(!savedUpload, isAutomaticUpload());

            // Only false is tried for usage collection; it is expected back as the string false.
            DCApiFactoryProvider.getDcServerSettingUtilAPI().changeServerSettings("CollectUsage", false);
            assertEquals("false", SyMUtil.getSyMParameter("ME_TRACK_SETTINGS"));
        } finally {
            // The restore passes LogUpload where the change passed logupload, so the test relies
            // on both spellings reaching the same setting.
            DCApiFactoryProvider.getDcServerSettingUtilAPI().changeServerSettings("LogUpload", savedUpload);
            // A null saved value means the parameter did not exist before, so it is deleted rather
            // than written back.
            if (savedTracking == null) {
                SyMUtil.deleteSyMParameter("ME_TRACK_SETTINGS");
            } else {
                SyMUtil.updateSyMParameter("ME_TRACK_SETTINGS", savedTracking);
            }
        }
    }

    /**
     * Reads the DbLockSettings rows with a null criteria and takes IS_AUTOMATIC from the first
     * row. The cast needs that column to hold a Boolean, and the table needs at least one row.
     */
    private static boolean isAutomaticUpload() throws Exception {
        DataObject settings = SyMUtil.getPersistence().get("DbLockSettings", (Criteria) null);
        return (Boolean) settings.getRow("DbLockSettings").get("IS_AUTOMATIC");
    }
}
