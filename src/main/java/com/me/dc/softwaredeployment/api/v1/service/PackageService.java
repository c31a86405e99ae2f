/*
 * Package operations for software deployment: template and notification settings, listing and
 * searching packages, creating and changing packages, license changes, deletion, share and copy
 * checks, storage sizing and install/uninstall validation. Each public method is one
 * self-contained request. Many of them delegate to PackageUtil, SWPackageUtil, SWPackageHandler or
 * SoftwareDeploymentUtil and turn any failure into a DCAPIException that carries an error code and
 * an i18n message key. Apart from the three loggers and the helper instances held in fields, the
 * methods share no state. Deletion of associated tasks and license-driven publishing are handed to
 * the scheduler and run asynchronously after the method returns.
 */
package com.me.dc.softwaredeployment.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.config.ConfigHandler;
import com.adventnet.sym.server.swpackage.SWPackageHandler;
import com.adventnet.sym.server.swpackage.SWPublishPkgHandler;
import com.adventnet.sym.server.swpackage.util.SWPackageUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.util.ConfigurationUtil;
import com.me.dc.configuration.core.SingleConfigUtil;
import com.me.dc.softwaredeployment.api.v1.util.PackageUtil;
import com.me.dc.softwaredeployment.api.v1.util.SoftwareSettingsUtil;
import com.me.dc.softwaredeployment.core.SoftwareDeploymentUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.ems.framework.common.api.utils.FileAccess;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.json.JSONException;
import org.json.simple.JSONObject;

/**
 * Holds no per-request state; the fields below are only loggers and helper objects, so one
 * instance can serve calls one after another.
 */
public class PackageService {
    
    /**
     * Logger for template, notification and listing calls; software deployment and patch calls use
     * the two loggers below.
     */
    private Logger settingsLogger = Logger.getLogger("SWSettingsLogger");
    
    /**
     * Logger for package create, modify, copy, share, delete, license and storage work.
     */
    private Logger swDeployLogger = Logger.getLogger("SWDeploymentLogger");
    
    /**
     * Used only by reDownloadDepFiles, so dependency-file download failures land in the patch log.
     */
    private Logger patchLogger = Logger.getLogger("PatchManagementLogger");
    
    /**
     * Package type codes as compared with getPackageType and the PACKAGE_TYPE column; the Linux
     * lists below also use the bare code 32, which has no constant here.
     */
    public static final int MSI_PACKAGE = 1;
    public static final int EXE_PACKAGE = 2;
    public static final int MAC_PACKAGE = 3;
    public static final int UBUNTU_PACKAGE = 4;
    public static final int DEBIAN_PACKAGE = 8;
    
    /**
     * Shared singleton instance, used for package type, package name, event entries and one-line
     * logger properties.
     */
    SWPackageUtil swPkgUtil = SWPackageUtil.getInstance();
    /**
     * A fresh handler per service instance; the share, copy, delete and associated-details methods
     * all go through it.
     */
    SWPackageHandler packageHandler = new SWPackageHandler();
    ConfigurationUtil configUtil = new ConfigurationUtil();
    
    
    /**
     * Returns PackageUtil.packageDetails for the given patch id as is; the empty map made on the
     * line below is replaced straight away.
     */
    public HashMap templateDetails(long patchid)throws DCAPIException{
        HashMap returnMap = new HashMap();
        returnMap = PackageUtil.packageDetails(patchid);
        return returnMap;
    }
    
    /**
     * Expects packageIdMap to hold an ArrayList under "packageIds"; each element is parsed through
     * toString, so numbers and numeric strings both work. The result holds "isAppxPackage" TRUE as
     * soon as any package has an appx file and FALSE when none has. With an empty list the key is
     * never set and an empty map is returned.
     */
    public HashMap checkAppxPackage(Map packageIdMap)throws DCAPIException{
        HashMap returnMap = new HashMap();
        ArrayList packageIdList = (ArrayList)packageIdMap.get("packageIds");
        Iterator pkdIterator = packageIdList.iterator();
        while(pkdIterator.hasNext()){
            Long packageIdTocheck = Long.parseLong(pkdIterator.next().toString());
            // Stops at the first match. For example, with ids [3, 8, 12] where only 8 has an appx
            // file, 3 writes FALSE, 8 overwrites it with TRUE, and 12 is never checked.
            if(packageHandler.checkPkgHasAppxFile(packageIdTocheck)){
                returnMap.put("isAppxPackage", Boolean.TRUE);
                break;
            }else{
                returnMap.put("isAppxPackage", Boolean.FALSE);
            }
            
        }
        return returnMap;
    }
    
