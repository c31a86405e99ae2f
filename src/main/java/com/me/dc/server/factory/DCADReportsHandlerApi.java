/*
 * Declares two Active Directory fetches. The first is chosen by resource type, the second reads
 * users from a named domain controller. Both take a domain NetBIOS name, a GUID, a search-level
 * int and a modified time, return an int, and fail with SyMException.
 */
package com.me.dc.server.factory;

import com.me.devicemanagement.framework.server.exception.SyMException;

/**
 * Active Directory reports.
 */
public interface DCADReportsHandlerApi {

    int initiateADFetchAndQueuePopulation(String netBIOSName, int nResType, String strGUID, int nSearchAllLevel, long nModifiedTime) throws SyMException;

    int fetchDCUsersAndPopulate(String netBIOSName, String strDCName, String strGUID, int nSearchAllLevel, long nModifiedTime) throws SyMException;
}
