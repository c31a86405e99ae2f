/*
 * Checks the NAT port values in a migration map and copies them, together with the address and
 * type, into a new map under uppercase keys. The four ports are checked in a fixed order with
 * SettingsUtil.checkPortNoValidity. The first port that fails raises an APIException with code
 * NAT70802 and the name of that field. The address and type are copied without any check. Any
 * exception raised inside the try block is logged as a warning and rethrown unchanged.
 */
package com.me.galderel.server.summaryserver.util;

import com.me.galderel.server.util.DCNATSettingsImpl;
import com.me.devicemanagement.onpremise.webclient.settings.SettingsUtil;
import com.me.ems.framework.common.api.utils.APIException;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SSNATSettingsImpl extends DCNATSettingsImpl {

    private static Logger logger = Logger.getLogger(SSNATSettingsImpl.class.getName());

    @Override
    public HashMap checkPortAvailability(Map migrationDetails) throws Exception {
        HashMap processMap = new HashMap();
        // These casts unbox the values. A missing key causes a NullPointerException and a value
        // that is not an Integer causes a ClassCastException, and both happen before the try
        // block, so neither is logged here.
        int natRdsHttpsPort = (int) migrationDetails.get("natRdsHttpsPort");
        int natChatPort     = (int) migrationDetails.get("natChatPort");
        int natHttpsPort = (int) migrationDetails.get("natHttpsPort");
        String natAddress = (String) migrationDetails.get("natAddress");
        String natType = (String) migrationDetails.get("natType");
        int natNsPort = (int) migrationDetails.get("natNsPort");
        try {
            // The order of these checks decides which field is reported. For example, if
            // natChatPort and natNsPort are both invalid, only natChatPort is named.
            if (!SettingsUtil.checkPortNoValidity(natRdsHttpsPort)) {
                throw new APIException("NAT70802", "dc.admin.server.nat.port.invalid", new String[]{"natRdsHttpsPort"});
            }
            if (!SettingsUtil.checkPortNoValidity(natChatPort)) {
                throw new APIException("NAT70802", "dc.admin.server.nat.port.invalid", new String[]{"natChatPort"});
            }
            if (!SettingsUtil.checkPortNoValidity(natHttpsPort)) {
                throw new APIException("NAT70802", "dc.admin.server.nat.port.invalid", new String[]{"natHttpsPort"});
            }
            if (!SettingsUtil.checkPortNoValidity(natNsPort)) {
                throw new APIException("NAT70802", "dc.admin.server.nat.port.invalid", new String[]{"natNsPort"});
            }

            processMap.put("NAT_RDS_HTTPS_PORT", natRdsHttpsPort);
            processMap.put("NAT_CHAT_PORT", natChatPort);
            processMap.put("NAT_HTTPS_PORT", natHttpsPort);
            processMap.put("NAT_ADDRESS", natAddress);
            processMap.put("NAT_TYPE", natType);
            processMap.put("NAT_NS_PORT", natNsPort);
        } catch (Exception exception) {
            logger.log(Level.WARNING, "Exception while getting the NAT details.", exception);
            throw exception;
        }
        return processMap;
    }
}
