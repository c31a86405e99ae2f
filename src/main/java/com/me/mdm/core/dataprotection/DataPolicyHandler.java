/*
 * Converts data-protection policies between API JSON and EnterprisePolicy objects. Platform
 * subclasses supply the request parsing and the output of any rule that is neither a network nor
 * an app rule. createPolicy parses msg_body through the subclass's convertApiJsonToPolicy, stamps
 * user, customer and time, then persists. getPolicy loads a policy by id and customer and renders
 * it. Subclasses build their rules with the shared helpers processBaseEnterprisePolicy and
 * processNetworkList, and rendering groups rules by type so each network type comes back under the
 * same API key it was read from.
 */
package com.me.mdm.core.dataprotection;

import com.adventnet.sym.server.mdm.util.MDMStringUtils;
import com.me.mdm.api.APIUtil;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.core.dataprotection.data.AppRule;
import com.me.mdm.core.dataprotection.data.EnterprisePolicy;
import com.me.mdm.core.dataprotection.data.EnterpriseRule;
import com.me.mdm.core.dataprotection.data.NetworkRule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DataPolicyHandler {

	/**
	 * API key used both when reading the request and when writing create and get responses.
	 */
	public static final String POLICY_ID_API = "policy_id";

	public static final String POLICY_NAME_API = "policy_name";


	/**
	 * Grouping key for app rules in convertEnterprisePolicyToApiJSON; it lies outside the network
	 * rule types 1 to 8 that processNetworkList assigns, so the two groups never share a slot.
	 */
	public static final int APP_CONST = 101;

	/**
	 * Only msg_body is parsed into the policy; user and customer come from the wrapping request.
	 * The response is built after createAndPersistPolicy, so it carries the policy object's id as
	 * it stands once persisting returns.
	 */
	public JSONObject createPolicy(JSONObject requestJSON) throws Exception
	{
		JSONObject msgBody = requestJSON.getJSONObject("msg_body");
		Long userID = APIUtil.getUserID(requestJSON);

		EnterprisePolicy policy = convertApiJsonToPolicy(msgBody);
		policy.createdBy = userID;
		policy.lastModifiedBy = userID;
		policy.createdTime = System.currentTimeMillis();
		policy.customerID = APIUtil.getCustomerID(requestJSON);
		policy.createAndPersistPolicy();

		JSONObject apiResponse = new JSONObject();
		apiResponse.put(POLICY_ID_API, policy.policyID);
		apiResponse.put(POLICY_NAME_API, policy.policyName);
		return 	apiResponse;
	}

	public JSONObject getPolicy(JSONObject requestJSON) throws Exception
	{
		Long policyID = APIUtil.getResourceID(requestJSON, "policie_id");
		Long customerID = APIUtil.getCustomerID(requestJSON);
		// A lookup that fails is reported through the error field rather than an exception; any
		// nonzero value becomes the COM0008 API error naming the requested id.
		EnterprisePolicy policyObj = new EnterprisePolicy(policyID, customerID);
		if(policyObj.error != 0)
		{
			throw new APIHTTPException("COM0008", new Object[]{"policy_id : "+policyID});
		}
		return convertEnterprisePolicyToApiJSON(policyObj);
	}

	/**
	 * Appends one NetworkRule per value in a fixed order: primary domain, protected, other, IP
	 * range, cloud, internal proxy, neutral, proxy. Missing arrays are skipped. Each type number
	 * matches the key constToKey maps it back to, e.g. an IP range entry gets type 5 and is
	 * rendered under enterprise_ip_range.
	 */
	protected void processNetworkList(JSONObject policyJSON, List<EnterpriseRule> ruleList)
	{
		String primaryDomainName = policyJSON.optString("primary_domain_name", "");
		JSONArray otherDomains= policyJSON.optJSONArray("other_domain_names");
		JSONArray protectedDomains = policyJSON.optJSONArray("protected_domain_names");
		JSONArray enterpriseIPRange = policyJSON.optJSONArray("enterprise_ip_range");
		JSONArray enterpriseCloudResources = policyJSON.optJSONArray("enterprise_cloud_resources");
		JSONArray neutralResources = policyJSON.optJSONArray("neutral_resources");
		JSONArray inernalProxyServer = policyJSON.optJSONArray("internal_proxy_server");
		JSONArray proxyServer = policyJSON.optJSONArray("proxy_server");


		// The primary domain is a single string, so it yields at most one rule, and none when
		// absent or empty; on output it comes back inside a one-element array.
		if(!MDMStringUtils.isEmpty(primaryDomainName))
		{
			NetworkRule primaryDomainrule = new NetworkRule(primaryDomainName, 1);
			ruleList.add(primaryDomainrule);
		}
		if(protectedDomains != null)
		{
			for(int i=0;i<protectedDomains.length();i++)
			{
				// String.valueOf accepts non-string elements, so a numeric entry such as 10 is
				// stored as the text "10".
				NetworkRule protectedDomain = new NetworkRule(String.valueOf(protectedDomains.get(i)), 3);
				ruleList.add(protectedDomain);
			}
		}
		if(otherDomains != null)
		{
			for(int i=0;i<otherDomains.length();i++)
			{
				NetworkRule otherDomain = new NetworkRule(String.valueOf(otherDomains.get(i)), 2);
				ruleList.add(otherDomain);
			}
		}

		if(enterpriseIPRange != null)
		{
			for(int i=0;i<enterpriseIPRange.length();i++)
			{
				NetworkRule otherDomain = new NetworkRule(String.valueOf(enterpriseIPRange.get(i)), 5);
				ruleList.add(otherDomain);
			}
		}

		if(enterpriseCloudResources != null)
		{
			for(int i=0;i<enterpriseCloudResources.length();i++)
			{
				NetworkRule otherDomain = new NetworkRule(String.valueOf(enterpriseCloudResources.get(i)), 4);
				ruleList.add(otherDomain);
			}
		}

		if (inernalProxyServer != null)
		{
			for (int i = 0; i < inernalProxyServer.length(); i++)
			{
				NetworkRule otherDomain = new NetworkRule(String.valueOf(inernalProxyServer.get(i)), 6);
				ruleList.add(otherDomain);
			}
		}

		if (neutralResources != null)
		{
			for (int i = 0; i < neutralResources.length(); i++)
			{
				NetworkRule otherDomain = new NetworkRule(String.valueOf(neutralResources.get(i)), 8);
				ruleList.add(otherDomain);
			}
		}
		if (proxyServer != null)
		{
			for (int i = 0; i < proxyServer.length(); i++)
			{
				NetworkRule otherDomain = new NetworkRule(String.valueOf(proxyServer.get(i)), 7);
				ruleList.add(otherDomain);
			}
		}

	}

	/**
	 * Rule list is left for the caller to fill. policy_name is read with get, so a request without
	 * it fails with a JSONException; the description defaults to an empty string.
	 */
	protected EnterprisePolicy processBaseEnterprisePolicy(JSONObject policyJSON)
	{
		EnterprisePolicy policy = new EnterprisePolicy();
		String policyName = String.valueOf(policyJSON.get(POLICY_NAME_API));
		String policyDesc = policyJSON.optString("policy_desc", "");
		policy.policyName = policyName;
		policy.policyDescription = policyDesc;
		return policy;
	}

	protected abstract EnterprisePolicy convertApiJsonToPolicy(JSONObject policyJSON) throws Exception;


	/**
	 * Works in two passes: the first sorts every rule into convertedMap by type or hands it to the
	 * subclass, which writes straight into json; the second writes each collected group under its
	 * API key. A type with no rules gets no key, and a network type missing from constToKey is
	 * collected but never written.
	 */
	protected JSONObject convertEnterprisePolicyToApiJSON(EnterprisePolicy policy) throws Exception
	{
		HashMap<Integer,String> constToKey = new HashMap<>(); //Rule type const to API key mapping
		constToKey.put(4,"enterprise_cloud_resources");
		constToKey.put(6,"internal_proxy_server");
		constToKey.put(5,"enterprise_ip_range");
		constToKey.put(8,"neutral_resources");
		constToKey.put(2,"other_domain_names");
		constToKey.put(1,"primary_domain_name");
		constToKey.put(3,"protected_domain_names");
		constToKey.put(7,"proxy_server");
		constToKey.put(APP_CONST,"allowed_apps");


		JSONObject json = new JSONObject();
		json.put(POLICY_NAME_API, policy.policyName);
		json.put(POLICY_ID_API, policy.policyID);
		json.put("policy_desc", policy.policyDescription);

		Iterator<EnterpriseRule> ruleItr = policy.rules.iterator();
		HashMap<Integer,Object> convertedMap = new HashMap<Integer, Object>(); //Const to value mapping

		while (ruleItr.hasNext())
		{
			EnterpriseRule rule = ruleItr.next();
			if (rule instanceof NetworkRule)
			{
				handleNetworkRuleConversion(convertedMap, (NetworkRule) rule);
			} else if (rule instanceof AppRule)
			{
				handleAppRuleconversion(convertedMap, (AppRule) rule);


			} else {
				handleGenericRuleCoversion(rule, json);
			}

		}

		Iterator<Integer> constItr = constToKey.keySet().iterator();
		while (constItr.hasNext())
		{
			int cutConst = constItr.next();
			// App rules are gathered as a JSONArray of objects rather than a List of strings, so
			// this slot needs its own cast.
			if(cutConst == 101)
			{
				JSONArray list = (JSONArray) convertedMap.get(cutConst);
				if(list != null){
					json.put(constToKey.get(cutConst), list);
				}
				continue;
			}
			List list = (List) convertedMap.get(cutConst);
			if(list != null){
				json.put(constToKey.get(cutConst), list);
			}
		}


		return json;

	}


	/**
	 * Creates the list for a type on first use and appends in iteration order, e.g. two type-3
	 * rules "a" and "b" become ["a","b"] under protected_domain_names.
	 */
	private void handleNetworkRuleConversion(HashMap<Integer,Object> convertedMap, NetworkRule rule) throws JSONException
	{
		List<String> curList = (List<String>)convertedMap.get(rule.ruleType);
		if(curList == null){
			curList = new ArrayList<>();
		}
		curList.add(rule.value);
		convertedMap.put(rule.ruleType, curList);
	}


	/**
	 * Each app rule becomes one object with identifier, type and allowed flag, all gathered under
	 * APP_CONST.
	 */
	private void handleAppRuleconversion(HashMap<Integer,Object> convertedMap, AppRule rule) throws JSONException
	{
		JSONArray curList = (JSONArray)convertedMap.get(APP_CONST);
		if(curList == null){
			curList = new JSONArray();
		}

		JSONObject app = new JSONObject();
		app.put("app_identifier", rule.appIdentifier);
		app.put("app_type", rule.appType);
		app.put("is_allowed", rule.isAllowed);

		curList.put(app);
		convertedMap.put(APP_CONST, curList);
	}


	/**
	 * Called for each rule that is neither a NetworkRule nor an AppRule, with the response object
	 * to add fields to directly.
	 */
	public abstract void handleGenericRuleCoversion(EnterpriseRule rule, JSONObject json);

}
