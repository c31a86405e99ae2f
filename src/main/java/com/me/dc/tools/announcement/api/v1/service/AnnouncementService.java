/*
 * Backs the announcement API: creating or modifying an announcement, loading it for editing or
 * display, checking its schedule times, suspending, resuming and deleting it. Each entry point
 * that takes a collection id first decides on an authorization check from the user's flags.
 * Non-admin users outside MSP/SAS mode, and MSP/SAS users without the CA_Write role, must pass
 * validateAnnouncementAction. CA_Write users in MSP/SAS mode have the collection checked against
 * the current customer in deploy, remove and status change. A deploy runs frequency validation,
 * then target-scope validation, then populateAnnouncement, then deletion of a replaced parent, and
 * ends with the on-demand run. Failures other than DCAPIException are logged and rethrown as an
 * internal-error DCAPIException.
 */
package com.me.dc.tools.announcement.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomGroupUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.admin.WANUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.authentication.SoMUserHandler;
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.server.config.ConfigRequestHandler;
import com.adventnet.sym.server.filter.TargetHandler;
import com.adventnet.sym.server.tools.AnnouncementUtil;
import com.adventnet.sym.webclient.chat.DCChatUtil;
import com.adventnet.sym.webclient.configurations.SYMConfigUtil;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.util.ConfigurationUtil;
import com.me.dc.configuration.core.SingleConfigUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.tools.announcement.api.v1.model.AnnouncementCollection;
import com.me.dc.tools.announcement.api.v1.model.ToolsCommonCollection;
import com.me.dc.tools.announcement.api.v1.util.AnnouncementCollectionHandler;
import com.me.dc.tools.announcement.api.v1.util.AnnouncementTargetHandler;
import com.me.dc.tools.announcement.core.ToolsCollectionUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import org.json.simple.JSONObject;

public class AnnouncementService {

    /**
     * Used as the source-class argument for SyMLogger.error calls.
     */
    private static String sourceClass = AnnouncementService.class.getName();
    /**
     * The same logger name is passed to SyMLogger.log when an out-of-scope target is reported in
     * validateAnnouncementTarget.
     */
    private static Logger logger = Logger.getLogger("AnnouncementServiceLogger");
    /**
     * Maps a config id to the class name of its AnnouncementCollection handler. It is null until
     * constructConfigPathHash runs, and it belongs to the instance, so each new service fills it
     * on first use in getSingleConfigDetails.
     */
    Hashtable configClassPaths = null;

    public AnnouncementService()
    {
    }

    /**
     * The key 251 is autoboxed to Integer, which matches the Integer CONFIG_ID read in
     * getSingleConfigDetails; a Long key would not be found by that lookup. 251 is also the
     * CONFIG_ID that validateAnnouncementAction filters on.
     */
    public void constructConfigPathHash()
    {
        configClassPaths = new Hashtable();
        configClassPaths.put(251, "com.me.dc.tools.announcement.api.v1.service.AnnouncementConfig");
    }
    
