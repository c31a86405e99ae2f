/*
 * Keeps the help desk integration settings in step with the server for the "HelpDesk",
 * "HelpDeskOD" and "AssetExplorer" app names. It switches integration modes through SolutionUtil,
 * checks the remote edition and build, manages request templates and their inactive and mandated
 * flags, posts chat and remote-session details onto tickets, and tears the integration down on
 * disable. Persistent state lives in integration parameters named by a feature prefix plus a
 * suffix such as _TEMPLATE, _TYPE, _MANDATED or _INACTIVE. Template calls go through
 * templateConfig, which turns failure replies into DCAPIException codes. Request replies go
 * through processRequestFailErrorCodes, which raises or clears the per-feature flags.
 */
package com.me.dc.integration.core;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.security.Encoder;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.admin.task.SoMSDPAgentHandlingTask;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.inventory.InvDBUtil;
import com.adventnet.sym.server.inventory.InvSWUtils;
import com.adventnet.sym.server.inventory.InvScanSettingsUtil;
import com.adventnet.sym.server.mesolutions.notification.NotificationTaskUtil;
import com.adventnet.sym.server.mesolutions.notification.SDPNotificationUtil;
import com.adventnet.sym.server.mesolutions.util.SDPAPIIntegrationUtil;
import com.adventnet.sym.server.mesolutions.util.SDPODIntegrationUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.sdp.HelpDeskFactory;
import com.adventnet.sym.server.sdp.HelpDeskRequestInterface;
import com.adventnet.sym.server.sdp.IntegrationErrorUpdater;
import com.adventnet.sym.server.sdp.SdpRequestConstants;
import com.adventnet.sym.server.sdp.SdpRequestImpl;
import com.adventnet.sym.server.sdp.SdpodRequestImpl;
import com.adventnet.sym.server.sdp.factory.SdpFactoryProvider;
import com.adventnet.sym.server.util.AgentSettingsUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.admin.SettingsUtil;
import com.adventnet.sym.webclient.chat.DCChatUtil;
import com.adventnet.sym.webclient.common.ProductUrlLoader;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.common.core.PrivacySettingsUtil;
import com.me.dc.integration.factory.IntegrationFactoryProvider;
import com.me.dc.softwaredeployment.api.v1.util.SSPUtil;
import com.me.dc.tools.common.api.v1.util.RAPAddonUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.metracker.METrackParamManager;
import com.me.devicemanagement.framework.server.roles.handler.RoleHandlerImpl;
import com.me.devicemanagement.framework.server.scheduler.SchedulerConstants;
import com.me.ems.framework.common.api.utils.FileAccess;
import com.me.ems.framework.common.api.v1.service.FileService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Groups the help desk integration operations. Instances carry only the two file-upload fields;
 * all integration state is read and written through SolutionUtil, the persistence layer and the
 * help desk request objects.
 */
public class SDPIntegrationDBUtil {
    /**
     * Main log for integration events. The disable and on-demand status paths also write to
     * sdpodlogger, so both logs record a teardown.
     */
    protected static Logger logger = Logger.getLogger("SDPIntegrationLog");
    protected static Logger sdpodlogger =Logger.getLogger("SDPODIntegrationLog");
            
    
    /**
     * Prefix added to log messages so entries from this class can be told apart in the shared log.
     */
    private static String className="SDPIntegrationDBUtil | "; 
    
    /**
     * Only its apiTempFolder value is used, in copyClientJSONFile, to tell whether an uploaded
     * file still sits in the API temporary area.
     */
    private FileService dcFileService = new FileService();
    /**
     * Module name passed to every FileAccess lookup in copyClientJSONFile; a file uploaded under
     * another module would not be found by these calls.
     */
    private String fileUploadModuleName = "EMS_Integrations";
    /**
     * Protected so subclasses can extend the class; outside callers go through getInstance.
     */
    protected SDPIntegrationDBUtil(){
    		
    }
    
    /**
     * Returns a new instance on every call rather than a shared one. No method keeps state between
     * calls, so separate instances behave the same.
     */
    public static SDPIntegrationDBUtil getInstance(){
		return new SDPIntegrationDBUtil();
    	
    }
    /**
     * Delegates to the implementation from IntegrationFactoryProvider with nothing done before or
     * after, so its exceptions reach the caller unchanged.
     */
    public void enableDependencyChanges(Properties properties, Long customerId, DCUser dcUser) throws Exception {
        IntegrationFactoryProvider.getSDPIntegrationDBUtilImpl().enableDependencyChanges(properties, customerId, dcUser);
        
    }
    
    /**
     * Updates the SDP integration modes from the given properties and regenerates the WMI classes settings.
     * Whether procWMIMirror should be enabled/disabled depends upon the current status of SWNotify scan.
     */
    public void generateWMIClassesUtil(Properties props) throws Exception {
            //If SWNotify Scan is not disabled, mark it as enabled while inventory is turned on.
            if(props.containsKey("invEnabled") && (boolean) props.get("invEnabled")){
                // Reached only when invEnabled is present and true. If the SWNotify scan is not
                // currently disabled, DISABLE_SWNOTIFY_SCAN is written as false, so the mode is
                // recorded explicitly along with the inventory change.
                boolean isDisableSWNotifyScan = SolutionUtil.getInstance().isDisableSWNotifyScan();
                if(!isDisableSWNotifyScan){
                    SolutionUtil.getInstance().setIntegrationMode(false, "DISABLE_SWNOTIFY_SCAN");//No I18N
                }
            }
            // Each feature key below is applied only when present, so a partial props object
            // updates just those modes and leaves the rest as stored. Values must be Boolean
            // objects; the casts throw ClassCastException for a String such as "true".
            if(props.containsKey("invEnabled")){
                SolutionUtil.getInstance().setIntegrationMode((boolean)props.get("invEnabled"), "SDP_INV_INTEGRATION");
            }
            if(props.containsKey("mdmInvEnabled")){
                SolutionUtil.getInstance().setIntegrationMode((boolean)props.get("mdmInvEnabled"), "SDP_MDM_INV_INTEGRATION");
            }
            if(props.containsKey("swEnabled")){
                SolutionUtil.getInstance().setIntegrationMode((boolean)props.get("swEnabled"), "SDP_SWD_INTEGRATION");
            }
            if(props.containsKey("htrEnabled")){
                SolutionUtil.getInstance().setIntegrationMode((boolean)props.get("htrEnabled"),"SDP_HTR_INTEGRATION");
            }
            if(props.containsKey("rdsEnabled")){
                SolutionUtil.getInstance().setIntegrationMode((boolean)props.get("rdsEnabled"), "SDP_RDS_INTEGRATION");
            }
            if(props.containsKey("assetDelEnabled")){
                SolutionUtil.getInstance().setIntegrationMode((boolean)props.get("assetDelEnabled"),"SDP_ASSET_DEL_INTEGRATION");
            }
            if(props.containsKey("mdmAssetDelEnabled")){
                SolutionUtil.getInstance().setIntegrationMode((boolean)props.get("mdmAssetDelEnabled"),"SDP_MDM_ASSET_DEL_INTEGRATION");
            }
            if(props.containsKey("prohibitSWEnabled")){
                SolutionUtil.getInstance().setIntegrationMode((boolean)props.get("prohibitSWEnabled"),"SDP_PROHIBIT_INTEGRATION");
            }
            if(props.containsKey("templateEnabled")){
                SolutionUtil.getInstance().setIntegrationMode((boolean)props.get("templateEnabled"),"SDP_TEMPLATE_INTEGRATION");
            }
            if(props.containsKey("invHtrEnabled")){
                SolutionUtil.getInstance().setIntegrationMode((boolean)props.get("invHtrEnabled"),"SDP_INVHTR_INTEGRATION");
            }
            /** Standard license: inventory integration is turned off and the SDP managed computers are handed to the agent handling task **/
            String sdpLicense = SolutionUtil.getInstance().getIntegrationParamsValue("SDP_LICENSE_STANDARD");
            // The license rules run after the per-key updates, so they override them. With the
            // on-demand mode off and SDP_LICENSE_STANDARD equal to "true", both inventory modes
            // are forced off even when props asked for them on.
            boolean bserviceDeskODEnabled = SolutionUtil.getInstance().isSDPODIntegrationMode();
            if( !bserviceDeskODEnabled &&  sdpLicense != null && !(sdpLicense.isEmpty()) && sdpLicense.equalsIgnoreCase("true")) {
                SolutionUtil.getInstance().setIntegrationMode(false, "SDP_INV_INTEGRATION");
                SolutionUtil.getInstance().setIntegrationMode(false, "SDP_MDM_INV_INTEGRATION");
                Properties props1 = new Properties();
                ArrayList resourceList = new ArrayList();
                // Collects every ManagedComputer row whose MANAGED_STATUS is 65; an empty result
                // still sends an empty RESOURCES list to the task.
                Criteria sdpManagedCrit =  new Criteria(Column.getColumn("ManagedComputer","MANAGED_STATUS"), new Integer(65), 0); 
                DataObject  SDPManagedCompDO = SyMUtil.getPersistence().get("ManagedComputer", sdpManagedCrit);
                if (!SDPManagedCompDO.isEmpty()) {
                    Iterator mcRows = SDPManagedCompDO.getRows("ManagedComputer");
                    while (mcRows.hasNext()){
                        Row mcRow = (Row) mcRows.next();
                        // RESOURCE_ID goes through its string form to a Long, so the list holds
                        // Long values whatever numeric type the row returns.
                        resourceList.add(Long.valueOf(String.valueOf(mcRow.get("RESOURCE_ID"))));  				
                    }
                }
                props1.put("RESOURCES", resourceList);
                // The task receives the list under the RESOURCES key, the same shape that
                // disableHelpdeskIntegration builds for the same status.
                SoMSDPAgentHandlingTask.class.newInstance().executeTask(props1);
            }
        /** Non-standard license keeps inventory integration enabled **/
        if(!bserviceDeskODEnabled && sdpLicense != null && sdpLicense.equalsIgnoreCase("false")){
            // Applies only for the value "false" (case ignored) with on-demand off. A missing
            // parameter or any other value leaves SDP_INV_INTEGRATION as set above.
            SolutionUtil.getInstance().setIntegrationMode(true, "SDP_INV_INTEGRATION");
        }
        // sdpInventoryEnabled is read with getProperty, which returns null for any non-String
        // value. A Boolean stored under that key, or no key at all, therefore gives false here and
        // in the scan-mode call below.
        logger.log(Level.INFO,"Integration mode has been set Successfully. Current status - "+ Boolean.valueOf(props.getProperty("sdpInventoryEnabled")));//No I18N
        SettingsUtil.setWMIClassesScanMode("35",Boolean.valueOf(props.getProperty("sdpInventoryEnabled")));
        logger.log(Level.INFO,"WMIClasses scan mode has been set Successfully. ");//No I18N
        // The WMI classes XML is rebuilt for the customer from CustomerInfoUtil after every mode
        // change above has been written, so the file reflects the final modes.
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        InvScanSettingsUtil.generateInvWmiClassesXML(customerID);
        logger.log(Level.INFO,"WMIClasses.xml created Successfully. Current status");//No I18N
    }
    /** Reads the service desk plus license and MSP edition and checks that the edition matches this server.
     * @param baseURL service desk plus base URL
     */
    
    public boolean checkSDPEdition(String baseURL )
    { 
        // sdpMSP and sdpLicense stay null unless the build_info reply carries both license_type
        // and is_msp_build. Null values then drive the defaults applied after the remote call.
        String sdpMSP = null;
        String sdpLicense = null;
        boolean editionEqual=true;
        try{
            SolutionUtil.getInstance().getSDPAuthenticationKey("HelpDesk");
            Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
            try {
                    // The path is appended directly, so baseURL is expected to end with a slash.
                    String sdpbaseURL =  baseURL + "api/v3/app_resources/build_info";
                    String responseFromSDP = SdpRequestImpl.getInstance().createInitialSDPUrlConnection(sdpbaseURL,"GET");
                    // A null reply, or one without response_status, is skipped silently and both
                    // values stay null.
                    if(responseFromSDP != null && responseFromSDP.contains("response_status")){
                        JSONObject responseJSON = new JSONObject(responseFromSDP);
                        JSONObject statusJSON = responseJSON.getJSONObject("response_status");
                        Long sdpStatus = statusJSON.getLong("status_code");
                        // Only a status_code of 2000 counts as a usable reply; any other code
                        // leaves the license and MSP values unset.
                        if(sdpStatus!= null && sdpStatus.longValue() == 2000L){
                            JSONObject jsonObject = new JSONObject();
                            jsonObject = responseJSON.getJSONObject("result");
                            if(jsonObject.has("license_type") && jsonObject.has("is_msp_build")){
                                sdpLicense = jsonObject.getString("license_type");
                                sdpMSP =  String.valueOf(jsonObject.getBoolean("is_msp_build"));
                                logger.log(Level.INFO," Response status from sdp : " +responseFromSDP);
                                logger.log(Level.INFO,"SDP license type "+sdpLicense);
                                logger.log(Level.INFO,"SDPMSP "+sdpMSP);
                            }
                            else{
                            	logger.log(Level.INFO," Old SDP build so moving to servlet call ");
                            }
                        }
                        
                    }
		}  catch (Exception e) {
                    // Any failure of the remote call is logged and the method goes on with null
                    // values, so an unreachable server is handled like an old build.
                    logger.log(Level.WARNING,"getLicenseDetailsfromSDP Exception e : ",  e );
                }
                /**Below condition is for SDP standard direct integration**/
                
                if(sdpLicense != null && sdpLicense.equalsIgnoreCase("Standard")){
                    // Standard license: records the license, turns off both inventory integrations
                    // and resets the post-owner and asset-deletion values to none, so settings
                    // from a higher edition do not stay active.
                    SolutionUtil.getInstance().updateIntegrationParameter("SDP_LICENSE_STANDARD", "true");//No i18N
                    SolutionUtil.getInstance().updateIntegrationParameter("SDP_LICENSE", "Standard"); //No I18N
                    SolutionUtil.getInstance().setIntegrationMode(false, "SDP_INV_INTEGRATION");
                    SolutionUtil.getInstance().setIntegrationMode(false, "SDP_MDM_INV_INTEGRATION");
                    SolutionUtil.getInstance().updateIntegrationParameter("SDP_POST_OWNER", "none"); //No I18N
                    SolutionUtil.getInstance().updateIntegrationParameter("SDP_MDM_POST_OWNER", "none");//No I18N
                    SolutionUtil.getInstance().updateIntegrationParameter("SDP_ASSET_DEL_VALUE", "none"); //To update the asset deletion value to none, if the user has moved from enterprise edition
                    SolutionUtil.getInstance().updateIntegrationParameter("SDP_MDM_ASSET_DEL_VALUE", "none");//To update the MDM asset deletion value to none, if the user has moved from enterprise edition
                }
                else{
                    // Every other outcome counts as non-standard. Professional is stored as
                    // Professional, a null license (old build or failed call) is stored as
                    // Enterprise, and any other string is stored as received. Inventory
                    // integration is switched on in each of these cases.
                    if(sdpLicense != null && sdpLicense.equalsIgnoreCase("Professional")){
                        SolutionUtil.getInstance().updateIntegrationParameter("SDP_LICENSE", "Professional");// license type
                    }
                    SolutionUtil.getInstance().updateIntegrationParameter("SDP_LICENSE_STANDARD", "false");//No I18N
                    if(sdpLicense == null)
                        sdpLicense = "Enterprise"; 
                    SolutionUtil.getInstance().updateIntegrationParameter("SDP_LICENSE", sdpLicense);// license type;
                    SolutionUtil.getInstance().setIntegrationMode(true, "SDP_INV_INTEGRATION");
                }
                logger.log(Level.WARNING,"service desk plus edition is msp=",sdpMSP);
		// Compares the local MSP flag with the remote build. A non-MSP server talking to a build
		// that reports is_msp_build true returns false, and an MSP server whose build reports
		// false also returns false. A null sdpMSP never makes the editions unequal.
		if(!isMSP)
		{
                    if(sdpMSP!= null && sdpMSP.equalsIgnoreCase("true"))
                    {
                        editionEqual = false;                                
                    }
		}
		else
		{
                    if(sdpMSP!= null && sdpMSP.equalsIgnoreCase("false"))
                    {
                        editionEqual = false;                                
                    }
            }
        }catch(Exception e)
        {
            try{
                // Any failure in the outer block, including one from the parameter updates, still
                // reports the editions as equal.
                editionEqual = true;
            }catch(Exception e1){
                logger.log(Level.WARNING,"Exception while getting service desk plus MSP");
            }
        }
        return editionEqual; 
    }
    
