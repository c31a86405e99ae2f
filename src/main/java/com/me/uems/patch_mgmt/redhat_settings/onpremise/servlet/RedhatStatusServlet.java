/*
 * Receives Red Hat certificate uploads and status reports from agents over HTTP POST, choosing the
 * action from the actionToCall parameter after parsing the resource and customer ids. A
 * certificate upload first claims a per-customer in-progress flag in the server cache and checks
 * the sender against the stored certificate record. It then writes the request body to the zip
 * path and verifies its SHA-256 checksum in downloadFile, unzips the certificates and tests CDN
 * reachability, saving the record after each stage. A finally block deletes the zip and its folder
 * and releases the flag taken by checkCacheIsCertUploadInProgress. The other three actions turn an
 * XML body into an AgentParams DataObject, flatten it with convertDOToProps and pass the
 * properties to RedHatPatchUtil.
 */
package com.me.uems.patch_mgmt.redhat_settings.onpremise.servlet;

import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.dc.patch.util.Utils;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.ChecksumProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.common.FileUploadUtil;
import com.me.uems.patch_mgmt.downloads.onpremise.offlinemeta.utils.LinuxOfflineMetaUtil;
import com.me.uems.patch_mgmt.redhat_settings.constants.RedhatSettingsConstant;
import com.me.uems.patch_mgmt.redhat_settings.constants.RhCertStatusCode;
import com.me.uems.patch_mgmt.redhat_settings.onpremise.api.v1.model.CDNReachabilityStatus;
import com.me.uems.patch_mgmt.redhat_settings.onpremise.api.v1.model.RedhatCertDetails;
import com.me.uems.patch_mgmt.redhat_settings.onpremise.api.v1.service.RedhatPatchDownloadService;
import com.me.uems.patch_mgmt.redhat_settings.onpremise.api.v1.service.RedhatPatchService;
import com.me.uems.patch_mgmt.redhat_settings.onpremise.util.RedHatPatchUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * Keeps no per-request fields; the only shared state is the per-customer boolean in the server
 * cache and this instance's monitor, which checkCacheIsCertUploadInProgress uses.
 */
public class RedhatStatusServlet extends HttpServlet {
    private static final Logger RH_LOGGER = Logger.getLogger("RedhatPatchManagementLogger");
    private static final String SOURCE_CLASS =  RedhatStatusServlet.class.getName();

    
    @Override
    public void init() throws ServletException {
        super.init();
    }

