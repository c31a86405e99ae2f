package com.adventnet.sym.winaccess;

import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.activedir.ADQueueList;
import com.adventnet.sym.server.activedir.ADToDBUpdator;
import com.me.devicemanagement.framework.server.api.ADReportsAPI;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.winaccess.DomainInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Singleton that starts native bulk AD fetches and turns each returned batch into an ADQueueList
 * for ADToDBUpdator.
 */
public class DCADReportsHandler extends ADAccessUtil implements ADReportsAPI {

    private static Logger logger = SyMLogger.getADLogger();
    private static String sourceClass = "DCADReportsHandler";
    private static DCADReportsHandler dcadReportsHandler = null;
    /**
     * Shared by every caller of the singleton. Each getInstance call replaces it, so the batch
     * size passed last applies to all later fetches.
     */
    private static int fetchCount = 500;

    /**
     *
     * @param count Number of objects to fetch per batch
     * @return {@code DCADReportsHandler} This method returns singleton instance of this class.
     */
    public static DCADReportsHandler getInstance(int count) {
        if (dcadReportsHandler == null) {
            dcadReportsHandler = new DCADReportsHandler();
        }
        // Set on every call, not only when the instance is first created.
        fetchCount = count;
        return dcadReportsHandler;
    }

    /**
     * This method induces a native fetching method to fetch the AD objects from a domain. This method also adds the fetched data into the AD objects queue.
     *
     * @param netBIOSName Name of the domain to be fetched
     * @param nResType Type of AD object to be fetched
     * @param strGUID GUID of the OU to be fetched, A null value can be provided here if desired
     * @param nModifiedTime Last modified time for faster delta sync. Set it to 0 for normal fetching
     * @param nSearchAllLevel Search scope level
     * @return int Number of objects added to the queue
     * @throws SyMException
     * @see DCADReportsHandler#getInstance(int)
     */
    public int initiateADFetchAndQueuePopulation(String netBIOSName, int nResType, String strGUID, int nSearchAllLevel, long nModifiedTime) throws SyMException {
        String sourceMethod = "initiateADFetchAndQueuePopulation";
        try {
            SyMLogger.info(logger, sourceClass, sourceMethod, "Function called.");

            DomainInfo domainObj = new DomainInfo(netBIOSName);

            // The result only decides whether a debug line is logged; fetching goes ahead either
            // way.
            if (domainObj.validateDomainInfoObject()) {
                SyMLogger.debug(logger, sourceClass, sourceMethod, "Given domain info object contains required data for AD binding!!");
            }

            List lisAttributes = new ArrayList();
            try {
                lisAttributes = getAttributes(nResType);
            } catch (SyMException ex) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured while getting AD objects Attributes : " + ex, ex);
                throw ex;
            }

            String strFilter = null;
            // Zero means a full fetch. Any other value, negative included, builds the time-based
            // filter.
            if (nModifiedTime == 0) {
                strFilter = getADSearchFilter(nResType);
            } else {
                strFilter = getADSearchFilterWithTime(nResType, nModifiedTime);
            }

            String strLdapPath = null;

            // An OU GUID takes priority over the type-specific path.
            if (strGUID != null) {
                strLdapPath = domainObj.getLdapPathWithGUID(strGUID);
            } else if (nResType == 4 && domainObj.strDomainName != null) {
                // Type 4 is searched under the configuration naming context
                if (domainObj.strDCName != null) {
                    strLdapPath = "LDAP://" + domainObj.strDCName + "/CN=Configuration,DC=";
                } else {
                    strLdapPath = "LDAP://CN=Configuration,DC=";
                }

                strLdapPath = strLdapPath + domainObj.strDomainName.replace(".", ",DC=");
            } else {
                strLdapPath = domainObj.getLdapPath();
            }

            String strBindUserName = domainObj.getBindFormatUserName();

            SyMLogger.debug(logger, sourceClass, sourceMethod, "AD ATRRIBUTES LIST : {0}", new Object[]{lisAttributes});
            SyMLogger.info(logger, sourceClass, sourceMethod, "ADSEARCH FILTER : " + strFilter);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "LDAP PATH : {0}", new Object[]{strLdapPath});
            SyMLogger.debug(logger, sourceClass, sourceMethod, "USERNAME : {0}", new Object[]{strBindUserName});

