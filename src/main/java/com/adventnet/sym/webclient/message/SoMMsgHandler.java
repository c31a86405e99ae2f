/*
 * Rewrites server-office-management banner messages just before the web client shows them.
 * modifyMessageContent takes the localized title, content and attribute map for a message row and
 * branches on MSG_NAME. Depending on the message, it fills "{n}" placeholders with live counts,
 * names or days, appends "#{LINK_n}" tokens tied to new entries in the attribute map, or returns
 * null to hide the message. An if/else-if chain handles most message names, and a few later
 * standalone checks run after it whatever the chain did. If customer IDs are passed, the
 * thread-local customer context is switched to the first one before any lookup, so later utility
 * calls read that customer's data. Private helpers sort and reshape domain records and list the
 * pages where a dismissal is checked.
 */
package com.adventnet.sym.webclient.message;

import com.adventnet.i18n.I18N;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoThreadLocal;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.DCLicenseHandler;
import com.adventnet.sym.server.admin.SoMCoreUtil;
import com.adventnet.sym.server.admin.SoMHandler;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.util.BranchOfficeUtil;
import com.adventnet.sym.server.util.SecurityUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.admin.som.BranchOfficeConf;
import com.me.dc.integration.mdm.mdmactions.ComputerAction;
import com.me.dc.integration.mdm.mdmactions.MobileDeviceAction;
import com.me.dc.server.addons.SecurityAddonHandler;
import com.me.dc.server.addons.license.SecurityLicenseFacade;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.som.core.RemoteOfficeDAOUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.certificate.SSLCertificateUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.framework.webclient.message.MsgHandler;
import com.me.devicemanagement.framework.webclient.settings.SettingsUtil;
import com.me.ems.framework.featureflags.SecurityAddOnFlags;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MultivaluedMap;

import org.json.JSONObject;

/**
 * Message handler plugged into the message framework; it only changes the content map, not the
 * message properties.
 */
public class SoMMsgHandler implements MsgHandler {

    /**
     * Shared logger for warnings and info raised while building these messages.
     */
    private Logger somLogger = Logger.getLogger("SoMLogger");

    /**
     * Passes the message properties through unchanged; all customization happens in
     * modifyMessageContent.
     */
    @Override
    public Properties modifyMsgProperty(Properties msgProperties, Properties userDefined, HttpServletRequest request) throws Exception {
        return msgProperties;
    }

