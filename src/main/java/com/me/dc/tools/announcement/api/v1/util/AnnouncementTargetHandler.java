/*
 * Turns announcement target selections into filter DataObjects. addTargetData reads a target type
 * and a delimited target string, and builds one map per domain, branch or custom-group domain.
 * Each map holds the include type and value, environment type and value, DN list, branch label and
 * the technician's custom-group names. getTargetDOfromList then passes each map to createTargetDO.
 * createTargetDO merges the include and exclude FilterComponents from getValLogicType, optional
 * scope components and role flags into a Hashtable for FilterHandler.constructFilterDO. The result
 * is a list of two-element arrays, each holding a DataObject and its index.
 */
package com.me.dc.tools.announcement.api.v1.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.admin.CustomGroupingHandler;
import com.adventnet.sym.server.admin.SoMCoreHandler;
import com.adventnet.sym.server.admin.SoMWANUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.authentication.SoMUserHandler;
import com.adventnet.sym.server.filter.FilterComponent;
import com.adventnet.sym.server.filter.FilterHandler;
import com.adventnet.sym.server.filter.FilterUtil;
import com.adventnet.sym.server.tools.AnnouncementUtil;
import com.adventnet.sym.server.util.BranchOfficeUtil;
import com.adventnet.sym.webclient.configurations.BrowserUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.admin.DomainHandler;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections.MultiHashMap;

public class AnnouncementTargetHandler {

    /**
     * Shared instance, created on the first getInstance call and returned by every later call; the
     * class keeps no other per-instance state.
     */
    private static AnnouncementTargetHandler ancTargethandler = null;
    private static final Logger LOGGER = Logger.getLogger("AnnouncementTargetHandler");

    private AnnouncementTargetHandler() {
    }

    public static AnnouncementTargetHandler getInstance() {
        ancTargethandler = (ancTargethandler == null) ? new AnnouncementTargetHandler() : ancTargethandler;
        return ancTargethandler;
    }

    /**
     * Keys each branch record by its trimmed BRANCH_LABEL in a case-insensitive TreeMap, so the
     * Branch case of addTargetData finds the record for "hq" when the stored label is "HQ". If two
     * labels differ only in case or surrounding spaces, the later list entry replaces the earlier
     * one.
     */
    public Map<String, Properties> generateBranchMap() {
        List branchList = SoMWANUtil.getInstance().getBranchToDomainRelList();
        Map<String, Properties> branchMap = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        for (int j = 0; j < branchList.size(); j++) {
            Properties branchDetails = (Properties) branchList.get(j);
            String tempBranch = (String) branchDetails.get("BRANCH_LABEL");
            branchMap.put(tempBranch.trim(), branchDetails);
        }
        return branchMap;
    }

