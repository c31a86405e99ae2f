/*
 * Lazily creates one shared RoleManagementService, picking the implementation by server mode: the
 * probe class, the summary class, or otherwise whatever ApiFactoryProvider returns for a
 * configuration key. The instance is cached in a static field until resetObject clears it, and the
 * next get call then builds it again. Both methods lock on the class, so creation and reset never
 * interleave.
 */
package com.me.dc.uac.factory;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RoleManagementFactoryProvider {
    /**
     * Only static members are used, so no instances are created.
     */
    private RoleManagementFactoryProvider() {

    }

    private static final Logger LOGGER = Logger.getLogger("UserManagementLogger");

    public static final String ROLE_MANAGEMENT_SERVICE_PROBE = "com.me.dc.uac.summaryserver.probe.api.v1.service.PSRoleManagementServiceImpl";
    public static final String ROLE_MANAGEMENT_SERVICE_SUMMARY = "com.me.dc.uac.summaryserver.summary.api.v1.service.SSRoleManagementServiceImpl";
    public static final String ROLE_MANAGEMENT_SERVICE_STANDALONE = "com.me.dc.uac.api.v1.service.RoleManagementServiceImpl";
    /**
     * Null until the first successful get, and again after a reset.
     */
    private static RoleManagementService roleManagementService = null;

    public static synchronized void resetObject() {
        roleManagementService = null;
    }

    public static synchronized RoleManagementService getRoleManagementServiceObject() {
        try {
            if (roleManagementService == null) {
                LOGGER.log(Level.INFO, "'RoleManagementService' Object is null, Hence creating a new Object.");
                // Probe mode is checked first, so it wins if both mode checks are true.
                if (SyMUtil.isProbeServerOP()) {
                    roleManagementService = (RoleManagementService) Class.forName(ROLE_MANAGEMENT_SERVICE_PROBE).newInstance();
                    LOGGER.log(Level.INFO, "'RoleManagementService' Object is created with Probe Server Implementation.");
                } else if (SyMUtil.isSummaryServerOP()) {
                    roleManagementService = (RoleManagementService) Class.forName(ROLE_MANAGEMENT_SERVICE_SUMMARY).newInstance();
                    LOGGER.log(Level.INFO, "'RoleManagementService' Object is created with Summary Server Implementation.");
                } else {
                    roleManagementService = (RoleManagementService) ApiFactoryProvider.getImplClassInstance("DC_ROLE_MGMT_SERVICE_CLASS");
                    LOGGER.log(Level.INFO, "'RoleManagementService' Object is created with Standalone DC Implementation.");
                }
            }
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException exception) {
            LOGGER.log(Level.SEVERE, "Exception in getting RoleManagementService Object", exception);
        }
        return roleManagementService;
    }
}
