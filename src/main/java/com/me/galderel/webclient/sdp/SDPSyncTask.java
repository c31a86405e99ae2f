/*
 * Runs one scheduled help desk sync job, and which job it runs depends on the key found in
 * taskProps. It can map or unmap customers for integration users (only for MSP with bundled
 * integration), forward asset failure status, or sync a JSON array of accounts and sites. For the
 * sites job, each entry goes through the integrated-product helpers when it has an
 * integratedCustomerId, and otherwise through addSdpCustomer and addSdpBranchOffice, which create
 * a record only when a name lookup returns -1. The counts of added and failed items are then
 * URL-encoded and posted to the help desk's addSystemLog servlet, and the SdpSyncInProgress
 * parameter is reset to "false" in the final block.
 */
package com.me.galderel.webclient.sdp;

import com.adventnet.sym.security.Encoder;
import com.adventnet.sym.server.mesolutions.notification.SDPNotificationUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.util.BranchOfficeUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.webclient.admin.som.ReplicationPolicyUtil;
import com.me.dc.integration.core.IntegrationDBUtil;
import com.me.dc.som.core.RemoteOfficeDAOUtil;
import com.me.galderel.server.admin.CustomerInfoUtil;
import com.me.galderel.webclient.mesolutions.DCPluginUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Class SDPSyncTask for scheduled task of Account And RemoteOffice Sync.
 */
public class SDPSyncTask implements SchedulerExecutionInterface {
    
	/**
	 * Shared by the task and both static helpers, so all sync messages go to the one "SDPLogger"
	 * log.
	 */
	private static final Logger sdpLogger = Logger.getLogger("SDPLogger");