    /**
     * Reads targetType, targetValue and envType from targetDetails. User and Computer values are
     * ';'-separated "domain:name1,name2" pieces, Domain and Branch values are ','-separated lists,
     * and CustomGroup values are ';'-separated numeric IDs. A type that matches no case leaves the
     * list empty and the count at zero.
     */
    public List addTargetData(Map targetDetails, Long loginID, String userName) throws SyMException, Exception {
        int targetLength = 0;
        String serverEnv = null;
        Map extraTargetDetails = new HashMap();
        String targetType = (String) targetDetails.get("targetType");
        String targetValue = (String) targetDetails.get("targetValue");
        // envType must be a numeric string. It is the starting environment for every CustomGroup
        // domain, while the Domain and Branch cases overwrite it for each entry.
        int envType = Integer.valueOf((String) targetDetails.get("envType"));

        // This split on ',' covers the whole target value. Domain and Branch iterate over it, User
        // and Computer use only its length, and CustomGroup re-splits on ';'.
        String[] targetArray = targetValue.split(",");
        List resTargetlist = new ArrayList();
        Map resTargetMap = new HashMap();
        // These two entries reach setRBCASettingsForTechnician through createTargetDO for every
        // filter built.
        extraTargetDetails.put("userName", userName);
        extraTargetDetails.put("loginID", loginID);

        if (targetType.equalsIgnoreCase("User")) {
            String[] splits = targetValue.split(";");
            targetLength = splits.length;
            for (int i = 0; i < targetLength - 1; i++) {
                String domainVsUsers = splits[i];
                // Text before the first ':' is the domain and the rest is the comma-separated name
                // list. A piece with no ':' makes indexOf return -1, and substring then throws.
                String domain = domainVsUsers.substring(0, domainVsUsers.indexOf(":"));
                String users = domainVsUsers.substring(domainVsUsers.indexOf(":") + 1, domainVsUsers.length());
                // Whether the domain is AD picks both the include type (user or wgUser) and the
                // environment type (1 or 2).
                boolean adDomain = SoMCoreHandler.getInstance().isADDomain(domain, CustomerInfoUtil.getInstance().getCustomerId());
                if (adDomain == false) {
                    // Workgroup names get an explicit DN list: the domain repeated once per
                    // ','-separated entry of the whole target value. For example, "WG1:u1,u2;"
                    // gives a targetArray length of 2, so the DN list is "WG1;WG1", and
                    // getValLogicType pairs each user with WG1.
                    String includeValueDN = domain;
                    for (int j = 1; j < targetArray.length; j++) {
                        includeValueDN = includeValueDN + ";" + domain;
                    }
                    resTargetMap = putValueInNewForm("wgUser", users, 2, domain, includeValueDN, loginID);
                } else {
                    // AD users get an empty DN, so getValLogicType derives it from the names by
                    // turning commas into semicolons.
                    resTargetMap = putValueInNewForm("user", users, 1, domain, "", loginID);
                }
                // Overwrites the per-domain techSelectedCG that putValueInNewForm stored, using
                // the lookup for serverEnv, which stays null in this method.
                resTargetMap.put("techSelectedCG", getMappedUniqueCGNamesForDomain(loginID, serverEnv));
                // Non-branch targets carry an empty label, and createTargetDO copies it into
                // BRANCH_LABEL.
                resTargetMap.put("branchLabel", "");
                resTargetlist.add(resTargetMap);
            }
        } else if (targetType.equalsIgnoreCase("Computer")) {
            String[] splits = targetValue.split(";");
            targetLength = splits.length;
            for (int i = 0; i < targetLength - 1; i++) {
                String domainVsComputers = splits[i];
                String domain = domainVsComputers.substring(0, domainVsComputers.indexOf(":"));
                String computers = domainVsComputers.substring(domainVsComputers.indexOf(":") + 1, domainVsComputers.length());
                // Same parsing as the User case; only the include types differ (Computer for AD,
                // wgComputer for workgroups).
                boolean adDomain = SoMCoreHandler.getInstance().isADDomain(domain, CustomerInfoUtil.getInstance().getCustomerId());
                if (adDomain == false) {
                    String includeValueDN = domain;
                    for (int j = 1; j < targetArray.length; j++) {
                        includeValueDN = includeValueDN + ";" + domain;
                    }
                    resTargetMap = putValueInNewForm("wgComputer", computers, 2, domain, includeValueDN, loginID);
                } else {
                    resTargetMap = putValueInNewForm("Computer", computers, 1, domain, "", loginID);
                }
                resTargetMap.put("techSelectedCG", getMappedUniqueCGNamesForDomain(loginID, serverEnv));
                resTargetMap.put("branchLabel", "");
                resTargetlist.add(resTargetMap);
            }
        } else if (targetType.equalsIgnoreCase("Domain")) {
            targetLength = targetArray.length;
            for (int i = 0; i < targetArray.length; i++) {
                String fullyDomainName;
                // domainName is used for the lookups. fullyDomainName becomes AD_DOMAIN_NAME when
                // DomainHandler returns info for the domain.
                String domainName = fullyDomainName = targetArray[i].trim();

                boolean isADDomain = false;
                Properties domainInfo = DomainHandler.getInstance().getDomainInfo(domainName);
                // A domain with no stored info, or with no IS_AD_DOMAIN value, is handled as
                // non-AD.
                if (domainInfo != null) {
                    Boolean isAD = (Boolean) domainInfo.get("IS_AD_DOMAIN");
                    if (isAD != null) {
                        isADDomain = isAD;
                    }
                    fullyDomainName = (String) domainInfo.get("AD_DOMAIN_NAME");
                }

                String guid = "";
                // For an AD domain, the GUID from the AD access API becomes includeValueDN under
                // environment 1. Any exception while fetching it switches this entry to workgroup
                // handling.
                if (isADDomain) {
                    envType = 1;
                    targetType = "Domain";
                    try {
                        guid = DCApiFactoryProvider.getDCADAccessAPI().getDomainGUID(domainName, CustomerInfoUtil.getInstance().getCustomerId());
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Cant reach domain controller for {0} domain.so deploy like workGroup", new Object[]{domainName});
                        isADDomain = false;
                    }
                }
                // Workgroup handling uses the plain domain name as include value, environment
                // value and DN under environment 2. For example, "WG1" gives includeValue "WG1"
                // and includeValueDN "WG1".
                if(!isADDomain) {
                	envType = 2;
                    targetType = "WorkGroup";
                    fullyDomainName = domainName;
                    guid = domainName;
                }
                // targetType and envType are reassigned on every pass, so a list that mixes AD
                // domains and workgroups gets the right type for each entry.
                resTargetMap = putValueInNewForm(targetType, fullyDomainName, envType, domainName, guid, loginID);
                resTargetMap.put("branchLabel", "");
                resTargetlist.add(resTargetMap);
            }
        } else if (targetType.equalsIgnoreCase("Branch")) {
            targetLength = targetArray.length;
            String domain = "";
            String branchLabel = "";
            String branchName = "";
            // The branch map is built once per call and reused for every label in the list.
            Map<String, Properties> branchMap = generateBranchMap();
            for (int i = 0; i < targetArray.length; i++) {
                branchLabel = targetArray[i].trim();
                Properties branchDetails = branchMap.get(branchLabel);
                // Unknown labels are skipped but still counted in targetLength. getTargetDOList
                // builds entries only for indexes below the list size, so the extra count does not
                // index past the list.
                if (branchDetails != null && !branchDetails.isEmpty()) {
                    // The stored label, in its canonical case, drives the WAN lookups. The
                    // branchLabel key keeps the trimmed text that was typed.
                    branchLabel = (String) branchDetails.get("BRANCH_LABEL");
                    domain = SoMWANUtil.getInstance().getDomainNBNameFromBranchLabel(branchLabel);
                    branchName = SoMWANUtil.getInstance().getBranchNameFromBranchLabel(branchLabel);
                    // Environment 1 is used for AD branches and 4 for others. In getValLogicType,
                    // any value other than 1 takes the workgroup-style exclude rules.
                    envType = 1;
                    boolean isADDomain = ((Boolean) branchDetails.get("IS_AD_DOMAIN")).booleanValue();
                    if (!isADDomain) {
                        envType = 4;
                    }
                    // The five-argument overload reuses the branch's domain as includeValueDN.
                    resTargetMap = putValueInNewForm(targetType, branchName, envType, domain, loginID);
                    resTargetMap.put("branchLabel", targetArray[i].trim());
                    resTargetlist.add(resTargetMap);
                }
            }
        } else if (targetType.equalsIgnoreCase("CustomGroup")) {
            String domain = "";
            // Custom group IDs are separated by ';'. A non-numeric entry makes Long.valueOf throw
            // NumberFormatException before any lookup happens.
            targetArray = targetValue.split(";");
            ArrayList targets = new ArrayList();
            for (String targetArray1 : targetArray) {
                targets.add(Long.valueOf(targetArray1.trim()));
            }
            LOGGER.log(Level.FINE, "Target CustomGroup..cgids->{0} ", new Object[] {targets});
            // The result holds two MultiHashMaps keyed by domain: "key" maps each domain to
            // resource IDs and "value" maps it to names. They are read in parallel below.
            HashMap domainNameMapping = AnnouncementUtil.getInstance().getDomainNameMapping(targets);
            MultiHashMap domainVsResourceId = (MultiHashMap) domainNameMapping.get("key");
            MultiHashMap domainVsResourceName = (MultiHashMap) domainNameMapping.get("value");
            LOGGER.log(Level.FINE, "domain vs cgID..-> {0}", new Object[] {domainNameMapping});
            Iterator domainNames = domainVsResourceId.keySet().iterator();
            while (domainNames.hasNext()) {
                // One target is made per domain, so targetLength counts domains rather than the
                // custom groups selected.
                targetLength++;
                domain = (String) domainNames.next();
                List idList = (List) domainVsResourceId.getCollection(domain);
                List nameList = (List) domainVsResourceName.getCollection(domain);
                // Arrays.toString output has its brackets stripped. IDs [11, 12] become "11;12",
                // used as the DN list. Names [Lab, Sales] become "Lab,Sales", used as the include
                // value. These match the ';' and ',' splits in getValLogicType.
                String ids = Arrays.toString(idList.toArray()).replaceAll("\\[|\\]", "").replaceAll(", ", ";");
                String names = Arrays.toString(nameList.toArray()).replaceAll("\\[|\\]", "").replaceAll(", ", ",");
                Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
                // Each domain starts from the caller's envType and becomes 2 when it is a non-AD
                // domain.
                boolean isADDomain = SoMCoreHandler.getInstance().isADDomain(domain, customerId);
                int domainEnvType = envType;
                if (!isADDomain) {
                    domainEnvType = 2;
                }
                resTargetMap = putValueInNewForm(targetType, names, domainEnvType, domain, ids, loginID);
                resTargetMap.put("branchLabel", "");
                resTargetlist.add(resTargetMap);
            }
        }
        return getTargetDOfromList(resTargetlist, targetLength, extraTargetDetails);
    }

