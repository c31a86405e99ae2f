/*
 * Builds the installation report for tracking as one Properties map, from the base details, the
 * tracker's server details, installer log and config files, the database, agent state, startup
 * data and a license check against a reference list. getInstallationDetails drives it: it fills
 * the static dcInstallationDetails map, then the helpers move some keys from that map into a
 * nested Installation_Details JSON string and add more entries. The map is static, so every
 * instance shares it, and setInstallationFailureDetails sees the base values only after
 * getInstallationDetails has filled it. Each helper catches its own exceptions and logs them, so
 * one failing source leaves out only its keys.
 */
package com.adventnet.sym.server.medc;

import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.admin.DCLicenseHandler;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.agent.task.DefaultAgent;
import com.me.dc.server.metracker.factory.METrackerFactoryProvider;
import com.me.dc.server.metracker.factory.METrackerInterface;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.server.metrack.MEInstallationDetails;
import com.me.devicemanagement.onpremise.server.metrack.METrackerDiffUtil;
import com.me.devicemanagement.onpremise.server.metrack.METrackerUtil;
import com.me.devicemanagement.onpremise.start.StartupDataHandler;
import com.me.devicemanagement.onpremise.start.StartupUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.simple.JSONObject;

public class MEDCInstallationDetails extends MEInstallationDetails {

	private Logger logger = Logger.getLogger("METrackLog");
	/**
	 * Shared by all instances, including those from getInstance; null until getInstallationDetails
	 * first runs, and each call to that method replaces it.
	 */
	private static Properties dcInstallationDetails = null;
	private String sourceClass = "MEDCInstallationDetails";

	/**
	 * Key names as they appear in the output: ISCRACK goes in the top-level map, IT_VALUE and the
	 * agent keys in the Installation_Details JSON, so changing a value renames that key for
	 * whoever reads the report.
	 */
	public static final String ISCRACK = "Iscrack";
	public static final String AGENT_INSTALLED_ONCE = "AgentInstalledOnce";
	public static final String MANAGED_COMPUTERS_COUNT = "ManagedComputersCount";
	public static final String IT_VALUE = "it";
	public static final String DEFAULT_AGENT_STATUS = "DefaultAgentStatus";
	public static final String DEFAULT_AGENT_INST_EXIT_VALUE = "DefaultAgentInstExitValue";
	public static final String VALID_AGENT_INSTALLED_IN_MINS = "ValidAgentInstalledInMins";
	public static final String DEFAULT_AGENT_INST_PRECHECK_VALUE = "DefaultAgentInstPreCheckValue";
	public static final String DEFAULT_AGENT_INST_TRIAL_COUNT = "DefaultAgentInstTrialCount";

	@Override
	public Properties getInstallationDetails() {
		SyMLogger.info(logger, sourceClass, "getInstallationDetails", "DCInstallationDetail implementation starts...");
		// Order matters: the base and tracker server details must be in the shared map before
		// setInstallationFailureDetails, which moves some of their keys into the JSON.
		dcInstallationDetails = super.getInstallationDetails();
		METrackerInterface meTrackerImpl = METrackerFactoryProvider.getMETrackerImpl();
		dcInstallationDetails = meTrackerImpl.addServerDetails(dcInstallationDetails);
		JSONObject installation_details = new JSONObject();
		setInstallationFailureDetails(installation_details);
		setDefaultAgentProperties(installation_details);
		// The nested JSON is stored as one string value, since Properties holds text.
		dcInstallationDetails.put("Installation_Details", installation_details.toString());
		// Adds the Startup_Details and Login_Details JSON strings from getStartupDetails.
		dcInstallationDetails.putAll(getStartupFailureDetails());
		dcInstallationDetails.put("Product", getProductName());
		// The value is the string "true" or "false".
		dcInstallationDetails.put(ISCRACK, String.valueOf(isCrackedSetup()?Boolean.TRUE:Boolean.FALSE));
		SyMLogger.info(logger, sourceClass, "getInstallationDetails", "Details Summary : " + getDcInstallationDetails());
		SyMLogger.info(logger, sourceClass, "getInstallationDetails", "DCInstallationDetail implementation ends...");
		return getDcInstallationDetails();
	}
	
