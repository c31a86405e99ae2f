package com.me.mdm.uem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.me.dc.integration.mdm.SoMListenerForModernMgmt;
import com.me.dc.server.license.DCLicenseImpl;
import com.me.mdm.server.util.MDMFeatureParamsHandler;
import com.me.server.start.ServerStart;

import java.io.File;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The endpoint management side asks MDM through the modern management API (by the listener class
 * and method names it is set up with) and reads MDM's answers.
 */
class ModernMgmtListenersTest {

    private static final long DEVICE = 9720001L;

    @BeforeAll
    static void setUp() throws Exception {
        ServerStart.applySchema(new File("home"));
        clean();
    }

    @AfterAll
    static void clean() throws Exception {
        sql("DELETE FROM ManagedDevice WHERE RESOURCE_ID = " + DEVICE);
        sql("DELETE FROM Resource WHERE RESOURCE_ID = " + DEVICE);
        sql("DELETE FROM MDMFeatureParams WHERE FEATURE_NAME = 'stopUEMPopulation'");
        MDMFeatureParamsHandler.getInstance().clearCache();
    }

    private static void sql(String statement) throws Exception {
        RelationalAPI.getInstance().execute(statement);
    }

    @Test
    void endpointSideReadsMdmFeatureParameter() {
        MDMFeatureParamsHandler.updateMDMFeatureParameter("stopUEMPopulation", true);
        assertTrue(SoMListenerForModernMgmt.isStopUEMPopulationEnabled());
    }

    @Test
    void endpointLicenceCountsMdmManagedDevices() throws Exception {
        int before = new DCLicenseImpl().getManagedMobileDevicesCount();
        sql("INSERT INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE) VALUES (" + DEVICE + ", 'uem-test-device', 120)");
        sql("INSERT INTO ManagedDevice (RESOURCE_ID, UDID, PLATFORM_TYPE, MANAGED_STATUS) VALUES (" + DEVICE + ", 'uem-test-udid', 2, 2)");
        assertEquals(before + 1, new DCLicenseImpl().getManagedMobileDevicesCount());
    }
}