    /**
     * Responds 400 when the resource or customer id does not parse. Any exception that escapes
     * ends in 403, including a missing actionToCall, edition or expiryDate, since those throw
     * before the certUpload try block. An unknown actionToCall does nothing and leaves the default
     * status.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) {
    	String sourceMethod = "doPost";
        try {
            String actionToCall = request.getParameter("actionToCall");
            SyMLogger.info(RH_LOGGER, SOURCE_CLASS, sourceMethod, "RedhatStatusServlet : actionToCall : " + actionToCall);
        	SecurityRequestWrapper secureRequest = SecurityRequestWrapper.getInstance(request);
        	// Read for every action, but only the three XML actions use it.
        	Element element = secureRequest.getXMLParameter("zoho-inputstream");
        	Utils utils = new Utils();
            String resourceIdStr = request.getParameter("ResourceID");
            // ResourceID is preferred, and resourceId is read only when it is absent or empty. If
            // both are null, Long.parseLong throws NumberFormatException, so the request lands in
            // the 400 branch below.
            if(resourceIdStr == null || resourceIdStr.isEmpty()) {
                resourceIdStr = request.getParameter("resourceId");
            }
            Long resourceId;
            try {
                resourceId = Long.parseLong(resourceIdStr);
            }
            catch(NumberFormatException ex) {
                SyMLogger.warning(RH_LOGGER, SOURCE_CLASS, sourceMethod, "invalid resource id - {0}", resourceIdStr);
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }
            String customerIdStr = request.getParameter("customerId");
            Long customerId;
            try {
                customerId = Long.parseLong(customerIdStr);
            }
            catch(NumberFormatException ex) {
                SyMLogger.warning(RH_LOGGER, SOURCE_CLASS, sourceMethod, "invalid customer id - {0}", customerIdStr);
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }

                if(actionToCall.equals("certUpload")) {
                    String edition = request.getParameter("edition").toLowerCase();
                    String resourceName = request.getParameter("resourceName");
                    String vendorUrl = request.getParameter("vendorUrl");
                    String clientCert = request.getParameter("sslclientcert");
                    String clientKey = request.getParameter("sslclientkey");
                    String caCert = request.getParameter("sslcacert");
                    // Date takes this as milliseconds since the epoch. A non-numeric value throws
                    // outside the inner try and ends as 403 from the outer catch.
                    Long expiryDateunix = Long.parseLong(request.getParameter("expiryDate"));
                    Date expiryDate = new Date(expiryDateunix);
                    String checksum = request.getParameter("checksum");
                    
            		SyMLogger.info(RH_LOGGER, SOURCE_CLASS, sourceMethod, "certUpload props | edition : " + edition + " | resourceId : " + resourceId
            				+" | resourceName : " + resourceName + " | certName : " + clientCert + " | expiryDate : " + expiryDate);

                /* To prevent multiple certificate upload request from same customer
                 * If existing request in-progress state reject the incoming request
                 * warn : synchronized method
                 * */
                boolean isCertUploadInProgress = checkCacheIsCertUploadInProgress(customerId);
                // A refused request returns before the try, so its finally does not clear the flag
                // that the other, still-running upload owns.
                if(isCertUploadInProgress) {
                    SyMLogger.warning(RH_LOGGER, SOURCE_CLASS, sourceMethod, "Request Denied: Certificate upload already in-progress state for the customer");
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Request Refused");
                    return;
                }
                // The name goes into the stored record, while the path is where downloadFile
                // writes the body; both are keyed by customer and the lower-cased edition.
                String zipFileName = RedhatSettingsConstant.CERT_ZIP_FILE.apply(customerId, edition);
                String zipFilePath = RedHatPatchUtil.getInstance().getRedhatCertZipFilePath(customerId, edition);
                