    public void addSSPTemplateToSSP(String sdpTemplName){
        // Runs only on non-MSP servers with a non-null name; otherwise nothing is written.
        boolean isMsp = CustomerInfoUtil.getInstance().isMSP();
        if(sdpTemplName!= null && !isMsp){
            String tableName = "SWSSPSettings";//No I18N
            // Settings are always read and written for customer 1, whichever customer is current.
            Long customerID = 1L;
            Criteria custCrit = new Criteria(new Column(tableName, "CUSTOMER_ID"),customerID, 0);
            try{
                DataObject resultDO = SyMUtil.getPersistence().get(tableName, custCrit);
                Row sspSettingsRow = resultDO.getRow(tableName);
                // With no settings row yet, both the SSP and the software SSP settings are created
                // with the defaults below. This happens only for a non-empty name, so an empty
                // name creates nothing.
                if(sspSettingsRow == null){
                    if(!sdpTemplName.isEmpty()){
                        Properties swProp = new Properties();
                        Properties sspProp = new Properties();
                        swProp.put("AUTOMATE_FREE_SW", 0);//No I18N
                        swProp.put("AUTOMATE_COMMERCIAL_SW", 0);//No I18N
                        swProp.put("SDP_REQUEST_TEMPLATE", sdpTemplName);//No I18N
                        swProp.put("CUSTOMER_ID", customerID);//No I18N
                        swProp.put("FROM_SDP", true);//No I18N
                        sspProp.put("CUSTOMER_ID", customerID);
                // Default self service portal options
                        sspProp.put("ENABLE_DESKTOP_SHORTCUT", false);       
                        sspProp.put("ENABLE_STARTMENU_SHORTCUT", false);       
                        sspProp.put("ENABLE_DOTNET_FOR_SERVER", false);       
                        sspProp.put("IS_ICON_REBRANDED", false);       
                        sspProp.put("IS_ROI_CONFIGURED", false); 
                        SSPUtil.addorupdateSSPSettings(customerID,sspProp);
                        SSPUtil.addorupdateSWSSPSettings(customerID, swProp);
                        logger.log(Level.INFO,className+" addSSPTemplateToSSP() SSP Template ="+sdpTemplName+" Added in SSP settings");//No I18N
                    }
                }
                else{
                    // An existing row takes the new name even when it is empty.
                    // disableHelpdeskIntegration relies on this by passing an empty string to
                    // clear the stored template.
                    sspSettingsRow.set("SDP_REQUEST_TEMPLATE", sdpTemplName);
                    resultDO.updateRow(sspSettingsRow);
                    SyMUtil.getPersistence().update(resultDO);
                    logger.log(Level.INFO,className+" addSSPTemplateToSSP() SSP Template ="+sdpTemplName+" Updated in SSP settings");//No I18N
                }
            }
            catch(Exception e){
                // Failures are logged at INFO and not rethrown, so callers cannot tell whether the
                // template was saved.
                logger.log(Level.INFO,"Exception while adding Template name to SSP settings",e);//No I18N
            }
        }
    }
    
    public void addSSPTemplateToSDP(String sspTemplateName){
        try{
            // The stored name comes back as Default Request when none is saved. Passing Default
            // Request while nothing is stored therefore makes no change.
            String sspTemplateNameDb = getIntegratedTemplName("SDP_SSP");
            if(sspTemplateName!= null && !sspTemplateName.isEmpty() && (!sspTemplateName.equalsIgnoreCase(sspTemplateNameDb))){
                SolutionUtil.getInstance().updateIntegrationParameter("SDP_SSP_TEMPLATE", sspTemplateName);
                // The name is saved before its type is looked up, so the parameter changes even
                // when the template turns out to be deleted.
                String templateType = getTemplateType(sspTemplateName);
                // A deleted template only raises SDP_SSP_INACTIVE, and SDP_SSP_TYPE keeps its old
                // value. For incident or service the type is stored and setSuccessErrorCode clears
                // both error flags for SDP_SSP.
                if(templateType.equalsIgnoreCase("deleted")){
                    SolutionUtil.getInstance().setIntegrationMode(true, "SDP_SSP_INACTIVE");
                }
                else if(templateType.equalsIgnoreCase("incident") || templateType.equalsIgnoreCase("service")){
                    SolutionUtil.getInstance().updateIntegrationParameter("SDP_SSP_TYPE", templateType);
                    setSuccessErrorCode("SDP_SSP");
                }
                logger.log(Level.INFO,className+" addSSPTemplateToSDP() SSP Template ="+sspTemplateName+" type ="+templateType+" Updated in SDP");
            }
        }
        catch(Exception e){
            logger.log(Level.WARNING,className+" addSSPTemplateToSDP() SSP Template"+ "addition: getting service desk plus Template Type Saving in DB",e);
        }
    }
    public boolean handleTemplateDiff(String templateName, String type) throws DCAPIException{
        // The build number and MSP flag gate the whole check. A null build number or an MSP server
        // skips it, and the method returns true.
        Long buildNum = SdpRequestImpl.getInstance().getSDPBuildNumber();
        Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
        // Only builds above 11111 on non-MSP servers are checked.
        if(buildNum!=null && buildNum > 11111L && (!isMSP) ){
            // The stored type+"_TEMPLATE" name is compared case-insensitively. A missing one
            // counts as empty, so any non-null new name differs from it.
            String dbTemplName = SolutionUtil.getInstance().getIntegrationParamsValue(type+"_TEMPLATE");
            if(dbTemplName == null){
                dbTemplName = "";
            }
            if(( templateName!=null ) && (!templateName.equalsIgnoreCase(dbTemplName)) ){
                // Build 11150 sends a trial request and returns its verdict, which can also throw
                // DCAPIException for a mandated or inactive template. Build 11300 relies on the
                // API path instead: it clears the error flags and marks the error resolved.
                if(buildNum!=null && buildNum < 11203L){
                    return sendTrialRequest(templateName, type, false, true);
                }
                else{
                    setSuccessErrorCode(type);
                    IntegrationErrorUpdater.getInstance().updateErrorResolved(type);
                }
            }
        }
        // Reached when nothing differs or on the newer-build path, so true here means no trial
        // found a problem.
        return true;
    }
    public void deleteTemplateRows(String feature){
        // Removes the template, type, mandated and inactive parameters for the feature prefix; a
        // null feature does nothing.
        if(feature!=null){
            SolutionUtil.getInstance().deleteIntegrationParameter(feature+"_TEMPLATE");
            SolutionUtil.getInstance().deleteIntegrationParameter(feature+"_TYPE");
            SolutionUtil.getInstance().deleteIntegrationParameter(feature+"_MANDATED");
            SolutionUtil.getInstance().deleteIntegrationParameter(feature+"_INACTIVE");
        }
    }
    public String getIntegratedTemplName(String typeOfRequest){
        String templName = null;
        templName = SolutionUtil.getInstance().getIntegrationParamsValue(typeOfRequest+"_TEMPLATE");
        // A null or empty stored value gives Default Request, the same fallback that
        // getTemplateResponseDetails and processRequestFailErrorCodes use.
        if(templName == null || templName.isEmpty()){
            templName= "Default Request";
        }
        return templName;
    }
    public boolean getInactiveStatus(String typeOfRequest){
        // A null type returns false at once instead of querying a key built from "null".
        if(typeOfRequest!=null){
            return SolutionUtil.getInstance().getIntegrationParams(typeOfRequest+"_INACTIVE");
        }
        return false;
    }
    public boolean getMandatedStatus(String typeOfRequest){
        if(typeOfRequest!=null){
            return SolutionUtil.getInstance().getIntegrationParams(typeOfRequest+"_MANDATED");
        }
        return false;
    }
    public Hashtable getTemplateResponseDetails(String templName, String type, boolean templateInactive, boolean templatemandated, boolean updateStatus ){
        // The returned map always holds SDPRequestTemplate, isDeleted and isMandated, with Default
        // Request in place of a blank name.
        Hashtable templateDetails = new Hashtable();
        if(templName==null || templName.isEmpty()){
            templName="Default Request";
        }
        templateDetails.put("SDPRequestTemplate", templName);//NOI18N
        templateDetails.put("isDeleted", templateInactive);//NOI18N
        templateDetails.put("isMandated", templatemandated);//No I18N
        // With updateStatus the flags are written to the store. The inactive flag is always
        // written, but mandated only when the template is active, so a deleted template keeps
        // whatever mandated flag was stored before.
        if(updateStatus){
            SolutionUtil.getInstance().setIntegrationMode(templateInactive, type+"_INACTIVE");
            if(!templateInactive){
                SolutionUtil.getInstance().setIntegrationMode(templatemandated, type+"_MANDATED");
            }
        }
        logger.log(Level.INFO,className+" getTemplateResponseDetails() ServiceDeskTemplate API Statu");//No I18N
        return templateDetails;
    }
    public Hashtable templateCheck(){
        Hashtable statusdetails = new Hashtable();
        Hashtable templDetails =new Hashtable();
        // Each feature's template is checked only while that feature's integration mode is on.
        boolean prohitbitSwTemplEnable = SolutionUtil.getInstance().isProhibitIntegrationMode();
        boolean comSwTemplEnable= SolutionUtil.getInstance().isSWDIntegrationMode();
    // Incident htr feature should be enabled  for template Handling 
    boolean incidentHtrTemplEnable = SolutionUtil.getInstance().isHTRIntegrationMode();
    boolean incidentInvHtrTemplEnable = SolutionUtil.getInstance().isInvHTRIntegrationMode();
    boolean incidentTemplEnable= false;
    // The incident template is checked when either the HTR or the inventory HTR mode is on.
    if(incidentHtrTemplEnable || incidentInvHtrTemplEnable){
        incidentTemplEnable = true;
    }
    Long buildNum =SdpRequestImpl.getInstance().getSDPBuildNumber();
        // Builds below 11203 are checked through trial requests, and later builds through the
        // template API. A null build number takes the API branch.
        if(buildNum!=null && buildNum < 11203L){
            logger.log(Level.INFO,className+" templateCheck() Getting servicedeskplus Template Status by Trial Request" );
            if(incidentTemplEnable){
                // Only the trial branch adds the htrEnabled, prohibitSWEnabled and swEnabled
                // markers; the API branch adds just the feature maps.
                statusdetails.put("htrEnabled", true);//NOI18N
                templDetails = getTemplateDetails("SDP_INCIDENT");
                statusdetails.put("htrFeatures", templDetails);//No I18N
            }
            if(prohitbitSwTemplEnable){
                statusdetails.put("prohibitSWEnabled", true);//NOI18N
                templDetails = getTemplateDetails("SDP_REQUEST");
                statusdetails.put("prohibitSWFeatures", templDetails);//No I18N
            }
            if(comSwTemplEnable){
                statusdetails.put("swEnabled", true);//NOI18N
                templDetails = getTemplateDetails("SDP_SSP");
                statusdetails.put("swFeatures", templDetails);//No I18N
            }
        }
        else{
            logger.log(Level.INFO,className+" templateCheck() Getting servicedeskplus Template Status by API Request" );
            // Names stay null for disabled features, and getTemplateStatusbyRequest adds no map
            // for a null name.
            String incidentName = null;
            String prohibitName = null;
            String comercialName = null;
            if(incidentTemplEnable){
                incidentName = getIntegratedTemplName("SDP_INCIDENT");
            }
            if(prohitbitSwTemplEnable){
                prohibitName = getIntegratedTemplName("SDP_REQUEST");
            }
            if(comSwTemplEnable){
                comercialName = getIntegratedTemplName("SDP_SSP");
            }
            statusdetails = getTemplateStatusbyRequest(incidentName,prohibitName,comercialName,statusdetails);
        }
        return statusdetails;
    }
    public Hashtable getTemplateDetails(String type){
        Hashtable templDetails = new Hashtable();
        // A null type returns an empty map.
        if(type!=null){
            boolean mandated = getMandatedStatus(type);
            boolean inactive = getInactiveStatus(type);
            // A trial request is sent only when a flag is already raised, to see whether the
            // problem still exists. Templates with no raised flag are reported from the stored
            // values without any remote call.
            if((mandated)||(inactive)){
                logger.log(Level.INFO,className+" getTemplateDetails() Getting service desk plus Template Details by Trial Request for Type ="+type+" Mandated ="+mandated+" Deleted ="+inactive);//No I18N
                String templateName =  getIntegratedTemplName(type);
                try{
                    // isNotTrial is true and initialCheck false, so the reply is not checked by
                    // processRequestFailErrorCodes here. A DCAPIException is logged rather than
                    // passed on.
                    sendTrialRequest(templateName,type,true,false);
                }
                catch(DCAPIException e){
                    logger.log(Level.INFO,className+" getTemplateDetails() Exception while Sending Trial Request",e);
                }
            }
            // The flags are read again rather than reusing mandated and inactive, so the map
            // reflects the store after the trial. updateStatus is false, so nothing is written.
            templDetails = getTemplateResponseDetails(getIntegratedTemplName(type), type,getInactiveStatus(type),getMandatedStatus(type),false);
        }
        return templDetails;
    }
    public boolean sendTrialRequest(String templName, String type, boolean isNotTrial, boolean initialCheck) throws DCAPIException{
        Properties propRequest = new Properties();
        // If the login name cannot be read, the requester property stays unset and the request is
        // still sent.
        String userName = "";
        boolean validTemplate = true;
        try {
            userName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
            propRequest.setProperty("requester", userName);
        } catch (Exception ex) {
            logger.log(Level.INFO,className+" sendTrialRequest() Requester Name Exception : ",ex);
        }
        // requestname
        propRequest.setProperty("subject","<pre>DesktopCentral Trial Ticket</pre>");
        // requestdescription
        propRequest.setProperty("DESCRIPTION","The successfull creation of this request approves template is Active");
        propRequest.setProperty("TEMPLATE",templName);//NO I18N
        
                // The request is created through the help desk request object and then passed to
                // deleteTrialRequest, so a trial ticket that was created is removed straight away.
                String response = HelpDeskFactory.getRequestObject().addRequest(propRequest, type,isNotTrial,false);
                deleteTrialRequest(response);
        // Only an initial check inspects the reply. Setting TRIAL_REQUEST makes
        // processRequestFailErrorCodes throw for a mandated or inactive template instead of
        // raising stored flags and error mails. Without initialCheck the method always returns
        // true.
        if(initialCheck){
            propRequest.put("TRIAL_REQUEST",true);
            validTemplate = processRequestFailErrorCodes(response, type,propRequest);
        }
        return validTemplate;
    }
    public void deleteTrialRequest(String responseFromSdp){
        try{
            // The ticket is deleted only when the reply parses and response_status.status is
            // success; its id is read from request.id. A null reply or any parse or delete failure
            // is logged and ignored.
            if(responseFromSdp!=null){
                JSONObject responseJSON = new JSONObject(responseFromSdp);
                JSONObject statusJSON = responseJSON.getJSONObject("response_status");
                String sdpStatus = statusJSON.getString("status");
                if(sdpStatus!= null && sdpStatus.equalsIgnoreCase("success")){
                    JSONObject requestJSON = responseJSON.getJSONObject("request");//No I18N
                    String workOrderID = requestJSON.getString("id");
                    HelpDeskFactory.getRequestObject().deleteRequest(workOrderID);
                }
            }
        }
        catch(Exception e)
        {
            logger.log(Level.WARNING,className+" deleteTrialRequest() Exception : ",e);
        }
    }
    