	/**
	 * Perform Sync Operation in executeTask Method.
	 *
	 * @param taskProps the task properties
	 */
	@Override
	public void executeTask(Properties taskProps) {

		String sourceMethod = "executeTask";
		JSONObject result = new JSONObject();
		JSONArray failedSites = new JSONArray();
		JSONArray addedSites = new JSONArray();
		JSONArray failedAcc = new JSONArray();
		JSONArray addedAccounts = new JSONArray();
		String resultStr = new String();
		// These two lists gather the IDs of integrated entries across the whole loop, including
		// entries whose site later fails; they are used afterwards for bulk disabling.
		List otherIntegratedCustomerIds = new ArrayList();
		List otherintegratedROIds = new ArrayList();
		// This is overwritten by each integrated entry, so the product name of the last integrated
		// entry decides which product the bulk disabling applies to.
		Long integratedProductId = null;
		// Declared outside the try block so that the finally block can close the writer if the
		// report send fails partway through.
		OutputStreamWriter osw = null;
		DCPluginUtil dcPluginUtil = new DCPluginUtil();
		RemoteOfficeDAOUtil remoteOfficeDAOUtil = new RemoteOfficeDAOUtil();
		try {

			// Only one branch runs per call, and the keys are checked in this order, so if several
			// keys are present the unmapping request wins.
			if (taskProps.containsKey("unMappingIntegratedCustomer")) {
				if (CustomerInfoUtil.getInstance().isMSP() && SolutionUtil.getInstance().isBundledIntegration()) {
					try {
						// Any failure here is logged and not rethrown; the flag is reset in this
						// inner finally and again in the outer one.
						ApiFactoryProvider.getDCSDPRequestAPI().unmappingCustomersForIntegrationUsers((List<Long>) taskProps.get("customerIDs"));
					} catch (Exception e) {
						sdpLogger.log(Level.WARNING,"Exception while unMappingIntegratedCustomer for users: ", e);
					}finally{
						SolutionUtil.getInstance().updateIntegrationParameter("SdpSyncInProgress", "false");
					}
				}

			} else if (taskProps.containsKey("mappingIntegratedCustomer")) {
				if (CustomerInfoUtil.getInstance().isMSP() && SolutionUtil.getInstance().isBundledIntegration()) {
					try {
						List<Long> customerList = (List<Long>)taskProps.get("customerIDs");
						// If customerIDs is absent, toArray throws and the catch just below logs
						// it.
						ApiFactoryProvider.getDCSDPRequestAPI().helpDeskAdminCustomerMapping(customerList.toArray(new Long[customerList.size()]));
					} catch (Exception e) {
						sdpLogger.log(Level.WARNING,"Exception while mappingIntegratedCustomer for HelpdeskAdmin role users: ", e);
					}finally{
						SolutionUtil.getInstance().updateIntegrationParameter("SdpSyncInProgress", "false");
					}
					
				}
			}else if (taskProps.containsKey("assetFailedStatusToSDP")) {

				SolutionUtil.getInstance().assetFailedStatusToSDP(taskProps);

			}else if (taskProps.containsKey("sitesJson")) {

				JSONArray sitesAccountJson = (JSONArray) taskProps.get("sitesJson");
				String logInName = (String) taskProps.get("loginName");
				// This is overwritten by each integrated entry, so the last one decides; it stays
				// false when no entry is integrated.
				Boolean isBulkSync= false;

				for (int i = 0; i < sitesAccountJson.length(); i++) {
					JSONObject sites = sitesAccountJson.getJSONObject(i);
					// A missing key gives null, so a missing account name reaches the lookup and
					// the failure lists as null.
					String remoteOfficeName = sites.optString("remoteOfficeName", null); 
					String customerName = sites.optString("accountName", null); 
					boolean defaultSite = sites.optBoolean("defaultSite", false); 

					String integratedCustomerID = sites.optString("integratedCustomerId", null);
					// The value from this lookup is used only for non-integrated entries;
					// integrated entries replace it on the next branch.
					Long customerIDLong = CustomerInfoUtil.getInstance().getCustomerId(customerName);

					if(integratedCustomerID!=null){
						customerIDLong = dcPluginUtil.addorupdateCustomersForIntegratedProducts( sites, logInName) ;
						otherIntegratedCustomerIds.add(integratedCustomerID);
						String productName = sites.optString("productName", null);
						integratedProductId = IntegrationDBUtil.getIntegrationIdOfIntegrationName(productName);
						// Boolean.valueOf gives true only for "true", ignoring case; a missing key
						// or any other text gives false.
						isBulkSync = Boolean.valueOf(String.valueOf(sites.optString("isBulkSync", String.valueOf(false))));

						// A failed account skips the site step, so its integratedROId is not added
						// to otherintegratedROIds.
						if(customerIDLong ==-1L){
							failedAcc.put(customerName);
							continue;
						}
						else{
							String integratedROID = sites.optString("integratedROId", null);
							otherintegratedROIds.add(integratedROID);
							// The name is re-read from the resolved ID, so the lists hold the
							// stored name rather than the name in the entry.
							customerName = CustomerInfoUtil.getInstance().getCustomerName(customerIDLong);
							addedAccounts.put(customerName);
							Long branchId = dcPluginUtil.addorupdateROForIntegratedProducts(sites, logInName, customerIDLong) ;
							if(branchId !=-1L){
								Map result1 = remoteOfficeDAOUtil.getRemoteOffice(branchId,DMUserHandler.getUserID("SDP-SYSTEM-USER"), customerIDLong);
								// The value is unboxed; if the map has no hasDS, this throws to
								// the outer catch, which ends the whole loop and skips the report.
								boolean hasDS = (Boolean) result1.get("hasDS");
								boolean isMSP = CustomerInfoUtil.getInstance().isMSP();

								// This path sets a default site only for MSP, while the
								// non-integrated path at 158 does not check MSP.
								if (isMSP && defaultSite && !hasDS) {
									RemoteOfficeDAOUtil.addOrUpdateDefaultRemoteOffice(customerIDLong, branchId);
								}
								addedSites.put(customerName);
							}
							else{
								failedSites.put(customerName);
							}
						}
					}
					else{
						if(customerIDLong == -1L){
							// A new account is created only when the name lookup has already
							// returned -1.
							customerIDLong = addSdpCustomer(logInName,customerName,customerIDLong);
							if(customerIDLong == -1L){
								failedAcc.put(customerName);
								continue;
							}
						}
						addedAccounts.put(customerName);
						Long branchId = BranchOfficeUtil.getBranchOfficeID(remoteOfficeName, customerIDLong);
						if(branchId ==-1L){
							// The helper looks up the customer again by name. Failure lists the
							// account name, not the site name.
							branchId = addSdpBranchOffice(customerName,remoteOfficeName,branchId);
							if(branchId ==-1L){
								failedSites.put(customerName);
								continue;
							}
						} 
						Map result1 = remoteOfficeDAOUtil.getRemoteOffice(branchId,DMUserHandler.getUserID("SDP-SYSTEM-USER"), customerIDLong);
						boolean hasDS = (Boolean) result1.get("hasDS");
						if (defaultSite && !hasDS) {  
							RemoteOfficeDAOUtil.addOrUpdateDefaultRemoteOffice(customerIDLong, branchId);
						}
						addedSites.put(customerName);
					} 
				}

				// This runs after the loop, so it receives the full set of IDs gathered from every
				// integrated entry.
				if (!otherIntegratedCustomerIds.isEmpty() && isBulkSync){
					dcPluginUtil.disableCustomerMappingForIntegratedProducts(otherIntegratedCustomerIds, integratedProductId);
				}
				if (!otherintegratedROIds.isEmpty() && isBulkSync){
					dcPluginUtil.disableROIntegratedProducts(otherintegratedROIds, integratedProductId);
				}

				// Only counts are reported. For example, with three entries where one account
				// fails and the others succeed, the result is accounts 2, failedAccounts 1, sites
				// 2, failedSites 0.
				result.put("sites", addedSites.length());
				result.put("failedSites", failedSites.length());
				result.put("accounts", addedAccounts.length());
				result.put("failedAccounts", failedAcc.length());

				resultStr = result.toString();

				sdpLogger.log(Level.INFO,sourceMethod+" Sending Response SDP Account & RemoteOffice Response: {0} " ,resultStr);
				sdpLogger.log(Level.INFO,"Successfully Found Accounts \t: {0} , Failed Accounts \t: {1}", new Object[]{addedAccounts,failedAcc});
				sdpLogger.log(Level.INFO,"Successfully Found Site \t\t: {0} , Failed Sites\t\t: {1}", new Object[]{addedSites,failedSites});

				//Send the sync summary to the SDP server
				String authenticationKey = ((Properties) SolutionUtil.getInstance().getServerSettings("HelpDesk")).getProperty("AUTHENDICATION_KEY");
				// The stored key is decoded with Encoder.convertFromBase and then trimmed, because
				// it is placed directly into the query string.
				authenticationKey = Encoder.convertFromBase(authenticationKey);
				String apiurl = "/DcServlet?operation=addSystemLog&KEY=" + authenticationKey.trim();
				try 
				{
					String responseLine = "";
					URLConnection sdpConnection = SDPNotificationUtil.getInstance().createSDPURLConnection(apiurl, "text; charset=\"UTF-8\"", true, true, true);
					// The JSON body is sent URL-encoded, so {"sites":2} goes out as
					// %7B%22sites%22%3A2%7D.
					resultStr = URLEncoder.encode(resultStr, "UTF-8");

					osw = new OutputStreamWriter(sdpConnection.getOutputStream(), "UTF-8");
					osw.write(resultStr);
					osw.flush();
					// Reading the input stream waits for the server's reply; the reply lines are
					// joined without separators.
					BufferedReader rd = new BufferedReader(new InputStreamReader(sdpConnection.getInputStream()));
					StringBuffer responsebuff = new StringBuffer();
					while( (responseLine = rd.readLine()) != null) 
					{
						responsebuff.append(responseLine);
					}
					rd.close();
					if(osw!=null)
					{
						// The writer is closed here and again in finally; closing an
						// OutputStreamWriter a second time has no effect.
						osw.close();
					}

					resultStr = responsebuff.toString();
					sdpLogger.log(Level.WARNING,"Response from SDP Account & RemoteOffice Response: {0} " ,resultStr);                  
				} 
				catch(Exception e)
				{           
					// A failed report is only logged, and the accounts and sites already added in
					// the loop are kept.
					sdpLogger.log(Level.WARNING,"Exception while Sending Response SDP Account & RemoteOffice Response: ",e);  
				}	
			}
		} catch (Exception ex) {
			sdpLogger.log(Level.WARNING,"Exception while Syncing SDP Account & RemoteOffice: ",ex); 	
		}finally{
        	if(osw!=null)
        	{
        		try {
					osw.close();
				} catch (IOException e) {

					sdpLogger.log(Level.WARNING,"Exception while Closing Stream: ",e); 
				}
        	}
        	// This runs for every branch and every failure, including calls where no known key
        	// matched.
        	SolutionUtil.getInstance().updateIntegrationParameter("SdpSyncInProgress", "false");
		}
	}
	
