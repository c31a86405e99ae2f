/*
 * Reads and writes the "uem-roles" custom attribute on WAF action rules, and uses it to decide
 * whether the current user may open a view. A view's roles are gathered from URL rules whose URL
 * names the view and whose action path has a brace segment mentioning "view". Module
 * configurations held in a JSON object supply the roles stamped onto a rule, and a missing module
 * name or configuration raises IAMSecurityException. Separately, it rewrites the "waf.temp.dir"
 * property in a security properties XML file under the server home so that it points at the server
 * temp directory plus WAF_TEMP_DIR.
 */
package com.me.ems.framework.security.waf;

import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.URLRule;
import com.adventnet.persistence.DataAccessException;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.utils.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class WAFUtils {

    private static final Logger logger = Logger.getLogger("SecurityFilter");

    /**
     * Takes the action rule that SecurityRequestWrapper matched for this request and hands it to
     * the rule-based overload.
     */
    public static String[] getUEMRolesConfigured(HttpServletRequest request){
        ActionRule urlActionRule = SecurityRequestWrapper.getInstance(request).getURLActionRule();
        return getUEMRolesConfigured(urlActionRule);
    }
    /**
     * Returns null when the rule is null or its attribute is absent or empty, so callers must
     * null-check. "A,B" gives ["A","B"], and entries are not trimmed, so "A, B" keeps a leading
     * space on its second role.
     */
    public static String[] getUEMRolesConfigured(ActionRule urlActionRule){

    	if(urlActionRule !=null) {
        String roleCustomAttribute = urlActionRule.getCustomAttribute("uem-roles");
        return (roleCustomAttribute != null && !roleCustomAttribute.isEmpty()) ? roleCustomAttribute.split(",") : null;
    	}  
        return null;
    }
    
    /**
     * Stores the string form of the module configuration's "roles" entry, which
     * getUEMRolesConfigured later splits on commas. A null or empty module name throws
     * MODULE_HEADER_NOT_AVAILABLE before any lookup.
     */
    public static void setUEMRolesToAuthorize(ActionRule rule, String moduleName, JSONObject moduleConfigurations) {
        if (moduleName != null && !moduleName.isEmpty()) {
            JSONObject configuration = getConfigurations(moduleConfigurations, moduleName);
            rule.setCustomAttribute("uem-roles", configuration.get("roles").toString());
        }else {
			throw new IAMSecurityException("MODULE_HEADER_NOT_AVAILABLE");
		}
    }
    /**
     * A result comes only from a present key whose value is a JSONObject. A null map, an absent
     * key, or a failed cast (caught and logged) all end in INVALID_CONFIGURATION. An empty map is
     * logged as severe first, then falls through to the same exception.
     */
    public static JSONObject getConfigurations(JSONObject moduleConfigurations, String moduleName) {
        if(moduleConfigurations == null || moduleConfigurations.isEmpty())
            logger.log(Level.SEVERE, "### Inside ExtendedSecurityProvider -> getConfigurations ### NO MODULE CONFIGURATIONS FOUND IN JSON OBJECT, EITHER NO CONFIGURATIONS OR CHECKSUM FAILED ");
        try {
            if (moduleConfigurations != null && moduleConfigurations.containsKey(moduleName)) {
                return (JSONObject) moduleConfigurations.get(moduleName);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "### Inside ExtendedSecurityProvider -> getConfigurations ### ", ex);
        }
        throw new IAMSecurityException("INVALID_CONFIGURATION");
    }
    
    /**
     * Maps the view ID to a view name first. An unknown ID gives a null name and returns false.
     * "EIOverview" skips both the URL-rule lookup and the admin check and requires only
     * EndpointIntelligence_Read. Other views pass for admins, or for users who share at least one
     * role with the view.
     */
    public static boolean isViewFilterAccessibleForUser(String contextPath, String viewID, Long loginID) throws Exception {
        boolean isAccessible = false;
        try {
            Object viewNameObj = SyMUtil.getViewParamData("VIEW_ID", viewID, "VIEW_NAME");
            String viewName = viewNameObj == null ? null : (String) viewNameObj;
            if(viewName != null && viewName.equalsIgnoreCase("EIOverview")) {
            	List<String> viewRoles = new ArrayList<>(Arrays.asList("EndpointIntelligence_Read"));
                List<String> currentUserRoles = ApiFactoryProvider.getAuthUtilAccessAPI().getRoles();
                isAccessible = viewRoles != null && currentUserRoles != null && viewRoles.stream().anyMatch(currentUserRoles::contains);
                return isAccessible;
            }
            else if(viewName != null) {
                List<String> viewRoles = getViewRoles(contextPath, viewName);
                logger.log(Level.FINE, "Roles Fetched for Mickey View {0} - {1} is {2}", new Object[]{viewName, viewID, viewRoles});
                // The admin check runs after getViewRoles, so a view with no matching URL rule
                // fails with URLNotConfigured even for an admin.
                if (DMUserHandler.isUserInAdminRole(loginID)) {
                    isAccessible = true;
                }
                else {
                    List<String> currentUserRoles = ApiFactoryProvider.getAuthUtilAccessAPI().getRoles();
                    isAccessible = viewRoles != null && currentUserRoles != null && viewRoles.stream().anyMatch(currentUserRoles::contains);
                }
            }
            return isAccessible;
        } 
		catch (Exception ex) 
		{
			logger.log(Level.WARNING, "Exception in validating View Filter Accessibility for viewid: " + viewID + " : ", ex);
			// Every failure is rethrown as a plain Exception whose message is "DBError",
			// "URLNotConfigured" (the NoSuchElementException from getViewRoles) or "Unknown".
			// Callers can only tell them apart by message.
			if (ex instanceof DataAccessException) 
			{
				throw new Exception("DBError");
			} 
			else if (ex instanceof NoSuchElementException) 
			{
				throw new Exception("URLNotConfigured");
			} 
			else 
			{
				throw new Exception("Unknown");
			}
		}
    }
    
    /**
     * Rules are read from the filter instance keyed by the context path's string form. View "Foo"
     * matches URLs containing "/Foo(", "/Foo." or "/Foo_", so "/FooBar.do" is not matched.
     */
    public static List<String> getViewRoles(Object contextPath, String viewName) {
        List<URLRule> filteredUrls = SecurityFilterProperties.FILTER_INSTANCES.get(contextPath.toString()).getAllURLRule()
                .stream().filter(rule -> rule.getUrl().contains("/" + viewName + "(") || rule.getUrl().contains("/" + viewName + ".") || rule.getUrl().contains("/" + viewName + "_"))
                .collect(Collectors.toList());
        logger.log(Level.FINE, "filteredUrls for viewname: {0} - {1}", new Object[]{viewName, filteredUrls});
        if (filteredUrls.isEmpty()) {
            logger.log(Level.WARNING, "filteredUrls not available for viewname: {0}", new Object[]{viewName});
            throw new NoSuchElementException("URLNotConfigured");
        }
        List<ActionRule> actionRules = new ArrayList<>();
        filteredUrls.stream().map(URLRule::getAllActionRule).forEach(actions -> {
            // Keeps an action only if the text between its last "{" and last "}" contains "view"
            // in any case. For example, "/x/{viewId}" is kept and "/x/{id}" is dropped.
            actionRules.addAll(actions.stream()
                    .filter(actionRule -> actionRule.getPath().contains("{") && actionRule.getPath().contains("}") && actionRule.getPath().substring(actionRule.getPath().lastIndexOf("{") + 1,
                            actionRule.getPath().lastIndexOf("}")).toLowerCase().contains("view"))
                    .collect(Collectors.toList()));
        });
        logger.log(Level.FINE, "actionRules: {0}", new Object[]{actionRules});
        // The set removes duplicate roles across rules, so the returned list has no defined order.
        // The list is empty when matched rules carry no roles, and then every non-admin is denied.
        Set<String> roleSet = new HashSet<>();
        if (actionRules != null && !actionRules.isEmpty()) {
            for (ActionRule rule : actionRules) {
                String[] ruleRoles = getUEMRolesConfigured(rule);
                if (ruleRoles != null) {
                    roleSet.addAll(Arrays.asList(ruleRoles));
                }
            }
        }
        List<String> viewRoles = new ArrayList<>(roleSet);
        logger.log(Level.FINE, "viewRoles for viewName: {0} - {1}", new Object[]{viewName, viewRoles});
        return viewRoles;
    }

    /**
     * Any exception is logged and swallowed, leaving the properties file as it was. The relative
     * path is appended to the canonical server home after a separator.
     */
    public static void configureWAFTempDirectory(String propertiesRelativePath) {
        try {
            String serverHome = new File(ApiFactoryProvider.getUtilAccessAPI().getServerHome()).getCanonicalPath() + File.separator;
            String securityPropertiesFilePath = serverHome + propertiesRelativePath;
            String serverTempDirectory = SyMUtil.getServerTempDirectory();
            processTempDir(serverTempDirectory, securityPropertiesFilePath);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while configuring temporary directory: {0}", e);
        }
    }

    /**
     * Only the first "properties" element is searched. Only the first property named
     * "waf.temp.dir", compared case-insensitively, is handled, because of the break.
     */
    private static void processTempDir(String serverTempDirectory, String securityPropertiesFilePath) throws IOException, SAXException, TransformerException {
        Document document = SecurityUtil.getDocumentBuilder().parse(securityPropertiesFilePath);
        Element root = document.getDocumentElement();
        Element properties = (Element) root.getElementsByTagName("properties").item(0);
        NodeList propertyList = properties.getElementsByTagName("property");
        for (int i = 0; i < propertyList.getLength(); i++) {
            Element propertyElement = (Element) propertyList.item(i);
            if (!propertyElement.getAttribute("name").equalsIgnoreCase("waf.temp.dir")) {
                continue;
            }
            // The configured value is canonicalised before comparison, so an equivalent path
            // written differently does not cause a rewrite.
            String tempDirPath = new File(propertyElement.getAttribute("value")).getCanonicalPath();
            // This append to the parameter runs at most once, since the loop breaks right after
            // handling the matching property.
            serverTempDirectory += WAFConstants.WAF_TEMP_DIR;
            logger.log(Level.INFO, "Server temp directory with WAF : {0}, waf.temp.dir: {1}", new Object[]{serverTempDirectory, tempDirPath});
            // The file is written only when the path differs, so repeated runs with a correct
            // value leave it untouched.
            if (!tempDirPath.equals(serverTempDirectory)) {
                propertyElement.setAttribute("value", serverTempDirectory);
                // Serialises the whole modified DOM back over the same file it was parsed from.
                XMLUtils.getTransformerInstance().transform(new DOMSource(document), new StreamResult(new File(securityPropertiesFilePath)));
                logger.log(Level.INFO, "Updated waf temp directory path: {0}", serverTempDirectory);
            }
            break;
        }
    }
}