    /**
     * Shorter form that uses environmentValue as the DN list as well.
     */
    private Map putValueInNewForm(String includeType, String includeValue, Integer environmentType, String environmentValue, Long loginID) throws Exception {
        return putValueInNewForm(includeType, includeValue, environmentType, environmentValue, environmentValue, loginID);
    }

    /**
     * Builds one target map with all four strings trimmed. A null string throws inside the try; it
     * is logged and rethrown wrapped in a plain Exception. techSelectedCG is looked up for the
     * trimmed environment value.
     */
    private Map putValueInNewForm(String includeType, String includeValue, Integer environmentType, String environmentValue, String includeValueDN, Long loginID) throws Exception {
        Map resTarget = new HashMap();
        try {
            includeType = includeType.trim();
            includeValue = includeValue.trim();
            environmentValue = environmentValue.trim();
            includeValueDN = includeValueDN.trim();

            resTarget.put("includeType", includeType);
            resTarget.put("includeValue", includeValue);
            resTarget.put("environmentType", environmentType);
            resTarget.put("environmentValue", environmentValue);
            resTarget.put("includeValueDN", includeValueDN);

            String cgName = getMappedUniqueCGNamesForDomain(loginID, environmentValue);
            resTarget.put("techSelectedCG", cgName);
            return resTarget;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while putValueInNewForm ...", e);
            throw new Exception(e);
        }
    }

    /**
     * Returns "" unless the technician is mapped to custom groups. Otherwise it joins the
     * CUSTOM_GP_NAME of each mapping entry for the domain; for example, entries Lab and Sales give
     * "Lab,Sales". A null mapping list also gives "".
     */
    private String getMappedUniqueCGNamesForDomain(Long loginID, String domain) {
        String cgNames = "";
        boolean isTechMappedWithCG = SoMUserHandler.isUserMappedWithCustomGroup(loginID);
        if (isTechMappedWithCG) {
            ArrayList customGrpDomainList = (ArrayList) DCCoreUserHandler.getUserMappingCG(loginID, false, domain);
            if (customGrpDomainList != null) {
                Iterator iterator = customGrpDomainList.iterator();
                while (iterator.hasNext()) {
                    Hashtable customGpHash = (Hashtable) iterator.next();
                    // names are comma separated; consumers split on ","
                    cgNames = (cgNames.isEmpty() ? "" : cgNames + ",") + (String) customGpHash.get("CUSTOM_GP_NAME");
                }
            }
        }
        return cgNames;
    }

    /**
     * Public entry point that builds the filter list and logs its completion.
     */
    public static List getTargetDOfromList(List resTargetlist, int targetCount, Map extraTargetDetails) throws SyMException, Exception {
        List filterDOList = getTargetDOList(resTargetlist, targetCount, extraTargetDetails);
        LOGGER.log(Level.INFO, "Target Data Added...");
        return filterDOList;
    }

