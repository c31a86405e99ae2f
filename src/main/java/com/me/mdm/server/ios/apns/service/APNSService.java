/*
 * Implements the APNs certificate service behind the enrollment API: adding, reading, renewing and
 * removing the server's push certificate. Each request first resolves a missing customer ID to -1
 * and then delegates storage, parsing and backup to the shared APNsCertificateHandler. Adding a
 * certificate writes any imported private key before the certificate file is uploaded, and only
 * then stores the notification emails and Apple ID against the resulting certificate ID. Removal
 * is guarded by device, DEP-server and configurator checks and a successful backup, and runs with
 * the thread-local customer filter switched off. Removal then deletes all certificate rows in one
 * transaction before updating user-facing messages.
 */
package com.me.mdm.server.ios.apns.service;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.sym.server.mdm.certificates.CertificateUtil;
import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;
import com.adventnet.sym.server.mdm.message.MDMMessageHandler;
import com.adventnet.sym.server.mdm.util.MDMEventLogHandler;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.mdm.api.APIUtil;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.core.enrollment.AppleConfiguratorEnrollmentHandler;
import com.me.mdm.core.ios.adep.AppleDEPServerConstants;
import com.me.mdm.files.FileFacade;
import com.me.mdm.server.adep.DEPEnrollmentUtil;
import com.me.mdm.server.customer.MDMCustomerInfoUtil;
import com.me.mdm.server.factory.MDMApiFactoryProvider;
import com.me.mdm.server.ios.apns.APNSCommunicationErrorHandler;
import com.me.mdm.server.ios.apns.APNsCertificateHandler;
import com.me.mdm.server.ios.apns.APNsCertificateImpl;
import com.me.mdm.server.ios.apns.APNsWakeUpProcessorWrapper;
import com.me.mdm.server.ios.apns.model.APNSRequestModel;
import com.me.mdm.server.ios.apns.model.APNSResponseModel;
import com.me.mdm.server.metracker.MEMDMTrackParamManager;
import com.me.mdm.server.util.MDMFeatureParamsHandler;
import com.me.mdm.server.util.MDMTransactionManager;
import com.me.mdm.uem.actionconstants.EventAction;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import mdm.mdm.source.server.com.me.mdm.api.enrollment.apple.apns.file.ApnsFileFacade;

import org.json.JSONArray;
import org.json.JSONObject;

public class APNSService implements APNsCertificateImpl {

    Logger logger = Logger.getLogger("MDMEnrollment");
    /**
     * One handler instance serves every call on this service; all certificate reads, uploads,
     * backups and detail updates go through it.
     */
    private APNsCertificateHandler handlerInstance = new APNsCertificateHandler();

    /**
     * Runs only when an upload ID other than null or -1 is given and the AllowToImportAPNsCert
     * feature parameter is on; otherwise it returns without doing anything.
     */
    public void uploadPrivateKeyIfImportAPNsCertFeatureParamEnabled(APNSRequestModel apnsRequestModel) {
        try {
            Long privateFileId = apnsRequestModel.getPrivateKeyUploadID();
            if (privateFileId != null && privateFileId != -1L && MDMFeatureParamsHandler.getInstance().isFeatureEnabled("AllowToImportAPNsCert")) {
                String privateFilePath = FileFacade.getInstance().getLocalPathForFileID(privateFileId);
                // The uploaded key is read fully into memory in 4096-byte chunks, then written
                // over the private key path recorded in the CSR info, so the next certificate
                // upload is paired with this key.
                try (InputStream inputStream = ApiFactoryProvider.getFileAccessAPI().getInputStream(privateFilePath)) {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int bufLen = 0;
                    while ((bufLen = inputStream.read(buf)) != -1) {
                        byteArrayOutputStream.write(buf, 0, bufLen);

                    }

                    byte[] data = byteArrayOutputStream.toByteArray();
                    JSONObject csrInfo = APNsCertificateHandler.getCSRInfo();
                    // Falls back to "--" when the CSR info has no key location; the write is
                    // attempted with that value regardless.
                    String filePath = csrInfo.optString("PRIVATEKEY_LOCATION", "--");
                    ApiFactoryProvider.getFileAccessAPI().writeFile(filePath, data);
                    logger.log(Level.INFO, "Successfully swapped Pivate Key");
                }
            }
        } catch (Exception e) {
            // Any failure, including a failed read or write, is reported to the caller only as the
            // generic COM0004 error.
            logger.log(Level.SEVERE, "Exception in importing APNS", e);
            throw new APIHTTPException("COM0004");
        }

    }


