package com.me.devicemanagement.framework.server.metracker;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class for providing MetrackParams entry point. This class has methods which will be used to increment metrack params
 * and get the metrack params if needed.
 *
 */
public class METrackParamManager
{
    private static String sourceClass= "METrackParamManager";
    private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger("METrackLog");
	/**
	 * Loaded by name on every call, and a fresh instance is created each time. If it is not on the
	 * classpath, every call fails and is logged.
	 */
	private static final String COMMON_METRACK_IMPL_CLASS = "com.me.devicemanagement.onpremise.server.metrack.METrackerUtil";//Represents on-premise class

    public static final String METRACK_CLASSNAME="meTrackClassName";
    public static final String METRACK_PARAM_NAME="meTrackParamName";
    public static final String INTEGRATION_NAME="integrationName";
    public static final String USER_AGENT="userAgent";

	/**
     * This method increments the metrack param in non-SAS servers
     * on call. Default increments by 1.
     * @param paramName
     */
    public static void incrementMETrackParams(String paramName){
    	Properties prop=new Properties();
    	// Properties rejects null values, so a null paramName throws NullPointerException here,
    	// outside the caller's try, and reaches the caller.
    	prop.put(METRACK_PARAM_NAME,paramName);
    	incrementMETrackParams(prop);
    }

	/**
     * This method increments the metrack param in non-SAS servers
     * on call. With the supplied value.
     * @param paramName
	 * @param value
     */
	public static void incrementMETrackParams(String paramName,int value){
    	Properties prop=new Properties();
    	// A null paramName throws NullPointerException here and reaches the caller, as in the
    	// single-argument overload.
    	prop.put(METRACK_PARAM_NAME,paramName);
    	prop.put("incrementBy",value);
    	incrementMETrackParams(prop);
    }

