package com.adventnet.sym.webclient.jreport;
import com.adventnet.i18n.I18N;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers that flatten each configuration's stored details into label and value rows, appended in
 * display order to childList through putHashInList.
 */
public class ConfigReportUtil {

    /**
     * Appends the extensible SSO rows for every configuration the iterator yields. Each entry must
     * be a LinkedHashMap. "type" must be present, because it is unboxed for the type row and the
     * host/URL labels whatever else is set.
     */
    private static void getExtensibleSSOPolicyDetails(Iterator configDetailsArrayItr, List childList) throws Exception
    {
		while (configDetailsArrayItr.hasNext()){
			LinkedHashMap configHash = (LinkedHashMap) configDetailsArrayItr.next();
			
			// authenticationMethod and screenLockedBehavior use -1 for "not set" and are unboxed
			// in the comparisons below. A missing key throws NullPointerException rather than
			// being skipped.
			Integer authenticationMethod = (Integer) configHash.get("authenticationMethod");
			String extensionData = (String) configHash.get("extensionData");
			String extensionIdentifier = (String) configHash.get("extensionIdentifier");
			String teamIdentifier = (String) configHash.get("teamIdentifier");
			Integer screenLockedBehavior = (Integer)configHash.get("screenLockedBehavior");
			Integer type = (Integer)configHash.get("type");
			String realm = (String)configHash.get("realm");
			String registrationToken = (String)configHash.get("registrationToken");
			
			//Authentication Method
			if(authenticationMethod != -1)
			{
				// Only 0 maps to the password method; any other value except -1 is shown as the
				// secure enclave key method.
				putHashInList(childList, getI18NKeyValue("dc.conf.macextensiblesso.authentication_method"),
						(authenticationMethod == 0) ? getI18NKeyValue("dc.conf.macextensiblesso.value.authentication_method.Password") :
							getI18NKeyValue("dc.conf.macextensiblesso.value.authentication_method.UserSecureEnclaveKey"));
			}
			
			//Extension data
			if(extensionData != null && !extensionData.isEmpty())
			{
				putHashInList(childList, getI18NKeyValue("dc.conf.macextensiblesso.extension_data"), extensionData);
			}
			
			//Screen locked behaviour, only when it is set
			if(screenLockedBehavior != -1)
			{
				//Screen locked behaviour value
				putHashInList(childList, getI18NKeyValue("dc.conf.macextensiblesso.screen_locked_behavior"),
						(screenLockedBehavior == 0) ? getI18NKeyValue("dc.conf.macextensiblesso.value.screen_locked_behavior.cancel") :
							getI18NKeyValue("dc.conf.macextensiblesso.value.screen_locked_behavior.donothandle"));
			}
			
			//Realm
			if(realm != null && !realm.isEmpty() && type == 0)
			{
				// The realm row appears only for type 0. type is unboxed here only when realm is
				// non-empty, because && stops early.
				putHashInList(childList, getI18NKeyValue("dc.conf.macextensiblesso.realm"), realm);
			}
			
			//Registration token
			if(registrationToken != null && !registrationToken.isEmpty())
			{
				// Empty and null tokens are both left out of the report.
				putHashInList(childList, getI18NKeyValue("dc.conf.macextensiblesso.registration_token"), registrationToken);
			}
			
			
						//Type
							putHashInList(childList, getI18NKeyValue("dc.conf.macextensiblesso.type"),
									(type == 0) ? getI18NKeyValue("dc.conf.macextensiblesso.value.type.credential") :
										getI18NKeyValue("dc.conf.macextensiblesso.value.type.redirect"));
					
					//Team identifier
						putHashInList(childList, getI18NKeyValue("dc.conf.macextensiblesso.team_identifier"), teamIdentifier);
			
						
			//Extension Identifier 
			putHashInList(childList, getI18NKeyValue("dc.conf.macextensiblesso.extension_identifier"), extensionIdentifier);
			
			//Denied apps
			putHashInList(childList, "<linebreak>", "<linebreak>");
			// The denied apps list must be present, even if empty. The linebreak rows around it
			// are written either way, so an empty list still leaves its section separators.
			List deniedAppsDetails = (List)configHash.get("deniedAppsDetails");
			for(int i=0; i<deniedAppsDetails.size(); i++)
			{
				LinkedHashMap details = (LinkedHashMap)deniedAppsDetails.get(i);
				String deniedAppName = (String)details.get("groupDisplayName");
				putHashInList(childList, getI18NKeyValue("dc.conf.macextensiblesso.denied_app_name"), deniedAppName);
			}
			
			putHashInList(childList, "<linebreak>", "<linebreak>");
			//HostsandURLs 
			List hostsAndUrls = (List)configHash.get("hostsAndUrls");
			// Entries are hosts for type 0 and URLs for every other type; the label follows the
			// same test as the type row.
			for(int i=0; i<hostsAndUrls.size(); i++)
			{
				String hostsAndUrlsString = (String)hostsAndUrls.get(i);
				putHashInList(childList,
						getI18NKeyValue((type == 0) ? "dc.conf.macextensiblesso.hostsandurls.host" : "dc.conf.macextensiblesso.hostsandurls.url"),
								hostsAndUrlsString);
			}
		}
		
	}
    
