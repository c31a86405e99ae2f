package com.me.idps.core.util;

import com.adventnet.i18n.I18N;
import com.me.idps.core.factory.IdpsFactoryProvider;
import com.me.idps.core.model.DomainModel;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The sync of a directory domain's objects into the server. The sync reads the domain's directory, so it starts
 * only when the directory answers (IdpsFactoryProvider); this server holds no directory reader of its own beyond
 * that check.
 */
public class DirectoryUtil {

    private static final Logger LOGGER = Logger.getLogger("IDPSLogger");

    /** Starts the domain's sync; false (nothing started) when there is no domain or its directory does not answer. */
    public static boolean syncDomain(DomainModel domainModel, boolean isFullSync) throws Exception {
        if (domainModel == null || !IdpsFactoryProvider.getIdpsAccessAPI(IdpsFactoryProvider.ACTIVE_DIRECTORY).isADDomainReachable(domainModel)) {
            LOGGER.log(Level.INFO, "Directory of {0} not reachable; no sync started", domainModel == null ? null : domainModel.getName());
            return false;
        }
        throw new UnsupportedOperationException("This server holds no directory reader to sync " + domainModel.getName());
    }

    /**
     * The text of a domain's sync status (DMDomainSyncDetails.FETCH_STATUS): 901 and 911 a failed
     * sync, 921 a completed one, 931, 941 and 951 a sync in progress; a domain with no status was
     * not synced yet.
     */
    public static String getSyncStatusInString(Integer syncStatus) {
        if (syncStatus == null) {
            return I18N.getMsg("ems.idps.sync_status.not_synced");
        }
        switch (syncStatus) {
            case 901:
            case 911:
                return I18N.getMsg("ems.idps.sync_status.failed");
            case 921:
                return I18N.getMsg("ems.idps.sync_status.completed");
            case 931:
            case 941:
            case 951:
                return I18N.getMsg("ems.idps.sync_status.in_progress");
            default:
                return String.valueOf(syncStatus);
        }
    }
}