	/**
     * Used for incrementing metrack parameters. Typically used where the client
     * class for handling the params resides in the product.
     *
     * Properties :
     * "meTrackParamName" - Name of property whose value is to be incremented,
     * "meTrackClassName" - String - Class name whose incrementMETrackParams(Properties) is invoked,
     * "incrementBy" - Integer - Value to increment by, default 1
     * 
     * If no class name is given, the common platform implementation is used.
	 *
	 * @param meTrackProperties
     */
    public static void incrementMETrackParams(Properties meTrackProperties){
    	//In saas, do not increment metrack params.
    	CustomerInfoUtil.getInstance();
        // In SAS this method does nothing. Elsewhere, every failure, including exceptions thrown
        // inside the invoked method, is caught and logged rather than rethrown.
        if (!CustomerInfoUtil.isSAS()) {
        try{
            String meTrackClassName=null;
            String meTrackMethodName="incrementMETrackParams";

            if(meTrackProperties.get(METRACK_CLASSNAME)!=null){
                meTrackClassName=(String)meTrackProperties.get(METRACK_CLASSNAME);
            }
            Object meTrackParamName=meTrackProperties.get(METRACK_PARAM_NAME);

            // Without a parameter name nothing is invoked, and no error is logged.
            if(meTrackParamName!=null){
                // An empty class name is treated like a missing one and falls through to the
                // common implementation.
                if(meTrackClassName!=null && (!"".equals(meTrackClassName))){ //check to see if the class name has been provided at first
                    Class<?> meTrackClientClass = Class.forName(meTrackClassName);
                    Object meTrackObj = meTrackClientClass.newInstance();
                    Method m = null;
                    if(meTrackObj !=null){
                        // The client class needs a public no-argument constructor and a public
                        // incrementMETrackParams(Properties). It receives the whole Properties, so
                        // it must read "incrementBy" itself.
                        m = meTrackObj.getClass().getMethod(meTrackMethodName,new Class[] { Properties.class});
                        m.invoke(meTrackObj,new Object[]{meTrackProperties});
                    }
                }else{ //not provided, then use common-platform metrack implementation
                    int incrementValue = 1;
                    if(meTrackProperties.get("incrementBy")!=null){
                        // The value must be an Integer; any other type throws ClassCastException,
                        // which is caught and logged, so no increment happens.
                        incrementValue = (Integer) meTrackProperties.get("incrementBy");
                    }
                    Class<?> meTrackClientClass = Class.forName(COMMON_METRACK_IMPL_CLASS);
                    Object meTrackObj = meTrackClientClass.newInstance();
                    // The method is looked up with a primitive int parameter; invoke unboxes
                    // incrementValue to match it.
                    Method m = meTrackObj.getClass().getMethod(meTrackMethodName,new Class[] { String.class, int.class });
                    m.invoke(meTrackObj,new Object[]{meTrackParamName,incrementValue});
                }
            }
        
        }catch(Exception e){
            logger.log(Level.SEVERE, "incrementMETrackParams - Error while executing method");
            logger.log(Level.SEVERE, null, e);
        }
    }
    }
    /**
     * Add or update new metrack params using the common platform implementation
     * @param metrackParamName
     * @param metrackParamValue
     */
    public static void addOrUpdateMETrackParams(String metrackParamName,String metrackParamValue){
        try{
    		//In saas, do not update metrack params.
        	CustomerInfoUtil.getInstance();
            if (!CustomerInfoUtil.isSAS()) {
            Class<?> meTrackClientClass = Class.forName(COMMON_METRACK_IMPL_CLASS);
            Object meTrackObj = meTrackClientClass.newInstance();
            Method m = meTrackObj.getClass().getMethod("addOrUpdateMETrackParams",new Class[] { String.class, String.class });
            m.invoke(meTrackObj,new Object[]{metrackParamName,metrackParamValue});
            }
        
        }catch(Exception e){
            logger.log(Level.SEVERE, "addOrUpdateMETrackParams - Error while executing method");
            logger.log(Level.SEVERE, null, e);
        }
    }
    /**
     * Get metrack params value using the common platform implementation
     * @param metrackParamName
     * @return the params, or empty properties in SAS or on error
     */
    public static Properties getMETrackParams(String metrackParamName){
        try{
        	CustomerInfoUtil.getInstance();
            if (!CustomerInfoUtil.isSAS()) {
            Class<?> meTrackClientClass = Class.forName(COMMON_METRACK_IMPL_CLASS);
            Object meTrackObj = meTrackClientClass.newInstance();
            Method m = meTrackObj.getClass().getMethod("getMETrackParams",new Class[] { String.class });
            return (Properties) m.invoke(meTrackObj,new Object[]{metrackParamName});
            }
           
        }catch(Exception e){
            logger.log(Level.SEVERE, "getMETrackParams - Error while executing method");
            logger.log(Level.SEVERE, null, e);
        }
        
        // This is reached in SAS or after a caught failure. A null returned by the invoked method
        // is passed on as is.
        return new Properties();	
    }
    
    public static String getMEDCTrackId(){
        try{
        	CustomerInfoUtil.getInstance();
            if (!CustomerInfoUtil.isSAS()) {
            Class<?> meTrackClientClass = Class.forName(COMMON_METRACK_IMPL_CLASS);
            Object meTrackObj = meTrackClientClass.newInstance();
            Method m = meTrackObj.getClass().getMethod("getMEDCTrackId");
            return (String) m.invoke(meTrackObj);
            }
        }catch(Exception e){
            logger.log(Level.SEVERE, "getMEDCTrackId - Error while executing method");
            logger.log(Level.SEVERE, null, e);
        }
        // "--" is returned in SAS or when the lookup fails.
        return "--";	
    }
    
    public static void updateInstallationProperty(String key, String value)
    {
        try {
        	CustomerInfoUtil.getInstance();
            if (!CustomerInfoUtil.isSAS()) {
            SyMUtil.getInstance();
            // For example, an installation directory of /opt/app resolves to
            // /opt/app/conf/install.conf.
            String str=SyMUtil.getInstallationDir()+File.separator+"conf"+File.separator+"install.conf";
            Properties propToUpdate=new Properties();
            // A null key or value throws NullPointerException here, which the catch below logs.
            propToUpdate.setProperty(key, value);
            FileAccessUtil.storeProperties(propToUpdate, str, true);
            }
        } catch (Exception e) {
        	logger.log(Level.SEVERE, "updateInstallationProperty - Error while executing method");
            logger.log(Level.SEVERE, null, e);
        }
    }
}
