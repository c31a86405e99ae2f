/*
 * Passes each ConfigAPIFactory call on to the one PatchConfigHandler held in a field, and returns
 * whatever Properties the handler gives back. When the handler fails, the result is whatever the
 * local variable held before the call. For the persist and deploy methods that is the caller's own
 * input object. For deleteCollection it is a new empty Properties. deployCollection unpacks three
 * keys before it delegates. isConfigTypeMatched answers a type query from handler checks or from a
 * flag stored in props.
 */
package com.me.uems.patch_mgmt.deployment.manual_deployment.core;

import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.model.ConfigCollection;
import com.me.dc.server.factory.ConfigAPIFactory;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Adapts ConfigAPIFactory to PatchConfigHandler. Every method except isConfigTypeMatched catches
 * any exception, logs it at SEVERE and returns a value instead of rethrowing, except that
 * constructSingleConfigProps rethrows a DCAPIException, and persistCollection and
 * persistAndDeployCollection a SyMException, after logging it.
 */
public class PatchConfigImplement implements ConfigAPIFactory {

    private static final Logger LOGGER = Logger.getLogger("PatchManagementLogger");
    /**
     * Filled into the first placeholder of every log message, next to the method name.
     */
    private String sourceClass = PatchConfigImplement.class.getName();
    /**
     * Package-private, and created once for each instance, so every call on this adapter goes
     * through the same handler.
     */
    PatchConfigHandler patchConfigHandler = new PatchConfigHandler();

    @Override
    public Properties constructSingleConfigProps(final ConfigCollection collnObject, final String action, final Long loginId)
            throws DCAPIException {
        String sourceMethod = "constructSingleConfigProps";
        // If the handler throws anything other than a DCAPIException, this empty Properties is
        // what the caller gets back.
        Properties props = new Properties();
        try {
            props = patchConfigHandler.constructSingleConfigProps(collnObject, action, loginId);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "{0} {1} Exception while constructSingleConfigProps of DLP config properties for collection creation:: {2}", new Object[]{sourceClass, sourceMethod, ex});
            if (ex instanceof DCAPIException) {
                throw (DCAPIException) ex;
            }
        }
        return props;
    }

    @Override
    public Properties persistCollection(Properties props) throws SyMException {
        String sourceMethod = "persistCollection";
        try {
            // If the handler throws, this assignment never happens, so the caller gets back its
            // own Properties object.
            props = patchConfigHandler.persistCollection(props);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "{0} {1} Exception while persistCollection of DLP config properties for collection creation:: {2} {3}", new Object[]{sourceClass, sourceMethod, props, ex});
            if (ex instanceof SyMException) {
                throw (SyMException) ex;
            }
        }
        return props;
    }

    @Override
    public Properties persistModifiedCollection(Properties props) {
        String sourceMethod = "persistModifiedCollection";
        try {
            props = patchConfigHandler.persistModifiedCollection(props);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "{0} {1} Exception while persist Modified Collection of DLP config properties for collection creation:: {2} {3}", new Object[]{sourceClass, sourceMethod, props, ex});
        }
        return props;
    }

    @Override
    public Properties deleteCollection(Long collectionID) {
        String sourceMethod = "deleteCollection";
        Properties props = new Properties();
        try {
            props = patchConfigHandler.deleteCollection(collectionID);
        } catch (Exception ex) {
            // Because the handler call failed, props here is still the empty object, so the log
            // always shows it empty.
            LOGGER.log(Level.SEVERE, "{0} {1} Exception while deletion of DLP config collection :: {2} {3}", new Object[]{sourceClass, sourceMethod, props, ex});
    }
        return props;
    }

    @Override
    public Properties deployCollection(Properties props) {
        String sourceMethod = "deployCollection";
        try {
            // A missing key reaches the handler as null. For example, props with no
            // "forceDownload" entry passes a null Boolean. A value of another type throws
            // ClassCastException, which is caught, and the input comes back unchanged.
            Long collectionId = (Long) props.get("collectionId");
            String userName = (String) props.get("userName");
            Boolean forceDownload = (Boolean) props.get("forceDownload");
            // On success the returned object is the handler's own result, not the input props.
            props = patchConfigHandler.deployCollection(collectionId, userName, forceDownload);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "{0} {1} Exception while Deploying Collection of DLP config properties for collection creation:: {2} {3}", new Object[]{sourceClass, sourceMethod, props, ex});
        }
        return props;
    }

    @Override
    public Properties persistAndDeployCollection(Properties props) throws SyMException {
        String sourceMethod = "persistAndDeployCollection";
        try {
            props = patchConfigHandler.persistAndDeployCollection(props);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "{0} {1} Exception while persistAndDeployCollection of DLP config properties for collection creation:: {2} {3}", new Object[]{sourceClass, sourceMethod, props, ex});
            if (ex instanceof SyMException) {
                throw (SyMException) ex;
            }
        }
        return props;
    }

    @Override
    public Properties persistAndDeployModifiedCollection(Properties props) {
        String sourceMethod = "persistAndDeployModifiedCollection";
        try {
            props = patchConfigHandler.persistAndDeployModifiedCollection(props);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "{0} {1} Exception while persistAndDeployModifiedCollection of DLP config properties for collection creation:: {2} {3}", new Object[]{sourceClass, sourceMethod, props, ex});
        }
        return props;
    }

    @Override
    public Boolean isConfigTypeMatched(Properties props, String type) {
        // Autoboxed on return, so the result is never null.
        boolean isConfigTypeMatched = false;
        // type must not be null, since calling equalsIgnoreCase on it here would throw before any
        // check.
        if(type.equalsIgnoreCase("isPatchConfig")) {
            // Matches if either check passes. Because of short-circuiting, isPatchUninstallConfig
            // runs only when isPatchConfig is false.
            if(patchConfigHandler.isPatchConfig(props) || patchConfigHandler.isPatchUninstallConfig(props)) {
                isConfigTypeMatched = true;
            }
        } else if(type.equalsIgnoreCase("isTestGroupDeployment")) {
            // The lookup uses type exactly as given, though it was matched ignoring case. So
            // "ISTESTGROUPDEPLOYMENT" reads that key, not "isTestGroupDeployment". A value that is
            // not a Boolean throws an uncaught ClassCastException.
            if(props.get(type) != null) {
                isConfigTypeMatched = (Boolean) props.get(type);
            }
        }

        // Any other type string, including a null stored flag, gives false.
        return isConfigTypeMatched;
    }
}
