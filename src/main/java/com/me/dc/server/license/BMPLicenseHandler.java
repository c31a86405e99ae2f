/*
 * Runs the license hooks for the BSP application and rebuilds the DCUserModuleExtn table from a
 * module query and a fixed list of module names. StartUp, guarded by the BSP_STARTUP marker, turns
 * BSP on and DC, OSD and MDM off, then calls setBSPModulesInExtn before handleUserModuleRoles;
 * migrate uses the same order without the marker. Both end with postAgentSettings("migrate"),
 * which stores PATCH_SCAN false for the current customer and regenerates its agent settings XML,
 * while reset turns BSP off and stores PATCH_SCAN true. Each of the three hook methods catches and
 * logs its exceptions.
 */
package com.me.dc.server.license;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.util.AgentSettingsUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.common.DMApplicationHandler;
import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.License;
import com.me.devicemanagement.framework.server.license.ServiceHandler;
import com.me.devicemanagement.framework.server.roles.handler.RoleHandlerImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class BMPLicenseHandler implements ServiceHandler {

    private Logger logger = Logger.getLogger(BMPLicenseHandler.class.getName());
    /**
     * The names below are matched against DCUserModule.MODULE_NAME through getBSPModules.
     */
    public static final String SOM_MODULE = "SOM";
    public static final String SETTING_MODULE = "Settings";
    public static final String REPORTS_MODULE = "Reports";

    public static final String BSP_REPORTS_MODULE = "BSP Reports";
    public static final String BSP_SOM = "BSP SOM";
    public static final String BSP_COMPLIANCE = "BSP Compliance";
    public static final String BSP_CONFIGURATION = "BSP Configurations";
    public static final String BSP_INVENTORY = "BSP Inventory";
    public static final String BSP_SETTINGS = "BSP Settings";
    public static final String BSP_ADDONANAGEMENT = "BSP AddOn Management";

    public static final String MODERNMGMT_CONFIGURATION = "ModernMgmt Configuration";
    public static final String MODERNMGMT_ENROLLMENT = "ModernMgmt Enrollment";

    @Override
    public void migrate(JSONObject licenseDiffChecker, License oldLicenseobject, License newLicenseObject) {
        try {
            DMApplicationHandler.updateDMApplicationStatus("BSP", true);
            // The extn table is rebuilt before the roles are handled, the same order StartUp uses.
            setBSPModulesInExtn();
            RoleHandlerImpl.getInstance().handleUserModuleRoles();
            postAgentSettings("migrate");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while migrate", e);
        }
    }

    @Override
    public void StartUp() {
        try {

            // Runs on every start, not only the first.
            ApiFactoryProvider.getSearchProductSpecificHandler().updateMainIndexFile(Boolean.FALSE, "BMP startup");
            String valueInDB = com.adventnet.sym.server.util.SyMUtil.getSyMParameterFromDB("BSP_STARTUP");
            Boolean val;

            // First startup only: switch the product over to BSP
            if (valueInDB == null) {
                // The marker is written first, so a failure part-way through leaves it set and the
                // block does not run again on a later start.
                com.adventnet.sym.server.util.SyMUtil.updateSyMParameter("BSP_STARTUP", "true");
                DMApplicationHandler.updateDMApplicationStatus("BSP", true);
                DMApplicationHandler.updateDMApplicationStatus("DC", false);
                DMApplicationHandler.updateDMApplicationStatus("OSD", false);
                DMApplicationHandler.updateDMApplicationStatus("MDM", false);
                setBSPModulesInExtn();
                RoleHandlerImpl.getInstance().handleUserModuleRoles();
                DMUserHandler.deleteEnterpriseRoleForExistingUsers();
                val = true;
                CustomerParamsHandler.getInstance().addOrUpdateParameter("BSP_ADDON_ENABLED", val + "", com.adventnet.sym.server.admin.CustomerInfoUtil.getInstance().getCustomerId());
                com.me.devicemanagement.framework.server.customer.CustomerInfoUtil.setIsBSPAddonEnabledProperty(val + "");
                postAgentSettings("migrate");
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while StartUp", e);
        }
    }

    @Override
    public void reset(JSONObject licenseDiffChecker, License oldLicenseobject, License newLicenseObject) {
        try {

            // Reset changes only the status flag and the patch scan setting; the extn table and
            // roles are left as migrate built them.
            DMApplicationHandler.updateDMApplicationStatus("BSP", false);
            postAgentSettings("reset");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reset", e);
        }

    }

    // Patch scan is turned back on when the BSP license is reset and off when migrating to it
    private void postAgentSettings(String mode) {
        try {
            // Only the exact string "reset" gives "true"; "migrate" and any other value give
            // "false".
            String status = "reset".equals(mode) ? "true" : "false";
            Properties postInstallProps = new Properties();
            postInstallProps.setProperty("PATCH_SCAN", status);
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            // Stored with put because the value is a Long, which setProperty, taking only strings,
            // would not accept.
            postInstallProps.put("CUSTOMER_ID", customerId);
            AgentSettingsUtil.addOrUpdateAgentPostInstSettings(postInstallProps);
            // Regenerated after the database write so the XML picks up the new PATCH_SCAN value.
            DCMetaDataUtil.getInstance().generateAgentSettingsXML(customerId);
        } catch (SyMException ex) {
            // Only SyMException is caught here; other exceptions go up to the calling hook, whose
            // catch logs them.
            logger.log(Level.INFO, "Exception while modifying the PostAgentSettings");
        }
    }

    /**
     * Deletes the DCUserModuleExtn rows, then inserts one row per module id the query below
     * returns. It catches only DataAccessException, so the delete may already be done when a later
     * step fails.
     */
    public static void setBSPModulesInExtn() {
        Logger logger = Logger.getLogger(BMPLicenseHandler.class.getName());
        try {
            logger.log(Level.INFO, "Inside setBSPModulesInExtn()... The following Module_id(s) are added to extn table.");
            DataObject dObj;
            // Clear all existing extn rows before rebuilding them
            com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("DCUserModuleExtn", "MODULE_ID"), null, 1));
            SelectQuery sq = new SelectQueryImpl(Table.getTable("DMApplication"));
            // Joins each application through DMApplnToDCUserModRel to its DCUserModule rows, so
            // the select returns module ids reached through some application.
            sq.addJoin(new Join("DMApplication", "DMApplnToDCUserModRel", new String[]{"DMAPPLICATION_ID"}, new String[]{"DMAPPLICATION_ID"}, 2));
            sq.addJoin(new Join("DMApplnToDCUserModRel", "DCUserModule", new String[]{"DC_MODULE_ID"}, new String[]{"MODULE_ID"}, 2));
            sq.addSelectColumn(Column.getColumn("DCUserModule", "MODULE_ID"));
            Criteria cri = new Criteria(Column.getColumn("DMApplication", "DMAPPLICATION_STATUS"), true, 0);
            Criteria bspModcrit = new Criteria(Column.getColumn("DCUserModule", "MODULE_NAME"), getBSPModules().toArray(), 8);
            // The two conditions are joined with or, so a module qualifies either through its
            // application's status or through the fixed name list.
            sq.setCriteria(cri.or(bspModcrit));
            dObj = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().get(sq);
            DataObject extObj = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().constructDataObject();
            // On an empty result nothing is inserted and the table stays empty after the delete.
            if (!dObj.isEmpty()) {
                Iterator rows = dObj.getRows("DCUserModule");
                while (rows.hasNext()) {
                    Row extRow;
                    Row dcRow = (Row) rows.next();
                    extRow = new Row("DCUserModuleExtn");
                    extRow.set("MODULE_ID", dcRow.get("MODULE_ID"));
                    extObj.addRow(extRow);
                    logger.log(Level.INFO, dcRow.get("MODULE_ID").toString());
                }
                // All collected rows are written in one update call, after the loop.
                com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().update(extObj);
                logger.log(Level.INFO, "Modules added successfully..");
            }

        } catch (DataAccessException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Builds a new list of the twelve module names on each call; setBSPModulesInExtn turns it into
     * an array for the name criterion.
     */
    private static List<String> getBSPModules() {
        List<String> pmpModules = new ArrayList<>();
        pmpModules.add(BMPLicenseHandler.BSP_COMPLIANCE);
        pmpModules.add(BMPLicenseHandler.BSP_ADDONANAGEMENT);
        pmpModules.add(BMPLicenseHandler.BSP_CONFIGURATION);
        pmpModules.add(BMPLicenseHandler.BSP_SETTINGS);
        pmpModules.add(BMPLicenseHandler.BSP_SOM);
        pmpModules.add(BMPLicenseHandler.BSP_INVENTORY);
        pmpModules.add(BMPLicenseHandler.SOM_MODULE);
        pmpModules.add(BMPLicenseHandler.SETTING_MODULE);
        pmpModules.add(BMPLicenseHandler.REPORTS_MODULE);
        pmpModules.add(BMPLicenseHandler.BSP_REPORTS_MODULE);
        pmpModules.add(BMPLicenseHandler.MODERNMGMT_CONFIGURATION);
        pmpModules.add(BMPLicenseHandler.MODERNMGMT_ENROLLMENT);
        return pmpModules;
    }
}
