package com.me.mdm.onpremise.util;

import com.adventnet.sym.server.mdm.message.MDMMessageConstant;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.mdm.onpremise.api.certificates.integration.certificateauthority.digicert.v1.DigicertDependencyController;
import com.me.mdm.server.util.MDMFeatureParamsHandler;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * The MDM settings and paths of the on-premise server: files under the server home, its own web server's
 * https address, its own REST controllers.
 */
public abstract class MDMUtilImpl extends com.me.mdm.server.util.MDMUtilImpl {

    /** The server's settings folder. */
    protected String confDir = System.getProperty("server.home", ".") + File.separator + "conf";

    /** The customer files lie under the server home; the paths kept in the database are relative to it. */
    @Override
    public String getCustomerDataParentPath() {
        return new File(System.getProperty("server.home", ".")).getAbsolutePath();
    }

    /** On-premise the password a device signs in with is the purpose token itself. */
    @Override
    public String getPurposeToken(String password) {
        return password;
    }

    /** The terms-of-use documents are kept with a path relative to the customer data folder. */
    @Override
    public String getTermsOfUsePath(String path) {
        return getCustomerDataParentPath() + File.separator + path;
    }

    /** The on-premise server's own MDM controllers, beside the common ones: the DigiCert client files' download. */
    @Override
    public Set<Class<?>> getmdmAPIJerseyControllers() {
        Set<Class<?>> controllers = new HashSet<>();
        controllers.add(DigicertDependencyController.class);
        return controllers;
    }

    /** On-premise a feature is allowed for the users where its MDM feature parameter is on. */
    @Override
    public boolean isFeatureAllowedForUser(String featureName) {
        return MDMFeatureParamsHandler.getInstance().isFeatureEnabled(featureName);
    }

    /**
     * After the MDM add-on is removed from a licence without endpoint service (MDM_ADDON_REMOVAL_TIME set),
     * the warning shows until the removal time, the limit-exceeded message after it.
     */
    @Override
    public Boolean showEndpointCentralLicenseMessageBox(String messageName) {
        String setTime = SyMUtil.getSyMParameter("MDM_ADDON_REMOVAL_TIME");
        if (setTime == null || isLicenseUEMCapable() || !isModernMgmtCapable()) {
            return false;
        }
        boolean removalTimePassed = Long.parseLong(setTime) < SyMUtil.getCurrentTime();
        if (MDMMessageConstant.UEM_CENTRAL_LICENSE_LIMIT_EXCEED.equals(messageName)) {
            return removalTimePassed;
        }
        if (MDMMessageConstant.UEM_CENTRAL_LICENSE_LIMIT_EXCEED_WARNING.equals(messageName)) {
            return !removalTimePassed;
        }
        return false;
    }
}
