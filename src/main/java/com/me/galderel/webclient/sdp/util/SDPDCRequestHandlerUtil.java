/*
 * Turns service-desk integration requests into deployed configurations: a software-package install
 * (config ID 124) or a repository script run (config ID 121). persistAndDeployConfig resolves the
 * managed domain into request attributes and hands the two supported IDs to
 * persistAndDeployConfiginNewFlow. That method checks, in order, the package or script, the MSP
 * customer, the domain and the target computers. It then builds the config details and target
 * data, persists them through ConfigDeployService and starts an on-demand task or announcement.
 * Every validation failure returns a Properties of errorcode and errormessage, and most failure
 * paths also write it as XML through sendErrorResponse; success is reported separately with
 * sendSuccessResponse.
 */
package com.me.galderel.webclient.sdp.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.DCLicenseHandler;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.config.ConfigHandler;
import com.adventnet.sym.server.filter.TargetGenerationUtil;
import com.adventnet.sym.server.mesolutions.util.DCGeneralUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.resource.ResourceDataPopulator;
import com.adventnet.sym.server.resource.ResourceDataProvider;
import com.adventnet.sym.server.sdp.SdpRequestConstants;
import com.adventnet.sym.server.tools.AnnouncementUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.adventnet.sym.webclient.configurations.ConfigurationUtil;
import com.adventnet.sym.webclient.configurations.SYMConfigUtil;
import com.me.dc.configuration.api.v1.service.ConfigDeployService;
import com.me.dc.configuration.core.SingleConfigUtil;
import com.me.dc.softwaredeployment.api.v1.util.PackageUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.metracker.METrackParamManager;
import com.me.devicemanagement.framework.server.util.SoMADUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds no instance fields, so every instance behaves the same; only the static logger and log
 * prefix are shared.
 */
public class SDPDCRequestHandlerUtil implements SdpRequestConstants
{
	private static Logger logger = Logger.getLogger("SDPIntegrationLog");
	private static String className = " SDPDCRequestHandlerUtil :- ";
	public SDPDCRequestHandlerUtil() {
	}

	/**
	 * Builds a fresh object on each call rather than caching one, which is harmless because the
	 * class has no instance state.
	 */
	public static SDPDCRequestHandlerUtil getInstance()
	{
		return new SDPDCRequestHandlerUtil();
	}

	public void addOrUpdateSDPPluginParams( String isPlugInMode )
	{
		// Only a case-insensitive "true" turns plugin mode on; null or any other text stores
		// false.
		boolean isSDPDCpluginMode =Boolean.FALSE;
		if(isPlugInMode != null && isPlugInMode.equalsIgnoreCase("true")){
			isSDPDCpluginMode =Boolean.TRUE;
		}
		// The password rule is updated only when plugin mode is being enabled, and before the mode
		// flag itself is stored.
		if(isSDPDCpluginMode){
			SolutionUtil.getInstance().updatePasswordRule();
		}
		SolutionUtil.getInstance().setIntegrationMode( Boolean.valueOf(isSDPDCpluginMode), "SDP_PLUGIN_ENABLED");
	}

	/**
	 * Writes any Properties as one XML element: each key becomes an attribute of Collection under
	 * a DCConfigStatus root. For example, errorcode=1001 and errormessage=X - ... become
	 * <Collection errorcode="1001" errormessage="X - ..."/>. Properties iterates in hash order, so
	 * attribute order is not fixed.
	 */
	public static void sendErrorResponse(HttpServletResponse response, Properties collProps) throws Exception
	{

		logger.log(Level.WARNING, className+" sendErrorResponse collProps : {0} ", new Object[]{collProps} );
		ServletOutputStream out = response.getOutputStream();

		DCGeneralUtil genealUtil = DCGeneralUtil.getInstance();

		Document responseDoc = genealUtil.createDocument(null);

		Element root = responseDoc.createElement("DCConfigStatus");

		Element e = responseDoc.createElement("Collection");

		Iterator itr = collProps.keySet().iterator();
		while (itr.hasNext()) {
			String key = (String) itr.next();
			String value = collProps.getProperty(key);
			e.setAttribute(key, value);

		}
		root.appendChild(e);
		responseDoc.appendChild(root);

		logger.log(Level.WARNING,className+"sendErrorResponse() Response XML format : {0}", new Object[]{root.toString()});

		// The content type is set before the document is streamed to the response body.
		response.setContentType("text/xml");

		genealUtil.writeDocToStream(responseDoc, out);
	}

