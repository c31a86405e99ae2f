/*
 * Turns a stored Android passcode policy row into Android Management API password requirements and
 * keyguard restrictions on a Policy, and can reset them again. addPolicy reads the first
 * AndroidPasscodePolicy row, builds one or two PasswordRequirements and adds the disallowed unlock
 * methods to the payload's keyguard list. getDefaultPolicy and removePolicy instead append a
 * requirement with unspecified quality. getUpdateMask names the two Policy fields this handler
 * writes. updatePolicy copies those two fields from one payload onto every policy in a map.
 */
package com.me.mdm.googlemgmt.transform.android;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.api.services.androidmanagement.v1.model.PasswordRequirements;
import com.google.api.services.androidmanagement.v1.model.Policy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DO2PasscodePolicyHandler implements DO2PolicyHandler {
	
	private Logger logger = Logger.getLogger("MDMConfigLogger");

	/**
	 * Only the first row is read. With no row, passwordPolicies becomes an empty list and the
	 * keyguard list is written back unchanged. Any exception is logged and the payload is returned
	 * without the new passwordPolicies, including the one thrown when a missing column value is
	 * cast to a primitive.
	 */
	@Override
	public Policy addPolicy(Policy gPayload, DataObject dataObject, Properties props) {
		List<PasswordRequirements> passwordPolcies = new ArrayList<PasswordRequirements>();
		try {
			Iterator<Row> passwordPolicyHolder = dataObject.getRows("AndroidPasscodePolicy");
			// Features are appended to the list the payload already holds, not to a fresh one.
			List<String> keyGuardDisabledFeature = gPayload.getKeyguardDisabledFeatures();
			if (passwordPolicyHolder.hasNext()) {
				PasswordRequirements passcodePolicy = new PasswordRequirements();
				PasswordRequirements passcodePolicyForWorkProfile = null;
				Row passcodeRow = passwordPolicyHolder.next();
				int maxPasscodeAge = (int)passcodeRow.get("MAX_PASSCODE_AGE"); // in days
				int maxPasscodeHistory = (int)passcodeRow.get("NO_OF_PASSCODE_MAINTAINED"); // in count
				int strongAuthTimeoutInMs = (int)passcodeRow.get("STRONG_AUTH_TIMEOUT");
				int passcodeComplexity = (int)passcodeRow.get("PASSCODE_COMPLEXITY");
				int passcodeScope = (int)passcodeRow.get("SCOPE_FOR_PASSCODE");
				int passcodeType = (int)passcodeRow.get("PASSCODE_TYPE");
				int passcodeMinLength = (int)passcodeRow.get("MIN_PASSCODE_LENGTH");
				int passcodeMinLetters = (int)passcodeRow.get("MIN_LETTER_LENGTH");
				int passcodeMinLowerCase = (int)passcodeRow.get("MIN_LOWER_CASE_LENGTH");
				int passcodeMinNonLetters = (int)passcodeRow.get("MIN_NON_LETTER_LENGTH");
				int passcodeMinNumeric = (int)passcodeRow.get("MIN_NUMERIC_LENGTH");
				int passcodeMinSymbol = (int)passcodeRow.get("MIN_SYMBOL_LENGTH");
				int passcodeMinUpperCase = (int)passcodeRow.get("MIN_UPPER_CASE_LENGTH");
				int passcodeMaxAttempt = (int) passcodeRow.get("MAX_FAILED_ATTEMPTS");
				int allowTrustAgents = (int)passcodeRow.get("ALLOW_TRUST_AGENTS");
				boolean allowFaceUnlock = (boolean)passcodeRow.get("ALLOW_FACE_UNLOCK");
				boolean allowIRIS = (boolean)passcodeRow.get("ALLOW_IRIS_SCAN");
				int allowFingerPrint = (int)passcodeRow.get("ALLOW_FINGERPRINT");
			
				// Days are turned into seconds in long arithmetic and written as a duration
				// string, so 30 days gives 30 * 86400 = 2592000, sent as "2592000s". Zero or less
				// leaves expiry unset.
				if (maxPasscodeAge > 0) {
					Long timeout = ((long) maxPasscodeAge) * 60 * 60 * 24;
					passcodePolicy.setPasswordExpirationTimeout(String.valueOf(timeout).concat("s"));
				}
	
				if(maxPasscodeHistory > 0) {
					passcodePolicy.setPasswordHistoryLength(maxPasscodeHistory);
				}
				
				// Any positive timeout maps to requiring the password every day, whatever its
				// size. Zero or less falls back to the device default timeout.
				if (strongAuthTimeoutInMs > 0) {
					passcodePolicy.setRequirePasswordUnlock("REQUIRE_EVERY_DAY");
				} else {
					passcodePolicy.setRequirePasswordUnlock("USE_DEFAULT_DEVICE_TIMEOUT");
				}
				
				// Each minimum here and below is set only when positive, so a stored zero leaves
				// the field unset rather than sending 0.
				if(passcodeMinLength > 0) {
					passcodePolicy.setPasswordMinimumLength(passcodeMinLength);
				}
				
				if(passcodeMinLetters > 0) {
					passcodePolicy.setPasswordMinimumLetters(passcodeMinLetters);
				}
				
				if(passcodeMinLowerCase > 0) {
					passcodePolicy.setPasswordMinimumLowerCase(passcodeMinLowerCase);
				}
				
				if(passcodeMinNonLetters > 0) {
					passcodePolicy.setPasswordMinimumNonLetter(passcodeMinNonLetters);
				}
				
				if(passcodeMinNumeric > 0) {
					passcodePolicy.setPasswordMinimumNumeric(passcodeMinNumeric);
				}
				
				if(passcodeMinSymbol > 0) {
					passcodePolicy.setPasswordMinimumSymbols(passcodeMinSymbol);
				}
				
				if(passcodeMinUpperCase > 0) {
					passcodePolicy.setPasswordMinimumUpperCase(passcodeMinUpperCase);
				}

				if (passcodeMaxAttempt > 0) {
					passcodePolicy.setMaximumFailedPasswordsForWipe(passcodeMaxAttempt);
				}
				
				// A stored scope of 0 means the whole device, and every other value is treated as
				// profile scope.
				if (passcodeScope == 0) {
					passcodePolicy.setPasswordScope("SCOPE_DEVICE");
				} else {
					passcodePolicy.setPasswordScope("SCOPE_PROFILE");
				}
				
				// Each disallowed unlock method becomes one keyguard feature name. Fingerprint and
				// trust agents are compared with the DISABLE constant, while face and iris are
				// plain flags.
				if (!allowIRIS) {
					keyGuardDisabledFeature.add("IRIS");
				}
				if (!allowFaceUnlock) {
					keyGuardDisabledFeature.add("FACE");
				}
				if (allowFingerPrint == DISABLE) {
					keyGuardDisabledFeature.add("DISABLE_FINGERPRINT");
				}
				if (allowTrustAgents == DISABLE) {
					keyGuardDisabledFeature.add("TRUST_AGENTS");
				}
				
				// Second copy is the work profile's, with the quality derived from the passcode type
				passcodePolicyForWorkProfile = passcodePolicy.clone();
				// The copy is taken after every length, history, expiry, wipe and unlock field is
				// set and before any quality. Both requirements therefore share those values and
				// differ only in scope and quality.
				passcodePolicyForWorkProfile.setPasswordScope("SCOPE_PROFILE");
				
				// Under device scope the primary requirement uses complexity levels 1 to 3. Under
				// profile scope it uses the same type-to-quality mapping as the work profile copy.
				// A value outside those ranges leaves the quality unset.
				if (passcodeScope == 0) {
					switch (passcodeComplexity) {
					case 1:
						passcodePolicy.setPasswordQuality("COMPLEXITY_LOW");
						break;
					case 2:
						passcodePolicy.setPasswordQuality("COMPLEXITY_MEDIUM");
						break;
					case 3:
						passcodePolicy.setPasswordQuality("COMPLEXITY_HIGH");
						break;
					default:
						break;
				   }
				}else {
					switch (passcodeType) {
					case 1:
						passcodePolicy.setPasswordQuality("SOMETHING");
						break;
					case 2:
						passcodePolicy.setPasswordQuality("NUMERIC");
						break;
					case 3:
						passcodePolicy.setPasswordQuality("ALPHABETIC");
						break;
					case 4:
						passcodePolicy.setPasswordQuality("ALPHANUMERIC");
						break;
					default:
						break;
				   }
				}
				
				// For example, scope 0 with complexity 2 and type 4 gives a device requirement
				// with COMPLEXITY_MEDIUM and a profile requirement with ALPHANUMERIC. Scope 1 with
				// type 2 gives a single profile requirement with NUMERIC.
				switch (passcodeType) {
				case 1:
					passcodePolicyForWorkProfile.setPasswordQuality("SOMETHING");
					break;
				case 2:
					passcodePolicyForWorkProfile.setPasswordQuality("NUMERIC");
					break;
				case 3:
					passcodePolicyForWorkProfile.setPasswordQuality("ALPHABETIC");
					break;
				case 4:
					passcodePolicyForWorkProfile.setPasswordQuality("ALPHANUMERIC");
					break;
				default:
					break;
			}
				
				// The primary requirement goes first; under device scope the work profile's copy
				// goes second, as under profile scope it would repeat the primary.
				passwordPolcies.add(passcodePolicy);
				
				if(passcodePolicyForWorkProfile != null && passcodeScope == 0) {
					passwordPolcies.add(passcodePolicyForWorkProfile);
				}
			}
			gPayload.setPasswordPolicies(passwordPolcies);
			gPayload.setKeyguardDisabledFeatures(keyGuardDisabledFeature);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Cannot construct passcode payload ", e);
		}
		return gPayload;
	}
	
	//passwordPolicies, keyguardDisabledFeatures
	@Override
	public List<String> getUpdateMask() {
		// getDefaultPolicy adds these names to the caller's update mask set, so they must match
		// the Policy fields the other methods write.
		return Arrays.asList("passwordPolicies", "keyguardDisabledFeatures");
	}

	/**
	 * An unspecified-quality requirement is appended to whatever requirements the payload already
	 * has rather than replacing them. An absent keyguard list is replaced by an empty one. The
	 * mask names are added to the caller's set, which must therefore be mutable.
	 */
	@Override
	public Policy getDefaultPolicy(Policy gPayload, Set<String> updateMaskSet, Properties props) {
		List<PasswordRequirements> passwordPolcies = gPayload.getPasswordPolicies();
		PasswordRequirements passcodePolicy = new PasswordRequirements();
		passcodePolicy.setPasswordQuality("PASSWORD_QUALITY_UNSPECIFIED");

		if(passwordPolcies == null) {
			passwordPolcies = new ArrayList<PasswordRequirements>();
		}
		passwordPolcies.add(passcodePolicy);
		gPayload.setPasswordPolicies(passwordPolcies);
		List<String> keyGuardDisabledFeatures = gPayload.getKeyguardDisabledFeatures();
		if(keyGuardDisabledFeatures == null) {
			keyGuardDisabledFeatures = new ArrayList<String>();
			gPayload.setKeyguardDisabledFeatures(keyGuardDisabledFeatures);
		}
		updateMaskSet.addAll(getUpdateMask());
		return gPayload;
	}

	/**
	 * Every policy in the map, whatever its group id key, gets the payload's current
	 * passwordPolicies and keyguardDisabledFeatures in place of its own values for those fields.
	 */
	@Override
	public void updatePolicy(Map<String, Policy> androidPolicyJSON, Policy gPayload, Properties props) {
		Iterator<String> keys = androidPolicyJSON.keySet().iterator();
		while (keys.hasNext()) {
			String groupId = keys.next();
			Policy prevPayload = androidPolicyJSON.get(groupId);
			prevPayload.setPasswordPolicies(gPayload.getPasswordPolicies());
			prevPayload.setKeyguardDisabledFeatures(gPayload.getKeyguardDisabledFeatures());
		}
	}

	/**
	 * Like getDefaultPolicy, this appends an unspecified-quality requirement to the existing list,
	 * creating one if absent. Unlike it, it always replaces the keyguard features with a single
	 * KEYGUARD_DISABLED_FEATURE_UNSPECIFIED entry.
	 */
	@Override
	public Policy removePolicy(Policy androidPolicyJSON, DataObject dataObject, Properties props) {
		List<PasswordRequirements> passwordRequirementsList = androidPolicyJSON.getPasswordPolicies();
		PasswordRequirements passwordRequirements = new PasswordRequirements();
		passwordRequirements.setPasswordQuality("PASSWORD_QUALITY_UNSPECIFIED");
		
		if(passwordRequirementsList == null) {
			passwordRequirementsList = new ArrayList<PasswordRequirements>();
		}
		passwordRequirementsList.add(passwordRequirements);
		androidPolicyJSON.setPasswordPolicies(passwordRequirementsList);
		List<String> passcodeFeature = new ArrayList<String>();
		passcodeFeature.add("KEYGUARD_DISABLED_FEATURE_UNSPECIFIED");
		androidPolicyJSON.setKeyguardDisabledFeatures(passcodeFeature);
		return androidPolicyJSON;
	}
}