                try {
                    RedhatPatchService redhatPatchService = new RedhatPatchService(customerId);

                    boolean isFileFromRedhatMachine = redhatPatchService.isRedhatResource(resourceId);
                    if(!isFileFromRedhatMachine){
                        SyMLogger.warning(RH_LOGGER, SOURCE_CLASS, sourceMethod, "File uploaded by unknown resource");
                        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                        return;
                    }

                    // An empty Optional means no record exists for this edition, and the
                    // new-record branch below then assumes auto upload.
                    RedhatCertDetails  uploadedCertificateDetails = redhatPatchService.getUploadedCertificateDetails(edition).orElse(null);
                    if(uploadedCertificateDetails != null) {
                        SyMLogger.info(RH_LOGGER, SOURCE_CLASS, sourceMethod, "Auto upload: " + uploadedCertificateDetails.isAutoUpload());
                    	// for manual cert upload, file upload request must only come from selected redhat resource
                        if(!uploadedCertificateDetails.isAutoUpload()) {
                            // Both sides are Long objects, so equals compares them by value rather
                            // than by reference.
                            if(!resourceId.equals(uploadedCertificateDetails.getResourceId())) {
                                SyMLogger.warning(RH_LOGGER, SOURCE_CLASS, sourceMethod, "File uploaded resource and chosen resource are different!");
                                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                                return;
                            }
                        }
                        else {
                            // already valid certificate found, no need for new certificates
                            if(RhCertStatusCode.CERT_VALID_DOMAIN_REACHABLE_STATUS_CODE.getRemark().equals(uploadedCertificateDetails.getRemarks())) {
                                SyMLogger.warning(RH_LOGGER, SOURCE_CLASS, sourceMethod, "Bad Request: valid certificates exists, agent trying to upload new certificates");
                                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                                return;
                            }
                            else if(uploadedCertificateDetails.getRetryCount() == 10) {
                                SyMLogger.warning(RH_LOGGER, SOURCE_CLASS, sourceMethod, "Bad Request: certificate upload retry exceeded!");
                                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                                return;
                            }
                        }
                    }

                    // Edition is checked without an extension. The three certificate names are
                    // checked with pem, and only when present. Any failure gives 403 before
                    // anything is written.
                    if (FileUploadUtil.hasVulnerabilityInFileName(edition)) {
                        SyMLogger.warning(RH_LOGGER, SOURCE_CLASS, sourceMethod, "RedhatStatusServlet : Going to reject certUpload : edition param has vulnerability");
                        response.sendError(HttpServletResponse.SC_FORBIDDEN, "Request Refused");
                        return;
                    }
                    if ((clientCert != null && FileUploadUtil.hasVulnerabilityInFileName(clientCert, "pem"))
                            || (clientKey != null && FileUploadUtil.hasVulnerabilityInFileName(clientKey, "pem"))
                            || (caCert != null && FileUploadUtil.hasVulnerabilityInFileName(caCert, "pem"))) {
                        SyMLogger.warning(RH_LOGGER, SOURCE_CLASS, sourceMethod, "RedhatStatusServlet : Going to reject certUpload : filename has vulnerability");
                        response.sendError(HttpServletResponse.SC_FORBIDDEN, "Request Refused");
                        return;
                    }

                    // Reads the whole request body into the zip path; any result other than
                    // Success is recorded as a checksum mismatch.
                    String status = downloadFile(request, zipFilePath, ChecksumProvider.ChecksumType.SHA_256.getValue());
                    boolean success = (status.equals("Success")) ? true : false ;				
                    Integer statusCode = (success)?RhCertStatusCode.CERT_UPLOAD_SUCCESS_STATUS_CODE.getStatusCode() : RhCertStatusCode.CERT_ZIP_CHECKSUM_MISMATCH_STATUS_CODE.getStatusCode();
                    String remarks = (success)?RhCertStatusCode.CERT_UPLOAD_SUCCESS_STATUS_CODE.getRemark() : RhCertStatusCode.CERT_ZIP_CHECKSUM_MISMATCH_STATUS_CODE.getRemark();

                    RedhatCertDetails redhatCertDetails;
                    if(uploadedCertificateDetails != null) {
                         // Keeps the stored autoUpload flag and retry count and replaces the rest
                         // of the record with this request's values.
                         redhatCertDetails = new RedhatCertDetails(edition, resourceId, vendorUrl, clientCert, clientKey, caCert, zipFileName, expiryDate, uploadedCertificateDetails.isAutoUpload(), uploadedCertificateDetails.getRetryCount(), checksum, statusCode, remarks, null);
                    }
                    else {
                        //Assume auto upload support and add new certificate
                        redhatCertDetails = new RedhatCertDetails(edition, resourceId, vendorUrl, clientCert, clientKey, caCert, zipFileName, expiryDate, true, 0, checksum, statusCode, remarks, null);
                    }
                    // A checksum failure counts as one retry, and the count is raised before
                    // updateStatusOnRetryExceeds receives the reason.
                    if(!success) {
                        String failureReason = "integrity verification failure";
                        redhatCertDetails.setRetryCount(redhatCertDetails.getRetryCount()+1);
                        redhatCertDetails.updateStatusOnRetryExceeds(failureReason);
                    }
                    // The record is saved and the JSON regenerated before the 403 below, so a
                    // failed upload still leaves its status and retry count stored.
                    redhatPatchService.addOrUpdateRedhatCertDetails(redhatCertDetails);
                    redhatPatchService.generateRedhatCertDetailsJson(null);
                    // request refused due to integrity issue
                    if(!success) {
                        response.sendError(HttpServletResponse.SC_FORBIDDEN, "Request Refused");
                        return;
                    }
            		SyMLogger.info(RH_LOGGER, SOURCE_CLASS, sourceMethod, "File received in server"+zipFilePath);

                    // file is received in server successfully, so perform domain reachability check
                    boolean downloadSuccess = false;
                    // Stays empty if the check throws anything other than IAMSecurityException, so
                    // that case passes an empty reason to updateStatusOnRetryExceeds.
                    String failureReason = "";
                    try {
                        // Unzip runs before the reachability check. An IAMSecurityException from
                        // it skips the check and sets the zip-format reason.
                        redhatPatchService.unzipRhCertificates(edition);
                        SyMLogger.info(RH_LOGGER, SOURCE_CLASS, sourceMethod, "Going to perform domain reachability check");
                        Map<String, String> certFileMap=new HashMap<String, String>();
                        certFileMap.put("sslclientcert", clientCert);
                        certFileMap.put("sslclientkey", clientKey);
                        certFileMap.put("sslcacert", caCert);
                        CDNReachabilityStatus redhatCDNServerStatus = new RedhatPatchDownloadService(customerId).isRedhatCDNServerReachable(edition, true, certFileMap);
                        downloadSuccess = redhatCDNServerStatus.isCDNReachable();
                        failureReason = redhatCDNServerStatus.getMessage();
                    }
                    catch(IAMSecurityException e) {
                        failureReason = "improper ZIP file format. Contact support.";
                        SyMLogger.error(RH_LOGGER, SOURCE_CLASS, sourceMethod, "Exception occurred when unzip certificates :: ", e);
                    }
                    catch(Exception e) {
                        SyMLogger.error(RH_LOGGER, SOURCE_CLASS, sourceMethod, "Domain reachability check failure :: ", e);
                    }
                    
                    // Any path that did not set downloadSuccess, including both catches above,
                    // gives the invalid-certificate, unreachable code.
                    statusCode = (downloadSuccess)?RhCertStatusCode.CERT_VALID_DOMAIN_REACHABLE_STATUS_CODE.getStatusCode() : RhCertStatusCode.CERT_INVALID_DOMAIN_UNREACHABLE_STATUS_CODE.getStatusCode();
                    remarks = (downloadSuccess)?RhCertStatusCode.CERT_VALID_DOMAIN_REACHABLE_STATUS_CODE.getRemark() : RhCertStatusCode.CERT_INVALID_DOMAIN_UNREACHABLE_STATUS_CODE.getRemark();
                    redhatCertDetails.setStatusCode(statusCode);
                    redhatCertDetails.setRemarks(remarks);

                    // Success resets retries to 0 and starts the Linux offline meta task; failure
                    // adds one retry, as the checksum branch does.
                    if(downloadSuccess) {
                        redhatCertDetails.setRetryCount(0);
                        SyMLogger.info(RH_LOGGER, SOURCE_CLASS, sourceMethod, "Initiating linux offline meta download");
                        LinuxOfflineMetaUtil.getInstance().invokeLinuxOfflineMetaTask(null);
                    }
                    else {
                        redhatCertDetails.setRetryCount(redhatCertDetails.getRetryCount()+1);
                        redhatCertDetails.updateStatusOnRetryExceeds(failureReason);
                    }
                    // Second save of the same record; it overwrites the upload-success status
                    // written before the reachability check.
                    redhatPatchService.addOrUpdateRedhatCertDetails(redhatCertDetails);
                    redhatPatchService.generateRedhatCertDetailsJson(null);
                }				