    @Override
    public void addApnsCertificate(APNSRequestModel apnsRequestModel, HttpServletRequest request) throws Exception {
        logger.log(Level.INFO, "Inside Add Apns certificate Service..");
        try {
            Long customerId = apnsRequestModel.getCustomerId();
            customerId = (customerId == null) ? -1L : customerId;
            String userName = apnsRequestModel.getUserName();
            // The private key must be in place before the certificate file is uploaded, since the
            // upload step runs after it.
            uploadPrivateKeyIfImportAPNsCertFeatureParamEnabled(apnsRequestModel);
            uploadApnsFile(customerId, userName, apnsRequestModel.getCertificateUploadID());
            String emailId = "";
            String appleId = "";

            appleId = apnsRequestModel.getAppleID();
            List<String> mailIds = apnsRequestModel.getNotificationEmail();
            // Joins the notification emails with commas, for example ["a@x", "b@y"] becomes
            // "a@x,b@y"; a null or empty list throws here and surfaces as COM0004.
            StringBuilder rec = new StringBuilder();
            rec.append(mailIds.get(0));
            for (int index = 1; index < mailIds.size(); index++) {
                rec.append(",");
                rec.append(mailIds.get(index));
            }
            emailId = rec.toString();
            // The certificate ID is read only after the upload step, so the email and Apple ID
            // below are stored against the details present after the new file was processed.
            Long certificateID = handlerInstance.getAPNSDetail().getLong("CERTIFICATE_ID");

            HashMap details = new HashMap();
            details.put("EMAIL_ADDRESS", emailId);
            details.put("APPLE_ID", appleId);

            handlerInstance.addOrUpdateCertificateDetails(details, certificateID);

            if(apnsRequestModel.getCompanyName() != null) {
                String newCompanyName = String.valueOf(apnsRequestModel.getCompanyName());
                MDMCustomerInfoUtil.getInstance().updateCompanyName(customerId, newCompanyName);
            }
            // Re-shows the PORT_FOR_TOOLS_BLOCKED message once the certificate has been added.
            MessageProvider.getInstance().unhideMessage("PORT_FOR_TOOLS_BLOCKED");

        } catch (APIHTTPException ex) {
            logger.log(Level.SEVERE, "ApiHttpException in Add/renew Apns.. ", ex);
            throw ex;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in Add/renew Apns.. ", ex);
            throw new APIHTTPException("COM0004");
        }
    }

    private void uploadApnsFile(Long customerId, String userName, Long uploadID) throws Exception {
        try {
            JSONObject uploadApi = new JSONObject();
            String filePath = FileFacade.getInstance().getLocalPathForFileID(uploadID);
            File fileToUpload = new File(filePath);
            // Rejects files whose type is not an allowed certificate MIME type with COM0014 before
            // anything is handed to the handler.
            if (APIUtil.isAllowedCertificateMimeType(fileToUpload) == false) {
                throw new APIHTTPException("COM0014");
            }
            uploadApi.put("CERTIFICATE_FILE_UPLOAD", fileToUpload);
            uploadApi.put("USER_NAME", userName);
            uploadApi.put("CUSTOMER_ID", customerId);
            handlerInstance.uploadAPNsCertificate(uploadApi);
        } catch (APIHTTPException ex) {
            logger.log(Level.WARNING, "API Exception in uploadApnsApiRequest()..", ex.getMessage());
            throw ex;
        } catch (IOException ex) {
            throw new APIHTTPException(ex.getMessage());
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in uploadApnsApiRequest()..", ex);
            throw ex;
        }
    }


