/*
 * Decides whether a user should see the pre/post-deployment information dialog, and stores that
 * user's choice to stop seeing it. The user parameter SHOW_PRE_POST_INFO_DIALOG links the two
 * methods: showPrePostInfoAgain writes it and showPrePostInfoDialog reads it first. If the stored
 * value is not "0", the check queries the template's pre/post actions and then the packages'
 * pre/post configuration. Both methods return a small JSON object and report any failure as a
 * DCAPIException.
 */
package com.me.dc.softwaredeployment.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.softwaredeployment.api.v1.model.SWPrePostInfoTemplate;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONObject;

public class SDDeploymentPolicyService {
    private static Logger swDeployLogger = Logger.getLogger("SWDeploymentLogger");
    /**
     * Returns {"showPrePostInfoDialog": bool}. It is true only when the user has not stored "0",
     * the template has at least one matching script action, and at least one listed package has a
     * matching configuration row.
     */
    public static JSONObject showPrePostInfoDialog(Long userID, SWPrePostInfoTemplate swPrePostInfoTemplate) throws DCAPIException {
        try {
            JSONObject jsonObject = new JSONObject();
            String showAgain = SyMUtil.getUserParameter(userID, "SHOW_PRE_POST_INFO_DIALOG");
            swDeployLogger.log(Level.INFO, "showPrePostInfoDialog = "+showAgain+" for the userID = " +userID);
            // A missing parameter makes equalsIgnoreCase return false, so the checks still run.
            // Input is validated only after this step, so a user who opted out gets false even
            // with an empty template.
            if ("0".equalsIgnoreCase(showAgain)) {
                jsonObject.put("showPrePostInfoDialog", false);
                return jsonObject;
            }
            // A null swPrePostInfoTemplate fails here with a NullPointerException, which the
            // generic catch turns into INTERNAL_ERROR.
            if(swPrePostInfoTemplate.getTemplateID() == null) {
                swDeployLogger.log(Level.WARNING, "showPrePostInfoDialog templateID is null");
                throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "templateID is invalid");
            }
            if(swPrePostInfoTemplate.getPackageID() == null || swPrePostInfoTemplate.getPackageID().isEmpty()) {
                swDeployLogger.log(Level.WARNING, "showPrePostInfoDialog packageID is null");
                throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "packageID is invalid");
            }
            String templateID = swPrePostInfoTemplate.getTemplateID();
            ArrayList<String> packageID = swPrePostInfoTemplate.getPackageID();
            swDeployLogger.log(Level.INFO, "showPrePostInfoDialog for templateID = "+templateID+" and packageID = "+packageID);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PrePostDeploymentActions"));
            // Both joins are inner joins, so an action row counts only if it has both a matching
            // DeploymentTemplates row and a matching ScriptAction row.
            selectQuery.addJoin(new Join("PrePostDeploymentActions", "DeploymentTemplates", new String[]{"DEPLOYMENT_TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("PrePostDeploymentActions", "ScriptAction", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, Join.INNER_JOIN));
            Criteria templateIDCriteria = new Criteria(Column.getColumn("PrePostDeploymentActions", "DEPLOYMENT_TEMPLATE_ID"),templateID, QueryConstants.EQUAL);
            // Restricts the rows to this template and to actions whose DEPLOYMENT_ACTION is 1.
            templateIDCriteria = templateIDCriteria.and(Column.getColumn("PrePostDeploymentActions", "DEPLOYMENT_ACTION"),1,QueryConstants.EQUAL);
            selectQuery.setCriteria(templateIDCriteria);
            selectQuery.addSelectColumn(new Column("PrePostDeploymentActions", "*"));
            DataObject templateDetailsDO = SyMUtil.getPersistence().get(selectQuery);
            boolean isTemplateContainsCS = !templateDetailsDO.isEmpty();

            swDeployLogger.log(Level.INFO, "showPrePostInfoDialog isTemplateContainsCS = "+isTemplateContainsCS);
            // If the template has no such action, the package query is skipped and false is
            // returned.
            if(!isTemplateContainsCS){
                jsonObject.put("showPrePostInfoDialog", isTemplateContainsCS);
                return jsonObject;
            }
            selectQuery = new SelectQueryImpl(Table.getTable("SWPkgPrePostConfigRel"));
            selectQuery.addJoin(new Join("SWPkgPrePostConfigRel", "SWPackage", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("SWPkgPrePostConfigRel", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
            // IN over every package ID, so one qualifying package is enough. For example, with
            // packages ["5","7"], a config row for package 7 alone gives true.
            Criteria packageCriteria = new Criteria(Column.getColumn("SWPkgPrePostConfigRel", "PACKAGE_ID"),packageID.toArray(), QueryConstants.IN);
            // The OR of the two CONFIG_ID values is built as its own criteria and then ANDed with
            // the package filter. This keeps the package restriction applied to both IDs.
            Criteria customScriptCriteria = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), 121 ,QueryConstants.EQUAL);
            customScriptCriteria = customScriptCriteria.or(new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), 815 ,QueryConstants.EQUAL));
            packageCriteria = packageCriteria.and(customScriptCriteria);
            selectQuery.setCriteria(packageCriteria);
            selectQuery.addSelectColumn(new Column("SWPkgPrePostConfigRel", "*"));
            DataObject packageDetailsDO = SyMUtil.getPersistence().get(selectQuery);
            boolean isPackageContainsCS = !packageDetailsDO.isEmpty();
            swDeployLogger.log(Level.INFO, "showPrePostInfoDialog isPackageContainsCS = "+isPackageContainsCS);
            jsonObject.put("showPrePostInfoDialog", isPackageContainsCS);
            return jsonObject;
        }catch (DCAPIException ex1){
            throw new DCAPIException(ex1.getErrorCode(), ex1.getErrorMsg());
        }catch(Exception e) {
            swDeployLogger.log(Level.WARNING, "Exception occurred in showPrePostInfoDialog", e);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
    }

    /**
     * Stores showAgain as text for the user. Only the value 0 makes later showPrePostInfoDialog
     * calls return false. A null Integer is stored as the string "null", which does not suppress
     * the dialog.
     */
    public static JSONObject showPrePostInfoAgain(Long userID, Integer showAgain) throws DCAPIException {
        try {
            swDeployLogger.log(Level.INFO, "showPrePostInfoAgain = "+showAgain+" for the userID = " +userID);
            SyMUtil.updateUserParameter(userID,"SHOW_PRE_POST_INFO_DIALOG",String.valueOf(showAgain));
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ShowPrePostInfoAgainUpdate", "Success");
            return jsonObject;
        }catch(Exception e) {
            // Any failure in the update is logged and reported as INTERNAL_ERROR, so callers never
            // see a partial success response.
            swDeployLogger.log(Level.WARNING, "Exception occurred in showPrePostInfoAgain", e);
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,"dc.mdm.db.agent.location.error_msg.internal_error");
        }
    }
}
