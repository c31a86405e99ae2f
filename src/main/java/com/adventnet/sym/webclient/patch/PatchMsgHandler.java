/*
 * Turns a stored banner message row into the title, content and link attributes that the web
 * client shows, or into null when the message should not appear. modifyMessageContent reads
 * MSG_NAME, MSG_TITLE and MSG_CONTENT from the row, localizes them through I18N, and dispatches on
 * the name through two switch statements. Links are written into the content as "#{LINK_n}"
 * placeholders, and each one is paired with an entry that MessageProvider adds to the attribute
 * map, with n taken from that map's size at the time. The replaceAnchor overloads do this for
 * <a>…</a> markup. Some branches also call hideMessage, and the private helpers supply scan and
 * certificate-cache data to particular cases.
 */
package com.adventnet.sym.webclient.patch;

import com.adventnet.i18n.I18N;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.crawler.DBCrawlerSyncUtil;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.server.patch.util.PatchConfigUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.patch.util.QuickUpdatesUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.common.ProductUrlLoader;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.me.dc.core.featureflags.PatchFeatureFlags;
import com.me.dc.patch.util.PatchTuesdayUtil;
import com.me.dc.vulnerability.core.handler.VMPApplicationAddOnHandler;
import com.me.dc.vulnerability.core.utils.MCUtil;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.server.util.UrlReplacementUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.devicemanagement.framework.webclient.message.MsgHandler;
import com.me.uems.patch_mgmt.bios.utils.PatchBIOSUtils;
import com.me.uems.patch_mgmt.deployment.apd.util.APDUtil;
import com.me.uems.patch_mgmt.deployment.modern_mgmt.util.MacMDMPatchUtil;
import com.me.uems.patch_mgmt.deployment.troubleshooting.util.DeploymentTroubleshootingUtil;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;
import com.me.uems.patch_mgmt.redhat_settings.constants.RhCertStatusCode;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MultivaluedMap;

/**
 * Only the content hook of MsgHandler does real work here; the Properties-based hook is a
 * deprecated stub.
 */
public class PatchMsgHandler implements MsgHandler {

    private Logger logger = Logger.getLogger(PatchMessageHandler.class.getName());

    /**
     * Returns null whatever its inputs are, so a caller that still uses this hook gets no modified
     * properties back.
     */
    @Override
    @Deprecated
    public Properties modifyMsgProperty(Properties msgRowProperty, Properties msgUserProperty, HttpServletRequest request) throws Exception {
        return null;
    }