    /**
     * Returns the same map it got from MessageProvider, with title, content and messageAttributes
     * overwritten, or null when the message should not be shown to this user or customer. Each
     * link is added by writing "#{LINK_" + messageAttributes.size() + "}" into the text and then
     * adding one entry to the map, so the token index matches the key of the entry added right
     * after it. For example, with an empty map the first link becomes LINK_0 and the next LINK_1.
     */
    @Override
    public Map modifyMessageContent(Row msgContentRow, Long userID, ArrayList<Long> customerIDs, MultivaluedMap<String, String> userDefinedAttributes) throws Exception {
        // The localized map carries the raw title and content with their placeholders, plus any
        // link definitions already stored for the message.
        Map messageMap = MessageProvider.getInstance().getI18NMessageMap(msgContentRow);
        String messageName = (String) msgContentRow.get("MSG_NAME");
        String messageTitle = (String) messageMap.get("title");
        String messageContent = (String) messageMap.get("content");
        Map messageAttributes = (Map) messageMap.get("messageAttributes");
        // A missing attribute map becomes an empty one, so size() gives 0 and the first appended
        // link is LINK_0.
        if (messageAttributes == null) {
            messageAttributes = new HashMap();
        }
        Long customerID = null;
        Boolean isAllCustomer = false;
        // Records whether the "all customers" view was active, before the thread-local is
        // overwritten below; only the single-customer MSP branch reads this flag.
        if ("all".equalsIgnoreCase(CustomerInfoThreadLocal.getCustomerId())) {
            isAllCustomer = true;
        }
        // Only the first customer ID is used. Setting the summary-page flag to false and the
        // customer ID makes later customer-scoped calls work for that customer.
        if (customerIDs != null && !customerIDs.isEmpty()) {
            customerID = customerIDs.get(0);
            CustomerInfoThreadLocal.setSummaryPage(String.valueOf(Boolean.FALSE));
            CustomerInfoThreadLocal.setCustomerId(String.valueOf(customerID));
        }
        // In MSP setups, several branches below skip adding action links.
        Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();

        // Both IP-change variants show the previously known server IP and the newly detected one.
        // Any failure inside is logged and the message keeps whatever content it had built so far.
        if (messageName.equalsIgnoreCase("SERVER_IP_CHANGED_CLOSABLE") || messageName.equalsIgnoreCase("SERVER_IP_CHANGED_NON_CLOSABLE")) {
            try {
                String serverIP = SoMHandler.getInstance().getOldDCServerIPDetected();
                String detectedIP = SoMHandler.getInstance().getDCServerIPDetected();
                Map ipDetails = new HashMap();
                ipDetails.put("serverIP", serverIP);
                ipDetails.put("detectedIP", detectedIP);
                // The non-closable variant offers an inline "update now" component that gets both
                // IPs as its payload.
                if (messageName.equalsIgnoreCase("SERVER_IP_CHANGED_NON_CLOSABLE")) { // No I18N
                    messageContent = I18N.getMsg("dc.webclient.som.update_DC_ip_change", new Object[]{serverIP, detectedIP});
                    if (!isMSP) {
                        messageContent = messageContent + " #{LINK_" + messageAttributes.size() + "} ";
                        messageAttributes = MessageProvider.getInstance().getMessageComponentAttributeMap(messageAttributes, I18N.getMsg("dc.common.UPDATE_NOW", new Object[]{}), "som-settings/message-components/server-ip-changed", ipDetails);

                    }
                } else if (messageName.equalsIgnoreCase("SERVER_IP_CHANGED_CLOSABLE")) { // No I18N
                    // The login ID is needed because the role checks below work on login IDs, not
                    // user IDs.
                    long loginId = DMUserHandler.getLoginIdForUserId(userID);
                    // The closable variant is hidden when a third-party SSL certificate is
                    // installed or the detected IP still matches the certificate's hostname.
                    if (SSLCertificateUtil.getInstance().isThirdPartySSLInstalled() || SSLCertificateUtil.getInstance().checkHostNameValidWithSSL(detectedIP)) {
                        return null;
                    }
                    messageContent = I18N.getMsg("dc.webclient.som.Ip_change_detected_restartMsg", new Object[]{detectedIP});
                    messageContent = messageContent + I18N.getMsg("dc.common.msg.required_service_restart.content", new Object[]{ProductUrlLoader.getInstance().getValue("displayname")});
                    String ipLink = "";
                    // The settings link depends on the role: agent settings for SOM_Admin or
                    // CA_Write, OSD settings for the imaging or deployment write roles. Any other
                    // user keeps an empty link target, yet the link is still added when not in MSP
                    // mode.
                    if (DMUserHandler.isUserInRole(loginId, "SOM_Admin") || DMUserHandler.isUserInRole(loginId, "CA_Write")) {
                        ipLink = "/webclient#/uems/agent/agent-settings"; // No I18N 
                    } else if (DMUserHandler.isUserInRole(loginId, "OSD_IMAGING_WRITE") || DMUserHandler.isUserInRole(loginId, "OSD_Deployment_Write")) {
                        if (CustomerInfoUtil.isOSDProduct()) {
                            ipLink = "/webclient#/uems/admin/osd/settings"; // No I18N
                        } else {
                            ipLink = "/webclient#/uems/osd/settings";  // No I18N
                        }
                    }
                    if (!isMSP) {
                        messageContent = messageContent + " #{LINK_" + messageAttributes.size() + "} ";
                        messageAttributes = MessageProvider.getInstance().getMessageAttributeMap(messageAttributes, I18N.getMsg("dc.common.EDIT_SETTINGS", new Object[]{}), "link", ipLink, "_self");
                    }
                }
            } catch (Exception ex) {
                // Swallowing the exception keeps one failed lookup from dropping the whole
                // message.
                somLogger.log(Level.WARNING, "Exception in modifying the SERVER IP Changed Message ", ex);
            }
        } else if (messageName.equalsIgnoreCase("NS_MESSAGE")) { // No I18N

            // The alert text is checked first. The "service disabled" case is used only when there
            // is no alert and the component is enabled while the service itself is not.
            boolean nsEnabled = DCApiFactoryProvider.getNotificationServiceAPI().isNSEnabled();
            boolean nsCompEnabled = DCApiFactoryProvider.getNotificationServiceAPI().isNSComponentEnabled();
            String nsAlertMessage = DCApiFactoryProvider.getNotificationServiceAPI().getNSMessageAlerts();
            if (nsAlertMessage != null) {
                // SHOW_NS_PORT_BIND_EXCEPTION -> If the port is already binded with other application
                // SHOW_NS_PORT_FIREWALL_EXCEPTION -> If the port is blocked by firewall
                Integer nsPortNumber = DCApiFactoryProvider.getNotificationServiceAPI().getNSPort();
                // A port already bound by another application leads to a link to server settings,
                // where the port can be changed.
                if (nsAlertMessage.equals("SHOW_NS_PORT_BIND_EXCEPTION")) {
                    messageTitle = I18N.getMsg("dc.som.ns.alert.port_used", new Object[]{nsPortNumber.toString()});
                    messageContent = I18N.getMsg("dc.som.api.ns.alert.edit_port", new Object[]{nsPortNumber.toString()});
                    messageContent = messageContent + " #{LINK_" + messageAttributes.size() + "} ";
                    messageAttributes = MessageProvider.getInstance().getMessageAttributeMap(messageAttributes, I18N.getMsg("dc.som.api.ns.alert.edit_port_settings", new Object[]{}), "link", "/webclient#/uems/admin/server-settings", "_self"); // No I18N
                } else if (nsAlertMessage.equals("SHOW_NS_PORT_FIREWALL_EXCEPTION")) {
                    messageTitle = I18N.getMsg("dc.som.ns.alert.port_blocked", new Object[]{nsPortNumber.toString()});
                    messageContent = I18N.getMsg("dc.som.api.ns.alert.unblock_port", new Object[]{nsPortNumber.toString()});
                    messageContent = messageContent + " #{LINK_" + messageAttributes.size() + "} ";
                    messageAttributes = MessageProvider.getInstance().getMessageComponentAttributeMap(messageAttributes, I18N.getMsg("dc.common.UNBLOCK_THIS_PORT", new Object[]{}), "som-settings/message-components/ns-port-unblock", new HashMap());
                }
            } else if (nsCompEnabled && !nsEnabled) {
                messageTitle = I18N.getMsg("dc.home.alerts.ns_is_disabled");
                messageContent = I18N.getMsg("dc.home.alerts.ns_not_started");
                messageContent = messageContent + " #{LINK_" + messageAttributes.size() + "} ";
                messageAttributes = MessageProvider.getInstance().getMessageAttributeMap(messageAttributes, I18N.getMsg("dc.home.alerts.report_the_problem"), "link", "/webclient#/uems/support/create", "_self");
            }

        } /*Getting the product name dynamically by replacing {0} in message content*/ else if (messageName.equalsIgnoreCase("USER_CREDENTIAL_NOT_SPECIFIED_WRITE")) { // No I18N
            // Puts the product display name into the "{0}" slot of the stored text.
            String productDisplayName = ProductUrlLoader.getInstance().getValue("displayname");
            messageContent = messageContent.replace("{0}", productDisplayName); // No I18N
        } else if (messageName.equalsIgnoreCase("AGENT_UPGRADE_STATUS")) { // No I18N
            String productType = DCLicenseHandler.getInstance().getProductType();
            boolean isRAP = CustomerInfoUtil.getInstance().isRAP();
            // True when the license is none of enterprise, UEM or security edition, the product
            // type is not Patch and the license is not an evaluation, or when the license is free.
            // Either this flag or RAP mode selects the second content variant.
            boolean isEnterpriseDisable = ((!(LicenseProvider.getGeneralLicenseAPI().isEnterpriseEdition()) && !(LicenseProvider.getGeneralLicenseAPI().isUEMEdition()) && !(LicenseProvider.getGeneralLicenseAPI().isSecurityEdition()) && !(productType.equalsIgnoreCase("Patch")) && !(LicenseProvider.getGeneralLicenseAPI().isEvaluationLicense())) || ((LicenseProvider.getGeneralLicenseAPI().isFreeLicense())));
            if (isRAP || isEnterpriseDisable) {
                messageContent = messageContent.replace("{0}", I18N.getMsg("dc.som.msg.agent_upgrade.content2"));
            } else {
                messageContent = messageContent.replace("{0}", I18N.getMsg("dc.som.msg.agent_upgrade.content1"));
            }
        } else if (messageName.equalsIgnoreCase("DATA_SYNC_FAILED")) { // No I18N
            // Collects the office names of data-sync agents that reported sync errors and joins
            // them with commas and no spaces. An empty list leaves "{0}" replaced by an empty
            // string.
            ArrayList dsSyncErrorList = new BranchOfficeConf().getSyncErrorDSAgent();
            List<String> roNames = new ArrayList<>();
            for (int i = 0; i < dsSyncErrorList.size(); i++) {
                Properties properties = (Properties) dsSyncErrorList.get(i);
                roNames.add((String) properties.get("officeName"));
            }
            messageContent = messageContent.replace("{0}", String.join(",", roNames));
        } else if (messageName.equalsIgnoreCase("MDM_PROFILE_PREREQUISITES_NOT_CONFIGURED")) { // No I18N
            Long customeriD = CustomerInfoUtil.getInstance().getCustomerId();
            // On SAS only the count from the call with trailing argument 2 is used. Elsewhere, the
            // count from the call with trailing argument 1 is added to it.
            int compToDeviceCount = SoMUtil.getInstance().getComputerToDeviceCountByCustomer(customeriD, 0, 2);
            if (!CustomerInfoUtil.isSAS()) {
                compToDeviceCount = compToDeviceCount + SoMUtil.getInstance().getComputerToDeviceCountByCustomer(customeriD, 0, 1); // Assoc Computer count by without APNS Configuration
            }
            messageContent = messageContent.replace("{0}", String.valueOf(compToDeviceCount)); // No I18N
        } else if (messageName.equalsIgnoreCase("MDM_PROFILE_PREREQUISITES_NOT_FULFILLED")) { // No I18N
            // Starts with two pending prerequisites, and each one that is met takes one off. For
            // example, non-SAS with NAT configured but APNS not configured gives 1. On SAS the NAT
            // step always counts as met.
            int pendingPrerequisitesCount = 2;
            JSONObject jsonObject = DCApiFactoryProvider.getDCModernMgmtAPI().computerListener(ComputerAction.GET_PRE_REQUISTSIS, new JSONObject());
            // A null or empty response from the mobile-management API is treated as APNS not
            // configured.
            Boolean apnsConfigured = ((jsonObject != null) && (jsonObject.length() > 0)) ? jsonObject.optBoolean("apns_configured", false) : false; // No I18N
            if (CustomerInfoUtil.isSAS()) {
                pendingPrerequisitesCount--;
            } else {
                if (SettingsUtil.isNATConfigured()) {
                    pendingPrerequisitesCount--;
                }
            }
            if (apnsConfigured) {
                pendingPrerequisitesCount--;
            }
            messageContent = messageContent.replace("{0}", String.valueOf(pendingPrerequisitesCount)); // No I18N
        } else if (messageName.equalsIgnoreCase("HTTPS_ENABLE_ALERT_MESSAGE") || messageName.equalsIgnoreCase("HTTPS_ENABLE_ALERT_MESSAGE_HOME")) { // No I18N
            // Not built in MSP mode; there the stored text is left as it is.
            if (!isMSP) {
                Boolean isAdminUser = DCCoreUserHandler.isUserInRole(userID, "Common_Write"); // No I18N
                Boolean lanSetting = SecurityUtil.isSecureCommunicationEnabled();
                Boolean wanSetting = SecurityUtil.isWANSecureCommunicationEnabled();
                // Days until the next secure-communication task run. TimeUnit conversion
                // truncates, so a gap of 30 hours gives 1 day and a gap of 5 hours gives 0 days,
                // which the check below raises to 1. A gap under one hour stays 0.
                Long executionTime = ApiFactoryProvider.getSchedulerAPI().getNextExecutionTimeForSchedule("EnableSecureCommunicationTask");
                Date executionDateObj = new Date(executionTime);
                Date todayDateObj = new Date();
                Long diffDate = executionDateObj.getTime() - todayDateObj.getTime();
                Long diffHours = TimeUnit.HOURS.convert(diffDate, TimeUnit.MILLISECONDS);
                diffDate = TimeUnit.DAYS.convert(diffDate, TimeUnit.MILLISECONDS);
                if (diffDate == 0 && diffHours > 0) {
                    diffDate = 1l;
                }
                // Both dates are formatted with the same pattern and compared as strings to decide
                // whether the run falls on the current day.
                String executionDay = new SimpleDateFormat("dd/MM/YYYY").format(executionDateObj); // No I18N
                String today = new SimpleDateFormat("dd/MM/YYYY").format(todayDateObj); // No I18N
                String secondMsg;
                secondMsg = I18N.getMsg("dc.gdpr.enable.https.msg.secondary", new Object[]{diffDate.toString()});
                // Users with the Common_Write role get the "home" wording plus a link to security
                // settings.
                if (isAdminUser) {
                    secondMsg = I18N.getMsg("dc.gdpr.enable.https.msg.secondary.home", new Object[]{diffDate.toString()});
                    secondMsg = secondMsg + " #{LINK_" + messageAttributes.size() + "} ";
                    messageAttributes = MessageProvider.getInstance().getMessageAttributeMap(messageAttributes, I18N.getMsg("dc.privacy.ppmConsent.enableButton"), "link", "/webclient#/uems/admin/security-settings", "_self");
                }
                String executionTimeStr = "";
                // On the day of the run, the secondary text switches to the exact clock time. For
                // an admin user another link is added, and its token takes the next index, so it
                // becomes LINK_1 while the earlier LINK_0 entry stays in the map.
                if (executionDay.equalsIgnoreCase(today)) {
                    executionTimeStr = new SimpleDateFormat("h:mm a").format(new Date(executionTime)); // No I18N
                    secondMsg = I18N.getMsg("dc.gdpr.enable.https.msg.secondary.today", new Object[]{executionTimeStr});
                    if (isAdminUser) {
                        secondMsg = I18N.getMsg("dc.gdpr.enable.https.msg.secondary.today.home", new Object[]{executionTimeStr});
                        secondMsg = secondMsg + " #{LINK_" + messageAttributes.size() + "} ";
                        messageAttributes = MessageProvider.getInstance().getMessageAttributeMap(messageAttributes, I18N.getMsg("dc.privacy.ppmConsent.enableButton"), "link", "/webclient#/uems/admin/security-settings", "_self");
                    }
                }
                // The main text is chosen in this order: LAN and WAN both off, only LAN off, only
                // WAN off. When both are on, the same-day or day-count wording is used, and a
                // non-empty executionTimeStr marks the same-day case.
                if ((!lanSetting) && (!wanSetting)) {
                    messageContent = I18N.getMsg("dc.gdpr.enable.https.msg.content.lan.wan", new Object[]{secondMsg});
                } else if (!lanSetting) {
                    messageContent = I18N.getMsg("dc.gdpr.enable.https.msg.content.lan", new Object[]{secondMsg});
                } else if (!wanSetting) {
                    messageContent = I18N.getMsg("dc.gdpr.enable.https.msg.content.wan", new Object[]{secondMsg});
                } else if (!executionTimeStr.equalsIgnoreCase("")) {
                    messageContent = I18N.getMsg("dc.gdpr.enable.https.msg.content.today", new Object[]{diffDate.toString()});
                } else {
                    messageContent = I18N.getMsg("dc.gdpr.enable.https.msg.content", new Object[]{diffDate.toString()});
                }
            }

        } else if (messageName.equalsIgnoreCase("HTTP_NO_REVERT_ALERT_MESSAGE") || messageName.equalsIgnoreCase("HTTP_NO_REVERT_ALERT_MESSAGE_HOME")) { // No I18N
            if (!isMSP) {
                // Uses the same day calculation as the HTTPS alert. Here, though, the same-day
                // case swaps both the title and the content and shows no day count.
                Long executionTime = ApiFactoryProvider.getSchedulerAPI().getNextExecutionTimeForSchedule("EnableSecureCommunicationTask");
                Date executionDateObj = new Date(executionTime);
                Date todayDateObj = new Date();
                Long diffDate = executionDateObj.getTime() - todayDateObj.getTime();
                Long diffHours = TimeUnit.HOURS.convert(diffDate, TimeUnit.MILLISECONDS);
                diffDate = TimeUnit.DAYS.convert(diffDate, TimeUnit.MILLISECONDS);
                if (diffDate == 0 && diffHours > 0) {
                    diffDate = 1l;
                }
                String executionDay = new SimpleDateFormat("dd/MM/YYYY").format(executionDateObj); // No I18N
                String today = new SimpleDateFormat("dd/MM/YYYY").format(todayDateObj); // No I18N
                if (executionDay.equalsIgnoreCase(today)) {
                    messageContent = I18N.getMsg("dc.gdpr.enabled.https.no.revert.msg.content.today");
                    messageTitle = I18N.getMsg("dc.gdpr.enabled.https.no.revert.msg.title.today");
                } else {
                    messageContent = I18N.getMsg("dc.gdpr.enabled.https.no.revert.msg.content", new Object[]{diffDate.toString()});
                    messageTitle = I18N.getMsg("dc.gdpr.enabled.https.no.revert.msg.title");
                }
            }
        } else if (messageName.equalsIgnoreCase("HTTPS_ENFORCEMENT_ALERT_MESSAGE")) { // No I18N
            // The count of remote offices still not secured is computed for the current
            // authenticated user, with the flag argument set to true.
            boolean isScheduleDisabled = ApiFactoryProvider.getSchedulerAPI().isSchedulerDisabled("EnforceSecureCommunicationScheduler");

            long unsecureCount = RemoteOfficeDAOUtil.secureRemoteOffice(true, ApiFactoryProvider.getAuthUtilAccessAPI().getUserID());
            // Shown only while the enforcement scheduler is enabled and at least one remote office
            // is still unsecured; otherwise it is hidden.
            if (!isScheduleDisabled && unsecureCount != 0) {
                Long executionTime = ApiFactoryProvider.getSchedulerAPI().getNextExecutionTimeForSchedule("EnforceSecureCommunicationScheduler");
                Date executionDateObj = new Date(executionTime);
                Date todayDateObj = new Date();
                Long diffDate = executionDateObj.getTime() - todayDateObj.getTime();
                Long diffHours = TimeUnit.HOURS.convert(diffDate, TimeUnit.MILLISECONDS);
                diffDate = TimeUnit.DAYS.convert(diffDate, TimeUnit.MILLISECONDS);
                if (diffDate == 0 && diffHours > 0) {
                    diffDate = 1l;
                }
                // The title carries the day count, and the content's "{0}" becomes the token for
                // an inline layout component with an empty link text.
                messageTitle = messageTitle.replace("{0}", diffDate.toString());
                messageContent = messageContent.replace("{0}", " #{LINK_" + messageAttributes.size() + "} "); // No I18N
                messageAttributes = MessageProvider.getInstance().getMessageComponentAttributeMap(messageAttributes, "", "message-layouts/https-enforcement-alert", new HashMap());
            } else {
                return null;
            }
        } else if (messageName.equalsIgnoreCase("SERVER_IP_LOOPBACK")) { // No I18N
            // The placeholder becomes a link token pointing to an external help article that opens
            // in a new tab.
            messageContent = messageContent.replace("{0}", "#{LINK_" + messageAttributes.size() + "}"); // No I18N
            messageAttributes = MessageProvider.getInstance().getMessageAttributeMap(messageAttributes, I18N.getMsg("dc.som.msg.refer_article", new Object[]{}), "link", "https://help.example/server-apipa-ip-detected.html", "_blank");
        } else if (messageName.equalsIgnoreCase("DOMAIN_PASSWORD_CHANGED_WRITE")) { // No I18N
            // Managed domains whose stored password changed. Writers get an inline credential-edit
            // component that receives the domain list, and the message is hidden when the list is
            // empty.
            List domainDetails = SoMUtil.getInstance().getPasswordChangedManagedDomains();
            List<Map> domainPayload = getDomainDetailsForWrite(domainDetails);
            if (domainPayload.isEmpty()) {
                return null;
            } else {
                Map componentPayload = new HashMap();
                componentPayload.put("domainData", domainPayload);
                messageContent = messageContent.replace("{0}", "#{LINK_" + messageAttributes.size() + "}"); // No I18N
                messageAttributes = MessageProvider.getInstance().getMessageComponentAttributeMap(messageAttributes, "", "som-settings/message-components/edit-domain-credential", componentPayload);
            }
        } else if (messageName.equalsIgnoreCase("DOMAIN_PASSWORD_CHANGED_READ")) { // No I18N
            // Read-only users get just the sorted domain names appended to the content, with no
            // link or placeholder.
            List domainDetails = SoMUtil.getInstance().getPasswordChangedManagedDomains();
            List<String> domainPayload = getDomainDetailsForRead(domainDetails);
            if (domainPayload.isEmpty()) {
                return null;
            } else {
                messageContent = messageContent + String.join(",", domainPayload);
            }
        } else if (messageName.equalsIgnoreCase("NO_CREDENTIAL_SPECIFIED_WRITE")) { // No I18N
            // Same structure as the password-changed writer case, but for managed domains that
            // have no credential at all.
            List domainDetails = SoMUtil.getInstance().getManagedDomainsWithoutCredential();
            List<Map> domainPayload = getDomainDetailsForWrite(domainDetails);
            if (domainPayload.isEmpty()) {
                return null;
            } else {
                Map componentPayload = new HashMap();
                componentPayload.put("domainData", domainPayload);
                messageContent = messageContent.replace("{0}", "#{LINK_" + messageAttributes.size() + "}"); // No I18N
                messageAttributes = MessageProvider.getInstance().getMessageComponentAttributeMap(messageAttributes, "", "som-settings/message-components/no-domain-credential", componentPayload);
            }
        } else if (messageName.equalsIgnoreCase("NO_CREDENTIAL_SPECIFIED_READ")) { // No I18N
            // Unlike the password-changed read case, here the names go into the "{0}" placeholder
            // instead of being appended.
            List domainDetails = SoMUtil.getInstance().getManagedDomainsWithoutCredential();
            List<String> domainPayload = getDomainDetailsForRead(domainDetails);
            if (domainPayload.isEmpty()) {
                return null;
            } else {
                messageContent = messageContent.replace("{0}", String.join(",", domainPayload));
            }
        } else if (messageName.equalsIgnoreCase("SOM_MAIL_SERVER_NOT_CONFIGURED_WRITE")) { // No I18N
            // The configure link is wrapped in square brackets after the existing content.
            messageContent = messageContent + " [ #{LINK_" + messageAttributes.size() + "} ]"; // No I18N
            messageAttributes = MessageProvider.getInstance().getMessageComponentAttributeMap(messageAttributes, I18N.getMsg("dc.common.CONFIGURE_NOW", new Object[]{}), "som-settings/message-components/mail-server-configure", new HashMap());
        } else if (messageName.equalsIgnoreCase("MSI_MODIFICATION_FAILED")) { // No I18N
            // The token is passed as the argument of the second localized sentence, so its
            // position comes from that resource text.
            messageContent = messageContent + I18N.getMsg("dc.som.msg.msi_creation_failed.content2", new Object[]{" #{LINK_" + messageAttributes.size() + "}"}); // No I18N
            messageAttributes = MessageProvider.getInstance().getMessageComponentAttributeMap(messageAttributes, I18N.getMsg("dc.som.msg.msi_creation_failed.content4", new Object[]{}), "som-settings/message-components/agent-regenerate-message", new HashMap());
        } else if (CustomerInfoUtil.getInstance().isRAP() && messageName.equalsIgnoreCase("SOM_NOT_DEFINED_WRITE")) {

            if (!CustomerInfoUtil.isSAS()) {
                JSONObject objectParam = new JSONObject();
                Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
                objectParam.put("CUSTOMER_ID", customerId);
                JSONObject response = DCApiFactoryProvider.getDCModernMgmtAPI().mobileDeviceActionListener(MobileDeviceAction.FETCH_RAP_MOBILE_DEVICE_COUNT, objectParam);
                if (response.getLong("android_count") != 0) {
                    return null;
                }
            }
            // The second predefined link is dropped and the content is rebuilt so that only the
            // stored LINK_0 is referenced.
            messageAttributes.remove("LINK_1");
            messageContent = I18N.getMsg("dc.common.msg.agent_not_installed.content1");
            messageContent = messageContent + " #{LINK_0}";

        } else if (CustomerInfoUtil.isSASAndMSP() && messageName.equalsIgnoreCase("SOM_NOT_DEFINED_MSP_WRITE")) {
            Long customerCount = CustomerInfoUtil.getInstance().getCustomersCount();
            if (!isAllCustomer && customerCount == 1) {
                messageAttributes = new HashMap();
                messageContent = I18N.getMsg("dc.common.msg.suggestion_agent_installed");
                messageContent = messageContent + " #{LINK_0}";
                messageTitle = I18N.getMsg("dc.common.msg.suggestion_agent_installed.title");
                messageAttributes = MessageProvider.getInstance().getMessageComponentAttributeMap(messageAttributes, I18N.getMsg("dc.common.DOWNLOAD_AGENT", new Object[]{}), "som-settings/message-components/agent-download-message", new HashMap());
            }
        } else if (messageName.equalsIgnoreCase("LICENSE_EXCEEDED") || messageName.equalsIgnoreCase("LICENSE_AVAILABLE") || messageName.equalsIgnoreCase("LICENSE_AVAILABLE_ASSET_ONLY")) {
            // Whether server counts are tracked decides if the " {1} servers" fragment stays in
            // the text.
            boolean isServerPropertyPresent = DCLicenseHandler.getInstance().isServerPropertyPresent();
            String linkText = messageContent;
            Map linkMap = null;
            boolean isAssetOnlyMessage = messageName.equalsIgnoreCase("LICENSE_AVAILABLE_ASSET_ONLY");
            boolean isLicenseExceededMessage = messageName.equalsIgnoreCase("LICENSE_EXCEEDED");
            boolean isLicenseAvailableMessage = messageName.equalsIgnoreCase("LICENSE_AVAILABLE");
            // For exceeded and asset-only messages, the text to fill is the linkText of the stored
            // LINK_0 entry, not the message content.
            if (isAssetOnlyMessage || isLicenseExceededMessage) {
                linkMap = (Map) messageAttributes.get("LINK_0");
                linkText = (String) linkMap.get("linkText");
                linkText = isServerPropertyPresent ? linkText : linkText.replace(" {1} servers", "");
            } else if (isLicenseExceededMessage) {
                linkMap = (Map) messageAttributes.get("LINK_0");

            } else if (isLicenseAvailableMessage && isServerPropertyPresent) {
                // For the plain availability message with servers tracked, the computers-only
                // sentence is swapped for the computers-and-servers variant.
                linkText = linkText.replace(I18N.getMsg("dc.som.msg.license_available_to_manage_hidden_computers_content1"), I18N.getMsg("dc.som.msg.license_available_to_manage_hidden_computers_servers_content1"));
            }

            // "{0}" gets the SDP computer count and "{1}" the SDP server count; a placeholder that
            // is not present is left alone.
            int sdpComputersCount = SoMUtil.getInstance().getSDPComputersCount(isServerPropertyPresent);
            int sdpServersCount = SoMUtil.getInstance().getSDPServersCount();
            linkText = linkText.replace("{0}", String.valueOf(sdpComputersCount));
            linkText = linkText.replace("{1}", String.valueOf(sdpServersCount));

            // The asset-only message writes the filled text back into LINK_0, then moves to LINK_1
            // so the store URL below goes to the second link.
            if (isAssetOnlyMessage) {
                linkMap.put("linkText", linkText);
                linkMap = (Map) messageAttributes.get("LINK_1");
            }
            // Outside SAS, the target link points to the store URL taken from the product URL file
            // and opens in a new tab.
            if (!CustomerInfoUtil.isSAS() && (isLicenseExceededMessage || isAssetOnlyMessage)) {
                linkMap.put("url", I18N.getMsg((String) ProductUrlLoader.getInstance().getValue("store_url"), new Object[]{}));
                linkMap.put("target", "_blank");
            }
            // Exceeded and asset-only messages keep their content. The others take the filled text
            // as content and are hidden when both SDP counts are zero.
            if (isLicenseExceededMessage || isAssetOnlyMessage) {

            } else {
                messageContent = linkText;

                if ((sdpComputersCount + sdpServersCount) < 1) {
                    return null;
                }
            }
            // On a probe server the link goes to the local SDP computers page. On a summary server
            // the link token is replaced by plain text and the link entry removed.
            if (isLicenseAvailableMessage) {
                if (SyMUtil.isProbeServer()) {
                    HashMap map = (HashMap) messageAttributes.get("LINK_0");
                    map.put("url", "/webclient#/uems/agent/som/sdp-computers?backTo=som");  // No I18N
                    messageAttributes.put("LINK_0", map);  // No I18N

                } else if (SyMUtil.isSummaryServer()) {
                    messageContent = linkText.replace("#{LINK_0}", "check SDP computers tab in Probe Server");  // No I18N
                    messageAttributes.remove("LINK_0");
                }
            }
        }

        // These two messages replace the whole attribute map with a single clientText entry,
        // dropping any stored links.
        if (messageName.equalsIgnoreCase("DC_SERVER_MINIMUM_REQUIREMENT")) {
            HashMap contentHash = new HashMap();
            contentHash.put("clientText", I18N.getMsg("dc.common.msg.server_min_requirement.content1") + " " + I18N.getMsg("dc.common.msg.server_min_requirement.content2")); // No I18N
            messageAttributes = contentHash;
        }
        if (messageName.equalsIgnoreCase("MIGRATE_DC_TO_64_BIT")) {
            HashMap contentHash = new HashMap();
            contentHash.put("clientText", I18N.getMsg("dc.common.msg.migrate_to_64bit_version.content1")); // No I18N
            messageAttributes = contentHash;
        }
        if (messageName.equalsIgnoreCase("SECURITY_ADDON_LIMITED_LICENSE_PURCHASED")) { // No I18N
            SecurityAddOnFlags securityAddOnFlags = SecurityAddOnFlags.getInstance();
            SecurityAddonHandler securityAddonHandler = new SecurityAddonHandler();
            // Filled only when the managed preference is "Limit", the security add-on modules are
            // licensed, and installed computers plus managed servers are still below the licensed
            // add-on resource count.
            if (SyMUtil.getSyMParameter("managedPreference").equalsIgnoreCase("Limit") && securityAddOnFlags.isSecurityAddonModulesLicensed() && (securityAddonHandler.getAddOnInstalledComputersCount() + securityAddonHandler.getManagedServersCount()) < securityAddonHandler.getLicensedResourceCountForAddon()) {
                messageContent = messageContent.replace("{0}", String.valueOf(SecurityLicenseFacade.getSecurityLicenseImpl().getNoOfComputersManaged()));
            } else {
                messageMap = null;
            }

        }

        // For MSP or SAS, the default remote office of the selected customer is named in the Azure
        // and ABM onboarding messages.
        if (CustomerInfoUtil.getInstance().isMSPorSAS() && ("DEFAULT_REMOTE_OFFICE_MSP_AZURE".equalsIgnoreCase(messageName) || "DEFAULT_REMOTE_OFFICE_MSP_ABM".equalsIgnoreCase(messageName))) { // No I18N
            Map defaultROMap = BranchOfficeUtil.getDefaultRemoteOffice(customerID);
            Map defaultRODetails = (Map) defaultROMap.get("defaultRODetails");
            String remoteOfficeName = (String) defaultRODetails.get("remoteOfficeName");
            messageContent = messageContent.replace("{0}", remoteOfficeName); // No I18N
        }

        if (messageName.equalsIgnoreCase("AGENT_SERVER_TRUSTEDCOMMUNICATION_FAILURE")) { // No I18N
            // Counts agents and distribution servers whose trusted communication failed; the
            // message is hidden when there are none.
            long endpointsCount = SecurityUtil.getSSLFailedAgentDSCount();
            if (endpointsCount <= 0) {
                return null;
            }
            messageContent = I18N.getMsg("dc.som.msg.agent_server_trustedcommunication_failure_content", new Object[]{String.valueOf(endpointsCount)});
            // The localized text already holds the count in "{0}", and "{1}" is then replaced by
            // the help-article link token.
            messageContent = messageContent.replace("{1}", "#{LINK_" + messageAttributes.size() + "}");
            messageAttributes = MessageProvider.getInstance().getMessageAttributeMap(messageAttributes, I18N.getMsg("dc.som.msg.refer_article", new Object[]{}), "link", "https://help.example/ssl-troubleshoot.html", "_blank");
        }

        if (messageName.equalsIgnoreCase("EOS_LEGACY_DEVICES")) {  //  No I18N
            // The message is hidden if the user has closed it on any of the listed pages; the loop
            // stops at the first page where it was closed.
            List<String> msgPages = getEOSAlertPages();
            boolean isUserClosedMsg = false;
            for (String pagenames : msgPages) {
                isUserClosedMsg = MessageProvider.getInstance().isUserClosedMessage("EOS_LEGACY_DEVICES", pagenames);
                if (isUserClosedMsg) {
                    break;
                }
            }
            if (isUserClosedMsg) {
                somLogger.log(Level.INFO, "User already gave the response");
                return null;
            }
            messageContent = I18N.getMsg("dc.som.msg.eos_for_legacy_os_devices.content1", new Object[]{ProductUrlLoader.getInstance().getValue("displayname")});
            long loginId = DMUserHandler.getLoginIdForUserId(userID);
            // The forum link is always added. The link to the end-of-support device list and the
            // upgrade advice are added only when that count is positive, so with an empty
            // attribute map the forum is LINK_0 and the device page LINK_1.
            int eosOSDeviceCount = SoMCoreUtil.getInstance().getEosOSDeviceCount(customerID, loginId);
            String forumLink = ProductUrlLoader.getInstance().getValue("eos_agent_alert_forum_link");
            messageContent = messageContent + " #{LINK_" + messageAttributes.size() + "} ";
            messageAttributes = MessageProvider.getInstance().getMessageAttributeMap(messageAttributes, I18N.getMsg("dc.som.msg.forumPost"), "link", forumLink, "_blank");  //  No I18N
            messageContent = messageContent + ". ";
            if (eosOSDeviceCount > 0) {
                messageContent = messageContent + I18N.getMsg("dc.som.msg.viewEoSDevice") + " ";
                String eosPageLink = "/webclient#/uems/agent/som/computers?eosComputers=true"; //  No I18N
                messageContent = messageContent + " #{LINK_" + messageAttributes.size() + "} ";
                messageAttributes = MessageProvider.getInstance().getMessageAttributeMap(messageAttributes, I18N.getMsg("dc.click.here"), "link", eosPageLink, "_self");  //  No I18N
                messageContent = messageContent + ". " + I18N.getMsg("dc.som.msg.upgradeDevices");
            }
        }
        // The edited values are written back into the same map that MessageProvider returned.
        messageMap.put("title", messageTitle);
        messageMap.put("content", messageContent);
        messageMap.put("messageAttributes", messageAttributes);
        return messageMap;
    }

