package com.adventnet.sym.webclient.jreport;

import com.me.dc.integration.mdm.ModernConfigurationHandler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the rows of a configuration report for macOS directory-bind, privacy-preference and VPN
 * settings, each as label/value entries appended to a caller-supplied list.
 */
public class ConfigReportUtil {
    /**
     * Makes one lookup per configuration entry, using operation "bindpolicytemplate" with
     * BIND_POLICY_ID and CUSTOMER_ID in "msg_body". It appends five label/value pairs per entry,
     * in a fixed order.
     */
    private static void getMacDirectoryBindPolicyDetails(final Iterator configDetailsArrayItr, final List childList, final Long customerID) throws Exception {
        while (configDetailsArrayItr.hasNext()) {
            final LinkedHashMap configHash = (LinkedHashMap) configDetailsArrayItr.next();
            final Long bindPolicyId = (Long) configHash.get("bindPolicyId");
            final String operation = "bindpolicytemplate";
            final JSONObject requestBody = new JSONObject();
            final JSONObject jsonObject = new JSONObject();
            JSONObject bindPolicyDetails = null;
            jsonObject.put("BIND_POLICY_ID", bindPolicyId);
            jsonObject.put("CUSTOMER_ID", customerID);
            requestBody.put("msg_body", jsonObject);
            bindPolicyDetails = ModernConfigurationHandler.getInstance().getMDMProfileUtils(requestBody, customerID, operation);
            // Each "Details" row is followed directly by its "value" row. Keep them adjacent and
            // in this order when adding or removing fields.
            putHashInList(childList, "Details", getI18NKeyValue("mdm.adintegration.select_directory"));
            putHashInList(childList, "value", (String) bindPolicyDetails.get("domain_name"));
            putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.profile.hostname"));
            putHashInList(childList, "value", (String) bindPolicyDetails.get("user_name"));
            putHashInList(childList, "Details", getI18NKeyValue("Access Type"));
            final Boolean createMobileAccount = (Boolean) bindPolicyDetails.get("create_ma_at_login");
            putHashInList(childList, "value", getI18NKeyValue(createMobileAccount ? "dc.common.YES" : "dc.common.NO"));
            putHashInList(childList, "Details", getI18NKeyValue("dc.common.ORGANIZATIONAL_UNIT_PATH"));
            putHashInList(childList, "value", (String) configHash.get("adbindou"));
            // The admin groups are joined with bare commas and no spaces, e.g. ["g1","g2","g3"]
            // gives "g1,g2,g3". An empty list gives "".
            String adminprivilegeadgroup = "";
            final ArrayList list = (ArrayList) configHash.get("adminprivilegeadgroup");
            final Iterator itr = list.iterator();
            adminprivilegeadgroup = (itr.hasNext() ? itr.next().toString() : "");
            while (itr.hasNext()) {
                adminprivilegeadgroup = adminprivilegeadgroup + "," + itr.next().toString();
            }
            putHashInList(childList, "Details", getI18NKeyValue("mdm.adintegration.ad_groups"));
            putHashInList(childList, "value", adminprivilegeadgroup);
        }
    }
    