    /**
     * Appends one block per app notification setting. Each block starts with a linebreak and
     * continues as "Details" then "Value" rows, so the two must stay paired and in order.
     */
    private static void getMacAppNotificationPolicyDetails(Iterator configDetailsArrayItr, List childList) throws Exception
    {
    	while (configDetailsArrayItr.hasNext()){
    		LinkedHashMap configHash = (LinkedHashMap) configDetailsArrayItr.next();
    		
    		// The cast requires an ArrayList here, not just any List. Each setting must carry an
    		// "apps" list, even if empty.
    		ArrayList notificationSettings = (ArrayList)configHash.get("appNotificationSettings");
    		for(int i=0; i<notificationSettings.size(); i++)
    		{
    			LinkedHashMap notificationSetting = (LinkedHashMap)notificationSettings.get(i);
    			List appList = (ArrayList)notificationSetting.get("apps");
    			List appNameList = new ArrayList();
    			LinkedHashMap appDetails = null;
    			for(int j=0; j<appList.size(); j++){
    				appDetails = (LinkedHashMap) appList.get(j);
    				appNameList.add((String) appDetails.get("appName"));
    			}
    			putHashInList(childList, "<linebreak>", "<linebreak>");
    			// notificationsEnabled is unboxed both here and in the test below, so a missing
    			// value throws NullPointerException.
    			Boolean isNotificationsEnabled = (Boolean)notificationSetting.get("notificationsEnabled");
    			putHashInList(childList,"Details",getI18NKeyValue("dc.conf.appnotification.policy.notifications_enabled"));
    			putHashInList(childList,"Value",((Boolean)notificationSetting.get("notificationsEnabled"))?I18N.getMsg("dc.common.YES"):I18N.getMsg("dc.common.NO"));
    			
    			
    			putHashInList(childList,"Details",getI18NKeyValue("dc.conf.appnotification.policy.apps"));
    			// The app names print as one cell in List.toString form. For example, apps "Mail"
    			// and "Notes" give "[Mail, Notes]", and no apps give "[]".
    			putHashInList(childList,"Value",appNameList.toString());
    			// Alert type, critical alert, lock screen, notification centre, badge and sound
    			// rows are shown only when notifications are on. Each of those Booleans must then
    			// be present.
    			if(isNotificationsEnabled){
        			putHashInList(childList,"Details",getI18NKeyValue("dc.conf.appnotification.policy.alert_type"));
        			// String.valueOf lets an Integer or a String value reach the same switch. A
        			// missing value becomes "null" and falls to the default case.
        			String alertType = String.valueOf(notificationSetting.get("alertType")).trim();
        			String alertTypeMsg = "";
    				// Anything other than "1" or "2", including "0", is reported as alert type 0.
    				switch(alertType){
    					case "1":
    						alertTypeMsg = getI18NKeyValue("dc.conf.appnotification.policy.alert_type_1");
    						break;
    						
    					case "2":
    						alertTypeMsg = getI18NKeyValue("dc.conf.appnotification.policy.alert_type_2");
    						break;
    						
    					case "0":
    					default:
    						alertTypeMsg = getI18NKeyValue("dc.conf.appnotification.policy.alert_type_0");
    						break;
    				}
    				putHashInList(childList,"Value",alertTypeMsg);
    				putHashInList(childList,"Details",getI18NKeyValue("dc.conf.appnotification.policy.critical_alert_enabled"));
        			putHashInList(childList,"Value",((Boolean)notificationSetting.get("criticalAlertEnabled"))?I18N.getMsg("dc.common.YES"):I18N.getMsg("dc.common.NO"));
        			putHashInList(childList,"Details",getI18NKeyValue("dc.conf.appnotification.policy.show_in_lock_screen"));
        			putHashInList(childList,"Value",((Boolean)notificationSetting.get("showInLockScreen"))?I18N.getMsg("dc.common.YES"):I18N.getMsg("dc.common.NO"));
        			putHashInList(childList,"Details",getI18NKeyValue("dc.conf.appnotification.policy.show_in_notification_center"));
        			putHashInList(childList,"Value",((Boolean)notificationSetting.get("showInNotificationCenter"))?I18N.getMsg("dc.common.YES"):I18N.getMsg("dc.common.NO"));
        			putHashInList(childList,"Details",getI18NKeyValue("dc.conf.appnotification.policy.badges_enabled"));
        			putHashInList(childList,"Value",((Boolean)notificationSetting.get("badgesEnabled"))?I18N.getMsg("dc.common.YES"):I18N.getMsg("dc.common.NO"));
        			putHashInList(childList,"Details",getI18NKeyValue("dc.conf.appnotification.policy.sounds_enabled"));
        			putHashInList(childList,"Value",((Boolean)notificationSetting.get("soundsEnabled"))?I18N.getMsg("dc.common.YES"):I18N.getMsg("dc.common.NO"));
    			}
    		}
    		
    	}
		
	}

