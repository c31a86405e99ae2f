package com.adventnet.sym.server.inventory;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SDPInvDataPopulator {
    
    private Logger logger = Logger.getLogger("SDPIntegrationLog");

    /**
     * Codes 0 to 6 map to names and any other code gives "Unknown". In on-demand integration mode,
     * the number itself is returned as text.
     */
    private String osLicensStatus(int osType) {
        boolean bserviceDeskODEnabled = SolutionUtil.getInstance().isSDPODIntegrationMode();
        if (!bserviceDeskODEnabled) {
            String osStatusStr = "Unknown";
            if (osType == 0) {
                osStatusStr = "Unlicensed";
            } else if (osType == 1) {
                osStatusStr = "Licensed";
            } else if (osType == 2) {
                osStatusStr = "OOBGrace";
            } else if (osType == 3) {
                osStatusStr = "OOTGrace";
            } else if (osType == 4) {
                osStatusStr = "NonGenuineGrace";
            } else if (osType == 5) {
                osStatusStr = "Notification";
            } else if (osType == 6) {
                osStatusStr = "ExtendedGrace";
            }
            return osStatusStr;
        }
        // On-demand integration expects the raw status code
        return String.valueOf(osType);
    }

    /**
     * Builds iNoOfElements elements numbered 1 to n from the per-SID arrays. Lookups that fail
     * yield "" instead of throwing.
     */
    private Document createElementJSONPrinter(Document document, String sElementName, Element parentElement, ArrayList arrElementProperties, int iNoOfElements, JSONObject invJSON, boolean addUnderScore, boolean isDiffData) throws Exception {
        Element element = null;
        int iElementIndex = 0;
        try{
            JSONObject agentParams = (JSONObject) invJSON.get("AgentParams");
            int osType = agentParams.getInt("OS_PLATFORM");
            String SYSTEM_SID;
            // Per-user classes are keyed by this value; OS_PLATFORM 2 uses a different key from
            // every other platform.
            if (osType == 2) {
                SYSTEM_SID = "S-1-1-0";	
	    } else {
                SYSTEM_SID = "S-1-5-18";
	    }
            for (iElementIndex = 1; iElementIndex <= iNoOfElements; iElementIndex++) {
                if (addUnderScore) {
                    element = document.createElement(sElementName + "_" + String.valueOf(iElementIndex));
                } else {
                    element = document.createElement(sElementName);
                }
                Iterator iElementProperties = arrElementProperties.iterator();
                // This try is per element. A failure drops only the current element, which is not
                // appended, and the loop goes on to the next index.
                try{
                while (iElementProperties.hasNext()) {
                    HashMap hsElementProperty = (HashMap) iElementProperties.next();
                    String sPropertyValue = "";
                    if (hsElementProperty.get("PropertyID") != null) {
                        sPropertyValue = getJSONValue(invJSON, Integer.valueOf((String) hsElementProperty.get("ClassID")).intValue(), Integer.valueOf((String) hsElementProperty.get("PropertyID")).intValue(), SYSTEM_SID, iElementIndex);
                        if (hsElementProperty.get("MethodName") != null) {
                            // The method is looked up by name from the property map and must take
                            // (JSONObject, String, String). The index is passed as a one-based
                            // string.
                            sPropertyValue = (String) invoke("com.adventnet.sym.server.inventory.SDPInvDataPopulator", (String) hsElementProperty.get("MethodName"),
                            new Class[]{JSONObject.class, String.class, String.class}, new Object[]{invJSON, sPropertyValue, String.valueOf(iElementIndex)});
                        }
                    }
                    // DefaultValue wins over both the looked-up value and the MethodName result.
                    if (hsElementProperty.get("DefaultValue") != null) {
                        sPropertyValue = (String) hsElementProperty.get("DefaultValue");
                    }
                    // Because of operator precedence, only the first group depends on
                    // IfNULLRemoveAttribute; the later clauses skip a blank or "-" value for every
                    // property, flagged or not.
                    if (hsElementProperty.get("IfNULLRemoveAttribute") != null && (sPropertyValue == null || "".equals(sPropertyValue.trim()) || sPropertyValue.equalsIgnoreCase("-")) //No I18N
                            || sPropertyValue.equalsIgnoreCase("-") || "".equals(sPropertyValue.trim()) //No I18N
                            || sPropertyValue == null || sPropertyValue.equalsIgnoreCase("")
                            || (sPropertyValue == null || sPropertyValue.equalsIgnoreCase(""))) {
                        continue;
                    }
                    element.setAttribute((String) hsElementProperty.get("ElementName"), sPropertyValue);
                }
                parentElement.appendChild(element);
             }catch(Exception e){
                 logger.log(Level.INFO,"Exception while creating JSON element:"+e);
             }

        }
        }catch(Exception e){
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                String stacktrace = sw.toString();
            logger.log(Level.INFO,"Exception while creating JSON element:"+stacktrace);
	}
        return document;
    }

    /**
     * Builds one element per array entry, reading properties straight from that entry by
     * PropertyID. iElementIndex is the one-based position passed to MethodName.
     */
    private Document createDiffElement(Document document, String sElementName, Element parentElement, ArrayList arrElementProperties, int classID, JSONArray invJSONArray, boolean addUnderScore, JSONObject invJSON) throws JSONException {
        JSONObject jsonElement;
        Element element = null;
        Iterator iElementProperties;
        int iElementIndex = 1; 
        int lengthJSON=invJSONArray.length();
        for (int i=0 ; i < lengthJSON ; i++) {
            jsonElement = invJSONArray.getJSONObject(i);
            if (addUnderScore) {
                element = document.createElement(sElementName);
            } else {
                element = document.createElement(sElementName);
            }
            iElementProperties = arrElementProperties.iterator();
            while (iElementProperties.hasNext()) {
                HashMap hsElementProperty = (HashMap) iElementProperties.next();
                String sPropertyValue = "";
                if (hsElementProperty.get("PropertyID") != null) {
                    String propValue = String.valueOf(hsElementProperty.get("PropertyID"));
                    Object obj = null;
                    // The Computer IP (2219) is taken from the entry flagged primary rather than
                    // read directly.
                    if (sElementName.equalsIgnoreCase("Computer") && (Integer.valueOf((String) hsElementProperty.get("PropertyID")).intValue() ==2219)){
                       sPropertyValue = getPrimaryIpaddress(jsonElement,Integer.valueOf((String) hsElementProperty.get("ClassID")),Integer.valueOf((String) hsElementProperty.get("PropertyID")),iElementIndex, true);        
                    }else {
                        sPropertyValue = (String) JSONUtil.getJSONValue(jsonElement,propValue,obj);
                    }  
                    if (hsElementProperty.get("MethodName") != null) {
                        sPropertyValue = (String) invoke("com.adventnet.sym.server.inventory.SDPInvDataPopulator",
                        (String) hsElementProperty.get("MethodName"), new Class[]{JSONObject.class, String.class, String.class},
                                                     new Object[]{jsonElement, sPropertyValue, String.valueOf(iElementIndex)});
                    }
                }
                // DefaultValue wins over both the looked-up value and the MethodName result.
                if (hsElementProperty.get("DefaultValue") != null) {
                    sPropertyValue = (String) hsElementProperty.get("DefaultValue");
                }
                // A flagged property with a null or blank value is omitted.
                if(hsElementProperty.get("IfNULLRemoveAttribute") != null){
		    if(sPropertyValue == null || "".equals(sPropertyValue.trim())){
                        continue;
                    }                   
                }
                // Converts values by property ID after DefaultValue has been applied. Any failure
                // here omits the attribute, including a property with no PropertyID, since
                // Integer.valueOf of null throws.
                try{
                    if(Integer.valueOf((String) hsElementProperty.get("PropertyID")).intValue() == 1804 && sPropertyValue != null && !sPropertyValue.isEmpty()){
                        // 1804 holds epoch milliseconds and is formatted in the JVM default time
                        // zone; for example, 0 gives "19700101" under UTC.
                        Date date=new Date(Long.parseLong(sPropertyValue));
                        SimpleDateFormat df2 = new SimpleDateFormat("yyyyMMdd");
                        String dateText = df2.format(date);
                        sPropertyValue = dateText;
                    }
                    if(Integer.valueOf((String) hsElementProperty.get("PropertyID")).intValue() == 403 && sPropertyValue != null && !sPropertyValue.isEmpty()){
                        sPropertyValue =logicalDriverType( Integer.parseInt(sPropertyValue));
                    }
                    if(hsElementProperty.get("PropertyID") != null && Integer.valueOf((String) hsElementProperty.get("PropertyID")).intValue() == 121 && sPropertyValue != null && !sPropertyValue.isEmpty()){
                        sPropertyValue =osLicensStatus( Integer.parseInt(sPropertyValue));
                    }
                     // For 2002, any non-empty value is replaced by COMPUTER_NAME from AgentParams
                     // of the whole payload, not of this entry.
                     if(hsElementProperty.containsKey("PropertyID") && ((String) hsElementProperty.get("PropertyID"))!=null && Integer.valueOf((String) hsElementProperty.get("PropertyID")).intValue() == 2002 && sPropertyValue != null && !sPropertyValue.isEmpty()) {
                         sPropertyValue = SDPInvDataPopulator.getInstance().getDiffJSONValue(invJSON, "AgentParams", "COMPUTER_NAME",1);
                     }
                }catch(Exception e){
                    continue;
                }
                element.setAttribute((String) hsElementProperty.get("ElementName"), sPropertyValue);
            }
            parentElement.appendChild(element);
            iElementIndex++;
        }
        return document;
    }
    

    /**
     * Software and Key read from the per-SID arrays; other classes read from the plain class
     * array.
     */
    private Document createElementJSON(Document document, String sElementName, Element parentElement, ArrayList arrElementProperties, List indexList, JSONObject invJSON, boolean addUnderScore) {
        Element element = null;
        // A single try covers every element, so one failure stops all later elements, while
        // elements already appended stay in the document.
        try{
            JSONObject agentParams = (JSONObject) invJSON.get("AgentParams");
            int osType = agentParams.getInt("OS_PLATFORM");
            String SYSTEM_SID;
            if (osType == 2) {
                SYSTEM_SID = "S-1-1-0";	
	    } else {
                SYSTEM_SID = "S-1-5-18";
	    }
            // indexList holds zero-based positions. The name suffix is the running count, while
            // lookups use position + 1. Example: [3, 7] gives Software_1 from entry 4 and
            // Software_2 from entry 8.
            for (int i = 1; i <= indexList.size(); i++) {
                int iElementIndex = (Integer) indexList.get(i - 1) + 1;
                if (addUnderScore) {
                    element = document.createElement(sElementName + "_" + String.valueOf(i));
                } else {
                    element = document.createElement(sElementName);
                }
                Iterator iElementProperties = arrElementProperties.iterator();
                while (iElementProperties.hasNext()) {
                    HashMap hsElementProperty = (HashMap) iElementProperties.next();
                    String sPropertyValue = "";
                    if (hsElementProperty.get("PropertyID") != null) {
                        if(sElementName.equalsIgnoreCase("Software")){
                            sPropertyValue = getJSONValue(invJSON, Integer.valueOf((String) hsElementProperty.get("ClassID")).intValue(), Integer.valueOf((String) hsElementProperty.get("PropertyID")).intValue(), SYSTEM_SID, iElementIndex);
                        }else{
                            if(sElementName.equalsIgnoreCase("Key")){
                                sPropertyValue = getJSONValue(invJSON, Integer.valueOf((String) hsElementProperty.get("ClassID")).intValue(), Integer.valueOf((String) hsElementProperty.get("PropertyID")).intValue(), SYSTEM_SID, iElementIndex);
                            } else {
                                sPropertyValue = getJSONValue(invJSON, Integer.valueOf((String) hsElementProperty.get("ClassID")).intValue(), Integer.valueOf((String) hsElementProperty.get("PropertyID")).intValue(), iElementIndex);
                            }
                        }
                        // A blank or "Not Specified" 206 falls back to the first entry of class
                        // 20, property 2018. This runs before MethodName, so the method sees the
                        // fallback.
                        if(Integer.valueOf((String) hsElementProperty.get("PropertyID")).intValue() == 206 && (sPropertyValue == null || "".equals(sPropertyValue) || sPropertyValue.equalsIgnoreCase("Not Specified"))){
                            sPropertyValue = getJSONValue(invJSON , 20, 2018, 1);
                        }
                        if (hsElementProperty.get("MethodName") != null) {
                            sPropertyValue = (String) invoke("com.adventnet.sym.server.inventory.SDPInvDataPopulator", (String) hsElementProperty.get("MethodName"), new Class[]{JSONObject.class, String.class, String.class}, new Object[]{invJSON, sPropertyValue, String.valueOf(iElementIndex)});
                        }
                    }
                    if (hsElementProperty.get("DefaultValue") != null) {
                        sPropertyValue = (String) hsElementProperty.get("DefaultValue");
                    }
                    // Precedence makes the final clause unconditional, so an empty value is always
                    // dropped; a whitespace-only value is dropped only when IfNULLRemoveAttribute
                    // is set.
                    if (hsElementProperty.get("IfNULLRemoveAttribute") != null&&(sPropertyValue == null || "".equals(sPropertyValue.trim())) || sPropertyValue.equalsIgnoreCase(""))
                    {
                        continue;
                    }
                    element.setAttribute((String) hsElementProperty.get("ElementName"), sPropertyValue);
                }
                parentElement.appendChild(element);
            }
            
        }catch(Exception e){
            logger.log(Level.INFO,"Exception while creating JSON element:"+e.getMessage());
        }
       
        return document;
    }

    /**
     * OS platform 2 is the only value treated as Mac.
     */
    private boolean isMac(DataObject wmidataDO) {
        int osPlatform = InvDBUtil.getOSTypeForComputerTable(wmidataDO);
        if (osPlatform == 2) {
            return true;
        }
        return false;
    }
     /**
      * Here the class maps to an object, not an array, and index is ignored. A missing key or a
      * non-String value gives "".
      */
     public String getDiffJSONValue(JSONObject invJSON, String classID, String properID, int index) {
         String propValue ="";
        try{
              JSONObject propJSON = (JSONObject) invJSON.get(classID);
              propValue=(String) propJSON.get(properID);
        }catch(Exception e){  
            logger.log(Level.WARNING,"Exception while getting data for classId: "+classID);
        }
        return propValue; 
    }

    /**
     * index is one-based. An empty array gives "", and an out-of-range index is logged and also
     * gives "". optString makes a missing key "".
     */
    private String getJSONValue(JSONObject invJSON,int classID,int propKey,int index) {
        String sourceMethod = "getJSONValue";
        String propValue = "";
        try{
            if (invJSON.has(String.valueOf(classID))) {
                JSONArray propArrJSON = (JSONArray) invJSON.get(String.valueOf(classID));
                if(propArrJSON.length() > 0) {
                    JSONObject propJSON = (JSONObject) propArrJSON.get(index - 1);
                    propValue = (String) propJSON.optString(String.valueOf(propKey));
                }
            }
        }catch(Exception e){
            logger.log(Level.WARNING,"No value found in " + sourceMethod + "; classID - " + classID + ", propKey - " + propKey + ", index - " + index + "\t", e);
        } 
        return propValue;
    }

    /**
     * Returns property 2209 of the first entry whose propKey reads "true" (any case), or "" if
     * none does. index is used only in the log message.
     */
    private String getPrimaryIpaddress(JSONObject invJSON,int classID,int propKey,int index,boolean isDiff ) {
        String sourceMethod = "getJSONValue";
        String propValue = "";
        String propBValue = "";
        try{
            if(!isDiff){
                if (invJSON.has(String.valueOf(classID))) {
                    JSONArray propArrJSON = (JSONArray) invJSON.get(String.valueOf(classID));
                    for (int i =0; i<propArrJSON.length();i++){
                    JSONObject propJSON = (JSONObject) propArrJSON.get(i);
                    propBValue = propJSON.optString(String.valueOf(propKey));
                    if(propBValue !=null && propBValue.equalsIgnoreCase("true")){
                      propValue = propJSON.optString(String.valueOf("2209"));
                      return propValue;
                    } 
                    }
                }                
            }else {
                if (invJSON.has(String.valueOf(classID))) { 
                    JSONObject invClassdata = JSONUtil.getJSONObject(invJSON, Integer.toString(classID), null);
                    if (invClassdata != null) {
                        JSONArray addedDataArray = new JSONArray();
                        // In diff data the class holds arrays keyed by action. Only the first key
                        // present, checked in the order "0", "1", "2", is searched.
                        if (invClassdata.has("0")) {
                            addedDataArray = JSONUtil.getJSONArray(invClassdata, "0", new JSONArray());
                        } else if (invClassdata.has("1")) {
                            addedDataArray = JSONUtil.getJSONArray(invClassdata, "1", new JSONArray());
                        } else if (invClassdata.has("2")) {
                            addedDataArray = JSONUtil.getJSONArray(invClassdata, "2", new JSONArray());
                        }
                        for (int i = 0; i < addedDataArray.length(); i++) {
                            JSONObject propJSON = (JSONObject) addedDataArray.get(i);
                            propBValue = propJSON.optString(String.valueOf(propKey));
                            if (propBValue != null && propBValue.equalsIgnoreCase("true")) {
                                propValue = propJSON.optString(String.valueOf("2209"));
                                return propValue;
                            }
                        }
                    }
                }
            }
        }catch(Exception e){
            logger.log(Level.WARNING,"No value found in " + sourceMethod + "; classID - " + classID + ", propKey - " + propKey + ", index - " + index + "\t", e);
        }
        return propValue;
    }
    
    /**
     * Reads class -> SID key -> entry index - 1 -> property. Any failure, including a non-String
     * value, silently returns "".
     */
    private String getJSONValue(JSONObject invJSON,int classID,int propKey,String propertyValue,int index) {
        String sourceMethod = "getJSONValue";
        String propValue = "";
        try{
            JSONObject propArrJSON = (JSONObject) invJSON.get(String.valueOf(classID));
            JSONArray propJSON = (JSONArray) propArrJSON.get(propertyValue);
            propValue = (String) ((JSONObject) propJSON.get(index - 1)).get(String.valueOf(propKey));
        }catch(Exception e){
        } 
        return propValue;
    }

    /**
     * Always builds and adds a fresh map; the map passed in is not filled. IfNULLRemoveAttribute
     * is never set here.
     */
    private void addPropstoArraylist(HashMap hm, ArrayList arrElementProperties, String elementName, String propertyID, String methodName, String defaultValue,String classID) {
    
        hm = new HashMap();
        hm.put("ElementName", elementName);
        hm.put("PropertyID", propertyID);
        hm.put("ClassID",classID);
        if (methodName != null) {
            hm.put("MethodName", methodName);
        }
        if (defaultValue != null) {
            hm.put("DefaultValue", defaultValue);
        }
        arrElementProperties.add(hm);
    }

    private List getJSONIndexSearch(JSONObject invJSON,int classId, String searchProp,boolean isSearchWithKey) {
        String sourceMethod = "getJSONIndexSearch";
        List indexList = new ArrayList();
        try {
            JSONObject agentParams = (JSONObject) invJSON.get("AgentParams");
            int osType = agentParams.getInt("OS_PLATFORM");
            String SYSTEM_SID;
            if (osType == 2) {
                SYSTEM_SID = "S-1-1-0";	
	    } else {
                SYSTEM_SID = "S-1-5-18";
	    }
            JSONArray invJSONArray;
             // Classes 18 and 25 are stored per SID. A missing SID entry yields no indices instead
             // of an exception.
             if (classId == 18 || classId == 25) {
                try { 
                    invJSONArray = (JSONArray) ((JSONObject) invJSON.get(String.valueOf(classId))).get(SYSTEM_SID);
                }
                catch(Exception e){
                    logger.log(Level.INFO, "Exception in getting JSON Object for SYSTEM_SID");
                    invJSONArray = new JSONArray();
                }
            }else{
                  invJSONArray = (JSONArray) invJSON.get(String.valueOf(classId));
            }
            for (int i = 0; i < invJSONArray.length(); i++) {
                JSONObject inv = (JSONObject) invJSONArray.get(i);
                if (isSearchWithKey) {
                    if(inv.has(searchProp)) {
                        indexList.add(i);
                    }
                } else {
                    Iterator<String> propKeys = inv.keys();
                    while(propKeys.hasNext()) {
                        String propKey = propKeys.next();
                        // An entry is added once per matching value, so one entry can appear
                        // several times, and each copy becomes its own element. A value that is
                        // not a String throws, which ends the search and keeps only the indices
                        // found so far.
                        if (((String) inv.get(propKey)).contains(searchProp)) {
                            indexList.add(i);
                        }
                    }
                }
            }
        }catch(Exception e){
            logger.log(Level.INFO,"No value found in " + sourceMethod + "; classID - " + classId + ", searchProp - " + searchProp,e);
        }
        return indexList;
    }

    private int getJSONElementCount(JSONObject invJSON, int classId, boolean isDiffData) {
        JSONObject json = invJSON;
        String sourceMethod = "getJSONElementCount";
        int noOfElements = 0;
        JSONArray invJSONArray;
        if(isDiffData){
            try {
                if(invJSON.has(Integer.toString(classId))) {
                    invJSON.getJSONObject(Integer.toString(classId));
                    // -1 marks diff data present for the class as an object. It stays 0 when the
                    // class is missing or is not an object.
                    noOfElements = -1;
                } 
            } catch (Exception e) {
            }
        } else {
        try{
             // Yields 0 when the class is missing or is not an array.
             invJSONArray = (JSONArray) invJSON.get(String.valueOf(classId));
            noOfElements = invJSONArray.length();           
        }catch(Exception e){
        } 
        }
        return noOfElements;
    }

    /**
     * In full data, the count is the SID array length. In diff data, it is the first non-zero
     * action count. Errors leave 0.
     */
    private int getJSONIndexForInstalledSoftware(JSONObject invJSON,int classId, boolean isDiffData) {
        String sourceMethod = "getJSONIndexForInstalledSoftware";
        int softwareChanges = 0;
        if (!isDiffData) {
            try {
                JSONObject agentParams = (JSONObject) invJSON.get("AgentParams");
                int osType = agentParams.getInt("OS_PLATFORM");
                String SYSTEM_SID;
                if (osType == 2) {
                    SYSTEM_SID = "S-1-1-0";
                } else {
                    SYSTEM_SID = "S-1-5-18";
                }
                JSONObject softwareJSON = (JSONObject) invJSON.get(String.valueOf(classId));
                JSONArray propJSON = (JSONArray) softwareJSON.get(SYSTEM_SID);
                softwareChanges = propJSON.length();
            } catch (Exception e) {
                logger.log(Level.WARNING, "Exception in " + sourceMethod + " for classID - " + classId);
            }
        } else {
            try {
                if(invJSON.has(Integer.toString(classId))) {
                    JSONObject softwareData = invJSON.getJSONObject(Integer.toString(classId));
                    // Actions are tried in the order "0", "2", "1", and the first one with a
                    // non-zero count is used.
                    softwareChanges = getSoftwareScannedCount(softwareData, "0");
                    if (softwareChanges == 0) {
                        softwareChanges = getSoftwareScannedCount(softwareData, "2");
                    }
                    if (softwareChanges == 0) {
                        softwareChanges = getSoftwareScannedCount(softwareData, "1");
                    }
                } 
            } catch (Exception e) {
                logger.log(Level.WARNING, "Exception in " + sourceMethod + " for classID - " + classId);
            }
             
        }
        return softwareChanges;
    }

    /**
     * Returns the length of the first non-empty array in key iteration order, not a total across
     * keys, and 0 if the action is absent. A non-array value throws to the caller.
     */
    public int getSoftwareScannedCount(JSONObject softwareData, String action) {
        int softwareChanges = 0;
        if (softwareData.has(action)) {
            JSONObject softwares = softwareData.getJSONObject(action);
            for( Iterator<String> sysIds = softwares.keys(); sysIds.hasNext(); ) {
                String sysId = sysIds.next();
                JSONArray softwareItemsForSysId = softwares.getJSONArray(sysId);
                if(softwareItemsForSysId != null && !(softwareItemsForSysId.isEmpty()) ) {
                    return softwareItemsForSysId.length();
                }
            }
        }
        return softwareChanges;
    }
}
