package com.me.ems.onpremise.server.api;

import java.util.HashMap;
import java.util.Map;

/**
 * API template for NAT settings related operations on
 * various products.
 */
public interface NATSettingsAPI {

    HashMap getNATPortDetails(HashMap hashMap);

    /**
     * Implementations may throw, and the map keys they read and return are product-defined.
     */
    HashMap checkPortAvailability(Map map) throws Exception;
}