    /**
     * Groups the disabled preference panes of each configuration into six comma-separated category
     * strings before rendering them.
     */
    private static void getMacSystemPreferenceDetails(Iterator configDetailsArrayItr, List childList) throws Exception
    {
    	String personal;
		String network;
		String account;
		String hardware;
		String system;
		String app;
		
		//Preference pane identifier -> pane ID
		Map hash=new HashMap();
		hash.put("com.apple.preferences.users","1"); 
		hash.put("com.apple.preference.general","2"); 
		hash.put("com.apple.preference.universalaccess","3"); 
		hash.put("com.apple.preferences.appstore","4"); 
		hash.put("com.apple.preferences.softwareupdate","5"); 
		hash.put("com.apple.preferences.Bluetooth","6"); 
		hash.put("com.apple.preference.digihub.discs","7"); 
		hash.put("com.apple.preference.datetime","8"); 
		hash.put("com.apple.preference.desktopscreeneffect","9"); 
		hash.put("com.apple.preference.displays","10"); 
		hash.put("com.apple.preference.energysaver","11"); 
		hash.put("com.apple.prefpanel.fibrechannel","12"); 
		hash.put("com.apple.preferences.icloud","13"); 
		hash.put("com.apple.preference.internet","14"); 
		hash.put("com.apple.preference.ink","15"); 
		hash.put("com.apple.preferences.internetaccounts","16"); 
		hash.put("com.apple.preference.keyboard","17"); 
		hash.put("com.apple.Localization","18"); 
		hash.put("com.apple.preference.expose","19"); 
		hash.put("com.apple.preference.mouse","20");
		hash.put("com.apple.preference.network","21"); 
		hash.put("com.apple.preference.notifications","22"); 
		hash.put("com.apple.preferences.parentalcontrols","23"); 
		hash.put("com.apple.preference.printfax","24"); 
		hash.put("com.apple.preferences.configurationprofiles","25"); 
		hash.put("com.apple.preference.security","26"); 
		hash.put("com.apple.preferences.sharing","27"); 
		hash.put("com.apple.preference.sound","28"); 
		hash.put("com.apple.preference.speech","29"); 
		hash.put("com.apple.preference.spotlight","30"); 
		hash.put("com.apple.preference.startupdisk","31"); 
		hash.put("com.apple.prefs.backup","32"); 
		hash.put("com.apple.preference.trackpad","33"); 
		hash.put("com.apple.Xsan","34"); 
		hash.put("com.oracle.java.JavaControlPanel","35"); 
		hash.put("com.adobe.flashplayerpreferences","36"); 
		hash.put("com.apple.preference.dock","37"); 
		
		// The categories are reset per configuration so one configuration's panes never leak into
		// the next. A category with no disabled panes stays null when it is rendered.
		while (configDetailsArrayItr.hasNext()){
			personal = null;
			network = null;
			account = null;
			hardware = null;
			system = null;
			app = null;
			
			LinkedHashMap configHash = (LinkedHashMap) configDetailsArrayItr.next();
			ArrayList disabledList = (ArrayList)configHash.get("disabledPreferences");
			Iterator disabledListItr = disabledList.iterator();
			while (disabledListItr.hasNext()) {
				// Pane 19 has an entry in the map but no case below, so it is silently left out of
				// every category.
				int paneID = Integer.parseInt(hash.get(disabledListItr.next().toString()).toString());
				switch (paneID) {
					case 1://"com.apple.preferences.users"
						// The first pane in a category starts it from ""; each later one adds ", "
						// first. For example, panes A then B give "A, B".
						system = (system == null ? "" : system + ", ");
						system += getI18NKeyValue("dc.conf.syspref.users_groups");
						break;
					case 2://"com.apple.preference.general"
						personal = (personal == null ? "" : personal + ", ");
						personal += getI18NKeyValue("dc.common.General");
						break;
					
					case 3://"com.apple.preference.universalaccess"
						system = (system == null ? "" : system + ", ");
						system += getI18NKeyValue("dc.conf.syspref.accessibility");
						break;
					case 4://"com.apple.preferences.appstore"
						account = (account == null ? "" : account + ", ");
						account += getI18NKeyValue("dc.conf.syspref.app_Store");
						break;
					case 5://"com.apple.preferences.softwareupdate"
						system = (system == null ? "" : system + ", ");
						system += getI18NKeyValue("dc.conf.syspref.soft_update");
						break;
					case 6://"com.apple.preferences.Bluetooth"
						network = (network == null ? "" : network + ", ");
						network += getI18NKeyValue("dc.conf.syspref.bluetooth");
						break;
					case 7://"com.apple.preference.digihub.discs"
						hardware = (hardware == null ? "" : hardware + ", ");
						hardware += getI18NKeyValue("dc.conf.syspref.cd_dvd");
						break;
					case 8://"com.apple.preference.datetime"
						system = (system == null ? "" : system + ", ");
						system += getI18NKeyValue("dc.conf.syspref.date_time");
						break;
					case 9://"com.apple.preference.desktopscreeneffect"
						personal = (personal == null ? "" : personal + ", ");
						personal += getI18NKeyValue("dc.conf.syspref.disp_and_screensaver");
						break;
					case 10://"com.apple.preference.displays"
						personal = (personal == null ? "" : personal + ", ");
						personal += getI18NKeyValue("dc.conf.syspref.displays");
						break;
					case 11://"com.apple.preference.energysaver"
						personal = (personal == null ? "" : personal + ", ");
						personal += getI18NKeyValue("dc.conf.syspref.energy_saver");
						break;
					case 12://"com.apple.prefpanel.fibrechannel"
						account = (account == null ? "" : account + ", ");
						account += getI18NKeyValue("dc.conf.syspref.fibrechannel");
						break;
					case 13://"com.apple.preferences.icloud"
						account = (account == null ? "" : account + ", ");
						account += getI18NKeyValue("dc.mdm.device_mgmt.icloud");
						break;
					case 14://"com.apple.preference.internet"
						account = (account == null ? "" : account + ", ");
						account += getI18NKeyValue("dc.conf.syspref.mobileme");
						break;
					case 15://"com.apple.preference.ink"
						account = (account == null ? "" : account + ", ");
						account += getI18NKeyValue("dc.conf.syspref.ink");
						break;
					case 16://"com.apple.preferences.internetaccounts"
						account = (account == null ? "" : account + ", ");
						account += getI18NKeyValue("dc.conf.syspref.internet_acc");
						break;
					case 17://"com.apple.preference.keyboard"
						hardware = (hardware == null ? "" : hardware + ", ");
						hardware += getI18NKeyValue("dc.common.KEYBOARD");
						break;
					case 18://"com.apple.Localization"
						personal = (personal == null ? "" : personal + ", ");
						personal += getI18NKeyValue("dc.conf.syspref.lang_txt");
						break;
					
					case 20://"com.apple.preference.mouse"
						hardware = (hardware == null ? "" : hardware + ", ");
						hardware += getI18NKeyValue("dc.conf.usconfig.mouse");
						break;
					case 21://"com.apple.preference.network"
						network = (network == null ? "" : network + ", ");
						network += getI18NKeyValue("dc.common.NETWORK");
						break;
					case 22://"com.apple.preference.notifications"
						personal = (personal == null ? "" : personal + ", ");
						personal += getI18NKeyValue("dc.common.notifications");
						break;
					case 23://"com.apple.preferences.parentalcontrols"
						system = (system == null ? "" : system + ", ");
						system += getI18NKeyValue("dc.conf.syspref.parental_controls");
						break;
					case 24://"com.apple.preference.printfax"
						hardware = (hardware == null ? "" : hardware + ", ");
						hardware += getI18NKeyValue("dc.conf.syspref.print_scan");
						break;
					case 25://"com.apple.preferences.configurationprofiles"
						system = (system == null ? "" : system + ", ");
						system += getI18NKeyValue("dc.mdm.device_mgmt.profiles");
						break;
					case 26://"com.apple.preference.security"
						personal = (personal == null ? "" : personal + ", ");
						personal += getI18NKeyValue("dc.conf.syspref.security_privacy");
						break;
					case 27://"com.apple.preferences.sharing"
						network = (network == null ? "" : network + ", ");
						network += getI18NKeyValue("dc.conf.syspref.sharing");
						break;
					case 28://"com.apple.preference.sound"
						hardware = (hardware == null ? "" : hardware + ", ");
						hardware += getI18NKeyValue("dc.inv.common.Sound");
						break;
					case 29://"com.apple.preference.speech"
						system = (system == null ? "" : system + ", ");
						system += getI18NKeyValue("dc.conf.syspref.dict_speech");
						break;
					case 30://"com.apple.preference.spotlight"
						personal = (personal == null ? "" : personal + ", ");
						personal += getI18NKeyValue("dc.conf.syspref.spotlight");
						break;
					case 31://"com.apple.preference.startupdisk"
						system = (system == null ? "" : system + ", ");
						system += getI18NKeyValue("dc.conf.syspref.startup_disk");
						break;
					case 32://"com.apple.prefs.backup"
						system = (system == null ? "" : system + ", ");
						system += getI18NKeyValue("dc.conf.syspref.time_machine");
						break;
					case 33://"com.apple.preference.trackpad"
						hardware = (hardware == null ? "" : hardware + ", ");
						hardware += getI18NKeyValue("dc.conf.syspref.trackpad");
						break;
					case 34://"com.apple.Xsan"
						account = (account == null ? "" : account + ", ");
						account += getI18NKeyValue("dc.conf.syspref.xsan");
						break;
					case 35://"com.oracle.java.JavaControlPanel"
						app = (app == null ? "" : app + ", ");
						app += getI18NKeyValue("dc.conf.syspref.java");
						break;
					case 36://"com.adobe.flashplayerpreferences"
						app = (app == null ? "" : app + ", ");
						app += getI18NKeyValue("dc.conf.syspref.flash_player");
						break;
					case 37://"com.apple.preference.dock"
						personal = (personal == null ? "" : personal + ", ");
						personal += getI18NKeyValue("dc.conf.syspref.dock");
						break;
					}
			}
			//Print in report
			systemPreferenceRender(personal, network, account, hardware, system, app, childList);
			
		}
		
	}
    