    public Hashtable getTemplateStatusbyRequest(String incidentName,String prohibitName,String comercialName,Hashtable templateDetails){
        try{
            // templateArr starts empty and is replaced by the query result, or by null when the
            // query fails.
            JSONArray templateArr = new JSONArray();
            JSONObject inputData = new JSONObject();
            JSONObject listInfo = new JSONObject();
            JSONArray childrenCriteria = new JSONArray();
            String url = "/api/v3/requests/template";
            // Asks for at most 30 templates starting at index 1, sorted by name ascending.
            listInfo.put("row_count","30");//no i18N
            listInfo.put("start_index", "1");//no i18N
            listInfo.put("sort_field", "name");//no i18N
            listInfo.put("sort_order", "asc");//no i18N
            // The first name becomes the top-level criterion and the other two become its
            // children, each joined with or, so one query matches any of the three names. A null
            // name becomes a criterion with an empty value.
            JSONObject searchCriteria = constructSearchCrit(incidentName);
            JSONObject searchCriteria2 = constructSearchCrit(prohibitName);
            childrenCriteria.put(searchCriteria2);
            JSONObject searchCrit3 = constructSearchCrit(comercialName);
            childrenCriteria.put(searchCrit3);
            searchCriteria.put("children", childrenCriteria);
            listInfo.put("search_criteria",searchCriteria);
            inputData.put("list_info", listInfo);
            try{
                // On DCAPIException templateArr becomes null, which makes getResponseTemplate fall
                // back to the stored flags instead of marking every template as deleted.
                templateArr = templateConfig(inputData.toString(), "GET",url);
            }catch(DCAPIException e){
                logger.log(Level.INFO,className+" getTemplateStatusbyRequest() Exception while getting template status by API Request, so returning StatusValues from DB ",e);//No I18N
                templateArr = null;
            }
            // A map is added only for features whose name was given, under the same keys that the
            // trial branch of templateCheck uses.
            if(incidentName!=null){
                Hashtable incidentDetails = getResponseTemplate(templateArr,incidentName,"SDP_INCIDENT");
                templateDetails.put("htrFeatures", incidentDetails);//No I18N
            }
            if(prohibitName!=null){
                Hashtable prohibitDetails = getResponseTemplate(templateArr,prohibitName,"SDP_REQUEST");
                templateDetails.put("prohibitSWFeatures", prohibitDetails);//No I18N
            }
            if(comercialName!=null){
                Hashtable comercialDetails = getResponseTemplate(templateArr,comercialName,"SDP_SSP");
                templateDetails.put("swFeatures", comercialDetails);//No I18N
            }
        }
        catch(Exception exp){
            // Errors outside the query are logged, and the map is returned with whatever was added
            // before the failure.
            logger.log(Level.WARNING,className+" getTemplateStatusbyRequest() Exception : ",exp);
        }
        return templateDetails;
    }
    /**Constructs a Search Criteria Key value pair **/
    public JSONObject constructSearchCrit(String name){
        // Builds one name-equals criterion with logical operator or. A null name is sent as an
        // empty value, so the JSON is always complete.
        JSONObject searchCriteria = new JSONObject();
        if(name==null){
            name = "";
        }
        try{
            searchCriteria.put("field", "name");
            searchCriteria.put("condition", "is");
            searchCriteria.put("value",name);
            searchCriteria.put("logical_operator","or");
        }
        catch(Exception exp){
            logger.log(Level.WARNING,className+" constructSearchCrit() Exception : ",exp);
        }
        return searchCriteria;
    }
    public Hashtable getResponseTemplate(JSONArray templateArray,String templateName,String templateFeature){
        Hashtable templateDetails = new Hashtable();
        JSONObject templData;
        String templName;
        boolean templateDetailsUpdated = false;
        try{
            // There are three outcomes. A case-insensitive name match stores the template as
            // active, with mandated taken from has_mandatory_fields. No match in a returned array
            // stores it as inactive and not mandated. A null array returns the stored flags
            // without writing.
            if(templateArray!=null){
                for(int index=0;index<templateArray.length();index++){
                    templData = templateArray.getJSONObject(index);
                    templName = templData.optString("name");
                    if(( templateName!=null ) && (templateName.equalsIgnoreCase(templName)) ){
                        templateDetails = getTemplateResponseDetails(templateName,templateFeature,false,templData.optBoolean("has_mandatory_fields"),true);
                        templateDetailsUpdated = true;
                        // The first match wins and ends the scan.
                        break;
                    }
                }
                if(!templateDetailsUpdated){
                    templateDetails = getTemplateResponseDetails(templateName,templateFeature,true,false,true);
                }
            }
            else{
                templateDetails = getTemplateResponseDetails(templateName,templateFeature,getInactiveStatus(templateFeature),getMandatedStatus(templateFeature),false);
            }
        }
        catch(Exception exp){
            // A failure returns an empty map, or the map already built if the failure came after
            // it.
            logger.log(Level.WARNING,className+" getResponseTemplate() Exception : ",exp);
        }
        return templateDetails ;
    }
    
    public String getTemplateType(String templateName){
        // A null name skips the lookup and falls through to incident.
        if(templateName != null){
            boolean isService = false;
            JSONObject template;
            JSONArray templateArr;
            try{
                // Searches by name for up to 15 rows from start index 0. Passing true for
                // getTemplateType leaves out the is_service_template filter, so both kinds of
                // template are found.
                templateArr = getSDPTemplate(templateName, "", false, "15", true);
                
                boolean typeUpdated = false;
                // A GET reply without a template array gives null here, which is reported as
                // incident rather than deleted.
                if(templateArr == null){
                    return "incident";
                }
                // The loop does not stop at a match, so when several names match
                // case-insensitively the last one decides isService.
                for(int index=0 ;index < templateArr.length(); index++){
                    template = templateArr.getJSONObject(index);
                    String name = template.optString("name");
                    if(name.equalsIgnoreCase(templateName)){
                        isService = template.optBoolean("is_service_template");
                        typeUpdated = true;
                    }
                }
                logger.log(Level.INFO,className+" getTemplateType() for templateName = "+templateName+" status = "+typeUpdated);//No I18N
                // A search that returns templates but none with this name yields deleted. A match
                // with is_service_template false yields incident, and true yields service.
                if(!typeUpdated){
                    return "deleted";
                }
                else if(!isService){
                    return "incident";
                }
                else {
                    return "service";
                }
            }
            catch(Exception e){
                // Any failure, including a DCAPIException from the query, is logged and incident
                // is returned.
                logger.log(Level.WARNING,className+" getTemplateType() Exception",e);
            }
        }
        return "incident";
    }
    
    public HashMap addTemplate(JSONObject postData) throws DCAPIException{
        HashMap responseFromSDP = new HashMap();
        String  templateName ="";
        try{
            // The name is spliced into a hand-built JSON string, so backslashes and double quotes
            // are escaped first. Backslashes are doubled before quotes are escaped, so the
            // backslashes added for quotes are not doubled again. For example, a"b\c becomes
            // a\"b\\c.
            templateName = postData.getString("templateName");
            if(templateName.indexOf('\\')>= 0 ){
                templateName = templateName.replaceAll("\\\\", "\\\\\\\\");
            }
            if(templateName.indexOf('"')>= 0 ){
                templateName = templateName.replaceAll("\"","\\\\\"");
            }
        }
        catch(Exception e){
            // If templateName is missing, the exception is logged and an empty name is still
            // posted.
            logger.log(Level.WARNING,className+" addTemplate() Exception while parsing template name with-\" ",e);
        }
        String method = "POST";
        String url = "/api/v3/request_templates";
        // The Open status id goes into the payload only when addRequestStatusIDs found one; an
        // empty id leaves only the status name.
        String id = addRequestStatusIDs(); 
        logger.log(Level.INFO,"SDPIntegrationUtil addTemplate() Request Status ID Received");
        /**Below is the constructed Payload**/
        String templateAdditionPayload = "{\"request_templates\":{\"name\":\""+templateName+"\",\"description\":\"Template used for DesktopCentral Requests, modifying Mandatory Feilds or Deleting this Template will Break RequestCreation from DC.\",\"layouts\":[{\"name\":\"technician_layout\",\"sections\":[{\"field_align\":\"left-right\",\"column_count\":\"2\",\"name\":\"Requester Details\",\"collapsed_state\":\"expanded\",\"position\":{\"col\":\"1\",\"row\":\"1\"},\"fields\":[{\"name\":\"requester_name\",\"requester_can_edit\":true,\"requester_can_view\":true,\"position\":{\"col\":\"1\",\"col_size\":\"1\",\"row\":\"1\",\"row_size\":\"1\"},\"mandatory\":true},{\"name\":\"asset\",\"requester_can_edit\":true,\"requester_can_view\":true,\"position\":{\"col\":\"1\",\"col_size\":\"1\",\"row\":\"2\",\"row_size\":\"1\"},\"mandatory\":false}]},{\"field_align\":\"left-right\",\"column_count\":\"2\",\"name\":\"-1\",\"collapsed_state\":\"expanded\",\"position\":{\"col\":\"1\",\"row\":\"2\"},\"fields\":[{\"name\":\"request_type\",\"requester_can_edit\":false,\"requester_can_view\":true,\"position\":{\"col\":\"1\",\"col_size\":\"1\",\"row\":\"1\",\"row_size\":\"1\"},\"mandatory\":false},{\"name\":\"impact\",\"requester_can_edit\":false,\"requester_can_view\":true,\"position\":{\"col\":\"2\",\"col_size\":\"1\",\"row\":\"1\",\"row_size\":\"1\"},\"mandatory\":false},{\"name\":\"status\",\"requester_can_edit\":false,\"requester_can_view\":true,\"position\":{\"col\":\"1\",\"col_size\":\"1\",\"row\":\"2\",\"row_size\":\"1\"},\"mandatory\":false},{\"name\":\"impact_details\",\"requester_can_edit\":false,\"requester_can_view\":true,\"position\":{\"col\":\"2\",\"col_size\":\"1\",\"row\":\"2\",\"row_size\":\"1\"},\"mandatory\":false},{\"name\":\"mode\",\"requester_can_edit\":false,\"requester_can_view\":true,\"position\":{\"col\":\"1\",\"col_size\":\"1\",\"row\":\"3\",\"row_size\":\"1\"},\"mandatory\":false},{\"name\":\"urgency\",\"requester_can_edit\":false,\"requester_can_view\":true,\"position\":{\"col\":\"2\",\"col_size\":\"1\",\"row\":\"3\",\"row_size\":\"1\"},\"mandatory\":false},{\"name\":\"level\",\"requester_can_edit\":false,\"requester_can_view\":true,\"position\":{\"col\":\"1\",\"col_size\":\"1\",\"row\":\"4\",\"row_size\":\"1\"},\"mandatory\":false},{\"name\":\"priority\",\"requester_can_edit\":true,\"requester_can_view\":true,\"position\":{\"col\":\"2\",\"col_size\":\"1\",\"row\":\"4\",\"row_size\":\"1\"},\"mandatory\":false},{\"name\":\"group\",\"requester_can_edit\":false,\"requester_can_view\":true,\"position\":{\"col\":\"1\",\"col_size\":\"1\",\"row\":\"5\",\"row_size\":\"1\"},\"mandatory\":false},{\"name\":\"category\",\"requester_can_edit\":true,\"requester_can_view\":true,\"position\":{\"col\":\"2\",\"col_size\":\"1\",\"row\":\"5\",\"row_size\":\"1\"},\"mandatory\":false},{\"name\":\"technician\",\"requester_can_edit\":false,\"requester_can_view\":true,\"position\":{\"col\":\"1\",\"col_size\":\"1\",\"row\":\"6\",\"row_size\":\"1\"},\"mandatory\":false},{\"name\":\"subcategory\",\"requester_can_edit\":true,\"requester_can_view\":true,\"position\":{\"col\":\"2\",\"col_size\":\"1\",\"row\":\"6\",\"row_size\":\"1\"},\"mandatory\":false},{\"name\":\"service_category\",\"requester_can_edit\":false,\"requester_can_view\":true,\"position\":{\"col\":\"1\",\"col_size\":\"1\",\"row\":\"7\",\"row_size\":\"1\"},\"mandatory\":false},{\"name\":\"item\",\"requester_can_edit\":true,\"requester_can_view\":true,\"position\":{\"col\":\"2\",\"col_size\":\"1\",\"row\":\"7\",\"row_size\":\"1\"},\"mandatory\":false},{\"name\":\"email_ids_to_notify\",\"requester_can_edit\":false,\"requester_can_view\":true,\"position\":{\"col\":\"1\",\"col_size\":\"1\",\"row\":\"8\",\"row_size\":\"1\"},\"mandatory\":false}]},{\"field_align\":\"left-right\",\"column_count\":\"1\",\"name\":\"-1\",\"collapsed_state\":\"expanded\",\"position\":{\"col\":\"1\",\"row\":\"3\"},\"fields\":[{\"name\":\"subject\",\"requester_can_edit\":true,\"requester_can_view\":true,\"position\":{\"col\":\"1\",\"col_size\":\"2\",\"row\":\"1\",\"row_size\":\"1\"},\"mandatory\":true},{\"name\":\"description\",\"requester_can_edit\":true,\"requester_can_view\":true,\"position\":{\"col\":\"1\",\"col_size\":\"2\",\"row\":\"2\",\"row_size\":\"1\"},\"mandatory\":false}]},{\"field_align\":\"left-right\",\"column_count\":\"2\",\"name\":\"-1\",\"collapsed_state\":\"expanded\",\"position\":{\"col\":\"1\",\"row\":\"4\"},\"fields\":[{\"name\":\"site\",\"requester_can_edit\":true,\"requester_can_view\":true,\"position\":{\"col\":\"1\",\"col_size\":\"1\",\"row\":\"1\",\"row_size\":\"1\"},\"mandatory\":false}]}]},{\"name\":\"requester_layout\",\"sections\":[{\"field_align\":\"left-right\",\"column_count\":\"2\",\"name\":\"Requester Details\",\"collapsed_state\":\"expanded\",\"position\":{\"col\":\"1\",\"row\":\"1\"},\"fields\":[{\"name\":\"requester_name\",\"requester_can_edit\":true,\"position\":{\"col\":\"1\",\"col_size\":\"1\",\"row\":\"1\",\"row_size\":\"1\"},\"mandatory\":true},{\"name\":\"asset\",\"requester_can_edit\":true,\"position\":{\"col\":\"1\",\"col_size\":\"1\",\"row\":\"2\",\"row_size\":\"1\"},\"mandatory\":false}]},{\"field_align\":\"left-right\",\"column_count\":\"2\",\"name\":\"-1\",\"collapsed_state\":\"expanded\",\"position\":{\"col\":\"1\",\"row\":\"2\"},\"fields\":[{\"name\":\"priority\",\"requester_can_edit\":true,\"position\":{\"col\":\"1\",\"col_size\":\"1\",\"row\":\"1\",\"row_size\":\"1\"},\"mandatory\":false},{\"name\":\"category\",\"requester_can_edit\":true,\"position\":{\"col\":\"2\",\"col_size\":\"1\",\"row\":\"1\",\"row_size\":\"1\"},\"mandatory\":false},{\"name\":\"subcategory\",\"requester_can_edit\":true,\"position\":{\"col\":\"1\",\"col_size\":\"1\",\"row\":\"2\",\"row_size\":\"1\"},\"mandatory\":false},{\"name\":\"item\",\"requester_can_edit\":true,\"position\":{\"col\":\"2\",\"col_size\":\"1\",\"row\":\"2\",\"row_size\":\"1\"},\"mandatory\":false}]},{\"field_align\":\"left-right\",\"column_count\":\"1\",\"name\":\"-1\",\"collapsed_state\":\"expanded\",\"position\":{\"col\":\"1\",\"row\":\"3\"},\"fields\":[{\"name\":\"subject\",\"requester_can_edit\":true,\"position\":{\"col\":\"1\",\"col_size\":\"2\",\"row\":\"1\",\"row_size\":\"1\"},\"mandatory\":true},{\"name\":\"description\",\"requester_can_edit\":true,\"position\":{\"col\":\"1\",\"col_size\":\"2\",\"row\":\"2\",\"row_size\":\"1\"},\"mandatory\":false}]},{\"field_align\":\"left-right\",\"column_count\":\"2\",\"name\":\"-1\",\"collapsed_state\":\"expanded\",\"position\":{\"col\":\"1\",\"row\":\"4\"},\"fields\":[{\"name\":\"site\",\"requester_can_edit\":true,\"position\":{\"col\":\"1\",\"col_size\":\"1\",\"row\":\"1\",\"row_size\":\"1\"},\"mandatory\":false}]}]}],\"show_to_requester\":true,\"support_groups\":[],\"is_service_template\":false,\"request\":{\"status\":{\"name\":\"Open\""+(id.equalsIgnoreCase("")?"":",\"id\":\""+id+"\"")+"}}}}";
        // templateConfig throws DCAPIException on any failure, so templateAdded is returned only
        // when the help desk accepted the template.
        templateConfig(templateAdditionPayload, method,url);
        responseFromSDP.put("templateAdded", true);
        return responseFromSDP;
    }
    
