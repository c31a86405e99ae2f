/*
 * Declares the services a data loss prevention implementation provides. These cover collection
 * storage and details, add-on status and counts, domain and office lookups, and archive settings.
 * They also cover user logon tracking, integration parameters, dependent-module registration and
 * product vendor ids. Every method here is abstract.
 */
package com.me.dc.server.factory;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.exception.SyMException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The meta data, collections and remote office details the data loss prevention module works with.
 */
public interface DLPMetaDataApi {

    /**
     * Unlike the persist methods of the BitLocker and device control interfaces, this returns
     * nothing, so a caller gets no Hashtable back after storing a new configuration.
     */
    void persistConfiguration(Long customerID, Map configFieldsMap, DCUser dcuser) throws DCAPIException;

    Hashtable persistModifiedSingleConfig(Long collectionID, Long customerId, Map configFieldsMap, DCUser dcuser) throws DCAPIException;

    Hashtable getCollectionDetails(Long collectionId, Hashtable configFieldsMap, DCUser dcUser) throws DCAPIException;

    void updateCollectionMetaDataDuringCGModify(Long collectionId, Long customerId, Properties cgProperties);

    void updateAddOnStatus(int status, List<String > addons) throws Exception;

    /**
     * Takes an array of custom group member resource ids and answers a map from a string to a
     * Long.
     */
    Map<String, Long> getResourcesDomainList(Long[] cgMemberResourceIds);

    List getRealManagedDomains() throws SyMException;

    SelectQuery getCollectionMetaDataBaseQuery(Long customerID, String domainNBName, int targetType, int applyType, int platFormId, Boolean collnRWType) throws SyMException;

    DataObject getBranchOfficeDO(Criteria criteria) throws DataAccessException;

    Map checkDynamicCGContainsNonVisibleCriteria(List<Long> customGroupIds) throws Exception;

    void enableDCPDriverForUSBConfiguration();

    boolean isUserManagingComputer(Long loginID, Long resourceID);

    void executeTask(Properties props);

    int getTrialComputers();

    boolean updateFreeEditionComputerDetailsForSecurityAddOn(JSONArray deviceIDs) throws Exception;

    int getAddOnInstalledComputersCount();

    int getManagedServersCount();

    String getIntegrationParamsValue();

    void updateIntegrationParameter();

    HashMap getUnknownAppIDsFromCache(Integer platformID, Long customerID);

    /**
     * There are two getArchiveSettings overloads. With only a module id, the map is keyed by Long;
     * with a customer as well, it gives one map of settings.
     */
    HashMap<Long, HashMap<String, Object>> getArchiveSettings(Integer archiveModuleId);

    HashMap<String, Object> getArchiveSettings(Long customerId, Integer archiveModuleId);

    /**
     * Takes a map of the same shape as the one-argument getArchiveSettings returns, while the
     * customer id is a plain Object.
     */
    boolean isArchiveEnabled(HashMap<Long, HashMap<String, Object>> archiveMap, Object customerID);

    void addupdateArchiveSetting(HashMap<String, Object> archiveMap);

    /**
     * Logon tracking is switched per customer through this enable method and the matching disable
     * method.
     */
    void enableUserLogonTracking(Long customerID);

    void disableUserLogonTracking(Long customerID);

    void addOrUpdateMetaDataParam(String paramName, String paramValue) throws SyMException;

    List<HashMap<String,Object>> getDeviceIDFromDB(List<HashMap<String,Object>> whiteListDeviceBeans, Long customerId) throws Exception;

    boolean isArchiveLocationReachable(String archiveLocation);

    /**
     * There are two registration calls, each taking one child module name as a string.
     */
    void registerACPDependentModules(String childDependentModule);

    void registerDCPDependentModules(String childDependentModule);

    /**
     * This and getOrAddProductVendorID share their parameters, return type and declared Exception;
     * they differ only in name.
     */
    String getProductVendorID(Long customerId, Long techId, JSONObject ruleData) throws Exception;

    String getOrAddProductVendorID(Long customerId, Long techId, JSONObject ruleData) throws Exception;
}
