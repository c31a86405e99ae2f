/*
 * Decides whether an added app package qualifies for auto app update and queues packages for
 * policy processing. handleAppAdditionBasedOnPlatform uses the package type to choose the integer
 * set passed to the queue. validateIsAppUpdateApplicable gates a package by its package type and
 * platform type. filterPackagesForUpdate uses that check to split package IDs into enterprise and
 * non-enterprise lists.
 */
package com.me.mdm.server.apps.appupdatepolicy;

import com.me.mdm.server.apps.appupdatepolicy.queue.AppUpdatePolicyQueueProducer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class PostAppAdditionToPolicyHandler {
	private static PostAppAdditionToPolicyHandler postAppAdditionToPolicyHandler = null;
	private static final int ENTERPRISE_APP = 2;
	private static final int ACCOUNT_APP = 1;
	private static final int FREE_APP = 0;

	/**
	 * The instance is created lazily on the first call and the same object is returned after that.
	 */
	public static PostAppAdditionToPolicyHandler getInstance() {
		if (postAppAdditionToPolicyHandler == null) {
			postAppAdditionToPolicyHandler = new PostAppAdditionToPolicyHandler();
		}
		return postAppAdditionToPolicyHandler;
	}
	
 	public void handleAppAdditionBasedOnPlatform(JSONObject params) throws Exception{
		// PACKAGE_TYPE must be stored as an Integer or the cast fails; values other than 0, 1 and
		// 2 queue nothing.
		int packageType=((Integer)params.get("PACKAGE_TYPE"));
		switch(packageType) {
		case FREE_APP: 
		case ACCOUNT_APP: 
			// Free and account packages are queued with the set {1, 2}, while enterprise packages
			// are queued with {1} only.
			AppUpdatePolicyQueueProducer.addToAppUpdatePolicyQueue(Collections.singletonList((Long)params.get("PACKAGE_ID")), (Long)params.get("CUSTOMER_ID"), new Integer[] {ACCOUNT_APP, ENTERPRISE_APP});
			break;
		case ENTERPRISE_APP: 
			AppUpdatePolicyQueueProducer.addToAppUpdatePolicyQueue(Collections.singletonList((Long)params.get("PACKAGE_ID")), (Long)params.get("CUSTOMER_ID"), new Integer[] {ACCOUNT_APP});
			break;
		default:
			//no action
		}
	}

	public boolean validateIsAppUpdateApplicable(JSONObject params) {
		int platformType = params.optInt("PLATFORM_TYPE");
		
		// An enterprise package qualifies on every platform.
		if(params.get("PACKAGE_TYPE").equals(ENTERPRISE_APP))
		{
			return true;
		}
		
		switch(platformType) {
		    case 2:
		    	if (params.get("PACKAGE_TYPE").equals(ACCOUNT_APP) || params.get("PACKAGE_TYPE").equals(FREE_APP)){
		    		// On platform 2, free and account packages qualify only if
		    		// IS_PURCHASED_FROM_PORTAL is true, and that value must be present as a
		    		// Boolean.
		    		return (Boolean) params.get("IS_PURCHASED_FROM_PORTAL");
		    	}
		    	break;
		    case 3:
		    	// APP_FILE takes precedence over APP_FILE_LOC, and with neither key the empty path
		    	// passes the check below.
		    	String file ="";
		    	if(params.has("APP_FILE")){
		    		file= (String) params.get("APP_FILE");
		    	}
		    	else if(params.has("APP_FILE_LOC")){
		    		file= (String) params.get("APP_FILE_LOC");
		    	}
		    	// Example: "setup.msi" gives false, while "setup.MSI" or "app.msix" gives true,
		    	// because the suffix check is case-sensitive.
		    	return !file.endsWith(".msi");
		    case 4:
		    	return false;
			default:
			    break;
		}
		// A missing PLATFORM_TYPE reads as 0 through optInt and, like any other unlisted platform,
		// qualifies.
		return true;
	}
	
	/**
	 * Returns a map that always has both the ENTERPRISE_APP and NON_ENTERPRISE_APP keys, even when
	 * a list is empty. Packages that fail the check are dropped, and the input order is kept
	 * inside each list.
	 */
	public HashMap filterPackagesForUpdate(HashMap packageList, List<Long> packageIDs) {
		List<Long> enterprisePackages = new ArrayList<>();
		List<Long> nonEnterprisePackages = new ArrayList<>();
		HashMap<String,List<Long>> packageTypeMap = new HashMap<>();
		for (Long packageID : packageIDs) {
			JSONObject packageObject = (JSONObject) packageList.get(packageID);
			if(validateIsAppUpdateApplicable(packageObject))
			{
				if(packageObject.optInt("PACKAGE_TYPE")==ENTERPRISE_APP)
				{
					enterprisePackages.add(packageID);
				}
				else
				{
					nonEnterprisePackages.add(packageID);
				}
			}
		}
		packageTypeMap.put("ENTERPRISE_APP", enterprisePackages);
		packageTypeMap.put("NON_ENTERPRISE_APP", nonEnterprisePackages);
		return packageTypeMap;
	}
}
