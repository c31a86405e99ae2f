/*
 * Builds the role-permission data used by user-role management and resolves the roles that a
 * chosen role set depends on. getLicenseModules runs a license- and edition-filtered query and
 * returns a TreeMap of module names. That map is the tmModules input to constructRoleDetailsList
 * and constructRoleDetailsMap, which include only modules whose stored name appears among its
 * values. Both walk the products in a fixed order and, for modules listed in
 * RoleManagementConstants.moduleNameFeatureClassMap, load a FeatureRoles class by name. Those
 * modules can also widen the caller's role-name list in place. The remaining methods answer
 * feature and role questions through the shared RoleManagementDao or direct persistence queries,
 * and handleDependencyRoleNames expands a role set in place.
 */
package com.me.dc.uac.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.softwaredeployment.api.v1.util.PackageUtil;
import com.me.dc.uac.api.v1.model.FeatureRoles;
import com.me.dc.uac.dao.RoleManagementDao;
import com.me.devicemanagement.framework.server.common.DMModuleHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RoleManagementUtil {

    private static Logger logger = Logger.getLogger("UserManagementLogger");
    /**
     * Taken once, when the single instance is created, and shared by every method that goes
     * through the DAO.
     */
    RoleManagementDao roleManagementDao = RoleManagementDao.getInstance();
    /**
     * Filled lazily by getInstance; it stays null until the first call.
     */
    private static RoleManagementUtil roleManagementUtil;

    private RoleManagementUtil() {

    }

    /**
     * Creates the instance on first use and returns the same object on each later call.
     */
    public static RoleManagementUtil getInstance() {
        if(roleManagementUtil == null) {
            roleManagementUtil = new RoleManagementUtil();
        }
        return roleManagementUtil;
    }

    /**
     * Returns module names keyed by the name with its spaces removed, with the stored name as the
     * value, so the map is ordered by the compacted key. For example, a row "Query Reports"
     * becomes the entry QueryReports -> "Query Reports". Any exception, including a null product
     * type, is logged and gives an empty TreeMap.
     */
    public TreeMap getLicenseModules() {
        try {
            TreeMap tmLicModules = new TreeMap();
            String productType = LicenseProvider.getInstance().getProductType();

            // Stays null for product types other than the two matched below, so those products get
            // no LICENSE_TYPE filter from this step.
            Criteria cri = null;
            if (productType.equalsIgnoreCase("Standard")) {
                cri = new Criteria(Column.getColumn("UMModule", "LICENSE_TYPE"), "S", 12);
            } else if (productType.equalsIgnoreCase("TOOLSADDON")) {
                cri = new Criteria(Column.getColumn("UMModule", "LICENSE_TYPE"), "T", 12);
            }
            SelectQuery sq = new SelectQueryImpl(new Table("UMModule"));
            sq.addSelectColumn(new Column(null, "*"));
            // The first join links each UMModule to its extension row through
            // DC_MODULE_ID/MODULE_ID. The second join then reaches DCUserModule, whose MODULE_NAME
            // the filters and the result loop read.
            Join join = new Join("UMModule", "DCUserModuleExtn", new String[] { "DC_MODULE_ID" }, new String[] { "MODULE_ID" }, 1);
            sq.addJoin(join);
            sq.addJoin(new Join("DCUserModuleExtn", "DCUserModule", new String[] { "MODULE_ID" }, new String[] { "MODULE_ID" }, 2));
            // The edition filter applies only when an MDM license API is present and reports the
            // "Standard" edition.
            if (LicenseProvider.getInstance().getMDMLicenseAPI() != null ) {
                String mdmEdition = LicenseProvider.getInstance().getMDMLicenseAPI().getMDMLiceseEditionType();
                if (mdmEdition.equals("Standard")) {
                    // The criterion has the form NOT( NOT(license-type test on "S") AND (name test
                    // on "MDM" OR name test on "ModernMgmt") ). It only constrains rows whose
                    // module name matches one of the two MDM names.
                    Criteria mdmEditionCrti = new Criteria(Column.getColumn("UMModule", "LICENSE_TYPE"), "S",
                            0, false)
                                    .negate().and(new Criteria(Column.getColumn("DCUserModule", "MODULE_NAME"), "MDM",
                                    10, false).or(new Criteria(Column.getColumn("DCUserModule", "MODULE_NAME"), "ModernMgmt",
                                    10, false)))
                                    .negate();
                    // ANDed onto the product-type filter when one exists; otherwise it becomes the
                    // only filter.
                    cri = cri == null ? mdmEditionCrti : cri.and(mdmEditionCrti);
                }
            }

            // Module names gathered here are removed from the result in a single criterion. The
            // criterion is added only when at least one name was collected.
            List<String> excludeModules = new ArrayList<>();
            if (CustomerInfoUtil.isRAPAddonEnabled()) {
                excludeModules.add("Tools");
                excludeModules.add("RDS");
            }

            // Java precedence groups this as (MSP and not SAS) or RAP. Query Reports is dropped in
            // either of those cases.
            if (CustomerInfoUtil.getInstance().isMSP() && !com.adventnet.sym.server.admin.CustomerInfoUtil.getInstance().isSAS() || CustomerInfoUtil.getInstance().isRAP()) {
                excludeModules.add("Query Reports");
            }

            if (excludeModules.size() > 0) {
                Criteria toolsExcludeCriteria = new Criteria(Column.getColumn("DCUserModule", "MODULE_NAME"), excludeModules.toArray(), 9);
                cri = (cri == null) ? toolsExcludeCriteria : cri.and(toolsExcludeCriteria);
            }

            // A null criteria here means the query runs unfiltered.
            sq.setCriteria(cri);
            DataObject dataObj = SyMUtil.getPersistence().get(sq);
            if (dataObj != null) {
                // Only DCUserModule rows are read. When several UMModule rows join to one module,
                // the later put overwrites the earlier one under the same key.
                Iterator ite = dataObj.getRows("DCUserModule");
                while (ite.hasNext()) {
                    Row r = (Row) ite.next();
                    String name = (String) r.get("MODULE_NAME");
                    // The replace removes every space character. The trim then only strips other
                    // leading or trailing whitespace, such as tabs.
                    String trimmedName = name.replace(" ", "").trim();
                    tmLicModules.put(trimmedName, name);
                }
            }
            return tmLicModules;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getLicenseModules", e);
            return new TreeMap();
        }
    }

    /**
     * Builds the read-only permission summary, adding one map per product with controlDisplayName
     * and modulePermissions. Products are appended in this order: desktopCentral, mdm, osd,
     * browserSecurity, SecurityAddOn. The roleNames list is passed through and may gain roles from
     * feature restrictions, so the caller's list is changed.
     */
    public void constructRoleDetailsList(TreeMap tmModules, List<Map> roleDetailsList, Long umRoleId, List<String> roleNames) {

        boolean isMsp = CustomerInfoUtil.getInstance().isMSP();
        boolean isOSDProduct = CustomerInfoUtil.isOSDProduct();
        try {
            //If OSD Pro, no need to show other Product permissions
            if (!isOSDProduct) {
                constructProductMap(tmModules, roleDetailsList, "desktopCentral", RoleManagementConstants.dcModulesDetailsMap, umRoleId, roleNames);
                constructProductMap(tmModules, roleDetailsList, "mdm", RoleManagementConstants.mdmModulesDetailsMap, umRoleId, roleNames);
            }
            if (DMModuleHandler.isOSDEnabled()) {
                constructProductMap(tmModules, roleDetailsList, "osd", RoleManagementConstants.osdModulesDetailsMap, umRoleId, roleNames);
            }

            constructProductMap(tmModules, roleDetailsList, "browserSecurity", RoleManagementConstants.browserSecurityModulesDetailsMap, umRoleId, roleNames);


            // MSP setups use a fixed three-module map in place of the constants map. The
            // LinkedHashMap keeps the three modules in insertion order for display.
            if (!isMsp) {
                constructProductMap(tmModules, roleDetailsList, "SecurityAddOn", RoleManagementConstants.securityAddonModulesDetailsMap, umRoleId, roleNames);
            } else if (isMsp) {
                Map<String, Object> bitlockerAddonModulesandACPDetailsMap = new LinkedHashMap<>();
                bitlockerAddonModulesandACPDetailsMap.put("BitLocker Mgmt", "dc.common.BitLocker.Allfeatures");
                bitlockerAddonModulesandACPDetailsMap.put("BitLocker Mgmt Recovery Key", "dc.common.Bitlocker.RecoveryKey");
                bitlockerAddonModulesandACPDetailsMap.put("Application Control", "smp.appctrl.commmon.application_control");
                constructProductMap(tmModules, roleDetailsList, "SecurityAddOn", bitlockerAddonModulesandACPDetailsMap, umRoleId, roleNames);
            }

        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getRoleDetailsList", e);
        }

    }

    /**
     * For each module in modulesMap, in key order, that also appears as a value in tmModules, this
     * works out the highest permission the role names grant. A module is kept only if it has a
     * permission. Any exception, such as a FeatureRoles class that fails to load, is logged, and
     * nothing is added for this product.
     */
    private void constructProductMap(TreeMap tmModules, List<Map> roleDetailsList, String productName, Map<String, Object> modulesMap, Long umRoleId, List... roleNamesFromDB) {
        Map<String, Object> productMap = new HashMap<>();
        List<Map> modulesList;
        try {
            modulesList = new ArrayList<>();
            List<String> dbRoleNameList = null;
            // Only the first list in the varargs is used. It is the caller's own list, so the
            // roles added below persist for later modules and products.
            if (roleNamesFromDB != null && roleNamesFromDB.length > 0) {
                dbRoleNameList = roleNamesFromDB[0];
            }
            for (String moduleName : modulesMap.keySet()) {
                // The match is against the map values, that is, the untrimmed names, so modulesMap
                // keys must use the stored spelling.
                if (tmModules.containsValue(moduleName)) {
                    List<String> roleNames = (List<String>) RoleManagementConstants.modulesRoleDetailsMap.get(moduleName); //[0-View,1-Config,2-Admin]
                    Map<Object, Object> moduleDetailTempMap = new LinkedHashMap<>();
                    // The module label is the localized text for the i18n key that modulesMap
                    // holds.
                    moduleDetailTempMap.put("moduleName", I18N.getMsg(String.valueOf(modulesMap.get(moduleName))));

                    if (RoleManagementConstants.moduleNameFeatureClassMap.containsKey(moduleName)) {
                        String className = RoleManagementConstants.moduleNameFeatureClassMap.get(moduleName);
                        // The class named in moduleNameFeatureClassMap must implement FeatureRoles
                        // and have an accessible no-argument constructor.
                        FeatureRoles featureRoles = (FeatureRoles) Class.forName(className).newInstance();
                        Map<String, Object> featureDetailsMap;
                        if (umRoleId != null) {
                            featureDetailsMap = featureRoles.getFeatureRestrictionDetails(umRoleId);
                            Map<String, Integer> isFeatureRestrictionAllowed = (Map<String, Integer>) featureDetailsMap.get("isFeatureRestrictionAllowed");

                            // The levels are checked from highest to lowest, and the first one set
                            // to 1 wins. Adding that level's role names here makes the loop below
                            // report at least that permission.
                            if (isFeatureRestrictionAllowed.get("fullControl").intValue() == 1) {
                                // we add all the roles for the module into the dbRoleNameList if the module is allowed for featurisation
                                dbRoleNameList.addAll(roleNames);
                                moduleDetailTempMap.put("isFeatureRestrictionEnabled", Boolean.TRUE);
                            } else if (isFeatureRestrictionAllowed.get("write").intValue() == 1) {
                                // Write access adds the role names at index 0 and 1, so the
                                // module's role list needs at least two entries.
                                dbRoleNameList.add(roleNames.get(0));
                                dbRoleNameList.add(roleNames.get(1));
                                moduleDetailTempMap.put("isFeatureRestrictionEnabled", Boolean.TRUE);
                            } else if (isFeatureRestrictionAllowed.get("read").intValue() == 1) {
                                dbRoleNameList.add(roleNames.get(0));
                                moduleDetailTempMap.put("isFeatureRestrictionEnabled", Boolean.TRUE);
                            }
                        } else {
                            // Without a role id, only the default restriction details are fetched,
                            // and no roles are added.
                            featureDetailsMap = featureRoles.getFeatureRestrictionDetails();
                            moduleDetailTempMap.put("isFeatureRestrictionEnabled", Boolean.FALSE);
                        }

                        // Set for feature-mapped modules only. It is the moduleId reported by the
                        // FeatureRoles details.
                        moduleDetailTempMap.put("moduleId", featureDetailsMap.get("moduleId"));
                    }

                    // Tracks the highest index granted so far, so a lower role can't overwrite a
                    // higher one. For example, with roles at index 0 and 2 present, the loop sets
                    // Read (tempIndex 0) and then Full Control (2 > 0).
                    int tempIndex = -1;
                    for (String roleName : roleNames) {
                        // With no role names to match, no permission key is set, so the module is
                        // left out of the list.
                        if(dbRoleNameList == null || dbRoleNameList.isEmpty()) {
                            continue;
                        }
                        if(dbRoleNameList.contains(roleName) && roleNames.indexOf(roleName)>tempIndex) {
                            // indexOf returns the first position of the name. Positions beyond 2
                            // match the default case and set nothing.
                            switch (roleNames.indexOf(roleName)) {
                                case 0:
                                    moduleDetailTempMap.put("permission", "Read");
                                    tempIndex = 0;
                                    break;
                                case 1:
                                    moduleDetailTempMap.put("permission", "Write");
                                    tempIndex = 1;
                                    break;
                                case 2:
                                    moduleDetailTempMap.put("permission", "Full Control");
                                    tempIndex = 2;
                                    break;
                                default:
                                    break;
                            }
                        }

                    }
                    //To provide role based restriction.
                    if (!moduleDetailTempMap.isEmpty() && moduleDetailTempMap.containsKey("permission")) {
                        modulesList.add(moduleDetailTempMap);
                    }

                }
            }

            // A product heading is added only when at least one of its modules passed, and its
            // title comes from productI18NkeyMap.
            if(!modulesList.isEmpty()) {
                productMap.put("controlDisplayName", I18N.getMsg(String.valueOf(RoleManagementConstants.productI18NkeyMap.get(productName))));
                productMap.put("modulePermissions", modulesList);
                roleDetailsList.add(productMap);
            }

        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in constructModulesMap ", e);
        }
    }


    /**
     * Builds the editable form of the role details and stores one entry per product under the
     * product name in roleDetailsMap. It uses the same product order and licensing branches as
     * constructRoleDetailsList. The varargs array is passed through unchanged, and only its first
     * list is read.
     */
    public void constructRoleDetailsMap(TreeMap tmModules, Map<String, Object> roleDetailsMap, Long umRoleId, List... roleNames) {

        boolean isMsp = CustomerInfoUtil.getInstance().isMSP();
        CustomerInfoUtil.isSAS();
        boolean isOSDProduct = CustomerInfoUtil.isOSDProduct();
        try {

            //If OSD Pro, no need to show other Product permissions
            if (!isOSDProduct) {
                constructModulesMap(tmModules, roleDetailsMap, "desktopCentral", RoleManagementConstants.dcModulesDetailsMap, umRoleId,
                        roleNames);
                constructModulesMap(tmModules, roleDetailsMap, "mdm", RoleManagementConstants.mdmModulesDetailsMap, umRoleId, roleNames);
            }
            if (DMModuleHandler.isOSDEnabled()) {
                constructModulesMap(tmModules, roleDetailsMap, "osd", RoleManagementConstants.osdModulesDetailsMap, umRoleId, roleNames);
            }

            constructModulesMap(tmModules, roleDetailsMap, "browserSecurity", RoleManagementConstants.browserSecurityModulesDetailsMap,
                    umRoleId, roleNames);

            if (!isMsp) {
                constructModulesMap(tmModules, roleDetailsMap, "SecurityAddOn", RoleManagementConstants.securityAddonModulesDetailsMap,
                        umRoleId, roleNames);
            } else if (isMsp) {
                Map<String, Object> bitlockerAddonModulesandACPDetailsMap = new LinkedHashMap<>();
                bitlockerAddonModulesandACPDetailsMap.put("BitLocker Mgmt", "dc.common.BitLocker.Allfeatures");
                bitlockerAddonModulesandACPDetailsMap.put("BitLocker Mgmt Recovery Key", "dc.common.Bitlocker.RecoveryKey");
                bitlockerAddonModulesandACPDetailsMap.put("Application Control", "smp.appctrl.commmon.application_control");
                constructModulesMap(tmModules, roleDetailsMap, "SecurityAddOn", bitlockerAddonModulesandACPDetailsMap, umRoleId,
                        roleNames);
            }

        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in constructRoleDetailsMap", e);
        }
    }


    /**
     * For each licensed module in modulesMap, this records the localized display name, the raw
     * module name as value, and a true or false flag per role index. It also adds a "-1" entry for
     * the No Access choice. Feature-mapped modules add restriction flags, moduleId and, for an
     * existing role, the selected feature ids. Any exception is logged, and nothing is stored for
     * the product.
     */
    private void constructModulesMap(TreeMap tmModules, Map<String, Object> roleDetailsMap, String productName, Map<String, Object> modulesMap,
            Long umRoleId, List... roleNamesFromDB) {
        List<Map> modulesList;
        try {
            modulesList = new ArrayList<>();
            List<String> dbRoleNameList = null;
            if (roleNamesFromDB != null && roleNamesFromDB.length > 0) {
                dbRoleNameList = roleNamesFromDB[0];
            }
            // Starts true and becomes false once any of the current module's roles matches. It is
            // reset after each module when role names exist.
            boolean isNoRolesSelected = true;
            for (String moduleName : modulesMap.keySet()) {
                if (tmModules.containsValue(moduleName)) {
                    List<String> roleNames = (List<String>) RoleManagementConstants.modulesRoleDetailsMap.get(moduleName); //[0-View,1-Config,2-Admin]
                    Map<Object, Object> moduleDetailTempMap = new LinkedHashMap<>();
                    moduleDetailTempMap.put("displayName", I18N.getMsg(String.valueOf(modulesMap.get(moduleName))));
                    moduleDetailTempMap.put("value", moduleName);
                    if(RoleManagementConstants.moduleNameFeatureClassMap.containsKey(moduleName)) {
                        String className = RoleManagementConstants.moduleNameFeatureClassMap.get(moduleName);
                        FeatureRoles featureRoles = (FeatureRoles) Class.forName(className).newInstance();
                        Map<String, Object> featureDetailsMap;
                        Map<String, Integer> isFeatureRestrictionAllowed;
                        if (umRoleId != null) {
                            featureDetailsMap = featureRoles.getFeatureRestrictionDetails(umRoleId);
                            // -1 means no restriction level applies. Otherwise it holds 2, 1 or 0
                            // for full control, write or read, and that level is passed to the
                            // feature-role query.
                            Integer accessLevel = -1;
                            isFeatureRestrictionAllowed = (Map<String, Integer>) featureDetailsMap.get("isFeatureRestrictionAllowed");
                            if(isFeatureRestrictionAllowed.get("fullControl").intValue() == 1) {
                                // we add all the roles for the module into the dbRoleNameList if the module is allowed for featurisation
                                dbRoleNameList.addAll(roleNames);
                                accessLevel = 2;
                            } else if (isFeatureRestrictionAllowed.get("write").intValue() == 1) {
                                dbRoleNameList.add(roleNames.get(0));
                                dbRoleNameList.add(roleNames.get(1));
                                accessLevel = 1;
                            } else if (isFeatureRestrictionAllowed.get("read").intValue() == 1) {
                                dbRoleNameList.add(roleNames.get(0));
                                accessLevel = 0;
                            }

                            if(accessLevel.intValue() != -1){
                                // Fetches the UEMFeature rows already chosen for this module,
                                // access level and role. Their FEATURE_ID values become
                                // selectedFeatures.
                                DataObject selectedFeatureRolesDO = roleManagementDao.getSelectedFeatureRolesDO((Long) featureDetailsMap.get("moduleId"), accessLevel, umRoleId);
                                Iterator iterator = selectedFeatureRolesDO.getRows("UEMFeature");
                                List<Long> selectedFeatures = new ArrayList<>();
                                while (iterator.hasNext()) {
                                    Row row = (Row) iterator.next();
                                    Long featureId = (Long) row.get("FEATURE_ID");
                                    selectedFeatures.add(featureId);
                                }
                                moduleDetailTempMap.put("selectedFeatures", selectedFeatures);
                            }
                        }else{
                            featureDetailsMap = featureRoles.getFeatureRestrictionDetails();
                            isFeatureRestrictionAllowed = (Map<String, Integer>) featureDetailsMap.get("isFeatureRestrictionAllowed");
                        }
                        // For an existing role, this is the role's own restriction map. Otherwise
                        // it is the default map from getFeatureRestrictionDetails().
                        moduleDetailTempMap.put("isFeatureRestrictionAllowed", isFeatureRestrictionAllowed);
                        moduleDetailTempMap.put("moduleId", featureDetailsMap.get("moduleId"));
                    }

                    // Role flags use Integer keys (0, 1, 2, taken from indexOf), while the No
                    // Access flag below uses the String key "-1". The map therefore mixes key
                    // types.
                    for (String roleName : roleNames) {
                        if (dbRoleNameList != null && !dbRoleNameList.isEmpty()) {
                            if (dbRoleNameList.contains(roleName)) {
                                moduleDetailTempMap.put(roleNames.indexOf(roleName), true);
                                isNoRolesSelected = false;
                            } else if(roleName != null ) {
                                // Query_Report_Admin gets a false entry only when Report_Admin is
                                // present. Otherwise its key is left out entirely. For example,
                                // roles {Report_Admin} give false at its index, and roles {X} give
                                // no key.
                                if (roleName.equals("Query_Report_Admin")) {
                                    if(dbRoleNameList.contains("Report_Admin")) {
                                        moduleDetailTempMap.put(roleNames.indexOf(roleName), false);
                                    }
                                } else {
                                    moduleDetailTempMap.put(roleNames.indexOf(roleName), false);
                                }
                            }
                        } else if (roleName != null && roleName != "Query_Report_Admin") {
                            moduleDetailTempMap.put(roleNames.indexOf(roleName), false);
                        }
                    }

                    //for No Access Control to check or uncheck
                    if (dbRoleNameList != null && !dbRoleNameList.isEmpty()) {
                        if (isNoRolesSelected) {
                            moduleDetailTempMap.put("-1", true);
                        } else {
                            moduleDetailTempMap.put("-1", false);
                        }
                        isNoRolesSelected = true; //reset for next module
                    } else {
                        moduleDetailTempMap.put("-1", true);
                    }

                    modulesList.add(moduleDetailTempMap);
                }
            }

            // A product is stored only when it has at least one licensed module. Its value holds a
            // localized displayName and the modules list.
            if (!modulesList.isEmpty()) {
                Map<String, Object> finalModulesMap = new LinkedHashMap<>();
                finalModulesMap.put("displayName", I18N.getMsg(String.valueOf(RoleManagementConstants.productI18NkeyMap.get(productName))));
                finalModulesMap.put("modules", modulesList);
                roleDetailsMap.put(productName, finalModulesMap);
            }

        } catch(Exception e) {
            logger.log(Level.WARNING, "Exception in constructModulesMap ", e);
        }
    }

    /**
     * Adds, in place, the roles that each selected role relies on. For example, {PatchMgmt_Write}
     * becomes {PatchMgmt_Write, Tools_PM_Write}. It throws DCAPIException when
     * MDM_Deprovision_Read is the only role. Any other failure is logged and rethrown as
     * IllegalStateException.
     */
    public void handleDependencyRoleNames(Set<String> roleNameSet) throws DCAPIException {
        try {
            Set<String> dependencyRoles = new HashSet<>();
            // On Professional edition VMP products, the vulnerability roles don't pull in the CIS
            // compliance roles below.
            boolean isProfVmp = LicenseProvider.getGeneralLicenseAPI().isProfessionalEdition() && CustomerInfoUtil.isVMPProduct();

            // Applies only when the set has exactly one element. Deprovision read alongside any
            // other role passes.
            if (roleNameSet.size() == 1 && roleNameSet.contains("MDM_Deprovision_Read")) {
                logger.log(Level.SEVERE, "Only Deprovision Read Role Exists, no such configuration possible");
                throw new DCAPIException(DCAPIErrorCodes.INVALID_ENTITY, "mdm.api.error.invalid_role_selection");
            }
            boolean isBSPRoleExist = false;
            // Any one of these four BSP read roles requires BSPSettings_Read. It also turns on the
            // BSP dependency lookup in the loop.
            if (roleNameSet.contains("BSPCompliance_Read") || roleNameSet.contains("BSPInventory_Read") || roleNameSet.contains("BSPConfigurations_Read") || roleNameSet.contains("BSPAddOnMgmt_Read")) {
                isBSPRoleExist = true;
                dependencyRoles.add("BSPSettings_Read");
            }

            // The dependencies are collected in a separate set and added after the loop, because
            // adding to roleNameSet while iterating it would fail. The added roles are not scanned
            // again for their own dependencies.
            for (String roleName : roleNameSet) {
                // When BSP roles exist, a role found in bspDependentRolesMap takes this branch
                // only. Because of the else-if chain, each role contributes through at most one
                // branch.
                if (isBSPRoleExist && RoleManagementConstants.bspDependentRolesMap.containsKey(roleName)) {
                    dependencyRoles.add(RoleManagementConstants.bspDependentRolesMap.get(roleName));
                } else if (roleName.equals("PatchMgmt_Admin")) {
                    dependencyRoles.add("Tools_PM_Admin");
                } else if (roleName.equals("PatchMgmt_Write")) {
                    dependencyRoles.add("Tools_PM_Write");
                } else if (roleName.equals("PatchMgmt_Read")) {
                    dependencyRoles.add("Tools_PM_Read");
                } else if (roleName.equals("SWDeploy_Admin")) {
                    dependencyRoles.add("SW_PackageCreate");
                } else if (roleName.equals("SWDeploy_Write")) {
                    // Package creation is added for write access only when
                    // PackageUtil.getRestriction() returns true. Admin access always adds it.
                    boolean isFlagEnabled = PackageUtil.getRestriction();
                    if (isFlagEnabled) {
                        dependencyRoles.add("SW_PackageCreate");
                    }
                } else if (roleName.equals("MDM_Deprovision_Write") || roleName.equals("MDM_Deprovision_Admin")) {
                    dependencyRoles.add("MDM_Enrollment_Read");
                    dependencyRoles.add("ModernMgmt_Enrollment_Read");
                    dependencyRoles.add("MDM_Deprovision_Read");
                    dependencyRoles.add("ModernMgmt_Deprovision_Read");
                    if (roleName.equals("MDM_Deprovision_Admin")) {
                        dependencyRoles.add("ModernMgmt_Deprovision_Admin");
                        dependencyRoles.add("MDM_Deprovision_Write");
                        dependencyRoles.add("ModernMgmt_Deprovision_Write");
                    } else {
                        dependencyRoles.add("ModernMgmt_Deprovision_Write");
                    }
                } else if (roleName.equals("VulnerabilityMgmt_Read") && !isProfVmp) {
                    dependencyRoles.add("CISCompliance_Read");
                } else if (roleName.equals("VulnerabilityMgmt_Write") && !isProfVmp) {
                    dependencyRoles.add("CISCompliance_Write");
                } else if (roleName.equals("VulnerabilityMgmt_Admin") && !isProfVmp) {
                    dependencyRoles.add("CISCompliance_Admin");
                }
            }
            roleNameSet.addAll(dependencyRoles);
        } catch (DCAPIException e) {
            throw e;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in handleDependencyRoleNames ", e);
            throw new IllegalStateException("Unable to resolve dependency roles", e);
        }
    }

    /**
     * Returns TRUE when the UM role is linked, through one of its modules, to an AaaRole with the
     * given name. Returns FALSE when no row matches or the query fails, since failures are only
     * logged.
     */
    public Boolean isRoleExistsForUmRoleId(Long umRoleId, String aaaRoleName) {
        Boolean roleExists =Boolean.FALSE;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(new Table("UMRoleModuleRelation"));
            // The joins run UMRoleModuleRelation -> UMModule -> AaaRole, which lets the AaaRole
            // NAME filter apply to the role's modules. The extension join uses a different join
            // type from the first two.
            Join join = new Join("UMRoleModuleRelation", "UMModule", new String[]{"UM_MODULE_ID"}, new String[]{"UM_MODULE_ID"}, 1);
            Join join1 = new Join("UMModule", "AaaRole", new String[]{"ROLE_ID"},new String[]{"ROLE_ID"},1);

            selectQuery.addJoin(join);
            selectQuery.addJoin(join1);
            selectQuery.addJoin(new Join("UMModule","DCUserModuleExtn", new String[]{"DC_MODULE_ID"}, new String[]{"MODULE_ID"},2));
            selectQuery.addSelectColumn(Column.getColumn("UMRoleModuleRelation", "UM_ROLE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));

            Criteria criteria = new Criteria(Column.getColumn("UMRoleModuleRelation", "UM_ROLE_ID"), umRoleId,0);
            criteria = criteria.and(new Criteria(Column.getColumn("AaaRole", "NAME"), aaaRoleName, 0));
            selectQuery.setCriteria(criteria);

            DataObject isRoleExistsForUmRoleIdDO = SyMUtil.getPersistence().get(selectQuery);
            if(isRoleExistsForUmRoleIdDO != null && !isRoleExistsForUmRoleIdDO.isEmpty()){
                roleExists = Boolean.TRUE;
            }
        }
        catch (Exception ex){
            logger.log(Level.SEVERE, "Exception in isRoleExistsForUmRoleId", ex);
        }
        return roleExists;
    }

    /**
     * Lists the features that can be chosen for a sub-module at the given access level as
     * value/label pairs. As a side effect, each feature id is appended to the caller's
     * applicableFeatureList. Returns null when the DAO finds no rows. Any exception is logged and
     * rethrown as a DataAccessException without its cause.
     */
    public Map<String, Object> getSubModuleMap(int accessLevel, Long subModuleId, String subModuleName, Long moduleId, List<Long> applicableFeatureList) throws DataAccessException {
        Map<String, Object> subModuleMap = new HashMap<>();
        try {
            DataObject applicableFeatureRolesDO = roleManagementDao.getApplicableFeatureRolesDO(subModuleId, accessLevel, moduleId);

            if (applicableFeatureRolesDO.isEmpty() || applicableFeatureRolesDO == null) {
                return null;
            }
            Iterator iterator = applicableFeatureRolesDO.getRows("UEMFeature");

            List<Map> applicableFeatures = new ArrayList<>();
            while (iterator.hasNext()) {
                Map<String, String> tempFeaturesMap = new HashMap<>();
                Row row = (Row) iterator.next();
                Long featureId = (Long) row.get("FEATURE_ID");
                // The caller's list collects ids across calls, so repeated sub-modules can add the
                // same id more than once.
                applicableFeatureList.add(featureId);
                String featureName = I18N.getMsg((String) row.get("I18N"));
                // The feature id is returned as a String value, and the label is the localized
                // I18N key from the row.
                tempFeaturesMap.put("value",String.valueOf(featureId));
                tempFeaturesMap.put("label",featureName);
                applicableFeatures.add(tempFeaturesMap);
            }
            subModuleMap.put("subModuleId", subModuleId);
            subModuleMap.put("subModuleName", subModuleName);
            subModuleMap.put("features", applicableFeatures);
            return subModuleMap;
        } catch (Exception e) {
            logger.log(Level.SEVERE,
                    "Exception occurred while fetching sub module DO",
                    e);
            throw new DataAccessException();
        }
    }

    /**
     * Makes two DAO calls. The first gets the feature ids selected for the role in this module,
     * passing a null access level. The second passes those ids to the restricted-feature query and
     * returns the localized names of the rows it yields. Failures are rethrown as
     * DataAccessException.
     */
    public List<String> getRestrictedFeaturesList(Long moduleId, Long roleId) throws DataAccessException {
        List<String> restrictedFeaturesList = new ArrayList<>();
        try {
            DataObject selectedFeatureRolesDO = roleManagementDao.getSelectedFeatureRolesDO(moduleId, null, roleId);
            Iterator iterator = selectedFeatureRolesDO.getRows("UEMFeature");
            ArrayList<Long> selectedFeaturesList = new ArrayList<>();
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                Long featureId = (Long) row.get("FEATURE_ID");
                selectedFeaturesList.add(featureId);
            }
            DataObject restrictedFeatureRolesDO = roleManagementDao.getRestrictedFeatureRolesDO(moduleId, selectedFeaturesList);
            Iterator iterator2 = restrictedFeatureRolesDO.getRows("UEMFeature");
            while (iterator2.hasNext()) {
                Row row = (Row) iterator2.next();
                String featureName = I18N.getMsg(((String) row.get("I18N")));
                restrictedFeaturesList.add(featureName);
            }
            return restrictedFeaturesList;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while fetching sub module DO", e);
            throw new DataAccessException();
        }
    }

    /**
     * Collects the AaaRole NAME values that the DAO maps to the module, access level and selected
     * features. The set removes duplicates. Errors are logged and leave the set with whatever was
     * added before the failure.
     */
    public Set<String> getRoleNames(String moduleName, Integer accessLevel, List<Long> selectedFeatures) {
        Set<String> featureRoleNameSet = new HashSet<>();
        try {
            DataObject roleNamesDO = roleManagementDao.getRoleNamesDO(moduleName,accessLevel, selectedFeatures);
            Iterator iterator = roleNamesDO.getRows("AaaRole");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                featureRoleNameSet.add((String) row.get("NAME"));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while adding roles for the selected features", e);
        }
        return featureRoleNameSet;
    }

    /**
     *
     * @param moduleId id of the module
     * @return feature Ids for which the module access is either not available or not relevant
     */
    public List<Long> getNotApplicableFeatureIds(Long moduleId) {
        List<Long> featureIdsWithNoAccess = new ArrayList<>();
        try {
            // The module id goes through getModuleName and moduleNameFeatureClassMap. Unknown ids
            // and unmapped modules give an empty name, and the method then returns the empty list.
            String featureClassName = getFeatureClassName(moduleId);
            if(featureClassName == null || featureClassName.isEmpty())
                return featureIdsWithNoAccess;
            FeatureRoles featureRoles = (FeatureRoles) Class.forName(featureClassName).newInstance();
            // The list comes straight from the FeatureRoles implementation. If loading the class
            // or calling it fails, the exception is logged and the empty list is returned.
            featureIdsWithNoAccess = featureRoles.getNotApplicableFeatureIds();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting feature ids with license check for excluding in getNotApplicableFeatureIds()!", e);
        }
        return featureIdsWithNoAccess;
    }


    /**
     * @param moduleId id of the module
     * @return the feature class name mapped to the module's name, or an empty string if none
     */
    public String getFeatureClassName(Long moduleId) throws DataAccessException {
        // A DataAccessException from the lookup propagates to the caller. A module missing from
        // the map gives the default value.
        String moduleName = getModuleName(moduleId);
        return RoleManagementConstants.moduleNameFeatureClassMap.getOrDefault(moduleName, "");
    }

    /**
     * Fetches the module name based on the given moduleId.
     *
     * @param moduleId The ID of the module.
     * @return The name of the module.
     * @throws DataAccessException If an error occurs while fetching the module name.
     */
    public String getModuleName(Long moduleId) throws DataAccessException {
        // Selects only MODULE_ID and MODULE_NAME for the given id and reads the first DCUserModule
        // row. A missing row gives an empty string, not an exception.
        try {
            SelectQuery moduleNameQuery = new SelectQueryImpl(new Table("DCUserModule"));
            Criteria criteria = new Criteria(Column.getColumn("DCUserModule", "MODULE_ID"), moduleId, 0);
            moduleNameQuery.setCriteria(criteria);
            moduleNameQuery.addSelectColumn(Column.getColumn("DCUserModule", "MODULE_ID"));
            moduleNameQuery.addSelectColumn(Column.getColumn("DCUserModule", "MODULE_NAME"));
            DataObject moduleDO = SyMUtil.getPersistence().get(moduleNameQuery);
            Row moduleRow = moduleDO.getFirstRow("DCUserModule");
            if (moduleRow != null) {
                return (String) moduleRow.get("MODULE_NAME");
            } else {
                logger.log(Level.WARNING, "No module found for moduleId: {0}", moduleId);
                return ""; // Return an empty string if no module is found
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching module name for moduleId: " + moduleId, e);
            // The original exception is kept as the cause, unlike the DataAccessException thrown
            // in getSubModuleMap.
            throw new DataAccessException("Error fetching module name for moduleId: " + moduleId, e);
        }
    }
}