    /**
     * Makes one lookup per entry, using operation "apppermissions". Only APP_PERMISSION_CONFIG_ID
     * goes into "msg_body"; the customer id is passed as a separate argument.
     */
    private static void getMacPPPCPolicyDetails(final Iterator configDetailsArrayItr, final List childList, final Long customerID) throws Exception {
        while (configDetailsArrayItr.hasNext()) {
            final LinkedHashMap configHash = (LinkedHashMap) configDetailsArrayItr.next();
            final Long appPermissionConfigId = (Long) configHash.get("appPermissionConfigId");
            final String operation = "apppermissions";
            final JSONObject requestBody = new JSONObject();
            final JSONObject jsonObject = new JSONObject();
            JSONObject appPermissionDetails = null;
            jsonObject.put("APP_PERMISSION_CONFIG_ID", appPermissionConfigId);
            requestBody.put("msg_body", jsonObject);
            appPermissionDetails = ModernConfigurationHandler.getInstance().getMDMProfileUtils(requestBody, customerID, operation);
            putHashInList(childList, "Details", getI18NKeyValue("mdm.common.IDENTIFIER"));
            // getJsonObject turns an absent key into "", so a missing IDENTIFIER, path or
            // requirement shows as a blank value.
            putHashInList(childList, "value", (String) getJsonObject(appPermissionDetails, "IDENTIFIER"));
            putHashInList(childList, "Details", getI18NKeyValue("mdm.profiles.macpppc.installation_path"));
            putHashInList(childList, "value", (String) getJsonObject(appPermissionDetails, "INSTALLATION_PATH"));
            putHashInList(childList, "Details", getI18NKeyValue("mdm.profiles.macpppc.code_requirement"));
            putHashInList(childList, "value", (String) getJsonObject(appPermissionDetails, "CODE_REQUIREMENT"));
            // The "<linebreak>" pair separates the app's own fields from its Apple-event rows, and
            // line 78 closes that section.
            putHashInList(childList, "<linebreak>", "<linebreak>");
            // This stays FALSE when there are no Apple events. Otherwise the loop overwrites it on
            // every pass, so only the last event's "allowed" decides the final "not specified"
            // row.
            Boolean otherPermissions = Boolean.FALSE;
            final JSONArray appleevents = (JSONArray) getJsonObject(appPermissionDetails, "appleevents");
            for (int i = 0; i < appleevents.length(); ++i) {
                final JSONObject appleevent = (JSONObject) appleevents.get(i);
                otherPermissions = (Boolean) getJsonObject(appleevent, "allowed");
                // Apple-event rows use the localized field label itself as the key, not
                // "Details"/"value".
                putHashInList(childList, getI18NKeyValue("mdm.common.IDENTIFIER"), (String) getJsonObject(appleevent, "IDENTIFIER"));
                putHashInList(childList, getI18NKeyValue("mdm.profiles.macpppc.installation_path"), (String) getJsonObject(appleevent, "INSTALLATION_PATH"));
                putHashInList(childList, getI18NKeyValue("mdm.profiles.macpppc.code_requirement"), (String) getJsonObject(appleevent, "CODE_REQUIREMENT"));
                putHashInList(childList, getI18NKeyValue("mdm.profiles.macpppc.static_code_validation"), getI18NKeyValue(((boolean) getJsonObject(appleevent, "STATIC_CODE_VALIDATION")) ? "dc.common.YES" : "dc.common.NO"));
            }
            putHashInList(childList, "<linebreak>", "<linebreak>");
            // Maps each permission group name to the i18n key shown in the report. It is rebuilt
            // for every configuration entry.
            final Map hash = new HashMap();
            hash.put("apple.macos.permission-group.Calendar", "dc.conf.outlook.calendar");
            hash.put("apple.macos.permission-group.Reminders", "mdm.macos.permission-group.Reminders");
            hash.put("apple.macos.permission-group.Photos", "mdm.macos.permission-group.Photos");
            hash.put("apple.macos.permission-group.SystemPolicyRemovableVolumes", "mdm.macos.permission-group.SystemPolicyRemovableVolumes");
            hash.put("apple.macos.permission-group.MediaLibrary", "mdm.macos.permission-group.MediaLibrary");
            hash.put("apple.macos.permission-group.SystemPolicySysAdminFiles", "mdm.macos.permission-group.SystemPolicySysAdminFiles");
            hash.put("apple.macos.permission-group.SpeechRecognition", "mdm.macos.permission-group.SpeechRecognition");
            hash.put("apple.macos.permission-group.SystemPolicyDownloadsFolder", "mdm.macos.permission-group.SystemPolicyDownloadsFolder");
            hash.put("apple.macos.permission-group.FileProviderPresence", "mdm.macos.permission-group.FileProviderPresence");
            hash.put("apple.macos.permission-group.AddressBook", "mdm.macos.permission-group.AddressBook");
            hash.put("apple.macos.permission-group.SystemPolicyNetworkVolumes", "mdm.macos.permission-group.SystemPolicyNetworkVolumes");
            hash.put("apple.macos.permission-group.Accessibility", "mdm.macos.permission-group.Accessibility");
            hash.put("apple.macos.permission-group.SystemPolicyAllFiles", "mdm.macos.permission-group.SystemPolicyAllFiles");
            hash.put("apple.macos.permission-group.PostEvent", "mdm.macos.permission-group.PostEvent");
            hash.put("apple.macos.permission-group.SystemPolicyDocumentsFolder", "mdm.macos.permission-group.SystemPolicyDocumentsFolder");
            hash.put("apple.macos.permission-group.SystemPolicyDesktopFolder", "mdm.macos.permission-group.SystemPolicyDesktopFolder");
            // Only groups with "allowed" true are listed. Items are joined with ", ", with no
            // leading separator, e.g. Photos and AddressBook give "<Photos>, <AddressBook>" in
            // localized form. If nothing is allowed, the value is "".
            String allowedPermissions = "";
            final JSONArray permissions = (JSONArray) getJsonObject(appPermissionDetails, "permissions");
            for (int j = 0; j < permissions.length(); ++j) {
                final JSONObject permission = (JSONObject) permissions.get(j);
                if ((Boolean) getJsonObject(permission, "allowed")) {
                    allowedPermissions = allowedPermissions + (allowedPermissions.isEmpty() ? "" : ", ") + getI18NKeyValue((String) hash.get((String) getJsonObject(permission, "group_name")));
                }
            }
            putHashInList(childList, getI18NKeyValue("mdm.profiles.macpppc.allowed_permissions"), allowedPermissions);
            putHashInList(childList, getI18NKeyValue("mdm.profiles.macpppc.permissions_not_specified"), getI18NKeyValue(otherPermissions ? "dc.mdm.inv.user_controlled" : "dc.conf.permgmt.restrict"));
        }
    }
    
