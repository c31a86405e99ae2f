/*
 * Reads, updates and writes the NginxMETrack record stored under "NginxDetails" through
 * ScalabilityOnPremiseUtil. Every public update follows the same order: load the record with
 * getNginxMETrack, change one part, then persist the whole record with storeNginxMETrackData. All
 * methods catch and log exceptions instead of throwing them.
 */
package com.me.devicemanagement.onpremise.server.webserver.nginx.metrack;

import com.me.devicemanagement.framework.server.scalability.ScalabilityUtil;
import com.me.devicemanagement.onpremise.server.scalability.ScalabilityOnPremiseUtil;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class NginxMETrackHandler {
private static final Logger SCALABILITY_LOGGER = ScalabilityUtil.getScalabilityLogger();
	
	/**
	 * Refreshes the stored web server name from WebServerUtil before returning the JSON, so this
	 * read also writes; any failure returns an empty object.
	 */
	public static JSONObject getNginxMETrackJSON(){
		JSONObject meTrackJSON;
        try{
            NginxMETrack nginxMETrack = getNginxMETrack();
            nginxMETrack.setCurrWebserver(WebServerUtil.getWebServerName());
            NginxMETrackHandler.storeNginxMETrackData(nginxMETrack);
        	meTrackJSON = nginxMETrack.toJSON();
			return meTrackJSON;	
		}
		catch(Exception e){
			SCALABILITY_LOGGER.log(Level.WARNING,"Exception in getNginxMETrackJSON: ",e);
		}
		return new JSONObject();
	}
	
	public static NginxMETrack getNginxMETrack(){
		JSONObject meTrackJSON = ScalabilityOnPremiseUtil.getMETrackData("NginxDetails");
		NginxMETrack nginxMETrack = null;
		// When nothing is stored, the record starts with null fields, which the add methods and
		// toJSON handle.
		if(meTrackJSON!=null){
    		nginxMETrack = new NginxMETrack(meTrackJSON);
    	}
    	else{
    		nginxMETrack = new NginxMETrack();
    	}
    	return nginxMETrack;
	}

	public static void addNginxFailureMETrackData(String webserverName, String failureReason){
		try{
			failureReason = ScalabilityOnPremiseUtil.processStringForDirectoryPath(failureReason);
		    // Keeps only the last 300 characters: a 450-character reason becomes its text from
		    // index 150 on, and a shorter one is kept whole because Math.max clamps the start to
		    // 0.
		    failureReason = failureReason.substring(Math.max(0, failureReason.length()-300));
			NginxMETrack nginxMETrack = getNginxMETrack();
			
			// The name is matched without regard to case. Any name other than nginx or nginxCustom
			// adds no reason, but the record is still stored again; a null name throws and is only
			// logged.
			if(webserverName.equalsIgnoreCase("nginx")) {
				nginxMETrack.addDefaultNginxFailureReason(failureReason);
			}
			else if(webserverName.equalsIgnoreCase("nginxCustom")) {
				nginxMETrack.addCustomNginxFailureReason(failureReason);
			}
			
			NginxMETrackHandler.storeNginxMETrackData(nginxMETrack);		
        }
        catch(Exception e){
            SCALABILITY_LOGGER.log(Level.WARNING,"Exception in addNginxMETrackData: ",e);
        }
	}
	
	public static void addWebserverModifiedTime(String webserverName) {
		try {
			NginxMETrack nginxMETrack = getNginxMETrack();
			nginxMETrack.setCurrWebserver(webserverName);		
			// The time is stored as epoch milliseconds in string form.
			nginxMETrack.setCurrWebserverModifiedTime((String.valueOf(System.currentTimeMillis()))); 	
			NginxMETrackHandler.storeNginxMETrackData(nginxMETrack);		
		} catch (Exception e) {
			SCALABILITY_LOGGER.log(Level.WARNING,"Exception in addWebserverModifiedTime: ",e);
		}
	}
	
	public static void storeNginxMETrackData(NginxMETrack nginxMETrack){
        try{
        	// A null record throws here and is only logged, so nothing is stored.
        	JSONObject nginxMETrackJSON = nginxMETrack.toJSON();
		    ScalabilityOnPremiseUtil.storeMETrackData("NginxDetails",nginxMETrackJSON);
		    SCALABILITY_LOGGER.log(Level.INFO, "ME Track data updated successfully for Nginx");
        }       
		catch(Exception e){
			SCALABILITY_LOGGER.log(Level.WARNING,"Exception in storeNginxMETrackData: ", e);
		}
	}
}