                finally {
                    // remove the received zip file and its extraction folder
                    File certZipFile = new File(zipFilePath);
                    // Runs for every request that got past the in-progress check, whether it
                    // succeeded or not. Files are removed only when the zip exists and edition
                    // passes the filename check, while the flag below is cleared in every case.
                    if(certZipFile.exists() && !FileUploadUtil.hasVulnerabilityInFileName(edition)) {
                        certZipFile.delete();
                        String zipFolderPath = RedHatPatchUtil.getInstance().getRedhatCertZipFolderPath(customerId, edition);
                        ApiFactoryProvider.getFileAccessAPI().deleteDirectory(zipFolderPath);
                    }
                    // upload request finished, clear cacheKey to allow new upload request
                    clearCacheCertUploadInProgressState(customerId);
                }
        	}
            else if(actionToCall.equals("updateCertUploadStatusCode")) {
        	    // A null or empty XML string is skipped, and the response keeps its default
        	    // status.
        	    String strXml = utils.XMLElementToXMLString(element);
        	    if(strXml!=null && !strXml.isEmpty()) {
            	    DataObject versionDO = SyMUtil.convertXMLToDO(strXml.getBytes());
            		Properties statusProps = convertDOToProps(versionDO);
            		SyMLogger.info(RH_LOGGER, SOURCE_CLASS, sourceMethod, "UpdateCertUploadStatusCode props : " + statusProps);
            		// Unlike the two actions below, this update also receives the customer id.
            		RedHatPatchUtil.getInstance().updateRhCertUploadStatus(customerId, resourceId, statusProps);
        		}
            }
            else if(actionToCall.equals("validateStatusUpdate")) {
        	    String strXml = utils.XMLElementToXMLString(element);
        	    if(strXml!=null && !strXml.isEmpty()) {
            	    DataObject versionDO = SyMUtil.convertXMLToDO(strXml.getBytes());
            		Properties validationProps = convertDOToProps(versionDO);
            		SyMLogger.info(RH_LOGGER, SOURCE_CLASS, sourceMethod, "validateStatusUpdate props : " + validationProps);
            		// Keyed only by resource id; the parsed customer id is not passed on.
            		RedHatPatchUtil.getInstance().updateRhSubscriptionValidationStatus(resourceId, validationProps);
        		}
            }
            else if(actionToCall.equals("updateRHUISubscription")) {
                String strXml = utils.XMLElementToXMLString(element);
                if(strXml!=null && !strXml.isEmpty()) {
                    DataObject redhatRHUISubDO = SyMUtil.convertXMLToDO(strXml.getBytes());
    
                    Properties subscriptionProps = convertDOToProps(redhatRHUISubDO);
                    SyMLogger.info(RH_LOGGER, SOURCE_CLASS, sourceMethod, "updateRHUISubscription props : " + subscriptionProps);
    
                    // Same XML-to-properties path as the two actions above, stored as RHUI
                    // subscription details for the resource.
                    RedHatPatchUtil.getInstance().addRHUISubscriptionDetails(resourceId, subscriptionProps);
                }
            }
        }
        catch (Exception ex) {
            SyMLogger.error(RH_LOGGER, SOURCE_CLASS, sourceMethod, "Exception in RedhatStatusServlet.doPost ", ex);
            try {
                // An IOException from sendError is only logged, and the response is left as it is.
                response.sendError(HttpServletResponse.SC_FORBIDDEN, "Request Refused");
            }
            catch (IOException exx) {
                SyMLogger.error(RH_LOGGER, SOURCE_CLASS, sourceMethod, "Exception while sending error status ", exx);
            }
        }
    }

    /**
     * Returns Success or Failed. Failed means the write, size read or checksum step threw, or the
     * computed checksum of type checkSumType differs from the checksum request parameter. On
     * Failed the written file is deleted, so a file remains at the path only after Success.
     */
    private String downloadFile(HttpServletRequest request, String destnAbsoluteFileName, String checkSumType) {
    	String sourceMethod = "downloadFile";
    	String status = "Success"; 
        Long correctFileSize = Long.valueOf(request.getContentLength());
        // A missing parameter is null, which never equals the computed checksum, so the upload
        // fails.
        String checkSumValue = request.getParameter("checksum");
    	try {
            InputStream appIn = request.getInputStream();
            ApiFactoryProvider.getFileAccessAPI().writeFile(destnAbsoluteFileName, appIn);
            // The size appears only in the mismatch log line.
            long receivedFileSize = ApiFactoryProvider.getFileAccessAPI().getFileSize(destnAbsoluteFileName);
            SyMLogger.info(RH_LOGGER, SOURCE_CLASS, sourceMethod, "Receiving file from agent");
            String checkSum = PatchUtil.getInstance().getCheckSumByType(destnAbsoluteFileName,checkSumType);
            if(!checkSum.equals(checkSumValue)){
            	SyMLogger.info(RH_LOGGER, SOURCE_CLASS, sourceMethod, "error in receiving redhat sync file : Received File Size - "+receivedFileSize+" | server generated checksum - "+checkSum+" | checksum from agent - "+checkSumValue);
    			status = "Failed";
    		}
        }		
        catch (Exception e) {
            SyMLogger.error(RH_LOGGER, SOURCE_CLASS, sourceMethod, "Exception occurred : ",e);
            status = "Failed";
		} finally {
			// Errors while deleting are logged and do not change the returned status.
			try {
				if(status.equalsIgnoreCase("Failed")) {
                    boolean delStatus = ApiFactoryProvider.getFileAccessAPI().deleteFile(destnAbsoluteFileName);
                    SyMLogger.info(RH_LOGGER, SOURCE_CLASS, sourceMethod, "deleting invalid file "+destnAbsoluteFileName+" | delete status - "+delStatus);
				}
			} catch (Exception ex) {
                SyMLogger.error(RH_LOGGER, SOURCE_CLASS, sourceMethod, "Exception occurred in finally : ", ex);
			}
			
		}
    	return status;
    }
    
    /**
     * Turns each AgentParams row into a PARAM_NAME to PARAM_VALUE entry, so a later row with the
     * same name overwrites an earlier one. A DataAccessException is logged and the entries read so
     * far are returned. Properties rejects null keys and values, so a row missing either throws
     * NullPointerException, which reaches doPost's outer catch as 403.
     */
    private Properties convertDOToProps(DataObject dataObject) {
        String sourceMethod = "convertDOToProps";
        Properties props = new Properties();

        try {
            Iterator iter = dataObject.getRows("AgentParams");

            while(iter.hasNext()) {
                Row paramsRow = (Row) iter.next();
                String value = (String) paramsRow.get("PARAM_VALUE");
                String key = (String) paramsRow.get("PARAM_NAME");
                props.put(key, value);
            }
        }
        catch(DataAccessException ex) {
            SyMLogger.error(RH_LOGGER, SOURCE_CLASS, sourceMethod, "Exception while converting agent-params-data to props", ex);
        }

        return props;
    } 
    
    /**
     * Check and set happen under this servlet's monitor, so two uploads for one customer on this
     * instance cannot both see the flag unset. When the flag is set it returns true and changes
     * nothing. Otherwise it sets the flag and returns false, and the caller then owns the flag and
     * must clear it. Example: uploads A and B for customer 5 arrive together; A gets false and
     * sets the flag, B gets true and is refused with 400.
     */
    private synchronized boolean checkCacheIsCertUploadInProgress(final Long customerId) {

    	final String certUploadInProgressCacheKey  = RedhatSettingsConstant.CERT_UPLOAD_IN_PROGRESS_CACHE.apply(customerId);
		Boolean isCertUploadInProgress = CacheAccess
		.getBooleanImpl().ServerCache.key(certUploadInProgressCacheKey).get();

    	// A missing key reads as null and counts as not in progress.
    	if (isCertUploadInProgress != null && isCertUploadInProgress ) { 
    		return true;
    	}
    	else {
    		CacheAccess
        	.getBooleanImpl().ServerCache.key(certUploadInProgressCacheKey).set(true);
			return false;
    	}
	}
    
    /**
     * Not synchronized; removing the key lets the next upload for this customer claim the flag.
     */
    private void clearCacheCertUploadInProgressState(final Long customerId) {
    	final String certUploadInProgressCacheKey = RedhatSettingsConstant.CERT_UPLOAD_IN_PROGRESS_CACHE.apply(customerId);
		CacheAccess
		.getBooleanImpl().ServerCache.key(certUploadInProgressCacheKey).remove();
	}
}