	//Add new Customer into dcmdm
	/**
	 * Adds the sdp customer.
	 *
	 * @param loginName the login name
	 * @param customerName the customer name
	 * @param customerId the customer id
	 * @return the customerID
	 */
	public static Long addSdpCustomer(String loginName , String customerName,Long customerId) {
		DCEventLogUtil dcEventLogUtil = DCEventLogUtil.getInstance();
		try {

			// The customerId argument is replaced here; it is returned unchanged only if this
			// lookup itself throws.
			customerId = CustomerInfoUtil.getInstance().getCustomerId(customerName); 
			// The comparison is by value against -1; an existing customer is returned as it is,
			// with no event logged.
			if (customerId.equals(new Long(-1))) 
			{
				Properties customerInfo = new Properties();

				Object remarksArgs = customerName;
				// The customer is created with empty Properties and then given a root certificate.
				// If the certificate step throws, the catch logs event 2802, but the new ID is
				// still returned.
				customerId = CustomerInfoUtil.getInstance().addCustomer(customerName, customerInfo);
				CustomerInfoUtil.getInstance().generateRootCertificateForCustomer(customerId);
				String i18n = "dc.webclient.admin.som.customer_added_success";
				dcEventLogUtil.addEvent(2801, loginName, null, i18n, remarksArgs, false, customerId);
				sdpLogger.log(Level.INFO,"addSdpCustomer() New SDP customer Addintion AccountName : "+customerName);
			}

		} catch (Exception ex) {
			// The failure event uses whatever customerId holds at the time of the error, which may
			// still be -1.
			dcEventLogUtil.addEvent(2802,loginName,null,"Exception while creating Customer '" + customerName + "'."+"",true,customerId);
			sdpLogger.log(Level.WARNING,"addSdpCustomer() Exception while adding SDP customer AccountName : "+customerName , ex); 
		}
		return customerId;
	}

