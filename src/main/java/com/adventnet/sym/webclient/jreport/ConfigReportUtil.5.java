package com.adventnet.sym.webclient.jreport;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Each helper appends to the caller's childList and returns nothing. Any cast or lookup failure
 * propagates as the declared Exception, leaving the rows already added in the list.
 */
public class ConfigReportUtil
{

// Mac policy helpers: turn configuration maps into label and value rows for the report child list.
private static void getMacRestrictionPolicyDetails(final Iterator configDetailsArrayItr,final List childList) throws Exception
 {
  // Each element must be a LinkedHashMap, or the cast throws ClassCastException. An empty iterator
  // adds nothing. Each entry appends the whole block again, with no separator before it, so a
  // second entry's first row follows straight after the last classroom row.
  while(configDetailsArrayItr.hasNext())
  {
  LinkedHashMap configHash =(LinkedHashMap) configDetailsArrayItr.next();
  // Each setting adds two entries in a fixed order: a label entry keyed by the group name, then an
  // entry keyed "values". The value entry must stay right after its label, because nothing else
  // ties the two together.
  putHashInList(childList,getI18NKeyValue("dc.mdm.device_mgmt.device_functionality"),getI18NKeyValue("dc.mdm.device_mgmt.allow_use_camera"));
  // A missing key passes an empty key to getI18NKeyValue, so the row shows whatever that lookup
  // returns. Any present value other than "true" (in any case) shows as restrict, so "false", "1"
  // and "yes" all render as restrict.
  putHashInList(childList,"values", getI18NKeyValue(configHash.get("allowUseOfCamera") == null ? "" : (configHash.get("allowUseOfCamera").toString().equalsIgnoreCase("true")) ? "dc.conf.permgmt.allow" :  "dc.conf.permgmt.restrict"));
  putHashInList(childList,getI18NKeyValue("dc.mdm.device_mgmt.device_functionality"),getI18NKeyValue("mdm.deviceMgmt.restriction.allow_screen_capture"));
  putHashInList(childList,"values", getI18NKeyValue(configHash.get("allowScreenCapture") == null ? "" : (configHash.get("allowScreenCapture").toString().equalsIgnoreCase("true")) ? "dc.conf.permgmt.allow" :  "dc.conf.permgmt.restrict"));
  putHashInList(childList,getI18NKeyValue("dc.mdm.device_mgmt.device_functionality"),getI18NKeyValue("dc.mdm.device_mgmt.spotlight_internet_search"));
  putHashInList(childList,"values", getI18NKeyValue(configHash.get("allowSpotlightResult") == null ? "" : (configHash.get("allowSpotlightResult").toString().equalsIgnoreCase("true")) ? "dc.conf.permgmt.allow" :  "dc.conf.permgmt.restrict"));
  putHashInList(childList,getI18NKeyValue("dc.mdm.device_mgmt.device_functionality"),getI18NKeyValue("mdm.device_mgmt.allow_content_caching"));
  putHashInList(childList,"values", getI18NKeyValue(configHash.get("allowContentCaching") == null ? "" : (configHash.get("allowContentCaching").toString().equalsIgnoreCase("true")) ? "dc.conf.permgmt.allow" :  "dc.conf.permgmt.restrict"));
  putHashInList(childList,getI18NKeyValue("dc.mdm.device_mgmt.device_functionality"),getI18NKeyValue("dc.mdm.device_mgmt.allow_definition_lookup"));
  putHashInList(childList,"values", getI18NKeyValue(configHash.get("allowDictionaryLookup") == null ? "" : (configHash.get("allowDictionaryLookup").toString().equalsIgnoreCase("true")) ? "dc.conf.permgmt.allow" :  "dc.conf.permgmt.restrict"));
  putHashInList(childList,getI18NKeyValue("dc.mdm.device_mgmt.device_functionality"),getI18NKeyValue("mdm.device_mgmt.allow_music_service"));
  putHashInList(childList,"values", getI18NKeyValue(configHash.get("allowMusicService") == null ? "" : (configHash.get("allowMusicService").toString().equalsIgnoreCase("true")) ? "dc.conf.permgmt.allow" :  "dc.conf.permgmt.restrict"));
  putHashInList(childList,getI18NKeyValue("dc.mdm.device_mgmt.device_functionality"),getI18NKeyValue("mdm.device_mgmt.allow_auto_unlock"));
  putHashInList(childList,"values", getI18NKeyValue(configHash.get("allowAutoUnlock") == null ? "" : (configHash.get("allowAutoUnlock").toString().equalsIgnoreCase("true")) ? "dc.conf.permgmt.allow" :  "dc.conf.permgmt.restrict"));
  putHashInList(childList,getI18NKeyValue("dc.mdm.device_mgmt.device_functionality"),getI18NKeyValue("dc.mdm.device_mgmt.allow_activity_continuation"));
  putHashInList(childList,"values", getI18NKeyValue(configHash.get("allowActivityContinuation") == null ? "" : (configHash.get("allowActivityContinuation").toString().equalsIgnoreCase("true")) ? "dc.conf.permgmt.allow" :  "dc.conf.permgmt.restrict"));
  putHashInList(childList,getI18NKeyValue("dc.mdm.device_mgmt.device_functionality"),getI18NKeyValue("dc.mdm.device_mgmt.allow_universal_control"));
  putHashInList(childList,"values", getI18NKeyValue(configHash.get("allowUniversalControl") == null ? "" : (configHash.get("allowUniversalControl").toString().equalsIgnoreCase("true")) ? "dc.conf.permgmt.allow" :  "dc.conf.permgmt.restrict"));
  // This separator goes between groups, not between entries. It uses the same two-entry shape as
  // the rows, so consumers of childList see it as one more pair.
  putHashInList(childList,"<linebreak>","<linebreak>");
  putHashInList(childList,getI18NKeyValue("dc.common.SECURITY"),getI18NKeyValue("mdm.profile.restriction.allow_touch_id"));
  putHashInList(childList,"values", getI18NKeyValue(configHash.get("allowTouchId") == null ? "" : (configHash.get("allowTouchId").toString().equalsIgnoreCase("true")) ? "dc.conf.permgmt.allow" :  "dc.conf.permgmt.restrict"));
  putHashInList(childList,getI18NKeyValue("dc.common.SECURITY"),getI18NKeyValue("mdm.device_mgmt.allow_itunes_file_sharing"));
  putHashInList(childList,"values", getI18NKeyValue(configHash.get("allowItunesFileSharing") == null ? "" : (configHash.get("allowItunesFileSharing").toString().equalsIgnoreCase("true")) ? "dc.conf.permgmt.allow" :  "dc.conf.permgmt.restrict"));
  putHashInList(childList,getI18NKeyValue("dc.common.SECURITY"),getI18NKeyValue("mdm.device_mgmt.allowAutofill"));
  putHashInList(childList,"values", getI18NKeyValue(configHash.get("safariAllowAutofill") == null ? "" : (configHash.get("safariAllowAutofill").toString().equalsIgnoreCase("true")) ? "dc.conf.permgmt.allow" :  "dc.conf.permgmt.restrict"));
  putHashInList(childList,getI18NKeyValue("dc.common.SECURITY"),getI18NKeyValue("mdm.devicemgmt.profile.passwordSharingRestriction"));
  putHashInList(childList,"values", getI18NKeyValue(configHash.get("allowPasswordSharing") == null ? "" : (configHash.get("allowPasswordSharing").toString().equalsIgnoreCase("true")) ? "dc.conf.permgmt.allow" :  "dc.conf.permgmt.restrict"));
  putHashInList(childList,getI18NKeyValue("dc.common.SECURITY"),getI18NKeyValue("mdm.devicemgmt.profile.passwordProximityRequests"));
  putHashInList(childList,"values", getI18NKeyValue(configHash.get("allowPasswordProximity") == null ? "" : (configHash.get("allowPasswordProximity").toString().equalsIgnoreCase("true")) ? "dc.conf.permgmt.allow" :  "dc.conf.permgmt.restrict"));
  putHashInList(childList,getI18NKeyValue("dc.common.SECURITY"),getI18NKeyValue("dc.mdm.device_mgmt.allow_profile_installation"));
  putHashInList(childList,"values", getI18NKeyValue(configHash.get("allowProfileInstallation") == null ? "" : (configHash.get("allowProfileInstallation").toString().equalsIgnoreCase("true")) ? "dc.conf.permgmt.allow" :  "dc.conf.permgmt.restrict"));
  putHashInList(childList,getI18NKeyValue("dc.common.SECURITY"),getI18NKeyValue("dc.mdm.device_mgmt.allow_usb_restriction_mode"));
  putHashInList(childList,"values", getI18NKeyValue(configHash.get("allowUsbRestrictionMode") == null ? "" : (configHash.get("allowUsbRestrictionMode").toString().equalsIgnoreCase("true")) ? "dc.conf.permgmt.allow" :  "dc.conf.permgmt.restrict"));
  putHashInList(childList,"<linebreak>","<linebreak>");
  putHashInList(childList,getI18NKeyValue("dc.mdm.device_mgmt.icloud"),getI18NKeyValue("dc.mdm.device_mgmt.allow_managed_app_cloud_sync"));
  putHashInList(childList,"values", getI18NKeyValue(configHash.get("allowCloudDocumentSync") == null ? "" : (configHash.get("allowCloudDocumentSync").toString().equalsIgnoreCase("true")) ? "dc.conf.permgmt.allow" :  "dc.conf.permgmt.restrict"));
  putHashInList(childList,getI18NKeyValue("dc.mdm.device_mgmt.icloud"),getI18NKeyValue("dc.mdm.device_mgmt.allow_cloud_keychain_sync"));
  putHashInList(childList,"values", getI18NKeyValue(configHash.get("allowCloudKeychainSync") == null ? "" : (configHash.get("allowCloudKeychainSync").toString().equalsIgnoreCase("true")) ? "dc.conf.permgmt.allow" :  "dc.conf.permgmt.restrict"));
  putHashInList(childList,getI18NKeyValue("dc.mdm.device_mgmt.icloud"),getI18NKeyValue("mdm.device_mgmt.allow_cloud_desktop_document"));
  putHashInList(childList,"values", getI18NKeyValue(configHash.get("allowCloudDesktopDocument") == null ? "" : (configHash.get("allowCloudDesktopDocument").toString().equalsIgnoreCase("true")) ? "dc.conf.permgmt.allow" :  "dc.conf.permgmt.restrict"));
  putHashInList(childList,getI18NKeyValue("dc.mdm.device_mgmt.icloud"),getI18NKeyValue("mdm.device_mgmt.allow_cloud_bookmarks"));
  putHashInList(childList,"values", getI18NKeyValue(configHash.get("allowCloudBookmarks") == null ? "" : (configHash.get("allowCloudBookmarks").toString().equalsIgnoreCase("true")) ? "dc.conf.permgmt.allow" :  "dc.conf.permgmt.restrict"));
  putHashInList(childList,getI18NKeyValue("dc.mdm.device_mgmt.icloud"),getI18NKeyValue("mdm.device_mgmt.allow_cloud_mail"));
  putHashInList(childList,"values", getI18NKeyValue(configHash.get("allowCloudMail") == null ? "" : (configHash.get("allowCloudMail").toString().equalsIgnoreCase("true")) ? "dc.conf.permgmt.allow" :  "dc.conf.permgmt.restrict"));
  putHashInList(childList,getI18NKeyValue("dc.mdm.device_mgmt.icloud"),getI18NKeyValue("mdm.device_mgmt.allow_cloud_notes"));
  putHashInList(childList,"values", getI18NKeyValue(configHash.get("allowCloudNotes") == null ? "" : (configHash.get("allowCloudNotes").toString().equalsIgnoreCase("true")) ? "dc.conf.permgmt.allow" :  "dc.conf.permgmt.restrict"));
  putHashInList(childList,getI18NKeyValue("dc.mdm.device_mgmt.icloud"),getI18NKeyValue("mdm.device_mgmt.allow_cloud_calender"));
  putHashInList(childList,"values", getI18NKeyValue(configHash.get("allowCloudCalender") == null ? "" : (configHash.get("allowCloudCalender").toString().equalsIgnoreCase("true")) ? "dc.conf.permgmt.allow" :  "dc.conf.permgmt.restrict"));
  putHashInList(childList,getI18NKeyValue("dc.mdm.device_mgmt.icloud"),getI18NKeyValue("mdm.device_mgmt.allow_cloud_reminders"));
  putHashInList(childList,"values", getI18NKeyValue(configHash.get("allowCloudReminders") == null ? "" : (configHash.get("allowCloudReminders").toString().equalsIgnoreCase("true")) ? "dc.conf.permgmt.allow" :  "dc.conf.permgmt.restrict"));
  putHashInList(childList,getI18NKeyValue("dc.mdm.device_mgmt.icloud"),getI18NKeyValue("mdm.device_mgmt.allow_cloud_addressbook"));
  putHashInList(childList,"values", getI18NKeyValue(configHash.get("allowCloudAddressbook") == null ? "" : (configHash.get("allowCloudAddressbook").toString().equalsIgnoreCase("true")) ? "dc.conf.permgmt.allow" :  "dc.conf.permgmt.restrict"));
  putHashInList(childList,getI18NKeyValue("dc.mdm.device_mgmt.icloud"),getI18NKeyValue("mdm.device_mgmt.allow_cloud_photo_lib"));
  putHashInList(childList,"values", getI18NKeyValue(configHash.get("allowCloudPhotoLib") == null ? "" : (configHash.get("allowCloudPhotoLib").toString().equalsIgnoreCase("true")) ? "dc.conf.permgmt.allow" :  "dc.conf.permgmt.restrict"));
  //Class room Restrictions
  putHashInList(childList,"<linebreak>","<linebreak>");
  putHashInList(childList,getI18NKeyValue("mdm.deviceMgmt.restriction.classroomApp"),getI18NKeyValue("mdm.deviceMgmt.restriction.forceClassRoomAutoJoin"));
  // Classroom settings named force or request still map true to allow and anything else to
  // restrict, like the other toggles.
  putHashInList(childList,"values", getI18NKeyValue(configHash.get("forceClassroomAutoJoin") == null ? "" : (configHash.get("forceClassroomAutoJoin").toString().equalsIgnoreCase("true")) ? "dc.conf.permgmt.allow" :  "dc.conf.permgmt.restrict"));
  putHashInList(childList,getI18NKeyValue("mdm.deviceMgmt.restriction.classroomApp"),getI18NKeyValue("mdm.deviceMgmt.restriction.forceUnPromptAppLock"));
  putHashInList(childList,"values", getI18NKeyValue(configHash.get("forceClassroomAppdevicelock") == null ? "" : (configHash.get("forceClassroomAppdevicelock").toString().equalsIgnoreCase("true")) ? "dc.conf.permgmt.allow" :  "dc.conf.permgmt.restrict"));
  putHashInList(childList,getI18NKeyValue("mdm.deviceMgmt.restriction.classroomApp"),getI18NKeyValue("mdm.deviceMgmt.restriction.allowRemoteObservation"));
  putHashInList(childList,"values", getI18NKeyValue(configHash.get("allowClassroomRemoteview") == null ? "" : (configHash.get("allowClassroomRemoteview").toString().equalsIgnoreCase("true")) ? "dc.conf.permgmt.allow" :  "dc.conf.permgmt.restrict"));
  putHashInList(childList,getI18NKeyValue("mdm.deviceMgmt.restriction.classroomApp"),getI18NKeyValue("mdm.deviceMgmt.restriction.forceUnPromptRecording"));
  putHashInList(childList,"values", getI18NKeyValue(configHash.get("forceClassroomRemoteview") == null ? "" : (configHash.get("forceClassroomRemoteview").toString().equalsIgnoreCase("true")) ? "dc.conf.permgmt.allow" :  "dc.conf.permgmt.restrict"));
  putHashInList(childList,getI18NKeyValue("mdm.deviceMgmt.restriction.classroomApp"),getI18NKeyValue("mdm.deviceMgmt.restriction.leaveClassroom"));
  putHashInList(childList,"values", getI18NKeyValue(configHash.get("requestToLeaveClassroom") == null ? "" : (configHash.get("requestToLeaveClassroom").toString().equalsIgnoreCase("true")) ? "dc.conf.permgmt.allow" :  "dc.conf.permgmt.restrict"));
    }
 }
 
private static void getMacFirmwarePasswordDetails(final Iterator configDetailsArrayItr,final List childList) throws Exception
{
	while(configDetailsArrayItr.hasNext())
	  {
	  LinkedHashMap configHash =(LinkedHashMap) configDetailsArrayItr.next();
	  // Each entry adds exactly one row with an empty value, whatever its map holds. So the number
	  // of rows equals the number of entries.
	  putHashInList(childList,getI18NKeyValue("mdm.profile.firmware_password_configured"),"");
	  }
}

private static void getMacAirprintPolicyDetails(final Iterator configDetailsArrayItr,final List childList) throws Exception
{
	while(configDetailsArrayItr.hasNext())
	  {
	  LinkedHashMap configHash =(LinkedHashMap) configDetailsArrayItr.next();
	  // Both values are cast to String. A null stays null and is passed on as the row value, while
	  // a non-String value throws ClassCastException.
	  putHashInList(childList,getI18NKeyValue("Hostname/IP address"),(String)configHash.get("hostAddress"));
	  putHashInList(childList,getI18NKeyValue("mdm.airprint.resourcePath"),(String)configHash.get("resourcePath"));
	  }
}

private static void getMacGatekeeperPolicyDetails(final Iterator configDetailsArrayItr,final List childList) throws Exception
{
	while(configDetailsArrayItr.hasNext())
	  {
	  LinkedHashMap configHash =(LinkedHashMap) configDetailsArrayItr.next();
	  // Unboxing needs an Integer here. A missing gatekeeperSetting throws NullPointerException,
	  // and a value of another type throws ClassCastException. Values other than 1, 2 or 3 add no
	  // rows for that entry.
	  int gatekeeperSetting=(Integer)configHash.get("gatekeeperSetting");
	  // This is unboxed only in the setting 1 and 2 branches, so a null value throws there.
	  // Setting 3 never reads it and adds no ctrl-click row.
	  Boolean allowOverrideGatekeeper=(Boolean)configHash.get("allowOverrideGatekeeper");
	  if(gatekeeperSetting==1)
	  {
		  putHashInList(childList,getI18NKeyValue("dc.conf.gkconf.allw_app"),getI18NKeyValue("dc.conf.gkconf.app_store"));
		  // The ctrl-click row is added in both the 1 and 2 branches. Only the allowed-apps value
		  // differs between them.
		  if(allowOverrideGatekeeper)
			  putHashInList(childList,getI18NKeyValue("dc.conf.gkconf.allw_ctrl_click"),getI18NKeyValue("dc.common.YES"));
		  else
			  putHashInList(childList,getI18NKeyValue("dc.conf.gkconf.allw_ctrl_click"),getI18NKeyValue("dc.common.NO"));
	  }
	  else if(gatekeeperSetting==2)
	  {
		  putHashInList(childList,getI18NKeyValue("dc.conf.gkconf.allw_app"),getI18NKeyValue("dc.conf.gkconf.store_and_dev"));
		  if(allowOverrideGatekeeper)
			  putHashInList(childList,getI18NKeyValue("dc.conf.gkconf.allw_ctrl_click"),getI18NKeyValue("dc.common.YES"));
		  else
			  putHashInList(childList,getI18NKeyValue("dc.conf.gkconf.allw_ctrl_click"),getI18NKeyValue("dc.common.NO"));
		  
	  }
	  else if(gatekeeperSetting ==3)
		  
		  putHashInList(childList,getI18NKeyValue("dc.conf.gkconf.allw_app"),getI18NKeyValue("dc.conf.gkconf.anywhere"));
	  
	  }
	
}

private static void getMacLoginWindowItemDetails(final Iterator configDetailsArrayItr,final List childList) throws Exception
{
	// This holds the last item seen across all entries. It is only read inside the inner loop.
	LinkedHashMap loginItem=null;
	while(configDetailsArrayItr.hasNext())
	  {
	  LinkedHashMap configHash =(LinkedHashMap) configDetailsArrayItr.next();
	  // The loginWindowItems list must be present, or iterator() throws NullPointerException. An
	  // empty list adds no rows for that entry.
	  ArrayList loginItemsList = (ArrayList)configHash.get("loginWindowItems");
	  Iterator loginItemListItr = loginItemsList.iterator();
	 
	   while(loginItemListItr.hasNext())
	   {  
		   loginItem = (LinkedHashMap) loginItemListItr.next();
		   // Each login item needs a non-null path, or toString() throws. Every item adds two
		   // rows, the path and then the operation, which is always add.
		   putHashInList(childList,getI18NKeyValue("dc.conf.logitm.item_path"),loginItem.get("path").toString());
		   putHashInList(childList,getI18NKeyValue("dc.conf.osx.oper"),getI18NKeyValue("dc.common.add"));
		  
	   }
		  
	  }
}


}
