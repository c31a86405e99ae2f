package com.adventnet.sym.webclient.jreport;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;

/*
 * Builds the detail rows for Mac energy saver, passcode policy, web content filter
 * and Wi-Fi policy settings.
 */
public class ConfigReportUtil {

	/**
	 * Adds a heading row with an empty label for each energy setting, followed by one row for
	 * battery and one for the power adapter. Both setting maps and all their keys must be present
	 * for every element.
	 */
	@SuppressWarnings("null")
	private static void getMacEnergySaverDetails(Iterator configDetailsArrayItr, List childList) throws Exception
	{
		while (configDetailsArrayItr.hasNext()) {
			LinkedHashMap configHash = (LinkedHashMap) configDetailsArrayItr.next();
			LinkedHashMap portableBatterySettings = (LinkedHashMap) configHash.get("portableBatterySettings");
			LinkedHashMap portableAcpowerSettings = (LinkedHashMap) configHash.get("portableAcpowerSettings");
			
			putHashInList(childList, "", getI18NKeyValue("dc.conf.energy.put_comp_sleep"));
			// A sleep time of 0 shows the localized "never" text, and any other value shows as
			// minutes, so 15 becomes "15" followed by the minutes label. The entry must be an
			// Integer: a missing key fails on unboxing.
			putHashInList(childList, getI18NKeyValue("dc.conf.energy.battery"), ((int) portableBatterySettings.get("systemSleepTime") == 0 ? getI18NKeyValue("NEVER") : (portableBatterySettings.get("systemSleepTime").toString() + " " + getI18NKeyValue("dc.systools.taskwizardsum.minutes"))));
			putHashInList(childList, getI18NKeyValue("dc.conf.energy.pwr_adapt"), ((int) portableAcpowerSettings.get("systemSleepTime") == 0 ? getI18NKeyValue("NEVER") : (portableAcpowerSettings.get("systemSleepTime").toString() + " " + getI18NKeyValue("dc.systools.taskwizardsum.minutes"))));
			
			putHashInList(childList, "", getI18NKeyValue("dc.conf.energy.put_disp_sleep"));
			putHashInList(childList, getI18NKeyValue("dc.conf.energy.battery"), ((int) portableBatterySettings.get("displaySleepTime") == 0 ? getI18NKeyValue("NEVER") : (portableBatterySettings.get("displaySleepTime").toString() + " " + getI18NKeyValue("dc.systools.taskwizardsum.minutes"))));
			putHashInList(childList, getI18NKeyValue("dc.conf.energy.pwr_adapt"), ((int) portableAcpowerSettings.get("displaySleepTime") == 0 ? getI18NKeyValue("NEVER") : (portableAcpowerSettings.get("displaySleepTime").toString() + " " + getI18NKeyValue("dc.systools.taskwizardsum.minutes"))));
			
			putHashInList(childList, "", getI18NKeyValue("dc.conf.energy.put_disk_sleep"));
			// Only a value of exactly 5 shows Yes. Every other value, 0 included, shows No.
			putHashInList(childList, getI18NKeyValue("dc.conf.energy.battery"),  ((int) portableBatterySettings.get("diskSleepTime") == 5 ? getI18NKeyValue("dc.common.YES"): getI18NKeyValue("dc.common.NO")));
			putHashInList(childList, getI18NKeyValue("dc.conf.energy.pwr_adapt"),  ((int) portableAcpowerSettings.get("diskSleepTime") == 5 ? getI18NKeyValue("dc.common.YES"): getI18NKeyValue("dc.common.NO")));
			
			putHashInList(childList, "", getI18NKeyValue("dc.conf.energy.wake_network"));
			// Wake on network has no battery value, so that row always shows "--".
			putHashInList(childList, getI18NKeyValue("dc.conf.energy.battery"), "--");
			putHashInList(childList, getI18NKeyValue("dc.conf.energy.pwr_adapt"), getI18NKeyValue(((Boolean) portableAcpowerSettings.get("wakeOnLan")) ? "dc.common.YES" :"dc.common.NO"));
			
			putHashInList(childList, "", getI18NKeyValue("dc.conf.energy.start_aftr_pwrfail"));
			putHashInList(childList, getI18NKeyValue("dc.conf.energy.battery"), getI18NKeyValue(((Boolean) portableBatterySettings.get("restartAfterPowerLoss")) ? "dc.common.YES" :"dc.common.NO"));
			putHashInList(childList, getI18NKeyValue("dc.conf.energy.pwr_adapt"), getI18NKeyValue(((Boolean) portableAcpowerSettings.get("restartAfterPowerLoss")) ? "dc.common.YES" :"dc.common.NO"));
		}
	}
	