	/**
	 * Expects collProps to hold collectionId as a Long, collectionName as a String and
	 * actionToPerform as an Integer, the shape that persistAndDeployConfiginNewFlow returns. A
	 * missing actionToPerform fails when it is unboxed to int.
	 */
	public void sendSuccessResponse(HttpServletResponse response, Properties collProps) throws Exception
	{
		logger.log(Level.WARNING,"sendSuccessResponse() collProps ", new Object[]{collProps});
		ServletOutputStream out = response.getOutputStream();

		DCGeneralUtil genealUtil = DCGeneralUtil.getInstance();

		Document responseDoc = genealUtil.createDocument(null);

		Element root = responseDoc.createElement("DCConfigStatus");

		Element e = responseDoc.createElement("Collection");

		Long collectionID = (Long) collProps.get("collectionId");
		e.setAttribute("collectionId", String.valueOf(collectionID));

		String collectionName = (String) collProps.get("collectionName");
		e.setAttribute("collectionname", collectionName);

		int status = (Integer) collProps.get("actionToPerform");
		// The numeric status is turned into a localized label by a database lookup. With
		// actionToPerform=2 from the new flow, this is the label stored for STATUS_ID 2.
		String statusStr = getCollectionStatusDef(status);
		e.setAttribute("status", statusStr);

		root.appendChild(e);

		responseDoc.appendChild(root);

		response.setContentType("text/xml");

		genealUtil.writeDocToStream(responseDoc, out);
		logger.log(Level.SEVERE,className+"sendSuccessResponse() response send successfully "); // No I18N
	}

	/**
	 * Looks up ConfigStatusDefn where STATUS_ID equals status, reads LABEL from the first row and
	 * translates it with I18N. Returns null when no row matches or when the query or translation
	 * throws, because the exception is only logged.
	 */
	private String getCollectionStatusDef(int status)
	{
		Column col = new Column("ConfigStatusDefn", "STATUS_ID");
		Criteria crit = new Criteria(col, Integer.valueOf(status), 0);

		SelectQuery query = new SelectQueryImpl(new Table("ConfigStatusDefn"));
		query.setCriteria(crit);
		query.addSelectColumn(new Column(null, "*"));

		DataObject resultDO = null;
		String statusStr = null;
		try {
			resultDO = SyMUtil.getPersistence().get(query);
			if (!resultDO.isEmpty()) {
				statusStr = (String) resultDO.getFirstValue("ConfigStatusDefn", "LABEL");
				statusStr = I18N.getMsg(statusStr, new Object[0]);
			}
		}
		catch (Exception ex) {
			logger.log(Level.SEVERE,className+"Caught exception while retrieving Status : " + ex);
		}

		return statusStr;
	}

