package com.adventnet.sym.server.medc;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.DataTypeDefinition;
import com.adventnet.db.persistence.metadata.DataTypeManager;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.security.ClientCertAuthDcMeTrack;
import com.me.dc.msp.core.billing.BillingMEDCTracking;
import com.me.galderel.server.admin.task.TokenRegenerationTask;
import com.me.galderel.server.util.SSLCertificateUtil;
import com.me.galderel.server.util.SecurityUtil;
import com.me.devicemanagement.framework.server.certificate.CertificateConstants;
import com.me.devicemanagement.framework.server.certificate.CertificateUtils;
import com.me.devicemanagement.framework.server.certificate.verifier.CertificateVerifier;
import com.me.devicemanagement.onpremise.server.certificate.client.ClientCertificateUtil;
import com.me.devicemanagement.onpremise.server.metrack.METrackerUtil;
import com.me.devicemanagement.onpremise.server.servermonitor.SmStartupHandler;
import com.me.ems.onpremise.security.settings.tc.TCHandler;
import com.me.emsalerts.common.tracking.AlertsTrackingParamUtil;
import com.me.emsalerts.notifications.core.TemplatesUtil;
import com.me.emsalerts.sms.core.CustomSMSProvider;

import java.io.File;
import java.security.cert.Certificate;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Gathers general settings usage details into generalSettingsTrackerProperties, with each add
 * method writing its own keys.
 */
public class MEDCTrackerGenSettingsImpl implements MEDCTracker
{
	private Properties generalSettingsTrackerProperties = new Properties();
	private Logger logger = Logger.getLogger("METrackLog");
	private String sourceClass = "MEDCTrackerGenSettingsImpl";

