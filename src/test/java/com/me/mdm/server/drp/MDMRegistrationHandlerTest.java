/*
 * Seeds one managed device with PLATFORM_TYPE 2 for a fixed customer. It then calls
 * MDMEnrollmentService.checkForDevices through a JAX-RS request context built from dynamic
 * proxies, and expects hasDevices to be true only for the platform_type android. The proxies
 * answer just the query parameters, the security context and the X-Customer property, and return
 * null for any other call the service makes.
 */
package com.me.mdm.server.drp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.mdm.server.enrollment.api.service.MDMEnrollmentService;
import com.me.server.start.ServerStart;

import java.io.File;
import java.lang.reflect.Proxy;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The enrollment screen's check of one platform (query platform_type): the platform named in the request is the
 * platform of the customer's devices it looks for.
 */
class MDMRegistrationHandlerTest {

    private static final Long CUSTOMER = 779001L;
    private static final Long ANDROID_DEVICE = 779011L;

    @BeforeAll
    static void setUp() throws Exception {
        ServerStart.applySchema(new File("home"));
        Persistence persistence = SyMUtil.getPersistence();
        // The ManagedDevice row is removed before its Resource row, so the fixed ids can be
        // inserted again on a rerun.
        persistence.delete(new Criteria(Column.getColumn("ManagedDevice", "RESOURCE_ID"), ANDROID_DEVICE, QueryConstants.EQUAL));
        persistence.delete(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), ANDROID_DEVICE, QueryConstants.EQUAL));
        DataObject data = persistence.constructDataObject();
        Row resource = new Row("Resource");
        resource.set("RESOURCE_ID", ANDROID_DEVICE);
        resource.set("NAME", "tablet");
        resource.set("RESOURCE_TYPE", 120);
        resource.set("CUSTOMER_ID", CUSTOMER);
        data.addRow(resource);
        Row device = new Row("ManagedDevice");
        device.set("RESOURCE_ID", ANDROID_DEVICE);
        device.set("UDID", "udid-779011");
        // PLATFORM_TYPE 2 is the value the test expects the name android to select; ios and
        // windows must find nothing.
        device.set("PLATFORM_TYPE", 2);
        device.set("MANAGED_STATUS", 2);
        data.addRow(device);
        // One add writes both rows from the same DataObject.
        persistence.add(data);
    }

    /**
     * Answers hasDevices for a platform name given as the platform_type query parameter. Each call
     * builds fresh proxies around its own query map.
     */
    private static boolean hasDevices(String platform) throws Exception {
        MultivaluedHashMap<String, String> query = new MultivaluedHashMap<>();
        query.putSingle("platform_type", platform);
        UriInfo uriInfo = (UriInfo) Proxy.newProxyInstance(MDMRegistrationHandlerTest.class.getClassLoader(), new Class<?>[]{UriInfo.class},
                (proxy, m, args) -> "getQueryParameters".equals(m.getName()) ? query : null);
        SecurityContext security = (SecurityContext) Proxy.newProxyInstance(MDMRegistrationHandlerTest.class.getClassLoader(),
                new Class<?>[]{SecurityContext.class}, (proxy, m, args) -> null);
        ContainerRequestContext context = (ContainerRequestContext) Proxy.newProxyInstance(MDMRegistrationHandlerTest.class.getClassLoader(),
                new Class<?>[]{ContainerRequestContext.class}, (proxy, m, args) -> {
                    switch (m.getName()) {
                        case "getUriInfo": return uriInfo;
                        case "getSecurityContext": return security;
                        // The customer arrives as the X-Customer request property, as a string;
                        // any other property is null.
                        case "getProperty": return "X-Customer".equals(args[0]) ? String.valueOf(CUSTOMER) : null;
                        default: return null;
                    }
                });
        return new MDMEnrollmentService().checkForDevices(context).getHasDevices();
    }

    @Test
    void platformNamedInTheRequestSelectsTheDevicesOfThatPlatform() throws Exception {
        assertTrue(hasDevices("android"));
        // ios and windows find nothing because the customer's only device has PLATFORM_TYPE 2.
        assertFalse(hasDevices("ios"));
        assertFalse(hasDevices("windows"));
    }
}
