/*
 * Works out whether the server host meets the minimum hardware for the licensed computer count,
 * and does the same for the SQL Server host when the active database is MSSQL. It then shows or
 * hides an alert box to match. On class load it reads the recorded machine configuration from
 * SystemInfo.conf, collecting the values and writing the file when it is absent or empty, derives
 * requirements from the count and hands both property sets to SystemRequirementsCalculator, which
 * the later checks read. Refresh, restart, migration and license-upgrade entry points update those
 * properties and then call checkAndAlertMinimumSystemRequirement. Per-section JSON status blocks
 * are cached in static fields, cleared when a VM's resources change and rebuilt lazily by the
 * get...Details getters.
 */
package com.me.galderel.server.serverrequirements.manager;

import com.adventnet.sym.server.admin.DCLicenseHandler;
import com.me.dc.common.api.utils.I18N;
import com.me.galderel.server.serverrequirements.constants.HardwareStatus;
import com.me.galderel.server.serverrequirements.constants.SystemReqResponseConstant;
import com.me.galderel.server.serverrequirements.constants.SystemRequirementsConstants;
import com.me.galderel.server.serverrequirements.entity.RemarkStatus;
import com.me.galderel.server.serverrequirements.entity.SystemReqMeTrackData;
import com.me.galderel.server.serverrequirements.utils.ServerRequirementsHelper;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.onpremise.server.scalability.ScalabilityOnPremiseUtil;
import com.me.devicemanagement.onpremise.server.syscheck.MachineSpecsMonitor;
import com.me.devicemanagement.onpremise.server.util.DBUtil;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SystemRequirementsManager
{
	private static final Logger LOGGER = Logger.getLogger("SysStatusLogger");
	/**
	 * Used in place of the count when the count is "Unlimited", so requirements are then sized for
	 * 250 computers.
	 */
	private static final String MIN_COMPUTER_COUNT = "250";
	/**
	 * Resolved to <server.home>/conf/SystemInfo.conf in the static block, where it must be set
	 * before loadSystemInformation runs because that method opens this path.
	 */
	private static final String SYSTEM_INFO_FILE_PATH;

	/**
	 * Cached JSON status blocks served by the get...Details getters, where null means "build on
	 * the next request". serverDetails and sqlServerDetails are cleared when a VM's processor or
	 * RAM changes, and all four are rebuilt together by the no-argument calculateRequirements.
	 */
	private static JSONObject serverDetails = null;
	private static JSONObject sqlServerDetails = null;
	private static JSONObject networkDetails = null;
	private static JSONObject dsServerDetails = null;

	/**
	 * Runs once when the class is first used. Any failure here is caught and logged, so the class
	 * still loads but the two SystemRequirementsCalculator setter calls are skipped.
	 */
	static    
	{
		SYSTEM_INFO_FILE_PATH = System.getProperty("server.home") + File.separator + "conf" + File.separator + "SystemInfo.conf";
		try
		{
			Properties availableProps = loadSystemInformation();
			// An empty result means neither reading the file nor collecting fresh values produced
			// anything, for example when collecting threw inside the write branch of
			// loadSystemInformation.
			if(availableProps.isEmpty())
			{
				LOGGER.log(Level.SEVERE, "Available system properties file is empty");
			}
			else
			{
				String computerCount = availableProps.getProperty(SystemRequirementsConstants.COMPUTER_COUNT.getValue());

				Properties requirementProps = calculateRequirements(computerCount);

				// calculateRequirements returns null whenever it catches an exception, for
				// instance on a null or non-numeric count, and throwing here routes that case to
				// the catch below.
				if(requirementProps== null)
				{
					throw new Exception("Properties files are missing");
				}
				else
				{
					// Both sets are handed over together and only when requirements exist, so this
					// block never stores availability without matching requirements.
					SystemRequirementsCalculator.setAvailableProps(availableProps);
					SystemRequirementsCalculator.setRequirementProps(requirementProps);
				}
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.INFO, "Exception in getting SystemInfo conf file", e);
		}

	}
	/**
	 * Load the available system configuration from conf file
	 */
	private static Properties loadSystemInformation() throws IOException
	{
		LOGGER.log(Level.INFO, "loading system info configuration");
		// There are three outcomes. If the file is missing and cannot be created, fresh values are
		// returned without storing them. If the file has content, its properties are returned. If
		// the file is new, unreadable or empty, fresh values are collected and written back so the
		// next load reads them from disk.
		File sysInfoFile = new File(SYSTEM_INFO_FILE_PATH);
		Properties existingProps = new Properties();
		if(!sysInfoFile.exists())
		{
			LOGGER.log(Level.INFO, "System information file is not available, so creating a new file");
			// A newly created file is empty, so control falls through to the write branch below,
			// while a false result returns collected values that are never written.
			boolean isFileCreated = sysInfoFile.createNewFile();
			if(!isFileCreated)
			{
				return fetchSystemProperties();
			}
		}
		else
		{
			try (FileInputStream fis = new FileInputStream(SYSTEM_INFO_FILE_PATH)) 
			{
				// Read errors are only logged and leave existingProps empty, which sends control
				// to the rewrite branch that overwrites the file.
				existingProps.load(fis);
				LOGGER.log(Level.INFO,"System properties: {0}", existingProps);
			} 
			catch (Exception e) 
			{
				LOGGER.log(Level.INFO, "Exception in reading SystemInfo conf file", e);
			}
		}
		if(!existingProps.isEmpty())
		{
			return existingProps;
		}
		else
		{
			// Opening the output stream truncates the file before values are collected, so if
			// fetchSystemProperties throws, the file is left empty and the returned properties are
			// empty too; if only store fails, the collected values are still returned.
			try (FileOutputStream fos = new FileOutputStream(SYSTEM_INFO_FILE_PATH)) 
			{
				LOGGER.log(Level.INFO, "System configuration file is empty");
				existingProps = fetchSystemProperties();
				existingProps.store(fos, null);
			} 
			catch (Exception e) 
			{
				LOGGER.log(Level.INFO, "Exception in writing SystemInfo conf file", e);
			}
		}
		return existingProps;
	}

	/**
	 * fetching all the system configurations
	 */
	private static Properties fetchSystemProperties()
	{
		// Builds a fresh snapshot from the license counts, server hardware, the remote-database
		// flag and, for MSSQL, SQL Server hardware. A null managed count or a non-numeric count
		// makes parseInt throw, and that exception propagates to the caller.
		Properties sysInfoProps = new Properties();
		String computerCount = DCLicenseHandler.getInstance().getNoOfComutersManaged();
		// A missing server license is counted as "0".
		String serverCount = DCLicenseHandler.getInstance().getNoOfServersLicense()==null?"0":DCLicenseHandler.getInstance().getNoOfServersLicense();
		// Unlimited servers make the whole count "Unlimited" whatever the managed count is.
		// Otherwise the two counts are summed and stored as text, e.g. 200 managed and 50 servers
		// give "250".
		if(serverCount.equalsIgnoreCase("Unlimited"))
		{
			sysInfoProps.put(SystemRequirementsConstants.COMPUTER_COUNT.getValue() , "Unlimited");
		}
		else
		{
			sysInfoProps.put(SystemRequirementsConstants.COMPUTER_COUNT.getValue() , Integer.parseInt(computerCount)+Integer.parseInt(serverCount)+"");
		}

		Properties currentServerInfo = SystemConfigurations.calculateServerInfo();
		sysInfoProps.putAll(currentServerInfo);

		boolean isRemoteDB = DBUtil.isRemoteDB();

		LOGGER.log(Level.INFO, "is this remote DB ?: {0} " , isRemoteDB);
		sysInfoProps.put(SystemRequirementsConstants.IS_REMOTE_DB.getValue(), ""+isRemoteDB);

		String dbName = DBUtil.getActiveDBName();
		boolean isMSSQL = dbName.equalsIgnoreCase("mssql");
		LOGGER.log(Level.INFO, "Is MSSQL: {0}",isMSSQL);
		// IS_MSSQL is written here only when true, so its absence in a fresh snapshot means
		// another database.
		if(isMSSQL)
		{
			sysInfoProps.put(SystemRequirementsConstants.IS_MSSQL.getValue(), "true");
			Properties sqlProperties = SystemConfigurations.calculateSQLServerInfo();
			sysInfoProps.putAll(sqlProperties);
		}
		// IS_REMOTE_PG is set for any remote database that is not MSSQL.
		if(isRemoteDB && !isMSSQL)
		{
			sysInfoProps.put(SystemRequirementsConstants.IS_REMOTE_PG.getValue(), "true");
		}
		
		LOGGER.log(Level.INFO, "System Configuration properties : {0}",sysInfoProps);

		return sysInfoProps;
	}

	/**
	 * calculate Server, SQL Server Requirements
	 */
	private static Properties calculateRequirements(String computerCount)
	{
		LOGGER.log(Level.INFO, "calculating system requirements");
		// Returns null instead of throwing on any failure, such as a null or unparsable count, so
		// callers must check the result.
		Properties requirementProps=null;
		try
		{
			LOGGER.log(Level.INFO, "Computer Count: {0}",computerCount);
			// "Unlimited" in any letter case becomes 250, and any other value must parse as an
			// int, e.g. "1200" becomes 1200.
			int computerCountNum = Integer.parseInt(computerCount.equalsIgnoreCase("Unlimited")?MIN_COMPUTER_COUNT:computerCount);

			// The count is passed to the reader before calcRequiredBasedOnCompCount, which takes
			// no argument, so this order must be kept.
			SystemRequirementsReader.setComputerCount(computerCountNum);
			LOGGER.log(Level.INFO, "calculating requirement based on computer count");
			requirementProps = SystemRequirementsReader.calcRequiredBasedOnCompCount();

		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while calculateRequirements:",e);
		}
		return requirementProps;
	}

	/**
	 * check for Vm resource changes on refresh
	 */
	public static void checkForVMResourceChangeOnRefresh()
	{
		LOGGER.log(Level.INFO, "checking Vm resource changes");
		try 
		{
			// The eligibility check comes first so ineligible servers never probe their hardware.
			boolean isFeatureDisabled = !ServerRequirementsHelper.isFeatureEnabled();
			if(isFeatureDisabled)
			{
				LOGGER.log(Level.INFO, "This server is not eligible for system requirement feature");
				return;
			}
			Properties availableProps = SystemRequirementsCalculator.getAvailableProps();
			Properties newProps = new Properties();

			String isVMStr = availableProps.getProperty(SystemRequirementsConstants.SERVER_IS_VM.getValue());
			String isSQLVMStr = availableProps.getProperty(SystemRequirementsConstants.SQL_SERVER_IS_VM.getValue());

			// Missing flags or flags other than "true" parse as false, so those hosts are skipped
			// entirely.
			boolean isVM = Boolean.parseBoolean(isVMStr);
			boolean isSQLVM = Boolean.parseBoolean(isSQLVMStr);

			LOGGER.log(Level.INFO, "Is Server VM = {0}, Is SQL VM = {1}",new Object[] {isVM, isSQLVM});

			if(isVM)
			{
				Properties currentProcessorProperties = SystemConfigurations.getCurrentProcessor(SystemRequirementsConstants.DESKTOP_CENTRAL_SERVER);

				// Values are compared as strings, ignoring case. A missing current value throws
				// and is caught below, while a missing stored value simply counts as a change.
				boolean isCoresChanged = !currentProcessorProperties.getProperty(SystemRequirementsConstants.SERVER_CORE_COUNT.getValue()).equalsIgnoreCase(availableProps.getProperty(SystemRequirementsConstants.SERVER_CORE_COUNT.getValue()));
				boolean isThreadChanged = !currentProcessorProperties.getProperty(SystemRequirementsConstants.SERVER_THREAD_COUNT.getValue()).equalsIgnoreCase(availableProps.getProperty(SystemRequirementsConstants.SERVER_THREAD_COUNT.getValue()));
				if(isCoresChanged || isThreadChanged)
				{
					LOGGER.log(Level.INFO,"Server VM Processor changed! - Going to check for Minimum System Requirement");
					newProps.putAll(currentProcessorProperties);
					// Clearing the cached block makes getServerDetails rebuild it on its next
					// call.
					serverDetails=null;
				}
				Properties currRamProperties = SystemConfigurations.checkRamChanges(SystemRequirementsConstants.DESKTOP_CENTRAL_SERVER);

				String currentRam = currRamProperties.getProperty(SystemRequirementsConstants.SERVER_RAM.getValue());
				String previouslyPresentRam = availableProps.getProperty(SystemRequirementsConstants.SERVER_RAM.getValue());

				// E.g. a stored "8" against a current "16" copies the RAM group into newProps;
				// only groups that differ are copied.
				boolean isRamChanged = !currentRam.equalsIgnoreCase(previouslyPresentRam);
				if(isRamChanged)
				{
					newProps.putAll(currRamProperties);
					serverDetails=null;
				}

			}

			if(isSQLVM)
			{
				Properties currSqlProcessorProps = SystemConfigurations.getCurrentProcessor(SystemRequirementsConstants.SQL_SERVER);

				boolean isSQLCoresChanged = !currSqlProcessorProps.getProperty(SystemRequirementsConstants.SQL_SERVER_CORE_COUNT.getValue()).equalsIgnoreCase(availableProps.getProperty(SystemRequirementsConstants.SQL_SERVER_CORE_COUNT.getValue()));
				boolean isSQLThreadsChanged = !currSqlProcessorProps.getProperty(SystemRequirementsConstants.SQL_SERVER_THREAD_COUNT.getValue()).equalsIgnoreCase(availableProps.getProperty(SystemRequirementsConstants.SQL_SERVER_THREAD_COUNT.getValue()));

				if(isSQLCoresChanged || isSQLThreadsChanged)
				{
					LOGGER.log(Level.INFO,"SQL Server VM Processor changed! - Going to check for Minimum System Requirement");
					newProps.putAll(currSqlProcessorProps);
					sqlServerDetails=null;
				}

				Properties currSqlRamProps =  SystemConfigurations.checkRamChanges(SystemRequirementsConstants.SQL_SERVER);
				boolean isSqlRamChanged = !currSqlRamProps.getProperty(SystemRequirementsConstants.SQL_SERVER_RAM.getValue()).equalsIgnoreCase(availableProps.getProperty(SystemRequirementsConstants.SQL_SERVER_RAM.getValue()));
				if(isSqlRamChanged)
				{
					newProps.putAll(currSqlRamProps);
					sqlServerDetails=null;
				}
			}

			// Nothing is written or rechecked when every compared value matches. Otherwise only
			// the changed keys are merged and the alert is re-evaluated without recalculating
			// requirements.
			if(!newProps.isEmpty())
			{
				SystemRequirementsCalculator.updateProperty(newProps);
				checkAndAlertMinimumSystemRequirement(false);
			}
		} 
		catch (Exception e) 
		{
			LOGGER.log(Level.WARNING,"Exception while checkForVMResourceChangeOnRefresh",e);
		}
	}

	/**
	 * check if the current systems satisfies the minimum requirement and show/hide the alert box Method
	 */
	public static void checkAndAlertMinimumSystemRequirement(boolean recalculateAll)
	{
		try
		{
			// When the feature is off the alert is hidden explicitly rather than left in its last
			// state.
			boolean isFeatureDisabled = !ServerRequirementsHelper.isFeatureEnabled();
			if(isFeatureDisabled)
			{
				ServerRequirementsHelper.disableAlertBox();
				return ;
			}

			// True re-collects every system value and requirement before the check, while false
			// reuses what SystemRequirementsCalculator already holds.
			if(recalculateAll)
			{
				LOGGER.log(Level.INFO, "Recalculating all the requirements ");
				calculateRequirements();
			}

			// Any exception from here on reaches the catch, which hides the alert, so an error
			// never leaves it shown.
			boolean isSatisfied = isMinimumRequirementSatisfied();

			if(! isSatisfied )
				ServerRequirementsHelper.enableAlertBox();
			else
				ServerRequirementsHelper.disableAlertBox();	


			Properties availableProperties = SystemRequirementsCalculator.getAvailableProps();
			Properties requirementProperties = SystemRequirementsCalculator.getRequirementProps();
			ServerRequirementsHelper.logSystemDetails(availableProperties, requirementProperties);//Logging the System Configuration
		}
		catch(Exception e)
		{
			ServerRequirementsHelper.disableAlertBox();
			LOGGER.log(Level.SEVERE,"Exception while checkAndAlertMinimumSystemRequirement - Hiding Alert message",e);
		}
	}

	/**
	 * calculate Server Requirement
	 */
	private static void calculateRequirements()
	{
		// The fresh snapshot must be stored before the count is read back, so the requirements use
		// the current license count; a null from calculateRequirements is still passed to
		// setRequirementProps.
		Properties properties = fetchSystemProperties();
		SystemRequirementsCalculator.updateProperty(properties);
		
		Properties availableProperties = SystemRequirementsCalculator.getAvailableProps();
		String computerCount = availableProperties.getProperty(SystemRequirementsConstants.COMPUTER_COUNT.getValue());
		Properties requirementProps = calculateRequirements(computerCount);
		SystemRequirementsCalculator.setRequirementProps(requirementProps);
		
		// All four cached blocks are rebuilt eagerly here, unlike the lazy getters.
		serverDetails = getServerDetailJSON();
		sqlServerDetails = getSQLServerDetailJSON();
		networkDetails = getNetworkDetailsJSON();
		dsServerDetails = getDsServerDetailJSON();
	}

	/**
	 * check if the current system satisfies the minimum system requirement
	 */
	private static boolean isMinimumRequirementSatisfied()
	{
		// Rebuilds both blocks instead of reusing the caches, refreshing them as a side effect.
		// The result is true only if the server block is SUFFICIENT and the SQL block is either
		// absent, as for non-MSSQL or a failed build, or SUFFICIENT. A null server block throws,
		// which callers handle.
		boolean serverStatus = false;
		serverDetails = getServerDetailJSON();
		sqlServerDetails = getSQLServerDetailJSON();

		int serverStatusCode = (int) serverDetails.get(SystemReqResponseConstant.STATUS_CODE.getKey());
		if(HardwareStatus.valueOfCode(serverStatusCode)== HardwareStatus.SUFFICIENT)
		{
			serverStatus = true;
		}
		boolean sqlServerStatus = false;
		if(sqlServerDetails==null)
		{
			sqlServerStatus = true;
		}
		else
		{
			int sqlServerStatusCode = (int) sqlServerDetails.get(SystemReqResponseConstant.STATUS_CODE.getKey());
			if(HardwareStatus.valueOfCode(sqlServerStatusCode)== HardwareStatus.SUFFICIENT)
			{
				sqlServerStatus = true;
			}
		}
		return (serverStatus && sqlServerStatus);
	}

	/**
	 * Sets the system requirement validation enabled.
	 */
	private static void setSysReqValidationEnabled(boolean isEnabled) 
	{
		// Persisted as the text "true" or "false".
		SyMUtil.updateServerParameter("VALIDATE_MINIMUM_SYS_REQUIREMENT", String.valueOf(isEnabled));
		LOGGER.log(Level.INFO, "Set VALIDATE_MINIMUM_SYS_REQUIREMENT : {0}", isEnabled);
	}

	/**
	 * Gets the Server details JSON.
	 */
	public static JSONObject getServerDetailJSON()
	{
		try 
		{
			// Built fresh on every call as title, status code, status message and an info array
			// holding the processor, RAM and disk remarks in that order, or null on any exception.
			JSONObject serverStatus = new JSONObject();

			String titleStr = SystemRequirementsConstants.DESKTOP_CENTRAL_SERVER.getValue();

			JSONArray infoArray = new JSONArray();

			RemarkStatus processorInfo = SystemRequirementsCalculator.getServerProcessorInfo();
			int processorStatus = processorInfo.getRemarksStatus();

			RemarkStatus ramInfo = SystemRequirementsCalculator.getServerRAMInfo();
			int ramStatus = ramInfo.getRemarksStatus();

			RemarkStatus hardDiskInfo = SystemRequirementsCalculator.getServerHardDiskInfo();
			int diskStatus = hardDiskInfo.getRemarksStatus();

			// The overall status combines exactly the three remark statuses gathered above.
			HardwareStatus status = SystemRequirementsCalculator.getServerStatusCode(ramStatus, processorStatus, diskStatus);

			// new JSONObject on a bean turns each RemarkStatus into JSON through its public
			// getters.
			infoArray.put(new JSONObject(processorInfo));
			infoArray.put(new JSONObject(ramInfo));
			infoArray.put(new JSONObject(hardDiskInfo));

			serverStatus.put(SystemReqResponseConstant.TITLE.getKey(), titleStr);
			serverStatus.put(SystemReqResponseConstant.STATUS_CODE.getKey(), status.getStatusCode());
			serverStatus.put(SystemReqResponseConstant.STATUS_MESSAGE.getKey(), status.getMessage());
			serverStatus.put(SystemReqResponseConstant.INFO.getKey(), infoArray);

			return serverStatus;
		} 
		catch (Exception e) 
		{
			LOGGER.log(Level.SEVERE,"Exception while getServerDetailJSON ",e);
		}
		return null;
	}
	public static JSONObject getServerDetails()
	{
		// Lazy cache: a null block is rebuilt here, and if rebuilding fails null is returned and
		// the next call tries again.
		if(serverDetails == null)
		{
			serverDetails = getServerDetailJSON();
		}
		return serverDetails;
	}

	/**
	 * Gets the SQL Server details JSON.
	 */
	public static JSONObject getSQLServerDetailJSON()
	{
		try 
		{
			// Returns null for any non-MSSQL database, which isMinimumRequirementSatisfied treats
			// as having no SQL section to check.
			boolean isMSSQL = DBUtil.getActiveDBName().equalsIgnoreCase("mssql");
			if(!isMSSQL)
			{
				return null;
			}

			JSONObject serverStatus = new JSONObject();

			String titleStr = SystemRequirementsConstants.SQL_SERVER.getValue();

			JSONArray infoArray = new JSONArray();

			RemarkStatus processorInfo = SystemRequirementsCalculator.getSQLServerProcessorInfo();
			int processorStatus = processorInfo.getRemarksStatus();

			RemarkStatus ramInfo = SystemRequirementsCalculator.getSQLServerRAMInfo();
			int ramStatus = ramInfo.getRemarksStatus();

			RemarkStatus hardDiskInfo = SystemRequirementsCalculator.getSQLServerHardDiskInfo();

			int diskStatus = hardDiskInfo.getRemarksStatus();

			// The edition remark is reported in the info array but takes no part in the combined
			// status.
			RemarkStatus editionInfo = SystemRequirementsCalculator.getSQLServerEditionInfo();

			HardwareStatus status = SystemRequirementsCalculator.getServerStatusCode(ramStatus, processorStatus, diskStatus);


			infoArray.put( processorInfo);
			infoArray.put( ramInfo);
			infoArray.put( hardDiskInfo);
			infoArray.put( editionInfo);

			serverStatus.put(SystemReqResponseConstant.TITLE.getKey(), titleStr);
			serverStatus.put(SystemReqResponseConstant.STATUS_CODE.getKey(), status.getStatusCode());
			serverStatus.put(SystemReqResponseConstant.STATUS_MESSAGE.getKey(), status.getMessage());
			serverStatus.put(SystemReqResponseConstant.INFO.getKey(), infoArray);

			return serverStatus;
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.SEVERE,"Exception while getSQLServerDetailJSON ",e);
		}
		return null;
	}

	/**
	 * Gets the network information.
	 *
	 * @return the network details JSON
	 */
	public static JSONObject getNetworkDetailsJSON()
	{
		try 
		{
			// Purely informational: the status is always INFORMATION and nothing is measured.
			JSONObject serverStatus = new JSONObject();
			String titleStr = SystemRequirementsConstants.NETWORK_REQUIREMENT.getValue();
			HardwareStatus status = HardwareStatus.INFORMATION;
			String statusMsg = status.getMessage();			
			JSONArray infoArray = new JSONArray();

			JSONObject details1 = new JSONObject();
			details1.put("details", I18N.getMsg("dc.rest.api.server.system_requirement.nwRequirement_content1"));

			JSONObject details2 = new JSONObject();
			// The "#{LINK_0}" placeholder in the details text is matched by the LINK_0 entry under
			// attributes, which carries the text, target and URL to render in its place.
			details2.put("details", "#{LINK_0}");
			JSONObject attributeObj = new JSONObject();
			JSONObject linkObj = new JSONObject();
			linkObj.put("linkText", "Learn more");
			linkObj.put("placeHolder", "#{LINK_0}");
			linkObj.put("target", "_blank");
			linkObj.put("type", "link");
			linkObj.put("url", "https://www.vendor.example/products/endpoint-server/bandwidth-requirement.html");
			attributeObj.put("LINK_0", linkObj);
			details2.put("attributes", attributeObj);

			infoArray.put(details1);
			infoArray.put(details2);

			serverStatus.put(SystemReqResponseConstant.TITLE.getKey(), titleStr);
			serverStatus.put(SystemReqResponseConstant.STATUS_CODE.getKey(), status.getStatusCode());
			serverStatus.put(SystemReqResponseConstant.STATUS_MESSAGE.getKey(), statusMsg);
			serverStatus.put(SystemReqResponseConstant.INFO.getKey(), infoArray);

			return serverStatus;
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.SEVERE,"Exception while getNetworkDetailsJSON ",e);
		}
		return null;
	}

	public static JSONObject getNetworkDetails()
	{
		if(networkDetails == null)
		{
			networkDetails = getNetworkDetailsJSON();
		}
		return networkDetails;
	}

	public static JSONObject getDsServerDetails()
	{
		// Same lazy caching as getServerDetails: rebuilt only while null.
		if(dsServerDetails == null)
		{
			dsServerDetails = getDsServerDetailJSON();
		} 
		return dsServerDetails;
	}

	/**
	 * Gets the Distribution Server details JSON.
	 */
	public static JSONObject getDsServerDetailJSON()
	{
		try 
		{
			JSONObject serverStatus = new JSONObject();
			String titleStr = SystemRequirementsConstants.DISTRIBUTION_SERVER.getValue();
			HardwareStatus status = HardwareStatus.INFORMATION;
			String statusMsg = status.getMessage();
			JSONArray infoArray = new JSONArray();

			// The edition chooses which two messages and which help link are shown, and the status
			// is INFORMATION either way.
			boolean isProfessionalEdition = LicenseProvider.getInstance().isProfessionalEdition();

			JSONObject details1 = new JSONObject();
			if (isProfessionalEdition) 
			{
				details1.put("details", "#{LINK_0} " + I18N.getMsg("dc.rest.api.server.system_requirement.prof_edition_ds_content1"));
				infoArray.put(details1);
				JSONObject details2 = new JSONObject();
				details2.put("details", "#{LINK_0} " + I18N.getMsg("dc.rest.api.server.system_requirement.prof_edition_ds_content2"));
				JSONObject attributeObj = new JSONObject();
				JSONObject linkObj = new JSONObject();
				linkObj.put("linkText", "Learn more");
				linkObj.put("placeHolder", "#{LINK_0}");
				linkObj.put("target", "_blank");
				linkObj.put("type", "link");
				linkObj.put("url", "https://www.vendor.example/products/endpoint-server/edition-comparison-matrix.html");
				attributeObj.put("LINK_0", linkObj);
				details2.put("attributes", attributeObj);

				infoArray.put(details2);

			} 
			else 
			{
				details1.put("details", I18N.getMsg("dc.rest.api.server.system_requirement.disserver_content1"));
				infoArray.put(details1);

				JSONObject details2 = new JSONObject();
				details2.put("details", "#{LINK_0} " + I18N.getMsg("dc.rest.api.server.system_requirement.disserver_content2"));
				JSONObject attributeObj = new JSONObject();
				JSONObject linkObj = new JSONObject();
				linkObj.put("linkText", "Learn more");
				linkObj.put("placeHolder", "#{LINK_0}");
				linkObj.put("target", "_blank");
				linkObj.put("type", "link");
				linkObj.put("url", "https://www.vendor.example/products/endpoint-server/distribution-server-data-replication.html");
				attributeObj.put("LINK_0", linkObj);
				details2.put("attributes", attributeObj);

				infoArray.put(details2);
			}

			serverStatus.put(SystemReqResponseConstant.TITLE.getKey(), titleStr);
			serverStatus.put(SystemReqResponseConstant.STATUS_CODE.getKey(), status.getStatusCode());
			serverStatus.put(SystemReqResponseConstant.STATUS_MESSAGE.getKey(), statusMsg);
			serverStatus.put(SystemReqResponseConstant.INFO.getKey(), infoArray);
			return serverStatus;
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.INFO,"Exception while getDisServerDetailJSON",e);
		}
		return null;
	}

	/**
	 * check for System configuration changes on server restart
	 */
	public static void checkForSystemConfigurationChanges()
	{
		try 
		{
			LOGGER.log(Level.INFO, "Checking for System configuration changes on server restart");

			// Server and database migration are checked independently, and each one detected
			// records its time and re-evaluates the alert through checkIfSystemReqSatisfiesOn.
			Map<SystemRequirementsConstants , String> serverMigrationMap = SystemRequirementsCalculator.checkForServerMigration();

			boolean isServerMigrated = Boolean.parseBoolean(serverMigrationMap.get(SystemRequirementsConstants.SERVER_MIGRATION));

			if(isServerMigrated)
			{
				String lastMigrationTime = serverMigrationMap.get(SystemRequirementsConstants.LAST_SERVER_MIGRATION_UPDATED_TIME);
				checkIfSystemReqSatisfiesOn(SystemRequirementsConstants.SERVER_MIGRATION, lastMigrationTime);
			}

			Map<SystemRequirementsConstants , String> dbMigration = SystemRequirementsCalculator.checkForDBMigration();

			boolean isDBMigrated = Boolean.parseBoolean(dbMigration.get(SystemRequirementsConstants.DB_SERVER_CHANGE));
			if(isDBMigrated)
			{
				String lastMigrationTime = dbMigration.get(SystemRequirementsConstants.LAST_DB_MIGRATION_UPDATED_TIME);
				checkIfSystemReqSatisfiesOn(SystemRequirementsConstants.DB_SERVER_CHANGE, lastMigrationTime);
			}

			// Hardware is compared only when neither migration was detected, and a change triggers
			// a full recalculation, including the computer count.
			if(!isDBMigrated && !isServerMigrated)
			{
				Properties availableProperties = SystemRequirementsCalculator.getAvailableProps();
				
				boolean recalculateAll = SystemConfigurations.checkForHardwareChanges(availableProperties);

				if(recalculateAll)
				{
					//System Requirements should be recalculated as the hardware has changed.
					checkAndAlertMinimumSystemRequirement(true);
				}
			}

		} catch (Exception e) 
		{
			LOGGER.log(Level.WARNING,"Exception while checkForSystemConfigurationChanges",e);
		}
	}

	public static void checkIfSystemReqSatisfiesOn(SystemRequirementsConstants action, String paramValue)
	{
		// Collects only the keys the action affects, stores them, then re-evaluates the alert
		// without a full recalculation. Any action other than the three cases stores nothing but
		// still re-evaluates.
		Properties properties = new Properties();
		try 
		{
			switch(action)
			{
			case LICENSE_UPGRADE:
				LOGGER.log(Level.INFO,"License upgraded! - Going to check for Minimum System Requirement");
				// Turns requirement validation on before the new count is applied.
				setSysReqValidationEnabled(Boolean.TRUE);

				String computerCountStr = DCLicenseHandler.getInstance().getNoOfComutersManaged();
				String serverCount = DCLicenseHandler.getInstance().getNoOfServersLicense()==null?"0":DCLicenseHandler.getInstance().getNoOfServersLicense();
				// The stored count is managed computers plus licensed servers, e.g. 200 + 50 gives
				// "250". A non-numeric value such as "Unlimited" makes parseInt throw, and the
				// catch below then skips the alert check.
				properties.setProperty(SystemRequirementsConstants.COMPUTER_COUNT.getValue() , Integer.parseInt(computerCountStr)+Integer.parseInt(serverCount)+"");
				SystemRequirementsCalculator.updateProperty(properties);

				LOGGER.log(Level.INFO,"current computer count after license is upgraded: {0}",computerCountStr);
				Properties requirementProps = calculateRequirements(computerCountStr);
				SystemRequirementsCalculator.setRequirementProps(requirementProps);;
				break;

			case SERVER_MIGRATION:
				LOGGER.log(Level.INFO,"Server Migrated! - Going to check for Minimum System Requirement");
				// paramValue carries the last migration time, recorded alongside the freshly
				// collected server hardware.
				properties.setProperty(SystemRequirementsConstants.LAST_SERVER_MIGRATION_UPDATED_TIME.getValue(), paramValue);

				Properties serverProps = SystemConfigurations.calculateServerInfo();
				properties.putAll(serverProps);
				SystemRequirementsCalculator.updateProperty(properties);
				break;

			case DB_SERVER_CHANGE:
				LOGGER.log(Level.INFO,"DB Server Migrated! - Going to check for Minimum System Requirement");
				properties.setProperty(SystemRequirementsConstants.LAST_DB_MIGRATION_UPDATED_TIME.getValue(), paramValue);

				boolean isRemoteDB = DBUtil.isRemoteDB();						
				// Both database flags are rewritten, IS_MSSQL included even when false, and SQL
				// Server hardware is collected only for MSSQL.
				properties.put(SystemRequirementsConstants.IS_REMOTE_DB.getValue(), ""+isRemoteDB);

				boolean isMSSQL = DBUtil.getActiveDBName().equalsIgnoreCase("mssql");
				properties.setProperty(SystemRequirementsConstants.IS_MSSQL.getValue(), isMSSQL+"");

				if(isMSSQL)
				{
					Properties sqlServerProps = SystemConfigurations.calculateSQLServerInfo();
					properties.putAll(sqlServerProps);	
				}
				SystemRequirementsCalculator.updateProperty(properties);
				break;

			default:
				break;
			}
			checkAndAlertMinimumSystemRequirement(false);

		} catch (Exception e) 
		{
			// The exception is passed as a message argument, so its text is logged but not its
			// stack trace.
			LOGGER.log(Level.INFO,"Exception while checkIfSystemReqSatisfiesOn action : {0}: {1}",new Object[]{action, e});
		}
	}

	/**
	 * Gets the title.
	 *
	 * @return the title
	 */
	public static String getTitle()
	{
		Properties availableProps = SystemRequirementsCalculator.getAvailableProps();
		// The stored count is inserted into the title, so it may read "Unlimited", or hold nothing
		// if no count was recorded.
		return I18N.getMsg("dc.rest.api.server.system_requirement.title", availableProps.getProperty(SystemRequirementsConstants.COMPUTER_COUNT.getValue()));
	}

	/**
	 * Gets the description.
	 *
	 * @return the description
	 */
	public static String getDescription()
	{
		return I18N.getMsg("dc.rest.api.server.system_requirement.description");
	}

	/**
	 * Gets the metrack data.
	 */
	public static String getMeTrackData() 
	{
		SystemReqMeTrackData systemReqMeTrackData = new SystemReqMeTrackData();
		Properties availableProps = SystemRequirementsCalculator.getAvailableProps();
		JSONObject jsonObject = new JSONObject();
		try
		{
			// The status goes in as "1" when satisfied and "0" otherwise, added to the Properties
			// returned by getAvailableProps before the data is built.
			boolean status = isMinimumRequirementSatisfied();	
			availableProps.put(SystemRequirementsConstants.STATUS.getValue(), String.valueOf(status ? 1 : 0));
			systemReqMeTrackData = ServerRequirementsHelper.buildMeTrackData(availableProps);
			JSONObject json = systemReqMeTrackData.getJSONObject();
			// The payload has "v" set to 1, "o" holding the built data and "n" holding the
			// machine-spec results. It is stored, and then the summary string is written to
			// install.conf.
			jsonObject.put("v", 1);
			jsonObject.put("o", json);

			JSONArray result = MachineSpecsMonitor.instance().getResult();
			jsonObject.put("n", result);
			ScalabilityOnPremiseUtil.storeMETrackData("System_Info_Queries", jsonObject);
			storeSystemInfoString(systemReqMeTrackData.getSystemInfoString());

		}
		catch(Exception e)
		{
			LOGGER.log(Level.INFO, "Exception in building MeTrack Data", e);
		}
		// On failure the partly built object is returned, e.g. "{}" when the requirement check
		// throws before anything is added.
		return jsonObject.toString();
	}

	public static void storeSystemInfoString(String infoStr)
	{
		try 
		{
			// Writes the summary under the SysInfo key of conf/install.conf, and a failure is only
			// logged.
			String installConfPath = System.getProperty("server.home") + File.separator + "conf" + File.separator + "install.conf";

			Properties props = new Properties();
			props.put("SysInfo", infoStr);

			FileAccessUtil.storeProperties(props, installConfPath, true, null);
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.WARNING, "Exception occurred : ", e);
		}
	}


}
