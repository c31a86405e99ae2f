/*
 * Applies the schema and loads SystemRequirementsManager. It then swaps in requirement and
 * available figures in SystemRequirementsCalculator, reads the tracking JSON, and checks that its
 * o object carries isServerVM as true. The calculator's previous props are saved first and
 * restored in finally, because they are static state that other code reads.
 */
package com.me.galderel.server.serverrequirements.manager;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.galderel.server.serverrequirements.constants.SystemRequirementsConstants;
import com.me.server.start.ServerStart;

import java.io.File;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The system requirement figures the usage tracking collects are those of this server's configuration.
 */
class SystemRequirementsManagerTest {

    @Test
    void trackingDataRecordsWhetherTheServerItselfIsAVirtualMachine() throws Exception {
        ServerStart.applySchema(new File("home"));
        // Class.forName initializes the class now, so any static setup it performs happens before
        // the props are replaced, not after.
        Class.forName(SystemRequirementsManager.class.getName());
        Properties saved = SystemRequirementsCalculator.getAvailableProps();
        Properties savedRequirements = SystemRequirementsCalculator.getRequirementProps();
        // a virtual server of 4 cores, 8 threads, 8 GB of memory and 100 GB of disk, which is what it needs, on a physical SQL server
        Properties available = new Properties();
        available.setProperty(SystemRequirementsConstants.SERVER_CORE_COUNT.getValue(), "4");
        available.setProperty(SystemRequirementsConstants.SERVER_THREAD_COUNT.getValue(), "8");
        available.setProperty(SystemRequirementsConstants.SERVER_RAM.getValue(), "8192");
        available.setProperty(SystemRequirementsConstants.SERVER_DISK_SPACE.getValue(), "102400");
        // The clone is taken before the VM flags are added, so the requirements hold only the four
        // capacity figures while the available props also carry the flags.
        SystemRequirementsCalculator.setRequirementProps((Properties) available.clone());
        available.setProperty(SystemRequirementsConstants.SERVER_IS_VM.getValue(), "true");
        available.setProperty(SystemRequirementsConstants.SQL_SERVER_IS_VM.getValue(), "false");
        SystemRequirementsCalculator.setAvailableProps(available);
        try {
            String data = SystemRequirementsManager.getMeTrackData();
            assertTrue(new JSONObject(data).getJSONObject("o").getBoolean("isServerVM"), data);
        } finally {
            SystemRequirementsCalculator.setAvailableProps(saved);
            SystemRequirementsCalculator.setRequirementProps(savedRequirements);
        }
    }
}
