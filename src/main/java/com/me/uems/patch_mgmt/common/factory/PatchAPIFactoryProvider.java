/*
 * Chooses and creates the patch-module service objects that suit the server this code runs on.
 * Some getters pick a class-name string from PatchFactoryConstants by asking SyMUtil whether this
 * is a summary or probe server, then instantiate it reflectively. Others hand a key string to
 * ApiFactoryProvider.getImplClassInstance, and getEPMDataAccess looks a bean up by name. Failures
 * are handled in two ways: the DB-sync and download-util getters log and return null, while the
 * reflective getters that build report, data-util and settings objects rethrow as
 * RuntimeException.
 */
package com.me.uems.patch_mgmt.common.factory;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.patch.epm.EPMDataAccess;
import com.adventnet.sym.server.patch.factory.DBSyncDownloadUtilProvider;
import com.adventnet.sym.server.patch.factory.PatchDataUtil;
import com.adventnet.sym.server.patch.factory.PatchReportGenerationTask;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.patch.api.v1.service.PatchSettingsService;
import com.me.dc.server.factory.CISDBSyncApi;
import com.me.dc.server.factory.PatchDBSyncApi;
import com.me.dc.server.factory.PatchGraphAPI;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.uems.patch_mgmt.cleanup_settings.factory.DownloadSettingsAPI;
import com.me.uems.patch_mgmt.cleanup_settings.factory.PatchStoreCleanupAPI;
import com.me.uems.patch_mgmt.deployment.apd.factory.AutoPatchAPI;
import com.me.uems.patch_mgmt.deployment.test_group.factory.TestGroupAPI;
import com.me.uems.patch_mgmt.downloads.factory.DownloadAPI;
import com.me.uems.patch_mgmt.office_ctr_settings.factory.OfficeCTRSettingsAPI;
import com.me.uems.patch_mgmt.patch_database_settings.factory.PatchDatabaseSettingsApi;
import com.me.uems.patch_mgmt.redhat_settings.factory.RedhatSettingsAPI;
import com.me.uems.patch_mgmt.task.PatchDBSyncTask;

import java.util.logging.Level;
import java.util.logging.Logger;

public class PatchAPIFactoryProvider {

    private static final Logger LOGGER = Logger.getLogger(PatchAPIFactoryProvider.class.getName());
    /**
     * Logs under ApiFactory's class name rather than this class's; only getEPMDataAccess writes to
     * it.
     */
    private static Logger logger = Logger.getLogger(ApiFactory.class.getName());

    /**
     * Builds a fresh instance on each call, because Class.newInstance creates a new object every
     * time; the class name is read from a non-final static field, so it is looked up again on each
     * call.
     */
    public static PatchDBSyncTask getPatchDBSyncAPI() {
        try {
            // Summary is tested before probe, so a server reporting both gets the summary
            // implementation.
            if (SyMUtil.isSummaryServer()) {
                return (PatchDBSyncTask) Class.forName(PatchFactoryConstants.ssPatchDBSyncClass).newInstance();
            } else {
                if (SyMUtil.isProbeServer()) {
                    return (PatchDBSyncTask) Class.forName(PatchFactoryConstants.probePatchDBSyncClass).newInstance();
                } else {
                    return (PatchDBSyncTask) Class.forName(PatchFactoryConstants.standalonePatchDBSyncClass).newInstance();
                }
            }
        } catch (ClassNotFoundException ce) {
            LOGGER.log(Level.SEVERE, "ClassNotFoundException  during Instantiation for patch DB sync API", ce);
        } catch (InstantiationException ie) {
            LOGGER.log(Level.SEVERE, "InstantiationException  during Instantiation for patch DB sync API", ie);
        } catch (IllegalAccessException ie) {
            LOGGER.log(Level.SEVERE, "IllegalAccessException  during Instantiation for patch DB sync API", ie);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception  during Instantiation for patch DB sync API", e);
        }
        // Reached only after one of the catches above has logged, so callers must handle null here
        // and in getDownloadUtilProvider.
        return null;
    }

