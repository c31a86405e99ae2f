/*
 * Resolves a module's ConfigAPIFactory from a settings key through the inherited
 * getImplClassInstance. When that lookup gives null, it returns a NotInstalledConfigAPI instead,
 * so none of the five getters returns null. That object answers false to isConfigTypeMatched and
 * throws DCAPIException from constructSingleConfigProps. It throws UnsupportedOperationException
 * from each of the six other steps, and every message names the settings key.
 */
package com.me.dc.server.factory;

import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.model.ConfigCollection;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.Properties;

import javax.ws.rs.core.Response;

/**
 * Hands out, per module, the ConfigAPIFactory that builds and stores that module's collections,
 * each named by a settings key (see ApiFactoryProvider). A module whose implementation is not set
 * is not installed: its factory matches no request and refuses any collection.
 */
public class ConfigAPIFactoryProvider extends ApiFactoryProvider {

    /**
     * These are the settings keys. Each getter below passes one of them to getConfigAPI, which
     * looks up the implementation class under that key.
     */
    public static final String PATCH_CONFIG_API_CLASS = "PATCH_CONFIG_API_CLASS";
    public static final String DCM_CONFIG_API_CLASS = "DCM_CONFIG_API_CLASS";
    public static final String BLM_CONFIG_API_CLASS = "BLM_CONFIG_API_CLASS";
    public static final String APP_CTRL_CONFIG_API_CLASS = "APP_CTRL_CONFIG_API_CLASS";
    public static final String DLP_CONFIG_API_CLASS = "DLP_CONFIG_API_CLASS";

    public static ConfigAPIFactory getPatchAPI() {
        return getConfigAPI(PATCH_CONFIG_API_CLASS);
    }

    public static ConfigAPIFactory getDCMAPI() {
        return getConfigAPI(DCM_CONFIG_API_CLASS);
    }

    public static ConfigAPIFactory getBLMAPI() {
        return getConfigAPI(BLM_CONFIG_API_CLASS);
    }

    public static ConfigAPIFactory getAppCtrlAPI() {
        return getConfigAPI(APP_CTRL_CONFIG_API_CLASS);
    }

    public static ConfigAPIFactory getDLPAPI() {
        return getConfigAPI(DLP_CONFIG_API_CLASS);
    }

    /**
     * The lookup result is cast to ConfigAPIFactory, so a non-null instance of another type fails
     * here with ClassCastException. A null result gives a fresh NotInstalledConfigAPI on each
     * call, holding the key for its messages.
     */
    private static ConfigAPIFactory getConfigAPI(String settingsKey) {
        ConfigAPIFactory configAPI = (ConfigAPIFactory) getImplClassInstance(settingsKey);
        return configAPI != null ? configAPI : new NotInstalledConfigAPI(settingsKey);
    }

    /** The factory of a module that is not installed. */
    private static class NotInstalledConfigAPI implements ConfigAPIFactory {

        /**
         * This is the key the lookup returned null for; it is kept only so that every error
         * message says which module is missing.
         */
        private final String settingsKey;

        NotInstalledConfigAPI(String settingsKey) {
            this.settingsKey = settingsKey;
        }

        /**
         * Every type test returns false here, so no properties ever match a module that is not
         * installed.
         */
        @Override
        public Boolean isConfigTypeMatched(Properties props, String type) {
            return false;
        }

        /**
         * DCAPIException is checked and declared in this signature, so it can carry
         * Response.Status.NOT_FOUND and CONFIG_INTERNAL_ERROR. The other steps declare nothing and
         * must throw an unchecked exception.
         */
        @Override
        public Properties constructSingleConfigProps(ConfigCollection collnObject, String action, Long loginId) throws DCAPIException {
            throw new DCAPIException(Response.Status.NOT_FOUND, DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "The module of this configuration is not installed (" + settingsKey + ")");
        }

        @Override
        public Properties persistCollection(Properties props) {
            throw notInstalled();
        }

        @Override
        public Properties persistModifiedCollection(Properties props) {
            throw notInstalled();
        }

        @Override
        public Properties deleteCollection(Long collectionID) {
            throw notInstalled();
        }

        @Override
        public Properties deployCollection(Properties props) {
            throw notInstalled();
        }

        @Override
        public Properties persistAndDeployCollection(Properties props) {
            throw notInstalled();
        }

        @Override
        public Properties persistAndDeployModifiedCollection(Properties props) {
            throw notInstalled();
        }

        /**
         * This builds the exception rather than throwing it, so each step can write throw
         * notInstalled() and still compile without a return value.
         */
        private UnsupportedOperationException notInstalled() {
            return new UnsupportedOperationException("The module of this configuration is not installed (" + settingsKey + ")");
        }
    }
}
