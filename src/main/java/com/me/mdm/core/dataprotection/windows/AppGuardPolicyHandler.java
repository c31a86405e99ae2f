/*
 * Parses and renders Windows app-guard policies. Each request becomes the shared network rules
 * plus one WindowsAppGuardRule built from flat settings keys. Rendering writes that rule's fields
 * back under the same keys and turns the stored thumbprint string back into an array.
 */
package com.me.mdm.core.dataprotection.windows;

import com.adventnet.sym.server.mdm.util.MDMStringUtils;
import com.me.mdm.core.dataprotection.DataPolicyHandler;
import com.me.mdm.core.dataprotection.data.EnterprisePolicy;
import com.me.mdm.core.dataprotection.data.EnterpriseRule;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppGuardPolicyHandler extends DataPolicyHandler{
	@Override
	protected EnterprisePolicy convertApiJsonToPolicy(JSONObject policyJSON) throws Exception {

		EnterprisePolicy policy = processBaseEnterprisePolicy(policyJSON);
		List<EnterpriseRule> ruleList = new ArrayList<>();
		processNetworkList(policyJSON, ruleList);

		// Keys read with getInt are required and throw JSONException when absent or non-numeric;
		// allow_gpu, block_non_enterprise, clipboard_type and cert_thumbprints are optional.
		Integer performAudit = policyJSON.getInt("perform_audit");
		Integer allowCmaeraMic = policyJSON.getInt("allow_camera_mic");
		Integer allowPersistence = policyJSON.getInt("allow_persistence");
		Integer allowGPU = policyJSON.optInt("allow_gpu", 0);
		Integer alllowAppGuard = policyJSON.getInt("allow_app_guard");
		Integer blockNonEnterrpise = policyJSON.optInt("block_non_enterprise",0);
		JSONArray certthumprintList =policyJSON.optJSONArray("cert_thumbprints");
		// Defaults to 1 and is clamped to at least 1, e.g. 0 or -3 becomes 1 while 2 stays 2.
		Integer clipboardType = Math.max(policyJSON.optInt("clipboard_type",1),1);
		Integer clipboardSettings = policyJSON.getInt("clipboard_settings");
		Integer printSettings = policyJSON.getInt("print_settings");
		Integer saveSettings = policyJSON.getInt("save_files");

		WindowsAppGuardRule appGuardRule = new WindowsAppGuardRule(performAudit, allowCmaeraMic,
				allowPersistence, allowGPU, alllowAppGuard,blockNonEnterrpise, certthumprintList, clipboardType,clipboardSettings, printSettings, saveSettings);

		ruleList.add(appGuardRule);
		policy.rules = ruleList;

		return policy;
	}
	@Override
	public void handleGenericRuleCoversion(EnterpriseRule rule, JSONObject json)
	{
		// Only the app-guard rule is rendered here; any other generic rule adds nothing. Splitting
		// on commas reverses the constructor's join, e.g. "x,y" becomes ["x","y"], and an empty
		// string gives an empty array.
		if (rule instanceof WindowsAppGuardRule)
		{
			WindowsAppGuardRule apppuardrule = (WindowsAppGuardRule) rule;
			json.put("perform_audit", apppuardrule.performAudit);
			json.put("allow_camera_mic",apppuardrule.allowCmaeraMic);
			json.put("allow_persistence",apppuardrule.allowPersistence);
			json.put("allow_gpu",apppuardrule.allowGPU);
			json.put("allow_app_guard",apppuardrule.alllowAppGuard);
			json.put("block_non_enterprise",apppuardrule.blockNonEnterrpise);
			JSONArray thumbPrints = new JSONArray();
			if(!MDMStringUtils.isEmpty(apppuardrule.certThumbPrint)){
				String[] split = apppuardrule.certThumbPrint.split(",");
				for(int i=0;i<split.length;i++)
				{
					thumbPrints.put(split[i]);
				}
			}
			json.put("cert_thumbprints", thumbPrints);
			json.put("clipboard_type",apppuardrule.clipboardType);
			json.put("clipboard_settings",apppuardrule.clipboardSettings);
			json.put("print_settings",apppuardrule.printSettings);
			json.put("save_files",apppuardrule.saveSettings);

		}
	}
}
