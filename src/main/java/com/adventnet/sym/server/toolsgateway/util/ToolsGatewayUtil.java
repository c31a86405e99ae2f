package com.adventnet.sym.server.toolsgateway.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.Utils;

import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Where clients reach the tools gateway: the server's name, and behind NAT the NAT address and
 * the NAT port of the gateway (NAT_RDS_HTTPS_PORT of the NAT settings).
 */
public class ToolsGatewayUtil {

    private static final Logger LOGGER = Logger.getLogger("ToolsGatewayLogger");
    private static ToolsGatewayUtil toolsGatewayUtil = null;

    public static synchronized ToolsGatewayUtil getInstance() {
        if (toolsGatewayUtil == null) {
            toolsGatewayUtil = new ToolsGatewayUtil();
        }
        return toolsGatewayUtil;
    }

    /** The NAT address of the server; null when no NAT is set. */
    public String getNatServerName() {
        Object natAddress = getNATProperties().get("NAT_ADDRESS");
        return natAddress == null || natAddress.toString().trim().equals("") ? null : natAddress.toString();
    }

    /** The NAT port of the tools gateway; null when no NAT is set. */
    public String getNatToolsGatewayPort() {
        Object natPort = getNATProperties().get("NAT_RDS_HTTPS_PORT");
        return natPort == null ? null : natPort.toString();
    }

    public String getServerFqdn() {
        return ApiFactoryProvider.getUtilAccessAPI().getServerFQDNName();
    }

    /** Now, as an event time in the time zone of the user who started the session. */
    public String getEventTime(String initiatorName) {
        TimeZone timeZone = TimeZone.getDefault();
        try {
            Long userID = initiatorName == null ? null : DMUserHandler.getUserID(initiatorName);
            if (userID != null) {
                Criteria criteria = new Criteria(Column.getColumn("AaaUserProfile", "USER_ID"), userID, QueryConstants.EQUAL);
                DataObject profileDO = SyMUtil.getPersistence().get("AaaUserProfile", criteria);
                Object zone = profileDO.isEmpty() ? null : profileDO.getFirstRow("AaaUserProfile").get("TIMEZONE");
                if (zone != null && !zone.toString().trim().equals("")) {
                    timeZone = TimeZone.getTimeZone(zone.toString());
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while getting the time zone of " + initiatorName, ex);
        }
        return Utils.getTime(System.currentTimeMillis(), Utils.EVENT_TIME_FORMAT, Locale.getDefault(), timeZone);
    }

    private Properties getNATProperties() {
        Properties natProps = ApiFactoryProvider.getServerSettingsAPI().getNATConfigurationProperties();
        return natProps == null ? new Properties() : natProps;
    }
}
