package com.adventnet.sym.server.medc;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.dc.rebrand.core.RebrandDAOUtil;
import com.me.galderel.server.util.SSLCertificateUtil;
import com.me.galderel.server.util.SecurityUtil;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.server.metrack.METrackerUtil;
import com.me.ems.onpremise.security.securitysettings.SecuritySettingsUtil;

import java.io.File;
import java.io.FileReader;
import java.net.Proxy;
import java.net.URL;
import java.sql.Connection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

// Collects general settings for the tracker: SSL certificate, proxy, security settings, quick
// fixer, MSG firewall audit, helpdesk and rebrand details.
public class MEDCTrackerGenSettingsImpl implements MEDCTracker{

	private Properties generalSettingsTrackerProperties = new Properties();
	private Logger logger = Logger.getLogger("METrackLog");
	public static final String QUICK_FIX_TRACKING = "conf" + File.separator + "User-Conf" + File.separator + "fixTracking.properties";
	private String sourceClass = "MEDCTrackerGenSettingsImpl";

	private void addSSLCertificateDetails() {

		try {

			Boolean itHasIntermediateCertificate = false;

			Boolean isThirdPartySSLInstalled = SSLCertificateUtil.getInstance().isThirdPartySSLInstalled();

			if(isThirdPartySSLInstalled){
				String intermediateCertificateFilePath = SSLCertificateUtil.getInstance().getIntermediateCertificateFilePath();
				// The intermediate certificate counts only with a third-party certificate and a
				// non-empty path.
				if(intermediateCertificateFilePath != null && !intermediateCertificateFilePath.equals("")){
					itHasIntermediateCertificate = true;
				}
			}


			String issuerOrganizationName = SSLCertificateUtil.getInstance().getSSLCertificateOrganizationName();
			// Properties rejects a null value, so a null organization name throws here and none of
			// the later keys in this method, Proxy_Details included, are written.
			generalSettingsTrackerProperties.setProperty("SSL_Provider",issuerOrganizationName);
			generalSettingsTrackerProperties.setProperty("Thirdparty_SSL_Enabled",String.valueOf(isThirdPartySSLInstalled));
			generalSettingsTrackerProperties.setProperty("Using_Intermediate_Cert",String.valueOf(itHasIntermediateCertificate));

			// The proxy probe can block for the connect timeout before this key is written.
			String proxy_Status = getProxyDetails();
			JSONObject proxydetailsJson = new JSONObject();
			proxydetailsJson.put("Proxy_Status", proxy_Status);
			proxydetailsJson.put("Proxy_Authentication_Type", getProxyAuthenticationType());

			generalSettingsTrackerProperties.setProperty("Proxy_Details", String.valueOf(proxydetailsJson));

			String isCertificateModified = SecurityUtil.getSecurityParameter("isCertificateModifiedDuringUpgrade");
			// A missing flag is recorded as false.
			generalSettingsTrackerProperties.setProperty("isCertificateModifiedDuringUpgrade",isCertificateModified != null ? isCertificateModified : "false");
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, "addSSLCertificateDetails", "Exception : ", e);
		}

	}

	/**
	 * Probes the CRS metadata URL through the configured proxy and returns a short status string,
	 * never throwing.
	 */
	public String getProxyAuthenticationType() {

		try {

			String crsbaseUrl = ApiFactoryProvider.getUtilAccessAPI().getCrsBaseUrl();
			String requestURL = crsbaseUrl + "/dc-crs/crs-meta-data.xml";
			URL httpsUrl = new URL(requestURL);

			String proxyType = getProxyDetails();
			Proxy proxy;
			// Only Automatic and Manual are probed; Direct, No_Proxy, Failed and Not_Configured
			// all return NoProxy without a network call.
			if (proxyType.equals("Automatic")) {
				proxy = PatchUtil.getScriptProxy(requestURL);
			} else if (proxyType.equals("Manual")){
				proxy = PatchUtil.getProxy();
			} else {
				return "NoProxy";
			}

			HttpsURLConnection urlConn = (HttpsURLConnection)httpsUrl.openConnection(proxy);
			// Only connecting is bounded, at 30 seconds.
			urlConn.setConnectTimeout(30000);
			try {
				int responseCode = urlConn.getResponseCode();

				if(responseCode == 407) {

					String header = getProxyAuthenticateHeader(urlConn);
					// A 407 reply yields the Proxy-Authenticate values cut to at most 300
					// characters (a 450-character header keeps its first 300); without that header
					// it yields ProxyAuthenticationFailure.
					return !header.equals("NoHeaderFound") ? header.substring(0, Math.min(300, header.length())) : "ProxyAuthenticationFailure";

				} else if(responseCode >= 200 && responseCode <= 299){
					return "ProxyAuthenticationSuccessful";
				}

				// Any other status is reported as its bare number, e.g. "403".
				return String.valueOf(responseCode);

			} catch (Exception ex) {
				return ex.getMessage();

			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getProxyAuthenticationType", e);
		}
		// Reached only when building the URL, choosing the proxy or opening the connection fails.
		return "--";
	}


	/**
	 * Returns the Proxy-Authenticate values as one string, or NoHeaderFound when absent.
	 */
	public String getProxyAuthenticateHeader(HttpsURLConnection urlConn) {

		Map<String, List<String>> headers = urlConn.getHeaderFields();
		if (headers.containsKey("Proxy-Authenticate")) {

			List<String> proxyAuthHeaders = headers.get("Proxy-Authenticate");
			if (proxyAuthHeaders != null) {
				// List.toString joins several challenges as "[A, B]".
				return proxyAuthHeaders.toString();
			}
		}

		return "NoHeaderFound";
	}

	/**
	 * Adds security settings plus WAN HTTPS state and the unknown-compression file count as one
	 * JSON string.
	 */
	private void addSecuritySettingsDetails() {

		try {
			Properties securitySettings = SecuritySettingsUtil.getInstance().getSecuritySettingsDetails();
			securitySettings.put("isHttpsWANEnabled",isHttpsEnabledInWAN());

			String numberOfFailedFilesSP = SecurityUtil.getSecurityParameter("FILE_COUNT_WITH_UNKNOWN_COMPRESSION_TYPE");
			// A missing count is recorded as "0".
			securitySettings.put("FILE_COUNT_WITH_UNKNOWN_COMPRESSION_TYPE",numberOfFailedFilesSP == null ? "0" : numberOfFailedFilesSP);

			generalSettingsTrackerProperties.setProperty("SecuritySettingsDetail",new JSONObject(securitySettings).toString());
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, "addSecuritySettingsDetails", "Exception : ", ex);
		}

	}

	private boolean isHttpsEnabledInWAN() {

		String httpsEnabledInWAN = SecurityUtil.getSecurityParameter("ENABLE_WAN_HTTPS");

		// RAP and MSP setups always report false; otherwise only a parameter equal to "true",
		// ignoring case, gives true.
		if (CustomerInfoUtil.getInstance().isRAP() || CustomerInfoUtil.getInstance().isMSP() ||
			!((httpsEnabledInWAN != null) && (Boolean.valueOf(httpsEnabledInWAN)))) {
			return false;
		}

		return true;
	}

	private void addQuickFixerDetails() {

		try {
			
			String propertyFile = System.getProperty("server.dir") + File.separator + QUICK_FIX_TRACKING;

			if(new File(propertyFile).exists()){
				JSONObject addQuickFixerJSONobj = new JSONObject();

				Properties fixTracking = FileAccessUtil.readProperties(propertyFile);

				// Missing keys are written as empty strings; with no file, no QuickFixer key is
				// written.
				String filename = fixTracking.getProperty("QuickFixerFilename") != null ? fixTracking.getProperty("QuickFixerFilename") : "";
				String status = fixTracking.getProperty("QuickFixerStatus") != null ? fixTracking.getProperty("QuickFixerStatus") : "";
				String date = fixTracking.getProperty("QuickFixerDate") != null ? fixTracking.getProperty("QuickFixerDate") : "";

				addQuickFixerJSONobj.put("QuickFixerFilename", filename);
				addQuickFixerJSONobj.put("QuickFixerStatus", status);
				addQuickFixerJSONobj.put("QuickFixerDate", date);

				generalSettingsTrackerProperties.setProperty("QuickFixer", addQuickFixerJSONobj.toString());
			}


		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, "addSilentMigrationDetails", "Exception : ", ex);
		}

	}
	
	/**
	 * Adds MsgFwAudit.json contents when the tracker config allows it.
	 */
	private void addMsgFwAuditData() {
		try {
			String fileDir = System.getProperty("server.home") + File.separator + "conf"+ File.separator + "METracking" + File.separator + "metrack_config.properties";
			
			Properties properties = FileAccessUtil.readProperties(fileDir);
			if (properties.containsKey("LastDownloadStatus")) {
				// A non-numeric status throws and is caught below, so MSG_FW_AUDIT is then left
				// out.
				int lastDownloadStatus = Integer.valueOf(properties.get("LastDownloadStatus").toString());
				
				// Audit data is attached only for these two download statuses, with the flag set
				// and the JSON file present.
				if (0 == lastDownloadStatus || 10010 == lastDownloadStatus  ) {
					if ( properties.containsKey("EnableMsgFwAuditNew") ) {
						boolean isMsgFwAuditEnabled = Boolean.parseBoolean(properties.get("EnableMsgFwAuditNew").toString());
						if ( isMsgFwAuditEnabled ) {
							File trackerFile = new File(System.getProperty("server.home") + File.separator + "bin" + File.separator + "MsgFwAudit.json");
							if (trackerFile.isFile() && trackerFile.exists()) {
								// The file must hold one JSON object; anything else throws and the
								// key is skipped.
								generalSettingsTrackerProperties.setProperty("MSG_FW_AUDIT", new JSONObject(IOUtils.toString(new FileReader(trackerFile))).toString());
							}
						}    
					}  
				}
			}

		} catch (Exception e) {
			SyMLogger.error(logger,sourceClass,"addMsgFwAuditData","Exception : ",e);
		}
	}

	/**
	 * Maps the stored proxy parameters to a status name; never throws and defaults to
	 * Not_Configured.
	 */
	public static String getProxyDetails() 
	{
		
		String proxy_Status = "Not_Configured";
		try
		{
			
			String proxy_defined = SyMUtil.getSyMParameter("proxy_defined");
			String is_closed_netowrk = SyMUtil.getSyMParameter("is-closed-netowrk");
			String proxy_failed = SyMUtil.getSyMParameter("proxy_failed");
			
			// A failed proxy outranks a defined one, and a closed network outranks any proxy type;
			// type values other than 1, 2 and 4 keep Not_Configured.
			if(proxy_failed!=null && (proxy_failed).equals("true")) {
				proxy_Status = "Failed";
			} else if(proxy_defined!=null && (proxy_defined).equals("true")) {
				// The returned instance is discarded; the call runs before the static proxyType is
				// read.
				DownloadManager.getInstance();
				int proxyType = DownloadManager.proxyType;
				if(is_closed_netowrk != null && (is_closed_netowrk).equals("true") ) 
				{
					proxy_Status = "No_Proxy";
				} 
				else if (proxyType == 1)
				{
					proxy_Status = "Direct";
				} 
				else if (proxyType == 2)
				{
					proxy_Status = "Manual";
				} 
				else if (proxyType == 4)
				{
					proxy_Status = "Automatic";
				} 
			}
		}
		
		catch(Exception ee)
		{
			ee.printStackTrace();
		}
		
		return proxy_Status;
	}
	
	/**
	 * Builds the Helpdesk_Setting entry from the helpdesk tables and tracker counts.
	 */
	public void addHelpDeskSettings() {
		Properties helpdeskProperties = new Properties();
		// Each helper adds its keys to the same Properties and returns it; one helper failing
		// leaves the keys of the others in place.
		helpdeskProperties = addHelpdeskDetails(helpdeskProperties);
		helpdeskProperties = addHelpdeskSettingsDetails(helpdeskProperties);
		helpdeskProperties = addHelpdeskEnabledSettings(helpdeskProperties);
		helpdeskProperties = addHelpdeskTemplateDetails(helpdeskProperties);
		helpdeskProperties = setMeTrackPropertyValues(helpdeskProperties, "ScreenShotCount");
		helpdeskProperties = setMeTrackPropertyValues(helpdeskProperties, "VideoCount");

		JSONObject addHelpDeskJSONobj = new JSONObject();
		addHelpDeskJSONobj = METrackerUtil.createJSONObject(helpdeskProperties);

		generalSettingsTrackerProperties.setProperty("Helpdesk_Setting", addHelpDeskJSONobj.toString());
	}
	
	public Properties addHelpdeskDetails(Properties helpDeskProps) {

		String sourceMethod = "addHelpdeskDetails";
		String fromAddr = null;
		String fromAddrValue = "-";
		Boolean fromAddrEnabled = false;
		String fromAddrEnabledValue = "-";
		Criteria criteria = null;

		try {
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("HelpDeskSettings"));
			query.addSelectColumn(new Column("HelpDeskSettings","EMAIL_SUFFIX"));
			query.addSelectColumn(new Column("HelpDeskSettings","ENABLE_FROM_ADDR"));
			query.addSelectColumn(new Column("HelpDeskSettings","HELP_DESK_SETTINGS_ID"));
			query.setCriteria(criteria);
			DataObject dataObject = SyMUtil.getPersistence().get(query);
			Iterator rows = dataObject.getRows("HelpDeskSettings");
			if (rows.hasNext()) { 
				Row row = (Row)rows.next();
				fromAddr = (String)row.get("EMAIL_SUFFIX");
				// A null column becomes the string "null", which reads as false and gives N.
				fromAddrEnabled = Boolean.valueOf(String.valueOf(row.get("ENABLE_FROM_ADDR")));
				// A suffix of "--" leaves "-", the same value as when no row exists; only the
				// first row is read.
				if (fromAddr != null && !fromAddr.isEmpty() && !fromAddr.equalsIgnoreCase("--")) {
					fromAddrValue = "Y";
				} else if (fromAddr == null || fromAddr.isEmpty()){
					fromAddrValue = "N";
				}
				if(fromAddrEnabled) {
					fromAddrEnabledValue = "Y";
				} else {
					fromAddrEnabledValue = "N";
				}	
			}	
			helpDeskProps.setProperty("From_Addr", fromAddrValue);
			// Y here means ENABLE_FROM_ADDR is true.
			helpDeskProps.setProperty("From_Disabled", fromAddrEnabledValue);
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Error: ", e);
		}
		return helpDeskProps;
	}
	
	public Properties addHelpdeskSettingsDetails(Properties helpDeskProps) {

		String sourceMethod = "addHelpdeskSettingsDetails";
		String toAddr = null;
		String toAddrValue = "-";
		String moduleName = "HELP_DESK";

		try {
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("EMailAddr"));
			query.addSelectColumn(new Column("EMailAddr","EMAIL_ADDR"));
			query.addSelectColumn(new Column("EMailAddr","MODULE"));
			query.addSelectColumn(new Column("EMailAddr","EMAIL_ADDR_ID"));
			Criteria criteria = new Criteria(new Column("EMailAddr","MODULE"), moduleName, 0);
			query.setCriteria(criteria);
			DataObject dataObject = SyMUtil.getPersistence().get(query);
			Iterator rows = dataObject.getRows("EMailAddr");
			if (rows.hasNext()) { 
				Row row = (Row)rows.next();
				toAddr = (String)row.get("EMAIL_ADDR");
				if (toAddr != null && !toAddr.isEmpty()) {
					toAddrValue = "Y";
				} else if (toAddr == null || toAddr.isEmpty()){
					toAddrValue = "N";
				}
			}	
			helpDeskProps.setProperty("To_Addr", toAddrValue);
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Error: ", e);
		}
		return helpDeskProps;
	}
	
	public Properties addHelpdeskEnabledSettings(Properties helpDeskProps) {

		String sourceMethod = "addHelpdeskEnabledSettings";
		Boolean helpdeskEnabled = false;
		String helpdeskEnabledValue = "-";
		Criteria criteria = null;

		try {
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("AgentSettings"));
			query.addSelectColumn(new Column("AgentSettings","SETTINGS_ID"));
			query.addSelectColumn(new Column("AgentSettings","SHOW_SEND_REQ_MENU"));
			query.setCriteria(criteria);
			DataObject dataObject = SyMUtil.getPersistence().get(query);
			Iterator rows = dataObject.getRows("AgentSettings");
			if (rows.hasNext()) { 
				Row row = (Row)rows.next();
				helpdeskEnabled = Boolean.valueOf(String.valueOf(row.get("SHOW_SEND_REQ_MENU")));
				if(helpdeskEnabled) {
					helpdeskEnabledValue = "Y";
				} else {
					helpdeskEnabledValue = "N";
				}	
			}	
			helpDeskProps.setProperty("Helpdesk_Enabled", helpdeskEnabledValue);
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Error: ", e);
		}
		return helpDeskProps;
	}
	
	/**
	 * Counts helpdesk mail templates; the dataset and connection are closed in finally.
	 */
	public Properties addHelpdeskTemplateDetails(Properties helpDeskProps) {

		String sourceMethod = "addHelpdeskTemplateDetails";
		String dataCount = "-";
		RelationalAPI relationalAPI = null;
		Connection conn = null;
		DataSet ds = null;
		Criteria criteria = null;

		try {
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("HelpDeskMailProps"));
			
			// The count query returns one row; "-" remains only when the query fails or the count
			// is null.
			Column templateCount = new Column("HelpDeskMailProps", "HELPDESK_MAILPROPS_ID").count();
			query.addSelectColumn(templateCount);

			query.setCriteria(criteria);
			relationalAPI = RelationalAPI.getInstance();
			conn = relationalAPI.getConnection();
			ds = relationalAPI.executeQuery(query, conn);
			
			while (ds.next()) { 
				Object value = ds.getValue(1);
				if(value != null){
					dataCount = value.toString();
				}	
			}	
			helpDeskProps.setProperty("Helpdesk_Temp", dataCount);
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Error: ", e);
		} finally {
			try {
				 
				if(ds!=null) {
					ds.close();
				}

				if(!conn.isClosed()) {
					conn.close();
				}
			} catch (Exception e) {
					SyMLogger.error(logger, sourceClass, "sourceMethod", "Exception when closing streams : ", e);
			}
		}
		
		return helpDeskProps;
	}
	
	/**
	 * Classifies web console and agent rebranding into None, Logo, Link or Company Name
	 * combinations.
	 */
	private void addRebrandDetails() {

		try {
			JSONObject rebrandJSON = new JSONObject();
			String serverRebranded = SyMUtil.getSyMParameter("IS_REBRANDED");
			String serverURL = SyMUtil.getSyMParameter("HOME_URL");
			// HOME_URL counts as changed whenever it is non-empty.
			boolean isServerLogoRebranded = serverRebranded == null ? false : Boolean.parseBoolean(serverRebranded);
			boolean isUrlChanged = serverURL == null ? false : !serverURL.equals("");
			String dcRebrandString = "None";
	
			if (isServerLogoRebranded && isUrlChanged) {
				dcRebrandString = "Logo and Web Site Link";
			} else if (isServerLogoRebranded) {
				dcRebrandString = "Logo Only";
			} else if (isUrlChanged) {
				dcRebrandString = "Web Site Link Only";
			}
			rebrandJSON.put("WebConsole", dcRebrandString);

			DataObject dataObj = new RebrandDAOUtil().getRebrandDataObject(false, null);
			boolean isAgentLogoRebranded = false;
			boolean isCompanyNameChanged = false;
			if(dataObj!=null && !dataObj.isEmpty()) {
				Row r = dataObj.getRow("DCRebrand");
				// A null IS_REBRANDED or BRAND_TEXT throws here, so no Rebrand_Details key is
				// written at all, not even WebConsole.
				isAgentLogoRebranded = (Boolean) r.get("IS_REBRANDED");
				String companyText = (String) r.get("BRAND_TEXT");
				// The agent logo counts as rebranded only when the brand text also differs from
				// the default, ignoring case.
				isAgentLogoRebranded = isAgentLogoRebranded && !companyText.equalsIgnoreCase(RebrandDAOUtil.defaultBrandText);
				isCompanyNameChanged = !companyText.equalsIgnoreCase(RebrandDAOUtil.defaultBrandText);
			}

			// Reset so the agent result does not inherit the web console value.
			dcRebrandString = "None";
			if (isCompanyNameChanged && isAgentLogoRebranded) {
				dcRebrandString = "Logo and Company Name";
			} else if (isAgentLogoRebranded) {
				dcRebrandString = "Logo Only";
			} else if (isCompanyNameChanged) {
				dcRebrandString = "Company Name Only";
			}
			rebrandJSON.put("Agent", dcRebrandString);
			generalSettingsTrackerProperties.setProperty("Rebrand_Details", rebrandJSON.toString());
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, "sourceMethod", "Exception when adding rebanding details: ", ex);
		}
		
	}	

}
