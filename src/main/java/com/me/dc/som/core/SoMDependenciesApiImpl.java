/*
 * Implements SoMDependenciesApi by handing each call to another component: the SolutionUtil
 * singleton, the area APIs that DCApiFactoryProvider returns (modern management, auth token, util
 * access, report, SoM approval, OSD), and static or newly built helpers such as SDPSoMUtil,
 * StatusUtil, ADTreeHandler and PushNotificationUtil. The class has no fields, so it shares no
 * state between calls, and it looks up delegates on every call instead of caching them.
 * getOSDAgentAuthProperties has logic of its own: it reads request parameters, registers an OSD
 * resource through the OSD API, then asks the auth-token API for agent auth properties and merges
 * the result into one JSON object.
 */
package com.me.dc.som.core;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.xml.Do2XmlConverterException;
import com.adventnet.sym.server.activedir.ADDataUpdator;
import com.adventnet.sym.server.admin.SDPSoMUtil;
import com.adventnet.sym.server.agent.request.AgentRequestBufferConstructor;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.ldap.ADTreeHandler;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.status.StatusUtil;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.integration.mdm.ModernConfigurationHandler;
import com.me.dc.integration.mdm.mdmactions.ComputerAction;
import com.me.dc.integration.mdm.mdmactions.FeatureParamAction;
import com.me.dc.integration.mdm.mdmactions.InventoryAction;
import com.me.dc.integration.mdm.mdmactions.LicenseAction;
import com.me.dc.msp.core.CustomerAlertUtil;
import com.me.dc.pushnotification.core.PushNotificationUtil;
import com.me.dc.reports.core.PowerHistoryHandler;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.server.factory.SoMApprovalApi;
import com.me.dc.server.factory.SoMDependenciesApi;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.osd.server.license.OSDLicenseUtil;

import java.io.InputStream;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MultivaluedMap;

import org.json.JSONObject;

public class SoMDependenciesApiImpl implements SoMDependenciesApi{

	@Override
	public boolean isUnifiedAgentWithBuildNo() {
		 // This and the SolutionUtil-backed methods below fetch the singleton on each call and
		 // return its answer unchanged.
		 return SolutionUtil.getInstance().isUnifiedAgentWithBuildNo();
	}
	@Override
	public boolean isBundledIntegration() {
		return SolutionUtil.getInstance().isBundledIntegration();
	}
	@Override
	public boolean isSDPODIntegrationMode() {
		return SolutionUtil.getInstance().isSDPODIntegrationMode();
	}
	@Override
	public void meTrackingForSDPODIntegration(JSONObject details, String action) {
		// Returns nothing; any effect of tracking the details under the given action happens
		// inside SolutionUtil.
		SolutionUtil.getInstance().meTrackingForSDPODIntegration(details, action);
	}
	@Override
	public String getECInstanceID() {
		 return SolutionUtil.getInstance().getECInstanceID();
	}
	@Override
	public boolean isIntegrationMode() {
		return SolutionUtil.getInstance().isIntegrationMode();
	}
	@Override
	public String changeCustomerScope(Long customerId, int scope) {
		return SolutionUtil.getInstance().changeCustomerScope(customerId, scope);
	}
	@Override
	public boolean isAEIntegrationMode() {
		return SolutionUtil.getInstance().isAEIntegrationMode();
	}
	@Override
	public JSONObject getMMCompListener(ComputerAction action, JSONObject customerDetails) {
		// Forwards to computerListener on the modern-management API; the method name differs from
		// the delegate's, but the arguments and result pass through as they are.
		return DCApiFactoryProvider.getDCModernMgmtAPI().computerListener(action, customerDetails);
	}
	