    @Override
    public APNSResponseModel getApnsCertificate(APNSRequestModel apnsRequestModel) throws Exception {
        //APNS Details
        APNSResponseModel apnsResponseModel = getAPNSDetail();
        // With no stored certificate the caller still gets an empty model, so the company and
        // upload flags below are always set.
        if (apnsResponseModel == null) {
            apnsResponseModel = new APNSResponseModel();
        }
        if (apnsResponseModel.getErrorCode() != null) {
            // Turns the numeric error code into a message key: 1001 gives APNS_Expired and any
            // other non-null code gives APNS_Revoked.
            String apiErrorMsg = getApiErrorMsg(Integer.parseInt(apnsResponseModel.getErrorCode().toString()));
            apnsResponseModel.setErrorMsg(apiErrorMsg);
        }
        Long customerId = apnsRequestModel.getCustomerId();
        customerId = (customerId == null) ? -1L : customerId;
        if (customerId != null && customerId != -1) {
            String companyName = MDMApiFactoryProvider.getMDMUtilAPI().getOrgName(customerId);
            // A fixed default organisation name is shown as a single space so it is not offered as
            // the customer's own company name.
            if (companyName.equals("ManageEngine")) {
                apnsResponseModel.setCompany_name(" ");
            } else {
                apnsResponseModel.setCompany_name(companyName);
            }
        }

        // Tells the client whether this login may upload a PEM file and whether any Apple devices
        // are enrolled; the second flag is true only when the managed Apple device count is above
        // zero.
        apnsResponseModel.setAllowedToUploadAPNSPemFile(new ApnsFileFacade().isAllowedUploadApnsPemFile(apnsRequestModel.getLogInId()));
        apnsResponseModel.setAppleDevicesEnrolledCount(ManagedDeviceHandler.getInstance().getAppleManagedDeviceCount() > 0);

        return apnsResponseModel;
    }

    @Override
    public APNSResponseModel removeApnsCertificate(APNSRequestModel apnsRequestModel, HttpServletRequest request) throws Exception {
        Long customerId = apnsRequestModel.getCustomerId();
        customerId = (customerId == null) ? -1L : customerId;
        return removeAPNsCertificate(apnsRequestModel.getUserName(), customerId);
    }

    @Override
    public void modifyApnsCertificate(APNSRequestModel apnsRequestModel, HttpServletRequest request) throws Exception {
        updateApnsCertificate(apnsRequestModel);
    }

    /**
     * Removal is refused while anything still depends on the certificate: managed Apple devices
     * (APNS011), configured DEP servers (APNS010), unassigned configurator devices (APNS012), or a
     * failed backup (APNS009); only when all checks pass is the removed flag set to true.
     */
    public APNSResponseModel removeAPNsCertificate(String userName, Long customerId) throws Exception {
        APNSResponseModel apnsResponseModel = new APNSResponseModel();
        apnsResponseModel.setAPNSRemoved(Boolean.FALSE);
        try {
            // Customer filtering is turned off so device and server counts cover all customers;
            // the finally block turns it back on whatever happens.
            CustomerInfoThreadLocal.setSkipCustomerFilter("true");
            int managedIOSCount = ManagedDeviceHandler.getInstance().getAppleManagedDeviceCount();

            if (managedIOSCount > 0) {
                logger.log(Level.SEVERE, "The number of managed IOS devices is greater than 0 {0}", managedIOSCount);
                throw new APIHTTPException("APNS011");
            }

            Criteria cri = null;
            JSONArray depServerDetails = DEPEnrollmentUtil.getDEPServerDetails(cri);

            if (depServerDetails.length() > 0) {
                logger.log(Level.INFO, "the number of dep server {0}", depServerDetails.length());
                // The error names ABM if any server is not an educational institution and ASM only
                // if all are; for two servers [educational, business] the first sets ASM and the
                // second sets ABM and stops the loop.
                String serverType = "ABM";
                for (int index = 0; index < depServerDetails.length(); index++) {
                    JSONObject jo = (JSONObject) depServerDetails.get(index);
                    if (!jo.optString("ORG_TYPE").equals(AppleDEPServerConstants.DEP_ORG_TYPE_EDUCATIONAL_INSTITUTION.toString())) {
                        serverType = "ABM";
                        break;
                    } else {
                        serverType = "ASM";
                    }
                }

                throw new APIHTTPException("APNS010", new Object[]{serverType});

            }

            AppleConfiguratorEnrollmentHandler enrollHandler = new AppleConfiguratorEnrollmentHandler();
            int appleConfDetails = enrollHandler.getUnassignedDeviceCount(-1L);

            if (appleConfDetails > 0) {
                logger.log(Level.SEVERE, "the number of apple config devices {0}", appleConfDetails);
                throw new APIHTTPException("APNS012");
            }

            // Nothing is deleted unless the APNs and CSR details were backed up first.
            boolean isAPNsBackupCompleted = handlerInstance.backupAPNsandCSRDetails();
            if (isAPNsBackupCompleted == false) {
                logger.log(Level.SEVERE, "APNs Backup Failed");
                throw new APIHTTPException("APNS009");
            } else {
                logger.log(Level.INFO, "APNs and CSR details backed up.. Apns dispatcher: closing connection");
                // The current push client connection is closed before the certificate rows are
                // deleted.
                APNsWakeUpProcessorWrapper.closeCurrentUserClient();
                removeAPNsCertificateDetails(customerId);
                logger.log(Level.INFO, "Removed APNs Certificate details..");
                apnsResponseModel.setAPNSRemoved(Boolean.TRUE);
                MDMEventLogHandler.getInstance().MDMEventLogEntry(2067, null, userName, "dc.mdm.actionlog.apns.removal_success", null, customerId);
                Long apns_removal_time = System.currentTimeMillis();
                // Stores the removal time in milliseconds as a system parameter string.
                MDMUtil.updateSyMParameter("apns_removal_time", apns_removal_time.toString());
                MEMDMTrackParamManager.getInstance().incrementTrackValue(customerId, "APPLE_APNS_MODULE", "REMOVE_APNS");
                // Status 2 is the value sent to the modern-management event channel after a
                // removal.
                processAPNStatus(2);
                // The private key file is deleted only when it no longer forms a valid pair with
                // the stored CSR; a matching pair is kept.
                if (!CertificateUtil.getInstance().isValidCSRAndPrivateKey(APNsCertificateHandler.CSR_FILE_NAME_WITH_PATH, APNsCertificateHandler.PRIVATE_KEY_FILE_NAME_WITH_PATH)) {
                    ApiFactoryProvider.getFileAccessAPI().deleteFile(APNsCertificateHandler.PRIVATE_KEY_FILE_NAME_WITH_PATH);
                }

            }
        } catch (APIHTTPException ex) {
            throw ex;
        } catch (Exception ex) {
            // Unexpected failures are logged at info level and returned as COM0004, so the caller
            // cannot tell which removal step failed.
            logger.info("Failed to Remove APNs Certificate Properly due to " + ex);
            throw new APIHTTPException("COM0004");
        } finally {
            CustomerInfoThreadLocal.setSkipCustomerFilter("false");
        }

        return apnsResponseModel;
    }
    
