/*
 * Records integration errors per feature in the IntegrationErrorNotifier table and emails them to
 * the configured recipients. updateErrorMailConfig reads the feature's row and calls sendErrorMail
 * only when there is no row, the row is inactive, or the stored code differs from the new one. It
 * writes the row through integrationErrorUpdation only after a mail has gone out. sendErrorMail
 * uses convertIntegrationErrorToEvent to choose the alert template that supplies the subject and
 * body. updateErrorResolved turns off the active flag on the feature's row and on the shared
 * COMMON row, so the next error is mailed again.
 */
package com.adventnet.sym.server.sdp;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.mailmanager.MailDetails;
import com.me.emsalerts.notifications.core.AlertsUtil;
import com.me.emsalerts.notifications.core.MediumDAOUtil;
import com.me.emsalerts.notifications.core.TemplatesUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class IntegrationErrorUpdater {

    private static Logger logger = Logger.getLogger("SDPIntegrationLog");

    private IntegrationErrorUpdater() {
    }

    /**
     * Returns a fresh instance on every call; the class keeps no instance state, so any instance
     * behaves the same.
     */
    public static IntegrationErrorUpdater getInstance() {
        return new IntegrationErrorUpdater();
    }

    /**
     * Mails each distinct active error once per feature. A repeat of the same code while the row
     * is still active sends nothing. Failures are logged and swallowed, so callers never see an
     * exception.
     */
    public void updateErrorMailConfig(Long errorCode, String feature, String remarks, String remarkArg) {
        try 
        {
            Criteria crit = new Criteria(Column.getColumn("IntegrationErrorNotifier", "FEATURE"), feature, QueryConstants.EQUAL);
            DataObject formatDO = SyMUtil.getPersistence().get("IntegrationErrorNotifier", crit);
            Row formatRow = formatDO.getRow("IntegrationErrorNotifier", crit);
            String errorCodeString = String.valueOf(errorCode);
            boolean status = false;
            // With no row for the feature, a successful send inserts a new active row (add =
            // true).
            if (formatRow == null) {
                status = sendErrorMail(errorCode, feature, remarks, remarkArg);
                if (status) {
                    integrationErrorUpdation(formatDO, feature, errorCodeString, true, true, remarks);
                }
            } else {
                // ERROR_STATUS is unboxed directly, so a null value throws and ends up in the
                // catch below.
                boolean errorActive = (boolean) formatRow.get("ERROR_STATUS");
                String eCodeDB = (String) formatRow.get("ERROR_CODE");
                String eCode = String.valueOf(errorCode);
                // Resends when the error was resolved, or when the code changed. For example,
                // stored code A (active) with incoming A sends nothing, while incoming B sends and
                // overwrites the code. Codes compare as strings, ignoring case.
                if (errorActive == false || (eCodeDB != null && eCode != null && !eCodeDB.equalsIgnoreCase(eCode))) {
                    status = sendErrorMail(errorCode, feature, remarks, remarkArg);
                    // The row is written only after a successful send, so a failed mail leaves the
                    // state unchanged and the next call tries again.
                    if (status) {
                        integrationErrorUpdation(formatDO, feature, errorCodeString, true, false, remarks);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "IntegrationErrorUpdater | updateErrorMailConfig() Exception e : ", e);
        }
    }

    /**
     * Returns true if at least one recipient's send reports Status true. It returns false when
     * mail is disabled, no address is configured, or anything throws.
     */
    public boolean sendErrorMail(Long errorCode, String feature, String remarks, String remarkArg) {
        try {
            boolean mailEnabled = SolutionUtil.getInstance().getIntegrationParams("MAIL_ENABLED");
            boolean mailSent = false;
            if (mailEnabled) {
                Properties smtpProps = ApiFactoryProvider.getMailSettingAPI().getMailServerDetailsProps();
                String toAddress = SolutionUtil.getInstance().getIntegrationParamsValue("MAIL_ADDRESS");
                Properties reason = new Properties();
                String subject = "";
                String description = "";
                {
                    // With no MAIL_ADDRESS, nothing is sent and mailSent stays false.
                    if (toAddress != null) {
                        if (remarks != null) {
                            if (remarkArg != null) {
                                // remarks is treated as an I18N message key and resolved with
                                // remarkArg as its single argument, or with no arguments.
                                remarks = I18N.getMsg(remarks, new Object[]{remarkArg});
                            } else {
                                remarks = I18N.getMsg(remarks, new Object[]{});
                            }
                            // This value replaces the $issue.reason$ placeholder when the template
                            // body is expanded below.
                            reason.put("$issue.reason$", remarks);
                        } else {
                            reason.put("$issue.reason$", "");
                        }
                        // The address setting may hold several comma-separated recipients, and
                        // each is mailed separately.
                        String toAddressArr[] = toAddress.split(",");
                        TemplatesUtil templateUtil = new TemplatesUtil();
                        // Resolves error code to event code, then to subcategory, default template
                        // and template mediums. For an unmapped code the event code is 0.
                        Long eventCode = convertIntegrationErrorToEvent(errorCode, feature);
                        Long subCategoryID = templateUtil.getSubCategoryIDForEventCode(eventCode);
                        Long templateID = templateUtil.getDefaultTemplateForSubCategory(subCategoryID);
                        DataObject mediumDO = new MediumDAOUtil().getMediumDetailsForTemplates(templateID);
                        JSONObject mediumData = new JSONObject();
                        // When the template has no EMAIL medium, subject and description stay
                        // empty strings and the mail is still sent with them.
                        if (!mediumDO.isEmpty()) {
                            Row mediumRow = mediumDO.getRow("TemplateToMediumRel", new Criteria(Column.getColumn("TemplateToMediumRel", "MEDIUM_ID"), templateUtil.getMediumIdByName("EMAIL"), QueryConstants.EQUAL));
                            if (mediumRow != null) {
                                mediumData = new JSONObject((String) mediumRow.get("MEDIUM_DATA"));
                                subject = (String) mediumData.get("subject");
                                description = (String) mediumData.get("description");
                            }
                        }
                        AlertsUtil alertUtil = new AlertsUtil();
                        // Substitutes the reason properties into the template description.
                        description = alertUtil.expandedContent(reason, description);
                        for (int i = 0; i < toAddressArr.length; i++) 
                        {
                            String mailToAddress = toAddressArr[i];
                            MailDetails mailDetails = new MailDetails(smtpProps.getProperty("mail.fromAddress"), mailToAddress);
                            mailDetails.senderDisplayName = smtpProps.getProperty("mail.fromName");
                            mailDetails.ccAddress = null;
                            mailDetails.subject = subject;
                            mailDetails.bodyContent = description;
                            mailDetails.attachment = null;
                            // The send result comes back as JSON, and its Status flag decides
                            // whether this recipient counts as sent.
                            boolean status = ApiFactoryProvider.getMailSettingAPI().sendMail(mailDetails).getBoolean("Status");
                            if (status) {
                                mailSent = true;
                            }
                            // The logged status is the running flag, so after one success it shows
                            // true even for a later recipient that failed.
                            logger.log(Level.INFO, "IntegrationErrorUpdater | sendErrorMail() to : " + mailToAddress + " ,sent status :" + mailSent);
                        }
                    }
                }
            }
            return mailSent;
        } catch (Exception e) {
            logger.log(Level.INFO, "IntegrationErrorUpdater | sendErrorMail() Exception e : ", e);
            return false;
        }
    }

    /**
     * Inserts or updates the feature's row inside errorTableDO and persists the whole DataObject.
     * When add is false, the DataObject must already hold the feature's row. Otherwise paramRow is
     * null and the failure is only logged.
     */
    public void integrationErrorUpdation(DataObject errorTableDO, String feature, String errorCode, boolean errorStatus, boolean add, String remarks) throws DataAccessException {
        try {
            Row paramRow = null;
            if (add) {
                paramRow = new Row("IntegrationErrorNotifier");
                paramRow.set("FEATURE", feature);
            } else {
                // Updates act on the row already loaded in the caller's DataObject, so no second
                // query is made.
                paramRow = errorTableDO.getRow("IntegrationErrorNotifier", new Criteria(Column.getColumn("IntegrationErrorNotifier", "FEATURE"), feature, QueryConstants.EQUAL));
            }
            // A null code keeps the stored ERROR_CODE; updateErrorResolved relies on this to clear
            // only the status.
            if (errorCode != null) {
                paramRow.set("ERROR_CODE", errorCode);
            }
            if (remarks != null) {
                paramRow.set("REMARKS", remarks);
            } else {
                // Null remarks are stored as an empty string, so resolving an error also clears
                // its remarks.
                paramRow.set("REMARKS", "");
            }
            paramRow.set("ERROR_STATUS", errorStatus);
            if (add) {
                errorTableDO.addRow(paramRow);
                // For an add, the new row is attached to the caller's DataObject before the
                // DataObject is persisted.
                DataAccess.add(errorTableDO);
                logger.log(Level.INFO, "IntegrationErrorUpdater | Error Staus added in DB:- param name: " + feature + " ECODE: " + errorCode + "  STATUS: " + errorStatus);
            } else {
                errorTableDO.updateRow(paramRow);
                DataAccess.update(errorTableDO);
                logger.log(Level.INFO, "IntegrationErrorUpdater | Error Staus Updated in DB:- param name: " + feature + " ECODE: " + errorCode + "  STATUS: " + errorStatus);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "IntegrationErrorUpdater | Error while updating IntegrationErrorStatus DB for  param name: " + feature + " ECODE: " + errorCode + "  STATUS: " + errorStatus, e);
        }
    }

    /**
     * Marks the feature's error and the shared COMMON error as resolved. This re-arms
     * updateErrorMailConfig to mail the next error for either one.
     */
    public void updateErrorResolved(String feature) {
        try 
        {
            Criteria commonCrit = new Criteria(Column.getColumn("IntegrationErrorNotifier", "FEATURE"), "COMMON", QueryConstants.EQUAL);
            Criteria featureCrit = new Criteria(Column.getColumn("IntegrationErrorNotifier", "FEATURE"), feature, QueryConstants.EQUAL);
            Criteria activeStatusCrit = new Criteria(Column.getColumn("IntegrationErrorNotifier", "ERROR_STATUS"), true, QueryConstants.EQUAL);
            // Loads only active rows for COMMON or the given feature, so inactive rows are never
            // rewritten.
            Criteria crit = (commonCrit.and(activeStatusCrit)).or(featureCrit.and(activeStatusCrit));
            DataObject formatDO = SyMUtil.getPersistence().get("IntegrationErrorNotifier", crit);
            if (!formatDO.isEmpty()) {
                Row formatRow = formatDO.getRow("IntegrationErrorNotifier", commonCrit);
                if (formatRow != null) {
                    // Both updates share formatDO, and each one persists the whole DataObject
                    // again.
                    integrationErrorUpdation(formatDO, "COMMON", null, false, false, null);
                }
                formatRow = formatDO.getRow("IntegrationErrorNotifier", featureCrit);
                if (formatRow != null) {
                    integrationErrorUpdation(formatDO, feature, null, false, false, null);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "IntegrationErrorUpdater | Error while updating Error Reqolved status in Integration Error table", e);
        }
    }

    /**
     * Maps an integration error code to the alert event whose template is used for the mail. Any
     * code not listed returns 0.
     */
    public Long convertIntegrationErrorToEvent(Long errorCode, String typeOfFeature) {
        Long alert = 0L;
        if (errorCode == DCAPIErrorCodes.REQTEMPLATE_HAS_MANDATORY_FEILDS) {
            // Reads the setting named after the feature plus "_TYPE"; for feature X the key is
            // X_TYPE. The value "service" (any case) selects the service event, and any other
            // value or null selects the incident event.
            String type = SolutionUtil.getInstance().getIntegrationParamsValue(typeOfFeature + "_TYPE");
            if (type != null && type.equalsIgnoreCase("service")) {
                return SdpRequestConstants.EVENT_SERVICE_MANDATED;
            }
            return SdpRequestConstants.EVENT_INCIDENT_MANDATED;
        } else if (errorCode == DCAPIErrorCodes.REQTEMPLATE_INACTIVE) {
            return SdpRequestConstants.EVENT_TEMPLATE_DELETED;
        } else if (errorCode == DCAPIErrorCodes.SDP_REQUEST_INVALID_USER) {
            return SdpRequestConstants.EVENT_USERROLE_FAILED;
        } else if (errorCode == DCAPIErrorCodes.SDP_KEY_INVALID) {
            return SdpRequestConstants.EVENT_APIKEY_FAILED;
        } else if (errorCode == DCAPIErrorCodes.CONNECTION_FAILURE) {
            return SdpRequestConstants.EVENT_CONNECTION_FAILED;
        }
        return alert;
    }
}
