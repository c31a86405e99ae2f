/*
 * Builds the JSON replies of a servlet API, writes them to the HTTP response, and finds the
 * executor class for a module named in the request path. A request path is split into a module
 * name and the tokens after it. The module name is looked up in a properties file under the
 * install's conf folder, and the class found there is built by reflection. Reply text is nested as
 * operation, then result, then status and message, with an optional Details object and name. The
 * shared instance lazily caches the loaded properties on first lookup.
 */
package com.adventnet.sym.server.dcapi.util;

import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.dcapi.executor.DCAPIModuleExecutor;
import com.adventnet.sym.server.util.SyMUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class DCAPIUtil {

	private Logger logger 								= Logger.getLogger("DCAPILogger");
	/**
	 * Eagerly built single instance, so the synchronized getter only returns it.
	 */
	private static final DCAPIUtil dcApiUtil			= new DCAPIUtil();
	/**
	 * Stays null until the first getModuleClassName call; guarded by that method's lock.
	 */
	private Properties moduleExecutorProps				= null;
	
	private DCAPIUtil(){}
	
	public static synchronized DCAPIUtil getInstance(){
		return dcApiUtil;
	}
	
	public void sendJSONResponse(String status, String message, String operationName,HttpServletResponse response) throws Exception{
		JSONObject resultElement    = getResultElement(status, message);
		JSONObject outputElement 	= wrapOperationObject(resultElement);
		writeOutputResponse(outputElement.toString(), response, "json", "");
	}
	
	/**
	 * Produces
	 * {"operation":{"result":{"status":"Success","message":...},"Details":{...},"name":operation}},
	 * leaving out Details when data is null; returns null if building fails.
	 */
	public String getJSONResponseString(LinkedHashMap data, String message, String operation)
	{
		String response=null;
		try{
			String status							= "Success";
			JSONObject resultElement    			= getResultElement(status, message);
			if(data!=null)
			{
				convertToElements(data, resultElement);				
			}
			resultElement= getResultElement(resultElement, operation);
			JSONObject output 	= wrapOperationObject(resultElement);
			return output.toString();
		}catch(Exception ee)
		{
			ee.printStackTrace();
		}
		return response;
	}
	
	public JSONObject getResultElement(String status, String message) throws JSONException{
		JSONObject resultObj    = new JSONObject();
		resultObj.put("status", status);
		resultObj.put("message", message);
		
		JSONObject result =new JSONObject();
		result.put("result", resultObj);
		return result;
	}
	
	public JSONObject getResultElement(JSONObject result, String operation) throws JSONException{
		result.put("name", operation);
		return result;
	}
	public JSONObject wrapOperationObject(JSONObject resultElement) throws JSONException{
		JSONObject operationObj = new JSONObject();
		operationObj.put("operation", resultElement);
		return operationObj;
	}
	
	/**
	 * Only format chooses the Content-Type: "json" gives text/plain, "html" gives text/html, and
	 * anything else gives text/xml. The writer is closed after one print, so each response takes a
	 * single call.
	 */
	public void writeOutputResponse(String output, HttpServletResponse response, String format, String requestFrom) throws Exception{
		logger.log(Level.INFO,"Response JSON sent : "+output);
		if("json".equalsIgnoreCase(format))
		{
			response.setHeader("Content-Type", "text/plain;charset=UTF-8");
		} 
		else if("html".equalsIgnoreCase(format))
		{
			response.setHeader("Content-Type", "text/html;charset=UTF-8");
		}
		else
		{
			response.setHeader("Content-Type", "text/xml;charset=UTF-8");
		}
		response.setCharacterEncoding("UTF-8");
		PrintWriter pout = response.getWriter();
		pout.print(output);
		pout.close();
	}
	
	/**
	 * Drops the first character, assumed to be a slash, and keeps text up to the next slash, so
	 * "/inventory/computers" gives "inventory"; null or empty paths give "".
	 */
	public String getModuleFromPath(String reqPath){
		String module = "";
		if(reqPath != null && !reqPath.equals("")){
			reqPath = reqPath.substring(1);
			if(reqPath.indexOf("/")!=-1){
				module = reqPath.substring(0,reqPath.indexOf("/"));
			}
			else{
				module = reqPath;
			}
		}
		return module;
	}
	
	/**
	 * If the file cannot be opened, "" is returned and the field stays null, so the next call
	 * tries again; an unknown module gives null from getProperty.
	 */
	public synchronized String getModuleClassName(String module){
		if(moduleExecutorProps == null){
			FileInputStream fipStream=null;
			try{
				 fipStream = new FileInputStream(SyMUtil.getInstallationDir()+File.separator+"conf"+File.separator+"DCAPIModuleExecutors.properties");
				 moduleExecutorProps = new Properties();
				 moduleExecutorProps.load(fipStream);
			}
			catch(Exception e){
				return "";
			}
			finally{
				if(fipStream!=null){
					try{
						fipStream.close();
					}catch(Exception ex){
						logger.log(Level.SEVERE,"Exception when trying to close file input stream when getting module class name for - "+module,ex);
					}
				}
			}

		}
		return moduleExecutorProps.getProperty(module);
	}
	
	/**
	 * The named class must have a public constructor taking one String, which receives the
	 * operation name, and must be a DCAPIModuleExecutor, or this throws.
	 */
	public DCAPIModuleExecutor getModuleExecutor(String moduleClassName, String operationName) throws Exception{
		Class execClass				= Class.forName(moduleClassName);
		Class[] constructorArgsType = {String.class};
		Constructor classConstructor= execClass.getConstructor(constructorArgsType);
		Object[] constructorArgs = {operationName};
		
		return (DCAPIModuleExecutor)classConstructor.newInstance(constructorArgs);
	}
	
	/**
	 * Skips the first token, the module, so "/inventory/computers/list" gives
	 * ["computers","list"].
	 */
	public ArrayList<String> getURLTokenList(String reqPath){
		ArrayList<String> urlTokenList = new ArrayList<String>();
		StringTokenizer token = new StringTokenizer(reqPath,"/");
		if(token.hasMoreTokens()){
			token.nextToken();
			while(token.hasMoreTokens()){
				urlTokenList.add(token.nextToken());
			}
		}
		return urlTokenList;
	}

	/**
	 * Every entry writes into one Details object. A map value replaces Details with a new object
	 * of its own entries, and later plain values are added to that new object. For {a:1, m:{x:2},
	 * b:3}, Details ends as {x:"2", b:"3"}.
	 */
	@SuppressWarnings("unchecked")
	public void convertToElements(LinkedHashMap data, JSONObject resultElement) throws JSONException
	{
		JSONObject resultObj    = new JSONObject();
    	for (Iterator i=data.keySet().iterator(); i.hasNext();) 
    	{
			Object key=i.next();
			Object value=(data.get(key));
			try{
				// True only when the value's runtime class is HashMap or one of its supertypes. A
				// LinkedHashMap value is turned into a string instead.
				if(value.getClass().isInstance(new HashMap()))
				{
					resultObj=new JSONObject();
					dumpValuesInObject((HashMap)value,resultObj);
					resultElement.put("Details", resultObj);
				}
				else
				{
					resultObj.put(String.valueOf(key), String.valueOf(value));
					resultElement.put("Details", resultObj);
				}			
			}catch(Exception ee)
			{
				resultObj.put(String.valueOf(key), "");
				resultElement.put("Details", resultObj);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void dumpValuesInObject(HashMap hashData,JSONObject resultObj) {
		try{
			for (Iterator i=hashData.keySet().iterator(); i.hasNext();) 
			{
				String key=(String) i.next();
				Object value=(hashData.get(key));
				String valueStr="";
				if(value!=null)
				{
					valueStr=String.valueOf(value);
				}				
				resultObj.put(key,valueStr);
			}
		}catch(Exception ee)
		{
			ee.printStackTrace();
		}
	}
	   
	public void logAndThrowAPIException(Level logLevel, String message, int errorCode) throws DCAPIException
	{
		logger.log(logLevel, message);
		throw new DCAPIException(message,errorCode);
	}
	
	/**
	 * The thrown message ends with the cause's message after " - ", and the full exception is
	 * logged with it.
	 */
	public void logAndThrowAPIException(Level logLevel, String message, Exception e, int errorCode) throws DCAPIException
	{
		e.printStackTrace();
		logger.log(logLevel, message, e);
		throw new DCAPIException(message+" - "+e.getMessage(),errorCode);
	}
	
	public void sendErrorResponse(String status, Exception ex, String operationName,HttpServletResponse response) throws Exception
	{
		sendJSONResponse(status, ex.getMessage(), operationName, response);
	}
	
	public void sendErrorResponse(String status, String message, String operationName,HttpServletResponse response) throws Exception
	{
		sendJSONResponse(status, message, operationName, response);
	}
	/**
	 * Always uses the en_US bundle and fills {0}-style placeholders from args. A missing key or
	 * bundle gives null, and the request locale is reset in every case.
	 */
	public String getEnglishString(String key, Object... args) {
		try {
			Locale locale = new Locale("en", "US");
			ResourceBundle bundle = I18N.getResourceBundleFromCache("ApplicationResources", locale);
			String val = bundle.getString(key);
			return MessageFormat.format(val, args);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while Retrieving I18N message", e);
		} finally {
			I18N.resetRequestLocale();
		}
		return null;
	}
}
