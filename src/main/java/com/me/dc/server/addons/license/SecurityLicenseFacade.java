/*
 * Moves a set of device IDs from the security add-on's free edition to licensed management and
 * returns the outcome as a status string. movedToLicensed first checks the ID count against the
 * free-edition computer count. It then clears the free-edition details, records that the free
 * edition is defined, runs two license-limit checks and only then asks
 * SecurityAddOnFreeEditionHandler to update managed status. An action log entry is written only on
 * success.
 */
package com.me.dc.server.addons.license;

import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.server.addons.SecurityAddOnFreeEditionHandler;
import com.me.dc.server.addons.SecurityAddonHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecurityLicenseFacade {
    public SecurityLicenseFacade() {
    }

    /**
     * Builds a new SecurityAddOnLicenseImpl on each call, so this class keeps no license object
     * between calls.
     */
    public static SecurityAddOnLicenseImpl getSecurityLicenseImpl() {
        final SecurityAddOnLicenseImpl securityAddonLicenseImpl = new SecurityAddOnLicenseImpl();
        return securityAddonLicenseImpl;
    }

    public String movedToLicensed(final JSONArray resIDs) throws JSONException {
        SecurityAddOnLicenseImpl securityLicenseImpl =  getSecurityLicenseImpl();
        SecurityAddonHandler addonHandler = new SecurityAddonHandler();
        String msg = "failure";
        try {
            JSONObject request = new JSONObject();
            request.put("device_ids", resIDs);
            // Example: with 5 computers allowed, 3 IDs go on to the clearing step, while 6 IDs end
            // with "free computers exceeds its count - 5".
            if (resIDs.length() <= Integer.valueOf(securityLicenseImpl.getNoOfComputersManaged())) {
                boolean freeEditionDetailCleared = securityLicenseImpl.isClearedDetailsForFreeEdition(request);
                if(freeEditionDetailCleared) {
                    // The parameter and the free-edition status are written before the limit
                    // checks, so they stay set even when the result is a limit message.
                    SyMUtil.updateSyMParameter("security_free_edition_computer_defined", "true");
                    securityLicenseImpl.setFreeEditionConfiguredStatus();

                    int managedDeviceCount = addonHandler.getAddOnInstalledComputersCount() + addonHandler.getManagedServersCount();
                    if (resIDs != null) {
                        if (securityLicenseImpl.isSecurityLicenseLimitReached()) {
                            msg = "license_limit_reached";
                        } else if (securityLicenseImpl.isComputerLicenseLimitExceed(managedDeviceCount)) {
                            msg = "additional_license_needed";
                        }else {
                            SecurityAddOnFreeEditionHandler handler = new SecurityAddOnFreeEditionHandler();
                            boolean successfullyRemoved = handler.addOrUpdateManagedStatus(resIDs);
                            if(successfullyRemoved) {
                                msg = "success";
                            } else {
                                msg = "failure";
                            }
                        }
                    }
                }
            } else {
                msg = "free computers exceeds its count - "+securityLicenseImpl.getNoOfComputersManaged();
            }
        } catch (Exception exp) {
            msg = "failure";
        }

        if (msg.equalsIgnoreCase("success")) {
            addonHandler.addActionLogEntry(31003);
        }

        return msg;
    }




}