	public String getProductName() {
		String productName = "";
		try {
			String confFilePath = System.getProperty("server.home") +File.separator+ "conf" +File.separator+ "general_properties.conf";
			Properties generalProps = StartupUtil.getProperties(confFilePath);
			productName = generalProps.getProperty("productname","");
			// Every digit is stripped, so a productname of "abc12" gives "abc"; a missing key
			// gives "".
			productName = productName.replaceAll("\\d", "");
			
		}catch(Exception e) {
			// If the file can't be read or parsed, the result is the initial "".
			SyMLogger.error(logger, sourceClass, "getProductName", "Exception occurred : ",e);
		}
		
		return productName;
	}

	protected void setInstallationFailureDetails(JSONObject installationProps) {
		try {
			// Null if getInstallationDetails has not run yet; then only the log, file and database
			// values below are added.
			if (dcInstallationDetails != null) {
				if(dcInstallationDetails.containsKey("IsValidMethod"))
				{
					// Each key found is copied into the JSON and then removed from the top-level
					// map, so it is reported once, under Installation_Details.
					installationProps.put("IsValidMethod" , dcInstallationDetails.get("IsValidMethod"));
					dcInstallationDetails.remove("IsValidMethod");
				}	
				
				if (dcInstallationDetails.containsKey("IS_Valid_Customer")) {
					installationProps.put("IS_Valid_Customer", dcInstallationDetails.get("IS_Valid_Customer"));
					dcInstallationDetails.remove("IS_Valid_Customer");
				}
				if (dcInstallationDetails.containsKey("IS_Valid_Remarks")) {
					installationProps.put("IS_Valid_Remarks", dcInstallationDetails.get("IS_Valid_Remarks"));
					dcInstallationDetails.remove("IS_Valid_Remarks");
				}
				if (dcInstallationDetails.containsKey("OS_Country")) {
					installationProps.put("OS_Country", dcInstallationDetails.get("OS_Country"));
					dcInstallationDetails.remove("OS_Country");
				}
				if (dcInstallationDetails.containsKey("Usr_Personalize_Country")) {
					installationProps.put("Usr_Personalize_Country",
							dcInstallationDetails.get("Usr_Personalize_Country"));
					dcInstallationDetails.remove("Usr_Personalize_Country");
				}
				if (dcInstallationDetails.containsKey("OS_Lang")) {
					installationProps.put("OS_Lang", dcInstallationDetails.get("OS_Lang"));
					dcInstallationDetails.remove("OS_Lang");
				}
				if (dcInstallationDetails.containsKey("DID_Status")) {
					SyMLogger.info(logger, sourceClass, "setInsFailureDetails",
							"DID Status : " + dcInstallationDetails.getProperty("DID_Status"));
					installationProps.put("DID_Status", dcInstallationDetails.getProperty("DID_Status"));
					dcInstallationDetails.remove("DID_Status");
				}
				// Unlike the keys around it, Server_Type is copied but not removed, so it is
				// reported both at the top level and in the JSON.
				if (dcInstallationDetails.containsKey("Server_Type")) {
					SyMLogger.info(logger, sourceClass, "setInsFailureDetails",
							"Server Type : " + dcInstallationDetails.getProperty("Server_Type"));

					installationProps.put("Server_Type", dcInstallationDetails.getProperty("Server_Type"));
				}

				if (dcInstallationDetails.containsKey("Associated_SummaryServer_ID")) {
					SyMLogger.info(logger, sourceClass, "setInsFailureDetails",
							"Associated Summary Server ID: "
									+ dcInstallationDetails.getProperty("Associated_SummaryServer_ID"));

					installationProps.put("Associated_SummaryServer_ID",
							dcInstallationDetails.getProperty("Associated_SummaryServer_ID"));
					dcInstallationDetails.remove("Associated_SummaryServer_ID");
				}
			}

			// The log values are added only when found and not empty; getValueFromSystemLogFile
			// returns null when the file or key is missing.
			String errReadmeExitVal = getValueFromSystemLogFile("ErrReadmeExitVal");
			SyMLogger.info(logger, sourceClass, "setInsFailureDetails", "errReadmeExitVal : " + errReadmeExitVal);
			if (errReadmeExitVal != null && !errReadmeExitVal.equalsIgnoreCase("")) {
				installationProps.put("ErrReadmeExitVal", errReadmeExitVal);
			}

			String installerSelectedLang = getValueFromSystemLogFile("InstallerSelectedLang");
			SyMLogger.info(logger, sourceClass, "setInsFailureDetails",
					"InstallerSelectedLang : " + installerSelectedLang);
			if (installerSelectedLang != null && !installerSelectedLang.equalsIgnoreCase("")) {
				installationProps.put("InstallerSelectedLang", installerSelectedLang);
			}

			// The unique key comes from installerKey.conf under the logs folder and is added only
			// when present and not empty.
			Properties uniqueKeyProps = FileAccessUtil.readProperties(
					System.getProperty("server.home") + File.separator + "logs" + File.separator + "installerKey.conf");
			String installerUniqueKey = uniqueKeyProps.getProperty("UniqueKey");
			SyMLogger.info(logger, sourceClass, "setInsFailureDetails", "installerUniqueKey : " + installerUniqueKey);
			if (installerUniqueKey != null && !installerUniqueKey.equalsIgnoreCase("")) {
				installationProps.put("installerUniqueKey", installerUniqueKey);
			}

			// A nested try, so a failed locale lookup for the admin user skips only AdminUserLang
			// and the install.conf step still runs.
			try {
				Locale userLocale = DMUserHandler.getUserLocaleFromDB(DBUtil.getUVHValue("AaaUser:user_id:0"));
				installationProps.put("AdminUserLang", userLocale.getLanguage());
			} catch (Exception e) {
				SyMLogger.error(logger, sourceClass, "getInstallationFailureDetails",
						"Exception on getting AdminUserLang", e);
			}

			String installConfPath = System.getProperty("server.home") + File.separator + "conf" + File.separator
					+ "install.conf";
			// IT_VALUE is added only when install.conf exists and holds that key.
			if (new File(installConfPath).exists()) {
				Properties installProps = FileAccessUtil.readProperties(installConfPath);
				if (installProps.containsKey(IT_VALUE)) {
					installationProps.put(IT_VALUE, String.valueOf(installProps.getProperty(IT_VALUE)));
				}
			}
		} catch (Exception e) {
			// Any other exception stops the remaining steps; keys already put in the JSON stay
			// there.
			SyMLogger.error(logger, sourceClass, "setInsFailureDetails", "Exception occurred : ", e);
		}
	}
	