	/**
	 * Adds alternating "Details" and "value" rows for each passcode policy. A reader pairs each
	 * label with the value row that follows it.
	 */
	@SuppressWarnings("null")
	private static void getMacPasscodePolicyDetails(Iterator configDetailsArrayItr, List childList) throws Exception
	{
		String yesKey = "dc.common.YES";
		String noKey = "dc.common.NO";
		while (configDetailsArrayItr.hasNext()) {
			LinkedHashMap configHash = (LinkedHashMap) configDetailsArrayItr.next();
			
			putHashInList(childList, "Details", getI18NKeyValue("mdm.profile.passcode.contains"));

			// A comma is inserted only when the simple-value part is non-empty, so a lone
			// alphanumeric entry has no leading separator.
			String passcodeContains = getI18NKeyValue(configHash.get("allowSimpleValue") == null ? "" : (configHash.get("allowSimpleValue").toString().equalsIgnoreCase("true") ? "mdm.profile.passcode.simple" : ""));
			passcodeContains = passcodeContains + (passcodeContains.equalsIgnoreCase("") ? "" : ",") + getI18NKeyValue(configHash.get("requireAlphanumeric") == null ? "" : (configHash.get("requireAlphanumeric").toString().equalsIgnoreCase("true") ? "mdm.profile.passcode.alphanumeric" : ""));
			
			putHashInList(childList, "value", passcodeContains);
			
			putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.min_passcode_length"));
			// -1 marks an unset limit and shows as "none". The entry must be an Integer, because
			// the cast and the comparison unbox it.
			putHashInList(childList, "value", ((Integer) configHash.get("minPasscodeLength") == -1 ? getI18NKeyValue("mdm.common.none") : (configHash.get("minPasscodeLength").toString())));
			
			putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.min_no_complex_chars"));
			putHashInList(childList, "value", ((Integer) configHash.get("minComplexChars") == -1 ? getI18NKeyValue("mdm.common.none") : (configHash.get("minComplexChars").toString())));
			
			putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.deviceMgmt.autolock_device_idle_for"));
			putHashInList(childList, "value", ((Integer) configHash.get("autoLockIdleFor") == -1 ? getI18NKeyValue("mdm.common.none") : (configHash.get("autoLockIdleFor").toString() + " " + getI18NKeyValue("dc.systools.taskwizardsum.minutes"))));
			
			putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.max_no_failed_attempts"));
			putHashInList(childList, "value", ((Integer) configHash.get("maxFailedAttempts") == -1 ? getI18NKeyValue("mdm.common.none") : (configHash.get("maxFailedAttempts").toString())));
			
			putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.deviceMgmt.grace_period_device_lock"));
			putHashInList(childList, "value", ((Integer) configHash.get("maxGracePeriod") == -1 ? getI18NKeyValue("mdm.common.none") : (configHash.get("maxGracePeriod").toString() + " " + getI18NKeyValue("dc.systools.taskwizardsum.minutes"))));
			
			putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.mins_failed_login_reset"));
			putHashInList(childList, "value", ((Integer) configHash.get("minsFailedLoginReset") == -1 ? getI18NKeyValue("mdm.common.none") : (configHash.get("minsFailedLoginReset").toString() + " " + getI18NKeyValue("dc.systools.taskwizardsum.minutes"))));
			
			putHashInList(childList, "Details", getI18NKeyValue("mdm.profile.passcode.restrict_users_modifying"));
			// restrictPasscode is unboxed both here and in the check below, so the key must hold a
			// Boolean.
			Boolean restrictPasscode = (Boolean) configHash.get("restrictPasscode");
			putHashInList(childList, "value", getI18NKeyValue(restrictPasscode ? yesKey : noKey));
			
			putHashInList(childList, "Details", getI18NKeyValue("mdm.profile.passcode.change_at_next_auth"));
			Boolean changeAtNextAuth = (Boolean) configHash.get("changeAtNextAuth");
			putHashInList(childList, "value", getI18NKeyValue(changeAtNextAuth ? yesKey : noKey));
			
			if (!restrictPasscode) {
				// passcode age and history apply only when users may modify the passcode
				putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.max_passcode_age"));
				putHashInList(childList, "value", (configHash.get("maxPasscodeAge").toString() + " " + getI18NKeyValue("dc.mdm.common.days")));
				
				putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.no_passcode_to_be_maintain"));
				putHashInList(childList, "value", (configHash.get("noOfPasscodeMaintained").toString()));
			}
		}
	}
	
