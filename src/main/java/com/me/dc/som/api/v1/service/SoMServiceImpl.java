/*
 * Builds the service-layer results behind the SoM REST endpoints: per-computer action menus,
 * dashboard summary cards and their order, agent install and MDM enrollment counts, onboarding and
 * popup flags, feature messages, license status and approval mail text. Most methods read the
 * current user or login ID from ApiFactoryProvider's auth API and pass it, with a customer ID, to
 * SoMCoreUtil, SoMOnboardUtil or the shared SoMDAOUtil instance, then gather the answers into
 * plain maps for JSON output. Most methods log failures and rethrow them as DCAPIException or as
 * WebApplicationException with error code 1003; a few log and fall back to defaults. The
 * two-argument-plus getResourceActions overload relies on getResourceInfo for the computer values
 * it filters on.
 */
package com.me.dc.som.api.v1.service;

import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMComputerUtil;
import com.adventnet.sym.server.admin.SoMCoreUtil;
import com.adventnet.sym.server.agent.task.DefaultAgent;
import com.adventnet.sym.server.authentication.SoMUserHandler;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.util.SoMApprovalUtil;
import com.adventnet.sym.server.util.SyMUtilCore;
import com.adventnet.sym.webclient.admin.som.BranchOfficeConf;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.response.DCAPIResponse;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.server.factory.SoMApiFactoryProvider;
import com.me.dc.som.core.SoMDAOUtil;
import com.me.dc.som.core.SoMOnboardUtil;
import com.me.dc.som.factory.SoMService;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.start.util.AgentAuthenticationConstants;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpSession;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.json.JSONArray;

/**
 * The only state is two static loggers and one SoMDAOUtil helper, created with each instance.
 */
public class SoMServiceImpl implements SoMService {

	/**
	 * Protected so subclasses log to the same SoMLogger channel; MDM feature-message errors go to
	 * the separate logger below.
	 */
	protected static Logger somLogger = Logger.getLogger("SoMLogger");
	private static Logger mdmSoMLogger = Logger.getLogger("MDMSoMLogger");
	/**
	 * Used by the action, card and mac notification methods; getResourceInfo calls SoMDAOUtil
	 * statically instead of through this field.
	 */
	SoMDAOUtil soMDAOUtil = new SoMDAOUtil();

	/**
	 * Modern management actions are asked for only when a positive customer ID is given and the
	 * product is MDM-applicable, so a null or zero customer ID yields only the static actions.
	 */
	@Override
	public List<Map<String, Object>> getResourceActions(Long currentLoginID, List<String> roles, Long customerID) throws DCAPIException {
		try {
			Boolean includeModernMgmtActions = customerID != null && customerID > 0 && ApiFactory.isMDMApplicableProduct();
			return  soMDAOUtil.getStaticResourceActionsData(currentLoginID, roles, includeModernMgmtActions);
		} catch (Exception ex) {
			somLogger.log(Level.SEVERE, "Exception occurred while fetching resource actions : ",ex);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Internal Error occurred, please refer logs", new String[0]);
		}
	}

	/**
	 * Builds the action menu for one computer: loads the static action groups without modern
	 * entries, reads the computer's platform, OS flavour, processor class and live status through
	 * getResourceInfo, and keeps each action whose criteria match those values. The result holds
	 * resourceMeta and resourceActions. A DCAPIException, such as the no-data error from
	 * getResourceInfo, passes through unchanged; anything else becomes a 500.
	 */
	public Map<String, Object> getResourceActions(DCUser dcUser, Long resourceID, Boolean isModernMgmtRequired,
			Long customerID) throws DCAPIException {
		try {
			Long currentLoginID = dcUser.getLoginID();
			List<Map<String, Object>> staticResourceActionData = soMDAOUtil.getStaticResourceActionsData(currentLoginID, dcUser.getAllRoles(), false);
			// Starts empty so that, when modern actions are not requested or the user lacks the
			// role, the later insertion step adds nothing.
			List<Map<String, Object>> modernMgmtResourceActions = new ArrayList<>(1);
			
			Map<String, Object> filteredResourceActionData = new LinkedHashMap<>(staticResourceActionData.size());
			// Throws DCAPIException when the resource has no data, which ends the call before any
			// filtering.
			Map<String, Object> resourceMeta = getResourceInfo(resourceID);

			// Modern actions need the Inventory_Admin role on the login found for the user's ID;
			// without it only a warning is logged and the menu carries static actions alone.
			if (isModernMgmtRequired) {
				
				if (DMUserHandler.isUserInRole(DMUserHandler.getLoginIdForUserId(dcUser.getUserID()),
						"Inventory_Admin")) {
					JSONArray modernMgmtActions = SoMCoreUtil.getRefactoredModernMgmtActions(resourceID, customerID);
					// Converts the JSON array into a list of maps so it fits the same response
					// structure as the static groups; each element is cast to HashMap.
					modernMgmtResourceActions = (List) modernMgmtActions.toList().stream()
							.map(m -> (HashMap<String, Object>) m).collect(Collectors.toList());
					// deviceID is added to resourceMeta only on this path, so clients see it only
					// when modern actions were fetched.
					resourceMeta.put("deviceID", SyMUtilCore.getManagedDeviceID(resourceID));
				} else {
					somLogger.log(Level.WARNING, "Only Users with Inventory_Admin~MDM_Inventory_Admin can be accessible to Modern Mgmt Actions");
				}
			}

			//resourceMeta values to filter static resource data
			int platformFromDB = (int) resourceMeta.get("operatingSystemID");
			// Goes through String.valueOf because getResourceInfo stores either the string "0" or
			// the OSFLAVOR_ID column value; a computer without an OSFamily row therefore gets 0.
			long osFlavorIDFromDB = Long.parseLong(String.valueOf(resourceMeta.get("operatingSystemFlavour")));
			boolean liveStatus = (boolean) resourceMeta.get("liveStatus");
			int processorIdFromDB = (int) resourceMeta.get("processorId");
			// The static data holds live status as 1 for live and 2 for not live, with 0 accepted
			// for any; e.g. a live computer becomes 1 here.
			int liveStatusInteger = liveStatus ? 1 : 2;

			List<Map<String, Object>> allFilteredActionsList = new ArrayList<>(4);
			for (Map<String, Object> actionObject : staticResourceActionData) {
				String resourceActionListName = (String) actionObject.get("actionName");
				List<Map<String, Object>> resourceActionList = (List<Map<String,Object>>) actionObject.get("actionList");
				List<Map<String, Object>> filteredResourceActionList = new ArrayList<>(resourceActionList.size());
				for (Map<String, Object> resourceAction : resourceActionList) {
					// default values if false in static file
					int defaultPlatform = 0;
					int defaultLiveStatus = 0;
					long defaultOSFlavorID = 10000;
					int defaultProcessorId = 0;

					List<Map<String, Object>> platformToOSFlavor = (List<Map<String, Object>>) resourceAction.get("platformToOSFlavor");
					Integer staticDataLiveStatus = (Integer) resourceAction.get("liveStatus");

					//common criteria for added nested comparision
					boolean liveStatusCriteria = (staticDataLiveStatus == defaultLiveStatus) || (staticDataLiveStatus == liveStatusInteger);
					boolean osAndPlatformCriteria = false;

					//OS flavor and platform nested comparision
					for (Map<String, Object> mapping : platformToOSFlavor) {
						Long staticDataOSFlavorID = (Long) mapping.get("osFlavorId");
						Integer staticDataPlatformID = (Integer) mapping.get("platform");
						Integer staticDataProcessorId = (Integer) mapping.get("processorId");

						// Comparing a Long with a long, or an Integer with an int, unboxes the
						// wrapper, so these are value comparisons rather than reference checks.
						boolean osFlavorIDCriteria = (staticDataOSFlavorID == defaultOSFlavorID) || (staticDataOSFlavorID == osFlavorIDFromDB);
						boolean platformCriteria = (staticDataPlatformID == defaultPlatform) || (staticDataPlatformID == platformFromDB);
						boolean processorCriteria = (staticDataProcessorId == defaultProcessorId) || (staticDataProcessorId == processorIdFromDB);

						if (osFlavorIDCriteria && platformCriteria && processorCriteria) {
							osAndPlatformCriteria = true;
							break;
						}
					}
					// Matching and ordering fields are removed before the action is returned; the
					// removal changes the action maps in place inside the list that
					// getStaticResourceActionsData returned.
					if (liveStatusCriteria && osAndPlatformCriteria) {
						resourceAction.remove("platformToOSFlavor");
						resourceAction.remove("displayOrder");
						resourceAction.remove("liveStatus");
						resourceAction.remove("category");
						filteredResourceActionList.add(resourceAction);
					}
				}
				
				// Groups left with no matching actions are dropped rather than sent with an empty
				// list.
				if(!filteredResourceActionList.isEmpty()) {
					Map<String, Object> tempMap = new LinkedHashMap<>(2);
					tempMap.put("actionName", resourceActionListName);
					tempMap.put("actionList", filteredResourceActionList);
					allFilteredActionsList.add(tempMap);
				}
			}
			
			//Adding new array to the actions list in response
			if(!modernMgmtResourceActions.isEmpty()) {
				Map<String, Object> actionMap = new LinkedHashMap<>(2);
				actionMap.put("actionName", "modernMgmtAction");
				actionMap.put("actionList", modernMgmtResourceActions);
				// Inserted at index size-1, just before the last group: with groups A, B, C the
				// order becomes A, B, modern, C; with one group A it becomes modern, A; with no
				// groups Math.max keeps the index at 0 and the modern group is the only entry.
				allFilteredActionsList.add(Math.max(0, allFilteredActionsList.size()-1), actionMap);
			}

			filteredResourceActionData.put("resourceMeta", resourceMeta);
			filteredResourceActionData.put("resourceActions", allFilteredActionsList);

			return filteredResourceActionData;
		} catch(DCAPIException dcx) {
			throw dcx;
		} catch (Exception ex) {
			somLogger.log(Level.SEVERE, "Exception occurred while fetching resource actions : ",ex);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Internal Error occurred, please refer logs", new String[0]);
		}
	}



