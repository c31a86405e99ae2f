/*
 * Loads and saves NginxDebugMETrackData under the single key "NginxDebug" through
 * ScalabilityOnPremiseUtil. getNginxDebugMETrackData fills the static meTrackData holder when it
 * is not yet set, using the stored JSON or an all-default object, and returns the held object.
 * buildMETrackData writes an object back as JSON.
 */
package com.me.devicemanagement.onpremise.server.webserver.nginx.metrack;

import com.me.devicemanagement.framework.server.scalability.ScalabilityUtil;
import com.me.devicemanagement.framework.utility.var.WriteOnce;
import com.me.devicemanagement.onpremise.server.scalability.ScalabilityOnPremiseUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class NginxDebugMETrackHandler {

	private static final String NGINX_DEBUG_ME_TRACK_KEY = "NginxDebug";
	private static final Logger SCALABILITY_LOGGER = ScalabilityUtil.getScalabilityLogger();
	private  static final WriteOnce<NginxDebugMETrackData> meTrackData = new WriteOnce<>();
	
	public static NginxDebugMETrackData getNginxDebugMETrackData(){
		// Both branches set the holder, so a null or empty stored record still yields a non-null
		// object with default values.
		if(!meTrackData.isSet()) {
            final JSONObject meTrackDataJSON = getNginxDebugMETrackJSON();
            if(meTrackDataJSON!=null && !meTrackDataJSON.isEmpty()){
            	meTrackData.set(new NginxDebugMETrackData(meTrackDataJSON));
            }
            else{
            	meTrackData.set(new NginxDebugMETrackData());
            }
        }
        return meTrackData.get();
	}
	
	public static JSONObject getNginxDebugMETrackJSON(){
		// Starts as an empty object so that a failing read returns {} instead of null;
		// getMETrackData's own result may still be null, which the caller checks.
		JSONObject nginxDebugMETrackData = new JSONObject();
		try{
			nginxDebugMETrackData = ScalabilityOnPremiseUtil.getMETrackData(NGINX_DEBUG_ME_TRACK_KEY);
		}
		catch(Exception e){
			SCALABILITY_LOGGER.log(Level.WARNING,"Error while getNginxDebugMETrackJSON",e);
		}
		return nginxDebugMETrackData;
	}
	
	public static void buildMETrackData(NginxDebugMETrackData nginxDebugMETrackData){
		try{
			if(nginxDebugMETrackData!=null){
				// JSONObject's bean constructor takes its keys from the public getters
				// (debugEnabled, enableMode and so on), the same names the JSON constructor of
				// NginxDebugMETrackData reads back.
				JSONObject nginxDebugMETrack = new JSONObject(nginxDebugMETrackData);
				ScalabilityOnPremiseUtil.storeMETrackData(NGINX_DEBUG_ME_TRACK_KEY,nginxDebugMETrack);
			}
			else{
				SCALABILITY_LOGGER.log(Level.WARNING,"NginxDebugMETrackData object is null");
			}
		}
		catch(Exception e){
			// Failures while storing are only logged, so callers get no signal that the record was
			// not saved.
			SCALABILITY_LOGGER.log(Level.INFO,"Exception while buildMETrackData",e);
		}
	}
}