    /**
     * Sends the push certificate status as an event only on modern-management capable setups; on
     * others this call does nothing.
     */
    private void processAPNStatus(int apnStatus) {
        if (MDMApiFactoryProvider.getMDMUtilAPI().isModernMgmtCapable()) {
            logger.log(Level.INFO, "Sending APNS certificate status to DC");
            JSONObject notificationStatusJson = new JSONObject();
            notificationStatusJson.put("NotificationType", "apns");
            notificationStatusJson.put("NotificationStatus", apnStatus);
            MDMApiFactoryProvider.getMDMModernMgmtAPI().sendMdmEventsToDc(EventAction.PUSH_NOTIFICATION_STATUS_TO_DC, notificationStatusJson);
        }
    }

    private APNSResponseModel getAPNSDetail() throws Exception {
        // Returns null when no certificate is stored, which the caller replaces with an empty
        // model.
        HashMap<String, Object> certificateDetails = (HashMap) handlerInstance.getAPNSCertificateDetails();

        if (certificateDetails.isEmpty()) {
            return null;
        }
        HashMap certificateDetailsNew = new HashMap();
        for (Map.Entry<String, Object> entrySet : certificateDetails.entrySet()) {
            String key = entrySet.getKey();
            Object value = entrySet.getValue();
            // Keys are lowercased so the Jackson conversion can match them against the response
            // model's lowercase property names.
            certificateDetailsNew.put(key.toLowerCase(), value);
        }
        ObjectMapper mapper = new ObjectMapper();
        try {
            APNSResponseModel model = mapper.convertValue(certificateDetailsNew, APNSResponseModel.class);
            // The error code is looked up by the converted model's certificate ID, so it stays
            // null when the handler reports no error for that certificate.
            Integer apnsCertError = handlerInstance.getApnsCertErrorDetails(model.getCertificate_id());
            model.setErrorCode(apnsCertError);
            return model;
        } catch (Exception ex) {
            // A conversion or lookup failure is logged without the exception and yields null, the
            // same as having no certificate.
            logger.log(Level.SEVERE, "Exception while fetching APNS details");
        }
        return null;
    }

    private String getApiErrorMsg(Integer apnsCertError) {
        if (apnsCertError == 1001) {
            return "APNS_Expired";
        } else {
            return "APNS_Revoked";
        }
    }

