/*
 * Declares the services a device control implementation provides. These cover device instance id
 * lookups, ordering of device and printer queries, and custom group creation, update and deletion.
 * They also cover collection storage and meta data generation, office ids, agent requests and
 * refresh settings. Every method here is abstract; callers work through whatever object implements
 * it.
 */
package com.me.dc.server.factory;

import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.som.core.DcMetaDataObject;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.service.ServiceHandlerAPI;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * The meta data, collections and remote office details the device control module works with.
 */
public interface DCMMetaDataApi {

    /**
     * Maps a list of device instance paths to ids within one customer; database failures surface
     * as DataAccessException.
     */
    List<Long> getDeviceInstanceIDs(List<String> deviceInstancePath, Long customerID) throws DataAccessException;

    /**
     * Both order-by helpers take a SelectQuery and return one. Using the returned query is correct
     * whether the argument was changed in place or replaced.
     */
    SelectQuery verifyAndAddNetworkDevicesOrderByClause(SelectQuery selectQuery);

    SelectQuery verifyAndAddNetworkUsbPrintersOrderByClause(SelectQuery selectQuery);

    List getGroupsInList(String domainName, String groupType, Long loginID);

    /**
     * Each custom group call takes the group's details as a map together with a customer id.
     * Create returns nothing; update, delete and createCustomGroupMapObj return maps, and all four
     * fail with DCAPIException.
     */
    void createCustomGroup(Map<String, Object> cgDetailMap, Long customerId) throws DCAPIException;

    /**
     * The Boolean agentVersionReq is an object, so a null value can be passed as well as true or
     * false; the method declares plain Exception.
     */
    boolean sendRequest(Long resourceID, int requestCommand, Properties commandProp, Boolean agentVersionReq) throws Exception;

    SelectQuery getCollectionMetaDataBaseQuery(Long customerID, String domainNBName, int targetType, int applyType, int platFormId, Boolean collnRWType) throws SyMException;

    String getRemoteOfficeName(Long resourceId);

    Map<String, Object> updateCustomGroup(Map cgDetailMap, Long customerId) throws DCAPIException;

    Map deleteCustomGroup(Long cgId, Long customerId, Map cgDetailMap) throws DCAPIException;

    Map<String, Object> createCustomGroupMapObj(Map<String, Object> cgDetailMap, Long customerId) throws DCAPIException;

    /**
     * There are two overloads. One takes a customer, a set of domain names and a flag for the
     * master meta data; the other takes a single DcMetaDataObject.
     */
    void generateMetaData(Long customerID, Set<String> domainSet, boolean genMasterMD) throws SyMException;

    void generateMetaData(DcMetaDataObject metaDataObject) throws SyMException;

    Long getDefaultRemoteOfficeId(Long customerId);

    Long getLocalOfficeID();

    /**
     * The three collection methods take the configuration fields (as a Map or Hashtable) with the
     * acting DCUser, and return a Hashtable or fail with DCAPIException.
     */
    Hashtable persistConfiguration(Long customerID, Map configFieldsMap, DCUser dcuser) throws DCAPIException;

    Hashtable persistModifiedSingleConfig(Long collectionID, Long customerId, Map configFieldsMap, DCUser dcuser) throws DCAPIException;

    Hashtable getCollectionDetails(Long collectionId, Hashtable configFieldsMap, DCUser dcUser) throws DCAPIException;

    /**
     * Takes a numeric request type with its properties and answers with Properties, or fails with
     * SyMException.
     */
    Properties handleRequest(int requestType, Properties props) throws SyMException;

    void updateCollectionMetaDataDuringCGModify(Long collectionId, Long customerId, Properties cgProperties);

    void updateTargetVersion(Long collectionId, Boolean isGenerateXML, Boolean isGenerateCollnXML) throws SyMException;

    DerivedTable getDCMTable();

    HashMap getDCMTableColumn() throws Exception;

    /**
     * Answers, for the login, a map from a string key to a list of credential Properties.
     */
    Map<String, List<Properties>> getDomainTypeCredentialForUser(Long loginID);

    String getFilterName(Long filterID) throws Exception;

    void regenerateAgents(boolean isModifyDSAgentMSIs, Long customerId) throws SyMException;

    int getAppliedRefreshInterval();

    void updateAgentSlotPolicySettings(Hashtable aspsHash) throws Exception;

    DataObject getSmtpDO() throws SyMException;

    ServiceHandlerAPI getDCPServiceHandler();

    Integer getRefreshCycle();

    String getLoginNameFromId(long loginId) throws DCAPIException;
}