    /**
     * Reports whether the template notification is switched on and, if it is configured, the
     * address it goes to. Any failure, including a missing ENABLED_STATUS or SW_EMAIL_ADDR entry,
     * is logged and raised as INTERNAL_ERROR.
     */
    public HashMap templateNotificationDetails()throws DCAPIException{
        HashMap returnMap = new HashMap();
        try{    
            Properties emailEnabledProb = new Properties();
            emailEnabledProb = SWPackageUtil.getInstance().isEmailNotificationEnabled();
            Boolean enabledStatus = Boolean.FALSE;
            // Empty properties mean nothing has been stored yet, so the map carries only
            // isNotifyEnabled false and no emailId key.
            if(!emailEnabledProb.isEmpty()){
                enabledStatus = Boolean.valueOf(emailEnabledProb.get("ENABLED_STATUS").toString());
                returnMap.put("isNotifyEnabled", enabledStatus);
                returnMap.put("emailId", emailEnabledProb.get("SW_EMAIL_ADDR").toString());
            }else{
                returnMap.put("isNotifyEnabled", enabledStatus);
            }
            settingsLogger.log(Level.INFO, "Getting template notification enabled details " + enabledStatus);
        } catch (Exception e) {
            settingsLogger.log(Level.SEVERE, "Error while getting template notification settings",e);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
        return returnMap;
    }
    
    /**
     * Saves the template notification setting for the workflow "LatestSWTemplateNotifyTask" under
     * the given name. A mail server must be configured first. Enabling needs a non-empty emailId,
     * while disabling stores whatever email came in, even null. On success the map holds status 0.
     */
    public HashMap templateSettings(Map settings,String name)throws DCAPIException{
        HashMap statusMap= new HashMap();
        try{            
                String email = (String) settings.get("emailId");
                // settings must contain isNotifyEnabled; a missing value fails on toString and
                // ends in the generic INTERNAL_ERROR catch below.
                boolean isNotifyEnabled = Boolean.parseBoolean(settings.get("isNotifyEnabled").toString());
                String workflowName = "LatestSWTemplateNotifyTask";
                // Checked before anything is stored, so with no mail server configured nothing is
                // written, whatever the request holds.
                if (!ApiFactoryProvider.getMailSettingAPI().isMailServerConfigured()) {
                    settingsLogger.log(Level.INFO, "Mail settings is not configured...");
                    statusMap.put("status",-1);
                    throw new DCAPIException(Response.Status.NOT_ACCEPTABLE, DCAPIErrorCodes.ACCESS_DENIED, "Mail settings is not configured", new String[0]);
                } else {
                    // When enabled with an email, the NO_EMAIL_VUL_DB message is hidden; a blank
                    // email unhides it before the request is rejected.
                    if (isNotifyEnabled) {
                        if (email == null || email.equals("")) {
                            MessageProvider.getInstance().unhideMessage("NO_EMAIL_VUL_DB");
                            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INSUFFICIENT_DATA, "Email ID not present", new String[0]);
                        }
                        MessageProvider.getInstance().hideMessage("NO_EMAIL_VUL_DB");
                        PackageUtil.addOrUpdateSWEmailAddr(workflowName, Boolean.TRUE, email,name);
                    } else {
                        PackageUtil.addOrUpdateSWEmailAddr(workflowName, Boolean.FALSE, email,name);
                        
                    }
                    settingsLogger.log(Level.INFO, "Template notification enabled details has been updated successfully...");
                    statusMap.put("status", 0);
                
                }
        } catch (DCAPIException ex) {
            // Both errors raised above are raised again here with NOT_ACCEPTABLE status, so a
            // missing email reaches the caller as 406 rather than the 400 set where it was first
            // thrown.
            if (ex.getErrorCode() == DCAPIErrorCodes.INSUFFICIENT_DATA) {
                throw new DCAPIException(Response.Status.NOT_ACCEPTABLE, DCAPIErrorCodes.INSUFFICIENT_DATA, "Email ID not present", new String[0]);
            } else if (ex.getErrorCode() == DCAPIErrorCodes.ACCESS_DENIED) {
                throw new DCAPIException(Response.Status.NOT_ACCEPTABLE, DCAPIErrorCodes.ACCESS_DENIED, "Mail settings is not configured", new String[0]);
            }
         }catch (Exception e) {
            settingsLogger.log(Level.SEVERE, "PackageService::templateSettings -> Error occured while execute templateSettings : ", e);
            statusMap.put("status", -1);  
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
        return statusMap;
    }
    public List getPackageNames(String platformName, Long customerId, Integer startIndex, Integer limit, String packageFilter)throws DCAPIException{
        List packageDetailsList = null;
        List packageType =null;
        try{    
            SWPackageUtil.getInstance();
            int platform = SingleConfigUtil.getInstance().getPlatformIdfromStr(platformName);
             if (platform == 1) {
                packageType = Arrays.asList(MSI_PACKAGE, EXE_PACKAGE);
            } else if (platform == 2) {
                packageType = Arrays.asList(MAC_PACKAGE);
            } else if(platform == 3){
                packageType = new ArrayList(Arrays.asList(UBUNTU_PACKAGE,DEBIAN_PACKAGE));
                if (!CustomerInfoUtil.getInstance().isMSP() && !CustomerInfoUtil.isSAS()) {
                     packageType.add(32);
                }
            }
            
        } catch (Exception e){
            settingsLogger.log(Level.WARNING,"DataAccessException has occured while getting configurations list of type ",  e);
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
        
        return packageDetailsList;
    }
    
    public HashMap getSelectedPackageDetail(Long packageId)throws DCAPIException{
        HashMap packageMap = null;
        try{ 
            packageMap = SoftwareDeploymentUtil.getSelectedPackArg(packageId);
            
        } catch (Exception e){
            settingsLogger.log(Level.WARNING,"DataAccessException has occured while getting configurations list of type ",  e);
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
        
        return packageMap;
    }
    
    /**
     * Returns suggestion rows for the uninstall form, narrowed step by step. Name suggestions need
     * only searchType, version suggestions also need softwareName, and uninstall string or silent
     * switch suggestions need both name and version. If a required field is blank, an empty list
     * comes back without any query.
     */
    public List getUninstallSoftwareSuggestion(String searchType,String softwareName,String softwareVersion, Integer startIndex,Integer limit, String searchValue,DCUser dcUser)throws DCAPIException{
        List softwareList = new ArrayList();
        HashMap params = new HashMap(); 
        try{
            // A null or blank searchType skips everything and returns the empty list made above.
            if(searchType != null && !searchType.equals("")){
                params.put("searchType", searchType);
                // For example, searchType "softwareVersion" with softwareName "" returns [] at
                // once, while softwareName "Tool" goes on to the query.
                if(searchType.equals("softwareVersion") || searchType.equals("uninstallString") || searchType.equals("silentSwitch")){
                    if(softwareName != null && !softwareName.equals("")){
                        if(softwareName != null && !softwareName.equals("")){
                            params.put("softwareName", softwareName);
                        }
                    }else{
                        return softwareList;
                    }
                }
                // For example, searchType "silentSwitch" with name "Tool" and version null returns
                // []; with version "2.1" both values reach the query.
                if(searchType.equals("uninstallString") || searchType.equals("silentSwitch")){
                    if(softwareVersion != null && !softwareVersion.equals("")){
                        if(softwareVersion != null && !softwareVersion.equals("")){
                            params.put("softwareVersion", softwareVersion);
                        }
                    }else{
                        return softwareList;
                    }
                }
                // Both keys are written again here for every search type, so params always carries
                // softwareName and softwareVersion, null if they were not supplied.
                params.put("softwareName", softwareName);
                params.put("softwareVersion", softwareVersion);
                softwareList = SoftwareDeploymentUtil.getSoftwareSuggestionData(searchValue,params,startIndex, limit,dcUser);
            }
        } catch (Exception e){
            settingsLogger.log(Level.WARNING,"DataAccessException has occured while getting configurations list of type ",  e);
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
        
        return softwareList;
    }
    
    /**
     * Lists template packages for the catalogue search. The platform is required and only
     * "windows" or "mac" (any case) are accepted; anything else is INVALID_ARGUMENT.
     */
    public  List getTemplatePackageList(String platform,Integer startIndex,Integer limit,String searchValue) throws DCAPIException{
         List packageList = null;
         try{
            if(platform == null || platform.equals("")){
                settingsLogger.log(Level.SEVERE,"Platform Input fields missing...");
                throw new DCAPIException(DCAPIErrorCodes.INSUFFICIENT_DATA, "dc.config.errormsg.input_missing", new String[0]);
            }
            if(platform.equalsIgnoreCase("windows") || platform.equalsIgnoreCase("mac")){
                packageList = SoftwareDeploymentUtil.getSuggestData(searchValue,platform, startIndex, limit);
            }else{
                settingsLogger.log(Level.SEVERE,"Platform Input fields are wrong...");
                throw new DCAPIException(DCAPIErrorCodes.INVALID_ARGUMENT, "dc.config.errormsg.input_missing", new String[0]);
            }
        } catch (DCAPIException ex){
            // Rethrown unchanged so the INSUFFICIENT_DATA and INVALID_ARGUMENT errors above keep
            // their codes instead of becoming CONFIG_INTERNAL_ERROR.
            throw ex;
        } catch (Exception e){
            settingsLogger.log(Level.WARNING,"DataAccessException has occured while getting configurations list of type ",  e);
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
        return packageList;
    }
    
   /**
    * Builds the package list query from the request filters and runs it through SWPackageUtil.
    * Platform names become package type codes, and the license, config type and operation filters
    * become integers. An empty platform list is rejected. licenseFilter, configType and operation
    * must not be null, or the call fails with CONFIG_INTERNAL_ERROR.
    */
   public List getPackageNames(List platformList,Long customerId, Integer startIndex, Integer limit, String searchPackage, String licenseFilter, String configType, String operation, String userCreationType, DCUser dcUser)throws DCAPIException{
        List packagesList = new ArrayList();
        Query selectQuery = null;
        try{    
            SWPackageUtil util = SWPackageUtil.getInstance();
            if(platformList.isEmpty()){
                settingsLogger.log(Level.SEVERE,"Platform Input fields missing...");
                throw new DCAPIException(DCAPIErrorCodes.INSUFFICIENT_DATA, "dc.config.errormsg.input_missing", new String[0]);
            }
            ArrayList pkgTypeList = new ArrayList();
            // Each platform adds its type codes to one list: id 1 adds MSI and EXE, 2 adds MAC,
            // and 3 adds Ubuntu and Debian plus 32 unless the setup is MSP or SAS. Ids that match
            // none of these add nothing, and a platform listed twice adds its codes twice. For
            // example, ids 1 and 3 on a non-MSP, non-SAS server give [1, 2, 4, 8, 32].
            for(int id=0;id<platformList.size();id++){
                String platformStr = platformList.get(id).toString();
                int platform = SingleConfigUtil.getInstance().getPlatformIdfromStr(platformStr);
                if (platform == 1) {
                    pkgTypeList.add(MSI_PACKAGE);
                    pkgTypeList.add(EXE_PACKAGE);
                } else if (platform == 2) {
                    pkgTypeList.add(MAC_PACKAGE);
                } else if(platform == 3){
                    pkgTypeList.add(UBUNTU_PACKAGE);
                    pkgTypeList.add(DEBIAN_PACKAGE);
                    if (!CustomerInfoUtil.getInstance().isMSP() && !CustomerInfoUtil.isSAS()) {
                         pkgTypeList.add(32);
                    }
                }
            }
            // License filter: "" gives 0, "commercial" in any case gives 1, and any other
            // non-empty value gives 2.
            int licenseType = 0;
            if(!licenseFilter.equals("")){
                if (licenseFilter.equalsIgnoreCase("commercial")) {
                    licenseType = 1;
                } else {
                    licenseType = 2;
                }
            }
            // "user" in any case selects 2; every other value, including "", selects 1.
            int configTypeVal;
            if(configType.equalsIgnoreCase("user")){
                configTypeVal = 2;
            }else{
                configTypeVal = 1;
            }
            // -1 is passed on when no operation is given; otherwise the mode name is turned into
            // its integer code by SWPackageUtil.
            int operationType= -1;
            if(!operation.isEmpty()){
                operationType = SWPackageUtil.getInstance().getPackageModeIntegerValue(operation);
            }
            // The query is built first and then executed by a separate call that also applies the
            // config type and the user.
            selectQuery = util.getPackagesListQuery(customerId,pkgTypeList,startIndex,limit,searchPackage,licenseType,operationType,userCreationType,dcUser);
            packagesList = util.getPackageNames(selectQuery, configTypeVal, dcUser);
            
        } catch (DCAPIException ex){
            throw ex;
        } catch (Exception e){
            settingsLogger.log(Level.WARNING,"DataAccessException has occured while getting configurations list of type ",  e);
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
        
        return packagesList;
    }
    
    /**
     * Creates a package by hand through PackageUtil.addManualPackage. When the request names a
     * sourcePackageId whose package is archived, nothing is created and the map holds only the
     * localized "archived" statusMsg.
     */
    public HashMap addManualPackage(Map packageMap,DCUser dcUser,Long customerId)throws DCAPIException{
        HashMap returnMap = new HashMap();
        try{ 
            // A missing sourcePackageId becomes 0, which skips the archive lookup below.
            Long sourcePackageId = packageMap.get("sourcePackageId") != null ? Long.parseLong(packageMap.get("sourcePackageId").toString()) : 0l;
            boolean isPkgArchived = false;
            Integer pkgState = 0;
            // PACKAGE_STATE 1 marks an archived package here; a state of null (no row) counts as
            // not archived.
            if(sourcePackageId != 0l){
                pkgState = (Integer) DBUtil.getValueFromDB("SWPackage", "PACKAGE_ID", sourcePackageId, "PACKAGE_STATE");
                if(pkgState != null && pkgState == 1){
                    isPkgArchived = true;
                }
            }
            if(!isPkgArchived){
                returnMap.putAll(PackageUtil.addManualPackage(packageMap,dcUser,customerId));
            }else{
                returnMap = new HashMap();
                returnMap.put("statusMsg", I18N.getMsg("dc.sd.sw.archived.modify", new Object[0]));
            }
        } catch (DCAPIException ex){
            swDeployLogger.log(Level.WARNING,"DCAPIException has occured while getting configurations list of type ",  ex);
            throw ex;
        } catch (Exception e){
            swDeployLogger.log(Level.WARNING,"DataAccessException has occured while getting configurations list of type ",  e);
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
       
        return returnMap;
    }
    
    /**
     * Same archive rule as addManualPackage, applied to the package being changed: if its
     * PACKAGE_STATE is 1, PackageUtil.modifyPackage is not called and a statusMsg is returned
     * instead.
     */
    public HashMap updatePackage(Long packageId,Map packageMap,DCUser dcUser,Long customerId)throws DCAPIException{
        HashMap returnMap = null;
        try{ 
            boolean isPkgArchived = false;
            // Read from the database on every call, so a package archived since the form was
            // loaded is still refused.
            Integer pkgState = (Integer) DBUtil.getValueFromDB("SWPackage", "PACKAGE_ID", packageId, "PACKAGE_STATE");
            if(pkgState != null && pkgState == 1){
                isPkgArchived = true;
            }
            if(!isPkgArchived){
                returnMap = PackageUtil.modifyPackage(packageId,packageMap,dcUser,customerId);
            }else{
                returnMap = new HashMap();
                returnMap.put("statusMsg", I18N.getMsg("dc.sd.sw.archived.modify", new Object[0]));
            }
        }catch (DCAPIException ex) {
            throw ex;
        }catch (Exception e){
            swDeployLogger.log(Level.WARNING,"DataAccessException has occured while getting configurations list of type ",  e);
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
       
        return returnMap;
    }
    
    /**
     * Copies PackageUtil.populatePackageDetails into a new map; any failure becomes
     * CONFIG_INTERNAL_ERROR.
     */
    public HashMap populatePackageDetails(Long packageId,DCUser dcUser,Long customerId)throws DCAPIException{
        HashMap returnMap = new HashMap();
        try{ 
            returnMap.putAll(PackageUtil.populatePackageDetails(packageId,dcUser,customerId));
        }catch (Exception e){
            swDeployLogger.log(Level.WARNING,"DataAccessException has occured while getting configurations list of type ",  e);
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
       
        return returnMap;
    }
    
    /**
     * Works out whether package files must be copied because they live on the locked software
     * share. Lock and share path are taken from the customer's settings, the share path is cut to
     * its parent folder, and the package's install, uninstall or MSI paths are searched for it.
     * Never throws: any failure is logged and reported as copyMandatory false.
     */
    public HashMap checkIfCopyMandatory(Long packageId, Long customerID) {
        HashMap copyDetails = new HashMap();
        try {
            Integer pkgType = swPkgUtil.getPackageType(packageId);
            // A null customer id is replaced by -1 before the share lookups.
            if (customerID == null) {
                customerID = -1L;
            }
            String pathValue = packageHandler.getSharePathValue(customerID);
            boolean isLocked = packageHandler.isShareLocked(customerID);
            // Only a locked share with a non-empty path is checked further; otherwise copying is
            // reported as not mandatory.
            if (isLocked && pathValue != null && !pathValue.isEmpty()) {
                // Drops the last path element so that files anywhere under the parent folder
                // match; for example a share path of \\srv\share\sw becomes \\srv\share. A path
                // with no backslash makes substring throw, which lands in the catch and gives
                // copyMandatory false.
                pathValue = pathValue.substring(0, pathValue.lastIndexOf("\\"));
                
                copyDetails.put("isSharePathRestricted", true);
                
                String packagePath = null;
                String unInstallCmd = null;
                // EXE packages keep their location inside the install parameters and the uninstall
                // command, so both are searched; every other type is checked only by its
                // PACKAGE_PATH.
                if (pkgType.intValue() == EXE_PACKAGE) {
                    Properties fileCopyProps = packageHandler.getPackageProperty(packageId);
                    packagePath = (String) fileCopyProps.get("INSTALL_CMD_PARAMS");
                    unInstallCmd = (String) fileCopyProps.get("UNINSTALL_CMD");
                } else {
                    Properties fileCopyProps = packageHandler.msiPackageFiles(packageId);
                    packagePath = (String) fileCopyProps.get("PACKAGE_PATH");
                }
                // When neither path contains the share folder, the map holds only
                // isSharePathRestricted true and no copyMandatory key.
                if ((packagePath != null && packagePath.contains(pathValue)) || (unInstallCmd != null && unInstallCmd.contains(pathValue))) {
                    copyDetails.put("copyMandatory", true);
                    
                    // Read again through msiPackageFiles for every package type, because
                    // ROOT_PATH, PACKAGE_PATH and TRANSFORMS_FILE come from this set.
                    Properties fileCopyProps = packageHandler.msiPackageFiles(packageId);
                    String rootPath = (String) fileCopyProps.get("ROOT_PATH");
                    // With a root folder the caller gets rootPath and whether share details are
                    // known for it; without one, MSI packages list the single files to copy
                    // instead.
                    if (rootPath != null && !rootPath.equals("")) {
                        Map map = SoftwareSettingsUtil.getPathProperties(customerID, rootPath, isLocked);
                        if (map != null) {
                            copyDetails.put("shareDetailsPresent", true);
                        } else {
                            copyDetails.put("shareDetailsPresent", false);
                        }
                        copyDetails.put("rootPath", rootPath);
                        copyDetails.put("rootDefined", true);
                        
                    } else {
                        if (pkgType.intValue() == MSI_PACKAGE) {
                            String files = "";
                            String mstPath = (String) fileCopyProps.get("TRANSFORMS_FILE");
                            if (mstPath != null) {
                                files = mstPath;
                            }
                            String pkgPath = (String) fileCopyProps.get("PACKAGE_PATH");
                            if (pkgPath != null) {
                                // Files are joined with ";", package file first; for example
                                // app.msi with setup.mst gives "app.msi;setup.mst", and app.msi
                                // alone gives "app.msi".
                                files = files.equals("") ? pkgPath : (pkgPath + ";" + files);
                            }
                            if (!files.equals("")) {
                                copyDetails.put("filesCopied", files);
                            }
                        }
                        copyDetails.put("rootDefined", false);
                    }
                }
            } else {
                // Reached when the share is unlocked or its path is empty, so no copy is needed.
                copyDetails.put("copyMandatory", false);
            }
        } catch (Exception ex) {
            swDeployLogger.log(Level.WARNING, "Exception while checking if copy option is mandatory for pkg id : " + packageId, ex);
            // A failure part-way may leave keys written earlier in the map alongside copyMandatory
            // false.
            copyDetails.put("copyMandatory", false);
        }
        return copyDetails;
    }


    /**
     * Reports which copy options the UI may offer for a package, from its SWPackage row and its
     * filter expressions. An unknown package gives an empty map. Errors are logged and give
     * copyMandatory false, a key the success path never sets.
     */
    public HashMap copyDetails(Long packageId,Long customerID) {
        HashMap copyDetails = new HashMap();
        try {
            Criteria criteria = new Criteria(Column.getColumn("SWPackage", "PACKAGE_ID"), packageId, 0);
            DataObject dataObject = packageHandler.createSWData(criteria);
            if(!dataObject.isEmpty()){
                Row packageRow = dataObject.getRow("SWPackage");
                // HTTP_URL_OPTION 1 hides the copy option and no other key is added; a null value
                // fails the cast-and-equals and ends in the catch.
                if(((Integer)packageRow.get("HTTP_URL_OPTION")).equals(1)){
                    copyDetails.put("showCopyOption", false );

                }else {
                    copyDetails.put("showCopyOption", true);

                    // Any FilterComponentExpr row of category 113 in the package data turns off
                    // file copying.
                    Criteria scriptEnabledCriteria = new Criteria(Column.getColumn("FilterComponentExpr", "FILTER_CATEGORY_ID"), 113, 0);
                    Iterator rows = dataObject.getRows("FilterComponentExpr",scriptEnabledCriteria);
                    if(rows.hasNext()){
                        copyDetails.put("copyFile", false);
                    }else{
                        copyDetails.put("copyFile", true);
                    }

                    Integer packType = (Integer) packageRow.get("PACKAGE_TYPE");
                    String RootPathColumn = "ROOT_PATH";
                    // Package type 2 (EXE) decides folder copying by PACKAGE_PATH; every other
                    // type uses ROOT_PATH. copyFolder is true only when the chosen column is
                    // non-empty.
                    if(packType != null && packType.equals(2)){
                        RootPathColumn = "PACKAGE_PATH";
                    }
                    String testContent = (String)packageRow.get(RootPathColumn);
                    if(testContent!= null && !testContent.equals("")){
                        copyDetails.put("copyFolder", true);
                    }else{
                        copyDetails.put("copyFolder", false);
                    }
                }
            }
            
        } catch (Exception ex) {
            swDeployLogger.log(Level.WARNING, "Exception while checking if copy option is mandatory for pkg id : " + packageId, ex);
            copyDetails.put("copyMandatory", false);
        }
        return copyDetails;
    }

    
    /**
     * Returns what a "file" or "folder" copy would need, plus a status string: "0" for usable
     * details, "2" when the copy type does not fit the package data or no share details exist for
     * the folder, and "1" on an exception. A share path in the request takes the place of the
     * package's ROOT_PATH.
     */
    public HashMap getShareDetails(Long packageId, String copyType, String sharePathFromReq, Long customerId) {
        HashMap shareDetails = new HashMap();
        String status = "0";
        try {
            Properties fileCopyProps = packageHandler.msiPackageFiles(packageId);
            String rootPath = (String) fileCopyProps.get("ROOT_PATH");
            // The request value wins over the stored ROOT_PATH only when it is non-empty.
            if (sharePathFromReq != null && !sharePathFromReq.equals("")) {
                rootPath = sharePathFromReq;
            }
            String packagePath = (String) fileCopyProps.get("PACKAGE_PATH");
            // "file" copy needs a package path; the transforms file, if any, is added after it
            // with ";", as in "app.msi;setup.mst".
            if (copyType != null && copyType.equals("file") && packagePath != null) {
                String files = "";
                String mstPath = (String) fileCopyProps.get("TRANSFORMS_FILE");
                if (mstPath != null) {
                    files = mstPath;
                }
                files = files.equals("") ? packagePath : (packagePath + ";" + files);
                if (!files.equals("")) {
                    shareDetails.put("filesCopied", files);
                }
            } else if (copyType != null && copyType.equals("folder") && rootPath != null && !rootPath.equals("")) {
                // On SAS only rootPath is returned and status stays "0"; elsewhere the share's
                // path properties are merged in, or status becomes "2" if none exist.
                shareDetails.put("rootPath", rootPath);
                if (!CustomerInfoUtil.isSAS()) {
                    boolean isLocked = packageHandler.isShareLocked(customerId);
                    Map map = SoftwareSettingsUtil.getPathProperties(customerId, rootPath, isLocked);
                    if (map != null) {
                        shareDetails.putAll(map);
                    } else {
                        status = "2";
                    }
                }
            } else {
                // Also reached for a null or unknown copyType, or a "folder" copy with no root
                // path.
                status = "2";
            }
        } catch (Exception ex) {
            // Status is written after the try, so every exit path returns a status key.
            status = "1";
            swDeployLogger.log(Level.WARNING, "Exception while getting share details for pkg id : " + packageId, ex);
        }
        shareDetails.put("status", status);
        return shareDetails;
    }
    
    /**
     * Finds the patches that own the given dependency files and schedules them for an immediate
     * download. Returns status "0" even when no patch matched and nothing was scheduled; any
     * failure is logged to the patch log and raised as INTERNAL_ERROR.
     */
    public HashMap<String,Object> reDownloadDepFiles(ArrayList<Long> depFileList)throws DCAPIException {
        HashMap<String,Object> result = new HashMap();
        try{
            ArrayList<Long> patchList = new ArrayList();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchToDepFiles"));
            Long[] depFiles = depFileList.toArray(new Long[0]);
            // FILE_ID is matched against the whole id array in a single query.
            Criteria fileCrit = new Criteria(Column.getColumn("PatchToDepFiles", "FILE_ID"), depFiles, 8);
            selectQuery.setCriteria(fileCrit);
            // Joined to PatchStoreLocation on PATCHID, so only files whose patch has a store
            // location row are returned.
            Join join = new Join("PatchToDepFiles", "PatchStoreLocation", new String[]{"PATCHID"}, new String[]{"PATCHID"}, 2);
            selectQuery.addJoin(join);
            Column patchCol = Column.getColumn("PatchToDepFiles", "*");
            selectQuery.addSelectColumn(patchCol);
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);

            if (dataObject != null && !dataObject.isEmpty()) {
                // One patch id is added per matching file row, so a patch owning two listed files
                // shows up twice in patchList.
                Iterator it = dataObject.getRows("PatchToDepFiles");
                while (it.hasNext()) {
                    Row patchRow = (Row) it.next();
                    Long patchId = (Long) patchRow.get("PATCHID");
                    patchList.add(patchId);
                }
            }
            // The download is scheduled only when at least one patch matched; an empty input list
            // therefore schedules nothing.
            if (patchList.size() > 0) {
                String opType = Integer.toString(3);
                PatchAPIFactoryProvider.getDownloadAPI().scheduleNow(patchList, opType, "false", null, null);
            }
            result.put("status","0");
        } catch (Exception ex) {
            result.put("status","1");
            String errorMessage = String.format("failed to download dep files. error message - %s", ex.getMessage());
            patchLogger.log(Level.WARNING,errorMessage);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, errorMessage, new String[0]);
        }
        return result;
    }
    /**
     * Collects where a package is still used, as configurations, published groups, user templates
     * and trashed configurations, with counts, names and (on MSP) whether each use belongs to the
     * caller's customer or another one. The first pass builds the counts, and the second pass
     * fills in names and customer flags, overwriting the yes/no keys written by the first. Any
     * failure becomes SW_INTERNAL_ERROR.
     */
    public HashMap getPackageAssociatedDetails(Long swPackageid, DCUser dcUser,Long customerId)throws DCAPIException{
        HashMap returnMap = new HashMap();
        // dcUser is used before the try, so a null user gives a NullPointerException rather than a
        // DCAPIException.
        long dcUserId = dcUser.getUserID();
        boolean isDataSharingOn = SYMClientUtil.getTaskSharingSetting();
        boolean isAdmin = dcUser.isAdminUser();
        try{
            boolean isMsp = CustomerInfoUtil.getInstance().isMSP();
            DataObject resultDO;
            DataObject publishDO;
            DataObject configTemplateDO;
            DataObject trashDO;
            SWPublishPkgHandler handler = new SWPublishPkgHandler();
            
            // Every lookup in this pass gets the same boolean: false on MSP and true otherwise.
            if (isMsp) {
                resultDO = packageHandler.isConfigDefinedDO(swPackageid, false);
                publishDO = handler.isPackagePublished(swPackageid, false);
                configTemplateDO = packageHandler.isConfigUserTemplateDefinedDO(swPackageid, false);
                trashDO = packageHandler.isHasTrashedConfigDO(swPackageid, false);
            } else {
                resultDO = packageHandler.isConfigDefinedDO(swPackageid, true);
                publishDO = handler.isPackagePublished(swPackageid, true);
                configTemplateDO = packageHandler.isConfigUserTemplateDefinedDO(swPackageid, true);
                trashDO = packageHandler.isHasTrashedConfigDO(swPackageid, true);
            }
            
            // The helper returns the string "true" when other users hold associations; it is
            // compared as text below.
            String isAssociatedWithOtherUsers = PackageUtil.isAssociatedWithOtherUsers(resultDO, trashDO, publishDO, configTemplateDO, dcUser);
            boolean disableDeleteAll = false;
            // A non-admin user with task sharing off, whose package is used by others, sees only
            // collections mapped to their own DC_USER_ID and cannot delete everything. The
            // published-groups data is not narrowed this way.
            if(!isAdmin && !isDataSharingOn && isAssociatedWithOtherUsers.equals("true")){
                disableDeleteAll = true;
                Criteria addUserCrit = new Criteria(new Column("DCUsersCollectionMapping", "DC_USER_ID"), dcUserId, 0); 
                resultDO = resultDO.getDataObject("Collection",addUserCrit);
                configTemplateDO = configTemplateDO.getDataObject("CollectionTemplate", addUserCrit);
                trashDO = trashDO.getDataObject("Collection", addUserCrit);
            }
            
            boolean isConfigDefined = !resultDO.isEmpty();
            boolean isPackagePublished = !publishDO.isEmpty();
            boolean isConfigTemplateCreated = !configTemplateDO.isEmpty();
            boolean isTrashAvailable = !trashDO.isEmpty();
            
            // adminCount stays 0 for users with the All_Managed_Computer role; for others it
            // counts the package's published collections, read with the flag true.
            Long loginID = DMUserHandler.getLoginId();
            int adminCount = 0;
            boolean isAllManagedComputerUser = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
            if(!isAllManagedComputerUser) {
                DataObject dataObj =  handler.isPkgPublished(swPackageid, true);
                adminCount = dataObj.size("Collection");
            }
            if(isConfigDefined){
                returnMap.put("configDefined", "yes");
                int count = resultDO.size("Collection");
                returnMap.put("configDefinedCount", count);
            }else{
                returnMap.put("configDefined", "no");
                returnMap.put("configDefinedCount", 0);
            }
            int count1=0;
            if(isPackagePublished){
                returnMap.put("packagePublished", "yes");
                count1 = publishDO.size("Collection");
                // isCGAssociatedWithOtherScopeTech is true when adminCount exceeds the groups this
                // user can see. For example, 5 collections in total against 3 visible gives true;
                // in the unpublished branch count1 is 0, so any adminCount above 0 gives true.
                if(adminCount > count1){
                    returnMap.put("isCGAssociatedWithOtherScopeTech", true);
                }else{
                    returnMap.put("isCGAssociatedWithOtherScopeTech", false);
                }
                returnMap.put("packagePublishedCount", count1);
            }else{
                returnMap.put("packagePublished", "no");
                returnMap.put("packagePublishedCount", 0);
                if(adminCount > count1){
                    returnMap.put("isCGAssociatedWithOtherScopeTech", true);
                }else{
                    returnMap.put("isCGAssociatedWithOtherScopeTech", false);
                }
            }
            if(isConfigTemplateCreated){
                returnMap.put("configTemplateCreated", "yes");
                int count = configTemplateDO.size("CollectionTemplate");
                returnMap.put("configTemplateCreatedCount", count);
            }else{
                returnMap.put("configTemplateCreated", "no");
                returnMap.put("configTemplateCreatedCount", 0);
            }
            if(isTrashAvailable){
                returnMap.put("trashAvailable", "yes");
                int count = trashDO.size("Collection");
                returnMap.put("trashAvailableCount", count);
            }else{
                returnMap.put("trashAvailable", "no");
                returnMap.put("trashAvailableCount", 0);
            }
            returnMap.put("disableDeleteAll", disableDeleteAll);
            // On MSP the four lookups are run again with the flag true for the name and customer
            // details; elsewhere the second pass reuses the data from above, including any
            // per-user narrowing.
            if(isMsp){
                resultDO = packageHandler.isConfigDefinedDO(swPackageid,true);
                publishDO = new SWPublishPkgHandler().isPackagePublished(swPackageid, true);
                configTemplateDO = packageHandler.isConfigUserTemplateDefinedDO(swPackageid,true);
                trashDO = packageHandler.isHasTrashedConfigDO(swPackageid,true);
            }
            // These recomputed flags decide the second pass, so a key such as configDefined can
            // change from the first pass's value.
            isConfigDefined = resultDO.isEmpty() ? false: true;
            isPackagePublished = publishDO.isEmpty() ? false: true;
            isConfigTemplateCreated = configTemplateDO.isEmpty() ?  false: true;
            isTrashAvailable = trashDO.isEmpty() ? false: true;
            
            if(isConfigDefined){
                Iterator iterator =  resultDO.getRows("Collection");
                StringBuilder collectionNameBuilder = new StringBuilder();
                // Collection names are joined with "," and no space, for example "Deploy A,Deploy
                // B"; published group names below use ", ".
                while(iterator.hasNext()){
                      Row row = (Row)iterator.next();
                      if(collectionNameBuilder.length()==0){
                          collectionNameBuilder.append((String)row.get("COLLECTION_NAME"));
                      }else{
                          collectionNameBuilder.append(",").append((String)row.get("COLLECTION_NAME"));
                      }
                }  
                String collectionName = collectionNameBuilder.toString();
                returnMap.put("collectionName", collectionName);
                // Each CollnToCustomerRel row sets one of two flags. For example, with rows for
                // customers 5 and 7 and customerId 5, both definedForOtherCust and
                // definedForSameCust are "true". A null customerId fails here on MSP.
                if(isMsp){
                    String isConfigDefforOtherCust = "false";
                    String isConfigDefforSameCust = "false";
                    Iterator iter =  resultDO.getRows("CollnToCustomerRel");
                    while(iter.hasNext()){
                        Row custRow = (Row)iter.next();
                        Long custId = (Long) custRow.get("CUSTOMER_ID");
                        if(!customerId.equals(custId)){
                            isConfigDefforOtherCust = "true";
                        }else if(customerId.equals(custId)){
                            isConfigDefforSameCust = "true";
                        }
                   }
                    returnMap.put("definedForOtherCust", isConfigDefforOtherCust);
                    returnMap.put("definedForSameCust", isConfigDefforSameCust);
                    returnMap.put("configDefined", "yes");
                }
            }else{
                    returnMap.put("configDefined", "no");
            }
            if(isPackagePublished){
                Iterator iter =  publishDO.getRows("Resource");
                String cgNames ="";
                while(iter.hasNext()){
                     Row resRow = (Row)iter.next();
                     // The NAME values from every Resource row are joined, in row order, as the
                     // published group names.
                     if(cgNames.equalsIgnoreCase("")){
                         cgNames = (String) resRow.get("NAME");
                     }else{
                         cgNames = cgNames + ", " + (String) resRow.get("NAME");
                     }
                }
                // The same customer split as for configurations, here taken from the Resource
                // rows' CUSTOMER_ID.
                if(isMsp){
                    String ispublishedforOtherCust = "false";
                    String ispublishedforSameCust = "false";
                    Iterator iterator = publishDO.getRows("Resource");
                    while(iterator.hasNext()){
                        Row custRow = (Row)iterator.next();
                        Long custId = (Long) custRow.get("CUSTOMER_ID");
                        if(!customerId.equals(custId)){
                            ispublishedforOtherCust = "true";
                        }else if(customerId.equals(custId)){
                            ispublishedforSameCust = "true";
                        }
                   }
                    returnMap.put("publishedForOtherCustomer", ispublishedforOtherCust);
                    returnMap.put("publishedForSameCustomer",ispublishedforSameCust);
                    returnMap.put("packagePublished", "yes");
                }
                 returnMap.put("publishedCGNames", cgNames);
            }else{
                returnMap.put("packagePublished", "no");
            }
            // Outside MSP a created template only keeps the yes/count written by the first pass;
            // this pass writes nothing more for it.
            if(isConfigTemplateCreated){
                if(isMsp){
                    String isTemplateAssociatedForOtherCust = "false";
                    String isTemplateAssociatedForSameCust = "false";
                    Iterator iterator = configTemplateDO.getRows("CollnToCustomerRel");
                    while(iterator.hasNext()){
                        Row custRow = (Row)iterator.next();
                        Long custId = (Long) custRow.get("CUSTOMER_ID");
                        if(!customerId.equals(custId)){
                            isTemplateAssociatedForOtherCust = "true";
                        }else if(customerId.equals(custId)){
                            isTemplateAssociatedForSameCust = "true";
                        }
                   }
                    returnMap.put("isTemplateAssociatedForOtherCust", isTemplateAssociatedForOtherCust);
                    returnMap.put("isTemplateAssociatedForSameCust",isTemplateAssociatedForSameCust);
                    returnMap.put("configTemplateCreated", "yes");
                }
            }else{
                returnMap.put("configTemplateCreated", "no");
            }
            // Trash follows the same pattern: customer flags on MSP only, and "no" written on
            // every setup when nothing is trashed.
            if(isTrashAvailable){
                if(isMsp){
                    String isTrashAssociatedForOtherCust = "false";
                    String isTrashAssociatedForSameCust = "false";
                    Iterator iterator = trashDO.getRows("CollnToCustomerRel");
                    while(iterator.hasNext()){
                        Row custRow = (Row)iterator.next();
                        Long custId = (Long) custRow.get("CUSTOMER_ID");
                        if(!customerId.equals(custId)){
                            isTrashAssociatedForOtherCust = "true";
                        }else if(customerId.equals(custId)){
                            isTrashAssociatedForSameCust = "true";
                        }
                   }
                    returnMap.put("isTrashAssociatedForOtherCust", isTrashAssociatedForOtherCust);
                    returnMap.put("isTrashAssociatedForSameCust",isTrashAssociatedForSameCust);
                    returnMap.put("trashAvailable", "yes");
                }
            }else{
                returnMap.put("trashAvailable", "no");
            }
        }catch(Exception ex){
            String errorMessage=String.format("failed to in getting Package associated details. error message - %s",ex.getMessage());
            swDeployLogger.log(Level.WARNING,  errorMessage);
            throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR,errorMessage, new String[0]);
        }
        return returnMap;
    }
    
    //multiple package deletion method
    public HashMap deleteMultiplePackages(ArrayList packageIds, Long customerID,DCUser dcUser)throws DCAPIException {
        // Deletes the requested packages in this order: archived ones are first removed from the
        // trash, then the ids cleared by PackageUtil.checkPackageIdsForDeletion are deleted one by
        // one together with their trashed collections. One event entry lists every deleted name,
        // and the package tracker is updated. A security one-line record is always written in
        // finally, with the outcome as REMARKS.
        HashMap status = new HashMap();
        JSONObject oneLineLogData = new JSONObject();
        String loggerAction = "Package_Delete";
        HashMap inputMap = new HashMap();
        inputMap.put("packageIds", packageIds);
        try {
            // Fills the one-line log record from the request before any work, so even a failed
            // call logs which ids were asked for.
            swPkgUtil.setSDOneLineLoggerProps(loggerAction, oneLineLogData, inputMap);
            // Archived packages are cleared from the trash before the deletion check below runs.
            ArrayList archivedPkgsList = PackageUtil.getArchivedPackages(packageIds);
            if(archivedPkgsList != null && !archivedPkgsList.isEmpty()){
                packageHandler.removeArchivedPackagesFromTrash(archivedPkgsList, dcUser);
            }
            // Only ids listed under pkgIdToDelete are deleted; the other requested ids are
            // silently left alone. If the key is missing, iterating fails and the call ends in
            // SW_INTERNAL_ERROR.
            HashMap pkgUsageHash = PackageUtil.checkPackageIdsForDeletion(packageIds, customerID,dcUser);
            if(pkgUsageHash.containsKey("pkgIdToDelete") && pkgUsageHash.get("pkgIdToDelete") != null) {
                oneLineLogData.put("DELETED_PACKAGE_IDS", pkgUsageHash.get("pkgIdToDelete").toString());
            }
            ArrayList pkgIdList = (ArrayList) pkgUsageHash.get("pkgIdToDelete");
            Iterator pkgItr = pkgIdList.iterator();
            String packgeName = "";
            while (pkgItr.hasNext()) {
                Long packID = Long.parseLong(pkgItr.next().toString());
                // The name is read before deletePackage runs. Names gather with a leading comma,
                // which is cut off after the loop; for example ids 11 and 12 named A and B give
                // ",A,B" and then "A,B".
                packgeName = packgeName + "," + swPkgUtil.getPackageName(packID);
                packageHandler.deletePackage(packID.toString(), customerID, dcUser.getUserID());
                long deletedPkgId = Long.parseLong(packID.toString());

                // After each package is deleted, every collection in its trashed configuration
                // data (flag false) is deleted as well.
                DataObject trashedDO = packageHandler.isHasTrashedConfigDO(deletedPkgId,false);
                if(!trashedDO.isEmpty()) {
                    Iterator iter = trashedDO.getRows(new String("Collection"));
                    while(iter.hasNext()) {
                        Row collnRow = (Row) iter.next();
                        long collectionId = (Long) collnRow.get("COLLECTION_ID");
                        ConfigHandler.getInstance().deleteCollection(collectionId);
                    }
                }
            }
            // Left empty when nothing was deleted; the event below is still added with an empty
            // name list.
            if(!packgeName.isEmpty()){
                packgeName = packgeName.substring(1);
            }
            swDeployLogger.log(Level.INFO, "Multiple Packages Deleted");
            // The event records the login name and the customer; 602 is the event code used for
            // software deployment events in this class.
            Properties properties = new Properties();
            properties.put("LOGIN_NAME", DMUserHandler.getUserName(dcUser.getLoginID()));
            properties.put("CUSTOMER_ID", customerID);
            swPkgUtil.addSWEventEntry("dc.sd.swpackage.package_deleted", new Object[]{packgeName}, 602, properties);
            swDeployLogger.log(Level.INFO, "-------------------------------- Deleted ------------------------------------");
            swPkgUtil.updatePackageTracker();
            status.put("status", "success");
            oneLineLogData.put("REMARKS", "Success");
        } catch (DCAPIException ex) {
            oneLineLogData.put("REMARKS", "Failed due to : "+ ex.getMessage());
            throw ex;
        } catch (Exception ex) {
            swDeployLogger.log(Level.SEVERE, "exception while deleting multiple packages");
            oneLineLogData.put("REMARKS", "Failed due to : "+ ex.getMessage());
            throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        } finally {
            // Runs on success and on failure alike, after REMARKS has been set by the matching
            // branch.
            SecurityOneLineLogger.log("Software_Deploy", loggerAction, oneLineLogData, Level.INFO);
        }        
       return status;
    }
    
    /**
     * Sets the license type of the listed packages the user may change, then publishes them again
     * asynchronously through the AutomatePkgPublishTask class with the ids as one comma-separated
     * string. Returns status 0 even when no package qualified. Any failure, including a missing
     * licenseType, is raised as SW_INTERNAL_ERROR with BAD_REQUEST status.
     */
    public HashMap changeLicenseType(Map packageIdMap, Long customerId, DCUser dcUser) throws Exception {
        HashMap returnHash = new HashMap();
        long userid = dcUser.getUserID();
        DCCoreUserHandler.getLoginIdForUserId(userid).longValue();
        swDeployLogger.log(Level.FINE, "In changeLicenseType method");
        JSONObject oneLineLogData = new JSONObject();
        String loggerAction = "License_Type_Modify";
        SWPublishPkgHandler pkgPubishHandler = new SWPublishPkgHandler();
        try {
            swPkgUtil.setSDOneLineLoggerProps(loggerAction, oneLineLogData, packageIdMap);
            
            // "nonCommercial" in any case maps to 2; every other value maps to 1.
            String licenseTypeStr = (String) packageIdMap.get("licenseType");
            int licenseType = 1;
            if (licenseTypeStr.equalsIgnoreCase("nonCommercial")) { //No i18N
                licenseType = 2;
            }
            
            // Null when the key is missing or the list is empty; both cases only log and still
            // return status 0.
            String[] pkgIdArr = getPackageIdsFromRequest(packageIdMap,"packageIds");
            
            String packageIdStr = "";
            if(pkgIdArr != null && pkgIdArr.length !=0){
                for(int i=0;i<pkgIdArr.length;i++){
                    Long packageId = Long.parseLong(pkgIdArr[i]);
                    // Packages the user lacks permission for are skipped and left out of the
                    // publish list and the event count.
                    boolean isUserCanModify = packageHandler.isUserHavingPermission(dcUser.getUserID(), packageId);
                    if(!isUserCanModify){
                    swDeployLogger.log(Level.INFO,"package : {0} is created by admin",packageId);
                    continue;
                    }
                    pkgPubishHandler.addOrUpdateSWPkgLicenseDetails(packageId,licenseType);
                    if(packageIdStr.isEmpty()){
                        packageIdStr = String.valueOf(packageId);
                    }else{
                        packageIdStr = packageIdStr+","+String.valueOf(packageId);
                    }
                }
            
                // For example, ids [4, 9, 15] where the user may not change 9 give "4,15", one
                // scheduled task and an event count of 2.
                if(!packageIdStr.isEmpty()){
                    HashMap taskInfoMap = new HashMap();
                    taskInfoMap.put("taskName", "AutomatePublish");
                    taskInfoMap.put("schedulerTime", System.currentTimeMillis());
                    Properties taskProps = new Properties();
                    taskProps.put("packageID", packageIdStr);
                    taskProps.put("dcUser", dcUser);
                    taskProps.put("customerId", customerId);
                    taskProps.put("licenseType", licenseType);
                    ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.dc.softwaredeployment.api.v1.util.AutomatePkgPublishTask", taskInfoMap, taskProps);
                    // The event count comes from splitting the same comma-separated string that
                    // was passed to the task.
                    String[] packageIdArray = packageIdStr.split(",");
                    int count = packageIdArray.length;
                    DCEventLogUtil.getInstance().addEvent(602, dcUser.getName(), null, "dc.sd.addpackage.modify.lic_withcount", count, false,customerId);
                }else{
                    swDeployLogger.log(Level.INFO,"Valid PackageIds Array is empty or null");
                }
            }else{
                swDeployLogger.log(Level.INFO,"PackageIds Array is empty or null");
            }

            returnHash.put("status", 0);
            oneLineLogData.put("REMARKS", "SUCCESS");
        } catch (Exception ex) {
            returnHash.put("status", -1);
            swDeployLogger.log(Level.SEVERE, "exception while change license type for packages ",ex);
            ex.printStackTrace();
            oneLineLogData.put("REMARKS", "Failed due to : "+ ex.getMessage());
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        } finally {
            SecurityOneLineLogger.log("Software_Deploy", loggerAction, oneLineLogData, Level.INFO);
        }
        return returnHash;
    }
    /**
     * Turns the list stored under paramName into a String array, each element through
     * String.valueOf, so 42 becomes "42". Returns null when the key is absent or its value is null
     * or empty; a value that is not an ArrayList throws ClassCastException.
     */
    public static String[] getPackageIdsFromRequest(Map postData, String paramName) throws JSONException {
        String valueList[] = null;
        if (postData.containsKey(paramName)) {
            ArrayList postedValues = (ArrayList) postData.get(paramName);
            if (postedValues != null && !postedValues.isEmpty()) {
                valueList = new String[postedValues.size()];
                for (int i = 0; i < postedValues.size(); i++) {
                    valueList[i] = String.valueOf(postedValues.get(i));
                }
            }
        }
        return valueList;
    }
    /**
     * Copies PackageUtil.installPackageDetails for the given id string; any failure becomes
     * SW_INTERNAL_ERROR with BAD_REQUEST status.
     */
    public HashMap getInstallPackageDetails(String packageIds)throws DCAPIException{
        HashMap returnHash = new HashMap();
        try{
            returnHash.putAll(PackageUtil.installPackageDetails(packageIds));
        }catch(Exception ex){
            returnHash.put("status", -1);
            swDeployLogger.log(Level.SEVERE, "exception while change license type for packages ",ex);
            ex.printStackTrace();
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
        return returnHash;
    }
    
    /**
     * No try here: a DataAccessException from PackageUtil.getRestriction reaches the caller
     * unwrapped.
     */
    public HashMap getPackageRestrictionStatus() throws DataAccessException{
        HashMap<String,Boolean> returnMap = new HashMap();
        Boolean isRestrictionEnabled = PackageUtil.getRestriction();
        returnMap.put("isPkgCreationPrivilegeEnabled", isRestrictionEnabled);
        return returnMap;
    }
    
    /**
     * Starts removal of everything tied to a package (published groups, configurations, trashed
     * configurations, user templates) as an asynchronous SWRemoveAllTasksUtil task. Templates
     * owned by other users can block it, in which case only isOtherUserTemplates true is returned.
     * When nothing is associated, no task starts and isDeletionInProgress is false with an
     * explanatory message.
     */
    public HashMap deleteAllAssociatedTasks(Long swPackageId, Long customerID, DCUser dcUser, @Context ContainerRequestContext containerRequestContext,Map isOtherUserValidation) throws DCAPIException {
        HashMap returnMap = new HashMap();
        boolean isDeletionInProgress = true;
        boolean isMsp = CustomerInfoUtil.getInstance().isMSP();
        try {
            HashMap taskInfoMap = new HashMap();
            taskInfoMap.put("taskName", "RemoveAllTasks");
            taskInfoMap.put("schedulerTime", System.currentTimeMillis());
            Properties taskProps = new Properties();
            taskProps.put("swPackageId", swPackageId);
            // A null customer id is stored as -1 in the task properties.
            if(customerID == null){
                customerID = -1l;
            }
            taskProps.put("customerID", customerID);
            taskProps.put("dcUser", dcUser);

            DataObject associatedTemplateDO;
            // As elsewhere in this class, MSP lookups use false and all others use true.
            if(isMsp){
                associatedTemplateDO = packageHandler.isConfigUserTemplateDefinedDO(swPackageId,false);
            }else{
                associatedTemplateDO = packageHandler.isConfigUserTemplateDefinedDO(swPackageId,true);
            }
            // The template check runs first so that a blocked request returns before any task is
            // scheduled.
            HashMap templateMap = PackageUtil.getAssociatedTemplateIds(associatedTemplateDO, false, dcUser);
            List<Long> templateList = (List) templateMap.get("templateIds");
            if(!templateList.isEmpty()){       
                boolean isOtherUserValidationDone = false;
                // The flag defaults to false; a value that is not a Boolean fails the cast and
                // ends as SW_INTERNAL_ERROR.
                if((isOtherUserValidation != null) && isOtherUserValidation.containsKey("isOtherUserValidation")){
                    isOtherUserValidationDone = (boolean) isOtherUserValidation.get("isOtherUserValidation");
                }
                templateMap.put("isOtherUserValidation", isOtherUserValidationDone);
                Map templateDeletionMap = configUtil.checkForTemplateDeletion(templateMap, dcUser);
                boolean canDelete = (boolean) templateDeletionMap.get("canDelete");
                // The early return leaves isDeletionInProgress out of the map; callers see only
                // isOtherUserTemplates.
                if(!canDelete){
                    returnMap.put("isOtherUserTemplates", true);
                    return returnMap;
                }
            }
            
            DataObject associatedGroupDO;
            DataObject associatedConfigDO;
            DataObject associatedConfigInTrashDO;
            if(isMsp){
                associatedGroupDO = new SWPublishPkgHandler().isPkgPublished(swPackageId,false);
                associatedConfigDO = packageHandler.isConfigDefinedDO(swPackageId,false);
                associatedConfigInTrashDO = packageHandler.isHasTrashedConfigDO(swPackageId,false);
            }else{
                associatedGroupDO = new SWPublishPkgHandler().isPkgPublished(swPackageId,true);
                associatedConfigDO = packageHandler.isConfigDefinedDO(swPackageId,true);
                associatedConfigInTrashDO = packageHandler.isHasTrashedConfigDO(swPackageId,true);
            }
            // All four data sets must be empty for the no-op answer; any single association
            // schedules the removal.
            if(associatedGroupDO.isEmpty() && associatedTemplateDO.isEmpty()  && associatedConfigDO.isEmpty() && associatedConfigInTrashDO.isEmpty()){
                isDeletionInProgress = false;
                returnMap.put("isDeletionInProgress", isDeletionInProgress);
                returnMap.put("message",  I18N.getMsg("dc.sd.sw.package.not.associated.any.task", new Object[0]));
            }else{
                // The removal runs after this method returns, so the response only says it has
                // started.
                ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.adventnet.sym.server.swpackage.task.SWRemoveAllTasksUtil", taskInfoMap, taskProps);
                returnMap.put("isDeletionInProgress", isDeletionInProgress);
            }
            
        } catch (Exception ex) {
            returnMap.put("status", -1);
            swDeployLogger.log(Level.SEVERE, "Exception while deleting associated tasks", ex);
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
        return returnMap;
    }
    
    /**
     * Copies PackageUtil.getDeletionStatus for the package; any failure becomes SW_INTERNAL_ERROR.
     */
    public HashMap getAllTasksDeletionStatus(long swPackageId) throws DCAPIException {
        HashMap returnMap = new HashMap();
        try {
            returnMap.putAll(PackageUtil.getDeletionStatus(swPackageId));
        } catch (Exception ex) {
            swDeployLogger.log(Level.WARNING, "Exception while getting all tasks deletion status :", ex);
            throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
        return returnMap;
    }
    
    /**
     * Sums the sizes of every uploaded installer and every pre/post install and uninstall file
     * referenced in packageMap, stores the total under "totalSize" in that same map, and asks the
     * storage API whether that much space is free under "SWDeploy".
     */
    public boolean checkStorageAvailable(Map packageMap, Long packageID) throws DataAccessException, DCAPIException{
        // For an existing package the stored FILE_SIZE is reset to 0 first, outside the try, so a
        // DataAccessException here reaches the caller directly.
        if(packageID!=null){
         FileAccess.modifyDbUpdate("SWPackage", "FILE_SIZE", "PACKAGE_ID", packageID, 0l);
        }
        Long totalPackageSize = 0L;
        try
        {
         // Each uploadedFile entry is a HashMap with a fileID; the id is resolved to a path and
         // the file size is read from disk.
         ArrayList installersList = (ArrayList)packageMap.get("uploadedFile");
         try{
             swDeployLogger.log(Level.INFO, "calculating the storage for SD Packages"); 
             if(installersList != null && !installersList.isEmpty()){
               for(int i=0;i<installersList.size();i++){   
                 HashMap fileObj = (HashMap)installersList.get(i);
                 // A missing fileID becomes the string "null", which fails to parse and ends in
                 // the catch below.
                 Long fileid=Long.valueOf(String.valueOf(fileObj.get("fileID")));
                 if(fileid!=null){
                    String filePath = FileAccess.getFilePath(Long.valueOf(fileid));
                    if(filePath!=null && !filePath.isEmpty()){
                        totalPackageSize += ApiFactoryProvider.getFileAccessAPI().getFileSize(filePath);
                     }
                   }
                 }
                }else{
                        swDeployLogger.log(Level.SEVERE, "files are empty in SD package in Package"); 
                }
         }catch(Exception e){
               swDeployLogger.log(Level.SEVERE, "Exception in SD Storage calculation", e); 
              throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR , DCAPIErrorCodes.INTERNAL_SERVER_ERROR,"Failed to calculate the SD package", new String[0]);
         }
         
         // The four pre/post lists are optional; missing or empty ones add nothing to the total.
         ArrayList preInstallList=(ArrayList)packageMap.get("preInstallConfigs");
         ArrayList postInstallList=(ArrayList)packageMap.get("postInstallConfigs");
         ArrayList preUnInstallList=(ArrayList)packageMap.get("preUninstallConfigs");
         ArrayList postUnInstallList=(ArrayList)packageMap.get("postUninstallConfigs");
         
         if(preInstallList!=null && !preInstallList.isEmpty()){
             totalPackageSize+=prepostConfigFileSize(preInstallList);
         }
         if(postInstallList!=null && !postInstallList.isEmpty()){
             totalPackageSize+=prepostConfigFileSize(postInstallList);
         }
         if(preUnInstallList!=null && !preUnInstallList.isEmpty()){
             totalPackageSize+=prepostConfigFileSize(preUnInstallList);
         }
         if(postUnInstallList!=null && !postUnInstallList.isEmpty()){
             totalPackageSize+=prepostConfigFileSize(postUnInstallList);
         }
         
         // The caller's map is changed in place, so the computed total is visible to whatever
         // handles packageMap next.
         packageMap.put("totalSize", totalPackageSize);
        
          // For example, an 80 MB installer plus a 2 MB post-install script asks for 82 MB in
          // bytes under "SWDeploy".
          return ApiFactoryProvider.getStorageAPI().isSpaceAvailable(totalPackageSize,"SWDeploy");
         
        }catch(Exception e){
            swDeployLogger.log(Level.SEVERE, "Exception in SD Storage calculation", e); 
            throw new DCAPIException(Response.Status.BAD_REQUEST , DCAPIErrorCodes.INTERNAL_SERVER_ERROR,"Failed to create the SD package", new String[0]);
        }
    }
    /**
     * Adds up the files referenced by one pre/post config list. Each element is a map whose
     * "details" list holds entries that name their files under exactly one key. A
     * NullPointerException is only logged and the partial total so far is returned; other failures
     * become INTERNAL_SERVER_ERROR.
     */
    public Long prepostConfigFileSize(ArrayList prepostInstallList)throws DCAPIException{
          Long totalSize=0L;
          try{
              if(prepostInstallList!=null){
                for(int i=0;i<prepostInstallList.size();i++){
                    // Entries are expected as LinkedHashMap, which is what the request parser
                    // produced for packageMap; an entry without "details" is skipped.
                    LinkedHashMap configs=(LinkedHashMap)prepostInstallList.get(i);
                    ArrayList details=(ArrayList)configs.get("details");
                    if(details==null){
                        continue;
                    }
                    for(int j=0;j<details.size();j++){
                        LinkedHashMap configDetails=(LinkedHashMap)details.get(j);
                        ArrayList configFiles=null;
                        // Keys are tried in the order dependencyFiles, filesToCopy, registryFiles,
                        // iconFile, and only the first one present is counted. For example, an
                        // entry with both dependencyFiles and filesToCopy adds only the dependency
                        // files.
                        if(configDetails.containsKey("dependencyFiles")){
                            configFiles=(ArrayList)configDetails.get("dependencyFiles");
                        }
                        else if(configDetails.containsKey("filesToCopy")){
                           configFiles=(ArrayList)configDetails.get("filesToCopy");
                        }
                        else if(configDetails.containsKey("registryFiles")){
                            configFiles=(ArrayList)configDetails.get("registryFiles");
                        }
                        else if(configDetails.containsKey("iconFile")){
                            // iconFile is a single map with a fileID rather than a list, so it is
                            // sized here and the entry then moves on.
                            LinkedHashMap iconfile=(LinkedHashMap)configDetails.get("iconFile");
                            Long fileID=Long.valueOf(String.valueOf(iconfile.get("fileID")));
                            if(fileID!=null){
                                String filePath = FileAccess.getFilePath(Long.valueOf(fileID));
                                if(filePath!=null && !filePath.isEmpty()){
                                    totalSize +=ApiFactoryProvider.getFileAccessAPI().getFileSize(filePath);
                                 }
                            }
                            continue;
                        }
                        // When none of the four keys is present configFiles is null and the
                        // entry adds nothing.
                        if(configFiles==null){
                            continue;
                        }
                        // Each list element is a map with a fileID; ids that resolve to no path,
                        // or to an empty one, add nothing.
                        for(int k=0;k<configFiles.size();k++){
                            LinkedHashMap dependencyfiledetails=(LinkedHashMap)configFiles.get(k);
                            Long fileID=Long.valueOf(String.valueOf(dependencyfiledetails.get("fileID")));
                             if(fileID!=null){
                                String filePath = FileAccess.getFilePath(Long.valueOf(fileID));
                                if(filePath!=null && !filePath.isEmpty()){
                                    totalSize +=ApiFactoryProvider.getFileAccessAPI().getFileSize(filePath);
                                 }
                            }
                            
                        }
                    }
                } 
              }
          }catch(NullPointerException e){
              // Swallowed, so a missing file lowers the total instead of stopping package
              // creation.
              swDeployLogger.log(Level.SEVERE, "The file not found in the package that deployed", e); 
          }
          catch(Exception e){
            swDeployLogger.log(Level.SEVERE, "Exception in SD Storage calculation in calculating filesize", e); 
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR , DCAPIErrorCodes.INTERNAL_SERVER_ERROR,"Failed to create the SD package", new String[0]);
        }
        return totalSize;
    }
    /**
     * Builds a table of package id (Long) to validity for the install list (action 1) and the
     * uninstall list (action 3). PackageUtil.updateValidPackages adds its entries first, and any
     * id it did not add is then put as false. An empty request map returns null; a map missing
     * either list key throws NullPointerException.
     */
    public Hashtable validate(Map packageIds) {
        if(packageIds.isEmpty()){
            return null;
        }
        Hashtable result = new Hashtable();
        List installPackages = (ArrayList) packageIds.get("installPackageIDs");
        List uninstallPackages = (ArrayList) packageIds.get("uninstallPackageIDs");

        // For example, install ids [5, 6] where updateValidPackages adds only 5 give {5: value it
        // set, 6: false}.
        if (installPackages.size() != 0) {
            int actionType = 1;
            PackageUtil.updateValidPackages(result, installPackages, actionType);
            Iterator iterator = installPackages.iterator();
            while (iterator.hasNext()) {
                // Ids are parsed to Long so the containsKey test matches keys of that type; a
                // non-numeric id throws NumberFormatException.
                Object packageID = iterator.next().toString();
                packageID = Long.parseLong(packageID.toString());
                if (!result.containsKey(packageID)) {
                    result.put(packageID, false);
                }
            }
        }
        // Both lists fill the same table, so an id already present from the install pass is not
        // reset to false here.
        if (uninstallPackages.size() != 0) {
            int actionType = 3;
            PackageUtil.updateValidPackages(result, uninstallPackages, actionType);
            Iterator iterator = uninstallPackages.iterator();
            while (iterator.hasNext()) {

                Object packageID = iterator.next().toString();
                packageID = Long.parseLong(packageID.toString());
                if (!result.containsKey(packageID)) {
                    result.put(packageID, false);
                }

            }
        }

        return result;
    }

    /**
     * Returns PackageUtil.getPackageIdsList under packageIdList; failures are logged as part of
     * migration and raised as SW_INTERNAL_ERROR.
     */
    public HashMap getPackageIds()throws DCAPIException{
        HashMap returnMap = new HashMap();
        try{ 
            List packageIdList = PackageUtil.getPackageIdsList();
            returnMap.put("packageIdList", packageIdList);
        }catch (Exception ex){
            swDeployLogger.log(Level.WARNING,"Exception while getting the package ids for migration :", ex);
            throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
       
        return returnMap;
    }
    
    /**
     * Wraps PackageUtil.getTemplatePkgPatchIdsDetails under "packageIds"; failures become
     * SW_INTERNAL_ERROR.
     */
    public HashMap getTemplatePkgPatchIds()throws DCAPIException{
        HashMap returnMap = new HashMap();
        try{ 
            returnMap.put("packageIds", PackageUtil.getTemplatePkgPatchIdsDetails());
        }catch (Exception ex){
            swDeployLogger.log(Level.WARNING,"Exception while getting the template pkg and patchIds for migration :",  ex);
            throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
       
        return returnMap;
    }
    
    /**
     * Wraps the live template patch lookup for the given package/patch ids under
     * availablePatchList; failures become SW_INTERNAL_ERROR.
     */
    public HashMap getLiveTemplatePatch(List pkgPatchIDs)throws DCAPIException{
        HashMap returnMap = new HashMap();
        try{ 
            returnMap.put("availablePatchList", PackageUtil.getLiveTemplatePatchDetails(pkgPatchIDs));
        }catch (Exception ex){
            swDeployLogger.log(Level.WARNING,"Exception while getting live template patchIds available for migration :",  ex);
            throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
       
        return returnMap;
    }
    
    /**
     * Wraps the lookup of template packages already created for the given patch ids under
     * CreatedPkgList; failures become SW_INTERNAL_ERROR.
     */
    public HashMap getCreatedTempPkg(List patchIds)throws DCAPIException{
        HashMap returnMap = new HashMap();
        try{ 
            returnMap.put("CreatedPkgList", PackageUtil.getCreatedTempPkg(patchIds));
        }catch (Exception e){
            swDeployLogger.log(Level.WARNING,"Exception while getting created template pkgs via migration :",  e);
            throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
       
        return returnMap;
    }
}
