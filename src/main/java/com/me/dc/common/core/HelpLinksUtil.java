/*
 * Builds the help-menu tree from a JSON file in the installation's conf folder. The file is parsed
 * once into a static cache. Each call then rebuilds fresh maps: entries failing
 * QuickLaunchUtil.isApplicable are dropped, "key" becomes a translated displayName, and id, icon
 * and action fields are copied. Links get their {placeholders} filled from product properties.
 * getSubLinks repeats this per nested level, and replacePlaceholders also strips a license
 * parameter before substitution.
 */
package com.me.dc.common.core;

import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.ems.framework.server.quicklaunch.core.QuickLaunchUtil;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.simple.parser.JSONParser;

/**
 * Builds the help links list from the tabcomponent-helplinks.json file.
 */
public class HelpLinksUtil {
    /**
     * Parsed file contents; stays null until a parse succeeds, and is not reloaded afterwards, so
     * later edits to the file are not seen while the class stays loaded.
     */
    private static List<Map<String, Object>> modulesJSON = null;
    protected static Logger logger = Logger.getLogger("AdminLogger");
    public static String replacePlaceholders(String url, Map<String, String> productProperties, Pattern regexPattern) {
    	String licenseType=LicenseProvider.getInstance().getLicenseType();
    	// Only this exact substring is removed, and before substitution, so non-"R" licenses (and
    	// no licence) get no licensedTo parameter.
    	if(!"R".equals(licenseType)&&url.contains("&lt2={licensedTo}")){
    		url=url.replace("&lt2={licensedTo}", "");
    	}
    	// The pattern's lazy group matches each {name} separately, so "{a}x{b}" gives two
    	// placeholders instead of one spanning match.
    	url = QuickLaunchUtil.replacePlaceHolders(url,productProperties,regexPattern);
    	logger.finer("final URL = " + url);
    	return url;
    }
    
    public static List<Map<String, Object>> getHelpLinkList() throws Exception {
    	String outFileName = SyMUtil.getInstallationDir() + File.separator + "conf" + File.separator + "tabcomponent-helplinks.json"; // NO I18N
    	
    	// Check if modulesJSON is already initialized
    	if (modulesJSON == null) {
	    	JSONParser jsonParser = new JSONParser();
	   	    // The reader is closed by try-with-resources; a missing or malformed file throws to
	   	    // the caller, the cache stays null, and the next call tries again.
	   	    try (FileReader reader = new FileReader(outFileName)) {
	   	        // The top level must be a JSON array of objects; the cast is unchecked, so a wrong
	   	        // shape fails later in the loop.
	   	        modulesJSON	= (List<Map<String, Object>>)jsonParser.parse(reader);
	   	    }
    	}
    	
    	// Product properties are fetched on every call, so placeholder values reflect current
    	// settings even though the file is cached.
    	Map<String, String> productProperties = com.me.devicemanagement.framework.server.util.SyMUtil.getProductLoaderProperties();
        List<Map<String, Object>> returnList = new ArrayList<>(modulesJSON.size());
        // Compiled once per call and passed down through every getSubLinks level.
        Pattern regexPattern = Pattern.compile("\\{(.*?)}"); // NO I18N
    	for (Map<String, Object> currentObj : modulesJSON) {
        	Map<String, Object> currentObjMap = new HashMap<String, Object>(currentObj.size());
                        
            // The "isApplicable" entry is unboxed from the returned map; an inapplicable entry is
            // skipped together with all of its sub-links.
            boolean specificHandling = (boolean)QuickLaunchUtil.isApplicable(currentObj, null).get("isApplicable");
            
            if(!specificHandling) {
            	continue;
            }
            currentObjMap.put("id", currentObj.get("id")); // No I18N
            currentObjMap.put("displayName", I18N.getMsg((String)currentObj.get("key"))); // No I18N
            // The top level copies icon only when it is non-null, while sub-links copy it whenever
            // the key exists.
            if (currentObj.get("icon") != null) {
            	currentObjMap.put("icon", currentObj.get("icon")); // No I18N
            }
            if (currentObj.containsKey("subLinks")) {
            	// A top-level entry may carry both sub-links and its own url, unlike nested
            	// entries, which get one or the other.
            	currentObjMap.put("subLinks", getSubLinks(currentObj, productProperties, regexPattern)); // No I18N
            }
            if (currentObj.containsKey("link")) {
            	currentObjMap.put("url", replacePlaceholders ((String)currentObj.get("link"), productProperties, regexPattern)); // No I18N
            }
            // Both keys must be present; an entry with only one of them gets neither copied.
            if (currentObj.containsKey("actionName") && currentObj.containsKey("actionType")){
                currentObjMap.put("actionName", currentObj.get("actionName"));//No I18N
                currentObjMap.put("actionType", currentObj.get("actionType"));//No I18N
            }
            returnList.add(currentObjMap);
        }
    	return returnList;
    }
    
    private static List<Map<String, Object>> getSubLinks(Map<String, Object> objectMap, Map<String, String> productProperties, Pattern regexPattern) throws Exception{
        List <Map<String, Object>> subLinksArr = (List <Map<String, Object>>) objectMap.get("subLinks");
        List <Map<String, Object>> subLinks = new ArrayList<Map<String, Object>>(subLinksArr.size());
        String tempLink;
        for (Map<String, Object> currentInnerObj : subLinksArr) {
        	boolean specificHandling = (boolean)QuickLaunchUtil.isApplicable(currentInnerObj, null).get("isApplicable");          
            if(!specificHandling) {
            	continue;
            }
            Map<String, Object> currentInnerObjMap = new HashMap<String, Object>();        	
            currentInnerObjMap.put("id", currentInnerObj.get("id")); // No I18N
            currentInnerObjMap.put("displayName", I18N.getMsg((String)currentInnerObj.get("key"))); // No I18N
            if(currentInnerObj.containsKey("icon")) {
            	currentInnerObjMap.put("icon", currentInnerObj.get("icon"));// No I18N
            }
            if(currentInnerObj.containsKey("subLinks")) {
            	// Recursion follows the JSON nesting, so depth is limited only by the file.
            	currentInnerObjMap.put("subLinks", getSubLinks(currentInnerObj, productProperties, regexPattern));// No I18N
            }
            else {
            	// A nested entry without subLinks is treated as a leaf and needs a "link" value to
            	// resolve into its url.
            	tempLink = (String)currentInnerObj.get("link");
            	tempLink = replacePlaceholders(tempLink, productProperties, regexPattern);
            	currentInnerObjMap.put("url", tempLink);// No I18N
            }
            if (currentInnerObj.containsKey("actionName") && currentInnerObj.containsKey("actionType")){
            	currentInnerObjMap.put("actionName", currentInnerObj.get("actionName"));//No I18N
            	currentInnerObjMap.put("actionType", currentInnerObj.get("actionType"));//No I18N
            }

            subLinks.add(currentInnerObjMap);
        }
        return subLinks;
    }
}