	@Override
	public JSONObject featureParamListener(FeatureParamAction featureParamAction, JSONObject customerDetails) {
		return DCApiFactoryProvider.getDCModernMgmtAPI().featureParamListener(featureParamAction,customerDetails);
	}
	public int getUnifiedMCAndImgDeploymentCount(String criteria, Integer platform, Boolean included) throws SyMException{
		// Passes criteria, platform and the included flag through unchanged; a SyMException from
		// the utility API reaches the caller untouched.
		return DCApiFactoryProvider.getModernManagementUtilAPI().getUnifiedMCAndImgDeploymentCount(criteria, platform, included);
	}
	@Override
	public Boolean isDeployedMacAddress(String macAddress) {
		return DCApiFactoryProvider.getModernManagementUtilAPI().isDeployedMacAddress(macAddress);
	}
	@Override
	public Boolean isOldMSSQL(){
		 return DCApiFactoryProvider.getReportAPI().isOldMSSQL();
	}
	public String getServerHashTimeValue() {
		return DCApiFactoryProvider.getDCUtilAccessAPI().getServerHashTimeValue();
	}
	public int getNioWebServerPort(){
		return DCApiFactoryProvider.getDCUtilAccessAPI().getNioWebServerPort();
	}
	@Override
	public int getNonUpgradedAgentsCount() throws Exception
	{
		return DCApiFactoryProvider.getDCUtilAccessAPI().getNonUpgradedAgentsCount();
	}
	@Override
	public String getAgentVersionsToDisplay()
	{
		return DCApiFactoryProvider.getDCUtilAccessAPI().getAgentVersionsToDisplay();
	}
	@Override
	  public Properties getGeneralAgentROPropsMst() {
	      return DCApiFactoryProvider.getDCUtilAccessAPI().getGeneralAgentROPropsMst();
	   }
	@Override
	public JSONObject licenseListener(LicenseAction licenseaction) {
		 // Unlike the computer, feature-param and inventory listeners, this one sends no customer
		 // details, only the action.
		 return DCApiFactoryProvider.getDCModernMgmtAPI().licenseListener(licenseaction);
	}
	@Override
	public List<String> getOSDDeviceIds(Long[] cusIds, Integer platFormId)throws Exception{
		return DCApiFactoryProvider.getModernManagementUtilAPI().getOSDDeviceIds(cusIds,platFormId);
	}
	@Override
	public Map validateMacAddress(List<String> macAddressList, Integer platformId) throws Exception{
		 return DCApiFactoryProvider.getModernManagementUtilAPI().validateMacAddress(macAddressList, platformId);
	}
	@Override
	public Map getOSDDevices(MultivaluedMap<String, String> queryParameters, Long[] customerIds, Long accountId, Long loginId, int limit, int offset) throws Exception{
		return DCApiFactoryProvider.getModernManagementUtilAPI().getOSDDevices(queryParameters,customerIds,accountId,loginId,limit,offset);
	}
	@Override
	public String generateDynamicKey() {
		 return DCApiFactoryProvider.getAuthTokenAPI().generateDynamicKey();
	}
	@Override
	public Properties getEncryptedAuthProperties(String dynamicKeyStr, String dataToEnryptStr, int resCount) throws Exception {
		// Passes the dynamic key, the plaintext and resCount through as given; any exception from
		// the auth-token API propagates.
		return DCApiFactoryProvider.getAuthTokenAPI().getEncryptedAuthProperties(dynamicKeyStr,dataToEnryptStr, resCount);
	}
	@Override
	public boolean isValidLicenseForRoamingUser() {
		return DCApiFactoryProvider.getAuthTokenAPI().isValidLicenseForRoamingUser();
	}
	@Override
	public boolean isSummaryAppAccountCloud() {
		 // Goes to the SoM approval API rather than the auth-token API used by the surrounding
		 // methods.
		 return DCApiFactoryProvider.getSoMApprovalApi().isSummaryAppAccountCloud();
	}
	@Override
	public Properties getDSAuthProperties(Long accountId,Long logonId) throws Exception {
		  return DCApiFactoryProvider.getAuthTokenAPI().getDSAuthProperties(accountId, logonId);
	}
	@Override
	public long getServerSetupTime() {
		 return DCApiFactoryProvider.getDCUtilAccessAPI().getServerSetupTime();
	}
	@Override
	public String getAPIKey(final Long logonId) throws Exception {
		return DCApiFactoryProvider.getAuthTokenAPI().getAPIKey(logonId);
	}
	@Override
	public void generateCustomerAPIKey(final Long logonId) throws Exception {
		 // Returns nothing, so the generated key is only available through whatever the auth-token
		 // API stores; getAPIKey reads by the same logonId.
		 DCApiFactoryProvider.getAuthTokenAPI().generateCustomerAPIKey(logonId);
	}
	@Override
	public String mergeTokens(final String publicKey, final String privateKey) {
		 return DCApiFactoryProvider.getAuthTokenAPI().mergeTokens(publicKey, privateKey);
	}
	@Override
	public String getTokenFromRequest(final String encapikey) {
		 return DCApiFactoryProvider.getAuthTokenAPI().getTokenFromRequest(encapikey);
	}
	@Override
	public Boolean validateCustomerSpace() {
		 return DCApiFactoryProvider.getAuthTokenAPI().validateCustomerSpace();
	}
	