	/**
	 * Reads the Resource, Computer and OSFamily rows for one resource and returns resourceID,
	 * computerName, domainName, liveStatus, operatingSystemID, processorId and
	 * operatingSystemFlavour. Live status is asked of the notification server, so an IOException
	 * there becomes an NS data fetch error; a database failure or a null data object becomes a
	 * no-data error.
	 */
	public Map<String, Object> getResourceInfo(Long resourceID) throws DCAPIException {
		
		Map<String, Object> resourceInfo = new HashMap<String, Object>(1);
		
		DataObject dataObject = SoMDAOUtil.getResourceInfoDO(resourceID);
		if (dataObject != null) {
			try {
				Row resourceRow = dataObject.getRow("Resource");
				Row computerRow = dataObject.getFirstRow("Computer");
				//OSFlavor will be null. So Handling null case
				Row osFlavorRow = dataObject.getFirstRow("OSFamily");

				resourceInfo.put("resourceID", resourceID);
				resourceInfo.put("computerName", resourceRow.get("NAME"));
				resourceInfo.put("domainName", resourceRow.get("DOMAIN_NETBIOS_NAME"));
				resourceInfo.put("liveStatus", SoMApiFactoryProvider.getNotificationServiceAPI().getLiveStatusFromNS(resourceID));	//live status from the notification server
				resourceInfo.put("operatingSystemID", computerRow.get("OS_PLATFORM"));

				//PROCESSOR_ARCHITECTURE filter
				int processorId = 0;
				if(computerRow != null && computerRow.get("PROCESSOR_ARCHITECTURE") != null) {
					Integer processor = (Integer) computerRow.get("PROCESSOR_ARCHITECTURE");
					if(processor == 1 || processor == 2) {
						processorId = 1;
					} else if(processor == 3 || processor == 4) {
						processorId = 2;
					}
				}
				
				resourceInfo.put("processorId", processorId);
				// The string default keeps the parse in getResourceActions working when no
				// OSFamily row exists; a present row overwrites it.
				resourceInfo.put("operatingSystemFlavour", "0");
				if (osFlavorRow != null) {
					resourceInfo.put("operatingSystemFlavour", osFlavorRow.get("OSFLAVOR_ID"));
				}

				return resourceInfo;
			} catch (DataAccessException e) {
				somLogger.log(Level.SEVERE, "Exception while fetching resourceInfo for resource: "+resourceID, e);
				throw DCAPIException.noDataAvailable();
			} catch (IOException ex) {
				somLogger.log(Level.SEVERE, "IO Exception while fetching resourceInfo for resource: "+resourceID, ex);
				throw new DCAPIException(DCAPIErrorCodes.NS_DATA_FETCH_ERROR, "dc.rest.api_som_liveStatus_fetchError", new String[0]);
			}
		} else {
			throw DCAPIException.noDataAvailable();
		}
	}

	/**
	 * True only when the managed-computer count, asked with a null filter, is positive. Any
	 * exception is logged and reported as false, so callers cannot tell an error from a setup
	 * without managed computers.
	 */
	@Override
	public boolean isSoMDefined() {
		boolean somDefined = false;
		try {
			int managedCompCount = SoMCoreUtil.getInstance().getManagedComputersCount((String) null);
			if (managedCompCount > 0) {
				somDefined = true;
			}
		} catch (Exception ex) {
			somLogger.log(Level.SEVERE, "Exception while checking out SoM is defined.", ex);
		}
		return somDefined;
	}

	/**
	 * Returns null instead of an empty map when there are no cards; a DAO failure becomes a 500
	 * with code 1003 and the exception message.
	 */
	@Override
	public Map getSoMSummaryCards() {
		Map cards = null;
		try {
			cards = this.soMDAOUtil.getSoMSummaryCards();
		} catch (Exception ex) {
			somLogger.log(Level.WARNING, "Exception in Generating SoM Summary cards");
			throw new WebApplicationException(DCAPIResponse.dcErrorResponse(Response.Status.INTERNAL_SERVER_ERROR, Long.valueOf(1003L), ex.getMessage(), new String[0]));
		}
		if (cards.isEmpty()) {
			cards = null;
		}
		return cards;
	}

