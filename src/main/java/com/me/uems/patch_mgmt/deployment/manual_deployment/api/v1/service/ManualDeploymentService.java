/*
 * Serves manual patch deployment screens in four ways. It reports a collection's download
 * problems, picks which status tabs to show, checks an expiry time against the next deployment
 * time from a template, and works out which selected patches and dependencies still need a manual
 * upload and what prompt to show. getDownloadStatusViewDetails and getTabList both read the
 * collection's patch IDs through ManualDeploymentUtil and its failed-file patches through
 * PatchConfigUtil. getTabList also checks the PatchStoreLocation table through
 * getPatchStatusInStore. getUploadRequiredPatches expands dependencies, fetches upload rows,
 * filters them with filterNotDownloadedPatch and can merge the prompt from getDeployProperties.
 */
package com.me.uems.patch_mgmt.deployment.manual_deployment.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.config.CollectionUtilCore;
import com.adventnet.sym.server.config.ConfigUtilCore;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.server.patch.util.PatchConfigUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.common.api.utils.I18N;
import com.me.dc.configuration.api.v1.service.ConfigService;
import com.me.dc.tools.util.WakeOnLANCoreUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.config.CollectionUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.start.util.DateTime;
import com.me.ecp.deployment_policy.util.DeploymentTemplateHandler;
import com.me.uems.patch_mgmt.deployment.manual_deployment.util.ManualDeploymentUtil;
import com.me.uems.patch_mgmt.upload.util.PatchUploadUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Instance methods go through the manualDeploymentUtil field, while the static methods use only
 * static helpers, so they can be called without building a service.
 */
public class ManualDeploymentService
{

    /**
     * Shared by every method here, static or not, for both errors and trace output.
     */
    private static Logger patchMgmtLogger = Logger.getLogger("PatchManagementLogger");

    private ConfigService configService;
    private ManualDeploymentUtil manualDeploymentUtil;

	/**
	 * Each service instance builds its own helper objects, so instances share no state except the
	 * static logger.
	 */
	public ManualDeploymentService()
    {
        this.configService = new ConfigService();
        this.manualDeploymentUtil = new ManualDeploymentUtil();
    }