	private JSONObject addCustomColumnDetails()
	{
		JSONObject customColumnJSON=new JSONObject();
		RelationalAPI relationalAPI=null;
		Connection connection =null;
		DataSet dataSet = null;
		try
		{
			//Getting custom column count
			SelectQuery selectQuery= new SelectQueryImpl(Table.getTable("ColumnDetailsExtn"));
			Join colTblJoin = new Join("ColumnDetailsExtn", "ColumnDetails", new String[]{"COLUMN_ID"},new String[] {"COLUMN_ID"} , 2);
			Join tabTblJoin = new Join("ColumnDetails", "TableDetails", new String[]{"TABLE_ID"},new String[] {"TABLE_ID"} , 2);
            Column colId =  Column.getColumn("ColumnDetails", "COLUMN_ID");
            Column tabId =  Column.getColumn("TableDetails", "TABLE_ID");
            Column tabName =  Column.getColumn("TableDetails", "TABLE_NAME");
            List<Column> selCols = new ArrayList<>();
            selCols.add(tabId);
            selCols.add(tabName);
            // Grouping by table id and name gives one row per table, with the number of custom
            // columns in that table.
            GroupByClause groupByClause = new GroupByClause(selCols);
            selectQuery.addJoin(colTblJoin);
            selectQuery.addJoin(tabTblJoin);
            selectQuery.addSelectColumn(colId.count());
            selectQuery.addSelectColumn(tabName);
            selectQuery.setGroupByClause(groupByClause);
    		relationalAPI =RelationalAPI.getInstance();
    		connection =  relationalAPI.getConnection();
    		dataSet = relationalAPI.executeQuery(selectQuery,connection);
    		while(dataSet.next())
    		{
    			Integer count=(Integer)dataSet.getValue(1);
    			String tableName =(String)dataSet.getValue(2);
    			// Keyed by table name, so a later row with the same name replaces an earlier one.
    			customColumnJSON.put(tableName, count);
    		}
    		// Closed here because dataSet is reassigned below; the finally block closes only the
    		// last result set.
    		dataSet.close();
    		//Getting CustomDataType
    		selectQuery = new SelectQueryImpl(Table.getTable("CustomDataType"));
    		selectQuery.addSelectColumn(Column.getColumn("CustomDataType", "CUSTOMDATATYPE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("CustomDataType", "DATATYPE"));
			dataSet=relationalAPI.executeQuery(selectQuery,connection);
			JSONObject dataTypeJSON=new JSONObject();
			while(dataSet.next())
			{
				String dataType = (String)dataSet.getValue(2);
				// If no definition is found for a data type, dt is null; the exception is caught
				// below and neither property is set.
				DataTypeDefinition dt=DataTypeManager.getDataTypeDefinition(dataType);
                String baseTye = dt.getBaseType();
                dataTypeJSON.put(dataType, baseTye);
			}
			
			// Each key "CC_DeclinedFiles_<ext>" is renamed to "df_<ext>", e.g.
			// "CC_DeclinedFiles_exe" becomes "df_exe". These counts go into the same JSON as the
			// per-table counts, stored as strings.
			JSONObject customColumnDeclinedFiles = METrackerUtil.getMETrackParamsStartsWith("CC_DeclinedFiles_");
			Iterator keys = customColumnDeclinedFiles.keys();
			while(keys.hasNext()){
				String extension =String.valueOf(keys.next());
				String count =String.valueOf(customColumnDeclinedFiles.get(extension));
				extension=extension.replace("CC_DeclinedFiles","df");
				customColumnJSON.put(extension, count);
			}
  			// Both properties are set only after every query above succeeds, so any failure leaves
  			// neither key set, though the partly filled JSON is still returned.
  			generalSettingsTrackerProperties.setProperty("CustomColumnDetails",customColumnJSON.toString());
  			generalSettingsTrackerProperties.setProperty("CustomDataTypeDetails",dataTypeJSON.toString());
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, "Caught Exception while fetching ME Track Details for CustomColumn");
		}
		finally
        {
            // The result set and connection are closed whether or not the queries succeed.
            try
            {
                if(dataSet != null){
                    dataSet.close();
                }
                if(connection!=null){
                    connection.close();
                }
            }
            catch(Exception e)
            {
                logger.log(Level.SEVERE, "Exception while closing Connections for Custom COlumn",e);
            }
        }
		return customColumnJSON;
	}

	private void addBillingUsage()
	{
		try
		{
            logger.log(Level.INFO,"METracking for Billing");
			JSONObject billingJson=new JSONObject();
			BillingMEDCTracking handler=new BillingMEDCTracking();
			Properties properties=handler.getCustomerMappedDetails();
			// org.json drops a key whose value is null, so any detail missing from the returned
			// Properties is left out of the JSON.
			billingJson.put("CurrentCustomersAssociated",properties.get("CurrentCustomersAssociated"));
			billingJson.put("TotalCustomersAssociated",properties.get("TotalCustomersAssociated"));
            
			properties=handler.getPlanAndCycleDetails();
			billingJson.put("ServicePlanCount",properties.get("ServicePlanCount"));
			billingJson.put("Monthly",properties.get("Monthly"));
			billingJson.put("Quarterly",properties.get("Quarterly"));
			billingJson.put("Half-Yearly",properties.get("Half-Yearly"));
			billingJson.put("Yearly",properties.get("Yearly"));
            
            billingJson.put("ConsolidatedBillDownloads",handler.getConsolidatedBillDownloadsCount());
            
			// Neither billing property is set if any handler call above throws.
			generalSettingsTrackerProperties.setProperty("BillingDetails",billingJson.toString());
			generalSettingsTrackerProperties.setProperty("BillingCurrencyUsed",handler.getCurrencyDetails().toString());
			logger.log(Level.INFO,"addBillingUsage Executed");
		}	
		catch (Exception e)
		{
			SyMLogger.error(logger, sourceClass, "trackCustomerBillingUsageCount", "Exception : ", e);
		}
		
	}
		private void addSSLCertificateVerification() {
			JSONObject sslVerificationJson = new JSONObject();
			// This runs outside any try block, so an exception here ends the method before
			// Prod_Cert_Details is set.
			String scValue = Boolean.toString(SecurityUtil.getTrustedCommunicationStatus());
			sslVerificationJson.put("isTrustedCommunicationEnabled", scValue);
			try {
				String apacheRootCert = CertificateConstants.ROOT_CERT_PATH_APACHE;
				String apacheRootKey = CertificateConstants.ROOT_KEY_PATH_APACHE;
				String apacheServerCert = CertificateConstants.LEAF_CERT_PATH_APACHE;
				String nginxRootCrt = CertificateConstants.ROOT_CERT_PATH_NGINX;
				String nginxRootKey = CertificateConstants.ROOT_KEY_PATH_NGINX;
				String nginxServerCert = CertificateConstants.LEAF_CERT_PATH_NGINX;
				String clientDataServerRootCA = CertificateConstants.SERVER_ROOT_CLIENT_DATA_PATH;
				String clientDataDSRootCA = CertificateConstants.getCxRootCertClientDataPath(1L, false);
				JSONObject apache = new JSONObject();
				boolean isCertExist = new File(apacheRootCert).exists();
				boolean isKeyExist = new File(apacheRootKey).exists();
				sslVerificationJson.put("isApacheChainMismatch", isChainMismatch(apacheRootCert, apacheServerCert));
				String fileDetails = "";
				// Both files present gives "DMRootCA.crtDMRootCA.key", only the key gives
				// "DMRootCA.key", neither gives an empty string.
				fileDetails = fileDetails+(isCertExist== true ? "DMRootCA.crt" : "");
				fileDetails = fileDetails+((isKeyExist== true ?  "DMRootCA.key" : ""));
				apache.put("fileDetails", fileDetails);
				// The key pair check needs both files; if either is absent, the result is false
				// without loading anything.
				if (isCertExist && isKeyExist) {
 					apache.put("isModulusValid", CertificateUtils.isValidCertificateAndPrivateKey(CertificateUtils.loadX509CertificateFromFile(new File(apacheRootCert)),
 							CertificateUtils.loadPrivateKeyFromFile(new File(apacheRootKey))));
 				} else {
 					apache.put("isModulusValid", false);
 				}
				JSONObject nginx = new JSONObject();
				isCertExist = new File(nginxRootCrt).exists();
				isKeyExist = new File(nginxRootKey).exists();
				fileDetails = "";
				fileDetails = fileDetails+(isCertExist== true ? "DMRootCA.crt" : "");
				fileDetails = fileDetails+((isKeyExist== true ?  "DMRootCA.key" : ""));
				nginx.put("fileDetails", fileDetails);
				if (isCertExist && isKeyExist) {
 					nginx.put("isModulusValid", CertificateUtils.isValidCertificateAndPrivateKey(CertificateUtils.loadX509CertificateFromFile(new File(nginxRootCrt)),
 							CertificateUtils.loadPrivateKeyFromFile(new File(nginxRootKey))));
 				} else {
 					nginx.put("isModulusValid", false);
 				}
                    
				sslVerificationJson.put("apacheSSLDetails", apache);
				sslVerificationJson.put("nginxSSLDetails", nginx);
				sslVerificationJson.put("isThirdPartySSLInstalled", SSLCertificateUtil.getInstance().isThirdPartySSLInstalled());
				sslVerificationJson.put("isNginxChainMismatch", isChainMismatch(nginxRootCrt, nginxServerCert));
				sslVerificationJson.put("isNginxApacheCertMismatch", compareCerts(apacheRootCert, nginxRootCrt));
				sslVerificationJson.put("isApacheClientCertMismatch", compareCerts(apacheRootCert, clientDataServerRootCA));
				sslVerificationJson.put("isNginxClientCertMismatch", compareCerts(nginxRootCrt, clientDataServerRootCA));
				sslVerificationJson.put("clientCertIssuerName", getCertIssuerName(clientDataServerRootCA));
				sslVerificationJson.put("apacheCertIssuerName", getCertIssuerName(apacheRootCert));
				sslVerificationJson.put("nginxCertIssuerName", getCertIssuerName(nginxRootCrt));
				sslVerificationJson.put("apacheServerCertIssuerName", getCertIssuerName(apacheServerCert));
				sslVerificationJson.put("nginxServerCertIssuerName", getCertIssuerName(nginxServerCert));
				// The client data root path for id 1 is read only on this product edition.
				if (CustomerInfoUtil.isDC()){
					sslVerificationJson.put("dsCertIssuerName", getCertIssuerName(clientDataDSRootCA));
				}
 			}catch(Exception ex) {
 				logger.log(Level.SEVERE,"Exception While METrackData for SSLCertificateVerification",ex);
 			}
 			// Each section has its own try block so one failing lookup does not drop the others.
 			// Prod_Cert_Details is still written with whatever was collected.
 			try
			{
 				JSONObject clientCertAuthDetailJSON=new JSONObject();
 				clientCertAuthDetailJSON.put("IsClientCertAuthEnabled", ClientCertificateUtil.getInstance().isClientCertAuthEnabledFromWebSettings());
 				clientCertAuthDetailJSON.put("IsClientCertAuthEnableDisableCount", ClientCertificateUtil.getInstance().getClientCertAuthEnableDisableCount());
 				clientCertAuthDetailJSON.put("CLIENT_CERT_AUTH_WORKING_COUNT", ClientCertAuthDcMeTrack.getInstance().getClientCertAuthWorkingCount());
 				clientCertAuthDetailJSON.put("CLIENT_CERT_AUTH_STOPPED_WORKING_COUNT", ClientCertAuthDcMeTrack.getInstance().getClientCertAuthStoppedWorkingCount());
 				clientCertAuthDetailJSON.put("CLIENT_CERT_AUTH_NEVER_WORKED_COUNT", ClientCertAuthDcMeTrack.getInstance().getClientCertAuthNeverWorkedCount());
 				sslVerificationJson.put("clientCertificateAuthenticationDetails", clientCertAuthDetailJSON);
 				Logger.getLogger("AgentServerAuthLogger").info("Client Certificate Authentication detail to be posted. "+clientCertAuthDetailJSON);
			} catch(Exception ex) {
				logger.log(Level.SEVERE,"Exception While METrackData for clientCertAuthDetailJSON",ex);
			}
			try
			{
				JSONObject tcDetails = new JSONObject();
				tcDetails.put("sslCommFailedAgentsCount", SecurityUtil.getSSLFailedAgentDSCount());
				try {
					tcDetails.put("isTCPrerequisitesAchieved", TCHandler.getInstance().checkIsTCUpdateSafe());
				} catch(Exception e) {
					// On failure this field holds the exception message instead of a boolean.
					tcDetails.put("isTCPrerequisitesAchieved", e.getMessage());
				}
				String certificateType = com.me.ems.onpremise.security.certificate.api.core.utils.CertificateUtils.getCertificateType();
				tcDetails.put("currentCertificateType", certificateType);
				tcDetails.put("sslFailedEndpointsMap", SecurityUtil.getSSLFailedEndpointsCountBasedOnErrCode());
				tcDetails.put("SSLCertificateSyncStatusMap", SecurityUtil.getSSLCertSyncStatusCountMap());
				tcDetails.put("SSLCertificateSyncFailureMap", SecurityUtil.getSSLCertSyncFailureCountMap());
				tcDetails.put("skipTCEnforcementBasedOnLicenseCount", SecurityUtil.getSecurityParamUsingCachedPersistence("skipTCEnforcementBasedOnLicenseCount"));
				tcDetails.put("isNatMismatchExists", SecurityUtil.getSecurityParamUsingCachedPersistence("isNatMismatchExists"));
				tcDetails.put("isProxyCertImported", SecurityUtil.getSecurityParamUsingCachedPersistence("isProxyCertImported"));
				// Boolean.parseBoolean returns false for null or any text other than "true", so a
				// missing parameter is sent as false.
				tcDetails.put("isTCDisabledManually", Boolean.parseBoolean(SecurityUtil.getSecurityParamUsingCachedPersistence("isTCDisabledManually")));
				sslVerificationJson.put("TrustedCommunicationDetails", tcDetails);
			} catch(Exception ex) {
				logger.log(Level.SEVERE,"Exception while posting TrustedCommunicationDetails ",ex);
			}
			// -1 is reported when the token update count cannot be read.
			int count = -1;
			try {
				new TokenRegenerationTask();
				count = TokenRegenerationTask.getTokenUpdateCount();
			}catch (Exception e) {
				logger.log(Level.INFO, "Exception on retrieving token update count from db ", e);
			}
			sslVerificationJson.put("AuthTokenRegenCount", count);
			generalSettingsTrackerProperties.setProperty("Prod_Cert_Details", String.valueOf(sslVerificationJson));
		}

		private String getCertIssuerName(String certPath) {
			// Any failure to read the certificate or its issuer yields an empty string rather than
			// an exception.
			String issuerName = "";
			try {
			 	issuerName = SSLCertificateUtil.getInstance().getCertificateIssuerDetails(SSLCertificateUtil.getCertificate(certPath)).get("IssuerCertificateName").toString();
			} catch (Exception e) {
			  logger.log(Level.INFO, "Exception retrieving CertIssuerName", e);
			}
			return issuerName;
		}

		private boolean compareCerts(String rootCACert, String nginxrootCACert) {
			boolean flag = false;
			try{	
				flag = CertificateUtils.loadX509CertificateFromFile(new File(rootCACert)).equals(CertificateUtils.loadX509CertificateFromFile(new File(nginxrootCACert)));
			}catch(Exception e){
				logger.log(Level.INFO, "Certificate comparison failure ", e);
			}			
			// True means the two certificates differ. If either file cannot be loaded, flag stays
			// false, so a load failure is also reported as a mismatch.
			return !flag;
		}
	
		/**
		 * The first argument goes into the trust set and the second is the certificate verified
		 * against it; callers pass the root path first and the leaf path second. Any exception,
		 * including a missing or unreadable file, is reported as a mismatch (true).
		 */
		private boolean isChainMismatch(String intermediateCert, String rootCert) {
			File rootCertFile = new File(rootCert);
			File intermediateCertFile = new File(intermediateCert);
			Set<Certificate> intermediateCertificateList = new HashSet<Certificate>(); 
			try {
				intermediateCertificateList.add(CertificateUtils.loadX509CertificateFromFile(intermediateCertFile));
				CertificateVerifier.verifyCertificate(CertificateUtils.loadX509CertificateFromFile(rootCertFile),intermediateCertificateList);
			} catch(Exception e) {
				logger.log(Level.INFO, "Error validating certificate chain for METrack",e);
				return true;
			}
			return false;
		}
    
		private void addSMSSettingsUsageDetails()
		{
			JSONObject smsSettings=new JSONObject();
			try
			{
				smsSettings.put("SMSSettingsConfigured", new CustomSMSProvider().isSMSSettingsConfigured()); 
				smsSettings.put("SMSSettingsConfiguredTime", AlertsTrackingParamUtil.getAlertsTrackingParam("SMS_CONFIGURED_TIME"));
				smsSettings.put("SMSSuccessCount", AlertsTrackingParamUtil.getAlertsTrackingParam("SMS_SUCCESS_COUNT"));
				smsSettings.put("SMSFailureCount", AlertsTrackingParamUtil.getAlertsTrackingParam("SMS_FAILURE_COUNT"));
				smsSettings.put("AlertsConfiguredForSMS", new TemplatesUtil().getAlertsConfiguredForSMS());
			}
			catch(Exception ex)
			{
				logger.log(Level.SEVERE,"Exception while posting SMSSettingsUsageDetails ",ex);
			}
			// Set even after a failure, holding whatever fields were added before it.
			generalSettingsTrackerProperties.setProperty("SMSSettingsDetails", String.valueOf(smsSettings));
		}
		
		private void addServMonEdrDetails()
		{
			JSONObject servMonEdrDetails = SmStartupHandler.getServMonEdrDetails();
			// A null result is stored as the string "null". Exceptions here are not caught and
			// reach the caller.
			generalSettingsTrackerProperties.setProperty("ServMonEdrDetails", String.valueOf(servMonEdrDetails));
		}
	
}
