/*
 * Builds the data for one table view of a deployment troubleshooting PDF report. The view name
 * comes from the template parameters. Its persisted view id, the collection and customer ids from
 * the PDF metadata and the troubleshoot request parameters from the PDF data are passed to
 * DeploymentTroubleshootingUtil.fetchDeploymentTroubleshootViewData. The returned JSONObject gains
 * the viewName and reportStatus keys that DeploymentTSMickeyTableTemplateRenderer reads from its
 * model.
 */
package com.me.uems.patch_mgmt.deployment.troubleshooting.reports.pdf.dataprovider;

import com.me.ems.report.PersistenceUtil;
import com.me.ems.report.pdf.PDFException;
import com.me.ems.report.pdf.PDFViewContext;
import com.me.ems.report.pdf.template.dataprovider.TemplateDataProvider;
import com.me.uems.patch_mgmt.deployment.troubleshooting.api.v1.model.DeploymentTSReportStatus;
import com.me.uems.patch_mgmt.deployment.troubleshooting.util.DeploymentTroubleshootingUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DeploymentTSMickeyTableDataProvider extends TemplateDataProvider {

    private Logger logger = Logger.getLogger("PatchManagementLogger");

    @Override
    public Object fetchModel(PDFViewContext context, HashMap templateConfig) throws PDFException {
        String sourceMethod = "fetchModel";
        String viewName = (String) getPdfTemplate().getTemplateParam("viewName");
        HashMap pdfData = context.getPdfData();
        // Read before the try, so a wrong type in the metadata fails with a ClassCastException
        // rather than a PDFException.
        DeploymentTSReportStatus deploymentTSReportStatus = (DeploymentTSReportStatus) context.getPdfMeta().get("reportStatus");
        try {
            // The view id is converted through intValue to build the Long that the view data
            // lookup takes.
            Long viewID = (long) PersistenceUtil.getViewId(viewName).intValue();
            Long collectionID = (Long) context.getPdfMeta().get("collectionID");
            Long customerID = (Long) context.getPdfMeta().get("customerID");
            HashMap troubleshootViewGroupIds = (HashMap) pdfData.get("troubleShootRequestParams");
            JSONObject viewDataJson = (JSONObject) DeploymentTroubleshootingUtil.getInstance().fetchDeploymentTroubleshootViewData(collectionID, customerID, troubleshootViewGroupIds, viewName, viewID);
            viewDataJson.put("viewName", viewName);
            // The renderer calls updateGeneratedReportProgress on this object after drawing the
            // table, so it has to be present in the model.
            viewDataJson.put("reportStatus",deploymentTSReportStatus);
            logger.log(Level.INFO, "Deployment TS Report=> Collection Id :" + collectionID + " view name:{0}", viewName);
            return viewDataJson;

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred in method" + sourceMethod);
            throw new PDFException("Exception in getting table data for view name " + viewName, e);
        }
    }

}