    /**
     * Has only two cases, unlike the DB-sync getter: a probe server takes the same class as a
     * standalone one, patchDBSyncDownloadUtilClass.
     */
    public static DBSyncDownloadUtilProvider getDownloadUtilProvider(){
        try {
            if(SyMUtil.isSummaryServer()){
                return (DBSyncDownloadUtilProvider) Class.forName(PatchFactoryConstants.ssDBSyncDownloadUtilClass).newInstance();
            }else {
                return (DBSyncDownloadUtilProvider) Class.forName(PatchFactoryConstants.patchDBSyncDownloadUtilClass).newInstance();
            }
        } catch (ClassNotFoundException ce) {
            LOGGER.log(Level.SEVERE, "ClassNotFoundException  during Instantiation for patch DB sync API", ce);
        } catch (InstantiationException ie) {
            LOGGER.log(Level.SEVERE, "InstantiationException  during Instantiation for patch DB sync API", ie);
        } catch (IllegalAccessException ie) {
            LOGGER.log(Level.SEVERE, "IllegalAccessException  during Instantiation for patch DB sync API", ie);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception  during Instantiation for patch DB sync API", e);
        }
        return null;
    }

    /**
     * Uses the same summary, then probe, then standalone order as getPatchDBSyncAPI, but any
     * reflection failure escapes as an unchecked RuntimeException instead of a null result.
     */
    public static PatchReportGenerationTask getPatchReportGenerationAPI() {
        if (SyMUtil.isSummaryServer()) {
            try {
                return (PatchReportGenerationTask) Class.forName(PatchFactoryConstants.ssPatchReportGenerationClass).newInstance();
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        } else {
            if (SyMUtil.isProbeServer()) {
                try {
                    return (PatchReportGenerationTask) Class.forName(PatchFactoryConstants.probePatchReportGenerationClass).newInstance();
                } catch (InstantiationException e) {
                    throw new RuntimeException(e);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                } catch (ClassNotFoundException e) {
                    throw new RuntimeException(e);
                }
            } else {
                try {
                    return (PatchReportGenerationTask) Class.forName(PatchFactoryConstants.standalonePatchReportGenerationClass).newInstance();
                } catch (InstantiationException e) {
                    throw new RuntimeException(e);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                } catch (ClassNotFoundException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Probe is tested before summary here, the reverse of the other getters, so a server reporting
     * both gets patchDataUtilClass; probe and standalone servers resolve to that same class.
     */
    public static PatchDataUtil getPatchDataUtilImpl() {

        if (SyMUtil.isProbeServer()) {
            try {
                return (PatchDataUtil) Class.forName(PatchFactoryConstants.patchDataUtilClass).newInstance();
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        } else if (SyMUtil.isSummaryServer()) {
            try {
                return (PatchDataUtil) Class.forName(PatchFactoryConstants.ssPatchDataUtilClass).newInstance();
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        } else {
            try {
                return (PatchDataUtil) Class.forName(PatchFactoryConstants.patchDataUtilClass).newInstance();
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Both branches look up the bean named "EPMDataAccess", so the result does not depend on
     * CustomerInfoUtil.isSAS(); the local starts as null on every call, so the lookup runs each
     * time.
     */
    public static EPMDataAccess getEPMDataAccess() {
        EPMDataAccess empDataAccess = null;
        try {
            if (empDataAccess == null) {
                CustomerInfoUtil.getInstance();
                boolean isSAS = CustomerInfoUtil.isSAS();
                if (isSAS) {
                    empDataAccess = (EPMDataAccess) BeanUtil.lookup("EPMDataAccess");
                } else {
                    empDataAccess = (EPMDataAccess) BeanUtil.lookup("EPMDataAccess");
                }
            }
        } catch (Exception ex) {
            // Any lookup failure is logged and null is returned, so callers must check for null.
            logger.log(Level.SEVERE, "Exception in EPMDataAccess : ", ex);
        }
        return empDataAccess;
    }

    /**
     * Resolves the implementation by key through ApiFactoryProvider; if the returned object is not
     * of the cast type, a ClassCastException is thrown here.
     */
    public static PatchDBSyncApi getPatchDBSyncApi() {
        return (PatchDBSyncApi) ApiFactoryProvider.getImplClassInstance("DC_PATCH_DBSYNC_CLASS");
    }

    public static CISDBSyncApi getCISDBSyncApi() {
        return (CISDBSyncApi) ApiFactoryProvider.getImplClassInstance("DC_CIS_DBSYNC_CLASS");
    }

    public static PatchGraphAPI getPatchGraphAPI() {
        return (PatchGraphAPI) ApiFactoryProvider.getImplClassInstance("DC_PATCH_GRAPH_CLASS");
    }

    /**
     * PatchScanUtilAPI.isMaxClientsReached calls back into this getter, so the limit it applies
     * comes from whatever this key resolves to.
     */
    public static PatchScanUtilAPI getPatchScanUtilAPI() {
        return (PatchScanUtilAPI) ApiFactoryProvider.getImplClassInstance("DC_PATCH_SCAN_UTIL_API_CLASS");
    }

    /**
     * From here on the keys come from PatchFactoryConstants rather than inline literals; the
     * string values are the same kind of key.
     */
    public static PatchDatabaseSettingsApi getPatchDatabaseSettingsApi() {
        return (PatchDatabaseSettingsApi) ApiFactoryProvider.getImplClassInstance(PatchFactoryConstants.DC_PATCH_DATABASE_SETTINGS_API_CLASS_NAME);
    }

    /**
     * On a summary server this returns early with the summary-specific service; every other server
     * falls through to the default class below.
     */
    public static PatchSettingsService getPatchSettingsService() {
        if (SyMUtil.isSummaryServer()) {
            try {
                return (PatchSettingsService) Class.forName("com.me.dc.patch.summary.api.v1.service.SSPatchSettingsService").newInstance();
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
        // The fallback class is named by its fully qualified string even though it is also
        // imported, so it is still created reflectively.
        try {
            return (PatchSettingsService) Class.forName("com.me.dc.patch.api.v1.service.PatchSettingsService").newInstance();
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Like the other key-based getters, no server-type check is made here; any choice of
     * implementation is left to ApiFactoryProvider.
     */
    public static OfficeCTRSettingsAPI getOfficeCTRSettingsAPI() {
        return (OfficeCTRSettingsAPI) ApiFactoryProvider.getImplClassInstance(PatchFactoryConstants.DC_OFFICE_CTR_SETTINGS_API_CLASS_NAME);
    }

    public static DownloadSettingsAPI getDownloadSettingsAPI() {
        return (DownloadSettingsAPI) ApiFactoryProvider.getImplClassInstance(PatchFactoryConstants.DOWNLOAD_SETTINGS_API_CLASS_NAME);
    }

    public static AutoPatchAPI getAutoPatchAPI() {
        return (AutoPatchAPI) ApiFactoryProvider.getImplClassInstance(PatchFactoryConstants.AUTOPATCH_API_CLASS_NAME);
    }

    public static TestGroupAPI getTestGroupAPI() {
        return (TestGroupAPI) ApiFactoryProvider.getImplClassInstance(PatchFactoryConstants.TESTGROUP_API_CLASS_NAME);
    }

    public static PatchStoreCleanupAPI getPatchStoreCleanupAPI() {
        return (PatchStoreCleanupAPI) ApiFactoryProvider.getImplClassInstance(PatchFactoryConstants.PATCH_STORE_CLEANUP_API_CLASS_NAME);
    }

    public static DownloadAPI getDownloadAPI() {
        return (DownloadAPI) ApiFactoryProvider.getImplClassInstance(PatchFactoryConstants.DOWNLOAD_API_CLASS_NAME);
    }
    /**
     * Follows the same pattern: a cast of the object resolved for REDHAT_SETTINGS_API_CLASS_NAME.
     */
    public static RedhatSettingsAPI getRedhatSettingsAPI() {
        return (RedhatSettingsAPI) ApiFactoryProvider.getImplClassInstance(PatchFactoryConstants.REDHAT_SETTINGS_API_CLASS_NAME);
    }
}
