/*
 * Implements the warranty-scan contract for one vendor. getPostPath builds the request URL by
 * putting the URL-encoded service tag from the first entry of vendorParams into the
 * "{SERIAL_NUMBER}" placeholder of the "postPath" template in vendorProps. getResponse sends a GET
 * to that URL through InvWarrantyScanUtil and returns the body text. parseDates reads the
 * "commonBean" object from that body and turns its ship and expiry date strings into epoch
 * milliseconds. Most failures are logged rather than thrown: getResponse returns a short marker
 * word in place of the body, and a shared static field keeps the last exception it caught.
 */
package com.adventnet.sym.server.inventory;

import com.me.devicemanagement.framework.server.logger.SyMLogger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class InvToshibaWarrantyScan implements InvWarrantyScan {

	final String toshibaDateFormat = "yyyy-MM-dd";
	final String toshibaRegEX = "\\w[a-zA-Z][a-zA-Z]\\s\\d{1,2}\\,\\s\\d{2,4}";
	private static Logger logger = Logger.getLogger("InventoryLog");
	private static String sourceClass = "InvWarrantyScanUtil";
	/**
	 * Static, so every instance shares it, and each failure in getResponse overwrites the previous
	 * value.
	 */
	private static java.lang.Exception exception = null;

	/**
	 * Parses the shipping and warranty expiry dates from the warranty JSON response
	 * @param tagWarrantyDoc
	 * @return hashtable holding the parsed dates under the key "dates"
	 */
	public Hashtable parseDates(StringBuilder tagWarrantyDoc) {
		String sourceMethod = "parseDates-InvToshibaWarrantyScan-overriden";
		boolean stopParsing = false;
		Hashtable retHash = new Hashtable();
		Hashtable errList = getErrorList();
		BufferedReader reader = null;
		Hashtable dates = new Hashtable();
		String currentParsing = "SHIPPING_DATE";
		boolean getDate = false;
		Long expiryDate = Long.valueOf(Long.parseLong("0"));
		try
		{
			// The whole response text must be a single JSON object; a syntax error goes to the
			// JSONException handler and an empty table is returned.
			JSONObject jsonRoot = new JSONObject(tagWarrantyDoc.toString());
			JSONObject serverBean = jsonRoot.optJSONObject("commonBean");

			// Without "commonBean", retHash stays empty, so callers find no "dates" key at all
			// rather than zero dates.
			if (serverBean != null) {
				// optString gives an empty string, not null, for a missing key; that string fails
				// to parse and the date is stored as 0.
				String warrantyExpiryDate = serverBean.optString("warrantyExpiryDate");
				String shipDate = serverBean.optString("shipDate");
				// Dates are stored as long milliseconds; for example "2021-03-15" becomes midnight
				// of that day in the JVM's default time zone.
				dates.put("EXPIRY_DATE", (warrantyExpiryDate == null) ? 0 : parseDates("\\w[a-zA-Z][a-zA-Z]\\s\\d{1,2}\\,\\s\\d{2,4}", "yyyy-MM-dd", warrantyExpiryDate).longValue());
				dates.put("SHIPPING_DATE", (shipDate == null) ? 0 : parseDates("\\w[a-zA-Z][a-zA-Z]\\s\\d{1,2}\\,\\s\\d{2,4}", "yyyy-MM-dd", shipDate).longValue());
				retHash.put("dates", dates);
			}

			SyMLogger.debug(logger, sourceClass, sourceMethod, "retHash : " + retHash);
		}
		catch(JSONException e) {
			SyMLogger.error(logger, sourceClass, sourceMethod,"Exception while parsing dates for toshiba : ", e);
		}catch(Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod,"Exception while parsing dates for toshiba : ", e);
		}

		return retHash;
	}
	
	/**
	 * Construct post Path for Toshiba machines
	 * 
	 * @param vendorProps
	 * @param vendorParams
	 * @return post path, or null if it cannot be formed
	 */	
	public String getPostPath(Properties vendorProps, ArrayList vendorParams) {
		String sourceMethod = "getPostPath-InvToshibaWarrantyScan-overriden";
		String postPath = null;
		try {
			SyMLogger.debug(logger, sourceClass, sourceMethod, "vendorProps : " + vendorProps);
			SyMLogger.debug(logger, sourceClass, sourceMethod, "vendorParams : " + vendorParams);
			
			// Only the first element is read; an empty list throws IndexOutOfBoundsException,
			// which the catch below turns into a null result.
			Hashtable ht = (Hashtable)vendorParams.get(0);
			if(!ht.isEmpty()) {
				postPath = (String)vendorProps.get("postPath");
				String sTag = (String)ht.get("SERVICETAG");
				String ptcField = (String)ht.get("PRODUCT_NUMBER");
				// A tag of "--" counts as absent; in that case the template is returned with its
				// placeholder unreplaced, not null.
				if (sTag != null && sTag.trim().length() != 0 && ! sTag.equals("--")){
					// Encoding keeps spaces and reserved characters from breaking the URL; for
					// example "AB 12" becomes "AB+12".
					sTag = URLEncoder.encode(sTag, "UTF-8");
					// If vendorProps has no "postPath", postPath is null and this call throws; the
					// catch then returns null.
					postPath = postPath.replace("{SERIAL_NUMBER}", sTag);
				}
				else {
					SyMLogger.debug(logger, sourceClass, sourceMethod, "postPath cannot be formed since service tag is not available.. ");
				}
				SyMLogger.debug(logger, sourceClass, sourceMethod, "postPath : " + postPath);
			}
			else {
				SyMLogger.debug(logger, sourceClass, sourceMethod, "Post path cannot be constructed since service tag is not available for the dell machine.. Returning null..");
			}
		}
		catch(Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "", e);
		}

		return postPath;
	}
	
	/**
	 * Get Response from the Toshiba servers
	 * @param postPath
	 * @param proxyProps
	 * @param manufacturer
	 * @param vendorParams
	 * @return response body, or an error marker if the request failed
	 */
	public StringBuilder getResponse(String postPath, Properties proxyProps, String manufacturer, ArrayList vendorParams) {
		String sourceMethod = "getResponse";
		HttpURLConnection uc = null;
		DataOutputStream wr = null;
		BufferedReader reader = null;
		StringBuilder stringBuilder = new StringBuilder();
		String line = null;
		URL serverAddress=null;
		try
		{
			serverAddress = new URL(postPath);
			
			//set up out communications stuff
			uc = (HttpsURLConnection) InvWarrantyScanUtil.prepareConnection(proxyProps,serverAddress);
			uc.setRequestMethod("GET");
			uc.setDoOutput(true);
			uc.setReadTimeout(60 * 1000);
			// getResponseCode already opens the connection and sends the request, so the connect()
			// call after it has no further effect.
			InvWarrantyScanUtil.updateResponseCode(uc.getResponseCode(),manufacturer);
			uc.connect();
			
			//get the output from the server
			reader = new java.io.BufferedReader(new InputStreamReader(uc.getInputStream()));
			
			// Each line is rejoined with "\n", so a non-empty body always ends with a newline.
			while ((line = reader.readLine()) != null)
			{
				stringBuilder.append(line + "\n");
			}
		}
		catch (MalformedURLException ex)
		{
			exception = ex;
			// A URL with a scheme Java does not recognise is reported with the same
			// "ProtocolException" marker as a real ProtocolException.
			if(ex.toString().contains("unknown protocol"))
			{
				// If reading fails partway through, the marker is appended after the lines already
				// read, so callers should search for it rather than compare the whole text.
				stringBuilder.append("ProtocolException");
			}
			else
			{
				stringBuilder.append("MalformedURLException");    
			}
			SyMLogger.error(logger, sourceClass, sourceMethod, "MalformedURLException : ", ex);
		}
		catch (ProtocolException ex)
		{
			exception = ex;
			stringBuilder.append("ProtocolException");
			SyMLogger.error(logger, sourceClass, sourceMethod, "ProtocolException : ", ex);
		}
		catch (IOException ex)
		{
			exception = ex;
			// Host and service lookup failures share one marker. Any other I/O error gives
			// "IOException", including an error status of 400 or above, because getInputStream
			// throws on such a status.
			if(ex.toString().contains("UnknownHostException") || ex.toString().contains("UnknownServiceException"))
			{
				stringBuilder.append("UnknownHostException");
			}
			else
			{
				stringBuilder.append("IOException");
			}
			SyMLogger.error(logger, sourceClass, sourceMethod, "IOException : ", ex);
		}
		finally {
			// Errors while closing are only logged, so the text built so far is still returned.
			try {
				if(uc != null) {
					uc.disconnect();
				}
				if(wr != null)
				{
					wr.close();
				}
				if(reader != null)
				{
					reader.close();
				}
			}
			catch(Exception e) {
				SyMLogger.error(logger, sourceClass, sourceMethod, "Exception : ", e);
			}
		}
		return stringBuilder;
	}
	
	/**
	 * Parse dates from the document in the form of Long
	 * integer
	 * @param regEX
	 * @param dateFormat
	 * @param dateString
	 * @return parsed time in milliseconds, or 0 if parsing fails
	 */
	private Long parseDates(String regEX, String dateFormat, String dateString){
		String sourceMethod = "parseDates - toshiba";
		Long ts = Long.valueOf(Long.parseLong("0"));
		
		try
		{
			DateFormat format = new SimpleDateFormat(dateFormat,Locale.getDefault());
			// parse starts at the beginning and ignores trailing text, so "2021-03-15T10:00" still
			// yields that date. Parsing is lenient by default, so "2021-13-01" rolls over to
			// 2022-01-01. Text that cannot be parsed throws, and ts stays 0.
			Date date = format.parse(dateString);
			ts = date.getTime();
		}
		catch (Exception ex)
		{
			SyMLogger.error(logger, sourceClass, sourceMethod, "", ex);
		}
		return ts;
	}
	
	/**
	 * Get the Error List from Toshiba
	 * @return error markers keyed by error type
	 */
	private Hashtable getErrorList(){
		// Maps the "SERIAL" error type to the text fragment that marks an invalid serial number in
		// a response body. It holds one entry only.
		String source = "getErrorList";
		Hashtable errList = new Hashtable();
		errList.put("SERIAL", "\"errorMsg\":\"Invalid Serial Number");
		return errList;
	}
}
