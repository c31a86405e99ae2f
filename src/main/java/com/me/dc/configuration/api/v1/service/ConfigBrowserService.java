/*
 * Serves the resource-browser endpoints: lists of branch offices, managed domains or domain
 * objects filtered by search text, Active Directory OU tree levels, shared printers, and network
 * elements from domains down to files. getNetworkTree is the main path for network elements. It
 * turns the expanded type and the browse target into numeric levels, fetches children through
 * WinAccessProvider with or without stored credentials, prunes the list in place with one of the
 * filter methods, and then turns each element into a Node through convertToNodeList. The resAction
 * field is shared per instance and supplies sorting, OU names and member counts. Failures are
 * logged and then rethrown as SyMException or wrapped as DCAPIException.
 */
package com.me.dc.configuration.api.v1.service;

import com.adventnet.sym.server.NativeException;
import com.adventnet.sym.server.admin.ConfigCredentialsHandler;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMHandler;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.admin.WANUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.webclient.configurations.ConfigurationUtil;
import com.adventnet.sym.webclient.configurations.ResourceBrowserAction;
import com.adventnet.sym.winaccess.NetworkElementProvider;
import com.adventnet.sym.winaccess.WinAccessProvider;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.common.api.v1.model.Node;
import com.me.dc.configuration.api.v1.util.ConfigCollectionUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.I18NUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class ConfigBrowserService
{
    /**
     * Static logger shared by all instances, used for error logs and for the credential path
     * messages.
     */
    private static Logger out = Logger.getLogger("ConfigLogger");
    /**
     * Per-instance helper. getResourceBrowserValueList uses it for sorting, and
     * getResourceTreeList uses it for OU names and member counts.
     */
    ResourceBrowserAction resAction = new ResourceBrowserAction();

    /**
     * The three default administrative shares that filterDefaultFolder removes; the names are
     * compared ignoring case.
     */
    private static final String DEFAULT_SHARE_FOLDER_IPC = "IPC$";
    private static final String DEFAULT_SHARE_FOLDER_ADMIN = "ADMIN$";
    private static final String DEFAULT_SHARE_FOLDER_PRINT = "PRINT$";

    /**
     * Object type passed to getADObjects to fetch organizational units, and stored as "type" in
     * the tree's parent hash.
     */
    private static final int AD_OU_TYPE = 6;

    /**
     * On success the map always holds "valueList". targetType is lower-cased and looked up in the
     * browser constants table. A missing key makes parseInt receive null and throw
     * NumberFormatException, which is not caught here. Code 15 lists branches, code 8 lists
     * managed domains, and any other code is looked up in scopeDomain.
     */
    public Map getResourceBrowserValueList(String targetType, String scopeDomain, String searchCriteria,
            Long customerId, Long userId) throws SyMException
    {

        Map targetListMap = new HashMap();

        int browser = 0;
        // branchId is never assigned, so getValueList always receives null here.
        Long branchId = null;
        List valueList = new ArrayList();
        try
        {
            Hashtable browserConstants = ConfigCollectionUtil.getInstance().getBrowserConstants();

            browser = Integer.parseInt((String) browserConstants.get(targetType.toLowerCase()));

            // Browser 15 lists branch labels. A user in the All_Managed_Computer role sees every
            // branch; any other user sees only branches whose name appears in their remote office
            // mapping.
            if (browser == 15)
            {
                boolean isAllManagedCmpUser = DCCoreUserHandler.isUserInRole(userId, "All_Managed_Computer");
                if (isAllManagedCmpUser)
                {
                    List temp = WANUtil.getInstance().getBranchToDomainRelList();

                    for (int i = 0; i < temp.size(); i++)
                    {
                        Properties tempProp = (Properties) temp.get(i);
                        Hashtable ht = new Hashtable();

                        // Each branch entry carries its label as "name" plus blank domainName and
                        // objectGUID.
                        ht.put("name", tempProp.get("BRANCH_LABEL"));
                        ht.put("domainName", "");
                        ht.put("objectGUID", "");

                        valueList.add(ht);
                    }
                }
                else
                {
                    ArrayList roNameScopeList = new ArrayList();
                    // If the mapping is null, roNameScopeList stays empty and no branch is added
                    // for this user.
                    List roScopeList = com.adventnet.sym.server.authentication.DCCoreUserHandler.getUserMappingRO(userId);

                    if (roScopeList != null)
                    {
                        for (int m = 0; m < roScopeList.size(); m++)
                        {
                            Hashtable hash = (Hashtable) roScopeList.get(m);
                            String roName = (String) hash.get("REMOTE_OFF_NAME");
                            roNameScopeList.add(roName);
                        }
                    }
                    List temp = WANUtil.getInstance().getBranchToDomainRelList();

                    for (int i = 0; i < temp.size(); i++)
                    {
                        Properties tempProp = (Properties) temp.get(i);
                        String label = (String) tempProp.get("BRANCH_LABEL");
                        // The mapping holds office names while the relation list holds labels, so
                        // each label is turned into its branch name before matching. The entry
                        // itself still stores the label.
                        String name = WANUtil.getInstance().getBranchNameFromBranchLabel(label);
                        if (roNameScopeList.contains(name))
                        {
                            Hashtable ht = new Hashtable();
                            ht.put("name", label);
                            ht.put("domainName", "");
                            ht.put("objectGUID", "");
                            valueList.add(ht);
                        }
                    }
                }
            }
            else if (browser == 8)
            {
                // Browser 8 maps each managed domain's NAME, RESOURCE_TYPE and RESOURCE_ID to
                // name, type and objectGUID. No search filter or sorting is applied on this path.
                List temp = SoMHandler.getInstance().getAllManagedDomains();

                for (int i = 0; i < temp.size(); i++)
                {
                    Properties prop = (Properties) temp.get(i);
                    Hashtable ht = new Hashtable();
                    ht.put("name", prop.get("NAME"));
                    ht.put("type", prop.get("RESOURCE_TYPE"));
                    ht.put("objectGUID", prop.get("RESOURCE_ID"));
                    valueList.add(ht);
                }

            }
            else if (!scopeDomain.equals(""))
            {
                valueList = ConfigurationUtil.getInstance().getValueList(browser, scopeDomain, customerId, branchId, "", 1, new ArrayList(), userId);
                // The search is a case-insensitive substring test on each entry's "name". For
                // example, "srv" keeps "WebSRV01".
                if (searchCriteria != null && !searchCriteria.equals(""))
                {
                    searchCriteria = searchCriteria.toLowerCase();
                    ArrayList criteriaList = new ArrayList();
                    String names = "";
                    for (int i = 0; i < valueList.size(); i++)
                    {
                        names = (String) ((Hashtable) valueList.get(i)).get("name");
                        if (names.toLowerCase().indexOf(searchCriteria) != -1)
                        {
                            criteriaList.add(valueList.get(i));
                        }
                    }
                    valueList = criteriaList;
                }
                int len = 0;
                if (valueList != null)
                {
                    len = valueList.size();
                    // The result is sorted by name through resAction. A null list from
                    // getValueList becomes an empty list.
                    valueList = resAction.getAlphabeticallySortedList(valueList);
                }
                else
                {
                    valueList = new ArrayList();
                }

            }
            // Search filtering and sorting happen only on the scopeDomain path; the branch and
            // domain lists are returned in source order.
            targetListMap.put("valueList", valueList);
        }
        catch (SyMException ex)
        {
            out.log(Level.SEVERE, "exception while retriving values for resource browser", ex);

            // The same exception is rethrown after logging, so callers see the original
            // SyMException.
            throw ex;
        }

        return targetListMap;
    }

    /**
     * A non-empty objectGUID loads the child OUs of that OU and its name. A null or empty
     * objectGUID is treated as the root: ouName and objectGUID both become "rootElement". The
     * domain's top-level OUs are loaded only when scope of management is defined and domainName is
     * non-empty.
     */
    public Map getResourceTreeList(String domainName, String objectGUID) throws SyMException
    {
        Map ouList = new HashMap();
        String ouName;
        List valueList = new ArrayList();
        try
        {
            if(objectGUID != null){
                if(!objectGUID.equals("")){
                    valueList = DCApiFactoryProvider.getDCADAccessAPI().getADObjects(domainName, AD_OU_TYPE, objectGUID, ConfigurationUtil.getInstance().getAttributesList(), 1);
                    ouName = resAction.getObjectName(domainName, objectGUID);                    
                }else{
                    boolean somDefined = SoMUtil.getInstance().isSoMDefined();
                    if(somDefined){
                        if(domainName != null && domainName.length() > 0){
                            // A null parent GUID asks getADObjects for the top-level OUs of the
                            // domain.
                            valueList = DCApiFactoryProvider.getDCADAccessAPI().getADObjects(domainName, AD_OU_TYPE, null, ConfigurationUtil.getInstance().getAttributesList(), 1);
                        }
                        ouName = "rootElement";
                        objectGUID = "rootElement";
                    }else{
                        ouName = "rootElement";
                        objectGUID = "rootElement";
                    }                    
                }
            }else{
                boolean somDefined = SoMUtil.getInstance().isSoMDefined();
                if(somDefined){
                    if(domainName != null && domainName.length() > 0){
                        valueList = DCApiFactoryProvider.getDCADAccessAPI().getADObjects(domainName, AD_OU_TYPE, null, ConfigurationUtil.getInstance().getAttributesList(), 1);
                    }
                    ouName = "rootElement";
                    objectGUID = "rootElement";
                }else{
                    ouName = "rootElement";
                    objectGUID = "rootElement";
                }                    
            }
            Hashtable parentHash = new Hashtable();
            parentHash.put("name", ouName);
            parentHash.put("objectGUID", objectGUID);
            parentHash.put("type", AD_OU_TYPE);
            // Member counts are added only when not in MSP/SAS mode. putAll lets any key returned
            // in prop overwrite name, objectGUID or type.
            if (ouName != null && !ouName.equals("") && !CustomerInfoUtil.getInstance().isMSPorSAS()) {
                Properties prop = resAction.getMembersCount(domainName, ouName, objectGUID);
                parentHash.putAll(prop);
            }
            // hasChildren reflects only whether this call found child OUs; it is not a separate
            // lookup.
            if (valueList.size() > 0) {
                parentHash.put("hasChildren", true);
            } else {
                parentHash.put("hasChildren", false);
            }
            ouList.put("valueList", valueList);
            ouList.put("parentHash", parentHash);
        } catch (SyMException ex) {
            out.log(Level.SEVERE, "exception while retriving values in getResourceTreeList", ex);
            // Only SyMException is caught. It is logged and wrapped in a new SyMException with
            // code 1001.
            throw new SyMException(1001, ex);
        }

        return ouList;
    }

    /**
     * Returns null, not an empty list, when the provider returns null. NativeException and any
     * other exception both become INTERNAL_ERROR with the same message key.
     */
    public List getPrinterList() throws DCAPIException
    {
        List convertedList = null;
        try
        {
            List valueList = WinAccessProvider.getInstance().getSharedPrinters();

            if (valueList != null)
            {
                convertedList = convertToPropertiesList(valueList);
            }
        }
        catch (NativeException ex)
        {
            out.log(Level.WARNING, "NativeException occured in printerBrowser", ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
        catch (Exception ex)
        {
            out.log(Level.WARNING, "Caught exception while retrieving printer list: ", ex);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }

        return convertedList;
    }

    /**
     * Each entry keeps its raw value as actualValue and gets a displayName with double backslashes
     * removed. Every element is cast to String, so a non-String element throws ClassCastException.
     */
    private List convertToPropertiesList(List valueList)
    {
        List convertedList = new ArrayList();
        Properties prop = null;
        for (int i = 0; i < valueList.size(); i++)
        {
            prop = new Properties();
            prop.put("actualValue", valueList.get(i));
            prop.put("displayName", changeDisplay((String) valueList.get(i)));
            convertedList.add(prop);
        }
        return convertedList;
    }

    // Removes every "\\" sequence from the given path
    private String changeDisplay(String changedlink)
    {
        // identify is two backslash characters. The search is repeated after each cut, so a\\\b
        // (three backslashes) loses the first pair and becomes a\b; a single backslash is kept.
        String identify = "\\\\";
        String replace = "";
        int pos = -1;

        while (changedlink.indexOf(identify) > -1)
        {
            pos = changedlink.indexOf(identify);
            changedlink = changedlink.substring(0, pos) + replace + changedlink.substring(pos + identify.length(), changedlink.length());
        }
        return changedlink;
    }

    public List getNetworkTree(String type, String name, String path, String domainName, String parentId, String browseType, String fileType, Long credentialId, Long customerID, String selectType) throws DCAPIException
    {
        Boolean selectable = true;
        if (selectType.equalsIgnoreCase("checkbox") && (type.equalsIgnoreCase("domain") || type.equalsIgnoreCase("computer")))
        {
            selectable = false;
        }
        // A domain request returns the managed domain list before the try block, so its
        // DCAPIException reaches the caller unwrapped. A null selectType or type throws
        // NullPointerException above this point, outside the handlers.
        if (type.equalsIgnoreCase("domain"))
        {
            return getManageDomainTree(false);
        }
        try
        {
            if (browseType == null || browseType.equals(""))
            {
                // A missing browse target defaults to "File".
                browseType = "File";
            }
            // Levels are computer 2, networkDrive 3, Folder and File 4, and anything else 1.
            // Children are fetched only when the expanded type's level is not deeper than the
            // target. For example, type "Folder" (4) with browseType "networkDrive" (3) fetches
            // nothing and returns an empty list.
            Integer browseVal = getNetworkElementChildBrowseTypeValue(browseType);
            Integer typeVal = getNetworkElementChildBrowseTypeValue(type);
            List networkElementList = new ArrayList();
            if (typeVal <= browseVal)
            {
                // With a credentialId, the stored credential for this customer supplies the user
                // and password. If the credential is missing or empty, both stay null and the
                // credential overload is still called. domainName is not passed on this path.
                if (credentialId != null)
                {
                    Properties propCredential = ConfigCredentialsHandler.getInstance().getCredential(customerID, credentialId);
                    String userName = null;
                    String password = null;
                    if (propCredential != null && !propCredential.isEmpty())
                    {
                        userName = (String) propCredential.get("userName");
                        password = (String) propCredential.get("password");
                        out.log(Level.INFO, "Getting nw elements with credentials...");
                    }
                    else
                    {
                        out.log(Level.INFO, "Getting nw elements with out credentials...");
                    }
                    networkElementList = WinAccessProvider.addNEChildren(userName, password, name, path, typeVal);
                }
                else
                {
                    networkElementList = WinAccessProvider.addNEChildren(domainName, name, path, typeVal);
                }
                // These browseType tests are case-sensitive, while the level mapping ignores case,
                // so "folder" gets level 4 but no filtering. Folder browsing at level 4 keeps only
                // type-4 elements, and at level 3 it drops the default shares. File browsing at
                // level 4 with a fileType filters by extension.
                if (browseType.equals("Folder") && typeVal == 4)
                {
                    filterFiles(networkElementList);
                }
                else if (browseType.equals("Folder") && typeVal == 3)
                {
                    filterDefaultFolder(networkElementList);
                }
                else if (typeVal == 4 && browseType.equalsIgnoreCase("File") && fileType != null && !fileType.equals(""))
                {
                    filterFiles(networkElementList, fileType);
                }
            }
            return convertToNodeList(networkElementList, domainName, parentId, type, browseType);
        }
        catch (SyMException se)
        {
            try
            {
                // The SyMException message is expected to contain "[i18n]". The text from that
                // marker is parsed and turned into localized remarks, and CRLF pairs are removed.
                String errorStr = se.getMessage();
                errorStr = errorStr.substring(errorStr.indexOf("[i18n]"));
                String[] I18nString = I18NUtil.parseI18NString(errorStr);
                errorStr = I18NUtil.transformRemarks(I18nString[0], I18nString[1]);
                throw new DCAPIException(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.CONFIG_NATIVE_EXCEPTION, errorStr.replace("\r\n", ""));
            }
            catch (DCAPIException de)
            {
                // Rethrows the DCAPIException built just above, so the generic catch below does
                // not replace it.
                throw de;
            }
            catch (Exception ex)
            {
                // Reached if the marker is missing (substring of -1 throws) or parsing fails. The
                // raw message is used instead, and String.valueOf turns a null message into
                // "null".
                throw new DCAPIException(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.CONFIG_NATIVE_EXCEPTION, String.valueOf(se.getMessage()).replace("\r\n", ""));
            }
        }
        catch (Exception ex)
        {
            // Every other failure inside the try is reported with PRECONDITION_FAILED and
            // CONFIG_NATIVE_EXCEPTION carrying its message.
            throw new DCAPIException(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.CONFIG_NATIVE_EXCEPTION, String.valueOf(ex.getMessage()).replace("\r\n", ""));
        }
    }

    /**
     * Each element becomes a Node whose id is domainName followed by the element path and whose
     * parent is parentId. objectType and childType come from two different code mappings.
     * elementList is never used.
     */
    public List convertToNodeList(List networkElementList, String domainName, String parentId, String objectType, String browseType)
    {
        Iterator iter = networkElementList.iterator();
        ArrayList elementList = null;
        NetworkElementProvider provider = null;
        List nodeList = new ArrayList();
        while (iter.hasNext())
        {
            provider = (NetworkElementProvider) iter.next();
            Node node = new Node();
            node.setId(domainName + provider.path);
            node.setLabel(provider.name);
            node.setParent(parentId);
            Map props = new HashMap();
            props.put("path", provider.path);

            // Type-5 elements, which map to "file", are never expandable. Every other type uses
            // the provider's hasChildren flag.
            if (provider.type == 5)
            {
                props.put("expandable", false);
            }
            else
            {
                props.put("expandable", provider.hasChildren);
            }
            String type = getNetworkElementType(provider.type);
            Boolean selectable = false;
            // With a folder browse, elements typed "folder" are selectable; code 4 and any
            // unmapped code give "folder". Otherwise an element is selectable only when browseType
            // equals its type ignoring case, for example "File" with a type-5 element.
            if (browseType.equalsIgnoreCase("folder") && (type.equalsIgnoreCase("folder") || type.equalsIgnoreCase("networkType")))
            {
                selectable = true;
            }
            else if (browseType.equalsIgnoreCase(type))
            {
                selectable = true;
            }
            props.put("selectable", selectable);
            props.put("objectType", type);
            // For the same code the two mappings can differ: code 3 gives objectType "computer"
            // but childType "networkDrive".
            props.put("childType", getNetworkElementChildType(provider.type));
            props.put("domainName", domainName);
            node.setProperties(props);
            nodeList.add(node);
        }
        return nodeList;
    }

    /**
     * Removes in place every element whose type is not 4. Matches are collected first and removed
     * after the loop, so indexing is not disturbed. removeAll drops every element equal to a
     * collected one.
     */
    public void filterFiles(List networkElementList)
    {
        NetworkElementProvider provider = null;
        List elementsToDelete = new ArrayList();
        for (int i = 0; i < networkElementList.size(); i++)
        {
            provider = (NetworkElementProvider) networkElementList.get(i);

            int type = provider.type;
            if (!(type == 4))
            {
                elementsToDelete.add(provider);
            }
        }
        networkElementList.removeAll(elementsToDelete);
    }

    /**
     * Removes in place the IPC$, ADMIN$ and PRINT$ shares by name, ignoring case; all other
     * elements are kept.
     */
    public void filterDefaultFolder(List networkElementList)
    {
        NetworkElementProvider provider = null;
        List elementsToDelete = new ArrayList();
        for (int i = 0; i < networkElementList.size(); i++)
        {
            provider = (NetworkElementProvider) networkElementList.get(i);

            String name = provider.name;
            if (name.equalsIgnoreCase(DEFAULT_SHARE_FOLDER_IPC) || name.equalsIgnoreCase(DEFAULT_SHARE_FOLDER_ADMIN) || name.equalsIgnoreCase(DEFAULT_SHARE_FOLDER_PRINT))
            {
                elementsToDelete.add(provider);
            }
        }
        networkElementList.removeAll(elementsToDelete);
    }

    /**
     * Only type-5 elements are filtered; all others are kept. The extension is the text from the
     * last dot, lower-cased and compared exactly. For example, "Setup.MSI" matches ".msi",
     * "a.tar.gz" is tested as ".gz", and a name with no dot is removed. A fileType not listed
     * below has no extensions, so its files are all removed.
     */
    public void filterFiles(List networkElementList, String fileType)
    {
        String[] fileExtns = new String[0];
        // fileType names are compared case-sensitively, so "image" gets no extensions.
        if (fileType.equals("Image"))
        {
            fileExtns = new String[]
            { ".jpg", ".png", ".bmp" };
        }
        else if (fileType.equals("MSI"))
        {
            fileExtns = new String[]
            { ".msi", ".msp" };
        }
        else if (fileType.equals("Script"))
        {
            // The Script list also accepts ".exe" and ".reg", which appear again under APPLICATION
            // and RegistryFile.
            fileExtns = new String[]
            { ".bat", ".cmd", ".vbs", ".vbe", ".wsf", ".js", ".exe", ".vb", ".wsc", ".wsh", ".jse", ".reg", ".ps1",".appx",".appxbundle",".msu" };
        }
        else if (fileType.equals("Icon"))
        {
            fileExtns = new String[]
            { ".ico" };
        }
        else if (fileType.equals("APPLICATION"))
        {
            fileExtns = new String[]
            { ".exe" };
        }
        else if (fileType.equals("Log"))
        {
            fileExtns = new String[]
            { ".log" };
        }
        else if (fileType.equals("MST"))
        {
            fileExtns = new String[]
            { ".mst" };
        }
        else if (fileType.equals("Screensaver"))
        {
            fileExtns = new String[]
            { ".scr" };
        }
        else if (fileType.equals("Font"))
        {
            fileExtns = new String[]
            { ".ttf", ".ttc", ".otf", ".fon" };
        }
        else if (fileType.equals("RegistryFile"))
        {
            fileExtns = new String[]
            { ".reg" };
        }
        NetworkElementProvider provider = null;
        List elementsToDelete = new ArrayList();
        for (int i = 0; i < networkElementList.size(); i++)
        {
            provider = (NetworkElementProvider) networkElementList.get(i);
            String fileName = provider.name;
            int type = provider.type;
            if (type == 5)
            {
                boolean filePresent = false;
                for (int j = 0; j < fileExtns.length; j++)
                {
                    // The last dot is looked up again for each extension. A name with no dot skips
                    // every pass, leaving filePresent false.
                    int index = fileName.lastIndexOf(".");
                    if (index == -1)
                    {
                        continue;
                    }
                    
                    String substr = fileName.substring(index);

                    substr = substr.toLowerCase();
                    if (substr.equals(fileExtns[j]))
                    {
                        filePresent = true;
                        break;
                    }
                }
                if (!filePresent)
                {
                    elementsToDelete.add(provider);
                }
            }
        }
        // The list passed in is changed in place; nothing is returned.
        networkElementList.removeAll(elementsToDelete);
    }

    /**
     * Matching ignores case. Folder and File share level 4, and any other string, such as
     * "domain", gets 1.
     */
    public Integer getNetworkElementChildBrowseTypeValue(String element)
    {
        Integer value = 1;
        if (element.equalsIgnoreCase("computer"))
        {
            value = 2;
        }
        else if (element.equalsIgnoreCase("networkDrive"))
        {
            value = 3;
        }
        else if (element.equalsIgnoreCase("Folder"))
        {
            value = 4;
        }
        else if (element.equalsIgnoreCase("File"))
        {
            value = 4;
        }
        return value;
    }

    /**
     * 3 maps to "computer" and 5 to "file"; 4 and every other code map to "folder".
     */
    public String getNetworkElementType(Integer value)
    {
        String stringvalue = "folder";
        if (value == 3)
        {
            stringvalue = "computer";
        }
        else if (value == 4)
        {
            stringvalue = "folder";
        }
        else if (value == 5)
        {
            stringvalue = "file";
        }
        return stringvalue;
    }

    /**
     * 2 maps to "computer", 3 to "networkDrive" and 5 to "file"; any other code maps to "folder".
     */
    public String getNetworkElementChildType(Integer value)
    {
        String stringvalue = "folder";
        if (value == 2)
        {
            stringvalue = "computer";
        }
        else if (value == 3)
        {
            stringvalue = "networkDrive";
        }
        else if (value == 5)
        {
            stringvalue = "file";
        }
        return stringvalue;
    }

    /**
     * Any failure while fetching the managed domain names becomes INTERNAL_ERROR, and an empty
     * list becomes "som_not_defined". Each name serves as the id, label, path and domainName of an
     * expandable node whose children are computers. No parent is set.
     */
    public List getManageDomainTree(Boolean selectable) throws DCAPIException
    {
        List managedTreeList = new ArrayList();

        List namesList = null;
        try{
            namesList = SoMUtil.getInstance().getAllManagedDomainNames();
        }catch(Exception ex){
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
        if (namesList.size() < 1)
        {
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "som_not_defined");
        }
        Iterator iter = namesList.iterator();
        ArrayList elementList = null;
        while (iter.hasNext())
        {
            String domainNetBios = (String) iter.next();
            Node node = new Node();
            node.setId(domainNetBios);
            node.setLabel(domainNetBios);
            HashMap props = new HashMap();
            props.put("path", domainNetBios);
            props.put("expandable", true);
            props.put("selectable", selectable);
            props.put("objectType", "domain");
            props.put("childType", "computer");
            props.put("domainName", domainNetBios);
            node.setProperties(props);
            managedTreeList.add(node);
        }
        return managedTreeList;
    }
}
