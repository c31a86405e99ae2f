/*
 * Filters security add-on messages: message properties pass through unchanged, and message content
 * is returned only when security is enabled and the license message still applies, with null
 * returned otherwise.
 */
package com.me.dc.server.addons.messages;

import com.adventnet.persistence.Row;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.me.dc.server.addons.SecurityAddonHandler;
import com.me.devicemanagement.framework.server.util.EMSServiceUtil;
import com.me.devicemanagement.framework.webclient.message.MsgHandler;

import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MultivaluedMap;

public class SecAddOnMsgHandler implements MsgHandler {

    @Override
    public Properties modifyMsgProperty(Properties prop, Properties prop1, HttpServletRequest hsr) throws Exception {
        return prop;
    }

    @Override
    public Map modifyMessageContent(Row row, Long aLong, ArrayList<Long> arrayList, MultivaluedMap<String, String> multivaluedMap) throws Exception {
        // The localized map is looked up first and is returned only when none of the null branches
        // below is taken.
        Map existingMsg = MessageProvider.getInstance().getI18NMessageMap(row);
        String msgID = (String) row.get("MSG_NAME");
        SecurityAddonHandler securityAddonHandler = new SecurityAddonHandler();
        if (EMSServiceUtil.isSecurityEnabled()) {
            if (msgID.equalsIgnoreCase("LICENSE_SHORTFALL_MESSAGE")) {
                return null;
            } else if (msgID.equalsIgnoreCase("LICENSE_OVERFLOW_MESSAGE") && securityAddonHandler.isSecurityManagedResourceCountExceeded() <= 0) {
                return null;
            }
            return existingMsg;
        } else {
            return null;
        }
    }
}
