/*
 * Converts NAT settings between the stored upper-case migration keys and the camel-case keys used
 * by the API. getNATPortDetails reads stored values out for display and masks addresses in demo
 * mode. checkPortAvailability validates the four NAT ports from an incoming request and returns
 * them under the stored key names.
 */
package com.me.galderel.server.util;

import com.me.galderel.server.admin.CustomerInfoUtil;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.onpremise.webclient.settings.SettingsUtil;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.onpremise.server.api.NATSettingsAPI;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DCNATSettingsImpl implements NATSettingsAPI {

    private static Logger logger = Logger.getLogger(DCNATSettingsImpl.class.getName());

    /**
     * Missing keys simply map to null, except NAT_TYPE, which defaults to "private". For an MSP
     * customer natType is "public" whatever is stored.
     */
    @Override
    public HashMap getNATPortDetails(HashMap migrationDetails) {
        HashMap returnMap = new HashMap();
        returnMap.put("natRdsHttpsPort", migrationDetails.get("NAT_RDS_HTTPS_PORT"));
        returnMap.put("chatPort", migrationDetails.get("CHAT_PORT"));
        returnMap.put("nsPort", migrationDetails.get("NS_PORT"));
        // In demo mode both the server and NAT addresses are replaced by a fixed mask, so real
        // addresses are not returned.
        returnMap.put("serverAddress", (ApiFactoryProvider.getDemoUtilAPI().isDemoMode() ? "xxxx.xxxx.xxxx.xxxx" : migrationDetails.get("SERVER_ADDRESS")));
        returnMap.put("rdsPort", migrationDetails.get("RDS_PORT"));
        returnMap.put("httpsPort", migrationDetails.get("HTTPS_PORT"));
        returnMap.put("natChatPort", migrationDetails.get("NAT_CHAT_PORT"));
        returnMap.put("natHttpsPort", migrationDetails.get("NAT_HTTPS_PORT"));
        returnMap.put("natAddress", (ApiFactoryProvider.getDemoUtilAPI().isDemoMode() ? "xxxx.xxxx.xxxx.xxxx" : migrationDetails.get("NAT_ADDRESS")));
        returnMap.put("natNsPort", migrationDetails.get("NAT_NS_PORT"));
        returnMap.put("natType", CustomerInfoUtil.getInstance().isMSP() ? "public" : migrationDetails.getOrDefault("NAT_TYPE", "private"));
        // This flag comes from SettingsUtil, not from the migration map.
        returnMap.put("isNATConfigured", SettingsUtil.isNATConfigured());
        return returnMap;
    }
    /**
     * Expects Integer port values and String address and type. A missing port key throws
     * NullPointerException on unboxing and a wrong type throws ClassCastException, both before the
     * try and so without the warning log.
     */
    @Override
    public HashMap checkPortAvailability(Map migrationDetails) throws Exception {
        HashMap processMap = new HashMap();
        int natRdsHttpsPort = (int) migrationDetails.get("natRdsHttpsPort");
        int natChatPort = (int) migrationDetails.get("natChatPort");
        int natHttpsPort = (int) migrationDetails.get("natHttpsPort");
        int natNsPort = (int) migrationDetails.get("natNsPort");
        String natAddress = (String) migrationDetails.get("natAddress");
        String natType = (String) migrationDetails.get("natType");
        try {
            // Ports are checked in this order and only the first invalid one is reported, with its
            // request field name passed as the message argument. For example, if natChatPort and
            // natNsPort are both invalid, only natChatPort is named.
            if (!SettingsUtil.checkPortNoValidity(natRdsHttpsPort)) {
                throw new APIException("NAT70802", "dc.admin.server.nat.port.invalid",new String[]{"natRdsHttpsPort"});
            } else if (!SettingsUtil.checkPortNoValidity(natChatPort)) {
                throw new APIException("NAT70802", "dc.admin.server.nat.port.invalid",new String[]{"natChatPort"});
            } else if (!SettingsUtil.checkPortNoValidity(natHttpsPort)) {
                throw new APIException("NAT70802", "dc.admin.server.nat.port.invalid",new String[]{"natHttpsPort"});
            } else if (!SettingsUtil.checkPortNoValidity(natNsPort)) {
                throw new APIException("NAT70802", "dc.admin.server.nat.port.invalid",new String[]{"natNsPort"});
            }

            processMap.put("NAT_RDS_HTTPS_PORT", natRdsHttpsPort);
            processMap.put("NAT_CHAT_PORT", natChatPort);
            processMap.put("NAT_HTTPS_PORT", natHttpsPort);
            processMap.put("NAT_NS_PORT", natNsPort);
            // The address and type are copied as given, without the validity check applied to the
            // ports.
            processMap.put("NAT_ADDRESS", natAddress);
            processMap.put("NAT_TYPE", natType);
            return processMap;
        } catch (Exception exception) {
            logger.log(Level.WARNING, "Exception while getting the NAT details.", exception);
            throw exception;
        }
    }

}
