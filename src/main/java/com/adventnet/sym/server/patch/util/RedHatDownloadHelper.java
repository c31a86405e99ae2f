/*
 * Starts downloads of Red Hat binaries by choosing a Red Hat edition with valid certificates and
 * passing the path to RedhatPatchDownloadService for a customer tied to that edition. The
 * Properties entry point builds either a package (dependency) request or a patch request and hands
 * it to the matching overload. Package requests pick one edition by certificate and by the path
 * text. Patch requests try server, workstation and desktop in turn until a download reports status
 * 0 or 10010. When no edition succeeds, both fall back to Satellite and RHUI subscription checks
 * before reporting 10008.
 */
package com.adventnet.sym.server.patch.util;

import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadStatus;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.uems.patch_mgmt.redhat_settings.onpremise.api.v1.model.RedhatPackageDownloadRequest;
import com.me.uems.patch_mgmt.redhat_settings.onpremise.api.v1.model.RedhatPatchDownloadRequest;
import com.me.uems.patch_mgmt.redhat_settings.onpremise.api.v1.service.RedhatPatchDownloadService;
import com.me.uems.patch_mgmt.redhat_settings.onpremise.util.RedHatPatchUtil;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

public class RedHatDownloadHelper {
    /**
     * Shared by all methods; SOURCE_CLASS and a per-method name are passed to SyMLogger with each
     * message.
     */
    private static final Logger REDHAT_LOGGER = Logger.getLogger("RedhatPatchManagementLogger");
    private static final String SOURCE_CLASS = RedHatDownloadHelper.class.getName();
    /**
     * Created lazily by getInstance and reused afterwards; the class holds no other instance
     * state.
     */
    private static RedHatDownloadHelper redHatDownloadHelper = null;

    private RedHatDownloadHelper() {

    }

    /**
     * Returns the single instance and creates it on the first call. The private constructor leaves
     * this as the only way to obtain one.
     */
    public static RedHatDownloadHelper getInstance() {
        if(redHatDownloadHelper == null) {
            redHatDownloadHelper = new RedHatDownloadHelper();
        }

        return redHatDownloadHelper;
    }

    /**
     * Dispatches on isDependencyDownload. When true, it builds a package request from packageId,
     * packageName, fileName, downloadPath and storeFilePath. Otherwise it builds a patch request
     * and uses customerId. Each value is cast to a fixed type, so a key stored with another type
     * throws ClassCastException.
     */
    public DownloadStatus startDownloadOfRedHatBinary(Properties dloadProps) {
        // containsKey guards the Boolean unboxing. Properties is a Hashtable and rejects null
        // values, so a key that is present always has a non-null value here.
        if( dloadProps.containsKey("isDependencyDownload") && (Boolean)dloadProps.get("isDependencyDownload")) {
            Long packageId = (Long) dloadProps.get("packageId");
            String packageName = (String) dloadProps.get("packageName");
            String fileName = (String) dloadProps.get("fileName");
            String downloadPath = (String) dloadProps.get("downloadPath");
            String storeFilePath = (String) dloadProps.get("storeFilePath");

            RedhatPackageDownloadRequest packDownloadRequest = new RedhatPackageDownloadRequest(packageId, packageName, fileName, downloadPath, storeFilePath);
            return startDownloadOfRedHatBinary(packDownloadRequest);
        }
        else {
            Long patchId = (Long) dloadProps.get("patchId");
            Integer languageId = (Integer) dloadProps.get("languageId");
            String patchName = (String) dloadProps.get("patchName");
            String fileName = (String) dloadProps.get("fileName");
            Boolean checksumEnabled = (Boolean) dloadProps.get("checksumEnabled");
            // isValRequired must be present as an Integer because it is unboxed in the comparison
            // below. Only the value 1 turns validation on.
            Integer isValRequired = (Integer) dloadProps.get("isValRequired");
            String checksum = (String) dloadProps.get("checksum");
            String checksumType = (String) dloadProps.get("checksumType");
            String lastModifiedTime = (String) dloadProps.get("lastModifiedTime");
            String downloadPath = (String) dloadProps.get("downloadPath");
            String storeFilePath = (String) dloadProps.get("storeFilePath");

            RedhatPatchDownloadRequest patchDownloadRequest = new RedhatPatchDownloadRequest(patchId, languageId, patchName, fileName, checksumEnabled, isValRequired == 1, checksum, checksumType, lastModifiedTime, downloadPath, storeFilePath);

            Long customerId = (Long)dloadProps.get("customerId");
            return startDownloadOfRedHatBinary(customerId,patchDownloadRequest);
        }
    }