	/**
	 * Adds alternating "Details" and "value" rows for each web content filter. The Boolean and
	 * filterGrade keys are unboxed, so they must be present. Missing or empty strings show as
	 * "none".
	 */
	@SuppressWarnings("null")
	private static void getMacWebContentFilterPolicyDetails(Iterator configDetailsArrayItr, List childList) throws Exception
	{
		while (configDetailsArrayItr.hasNext()) {
			LinkedHashMap configHash = (LinkedHashMap) configDetailsArrayItr.next();
			
			putHashInList(childList, "Details", getI18NKeyValue("mdm.profiles.plugin.filterWebkit"));
			Boolean filterBrowser = (Boolean) configHash.get("filterBrowser");
			putHashInList(childList, "value", getYesOrNo(filterBrowser));

			putHashInList(childList, "Details", getI18NKeyValue("mdm.profiles.mac.filter.socket.title"));
			Boolean filterSocket = (Boolean) configHash.get("filterSocket");
			putHashInList(childList, "value", getYesOrNo(filterSocket));

			putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.enroll.dep.org_name"));
			putHashInList(childList, "value", getNoneOrString((String) configHash.get("organization")));

			putHashInList(childList, "Details", getI18NKeyValue("mdm.profiles.plugin.id"));
			putHashInList(childList, "value", getNoneOrString((String) configHash.get("pluginBundleId")));

			putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.deviceMgmt.apn_server"));
			putHashInList(childList, "value", getNoneOrString((String)  configHash.get("serverAddress")));

			putHashInList(childList, "Details", getI18NKeyValue("mdm.profiles.mac.filter.socketBundleID"));
			putHashInList(childList, "value", getNoneOrString((String)  configHash.get("filterDataBundleId")));

			putHashInList(childList, "Details", getI18NKeyValue("mdm.profiles.mac.filter.socketDesignedID"));
			putHashInList(childList, "value", getNoneOrString((String)  configHash.get("filterDataCodeReq")));

			// Unboxing needs an Integer under filterGrade. Grade 0 and any value other than 1 or 2
			// leave the "--" default.
			int filterGrade = (int) configHash.get("filterGrade");
			String filterGradeStr = "--";
			switch(filterGrade) {
				case 0:
					break;
				case 1:
					filterGradeStr = getI18NKeyValue("mdm.profiles.mac.filter.firewall");
					break;
				case 2:
					filterGradeStr = getI18NKeyValue("mdm.profiles.mac.filter.inspect");
					break;
			}

			putHashInList(childList, "Details", getI18NKeyValue("mdm.profiles.mac.filter.grade"));
			putHashInList(childList, "value", filterGradeStr);

			putHashInList(childList, "Details", getI18NKeyValue("mdm.profiles.mac.filter.packet.title"));
			putHashInList(childList, "value", getYesOrNo((Boolean) configHash.get("filterPacket")));

			putHashInList(childList, "Details", getI18NKeyValue("mdm.profiles.mac.filter.packetBundleID"));
			putHashInList(childList, "value", getNoneOrString((String) configHash.get("filterPacketBundleId")));

			putHashInList(childList, "Details", getI18NKeyValue("mdm.profiles.mac.filter.packetDesignedID"));
			putHashInList(childList, "value", getNoneOrString((String) configHash.get("filterPacketCodeReq")));
		}
	}

	private static String getYesOrNo(Boolean value) throws Exception
	{
		// A null value fails on unboxing, so callers must supply a Boolean for every flag they
		// pass.
		return getI18NKeyValue(value ? "dc.common.YES" : "dc.common.NO");
	}

	private static String getNoneOrInteger(Integer value) throws Exception
	{
		// Null and -1 both show "none". Other numbers are passed as text to getI18NKeyValue.
		return getI18NKeyValue(value == null || value==-1 ? "mdm.common.none" : value.toString());
	}

	private static String getNoneOrString(String value) throws Exception
	{
		// The string itself goes to getI18NKeyValue as the key. Only null or an empty string is
		// replaced by the "none" key.
		return getI18NKeyValue(value == null || value.isEmpty() ? "mdm.common.none" : value.toString());
	}