	/**
	 * Adds the SDP branch office.
	 *
	 * @param customerName the customer name
	 * @param branchOfficeName the branch office name
	 * @param branchId the branch id
	 * @return the branchID
	 * @throws Exception the exception
	 */
	public static Long addSdpBranchOffice(String customerName , String branchOfficeName, Long branchId) throws Exception {

		try {
			// The customer is looked up by name; -1 means it does not exist. The comparison
			// unboxes the value, so a null would be caught below.
			Long customerId = CustomerInfoUtil.getInstance().getCustomerProperty(customerName);
			if(customerId!= -1L)
			{
				Map result = new HashMap();
				branchId = BranchOfficeUtil.getBranchOfficeID(branchOfficeName, customerId); 
				// This stays true when the branch already exists, since no add is attempted in
				// that case.
				Boolean opStatusResult = true;	
				// A site is created only when none with this name exists for the customer;
				// otherwise the existing ID is returned.
				if(branchId == -1L)
				{
					Map replicationDetails = new HashMap();
					Map remoteSettings = new HashMap();
					Map branchDetails = new HashMap();      
					
					branchDetails.put("remoteOfficeName", branchOfficeName);
					branchDetails.put("description", "--");

					// The new site has no distribution server, no proxy and no OS deployment, and
					// it uses the customer's default replication policy.
					branchDetails.put("hasDS", false);
					branchDetails.put("isProxyDefined", false);

					Long replicationPolicyId = ReplicationPolicyUtil.getDefaultRepPolicyId(customerId.longValue());
					remoteSettings.put("compression", "1");
					remoteSettings.put("colorQuality", "16"); // 16	Bits/Pixel		
					branchDetails.put("remoteControlSettings", remoteSettings);
					replicationDetails.put("replicationPolicyID", replicationPolicyId.toString());

					branchDetails.put("replicationPolicy", replicationDetails);
					branchDetails.put("hasOSDeployment", false);

					// Only the status and message are read from the result; the new ID is fetched
					// by name afterwards.
					result = new RemoteOfficeDAOUtil().addOrUpdateRemoteOffice(branchDetails, null, customerId);
					opStatusResult = (Boolean) result.get("status");
					String messageStr = (String) result.get("message");
					// If the add failed, the lookup again returns -1, which the caller records as
					// a failed site.
					branchId = BranchOfficeUtil.getBranchOfficeID(branchOfficeName, customerId); 

					if(opStatusResult == false)
					{
						sdpLogger.log(Level.WARNING,"addSdpBranchOffice() Error in Adding '"+branchOfficeName+"' For CustomerName = " + customerName + " Error Message = "+messageStr);
					}
					else
					{
						sdpLogger.log(Level.INFO,"addSdpBranchOffice() Successfully Added Site '"+branchOfficeName+"' For CustomerName = " + customerName );
					}
				}
			}
			else
			{
				// The branchId passed in is returned unchanged; the caller passes -1.
				sdpLogger.log(Level.WARNING,"addSdpBranchOffice() Cannot Add '"+branchOfficeName+"' due to CustomerName = " + customerName + " does not Exists");
			}
		} catch (Exception ex) {
			sdpLogger.log(Level.WARNING,"addSdpBranchOffice() Exception in Adding '"+branchOfficeName+"' For CustomerName = " + customerName , ex); 
		}
		// Exceptions are caught above, so the caller gets the last value assigned rather than an
		// exception, even though the method declares throws.
		return branchId;
	}

}
