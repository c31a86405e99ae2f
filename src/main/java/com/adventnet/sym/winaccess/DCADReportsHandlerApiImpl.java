/*
 * Implements the handler API by forwarding both fetches to the shared DCADReportsHandler instance.
 * Each call passes 500 to getInstance, which stores it as the handler's per-batch fetch count, so
 * a different count set elsewhere is replaced before each fetch.
 */
package com.adventnet.sym.winaccess;

import com.me.dc.server.factory.DCADReportsHandlerApi;
import com.me.devicemanagement.framework.server.exception.SyMException;

public class DCADReportsHandlerApiImpl implements DCADReportsHandlerApi {

	public int initiateADFetchAndQueuePopulation(String netBIOSName, int nResType, String strGUID, int nSearchAllLevel, long nModifiedTime) throws SyMException {
        return DCADReportsHandler.getInstance(500).initiateADFetchAndQueuePopulation(netBIOSName, nResType, strGUID, nSearchAllLevel, nModifiedTime);
	}

	public int fetchDCUsersAndPopulate(String netBIOSName, String strDCName, String strGUID, int nSearchAllLevel, long nModifiedTime) throws SyMException {
        return DCADReportsHandler.getInstance(500).fetchDCUsersAndPopulate(netBIOSName, strDCName, strGUID, nSearchAllLevel, nModifiedTime);
	}
}
