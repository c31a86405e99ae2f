/*
 * Queries a remote warranty web service for one machine and turns its JSON reply into an expiry
 * timestamp. getResponse builds a JSON body from the first entry of vendorParams, posts it with a
 * bearer token from InvHPWarrantyScanUtil, and returns the reply text or a single marker word
 * naming the failure kind. parseDates(StringBuilder) then reads endDate from the first array
 * element and converts it through the static parseDates(String). Failed date parses raise a
 * failed-machine counter held by InvHPWarrantyScanUtil.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.persistence.DataAccessException;
import com.me.devicemanagement.framework.server.logger.SyMLogger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class InvHPWarrantyScan implements InvWarrantyScan
{
	/**
	 * Read only by parseDates(String): four-digit year, month, day.
	 */
	static final String HP_DATE_FORMAT = "yyyy-MM-dd";
	static final String HP_DATE_REGEX = "\\d{1,2}\\s\\w[a-zA-Z][a-zA-Z]\\s\\d{2,4}";

	private static Logger logger = Logger.getLogger("InventoryLog");
	private static String sourceClass = "InvWarrantyScanUtil";
    	/**
    	 * Static, so it keeps the last exception caught by getResponse across all instances.
    	 */
    	private static Exception exception = null;
	
    /**
     * Returns a table whose "dates" key maps to SHIPPING_DATE and EXPIRY_DATE in epoch
     * milliseconds. If the text is not a JSON array or the array is empty, the error is logged and
     * "dates" maps to an empty table; a missing endDate leaves only SHIPPING_DATE.
     */
    @Override 
    public Hashtable parseDates(StringBuilder sb)
    {
		Hashtable retHash = new Hashtable();
		Hashtable dates = new Hashtable();
		
		try{
			JSONArray jsonArray = new JSONArray(sb.toString());
			JSONObject warrantyData = jsonArray.getJSONObject(0);
			// Shipping date is always 0 because only endDate is read from the reply.
			dates.put("SHIPPING_DATE", Long.valueOf(0));
			dates.put("EXPIRY_DATE", parseDates(String.valueOf(warrantyData.get("endDate"))));
		}catch(Exception e){
			SyMLogger.error(logger, sourceClass, "parseDates", "Exception while parsing dates : ", e);
		}
		retHash.put("dates", dates);
		return retHash;
    }
    
	/**
	 * Returns 0 on any parse failure and counts that machine as failed. A JSON null endDate
	 * becomes the text "null", which fails here.
	 */
	static Long parseDates(String dateString) {
		Long ts = Long.valueOf(0);
		try{
			// parse reads the leading yyyy-MM-dd part and ignores trailing text; the result is
			// midnight in the default time zone.
			DateFormat format = new SimpleDateFormat(HP_DATE_FORMAT, Locale.getDefault());
			Date date = format.parse(dateString);
			ts = date.getTime();
		}catch(Exception ex){
			InvHPWarrantyScanUtil.getInstance().setFailedMachines(InvHPWarrantyScanUtil.getInstance().getFailedMachines()+1);
		}
		
		return ts;
	}

    /**
     * Ignores both arguments; getResponse also uses its own fixed URL rather than postPath.
     */
    @Override
    public String getPostPath(Properties vendorProps, ArrayList vendorParams){
	return "https://css.api.hp.com/productWarranty/v1/queries";
    }

    @Override
    public StringBuilder getResponse(String postPath, Properties proxyProps, String manufacturer, ArrayList vendorParams){
	String sourceMethod = "getResponse";
    	HttpURLConnection connection = null;
	BufferedReader rd = null;
	StringBuilder sb = new StringBuilder();
	String line = null;
	URL serverAddress = null;
	DataOutputStream dos = null;
	    try{
		    String authToken = InvHPWarrantyScanUtil.getInstance().getAuthToken(proxyProps);
		    serverAddress = new URL("https://css.api.hp.com/productWarranty/v1/queries");
			connection = null;
			connection = (HttpsURLConnection)InvWarrantyScanUtil.prepareConnection(proxyProps,serverAddress);//No I18N
			
			
			
			connection.setRequestProperty("Accept","application/json");//No i18N
			connection.setRequestProperty("Content-Type","application/json");//No i18N
			connection.setRequestProperty("Authorization", "Bearer "+authToken);//No i18N 
		    	connection.setRequestMethod("POST");//No I18N
		    
			// Only the first element is used, and it must be a Hashtable with SERVICETAG and
			// PRODUCT_NUMBER keys; an empty table sends an empty body.
			Hashtable ht = (Hashtable)vendorParams.get(0);			
			String content = "";
 
			if(!ht.isEmpty()){
				String serviceTag = (String) ht.get("SERVICETAG");
				String productNumber = (String) ht.get("PRODUCT_NUMBER");
				// Anything from '#' on is dropped, so "X1#Y" is sent as "X1".
				if(productNumber != null && productNumber.contains("#")){
					productNumber = productNumber.substring(0, productNumber.indexOf("#"));
				}
				content = "[{"+"\"sn\": \""+serviceTag+"\"," + "\"pn\": \""+productNumber+"\"}]";
			}
			// writeBytes sends one byte per char, so the char count equals the byte count.
			connection.addRequestProperty("Content-Length", String.valueOf(content.length()));//No I18N
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setReadTimeout(60 * 1000);
			dos = new DataOutputStream( connection.getOutputStream() );
						
			dos.writeBytes(content);
			dos.flush();
				// Reading the status code is what sends the request.
				int responsecode = connection.getResponseCode();
					// Rate limited: switch to a new API key and retry
					if(responsecode == 429)
						{
							// Each 429 retries with the next key through recursion; it stops when
							// no key loads, returning empty text.
							InvHPWarrantyScanUtil.getInstance().markKeyAsExpired();
							boolean isKeyLoaded = InvHPWarrantyScanUtil.getInstance().loadNewApiKey();
								if(!isKeyLoaded){
									SyMLogger.info(logger, sourceClass, sourceMethod, "problem in loading key : ");
									return new StringBuilder("");
								}
								return getResponse(postPath, proxyProps, manufacturer, vendorParams);
						}
						else 
						{
							// For 4xx or 5xx codes getInputStream throws, so the result becomes
							// the "IOException" marker.
							InvWarrantyScanUtil.updateResponseCode(responsecode,manufacturer);
						    	// connect has no effect here because the connection is already
						    	// open.
						    	connection.connect();
			        	    	rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				    	    	while ((line = rd.readLine()) != null) {
				        			sb.append(line);
							}
						}
		} catch (MalformedURLException e) {
			// Callers get a marker word instead of a body; an unknown protocol is reported as
			// "ProtocolException".
			exception = e;
			if(e.toString().contains("unknown protocol"))
			{
				sb.append("ProtocolException");
			}
			else
			{
				sb.append("MalformedURLException");
			}
		    	
			SyMLogger.error(logger, sourceClass, sourceMethod, "MalformedURLException : ", e);
		} catch (ProtocolException e) {
			exception = e;
			sb.append("ProtocolException");
			SyMLogger.error(logger, sourceClass, sourceMethod, "ProtocolException : ", e);
		} catch (IOException e) {
			exception = e;
			// An unknown service is reported with the same marker as an unknown host.
			if(e.toString().contains("UnknownHostException") || e.toString().contains("UnknownServiceException"))
			{
				sb.append("UnknownHostException");
			}
			else
			{
				sb.append("IOException");
			}
			
			SyMLogger.error(logger, sourceClass, sourceMethod, "IOException : ", e);
		} catch (DataAccessException e) {
			// Leaves sb empty and does not set the exception field.
			SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException : ", e);
		}finally{
		    	// All cleanup sits in one try, so an error while disconnecting skips closing the
		    	// streams.
		    	try{
			    if(connection != null){
				connection.disconnect();				
			    }
			    if(dos != null){
				dos.close();
			    }
			    if(rd != null){
				rd.close();
			    }
		    	}
		    	catch(Exception e){
				SyMLogger.error(logger, sourceClass, sourceMethod, "Exception : ", e);
		    	}
		}
		return sb;
	}	

	private Hashtable getErrorList() {
		
		String source = "getErrorList";
		
		Hashtable errList = new Hashtable();
		errList.put("SERIAL", "Warranty information could not be calculated for this unit");
		errList.put("PRODUCT", "The product number was invalid");
		
		return errList;
	}
}