    /**
     * Each output element is a two-element array: the filter DataObject and its target index. With
     * a positive count, indexes from zero up to the count are tried, but only those below the list
     * size are built, and a null DataObject is still added. With a count of zero, only the first
     * map is built, and it is kept only when non-null. That path needs a non-empty list, or get(0)
     * throws.
     */
    private static List getTargetDOList( List target, int targetCount, Map extraTargetDetails) throws SyMException, Exception {
        List filterDOList = new ArrayList();
        if (targetCount != 0) {
            for (int filterIndex = 0; filterIndex < targetCount; filterIndex++) {
                Object[] filterObj = new Object[2];
                if( filterIndex < target.size() ) {
                    filterObj[0] = createTargetDO( target , filterIndex, extraTargetDetails);
                    filterObj[1] = filterIndex;
                    filterDOList.add(filterObj);
                }
            }
        } else {
            DataObject filterDO = createTargetDO( target , 0, extraTargetDetails);
            if (filterDO != null) {
                Object[] filterObj = new Object[2];
                filterObj[0] = filterDO;
                filterObj[1] = 0;
                filterDOList.add(filterObj);
            }

        }
        LOGGER.log(Level.FINEST, "Constructed Filter DO list.");
        return filterDOList;
    }

    private static DataObject createTargetDO(List resTargetList, int filterIndex, Map extraTargetDetails) throws SyMException, Exception {
        Hashtable filters = new Hashtable();
        // addTargetData never puts configType into extraTargetDetails, so filters built through it
        // skip the extra custom-group criteria below.
        String configType = (String) extraTargetDetails.get("configType");
        Boolean isTargetBasedConfig = Boolean.valueOf(false);
        Vector typeVec = getValLogicType(resTargetList, filterIndex);
        // These defaults are replaced straight away by the flags from
        // setRBCASettingsForTechnician.
        filters.put("isTechMappedwithCG", Boolean.FALSE);
        filters.put("isTechMappedwithRO", Boolean.FALSE);
        Map<String, Boolean> resMap = setRBCASettingsForTechnician(extraTargetDetails);
        filters.put("isTechMappedwithCG", (Boolean) resMap.get("isTechMappedWithCG"));
        filters.put("isTechMappedwithRO", (Boolean) resMap.get("isTechMappedWithRO"));
        // Scope components are added only for a technician mapped to custom groups when configType
        // is User. They go after every include and exclude component, so their filter indexes
        // follow on.
        if (resMap.get("isTechMappedWithCG").booleanValue()) {
            if ((configType != null) && (configType.equalsIgnoreCase("User"))) {
                typeVec = addAddtionalComputerCGCriteria(resTargetList, filterIndex, typeVec);
            }
        }
        filters.put(Integer.valueOf(100), typeVec);
        filters.put("isTargetBasedConfig", isTargetBasedConfig);
        Map validationLogic = (Map) resTargetList.get(filterIndex);

        // The target's environment type, domain, branch label and technician groups are copied
        // into named filter keys for constructFilterDO.
        int env = ((Integer) validationLogic.get("environmentType")).intValue();
        filters.put("ENVIRONMENT_TYPE", env);

        String envName = (String) validationLogic.get("environmentValue");
        filters.put("DOMAIN_NETBIOS_NAME", envName);
        String branchLabel = (String) validationLogic.get("branchLabel");
        filters.put("BRANCH_LABEL", branchLabel);

        filters.put("TECH_SELECTED_CG", (String) validationLogic.get("techSelectedCG"));
        // An empty component vector yields null instead of a DataObject. This happens, for
        // example, when the include value is empty and no exclusions are set.
        if (typeVec.size() > 0) {
            DataObject filterDO = FilterHandler.getInstance().constructFilterDO(filters);
            LOGGER.log(Level.INFO, "Filter DO created...{0}", filterDO);
            return filterDO;
        }

        return null;
    }