	@Override
	public Properties getAgentAuthProperties(final Long resourceID, final Long customerID, final String requestCreator, final Long branchId) throws Exception{
		return DCApiFactoryProvider.getAuthTokenAPI().getAgentAuthProperties(resourceID,customerID,requestCreator,branchId);
	}
	@Override
	public JSONObject inventoryActionListener(InventoryAction inventoryAction, JSONObject customerDetails) {
		return DCApiFactoryProvider.getDCModernMgmtAPI().inventoryActionListener(inventoryAction, customerDetails);
	}
	@Override
	public int getUEMCommonDeviceCount(){
	return DCApiFactoryProvider.getModernManagementUtilAPI().getUEMCommonDeviceCount();
	}
	 
	@Override
	public int getUEMDCMDMDeviceCount(Integer Platform){
	return DCApiFactoryProvider.getModernManagementUtilAPI().getUEMDCMDMDeviceCount(Platform);
	}
	 
	@Override
	public int getUEMDCOSDDeviceCount(){
	return DCApiFactoryProvider.getModernManagementUtilAPI().getUEMDCOSDDeviceCount();
	
	}
	 
	@Override
	public int getUEMDCDeviceCount(Integer Platform){
	return DCApiFactoryProvider.getModernManagementUtilAPI().getUEMDCDeviceCount(Platform);
	}
	 
	@Override
	public String getUEMNSFailuresErrors(){
	return DCApiFactoryProvider.getModernManagementUtilAPI().getUEMNSFailuresErrors();
	}
	@Override
	public org.json.simple.JSONObject getUEMDeploymentErrors(){
	return DCApiFactoryProvider.getModernManagementUtilAPI().getUEMDeploymentErrors();
	}
	
	@Override
	public int getUEMOSDDeploymentCount(){
		return DCApiFactoryProvider.getModernManagementUtilAPI().getUEMOSDDeploymentCount();
	}
	
