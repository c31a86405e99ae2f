package com.me.ecp.deployment_policy.api.v2.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ecp.deployment_policy.util.DeploymentTemplateHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Deployment policies as seen from the scripts they run before or after a deployment
 * (DepTemplateToScriptRel).
 */
public class DeploymentPolicyService {

    private static final Logger LOGGER = Logger.getLogger(DeploymentPolicyService.class.getName());

    /** The names of the deployment policies that run the script; none when it cannot be read. */
    public static ArrayList checkDeploymentPolicies(Long scriptId) {
        ArrayList policies = new ArrayList();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("DepTemplateToScriptRel"));
            query.addJoin(new Join("DepTemplateToScriptRel", "DeploymentTemplates", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("DepTemplateToScriptRel", "*"));
            query.addSelectColumn(Column.getColumn("DeploymentTemplates", "*"));
            query.setCriteria(new Criteria(Column.getColumn("DepTemplateToScriptRel", "SCRIPT_ID"), scriptId, QueryConstants.EQUAL));
            DataObject policyDO = SyMUtil.getPersistence().get(query);
            Iterator rows = policyDO.getRows("DeploymentTemplates");
            while (rows.hasNext()) {
                policies.add(((Row) rows.next()).get("TEMPLATE_NAME"));
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot read the deployment policies of script " + scriptId, ex);
        }
        return policies;
    }

    /** Writes the deployment policies settings files again: of every customer when the script is for all of them, else of the customer. */
    public static void generateDeploymentPolicyXMLs(Long customerId, boolean allCustomers) throws Exception {
        if (allCustomers) {
            DeploymentTemplateHandler.getInstance().generateDeploymentSettingsXMLsForAllCustomers();
        } else {
            DeploymentTemplateHandler.getInstance().generateDeploymentSettingsXMLs(customerId);
        }
    }
}
