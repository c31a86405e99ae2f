package com.me.smp.dcm.core.dataprovider.dcm;

import java.util.HashMap;

/**
 * The audit archive settings of a module (table ArchiveSetting), as maps with "customerId",
 * "moduleId", "isEnabled", "daysToRetain" and "archiveLocation".
 */
public interface IArchiveDataProvider {

    /** Each customer's archive settings of the module; empty when there are none. */
    HashMap<Long, HashMap<String, Object>> getArchiveSettings(Integer archiveModuleId);

    /** True when the settings map says the archive is enabled; false for null or empty. */
    boolean isArchiveEnabled(HashMap<String, Object> archiveMap);
}