    /**
     * Chooses exactly one edition and makes a single download attempt, using the first customer id
     * listed for that edition. No other edition is tried if that download fails.
     */
    public DownloadStatus startDownloadOfRedHatBinary(RedhatPackageDownloadRequest request) {
        String sourceMethod = "startDownloadOfRedHatBinary";

        try {
            // Maps each edition name to the customer ids that hold valid certificates for it.
            // Every branch below reads only element 0 of the list, so an empty list throws.
            Map<String, List<Long>> applicableRedhatEditions = RedHatPatchUtil.getInstance().getCustomersWithValidCertificates();

            //First, checking in workstation certificates
            if(applicableRedhatEditions.containsKey("workstation") && request.downloadPath.contains("workstation")) {
                String edition = "workstation";
                Long customerId = applicableRedhatEditions.get(edition).get(0);

                return new RedhatPatchDownloadService(customerId).downloadFile(edition, request.downloadPath, request.storeFilePath, null);
            }
            else if(applicableRedhatEditions.containsKey("desktop") && request.downloadPath.contains("desktop")) {   //checking in desktop certificates after workstation
                String edition = "desktop";
                Long customerId = applicableRedhatEditions.get(edition).get(0);

                return new RedhatPatchDownloadService(customerId).downloadFile(edition, request.downloadPath, request.storeFilePath, null);
            }
            else if(applicableRedhatEditions.containsKey("server")) {  //at last, checking in server certificates
                String edition = "server";
                Long customerId = applicableRedhatEditions.get(edition).get(0);

                return new RedhatPatchDownloadService(customerId).downloadFile(edition, request.downloadPath, request.storeFilePath, null);
            }
            else {  //no edition with valid certificates could be used for this download
                // With no certified edition, the customer comes from CustomerInfoUtil rather than
                // from the request.
                Long customerId = CustomerInfoUtil.getInstance().getCustomerId();

                // A Satellite subscription returns status 0 with RHUI_SUB_SKIP_DLOAD, so callers
                // see the skip as success rather than failure.
                if(RedHatPatchUtil.getInstance().isRHSatelliteSubscriptionEnabled(customerId)){
                	return new DownloadStatus(0, I18N.getMsg("dc.patch.redhat.satellite_subscription_supported"), "RHUI_SUB_SKIP_DLOAD", "NO_I18N");
                }
                Long rhuiSubCount = RedHatPatchUtil.getInstance().getRHUISubscriptionCountInNetwork(customerId);
                boolean isRHUIDirectDownloadDisabled = RedHatPatchUtil.getInstance().isRHUIDirectDownloadDisabled(customerId);
                // The RHUI skip also requires direct download not to be disabled. For example, a
                // count of 3 with direct download disabled falls through to 10008.
                if(rhuiSubCount>0L && !isRHUIDirectDownloadDisabled){
                	return new DownloadStatus(0, I18N.getMsg("dc.patch.redhat.download_skip_rhui_subscription"), "RHUI_SUB_SKIP_DLOAD", "NO_I18N");
                }
                
                return new DownloadStatus(10008, "Download of redhat patch failed, valid certificates not exists", "", "NO_I18N");
            }
        }
        catch(Exception e) {
            SyMLogger.error(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Exception when dependency download in RedHatDownloadHelper.startDownloadOfRedHatBinary ::", e);
            throw new RuntimeException("Exception when dependency download in RedHatDownloadHelper.startDownloadOfRedHatBinary ::", e);
        }
    }

    /**
     * Tries server, then workstation, then desktop, and skips editions without certificates. Each
     * attempt uses that edition's first customer. The customerId argument is used only for log
     * messages and for the subscription checks after every attempt fails.
     */
    public DownloadStatus startDownloadOfRedHatBinary(Long customerId, RedhatPatchDownloadRequest request){
        String sourceMethod = "startDownloadOfRedHatBinary";

        try {
            Map<String, List<Long>> applicableRedhatEditions = RedHatPatchUtil.getInstance().getCustomersWithValidCertificates();

            //First, checking in server certificates
            if(applicableRedhatEditions.containsKey("server")) {
                String edition = "server";
                Long applicableCustomerId = applicableRedhatEditions.get(edition).get(0);

                DownloadStatus downloadStatus = startDownloadOfRedHatBinary(request, applicableCustomerId, edition);

                // Status 0 or 10010 ends the search and is returned unchanged. Any other status
                // logs a warning and moves on to the next edition.
                if(downloadStatus.getStatus() == 0 || downloadStatus.getStatus() == 10010) {
                    return downloadStatus;
                }
                else {
                    SyMLogger.warning(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Download of redhat patch failed with server certificates, customerId :: {0}. Hence, going to attempt with workstation certificates", customerId);
                }
            }

            //secondly, checking in workstation certificates after server
            if(applicableRedhatEditions.containsKey("workstation")) {
                String edition = "workstation";
                Long applicableCustomerId = applicableRedhatEditions.get(edition).get(0);

                DownloadStatus downloadStatus = startDownloadOfRedHatBinary(request, applicableCustomerId, edition);

                if(downloadStatus.getStatus() == 0 || downloadStatus.getStatus() == 10010) {
                    return downloadStatus;
                }
                else {
                    SyMLogger.warning(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Download of redhat patch failed with workstation certificates, customerId :: {0}. Hence, going to attempt with desktop certificates", customerId);
                }
            }

            //at last, checking in desktop certificates after workstation
            if(applicableRedhatEditions.containsKey("desktop")) {
                String edition = "desktop";
                Long applicableCustomerId = applicableRedhatEditions.get(edition).get(0);

                DownloadStatus downloadStatus = startDownloadOfRedHatBinary(request, applicableCustomerId, edition);

                if(downloadStatus.getStatus() == 0 || downloadStatus.getStatus() == 10010) {
                    return downloadStatus;
                }
                else {
                    SyMLogger.warning(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Download of redhat patch failed with desktop certificates, customerId :: {0}.", customerId);
                }
            }

            // Reached when no edition was certified or every attempt returned another status. It
            // then runs the same Satellite, RHUI and 10008 sequence as the package overload.
            if(RedHatPatchUtil.getInstance().isRHSatelliteSubscriptionEnabled(customerId)){
            	return new DownloadStatus(0, I18N.getMsg("dc.patch.redhat.satellite_subscription_supported"), "RHUI_SUB_SKIP_DLOAD", "NO_I18N");
            }
            Long rhuiSubCount = RedHatPatchUtil.getInstance().getRHUISubscriptionCountInNetwork(customerId);
            boolean isRHUIDirectDownloadDisabled = RedHatPatchUtil.getInstance().isRHUIDirectDownloadDisabled(customerId);
            if(rhuiSubCount>0L && !isRHUIDirectDownloadDisabled){
            	return new DownloadStatus(0, I18N.getMsg("dc.patch.redhat.download_skip_rhui_subscription"), "RHUI_SUB_SKIP_DLOAD", "NO_I18N");
            }
            
            return new DownloadStatus(10008, "Download of redhat patch failed, valid certificates not exists", "", "NO_I18N");
        }
        catch(Exception e) {
            // Exceptions are logged under this method name and rethrown as RuntimeException, so no
            // DownloadStatus is returned on failure.
            SyMLogger.error(REDHAT_LOGGER, SOURCE_CLASS, sourceMethod, "Exception when patch download in RedHatDownloadHelper.startDownloadOfRedHatBinary ::", e);
            throw new RuntimeException("Exception when patch download in RedHatDownloadHelper.startDownloadOfRedHatBinary ::", e);
        }
    }

    /**
     * Replaces ${edition} with the edition name and ${releasever} with the capitalised name. It
     * writes the result back into request.downloadPath, then downloads using the given customer's
     * certificates.
     */
    private DownloadStatus startDownloadOfRedHatBinary(RedhatPatchDownloadRequest request, Long customerId, String edition){
        RedhatPatchDownloadService patchDownloadService = new RedhatPatchDownloadService(customerId);
        // Example: edition workstation gives Workstation, and server gives Server.
        String releaseVersion = Character.toUpperCase(edition.charAt(0)) + edition.substring(1);

        String downloadPath = request.downloadPath;
        downloadPath = downloadPath.replace("${edition}",edition);
        // The substituted path is stored on the request object itself, not in a copy.
        request.downloadPath = downloadPath.replace("${releasever}",releaseVersion);

        return patchDownloadService.downloadFile(edition, request.downloadPath, request.storeFilePath, null);
    }
}
