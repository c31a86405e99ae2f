/*
 * Looks up a machine's warranty by filling a configured URL template with its serial and product
 * number, fetching the page with GET and scanning the text for an end date. getPostPath builds the
 * URL. getResponse returns the body with one line per source line, or an error marker word.
 * parseDates(StringBuilder) scans that body using the static regex parser and the error message
 * table. A reply containing a known error message yields an error key instead of dates.
 */
package com.adventnet.sym.server.inventory;

import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.zoho.security.api.wrapper.URLWrapper;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.Scanner;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InvHPWarrantyScanH10025 implements InvWarrantyScan{

	final String hpDateFormat = "yyyy-MM-dd";
	/**
	 * Matches dash-joined dates inside a line, with 2 to 4 digit years and 1 or 2 digit month and
	 * day, which hpDateFormat then parses.
	 */
	final String hpRegEX = "\\d{2,4}-\\d{1,2}-\\d{1,2}";
	private static Logger logger = Logger.getLogger("InventoryLog");
	private static String sourceClass = "InvWarrantyScanUtil";
    private static Exception exception = null;
	
    /**
     * The expiry date is the first date found on a line after one containing Warranty end date,
     * and it is stored as EXPIRY_DATE in the dates table. Error messages are checked on every
     * line, even after a date is found, and return at once with the key under error and an empty
     * dates table.
     */
    @Override 
    public Hashtable parseDates(StringBuilder sb) {
    	String sourceMethod    = "parseDates-InvHPWarrantyScan-overriden";//No I18N
    	boolean stopParsing = false;
    	Hashtable retHash = new Hashtable();
    	Hashtable errList = getErrorList();
    	Long timeStamp = Long.valueOf(0);
    	BufferedReader reader  = null;
    	Hashtable dates = new Hashtable();
    	ArrayList al = new ArrayList();
    	boolean getDate = false;
    	try{
        Scanner scan = new Scanner(sb.toString());
        while (scan.hasNextLine()) {
        	String line = scan.nextLine();
        	// The end-date steps sit inside the loop over error keys, so they can run once per key
        	// for a line; stopParsing keeps a found date from being replaced.
        	for (Enumeration enume = errList.keys(); enume.hasMoreElements();) {
				CharSequence elem = (CharSequence) enume.nextElement();
				if (line.contains((CharSequence)errList.get(elem))) {
					stopParsing = true;
					retHash.put("error", elem);//No I18N
					retHash.put("dates", new Hashtable());//No I18N
					return retHash;
				}
				// The marker line itself is never parsed; the date is taken from a following line.
				if (line.contains("Warranty end date")) {//No I18N
					getDate = true;
					continue;
				}
				if (stopParsing == false) {
					if (getDate == true) {
						timeStamp = parseDates(hpRegEX, hpDateFormat, line);
					}
				}
				if (getDate == true && timeStamp > 0) {
					stopParsing = true;
					getDate = false;
					break;
				}
        	}
        	// timeStamp keeps its value, so after a date is found it is added again for each
        	// remaining line; sorting then picks the smallest, which is that same date.
        	if(timeStamp > 0){
        		al.add(timeStamp);
        	}
        }
        Object [] dateArray = al.toArray();
        Arrays.sort(dateArray);
        if(dateArray.length >0){
        	dates.put("EXPIRY_DATE", dateArray[0]);
        	retHash.put("dates", dates);
        }
		retHash.put("dates", dates);
		}
    	catch(Exception ex){
			SyMLogger.error(logger, sourceClass, sourceMethod, "", ex);
		}
	    finally{
		try{
			if(reader != null){
			    reader.close();
			}
			
		}
		catch(Exception e){
			SyMLogger.error(logger, sourceClass, sourceMethod, "", e);
		}	
	    }
        return retHash;
    }
    
	/**
	 * Returns the last match in line as epoch milliseconds in the default time zone, or 0 when
	 * nothing matches. A parse failure ends the loop and keeps the previous match's value.
	 */
	public static Long parseDates(String regEx, String dateFormat,String line) {
		Long ts = Long.valueOf(0);
		try{
		  	Pattern p = Pattern.compile(regEx);
	      	Matcher m = p.matcher(line);
	      	while (m.find()) {
        		DateFormat format = new SimpleDateFormat(dateFormat, Locale.getDefault());
        		Date date = format.parse(m.group());
				ts = date.getTime();
	      	}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		return ts;
	}

    /**
     * Returns null when the first vendorParams table is empty. Otherwise the postPath template is
     * returned with its placeholders filled only when both values are non-blank and the product
     * number is neither NA nor --; otherwise it comes back unfilled.
     */
    @Override
    	public String getPostPath(Properties vendorProps, ArrayList vendorParams){
    	String sourceMethod = "getPostPath-InvHPWarrantyScan-overriden"; 
    	String postPath = null;
    	try{
    		SyMLogger.debug(logger, sourceClass, sourceMethod, "vendorProps : "+vendorProps);
			SyMLogger.debug(logger, sourceClass, sourceMethod, "vendorParams : "+vendorParams);	
    	Hashtable ht = (Hashtable)vendorParams.get(0);
			if(!ht.isEmpty()){
				postPath = (String)vendorProps.get("postPath");
				String serviceTag = (String) ht.get("SERVICETAG");
				String productNumber = (String) ht.get("PRODUCT_NUMBER");
				if ((serviceTag != null && serviceTag.trim().length() != 0) &&
						(productNumber != null && productNumber.trim().length() != 0) && !(productNumber.equals("NA")) && !(productNumber.equals("--"))) { //No I18N
					// The product number is cut at the first # and both values are UTF-8
					// URL-encoded, so AB12#XYZ becomes AB12 and a space in a serial becomes +.
					if(productNumber.contains("#")){
						productNumber = productNumber.substring(0, productNumber.indexOf("#"));
					}
				    serviceTag = URLEncoder.encode(serviceTag,"UTF-8");
				    productNumber = URLEncoder.encode(productNumber,"UTF-8");
					
		    		postPath = postPath.replace("{SERIAL_NUMBER}",serviceTag);
					postPath = postPath.replace("{PRODUCT_NUMBER}",productNumber);
				}
				else {
					SyMLogger.debug(logger, sourceClass, sourceMethod, "postPath cannot be formed since service tag or product number is not available.. ");//No I18N
			}
			SyMLogger.info(logger, sourceClass, sourceMethod, "postPath : "+postPath);
	    }
		else{
	    	SyMLogger.info(logger, sourceClass, sourceMethod,
	    			"Post path cannot be constructed since service tag is not available for the hp machine.. Returning null..");//No I18N
	    }
		}	
		catch(Exception ex){
		SyMLogger.error(logger, sourceClass, sourceMethod, "", ex);
	}
	return postPath;
    }

    /**
     * Each line gets a trailing newline because parseDates scans the body line by line. Failures
     * return a marker word such as IOException in place of the body.
     */
    @Override
    public StringBuilder getResponse(String postPath, Properties proxyProps, String manufacturer, ArrayList vendorParams){
	String sourceMethod = "getResponse";
    	HttpURLConnection connection = null;
	BufferedReader rd = null;
	StringBuilder sb = new StringBuilder();
	String line = null;
	URLWrapper serverAddress = null;
	DataOutputStream dos = null;
	    try{
		String proxyDefined = SyMUtil.getSyMParameter("proxy_defined");//No i18N
		serverAddress = new URLWrapper(postPath);
		connection = serverAddress.openURLConnection();
		Properties sysProps = System.getProperties();
		// The Basic proxy header is set only when proxy_defined is true and both host and port are
		// given.
		if (proxyDefined != null && proxyDefined.equalsIgnoreCase("true")) {//No I18N
			String proxyUser = (String)proxyProps.get("proxyUser");//No I18N
			String proxyPass = (String)proxyProps.get("proxyPass");//No I18N
			String proxyHost = (String)proxyProps.get("proxyHost");//No I18N
			String proxyPort = (String)proxyProps.get("proxyPort");//No I18N
			String encodedUserPwd =	Base64.getEncoder().encodeToString((proxyUser+":"+proxyPass).getBytes());//No I18N
			if (proxyHost != null && proxyPort != null){
				connection.setRequestProperty("Proxy-Authorization", "Basic " + encodedUserPwd);//No I18N
			}
		}
			connection.setRequestMethod("GET");//No I18N
			connection.setDoOutput(true);
			connection.setReadTimeout(60 * 1000);
			// Reading the status sends the request, so the code is recorded before the body is
			// read; an error status makes getInputStream throw into the IOException branch.
			InvWarrantyScanUtil.updateResponseCode(connection.getResponseCode(),manufacturer);
			connection.connect();
			rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			while ((line = rd.readLine()) != null) {
				sb.append(line+"\n");
			}
		} catch (MalformedURLException e) {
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
			sb.append("ProtocolException");//No I18N
			SyMLogger.error(logger, sourceClass, sourceMethod, "ProtocolException : ", e);//No I18N
		} catch (IOException e) {
			exception = e;
			if(e.toString().contains("UnknownHostException") || e.toString().contains("UnknownServiceException"))
			{
				sb.append("UnknownHostException");//No I18N
			}
			else
			{
				sb.append("IOException");//No I18N
			}
			
			SyMLogger.error(logger, sourceClass, sourceMethod, "IOException : ", e);//No I18N
		}finally{
		    	try{
			    if(connection != null){
					connection.disconnect();				
			    }
			    if(dos != null){
					dos.close();
			    }
				connection.setRequestProperty("Cookie", "");
		    	}
		    	catch(Exception e){
					SyMLogger.error(logger, sourceClass, sourceMethod, "Exception : ", e);
		    	}
		}
		return sb;
	}	

	private Hashtable getErrorList() {
		
		String source = "getErrorList";
		
		// parseDates returns the key whose message appears in a reply.
		Hashtable errList = new Hashtable();
		errList.put("SERIAL", "Warranty information could not be calculated for this unit");
		errList.put("PRODUCT", "The product number was invalid");
		
		return errList;
	}
}
