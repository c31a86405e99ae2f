/*
 * Supplies a bearer token for the warranty API through the OAuth client-credentials grant. The
 * token and its fetch time are cached as inventory parameters through InvDBUtil. A cached token
 * under one hour old is returned without any request; otherwise a form POST is sent, access_token
 * is read from the JSON reply, and both parameters are rewritten. Instances hold no state, so
 * every cached value lives in those two parameters.
 */
package com.adventnet.sym.server.inventory;

import com.me.devicemanagement.framework.server.logger.SyMLogger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Properties;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class InvDellWarrantyScanUtil {
    private static Logger logger = Logger.getLogger("InventoryLog");
    private static String sourceClass = "InvDellWarrantyScanUtil";
    
    /**
     * Returns a new instance on each call, which is harmless because the class keeps no instance
     * state.
     */
    public static InvDellWarrantyScanUtil getInstance()
    {
        return new InvDellWarrantyScanUtil();
    }
    
    public String getAuthTokenFromDell(Properties proxyProps)
    {
    	String sourceMethod = "getAuthTokenFromDell";
    	String authToken="";
    	
    	String dellAuthTokenTime = InvDBUtil.getInvParameter("DELL_AUTH_TOKEN_TIME");
    	
    	// A missing time forces a new request. A stored time that is not a number makes parseLong
    	// throw NumberFormatException, which leaves this method before any request is sent.
    	if(dellAuthTokenTime != null && notMoreThanOneHour(dellAuthTokenTime)){
    		return InvDBUtil.getInvParameter("DELL_AUTH_TOKEN");
    	}
    	
    	HttpsURLConnection connection = null;
    	DataOutputStream dos = null;
    	BufferedReader bufferedReader = null;
    	
    	try{
    		URL url = new URL("https://apigtwb2c.us.dell.com/auth/oauth/v2/token");
    		connection = (HttpsURLConnection) InvWarrantyScanUtil.prepareConnection(proxyProps, url);
    		connection.setRequestProperty("Accept","application/json");
    		connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
        	
        	// writeBytes sends the low byte of each char, so a Content-Length of content.length()
        	// matches the bytes actually sent.
        	String content = "grant_type=client_credentials&client_id="+getClientID()+"&client_secret="+getClientSecret();
            connection.addRequestProperty("Content-Length", String.valueOf(content.length()));
            
    		connection.setRequestMethod("POST");
    		connection.setDoOutput(true);
    		connection.setDoInput(true);
    		connection.setReadTimeout(60000);
    		
    		// Opening the output stream sends the request headers, which is why every request
    		// property is set above this line.
    		dos = new DataOutputStream(connection.getOutputStream());
    		dos.writeBytes(content);
    		dos.flush();
    		
    		StringBuilder stringBuilder = new StringBuilder();
    		bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
    		String line = "";
    		while((line=bufferedReader.readLine())!=null){
    			stringBuilder.append(line);
    		}
    		
    		JSONObject jsonObject = new JSONObject(stringBuilder.toString());
    		authToken = jsonObject.optString("access_token", "");
    		// Token and fetch time are stored only after a reply parses. Any failure above leaves
    		// the cache untouched and returns "".
    		InvDBUtil.updateInvParameter("DELL_AUTH_TOKEN", authToken);
    		InvDBUtil.updateInvParameter("DELL_AUTH_TOKEN_TIME", System.currentTimeMillis()+"");
    	} catch (MalformedURLException e) {
    		SyMLogger.error(logger, sourceClass, sourceMethod, "MalformedURLException while getting auth token from dell api service", e);
    	} catch (IOException e) {
    		SyMLogger.error(logger, sourceClass, sourceMethod, "IOException while getting auth token from dell api service", e);
    	} catch (JSONException e) {
    		SyMLogger.error(logger, sourceClass, sourceMethod, "JSONException while getting auth token from dell api service", e);
    	} finally {
    		if(dos != null){
    			try {
    				dos.close();
    			} catch (IOException e) {
    				SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while closing data output stream", e);
    			}
    		}
    		if(bufferedReader != null){
    			try {
    				bufferedReader.close();
    			} catch (IOException e) {
    				SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while closing buffered reader", e);
    			}
    		}
    		if(connection != null){
    			connection.disconnect();
    		}
    	}
    	
    	return authToken;
    }

	/**
	 * True when the stored millisecond time is later than one hour before now. Example: at 10:30
	 * the cutoff is 9:30, so a token stored at 9:45 is reused and one stored at 9:15 is replaced.
	 * Lowering HOUR relies on the lenient Calendar to roll back across noon or midnight.
	 */
	private boolean notMoreThanOneHour(String dellAuthTokenTime) {
		Calendar timeBeforeOneHour = Calendar.getInstance();
		timeBeforeOneHour.setTimeInMillis(System.currentTimeMillis());
		timeBeforeOneHour.set(Calendar.HOUR, timeBeforeOneHour.get(Calendar.HOUR)-1);
		return Long.parseLong(dellAuthTokenTime) > timeBeforeOneHour.getTimeInMillis();
	}
	
	/**
	 * These two values fill the client_id and client_secret form fields of the token request.
	 */
	public String getClientID(){
		return "YOUR_CLIENT_ID";
	}
	
	public String getClientSecret(){
		return "YOUR_CLIENT_SECRET";
	}
}
