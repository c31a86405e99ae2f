/*
 * Models the stored web server tracking record: the current server name, when it was last changed,
 * and two bounded histories of failure reasons, one for the default nginx setup and one for the
 * custom setup. The JSON constructor and toJSON convert to and from the stored form. The add
 * methods append a reason while keeping each history to at most ten entries, dropping the oldest
 * first. LinkedHashSet keeps insertion order, which is what makes the first element the oldest.
 */
package com.me.devicemanagement.onpremise.server.webserver.nginx.metrack;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class NginxMETrack {
	private String currWebserver;
	private String currWebserverModifiedTime;
	private Set<String> defaultNginxFailureReason;
	private Set<String> customNginxFailureReason;
	
	public NginxMETrack(JSONObject meTrackJSON){
		// A missing name defaults to "nginx"; a missing modified time becomes an empty string
		// through optString.
		this.currWebserver = meTrackJSON.optString("currWebserver", "nginx");
		this.currWebserverModifiedTime = meTrackJSON.optString("currWebserverModifiedTime");
		JSONArray failureReasonJSONArray = meTrackJSON.optJSONArray("defaultNginxFailureReason");
		
		// Entries are trimmed, and null or blank ones are dropped because optString(i, "") turns
		// them into "". Duplicates collapse into their first occurrence, and the original order is
		// kept.
		Set<String> failureReasonSet = new LinkedHashSet<String>();
		if(failureReasonJSONArray != null && !failureReasonJSONArray.isEmpty()){
			for(int i=0; i<failureReasonJSONArray.length(); i++){
				String failureReason = failureReasonJSONArray.optString(i,"").trim();
				if(!failureReason.isEmpty()){
					failureReasonSet.add(failureReason);
				}
			}
		}
		this.defaultNginxFailureReason = failureReasonSet;
		
		// The custom list is parsed by the same rules into a new set, so the two histories never
		// share a set instance.
		failureReasonJSONArray = meTrackJSON.optJSONArray("customNginxFailureReason");
		failureReasonSet = new LinkedHashSet<String>();
		
		if(failureReasonJSONArray != null && !failureReasonJSONArray.isEmpty()){
			for(int i=0; i<failureReasonJSONArray.length(); i++){
				String failureReason = failureReasonJSONArray.optString(i,"").trim();
				if(!failureReason.isEmpty()){
					failureReasonSet.add(failureReason);
				}
			}
		}
		this.customNginxFailureReason = failureReasonSet;
	}
	
	/**
	 * Leaves every field null; the add methods create their sets on demand, and toJSON leaves out
	 * what is missing.
	 */
	public NginxMETrack(){
		
	}
	
	public String getCurrWebserver() {
		return currWebserver;
	}
	
	public void setCurrWebserver(String currWebserver) {
		this.currWebserver = currWebserver;
	}
	
	public String getCurrWebserverModifiedTime() {
		return currWebserverModifiedTime;
	}
	
	public void setCurrWebserverModifiedTime(String currWebserverModifiedTime) {
		this.currWebserverModifiedTime = currWebserverModifiedTime;
	}

	public Set<String> getDefaultNginxFailureReason() {
		return defaultNginxFailureReason;
	}

	public void setDefaultNginxFailureReason(Set<String> defaultNginxFailureReason) {
		this.defaultNginxFailureReason = defaultNginxFailureReason;
	}
	
	/**
	 * Example: with ten reasons r1 to r10 stored, adding r11 removes r1 and appends r11. Eviction
	 * runs before the add, so re-adding a reason that is already present still removes the oldest
	 * and leaves the existing entry where it was.
	 */
	public void addDefaultNginxFailureReason(String defaultNginxFailureReason) {
		if (this.defaultNginxFailureReason == null) {
            this.defaultNginxFailureReason = new LinkedHashSet<>();
        }
		
		int maxLimit = 10;
		if (this.defaultNginxFailureReason.size() >= maxLimit)
        {
            final Iterator<String> iterator = this.defaultNginxFailureReason.iterator();
            if (iterator.hasNext())
            {
            	iterator.next();
            	iterator.remove();
            }
        }
		
		this.defaultNginxFailureReason.add(defaultNginxFailureReason);
	}

	public Set<String> getCustomNginxFailureReason() {
		return customNginxFailureReason;
	}

	public void setCustomNginxFailureReason(Set<String> customNginxFailureReason) {
		this.customNginxFailureReason = customNginxFailureReason;
	}
	
	/**
	 * Applies the same ten-entry rule as addDefaultNginxFailureReason, here to the custom history.
	 */
	public void addCustomNginxFailureReason(String customNginxFailureReason) {
		if (this.customNginxFailureReason == null) {
            this.customNginxFailureReason = new LinkedHashSet<>();
        }
		
		int maxLimit = 10;
		if (this.customNginxFailureReason.size() >= maxLimit)
        {
            final Iterator<String> iterator = this.customNginxFailureReason.iterator();
            if (iterator.hasNext())
            {
            	iterator.next();
            	iterator.remove();
            }
        }
		
		this.customNginxFailureReason.add(customNginxFailureReason);
	}

	/**
	 * org.json's put with a null value removes the key, so an unset name or time is left out. Null
	 * or empty histories are skipped too, and reading the result back yields empty sets.
	 */
	public JSONObject toJSON(){
		JSONObject meTrackJSON = new JSONObject();
		meTrackJSON.put("currWebserver",currWebserver);
		meTrackJSON.put("currWebserverModifiedTime",currWebserverModifiedTime);
		
		if(defaultNginxFailureReason!=null && !defaultNginxFailureReason.isEmpty()){
			JSONArray failureReasonJSONArray = new JSONArray(defaultNginxFailureReason);
			meTrackJSON.put("defaultNginxFailureReason", failureReasonJSONArray);
		}
		
		if(customNginxFailureReason!=null && !customNginxFailureReason.isEmpty()){
			JSONArray failureReasonJSONArray = new JSONArray(customNginxFailureReason);
			meTrackJSON.put("customNginxFailureReason", failureReasonJSONArray);
		}
		
		return meTrackJSON;
	}
}