            SyMLogger.info(logger, sourceClass, sourceMethod, "Calling native function.");

            int count = 0;
            // Only users (2) and groups (1) pass the modified time to the native fetch for delta
            // sync. Other types get 0L even though their filter was built with the time. A
            // negative time also reaches the last branch and sends 0L.
            if (nModifiedTime > 0) {
                if (nResType == 2 || nResType == 1) { //FOR AD USERS AND GROUPS DELTA SYNC
                    count = ApiFactoryProvider.getADAccessAPI().fetchBulkADdata(netBIOSName, domainObj.strDCName, strLdapPath, strBindUserName, domainObj.strPassword, nResType, lisAttributes, strFilter, nSearchAllLevel, nModifiedTime, fetchCount, false, "DM_ADREPORTS_IMPL_CLASS", domainObj.isSSL, domainObj.portNo);
                } else {
                    count = ApiFactoryProvider.getADAccessAPI().fetchBulkADdata(netBIOSName, domainObj.strDCName, strLdapPath, strBindUserName, domainObj.strPassword, nResType, lisAttributes, strFilter, nSearchAllLevel, 0L, fetchCount, false, "DM_ADREPORTS_IMPL_CLASS", domainObj.isSSL, domainObj.portNo);
                }
            } else {
                count = ApiFactoryProvider.getADAccessAPI().fetchBulkADdata(netBIOSName, domainObj.strDCName, strLdapPath, strBindUserName, domainObj.strPassword, nResType, lisAttributes, strFilter, nSearchAllLevel, 0L, fetchCount, false, "DM_ADREPORTS_IMPL_CLASS", domainObj.isSSL, domainObj.portNo);
            }

