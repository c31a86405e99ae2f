/*
 * Declares the contract, as a Java interface with no fields, for an integration layer: mode flags
 * that tell callers which integrations are on, reading and writing server settings and integration
 * parameters, keystore, SSL and authentication setup on outgoing connections, access-log entries,
 * asset posting queues and mapping of MSP customers and remote offices. Any concrete class must
 * implement each abstract method, while default methods give a neutral answer so an implementer
 * may skip them. Those defaults return false, null, an empty list, the argument handed in, or the
 * fixed text "none" or "Not Applicable", and never throw, even where a throws clause is declared.
 * With no shared state here, any required call order is left to the implementer.
 */
package com.adventnet.sym.server.mesolutions.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.zoho.security.api.wrapper.URLWrapper;

import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public interface SolutionUtilAPI {

	/**
	 * The default does nothing, so a caller may invoke it on any implementation; an implementer
	 * that needs start-up values overrides it.
	 */
	public default void initializeDefaultValues() {
		return;
	}

	public boolean isSWDIntegrationMode();
	public boolean isHTRIntegrationMode();
	public boolean isDisableSWNotifyScan();
	public boolean isRDSIntegrationMode();
	public boolean isAssetDelIntegrationMode();
	public String getAssetDelValue();
	public String getAssetStateId();

	/**
	 * Returns the text "none" rather than null, so callers can compare the result without a null
	 * check; the matching isMDMAssetDisposeIntegrationMode default reports that mode as off.
	 */
	public default String getMDMAssetDisposeValue() {
		return "none";
	}

	public default boolean isMDMAssetDisposeIntegrationMode() {
		return false;
	}

	public String getPostOwner();
	
	public String getSWTypePostingtoSDPOD();
	public String getTemplateConfig();

	public String getLastSWTypeUpdateTime();

	public boolean isMDMAssetDelIntegrationMode();
	
	public String getMDMAssetDelValue();
	
	public String getMDMPostOwner();
	
	/**
	 * The password is passed as a char array rather than a String, which lets the array be
	 * overwritten once the keystore work is done.
	 */
	public void handleKeystoreFile(String alias, int port, String host, char[] password, String remoteServer) throws Exception;
	
	public boolean removeSDPLinkEnabled();
	
	public boolean isTemplateConfigMode();
	
	/**
	 * Takes a boxed Boolean, so null can be passed; what null means is left to the implementation.
	 */
	public void setRemoveSDPLink(Boolean isEnabled);
	
	/**
	 * Two overloads: one takes each server field separately, the other a Properties bundle; both
	 * declare Exception, so callers must handle failure of either.
	 */
	public void updateServerDetails(String serverAddress, String serverName, String protocol, String user, boolean isEnabled, String onDemandURL, String serviceName) throws Exception;

	public void updateServerDetails(Properties serverProps) throws Exception;
	
	public String validateKey(String key, String val);
	
	public void addOrUpdateServerSettings(String moduleName, Properties props) throws SyMException;
	
	public Row constructServerSettingsRow(Row serverSettingsRow, String moduleName, Properties intgProps) throws Exception;
	
	public void updatePasswordRule();
	
	public void updateSDPPropertyForTracking();
	
	public void addOrUpdatePluginParams(String params, String module);
	
	public void deleteIntegrationParameter(String key);

	public void deleteIntegKeystoreFile();

	/**
	 * Only this one-argument overload has a default (a no-op); the no-argument
	 * deleteIntegKeystoreFile stays abstract and must be implemented.
	 */
	public default void deleteIntegKeystoreFile(String productName) {
		return;
	}
	
	public void updateColumnTrimStatusForPulgin(String pluginName);

	public void addSDPInvPostQueue(DCQueueData qData1);
	
	public String updateDCServerDetailsToSDP(String deviceID, String spID) throws Exception ;

	public HashMap getHowToAccessDC();
	
	public String encodeParameter(String about_DC_Params) ;
	
	public boolean getResponseStatus(String output);
	
	public void getStatusProps(String probableError, Properties errorProps);

	public boolean isAuthuKeyAvailable();
	
	public void doAccessLogTicketEntries(Properties SDPTktProps, boolean accessLogON);

	public void doAccessLogEntries(JSONObject response_body, String method);
	
	public void doAccessLogEntriesforScanFailure(HashMap hm);
	
	public void addWorklogEnrtyToSDP(HashMap worklogProps, HashMap requestProps);

	public void addRDSHistoryToSDP(HashMap inputMap, HashMap workLogHmap) throws Exception;

	public void postDCLicenseToSDP() ;

	public void addOrUpdatePostTable(Long customerID, String sdporId, Boolean isSDPOd, Boolean isPostEnable, Boolean isSdpodIntegrated);
	
	public void updateSkipAuthentiationValue(Boolean bool);

	public void updateHelpDeskVideoFileDetails(String videoFileLongName, Long fileId);
	
	public String getVideoFileID(String videoFileLongName);

	public void DeleteHelpDeskOlderVideos();
		
	public boolean isSDPODIntegrationMode();

	public void updateIntegrationParameter(String key, String value);
	
	public default void updateAnalyticPlusParam() {
		return;
	}

	public Properties getServerSettings(String moduleName) throws SyMException;

	public DataObject getServerSettingsDO(String moduleName) throws Exception;

	/**
	 * Two setIntegrationMode overloads exist: a call with a single primitive boolean binds to the
	 * one-argument form, while this one takes a boxed Boolean plus the form name.
	 */
	public void setIntegrationMode(Boolean isSDPIntegEnabled, String formName);

	public boolean getSDPIntegrationMode();
	
	public boolean isIntegrationMode();
	
	public boolean isAEIntegrationMode();
	
	public long getSDPUserStatus(Long customerID, String userName);
	
	public String getBuildNumberFromSDP() throws Exception;
	
	public String getSDPBuildNumber() throws Exception;
	
	public boolean isInvIntegrationMode();
	
	public boolean isMDMInvIntegrationMode();
	
	public boolean getIntegrationParams(String key);
	
	public String getIntegrationParamsValue(String key);
	
	public Map getValidationResultMap(String formName);
	
	public String getProductAppName(String productType);
	
	public boolean getLeftTreeOption(String tabName, boolean defaultVal);
	
	public void setIntegrationMode(boolean isSDPIntegEnabled);
	
	public boolean isProhibitIntegrationMode();
	
	public boolean isInvHTRIntegrationMode();
	
	public boolean isProductNew(String productName);
	
	public JSONArray getIntegratedAppsProtocol();

	public void createIntegrationApplication(String appName, int appId);

	/**
	 * The one-argument overload omits the isNewProtocol flag; how that flag is chosen for it is up
	 * to the implementation.
	 */
	public long getIntegratedApplicationId(String ipAddress, boolean isNewProtocol);

	public long getIntegratedApplicationId(String ipAddress);

	public void changeIntegratedUsers(Long customerId);

	public boolean createKeystore(String platform);

	public void sdpModifyCredentialHandler();
	
	public String getSDPAuthenticationKey(String serverName);
	
	public HttpsURLConnection setSSLFactoryforHttpsURLconnection(HttpsURLConnection con);

	/**
	 * The overload is chosen by the static type of the argument at compile time, so a URLWrapper
	 * and an HttpURLConnection reach different implementations, and each returns a value of the
	 * type it received.
	 */
	public URLWrapper setAuthDetailsForSDPConnection(URLWrapper con);
	
	public HttpURLConnection setAuthDetailsForSDPConnection(HttpURLConnection con);
	
	public int getSDPODAssetLimt();

	public String getsdpProtocol(String sdpServer);

	public boolean showorhideSDPODSettings();

	public long getSDPNewCustomerData(Long customerId, boolean isDefaultCustomer);

	public Properties constructServerProps(String moduleName, Map params) throws Exception;

	/**
	 * Returns a Hashtable and declares DCAPIException, while disableIntegration returns a String
	 * and declares no checked exception, so callers handle failure of the two differently.
	 */
	public Hashtable enableIntegration(String moduleName, Map params, HttpServletRequest request, Long customerId) throws DCAPIException;

	public String disableIntegration(DCUser user, Long customerID, Map params,String accountName);

	public boolean MultipleAppAccountAPIExplorer();

	public boolean isAPIExplorerEnabled();

	public List getDisabledUsers(String moduleName);

	public boolean isBundledIntegration();

	public boolean isSDPManagedComputer(String sourceServer);

	public void setAgentIntegrationSettings(boolean isEnabled);

	public String getECSource();

	public default boolean isPointProductIntegration() {
		return false;
	}

	public Hashtable checkIntegrationCompatablity(String productName, Properties obj, boolean isProductNew) throws DCAPIException;

	public default boolean isUnifiedAgentWithBuildNo() {
		return false;
	}
	public default boolean isSDPOnPremIntegratioMode() {
		return false;
	}
	public default boolean isSDPOnPremAssetEnabled() {
		return false;
	}

	/**
	 * The default returns the fixed text "Not Applicable" instead of null; callers that test the
	 * result should compare against that text, which customerStatusUpdateToSDP also returns by
	 * default.
	 */
	public default String postCustomersAssociationTOSDP(Long customerID) {
		return "Not Applicable";
	}
	/**
	 * Declared without public, yet like every interface method it is implicitly public; the
	 * default returns null.
	 */
	default String disableServiceDeskOPIntegration(String appName){
		return null;
	}
	default void deleteSDPIntegAssetFiles() {
		return;
	}



	
	/**
	 * The throws clause lets an implementation raise DataAccessException, though this default body
	 * only returns.
	 */
	public default void mspBundlePPMUpdateDBEntry() throws DataAccessException {
		return;
	}

	default String getECInstanceID(){
		return null;
	}
	default boolean isMSPBundleNewCriteria(Long CustomerID) throws Exception{
		return false;
	}
	
	/**
	 * The default hands back the same obj map it was given, untouched, so callers can treat the
	 * result as the possibly adjusted map without checking for null.
	 */
	public default Map checkCustomerAllotment(List<Long> address_ids,Map obj, Long customerID) throws Exception {
		return obj;
	}
	
	default boolean isHTREnabledForOtherIntegrations(Long customerID) {
		return false;
	}
	
	default boolean isUserActivationFlowCompatible() {
		return false;
	}

	default void deleteSDPIntegForLastContactTime(){
		return;
	}
	default Criteria getIntegManagedScope() {
		return null;
	}
	default void assetFailedStatusToSDP(Properties taskProps){
		return;
	}
	/**
	 * Each call builds a new empty ArrayList, so a caller may add to it without affecting later
	 * calls; by contrast, getSDPScopedComputerIdsForMsp defaults to null.
	 */
	public default List getDCSDPManagedComputers(Long loginID,Long customerId) {
		return new ArrayList();
	}
	
	/**
	 * The default false tells the caller that nothing was queued.
	 */
	default boolean addSDPODZipProcessingQueue(DCQueueData qData) {
		return false;
	}
	default void updateIntegrationFirstCreatedTime(String intgName){
		return;
	}

	public default String getAPIParamName(String instanceIdType,String Url){
		return null;
	}
	public default String getBaseUrlForAppName(String appName){
		return null;
	}
	public default HashMap configureSettings(Map postData, String appName){
		return null;
	}
	public default void handleKeyStoreForBundle(String serverProtocol, String appName, Map response){
		return;
	}
	public default String sdpKeystoreHandling(String host, Integer port){
		return null;
	}
	public default String sdpKeystoreHandling(){
		return null;
	}

	
	public default void meTrackingForSDPODIntegration(JSONObject response_body , String meTrackKey){
		return;
	};

	/**
	 * The default returns null and opens no connection; a caller must check for null before using
	 * the result.
	 */
	public default URLConnection customerAssociationCon(String urlObject,String authtoken,String key,
			HashMap<String,String> contentParams,String authority,String authflag,boolean linkToGlcCode) throws Exception {
		return null;
	}
	public default String customerStatusUpdateToSDP(Long resID,int type) {
		return "Not Applicable";
	}
	public default List<Long> getSDPScopedComputerIdsForMsp(Long[] resourceIDArr){
		return null;
	}
	/**
	 * The default returns null rather than an empty query, so the range and filter lists have no
	 * effect unless the method is overridden.
	 */
	public default SelectQuery getUsersQueryWithRange(Boolean reqBool, String sortBy, String orderBy,
									 ArrayList<String> userName, Range range, List<String> customIDList, Long customerId) throws Exception {
		return null;
	}
	
	/**
	 * The MSP customer and remote-office methods from here on all default to null rather than an
	 * empty Hashtable, so callers must null-check the result before reading keys.
	 */
	default Hashtable addIntegratedMSPCustomerInDC(JSONObject addCustomerJSONObj,Long integMSPCustomerID,String productName) throws Exception{
		return null;
	}
	
	default Hashtable getUnMappedCustomers(int limitNumber, int whichPage, String sortBy) throws Exception{
		return null;
	}
	
	default Hashtable getMappedCustomers(Long customerID) throws Exception{
		return null;
	}
	
	default Hashtable mapIntegratedMSPCustomerInDC(JSONObject addCustomerJSONObj,Long integMSPCustomerID,String productName) throws Exception{
		return null;
	}
	
	default Hashtable updateIntegratedMSPCustomerInDC(JSONObject addCustomerJSONObj, Long customerID, String productName) throws Exception {
		return null;
	}
	
	default Hashtable getUnMappedRemoteOffices(Long customerID, String searchValue, int limitNumber, int whichPage) throws Exception{
		return null;
	}
	
	default Hashtable addMSPRemoteOfficeInDC(JSONObject addRemoteOfficeJSONObj, Long customerID,Long remoteOfficeID,
			String remoteOfficeName, String productName) throws Exception{
		return null;
	}
	
	default Hashtable mapMSPRemoteOfficeInDC(JSONObject addRemoteOfficeJSONObj, Long customerID,Long remoteOfficeID,
			String remoteOfficeName, String productName) throws Exception{
		return null;
	}
	
	default Hashtable deleteIntegratedMSPCustomerInDC(Long customerID, Long applicationID) throws Exception{
		return null;
	}
	
	default Hashtable getMappedRemoteOffices(Long customerID, Long applicationID) throws Exception{
		return null;
	}
	
	/**
	 * The default is null, unlike the "Not Applicable" text returned by the other customer status
	 * defaults.
	 */
	default String changeCustomerScope(Long ResourceID, int scopeType){
		return null;
	}
}