    public HashMap getTemplateData(String templateName, String startIndex, boolean serviceTemplate,String limit) throws DCAPIException{
        HashMap result = new HashMap();
        ArrayList templateNames = new ArrayList();
        // Called outside the try block, so a DCAPIException from the query reaches the caller.
        // getTemplateType is false, so the is_service_template filter applies.
        JSONArray reqTemplate = getSDPTemplate(templateName,startIndex,serviceTemplate,limit,false);
        try{
            if(reqTemplate!=null){
                int templateLength = reqTemplate.length();
                // An empty or null array still returns the map with an empty templateNames list.
                if(templateLength > 0){
                    // processTemplateData walks the array from index 0 and keeps only templates
                    // without mandatory fields.
                    templateNames = processTemplateData(reqTemplate.getJSONObject(0), 0,reqTemplate,templateNames);
                }
            }
            result.put("templateNames", templateNames);
        }
        catch(Exception exp){
            logger.log(Level.WARNING,className+" getTemplateData() Exception : ",exp);
        }
        return result;
    }
    public JSONArray getSDPTemplate(String templateName, String startIndex, boolean serviceTemplate,String limit,boolean getTemplateType) throws DCAPIException{
        JSONObject templateSearch = new JSONObject();
        JSONObject listInfo = new JSONObject();
        JSONObject searchFields = new JSONObject();
        JSONArray reqTemplate = new JSONArray();
        String url = "/api/v3/requests/template";
        String method = "GET";
        String templateAdditionPayload = "";
        try{
            // A blank limit defaults to 10 rows and a blank start index to 0.
            if(limit == null || limit.isEmpty()){
                limit = "10";
            }
            if(startIndex==null || startIndex.isEmpty()){
                startIndex = "0";
            }
            // A null name leaves the name filter out, so the search lists templates of any name.
            if(templateName != null){
                searchFields.put("name", templateName);
            }
            if(!getTemplateType){
                searchFields.put("is_service_template", serviceTemplate);
            }
            listInfo.put("start_index", startIndex);
            listInfo.put("sort_field", "name");
            listInfo.put("sort_order", "asc");
            listInfo.put("row_count", limit);
            searchFields.put("is_service_category_required", false);
            listInfo.put("search_fields",searchFields);
            templateSearch.put("list_info",listInfo);
            // If building the JSON fails, the payload stays empty and is still sent below.
            templateAdditionPayload = templateSearch.toString();
        }
        catch(Exception exp){
            logger.log(Level.WARNING,className+" getSDPTemplate() Exception : ",exp);
        }
        // Errors from the request are not caught here, so a DCAPIException from templateConfig
        // reaches the caller.
        reqTemplate = templateConfig(templateAdditionPayload, method,url);
        return reqTemplate;
    }
    public JSONArray templateConfig(String templateAdditionPayload, String method,String url) throws DCAPIException{
        // The reply is parsed only when it starts with {. Any other reply, including null, is
        // treated as an error, with the raw reply as the message.
        String responseFromSDP = HelpDeskFactory.getRequestObject().retreiveTemplateData(templateAdditionPayload, method,url);
        JSONObject response;
        JSONObject statusJson;
        JSONArray messagesArray;
        JSONObject message;
        String errorMessage = "";
        String result1;
        JSONArray templateArray;
        int errorCode = 0;
        try{
            if(responseFromSDP!=null && responseFromSDP.startsWith("{")){
                response = new JSONObject(responseFromSDP);
                statusJson = response.getJSONObject("response_status");
                result1 = statusJson.getString("status");
                // A non-success status reads the first message's text and status_code, then jumps
                // to the mapping in the catch block. If messages is missing, the resulting
                // exception leaves errorMessage empty and errorCode 0, which maps to the internal
                // error.
                if(!(result1.equalsIgnoreCase("success"))){
                    messagesArray = statusJson.optJSONArray("messages");
                    message = messagesArray.optJSONObject(0);
                    errorMessage = message.optString("message");
                    errorCode = message.optInt("status_code");
                    throw new Exception();
                }
                templateArray = new JSONArray();
                // For GET the array is read from request_templates when the URL ends with that
                // word, and from template otherwise; optJSONArray gives null when the key is
                // absent. Other methods return an empty array.
                if(method.equalsIgnoreCase("GET"))
                {
                    if(url.endsWith("request_templates")){
                        templateArray = response.optJSONArray("request_templates");
                    }
                    else{
                        templateArray = response.optJSONArray("template");
                    }
                }
                return templateArray;
            }
            else{
                errorMessage = responseFromSDP;
                throw new Exception();
            }
        }
        catch(Exception e){
            logger.log(Level.INFO,className+" templateConfig() for "+method+" Exception e : ",e);
            // A null message, or one containing SDPNotReached, means the server was not reached.
            // Otherwise the build-incompatible text, the name-exists text or code 4008, then codes
            // 4002, 4001 and 401 are tried in that order, and anything else becomes
            // INTERNAL_ERROR. For example, a failed POST with code 4008 throws
            // SDP_TEMPLATE_NAME_EXIST.
            if(errorMessage!=null && !errorMessage.contains("SDPNotReached")){
                if(errorMessage.contains("build Incomapatible")){
                    throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.BUILD_INCOMPATIBLE, "dc.admin.helpdeskserver.template_build_incompat");//No I18N
                }
                else if(errorMessage.contains("Template name already exists") || errorCode == 4008){
                    throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.SDP_TEMPLATE_NAME_EXIST, "dc.admin.helpdeskserver.templname_exists");//No I18N
                }
                else if(errorCode == 4002){
                    throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.SDP_INVALID_USER, "dc.admin.helpdeskserver.invalid_role");//No I18N
                }
                else if(errorCode == 4001){
                    throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.SDP_INVALID_TEMPLATE_NAME, "The Template Name cannot contain numbers alone.");//No I18N
                }
                else if(errorCode == 401){
                    throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.SDP_KEY_INVALID, "dc.admin.helpdeskserver.invalid_api");//No I18N
                  }
                else{
                    throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Internal Error occurred, please refer logs");//No I18N
                }
            }
            else{
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.CONNECTION_FAILURE, "dc.admin.helpdeskserver.connection_error");//No I18N
            }
        }
    }
    public ArrayList processTemplateData(JSONObject response , int index,JSONArray reqTemplate,ArrayList templateNames){
        // Handles one element per call and recurses on the next, so the recursion depth equals the
        // array length, which callers bound through row_count.
        JSONObject requestTemplate = new JSONObject();
        try{
            // A template is kept only when has_mandatory_fields is false or absent.
            if(response.optBoolean("has_mandatory_fields") == false){
                String templateName = response.optString("name");
                templateNames.add(templateName);
            }
            // At the last index the collected list is returned; otherwise the index advances and
            // the next element is loaded for the recursive call.
            if(index < reqTemplate.length() - 1){
                index ++;
                requestTemplate = reqTemplate.getJSONObject(index);
            }
            else{
                return templateNames;
            }
        }
        catch(Exception exp){
            // After a failure the recursion goes on with whatever element and index were set
            // before it.
            logger.log(Level.WARNING,className+" processTemplateData() Exception : ",exp);
        }
        return processTemplateData(requestTemplate, index, reqTemplate, templateNames);
    }
    /* Returns the id of the "Open" request status from SDP, or an empty string if it is not found */
    public String addRequestStatusIDs(){
        String responseFromSDP = "";
        String url = "/api/v3/statuses";
        String method = "GET";
        JSONObject response;
        JSONObject statusJson;
        JSONArray reqStatuses;
        JSONObject status;
        JSONArray messagesArray;
        JSONObject message;
        String result;
        String id;
        String name;
        try{
            responseFromSDP = HelpDeskFactory.getRequestObject().retreiveTemplateData(null, method, url);
            // A reply that does not start with { returns the empty id. A null reply throws inside
            // the try and is logged.
            if(responseFromSDP.startsWith("{")){
                response = new JSONObject(responseFromSDP);
                // Unlike templateConfig, this reply's response_status is read as an array, and
                // only its first entry is used.
                JSONArray statusJsonArr = response.getJSONArray("response_status");
                statusJson = statusJsonArr.getJSONObject(0);
                result = statusJson.getString("status");
                if(result.equalsIgnoreCase("success")){
                    reqStatuses = response.getJSONArray("statuses");
                    // The scan starts at the second entry. Each status name comes from
                    // internal_name, or from internalname when that is blank, and the id of the
                    // first status named Open (case ignored) is returned.
                    for(int index = 1;index < reqStatuses.length();index++){
                        status = reqStatuses.getJSONObject(index);
                        name = status.optString("internal_name");
                        if(name.equalsIgnoreCase("")){
                            name = status.optString("internalname");
                        }
                        id = status.getString("id");
                        if(name.equalsIgnoreCase("Open")){
                            return id;
                        }
                    }
                }
                else{
                    // On a non-success status the first message is logged and the empty id is
                    // returned, so addTemplate then posts the status by name only.
                    messagesArray = statusJson.optJSONArray("messages");
                    message = messagesArray.optJSONObject(0);
                    logger.log(Level.INFO,className+" addRequestStatusIDs() Exception e : ",message.optString("message"));
                    return "";
                }
            }
        }
        catch(Exception e){
            logger.log(Level.WARNING,className+"addRequestStatusIDs() Retreive Request Status values for Adding Request Exception e : ",e);
        }
        return "";
    }
    public boolean processRequestFailErrorCodes(String responseFromSDP, String typeOfRequest , Properties propRequest ) throws DCAPIException{
        String templateName=null;
        boolean validTemplate = true;
        String result = "";
        JSONObject statusJson = new JSONObject();
        // ADD_ALERT replies are recorded under SDP_INCIDENT, so their flags share the incident
        // keys.
        if(typeOfRequest.equalsIgnoreCase("ADD_ALERT")){
        	typeOfRequest = "SDP_INCIDENT";
        }
        // Chat request replies are never inspected and always count as valid. For any other type,
        // responseFromSDP must not be null.
        if(!(typeOfRequest.equalsIgnoreCase("SDP_CHAT_REQUEST"))){
            // SDPNotReached marks a connection failure, which the last branch handles.
            if(!responseFromSDP.equalsIgnoreCase("SDPNotReached")){
                try{
                        JSONObject response = new JSONObject(responseFromSDP);
                        statusJson = response.getJSONObject("response_status");
                        // If parsing fails, result stays empty and the reply is treated as a
                        // failure with error code 0.
                        result = statusJson.getString("status");
                }
                catch(Exception e){
                        logger.log(Level.WARNING,className+" processRequestFailErrorCodes() Exception : ",e);
                }
                if(!(result.equalsIgnoreCase("success"))){
                    validTemplate = false;
                    int errorCode = 0;
                    String errorMessage="";
                    String feild="";
                    try{
                     JSONArray messagesArray = statusJson.getJSONArray("messages");
                     JSONObject message = messagesArray.getJSONObject(0);
                     errorMessage = message.optString("message");
                     errorCode = message.optInt("status_code");
                     feild = message.optString("field");
                     // The template name used in error mails is the TEMPLATE property when it is
                     // non-empty, and Default Request otherwise.
                     if(propRequest.containsKey("TEMPLATE") && propRequest.getProperty("TEMPLATE")!=null && propRequest.getProperty("TEMPLATE")!="" && !propRequest.getProperty("TEMPLATE").isEmpty()){
                    	 templateName = propRequest.getProperty("TEMPLATE");
                     }
                     else{
            			 templateName="Default Request";//no I18N
                     }
                    }catch(Exception exp){
                        logger.log(Level.WARNING,className+" processRequestFailErrorCodes() Exception : ",exp);
                    }
                    // Code 4012 on a trial throws, so the caller sees the mandated template. On a
                    // normal request it raises type+"_MANDATED" if not already set and records the
                    // REQTEMPLATE_HAS_MANDATORY_FEILDS error.
                    if(errorCode == 4012){
                        if(propRequest.containsKey("TRIAL_REQUEST") && (boolean)propRequest.get("TRIAL_REQUEST")){
                            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.REQTEMPLATE_INACTIVE, "dc.alerts.integration.sdp.request.templmandated",new String[]{templateName});
                        }
                        boolean mandatedErrorStatus = SolutionUtil.getInstance().getIntegrationParams(typeOfRequest+"_MANDATED");
                        if(!mandatedErrorStatus){
                         SolutionUtil.getInstance().setIntegrationMode(true, typeOfRequest+"_MANDATED");
                        }
                         IntegrationErrorUpdater.getInstance().updateErrorMailConfig(DCAPIErrorCodes.REQTEMPLATE_HAS_MANDATORY_FEILDS, typeOfRequest, templateName, null);
                        }
                    else if(errorCode == 4001 && feild.equalsIgnoreCase("template")){
                        // Code 4001 with field template follows the same pattern for the inactive
                        // flag and the REQTEMPLATE_INACTIVE error.
                        if(propRequest.containsKey("TRIAL_REQUEST") && (boolean)propRequest.get("TRIAL_REQUEST")){
                            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.REQTEMPLATE_INACTIVE, "dc.alerts.integration.sdp.request.templinactive",new String[]{templateName});
                        }
                        boolean inactiveErrorStatus = SolutionUtil.getInstance().getIntegrationParams(typeOfRequest+"_INACTIVE");
                        if(!inactiveErrorStatus){
                            SolutionUtil.getInstance().setIntegrationMode(true, typeOfRequest+"_INACTIVE");
                        }
                        IntegrationErrorUpdater.getInstance().updateErrorMailConfig(DCAPIErrorCodes.REQTEMPLATE_INACTIVE, typeOfRequest, templateName, null);
                    }
                    else if(errorCode == 4002){
                        // Code 4002 records the user-role error unless the request type itself is
                        // TRIAL_REQUEST. The TRIAL_REQUEST property is not checked in this branch.
                        logger.log(Level.INFO,className+" processRequestFailErrorCodes() Request Additiion failed due to User is not having permission in sdp ");//NO I18N
            			if(!typeOfRequest.equalsIgnoreCase("TRIAL_REQUEST")){
      					    IntegrationErrorUpdater.getInstance().updateErrorMailConfig(DCAPIErrorCodes.SDP_REQUEST_INVALID_USER, typeOfRequest,"dc.alerts.integration.sdp.request.userrole",null);
                        } 
                    }
		    else if(errorCode == 4001 && feild.equalsIgnoreCase("requester")){
							// Code 4001 on requester and code 4510 are only logged. No flag or
							// error mail is raised, and the result is still invalid.
							logger.log(Level.INFO,className+" processRequestFailErrorCodes() Request Additiion failed due to user is not available in sdp ");//NO I18N
                    }
                    else if(errorCode == 4510){
                        logger.log(Level.INFO,className+" processRequestFailErrorCodes() Request Additiion failed due to BuisnessRule negation in sdp ");//NO I18N
                    }
		    else if(errorCode == 401){
		    	// Code 401 records the invalid-key error under COMMON unless this is a trial, so
		    	// the error is not tied to one request type.
		    	logger.log(Level.INFO,className+" processRequestFailErrorCodes() Request Additiion failed due to Invalid API key ");//NO I18N
		    	if(!(propRequest.containsKey("TRIAL_REQUEST") && (boolean)propRequest.get("TRIAL_REQUEST")))
                    {
                        typeOfRequest = "COMMON";
		    	IntegrationErrorUpdater.getInstance().updateErrorMailConfig(DCAPIErrorCodes.SDP_KEY_INVALID, typeOfRequest, "dc.alerts.integration.sdp.invalidapi",null);
                    }
		    }
                }
                else{
                    // A successful reply clears both template flags for the type and marks its
                    // error as resolved.
                    setSuccessErrorCode(typeOfRequest);
                    IntegrationErrorUpdater.getInstance().updateErrorResolved(typeOfRequest);
                }
            }
            else{
		logger.log(Level.INFO,className+" processRequestFailErrorCodes() Request Additiion failed due to Connection Failiure  ");//NO I18N
                // Connection failures are recorded under COMMON for normal requests; a trial only
                // returns false.
                if(!(propRequest.containsKey("TRIAL_REQUEST") && (boolean)propRequest.get("TRIAL_REQUEST")))
                {
                    typeOfRequest = "COMMON";
            	IntegrationErrorUpdater.getInstance().updateErrorMailConfig(DCAPIErrorCodes.CONNECTION_FAILURE, typeOfRequest, "dc.alerts.integration.sdp.connectionerror",null);
                }
                validTemplate = false;
            }
    		}
        return validTemplate;
    }
    public void setSuccessErrorCode(String typeOfRequest){
        // Each flag is written only while it is true, so a call with no raised flags makes no
        // writes.
        if(typeOfRequest!= null){
            boolean inactiveErrorStatus = SolutionUtil.getInstance().getIntegrationParams(typeOfRequest+"_INACTIVE");
            if(inactiveErrorStatus){
                SolutionUtil.getInstance().setIntegrationMode(false, typeOfRequest+"_INACTIVE");
                logger.log(Level.INFO,className+" setSuccessErrorCode() Template Inactive Resolved Error status Updated for"+typeOfRequest);//No I18N
            }
            boolean mandatedErrorStatus = SolutionUtil.getInstance().getIntegrationParams(typeOfRequest+"_MANDATED");
            if(mandatedErrorStatus){
                SolutionUtil.getInstance().setIntegrationMode(false, typeOfRequest+"_MANDATED");
                logger.log(Level.INFO,className+" setSuccessErrorCode() Template Mandated Resolved Error status Updated for"+typeOfRequest);//No I18N
            }
        }
    }
    
	public HashMap addNotes(JSONObject notesData ){

		Long customerId = 0L;
		Long sessionId = 0L;
		Long requestID = 0L;
		String computerName = "";
		String domainName = "";
		String userName = "";

		HashMap response = null;
		Properties chatProps = new Properties();

		try {
			// Starts from a success reply; later steps overwrite status and message when something
			// fails.
			chatProps.put("status", "Success");
			chatProps.put("message", I18N.getMsg("dc.tools.chat.addas.success",new Object[] { I18N.getMsg("dc.common.NOTE") }));
			chatProps.put("OKValue", I18N.getMsg("dc.common.OK"));

			// A missing key throws; the catch below then makes the method return null instead of a
			// map.
			customerId = notesData.getLong("customerID");
			sessionId = notesData.getLong("sessionID");
			requestID = notesData.getLong("requestID");
			userName = notesData.getString("userName");

			// A null history means no chat is stored for the session, and the Failed message is
			// returned without contacting the help desk.
			String chatHistoryText = DCChatUtil.getInstance().getChatHistoryForSession(String.valueOf(sessionId),customerId, String.valueOf(requestID));
			if (chatHistoryText == null) {
				chatProps.put("status","Failed");
				chatProps.put("message", I18N.getMsg("dc.tools.chat.sdp.addas.chat_history_na",new Object[] { I18N.getMsg("dc.common.NOTE") }));	
			} else {
				// check whether auth key value is configured
				boolean isKeyConfigured = SolutionUtil.getInstance().isAuthuKeyAvailable();
				// Without an authentication key the method returns at once, with a Failed status
				// and a link to the help page on creating one.
				if(!isKeyConfigured) {
					chatProps.put("status","Failed");
					chatProps.put("message",I18N.getMsg("dc.tools.chat.addas.auth_key_notconfig",new Object[]{ProductUrlLoader.getInstance().getValue("dcUrl")+"/help/configuring_desktop_central/generating_an_authentication_key.html#Steps-to-Create-an-Authentication-Key-in-ServiceDesk-Plus-Console"}));
					chatProps.put("OKValue", I18N.getMsg("dc.common.OK"));
					response = new HashMap(chatProps);
					return response;
				}
		

				computerName = notesData.getString("computerName");
				domainName = notesData.getString("domainName");

				// The encoded asset, domain and site values go only into chatProps, which carries
				// them into the status parsing and the access-log entry. The note itself is sent
				// with just the request id and the history.
				String encodedParam = SolutionUtil.getInstance().encodeParameter(computerName);
				chatProps.setProperty("asset", encodedParam);
				encodedParam = SolutionUtil.getInstance().encodeParameter(domainName);
				chatProps.setProperty("DOMAIN_NAME", encodedParam);
				// Looks up the resource for the computer and domain under the given customer, then
				// its remote office name for the site value.
				Long resourceID = SoMUtil.getResourceID(computerName, domainName, new Long(customerId), 1, null);

				String remoteOffcieName = SoMUtil.getInstance().getRemoteOfficeName(resourceID);
				encodedParam = SolutionUtil.getInstance().encodeParameter(remoteOffcieName);
				chatProps.setProperty("site", encodedParam);

				String responseText = SDPAPIIntegrationUtil.getInstance().addNotesToSDp(String.valueOf(requestID), chatHistoryText);
				// getStatusProps reads the reply into chatProps and sets status there, which the
				// check below uses.
				SolutionUtil.getInstance().getStatusProps(responseText,chatProps);
				// A null status is treated as success. On both outcomes the access log records the
				// result through its boolean flag.
				String statusmsg = chatProps.getProperty("status");
				// asset is replaced with user\computer after the call, so the access log shows
				// which user chatted on which machine.
				chatProps.put("asset", userName + "\\" + computerName);
				chatProps.put("feature", "ADD_NOTE");

				// If error status then update failed message in chat window
				if ((statusmsg != null) && (!(statusmsg.equalsIgnoreCase("Success")))) {
					chatProps.put("status", "Failed");
					chatProps.put("message",I18N.getMsg("dc.tools.chat.addas.failed_message",new Object[]{I18N.getMsg("dc.common.NOTE")}));
					SolutionUtil.getInstance().doAccessLogTicketEntries(chatProps,false);
				}else{
					chatProps.put("message", I18N.getMsg("dc.tools.chat.addas.success",new Object[] { I18N.getMsg("dc.common.NOTE") }));
					SolutionUtil.getInstance().doAccessLogTicketEntries(chatProps,true);
				}
			}
			// Reached on both the success path and the missing-history path. An exception skips
			// it, and the method returns null.
			response = new HashMap(chatProps);

		} catch (Exception exp) {
			logger.log(Level.WARNING, "Exception while adding Notes ", exp);
		}
		return response;
	}

	/**
	 * Follows the same flow as addNotes but sends the chat history as a resolution and labels
	 * messages with the resolution text. The same early return and null-on-exception rules apply.
	 */
	public HashMap addResolution(JSONObject resolutionData) {
		
		Long customerId = 0L;
		Long sessionId = 0L;
		Long requestID = 0L;
		String computerName = "";
		String domainName = "";
		String userName = "";

		HashMap response = null;
		Properties chatProps = new Properties();

		try {
			
			chatProps.put("status", "Success");
			chatProps.put("message", I18N.getMsg("dc.tools.chat.addas.success",new Object[] { I18N.getMsg("dc.tools.chat.sdp.addas.resolution") }));
			chatProps.put("OKValue", I18N.getMsg("dc.common.OK"));

			customerId = resolutionData.getLong("customerID");
			sessionId = resolutionData.getLong("sessionID");
			requestID = resolutionData.getLong("requestID");
			userName = resolutionData.getString("userName");

			String chatHistoryText = DCChatUtil.getInstance().getChatHistoryForSession(String.valueOf(sessionId),customerId, String.valueOf(requestID));
			if (chatHistoryText == null) {
				chatProps.put("status","Failed");
				chatProps.put("message", I18N.getMsg("dc.tools.chat.sdp.addas.chat_history_na",new Object[] { I18N.getMsg("dc.tools.chat.sdp.addas.resolution") }));
			} else {

				// check whether auth key value is configured
				boolean isKeyConfigured = SolutionUtil.getInstance().isAuthuKeyAvailable();
				if (!isKeyConfigured) {
					chatProps.put("status","Failed");
					chatProps.put("message",I18N.getMsg("dc.tools.chat.addas.auth_key_notconfig",new Object[] { ProductUrlLoader.getInstance().getValue("dcUrl")+ "/help/configuring_desktop_central/generating_an_authentication_key.html#Steps-to-Create-an-Authentication-Key-in-ServiceDesk-Plus-Console" }));
					chatProps.put("OKValue", I18N.getMsg("dc.common.OK"));
					response = new HashMap(chatProps);
					return response;
				}

				computerName = resolutionData.getString("computerName");
				domainName = resolutionData.getString("domainName");
				String encodedParam = SolutionUtil.getInstance().encodeParameter(computerName);
				chatProps.setProperty("asset", encodedParam);
				encodedParam = SolutionUtil.getInstance().encodeParameter(domainName);
				chatProps.setProperty("DOMAIN_NAME", encodedParam);
				Long resourceID = SoMUtil.getResourceID(computerName, domainName, new Long(customerId), 1, null);

				String remoteOffcieName = SoMUtil.getInstance().getRemoteOfficeName(resourceID);
				encodedParam = SolutionUtil.getInstance().encodeParameter(remoteOffcieName);
				chatProps.setProperty("site", encodedParam);

				// Only the request id and the chat history are sent; the other chatProps entries
				// feed the status parsing and the access log.
				String responseText = SDPAPIIntegrationUtil.getInstance().addResolutionToSDp(String.valueOf(requestID), chatHistoryText);
				SolutionUtil.getInstance().getStatusProps(responseText,chatProps);
				String statusmsg = chatProps.getProperty("status");
				chatProps.put("asset", userName + "\\" + computerName);
				chatProps.put("feature", "ADD_RESOLUTION");

				// If error status then update failed message in chat window
				if ((statusmsg != null) && (!(statusmsg.equalsIgnoreCase("Success")))) {
					chatProps.put("status", "Failed");
					chatProps.put("message",I18N.getMsg("dc.tools.chat.addas.failed_message",new Object[] { I18N.getMsg("dc.tools.chat.sdp.addas.resolution") }));
					SolutionUtil.getInstance().doAccessLogTicketEntries(chatProps,false);
				}else{					
					chatProps.put("message", I18N.getMsg("dc.tools.chat.addas.success",new Object[] { I18N.getMsg("dc.tools.chat.sdp.addas.resolution") }));
					SolutionUtil.getInstance().doAccessLogTicketEntries(chatProps,true);
				}
			}

			response = new HashMap(chatProps);

		} catch (Exception exp) {
			logger.log(Level.WARNING, "Exception while adding Resolution", exp);
	     }
		return response;
	}

	/**
	 * Creates a new help desk request from a chat session, with the chat history as its
	 * description. Unlike notes and resolution, it needs no request id, and it returns null when
	 * any step throws.
	 */
	public HashMap addRequest(JSONObject requestData, String loggedInUser) {

		Long customerId = 0L;
		Long sessionId=0L;
		String userName = "";
		String computerName = "";
		String domainName ="";

		HashMap response = null;
		Properties chatProps = new Properties();

		try {
			SDPODIntegrationUtil sdpODIntegrationUtil = SDPODIntegrationUtil.getInstance();
			
			chatProps.put("status", "Success");
			chatProps.put("message", I18N.getMsg("dc.tools.chat.addas.success",new Object[] { I18N.getMsg("dc.tools.chat.sdp.addas.request") }));
			chatProps.put("OKValue", I18N.getMsg("dc.common.OK"));

			customerId = requestData.getLong("customerID");
			sessionId = requestData.getLong("sessionID");
			userName = requestData.getString("userName");
			computerName = requestData.getString("computerName");
			domainName = requestData.getString("domainName");
			// A null request id asks for the whole session history.
			String chatHistoryText = DCChatUtil.getInstance().getChatHistoryForSession(String.valueOf(sessionId),customerId,null);
			if (chatHistoryText == null) {
				chatProps.put("status","Failed");
				chatProps.put("message", I18N.getMsg("dc.tools.chat.sdp.addas.chat_history_na",new Object[] { I18N.getMsg("dc.tools.chat.sdp.addas.request") }));
			} else {

				// check whether auth key value is configured
				boolean isKeyConfigured = SolutionUtil.getInstance().isAuthuKeyAvailable();
				if (!isKeyConfigured)
				{
					chatProps.put("status","Failed");
					chatProps.put("message",I18N.getMsg("dc.tools.chat.addas.auth_key_notconfig",new Object[] { ProductUrlLoader.getInstance().getValue("dcUrl")+"/help/configuring_desktop_central/generating_an_authentication_key.html#Steps-to-Create-an-Authentication-Key-in-ServiceDesk-Plus-Console" }));
					chatProps.put("OKValue", I18N.getMsg("dc.common.OK"));
					response = new HashMap(chatProps);
					return response;
				}
				Properties propRequest = new Properties();
				// The chat user is mapped to the help desk user's full name for the requester. The
				// logged-in technician is mapped to the help desk user name for the subject.
				String loginFullName = SDPAPIIntegrationUtil.getInstance().getUserNameForLoginName(userName, domainName);
				propRequest.setProperty("requester", loginFullName);

				String loginUserDomainName =  ApiFactoryProvider.getAuthUtilAccessAPI().getDomainName();
				loggedInUser = SDPAPIIntegrationUtil.getInstance().getSDPMappedUserName(loggedInUser, loginUserDomainName);

				propRequest.setProperty("subject", I18N.getMsg("dc.tools.chat.addas.request.subject",new Object[] { loggedInUser, userName }));
				propRequest.setProperty("DESCRIPTION", chatHistoryText.toString());
				propRequest.setProperty("asset", computerName);
				propRequest.setProperty("DOMAIN_NAME", domainName);
				Long resourceID = SoMUtil.getResourceID(computerName, domainName, new Long(customerId), 1, null);
				
				String remoteOffcieName = SoMUtil.getInstance().getRemoteOfficeName(resourceID);
				propRequest.setProperty("site", remoteOffcieName);
				
				String customerName = CustomerInfoUtil.getInstance().getCustomerName(customerId);
				// The customer name is sent as the account.
				propRequest.setProperty("account", customerName);
				String responsefromSdp = new String();

				boolean bServiceDeskEnabled = SolutionUtil.getInstance().isIntegrationMode();
				boolean bserviceDeskODEnabled = SolutionUtil.getInstance().isSDPODIntegrationMode();
				// The request type depends on the stored build number: 11200 sends
				// SDP_CHAT_REQUEST, a stored 11000 leaves the type empty, and no stored build
				// sends ADD_CHAT_REQUEST. A non-numeric value throws, and the method returns null.
				if (bServiceDeskEnabled) {
					String typeOfRequest ="";
					String buildNum = SolutionUtil.getInstance().getIntegrationParamsValue("SDP_BUILD_NUMBER");
					if(buildNum != null)
					{
						Long buildno =Long.parseLong(buildNum);
						if(buildno > 11111L )
						{
							typeOfRequest = "SDP_CHAT_REQUEST";
							
						}
					}
					else{
							
							typeOfRequest = "ADD_CHAT_REQUEST";
					}
					responsefromSdp = HelpDeskFactory.getRequestObject().addRequest(propRequest, typeOfRequest,true,false);
				}
				// If both modes are on, the on-demand reply replaces the SDP reply. With neither
				// on, the reply stays empty and the chat gets the Failed message.
				if (bserviceDeskODEnabled) {
					responsefromSdp = HelpDeskFactory.getSDPODRequestObject().addRequest(propRequest, "ADD_CHAT_REQUEST",true,false);
				}

				// These properties are set before status parsing, so
				// retrieveStatusFromJSONResponse sees the operation details.
				propRequest.setProperty("OPERATION_NAME","ADD_CHAT_REQUEST");
				propRequest.setProperty("TYPE_OF_OPERATION", "ADD_REQUEST");//No I18N
				propRequest.setProperty("IS_NOT_TRAIL" ,"true");//No I18N
				propRequest.setProperty("IS_WORKLOG_ENABLED","false");//No I18N

				String sdpStatus ="";
				if(bserviceDeskODEnabled){
					sdpStatus =	sdpODIntegrationUtil.retrieveStatusFromJSONResponse(responsefromSdp,propRequest);
				}
				else if(bServiceDeskEnabled){
					// An SDP reply with response_status is read directly; any other reply goes
					// through the on-demand parser.
					if(responsefromSdp.contains("response_status")){
					JSONObject responseJSON = new JSONObject(responsefromSdp);
					JSONObject statusJSON = responseJSON.getJSONObject("response_status");
					sdpStatus = statusJSON.getString("status");
					}
					else{
						sdpStatus =	sdpODIntegrationUtil.retrieveStatusFromJSONResponse(responsefromSdp,propRequest);
					}
				}
				// A null status keeps the success message.
				if ((sdpStatus != null) && (!(sdpStatus.equalsIgnoreCase("Success")))) {
					chatProps.put("status", "Failed");
					chatProps.put("message",I18N.getMsg("dc.tools.chat.addas.failed_message",new Object[] { I18N.getMsg("dc.tools.chat.sdp.addas.request") }));
				}

		}
			response = new HashMap(chatProps);

	} catch (Exception exp) {
		logger.log(Level.WARNING, "Exception while adding Request ", exp);
	}
	  return response;
	}

    /**
     * Applies the actions selected in postData to one ticket (work log, resolution, notes, and a
     * status change or close), then reduces the last reply to one status word.
     */
    public HashMap additionToSDPRequest(JSONObject postData){
    	
    	boolean workLog =false;
    	boolean resolution = false;
    	boolean notes = false;
    	String desc = null;
    	String desc1 = null;
    	String desc2 = null;
    	Long ticketID = 0L;
		Long resourceID = 0L;
		String computerName = "";
		String domainName = "";
		String requestStatus = "";
		String sdpStatus="";
		HashMap status = new HashMap();
		String userName = null;
		String domaiName = null;
		
   	    try{
   	    	 // Values are read in order. If a required key such as resourceID is missing, ticketID
   	    	 // is already set but requestStatus stays empty.
   	    	 workLog = postData.optBoolean("workLog",false) ;
   	    	 resolution = postData.optBoolean("resolution",false); 
   	    	 notes = postData.optBoolean("notes",false) ;
		     desc1 =  postData.optString("resolutionDesc");
		     desc2 =  postData.optString("notesDesc");
		     ticketID = postData.optLong("ticketID",0L);
		     resourceID = postData.getLong("resourceID");
		     computerName = postData.getString("displayName") ;
		     domainName = postData.getString("domainName");
		     requestStatus = postData.optString("requestStatus");
   	    }
   	    
   	    catch(Exception e){
   	    	logger.log(Level.INFO," additiontoSDPrequest() Exception while retreiving data : ",e);
   	    }
   	    // A missing or non-positive ticketID returns invalidID without any remote call.
   	    if(ticketID !=null && ticketID > 0 )
   	    {
   	    	try {
   	    		userName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();

			    domaiName = ApiFactoryProvider.getAuthUtilAccessAPI().getDomainName();
			
			    try{
		    		// The technician is the login name mapped to a help desk user. It is replaced
		    		// by the username from the help desk user info when that is non-blank and
		    		// different. When the info has no username, the technician name from the help
		    		// desk is used instead.
		    		userName = SDPAPIIntegrationUtil.getInstance().getSDPMappedUserName(userName, domaiName);
		    		Map responseMap = SDPAPIIntegrationUtil.getInstance().getLoggedOnUserInfoMapFromSDP(userName, domaiName);
		    		String userNameValue = (String)responseMap.get("username");
		    		if(userNameValue != null && userNameValue.trim().length()!=0 && !userNameValue.equalsIgnoreCase(userName)){
		    			userName = userNameValue;
		    		}
		    		if(userNameValue==null){
		    			userName = SdpFactoryProvider.getSdpRequestObj().getTechnicianNamefromSDP();
		    		}
			        logger.log(Level.INFO," additionToSDPRequest() UserName  : {0} and LoginName : {1} ", new Object[]{userName, domaiName});
			    }
			    catch(Exception e){
			    	logger.log(Level.INFO," additionToSDPRequest() Exception e : ",e);
			    }
			
			} 
   	    	catch (Exception e) {
   	    		// If the login lookup fails, userName stays null and the actions still run.
   	    		logger.log(Level.WARNING,"Exception while getting login name and domain name..", e);
			}
			
   		  HelpDeskRequestInterface helpDeskRequestInterface = HelpDeskFactory.getRequestObject();
   	    // Each action below assigns sdpStatus, so only the reply from the last action that ran is
   	    // evaluated at the end.
   	    if(workLog)
   	    {
	   	    try{
	   	    	desc = postData.optString("workLogDesc");
		   	    Long connectionId = postData.getLong("connectionID");
		   	HashMap resPropMap = SoMUtil.getInstance().getResourceHashMap(resourceID);
				Properties propRequest = new Properties();
				resPropMap.put("domainName",domainName);
				resPropMap.put("computerName",computerName);
				resPropMap.put("resourceID", resourceID);
				// Finds the remote-control history row for the connectionID to get the session's
				// start and end times.
				SelectQuery selectQueryRCTable = new SelectQueryImpl(Table.getTable("RCHistoryViewer"));
				selectQueryRCTable.addSelectColumn(Column.getColumn("RCHistoryViewer","HISTORY_ID"));
				selectQueryRCTable.addSelectColumn(Column.getColumn("RCHistoryViewer","START_TIME"));	
				selectQueryRCTable.addSelectColumn(Column.getColumn("RCHistoryViewer","END_TIME"));
				Join joinRHR = new Join("RCHistoryViewer","RCHistoryResource",new String[] {"HISTORY_ID"},new String[] {"HISTORY_ID"},2);
				selectQueryRCTable.addJoin(joinRHR);
				selectQueryRCTable.setCriteria(new Criteria(Column.getColumn("RCHistoryResource","CONNECTION_ID"), connectionId, 0));
				DataObject resultDO =  SyMUtil.getPersistence().get(selectQueryRCTable);
				Row row = null;
				if(!resultDO.isEmpty()){
					row = resultDO.getRow("RCHistoryViewer");
					long startTime = (Long)row.get("START_TIME");
					long endtime = (Long)row.get("END_TIME");	  
					Long sdpBuild = SdpFactoryProvider.getSdpRequestObj().getSDPBuildNumber();
					Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
					// On an older build, a 5,400,000 ms session gives 90 minutes, which is sent as
					// 1 hour 30 minutes. Newer builds get the raw start and end times instead.
					// Without a history row, neither is sent.
					if((sdpBuild != null && sdpBuild < 11112L && !isMSP) ||  isMSP && (sdpBuild != null && sdpBuild < SdpRequestConstants.SDP_MSP_V3_COMPATIBLE_BUILD)){
						Long timeDiff = endtime - startTime;
						int minutes = Long.valueOf(timeDiff/(60*1000)).intValue();
						int hours = minutes/60;	
						minutes = minutes % 60;	
						propRequest.setProperty("workMinutes",Integer.toString(minutes));//No I18N
						propRequest.setProperty("workHours",Integer.toString(hours));
					}
					else{
						propRequest.setProperty("startTime",String.valueOf(startTime));//No I18N
						propRequest.setProperty("endTime",String.valueOf(endtime));//No I18N
					}    
				}
				propRequest.setProperty("technician",userName); 
				propRequest.setProperty("DESCRIPTION",desc);
				sdpStatus = helpDeskRequestInterface.addWorklog(propRequest, resPropMap, String.valueOf(ticketID));
   	    }
	   	    catch(Exception e){
				logger.log(Level.WARNING,"Exception while adding Work log", e);
			}
   	    }
   	    if(resolution)
	    	{
	    	    Properties propRequest =  new Properties();
	    	    // Resolution and notes encode the technician name, while the work log sends it as
	    	    // read.
	    	    propRequest.setProperty("technician",SolutionUtil.getInstance().encodeParameter(userName));
				propRequest.setProperty("resolutiontext",desc1);//No I18N
				sdpStatus = helpDeskRequestInterface.addResolution(propRequest, String.valueOf(ticketID));
	    	}
	    if(notes)
	    {
	    	Properties propRequest = new Properties();
	        propRequest.setProperty("technician",SolutionUtil.getInstance().encodeParameter(userName));
	        propRequest.setProperty("isPublic","true");//No I18N
	        Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
			// The MSP form uses the key notestext and the other form uses notesText.
			if(isMSP)
			{
		       propRequest.setProperty("notestext",desc2);//No I18N
			}
			else
			{
			   propRequest.setProperty("notesText",desc2);//No I18N
		    }
			sdpStatus = helpDeskRequestInterface.addNotes(propRequest, String.valueOf(ticketID));
	    }
	  
				// requestStatus 0 closes the ticket with a fixed comment; on MSP servers the
				// resource id is passed as well.
				if(requestStatus.equalsIgnoreCase("0")){
					String comment = "Received approval status - Ticket Closed automatically.";
					Properties propRequest = new Properties();
					propRequest.setProperty("closeComment",comment);
					Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
					if(isMSP){
						propRequest.setProperty("ResourceID" , String.valueOf(resourceID));
					}
					sdpStatus = helpDeskRequestInterface.closeRequest(propRequest, String.valueOf(ticketID));
				}
				else
				{
					Properties propRequest = new Properties();
					try{
						HashMap resPropMap = SoMUtil.getInstance().getResourceHashMap(resourceID);
						resPropMap.put("domainName",domainName);
						resPropMap.put("computerName",computerName);
						resPropMap.put("resourceID", resourceID);
						// Values 1, 2 and 3 set on hold, open and Resolved. Any other value except
						// 5, including an empty one, still calls editRequest, but with no status
						// property.
						if(requestStatus.equalsIgnoreCase("1")){
							propRequest.setProperty("status" , "on hold");
						}
						else if(requestStatus.equalsIgnoreCase("2"))
						{
							propRequest.setProperty("status" , "open");
						}
						else if(requestStatus.equalsIgnoreCase("3")){
							propRequest.setProperty("status" , "Resolved");
						}
						if(!(requestStatus.equalsIgnoreCase("0") || requestStatus.equalsIgnoreCase("5"))){
						     sdpStatus = helpDeskRequestInterface.editRequest(propRequest,resPropMap,String.valueOf(ticketID));
						}
					}
					catch(Exception e ){
						 // Failures here are printed, and the method goes on to evaluate whatever
						 // sdpStatus holds.
						 e.printStackTrace();
					}
				}
			try{
				if(sdpStatus!= null && sdpStatus!="")
				{ 
					String message = "";
					String statusmsg = "";
					// Replies starting with < are parsed as XML into message and status, and
					// replies containing operation are read from operation.result. Any other reply
					// is kept as the message with an empty status, which counts as failure.
					if (sdpStatus.startsWith("<")) 
					{
						Properties prop = new Properties();
						SolutionUtil.getInstance().getStatusProps(sdpStatus,prop);
						message = prop.getProperty("message");
						statusmsg = prop.getProperty("status");
					}
					else if(sdpStatus.contains("operation")){
					  JSONObject responseJSON = new JSONObject(sdpStatus);
					  JSONObject operationResponse = responseJSON.getJSONObject("operation");
					  JSONObject resultofResponse = operationResponse.getJSONObject("result");
					  message = (String) resultofResponse.get("message");
					  statusmsg = (String) resultofResponse.get("status");
					}
					else
					{
						message = sdpStatus;
					}
					// On success each action that ran is counted in the tracking parameters. The
					// status counter rises whenever requestStatus is not 0, including when it is
					// empty.
					if(statusmsg.equalsIgnoreCase("success")){
						sdpStatus = "success";
						if(notes)
							METrackParamManager.incrementMETrackParams("SdpNotesCount");
						if(resolution)
							METrackParamManager.incrementMETrackParams("SdpResolutionCount");
						if(workLog)
							METrackParamManager.incrementMETrackParams("SdpWorklogCount");
						if(!requestStatus.equalsIgnoreCase("0"))
							METrackParamManager.incrementMETrackParams("SdpStatusCount");
					}

					else{
						// Known invalid-request messages and codes give invalidID, and key-failure
						// ones give Apikeyinvalid. Any other failure keeps the raw reply as the
						// status.
						if(message.equalsIgnoreCase("Invalid requestID in given URL") || message.equalsIgnoreCase("Invalid requestid") || message.equalsIgnoreCase("4007") || message.equalsIgnoreCase("4001") || message.equalsIgnoreCase("4002")){
							sdpStatus = "invalidID";
							
					 }
		            else if(message.equalsIgnoreCase("API key received is not associated to any technician. Authentication failed.") || message.equalsIgnoreCase("401")){
						sdpStatus = "Apikeyinvalid";
					}
				}
			}
			else if(sdpStatus == null){
				// A null reply gives connerror. When no action produced a reply, sdpStatus still
				// holds its initial empty value and maps to othererror.
				sdpStatus = "connerror";
			}
			else if(sdpStatus != null){
				sdpStatus = "othererror";
			}
			status.put("status",sdpStatus);
			return status;
		  }
		catch(Exception e){
			try{
				// A failure while parsing the reply reports the string null as the status.
				status.put("status","null");
				return status;
			}
			catch(Exception e1){
				e1.printStackTrace();
			}
		}
  }
  else{
	  HashMap result = new HashMap();
	  result.put("status","invalidID");
	  return result;
  }
  return status;
}
    
    public String deleteUserMappingTable(){
    	// Removes every row of DCSDPUserMapping. success is preset and replaced only when the
    	// delete throws.
    	String status = "success";
    	try{
    		logger.log(Level.INFO,"Going to delete DCsdpusermapping table");
    		SyMUtil.getPersistence().delete(new DeleteQueryImpl("DCSDPUserMapping"));
    	}catch(Exception e){
    		status="failure";
    		logger.log(Level.WARNING,"Exception while deleting Dcsdpusermapping data",e);
    	}
    	return status;
    }
    
    public String disableHelpdeskIntegration(String appName,String consentDetails, Long customerIdForConsent ,Long loginID)  {
        String status = "success";
        try{
            boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
            // Consent is saved only when details are given. If saving returns anything but
            // success, the method returns failure before any integration setting is changed.
            if(consentDetails != null && !consentDetails.isEmpty()){
                        try{
                            Long userID = DMUserHandler.getUserID(loginID);
                            String userName = SYMClientUtil.getUserNameforUserID(userID);
				    if(isMSP)
							{
							// On MSP servers the consent is saved without a customer id.
							customerIdForConsent = null;
							}
				 String errorMessage = PrivacySettingsUtil.saveConsentDetails(consentDetails,userName,userID,customerIdForConsent);
					if(!errorMessage.equals("success"))
					{
					logger.log(Level.SEVERE,"Error on saving consent while updating serviceDesk server settings");
					return "failure";
					}
					// After the consent is saved, the keystore file is removed if present. Errors
					// in this block are logged and the disable goes on.
					File file = new File(SdpRequestConstants.SDP_KEYSTORE_PATH);
					if (file.exists()) {
							ApiFactoryProvider.getFileAccessAPI().deleteFile(SdpRequestConstants.SDP_KEYSTORE_PATH);
					}
                        }
						catch(Exception e){
						logger.log(Level.SEVERE,"Error on saving consent while updating serviceDesk server settings");
						}
                    }
					    // resetting the agent integration settings
                        if(SolutionUtil.getInstance().isPointProductIntegration()) {
                            // The following steps run for every app name: the agent settings are
                            // reset under point-product integration, and the integrated build
                            // number, the integration roles and the iframe login parameter are
                            // removed.
                            SolutionUtil.getInstance().setAgentIntegrationSettings(false);
                        }
                        SolutionUtil.getInstance().deleteIntegrationParameter("INTEGRATED_SDP_BUILD_NUMBER");

                        RoleHandlerImpl.getInstance().deleteRolesFromAAAAuthorizedTable(new String[]{"Integ_RMC","Integ_Full","Integ_Asset"});
                        com.me.devicemanagement.framework.server.util.SyMUtil.deleteUserParameter("SDP_IFRAME_LOGIN");
                        if(appName!=null && appName.equalsIgnoreCase("HelpDesk"))
            {
                            // With no HelpDesk settings the server counts as enabled, so the
                            // cleanup still runs.
                            boolean isSdpEnabled = true;
                            Properties sdpProps = SolutionUtil.getInstance().getServerSettings("HelpDesk");
                            if(sdpProps!=null)
                    {
                                isSdpEnabled = (boolean)sdpProps.get("IS_ENABLED");
                    }
                            if(isSdpEnabled)
                    {
                                // Disables the HelpDesk server entry, resets the license and
                                // enabled parameters, drops the template parameters for all three
                                // features and clears the SSP template.
                                Properties disablesdpProps = new Properties();
                                disablesdpProps.put("sdpEnabled", "false");
                                SolutionUtil.getInstance().addOrUpdateServerSettings("HelpDesk",disablesdpProps);
                                SolutionUtil.getInstance().updateIntegrationParameter("SDP_LICENSE", "none");
                                SolutionUtil.getInstance().updateIntegrationParameter("SDP_LICENSE_STANDARD", "false");
                                SolutionUtil.getInstance().updateIntegrationParameter("SDP_INTEGRATION_ENABLED","false");
                                
                                deleteTemplateRows("SDP_INCIDENT");
                                deleteTemplateRows("SDP_REQUEST");
                                deleteTemplateRows("SDP_SSP");
                                
                                getInstance().addSSPTemplateToSSP("");
                                
                                // The mail address is removed only while mail notification is on,
                                // and every IntegrationErrorNotifier row is deleted.
                                boolean mailEnabled = SolutionUtil.getInstance().getIntegrationParams("MAIL_ENABLED");
                                if(mailEnabled)
                    {
                                    SolutionUtil.getInstance().deleteIntegrationParameter("MAIL_ADDRESS");
                    }
                                DataAccess.delete("IntegrationErrorNotifier", (Criteria) null);
                                logger.log(Level.INFO,"################## Disabling the SDP Server ##################");
                                sdpodlogger.log(Level.INFO,"################## Disabling the SDP Server ##################");
                                
                                // MSP servers also remove the SDP customer and remote-office
                                // mappings, CustomerInfo rows with SCOPE 2, HelpDesk login rows
                                // and the MSP_BUNDLED parameter. The two row deletes in their own
                                // try blocks log failures and continue.
                                if (isMSP) {
                                Long integratedProductId = IntegrationDBUtil.getIntegrationIdOfIntegrationName("SDP");
                                Criteria criteria = IntegrationDBUtil.getCriteriaForProductCustomerMapping(null, null, integratedProductId, null, null);
                                SyMUtil.getPersistence().delete(criteria);
                                
                                criteria = IntegrationDBUtil.getCriteriaForProductROMapping(null, null, integratedProductId, null, null);
                                SyMUtil.getPersistence().delete(criteria);
                                try {
				    criteria = new Criteria(new Column("CustomerInfo", "SCOPE"), Integer.valueOf(2),
						0);
				    SyMUtil.getPersistence().delete(criteria);
				} catch (Exception e) {
				    logger.log(Level.WARNING, " Exception while removing sdpScopedCustomer entry in CUSTOMERINFO table ", e);
				}
				try {
				    criteria = new Criteria(new Column("DCAaaLogin", "APPNAME"),
						"HelpDesk", 0);
				    SyMUtil.getPersistence().delete(criteria);
				} catch (Exception e) {
				    logger.log(Level.WARNING, " Exception while removing DCAAALogin entry ", e);
				}
                                SolutionUtil.getInstance().deleteIntegrationParameter("MSP_BUNDLED");
                            }
                        }
                    }
                        else if(appName.equalsIgnoreCase("HelpDeskOD"))
            {
                            // An on-demand entry without IS_ENABLED counts as enabled. Disabling
                            // it also stops its two schedulers.
                            boolean isSdpODEnabled = true;
                            Properties sdpodProps = SolutionUtil.getInstance().getServerSettings("HelpDeskOD");
                            if(sdpodProps!=null && sdpodProps.get("IS_ENABLED")!=null)
                {
                                isSdpODEnabled = (boolean)sdpodProps.get("IS_ENABLED");
                }
                            if(isSdpODEnabled)
                {    
                                Properties disablesdpodProps = new Properties();
                                disablesdpodProps.put("sdpEnabled", "false");
                                SolutionUtil.getInstance().addOrUpdateServerSettings("HelpDeskOD",disablesdpodProps);
                                //disable scheduler
                                ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.DISABLE, "SDPODSoftwareTypeChangeScheduler");
                                ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.DISABLE, "SDPODZipProcessingScheduler");

                                sdpodlogger.log(Level.INFO,"################## Disabling the SDP On-Demand Server ##################");
                    }
                    }
                    else if(appName.equalsIgnoreCase("AssetExplorer"))
                {
                                Properties assetExporerProps = SolutionUtil.getInstance().getServerSettings("AssetExplorer");
                    // AssetExplorer follows the same default-to-enabled rule, and only its server
                    // entry is disabled.
                    boolean isAEEnabled = true;
                                if(assetExporerProps!=null)
                    {
                        isAEEnabled = (boolean)assetExporerProps.get("IS_ENABLED");
                    }
                            if(isAEEnabled)
                    {
                                Properties disablesdpodProps = new Properties();
                                disablesdpodProps.put("sdpEnabled", "false");
                                SolutionUtil.getInstance().addOrUpdateServerSettings("AssetExplorer",disablesdpodProps);
                                sdpodlogger.log(Level.INFO,"################## Disabling the AE server ##################");
                    }
            }
            // For HelpDesk and AssetExplorer, the certificate type is dropped and every computer
            // with MANAGED_STATUS 65 is handed to the agent handling task, as in
            // generateWMIClassesUtil.
            if(appName.equalsIgnoreCase("AssetExplorer") || appName.equalsIgnoreCase("HelpDesk"))
                    {
                        Properties props = new Properties();
                        ArrayList resourceList = new ArrayList();
                        SolutionUtil.getInstance().deleteIntegrationParameter("SDPCertificateType");
                        Criteria sdpManagedCrit =  new Criteria(Column.getColumn("ManagedComputer","MANAGED_STATUS"), new Integer(65), 0); 
                        DataObject  SDPManagedCompDO = SyMUtil.getPersistence().get("ManagedComputer", sdpManagedCrit);
                        if (!SDPManagedCompDO.isEmpty()) {
                            Iterator mcRows = SDPManagedCompDO.getRows("ManagedComputer");
                            while (mcRows.hasNext())
                {	
                                Row mcRow = (Row) mcRows.next();
                                resourceList.add(Long.valueOf(String.valueOf(mcRow.get("RESOURCE_ID")))); 	

                    }
      			}
      			props.put("RESOURCES", resourceList);
      			SoMSDPAgentHandlingTask.class.newInstance().executeTask(props);
                    }
            
            // From here every app name resets the remove-link flag and turns off all ten feature
            // modes through generateWMIClassesUtil, which also rebuilds the WMI classes XML.
            Boolean removeSDPLinkSDPOD = false;
            SolutionUtil.getInstance().setRemoveSDPLink(removeSDPLinkSDPOD);
			logger.log(Level.INFO,"Remove SDP link value has been set Successfully (For Disabling DC-SDP & DC-SDPOD Server Integration). Current status - "+ removeSDPLinkSDPOD);//No I18N
            sdpodlogger.log(Level.INFO,"Remove SDP link value has been set Successfully (For Disabling DC-SDP & DC-SDPOD Server Integration). Current status - "+ removeSDPLinkSDPOD);//No I18N
                    Properties props = new Properties();
                    props.put("mdmInvEnabled",false);
					props.put("invEnabled",false);
					props.put("htrEnabled",false);
					props.put("invHtrEnabled",false);
					props.put("swEnabled",false);
					props.put("rdsEnabled",false);
					props.put("mdmAssetDelEnabled",false);
					props.put("assetDelEnabled",false);
					props.put("prohibitSWEnabled",false);
					props.put("templateEnabled",false);
                    generateWMIClassesUtil(props);
					InvDBUtil.updateDiffSettings("1","0");
					// Agent settings are rebuilt for every customer, so the agent tray reflects
					// the disabled integration.
					updateSDPDetailsInAgentTray();
                    // The user mapping scheduler is stopped unless the user-mapping parameter read
                    // here is true (case ignored).
                    String userMappingEnabled = SolutionUtil.getInstance().getIntegrationParamsValue("SERVICENOW_USERMAPPING");
            		if(userMappingEnabled == null || !userMappingEnabled.equalsIgnoreCase("true")){
            			ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.DISABLE, "UserMappingScheduler");
            		}
        }
        catch(Exception e)
        {
        	// Any exception makes the result failure, but steps completed before it stay applied.
        	status = "failure";
            logger.log(Level.INFO,"Exception while disabling product integration ",e);//No I18N
        }
        return status;
    }
    
    
    public Hashtable checkSDPserverStatus() {
        String keyStatus = "";
		String serverStatus="not running";
        Hashtable serverStatusMap = new Hashtable();
        try {
            // A null settings object throws and is reported as not running.
            Properties props = SolutionUtil.getInstance().getServerSettings("HelpDesk");
            String sdpAuthKey = "";
            if(props.getProperty("AUTHENDICATION_KEY")!=null)
            {
                sdpAuthKey = props.getProperty("AUTHENDICATION_KEY");
                // The stored key is decoded with Encoder.convertFromBase before validation.
                sdpAuthKey = Encoder.convertFromBase(sdpAuthKey);
            }
            // Without SERVER and PORT the status stays not running and no keyStatus is added. A
            // non-numeric port throws and also reads as not running.
            if(props.getProperty("SERVER")!=null && props.getProperty("PORT")!=null)
            {
           	   String baseURL = "";
          	   String serverAddress = props.getProperty("SERVER");
    		   int portNumber = Integer.valueOf(props.getProperty("PORT"));	
		   		// The restart message is computed before the running check, so it is ready when
		   		// the server is down.
		   		String restartMeassage = getrestartmessage(serverAddress,portNumber);
		   		boolean isSDPServerRunning = NotificationTaskUtil.isSDPServerRunning();
	   			if(isSDPServerRunning) {
	   				serverStatus="running";
	   				if (props.getProperty("AUTHENDICATION_KEY") != null) {
		   				// validateKey is given an empty base URL, and keyStatus is added only when
		   				// non-empty.
		   				keyStatus = SolutionUtil.getInstance().validateKey(baseURL, sdpAuthKey);
		   				if (keyStatus != null && !keyStatus.equals("")) {
		   					serverStatusMap.put("keyStatus", keyStatus);	   					
		   				}
	   				}
		   		}
		   		else if(restartMeassage.equalsIgnoreCase("pending")){
		   			// A down server reports pending or saveandrestart according to
		   			// getrestartmessage, and not running otherwise.
		   			serverStatus="pending";
		   		}
		   		else if(restartMeassage.equalsIgnoreCase("saveandrestart")){
		   			serverStatus="saveandrestart";
		   		}
		   		else{
   					serverStatus="not running";
			   	}
            }
        } catch (Exception e) {
            serverStatus="not running";
        }
        serverStatusMap.put("serverStatus", serverStatus);
        return serverStatusMap;
    }

      public Hashtable checkSDPODserverStatus() {
        String keyStatus = "";
		String serverStatus="not running";
        Hashtable status = new Hashtable();
        try {
            SDPODIntegrationUtil sdpODIntegrationUtil = SDPODIntegrationUtil.getInstance();
            String baseURL = "";
            String urlParams="";
			// Tokens are generated first only when an OAuth client id is stored and no access
			// token expiry is recorded. invalid_client or invalid_code returns at once with
			// keyStatus false.
			String clientId = SolutionUtil.getInstance().getIntegrationParamsValue("SDPODOAUTH_CLIENTID");
			if(clientId != null)
			{
				  String expirtTime=SolutionUtil.getInstance().getIntegrationParamsValue("SDPODAUTH_ACCESSTOKEN_EXPIRYTIME");
				  if(expirtTime == null || expirtTime.equalsIgnoreCase(""))
				  {
					String error_message = SdpodRequestImpl.class.newInstance().generateOAuthTokensfromSDP();
					if(error_message!= null && !error_message.isEmpty() && error_message.equalsIgnoreCase("invalid_client"))
					{
						serverStatus = "invalid_client";
						keyStatus="false";
						status.put("keyStatus", keyStatus); 
						status.put("serverStatus", serverStatus);
						return status;
					}	
					else if(error_message!= null && !error_message.isEmpty() && error_message.equalsIgnoreCase("invalid_code"))
					{
						serverStatus = "invalid_code";
						keyStatus="false";
						status.put("keyStatus", keyStatus);
						status.put("serverStatus", serverStatus);
						return status;
					}
				  }
			}
		baseURL = sdpODIntegrationUtil.getServiceDeskODBaseURL();
		urlParams = sdpODIntegrationUtil.getServiceDeskODURLParams("GET_REQUEST");
		String errorMessage = "";
		errorMessage = sdpODIntegrationUtil.validateSDPODServerSettings(baseURL);
		// Any message containing Server Unreachable means not running; every other message,
		// including an empty one, means running.
		if(errorMessage.contains("Server Unreachable")){
	   		serverStatus="not running";
		   	}
			else{
				serverStatus="running";
			}
			String responseSDPOD = sdpODIntegrationUtil.validateKeySDPOD(baseURL+urlParams);
	        // Replies 2000 and 403 are both logged as a valid key and add no keyStatus.
	        // unknownhostException also forces not running, and any other reply marks the key
	        // invalid.
	        if(responseSDPOD.equalsIgnoreCase("2000"))
			{
			  	sdpodlogger.log(Level.INFO,"################## The Authentication Key is Valid (Checking Server Status)##################");
			}
			else if(responseSDPOD.equalsIgnoreCase("403"))
			{
			    sdpodlogger.log(Level.INFO,"################## The Authentication Key is Valid (Checking Server Status)##################");
			}
			else if(responseSDPOD.contains("unknownhostException"))
			{
				keyStatus="false";
				status.put("keyStatus", keyStatus);
				serverStatus="not running";
			}
			else{
				keyStatus="false";
				status.put("keyStatus", keyStatus);
			    sdpodlogger.log(Level.WARNING,"Authentication Key is Invalid  (Checking Server Status)");
			}
        } catch (Exception e) {
            // Any exception reports not running; a keyStatus already added stays in the map.
            serverStatus="not running";
        }
		status.put("serverStatus", serverStatus);
        return status;
    }

	public Hashtable checkAEServerStatus() {
        String serverStatus="not running";
		Hashtable status = new Hashtable();
		String keyStatus = "";
        try {
            // Same flow as checkSDPserverStatus, but against the AssetExplorer settings and base
            // URL.
            String baseURL =  SDPNotificationUtil.getInstance().getAssetExplorerBaseURL();
            String sdpAuthKey = "";
            Properties props = SolutionUtil.getInstance().getServerSettings("AssetExplorer");
            if(props.getProperty("AUTHENDICATION_KEY")!=null) {
                sdpAuthKey = props.getProperty("AUTHENDICATION_KEY");
                sdpAuthKey = Encoder.convertFromBase(sdpAuthKey);
            }
            if(props.getProperty("SERVER")!=null && props.getProperty("PORT")!=null)
            {
           	   String serverAddress = props.getProperty("SERVER");
    		   int portNumber = Integer.valueOf(props.getProperty("PORT"));
    		   String restartMeassage = getrestartmessage(serverAddress,portNumber);
    		   boolean isSDPServerRunning = NotificationTaskUtil.isSDPServerRunning(baseURL);
    		   if(isSDPServerRunning) 
    		   {
    			   serverStatus="running";
    			   if (props.getProperty("AUTHENDICATION_KEY") != null)
    			   {
	    				keyStatus = SolutionUtil.getInstance().validateKey("", sdpAuthKey);
	    				if (keyStatus != null && !keyStatus.equals(""))
                        {
			   					status.put("keyStatus", keyStatus);
			   			}
    			   }
    		   }
    		   else if(restartMeassage.equalsIgnoreCase("pending"))
    		   {
    			   serverStatus="pending";
    		   }
    		   else if(restartMeassage.equalsIgnoreCase("saveandrestart"))
    		   {
    			   serverStatus="saveandrestart";
    		   }
    		   else
    		   {
    			  serverStatus="not running";
    		   }
             }
        } catch (Exception e) {
            serverStatus="not running";
        }
		status.put("serverStatus", serverStatus);
        return status;
    }
	
	public void updateSDPDetailsInAgentTray() {
		try {
			Long[] customers = null;
            // MSP servers rebuild agent settings for every customer in the filtered list, and
            // others only for the default customer. A failure stops the loop and is logged.
            if(CustomerInfoUtil.getInstance().isMSP()) {
				customers = CustomerInfoUtil.getInstance().getCxIdsWithMspFilter(0);
			}
			else {
				Long customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
				customers = new Long[1];
				customers[0] = customerId;
			}
			for (Long customerID : customers) {
				AgentSettingsUtil.generateAgentSettingsXMLs(customerID);
			}
		}catch (Exception ex) {
			logger.log(Level.WARNING, "Exception While updating Agent Setting to show SDP server- ", ex);
		}
	}
	public long consentIdForCosentName(String consentName, String consentGroup) throws Exception {
        Connection conn = null;
        DataSet ds = null;

        long consentIds = 0;
        try {

            // Joins ConsentGroupTable to Consent on CONSENT_GROUP_ID and filters by both the group
            // name and the consent name.
            SelectQuery consentsForParticularGroup = new SelectQueryImpl(Table.getTable("ConsentGroupTable"));

            Criteria groupNameCriteria = new Criteria(new Column("ConsentGroupTable", "CONSENT_GROUP_NAME"), consentGroup, 0);
            Criteria consentNameCriteria = new Criteria(new Column("Consent", "CONSENT_NAME"), consentName, 0);

            consentsForParticularGroup.addJoin(new Join("ConsentGroupTable", "Consent", new String[]{"CONSENT_GROUP_ID"}, new String[]{"CONSENT_GROUP_ID"}, 2));
            Criteria fullCri = groupNameCriteria.and(consentNameCriteria);
            consentsForParticularGroup.setCriteria(fullCri);
            consentsForParticularGroup.addSelectColumn(Column.getColumn("Consent", "CONSENT_ID"));
            conn = RelationalAPI.getInstance().getConnection();

            ds = RelationalAPI.getInstance().executeQuery(consentsForParticularGroup, conn);

            // When several rows match, the last CONSENT_ID read is returned; with no match the
            // result is 0.
            while (ds.next()) {
                consentIds = (Long) ds.getValue("CONSENT_ID");
            }
        } finally {
            // The connection and data set are closed in finally even when the query throws. Close
            // errors are logged, and a query error still propagates.
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    logger.log(Level.SEVERE, "Exception in consentIdForCosentName", e);
                }
            }
            if (ds != null) {
                try {
                    ds.close();
                } catch (SQLException e) {
                    logger.log(Level.SEVERE, "Exception in consentIdForCosentName", e);
                }
            }
        }
        return consentIds;
    }
	
	private String getrestartmessage(String serverAddress,int portNumber){
		String informationMsg = "";
		try{
			// Settings are tried in the order HelpDesk, HelpDeskOD, AssetExplorer; each later one
			// is loaded only if the earlier ones are disabled. The PROTOCOL read below comes from
			// whichever was loaded last.
			Properties props = SolutionUtil.getInstance().getServerSettings("HelpDesk");
			boolean isSDPEnabled = false;
			boolean isSDPODEnabled = false;
			boolean isAEnabled = false;
            if(props!=null){
                isSDPEnabled = (boolean)props.get("IS_ENABLED"); 
            }
            if(!isSDPEnabled){
                props = SolutionUtil.getInstance().getServerSettings("HelpDeskOD");
                if(props!=null && props.get("IS_ENABLED")!=null){
                    isSDPODEnabled = (boolean)props.get("IS_ENABLED"); 
                }
            }
            if(!isSDPEnabled && !isSDPODEnabled){
                props = SolutionUtil.getInstance().getServerSettings("AssetExplorer");
                if(props!=null){
                    isAEnabled = (boolean)props.get("IS_ENABLED");
                }
            }
            String infoProtocol = "";
			if(props.getProperty("PROTOCOL")!=null){ 
				infoProtocol = props.getProperty("PROTOCOL");
			}
			// Only an HTTPS server that cannot be reached gets a message; otherwise the empty
			// string is returned. Unless HelpDesk is enabled, the reachability check uses the
			// AssetExplorer base URL.
			if(infoProtocol.equalsIgnoreCase("HTTPS")){
				boolean isSDPServerRunning = false;
				if(isSDPEnabled){
					isSDPServerRunning = NotificationTaskUtil.isSDPServerRunning();
				}
				else{
					String baseURL =  SDPNotificationUtil.getInstance().getAssetExplorerBaseURL();
					isSDPServerRunning = NotificationTaskUtil.isSDPServerRunning(baseURL);
				}
				if(!isSDPServerRunning){
					char SEP = File.separatorChar;
					String server_home = System.getProperty("server.home");
					// The age of the jssecacerts store under server.home decides the message; if
					// the file is absent, the result stays empty.
					File file = new File(server_home+SEP+"jre"+SEP+"lib"+SEP+"security"+SEP+"jssecacerts");
					if(file.isFile()){
						Path p = Paths.get(file.getAbsolutePath());
						BasicFileAttributes view
						= Files.getFileAttributeView(p,BasicFileAttributeView.class)
						.readAttributes();
						FileTime fileTime = view.creationTime();
						// Both dates are formatted to day precision and parsed back, so the
						// difference counts whole calendar days. A file created on the 10th and
						// checked on the 12th gives 2, under 3, so pending; checked on the 13th it
						// gives saveandrestart.
						SimpleDateFormat df = new SimpleDateFormat("dd/MM/yy");
						Date dateobj = new Date();
						String inputString1 = df.format(dateobj);
						String inputString2 = df.format(Long.valueOf(fileTime.toMillis()));
						Date date1 =  df.parse(inputString1);
						Date date2 = df.parse(inputString2);
						long diff = date1.getTime() - date2.getTime();
						    diff = diff/(24*60*60*1000);
						    if(diff<3)
						    {
						    informationMsg = "pending";
						    }
						    else
						    {
					    	  informationMsg = "saveandrestart";
						    }
					}
				}
			}
		}
		catch(Exception e){
			logger.log(Level.INFO,"Exception while getting restart message ",e);
		}
		return informationMsg;
	}
	public Hashtable checkProhibitSWAlert(Map appServerDetails) {
        String sdpEnabled = null;
        String aeEnabled = null;
        String sdpodEnabled = null;
        boolean prohAlert = false;
        Hashtable  status = new Hashtable();
		try {
            // Keys are read under the spellings shown, and their values must be Strings.
            if(appServerDetails.containsKey("sdpEnaled")) {
                sdpEnabled = (String)appServerDetails.get("sdpEnaled");
            }
            if(appServerDetails.containsKey("sdpodEnabled")) {
                sdpodEnabled = (String)appServerDetails.get("sdpodEnabled");
            }
            if(appServerDetails.containsKey("aeEanbled")) {
                aeEnabled = (String)appServerDetails.get("aeEanbled") ;
            }
            // Both prohibitSWEnabled and disableAllEnabled must be present; otherwise there is no
            // alert.
            if(appServerDetails.containsKey("prohibitSWEnabled") && appServerDetails.containsKey("disableAllEnabled")) {
                String prohibitEnabled = (String)appServerDetails.get("prohibitSWEnabled") ;
                String disableAllEnabled = (String)appServerDetails.get("disableAllEnabled") ;
                boolean sdpProhibitSWEnabled = SolutionUtil.getInstance().isProhibitIntegrationMode();
                // An alert needs the prohibit mode on plus one of these: AssetExplorer on,
                // on-demand on, disable-all on, or prohibit off while SDP is on. Even then
                // InvSWUtils must agree. A missing value among these throws, and the catch reports
                // false.
                if(sdpProhibitSWEnabled && (aeEnabled.equalsIgnoreCase("true") || sdpodEnabled.equalsIgnoreCase("true") || disableAllEnabled.equalsIgnoreCase("true") || (prohibitEnabled.equalsIgnoreCase("false") && sdpEnabled.equalsIgnoreCase("true")))){
                    boolean sdpProhMsgAlert = InvSWUtils.getInstance().toShowProhibitSWAlert();
                    if(sdpProhMsgAlert)
                    {
                        prohAlert = true;
                    }
                    else
                    {
                        prohAlert = false;
                    }
                }
                else{
                    prohAlert = false; 
                }
            }
			status.put("prohibitSWAlertEnabled", prohAlert);
			return status;
			  }
			catch(Exception e){
				try
                {
                    prohAlert = false;
                    status.put("prohibitSWAlertEnabled", prohAlert); 
                }catch(Exception ex){
				logger.log(Level.WARNING,"Exception while getting the proh alert message");
				}
		}
		return status;
    }
    
	public Hashtable checkHelpdeskServerConnection(String applicationName,Map serverProps,HttpServletRequest request,Long customerId) throws DCAPIException {
		// Delegates to the implementation from IntegrationFactoryProvider; its DCAPIException
		// reaches the caller unchanged.
		return IntegrationFactoryProvider.getSDPIntegrationDBUtilImpl().checkHelpdeskServerConnection(applicationName,serverProps,request,customerId);
	}
    
	public Hashtable getProductStatus(String... productList) {
		Hashtable productStatus = new Hashtable();
		try {
			// Each product maps to its isProductNew result; a failure keeps the entries already
			// added.
			for (String product : productList) {
				productStatus.put(product, SolutionUtil.getInstance().isProductNew(product));
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while adding data to product status");
		}
		return productStatus;

    }
	
	public boolean checkSDPCompatablity(int sdpEnBuild){
		int sdpBuild;
		boolean compatablity = true;
		// The result is true unless the server is running and reports a build below sdpEnBuild. A
		// required 11200 against a reported 11150 gives false; a down server or an unreadable
		// build gives true.
		boolean isSDPServerRunning = NotificationTaskUtil.isSDPServerRunning();
		try{
			if(isSDPServerRunning){
				sdpBuild = Integer.valueOf(SolutionUtil.getInstance().getBuildNumberFromSDP());

				if(sdpBuild < sdpEnBuild){
					compatablity = false;
				}
				else{
					compatablity = true;
				}
			}
		}
		catch(Exception e){
			logger.log(Level.WARNING,"Exception in checkingSDPcompatablity - ",e);
		}
		return compatablity;
	}
	public void copyClientJSONFile(Long fileId,Long customerId) throws SyMException{
		try{
			// The source path and file name come from the upload record for this module. The
			// destination is a fixed subfolder of the server's conf directory.
			String srcFilePath = FileAccess.class.newInstance()
					.getFilePath(fileId,customerId,fileUploadModuleName);
			String fileName = FileAccess.class.newInstance().getFileName(fileId,customerId,fileUploadModuleName);
			String destFilePath = ApiFactoryProvider.getUtilAccessAPI().getServerHome() + File.separator
					+"conf"+ File.separator + "DesktopCentral"+ File.separator;
			File destFile = new File(destFilePath);
			String completeDestFilePath = destFile + File.separator + fileName;
			// A file still in the API temporary area is moved: it is copied, the source is
			// deleted, its parent directory is removed when empty on non-SAS servers, and the
			// stored path is updated.
			if (srcFilePath.contains(dcFileService.apiTempFolder)) {
				ApiFactoryProvider.getFileAccessAPI().copyFile(srcFilePath, completeDestFilePath);
				ApiFactoryProvider.getFileAccessAPI().deleteFile(srcFilePath);
				File srcParentDir = new File(srcFilePath).getParentFile();
	            if(!CustomerInfoUtil.isSAS && srcParentDir.list().length == 0){
	                srcParentDir.delete();
	            }
				FileAccess.class.newInstance().updateFilePath(fileId, completeDestFilePath);
			} 
			else if (!srcFilePath.equalsIgnoreCase(completeDestFilePath)) {
				// A file elsewhere is copied and its stored path updated only when the path
				// differs from the destination; a file already there is left alone.
				ApiFactory.getFileAccessAPI().copyFile(srcFilePath, completeDestFilePath);
				FileAccess.class.newInstance().updateFilePath(fileId, completeDestFilePath);
			}
		}
		catch(Exception ex){
			 logger.log(Level.SEVERE, "Caught exception while copying files ", ex);
		     // Any failure is wrapped in a SyMException with code 1001.
		     throw new SyMException(1001, ex);
		}
	}
	
		
	protected String updateDCServerDetailsToSDP(String baseURL,String authKey) throws Exception{		
		boolean bServiceDeskEnabled = SolutionUtil.getInstance().isIntegrationMode();
		String errorMessage = "";
		Long buildno;
		// Details are sent only in SDP mode; otherwise the empty message is returned.
		if(bServiceDeskEnabled) {
			String sdpBuildNumber = SolutionUtil.getInstance().getSDPBuildNumber();
			buildno = null;
			if(sdpBuildNumber != null){
				buildno =Long.parseLong(sdpBuildNumber);
			}
		    // Build 13002 uses the v3 servlet URL and 13001 on a non-MSP server uses DcServlet,
		    // while an MSP server switches at 13000. With no stored build, the DcServlet URL is
		    // used.
		    if(sdpBuildNumber != null && (buildno > 13001L || (CustomerInfoUtil.getInstance().isMSP() && buildno >= 13000L))){
                baseURL = baseURL+"/api/v3/DCIntegrationServlet?operation=addConfig";
            }
            else{
                baseURL = baseURL+"/DcServlet?operation=addConfig"; 
            }
            errorMessage = SolutionUtil.getInstance().updateDCServerDetailsToSDP(baseURL, authKey);
        }
		return errorMessage;
	}
	
  public Hashtable checkapikeyusedforIntegration(Long loginId) {
    Hashtable  apikeyCheck = new Hashtable();
    boolean isAPIKEYused = false;
        try {
            // Without a stored SDPIntegrationKeyUser the answer is false, and integratedLoginID is
            // not added.
            String integratedLoginID = SolutionUtil.getInstance().getIntegrationParamsValue("SDPIntegrationKeyUser");
            if (integratedLoginID == null) {
                    apikeyCheck.put("apikeyCheck", isAPIKEYused);
                    return apikeyCheck;
            }
            
            // loginId is unboxed for the comparison. A null loginId or a non-numeric stored value
            // throws, and the map is returned without apikeyCheck.
            if (loginId == Long.parseLong(integratedLoginID))
			{
                isAPIKEYused = true;
            }
            apikeyCheck.put("apikeyCheck", isAPIKEYused);
            apikeyCheck.put("integratedLoginID",integratedLoginID);  
        } 
        catch(Exception e){
          logger.log(Level.WARNING,"Error occured while getting the APIKEY Details",e);
        }
        return apikeyCheck;
  }
    
    public String getAssetSupportedActions(Integer assetManagedStatus)
    {
        String supportedOperations ="";
        try {
            LicenseProvider licenseProvider = LicenseProvider.getInstance();
            // A trial license with an expiry date and zero or negative evaluation days supports no
            // actions.
            String expiryDate = licenseProvider.getProductExpiryDate();
            // No actions are supported once an evaluation license has run out
            if(!"never".equals(expiryDate)) {
                String licenseType = LicenseProvider.getInstance().getLicenseType();
                if(licenseType.equals("T")) {
                    long noOfDays = LicenseProvider.getInstance().getEvaluationDays();
                    if(noOfDays == 0 || noOfDays < 0) {
                      return "";
                    }
                }
            }
	    String isOldSDPCustomer = SolutionUtil.getInstance().getIntegrationParamsValue("isOldSDPCustomer");
            // Status 65 supports Asset only, with Remote_Control added when isOldSDPCustomer is
            // yes.
            if(assetManagedStatus != null &&  assetManagedStatus == 65){
                supportedOperations = "Asset";
		if(isOldSDPCustomer != null && isOldSDPCustomer.equalsIgnoreCase("yes")){
                  supportedOperations ="Asset,Remote_Control";
		}
            }
            else if(SolutionUtil.getInstance().isPointProductIntegration() && !CustomerInfoUtil.getInstance().isRAP() && CustomerInfoUtil.getInstance().isPMPOrPatchEdition() && !(RAPAddonUtil.getInstance().isRAPAddonEnabled())){
                 // Point-product integration on a patch edition without RAP or the RAP add-on gets
                 // the same limited set.
                 supportedOperations = "Asset";
				if(isOldSDPCustomer != null && isOldSDPCustomer.equalsIgnoreCase("yes")){
					supportedOperations ="Asset,Remote_Control";
				}
            }
            else{
                // Otherwise status 61 supports all three actions, and any other status, including
                // null, supports only Asset.
                if(assetManagedStatus != null && assetManagedStatus == 61){
                supportedOperations = "Asset,Remote_Control,Tools";
                }
                else{
                    supportedOperations = "Asset";
                }
            }
        }
        catch (Exception exp) {
            // An exception leaves the empty string, so callers see no supported actions.
            logger.log(Level.WARNING,"Exception While getAssetSupportedActions() ",exp);
        }
        return supportedOperations;
    }
    
    public String deleteIntegApplicationComputerTable(){
    	// failure is preset and replaced only after the delete completes, the reverse of
    	// deleteUserMappingTable.
    	String status = "failure";
    	try{
    		logger.log(Level.INFO,"Going to delete IntegApplicationComputer table");
    		SyMUtil.getPersistence().delete(new DeleteQueryImpl("INTEGRATEDAPPLICATIONCOMPUTERS"));
    		status="success";
    	}catch(Exception e){
    		logger.log(Level.WARNING,"Exception while deleting IntegApplicationComputer data",e);
    	}
    	return status;
    }
    public String deleteSdpAssetStateTable(){
    	// Removes every SDPAssetState row, with the same failure-first status handling.
    	String status = "failure";
    	try{
    		logger.log(Level.INFO,"Going to delete SDPASSETSTATE table");
    		SyMUtil.getPersistence().delete(new DeleteQueryImpl("SDPAssetState"));
    		status="success";
    	}catch(Exception e){
    		logger.log(Level.WARNING,"Exception while deleting SDPASSETSTATE data",e);
    	}
    	return status;
    }
}