    /**
     * Sorts the passed list in place by NetBIOS name, case-sensitively, then turns each record
     * into a map with domainName, domainID and customerID for the credential components.
     */
    private List<Map> getDomainDetailsForWrite(List domainDetails) {
        Collections.sort(domainDetails, new Comparator<Properties>() {
            @Override
            public int compare(Properties one, Properties two) {
                return ((String) one.get("DOMAIN_NETBIOS_NAME")).compareTo((String) two.get("DOMAIN_NETBIOS_NAME"));
            }
        });
        List<Map> domainRecords = new ArrayList();
        for (Object domain : domainDetails) {
            Properties domainRecord = (Properties) domain;
            Map domainData = new HashMap();
            domainData.put("domainName", domainRecord.get("DOMAIN_NETBIOS_NAME"));
            domainData.put("domainID", domainRecord.get("RESOURCE_ID"));
            domainData.put("customerID", domainRecord.get("CUSTOMER_ID"));
            domainRecords.add(domainData);
        }
        return domainRecords;
    }

    /**
     * Returns only the NetBIOS names, sorted case-insensitively, unlike the case-sensitive order
     * used for the writer payload.
     */
    private List<String> getDomainDetailsForRead(List domainDetails) {
        List<String> domainRecords = new ArrayList();
        for (Object domain : domainDetails) {
            Properties domainRecord = (Properties) domain;
            domainRecords.add((String) domainRecord.get("DOMAIN_NETBIOS_NAME"));
        }
        Collections.sort(domainRecords, String.CASE_INSENSITIVE_ORDER);
        return domainRecords;
    }

    /**
     * Page keys checked for a user's dismissal of the end-of-support alert; closing it on any one
     * of them hides it on all of them.
     */
    private List<String> getEOSAlertPages() {
        List<String> messagePages = new ArrayList<>();
        messagePages.add("SOM_MSG"); //  No I18N
        messagePages.add("INV_HOMEPAGE_MSG"); //  No I18N
        messagePages.add("DC_HOMEPAGE_MSG"); //  No I18N
        return messagePages;
    }
}
