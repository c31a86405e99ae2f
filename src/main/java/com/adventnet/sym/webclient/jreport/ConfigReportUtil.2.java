package com.adventnet.sym.webclient.jreport;

import com.me.dc.configuration.api.v1.service.ConfigDeployService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConfigReportUtil {

    /**
     * Builds the request, fetches one config's details and adds report rows to childList. The list
     * passed in is the same list returned.
     */
    private static List getModernConfigdetails(List childList, Long collectionID, int configId, int collection_type, Long customerID) throws Exception {
        Hashtable configFieldsMap=new Hashtable();
    	// The same "v1" is sent both in the field map and in the request hash.
    	configFieldsMap.put("mimeVersion","v1");
    	Hashtable returnHash=new Hashtable();
        returnHash.put("collectionType", collection_type);
        returnHash.put("collectionId", collectionID);
        returnHash.put("mimeVersion", configFieldsMap.get("mimeVersion"));
        // returnHash is replaced by the service result. Only its "configDetails" list is read from
        // here on.
        returnHash = new ConfigDeployService().getSingleConfigDetails(returnHash, collectionID,configFieldsMap);
        ArrayList allCfgDetailsArray = new ArrayList();
        allCfgDetailsArray = (ArrayList) returnHash.get("configDetails");
        // A result with no "configDetails" throws a NullPointerException here.
        Iterator allCfgDetailsArrayItr = allCfgDetailsArray.iterator();
        while (allCfgDetailsArrayItr.hasNext()) {
            LinkedHashMap allCfgDetailsHash = new LinkedHashMap();
            ArrayList configDetailsArray = new ArrayList();
            allCfgDetailsHash = (LinkedHashMap) allCfgDetailsArrayItr.next();
            configDetailsArray = (ArrayList) allCfgDetailsHash.get("details");
            Iterator configDetailsArrayItr = configDetailsArray.iterator();
            // Each outer entry is sent to the handler for configId. An ID not listed adds no rows.
            if (configId == 763) {
                getMacFontPolicyDetails(configDetailsArrayItr, childList);
            } else if (configId == 768) {
                getMacGlobalHttpProxyPolicyDetails(configDetailsArrayItr, childList);
            } else if (configId == 759) {
                getMacSystemPreferenceDetails(configDetailsArrayItr, childList);
            } else if (configId == 762) {
                getMacLoginWindowItemDetails(configDetailsArrayItr, childList);
            } else if (configId == 764) {
                getMacGatekeeperPolicyDetails(configDetailsArrayItr, childList);
            } else if (configId == 769) {
                getMacAirprintPolicyDetails(configDetailsArrayItr, childList);
            } else if (configId == 753) {
                getMacFirmwarePasswordDetails(configDetailsArrayItr, childList);
            } else if (configId == 751) {
                getMacRestrictionPolicyDetails(configDetailsArrayItr, childList);
            } else if(configId == 774) {
                getMacWifiPolicyDetails(configDetailsArrayItr, childList);
            } else if(configId == 757) {
            	getMacPasscodePolicyDetails(configDetailsArrayItr, childList);
            }  else if(configId == 775) {
            	getMacAppNotificationPolicyDetails(configDetailsArrayItr, childList);
            } else if (configId == 758) {
                getMacWebContentFilterPolicyDetails(configDetailsArrayItr, childList);
            } else if (configId == 760) {
                getMacEnergySaverDetails(configDetailsArrayItr, childList);
            } else if (configId == 766) {
                getMacVpnPolicyDetails(configDetailsArrayItr, childList);
            } else if (configId == 754) {
                // The handlers at this line and the next are the only ones that also take the
                // customer ID.
                getMacPPPCPolicyDetails(configDetailsArrayItr, childList, customerID);
            } else if (configId == 771) {
                getMacDirectoryBindPolicyDetails(configDetailsArrayItr, childList, customerID);
            } else if(configId == 756) {
                getMacPerAppVPNPolicyDetails(configDetailsArrayItr, childList);
            } else if (configId == 761) {
                getMacLoginWindowDetails(configDetailsArrayItr, childList);
            } else if (configId == 755) {
                getMacSystemExtensionPolicyDetails(configDetailsArrayItr,childList);
            } else if (configId == 767) {
                getMacCustomProfilesDetails(configDetailsArrayItr,childList);
            } else if (configId == 776) {
                getMacFirewallPolicyDetails(configDetailsArrayItr,childList);
            } else if (configId == 778) {
                getMacServiceMgmtDetails(configDetailsArrayItr, childList);
            } else if (configId == 777) {
                getExtensibleSSOPolicyDetails(configDetailsArrayItr, childList);
            }
        }
        return childList;
    }
    
    /**
     * Adds one row per detail entry, always with the same label and the value "config.xml".
     */
    private static void getMacCustomProfilesDetails(Iterator configDetailsArrayItr, List childList) throws Exception {
        while (configDetailsArrayItr.hasNext()) {
            LinkedHashMap configHash = (LinkedHashMap) configDetailsArrayItr.next();
              putHashInList(childList, getI18NKeyValue("dc.device_mgmt.custom_configuration_profile"), "config.xml");
        }
    }
    /**
     * For each entry: the user-override row, then per team its extension categories and allowed
     * bundle IDs.
     */
    private static void getMacSystemExtensionPolicyDetails(Iterator configDetailsArrayItr, List childList) throws Exception {
        while (configDetailsArrayItr.hasNext()) {
            LinkedHashMap configHash = (LinkedHashMap) configDetailsArrayItr.next();

            // Built fresh for each config entry, so teams are merged only within one entry, never
            // across entries.
            Map allowlistExtensions = new HashMap();
            ArrayList extensions = (ArrayList) configHash.get("extensions");
            Iterator extensionsItr = extensions.iterator();

            while(extensionsItr.hasNext()) {
                LinkedHashMap extension = (LinkedHashMap) extensionsItr.next();
                Map extensionMap = null;
                ArrayList provAppIdList = null;
                // Extensions are grouped by team ID. A missing provisioningProfile or teamId
                // throws a NullPointerException.
                String teamID = ((Map) extension.get("provisioningProfile")).get("teamId").toString();
                if (allowlistExtensions.get(teamID) == null) {
                    extensionMap = new HashMap();
                    ArrayList allowedExtensions = (ArrayList) extension.get("allowedExtensions");
                    // An extension with an empty category list is recorded as a kernel extension.
                    Boolean isKernelAvailable = allowedExtensions.isEmpty();
                    String provAppId = ((Map) extension.get("provisioningProfile")).get("provAppId").toString();
                    // The bundle ID is everything after the first '.', so "ABCDE.com.x.tool"
                    // becomes "com.x.tool". With no '.', indexOf gives -1 and the whole string is
                    // kept.
                    provAppId = provAppId.substring(provAppId.indexOf('.') + 1);

                    provAppIdList = new ArrayList();
                    provAppIdList.add(provAppId);

                    extensionMap.put("allowedExtensions",allowedExtensions);
                    extensionMap.put("provAppId", provAppIdList);
                    extensionMap.put("isKernelAvailable",isKernelAvailable);
                    allowlistExtensions.put(teamID,extensionMap);

                } else {
                    extensionMap = (Map) allowlistExtensions.get(teamID);

                    String provAppId =  ((Map) extension.get("provisioningProfile")).get("provAppId").toString();
                    provAppId = provAppId.substring(provAppId.indexOf('.') + 1);

                    // A new bundle for a team already seen is appended to that team's list. The
                    // team's categories and kernel flag are left as they are.
                    if (!((ArrayList) extensionMap.get("provAppId")).contains(provAppId)) {
                        // This is the list already stored in extensionMap, so adding to it updates
                        // the team entry in place.
                        provAppIdList = (ArrayList) extensionMap.get("provAppId");
                        provAppIdList.add(provAppId);
                    } else {
                        // The same bundle appears again for this team. Its entries are merged: a
                        // kernel-only entry plus a categorised entry end up showing both the
                        // kernel flag and the categories.
                        if ((Boolean) extensionMap.get("isKernelAvailable")) {
                            ArrayList allowedExtensions = (ArrayList) extension.get("allowedExtensions");
                            if (!allowedExtensions.isEmpty()) {
                                extensionMap.put("allowedExtensions",allowedExtensions);
                            }
                        } else {
                            // The entry seen first had categories and this one does not, so the
                            // kernel flag is turned on and the stored categories are kept.
                            extensionMap.put("isKernelAvailable",true);
                        }
                    }
                }

            }
            putHashInList(childList, "Details", getI18NKeyValue("mdm.profile.mac.kernel_extensions.allow_user_override"));
            // A missing allowUserOverride fails when the Boolean is unboxed.
            putHashInList(childList, "value",  getI18NKeyValue( ((Boolean) configHash.get("allowUserOverride")) ? "dc.common.YES" :"dc.common.NO"));
            putHashInList(childList, "<linebreak>", "<linebreak>");
            // HashMap iteration order is unspecified, so team rows may come out in any order.
            Iterator itr = allowlistExtensions.keySet().iterator();
            while(itr.hasNext()) {
                String teamId = itr.next().toString();
                Map extensionMap = (Map) allowlistExtensions.get(teamId);
                putHashInList(childList, getI18NKeyValue("dc.mdm.device_mgmt.team_id"), teamId);
                String allowedExtensions = String.join(",", (ArrayList<String>) extensionMap.get("allowedExtensions"));
                if((Boolean) extensionMap.get("isKernelAvailable")) {
                    // With categories ["A","B"] the value is "KernelExtension,A,B". With no
                    // categories it is just "KernelExtension".
                    allowedExtensions = "KernelExtension" + (allowedExtensions.isEmpty() ? "" : ("," + allowedExtensions));
                }
                putHashInList(childList, getI18NKeyValue("mdm.kernel_extensions.allowed_extensions_categories"), allowedExtensions);

                String extensionBundles = String.join(",", (ArrayList<String>) extensionMap.get("provAppId"));
                putHashInList(childList, getI18NKeyValue("mdm.kernel_extensions.allowed_extensions"), extensionBundles);
            }

        }
    }
    /**
     * Adds label and value rows for the login window settings. Each "Details" call is followed by
     * its "value" call.
     */
    private static void getMacLoginWindowDetails(Iterator configDetailsArrayItr, List childList) throws Exception{
        while(configDetailsArrayItr.hasNext()){
            LinkedHashMap configHash = (LinkedHashMap) configDetailsArrayItr.next();
            putHashInList(childList, "Details", getI18NKeyValue("dc.conf.logwin.mesg_logwin"));
            putHashInList(childList, "value",(String)configHash.get("loginWindowText"));
            putHashInList(childList, "Details",getI18NKeyValue("dc.conf.logwin.disp_button"));
            putHashInList(childList, "value",getI18NKeyValue(((Boolean)configHash.get("showShutdownButton") ? "dc.common.YES" : "dc.common.NO")));
            putHashInList(childList, "Details", getI18NKeyValue("dc.conf.logwin.promt_login"));
            Boolean showFullName = (Boolean)configHash.get("showFullName");
            putHashInList(childList, "value",getI18NKeyValue((showFullName? "dc.conf.logwin.name_and_pass" : "dc.conf.logwin.list_of_user")));
            // The per-account-type visibility rows are added only when the full-name prompt is
            // off. A null showFullName throws a NullPointerException on unboxing.
            if (!showFullName) {
                putHashInList(childList, "Details",getI18NKeyValue("dc.conf.logwin.show_locl_user"));
                putHashInList(childList, "value",getI18NKeyValue(((Boolean)configHash.get("showLocalUsers") ? "dc.common.YES" : "dc.common.NO")));
                putHashInList(childList, "Details",getI18NKeyValue("dc.conf.logwin.show_mob_acc"));
                putHashInList(childList, "value",getI18NKeyValue(((Boolean)configHash.get("showMobileAccounts") ? "dc.common.YES" : "dc.common.NO")));
                putHashInList(childList, "Details",getI18NKeyValue("dc.conf.logwin.show_net_user"));
                putHashInList(childList, "value",getI18NKeyValue(((Boolean)configHash.get("includeNetworkUser") ? "dc.common.YES" : "dc.common.NO")));
                putHashInList(childList, "Details",getI18NKeyValue("dc.conf.logwin.show_admin"));
                putHashInList(childList, "value",getI18NKeyValue(((Boolean)configHash.get("showAdminUsers") ? "dc.common.YES" : "dc.common.NO" )));
                putHashInList(childList, "Details",getI18NKeyValue("dc.conf.logwin.show_othr_opt"));
                putHashInList(childList, "value",getI18NKeyValue(((Boolean)configHash.get("showOtherUsers")? "dc.common.YES" : "dc.common.NO" )));
            }
            putHashInList(childList, "<linebreak>", "<linebreak>");
            putHashInList(childList, "Details",getI18NKeyValue("dc.conf.logwin.show_pass_hint"));
            // Zero means no password hint. Any other count shows YES.
            putHashInList(childList, "value",getI18NKeyValue(((int)configHash.get("showPasswordHintAfter") == 0  ? "dc.common.NO" : "dc.common.YES" )));
            putHashInList(childList, "Details",getI18NKeyValue("dc.conf.logwin.disable_autolog"));
            putHashInList(childList, "value",getI18NKeyValue(((Boolean)configHash.get("disableAutoLogin") ? "dc.common.YES" : "dc.common.NO" )));
            putHashInList(childList, "Details",getI18NKeyValue("dc.conf.logwin.enable_console_log"));
            putHashInList(childList, "value",getI18NKeyValue(((Boolean)configHash.get("enableConsoleLogin") ? "dc.common.YES" : "dc.common.NO" )));
            putHashInList(childList, "Details",getI18NKeyValue("dc.conf.logwin.enable_ext_acc"));
            putHashInList(childList, "value",getI18NKeyValue(((Boolean)configHash.get("enableExternalAccounts") ? "dc.common.YES" : "dc.common.NO" )));
            putHashInList(childList, "Details",getI18NKeyValue("dc.conf.logwin.allw_guest"));
            putHashInList(childList, "value",getI18NKeyValue(((Boolean)configHash.get("allowGuestAccount") ? "dc.common.YES" : "dc.common.NO" )));
            putHashInList(childList, "Details",getI18NKeyValue("dc.conf.logwin.enable_fast_switch"));
            putHashInList(childList, "value",getI18NKeyValue(((Boolean)configHash.get("allowMultipleSession") ? "dc.common.YES" : "dc.common.NO" )));
            putHashInList(childList, "Details",getI18NKeyValue("dc.conf.logwin.logout_idle"));
            // An (int) cast on a map value needs an Integer. A Long or null there throws.
            int autoLogoutDelay = (int)configHash.get("autoLogoutDelay");
            // Zero shows "--". 15 shows "15 Minutes".
            putHashInList(childList, "value", (autoLogoutDelay  != 0 ? autoLogoutDelay + " Minutes" :"--"));
            putHashInList(childList, "Details",getI18NKeyValue("dc.conf.logwin.displ_screensaver"));
            int windowIdleTimeForScreenSaver = (int)configHash.get("windowIdleTimeForScreenSaver");
            putHashInList(childList, "value", windowIdleTimeForScreenSaver  != 0 ? windowIdleTimeForScreenSaver + " Minutes" :"--");
            putHashInList(childList, "Details",getI18NKeyValue("dc.conf.logwin.prompt_pass"));
            putHashInList(childList, "value",getI18NKeyValue(((Boolean)configHash.get("askForPasswordInScreenSaver") ? "dc.common.YES" : "dc.common.NO" )));
        }
    }
    /**
     * Adds a line break and then a type row and a value row for each service management rule.
     */
    private static void getMacServiceMgmtDetails(Iterator configDetailsArrayItr, List childList) throws Exception{
        while(configDetailsArrayItr.hasNext()){
            LinkedHashMap configHash = (LinkedHashMap) configDetailsArrayItr.next();
            ArrayList macServiceMgmtRules = (ArrayList) configHash.get("macServiceMgmtRules");
            for(LinkedHashMap macServiceMgmtRule:(ArrayList<LinkedHashMap>) macServiceMgmtRules) {
                putHashInList(childList, "<linebreak>", "<linebreak>");
                // The switch unboxes ruleType, so a null ruleType throws a NullPointerException.
                Integer ruleType = (Integer) macServiceMgmtRule.get("ruleType");
                String ruleValue = (String) macServiceMgmtRule.get("ruleValue");

                // Rule types outside 1 to 5 keep "--".
                String ruleTypeStr = "--";
                switch (ruleType) {
                    case 1:
                        ruleTypeStr = getI18NKeyValue("dc.conf.servicemgmt.teamid.rule");
                        break;
                    case 2:
                        ruleTypeStr = getI18NKeyValue("dc.conf.servicemgmt.bundle.prefix.rule");
                        break;
                    case 3:
                        ruleTypeStr = getI18NKeyValue("dc.conf.servicemgmt.bundle.rule");
                        break;
                    case 4:
                        ruleTypeStr = getI18NKeyValue("dc.conf.servicemgmt.label.prefix.rule");
                        break;
                    case 5:
                        ruleTypeStr = getI18NKeyValue("dc.conf.servicemgmt.label.rule");
                        break;
                }
                putHashInList(childList, "Details", getI18NKeyValue("dc.conf.servicemgmt.rule.type"));
                putHashInList(childList, "Value", ruleTypeStr);
                putHashInList(childList, "Details", getI18NKeyValue("dc.conf.servicemgmt.rule.value"));
                putHashInList(childList, "Value", ruleValue);
            }
        }
    }
    /**
     * Adds per-app VPN rows: connection, provider and auto-connect, then the type-6 server data,
     * the proxy settings and the allowed apps.
     */
    private static void getMacPerAppVPNPolicyDetails(Iterator configDetailsArrayItr, List childList) throws Exception{
        while(configDetailsArrayItr.hasNext()){
            LinkedHashMap configHash = (LinkedHashMap) configDetailsArrayItr.next();
            int connectionType = (int)configHash.get("connectionType");
            // This label is kept for every connection type, unless the type is 6 and the plugin
            // identifier matches one of the names below.
            String connectionTypeStr = "dc.mdm.mac_perapp.custom_ssl";

            if(connectionType == 6) {
                String identifier = ((LinkedHashMap)configHash.get("customssl")).get("identifier").toString();

                // Identifier matching ignores case.
                if(identifier.equalsIgnoreCase("com.sonicwall.SonicWALL-Mobile-Connect") ) {
                    connectionTypeStr = "dc.mdm.mac_perapp.sonicwall";
                } else if(identifier.equalsIgnoreCase("com.f5.access.macos")) {
                    connectionTypeStr = "dc.mdm.mac_perapp.f5_access";
                } else if(identifier.equalsIgnoreCase("com.citrix.NetScalerGateway.macos.app")) {
                    connectionTypeStr = "dc.mdm.mac_perapp.citrix_sso";
                } else if(identifier.equalsIgnoreCase("com.wireguard.macos")) {
                    connectionTypeStr = "mdm.vpn.ios_wireguard";
                }
            }
            putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.connection_type"));
            putHashInList(childList, "value",getI18NKeyValue(connectionTypeStr));
            putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.connection_name"));
            putHashInList(childList, "value",(String)configHash.get("connectionName"));
            putHashInList(childList, "Details",getI18NKeyValue("mdm.device_mgmt.perappvpn_send_all_traffic"));
            // providerType 1 shows the app-proxy label. Any other value shows packet tunnel.
            putHashInList(childList, "value",((int)configHash.get("providerType")) == 1 ? getI18NKeyValue("mdm.device_mgmt.perappvpn_traffic_app_proxy") : getI18NKeyValue("mdm.device_mgmt.perappvpn_traffic_packet_tunnel"));
            putHashInList(childList, "Details",getI18NKeyValue("mdm.device_mgmt.perappvpn_autoconnect"));
            putHashInList(childList, "value",getI18NKeyValue((Boolean)configHash.get("sendAllNwTraffic") ? "dc.common.YES" : "dc.common.NO" ));
            putHashInList(childList, "<linebreak>", "<linebreak>");
            // The type-6 block reads "customssl" and "customData". Either one missing throws here.
            if(connectionType == 6) {
                LinkedHashMap customssl = (LinkedHashMap)configHash.get("customssl");
                putHashInList(childList, "Details",getI18NKeyValue("dc.mdm.device_mgmt.server_name_ip_add"));
                putHashInList(childList, "value",(String)customssl.get("serverName"));
                putHashInList(childList, "Details",getI18NKeyValue("dc.conf.syspref.account"));
                putHashInList(childList, "value",(String)customssl.get("account"));
                putHashInList(childList, "Details",getI18NKeyValue("dc.mdm.device_mgmt.plugin_identifier"));
                putHashInList(childList, "value",(String)customssl.get("identifier"));
                putHashInList(childList, "Details",getI18NKeyValue("dc.mdm.device_mgmt.user_authentication"));
                int userAuthentication = (int)customssl.get("userAuthentication");
                // 0 shows password and 1 shows certificate. Any other value shows password and
                // certificate.
                putHashInList(childList, "value",getI18NKeyValue(userAuthentication == 0 ? "dc.common.PASSWORD" : userAuthentication == 1 ? "dc.mdm.device_mgmt.certificate" : "dc.mdm.device_mgmt.password_certificate"));
                // The identity certificate row always shows "--" and only appears for modes 1 and
                // 2.
                if(userAuthentication == 1 || userAuthentication == 2) {
                    putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.identity_certificate"));
                    putHashInList(childList, "value", "--");
                }
                putHashInList(childList, "<linebreak>", "<linebreak>");
                ArrayList customDataList = (ArrayList)configHash.get("customData");
                Iterator customDataItr = customDataList.iterator();
                while(customDataItr.hasNext()) {
                    LinkedHashMap customData = (LinkedHashMap)customDataItr.next();
                    // Custom data entries with an empty key are skipped. A null key throws.
                    if(!customData.get("customKey").toString().equalsIgnoreCase("")){
                        putHashInList(childList, getI18NKeyValue("dc.mdm.profile.vpn_profile.custom_data") + " " +getI18NKeyValue("mdm.common.key"), (String) customData.get("customKey") );
                        putHashInList(childList, getI18NKeyValue("dc.mdm.profile.vpn_profile.custom_data") + " " + getI18NKeyValue("dc.conf.resbrowser.value"), (String) customData.get("customValue"));
                    }
                }
            }
            putHashInList(childList, "<linebreak>", "<linebreak>");
            // 1 is manual, 2 is automatic and 0 is none. Any other value adds no proxy rows, but
            // the line breaks around this block are still added.
            int proxyType = (int)configHash.get("proxyType");
            if(proxyType == 1) {
                putHashInList(childList, "Details",getI18NKeyValue("dc.common.PROXY_SETTINGS"));
                putHashInList(childList, "value",getI18NKeyValue("dc.common.MANUAL"));
                putHashInList(childList, "Details",getI18NKeyValue("dc.mdm.device_mgmt.server"));
                putHashInList(childList, "value",(String)configHash.get("proxyServer"));
                putHashInList(childList, "Details",getI18NKeyValue("dc.mdm.device_mgmt.port"));
                // A missing port shows as an empty string instead of failing.
                putHashInList(childList, "value",(configHash.get("proxyServerPort") != null ? configHash.get("proxyServerPort").toString() : "") );
                putHashInList(childList, "Details",getI18NKeyValue("dc.mdm.device_mgmt.username"));
                putHashInList(childList, "value",(String)configHash.get("proxyUserName"));
            } else if(proxyType == 2) {
                putHashInList(childList, "Details",getI18NKeyValue("dc.common.PROXY_SETTINGS"));
                putHashInList(childList, "value",getI18NKeyValue("dc.common.AUTOMATIC"));
                putHashInList(childList, "Details",getI18NKeyValue("dc.mdm.device_mgmt.server_url"));
                putHashInList(childList, "value",(String)configHash.get("proxyPacUrl"));
            } else if(proxyType == 0) {
                putHashInList(childList, "Details",getI18NKeyValue("dc.common.PROXY_SETTINGS"));
                putHashInList(childList, "value",getI18NKeyValue("desktopcentral.common.None"));
            }
            putHashInList(childList, "<linebreak>", "<linebreak>");
            // Each allowed app adds four rows: name, bundle ID, code requirement and signing
            // identifier.
            ArrayList allowedApps = (ArrayList)configHash.get("allowedApps");
            Iterator allowedAppsItr = allowedApps.iterator();
            while(allowedAppsItr.hasNext()) {
                LinkedHashMap allowedApp = (LinkedHashMap)allowedAppsItr.next();
                putHashInList(childList, getI18NKeyValue("dc.mdm.reports.app_name"), (String)allowedApp.get("groupDisplayName") );
                putHashInList(childList, getI18NKeyValue("dc.mdm.actionlog.appmgmt.bundle_identifier"), (String)allowedApp.get("identifier") );
                putHashInList(childList, getI18NKeyValue("mdm.profiles.macpppc.code_requirement"), (String)allowedApp.get("codeRequirement") );
                putHashInList(childList, getI18NKeyValue("dc.mdm.profile.sigining_identifier"), (String)allowedApp.get("signingIdentifier") );
            }
        }
    }

}
