package com.me.dc.server.addons.license;

import com.me.dc.server.addons.SecurityAddonHandler;
import com.me.dc.server.addons.listener.handler.FreeAddOnListenerHandler;
import com.me.dc.server.addons.utils.AddonUtils;
import com.me.ems.framework.featureflags.SecurityAddOnFlags;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The licence of the Security add-on. A registered add-on takes its computer and server counts from
 * the "Security" module of the installed licence (NumberOfWorkstationMachines,
 * NumberOfServerMachines); otherwise the free edition covers FREE_EDITION_COMPUTERS computers and no
 * server.
 */
public class SecurityAddOnLicenseImpl {

    private static final Logger LOGGER = Logger.getLogger("SecurityAddonLogger");

    /** The add-on's log, for the subclasses. */
    protected static final Logger logger = LOGGER;

    /** The computers the free edition of the add-on covers. */
    public static final int FREE_EDITION_COMPUTERS = 25;

    /** "R" registered, "T" trial, "F" free. */
    public String getLicenseType() {
        return SecurityAddOnFlags.getInstance().getLicenseType();
    }

    /** The computers the add-on's licence covers: a number or "unlimited"; "0" when a registered licence names none. */
    public String getNoOfComputersManaged() {
        if (!SecurityAddOnFlags.getInstance().isSecurityRegisteredEdition()) {
            return String.valueOf(FREE_EDITION_COMPUTERS);
        }
        String computers = getSecurityModuleCount("NumberOfWorkstationMachines");
        return computers == null ? "0" : computers;
    }

    /** The servers the add-on's licence covers; null when it names none. */
    public Object getServersEndpointCount() {
        return SecurityAddOnFlags.getInstance().isSecurityRegisteredEdition() ? getSecurityModuleCount("NumberOfServerMachines") : null;
    }

    private String getSecurityModuleCount(String key) {
        Properties props = SecurityAddOnFlags.getInstance().getSecurityModuleProp();
        String count = props == null ? null : props.getProperty(key);
        return count == null ? null : count.trim();
    }

    /** True when the computers and servers holding the add-on already fill its licence. */
    public boolean isSecurityLicenseLimitReached() {
        SecurityAddonHandler addonHandler = new SecurityAddonHandler();
        String computers = getNoOfComputersManaged();
        if (computers.equalsIgnoreCase("unlimited")) {
            return false;
        }
        return addonHandler.getAddOnInstalledComputersCount() + addonHandler.getManagedServersCount() >= Integer.parseInt(computers);
    }

    /** True when managedCompCount is more than the add-on's licence covers. */
    public boolean isComputerLicenseLimitExceed(int managedCompCount) {
        String computers = getNoOfComputersManaged();
        if (computers.equalsIgnoreCase("unlimited")) {
            return false;
        }
        return managedCompCount > Integer.parseInt(computers);
    }

    /**
     * Makes the computers in the request's device_ids the ones the free edition covers, by handing
     * them to the free edition listeners. False when the request cannot be read or a listener fails.
     */
    public boolean isClearedDetailsForFreeEdition(JSONObject request) {
        try {
            List<Long> deviceIds = new AddonUtils().convertLongJSONArrayTOList(request.getJSONArray("device_ids"));
            new FreeAddOnListenerHandler().invokeFreeAddOnListeners(deviceIds.toArray(new Long[0]));
            return true;
        } catch (Exception exp) {
            LOGGER.log(Level.WARNING, "Free edition computers not set", exp);
            return false;
        }
    }

    /** Records whether the add-on runs as the free edition. */
    public void setFreeEditionConfiguredStatus() {
        com.me.devicemanagement.framework.server.util.SyMUtil.updateSyMParameter("SECURITY_FREE_EDITION_CONFIGURED", String.valueOf("F".equalsIgnoreCase(getLicenseType())));
    }

    /**
     * The date of year, month and day (1 based) given as three numbers split by the token's
     * characters, for example "2026 12 31" with " "; null when the text has not three parts.
     */
    public Date formatDate(String date, String token) {
        StringTokenizer tokens = new StringTokenizer(date, token);
        if (tokens.countTokens() != 3) {
            return null;
        }
        int year = Integer.parseInt(tokens.nextToken().trim());
        int month = Integer.parseInt(tokens.nextToken().trim());
        int day = Integer.parseInt(tokens.nextToken().trim());
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day);
        return calendar.getTime();
    }
}
