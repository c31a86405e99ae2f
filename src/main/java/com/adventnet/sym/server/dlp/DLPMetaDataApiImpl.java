/*
 * Implements DLPMetaDataApi as a thin pass-through to configuration, custom-group, branch-office,
 * security add-on, archive, app-control and user-logon code. Most methods either call a static or
 * singleton helper, or build a new helper object for each call, and then return the helper's
 * result unchanged, so the class keeps no state of its own and its methods can be called in any
 * order. A few methods add small steps: isArchiveEnabled first picks one customer's entry out of a
 * map, the integration methods fix the parameter name, and the two product-vendor methods parse a
 * JSON result to pull out one field.
 */
package com.adventnet.sym.server.dlp;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.admin.CustomGroupUtil;
import com.adventnet.sym.server.admin.SoMHandler;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.config.ConfigRequestHandler;
import com.adventnet.sym.server.config.TargetBasedConfigHandler;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.userlogon.UserLogonUtil;
import com.adventnet.sym.server.util.BranchOfficeUtil;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.service.ConfigDeployService;
import com.me.dc.configuration.api.v1.service.ConfigService;
import com.me.dc.customgroup.core.SoMDynamicCustomGroupUtil;
import com.me.dc.server.addons.SecurityAddOnFreeEditionHandler;
import com.me.dc.server.addons.SecurityAddonHandler;
import com.me.dc.server.addons.utils.SecurityAddonHandlerUtil;
import com.me.dc.server.factory.DLPMetaDataApi;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.smp.applicationcontrol.api.v1.service.AppRepoPopulationService;
import com.me.smp.applicationcontrol.core.integration.AppCtrlAddonHandler;
import com.me.smp.applicationcontrol.core.util.AppCtrlParamUtil;
import com.me.smp.common.task.SmpNSDeployerTask;
import com.me.smp.dcm.api.v1.service.ArchiveFileService;
import com.me.smp.dcm.core.addon.DCMAddonHandler;
import com.me.smp.dcm.core.dataprovider.dcm.ArchiveDataProvider;
import com.me.smp.dcm.core.dataprovider.dcm.IArchiveDataProvider;
import com.me.smp.dcm.core.dataprovider.dcm.WhiteListDataProvider;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class DLPMetaDataApiImpl implements DLPMetaDataApi {

    /**
     * A new ConfigDeployService is made for every call, and its DCAPIException reaches the caller
     * as is.
     */
    @Override
    public void persistConfiguration(final Long customerID, final Map configFieldsMap, final DCUser dcuser) throws DCAPIException {
        final ConfigDeployService deployService = new ConfigDeployService();
        deployService.persistConfiguration(customerID, configFieldsMap, dcuser);
    }
    
    /**
     * Returns the Hashtable that ConfigDeployService produces for collectionID, with no further
     * processing.
     */
    @Override
    public Hashtable persistModifiedSingleConfig(final Long collectionID, final Long customerId, final Map configFieldsMap, final DCUser dcuser) throws DCAPIException {
        final ConfigDeployService deployService = new ConfigDeployService();
        return deployService.persistModifiedSingleConfig(collectionID, customerId, configFieldsMap, dcuser);
    }

    /**
     * Like the persist methods, it builds a ConfigService for each call and returns that service's
     * collection details unchanged.
     */
    @Override
    public Hashtable getCollectionDetails(final Long collectionId, final Hashtable configFieldsMap, final DCUser dcUser) throws DCAPIException {
        final ConfigService cfgService = new ConfigService();
        return cfgService.getCollectionDetails(collectionId, configFieldsMap, dcUser);
    }

    /**
     * This method and updateTargetVersion both use the TargetBasedConfigHandler singleton rather
     * than a new object.
     */
    @Override
    public void updateCollectionMetaDataDuringCGModify(final Long collectionId, final Long customerId, final Properties cgProperties) {
        TargetBasedConfigHandler.getInstance().updateCollectionMetaDataDuringCGModify(collectionId, customerId, cgProperties);
    }

    public void updateTargetVersion(final Long collectionId, final Boolean isGenerateXML, final Boolean isGenerateCollnXML) throws SyMException {
        TargetBasedConfigHandler.getInstance().updateTargetVersion(collectionId, isGenerateXML, isGenerateCollnXML);
    }

    /**
     * requestType and props go unchanged to a new ConfigRequestHandler, and any SyMException it
     * raises propagates to the caller.
     */
    public void handleRequest(final int requestType, final Properties props) throws SyMException {
        ConfigRequestHandler crh = new ConfigRequestHandler();
        crh.handleRequest(requestType, props);
    }
    
    /**
     * status and the add-on name list are forwarded to a new SecurityAddonHandlerUtil, and any
     * Exception it throws passes through.
     */
    @Override
    public void updateAddOnStatus(final int status, final List<String > addons) throws Exception{
        final SecurityAddonHandlerUtil securityAddonHandlerUtil = new SecurityAddonHandlerUtil();
        securityAddonHandlerUtil.updateAddOnStatus(status, addons);
    }

    /**
     * A static lookup on CustomGroupUtil; the array of member resource IDs is passed as given.
     */
    @Override
    public Map<String, Long> getResourcesDomainList(final Long[] cgMemberResourceIds) {
        return CustomGroupUtil.getResourcesDomainList(cgMemberResourceIds);
    }
    
    @Override
    public List getRealManagedDomains() throws SyMException{
        return SoMHandler.getInstance().getRealManagedDomains();
    }
    
    /**
     * All six filter arguments go to DCMetaDataUtil in the same order, and its SelectQuery is
     * returned.
     */
    @Override
    public SelectQuery getCollectionMetaDataBaseQuery(final Long customerID, final String domainNBName, final int targetType, final int applyType, final int platFormId, final Boolean collnRWType) throws SyMException{
        return DCMetaDataUtil.getInstance().getCollectionMetaDataBaseQuery(customerID, domainNBName, targetType, applyType, platFormId, collnRWType);
    }
    
    @Override
    public DataObject getBranchOfficeDO(final Criteria criteria) throws DataAccessException {
        return BranchOfficeUtil.getBranchOfficeDO(criteria);
    }
    
    @Override
    public Map checkDynamicCGContainsNonVisibleCriteria(List<Long> customGroupIds) throws Exception {
        return SoMDynamicCustomGroupUtil.checkDynamicCGContainsNonVisibleCriteria(customGroupIds);
    }

    /**
     * Each call uses a new DCMAddonHandler, so nothing is kept here between calls.
     */
    @Override
    public void enableDCPDriverForUSBConfiguration() {
        final DCMAddonHandler dcmAddonHandler = new DCMAddonHandler();
        dcmAddonHandler.enableDCPDriverForUSBConfiguration();
    }

    @Override
    public boolean isUserManagingComputer(Long loginID, final Long resourceID) {
        return DCCoreUserHandler.isUserManagingComputer(loginID, resourceID);
    }
    
    /**
     * Runs SmpNSDeployerTask in the calling thread, so this method returns only when that task's
     * executeTask returns.
     */
    @Override
    public void executeTask(final Properties props) {
        final SmpNSDeployerTask nsDeployerTask = new SmpNSDeployerTask();
        nsDeployerTask.executeTask(props);
    }

    /**
     * Free Edition Management code.
     */
    
    @Override
    public int getTrialComputers() {
        // This trial count and the free-edition update below each build their own
        // SecurityAddOnFreeEditionHandler.
        final SecurityAddOnFreeEditionHandler securityAddOnFreeEditionHandler = new SecurityAddOnFreeEditionHandler();
        return securityAddOnFreeEditionHandler.getTrialComputers();
    }
    
    @Override
    public boolean updateFreeEditionComputerDetailsForSecurityAddOn(final JSONArray deviceIDs) throws Exception {
        // deviceIDs is passed on as the raw JSONArray, and the handler's boolean comes back
        // unchanged.
        final SecurityAddOnFreeEditionHandler securityAddOnFreeEditionHandler = new SecurityAddOnFreeEditionHandler();
        return securityAddOnFreeEditionHandler.updateFreeEditionComputerDetailsForSecurityAddOn(deviceIDs);    
    }
    
    @Override
    public int getAddOnInstalledComputersCount() {
        // The installed-computer count and the managed-server count each come from a separate new
        // SecurityAddonHandler.
        final SecurityAddonHandler securityAddonHandler = new SecurityAddonHandler();
        return securityAddonHandler.getAddOnInstalledComputersCount();
    }

    @Override
    public int getManagedServersCount() {
        final SecurityAddonHandler securityAddonHandler = new SecurityAddonHandler();
        return securityAddonHandler.getManagedServersCount();
    }
    
    /**
     * Reads the INTEGRATION_DISABLED parameter, which is the same name that
     * updateIntegrationParameter writes to.
     */
    @Override
    public String getIntegrationParamsValue(){
        return SolutionUtil.getInstance().getIntegrationParamsValue("INTEGRATION_DISABLED");
    }
    
    /**
     * It takes no arguments and always stores the string "true" under INTEGRATION_DISABLED.
     */
    @Override
     public void updateIntegrationParameter(){
        SolutionUtil.getInstance().updateIntegrationParameter("INTEGRATION_DISABLED", "true");
    }

    /**
     * platformID and customerID go to a new AppCtrlParamUtil, and its cache lookup gives the
     * returned map.
     */
    @Override
    public HashMap getUnknownAppIDsFromCache(Integer platformID, Long customerID) {
        AppCtrlParamUtil appCtrlParamUtil = new AppCtrlParamUtil();
        return appCtrlParamUtil.getUnknownAppIDsFromCache(platformID, customerID);
    }
    /**
     * Module-wide overload: returns the Long-keyed map of settings maps produced by
     * ArchiveDataProvider, used here through its IArchiveDataProvider interface.
     */
    @Override
    public HashMap<Long, HashMap<String, Object>> getArchiveSettings(Integer archiveModuleId){
        IArchiveDataProvider archiveDataProvider = new ArchiveDataProvider();
        return archiveDataProvider.getArchiveSettings(archiveModuleId);
    }
    /**
     * Per-customer overload: returns a single settings map for customerId and archiveModuleId.
     */
    @Override
    public HashMap<String, Object> getArchiveSettings(Long customerId, Integer archiveModuleId){
        ArchiveDataProvider archiveDataProvider = new ArchiveDataProvider();
        return archiveDataProvider.getArchiveSettings(customerId, archiveModuleId);
    }
    /**
     * The entry is picked with HashMap.get, which compares keys with equals, so customerID must be
     * a Long to match the Long keys. For example, an Integer 5 finds nothing even when the key 5L
     * exists, and null is then passed on. A null archiveMap throws NullPointerException.
     */
    @Override
    public boolean isArchiveEnabled(HashMap<Long, HashMap<String, Object>> archiveMap, Object customerID){
        IArchiveDataProvider archiveDataProvider = new ArchiveDataProvider();
        return archiveDataProvider.isArchiveEnabled(archiveMap.get(customerID));
    }

    @Override
    public void addupdateArchiveSetting(HashMap<String, Object> archiveMap) {
        ArchiveDataProvider archiveDataProvider = new ArchiveDataProvider();
        archiveDataProvider.addupdateArchiveSetting(archiveMap);
    }
    
    /**
     * Enabling and disabling both go through the UserLogonUtil singleton and take only the
     * customer ID.
     */
    @Override
    public void enableUserLogonTracking(Long customerID){
        UserLogonUtil.getInstance().enableUserLogonTracking(customerID);
    }
    @Override
    public void disableUserLogonTracking(Long customerID){
        UserLogonUtil.getInstance().disableUserLogonTracking(customerID);
    }

    /**
     * The name and value are forwarded to DCMetaDataUtil, and a SyMException from it reaches the
     * caller.
     */
    @Override
    public void addOrUpdateMetaDataParam(String paramName, String paramValue) throws SyMException {
        DCMetaDataUtil.getInstance().addOrUpdateMetaDataParam(paramName, paramValue);
    }

    /**
     * The list of device maps and customerId go to a new WhiteListDataProvider, and its list is
     * returned.
     */
    @Override
    public List<HashMap<String,Object>> getDeviceIDFromDB(List<HashMap<String,Object>> whiteListDeviceBeans, Long customerId) throws Exception
    {
        WhiteListDataProvider whiteListDataProvider = new WhiteListDataProvider();
        return whiteListDataProvider.getDeviceIDFromDB(whiteListDeviceBeans, customerId);
    }

    @Override
    public boolean isArchiveLocationReachable(String archiveLocation) {
        return new ArchiveFileService().isArchiveLocationReachable(archiveLocation);
    }

    /**
     * The same module name string can be registered with the app-control handler here or with the
     * DCM handler below, and each call uses a new handler object.
     */
    @Override
    public void registerACPDependentModules(String childDependentModule) {
        new AppCtrlAddonHandler().registerChildDependentModules(childDependentModule);
    }

    @Override
    public void registerDCPDependentModules(String childDependentModule) {
        new DCMAddonHandler().registerChildDependentModules(childDependentModule);
    }

    /**
     * Calls addOrUpdateRuleData, wraps getRuleDetails() in a JSONObject and returns the
     * productVendorID field as a string, so a numeric value 42 comes back as "42". If the field is
     * absent, JSONObject.get throws JSONException.
     */
    @Override
    public String getProductVendorID(Long customerId, Long techId, JSONObject ruleData) throws Exception {
        return (new JSONObject(new AppRepoPopulationService().addOrUpdateRuleData(customerId, techId, ruleData).getRuleDetails())).get("productVendorID").toString();
    }

    /**
     * Parses the result the same way as getProductVendorID, but the rule details come from
     * getOrAddRuleData.
     */
    @Override
    public String getOrAddProductVendorID(Long customerId, Long techId, JSONObject ruleData) throws Exception {
        return (new JSONObject(new AppRepoPopulationService().getOrAddRuleData(customerId, techId, ruleData).getRuleDetails())).get("productVendorID").toString();
    }

}