    /**
     * Returns the value for paramName, or "" when org.json reports the key as absent, so lookups
     * never throw JSONException.
     */
    private static Object getJsonObject(JSONObject jsonObject, final String paramName) {
        try {
            return jsonObject.get(paramName);
        }
        catch (JSONException ex) {
            return "";
        }
    }
    
    /**
     * Emits general VPN fields, then proxy fields, then fields specific to the connection type.
     * The three groups are separated by "<linebreak>" rows.
     */
    private static void getMacVpnPolicyDetails(final Iterator configDetailsArrayItr, final List childList) throws Exception {
        while (configDetailsArrayItr.hasNext()) {
            final LinkedHashMap configHash = (LinkedHashMap) configDetailsArrayItr.next();
            // Type codes: 0 is L2TP, 1 is PPTP, 2 is Cisco IPSec, and 6 is a custom SSL plugin.
            // Any other code keeps the generic custom-SSL label and gets no type-specific section
            // later.
            final int connectionType = (int) configHash.get("connectionType");
            String connectionTypeStr = "dc.mdm.device_mgmt.custom_ssl";
            if (connectionType == 0) {
                connectionTypeStr = "dc.mdm.device_mgmt.l2tp";
            }
            else if (connectionType == 1) {
                connectionTypeStr = "dc.mdm.device_mgmt.pptp";
            }
            else if (connectionType == 2) {
                connectionTypeStr = "dc.mdm.device_mgmt.ipsec_cisco";
            }
            else if (connectionType == 6) {
                // For type 6 the plugin identifier picks a more specific label, compared
                // case-insensitively. An unrecognised identifier keeps the generic custom-SSL
                // label.
                final String identifier = ((LinkedHashMap) configHash.get("customssl")).get("identifier").toString();
                if (identifier.equalsIgnoreCase("com.sonicwall.SonicWALL-Mobile-Connect")) {
                    connectionTypeStr = "dc.mdm.mac_perapp.sonicwall";
                }
                else if (identifier.equalsIgnoreCase("com.f5.access.macos")) {
                    connectionTypeStr = "dc.mdm.mac_perapp.f5_access";
                }
                else if (identifier.equalsIgnoreCase("com.citrix.NetScalerGateway.macos.app")) {
                    connectionTypeStr = "dc.mdm.mac_perapp.citrix_sso";
                }
                else if (identifier.equalsIgnoreCase("com.wireguard.macos")) {
                    connectionTypeStr = "mdm.vpn.ios_wireguard";
                }
            }
            putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.connection_type"));
            putHashInList(childList, "value", getI18NKeyValue(connectionTypeStr));
            putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.connection_name"));
            putHashInList(childList, "value", (String) configHash.get("connectionName"));
            putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.profile.vpn_profile.vpn_ondemand"));
            putHashInList(childList, "value", getI18NKeyValue(((boolean) configHash.get("enableVpnOnDemand")) ? "dc.common.YES" : "dc.common.NO"));
            putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.profile.vpn_on_demand.get_domains"));
            // Only the first on-demand rule and its first "connectifneeded" entry are read for the
            // domain. With no rules the value stays "--".
            String domainName = "--";
            final ArrayList ondemandrule = (ArrayList) configHash.get("ondemandrule");
            if (!ondemandrule.isEmpty()) {
                final ArrayList connectifneeded = (ArrayList) ((Map) ondemandrule.get(0)).get("connectifneeded");
                if (connectifneeded.get(0) != null) {
                    domainName = ((Map) ((Map) connectifneeded.get(0)).get("vpnodrulesforconeval")).get("domainName").toString();
                }
            }
            putHashInList(childList, "value", domainName);
            final int disconnectOnIdleTimeout = (int) configHash.get("disconnectOnIdleTimeout");
            putHashInList(childList, "Details", getI18NKeyValue("mdm.vpn.disconnect_after_idle_time"));
            // The timeout is in seconds. Values from 1 to 59 show as seconds. Values of 60 and
            // above show as whole minutes, truncated, e.g. 150 gives "2" plus the minutes label.
            // Zero or negative values show "--".
            String disconnectOnIdleStr = "--";
            if (disconnectOnIdleTimeout > 0 && disconnectOnIdleTimeout < 60) {
                disconnectOnIdleStr = disconnectOnIdleTimeout + getI18NKeyValue("smp.dlp.dashboard.seconds");
            }
            else if (disconnectOnIdleTimeout >= 60) {
                disconnectOnIdleStr = disconnectOnIdleTimeout / 60 + getI18NKeyValue("smp.dlp.dashboard.minutes");
            }
            putHashInList(childList, "value", disconnectOnIdleStr);
            putHashInList(childList, "<linebreak>", "<linebreak>");
            // Proxy codes: 1 is manual (server, port, user), 2 is automatic (PAC URL), and 0 is
            // none. Any other code adds no proxy rows, but the following "<linebreak>" is still
            // added.
            final int proxyType = (int) configHash.get("proxyType");
            if (proxyType == 1) {
                putHashInList(childList, "Details", getI18NKeyValue("dc.common.PROXY_SETTINGS"));
                putHashInList(childList, "value", getI18NKeyValue("dc.common.MANUAL"));
                putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.server"));
                putHashInList(childList, "value", (String) configHash.get("proxyServer"));
                putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.port"));
                // A null port is shown as an empty string. Any non-null port, whatever its type,
                // is rendered with toString().
                putHashInList(childList, "value", (configHash.get("proxyServerPort") != null) ? configHash.get("proxyServerPort").toString() : "");
                putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.username"));
                putHashInList(childList, "value", (String) configHash.get("proxyUserName"));
            }
            else if (proxyType == 2) {
                putHashInList(childList, "Details", getI18NKeyValue("dc.common.PROXY_SETTINGS"));
                putHashInList(childList, "value", getI18NKeyValue("dc.common.AUTOMATIC"));
                putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.server_url"));
                putHashInList(childList, "value", (String) configHash.get("proxyPacUrl"));
            }
            else if (proxyType == 0) {
                putHashInList(childList, "Details", getI18NKeyValue("dc.common.PROXY_SETTINGS"));
                putHashInList(childList, "value", getI18NKeyValue("desktopcentral.common.None"));
            }
            putHashInList(childList, "<linebreak>", "<linebreak>");
            // This uses the same connectionType as the label selection above, so the detail
            // section always matches the type shown.
            if (connectionType == 0) {
                final LinkedHashMap l2tp = (LinkedHashMap) configHash.get("l2tp");
                putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.server_name_ip_add"));
                putHashInList(childList, "value", (String) l2tp.get("serverName"));
                putHashInList(childList, "Details", getI18NKeyValue("dc.conf.syspref.account"));
                putHashInList(childList, "value", (String) l2tp.get("account"));
                putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.send_all_traffic"));
                putHashInList(childList, "value", getI18NKeyValue(((boolean) l2tp.get("sendAllNwTraffic")) ? "dc.common.YES" : "dc.common.NO"));
                putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.user_authentication"));
                // 0 means password; any other value is shown as certificate.
                putHashInList(childList, "value", getI18NKeyValue(((int) l2tp.get("userAuthentication") == 0) ? "dc.common.PASSWORD" : "dc.mdm.device_mgmt.certificate"));
            }
            else if (connectionType == 2) {
                final LinkedHashMap ipsec = (LinkedHashMap) configHash.get("ipsec");
                putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.server_name_ip_add"));
                putHashInList(childList, "value", (String) ipsec.get("serverName"));
                putHashInList(childList, "Details", getI18NKeyValue("dc.conf.syspref.account"));
                putHashInList(childList, "value", (String) ipsec.get("account"));
                putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.machine_authentication"));
                final int machineAuthentication = (int) ipsec.get("machineAuthentication");
                // 0 means shared secret; any other value is shown as certificate.
                putHashInList(childList, "value", getI18NKeyValue((machineAuthentication == 0) ? "dc.mdm.device_mgmt.shared_secret" : "dc.mdm.device_mgmt.certificate"));
                putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.group_name"));
                putHashInList(childList, "value", (String) ipsec.get("groupName"));
                putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.use_hybrid_auth"));
                putHashInList(childList, "value", getI18NKeyValue(((boolean) ipsec.get("useHybridAuth")) ? "dc.common.YES" : "dc.common.NO"));
                putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.prompt_for_password"));
                putHashInList(childList, "value", getI18NKeyValue(((boolean) ipsec.get("promptForPassword")) ? "dc.common.YES" : "dc.common.NO"));
                // The identity-certificate row is added only for machineAuthentication 1, and it
                // always shows "--".
                if (machineAuthentication == 1) {
                    putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.identity_certificate"));
                    putHashInList(childList, "value", "--");
                }
            }
            else if (connectionType == 1) {
                final LinkedHashMap pptp = (LinkedHashMap) configHash.get("pptp");
                putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.server_name_ip_add"));
                putHashInList(childList, "value", (String) pptp.get("serverName"));
                putHashInList(childList, "Details", getI18NKeyValue("dc.conf.syspref.account"));
                putHashInList(childList, "value", (String) pptp.get("account"));
                putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.encryption_level"));
                // 0 is None, 1 is Automatic, and every other value is shown as maximum 128-bit.
                putHashInList(childList, "value", getI18NKeyValue(((int) pptp.get("encryptionLevel") == 0) ? "desktopcentral.common.None" : ((int) pptp.get("encryptionLevel") == 1) ? "dc.common.AUTOMATIC" : "dc.mdm.device_mgmt.maximum_128bit"));
                putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.send_all_traffic"));
                putHashInList(childList, "value", getI18NKeyValue(((boolean) pptp.get("sendAllNwTraffic")) ? "dc.common.YES" : "dc.common.NO"));
                putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.user_authentication"));
                putHashInList(childList, "value", getI18NKeyValue(((int) pptp.get("userAuthentication") == 0) ? "dc.common.PASSWORD" : "dc.mdm.device_mgmt.certificate"));
            }
            else if (connectionType == 6) {
                final LinkedHashMap customssl = (LinkedHashMap) configHash.get("customssl");
                putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.server_name_ip_add"));
                putHashInList(childList, "value", (String) customssl.get("serverName"));
                putHashInList(childList, "Details", getI18NKeyValue("dc.conf.syspref.account"));
                putHashInList(childList, "value", (String) customssl.get("account"));
                putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.reports.app_name"));
                putHashInList(childList, "value", (String) customssl.get("name"));
                putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.plugin_identifier"));
                putHashInList(childList, "value", (String) customssl.get("identifier"));
                putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.user_authentication"));
                final int userAuthentication = (int) customssl.get("userAuthentication");
                // 0 is password, 1 is certificate, and any other value is password plus
                // certificate.
                putHashInList(childList, "value", getI18NKeyValue((userAuthentication == 0) ? "dc.common.PASSWORD" : ((userAuthentication == 1) ? "dc.mdm.device_mgmt.certificate" : "dc.mdm.device_mgmt.password_certificate")));
                // The identity-certificate row is added only when a certificate is involved (1 or
                // 2), and it always shows "--".
                if (userAuthentication == 1 || userAuthentication == 2) {
                    putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.identity_certificate"));
                    putHashInList(childList, "value", "--");
                }
                putHashInList(childList, "<linebreak>", "<linebreak>");
                final ArrayList customDataList = (ArrayList) configHash.get("customData");
                final Iterator customDataItr = customDataList.iterator();
                while (customDataItr.hasNext()) {
                    final LinkedHashMap customData = (LinkedHashMap) customDataItr.next();
                    // Custom data entries whose key is empty are left out of the report. The
                    // comparison ignores case, though that has no effect on an empty string.
                    if (!customData.get("customKey").toString().equalsIgnoreCase("")) {
                        putHashInList(childList, "Custom Data Key", (String) customData.get("customKey"));
                        putHashInList(childList, "Custom Data value", (String) customData.get("customValue"));
                    }
                }
            }
        }
    }
    
}
