package com.me.osd.server.license;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The OS deployment add-on's licence after a licence upgrade. An extended trial of the add-on is the
 * maker's to grant through its licence server, which this build does not reach, so no extended trial
 * is ever applied here; the applied licence's counts are checked against the machines deployed.
 */
public class OSDExtendedTrial {

    private static final Logger LOGGER = Logger.getLogger("OSDLogger");

    private static OSDExtendedTrial osdExtendedTrial = null;

    public static synchronized OSDExtendedTrial getInstance() {
        if (osdExtendedTrial == null) {
            osdExtendedTrial = new OSDExtendedTrial();
        }
        return osdExtendedTrial;
    }

    /**
     * Warns when more servers (1) or workstations (2) were deployed with an image than the applied
     * licence allows; a count that is no number (unlimited) sets no bound.
     */
    public void checkAppliedLicenseCount() {
        OSDLicenseUtil osdLicenseUtil = OSDLicenseUtil.getInstance();
        for (int machineType : new int[]{1, 2}) {
            int deployed = osdLicenseUtil.getDeployedMachinesCount(machineType);
            String licensedCount = osdLicenseUtil.getLicensedMachineCount(machineType);
            if (!licensedCount.matches("\\d+")) {
                continue;
            }
            int licensed = Integer.parseInt(licensedCount);
            if (deployed > licensed) {
                LOGGER.log(Level.WARNING, "{0} machines of type {1} were deployed with an image; the applied licence allows {2}", new Object[]{deployed, machineType, licensed});
            }
        }
    }

    /** Grants no extended trial: the applied licence alone decides what the add-on may deploy. */
    public void updateExtendedTrialLicense() {
        LOGGER.log(Level.INFO, "No extended trial of OS deployment is applied; the applied licence stays in force");
    }
}