    /**
     * Decides whether the NS_MESSAGE banner is visible, then records the page visit for trial
     * users.
     */
    public void showAnnouncementPage() {
        boolean nsEnabled = DCApiFactoryProvider.getNotificationServiceAPI().isNSEnabled();
        boolean nsCompEnabled = DCApiFactoryProvider.getNotificationServiceAPI().isNSComponentEnabled();
        String nsMessageAlert = DCApiFactoryProvider.getNotificationServiceAPI().getNSMessageAlerts();
        // Hiding first means the banner stays visible only when one of the two conditions below
        // holds; without this it could stay visible from an earlier state.
        MessageProvider.getInstance().hideMessage("NS_MESSAGE");
        // A non-null alert string shows the banner whatever the enabled flags are; otherwise it
        // shows only when the component is enabled but the service itself is not.
        if(nsMessageAlert!=null){
            MessageProvider.getInstance().unhideMessage("NS_MESSAGE"); 
        }else if(nsCompEnabled && !nsEnabled) 
        {
            MessageProvider.getInstance().unhideMessage("NS_MESSAGE");
        }
        ApiFactoryProvider.getEvaluatorAPI().addOrIncrementClickCountForTrialUsers("Tools", "AnnouncementHomePage");
    }
     
    
    /**
     * Expects paramsMap to hold isModify, configDetails (a list whose first map holds
     * toolDetails), collectionID as a String, label, targetDetails and configType. The map is
     * changed in place: loginID (as a String), userName, userID and deployAction are added, label
     * gets its prefix, and target validation may add filterDOList for populateAnnouncement to
     * reuse.
     */
    public Map deployAnnouncement(Map paramsMap,DCUser dcUser) throws DCAPIException {
        Map resMap = new HashMap();
        String responseString = "";
		// The unboxing sits outside the try block, so a missing isModify raises a
		// NullPointerException that is not converted into a DCAPIException.
		boolean modify =(Boolean)paramsMap.get("isModify");
		long collectionId=0L;
        try {
			Long userID = dcUser.getUserID();
            paramsMap.put("loginID", String.valueOf(dcUser.getLoginID()));
            paramsMap.put("userName",dcUser.getName());
            paramsMap.put("userID", userID);
            // Only the toolDetails of the first configDetails entry are validated below.
            Map toolDetails = (Map) ((ArrayList) paramsMap.get("configDetails")).get(0);
			toolDetails = (Map)toolDetails.get("toolDetails");
			String parentCollectionId= (String) paramsMap.get("collectionID");

            Boolean isAdminUser = dcUser.isAdminUser();
            Boolean isMSPorSAS = CustomerInfoUtil.getInstance().isMSPorSAS();
            // Example: an on-premise non-admin gets the ownership check; an on-premise admin gets
            // no check; an MSP/SAS user with CA_Write gets the customer check, but only when a
            // collection id was supplied.
            if ((!isMSPorSAS && !isAdminUser) ||   (isMSPorSAS && !dcUser.isUserInRole("CA_Write"))) {
                // For a new announcement parentCollectionId is null or empty, and
                // validateAnnouncementAction then returns TRUE, so creation passes this check.
                Boolean isValidAnnouncement = validateAnnouncementAction(parentCollectionId, userID);
                if (!isValidAnnouncement) {
                    logger.log(Level.WARNING, "AnnouncementService : Going to reject the request {0} from: userID:{1}", new Object[] {"addOrModifyAnnouncement", userID});
                    throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
                }
            } else if (isMSPorSAS && dcUser.isUserInRole("CA_Write") && (parentCollectionId != null) && (!parentCollectionId.isEmpty())) {
                // A non-numeric id makes parseLong throw; the catch below turns that into an
                // internal-error response.
                Long collectionIdToValidate = Long.parseLong(parentCollectionId);
                Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
                if (!ConfigurationUtil.isCollectionUnderCustomer(collectionIdToValidate, customerId)) {
                    logger.log(Level.WARNING, "AnnouncementService : Going to reject the request {0} from: Customer Id:{1}, collectionId:{2}", new Object[] {"addOrModifyAnnouncement", customerId, collectionIdToValidate});
                    throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
                }
            }			
            
			
            // Throws PRECONDITION_FAILED for a bad repeat setting; the catch rethrows it unchanged
            // because it is a DCAPIException.
            validateAnnouncementFreq(toolDetails);
            // Must run before populateAnnouncement, because it can leave filterDOList in paramsMap
            // for that method to use.
            validateAnnouncementTarget(paramsMap,dcUser.getLoginID(),dcUser.getName());
            // populateAnnouncement maps this action to a status through
            // SYMConfigUtil.getStatusFromAction.
            paramsMap.put("deployAction", "ApplyNow");
                
            // A missing label makes toString throw, which becomes an internal error. Example:
            // "Maintenance" is stored as "Announcement : Maintenance"; the response strips the
            // prefix again below.
            String label =  paramsMap.remove("label").toString();
            label = "Announcement : "+label;
            paramsMap.put("label", label);

            Properties prop = populateAnnouncement(paramsMap);
            // The id is read from the properties returned by the config request, so a modify that
            // turned into a new collection yields the new id here.
            collectionId = AnnouncementUtil.getInstance().getCollectionID(prop);

            // Uses the request's isModify value, not the one populateAnnouncement may reset, so a
            // modify whose targets changed still skips the tracking update.
            if(!(CustomerInfoUtil.isSAS()) && !modify){
                AnnouncementUtil.getInstance().updateMETracking(collectionId);
            }
            // Registers the collection with AnnouncementUtil's on-demand task before the on-demand
            // run at the end of this method.
            AnnouncementUtil.getInstance().setOnDemandTaskNew(collectionId);
            resMap.put("collectionID", collectionId);
            String name = prop.get("collectionName").toString();
            String newName =name.replace("Announcement : ","");
            resMap.put("collectionName", newName);
            resMap.put("addedUser", paramsMap.get("userName").toString());
            // populateAnnouncement sets this flag when a modify changed the targets and a new
            // collection was created in place of the old one.
            Boolean deleteParent = (Boolean)prop.get("deleteParent");
			
            // The parent is deleted only after the replacement was created, so a failure in
            // creation leaves the old announcement in place.
            if(deleteParent != null && deleteParent){
                logger.log(Level.INFO,"Deletion of Parent Announcement collectionID-{0}..child created successfully",new Object[]{parentCollectionId});
                List id = new ArrayList();
                id.add(Long.parseLong(parentCollectionId));
                // deleteAnnouncement sets each id to status 4 before issuing the config request
                // for the list.
                deleteAnnouncement(id);
            }
         
          //Initiate OndemandTask
          initiateOndemandtaskforAnnoun();
          return resMap;
        } 
        catch(Exception e) {
            // Every failure is logged; DCAPIException keeps its own status, anything else becomes
            // a 500.
            SyMLogger.error(logger, sourceClass, "deployAnnouncement", "deployAnnouncement : Exception occurred - deployAnnouncement() :", e);
            if(e instanceof DCAPIException){
                throw (DCAPIException)e;
            }
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
        
    }
    
    /**
     * Builds the form model used to edit an existing announcement: target details, config details,
     * fixed type flags and the prefixed label. The security log entry with operation Modify is
     * written only when the build succeeds.
     */
    public Map getAnnouncementDetails(DCUser dcUser, String collectionIdStr) throws DCAPIException {
        Map announcementMap = new HashMap();
        Map targetDetails = new HashMap();
		JSONObject securityLoggerObject =new JSONObject();
		securityLoggerObject.put("Operation", "Modify");
        securityLoggerObject.put("CollectionId",collectionIdStr);
        try {
            Long collectionID = Long.valueOf(collectionIdStr);
            Long userID = dcUser.getUserID();
            Boolean isAdminUser = dcUser.isAdminUser();
            Boolean isMSPorSAS = CustomerInfoUtil.getInstance().isMSPorSAS();
            // Same rule as in deployAnnouncement, but CA_Write users in MSP/SAS mode get no
            // customer check here.
            if ((!isMSPorSAS && !isAdminUser) ||   (isMSPorSAS && !dcUser.isUserInRole("CA_Write"))) {
                Boolean isValidAnnouncement = validateAnnouncementAction(collectionID.toString(), userID);
                if (!isValidAnnouncement) {
                    logger.log(Level.SEVERE, "AnnouncementService : Going to reject the request {0} from: userID:{1}", new Object[] {"showDetails", userID});
                    throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
                }
            }
        
            HashMap targetMap = AnnouncementUtil.getInstance().getTargets(collectionID);
            String targetType = (String) targetMap.get("targetType");
            String targetValue = (String) targetMap.get("targets");
            String customGroupId;
            // A null targetType throws and ends as a 500. For a custom group with no cgId the
            // target value is blanked; otherwise the id is returned in targetDetails.
            if (targetType.equalsIgnoreCase("CustomGroup")) {               
                customGroupId = (String) targetMap.get("cgId");
                if (customGroupId == null || customGroupId.equals("")) {
                    targetValue = "";
                } else {
                    targetDetails.put("cgId",customGroupId);
                }
            }
            else if(targetType.equalsIgnoreCase("User") || targetType.equalsIgnoreCase("Computer")){
                // Turns the stored form into the display form, for example "PC1(DOMAIN)" becomes
                // "PC1 : DOMAIN".
                targetValue = targetValue.replaceAll("[(]", " : ");
                 targetValue = targetValue.replaceAll("[)]", "");
            }
            announcementMap.put("collectionID", collectionID);
            announcementMap.put("isModify", Boolean.TRUE);
            targetDetails.put("targetType", targetType);
            targetDetails.put("targetValue", targetValue);
            targetDetails.put("envType",1);
            announcementMap.put("targetDetails", targetDetails);
            // Adds configDetails to the same map and returns it, so later puts still go into
            // announcementMap.
            announcementMap = getSingleConfigDetails(collectionID, announcementMap);
            // Collection type 1 is shown as Computer; any other value is shown as User.
            String collectionType = (CollectionUtil.getCollectionType(collectionID).intValue() == 1) ? "Computer" : "User";
            announcementMap.put("description", "ANNOUNCEMENT");
            announcementMap.put("configType", collectionType);

            announcementMap.put("platform", "Windows");

            announcementMap.put("isSingleConfig", Boolean.TRUE);          
            announcementMap.put("isUserDefTemplate", Boolean.FALSE);
            announcementMap.put("isTargetBasedConfig", Boolean.FALSE);
            
            // Needs at least one configDetails entry; an empty list throws and is reported as an
            // internal error.
            Map cfgDetails = (Map) ((ArrayList) announcementMap.get("configDetails")).get(0);
            // The label gets the same prefix that deployAnnouncement adds, so a later save sees
            // the same stored form.
            String label =(String) (((Map) cfgDetails.get("toolDetails")).get("title"));
            label = "Announcement : "+ label;
            announcementMap.put("label",label);
            
			SecurityOneLineLogger.log("Tools_Management", "Announcement", securityLoggerObject, Level.INFO);  
            return announcementMap;
        }
        catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "getAnnouncementDetails", "getAnnouncementDetails : Exception occurred - getAnnouncementDetails() :", e);
            if(e instanceof DCAPIException){
                throw (DCAPIException)e;
            }
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
                }
    }
    
    /**
     * For each configuration DataObject of the collection, instantiates the handler class
     * registered for its CONFIG_ID by reflection and uses it to turn the DataObject into field
     * values. Each result is wrapped with its config name, and the list is stored under
     * configDetails in returnHash, which is modified and returned. A CONFIG_ID with no entry gives
     * a null class name, so Class.forName throws and the generic catch reports a config error.
     */
    public Map getSingleConfigDetails(Long collectionID, Map returnHash) throws SyMException, DCAPIException {
        try {
            LinkedHashMap configDetailsHash = new LinkedHashMap();
            ArrayList allCfgDetailsArray = new ArrayList();
            AnnouncementCollection stCfgObj = null;
            String configName = "";
            List configDOs = SingleConfigUtil.getConfigurations(collectionID);
            logger.log(Level.INFO, "Getting the Config details for the collectionID : {0}", collectionID);
            for (Iterator configDOIT = configDOs.iterator(); configDOIT.hasNext(); ) {
                DataObject configDO = (DataObject) configDOIT.next();
                Row configDataRow = configDO.getRow("ConfigData");
                Integer configID = (Integer) configDataRow.get("CONFIG_ID");
                stCfgObj = null;
                LinkedHashMap allCfgDetailsHash = new LinkedHashMap();
                // Lazy fill of the per-instance map; a new service instance rebuilds it on first
                // use.
                if (configClassPaths == null) {
                    constructConfigPathHash();
                }
                // The configured class needs a public no-argument constructor and must be an
                // AnnouncementCollection; otherwise the exception lands in one of the catches
                // below.
                stCfgObj = (AnnouncementCollection) Class.forName((String) configClassPaths.get(configID)).newInstance();              
                configDetailsHash = stCfgObj.populateConfigDetails(configDO);
                configName = ToolsCollectionUtil.getInstance().getConfigNameForConfigDetails(configID);
                allCfgDetailsHash.put("configName", configName);
                allCfgDetailsHash.put("toolDetails", configDetailsHash);
                allCfgDetailsArray.add(allCfgDetailsHash);
            }
            // Replaces any configDetails value already in the map.
            returnHash.put("configDetails", allCfgDetailsArray);
            return returnHash;
        } catch (InstantiationException ex) {
            logger.log(Level.WARNING, "InstantiationException while populating form data during configuration modification...", ex);
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        } catch (IllegalAccessException ex) {
            logger.log(Level.WARNING, "IllegalAccessException while populating form data during configuration modification...", ex);
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        } catch (ClassNotFoundException ex) {
            logger.log(Level.WARNING, "ClassNotFoundException while populating form data during configuration modification...", ex);
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while populating form data during configuration modification...", ex);
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
    }
    
    /**
     * Returns the display details for one announcement. Only the admin flag decides whether the
     * ownership check runs here; the MSP/SAS role and customer checks used elsewhere are not
     * applied.
     */
    public Map showAnnouncementDetails(Long collectionID, DCUser dcUser) throws DCAPIException {
        try {
            Long userID = dcUser.getUserID();
            Boolean isAdminUser = dcUser.isAdminUser();
            if (!isAdminUser) {
                Boolean isValidAnnouncement = validateAnnouncementAction(collectionID.toString(), userID);
                if (!isValidAnnouncement) {
                    logger.log(Level.SEVERE, "AnnouncementService : Going to reject the request {0} from: userID:{1}", new Object[] {"showDetails", userID});
                    throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
                }
            }
            LinkedHashMap details = AnnouncementUtil.getInstance().getAnnouncementDetails(collectionID);
            // A missing ANNOUNCEMENT_ACTION makes the unboxing throw and ends as a 500; the value
            // is moved to a camelCase key.
            int action = (Integer) details.get("ANNOUNCEMENT_ACTION");
            details.remove("ANNOUNCEMENT_ACTION");
            details.put("announcementAction",action);
            Hashtable targetCount = AnnouncementUtil.getInstance().getResourceCount(collectionID);
            details.put("targetCount",targetCount);
            details.put("isTargetsUpdateInProgress",TargetHandler.isTargetsUpdateInProgress(collectionID));
            // Putting back a key that already exists keeps its place in the LinkedHashMap and its
            // value; a key that was absent is appended with a null value, so each of these keys is
            // present in the result.
            details.put("cgId", details.get("cgId"));
            details.put("targets", details.get("targets"));
            details.put("title", details.get("title"));
            details.put("message", details.get("message"));
            details.put("startTime", details.get("startTime"));
            details.put("expiryTime", details.get("expiryTime"));
            // The frequency text is derived from the whole details map, so the raw frequency
            // fields must already be in it.
            details.put("freqValue", AnnouncementUtil.getInstance().getFrequencyString(details));            
            details.put("createdOn", details.get("createdOn"));
            details.put("createdBy", details.get("createdBy"));
            details.put("assigneedTo", details.get("assigneedTo"));
            details.put("status", details.get("status"));
            details.put("collectionID", details.get("collectionID"));
            details.put("announcementID", details.get("announcementID"));
            // Copies the value stored under the underscore key to a camelCase key.
            details.put("detailedTargets", details.get("detailed_targets"));
            // targetDetails must be present as a HashMap, otherwise this throws; removing and
            // re-adding it moves it to the end of the LinkedHashMap order.
            HashMap targetDetails=(HashMap)details.remove("targetDetails");
            String detailedTargets =(String) targetDetails.remove("detailedTargets"); 
            targetDetails.put("detailedTargets", detailedTargets);
            details.put("targetDetails", targetDetails);
            // A non-blank scopeCg in the target details is turned into a localized message at top
            // level, with the group names trimmed.
            String uniqueCGs = (String) targetDetails.get("scopeCg");
            if (uniqueCGs != null && !uniqueCGs.trim().equals("")) {
               details.put("scopeCg", I18N.getMsg("dc.tools.announcement.scope.cg", new Object[] {uniqueCGs.trim()}));
            }
            return details;
        }
        catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "showAnnouncementDetails", "showAnnouncementDetails : Exception occurred - showAnnouncementDetails() :", e);
            if(e instanceof DCAPIException){
                throw (DCAPIException)e;
            }
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
                }
    }

    /**
     * time validation
     * this method validates the start time, end time in the page and returns the appropriate code so that can show the error/success
     * msg on the page.
     * @param start - start time
     * @param end   - end time
     * @param isMultipleTime
     * @param lapTime
     * @return
     */
    public Map timeValidation(String start, String end, String isMultipleTime, String lapTime) {
        // Status codes: "0" valid, "1" start unparseable, "2" end unparseable, "3" end not after
        // start, "4" end less than two hours from now, "5" repeated display with a lap that is
        // missing, non-numeric or not positive. An empty or blank end means no expiry and returns
        // "0" with no lap check.
        String status = "0";
        Map resMap = new HashMap<>();
        try {
            // Both times use the pattern "dd-MM-yyyy, HH:mm" with SimpleDateFormat's default
            // lenient parsing and the JVM default time zone, so an out-of-range day rolls over
            // instead of failing.
            long startTime = new SimpleDateFormat("dd-MM-yyyy, HH:mm").parse(start).getTime();
            try {
                if ((end != null) && (!"".equals(end.trim()))) {
                    long endTime = new SimpleDateFormat("dd-MM-yyyy, HH:mm").parse(end).getTime();
                    if (endTime > startTime) {
                        // expiry time must be at least two hours ahead of now
                        long expectedEndTime = 0L;
                        // 7200000 ms is two hours. Example: with now at 10:00, an end of 11:30
                        // gives "4" and an end of 12:00 passes.
                        if (CustomerInfoUtil.isSAS()) {
                            expectedEndTime = AnnouncementUtil.getCurrentTimeinUserTimeZone() + 7200000L;
                        } else {
                            expectedEndTime = System.currentTimeMillis() + 7200000L;
                        }
                        // The comparison is strict, so an end exactly two hours ahead passes.
                        if (expectedEndTime > endTime) {
                            status = "4";
                        } else if ((isMultipleTime != null) && (isMultipleTime.equalsIgnoreCase("true"))) {
                            try {
                                long lap = Long.parseLong(lapTime);
                                // Example: "15" gives "0"; "0" or "-3" gives "5"; "abc" or null
                                // makes parseLong throw, which also gives "5".
                                status = (lap > 0L) ? "0" : "5";
                            } catch (Exception e) {
                                status = "5";
                            }
                        }
                    } else {
                        // An end equal to the start also gets "3".
                        status = "3";
                    }
                }
            } catch (Exception e) {
                // Besides an end parse error, any exception from the time checks above is also
                // reported here as "2".
                status = "2";
            }
        } catch (Exception e) {
            status = "1";
        } finally {
            // The finally block guarantees statusCode is always present in the result.
            resMap.put("statusCode", status);
        }
        return resMap;
    }
    
  /**
   * Works on the JSONObject returned by getOnDemandDetails: when isInProcess is false and
   * onDmdAvailable is true, it sets isInProcess, pushes every queued collection id in idList to
   * its targets, clears the list and resets isInProcess. onDmdAvailable is cleared after each call
   * that completes without an exception.
   */
  public void initiateOndemandtaskforAnnoun() throws DCAPIException{
        String sourceMethod = "initiateOndemandtaskforAnnoun";
        AnnouncementUtil announcementUtil = AnnouncementUtil.getInstance();
        // This call sits outside the try, so an exception from it reaches the caller unwrapped.
        JSONObject onDemandDetails = announcementUtil.getOnDemandDetails();
        try{
            Boolean isInProcess = (Boolean) onDemandDetails.get("isInProcess");
            Boolean onDmdAvailable = (Boolean) onDemandDetails.get("onDmdAvailable");
            // Both flags are unboxed; a missing flag throws and ends in the catch below as a 500.
            if(!isInProcess && onDmdAvailable) {
                logger.log(Level.INFO,"{0}:: initiated..onDemandDetails::{1}",new Object[]{sourceMethod,onDemandDetails});
                // A caller that reads isInProcess as true while this drain runs skips the drain.
                onDemandDetails.put("isInProcess", true);
                ArrayList idList = (ArrayList) onDemandDetails.get("idList");
                // Always takes the head of the list and removes it by value, which removes that
                // first element, so the loop ends when the list is empty. If pushing an id throws,
                // that id stays in the list and the catch resets isInProcess.
                while(idList.size()>0){
                    Long collectionID = (Long) idList.get(0);
                    AnnouncementUtil.getInstance().showAnnouncementToMultipleTarget(collectionID.longValue(), true);
                    idList.remove(collectionID);
                }
                onDemandDetails.put("isInProcess", false);
                logger.log(Level.INFO,"{0}:: ..successful",new Object[]{sourceMethod});
            }
            // Cleared even when no drain ran because a run was already in progress.
            onDemandDetails.put("onDmdAvailable", false);
        }catch (Exception e) {
            try{
                onDemandDetails.put("isInProcess", false);
            }catch(Exception ex){
                logger.log(Level.INFO,"Exception in initiateOndemandtaskforAnnoun .. ",onDemandDetails);
            }
            SyMLogger.error(logger, sourceClass, "initiateOndemandtaskforAnnoun", "initiateOndemandtaskforAnnoun : Exception occurred - initiateOndemandtaskforAnnoun() :", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
                }
    }
    /**
     * Deletes the announcements whose ids are given as Strings in collectionIDs and returns a
     * localized message naming the deleted titles. The security log entry is written before any
     * authorization check.
     */
    public Map removeAnnouncement(Map anmtFieldsMap ,DCUser dcUser ,Long customerID) throws DCAPIException{
       String sourceMethod ="removeAnnouncement";
       String responseString = "";
       Map resMap = new HashMap();
       //audit logger
  
        JSONObject securityLoggerObject =new JSONObject();
        securityLoggerObject.put("Operation", "Delete");
        // Counts ids by counting commas in the list's text form plus one. Example: ["1","2","3"]
        // prints as "[1, 2, 3]", leaving ",," so the count is 3; an empty list still counts 1. A
        // missing key throws outside the try.
        securityLoggerObject.put("Announcement count",anmtFieldsMap.get("collectionIDs").toString().replaceAll("[^,]","").length()+1);   
        SecurityOneLineLogger.log("Tools_Management", "Announcement", securityLoggerObject, Level.INFO);
        try {
            Boolean isAdminUser = dcUser.isAdminUser();
            Boolean isMSPorSAS = CustomerInfoUtil.getInstance().isMSPorSAS();
            // The list must hold numeric Strings: Long.valueOf throws on others, and
            // toArray(String[]::new) throws ArrayStoreException if an element is not a String.
            ArrayList<String> idStrList = (ArrayList) anmtFieldsMap.get("collectionIDs");
                                            List<Object> collectionListObj = (ArrayList) anmtFieldsMap.get("collectionIDs");
                                            List<Long> collectionList = idStrList.stream().map(s -> Long.valueOf(s)).collect(Collectors.toList());
                                             String[]  collectionId = Arrays.stream(collectionListObj.toArray()).toArray(String[]::new);
           
            if ((!isMSPorSAS && !isAdminUser) ||   (isMSPorSAS && !dcUser.isUserInRole("CA_Write"))) {
                // The user id for this check comes from the auth util, not from dcUser.
                Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
                for (String collectionIDStr : collectionId) {
                    Boolean isValidAnnouncement = validateAnnouncementAction(collectionIDStr, userID);
                    if (!isValidAnnouncement) {
                        logger.log(Level.WARNING, "AnnouncementService : Going to reject the {0} request from: userID:{1}", new Object[] {"delete announcement", userID});
                        throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
                    }
                }
                
            }
            // Uses the customerID passed by the caller, unlike the other methods, which read the
            // current customer from CustomerInfoUtil. Any id outside it rejects the whole request
            // before anything is deleted.
            if (isMSPorSAS && dcUser.isUserInRole("CA_Write")) {
                for (Long collectionIdToValidate : collectionList) {
                    if (!ConfigurationUtil.isCollectionUnderCustomer(collectionIdToValidate, customerID)) {
                        logger.log(Level.WARNING, "AnnouncementService : Going to reject the {0} request from: Customer Id:{1}, collectionId:{2}", new Object[] {"delete announcement", customerID, collectionIdToValidate});
                        throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
                    }
                }
            }
            // Every id passed both checks before this point, so the deletion covers the whole list
            // or none of it is attempted.
            deleteAnnouncement(collectionList);
            String title = "";
            // Title lookup failures are logged per id and skipped, so the message can name fewer
            // titles than were deleted.
            for (Iterator iterator = collectionList.iterator(); iterator.hasNext();) {
                Long collectionID = null;
                try {
                    collectionID = (Long) iterator.next();
                    String heading = (String) AnnouncementUtil.getInstance().getAnnouncementDetail(collectionID, 1);  
                    title += ("".equals(title)) ? heading : ", " + heading;
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Exception while get Title for this collectionID:" + collectionID, ex);
                }
            }
            // With no titles the responseMessage is empty. Example: titles "A" and "B" give "\"A,
            // B\"" followed by the plural text; a single title that itself contains a comma also
            // selects the plural text.
            if (!title.trim().equals("")) {
                responseString = "\"" + title + "\"" + " " + I18N.getMsg("dc.conf.conf_util.has_del", new Object[0]);  
                if (title.contains(",")) {
                    responseString = "\"" + title + "\"" + " " + I18N.getMsg("dc.conf.conf_util.hav_del", new Object[0]);  
                }
            }
            resMap.put("responseMessage", responseString);
            logger.log(Level.INFO,"{0}-{1} Announcement Deleted successfully ",new Object[]{sourceClass,sourceMethod});
            return resMap;
        }
        catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "removeAnnouncement", "removeAnnouncement : Exception occurred - removeAnnouncement() :", e);
            if(e instanceof DCAPIException){
                throw (DCAPIException)e;
            }
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
                }
}
    
    /**
     * Sets the announcement's status and builds a localized start or stop message that includes
     * its title. The security log entry is written only on success.
     */
    public Map changeAnnouncementStatus(Long collectionId, String action,String origin,DCUser dcUser) throws DCAPIException {
        String sourceMethod = "changeStatus";
        Map resMap = new HashMap();
        JSONObject securityLoggerObject =new JSONObject();
            securityLoggerObject.put("Operation",action);
            securityLoggerObject.put("Collection ID",collectionId);

        try {
            Long userID = dcUser.getUserID();
            Boolean isAdminUser = dcUser.isAdminUser();
            Boolean isMSPorSAS = CustomerInfoUtil.getInstance().isMSPorSAS();
            if ((!isMSPorSAS && !isAdminUser) ||   (isMSPorSAS && !dcUser.isUserInRole("CA_Write"))) {
                Boolean isValidAnnouncement = validateAnnouncementAction(String.valueOf(collectionId), userID);
                if (!isValidAnnouncement) {
                    logger.log(Level.WARNING, "AnnouncementService : Going to reject the request {0} from: userID:{1}", new Object[] {"changeStatus", userID});
                    throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
                }
            }			
			
            // Unlike deployAnnouncement, the customer check here runs for every CA_Write user in
            // MSP/SAS mode, since a collection id is always given.
            if (isMSPorSAS && dcUser.isUserInRole("CA_Write")) {
                Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
                if (!ConfigurationUtil.isCollectionUnderCustomer(collectionId, customerId)) {
                    logger.log(Level.WARNING, "AnnouncementService : Going to reject the request {0} from: Customer Id:{1}, collectionId:{2}", new Object[] {"changeStatus", customerId, collectionId});
                    throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
                }
            }
            String i18n = "dc.tools.announcement.start";
            String responseString = "";
            int changeTo = 3;
            logger.log(Level.INFO, "changeStatus to:::{0},collectionID:::{1} , request coming from {2} page ", new Object[] {action, collectionId, origin});
            // Only "Suspend", in any case, selects status 2 and the stop message; any other
            // action, including an unknown one, selects 3 and the start message.
            if (action.equalsIgnoreCase("Suspend")) {
                i18n = "dc.tools.announcement.stop";
                changeTo = 2;
            }
            // The status is written before origin is examined, so a null origin throws afterwards
            // and reports a 500 with the status already changed.
            AnnouncementUtil.getInstance().changeAnnouncementStatus(changeTo, collectionId);
            String title = (String) AnnouncementUtil.getInstance().getAnnouncementDetail(collectionId, 1);
            responseString = I18N.getMsg(i18n, new Object[] {title});

            // From a page whose origin contains "details", the message is stored and the
            // collection is handed to the on-demand task; otherwise the change is pushed to the
            // targets right away.
            if (origin.contains("details")) {
                AnnouncementUtil.getInstance().setResponseStringNew(responseString);
                AnnouncementUtil.getInstance().setOnDemandTaskNew(collectionId);
            } else {
                AnnouncementUtil.getInstance().showAnnouncementToMultipleTarget(collectionId.longValue(), true);
            }
           
         logger.log(Level.INFO,"{0}-{1} Success..",new Object[]{sourceClass,sourceMethod});
            resMap.put("responseMessage", responseString);
            SecurityOneLineLogger.log("Tools_Management", "Announcement", securityLoggerObject, Level.INFO);
            return resMap;
        }
        catch (Exception e) {
            
            SyMLogger.error(logger, sourceClass, "suspendAnnouncement", "suspendAnnouncement : Exception occurred - suspendAnnouncement() :", e);
            if(e instanceof DCAPIException){
                throw (DCAPIException)e;
            }
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
                }
    
    /**
     * Sets each collection to status 4 and registers it with the on-demand task, then sends the
     * whole list in one ConfigRequestHandler request with code 9. Elements must be Long or the
     * cast throws. Both removeAnnouncement and deployAnnouncement pass Long ids.
     */
    public void deleteAnnouncement(List collectionIds) throws Exception{
        logger.log(Level.INFO, "{0}:: Invoked for collectionIds->{1}", new Object[] {"deleteAnnouncement", collectionIds});
        for (Iterator iterator = collectionIds.iterator(); iterator.hasNext(); ) { // Suspend each announcement before its configuration is deleted
            Long id = (Long) iterator.next();
            AnnouncementUtil.getInstance().changeAnnouncementStatus(4, id);
            AnnouncementUtil.getInstance().setOnDemandTaskNew(id);
        }
        Properties prop = new Properties();
        prop.put("collectionIds", collectionIds);
        ConfigRequestHandler crh = new ConfigRequestHandler();
        // The user id for the request comes from the auth util, not from the caller.
        Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
        prop.put("userID", userID);
        crh.handleRequest(9, prop);
                }
                
   /**
    * Builds the collection properties from paramsMap and submits them through
    * ConfigRequestHandler, with code 4 for an in-place modify and code 2 otherwise. It returns the
    * handler's properties with deleteParent added. Any exception, even a DCAPIException, is
    * rethrown as a generic internal error.
    */
   public Properties  populateAnnouncement(Map paramsMap) throws Exception {
        String sourceMethod = "populateAnnouncement";
        boolean modify = Boolean.FALSE;
        long collectionId=0L;
        Properties addCollProps = new Properties();
        boolean taskStatus = true;
        boolean deleteParent = Boolean.FALSE;
        Map targetDetails = new HashMap();
        String targetType= null;
        String targetValue = null;
        try {
            modify = (Boolean)paramsMap.get("isModify");
            targetDetails= (Map)paramsMap.get("targetDetails");
            targetType=(String)targetDetails.get("targetType");
            targetValue= (String)targetDetails.get("targetValue");
            if(modify){
               // collectionID must be a numeric String; a Long here would make the cast throw.
               collectionId=Long.valueOf((String)paramsMap.get("collectionID"));
               HashMap oldTargetDetails = AnnouncementUtil.getInstance().getTargets(collectionId);
               String oldTargetType= (String)oldTargetDetails.get("targetType");
               String oldTargets= (String)oldTargetDetails.get("targets");
               // The compare is exact and case-sensitive, so "a,b" against "b,a" counts as a
               // change. A null old target type throws and becomes an internal error.
               if(!oldTargetType.equals(targetType) || !oldTargets.equals(targetValue)){
                   logger.log(Level.INFO,"{0}:: Target changed..Delete old Announcement..collectionID-->{1}..create like new Announcement..",new Object[]{sourceMethod, collectionId});
                   deleteParent = true;
                   // The old id stays in paramsMap, so deployAnnouncement can still delete the
                   // parent after this method returns.
                   collectionId = 0L; //To create as new Announcement
                   modify = false;
               }

            }
            logger.log(Level.INFO, "{0}:: Invoked.. collectionID->{1}", new Object[] {sourceMethod,collectionId});
            ToolsCommonCollection collectionObj = ToolsCollectionUtil.getInstance().constructCollnObject(paramsMap);
            String action = (String) paramsMap.get("deployAction");
            // deployAnnouncement stored loginID as a String, which is why it is parsed back here.
            Long loginID = Long.valueOf((String)paramsMap.get("loginID"));
            String userName = (String)paramsMap.get("userName");
            
            // getOrDefault evaluates its second argument first, so addTargetData always runs, even
            // when validateAnnouncementTarget already stored filterDOList.
            List filterDoList = (List) paramsMap.getOrDefault("filterDOList",AnnouncementTargetHandler.getInstance().addTargetData(targetDetails, loginID, userName));
            addCollProps =  AnnouncementCollectionHandler.getInstance().constructSingleConfigProps(collectionObj, action, filterDoList);
            
            addCollProps.put("userID", (Long) paramsMap.get("userID"));
            int status = SYMConfigUtil.getStatusFromAction(action);
            addCollProps.put("actionToPerform", status);
            ConfigRequestHandler crh = new ConfigRequestHandler();
            // Only an unchanged-target modify reaches this branch, yet it still sends
            // targetChanged as true together with the id and the current time.
            if (modify) {
                addCollProps.put("collectionId",collectionId);
                addCollProps.put("targetChanged", true);
                addCollProps.put("time", SyMUtil.getCurrentTime());
                addCollProps = crh.handleRequest(4, addCollProps);
            } else {
                addCollProps = crh.handleRequest(2, addCollProps);
            }

            // Used only for the log line; deployAnnouncement reads the id again from the returned
            // properties.
            collectionId = AnnouncementUtil.getInstance().getCollectionID(addCollProps);
            logger.log(Level.INFO,"{0}-{1} Announcement created.. collectionId->{2}",new Object[]{sourceClass,sourceMethod,collectionId});
        }catch(Exception ex){
            SyMLogger.error(logger, sourceClass, "deployAnnouncement", "deployAnnouncement : Exception occurred - deployAnnouncement() :", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
        // Set outside the try, and reached only when the submission succeeded.
        addCollProps.put("deleteParent", deleteParent);
        return addCollProps;
    }

        /**
         * A repeatFrequency of "1" passes whatever the duration; any other value needs
         * repeatDuration of at least 10. Example: "2" with "5" throws PRECONDITION_FAILED, "2"
         * with "10" returns true. Non-numeric text makes parseInt throw, which deployAnnouncement
         * reports as a 500. The method returns only true; every failure is an exception.
         */
        private boolean validateAnnouncementFreq(Map toolDetails) throws Exception {
            int repeatFreq = Integer.parseInt((String)toolDetails.get("repeatFrequency"));
            DCAPIException invalidFreq = new DCAPIException(Response.Status.PRECONDITION_FAILED , DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA,
                        "Announcement Frequency must be at least 10");
            if(repeatFreq == 1){
                return true;
        }
            int repeatDur = Integer.parseInt((String)toolDetails.get("repeatDuration"));
            if(repeatDur >= 10){
                return true;
        }
        throw invalidFreq;
        }

        /**
         * Runs only for users mapped to custom groups or remote offices; other users return at
         * once. For scoped users, Domain targets are always rejected, and Branch targets are
         * rejected for custom-group users. Branch targets are checked by branch office id; other
         * targets are resolved to resource ids, and each must be a computer inside the user's
         * scope. The resolved filter data is then stored in paramsMap for populateAnnouncement.
         */
        private void validateAnnouncementTarget(Map paramsMap, long loginId, String userName) throws DCAPIException {
            try {
            boolean isTechMapWithCG= SoMUserHandler.isUserMappedWithCustomGroup(loginId);
            boolean isTechMapWithRO= SoMUserHandler.isUserMappedWithRO(loginId);
            if(!isTechMapWithCG && !isTechMapWithRO){
                return;
            }
            DCAPIException outOfScope = new DCAPIException(Response.Status.PRECONDITION_FAILED , DCAPIErrorCodes.CONFIG_TARGET_OUT_OF_SCOPE,
                        "Target Out of Scope for User");
            Map targetDetails= (Map)paramsMap.get("targetDetails");
            String targetType= (String)targetDetails.get("targetType");
            // "Computer" maps to 1 and anything else to 2; a missing configType throws and becomes
            // an internal error.
            int configType= paramsMap.get("configType").equals("Computer") ? 1 : 2;

            if(targetType.equalsIgnoreCase("Domain") || (isTechMapWithCG && targetType.equalsIgnoreCase("Branch"))){
                throw outOfScope;
            }
            // The mapped ids are read as branch office ids or as custom group ids, depending on
            // which mapping the user has.
            ArrayList<Long> scopeResIdList = DCCoreUserHandler.getMappingDetails(loginId);
            if(targetType.equalsIgnoreCase("Branch")){
                String targetValue = (String)targetDetails.get("targetValue");
                String[] targetArray = targetValue.split(",");
                if(!validateBranchListForScope(targetArray, scopeResIdList)){
                    throw outOfScope;
                }
            }else{
                List targetFilterDoArray = AnnouncementTargetHandler.getInstance().addTargetData(targetDetails, loginId, userName);
                // Each element returned by addTargetData is an Object[] whose first item is the
                // filter data; only those items are resolved, but the full arrays are kept for
                // filterDOList.
                List targetFilterDoList = (List) targetFilterDoArray.stream().map(o1 -> {
                    Object[] filterArray = (Object[]) o1;
                    return filterArray[0];
                }).collect(Collectors.toList());
                List targetList = AnnouncementUtil.getInstance().getTargetListFromFilterList(targetFilterDoList, configType);
                List computersInScope;
                // A user mapped to both groups and offices is checked against offices.
                if (isTechMapWithRO) {
                    computersInScope = getComputersInRO(scopeResIdList);
                } else {
                    computersInScope = getComputersInCG(scopeResIdList);
                }
                // The first resource outside the scope aborts the request after logging its
                // computer name and logged-on user. An empty target list passes.
                for(Object resourceID : targetList){
                    if(!computersInScope.contains(resourceID)){
                                                    String computerName=SoMUtil.getInstance().getComputerName((Long)resourceID);
                                                    String loggedOnUser=DCChatUtil.getLoggedOnUser((Long)resourceID); 
                                                    SyMLogger.log("AnnouncementServiceLogger",Level.SEVERE,"Current LoggedOn user "+loggedOnUser+" in Target Computer "+computerName+" out of scope for "+userName);

                        throw outOfScope;
                    }
                }
                paramsMap.put("filterDOList", targetFilterDoArray);
            }
            } catch(DCAPIException exp) {
                throw exp;
            } catch (Exception exp) {
                SyMLogger.error(logger, sourceClass, "validateAnnouncementTarget", "validateAnnouncementTarget : Exception occurred - validateAnnouncementTarget() :", exp);
                throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_SERVER_ERROR, "dc.rest.api_internal_error");
            }
        }

        /**
         * Trims each branch label and looks it up in the branch map; labels with no entry are
         * skipped without error. The matched labels are turned into branch names, the names into
         * branch office ids, and every id found must appear in scopeList.
         */
        private boolean validateBranchListForScope(String[] branchList, List scopeList) throws Exception {
        Map<String,Properties> branchMap = AnnouncementTargetHandler.getInstance().generateBranchMap();
        ArrayList<String> branchNameList = new ArrayList<>();
        for (String s : branchList) {
            String branchLabel = s.trim();
            Properties branchDetails = branchMap.get(branchLabel);
            if (branchDetails != null && !branchDetails.isEmpty()) {
                branchLabel =(String)branchDetails.get("BRANCH_LABEL");
                String branchName = WANUtil.getInstance().getBranchNameFromBranchLabel(branchLabel);
                branchNameList.add(branchName);
            }
        }
            List roIDinTarget = getRoResIds(branchNameList);
        for (Object o : roIDinTarget) {
            if (!scopeList.contains(o)) {
                    return false;
                }
        }
        return true;
        }

        /**
         * Returns BRANCH_OFFICE_ID values of the BranchOfficeDetails rows whose BRANCH_OFFICE_NAME
         * matches the given names.
         */
        private List getRoResIds(List roList) throws Exception{
        Criteria criteria = new Criteria(new Column("BranchOfficeDetails", "BRANCH_OFFICE_NAME"), roList.toArray(), 8);
            DataObject roMemberRelDO = DataAccess.get("BranchOfficeDetails", criteria);
            return DBUtil.getColumnValuesAsList(roMemberRelDO.getRows("BranchOfficeDetails"), "BRANCH_OFFICE_ID");
        }   

        /**
         * Returns the RESOURCE_ID of each BranchMemberResourceRel row matching the given branch
         * office ids, after a join with ManagedComputer is added to the fetched DataObject.
         */
        private List getComputersInRO(List roList) throws Exception{
        Criteria criteria = new Criteria(new Column("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), roList.toArray(), 8);
            DataObject roMemberRelDO = DataAccess.get("BranchMemberResourceRel", criteria);
            roMemberRelDO.addJoin(new Join("BranchMemberResourceRel", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            return DBUtil.getColumnValuesAsList(roMemberRelDO.getRows("BranchMemberResourceRel"), "RESOURCE_ID");
        }

        /**
         * The ids go into a HashSet, so duplicates are removed before CustomGroupUtil builds the
         * member criteria; the MEMBER_RESOURCE_ID of each matching row is returned.
         */
        private List getComputersInCG(List<Long> cgList) throws Exception{
            Criteria criteria = CustomGroupUtil.getInstance().getCGMemberRelCriteriaWithSubCGs(new HashSet(cgList), 8);
            DataObject cgMemberRelDO = DataAccess.get("CustomGroupMemberRel", criteria);
            cgMemberRelDO.addJoin(new Join("CustomGroupMemberRel", "ManagedComputer", new String[]{"MEMBER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            return DBUtil.getColumnValuesAsList(cgMemberRelDO.getRows("CustomGroupMemberRel"), "MEMBER_RESOURCE_ID");
            }

        /**
         * Returns TRUE without a query when collectionId is null or empty. Otherwise it returns
         * TRUE only when a row exists joining the collection to the user's
         * DCUsersCollectionMapping entry and to configuration data with CONFIG_ID 251 and the
         * given COLLECTION_STATE. Any exception, such as a non-numeric id, yields FALSE.
         */
        public static Boolean validateAnnouncementAction(String collectionId, Long userID){
            Boolean isValidAnnouncement = Boolean.TRUE;
            try{
                if( ((collectionId != null) && (!collectionId.equals("")))){
                    SelectQuery query = new SelectQueryImpl(new Table("Collection"));     
                    query.addJoin(new Join("Collection","DCUsersCollectionMapping",new String[]{"COLLECTION_ID"},new String[]{"COLLECTION_ID"},Join.INNER_JOIN));
                    query.addJoin(new Join("Collection","CfgDataToCollection",new String[]{"COLLECTION_ID"},new String[]{"COLLECTION_ID"},Join.INNER_JOIN));
                    query.addJoin(new Join("CfgDataToCollection","ConfigDataItem",new String[]{"CONFIG_DATA_ID"},new String[]{"CONFIG_DATA_ID"},Join.INNER_JOIN));
                    query.addJoin(new Join("ConfigDataItem","ConfigData",new String[]{"CONFIG_DATA_ID"},new String[]{"CONFIG_DATA_ID"},Join.INNER_JOIN));
                    Criteria criteria = new Criteria(new Column("ConfigData", "CONFIG_ID"),251, 0);
                    criteria = criteria.and(new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"),0, 0));
                    Criteria userCrit =  new Criteria(Column.getColumn("DCUsersCollectionMapping", "DC_USER_ID"),userID, 0);   
                    Criteria collCrit =  new Criteria(Column.getColumn("DCUsersCollectionMapping", "COLLECTION_ID"),Long.valueOf(collectionId), 0);
                    // The user criterion, the config and state criteria and the collection
                    // criterion are combined with AND, so all of them must match in one row.
                    criteria = userCrit.and(criteria);
                    criteria = criteria.and(collCrit);
                    query.addSelectColumn(Column.getColumn("Collection", "COLLECTION_ID","COLLECTION_ID"));
                    query.setCriteria(criteria);
                    DataObject doObject = SyMUtil.getPersistence().get(query);
                    // No matching row means the user has no announcement mapping for this
                    // collection, so the request is refused.
                    if(doObject.isEmpty()) {
                    isValidAnnouncement =  Boolean.FALSE;
                }
                }
            }catch(Exception e){
                logger.log(Level.SEVERE,"Exception while validateAnnouncementAction ...",e);
                isValidAnnouncement = Boolean.FALSE;
            }
            return isValidAnnouncement;
        } 
}
