/*
 * Turns a stored system message row into the title and content map the patch console shows.
 * modifyMessageContent dispatches on the message name. The SUSE scan message can return its own
 * linked text, end with null, or fall through into the console branch, which picks title and text
 * from the force-sync details. Linked messages go through replaceAnchor, which swaps each HTML
 * anchor for a numbered placeholder and registers its text and URL with the MessageProvider. Other
 * names are only localized.
 */
package com.me.uems.patch_mgmt.common.onpremise.messages;

import com.adventnet.i18n.I18N;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.me.devicemanagement.framework.webclient.message.MsgHandler;
import com.me.uems.patch_mgmt.patch_database_settings.onpremise.util.ForceSyncUtil;
import com.me.uems.patch_mgmt.suse_settings.onpremise.util.SuseCoreUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MultivaluedMap;

/**
 * This class provides implementation for editing System defined Messages for patch.
 */
public class PatchMsgHandler implements MsgHandler {

    private Logger logger = Logger.getLogger(PatchMsgHandler.class.getName());

    @Deprecated
    @Override
    public Properties modifyMsgProperty(Properties msg_prop, Properties properties, HttpServletRequest request) throws Exception {
        // Always yields null without reading its arguments.
        return null;
    }

    @Override
    public Map modifyMessageContent(Row msg_content_row, Long userId, ArrayList<Long> customerIds, MultivaluedMap<String, String> uriParams) throws Exception {
        String msgName = (String) msg_content_row.get("MSG_NAME");
        String msgContent = (String) msg_content_row.get("MSG_CONTENT");
        String msgTitle = (String) msg_content_row.get("MSG_TITLE");
        Map messageContentMap = new HashMap();
        // Only the first customer is used, so the list must hold at least one ID.
        Long customerID = customerIds.get(0);
        String url = "";
        switch (msgName) {
            case "SUSE_PATCH_SCAN_MSG":
                url = "/webclient#/uems/patch-mgmt/settings/suse-linux-settings";
                if (!CustomerInfoUtil.isPMP() && !CustomerInfoUtil.isVMPProduct()) {
                    // The key error text is shown when either check holds, with the SUSE settings
                    // route as its only link.
                    if (SuseCoreUtil.isSuseMessageBoxRequired(customerID, uriParams) || SuseCoreUtil.isProductKeysExist(customerID)) {
                        msgContent = I18N.getMsg("dc.patch.suse.productkey_error_desc", new Object[0]) + I18N.getMsg("dc.patch.suse.productkey_error_link", new Object[0]);
                        msgTitle = I18N.getMsg(msgTitle, new Object[0]);
                        return replaceAnchor(msgTitle, msgContent, url);
                    }
                    // Neither check held, so the break leads to the final null and no message is
                    // shown.
                    url = null;
                    break;
                } else {

                    url = "/webclient#/uems/admin/suse-linux-settings";

                }
            // PMP and VMP continue with the console message handling
            case "CONSOLE_MSG": {
                // The console state decides the title below; a null state yields no message.
                String consoleState = ForceSyncUtil.getForceSyncDetailsParam("console_state");
                Boolean showSchedulerOption = true;
                String subPageRoute = "/patch-mgmt/settings/patch-database-settings?showSchedulerOption=" + showSchedulerOption;
                url = "/webclient#/uems" + subPageRoute;
                msgContent = ForceSyncUtil.getConsoleMessage(consoleState);
                // A value of "false", in any letter case, marks opt-out, which changes the links
                // and title below.
                boolean isOptOut = ForceSyncUtil.getForceSyncDetailsParam("enable_force_sync").equalsIgnoreCase("false");
                if (consoleState != null) {
                    String onlinePdLink = ForceSyncUtil.getForceSyncDetailsParam("console_url");
                    // State "1": if opted out, the message gets two URLs, the online page and the
                    // settings route; otherwise it reaches the single-link return below.
                    if (consoleState.equals("1")) {
                        msgTitle = I18N.getMsg("dc.patch.db_sync_page.syncHalted.title", new Object[0]);
                        if (onlinePdLink == null || onlinePdLink.equals("--")) {
                            onlinePdLink = "https://www.manageengine.com/products/desktop-central/patch-database-sync.html";
                        }
                        if (isOptOut) {
                            return replaceAnchor(msgTitle, msgContent, onlinePdLink, url);
                        }
                    } else if (consoleState.equals("3")) {
                        msgTitle = I18N.getMsg("dc.patch.db_sync_page.syncReInitiated.title", new Object[0]);
                        // For state "3" with opt-out, the reinitiated title is replaced and the
                        // fixed online page is linked whatever console_url holds.
                        if (isOptOut) {
                            onlinePdLink = "https://www.manageengine.com/products/desktop-central/patch-database-sync.html";
                            msgTitle = I18N.getMsg("dc.patch.db_sync_page.syncInitiated.title", new Object[0]);
                        }
                        // A missing or "--" console_url falls back to the fixed online page, as in
                        // state "1".
                        if (onlinePdLink == null || onlinePdLink.equals("--")) {
                            onlinePdLink = "https://www.manageengine.com/products/desktop-central/patch-database-sync.html";
                        }
                    }
                    return replaceAnchor(msgTitle, msgContent, onlinePdLink);
                }
                return null;
            }

            default: {
                // Other names treat the stored content and title as I18N keys and return them
                // without link handling.
                messageContentMap.put("content", I18N.getMsg(msgContent, new Object[0]));
                messageContentMap.put("title", I18N.getMsg(msgTitle, new Object[0]));
                return messageContentMap;
            }
        }
        // Reached only through the break in the SUSE branch.
        return null;
    }

    /**
     * Needs at least one URL; anchors take the URLs in order and wrap around.
     */
    private Map replaceAnchor(String msgTitle, String msgContent, String... url) {
        if (url.length == 0) {
            throw new IllegalArgumentException("must pass atleast one url");
        }

        Map messageContentMap = new HashMap();
        // Captures the text of anchors that hold no nested tags; anchors with inner markup are
        // left unchanged.
        String anchorTextPattern = "<a[^>]*>([^<]+)</a>";
        Pattern pattern = Pattern.compile(anchorTextPattern);
        Matcher matcher = pattern.matcher(msgContent);
        StringBuffer sb = new StringBuffer();
        int idx = 0;
        while (matcher.find()) {
            String urlText = matcher.group(1);
            // Placeholders are numbered by the map's current size, so they follow whatever entries
            // getMessageAttributeMap has added so far.
            matcher.appendReplacement(sb, "#{LINK_"+messageContentMap.size()+"}");
            messageContentMap = MessageProvider.getInstance().getMessageAttributeMap(messageContentMap, urlText, "link", url[idx], "_blank");
            // Example: three anchors and two URLs get url[0], url[1], url[0]; with one URL every
            // anchor shares it.
            idx = (idx + 1) % url.length;
        }
        // Copies the text after the last anchor so the content is not cut short.
        matcher.appendTail(sb);
        return MessageProvider.getInstance().getMessageContentMap(messageContentMap, msgTitle, sb.toString());
    }

}