    /**
     * If the configuration in collection has patches, or superseded patches or patches with missing dependencies/file failures - this function returns the details of the same.
     * @param customerId
     * @param dcUser
     * @param collectionId
     * @return Map contains hasDownloadFailure, hasSupersededPatches, supersededPatches, components, enableActions, configName
     * @throws DCAPIException
     */
    public Map<String,Object> getDownloadStatusViewDetails(Long customerId, DCUser dcUser, Long collectionId) throws DCAPIException
    {
        // Only the three config IDs checked below fill the map, and any other config returns an
        // empty map rather than an error.
        try {
            PatchConfigUtil patchConfigUtil = new PatchConfigUtil();
            int configId = patchConfigUtil.getConfigIdFromColl(collectionId);
            Map<String,Object> details = new HashMap<>();
            
            if(configId == 151 || configId == 401 || configId == 800) {
                // status check for the collection
                int collectionStatus = CollectionUtil.getCollectionStatus(collectionId);
                if (collectionStatus == 15) { // Set true if status is dwnld failed, download failure
                    details.put("hasDownloadFailure", true);
                } else {
                    // Every status other than the one checked above leaves the flag false, so the
                    // key is always present for these configs.
                    details.put("hasDownloadFailure", false);
                }
                
                List<String> components = new ArrayList<>();
                // check if superceded patches exist
                String supersededPatchesStr = manualDeploymentUtil.isSupercededPatchesExist(collectionId);
                if(supersededPatchesStr != null && !supersededPatchesStr.isEmpty()){
                    details.put("hasSupersededPatches", true);
                    // Stored as a String array split on commas with no trimming, so "101,102"
                    // becomes ["101","102"] and "101, 102" keeps the leading space.
                    details.put("supersededPatches", (supersededPatchesStr.split(",")));
                } else {
                    details.put("hasSupersededPatches", false);
                }
                
                // Patch Download Status
                Object patches[] = manualDeploymentUtil.getPatchIdsForColln(collectionId);

                if (patches != null && patches.length > 0) {
                    components.add("patches");
                }
                else if ( patches ==null ) {
                    // Replacing null with an empty array lets Arrays.asList below run without a
                    // null check, and "patches" is simply left out of components.
                    patches = new Object[0];
                }
                
                // Dependency Patch Download Status
                DataObject depPatchDO =  patchConfigUtil.getDependenciesPatchDO(collectionId);
                if (!depPatchDO.isEmpty()) {
                    components.add("dependencyPatches");
                }
                // Download Failed Dependency Files status
                List patchList = Arrays.asList(patches);
                // This asks about the main patches only, and a non-empty result adds
                // "dependencyFiles" even when the patch list itself was empty.
                List failedPatchWithFiles = patchConfigUtil.getPatchesWithDownloadFailedFiles(patchList);
                if(null != failedPatchWithFiles && !failedPatchWithFiles.isEmpty()) {
                    components.add("dependencyFiles");
                }
                // Components are added in a fixed order (patches, dependencyPatches,
                // dependencyFiles), and each appears only when its check found something.
                details.put("components", components);

                // Whether actions are shown depends on both the collection and the calling user's
                // ID, so two users can get different flags for the same collection.
                Boolean enableActionsStatus = SYMClientUtil.showActionLinkForTechinician(collectionId, dcUser.getUserID());
                details.put("enableActions", enableActionsStatus);

                String configName = ConfigUtilCore.getCollectionName(collectionId);
                details.put("configName", configName);
            }
            return details;
        } catch (Exception ex) {
            patchMgmtLogger.log(Level.SEVERE, null, ex);
            // Any failure, including those from the helper lookups, reaches the caller as the same
            // internal error, and the real cause survives only in the log.
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
    }


    /**
     * This function gives us the status of specified expiry datetime/Date is a valid input or not.
     * @param expiryDateTime
     * @param templateId
     * @param collectionId
     * @return
     * @throws DCAPIException
     */
    public static String validateExpiryDateTime(String expiryDateTime, Long templateId, Long collectionId) throws DCAPIException
    {
        try {
            if (templateId == null) {
                // With no template given, the template mapped to the collection is used, so at
                // least one of templateId and collectionId must identify a template.
                templateId = DeploymentTemplateHandler.getDeployTemplateMapped(collectionId);
            }

            long depTime = new DeploymentTemplateHandler().getNextDeploymentTime(templateId, WakeOnLANCoreUtil.getServerOffsetTime());
            // The expiry string must match "yyyy-MM-dd HH:mm", and a parse failure ends in the
            // catch below as an internal error.
            long exTime = DateTime.dateInLong(expiryDateTime, "yyyy-MM-dd HH:mm");
            // The gap is in milliseconds, and whole hours come from integer division. If
            // deployment falls 3h59m after expiry, the gap gives 3 and returns errorMsg3; at 4h it
            // gives 4 and falls to errorMsg2. An expiry equal to or later than deployment returns
            // "Success".
            if (depTime > exTime && ((depTime - exTime)/ (60 * 60 * 1000)) <= 3) {
    		    return "dc.config.common.scheduler.errorMsg3";
            } else if (depTime > exTime) {
    		   return "dc.config.common.scheduler.errorMsg2";
            }
            return "Success";
        } catch (Exception ex) {
            patchMgmtLogger.log(Level.SEVERE, null, ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
    }

    /**
     * get UI Tab Method Name list for a collectionId
     * @param collectionId
     * @return List of tabs to be mapped with downoad status api component like patches, dependencyPatches
     */
    public List<String> getTabList(Long collectionId)
    {
        List<String> tabList = new ArrayList<>();
        try{
            PatchConfigUtil patchConfigUtil = new PatchConfigUtil();
            // The collection status, config ID, direct-download flag and PMP flag gathered here
            // drive the tab rules below.
            int collStatus = CollectionUtil.getCollectionStatus(collectionId);
            int configId =  CollectionUtilCore.getConfigIdForCollectionId(collectionId);
            patchConfigUtil.isContDeploymentEnabled(collectionId);
            boolean isDirectDownloadEnabled = PatchUtil.getInstance().isDSDirectDownloadEnabled();
            boolean isPatchConfig = false;
            boolean isSDConfig = false;
            boolean isAllPatchDownloaded = true;
            boolean isPatchUninstallConfig = (configId == 153) ? true : false;
            boolean isRegistryConfig = (configId == 110) ? true : false;
            boolean isPMP = CustomerInfoUtil.isPMP();
            boolean hasDepFileFailure = false;
            // Same patch lookup as in getDownloadStatusViewDetails, with null turned into an empty
            // array so the lists below are always built.
            Object patches[] = manualDeploymentUtil.getPatchIdsForColln(collectionId);

            if ( patches == null ) {
                patches = new Object[0];
            }
            List patchList = Arrays.asList(patches);
            // A non-empty result marks a dependency-file failure, which can show a failed-files
            // tab under either download mode.
            List failedPatchWithFiles = patchConfigUtil.getPatchesWithDownloadFailedFiles(patchList);
            if (failedPatchWithFiles != null && !failedPatchWithFiles.isEmpty()) {
                hasDepFileFailure = true;
            }

            if (patches != null ) {
                // Patches Status Check
                ArrayList patchArray = new ArrayList(Arrays.asList(patches));
                // Dependency Patches Status
                ArrayList depPatches_list = EPMPatchUtil.getInstance().getDependencyPatchesList(patchArray);
                if (depPatches_list != null) {
                    patchArray.addAll(depPatches_list);
                }
                isAllPatchDownloaded = getPatchStatusInStore(patchArray);
            }

            // Config 110 counts as a patch config only when isPMP is true, and 153 is a patch
            // config here even though it is excluded from the download-status map above.
            if (configId == 151 || configId == 153 || configId == 401 || configId == 800 || (isPMP && configId == 110)) { 
                isPatchConfig = true; 
            } else if (configId == 124 || configId == 451 || configId == 803) {
                isSDConfig = true;
            }

            // The local failure tab appears when any patch or dependency is in a listed store
            // status or a file failed. It is suppressed when the collection status is 13 or direct
            // download is on.
            if ((isAllPatchDownloaded == false || hasDepFileFailure) && collStatus != 13 && !isDirectDownloadEnabled) {
                tabList.add("download-failed-patches");
            }
            // Config 800 always satisfies isPatchConfig and 803 always satisfies isSDConfig, so
            // these two tabs depend only on the config ID.
            if (isPatchConfig && configId == 800) {
                tabList.add("linux-dep-download-status");
            }
            if (isSDConfig && configId == 803) {
                tabList.add("linux-dep-download-status");
            }
            // Under direct download, every patch config gets this tab except the registry (110)
            // and uninstall (153) configs, whether or not anything failed.
            if (isPatchConfig && !isRegistryConfig && !isPatchUninstallConfig && isDirectDownloadEnabled) { // patches which got failed when getting downloaded to DS
                tabList.add("ds-download-failed-patches");
            }
            if (isPatchConfig && hasDepFileFailure && isDirectDownloadEnabled) {
                tabList.add("ds-download-failed-files");
            }
        } catch (Exception ex) {
            // Errors are logged at INFO level and not rethrown, so the caller gets whatever tabs
            // were gathered so far instead of an exception.
            patchMgmtLogger.log(Level.INFO, null, ex);
        }
            return tabList;
    }


    /**
     * Returns true when no PatchStoreLocation row for the given patches has status 223, 246 or
     * 224. On any exception it returns false, so a failed lookup does not read as all downloaded.
     */
    public static boolean getPatchStatusInStore(List patchList)
    {
        String tableName = "PatchStoreLocation";
        boolean patchStatus = true;
        try {
            Column col1 = Column.getColumn(tableName, "STATUS_ID");
            Column col2 = Column.getColumn(tableName, "PATCHID");
            // The query combines a PATCHID criterion over every ID in the list with a STATUS_ID
            // criterion over the three listed values, so any matching row marks the set as not
            // fully downloaded.
            Criteria crit = new Criteria(col2, patchList.toArray(), 8);
            crit = crit.and(col1, new Integer[] { 223, 246, 224 }, 8);
            DataObject DO = ApiFactory.getEPMPersistence().get(tableName, crit);
            if (DO.isEmpty()) {
                return patchStatus;
            }
            patchMgmtLogger.log(Level.INFO, "The patches are not downloaded properly");
            patchStatus = false;

        }
        catch (Exception e) {
            patchMgmtLogger.log(Level.WARNING, "Exception while getting patch status in store", e);
            patchStatus = false;
        }
        return patchStatus;
    }
	
	
    public static HashMap getUploadRequiredPatches(HashMap data) {
        patchMgmtLogger.log(Level.INFO, () -> "ManualDeploymentService::getUploadRequiredPatches called. data:" + data);
        // Requires "patchIDs" to be an ArrayList of numeric strings. A missing key throws
        // NullPointerException and a non-numeric entry throws NumberFormatException, and neither
        // is caught here. Duplicates are removed before parsing, so ["5","5"] becomes [5].
        List<Long> patchIDs = ((ArrayList<String>) data.get("patchIDs")).stream().distinct().mapToLong(Long::parseLong).boxed().collect(Collectors.toList());
        // Missing keys default to false, and String.valueOf lets either a Boolean true or the text
        // "TRUE" in any case turn the flag on.
        boolean continueDeployment = Optional.ofNullable(data.get("continueDeployment")).map(String::valueOf).orElse("false").equalsIgnoreCase("true");
        boolean getDeployProperty = Optional.ofNullable(data.get("getDeployProperty")).map(String::valueOf).orElse("false").equalsIgnoreCase("true");
        List<Long> depPatches = Optional.of(patchIDs).map(ids -> {
            try {
                // A failed dependency lookup is logged and treated as no dependencies, so the
                // response then reports isDependencyReq false.
                return EPMPatchUtil.getInstance().getDependencyPatchesList((ArrayList) ids);
            } catch (Exception e) {
                patchMgmtLogger.log(Level.SEVERE,"Exception occurred during dependency patch extraction",e);
                return new ArrayList<Long>();
            }
        }).orElse(new ArrayList<>());
        List<HashMap<String, String>> uploadPatchData = PatchUploadUtil.getUploadPatches(patchIDs,Function.identity());
        patchMgmtLogger.log(Level.INFO,() -> "ManualDeploymentService::getUploadRequiredPatches uploadPatchData="+uploadPatchData);
        List<HashMap<String, String>> uploadDepPatchData = PatchUploadUtil.getUploadPatches(depPatches,Function.identity());
        patchMgmtLogger.log(Level.INFO,() -> "ManualDeploymentService::getUploadRequiredPatches uploadDepPatchData="+uploadDepPatchData);

        // Outside SAS, rows whose patch and language are already downloaded are dropped before
        // working out upload needs.
        List<HashMap<String, String>> uploadPatchDataFiltered = filterNotDownloadedPatch(uploadPatchData);
        patchMgmtLogger.log(Level.INFO,() -> "ManualDeploymentService::getUploadRequiredPatches uploadPatchDataFiltered" + uploadPatchDataFiltered);
        List<HashMap<String, String>> uploadDepPatchDataFiltered = filterNotDownloadedPatch(uploadDepPatchData);
        patchMgmtLogger.log(Level.INFO,() -> "ManualDeploymentService::getUploadRequiredPatches uploadDepPatchDataFiltered" + uploadDepPatchDataFiltered);
        List<Long> uploadPatchList = processUploadData(uploadPatchDataFiltered,PatchUploadUtil.uploadRequiredPatchId());
        List<Long> uploadDepPatchList = processUploadData(uploadDepPatchDataFiltered,PatchUploadUtil.uploadRequiredPatchId());
        // Holds when every requested ID needs an upload: for requests [1,2] with upload list [2]
        // it is false, and for an empty request it is true.
        boolean allPatchesUploadReq = new HashSet<>(uploadPatchList).containsAll(patchIDs);

        HashMap resp = new HashMap<>();
        resp.put("isDependencyReq", !uploadDepPatchList.isEmpty());
        resp.put("uploadPatches", uploadPatchList);
        // The message takes two counts, for example "1" of "2" when one of two requested patches
        // needs uploading.
        resp.put("message", I18N.getMsg("dc.common.no_of_patches_to_be_uploaded", String.valueOf(uploadPatchList.size()), String.valueOf(patchIDs.size())));
        resp.put("allPatchUploadRequired", allPatchesUploadReq);
        if(getDeployProperty) {
            // The merged prompt has its own "message" key, so a non-empty prompt replaces the
            // count message built above.
            resp.putAll(getDeployProperties(patchIDs,uploadPatchDataFiltered,uploadDepPatchDataFiltered,continueDeployment));
        }
        return resp;
    }

    // Outside SAS, drops rows whose patch and language are already downloaded successfully
    private static List<HashMap<String, String>> filterNotDownloadedPatch(List<HashMap<String, String>> patchData) {
        if(CustomerInfoUtil.isSAS()) {
            return patchData;
        }
        // Rows are keyed by the string form of each column, and the same key strings must be used
        // when reading the maps PatchUploadUtil returns.
        String patchID = Column.getColumn("Patch", "PATCHID").toString();
        String languageID = Column.getColumn("PMPatchLocation", "LANGUAGEID").toString();
        List<String> patches = patchData.stream().map(data -> data.get(patchID)).distinct().collect(Collectors.toList());
        Set<String> downloadSuccessPatches = PatchUploadUtil.getDownloadSuccessPatches(patches);
        // A row stays unless its "patch_language" key is in the success set: with patch "101" and
        // language "2", the row goes when "101_2" was downloaded.
        return patchData.stream().filter(patch -> !downloadSuccessPatches.contains(patch.get(patchID) + "_" + patch.get(languageID))).collect(Collectors.toList());
    }

    // Builds the upload prompt (message and buttons); empty when nothing needs uploading
    public static HashMap getDeployProperties(List<Long> patchIds, List<HashMap<String,String>> uploadPatchData, List<HashMap<String,String>> uploadDepPatchData, boolean continueDeployment) {
        patchMgmtLogger.log(Level.INFO,() -> "ManualDeploymentService::getDeployProperties called. patchIds="+ patchIds + "; continueDeployment=" + continueDeployment);
        // An empty request gives an empty map, the same result as "everything uploaded", so the
        // caller shows no prompt.
        if(patchIds.isEmpty()) {
            return new HashMap<>();
        }

        String depFor = "dependencyFor";
        String uploadSuccess = "221";

        String patchId = Column.getColumn("Patch", "PATCHID").toString();
        String language = Column.getColumn("PMPatchLocation", "LANGUAGEID").toString();
        String statusId = Column.getColumn("UploadedPatchDetails", "STATUS_ID").toString();

        // Suppliers delay the PatchUploadUtil transforms until a check needs them, and the
        // short-circuit below can skip them entirely.
        Supplier<List<HashMap<String,String>>> uploadedPatchData = () -> processUploadData(uploadPatchData,PatchUploadUtil.uploadedPatchData());
        Supplier<List<String>> noUploadReqMainPatch = () ->  processUploadData(uploadPatchData,PatchUploadUtil.toPatchId().andThen(PatchUploadUtil.findIdsOnlyPresentIn(patchIds)));


        BiPredicate<HashMap,HashMap> dependencyByLanguage = (depRow, row) -> depRow.get(depFor).equals(row.get(patchId)) && depRow.get(language).equals(row.get(language));
        // A row counts as uploaded only when its status equals uploadSuccess, and a missing status
        // is treated as not uploaded instead of throwing.
        Predicate<HashMap<String,String>> isUploaded = row -> row.get(statusId) != null && row.get(statusId).equals(uploadSuccess);
        BiPredicate<HashMap<String,String>,HashMap<String,String>> getDependencyForRow = (dep,row) -> dep.get(depFor).equals(row.get(patchId));
        BiPredicate<HashMap<String,String>,HashMap<String,String>> getPatchByLanguage = (depRow,row) -> depRow.get(language).equals(row.get(language));
        BiPredicate<HashMap<String,String>,String> getDependencyForById = (dep,id) -> dep.get(depFor).equals(id);
        // One uploaded dependency row for the same patch and language is enough here, because
        // anyMatch does not require all of them.
        Predicate<HashMap<String,String>> isDependencyUploaded = row ->  uploadDepPatchData.stream().filter(depRow -> getDependencyForRow.test(depRow,row)).filter(depRow -> getPatchByLanguage.test(depRow,row)).anyMatch(isUploaded);
        // Holds when no dependency row targets this patch in this language, and always holds when
        // there are no dependency rows.
        Predicate<HashMap<String,String>> notContainsDependency = row -> uploadDepPatchData.isEmpty() || uploadDepPatchData.stream().noneMatch(depRow -> dependencyByLanguage.test(depRow,row));
        Predicate<String> isDependencyUploadedCheckById = id -> uploadDepPatchData.stream().filter(depRow -> getDependencyForById.test(depRow,id)).anyMatch(isUploaded);
        // The by-ID checks ignore language and match only the dependencyFor value against the ID.
        Predicate<String> notContainsDepCheckById =  id -> uploadDepPatchData.isEmpty() || uploadDepPatchData.stream().map(row -> row.get(depFor)).noneMatch(depId -> depId.equals(id));

        // Example: patch row 101, language 1, status "221" with a dependency row for 101, language
        // 1 and no status. isUploaded holds, but the row has a dependency and none is uploaded, so
        // this supplier gives false.
        BooleanSupplier allPatchUploaded = () -> uploadPatchData.isEmpty() || uploadPatchData.stream().allMatch(row -> isUploaded.and(notContainsDependency.or(isDependencyUploaded)).test(row));
        BooleanSupplier allDependencyUploaded = () -> uploadDepPatchData.isEmpty() || uploadDepPatchData.stream().allMatch(isUploaded);
        BooleanSupplier anyUploadReqPatchUploaded = () -> patchIds.stream().anyMatch(pId -> uploadPatchData.stream().filter(row -> row.get(patchId).equals(pId.toString())).anyMatch(row -> isUploaded.and(notContainsDependency.or(isDependencyUploaded)).test(row)));
        // Applies the ID-based dependency checks to the IDs derived from the rows by toPatchId and
        // findIdsOnlyPresentIn(patchIds).
        BooleanSupplier anyMainPatchWithDependencyUploaded =  () -> noUploadReqMainPatch.get().stream().anyMatch(pId -> notContainsDepCheckById.or(isDependencyUploadedCheckById).test(pId));
        BooleanSupplier anyUploadedPatchAndDepUploaded = () -> uploadedPatchData.get().stream().anyMatch(row -> notContainsDependency.or(isDependencyUploaded).test(row));

        // No prompt is needed when every main row is uploaded with its dependencies satisfied and
        // every dependency row is uploaded as well.
        boolean allUploaded = allPatchUploaded.getAsBoolean() && allDependencyUploaded.getAsBoolean();
        if(allUploaded) {
            return new HashMap<>();
        }
        // The three checks run in order and stop at the first true one. In the example above, the
        // 101 row fails the first check for the same reason it failed allPatchUploaded.
        boolean anyUpload = anyUploadReqPatchUploaded.getAsBoolean() || anyMainPatchWithDependencyUploaded.getAsBoolean() || anyUploadedPatchAndDepUploaded.getAsBoolean();

        String allUploadRequired = I18N.getMsg("dc.common.all_patch_upload_required");
        String someUploadRequired = I18N.getMsg("dc.common.some_patches_requires_manual_upload");
        String proceedButton = I18N.getMsg("dc.common.PROCEED");
        String cancelButton = I18N.getMsg("dc.common.CANCEL");
        String closeButton = I18N.getMsg("dc.common.close_button");

        // When some patch is usable, the prompt offers proceed and cancel with the "some require
        // upload" message.
        if(!continueDeployment && anyUpload) {
            HashMap hm = new HashMap<>();
            hm.put("message", someUploadRequired);
            hm.put("acceptButton", proceedButton);
            hm.put("discardButton", cancelButton);
            return hm;
        }
        else if (!continueDeployment) {
            HashMap hm = new HashMap<>();
            hm.put("message",allUploadRequired);
            hm.put("discardButton",closeButton);
            return hm;
        }
        else if (anyUpload){
            HashMap hm = new HashMap<>();
            hm.put("message", someUploadRequired);
            hm.put("acceptButton", proceedButton);
            hm.put("discardButton", cancelButton);
            return hm;
        }
        else {
            HashMap hm = new HashMap<>();
            hm.put("message",allUploadRequired);
            hm.put("discardButton",closeButton);
            return hm;
        }
    }

    /**
     * Applies a transform to the row list and returns its result, which lets PatchUploadUtil
     * functions produce either ID lists or row lists through one call.
     */
    private static <T> T processUploadData(List<HashMap<String,String>> data, Function<List<HashMap<String,String>>, T> function) {
        return function.apply(data);
    }
}