    /**
     * Every font row is reported with the "add" operation. The same childList passed in is
     * returned.
     */
    private static List getMacFontPolicyDetails(Iterator configDetailsArrayItr, List childList) throws Exception
    {
		while (configDetailsArrayItr.hasNext()) {
			
			LinkedHashMap configHash = (LinkedHashMap) configDetailsArrayItr.next();
			putHashInList(childList,getI18NKeyValue("dc.conf.font"), (String)configHash.get("fontName"));
			putHashInList(childList,getI18NKeyValue("dc.conf.osx.oper"), getI18NKeyValue("dc.common.add"));
			
		}
		return childList;
	}
    
    /**
     * proxyType is unboxed straight to int, so it must be present. Values other than 1 and 2 add
     * no rows for that configuration.
     */
    private static List getMacGlobalHttpProxyPolicyDetails(Iterator configDetailsArrayItr, List childList) throws Exception {
    	while (configDetailsArrayItr.hasNext()) {
    		LinkedHashMap configHash = (LinkedHashMap) configDetailsArrayItr.next();
    		
    		int proxyType = (Integer)configHash.get("proxyType");
    		if(proxyType == 1){ //1-Manual, 2-Automatic
    			putHashInList(childList,"Details", getI18NKeyValue("dc.common.PROXY_SETTINGS"));
    			putHashInList(childList,"value", getI18NKeyValue("dc.common.MANUAL"));
    			putHashInList(childList,"Details",getI18NKeyValue("dc.mdm.device_mgmt.server"));
    			putHashInList(childList,"value", (String)configHash.get("proxyServer"));
    			putHashInList(childList,"Details",getI18NKeyValue("dc.mdm.device_mgmt.port"));
    			// The port may be absent, which shows as an empty value instead of throwing.
    			putHashInList(childList,"value", configHash.get("proxyServerPort") != null ? configHash.get("proxyServerPort").toString() : "");
    			putHashInList(childList,"Details", getI18NKeyValue("dc.mdm.device_mgmt.username"));
    			putHashInList(childList,"value", (String)configHash.get("proxyUserName"));
    		}else if (proxyType == 2){
    			putHashInList(childList,"Details", getI18NKeyValue("dc.common.PROXY_SETTINGS"));
    			putHashInList(childList,"value", getI18NKeyValue("dc.common.AUTOMATIC"));
    			putHashInList(childList,"Details", getI18NKeyValue("dc.mdm.device_mgmt.server_url"));
    			putHashInList(childList,"value", (String)configHash.get("proxyPacUrl"));
    		}
    	}
		return childList;
    }
    
