/*
 * Maps enrollment mail template alert IDs from MDMAlertConstants to MandatoryVariable rules and
 * offers two static lookups over that table. The table is filled once in the static initializer
 * and only read afterwards, so no entry can be added at run time. validate passes a template's
 * file content to the matching rule, and getMandatoryVariableList returns that rule's variable
 * list. Both lookups treat an ID with no entry as out of scope: validate does nothing and the list
 * lookup returns null.
 */
package com.me.mdm.server.alerts;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class AlertMandatoryVariableValidator 
{

	/**
	 * Keyed by Long alert ID and matched by value through Long.equals, so a Long with the same
	 * number from any source finds its entry; no null key is ever stored, so a null ID finds
	 * nothing.
	 */
	private static final HashMap<Long, MandatoryVariable> alertIdVsMandatoryVariablesMap= new HashMap<>();
	static {

		// Each entry pairs an ID with two lists of dollar-delimited placeholder names; here the
		// second list carries "$complete_url$", which the first does not.
		alertIdVsMandatoryVariablesMap.put(MDMAlertConstants.ANDROID_ENROLLMENT_MAIL_TEMPLATE_FOR_NO_AUTH,new MandatoryVariable(Arrays.asList("$link_to_enroll$", "$qrimage$", "$organisation_name$", "$organisation_logo_src$"),
				Arrays.asList("$link_to_enroll$","$complete_url$", "$qrimage$")));
		
		alertIdVsMandatoryVariablesMap.put(MDMAlertConstants.ANDROID_ENROLLMENT_MAIL_TEMPLATE_FOR_PASSCODE, new MandatoryVariable(Arrays.asList("$link_to_enroll$", "$qrimage$", "$passcode$", "$organisation_logo_src$", "$organisation_name$"),
				Arrays.asList("$link_to_enroll$","$passcode$","$qrcode$","$complete_url$")));
		
		alertIdVsMandatoryVariablesMap.put(MDMAlertConstants.ANDROID_ENROLLMENT_MAIL_TEMPLATE_FOR_AD, new MandatoryVariable(Arrays.asList("$link_to_enroll$", "$qrimage$", "$organisation_logo_src$", "$organisation_name$"),
				Arrays.asList("$link_to_enroll$","$qrcode$","$complete_url$")));
		
		alertIdVsMandatoryVariablesMap.put(MDMAlertConstants.ANDROID_ENROLLMENT_MAIL_TEMPLATE_FOR_BOTH, new MandatoryVariable(Arrays.asList("$link_to_enroll$", "$qrimage$", "$passcode$", "$organisation_logo_src$", "$organisation_name$"),
				Arrays.asList("$link_to_enroll$","$passcode$","$qrcode$","$complete_url$")));
		
		// Each iOS entry holds the same placeholders as the Android entry for the same
		// authentication mode, only in a different order.
		alertIdVsMandatoryVariablesMap.put(MDMAlertConstants.IOS_ENROLLMENT_MAIL_TEMPLATE_FOR_NO_AUTH, new MandatoryVariable(Arrays.asList("$qrimage$","$link_to_enroll$", "$organisation_logo_src$", "$organisation_name$"),
				Arrays.asList("$link_to_enroll$","$qrimage$","$complete_url$")));
		
		alertIdVsMandatoryVariablesMap.put(MDMAlertConstants.IOS_ENROLLMENT_MAIL_TEMPLATE_FOR_PASSCODE, new MandatoryVariable(Arrays.asList("$qrimage$","$link_to_enroll$", "$passcode$", "$organisation_logo_src$", "$organisation_name$"),
				Arrays.asList("$link_to_enroll$","$passcode$","$qrcode$","$complete_url$")));
		
		alertIdVsMandatoryVariablesMap.put(MDMAlertConstants.IOS_ENROLLMENT_MAIL_TEMPLATE_FOR_AD, new MandatoryVariable(Arrays.asList("$qrimage$","$link_to_enroll$", "$organisation_logo_src$", "$organisation_name$"),
				Arrays.asList("$link_to_enroll$","$qrcode$","$complete_url$")));
		
		alertIdVsMandatoryVariablesMap.put(MDMAlertConstants.IOS_ENROLLMENT_MAIL_TEMPLATE_FOR_BOTH, new MandatoryVariable(Arrays.asList("$qrimage$","$link_to_enroll$", "$passcode$", "$organisation_logo_src$", "$organisation_name$"),
				Arrays.asList("$link_to_enroll$","$passcode$","$qrcode$","$complete_url$")));
		
		// Windows entries use "$discover_url$" and drop the QR image and organisation-name
		// placeholders from the first list; the no-auth one also names "$passcode$".
		alertIdVsMandatoryVariablesMap.put(MDMAlertConstants.WINDOWS_ENROLLMENT_MAIL_TEMPLATE_FOR_NOAUTH, new MandatoryVariable(Arrays.asList("$link_to_enroll$", "$passcode$", "$discover_url$", "$organisation_logo_src$"),
				Arrays.asList("$link_to_enroll$","$passcode$","$qrimage$","$complete_url$")));
		
		alertIdVsMandatoryVariablesMap.put(MDMAlertConstants.WINDOWS_ENROLLMENT_MAIL_TEMPLATE_FOR_PASSCODE, new MandatoryVariable(Arrays.asList("$link_to_enroll$", "$passcode$", "$discover_url$", "$organisation_logo_src$", "$user_emailid$"),
				Arrays.asList("$link_to_enroll$","$passcode$","$qrcode$","$complete_url$")));
		
		// The Windows AD and both-modes entries share an identical first list and differ only by
		// "$passcode$" in the second.
		alertIdVsMandatoryVariablesMap.put(MDMAlertConstants.WINDOWS_ENROLLMENT_MAIL_TEMPLATE_FOR_AD, new MandatoryVariable(Arrays.asList("$link_to_enroll$", "$user_emailid$", "$discover_url$", "$domain_name$"),
				Arrays.asList("$link_to_enroll$","$qrcode$","$complete_url$")));
		
		alertIdVsMandatoryVariablesMap.put(MDMAlertConstants.WINDOWS_ENROLLMENT_MAIL_TEMPLATE_FOR_BOTH, new MandatoryVariable(Arrays.asList("$link_to_enroll$", "$user_emailid$", "$discover_url$", "$domain_name$"),
				Arrays.asList("$link_to_enroll$","$passcode$","$qrcode$","$complete_url$")));
		
		// Platform-neutral entries are the only ones whose second list includes
		// "$organisation_name$"; the AD and both-modes ones add "$domain_name$" to both lists.
		alertIdVsMandatoryVariablesMap.put(MDMAlertConstants.PLATFORM_NEUTRAL_ENROLLMENT_MAIL_TEMPLATE_FOR_NO_AUTH, new MandatoryVariable(Arrays.asList("$link_to_enroll$", "$passcode$", "$organisation_logo_src$", "$organisation_name$", "$qrimage$"),
				Arrays.asList("$link_to_enroll$","$passcode$","$organisation_name$","$qrimage$")));
		
		alertIdVsMandatoryVariablesMap.put(MDMAlertConstants.PLATFORM_NEUTRAL_ENROLLMENT_MAIL_TEMPLATE_FOR_PASSCODE, new MandatoryVariable(Arrays.asList("$link_to_enroll$", "$passcode$", "$organisation_logo_src$", "$organisation_name$", "$qrimage$"),
				Arrays.asList("$link_to_enroll$","$passcode$","$organisation_name$","$qrcode$")));
		
		alertIdVsMandatoryVariablesMap.put(MDMAlertConstants.PLATFORM_NEUTRAL_ENROLLMENT_MAIL_TEMPLATE_FOR_AD, new MandatoryVariable(Arrays.asList("$link_to_enroll$", "$organisation_logo_src$", "$organisation_name$", "$qrimage$", "$domain_name$"),
				Arrays.asList("$link_to_enroll$","$organisation_name$","$qrcode$","$domain_name$")));
		
		alertIdVsMandatoryVariablesMap.put(MDMAlertConstants.PLATFORM_NEUTRAL_ENROLLMENT_MAIL_TEMPLATE_FOR_BOTH, new MandatoryVariable(Arrays.asList("$link_to_enroll$", "$passcode$", "$organisation_logo_src$", "$organisation_name$", "$qrimage$","$domain_name$"),
				Arrays.asList("$link_to_enroll$","$passcode$","$organisation_name$","$qrcode$","$domain_name$")));
		
		// Only this entry is built from a single list, so it uses the one-argument
		// MandatoryVariable constructor.
		alertIdVsMandatoryVariablesMap.put(MDMAlertConstants.ANDROID_ADP_ENROLLMENT_MAIL_TEMPLATE, new MandatoryVariable(Arrays.asList("$qrimage$", "$passcode$", "$organisation_logo_src$", "$organisation_name$")));
	}

	/**
	 * Looks the ID up and hands fileContent to that entry's own validate; an ID without an entry,
	 * null included, returns with no check. Whatever the entry's validate throws reaches the
	 * caller, since nothing here catches it.
	 */
	public static void validate(Long alertID,String fileContent) throws Exception {
		if(alertIdVsMandatoryVariablesMap.containsKey(alertID)) {
			alertIdVsMandatoryVariablesMap.get(alertID).validate(fileContent);
		}
	}

	/**
	 * Returns the list exposed by the entry for alertID, or null rather than an empty list when
	 * the ID has no entry, so callers must check for null before iterating.
	 */
	public static List<String> getMandatoryVariableList(Long alertID)
	{
		if(alertIdVsMandatoryVariablesMap.containsKey(alertID)) {
			return alertIdVsMandatoryVariablesMap.get(alertID).getMandatoryVariableList();
		}
		return null;
	}
}
