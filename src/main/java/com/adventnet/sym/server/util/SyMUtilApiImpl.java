/*
 * Serves SyMUtil's server-info update through the SyMUtilApi interface, passing each call straight
 * on.
 */
package com.adventnet.sym.server.util;

import com.me.dc.server.factory.SyMUtilApi;

import java.util.Properties;

public class SyMUtilApiImpl implements SyMUtilApi {

    @Override
    public void addOrUpdateDCServerInfo(Properties props) {
        SyMUtil.addOrUpdateDCServerInfo(props);
    }
}