	@Override
	public int getMDMOnlyAgentCount(Long customerId, Integer platform) throws Exception{
		return DCApiFactoryProvider.getModernManagementUtilAPI().getMDMOnlyAgentCount(customerId, platform);
	}
	@Override
	public InputStream getStreamToReadFile(String srcLocation, String name) {
		// The stream is returned as the util API produced it; whoever receives it must close it,
		// since this method does not.
		return DCApiFactoryProvider.getDCUtilAccessAPI().getStreamToReadFile(srcLocation, name);  
	}
	@Override
	public Boolean isClientCertificateAuthenticationEnabled() {
		 return DCApiFactoryProvider.getDCUtilAccessAPI().isClientCertificateAuthenticationEnabled();
	}
	@Override
	public boolean listRO(boolean mdmEnabled) {
		// Returns the util API's boolean for the given mdmEnabled flag without changing it.
		return DCApiFactoryProvider.getDCUtilAccessAPI().listRO(mdmEnabled);
	}
	@Override
	public SoMApprovalApi getSoMApprovalApi() {
		// Hands out the approval API itself, so callers can reach methods this class does not
		// wrap.
		return DCApiFactoryProvider.getSoMApprovalApi();
	}
	@Override
	public void updateProductUsageDetails(JSONObject productUsageJson) {
		 DCApiFactoryProvider.getDCUtilAccessAPI().updateProductUsageDetails(productUsageJson);
	}
	@Override
	public void writeInstallProps(Properties propsToWrite){
		DCApiFactoryProvider.getDCUtilAccessAPI().writeInstallProps(propsToWrite);
	}
	@Override
	public void addROCountJoinSelectQuery(SelectQuery selectQuery) {
		// Returns nothing, so any joins the util API adds are made on the passed SelectQuery
		// object itself, which the caller then runs.
		DCApiFactoryProvider.getDCUtilAccessAPI().addROCountJoinSelectQuery(selectQuery);
	}
	@Override
	public Properties getStatusProps(int status) {
		// Static lookup in StatusUtil; no instance or caching here.
		return StatusUtil.getStatusProps(status);
	}
	@Override
	public void sendComputerAlert(Long custId) {
		// A new CustomerAlertUtil is built for every alert and dropped afterwards; no instance is
		// kept between calls.
		CustomerAlertUtil customerAlertUtil = new CustomerAlertUtil();
		customerAlertUtil.sendComputerAlert(custId);	
	}
	@Override
	public boolean isPowerReportEnabled(Long customerID) throws DCAPIException {
		return PowerHistoryHandler.getInstance().isPowerReportEnabled(customerID);
	}
	@Override
	public void updateViewCountSummary() {
		ADDataUpdator.getInstance().updateViewCountSummary();
		
	}
	@Override
	public void addManagedComputerAdObjectRel(Long managedComputerId, Long adObjectId, Long custId ) throws DataAccessException {
		// A fresh ADTreeHandler is built per call; a DataAccessException from storing the relation
		// propagates to the caller.
		new ADTreeHandler().addManagedComputerAdObjectRel(managedComputerId, adObjectId, custId);
	}
	@Override
	public String accessGetAgentRequestBuffer(int commandFileID, Properties commandProps) throws DataAccessException, Do2XmlConverterException, Exception {
		// A new AgentRequestBufferConstructor per call; checked exceptions from building the
		// buffer are passed up rather than caught.
		return new AgentRequestBufferConstructor().accessGetAgentRequestBuffer(commandFileID, commandProps);
	}
	@Override
	public JSONObject getOSDAgentAuthProperties(HttpServletRequest request) throws Exception {
		// Starts null, but each branch that reaches the auth-property call assigns it; the third
		// branch returns before it is used.
		Long osdResID=null;
		// Branchid and CustomerId must both be present and numeric; Long.parseLong throws
		// NumberFormatException on null or non-numeric text, before any resource is added.
		Long branchID =  Long.parseLong(request.getParameter("Branchid"));
		Long custID =  Long.parseLong(request.getParameter("CustomerId"));
		String requestCreator;
		String resourceId;
		// The computer-name path wins when a request carries both the name pair and the MAC pair;
		// each pair must be complete to be chosen.
		if(request.getParameter("ComputerName")!=null && request.getParameter("DomainName")!=null){
			// Names arrive URL-encoded and are decoded as UTF-8, so "LAB%201" becomes "LAB 1" and
			// a plus sign becomes a space before the resource is added.
			String computerName =URLDecoder.decode(request.getParameter("ComputerName"),"UTF-8");
			String domainName = URLDecoder.decode(request.getParameter("DomainName"),"UTF-8");
			osdResID=DCApiFactoryProvider.getDCOSDApi().addOSDResource(computerName, domainName, branchID, custID);
			// "OSD" tells the auth-token API which kind of requester the properties are for;
			// resourceId is the JSON key under which the new ID is returned.
			requestCreator="OSD";
			resourceId = "osdResourceID";
		}else if(request.getParameter("MacAddress")!=null && request.getParameter("Timestamp")!=null){
			String macAddress = request.getParameter("MacAddress");
			// Timestamp must parse as a long or NumberFormatException is thrown, again before
			// addOSDBootResource runs.
			Long timestamp = Long.parseLong(request.getParameter("Timestamp"));
			osdResID = DCApiFactoryProvider.getDCOSDApi().addOSDBootResource(macAddress, timestamp, branchID, custID);
			requestCreator ="OSDA";
			resourceId = "osdBootResourceID";
		}else{
			// With neither complete pair, no resource is added and no auth properties are
			// requested; callers get null, not an empty object.
			return null;
		}
		// Runs after the add call, so if fetching the properties throws, the add has already
		// happened; the resource ID, customer, creator tag and branch all come from the branch
		// taken above.
		Properties prop = DCApiFactoryProvider.getAuthTokenAPI().getAgentAuthProperties(osdResID, custID, requestCreator, branchID);
		// JSONObject's Map constructor turns each property key and value into a JSON entry.
		JSONObject JSON = new JSONObject(prop);
		// Adds the new ID under a key naming the path, e.g. {..., "osdBootResourceID": id} for a
		// MAC/Timestamp request and "osdResourceID" for a name/domain request.
		JSON.put(resourceId, osdResID);
		return JSON;
	
	}
	@Override
	public void associateModernCollectionToResource(List<Long> resourceList, Long collectionID, Long customerID, int operationType) throws Exception {
		// Passes operationType through as an int; this class gives it no meaning of its own.
		ModernConfigurationHandler.getInstance().associateModernCollectionToResource(resourceList, collectionID, customerID, operationType);
		
	}
	@Override
	public boolean isDeclinedInSDP(Long resourceId) {
		return SDPSoMUtil.isDeclinedInSDP(resourceId);
	}
	@Override
	public boolean isMSPBundleNewCriteria(Long customerId) throws Exception {
		// Can throw, unlike the other SolutionUtil checks above; exceptions are not caught here.
		return SolutionUtil.getInstance().isMSPBundleNewCriteria(customerId);
	}
	@Override
	public Map checkCustomerAllotment(List<Long> managedIDs,Map addResponse,Long ownerID) throws Exception {
		// Returns the map SolutionUtil produces from the managed IDs, the caller's addResponse and
		// the owner; no copy or merge happens here.
		return SolutionUtil.getInstance().checkCustomerAllotment(managedIDs,addResponse, ownerID);
	}
	@Override
	public boolean isServiceTagDeployedByOSD(String serviceTag) {
		return OSDLicenseUtil.getInstance().isServiceTagDeployedByOSD(serviceTag);
	}
	@Override
	public void handleUnifiedSDPApproval(List<Long> resourceIDList, int actionId) {
		// Void static call; any approval handling for the listed resources happens inside
		// SDPSoMUtil.
		SDPSoMUtil.handleUnifiedSDPApproval(resourceIDList,actionId);
		
	}
	@Override
	public Map handleSDPApprovalStatus(List resIDs,Integer actionId) throws Exception {
		return SDPSoMUtil.handleSDPApprovalStatus(resIDs,actionId);
	}
	@Override
	public Map getMismatchComputers(Long customerId, int limit, int offset) throws Exception {
		// limit and offset pass straight through to SDPSoMUtil for paging the mismatch list.
		return SDPSoMUtil.getMismatchComputers(customerId,limit,offset);
	}
	@Override
	public Map sdpWFAStatusUpdate(Map requestMap) {
		return SDPSoMUtil.sdpWFAStatusUpdate(requestMap);
	}
	public int getApprovalNotificationModuleId(){
		// A constant: every caller gets the same value whatever the customer or server state.
		return 18;
	}
	@Override
	public List<Hashtable> getPushNotifyUsersList(int moduleId,Long customerID) throws DCAPIException {
		// A new PushNotificationUtil per call; the list comes back as built for the given module
		// id and customer.
		return new PushNotificationUtil().getPushNotifyUsersList(moduleId, customerID);
	}
	@Override
	public String getNameForZaaid(Long zaaid_prmry) {
		// Looks up the name through the SoM approval API, not through SolutionUtil.
		return DCApiFactoryProvider.getSoMApprovalApi().getNameForZaaid(zaaid_prmry);
	}
	@Override
	public boolean isUserManagingRemoteOffice(Long custId, Long rOfficeID) {
		// Static check in DCCoreUserHandler for the customer and remote office pair.
		return DCCoreUserHandler.isUserManagingRemoteOffice(custId, rOfficeID);
	}

}
