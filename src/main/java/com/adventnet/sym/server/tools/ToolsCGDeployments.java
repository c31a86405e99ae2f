/*
 * Builds the Tools part of a custom group usage report. For one custom group it checks the
 * logged-in user's Tools roles and looks up the group's type and category. It then collects
 * per-feature deployment counts (remote shutdown, wake on LAN, announcement, system tools) as
 * child entries under one parent entry whose count is their sum. Each per-feature builder asks its
 * feature utility for a count, logs and uses zero on failure, and formats a localized display name
 * through a shared helper. Callers reach the one shared instance through getInstance.
 */
package com.adventnet.sym.server.tools;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.admin.CustomGroupingHandler;
import com.me.dc.tools.systemtools.api.v1.util.SystemToolsUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.customgroup.CGDeployments;
import com.me.devicemanagement.framework.server.customgroup.CGUsageModuleDetails;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.I18NUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ToolsCGDeployments implements CGDeployments {
    static Logger logger = Logger.getLogger("ToolsLogger");
    static final String SOURCE_CLASS = ToolsCGDeployments.class.getName();
    static final String CG_REPORT_DISPLAY_NAME = "dc.cg.cg_report_module_count";
    
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static ToolsCGDeployments singletonObj;
    /**
     * Evaluated once, when the shared instance is built, so it stays fixed for the instance's
     * lifetime; it decides how zero-count child names are shown and is passed on to the parent
     * entry.
     */
    private final boolean isSingleModule = CustomerInfoUtil.getInstance().isRAP();
    
    private ToolsCGDeployments() {
    }
    
    /**
     * Lazily creates the instance on first use and returns the same object on later calls.
     */
    public static ToolsCGDeployments getInstance() {
        if (singletonObj == null) {
            singletonObj = new ToolsCGDeployments();
        }
        return singletonObj;
    }
    
    /**
     * Returns null when the user lacks the needed roles, when no child entry applies, or when any
     * exception is raised; otherwise returns a parent entry holding the children in a fixed order:
     * shutdown, wake on LAN, announcement, system tools.
     */
    @Override
    public CGUsageModuleDetails getCGUsageInModuleDetails(Long customGroupID) {
        try {
            Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            boolean hasToolsRead = DMUserHandler.isUserInRole(loginID, "Tools_Read"); //No I18N
            boolean hasToolsCommonRead = DMUserHandler.isUserInRole(loginID, "Tools_Common_Read"); //No I18N
            boolean hasToolsPMRead = DMUserHandler.isUserInRole(loginID, "Tools_PM_Read"); //No I18N
            // Access needs either both Tools_Read and Tools_Common_Read, or Tools_PM_Read; for
            // example, a user holding only Tools_PM_Read passes this check.
            if((!hasToolsRead || !hasToolsCommonRead) && !hasToolsPMRead) {
                return null;
            }
            // Group type 1 counts as a computer group; getCustomGroupType also returns 1 when its
            // lookup fails.
            boolean isComputerCG = getCustomGroupType(customGroupID) == 1;
            // Category 2 marks a dynamic group, which never gets an announcement entry below.
            boolean isDynamicCG = CustomGroupingHandler.getCustomGroupCategory(customGroupID) == 2;
            
            // A user without the full Tools read pair can only be here through Tools_PM_Read, and
            // only computer groups give such a user any entries (shutdown and wake on LAN), so
            // other group types end here.
            if((!hasToolsRead || !hasToolsCommonRead) && !isComputerCG) {
                return null;
            }
            
            List<CGUsageModuleDetails> subModules = new ArrayList();
            
            if (isComputerCG) {
                subModules.add(getShutdownModuleDeployments(customGroupID));
                subModules.add(getWakeOnLANDeployments(customGroupID));
            }
            
            // Announcement and system tools entries need the full read pair; Tools_PM_Read alone
            // does not add them.
            if (hasToolsRead && hasToolsCommonRead) {
                if(!isDynamicCG) {
                    subModules.add(getAnnouncementModuleDeployments(customGroupID));
                }
                if(isComputerCG) {
                    subModules.add(getSystemToolsModuleDeployments(customGroupID));
                }
            }
            
            // For example, a full reader viewing a dynamic group that is not a computer group gets
            // no entries, so no Tools section is reported.
            if (subModules.isEmpty()) {
                return null;
            }
            
            CGUsageModuleDetails toolsModule = new CGUsageModuleDetails();
            String toolsModuleName = I18NUtil.transformRemarks("dc.admin.patch.Tools", null); //No I18N
            toolsModule.setUniqueName(toolsModuleName);
            // Sums the child counts starting from zero; for example, shutdown 3, wake on LAN 0,
            // announcement 2 and system tools 1 give 6.
            int toolsDeploymentCount = subModules.stream().map(CGUsageModuleDetails::getCount).reduce(0, Integer::sum);
            
            // The name and count are joined with "@@@" as the argument string for the report key.
            // Unlike the children, the parent always gets the formatted name, even when the total
            // is 0.
            String i18NArgs = toolsModuleName + "@@@" + toolsDeploymentCount; //No I18N
            toolsModule.setDisplayName(I18NUtil.transformRemarks(CG_REPORT_DISPLAY_NAME, i18NArgs));
            toolsModule.setCount(toolsDeploymentCount);
            toolsModule.setSubModules(subModules);
            toolsModule.setIsSignleModule(isSingleModule);
            
            return toolsModule;
        }
        catch(Exception exp) {
            // A failure anywhere above, including in the role checks, is logged and makes the
            // method return null.
            logger.log(Level.WARNING, "{0} : Exception in ToolsCGDeployments::getCGUsageInModuleDetails -> {1}", new Object[]{SOURCE_CLASS, exp}); //No I18N
        }
        return null;
    }
    
    private String generateDisplayName(String moduleName, int deploymentCount) {
        if (deploymentCount == 0 && !isSingleModule) {
            return moduleName;
        }
        String i18NArgs = moduleName + "@@@" + deploymentCount; //No I18N
        return I18NUtil.transformRemarks(CG_REPORT_DISPLAY_NAME, i18NArgs);
    }
    
    private CGUsageModuleDetails getAnnouncementModuleDeployments(Long customGroupID) {
        CGUsageModuleDetails announcementModule = new CGUsageModuleDetails();
        String announcementModuleName = I18NUtil.transformRemarks("dc.rc.toolstree.announcement", null); //No I18N
        announcementModule.setUniqueName(announcementModuleName);
        
        // Stays 0 if the utility throws, so a failing feature still shows up as an entry with no
        // deployments instead of aborting the whole report.
        int announcementDeploymentCount = 0;
        try {
            announcementDeploymentCount = AnnouncementUtil.getInstance().getCGDeploymentsCount(customGroupID);
        }
        catch (Exception exp) {
            logger.log(Level.WARNING, "{0} : Exception in AnnouncementUtil::getCGDeploymentsCount -> {1}", new Object[]{SOURCE_CLASS, exp}); //No I18N
        }
        announcementModule.setCount(announcementDeploymentCount);
        announcementModule.setDisplayName(generateDisplayName(announcementModuleName, announcementDeploymentCount));
        // View name the report uses for this entry's details.
        announcementModule.setViewName("AnnouncementStatusCGReportView");
        
        return announcementModule;
    }
    
    private CGUsageModuleDetails getSystemToolsModuleDeployments(Long customGroupID) {
        CGUsageModuleDetails systemToolsModule = new CGUsageModuleDetails();
        String systemToolsModuleName = I18NUtil.transformRemarks("dc.common.SYSTEM_TOOLS", null); //No I18N
        systemToolsModule.setUniqueName(systemToolsModuleName);
        
        int systemToolsDeploymentCount = 0;
        try {
            // Same pattern as the announcement builder: a failure is logged and leaves the count
            // at 0.
            systemToolsDeploymentCount = SystemToolsUtil.getInstance().getCGDeploymentsCount(customGroupID);
        }
        catch (Exception exp) {
            logger.log(Level.WARNING, "{0} : Exception in SystemToolsUtil::getCGDeploymentsCount -> {1}", new Object[]{SOURCE_CLASS, exp}); //No I18N
        }
        systemToolsModule.setCount(systemToolsDeploymentCount);
        systemToolsModule.setDisplayName(generateDisplayName(systemToolsModuleName, systemToolsDeploymentCount));
        systemToolsModule.setViewName("PMToolsSummaryCGReportView");
        
        return systemToolsModule;
    }
    
    private CGUsageModuleDetails getShutdownModuleDeployments(Long customGroupID) {
        CGUsageModuleDetails shutdownModule = new CGUsageModuleDetails();
        String shutdownModuleName = I18NUtil.transformRemarks("dc.rc.toolstree.remShutdown", null); //No I18N
        shutdownModule.setUniqueName(shutdownModuleName);
        
        int shutdownDeploymentCount = 0;
        try {
            // On failure the count remains 0 and the entry is still added for computer groups.
            shutdownDeploymentCount = RemoteShutdownUtil.getInstance().getCGDeploymentsCount(customGroupID);
        }
        catch (Exception exp) {
            logger.log(Level.WARNING, "{0} : Exception in RemoteShutdownUtil::getCGDeploymentsCount -> {1}", new Object[]{SOURCE_CLASS, exp}); //No I18N
        }
        shutdownModule.setCount(shutdownDeploymentCount);
        shutdownModule.setDisplayName(generateDisplayName(shutdownModuleName, shutdownDeploymentCount));
        shutdownModule.setViewName("ScheduledShutdownTasksCGReportView");
        
        return shutdownModule;
    }
    
    private CGUsageModuleDetails getWakeOnLANDeployments(Long customGroupID) {
        CGUsageModuleDetails wolModule = new CGUsageModuleDetails();
        String wolModuleName = I18NUtil.transformRemarks("dc.common.WAKE_ON_LAN", null); //No I18N
        wolModule.setUniqueName(wolModuleName);
        
        int wolDeploymentCount = 0;
        try {
            // As with the other builders, any exception is logged and the count falls back to 0.
            wolDeploymentCount = WakeOnLANUtil.getInstance().getCGDeploymentsCount(customGroupID);
        }
        catch (Exception exp) {
            logger.log(Level.WARNING, "{0} : Exception in WakeOnLANUtil::getCGDeploymentsCount -> {1}", new Object[]{SOURCE_CLASS, exp}); //No I18N
        }
        wolModule.setCount(wolDeploymentCount);
        wolModule.setDisplayName(generateDisplayName(wolModuleName, wolDeploymentCount));
        wolModule.setViewName("wolTaskTableCGReportView");
        
        return wolModule;
    }
    
    private int getCustomGroupType(Long customGroupID) {
        // Defaults to 1, so a failed lookup treats the group as a computer group.
        int cgType = 1;
        SelectQuery cgTypeQuery = new SelectQueryImpl(Table.getTable("CustomGroup")); //No I18N
        cgTypeQuery.addSelectColumn(new Column("CustomGroup", "RESOURCE_ID")); //No I18N
        cgTypeQuery.addSelectColumn(new Column("CustomGroup", "GROUP_TYPE")); //No I18N
        // Filters the CustomGroup table to the row whose RESOURCE_ID equals the given group id.
        cgTypeQuery.setCriteria(new Criteria(new Column("CustomGroup", "RESOURCE_ID"), customGroupID, QueryConstants.EQUAL)); //No I18N
        DataObject cgTypeDataObject = null;
        try {
            cgTypeDataObject = DataAccess.get(cgTypeQuery);
            // Any exception here, from the query or from casting the stored value to int, is
            // logged and leaves the default of 1.
            cgType = (int) cgTypeDataObject.getFirstValue("CustomGroup", "GROUP_TYPE"); //No I18N
        }
        catch (Exception exp) {
            logger.log(Level.WARNING, "{0} : Exception in ToolsCGDeployments::getCustomGroupType -> {1}", new Object[]{SOURCE_CLASS, exp}); //No I18N
        }
        
        return cgType;
    }
}