    /**
     * SDP-SYSTEM-USER is treated as an admin with no custom-group or RO mapping, and no lookups
     * are made. Other users are checked through DMUserHandler and SoMUserHandler. Both mapping
     * flags start FALSE and change to TRUE only when a lookup says so. An exception is logged and
     * the map is returned as far as it got, which can leave it without the flag keys if a lookup
     * throws first.
     */
    public static Map setRBCASettingsForTechnician(Map extraParams) {
        Map resMap = new HashMap();
        String systemUser = (String) extraParams.get("userName");
        long loginID = ((Long)extraParams.get("loginID")).longValue();
        try {
        	 boolean isAdminUserOrTechAllMC ;
        	 boolean isTechMapWithCG ;
        	 boolean isTechMapWithRO;
            if (!(systemUser.equals("SDP-SYSTEM-USER"))) {
                 isAdminUserOrTechAllMC = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
                 isTechMapWithCG = SoMUserHandler.isUserMappedWithCustomGroup(loginID);
                 isTechMapWithRO = SoMUserHandler.isUserMappedWithRO(loginID);

                resMap.put("isTechMappedWithCG", Boolean.FALSE);
                resMap.put("isTechMappedWithRO", Boolean.FALSE);
            } else {
                isAdminUserOrTechAllMC = true;
                isTechMapWithCG =false;
                isTechMapWithRO = false;
                resMap.put("isTechMappedWithCG", Boolean.FALSE);
                resMap.put("isTechMappedWithRO", Boolean.FALSE);
            }
            resMap.put("isAdminUserOrTechAllMC", Boolean.valueOf(isAdminUserOrTechAllMC));
            if (isTechMapWithCG) {
                resMap.put("isTechMappedWithCG", Boolean.TRUE);
            }
            if (isTechMapWithRO) {
                resMap.put("isTechMappedWithRO", Boolean.TRUE);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Caught exception in setRBCASettingsForTechnician().", e);
        }

        return resMap;
    }

    /**
     * Turns one target map into an ordered Vector of FilterComponents. Include components come
     * first, then exclusions chosen by environment type and include type, then a branch exclusion
     * and finally a custom-group exclusion. Each component's filter index is its position in the
     * vector.
     */
    public static Vector getValLogicType(List vlArray, int filterIndex) throws Exception {
        String sourceMethod = "ConfigurationUtil::getValLogicType";
        Vector typeVec = new Vector();

        Map validationLogic = (Map) vlArray.get(filterIndex);
        String nameSpace = (String) validationLogic.get("environmentValue");
        LOGGER.log(Level.INFO, "{0} --> environmentValue :{1}", new Object[]{sourceMethod, nameSpace});
        int envType = ((Integer) validationLogic.get("environmentType")).intValue();
        LOGGER.log(Level.INFO, "{0} --> environmentType :{1}", new Object[]{sourceMethod, envType});
        String includeType = (String) validationLogic.get("includeType");
        LOGGER.log(Level.INFO, "{0} --> includeType :{1}", new Object[]{sourceMethod, includeType});
        String includeValue = (String) validationLogic.get("includeValue");
        LOGGER.log(Level.INFO, "{0} --> includeValue :{1}", new Object[]{sourceMethod, includeValue});
        String includeValueDN = (String) validationLogic.get("includeValueDN");
        LOGGER.log(Level.INFO, "{0} --> includeValueDN :{1}", new Object[]{sourceMethod, includeValueDN});
        String techSelectedCG = (String) validationLogic.get("techSelectedCG");
        LOGGER.log(Level.INFO, "{0} --> techSelectedCG :{1}", new Object[]{sourceMethod, techSelectedCG});
        // nameDNMapping is optional, and only the Organizational Unit case reads it.
        String nameDNMapping = "";
        if (validationLogic.get("nameDNMapping") != null) {
            nameDNMapping = (String) validationLogic.get("nameDNMapping");
        }
        LOGGER.log(Level.INFO, "{0} --> nameDNMapping :{1}", new Object[]{sourceMethod, nameDNMapping});

        // An empty include value or type returns an empty vector before any exclusion is added, so
        // createTargetDO returns null.
        if ((includeValue.equals("")) || (includeType.equals(""))) {
            LOGGER.log(Level.FINEST, "Target value is empty.");
            return typeVec;
        }

        // The default DN list mirrors the names. For example, "pc1,pc2" becomes "pc1;pc2", so
        // index i of each list refers to the same target.
        if (includeValueDN.equals("")) {
            includeValueDN = includeValue.replaceAll(",", ";");
        }

        LOGGER.log(Level.FINEST, "Target includeType - {0} ; includeValue - {1} ; includeValueDN - {2}", new Object[]{includeType, includeValue, includeValueDN});

        String[] valueST = includeValue.split(",");
        String[] dnValueST = includeValueDN.split(";");

        // A branch is one whole value, never split on commas. Its label is swapped for the branch
        // office ID, and the label moves into the DN.
        if (includeType.equalsIgnoreCase("Branch")) {
            valueST = new String[1];
            valueST[0] = includeValue;
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            Long branchID = BranchOfficeUtil.getBranchOfficeID(includeValue, customerId);
            includeValueDN = includeValue;
            includeValue = String.valueOf(branchID);
        }

        FilterComponent fct;
        // Every include case below sets the namespace to the target's environment value before
        // creating a component.
        String includeValueNS = "VEMBU";

        if (includeType.equalsIgnoreCase("Organizational Unit")) {
            if (nameDNMapping.trim().equals("")) {
                // Names and DNs are paired by index. If the DN list is shorter, a later name
                // reuses the previous pair; on the first pass, the unsplit strings are used.
                for (int i = 0; i < valueST.length; i++) {
                    if ((dnValueST != null) && (dnValueST.length > i) && (!includeType.equalsIgnoreCase("Branch"))) {
                        includeValue = valueST[i].trim();
                        includeValueDN = dnValueST[i];
                    }
                    includeValueNS = nameSpace;
                    LOGGER.log(Level.FINEST, "Target includeType - {0} ; includeValue - {1} ; includeValueDN - {2} ; includeValueNS - {3} ", new Object[]{includeType, includeValue, includeValueDN, includeValueNS});
                    fct = FilterUtil.createFilterComponent(includeType, includeValue, includeValueDN, includeValueNS);
                    fct.setFilterIndex(typeVec.size());
                    typeVec.add(fct);
                }
            } else {
                // Entries separated by ':' have the form "name;dn" with an optional ";flag". Blank
                // entries are skipped. For example, "OU1;DN1;1:OU2;DN2;0" gives two components:
                // EXCLUDE_SUB_OU false for the first and true for the second.
                String[] ouValueList = nameDNMapping.split(":");
                for (int i = 0; i < ouValueList.length; i++) {
                    if (ouValueList[i].trim().equals("")) {
                        continue;
                    }
                    String[] ouGuidMap = ouValueList[i].split(";");
                    includeValue = ouGuidMap[0].trim();
                    includeValueDN = ouGuidMap[1].trim();
                    includeValueNS = nameSpace;
                    LOGGER.log(Level.FINEST, "Target includeType - {0} ; includeValue - {1} ; includeValueDN - {2} ; includeValueNS - {3} ", new Object[]{includeType, includeValue, includeValueDN, includeValueNS});
                    fct = FilterUtil.createFilterComponent(includeType, includeValue, includeValueDN, includeValueNS);
                    // A flag of "1" sets EXCLUDE_SUB_OU to false and any other flag sets it to
                    // true. Without a third field, the parameter is not set.
                    if (ouGuidMap.length > 2) {
                        if (ouGuidMap[2].trim().equals("1")) {
                            fct.addCommonFCParams("EXCLUDE_SUB_OU", "false");
                            LOGGER.log(Level.INFO, "{0} --> EXCLUDE_SUB_OU : false", sourceMethod);
                        } else {
                            fct.addCommonFCParams("EXCLUDE_SUB_OU", "true");
                            LOGGER.log(Level.INFO, "{0} --> EXCLUDE_SUB_OU : true", sourceMethod);
                        }
                    }
                    fct.setFilterIndex(typeVec.size());
                    typeVec.add(fct);
                }
            }
        } else if ((includeType.equalsIgnoreCase("Computer")) || (includeType.equalsIgnoreCase("wgComputer"))) {
            // Computers get one component per comma-separated name, with a null DN.
            includeValueNS = nameSpace;
            for (int i = 0; i < valueST.length; i++) {
                includeValue = valueST[i].trim();
                LOGGER.log(Level.FINEST, "Target includeType - {0} ; includeValue - {1} ; includeValueNS - {2} ", new Object[]{includeType, includeValue, includeValueNS});
                fct = FilterUtil.createFilterComponent(includeType, includeValue, null, includeValueNS);
                fct.setFilterIndex(typeVec.size());
                typeVec.add(fct);
            }
        } else {
            // All remaining types, Branch included, take this path. Branch skips the pairing, so
            // its single component keeps the branch ID as value and the label as DN.
            for (int i = 0; i < valueST.length; i++) {
                if ((dnValueST != null) && (dnValueST.length > i) && (!includeType.equalsIgnoreCase("Branch"))) {
                    includeValue = valueST[i].trim();
                    includeValueDN = dnValueST[i];
                }
                includeValueNS = nameSpace;
                LOGGER.log(Level.FINEST, "Target includeType - {0} ; includeValue - {1} ; includeValueDN - {2} ; includeValueNS - {3} ", new Object[]{includeType, includeValue, includeValueDN, includeValueNS});
                fct = FilterUtil.createFilterComponent(includeType, includeValue, includeValueDN, includeValueNS);
                fct.setFilterIndex(typeVec.size());
                typeVec.add(fct);
            }
        }

        // Environment 1 adds AD exclusions that depend on the include type. Each addExcludeFilter
        // call adds nothing when its exclude value is missing or empty.
        if (envType == 1) {
            // exclude User, Computer, IP Range
            if ((includeType.equalsIgnoreCase("Site")) || (includeType.equalsIgnoreCase("Domain")) || (includeType.equalsIgnoreCase("Organizational Unit")) || (includeType.equalsIgnoreCase("Group")) || (includeType.equalsIgnoreCase("Branch"))) {

                String excludeValue = (String) validationLogic.get("excludeUser");
                String excludeValueDN = (String) validationLogic.get("excludeUserDN");
                typeVec = addExcludeFilter("User", excludeValue, excludeValueDN, typeVec,nameSpace);

                excludeValue = (String) validationLogic.get("excludeComputer");
                excludeValueDN = (String) validationLogic.get("excludeComputerDN");
                typeVec = addExcludeFilter("Computer", excludeValue, excludeValueDN, typeVec,nameSpace);

                excludeValue = (String) validationLogic.get("excludeIP");
                typeVec = addExcludeFilter("IP Address", excludeValue, null, typeVec,nameSpace);

                String exIPStartRange = (String) validationLogic.get("exIPStartRange");
                String exIPEndRange = (String) validationLogic.get("exIPEndRange");
                if ((exIPStartRange != null) && (!exIPStartRange.equals(""))
                        && (exIPEndRange != null) && (!exIPEndRange.equals(""))) {
                    excludeValue = exIPStartRange + "-" + exIPEndRange;
                    typeVec = addExcludeFilter("IPRange", excludeValue, null, typeVec, nameSpace);
                }

            }

            // exclude OU,Group
            if ((includeType.equalsIgnoreCase("Domain")) || (includeType.equalsIgnoreCase("Organizational Unit")) || (includeType.equalsIgnoreCase("Branch")) || (includeType.equalsIgnoreCase("Group"))) {

                String excludeValue = (String) validationLogic.get("excludeOU");
                String excludeValueDN = (String) validationLogic.get("excludeOUDN");
                typeVec = addExcludeFilter("Organizational Unit", excludeValue, excludeValueDN, typeVec,nameSpace);

                excludeValue = (String) validationLogic.get("excludeGroup");
                excludeValueDN = (String) validationLogic.get("excludeGroupDN");
                typeVec = addExcludeFilter("Group", excludeValue, excludeValueDN, typeVec,nameSpace);
            }

            if (includeType.equalsIgnoreCase("User")) {

                String excludeValue = (String) validationLogic.get("excludeComputer");
                String excludeValueDN = (String) validationLogic.get("excludeComputerDN");
                typeVec = addExcludeFilter("Computer", excludeValue, excludeValueDN, typeVec,nameSpace);

                excludeValue = (String) validationLogic.get("excludeIP");
                typeVec = addExcludeFilter("IP Address", excludeValue, null, typeVec,nameSpace);

                String exIPStartRange = (String) validationLogic.get("exIPStartRange");
                String exIPEndRange = (String) validationLogic.get("exIPEndRange");
                if ((exIPStartRange != null) && (!exIPStartRange.equals(""))
                        && (exIPEndRange != null) && (!exIPEndRange.equals(""))) {
                    excludeValue = exIPStartRange + "-" + exIPEndRange;
                    typeVec = addExcludeFilter("IPRange", excludeValue, null, typeVec, nameSpace);
                }
            }
            if (includeType.equalsIgnoreCase("IPRange")) {
                String excludeValue = (String) validationLogic.get("excludeUser");
                String exIPStartRange = (String) validationLogic.get("exIPStartRange");
                String exIPEndRange = (String) validationLogic.get("exIPEndRange");
                if ((exIPStartRange != null) && (!exIPStartRange.equals(""))
                        && (exIPEndRange != null) && (!exIPEndRange.equals(""))) {
                    excludeValue = exIPStartRange + "-" + exIPEndRange;
                    typeVec = addExcludeFilter("IPRange", excludeValue, null, typeVec, nameSpace);
                }
            }

            if (includeType.equalsIgnoreCase("Domain")) {
                String excludeValue = (String) validationLogic.get("excludeDomain");
                String excludeValueDN = (String) validationLogic.get("excludeDomainDN");
                typeVec = addExcludeFilter("Domain", excludeValue, excludeValueDN, typeVec,nameSpace);
            }

            if (includeType.equalsIgnoreCase("CustomGroup")) {
                String excludeValue = (String) validationLogic.get("excludeComputer");
                String excludeValueDN = (String) validationLogic.get("excludeComputerDN");
                typeVec = addExcludeFilter("Computer", excludeValue, excludeValueDN, typeVec,nameSpace);
            }
        } else {

            // Any other environment type, such as 2 or 4, uses workgroup exclusions.
            // addExcludeFilter strips the wg prefix from these types before building each
            // component.
            if (includeType.equalsIgnoreCase("WorkGroup") || includeType.equalsIgnoreCase("Branch")) {

                String excludeValue = (String) validationLogic.get("excludeUser");
                String excludeValueDN = (String) validationLogic.get("excludeUserDN");
                typeVec = addExcludeFilter("wgUser", excludeValue, excludeValueDN, typeVec, nameSpace);

                excludeValue = (String) validationLogic.get("excludeComputer");
                excludeValueDN = (String) validationLogic.get("excludeComputerDN");
                typeVec = addExcludeFilter("wgComputer", excludeValue, excludeValueDN, typeVec, nameSpace);

                excludeValue = (String) validationLogic.get("excludeIP");
                typeVec = addExcludeFilter("wgIP Address", excludeValue, null, typeVec, nameSpace);

                String exIPStartRange = (String) validationLogic.get("exIPStartRange");
                String exIPEndRange = (String) validationLogic.get("exIPEndRange");
                if ((exIPStartRange != null) && (!exIPStartRange.equals(""))
                        && (exIPEndRange != null) && (!exIPEndRange.equals(""))) {
                    excludeValue = exIPStartRange + "-" + exIPEndRange;
                    typeVec = addExcludeFilter("IPRange", excludeValue, null, typeVec, nameSpace);
                }
            }

            if (includeType.equalsIgnoreCase("wgUser")) {
                String excludeValue = (String) validationLogic.get("excludeComputer");
                String excludeValueDN = (String) validationLogic.get("excludeComputerDN");
                typeVec = addExcludeFilter("wgComputer", excludeValue, excludeValueDN, typeVec, nameSpace);

                excludeValue = (String) validationLogic.get("excludeIP");
                typeVec = addExcludeFilter("wgIP Address", excludeValue, null, typeVec, nameSpace);

                String exIPStartRange = (String) validationLogic.get("exIPStartRange");
                String exIPEndRange = (String) validationLogic.get("exIPEndRange");
                if ((exIPStartRange != null) && (!exIPStartRange.equals(""))
                        && (exIPEndRange != null) && (!exIPEndRange.equals(""))) {
                    excludeValue = exIPStartRange + "-" + exIPEndRange;
                    typeVec = addExcludeFilter("IPRange", excludeValue, null, typeVec, nameSpace);
                }
            }

            if (includeType.equalsIgnoreCase("wgComputer")) {
                String excludeValue = (String) validationLogic.get("excludeUser");
                String excludeValueDN = (String) validationLogic.get("excludeUserDN");
                typeVec = addExcludeFilter("wgUser", excludeValue, excludeValueDN, typeVec, nameSpace);

                excludeValue = (String) validationLogic.get("excludeIP");
                typeVec = addExcludeFilter("wgIP Address", excludeValue, null, typeVec, nameSpace);

                String exIPStartRange = (String) validationLogic.get("exIPStartRange");
                String exIPEndRange = (String) validationLogic.get("exIPEndRange");
                if ((exIPStartRange != null) && (!exIPStartRange.equals(""))
                        && (exIPEndRange != null) && (!exIPEndRange.equals(""))) {
                    excludeValue = exIPStartRange + "-" + exIPEndRange;
                    typeVec = addExcludeFilter("IPRange", excludeValue, null, typeVec, nameSpace);
                }
            }

            if (includeType.equalsIgnoreCase("CustomGroup")) {
                String excludeValue = (String) validationLogic.get("excludeComputer");
                String excludeValueDN = (String) validationLogic.get("excludeComputerDN");
                typeVec = addExcludeFilter("wgComputer", excludeValue, excludeValueDN, typeVec, nameSpace);
            }

            if (includeType.equalsIgnoreCase("IPRange")) {
                String excludeValue = (String) validationLogic.get("excludeUser");
                String exIPStartRange = (String) validationLogic.get("exIPStartRange");
                String exIPEndRange = (String) validationLogic.get("exIPEndRange");
                if ((exIPStartRange != null) && (!exIPStartRange.equals(""))
                        && (exIPEndRange != null) && (!exIPEndRange.equals(""))) {
                    excludeValue = exIPStartRange + "-" + exIPEndRange;
                    typeVec = addExcludeFilter("IPRange", excludeValue, null, typeVec, nameSpace);
                }
            }
        }

        // we need to exclude the branch for all selections except branch.
        if (!includeType.equalsIgnoreCase("Branch")) {
            // Every include type except Branch can carry a branch exclusion.
            String excludeValue = (String) validationLogic.get("excludeBranch");
            typeVec = addExcludeFilter("Branch", excludeValue, null, typeVec,nameSpace);
        }

        // A custom-group exclusion is checked for every include type and is always the last
        // exclusion added.
        String excludeValue = (String) validationLogic.get("excludeCustomGroup");
        String excludeValueDN = (String) validationLogic.get("excludeCustomGroupDN");
        typeVec = addExcludeFilter("CustomGroup", excludeValue, excludeValueDN, typeVec,nameSpace);

        LOGGER.log(Level.FINEST, "Target type vector created :{0}", typeVec);

        return typeVec;
    }

    /**
     * Appends one negated component per value from BrowserUtil.getCommaSeparatedValues and returns
     * the same vector. A null or empty exclude value adds nothing.
     */
    private static Vector addExcludeFilter(String excludeType, String excludeValue, String excludeValueDN, Vector typeVec,String nameSpace) {
        LOGGER.log(Level.FINEST, "Target exclude type is {0} and exclude value is {1}", new Object[]{excludeType, excludeValue});
        if ((excludeValue != null) && (!excludeValue.equals(""))) {
            List valueST = BrowserUtil.getCommaSeparatedValues(excludeValue);
            String[] dnValueST = null;
            // A null DN leaves each component's DN null. An empty DN defaults to the exclude
            // value, which is then split on ';'.
            if (excludeValueDN != null) {
                if (excludeValueDN.equals("")) {
                    excludeValueDN = excludeValue;
                }
                dnValueST = excludeValueDN.split(";");
            }
            for (int i = 0; i < valueST.size(); i++) {
                excludeValue = ((String) valueST.get(i)).trim();
                // If the DN list is shorter than the value list, later values keep the last DN
                // assigned.
                if ((dnValueST != null) && (dnValueST.length > i)) {
                    excludeValueDN = dnValueST[i];
                }
                String excludeValueNS = nameSpace;

                // workgroup exclude types drop their "wg" prefix
                if ((excludeType.equals("wgUser")) || (excludeType.equals("wgComputer")) || (excludeType.equals("wgIP Address"))) {
                    // excludeType itself is reassigned, so later values keep the stripped type.
                    // replace removes every "wg"; for example, "wgIP Address" becomes "IP
                    // Address".
                    excludeType = excludeType.replace("wg", "");
                } else if (excludeType.equals("Branch")) {
                    // Branch labels are turned into branch office IDs, with the label kept as DN.
                    // If the lookup throws, the stack trace is printed and the unconverted value
                    // is used.
                    try {
                        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
                        Long branchId = BranchOfficeUtil.getBranchOfficeID(excludeValue, customerId);
                        excludeValueDN = excludeValue;
                        excludeValue = String.valueOf(branchId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                FilterComponent fct = FilterUtil.createFilterComponent(excludeType, excludeValue, excludeValueDN, excludeValueNS);
                fct.setFilterIndex(typeVec.size());
                // The negate flag marks this component as an exclusion, unlike the include
                // components built in getValLogicType.
                fct.setIsNegate(true);
                typeVec.add(fct);
            }
        }
        return typeVec;
    }

    /**
     * Adds one ScopeFilter component per comma-separated name in techSelectedCG. Each uses the
     * group's ID, turned into a string, as its DN and the target's environment value as namespace.
     * includeType and includeValueDN are read only for the log line.
     */
    private static Vector addAddtionalComputerCGCriteria(List vlArray, int filterIndex, Vector typeVec) {
        Map validationLogic = (Map) vlArray.get(filterIndex);
        String nameSpace = (String) validationLogic.get("environmentValue");
        String includeType = (String) validationLogic.get("includeType");
        String includeValue = (String) validationLogic.get("includeValue");
        String includeValueDN = (String) validationLogic.get("includeValueDN");

        String techSelectedCGs = (String) validationLogic.get("techSelectedCG");
        String[] valueSTTemp = techSelectedCGs.split(",");

        for (int i = 0; i < valueSTTemp.length; i++) {
            includeValue = valueSTTemp[i].trim();
            String includeValueNS = nameSpace;
            LOGGER.log(Level.FINEST, "Target includeType - {0} ; includeValue - {1} ; includeValueDN - {2} ; includeValueNS - {3} ", new Object[]{includeType, includeValue, includeValueDN, includeValueNS});
            String custGrpID = CustomGroupingHandler.getCustomGroupID(includeValue) + "";
            FilterComponent fct = FilterUtil.createFilterComponent("ScopeFilter", includeValue, custGrpID, includeValueNS);
            fct.setFilterIndex(typeVec.size());
            typeVec.add(fct);
        }
        return typeVec;
    }

}