    private void removeAPNsCertificateDetails(Long customerId) throws Exception {

        MDMTransactionManager mdmTransactionManager = new MDMTransactionManager();
        try {
            mdmTransactionManager.begin();
            // Null criteria delete every row of both tables, not just one customer's, so all
            // certificate data is cleared.
            DataAccess.delete("APNSCertificateDetails", (Criteria) null);
            DataAccess.delete("APNSCertificateInfo", (Criteria) null);

            // Clears the CSR request ID and zeroes the signed and expiry times on every
            // VendorSignedInfo row inside the same transaction.
            UpdateQuery updateVendorSignedInfo = new UpdateQueryImpl("VendorSignedInfo");
            updateVendorSignedInfo.setUpdateColumn("CSR_REQUEST_ID", null);
            updateVendorSignedInfo.setUpdateColumn("CSR_SIGNED_TIME", 0);
            updateVendorSignedInfo.setUpdateColumn("VENDOR_CERTIFICATE_EXPIRY_TIME", 0);
            MDMUtil.getPersistence().update(updateVendorSignedInfo);

            mdmTransactionManager.commit();
        } catch (Exception ex) {
            logger.severe("Exception when removing Apns. removeAPNsCertificateDetails..." + ex);
            // Any failure rolls back all three changes and is rethrown, so the messages below are
            // changed only after a successful commit.
            mdmTransactionManager.rollBack();
            throw ex;
        }
        // After deletion all APNs error messages are hidden and the not-uploaded prompts are shown
        // again.
        APNSCommunicationErrorHandler.hideAllAPNSMessages();
        final MessageProvider msgProvider = MessageProvider.getInstance();
        msgProvider.unhideMessage("APNS_NOT_UPLOADED");
        msgProvider.unhideMessage("APNS_NOT_UPLOADED_CLOSABLE");
        MDMMessageHandler.getInstance().messageAction("NO_DEVICE_ENROLLED", customerId);
    }

    public void updateApnsCertificate(APNSRequestModel apnsRequestModel) throws Exception {

        logger.log(Level.INFO, "Inside Renew Apns certificate..");
        String emailId = "";
        String appleId = "";
        // optLong yields 0 when the stored details have no certificate ID, and that case is
        // rejected with COM0014 below.
        JSONObject obj = handlerInstance.getAPNSDetail();
        Long certificateID = obj.optLong("CERTIFICATE_ID");

        Long customerId = apnsRequestModel.getCustomerId();
        customerId = (customerId == null) ? -1L : customerId;
        HashMap details = new HashMap();
        if (certificateID == null || certificateID == 0L) {
            throw new APIHTTPException("COM0014");
        } else {
            // Only fields present in the request are updated; with neither email nor Apple ID, an
            // empty map is still passed to the handler.
            if (apnsRequestModel.getNotificationEmail() != null) {
                List<String> mailIds = apnsRequestModel.getNotificationEmail();
                StringBuilder mailBuilder = new StringBuilder();
                // An empty email list throws here, and this method does not wrap that exception
                // into an API error.
                mailBuilder.append(mailIds.get(0));
                for (int index = 1; index < mailIds.size(); index++) {
                    mailBuilder.append(",");
                    mailBuilder.append(mailIds.get(index));
                }
                emailId = mailBuilder.toString();
                details.put("EMAIL_ADDRESS", emailId);
            }
            if (apnsRequestModel.getAppleID() != null) {
                appleId = apnsRequestModel.getAppleID();
                details.put("APPLE_ID", appleId);
            }
            // Unlike adding, the details are saved before any new certificate file is uploaded.
            handlerInstance.addOrUpdateCertificateDetails(details, certificateID);
            // A renewal is counted in tracking only when a new certificate file was actually
            // uploaded.
            if (apnsRequestModel.getCertificateUploadID() != null) {
                uploadApnsFile(customerId, apnsRequestModel.getUserName(), apnsRequestModel.getCertificateUploadID());
                MEMDMTrackParamManager.getInstance().incrementTrackValue(customerId, "APPLE_APNS_MODULE", "RENEW_APNS");
            }

            if (apnsRequestModel.getCompanyName() != null) {
                String newCompanyName = apnsRequestModel.getCompanyName();
                MDMCustomerInfoUtil.getInstance().updateCompanyName(customerId, newCompanyName);
            }
        }
    }
}
