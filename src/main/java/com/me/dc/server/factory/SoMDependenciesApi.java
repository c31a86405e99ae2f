/*
 * Declares what the scope of management needs from the rest of the product through one interface.
 * This covers integration mode checks, agent and device counts, OSD devices, licence and approval
 * details, API keys and tokens, and auth properties. Several methods take or return org.json
 * JSONObject, but getUEMDeploymentErrors returns the json-simple JSONObject.
 */
package com.me.dc.server.factory;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.xml.Do2XmlConverterException;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.integration.mdm.mdmactions.ComputerAction;
import com.me.dc.integration.mdm.mdmactions.FeatureParamAction;
import com.me.dc.integration.mdm.mdmactions.InventoryAction;
import com.me.dc.integration.mdm.mdmactions.LicenseAction;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MultivaluedMap;
import org.json.JSONObject;

/**
 * What the scope-of-management code needs from the rest of the product (agents, integrations, OSD,
 * licences, approvals), handed out by SoMApiFactoryProvider.getSoMDependenciesApi().
 */
public interface SoMDependenciesApi {

    boolean isUnifiedAgentWithBuildNo();

    boolean isBundledIntegration();

    boolean isSDPODIntegrationMode();

    void meTrackingForSDPODIntegration(JSONObject details, String action);

    String getECInstanceID();

    boolean isIntegrationMode();

    String changeCustomerScope(Long customerId, int scope);

    boolean isAEIntegrationMode();

    /**
     * The four listener methods each take an action value from the mdmactions package and answer a
     * JSONObject. Every one of them except licenseListener also takes customer details.
     */
    JSONObject getMMCompListener(ComputerAction action, JSONObject customerDetails);

    JSONObject featureParamListener(FeatureParamAction featureParamAction, JSONObject customerDetails);

    Boolean isDeployedMacAddress(String macAddress);

    /**
     * Returns a Boolean object rather than a boolean, as do isDeployedMacAddress,
     * validateCustomerSpace and isClientCertificateAuthenticationEnabled.
     */
    Boolean isOldMSSQL();

    /**
     * Declares plain Exception, so callers must handle any checked failure.
     */
    int getNonUpgradedAgentsCount() throws Exception;

    String getAgentVersionsToDisplay();

    Properties getGeneralAgentROPropsMst();

    JSONObject licenseListener(LicenseAction licenseaction);

    List<String> getOSDDeviceIds(Long[] cusIds, Integer platFormId) throws Exception;

    Map validateMacAddress(List<String> macAddressList, Integer platformId) throws Exception;

    /**
     * Takes the request's query parameters, the customer ids, account and login ids, and a limit
     * and offset for paging, and answers with a raw Map.
     */
    Map getOSDDevices(MultivaluedMap<String, String> queryParameters, Long[] customerIds, Long accountId, Long loginId, int limit, int offset) throws Exception;

    String generateDynamicKey();

    /**
     * Takes a key string of the kind generateDynamicKey returns, the data as a string and a
     * resource count.
     */
    Properties getEncryptedAuthProperties(String dynamicKeyStr, String dataToEnryptStr, int resCount) throws Exception;

    boolean isValidLicenseForRoamingUser();

    boolean isSummaryAppAccountCloud();

    Properties getDSAuthProperties(Long accountId,Long logonId) throws Exception;

    long getServerSetupTime();

    String getAPIKey(Long logonId) throws Exception;

    void generateCustomerAPIKey(Long logonId) throws Exception;

    /**
     * Joins a public and a private key string into one token string.
     */
    String mergeTokens(String publicKey, String privateKey);

    String getTokenFromRequest(String encapikey);

    Boolean validateCustomerSpace();

    Properties getAgentAuthProperties(Long resourceID, Long customerID, String requestCreator, Long branchId) throws Exception;

    JSONObject inventoryActionListener(InventoryAction inventoryAction, JSONObject customerDetails);

    int getUEMCommonDeviceCount();

    /**
     * The platform is an Integer here and in getUEMDCDeviceCount, so null can be passed where a
     * primitive would not allow it.
     */
    int getUEMDCMDMDeviceCount(Integer Platform);

    int getUEMDCOSDDeviceCount();

    int getUEMDCDeviceCount(Integer Platform);

    String getUEMNSFailuresErrors();

    /**
     * This is json-simple's JSONObject, not the org.json one imported at the top of the file.
     */
    org.json.simple.JSONObject getUEMDeploymentErrors();

    int getUEMOSDDeploymentCount();

    int getMDMOnlyAgentCount(Long customerId, Integer platform) throws Exception;

    InputStream getStreamToReadFile(String srcLocation, String name);

    Boolean isClientCertificateAuthenticationEnabled();

    boolean listRO(boolean mdmEnabled);

    /**
     * isSummaryAppAccountCloud and getNameForZaaid are declared both here and on the
     * SoMApprovalApi this returns, so callers can reach them either way.
     */
    SoMApprovalApi getSoMApprovalApi();

    void updateProductUsageDetails(JSONObject productUsageJson);

    void writeInstallProps(Properties propsToWrite);

    void addROCountJoinSelectQuery(SelectQuery selectQuery);

    Properties getStatusProps(int status);

    void sendComputerAlert(Long custId);

    boolean isPowerReportEnabled(Long customerID) throws DCAPIException;

    void updateViewCountSummary();

    void addManagedComputerAdObjectRel(Long managedComputerId, Long adObjectId, Long custId ) throws DataAccessException;

    /**
     * Declares Exception alongside its two named checked exceptions, so the narrower ones add
     * nothing for callers.
     */
    String accessGetAgentRequestBuffer(int commandFileID, Properties commandProps) throws DataAccessException, Do2XmlConverterException, Exception;

    JSONObject getOSDAgentAuthProperties(HttpServletRequest request) throws Exception;

    void associateModernCollectionToResource(List<Long> resourceList, Long collectionID, Long customerID, int operationType) throws Exception;

    boolean isDeclinedInSDP(Long resourceId);

    boolean isMSPBundleNewCriteria(Long customerId) throws Exception;

    /**
     * Takes the managed ids, a response map and an owner id, and answers a Map.
     */
    Map checkCustomerAllotment(List<Long> managedIDs,Map addResponse,Long ownerID) throws Exception;

    boolean isServiceTagDeployedByOSD(String serviceTag);

    void handleUnifiedSDPApproval(List<Long> resourceIDList, int actionId);

    /**
     * Takes a raw List of resource ids and an Integer action id. handleUnifiedSDPApproval takes a
     * List<Long> and a primitive int.
     */
    Map handleSDPApprovalStatus(List resIDs,Integer actionId) throws Exception;

    Map getMismatchComputers(Long customerId, int limit, int offset) throws Exception;

    Map sdpWFAStatusUpdate(Map requestMap);

    List<Hashtable> getPushNotifyUsersList(int moduleId,Long customerID) throws DCAPIException;

    String getNameForZaaid(Long zaaid_prmry);

    /**
     * Takes a customer id and a remote office id and answers a boolean.
     */
    boolean isUserManagingRemoteOffice(Long custId, Long rOfficeID);
}