	/**
	 * With a null or empty input every default card is reset to its list order starting at 1, e.g.
	 * defaults [7, 3, 9] become 7→1, 3→2, 9→3. Otherwise keys and values must be numeric strings,
	 * and any key not among the default card IDs is ignored. A non-numeric string raises
	 * NumberFormatException, which surfaces as a 500.
	 */
	@Override
	public boolean updateSummaryCardPositions(Map cardIDPositions) {
		Boolean updateStatus = Boolean.FALSE;
		try {
			List<Long> defaultCardIDs = this.soMDAOUtil.getDefaultCards();
			Map<Long, Integer> cardIDVsPos = new HashMap<Long, Integer>();
			if ((cardIDPositions == null) || (cardIDPositions.isEmpty())) {
				int position = 1;
				for (Long cardID : defaultCardIDs) {
					cardIDVsPos.put(cardID, Integer.valueOf(position));
					position++;
				}
			} else {
				for (Object cardID : cardIDPositions.keySet()) {
					if (defaultCardIDs.contains(Long.valueOf((String) cardID))) {
						cardIDVsPos.put(Long.valueOf((String) cardID), Integer.valueOf((String) cardIDPositions.get(cardID)));
					}
				}
			}
			// Called in both branches, so an input holding only unknown card IDs still calls the
			// DAO, with an empty map.
			this.soMDAOUtil.changeSoMDashboardCardPosition(cardIDVsPos);
			updateStatus = Boolean.TRUE;
		} catch (Exception ex) {
			somLogger.log(Level.WARNING, "Exception in updating som Summary Card Positions", ex);
			throw new WebApplicationException(DCAPIResponse.dcErrorResponse(Response.Status.INTERNAL_SERVER_ERROR, Long.valueOf(1003L), ex.getMessage(), new String[0]));
		}
		return updateStatus.booleanValue();
	}

	/**
	 * Status code 6 is queried first as the total; when it is zero or less the method returns null
	 * without further queries. Otherwise five more queries, one per status code 1 to 5, fill the
	 * map under the key named in each put below.
	 */
	public Map getMDMEnrollmentSummary(Long customerID) {
		Map mdmInstallSummary = null;
		try {
			int totalEndpointCount = 0;
			int yetToEnrollCount = 0;
			int enrollmentSuccessCount = 0;
			int enrollmentFailureCount = 0;
			int enrollmentRemovedCount = 0;
			int awaitingUserAssignmentCount = 0;
			Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
			totalEndpointCount = SoMOnboardUtil.getInstance().getMDMProfileStatusCount(customerID, loginID, 6);
			if (totalEndpointCount > 0) {
				mdmInstallSummary = new HashMap();
				enrollmentSuccessCount = SoMOnboardUtil.getInstance().getMDMProfileStatusCount(customerID, loginID, 1);
				enrollmentFailureCount = SoMOnboardUtil.getInstance().getMDMProfileStatusCount(customerID, loginID, 2);
				enrollmentRemovedCount = SoMOnboardUtil.getInstance().getMDMProfileStatusCount(customerID, loginID, 4);
				yetToEnrollCount = SoMOnboardUtil.getInstance().getMDMProfileStatusCount(customerID, loginID, 5);
				awaitingUserAssignmentCount = SoMOnboardUtil.getInstance().getMDMProfileStatusCount(customerID, loginID, 3);

				mdmInstallSummary.put("totalEndpoints", Integer.valueOf(totalEndpointCount));
				mdmInstallSummary.put("yetToEnrollCount", Integer.valueOf(yetToEnrollCount));
				mdmInstallSummary.put("enrollmentSuccessCount", Integer.valueOf(enrollmentSuccessCount));
				mdmInstallSummary.put("enrollmentFailureCount", Integer.valueOf(enrollmentFailureCount));
				mdmInstallSummary.put("enrollmentRemovedCount", Integer.valueOf(enrollmentRemovedCount));
				mdmInstallSummary.put("awaitingUserAssignmentCount", Integer.valueOf(awaitingUserAssignmentCount));
			}
		} catch (Exception e) {
			somLogger.log(Level.WARNING, "Exception in getting MDMEnrollment Profile Summary details", e);
			throw new WebApplicationException(DCAPIResponse.dcErrorResponse(Response.Status.INTERNAL_SERVER_ERROR, Long.valueOf(1003L), e.getMessage(), new String[0]));
		}
		return mdmInstallSummary;
	}

	/**
	 * Each count comes from getSOMTargetStatusCount with a single status code plus the customer
	 * and login IDs, all other filters null. A zero total returns null. installFailedCount needs
	 * both the All_Managed_Computer role and a non-SAS setup, yetToInstallCount only that role,
	 * and unInstallFailedCount and reInstallFailedCount only a non-SAS setup, so clients must
	 * treat those keys as optional. Failures are rethrown as a 500 without logging.
	 */
	@Override
	public Map getInstallSummaryCard(Long customerID) {
		Map installSummaryResponse = null;
		try {
			Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
			int totalComputerCount = SoMCoreUtil.getInstance().getSOMTargetStatusCount(null, null, null, null, customerID, null, loginID, null);
			if (totalComputerCount > 0) {
				installSummaryResponse = new HashMap();
				installSummaryResponse.put("totalCount", Integer.valueOf(totalComputerCount));
				int installSuccessCount = SoMCoreUtil.getInstance().getSOMTargetStatusCount(22, null, null, null, customerID, null, loginID, null);
				installSummaryResponse.put("installSuccessCount", Integer.valueOf(installSuccessCount));
				if (DMUserHandler.isUserInRole(loginID, "All_Managed_Computer")) {
					if (!CustomerInfoUtil.getInstance().isSAS()) {
						int installFailureCount = SoMCoreUtil.getInstance().getSOMTargetStatusCount(29, null, null, null, customerID, null, loginID, null);
						installSummaryResponse.put("installFailedCount", Integer.valueOf(installFailureCount));
					}
					int yetToInstallCount = SoMCoreUtil.getInstance().getSOMTargetStatusCount(21, null, null, null, customerID, null, loginID, null);
					installSummaryResponse.put("yetToInstallCount", Integer.valueOf(yetToInstallCount));
				}

				int uninstallSuccessCount = SoMCoreUtil.getInstance().getSOMTargetStatusCount(23, null, null, null, customerID, null, loginID, null);
				installSummaryResponse.put("unInstallSuccessCount", Integer.valueOf(uninstallSuccessCount));
				if (!CustomerInfoUtil.getInstance().isSAS()) {
					int uninstallFailureCount = SoMCoreUtil.getInstance().getSOMTargetStatusCount(31, null, null, null, customerID, null, loginID, null);
					installSummaryResponse.put("unInstallFailedCount", Integer.valueOf(uninstallFailureCount));

					int reinstallFailureCount = SoMComputerUtil.getInstance().getAgentReinstallFailureCount(customerID);
					installSummaryResponse.put("reInstallFailedCount", Integer.valueOf(reinstallFailureCount));
				}

				int installinProgressCount = SoMCoreUtil.getInstance().getSOMTargetStatusCount(27, null, null, null, customerID, null, loginID, null);
				installSummaryResponse.put("installInProgressCount", Integer.valueOf(installinProgressCount));
				int unInstallinProgressCount = SoMCoreUtil.getInstance().getSOMTargetStatusCount(28, null, null, null, customerID, null, loginID, null);
				installSummaryResponse.put("unInstallInProgressCount", Integer.valueOf(unInstallinProgressCount));
			}
		} catch (Exception ex) {
			throw new WebApplicationException(DCAPIResponse.dcErrorResponse(Response.Status.INTERNAL_SERVER_ERROR, Long.valueOf(1003L), ex.getMessage(), new String[0]));
		}
		return installSummaryResponse;
	}

