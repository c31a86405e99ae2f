package com.me.mdm.server.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.me.devicemanagement.framework.server.license.FreeEditionHandler;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.mdm.server.enrollment.api.model.LicenseDetailsModel;
import com.me.mdm.server.enrollment.api.service.MDMLicenseService;
import com.me.server.start.ServerStart;

import java.io.File;
import java.lang.reflect.Proxy;

import javax.ws.rs.container.ContainerRequestContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The licence details of MDM (GET /api/v1/mdm/enrollment/license/license_details) under a licence that licenses no
 * mobile devices: nothing is licensed, so the enrollment limit is reached.
 */
class MDMLicenseAPIImplTest {

    @BeforeAll
    static void setUp() throws Exception {
        System.setProperty("server.home", new File("home").getAbsolutePath());
        ServerStart.applySchema(new File("home"));
    }

    @Test
    void withoutLicensedMobileDevicesTheLimitIsReached() throws Exception {
        // only a licence that names no mobile device module is checked here
        assumeTrue(LicenseProvider.getInstance().getModuleProperties("MobileDevices") == null
                && !"T".equalsIgnoreCase(LicenseProvider.getInstance().getLicenseType())
                && !FreeEditionHandler.getInstance().isFreeEdition());
        ContainerRequestContext context = (ContainerRequestContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ContainerRequestContext.class}, (proxy, method, args) -> null);

        LicenseDetailsModel details = new MDMLicenseService().getLicenseDetails(context);

        assertTrue(details.getIsLicenseLimitReached());
        assertEquals("0", details.getLicenseCount());
    }
}
