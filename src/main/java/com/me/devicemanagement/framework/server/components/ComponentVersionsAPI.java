/*
 * Declares what each upgradable component supplies: its current details and its latest available
 * details, both as string maps, and an upgrade step that takes given details and returns the
 * outcome.
 */
package com.me.devicemanagement.framework.server.components;

import java.util.HashMap;
import java.util.logging.Logger;

public interface ComponentVersionsAPI {
    /**
     * Interface fields are implicitly static and final, so every implementer shares this one
     * logger.
     */
    Logger logger = Logger.getLogger("ComponentLogger");

    public static final String COMPONENT_NAME = "COMPONENT_NAME";
    public static final String COMPONENT_VERSION = "componentVersion";
    public static final String COMPONENT_CHECKSUM = "componentChecksum";
    public static final String COMPONENT_CHECKSUM_MD5 = "componentChecksumMD5";
    public static final String COMPONENT_CHECKSUM_SHA256 = "componentChecksumSHA256";
    public static final String COMPONENT_CDN_URL = "componentCdnUrl";
    public static final String COMPONENT_APP_VERSION = "componentAppVersion";
    public Boolean upgrade(HashMap<String, String> customerDetails);

    public HashMap<String, String> getCustomerComponentDetails();

    public HashMap<String, String> getLatestComponentDetails();


}
