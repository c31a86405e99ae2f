/*
 * Forwards license change events to a new RAPAddonLicenseUtil, but only when
 * CustomerInfoUtil.isPMPOrPatchEdition() is true; otherwise the event is only logged.
 */
package com.me.dc.server.addons.license.listener;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.dc.tools.common.api.v1.util.RAPAddonLicenseUtil;
import com.me.devicemanagement.framework.server.license.LicenseEvent;
import com.me.devicemanagement.framework.server.license.LicenseListener;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RAPAddonLicenseListener implements LicenseListener {

    /**
     * Both fields are static, so every listener instance logs under "RAPAddonLogger" with the same
     * class name.
     */
    private static Logger logger = Logger.getLogger("RAPAddonLogger");
    private static String className = RAPAddonLicenseListener.class.getSimpleName();

    @Override
    public void licenseChanged(LicenseEvent licenseEvent) {
        String methodName = "licenseChanged";
        logger.log(Level.INFO, "Entered in Class : " + className + " :: " + " Method : " + methodName);
        if (CustomerInfoUtil.isPMPOrPatchEdition()) {
            new RAPAddonLicenseUtil().licenseChangeHandling(licenseEvent);
        }
    }

}
