package com.me.devicemanagement.framework.server.license;

import java.util.logging.Logger;

/**
 * The limits of the free edition: 25 machines in all (computers, or 20 workstations and 5 servers where the licence
 * counts servers apart) and 25 mobile devices. A product may set its own computer limit.
 */
public class FreeEditionHandler {

    protected static Logger logger = Logger.getLogger("LicenseLogger");

    public static final int FREE_EDITION_COMPUTERS = 25;
    public static final int FREE_EDITION_SERVERS = 5;
    public static final int FREE_EDITION_MOBILE_DEVICES = 25;

    private static FreeEditionHandler freeEditionHandler;

    private int freeEditionComputers = FREE_EDITION_COMPUTERS;

    public FreeEditionHandler() {
    }

    public static synchronized FreeEditionHandler getInstance() {
        if (freeEditionHandler == null) {
            freeEditionHandler = new FreeEditionHandler();
        }
        return freeEditionHandler;
    }

    /** Whether the installed licence is the free edition. */
    public boolean isFreeEdition() {
        return LicenseProvider.getInstance().isFreeLicense();
    }

    public int getFreeEditionComputers() {
        return freeEditionComputers;
    }

    public void setFreeEditionComputers(int computers) {
        freeEditionComputers = computers;
    }

    /** The workstations the free edition allows where servers are counted apart: the rest after the servers. */
    public int getFreeEditionComputersServerBased() {
        return freeEditionComputers - FREE_EDITION_SERVERS;
    }

    public int getFreeEditionServers() {
        return FREE_EDITION_SERVERS;
    }

    public int getFreeEditionMobileDevices() {
        return FREE_EDITION_MOBILE_DEVICES;
    }

    /** The technicians the free edition allows: the licence's Technicians count (NumberOfTechnicians); 0 when it names none. */
    public int getFreeEditionUsers() {
        return licensedCount("Technicians", "NumberOfTechnicians");
    }

    /**
     * The OS deployments of one kind the free edition allows: the licence's OSDeployer count named by the property
     * (NumberOfWorkstationMachines or NumberOfServerMachines); 0 when it names none.
     */
    public int getFreeEditionOSDeployments(String componentProperty) {
        return licensedCount("OSDeployer", componentProperty);
    }

    private int licensedCount(String moduleName, String property) {
        java.util.Properties module = LicenseProvider.getInstance().getModuleProperties(moduleName);
        String count = module == null ? null : module.getProperty(property);
        if (count == null) {
            return 0;
        }
        try {
            return Integer.parseInt(count.trim());
        } catch (NumberFormatException ex) {
            logger.log(java.util.logging.Level.WARNING, "Unreadable {0} {1} in the licence: {2}", new Object[]{moduleName, property, count});
            return 0;
        }
    }
}
