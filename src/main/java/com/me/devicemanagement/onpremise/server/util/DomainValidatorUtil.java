package com.me.devicemanagement.onpremise.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The domains the server checks it can reach (the domain validation of the URL types patch, inventory and the like
 * that ProxyConfiguredHandler collects), kept in DomainValidationDetails: a domain's URL type and, for a patch
 * domain that only one kind of update needs, the patch database setting that turns those updates on (a
 * PatchDBSettings column such as ENABLE_WIN_TP_UPDATES; none for a domain every patch setting needs).
 * The tree holds neither the domain list nor the validator that fills it; this is the plainest reading of the names
 * its callers use: a patch domain is supported while its setting is on, and the unsupported ones are dropped.
 */
public class DomainValidatorUtil {

    private static final Logger LOGGER = Logger.getLogger(DomainValidatorUtil.class.getName());

    public static final String TABLE = "DomainValidationDetails";

    /** The URL type of the patch domains. */
    public static final String PATCH_URL_TYPE = "patch";

    private static DomainValidatorUtil domainValidatorUtil = null;

    public static synchronized DomainValidatorUtil getInstance() {
        if (domainValidatorUtil == null) {
            domainValidatorUtil = new DomainValidatorUtil();
        }
        return domainValidatorUtil;
    }

    /**
     * The patch domains the patch database settings support (settings as PatchDBHandler gives them: each
     * ENABLE_... key true or false): those needed by every setting, and those whose setting is on.
     */
    public Criteria getPatchDBSettingsCrit(JSONObject patchDBSettingObj) {
        List<String> enabledSettings = new ArrayList<>();
        for (Iterator<String> keys = patchDBSettingObj.keys(); keys.hasNext();) {
            String key = keys.next();
            if (key.startsWith("ENABLE_") && patchDBSettingObj.optBoolean(key)) {
                enabledSettings.add(key);
            }
        }
        Criteria supported = new Criteria(Column.getColumn(TABLE, "PATCH_DB_SETTING"), null, QueryConstants.EQUAL);
        if (!enabledSettings.isEmpty()) {
            supported = supported.or(new Criteria(Column.getColumn(TABLE, "PATCH_DB_SETTING"), enabledSettings.toArray(new String[0]), QueryConstants.IN));
        }
        return new Criteria(Column.getColumn(TABLE, "URL_TYPE"), PATCH_URL_TYPE, QueryConstants.EQUAL).and(supported);
    }

    /** Drops the patch domains that the current patch database settings do not support. */
    public void removePatchDBSettingsNotSuppDomains() {
        try {
            Criteria supported = getPatchDBSettingsCrit(PatchDBHandler.getInstance().getPatchDataBaseSetting());
            Criteria notSupported = new Criteria(Column.getColumn(TABLE, "URL_TYPE"), PATCH_URL_TYPE, QueryConstants.EQUAL).and(supported.negate());
            int removed = DataAccess.delete(notSupported);
            LOGGER.log(Level.INFO, "Removed {0} patch domains the patch database settings do not support", removed);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while removing the patch domains the patch database settings do not support", ex);
        }
    }
}