    /**
     * Firewall rows are written as "Details" then "value" pairs. enableFirewall must be present,
     * because any value other than 1 is reported as disabled.
     */
    private static void getMacFirewallPolicyDetails(Iterator configDetailsArrayItr, List childList) throws Exception {
    	while (configDetailsArrayItr.hasNext()) {
    		
    		LinkedHashMap configHash = (LinkedHashMap) configDetailsArrayItr.next();
    		Integer enableFirewall = (Integer)configHash.get("enableFirewall");
    		Integer blockAllIncoming = (Integer)configHash.get("blockAllIncoming");
    		Integer allowSigned = (Integer)configHash.get("allowSigned");
    		Integer allowSignedApp = (Integer)configHash.get("allowSignedApp");
    		Integer enableStealthMode = (Integer)configHash.get("enableStealthMode");
    		Integer enableLogging = (Integer)configHash.get("enableLogging");
    		Integer loggingOption = (Integer)configHash.get("loggingOption");
    		
    		putHashInList(childList,"Details", getI18NKeyValue("dc.conf.firewallPolicy.firewall"));
    		if(enableFirewall == 1){
    			putHashInList(childList,"value", getI18NKeyValue("dc.inv.ENABLED_RULE"));
    			putHashInList(childList,"Details", getI18NKeyValue("dc.conf.firewallPolicy.block_all_incoming"));
    			// getPropertiesValue takes an int, so blockAllIncoming, allowSigned,
    			// allowSignedApp and enableStealthMode must be non-null where they are passed.
    			putHashInList(childList,"value", getPropertiesValue(blockAllIncoming));
    			// The signing, stealth, logging and per-app rows appear only when blockAllIncoming
    			// is not 0.
    			if(blockAllIncoming != 0){
        			putHashInList(childList,"Details", getI18NKeyValue("dc.conf.firewallPolicy.allowSigned"));
        			putHashInList(childList,"value", getPropertiesValue(allowSigned));
        			putHashInList(childList,"Details", getI18NKeyValue("dc.conf.firewallPolicy.allowSignedApp"));
        			putHashInList(childList,"value", getPropertiesValue(allowSignedApp));
        			putHashInList(childList,"Details", getI18NKeyValue("dc.conf.firewallPolicy.enableStealthMode"));
        			putHashInList(childList,"value", getPropertiesValue(enableStealthMode));
        			// Logging is optional. Only when it is present and equal to 1 is the logging
        			// option row added.
        			if(enableLogging != null){
        				putHashInList(childList,"Details", getI18NKeyValue("dc.conf.firewallPolicy.enableLogging"));
            			putHashInList(childList,"value", getPropertiesValue(enableLogging));
        				if(enableLogging == 1){
            				putHashInList(childList,"Details", getI18NKeyValue("dc.conf.firewallPolicy.LoggingOption"));
            				putHashInList(childList,"value", getLoggingOptionValue(loggingOption));	
        				}
        			}
        			
           			// restrictedApps must be present in this branch. Each entry needs appName,
           			// bundleId and a non-null allowIncomingConnection.
           			putHashInList(childList,"<linebreak>", "<linebreak>");
        			ArrayList apps = (ArrayList)configHash.get("restrictedApps");
        			Iterator appsItr = apps.iterator();
        			while(appsItr.hasNext()){
        				LinkedHashMap restrictedAppDetails = (LinkedHashMap)appsItr.next();
        				putHashInList(childList,getI18NKeyValue("dc.mdm.reports.app_name"), (String)restrictedAppDetails.get("appName"));
        				putHashInList(childList,getI18NKeyValue("dc.mdm.actionlog.appmgmt.bundle_identifier"), (String)restrictedAppDetails.get("bundleId"));
        				// The per-app incoming connection value reuses the block-all-incoming
        				// label and the same 0/1/other wording.
        				putHashInList(childList,getI18NKeyValue("dc.conf.firewallPolicy.block_all_incoming"), getPropertiesValue((Integer)restrictedAppDetails.get("allowIncomingConnection")));
        			}
    			}
    		}else{
    			putHashInList(childList,"value", getI18NKeyValue("dc.inv.DISABLED_RULE"));
    		}
    	}
	}
    
    /**
     * Maps 0 to blocked, 1 to allowed, and every other value to user defined. For example, 2 gives
     * user defined.
     */
    private static String getPropertiesValue(int value)throws Exception{
    	if(value == 0){
    		return getI18NKeyValue("dc.usbreport.blocked_status");
    	}else if (value == 1) {
    		return getI18NKeyValue("dc.common.ALLOWED");
    	}else{
    		return getI18NKeyValue("dc.conf.firewallPolicy.userDefined");
    	}
    }
    
   
}
