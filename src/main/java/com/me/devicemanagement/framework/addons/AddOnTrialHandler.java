package com.me.devicemanagement.framework.addons;

import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Trials of add-ons. This server grants no add-on trial: an add-on runs only as its licence allows, so no
 * trial configuration is ever written, and one that is switched off stays off.
 */
public class AddOnTrialHandler {

    private static final Logger LOGGER = Logger.getLogger("AddOnLogger");
    private static final AddOnTrialHandler INSTANCE = new AddOnTrialHandler();

    public static AddOnTrialHandler getInstance() {
        return INSTANCE;
    }

    /** Whole days from the start to the end time (negative when the end comes first). */
    public static long getDateDiff(long startTimeInMS, long endTimeInMS) {
        return (endTimeInMS - startTimeInMS) / TimeUnit.DAYS.toMillis(1);
    }

    /** Asks for a trial of the add-on; none is granted, so no trial configuration is written. */
    public void generateTrialConfFile(String addOnName) {
        LOGGER.log(Level.INFO, "No trial is granted for add-on {0}", addOnName);
    }

    /** Ends the add-on's trial; as none is granted, there is none to end. */
    public void disableTrialConfFile(String addOnName) {
        LOGGER.log(Level.FINE, "Add-on {0} has no trial to end", addOnName);
    }

    /** Whether the add-on was switched on once (AddOnHandler records when that first happened). */
    public boolean isAddonEnabledForFirstTime(String addOnName) {
        return SyMUtil.getSyMParameter(addOnName + "_FIRST_ENABLED_TIME") != null;
    }
}
