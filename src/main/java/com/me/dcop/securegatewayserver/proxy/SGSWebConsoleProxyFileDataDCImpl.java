/*
 * Produces the SGS web console proxy file text from a fixed chain of four proxy-data objects. Each
 * object receives the previous one in its constructor, and only the outermost object is asked for
 * its data. No dynamic modules are loaded here.
 */
package com.me.dcop.securegatewayserver.proxy;

import com.me.dcop.securegatewayserver.proxy.dynamicmodules.SGSProxyFileExternalAPIData;
import com.me.dcop.securegatewayserver.proxy.dynamicmodules.SGSProxyFileMobileAppsData;
import com.me.dcop.securegatewayserver.proxy.dynamicmodules.SGSProxyFileMobileAppsExternalAPIsData;
import com.me.dcop.securegatewayserver.proxy.dynamicmodules.SGSProxyFileWebConsoleData;
import com.me.ems.onpremise.security.securegatewayserver.proxy.SGSProxyFileDataDefaultImpl;

public class SGSWebConsoleProxyFileDataDCImpl extends SGSProxyFileDataDefaultImpl {
    @Override
    public String getProxyFileData() {
    	// Nesting runs from the web console base through mobile apps and external APIs to the
    	// combined mobile-apps external-APIs object, whose output is returned as a String.
    	SGSProxyFileWebConsoleData sgsProxyFileWebConsoleData = new SGSProxyFileWebConsoleData();
        SGSProxyFileMobileAppsData sgsProxyFileMobileAppsData = new SGSProxyFileMobileAppsData(sgsProxyFileWebConsoleData);
        SGSProxyFileExternalAPIData sgsProxyFileExternalAPIData = new SGSProxyFileExternalAPIData(sgsProxyFileMobileAppsData);
        SGSProxyFileMobileAppsExternalAPIsData sgsProxyFileMobileAppsExternalAPIsData = new SGSProxyFileMobileAppsExternalAPIsData(sgsProxyFileExternalAPIData);
        return (sgsProxyFileMobileAppsExternalAPIsData.getProxyFileData().toString());
    }
}