	private static String getArrayAsCommaSeparatedStrings(JSONArray array) throws Exception
	{
		String value = "";
		for (int i=0; i<array.length();i++)
		{
			// Every element, the last included, is followed by ", ". An empty array leaves the
			// string empty, so it shows "none".
			value=value+array.getString(i) + ", ";
		}
		return getNoneOrString(value);
	}
	/**
	 * Adds alternating "Details" and "value" rows for each Wi-Fi policy: SSID, join flags,
	 * security type, enterprise details and then proxy settings. securityType and proxyType must
	 * be present as Integers.
	 */
	@SuppressWarnings("null")
	private static void getMacWifiPolicyDetails(Iterator configDetailsArrayItr, List childList) throws Exception
	{
		while (configDetailsArrayItr.hasNext()) {
			LinkedHashMap configHash = (LinkedHashMap) configDetailsArrayItr.next();
			
			putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.devicemgmt.wifi_ssid"));
			putHashInList(childList, "value", (String) configHash.get("serviceSetIdentifier"));
			
			putHashInList(childList, "Details", getI18NKeyValue("mdm.deviceMgmt.auto_join_network"));
			putHashInList(childList, "value", getI18NKeyValue(((Boolean) configHash.get("autoJoin")) ? "dc.common.YES" :"dc.common.NO"));
			
			putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.hidden_network"));
			putHashInList(childList, "value", getI18NKeyValue(((Boolean) configHash.get("hiddenNetwork")) ? "dc.common.YES" :"dc.common.NO"));
			
			putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.security_type"));
			
			// Type 7 is tested before 3, but each branch matches one exact value, so the order has
			// no effect.
			int securityType = (int) configHash.get("securityType");
			if(securityType == 0)
			{
				putHashInList(childList, "value", getI18NKeyValue("desktopcentral.common.None"));
			}
			else if(securityType == 1)
			{
				putHashInList(childList, "value", getI18NKeyValue("dc.mdm.device_mgmt.wep"));
			}
			else if(securityType == 2)
			{
				putHashInList(childList, "value", getI18NKeyValue("dc.mdm.device_mgmt.wpa_wpa2"));
			}
			else if(securityType == 7)
			{
				putHashInList(childList, "value", getI18NKeyValue("mdm.device_mgmt.WPA3"));
			}
			else if(securityType == 3)
			{
				putHashInList(childList, "value", getI18NKeyValue("dc.mdm.device_mgmt.any_personal"));
			}
			else if(securityType == 4)
			{
				putHashInList(childList, "value", getI18NKeyValue("dc.mdm.device_mgmt.wep_enterprise"));
			}
			else if(securityType == 5)
			{
				putHashInList(childList, "value", getI18NKeyValue("dc.mdm.device_mgmt.wpa_wpa2_enterprise"));
			}
			else if(securityType == 6)
			{
				putHashInList(childList, "value", getI18NKeyValue("dc.mdm.device_mgmt.any_enterprise"));
			}
			
			String protocols ="";
			LinkedHashMap wifiEnterprise = (LinkedHashMap) configHash.get("wifiEnterprise");
			if (wifiEnterprise != null) {
				
				// Every one of the seven protocol flags must be present as a Boolean, because each
				// is unboxed even when the security type means the list is never shown. Names are
				// joined by a bare comma in this fixed order, so tls plus peap gives the TLS
				// label, a comma, then the PEAP label.
				protocols = ((Boolean)wifiEnterprise.get("tls")) ? getI18NKeyValue("dc.mdm.device_mgmt.tls") : "";
				protocols=protocols+(((Boolean)wifiEnterprise.get("leap"))  ?  ((protocols.isEmpty()  ? "" : ",") + getI18NKeyValue("dc.mdm.device_mgmt.leap")  ) : "");
				protocols=protocols+(((Boolean)wifiEnterprise.get("eapFast"))  ?  ((protocols.isEmpty()  ? "" : ",") + getI18NKeyValue("dc.mdm.device_mgmt.eap_fast")  ) : "");
				protocols=protocols+(((Boolean)wifiEnterprise.get("ttls"))  ?  ((protocols.isEmpty()  ? "" : ",") + getI18NKeyValue("dc.mdm.device_mgmt.ttls") ) : "");
				protocols=protocols+(((Boolean)wifiEnterprise.get("peap"))  ?  ((protocols.isEmpty()  ? "" : ",") + getI18NKeyValue("dc.mdm.device_mgmt.peap")  ) : "");
				protocols=protocols+(((Boolean)wifiEnterprise.get("eapSim"))  ?  ((protocols.isEmpty()  ? "" : ",") + getI18NKeyValue("dc.mdm.device_mgmt.eap_sim")  ) : "");
				protocols=protocols+(((Boolean)wifiEnterprise.get("eapAka"))  ?  ((protocols.isEmpty()  ? "" : ",") + getI18NKeyValue("mdm.profile.wifi.protocol.eap_aka")) : "");

				// Enterprise rows appear only for security types 4, 5 and 6, even though the
				// protocol list is built for any type that has a wifiEnterprise map.
				if(securityType ==4 || securityType ==5 || securityType ==6)
				{
					putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.protocols_supported"));
					putHashInList(childList, "value", protocols);

					putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.use_protected_access_credential"));
					// The entry is matched as text, so either a Boolean or the string "true" in
					// any case counts as Yes.
					putHashInList(childList, "value", getI18NKeyValue(wifiEnterprise.get("usePac") == null ? "" : (wifiEnterprise.get("usePac").toString().equalsIgnoreCase("true") ? "dc.common.YES" :"dc.common.NO")));

					putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.provision_protected_access_credential"));
					putHashInList(childList, "value", getI18NKeyValue(wifiEnterprise.get("provisionPac") == null ? "" : (wifiEnterprise.get("provisionPac").toString().equalsIgnoreCase("true") ? "dc.common.YES" :"dc.common.NO")));

					putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.provision_pac_anonymously"));
					putHashInList(childList, "value", getI18NKeyValue(wifiEnterprise.get("provisionPacAnonymous") == null ? "" : (wifiEnterprise.get("provisionPacAnonymous").toString().equalsIgnoreCase("true") ? "dc.common.YES" :"dc.common.NO")));

					putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.username"));
					// A missing or empty user name shows "--" rather than an empty cell.
					putHashInList(childList, "value", 	(wifiEnterprise.get("userName") == null ? "--" : (wifiEnterprise.get("userName").toString().equalsIgnoreCase("") ? "--" :wifiEnterprise.get("userName").toString() )));

					// innerIdentity is read only when TTLS is enabled, so it may be absent
					// otherwise. Values 0 to 3 map to PAP, CHAP, MSCHAP and MSCHAPv2.
					if((Boolean) wifiEnterprise.get("ttls"))
					{
						putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.authentication_protocol"));

						int innerIdentity = (int) wifiEnterprise.get("innerIdentity");
						String innerIdentityStr = getI18NKeyValue(innerIdentity == 0 ? "dc.mdm.device_mgmt.pap"
								: innerIdentity == 1 ? "dc.mdm.device_mgmt.chap"
								: innerIdentity == 2 ? "dc.mdm.device_mgmt.mschap"
								: innerIdentity == 3 ? "dc.mdm.device_mgmt.mschapv2" :
								"");
						putHashInList(childList, "value", innerIdentityStr);
					}
				

					putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.use_per_conn_password"));
					putHashInList(childList, "value",  getI18NKeyValue(wifiEnterprise.get("usePerConnectionPwd") == null ? "" : (wifiEnterprise.get("usePerConnectionPwd").toString().equalsIgnoreCase("true") ? "dc.common.YES" :"dc.common.NO")));

					putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.externally_visible_identification"));
					putHashInList(childList, "value",  (wifiEnterprise.get("outerIdentity") == null ? "--" : (wifiEnterprise.get("outerIdentity").toString().equalsIgnoreCase("") ? "--" :wifiEnterprise.get("outerIdentity").toString())));
				}
			}
			
			// Only types 0, 1 and 2 add proxy rows. Any other value adds none.
			int proxyType = (int) configHash.get("proxyType");
			if (proxyType == 1)
			{
				putHashInList(childList, "Details", getI18NKeyValue("dc.common.PROXY_SETTINGS"));
				putHashInList(childList, "value", getI18NKeyValue("dc.common.MANUAL"));

				putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.server"));
				putHashInList(childList, "value", (String) configHash.get("proxyServer"));

				putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.port"));
				// A missing port gives an empty cell instead of failing on toString.
				putHashInList(childList, "value", (configHash.get("proxyServerPort") != null ? (configHash.get("proxyServerPort").toString()) : ""));

				putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.username"));
				putHashInList(childList, "value", (String) configHash.get("proxyUserName"));
			}
			else if (proxyType == 2)
			{
				putHashInList(childList, "Details", getI18NKeyValue("dc.common.PROXY_SETTINGS"));
				putHashInList(childList, "value", getI18NKeyValue("dc.common.AUTOMATIC"));

				putHashInList(childList, "Details", getI18NKeyValue("dc.mdm.device_mgmt.server_url"));
				putHashInList(childList, "value",  (String) configHash.get("proxyPacUrl"));
			}
			else if (proxyType == 0)
			{
				putHashInList(childList, "Details", getI18NKeyValue("dc.common.PROXY_SETTINGS"));
				putHashInList(childList, "value", getI18NKeyValue("desktopcentral.common.None"));
			}
		}
	}
}