	/**
	 * Works out three popup flags in two separate try blocks; each block logs and swallows its own
	 * errors, so a failure leaves its flags false instead of failing the request.
	 */
	public Map getPopupCardsInfo(Long customerID, Long userID, Long loginID) {
		String nonUpgradeAgentVersion = null;
		int nonUpgradedAgentsCount = 0;
		boolean showGPOMessageLink = false;
		boolean showTroubleshootLink = false;
		boolean showUpgradeFailedMessage = false;
		Map popupCardInfo;
		try {
			// The GPO link shows only for users who see all managed computers and when at least
			// one install failure exists.
			if (DMUserHandler.isUserInRole(loginID, "All_Managed_Computer")) {
				int installFailCount = SoMCoreUtil.getInstance().getSOMTargetStatusCount(29, null, null, null, customerID, null, loginID, null);
				showGPOMessageLink = installFailCount > 0;
			}
		} catch (Exception ex) {
			somLogger.log(Level.WARNING, "exception in getting the agent install failed count");
		}
		try {
			// The build number property must parse as a long; if it does not, the
			// NumberFormatException skips the rest of this block and both the troubleshoot and
			// upgrade flags stay false.
			Long buildNo = Long.parseLong(SyMUtil.getProductProperty("buildnumber"));
			int numberOfBuilds = DBUtil.getRecordCount("DCServerBuildHistory", "BUILD_NUMBER", null);
			if ((!CustomerInfoUtil.getInstance().isMSPorSAS()) && (numberOfBuilds > 0)) {
				Long buildDetectedAt = (Long) DBUtil.getValueFromDB("DCServerBuildHistory", "BUILD_NUMBER", buildNo, "BUILD_DETECTED_AT");
				Long currentTime = Long.valueOf(System.currentTimeMillis());
				Date buildDate = new Date();
				buildDate.setTime(buildDetectedAt.longValue());
				Date currentDate = new Date();
				currentDate.setTime(currentTime.longValue());
				// Whole days since the current build was detected, truncated by the integer
				// division by 86400000 ms; e.g. 47 hours gives 1 and 49 hours gives 2.
				int diffInDays = (int) ((currentDate.getTime() - buildDate.getTime()) / 86400000L);
				// The troubleshoot link needs a build at least two days old, the SOM_Write role
				// and all agents upgraded; MSP and SAS setups never reach this check.
				if ((diffInDays >= 2) && (DMUserHandler.isUserInRole(loginID, "SOM_Write")) && (SoMCoreUtil.getInstance().isAllAgentsUpgraded())) {
					showTroubleshootLink = true;
				}
			}
			// Check for agent upgrade status
			if ((!CustomerInfoUtil.isSAS) && (numberOfBuilds > 0)) {
				nonUpgradedAgentsCount = SoMApiFactoryProvider.getSoMDependenciesApi().getNonUpgradedAgentsCount();
				String isAgentBlockMessageTaskExecuted = SyMUtil.getServerParameter("agent_comm_access_block");
				if ((nonUpgradedAgentsCount > 0) && (isAgentBlockMessageTaskExecuted != null) && (isAgentBlockMessageTaskExecuted.equalsIgnoreCase("true")) && (AgentAuthenticationConstants.ENABLE_AUTH_VERIFY)) {
					showUpgradeFailedMessage = true;
					nonUpgradeAgentVersion = SoMApiFactoryProvider.getSoMDependenciesApi().getAgentVersionsToDisplay();
				}
			}
		} catch (Exception ex) {
			somLogger.log(Level.WARNING, "exception in getting the agent upgrade status");
		}
		popupCardInfo = new HashMap();
		popupCardInfo.put("showGPOMessageLink", Boolean.valueOf(showGPOMessageLink));
		popupCardInfo.put("showTroubleshootLink", Boolean.valueOf(showTroubleshootLink));
		popupCardInfo.put("showUpgradeFailedMessage", Boolean.valueOf(showUpgradeFailedMessage));
		// Version list and count are added only when the message is shown, so they appear only
		// alongside showUpgradeFailedMessage true.
		if (showUpgradeFailedMessage) {
			popupCardInfo.put("nonUpgradeAgentsVersion", nonUpgradeAgentVersion);
			popupCardInfo.put("nonUpgradeAgentsCount", Integer.valueOf(nonUpgradedAgentsCount));
		}
		return popupCardInfo;
	}

	/**
	 * Builds a name, localized label and value entry, and parses a query-string-like payload into
	 * key and value maps; e.g. "a=1 & b=2" gives two entries, a with 1 and b with 2. Pieces
	 * without exactly one '=', such as "c", "c=" or "d=1=2", are dropped, and a null payload gives
	 * an empty list.
	 */
	private Map getSummaryResponse(String name, String label, int count, String payload) throws Exception {
		Map response = new HashMap();
		response.put("name", name);
		response.put("label", I18N.getMsg(label, new Object[0]));
		response.put("value", Integer.valueOf(count));
		List payloads = new LinkedList();
		if (payload != null) {
			String[] payloadArray = payload.trim().split("&");
			if ((payloadArray != null) && (payloadArray.length > 0)) {
				for (String payloadStr : payloadArray) {
					String[] payloadParams = payloadStr.trim().split("=");
					if ((payloadParams != null) && (payloadParams.length == 2)) {
						Map params = new HashMap();
						params.put("key", payloadParams[0].trim());
						params.put("value", payloadParams[1].trim());
						payloads.add(params);
					}
				}
			}
		}
		response.put("payloads", payloads);
		return response;
	}

