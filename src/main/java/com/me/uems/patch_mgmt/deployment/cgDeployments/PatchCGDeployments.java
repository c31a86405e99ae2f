/*
 * Builds the patch and vulnerability entry for a custom group's usage report, or returns null when
 * that entry should not be shown. getCGUsageInModuleDetails checks the group type, sharing and
 * mapping settings, and the login's roles. It then asks getSubModules for per-feature entries,
 * whose counts come from PatchCGUtil. Their counts are summed into a top-level entry. In the VMP
 * or PMP product, checkAndModifyForSingleModule finally marks the entry as a single module and
 * rewrites the names of zero-count children.
 */
package com.me.uems.patch_mgmt.deployment.cgDeployments;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.sym.server.admin.CustomGroupingHandler;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.me.dc.common.api.utils.I18N;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.customgroup.CGDeployments;
import com.me.devicemanagement.framework.server.customgroup.CGUsageModuleDetails;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PatchCGDeployments implements CGDeployments {

    private final static Logger PATCHMGMTLOGGER = Logger.getLogger("PatchManagementLogger");
    private static final String CG_REPORT_DISPLAY_NAME = "dc.cg.cg_report_module_count";
    private static PatchCGDeployments cgPatchUtil = null;

    public static PatchCGDeployments getInstance() {
        return cgPatchUtil == null ? new PatchCGDeployments() : cgPatchUtil;
    }

    @Override
    public CGUsageModuleDetails getCGUsageInModuleDetails(Long cgId) {
        CGUsageModuleDetails patchModule = new CGUsageModuleDetails();
        try {
            // The login ID is read before any check, so that every check and count runs for the
            // current technician.
            Long techId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            if (isCgTypeIsUser(cgId)) {
                return null;
            }
            // Skips only when all four conditions hold: sharing is off, the technician is mapped
            // to no custom group, is not an admin and lacks PatchMgmt_Read. If any one is false,
            // the role checks below decide.
            if (isCgSharingNotEnabled() && isUserNotMappedWithCg(techId) && !PatchUtilHelper.isAdmin(techId) && isUserNotHavePatchRead(techId)) {
                return null;
            }
            boolean isVulnReadRole = DCCoreUserHandler.isUserInRole(techId, "VulnerabilityMgmt_Read");
            boolean isPatchReadRole = DCCoreUserHandler.isUserInRole(techId, "PatchMgmt_Read");
            if (isPatchReadRole || isVulnReadRole) {
                // Each flag is passed separately, so a login with only one role gets only that
                // role's children.
                ArrayList<CGUsageModuleDetails> subModules = getSubModules(cgId, techId, isVulnReadRole, isPatchReadRole);

                int count = getCount(subModules);
                
                String configModuleName = getPatchModuleName(isPatchReadRole, isVulnReadRole);
                // Unlike getName, this always formats with the count, so the parent shows its
                // total even when it is 0.
                String displayName = I18NUtil.transformRemarks(CG_REPORT_DISPLAY_NAME, configModuleName + "@@@" + count);
               
                patchModule.setSubModules(subModules);
                patchModule.setUniqueName(configModuleName);
                patchModule.setDisplayName(displayName);
                patchModule.setCount(count);
                patchModule.setViewName("PatchView");
                
                // Runs after the count and parent name are set, and edits the child objects in
                // place.
                checkAndModifyForSingleModule(patchModule, subModules);
            } else {
                PATCHMGMTLOGGER.log(Level.INFO, "Skipped for non patch vuln role - getCGUsageInModuleDetails");
                return null;
            }
        } catch (Exception e) {
            // After an exception no entry is returned, as in the other skip cases.
            PATCHMGMTLOGGER.log(Level.SEVERE, "Exception occurred in getCGUsageInModuleDetails", e);
            return null;
        }

        return patchModule;
    }

    /**
     * Children are added in a fixed order. For vulnerability read these are exception, then
     * compliance and quarantine. For patch read they are decline, APD, manual deployment, then
     * test group. The list is empty only if neither flag is set, which the caller rules out.
     */
    private ArrayList<CGUsageModuleDetails> getSubModules( Long cgId,Long techId, boolean isVulnReadRole, boolean isPatchReadRole) {

        ArrayList<CGUsageModuleDetails> subModules = new ArrayList<CGUsageModuleDetails>();
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        boolean isNotProEdition = !LicenseProvider.getInstance().isProfessionalEdition();
        // These checks are suppliers, so each lookup runs only when the && chain reaches it. The
        // group-category lookup can therefore run once per branch, up to twice in all.
        BooleanSupplier isNotDynamicCg = () -> CustomGroupingHandler.getCustomGroupCategory(cgId) != 2;
        BooleanSupplier allMngdComputerRole = () -> DCCoreUserHandler.isUserInRole(techId, "All_Managed_Computer");
        BooleanSupplier patchMgmtAdmin = () -> DCCoreUserHandler.isUserInRole(techId, "PatchMgmt_Admin");
        
        if (isVulnReadRole) {
            subModules.add(getExceptionModule(cgId,techId, customerID));

            // Compliance and quarantine children need a non-Professional edition and a group whose
            // category is not 2.
            if (isNotProEdition && isNotDynamicCg.getAsBoolean()) {
                subModules.add(getComplianceModule(cgId, techId, customerID));
                subModules.add(getQuarantineComplianceModule( cgId, techId, customerID));
            }
        }
        if (isPatchReadRole) {
            subModules.add(getDeclinePatchModule(cgId,techId, customerID));
            subModules.add(getAPDModule(cgId, techId, customerID));
            subModules.add(getManualDeploymentModule( cgId, techId, customerID));
            // The test-group child needs all four conditions. The role lookups run only after the
            // edition check passes.
            if (isNotProEdition && allMngdComputerRole.getAsBoolean() && patchMgmtAdmin.getAsBoolean() && isNotDynamicCg.getAsBoolean()) {
                subModules.add(getTestGroupModule( cgId,techId, customerID));
            }
        }
        return subModules;
    }

    /**
     * On an exception the module is still returned with whatever fields were set before the
     * failure, and it is still added to the list. The other child builders below behave the same
     * way.
     */
    private CGUsageModuleDetails getManualDeploymentModule(Long cgId, Long techID, Long customerID) {
        CGUsageModuleDetails module = new CGUsageModuleDetails();

        String configModuleName = I18N.getMsg("dc.pmp.common.MANUAL_DEPLOYMENT");
        try {
            int count = PatchCGUtil.getManualDeploymentCount(cgId, techID, customerID);
            String name = getName(configModuleName, count);

            Hashtable<String, String> filterParams = new Hashtable<String, String>();
            List<String> filtersToShow = new ArrayList<String>();
            // This child is the only one that sets filters. It shows the trashStatus filter and
            // passes PATCH_TAB=true to its view.
            filtersToShow.add("trashStatus");
            filterParams.put("PATCH_TAB", "true");
            module.setUniqueName(configModuleName);
            module.setDisplayName(name);
            module.setCount(count);
            module.setViewName("CGUsageInConfigView");
            module.setFiltersToShow(filtersToShow);
            module.setFilterParams(filterParams);
        } catch (Exception e) {
            PATCHMGMTLOGGER.log(Level.SEVERE, "Exception occurred in PatchCGDeployments::getManualDeploymentModule", e);
        }

        return module;
    }

    private CGUsageModuleDetails getComplianceModule(Long cgId, Long techId, Long customerID) {
        CGUsageModuleDetails module = new CGUsageModuleDetails();

        String configModuleName = I18N.getMsg("dc.patch.COMPLIANCE");

        try {
            int count = PatchCGUtil.getComplianceCount(cgId,  techId, customerID);
            String name = getName(configModuleName, count);

            module.setUniqueName(configModuleName);
            module.setDisplayName(name);
            module.setCount(count);
            module.setViewName("PoliciesCGReportView");
        } catch (Exception e) {
            PATCHMGMTLOGGER.log(Level.SEVERE, "Exception occurred in PatchCGDeployments::getComplianceModule", e);
        }

        return module;
    }

    private CGUsageModuleDetails getQuarantineComplianceModule(Long cgId, Long techId, Long customerID) {
        CGUsageModuleDetails module = new CGUsageModuleDetails();

        String configModuleName = I18N.getMsg("vmp.quarantineCompliance.quarantine_policy");

        try {
            int count = PatchCGUtil.getQuarantineCount(cgId, techId, customerID);
            String name = getName(configModuleName, count);

            module.setUniqueName(configModuleName);
            module.setDisplayName(name);
            module.setCount(count);
            module.setViewName("QuarantineCGReportView");
        } catch (Exception ex) {
            PATCHMGMTLOGGER.log(Level.SEVERE, "Exception occurred in PatchCGDeployments::getQuarantineComplianceModule", ex);
        }

        return module;

    }

    private CGUsageModuleDetails getAPDModule(Long cgId, Long techId, Long customerID) {
        CGUsageModuleDetails module = new CGUsageModuleDetails();

        String configModuleName = I18N.getMsg("dc.patch.common.APD");
        
        try {
            int count = PatchCGUtil.getAPDCount(cgId, techId, customerID);
            String name = getName(configModuleName, count);

            module.setUniqueName(configModuleName);
            module.setDisplayName(name);
            module.setCount(count);
            module.setViewName("apdCGListTable");

        } catch (Exception e) {
            PATCHMGMTLOGGER.log(Level.SEVERE, "Exception occurred in PatchCGDeployments::getAPDModule", e);
        }
        return module;
    }

    private CGUsageModuleDetails getTestGroupModule(Long cgId, Long techId, Long customerID) {
        CGUsageModuleDetails module = new CGUsageModuleDetails();

        String configModuleName = I18N.getMsg("dc.admin.approval.test_and_approve");
        try {
            int count = PatchCGUtil.getTestGroupCount(cgId, techId, customerID);
            String name = getName(configModuleName, count);
            module.setUniqueName(configModuleName);
            module.setDisplayName(name);
            module.setCount(count);
            module.setViewName("testGroupCGReportView");
        } catch (Exception e) {
            PATCHMGMTLOGGER.log(Level.SEVERE, "Exception occurred in PatchCGDeployments::getTestGroupModule", e);
        }
        return module;

    }

    private CGUsageModuleDetails getDeclinePatchModule(Long cgId, Long techId, Long customerID) {
        CGUsageModuleDetails module = new CGUsageModuleDetails();

        String configModuleName = I18N.getMsg("desktopcentral.patch.decline_patch");
        try {
            int count = PatchCGUtil.getDeclinePatchCount(cgId, techId, customerID);
            String name = getName(configModuleName, count);
            module.setUniqueName(configModuleName);
            module.setDisplayName(name);
            module.setCount(count);
            module.setViewName("DeclinedCGReportView");
        } catch (Exception e) {
            PATCHMGMTLOGGER.log(Level.SEVERE, "Exception occurred in PatchCGDeployments::getDeclinePatchModule", e);
        }
        return module;

    }

    private CGUsageModuleDetails getExceptionModule(Long cgId, Long techId, Long customerID) {
        CGUsageModuleDetails module = new CGUsageModuleDetails();

        String configModuleName = I18N.getMsg("vmp.common.decline_threats");
        
        try {
            int count = PatchCGUtil.getExceptionCount(cgId, techId, customerID);
            String name = getName(configModuleName, count);
            module.setUniqueName(configModuleName);
            module.setDisplayName(name);
            module.setCount(count);
            module.setViewName("VMDeclinedCGReportView");

        } catch (Exception e) {
            PATCHMGMTLOGGER.log(Level.SEVERE, "Exception occurred in PatchCGDeployments::getExceptionModule", e);
        }
        return module;
    }
    
    private static String getName(String configModuleName, int count) {
        return count == 0 ? configModuleName : I18NUtil.transformRemarks(CG_REPORT_DISPLAY_NAME, configModuleName + "@@@" + count);
    }
    /**
     * Always formats, even for a count of 0. checkAndModifyForSingleModule relies on this for
     * zero-count children.
     */
    private static String getNameWithCount(String configModuleName, int count) {
        return I18NUtil.transformRemarks(CG_REPORT_DISPLAY_NAME, configModuleName + "@@@" + count);
    }

    private static boolean isUserNotMappedWithCg(Long technicianID) {
        return !DCCoreUserHandler.isUserMappedWithCustomGroup(technicianID);
    }
    
    private static boolean isCgSharingNotEnabled() {
        // Reads the setting as text. A missing value or anything other than "true" (ignoring case)
        // parses as false, so sharing counts as not enabled.
        return !(Boolean.parseBoolean(SyMUtil.getSyMParameter("isCompCGShareSettingsEnabled")));
    }
    
    /**
     * Compares PatchCGUtil's type code with 2. A DataAccessException is left to the caller, whose
     * catch logs it and returns null.
     */
    private static boolean isCgTypeIsUser(Long customGroupID) throws DataAccessException {
        return PatchCGUtil.getCGType(customGroupID) == 2;
    }

    private boolean isUserNotHavePatchRead(Long loginID) {
        return !DCCoreUserHandler.isUserInRole(loginID, "PatchMgmt_Read");
   } 

    /**
     * Picks the parent name: the combined name when both roles are held, the threats name for
     * vulnerability read alone, and otherwise the patch-management name.
     */
    private String getPatchModuleName(boolean isPatchReadRole, boolean isVulnReadRole) {
        if(isVulnReadRole && isPatchReadRole){
            return I18N.getMsg("dc.common.PATCH_VUL_MGMT");
        }else if(isVulnReadRole) {
            return I18N.getMsg("pmp.common.threats");
        }
        return I18N.getMsg("dc.pmp.common.MANAGE_PATCHES");
    }   
    
    private static void checkAndModifyForSingleModule(CGUsageModuleDetails patchModule, ArrayList<CGUsageModuleDetails> subModules){
        // Only applies in the VMP or PMP product; in any other product the entry and its children
        // are left as they were built.
        if(CustomerInfoUtil.isVMPProduct() || CustomerInfoUtil.isPMP()){
            patchModule.setIsSignleModule(true);
            // Zero-count children still hold the plain name that getName gave them. Here it is
            // reformatted with its 0 count, so "Compliance" becomes the formatted
            // "Compliance@@@0". Children with nonzero counts already carry their count and are
            // skipped.
            subModules.stream().filter(v->v.getCount() == 0).forEach(v->v.setDisplayName(getNameWithCount(v.getDisplayName(),v.getCount())));
        }
    }
    
    /**
     * Sums the children's counts starting from 0, so counts of 3, 0 and 5 give 8, and an empty
     * list gives 0.
     */
    private static int getCount(ArrayList<CGUsageModuleDetails> module){
        return module.stream().map(CGUsageModuleDetails::getCount).reduce(0, Integer::sum);
    }
}
