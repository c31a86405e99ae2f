/*
 * Builds the JSON request bodies, as strings, for three VPP v2 requests: client configuration,
 * asset association and user data. Each public method creates its own VPPV2RequestCommand, fills
 * one section of it and returns getRequestJSON().toString(), so calls share no state apart from
 * the logger.
 */
package com.me.mdm.server.apps.ios.vpp;

import com.adventnet.sym.server.mdm.apps.vpp.VPPV2RequestUserModel;
import com.adventnet.sym.server.mdm.util.MDMStringUtils;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class VPPV2APIRequestGenerator
{
	public static Logger logger = Logger.getLogger("MDMVPPAppsMgmtLogger");
	
	public static String getVPPClientConfigRequestData(JSONObject clientConfigParams)
	{
		VPPV2RequestCommand command = new VPPV2RequestCommand();
		
		// A missing "id" or "name" key makes getString throw, so MDM info is never set and the
		// command is returned without it; the error is only logged.
		try{
			String id= clientConfigParams.getString("id");
			String name= clientConfigParams.getString("name");

			JSONObject mdmInfo=new JSONObject();
			if(!MDMStringUtils.isEmpty(id)){
				mdmInfo.put("id", id);
			}
			if(!MDMStringUtils.isEmpty(name)){
				mdmInfo.put("name", name);
			}
			// Metadata gets the same fixed value on every call, whatever the input.
			mdmInfo.put("metadata", "SampleString");
			
			command.setMDMInfo(mdmInfo);
		}catch(Exception e){
			logger.log(Level.SEVERE, "Exception in getVPPClientConfigRequestData", e);
		}
	    return command.getRequestJSON().toString();

	}
	
	/**
	 * Serial numbers and client user IDs may be null; the request has to allow for that.
	 */
	public static String getVPPAssociationCommandData(List<String> adamIDs, List<String> serialNumbers, List<String> clientUserIDs)
	{
		VPPV2RequestCommand command = new VPPV2RequestCommand();
		// With a null or empty adamIDs list no association info is set at all, even if serials or
		// user IDs were given.
		if(adamIDs != null && adamIDs.size() > 0)
		{
			JSONArray assetsArray = new JSONArray();

			// Each ID is wrapped in its own object, so ["1","2"] becomes
			// [{"adamId":"1"},{"adamId":"2"}].
			for(String id : adamIDs)
			{
				JSONObject adamID = new JSONObject();
				adamID.put("adamId", id);

				assetsArray.put(adamID);
			}
			// A null list stays null rather than becoming an empty array.
			JSONArray serialNumbersArray = null;
			if (serialNumbers != null) {
				serialNumbersArray = new JSONArray(serialNumbers);
			}
			JSONArray clientUserIDsArray = null;
			if (clientUserIDs != null) {
				clientUserIDsArray = new JSONArray(clientUserIDs);
			}
			command.setAssetsAssociationInfo(assetsArray, serialNumbersArray, clientUserIDsArray);

		}
	    return command.getRequestJSON().toString();
	}
	
	public static String getVPPUserDataCommand(List<VPPV2RequestUserModel> vppV2RequestUserModels){
		VPPV2RequestCommand vppv2RequestCommand = new VPPV2RequestCommand();

		JSONArray users= getUserData(vppV2RequestUserModels);

		vppv2RequestCommand.setVppUserData(users);
		return vppv2RequestCommand.getRequestJSON().toString();
		
	}
	private static JSONArray getUserData(List<VPPV2RequestUserModel> vppV2RequestUserModels){
		JSONArray users = new JSONArray();
		// A null list throws NullPointerException here, and nothing in this class catches it.
		for(VPPV2RequestUserModel vppV2RequestUserModel:vppV2RequestUserModels){
			JSONObject user = new JSONObject();
			user.put("clientUserId", vppV2RequestUserModel.getClientUserId());
			String email=vppV2RequestUserModel.getEmail();
			String managedAppleID=vppV2RequestUserModel.getManagedAppleId();
			// Empty email or managed Apple ID keys are left out, so a user with only an ID yields
			// {"clientUserId": id}.
			if(!MDMStringUtils.isEmpty(email)){
				user.put("email", email);
			}
			if(!MDMStringUtils.isEmpty(managedAppleID)){
				user.put("managedAppleId", managedAppleID);
			}
			users.put(user);
		}
		return users;


	}
	
}