	/**
	 * Reports whether managed computers exist and, if not, what setup remains: customers and
	 * branch offices for MSP, branch offices and the user's remote offices for SAS, and nothing
	 * more for other setups. A null, empty or "all" customer ID means no specific customer; an
	 * unparseable one is logged and treated the same way.
	 */
	public Map getSoMDefinitionSummary(String customerIDStr) throws Exception {
		Map definitionSummary = new HashMap();
		Long customerID = null;
		try {
			if ((customerIDStr != null) && (!customerIDStr.isEmpty())) {
				if (!customerIDStr.equalsIgnoreCase("all")) {
					customerID = Long.valueOf(customerIDStr);
				}
			}
		} catch (Exception ex) {
			somLogger.log(Level.SEVERE, "Exception in parsing customer id {0}", ex.getMessage());
		}
		// A specific customer is written into the thread-local context before isSoMDefined runs,
		// so code reading that context during the count sees this customer; the values are not
		// cleared before returning.
		if (customerID != null) {
			CustomerInfoThreadLocal.setSummaryPage("false");
			CustomerInfoThreadLocal.setCustomerId(String.valueOf(customerID));
		}
		if (isSoMDefined()) {
			definitionSummary.put("hasManagedComputers", true);
		} else {
			definitionSummary.put("hasManagedComputers", false);
			// For MSP with a specific customer, hasCustomers is set true without checking the
			// customer, and hasBranchOffice reflects that customer's branches only.
			if (CustomerInfoUtil.getInstance().isMSP()) {
				if (customerID != null) {
					definitionSummary.put("hasCustomers", true);
					BranchOfficeConf bo = new BranchOfficeConf();
					ArrayList branchNameList = bo.getAllBranches(customerID);
					if (branchNameList.size() == 0) {
						definitionSummary.put("hasBranchOffice", false);
					} else {
						definitionSummary.put("hasBranchOffice", true);
					}
				} else {
					// With no specific customer, branches are checked across all customers, and
					// hasBranchOffice is left out entirely when there are no customers.
					Long[] customerIds = CustomerInfoUtil.getInstance().getCustomers();
					if (customerIds.length == 0) {
						definitionSummary.put("hasCustomers", false);
					} else {
						definitionSummary.put("hasCustomers", true);
						BranchOfficeConf bo = new BranchOfficeConf();
						ArrayList branchNameList = bo.getAllBranches();
						if (branchNameList.size() == 0) {
							definitionSummary.put("hasBranchOffice", false);
						} else {
							definitionSummary.put("hasBranchOffice", true);
						}
					}
				}
			} else if (CustomerInfoUtil.isSAS) {
				BranchOfficeConf branchOfficeConf = new BranchOfficeConf();
				String hasBranchOffice = branchOfficeConf.isBOCreated();
				definitionSummary.put("hasBranchOffice", Boolean.valueOf(hasBranchOffice));
				if (!Boolean.valueOf(hasBranchOffice).booleanValue()) {
					// Only when no branch office exists are the user's mapped remote offices
					// listed, each with id, name and hasDS; a null or empty mapping leaves
					// remoteOfficeDetails out.
					Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
					List userROList = SoMUserHandler.getUserMappingRO(loginID);
					if ((userROList != null) && (!userROList.isEmpty())) {
						List<Map> branchList = new ArrayList();
						for (Object branchObj : userROList) {
							Hashtable branchOfficeInfo = (Hashtable) branchObj;
							Map branchInfo = new HashMap();
							branchInfo.put("remoteOfficeID", String.valueOf(branchOfficeInfo.get("REMOTE_OFF_ID")));
							branchInfo.put("remoteOfficeName", String.valueOf(branchOfficeInfo.get("REMOTE_OFF_NAME")));
							branchInfo.put("hasDS", branchOfficeInfo.get("hasDS"));
							branchList.add(branchInfo);
						}
						definitionSummary.put("remoteOfficeDetails", branchList);
					}
				}
			}
		}
		return definitionSummary;
	}

	/**
	 * Returns an empty map for a non-positive customer ID or when no settings exist, otherwise the
	 * settings under "settings". A null customer ID fails inside the try and surfaces as a 500
	 * with code 1003.
	 */
	@Deprecated
	public Map getMacNotificationWindow(Long customerID) {
		Map macNotificationWindowResponse = new HashMap();
		try {
			if (customerID.longValue() > 0L) {
				Map notificationWindowDetails = this.soMDAOUtil.getMacNotificationWindow(customerID);
				if (notificationWindowDetails.size() > 0) {
					macNotificationWindowResponse.put("settings", notificationWindowDetails);
				}
			}
		} catch (Exception ex) {
			somLogger.log(Level.WARNING, "Exception in getting mac notification window details", ex);
			throw new WebApplicationException(DCAPIResponse.dcErrorResponse(Response.Status.INTERNAL_SERVER_ERROR, Long.valueOf(1003L), ex.getMessage(), new String[0]));
		}
		return macNotificationWindowResponse;
	}