	/**
	 * Returns null for any config ID other than 124 or 121, and also returns null when an
	 * exception is thrown, whether from here or from the new flow.
	 */
	public Properties persistAndDeployConfig(HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			String isDemoMode = String.valueOf(ApiFactoryProvider.getDemoUtilAPI().isDemoMode());
			String envValue = request.getParameter("environmentValue");
			// The raw environmentValue parameter is mapped to its managed domain and stored as a
			// request attribute; persistAndDeployConfiginNewFlow prefers this attribute over the
			// parameter.
			envValue = SoMADUtil.getInstance().getManagedDomain(envValue);
			request.setAttribute("environmentValue", envValue);
			request.setAttribute("SOM_DEFINED", SoMUtil.getInstance().isSoMDefined());
			request.setAttribute("isDemoMode", isDemoMode);
			String configName = request.getParameter("configName");
			int configID = SYMConfigUtil.getConfigID(configName);
			if(configID == 124 || configID == 121){
				return persistAndDeployConfiginNewFlow(request, response, configID);
			}
		}
		catch (Exception exp)
		{
			logger.log(Level.WARNING, className + "Exception while updating single configuration...", exp);
		}
		return null;
	}

	/**
	 * Error 1001 is written to the response here and also returned so the caller can stop
	 * processing.
	 */
	private Properties sendPackageNotAvailableErrorMessage(HttpServletResponse response, String packageName) throws Exception
	{
		Properties collProps = new Properties();
		collProps.setProperty("errorcode", "1001");
		collProps.setProperty("errormessage", packageName + " - " + "Package is not available in Endpoint Central");
		sendErrorResponse(response, collProps);
		return collProps;
	}

	public Properties sendLicenseFileNotCompatibleErrorMessage(HttpServletResponse response) throws Exception
	{
		Properties collProps = new Properties();
		collProps.setProperty("errorcode", "3030");
		collProps.setProperty("errormessage", "Purchase Professional/Enterprise Edition to avail this feature");
		sendErrorResponse(response, collProps);
		return collProps;
	}

	/**
	 * Returns null when the domain lookup found rows. When data is empty, it writes error 1002 and
	 * returns it; the message uses the raw environmentValue parameter, not the resolved attribute.
	 */
	private Properties validateDomain(DataObject data, HttpServletResponse response, HttpServletRequest request) throws Exception
	{
		String environmentValue = request.getParameter("environmentValue");
		Properties collProps = new Properties();
		if (data.isEmpty()) {
			collProps.setProperty("errorcode", "1002");
			collProps.setProperty("errormessage", environmentValue + " - " + "Domain is not available in Endpoint Central");
			sendErrorResponse(response, collProps);
			return collProps;
		}
		return null;
	}

	/**
	 * Keys are the lowercased host part before the first dot and values are the original entries.
	 * For example, "PC1.corp.local" is stored under key "pc1" with value "PC1.corp.local". A name
	 * starting with a dot keeps its whole lowercased text as the key, because index must be above
	 * 0. Two entries with the same short name leave only the later one, and a null entry is
	 * printed and skipped.
	 */
	private static Map getIncludeTypeMap(String[] includeValues, String environmentValue)
	{
		Map computerMap = new Hashtable();
		for (int i = 0, length =includeValues.length; i < length; i++) {
			try {
				String compName = includeValues[i];
				int index = compName.toLowerCase().indexOf(".");
				if (index > 0) {
					compName = compName.toLowerCase().substring(0,index);
				}
				computerMap.put(compName.toLowerCase(), includeValues[i]);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return computerMap;
	}

	/**
	 * Runs three checks in order: the computers exist in the domain, they are managed, and none
	 * match the agent-platform filter. A later check runs only after the earlier ones pass, so the
	 * error reports the first category that fails. The first two errors are written here; the
	 * third is written inside validateAgentTypeComputerList. Exceptions are logged and rethrown.
	 */
	private Properties validateAddedComputers(HttpServletResponse response, String domainName, String[] includeVal) throws Exception
	{
		try {
			Properties computerProps = validateComputerList(response, includeVal, domainName, false);
			if (computerProps != null) {
				sendErrorResponse(response, computerProps);
				return computerProps;
			}
			logger.log(Level.WARNING,className+" All Computers are Available : {0} ",new Object[]{includeVal});
			computerProps = validateComputerList(response, includeVal, domainName, true);
			if (computerProps != null) {
				sendErrorResponse(response, computerProps);
				return computerProps;
			}
			logger.log(Level.WARNING,className+" All Computers are managed by DC : {0} ",new Object[]{includeVal});

			computerProps = validateAgentTypeComputerList(response, includeVal, domainName, true);
			if (computerProps != null) {
				return computerProps;
			}
			logger.log(Level.WARNING,className+" All Computers are managed by DC : {0} ",new Object[]{includeVal});
		} catch (Exception e) {
			logger.log(Level.WARNING,className+"validateAddedComputers Exception  : {0} ",e);
			throw e;
		}

		return null;
	}

	/**
	 * Removes from computerMap, in place, every key equal to a fetched row's lowercased FULL_NAME,
	 * so the entries left are the requested names with no match.
	 */
	private static Map getNotAddedList(DataObject data, Map computerMap) throws Exception
	{
		Iterator itr = data.getRows("ManagedComputer");
		while (itr.hasNext())
		{
			Row resRow = (Row)itr.next();
			computerMap.remove(((String)resRow.get("FULL_NAME")).toLowerCase());
		}

		return computerMap;
	}

	/**
	 * Returns null when every requested short name matched a fetched row; otherwise returns an
	 * error without writing it. The code is 1004 for computers not found, or 1005 when isManaged
	 * adds the managed-status filter. For example, a request for {"A","B"} where only "a" matches
	 * leaves {"b":"B"}, giving errormessage "B - Computer is not ..." in the singular form because
	 * one name is left.
	 */
	public static Properties validateComputerList(HttpServletResponse response, String[] includeVal, String domainName, boolean isManaged) throws Exception
	{
		logger.log(Level.WARNING,className + " isManaged : {0} ",new Object[]{isManaged});
		Map computerMap = getIncludeTypeMap(includeVal, domainName);
		logger.log(Level.WARNING,className + " computerMap : {0} ",new Object[]{computerMap});
		Set keySet = computerMap.keySet();

		List computerNamesList = new ArrayList();
		Iterator itr = keySet.iterator();
		while (itr.hasNext()) {computerNamesList.add(itr.next());}

		Criteria criteria = getResNameCritria(computerNamesList, domainName);
		DataObject data = null;
		// The managed filter narrows the same name query, so a computer that exists but fails the
		// status filter counts as not added on the second pass.
		if(isManaged){criteria = getManagedComputerCritria(criteria);}

		data = ResourceDataProvider.getManagedComputerDO(criteria);
		logger.log(Level.INFO,className + " Data Object : {0} ",new Object[]{data});
		computerMap = getNotAddedList(data, computerMap);
		logger.log(Level.WARNING,className + " computerMap getNotAddedList : {0} ",new Object[]{computerMap});

		if (computerMap.keySet().size() > 0) {
			String failedComputerNames = getComputersNames(computerMap);
			Properties collProps = new Properties();
			String message = "";
			String errorCode = "";
			if (isManaged) {
				errorCode = "1005";
				message = "Computers are not managed by Endpoint Central";
				if (computerMap.keySet().size() == 1) {
					message = "Computer is not managed by Endpoint Central";
				}
			}
			else
			{ 
				errorCode = "1004";
				message = "Computers are not available in Endpoint Central";
				if (computerMap.keySet().size() == 1)
					message = "Computer is not available in Endpoint Central";
			}
			collProps.setProperty("errorcode", errorCode);
			collProps.setProperty("errormessage", failedComputerNames + " - " + message);
			collProps.setProperty("computer",failedComputerNames);
			return collProps;
		}

		return null;
	}

	/**
	 * Joins the original request entries, not the lowercased keys, with commas in Hashtable order;
	 * a comma goes only between names.
	 */
	private static String getComputersNames(Map computerMap)
	{
		StringBuffer computersStr = new StringBuffer();
		Iterator itr = computerMap.keySet().iterator();
		while (itr.hasNext())
		{
			String key = (String)itr.next();
			computersStr.append(computerMap.get(key));
			if (itr.hasNext()) {
				computersStr.append(",");
			}
		}
		return computersStr.toString();
	}

	/**
	 * Joins the lowercased short-name keys, so "PC1.corp.local" appears as "pc1". This string
	 * becomes the target filter value and the on-demand Name.
	 */
	private String getTargetComputersNames(Map computerMap)
	{
		StringBuffer computersStr = new StringBuffer();
		Iterator itr = computerMap.keySet().iterator();
		while (itr.hasNext())
		{
			String key = (String)itr.next();
			computersStr.append(key);
			if (itr.hasNext()) {
				computersStr.append(",");
			}
		}
		return computersStr.toString();
	}

	/**
	 * Appends the matching RESOURCE_IDs to the given list and returns that same list. A
	 * case-insensitive "User" selects resource type 2, and anything else selects 1. resourceName
	 * is split on commas for a case-insensitive membership match on NAME, combined with a
	 * case-insensitive domain match. Any exception, including a null filterType, is logged and the
	 * list is returned as filled so far.
	 */
	private List getResourceIDList(List resIdList, String resourceName, String domainName, String filterType)
	{
		try {
			int resourceType = 1;
			if (filterType.equalsIgnoreCase("User")) {
				resourceType = 2;
			}
			String resName[] = resourceName.split(",");
			Criteria criteria = new Criteria(Column.getColumn("Resource", "NAME"), resName, 8,
					Boolean.FALSE.booleanValue());
			criteria = criteria.and(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName, 0,
					Boolean.FALSE.booleanValue()));
			criteria = criteria.and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), Integer.valueOf(resourceType), 0));
			DataObject resDO = ResourceDataProvider.getResourceDO(criteria);
			if (!resDO.isEmpty()) {
				Iterator rows = resDO.getRows("Resource");
				while (rows.hasNext()) {
					Row row = (Row) rows.next();
					resIdList.add((Long) row.get("RESOURCE_ID"));
				}
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exceptionoccured while getting resource ID list for target...", ex);
		}
		return resIdList;
	}

	/**
	 * For computer targets, resolves the IDs from Domain and Name and starts an on-demand task
	 * only when their count is at or below NO_OF_COMPUTER_PER_LOT. For example, with a limit of
	 * 50, 60 targets start no task here. User targets instead show the announcement for the
	 * collection. Every exception is printed and swallowed, so the caller still returns success.
	 */
	private void addOndemandTask(Properties collProps)
	{
		try
		{

			Long collectionID = (Long) collProps.get("collectionId");
			String configType = (String) collProps.get("CONFIG_TYPE");
			if(configType.equalsIgnoreCase("computer")){

				String domainName = (String) collProps.get("Domain");
				String resourceName = (String) collProps.get("Name");
				List<Long> resIdList = new ArrayList<Long>();
				resIdList = getResourceIDList(resIdList, resourceName, domainName, configType);
				Hashtable applyNowParam = ConfigurationUtil.getInstance().getApplyNowParams(9);
				int no_Of_Lots = (Integer)applyNowParam.get("NO_OF_COMPUTER_PER_LOT");
				if (resIdList.size() <= no_Of_Lots)
				{
					ConfigHandler confHandler = new ConfigHandler();
					confHandler.initiateOnDemandTask(collectionID, resIdList);
				}
			}
			else if (configType.equalsIgnoreCase("user")) {
				AnnouncementUtil.getInstance().showAnnouncementToMultipleTarget(collectionID.longValue()); 
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Stores a row linking the collection ID to the CallbackURL parameter; when the parameter is
	 * absent, nothing is written. collProps must already hold collectionId.
	 */
	public void addCallBackURL(HttpServletRequest request, Properties collProps) throws Exception
	{
		String callBackURL = request.getParameter("CallbackURL");
		if (callBackURL != null) {
			Long collectionID = (Long) collProps.get("collectionId");
			DataObject data = SyMUtil.getPersistence().constructDataObject();
			Row callBackUrlRow = new Row("SDPCollectionToCallbackUrl");
			callBackUrlRow.set("CALLBACK_URL", callBackURL);
			callBackUrlRow.set("COLLECTION_ID", collectionID);
			data.addRow(callBackUrlRow);
			SyMUtil.getPersistence().add(data);
		}
	}

	/**
	 * Matches rows whose ManagedComputer FULL_NAME or Resource NAME is in the list,
	 * case-insensitively. The result is ANDed with an exact, case-insensitive domain NetBIOS name
	 * and resource type 1, giving (FULL_NAME or NAME) and domain and type.
	 */
	private static Criteria getResNameCritria(List computerNamesList, String domainName)
	{
		Criteria fullNameCriteria = new Criteria(Column.getColumn("ManagedComputer", "FULL_NAME"), computerNamesList.toArray(), 8, false);
		Criteria nameCriteria = new Criteria(Column.getColumn("Resource", "NAME"), computerNamesList.toArray(), 8, false);
		fullNameCriteria = fullNameCriteria.or(nameCriteria);
		Criteria netBiosCriteria = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName, 0, false);
		Criteria resTypeCri = new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), new Integer(1), 0);
		Criteria criteria = fullNameCriteria.and(netBiosCriteria).and(resTypeCri);
		return criteria;
	}

	/**
	 * Adds to the given criteria that MANAGED_STATUS is one of the two listed values and that
	 * INSTALLATION_STATUS differs from each of the three listed values. All conditions are ANDed.
	 */
	private static Criteria getManagedComputerCritria(Criteria criteria)
	{
		criteria =criteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), new Integer[] { Integer.valueOf(65), Integer.valueOf(61) }, 8));
		Criteria statusCriteria = new Criteria(Column.getColumn("ManagedComputer", "INSTALLATION_STATUS"), Integer.valueOf(21), 1);
		Criteria statusCriteria1 = new Criteria(Column.getColumn("ManagedComputer", "INSTALLATION_STATUS"), Integer.valueOf(26), 1);
		Criteria statusCriteria2 = new Criteria(Column.getColumn("ManagedComputer", "INSTALLATION_STATUS"), Integer.valueOf(23), 1);
		statusCriteria = statusCriteria.and(statusCriteria1).and(statusCriteria2);
		criteria = criteria.and(statusCriteria);
		return criteria;
	}

	/**
	 * Reuses the name and managed filters and adds OS_PLATFORM not equal to 1. Any fetched row
	 * makes this an error 1050, which is written to the response here and returned. The listed
	 * names come from the rows' FULL_NAME, not from the request entries.
	 */
	private Properties validateAgentTypeComputerList(HttpServletResponse response, String[] includeVal, String domainName, boolean isManaged) throws Exception
	{
		logger.log(Level.WARNING,className+" isManaged : {0} ",new Object[]{isManaged});
		Map computerMap = getIncludeTypeMap(includeVal, domainName);
		logger.log(Level.WARNING,className+" computerMap : {0} ",new Object[]{computerMap});
		Set keySet = computerMap.keySet();
		List computerNamesList = new ArrayList();
		Iterator itr = keySet.iterator();
		while (itr.hasNext())
		{
			computerNamesList.add(itr.next());
		}
		Criteria criteria = getResNameCritria(computerNamesList, domainName);
		criteria = getManagedComputerCritria(criteria);
		Criteria macAgentCriteria = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), Integer.valueOf(1), 1);
		criteria = criteria.and(macAgentCriteria);
		DataObject data = ResourceDataProvider.getManagedComputerAgentTypeDO(criteria);
		logger.log(Level.INFO,className + " Data Object : {0} ",new Object[]{data});
		if(!data.isEmpty()){
			logger.log(Level.INFO,className+"Selected computer having MAC agent ");		
			String failedComputerNames = getMacComputersNames(data);
			logger.log(Level.INFO,className+" MAC agent Computer List ",new Object[]{failedComputerNames});
			Properties collProps = new Properties();
			String errorCode = "";
			String message = "";
			errorCode = "1050";
			message = I18N.getMsg("dc.admin.sdp.swd.mac_not_supported", new Object[0]);
			collProps.setProperty("errorcode", errorCode);
			collProps.setProperty("errormessage", failedComputerNames + " - " + message);
			collProps.setProperty("computer", failedComputerNames);
			sendErrorResponse(response, collProps);
			return collProps;
		}
		return null;
	}

	/**
	 * Lists the lowercased FULL_NAME of each ManagedComputer row, separated by commas.
	 */
	private String getMacComputersNames(DataObject data) throws Exception
	{
		StringBuffer computersStr = new StringBuffer();
		Iterator itr = data.getRows("ManagedComputer");
		while (itr.hasNext())
		{
			Row resRow = (Row)itr.next();
			computersStr.append(((String)resRow.get("FULL_NAME")).toLowerCase());
			if (itr.hasNext())
			{
				computersStr.append(",");
			}
		}
		logger.log(Level.INFO,className+" getMacComputersNames MAC agent Computer List ",new Object[]{computersStr.toString()});
		return computersStr.toString();
	}


	/**
	 * Returns false only for the TOOLSADDON product type, compared case-insensitively, and true
	 * for every other type.
	 */
	public boolean isValidLicenseForCreateConfig()
	{
		if ( !toolsAddOnLicense()  ) {
			return true;
		}
		return false;
	}


	private boolean toolsAddOnLicense()
	{
		String productType = DCLicenseHandler.getInstance().getProductType();
		if ( productType.equalsIgnoreCase( "TOOLSADDON" )) {
			return true;
		}
		return false;
	}

	/**
	 * Each failure check returns at once, so nothing is persisted after a failed check. The
	 * archived-package return is the only one that writes no response. On success, this method
	 * writes nothing to the response itself; the returned Properties has the shape
	 * sendSuccessResponse and addCallBackURL read.
	 */
	public static Properties persistAndDeployConfiginNewFlow(HttpServletRequest request, HttpServletResponse response, int configID) throws Exception
	{
		Properties collProps = null;
		SDPDCRequestHandlerUtil sdpdcRequestHandler = new SDPDCRequestHandlerUtil();
		Hashtable configFieldMap = new Hashtable();
		// Defaults to the current customer; in MSP mode it is replaced by the customer named in
		// accountName.
		Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
		String label =request.getParameter("label");
		String configType = request.getParameter("configType");
		Hashtable statusHashTable =null;

		// Without a label, the stored configuration-suffix counter is incremented and persisted
		// first. For example, a stored 7 becomes 8 and the label becomes SDPConfiguration-8. A
		// non-numeric stored value throws NumberFormatException.
		if(label==null){
			String configurationSuffix = SyMUtil.getSyMParameter("configuration-suffix");
			int suffixInt =new Integer(configurationSuffix).intValue()+1;
			SyMUtil.updateSyMParameter("configuration-suffix",String.valueOf(suffixInt)); 
			label="SDPConfiguration-"+suffixInt; //No I18N
		}


		if(configID == 124){
			String packageName = request.getParameter("packageName");
			String packageIds = ConfigurationUtil.getInstance().getPackageId(packageName);
			if (packageIds == null) {
				collProps = sdpdcRequestHandler.sendPackageNotAvailableErrorMessage(response, packageName);
				return collProps;
			}
			// Check archived package..
			ArrayList isArchivedPkgsList = new ArrayList();
			// packageIds is parsed as a single Long for the archived check; text that is not one
			// number throws.
			isArchivedPkgsList.add(Long.parseLong(packageIds));
			ArrayList resultArchivedPkgList = (ArrayList) PackageUtil.getArchivedPackages(isArchivedPkgsList);
			// An archived package returns a Properties holding only archivedStatusMsg, with no
			// errorcode, and no configuration is created.
			if (resultArchivedPkgList!=null &&  !resultArchivedPkgList.isEmpty() ) {
				Properties collPropsForArchivedPkg = new java.util.Properties();
				collPropsForArchivedPkg.put("archivedStatusMsg" , I18N.getMsg("dc.sd.sw.archived.deployed", new Object []{}));
				return collPropsForArchivedPkg;
			}
		}
		else if (configID == 121) {
			// Usage tracking runs before validation, so it counts rejected script requests too.
			// validateScript returning null means the script was not found and gives error 2000.
			METrackParamManager.incrementMETrackParams("SdpRunScriptCount"); //NO OI18N
			SyMUtil.getInstance();
			METrackParamManager.addOrUpdateMETrackParams("SDPRunSc_LastAccess_Time", String.valueOf(SyMUtil.getCurrentTimeInMillis())); //No I18N 
			String inventoryFile = request.getParameter("inventoryFile");
			String isSendErrorResponse = SYMClientUtil.validateScript(inventoryFile);
			if (isSendErrorResponse == null) {
				collProps = new Properties();
				collProps.setProperty("errorcode", "2000");
				collProps.setProperty("errormessage", inventoryFile + " - " + "Script is not available in Endpoint Central");
				sendErrorResponse(response, collProps);
				return collProps;
			}
		}

		Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
		if (isMSP.booleanValue()) {
			String customerName = request.getParameter("accountName");
			customerID = CustomerInfoUtil.getInstance().getCustomerId(customerName);
			// A customer lookup result of -1 means no customer matched accountName, which gives
			// error 2001.
			if (customerID == Long.parseLong("-1")) {
				collProps = new Properties();
				collProps.setProperty("errorcode", "2001");
				collProps.setProperty("errormessage", "Customer is not available in Endpoint central");
				sendErrorResponse(response, collProps);
				return collProps;
			}
		}
		String environmentValue = request.getParameter("environmentValue");

		// The attribute set by persistAndDeployConfig, holding the resolved managed domain, wins
		// over the raw parameter.
		if (request.getAttribute("environmentValue") != null) {
			environmentValue = (String) request.getAttribute("environmentValue");
		}

		// For computer targets, the first includeValue is matched against FQDN_NAME with a
		// case-insensitive pattern match. If any row matches, the domain is taken from that row
		// and the domain check below is skipped. The iterator named resource walks ManagedComputer
		// and managedCom walks Resource, so DOMAIN_NETBIOS_NAME is read from the Resource row, and
		// the last row wins. Any exception leaves validation on.
		boolean needvalidation = true;
		if(configType.equalsIgnoreCase("computer")){
			try{
				String[] includeValue = request.getParameterValues("includeValue");
				String tableName = "Resource";

				SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
				query.addJoin(new Join(tableName, "ManagedComputer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
				query.setCriteria(new Criteria(Column.getColumn("ManagedComputer", "FQDN_NAME"), includeValue[0],2,false));
				query.addSelectColumn(Column.getColumn("Resource", "*"));
				query.addSelectColumn(Column.getColumn("ManagedComputer", "*"));
				DataObject fqdnDataObject = SyMUtil.getPersistence().get(query);
				if (!fqdnDataObject.isEmpty()) {
					Iterator resource = fqdnDataObject.getRows("ManagedComputer");
					Iterator managedCom = fqdnDataObject.getRows("Resource");
					while (resource.hasNext()) {
						try {
							Row resourceRow = (Row)resource.next();
							Row managedRow = (Row)managedCom.next();
							needvalidation = false;
							environmentValue = (String) managedRow.get("DOMAIN_NETBIOS_NAME");
						} 
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} 
			catch (Exception ex){
				logger.log(Level.INFO,className+"Exception while getting FQDN name ");
			}
		}

		// The environment value is passed as both lookup arguments, and the result is used only
		// for the domain check.
		DataObject data = ResourceDataProvider.getResourceRowsAlone(environmentValue, environmentValue, customerID, null);
		if (needvalidation) {
			Properties domainProps = sdpdcRequestHandler.validateDomain(data, response, request);
			if (domainProps != null) {
				return domainProps;
			}
		}

		String []includeValues = request.getParameterValues("includeValue");

		if ((configType!=null) && (configType.equalsIgnoreCase("computer"))) {
			collProps = sdpdcRequestHandler.validateAddedComputers(response, environmentValue, includeValues);
			if (collProps != null) {
				return collProps;
			}
		}
		// Non-user targets become lowercased short names, for example {"PC1.corp.local"} gives
		// "pc1". User targets keep the full entries, joined and lowercased, for example
		// {"Alice","BOB"} gives "alice,bob". With no includeValue parameters the string stays
		// empty.
		String includeValue = "";
		if (includeValues != null)
		{
			if ((configType!=null) && (!configType.equalsIgnoreCase("user"))) {
				Map computerMap = getIncludeTypeMap(includeValues, environmentValue);
				includeValue = sdpdcRequestHandler.getTargetComputersNames(computerMap);
			}
			else {
				includeValue = String.join(",", includeValues).toLowerCase();
			}
		}

		// Config details are built before target data; generateTargetData may add missing user
		// resources as a side effect.
		ArrayList cfgDetailsArray = sdpdcRequestHandler.constructConfigHash(request, response, configID,configType);

		LinkedHashMap targetData = sdpdcRequestHandler.generateTargetData(request, includeValue, environmentValue, configType,customerID);
		// The defaults are placed first and the request-specific keys are added after them in the
		// same map.
		configFieldMap = sdpdcRequestHandler.getDefaultConfigFieldMap(configFieldMap);
		configFieldMap.put("isSDP",Boolean.TRUE);
		configFieldMap.put("configType",configType);
		configFieldMap.put("label",label);
		configFieldMap.put("deployAction","ApplyNow");
		configFieldMap.put("configDetails",cfgDetailsArray);
		configFieldMap.put("targetData",targetData);
		configFieldMap.put("printConfigOneLiner",Boolean.TRUE);
		configFieldMap.put("fromSDP",Boolean.TRUE);
		String loginUserName = (String) request.getAttribute("loginName");
		Long userID = SYMClientUtil.getCurrentlyLoggedInUserID(request);
		DCUser dcuser = new DCUser();
		// The SDP system user replaces the logged-in user when fromSDP is the attribute "true".
		// The DC system user is used only when no user ID has been found by then.
		if (request.getAttribute("fromSDP")!= null && (request.getAttribute("fromSDP").equals("true")))
		{
			userID = DCCoreUserHandler.getUserID("SDP-SYSTEM-USER");
			loginUserName = "SDP-SYSTEM-USER";
		}
		 if(userID == null) {
				userID = DCCoreUserHandler.getUserID("DC-SYSTEM-USER");
				 loginUserName = "DC-SYSTEM-USER";
	       }
		dcuser.setUserID(userID);
		dcuser.setName(loginUserName);

		// The returned table must hold collectionId and collectionName; they are read through
		// toString, so a missing key throws NullPointerException after the configuration is
		// already persisted.
		statusHashTable = new ConfigDeployService().persistConfiguration(customerID, configFieldMap, dcuser);

		Long collectionID  = Long.parseLong(statusHashTable.get("collectionId").toString());
		String collectionName  = statusHashTable.get("collectionName").toString();

		collProps = new Properties();
		collProps.put("collectionId", collectionID);
		collProps.put("collectionName", collectionName);
		// Status 2 is the STATUS_ID that sendSuccessResponse later turns into a label.
		collProps.put("actionToPerform", 2);
		collProps.put("CONFIG_TYPE", configType);

		String resourceName = includeValue;
		// Domain and Name are set only for computer targets, because addOndemandTask reads them
		// only in its computer branch.
		if((configType!=null) && (configType.equalsIgnoreCase("computer"))) {
			if(environmentValue != null){
				collProps.setProperty("Domain", environmentValue);
			}

			collProps.setProperty("Name", resourceName);
		}

		sdpdcRequestHandler.addOndemandTask(collProps);

		return collProps;
	}

	/**
	 * Fills fixed deployment defaults into the caller's map and returns that same map. Some values
	 * are strings and others are Boolean or Integer objects.
	 */
	private Hashtable getDefaultConfigFieldMap(Hashtable configFieldMap) {
		configFieldMap.put("applyAlways","false");
		configFieldMap.put("platform","windows");
		configFieldMap.put("description", "");
		configFieldMap.put("noOfRetries", "2");
		configFieldMap.put("logonStartupMinRetry", "1");
		configFieldMap.put("refreshMinRetry", "1");
		configFieldMap.put("enableNotification", Boolean.FALSE);
		configFieldMap.put("enableRetry", Boolean.FALSE);
		configFieldMap.put("notificationDuration", "6");
		configFieldMap.put("notificationEnabledDays", "3");
		configFieldMap.put("collectionType", "1");
		configFieldMap.put("mimeVersion", "v1");
		configFieldMap.put("configCategory", 1);
		return configFieldMap;
	}

	/**
	 * Missing user resources are created before the ID lookup so that new users get resource IDs.
	 * The ID list is turned into a target JSON by TargetGenerationUtil and then copied into an
	 * ordered map.
	 */
	private LinkedHashMap generateTargetData(HttpServletRequest request, String filterValue, String filterDomain, String filtertype, long customerID) throws DataAccessException, SyMException {		
		Long loginID = SYMClientUtil.getLoginId(request);
		List<Long> resIdList = new ArrayList<Long>();
		checkAndAddNewUserInResource(filterValue,filterDomain,filtertype,customerID);
		resIdList = getResourceIDList(resIdList, filterValue, filterDomain, filtertype);
		JSONObject alltargetJSON = TargetGenerationUtil.getInstance().generateTargetJsonFromResIDListNewPayload(filtertype, resIdList, loginID);
		LinkedHashMap targetData =new LinkedHashMap(SingleConfigUtil.toMap(alltargetJSON));
		return targetData;
	}

	/**
	 * Acts only for user targets: each comma-separated name is looked up as resource type 2 in the
	 * domain, and missing names are added for the customer. SyMException is logged and skipped,
	 * while other exceptions, such as a null filtertype, propagate.
	 */
	public void checkAndAddNewUserInResource(String includeValues, String filterDomain, String filtertype,Long customerID)
	{		
		try {
			if (filtertype.equalsIgnoreCase("user")) {	
				String[] includeValue = includeValues.split(",");
				for (String filterValue : includeValue) {
					DataObject resultDO = ResourceDataProvider.getResourceDetails(filterValue, filterDomain ,2);
					if (resultDO.isEmpty()) {
						ResourceDataPopulator.addOrUpdateResourceRow(filterValue, filterDomain, new Integer(2), customerID, null);									
					}
				}
			}
		} catch (SyMException e) {
			logger.log(Level.WARNING,className+"Exception in checkAndAddNewUserInResource ",e);
		}
	}	

	/**
	 * Returns a one-element list holding {configName, details:[cfgDetailsHash]}. For 124,
	 * configName is WINDOWS_INSTALLER even when the package ID is missing or empty, and then the
	 * details map is left empty. For any ID other than 124 or 121, configName is never set.
	 */
	private ArrayList constructConfigHash(HttpServletRequest request, HttpServletResponse response, int configID, String configType) throws Exception
	{
		ArrayList configDetailsArray = new ArrayList();
		ArrayList allCfgDetailsArray = new ArrayList();	
		LinkedHashMap cfgDetailsHash = new LinkedHashMap();
		LinkedHashMap allCfgDetailsHash = new LinkedHashMap();			
		if (configID == 124) {
			METrackParamManager.incrementMETrackParams("SdpSDCount"); //NO I18N
			String packageName = request.getParameter("packageName");
			String packageIds = ConfigurationUtil.getInstance().getPackageId(packageName);
			if (packageIds != null && !packageIds.equals("")) {
				Long packageId = Long.parseLong(packageIds);
				cfgDetailsHash.put("packageId", packageId);
				cfgDetailsHash.put("operation", request.getParameter("operation"));
				cfgDetailsHash.put("copyOption", request.getParameter("copyOption"));

				// Installs run as the target user for user targets and as the system user for
				// every other type.
				if (configType.equalsIgnoreCase("user")) {
					cfgDetailsHash.put("installAs", "targetUser");
				} else {
					cfgDetailsHash.put("installAs", "systemUser");
				}

				String userName = request.getParameter("userName");
				String password = request.getParameter("password");
				// Credentials are added only when both userName and password parameters are
				// present.
				if (userName != null && password != null) {
					cfgDetailsHash.put("userName", userName);
					cfgDetailsHash.put("password", password);
				}

			} 
			allCfgDetailsHash.put("configName", "WINDOWS_INSTALLER");

		} 
		else if (configID == 121) {
			String inventoryFile = request.getParameter("inventoryFile");			
			// The same validateScript call that served as the existence check in
			// persistAndDeployConfiginNewFlow supplies the script ID here.
			String scriptID = SYMClientUtil.validateScript(inventoryFile);
			cfgDetailsHash.put("scriptId", scriptID);
			cfgDetailsHash.put("arguments", request.getParameter("scriptArgs"));
			cfgDetailsHash.put("executionType", "repository");
			cfgDetailsHash.put("exitCodes", "0");
			allCfgDetailsHash.put("configName", "CUSTOM_SCRIPT");
		}
		configDetailsArray.add(cfgDetailsHash);
		allCfgDetailsHash.put("details", configDetailsArray);
		allCfgDetailsArray.add(allCfgDetailsHash);
		return allCfgDetailsArray;		
	}

}