            SyMLogger.info(logger, sourceClass, sourceMethod, "Returned from native.");
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Resource Type  : " + nResType);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Retrieved AD objects : " + count);
            SyMLogger.info(logger, sourceClass, sourceMethod, "Function ended.");
            return count;
        } catch (Exception ex) {
            throw new SyMException(1001, ex);
        }
    }

    /**
     * This method converts the raw ArrayList object and generates RowJoin list from the raw list. The generated row list is then added to the AD objects queue.
     *
     * @param list The Raw ArrayList object
     * @param netBIOSName Name of the domain of the objects
     * @param nResType Type of AD objects
     * @param nObjectCount total no. of data objects fetched
     * @param nStartIndex Start index of the data objects fetched
     * @param nEndIndex End index of the data objects fetched
     * @param isFirstList "TRUE" if first set of data is received. "FALSE" otherwise
     * @param isLastList "TRUE" if last set of data is received. "FALSE" otherwise
     * @see DCADReportsHandler#initiateADFetchAndQueuePopulation(String, int, String, int, long)
     */
    @Override
    public void convertADDataAndAddToQueue(ArrayList list, String netBIOSName, int nResType, int nObjectCount, int nStartIndex, int nEndIndex, boolean isFirstList, boolean isLastList) {
        // Called once per fetched batch. Errors are logged and rethrown, so a batch that fails to
        // convert or queue is reported to the caller.
        String sourceMethod = "convertADDataAndAddToQueue";
        try {
            SyMLogger.info(logger, sourceClass, sourceMethod, "Function is called.");
            SyMLogger.info(logger, sourceClass, sourceMethod, "Data received from native : \n[NETBIOS NAME : " + netBIOSName + "; TYPE : " + nResType + "; RECEIVED DATA COUNT : " + nObjectCount + "; START INDEX : " + nStartIndex + "; END INDEX : " + nEndIndex + "; FIRST SCAN : " + isFirstList + "; LAST SCAN : " + isLastList + "]");
            SyMLogger.debug(logger, sourceClass, sourceMethod, "List value : {0}", new Object[]{list});

            ADObjectsConvertor obj = new ADObjectsConvertor();

            List tempList = null;

            tempList = obj.convertToListOfRows(netBIOSName, nResType, list); //CONVERT RAW LIST TO ROW JOIN

            // Type 5 batches get a domain info row for this NetBIOS name added to the converted
            // rows.
            if (nResType == 5) {
                tempList = ADAccessProvider.getInstance().addADDomainInfoRow(netBIOSName, tempList);
            }

            SyMLogger.debug(logger, sourceClass, sourceMethod, "Converted AD Objects : {0}", new Object[]{tempList});
            SyMLogger.info(logger, sourceClass, sourceMethod, "Converted AD Objects count : " + tempList.size());

            // The batch metadata travels with the rows. This lets the queue consumer tell the
            // first and last batch apart and see where the batch sits within the total count.
            ADQueueList qListADObjects = new ADQueueList();
            qListADObjects.addAll(tempList);            //tempList = CONVERTED LIST
            qListADObjects.containedResourceType = nResType;
            qListADObjects.totalSize = nObjectCount;
            qListADObjects.startIndex = nStartIndex;
            qListADObjects.endIndex = nEndIndex;
            qListADObjects.isFirstList = isFirstList;
            qListADObjects.isLastList = isLastList;

            SyMLogger.debug(logger, sourceClass, sourceMethod, "Returned from convertor method!!");
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Queue Data : " + qListADObjects);

            ADToDBUpdator.getInstance().addToADObjectsQueue(qListADObjects);

            SyMLogger.info(logger, sourceClass, sourceMethod, "Added received data to Queue");
            SyMLogger.info(logger, sourceClass, sourceMethod, "Leaving the function!!");
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error occured : " + ex, ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * This method converts the raw ArrayList object and generates RowJoin list from the raw list. The generated row list is then added to the AD objects queue.
     *
     * @param list The Raw ArrayList object
     * @param netBIOSName Name of the domain of the objects
     * @param nResType Type of AD objects
     * @param nObjectCount total no. of data objects fetched
     * @param nStartIndex Start index of the data objects fetched
     * @param nEndIndex End index of the data objects fetched
     * @param isFirstList "TRUE" if first set of data is received. "FALSE" otherwise
     * @param isLastList "TRUE" if last set of data is received. "FALSE" otherwise
     * @see DCADReportsHandler#fetchDCUsersAndPopulate(String, String, String, int, long)
     */
    @Override
    public void convertDCUserDDataAndAddToQueue(ArrayList list, String netBIOSName, int nResType, int nObjectCount, int nStartIndex, int nEndIndex, boolean isFirstList, boolean isLastList) {
        // Same flow as convertADDataAndAddToQueue, but it uses the DC user conversion and never
        // adds the domain info row. Failures are likewise logged and rethrown.
        String sourceMethod = "convertDCUserDDataAndAddToQueue";
        try {
            SyMLogger.info(logger, sourceClass, sourceMethod, "Function is called.");
            SyMLogger.info(logger, sourceClass, sourceMethod, "Data received from native : \n[NETBIOS NAME : " + netBIOSName + "; TYPE : " + nResType + "; RECEIVED DATA COUNT : " + nObjectCount + "; START INDEX : " + nStartIndex + "; END INDEX : " + nEndIndex + "; FIRST SCAN : " + isFirstList + "; LAST SCAN : " + isLastList + "]");
            SyMLogger.debug(logger, sourceClass, sourceMethod, "List value : {0}", new Object[]{list});

            ADObjectsConvertor obj = new ADObjectsConvertor();

            List tempList = null;

            tempList = obj.convertDCUserData(netBIOSName, list); //CONVERT RAW LIST TO ROW JOIN

            SyMLogger.debug(logger, sourceClass, sourceMethod, "Converted AD Objects : {0}", new Object[]{tempList});
            SyMLogger.info(logger, sourceClass, sourceMethod, "Converted AD Objects count : " + tempList.size());

            ADQueueList qListADObjects = new ADQueueList();
            qListADObjects.addAll(tempList);            //tempList = CONVERTED LIST
            qListADObjects.containedResourceType = nResType;
            qListADObjects.totalSize = nObjectCount;
            qListADObjects.startIndex = nStartIndex;
            qListADObjects.endIndex = nEndIndex;
            qListADObjects.isFirstList = isFirstList;
            qListADObjects.isLastList = isLastList;

            SyMLogger.debug(logger, sourceClass, sourceMethod, "Returned from convertor method!!");
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Queue Data : " + qListADObjects);

            ADToDBUpdator.getInstance().addToADObjectsQueue(qListADObjects);

            SyMLogger.info(logger, sourceClass, sourceMethod, "Added received data to Queue");
            SyMLogger.info(logger, sourceClass, sourceMethod, "Leaving the function!!");
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error occured : " + ex, ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Fetches user objects (type 2) from the named domain controller, binding with the credentials
     * held in the domain's DomainInfo. Every failure is wrapped as SyMException 1001.
     */
    public int fetchDCUsersAndPopulate(String netBIOSName, String strDCName, String strGUID, int nSearchAllLevel, long nModifiedTime) throws SyMException {
        String sourceMethod = "fetchDCUsersAndPopulate";
        try {
            SyMLogger.info(logger, sourceClass, sourceMethod, "Function called.");
            int count;
            SyMLogger.info(logger, sourceClass, sourceMethod, "DC Name : " + netBIOSName + "." + strDCName);
            DomainInfo domainObj = new DomainInfo(netBIOSName);

            if (domainObj.validateDomainInfoObject()) {
                SyMLogger.debug(logger, sourceClass, sourceMethod, "Given domain info object contains required data for AD binding!!");
            }

            List lisAttributes = new ArrayList();
            try {
                lisAttributes = getADDCUserAttributes();
                // memberOf is always requested on top of the configured attributes. The returned
                // list must accept additions; if it does not, the error reaches the caller as
                // SyMException 1001.
                lisAttributes.add("memberOf");
            } catch (SyMException ex) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured while getting AD objects Attributes : " + ex, ex);
                throw ex;
            }

            String strFilter = null;
            if (nModifiedTime == 0) {
                strFilter = getADSearchFilter(2);
            } else {
                strFilter = getADSearchFilterWithTime(2, nModifiedTime);
            }

            String strLdapPath = "LDAP://" + strDCName;

            if (strGUID != null) {
                strLdapPath = strLdapPath + "/<GUID=" + strGUID + ">";
            }

            String strBindUserName = domainObj.getBindFormatUserName();

            SyMLogger.debug(logger, sourceClass, sourceMethod, "AD ATRRIBUTES LIST : {0}", new Object[]{lisAttributes});
            SyMLogger.info(logger, sourceClass, sourceMethod, "ADSEARCH FILTER : " + strFilter);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "LDAP PATH : {0}", new Object[]{strLdapPath});
            SyMLogger.debug(logger, sourceClass, sourceMethod, "USERNAME : {0}", new Object[]{strBindUserName});
            SyMLogger.debug(logger, sourceClass, sourceMethod, "DOMAIN CONTROLLER : {0}", new Object[]{strDCName});

            SyMLogger.info(logger, sourceClass, sourceMethod, "Calling native function.");

            // Unlike the other fetch, the modified time is passed through as given, including zero
            // or a negative value, and the boolean argument is true.
            count = ApiFactoryProvider.getADAccessAPI().fetchBulkADdata(netBIOSName, domainObj.strDCName, strLdapPath, strBindUserName, domainObj.strPassword, 2, lisAttributes, strFilter, nSearchAllLevel, nModifiedTime, fetchCount, true, "DM_ADREPORTS_IMPL_CLASS", domainObj.isSSL, domainObj.portNo);

            SyMLogger.info(logger, sourceClass, sourceMethod, "Returned from native.");
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Total no. of AD DC User objects : " + count);
            SyMLogger.info(logger, sourceClass, sourceMethod, "Function ended.");
            return count;
        } catch (Exception ex) {
            throw new SyMException(1001, ex);
        }
    }
}