	/**
	 * Requires the prerequisites check to pass, otherwise a 412 with the NAT or APNS error code.
	 * When the DAO reports a true status, the refreshed settings are added under data and an event
	 * is logged with the login name; otherwise status is forced false with a localized failure
	 * message.
	 */
	@Deprecated
	public Map updateMacNotificationWindow(Map notificationWindow, Long customerID) {
		Map macNotificationWindowResponse = new HashMap();
		try {
			if (SoMCoreUtil.getInstance().isPrerequisitesCompleted()) {
				Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
				macNotificationWindowResponse = this.soMDAOUtil.updateMacNotificationWindowSettings(notificationWindow, customerID, userID);
				Boolean response = (Boolean) macNotificationWindowResponse.get("status");
				if (response.booleanValue()) {
					macNotificationWindowResponse.put("data", getMacNotificationWindow(customerID));
					String i18n = I18N.getMsg("desktopcentral.webclient.admin.som.mac_notification_window_modified", new Object[0]);
					DCEventLogUtil.getInstance().addEvent(229, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), null, i18n, false, customerID);
				} else {
					macNotificationWindowResponse.put("status", Boolean.FALSE);
					macNotificationWindowResponse.put("message", I18N.getMsg("dc.common.FAILURE", new Object[0]));
				}
			} else {
				throw new WebApplicationException(DCAPIResponse.dcErrorResponse(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.NAT_OR_APNS_NOT_CONFIURED, "dc.rest.api.som.agent.nat_or_apns_not_configured", new String[0]));
			}
		} catch (WebApplicationException wae) {
			throw wae;
		} catch (Exception e) {
			somLogger.log(Level.WARNING, "Exception in updating notificationWindow Settings", e);
			throw new WebApplicationException(DCAPIResponse.dcErrorResponse(Response.Status.INTERNAL_SERVER_ERROR, Long.valueOf(1003L), e.getMessage(), new String[0]));
		}
		return macNotificationWindowResponse;
	}

	/**
	 * Defaults to true; the stored SOM_UNIFICATION_ALERT user parameter overrides it only outside
	 * demo mode, and Boolean.parseBoolean turns any stored value other than "true" ignoring case
	 * into false.
	 */
	@Override
	public Map getSoMUnificationAlertsStatus() {
		Map unificationAlertsResponse = new HashMap();
		Boolean status = Boolean.TRUE;
		try {
			Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
			String alertStatus = SyMUtil.getUserParameter(userID, "SOM_UNIFICATION_ALERT");
			if ((alertStatus != null) && (!ApiFactoryProvider.getDemoUtilAPI().isDemoMode())) {
				status = Boolean.parseBoolean(SyMUtil.getUserParameter(userID, "SOM_UNIFICATION_ALERT"));
			}
			unificationAlertsResponse.put("status", status);
		} catch (Exception e) {
			somLogger.log(Level.SEVERE, "Exception in getting SoM Unification feature alert status.", e);
			throw new WebApplicationException(DCAPIResponse.dcErrorResponse(Response.Status.INTERNAL_SERVER_ERROR, Long.valueOf(1003L), e.getMessage(), new String[0]));
		}
		return unificationAlertsResponse;
	}

	/**
	 * Stores the status as a string when present and non-empty, then reads the parameter back so
	 * the response shows what was kept; e.g. status false stores "false" and returns false, while
	 * a missing status leaves the stored value and returns it, or false if none is stored.
	 */
	@Override
	public Map updateSoMUnificationAlertsStatus(Map alertsStatus) {
		Map unificationAlertsResponse = new HashMap();
		try {
			Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
			String status = alertsStatus.get("status") != null ? String.valueOf(alertsStatus.get("status")) : null;
			if ((status != null) && (!status.isEmpty())) {
				SyMUtil.updateUserParameter(userID, "SOM_UNIFICATION_ALERT", status);
			}
			unificationAlertsResponse.put("status", Boolean.valueOf(Boolean.parseBoolean(SyMUtil.getUserParameter(userID, "SOM_UNIFICATION_ALERT"))));
		} catch (Exception e) {
			somLogger.log(Level.SEVERE, "Exception while updating SoM Unification feature alert status.", e);
			throw new WebApplicationException(DCAPIResponse.dcErrorResponse(Response.Status.INTERNAL_SERVER_ERROR, Long.valueOf(1003L), e.getMessage(), new String[0]));
		}
		return unificationAlertsResponse;
	}

	/**
	 * Returns null in demo mode, for non-MDM products, or when the message data is empty or lacks
	 * the MsgContent table. Only the accepted page numbers pass validateFeatureMsgPage; since the
	 * catch below takes every Exception, that rejection, like any other failure, leaves as a 500
	 * with code 1003. showOrHideMDMProfileMessages is called for the customer before messages are
	 * read.
	 */
	public Map getMDMFeatureMessages(Long customerID, Long pageNumber, DCUser dcUser) {
		Map messagesMap = null;
		try {
			if ((ApiFactoryProvider.getDemoUtilAPI().isDemoMode()) || (!ApiFactory.isMDMApplicableProduct())) {
				return null;
			}
			validateFeatureMsgPage(pageNumber);
			SoMOnboardUtil.getInstance().showOrHideMDMProfileMessages(customerID);

			Boolean isAdmin = dcUser.isAdminUser();
			List<String> userRoleList = dcUser.getAllRoles();
			Long userID = dcUser.getUserID();

			List messageList = new LinkedList();
			int msgCount = 0;
			ArrayList<Long> customerIDList = new ArrayList();
			customerIDList.add(customerID);
			// Messages are fetched for exactly one customer, wrapped in a single-element list.
			DataObject messageDO = MessageProvider.getInstance().getMessageDataObject(pageNumber, userID, isAdmin.booleanValue(), customerIDList, userRoleList);
			if ((messageDO != null) && (!messageDO.isEmpty()) && (messageDO.containsTable("MsgContent"))) {
				messagesMap = new LinkedHashMap();
				Iterator messageIterator = messageDO.getRows("MsgContent");
				while (messageIterator.hasNext()) {
					Row msgContentRow = (Row) messageIterator.next();
					String messageName = (String) msgContentRow.get("MSG_NAME");
					// The prerequisites-not-configured message is skipped except on SAS, and
					// msgCount counts only messages actually added, so it can be lower than the
					// number of rows.
					if ((messageName.equalsIgnoreCase("MDM_PROFILE_PREREQUISITES_NOT_CONFIGURED")) && (!CustomerInfoUtil.isSAS())) {
						continue;
					}
					Integer msgType = (Integer) msgContentRow.get("MSG_TYPE");
					Boolean enableUserClose = (Boolean) msgContentRow.get("ENABLE_USER_CLOSE");
					Long msgContentID = (Long) msgContentRow.get("MSG_CONTENT_ID");
					Long msgGroupID = (Long) msgContentRow.get("MSG_GROUP_ID");
					String messageTitle = (String) msgContentRow.get("MSG_TITLE");
					String messageContent = (String) msgContentRow.get("MSG_CONTENT");
					// Content keys are replaced before sending; see transFormMessageContents for
					// the mapping.
					messageContent = transFormMessageContents(messageContent);
					Map messageMap = new LinkedHashMap();
					messageMap.put("msgContentID", msgContentID);
					messageMap.put("msgGroupID", msgGroupID);
					messageMap.put("msgTitle", messageTitle);
					messageMap.put("msgContent", messageContent);
					messageMap.put("msgName", messageName);
					messageMap.put("msgType", msgType);
					messageMap.put("enableUserClose", enableUserClose);

					messageList.add(messageMap);
					msgCount++;
				}
				messagesMap.put("messages", messageList);
				messagesMap.put("pageNumber", pageNumber);
				messagesMap.put("msgCount", Integer.valueOf(msgCount));
			}
		} catch (Exception e) {
			mdmSoMLogger.log(Level.SEVERE, "Exception in getMDMFeatureMessages", e);
			throw new WebApplicationException(DCAPIResponse.dcErrorResponse(Response.Status.INTERNAL_SERVER_ERROR, Long.valueOf(1003L), e.getMessage(), new String[0]));
		}
		return messagesMap;
	}

	/**
	 * Matches the lowercased content against known i18n keys and returns a replacement key: the
	 * combined prerequisites key maps to a single key, and the two promotion keys get their _msp
	 * variants in MSP setups. Unmatched content, and promotion content outside MSP, is returned as
	 * given in its original case. Null content throws NullPointerException at toLowerCase.
	 */
	private String transFormMessageContents(String messageContent) {
		String translatedMsgContent = null;
		switch (messageContent.toLowerCase()) {
			case "dc.som.msg.mdm.prerequisites_not_configured.content1+dc.som.msg.mdm.prerequisites_not_configured.content2":
				translatedMsgContent = "dc.som.msg.mdm.prerequisites_not_fulfilled.content";
				break;
			case "dc.som.msg.mdm.abm_promotion_content":
				translatedMsgContent = CustomerInfoUtil.getInstance().isMSP() ? "dc.som.msg.mdm.abm_promotion_content_msp" : messageContent;
				break;
			case "dc.som.msg.mdm.try_out_mdm_feature_content":
				translatedMsgContent = CustomerInfoUtil.getInstance().isMSP() ? "dc.som.msg.mdm.try_out_mdm_feature_content_msp" : messageContent;
				break;
			default:
				translatedMsgContent = messageContent;
		}
		return translatedMsgContent;
	}

	/**
	 * Accepts only the three listed page numbers; null, zero or any other value raises a
	 * BAD_REQUEST WebApplicationException.
	 */
	private void validateFeatureMsgPage(Long pageNumber) {
		Long[] validPages = { Long.valueOf(1823L), Long.valueOf(1824L), Long.valueOf(1825L) };
		if ((pageNumber == null) || (pageNumber.longValue() == 0L) || (!Arrays.asList(validPages).contains(pageNumber))) {
			throw new WebApplicationException(DCAPIResponse.dcErrorResponse(Response.Status.BAD_REQUEST, DCAPIErrorCodes.SERVICE_NOT_AVAILABLE, "dc.rest.api_service_not_found", new String[0]));
		}
	}

	/**
	 * A null map from SoMApprovalUtil produces an error saying the API does not apply to trial
	 * licenses; because that is thrown inside the try, it is caught and rewrapped using the caught
	 * exception's message, so both this and any other failure reach the caller as a 500 with code
	 * 1003.
	 */
	@Override
	public Map getLicenseStatus(Long customerId) throws DCAPIException {
		SoMApprovalUtil approvalUtil = SoMApprovalUtil.getInstance();
		try {
			Map response = approvalUtil.getLicenseStatus(customerId);
			if (response == null) {

				throw new WebApplicationException(DCAPIResponse.dcErrorResponse(Response.Status.INTERNAL_SERVER_ERROR, Long.valueOf(1003L), "This API not applicable for trial license", new String[0]));
			}
			return response;
		} catch (Exception e) {
			throw new WebApplicationException(DCAPIResponse.dcErrorResponse(Response.Status.INTERNAL_SERVER_ERROR, Long.valueOf(1003L), e.getMessage(), new String[0]));
		}
	}

	/**
	 * Fills the $subject$ and $message.content$ entries of the given Properties in place and
	 * returns that same object. MSP text includes the customer's name; a failure there is logged
	 * at INFO and stops at that point, leaving neither entry or only the subject set.
	 */
	@Override
	public Properties getWaitingMailProperties(Properties properties, Long customerId) {
		boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
		String productName = ProductUrlLoader.getInstance().getValue("productname");
		if (isMSP) {
			try {
				String customerName = CustomerInfoUtil.getInstance().getCustomerName(customerId);
				properties.put("$subject$", I18N.getMsg("dc.alerts.som.approval.waiting_for_approval.subject.msp", new Object[] { productName, customerName }));
				properties.put("$message.content$", I18N.getMsg("dc.som.approval.alert.waiting_for_approval.message.msp", new Object[] { customerName }));
			} catch (Exception e) {
				somLogger.log(Level.INFO, "Exception while sendWaitingForApprovalNotification : ", e);
			}
		} else {
			properties.put("$subject$", I18N.getMsg("dc.alerts.som.approval.waiting_for_approval.subject.ec", new Object[] { productName }));
			properties.put("$message.content$", I18N.getMsg("dc.som.approval.alert.waiting_for_approval.message.ec", new Object[0]));
		}
		return properties;
	}

	/**
	 * The body is the localized approved text with the count, two HTML line breaks, then either a
	 * sentence with a download anchor built from link or a fixed closing line. MSP text also names
	 * the customer; as in getWaitingMailProperties, an MSP failure is logged at INFO and leaves
	 * the properties partly filled.
	 */
	@Override
	public Properties getApprovedMailProperties(Properties properties, Long customerId, boolean isSendAsUrl, int approvedCount, String link) {
		String productName = ProductUrlLoader.getInstance().getValue("productname");
		if (CustomerInfoUtil.getInstance().isMSP()) {
			try {
				String customerName = CustomerInfoUtil.getInstance().getCustomerName(customerId);
				properties.put("$subject$", I18N.getMsg("dc.alerts.som.approval.approved.subject.msp", new Object[] { productName, customerName }));

				String message = I18N.getMsg("dc.som.approval.alert.approved.message.msp", new Object[] { Integer.valueOf(approvedCount), customerName });
				String msgEnd;
				if (isSendAsUrl) {
					String pleaseFind = I18N.getMsg("dc.som.approval.alert.approved.message.final.please_find", new Object[0]);
					String downloadLink = I18N.getMsg("dc.som.approval.alert.approved.message.final.download_link", new Object[0]);
					String computerList = I18N.getMsg("dc.som.approval.alert.approved.message.final.computer_list", new Object[0]);

					// Same anchor layout as the non-MSP branch below; only the text before the
					// line breaks differs.
					msgEnd = pleaseFind + " <a href=" + link + " target=\"_blank\" rel=\"noopener\">" + downloadLink + "</a> " + computerList;
				} else {
					msgEnd = I18N.getMsg("dc.som.approval.alert.approved.message.final", new Object[0]);
				}
				String finalMessage = message + "<br><br>" + msgEnd;
				properties.put("$message.content$", finalMessage);
			} catch (Exception e) {
				somLogger.log(Level.INFO, "Exception while sendWaitingForApprovalNotification : ", e);
			}
		} else {
			properties.put("$subject$", I18N.getMsg("dc.alerts.som.approval.approved.subject.ec", new Object[] { productName }));
			String message = I18N.getMsg("dc.som.approval.alert.approved.message.ec", new Object[] { Integer.valueOf(approvedCount) });
			String msgEnd;
			if (isSendAsUrl) {
				String pleaseFind = I18N.getMsg("dc.som.approval.alert.approved.message.final.please_find", new Object[0]);
				String downloadLink = I18N.getMsg("dc.som.approval.alert.approved.message.final.download_link", new Object[0]);
				String computerList = I18N.getMsg("dc.som.approval.alert.approved.message.final.computer_list", new Object[0]);
				msgEnd = pleaseFind + " <a href=" + link + " target=\"_blank\" rel=\"noopener\">" + downloadLink + "</a> " + computerList;
			} else {
				msgEnd = I18N.getMsg("dc.som.approval.alert.approved.message.final", new Object[0]);
			}
			String finalMessage = message + "<br><br>" + msgEnd;
			properties.put("$message.content$", finalMessage);
		}
		return properties;
	}
	/**
	 * Decides whether to show agent education screens. Only non-MSP setups that are not a summary
	 * server, or that send a probeID header, are checked; others get displayAgentEducation false.
	 * headerMap must hold customerID as a Long. Education is weighed only for trial licenses with
	 * the default agent still installed, at least one customer and no
	 * VALID_AGENT_INSTALLED_IN_MINS parameter.
	 */
	@Override
	public Map getAgentOnboardSummary(HttpSession session, Map headerMap, boolean isAgentDataRequired) throws DCAPIException {
		Map responseMap = new HashMap();
		try {
			if (((!SyMUtil.isSummaryServer()) || (headerMap.containsKey("probeID"))) && (!CustomerInfoUtil.getInstance().isMSP())) {
				int loginCount = 0;
				String onboardPageDisplayed = null;
				boolean isDefAgent = true;
				Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
				SoMCoreUtil soMCoreUtil = SoMCoreUtil.getInstance();
				boolean isTrialUser = LicenseProvider.getInstance().getLicenseType().equalsIgnoreCase("T");
				String loginCountStr = SyMUtil.getUserParameter(userID, "LOGIN_COUNT");
				String manualAgentInstalledTime = SoMCoreUtil.getSoMParameter("VALID_AGENT_INSTALLED_IN_MINS");
				boolean isDefaultAgentUninstalled = DefaultAgent.getInstance().isDefaultAgentUninstalled();
				long customerCount = CustomerInfoUtil.getInstance().getCustomersCount();
				int wfaComputersCount = soMCoreUtil.getWfaComputersCount((Long) headerMap.get("customerID"));
				int sdpComputersCount = soMCoreUtil.getSdpComputersCount((Long) headerMap.get("customerID"));
				int domainsCount = soMCoreUtil.getDomainsCount((Long) headerMap.get("customerID"));
				if ((isTrialUser) && (!isDefaultAgentUninstalled) && (customerCount > 0L) && (manualAgentInstalledTime == null)) {
					DataObject managedCompDo = soMCoreUtil.getDefaultComputerDetails(headerMap);
					if (isAgentDataRequired) {
						responseMap = soMCoreUtil.getOnboardSummaryDetails(headerMap, managedCompDo);
						if (CustomerInfoUtil.getInstance().isMSP()) {
							responseMap.put("showCustomerCreation", Boolean.valueOf(SyMUtil.getUserParameter(userID, "DEFAULT_CUSTOMER_MESSAGE_DISPLAYED") == null));
						}
					}
					// LOGIN_COUNT rises once per session, marked by the isLoggedIn session
					// attribute, and stops at 3; e.g. stored 2 on a new session becomes 3, while a
					// repeat request in the same session leaves it unchanged. The very first call
					// also copies the user's last login time into FIRST_USER_FIRST_LOGIN_TIME.
					if (loginCountStr == null) {
						SyMUtil.updateUserParameter(userID, "LOGIN_COUNT", "1");
						session.setAttribute("isLoggedIn", true);
						loginCount = 1;
						SoMCoreUtil.updateSoMParameter("FIRST_USER_FIRST_LOGIN_TIME", SyMUtil.getUserParameter(userID, "lastLoginTime"));
					} else {
						loginCount = Integer.parseInt(loginCountStr);
						if ((loginCount < 3) && (session.getAttribute("isLoggedIn") == null)) {
							session.setAttribute("isLoggedIn", true);
							loginCount++;
							SyMUtil.updateUserParameter(userID, "LOGIN_COUNT", String.valueOf(loginCount));
						}
					}
					Properties props;
					// First login: education shows unless it was already displayed or the managed
					// computer found is not the default agent; with no managed computer isDefAgent
					// stays true. Second login: shown only when no managed computer exists, and
					// isEduNotShownSL stays true for up to 2 calls without a computer or 1 call
					// with one. Later logins: shown only when no managed computer exists.
					switch (loginCount) {
					case 1:
						if (!managedCompDo.isEmpty()) {
							props = new Properties();
							props.put("FULL_NAME", managedCompDo.getFirstRow("ManagedComputer").get("FULL_NAME"));
							props.put("DOMAIN_NETBIOS_NAME", managedCompDo.getFirstRow("Resource").get("DOMAIN_NETBIOS_NAME"));
							isDefAgent = DefaultAgent.getInstance().isItDefaultAgent(props);
						}
						onboardPageDisplayed = SyMUtil.getUserParameter(userID, "AGENT_EDUCATION_PAGE_DISPLAYED_FL");
						if ((onboardPageDisplayed != null) || (!isDefAgent)) {
							responseMap.put("displayAgentEducation", false);
						} else {
							responseMap.put("displayAgentEducation", true);
						}
						break;
					case 2:
						int displayedTimes = 0;
						int displayedCount = 0;
						onboardPageDisplayed = SyMUtil.getUserParameter(userID, "AGENT_EDUCATION_PAGE_DISPLAYED_SL");
						if (managedCompDo.isEmpty()) {
							responseMap.put("displayAgentEducation", true);
							displayedCount = 2;
						} else {
							responseMap.put("displayAgentEducation", false);
							displayedCount = 1;
						}
						if (onboardPageDisplayed == null) {
							SyMUtil.updateUserParameter(userID, "AGENT_EDUCATION_PAGE_DISPLAYED_SL", "1");
							responseMap.put("isEduNotShownSL", true);
						} else {
							displayedTimes = Integer.parseInt(onboardPageDisplayed);
							if (displayedTimes < displayedCount) {
								displayedTimes++;
								SyMUtil.updateUserParameter(userID, "AGENT_EDUCATION_PAGE_DISPLAYED_SL", String.valueOf(displayedTimes));
								responseMap.put("isEduNotShownSL", true);
							} else {
								responseMap.put("isEduNotShownSL", false);
							}
						}
						break;
					default:
						if (managedCompDo.isEmpty()) {
							responseMap.put("displayAgentEducation", true);
						} else {
							responseMap.put("displayAgentEducation", false);
						}
						break;
					}
					// Reported only on this trial path, true when the default-computer lookup
					// returned any rows.
					responseMap.put("isDefaultAgentInstalled", Boolean.valueOf(!managedCompDo.isEmpty()));
				} else {
					responseMap.put("displayAgentEducation", false);
				}
				// Set only when true, whichever path was taken, if any WFA, SDP or domain count
				// for the customer is positive.
				if ((wfaComputersCount > 0) || (sdpComputersCount > 0) || (domainsCount > 0)) {
					responseMap.put("hideAgentEduComputersTab", true);
				}
			} else {
				responseMap.put("displayAgentEducation", false);
			}
			return responseMap;
		} catch (Exception e) {
			somLogger.log(Level.WARNING, "Exception while fetching Agent Onboard Summary", e);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, e.getMessage(), new String[0]);
		}
	}

	/**
	 * Marks one of two known user parameters as "true"; any other key, or a null key, fails.
	 * Nothing is thrown: the REMARKS text reports success or failure. A null user ID skips the
	 * update and still reports success.
	 */
	public Map updateAgentSummaryDisplayedStatus(String key) {
		Map response = new HashMap();
		try {
			Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
			if (userID != null) {
				switch (key) {
				case "AGENT_EDUCATION_PAGE_DISPLAYED_FL":
					SyMUtil.updateUserParameter(userID, "AGENT_EDUCATION_PAGE_DISPLAYED_FL", "true");
					break;
				case "DEFAULT_CUSTOMER_MESSAGE_DISPLAYED":
					SyMUtil.updateUserParameter(userID, "DEFAULT_CUSTOMER_MESSAGE_DISPLAYED", "true");
					break;
				default:
					throw new Exception("Invalid param sent in the payload");
				}
			}
			response.put("REMARKS", "Agent summary displayed status updated successfully");
		} catch (Exception e) {
			somLogger.log(Level.WARNING, "Exception while updating {0} param in user params {1}", new Object[] { key, e });
			response.put("REMARKS", "Agent summary displayed status updation failed");
		}
		return response;
	}

	/**
	 * hasEOSComputer reflects the count for the customer and login; showReport is looked up only
	 * when that count is positive and is false otherwise. learnMore carries the value of the
	 * eos_agent_alert_forum_link product URL entry.
	 */
	@Override
	public Map getEndOfSupportOSStatus(DCUser user, Long customerID) throws SQLException, QueryConstructionException {
		Map<String, Object> eosOSMapOne = new HashMap<String, Object>();

		int eosOSDeviceCount = SoMCoreUtil.getInstance().getEosOSDeviceCount(customerID, user.getLoginID());
		eosOSMapOne.put("hasEOSComputer", eosOSDeviceCount > 0);

		// Checking whether user closed the popup
		boolean canShowReport = false;
		if (eosOSDeviceCount > 0) {
			canShowReport = SoMCoreUtil.getInstance().isEOSPopupOpened(customerID, user.getUserID());
		}
		eosOSMapOne.put("showReport", canShowReport);

		eosOSMapOne.put("learnMore", ProductUrlLoader.getInstance().getValue("eos_agent_alert_forum_link"));

		return eosOSMapOne;
	}

	/**
	 * Stores the requested showReport value as the user's SHOW_EOS_REPORT_POPUP setting, then asks
	 * isEOSPopupOpened for the current state; status is success only when the two agree. A missing
	 * showReport key throws NullPointerException when it is unboxed.
	 */
	@Override
	public Map<String, Object> updateEOSReportStatus(Map eosPoPUpshown, DCUser user, Long customerID) {
		Map<String, Object> eosOSMap = new HashMap<>();

		boolean isClosed = (boolean) eosPoPUpshown.get("showReport");

		SoMCoreUtil.getInstance().updatePopUpClosedStatus(user.getUserID(), "SHOW_EOS_REPORT_POPUP", String.valueOf(isClosed));

		// Checking whether user closed the popup 
		boolean isReportShown = SoMCoreUtil.getInstance().isEOSPopupOpened(customerID, user.getUserID());
		eosOSMap.put("showReport", isReportShown);

		eosOSMap.put("status", isClosed == isReportShown ? "success" : "failure");
		return eosOSMap;
	}
}
