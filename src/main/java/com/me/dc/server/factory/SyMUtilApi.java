package com.me.dc.server.factory;

import java.util.Properties;

/**
 * General server helpers of the scope of management.
 */
public interface SyMUtilApi {

    void addOrUpdateDCServerInfo(Properties props);
}