    /**
     * A null return means the message is not shown; otherwise the map is built by MessageProvider
     * or filled directly with "title" and "content" keys. Cases that read "resourceId" call
     * params.containsKey, so they need a non-null params. A resourceId that is not a number makes
     * Long.parseLong throw NumberFormatException, which leaves the method through its throws
     * clause.
     */
    @Override
    public Map modifyMessageContent(Row msgContentRow, Long loginId, ArrayList<Long> customerIDList, MultivaluedMap<String, String> params) throws Exception {
        String msgName = (String) msgContentRow.get("MSG_NAME");
        String msgContent = (String) msgContentRow.get("MSG_CONTENT");
        String msgTitle = (String) msgContentRow.get("MSG_TITLE");
        Map messageContentMap = new HashMap();
		// customerIDList must hold at least one element, or get(0) throws
		// IndexOutOfBoundsException before any case runs; only the first customer is used.
		Long customerId = customerIDList.get(0);
        // Role checks use the session login from the auth API, not the loginId argument, and they
        // run for every message, including the many cases that never read them.
        Long userLoginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        Boolean patchRead = DCCoreUserHandler.isUserInRole(userLoginId, "PatchMgmt_Read");
        Boolean vulnerabilityRead = DCCoreUserHandler.isUserInRole(userLoginId, "VulnerabilityMgmt_Read");
        Boolean commonWrite = DCCoreUserHandler.isUserInRole(userLoginId, "Common_Write");
        PatchFeatureFlags featureFlags = PatchFeatureFlags.getInstance();

		// The first switch has no default, so any name it does not return on goes on to the second
		// switch below. PATCH_TUESDAY_MSG is the one case that can continue into another case
		// label.
		switch (msgName) {
			case "VMP_LINUX_SUPPORT_MSG":
				// The message is built when the install is a VMP product or when the vulnerability
				// add-on is off, and is suppressed otherwise. The MAC_AD_MSG path after the second
				// switch uses the same rule in inverted form.
				if (CustomerInfoUtil.isVMPProduct()||!new VMPApplicationAddOnHandler().isVulnerabilityEnabled()){
					String url = "https://www.vendor.example/vulnerability-management/supported-applications.html";
					msgTitle = I18N.getMsg(msgTitle, new Object[0]);
					msgContent = I18N.getMsg(msgContent, new Object[0]);
					// messageContentMap is still empty here, so the placeholder is "#{LINK_0}".
					// Localized content "Text" becomes "Text #{LINK_0}" followed by the localized
					// VMP_LINUX_content string.
					msgContent = msgContent + " #{LINK_" + messageContentMap.size() + "}" + I18N.getMsg("vmp.common.msg.VMP_LINUX_content", new Object[0]);
					String url1 = I18N.getMsg("vmp.common.msg.VMP_LINUX_MSG_URL", new Object[0]);
					// The localized VMP_LINUX_MSG_URL string is registered as the link text for
					// placeholder 0, with a "_blank" target. The returned map replaces the local
					// one so later placeholder numbers start from it.
					messageContentMap = MessageProvider.getInstance().getMessageAttributeMap(messageContentMap, url1, "link", url, "_blank");
					return MessageProvider.getInstance().getMessageContentMap(messageContentMap, msgTitle, msgContent);
				}
				return null;
			case "PATCH_TUESDAY_MSG":
				msgTitle = I18N.getMsg(msgTitle, new Object[0]);
				msgContent = I18N.getMsg(msgContent, new Object[0]);
				String patchTuesdayTitle = PatchTuesdayUtil.getTuesdayParameter("PATCH_TUESDAY_TITLE");
				String patchTuesdayMsg = PatchTuesdayUtil.getTuesdayParameter("PATCH_TUESDAY_MSG");
				String patchTuesdayUrl = PatchTuesdayUtil.getTuesdayParameter("PATCH_TUESDAY_URL");
				String patchTuesdayActive = PatchTuesdayUtil.getTuesdayParameter("PATCH_TUESDAY_ACTIVE");
				// The entry counts as active for any value that is not null, not empty and not
				// "false" in any letter case. "FALSE" and "" make it inactive, while "1" or "yes"
				// make it active.
				if (patchTuesdayActive != null && !"".equals(patchTuesdayActive) && !patchTuesdayActive.equalsIgnoreCase("false")) {
					if (patchTuesdayTitle != null && !"".equals(patchTuesdayTitle)) {
						msgTitle = patchTuesdayTitle;
					}
					if (patchTuesdayMsg != null && !"".equals(patchTuesdayMsg) && patchTuesdayUrl != null && !"".equals(patchTuesdayUrl)) {
						// The remote text is followed by an anchor whose text starts with ">>".
						// The regex in replaceAnchor matches "<a>" with an empty attribute part,
						// so the captured link text keeps those characters, for example ">>More
						// details". That anchor becomes "#{LINK_0}" and points at patchTuesdayUrl.
						String msg = patchTuesdayMsg + "<a>>>" + I18N.getMsg("dc.common.MORE_DETAILS", new Object[0]) + "</a>";
						msgContent = msg;
						return replaceAnchor(msgTitle, msgContent, patchTuesdayUrl);
					}
				} else {
					// When the entry is inactive, the message is hidden by name, and this call
					// still returns a map holding the localized row title and content.
					MessageProvider.getInstance().hideMessage("PATCH_TUESDAY_MSG");
					return MessageProvider.getInstance().getMessageContentMap(messageContentMap, msgTitle, msgContent);
				}
				// an active Patch Tuesday entry without message or URL falls through to the BIOS message
			case "PATCH_BIOS_MSG":
				// If this case is reached by falling through from PATCH_TUESDAY_MSG, the strings
				// passed to I18N.getMsg are the values that case left behind, which may be the
				// remote title.
				msgTitle = I18N.getMsg(msgTitle, new Object[0]);
				msgContent = I18N.getMsg(msgContent, new Object[0]);
				Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
				PatchBIOSUtils biosUtils = new PatchBIOSUtils();
				// The count of systems without mapped BIOS credentials is taken for the current
				// session login; zero or less suppresses the message.
				int count = biosUtils.fetchUnmappedSystemCount(loginID);
				if (count > 0) {
					// The count fills the "{0}" slot of the title, so 3 turns "{0} systems" into
					// "3 systems". Every anchor in the content links to the BIOS credentials
					// settings page.
					msgTitle = msgTitle.replace("{0}", String.valueOf(count));
					String url = "/webclient#/uems/patch-mgmt/settings/bios-credentials-settings";
					return replaceAnchor(msgTitle, msgContent, url);
				} else
					return null;
			case "NO_EMAIL_PATCH_DEPLOY_WRITE":
				// url is declared at the level of the switch block, so every later case label in
				// this switch can assign and reuse it. Each case assigns it before use, because it
				// is not definitely assigned when control jumps to a later label.
				String url = "/webclient#/uems/patch-mgmt/deployment/manual-deployment";
				// The two localized parts are joined, and replaceAnchor then turns any <a>…</a> in
				// the result into a link to the manual deployment page. Text without an anchor is
				// returned with no link attributes.
				msgContent = I18N.getMsg("dc.pm.msg.no_email.content1", new Object[0]) + I18N.getMsg("dc.pm.msg.configure_now_link", new Object[0]);
				msgTitle = I18N.getMsg(msgTitle, new Object[0]);
				return replaceAnchor(msgTitle, msgContent, url);
			case "NO_EMAIL_VUL_DB_WRITE":
				// PMP and VMP installs keep the database settings under the admin area, while
				// other installs keep them under patch-mgmt settings. The same split appears in
				// several later cases.
				if (CustomerInfoUtil.isPMP() || CustomerInfoUtil.isVMPProduct()) {
					url = "/webclient#/uems/admin/patch-database-settings";
				} else {
					url = "/webclient#/uems/patch-mgmt/settings/patch-database-settings";
				}

				msgContent = I18N.getMsg("dc.pm.msg.no_email_for_vul_update.content1", new Object[0]) + I18N.getMsg("dc.pm.msg.configure_now_link", new Object[0]);
				msgTitle = I18N.getMsg(msgTitle, new Object[0]);
				return replaceAnchor(msgTitle, msgContent, url);
			case "PATCH_SCAN_DETAILS":
				// With a resourceId, the title comes from a fixed key. The content is replaced by
				// the "scan yet to do" text, formatted with the event time, only when the last
				// successful scan time is neither 0 nor -1. Otherwise msgContent keeps the
				// MSG_CONTENT value as read from the row.
				if (params.containsKey("resourceId")) {
					Long resourceId = Long.parseLong(params.getFirst("resourceId"));
					msgTitle = I18N.getMsg("dc.patch.vulReport.scan_data_not_upto_date", new Object[0]);
					PatchUtil patchutil = PatchUtil.getInstance();
					Long patchModifiedTime = patchutil.getLastSuccessfulScanTime(resourceId);
					if (patchModifiedTime != 0L && patchModifiedTime != -1L) {
						msgContent = I18N.getMsg("dc.patch.vulReport.scan_yet_to_do", new Object[]{new Utils().getEventTime(patchModifiedTime)});
					}
				} else {
					msgContent = I18N.getMsg(msgContent, new Object[0]);
					msgTitle = I18N.getMsg(msgTitle, new Object[0]);
				}
				return MessageProvider.getInstance().getMessageContentMap(messageContentMap, msgTitle, msgContent);
			case "COPY_OLD_SERVER_PATCHES":
				// Boolean.valueOf gives true only for "true" in any letter case, so a missing or
				// other value for isMigratedSetup suppresses the message.
				Boolean isMigratedSetup = Boolean.valueOf(SyMUtil.getServerParameter("isMigratedSetup"));
				if (isMigratedSetup) {
					String storeDir = SyMUtil.getSyMParameter("storedir");
					// A store directory that starts with ".." or already exists on disk suppresses
					// the message. Only an absolute-style path that is missing on disk produces
					// the warning.
					if (storeDir.startsWith("..") || new File(storeDir).exists()) {
						return null;
					}
					msgContent = I18N.getMsg(msgContent, new Object[0]);
					msgTitle = I18N.getMsg(msgTitle, new Object[0]);
					// The "{0}" slot becomes "#{LINK_0}", and the store directory path serves as
					// both the link text and its target.
					msgContent = msgContent.replace("{0}", "#{LINK_" + messageContentMap.size() + "}");
					messageContentMap = MessageProvider.getInstance().getMessageAttributeMap(messageContentMap, storeDir, "link", storeDir, "_blank");
					return MessageProvider.getInstance().getMessageContentMap(messageContentMap, msgTitle, msgContent);
				} else {
					return null;
				}
			case "PATCH_DOMAIN_VAL_FAILED_MSG":
				msgContent = I18N.getMsg(msgContent, new Object[0]);
				msgTitle = I18N.getMsg(msgTitle, new Object[0]);
				// The whole localized content becomes the text of a component link, and the
				// content shrinks to the bare "#{LINK_0}" placeholder. The link opens the
				// domain-validation-failed view component with an empty parameter map.
				String urlText = msgContent;
				msgContent = "#{LINK_" + messageContentMap.size() + "}";
				messageContentMap = MessageProvider.getInstance().getMessageComponentAttributeMap(messageContentMap, urlText, "patch-mgmt/view-components/patch-domain-val-failed-component", new HashMap<String,String>());
				return MessageProvider.getInstance().getMessageContentMap(messageContentMap, msgTitle, msgContent);
			// Both names share one branch that follows the same component-link pattern, pointing
			// at the compliance db-sync component.
			case "CIS_DB_NOT_UPTODATE_WRITE":
			case "CIS_DB_SYNC_FAILED":
				msgContent = I18N.getMsg(msgContent, new Object[0]);
				msgTitle = I18N.getMsg(msgTitle, new Object[0]);
				urlText = msgContent;
				msgContent = "#{LINK_" + messageContentMap.size() + "}";
				messageContentMap = MessageProvider.getInstance().getMessageComponentAttributeMap(messageContentMap, urlText, "compliance/policy-groups/db-sync", new HashMap<String,String>());
				return MessageProvider.getInstance().getMessageContentMap(messageContentMap, msgTitle, msgContent);
			case "PROB_SYNC_PATCH_DB":
				url = "http://www.vendor.example/products/desktop-central/desktop-central-hotfixes.html";
				msgContent = I18N.getMsg(msgContent, new Object[0]);
				msgTitle = I18N.getMsg(msgTitle, new Object[0]);
				return replaceAnchor(msgTitle, msgContent, url);
			case "SCAN_ZIP_FAILED":
				msgContent = I18N.getMsg(msgContent, new Object[0]);
				msgTitle = I18N.getMsg(msgTitle, new Object[0]);
				StringBuffer sb = new StringBuffer();
				// Each anchor in the content, in order, is replaced by a placeholder numbered from
				// the map's size at that match, which is 0 at the first. Each captured anchor text
				// becomes a component link to the scan-zip-failed view. Content with no anchors is
				// returned unchanged and with no links.
				String anchorTextPattern = "<a[^>]*>([^<]+)</a>";
				Pattern pattern = Pattern.compile(anchorTextPattern);
				Matcher matcher = pattern.matcher(msgContent);
				while (matcher.find()) {
					urlText = matcher.group(1);
					// The replacement string contains no "$" or "\", so appendReplacement inserts
					// it literally and does not read it as a group reference.
					matcher.appendReplacement(sb, "#{LINK_" + (messageContentMap.size()) + "}");
					messageContentMap = com.adventnet.sym.webclient.message.MessageProvider.getInstance().getMessageComponentAttributeMap(messageContentMap, urlText, "patch-mgmt/view-components/scan-zip-failed", new HashMap<String,String>());
				}
				matcher.appendTail(sb);
				return com.adventnet.sym.webclient.message.MessageProvider.getInstance().getMessageContentMap(messageContentMap, msgTitle, sb.toString());
			case "MAIL_SERVER_NOT_CONFIGURED_WRITE":
				msgTitle = I18N.getMsg(msgTitle, new Object[0]);
				// The content is built from fixed keys rather than from the row's MSG_CONTENT, and
				// its anchor links to the mail server settings page.
				msgContent = I18N.getMsg("dc.pm.msg.mail_server_not_configured.content1", new Object[0]) + I18N.getMsg("dc.pm.msg.configure_now_link", new Object[0]);
				url = "/webclient#/uems/admin/mail-server-settings";
				return replaceAnchor(msgTitle, msgContent, url);
			case "DRIVER_BIOS_UPDATES":
				// The patch-mgmt settings path is the default, and it is overwritten only for PMP
				// or VMP installs.
				url = "/webclient#/uems/patch-mgmt/settings/patch-database-settings";
				if (CustomerInfoUtil.isPMP() || CustomerInfoUtil.isVMPProduct()) {
					url = "/webclient#/uems/admin/patch-database-settings";
				}
				msgContent = I18N.getMsg(msgContent, new Object[0]);
				msgTitle = I18N.getMsg(msgTitle, new Object[0]);
				return replaceAnchor(msgTitle, msgContent, url);
			case "UPLOAD_PATCH_INFO":
				url = "/webclient#/uems/patch-mgmt/patches/downloaded-patches";
				// Two fixed keys form the content, and any anchor they contain points at the
				// downloaded-patches page.
				msgContent = I18N.getMsg("dc.common.uploadMsgContent", new Object[0]) + I18N.getMsg("dc.common.uploadMsgAnchor", new Object[0]);
				msgTitle = I18N.getMsg(msgTitle, new Object[0]);
				return replaceAnchor(msgTitle, msgContent, url);
			case "PROXY_NOT_CONFIGURED_PATCH_WRITE":
				url = "/webclient#/uems/admin/proxy-settings";
				// Two fixed keys form the content, and any anchor they contain opens the proxy
				// settings page.
				msgContent = I18N.getMsg("dc.pm.msg.proxy_not_configured.content1", new Object[0]) + I18N.getMsg("dc.pm.msg.configure_now_link", new Object[0]);
				msgTitle = I18N.getMsg(msgTitle, new Object[0]);
				return replaceAnchor(msgTitle, msgContent, url);
			case "AV_DEF_APD_MSG":
				msgTitle = I18N.getMsg(msgTitle, new Object[0]);
				msgContent = I18N.getMsg(msgContent, new Object[0]);
				String scheduleTime = QuickUpdatesUtil.getQuickSchedulerTime();
				// When no quick scheduler time is stored, the string "60" is passed to
				// getSchedulerHrsMinsCalc in its place. The formatted result then fills the
				// content's "{0}" slot.
				scheduleTime = QuickUpdatesUtil.getSchedulerHrsMinsCalc((scheduleTime == null ? "60" : scheduleTime));
				msgContent = msgContent.replace("{0}", scheduleTime);
				url = "https://www.vendor.example/patch-management/how-to/how-to-optimize-definition-updates-in-apd.html";
				return  replaceAnchor(msgTitle, msgContent, url);

		}
        // This declaration is legal because the url from the first switch went out of scope when
        // that block ended. Every case below assigns it before use.
        String url;
        switch (msgName) {
            case "SUPERSEDED_PATCH_SUPPORT_EXTENSION_ENABLED":
                msgTitle = I18N.getMsg(msgTitle, new Object[0]);
                msgContent = I18N.getMsg(msgContent, new Object[0]);
                // The stored superseded-month count fills "{0}", so 6 turns "kept for {0} months"
                // into "kept for 6 months". The help link depends on whether the install is a VMP
                // product.
                String months = String.valueOf(PatchDBHandler.getSupersededMonths());
                msgContent = msgContent.replace("{0}", months);
                if (CustomerInfoUtil.isVMPProduct()) {
                    url = "https://www.vendor.example/vulnerability-management/how-to/best-practices-superseded-patches.html";
                } else {
                    url = "https://www.vendor.example/products/desktop-central/how-to/best-practices-superseded-patches.html";
                }
                return replaceAnchor(msgTitle, msgContent, url);
            case "PATCH_MDM_PROFILE_PREREQUISITES_NOT_CONFIGURED": {
                Map messageMap = null;
                // Shown only when MacMDMPatchUtil reports that the prerequisites are missing, in
                // which case getI18NMessageMap localizes the whole row. Otherwise the case returns
                // null.
                if (MacMDMPatchUtil.getInstance().showMDMProfilePrerequisitesNotConfiguredMsg()) {
                    messageMap = MessageProvider.getInstance().getI18NMessageMap(msgContentRow);
                }
                return messageMap;
            }
            case "ABM_ENROLLMENT_NOT_CONFIGURED": {
                Map messageMap = null;
                if (MacMDMPatchUtil.getInstance().showABMEnrollmentNotConfiguredMsg()) {
                    messageMap = MessageProvider.getInstance().getI18NMessageMap(msgContentRow);
                    // A user without Common_Write gets read-only content instead, and the
                    // attribute map is replaced by an empty one so that no link from the row stays
                    // active.
                    if (!commonWrite) {
                        messageMap.put("content", I18N.getMsg("dc.patch.msg.mdm.abm_not_configured.content_read", new Object[0]));
                        messageMap.put("messageAttributes", new HashMap<String, String>());
                    }
                }
                return messageMap;
            }
            case "SEAMLESS_PATCHING_PENDING_MACHINES": {
                Map messageMap = null;
                if (MacMDMPatchUtil.getInstance().showSeamlessPatchingPendingMachinesMsg()) {
                    messageMap = MessageProvider.getInstance().getI18NMessageMap(msgContentRow);
                    // The count from getMacSystemsCount(true) fills the title's "{0}", so 4 gives
                    // "4 …". Users without Common_Write also get the localized
                    // contact-administrator sentence appended after a space.
                    int unConfiguredMachinesCount = MacMDMPatchUtil.getInstance().getMacSystemsCount(true);
                    String title = (String) messageMap.get("title");
                    title = title.replace("{0}", String.valueOf(unConfiguredMachinesCount));
                    messageMap.put("title", title);
                    if (!commonWrite) {
                        String content = (String) messageMap.get("content");
                        messageMap.put("content", content + " " + I18N.getMsg("dc.patch.msg.contact_administrator", new Object[0]));
                    }
                }
                return messageMap;
            }
            case "FEATURE_PACKS_WRITE": {
                msgContent = I18N.getMsg(msgContent, new Object[0]);
                msgTitle = I18N.getMsg(msgTitle, new Object[0]);
                String helpUrl = "/windows10-feature-packs.html?";
                // PMP and VMP products use a different help page path. The chosen path is appended
                // to the prodUrl value and passed through replaceUrlAndAppendTrackCode.
                if (CustomerInfoUtil.isPMPProduct() || CustomerInfoUtil.isVMPProduct()) {
                    helpUrl = "/how-to/Windows-10-feature-pack-deployment.html?";
                }
                url = UrlReplacementUtil.replaceUrlAndAppendTrackCode(ProductUrlLoader.getInstance().getValue("prodUrl") + helpUrl);
                // The resulting URL is written into the content's "{0}" slot and also serves as
                // the target of every anchor.
                msgContent = msgContent.replace("{0}", url);
                return replaceAnchor(msgTitle, msgContent, url);
            }
            case "ALERT_REDHAT_CERT_UPLOADED_AGENT_UNINSTALLED": {
                msgContent = I18N.getMsg(msgContent, new Object[0]);
                msgTitle = I18N.getMsg(msgTitle, new Object[0]);
                // Editions come from the server cache as a ";"-separated string. Cached
                // "server;desktop" is joined to "server, desktop" and fills the "{0}" slot in both
                // title and content. A missing or empty cache value suppresses the alert.
                String[] editions = getUninstalledEdition(customerId);
                if (editions == null) {
                    return null;
                }
                String commaSeperatedEditions = String.join(", ", editions);
                msgTitle = msgTitle.replace("{0}", commaSeperatedEditions);
                msgContent = msgContent.replace("{0}", commaSeperatedEditions);
                url = "/webclient#/uems/patch-mgmt/settings/redhat-linux-settings";
                if (CustomerInfoUtil.isPMP() || CustomerInfoUtil.isVMPProduct()) {
                    url = "/webclient#/uems/admin/redhat-linux-settings";
                }
                return replaceAnchor(msgTitle, msgContent, url);
            }
            case "ALERT_REDHAT_CERT_EXPIRED": {
                msgContent = I18N.getMsg(msgContent, new Object[0]);
                msgTitle = I18N.getMsg(msgTitle, new Object[0]);
                // This follows the same flow as the uninstalled-agent alert but reads the
                // expired-certificate cache entry; no cached editions means no message.
                String[] editions = getExpiredEdition(customerId);
                if (editions == null) {
                    return null;
                }
                String commaSeperatedEditions = String.join(", ", editions);
                msgTitle = msgTitle.replace("{0}", commaSeperatedEditions);
                msgContent = msgContent.replace("{0}", commaSeperatedEditions);
                url = "/webclient#/uems/patch-mgmt/settings/redhat-linux-settings";
                if (CustomerInfoUtil.isPMP() || CustomerInfoUtil.isVMPProduct()) {
                    url = "/webclient#/uems/admin/redhat-linux-settings";
                }
                return replaceAnchor(msgTitle, msgContent, url);
            }
            case "ALERT_REDHAT_SERVER_CERT_ABOUT_TO_EXPIRY": {
                msgContent = I18N.getMsg(msgContent, new Object[0]);
                msgTitle = I18N.getMsg(msgTitle, new Object[0]);
                // Only the day count for the "server" edition is used, and it fills the content's
                // "{0}". With the cache value "server,12;desktop,30" the content reads 12. A null
                // return, meaning the cache is missing or the edition is absent, suppresses the
                // alert.
                Integer daysUntilExpire = getAboutToExpireEdition(customerId, "server");
                if (daysUntilExpire == null) {
                    return null;
                }
                msgContent = msgContent.replace("{0}", daysUntilExpire.toString());
                url = "/webclient#/uems/patch-mgmt/settings/redhat-linux-settings";
                if (CustomerInfoUtil.isPMP() || CustomerInfoUtil.isVMPProduct()) {
                    url = "/webclient#/uems/admin/redhat-linux-settings";
                }
                return replaceAnchor(msgTitle, msgContent, url);
            }
            case "ALERT_REDHAT_WS_CERT_ABOUT_TO_EXPIRY": {
                msgContent = I18N.getMsg(msgContent, new Object[0]);
                msgTitle = I18N.getMsg(msgTitle, new Object[0]);
                // This is the same lookup as the server alert, with "workstation" as the edition
                // to match in the cached entries.
                Integer daysUntilExpire = getAboutToExpireEdition(customerId, "workstation");
                if (daysUntilExpire == null) {
                    return null;
                }
                msgContent = msgContent.replace("{0}", daysUntilExpire.toString());
                url = "/webclient#/uems/patch-mgmt/settings/redhat-linux-settings";
                if (CustomerInfoUtil.isPMP() || CustomerInfoUtil.isVMPProduct()) {
                    url = "/webclient#/uems/admin/redhat-linux-settings";
                }
                return replaceAnchor(msgTitle, msgContent, url);
            }
            case "ALERT_REDHAT_DESKTOP_CERT_ABOUT_TO_EXPIRY": {
                msgContent = I18N.getMsg(msgContent, new Object[0]);
                msgTitle = I18N.getMsg(msgTitle, new Object[0]);
                // This is the same lookup again, matching the "desktop" edition; its day count
                // fills the content's "{0}".
                Integer daysUntilExpire = getAboutToExpireEdition(customerId, "desktop");
                if (daysUntilExpire == null) {
                    return null;
                }
                msgContent = msgContent.replace("{0}", daysUntilExpire.toString());
                url = "/webclient#/uems/patch-mgmt/settings/redhat-linux-settings";
                if (CustomerInfoUtil.isPMP() || CustomerInfoUtil.isVMPProduct()) {
                    url = "/webclient#/uems/admin/redhat-linux-settings";
                }
                return replaceAnchor(msgTitle, msgContent, url);
            }
            case "AV_DEF_MSG": {
                msgContent = I18N.getMsg(msgContent, new Object[0]);
                msgTitle = I18N.getMsg(msgTitle, new Object[0]);
                boolean isAVAdded = new PatchConfigUtil().isAVInstalled();
                // Nothing is shown unless the feature flag allows it and the AV product is
                // installed. If update id 4 is missing from the ids selected for 1, the "patch
                // database disabled" text is used. If it is present, the "not added to APD" text
                // is used only while an APD task lacks definitions; otherwise the case returns
                // null.
                if (featureFlags.isAVDefMsgAllowed() && isAVAdded) {
                    boolean avDefSelected = new PatchDBHandler().getSelectedUpdateIds(1).contains(4);
                    boolean apdTaskWithoutDef = APDUtil.isAPDTaskToUpdatesNotContainsDef();
                    if (!avDefSelected) {
                        msgTitle = I18N.getMsg("dc.definition.update.patchdb.disabled_msg_title", new Object[]{});
                        msgContent = I18N.getMsg("dc.definition.update.patchdb.disabled_msg_content", new Object[]{});
                    } else {
                        if (!apdTaskWithoutDef) {
                            return null;
                        }
                        msgTitle = I18N.getMsg("dc.definition.update.apd.not.added_msg_title", new Object[]{});
                        msgContent = I18N.getMsg("dc.definition.update.apd.not.added_msg_content", new Object[]{});
                    }
                    // Only plain title and content are returned here, with no link attributes.
                    messageContentMap.put("content", msgContent);
                    messageContentMap.put("title", msgTitle);
                    return messageContentMap;
                } else {
                    return null;
                }
            }
            case "PATCH_SCAN_FAILURE_DETAILS":
                if (params.containsKey("resourceId")) {
                    Long resourceId = Long.parseLong(params.getFirst("resourceId"));
                    Row scanStatus = DBUtil.getRowFromDB("PatchClientScanStatus", "RESOURCE_ID", resourceId);
                    int scanStatusVal = (Integer) scanStatus.get("SCAN_STATUS_ID");
                    // Only scan status 226 produces this message, and any other status returns
                    // null. The REMARKS text and its REMARKS_ARGS are combined by
                    // I18NUtil.transformRemarks to form the content.
                    if (scanStatusVal == 226) {
                        String rme = (String) scanStatus.get("REMARKS");
                        String rmeCode = (String) scanStatus.get("REMARKS_ARGS");
                        msgTitle = I18N.getMsg("dc.db.agent.config.patchscan.failed", new Object[0]);
                        String reason = I18NUtil.transformRemarks(rme, rmeCode);
                        msgContent = reason;
                        Integer ErrorCode = (Integer) DBUtil.getValueFromDB("PatchClientScanError", "RESOURCE_ID", resourceId, "ERROR_CODE");
                        if (ErrorCode != null) {
                            EPMPatchUtil epmpatchutil = EPMPatchUtil.getInstance();
                            String ErrorUrl = epmpatchutil.getKBURL(ErrorCode);
                            // A KB URL that is null or exactly "--" means no link. Otherwise a
                            // READ_KB link to that URL is registered, and the remark's "{0}" slot
                            // becomes its placeholder.
                            if ((ErrorUrl != null) && (!ErrorUrl.equals("--"))) {
                                String linkText = I18N.getMsg("dc.common.READ_KB", new Object[0]);
                                Map messageAttributeMap = MessageProvider.getInstance().getMessageAttributeMap(messageContentMap, linkText, "link", ErrorUrl, "_blank");
                                msgContent = msgContent.replace("{0}", "#{LINK_" + messageContentMap.size() + "}");
                                return MessageProvider.getInstance().getMessageContentMap(messageAttributeMap, msgTitle, msgContent);
                            }
                        }
                        // Without a KB link, the transformed remark and the localized title are
                        // passed through I18N.getMsg once more before they are stored.
                        messageContentMap.put("content", I18N.getMsg(msgContent, new Object[0]));
                        messageContentMap.put("title", I18N.getMsg(msgTitle, new Object[0]));
                        return messageContentMap;
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            case "PATCH_SCAN_OS_DETAILS":
                if (params.containsKey("resourceId")) {
                    Long resourceId = Long.parseLong(params.getFirst("resourceId"));
                    // All of the logic lives in patchScanOsDetails. A non-null result is copied
                    // into the empty map, and null means the scan data is current.
                    Map msgMap = patchScanOsDetails(resourceId);
                    if (msgMap != null) {
                        messageContentMap.putAll(msgMap);
                        return messageContentMap;
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }

            case "PATCH_REBOOT_REQUIRED":
                if (params.containsKey("resourceId")) {
                    Long resourceId = Long.parseLong(params.getFirst("resourceId"));
                    // The reboot notice appears only while PatchUtil reports a pending reboot for
                    // that resource.
                    if (!(PatchUtil.getInstance().isRebootPending(resourceId))) {
                        return null;
                    }
                    messageContentMap.put("content", I18N.getMsg(msgContent, new Object[0]));
                    messageContentMap.put("title", I18N.getMsg(msgTitle, new Object[0]));
                    return messageContentMap;
                } else {
                    return null;
                }
            case "PATCH_DB_SYNC_CHECKSUM_MISMATCH":
            case "SYNC_DOWNLOAD_FAILED":
                String downlodError = null;
                // Each of the two names reads its own crawler parameter, DOWNLOAD_FAILED_CRS_URL
                // or CHECKSUM_MISMATCH_CRS_URL.
                switch (msgName) {
                    case "SYNC_DOWNLOAD_FAILED":
                        downlodError = DBCrawlerSyncUtil.getStaticCrawlerParam("DOWNLOAD_FAILED_CRS_URL");
                        break;
                    case "PATCH_DB_SYNC_CHECKSUM_MISMATCH":
                        downlodError = DBCrawlerSyncUtil.getStaticCrawlerParam("CHECKSUM_MISMATCH_CRS_URL");
                        break;
                }
                // A non-empty value is both the link text and the target that replace "{0}". When
                // the value is empty or missing, two related messages are hidden, yet this call
                // still returns the localized title and content.
                if ((downlodError != null) && (!downlodError.equalsIgnoreCase(""))) {
                    msgContent = I18N.getMsg(msgContent, new Object[0]);
                    msgTitle = I18N.getMsg(msgTitle, new Object[0]);
                    msgContent = msgContent.replace("{0}", "#{LINK_" + messageContentMap.size() + "}");
                    messageContentMap = com.adventnet.sym.webclient.message.MessageProvider.getInstance().getMessageAttributeMap(messageContentMap, downlodError, "link", downlodError, "_blank");
                    return com.adventnet.sym.webclient.message.MessageProvider.getInstance().getMessageContentMap(messageContentMap, msgTitle, msgContent);
                } else {
                    MessageProvider.getInstance().hideMessage("PATCH_DB_SYNC_DOWNLOAD_FAILED");
                    MessageProvider.getInstance().hideMessage("PATCH_DB_SYNC_CHECKSUM_MISMATCH");
                    messageContentMap.put("content", I18N.getMsg(msgContent, new Object[0]));
                    messageContentMap.put("title", I18N.getMsg(msgTitle, new Object[0]));
                    return messageContentMap;
                }
            case "ZIP_DOWNLOAD_FAILED":
            case "SQL_DOWNLOAD_FAILED":
                // The SQL file name is read first and then overwritten for the ZIP message. A
                // non-empty name fills "{0}", and the one-URL-less replaceAnchor makes each anchor
                // link to its own text.
                String downloadFailedFileName = DBCrawlerSyncUtil.getStaticCrawlerParam("SQL_DOWNLOAD_FAILED_FILE");
                if (msgName.equalsIgnoreCase("ZIP_DOWNLOAD_FAILED")) {
                    downloadFailedFileName = DBCrawlerSyncUtil.getStaticCrawlerParam("ZIP_DOWNLOAD_FAILED_FILE");
                }
                if ((downloadFailedFileName != null) && (!downloadFailedFileName.equalsIgnoreCase(""))) {
                    msgTitle = I18N.getMsg(msgTitle, new Object[0]);
                    msgContent = I18N.getMsg(msgContent, new Object[0]);
                    msgContent = msgContent.replace("{0}", downloadFailedFileName);
                    return replaceAnchor(msgTitle, msgContent);
                } else {
                    // With no failed file name, the matching sync-failed message is hidden and
                    // nothing is returned.
                    if (msgName.equalsIgnoreCase("ZIP_DOWNLOAD_FAILED")) {
                        MessageProvider.getInstance().hideMessage("PATCH_DB_ZIP_SYNC_FAILED");
                    } else {
                        MessageProvider.getInstance().hideMessage("PATCH_DB_SQL_SYNC_FAILED");
                    }
                    return null;
                }
            case "VUL_DB_NOT_SCHEDULE_PATCH_WRITE":
                msgTitle = I18N.getMsg(msgTitle, new Object[0]);
                // The content comes from two fixed keys, and the database settings path is chosen
                // by product as in the other settings messages.
                msgContent = I18N.getMsg("dc.pm.msg.vul_db_not_scheduled.content1", new Object[0]) + I18N.getMsg("dc.pm.msg.vul_db_not_scheduled.content2", new Object[0]);

                if (CustomerInfoUtil.isPMP() || CustomerInfoUtil.isVMPProduct()) {
                    url = "/webclient#/uems/admin/patch-database-settings";
                } else {
                    url = "/webclient#/uems/patch-mgmt/settings/patch-database-settings";
                }
                return replaceAnchor(msgTitle, msgContent, url);
            case "APD_NOT_CONFIGURED_WRITE":
				msgTitle = I18N.getMsg(msgTitle, new Object[0]);
				msgContent = I18N.getMsg("dc.pm.msg.automate_patch_deployment.content1", new Object[0]) + I18N.getMsg("dc.pm.msg.automate_patch_deployment.content2", new Object[0]);
				if(CustomerInfoUtil.isVMPProduct()){
					url = "/help/automated-patch-deployment.html";
				}
				else if(CustomerInfoUtil.isPMP()){
					url = "/help/automate-patch-deployment-task.html";
				}
				else{
					url = "/help/patch_management/patch_management_configurations.html#Configure_Patch_Scan_Mode_and_Scan_Interval";
				}
				// Two targets are passed, so replaceAnchor assigns them in turn. The first anchor
				// gets the prodUrl-based help page, the second gets the automate-patch-deployment
				// page, and a third would get the help page again.
				return replaceAnchor(msgTitle, msgContent, ProductUrlLoader.getInstance().getValue("prodUrl") + url, "/webclient#/uems/patch-mgmt/deployment/automate-patch-deployment");
			case "PATCH_STORE_CHANGE_WRITE":
				msgTitle = I18N.getMsg(msgTitle, new Object[0]);
				msgContent = I18N.getMsg("dc.pm.msg.change_patch_store.content1", new Object[0]) + I18N.getMsg("dc.pm.msg.change_patch_store.content2", new Object[0]);
				// PMP and VMP installs open the cleanup tab of downloaded patches, while other
				// installs open the cleanup settings page.
				if (CustomerInfoUtil.isPMP() || CustomerInfoUtil.isVMPProduct()) {
					url = "/webclient#/uems/patch-mgmt/patches/downloaded-patches?tab=cleanup";
				} else {
					url = "/webclient#/uems/patch-mgmt/settings/cleanup-settings";
				}
				return replaceAnchor(msgTitle, msgContent, url);
			case "PATCH_DB_SETTINGS_WRITE":
				msgTitle = I18N.getMsg(msgTitle, new Object[0]);
				msgContent = I18N.getMsg("dc.pm.msg.patch_db_settings.content1", new Object[0]) + I18N.getMsg("dc.pm.msg.patch_db_settings.content2", new Object[0]);
				// This uses the same admin versus patch-mgmt split as the other patch database
				// settings messages.
				if (CustomerInfoUtil.isPMP() || CustomerInfoUtil.isVMPProduct()) {
					url = "/webclient#/uems/admin/patch-database-settings";
				} else {
					url = "/webclient#/uems/patch-mgmt/settings/patch-database-settings";
				}
				return replaceAnchor(msgTitle, msgContent, url);
			case "SUSE_FEATURE_MSG":
				msgTitle = I18N.getMsg(msgTitle, new Object[0]);
				msgContent = I18N.getMsg("dc.patch.suse.new_feature_desc", new Object[0]) + I18N.getMsg("dc.patch.suse.new_feature_link", new Object[0]);
				// The content is joined from the feature description and link keys, and its anchor
				// targets the settings page for the install type.
				if (CustomerInfoUtil.isPMP() || CustomerInfoUtil.isVMPProduct()) {
					url = "/webclient#/uems/admin/suse-linux-settings";
				} else {
					url = "/webclient#/uems/patch-mgmt/settings/suse-linux-settings";
				}
				return replaceAnchor(msgTitle, msgContent, url);
			case "DECLINE_THREATS":
				// The vulnerability-gated cases share one pattern: two spaces and "#{LINK_0}" are
				// appended to the localized content, and the placeholder is bound to a localized
				// link text that opens the page in a new tab. With the add-on off they return
				// null.
				if (new VMPApplicationAddOnHandler().isVulnerabilityEnabled()) {
					url = "/webclient#/uems/patch-mgmt/vulnerabilities/decline-threats";
					msgTitle = I18N.getMsg(msgTitle, new Object[0]);
					msgContent = I18N.getMsg(msgContent, new Object[0]);
					msgContent += "  " + "#{LINK_" + messageContentMap.size() + "}";
					String linkText = I18N.getMsg("vmp.common.decline_threats", new Object[0]);
					messageContentMap = MessageProvider.getInstance().getMessageAttributeMap(messageContentMap, linkText, "link", url, "_blank");
					return MessageProvider.getInstance().getMessageContentMap(messageContentMap, msgTitle, msgContent);
				} else {
					return null;
				}
			case "CVE_DETAILS":
				Boolean isVMP = CustomerInfoUtil.isVMPProduct();
				if (new VMPApplicationAddOnHandler().isVulnerabilityEnabled()) {
					url = "/webclient#/uems/patch-mgmt/vulnerabilities/cve-details";
					msgTitle = I18N.getMsg(msgTitle, new Object[0]);
					// The two lookup keys here are whole sentences. Their results surround the
					// CVE-details link as "<first> #{LINK_0} <second>".
					msgContent = I18N.getMsg("Now you can utilize the", new Object[0]);
					msgContent += " #{LINK_" + messageContentMap.size() + "} " + I18N.getMsg("view to  track all the CVEs discovered in your systems.", new Object[0]);
					String linkTextCVE = I18N.getMsg("vmp.cve.cve_details", new Object[0]);
					messageContentMap = MessageProvider.getInstance().getMessageAttributeMap(messageContentMap, linkTextCVE, "link", url, "_blank");
					return MessageProvider.getInstance().getMessageContentMap(messageContentMap, msgTitle, msgContent);
				} else {
					return null;
				}
			case "CIS_COMPLIANCE":
				// This follows the shared vulnerability-link pattern, and the link opens the
				// compliance view.
				if (new VMPApplicationAddOnHandler().isVulnerabilityEnabled()) {
					url = "/webclient#/uems/patch-mgmt/compliance";
					msgTitle = I18N.getMsg(msgTitle, new Object[0]);
					msgContent = I18N.getMsg(msgContent, new Object[0]);
					msgContent += "  " + "#{LINK_" + messageContentMap.size() + "}";
					String linkText = I18N.getMsg("vmp.cis.compliance.link", new Object[0]);
					messageContentMap = MessageProvider.getInstance().getMessageAttributeMap(messageContentMap, linkText, "link", url, "_blank");
					return MessageProvider.getInstance().getMessageContentMap(messageContentMap, msgTitle, msgContent);
				} else {
					return null;
				}
			case "CIS_LINUX_COMPLIANCE":
				// This case uses the same compliance target and link text as CIS_COMPLIANCE.
				if (new VMPApplicationAddOnHandler().isVulnerabilityEnabled()) {
					url = "/webclient#/uems/patch-mgmt/compliance";
					msgTitle = I18N.getMsg(msgTitle, new Object[0]);
					msgContent = I18N.getMsg(msgContent, new Object[0]);
					msgContent += "  " + "#{LINK_" + messageContentMap.size() + "}";
					String linkText = I18N.getMsg("vmp.cis.compliance.link", new Object[0]);
					messageContentMap = MessageProvider.getInstance().getMessageAttributeMap(messageContentMap, linkText, "link", url, "_blank");
					return MessageProvider.getInstance().getMessageContentMap(messageContentMap, msgTitle, msgContent);
				} else {
					return null;
				}
			case "QUARANTINE_COMPLIANCE":
				if (new VMPApplicationAddOnHandler().isVulnerabilityEnabled()) {
					// The link goes to the quarantine-machines view under compliance.
					url = "/webclient#/uems/patch-mgmt/compliance/quarantine-machines";
					msgTitle = I18N.getMsg(msgTitle, new Object[0]);
					msgContent = I18N.getMsg(msgContent, new Object[0]);
					msgContent += "  " + "#{LINK_" + messageContentMap.size() + "}";
					String linkText = I18N.getMsg("vmp.quarantine_compliance_link", new Object[0]);
					messageContentMap = MessageProvider.getInstance().getMessageAttributeMap(messageContentMap, linkText, "link", url, "_blank");
					return MessageProvider.getInstance().getMessageContentMap(messageContentMap, msgTitle, msgContent);
				} else {
					return null;
				}
			case "ORACLE_FEATURE_MSG":
				// The message is shown when the flag does not disallow it and the user either has
				// PatchMgmt_Read or lacks VulnerabilityMgmt_Read. A user holding only
				// VulnerabilityMgmt_Read gets null.
				if (featureFlags.isOracleFeatureMsgNotAllowed() == false && (patchRead || !vulnerabilityRead)) {
					messageContentMap.put("content", I18N.getMsg(msgContent, new Object[0]));
					messageContentMap.put("title", I18N.getMsg(msgTitle, new Object[0]));
					return messageContentMap;
				} else {
					return null;
				}
			case "PARDUS_FEATURE_MSG":
				// This uses the same flag-and-role rule as ORACLE_FEATURE_MSG, with its own
				// feature flag.
				if (featureFlags.isPardusFeatureMsgNotAllowed() == false && (patchRead || !vulnerabilityRead)) {
					messageContentMap.put("content", I18N.getMsg(msgContent, new Object[0]));
					messageContentMap.put("title", I18N.getMsg(msgTitle, new Object[0]));
					return messageContentMap;
				} else {
					return null;
				}
			case "VMP_ADMIN_ROLE_MSG":
				if (new VMPApplicationAddOnHandler().isVulnerabilityEnabled()) {
					url = "http://www.vendor.example/vulnerability-management/help/user-administration.html";
					msgTitle = I18N.getMsg(msgTitle, new Object[0]);
					// The content is the localized role text, then " #{LINK_0}", then the result
					// of looking up the trailing sentence. The link opens the user-administration
					// help page.
					msgContent = I18N.getMsg("vmp.common.msg.vmp_admin_role_msg_content", new Object[0]);
					msgContent = msgContent + " #{LINK_" + messageContentMap.size() + "}" + I18N.getMsg(" about the revised roles and permissions.", new Object[0]);
					String linkText = I18N.getMsg("vmp.common.msg.vmp_admin_role_msg_url", new Object[0]);
					messageContentMap = MessageProvider.getInstance().getMessageAttributeMap(messageContentMap, linkText, "link", url, "_blank");
					return MessageProvider.getInstance().getMessageContentMap(messageContentMap, msgTitle, msgContent);
				} else {
					return null;
				}
			case "MAC_AD_MSG":
				// an allowed message continues with the Linux support message below
				if (featureFlags.isMacADMsgNotAllowed() == false && (patchRead || !vulnerabilityRead)) {
					// break leaves the second switch. The role test here matches the one used for
					// ORACLE_FEATURE_MSG.
					break;
				} else {
					return null;
				}
			case "SUPERSEDE_PATCH_SUPPORT_MSG":
				// The localized content's anchors all point at the superseded patches help page.
				url = "https://www.vendor.example/patch-management/superseded-patches.html";
				msgContent = I18N.getMsg(msgContent, new Object[0]);
				msgTitle = I18N.getMsg(msgTitle, new Object[0]);
				return replaceAnchor(msgTitle, msgContent, url);
			case "DETAILED_VIEWS":
			case "VULN_DETAILED_VIEW":
			case "SOFTWARE_VULN_DETAILED_VIEW":
				// Three message names share this detailed-view link, and its target carries
				// viewType=detailedView.
				if (new VMPApplicationAddOnHandler().isVulnerabilityEnabled()) {
					url = "webclient#/uems/patch-mgmt/vulnerabilities/products/all-vulnerabilities/by-vulnerabilities?viewType=detailedView";
					msgTitle = I18N.getMsg(msgTitle, new Object[0]);
					msgContent = I18N.getMsg(msgContent, new Object[0]);
					msgContent += "  " + "#{LINK_" + messageContentMap.size() + "}";
					String linkText = I18N.getMsg("vmp.nav.vulnerability_detailed_view", new Object[0]);
					messageContentMap = MessageProvider.getInstance().getMessageAttributeMap(messageContentMap, linkText, "link", url, "_blank");
					return MessageProvider.getInstance().getMessageContentMap(messageContentMap, msgTitle, msgContent);
				} else {
					return null;
				}
			case "MC_DETAILED_VIEW":
				if (new VMPApplicationAddOnHandler().isVulnerabilityEnabled()) {
					// The link opens the misconfiguration detailed view.
					url = "/webclient#/uems/patch-mgmt/vulnerabilities/misconfig-detailed-view";
					msgTitle = I18N.getMsg(msgTitle, new Object[0]);
					msgContent = I18N.getMsg(msgContent, new Object[0]);
					msgContent += "  " + "#{LINK_" + messageContentMap.size() + "}";
					String linkText = I18N.getMsg("vmp.nav.misconfiguration_detailed_view", new Object[0]);
					messageContentMap = MessageProvider.getInstance().getMessageAttributeMap(messageContentMap, linkText, "link", url, "_blank");
					return MessageProvider.getInstance().getMessageContentMap(messageContentMap, msgTitle, msgContent);
				} else {
					return null;
				}
			case "SSP_PATCH_MSG_DC":
				// Both SSP cases link their anchors to the same self-service portal page; they
				// differ only in the order of localization.
				url = "https://www.vendor.example/patch-management/patch-self-service-portal.html";
				msgContent = I18N.getMsg(msgContent, new Object[0]);
				msgTitle = I18N.getMsg(msgTitle, new Object[0]);
				return replaceAnchor(msgTitle, msgContent, url);
			case "SSP_PATCH_MSG_PMP":
				url = "https://www.vendor.example/patch-management/patch-self-service-portal.html";
				msgTitle = I18N.getMsg(msgTitle, new Object[0]);
				msgContent = I18N.getMsg(msgContent, new Object[0]);
				return replaceAnchor(msgTitle, msgContent, url);
			case "CENTOS_STREAM_FEATURE_MSG":
				url = "https://www.vendor.example/products/desktop-central/patch_management_supported_application.html";
				// The default help page is replaced for a PMP product, and otherwise for a VMP
				// product; the first match wins.
				if (CustomerInfoUtil.isPMPProduct()) {
					url = "https://www.vendor.example/patch-management/supported-applications.html";
				} else if (CustomerInfoUtil.isVMPProduct()) {
					url = "https://www.vendor.example/vulnerability-management/supported-applications.html";
				}
				msgContent = I18N.getMsg(msgContent, new Object[0]);
				msgTitle = I18N.getMsg(msgTitle, new Object[0]);
				return replaceAnchor(msgTitle, msgContent, url);
			case "MC_COLLECTION_FLOW":
				if (new VMPApplicationAddOnHandler().isVulnerabilityEnabled()) {
					// The link opens the security-misconfiguration deployment page.
					url = "/webclient#/uems/patch-mgmt/deployment/security-misconfiguration";
					msgTitle = I18N.getMsg(msgTitle, new Object[0]);
					msgContent = I18N.getMsg(msgContent, new Object[0]);
					msgContent += "  " + "#{LINK_" + messageContentMap.size() + "}";
					String linkText = I18N.getMsg("vmp.nav.mc_config_view", new Object[0]);
					messageContentMap = MessageProvider.getInstance().getMessageAttributeMap(messageContentMap, linkText, "link", url, "_blank");
					return MessageProvider.getInstance().getMessageContentMap(messageContentMap, msgTitle, msgContent);
				} else {
					return null;
				}
			case "DEPLOY_REDHAT_PATCH":
				url = "https://www.vendor.example/products/desktop-central/redhat-linux-patch-management.html";
				// Products are checked in order, PMP, then VMP, then MSP, and the first match sets
				// the help page. Any other install keeps the default.
				if (CustomerInfoUtil.isPMPProduct()) {
					url = "https://www.vendor.example/patch-management/redhat-linux-patch-management.html";
				} else if (CustomerInfoUtil.isVMPProduct()) {
					url = "https://www.vendor.example/vulnerability-management/redhat-linux-patch-management.html";
				} else if (CustomerInfoUtil.getInstance().isMSP()) {
					url = "https://www.vendor.example/desktop-management-msp/redhat-linux-patch-management.html";
				}
				msgContent = I18N.getMsg(msgContent, new Object[0]);
				msgTitle = I18N.getMsg(msgTitle, new Object[0]);
				return replaceAnchor(msgTitle, msgContent, url);
			case "OLD_MC_COLLECTION":
				// Collection ids are fetched before the gate. The message needs the add-on enabled
				// and at least one id, and the id count is the single argument passed to
				// I18N.getMsg for the content.
				List collectionIds = MCUtil.getInstance().getCollectionIds();
				if (new VMPApplicationAddOnHandler().isVulnerabilityEnabled() && collectionIds.size() > 0) {
					url = "/webclient#/uems/patch-mgmt/deployment/security-misconfiguration?source=msgBox";
					msgTitle = I18N.getMsg(msgTitle, new Object[0]);
					msgContent = I18N.getMsg(msgContent, new Object[]{collectionIds.size()});
					msgContent += "  " + "#{LINK_" + messageContentMap.size() + "}";
					String linkText = I18N.getMsg("vmp.nav.mc_config_view", new Object[0]);
					messageContentMap = MessageProvider.getInstance().getMessageAttributeMap(messageContentMap, linkText, "link", url, "_blank");
					return MessageProvider.getInstance().getMessageContentMap(messageContentMap, msgTitle, msgContent);
				} else {
					return null;
				}
			case "PATCH_DEPLOYMENT_TROUBLESHOOTING_MSG":
				// When troubleshooting is disabled, the message is hidden as well as suppressed
				// for this call.
				if (!DeploymentTroubleshootingUtil.getInstance().isTroubleShootEnabled()) {
					MessageProvider.getInstance().hideMessage("PATCH_DEPLOYMENT_TROUBLESHOOTING_MSG");
					return null;
				}
				url = "https://www.vendor.example/products/desktop-central/knowledge-base/patch-deployment-troubleshooting.html";
				if (CustomerInfoUtil.isPMPProduct()) {
					url = "https://www.vendor.example/patch-management/knowledge-base/patch-deployment-troubleshooting.html";
				} else if (CustomerInfoUtil.isVMPProduct()) {
					url = "https://www.vendor.example/vulnerability-management/knowledge-base/patch-deployment-troubleshooting.html";
				}
				msgContent = I18N.getMsg(msgContent, new Object[0]);
				msgTitle = I18N.getMsg(msgTitle, new Object[0]);
				return replaceAnchor(msgTitle, msgContent, url);
			case "QUERYREPORTS_WITH_CPS_TABLE_MSG":
				// The parameter key carries the customer id as a suffix, so customer 5 reads
				// "isCutomerHavingCPSInQueryReports5". Only a value that Boolean.valueOf reads as
				// true shows the message; otherwise it is hidden for that customer.
				String isCutomerHavingCPSInQueryReports = PatchUtil.getInstance().getPatchDBParameter("isCutomerHavingCPSInQueryReports" + customerId);
				if (isCutomerHavingCPSInQueryReports != null && Boolean.valueOf(isCutomerHavingCPSInQueryReports)) {
					msgContent = I18N.getMsg(msgContent, new Object[0]);
					msgTitle = I18N.getMsg(msgTitle, new Object[0]);
					return MessageProvider.getInstance().getMessageContentMap(messageContentMap, msgTitle, msgContent);
				} else {
					MessageProvider.getInstance().hideMessage("QUERYREPORTS_WITH_CPS_TABLE_MSG", customerId);
					return null;
				}
			default:
				// Any name not handled above is simply localized, and no links are attached.
				messageContentMap.put("content", I18N.getMsg(msgContent, new Object[0]));
				messageContentMap.put("title", I18N.getMsg(msgTitle, new Object[0]));
				return messageContentMap;
		}
        // Only MAC_AD_MSG reaches this point, through its break. It is suppressed when the install
        // is not a VMP product and the add-on is enabled. Otherwise the MAC_AD row text is
        // extended with the VMP_LINUX sentence and its "#{LINK_0}" link.
        Boolean isVMPProduct = CustomerInfoUtil.isVMPProduct();
        if (!isVMPProduct && new VMPApplicationAddOnHandler().isVulnerabilityEnabled()) {
            return null;
        } else {
            url = "https://www.vendor.example/vulnerability-management/supported-applications.html";
            msgTitle = I18N.getMsg(msgTitle, new Object[0]);
            msgContent = I18N.getMsg(msgContent, new Object[0]);
            msgContent = msgContent + " #{LINK_" + messageContentMap.size() + "}" + I18N.getMsg("vmp.common.msg.VMP_LINUX_content", new Object[0]);
            String url1 = I18N.getMsg("vmp.common.msg.VMP_LINUX_MSG_URL", new Object[0]);
            messageContentMap = MessageProvider.getInstance().getMessageAttributeMap(messageContentMap, url1, "link", url, "_blank");
            return MessageProvider.getInstance().getMessageContentMap(messageContentMap, msgTitle, msgContent);
        }
    }

    /**
     * Each anchor's own text becomes both its link text and its target, and the href attribute is
     * ignored. "see <a href='q'>file.sql</a>" becomes "see #{LINK_0}" with "file.sql" as text and
     * target. An empty anchor "<a></a>" or anchor text containing "<" does not match and stays in
     * the content unchanged.
     */
    private Map replaceAnchor(String msgTitle, String msgContent) {
        Map messageContentMap = new HashMap();
        String anchorTextPattern = "<a[^>]*>([^<]+)</a>";
        Pattern pattern = Pattern.compile(anchorTextPattern);
        Matcher matcher = pattern.matcher(msgContent);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String urlText = matcher.group(1);
            matcher.appendReplacement(sb, "#{LINK_" + (messageContentMap.size()) + "}");
            messageContentMap = MessageProvider.getInstance().getMessageAttributeMap(messageContentMap, urlText, "link", urlText, "_blank");
        }
        matcher.appendTail(sb);
        return MessageProvider.getInstance().getMessageContentMap(messageContentMap, msgTitle, sb.toString());
    }

    /**
     * Targets are handed out round-robin to the anchors in order. With a single URL every anchor
     * points at it, and content with no anchors is returned unchanged with an empty attribute map.
     * Calling it with no URLs is rejected before any matching.
     */
    private Map replaceAnchor(String msgTitle, String msgContent, String ... url) {
		if(url.length == 0) {
			throw new IllegalArgumentException("must pass atleast one url");
		}
        Map messageContentMap = new HashMap();
        String anchorTextPattern = "<a[^>]*>([^<]+)</a>";
        Pattern pattern = Pattern.compile(anchorTextPattern);
        Matcher matcher = pattern.matcher(msgContent);
        StringBuffer sb = new StringBuffer();
		int idx = 0;
        while (matcher.find()) {
            // Link text is the anchor's text; for example "<a href='x'>Configure</a>" gives "Configure".
            String urlText = matcher.group(1);
            matcher.appendReplacement(sb, "#{LINK_" + (messageContentMap.size()) + "}");
            messageContentMap = MessageProvider.getInstance().getMessageAttributeMap(messageContentMap, urlText, "link", url[idx], "_blank");
            // The index wraps with the modulo, so two URLs and three anchors use the targets at
            // positions 0, 1 and 0.
            idx = (idx + 1) % url.length;
        }
        matcher.appendTail(sb);
        return MessageProvider.getInstance().getMessageContentMap(messageContentMap, msgTitle, sb.toString());
    }

    private Map patchScanOsDetails(Long resourceId) throws Exception {
        // The platform type selects which settings and crawler keys are used. Type 3 uses the
        // LINUX keys and type 2 the MAC keys, while any other value keeps the WIN keys set above.
        int osPlatformType = PatchUtil.getInstance().getPlatFormIdForResource(resourceId);
        Long lastScanTime = PatchUtil.getInstance().getLastSuccessfulScanTime(resourceId);
        Boolean osUpdateEnabled = PatchDBHandler.getPatchDBSettings("ENABLE_WIN_OS_UPDATES");
        Boolean tpUpdateEnabled = PatchDBHandler.getPatchDBSettings("ENABLE_WIN_TP_UPDATES");
        String osPatchCrawlerParamKey = "WIN_PATCH_UPDATED_TIME";
        String tpPatchCrawlerParamKey = "WIN_TU_PATCH_UPDATED_TIME";
        if (osPlatformType == 3) {
            osUpdateEnabled = PatchDBHandler.getPatchDBSettings("ENABLE_LINUX_OS_UPDATES");
            tpUpdateEnabled = PatchDBHandler.getPatchDBSettings("ENABLE_LINUX_TP_UPDATES");
            osPatchCrawlerParamKey = "LINUX_PATCH_UPDATED_TIME";
            tpPatchCrawlerParamKey = "LINUX_TU_PATCH_UPDATED_TIME";
        } else if (osPlatformType == 2) {
            osUpdateEnabled = PatchDBHandler.getPatchDBSettings("ENABLE_MAC_OS_UPDATES");
            tpUpdateEnabled = PatchDBHandler.getPatchDBSettings("ENABLE_MAC_TP_UPDATES");
            osPatchCrawlerParamKey = "MAC_PATCH_UPDATED_TIME";
            tpPatchCrawlerParamKey = "MAC_TU_PATCH_UPDATED_TIME";
        }
        String osPatchUpdateTime = PatchUtil.getInstance().getPatchCrawlerParameter(osPatchCrawlerParamKey);
        String tpPatchUpdateTime = PatchUtil.getInstance().getPatchCrawlerParameter(tpPatchCrawlerParamKey);
        // An update kind needs the message when it is enabled, its crawler time exists, and the
        // last successful scan is older than that time. A lastScanTime of 1000 against "1500"
        // gives true. A crawler value that is not a number makes Long.valueOf throw
        // NumberFormatException.
        boolean osMsgRequired = (osUpdateEnabled && (osPatchUpdateTime != null) && (lastScanTime < Long.valueOf(osPatchUpdateTime)));
        boolean tpMsgRequired = (tpUpdateEnabled && (tpPatchUpdateTime != null) && (lastScanTime < Long.valueOf(tpPatchUpdateTime)));
        String msgTitle = "";
        String msgContent = "";
        // When both kinds are stale the combined text is used, when one is stale its own text is
        // used, and when neither is stale the result is null. Inside each branch, type 1 picks win
        // texts, type 2 picks mac texts, and any other type picks linux texts.
        if (osMsgRequired && tpMsgRequired) {
            if (osPlatformType == 1) {
                msgTitle = I18N.getMsg("desktopcentral.patch.deviceInventory.win_msg_title", new Object[0]);
                msgContent = I18N.getMsg("desktopcentral.patch.deviceInventory.win_msg", new Object[0]);
            } else if (osPlatformType == 2) {
                msgTitle = I18N.getMsg("desktopcentral.patch.deviceInventory.mac_msg_title", new Object[0]);
                msgContent = I18N.getMsg("desktopcentral.patch.deviceInventory.mac_msg", new Object[0]);
            } else {
                msgTitle = I18N.getMsg("desktopcentral.patch.deviceInventory.linux_msg_title", new Object[0]);
                msgContent = I18N.getMsg("desktopcentral.patch.deviceInventory.linux_msg", new Object[0]);
            }
        } else if (osMsgRequired) {
            if (osPlatformType == 1) {
                msgTitle = I18N.getMsg("desktopcentral.patch.deviceInventory.win_os_msg_title", new Object[0]);
                msgContent = I18N.getMsg("desktopcentral.patch.deviceInventory.win_os_msg", new Object[0]);
            } else if (osPlatformType == 2) {
                msgTitle = I18N.getMsg("desktopcentral.patch.deviceInventory.mac_os_msg_title", new Object[0]);
                msgContent = I18N.getMsg("desktopcentral.patch.deviceInventory.mac_os_msg", new Object[0]);
            } else {
                msgTitle = I18N.getMsg("desktopcentral.patch.deviceInventory.linux_os_msg_title", new Object[0]);
                msgContent = I18N.getMsg("desktopcentral.patch.deviceInventory.linux_os_msg", new Object[0]);
            }
        } else if (tpMsgRequired) {
            if (osPlatformType == 1) {
                msgTitle = I18N.getMsg("desktopcentral.patch.deviceInventory.win_tu_msg_title", new Object[0]);
                msgContent = I18N.getMsg("desktopcentral.patch.deviceInventory.win_tu_msg", new Object[0]);
            } else if (osPlatformType == 2) {
                msgTitle = I18N.getMsg("desktopcentral.patch.deviceInventory.mac_tu_msg_title", new Object[0]);
                msgContent = I18N.getMsg("desktopcentral.patch.deviceInventory.mac_tu_msg", new Object[0]);
            } else {
                msgTitle = I18N.getMsg("desktopcentral.patch.deviceInventory.linux_tu_msg_title", new Object[0]);
                msgContent = I18N.getMsg("desktopcentral.patch.deviceInventory.linux_tu_msg", new Object[0]);
            }
        } else {
            return null;

        }
        // The result holds only plain content and title with no link attributes, and the caller
        // merges it into its own map.
        Map messageContentMap = new HashMap();
        messageContentMap.put("content", msgContent);
        messageContentMap.put("title", msgTitle);
        return messageContentMap;
    }
    /**
     * The cache key joins the prefix, the customer id and the expired status code with ":". A null
     * or empty cached value yields null; otherwise the value is split on ";" into edition names.
     */
    private String[] getExpiredEdition(Long customerId){
        String cacheKey = "RHCertExpiryStatus:" + customerId + ":" + RhCertStatusCode.CERT_EXPIRED_STATUS_CODE.getStatusCode();
        String expiredEditions = CacheAccess.getStringImpl().ServerCache.key(cacheKey).get();
        if (expiredEditions != null && !expiredEditions.isEmpty()) {
            return expiredEditions.split(";");
        }
        return null;
    }
    /**
     * This works the same way as getExpiredEdition but uses its own key prefix and the
     * agent-uninstalled status code.
     */
    private String[] getUninstalledEdition(Long customerId){
        String cacheKey = "RHCertUploadedAgentUninstalledStatus:" + customerId + ":" + RhCertStatusCode.AGENT_UNINSTALLED_STATUS_CODE.getStatusCode();
        String uninstalledEditions = CacheAccess.getStringImpl().ServerCache.key(cacheKey).get();
        if (uninstalledEditions != null && !uninstalledEditions.isEmpty()) {
            return uninstalledEditions.split(";");
        }
        return null;
    }
    /**
     * Each ";"-separated entry has the form "edition,days", and the first entry whose edition
     * equals editionArg returns its days. "server,12;workstation,5" with "workstation" gives 5. An
     * entry without a comma throws ArrayIndexOutOfBoundsException, and a non-numeric day count
     * throws NumberFormatException.
     */
    private Integer getAboutToExpireEdition(Long customerId, String editionArg){
        String cacheKey = "RHCertExpiryStatus:" + customerId + ":" + RhCertStatusCode.CERT_ABOUT_TO_EXPIRY_STATUS_CODE.getStatusCode();
        String aboutToExpireEditions = CacheAccess.getStringImpl().ServerCache.key(cacheKey).get();
        // Only null is checked here. An empty cached string splits into one empty entry, which
        // then fails at the index lookup below.
        if (aboutToExpireEditions == null) {
            return null;
        }
        String[] editions = aboutToExpireEditions.split(";");
        for (String editionStr : editions) {
            String edition = editionStr.split(",")[0];
            int daysUntilExpire = Integer.parseInt(editionStr.split(",")[1]);
            if (editionArg.equals(edition)) {
                return daysUntilExpire;
            }
        }
        return null;
    }
}