	public void setDefaultAgentProperties(JSONObject agentDetails) {
		try 
		{		
			// One try covers all seven values, so an exception at any step leaves out that key and
			// every key after it.
			Boolean agentInstalledOnce = getAgentOnceInstalledStatus();
			SyMLogger.info(logger, sourceClass, "getDefaultAgentProperties", "Agent Installed Once : "+agentInstalledOnce);
			agentDetails.put(AGENT_INSTALLED_ONCE, String.valueOf(agentInstalledOnce));
			
			int managedComputersCount = SoMUtil.getInstance().getManagedComputersCount(null);
			SyMLogger.info(logger, sourceClass, "getDefaultAgentProperties", "Managed Computers Count : "+managedComputersCount);
			agentDetails.put(MANAGED_COMPUTERS_COUNT, String.valueOf(managedComputersCount));
			
			String defaultAgentStatus = DefaultAgent.getInstance().getDefaultAgentInstallStatus();
			SyMLogger.info(logger, sourceClass, "getDefaultAgentProperties", "Default Agent Status : "+defaultAgentStatus);
			agentDetails.put(DEFAULT_AGENT_STATUS, defaultAgentStatus);		
			
			int defaultAgtInstExitValue = DefaultAgent.getInstance().getDefAgentInstExitValue();
			SyMLogger.info(logger, sourceClass, "getDefaultAgentProperties", "Default Agent Inst Exit Value : "+defaultAgtInstExitValue);
			agentDetails.put(DEFAULT_AGENT_INST_EXIT_VALUE, String.valueOf(defaultAgtInstExitValue));	
			
			int defaultAgtInstPreCheckValue = DefaultAgent.getInstance().getDefAgentInstPreCheckValue();
			SyMLogger.info(logger, sourceClass, "getDefaultAgentProperties", "Default Agent Inst PreCheck Value : "+defaultAgtInstPreCheckValue);
			agentDetails.put(DEFAULT_AGENT_INST_PRECHECK_VALUE, String.valueOf(defaultAgtInstPreCheckValue));
			
			int defaultAgtInstTrialCount = DefaultAgent.getInstance().getDefAgentInstCount();
			SyMLogger.info(logger, sourceClass, "getDefaultAgentProperties", "Default Agent Inst Trial Count : "+defaultAgtInstTrialCount);
			agentDetails.put(DEFAULT_AGENT_INST_TRIAL_COUNT, String.valueOf(defaultAgtInstTrialCount));
			
			long validAgentInstInMins = DefaultAgent.getInstance().getValidAgentInstDiffTime();
			SyMLogger.info(logger, sourceClass, "getDefaultAgentProperties", "Valid Agent Installed In Mins: "+validAgentInstInMins);
			agentDetails.put(VALID_AGENT_INSTALLED_IN_MINS, String.valueOf(validAgentInstInMins));		
			
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, "getDefaultAgentProperties", "Exception occurred : ", e);
		}
	}

	/**
	 * Returns the text after the separator on the first line of logs/systemlog.txt that starts
	 * with key, or null when the file is missing, no line matches or reading fails.
	 */
	public String getValueFromSystemLogFile(String key) {
		FileReader fileReader = null;
		BufferedReader bufferedReader = null;
		try {
			File file = new File(
					System.getProperty("server.home") + File.separator + "logs" + File.separator + "systemlog.txt");
			if (file.exists()) {
				fileReader = new FileReader(file);
				bufferedReader = new BufferedReader(fileReader);
				String line = "";
				while ((line = bufferedReader.readLine()) != null) {
					// startsWith is a prefix test, so key "Abc" also matches a line starting
					// "AbcDef"; the first matching line wins.
					if (line.trim().length() > 0 && line.trim().startsWith(key)) {
						int index = 0;
						// The index is one past the colon, so the space is kept: for
						// "ErrReadmeExitVal: 3", indexOf(": ") is 16 and the result is " 3".
						if (line.indexOf(": ") != -1) {
							index = line.indexOf(": ") + 1;
						} else {
							// With neither ": " nor "=", indexOf gives -1, the index becomes 0 and
							// the whole line is returned.
							index = line.indexOf("=") + 1;
						}
						return line.substring(index);
					}
				}
			}
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, "getValueFromSystemLogFile", "Exception occurred : ", e);
		}finally {
			// Runs on every path, including the early return inside the loop.
			try {
				if(fileReader != null) {
					fileReader.close();
				}
				if(bufferedReader != null) {
					bufferedReader.close();
				}
			}
			catch(Exception e){
				SyMLogger.error(logger, sourceClass, "getValueFromSystemLogFile", "Exception occurred while closing reader: ", e);
			}
		}
		return null;
	}

	private Properties getDcInstallationDetails() {
		return dcInstallationDetails;
	}

	private Properties getStartupFailureDetails() {
		return getStartupDetails();
	}

	public Properties getStartupDetails() {
		JSONObject startupObj = new JSONObject();
		JSONObject loginObj = new JSONObject();
		Properties startupProps = StartupDataHandler.getStartupData();
		// Port-rotation values are merged in; when a key exists in both, the port-rotated value
		// replaces the startup one.
		startupProps.putAll(getPortRotatedDetails());
		Enumeration e = startupProps.propertyNames();
		while (e.hasMoreElements()) {
			String keyName = (String) e.nextElement();
			// Keys with the LA_ prefix go to Login_Details; all others go to Startup_Details.
			if (keyName.startsWith("LA_")) {
				loginObj.put(keyName, startupProps.getProperty(keyName));
			} else {
				startupObj.put(keyName, startupProps.getProperty(keyName));
			}
		}
		Properties failureProps = new Properties();
		failureProps.put("Startup_Details", startupObj.toString());
		failureProps.put("Login_Details", loginObj.toString());
		return failureProps;
	}

	/**
	 * Reads the reference JSON from CRefDetails in metrack_config.properties, or parses the
	 * built-in literal when that key is absent. It then checks the license company name, then the
	 * user name, then the DID, and returns true at the first match. Any exception, including a
	 * null value reaching checkIfContainsObject's caller here, ends the check with false.
	 */
	public boolean isCrackedSetup() {
		try {
			Properties meTrackConfigProps = FileAccessUtil.readProperties(METrackerDiffUtil.getInstance().getMETrackDir() + File.separator + "metrack_config.properties");
			org.json.JSONObject crackedReferenceJson;
			if (meTrackConfigProps.containsKey("CRefDetails")) {
				crackedReferenceJson = new org.json.JSONObject(meTrackConfigProps.getProperty("CRefDetails"));
			}
			else {
				// Fallback reference JSON, used only when the config file has no CRefDetails key.
				crackedReferenceJson = new org.json.JSONObject("{\"CRefDetails\": {\"companyNames\": [\"Fabrikam\", \"Northwind Crew\", \"ALPHA CREW\", \"XY-CIRCLE Club\"], \"userNames\": [\"Fabrikam operator\", \"Northwind\", \"ALPHA\", \"ALPHIE\", \"XY-CIRCLE\"], \"DIDValues\": [\"84-1225-2019-08-10-06-45-27-44368\", \"45-1224-2019-06-11-08-30-43-3139\", \"45-2019-06-25-17-25-56-22799\", \"45-1224-2019-07-02-11-26-29-85018\", \"45-2019-06-11-08-30-43-3139\", \"45-1224-2021-06-06-10-56-18-16472\", \"45-1224-2021-06-04-10-37-50-14174\", \"45-1224-2021-06-02-04-36-15-48686\", \"45-1224-2021-06-03-06-29-48-61265\", \"45-1224-2021-04-10-13-42-23-68841\", \"45-1224-2021-05-30-15-06-41-26489\", \"45-1228-2021-04-03-13-47-11-8155\", \"45-1224-2021-05-01-12-00-00-62452\", \"45-1224-2021-09-09-08-21-30-4528\", \"151-1404-2023-02-02-10-53-01-38775\"]}}");
			}
			
			DCLicenseHandler dcLicenseHandler = DCLicenseHandler.getInstance();
			String licenseCompanyName = dcLicenseHandler.getCompanyName();
			SyMLogger.info(logger, sourceClass, "setCrackedVersionDetails" , "License company name: " + licenseCompanyName); 
			
			if (crackedReferenceJson.has("companyNames")) {
				JSONArray companyNames = crackedReferenceJson.getJSONArray("companyNames");				
				if (checkIfContainsObject(companyNames, licenseCompanyName)) {
					SyMLogger.info(logger, sourceClass, "setCrackedVersionDetails" , "License with company name, " + licenseCompanyName + " has been identified as cracked.");
					return true;
				}
			}
			
			String licenseUserName = dcLicenseHandler.getUserName();
			SyMLogger.info(logger, sourceClass, "setCrackedVersionDetails" , "License username: " + licenseUserName); 

			if (crackedReferenceJson.has("userNames")) {
				JSONArray userNames = crackedReferenceJson.getJSONArray("userNames");
				if (checkIfContainsObject(userNames, licenseUserName)) {
					SyMLogger.info(logger, sourceClass, "setCrackedVersionDetails" , "License with user name, " + licenseUserName + " has been identified as cracked.");
					return true;
				}
			}
			
			String licenseDIDValue = SyMUtil.getDIDValue();
			SyMLogger.info(logger, sourceClass, "setCrackedVersionDetails" , "License DID value: " + licenseDIDValue); 

			// The DID is not compared when the sentinel DIDNotAvailable is returned, compared
			// case-insensitively.
			if (crackedReferenceJson.has("DIDValues") && !licenseDIDValue.equalsIgnoreCase("DIDNotAvailable")) {
				JSONArray didValues = crackedReferenceJson.getJSONArray("DIDValues");
				if (checkIfContainsObject(didValues, licenseDIDValue)) {
					SyMLogger.info(logger, sourceClass, "setCrackedVersionDetails" , "License with DID value, " + licenseDIDValue + " has been identified as cracked.");
					return true;
				}
			}
			
			SyMLogger.info(logger, sourceClass, "setCrackedVersionDetails" , "License has NOT been identified as cracked.");
		}
		catch (Exception e) {
			SyMLogger.error(logger, sourceClass, "setCrackedVersionDetails", "Error occurred in isCrackedSetup method.", e); 
		}
		
		return false;
	}
	
	/**
	 * Case-insensitive substring test after trimming both sides: "Example Ltd" matches the entry
	 * "example". Any empty entry matches every input, since contains("") is true. A null search
	 * string throws, is caught and gives false, as does a non-string array element.
	 */
	public boolean checkIfContainsObject(JSONArray arrayToCheckIn, String stringToSearch) {
		try {
			stringToSearch = stringToSearch.trim().toLowerCase();
			for (int i = 0; i < arrayToCheckIn.length(); i++) {
				String keyString = arrayToCheckIn.getString(i).trim().toLowerCase();
				if (stringToSearch.contains(keyString)) {
					return true;
				}
			}
			return false;
		}
		catch (Exception e) {
			SyMLogger.error(logger, sourceClass, "checkIfContainsObject", "Error occurred in checkIfContainsObject method.", e); 
		}
		
		return false;
	}

	/**
	 * True only when the onceAgentInstallation param exists and parses as "true",
	 * case-insensitively; a missing or empty param, any other value or an exception gives false.
	 */
	public Boolean getAgentOnceInstalledStatus() {
		try {
			Properties agentOnceInstalledProps = METrackerUtil.getMETrackParams("onceAgentInstallation");
			if (!agentOnceInstalledProps.isEmpty()) {
				if (Boolean.parseBoolean(agentOnceInstalledProps.getProperty("onceAgentInstallation"))) {
					return true;
				}
			}
		}
			
		catch (Exception e) {
			SyMLogger.error(logger, sourceClass, "setAgentOnceInstalledStatus", "Error occurred in setAgentOnceInstalledStatus method.", e);
		}
		
		return false;
	}
	
	public Properties getPortRotatedDetails() {
		try {
			// The file is read from the logs folder; if reading throws, an empty Properties is
			// returned so getStartupDetails can still merge it.
			String propsFile = System.getProperty("server.home") + File.separator + "logs" + File.separator + "port-rotated.props";
			return FileAccessUtil.readProperties(propsFile);
		}
		catch (Exception e) {
			SyMLogger.error(logger, sourceClass, "getPortRotatedDetails", "Error occurred in getPortRotatedDetails method.", e);
		}
		return new Properties();
	}

	/**
	 * Whether the installation's customer is taken as valid: IS_Valid_Customer is "false" for a setup that
	 * isCrackedSetup identifies from the reference list, else "true".
	 */
	public Properties getIsValidInfo() {
		Properties isValidInfo = new Properties();
		isValidInfo.setProperty("IS_Valid_Customer", String.valueOf(!isCrackedSetup()));
		return isValidInfo;
	}

	/**
	 * A new object on each call, but all instances share the static dcInstallationDetails map.
	 */
	public static MEDCInstallationDetails getInstance() {
		return new MEDCInstallationDetails();
	}
	
}
