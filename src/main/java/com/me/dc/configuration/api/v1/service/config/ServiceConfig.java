/*
 * Turns a service-control request into stored rows and back. setConfigProps checks an input map
 * and converts the action and startup-type words into the integer codes held in the object's
 * fields. getDataObject then writes one ServiceConfig row per element of the passed array, all
 * tied to the CONFIG_DATA_ID of the first ConfigData row. populateConfigDetails reads those rows
 * back and converts the codes to words, so a stored configuration can be returned in the same
 * shape it was submitted in.
 */
package com.me.dc.configuration.api.v1.service.config;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.core.Configuration;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceConfig implements Configuration {

    private static Logger configActionlog = Logger.getLogger("ConfigActionLogger");
    public static final String SERVICE_NAME = "serviceName";
    public static final String ACTION = "action";
    public static final String DESCRIPTION = "description";
    public static final String SERVICE_TYPE = "serviceType";
    public static final String DISPLAY_NAME = "displayName";
    /**
     * These defaults hold until setConfigProps replaces them; getDataObject reads these fields
     * from the array elements, not from the instance it is called on.
     */
    private String serviceName = "";
    private String displayName = "";
    private Integer action = 1; //0--->STOP,1-->DONTMODIFY,3-->RESTART,4-->START
    private Integer serviceType = 0; //0-->DONTMODIFY,2-->AUTOMATIC,3-->MANUAL,4-->DISABLED,5-->AUTOMATIC DELAY START
    
    @Override
    public void setConfigProps(LinkedHashMap configHash, Properties props) throws DCAPIException {
        // All three keys must be present but need not be valid: a present but unrecognized action
        // or type word is accepted and falls back to the do-not-modify code.
        if (configHash.get(SERVICE_NAME) == null || configHash.get(SERVICE_TYPE) == null  || configHash.get(ACTION) == null) {
            configActionlog.log(Level.SEVERE, "Config Input fields missing for Service Config...");
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, "dc.config.errormsg.input_missing", new String[0]);
        }
        else
        {
            serviceName = (String) configHash.get(SERVICE_NAME);
            //displayName is optional param. if not given set it as " "
            displayName = configHash.get(DISPLAY_NAME) == null ? " " : (String) configHash.get(DISPLAY_NAME);
            action = getValueActions(configHash,ACTION);
            serviceType = getValueServiceType(configHash,SERVICE_TYPE);
        }
    }
    
    
    /**
     * The word is matched case-insensitively, so "Start" and "START" both give 4. Any other word,
     * including "dontModify", keeps 1, which is how the "dontModify" output of getStrValueActions
     * maps back to 1. A non-String value fails the cast with ClassCastException.
     */
    private Integer getValueActions(LinkedHashMap configHash, String propertyName){
        Integer value = 1;
        if (configHash.get(propertyName) != null) {
            String actionString = (String)configHash.get(propertyName);
            if(actionString.equalsIgnoreCase("start")){
                value = 4;
            }else if(actionString.equalsIgnoreCase("restart")){
                value = 3;
            }else if(actionString.equalsIgnoreCase("stop")){
                value = 0;
            }
        }
        return value;
    }
    
    /**
     * Uses the same scheme as getValueActions for startup types: "Automatic" gives 2, while an
     * unknown word such as "boot" leaves 0, the do-not-modify code.
     */
    private Integer getValueServiceType(LinkedHashMap configHash, String propertyName){
        Integer value = 0;
        if (configHash.get(propertyName) != null) {
            String actionString = (String)configHash.get(propertyName);
            if(actionString.equalsIgnoreCase("manual")){
                value = 3;
            }else if(actionString.equalsIgnoreCase("disabled")){
                value = 4;
            }else if(actionString.equalsIgnoreCase("automatic")){
                value = 2;
            }else if(actionString.equalsIgnoreCase("automaticDelayedStart")){
                value = 5;
            }
        }
        return value;
    }

    @Override
    public DataObject getDataObject(Configuration[] configDetails, DataObject dataObject) throws SyMException, DataAccessException {
        try {
            // Each element becomes its own row, so three ServiceConfig objects yield three
            // ServiceConfig rows sharing one CONFIG_DATA_ID; an empty array adds no rows.
            int length = configDetails.length;
            for(int i=0;i<length;i++)
            {
                // The ConfigData row must already be in the DataObject. Its ID is read again on
                // every pass, and each pass gets the same row because only ServiceConfig rows are
                // added.
                Row configData = dataObject.getFirstRow("ConfigData");
                Object configDataID = configData.get("CONFIG_DATA_ID");
                ServiceConfig serviceConfig = (ServiceConfig) configDetails[i]; //Because configDetails[] consist of ServiceConfig Objects only
                Row serviceRow = new Row("ServiceConfig");
                serviceRow.set("CONFIG_DATA_ID", configDataID);
                serviceRow.set("SERVICE_NAME", serviceConfig.serviceName);
                serviceRow.set("DISPLAY_NAME", serviceConfig.displayName);
                serviceRow.set("ACTION", serviceConfig.action);
                serviceRow.set("SERVICE_TYPE", serviceConfig.serviceType);
                dataObject.addRow(serviceRow);
            }
            configActionlog.log(Level.INFO, "Mac NetworkShare Row constructed for Service Config...");
            configActionlog.log(Level.INFO, "Config DO constructed for Service Config");
            return dataObject;
        } catch (DataAccessException ex) {
            configActionlog.log(Level.SEVERE, "Caught exception while constructing DO for Service Config.", ex);
            throw new SyMException(1001, (Throwable) ex);
        }
    }

    @Override
    public ArrayList populateConfigDetails(final DataObject configDO) throws SyMException {
        ArrayList configDetailsArray = new ArrayList();
        try {
            // An empty DataObject yields an empty list rather than an error.
            if (!configDO.isEmpty()) {
                Iterator iterator = configDO.getRows("ServiceConfig");
                while (iterator.hasNext()) {
                    LinkedHashMap serviceHash = new LinkedHashMap();
                    Row serviceRow = (Row) iterator.next();
                    serviceHash.put(SERVICE_NAME, serviceRow.get("SERVICE_NAME"));
                    serviceHash.put(DISPLAY_NAME, serviceRow.get("DISPLAY_NAME"));
                    // The stored Integer codes are unboxed inside the converters, so a null
                    // SERVICE_TYPE or ACTION value raises NullPointerException, which the catch
                    // below wraps as SyMException 1002.
                    serviceHash.put(SERVICE_TYPE, this.getStrValueServiceType((Integer) serviceRow.get("SERVICE_TYPE")));
                    serviceHash.put(ACTION, this.getStrValueActions((Integer) serviceRow.get("ACTION")));
                    configDetailsArray.add(serviceHash);
                }
            }
            return configDetailsArray;
        }
        catch (Exception exp) {
            configActionlog.log(Level.SEVERE, "Caught exception while populating config details for Service Config.", exp);
            throw new SyMException(1002, exp);
        }
    }
    
    /**
     * Reverses getValueActions: codes 4, 3 and 0 map back to words, and every other code,
     * including 1, becomes "dontModify".
     */
    private String getStrValueActions(Integer action){
        String value = "dontModify";
        if(action == 4){
            value = "start";
        }else if(action == 3){
            value = "restart";
        }else if(action == 0){
            value = "stop";
        }
        return value;
    }
    
    /**
     * Reverses getValueServiceType: codes 2 to 5 map to words, and any other code, including 0,
     * becomes "dontModify".
     */
    private String getStrValueServiceType(Integer serviceType){
        String value = "dontModify";
        if(serviceType == 3){
            value = "manual";
        }else if(serviceType == 4){
            value = "disabled";
        }else if(serviceType == 2){
            value = "automatic";
        }else if(serviceType == 5){
            value = "automaticDelayedStart";
        }
        return value;
    }

 
}
